/*
 * Runs one fighter or stage object. enter() copies its kind's row of level.kindTable into frame
 * lists, attack windows, overlays, extents and health, then starts an opening state. After that,
 * tick() hands each frame to a think method chosen by kind. A think method either continues the
 * current state through an advance or play method, or calls endAction, which resets that state's
 * counter and picks the next state. Movement is staged in stepX, stepDepth and stepAltitude by a
 * compute method before showFrame or move applies it. Enemy pathing shares routeKeys, the target,
 * goal and probe points and the visited list, under navState.
 */
package ixnolio;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A fighter on the stage. kind is the kind given to enter(), and state is the current state set
 * by the begin methods. Each play method shows one frame and bumps that state's
 * step counter. The think methods end a state when its counter reaches the frame list length, and
 * endAction resets the counter so the next entry starts at 0.
 */
public class BattleActor extends PlayerActor {
    /**
     * Lowered by 5 or 10 per accepted hit in onHit; several of those branches send the actor to
     * state 22 when the result is below zero, and endAction for state 20 checks for zero or less.
     */
    int health;
    int maxHealth;
    public static final int shortStep = 5;
    public static final int longStep = 10;
    public static final int jumpHeight = 10;
    public static final int comboWindow = 3;
    public static final int crouchFrames = 5;
    public static final int blockFrames = 5;
    /**
     * Drives every random choice of this actor: spawn x, attack and sector picks, route targets
     * and patrol rows.
     */
    Random random;
    public static final int modeNone = 0;
    public static final int modeWalk = 1;
    public static final int modeRun = 2;
    /**
     * 0 when not pathing, 1 while following a route toward the player's platform, 2 while
     * patrolling its own platform; planApproach sets it and resetNavTimers clears it back to 0
     * together with the data of that plan.
     */
    int navState = 0;
    /**
     * Patrol limits in x, set by planPatrol and set to -999 by resetPatrol.
     */
    int leftBound;
    int rightBound;
    /**
     * Holds the depth row that stepPatrol walks to before pacing; planPatrol fills it with a
     * snapRow result or the current depth.
     */
    int targetColumn;
    /**
     * stepPatrol acts only when this is 0 and then toggles it between 0 and 1, so a patrolling
     * actor moves on every second tick.
     */
    int tickPhase = 0;
    /**
     * The player's platform id, recorded by pickTarget; updateGoal treats being on it as being on
     * the last platform of the route.
     */
    int lastRouteKey = -1;
    /**
     * Platform ids from findRoute: index 0 is the player's platform and the last filled entry is
     * this actor's own, so routeKeys[routeKeyIndex(platformId) - 1] is the next platform toward
     * the player. Unused slots hold -1, and a route has room for at most 10 platforms.
     */
    int[] routeKeys = new int[10];
    /**
     * Counts probe moves that tryMove reported as blocked; thinkDefault drops navigation when it
     * reaches 6.
     */
    int stuckCount = 0;
    /**
     * Cycles 0 to 3 on each successful planApproach; when it is 3, the next target is forced to
     * sector 2 or 3, beside the player at the same depth.
     */
    int patrolCounter = 0;
    /**
     * -999 marks the target, goal and probe points as unset; target is the final spot, goal the
     * waypoint on the current platform, probe the next straight-line point to walk to.
     */
    int targetX = -999;
    int targetY = -999;
    int goalX = -999;
    int goalY = -999;
    int probeX = -999;
    int probeY = -999;
    /**
     * Up to 12 probe points already reached, filled front to back by markVisited; wasVisited stops
     * at the first -999, so the slots stay packed, and once all 12 are used further points are not
     * recorded.
     */
    int[] visitedX = new int[12];
    int[] visitedY = new int[12];
    String lastAction;
    /**
     * A platform id: the neighbour found by classifyPath or computeBumpDelta, which setWalkDelta
     * assigns to platformId for a connectedPlatform step.
     */
    int connectedPlatformY;
    /**
     * The climb link rows of the current platform and the row in use during state 14; when the
     * climb ends in endAction, moveIndex goes back to -1 and currentMoves to null.
     */
    public int[][] currentMoves;
    public int moveIndex = -1;
    /**
     * turnPending lets an in-place ('C') jump drift 10 per step, and airborne picks the player's
     * mid-air frame; endAction clears both when a jump ends.
     */
    boolean turnPending;
    boolean airborne;
    int actionTimer;
    short[][] frameRects;
    /**
     * The paired actor: kinds 22 and 19 create a mount of kind 23 or 24 in enter, and many of
     * their frame methods push it through advanceShoot so that the pair moves together.
     */
    BattleActor companion;
    /**
     * An index from 0 to 7, from playerSector or the caller of beginHit, used to index the effect
     * and flash tables; -1 when none.
     */
    int strikeIndex = -1;
    /**
     * Scratch list for pickAttack; its 5 slots cap how many matching attack windows can be chosen
     * from.
     */
    byte[] inputBuffer = new byte[5];
    /**
     * Rows of {attack state, minimum distance, maximum distance}, read by pickAttack.
     */
    byte[][] hitWindows;
    /**
     * One row per image: entries 0 to 3 give the primary overlay box index (-1 for none), its x,
     * its y and a draw-behind flag; entries 4 to 7 give the same for the second overlay.
     */
    byte[][] frameData;
    /**
     * Source rectangles {x, y, width, height} for the primary and second overlay images, indexed
     * through frameData.
     */
    byte[][] boxTable;
    byte[][] boxTableAlt;
    Image sprite;
    Image shadowSprite;
    /**
     * Copied by loadPrimaryBox and loadSecondBox just before each draw, so they hold the values of
     * the last frame rendered with that overlay.
     */
    int primarySrcX;
    int primarySrcY;
    int primaryW;
    int primaryH;
    int primaryDstX;
    int primaryDstY;
    int secondSrcX;
    int secondSrcY;
    int secondW;
    int secondH;
    int secondDstX;
    int secondDstY;
    boolean primaryFlip;
    boolean secondFlip;
    /**
     * The state field is assigned the matching literal numbers rather than these names, so a
     * search for a state should cover both forms.
     */
    public static final int stateAwaitInput = 10;
    public static final int stateAwaitTurn = 11;
    public static final int stateTurning = 13;
    public static final int stateMoving = 14;
    public static final int statePatrol = 16;
    public static final int stateReturn = 17;
    public static final int stateRetreat = 18;
    public static final int stateKnockback = 19;
    public static final int stateGuard = 20;
    public static final int stateEvade = 21;
    public static final int stateSpawn = 22;
    public static final int stateStunned = 23;
    public static final int stateRecover = 24;
    public static final int stateDrop = 25;
    public static final int stateLanding = 26;
    public static final int stateJump = 27;
    public static final int stateSlam = 28;
    public static final int stateJab = 30;
    public static final int stateBlock = 31;
    public static final int stateSweep = 32;
    public static final int stateKick = 33;
    public static final int stateBump = 34;
    public static final int stateThrust = 35;
    public static final int stateSlide = 36;
    public static final int stateSpin = 37;
    public static final int stateRoll = 38;
    public static final int stateMixAttack = 40;
    public static final int stateTaunt = 50;
    public static final int stateShoot = 51;
    public static final int stateCast = 52;
    public static final int stateStrike = 53;
    public static final int stateHit = 54;
    public static final int stateWave = 55;
    public static final int stateFire = 57;
    public static final int stateFinish = 59;
    public static final int stateExit = 60;
    /**
     * Step counters are named apart from their states: jumpStep serves 13, attackStep 14 (the
     * climb position, counting down on descent), routeStep 16 and the turn in 10 and 11,
     * chargeStep 17, retreatStep 18, knockbackStep 19, swingStep 20, flipStep 21, guardStep 22,
     * crouchStep 23, punchStep 24, dropStep 25, landingStep 26, idleStep 27 and slamStep 28.
     */
    int jumpStep;
    int attackStep;
    int routeStep;
    int chargeStep;
    int retreatStep;
    int knockbackStep;
    int swingStep;
    int flipStep;
    int guardStep;
    int crouchStep;
    int punchStep;
    int dropStep;
    int landingStep;
    int idleStep;
    int slamStep;
    /**
     * jabStep serves 30, comboStep 31, highStep 32, sweepStep 33, bumpStep 34, thrustStep 35,
     * slideStep 36, throwStep 37, rollStep 38, mixStep 40, shootStep 51 and 59, slashStep 52,
     * hitStep 54, waveStep 55, fireStep 57 and exitStep 60.
     */
    int jabStep;
    int comboStep;
    int highStep;
    int sweepStep;
    int bumpStep;
    int thrustStep;
    int slideStep;
    int throwStep;
    int rollStep;
    int hitStep;
    int mixStep;
    int tauntStep;
    int shootStep;
    int slashStep;
    int waveStep;
    int fireStep;
    int burstStep;
    int exitStep;
    /**
     * 'C' jumps in place, 'N' and 'S' shift depth on takeoff, and any other value moves 10 in x
     * per step after takeoff.
     */
    public char jumpDirection;
    public static final byte frameSlot0 = 0;
    public static final byte frameSlot1 = 1;
    public static final byte frameSlot2 = 2;
    public static final byte frameSlot3 = 3;
    public static final byte frameSlot4 = 4;
    public static final byte frameSlot5 = 5;
    public static final byte frameSlot6 = 6;
    public static final byte frameSlot7 = 7;
    public static final byte frameSlot8 = 8;
    public static final byte frameSlot9 = 9;
    public static final byte frameSlot10 = 10;
    public static final byte frameSlot11 = 11;
    public static final byte frameSlot12 = 12;
    public static final byte frameSlot13 = 13;
    public static final byte frameSlot14 = 14;
    public static final byte frameSlot15 = 15;
    public static final byte frameSlot16 = 16;
    public static final byte frameSlot17 = 17;
    public static final byte frameSlot18 = 18;
    public static final byte frameSlot19 = 19;
    public static final byte frameSlot20 = 20;
    public static final byte frameSlot21 = 21;
    public static final byte frameSlot22 = 22;
    public static final byte frameSlot23 = 23;
    public static final byte frameSlot24 = 24;
    public static final byte frameSlot25 = 25;
    public static final byte frameSlot26 = 26;
    public static final byte frameSlot27 = 27;
    public static final byte frameSlot28 = 28;
    public static final byte frameSlot29 = 29;
    public static final byte frameSlot30 = 30;
    public static final byte frameSlot31 = 31;
    /**
     * Single-image slots, taken from data[0] by loadAnimation and set to -1 by reset; primaryIndex
     * is the standing image shown by playIdleFrame.
     */
    byte primaryIndex;
    /**
     * Frame lists chosen in loadAnimation by code. Most codes equal the number of the state that
     * plays them (30 jab, 31 combo, 33 kick, 55 wave and so on), and a list the kind's data does
     * not supply stays null.
     */
    byte[] walkFramesBytes;
    byte[] turnFrames;
    byte[] jumpFrames;
    byte[] runFrames;
    byte[] blockFrames2;
    byte[] idleRoute;
    byte[] chargeFrames;
    byte[] retreatFrames;
    byte[] tauntFrames;
    byte[] jumpKickFrames;
    byte[] spawnFrames;
    byte[] punchFrames;
    byte[] crouchFrames2;
    byte[] lowFrames;
    byte[] spinFrames;
    byte frameSlotByte;
    byte bounceFrame;
    byte[] jabFrames;
    byte[] comboFrames;
    byte[] highFrames;
    byte[] kickFrames;
    byte[] bumpFrames;
    byte[] thrustFrames;
    byte[] slideFrames;
    byte[] throwFrames;
    byte[] rollFrames;
    byte[] mixFrames;
    byte tauntByte;
    byte[] hitOffsetFrames;
    byte[] strikeFrames;
    byte[] hitFrames;
    byte[] waveFrames;
    byte[] waveFramesAlt;
    byte[] fireFrames;
    byte[] spellFrames;
    byte[] castFrames;
    byte[] castFramesAlt;
    /**
     * Per-image shifts applied to the rider (kind 22) so that it follows its mount, indexed by the
     * companion's imageIndex, which must stay within 0..7.
     */
    byte[][] cornerOffsetsA = {{0, 0}, {-2, 0}, {1, -2}, {-2, 3}, {-4, 3}, {-2, 4}, {2, 12}, {11, 6}};
    /**
     * Flash rectangles by strikeIndex: entry 0 is the source x in the flash image, and entries 2
     * and 3 are the destination offsets.
     */
    byte[][] hitEffectRects = {{24, 0, 37, -3}, {36, 0, 19, 51}, {12, 0, -13, 20}, {0, 0, 68, 19}, {60, 0, 3, 0}, {48, 0, 59, 3}, {84, 0, -1, 36}, {72, 0, 58, 40}};
    /**
     * Spawn offsets {x, altitude} for the rider's effect 42, by strikeIndex.
     */
    byte[][] effectOffsetsA = {{38, 62}, {18, 18}, {-4, 42}, {66, 42}, {4, 64}, {60, 58}, {-2, 24}, {52, 26}};
    /**
     * Gunner (kind 19) versions of the three tables. This one has only 6 rows, so the companion's
     * imageIndex must stay within 0..5 while it is read.
     */
    byte[][] cornerOffsetsB = {{0, 0}, {-1, 0}, {2, -2}, {-1, 3}, {-4, 3}, {-1, 2}};
    byte[][] hitEffectRectsB = {{24, 0, 42, -3}, {36, 0, 17, 50}, {12, 0, -10, 19}, {0, 0, 57, 16}, {60, 0, -1, 3}, {48, 0, 50, 1}, {84, 0, -6, 40}, {72, 0, 55, 37}};
    byte[][] effectOffsetsB = {{44, 50}, {18, 18}, {-4, 42}, {50, 42}, {8, 50}, {54, 58}, {-4, 20}, {57, 23}};
    /**
     * Copied from enter's arg for kinds 19, 23 and 24; 2 selects 'E' and the 18-pixel mount step,
     * and any other value selects 'W' and 10 pixels.
     */
    int comboSide;
    /**
     * Slot indexes in level.waveSlots, fireSlots and flameSlots for kinds 15, 17 and 16; endAction
     * writes 0 into column 1 of that slot and sets the link back to -1.
     */
    int pendingLinkA = -1;
    int pendingLinkB = -1;
    int pendingLinkC = -1;
    /**
     * 8 for kind 14, 0 otherwise; only drawWithBoth adds it to the y of every layer.
     */
    int shakeOffset = 0;
    /**
     * Hits taken by kind 31; onHit applies damage only once this passes 5, and spawnAtEdge sets it
     * back to 0.
     */
    int idleTicks;

    /**
     * enter checks for mode 3 to decide whether to add the actor to level.actors.
     */
    public BattleActor(MaskCanvas canvas) {
        level = canvas;
        mode = 3;
        random = new Random();
    }

    /**
     * Must run before the first tick or render, since it loads every table they read. kind,
     * position and facing are set first, then the tables, then mode. The previous mode decides
     * whether the actor is appended to level.actors, so it is appended only when it came from mode
     * 3.
     */
    public void enter(byte kind, int platform, int posX, int depth, int altitude, char face, int newMode, int arg) {
        // role is 0 for the player (kinds 0 and 22), 2 for the mounts 23 and 24, and 1 for the rest.
        // crowdCount counts only actors with 1.
        if (kind == 0 || kind == 22) role = 0;
        else if (kind == 23 || kind == 24) role = 2;
        else role = 1;
        // Kind 14's layered frames are shifted by 8 in y through drawWithBoth.
        if (kind == 14) shakeOffset = 8;

        // Sets actionTimer to 10 on every entry.
        actionTimer = 10;
        this.kind = kind;
        this.platformId = platform;
        this.posX = posX;
        this.depth = depth;
        this.altitude = altitude;
        this.facing = face;
        // The seed depends only on kind and posX. Example: kind 5 at posX 300 gives 500 + 3000 =
        // 3500, so two such actors draw the same sequence.
        random.setSeed((long) (kind * 100) + posX * 10);

        // kindTable[kind] holds, in order: animation set, sprite and frameRects index, two
        // optional overlay sets (-1 for none), halfWidth, height, leftExtent, rightExtent,
        // pushOffset and starting health.
        byte setIndex = level.kindTable[kind][0];
        // The set index selects parallel entries of level's vectors, so the animation codes and
        // lists, the attack windows and the frame data all come from the same set.
        loadAnimation((byte[]) level.animationCodes.elementAt(setIndex), (Vector) level.animationLists.elementAt(setIndex));
        hitWindows = (byte[][]) level.attacks.elementAt(setIndex);
        frameData = (byte[][]) level.frameTables.elementAt(setIndex);

        spriteImage = level.sheetImages[level.kindTable[kind][1]];
        byte spriteA = level.kindTable[kind][2];
        byte spriteB = level.kindTable[kind][3];
        // An overlay is loaded only when its index is not -1; spriteA feeds the primary overlay
        // and spriteB the second.
        if (spriteA != -1) {
            boxTable = (byte[][]) level.overlayBoxes.elementAt(spriteA);
            spriteOverlay = level.overlayImages[spriteA];
        }
        if (spriteB != -1) {
            boxTableAlt = (byte[][]) level.overlayBoxes.elementAt(spriteB);
            sprite = level.overlayImages[spriteB];
        }
        halfWidth = level.kindTable[kind][4];
        height = level.kindTable[kind][5];
        leftExtent = level.kindTable[kind][6];
        rightExtent = level.kindTable[kind][7];
        pushOffset = level.kindTable[kind][8];
        // Health starts full.
        maxHealth = health = level.kindTable[kind][9];
        frameRects = (short[][]) level.sheetRects.elementAt(level.kindTable[kind][1]);

        // The old mode is saved before it is overwritten, because each branch below reads it.
        int prevMode = mode;
        mode = newMode;
        // Kind 22 spawns its kind-23 mount 26 to the left, one depth step further and 31 lower,
        // and beginExit reverses exactly these offsets. Example: a rider at posX 500, depth 40 and
        // altitude 100 gets a mount at 474, 41 and 69.
        if (kind == 22) {
            companion = level.obtainSprite((byte) 23, 0, posX - 26, depth + 1, altitude - 31, 'E', 0, 2);
            if (prevMode == 3) level.actors.addElement(this);
            beginTaunt('C');
        } else if (kind == 15) {
            pendingLinkA = arg;
            if (prevMode == 3) level.actors.addElement(this);
            beginWave();
        } else if (kind == 17) {
            pendingLinkB = arg;
            if (prevMode == 3) level.actors.addElement(this);
            beginFire();
        } else if (kind == 16) {
            pendingLinkC = arg;
            if (prevMode == 3) level.actors.addElement(this);
            beginFire();
        } else if (kind == 19) {
            comboSide = arg;
            // The gunner's mount sits 30 to the left and receives arg as its last argument.
            companion = level.obtainSprite((byte) 24, 0, posX - 30, depth + 1, altitude - 31, 'E', 0, arg);
            if (prevMode == 3) level.actors.addElement(this);
            beginTaunt('C');
        } else if (kind == 23 || kind == 24) {
            comboSide = arg;
            if (prevMode == 3) level.actors.addElement(this);
            beginShoot(false);
        } else if (kind == 31) {
            if (prevMode == 3) level.actors.addElement(this);
            spawnAtEdge();
        } else {
            if (prevMode == 3) level.actors.addElement(this);
            beginIdle(true);
        }
    }

