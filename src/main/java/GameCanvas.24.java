/*
 * Game state for a Canvas-based MIDP screen that also runs as a Runnable, with routines to reset
 * that state, track unlocks and progress, and choose where a 4x4 block goes on a square map of
 * side mapSize. Almost every field is static and shared by the helpers below, which talk through
 * fields instead of return values. placeX/placeY are an output slot written by findPlacement,
 * collectCandidates, isAreaFree, useBestCandidate and clampPlacement, so a caller must read them
 * straight after the call that set them. The unlock helpers read the four unlock tables against
 * the level in levelInfo[0][0] and keep per-entry unlocked and notice flags. Goal and bonus bit
 * masks fire events when they empty, and resetGame clears saves, state and progress before setting
 * gameState to 12.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Only running belongs to an instance; every other field is static, so its value is shared by all
 * instances and stays until a reset method overwrites it.
 */
public final class GameCanvas extends Canvas implements Runnable {
    final static int screenMode;
    public static Unit[] units;
    private static boolean ready;
    private static boolean halted;
    private boolean running;
    private static boolean interrupted;
    private static int frameCount;
    private static Unit selectedUnit;
    private static int selectedIndex;
    private static int selectedCol;
    private static int selectedRow;
    private static boolean pathShown;
    /**
     * Rows of the unlock tables are indexed by entry; applyUnlocks reads the entry's level from
     * column 0 here and from column 1 in the other three tables.
     */
    public static short[][] firstUnlockTable;
    public static short[][] secondUnlockTable;
    public static short[][] thirdUnlockTable;
    public static short[][] fourthUnlockTable;
    /**
     * Row 0 holds the current level in column 0, which the unlock code compares against table
     * levels, and the value returned by currentLevelValue in column 1.
     */
    private static short[][] levelInfo;
    private static short[][] requirementTable;
    private static boolean moveStarted;
    private static boolean moveFinished;
    private static boolean attackStarted;
    private static boolean attackFinished;
    private static int attackerIndex;
    private static int defenderIndex;
    private static boolean dialogOpen;
    private static boolean dialogClosing;
    private static int dialogLine;
    private static int[] dialogQueue;
    private static boolean scrollActive;
    private static int scrollX;
    private static int scrollY;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static boolean menuOpen;
    private static boolean menuChanged;
    private static boolean submenuOpen;
    private static boolean helpShown;
    private static boolean infoShown;
    public static boolean gameOver;
    private static boolean victory;
    private static boolean defeat;
    private static Element currentPanel;
    private static int panelIndex;
    private static int panelTarget;
    private static Element previousPanel;
    public static Element activePanel;
    private static boolean effectActive;
    private static boolean effectPending;
    private static boolean fadeIn;
    private static boolean fadeOut;
    private static boolean shakeActive;
    private static boolean flashActive;
    private static Unit targetUnit;
    private static byte gameState;
    private static boolean turnEnded;
    private static int cameraX;
    private static int cameraY;
    public static int viewX;
    public static int viewY;
    private static int offsetX;
    private static int offsetY;
    private static int targetOffsetX;
    private static int targetOffsetY;
    private static int scrollStepX;
    private static int scrollStepY;
    private static int scrollSpeedX;
    private static int scrollSpeedY;
    private static boolean scrolling;
    private static boolean scrollFinished;
    public static int pathUnit;
    private static int[] pathXs;
    private static int[] pathYs;
    private static int pathLength;
    private static int pathStep;
    private static int pathTimer;
    private static int pathStartX;
    private static int pathStartY;
    private static int pathEndX;
    private static int pathEndY;
    private static int pathTarget;
    private static int turnLimit;
    private static int turnNumber;
    private static int turnPlayer;
    private static int turnPhase;
    private static int turnTimer;
    private static int turnCounter;
    private static int turnIncome;
    private static int textScroll;
    private static int textLine;
    private static short[][] textTable;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static String message;
    private static int[] messageWidths;
    private static int messageLength;
    /**
     * Width and height of the square map in cells; placement code keeps whole 4x4 blocks inside
     * 0..mapSize-1.
     */
    public static int mapSize;
    private static boolean alertsEnabled;
    private static boolean alertOnce;
    private static boolean alertRepeat;
    private static boolean unlockNoticePending;
    private static int buildIndex;
    private static int buildTarget;
    private static byte buildMode;
    private static int buildX;
    private static int buildY;
    private static int buildCost;
    private static Unit[] enemyUnits;
    public static int[] scores;
    public static boolean demoMode;
    private static byte dialogState;
    private static Element[] dialogPanels;
    private static int dialogPanelCount;
    private static Element dialogPanel;
    private static boolean dialogVisible;
    private static Unit[] dialogUnits;
    private static boolean dialogUnitsShown;
    private static String dialogTitle;
    private static int dialogPage;
    private static int dialogPageCount;
    private static int focusIndex;
    /**
     * resetState allocates three two-int rows and sets anchorCount to 0, so the rows exist before
     * any anchor is counted.
     */
    private static int[][] anchorPoints;
    private static int anchorCount;
    private static int highlightTimer;
    private static int highlightIndex;
    private static byte tutorialStep;
    private static byte tutorialPage;
    private static byte tutorialPageCount;
    private static String tutorialTitle;
    private static String tutorialText;
    private static String tutorialHint;
    private static int[][] tutorialMarks;
    private static byte hintIndex;
    private static byte hintTimer;
    private static boolean hintShown;
    private static int hintDelay;
    private static byte[] savedUnits;
    private static byte[] savedMap;
    private static byte[] savedStats;
    private static byte[] savedFlags;
    public static byte[] savedProgress;
    private static byte[] savedSettings;
    public static int gameMode;
    private static boolean showGrid;
    private static boolean showHealth;
    private static boolean showTerrain;
    private static byte[] levelFlags;
    private static byte levelStage;
    private static int[] eventIds;
    private static int[] eventXs;
    private static int[] eventYs;
    private static byte eventCount;
    public static int eventIndex;
    /**
     * Output slot for the placement helpers; several of them overwrite it as a side effect while
     * probing, so its value is only meaningful straight after the call that finished the search.
     */
    public static int placeX;
    public static int placeY;
    /**
     * Each of the eight per-side stat arrays is reallocated by resetState as 36 zeroed ints,
     * replacing any previous array.
     */
    public static int[] playerStats;
    private static int[] enemyStats;
    public static int[] allyStats;
    private static int[] neutralStats;
    private static int[] lostStats;
    private static int[] builtStats;
    private static int[] killedStats;
    private static int[] capturedStats;
    public static int statsIndex;
    /**
     * Head of the 30-slot history ring; a negative value makes historySlot accept every slot
     * 0..29, and normalizedHistoryHead maps it into range by adding 30.
     */
    private static int historyHead;
    /**
     * Four rows of {count, x, y}, one per orthogonal neighbour probed by collectCandidates; a
     * count of zero or less marks an unused row whose coordinates are stale.
     */
    private static int[][] candidates;
    /**
     * Row of candidates chosen by the last collectCandidates call, or -1 when no neighbour offered
     * a clear spot.
     */
    private static int bestCandidate;
    /**
     * Flag arrays hold 1 for an unlocked entry; index 0, 1 and 2 in isUnlocked and unlock select
     * the first, second and fourth arrays, so the third is reached only by applyUnlocks.
     */
    private static byte[] firstUnlocked;
    private static byte[] secondUnlocked;
    private static byte[] thirdUnlocked;
    private static byte[] fourthUnlocked;
    /**
     * Notice arrays hold 1 for entries flagged as new; setting one also sets unlockNoticePending.
     */
    private static byte[] firstUnlockNotice;
    private static byte[] secondUnlockNotice;
    private static byte[] thirdUnlockNotice;
    private static byte[] fourthUnlockNotice;
    /**
     * resetProgress allocates 29 counters; meetsRequirement compares counter i with
     * requirementTable[i][level].
     */
    private static int[] progressCounters;
    /**
     * Bit masks of outstanding goals and bonuses; clearGoal and clearBonus fire an event only when
     * a call takes the mask from nonzero to zero.
     */
    private static int pendingGoals;
    private static int pendingBonuses;
    private static int[][] replayData;
    private static int replayLength;

