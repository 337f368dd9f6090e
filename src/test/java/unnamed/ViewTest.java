/*
 * These tests render stages and compare screen pixels with values computed from the world data.
 * They cover far-layer parallax, the half-speed background band, a floor tile whose def exceeds
 * 127, the wrap-around map buffer and the debug overlays that the soft keys toggle. Renderer and
 * Settings flags are static, so the tests that change them restore them in finally blocks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ViewTest {
    private static final int SKY = 0x87ceeb;

    /**
     * Pushes the hero 6 pixels per frame toward the target and stops once the camera is within 6
     * pixels, so callers read Hero.cameraX afterwards instead of assuming the target.
     */
    private static void cameraTo(int x) {
        PlayerActor hero = EvilHunterCanvas.actorHolder;
        while (Math.abs(Hero.cameraX - x) > 6) {
            hero.posX += (Hero.cameraX < x ? 6 : -6) << 8;
            Game.frames(1);
        }
    }

    @Test
    public void aScrollingStageDrawsItsFarLayerAtTheScaledCameraAndItsBackgroundMovingSideways() throws Exception {
        Game.stage(1);
        // Killing actor 4 opens the next section, so the camera can scroll past 480.
        Game.actor(4).onHit(10);
        Game.frames(20);
        GameWorld world = EvilHunterCanvas.mapRenderer.world;
        for (int target = 0; target <= 300; target += 300) {
            cameraTo(target);
            Image screen = Game.screen();
            // The far layer is 384 pixels wide and moves across its 144 spare pixels as the camera
            // covers the world's width less 240; for a 1024-pixel world at camera 300, 300 * 144 /
            // 784 gives 55.
            int scaled = Hero.cameraX * (384 - 240) / (world.pixelWidth - 240);
            for (int x = 4; x < 240; x += 16) {
                boolean hill = world.floorLayer[19 * world.columns + (x + scaled) / 16] == 7;
                assertEquals(hill ? 0x6a9a6a : SKY, Game.pixel(screen, x, 19 * 16 + 8 - Hero.cameraY));
            }
            int offset = MapRenderer.backgroundOffset;
            // The background moves at half the camera speed and wraps every 240 pixels; camera 300
            // gives -150.
            assertEquals(-(Hero.cameraX / 2) % 240, offset);
            for (int x = 0; x < 240; x += 10) {
                // At x 0 with offset -150, imageX is 150, and 150 % 120 = 30 lies in the first 60
                // pixels of a 120-pixel period, so it is drawn as a bump.
                int imageX = (x - offset) % 240;
                boolean bump = imageX % 120 < 60;
                assertEquals(bump ? 0x4ca04c : SKY, Game.pixel(screen, x, 288 - 48 + 12 - Hero.cameraY));
            }
        }
    }

    @Test
    public void atTheStagesBottomEdgeTheFarLayerFillsTheScreenDownToItsLastRow() throws Exception {
        Game.stage(1);
        Game.actor(4).onHit(10);
        Game.frames(20);
        cameraTo(500);
        // At camera x 500 the view reaches the stage's bottom edge, so rows 292 to 316 must still
        // show the far-layer colour.
        assertEquals(64, Hero.cameraY);
        Image screen = Game.screen();
        for (int y = 292; y < 320; y += 8) {
            assertEquals(0x6a9a6a, Game.pixel(screen, 664 - Hero.cameraX, y));
        }
    }

    @Test
    public void drawnWithoutTheBufferAFloorTileTakesFramesPast127() throws Exception {
        Game.stage(0);
        GameWorld world = EvilHunterCanvas.mapRenderer.world;
        // The frame table is grown to 262 entries, and tile def 2 gets 130, which as a signed byte
        // is negative, so the ground colour appears only if the unbuffered path reads the def as
        // unsigned.
        byte[] frames = new byte[262];
        System.arraycopy(world.floorFrames, 0, frames, 0, world.floorFrames.length);
        frames[261] = world.floorFrames[3];
        world.floorFrames = frames;
        world.floorTileDefs[2] = (byte) 130;
        MapRenderer.tiled = false;
        try {
            assertEquals(0x8b5a2b, Game.pixel(Game.screen(), 100, 22 * 16 + 8 - Hero.cameraY));
        } finally {
            MapRenderer.tiled = true;
        }
    }

    @Test
    public void theWrapAroundBufferDrawsTheMapRightAcrossItsEdgesBothWays() throws Exception {
        Game.stage(0);
        GameWorld world = EvilHunterCanvas.mapRenderer.world;
        // The targets move the camera right, left, right and left again, so the buffer is redrawn
        // across its edges in both directions.
        int[] targets = { 300, 150, 520, 260 };
        for (int t = 0; t < targets.length; t++) {
            cameraTo(targets[t]);
            Image screen = Game.screen();
            for (int x = 3; x < 240; x += 7) {
                int col = (x + Hero.cameraX) / 16;
                int row = (264 + Hero.cameraY) / 16;
                // Solid tiles must show ground brown and empty tiles sky; any other tile gives -1
                // and is not checked.
                int expected = world.getTileAttribute(col, row) == 1 ? 0x8b5a2b : world.floorLayer[row * world.columns + col] == 0 ? SKY : -1;
                // Pixels within 8 of the hero are skipped because his sprite covers the map there.
                if (expected >= 0 && Math.abs((EvilHunterCanvas.actorHolder.posX >> 8) - Hero.cameraX - x) > 8) {
                    assertEquals(expected, Game.pixel(screen, x, 264));
                }
            }
        }
    }

    @Test
    public void theSoftKeysSwitchTheCollisionGridAndTheTileTagsOnAndOff() throws Exception {
        PlayerActor hero = Game.heroAt(280, 351);
        int plankX = 15 * 16 + 4 - Hero.cameraX;
        int plankY = 20 * 16 + 8 - Hero.cameraY;
        int groundY = 22 * 16 + 8 - Hero.cameraY;
        try {
            // A first -6 press shows the collision grid; a second -6 press hides it, and -7 shows
            // the tile tags until it is pressed again.
            Game.canvas.keyPressed(-6);
            Image screen = Game.screen();
            assertEquals(65262, Game.pixel(screen, plankX, plankY));
            assertEquals(10461087, Game.pixel(screen, plankX, groundY));
            assertEquals(0x00ff00, Game.pixel(screen, (hero.posX >> 8) - 6 - Hero.cameraX, (hero.posY >> 8) - 10 - Hero.cameraY));

            Game.canvas.keyPressed(-6);
            Game.canvas.keyPressed(-7);
            screen = Game.screen();
            assertEquals(255, Game.pixel(screen, plankX, plankY));
            assertEquals(0x123456, Game.pixel(screen, plankX, groundY));

            Game.canvas.keyPressed(-7);
            screen = Game.screen();
            assertEquals(0x87ceeb, Game.pixel(screen, plankX, plankY));
            assertEquals(0x8b5a2b, Game.pixel(screen, plankX, groundY));
        } finally {
            Settings.showCollisionGrid = false;
            Settings.showTileTags = false;
        }
    }
}