    /**
     * codes[i] labels element i of the vector. Codes with no case are skipped, and for
     * single-image slots only data[0] is read. Fields whose codes are not present keep their
     * earlier values, which reset() clears to null or -1.
     */
    public void loadAnimation(byte[] codes, Vector vector) {
        int size = vector.size();
        for (int i = 0; i < size; i++) {
            byte[] data = (byte[]) vector.elementAt(i);
            switch (codes[i]) {
                case 10: primaryIndex = data[0]; break;
                case 11: walkFramesBytes = data; break;
                case 12: turnFrames = data; break;
                case 13: jumpFrames = data; break;
                case 14: runFrames = data; break;
                case 15: blockFrames2 = data; break;
                case 16: idleRoute = data; break;
                case 17: chargeFrames = data; break;
                case 18: retreatFrames = data; break;
                case 20: jumpKickFrames = data; break;
                case 21: frameSlotByte = data[0]; break;
                case 22: spawnFrames = data; break;
                case 23: tauntFrames = data; break;
                case 24: punchFrames = data; break;
                case 25: crouchFrames2 = data; break;
                case 26: lowFrames = data; break;
                case 27: bounceFrame = data[0]; break;
                case 28: spinFrames = data; break;
                case 30: jabFrames = data; break;
                case 31: comboFrames = data; break;
                case 32: highFrames = data; break;
                case 33: kickFrames = data; break;
                case 34: bumpFrames = data; break;
                case 35: thrustFrames = data; break;
                case 36: slideFrames = data; break;
                case 37: throwFrames = data; break;
                case 38: rollFrames = data; break;
                case 40: mixFrames = data; break;
                case 50: tauntByte = data[0]; break;
                case 51: hitOffsetFrames = data; break;
                case 52: strikeFrames = data; break;
                case 54: hitFrames = data; break;
                case 55: waveFrames = data; break;
                case 56: waveFramesAlt = data; break;
                case 57: fireFrames = data; break;
                case 58: spellFrames = data; break;
                case 59: castFrames = data; break;
                case 60: castFramesAlt = data; break;
                default: break;
            }
        }
    }

    /**
     * With play false the current image stays shown; endAction uses this when the player stops
     * walking, so its last walk frame remains.
     */
    public void beginIdle(boolean play) {
        state = 10;
        if (play) playIdleFrame();
    }

    /**
     * Returns false when the step came out as 0 in both x and depth, for example against a wall.
     */
    public boolean applyCommand(char dir, String pathKind) {
        state = 11;
        return stepTowards(dir, pathKind);
    }

    /**
     * turning true lets an in-place jump drift forward; the first phase frame plays at once.
     */
    public void beginTurn(char facingChar, boolean turning) {
        state = 13;
        this.jumpDirection = facingChar;
        this.turnPending = turning;
        playJumpPhase(facingChar);
    }

    /**
     * A climb uses attackStep as the position on the link: 'U' starts at 0 and counts up, and 'D'
     * starts at link[4] / 10 - 2 and counts down. Example: link[4] 80 gives a descent starting at
     * 6. Link types 3 and 5 also turn the actor to 'E' and 'W'.
     */
    public void beginMove(char dir, int moveIdx) {
        state = 14;
        this.moveIndex = moveIdx;
        currentMoves = (int[][]) level.climbLinks.elementAt(platformId);
        if (dir == 'U') {
            attackStep = 0;
        } else if (dir == 'D') {
            attackStep = currentMoves[this.moveIndex][4] / 10 - 2;
            if (currentMoves[this.moveIndex][0] == 3) facing = 'E';
            else if (currentMoves[this.moveIndex][0] == 5) facing = 'W';
        }
        playSwingFrames(dir);
    }

    public void beginPatrol() {
        state = 16;
        playRouteFrame();
    }

    /**
     * Checks that the body, from leftExtent to rightExtent ahead of posX (mirrored when facing
     * 'W'), lies inside the window that starts at scrollColumn * columnWidth and spans
     * screenWidth. Example facing 'E': posX 200, extents 10 and 40 and a window 0..176 give
     * 210..240, so the result is false.
     */
    public boolean inRange() {
        if (facing == 'E') {
            if (posX + leftExtent >= level.scrollColumn * level.columnWidth && posX + rightExtent <= level.screenWidth + level.scrollColumn * level.columnWidth) return true;
        } else if (facing == 'W') {
            if (posX - rightExtent >= level.scrollColumn * level.columnWidth && posX - leftExtent <= level.screenWidth + level.scrollColumn * level.columnWidth) return true;
        }
        return false;
    }

    /**
     * nextInt() % 30 lies in -29..29, and abs maps it to 0..29, so x is a multiple of 4 from 0 to
     * 116 past the window's left edge. The loop repeats until inRange accepts a value. Depth is
     * copied from the player.
     */
    public void spawnAtEdge() {
        state = 17;
        idleTicks = 0;
        do {
            posX = (Math.abs(random.nextInt() % 30)) * 4 + level.scrollColumn * level.columnWidth;
        } while (!inRange());
        depth = level.player.depth;
        altitude = 838;
        playChargeFrame();
    }

    public void beginRetreatAnim() {
        state = 18;
        playRetreatFrame();
    }

    /**
     * State 19 shows the standing image once; endAction returns it to idle.
     */
    public void beginRetreat() {
        state = 19;
        playIdleFrame();
    }

    /**
     * State 20 is a knock-up arc driven by advanceGuard and computeHurtDelta.
     */
    public void beginGuard() {
        state = 20;
        advanceGuard();
    }

    public void beginEvade() {
        state = 21;
        playEvadeFrame();
    }

    public void beginSpawnAnim() {
        state = 22;
        playSpawnFrame();
    }

    /**
     * The string is the hit name from onHit; playStunFrame does not read it.
     */
    public void beginStunned(String s) {
        state = 23;
        playStunFrame(s);
    }

    /**
     * These states show no frame on entry; their first frame comes from the next advance call.
     */
    public void beginRecover() {
        state = 24;
    }

    public void beginDrop() {
        state = 25;
    }

    public void beginLanding() {
        state = 26;
    }

    public void beginJump() {
        state = 27;
        playJumpFrame();
    }

    /**
     * tryCounter uses this on the player: it shifts x by i at once and deducts 5 health, and the
     * slam arc then follows frame by frame.
     */
    public void beginSlam(int i) {
        state = 28;
        posX += i;
        health -= 5;
        playSlamFrame();
    }

    public void beginJab() {
        state = 30;
        playJabFrame();
    }

    public void beginBlock() {
        state = 31;
        playBlockFrame();
    }

    public void beginSweep() {
        state = 32;
        playSweepFrame();
    }

    public void beginKick() {
        state = 33;
        playKickFrame();
    }

    public void beginBump() {
        state = 34;
        playBumpFrame();
    }

    public void beginThrust() {
        state = 35;
        playThrustFrame();
    }

    public void beginSlide() {
        state = 36;
        playSlideFrame();
    }

    public void beginThrow() {
        state = 37;
    }

    public void beginRoll() {
        state = 38;
        playRollFrame();
    }

    public void beginMixAttack() {
        state = 40;
        playMixFrame();
    }

    public void beginTaunt(char dir) {
        state = 50;
        playTauntFrame(dir);
    }

    /**
     * With play false only the state is set, as for a mount that waits for its rider to move it.
     */
    public void beginShoot(boolean play) {
        state = 51;
        if (play) playShootFrame(14);
    }

    public void beginCast(char dir) {
        state = 52;
        playSlashFrame(dir);
    }

    public void beginStrikeAt(int i, char dir) {
        state = 53;
        playStrikeFrame(i, dir);
    }

    public void beginHit(int hitIndex, char dir) {
        state = 54;
        this.strikeIndex = hitIndex;
        playHitFrame(dir);
    }

    /**
     * No frame is shown on entry; the sector decides which frame list plays and whether an effect
     * spawns.
     */
    public void beginWave() {
        state = 55;
        strikeIndex = playerSector();
    }
    public void beginFire() {
        state = 57;
        strikeIndex = playerSector();
    }
    public void beginFinish() {
        state = 59;
    }
    /**
     * Puts the rider back on its mount at the offsets enter used when it created the mount, then
     * moves the mount 14.
     */
    public void beginExit() {
        posX = companion.posX + 26;
        depth = companion.depth - 1;
        altitude = companion.altitude + 31;
        state = 60;
        companion.advanceShoot(14);
    }

    /**
     * Acts only in states 10 and 11 and returns true in any other state. A climb link takes
     * priority over walking, then classifyPath chooses between a jump and a step. In state 10,
     * flag true with a horizontal dir the actor is not facing plays a turn instead. The result is
     * false only when the walk step was blocked.
     */
    public boolean tryMove(char dir, boolean flag) {
        boolean result = true;
        if (state == 10) {
            if (flag && !isFacing(dir)) {
                retryRoute();
            } else {
                int moveIdx = findCollisionIndex(dir);
                if (moveIdx >= 0) {
                    currentMoves = (int[][]) level.climbLinks.elementAt(platformId);
                    beginMove(currentMoves[moveIdx][0] % 2 == 0 ? 'U' : 'D', moveIdx);
                } else {
                    lastAction = classifyPath(dir);
                    if (lastAction.equals("jump")) beginTurn(dir, false);
                    else result = applyCommand(dir, lastAction);
                }
            }
        } else if (state == 11) {
            int moveIdx = findCollisionIndex(dir);
            if (moveIdx >= 0) {
                currentMoves = (int[][]) level.climbLinks.elementAt(platformId);
                beginMove(currentMoves[moveIdx][0] % 2 == 0 ? 'U' : 'D', moveIdx);
            } else {
                lastAction = classifyPath(dir);
                if (lastAction.equals("jump")) beginTurn(dir, false);
                else result = stepTowards(dir, lastAction);
            }
        }
        return result;
    }

    /**
     * From idle or walking this starts a jump; during a jump it plays the next phase.
     */
    public void reactTo(char dir, boolean turning) {
        if (state == 10) beginTurn(dir, turning);
        else if (state == 11) beginTurn(dir, turning);
        else if (state == 13) playJumpPhase(dir);
    }

    public void continueMove(char dir) {
        if (state == 14) playSwingFrames(dir);
    }

    /**
     * Without a turn list, playRouteFrame shows its single turn frame and routeStep stays 0; with
     * one, state 16 plays the list frame by frame.
     */
    public void retryRoute() {
        if (state == 10) {
            if (idleRoute == null) playRouteFrame();
            else beginPatrol();
        } else if (state == 11) {
            if (idleRoute == null) playRouteFrame();
            else beginPatrol();
        } else if (state == 16) {
            playRouteFrame();
        }
    }

    public void continueCharge() {
        if (state == 17) playChargeFrame();
    }

    /**
     * Starts the retreat from idle or from a jab, clearing jabStep so that a later jab starts at
     * its first frame, or continues a retreat already in progress.
     */
    public void thinkState10Tick() {
        if (state == 10) beginRetreatAnim();
        else if (state == 30) {
            jabStep = 0;
            beginRetreatAnim();
        } else if (state == 18) {
            playRetreatFrame();
        }
    }

    /**
     * Starts the knock-up from idle, walk, evade, jab or kick, zeroing the interrupted state's
     * counter first, or continues it in state 20.
     */
    public void advanceAction() {
        if (state == 10) beginGuard();
        else if (state == 11) beginGuard();
        else if (state == 21) {
            flipStep = 0;
            beginGuard();
        } else if (state == 20) advanceGuard();
        else if (state == 30) {
            jabStep = 0;
            beginGuard();
        } else if (state == 33) {
            sweepStep = 0;
            beginGuard();
        }
    }

    public void advanceWait() {
        playEvadeFrame();
    }

    /**
     * Starts the defeat animation from idle or walk, or continues it in state 22.
     */
    public void advanceSpawn() {
        if (state == 10) beginSpawnAnim();
        else if (state == 11) beginSpawnAnim();
        else if (state == 22) playSpawnFrame();
    }

    /**
     * Hits are taken only in states 10, 11, 14, 30, 31, 32, 33, 35 and 40, plus the self-driven
     * 'selfRun' in state 23. In any other state the call only clears navigation. endAction first
     * closes the interrupted state, so its counter starts again from 0.
     */
    public void onHit(String s) {
        // Navigation is dropped on every hit, including one the state then ignores.
        if (navState != 0) resetNavTimers();
        if (state == 10 || state == 11 || state == 30 || state == 31 || state == 32 || state == 33 || state == 35 || state == 40) {
            endAction();
            // These kinds lose 5 and are stunned whatever the hit name; below zero they go to
            // state 22 instead.
            if (kind == 9 || kind == 8 || kind == 10 || kind == 11 || kind == 12 || kind == 13) {
                health -= 5;
                if (health < 0) beginSpawnAnim();
                else beginStunned(s);
            } else {
                if (kind == 14) {
                    // Kind 14 is immune for 1500 ms after a stun ends, because endAction stamps
                    // lastHitTime at that moment. Example: a stun ends at 10000 ms; a hit at 11000
                    // is ignored, and one at 11600 lands and clears the stamp.
                    if (lastHitTime != 0L && System.currentTimeMillis() - lastHitTime > 1500L || lastHitTime == 0L) {
                        lastHitTime = 0L;
                        health -= 10;
                        if (health < 0) beginSpawnAnim();
                        else beginStunned(s);
                    }
                } else if (kind == 31) {
                    // The first five hits only count; from the sixth on, each costs 10, and a hit
                    // that is not fatal sends the actor into its retreat.
                    idleTicks++;
                    if (idleTicks > 5) {
                        health -= 10;
                        if (health < 0) beginSpawnAnim();
                        else thinkState10Tick();
                    }
                } else if (s.equals("left") || s.equals("right")) {
                    health -= 5;
                    beginStunned(s);
                } else {
                    health -= 5;
                    beginGuard();
                }
            }
        } else if (state == 14) {
            if (s.equals("left") || s.equals("right")) {
                health -= 5;
            } else {
                health -= 5;
                beginGuard();
            }
        } else if (state == 23 && !s.equals("left") && !s.equals("right") && s.equals("selfRun")) {
            playStunFrame(s);
        }
    }

    /**
     * Used by the gunner: taunt, strike and hit hand over to state 24, which then plays its frames
     * here.
     */
    public void advanceAfterHit() {
        if (state == 50) {
            tauntStep = 0;
            beginRecover();
        } else if (state == 53) {
            beginRecover();
        } else if (state == 54) {
            hitStep = 0;
            beginRecover();
        } else if (state == 24) {
            playRecoverFrame();
        }
    }

    public void advanceLanding() {
        if (state == 55) beginDrop();
        else if (state == 25) playDropFrame();
    }

    /**
     * The fire actor's step: from idle, walk or fire it moves to state 26, clearing strikeIndex
     * and the fire counter; in state 26 it plays the next landing frame.
     */
    public void advanceFinishTick() {
        if (state == 10) beginLanding();
        else if (state == 11) beginLanding();
        else if (state == 57) {
            strikeIndex = -1;
            fireStep = 0;
            beginLanding();
        } else if (state == 26) playLandingFrame();
    }

    public void advanceProjectile() {
        if (state == 27) playJumpFrame();
    }

    /**
     * From idle this starts the slam with x shifted by i; in state 28, i is ignored and the next
     * slam frame plays.
     */
    public void elseAdvance(int i) {
        if (state == 10) beginSlam(i);
        else if (state == 28) playSlamFrame();
    }

    /**
     * Each advance method of this group starts its attack from idle or walk, or plays the next
     * frame while already in that attack.
     */
    public void advanceJabAll() {
        if (state == 10) beginJab();
        else if (state == 11) beginJab();
        else if (state == 30) playJabFrame();
    }

    public void advanceBlockAll() {
        if (state == 10) beginBlock();
        else if (state == 11) beginBlock();
        else if (state == 31) playBlockFrame();
    }

    public void advanceSweepAll() {
        if (state == 10) beginSweep();
        else if (state == 11) beginSweep();
        else if (state == 32) playSweepFrame();
    }

    public void advanceKickAll() {
        if (state == 10) beginKick();
        else if (state == 11) beginKick();
        else if (state == 33) playKickFrame();
    }

    public void advanceBumpAll() {
        if (state == 10) beginBump();
        else if (state == 11) beginBump();
        else if (state == 34) playBumpFrame();
    }

    public void advanceThrustAll() {
        if (state == 10) beginThrust();
        else if (state == 11) beginThrust();
        else if (state == 35) playThrustFrame();
    }

    public void advanceSlideAll() {
        if (state == 10) beginSlide();
        else if (state == 11) beginSlide();
        else if (state == 36) playSlideFrame();
    }

    /**
     * State 37 is only continued here; entering it takes beginThrow.
     */
    public void advanceSpinAll() {
        if (state == 37) playThrowFrame();
    }

    public void advanceRollAll() {
        if (state == 10) beginRoll();
        else if (state == 11) beginRoll();
        else if (state == 38) playRollFrame();
    }

    public void advanceMixAll() {
        if (state == 10) beginMixAttack();
        else if (state == 11) beginMixAttack();
        else if (state == 40) playMixFrame();
    }

    public void tryTauntAt(char dir) {
        if (state == 50) playTauntFrame(dir);
    }

    /**
     * In state 51 the mount moves by i for this frame; from state 59 it drops back to 51 without
     * moving.
     */
    public void advanceShoot(int i) {
        if (state == 51) playShootFrame(i);
        else if (state == 59) beginShoot(false);
    }

    /**
     * For the rider, the cast also drives its mount's cast with 'C'; a mount in state 51 starts a
     * cast as well.
     */
    public void advanceCast(char dir) {
        if (state == 50) {
            beginCast(dir);
            companion.advanceCast('C');
        } else if (state == 52) {
            if (kind == 22) {
                playSlashFrame(dir);
                companion.advanceCast('C');
            } else if (kind == 23 || kind == 24) {
                playSlashFrame(dir);
            }
        } else if (state == 51) {
            beginCast(dir);
        }
    }

    public void advanceStrike(int i, char dir) {
        if (state == 50) beginStrikeAt(i, dir);
        else if (state == 53) playStrikeFrame(i, dir);
    }

    /**
     * The gunner enters state 54 from taunt or strike.
     */
    public void advanceHit(int i, char dir) {
        if (state == 50) beginHit(i, dir);
        else if (state == 53) beginHit(i, dir);
        else if (state == 54) playHitFrame(dir);
    }

    public void advanceWaveFrame() {
        if (state == 55) playWaveFrame();
    }
    public void advanceFireFrame() {
        if (state == 57) playFireFrame();
    }
    public void advanceFinishFrame() {
        if (state == 51) beginFinish();
        else if (state == 59) playFinishFrame();
    }
    public void advanceExit() {
        if (state == 60) playExitFrame();
    }

