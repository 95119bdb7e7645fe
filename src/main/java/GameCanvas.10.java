/*
 * Runs a game canvas whose methods all share one set of static fields. spawnTrail and advanceWave
 * turn gained amounts into a level counter capped at 30. buildNumberLayout lays out digit glyphs
 * that drawTrail and drawEffects then float upward for a fixed number of frames. openMenu fills
 * checkpoints with the eligible row indices of one of three stat tables. drawPage shows that list
 * three slots per page, and handleInput acts on a stored button only after its nest countdown
 * reaches the top level. resetSelection clears currentTable, so openMenu must run again before the
 * menu is drawn or used. buildCellGrid allocates the two-byte-per-cell grid that setCell and
 * getCell read and write.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Nearly all state is static, so any method can change what another draws or acts on in the same
 * frame; the call order inside each method matters more than instance ownership.
 */
public final class GameCanvas extends Canvas implements Runnable {

    static final int FIXED_PARAM;
    private static boolean pendingFlag;
    private static int tickCount;
    private static int stepCount;
    private static int loopCount;
    private static boolean paused3;
    /**
     * Scratch buffer reused by formatTime. It is cleared at the start of each call, so every
     * result has to be taken through toString before the next call.
     */
    private static StringBuffer textBuffer;
    private static boolean waitFlag;
    private static int timerValue;
    private static int delayValue;
    public static Unit[] units;
    static Sprite[] sprites;
    private static int rowCount;
    private static int columnCount;
    private static int startIndex;
    private static int endIndex;
    private static int currentIndex;
    private static String titleText;
    private boolean dirty3;
    private static boolean holdFlag;
    private static boolean lockFlag;
    private static boolean showFlag;
    private static String infoText;
    private static int menuLevel;
    private static int activeUnitIndex;
    private static int targetIndex;
    public static short[][] unitStats;
    public static short[][] unitStats2;
    public static short[][] blockMap;
    private static short[][] unitStats3;
    private static short[][] dialogTable;
    private static short[][] extraStats;
    private static short[][] iconTable;
    private static boolean inBattle;
    private static boolean gameOver;
    private static int hitCount;
    private static int[] valueTable;
    private static int modeValue;
    private static boolean dialogQueued;
    private static boolean hasExtra;
    private static Menu dialog;
    private static int actionsLeft;
    private static boolean alerted2;
    private static int savedValue;
    private static int[] slotTable;
    private static byte slotState;
    private static int offsetX;
    private static int halfCell;
    private static int spareValue;
    public static int cameraX;
    public static int cameraY;
    private static int limitValue;
    private static boolean menuOpen;
    private static int cursorX3;
    private static int cursorY3;
    private static int inputState;
    private static int inputCount;
    private static int inputDelay;
    public static int totalCount;
    public static int totalValue;
    /**
     * Current level; advanceWave clamps it to 30, and at 30 spawnTrail and advanceWave stop
     * changing the progress counters.
     */
    private static int chargeCount;
    /**
     * Progress toward the next level; energyCost holds the amount needed, and drawWaveInfo shows
     * the two as "progress/cost".
     */
    private static int ammoCount;
    private static int bonusGold;
    private static int coins;
    private static int energyCost;
    private static boolean animating;
    private static int animStep2;
    /**
     * Glyph layout drawn by drawEffects, one row per glyph as glyph index, x, y; animStep2 counts
     * its frames and the layout is dropped after 30.
     */
    private static int[][] coordTable;
    private static byte effectDirection;
    private static boolean paused;
    private static int maxUnits;
    /**
     * Glyph layout built by spawnTrail and drawn by drawTrail; maxUnits counts its frames and the
     * layout is nulled after 35.
     */
    private static int[][] cellCosts;
    private static int menuMode;
    private static int checkpointX;
    /**
     * Table picked by openMenu for the open tab and read by drawPage and handleInput;
     * resetSelection sets it to null.
     */
    private static short[][] currentTable;
    private static int buttonState;
    /**
     * Number of entries the menu pages over; openMenu caps it at availableCount + 1 so at most one
     * entry past the available ones is shown.
     */
    private static int itemCount;
    private static int animTimer5;
    /**
     * One-based page number; animTimer5 holds the page count, and slot s on page p maps to list
     * index s + (p - 1) * 3.
     */
    private static int menuPage;
    private static String labelText;
    /**
     * Row indices into currentTable; only the first availableCount entries are filled by openMenu.
     */
    private static int[] checkpoints;
    private static int checkpointY;
    private static int availableCount;
    private static boolean checkpointHit;
    private static boolean respawning;
    private static boolean invulnerable;
    private static int cornerAx;
    private static int cornerAy;
    private static int cornerAz;
    private static int cornerBx;
    private static int cornerBy;
    private static int cornerBz;
    public static int mapSize;
    /**
     * Two bytes per cell: cell (x, y) uses column y * 2 plus an offset of 0 or 1.
     */
    private static byte[][] cellData;
    public static byte[] collisionMap;
    public static MaskEncoder audioPlayer;
    private static boolean autoAim;
    private static byte markState;
    public static boolean allowInput;
    private static byte gameState2;
    private static Menu popupMenu;
    private static boolean flagAA;
    private static int captionTimer;
    private static boolean autoMove;
    private static byte difficulty2;
    private static byte[] levelFlags;
    private static String[] messageTitles;
    private static String[] choiceList;
    private static int[] indexTable;
    private static int queueCount;
    private static boolean flagAE;
    private static byte[] markFlags;
    public static int requiredValue;
    private static int lineSlopeNum;
    private static int hitPoints;
    private static int armor;
    public static int currentLevel;
    private static byte[] unitMark;
    private static byte[] decMark;
    private static byte[] markedD;
    public static Graphics graphics = null;


