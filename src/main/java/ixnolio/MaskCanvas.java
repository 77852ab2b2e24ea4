/*
 * Runs the whole game on one canvas: a title menu, stages built from text tables, and a background
 * thread that steps the game about ten times a second and repaints. The constructor opens the hit
 * sounds, reads the saved sound setting from a record store, loads the animation tables and only
 * then starts the thread. During play each tick takes the keys gathered by keyPressed and
 * keyReleased, drives the player, runs every other actor, drops finished ones, moves the camera
 * and then chooses between the next section, the next stage or an end screen. step, loadStage and
 * paintStage all lock the canvas, so a frame is never drawn halfway through a tick, and the camera
 * fields turn world coordinates into screen positions for drawing and visibility tests.
 */
package ixnolio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import sdk.core.Stage;

/**
 * The game screen: title menu, stage play and its own game thread of about 10 ticks a second.
 * Actors keep world coordinates: posX across, depth into the scene and altitude above it. A box y is
 * baseY - depth - altitude - height, and the screen y is that plus screenOffsetY + viewAltitude.
 */
public class MaskCanvas extends Canvas implements Runnable {
    static final int SCREEN_TITLE = 0;
    static final int SCREEN_PLAY = 1;
    static final int SCREEN_OVER = 2;
    static final int SCREEN_CLEAR = 3;
    /**
     * Direction bits in keysHeld stay set while their key is down and are cleared on release; the
     * KEY_ bits below go into keysPressed, which drivePlayer reads and clears once per tick, so
     * each press acts on exactly one tick.
     */
    static final int HELD_N = 1;
    static final int HELD_S = 2;
    static final int HELD_W = 4;
    static final int HELD_E = 8;
    static final int KEY_JUMP = 16;
    static final int KEY_JAB = 32;
    static final int KEY_KICK = 64;
    /** The aim sector of each number key on the riding stage (keypad direction), -1 for none. */
    static final int[] AIM_SECTORS = { -1, 4, 0, 5, 2, -1, 3, 6, 1, 7 };
    /**
     * Index 1 is drawn with an on/off suffix by paint, and chooseMenu acts on the index, so
     * reordering these entries changes what each item does.
     */
    static final String[] MENU = { "开始游戏", "声音", "计费验证", "退出游戏" };

    MaskMIDlet appManager;
    int screen = SCREEN_TITLE;
    int menuIndex;
    /**
     * Text drawn wrapped under the menu; chooseMenu and setStateCode set it.
     */
    String stateCode = "";
    int keysHeld;
    int keysPressed;
    /**
     * Sector taken from AIM_SECTORS while an aiming key is down, or -1; keyReleased clears it only
     * when the released key maps to the same sector.
     */
    int aimSector = -1;
    /** Ticks left on the game over or all clear screen, or of the stage clear banner. */
    int screenTimer;
    /**
     * Ticks until the next stage loads; while it is above zero step does nothing else and paint
     * shows the stage clear banner.
     */
    int clearTimer;
    /**
     * True only when all three hit players could be created at startup; soundOn can be on or
     * toggled only when it is.
     */
    boolean soundLine;
    boolean soundOn;
    /**
     * Set by key 0 or by hideNotify; run skips step while it is set, and startGame clears it.
     */
    boolean paused;
    Player hitSound0;
    Player hitSound1;
    Player hitSound2;

    /**
     * Actors of the running stage, drawn by paintStage and stepped by step; pooled objects are
     * reused only once they have left this list.
     */
    Vector actors = new Vector();
    /**
     * Every BattleActor ever made, kept for reuse by obtainSprite; effectPool does the same for
     * Effect objects.
     */
    Vector spritePool = new Vector();
    Vector effectPool = new Vector();
    BattleActor player;
    /**
     * Actor whose health bar is drawn at the right of the HUD; loadStage resets it to null, which
     * hides that bar.
     */
    BattleActor lastTarget;
    /**
     * Drawn in red at the bottom left during play; loading, setting and sound failures write it
     * instead of throwing.
     */
    String errorMessage;
    /**
     * Names the stage file: stage 3 loads /stage3.txt.
     */
    int stageNumber = 1;
    /** Script clock: ticks since the stage began. */
    int phaseTimer;
    /** Per-tick x drift that follows the camera scroll. */
    int scrollSpeed;

    // Camera and screen mapping.
    int screenWidth;
    int screenHeight;
    /**
     * The camera x is split into whole columns of this width plus a remainder; x 100 gives
     * scrollColumn 6, columnX 96 and columnOffset 4.
     */
    int columnWidth = 16;
    int scrollColumn;
    int columnX;
    int columnOffset;
    /**
     * World x span shown on screen, viewLeft to viewLeft + screenWidth.
     */
    int viewLeft;
    int viewRight;
    int baseY;
    /**
     * Screen y shift set by loadStage so the player's floor starts near the bottom of the screen.
     */
    int screenOffsetY;
    /**
     * Altitude the view follows; followCamera eases it toward the player's floor by at most 20 per
     * tick.
     */
    int viewAltitude;
    /**
     * One {left x, right x} row per section; setCamera keeps the view inside the row at
     * sectionIndex, and step moves to the next row once no enemies are left.
     */
    int[][] sectionBounds;
    int sectionIndex;
    /**
     * Tables of the current stage file by name; table() reads from it.
     */
    Hashtable stage;

    // Geometry of the loaded stage, per floor section.
    int[][] mapData;
    /**
     * Never null: a stage without a "ceilings" table gets an empty one.
     */
    int[][] ceilings;
    /**
     * These Vectors hold one table per floor of mapData, in floor order, from perFloor.
     */
    Vector connections;
    Vector wallList;
    Vector edges;
    Vector areaList;
    /**
     * Unlike the other per-floor lists its entries are never null, as missing tables become empty
     * ones.
     */
    Vector climbLinks;