    /**
     * Each branch clears the counter of the state it leaves before choosing the next state, so
     * that state plays from its first frame on re-entry. Several branches are reached on every
     * tick until a 1500 ms wait runs out: the first call stamps startTick, later calls before the
     * limit do nothing, and the first call after it sets startTick back to 0 and moves on.
     */
    public void endAction() {
        if (state == 11) {
            // The player keeps its walk image when it stops; other kinds return to the standing
            // frame.
            if (kind == 0) beginIdle(false);
            else beginIdle(true);
        } else if (state == 13) {
            // A jump ends in the brief evade pose, which thinkDefault closes after 2 steps.
            jumpStep = 0;
            turnPending = false;
            airborne = false;
            beginEvade();
        } else if (state == 14) {
            if (currentMoves[moveIndex][0] == 0 || currentMoves[moveIndex][0] == 1) {
                if (attackStep == 0) {
                    platformId = currentMoves[moveIndex][6];
                    depth = currentMoves[moveIndex][1] - 4;
                } else if (attackStep == currentMoves[moveIndex][4] / 10 - 3) {
                    platformId = currentMoves[moveIndex][5];
                    depth = currentMoves[moveIndex][1] + 4;
                }
            } else if (currentMoves[moveIndex][0] == 2 || currentMoves[moveIndex][0] == 3) {
                if (attackStep == 0) {
                    platformId = currentMoves[moveIndex][6];
                    posX = currentMoves[moveIndex][1] - 24;
                } else if (attackStep == currentMoves[moveIndex][4] / 10 - 3) {
                    platformId = currentMoves[moveIndex][5];
                    posX = currentMoves[moveIndex][1];
                }
            } else if ((currentMoves[moveIndex][0] == 4 || currentMoves[moveIndex][0] == 5)) {
                if (attackStep == 0) {
                    platformId = currentMoves[moveIndex][6];
                    posX = currentMoves[moveIndex][1] + 34;
                } else if (attackStep == currentMoves[moveIndex][4] / 10 - 3) {
                    platformId = currentMoves[moveIndex][5];
                    posX = currentMoves[moveIndex][1] + 10;
                }
            }
            attackStep = 0;
            // Altitude snaps to column 8 of the mapData row of whichever platform the actor ends
            // on.
            altitude = level.mapData[platformId][8];
            currentMoves = null;
            moveIndex = -1;
            beginIdle(true);
        } else if (state == 16) {
            routeStep = 0;
            resetNavTimers();
            beginIdle(true);
        } else if (state == 17) {
            chargeStep = 0;
            beginIdle(true);
        } else if (state == 18) {
            // Example: the retreat frames run out at 10000 ms; calls until 11500 keep the actor in
            // place, and the next call after that moves it to a new x through spawnAtEdge.
            if (startTick == 0L) startTick = System.currentTimeMillis();
            else if (System.currentTimeMillis() - startTick < 1500L) { /* keep retreating */ }
            else {
                startTick = 0L;
                retreatStep = 0;
                spawnAtEdge();
            }
        } else if (state == 19) {
            knockbackStep = 0;
            beginIdle(true);
        } else if (state == 20) {
            // A knock-up that leaves health at zero or below goes to state 27 at once; otherwise
            // the actor lies for 1500 ms and then gets up through the evade pose.
            if (health <= 0) {
                swingStep = 0;
                beginJump();
            } else if (startTick == 0L) {
                startTick = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - startTick < 1500L) { /* keep guarding */ }
            else {
                startTick = 0L;
                swingStep = 0;
                beginEvade();
            }
        } else if (state == 21) {
            flipStep = 0;
            beginIdle(true);
        } else if (state == 22) {
            if (startTick == 0L) startTick = System.currentTimeMillis();
            else if (System.currentTimeMillis() - startTick < 1500L) { /* keep spawning */ }
            else {
                startTick = 0L;
                guardStep = 0;
                crouchStep = 0;
                beginJump();
            }
        } else if (state == 23) {
            // Starts kind 14's 1500 ms immunity used by onHit.
            if (kind == 14) lastHitTime = System.currentTimeMillis();
            crouchStep = 0;
            beginIdle(true);
        } else if (state == 24) {
            punchStep = 0;
            // The gunner's recover also tells its mount to enter the finish state.
            beginJump();
            companion.advanceFinishFrame();
        } else if (state == 25) {
            dropStep = 0;
            beginJump();
        } else if (state == 26) {
            landingStep = 0;
            beginJump();
        } else if (state == 27) {
            // State 27 ends by setting mode 3, and each effect kind also frees its slot.
            idleStep = 0;
            mode = 3;
            if (kind == 15) {
                level.waveSlots[pendingLinkA][1] = 0;
                pendingLinkA = -1;
            } else if (kind == 17) {
                level.fireSlots[pendingLinkB][1] = 0;
                pendingLinkB = -1;
            } else if (kind == 16) {
                level.flameSlots[pendingLinkC][1] = 0;
                pendingLinkC = -1;
            }
        } else if (state == 28) {
            if (startTick == 0L) startTick = System.currentTimeMillis();
            else if (System.currentTimeMillis() - startTick < 1500L) { /* keep slamming */ }
            else {
                startTick = 0L;
                slamStep = 0;
                beginEvade();
            }
        } else if (state == 30) {
            jabStep = 0;
            beginIdle(true);
        } else if (state == 31) {
            comboStep = 0;
            beginIdle(true);
        } else if (state == 32) {
            highStep = 0;
            beginIdle(true);
        } else if (state == 33) {
            sweepStep = 0;
            beginIdle(true);
        } else if (state == 34) {
            bumpStep = 0;
            beginIdle(true);
        } else if (state == 35) {
            thrustStep = 0;
            beginIdle(true);
        } else if (state == 36) {
            slideStep = 0;
            beginIdle(true);
        } else if (state == 37) {
            throwStep = 0;
            beginIdle(true);
        } else if (state == 38) {
            rollStep = 0;
            beginIdle(true);
        } else if (state == 40) {
            mixStep = 0;
            beginIdle(true);
        } else if (state == 52) {
            // The rider returns to taunt and also ends its mount's cast, which puts the mount back
            // in shoot state; a mount on its own returns to shoot and plays a frame.
            if (kind == 22) {
                slashStep = 0;
                beginTaunt('C');
                companion.endAction();
            } else if (kind == 23 || kind == 24) {
                slashStep = 0;
                beginShoot(true);
            }
        } else if (state == 53) {
            strikeIndex = -1;
            beginTaunt('C');
        } else if (state == 54) {
            // After a hit, the rider follows with a strike at the same sector, while the gunner
            // goes back to taunt.
            hitStep = 0;
            if (kind == 22) {
                beginStrikeAt(strikeIndex, 'C');
            } else if (kind == 19) {
                strikeIndex = -1;
                beginTaunt('C');
            }
        } else if (state == 55) {
            // The wave effect ends its own run here: its slot is freed and mode set to 3, with no
            // next state.
            waveStep = 0;
            level.waveSlots[pendingLinkA][1] = 0;
            pendingLinkA = -1;
            mode = 3;
        } else if (state == 57) {
            fireStep = 0;
            mode = 3;
            if (kind == 17) {
                level.fireSlots[pendingLinkB][1] = 0;
                pendingLinkB = -1;
            } else if (kind == 16) {
                level.flameSlots[pendingLinkC][1] = 0;
                pendingLinkC = -1;
            }
        } else if (state == 59) {
            mode = 3;
        } else if (state == 60) {
            exitStep = 0;
            beginTaunt('C');
        }
    }

    public void playIdleFrame() {
        showFrame(primaryIndex, 0, 0, 0, false, frameData);
    }

    /**
     * Example with a 6-entry list: steps 0 to 2 show entries 0 to 2, step 3 shows the standing
     * image with the -(halfWidth - pushOffset) offset and showFrame's flag set in place of entry
     * 3, and steps 4 and 5 show entries 4 and 5. With no list only that middle frame is shown, and
     * routeStep stays 0.
     */
    public void playRouteFrame() {
        if (idleRoute == null) {
            showFrame(primaryIndex, -(halfWidth - pushOffset), 0, 0, true, frameData);
        } else {
            if (routeStep < idleRoute.length / 2) {
                showFrame(idleRoute[routeStep], 0, 0, 0, false, frameData);
            } else if (routeStep == idleRoute.length / 2) {
                showFrame(primaryIndex, -(halfWidth - pushOffset), 0, 0, true, frameData);
            } else {
                showFrame(idleRoute[routeStep], 0, 0, 0, false, frameData);
            }
            routeStep++;
        }
    }

    /**
     * Each call advances a four-image cycle: it shows the image after the current one, or entry 0
     * if the current image is not in the list. 'N' cycles turnFrames, and every other direction
     * cycles walkFramesBytes. Example: a current image of walk[3] gives walk[0].
     */
    public boolean stepTowards(char dir, String pathKind) {
        setWalkDelta(dir, pathKind);
        if (dir == 'N') {
            if (imageIndex == turnFrames[0]) {
                showFrame(turnFrames[1], stepX, stepDepth, stepAltitude, false, frameData);
            } else if (imageIndex == turnFrames[1]) {
                showFrame(turnFrames[2], stepX, stepDepth, stepAltitude, false, frameData);
            } else if (imageIndex == turnFrames[2]) {
                showFrame(turnFrames[3], stepX, stepDepth, stepAltitude, false, frameData);
            } else if (imageIndex == turnFrames[3]) {
                showFrame(turnFrames[0], stepX, stepDepth, stepAltitude, false, frameData);
            } else {
                showFrame(turnFrames[0], stepX, stepDepth, stepAltitude, false, frameData);
            }
        } else if (imageIndex == walkFramesBytes[0]) {
            showFrame(walkFramesBytes[1], stepX, stepDepth, stepAltitude, false, frameData);
        } else if (imageIndex == walkFramesBytes[1]) {
            showFrame(walkFramesBytes[2], stepX, stepDepth, stepAltitude, false, frameData);
        } else if (imageIndex == walkFramesBytes[2]) {
            showFrame(walkFramesBytes[3], stepX, stepDepth, stepAltitude, false, frameData);
        } else if (imageIndex == walkFramesBytes[3]) {
            showFrame(walkFramesBytes[0], stepX, stepDepth, stepAltitude, false, frameData);
        } else {
            showFrame(walkFramesBytes[0], stepX, stepDepth, stepAltitude, false, frameData);
        }
        // A blocked step still shows the next walk frame before false is returned.
        if (stepX == 0 && stepDepth == 0) {
            return false;
        }
        return true;
    }

    /**
     * For the player the image follows the phase: entry 0 on takeoff, frameSlotByte once a
     * platform is under it, entry 2 when airborne is set and entry 1 otherwise. Other kinds index
     * jumpFrames by jumpStep, so their list must be as long as their jump. Each phase then tests
     * the jump-kick against the other side.
     */
    public void playJumpPhase(char dir) {
        computeJumpDelta();
        if (kind == 0) {
            if (dir == 'C') {
                if (jumpStep == 0) {
                    showFrame(jumpFrames[0], stepX, stepDepth, stepAltitude, false, frameData);
                } else if (platformId >= 0) {
                    showFrame(frameSlotByte, stepX, stepDepth, stepAltitude, false, frameData);
                } else if (airborne) {
                    showFrame(jumpFrames[2], stepX, stepDepth, stepAltitude, false, frameData);
                } else {
                    showFrame(jumpFrames[1], stepX, stepDepth, stepAltitude, false, frameData);
                }
            } else if (platformId >= 0) {
                showFrame(frameSlotByte, stepX, stepDepth, stepAltitude, false, frameData);
            } else {
                showFrame(jumpFrames[1], stepX, stepDepth, stepAltitude, false, frameData);
            }
        } else {
            showFrame(jumpFrames[jumpStep], stepX, stepDepth, stepAltitude, false, frameData);
        }
        jumpStep++;
        if (kind == 0) {
            hitEnemies("jumpKick");
        } else {
            hitPlayer("jumpKick");
        }
    }

    /**
     * Shows entry 4 as the end image on step link[4] / 10 - 4 (up) or link[4] / 10 - 2 (down), and
     * otherwise cycles entries 0 to 3 forward on the way up and backward on the way down. Types 0
     * and 1 use runFrames, types 2 to 5 use blockFrames2; for a higher type nothing is shown and
     * attackStep holds.
     */
    public void playSwingFrames(char dir) {
        computeClimbDelta(dir);
        if (dir == 'U') {
            if (currentMoves[moveIndex][0] != 0 && currentMoves[moveIndex][0] != 1) {
                if (currentMoves[moveIndex][0] <= 5) {
                    if (attackStep == currentMoves[moveIndex][4] / 10 - 4) {
                        showFrame(blockFrames2[4], stepX, stepDepth, stepAltitude, false, frameData);
                    } else if (imageIndex == blockFrames2[0]) {
                        showFrame(blockFrames2[1], stepX, stepDepth, stepAltitude, false, frameData);
                    } else if (imageIndex == blockFrames2[1]) {
                        showFrame(blockFrames2[2], stepX, stepDepth, stepAltitude, false, frameData);
                    } else if (imageIndex == blockFrames2[2]) {
                        showFrame(blockFrames2[3], stepX, stepDepth, stepAltitude, false, frameData);
                    } else if (imageIndex == blockFrames2[3]) {
                        showFrame(blockFrames2[0], stepX, stepDepth, stepAltitude, false, frameData);
                    } else {
                        showFrame(blockFrames2[3], stepX, stepDepth, stepAltitude, false, frameData);
                    }
                    attackStep++;
                }
            } else {
                if (attackStep == currentMoves[moveIndex][4] / 10 - 4) {
                    showFrame(runFrames[4], stepX, stepDepth, stepAltitude, false, frameData);
                } else if (imageIndex == runFrames[0]) {
                    showFrame(runFrames[1], stepX, stepDepth, stepAltitude, false, frameData);
                } else if (imageIndex == runFrames[1]) {
                    showFrame(runFrames[2], stepX, stepDepth, stepAltitude, false, frameData);
                } else if (imageIndex == runFrames[2]) {
                    showFrame(runFrames[3], stepX, stepDepth, stepAltitude, false, frameData);
                } else if (imageIndex == runFrames[3]) {
                    showFrame(runFrames[0], stepX, stepDepth, stepAltitude, false, frameData);
                } else {
                    showFrame(runFrames[0], stepX, stepDepth, stepAltitude, false, frameData);
                }
                attackStep++;
            }
        } else if (dir == 'D') {
            if (currentMoves[moveIndex][0] != 0 && currentMoves[moveIndex][0] != 1) {
                if (currentMoves[moveIndex][0] <= 5) {
                    if (attackStep == currentMoves[moveIndex][4] / 10 - 2) {
                        showFrame(blockFrames2[4], stepX, stepDepth, stepAltitude, false, frameData);
                    } else if (imageIndex == blockFrames2[0]) {
                        showFrame(blockFrames2[3], stepX, stepDepth, stepAltitude, false, frameData);
                    } else if (imageIndex == blockFrames2[1]) {
                        showFrame(blockFrames2[0], stepX, stepDepth, stepAltitude, false, frameData);
                    } else if (imageIndex == blockFrames2[2]) {
                        showFrame(blockFrames2[1], stepX, stepDepth, stepAltitude, false, frameData);
                    } else if (imageIndex == blockFrames2[3]) {
                        showFrame(blockFrames2[2], stepX, stepDepth, stepAltitude, false, frameData);
                    } else {
                        showFrame(blockFrames2[1], stepX, stepDepth, stepAltitude, false, frameData);
                    }
                    attackStep--;
                }
            } else {
                if (attackStep == currentMoves[moveIndex][4] / 10 - 2) {
                    showFrame(runFrames[4], stepX, stepDepth, stepAltitude, false, frameData);
                } else if (imageIndex == runFrames[0]) {
                    showFrame(runFrames[3], stepX, stepDepth, stepAltitude, false, frameData);
                } else if (imageIndex == runFrames[1]) {
                    showFrame(runFrames[0], stepX, stepDepth, stepAltitude, false, frameData);
                } else if (imageIndex == runFrames[2]) {
                    showFrame(runFrames[1], stepX, stepDepth, stepAltitude, false, frameData);
                } else if (imageIndex == runFrames[3]) {
                    showFrame(runFrames[2], stepX, stepDepth, stepAltitude, false, frameData);
                } else {
                    showFrame(runFrames[0], stepX, stepDepth, stepAltitude, false, frameData);
                }
                attackStep--;
            }
        }
    }

    /**
     * chargeFrames is indexed directly by the counter, so thinkDropper ends state 17 when the
     * counter reaches the list length.
     */
    public void playChargeFrame() {
        showFrame(chargeFrames[chargeStep], 0, 0, 0, false, frameData);
        chargeStep++;
    }

    public void playRetreatFrame() {
        showFrame(retreatFrames[retreatStep], 0, 0, 0, false, frameData);
        retreatStep++;
    }

    /**
     * Entry 0 for the first two steps while rising, entry 2 once computeHurtDelta has put the
     * actor on a platform, and entry 1 while falling.
     */
    public void advanceGuard() {
        computeHurtDelta();
        if (swingStep <= 1) {
            showFrame(jumpKickFrames[0], stepX, stepDepth, stepAltitude, false, frameData);
        } else if (platformId >= 0) {
            showFrame(jumpKickFrames[2], stepX, stepDepth, stepAltitude, false, frameData);
        } else {
            showFrame(jumpKickFrames[1], stepX, stepDepth, stepAltitude, false, frameData);
        }
        swingStep++;
    }

    public void playEvadeFrame() {
        showFrame(frameSlotByte, 0, 0, 0, false, frameData);
        flipStep++;
    }

    public void playSpawnFrame() {
        // thinkDefault and thinkDropper end state 22 when guardStep reaches spawnFrames.length.
        showFrame(spawnFrames[guardStep], 0, 0, 0, false, frameData);
        guardStep++;
    }

    /**
     * Entry 0 for the first two frames and entry 1 after that; thinkDefault ends the stun when the
     * counter reaches 3, so a plain stun shows 0, 0, 1.
     */
    public void playStunFrame(String s) {
        if (crouchStep != 0 && crouchStep != 1) {
            showFrame(tauntFrames[1], 0, 0, 0, false, frameData);
        } else {
            showFrame(tauntFrames[0], 0, 0, 0, false, frameData);
        }
        crouchStep++;
    }

    /**
     * Moves 20 forward per frame and asks the mount to advance: 14 for the rider, and 18 or 10 by
     * comboSide for the gunner.
     */
    public void playRecoverFrame() {
        computePushDelta();
        showFrame(punchFrames[punchStep], stepX, stepDepth, stepAltitude, false, frameData);
        punchStep++;
        if (kind == 22) {
            companion.advanceShoot(14);
        } else {
            companion.advanceShoot(comboSide == 2 ? 18 : 10);
        }
    }

    public void playDropFrame() {
        // thinkWave ends state 25 when dropStep reaches crouchFrames2.length.
        computeDropDelta();
        showFrame(crouchFrames2[dropStep], stepX, stepDepth, stepAltitude, false, frameData);
        dropStep++;
    }

    public void playLandingFrame() {
        computeLandingDelta();
        showFrame(lowFrames[landingStep], stepX, stepDepth, stepAltitude, false, frameData);
        landingStep++;
    }

    /**
     * State 27 repeats this one image; the think methods end it after 20 calls.
     */
    public void playJumpFrame() {
        showFrame(bounceFrame, 0, 0, 0, false, frameData);
        idleStep++;
    }

    public void playSlamFrame() {
        computeSlamDelta();
        showFrame(spinFrames[slamStep], stepX, stepDepth, stepAltitude, false, frameData);
        slamStep++;
    }

    /**
     * jabStep is already bumped when tested, so 2 means the second frame has just been shown. The
     * player (against enemies) and kinds 25, 7 and 21 (against the player) hit on steps 2 and 3
     * ('right'), 5 and 6 ('left') and 8 and 9 ('tick'). Kind 31 throws effect 46 once on step 6,
     * 30 ahead of posX. Other kinds test 'attack' on every frame.
     */
    public void playJabFrame() {
        showFrame(jabFrames[jabStep], 0, 0, 0, false, frameData);
        jabStep++;
        // Kind 4 moves its hit box with the blade before the hit tests below.
        if (kind == 4) {
            updateWeaponHitbox();
        }
        if (kind == 0) {
            if (jabStep == 2) {
                hitEnemies("right");
            } else if (jabStep == 3) {
                hitEnemies("right");
            } else if (jabStep == 5) {
                hitEnemies("left");
            } else if (jabStep == 6) {
                hitEnemies("left");
            } else if (jabStep == 8) {
                hitEnemies("tick");
            } else if (jabStep == 9) {
                hitEnemies("tick");
            }
        } else if (kind != 25 && kind != 7 && kind != 21) {
            if (kind == 31) {
                if (jabStep == 6) {
                    level.spawnEffect((byte) 46, facing == 'E' ? posX + 30 : posX - 30, depth, altitude, facing, level.dropShotType, 0, -1, false);
                }
            } else {
                hitPlayer("attack");
            }
        } else if (jabStep == 2) {
            hitPlayer("right");
        } else if (jabStep == 3) {
            hitPlayer("right");
        } else if (jabStep == 5) {
            hitPlayer("left");
        } else if (jabStep == 6) {
            hitPlayer("left");
        } else if (jabStep == 8) {
            hitPlayer("tick");
        } else if (jabStep == 9) {
            hitPlayer("tick");
        }
    }

    /**
     * Kind 4 refreshes its blade box here too, and the 'subAttack' test runs on every frame.
     */
    public void playBlockFrame() {
        showFrame(comboFrames[comboStep], 0, 0, 0, false, frameData);
        comboStep++;
        if (kind == 4) {
            updateWeaponHitbox();
        }
        hitPlayer("subAttack");
    }

    public void playSweepFrame() {
        showFrame(highFrames[highStep], 0, 0, 0, false, frameData);
        highStep++;
        hitPlayer("circle");
    }

    public void playKickFrame() {
        showFrame(kickFrames[sweepStep], 0, 0, 0, false, frameData);
        sweepStep++;
        if (kind != 0) {
            hitPlayer("kick");
        } else {
            hitEnemies("kick");
        }
    }