    /**
     * Returns the dialog, text, tutorial, turn, selection, camera, scroll, path, build and stat
     * state to a fresh-game baseline. resetMenus, resetUnits and resetPath handle their own parts,
     * and the stat and anchor arrays are newly allocated, not cleared in place.
     */
    private void resetState() {
        dialogState = 0;
        dialogPanels = null;
        dialogPanelCount = 0;
        dialogPanel = null;
        dialogVisible = false;
        dialogUnits = null;
        dialogUnitsShown = false;
        dialogTitle = null;
        dialogPage = 0;
        // Page counts start at 1 rather than 0, so a fresh dialog or tutorial counts as one page.
        dialogPageCount = 1;
        textScroll = 0;
        textLine = 0;
        textTable = null;
        textX = 0;
        textY = 0;
        textWidth = 0;
        textHeight = 0;
        message = null;
        dialogOpen = false;
        messageLength = 0;
        messageWidths = null;
        GameCanvas self = this;
        resetMenus();
        tutorialStep = 0;
        tutorialPage = 0;
        tutorialPageCount = 1;
        tutorialTitle = null;
        tutorialText = null;
        tutorialHint = null;
        tutorialMarks = null;
        hintIndex = 0;
        hintTimer = 0;
        hintShown = false;
        hintDelay = 0;
        turnNumber = 1;
        turnPlayer = 0;
        turnTimer = 500;
        // Must follow the assignment of turnNumber above, because the income is derived from the
        // turn just set to 1.
        turnIncome = incomeForTurn(turnNumber);
        turnCounter = 0;
        turnPhase = 0;
        selectedUnit = null;
        selectedIndex = -1;
        selectedCol = -1;
        selectedRow = -1;
        moveStarted = false;
        moveFinished = false;
        attackStarted = false;
        attackFinished = false;
        attackerIndex = -1;
        defenderIndex = -1;
        dialogOpen = false;
        dialogClosing = false;
        dialogLine = 0;
        dialogQueue = null;
        scrollActive = false;
        scrollX = 0;
        scrollY = 0;
        scrollTargetX = 0;
        scrollTargetY = 0;
        menuOpen = false;
        menuChanged = false;
        submenuOpen = false;
        effectActive = false;
        helpShown = false;
        infoShown = false;
        gameOver = false;
        victory = false;
        turnEnded = false;
        showGrid = true;
        showHealth = true;
        showTerrain = true;
        activePanel = null;
        defeat = false;
        scrollFinished = false;
        flashActive = false;
        effectPending = false;
        fadeIn = false;
        fadeOut = false;
        shakeActive = false;
        focusIndex = -1;
        targetUnit = null;
        panelTarget = -1;
        resetUnits();
        resetPath();
        buildIndex = 0;
        buildTarget = -1;
        buildMode = 0;
        buildX = 0;
        buildY = 0;
        buildCost = 0;
        statsIndex = -1;
        // Fresh 36-slot arrays drop any reference other code kept to the previous stats.
        playerStats = new int[36];
        enemyStats = new int[36];
        allyStats = new int[36];
        neutralStats = new int[36];
        lostStats = new int[36];
        builtStats = new int[36];
        killedStats = new int[36];
        capturedStats = new int[36];
        cameraX = 0;
        cameraY = 0;
        viewX = 0;
        viewY = 0;
        offsetX = 0;
        offsetY = 0;
        targetOffsetX = 0;
        targetOffsetY = 0;
        scrollStepX = 0;
        scrollStepY = 0;
        scrollSpeedX = 0;
        scrollSpeedY = 0;
        scrolling = false;
        scrollFinished = false;
        highlightIndex = -1;
        highlightTimer = 0;
        panelTarget = -1;
        panelIndex = -1;
        currentPanel = null;
        previousPanel = null;
        replayLength = 0;
        replayData = null;
        anchorCount = 0;
        anchorPoints = new int[3][2];
    }