    public static void spawnTrail(int amount, Unit unit) {
        // Once the level cap of 30 is reached, nothing is added and no trail appears.
        if (30 <= chargeCount) {
            return;
        }
        bonusGold += amount;
        // Zero or negative amounts still change bonusGold but build no glyphs.
        if (0 < amount) {
            int x = unit.x;
            int y = unit.y;
            int x1 = x;
            int amount2 = amount;
            paused = true;
            // Restarting the frame counter makes drawTrail show the new number from its lowest
            // position, replacing any trail still in flight.
            maxUnits = 0;
            // Kind 2 appends glyph 13 after the digits. The layout is centred on the unit's x and
            // placed 20 units past its y, in world coordinates that drawTrail later offsets by the
            // camera.
            cellCosts = buildNumberLayout(amount2, x1, y + 20, true, 2);
        }
    }

    private static void advanceWave(int amount) {
        // At the cap, all progress values are zeroed and the amount is discarded, so the level
        // never exceeds 30.
        if (30 <= chargeCount) {
            chargeCount = 30;
            ammoCount = 0;
            bonusGold = 0;
            energyCost = 0;
            return;
        }

        ammoCount += amount;

        // Each pass spends one level's cost, so a large amount can raise several levels at once.
        // Example: with cost 100, progress 80 and amount 150, progress becomes 230, and the first
        // pass leaves 130 and raises the level. The loop goes on while the next level's cost still
        // fits. A cost of 0 always fits, so the loop keeps levelling until the cap check returns.
        while (energyCost <= ammoCount) {
            ammoCount -= energyCost;

            updateRelatedStats(++chargeCount, true);
            int relationId = 5;
            int param1 = chargeCount;
            String title = lookupText(2075, 2);
            title = formatInt(title, param1);
            String message = lookupText(2089, 2);
            int param = param1;
            String title2 = title;
            String message2 = message;
            int relation = relationId;
            // flagAE is set by openMenu and cleared by resetSelection. While it is set the message
            // is shown at once. Otherwise it goes into the four parallel queue arrays at
            // queueCount, and if the queue is full the message is dropped.
            if (flagAE) {
                showMessage((byte) relation, message2, title2, param);
            } else if (!isQueueFull()) {
                levelFlags[queueCount] = (byte) relation;
                messageTitles[queueCount] = message2;
                choiceList[queueCount] = title2;
                indexTable[queueCount] = param;
                queueCount = nextQueueIndex(queueCount);
            }
            tickSlot(14);

            // The cost is read after the increment, so reaching level n sets the cost to the value
            // stored for level n.
            energyCost = getLevelTime(chargeCount);
            if (30 <= chargeCount) {
                chargeCount = 30;
                ammoCount = 0;
                bonusGold = 0;
                energyCost = 0;
                return;
            }
            playSound(34, 1);
        }
    }

    private static int getLevelTime(int level) {
        // Level 1 maps to row 0. A null table or an index out of range gives 0. Example: level 3
        // reads iconTable[2][0].
        int index = level - 1;
        if (iconTable != null && 0 <= index && index < iconTable.length) {
            return iconTable[index][0];
        }
        return 0;
    }

