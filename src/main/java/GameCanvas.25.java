/*
 * Runs the game's MIDP canvas: a background thread repaints at a fixed frame budget, and each
 * paint works out the frame time, takes a snapshot of the key state and hands control to
 * processInput. Key callbacks build bitmasks of pressed, held and released keys, and paint turns
 * these into per-frame values. The same static state also drives a paged list of 29 progress
 * counters, an edge arrow that points at an off-screen selected unit, and a cycle that shows hint
 * text on a timer. A reader for segmented resource files ends the class: loadStream reads a header
 * and an offset table, seekToSegment moves to one entry, and readBytes returns that entry's bytes.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    static int version;
    private static boolean running;
    private static boolean paused2;
    public static int gameState;
    private static int focusIndex;
    private static int lastState;
    private static int mapHeight;
    private static int actionParam;
    private static boolean paused3;
    private static StringBuffer textBuffer;
    private static boolean gameOver2;
    public static Unit[] units;
    static Sprite[] sprites;
    private static int cursorY2;
    private static String statusText;
    private boolean dirty3;
    private static byte[] saveData;
    public static short[][] unitStats;
    public static short[][] unitStats2;
    private static short[][] dialogTable;
    /**
     * Per-entry rows: columns 0 to 2 hold rising progress thresholds, and column 3 set to 1 marks
     * an entry that has only the first threshold.
     */
    private static short[][] armorStats;
    private static int cursorRow;
    private static int cursorCol2;
    private static int hitCount;
    private static int animFrame;
    private static int animTimer2;
    private static Menu dialog;
    private static int focusIndex2;
    private static int lastItem;
    private static Menu cameraPanel;
    private boolean hasFocus;
    public static int cameraX2;
    public static int cameraY3;
    public static int focusIndex3;
    private static boolean menuOpen;
    private static int flickVelY;
    private static int dragTime;
    private static int pointerFlags;
    public static int buttonState2;
    public static int cameraZoom;
    private static int ammoCount;
    private static int bonusGold;
    private static int coins;
    private static int lives;
    private static int buttonState;
    private static int itemCount;
    private static int animTimer5;
    private static int menuPage;
    private static int checkpointX;
    private static int checkpointY;
    private static int cornerAx;
    private static int cornerAy;
    private static int cornerAz;
    private static int cornerBx;
    private static int cornerBy;
    private static int cornerBz;
    private static int anchorY2;
    private static int cursorX5;
    private static boolean autoAim;
    private static int frameIndex;
    private static int bonusTimer2;
    private static int actionCount;
    private static int enemyCount;
    private static int matchCount;
    private static Menu[] bubbles;
    private static Menu player;
    private static Unit[] unitBuffer;
    private static String hintText;
    private static int captionTimer;
    private static byte difficulty;
    private static String labelText;
    private static String[] messageTitles;
    private static String[] choiceList;
    private static byte[] fontData;
    private static int[] angleTable;
    private static byte highlightedItem;
    private static int[] levelOffsets;
    public static int anchorX2;
    public static int cursorY6;
    private static short[][][] coordData;
    private static int[] flagTable;
    /**
     * Progress count per entry, raised by getCornerCrops and capped by that entry's thresholds in
     * armorStats.
     */
    private static int[] achievements;
    private static int saveTimer1;
    private static int saveTimer2;
    private static int[] hitCounts;
    private static int[] missCounts;
    private static boolean bonusActive;
    private static int bonusIndex;
    private static long bonusElapsed;
    private static long bonusPause;
    private static int[] bannerSize;
    public static Graphics graphics = null;
    private static Graphics bufferGraphics = null;
    private static Graphics graphicsC = null;
    static boolean hasGraphics;
    /**
     * Loop flag for run: -1 means stopped or not started, and 0 or more means the thread is
     * running; startThread and stopThread set it.
     */
    private static int frameRate;
    private static long frameStart;
    private static long frameEnd;
    private static int screenWidth = 320;
    private static int screenHeight = 240;
    private static Display display;
    /**
     * Guards paint against re-entry; the constructor sets it true and run clears it, so paints
     * that arrive before the thread starts do nothing.
     */
    private static boolean displayReady;
    private static MIDlet midlet;
    private static int fps = 1000 / 30; // ms per frame
    private long lastFrameTime;
    static int frameDelta;
    private static long lastTick;
    private static int elapsedTotal;
    private static int blinkTimer;
    static GameCanvas instance;
    /**
     * drawOffsetX and drawOffsetY hold this frame's snapshot of newly pressed keys and held keys,
     * copied by paint from drawRotation and drawScale.
     */
    private static int drawOffsetX;
    private static int drawOffsetY;
    private static int drawScale;
    /**
     * drawRotation gathers bits for keys pressed since the last frame, and drawAlpha gathers bits
     * for keys released; paint clears both.
     */
    private static int drawRotation;
    private static int drawAlpha;
    private static int keyCodeLast;
    private static Hashtable cache;
    private static Hashtable keyCodeMapAlt;
    private static Random random;
    private static int angleScale = 256;
    private static String currentStream;
    private static InputStream resourceStream;
    /**
     * Selects the stream source: 1 opens a classpath resource, 3 wraps embeddedData, and any other
     * value opens nothing.
     */
    private static int resourceSize;
    private static byte[] embeddedData;
    private static int embeddedOffset;
    /**
     * Bytes consumed from the current stream since it was opened; seekToSegment compares it with
     * entry offsets to choose between skipping forward and reopening.
     */
    private static int bytesReadTotal;
    /**
     * Total entry count across all segments, used as the end bound for the last segment.
     */
    private static short lastShort;
    /**
     * Byte offsets of the current segment's entries inside its file, with one extra closing value
     * so that each entry's size is the gap to the next offset.
     */
    private static int[] intTable;
    private static short segmentTotal;
    /**
     * Index of the first entry held by each segment file, in rising order.
     */
    private static short[] segmentStarts;
    private static int currentSegment;
    /**
     * First byte of the entry that seekToSegment last positioned on.
     */
    static int currentByte;
    private static boolean bitPending;
    private static byte[] byteBuffer;
    private static byte[][] byteTable;

    /**
     * Raises entry level's count by one and advances entry 28 each time reachedThreshold reports a
     * threshold crossed. Entries flagged in column 3 stop at threshold 0. The others stop at
     * threshold 2 and are clamped to it there. For the first two thresholds, the check on elapsed
     * means a threshold can only fire on a step that starts below it. For example, with thresholds
     * 5, 10 and 20 and a count of 9, the step to 10 can fire threshold 1 only, because 9 is not
     * below 5.
     */
    public static void getCornerCrops(int level) {
        if (armorStats[level][3] == 1) {
            if (achievements[level] < armorStats[level][0]) {
                achievements[level]++;

                // each completed entry also advances entry 28
                if (reachedThreshold(level, 0)) {
                    getCornerCrops(28);
                    return;
                }
            }
            return;
        }

        if (achievements[level] < armorStats[level][2]) {
            int elapsed = achievements[level];
            achievements[level]++;

            if ((elapsed < armorStats[level][0]) && reachedThreshold(level, 0)) {
                getCornerCrops(28);
            }
            if ((elapsed < armorStats[level][1]) && reachedThreshold(level, 1)) {
                getCornerCrops(28);
            }
            if (reachedThreshold(level, 2)) {
                getCornerCrops(28);
                achievements[level] = armorStats[level][2];
            }
        }
    }

    /**
     * Works in two phases. While not nested, it records which of buttons 40 to 42 of sprite 18 is
     * hit and, if a menu is open, starts nesting. While nested, it counts the nest down and acts
     * on the recorded button only once the top level is reached, so a press takes effect after the
     * nest ends and not on the frame it happens.
     */
    private void updateMenuInput() {
        if (!isNested()) {
            buttonState = -1;

            int button;
            if ((button = findFirstHit(18, 40, 43)) != -1) {
                buttonState = (byte) button;
                if (menuOpen) {
                    beginNest();
                    // Button 2 skips this click sound because its action plays sound 14 when it
                    // fires.
                    if (buttonState != 2) {
                        playSound(12, 1);
                    }
                }
            }
            return;
        }

        decrementNest();

        if (isTopLevel()) {
            endNest();

            // Buttons 0 and 1 step the page within 1..animTimer5, and at either end they do
            // nothing.
            if (buttonState == 0) {
                if (menuPage > 1) {
                    menuPage--;
                }
                return;
            }

            if (buttonState == 1) {
                if (menuPage < animTimer5) {
                    menuPage++;
                }
                return;
            }

            // Resumes play: leaves the menu for state 2, resets counters through initCounters and
            // turns auto-aim on.
            if (buttonState == 2) {
                paused3 = false;
                setState(2);
                initCounters();
                autoAim = true;
                playSound(14, 1);
                return;
            }

            if (buttonState == 3) {
                buttonState = -1;
                itemCount = 29;
                // Page count rounds up: (29 + 3) / 4 = 8 pages, with the last page holding one
                // entry.
                animTimer5 = (29 + 4 - 1) / 4;
                menuPage = 1;
                setState(15);
                drawMenuTitle();
                return;
            }

            if (buttonState == 4) {
                setState(16);
                drawMenuTitle();
            }
        }
    }

    private static void drawMenuTitle() {
        drawSpriteTo(graphics, 18, 0);
        drawSpriteTo(graphics, 18, 1);
    }

    /**
     * Draws the paging buttons, lit only when selected and not nested, then a label such as "3 /
     * 8" and up to four entry rows.
     */
    private static void drawLevelMenu() {
        drawSpriteFlipped(18, 40, buttonState == 0 && !isNested());
        drawSpriteFlipped(18, 41, buttonState == 1 && !isNested());
        drawSpriteFlipped(18, 42, buttonState == 2 && !isNested());

        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(menuPage);
        textBuffer.append(" / ");
        textBuffer.append(animTimer5);
        drawTextCentered(textBuffer.toString(), 18, 3);
        drawTextWrapped((String) null, 18, 2, 0, 0);

        // 29 entries, 4 rows per page, 9 layout slots per row
        for (int row = 0; row < 4; row++) {
            int unitIndex;
            // Entry index is 4 × (page − 1) + row; on page 8 the rows give 28, 29, 30 and 31, and
            // only 28 is drawn.
            if ((unitIndex = 4 * (menuPage - 1) + row) >= 29) {
                continue;
            }

            // Flagged entries show a name and description once threshold 0 is reached and a
            // placeholder text otherwise, with no count.
            boolean isSpecial = 1 == armorStats[unitIndex][3];
            short value = armorStats[unitIndex][0];

            if (isSpecial) {
                drawSprite(18, 5 + row * 9);
                if (reachedThreshold(unitIndex, 0)) {
                    drawSprite(18, 9);
                    drawSprite(18, 9 + row * 9);
                    drawTextCentered(lookupText(unitIndex + 2155, 2), 18, 6 + row * 9);
                    drawTextCentered(lookupText(unitIndex + 2185, 2), 18, 7 + row * 9);
                } else {
                    drawTextCentered(lookupText(2215, 2), 18, 6 + row * 9);
                }
                continue;
            }

            // For other entries, value moves to the next threshold as each one is reached, so the
            // row reads "count / next target", for example "7 / 10" after threshold 0 of 5.
            drawSprite(18, 4 + row * 9);
            if (reachedThreshold(unitIndex, 0)) {
                drawSprite(18, 8 + row * 9);
                value = armorStats[unitIndex][1];
            }
            if (reachedThreshold(unitIndex, 1)) {
                drawSprite(18, 10 + row * 9);
                value = armorStats[unitIndex][2];
            }
            if (reachedThreshold(unitIndex, 2)) {
                drawSprite(18, 9);
                drawSprite(18, 9 + row * 9);
            }

            drawTextCentered(lookupText(unitIndex + 2155, 2), 18, 6 + row * 9);
            textBuffer.delete(0, textBuffer.length());
            textBuffer.append(lookupText(unitIndex + 2185, 2));
            textBuffer.append(" ");
            textBuffer.append(achievements[unitIndex]);
            textBuffer.append(" / ");
            textBuffer.append(value);
            drawTextCentered(textBuffer.toString(), 18, 7 + row * 9);
        }
    }

    // ── Label / camera framing ─────────────────────────────────────────────────

    /** Focus the first unit found by the lookup; the argument is ignored. */
    private static void initFocus(int index) {
        focusIndex2 = findUnit((byte) 9, 34);
    }

    private static void setFocus(int focus) {
        focusIndex2 = focus;
    }

    private static void clearFocus() {
        focusIndex2 = -1;
    }

    /**
     * Draws the cursor over the focused unit and, when the selected item's unit is off screen, an
     * arrow at the screen edge. Screen positions are world coordinates minus the camera. The
     * cursor is created on first use and drawn 20 px right of and 50 px above the unit.
     */
    private static void drawSelectionArrows() {
        if (focusIndex2 > 0) {
            if (units[focusIndex2] != null) {
                if (dialog == null) {
                    createCursor();
                }
                dialog.setPosition(units[focusIndex2].x - cameraX2 + 20, units[focusIndex2].y - cameraY3 - 50);
            }
            dialog.draw();
        }

        if (lastItem <= 0 || units[lastItem] == null) {
            return;
        }

        int target = lastItem;
        int xi = units[target].x;
        int yi = units[target].y;
        // Nothing more is drawn when the selected unit lies inside the camera rectangle or when no
        // arrow panel exists.
        if ((xi >= cameraX2 && xi <= cameraX2 + screenWidth && yi >= cameraY3 && yi <= cameraY3 + screenHeight) || cameraPanel == null) {
            return;
        }

        // Selected unit is off screen: place an edge arrow pointing towards it
        placeArrow:
        {
            int target2 = lastItem;
            int xi2 = units[target2].x;
            int yi2 = units[target2].y;

            // The 50 px margin lets a unit just left of the view still get a top or bottom arrow.
            // For example, with the camera at (100, 0) and a unit at (250, −30), frame is 150 and
            // a top arrow is drawn at x 150, clamped to the Screen limits, with y 40.
            if (xi2 + 50 > cameraX2 && xi2 < cameraX2 + screenWidth) {
                int frame = xi2 - cameraX2;
                if (yi2 <= cameraY3) {
                    cameraPanel.setAnimation(12, -1);
                    if (frame > Screen.topArrowMaxX) {
                        frame = Screen.topArrowMaxX;
                    } else if (frame < Screen.topArrowMinX) {
                        frame = Screen.topArrowMinX;
                    }
                    cameraPanel.setPosition(frame, 40);
                    break placeArrow;
                }
                if (yi2 >= cameraY3 + screenHeight) {
                    cameraPanel.setAnimation(13, -1);
                    int frame3 = Screen.bottomArrowY;
                    if (frame > Screen.bottomArrowMaxX) {
                        frame = Screen.bottomArrowMaxX;
                    } else if (frame < Screen.bottomArrowMinX) {
                        frame = Screen.bottomArrowMinX;
                    }
                    cameraPanel.setPosition(frame, frame3);
                    break placeArrow;
                }
            }
            // A unit level with the view gets a side arrow: on the left at x 20, or on the right
            // at Screen.rightArrowX, with y clamped to the Screen limits.
            if (yi2 > cameraY3 && yi2 < cameraY3 + screenHeight) {
                int frame2 = yi2 - cameraY3;
                if (xi2 <= cameraX2) {
                    cameraPanel.setAnimation(14, -1);
                    if (frame2 > Screen.leftArrowMaxY) {
                        frame2 = Screen.leftArrowMaxY;
                    } else if (frame2 < Screen.leftArrowMinY) {
                        frame2 = Screen.leftArrowMinY;
                    }
                    cameraPanel.setPosition(20, frame2);
                } else if (xi2 >= cameraX2 + screenWidth) {
                    cameraPanel.setAnimation(15, -1);
                    int frame4 = Screen.rightArrowX;
                    if (frame2 > Screen.rightArrowMaxY) {
                        frame2 = Screen.rightArrowMaxY;
                    } else if (frame2 < Screen.rightArrowMinY) {
                        frame2 = Screen.rightArrowMinY;
                    }
                    cameraPanel.setPosition(frame4, frame2);
                }
            } else if (xi2 <= cameraX2 && yi2 <= cameraY3) {
                cameraPanel.setAnimation(12, -1);
                cameraPanel.setPosition(Screen.topArrowMinX, 40);
            } else if (xi2 >= cameraX2 + screenWidth && yi2 <= cameraY3) {
                cameraPanel.setAnimation(12, -1);
                cameraPanel.setPosition(Screen.topArrowMaxX, 40);
            } else if (xi2 <= cameraX2 && yi2 >= cameraY3 + screenHeight) {
                cameraPanel.setAnimation(13, -1);
                cameraPanel.setPosition(Screen.bottomArrowMinX, Screen.bottomArrowY);
            } else {
                cameraPanel.setAnimation(13, -1);
                cameraPanel.setPosition(Screen.bottomArrowMaxX, Screen.bottomArrowY);
            }
        }
        cameraPanel.draw();
    }

    private static void createCursor() {
        dialog = new Menu(sprites[84], 0, 0);
        dialog.setAnimation(1, -1);
    }

    /** Set the currently selected item. */
    private static void setSelection(int index) {
        lastItem = index;
    }

    /** Clear the item selection. */
    private static void clearSelection() {
        lastItem = -1;
    }

    /** Store the current totals and zero both counter arrays. */
    private static void resetCounters() {
        // Keeps the current sums as baselines before both per-index count arrays are zeroed.
        saveTimer1 = coins + lives;
        saveTimer2 = ammoCount + bonusGold;
        for (int iv = 0; iv < hitCounts.length; iv++) {
            hitCounts[iv] = 0;
        }
        for (int iv = 0; iv < missCounts.length; iv++) {
            missCounts[iv] = 0;
        }
    }

    /**
     * Increment a counter by 1; out-of-range indices are ignored.
     */
    private static void incrementCounter(int index) {
        if (index >= 0 && index < hitCounts.length) {
            hitCounts[index]++;
        }
    }

    /**
     * startBonusTimer and stopBonusTimer reset the same timers and caption value and differ only
     * in whether the hint cycle is active.
     */
    private static void startBonusTimer() {
        bonusActive = true;
        bonusElapsed = 0;
        bonusPause = 0;
        captionTimer = 10;
    }

    private static void stopBonusTimer() {
        bonusActive = false;
        bonusElapsed = 0;
        bonusPause = 0;
        captionTimer = 10;
    }

    /**
     * Runs the hint cycle. It waits dialogTable[0][2] minutes, then picks a hint text, then shows
     * it for dialogTable[0][3] seconds, then clears it and starts again. For example, a value of 2
     * in column 2 means a wait of 120000 ms, about 3600 frames at 33 ms each. The cycle stops once
     * isNotGameOver returns true.
     */
    private static void updateBonusTimer() {
        if (!bonusActive || paused3) {
            return;
        }

        if (isNotGameOver()) {
            stopBonusTimer();
            return;
        }

        if (bonusElapsed < dialogTable[0][2] * 60000) {
            bonusElapsed += frameDelta;
            if (bonusElapsed < dialogTable[0][2] * 60000) {
                return;
            }

            // Reset the timer
            bonusPause = 0;
            captionTimer = 10;

            // Pick a new random message string (never repeat current)
            if (bonusIndex >= 2244 && bonusIndex <= 2256) {
                int prev = bonusIndex;
                bonusIndex = randomRange(2244, 2255);
                if (prev == bonusIndex) {
                    bonusIndex = 2256;
                }
            } else {
                bonusIndex = randomRange(2244, 2256);
            }

            hintText = lookupText(bonusIndex, 2);
            return;
        }

        bonusPause += frameDelta;

        // While a hint shows, captionTimer climbs by 10 each frame from 10 up to its cap of 100,
        // which takes nine frames.
        captionTimer += 10;
        if (captionTimer > 100) {
            captionTimer = 100;
        }

        if (bonusPause >= dialogTable[0][3] * 1000) {
            hintText = null;
            bonusElapsed = 0;
            bonusPause = 0;
        }
    }

    // ── Constructor ────────────────────────────────────────────────────────────

    public GameCanvas(Object midletRef, Object displayRef) {
        super();
        instance = this;
        frameRate = -1;
        displayReady = true;
        midlet = (MIDlet) midletRef;
        display = (Display) displayRef;
        enableFullScreen();
        // key code -> input bit
        keyCodeMapAlt = new Hashtable();
        cache = new Hashtable();
        cache.put(new Integer(48), new Integer(6));
        cache.put(new Integer(49), new Integer(7));
        cache.put(new Integer(50), new Integer(1));
        cache.put(new Integer(51), new Integer(9));
        cache.put(new Integer(52), new Integer(3));
        cache.put(new Integer(53), new Integer(5));
        cache.put(new Integer(54), new Integer(4));
        cache.put(new Integer(55), new Integer(13));
        cache.put(new Integer(56), new Integer(2));
        cache.put(new Integer(57), new Integer(15));
        cache.put(new Integer(35), new Integer(17));
        cache.put(new Integer(42), new Integer(16));
        cache.put(new Integer(6), new Integer(18));
        cache.put(new Integer(7), new Integer(19));
        cache.put(new Integer(-8), new Integer(24));
        keyCodeMapAlt.put(new Integer(5), new Integer(5));
        keyCodeMapAlt.put(new Integer(1), new Integer(1));
        keyCodeMapAlt.put(new Integer(2), new Integer(2));
        keyCodeMapAlt.put(new Integer(3), new Integer(3));
        keyCodeMapAlt.put(new Integer(4), new Integer(4));
        lastTick = System.currentTimeMillis();
        lastFrameTime = lastTick;
        dirty3 = true;
        hasFocus = false;

        Sprite.allocateSlots(2);

        for (int i = 0; i < 2; i++) {
            Sprite.setSlot(i, bannerSize[i]);
        }

        ResourceManager.init(35);

        gameState = 0;
        focusIndex = -1;
        lastState = 1;
        paused2 = false;
        running = true;
        mapHeight = 0;
        actionParam = 2;
        coordData = new short[24][][];
        flagTable = new int[24];
        for (int i = 0; i < 24; i++) {
            coordData[i] = null;
            // Every flag starts at blinkTimer − 1, which is one below the blink count at
            // construction time.
            flagTable[i] = blinkTimer - 1;
        }
    }

    /**
     * Does nothing while the loop already runs (frameRate 0 or more). Otherwise it resets the
     * fixed 320×240 view size, seeds the shared Random with the current time and starts the loop
     * thread.
     */
    protected final void startThread() {
        if (frameRate >= 0) {
            return;
        }
        screenWidth = 320;
        screenHeight = 240;
        long ticks = System.currentTimeMillis();
        if (random == null) {
            random = new Random(ticks);
        } else {
            random.setSeed(ticks);
        }
        frameRate = 0;
        new Thread(this).start();
    }

    /**
     * Left empty, so screenWidth and screenHeight keep the fixed 320×240 set in startThread.
     */
    public final void sizeChanged(int w, int h) {
    }

    private void enableFullScreen() {
        setFullScreenMode(true);
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
    }

    /**
     * The run loop sees −1 on its next check, leaves, and ends the MIDlet.
     */
    protected static final void stopThread() {
        frameRate = -1;
    }

    /**
     * Each iteration paints synchronously, then sleeps for the rest of the fps budget, with at
     * least 1 ms. If painting took 10 ms, it sleeps 33 − 10 = 23 ms. Math.min guards against the
     * clock going backwards. Any exception stops the loop, after which byteTable is released and
     * the MIDlet is destroyed.
     */
    public final void run() {
        try {
            enableFullScreen();
            displayReady = false;
            while (frameRate >= 0) {
                if (!hasGraphics) {
                    repaint();
                    serviceRepaints();
                    long now = System.currentTimeMillis();
                    lastFrameTime = Math.min(lastFrameTime, now);
                    Thread.sleep(
                            Math.max(1, fps - (now - lastFrameTime)));
                    lastFrameTime = System.currentTimeMillis();
                } else {
                    lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
                    Thread.sleep(1);
                }
            }
        } catch (Exception e) {
            frameRate = -1;
        }
        byteTable = null;
        midlet.notifyDestroyed();
    }

    /**
     * Takes the frame's key snapshot, computes frameDelta and calls processInput once per frame. A
     * gap of more than 3000 ms since the last paint is treated as an interruption, and pause and
     * resume are called.
     */
    public final void paint(Graphics g) {
        graphicsC = g;
        long now = System.currentTimeMillis();
        long gap = now - frameEnd;
        frameEnd = System.currentTimeMillis();
        if (gap > 3000 && frameEnd != 0) {
            pause();
            resume();
        }
        if (hasGraphics || displayReady) {
            return;
        }
        displayReady = true;

        drawOffsetX = drawRotation;
        drawOffsetY = drawScale;
        drawRotation = 0;
        drawAlpha = 0;

        // While keyCodeLast is positive, input is wiped every frame and the value counts down by
        // frameDelta; Integer.MAX_VALUE blocks input until something else changes it.
        if (keyCodeLast > 0) {
            if (keyCodeLast != Integer.MAX_VALUE) {
                keyCodeLast -= frameDelta;
            }
            clearKeyState();
        }

        frameStart = System.currentTimeMillis();
        // frameDelta is clamped to 0..1000 ms, so a clock jump or long stall cannot push timers
        // forward by more than a second per frame.
        frameDelta = (int) (frameStart - lastTick);
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (frameDelta > 1000) {
            frameDelta = 1000;
        }
        lastTick = frameStart;
        elapsedTotal += frameDelta;
        blinkTimer++;

        try {
            bufferGraphics = g;
            graphics = g;
            processInput();
        } catch (Exception e) {
            frameRate = -1;
        }

        displayReady = false;
        graphicsC = null;
    }

    /**
     * Sets the key's bit in both the pressed and held masks. Code 50 maps to 1, giving mask 2.
     * Unmapped keys map to 0 and so set bit 1.
     */
    protected final void keyPressed(int key) {
        int state = 1 << mapKeyCode(key);
        drawRotation |= state;
        drawScale |= state;
    }

    /**
     * Marks the key as released and drops it from the held mask; the pressed bit stays until the
     * next frame's snapshot.
     */
    protected final void keyReleased(int key) {
        int state = 1 << mapKeyCode(key);
        drawAlpha |= state;
        drawScale &= ~state;
    }

    /**
     * Map a device key code to its input bit index (0 when unmapped).
     */
    private static byte mapKeyCode(int key) {
        // Before the constructor runs, cache is null and every key maps to 0.
        Integer k = new Integer(key);
        Integer v;
        if (cache == null) {
            return 0;
        }
        if ((v = (Integer) cache.get(k)) != null) {
            return v.byteValue();
        }
        if ((v = (Integer) keyCodeMapAlt.get(k)) != null) {
            return v.byteValue();
        }
        return 0;
    }

    private static void clearKeyState() {
        drawOffsetX = 0;
        drawOffsetY = 0;
        drawScale = 0;
        drawRotation = 0;
        drawAlpha = 0;
    }

    // ── Utility methods ────────────────────────────────────────────────────────

    /**
     * Random value in [min, max), or max when both are equal.
     */
    static int randomRange(int min, int max) {
        if (max != min) {
            int r = random.nextInt();
            if (r < 0) {
                r = -r;
            }

            return min + r % (max - min);
        }
        return max;
    }

    /**
     * Converts degrees to a 256-step circle, for example 90 → 64 and 360 → 256.
     */
    private static int scaleAngle(int x) {
        return x * angleScale / 360;
    }

    static final int absolute(int x) {
        return Math.abs(x);
    }

    // Reads the little-endian entry offsets of the current segment.
    private static void readSegmentTable() {
        int entries;
        // The entry count is the next segment's start minus this one, or lastShort minus this
        // start for the last segment. With starts {0, 100} and lastShort 150, segment 1 has 50
        // entries and 51 four-byte offsets.
        if (currentSegment == segmentTotal - 1) {
            entries = lastShort - segmentStarts[currentSegment];
        } else {
            entries = segmentStarts[currentSegment + 1] - segmentStarts[currentSegment];
        }
        intTable = new int[entries + 1];
        for (int iv = 0; iv < entries + 1; iv++) {
            intTable[iv] = (readUnsignedByte() & 0Xff) | ((readUnsignedByte() & 0Xff) << 8) | ((readUnsignedByte() & 0Xff) << 16) | ((readUnsignedByte() & 0Xff) << 24);
        }
    }

    /**
     * Switches to classpath mode and opens the named file; asking for the file already open
     * returns at once and keeps the stream and its position. The header is read as little-endian
     * 16-bit values in this order: total entry count, segment count, each segment's first entry
     * index. The offset table for segment 0 follows.
     */
    static final void loadStream(String filename) {
        resourceSize = 1;

        String nextStream = filename;
        if (currentStream != null && nextStream != null && nextStream.compareTo(currentStream) == 0) {
            return;
        }
        closeStream();
        currentStream = nextStream;
        embeddedData = null;
        embeddedOffset = 0;
        resourceStream = openStream(currentStream);
        lastShort = (short) readUnsignedShort();
        segmentTotal = (short) readUnsignedShort();
        segmentStarts = new short[segmentTotal];
        for (int iv = 0; iv < segmentTotal; iv++) {
            segmentStarts[iv] = (short) readUnsignedShort();
        }
        currentSegment = 0;
        readSegmentTable();
    }

    /**
     * Returns null for mode 2 or any unknown mode, so later reads go to a null stream.
     */
    private static InputStream openStream(String stream) {
        InputStream result = null;
        if (resourceSize == 3) {
            result = new ByteArrayInputStream(embeddedData, embeddedOffset, embeddedData.length - embeddedOffset);
        } else if (resourceSize != 2) {
            if (resourceSize == 1) {
                result = "".getClass().getResourceAsStream(stream);
            }
        }
        return result;
    }

    static final void closeStream() {
        // In embedded mode the byte array is dropped too, so that mode cannot be reopened until
        // embeddedData is set again.
        closeQuietly();
        if (resourceSize == 3) {
            embeddedData = null;
        }
    }

    private static final void closeQuietly() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
            resourceStream = null;
        }
        // Resetting the counter ties bytesReadTotal to the next stream opened.
        bytesReadTotal = 0;
    }

    // Positions the stream at entry i (opening its segment file if needed) and returns its remaining size.
    private static int seekToSegment(int i) {
        int seg;
        // Finds the last segment whose first index is at or below i. With starts {0, 100, 200} and
        // i = 150, the result is segment 1 and local entry 50.
        for (seg = segmentTotal - 1; seg >= 0 && segmentStarts[seg] > i; seg--) {
        }
        if (currentSegment != seg) {
            currentSegment = seg;
            closeStream();
            // Segment 0 is reopened through loadStream with currentStream nulled, so its header
            // and table are read again. Other segments are opened as "name.N" and their own table
            // is read from the file's start.
            if (currentSegment == 0) {
                String stream = currentStream;
                currentStream = null;
                loadStream(stream);
            } else {
                resourceStream = openStream(new StringBuffer().append(currentStream).append(".").append(currentSegment).toString());
                readSegmentTable();
            }
        } else if (resourceStream == null) {
            if (currentSegment == 0) {
                String stream = currentStream;
                currentStream = null;
                loadStream(stream);
            } else {
                resourceStream = openStream(new StringBuffer().append(currentStream).append(".").append(currentSegment).toString());
            }
        }
        i -= segmentStarts[currentSegment];
        int start = intTable[i];
        int size = intTable[i + 1] - intTable[i];
        int seek = start;
        // Offsets count from the start of the segment file. A target behind the current position
        // reopens the file and skips the full offset; a target ahead skips only the gap.
        if (bytesReadTotal != seek) {
            if (bytesReadTotal > seek) {
                closeQuietly();
                if (currentSegment == 0) {
                    resourceStream = openStream(currentStream);
                } else {
                    resourceStream = openStream(new StringBuffer().append(currentStream).append(".").append(currentSegment).toString());
                }
            } else {
                seek -= bytesReadTotal;
            }
            skipBytes(seek);
        }
        bitPending = false;
        // The entry's first byte goes into currentByte, and the returned size leaves it out.
        if (size > 0) {
            currentByte = readUnsignedByte() & 0Xff;
            size--;
        }
        return size;
    }

    /**
     * Returns the entry's bytes after its first byte, which seekToSegment has already consumed
     * into currentByte. An entry of 1 byte gives an empty array.
     */
    static final byte[] readBytes(int i) {
        i = seekToSegment(i);
        byte[] tmp = null;
        tmp = new byte[i];
        readFully(tmp, 0, tmp.length);
        return tmp;
    }

    /**
     * Embedded streams use skip and add to the counter here. Other streams are read through a
     * 256-byte scratch buffer, where readFully adds to the counter: 600 bytes are read as 256, 256
     * and 88.
     */
    private static void skipBytes(int offset) {
        if (offset == 0) {
            return;
        }
        if (resourceSize == 3) {
            bytesReadTotal += offset;
            try {
                while (offset > 0) {
                    offset = (int) (offset - resourceStream.skip(offset));
                }
            } catch (Exception e) {
            }
            return;
        }
        if (byteBuffer == null) {
            byteBuffer = new byte[256];
        }
        while (offset > 256) {
            readFully(byteBuffer, 0, 256);
            offset -= 256;
        }
        if (offset > 0) {
            readFully(byteBuffer, 0, offset);
        }
    }

    /**
     * The counter always advances by one. End of stream gives −1, and a failed read gives 0;
     * callers mask with 0xFF, which turns −1 into 255.
     */
    private static int readUnsignedByte() {
        int i = 0;
        try {
            i = resourceStream.read();
        } catch (Exception e) {
        }
        bytesReadTotal++;
        return i;
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234.
     */
    private static int readUnsignedShort() {
        int b1 = readUnsignedByte() & 0Xff;
        return b1 | ((readUnsignedByte() & 0Xff) << 8);
    }

    /**
     * Loops until len bytes have arrived. It always adds len to the counter and returns len, even
     * if a read threw partway through.
     */
    private static int readFully(byte[] buffer, int offset, int len) {
        int remaining = len;
        int position = 0;
        try {
            while (remaining > 0) {
                int nbytes = resourceStream.read(buffer, position, remaining);
                remaining -= nbytes;
                position += nbytes;
            }
        } catch (Exception e) {
        }
        bytesReadTotal += len;
        return len;
    }
}
