/*
 * Tests stage 1's floors, walls, links and routes, starting from the stage with its enemies
 * removed and one kind-1 enemy placed at x 1560. placePlayer puts the player on a floor at its
 * ground height, and walk holds a key for a number of ticks. Some tests query BattleActor's
 * geometry methods directly; others step the canvas and check the floor, depth and altitude the
 * player ends on.
 */
package ixnolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * The geometry rules of stage 1 that walking, jumping, climbing and the enemies' routes rest on.
 */
public class GeometryTest {
    MaskCanvas canvas;
    BattleActor player;

    @Before
    public void startStage() throws Exception {
        canvas = Phone.startStageOne(true);
        player = canvas.player;
        canvas.obtainSprite((byte) 1, 0, 1560, 6, 0, 'E', 0, 0);
    }

    void placePlayer(int floor, int x, int depth) {
        // The section follows x: below 2200 is section 0, so x 2400 gives section 1.
        canvas.sectionIndex = x < 2200 ? 0 : 1;
        player.platformId = floor;
        player.posX = x;
        player.depth = depth;
        // The altitude comes from the floor under the player's centre, so the player starts
        // standing on it rather than in the air.
        player.altitude = player.groundAltitude(floor, player.centerX(), depth);
        canvas.resetView();
    }

    void walk(int gameAction, int ticks) {
        Phone.hold(canvas, gameAction);
        Phone.ticks(canvas, ticks);
        Phone.release(canvas, gameAction);
        // One more tick after the release lets the game act on the key being up before the test
        // reads the player.
        Phone.ticks(canvas, 1);
    }

    @Test
    public void floorsBelowAnActor() {
        player.altitude = 0;
        assertEquals("a sloped floor counts only where it lies below", 2, player.platformBelow(2800, 42, 999));
        assertEquals(20, player.groundAltitude(2, 2800, 42));
        assertEquals("the raised platform is above a standing actor", 0, player.platformBelow(1900, 90, 999));
        // At altitude 60 the same point counts floor 4 as below, since the player is now above it.
        player.altitude = 60;
        assertEquals("and below one standing on it", 4, player.platformBelow(1900, 90, 999));
        assertEquals("nothing outside every floor", -1, player.platformBelow(1400, 42, 999));
    }

    @Test
    public void wallsStopStraightAndSlanted() {
        placePlayer(0, 1920, 42);
        assertTrue("the pillar's west face", player.isBlocked(0, 'E', 6, 0));
        placePlayer(0, 1920, 18);
        assertFalse("passing south of the pillar", player.isBlocked(0, 'E', 6, 0));
        placePlayer(6, 3230, 58);
        assertTrue("the slanted corner stops going east", player.isBlocked(6, 'E', 6, 0));
        placePlayer(6, 3160, 58);
        assertFalse(player.isBlocked(6, 'E', 6, 0));
        placePlayer(6, 3230, 50);
        assertFalse(player.isBlocked(6, 'N', 0, 4));
        player.depth = 54;
        assertTrue("and going north where the slant runs", player.isBlocked(6, 'N', 0, 4));
    }

    @Test
    public void connectionsJoinFloorsEastWestAndNorthSouth() {
        placePlayer(0, 2060, 42);
        // Six ticks from x 2060 are enough to carry the player past x 2100.
        walk(Canvas.RIGHT, 6);
        assertEquals("across x 2100 onto the middle street", 1, player.platformId);
        placePlayer(1, 2400, 70);
        walk(Canvas.UP, 4);
        assertEquals("through the alley opening", 5, player.platformId);
        assertTrue(player.depth > 81);
        // At x 2140 there is no opening, so walking north stops against the wall at depth 78 and
        // the floor stays 1.
        placePlayer(1, 2140, 70);
        walk(Canvas.UP, 6);
        assertEquals("the wall beside the opening", 1, player.platformId);
        assertEquals(78, player.depth);
    }

    /**
     * Presses the jump key and tracks the highest altitude while the player is in state 13; the
     * first step runs regardless of state, because the jump only begins during that step. It then
     * waits for state 10 so the next jump starts standing.
     */
    int standingJumpPeak() throws Exception {
        canvas.keyPressed(Canvas.KEY_NUM1);
        int peak = 0;
        for (int i = 0; i < 20 && (i == 0 || player.state == 13); i++) {
            Phone.step(canvas);
            peak = Math.max(peak, player.altitude);
        }
        Phone.tickUntil(canvas, "the jump ends", 30, () -> player.state == 10);
        return peak;
    }

    @Test
    public void theAlleyCeilingCutsAJumpShort() throws Exception {
        placePlayer(1, 2400, 42);
        int street = standingJumpPeak();
        placePlayer(5, 2400, 102);
        int alley = standingJumpPeak();
        assertEquals(54, street);
        // On the alley floor, the top of the head (peak plus height) must stay at or below 70 +
        // 18.
        assertTrue(alley + player.height <= 70 + 18);
        assertTrue(alley < street);
    }

    @Test
    public void theStepLinkClimbsOntoTheDockAndBackDown() throws Exception {
        // From floor 3 at altitude 40, walking east climbs onto floor 6 at altitude 80; walking
        // west climbs back down.
        placePlayer(3, 3060, 42);
        walk(Canvas.RIGHT, 3);
        Phone.tickUntil(canvas, "the climb ends", 20, () -> player.state == 10);
        assertEquals(6, player.platformId);
        assertEquals(80, player.altitude);
        walk(Canvas.LEFT, 2);
        Phone.tickUntil(canvas, "the climb down ends", 20, () -> player.state == 10);
        assertEquals(3, player.platformId);
        assertEquals(40, player.altitude);
    }

    @Test
    public void aJumpThroughTheBackWallLandsOnTheFloor() throws Exception {
        placePlayer(0, 1700, 78);
        // UP is held through the whole jump, so the jump carries the player north; it ends on
        // floor 0 at depth 90 and altitude 0.
        Phone.hold(canvas, Canvas.UP);
        canvas.keyPressed(Canvas.KEY_NUM1);
        Phone.ticks(canvas, 1);
        Phone.tickUntil(canvas, "the jump ends", 30, () -> player.state == 10 || player.state == 11);
        Phone.release(canvas, Canvas.UP);
        assertEquals(0, player.platformId);
        assertEquals(90, player.depth);
        assertEquals(0, player.altitude);
    }

    @Test
    public void anEnemyRoutesFromFloorToFloorToThePlayer() {
        BattleActor enemy = canvas.obtainSprite((byte) 10, 3, 3000, 50, 40, 'W', 0, 0);
        // The route keys are cleared first, so the checked keys come only from this search.
        enemy.clearRouteKeys();
        assertEquals(3, enemy.findRoute(player.platformId, 0));
        assertEquals(0, enemy.routeKeys[0]);
        assertEquals(1, enemy.routeKeys[1]);
        assertEquals(2, enemy.routeKeys[2]);
        assertEquals(3, enemy.routeKeys[3]);
    }
}
