/*
 * Loads stages through the canvas and checks where each one places the player, that clearing every
 * stage leads to the next, and how each listed ground enemy kind and the dropper behave. stageOf
 * finds a kind's stage by reading the stage data files. fight then drives an enemy through each of
 * its attacks, a long exchange and its hits until it goes down; dropper does the same for kind 31.
 * idle keeps the player at full health while waiting for the enemy to stand.
 */
package ixnolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * Stages 2, 3, 5, 6 and 7, every ground kind and the dropper, and the stage chain.
 */
public class StagesTest {
    MaskCanvas canvas;

    @Before
    public void startGame() throws Exception {
        canvas = Phone.startGame();
    }

    /** The canvas's own stage start for stage n. */
    BattleActor startStage(int n) {
        // Loaded under the canvas lock, the same lock startGame takes; loadStage must return true.
        synchronized (canvas) {
            canvas.stageNumber = n;
            assertTrue(canvas.loadStage());
        }
        return canvas.player;
    }

    @Test
    public void eachStageStartsWithThePlayerOnItsFloorInView() {
        // stage, floor, x, depth, altitude and section, as placeAtStageStart puts them
        int[][] starts = { { 2, 3, 2200, -50, 250, 2 }, { 3, 14, 3100, 2, 834, 1 }, { 5, 1, 1664, 96, 56, 0 },
                { 6, 0, 2600, 26, 10, 0 }, { 7, 8, 1200, 162, 324, 1 } };
        for (int i = 0; i < starts.length; i++) {
            int[] start = starts[i];
            BattleActor p = startStage(start[0]);
            String stage = "stage " + start[0];
            assertEquals(stage, start[1], p.platformId);
            assertEquals(stage, start[2], p.posX);
            assertEquals(stage, start[3], p.depth);
            assertEquals(stage, start[4], p.altitude);
            assertEquals(stage, start[5], canvas.sectionIndex);
            // The player must stand on its floor at that floor's height, and x must lie within the
            // section's bounds.
            assertTrue(stage, p.isOnPlatform(p.platformId, p.centerX(), p.depth));
            assertEquals(stage, p.groundAltitude(p.platformId, p.centerX(), p.depth), p.altitude);
            assertTrue(stage, canvas.sectionBounds[start[5]][0] <= p.posX && p.posX <= canvas.sectionBounds[start[5]][1]);
            // The feet's screen y is screenOffsetY + baseY - depth - altitude + viewAltitude; the
            // head (feet minus height) must be more than 12 px from the top, the feet no lower
            // than the bottom, and the whole body between viewLeft and viewRight.
            int feet = canvas.screenOffsetY + canvas.baseY - p.depth - p.altitude + canvas.viewAltitude;
            assertTrue(stage + " feet at " + feet, feet - p.height > 12 && feet <= canvas.screenHeight);
            assertTrue(stage, canvas.viewLeft <= p.minX() && p.maxX() <= canvas.viewRight);
        }
    }

    @Test
    public void clearingAStageStartsTheNext() throws Exception {
        int[][] chain = { { 1, 2 }, { 2, 3 }, { 3, 4 }, { 4, 5 }, { 5, 6 }, { 6, 7 } };
        for (int i = 0; i < chain.length; i++) {
            startStage(chain[i][0]);
            clearStage();
            assertEquals(chain[i][1], canvas.stageNumber);
            assertEquals(MaskCanvas.SCREEN_PLAY, canvas.screen);
        }
        startStage(7);
        clearStage();
        // Clearing stage 7, the last one in the chain, shows the all-clear screen instead of a
        // next stage.
        assertEquals("after the last stage, all clear", MaskCanvas.SCREEN_CLEAR, canvas.screen);
    }

    /** Every section's enemies leave (mode 3, as at the end of their state 27) until the next stage. */
    void clearStage() throws Exception {
        final int stage = canvas.stageNumber;
        // Enemies are removed on every tick, because each new section brings its own; this stops
        // once the stage number changes or the screen leaves play.
        Phone.tickUntil(canvas, "stage " + stage + " ends", 400, () -> {
            Phone.removeEnemies(canvas);
            return canvas.stageNumber != stage || canvas.screen != MaskCanvas.SCREEN_PLAY;
        });
    }

