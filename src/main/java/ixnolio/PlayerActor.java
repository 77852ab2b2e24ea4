/*
 * Models one actor on a layered map. It keeps a horizontal position, a depth into the scene, an
 * altitude above the ground and an 'E' or 'W' facing, and every x offset is mirrored by that
 * facing. Edge helpers turn the facing-relative extents into world x values. The collision queries
 * use those values against the shared level tables (connections, wallList, mapData, ceilings,
 * areaList, edges) to find a blocking wall, the section a step enters, or the nearest platform or
 * ceiling. move and showFrame apply frame offsets to the position, and showFrame then rebuilds the
 * attack and hurt boxes from that position; drawRegion maps it to screen space through level's
 * scroll values.
 */
package ixnolio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlayerActor {

    /**
     * Codes for the state field; reset stores -1 in state, outside this range.
     */
    static final int STATE_STAND = 0;
    static final int STATE_WALK = 1;
    static final int STATE_JUMP = 2;
    static final int STATE_FALL = 3;

    int mode;
    public static final byte ACTION_NONE = 0;
    public static final byte ACTION_RUN = 1;
    public static final byte ACTION_ATTACK = 2;
    public static final byte ACTION_HURT = 3;
    /**
     * Shared level data: every collision, ground and drawing method dereferences it, so it must be
     * assigned before any of them runs.
     */
    public MaskCanvas level;
    /**
     * 'E' or 'W'. For any other value the ternary helpers take the 'W' branch, move and showFrame
     * only change imageIndex, drawRegion draws nothing, and setHitboxes and setBodyBox leave the
     * boxes as they are.
     */
    public char facing;
    public int state;
    public int role;
    public byte kind;
    /**
     * posX is the horizontal coordinate, depth is the coordinate tested against the depth spans of
     * walls, connections and platforms, and altitude is the height tested against ground and
     * ceilings; drawRegion subtracts depth and altitude alike when placing the sprite.
     */
    public int posX;
    public int depth;
    public int altitude;
    /**
     * Span used by minX and maxX, which reach from posX to posX plus or minus the whole value, not
     * half of it.
     */
    public int halfWidth;
    /**
     * getMidHeight uses half of this, and findNearestCeilingAbove treats altitude + height as the
     * top of the head.
     */
    public int height;
    public int speed;
    /**
     * Per-step deltas used by footX, getFarAttackX, getFrontOffsetX and frontX; isBlocked,
     * findBlockingWall and findConnectedPlatform take parameters with the same names that shadow
     * these fields.
     */
    public int stepX;
    public int stepDepth;
    public int stepAltitude;
    public int imageIndex;
    /**
     * Index into level.mapData for the current platform; canJumpTo treats a negative value as no
     * platform.
     */
    public int platformId;
    /**
     * Offsets from posX that are added facing 'E' and subtracted facing 'W'. When rightExtent is
     * at least leftExtent, getBackEdge gives the smaller x and getFrontEdge the larger for either
     * facing.
     */
    public int rightExtent;
    public int leftExtent;
    public int pushOffset;
    public Image spriteImage;
    public Image spriteAlt;
    public Image spriteOverlay;
    long lastHitTime;
    long startTick;
    /**
     * Each box holds x, y, width and height. Its y is level.baseY - depth - altitude - height plus
     * the frame offset.
     */
    public int[] attackBox = new int[4];
    public int[] hurtBox = new int[4];
    public int[] bodyBox = new int[4];
    /**
     * Set together by setScript and cleared by reset.
     */
    byte[][] script;
    int scriptStart;
    int scriptEnd;

    public void reset() {
        // -1 marks no state, no role and no kind. level and speed keep their values.
        facing = 'E';
        state = -1;
        role = -1;
        kind = -1;
        pushOffset = 0;
        rightExtent = 0;
        leftExtent = 0;
        stepAltitude = 0;
        stepDepth = 0;
        stepX = 0;
        height = 0;
        halfWidth = 0;
        altitude = 0;
        depth = 0;
        posX = 0;
        platformId = 0;
        imageIndex = 0;
        spriteAlt = null;
        spriteOverlay = null;
        spriteImage = null;
        // One chained assignment zeroes the same slot in all three boxes.
        for (int counter = 0; counter < 4; counter++) {
            attackBox[counter] = (hurtBox[counter] = bodyBox[counter] = 0);
        }
        script = null;
        scriptEnd = 0;
        scriptStart = 0;
        // Reset leaves mode 3, and setScript switches it to 2.
        mode = 3;
        lastHitTime = 0L;
        startTick = 0L;
    }

    /**
     * Stores the caller's array reference, so later changes to that array are seen here, along
     * with the start and end bounds.
     */
    public void setScript(byte[][] script, int scriptStart, int scriptEnd) {
        this.script = script;
        this.scriptStart = scriptStart;
        this.scriptEnd = scriptEnd;
        mode = 2;
    }

    /**
     * Midpoint between the two extent offsets, mirrored by facing. Example: posX 100, leftExtent 4
     * and rightExtent 24 give 100+4+10 = 114 facing 'E' and 100-4-10 = 86 facing 'W'; an odd span
     * is truncated by the division.
     */
    public int centerX() {
        return facing == 'E' ? posX + leftExtent + (rightExtent - leftExtent) / 2 : posX - leftExtent - (rightExtent - leftExtent) / 2;
    }

    /**
     * x at the leftExtent offset, which is the side nearer posX when rightExtent is larger.
     */
    public int rearX() {
        return facing == 'E' ? posX + leftExtent : posX - leftExtent;
    }

    /**
     * x at the rightExtent offset; facing 'W' this is the smaller x.
     */
    public int getRightEdge() {
        return facing == 'E' ? posX + rightExtent : posX - rightExtent;
    }

    /**
     * Lower x of the extent span for either facing when rightExtent >= leftExtent; isBlocked tests
     * it against west-side walls.
     */
    public int getBackEdge() {
        return facing == 'E' ? posX + leftExtent : posX - rightExtent;
    }

    /**
     * Higher x of the extent span under the same condition; isBlocked tests it against east-side
     * walls.
     */
    public int getFrontEdge() {
        return facing == 'E' ? posX + rightExtent : posX - leftExtent;
    }

    /**
     * maxX and minX bound posX..posX+halfWidth facing 'E' and posX-halfWidth..posX facing 'W'.
     */
    public int maxX() {
        return facing == 'E' ? posX + halfWidth : posX;
    }

    public int minX() {
        return facing == 'E' ? posX : posX - halfWidth;
    }

    /**
     * centerX shifted forward by the stepX field. Example: centerX 114 and stepX 6 give 120 facing
     * 'E'.
     */
    public int footX() {
        return facing == 'E' ? centerX() + stepX : centerX() - stepX;
    }

    /**
     * Five units beyond footX in the facing direction.
     */
    public int getFarAttackX() {
        return facing == 'E' ? centerX() + stepX + 5 : centerX() - stepX - 5;
    }

    /**
     * rearX shifted by stepX in the facing direction.
     */
    public int getFrontOffsetX() {
        return facing == 'E' ? rearX() + stepX : rearX() - stepX;
    }

    /**
     * getRightEdge shifted by stepX in the facing direction.
     */
    public int frontX() {
        return facing == 'E' ? getRightEdge() + stepX : getRightEdge() - stepX;
    }

    /**
     * Halfway up the actor; platformBelow skips any ground higher than this.
     */
    public int getMidHeight() {
        return altitude + height / 2;
    }

    /**
     * Wall rows keep their two x values at columns 0 and 2, and these getters read them unchanged.
     */
    public int getBoxX(int[] aBox) {
        return (aBox[0]);
    }

    public int getBoxRight(int[] aBox) {
        return (aBox[2]);
    }

    /**
     * For wall types 5 and 6 columns 1 and 3 swap roles, so the bottom comes from 1 and the top
     * from 3. The row needs a type at index 5, so a four-entry actor box cannot be passed here.
     */
    public int getBoxBottom(int[] aBox) {
        return (aBox[5] == 5 || aBox[5] == 6) ? aBox[1] : aBox[3];
    }

    public int getBoxTop(int[] aBox) {
        return (aBox[5] == 5 || aBox[5] == 6) ? aBox[3] : aBox[1];
    }

    /**
     * Returns the target section of the first connection row that leads out through the given side
     * at the given point. Rows hold the target at column 0, an x span at 1 and 3, a depth span at
     * 2 and 4, and a side code at 5: 0 'N', 1 'S', 2 'W', 3 'E'. 'N' and 'S' test aX against the x
     * span, while 'W' and 'E' test aY against the depth span. No match or any other direction
     * gives -1.
     */
    public int findConnectionTarget(int mapIndex, char aDir, int aX, int aY) {
        int length;
        int index;
        // Each entry of connections is one section's table; a null entry gives -1.
        int[][] connectionData = (int[][]) level.connections.elementAt(mapIndex);
        if (connectionData != null) {
            length = connectionData.length;
            int lastIndex = -1;
            if (aDir == 'N') {
                for (index = 0; index < length; ++index) {
                    if (connectionData[index][5] != 0 || aX < connectionData[index][1] || aX > connectionData[index][3]) continue;
                    return connectionData[index][0];
                }
            } else if (aDir == 'S') {
                for (index = 0; index < length; ++index) {
                    if (connectionData[index][5] != 1 || aX < connectionData[index][1] || aX > connectionData[index][3]) continue;
                    return connectionData[index][0];
                }
            } else if (aDir == 'W') {
                for (index = 0; index < length; ++index) {
                    if (connectionData[index][5] != 2 || aY < connectionData[index][2] || aY > connectionData[index][4]) continue;
                    return connectionData[index][0];
                }
            } else if (aDir == 'E') {
                for (index = 0; index < length; ++index) {
                    if (connectionData[index][5] != 3 || aY < connectionData[index][2] || aY > connectionData[index][4]) continue;
                    return connectionData[index][0];
                }
            }
            return lastIndex;
        }
        return -1;
    }

    /**
     * Returns the section entered when a step crosses one of this section's connection lines, or
     * -1. For 'N' and 'S' only the first row whose x span holds edgeX is examined, because the
     * loop breaks after that row whether or not it matched.
     */
    public int findConnectedPlatform(int mapSection, char direction, int edgeX, int otherEdgeX, int currentDepth, int stepX, int stepDepth) {
        int length;
        int index;
        int lastResult = -1;
        int[][] connectionData = (int[][]) level.connections.elementAt(mapSection);
        if (connectionData != null) {
            length = connectionData.length;
            if (direction == 'N') {
                for (index = 0; index < length; ++index) {
                    if (connectionData[index][5] != 0 || edgeX < connectionData[index][1] || edgeX > connectionData[index][3]) continue;
                    if (currentDepth < connectionData[index][2] && currentDepth + stepDepth >= connectionData[index][2]) {
                        return connectionData[index][0];
                    }
                    // Already on the line and stepping past it: the target is kept in lastResult
                    // and returned after the loop.
                    if (currentDepth == connectionData[index][2] && currentDepth + stepDepth > connectionData[index][2]) {
                        lastResult = connectionData[index][0];
                    }
                    break;
                }
            } else if (direction == 'S') {
                for (index = 0; index < length; ++index) {
                    if (connectionData[index][5] != 1 || edgeX < connectionData[index][1] || edgeX > connectionData[index][3]) continue;
                    // Mirror of 'N' for decreasing depth: the actor is beyond the line and a
                    // negative step reaches it.
                    if (currentDepth > connectionData[index][2] && currentDepth + stepDepth <= connectionData[index][2]) {
                        return connectionData[index][0];
                    }
                    if (currentDepth == connectionData[index][2] && currentDepth + stepDepth < connectionData[index][2]) {
                        lastResult = connectionData[index][0];
                    }
                    break;
                }
            } else if (direction == 'W') {
                for (index = 0; index < length; ++index) {
                    // 'W' rows match on the depth span 2..4 and use the line x at column 1. There
                    // is no break, so every row is tried and the first crossing wins.
                    if (connectionData[index][5] != 2 || currentDepth < connectionData[index][2] || currentDepth > connectionData[index][4]) continue;
                    // Facing 'E' the step is added, so only a negative stepX carries edgeX
                    // leftward onto or past the line.
                    if (facing == 'E') {
                        if (edgeX > connectionData[index][1]) {
                            if (edgeX + stepX <= connectionData[index][1]) {
                                return connectionData[index][0];
                            }
                        } else if (edgeX == connectionData[index][1] && edgeX + stepX < connectionData[index][1]) {
                            return connectionData[index][0];
                        }
                    } else if (facing == 'W') {
                        if (edgeX > connectionData[index][1]) {
                            if (edgeX - stepX <= connectionData[index][1]) {
                                return connectionData[index][0];
                            }
                        } else if (edgeX == connectionData[index][1]) {
                            if (edgeX - stepX < connectionData[index][1]) {
                                return connectionData[index][0];
                            }
                        } else if (otherEdgeX > connectionData[index][1]) {
                            if (otherEdgeX - stepX <= connectionData[index][1]) {
                                return connectionData[index][0];
                            }
                        } else if (otherEdgeX == connectionData[index][1] && otherEdgeX - stepX < connectionData[index][1]) {
                            return connectionData[index][0];
                        }
                    }
                }
            } else if (direction == 'E') {
                // 'E' mirrors 'W'. Facing 'E' a positive stepX carries edgeX up to the line, or
                // otherEdgeX when edgeX is already past it; facing 'W' only a negative stepX moves
                // right.
                for (index = 0; index < length; ++index) {
                    if (connectionData[index][5] != 3 || currentDepth < connectionData[index][2] || currentDepth > connectionData[index][4]) continue;
                    if (facing == 'E') {
                        if (edgeX < connectionData[index][1]) {
                            if (edgeX + stepX >= connectionData[index][1]) {
                                return connectionData[index][0];
                            }
                        } else if (edgeX == connectionData[index][1]) {
                            if (edgeX + stepX > connectionData[index][1]) {
                                return connectionData[index][0];
                            }
                        } else if (otherEdgeX < connectionData[index][1]) {
                            if (otherEdgeX + stepX >= connectionData[index][1]) {
                                return connectionData[index][0];
                            }
                        } else if (otherEdgeX == connectionData[index][1] && otherEdgeX + stepX > connectionData[index][1]) {
                            return connectionData[index][0];
                        }
                    } else if (facing == 'W') {
                        if (edgeX < connectionData[index][1]) {
                            if (edgeX - stepX >= connectionData[index][1]) {
                                return connectionData[index][0];
                            }
                        } else if (edgeX == connectionData[index][1] && edgeX - stepX > connectionData[index][1]) {
                            return connectionData[index][0];
                        }
                    }
                }
            }
        }
        // Only the 'N' and 'S' branches set lastResult, so 'W' and 'E' give -1 when no crossing is
        // found.
        return lastResult;
    }

    /**
     * 'E' gives true when originalX <= targetX and 'W' when originalX >= targetX; equal values
     * count for both, and any other char gives false.
     */
    public boolean isPast(char direction, int originalX, int targetX) {
        if (direction == 'E' && originalX <= targetX) {
            return true;
        }
        return !(direction != 'W' || originalX < targetX);
    }

    /**
     * Follows connections from mapSection through the given side and returns the matching x bound
     * of the last section reached: mapData column 2 for 'E' and column 0 for 'W'. With no
     * connection, mapSection's own bound is used. 'N', 'S' and other chars give -1 after the chain
     * has been followed.
     */
    public int getPlatformTargetX(int mapSection, char direction, int currentX, int currentY) {
        int lastSection = followConnections(mapSection, direction, currentX, currentY);
        if (lastSection >= 0) {
            if (direction == 'E') {
                return level.mapData[lastSection][2];
            }
            if (direction == 'W') {
                return level.mapData[lastSection][0];
            }
        } else {
            if (direction == 'E') {
                return level.mapData[mapSection][2];
            }
            if (direction == 'W') {
                return level.mapData[mapSection][0];
            }
        }
        return -1;
    }

    /**
     * Recursively follows connections, testing the same point in each section, and returns the
     * last section reached, or -1 if mapSection has none. Example: 3 leads east to 5, 5 to 8, and
     * 8 to nothing; the call for 8 returns -1, the call for 5 returns 8, and so the result is 8.
     */
    public int followConnections(int mapSection, char direction, int currentX, int currentY) {
        int returnValue = -1;
        int target = findConnectionTarget(mapSection, direction, currentX, currentY);
        if (target >= 0 && (returnValue = followConnections(target, direction, currentX, currentY)) >= 0) {
            return returnValue;
        }
        return target;
    }

    /**
     * Depth on the line from (row[0], row[1]) to (row[2], row[3]) at x, with integer division
     * truncating toward zero. Example: row {0,10,100,60} and x 40 give 50*40/100+10 = 30. Columns
     * 0 and 2 must differ.
     */
    public int interpolateY(int[][] dataGrid, int indexA, int currentX) {
        return (dataGrid[indexA][3] - dataGrid[indexA][1]) * (currentX - dataGrid[indexA][0]) / (dataGrid[indexA][2] - dataGrid[indexA][0]) + dataGrid[indexA][1];
    }

    /**
     * Inverse of interpolateY on the same row. With the row above, depth 30 gives 100*20/50+0 =
     * 40. Columns 1 and 3 must differ.
     */
    public int interpolateX(int[][] dataGrid, int indexA, int currentY) {
        return (dataGrid[indexA][2] - dataGrid[indexA][0]) * (currentY - dataGrid[indexA][1]) / (dataGrid[indexA][3] - dataGrid[indexA][1]) + dataGrid[indexA][0];
    }

    /**
     * Decides whether a wall row is tall enough to stop the actor at its altitude; mapData column
     * 10 of the section chooses the rule. Type 0 compares altitude with ground column 8 plus the
     * wall height at row column 4. Type 1 always applies for 'N' and 'S', and for 'W' and 'E' only
     * straight wall types 2 and 3 apply, using the ground at the wall's x. Every other case gives
     * false.
     */
    public boolean wallApplies(int mapSection, char direction, int[] boxData) {
        if (level.mapData[mapSection][10] == 1) {
            if (direction == 'N' || direction == 'S') {
                return true;
            }
            if (direction == 'W' || direction == 'E') {
                int zValueA = level.mapData[mapSection][8];
                int zValueB = level.mapData[mapSection][9];
                int xValueA = level.mapData[mapSection][0];
                int xValueB = level.mapData[mapSection][2];
                int xPoint = boxData[0];
                if (boxData[5] == 2 || boxData[5] == 3) {
                    // Ground runs from column 8 at x column 0 to column 9 at x column 2. Example:
                    // 10 at x 0 and 30 at x 100 give 20 for a wall at x 50; with wall height 15
                    // the wall applies below altitude 35.
                    int calculatedValue = zValueA + (zValueB - zValueA) * (xPoint - xValueA) / (xValueB - xValueA);
                    int heightAdjustment = boxData[4];
                    return altitude < calculatedValue + heightAdjustment;
                }
            }
        } else if (level.mapData[mapSection][10] == 0) {
            int zValue = level.mapData[mapSection][8];
            int heightAdjustment = boxData[4];
            return altitude < zValue + heightAdjustment;
        }
        return false;
    }

    // Wall types 0-3 are straight walls, 4-7 are slanted; returns true when the step would run into one.
    public boolean isBlocked(int mapSection, char direction, int stepX, int stepDepth) {
        // -1 means no section, so nothing blocks.
        if (mapSection == -1) {
            return false;
        }
        int[][] wallData = (int[][]) level.wallList.elementAt(mapSection);
        if (wallData != null) {
            int length = wallData.length;
            // Computed once before the loop: back is the lower x and front the higher.
            int backEdge = getBackEdge();
            int frontEdge = getFrontEdge();
            for (int index = 0; index < length; ++index) {
                int boxX = getBoxX(wallData[index]);
                int boxRight = getBoxRight(wallData[index]);
                int boxBottom = getBoxBottom(wallData[index]);
                int boxTop = getBoxTop(wallData[index]);
                // Walls too low for the current altitude are skipped before any geometry test.
                if (wallApplies(mapSection, direction, wallData[index])) {
                    switch (direction) {
                        case 'E': {
                            // East-side walls are types 3, 5 and 7, and they count only while
                            // depth lies between boxTop and boxBottom.
                            if (wallData[index][5] != 3 && wallData[index][5] != 5 && wallData[index][5] != 7 || depth < boxTop || depth > boxBottom) {
                                break;
                            }
                            // Type 3 stands at column 0; the slanted types use the x where their
                            // line crosses the current depth.
                            int wallX = wallData[index][5] == 3 ? boxX : interpolateX(wallData, index, depth);
                            if (facing == 'E') {
                                // The high-x edge starts on or before the wall and the step
                                // carries it past. Example: frontEdge 95, wall 100 and stepX 8
                                // give 103, so this is blocked.
                                if (frontEdge <= wallX && frontEdge + stepX > wallX) {
                                    return true;
                                }
                                // Also blocked when the wall already lies between the center and
                                // the front edge, so an overlapping actor cannot continue.
                                if (frontEdge > wallX && centerX() < wallX) {
                                    return true;
                                }
                                break;
                            }
                            if (facing == 'W') {
                                // Facing 'W' the step is subtracted, so this fires only for a
                                // negative stepX that moves right.
                                if (frontEdge <= wallX && frontEdge - stepX > wallX) {
                                    return true;
                                }
                                if (frontEdge > wallX && centerX() < wallX) {
                                    return true;
                                }
                            }
                            break;
                        }
                        case 'N':
                            // Type 0 blocks when the x spans overlap and the step crosses boxTop
                            // from below.
                            if (wallData[index][5] == 0) {
                                if (frontEdge >= boxX && backEdge <= boxRight && depth < boxTop && depth + stepDepth >= boxTop) {
                                    return true;
                                }
                                break;
                            }
                            // Type 4, approached from below boxTop: blocked when the new depth
                            // reaches boxTop while the low-x edge is left of the slant at that new
                            // depth.
                            if (wallData[index][5] == 4) {
                                if (frontEdge >= boxX && backEdge <= boxRight) {
                                    if (depth < boxTop) {
                                        if (depth + stepDepth >= boxTop && backEdge < interpolateX(wallData, index, depth + stepDepth)) {
                                            return true;
                                        }
                                        break;
                                    }
                                    // Within the band from boxTop up to boxBottom, the new depth
                                    // is compared with the slant's depth at the low-x edge.
                                    if (depth >= boxTop && depth < boxBottom) {
                                        if (depth + stepDepth >= interpolateY(wallData, index, backEdge)) {
                                            return true;
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                            // Type 5 repeats the type 4 test on the high-x edge, with the x
                            // comparison reversed.
                            if (wallData[index][5] == 5 && frontEdge >= boxX && backEdge <= boxRight) {
                                if (depth < boxTop) {
                                    if (depth + stepDepth >= boxTop && frontEdge > interpolateX(wallData, index, depth + stepDepth)) {
                                        return true;
                                    }
                                    break;
                                }
                                if (depth >= boxTop && depth < boxBottom) {
                                    if (depth + stepDepth >= interpolateY(wallData, index, frontEdge)) {
                                        return true;
                                    }
                                    break;
                                }
                            }
                            break;
                        case 'S':
                            // 'S' mirrors 'N' against boxBottom with wall types 1, 6 and 7, for
                            // steps that decrease depth.
                            if (wallData[index][5] == 1) {
                                if (frontEdge >= boxX && backEdge <= boxRight && depth > boxBottom && depth + stepDepth <= boxBottom) {
                                    return true;
                                }
                                break;
                            }
                            // Type 6 mirrors type 4. From beyond boxBottom the low-x edge is
                            // tested against the slant at the new depth; inside the band the new
                            // depth is tested against the slant's depth at that edge.
                            if (wallData[index][5] == 6) {
                                if (frontEdge >= boxX && backEdge <= boxRight) {
                                    if (depth > boxBottom) {
                                        if (depth + stepDepth <= boxBottom && backEdge < interpolateX(wallData, index, depth + stepDepth)) {
                                            return true;
                                        }
                                        break;
                                    }
                                    if (depth <= boxBottom && depth > boxTop) {
                                        if (depth + stepDepth <= interpolateY(wallData, index, backEdge)) {
                                            return true;
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                            // Type 7 repeats the type 6 test on the high-x edge, with the x
                            // comparison reversed.
                            if (wallData[index][5] == 7 && frontEdge >= boxX && backEdge <= boxRight) {
                                if (depth > boxBottom) {
                                    if (depth + stepDepth <= boxBottom && frontEdge > interpolateX(wallData, index, depth + stepDepth)) {
                                        return true;
                                    }
                                    break;
                                }
                                if (depth <= boxBottom && depth > boxTop) {
                                    if (depth + stepDepth <= interpolateY(wallData, index, frontEdge)) {
                                        return true;
                                    }
                                    break;
                                }
                            }
                            break;
                        case 'W': {
                            // West-side walls are types 2, 4 and 6. Straight type 2 stands at
                            // column 2, and the low-x edge is the one tested.
                            if (wallData[index][5] != 2 && wallData[index][5] != 4 && wallData[index][5] != 6 || depth < boxTop || depth > boxBottom) {
                                break;
                            }
                            int wallX = wallData[index][5] == 2 ? boxRight : interpolateX(wallData, index, depth);
                            if (facing == 'E') {
                                // Facing 'E' only a negative stepX moves the low-x edge left
                                // across the wall; the next test catches an actor already
                                // straddling it.
                                if (backEdge >= wallX && backEdge + stepX < wallX) {
                                    return true;
                                }
                                if (backEdge < wallX && centerX() > wallX) {
                                    return true;
                                }
                                break;
                            }
                            if (facing == 'W') {
                                // Facing 'W' the step is subtracted, so a positive stepX moves the
                                // low-x edge left.
                                if (backEdge >= wallX && backEdge - stepX < wallX) {
                                    return true;
                                }
                                if (backEdge < wallX && centerX() > wallX) {
                                    return true;
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
        return false;
    }

    // Same test as isBlocked, but returns the index of the blocking wall or -1.
    public int findBlockingWall(int mapSection, char direction, int stepX, int stepDepth) {
        // Unlike isBlocked there is no -1 check, so mapSection must be a valid index into
        // wallList.
        int[][] wallData = (int[][]) level.wallList.elementAt(mapSection);
        if (wallData != null) {
            int length = wallData.length;
            int backEdge = getBackEdge();
            int frontEdge = getFrontEdge();
            for (int index = 0; index < length; ++index) {
                int boxX = getBoxX(wallData[index]);
                int boxRight = getBoxRight(wallData[index]);
                int boxBottom = getBoxBottom(wallData[index]);
                int boxTop = getBoxTop(wallData[index]);
                // When several walls qualify the lowest index wins, because each case returns at
                // its first match.
                if (wallApplies(mapSection, direction, wallData[index])) {
                    switch (direction) {
                        case 'E': {
                            if (wallData[index][5] != 3 && wallData[index][5] != 5 && wallData[index][5] != 7 || depth < boxTop || depth > boxBottom) {
                                break;
                            }
                            int wallX = wallData[index][5] == 3 ? boxX : interpolateX(wallData, index, depth);
                            if (facing == 'E') {
                                if (frontEdge <= wallX && frontEdge + stepX > wallX) {
                                    return index;
                                }
                                if (frontEdge > wallX && centerX() < wallX) {
                                    return index;
                                }
                                break;
                            }
                            if (facing == 'W') {
                                if (frontEdge <= wallX && frontEdge - stepX > wallX) {
                                    return index;
                                }
                                if (frontEdge > wallX && centerX() < wallX) {
                                    return index;
                                }
                            }
                            break;
                        }
                        case 'N':
                            if (wallData[index][5] == 0) {
                                if (frontEdge >= boxX && backEdge <= boxRight && depth < boxTop && depth + stepDepth >= boxTop) {
                                    return index;
                                }
                                break;
                            }
                            if (wallData[index][5] == 4) {
                                if (frontEdge >= boxX && backEdge <= boxRight) {
                                    if (depth < boxTop) {
                                        if (depth + stepDepth >= boxTop && backEdge < interpolateX(wallData, index, depth + stepDepth)) {
                                            return index;
                                        }
                                        break;
                                    }
                                    if (depth >= boxTop && depth < boxBottom) {
                                        if (depth + stepDepth >= interpolateY(wallData, index, backEdge)) {
                                            return index;
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                            if (wallData[index][5] == 5 && frontEdge >= boxX && backEdge <= boxRight) {
                                if (depth < boxTop) {
                                    if (depth + stepDepth >= boxTop && frontEdge > interpolateX(wallData, index, depth + stepDepth)) {
                                        return index;
                                    }
                                    break;
                                }
                                if (depth >= boxTop && depth < boxBottom) {
                                    if (depth + stepDepth >= interpolateY(wallData, index, frontEdge)) {
                                        return index;
                                    }
                                    break;
                                }
                            }
                            break;
                        case 'S':
                            if (wallData[index][5] == 1) {
                                if (frontEdge >= boxX && backEdge <= boxRight && depth > boxBottom && depth + stepDepth <= boxBottom) {
                                    return index;
                                }
                                break;
                            }
                            if (wallData[index][5] == 6) {
                                if (frontEdge >= boxX && backEdge <= boxRight) {
                                    if (depth > boxBottom) {
                                        if (depth + stepDepth <= boxBottom && backEdge < interpolateX(wallData, index, depth + stepDepth)) {
                                            return index;
                                        }
                                        break;
                                    }
                                    if (depth <= boxBottom && depth > boxTop) {
                                        if (depth + stepDepth <= interpolateY(wallData, index, backEdge)) {
                                            return index;
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                            if (wallData[index][5] == 7 && frontEdge >= boxX && backEdge <= boxRight) {
                                if (depth > boxBottom) {
                                    if (depth + stepDepth <= boxBottom && frontEdge > interpolateX(wallData, index, depth + stepDepth)) {
                                        return index;
                                    }
                                    break;
                                }
                                if (depth <= boxBottom && depth > boxTop) {
                                    if (depth + stepDepth <= interpolateY(wallData, index, frontEdge)) {
                                        return index;
                                    }
                                    break;
                                }
                            }
                            break;
                        case 'W': {
                            if (wallData[index][5] != 2 && wallData[index][5] != 4 && wallData[index][5] != 6 || depth < boxTop || depth > boxBottom) {
                                break;
                            }
                            int wallX = wallData[index][5] == 2 ? boxRight : interpolateX(wallData, index, depth);
                            if (facing == 'E') {
                                if (backEdge >= wallX && backEdge + stepX < wallX) {
                                    return index;
                                }
                                if (backEdge < wallX && centerX() > wallX) {
                                    return index;
                                }
                                break;
                            }
                            if (facing == 'W') {
                                if (backEdge >= wallX && backEdge - stepX < wallX) {
                                    return index;
                                }
                                if (backEdge < wallX && centerX() > wallX) {
                                    return index;
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Looks in the edge table for a side edge whose depth span at columns 1..3 holds the actor's
     * depth, then compares passedY with that edge's column 1. 'E' uses side code 3 and is blocked
     * when passedY is greater; 'W' uses code 2 and is blocked when passedY is smaller. Other
     * directions, a null table or no match give false.
     */
    public boolean isBlockedAhead(int edgeSection, int passedY, char direction) {
        int index;
        int length;
        int[][] edgeTable = (int[][]) level.edges.elementAt(edgeSection);
        if (edgeTable != null) {
            length = edgeTable.length;
            if (direction == 'E') {
                for (index = 0; index < length; ++index) {
                    if (edgeTable[index][5] != 3 || depth < edgeTable[index][1] || depth > edgeTable[index][3]) continue;
                    if (passedY > edgeTable[index][1]) {
                        return true;
                    }
                }
            } else if (direction == 'W') {
                for (index = 0; index < length; ++index) {
                    if (edgeTable[index][5] != 2 || depth < edgeTable[index][1] || depth > edgeTable[index][3]) continue;
                    if (passedY < edgeTable[index][1]) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * True when the offset would take the actor outside the current platform's mapData bounds: 'N'
     * beyond column 5 in depth, 'S' below column 1, 'W' left of column 0, 'E' right of column 2.
     * xValue is applied to centerX according to facing. Example: x bounds 0..200, facing 'E',
     * centerX 190 and xValue 15 give 205, so 'E' is true.
     */
    public boolean canJumpTo(char direction, int xValue, int yValue) {
        if (platformId < 0) {
            return false;
        }
        if (direction == 'N') {
            if (depth + yValue > level.mapData[platformId][5]) {
                return true;
            }
        } else if (direction == 'S') {
            if (depth + yValue < level.mapData[platformId][1]) {
                return true;
            }
        } else if (direction == 'W') {
            if (facing == 'E') {
                if (centerX() + xValue < level.mapData[platformId][0]) {
                    return true;
                }
            } else if (facing == 'W' && centerX() - xValue < level.mapData[platformId][0]) {
                return true;
            }
        } else if (direction == 'E') {
            if (facing == 'E') {
                if (centerX() + xValue > level.mapData[platformId][2]) {
                    return true;
                }
            } else if (facing == 'W' && centerX() - xValue > level.mapData[platformId][2]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ground altitude of a section at a point, chosen by mapData column 10. Type 0 is flat at
     * column 8; type 1 runs from column 8 at x column 0 to column 9 at x column 2; type 2 runs
     * from column 8 at depth column 1 to column 9 at depth column 5. Any other type gives 0.
     */
    public int groundAltitude(int mapSection, int currentX, int currentY) {
        int returnValue = 0;
        switch (level.mapData[mapSection][10]) {
            case 0: {
                return level.mapData[mapSection][8];
            }
            case 1: {
                returnValue = (level.mapData[mapSection][9] - level.mapData[mapSection][8]) * (currentX - level.mapData[mapSection][0]) / (level.mapData[mapSection][2] - level.mapData[mapSection][0]) + level.mapData[mapSection][8];
                break;
            }
            case 2: {
                // Example: 10 at depth 0 and 40 at depth 60 give 30*30/60+10 = 25 at depth 30.
                returnValue = (level.mapData[mapSection][9] - level.mapData[mapSection][8]) * (currentY - level.mapData[mapSection][1]) / (level.mapData[mapSection][5] - level.mapData[mapSection][1]) + level.mapData[mapSection][8];
                break;
            }
        }
        return returnValue;
    }

    /**
     * Same rules as groundAltitude, read from level.ceilings.
     */
    public int getCeilingHeightAt(int mapSection, int currentX, int currentY) {
        int returnValue = 0;
        switch (level.ceilings[mapSection][10]) {
            case 0: {
                return level.ceilings[mapSection][8];
            }
            case 1: {
                returnValue = (level.ceilings[mapSection][9] - level.ceilings[mapSection][8]) * (currentX - level.ceilings[mapSection][0]) / (level.ceilings[mapSection][2] - level.ceilings[mapSection][0]) + level.ceilings[mapSection][8];
                break;
            }
            case 2: {
                returnValue = (level.ceilings[mapSection][9] - level.ceilings[mapSection][8]) * (currentY - level.ceilings[mapSection][1]) / (level.ceilings[mapSection][5] - level.ceilings[mapSection][1]) + level.ceilings[mapSection][8];
                break;
            }
        }
        return returnValue;
    }

    /**
     * Scans every platform whose bounds hold the point, whose ground is no higher than mid-height,
     * and whose ground is within threshold below altitude. Each match lowers the limit to its own
     * distance, so the highest qualifying platform wins, and the last one on ties. Example:
     * altitude 40, height 20, threshold 10, grounds 35 then 45: 35 sets the limit to 5, then 45
     * gives -5 and wins. Returns -1 when nothing matches; an exception is logged and any match
     * found so far is kept.
     */
    public int platformBelow(int currentX, int currentY, int threshold) {
        int nearestIndex = -1;
        // The sign of threshold is dropped here, unlike in findNearestCeilingAbove.
        threshold = Math.abs(threshold);
        try {
            int length = level.mapData.length;
            for (int index = 0; index < length; ++index) {
                int platformHeight;
                if (!isOnPlatform(index, currentX, currentY) || (platformHeight = groundAltitude(index, currentX, currentY)) > getMidHeight() || altitude - platformHeight > threshold) continue;
                nearestIndex = index;
                threshold = altitude - platformHeight;
            }
        } catch (Exception ex) {
            level.errorMessage = "getNearestPlatformBelow error";
            System.out.println("getNearestPlatformBelow error");
            ex.printStackTrace();
        }
        return nearestIndex;
    }

    /**
     * The ceiling must be at or above the head and no more than threshold above it, so a negative
     * threshold matches nothing. After a match the limit becomes that ceiling's distance from the
     * head. Errors are logged as in platformBelow.
     */
    public int findNearestCeilingAbove(int currentX, int currentY, int threshold) {
        int nearestIndex = -1;
        int maxDistance = Math.abs(threshold);
        try {
            int length = level.ceilings.length;
            for (int index = 0; index < length; ++index) {
                int ceilingHeight;
                // A ceiling exactly at head height matches with distance 0, and after that only
                // ceilings at the same height can replace it; in general the lowest ceiling wins,
                // and the last one on ties.
                if (!isInsideCeilingBounds(index, currentX, currentY) || (ceilingHeight = getCeilingHeightAt(index, currentX, currentY)) < altitude + height || ceilingHeight > altitude + height + threshold || ceilingHeight - (altitude + height) > maxDistance) continue;
                nearestIndex = index;
                maxDistance = ceilingHeight - (altitude + height);
            }
        } catch (Exception ex) {
            level.errorMessage = "getNearestCeilingAbove error";
            System.out.println("getNearestCeilingAbove error");
            ex.printStackTrace();
        }
        return nearestIndex;
    }

    /**
     * Inclusive rectangle test: x from column 0 to 2 and depth from column 1 to 7.
     */
    public boolean isOnPlatform(int platformId, int currentX, int currentY) {
        return currentX >= level.mapData[platformId][0] && currentX <= level.mapData[platformId][2] && currentY >= level.mapData[platformId][1] && currentY <= level.mapData[platformId][7];
    }

    /**
     * The same inclusive rectangle test, applied to level.ceilings.
     */
    public boolean isInsideCeilingBounds(int mapIndex, int currentX, int currentY) {
        return currentX >= level.ceilings[mapIndex][0] && currentX <= level.ceilings[mapIndex][2] && currentY >= level.ceilings[mapIndex][1] && currentY <= level.ceilings[mapIndex][7];
    }

    /**
     * Tests the point against the area rows stored for platformId, with the shape code at column
     * 8, and returns true on the first hit. Code 0 is a plain rectangle with x 0..2 and depth
     * 1..7. Codes 2 and 4 add a slanted part beside a rectangle, checked after the switch when the
     * rectangle misses. Other codes never match.
     */
    public boolean isObstacleAt(int platformId, int currentX, int currentY) {
        int[][] connectionData = (int[][]) level.areaList.elementAt(platformId);
        if (connectionData != null) {
            int length = connectionData.length;
            for (int index = 0; index < length; ++index) {
                switch (connectionData[index][8]) {
                    case 0: {
                        if (currentX >= connectionData[index][0] && currentX <= connectionData[index][2] && currentY >= connectionData[index][1] && currentY <= connectionData[index][7]) {
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        // The rectangle part of code 2 spans x 0..6; a miss breaks out to the
                        // slant test below.
                        if (currentX < connectionData[index][0] || currentX > connectionData[index][6] || currentY < connectionData[index][1] || currentY > connectionData[index][7]) break;
                        return true;
                    }
                    case 4: {
                        // The rectangle part of code 4 spans x 0..2, like code 0.
                        if (currentX < connectionData[index][0] || currentX > connectionData[index][2] || currentY < connectionData[index][1] || currentY > connectionData[index][7]) break;
                        return true;
                    }
                }
                if (connectionData[index][8] == 2) {
                    // Code 2 slant: x in 6..2, depth inside 1..7, and depth no greater than the
                    // line from (column 2, column 3) to (column 6, column 7) at that x.
                    if (currentX < connectionData[index][6] || currentX > connectionData[index][2] || currentY < connectionData[index][1] || currentY > connectionData[index][7] || currentY > (currentX - connectionData[index][2]) * (connectionData[index][7] - connectionData[index][3]) / (connectionData[index][6] - connectionData[index][2]) + connectionData[index][3]) continue;
                    return true;
                }
                // Code 4 slant: x in 4..0, depth inside 1..7, and depth at least the line from
                // (column 0, column 1) to (column 4, column 5).
                if (connectionData[index][8] != 4 || currentX < connectionData[index][4] || currentX > connectionData[index][0] || currentY < connectionData[index][1] || currentY > connectionData[index][7] || currentY < (currentX - connectionData[index][0]) * (connectionData[index][5] - connectionData[index][1]) / (connectionData[index][4] - connectionData[index][0]) + connectionData[index][1]) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the frame, then flips facing if asked, so the offsets apply in the new facing. xOffset
     * moves forward, while yOffset and zOffset are added to depth and altitude unmirrored.
     * Example: facing 'E', posX 100, xOffset 5 and flipping give facing 'W' and posX 95.
     */
    public void move(int newFrame, int xOffset, int yOffset, int zOffset, boolean flipping) {
        imageIndex = newFrame;
        if (flipping) {
            if (facing == 'E') {
                facing = 'W';
            } else if (facing == 'W') {
                facing = 'E';
            }
        }
        if (facing == 'E') {
            posX += xOffset;
            depth += yOffset;
            altitude += zOffset;
        } else if (facing == 'W') {
            posX -= xOffset;
            depth += yOffset;
            altitude += zOffset;
        }
    }

    /**
     * Moves exactly like move, then rebuilds the attack and hurt boxes from entries 8 to 15 of
     * collisionData's row for the new frame, using the updated position and facing. A null
     * collisionData leaves the boxes unchanged. Each row needs at least 16 entries, and the values
     * are signed bytes, so they range from -128 to 127.
     */
    public void showFrame(int newFrame, int xOffset, int yOffset, int zOffset, boolean flipping, byte[][] collisionData) {
        imageIndex = newFrame;
        if (flipping) {
            if (facing == 'E') {
                facing = 'W';
            } else if (facing == 'W') {
                facing = 'E';
            }
        }
        if (facing == 'E') {
            posX += xOffset;
            depth += yOffset;
            altitude += zOffset;
        } else if (facing == 'W') {
            posX -= xOffset;
            depth += yOffset;
            altitude += zOffset;
        }
        if (collisionData != null) {
            setHitboxes(collisionData[imageIndex][8], collisionData[imageIndex][9], collisionData[imageIndex][10],
                    collisionData[imageIndex][11], collisionData[imageIndex][12], collisionData[imageIndex][13],
                    collisionData[imageIndex][14], collisionData[imageIndex][15]);
        }
    }

    /**
     * Screen x is posX plus offsetX minus columnX and columnOffset. Screen y counts down from
     * screenOffsetY+baseY, so a larger depth, altitude or height draws higher. The height parameter
     * shadows the field, so this.height is used.
     */
    public void drawRegion(Graphics graphics, Image spriteImage, int sourceX, int sourceY, int width, int height, int offsetX, int offsetY, char flip) {
        if (facing == 'E') {
            level.drawRegionByDir(graphics, spriteImage, sourceX, sourceY, width, height, posX + offsetX - level.columnX - level.columnOffset, level.screenOffsetY + level.baseY - (depth + altitude + this.height - level.viewAltitude) + offsetY, flip);
        } else if (facing == 'W') {
            // Facing 'W' the region is mirrored about posX, so x becomes posX - offsetX - width
            // and flip codes A/B and C/D swap; any other code becomes '*'. Facing 'E' the code
            // passes through unchanged.
            char flippedFlip = '*';
            if (flip == 'A') {
                flippedFlip = 'B';
            } else if (flip == 'B') {
                flippedFlip = 'A';
            } else if (flip == 'C') {
                flippedFlip = 'D';
            } else if (flip == 'D') {
                flippedFlip = 'C';
            }
            level.drawRegionByDir(graphics, spriteImage, sourceX, sourceY, width, height, posX - offsetX - width - level.columnX - level.columnOffset, level.screenOffsetY + level.baseY - (depth + altitude + this.height - level.viewAltitude) + offsetY, flippedFlip);
        }
    }

    /**
     * render, tick and updateFrame have empty bodies in this class.
     */
    public void render(Graphics graphics) {
    }

    public void tick() {
    }

    public void updateFrame() {
    }

    /**
     * Box 0 is attackBox and box 1 hurtBox. Zero width and zero height mean the box is empty, and
     * any other box gives false.
     */
    public boolean isBoxEmpty(int box) {
        if (box == 0) {
            return attackBox[2] == 0 && attackBox[3] == 0;
        }
        if (box == 1) {
            return hurtBox[2] == 0 && hurtBox[3] == 0;
        }
        return false;
    }

    /**
     * Facing 'E' a box starts offset to the right of posX; facing 'W' it is mirrored, so it ends
     * offset to the left. Example: posX 100, offset 10 and width 20 give x 110..130 facing 'E' and
     * 70..90 facing 'W'. y uses baseY but not the screen and view offsets that drawRegion adds.
     */
    public void setHitboxes(int attackOffsetX, int attackOffsetY, int attackWidth, int attackHeight, int hurtOffsetX, int hurtOffsetY, int hurtWidth, int hurtHeight) {
        if (facing == 'E') {
            attackBox[0] = posX + attackOffsetX;
            attackBox[1] = level.baseY - depth - altitude - height + attackOffsetY;
            attackBox[2] = attackWidth;
            attackBox[3] = attackHeight;
            hurtBox[0] = posX + hurtOffsetX;
            hurtBox[1] = level.baseY - depth - altitude - height + hurtOffsetY;
            hurtBox[2] = hurtWidth;
            hurtBox[3] = hurtHeight;
        } else if (facing == 'W') {
            attackBox[0] = posX - attackOffsetX - attackWidth;
            attackBox[1] = level.baseY - depth - altitude - height + attackOffsetY;
            attackBox[2] = attackWidth;
            attackBox[3] = attackHeight;
            hurtBox[0] = posX - hurtOffsetX - hurtWidth;
            hurtBox[1] = level.baseY - depth - altitude - height + hurtOffsetY;
            hurtBox[2] = hurtWidth;
            hurtBox[3] = hurtHeight;
        }
    }

    /**
     * Places bodyBox the same way setHitboxes places its boxes. The height parameter becomes the
     * box height, while the actor's own this.height sets where the box top lies.
     */
    public void setBodyBox(int offsetX, int offsetY, int width, int height) {
        if (facing == 'E') {
            bodyBox[0] = posX + offsetX;
            bodyBox[1] = level.baseY - depth - altitude - this.height + offsetY;
            bodyBox[2] = width;
            bodyBox[3] = height;
        } else if (facing == 'W') {
            bodyBox[0] = posX - offsetX - width;
            bodyBox[1] = level.baseY - depth - altitude - this.height + offsetY;
            bodyBox[2] = width;
            bodyBox[3] = height;
        }
    }
}