    private static void drawEffects() {
        // A negative direction selects variant 0 and anything else selects variant 2, before any
        // glyph is drawn.
        if (effectDirection < 0) {
            sprites[36].setVariant(0);
        } else {
            sprites[36].setVariant(2);
        }
        if (coordTable != null) {
            for (int i = 0; i < coordTable.length; i++) {
                // Each glyph is drawn at its layout position minus the camera offset, and rises 3
                // pixels per frame; after 29 frames it sits 87 pixels above where it started.
                sprites[36].drawFrame(graphics, coordTable[i][0], coordTable[i][1] - cameraX, coordTable[i][2] - cameraY + -3 * animStep2, 0);
            }
        }
        // The counter is bumped after drawing, so exactly 30 frames are shown before the layout is
        // dropped.
        if (30 <= ++animStep2) {
            // 绘制完成
            animating = false;
            animating = false;
            coordTable = null;
        }
    }

    private static void drawLives() {
        // The short-circuit check means level -1 never indexes the table. Otherwise the coin count
        // is hidden only when column 23 of the current level's row equals 3.
        if (currentLevel == -1 || unitStats3[currentLevel][23] != 3) {
            String text = Integer.toString(coins);
            drawSprite(4, 8);
            drawTextCentered(text, 4, 14);
        }
    }

    private static void drawTrail() {
        sprites[36].setVariant(0);
        if (cellCosts != null) {
            for (int i = 0; i < cellCosts.length; i++) {
                // Same rise of 3 pixels per frame as drawEffects, but always with variant 0 and
                // for 35 frames.
                sprites[36].drawFrame(graphics, cellCosts[i][0], cellCosts[i][1] - cameraX, cellCosts[i][2] - cameraY + -3 * maxUnits, 0);
            }
        }
        if (35 <= ++maxUnits) {
            paused = false;
            paused = false;
            cellCosts = null;
        }
    }

    private static void drawWaveInfo() {
        drawSprite(4, 7);
        drawTextCentered(Integer.toString(chargeCount), 4, 15);
        // Shows progress over the cost of the next level, for example "30/100".
        drawTextCentered(new StringBuffer().append(ammoCount).append("/").append(energyCost).toString(), 4, 13);
    }

    // 每项：字形索引、x、y
    private static int[][] buildNumberLayout(int value, int alignment, int y, boolean centered, int kind) {
        // Example for value -250 with kind 2: length becomes 5, the array gets glyphs 17, 2, 5, 0,
        // 13 in that order, and then each glyph is given its x and y.
        int negative = 1;
        if (value < 0) {
            negative = -1;
            value = -value;
        }
        // Counting starts at 2: one slot for the sign glyph at index 0 and one for the first
        // digit. A value of 0 therefore gets one digit slot.
        int length = 1;
        length++;

        int digits = value;
        while (digits >= 10) {
            digits /= 10;
            length++;
        }
        // Kinds 1 and 2 add a trailing glyph slot, filled with glyph 10 or 13 just below. Any
        // other non-zero kind keeps the slot but leaves it at glyph 0.
        if (kind != 0) {
            length++;
        }

        int[][] numberArr = new int[length][3];
        int i = length - 1;
        if (kind == 1) {
            numberArr[i--][0] = 10;
        } else if (kind == 2) {
            numberArr[i--][0] = 13;
        }

        int rest = value;
        // Digits are written from the right, least significant first. The loop stops before index
        // 0 because the digit count computed above fills exactly the slots between the sign and
        // the suffix.
        while (i > 0) {
            numberArr[i--][0] = rest % 10;
            rest /= 10;
        }

        // Index 0 always holds a sign glyph: 17 for negative input and 16 otherwise.
        if (negative < 0) {
            numberArr[i][0] = 17;
        } else {
            numberArr[i][0] = 16;
        }

        int width = 0;

        for (i = 0; i < length; i++) {
            width += sprites[36].frameWidth(numberArr[i][0]);
        }

        // Half the total width of all glyph frames in sprite 36, used to centre the whole number
        // on the given x.
        int halfWidth = width >> 1;

        for (int i1 = 0; i1 < length; i1++) {
            // alignment advances by each glyph's width, so glyph i starts at the centre minus half
            // the width plus the widths of the glyphs before it.
            numberArr[i1][1] = alignment - halfWidth;
            numberArr[i1][2] = y;
            alignment += sprites[36].frameWidth(numberArr[i1][0]);
        }

        return numberArr;
    }

