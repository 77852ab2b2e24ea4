/*
 * Tests stage 4, loaded directly after a paused game start: the rider, its mount and the scroll,
 * the slot enemies, the gunners, the jump and the end of the road. rideUntil resets the rider's
 * health before every check, so long waits cannot end the game; find returns the first actor of a
 * kind that is not in mode 3. Tests either hold keys and step the canvas, or force enemy states
 * through their advance methods and wait for the states that follow.
 */
package ixnolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * Stage 4: the player rides (kind 22 on its mount, kind 23) while the camera scrolls.
 */
public class RidingTest {
    MaskCanvas canvas;
    BattleActor rider;

    @Before
    public void startStageFour() throws Exception {
        canvas = Phone.startGame();
        // The stage is set and loaded while holding the canvas lock, the same lock startGame
        // takes, and loadStage must report success.
        synchronized (canvas) {
            canvas.stageNumber = 4;
            assertTrue(canvas.loadStage());
        }
        rider = canvas.player;
    }

    /**
     * Actors in mode 3 are skipped because they are leaving; returns null when no live actor of
     * the kind exists.
     */
    PlayerActor find(int kind) {
        for (int i = 0; i < canvas.actors.size(); i++) {
            PlayerActor actor = (PlayerActor) canvas.actors.elementAt(i);
            if (actor.kind == kind && actor.mode != 3) {
                return actor;
            }
        }
        return null;
    }

    /** Ticks with the rider kept alive, until the condition holds. */
    void rideUntil(String what, int limit, final java.util.concurrent.Callable<Boolean> condition) throws Exception {
        Phone.tickUntil(canvas, what, limit, () -> {
            // Run before every condition check, so on every tick the rider is back at full health.
            rider.health = rider.maxHealth;
            return condition.call();
        });
    }

    @Test
    public void theRiderMovesWithTheScrollAndItsPaceFollowsTheKeys() {
        assertEquals(22, rider.kind);
        assertEquals(23, rider.companion.kind);
        assertEquals("the mount is on the road", 0, rider.companion.altitude);
        int onScreen = rider.posX - canvas.viewLeft;
        int left = canvas.viewLeft;
        Phone.ticks(canvas, 5);
        // The view scrolls 14 px a tick: after 5 ticks viewLeft has moved 70.
        assertEquals(left + 5 * 14, canvas.viewLeft);
        assertEquals(onScreen, rider.posX - canvas.viewLeft);
        // The mount stays 26 px behind the rider.
        assertEquals(26, rider.posX - rider.companion.posX);
        Phone.hold(canvas, Canvas.RIGHT);
        Phone.ticks(canvas, 5);
        Phone.release(canvas, Canvas.RIGHT);
        // Holding RIGHT adds 4 px a tick beyond the scroll, +20 after 5 ticks; holding LEFT then
        // takes the same 20 back, so the rider is where it started on screen.
        assertEquals("faster than the scroll", onScreen + 5 * 4, rider.posX - canvas.viewLeft);
        Phone.hold(canvas, Canvas.LEFT);
        Phone.ticks(canvas, 5);
        Phone.release(canvas, Canvas.LEFT);
        assertEquals("slower than the scroll", onScreen + 5 * 4 - 5 * 4, rider.posX - canvas.viewLeft);
        assertEquals(26, rider.posX - rider.companion.posX);
    }

    @Test
    public void aShotAtASlotEnemyKnocksItDownAndFreesItsSlot() throws Exception {
        rideUntil("a slot enemy", 30, () -> find(17) != null);
        final BattleActor target = (BattleActor) find(17);
        // The enemy's pendingLinkB picks its row in fireSlots; slot[1] is 1 while the slot is
        // taken and must fall to 0 once the enemy is gone.
        final int[] slot = canvas.fireSlots[target.pendingLinkB];
        assertEquals(1, slot[1]);
        // below it: the shot aimed up (sector 0) leaves 38 px ahead of the rider, moves at once,
        // and meets the enemy, 14 px further on, the tick after
        rider.posX = target.posX - 20;
        // The mount is moved with the rider to keep the 26 px gap.
        rider.companion.posX = rider.posX - 26;
        // KEY_NUM2 stays held while FIRE is pressed, so the shot is aimed up at the enemy.
        canvas.keyPressed(Canvas.KEY_NUM2);
        Phone.press(canvas, Canvas.FIRE);
        rideUntil("the shot knocks it down", 10, () -> target.state == 26);
        canvas.keyReleased(Canvas.KEY_NUM2);
        // The slot is freed some ticks after the knock-down, so this waits separately.
        rideUntil("its slot is free", 40, () -> slot[1] == 0);
    }

    @Test
    public void anEnemyShotDrainsTheRiderAndAtZeroHealthTheGameEnds() throws Exception {
        // An enemy shot of kind 43 is placed 30 px behind the rider, facing east, 10 above its
        // altitude; the loss of health is checked as a multiple of 3.
        canvas.spawnEffect((byte) 43, rider.posX - 30, rider.depth, rider.altitude + 10, 'E', canvas.shotType, 0, 3, false);
        Phone.tickUntil(canvas, "the shot drains the rider", 10, () -> rider.health < rider.maxHealth);
        assertEquals(0, (rider.maxHealth - rider.health) % 3);
        // With 3 health left, one more shot takes the rider to zero: it falls (state 24) and the
        // game-over screen follows.
        rider.health = 3;
        canvas.spawnEffect((byte) 43, rider.posX - 30, rider.depth, rider.altitude + 10, 'E', canvas.shotType, 0, 3, false);
        Phone.tickUntil(canvas, "the rider falls off", 10, () -> rider.state == 24);
        Phone.tickUntil(canvas, "game over", 60, () -> canvas.screen == MaskCanvas.SCREEN_OVER);
    }

