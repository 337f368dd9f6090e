/*
 * Starts the midlet, checks its 240 by 320 canvas, then loads stage 0. It confirms that the hero
 * stands on the floor and that sky, ground and hero colours appear at chosen screen pixels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletShowsTheStageWithTheHeroStandingOnItsFloor() throws Exception {
        EvilHunterCanvas canvas = Game.start();
        assertEquals(240, canvas.getWidth());
        assertEquals(320, canvas.getHeight());
        PlayerActor hero = Game.stage(0);
        Game.frames(3);
        assertEquals(0, hero.state);
        assertTrue(hero.grounded);
        // Feet at 351 sit just above tile row 22, and camera y 64 puts the map's 24th row at the
        // screen bottom.
        assertEquals(22 * 16 - 1, hero.posY >> 8);
        assertEquals(24 * 16 - 320, Hero.cameraY);

        Image screen = Game.screen();
        int heroX = (hero.posX >> 8) - Hero.cameraX;
        int feetY = (hero.posY >> 8) - Hero.cameraY;
        assertEquals(0x87ceeb, Game.pixel(screen, 200, 60));
        assertEquals(0x8b5a2b, Game.pixel(screen, 60, feetY + 8));
        int heroColour = Game.pixel(screen, heroX, feetY - 15);
        assertTrue(heroColour == 0x2040ff || heroColour == 0x1030c0);
    }
}