    /**
     * Clears every saved buffer, releases resources, runs resetState and resetProgress, then drops
     * the unlock and notice arrays. Until new arrays are assigned, isUnlocked, unlock,
     * applyUnlocks and the notice checks cannot be used. Ends with gameState set to 12.
     */
    private void resetGame() {
        savedUnits = null;
        savedMap = null;
        savedStats = null;
        savedFlags = null;
        savedProgress = null;
        savedSettings = null;
        releaseResources();
        resetState();
        resetProgress();
        firstUnlocked = null;
        secondUnlocked = null;
        thirdUnlocked = null;
        fourthUnlocked = null;
        firstUnlockNotice = null;
        secondUnlockNotice = null;
        thirdUnlockNotice = null;
        fourthUnlockNotice = null;
        gameState = 12;
    }

    /**
     * pathUnit, pathEndX, pathEndY and pathTarget use -1 for "none", while the start coordinates
     * fall back to 0.
     */
    private static void resetPath() {
        pathShown = false;
        pathUnit = -1;
        pathXs = null;
        pathYs = null;
        pathLength = 0;
        pathStep = 0;
        pathTimer = 0;
        pathStartX = 0;
        pathStartY = 0;
        pathEndX = -1;
        pathEndY = -1;
        pathTarget = -1;
    }