    private static void openMenu(int menu) {
        autoAim = false;
        inBattle = false;
        paused3 = true;
        dialogQueued = true;
        menuMode = menu;
        boolean ready = true;
        flagAE = true;
        // Tab 0 reads unitStats, tab 2 reads blockMap, and tab 1 or any other value reads
        // unitStats2.
        switch (menu) {
            case 0:
                currentTable = unitStats;
                break;
            case 1:
                currentTable = unitStats2;
                break;
            case 2:
                currentTable = blockMap;
                break;
            default:
                currentTable = unitStats2;
                break;
        }
        // Sized to the full table, but only the first availableCount entries are filled, in table
        // order.
        checkpoints = new int[currentTable.length];
        itemCount = currentTable.length;
        int level = menu;
        // Row 0 of dialogTable supplies two ids: relId gates tabs 1 and 2, and baseId removes rows
        // from tab 0.
        short relId = dialogTable[0][0];
        short baseId = dialogTable[0][1];
        availableCount = 0;
        if (level == 0) {
            for (int i = 0; i < unitStats.length; i++) {
                // Tab 0 rows whose column 0 equals baseId are left out entirely and also taken off
                // itemCount. Other rows are listed if visited or if column 0 is at most one above
                // the current level. Example: at level 4, rows needing up to 5 are listed.
                if (unitStats[i][0] == baseId) {
                    itemCount--;
                } else if (isVisited(level, i) || unitStats[i][0] <= chargeCount + 1) {
                    checkpoints[availableCount++] = i;
                }

            }
        } else {
            // In tabs 1 and 2, a row whose column 1 equals relId is gated by column 8 or 12
            // against findNextRequirement. Other rows use the same one-level-ahead test as tab 0.
            int relevantLevel = findNextRequirement();
            if (level == 1) {
                for (int i = 0; i < unitStats2.length; i++) {
                    if (isVisited(level, i) || (unitStats2[i][1] != relId && unitStats2[i][1] <= chargeCount + 1) || (unitStats2[i][1] == relId && unitStats2[i][8] <= relevantLevel)) {
                        checkpoints[availableCount++] = i;
                    }
                }
            } else if (level == 2) {
                for (int i = 0; i < blockMap.length; i++) {
                    if (isVisited(level, i) || (blockMap[i][1] != relId && blockMap[i][1] <= chargeCount + 1) || (blockMap[i][1] == relId && blockMap[i][12] <= relevantLevel)) {
                        checkpoints[availableCount++] = i;
                    }
                }
            }
        }
        checkpointHit = hasMarked(0);
        respawning = hasMarked(1);
        invulnerable = hasMarked(2);
        // Keeps exactly one entry past the available ones. drawPage stops at that index and prints
        // a text there instead of listing further rows.
        if (itemCount > availableCount) {
            itemCount = availableCount + 1;
        }
        // Page count is the ceiling of itemCount / 3 with a minimum of 1. Example: 7 entries give
        // (7 + 2) / 3 = 3 pages, and 0 entries give 1.
        animTimer5 = (itemCount + 3 - 1) / 3;
        menuPage = 1;
        if (animTimer5 == 0) {
            animTimer5 = 1;
        }
        labelText = lookupText(2051, 2);
    }

    private static void updateSlotFlags(int slot) {
        boolean marked = hasMarked(slot);
        if (slot == 0) {
            checkpointHit = marked;
        } else if (slot == 1) {
            respawning = marked;
        } else if (slot == 2) {
            invulnerable = marked;
        }
    }