    // Animation tables.
    byte[][] kindTable;
    Vector animationCodes;
    Vector animationLists;
    /**
     * One byte table per animation set, empty rather than null when the set has no attack table.
     */
    Vector attacks;
    Vector frameTables;
    Vector sheetRects;
    Image[] sheetImages;
    Vector overlayBoxes;
    Image[] overlayImages;
    Image impactImage;
    Image effectImage;
    Image riderFlashImage;
    Image shotType;
    Image bossShotType;
    Image dropShotType;
    /**
     * Slot rows {screen x, busy, depth, altitude} that fillSlot hands out on the riding stage, one
     * table for each enemy kind.
     */
    int[][] waveSlots;
    int[][] fireSlots;
    int[][] flameSlots;
    /**
     * Next row of the "gunners" table that ride has not yet spawned; loadStage sets it back to 0.
     */
    int gunnerIndex;

    /**
     * Order matters here: the sounds are opened before soundOn is worked out, and the animation
     * tables are loaded before the thread starts so the first tick finds them.
     */
    public MaskCanvas(MaskMIDlet midlet) {
        appManager = midlet;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        baseY = 200;
        // Any failure creating the three players, such as a missing wav or no audio support,
        // leaves soundLine false.
        try {
            hitSound0 = createSound(0);
            hitSound1 = createSound(1);
            hitSound2 = createSound(2);
            soundLine = true;
        } catch (Exception e) {
            // No sound line on this phone: sound stays off.
            soundLine = false;
        }
        HandInfo info = soundInfo();
        readSetting(info);
        // readSetting leaves the default in place when nothing is stored, so a setting never saved
        // counts as on, as does a stored "1".
        soundOn = soundLine && (info.getValue().equals(info.getDefault()) || info.getValue().equals("1"));
        loadAnimations();
        new Thread(this).start();
    }

