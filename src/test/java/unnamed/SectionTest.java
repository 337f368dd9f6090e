/*
 * These tests play stage sections through the Game helper: each loads a stage with Game.stage,
 * moves the hero by writing posX in fixed point (pixels shifted left by 8), steps frames and
 * checks the section index, camera limits, scene id and Records.solved. The static canvas, Hero
 * and Records fields carry the results, so assertions read them directly after the steps that
 * change them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SectionTest {
    /**
     * The actor id goes through slotOfActor, and the slot is compared as a decimal string because
     * entityIds holds strings.
     */
    private static boolean listed(int id) {
        return Checkpoint.entityIds.contains(String.valueOf(EvilHunterCanvas.slotOfActor[id]));
    }

    /**
     * The 20 frames after the hit let the death take effect before the caller asserts on section
     * or scene state.
     */
    private static void kill(int id) {
        Game.actor(id).onHit(10);
        Game.frames(20);
    }

    @Test
    public void aSectionHoldsTheHeroUntilItsEnemyIsDeadThenTheNextHoldsAndItsPitLosesTheStage() throws Exception {
        PlayerActor hero = Game.stage(1);
        assertEquals(1, EvilHunterCanvas.focusActorIndex);
        assertEquals(480, Hero.cameraLimits[2]);
        // The right limit is 480, so a hero placed at 600 ends at 474, six pixels inside it, and
        // the camera stops at 480 - 240 = 240.
        hero.posX = 600 << 8;
        Game.frames(2);
        assertEquals(480 - 6, hero.posX >> 8);
        assertEquals(240, Hero.cameraX);

        // Killing actor 4 moves focus to section 2, widens the right limit to 1024 and lists
        // actors 6 and 7.
        kill(4);
        assertEquals(2, EvilHunterCanvas.focusActorIndex);
        assertEquals(1024, Hero.cameraLimits[2]);
        assertTrue(listed(6) && listed(7));

        // With the hero at x 664, scene 23 follows within 30 frames, and one KEY_NUM5 press
        // returns to scene 1 with focus reset to section 1.
        hero.posX = 664 << 8;
        Game.frames(30);
        assertEquals(23, EvilHunterCanvas.sceneId);
        Game.hold(Canvas.KEY_NUM5, 1);
        assertEquals(1, EvilHunterCanvas.sceneId);
        assertEquals(1, EvilHunterCanvas.focusActorIndex);
    }

    @Test
    public void aForwardSectionKeepsTheCameraFromGoingBackAndAGateLocksOnceTheViewIsIn() throws Exception {
        PlayerActor hero = Game.stage(1);
        kill(4);
        hero.posX = 620 << 8;
        Game.frames(2);
        // The camera x recorded here must not drop when the hero moves left, and the hero is held
        // at that value plus 6.
        int left = Hero.cameraX;
        hero.posX = 100 << 8;
        Game.frames(2);
        assertEquals(left, Hero.cameraX);
        assertEquals(left + 6, hero.posX >> 8);

        hero.posX = 700 << 8;
        kill(6);
        kill(7);
        assertEquals(3, EvilHunterCanvas.focusActorIndex);
        assertFalse(listed(5));
        // Moving 8 pixels per frame lets the camera follow step by step until the left limit locks
        // at 960.
        for (int x = 700; x < 1300; x += 8) {
            hero.posX = x << 8;
            Game.frames(1);
        }
        assertEquals(960, Hero.cameraLimits[0]);
    }

    @Test
    public void theLastSectionClearsTheStageWhichIsKeptAndTheNextStageStarts() throws Exception {
        Game.stage(0);
        // Clearing the flag first proves that the kill itself sets it.
        Records.solved[0] = false;
        kill(2);
        assertEquals(2, EvilHunterCanvas.sceneId);
        assertTrue(Records.solved[0]);
        // After 45 frames the next stage, index 1, is running at scene 1.
        Game.frames(45);
        assertEquals(1, EvilHunterCanvas.stageIndex);
        assertEquals(1, EvilHunterCanvas.sceneId);
        assertTrue(EvilHunterCanvas.isStageType((byte) 2));
    }

    @Test
    public void theCloseAttackOnADoorTurnsTheHeroIntoItsFormWhichWhenLostTurnsBack() throws Exception {
        PlayerActor hero = Game.stage(1);
        kill(4);
        // One KEY_NUM0 press at x 390 gives objIndex 10, animation 12 and parameter 16402 equal to
        // 1 after 20 frames.
        hero.posX = 390 << 8;
        Game.frames(1);
        Game.hold(Canvas.KEY_NUM0, 1);
        Game.frames(20);
        assertEquals(10, hero.objIndex);
        assertEquals(12, hero.anim.id);
        assertEquals(1, hero.getParam(16402));

        // With stats[1] at zero, a zero-damage hit returns the hero to objIndex 1 with stats[1]
        // refilled to 5, and solved[4] is cleared again.
        Records.solved[4] = true;
        hero.stats[1] = 0;
        hero.onHit(0);
        Game.frames(50);
        assertEquals(1, hero.objIndex);
        assertEquals(0, hero.anim.id);
        assertEquals(5, hero.stats[1]);
        assertEquals(0, hero.state);
        assertEquals(1, EvilHunterCanvas.sceneId);
        assertFalse(Records.solved[4]);
    }
}