    private void handleInput() {
        // While autoMove is set, input only finishes the dialog, and only when difficulty2 is
        // non-zero.
        if (autoMove) {
            byte value = difficulty2;
            if (value != 0) {
                finishDialog();
            }
        } else if (!isNested()) {
            buttonState = -1;
            int choice;
            if ((choice = findFirstHit(3, 5, 13)) != -1) {
                buttonState = (byte) choice;
                if (menuOpen) {
                    beginNest();
                    if (buttonState == 8) {
                        playSound(14, 1);
                    } else if (buttonState == -1 || (3 <= buttonState && buttonState <= 5)) {
                    } else {
                        playSound(12, 1);
                    }
                }
            }
        } else {
            decrementNest();
            if (isTopLevel()) {
                endNest();
                if (allowInput) {

                    // When allowInput is set, only the first slot button and button 8 do anything.
                    if (buttonState == 3) {
                        // Always takes the first slot of the current page and prices it from
                        // column 1 of unitStats, whatever tab is open.
                        checkpointX = buttonState - 3 + (menuPage - 1) * 3;
                        checkpointY = checkpoints[checkpointX];
                        short price = unitStats[checkpointY][1];
                        if (canAfford(price)) {
                            clearSlotFlags();
                            targetIndex = checkpointY;
                            paused3 = false;
                            resetSelection();
                            autoAim = true;

                            initCounters();

                            flagAA = true;
                            captionTimer = 10;
                            units[0].setAction(2);
                        } else {
                            showNotice();
                        }
                    } else if (buttonState == 8) {
                        clearSlotFlags();
                        paused3 = false;
                        inBattle = false;
                        autoAim = true;
                        gameState2 = 5;
                        runStage();
                        resetSelection();

                        playSound(14, 1);

                    }

                } else {

                    if (buttonState <= 2) {
                        // Choosing the open tab again does nothing. On a change, the marks of the
                        // visible page are cleared while menuMode still names the old tab, then
                        // the old tab's flag is refreshed and the new tab is rebuilt.
                        if (buttonState != menuMode) {
                            clearSlotFlags();
                            updateSlotFlags(menuMode);
                            menuMode = buttonState;
                            openMenu(menuMode);
                        }
                    } else if (buttonState <= 5) {
                        // Example: page 2 with button 4 gives index 1 + 3 = 4. The bounds check
                        // ignores the placeholder entry and empty slots.
                        checkpointX = buttonState - 3 + (menuPage - 1) * 3;
                        if (checkpointX < availableCount && checkpointX >= 0) {
                            gameOver = false;
                            checkpointY = checkpoints[checkpointX];

                            if (menuMode == 1 && isVisited(1, checkpointY)) {
                                short price = currentTable[checkpointY][2];
                                if (canAfford(price)) {
                                    clearSlotFlags();
                                    updateLockFlags();
                                    paused3 = false;
                                    inBattle = true;
                                    menuLevel = currentTable[checkpointY][0];
                                    // The spawn point is the cursor converted to world coordinates
                                    // by adding the camera offset.
                                    activeUnitIndex = Unit.spawn((byte) 2, menuLevel, 0, cursorX3 + cameraX, cursorY3 + cameraY);
                                    // A unit of type 12 gets mode 1 on its first part before being
                                    // disabled and phased, so the spawned unit stays inert while
                                    // it is placed.
                                    if (units[activeUnitIndex] != null && units[activeUnitIndex].type == 12) {
                                        units[activeUnitIndex].parts[0].setMode(1);
                                    }
                                    units[activeUnitIndex].setEnabled(false);
                                    units[activeUnitIndex].setPhase(2);

                                    setState(4);

                                    initCounters();

                                    autoAim = true;
                                    paused3 = false;
                                    hitCount = 2;
                                    resetSelection();
                                } else {
                                    showNotice();
                                }
                            } else if (menuMode == 0 && isVisited(0, checkpointY)) {
                                short price = currentTable[checkpointY][1];
                                if (canAfford(price)) {
                                    clearSlotFlags();
                                    updateLockFlags();
                                    paused3 = false;
                                    inBattle = true;
                                    // Tab 0 buys no unit; it stores column 6 of the chosen row as
                                    // the target and moves to state 2.
                                    targetIndex = unitStats[checkpointY][6];
                                    setState(2);

                                    initCounters();

                                    autoAim = true;
                                    paused3 = false;
                                    hitCount = 2;

                                    units[0].setAction(2);
                                    // alerted2 records whether countAvailable found any entries at
                                    // the moment of purchase.
                                    int n = countAvailable();
                                    actionsLeft = n;
                                    if (n <= 0) {
                                        alerted2 = false;
                                    } else {
                                        alerted2 = true;
                                    }
                                    resetSelection();
                                } else {
                                    showNotice();
                                }
                            } else if (menuMode == 2 && isVisited(2, checkpointY)) {
                                short price = currentTable[checkpointY][2];
                                if (canAfford(price)) {
                                    clearSlotFlags();
                                    updateLockFlags();
                                    paused3 = false;
                                    inBattle = true;
                                    menuLevel = currentTable[checkpointY][0];
                                    activeUnitIndex = Unit.spawn((byte) 6, menuLevel, 0, cursorX3 + cameraX, cursorY3 + cameraY);
                                    units[activeUnitIndex].initialize();
                                    drawUnitBodies(activeUnitIndex);
                                    setState(4);

                                    initCounters();

                                    autoAim = true;
                                    hitCount = 2;
                                    resetSelection();
                                } else {
                                    showNotice();
                                }
                            }
                        }
                    } else if (buttonState == 6) {
                        // Paging clears and refreshes the marks of the page being left, and stays
                        // within 1 to the page count.
                        if (menuPage > 1) {
                            clearSlotFlags();
                            updateSlotFlags(menuMode);
                            menuPage--;
                        }
                    } else if (buttonState == 7) {
                        if (menuPage < animTimer5) {
                            clearSlotFlags();
                            updateSlotFlags(menuMode);
                            menuPage++;
                        }
                    } else if (buttonState == 8) {
                        // Button 8 closes the menu. With allowInput it runs the stage; otherwise
                        // it returns to state 2 and resets the tab to 0.
                        if (allowInput) {
                            clearSlotFlags();
                            paused3 = false;
                            inBattle = false;
                            autoAim = true;
                            gameState2 = 5;
                            runStage();
                            resetSelection();

                            playSound(14, 1);
                        } else {
                            clearSlotFlags();
                            updateLockFlags();
                            paused3 = false;
                            inBattle = false;
                            setState(2);
                            menuMode = 0;

                            initCounters();

                            autoAim = true;
                            resetSelection();

                            playSound(14, 1);
                        }
                    }
                }
            }
        }
    }