    /**
     * Each pass runs one tick under the canvas lock, then repaints and sleeps for the rest of a
     * 100 ms frame; a tick of 30 ms sleeps 70 ms, while one of 95 ms or more still sleeps 10 ms so
     * the key and paint events get time.
     */
    public void run() {
        while (true) {
            long start = System.currentTimeMillis();
            synchronized (this) {
                // The title screen is never stepped; it changes only on key presses.
                if (screen != SCREEN_TITLE && !paused) {
                    try {
                        step();
                    } catch (RuntimeException e) {
                        errorMessage = e.toString();
                        e.printStackTrace();
                    }
                }
            }
            repaint();
            long wait = 100 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 10 ? wait : 10);
            } catch (InterruptedException e) {
                // An interrupt ends the game thread for good.
                return;
            }
        }
    }

    /**
     * Keys only set bits and fields here; the game thread acts on them in its next tick.
     */
    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (screen == SCREEN_TITLE) {
            if (action == UP || keyCode == KEY_NUM2) {
                // Adding MENU.length before the minus keeps the index non-negative, so UP from
                // item 0 wraps to item 3.
                menuIndex = (menuIndex + MENU.length - 1) % MENU.length;
            } else if (action == DOWN || keyCode == KEY_NUM8) {
                menuIndex = (menuIndex + 1) % MENU.length;
            } else if (action == FIRE || keyCode == KEY_NUM5) {
                chooseMenu();
            }
        } else if (screen == SCREEN_PLAY) {
            if (keyCode == KEY_NUM0) {
                paused = !paused;
            } else if (aimOf(keyCode) >= 0 && player.kind == 22) {
                aimSector = aimOf(keyCode);
            } else if (keyCode == KEY_NUM1) {
                keysPressed |= KEY_JUMP;
            } else if (keyCode == KEY_NUM3) {
                keysPressed |= KEY_KICK;
            } else if (action == FIRE || keyCode == KEY_NUM5) {
                keysPressed |= KEY_JAB;
            } else {
                keysHeld |= directionBit(keyCode);
            }
        } else {
            // On the end screens any key zeroes the timer, so the next tick goes back to the
            // title.
            screenTimer = 0;
        }
        repaint();
    }

    protected void keyReleased(int keyCode) {
        // A key that is not a direction gives bit 0 and clears nothing.
        keysHeld &= ~directionBit(keyCode);
        if (aimOf(keyCode) == aimSector) {
            aimSector = -1;
        }
    }

    int aimOf(int keyCode) {
        // KEY_NUM0 to KEY_NUM9 are consecutive key codes, so the difference indexes AIM_SECTORS
        // directly; other keys have no sector.
        return keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 ? AIM_SECTORS[keyCode - KEY_NUM0] : -1;
    }

    /**
     * The canvas stays paused after it is shown again until key 0 is pressed.
     */
    protected void hideNotify() {
        paused = true;
    }

    /**
     * A key counts as a direction either through its game action or as the keypad digit 2, 8, 4 or
     * 6.
     */
    int directionBit(int keyCode) {
        int action = getGameAction(keyCode);
        if (action == UP || keyCode == KEY_NUM2) {
            return HELD_N;
        } else if (action == DOWN || keyCode == KEY_NUM8) {
            return HELD_S;
        } else if (action == LEFT || keyCode == KEY_NUM4) {
            return HELD_W;
        } else if (action == RIGHT || keyCode == KEY_NUM6) {
            return HELD_E;
        }
        return 0;
    }

    /**
     * The direction held on the keys: 'N' (into the scene), 'S', 'W', 'E', or 0 for none.
     */
    char heldDirection() {
        // With several direction keys down, sideways wins over depth: W and N held together give
        // 'W'.
        if ((keysHeld & HELD_W) != 0) {
            return 'W';
        } else if ((keysHeld & HELD_E) != 0) {
            return 'E';
        } else if ((keysHeld & HELD_N) != 0) {
            return 'N';
        } else if ((keysHeld & HELD_S) != 0) {
            return 'S';
        }
        return 0;
    }

    void chooseMenu() {
        if (menuIndex == 0) {
            startGame();
        } else if (menuIndex == 1) {
            // The toggle is saved straight away, and does nothing on phones without sound.
            if (soundLine) {
                soundOn = !soundOn;
                saveSoundOn();
            }
        } else if (menuIndex == 2) {
            stateCode = "正在验证…";
            // The thread is handed this canvas and is not kept in any field.
            new AuthThread(this);
        } else {
            MaskMIDlet.quit();
        }
    }

    void startGame() {
        stageNumber = 1;
        // If the stage file is missing the screen stays on the title.
        if (loadStage()) {
            paused = false;
            screen = SCREEN_PLAY;
        }
    }

    /**
     * Starts stage stageNumber from its data file; false when there is no such stage.
     */
    synchronized boolean loadStage() {
        // Everything below reads from this table set, so it has to be replaced first.
        stage = readData("/stage" + stageNumber + ".txt");
        if (stage == null) {
            return false;
        }
        // perFloor sizes its lists by mapData, so the floors must be read before the per-floor
        // tables.
        mapData = table("floors");
        ceilings = table("ceilings") == null ? new int[0][] : table("ceilings");
        sectionBounds = table("sections");
        connections = perFloor("connections", false);
        wallList = perFloor("walls", false);
        edges = perFloor("edges", false);
        areaList = perFloor("areas", false);
        climbLinks = perFloor("climbs", true);
        waveSlots = table("waveSlots");
        fireSlots = table("fireSlots");
        flameSlots = table("flameSlots");
        gunnerIndex = 0;
        aimSector = -1;
        // Only the live list is emptied; actors left in the pools may be reused later through
        // freeInPool.
        actors.removeAllElements();
        lastTarget = null;
        errorMessage = null;
        keysHeld = 0;
        keysPressed = 0;
        phaseTimer = 0;
        clearTimer = 0;
        sectionIndex = 0;
        // kind, floor, x, depth, altitude, facing (0 east, 1 west) and the scroll speed.
        int[] start = table("start")[0];
        scrollSpeed = start[6];
        // The player has to exist before screenOffsetY and the camera, which both read its floor
        // and position.
        player = obtainSprite((byte) start[0], start[1], start[2], start[3], start[4], start[5] == 0 ? 'E' : 'W', 0, 0);
        player.placeAtStageStart();
        // The front edge of the player's floor sits near the bottom of the screen.
        screenOffsetY = screenHeight - 10 - baseY + mapData[player.platformId][1];
        // applySection clamps the previous camera x into section 0, and resetView then centres it
        // on the player.
        applySection();
        resetView();
        // Enemy altitudes come from the player's ground height helper, so the player must be
        // placed first.
        spawnSection();
        int[][] scenery = table("scenery");
        // Scenery rows are type, x, depth and altitude; each row's image is /scene<type>.png and
        // it enters as an effect facing east.
        for (int i = 0; scenery != null && i < scenery.length; i++) {
            spawnEffect((byte) scenery[i][0], scenery[i][1], scenery[i][2], scenery[i][3], 'E', loadImage("/scene" + scenery[i][0] + ".png"), 0, -1, false);
        }
        int[][] script = table("script");
        if (script != null) {
            // The script rows go to the player as bytes, so each value in the table must fit a
            // byte.
            player.setScript(toBytes(script), 1, script.length);
        }
        return true;
    }

    /**
     * Enemies of the current section: kind, floor, x, depth, facing (0 east, 1 west).
     */
    void spawnSection() {
        // A section without an enemies table spawns nothing, so its enemy count is 0 and step
        // moves on at once.
        int[][] enemies = table("enemies " + sectionIndex);
        for (int i = 0; enemies != null && i < enemies.length; i++) {
            int[] row = enemies[i];
            // Each enemy starts on the ground height of its floor at its x and depth.
            obtainSprite((byte) row[0], row[1], row[2], row[3], player.groundAltitude(row[1], row[2], row[3]), row[4] == 0 ? 'E' : 'W', 0, 0);
        }
    }

    /**
     * One game tick.
     */
    synchronized void step() {
        // The end screens only count down: 30 ticks for game over, 50 for all clear, about 3 and 5
        // seconds at 100 ms a tick.
        if (screen != SCREEN_PLAY) {
            if (--screenTimer <= 0) {
                screen = SCREEN_TITLE;
            }
            return;
        }
        // A clear lasts 20 ticks; when a stage number has no file, the whole game counts as
        // cleared.
        if (clearTimer > 0) {
            if (--clearTimer == 0) {
                stageNumber++;
                if (!loadStage()) {
                    screen = SCREEN_CLEAR;
                    screenTimer = 50;
                }
            }
            return;
        }
        phaseTimer++;
        drivePlayer();
        // The count is taken before the loop, so actors added during this tick wait for the next
        // one.
        int count = actors.size();
        for (int i = 0; i < count; i++) {
            PlayerActor actor = (PlayerActor) actors.elementAt(i);
            // The player is left out because drivePlayer has already run it this tick, and
            // finished actors (mode 3) are not run.
            if (actor != player && actor.mode != 3) {
                runActor(actor);
            }
        }
        // Removal goes from the end so deleting an element does not shift the ones still to be
        // checked.
        for (int i = actors.size() - 1; i >= 0; i--) {
            if (((PlayerActor) actors.elementAt(i)).mode == 3) {
                actors.removeElementAt(i);
            }
        }
        followCamera();
        // Only the riding stage skips the section and enemy checks; it ends through ride instead.
        if (player.mode == 3) {
            screen = SCREEN_OVER;
            screenTimer = 30;
        } else if (player.kind == 22) {
            ride();
        } else if (enemiesLeft() == 0) {
            // Sections advance one at a time; clearing the last one starts the 20-tick clear.
            if (sectionIndex + 1 < sectionBounds.length) {
                sectionIndex++;
                applySection();
                spawnSection();
            } else {
                clearTimer = 20;
            }
        }
    }

    /**
     * The riding stage: every 25 ticks the next free slot gets its enemy, gunners come where the
     * camera reaches the x the stage file gives, and where the road ends the rider rides off.
     */
    void ride() {
        int[][] gunners = table("gunners");
        if (scrollSpeed > 0) {
            // Every 25 ticks of scrolling, one slot of the table whose turn it is gets an enemy.
            if (phaseTimer % 25 == 0) {
                fillSlot();
            }
            // camera x, comboSide (2 overtakes from the left), depth, altitude
            if (gunners != null && gunnerIndex < gunners.length && viewLeft >= gunners[gunnerIndex][0]) {
                // An overtaking gunner (side 2) appears 60 to the left of the view, any other 40
                // past its right edge; the side value is passed on as its argument.
                int[] row = gunners[gunnerIndex++];
                obtainSprite((byte) 19, 0, row[1] == 2 ? viewLeft - 60 : viewRight + 40, row[2], row[3], 'E', 0, row[1]);
            }
        } else if (player.state == 50) {
            player.beginExit();
        } else if (player.state == 60 && player.isOffScreen()) {
            clearTimer = 20;
        }
    }

    /**
     * Slots are rows {screen x, busy, depth, altitude}; the enemy frees its slot when it finishes.
     */
    void fillSlot() {
        int[][][] slots = { waveSlots, fireSlots, flameSlots };
        byte[] kinds = { 15, 17, 16 };
        // The three tables take turns by 25-tick block: phaseTimer 50 gives turn 2, flameSlots and
        // kind 16; 75 gives turn 0, waveSlots and kind 15.
        int turn = (phaseTimer / 25) % 3;
        int[][] rows = slots[turn];
        for (int i = 0; rows != null && i < rows.length; i++) {
            // The first free slot is marked busy and filled; when all are busy or the table is
            // missing, this round spawns nothing.
            if (rows[i][1] == 0) {
                rows[i][1] = 1;
                int x = viewLeft + rows[i][0];
                // The enemy faces the player and gets its slot index, which it uses to free the
                // slot.
                obtainSprite(kinds[turn], 0, x, rows[i][2], rows[i][3], x > player.posX ? 'W' : 'E', 0, i);
                return;
            }
        }
    }

    void runActor(PlayerActor actor) {
        // A scripted actor (mode 2) follows its script; a BattleActor in state 14 is climbing;
        // anything else runs its own tick.
        if (actor.mode == 2) {
            runScript(actor);
        } else if (actor.state == 14 && actor instanceof BattleActor) {
            continueClimb((BattleActor) actor);
        } else {
            actor.tick();
        }
    }

    /**
     * Script rows run while phaseTimer lies in [scriptStart..scriptEnd]; after that the actor is back
     * in mode 0, its boxes set again for where the script left it.
     */
    void runScript(PlayerActor actor) {
        // Past scriptEnd the actor goes back to mode 0, and a BattleActor shows its current frame
        // once more with zero offsets so its boxes match where the script left it.
        if (phaseTimer <= actor.scriptEnd) {
            actor.updateFrame();
        } else {
            actor.mode = 0;
            if (actor instanceof BattleActor) {
                actor.showFrame(actor.imageIndex, 0, 0, 0, false, ((BattleActor) actor).frameData);
            }
        }
    }

    /**
     * A climb goes on until the step counter reaches the link's end: [4]/10 - 3 going up (even
     * link kinds), 0 going down.
     */
    void continueClimb(BattleActor actor) {
        int[] link = actor.currentMoves[actor.moveIndex];
        // Even link kinds climb up, odd ones climb down.
        boolean up = link[0] % 2 == 0;
        // Going up, a link with [4] = 70 ends when attackStep reaches 4.
        if (actor.attackStep == (up ? link[4] / 10 - 3 : 0)) {
            actor.endAction();
        } else {
            actor.continueMove(up ? 'U' : 'D');
        }
    }

    void drivePlayer() {
        // The presses are taken and cleared first, so a key pressed during the tick counts on the
        // next one and never twice.
        int pressed = keysPressed;
        keysPressed = 0;
        BattleActor p = player;
        // A scripted player ignores all input until its script ends.
        if (p.mode == 2) {
            runScript(p);
            return;
        }
        char dir = heldDirection();
        int state = p.state;
        if (p.kind == 22) {
            driveRider(pressed, dir);
        } else if (state == 10 || state == 11) {
            if ((pressed & KEY_JUMP) != 0) {
                // A jump with a direction held goes that way; without one it uses 'C' and false.
                p.reactTo(dir != 0 ? dir : 'C', dir != 0);
            } else if ((pressed & KEY_JAB) != 0) {
                p.advanceJabAll();
            } else if ((pressed & KEY_KICK) != 0) {
                p.advanceKickAll();
            } else if (dir != 0) {
                // The player walks no further than the screen edge of the section.
                if (!p.isFacing(dir) || !(dir == 'E' && p.maxX() + 6 > viewRight || dir == 'W' && p.minX() - 6 < viewLeft)) {
                    // A step that turns the player is always allowed; facing east it stops when
                    // maxX + 6 would pass viewRight, so maxX 396 with viewRight 400 gives no step.
                    p.tryMove(dir, true);
                }
            } else if (state == 11) {
                p.endAction();
            }
        } else if (state == 14) {
            continueClimb(p);
        } else if (state == 28) {
            // State 28 steps through spinFrames and ends once slamStep has reached their count.
            if (p.slamStep == p.spinFrames.length) {
                p.endAction();
            } else {
                p.elseAdvance(0);
            }
        } else {
            p.tick();
        }
    }

    /**
     * The rider: LEFT and RIGHT ride slower or faster than the scroll, UP jumps, a number key aims
     * and FIRE shoots (straight ahead when no number key is held).
     */
    void driveRider(int pressed, char dir) {
        BattleActor p = player;
        // Only sideways keys change the pace; N, S or no direction ride at the scroll pace 'C'.
        char pace = dir == 'W' || dir == 'E' ? dir : 'C';
        int state = p.state;
        // State 50: FIRE shoots at the aimed sector or, with none, sector 3; N casts; an aim alone
        // strikes; otherwise tryTauntAt runs.
        if (state == 50) {
            if ((pressed & KEY_JAB) != 0) {
                p.advanceHit(aimSector >= 0 ? aimSector : 3, pace);
            } else if (dir == 'N') {
                p.advanceCast(pace);
            } else if (aimSector >= 0) {
                p.advanceStrike(aimSector, pace);
            } else {
                p.tryTauntAt(pace);
            }
        } else if (state == 53) {
            if ((pressed & KEY_JAB) != 0) {
                p.advanceHit(p.strikeIndex, pace);
            } else if (aimSector >= 0) {
                p.advanceStrike(aimSector, pace);
            } else {
                p.endAction();
            }
        } else if (state == 54) {
            // A hit lasts until hitStep reaches 3; the other rider actions below end when their
            // step count reaches their frame list length.
            if (p.hitStep == 3) {
                p.endAction();
            } else {
                p.advanceHit(p.strikeIndex, pace);
            }
        } else if (state == 52) {
            if (p.slashStep == p.strikeFrames.length) {
                p.endAction();
            } else {
                p.advanceCast(pace);
            }
        } else if (state == 24) {
            if (p.punchStep == p.punchFrames.length) {
                p.endAction();
            } else {
                p.advanceAfterHit();
            }
        } else if (state == 60) {
            p.advanceExit();
        } else {
            p.tick();
        }
    }

    int enemiesLeft() {
        int count = 0;
        for (int i = 0; i < actors.size(); i++) {
            PlayerActor actor = (PlayerActor) actors.elementAt(i);
            // Enemies are the actors with role 1 that have not finished.
            if (actor.role == 1 && actor.mode != 3) {
                count++;
            }
        }
        return count;
    }

    /**
     * The camera follows the player (or scrolls on the riding stage); viewAltitude follows the
     * height of the floor the player stands on.
     */
    void followCamera() {
        if (player.kind == 22) {
            // The riding stage scrolls on its own until the road's end, where the drift stops.
            int left = viewLeft;
            // scrollSpeed is then set to how far the camera really moved: with the clamp 2 ahead
            // of viewLeft and speed 4 it moves 2, and the next tick it is 0, which ride reads as
            // the road's end.
            setCamera(viewLeft + scrollSpeed);
            scrollSpeed = viewLeft - left;
        } else {
            // Elsewhere the camera centres on the player, within the section bounds.
            setCamera(player.centerX() - screenWidth / 2);
        }
        // With no floor under the player (platformId below 0) viewAltitude stays where it is.
        if (player.platformId >= 0) {
            int target = player.groundAltitude(player.platformId, player.centerX(), player.depth);
            // The change is capped at 20 per tick: a floor 50 higher is reached in three ticks, at
            // 20, 40 and 50.
            viewAltitude += Math.max(-20, Math.min(20, target - viewAltitude));
        }
    }

    public void setStateCode(String code) {
        stateCode = code;
        repaint();
    }

    HandInfo soundInfo() {
        HandInfo info = new HandInfo();
        // The store name and the default value come from HandInfo itself.
        info.setKey("sound");
        return info;
    }

    public void saveSoundOn() {
        HandInfo info = soundInfo();
        info.setValue(soundOn ? "1" : "0");
        writeSetting(info);
    }

    /**
     * Records hold a key and a value; the value of the record with this key, or the default.
     */
    void readSetting(Stage stage) {
        // The default is set first so that a missing record or any failure leaves it in place.
        stage.setValue(stage.getDefault());
        try {
            RecordStore store = RecordStore.openRecordStore(stage.getStoreName(), true);
            try {
                int id = findRecord(store, stage.getKey());
                // findRecord returns 0 when no record has the key, and record IDs start at 1.
                if (id > 0) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
                    // Records are two UTF strings, the key and then the value; the key is skipped
                    // here.
                    in.readUTF();
                    stage.setValue(in.readUTF());
                }
            } finally {
                // The store is closed whether or not the read succeeds.
                store.closeRecordStore();
            }
        } catch (Exception e) {
            errorMessage = "setting not read";
        }
    }

    void writeSetting(Stage stage) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(stage.getKey());
            out.writeUTF(stage.getValue());
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(stage.getStoreName(), true);
            try {
                // A record with the same key is overwritten, otherwise one is added, so each key
                // keeps a single record.
                int id = findRecord(store, stage.getKey());
                if (id > 0) {
                    store.setRecord(id, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            errorMessage = "setting not saved";
        }
    }

    int findRecord(RecordStore store, String key) throws Exception {
        int last = store.getNextRecordID();
        // Every ID below getNextRecordID is tried, and the first record whose leading UTF string
        // equals the key wins.
        for (int id = 1; id < last; id++) {
            try {
                // Deleted IDs throw InvalidRecordIDException and are passed over; any other
                // failure goes to the caller.
                if (new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readUTF().equals(key)) {
                    return id;
                }
            } catch (InvalidRecordIDException e) {
                // a deleted record
            }
        }
        return 0;
    }

    Player createSound(int index) throws Exception {
        Player sound = Manager.createPlayer(getClass().getResourceAsStream("/hit" + index + ".wav"), "audio/x-wav");
        // Realizing and prefetching here lets start begin playing with less delay.
        sound.realize();
        sound.prefetch();
        return sound;
    }

    /**
     * The emulator's players close at the end of their sound, so each hit starts a fresh one.
     */
    public void playSound(int index) {
        try {
            // The new player replaces the stored one for its index; any index other than 0 or 1
            // takes the third slot.
            Player sound = createSound(index);
            if (index == 0) {
                hitSound0 = sound;
            } else if (index == 1) {
                hitSound1 = sound;
            } else {
                hitSound2 = sound;
            }
            sound.start();
        } catch (Exception e) {
            errorMessage = "sound " + index + " failed";
        }
    }

    /**
     * A pooled actor that has finished (mode 3) and is no longer in actors, or null.
     */
    PlayerActor freeInPool(Vector pool) {
        for (int i = 0; i < pool.size(); i++) {
            PlayerActor pooled = (PlayerActor) pool.elementAt(i);
            // Both tests are needed: mode 3 means finished, and an actor still in the list has not
            // been removed by step yet.
            if (pooled.mode == 3 && !actors.contains(pooled)) {
                return pooled;
            }
        }
        return null;
    }

    /**
     * A pooled actor that is not in actors, or a new one, reset and entered.
     */
    public BattleActor obtainSprite(byte kind, int platform, int x, int depth, int altitude, char facing, int mode, int arg) {
        BattleActor actor = (BattleActor) freeInPool(spritePool);
        // The pool grows by one only when no finished object is free.
        if (actor == null) {
            actor = new BattleActor(this);
            spritePool.addElement(actor);
        }
        // reset clears whatever the reused actor carried before enter sets it up as the new kind.
        actor.reset();
        actor.enter(kind, platform, x, depth, altitude, facing, mode, arg);
        return actor;
    }

    public Effect spawnEffect(byte type, int x, int depth, int altitude, char facing, Image image, int mode, int which, boolean animNow) {
        Effect effect = (Effect) freeInPool(effectPool);
        if (effect == null) {
            effect = new Effect(this);
            effectPool.addElement(effect);
        }
        effect.init(type, x, depth, altitude, facing, image, mode, which, animNow);
        return effect;
    }

    /**
     * Camera limits from sectionBounds[sectionIndex] = {left x, right x}.
     */
    public void applySection() {
        // columnX + columnOffset is the current camera x, so this clamps the same view into the
        // bounds of the new sectionIndex.
        setCamera(columnX + columnOffset);
    }

    /**
     * Puts the camera onto the player inside the section.
     */
    public void resetView() {
        setCamera(player.centerX() - screenWidth / 2);
        // Unlike followCamera the altitude is set at once, without the 20 per tick cap.
        viewAltitude = player.groundAltitude(player.platformId, player.centerX(), player.depth);
    }

    void setCamera(int x) {
        if (sectionBounds != null) {
            // With bounds {0, 800} and width 176, x 700 becomes 624; a section narrower than the
            // screen pins the view to its left edge, as max is applied last.
            x = Math.max(sectionBounds[sectionIndex][0], Math.min(x, sectionBounds[sectionIndex][1] - screenWidth));
        }
        // Integer division truncates toward zero, so a negative x, possible only without section
        // bounds, gives column 0 with a negative offset.
        scrollColumn = x / columnWidth;
        columnX = scrollColumn * columnWidth;
        columnOffset = x - columnX;
        viewLeft = x;
        viewRight = x + screenWidth;
    }

    /**
     * Whether any part of the box x1..x2, y1..y2 (box coordinates) lies on the screen.
     */
    public boolean isAreaVisible(int x1, int x2, int y1, int y2) {
        // Box y plus screenOffsetY and viewAltitude is the screen y; boxes touching an edge of the
        // screen count as visible.
        int offsetY = screenOffsetY + viewAltitude;
        return x2 >= viewLeft && x1 <= viewRight && y2 + offsetY >= 0 && y1 + offsetY <= screenHeight;
    }

    public boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // The tests are strict, so boxes that only share an edge do not intersect: (0,0,10,10) and
        // (10,0,5,5) give false.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    public boolean isEmptySize(int width, int height) {
        // Only a box with both sides 0 counts as empty.
        return width == 0 && height == 0;
    }

    /**
     * flip 'A' draws as is, 'B' mirrored, 'C' upside down and 'D' both.
     */
    public void drawRegionByDir(Graphics g, Image image, int sx, int sy, int w, int h, int x, int y, char flip) {
        // Any flip letter other than B, C or D draws the image unchanged.
        int transform = Sprite.TRANS_NONE;
        if (flip == 'B') {
            transform = Sprite.TRANS_MIRROR;
        } else if (flip == 'C') {
            transform = Sprite.TRANS_MIRROR_ROT180;
        } else if (flip == 'D') {
            transform = Sprite.TRANS_ROT180;
        }
        // The region is drawn with its top left at (x, y).
        g.drawRegion(image, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Reads a data file of tables: a line "[name]" starts a table and each line after it is one row
     * of whole numbers; "= other" makes the table the same as an earlier one; "#" starts a comment.
     * Returns null when there is no such file.
     */
    Hashtable readData(String file) {
        InputStream in = getClass().getResourceAsStream(file);
        if (in == null) {
            return null;
        }
        Hashtable tables = new Hashtable();
        Vector rows = new Vector();
        String name = null;
        StringBuffer line = new StringBuffer();
        try {
            int c;
            do {
                c = in.read();
                // Each byte becomes one char, so only single-byte characters are read as written;
                // a trailing '\r' is removed by trim below.
                if (c != '\n' && c != -1) {
                    line.append((char) c);
                    continue;
                }
                String text = line.toString();
                line.setLength(0);
                // Text from the first '#' on is dropped before the line is trimmed.
                if (text.indexOf('#') >= 0) {
                    text = text.substring(0, text.indexOf('#'));
                }
                text = text.trim();
                if (text.startsWith("[")) {
                    // A header closes the table being read, and rows before the first header are
                    // dropped because their name is null.
                    putTable(tables, name, rows);
                    name = text.substring(1, text.indexOf(']'));
                    rows = new Vector();
                } else if (text.startsWith("=")) {
                    // The alias maps this name to the table already stored under the other name;
                    // name is then null, so rows up to the next header are dropped.
                    tables.put(name, tables.get(text.substring(1).trim()));
                    name = null;
                } else if (text.length() > 0) {
                    rows.addElement(parseRow(text));
                }
            } while (c != -1);
            // The last table has no following header, so it is stored when the input ends.
            putTable(tables, name, rows);
            in.close();
        } catch (IOException e) {
            // A read error keeps the tables already stored and reports the file.
            errorMessage = file + " not read";
        }
        return tables;
    }

    void putTable(Hashtable tables, String name, Vector rows) {
        // Rows gathered with no table name are dropped.
        if (name != null) {
            int[][] table = new int[rows.size()][];
            rows.copyInto(table);
            tables.put(name, table);
        }
    }

    int[] parseRow(String text) {
        // A row can never hold more numbers than it has characters, so this size is enough.
        int[] numbers = new int[text.length()];
        int count = 0;
        int start = -1;
        for (int i = 0; i <= text.length(); i++) {
            // The loop runs one past the end so the last number is closed too; "3  -12 7" gives
            // {3, -12, 7}, and a token that is not a whole number throws NumberFormatException.
            boolean gap = i == text.length() || text.charAt(i) == ' ' || text.charAt(i) == '\t';
            if (!gap && start < 0) {
                start = i;
            } else if (gap && start >= 0) {
                numbers[count++] = Integer.parseInt(text.substring(start, i));
                start = -1;
            }
        }
        int[] row = new int[count];
        System.arraycopy(numbers, 0, row, 0, count);
        return row;
    }

    int[][] table(String name) {
        // A table the stage file does not have gives null.
        return (int[][]) stage.get(name);
    }

    /**
     * One table per floor section, "name index"; a missing one is null, or empty when asked.
     */
    Vector perFloor(String name, boolean empty) {
        Vector tables = new Vector();
        for (int i = 0; i < mapData.length; i++) {
            int[][] rows = table(name + " " + i);
            // Floor 2 reads the table "walls 2".
            tables.addElement(rows == null && empty ? new int[0][] : rows);
        }
        return tables;
    }

    static byte[][] toBytes(int[][] table) {
        byte[][] bytes = new byte[table.length][];
        for (int i = 0; i < table.length; i++) {
            bytes[i] = new byte[table[i].length];
            for (int j = 0; j < table[i].length; j++) {
                // The cast keeps the low 8 bits only: 200 becomes -56 and 300 becomes 44, so table
                // values outside -128 to 127 change.
                bytes[i][j] = (byte) table[i][j];
            }
        }
        return bytes;
    }

    static short[][] toShorts(int[][] table) {
        short[][] shorts = new short[table.length][];
        for (int i = 0; i < table.length; i++) {
            shorts[i] = new short[table[i].length];
            for (int j = 0; j < table[i].length; j++) {
                // The cast keeps the low 16 bits only: 40000 becomes -25536.
                shorts[i][j] = (short) table[i][j];
            }
        }
        return shorts;
    }

    Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (IOException e) {
            // A missing image gives null, so whatever draws it must allow for null.
            errorMessage = name + " missing";
            return null;
        }
    }

    /**
     * The animation tables of anim.txt: per kind "kinds" rows; per animation set "codes", "lists",
     * "attacks" and "frames"; per sheet "sheet" and its image; per overlay set "overlay" and its
     * image. A set that is not there yet stays null.
     */
    void loadAnimations() {
        Hashtable data = readData("/anim.txt");
        int[][] kinds = (int[][]) data.get("kinds");
        kindTable = toBytes(kinds);
        int sets = 0;
        int sheets = 0;
        // At least four overlay sets are always made, whatever the kind rows name.
        int overlays = 4;
        for (int i = 0; i < kinds.length; i++) {
            // Sizes come from the highest index in the kinds rows: rows {0,1,2,5} and {3,0,0,1}
            // give 4 sets, 2 sheets and 6 overlays.
            sets = Math.max(sets, kinds[i][0] + 1);
            sheets = Math.max(sheets, kinds[i][1] + 1);
            overlays = Math.max(overlays, Math.max(kinds[i][2], kinds[i][3]) + 1);
        }
        animationCodes = new Vector();
        animationLists = new Vector();
        attacks = new Vector();
        frameTables = new Vector();
        for (int set = 0; set < sets; set++) {
            int[][] codes = (int[][]) data.get("codes " + set);
            int[][] lists = (int[][]) data.get("lists " + set);
            int[][] windows = (int[][]) data.get("attacks " + set);
            int[][] frames = (int[][]) data.get("frames " + set);
            Vector nodes = null;
            if (lists != null) {
                nodes = new Vector();
                byte[][] bytes = toBytes(lists);
                for (int i = 0; i < bytes.length; i++) {
                    nodes.addElement(bytes[i]);
                }
            }
            // Only the first row of a set's codes table is kept.
            animationCodes.addElement(codes == null ? null : toBytes(codes)[0]);
            animationLists.addElement(nodes);
            // A missing attack table becomes an empty one, unlike the other set tables, which stay
            // null.
            attacks.addElement(windows == null ? new byte[0][] : toBytes(windows));
            frameTables.addElement(frames == null ? null : toBytes(frames));
        }
        sheetRects = new Vector();
        sheetImages = new Image[sheets];
        for (int sheet = 0; sheet < sheets; sheet++) {
            int[][] rects = (int[][]) data.get("sheet " + sheet);
            sheetRects.addElement(rects == null ? null : toShorts(rects));
            // A sheet image is loaded only when its rect table is present; the overlays below work
            // the same way.
            sheetImages[sheet] = rects == null ? null : loadImage("/sheet" + sheet + ".png");
        }
        overlayBoxes = new Vector();
        overlayImages = new Image[overlays];
        for (int overlay = 0; overlay < overlays; overlay++) {
            int[][] boxes = (int[][]) data.get("overlay " + overlay);
            overlayBoxes.addElement(boxes == null ? null : toBytes(boxes));
            overlayImages[overlay] = boxes == null ? null : loadImage("/overlay" + overlay + ".png");
        }
        impactImage = loadImage("/impact.png");
        effectImage = loadImage("/effect.png");
        riderFlashImage = loadImage("/riderFlash.png");
        shotType = loadImage("/shot.png");
        bossShotType = loadImage("/bossShot.png");
        dropShotType = loadImage("/dropShot.png");
    }

    protected void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Built every frame; the title lines are spaced by this font's height plus 6 pixels.
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        g.setFont(font);
        if (screen == SCREEN_TITLE) {
            for (int i = 0; i < MENU.length; i++) {
                // Item 1 carries the sound state, and the selected item is drawn in yellow.
                String item = i == 1 ? MENU[i] + (soundOn ? "：开" : "：关") : MENU[i];
                g.setColor(i == menuIndex ? 0xffff00 : 0xffffff);
                g.drawString(item, screenWidth / 2, 60 + i * (font.getHeight() + 6), Graphics.TOP | Graphics.HCENTER);
            }
            g.setColor(0xff8080);
            // The status text starts three font lines above the bottom, leaving room for about
            // three wrapped lines.
            drawWrapped(g, stateCode, screenHeight - 3 * font.getHeight());
        } else if (screen == SCREEN_PLAY) {
            paintStage(g);
            // Pause wins over the clear banner when both apply.
            String banner = paused ? "暂停" : clearTimer > 0 ? "过关" : null;
            if (banner != null) {
                g.setFont(font);
                g.setColor(0xffff00);
                g.drawString(banner, screenWidth / 2, screenHeight / 2, Graphics.BASELINE | Graphics.HCENTER);
            }
        } else {
            g.setColor(0xffffff);
            g.drawString(screen == SCREEN_OVER ? "游戏结束" : "全部通关", screenWidth / 2, screenHeight / 2, Graphics.BASELINE | Graphics.HCENTER);
        }
    }

    /**
     * The floors, lowest first, then every actor, farthest (largest depth) first, then the HUD.
     */
    synchronized void paintStage(Graphics g) {
        g.setColor(0x5078a0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Screen y of depth 0 at altitude 0; a floor point at depth d and ground height h is drawn
        // at ground - d - h.
        int ground = screenOffsetY + baseY + viewAltitude;
        int camera = columnX + columnOffset;
        boolean[] drawn = new boolean[mapData.length];
        // Each pass picks the undrawn floor with the smallest [8] value, so floors are drawn from
        // lowest to highest and higher ones cover lower ones.
        for (int n = 0; n < mapData.length; n++) {
            int next = -1;
            for (int i = 0; i < mapData.length; i++) {
                if (!drawn[i] && (next < 0 || mapData[i][8] < mapData[next][8])) {
                    next = i;
                }
            }
            drawn[next] = true;
            int[] floor = mapData[next];
            int[] x = new int[4];
            int[] y = new int[4];
            for (int corner = 0; corner < 4; corner++) {
                // A floor row holds four corners as (x, depth) pairs in [0] to [7], each lifted by
                // its ground height at that point.
                x[corner] = floor[corner * 2] - camera;
                y[corner] = ground - floor[corner * 2 + 1] - player.groundAltitude(next, floor[corner * 2], floor[corner * 2 + 1]);
            }
            // The shade cycles through four greys by floor index.
            g.setColor(0x505050 + 0x101010 * (next % 4));
            // The quad is filled as two triangles, corners 0-1-2 and 0-2-3, so the corners must go
            // around its outline in order.
            g.fillTriangle(x[0], y[0], x[1], y[1], x[2], y[2]);
            g.fillTriangle(x[0], y[0], x[2], y[2], x[3], y[3]);
            int[][] walls = (int[][]) wallList.elementAt(next);
            g.setColor(0x202020);
            for (int i = 0; walls != null && i < walls.length; i++) {
                int[] wall = walls[i];
                // [5] picks one edge of the rectangle [0..3] = x1, d1, x2, d2: 0 the edge at depth
                // d1, 1 at depth d2, 2 at x2, 3 at x1; any other value joins the two corners.
                int x1 = wall[5] == 2 ? wall[2] : wall[0];
                int x2 = wall[5] == 3 ? wall[0] : wall[2];
                int d1 = wall[5] == 1 ? wall[3] : wall[1];
                int d2 = wall[5] == 0 ? wall[1] : wall[3];
                // Walls are drawn at the floor's [8] value, not the ground height.
                g.drawLine(x1 - camera, ground - d1 - floor[8], x2 - camera, ground - d2 - floor[8]);
            }
        }
        PlayerActor[] order = new PlayerActor[actors.size()];
        actors.copyInto(order);
        // Insertion sort by descending depth; the strict < keeps equal depths in list order, and
        // depths 5, 20, 10 are drawn as 20, 10, 5.
        for (int i = 1; i < order.length; i++) {
            PlayerActor actor = order[i];
            int j = i;
            for (; j > 0 && order[j - 1].depth < actor.depth; j--) {
                order[j] = order[j - 1];
            }
            order[j] = actor;
        }
        for (int i = 0; i < order.length; i++) {
            order[i].render(g);
        }
        g.setColor(0x000000);
        // The HUD strip is drawn after the actors so it stays on top of them.
        g.fillRect(0, 0, screenWidth, 12);
        drawHealth(g, 2, player);
        // The right bar is skipped while lastTarget is null.
        drawHealth(g, screenWidth - 52, lastTarget);
        Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(small);
        g.setColor(0xffffff);
        g.drawString("STAGE " + stageNumber, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
        if (errorMessage != null) {
            g.setColor(0xff4040);
            g.drawString(errorMessage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    void drawHealth(Graphics g, int x, BattleActor actor) {
        // A null actor draws no bar.
        if (actor != null) {
            g.setColor(0x404040);
            g.fillRect(x, 3, 50, 6);
            g.setColor(actor == player ? 0x00c000 : 0xd00000);
            // The fill is 50 * health / maxHealth pixels: 30 of 120 gives 12; negative health
            // shows as empty and maxHealth is treated as at least 1.
            g.fillRect(x, 3, 50 * Math.max(0, actor.health) / Math.max(1, actor.maxHealth), 6);
        }
    }

    void drawWrapped(Graphics g, String text, int y) {
        Font font = g.getFont();
        int start = 0;
        // Empty text draws nothing, as the loop never runs.
        for (int end = 1; end <= text.length(); end++) {
            // The end test comes first so substringWidth never reads past the text; otherwise a
            // line breaks when the next character would make it wider than the screen less 8
            // pixels.
            if (end == text.length() || font.substringWidth(text, start, end + 1 - start) > screenWidth - 8) {
                // Each line is centred and the next one starts at the character that did not fit.
                g.drawSubstring(text, start, end - start, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
                y += font.getHeight();
                start = end;
            }
        }
    }
}