    /** Advances an index in the 30-slot history ring. */
    private static int nextHistoryIndex(int index) {
        // Wraps 29 to 0, so repeated calls cycle through 0..29.
        if (++index == 30) {
            index = 0;
        }
        return index;
    }

    /**
     * Maps a negative head into the ring by adding 30, so -3 becomes 27; a non-negative head is
     * returned as is.
     */
    private static int normalizedHistoryHead() {
        int head;
        if ((head = historyHead) < 0) {
            head += 30;
        }
        return head;
    }

    /** Returns the history slot for the index, or -1 when the slot is not in use. */
    private static int historySlot(int index) {
        // An index of 30 or more is folded as 30 - index, so 30 becomes slot 0 and 32 becomes -2,
        // which the range check below rejects.
        int slot = index;
        if (index >= 30) {
            slot = 30 - slot;
        }
        boolean inRange;
        // With a non-negative head, only slots 0..historyHead-1 are in use, so a head of 5 accepts
        // slots 0 to 4.
        if (historyHead >= 0) {
            inRange = slot >= 0 && slot < historyHead;
        } else {
            // With a negative head the first clause alone accepts any slot 0..29, treating the
            // ring as fully in use.
            inRange = slot >= 0 && slot < 30 || slot >= 0 && slot < historyHead;
        }
        if (inRange) {
            return slot;
        }
        return -1;
    }

    /**
     * Picks a 4x4 spot next to the given one, preferring spots shared by several
     * neighbouring units, then empty spots; the result is stored in placeX/placeY.
     */
    private static void findPlacement(int x, int y) {
        // Each flag records whether one neighbouring 4x4 block is empty on layer 0; once a cell is
        // found occupied, the flag stays false even though only the inner loop is left.
        boolean leftFree = true;
        boolean downFree = true;
        boolean rightFree = true;
        boolean upFree = true;
        // Tries below (y+4), right, left and above, in that order, taking the first side whose
        // collected best candidate has a count of at least 2. collectCandidates overwrites
        // placeX/placeY while probing, so each branch writes the result itself.
        collectCandidates(x, y + 4);
        if (bestCandidate != -1 && candidateCount(bestCandidate) >= 2) {
            placeX = x;
            placeY = y + 4;
            return;
        }
        collectCandidates(x + 4, y);
        if (bestCandidate != -1 && candidateCount(bestCandidate) >= 2) {
            placeX = x + 4;
            placeY = y;
            return;
        }
        collectCandidates(x - 4, y);
        if (bestCandidate != -1 && candidateCount(bestCandidate) >= 2) {
            placeX = x - 4;
            placeY = y;
            return;
        }
        collectCandidates(x, y - 4);
        if (bestCandidate != -1 && candidateCount(bestCandidate) >= 2) {
            placeX = x;
            placeY = y - 4;
            return;
        }
        // Second pass: the first fully empty block on layer 0 (getCell returns -1) wins, checked
        // below, right, above and left. This order differs from the candidate pass above.
        if (y + 4 + 4 - 1 < mapSize) {
            for (int dx = 0; dx < 4; dx++) {
                for (int dy = 0; dy < 4; dy++) {
                    // Only the far edge is bounds-checked for the lower and right blocks, and only
                    // the near edge for the upper and left ones.
                    if (getCell(x + dx, y + 4 + dy, 0) != -1) {
                        downFree = false;
                        break;
                    }
                }
            }
            if (downFree) {
                placeX = x;
                placeY = y + 4;
                return;
            }
        }
        if (x + 4 + 4 - 1 < mapSize) {
            for (int dx = 0; dx < 4; dx++) {
                for (int dy = 0; dy < 4; dy++) {
                    if (getCell(x + 4 + dx, y + dy, 0) != -1) {
                        rightFree = false;
                        break;
                    }
                }
            }
            if (rightFree) {
                placeX = x + 4;
                placeY = y;
                return;
            }
        }
        if (y - 4 >= 0) {
            for (int dx = 0; dx < 4; dx++) {
                for (int dy = 0; dy < 4; dy++) {
                    if (getCell(x + dx, y - 4 + dy, 0) != -1) {
                        upFree = false;
                        break;
                    }
                }
            }
            if (upFree) {
                placeX = x;
                placeY = y - 4;
                return;
            }
        }
        if (x - 4 >= 0) {
            for (int dx = 0; dx < 4; dx++) {
                for (int dy = 0; dy < 4; dy++) {
                    if (getCell(x - 4 + dx, y + dy, 0) != -1) {
                        leftFree = false;
                        break;
                    }
                }
            }
            if (leftFree) {
                placeX = x - 4;
                placeY = y;
                return;
            }
        }
        // When no side qualifies, the original spot is returned unchanged.
        placeX = x;
        placeY = y;
    }