    /**
     * Kind 21 moves in bump without testing a hit; its bump comes from tryCounter, which starts
     * the player's slam directly.
     */
    public void playBumpFrame() {
        computeBumpDelta();
        showFrame(bumpFrames[bumpStep], stepX, stepDepth, stepAltitude, false, frameData);
        bumpStep++;
        if (kind != 21) {
            hitPlayer("bump");
        }
    }

    public void playThrustFrame() {
        showFrame(thrustFrames[thrustStep], 0, 0, 0, false, frameData);
        thrustStep++;
        hitPlayer("thrust");
    }

    public void playSlideFrame() {
        computeSlideDelta();
        showFrame(slideFrames[slideStep], stepX, stepDepth, stepAltitude, false, frameData);
        slideStep++;
        hitPlayer("slide");
    }

    public void playThrowFrame() {
        showFrame(throwFrames[throwStep], 0, 0, 0, false, frameData);
        throwStep++;
    }

    public void playRollFrame() {
        computeRollDelta();
        showFrame(rollFrames[rollStep], stepX, stepDepth, stepAltitude, false, frameData);
        rollStep++;
        hitPlayer("roll");
    }

    public void playMixFrame() {
        showFrame(mixFrames[mixStep], 0, 0, 0, false, frameData);
        mixStep++;
        hitPlayer("mixAttack");
    }

    /**
     * The rider shows image 0 for the whole taunt and passes its stepX to the mount, so both move
     * the same distance.
     */
    public void playTauntFrame(char dir) {
        computeTauntDelta(dir, kind == 22, true);
        showFrame(0, stepX, stepDepth, stepAltitude, false, frameData);
        companion.advanceShoot(stepX);
    }

    public void playSlashFrame(char dir) {
        computeCastDelta();
        showFrame(strikeFrames[slashStep], stepX, stepDepth, stepAltitude, false, frameData);
        slashStep++;
    }

    /**
     * shootStep wraps after 6, so hitOffsetFrames needs 6 entries; speed is the distance the
     * caller wants the mount to move this frame.
     */
    public void playShootFrame(int speed) {
        move(hitOffsetFrames[shootStep], speed, 0, 0, false);
        shootStep++;
        if (shootStep == 6) {
            shootStep = 0;
        }
    }

    /**
     * strikeIndex is overwritten by the caller's index on each frame.
     */
    public void playStrikeFrame(int hitIndex, char dir) {
        this.strikeIndex = hitIndex;
        computeTauntDelta(dir, kind == 22, true);
        showFrame(hitFrames[hitIndex], stepX, stepDepth, stepAltitude, false, frameData);
        companion.advanceShoot(stepX);
    }

    /**
     * The effect spawns once, on hitStep 1. drawRider and drawGunner draw the matching flash on
     * that same step. strikeIndex must lie in 0..7 to index the offset tables.
     */
    public void playHitFrame(char dir) {
        if (hitStep == 1) {
            if (kind == 22) {
                level.spawnEffect((byte) 42, posX + effectOffsetsA[strikeIndex][0], depth, altitude + effectOffsetsA[strikeIndex][1], 'E', level.bossShotType, 0, strikeIndex, false);
            } else if (kind == 19) {
                level.spawnEffect((byte) 43, posX + effectOffsetsB[strikeIndex][0], depth, altitude + effectOffsetsB[strikeIndex][1], 'E', level.shotType, 0, strikeIndex, false);
            }
        }
        computeTauntDelta(dir, kind == 22, true);
        showFrame(hitFrames[strikeIndex], stepX, stepDepth, stepAltitude, false, frameData);
        companion.advanceShoot(stepX);
        hitStep++;
    }

    /**
     * An effect spawns on step 3 only, and only for sectors 7 or 1 when facing 'E' and 6 or 1 when
     * facing 'W'. Example: facing 'W' in sector 6 spawns 40 left of posX, at depth - 10 and 36
     * higher. Sector 1 plays waveFrames; any other sector plays waveFramesAlt.
     */
    public void playWaveFrame() {
        if (waveStep == 3) {
            if (facing == 'E') {
                if (strikeIndex == 7) {
                    level.spawnEffect((byte) 43, posX + 34, depth - 10, altitude + 36, 'E', level.shotType, 0, strikeIndex, false);
                } else if (strikeIndex == 1) {
                    level.spawnEffect((byte) 43, posX + 16, depth - 10, altitude + 36, 'E', level.shotType, 0, strikeIndex, false);
                }
            } else if (facing == 'W') {
                if (strikeIndex == 6) {
                    level.spawnEffect((byte) 43, posX - 40, depth - 10, altitude + 36, 'E', level.shotType, 0, strikeIndex, false);
                } else if (strikeIndex == 1) {
                    level.spawnEffect((byte) 43, posX - 24, depth - 10, altitude + 36, 'E', level.shotType, 0, strikeIndex, false);
                }
            }
        }
        if (strikeIndex == 1) {
            showFrame(waveFrames[waveStep], 0, 0, 0, false, frameData);
        } else {
            showFrame(waveFramesAlt[waveStep], 0, 0, 0, false, frameData);
        }
        waveStep++;
    }

    /**
     * Same rule as playWaveFrame, with fireFrames for sector 1 and spellFrames otherwise.
     */
    public void playFireFrame() {
        if (fireStep == 3) {
            if (facing == 'E') {
                if (strikeIndex == 7) {
                    level.spawnEffect((byte) 43, posX + 34, depth - 10, altitude + 36, 'E', level.shotType, 0, strikeIndex, false);
                } else if (strikeIndex == 1) {
                    level.spawnEffect((byte) 43, posX + 16, depth - 10, altitude + 36, 'E', level.shotType, 0, strikeIndex, false);
                }
            } else if (facing == 'W') {
                if (strikeIndex == 6) {
                    level.spawnEffect((byte) 43, posX - 40, depth - 10, altitude + 36, 'E', level.shotType, 0, strikeIndex, false);
                } else if (strikeIndex == 1) {
                    level.spawnEffect((byte) 43, posX - 24, depth - 10, altitude + 36, 'E', level.shotType, 0, strikeIndex, false);
                }
            }
        }
        if (strikeIndex == 1) {
            showFrame(fireFrames[fireStep], 0, 0, 0, false, frameData);
        } else {
            showFrame(spellFrames[fireStep], 0, 0, 0, false, frameData);
        }
        fireStep++;
    }

    /**
     * Same rule, with the effect on step 1 and castFrames or castFramesAlt.
     */
    public void playBurstFrame() {
        if (burstStep == 1) {
            if (facing == 'E') {
                if (strikeIndex == 7) {
                    level.spawnEffect((byte) 43, posX + 34, depth - 10, altitude + 36, 'E', level.shotType, 0, strikeIndex, false);
                } else if (strikeIndex == 1) {
                    level.spawnEffect((byte) 43, posX + 16, depth - 10, altitude + 36, 'E', level.shotType, 0, strikeIndex, false);
                }
            } else if (facing == 'W') {
                if (strikeIndex == 6) {
                    level.spawnEffect((byte) 43, posX - 40, depth - 10, altitude + 36, 'E', level.shotType, 0, strikeIndex, false);
                } else if (strikeIndex == 1) {
                    level.spawnEffect((byte) 43, posX - 24, depth - 10, altitude + 36, 'E', level.shotType, 0, strikeIndex, false);
                }
            }
        }
        if (strikeIndex == 1) {
            showFrame(castFrames[burstStep], 0, 0, 0, false, frameData);
        } else {
            showFrame(castFramesAlt[burstStep], 0, 0, 0, false, frameData);
        }
        burstStep++;
    }

    /**
     * Kind 23 moves 14 while the player is in state 27 and 18 otherwise; kind 24 moves 18 or 10 by
     * comboSide.
     */
    public void playFinishFrame() {
        if (kind == 23) {
            move(hitOffsetFrames[shootStep], level.player.state == 27 ? 14 : 18, 0, 0, false);
        } else if (kind == 24) {
            move(hitOffsetFrames[shootStep], comboSide == 2 ? 18 : 10, 0, 0, false);
        }
        shootStep++;
        if (shootStep == 6) {
            shootStep = 0;
        }
    }

    /**
     * Moves the rider and asks its mount to advance, 14 each per frame.
     */
    public void playExitFrame() {
        move(0, 14, 0, 0, false);
        companion.advanceShoot(14);
        exitStep++;
    }

    /**
     * stepX is relative to facing: +6 toward the facing side and -6 away, as classifyPath tests.
     * Depth steps are 4 in either direction. stepAltitude becomes the groundAltitude at the new
     * foot point minus the current altitude, so walking follows slopes; 'connectedPlatform'
     * switches platformId first, so that height is read from the new platform.
     */
    public void setWalkDelta(char dir, String pathKind) {
        if (dir == 'N') {
            if (pathKind.equals("wall")) {
                stepDepth = 0;
            } else if (pathKind.equals("connectedPlatform")) {
                stepDepth = 4;
                platformId = connectedPlatformY;
            } else if (pathKind.equals("normal")) {
                stepDepth = 4;
            } else if (pathKind.equals("northWest") || pathKind.equals("northEast")) {
                stepX = 6;
                stepDepth = 4;
            }
            stepX = 0;
            stepAltitude = groundAltitude(platformId, footX(), depth + stepDepth) - altitude;
        } else if (dir == 'S') {
            if (pathKind.equals("wall")) {
                stepDepth = 0;
            } else if (pathKind.equals("connectedPlatform")) {
                stepDepth = -4;
                platformId = connectedPlatformY;
            } else if (pathKind.equals("normal")) {
                stepDepth = -4;
            } else if (pathKind.equals("southWest") || pathKind.equals("southEast")) {
                stepX = 6;
                stepDepth = -4;
            }
            stepX = 0;
            stepAltitude = groundAltitude(platformId, footX(), depth + stepDepth) - altitude;
        } else {
            if (pathKind.equals("wall")) {
                stepX = 0;
            } else if (pathKind.equals("connectedPlatform")) {
                stepX = facing == dir ? 6 : -6;
                platformId = connectedPlatformY;
            } else if (pathKind.equals("normal")) {
                stepX = facing == dir ? 6 : -6;
            }
            stepDepth = 0;
            stepAltitude = groundAltitude(platformId, footX(), depth + stepDepth) - altitude;
        }
    }

    /**
     * stepX is cut to 0 when the far attack point is blocked. While rising, a ceiling found above
     * drops the jump to step 4, whose altitude step is negative for every jumpDirection (-20 in
     * place, -24 otherwise), so the recursive call ends in the falling branch.
     */
    public void computeJumpDelta() {
        int dx = jumpDeltaX();
        int dDepth = jumpDeltaY();
        int dAltitude = jumpDeltaZ();
        this.stepX = isBlocked(platformBelow(getFarAttackX(), depth, 999), facing, dx, 0) ? 0 : dx;
        stepDepth = dDepth;
        // Rising leaves the platform, and platformId -1 marks the actor as airborne.
        if (dAltitude >= 0) {
            if (findNearestCeilingAbove(frontX(), depth + stepDepth, dAltitude) >= 0) {
                // hit a platform from below: switch to the falling phase
                jumpStep = 4;
                computeJumpDelta();
            } else {
                stepAltitude = dAltitude;
                platformId = -1;
            }
        } else {
            resolveFall(dAltitude, false);
        }
    }

    /**
     * Per-step climb motion: 10 in altitude per step and 20 on the end steps; side links (types 2
     * to 5) also move 12 in x on those steps and align x to the link on the first step. Example:
     * going up a type 2 link at x 300 from posX 270, the first step gives stepX 300 - 24 - 270 =
     * 6.
     */
    public void computeClimbDelta(char dir) {
        if (dir == 'U') {
            if (currentMoves[moveIndex][0] == 0 || currentMoves[moveIndex][0] == 1) {
                if (attackStep == currentMoves[moveIndex][4] / 10 - 4) {
                    stepX = 0;
                    stepDepth = 0;
                    stepAltitude = 20;
                } else {
                    stepX = 0;
                    stepDepth = 0;
                    stepAltitude = 10;
                }
            } else if (currentMoves[moveIndex][0] == 2 || currentMoves[moveIndex][0] == 3) {
                if (attackStep == currentMoves[moveIndex][4] / 10 - 4) {
                    stepX = 12;
                    stepDepth = 0;
                    stepAltitude = 20;
                } else if (attackStep == 0) {
                    stepX = currentMoves[moveIndex][1] - 24 - posX;
                    stepDepth = 0;
                    stepAltitude = 10;
                } else {
                    stepX = 0;
                    stepDepth = 0;
                    stepAltitude = 10;
                }
            } else if (currentMoves[moveIndex][0] == 4 || currentMoves[moveIndex][0] == 5) {
                if (attackStep == currentMoves[moveIndex][4] / 10 - 4) {
                    stepX = 12;
                    stepDepth = 0;
                    stepAltitude = 20;
                } else if (attackStep == 0) {
                    stepX = posX - (currentMoves[moveIndex][1] + 34);
                    stepDepth = 0;
                    stepAltitude = 10;
                } else {
                    stepX = 0;
                    stepDepth = 0;
                    stepAltitude = 10;
                }
            }
        } else if (dir == 'D') {
            if (currentMoves[moveIndex][0] == 0 || currentMoves[moveIndex][0] == 1) {
                if (attackStep == currentMoves[moveIndex][4] / 10 - 2) {
                    stepX = 0;
                    stepDepth = -4;
                    stepAltitude = -20;
                } else if (attackStep == currentMoves[moveIndex][4] / 10 - 3) {
                    stepX = 0;
                    stepDepth = 0;
                    stepAltitude = -20;
                } else {
                    stepX = 0;
                    stepDepth = 0;
                    stepAltitude = -10;
                }
            } else if (currentMoves[moveIndex][0] == 2 || currentMoves[moveIndex][0] == 3) {
                if (attackStep == currentMoves[moveIndex][4] / 10 - 2) {
                    stepX = currentMoves[moveIndex][1] - 12 - posX;
                    stepDepth = 0;
                    stepAltitude = -20;
                } else if (attackStep == currentMoves[moveIndex][4] / 10 - 3) {
                    stepX = -12;
                    stepDepth = 0;
                    stepAltitude = -20;
                } else {
                    stepX = 0;
                    stepDepth = 0;
                    stepAltitude = -10;
                }
            } else if (currentMoves[moveIndex][0] == 4 || currentMoves[moveIndex][0] == 5) {
                if (attackStep == currentMoves[moveIndex][4] / 10 - 2) {
                    stepX = posX - (currentMoves[moveIndex][1] + 22);
                    stepDepth = 0;
                    stepAltitude = -20;
                } else if (attackStep == currentMoves[moveIndex][4] / 10 - 3) {
                    stepX = -12;
                    stepDepth = 0;
                    stepAltitude = -20;
                } else {
                    stepX = 0;
                    stepDepth = 0;
                    stepAltitude = -10;
                }
            }
        }
    }

    public void setFallDelta() {
        stepX = 6;
        stepDepth = 0;
        stepAltitude = -2;
    }

    /**
     * The actor is pushed 10 away from its facing (stepX -10) unless the point behind it is
     * blocked. Altitude rises 15 on steps 0 and 1, then changes by -17, -19, -21 and so on from
     * step 2.
     */
    public void computeHurtDelta() {
        int dx = -10;
        int dDepth = 0;
        int dAltitude = swingStep <= 1 ? 15 : -15 - (swingStep - 1) * 2;
        this.stepX = isBlocked(platformBelow(rearX(), depth, 999), facing == 'E' ? 'W' : 'E', -10, 0) ? 0 : dx;
        stepDepth = dDepth;
        if (dAltitude >= 0) {
            stepAltitude = dAltitude;
            platformId = -1;
        } else {
            resolveFall(dAltitude, true);
        }
    }

    /**
     * Eight scripted steps, each 20 forward; altitude changes +10, 0, -20, -20 and then 0, and
     * depth changes -10 on the first step only.
     */
    public void computePushDelta() {
        if (punchStep == 0) {
            stepX = 20;
            stepDepth = -10;
            stepAltitude = 10;
        } else if (punchStep == 1) {
            stepX = 20;
            stepDepth = 0;
            stepAltitude = 0;
        } else if (punchStep == 2) {
            stepX = 20;
            stepDepth = 0;
            stepAltitude = -20;
        } else if (punchStep == 3) {
            stepX = 20;
            stepDepth = 0;
            stepAltitude = -20;
        } else if (punchStep == 4) {
            stepX = 20;
            stepDepth = 0;
            stepAltitude = 0;
        } else if (punchStep == 5) {
            stepX = 20;
            stepDepth = 0;
            stepAltitude = 0;
        } else if (punchStep == 6) {
            stepX = 20;
            stepDepth = 0;
            stepAltitude = 0;
        } else if (punchStep == 7) {
            stepX = 20;
            stepDepth = 0;
            stepAltitude = 0;
        }
    }

    /**
     * Steps bring the actor to fixed spots: step 0 moves it to depth 72 and up 20, step 3 to depth
     * 36, and step 5 back to altitude 0. Example: at depth 50, step 0 gives stepDepth 22.
     */
    public void computeDropDelta() {
        if (dropStep == 0) {
            stepX = 0;
            stepDepth = 72 - depth;
            stepAltitude = 20;
        } else if (dropStep == 1) {
            stepAltitude = 0;
            stepDepth = 0;
            stepX = 0;
        } else if (dropStep == 2) {
            stepDepth = 0;
            stepX = 0;
            stepAltitude = -20;
        } else if (dropStep == 3) {
            stepX = 0;
            stepDepth = 36 - depth;
            stepAltitude = -20;
        } else if (dropStep == 4) {
            stepDepth = 0;
            stepX = 0;
            stepAltitude = -20;
        } else if (dropStep == 5) {
            stepDepth = 0;
            stepX = 0;
            stepAltitude = 0 - altitude;
        }
    }

    /**
     * Holds still for steps 0 to 2; steps 3 to 5 then match the drop: to depth 36, down 20, and
     * back to altitude 0.
     */
    public void computeLandingDelta() {
        if (landingStep <= 2) {
            stepAltitude = 0;
            stepDepth = 0;
            stepX = 0;
        } else if (landingStep == 3) {
            stepX = 0;
            stepDepth = 36 - depth;
            stepAltitude = -20;
        } else if (landingStep == 4) {
            stepDepth = 0;
            stepX = 0;
            stepAltitude = -20;
        } else if (landingStep == 5) {
            stepDepth = 0;
            stepX = 0;
            stepAltitude = 0 - altitude;
        }
    }

    /**
     * Applied to the player through tryCounter: a 6-step pause, then x steps of 2, 0, 20, 20 and
     * 10 along the player's facing, each 0 when blocked, and altitude changes of +10, +10, -5, -15
     * and 0, which sum to 0.
     */
    public void computeSlamDelta() {
        if (slamStep <= 5) {
            stepAltitude = 0;
            stepDepth = 0;
            stepX = 0;
        } else if (slamStep == 6) {
            stepX = isBlocked(platformId, level.player.facing, 10, 0) ? 0 : 2;
            stepDepth = 0;
            stepAltitude = 10;
        } else if (slamStep == 7) {
            stepX = isBlocked(platformId, level.player.facing, 10, 0) ? 0 : 0;
            stepDepth = 0;
            stepAltitude = 10;
        } else if (slamStep == 8) {
            stepX = isBlocked(platformId, level.player.facing, 20, 0) ? 0 : 20;
            stepDepth = 0;
            stepAltitude = -5;
        } else if (slamStep == 9) {
            stepX = isBlocked(platformId, level.player.facing, 20, 0) ? 0 : 20;
            stepDepth = 0;
            stepAltitude = -15;
        } else if (slamStep == 10) {
            stepX = isBlocked(platformId, level.player.facing, 10, 0) ? 0 : 10;
            stepDepth = 0;
            stepAltitude = 0;
        }
    }