    private static void clearSlotFlags() {
        // Zeroes the mark of each entry shown on the current page, in the marker array of the open
        // tab, and stops at the first index past itemCount.
        for (int slot = 0; slot < 3; slot++) {
            int index;

            if ((index = slot + (menuPage - 1) * 3) >= itemCount) {
                return;
            }

            int unitIndex = checkpoints[index];

            int menuType = menuMode;
            int offset = 0;
            int cell = unitIndex;
            int kind = menuType;
            switch (kind) {
                case 0:
                    unitMark[cell] = (byte) offset;
                    break;
                case 1:
                    decMark[cell] = (byte) offset;
                    break;
                case 2:
                    markedD[cell] = (byte) offset;
                    break;
                default:
                    break;
            }
        }
    }

    private static String formatTime(int value, int unit) {
        // Converts to the next unit only when the value divides evenly. Example: 7200 in unit 1
        // becomes 120 M, then 2 H, printed "2H". 90 stays "90S", and 86400 seconds becomes "1D".
        if (unit == 1 && value >= 60 && value % 60 == 0) {
            value /= 60;
            unit = 2;
        }
        if (unit == 2 && value >= 60 && value % 60 == 0) {
            value /= 60;
            unit = 3;
        }
        if (unit == 3 && value >= 24 && value % 24 == 0) {
            value /= 24;
            unit = 4;
        }
        // Clearing the shared buffer first keeps a previous result from leaking into this one.
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(Integer.toString(value));
        if (unit == 4) {
            textBuffer.append("D");
        } else if (unit == 3) {
            textBuffer.append("H");
        } else if (unit == 2) {
            textBuffer.append("M");
        } else {
            textBuffer.append("S");
        }
        return textBuffer.toString();
    }

    private static void drawHeader() {
        Graphics gfx;
        drawColoredCell(gfx = graphics, 3, 0, 0, 0);
        drawSpriteTo(gfx, 3, 1);
        drawSpriteTo(gfx, 3, 2);
        drawTextCenteredTo(gfx, labelText, 3, 3);
    }