    @Test
    public void aGunnerOfEachSidePassesByAndLeavesTheScreen() throws Exception {
        // Two gunners in turn: the first must overtake from behind (comboSide 2) and the second
        // come from ahead, as the last assertion checks.
        for (int side = 0; side < 2; side++) {
            rideUntil("a gunner", 200, () -> find(19) != null);
            final BattleActor gunner = (BattleActor) find(19);
            final BattleActor mount = gunner.companion;
            assertEquals(24, mount.kind);
            boolean overtakes = gunner.comboSide == 2;
            assertTrue(overtakes ? gunner.posX < rider.posX : gunner.posX > rider.posX);
            // Passing means getting more than 60 px beyond the rider in the gunner's direction.
            rideUntil("it passes the rider", 150, () -> overtakes ? gunner.posX > rider.posX + 60 : gunner.posX < rider.posX - 60);
            rideUntil("it leaves the screen", 150, () -> gunner.mode == 3 || !canvas.actors.contains(gunner));
            // An overtaking gunner must be past viewRight; the other must have its right edge
            // before viewLeft.
            assertTrue("off the screen", overtakes ? gunner.posX > canvas.viewRight : gunner.posX + gunner.halfWidth < canvas.viewLeft);
            assertEquals("and its mount with it", 3, mount.mode);
            assertTrue(side == 0 ? overtakes : !overtakes);
        }
    }

    @Test
    public void theEndOfTheRoadLeadsToStageFive() throws Exception {
        // Up to 400 ticks for the scroll to stop; the rider must then enter state 60 within 5
        // ticks, and stage 5 loads with a kind-0 player.
        rideUntil("the scroll stops", 400, () -> canvas.scrollSpeed == 0);
        rideUntil("the rider rides off", 5, () -> rider.state == 60);
        rideUntil("stage 5", 100, () -> canvas.stageNumber == 5);
        assertNotNull(canvas.player);
        assertEquals(0, canvas.player.kind);
        assertEquals(MaskCanvas.SCREEN_PLAY, canvas.screen);
    }

    @Test
    public void theRiderJumpsOnItsMountAndLandsWhereItWas() throws Exception {
        int altitude = rider.altitude;
        // UP held for a single tick starts the jump on both rider and mount (state 52); the jump
        // ends at state 50.
        Phone.hold(canvas, Canvas.UP);
        Phone.step(canvas);
        Phone.release(canvas, Canvas.UP);
        assertEquals(52, rider.state);
        assertEquals(52, rider.companion.state);
        Phone.tickUntil(canvas, "the jump ends", 20, () -> rider.state == 50);
        assertEquals(altitude, rider.altitude);
        // The rider lands at its old altitude, with the mount 31 below it.
        assertEquals(altitude - 31, rider.companion.altitude);
    }

    @Test
    public void everyRidingEnemyKindRunsItsStatesToTheEnd() throws Exception {
        // the slot enemies knocked down as a shot 42 does it, the gunner's shot and fall
        int[][] slots = { canvas.waveSlots[0], canvas.flameSlots[0], canvas.fireSlots[0] };
        byte[] kinds = { 15, 16, 17 };
        for (int i = 0; i < kinds.length; i++) {
            // Each slot is marked taken first, so the test can watch it return to 0.
            slots[i][1] = 1;
            final BattleActor enemy = canvas.obtainSprite(kinds[i], 0, canvas.viewLeft + 100, 110, 30, 'W', 0, 0);
            Phone.ticks(canvas, 2);
            // After two ticks, kind 15 is pushed on through advanceLanding and the other kinds
            // through advanceFinishTick; each must then reach state 27 on the road.
            if (kinds[i] == 15) {
                enemy.advanceLanding();
            } else {
                enemy.advanceFinishTick();
            }
            rideUntil("kind " + kinds[i] + " goes down", 40, () -> enemy.state == 27);
            assertEquals("on the road", 0, enemy.altitude);
            final int[] slot = slots[i];
            rideUntil("kind " + kinds[i] + " frees its slot", 30, () -> slot[1] == 0);
        }
        // A gunner 40 px ahead of the rider, facing east; advanceHit(2, 'W') makes it fire a
        // kind-43 shot and return to aiming.
        final BattleActor gunner = canvas.obtainSprite((byte) 19, 0, rider.posX + 40, rider.depth, rider.altitude, 'E', 0, 1);
        gunner.advanceHit(2, 'W');
        rideUntil("the gunner shoots", 5, () -> find(43) != null);
        rideUntil("and takes aim again", 5, () -> gunner.state == 50);
        // advanceAfterHit puts it in state 24; it then falls to state 27, and its mount ends in
        // state 59.
        gunner.advanceAfterHit();
        assertEquals(24, gunner.state);
        rideUntil("the gunner falls off", 40, () -> gunner.state == 27);
        assertEquals(59, gunner.companion.state);
    }
}