    /** Records a candidate spot; candidates at the same spot raise each other's count. */
    private static void addCandidate(int index, int x, int y) {
        // Coordinates are written only into an unused row, so a row already holding a spot keeps
        // it and just gains count.
        if (candidates[index][0] <= 0) {
            candidates[index][1] = x;
            candidates[index][2] = y;
        }
        candidates[index][0]++;
        // Every other live row at the same spot gets one more count, and this row gets one per
        // match. If rows 0, 2 and 3 all name one spot, the counts after each add are 1; then 2,2;
        // then 3,3,3.
        for (int other = 0; other < candidates.length; other++) {
            if (other != index && candidates[other][0] > 0 && candidates[other][1] == x && candidates[other][2] == y) {
                candidates[other][0]++;
                candidates[index][0]++;
            }
        }
    }

    /**
     * A negative count reads as 0, so callers treat the row as unused.
     */
    private static int candidateCount(int index) {
        if (candidates[index][0] >= 0) {
            return candidates[index][0];
        }
        return 0;
    }

    /**
     * Requires bestCandidate to be a valid row; after collectCandidates leaves it at -1, the array
     * access would fail.
     */
    private static void useBestCandidate() {
        placeX = candidates[bestCandidate][1];
        placeY = candidates[bestCandidate][2];
    }

    /**
     * Lazily allocates the four rows. Only the counts are reset, since addCandidate ignores rows
     * whose count is not positive and rewrites their coordinates.
     */
    private static void collectCandidates(int x, int y) {
        bestCandidate = -1;
        if (candidates == null) {
            candidates = new int[4][3];
        }
        for (int i = 0; i < candidates.length; i++) {
            candidates[i][0] = 0;
        }
        int unit;
        // Each neighbour is paired with the opposite direction (4 with 7, 5 with 6), so the block
        // tested is the one beside that neighbour on the side facing (x, y). isAreaFree must run
        // first because it leaves the block's corner in placeX/placeY for addCandidate, and the &&
        // skips the add when the block is not clear.
        if ((unit = neighbourUnit(x, y, 4)) != -1 && isAreaFree(unit, 7)) {
            addCandidate(0, placeX, placeY);
        }
        if ((unit = neighbourUnit(x, y, 5)) != -1 && isAreaFree(unit, 6)) {
            addCandidate(1, placeX, placeY);
        }
        if ((unit = neighbourUnit(x, y, 6)) != -1 && isAreaFree(unit, 5)) {
            addCandidate(2, placeX, placeY);
        }
        if ((unit = neighbourUnit(x, y, 7)) != -1 && isAreaFree(unit, 4)) {
            addCandidate(3, placeX, placeY);
        }
        // A spot offered by two or more neighbours beats a spot offered by one; among equals, the
        // lowest row wins.
        for (int i = 0; i < candidates.length; i++) {
            if (candidateCount(i) >= 2) {
                bestCandidate = i;
                return;
            }
        }
        for (int i = 0; i < candidates.length; i++) {
            if (candidateCount(i) > 0) {
                bestCandidate = i;
                return;
            }
        }
        bestCandidate = -1;
    }

