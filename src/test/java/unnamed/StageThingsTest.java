/*
 * These tests place the hero on the floor at y 351 next to one stage object, then drive keys and
 * frames and check his state code, followTarget and fixed-point positions. Box pushing gives state
 * 19, the bar 18, the pole 25, the swing 26 and the rope 14. Leaving the bar, pole or swing gives
 * state 6, and each fall ends on the floor at y 351. keyPressed and keyReleased bracket several
 * frame steps so that a key stays down across them, while Game.hold presses for a given count.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StageThingsTest {
    @Test
    public void theHeroWalksIntoABoxAndPushesItAlong() throws Exception {
        PlayerActor hero = Game.heroAt(800, 351);
        BaseObject box = Game.actor(3);
        Game.canvas.keyPressed(Canvas.KEY_NUM6);
        Game.frames(5);
        assertEquals(19, hero.state);
        assertSame(box, hero.followTarget);
        int start = box.posX >> 8;
        Game.frames(10);
        Game.canvas.keyReleased(Canvas.KEY_NUM6);
        assertTrue(box.posX >> 8 > start + 20);
        // The hero stays 14 pixels behind the box position; a box at x 900 puts him at 886.
        assertEquals((box.posX >> 8) - 8 - 6, hero.posX >> 8);
        Game.frames(5);
        assertEquals(0, hero.state);
        assertEquals(0, box.velX);
    }

    @Test
    public void aPlatformCarriesTheHeroWhoLandsOnItUntilHeJumpsOff() throws Exception {
        PlayerActor hero = Game.heroAt(960, 351);
        BaseObject platform = Game.actor(4);
        Game.hold(Canvas.KEY_NUM0, 1);
        Game.frames(15);
        assertSame(platform, hero.followTarget);
        assertTrue(hero.grounded);
        // The offset is kept in raw fixed-point units, so the exact comparison also checks the
        // sub-pixel part of the carry.
        int offset = hero.posX - platform.posX;
        Game.frames(20);
        assertEquals(offset, hero.posX - platform.posX);
        // While he is carried, his feet sit 7 pixels above the platform's y.
        assertEquals((platform.posY >> 8) - 7, hero.posY >> 8);
        Game.hold(Canvas.KEY_NUM0, 1);
        Game.frames(30);
        assertEquals(351, hero.posY >> 8);
    }

    @Test
    public void theBarCatchesTheHandsFromBelowHoldsThemAlongItAndLetsGoOnDown() throws Exception {
        PlayerActor hero = Game.heroAt(1136, 351);
        Game.hold(Canvas.KEY_NUM0, 1);
        Game.frames(3);
        assertEquals(18, hero.state);
        // The hands catch the bar at y 320, which is the bar at 290 plus 30.
        assertEquals(290 + 30, hero.posY >> 8);
        Game.hold(Canvas.KEY_NUM6, 20);
        // Holding right for 20 frames stops at 1154, six pixels short of the bar's end at 1160.
        assertEquals(1160 - 6, hero.posX >> 8);
        assertEquals(18, hero.state);
        Game.hold(Canvas.KEY_NUM8, 1);
        assertEquals(6, hero.state);
        Game.frames(20);
        assertEquals(351, hero.posY >> 8);
    }

    @Test
    public void thePoleIsGrabbedInTheAirClimbedToItsTopAndSlidDownToFallOff() throws Exception {
        PlayerActor hero = Game.heroAt(1228, 351);
        Game.hold(Canvas.KEY_NUM0, 1);
        Game.frames(3);
        assertEquals(25, hero.state);
        // Grabbing snaps him to x 1232 and y 319, whatever his jump position was.
        assertEquals(1232, hero.posX >> 8);
        assertEquals(319, hero.posY >> 8);
        Game.frames(10);
        Game.hold(Canvas.KEY_NUM2, 20);
        assertTrue(hero.posY >> 8 < 224 + 30);
        // Holding down for 14 frames slides him off the pole bottom into state 6.
        Game.canvas.keyPressed(Canvas.KEY_NUM8);
        Game.frames(14);
        Game.canvas.keyReleased(Canvas.KEY_NUM8);
        assertEquals(6, hero.state);
        Game.frames(15);
        assertEquals(351, hero.posY >> 8);
    }

    @Test
    public void theSwingHoldsTheFeetOnItsArcAndTheJumpKeyLeavesIt() throws Exception {
        PlayerActor hero = Game.heroAt(1324, 351);
        Game.hold(Canvas.KEY_NUM0, 1);
        Game.frames(4);
        assertEquals(26, hero.state);
        Game.hold(Canvas.KEY_NUM6, 10);
        // The offset from the anchor is taken in whole pixels, so the radius check below allows
        // for rounding: for swingPower 20, the squared distance must be 400 plus or minus 40.
        int dx = (hero.posX - hero.anchorX) >> 8;
        int dy = (hero.posY - hero.anchorY) >> 8;
        assertTrue(dx != 0);
        assertEquals(hero.swingPower * hero.swingPower, dx * dx + dy * dy, 2 * hero.swingPower);
        Game.hold(Canvas.KEY_NUM0, 1);
        assertEquals(6, hero.state);
        Game.frames(30);
        assertEquals(351, hero.posY >> 8);
        assertEquals(0, hero.state);
    }

    @Test
    public void theRopeIsGrabbedInTheAirAndClimbedOntoTheFloorAboveOrLetGo() throws Exception {
        PlayerActor hero = Game.heroAt(1444, 351);
        Game.hold(Canvas.KEY_NUM0, 1);
        Game.frames(2);
        assertEquals(14, hero.state);
        // The grab centres him on tile column 90, at 1448.
        assertEquals(90 * 16 + 8, hero.posX >> 8);
        Game.hold(Canvas.KEY_NUM8, 1);
        Game.frames(20);
        assertEquals(351, hero.posY >> 8);

        Game.hold(Canvas.KEY_NUM0, 1);
        Game.frames(2);
        assertEquals(14, hero.state);
        // Climbing up puts his feet at 255, the last pixel above tile row 16, just as 351 is the
        // last pixel above row 22.
        Game.hold(Canvas.KEY_NUM2, 1);
        Game.frames(30);
        assertEquals(16 * 16 - 1, hero.posY >> 8);
        assertEquals(0, hero.state);
    }
}
