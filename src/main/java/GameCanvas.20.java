/*
 * Draws a building status panel, keeps a growable queue of pending map events, draws the paged
 * menu screens and runs a two-stage command selection over a fixed list of effect entries. All
 * state is static and shared. The event queue is four parallel int arrays used as one ring buffer:
 * eventHead is the oldest slot and eventTail is the next free one. The effect list is five
 * parallel arrays of 50 slots, filled from slot 0 up to effectFrame. updateState2 reads a hit into
 * effectEnd, waits for a nest counter to reach top level, and then acts on the selected slot
 * through activeCommand.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static final int version;
    private static boolean paused2;
    private static boolean paused3;
    private static boolean dirty;
    private static Sprite hudSprite;
    private static StringBuffer textBuffer;
    private static boolean needsRedraw2;
    private static boolean gameOver2;
    private static int phase;
    public static Unit[] units;
    static Sprite[] sprites;
    private static int cursorY2;
    private static boolean loading;
    private static String statusText;
    private static byte[] buffer;
    private static int[] cellCosts2;
    private static byte actionMode;
    private static boolean aiActive;
    private static Image backgroundImage;
    private static Sprite backScreen;
    private static int activeUnitIndex;
    private static int targetIndex;
    public static short[][] unitStats;
    public static short[][] tileData;
    public static short[][] blockMap;
    private static short[][] unitStats3;
    private static short[][] cityStats;
    private static boolean gameOver;
    private static int hitCount;
    private static Menu dialog;
    private static Menu cameraPanel;
    private static int actionsLeft;
    private static boolean alerted2;
    private static Unit focusUnit;
    public static int cameraX2;
    public static int cameraY3;
    private static boolean menuOpen;
    private static int flickVelY;
    private static int dragTime;
    private static int pointerFlags;
    private static int cursorA;
    private static int animTimer4;
    private static int cursorC;
    private static int cursorAnim;
    private static int battleTimer;
    private static long pressTime;
    public static int buttonState2;
    public static int cameraZoom;
    public static int lastSelection;
    private static int[][] coordTable;
    private static int animCounter;
    private static short[][] currentTable;
    public static int mapSize;
    private static boolean autoAim;
    public static boolean allowInput;
    private static Menu[] bubbles;
    private static boolean endTurnFlag;
    private static int bonusStage;
    private static int commandCount;
    private static byte dialogType;
    private static byte cameraMode;
    private static byte animA;
    private static int[] indexTable;
    private static boolean flagAE;
    public static int difficulty3;
    private static int choice;
    private static int[] hitRect;
    private static int[] clipBuffer;
    private static int[] clipIndex;
    private static int cityLevel;
    private static int[] listIds;
    /**
     * eventTypes, eventArgs1 and eventArgs2 hold x, y and state for each queued event. They are
     * indexed in step with angleTable and always replaced together with it.
     */
    private static int[] eventTypes;
    private static int[] eventArgs1;
    private static int[] eventArgs2;
    /**
     * Holds the unit id of each queued event. Its length is the queue capacity that nextIndex
     * wraps on, and -1 marks an empty slot.
     */
    private static int[] angleTable;
    /**
     * eventHead equal to eventTail means the queue is empty. One slot is always left unused so a
     * full queue can be told apart from an empty one.
     */
    private static int eventHead;
    private static int eventTail;
    private static int loadStep;
    private static byte highlightedItem;
    private static int quitFlag;
    private static int maxScroll;
    /**
     * Text ids of the scrollable rows in load step 1. quitFlag is the index of the first visible
     * row, and maxScroll is the number of rows.
     */
    private static int[] levelOffsets;
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectLife;
    private static int[] effectSpeed;
    private static int[] effectAlpha;
    private static int effectIndex;
    /**
     * The next write slot of the 50-slot effect list. While it is non-negative, it is also the
     * number of filled entries.
     */
    private static int effectFrame;
    /**
     * The most entries pushEntry will accept. Once queueCount reaches it, pushes are refused.
     */
    private static int bitCount;
    /**
     * 1-based page number used by getSelectedSlot to turn a position on the page into a list slot.
     */
    private static int bitStep;
    private static int effectStart;
    /**
     * The hit waiting to be handled by updateState2, or -1 when nothing is pending.
     */
    private static int effectEnd;
    /**
     * The command that runs when the current nest finishes. Values 3 and 8 are handled, and -1
     * means selection mode.
     */
    private static int activeCommand;
    private static boolean effectActive;
    public static int cursorX5;
    public static int cursorY5;
    public static int targetX;
    public static int targetY;
    private static short[][][] coordData;
    public static int[] buildingIds;
    public static int[] cellStatesC;
    private static int[] cellStatesD;
    private static int[] cellStatesH;
    public static int currentLevel;
    private static int keyFlags;
    public static Graphics graphics = null;

    /**
     * Only runs when currentLevel is set and buildingIds marks it as type 4. It then branches on
     * column 23 of unitStats3 (1, 2 or 3). A value of 9 in column 24 suppresses the main stock
     * display.
     */
    private static void drawBuildingInfo() {
        if (currentLevel != -1 && buildingIds[currentLevel] == 4) {
            if (unitStats3[currentLevel][23] == 1 && unitStats3[currentLevel][61] != 2) {
                if (unitStats3[currentLevel][24] != -1 && unitStats3[currentLevel][25] != -1) {
                    if (unitStats3[currentLevel][24] == 9) {
                        return;
                    }

                    // Caps the shown stock at the limit in column 27. For example, cellStatesC of
                    // 15 with a limit of 10 is drawn as "10/10".
                    int stock = cellStatesC[currentLevel] > unitStats3[currentLevel][27] ? unitStats3[currentLevel][27] : cellStatesC[currentLevel];

                    drawSprite(4, 9);
                    sprites[41].drawFrame(graphics, currentLevel, coordData[4][10][2], coordData[4][10][3], 0);
                    drawTextCentered(new StringBuffer().append(stock).append("/").append(unitStats3[currentLevel][27]).toString(), 4, 18);
                    if (difficulty3 == unitStats3[currentLevel][21]) {
                        byte hasGauge;
                        // Only these six level indices get the two-bar gauge. Any other level
                        // shows the timer text instead, when column 41 is set.
                        if (currentLevel != 4 && currentLevel != 14 && currentLevel != 20 && currentLevel != 24 && currentLevel != 29 && currentLevel != 35) {
                            hasGauge = 0;
                        } else {
                            hasGauge = 1;
                        }

                        if (hasGauge != 0) {
                            int frame;
                            // Column 56 picks the gauge header frame: 30 gives 8, 37 gives 9, and
                            // anything else gives 10.
                            if (unitStats3[currentLevel][56] == 30) {
                                frame = 8;
                            } else if (unitStats3[currentLevel][56] == 37) {
                                frame = 9;
                            } else {
                                frame = 10;
                            }

                            sprites[81].drawFrame(graphics, frame, getCoordX(4, 28), getCoordY(4, 28), 0);
                            int entry = 25;
                            int screen = 4;
                            short spriteIndex = coordData[4][25][5];
                            short frameIndex = coordData[4][25][6];
                            int gaugeHeight = sprites[spriteIndex].getFrameHeight(frameIndex);
                            // Gauges are drawn by clipping the full bar to the filled height
                            setClipInScreen(getCoordX(4, 24), getCoordY(4, 24) - gaugeHeight, sprites[103].getFrameWidth(0), gaugeHeight);
                            sprites[103].drawFrame(graphics, 0, getCoordX(4, 24), getCoordY(4, 24), 0);
                            // The filled bar's clip height is gaugeHeight * keyFlags / limit,
                            // multiplied before dividing so integer precision is kept. With height
                            // 40, keyFlags 5 and limit 10, the clip is 20 pixels tall and starts
                            // 20 above the base. Column 27 must be nonzero here because it is a
                            // divisor.
                            setClipInScreen(getCoordX(4, 25), getCoordY(4, 25) - gaugeHeight * keyFlags / unitStats3[currentLevel][27], sprites[103].getFrameWidth(0), gaugeHeight * keyFlags / unitStats3[currentLevel][27]);
                            sprites[103].drawFrame(graphics, 1, getCoordX(4, 25), getCoordY(4, 25), 0);
                            // Restores a full-screen clip so the label below and later drawing are
                            // not cut off.
                            setClipInScreen(0, 0, Screen.width, Screen.height);
                            hudSprite.drawText(graphics, lookupText(2302, 2), getCoordX(4, 24) - 45, getCoordY(4, 24) - gaugeHeight - 25, 0);
                            // The second gauge is drawn 35 pixels to the left, and its fill comes
                            // from cellStatesC instead of keyFlags.
                            setClipInScreen(getCoordX(4, 24) - 35, getCoordY(4, 24) - gaugeHeight, sprites[103].getFrameWidth(0), gaugeHeight);
                            sprites[103].drawFrame(graphics, 0, getCoordX(4, 24) - 35, getCoordY(4, 24), 0);
                            setClipInScreen(getCoordX(4, 25) - 35, getCoordY(4, 25) - gaugeHeight * cellStatesC[currentLevel] / unitStats3[currentLevel][27], sprites[103].getFrameWidth(0), gaugeHeight * cellStatesC[currentLevel] / unitStats3[currentLevel][27]);
                            sprites[103].drawFrame(graphics, 1, getCoordX(4, 25) - 35, getCoordY(4, 25), 0);
                            setClipInScreen(0, 0, Screen.width, Screen.height);
                            return;
                        }

                        if (unitStats3[currentLevel][41] != -1) {
                            drawSprite(4, 26);
                            // Shows cellStatesH divided by 1000 against column 41 times 60. For
                            // example, 90000 with 3 is drawn as "90/180".
                            drawTextCentered(new StringBuffer().append(cellStatesH[currentLevel] / 1000).append("/").append(unitStats3[currentLevel][41] * 60).toString(), 4, 27);
                        }
                    }
                    return;
                }
            } else if (unitStats3[currentLevel][23] == 2) {
                if (unitStats3[currentLevel][24] != -1 && unitStats3[currentLevel][25] != -1) {
                    if (unitStats3[currentLevel][24] == 9) {
                        return;
                    }

                    int stock = cellStatesC[currentLevel] > unitStats3[currentLevel][27] ? unitStats3[currentLevel][27] : cellStatesC[currentLevel];

                    drawSprite(4, 9);
                    sprites[41].drawFrame(graphics, currentLevel, coordData[4][10][2], coordData[4][10][3], 0);
                    drawTextCentered(new StringBuffer().append(stock).append("/").append(unitStats3[currentLevel][27]).toString(), 4, 18);
                }

                if (unitStats3[currentLevel][28] != -1 && unitStats3[currentLevel][29] != -1) {
                    int secondStock = cellStatesD[currentLevel] > unitStats3[currentLevel][31] ? unitStats3[currentLevel][31] : cellStatesD[currentLevel];

                    drawSprite(4, 11);
                    int icon;
                    // Picks the second stock's icon frame by level: 11 gives 36, 12 gives 37, 22
                    // gives 38, 25 gives 39, and every other level gives 40.
                    if (currentLevel == 11) {
                        icon = 36;
                    } else if (currentLevel == 12) {
                        icon = 37;
                    } else if (currentLevel == 22) {
                        icon = 38;
                    } else if (currentLevel == 25) {
                        icon = 39;
                    } else {
                        icon = 40;
                    }

                    sprites[41].drawFrame(graphics, icon, coordData[4][12][2], coordData[4][12][3], 0);
                    drawTextCentered(new StringBuffer().append(secondStock).append("/").append(unitStats3[currentLevel][31]).toString(), 4, 19);
                    return;
                }
            } else if (unitStats3[currentLevel][23] == 3) {
                if (unitStats3[currentLevel][24] != -1 && unitStats3[currentLevel][25] != -1) {
                    if (unitStats3[currentLevel][24] == 9) {
                        return;
                    }

                    int stock = cellStatesC[currentLevel] > unitStats3[currentLevel][27] ? unitStats3[currentLevel][27] : cellStatesC[currentLevel];

                    drawTextCentered(new StringBuffer().append(stock).append("/").append(unitStats3[currentLevel][27]).toString(), 10, 5);
                }

                if (unitStats3[currentLevel][28] != -1 && unitStats3[currentLevel][29] != -1) {
                    int secondStock = cellStatesD[currentLevel] > unitStats3[currentLevel][31] ? unitStats3[currentLevel][31] : cellStatesD[currentLevel];

                    drawTextCentered(new StringBuffer().append(secondStock).append("/").append(unitStats3[currentLevel][31]).toString(), 10, 7);
                }

                if (unitStats3[currentLevel][40] != -1) {
                    drawTextCentered(new StringBuffer().append(0).append("/").append(unitStats3[currentLevel][40]).toString(), 10, 9);
                }
            }
            return;
        }
    }

    /**
     * Appends at eventTail. The queue counts as full when advancing the tail would land on the
     * head. For example, with length 20 and 19 entries, it grows to 40: the 19 entries are copied
     * from head in order to slots 0 to 18, the head becomes 0, the new event goes into slot 19,
     * and the tail becomes 20.
     */
    private void enqueueEvent(int x, int y, int state, int unitId) {
        byte full;
        if (eventHead == nextIndex(eventTail)) {
            full = 1;
        } else {
            full = 0;
        }

        // A full ring buffer grows by 20 slots and is unrolled to start at 0
        if (full != 0) {
            int length = angleTable.length;
            int[] newTypes = new int[length + 20];
            int[] newArgs1 = new int[length + 20];
            int[] newArgs2 = new int[length + 20];
            int[] newIds = new int[length + 20];

            // New slots start at -1, matching the marker dequeueEvent writes into cleared slots,
            // so isQueued never matches them against a real id.
            for (int index = 0; index < newIds.length; ++index) {
                newTypes[index] = -1;
                newArgs1[index] = -1;
                newArgs2[index] = -1;
                newIds[index] = -1;
            }

            int count = 0;

            // This walk still uses nextIndex on the old angleTable, so it follows the old wrap
            // point. That is why the arrays are only swapped after the copy.
            for (int slot = eventHead; slot != eventTail; slot = nextIndex(slot)) {
                newTypes[count] = eventTypes[slot];
                newArgs1[count] = eventArgs1[slot];
                newArgs2[count] = eventArgs2[slot];
                newIds[count] = angleTable[slot];
                ++count;
            }

            eventTypes = newTypes;
            eventArgs1 = newArgs1;
            eventArgs2 = newArgs2;
            angleTable = newIds;
            eventHead = 0;
            eventTail = count;
        }

        eventTypes[eventTail] = x;
        eventArgs1[eventTail] = y;
        eventArgs2[eventTail] = state;
        angleTable[eventTail] = unitId;
        ++eventTail;
        // Wraps the tail to 0 after writing into the last slot.
        if (eventTail == angleTable.length) {
            eventTail = 0;
        }

    }

    /**
     * True when the queue is empty or every queued event has state 0. A single event with a
     * nonzero state, such as the 2 written by queueBuild, makes it false.
     */
    private static boolean allEventsDone() {
        if (isQueueEmpty2()) {
            return true;
        }

        for (int slot = eventHead; slot != eventTail; slot = nextIndex(slot)) {
            if (eventArgs2[slot] != 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Linear scan from head to tail. A unitId of -1 returns false straight away because -1 is the
     * empty-slot marker.
     */
    private static boolean isQueued(int unitId) {
        if (-1 == unitId) {
            return false;
        }

        for (int slot = eventHead; slot != eventTail; slot = nextIndex(slot)) {
            if (angleTable[slot] == unitId) {
                return true;
            }
        }

        return false;
    }

    /**
     * Keys the event by the cell found at targetX/targetY as they stand right after
     * computeSlopeDeltas(x, y). It always queues with state 0 and skips a cell that is already
     * queued.
     */
    private void queueMove(int x, int y, int state) {
        computeSlopeDeltas(x, y);
        short cell = getCell(targetX, targetY, 0);
        if (!isQueued(cell)) {
            enqueueEvent(x, y, 0, cell);
        }

    }

    /**
     * At most one event per unitId. A nonzero state closes the menu before the event is queued.
     */
    private void queueAction(int x, int y, int state, int unitId) {
        if (!isQueued(unitId)) {
            if (state != 0) {
                closeMenu();
            }

            enqueueEvent(x, y, state, unitId);
        }

    }

    /**
     * A negative order does nothing. Both unitId and the resolved cell must be unqueued. The order
     * is stored on units[cell] before the event is queued with state 2, so units[cell] must exist.
     */
    private void queueBuild(int x, int y, int state, int unitId, int order) {
        if (order >= 0) {
            if (true == isQueued(unitId)) {
                return;
            }

            computeSlopeDeltas(x, y);
            int tileX = targetX;
            int tileY = targetY;
            projectTileOffset(tileX, tileY);
            // getCell reads the local copies of targetX/targetY taken before projectTileOffset was
            // called.
            short cell = getCell(tileX, tileY, 0);
            if (!isQueued(cell)) {
                units[cell].order = order;
                closeMenu();
                enqueueEvent(x, y, 2, cell);
            }
        }

    }

    private static boolean isQueueEmpty2() {
        if (eventHead == eventTail) {
            return true;
        }
        return false;
    }

    /**
     * Wraps on the current angleTable length. Any walk over the queue has to use the same arrays
     * that length belongs to.
     */
    private static int nextIndex(int index) {
        index++;
        if (index >= angleTable.length) {
            index = 0;
        }

        return index;
    }

    /**
     * Clears the head slot to -1, advances the head, and may then shrink the buffer.
     */
    private void dequeueEvent() {
        if (!isQueueEmpty2()) {
            int head = eventHead;
            eventTypes[head] = -1;
            eventArgs1[head] = -1;
            eventArgs2[head] = -1;
            angleTable[head] = -1;
            eventHead = nextIndex(eventHead);
            int length = angleTable.length;
            // The live count after advancing. A negative difference means the entries wrap past
            // the end. For example, with length 320, head 310 and tail 5: 5 - 310 + 320 = 15.
            int count = eventTail - eventHead;
            if (count < 0) {
                count += angleTable.length;
            }

            byte shrink;
            // Shrinking happens only above 300 slots and only when more than 25 are free. The live
            // entries then fit into length - 20 with at least 5 slots to spare. In the example
            // above, 320 - 15 = 305, so it shrinks to 300 and copies 15 entries.
            if (angleTable.length > 300 && length - count > 25) {
                shrink = 1;
            } else {
                shrink = 0;
            }

            // A mostly unused large buffer shrinks by 20 slots and is unrolled to start at 0
            if (shrink != 0) {
                int oldLength = angleTable.length;
                int[] newTypes = new int[oldLength - 20];
                int[] newArgs1 = new int[oldLength - 20];
                int[] newArgs2 = new int[oldLength - 20];
                int[] newIds = new int[oldLength - 20];

                for (int index = 0; index < newIds.length; ++index) {
                    newTypes[index] = -1;
                    newArgs1[index] = -1;
                    newArgs2[index] = -1;
                    newIds[index] = -1;
                }

                int copied = 0;

                for (int slot = eventHead; slot != eventTail; slot = nextIndex(slot)) {
                    newTypes[copied] = eventTypes[slot];
                    newArgs1[copied] = eventArgs1[slot];
                    newArgs2[copied] = eventArgs2[slot];
                    newIds[copied] = angleTable[slot];
                    ++copied;
                }

                eventTypes = newTypes;
                eventArgs1 = newArgs1;
                eventArgs2 = newArgs2;
                angleTable = newIds;
                eventHead = 0;
                eventTail = copied;
            }
        }

    }

    /**
     * Records the load step that drawMenu switches on. Step 3 also restarts cityLevel at page 1
     * and animCounter at 8.
     */
    private static void setPhase(int step) {
        loadStep = step;
        switch (step) {
            case 3:
                cityLevel = 1;
                animCounter = 8;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the optional backScreen at 100,100 first, then the content for the current loadStep.
     * Items are highlighted only when isNested is false.
     */
    private static void drawMenu() {
        if (backScreen != null) {
            backScreen.drawFrame(graphics, 0, 100, 100, 0);
        }

        switch (loadStep) {
            case 1:
                // Shows four rows starting at quitFlag. Text ids 27 and 28 get text 23 or 24
                // appended, chosen by needsRedraw2 and gameOver2 respectively.
                for (int row = 0; row < 4; ++row) {
                    if (levelOffsets[quitFlag + row] == 27) {
                        drawTextAt(new StringBuffer().append(lookupText(levelOffsets[quitFlag + row], 0)).append(" ")
                                .append(needsRedraw2 ? lookupText(23, 0) : lookupText(24, 0)).toString(), 5, row + 0,
                                highlightedItem == 0 + quitFlag + row && !isNested());
                    } else if (levelOffsets[quitFlag + row] == 28) {
                        drawTextAt(new StringBuffer().append(lookupText(levelOffsets[quitFlag + row], 0)).append(" ")
                                .append(gameOver2 ? lookupText(23, 0) : lookupText(24, 0)).toString(), 5, row + 0,
                                highlightedItem == 0 + quitFlag + row && !isNested());
                    } else {
                        drawTextAt(lookupText(levelOffsets[quitFlag + row], 0), 5, row + 0,
                                highlightedItem == 0 + quitFlag + row && !isNested());
                    }
                }

                // The next-page arrow shows while rows remain below the window. For example, with
                // maxScroll 6, offsets 0 and 1 show it and offset 2 does not.
                if (quitFlag < maxScroll - 4) {
                    drawSpriteFlipped(5, 5, checkHit(5, 5));
                }

                if (quitFlag > 0) {
                    drawSpriteFlipped(5, 4, checkHit(5, 4));
                    return;
                }
                break;
            case 3:
                drawSprite(22, 0);
                drawTextCentered(lookupText(13, 0), 22, 18);
                // Page text ids come in pairs: (cityLevel - 1) << 1 gives 0, 2 or 4, so page 2
                // uses 2267 and 2268.
                drawTextCentered(lookupText(2265 + (cityLevel - 1 << 1), 2), 22, 19);
                drawTextCentered(lookupText(2266 + (cityLevel - 1 << 1), 2), 22, 17);
                drawTextCentered(new StringBuffer().append(cityLevel).append("/").append(3).toString(), 22, 16);
                // The previous arrow is drawn only above page 1, and the next arrow only below
                // page 3, matching the "n/3" counter.
                if (cityLevel > 1) {
                    drawSpriteFlipped(22, 21, highlightedItem == 21);
                }

                if (cityLevel < 3) {
                    drawSpriteFlipped(22, 20, highlightedItem == 20);
                }

                drawSpriteFlipped(22, 22, highlightedItem == 22);
                ++animCounter;
                return;
            case 4:
                drawTextAt(lookupText(1, 0), 6, 0, highlightedItem == 7 && !isNested());
                drawTextAt(lookupText(2, 0), 6, 1, highlightedItem == 8 && !isNested());
                drawTextCentered(lookupText(63, 0), 6, 3);
                return;
            case 5:
                // With aiActive, language commandCount is loaded before drawing. The first row is
                // then highlighted by choice == 10 instead of highlightedItem.
                if (aiActive) {
                    loadLanguage(commandCount);
                    drawTextAtFlagged(lookupText(16, 0), 6, 0, choice == 10 && !isNested(), 2);
                    drawTextAt(lookupText(15, 0), 6, 1, highlightedItem == 8 && !isNested());
                } else {
                    drawTextAt(lookupText(1, 0), 6, 0, highlightedItem == 7 && !isNested());
                    drawTextAt(lookupText(2, 0), 6, 1, highlightedItem == 8 && !isNested());
                }

                drawTextCentered(lookupText(20, 0), 6, 3);
                break;
            default:
                break;
        }
    }

    /**
     * nextSlot and prevSlot wrap over the 50 effect slots: 49 goes forward to 0, and 0 goes back
     * to 49.
     */
    private static int nextSlot(int slot) {
        if (++slot == 50) {
            slot = 0;
        }

        return slot;
    }

    private static int prevSlot(int slot) {
        if (--slot < 0) {
            slot = 49;
        }

        return slot;
    }

    /**
     * A negative effectFrame is read as 50 + effectFrame entries. Otherwise the count is
     * effectFrame, because entries are written from slot 0 upward.
     */
    private static int queueCount() {
        return effectFrame < 0 ? 50 + effectFrame : effectFrame;
    }

    /**
     * With effectFrame non-negative, only filled slots are valid. For example, effectFrame 3
     * accepts slots 0, 1 and 2. With a negative effectFrame, any slot from 0 to 49 is accepted.
     */
    private static boolean isValidSlot(int slot) {
        if (effectFrame >= 0) {
            if (slot >= 0 && slot < effectFrame) {
                return true;
            }
            return false;
        }

        if (slot >= 0 && slot < 50 || slot >= 0 && slot < effectFrame) {
            return true;
        }
        return false;
    }

    /**
     * Returns a position below 50 unchanged if it names a valid slot. Otherwise it returns -1,
     * which callers check before indexing.
     */
    private static int resolveSlot(int position) {
        int slot = position;
        if (position >= 50) {
            slot = 50 - slot;
        }

        if (isValidSlot(slot)) {
            return slot;
        }
        return -1;
    }

    /**
     * Returns false without storing anything once the list holds bitCount entries. Ids of type 7
     * are stored offset by 72.
     */
    private static boolean pushEntry(int type, int id, int life, int speed, int alpha) {
        if (bitCount <= queueCount()) {
            return false;
        }

        byte wraps;
        if (0 == nextSlot(effectFrame)) {
            wraps = 1;
        } else {
            wraps = 0;
        }

        if (wraps == 0) {
            effectX[effectFrame] = type;
            effectY[effectFrame] = id + (type == 7 ? 72 : 0);
            effectLife[effectFrame] = life;
            effectSpeed[effectFrame] = speed;
            effectAlpha[effectFrame] = alpha;
            effectFrame = nextSlot(effectFrame);
        }

        return true;
    }

    /**
     * Shifts every later entry down one slot and drops effectFrame by one. For example, with
     * effectFrame 4, removing slot 1 copies 2 to 1 and 3 to 2, stops at slot 3 and leaves
     * effectFrame at 3. Slot 3 keeps a stale copy, but it is outside the valid range.
     */
    private static boolean removeEntry(int slot) {
        if (!isValidSlot(slot)) {
            return false;
        }

        for (int index = slot; index != prevSlot(effectFrame); index = nextSlot(index)) {
            effectX[index] = effectX[nextSlot(index)];
            effectY[index] = effectY[nextSlot(index)];
            effectLife[index] = effectLife[nextSlot(index)];
            effectSpeed[index] = effectSpeed[nextSlot(index)];
            effectAlpha[index] = effectAlpha[nextSlot(index)];
        }

        effectFrame = prevSlot(effectFrame);
        return true;
    }

    /**
     * Shifts all 50 slots down by one and then resets effectIndex and effectFrame to 0, so the
     * list reads as empty afterwards.
     */
    private void compactQueue() {
        for (int index = 0; index < 50; ++index) {
            effectX[index] = effectX[nextSlot(index)];
            effectY[index] = effectY[nextSlot(index)];
            effectLife[index] = effectLife[nextSlot(index)];
            effectSpeed[index] = effectSpeed[nextSlot(index)];
            effectAlpha[index] = effectAlpha[nextSlot(index)];
        }

        effectIndex = 0;
        effectFrame = 0;
    }

    // Pages hold 8 entries each
    private static int getSelectedSlot() {
        // The list slot for position effectStart on page bitStep. For example, effectStart 2 on
        // page 3 gives 2 + (2 << 3) = 18. The result is -1 if that slot is not filled.
        return resolveSlot(effectStart + (bitStep - 1 << 3));
    }

    /**
     * Same lookup as resolveSlot, giving -1 for an unfilled slot.
     */
    private static int toSlot(int position) {
        return resolveSlot(position);
    }

    /**
     * Two stages share one nest counter. In selection mode (activeCommand -1), a hit is stored in
     * effectEnd and a nest begins. When that nest reaches top level, the hit either closes the
     * list or picks a slot and sets activeCommand 8. That command then runs once its own nest
     * reaches top level.
     */
    private void updateState2() {
        // Puts the first bubble back at 89,73 whenever no command is pending and input is allowed.
        if (!effectActive && allowInput && bubbles[0] != null) {
            bubbles[0].setPosition(89, 73);
        }

        // The command stage runs only while effectEnd is -1, so a pending selection is never
        // handled at the same time.
        if (effectActive && isNested() && effectEnd == -1) {
            decrementNest();
            if (isTopLevel()) {
                endNest();
                if (activeCommand != -1) {
                    playSound(12, 1);
                }

                switch (activeCommand) {
                    case 3:
                        // Command 3 acts only when input is not allowed. It looks up the name for
                        // entry type 2, 1 or 6, leaves it empty for other types, and queues a
                        // message of type 3.
                        if (!allowInput) {
                            effectActive = false;
                            int slot = getSelectedSlot();
                            int type = effectX[slot];
                            int id = effectY[slot];
                            String name = "";
                            if (type == 2) {
                                name = lookupText(findIndexInTableB(id) + 1060, 1);
                            } else if (type == 1) {
                                name = lookupText(findIndexInTableC(id) + 1073, 1);
                            } else if (type == 6) {
                                name = Unit.getUnitName(id);
                            }

                            String message = formatString(lookupText(2076, 2), name);
                            enqueueMessage((byte) 3, lookupText(2091, 2), message);
                        }
                        break;
                    case 8: {
                        effectActive = false;
                        int slot = getSelectedSlot();
                        // Types 1, 2, 6, 7 and 9 spawn a unit 133,80 from the camera origin, using
                        // the slot's type and id, and store the alpha value in the unit's extra
                        // field. Type 5 instead switches units[0] to mode 2 and takes targetIndex
                        // from the slot id. Other types only get the shared reset below.
                        if (effectX[slot] != 2 && effectX[slot] != 1 && effectX[slot] != 6 && effectX[slot] != 7 && effectX[slot] != 9) {
                            if (effectX[slot] == 5) {
                                units[0].setMode(2);
                                actionsLeft = countAvailable();
                                if (actionsLeft <= 0) {
                                    alerted2 = false;
                                } else {
                                    // alerted2 is true only when countAvailable returns a positive
                                    // number.
                                    alerted2 = true;
                                }

                                gameOver = true;
                                targetIndex = effectY[slot];
                                setState(2);
                                effectEnd = -1;
                            }
                        } else {
                            selectUnit(activeUnitIndex = Unit.createUnit((byte) effectX[slot], effectY[slot], 0, cameraX2 + 133, cameraY3 + 80));
                            units[activeUnitIndex].setAction(2);
                            units[activeUnitIndex].extra = effectAlpha[slot];
                            hitCount = 3;
                            setState(4);
                            effectEnd = -1;
                            // In bonus stage 1 with input allowed, the new unit is activated and
                            // the bubble moves next to the cursor in screen coordinates, 10 pixels
                            // left of and 20 pixels above it.
                            if (allowInput && bonusStage == 1) {
                                units[activeUnitIndex].activate();
                                bubbles[0].setPosition(cursorX5 - cameraX2 - 10, cursorY5 - cameraY3 - 20);
                            }
                        }

                        // These resets run after every command 8, whatever the slot type.
                        autoAim = true;
                        initCounters();
                        paused3 = false;
                        boolean pending = false;
                        flagAE = false;
                        break;
                    }
                    default:
                        break;
                }

                // Clearing the command puts the next call back into selection mode.
                activeCommand = -1;
            }
        }

        if (activeCommand == -1) {
            if (!isNested()) {
                int hit;
                // The hit is stored as a byte. A nest only begins when menuOpen is set, and sound
                // 12 plays for any hit except 6.
                if ((hit = findFirstHit(2, 7, 13)) != -1) {
                    activeCommand = -1;
                    effectEnd = (byte) hit;
                    if (menuOpen) {
                        beginNest();
                        if (effectEnd != 6) {
                            playSound(12, 1);
                        }
                    }
                }
                return;
            }

            decrementNest();
            if (isTopLevel()) {
                endNest();
                // Hit 6 clears both effectEnd and effectStart. With input allowed it sets
                // endTurnFlag; otherwise it switches to state 2. Both paths apply the same resets.
                if (effectEnd == 6) {
                    playSound(14, 1);
                    effectEnd = -1;
                    effectStart = -1;
                    if (allowInput) {
                        endTurnFlag = true;
                        autoAim = true;
                        paused3 = false;
                        initCounters();
                        boolean pending = false;
                        flagAE = false;
                    } else {
                        setState(2);
                        autoAim = true;
                        paused3 = false;
                        initCounters();
                        boolean pending = false;
                        flagAE = false;
                    }
                } else {
                    // Any other hit is taken as a position on the current page. A filled slot
                    // starts a nest for command 8, which the command stage then runs. An unfilled
                    // slot just clears effectActive.
                    effectStart = effectEnd;
                    int slot;
                    if ((slot = getSelectedSlot()) != -1) {
                        beginNest();
                        activeCommand = 8;
                        effectActive = true;
                    } else {
                        effectActive = false;
                    }
                }

                // Cleared here so the command stage can run on a later call.
                effectEnd = -1;
            }
        }

    }

    /**
     * Column 2 of a coordData entry is its x coordinate and column 3 its y, as the direct reads in
     * drawBuildingInfo also show.
     */
    private static short getCoordX(int screen, int entry) {
        return coordData[screen][entry][2];
    }

    private static short getCoordY(int screen, int entry) {
        return coordData[screen][entry][3];
    }
}