    /** The first stage whose sections hold the kind, or 0. */
    int stageOf(int kind) {
        // Reads stage1.txt to stage7.txt and the "enemies n" tables of sections 0 to 7; the first
        // column of each row is the kind, and stages or tables that are absent are skipped.
        for (int n = 1; n <= 7; n++) {
            Hashtable data = canvas.readData("/stage" + n + ".txt");
            for (int section = 0; data != null && section < 8; section++) {
                int[][] enemies = (int[][]) data.get("enemies " + section);
                for (int i = 0; enemies != null && i < enemies.length; i++) {
                    if (enemies[i][0] == kind) {
                        return n;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Kind 31 is the dropper and goes through dropper instead of fight.
     */
    static final int[] KINDS = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 20, 21, 25, 26, 27, 28, 29, 30, 31 };

    @Test
    public void everyGroundKindAndTheDropperFightOnTheirStage() throws Exception {
        for (int k = 0; k < KINDS.length; k++) {
            int kind = KINDS[k];
            int stage = stageOf(kind);
            assertTrue("kind " + kind + " appears on a stage", stage > 0);
            BattleActor p = startStage(stage);
            Phone.removeEnemies(canvas);
            try {
                // Placed 36 px east of the player on its floor and altitude, facing it; any
                // failure is rethrown with the kind and stage in its message.
                BattleActor enemy = canvas.obtainSprite((byte) kind, p.platformId, p.posX + 36, p.depth, p.altitude, 'W', 0, 0);
                framesAreDrawable(enemy);
                if (kind == 31) {
                    dropper(enemy, p);
                } else {
                    fight(enemy, p);
                }
            } catch (Throwable e) {
                throw new AssertionError("kind " + kind + " on stage " + stage + ": " + e, e);
            }
        }
    }

    /** Every frame its lists name has a region of its sheet and a row of frame data. */
    void framesAreDrawable(BattleActor enemy) {
        // kindTable[kind][0] picks the kind's lists of frame indices.
        Vector lists = (Vector) canvas.animationLists.elementAt(canvas.kindTable[enemy.kind][0]);
        for (int i = 0; i < lists.size(); i++) {
            byte[] frames = (byte[]) lists.elementAt(i);
            for (int j = 0; j < frames.length; j++) {
                assertTrue(frames[j] < enemy.frameRects.length && frames[j] < enemy.frameData.length);
            }
        }
    }

    /**
     * The player is kept at full health on every tick so the wait cannot end the game; states 10
     * and 11 count as idle.
     */
    void idle(final BattleActor enemy, final BattleActor p) throws Exception {
        Phone.tickUntil(canvas, "idle", 300, () -> {
            p.health = p.maxHealth;
            return enemy.state == 10 || enemy.state == 11;
        });
    }

    void fight(BattleActor enemy, BattleActor p) throws Exception {
        int kind = enemy.kind;
        // The first column of each hitWindows row is an attack state; each attack starts from idle
        // and must put the enemy in that state.
        for (int i = 0; i < enemy.hitWindows.length; i++) {
            idle(enemy, p);
            int x = enemy.posX;
            enemy.performAttack(enemy.hitWindows[i][0]);
            int attack = enemy.hitWindows[i][0];
            assertEquals(attack, enemy.state);
            // Attack 34 of kinds 25 and 30, and attack 36 of any kind, must move the enemy within
            // one step.
            if (attack == 34 && (kind == 25 || kind == 30) || attack == 36) {
                Phone.step(canvas);
                assertTrue("slides forward", enemy.posX != x);
            }
            if (kind == 4 && attack == 30) {
                Phone.tickUntil(canvas, "jab step 11", 20, () -> enemy.jabStep == 11);
                assertEquals("the weapon reaches far ahead", 30, enemy.attackBox[2]);
            }
        }
        // Kinds 7, 21 and 25 must stun the player with a jab.
        if (kind == 7 || kind == 21 || kind == 25) {
            jabScheduleStunsThePlayer(enemy, p);
        }
        if (kind == 21) {
            idle(enemy, p);
            Phone.tickUntil(canvas, "the player stands", 100, () -> p.state == 10);
            p.facing = 'W';
            enemy.facing = 'E';
            enemy.depth = p.depth;
            enemy.posX = p.posX - 40;
            // Up to 20 tries, stopping as soon as the counter puts the player in state 28.
            for (int i = 0; i < 20 && p.state != 28; i++) {
                enemy.tryCounter();
            }
            assertEquals("the counter slams the player", 28, p.state);
            Phone.tickUntil(canvas, "the slam ends", 100, () -> p.state == 10);
        }
        // 300 ticks of exchange with FIRE every 12 ticks; both healths are restored each tick so
        // neither side dies.
        for (int i = 0; i < 300; i++) {
            if (i % 12 == 0) {
                Phone.press(canvas, Canvas.FIRE);
            }
            p.health = p.maxHealth;
            enemy.health = enemy.maxHealth;
            Phone.step(canvas);
        }
        idle(enemy, p);
        // A "right" hit stuns (state 23) and a kick must not end the fight before the zero-health
        // blow.
        enemy.onHit("right");
        assertEquals(23, enemy.state);
        idle(enemy, p);
        if (kind == 14) {
            int health = enemy.health;
            enemy.onHit("kick");
            assertEquals("kind 14 is not hurt again within 1.5 s of a stun", health, enemy.health);
            // Kind 14 ignores hits for 1.5 s after a stun; 16 ticks move its timers back 1600 ms,
            // past that window.
            Phone.ticks(canvas, 16);
            idle(enemy, p);
        }
        enemy.onHit("kick");
        idle(enemy, p);
        if (kind == 14) {
            Phone.ticks(canvas, 16);
            idle(enemy, p);
        }
        // At zero health, kinds 8 to 14 die at once (state 22); the others are stunned first and
        // go down on the next kick.
        enemy.health = 0;
        enemy.onHit("right");
        if (kind >= 8 && kind <= 14) {
            assertEquals("kinds 8-14 die when their health falls below 0", 22, enemy.state);
        } else {
            assertEquals(23, enemy.state);
            idle(enemy, p);
            enemy.onHit("kick");
        }
        Phone.tickUntil(canvas, "the enemy goes down for good (state 27, then mode 3)", 300, () -> enemy.state == 27);
    }

    void jabScheduleStunsThePlayer(final BattleActor enemy, final BattleActor p) throws Exception {
        idle(enemy, p);
        Phone.tickUntil(canvas, "the player stands", 100, () -> p.state == 10);
        // 36 px ahead, same depth, facing the player and forced to stand, so the jab's second step
        // reaches it; the player must be stunned (state 23) within 3 ticks.
        enemy.posX = p.posX + 36;
        enemy.depth = p.depth;
        enemy.facing = 'W';
        enemy.state = 10;
        enemy.performAttack(30);
        Phone.tickUntil(canvas, "jab step 2 stuns the player", 3, () -> p.state == 23);
    }

    void dropper(final BattleActor dropper, final BattleActor p) throws Exception {
        // The dropper appears at altitude 838, at the player's depth.
        assertEquals(838, dropper.altitude);
        assertEquals(p.depth, dropper.depth);
        idle(dropper, p);
        // its first five hits do nothing, the sixth sends it away, and it comes back
        int health = dropper.health;
        for (int i = 0; i < 5; i++) {
            dropper.onHit("right");
            assertEquals(health, dropper.health);
        }
        dropper.onHit("right");
        assertTrue(dropper.health < health);
        assertEquals(18, dropper.state);
        Phone.tickUntil(canvas, "it comes back", 100, () -> dropper.state == 17);
        assertEquals(838, dropper.altitude);
        idle(dropper, p);
        // its jab casts lightning on step 6, which hurts the player at its depth
        dropper.depth = p.depth;
        // The player is put 60 px ahead of the dropper, standing on its floor and shown on frame
        // 0, so the lightning can meet its box.
        p.posX = dropper.facing == 'E' ? dropper.posX + 60 : dropper.posX - 60;
        p.altitude = canvas.player.groundAltitude(p.platformId, p.centerX(), p.depth);
        p.state = 10;
        p.showFrame(0, 0, 0, 0, false, p.frameData);
        dropper.state = 10;
        // The jab is forced through all its steps; step 6 must create a lightning effect, found
        // among the actors by kind.
        dropper.advanceJabAll();
        int health0 = p.health;
        Phone.tickUntil(canvas, "the lightning", 10, () -> dropper.jabStep == 6);
        Effect bolt = null;
        for (int i = 0; i < canvas.actors.size(); i++) {
            if (((PlayerActor) canvas.actors.elementAt(i)).kind == Effect.KIND_LIGHTNING) {
                bolt = (Effect) canvas.actors.elementAt(i);
            }
        }
        assertNotNull(bolt);
        // The lightning must take health within 16 ticks.
        Phone.tickUntil(canvas, "the lightning hurts the player", 16, () -> p.health < health0);
    }
}
