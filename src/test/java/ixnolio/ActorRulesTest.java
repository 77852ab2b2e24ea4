/*
 * Checks single-actor rules on stage 1 with the section's enemies removed: what a kick or an
 * attack shows on its first tick, the arc of a knocked-back enemy, and which probe a blocked enemy
 * picks. Every test starts from Phone.startStageOne(true) plus one tick. Each then either drives
 * the canvas with keys and Phone.step or calls actor methods directly, and reads the fields they
 * set.
 */
package ixnolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * Rules of the actors that stage play rests on.
 */
public class ActorRulesTest {
    MaskCanvas canvas;
    BattleActor player;

    @Before
    public void startStage() throws Exception {
        canvas = Phone.startStageOne(true);
        player = canvas.player;
        Phone.ticks(canvas, 1);
    }

    @Test
    public void aKickOrSweepShowsItsFirstFrameOnItsFirstTick() {
        canvas.keyPressed(Canvas.KEY_NUM3);
        // A single step is enough: state, frame and step counter must already belong to the kick's
        // first frame.
        Phone.step(canvas);
        assertEquals(33, player.state);
        assertEquals(player.kickFrames[0], player.imageIndex);
        assertEquals(1, player.sweepStep);
        BattleActor enemy = canvas.obtainSprite((byte) 2, 0, 1560, 6, 0, 'E', 0, 0);
        // Called directly, with no tick in between, so the first high frame must be shown by
        // performAttack itself.
        enemy.performAttack(32);
        assertEquals(enemy.highFrames[0], enemy.imageIndex);
        assertEquals(1, enemy.highStep);
    }

    @Test
    public void aKnockedBackEnemyFallsFasterThanItRose() {
        BattleActor enemy = canvas.obtainSprite((byte) 1, 0, player.posX + 30, player.depth, 0, 'W', 0, 0);
        canvas.keyPressed(Canvas.KEY_NUM3);
        int peak = 0;
        // Stops after at most 4 steps, or as soon as the kick puts the enemy in state 20; the
        // assertion below fails if that never happened.
        for (int i = 0; i < 4 && enemy.state != 20; i++) {
            Phone.step(canvas);
        }
        assertEquals(20, enemy.state);
        StringBuffer heights = new StringBuffer();
        for (int i = 0; i < 6; i++) {
            heights.append(enemy.altitude).append(' ');
            peak = Math.max(peak, enemy.altitude);
            Phone.step(canvas);
        }
        // rises 15 a step, then falls 17, 19, ... until the floor
        assertEquals(30, peak);
        // Worked heights: 0, 15, 30 on the way up, then 30 - 17 = 13, then 13 - 19 would go below
        // 0, so the next value is the floor, 0.
        assertTrue(heights.toString(), heights.toString().indexOf("30 13 0") >= 0);
    }

    @Test
    public void aBlockedEnemySearchesTowardItsGoal() {
        // east of the pillar, with its goal to the north-west behind it
        BattleActor enemy = canvas.obtainSprite((byte) 1, 0, 1986, 42, 0, 'W', 0, 0);
        int x = enemy.centerX();
        // Eight seeds, so that each random choice chooseProbe can make is tried; navigation is
        // reset each time so no earlier probe carries over.
        for (int seed = 0; seed < 8; seed++) {
            enemy.random.setSeed(seed);
            enemy.resetNavigation();
            enemy.goalX = 1963;
            enemy.goalY = 74;
            enemy.markVisited(x, 74);
            enemy.chooseProbe();
            // Either probe is accepted: west along the same depth, or straight north from the same
            // x.
            assertTrue("probe " + enemy.probeX + "," + enemy.probeY + " from " + x + ",42",
                    enemy.probeX < x && enemy.probeY == 42 || enemy.probeX == x && enemy.probeY > 42);
        }
    }
}
