/*
 * Draws a HUD panel of up to eight slot entries and maps grid tiles to screen points with a
 * diamond projection, where x and y both push a point right while y minus x pushes it down. Most
 * helpers return results through shared static fields instead of return values. projectTile and
 * intersectLines write cursorX5/cursorY5, setLineSlope writes lineSlopeNum/hitPoints/armor,
 * computeBounds writes originX through buttonState, and computeSlopeDeltas writes deltaX/deltaY,
 * so callers must read them before the next such call. Unit helpers only queue sprite frames, and
 * queueFlush later merges overlapping frame rectangles into clip regions and empties the queue.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    static final int baseValue;
    private static Sprite hudSprite;
    private static StringBuffer textBuffer;
    private static boolean updateFlag;
    private static int tickCount;
    public static Unit[] units;
    private static boolean drawFlag;
    static Sprite[] sprites;
    private static int timerValue;
    private static int stepValue;
    private static boolean loadFlag;
    private static String currentText;
    private static byte[] dataBytes;
    static int stateValue;
    public static short[][] shortTable;
    private static Element mainElement;
    private static Element altElement;
    private static Unit selectedUnit;
    private static byte selectedSide;
    private static Unit targetUnit;
    private static byte targetSide;
    private static int quadrant;
    /**
     * Used together with quadrant as a slope ratio, rise over quadrant, for the two boundary lines
     * tested and built in computeSlopeDeltas.
     */
    private static int slopeRise;
    private static int viewLeft;
    private static int viewTop;
    private static int viewSize;
    private static long lastTime;
    public static boolean animating;
    public static int levelIndex;
    private static byte currentMode;
    private static int[][] tileMap;
    private static byte phase;
    private static int[][] costMap;
    /**
     * edge1A..edge1C and edge2A..edge2C are coefficient triples passed as the second line to
     * intersectLines, in the same order as setLineSlope's outputs.
     */
    private static int edge1A;
    private static int edge1B;
    private static int edge1C;
    private static int edge2A;
    private static int edge2B;
    private static int edge2C;
    /**
     * Valid grid coordinates run from 0 to mapSize - 1 on both axes, as isInMap checks.
     */
    public static int mapSize;
    private static byte[][] byteTables;
    public static byte[] saveData;
    private static short[] shortValues;
    public static Manager manager;
    private static Unit[] unitSlots;
    /**
     * slotKeys and slotType through slotValue are parallel arrays; slotFind gives the shared index
     * used to read them.
     */
    private static int[] slotKeys;
    private static int[] slotType;
    private static int[] slotLevel;
    private static int[] slotCount;
    private static int[] slotValue;
    private static int selectFlag;
    private static int currentMap;
    private static int selectedCamp;
    /**
     * Screen origin that projectTile, computeBounds and computeSlopeDeltas measure from.
     */
    public static int anchorX2;
    public static int anchorY2;
    /**
     * Shared output of projectTile, projectTileOffset and intersectLines; any of these calls
     * overwrites the previous result.
     */
    public static int cursorX5;
    public static int cursorY5;
    /**
     * Signed scaled distances written by computeSlopeDeltas.
     */
    public static int deltaX;
    public static int deltaY;
    public static int originX;
    private static int originY;
    public static int originZ;
    public static int CELLOFF;
    public static int buttonState;
    /**
     * Horizontal step per unit of x plus y; cellSize2 is the vertical step per unit of y minus x.
     */
    public static int cellSize;
    public static int cellSize2;
    private static int distScale;
    /**
     * lineSlopeNum, hitPoints and armor hold the three coefficients last written by setLineSlope.
     */
    private static int lineSlopeNum;
    private static int hitPoints;
    private static int armor;
    /**
     * queueSprites, queueFrames, queueX and queueY are parallel arrays filled up to queueCount;
     * they must be allocated with enough room before queueSprite is called.
     */
    private static int queueCount;
    private static Sprite[] queueSprites;
    private static short[] queueFrames;
    private static short[] queueX;
    private static short[] queueY;
    /**
     * Indexed as [type][record][value]; each record is one short array built by loadFrameData, and
     * drawHud reads values 2, 3 and 5 as x, y and sprite index.
     */
    private static short[][][] spriteFrames;
    public static Graphics g = null;
    /**
     * approxDistance reads this array as its lookup table, with indices always below 256.
     */
    private static int[] menuLayout;

    private void drawHud() {
        drawColoredCell(g, 2, 0, 0, 0);
        drawSprite(2, 2);
        // Text lookups take a group number as the second argument; this panel uses group 2 for its
        // own labels and group 1 for slot names.
        drawTextCenteredTo(g, lookupText(2052, 2), 2, 4);
        // Records 7 to 12 of frame type 2 each name a sprite, through value 5, and a position,
        // through values 2 and 3.
        for (int i = 7; i <= 12; i++) {
            short[] frame = spriteFrames[2][i];
            sprites[frame[5]].drawFrame(g, 1, frame[2], frame[3], 0, 0, 0);
        }
        // The last argument picks the flipped form only when camp 6 is selected and nothing is
        // nested.
        drawSpriteFlipped(2, 13, selectedCamp == 6 && !isNested());
        // Camps 0 to 5 are highlighted with records 7 to 12, and only while selectFlag is set.
        if (selectFlag != 0 && selectedCamp >= 0 && selectedCamp < 6 && !isNested()) {
            drawSprite(2, 7 + selectedCamp);
        }
        for (int i = 0; i < 8; i++) {
            // Slots are paged eight at a time; with currentMap 2, row 0 looks up key 8. A result
            // of -1 leaves that row empty.
            int index = slotFind(i + ((currentMap - 1) * 8));
            if (!(index == -1)) {
                // Each row draws its icon at coordinate 14 + i, its name at 20 + i and any number
                // at 26 + i. Slot types other than 1, 2, 5 and 6 draw nothing.
                switch (slotType[index]) {
                    // Levels not listed fall back to icon frame 16 and text 1073.
                    case 1:
                        // icon
                        sprites[59].drawFrameAt(g, (slotLevel[index] == 3) ? 2
                                : (slotLevel[index] == 7) ? 3
                                : (slotLevel[index] == 41) ? 9
                                : (slotLevel[index] == 42) ? 10
                                : (slotLevel[index] == 43) ? 11
                                : (slotLevel[index] == 44) ? 12
                                : (slotLevel[index] == 45) ? 13
                                : (slotLevel[index] == 46) ? 14
                                : (slotLevel[index] == 47) ? 15
                                : 16, getCoordX(2, 14 + i), getCoordY(2, 14 + i), 0);
                        // text
                        drawTextCentered(lookupText((slotLevel[index] == 3) ? 1075
                                : (slotLevel[index] == 7) ? 1076
                                : (slotLevel[index] == 41) ? 1082
                                : (slotLevel[index] == 42) ? 1083
                                : (slotLevel[index] == 43) ? 1084
                                : (slotLevel[index] == 44) ? 1085
                                : (slotLevel[index] == 45) ? 1086
                                : (slotLevel[index] == 46) ? 1087
                                : (slotLevel[index] == 47) ? 1088
                                : 1073, 1), 2, 20 + i);
                        break;
                    // Levels other than 4 and 12 pass -1 as both the frame and the text id.
                    case 2:
                        // icon
                        sprites[57].drawFrameAt(g, (slotLevel[index] == 4) ? 1
                                : (slotLevel[index] == 12) ? 0
                                : -1, getCoordX(2, 14 + i), getCoordY(2, 14 + i), 0);
                        // text
                        drawTextCentered(lookupText((slotLevel[index] == 4) ? 1061
                                : (slotLevel[index] == 12) ? 1060
                                : -1, 1), 2, 20 + i);
                        // A group-2 label is followed by the slot's count, for example the label
                        // then "3".
                        drawTextCentered(new StringBuffer().append(lookupText(2121, 2))
                                .append(String.valueOf(slotCount[index])).toString(), 2, 26 + i);
                        break;
                    // Levels 0 to 19 use the level itself as the frame, and anything else uses
                    // frame 5. Text ids run from 1039 upward in step with the level, and unknown
                    // levels reuse 1039.
                    case 5:
                        // icon
                        sprites[56].drawFrameAt(g, (slotLevel[index] >= 0 && slotLevel[index] <= 19) ? slotLevel[index]
                                : 5, getCoordX(2, 14 + i), getCoordY(2, 14 + i), 0);
                        // text
                        drawTextCentered(lookupText((slotLevel[index] == 0) ? 1039
                                : (slotLevel[index] == 1) ? 1040
                                : (slotLevel[index] == 2) ? 1041
                                : (slotLevel[index] == 3) ? 1042
                                : (slotLevel[index] == 4) ? 1043
                                : (slotLevel[index] == 5) ? 1044
                                : (slotLevel[index] == 6) ? 1045
                                : (slotLevel[index] == 7) ? 1046
                                : (slotLevel[index] == 8) ? 1047
                                : (slotLevel[index] == 9) ? 1048
                                : (slotLevel[index] == 10) ? 1049
                                : (slotLevel[index] == 11) ? 1050
                                : (slotLevel[index] == 12) ? 1051
                                : (slotLevel[index] == 13) ? 1052
                                : (slotLevel[index] == 14) ? 1053
                                : (slotLevel[index] == 15) ? 1054
                                : (slotLevel[index] == 16) ? 1055
                                : (slotLevel[index] == 17) ? 1056
                                : (slotLevel[index] == 18) ? 1057
                                : (slotLevel[index] == 19) ? 1058
                                : 1039, 1), 2, 20 + i);
                        // A value of -1 marks "no number", so the third line is left blank.
                        if (!(slotValue[index] == -1)) {
                            drawTextCentered(String.valueOf(slotValue[index]), 2, 26 + i);
                        }
                        break;
                    // The level order differs between frames and texts; level 25 maps to frame 3
                    // but text 1071. Unknown levels get frame -1 but text 1068.
                    case 6:
                        // icon
                        sprites[58].drawFrameAt(g, (slotLevel[index] == 15) ? 0
                                : (slotLevel[index] == 16) ? 1
                                : (slotLevel[index] == 25) ? 3
                                : (slotLevel[index] == 20) ? 2
                                : (slotLevel[index] == 19) ? 4
                                : -1, getCoordX(2, 14 + i), getCoordY(2, 14 + i), 0);
                        // text
                        drawTextCentered(lookupText((slotLevel[index] == 15) ? 1068
                                : (slotLevel[index] == 16) ? 1069
                                : (slotLevel[index] == 25) ? 1071
                                : (slotLevel[index] == 20) ? 1070
                                : (slotLevel[index] == 19) ? 1072
                                : 1068, 1), 2, 20 + i);
                        break;
                }
            }
        }
    }

    public static void projectTile(int x, int y) {
        // Example: x=2, y=3 gives anchorX2 + 5*cellSize and anchorY2 + 1*cellSize2.
        cursorX5 = anchorX2 + (y + x) * cellSize;
        cursorY5 = anchorY2 + (y - x) * cellSize2;
    }

    public static void projectTileOffset(int x, int y) {
        // Same as projectTile but one extra horizontal step, which projectTileOffset(x, y) shares
        // with projectTile(x + 1, y) only in X.
        cursorX5 = anchorX2 + (y + x + 1) * cellSize;
        cursorY5 = anchorY2 + (y - x) * cellSize2;
    }

    /**
     * Same result as projectTileOffset, returned in a new array so the shared cursor fields stay
     * untouched.
     */
    public static int[] projectTilePair(int x, int y) {
        int[] result = new int[2];
        result[0] = anchorX2 + (y + x + 1) * cellSize;
        result[1] = anchorY2 + (y - x) * cellSize2;
        return result;
    }

    /**
     * Finds how far a screen point lies along the two boundary-line directions from the anchor,
     * scaled by 1000/distScale. Signs come from which side of the lines the point falls. distScale
     * must be nonzero. The call overwrites cursorX5/cursorY5 and the setLineSlope fields.
     */
    public static void computeSlopeDeltas(int ox, int oy) {
        int dx = ox - anchorX2;
        int dy = oy - anchorY2;
        int direction1 = 1;
        int direction2 = 1;
        // With dx zero the line tests are skipped and only the vertical position decides the
        // signs.
        if (dx == 0) {
            if (oy < anchorY2) {
                direction2 = -1;
            }
            if (oy > anchorY2) {
                direction1 = -1;
            }
        } else {
            boolean aboveLine1 = isAboveOrOn(dy, dx, -slopeRise, quadrant);
            boolean aboveLine2 = isAboveOrOn(dy, dx, slopeRise, quadrant);
            // The strict and non-strict tests differ only for points lying exactly on a line, so a
            // point on a boundary can get a different sign from one just beside it.
            if (!aboveLine1 || aboveLine2) {
                if (oy < anchorY2) {
                    direction2 = -1;
                }
            }
            boolean belowLine1 = isAboveLine(dy, dx, -slopeRise, quadrant);
            boolean belowLine2 = isAboveLine(dy, dx, slopeRise, quadrant);
            if (!belowLine1 || belowLine2) {
                if (oy > anchorY2) {
                    direction1 = -1;
                }
            }
            // Points between the two lines on the left flip both directions.
            if (belowLine1 && !aboveLine2 && ox < anchorX2) {
                direction1 = -1;
                direction2 = -1;
            }
        }
        // The first line's coefficients must be saved because the second setLineSlope call
        // overwrites the same fields.
        setLineSlope(ox, oy, slopeRise, quadrant);
        int savedSlope = lineSlopeNum;
        int savedY = hitPoints;
        int savedC = armor;
        setLineSlope(ox, oy, -slopeRise, quadrant);
        intersectLines(lineSlopeNum, hitPoints, armor, edge1A, edge1B, edge1C);
        // The first intersection is saved before the second intersectLines call overwrites
        // cursorX5/cursorY5.
        int savedX5 = cursorX5;
        int savedY5 = cursorY5;
        intersectLines(savedSlope, savedY, savedC, edge2A, edge2B, edge2C);
        // The distance to the edge2 intersection feeds deltaX, and the distance to the edge1
        // intersection feeds deltaY.
        int dOx = approxDistance(ox, oy, cursorX5, cursorY5);
        int dOy = approxDistance(ox, oy, savedX5, savedY5);
        deltaX = dOx * 1000 / distScale * direction1;
        deltaY = dOy * 1000 / distScale * direction2;
        // Negative results move one further from zero; a scaled distance of 2 with direction -1
        // gives -3.
        if (direction1 == -1) {
            deltaX--;
        }
        if (direction2 == -1) {
            deltaY--;
        }
    }

    private static boolean isInMap(int x, int y) {
        if (!(x < 0 || x >= mapSize || y < 0 || y >= mapSize)) {
            return true;
        }
        return false;
    }

    /**
     * Gives x*cellSize only on the diagonal with sign 1, such as (4, 4, 1) giving 4*cellSize, and
     * 0 in every other case.
     */
    public static int diagonalOffset(int x, int y, int sign) {
        if (!(sign != 1 || x != y)) {
            return x * cellSize;
        }
        return 0;
    }

    // Intersection of two lines; the result goes to cursorX5/cursorY5, or 0/0 when they are parallel.
    private static void intersectLines(int a1, int b1, int c1, int a2, int b2, int c2) {
        int denX2 = c1 - c2;
        int det = b1 * a2 - b2 * a1;
        // Integer division truncates toward zero, so the intersection point is rounded and is not
        // exact.
        int numX = b2 * b1;
        if (det == 0) {
            cursorX5 = 0;
            cursorY5 = 0;
            return;
        }
        int x = denX2 * numX / det;
        int numY = a1 * b2 * c2 - a2 * b1 * c1;
        int y = numY / det;
        cursorX5 = x;
        cursorY5 = y;
    }

    /**
     * Compares by cross-multiplying instead of dividing, so dx of zero needs no special case; the
     * sign of quadrant flips which side counts as above.
     */
    private static boolean isAboveLine(int deltaY, int deltaX, int slope, int quadrant) {
        if (deltaY * quadrant > slope * deltaX) {
            return true;
        }
        return false;
    }

    private static boolean isAboveOrOn(int deltaY, int deltaX, int slope, int quadrant) {
        if (deltaY * quadrant >= slope * deltaX) {
            return true;
        }
        return false;
    }

    // Square root of the squared distance, looked up in a table after scaling the value down.
    private static int approxDistance(int ax, int ay, int bx, int by) {
        // A large coordinate difference can overflow the int square; a negative sum then gives 0.
        int sq = (bx - ax) * (bx - ax) + (by - ay) * (by - ay);
        int result;
        // Each branch shifts sq right by an even number of bits so the index stays below 256, and
        // shifts the result left once per two index bits. That matches the square root halving
        // when its argument drops by four. For example, sq = 300 reads menuLayout[75] >> 3, and sq
        // = 70000 reads menuLayout[68] << 1.
        if (sq < 65536) {
            if (sq < 256) {
                if (sq < 0) {
                    result = 0;
                } else {
                    result = menuLayout[sq] >> 4;
                }
            } else if (sq < 4096) {
                if (sq < 1024) {
                    result = menuLayout[sq >> 2] >> 3;
                } else {
                    result = menuLayout[sq >> 4] >> 2;
                }
            } else if (sq < 16384) {
                result = menuLayout[sq >> 6] >> 1;
            } else {
                result = menuLayout[sq >> 8];
            }
        } else if (sq < 16777216) {
            if (sq < 1048576) {
                if (sq < 262144) {
                    result = menuLayout[sq >> 10] << 1;
                } else {
                    result = menuLayout[sq >> 12] << 2;
                }
            } else if (sq < 4194304) {
                result = menuLayout[sq >> 14] << 3;
            } else {
                result = menuLayout[sq >> 16] << 4;
            }
        } else if (sq < 268435456) {
            if (sq < 67108864) {
                result = menuLayout[sq >> 18] << 5;
            } else {
                result = menuLayout[sq >> 20] << 6;
            }
        } else if (sq < 1073741824) {
            result = menuLayout[sq >> 22] << 7;
        } else {
            // For the largest squares the index reaches at most 127.
            result = menuLayout[sq >> 24] << 8;
        }
        return result;
    }

    /**
     * Writes the screen box of a tile area that starts at tile (a, b) and spans c by d tiles:
     * originX/originY is the start corner, originZ the far x, CELLOFF the top y and buttonState
     * the bottom y.
     */
    public static void computeBounds(int a, int b, int c, int d) {
        // When c and d are at most 1 the box is always one tile. With c = d = 1 this equals the
        // general formula, but c or d of 0 also get a full tile here.
        if (c <= 1 && d <= 1) {
            int mx = a;
            int my = b;
            projectTile(mx, my);
            int tx = cursorX5;
            int ty = cursorY5;
            originX = tx;
            originY = ty;
            originZ = tx + (cellSize << 1);
            CELLOFF = ty - cellSize2;
            buttonState = ty + cellSize2;
            return;
        }
        projectTile(a, b);
        originX = cursorX5;
        originY = cursorY5;
        originZ = anchorX2 + (a + c + b + d) * cellSize;
        // Example: a=1, b=2, c=3, d=2 gives originZ = anchorX2 + 8*cellSize, CELLOFF = anchorY2 -
        // 2*cellSize2 and buttonState = anchorY2 + 3*cellSize2.
        CELLOFF = anchorY2 + (b - (a + c)) * cellSize2;
        buttonState = anchorY2 + (b + d - a) * cellSize2;
    }

    private static void setLineSlope(int ox, int oy, int slope, int quadrant) {
        lineSlopeNum = slope;
        hitPoints = quadrant;
        // The division truncates, and quadrant must be nonzero.
        armor = -(oy + (ox * slope) / quadrant);
    }

    private static void queueClear() {
        queueSprites = null;
        queueFrames = null;
        queueX = null;
        queueY = null;
    }

    private static void queueSprite(Sprite sprite, int frame, int x, int y) {
        // Null sprites and negative frames are silently skipped, so they never count toward
        // queueCount.
        if (!(sprite == null || frame < 0)) {
            queueSprites[queueCount] = sprite;
            queueFrames[queueCount] = (short) frame;
            queueX[queueCount] = (short) x;
            queueY[queueCount] = (short) y;
            queueCount++;
        }
    }

    // Merges overlapping queued frames into one region each and marks those regions.
    private static void queueFlush() {
        // Works in one greedy pass: each remaining entry grows its box by absorbing later entries
        // that touch it, and nulls them so they get no region of their own. A later entry tested
        // before the box grew is not tested again.
        for (int i = 0; i < queueCount; i++) {
            if (!(queueSprites[i] == null)) {
                int minX = queueSprites[i].getFrameX(queueFrames[i]) + queueX[i];
                int minY = queueSprites[i].getFrameY(queueFrames[i]) + queueY[i];
                int maxX = queueSprites[i].getFrameWidth(queueFrames[i]) + queueX[i];
                int maxY = queueSprites[i].getFrameHeight(queueFrames[i]) + queueY[i];
                for (int j = i + 1; j < queueCount; j++) {
                    if (!(queueSprites[j] == null)) {
                        int childMinX = queueSprites[j].getFrameX(queueFrames[j]) + queueX[j];
                        int childMinY = queueSprites[j].getFrameY(queueFrames[j]) + queueY[j];
                        int childMaxX = queueSprites[j].getFrameWidth(queueFrames[j]) + queueX[j];
                        int childMaxY = queueSprites[j].getFrameHeight(queueFrames[j]) + queueY[j];
                        boolean intersects = !(maxX < childMinX || minX > childMaxX ||
                                maxY < childMinY || minY > childMaxY);
                        if (intersects) {
                            if (childMinX < minX) {
                                minX = childMinX;
                            }
                            if (childMinY < minY) {
                                minY = childMinY;
                            }
                            if (childMaxX > maxX) {
                                maxX = childMaxX;
                            }
                            if (childMaxY > maxY) {
                                maxY = childMaxY;
                            }
                            queueSprites[j] = null;
                        }
                    }
                }
                // Each merged box becomes one clip region through Config.setClip, using width and
                // height taken from the box corners.
                Config.setClip(0, minX, minY, maxX - minX, maxY - minY);
            }
        }
        // Only the count is reset; the stored array slots are reused by the next queueSprite
        // calls.
        queueCount = 0;
    }

    public static void drawUnitParts(int id) {
        // Queues only the second actor, while drawUnitBodies queues both.
        queueSprite(units[id].actors[1].sprite, units[id].actors[1].getFrame(), units[id].x, units[id].y);
    }

    private static void drawUnitShadow(int id) {
        queueSprite(sprites[91], units[id].getFrameIndex(), units[id].x, units[id].y);
    }

    public static void drawUnitBodies(int id) {
        queueSprite(units[id].actors[0].sprite, units[id].actors[0].getFrame(), units[id].x, units[id].y);
        queueSprite(units[id].actors[1].sprite, units[id].actors[1].getFrame(), units[id].x, units[id].y);
    }

    private static void drawUnitFlag(int id) {
        // Facing 0 selects frame 0, and any other facing selects frame 1.
        int flagFrame = (units[id].facing == 0) ? 0 : 1;
        int x = units[id].x;
        int y = units[id].y;
        queueSprite(sprites[11], flagFrame, x, y);
    }

    public static void drawUnitStatus(int id) {
        int x = units[id].x;
        int y = units[id].y;
        // A targetId of -1 skips the status frame but still queues the flag.
        if (!(units[id].targetId == -1)) {
            int spriteId = units[id].getSpriteId();
            int frame = Unit.toFrameIndex(units[id].targetFrame);
            queueSprite(sprites[spriteId], frame, x, y);
        }
        int flagFrame = (units[id].facing == 0) ? 0 : 1;
        queueSprite(sprites[11], flagFrame, x, y);
    }

    public static void drawUnitItem(int id, int itemGrade) {
        int x = units[id].x;
        int y = units[id].y;
        if (!(units[id].targetId == -1)) {
            int spriteId = units[id].getSpriteId();
            int frame = Unit.toFrameIndex(itemGrade);
            queueSprite(sprites[spriteId], frame, x, y);
        }
        int flagFrame = (units[id].facing == 0) ? 0 : 1;
        queueSprite(sprites[11], flagFrame, x, y);
        // drawUnitStatus is called afterwards, so the flag is queued twice and the
        // targetFrame-based frame is queued as well.
        drawUnitStatus(id);
    }

    private static void loadFrameData(int type) {
        // The first pass only counts records so the outer array can be sized; the second pass
        // reads them.
        byte[] data = readBytes(type);
        int frameCount = 0;
        // each record: an 8-byte header, then (count + 1) shorts, count read right after the header
        for (int i = 0; i < data.length; i += 8, i += (readShortAt(data, i) + 1) << 1) {
            frameCount++;
        }
        int pos = 0;
        spriteFrames[type] = new short[frameCount][];
        for (int i = 0; i < frameCount; i++) {
            // The count stored at byte 8 of the record adds to 5 fixed shorts. A count of 3 gives
            // 8 shorts, or 16 bytes, matching the 8 + 2*(3 + 1) bytes that the first pass skipped.
            int shortsPerFrame = 5 + readShortAt(data, pos + 8);
            spriteFrames[type][i] = new short[shortsPerFrame];
            short[] frame = spriteFrames[type][i];
            for (int j = 0; j < shortsPerFrame; j++) {
                frame[j] = readShortAt(data, pos);
                pos += 2;
            }
            // Records of kind 1 with a non-negative value 7 move a -3 or -2 in value 6 into bits
            // 10 or 9 of value 7, then clear value 6. Such records need at least 8 shorts.
            if (!(frame[0] != 1 || frame[7] < 0)) {
                switch (frame[6]) {
                    case -3:
                        frame[7] |= (1 << 10);
                        break;
                    case -2:
                        frame[7] |= (1 << 9);
                }
                frame[6] = 0;
            }
        }
    }

    /**
     * Reads and writes go straight into spriteFrames with no bounds check, so the type must have
     * been loaded.
     */
    private static short getFrameValue(int type, int frame, int index) {
        return spriteFrames[type][frame][index];
    }

    private static void setFrameValue(int type, int frame, int index, int value) {
        spriteFrames[type][frame][index] = (short) value;
    }
}