    /**
     * Kinds 25 and 30 charge 12 forward unless blocked, record any neighbouring platform in
     * connectedPlatformY and keep altitude on the ground; kinds 8, 9 and 21 stand still.
     */
    public void computeBumpDelta() {
        if (kind != 25 && kind != 30) {
            if (kind == 8 || kind == 9 || kind == 21) {
                stepAltitude = 0;
                stepDepth = 0;
                stepX = 0;
            }
        } else {
            stepX = isBlocked(platformId, facing, 12, 0) ? 0 : 12;
            int connected = findConnectedPlatform(platformId, facing, centerX(), rearX(), depth, stepX, 0);
            if (connected >= 0) {
                connectedPlatformY = connected;
            }
            stepDepth = 0;
            stepAltitude = groundAltitude(platformId, footX(), depth + stepDepth) - altitude;
        }
    }

    /**
     * Rolls 10 forward for the first five steps unless blocked, then stays put.
     */
    public void computeRollDelta() {
        if (rollStep <= 4) {
            stepX = isBlocked(platformId, facing, 10, 0) ? 0 : 10;
        } else {
            stepX = 0;
        }
        stepDepth = 0;
        stepAltitude = 0;
    }

    public void computeSlideDelta() {
        stepX = isBlocked(platformId, facing, 10, 0) ? 0 : 10;
        stepDepth = 0;
        stepAltitude = 0;
    }

    /**
     * 'C' moves 14. 'W' moves 14 when checkBounds is set and canAdvanceWest holds, else 10. 'E'
     * moves 14 when checkBounds is set and canAdvanceEast holds, else 18. Callers pass kind == 22
     * as checkBounds, so only the rider uses the view bounds.
     */
    public void computeTauntDelta(char dir, boolean checkBounds, boolean fast) {
        if (dir == 'C') {
            stepX = 14;
            stepAltitude = 0;
            stepDepth = 0;
        } else if (dir == 'W') {
            if (checkBounds && canAdvanceWest()) {
                stepX = 14;
            } else {
                stepX = 10;
            }
            stepAltitude = 0;
            stepDepth = 0;
        } else if (dir == 'E') {
            if (checkBounds && canAdvanceEast()) {
                stepX = 14;
            } else {
                stepX = fast ? 18 : 20;
                stepX = 18;
            }
            stepAltitude = 0;
            stepDepth = 0;
        }
    }

    /**
     * Rises 13 for slashStep 0 to 3, then drops 13 per step.
     */
    public void computeCastDelta() {
        stepX = 14;
        stepDepth = 0;
        stepAltitude = slashStep <= 3 ? 13 : -13;
    }

    /**
     * Example for 'E': 0 on takeoff, then 10 per step; an in-place jump drifts 10 only when
     * turnPending is set.
     */
    public int jumpDeltaX() {
        int dx;
        if (jumpDirection == 'C') {
            if (turnPending) {
                dx = jumpStep == 0 ? 0 : 10;
            } else {
                dx = 0;
            }
        } else if (jumpDirection != 'N' && jumpDirection != 'S') {
            dx = jumpStep == 0 ? 0 : 10;
        } else {
            dx = 0;
        }
        return dx;
    }

    /**
     * N and S jumps move 12 in depth on the takeoff step only.
     */
    public int jumpDeltaY() {
        int dDepth;
        if (jumpDirection == 'C') {
            dDepth = 0;
        } else if (jumpDirection == 'N') {
            if (jumpStep == 0) {
                dDepth = 12;
            } else {
                dDepth = 0;
            }
        } else if (jumpDirection == 'S') {
            if (jumpStep == 0) {
                dDepth = -12;
            } else {
                dDepth = 0;
            }
        } else {
            dDepth = 0;
        }
        return dDepth;
    }

    /**
     * In place: 0 on takeoff, +18 on steps 1 to 3, then -20, -22 and so on. Directional jumps
     * start falling on step 1 with -18, then -20, -22 and so on.
     */
    public int jumpDeltaZ() {
        int dAltitude;
        if (jumpDirection == 'C') {
            if (jumpStep == 0) {
                dAltitude = 0;
            } else if (jumpStep <= 3) {
                dAltitude = 18;
            } else {
                dAltitude = -18 - (jumpStep - 3) * 2;
            }
        } else if (jumpStep == 0) {
            dAltitude = 0;
        } else {
            dAltitude = -18 - (jumpStep - 1) * 2;
        }
        return dAltitude;
    }

    /**
     * Compares the move's direction with the edge of the platform below. Once the front point is
     * past that edge, resolveLanding decides. If only the foot is past, the actor steps onto the
     * next platform when falling would take it below that platform's ground height; in every other
     * case resolveLanding decides as well.
     */
    public void resolveFall(int fall, boolean backwards) {
        int below = platformBelow(centerX(), depth + stepDepth, 999);
        int edge = getPlatformTargetX(below, this.facing, centerX(), depth + stepDepth);
        int foot = footX();
        int front = frontX();
        if (isPast(moveDirection(backwards), front, edge)) {
            resolveLanding(fall);
        } else if (isPast(moveDirection(backwards), foot, edge)) {
            int next = findNextPlatform(below, foot, false);
            int ground = groundAltitude(next, foot, depth + stepDepth);
            if (altitude + fall < ground) {
                stepAltitude = ground - altitude;
                platformId = next;
            } else {
                resolveLanding(fall);
            }
        } else {
            resolveLanding(fall);
        }
    }

    /**
     * For sideways jumps, a platform under the front point is landed on at the foot point. When
     * the front is blocked, the back point is tried; if that fails, x motion is cancelled and the
     * actor drops straight down. Depth jumps drop at the centre point.
     */
    public void resolveLanding(int fall) {
        if (jumpDirection != 'N' && jumpDirection != 'S') {
            int below = platformBelow(frontX(), depth + stepDepth, fall);
            if (below >= 0) {
                int foot = footX();
                int back = getFrontOffsetX();
                if (isOnPlatform(below, foot, depth + stepDepth)) {
                    stepAltitude = groundAltitude(below, foot, depth + stepDepth) - altitude;
                    platformId = below;
                } else if (isBlockedAhead(below, frontX(), facing)) {
                    if (isOnPlatform(below, back, depth + stepDepth)) {
                        stepAltitude = groundAltitude(below, back, depth + stepDepth) - altitude;
                        platformId = below;
                    } else {
                        this.stepX = 0;
                        dropOnto(footX(), depth + stepDepth, fall);
                    }
                } else {
                    dropOnto(footX(), depth + stepDepth, fall);
                }
            } else {
                dropOnto(footX(), depth + stepDepth, fall);
            }
        } else {
            dropOnto(centerX(), depth + stepDepth, fall);
        }
    }

    /**
     * backwards reverses facing; for backwards, a facing other than 'E' or 'W' gives 'E'.
     */
    public char moveDirection(boolean backwards) {
        char dir = 'E';
        if (!backwards) {
            dir = facing;
        } else if (facing == 'E') {
            dir = 'W';
        } else if (facing == 'W') {
            dir = 'E';
        }
        return dir;
    }

    /**
     * mapData columns 0 and 2 are the platform's left and right x. A point past the edge in the
     * direction of travel asks findConnectedPlatform for the neighbour; otherwise the same
     * platform is returned. The result stays -1 when facing is neither 'E' nor 'W'.
     */
    public int findNextPlatform(int platform, int x, boolean backwards) {
        int next = -1;
        if (!backwards) {
            if (facing == 'E') {
                if (x > level.mapData[platform][2]) {
                    next = findConnectedPlatform(platform, 'E', centerX(), rearX(), depth, this.stepX, stepDepth);
                } else {
                    next = platform;
                }
            } else if (facing == 'W') {
                if (x < level.mapData[platform][0]) {
                    next = findConnectedPlatform(platform, 'W', centerX(), rearX(), depth, this.stepX, stepDepth);
                } else {
                    next = platform;
                }
            }
        } else if (facing == 'W') {
            if (x > level.mapData[platform][2]) {
                next = findConnectedPlatform(platform, 'E', centerX(), rearX(), depth, this.stepX, stepDepth);
            } else {
                next = platform;
            }
        } else if (facing == 'E') {
            if (x < level.mapData[platform][0]) {
                next = findConnectedPlatform(platform, 'W', centerX(), rearX(), depth, this.stepX, stepDepth);
            } else {
                next = platform;
            }
        }
        return next;
    }

    /**
     * A platform found below is landed on; -1 means free fall by the whole amount. Any other
     * negative result leaves stepAltitude and platformId as they were.
     */
    public void dropOnto(int x, int atDepth, int fall) {
        int below = platformBelow(x, atDepth, fall);
        if (below >= 0) {
            this.stepAltitude = groundAltitude(below, x, atDepth) - altitude;
            platformId = below;
        } else if (below == -1) {
            this.stepAltitude = fall;
            platformId = -1;
        }
    }

    /**
     * True when the actor's left edge is at least 30 left of level.viewLeft; example: viewLeft 100
     * and minX 60.
     */
    public boolean canAdvanceWest() {
        if (level.viewLeft - minX() >= 30) {
            return true;
        }
        return false;
    }

    /**
     * True when the actor's right edge reaches 10 or more past level.viewRight.
     */
    public boolean canAdvanceEast() {
        if (maxX() - level.viewRight >= 10) {
            return true;
        }
        return false;
    }