    private void drawPage() {
        drawHeader();

        // A button is highlighted only while it is the stored choice and no nest is running, so
        // the highlight drops as soon as an action starts counting down.
        drawSpriteFlipped(3, 13, buttonState == 8 && !isNested());
        // The previous and next arrows appear only when paging that way is possible and there is
        // more than one page.
        if (menuPage != 1 && animTimer5 > 1) {
            drawSpriteFlipped(3, 11, buttonState == 6 && !isNested());
        }
        if (menuPage != animTimer5 && animTimer5 > 1) {
            drawSpriteFlipped(3, 12, buttonState == 7 && !isNested());
        }
        drawTextCentered(new StringBuffer().append(menuPage).append(" / ").append(animTimer5).toString(), 3, 4);
        for (int i = 0; i <= 2; i++) {
            drawSpriteFlipped(3, i + 5, buttonState != -1 && buttonState == i && !isNested());
        }
        // Tab indicators are drawn only outside allowInput and hasExtra mode; their flags come
        // from openMenu and updateSlotFlags.
        if (!allowInput && !hasExtra) {
            if (checkpointHit) {
                drawSprite(3, 44);
            }
            if (respawning) {
                drawSprite(3, 45);
            }
            if (invulnerable) {
                drawSprite(3, 47);
            }
        }
        for (int i = 0; i <= 2; i++) {
            // Slot frames are highlighted only for entries up to and including the placeholder at
            // availableCount.
            drawSpriteFlipped(3, i + 8, buttonState - 3 == i && i + (menuPage - 1) * 3 < availableCount + 1 && !isNested());
        }


        for (int slot = 0; slot < 3; slot++) {
            int locked = 0;
            int index;

            if ((index = slot + (menuPage - 1) * 3) >= itemCount) {
                break;
            }
            // The entry just past the available ones is drawn as a single line of text and ends
            // the page, so nothing beyond it is listed.
            if (index == availableCount) {
                drawTextCentered(lookupText(2262, 2), 3, slot + 48);
                break;
            }

            if (index >= availableCount) {
                locked = 1;
            }

            int unitIndex = checkpoints[index];

            if (menuMode == 0) {
                if (locked != 0) {
                    drawEmptySlot(slot, currentTable[unitIndex][0]);
                } else {
                    // The row index doubles as the frame index in the tab's icon sprite (56, 57 or
                    // 58), placed at the slot's frame-value position.
                    sprites[56].drawFrame(graphics, unitIndex, getFrameValue(3, slot + 29, 2), getFrameValue(3, slot + 29, 3), 0);
                    drawTextCentered(lookupText(unitIndex + 1039, 1), 3, slot + 14);
                    if (isVisited(0, unitIndex)) {
                        drawTextCentered(new StringBuffer().append(lookupText(1024, 1)).append(" ").append(Integer.toString(currentTable[unitIndex][3])).toString(), 3, slot + 17);
                        // Tab 0 stores this duration so that four times column 2 gives seconds.
                        // Example: 15 becomes 60 seconds and prints "1M".
                        drawTextCentered(new StringBuffer().append(lookupText(1025, 1)).append(" ").append(formatTime(4 * currentTable[unitIndex][2], 1)).toString(), 3, slot + 20);
                        drawTextCentered(new StringBuffer().append(lookupText(1029, 1)).append(" ").append(Integer.toString(currentTable[unitIndex][4])).toString(), 3, slot + 23);
                        drawTextCentered(new StringBuffer().append(lookupText(1030, 1)).append(" ").append(Integer.toString(currentTable[unitIndex][1])).toString(), 3, slot + 26);
                    } else {
                        drawLockedSlot(slot, currentTable[unitIndex][0]);
                    }

                    // Tab 0 shows the mark hint only outside allowInput and hasExtra mode, while
                    // tabs 1 and 2 show it whenever the row is marked.
                    if (!allowInput && !hasExtra && isMarked(0, unitIndex)) {
                        drawSlotHint(slot);
                    }

                }
            } else if (menuMode == 1) {
                if (locked != 0) {
                    drawEmptySlot(slot, currentTable[unitIndex][1]);
                } else {
                    sprites[57].drawFrame(graphics, unitIndex, getFrameValue(3, slot + 29, 2), getFrameValue(3, slot + 29, 3), 0);
                    drawTextCentered(lookupText(unitIndex + 1060, 1), 3, slot + 14);
                    if (isVisited(1, unitIndex)) {
                        drawTextCentered(new StringBuffer().append(lookupText(1024, 1)).append(" ").append(Integer.toString(currentTable[unitIndex][4])).toString(), 3, slot + 17);
                        // Tabs 1 and 2 pass the column straight through as minutes. Example: 120
                        // prints "2H".
                        drawTextCentered(new StringBuffer().append(lookupText(1026, 1)).append(" ").append(formatTime(currentTable[unitIndex][5], 2)).toString(), 3, slot + 20);
                        drawTextCentered(new StringBuffer().append(lookupText(1029, 1)).append(" ").append(Integer.toString(currentTable[unitIndex][6])).toString(), 3, slot + 23);
                        drawTextCentered(new StringBuffer().append(lookupText(1030, 1)).append(" ").append(Integer.toString(currentTable[unitIndex][2])).toString(), 3, slot + 26);
                    } else {
                        drawLockedSlot(slot, currentTable[unitIndex][1]);
                    }

                    if (isMarked(1, unitIndex)) {
                        drawSlotHint(slot);
                    }

                }
            } else if (menuMode == 2) {
                if (locked != 0) {
                    drawEmptySlot(slot, currentTable[unitIndex][1]);
                } else {
                    sprites[58].drawFrame(graphics, unitIndex, getFrameValue(3, slot + 29, 2), getFrameValue(3, slot + 29, 3), 0);
                    drawTextCentered(lookupText(unitIndex + 1068, 1), 3, slot + 14);
                    if (isVisited(2, unitIndex)) {
                        drawTextCentered(new StringBuffer().append(lookupText(1024, 1)).append(" ").append(Integer.toString(currentTable[unitIndex][3])).toString(), 3, slot + 17);
                        drawTextCentered(new StringBuffer().append(lookupText(1025, 1)).append(" ").append(formatTime(currentTable[unitIndex][7], 2)).toString(), 3, slot + 20);
                        drawTextCentered(new StringBuffer().append(lookupText(1029, 1)).append(" ").append(Integer.toString(currentTable[unitIndex][4])).toString(), 3, slot + 23);
                        drawTextCentered(new StringBuffer().append(lookupText(1030, 1)).append(" ").append(Integer.toString(currentTable[unitIndex][2])).toString(), 3, slot + 26);
                    } else {
                        drawLockedSlot(slot, currentTable[unitIndex][1]);
                    }

                    if (isMarked(2, unitIndex)) {
                        drawSlotHint(slot);
                    }

                }
            }
        }
    }

