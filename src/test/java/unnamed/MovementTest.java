/*
 * Movement tests on stage 0 place the hero at known map positions and check the results. They
 * cover walking both ways with the camera following, jumping, falling off a ledge, stopping at a
 * wall, passing through a one-way floor both ways, and climbing a ladder up and down.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MovementTest {
    @Test
    public void theKeysWalkTheHeroBothWaysAndJumpWithTheCameraFollowing() throws Exception {
        PlayerActor hero = Game.heroAt(330, 351);
        Game.hold(Canvas.KEY_NUM6, 10);
        assertTrue(hero.posX >> 8 > 380);
        assertEquals(0, hero.state);
        // The camera sits 120 px left of the hero, so nothing clamps it at this spot.
        assertEquals((hero.posX >> 8) - 120, Hero.cameraX);
        int right = hero.posX >> 8;
        Game.hold(Canvas.KEY_NUM4, 10);
        assertEquals(-1, hero.facingDir());
        assertTrue(hero.posX >> 8 < right - 20);

        // The lowest y seen over 30 frames is the jump's peak; it must be more than 32 px above
        // the floor, and the hero must then land back at 351 standing.
        Game.hold(Canvas.KEY_NUM0, 1);
        int top = 351;
        for (int i = 0; i < 30; i++) {
            Game.frames(1);
            top = Math.min(top, hero.posY >> 8);
        }
        assertTrue(top < 351 - 32);
        assertEquals(351, hero.posY >> 8);
        assertEquals(0, hero.state);
    }

    @Test
    public void walkingOffALedgeFallsAndLands() throws Exception {
        // Feet at 319 stand on a ledge: walking right leads to state 6 within 10 frames with
        // action actionTable[6][10], then state 10 on landing at 351, then state 0.
        PlayerActor hero = Game.heroAt(200, 319);
        Game.canvas.keyPressed(Canvas.KEY_NUM6);
        for (int i = 0; i < 10 && hero.state != 6; i++) {
            Game.frames(1);
        }
        Game.canvas.keyReleased(Canvas.KEY_NUM6);
        assertEquals(6, hero.state);
        assertEquals(ActionIds.actionTable[6][10], hero.action);
        Game.frames(10);
        assertEquals(10, hero.state);
        assertEquals(351, hero.posY >> 8);
        Game.frames(10);
        assertEquals(0, hero.state);
    }

    @Test
    public void aWallStopsTheHero() throws Exception {
        PlayerActor hero = Game.heroAt(500, 351);
        Game.hold(Canvas.KEY_NUM6, 12);
        // 34 * 16 = 544 is the wall column's first pixel, so the hero stops at 537, 7 px short of
        // it, with snapRight set.
        assertEquals(34 * 16 - 1 - 6, hero.posX >> 8);
        assertTrue(hero.snapRight);
    }

    @Test
    public void aOneWayFloorIsJumpedThroughFromBelowAndDroppedThroughByCrouchingAndPressingDown() throws Exception {
        // Jumping from 272 rises through the floor above and lands on it at 319. One NUM8 press
        // crouches (state 9), and a second press drops the hero back to 351.
        PlayerActor hero = Game.heroAt(272, 351);
        Game.hold(Canvas.KEY_NUM0, 1);
        Game.frames(30);
        assertEquals(319, hero.posY >> 8);
        assertEquals(0, hero.state);

        Game.hold(Canvas.KEY_NUM8, 1);
        assertEquals(9, hero.state);
        Game.hold(Canvas.KEY_NUM8, 1);
        Game.frames(20);
        assertEquals(351, hero.posY >> 8);
    }

    @Test
    public void theLadderIsClimbedUpFromBelowAndDownFromAbove() throws Exception {
        // Pressing up at x 372 in column 23 enters state 24 and centres the hero at 376. After the
        // climb the hero stands at 13 * 16 - 1 = 207, the last pixel row above row 13.
        PlayerActor hero = Game.heroAt(23 * 16 + 4, 351);
        Game.canvas.keyPressed(Canvas.KEY_NUM2);
        Game.frames(1);
        assertEquals(24, hero.state);
        assertEquals(23 * 16 + 8, hero.posX >> 8);
        Game.frames(60);
        Game.canvas.keyReleased(Canvas.KEY_NUM2);
        Game.frames(10);
        assertEquals(0, hero.state);
        assertEquals(13 * 16 - 1, hero.posY >> 8);

        Game.canvas.keyPressed(Canvas.KEY_NUM8);
        Game.frames(1);
        assertEquals(24, hero.state);
        // The descent ends when the state leaves 24, checked for up to 60 frames, with the hero's
        // feet back on the floor at 351.
        for (int i = 0; i < 60 && hero.state == 24; i++) {
            Game.frames(1);
        }
        Game.canvas.keyReleased(Canvas.KEY_NUM8);
        Game.frames(1);
        assertEquals(0, hero.state);
        assertEquals(351, hero.posY >> 8);
    }
}
