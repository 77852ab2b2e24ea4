/*
 * Plays stage 1 through the canvas as the phone does: keys go in through keyPressed and
 * keyReleased, and Phone.step runs each tick. Each test starts after the entry script with the
 * section's enemies in place, and onlyEnemy swaps them for a single enemy where a test needs it.
 * The tests cover the entry script, walking, a jab, an enemy's approach, the ladder, clearing
 * sections, the player's death and pausing.
 */
package ixnolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * Stage 1 played from the title screen, through the keys and the first commit's actors.
 */
public class StageOneTest {
    MaskCanvas canvas;
    BattleActor player;

    @Before
    public void startStage() throws Exception {
        canvas = Phone.startStageOne(false);
        player = canvas.player;
    }

    /** The section's enemies leave; one of the given kind stands where asked. */
    BattleActor onlyEnemy(int kind, int x, int depth, char facing) {
        // The removed enemies enter mode 3, and the new one is placed on floor 0.
        Phone.removeEnemies(canvas);
        return canvas.obtainSprite((byte) kind, 0, x, depth, 0, facing, 0, 0);
    }

    @Test
    public void entryScriptMovesThePlayerWhilePhaseTimerIsInItsRows() throws Exception {
        // Starting again from the title resets the player to the script's start, in mode 2 at x
        // 1700.
        MaskCanvas fresh = Phone.startGame();
        BattleActor p = fresh.player;
        assertEquals(2, p.mode);
        assertEquals(1700, p.posX);
        Phone.ticks(fresh, 8);
        assertEquals(8, fresh.phaseTimer);
        // Eight ticks move the player 48 px, 6 a tick; three ticks later the script has ended
        // (mode 0) and the player has not moved further.
        assertEquals(1748, p.posX);
        Phone.ticks(fresh, 3);
        assertEquals(0, p.mode);
        assertEquals(1748, p.posX);
    }

    @Test
    public void walkingMovesThePlayerUntilTheWallOfThePillar() throws Exception {
        onlyEnemy(1, 1560, 6, 'E');
        int start = player.posX;
        Phone.hold(canvas, Canvas.RIGHT);
        Phone.ticks(canvas, 60);
        Phone.release(canvas, Canvas.RIGHT);
        assertTrue(player.posX > start + 150);
        // The front edge ends within 6 px of the face, the width of one step, without crossing it.
        assertTrue("the front edge stops at the pillar's west face", player.posX + player.rightExtent <= 1950);
        assertTrue(player.posX + player.rightExtent > 1950 - 6);
    }

    @Test
    public void aJabTakesAnEnemysHealthDown() throws Exception {
        // Placed 30 px ahead and facing the player, so a single FIRE press lands a jab within 10
        // ticks.
        BattleActor enemy = onlyEnemy(1, player.posX + 30, player.depth, 'W');
        Phone.press(canvas, Canvas.FIRE);
        Phone.ticks(canvas, 10);
        assertTrue(enemy.health < enemy.maxHealth);
        assertEquals(enemy, canvas.lastTarget);
    }

    @Test
    public void anEnemyLeftAloneComesToThePlayerAndHurtsIt() throws Exception {
        // The enemy starts 150 px west and 24 shallower; up to 2000 ticks for it to reach the
        // player and hurt it, ending within 60 px of the player's centre.
        BattleActor enemy = onlyEnemy(2, player.posX - 150, player.depth - 24, 'E');
        Phone.tickUntil(canvas, "the enemy hurts the player", 2000, () -> player.health < player.maxHealth);
        assertTrue(Math.abs(enemy.centerX() - player.centerX()) < 60);
    }

    @Test
    public void climbingTheLadderPutsThePlayerOnTheUpperFloorAtItsHeight() throws Exception {
        onlyEnemy(1, 1560, 6, 'E');
        Phone.hold(canvas, Canvas.RIGHT);
        // The player walks east until its centre reaches x 1840, then holds UP until the climb
        // starts (state 14); the climb must end standing (state 10) on floor 4, at the height
        // mapData[4][8] gives, at depth 82.
        Phone.tickUntil(canvas, "the player reaches the ladder", 40, () -> player.centerX() >= 1840);
        Phone.release(canvas, Canvas.RIGHT);
        Phone.hold(canvas, Canvas.UP);
        Phone.tickUntil(canvas, "the climb starts", 40, () -> player.state == 14);
        Phone.release(canvas, Canvas.UP);
        Phone.tickUntil(canvas, "the climb ends", 40, () -> player.state == 10);
        assertEquals(4, player.platformId);
        assertEquals(canvas.mapData[4][8], player.altitude);
        assertEquals(82, player.depth);
    }

    @Test
    public void clearingTheLastSectionEndsTheStage() throws Exception {
        // Two sections: in each one, every enemy is knocked down at zero health, then the test
        // waits for the next section or for the clear timer to start.
        for (int section = 0; section < 2; section++) {
            assertEquals(section, canvas.sectionIndex);
            assertEquals(0, canvas.clearTimer);
            for (int i = 0; i < canvas.actors.size(); i++) {
                PlayerActor actor = (PlayerActor) canvas.actors.elementAt(i);
                if (actor.role == 1) {
                    // knocked down with no health left: the enemy's own way out
                    ((BattleActor) actor).health = 0;
                    ((BattleActor) actor).onHit("kick");
                }
            }
            final int current = section;
            Phone.tickUntil(canvas, "the section is cleared", 200, () -> canvas.sectionIndex > current || canvas.clearTimer > 0);
        }
        // After the last section, either the screen leaves play or stage 2 begins.
        Phone.tickUntil(canvas, "the stage ends", 30, () -> canvas.screen != MaskCanvas.SCREEN_PLAY || canvas.stageNumber == 2);
    }

    @Test
    public void thePlayersDeathLeadsToGameOver() throws Exception {
        onlyEnemy(1, player.posX + 30, player.depth, 'W');
        // With only 5 health and an enemy beside it, the player dies; the player's mode is 3 at
        // game over, and the title follows within 40 ticks.
        player.health = 5;
        Phone.tickUntil(canvas, "game over", 2000, () -> canvas.screen == MaskCanvas.SCREEN_OVER);
        assertEquals(3, player.mode);
        Phone.tickUntil(canvas, "back on the title", 40, () -> canvas.screen == MaskCanvas.SCREEN_TITLE);
    }

    @Test
    public void hidingTheScreenPausesAndTheZeroKeyTogglesPause() throws Exception {
        canvas.paused = false;
        // startGame left the game paused, so it is unpaused first; each KEY_NUM0 then toggles
        // pause, and hideNotify pauses.
        canvas.keyPressed(Canvas.KEY_NUM0);
        assertTrue(canvas.paused);
        canvas.keyPressed(Canvas.KEY_NUM0);
        assertTrue(!canvas.paused);
        canvas.hideNotify();
        assertTrue(canvas.paused);
        int clock = canvas.phaseTimer;
        // 300 ms would allow several ticks on the game thread, so an unchanged phaseTimer shows
        // that no tick ran.
        Thread.sleep(300);
        assertEquals("the game thread does not step while paused", clock, canvas.phaseTimer);
    }
}