    /**
     * Depth directions count as facing, since turning applies only to 'E' and 'W'.
     */
    public boolean isFacing(char dir) {
        if (dir != 'N' && dir != 'S') {
            if (facing == dir) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the first climb link the actor can take in dir, or -1; kinds without blockFrames2
     * never climb. Types 0 and 1 need the exact depth and the centre within the link's x span
     * [2]..[3]. Types 2 to 5 need depth within [2]..[3] and the link's x [1] ahead within 16 (type
     * 2), 24 (types 3 and 4) or 6 (type 5).
     */
    public int findCollisionIndex(char dir) {
        if (blockFrames2 == null) {
            return -1;
        }
        int[][] links = (int[][]) level.climbLinks.elementAt(platformId);
        int length = links.length;
        for (int i = 0; i < length; i++) {
            if (links[i][0] == 0 && dir == 'N' && depth == links[i][1]) {
                if (centerX() >= links[i][2] && centerX() <= links[i][3]) {
                    return i;
                }
            } else if (links[i][0] == 1 && dir == 'S' && depth == links[i][1]) {
                if (centerX() >= links[i][2] && centerX() <= links[i][3]) {
                    return i;
                }
            } else if (links[i][0] == 2 && dir == 'E' && centerX() < links[i][1] && links[i][1] - centerX() <= 16) {
                if (depth >= links[i][2] && depth <= links[i][3]) {
                    return i;
                }
            } else if (links[i][0] == 3 && dir == 'W' && centerX() > links[i][1] && centerX() - links[i][1] <= 24) {
                if (depth >= links[i][2] && depth <= links[i][3]) {
                    return i;
                }
            } else if (links[i][0] == 4 && dir == 'W' && centerX() > links[i][1] && centerX() - links[i][1] <= 24) {
                if (depth >= links[i][2] && depth <= links[i][3]) {
                    return i;
                }
            } else if (links[i][0] == 5 && dir == 'E' && centerX() < links[i][1] && links[i][1] - centerX() <= 6 && depth >= links[i][2]
                    && depth <= links[i][3]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Checks in priority order: wall, neighbouring platform, jump, normal. It uses the same step
     * sizes as setWalkDelta (4 in depth, 6 in x relative to facing), and a neighbour found is kept
     * in connectedPlatformY for the step.
     */
    public String classifyPath(char dir) {
        if (dir == 'N') {
            if (isBlocked(platformId, dir, 0, 4)) {
                return "wall";
            }
            connectedPlatformY = findConnectedPlatform(platformId, dir, centerX(), rearX(), depth, 0, 4);
            if (connectedPlatformY >= 0) {
                return "connectedPlatform";
            }
            if (canJumpTo(dir, 0, 4)) {
                return "jump";
            }
        } else if (dir == 'S') {
            if (isBlocked(platformId, dir, 0, -4)) {
                return "wall";
            }
            connectedPlatformY = findConnectedPlatform(platformId, dir, centerX(), rearX(), depth, 0, -4);
            if (connectedPlatformY >= 0) {
                return "connectedPlatform";
            }
            if (canJumpTo(dir, 0, -4)) {
                return "jump";
            }
        } else {
            if (isBlocked(platformId, dir, facing == dir ? 6 : -6, 0)) {
                return "wall";
            }
            connectedPlatformY = findConnectedPlatform(platformId, dir, centerX(), rearX(), depth, facing == dir ? 6 : -6, 0);
            if (connectedPlatformY >= 0) {
                return "connectedPlatform";
            }
            if (canJumpTo(dir, facing == dir ? 6 : -6, 0)) {
                return "jump";
            }
        }
        return "normal";
    }

    /**
     * An exception while drawing is caught and kind and image printed, so it does not propagate
     * out of render. Kind 4 uses the trail drawing only for images 8 to 13. Other kinds draw the
     * body alone or with one or both overlays, as columns 0 and 4 of frameData dictate.
     */
    public void render(Graphics graphics) {
        try {
            if (kind == 4 && imageIndex >= 8 && imageIndex <= 13) {
                drawWeaponTrail(graphics);
            } else if (kind == 22) {
                drawRider(graphics);
            } else if (kind == 19) {
                drawGunner(graphics);
            } else if (kind != 17 && kind != 16) {
                if (frameData[imageIndex][0] == -1 && frameData[imageIndex][4] == -1) {
                    drawRegion(graphics, spriteImage, frameRects[imageIndex][0], frameRects[imageIndex][1], frameRects[imageIndex][2], frameRects[imageIndex][3], frameRects[imageIndex][4], frameRects[imageIndex][5], 'A');
                } else if (frameData[imageIndex][0] != -1 && frameData[imageIndex][4] == -1) {
                    loadPrimaryBox();
                    drawWithPrimary(graphics);
                } else if (frameData[imageIndex][0] == -1 && frameData[imageIndex][4] != -1) {
                    loadSecondBox();
                    drawWithSecond(graphics);
                } else {
                    loadPrimaryBox();
                    loadSecondBox();
                    drawWithBoth(graphics);
                }
            } else {
                drawFireActor(graphics);
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("btName:").append(kind).toString());
            System.out.println(new StringBuffer().append("iCurrentImageIndex:").append(imageIndex).toString());
        }
    }

    /**
     * frameData column 0 picks the boxTable row, and the destination and the behind flag come from
     * the frame row itself.
     */
    public void loadPrimaryBox() {
        primarySrcX = boxTable[frameData[imageIndex][0]][0];
        primarySrcY = boxTable[frameData[imageIndex][0]][1];
        primaryW = boxTable[frameData[imageIndex][0]][2];
        primaryH = boxTable[frameData[imageIndex][0]][3];
        primaryDstX = frameData[imageIndex][1];
        primaryDstY = frameData[imageIndex][2];
        primaryFlip = frameData[imageIndex][3] != 0;
    }

    public void loadSecondBox() {
        secondSrcX = boxTableAlt[frameData[imageIndex][4]][0];
        secondSrcY = boxTableAlt[frameData[imageIndex][4]][1];
        secondW = boxTableAlt[frameData[imageIndex][4]][2];
        secondH = boxTableAlt[frameData[imageIndex][4]][3];
        secondDstX = frameData[imageIndex][5];
        secondDstY = frameData[imageIndex][6];
        secondFlip = frameData[imageIndex][7] != 0;
    }

    /**
     * With behind true, the overlay is drawn first, so the body covers it.
     */
    public void drawPair(Graphics graphics, Image image, int srcX, int srcY, int width, int regionHeight, int dstX, int dstY, boolean behind) {
        if (behind) {
            drawRegion(graphics, image, srcX, srcY, width, regionHeight, dstX, dstY, 'A');
            drawRegion(graphics, spriteImage, frameRects[imageIndex][0], frameRects[imageIndex][1], frameRects[imageIndex][2], frameRects[imageIndex][3], frameRects[imageIndex][4], frameRects[imageIndex][5], 'A');
        } else {
            drawRegion(graphics, spriteImage, frameRects[imageIndex][0], frameRects[imageIndex][1], frameRects[imageIndex][2], frameRects[imageIndex][3], frameRects[imageIndex][4], frameRects[imageIndex][5], 'A');
            drawRegion(graphics, image, srcX, srcY, width, regionHeight, dstX, dstY, 'A');
        }
    }

    /**
     * The flag from frameData column 3 puts the overlay under the body when set.
     */
    public void drawWithPrimary(Graphics graphics) {
        if (primaryFlip) {
            drawRegion(graphics, spriteOverlay, primarySrcX, primarySrcY, primaryW, primaryH, primaryDstX, primaryDstY, 'A');
            drawRegion(graphics, spriteImage, frameRects[imageIndex][0], frameRects[imageIndex][1], frameRects[imageIndex][2], frameRects[imageIndex][3], frameRects[imageIndex][4], frameRects[imageIndex][5], 'A');
        } else {
            drawRegion(graphics, spriteImage, frameRects[imageIndex][0], frameRects[imageIndex][1], frameRects[imageIndex][2], frameRects[imageIndex][3], frameRects[imageIndex][4], frameRects[imageIndex][5], 'A');
            drawRegion(graphics, spriteOverlay, primarySrcX, primarySrcY, primaryW, primaryH, primaryDstX, primaryDstY, 'A');
        }
    }

    public void drawWithSecond(Graphics graphics) {
        if (secondFlip) {
            drawRegion(graphics, sprite, secondSrcX, secondSrcY, secondW, secondH, secondDstX, secondDstY, 'A');
            drawRegion(graphics, spriteImage, frameRects[imageIndex][0], frameRects[imageIndex][1], frameRects[imageIndex][2], frameRects[imageIndex][3], frameRects[imageIndex][4], frameRects[imageIndex][5], 'A');
        } else {
            drawRegion(graphics, spriteImage, frameRects[imageIndex][0], frameRects[imageIndex][1], frameRects[imageIndex][2], frameRects[imageIndex][3], frameRects[imageIndex][4], frameRects[imageIndex][5], 'A');
            drawRegion(graphics, sprite, secondSrcX, secondSrcY, secondW, secondH, secondDstX, secondDstY, 'A');
        }
    }

    /**
     * Layer order comes from the two flags: flagged overlays go beneath the body and unflagged
     * ones on top, with primary before second in each group; shakeOffset moves all three by the
     * same amount.
     */
    public void drawWithBoth(Graphics graphics) {
        if (primaryFlip && secondFlip) {
            drawRegion(graphics, spriteOverlay, primarySrcX, primarySrcY, primaryW, primaryH, primaryDstX, primaryDstY + shakeOffset, 'A');
            drawRegion(graphics, sprite, secondSrcX, secondSrcY, secondW, secondH, secondDstX, secondDstY + shakeOffset, 'A');
            drawRegion(graphics, spriteImage, frameRects[imageIndex][0], frameRects[imageIndex][1], frameRects[imageIndex][2], frameRects[imageIndex][3], frameRects[imageIndex][4], frameRects[imageIndex][5] + shakeOffset, 'A');
        } else if (primaryFlip && !secondFlip) {
            drawRegion(graphics, spriteOverlay, primarySrcX, primarySrcY, primaryW, primaryH, primaryDstX, primaryDstY + shakeOffset, 'A');
            drawRegion(graphics, spriteImage, frameRects[imageIndex][0], frameRects[imageIndex][1], frameRects[imageIndex][2], frameRects[imageIndex][3], frameRects[imageIndex][4], frameRects[imageIndex][5] + shakeOffset, 'A');
            drawRegion(graphics, sprite, secondSrcX, secondSrcY, secondW, secondH, secondDstX, secondDstY + shakeOffset, 'A');
        } else if (!primaryFlip && secondFlip) {
            drawRegion(graphics, sprite, secondSrcX, secondSrcY, secondW, secondH, secondDstX, secondDstY + shakeOffset, 'A');
            drawRegion(graphics, spriteImage, frameRects[imageIndex][0], frameRects[imageIndex][1], frameRects[imageIndex][2], frameRects[imageIndex][3], frameRects[imageIndex][4], frameRects[imageIndex][5] + shakeOffset, 'A');
            drawRegion(graphics, spriteOverlay, primarySrcX, primarySrcY, primaryW, primaryH, primaryDstX, primaryDstY + shakeOffset, 'A');
        } else if (!primaryFlip && !secondFlip) {
            drawRegion(graphics, spriteImage, frameRects[imageIndex][0], frameRects[imageIndex][1], frameRects[imageIndex][2], frameRects[imageIndex][3], frameRects[imageIndex][4], frameRects[imageIndex][5] + shakeOffset, 'A');
            drawRegion(graphics, spriteOverlay, primarySrcX, primarySrcY, primaryW, primaryH, primaryDstX, primaryDstY + shakeOffset, 'A');
            drawRegion(graphics, sprite, secondSrcX, secondSrcY, secondW, secondH, secondDstX, secondDstY + shakeOffset, 'A');
        }
    }

    /**
     * Draws only height - (groundLevel - altitude) rows of the frame. Example: height 60,
     * groundLevel 50 and altitude 30 draw 40 rows.
     */
    public void drawAtAltitude(Graphics graphics, int groundLevel) {
        drawRegion(graphics, spriteImage, frameRects[imageIndex][0], frameRects[imageIndex][1], frameRects[imageIndex][2], height - (groundLevel - altitude), frameRects[imageIndex][4], frameRects[imageIndex][5], 'A');
    }

    /**
     * In taunt, cast, strike, hit and exit states the rider is shifted by cornerOffsetsA for the
     * mount's current image; in states 24 and 27 it is drawn unshifted, and in any other state it
     * is not drawn.
     */
    public void drawRider(Graphics graphics) {
        if (state != 50 && state != 53 && state != 54 && state != 52 && state != 60) {
            if (state == 24) {
                drawRegion(graphics, spriteImage, frameRects[imageIndex][0], frameRects[imageIndex][1], frameRects[imageIndex][2], frameRects[imageIndex][3], frameRects[imageIndex][4], frameRects[imageIndex][5], 'A');
            } else if (state == 27) {
                drawRegion(graphics, spriteImage, frameRects[imageIndex][0], frameRects[imageIndex][1], frameRects[imageIndex][2], frameRects[imageIndex][3], frameRects[imageIndex][4], frameRects[imageIndex][5], 'A');
            }
        } else {
            drawRegion(graphics, spriteImage, frameRects[imageIndex][0], frameRects[imageIndex][1], frameRects[imageIndex][2], frameRects[imageIndex][3], frameRects[imageIndex][4] + cornerOffsetsA[companion.imageIndex][0], frameRects[imageIndex][5] + cornerOffsetsA[companion.imageIndex][1],
                    'A');
        }
        if (state == 54 && hitStep == 1) {
            drawRegion(graphics, level.riderFlashImage, hitEffectRects[strikeIndex][0], 0, 12, 12, hitEffectRects[strikeIndex][2] + cornerOffsetsA[companion.imageIndex][0], hitEffectRects[strikeIndex][3] + cornerOffsetsA[companion.imageIndex][1], 'A');
        }
    }

    /**
     * On the first fire frame, a 12 by 12 region of the effect image is drawn when the image is 18
     * or 26.
     */
    public void drawFireActor(Graphics graphics) {
        drawRegion(graphics, spriteImage, frameRects[imageIndex][0], frameRects[imageIndex][1], frameRects[imageIndex][2], frameRects[imageIndex][3], frameRects[imageIndex][4], frameRects[imageIndex][5], 'A');
        if (state == 57 && fireStep == 1) {
            if (imageIndex == 18) {
                drawRegion(graphics, level.effectImage, 36, 0, 12, 12, 14, 36, 'A');
            } else if (imageIndex == 26) {
                drawRegion(graphics, level.effectImage, 72, 0, 12, 12, 32, 25, 'A');
            }
        }
    }

    /**
     * Like drawRider, but the gunner is drawn in every state and shifted by cornerOffsetsB only in
     * taunt, strike and hit.
     */
    public void drawGunner(Graphics graphics) {
        if (state != 50 && state != 53 && state != 54) {
            drawRegion(graphics, spriteImage, frameRects[imageIndex][0], frameRects[imageIndex][1], frameRects[imageIndex][2], frameRects[imageIndex][3], frameRects[imageIndex][4], frameRects[imageIndex][5], 'A');
        } else {
            drawRegion(graphics, spriteImage, frameRects[imageIndex][0], frameRects[imageIndex][1], frameRects[imageIndex][2], frameRects[imageIndex][3], frameRects[imageIndex][4] + cornerOffsetsB[companion.imageIndex][0], frameRects[imageIndex][5] + cornerOffsetsB[companion.imageIndex][1], 'A');
        }
        if (state == 54 && hitStep == 1) {
            drawRegion(graphics, level.effectImage, hitEffectRectsB[strikeIndex][0], 0, 12, 12, hitEffectRectsB[strikeIndex][2] + cornerOffsetsB[companion.imageIndex][0], hitEffectRectsB[strikeIndex][3] + cornerOffsetsB[companion.imageIndex][1], 'A');
        }
    }

    /**
     * Blade trail from overlay image 3, drawn behind the body. Images 8, 9, 11 and 12 alternate
     * two trail pieces by step, while images 10 and 13 slide a 60-wide piece out and back. Example
     * for image 10: steps 11 and 17 put it at x 15, steps 12 and 16 at 27, steps 13 and 15 at 39,
     * and step 14 at 50.
     */
    public void drawWeaponTrail(Graphics graphics) {
        Image image = level.overlayImages[3];
        if (imageIndex == 8) {
            if (jabStep != 1 && jabStep != 5 && jabStep != 9) {
                if (jabStep == 2 || jabStep == 6 || jabStep == 10) {
                    drawPair(graphics, image, 80, 0, 23, 14, -7, 8, true);
                }
            } else {
                drawPair(graphics, image, 55, 0, 23, 13, -6, 0, true);
            }
        } else if (imageIndex == 9) {
            if (jabStep != 3 && jabStep != 7) {
                if (jabStep == 4 || jabStep == 8) {
                    drawPair(graphics, image, 33, 0, 21, 13, 29, -1, true);
                }
            } else {
                drawPair(graphics, image, 11, 0, 22, 14, 29, 8, true);
            }
        } else if (imageIndex == 10) {
            if (jabStep != 11 && jabStep != 17) {
                if (jabStep != 12 && jabStep != 16) {
                    if (jabStep != 13 && jabStep != 15) {
                        if (jabStep == 14) {
                            drawPair(graphics, image, 0, 15, 60, 11, 50, 16, true);
                        }
                    } else {
                        drawPair(graphics, image, 0, 15, 60, 11, 39, 16, true);
                    }
                } else {
                    drawPair(graphics, image, 0, 15, 60, 11, 27, 16, true);
                }
            } else {
                drawPair(graphics, image, 0, 15, 60, 11, 15, 16, true);
            }
        } else if (imageIndex == 11) {
            if (comboStep != 1 && comboStep != 5 && comboStep != 9) {
                if (comboStep == 2 || comboStep == 6 || comboStep == 10) {
                    drawPair(graphics, image, 80, 0, 23, 14, -2, 23, true);
                }
            } else {
                drawPair(graphics, image, 55, 0, 23, 13, 0, 13, true);
            }
        } else if (imageIndex == 12) {
            if (comboStep != 3 && comboStep != 7) {
                if (comboStep == 4 || comboStep == 8) {
                    drawPair(graphics, image, 33, 0, 21, 13, 35, 14, true);
                }
            } else {
                drawPair(graphics, image, 11, 0, 22, 14, 35, 22, true);
            }
        } else if (imageIndex == 13) {
            if (comboStep != 11 && comboStep != 17) {
                if (comboStep != 12 && comboStep != 16) {
                    if (comboStep != 13 && comboStep != 15) {
                        if (comboStep == 14) {
                            drawPair(graphics, image, 0, 15, 60, 11, 49, 29, true);
                        }
                    } else {
                        drawPair(graphics, image, 0, 15, 60, 11, 38, 29, true);
                    }
                } else {
                    drawPair(graphics, image, 0, 15, 60, 11, 26, 29, true);
                }
            } else {
                drawPair(graphics, image, 0, 15, 60, 11, 14, 29, true);
            }
        }
    }

    /**
     * Uses the same step tests as drawWeaponTrail, so the box set on each frame follows the blade
     * drawn; on image 10 the first argument grows 42, 54, 66, 77 in step with the trail.
     */
    public void updateWeaponHitbox() {
        if (imageIndex == 8) {
            if (jabStep == 1 || jabStep == 5 || jabStep == 9 || jabStep == 2 || jabStep == 6 || jabStep == 10) {
                setHitboxes(0, 0, 0, 0, 12, 6, 14, 54);
            }
        } else if (imageIndex == 9) {
            if (jabStep == 3 || jabStep == 7 || jabStep == 4 || jabStep == 8) {
                setHitboxes(0, 0, 0, 0, 12, 6, 14, 54);
            }
        } else if (imageIndex == 10) {
            if (jabStep != 11 && jabStep != 17) {
                if (jabStep != 12 && jabStep != 16) {
                    if (jabStep != 13 && jabStep != 15) {
                        if (jabStep == 14) {
                            setHitboxes(77, 10, 30, 20, 14, 6, 14, 54);
                        }
                    } else {
                        setHitboxes(66, 10, 30, 20, 14, 6, 14, 54);
                    }
                } else {
                    setHitboxes(54, 10, 30, 20, 14, 6, 14, 54);
                }
            } else {
                setHitboxes(42, 10, 30, 20, 14, 6, 14, 54);
            }
        } else if (imageIndex == 11) {
            if (comboStep == 1 || comboStep == 5 || comboStep == 9 || comboStep == 2 || comboStep == 6 || comboStep == 10) {
                setHitboxes(0, 0, 0, 0, 12, 20, 14, 40);
            }
        } else if (imageIndex == 12) {
            if (comboStep == 3 || comboStep == 7 || comboStep == 4 || comboStep == 8) {
                setHitboxes(0, 0, 0, 0, 12, 20, 14, 40);
            }
        } else if (imageIndex == 13) {
            if (comboStep != 11 && comboStep != 17) {
                if (comboStep != 12 && comboStep != 16) {
                    if (comboStep != 13 && comboStep != 15) {
                        if (comboStep == 14) {
                            setHitboxes(75, 25, 30, 20, 12, 20, 14, 40);
                        }
                    } else {
                        setHitboxes(64, 25, 30, 20, 12, 20, 14, 40);
                    }
                } else {
                    setHitboxes(52, 25, 30, 20, 12, 20, 14, 40);
                }
            } else {
                setHitboxes(40, 25, 30, 20, 12, 20, 14, 40);
            }
        }
    }

    /**
     * Every enemy at the same depth whose hurt box meets this attack box receives onHit, so one
     * swing can hit several; kinds 0 and 22 are skipped. Each hit tries to play sound 0, and
     * lastTarget records the first enemy hit.
     */
    public void hitEnemies(String attack) {
        int size = this.level.actors.size();
        boolean targetMarked = false;
        for (int n = 0; n < size; n++) {
            PlayerActor other = (PlayerActor) this.level.actors.elementAt(n);
            if (other.kind != 0 && other.kind != 22 && depth == other.depth && !this.level.isEmptySize(attackBox[2], attackBox[3])
                    && !this.level.isEmptySize(other.hurtBox[2], other.hurtBox[3]) && this.level.intersects(attackBox[0], attackBox[1], attackBox[2], attackBox[3],
                    other.hurtBox[0], other.hurtBox[1], other.hurtBox[2], other.hurtBox[3])) {
                ((BattleActor) other).onHit(attack);
                // The sound is skipped while either other hit sound reports state 400; one in
                // state 300 is deallocated before playing.
                if (!this.level.paused && this.level.soundOn && this.level.hitSound1.getState() != 400 && this.level.hitSound2.getState() != 400) {
                    if (this.level.hitSound1.getState() == 300) {
                        this.level.hitSound1.deallocate();
                    }
                    if (this.level.hitSound2.getState() == 300) {
                        this.level.hitSound2.deallocate();
                    }
                    this.level.playSound(0);
                }
                if (!targetMarked) {
                    this.level.lastTarget = (BattleActor) other;
                    targetMarked = true;
                }
            }
        }
    }

    /**
     * Only the player can be hit, and only at the same depth with both boxes non-empty and
     * overlapping; hitSoundIndex picks which of three sounds plays, and -1 plays none.
     */
    public void hitPlayer(String attack) {
        BattleActor player = this.level.player;
        if (depth == player.depth && !isBoxEmpty(0) && !player.isBoxEmpty(1) && this.level.intersects(attackBox[0], attackBox[1], attackBox[2], attackBox[3], player.hurtBox[0],
                player.hurtBox[1], player.hurtBox[2], player.hurtBox[3])) {
            player.onHit(attack);
            int sound = hitSoundIndex();
            if (!this.level.paused && this.level.soundOn) {
                if (sound == 0) {
                    if (this.level.hitSound1.getState() != 400 && this.level.hitSound2.getState() != 400) {
                        if (this.level.hitSound1.getState() == 300) {
                            this.level.hitSound1.deallocate();
                        }
                        if (this.level.hitSound2.getState() == 300) {
                            this.level.hitSound2.deallocate();
                        }
                        this.level.playSound(0);
                    }
                } else if (sound == 1) {
                    if (this.level.hitSound0.getState() != 400 && this.level.hitSound2.getState() != 400) {
                        if (this.level.hitSound0.getState() == 300) {
                            this.level.hitSound0.deallocate();
                        }
                        if (this.level.hitSound2.getState() == 300) {
                            this.level.hitSound2.deallocate();
                        }
                        this.level.playSound(1);
                    }
                } else if (sound == 2 && this.level.hitSound0.getState() != 400 && this.level.hitSound1.getState() != 400) {
                    if (this.level.hitSound0.getState() == 300) {
                        this.level.hitSound0.deallocate();
                    }
                    if (this.level.hitSound1.getState() == 300) {
                        this.level.hitSound1.deallocate();
                    }
                    this.level.playSound(2);
                }
            }
        }
    }

    /**
     * Sound 0 for kinds 4, 7, 14, 21, 25 and 27 to 29; 1 for kinds 2, 6, 10, 11 and 20; 2 for
     * kinds 1, 12 and 13. Kinds 3, 5, 8, 9, 26 and 30 vary by state, and any other kind gives -1.
     */
    public int hitSoundIndex() {
        int sound = -1;
        if (kind == 1) {
            sound = 2;
        } else if (kind == 2) {
            sound = 1;
        } else if (kind == 3) {
            if (state == 13) {
                sound = 2;
            } else {
                sound = 1;
            }
        } else if (kind == 4) {
            sound = 0;
        } else if (kind == 5) {
            if (state == 35) {
                sound = 2;
            } else if (state == 36) {
                sound = 0;
            } else {
                sound = 1;
            }
        } else if (kind == 6) {
            sound = 1;
        } else if (kind == 7) {
            sound = 0;
        } else if (kind == 8) {
            if (state == 30) {
                sound = 2;
            } else {
                sound = 0;
            }
        } else if (kind == 9) {
            if (state == 30) {
                sound = 1;
            } else {
                sound = 0;
            }
        } else if (kind != 10 && kind != 11) {
            if (kind != 12 && kind != 13) {
                if (kind == 14) {
                    sound = 0;
                } else if (kind == 20) {
                    sound = 1;
                } else if (kind != 21 && kind != 25) {
                    if (kind == 26) {
                        if (state == 13) {
                            sound = 2;
                        } else if (state == 33) {
                            sound = 0;
                        } else {
                            sound = 1;
                        }
                    } else if (kind != 27 && kind != 28 && kind != 29) {
                        if (kind == 30) {
                            if (state == 34) {
                                sound = 0;
                            } else {
                                sound = 2;
                            }
                        }
                    } else {
                        sound = 0;
                    }
                } else {
                    sound = 0;
                }
            } else {
                sound = 2;
            }
        } else {
            sound = 1;
        }
        return sound;
    }

    /**
     * Part of resetNavigation; -999 marks the points unset.
     */
    public void resetTarget() {
        lastRouteKey = -1;
        targetY = -999;
        targetX = -999;
        probeY = -999;
        probeX = -999;
        stuckCount = 0;
    }

    public void clearRouteKeys() {
        int length = routeKeys.length;
        for (int i = 0; i < length; i++) {
            routeKeys[i] = -1;
        }
    }

    public void resetGoal() {
        goalY = -999;
        goalX = -999;
    }

    public void clearVisited() {
        int length = this.visitedX.length;
        for (int i = 0; i < length; i++) {
            visitedY[i] = -999;
            visitedX[i] = -999;
        }
    }

    /**
     * Clears all the route state that navState 1 uses.
     */
    public void resetNavigation() {
        clearRouteKeys();
        resetTarget();
        resetGoal();
        clearVisited();
    }

    public void resetPatrol() {
        targetColumn = -999;
        rightBound = -999;
        leftBound = -999;
        stuckCount = 0;
    }

    /**
     * Clears whichever plan navState names and then returns it to 0; navState must be read before
     * it is zeroed.
     */
    public void resetNavTimers() {
        if (navState == 1) {
            resetNavigation();
        } else if (navState == 2) {
            resetPatrol();
        }
        navState = 0;
    }

    /**
     * True while a turn is in progress, or, before one starts, when the actor faces away from the
     * player ('E' while right of the player, 'W' while left of it), which makes the think methods
     * turn it first.
     */
    public boolean isRouteActive() {
        if (level.player != null) {
            if (routeStep == 0) {
                if (facing == 'E') {
                    if (centerX() > level.player.centerX()) {
                        return true;
                    }
                } else if (facing == 'W' && centerX() < level.player.centerX()) {
                    return true;
                }
            } else if (routeStep < idleRoute.length) {
                return true;
            }
        }
        return false;
    }

    /**
     * False while the player is jumping (13), knocked up (20), slammed (28) or in state 27.
     */
    public boolean playerVulnerable() {
        int state = level.player.state;
        if (state != 13 && state != 20 && state != 28 && state != 27) {
            return true;
        }
        return false;
    }

    /**
     * findRoute uses this to avoid revisiting a platform already on the path.
     */
    public boolean hasRouteKey(int key) {
        int length = routeKeys.length;
        for (int i = 0; i < length; i++) {
            if (routeKeys[i] != -1 && routeKeys[i] == key) {
                return true;
            }
        }
        return false;
    }

    public boolean wasVisited(int x, int atDepth) {
        int length = visitedX.length;
        for (int i = 0; i < length && visitedX[i] != -999; i++) {
            if (x == visitedX[i] && atDepth == visitedY[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * A spot is free when it is on the platform, not yet visited, and clear of obstacles at x and
     * at x plus and minus half of rightExtent - leftExtent. Example: extents 10 and 40 test x -
     * 15, x and x + 15.
     */
    public boolean isFreeSpot(int platform, int x, int atDepth) {
        if (isOnPlatform(platform, x, atDepth) && !isObstacleAt(platform, x, atDepth) && !wasVisited(x, atDepth) && !isObstacleAt(platform, x + (rightExtent - leftExtent) / 2, atDepth)
                && !isObstacleAt(platform, x - (rightExtent - leftExtent) / 2, atDepth)) {
            return true;
        }
        return false;
    }

    // snaps an x coordinate onto the 6-pixel walking grid in the given direction
    public int snapColumn(int x, char dir) {
        // The grid is centerX plus multiples of 6, and an odd remainder steps to the next grid
        // point above ('>') or below ('<'). Example with centerX 101: x 100 gives remainder 1, so
        // 101 for '>' and 95 for '<'; x 104 gives -3, so 107 for '>' and 101 for '<'.
        int snapped = 0;
        int remainder;
        if (x % 2 == 0) {
            remainder = (centerX() - x) % 6;
        } else {
            remainder = (centerX() - x + 1) % 6;
        }
        if (dir == '>') {
            switch (remainder) {
                case -5:
                    snapped = x + 1;
                    break;
                case -3:
                    snapped = x + 3;
                    break;
                case -1:
                    snapped = x + 5;
                    break;
                case 1:
                    snapped = x + 1;
                    break;
                case 3:
                    snapped = x + 3;
                    break;
                case 5:
                    snapped = x + 5;
                    break;
                default:
                    break;
            }
        } else if (dir == '<') {
            switch (remainder) {
                case -5:
                    snapped = x - 5;
                    break;
                case -3:
                    snapped = x - 3;
                    break;
                case -1:
                    snapped = x - 1;
                    break;
                case 1:
                    snapped = x - 5;
                    break;
                case 3:
                    snapped = x - 3;
                    break;
                case 5:
                    snapped = x - 1;
                    break;
                default:
                    break;
            }
        }
        return snapped;
    }

    // snaps a depth onto the 4-pixel walking grid in the given direction
    public int snapRow(int row, char dir) {
        // Grid rows are depth plus multiples of 4. Example with depth 42: row 45 gives -3, so 46
        // for '>' and 42 for '<'.
        int snapped = 0;
        if (dir == '>') {
            switch ((depth - row) % 4) {
                case -3:
                    snapped = row + 1;
                    break;
                case -1:
                    snapped = row + 3;
                    break;
                case 1:
                    snapped = row + 1;
                    break;
                case 3:
                    snapped = row + 3;
                    break;
                default:
                    break;
            }
        } else if (dir == '<') {
            switch ((depth - row) % 4) {
                case -3:
                    snapped = row - 3;
                    break;
                case -1:
                    snapped = row - 1;
                    break;
                case 1:
                    snapped = row - 3;
                    break;
                case 3:
                    snapped = row - 1;
                    break;
                default:
                    break;
            }
        }
        return snapped;
    }

    public int manhattan(int x1, int y1, int x2, int y2) {
        return Math.abs(x1 - x2) + Math.abs(y1 - y2);
    }

    /**
     * Codes: 0 north (greater depth), 1 south, 2 west, 3 east, 4 north-west, 5 north-east, 6
     * south-west, 7 south-east; -1 when the centre is on the goal.
     */
    public int goalDirection() {
        int direction = -1;
        int x = centerX();
        if (goalX > x) {
            if (goalY > depth) {
                direction = 5;
            } else if (goalY == depth) {
                direction = 3;
            } else if (goalY < depth) {
                direction = 7;
            }
        } else if (goalX == x) {
            if (goalY > depth) {
                direction = 0;
            } else if (goalY < depth) {
                direction = 1;
            }
        } else if (goalX < x) {
            if (goalY > depth) {
                direction = 4;
            } else if (goalY == depth) {
                direction = 2;
            } else if (goalY < depth) {
                direction = 6;
            }
        }
        return direction;
    }

    /**
     * Only straight moves are returned; '*' means the probe is diagonal to the centre or on it.
     */
    public char probeDirection() {
        char direction = '*';
        int x = centerX();
        if (probeX == x) {
            if (probeY > depth) {
                direction = 'N';
            } else if (probeY < depth) {
                direction = 'S';
            }
        } else if (probeY == depth) {
            if (probeX > x) {
                direction = 'E';
            } else if (probeX < x) {
                direction = 'W';
            }
        }
        return direction;
    }

    /**
     * A horizontal move keeps the depth and heads for goalX; a depth move keeps x and heads for
     * goalY.
     */
    public int goalXFor(char dir, int x) {
        return dir != 'N' && dir != 'S' ? goalX : x;
    }

    public int goalYFor(char dir, int y) {
        return dir != 'N' && dir != 'S' ? y : goalY;
    }

    /**
     * Each step is one 6-pixel column. Example: 3 steps from x 100 with 'W' gives 82, and with
     * 'E' gives 118.
     */
    public int offsetX(char dir, int steps, int x) {
        int result = 0;
        if (dir != 'N' && dir != 'S') {
            if (dir == 'W') {
                result = x - steps * 6;
            } else if (dir == 'E') {
                result = x + steps * 6;
            }
        } else {
            result = x;
        }
        return result;
    }

    /**
     * One 4-deep row per step; 'N' adds and 'S' subtracts.
     */
    public int offsetY(char dir, int steps, int y) {
        int result = 0;
        if (dir != 'W' && dir != 'E') {
            if (dir == 'N') {
                result = y + steps * 4;
            } else if (dir == 'S') {
                result = y - steps * 4;
            }
        } else {
            result = y;
        }
        return result;
    }

    public int routeKeyIndex(int key) {
        int length = routeKeys.length;
        for (int i = 0; i < length; i++) {
            if (routeKeys[i] == key) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The midpoint is snapped upward onto this actor's 6-pixel grid.
     */
    public int midColumn(int from, int to) {
        return snapColumn((from + to) / 2, '>');
    }

    /**
     * Picks bottom plus 4 times a number from 0 to rows - 1. Example: top 60 and bottom 40 give 5
     * rows and a result among 40, 44, 48, 52 and 56.
     */
    public int randomRow(int top, int bottom) {
        int rows = (top - bottom) / 4;
        return Math.abs(random.nextInt() % rows) * 4 + bottom;
    }

    /**
     * Sectors compare depth with the player's and use a 30-pixel x band. Deeper: 1 within the
     * band, 6 when more than 30 right of the player, 7 when more than 30 left. Same depth: 3 when
     * left of or level with the player, 2 when right. Shallower: 0, 4 and 5 in the same way.
     */
    public int playerSector() {
        int sector = -1;
        int x = centerX();
        int playerX = level.player.centerX();
        if (depth > level.player.depth) {
            if (Math.abs(x - playerX) <= 30) {
                sector = 1;
            } else if (x - playerX > 30) {
                sector = 6;
            } else if (playerX - x > 30) {
                sector = 7;
            }
        } else if (depth == level.player.depth) {
            if (x <= playerX) {
                sector = 3;
            } else if (x > playerX) {
                sector = 2;
            }
        } else if (depth < level.player.depth) {
            if (Math.abs(x - playerX) <= 30) {
                sector = 0;
            } else if (x - playerX > 30) {
                sector = 4;
            } else if (playerX - x > 30) {
                sector = 5;
            }
        }
        return sector;
    }

    /**
     * Walks up to 20 steps from the given point and keeps the first free one; if none is free the
     * probe stays unchanged.
     */
    public void searchProbe(char dir, int x, int y) {
        for (int steps = 1; steps <= 20; steps++) {
            int candidateX = offsetX(dir, steps, x);
            int candidateY = offsetY(dir, steps, y);
            if (isFreeSpot(platformId, candidateX, candidateY)) {
                setProbe(candidateX, candidateY);
                break;
            }
        }
    }

    public void setProbe(int probeX, int probeY) {
        this.probeX = probeX;
        this.probeY = probeY;
    }

    /**
     * Fills the first empty slot; with all 12 taken, the point is dropped.
     */
    public void markVisited(int x, int y) {
        int length = visitedX.length;
        for (int i = 0; i < length; i++) {
            if (visitedX[i] == -999) {
                visitedX[i] = x;
                visitedY[i] = y;
                break;
            }
        }
    }

    /**
     * Nothing happens while the player has no platform. A found route gives navState 1 only when
     * pickTarget succeeds; the goal is then the target when both stand on the same platform, or
     * the link toward the next platform otherwise. No route means patrol (navState 2).
     * patrolCounter advances only on a successful route plan.
     */
    public void planApproach() {
        resetNavigation();
        resetPatrol();
        if (level.player.platformId != -1) {
            if (findRoute(level.player.platformId, 0) != -1) {
                int sector;
                if (patrolCounter == 3) {
                    if (Math.abs(random.nextInt() % 2) == 0) {
                        sector = 2;
                    } else {
                        sector = 3;
                    }
                } else {
                    sector = Math.abs(random.nextInt() % 8);
                }
                if (pickTarget(sector) != -1) {
                    navState = 1;
                    patrolCounter++;
                    if (patrolCounter == 4) {
                        patrolCounter = 0;
                    }
                    // routeKeys[0] is the player's platform, so equality means this actor already
                    // stands on it.
                    if (platformId == routeKeys[0]) {
                        goalX = targetX;
                        goalY = targetY;
                    } else {
                        setGoalToward(routeKeys[routeKeyIndex(platformId) - 1]);
                    }
                    chooseProbe();
                }
            } else {
                navState = 2;
                planPatrol();
            }
        }
    }

    /**
     * Counts role-1 actors within 12 depth and under 50 in x of the player, this actor included
     * when it is one of them.
     */
    public int crowdCount() {
        int count = 0;
        int size = level.actors.size();
        for (int i = 0; i < size; i++) {
            PlayerActor other = (PlayerActor) level.actors.elementAt(i);
            if (other.role == 1 && Math.abs(other.depth - level.player.depth) <= 12 && Math.abs(other.centerX() - level.player.centerX()) < 50) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sectors 0 and 1 place the spot at the player's x, 2, 4 and 6 to the left by distance, 3, 5
     * and 7 to the right; 0, 4 and 5 lie deeper, 1, 6 and 7 shallower, 2 and 3 level. A crowd
     * above 2 spreads farther: distance 60, 90 or 120 and depth offset 12 to 20, instead of 0 to
     * 60 and 0 to 12. The spot is stored and 1 returned only when it is free and not the current
     * spot.
     */
    public int pickTarget(int sector) {
        int result = -1;
        int candidateX = 0;
        int depthOffset = 0;
        int crowd = crowdCount();
        int distance;
        if (sector != 0 && sector != 1) {
            distance = crowd > 2 ? 60 + Math.abs(random.nextInt() % 3) * 30 : Math.abs(random.nextInt() % 4) * 20;
        } else {
            distance = 0;
        }
        if (sector != 0 && sector != 4 && sector != 5) {
            if (sector != 1 && sector != 6 && sector != 7) {
                if (sector == 2 || sector == 3) {
                    depthOffset = 0;
                }
            } else {
                depthOffset = crowd > 2 ? -12 + Math.abs(random.nextInt() % 3) * -4 : Math.abs(random.nextInt() % 4) * -4;
            }
        } else {
            depthOffset = crowd > 2 ? 12 + Math.abs(random.nextInt() % 3) * 4 : Math.abs(random.nextInt() % 4) * 4;
        }
        if (sector != 0 && sector != 1) {
            if (sector != 2 && sector != 4 && sector != 6) {
                if (sector == 3 || sector == 5 || sector == 7) {
                    candidateX = snapColumn(level.player.centerX() + distance - 1, '>');
                }
            } else {
                candidateX = snapColumn(level.player.centerX() - distance - 1, '>');
            }
        } else {
            candidateX = snapColumn(level.player.centerX() + distance - 1, '>');
        }
        int candidateDepth = level.player.depth + depthOffset;
        if ((centerX() != candidateX || depth != candidateDepth) && isFreeSpot(level.player.platformId, candidateX, candidateDepth)) {
            targetX = candidateX;
            targetY = candidateDepth;
            lastRouteKey = level.player.platformId;
            result = 1;
        }
        return result;
    }

    /**
     * Patrol bounds are the middle half of the platform clipped to the current section. Example:
     * edges 0 and 400 give about 100 and 300 on the grid. Obstacles of type 2 or 3 whose x lies
     * between the bounds widen a depth band, and the patrol row goes past its top when the actor
     * is deeper, past its bottom when shallower, otherwise either at random.
     */
    public void planPatrol() {
        int left = Math.max(level.mapData[platformId][0], level.sectionBounds[level.sectionIndex][0]);
        int right = Math.min(level.mapData[platformId][2], level.sectionBounds[level.sectionIndex][1]);
        leftBound = snapColumn(left + (right - left) / 4, '<');
        rightBound = snapColumn(right - (right - left) / 4, '>');
        int[][] obstacles = (int[][]) level.wallList.elementAt(platformId);
        if (obstacles != null) {
            int top = this.depth;
            int bottom = this.depth;
            int length = obstacles.length;
            for (int i = 0; i < length; i++) {
                if ((obstacles[i][5] == 2 || obstacles[i][5] == 3) && obstacles[i][0] > leftBound && obstacles[i][0] < rightBound) {
                    if (obstacles[i][3] > top) {
                        top = obstacles[i][3];
                    }
                    if (obstacles[i][1] < bottom) {
                        bottom = obstacles[i][1];
                    }
                }
            }
            if (top != this.depth && bottom != this.depth) {
                if (this.depth > top) {
                    targetColumn = snapRow(top, '>');
                } else if (this.depth < bottom) {
                    targetColumn = snapRow(bottom, '<');
                } else {
                    targetColumn = Math.abs(random.nextInt() % 2) == 0 ? snapRow(top, '>') : snapRow(bottom, '<');
                }
            } else {
                targetColumn = this.depth;
            }
        } else {
            targetColumn = this.depth;
        }
    }

    // depth-first search over linked platforms; fills routeKeys with the path
    public int findRoute(int platform, int index) {
        // Each level writes its platform before searching and clears it on failure, so on success
        // routeKeys[0..found] is the path from the player's platform to this actor's, and found is
        // the index of this actor's platform. routeKeys must start cleared, as planApproach
        // ensures, because hasRouteKey treats any stored id as visited.
        int found = -1;
        routeKeys[index] = platform;
        if (platformId == platform) {
            found = index;
        } else {
            int[][] links = (int[][]) level.connections.elementAt(platform);
            if (links != null) {
                for (int[] link : links) {
                    int next = link[0];
                    if (!hasRouteKey(next)) {
                        found = findRoute(next, index + 1);
                        if (found != -1) {
                            break;
                        }
                    }
                }
            }
            if (found == -1) {
                routeKeys[index] = -1;
            }
        }
        return found;
    }

    /**
     * Link rows: [0] is the target platform, [1] and [3] an x span, [2] and [4] depths, and [5]
     * the type. Types 0 and 1 aim at the middle of the span at the link's depth; types 2 and 3 aim
     * at its x and a random row between [2] and [4].
     */
    public void setGoalToward(int target) {
        int[][] links = (int[][]) level.connections.elementAt(platformId);
        if (links != null) {
            int length = links.length;
            for (int i = 0; i < length; i++) {
                if (target == links[i][0]) {
                    switch (links[i][5]) {
                        case 0:
                            goalX = midColumn(snapColumn(links[i][1], '>'), snapColumn(links[i][3], '<'));
                            goalY = snapRow(links[i][2], '<');
                            break;
                        case 1:
                            goalX = midColumn(snapColumn(links[i][1], '>'), snapColumn(links[i][3], '<'));
                            goalY = snapRow(links[i][2], '>');
                            break;
                        case 2:
                            {
                                int top = snapRow(links[i][4], '<');
                                int bottom = snapRow(links[i][2], '>');
                                goalX = snapColumn(links[i][1], '>');
                                goalY = randomRow(top, bottom);
                                break;
                            }
                        case 3:
                            {
                                int top = snapRow(links[i][4], '<');
                                int bottom = snapRow(links[i][2], '>');
                                goalX = snapColumn(links[i][1], '<');
                                goalY = randomRow(top, bottom);
                                break;
                            }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * On the last platform of the route the goal is the target; otherwise a side link (type 2 or
     * 3) moves goalX to the link, and goalY becomes the current depth.
     */
    public void updateGoal() {
        if (platformId == lastRouteKey) {
            goalX = targetX;
            goalY = targetY;
        } else {
            // Index - 1 is the next platform toward the player.
            int target = routeKeys[routeKeyIndex(platformId) - 1];
            int[][] links = (int[][]) level.connections.elementAt(platformId);
            if (links != null) {
                int length = links.length;
                for (int i = 0; i < length; i++) {
                    if (target == links[i][0]) {
                        switch (links[i][5]) {
                            case 2:
                                goalX = snapColumn(links[i][1], '>');
                                break;
                            case 3:
                                goalX = snapColumn(links[i][1], '<');
                                break;
                            default:
                                break;
                        }
                    }
                }
                goalY = depth;
            }
        }
    }

    /**
     * A diagonal goal is split into one straight leg, choosing between the horizontal and the
     * depth leg; a straight goal is probed directly.
     */
    public void chooseProbe() {
        int x = centerX();
        int direction = goalDirection();
        if (direction == 4) {
            chooseBetween('W', 'N', x, depth);
        } else if (direction == 5) {
            chooseBetween('E', 'N', x, depth);
        } else if (direction == 6) {
            chooseBetween('W', 'S', x, depth);
        } else if (direction == 7) {
            chooseBetween('E', 'S', x, depth);
        } else {
            setProbe(goalX, goalY);
        }
    }

    /**
     * Prefers a free leg and picks at random when both are free; when neither is free, it searches
     * outward along one of them at random.
     */
    public void chooseBetween(char first, char second, int x, int y) {
        int firstX = goalXFor(first, x);
        int firstY = goalYFor(first, y);
        int secondX = goalXFor(second, x);
        int secondY = goalYFor(second, y);
        boolean firstFree = isFreeSpot(platformId, firstX, firstY);
        boolean secondFree = isFreeSpot(platformId, secondX, secondY);
        if (firstFree && secondFree) {
            if (Math.abs(random.nextInt() % 2) == 0) {
                setProbe(firstX, firstY);
            } else {
                setProbe(secondX, secondY);
            }
        } else if (firstFree) {
            setProbe(firstX, firstY);
        } else if (secondFree) {
            setProbe(secondX, secondY);
        } else if (Math.abs(random.nextInt() % 2) == 0) {
            searchProbe(first, x, y);
        } else {
            searchProbe(second, x, y);
        }
    }

    /**
     * Goes around a wall met in depth by trying 12 past its left or right edge at the current
     * depth, preferring the one closer to the goal (right on a tie). A goal directly west or east
     * is probed straight.
     */
    public void avoidVertical(int direction, int[][] obstacles, int index, int x, int y) {
        if (direction != 2 && direction != 3) {
            int leftX = snapColumn(getBoxX(obstacles[index]), '<') - 12;
            int rightX = snapColumn(getBoxRight(obstacles[index]), '>') + 12;
            boolean leftFree = isFreeSpot(platformId, leftX, y);
            boolean rightFree = isFreeSpot(platformId, rightX, y);
            if (leftFree && rightFree) {
                int leftDistance = manhattan(leftX, y, goalX, goalY);
                int rightDistance = manhattan(rightX, y, goalX, goalY);
                if (leftDistance >= rightDistance) {
                    setProbe(rightX, y);
                } else if (leftDistance < rightDistance) {
                    setProbe(leftX, y);
                }
            } else if (leftFree) {
                setProbe(leftX, y);
            } else if (rightFree) {
                setProbe(rightX, y);
            }
        } else {
            setProbe(goalX, goalY);
        }
    }

    /**
     * The same for a wall met sideways: tries its top or bottom row, the top on a tie; a goal
     * straight north or south is probed directly.
     */
    public void avoidHorizontal(int direction, int[][] obstacles, int index, int x, int y) {
        if (direction != 0 && direction != 1) {
            int bottomY = snapRow(getBoxBottom(obstacles[index]), '>');
            int topY = snapRow(getBoxTop(obstacles[index]), '<');
            boolean bottomFree = isFreeSpot(platformId, x, bottomY);
            boolean topFree = isFreeSpot(platformId, x, topY);
            if (bottomFree && topFree) {
                int bottomDistance = manhattan(x, bottomY, goalX, goalY);
                int topDistance = manhattan(x, topY, goalX, goalY);
                if (bottomDistance >= topDistance) {
                    setProbe(x, topY);
                } else if (bottomDistance < topDistance) {
                    setProbe(x, bottomY);
                }
            } else if (bottomFree) {
                setProbe(x, bottomY);
            } else if (topFree) {
                setProbe(x, topY);
            }
        } else {
            setProbe(goalX, goalY);
        }
    }

    /**
     * The local kind is the wall's type from column 5, not this actor's kind. Types 0 and 1 met in
     * depth and types 2 and 3 met sideways are gone around; types 4 to 7 are matched against dir
     * and the goal direction, probing either the goal or the point in line with it.
     */
    public void avoidObstacle(char dir, int index) {
        int x = centerX();
        int[][] obstacles = (int[][]) level.wallList.elementAt(platformId);
        int kind = obstacles[index][5];
        int direction = goalDirection();
        if (dir == 'N') {
            if (kind == 0) {
                avoidVertical(direction, obstacles, index, x, depth);
            } else if (kind == 4) {
                if (direction == 3) {
                    setProbe(goalX, goalY);
                } else if (direction == 5) {
                    setProbe(goalX, depth);
                }
            } else if (kind == 5) {
                if (direction == 2) {
                    setProbe(goalX, goalY);
                } else if (direction == 4) {
                    setProbe(goalX, depth);
                }
            }
        } else if (dir == 'S') {
            if (kind == 1) {
                avoidVertical(direction, obstacles, index, x, depth);
            } else if (kind == 6) {
                if (direction == 3) {
                    setProbe(goalX, goalY);
                } else if (direction == 7) {
                    setProbe(goalX, depth);
                }
            } else if (kind == 7) {
                if (direction == 2) {
                    setProbe(goalX, goalY);
                } else if (direction == 6) {
                    setProbe(goalX, depth);
                }
            }
        } else if (dir == 'W') {
            if (kind == 2) {
                avoidHorizontal(direction, obstacles, index, x, depth);
            } else if (kind == 4) {
                if (direction == 1) {
                    setProbe(goalX, goalY);
                } else if (direction == 6) {
                    setProbe(x, goalY);
                }
            } else if (kind == 6) {
                if (direction == 0) {
                    setProbe(goalX, goalY);
                } else if (direction == 4) {
                    setProbe(x, goalY);
                }
            }
        } else if (dir == 'E') {
            if (kind == 3) {
                avoidHorizontal(direction, obstacles, index, x, depth);
            } else if (kind == 5) {
                if (direction == 1) {
                    setProbe(goalX, goalY);
                } else if (direction == 7) {
                    setProbe(x, goalY);
                }
            } else if (kind == 7) {
                if (direction == 0) {
                    setProbe(goalX, goalY);
                } else if (direction == 5) {
                    setProbe(x, goalY);
                }
            }
        }
    }

    /**
     * Takes one step onto a side link: type 2 walks west and type 3 east, and other link types do
     * nothing.
     */
    public void stepToLink(int target) {
        int[][] links = (int[][]) level.connections.elementAt(platformId);
        if (links != null) {
            int length = links.length;
            for (int i = 0; i < length; i++) {
                if (target == links[i][0]) {
                    switch (links[i][5]) {
                        case 2:
                            tryMove('W', false);
                            return;
                        case 3:
                            tryMove('E', false);
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Turns the probe direction into the same trial step tryMove would make, with x relative to
     * facing. A wall in the way marks the spot as visited, re-aims the probe around it and tries
     * the new direction; each failed move adds to stuckCount. '*' tests a zero step.
     */
    public void stepNavigation() {
        char dir = probeDirection();
        int dx = 0;
        int dDepth = 0;
        switch (dir) {
            case 'E':
                if (facing == 'E') {
                    dx = 6;
                    dDepth = 0;
                    break;
                }
                if (facing == 'W') {
                    dx = -6;
                    dDepth = 0;
                }
                break;
            case 'N':
                dx = 0;
                dDepth = 4;
                break;
            case 'S':
                dx = 0;
                dDepth = -4;
                break;
            case 'W':
                if (facing == 'E') {
                    dx = -6;
                    dDepth = 0;
                    break;
                }
                if (facing == 'W') {
                    dx = 6;
                    dDepth = 0;
                }
                break;
            default:
                break;
        }
        int obstacle = findBlockingWall(platformId, dir, dx, dDepth);
        if (obstacle != -1) {
            markVisited(centerX(), depth);
            avoidObstacle(probeDirection(), obstacle);
            if (!tryMove(probeDirection(), false)) {
                stuckCount++;
            }
        } else {
            tryMove(dir, false);
        }
    }

    /**
     * Moves on every second tick only: first to the patrol row, then along it in the facing
     * direction; at a bound it plays the turn frame instead.
     */
    public void stepPatrol() {
        if (tickPhase == 0) {
            if (depth == targetColumn) {
                if (facing == 'E') {
                    if (centerX() >= rightBound) {
                        playRouteFrame();
                    } else {
                        tryMove('E', false);
                    }
                } else if (facing == 'W') {
                    if (centerX() <= leftBound) {
                        playRouteFrame();
                    } else {
                        tryMove('W', false);
                    }
                }
            } else if (depth > targetColumn) {
                tryMove('S', false);
            } else if (depth < targetColumn) {
                tryMove('N', false);
            }
        }
        tickPhase++;
        if (tickPhase == 2) {
            tickPhase = 0;
        }
    }

    public boolean facingPlayer() {
        if (facing == 'E' && level.player.facing == 'W' || facing == 'W' && level.player.facing == 'E') {
            return true;
        }
        return false;
    }

    /**
     * Kind 21's grab: with the player idle at the same depth, facing it and within 20 pixels, half
     * the time it drops its plan, bumps and slams the player to 58 pixels in front of itself.
     * Example facing 'E': posX 100 and a player at 115 give i = 43, so the player ends at 158.
     * Returns 1 when the grab fires.
     */
    public int tryCounter() {
        if (kind == 21 && facingPlayer() && level.player.state == 10 && depth == level.player.depth && Math.abs(random.nextInt() % 2) == 0) {
            int x = centerX();
            int playerX = level.player.centerX();
            if (facing == 'E' && x < playerX && playerX - x < 20 || facing == 'W' && x > playerX && x - playerX < 20) {
                resetNavTimers();
                endAction();
                advanceBumpAll();
                level.player.elseAdvance(facing == 'E' ? posX + 58 - level.player.posX : posX - 58 - level.player.posX);
                return 1;
            }
        }
        return 0;
    }

    /**
     * One decision per tick for ordinary fighters; each animated state ends when its counter
     * reaches its list length or a fixed count, and otherwise advances.
     */
    public void thinkDefault() {
        if (state == 10) {
            if (navState == 0) {
                // An idle actor first turns toward the player. After that, about one tick in ten
                // tries an attack; failing that roll, about one in eight plans an approach and
                // takes its first step.
                if (isRouteActive()) {
                    retryRoute();
                } else {
                    random.nextInt();
                    if (Math.abs(random.nextInt() % 10) == 0) {
                        int attack;
                        if ((attack = pickAttack()) != -1) {
                            performAttack(attack);
                        }
                    } else if (Math.abs(random.nextInt() % 8) == 0) {
                        planApproach();
                        if (navState == 1) {
                            stepNavigation();
                        } else if (navState == 2) {
                            stepPatrol();
                        }
                    }
                }
            } else if (navState == 2) {
                stepPatrol();
            }
        } else if (state == 11) {
            if (navState == 1) {
                if (isRouteActive()) {
                    retryRoute();
                } else {
                    // Six blocked probe moves end the walk.
                    if (stuckCount == 6) {
                        resetNavTimers();
                        endAction();
                        return;
                    }
                    int attack;
                    // An attack in range interrupts the walk one time in eight; otherwise kind 21
                    // may grab, and otherwise the walk goes on.
                    if ((attack = pickAttack()) != -1 && Math.abs(random.nextInt() % 8) == 0) {
                        resetNavTimers();
                        endAction();
                        performAttack(attack);
                    } else if (tryCounter() == 0) {
                        int x = centerX();
                        // Reaching the probe marks it visited. At the goal, reaching the target
                        // ends the walk; otherwise the actor steps onto the link and aims at the
                        // next platform's goal.
                        if (x == probeX && depth == probeY) {
                            markVisited(x, depth);
                            if (x == goalX && depth == goalY) {
                                if (x == targetX && depth == targetY) {
                                    resetNavTimers();
                                    endAction();
                                    return;
                                }
                                stepToLink(routeKeys[routeKeyIndex(platformId) - 1]);
                                updateGoal();
                                chooseProbe();
                            } else {
                                chooseProbe();
                                stepNavigation();
                            }
                        } else {
                            stepNavigation();
                        }
                    }
                }
            } else if (navState == 2) {
                // A patrol lasts until the player comes onto this platform.
                if (level.player.platformId == platformId) {
                    resetNavTimers();
                    endAction();
                } else {
                    stepPatrol();
                }
            }
        } else if (state == 13) {
            // A jump ends once a platform is under it; until then it keeps advancing with the
            // drift on.
            if (platformId >= 0) {
                endAction();
            } else {
                reactTo('C', true);
            }
        } else if (state == 16) {
            if (routeStep == idleRoute.length) {
                endAction();
            } else {
                retryRoute();
            }
        } else if (state == 20) {
            if (platformId >= 0) {
                endAction();
            } else {
                advanceAction();
            }
        } else if (state == 21) {
            if (flipStep == 2) {
                endAction();
            } else {
                advanceWait();
            }
        } else if (state == 22) {
            if (guardStep == spawnFrames.length) {
                endAction();
            } else {
                advanceSpawn();
            }
        } else if (state == 23) {
            // Counters 3 and 6 end the stun.
            if (crouchStep != 3 && crouchStep != 6) {
                onHit("selfRun");
            } else {
                endAction();
            }
        } else if (state == 27) {
            // State 27 lasts 20 ticks.
            if (idleStep == 20) {
                endAction();
            } else {
                advanceProjectile();
            }
        } else if (state == 30) {
            if (jabStep == jabFrames.length) {
                endAction();
            } else {
                advanceJabAll();
            }
        } else if (state == 31) {
            if (comboStep == comboFrames.length) {
                endAction();
            } else {
                advanceBlockAll();
            }
        } else if (state == 32) {
            if (highStep == highFrames.length) {
                endAction();
            } else {
                advanceSweepAll();
            }
        } else if (state == 33) {
            if (sweepStep == kickFrames.length) {
                endAction();
            } else {
                advanceKickAll();
            }
        } else if (state == 34) {
            if (bumpStep == bumpFrames.length) {
                endAction();
            } else {
                advanceBumpAll();
            }
        } else if (state == 35) {
            if (thrustStep == thrustFrames.length) {
                endAction();
            } else {
                advanceThrustAll();
            }
        } else if (state == 36) {
            if (slideStep == slideFrames.length) {
                endAction();
            } else {
                advanceSlideAll();
            }
        } else if (state == 37) {
            if (throwStep == throwFrames.length) {
                endAction();
            } else {
                advanceSpinAll();
            }
        } else if (state == 38) {
            if (rollStep == rollFrames.length) {
                endAction();
            } else {
                advanceRollAll();
            }
        } else if (state == 40) {
            if (mixStep == mixFrames.length) {
                endAction();
            } else {
                advanceMixAll();
            }
        }
    }

    /**
     * The mount drives itself only in its finish state, until it leaves the screen.
     */
    public void thinkShooter() {
        if (state == 59) {
            if (isOffScreen()) {
                endAction();
            } else {
                advanceFinishFrame();
            }
        }
    }

    /**
     * posX is shifted by level.scrollSpeed on each wave and drop tick, before the frame.
     */
    public void thinkWave() {
        if (state == 55) {
            posX += level.scrollSpeed;
            if (waveStep == waveFrames.length) {
                endAction();
            } else {
                advanceWaveFrame();
            }
        } else if (state == 25) {
            posX += level.scrollSpeed;
            if (dropStep == crouchFrames2.length) {
                endAction();
            } else {
                advanceLanding();
            }
        } else if (state == 27) {
            if (idleStep == 20) {
                endAction();
            } else {
                advanceProjectile();
            }
        }
    }

    public void thinkFire() {
        if (state == 26) {
            posX += level.scrollSpeed;
            if (landingStep == lowFrames.length) {
                endAction();
            } else {
                advanceFinishTick();
            }
        } else if (state == 57) {
            posX += level.scrollSpeed;
            if (fireStep == fireFrames.length) {
                endAction();
            } else {
                advanceFireFrame();
            }
        } else if (state == 27) {
            if (idleStep == 20) {
                endAction();
            } else {
                advanceProjectile();
            }
        }
    }

    /**
     * About one tick in twelve fires at the player's sector. Otherwise the gunner leaves when off
     * screen, setting mode 3 on itself and its mount, or keeps taunting in comboSide's direction.
     * A hit lasts until hitStep reaches 3.
     */
    public void thinkGunner() {
        if (state == 50) {
            if (Math.abs(random.nextInt() % 12) == 0) {
                advanceHit(playerSector(), comboSide == 2 ? 'E' : 'W');
            } else if (isOffScreen()) {
                mode = 3;
                companion.mode = 3;
            } else {
                tryTauntAt(comboSide == 2 ? 'E' : 'W');
            }
        } else if (state == 54) {
            if (hitStep == 3) {
                endAction();
            } else {
                advanceHit(strikeIndex, comboSide == 2 ? 'E' : 'W');
            }
        } else if (state == 24) {
            if (punchStep == punchFrames.length) {
                endAction();
            } else {
                advanceAfterHit();
            }
        } else if (state == 27) {
            if (idleStep == 20) {
                endAction();
            } else {
                advanceProjectile();
            }
        }
    }

    /**
     * Kind 31 waits idle and jabs about one tick in eight; otherwise about one tick in thirty it
     * retreats, which after 1500 ms respawns it at a new x.
     */
    public void thinkDropper() {
        if (state == 10) {
            if (isRouteActive()) {
                playRouteFrame();
            } else if (Math.abs(random.nextInt() % 8) == 0) {
                advanceJabAll();
            } else if (Math.abs(random.nextInt() % 30) == 0) {
                thinkState10Tick();
            }
        } else if (state == 30) {
            if (jabStep == jabFrames.length) {
                endAction();
            } else {
                advanceJabAll();
            }
        } else if (state == 17) {
            if (chargeStep == chargeFrames.length) {
                endAction();
            } else {
                continueCharge();
            }
        } else if (state == 18) {
            if (retreatStep == retreatFrames.length) {
                endAction();
            } else {
                thinkState10Tick();
            }
        } else if (state == 22) {
            if (guardStep == spawnFrames.length) {
                endAction();
            } else {
                advanceSpawn();
            }
        } else if (state == 27) {
            if (idleStep == 20) {
                endAction();
            } else {
                advanceProjectile();
            }
        }
    }

    /**
     * Any other kind, 0 and 22 included, runs thinkDefault.
     */
    public void tick() {
        switch (kind) {
            case 15:
                thinkWave();
                break;
            case 16:
                thinkFire();
                break;
            case 17:
                thinkFire();
                break;
            case 19:
                thinkGunner();
                break;
            case 23:
                thinkShooter();
                break;
            case 24:
                thinkShooter();
                break;
            case 31:
                thinkDropper();
                break;
            default:
                thinkDefault();
                break;
        }
    }

    /**
     * The script row is phaseTimer - scriptStart, so the script needs scriptEnd - scriptStart + 1
     * rows. Example: from 5 to 8 needs 4 rows.
     */
    public void updateFrame() {
        if (level.phaseTimer >= scriptStart && level.phaseTimer <= scriptEnd) {
            move(script[level.phaseTimer - scriptStart][0], script[level.phaseTimer - scriptStart][1], script[level.phaseTimer - scriptStart][2], script[level.phaseTimer - scriptStart][3], false);
        }
    }

    /**
     * The margins differ: 60 past viewRight and 100 before viewLeft.
     */
    public boolean isOffScreen() {
        if (posX <= level.viewRight + 60 && posX >= level.viewLeft - 100) {
            return false;
        }
        return true;
    }

    /**
     * Works only when both share the platform and depth and the player is not in state 20, 23, 27
     * or 28. Every window whose inclusive distance range holds the gap is a candidate, and one is
     * picked at random. Example: a gap of 25 with windows {30, 0, 30} and {33, 20, 50} picks 30 or
     * 33.
     */
    public int pickAttack() {
        byte attack = -1;
        if (platformId == level.player.platformId && depth == level.player.depth && level.player.state != 20 && level.player.state != 27 && level.player.state != 23
                && level.player.state != 28) {
            for (int i = 0; i < 5; i++) {
                inputBuffer[i] = -1;
            }
            int count = 0;
            int distance = Math.abs(centerX() - level.player.centerX());
            int length = hitWindows.length;
            for (int i = 0; i < length; i++) {
                if (distance >= hitWindows[i][1] && distance <= hitWindows[i][2]) {
                    inputBuffer[count] = hitWindows[i][0];
                    count++;
                }
            }
            if (count > 0) {
                attack = inputBuffer[Math.abs(random.nextInt() % count)];
            }
        }
        return attack;
    }

    /**
     * 13 is an in-place jump with forward drift; the other values start the attack of the same
     * state number.
     */
    public void performAttack(int attack) {
        switch (attack) {
            case 13:
                reactTo('C', true);
                break;
            case 30:
                advanceJabAll();
                break;
            case 31:
                advanceBlockAll();
                break;
            case 32:
                advanceSweepAll();
                break;
            case 33:
                advanceKickAll();
                break;
            case 34:
                advanceBumpAll();
                break;
            case 35:
                advanceThrustAll();
                break;
            case 36:
                advanceSlideAll();
                break;
            case 37:
                advanceSpinAll();
                break;
            case 38:
                advanceRollAll();
                break;
            case 40:
                advanceMixAll();
                break;
            default:
                break;
        }
    }

    /**
     * Returns the actor to a blank state for reuse: counters 0, navigation cleared, single-image
     * slots -1 and frame lists null, so a later enter starts from empty tables.
     */
    public void reset() {
        super.reset();
        health = 0;
        navState = 0;
        resetNavigation();
        resetPatrol();
        patrolCounter = 0;
        lastHitTime = 0L;
        idleTicks = 0;
        knockbackStep = 0;
        retreatStep = 0;
        chargeStep = 0;
        routeStep = 0;
        attackStep = 0;
        jumpStep = 0;
        slamStep = 0;
        idleStep = 0;
        landingStep = 0;
        dropStep = 0;
        punchStep = 0;
        crouchStep = 0;
        guardStep = 0;
        flipStep = 0;
        swingStep = 0;
        mixStep = 0;
        hitStep = 0;
        rollStep = 0;
        throwStep = 0;
        slideStep = 0;
        thrustStep = 0;
        bumpStep = 0;
        sweepStep = 0;
        highStep = 0;
        comboStep = 0;
        jabStep = 0;
        burstStep = 0;
        fireStep = 0;
        waveStep = 0;
        slashStep = 0;
        shootStep = 0;
        tauntStep = 0;
        tauntByte = -1;
        bounceFrame = -1;
        frameSlotByte = -1;
        primaryIndex = -1;
        idleRoute = null;
        blockFrames2 = null;
        runFrames = null;
        jumpFrames = null;
        turnFrames = null;
        walkFramesBytes = null;
        spinFrames = null;
        lowFrames = null;
        crouchFrames2 = null;
        punchFrames = null;
        spawnFrames = null;
        jumpKickFrames = null;
        tauntFrames = null;
        mixFrames = null;
        rollFrames = null;
        throwFrames = null;
        slideFrames = null;
        thrustFrames = null;
        bumpFrames = null;
        kickFrames = null;
        highFrames = null;
        comboFrames = null;
        jabFrames = null;
        castFramesAlt = null;
        castFrames = null;
        spellFrames = null;
        fireFrames = null;
        waveFramesAlt = null;
        waveFrames = null;
        hitFrames = null;
        strikeFrames = null;
        hitOffsetFrames = null;
        turnPending = false;
        airborne = false;
    }

    /**
     * Only the player is placed. Stages 2, 3 and 7 also choose a level section, and stages without
     * a case keep the current position.
     */
    public void placeAtStageStart() {
        if (kind == 0) {
            if (level.stageNumber == 1) {
                posX = 1700;
                depth = 42;
                altitude = 0;
                facing = 'E';
                platformId = 0;
                level.resetView();
            } else if (level.stageNumber == 2) {
                posX = 2200;
                depth = -50;
                altitude = 250;
                facing = 'E';
                platformId = 3;
                level.resetView();
                level.sectionIndex = 2;
                level.applySection();
            } else if (level.stageNumber == 3) {
                posX = 3100;
                depth = 2;
                altitude = 834;
                facing = 'E';
                platformId = 14;
                level.sectionIndex = 1;
                level.applySection();
                level.resetView();
            } else if (level.stageNumber == 5) {
                posX = 1664;
                depth = 96;
                altitude = 56;
                facing = 'E';
                platformId = 1;
                level.resetView();
            } else if (level.stageNumber == 6) {
                posX = 2600;
                depth = 26;
                altitude = 10;
                facing = 'E';
                platformId = 0;
                level.resetView();
            } else if (level.stageNumber == 7) {
                posX = 1200;
                depth = 162;
                altitude = 324;
                facing = 'E';
                platformId = 8;
                level.sectionIndex = 1;
                level.applySection();
                level.resetView();
            }
        }
    }
}
