/*
 * Fight tests drive the game frame by frame through the Game helper on stage 0. They cover
 * shooting, melee strikes, enemy death, losing and restarting the stage, the ammo rule, hurt
 * states and their invulnerability, and the round trip of records through the record store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class FightTest {
    /**
     * Counts live shells, actors with typeId 3, by walking the active list from activeListHead
     * along nextActorIdx until -1.
     */
    private static int shells() {
        int n = 0;
        for (int i = EvilHunterCanvas.activeListHead; i != -1; i = EvilHunterCanvas.nextActorIdx[i]) {
            n += EvilHunterCanvas.actorSlots[i].typeId == 3 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void theHeroShootsAndStrikesAnEnemyDeadThenIsLostAndStartsTheStageAgain() throws Exception {
        // The enemy is put 40 px right of the hero (600 against 560), so the shot fired on the
        // next hold reaches it: ammo drops to 9, one effect and one shell appear, and the enemy's
        // stats[1] falls to 2.
        PlayerActor hero = Game.heroAt(560, 351);
        BaseObject enemy = Game.actor(2);
        enemy.posX = 600 << 8;
        Game.hold(Canvas.KEY_NUM5, 1);
        Game.frames(1);
        assertEquals(9, hero.stats[37]);
        assertEquals(1, EvilHunterCanvas.effects.list.size());
        assertEquals(1, shells());
        assertEquals(2, enemy.stats[1]);

        Game.frames(6);
        // Placed 20 px left of the enemy, the close attack on NUM0 puts the hero in state 3 and
        // takes the enemy's stats[1] to 1; a second strike leaves the enemy in state 4.
        hero.posX = enemy.posX - (20 << 8);
        Game.hold(Canvas.KEY_NUM0, 1);
        Game.frames(2);
        assertEquals(3, hero.state);
        assertEquals(1, enemy.stats[1]);
        Game.hold(Canvas.KEY_NUM0, 1);
        Game.frames(8);
        assertEquals(4, enemy.state);
        Game.frames(15);
        // After dying, the enemy's slot id is gone from Checkpoint.entityIds, and bonusLimit reads
        // 1.
        assertFalse(Checkpoint.entityIds.contains(String.valueOf(EvilHunterCanvas.slotOfActor[2])));
        assertEquals(1, EvilHunterCanvas.bonusLimit);

        Game.frames(100);
        assertEquals(0, shells());
        // Health 0 plus a hit leads, after 40 frames, to scene 23; pressing 5 there restarts the
        // stage in scene 1 with health 5 and the hero at x 40.
        hero.stats[1] = 0;
        hero.onHit(0);
        Game.frames(40);
        assertEquals(23, EvilHunterCanvas.sceneId);
        Game.hold(Canvas.KEY_NUM5, 1);
        assertEquals(1, EvilHunterCanvas.sceneId);
        assertEquals(5, hero.stats[1]);
        assertEquals(40, hero.posX >> 8);
    }

    @Test
    public void withoutAmmoNoShotLeavesUnlessStageFiveIsSolved() throws Exception {
        PlayerActor hero = Game.heroAt(80, 351);
        // With no ammo, pressing 5 leaves the hero standing (state 0) and spawns no effect.
        hero.stats[37] = 0;
        Game.hold(Canvas.KEY_NUM5, 1);
        assertEquals(0, hero.state);
        assertEquals(0, EvilHunterCanvas.effects.list.size());
        // Records.solved is static and shared by every test, so the finally block clears it again.
        Records.solved[5] = true;
        try {
            Game.hold(Canvas.KEY_NUM5, 1);
            // Once stage five is solved, a shot goes out (state 28) even with ammo 0, and the
            // count stays at 0.
            assertEquals(28, hero.state);
            Game.frames(1);
            assertEquals(1, EvilHunterCanvas.effects.list.size());
            assertEquals(0, hero.stats[37]);
        } finally {
            Records.solved[5] = false;
        }
    }

    @Test
    public void aHurtHeroBlinksAndCannotBeHurtAgainUntilItEnds() throws Exception {
        PlayerActor hero = Game.heroAt(80, 351);
        // The first hit lands: after a frame the hero is in state 5 with health 4. A hit straight
        // after is refused, and after 12 more frames hits land again (health 3).
        assertTrue(hero.onHit(1));
        Game.frames(1);
        assertEquals(5, hero.state);
        assertEquals(4, hero.stats[1]);
        assertFalse(hero.onHit(1));
        Game.frames(12);
        assertTrue(hero.onHit(1));
        assertEquals(3, hero.stats[1]);
    }

    @Test
    public void aHurtInTheAirOrCrouchedKeepsTheStateWithItsOwnAction() throws Exception {
        PlayerActor hero = Game.heroAt(80, 351);
        // A hit right after jumping keeps state 6 and takes the action from actionTable[6][9]; a
        // hit while crouched (NUM8 held 3 frames) keeps state 9 with actionTable[9][4].
        Game.hold(Canvas.KEY_NUM0, 1);
        hero.onHit(1);
        Game.frames(1);
        assertEquals(6, hero.state);
        assertEquals(ActionIds.actionTable[6][9], hero.action);

        hero = Game.heroAt(80, 351);
        Game.canvas.keyPressed(Canvas.KEY_NUM8);
        Game.frames(3);
        hero.onHit(1);
        Game.frames(1);
        Game.canvas.keyReleased(Canvas.KEY_NUM8);
        assertEquals(9, hero.state);
        assertEquals(ActionIds.actionTable[9][4], hero.action);
    }

    @Test
    public void theRecordsComeBackFromTheRecordStore() throws Exception {
        Game.start();
        // The solved flags are copied first and then restored and saved again in finally, so the
        // store ends as it began.
        boolean[] before = new boolean[Records.solved.length];
        System.arraycopy(Records.solved, 0, before, 0, before.length);
        try {
            Records.solved[3] = true;
            Records.solved[6] = false;
            Records.saveRecords();
            Records.solved[3] = false;
            Records.solved[6] = true;
            Records.loadRecords();
            assertTrue(Records.solved[3]);
            assertFalse(Records.solved[6]);
        } finally {
            System.arraycopy(before, 0, Records.solved, 0, before.length);
            Records.saveRecords();
        }
    }
}