    /** Returns the index of the type-5 unit one 4-cell step away in the direction, or -1. */
    private static int neighbourUnit(int x, int y, int direction) {
        // Offsets are four cells: 0 to 3 are diagonals, 4 is y-4, 5 is x+4, 6 is x-4 and 7 is y+4;
        // any other value probes (x, y) itself.
        switch (direction) {
            case 0:
                x += 4;
                y -= 4;
                break;
            case 1:
                x -= 4;
                y += 4;
                break;
            case 2:
                x -= 4;
                y -= 4;
                break;
            case 3:
                x += 4;
                y += 4;
                break;
            case 4:
                y -= 4;
                break;
            case 5:
                x += 4;
                break;
            case 6:
                x -= 4;
                break;
            case 7:
                y += 4;
                break;
            default:
                break;
        }
        short unit;
        // The layer-0 cell value is used as an index into units, so only non-negative values below
        // units.length whose unit has unitType 5 count as a neighbour.
        if (x >= 0 && x < mapSize && y >= 0 && y < mapSize && (unit = getCell(x, y, 0)) >= 0 && unit < units.length
                && units[unit] != null && units[unit].unitType == 5) {
            return unit;
        }
        return -1;
    }

    /**
     * Stores the 4x4 area one step from the unit in placeX/placeY and tells whether
     * it lies inside the map and is clear on layer 1.
     */
    private static boolean isAreaFree(int unit, int direction) {
        // The offset starts from the unit's own x and y, not from the probed cell, using the same
        // direction numbering as neighbourUnit.
        if (unit >= 0 && units[unit] != null && units[unit].unitType == 5) {
            int x = units[unit].x;
            int y = units[unit].y;
            switch (direction) {
                case 0:
                    x += 4;
                    y -= 4;
                    break;
                case 1:
                    x -= 4;
                    y += 4;
                    break;
                case 2:
                    x -= 4;
                    y -= 4;
                    break;
                case 3:
                    x += 4;
                    y += 4;
                    break;
                case 4:
                    y -= 4;
                    break;
                case 5:
                    x += 4;
                    break;
                case 6:
                    x -= 4;
                    break;
                case 7:
                    y += 4;
                    break;
                default:
                    break;
            }
            // placeX/placeY are set before any check, so they hold the block's corner even when
            // false is returned.
            placeX = x;
            placeY = y;
            // The whole block must lie on the map, and every cell must read 0 on layer 1; any
            // other value rejects the block.
            if (x >= 0 && x + 4 - 1 < mapSize && y >= 0 && y + 4 - 1 < mapSize) {
                for (int cx = x; cx < x + 4; cx++) {
                    for (int cy = y; cy < y + 4; cy++) {
                        if (getCell(cx, cy, 1) != 0) {
                            return false;
                        }
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Pushes a block back inside the map so all four columns and rows fit. With mapSize 20, x = 18
     * becomes 16 and y = -2 becomes 0.
     */
    private static void clampPlacement(int x, int y) {
        if (x < 0) {
            x = 0;
        } else if (x + 4 > mapSize) {
            x = mapSize - 4;
        }
        if (y < 0) {
            y = 0;
        } else if (y + 4 > mapSize) {
            y = mapSize - 4;
        }
        placeX = x;
        placeY = y;
    }

    private static int currentLevelValue() {
        return levelInfo[0][1];
    }

    /** Lowest unlock step among locked second and fourth table entries of the current level. */
    private static int nextUnlockLevel() {
        // Starts at 36, which is returned when no locked entry of this level has a lower step.
        // Locked steps 5 and 3 give 3.
        short level = levelInfo[0][0];
        short lowest = 36;
        for (int i = 0; i < secondUnlockTable.length; i++) {
            // Column 1 holds the entry's level and column 8 its step; only entries not yet
            // unlocked in secondUnlocked count.
            if (!isUnlocked(1, i) && secondUnlockTable[i][1] == level && (lowest == -1 || secondUnlockTable[i][8] < lowest)) {
                lowest = secondUnlockTable[i][8];
            }
        }
        for (int i = 0; i < fourthUnlockTable.length; i++) {
            // The fourth table keeps its step in column 12, and isUnlocked(2, i) reads
            // fourthUnlocked.
            if (!isUnlocked(2, i) && fourthUnlockTable[i][1] == level && (lowest == -1 || fourthUnlockTable[i][12] < lowest)) {
                lowest = fourthUnlockTable[i][12];
            }
        }
        return lowest;
    }

    /**
     * Reports whether any entry of the chosen notice array is flagged; 0, 1 and 2 mean first,
     * second and fourth, and any other value gives false.
     */
    private static boolean hasUnlockNotice(int table) {
        switch (table) {
            case 0:
                for (int i = 0; i < firstUnlockNotice.length; i++) {
                    if (firstUnlockNotice[i] == 1) {
                        return true;
                    }
                }
                break;
            case 1:
                for (int i = 0; i < secondUnlockNotice.length; i++) {
                    if (secondUnlockNotice[i] == 1) {
                        return true;
                    }
                }
                break;
            case 2:
                for (int i = 0; i < fourthUnlockNotice.length; i++) {
                    if (fourthUnlockNotice[i] == 1) {
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Same table mapping as hasUnlockNotice; index must be within the chosen notice array.
     */
    private static boolean isUnlockNotice(int table, int index) {
        switch (table) {
            case 0:
                if (firstUnlockNotice[index] == 1) {
                    return true;
                }
                return false;
            case 1:
                if (secondUnlockNotice[index] == 1) {
                    return true;
                }
                return false;
            case 2:
                if (fourthUnlockNotice[index] == 1) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Flags as new every entry of the current level whose step equals the lowest locked step,
     * whether or not that entry is already unlocked. The third table keeps its step in column 9.
     */
    private static void markNextUnlocks() {
        short level = levelInfo[0][0];
        // Computed once before the loops, so flags set here cannot change the step being matched.
        int nextLevel = nextUnlockLevel();
        for (int i = 0; i < secondUnlockTable.length; i++) {
            if (secondUnlockTable[i][1] == level && nextLevel == secondUnlockTable[i][8]) {
                secondUnlockNotice[i] = 1;
                unlockNoticePending = true;
            }
        }
        for (int i = 0; i < thirdUnlockTable.length; i++) {
            if (thirdUnlockTable[i][1] == level && nextLevel == thirdUnlockTable[i][9]) {
                thirdUnlockNotice[i] = 1;
                unlockNoticePending = true;
            }
        }
        for (int i = 0; i < fourthUnlockTable.length; i++) {
            if (fourthUnlockTable[i][1] == level && nextLevel == fourthUnlockTable[i][12]) {
                fourthUnlockNotice[i] = 1;
                unlockNoticePending = true;
            }
        }
    }

    /**
     * Reads a flag from the first, second or fourth unlocked array for 0, 1 and 2; any other table
     * value reports locked.
     */
    private static boolean isUnlocked(int table, int index) {
        switch (table) {
            case 0:
                if (firstUnlocked[index] == 1) {
                    return true;
                }
                return false;
            case 1:
                if (secondUnlocked[index] == 1) {
                    return true;
                }
                return false;
            case 2:
                if (fourthUnlocked[index] == 1) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Marks the entry both unlocked and new and raises unlockNoticePending. Table values 0, 1 and
     * 2 pick the first, second and fourth arrays; any other value changes nothing.
     */
    private static void unlock(int table, int index) {
        switch (table) {
            case 0:
                firstUnlocked[index] = 1;
                firstUnlockNotice[index] = 1;
                unlockNoticePending = true;
                if (alertsEnabled && (alertOnce || alertRepeat)) {
                    break;
                }
                return;
            case 1:
                secondUnlocked[index] = 1;
                secondUnlockNotice[index] = 1;
                unlockNoticePending = true;
                if (alertsEnabled && (alertOnce || alertRepeat)) {
                    break;
                }
                return;
            case 2:
                fourthUnlocked[index] = 1;
                fourthUnlockNotice[index] = 1;
                unlockNoticePending = true;
                break;
            default:
                break;
        }
    }

    /**
     * Unlocks every entry of other levels up to the given level and flags the entries
     * of the following level as new; with announce set, entries of the level itself are flagged too.
     */
    private static void applyUnlocks(int level, boolean announce) {
        // Entries whose level equals the current level in levelInfo[0][0] are skipped, so their
        // flags stay as they were.
        short currentLevel = levelInfo[0][0];
        for (int i = 0; i < firstUnlockTable.length; i++) {
            if (firstUnlockTable[i][0] != currentLevel) {
                // For level 3, entries of level 2 are unlocked without a notice, level 3 entries
                // are unlocked and flagged only when announce is set, level 4 entries get a
                // notice, and level 5 entries are untouched.
                if (level >= firstUnlockTable[i][0]) {
                    firstUnlocked[i] = 1;
                    if (announce && level == firstUnlockTable[i][0]) {
                        firstUnlockNotice[i] = 1;
                        unlockNoticePending = true;
                        if (alertsEnabled && (alertOnce || alertRepeat)) {}
                    }
                } else if (firstUnlockTable[i][0] == level + 1) {
                    firstUnlockNotice[i] = 1;
                    unlockNoticePending = true;
                }
            }
        }
        for (int i = 0; i < secondUnlockTable.length; i++) {
            if (secondUnlockTable[i][1] != currentLevel) {
                if (level >= secondUnlockTable[i][1]) {
                    secondUnlocked[i] = 1;
                    if (announce && level == secondUnlockTable[i][1]) {
                        secondUnlockNotice[i] = 1;
                        unlockNoticePending = true;
                        if (alertsEnabled && (alertOnce || alertRepeat)) {}
                    }
                } else {
                    // Entries above the level are explicitly relocked, so calling with a lower
                    // level than before takes unlocks away from this table.
                    secondUnlocked[i] = 0;
                    if (level + 1 == secondUnlockTable[i][1]) {
                        secondUnlockNotice[i] = 1;
                        unlockNoticePending = true;
                    }
                }
            }
        }
        for (int i = 0; i < thirdUnlockTable.length; i++) {
            if (thirdUnlockTable[i][1] != currentLevel) {
                if (level >= thirdUnlockTable[i][1]) {
                    thirdUnlocked[i] = 1;
                    if (announce && level == thirdUnlockTable[i][1]) {
                        thirdUnlockNotice[i] = 1;
                        unlockNoticePending = true;
                        if (alertsEnabled && (alertOnce || alertRepeat)) {}
                    }
                } else {
                    thirdUnlocked[i] = 0;
                    if (level + 1 == thirdUnlockTable[i][1]) {
                        thirdUnlockNotice[i] = 1;
                        unlockNoticePending = true;
                    }
                }
            }
        }
        for (int i = 0; i < fourthUnlockTable.length; i++) {
            if (fourthUnlockTable[i][1] != currentLevel) {
                if (level >= fourthUnlockTable[i][1]) {
                    fourthUnlocked[i] = 1;
                    if (announce && level == fourthUnlockTable[i][1]) {
                        fourthUnlockNotice[i] = 1;
                        unlockNoticePending = true;
                        if (alertsEnabled && (alertOnce || alertRepeat)) {}
                    }
                } else {
                    fourthUnlocked[i] = 0;
                    if (level + 1 == fourthUnlockTable[i][1]) {
                        fourthUnlockNotice[i] = 1;
                        unlockNoticePending = true;
                    }
                }
            }
        }
    }

    /**
     * True for any gameMode other than 1, including modes not otherwise handled.
     */
    private static boolean isOtherMode() {
        if (gameMode != 1) {
            return true;
        }
        return false;
    }

    public static boolean isFirstMode() {
        if (gameMode == 1) {
            return true;
        }
        return false;
    }

    /** Clears a goal bit; event 16 fires once the last pending goal is cleared. */
    private static void clearGoal(int bit) {
        // The bit is cleared only while some goal is pending; once the mask is 0, later calls
        // neither change it nor fire event 16 again. With goals 0b101, clearing bit 0 leaves
        // 0b100, and clearing bit 2 then fires the event.
        if (pendingGoals != 0 && (pendingGoals &= ~(1 << bit)) == 0) {
            triggerEvent(16);
        }
    }

    /** Clears a bonus bit; event 18 fires once the last pending bonus is cleared. */
    private static void clearBonus(int bit) {
        // Works like clearGoal on the bonus mask, firing event 18 once on the call that empties
        // it.
        if (pendingBonuses != 0 && (pendingBonuses &= ~(1 << bit)) == 0) {
            triggerEvent(18);
        }
    }

    /**
     * Replaces the counters with 29 zeros and sets counter 14 to 1, so it starts one ahead of the
     * rest.
     */
    private static void resetProgress() {
        (progressCounters = new int[29])[14] = 1;
    }

    /**
     * counter must be below 29 and level must be a valid column of that requirement row. After a
     * reset, a requirement of 1 on counter 14 is already met.
     */
    private static boolean meetsRequirement(int counter, int level) {
        if (progressCounters[counter] >= requirementTable[counter][level]) {
            return true;
        }
        return false;
    }
}