    private static void drawSlotHint(int slot) {
        drawSprite(3, slot + 41);
    }

    /**
     * When value equals the first id of dialogTable row 0, a fixed text is shown instead of the
     * numeric requirement.
     */
    private static void drawLockedSlot(int slot, int value) {
        drawCellBack(3, slot + 32, 0, 0);
        drawTextCentered(lookupText(1032, 1), 3, slot + 35);
        if (value == dialogTable[0][0]) {
            drawTextCentered(lookupText(1035, 1), 3, slot + 38);
        } else {
            drawTextCentered(new StringBuffer().append(lookupText(1033, 1)).append(" ").append(Integer.toString(value)).toString(), 3, slot + 38);
        }
    }

    private static void drawEmptySlot(int slot, int value) {
        drawCellBack(3, slot + 32, 0, 0);
        drawTextCentered(lookupText(1032, 1), 3, slot + 35);
        if (value == dialogTable[0][0]) {
            drawTextCentered(lookupText(1035, 1), 3, slot + 38);
        } else {
            drawTextCentered(new StringBuffer().append(lookupText(1033, 1)).append(" ").append(Integer.toString(value)).toString(), 3, slot + 38);
        }
    }

    private static void resetSelection() {
        // After this, currentTable is null, so openMenu must run again before drawPage or a tab
        // action touches the table. Clearing flagAE also sends later level-up messages to the
        // queue instead of showing them.
        labelText = null;
        currentTable = null;
        boolean ready = false;
        flagAE = false;
    }

    private static void buildCellGrid(int centerX, int centerY, int gridSize) {
        // setLineSlope hands back its results through lineSlopeNum, hitPoints and armor, so each
        // corner is copied out before the next call overwrites them. The two corners differ only
        // in the sign of halfCell.
        setLineSlope(centerX, centerY, halfCell, offsetX);
        cornerAx = lineSlopeNum;
        cornerAy = hitPoints;
        cornerAz = armor;

        setLineSlope(centerX, centerY, -halfCell, offsetX);
        cornerBx = lineSlopeNum;
        cornerBy = hitPoints;
        cornerBz = armor;

        int size = gridSize;
        // Each of gridSize rows holds two bytes per cell; collisionMap is at half resolution in
        // each direction, a quarter of the cells.
        cellData = new byte[gridSize][size << 1];
        collisionMap = new byte[size * size >> 2];
        audioPlayer = new MaskEncoder();

        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                // Every cell starts with -1 at offset 0 and 0 at offset 1.
                setCell(row, col, 0, -1);
                setCell(row, col, 1, 0);
            }
        }

        for (int row = 0; row < size >> 1; row++) {
            for (int col = 0; col < size >> 1; col++) {
                // The map is written with a stride of mapSize / 2, while the loop bounds come from
                // gridSize.
                collisionMap[(mapSize >> 1) * col + row] = 0;
            }
        }
        // The encoder is built over the half-size map after it is filled.
        audioPlayer.build(size >> 1, size >> 1, collisionMap, 10, 14, 0, 8);
    }

    private static void setCell(int x, int y, int offset, int value) {
        // -1 is stored as byte 0xFF, and other values keep only their low 8 bits. Example: 300 is
        // stored as 44. Because 255 is stored as the same byte, it reads back as -1.
        cellData[x][(y << 1) + offset] = (byte) (value == -1 ? -1 : (value & 0xff));
    }

    public static short getCell(int x, int y, int offset) {
        // Returns 0 to 254 as unsigned values, and -1 for the 0xFF marker.
        return (short) (cellData[x][(y << 1) + offset] == -1 ? -1 : (cellData[x][(y << 1) + offset] & 0xff));
    }

}
