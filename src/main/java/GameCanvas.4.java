/*
 * Runs one game screen on a MIDP Canvas, with every stage of its life routed through handleState:
 * 0 sets the screen up, 1 advances it by one frame, 2 paints it and 3 tears it down. The stages
 * share almost all of their data through static fields. Enter allocates the event arrays, the item
 * tables and the Menu panels, and loads tile layer 0 through Config. Update and paint then read
 * those fields, so state 0 has to run before states 1 and 2, and state 3 releases the layer and
 * nulls what enter built. Update handles touch on menus and dialogs, advances quest timers and
 * camera scrolling, dispatches on phase and finally pushes the camera position into Config. Paint
 * draws the world and then overlays chosen by the same phase and gameState2 values.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    // ============ CONSTANTS ============

    static final int SCREEN_WIDTH;
    static final int SCREEN_HEIGHT;

    // ============ STATE VARIABLES ============
    private static int cursorX;
    private static int cursorY;
    private static boolean paused2;
    public static int gameState;
    private static int focusIndex;
    private static int lastState;
    private static int mapHeight;
    private static int mapWidth;
    private static boolean paused3;
    private static boolean paused4;
    /**
     * In update a set dirty flag is copied into dialogQueued, so the next paint redraws the world.
     * On options pages 4 and 5 it also becomes a pending press of item 8.
     */
    private static boolean dirty;
    /**
     * hudSprite.mode is set to 1 when the screen is entered and to 4 when it is left.
     */
    private static Sprite hudSprite;
    private static StringBuffer textBuffer;
    private static boolean needsRedraw2;
    private static boolean gameOver2;
    /**
     * phase picks the branch that both update and paint take. Value 1 is the options menu, which
     * handles its own input and returns before any world update.
     */
    private static int phase;
    /**
     * frameCounter is the state handed back to setState when item 1 of the options page is chosen.
     */
    private static int frameCounter;
    public static Unit[] units;
    private static boolean cursorVisible;
    static Sprite[] sprites;
    private static int phase2;
    private static boolean active;
    private static int animTimer;
    private static boolean aiEnabled;
    private static String title;
    private boolean ready;
    private static boolean aiActive;
    private static boolean busy;
    private static byte[] saveData;
    private static byte[] buffer;
    private static byte[] dataC;
    private static Sprite baseFrames;
    static int columnCount;
    static int frameCount;
    private static int[] spriteIds;
    private static int[] spriteFrames;
    private static boolean menuVisible;
    private static byte soundMode;
    private static boolean debugMode2;
    private static String label;
    private static int menuDepth;
    private static int menuScroll;
    private static Sprite iconSprite;
    private static Unit selectedUnit;
    private static int activeUnitIndex;
    private static int targetIndex;
    private static boolean needsRedraw;
    public static short[][] unitStats;
    public static short[][] unitStats2;
    public static short[][] tileData;
    public static short[][] blockMap;
    private static short[][] unitStats3;
    private static short[][] dialogTable;
    private static short[][] cityStats;
    private static short[][] iconTable;
    private static boolean att2Selected;
    private static boolean inMenu;
    private static boolean inBattle2;
    private static boolean showHelp;
    private static int cursorA;
    private static int cursorB;
    private static boolean inBattle;
    private static int hitCount;
    /**
     * bucketSizes gets a fresh four-entry array on every enter and is set to null on leave.
     */
    private static int[] bucketSizes;
    private static boolean alerted2;
    private static int animFrame;
    private static int animTimer2;
    private static int markerX;
    private static int markerY;
    /**
     * dialogQueued lets paint redraw the world while paused3 is set. Paint clears it as soon as it
     * uses it, so each request buys one redraw.
     */
    private static boolean dialogQueued;
    private static boolean fireHeld;
    private static boolean doubleShot;
    public static boolean debugMode;
    private static boolean dirty3;
    private static boolean hasExtra;
    private static Menu backBoard;
    private static int lastItem;
    private static int focusIndex2;
    private static Menu cameraPanel;
    public static Menu audio;
    private static Menu frameBoard;
    private static int phase3;
    private static int pointerY;
    private static int actionsLeft;
    private static Unit cursorCol2;
    private static int actionTimer;
    private static int bonusScore;
    private static int entryCount;
    private static boolean interiorStart;
    private static boolean questRestarted;
    /**
     * menuState is -1, 0 or 1, recomputed from the pointer while pointerDown is set. Value 0 lets
     * update clamp the camera and run the slot or default state update.
     */
    private static byte menuState;
    private static int fadeStep;
    private static int ammo;
    /**
     * anchorX holds the unit index picked by a tap in phase 8. Index 0 is never picked, and the
     * value is set back to -1 when the picked unit is already queued.
     */
    private static int anchorX;
    private static int actionSlot;
    private static byte difficulty;
    private static int cameraY;
    private static int offsetX;
    private static int menuCount;
    private static int farmerX;
    private static int animStep;
    public static int cameraX2;
    public static int cameraY3;
    private static int counterA;
    private static int counterB;
    private static int animTimer3;
    private static int animFrame2;
    private static int accelX;
    private static int accelY;
    private static int counterF;
    private static int frameIndex;
    private static boolean animating2;
    private static int[] actionIds;
    /**
     * panelOffset slides by cooldown on each unpaused frame. It is capped at 33, and dropping
     * below 6 calls disableDraw.
     */
    private static int panelOffset;
    private static int cooldown;
    private static int keyStateE;
    private static int actionCount2;
    private static boolean pointerDown;
    private static boolean dirty2;
    private static boolean menuOpen;
    private static int dragStartX;
    private static int dirtyFlag;
    private static int cornerAx;
    private static int cornerAy;
    private static int cacheSize;
    private static int flickVelY;
    private static int dragTime;
    private static int pointerFlags;
    private static int cursorC;
    private static int cursorAnim;
    private static int battleTimer;
    private static int bonusTimer3;
    private static int clipTop;
    private static int clipRight;
    private static int clipBottom;
    public static boolean autoEndTurn;
    public static boolean inputEnabled;
    public static int buttonState2;
    public static int cameraZoom;
    private static int chargeCount;
    private static int ammoCount;
    private static int bonusGold;
    private static int coins;
    private static int lives;
    private static int energyCost;
    private static boolean animating;
    private static int animStep2;
    private static boolean paused;
    private static int maxUnits;
    private static int[][] cellCosts;
    private static int animCounter;
    private static int menuMode;
    private static short[][] currentTable;
    private static int animTimer5;
    private static int[] checkpoints;
    private static int checkpointX;
    private static int edgeLeft;
    private static int edgeTop;
    private static int edgeRight;
    private static int edgeBottom;
    private static int edgeWidth;
    private static int edgeHeight;
    public static int mapSize;
    private static int tickCounter;
    private static int tickLimit;
    private static boolean autoAim;
    private static boolean changedC;
    private static int coinCount;
    private static int bonusTimer2;
    private static int stageView;
    private static Unit[] enemies;
    public static int[] counters;
    public static boolean allowInput;
    /**
     * gameState2 is set to 17 whenever the extra or interior mode starts. Paint compares it
     * against fixed sets of values to decide when selection arrows and the message are drawn.
     */
    private static byte gameState2;
    private static Menu[] bubbles;
    private static int bubbleCount;
    private static Menu player;
    /**
     * leavingUnitIndex names the unit being removed while dirty3 is set. The removal code sets it
     * back to -1 once the slot is nulled.
     */
    private static int leavingUnitIndex;
    /**
     * cursorX4 and cursorY4 take a free tile found on enter. They are left unchanged when no
     * candidate cell qualifies.
     */
    private static int cursorX4;
    private static int cursorY4;
    /**
     * Only the first fadeLevel rows of spawnPoints are tried when looking for the start cursor.
     * Each row holds two values that go to computeSlopeDeltas.
     */
    private static int[][] spawnPoints;
    private static int fadeLevel;
    /**
     * On enter, commandCount values 0 to 4 select the language folder passed to loadSlot, and any
     * other value falls back to "/EN".
     */
    private static int commandCount;
    private static boolean autoMove;
    /**
     * lastChoice keeps the value animA held when a dialog closed, before animA is reset to 0.
     */
    private static byte lastChoice;
    private static byte dialogType;
    private static byte dialogButtons;
    private static String labelA;
    private static String labelB;
    private static String labelC;
    private static int[][] animTable;
    /**
     * animA and animB hold the dialog button chosen by touch. Value 1 is the first button and 2
     * the second, and 0 means none.
     */
    private static byte animA;
    private static byte animB;
    private static byte[] levelFlags;
    /**
     * messageTitles, choiceList, levelFlags and indexTable are parallel arrays read at queueHead
     * when the next queued message is shown.
     */
    private static String[] messageTitles;
    private static String[] choiceList;
    private static int[] indexTable;
    private static int queueHead;
    private static int dialogState;
    /**
     * dialogLayout counts update frames still to wait before a queued message may be shown. Each
     * update that is not in a dialog decrements it until it reaches 0.
     */
    private static int dialogLayout;
    public static int difficulty3;
    private static int scrollX;
    private static int scrollY;
    private static int[] hitRect;
    /**
     * cursorIndex moves only between 1 and 3 through items 21 and 20 on options page 3.
     */
    private static int cursorIndex;
    private static byte selectedRow;
    private static int[] listIds;
    /**
     * eventTypes, eventArgs1, eventArgs2 and angleTable are parallel 300-slot arrays, with
     * eventHead and eventTail as their read and write positions. Enter fills every slot with -1.
     */
    private static int[] eventTypes;
    private static int[] eventArgs1;
    private static int[] eventArgs2;
    private static int[] angleTable;
    private static int eventHead;
    private static int eventTail;
    private static int cameraMode;
    /**
     * highlightedItem is -1 when no menu item is pressed. It holds the item number during the
     * press and is reset to -1 after the action runs.
     */
    private static byte highlightedItem;
    /**
     * cityLevel is the scroll offset of options page 1, kept between 0 and maxScroll minus 4 by
     * the scroll buttons.
     */
    private static int cityLevel;
    private static int maxScroll;
    /**
     * bitCount sets how many bytes byteCount needs, rounded up.
     */
    private static int bitCount;

    // state: 0 = enter, 1 = update, 2 = paint, 3 = leave
    private void handleState(int state) {
        // Enter stage. It allocates the shared arrays, loads layer 0, picks one of three start
        // paths (normal map with input, map without input, or the extra/interior mode), then
        // builds the Menu panels and positions the camera. Everything that update and paint use
        // later is created here.
        if (state == 0) {
            GameCanvas.hudSprite.mode = 1;

            // Unit 0's animation is loaded on demand, because the next steps read and set its
            // frames.
            if (units[0].animation == null) {
                units[0].loadAnimation();
            }

            // After these two steps debugMode is false only when difficulty3 is 1. That decides
            // below whether requestRedraw is called.
            GameCanvas.debugMode = false;
            if (GameCanvas.difficulty3 != 1) {
                GameCanvas.debugMode = true;
            }

            GameCanvas.bucketSizes = new int[4];
            GameCanvas.inBattle = false;

            // Touch state is cleared before the layer is built, so a press left over from the
            // previous screen does not reach the first update.
            resetTouchState();
            Config.init(SCREEN_WIDTH, SCREEN_HEIGHT, 16, 16);

            // Layer 0 is loaded from saved bytes only when both saveData and buffer are non-null.
            // Otherwise only the Config.init grid exists.
            if (saveData != null && buffer != null) {
                Config.loadLayer(0, buffer, saveData, dataC, baseFrames, true, 16, 1, 1);
            }

            // columnCount takes the height of the layer-0 image and frameCount takes its width.
            columnCount = Config.getLayerImage(0).getHeight();
            frameCount = Config.getLayerImage(0).getWidth();

            eventTypes = new int[300];
            eventArgs1 = new int[300];
            eventArgs2 = new int[300];
            angleTable = new int[300];

            // Every slot starts at -1 and both queue positions at 0, so the event queue is empty
            // on entry.
            for (int i = 0; i < 300; i++) {
                eventTypes[i] = -1;
                eventArgs1[i] = -1;
                eventArgs2[i] = -1;
                angleTable[i] = -1;
            }
            eventHead = 0;
            eventTail = 0;
            updateReveal(chargeCount, allowInput);
            // Input-enabled start: byteCount becomes bitCount divided by 8, rounded up. With
            // bitCount 8 that gives 8/8 = 1 with no remainder, so byteCount stays 1. A bitCount of
            // 10 would give 1 plus 1 for the remainder 2, so 2.
            if (allowInput) {
                bitCount = 8;
                byteCount = 1;
                flagRows = 1;
                byteCount = (bitCount / 8);
                if ((bitCount % 8) > 0) {
                    byteCount++;
                }

                // The three masks are zeroed before being rebuilt, so bits from an earlier visit
                // do not survive.
                resetItems();
                GameCanvas.itemMask = 0;
                GameCanvas.maskA = 0;
                GameCanvas.maskB = 0;

                // Bit j of each mask is set when row j of its table differs from rowValue.
                // unitStats compares column 0, while unitStats2 and blockMap compare column 1. For
                // example, if row 3 differs, 1 << 3 adds 8 to the mask. Java takes an int shift
                // count modulo 32, so row 32 would land on bit 0.
                int rowValue = startRowValue();
                for (int j = 0; j < GameCanvas.unitStats.length; j++) {
                    if (GameCanvas.unitStats[j][0] != rowValue) {
                        GameCanvas.itemMask |= 1 << j;
                    }
                }

                for (int j = 0; j < GameCanvas.unitStats2.length; j++) {
                    if (GameCanvas.unitStats2[j][1] != rowValue) {
                        GameCanvas.maskA |= 1 << j;
                    }
                }

                for (int j = 0; j < GameCanvas.blockMap.length; j++) {
                    if (GameCanvas.blockMap[j][1] != rowValue) {
                        GameCanvas.maskB |= 1 << j;
                    }
                }
            }

            // targetIndex -1 means no target is chosen when play starts.
            markAdvance();
            GameCanvas.inBattle2 = false;
            GameCanvas.targetIndex = -1;

            // Normal start with input. The two frames of unit 0 are read before sprites[6] is put
            // on both layers and are written back afterwards, so the sprite swap keeps the frames
            // the unit was showing.
            if (allowInput && !interiorStart) {
                int frame0 = units[0].getAnim(0);
                int frame1 = units[0].getAnim(1);

                units[0].setSprite(sprites[6], 0);
                units[0].setSprite(sprites[6], 1);
                units[0].setAnim(0, frame0, -1);
                units[0].setAnim(1, frame1, -1);
                centerOnUnit(units[0]);
                setSpritesVisible(true);
                setState(13);

                // Language folder by commandCount: 0 gives /EN, 1 /FR, 2 /DE, 3 /IT and 4 /ES. Any
                // other value keeps the /EN default.
                String languageDir = "/EN";
                if (commandCount == 0) {
                    languageDir = "/EN";
                }
                if (commandCount == 1) {
                    languageDir = "/FR";
                }
                if (commandCount == 2) {
                    languageDir = "/DE";
                }
                if (commandCount == 3) {
                    languageDir = "/IT";
                }
                if (commandCount == 4) {
                    languageDir = "/ES";
                }
                loadSlot(languageDir, 3);

                enqueueMessage((byte) 10, lookupText(2092, 2), lookupText(3072, 3));

                // computeSlopeDeltas is expected to leave its result in targetX and targetY. The
                // first spawn point whose result lies inside 0 to mapSize-1 on both axes, on a
                // layer-0 cell with a negative value, becomes the cursor, and the loop stops
                // there.
                for (int j = 0; j < fadeLevel; j++) {
                    computeSlopeDeltas(spawnPoints[j][0], spawnPoints[j][1]);
                    if (targetX >= 0 && targetX < mapSize && targetY >= 0
                            && targetY < mapSize && getCell(targetX, targetY, 0) < 0) {
                        cursorX4 = targetX;
                        cursorY4 = targetY;
                        break;
                    }
                }

                resetCounters();
                // With dialogLayout at 2, the update decrements it to 1 and then 0 on the next two
                // frames. The queued message can appear on the third frame.
                dialogLayout = 2;
                markVisible();
            } else if (!hasExtra && !interiorStart) {
                if (isGameOver()) {
                    boolean noneStarted;
                    // noneStarted is true only when isNotGameOver is false and none of the 36
                    // buildingIds lies between 4 and 7. Only then is the bonus timer started
                    // before enterMap.
                    if (!isNotGameOver()) {
                        noneStarted = true;
                        for (int j = 0; j < 36; j++) {
                            if (buildingIds[j] > 3 && buildingIds[j] < 8) {
                                noneStarted = false;
                                break;
                            }
                        }
                    } else {
                        noneStarted = false;
                    }
                    if (noneStarted) {
                        startBonusTimer();
                    }
                    enterMap();
                } else {
                    enterMapFirstTime();
                }
            } else {
                // Extra or interior mode: input is forced on, state 9 is set, gameState2 becomes
                // 17, and a ten-slot bubble array plus a player panel on sprites[84] are created
                // before runStage. Dialog type 12 runs the same steps in update.
                allowInput = true;
                setState(9);
                setSpritesVisible(true);

                gameState2 = 17;
                bubbleCount = 0;
                bubbles = new Menu[10];
                player = new Menu(sprites[84], 0, 0);
                player.setAnimation(1, -1);
                runStage();

                if (interiorStart) {
                    resetCounters();

                    // Only the first unit passing isType(2, 12) is hidden and loses its
                    // attachment. The break stops the scan there.
                    if (units != null) {
                        for (int j = 0; j < units.length; j++) {
                            if (units[j] != null && units[j].isType(2, 12)) {
                                units[j].setVisible(false);
                                units[j].attachment = null;
                                break;
                            }
                        }
                    }

                    // Search for a free cell to the left of and above unit 0. Columns run from
                    // tileX-15 down to 0 and rows from tileY-3 up to tileY-10. For a unit at (20,
                    // 12) that is columns 5 to 0 and rows 9 to 2. Setting j to -1 before the break
                    // ends the outer loop as well.
                    int startX = units[0].tileX;
                    int startY = units[0].tileY;

                    for (int j = startX - 15; j >= 0; j--) {
                        for (int k = startY - 3; k >= startY - 10; k--) {
                            if (j >= 0 && k >= 0 && getCell(j, k, 0) == -1) {
                                cursorX4 = j;
                                cursorY4 = k;
                                j = -1;
                                break;
                            }
                        }
                    }
                }
            }

            setInputLocked(true);

            frameBoard = new Menu(sprites[8], 0, 0);

            new Menu(sprites[15], 0, 0);
            // itemTable, itemIds, itemCounts and itemPrices are rebuilt as parallel 40-slot arrays
            // on every enter.
            initBattleData();
            GameCanvas.itemTable = new Sprite[40];
            GameCanvas.itemIds = new short[40];
            GameCanvas.itemCounts = new short[40];
            GameCanvas.itemPrices = new short[40];

            // Without input the state is moved to 2 here. The input path already chose state 13 or
            // 9 above.
            if (!allowInput) {
                setState(2);
            }

            // The sound started on entry depends on isNotGameOver: 2 when it is true, 0 otherwise.
            if (isNotGameOver()) {
                playSound(2, 1);
            } else {
                playSound(0, 1);
            }

            (cursorCol2 = units[0]).setAction(-1);
            // Just before this line cursorCol2 was pointed at unit 0 with its action cleared to
            // -1. Update calls cursorCol2.update every frame unless the unit reports it is
            // stopped.
            GameCanvas.fireHeld = false;
            // requestRedraw runs only when debugMode is still false, which at this point means
            // difficulty3 was 1.
            if (!GameCanvas.debugMode) {
                requestRedraw();
            }
            // audio uses the same sprites[84] as the player panel but shows animation 0 instead of
            // 1.
            audio = new Menu(sprites[84], 0, 0);
            audio.setAnimation(0, -1);
            // The camera is centred on unit 0 for difficulty3 values 1 and 5, and on the unit at
            // ownUnitIndex for 2, 3 and 4. Any other value leaves the camera where enterMap or the
            // earlier steps put it.
            if (GameCanvas.difficulty3 == 1 || GameCanvas.difficulty3 == 5) {
                centerOnUnit(units[0]);
                units[0].setAnim(0, 0, -1);
            } else if (GameCanvas.difficulty3 == 2 || GameCanvas.difficulty3 == 3
                    || GameCanvas.difficulty3 == 4) {
                units[0].setAnim(0, 0, -1);
                centerOnUnit(units[ownUnitIndex()]);
            }

            // With difficulty3 5, levels 4, 14, 20 and 24 whose building state is 2 or 3 queue a
            // dialog and load the stage layers. The currentLevel != -1 check keeps buildingIds
            // from being indexed with -1.
            if (GameCanvas.difficulty3 == 5) {
                boolean timedLevel = GameCanvas.currentLevel == 4 || GameCanvas.currentLevel == 14
                        || GameCanvas.currentLevel == 20 || GameCanvas.currentLevel == 24;
                boolean waiting = GameCanvas.currentLevel != -1
                        && (GameCanvas.buildingIds[GameCanvas.currentLevel] == 3 || GameCanvas.buildingIds[GameCanvas.currentLevel] == 2);
                if (waiting && timedLevel) {
                    GameCanvas.dialogQueued = true;
                    GameCanvas.dialogLayout = 2;
                    loadStageLayers(GameCanvas.currentLevel);
                }
            }
            // Interior entry ends with hasExtra true and allowInput true. interiorStart is then
            // cleared, so the interior branches above run only once per request.
            if (interiorStart) {
                allowInput = false;
                hasExtra = true;
                allowInput = true;
            }

            interiorStart = false;

            drawUnitsMenu();
            cameraPanel = new Menu(sprites[8], 0, 0);
            cameraPanel.setAnimation(-1, -1);
            initMenus();
            updateUnitsFlags();

            // Pending building on the current level. Level 0 is excluded by the > 0 test, and the
            // level's column 21 must equal difficulty3. State 2 becomes 1 and currentLevel is
            // cleared, and the early return skips spawnLevelItem. States 5 and 6 become 4 and the
            // level item is spawned.
            if (GameCanvas.currentLevel > 0
                    && (GameCanvas.buildingIds[GameCanvas.currentLevel] == 2
                    || GameCanvas.buildingIds[GameCanvas.currentLevel] == 5 || GameCanvas.buildingIds[GameCanvas.currentLevel] == 6)
                    && GameCanvas.difficulty3 == GameCanvas.unitStats3[GameCanvas.currentLevel][21]) {
                if (GameCanvas.buildingIds[GameCanvas.currentLevel] == 2) {
                    GameCanvas.buildingIds[GameCanvas.currentLevel] = 1;
                    GameCanvas.currentLevel = -1;
                    return;
                }
                GameCanvas.buildingIds[GameCanvas.currentLevel] = 4;
                spawnLevelItem(GameCanvas.currentLevel);
            }
            return;
        }
        // Update stage, run once per frame. Options pages and open dialogs are handled first and
        // may return early. Then come world timers, quest state, camera scroll, phase logic and
        // finally the Config layer update.
        if (state == 1) {
            if (GameCanvas.dirty) {
                GameCanvas.dialogQueued = true;
            }
            // Options menu. Each page uses the same touch pattern. A hit stores highlightedItem
            // and calls beginNest if menuOpen is set. Later frames call decrementNest until
            // isTopLevel reports true, and only then does endNest run and the item act, once.
            if (phase == 1) {
                switch (GameCanvas.cameraMode) {
                    case 1: {
                        updateTextLines();
                        if (isNested()) {
                            decrementNest();
                            if (isTopLevel()) {
                                endNest();
                                // When stepEnabled is false the stored item moves up by one, so a
                                // press on row 0 acts as item 1. Item 0 runs only when stepEnabled
                                // is set.
                                if (!GameCanvas.stepEnabled) {
                                    GameCanvas.highlightedItem++;
                                }

                                // Item 0 reads the URL-SUPPORT application property and hands it
                                // to platformRequest. Any exception is swallowed so the menu
                                // carries on.
                                if (GameCanvas.highlightedItem == 0) {
                                    try {
                                        String supportUrl = ((MIDlet) GloftFARM.instance)
                                                .getAppProperty("URL-SUPPORT");
                                        ((MIDlet) GloftFARM.instance)
                                                .platformRequest(supportUrl);
                                    } catch (Exception e) {
                                        // silent fail
                                    }
                                }
                                // Item 1 leaves the menu. It restores the state saved in
                                // frameCounter, re-enables drawing unless phase is 14, clears
                                // paused3 and dirty, and restarts sound 12.
                                if (GameCanvas.highlightedItem == 1) {
                                    setState(frameCounter);
                                    if (phase != 14) {
                                        enableDraw();
                                    }
                                    GameCanvas.paused3 = false;
                                    GameCanvas.dirty = false;
                                    stopSoundLogged();
                                    playSound(12, 1);
                                }
                                if (GameCanvas.highlightedItem == 2) {
                                    // Item 2 flips needsRedraw2 inside the condition. The new
                                    // value true starts sound 0, and false stops sound.
                                    if (GameCanvas.needsRedraw2 = !GameCanvas.needsRedraw2) {
                                        playSound(0, 1);
                                    } else {
                                        stopSoundLogged();
                                    }
                                }
                                // Item 3 flips gameOver2 inside the condition. The sound is
                                // restarted with 22 only when the new value is true.
                                if (GameCanvas.highlightedItem == 3
                                        && (GameCanvas.gameOver2 = !GameCanvas.gameOver2)) {
                                    stopSoundLogged();
                                    playSound(22, 1);
                                }
                                if (GameCanvas.highlightedItem == 4) {
                                    setPhase(3);
                                    playSound(12, 1);
                                }
                                if (GameCanvas.highlightedItem == 5) {
                                    setPhase(4);
                                    playSound(12, 1);
                                }
                                if (GameCanvas.highlightedItem == 6) {
                                    setPhase(5);
                                    playSound(12, 1);
                                }
                                GameCanvas.highlightedItem = -1;
                            }
                        } else {
                            // Row 5 scrolls down and row 4 scrolls up, each within 0 to
                            // maxScroll-4, and neither selects anything. Any other hit selects hit
                            // plus cityLevel. For example, with cityLevel 2 a hit on row 1 selects
                            // item 3.
                            GameCanvas.highlightedItem = -1;
                            int hit = findFirstHit(5, 0, 5);
                            if (hit != 5) {
                                if (hit == 4) {
                                    hit = -1;
                                    if (menuOpen && GameCanvas.cityLevel > 0) {
                                        GameCanvas.cityLevel--;
                                    }
                                }
                            } else {
                                hit = -1;
                                if (menuOpen && GameCanvas.cityLevel < (GameCanvas.maxScroll - 4)) {
                                    GameCanvas.cityLevel++;
                                }
                            }
                            if (hit != -1) {
                                GameCanvas.highlightedItem = (byte) (hit + GameCanvas.cityLevel);
                                if (menuOpen) {
                                    beginNest();
                                }
                            }
                        }
                        break;
                    }
                    case 3: {
                        if (isNested()) {
                            decrementNest();
                            if (isTopLevel()) {
                                endNest();

                                // Item 20 raises cursorIndex up to 3, item 21 lowers it down to 1,
                                // and item 22 returns to page 1.
                                switch (GameCanvas.highlightedItem) {
                                    case 20: {
                                        if (GameCanvas.cursorIndex < 3) {
                                            GameCanvas.cursorIndex++;
                                        }
                                        break;
                                    }
                                    case 21: {
                                        if (GameCanvas.cursorIndex > 1) {
                                            GameCanvas.cursorIndex--;
                                        }
                                        break;
                                    }
                                    case 22: {
                                        setPhase(1);
                                        break;
                                    }
                                }
                                GameCanvas.highlightedItem = -1;
                            }
                        } else {
                            GameCanvas.highlightedItem = -1;
                            // findHitIndex returns the item id itself (20 to 22), not a row, so no
                            // offset is added. The click sound plays at press time here, not at
                            // release.
                            int hit = findHitIndex(22, 20, 22);
                            if (hit != -1) {
                                GameCanvas.highlightedItem = (byte) hit;
                                if (menuOpen) {
                                    playSound(12, 1);
                                    beginNest();
                                }
                            }
                        }
                        break;
                    }
                    case 4:
                    case 5:
                        // A pending dirty flag becomes item 8 only if a press is already nested.
                        // Otherwise the else branch below overwrites highlightedItem with -1 on
                        // the same frame.
                        if (GameCanvas.dirty) {
                            GameCanvas.highlightedItem = 8;
                            GameCanvas.dirty = false;
                        }
                        if (isNested()) {
                            decrementNest();
                            if (isTopLevel()) {
                                endNest();
                                if (GameCanvas.highlightedItem != -1) {
                                    playSound(12, 1);
                                }
                                // Item 7: when cameraMode is 4 it opens screen 6. Otherwise it
                                // opens the URL in label when debugMode2 is set, or ends the
                                // MIDlet through destroyApp(true).
                                if (GameCanvas.highlightedItem == 7) {
                                    GameCanvas.paused3 = false;
                                    if (GameCanvas.cameraMode == 4) {
                                        showScreen(6, true, true);
                                    } else if (GameCanvas.debugMode2) {
                                        openUrl(GameCanvas.label);
                                    } else {
                                        GloftFARM.instance.destroyApp(true);
                                    }
                                    GameCanvas.doubleShot = false;
                                } else if (GameCanvas.highlightedItem == 8) {
                                    if (GameCanvas.cameraMode == 4 || !GameCanvas.debugMode2) {
                                        setPhase(1);
                                    } else {
                                        GloftFARM.instance.destroyApp(true);
                                    }
                                }
                                GameCanvas.highlightedItem = -1;
                            }
                        } else {
                            GameCanvas.highlightedItem = -1;
                            // Hits 0 and 1 on this page map to items 7 and 8.
                            int hit = findFirstHit(6, 0, 2);
                            if (hit != -1) {
                                GameCanvas.highlightedItem = (byte) (hit + 7);
                                if (menuOpen) {
                                    beginNest();
                                }
                            }
                        }
                        break;
                }
                // Every options page ends by clearing touch, clamping the camera and stopping any
                // camera scroll, then returns, so the world does not advance while phase is 1.
                resetTouchState();
                clampCamera();
                GameCanvas.inBattle2 = false;
                GameCanvas.animating2 = false;
                return;
            }
            // A dialog is open. Dialog types other than 8, 13 and 7 use button group 8, and those
            // three use group 21. Each group has a one-button path and a two-button path, chosen
            // by dialogButtons.
            if (GameCanvas.autoMove) {
                if (GameCanvas.dialogType != 8 && GameCanvas.dialogType != 13 && GameCanvas.dialogType != 7) {
                    setDialogType(8);
                    if (GameCanvas.dialogButtons == 1) {
                        if (isNested()) {
                            decrementNest();
                            if (isTopLevel()) {
                                endNest();
                                clearSelection();
                                clearFlags();
                                playSound(12, 1);
                            }
                        } else {
                            GameCanvas.animB = 0;
                            // For dialog types 8, 5 and 16 the single button accepts a press only
                            // once animCounter has reached textWidth(8, 2, 14). Other types accept
                            // it immediately.
                            if (canMoveTo(8, 21)) {
                                if ((GameCanvas.dialogType != 8 && GameCanvas.dialogType != 5 && GameCanvas.dialogType != 16)
                                        || textWidth(8, 2, 14) <= GameCanvas.animCounter) {
                                    GameCanvas.animA = 1;
                                    GameCanvas.animB = 1;
                                    if (menuOpen) {
                                        beginNest();
                                    }
                                }
                            }
                        }
                    } else if (isNested()) {
                        decrementNest();
                        if (isTopLevel()) {
                            endNest();
                            clearSelection();
                            clearFlags();
                            playSound(12, 1);
                        }
                    } else {
                        GameCanvas.animB = 0;
                        // Two-button group 8: a hit of 0 or 1 becomes choice 1 or 2 in animA and
                        // animB.
                        int hit = findFirstHit(8, 23, 24);
                        if (hit != -1) {
                            if ((GameCanvas.dialogType != 8 && GameCanvas.dialogType != 5 && GameCanvas.dialogType != 16)
                                    || textWidth(8, 2, 14) <= GameCanvas.animCounter) {
                                GameCanvas.animA = (byte) (hit + 1);
                                GameCanvas.animB = (byte) (hit + 1);
                                if (menuOpen) {
                                    beginNest();
                                }
                            }
                        }
                    }
                } else {
                    setDialogType(21);
                    if (GameCanvas.dialogButtons == 1) {
                        if (isNested()) {
                            decrementNest();
                            if (isTopLevel()) {
                                endNest();
                                clearSelection();
                                clearFlags();
                                // When the single button of a type-8 dialog completes on a level
                                // whose column 43 is not -1, that value is added as score and
                                // column 44 is passed to advanceWave.
                                if (GameCanvas.dialogType == 8
                                        && GameCanvas.unitStats3[GameCanvas.currentLevel][43] != -1) {
                                    addScore(GameCanvas.unitStats3[GameCanvas.currentLevel][43]);
                                    advanceWave(GameCanvas.unitStats3[GameCanvas.currentLevel][44]);
                                }
                                playSound(12, 1);
                            }
                        } else {
                            GameCanvas.animB = 0;
                            // In group 21 the text gate is a strict less-than, where group 8
                            // allows equality.
                            if (canMoveTo(21, 27) && textWidth(21, 27, 14) < GameCanvas.animCounter) {
                                GameCanvas.animA = 1;
                                GameCanvas.animB = 1;
                                if (menuOpen) {
                                    beginNest();
                                }
                            }
                        }
                    } else if (isNested()) {
                        decrementNest();
                        if (isTopLevel()) {
                            endNest();
                            clearSelection();
                            clearFlags();
                            playSound(12, 1);
                        }
                    } else {
                        GameCanvas.animB = 0;
                        // Group 21 buttons are identified by id: 18 gives choice 1 and 21 gives
                        // choice 2, each only after its text width is below animCounter.
                        int hit = findHitIndex(21, 18, 21);
                        if (hit == 18 && textWidth(21, 18, 14) < GameCanvas.animCounter) {
                            GameCanvas.animA = 1;
                            GameCanvas.animB = 1;
                            if (menuOpen) {
                                beginNest();
                            }
                        } else if (hit == 21 && textWidth(21, 21, 14) < GameCanvas.animCounter) {
                            GameCanvas.animA = 2;
                            GameCanvas.animB = 2;
                            if (menuOpen) {
                                beginNest();
                            }
                        }
                    }
                }
                resetTouchState();
                clampCamera();
                GameCanvas.inBattle2 = false;
                GameCanvas.animating2 = false;
                // The dialog counts as closed when dialogState is 1 and either button group
                // reports text wider than 1. Labels and animTable are then released, and the
                // choice is moved into lastChoice.
                boolean hasText = textWidth(8, 0, 22) > 1 || textWidth(21, 0, 22) > 1;
                if (GameCanvas.dialogState == 1 && hasText) {
                    GameCanvas.labelA = null;
                    GameCanvas.labelB = null;
                    GameCanvas.labelC = null;
                    GameCanvas.animTable = null;
                    GameCanvas.lastChoice = GameCanvas.animA;
                    GameCanvas.animA = 0;
                    GameCanvas.animB = 0;
                    if (GameCanvas.dialogType == 5) {
                        if (getTextFlags() != 0) {
                            showNotice();
                        }
                    } else if (GameCanvas.dialogType == 8) {
                        if (getTextFlags() != 0) {
                            showNotice();
                            // Closing a type-8 dialog on level 35 also queues message 4387 in a
                            // text box and freezes the screen in state 14.
                            if (GameCanvas.currentLevel == 35) {
                                GameCanvas.messageIds = new int[]{
                                        4387
                                };
                                loadTextBox();
                                setState(14);
                                freezeScreen();
                            }
                            if (isNotGameOver()) {
                                if (GameCanvas.currentLevel == 26) {
                                    int unitIndex;
                                    setFocus(unitIndex = findUnit((byte) 9, 60));
                                    setSelection(unitIndex);
                                }
                                // The next level is checked against difficulty3 through column 21.
                                // With currentLevel 10, row 11 is read. With currentLevel -1,
                                // nextLevel is 0 and row 0 is read.
                                int nextLevel;
                                if ((nextLevel = GameCanvas.currentLevel + 1) >= 0
                                        && nextLevel < 36
                                        && GameCanvas.unitStats3[nextLevel][21] != GameCanvas.difficulty3) {
                                    int unitIndex;
                                    setFocus(unitIndex = findUnit((byte) 9, 60));
                                    setSelection(unitIndex);
                                }
                            }
                            // A finished level is closed: building state 8, progressCount 0 and no
                            // current level. The bonus timer restarts when isGameOver holds.
                            if (isValidItem(currentLevel)) {
                                if (GameCanvas.unitStats3[GameCanvas.currentLevel][52] != -1) {
                                    showWarning();
                                }
                                GameCanvas.buildingIds[GameCanvas.currentLevel] = 8;
                                GameCanvas.progressCount = 0;
                                GameCanvas.currentLevel = -1;
                                if (isGameOver()) {
                                    startBonusTimer();
                                }
                            }
                        }
                    } else if (GameCanvas.dialogType == 12) {
                        if (getTextFlags() != 0) {
                            GameCanvas.hasExtra = true;
                            GameCanvas.allowInput = false;
                            GameCanvas.allowInput = true;
                            GameCanvas.gameState2 = 17;
                            runStage();
                            setState(9);
                            showNotice();
                        }
                    } else if (GameCanvas.dialogType == 21) {
                        if (getTextFlags() != 0) {
                            showNotice();
                        }
                    } else if (GameCanvas.dialogType == 7) {
                        if (getTextFlags() != 0) {
                            showNotice();
                        }
                        // Only a flags value of 1 clears the stage. level is re-read from
                        // currentLevel after clearStage, so the checks below see its value after
                        // that call.
                        if (getTextFlags() == 1) {
                            int level = GameCanvas.currentLevel;
                            if (level >= 0 && level < 36) {
                                clearStage(level);
                            }
                            if (isValidItem(level = GameCanvas.currentLevel)) {
                                // On level 1 with difficulty3 2, the first unit with type 3, kind
                                // 5 and variant 6 becomes pendingAction. A pointer is placed at
                                // its screen position, which is its pixel position minus the
                                // camera.
                                if (level == 1 && GameCanvas.difficulty3 == 2) {
                                    for (int j = 0; j < GameCanvas.units.length; j++) {
                                        if (GameCanvas.units[j] != null
                                                && GameCanvas.units[j].type == 3
                                                && GameCanvas.units[j].kind == 5
                                                && GameCanvas.units[j].variant == 6) {
                                            GameCanvas.pendingAction = j;
                                            createPointer(GameCanvas.units[j].pixelX
                                                    - GameCanvas.cameraX2,
                                                    GameCanvas.units[j].pixelY
                                                    - GameCanvas.cameraY3);
                                            break;
                                        }
                                    }
                                }
                                // On level 5, when it belongs to the current difficulty3, every
                                // unit passing isType(2, 12) with stage 3 or more gets status 5.
                                boolean onOwnMap = GameCanvas.currentLevel == 5
                                        && GameCanvas.difficulty3 == GameCanvas.unitStats3[GameCanvas.currentLevel][21];
                                if (onOwnMap) {
                                    for (int j = 0; j < GameCanvas.units.length; j++) {
                                        if (GameCanvas.units[j] != null
                                                && GameCanvas.units[j].isType(2, 12)
                                                && GameCanvas.units[j].stage >= 3) {
                                            GameCanvas.units[j].setStatus((byte) 5);
                                        }
                                    }
                                }
                                if (GameCanvas.difficulty3 == 5) {
                                    boolean isLevel14 = GameCanvas.currentLevel == 14;
                                    // The timer bound is column 7 of blockMap's row for id 20
                                    // times 60000. A column value of 3 gives 180000, and every
                                    // type-6 kind-20 unit on level 14 gets a random timer within
                                    // that range.
                                    int timerMax = GameCanvas.blockMap[findIndexInTableD(20)][7] * 60000;
                                    if (isLevel14) {
                                        for (int j = 0; j < GameCanvas.units.length; j++) {
                                            if (GameCanvas.units[j] != null
                                                    && GameCanvas.units[j].type == 6
                                                    && GameCanvas.units[j].kind == 20) {
                                                GameCanvas.units[j].setTimer(randomRange(0, timerMax));
                                            }
                                        }
                                    }
                                }
                                // Column 62 of the level picks the camera move after the dialog: 0
                                // centres on unit 0's pointer, 1 scrolls to scrollX/scrollY, and
                                // any other value leaves the camera alone.
                                if (GameCanvas.unitStats3[level][62] == 0) {
                                    centerCameraOnPointer(GameCanvas.units[0]);
                                } else if (GameCanvas.unitStats3[level][62] == 1) {
                                    startCameraScroll(GameCanvas.scrollX, GameCanvas.scrollY);
                                }
                            }
                        }
                    }
                    // fireHeld is set by the phase-2 dialogs below. With difficulty3 2 and an
                    // empty queue, screen 8 opens once and the flag is cleared.
                    if (getTextFlags() != 0 && GameCanvas.fireHeld && GameCanvas.difficulty3 == 2
                            && isQueueEmpty()) {
                        showScreen(8, true, true);
                        GameCanvas.fireHeld = false;
                    }
                }
                // While a dialog is open and reports no flags, the rest of the frame is skipped,
                // so the world stays frozen behind it.
                if (getTextFlags() == 0) {
                    return;
                }
            }

            updateBlock:
            {
                // Bubbles and the player panel advance by bulletCount before the paused3 test, so
                // with input enabled they keep animating while paused. The labelled break then
                // skips the remaining panel updates.
                if (allowInput) {
                    if (GameCanvas.bubbles != null) {
                        for (int j = 0; j < GameCanvas.bubbles.length; j++) {
                            if (GameCanvas.bubbles[j] != null) {
                                GameCanvas.bubbles[j].update(GameCanvas.bulletCount);
                            }
                        }
                    }

                    if (GameCanvas.player != null) {
                        GameCanvas.player.update(GameCanvas.bulletCount);
                    }

                    if (paused3) {
                        break updateBlock;
                    }
                }
                if (!paused3) {
                    if (!cursorCol2.isStopped()) {
                        cursorCol2.update(bulletCount);
                    }
                    if (GameCanvas.dialog != null) {
                        GameCanvas.dialog.update(bulletCount);
                    }
                    if (GameCanvas.audio != null) {
                        GameCanvas.audio.update(bulletCount);
                    }
                    if (GameCanvas.backBoard != null) {
                        GameCanvas.backBoard.update(bulletCount);
                    }
                    if (GameCanvas.cameraPanel != null) {
                        GameCanvas.cameraPanel.update(bulletCount);
                    }
                    if (GameCanvas.overlayPanel != null) {
                        GameCanvas.overlayPanel.update(bulletCount);
                    }
                }
            }
            // Levels 7, 21 and 32 are the same three levels that get the cellStatesC target check
            // in the quest code below.
            spawnLevelItem(7);
            spawnLevelItem(21);
            spawnLevelItem(32);
            // Removing the leaving unit. Both paths clear its layer-0 cell only when that cell
            // holds the unit's id or a negative value, so a tile taken by another unit is kept.
            // dirty3 must come with a valid leavingUnitIndex, because that slot is dereferenced
            // here.
            if (dirty3 && GameCanvas.difficulty3 == 1) {
                if (!units[leavingUnitIndex].isActive()) {
                    int tileX = GameCanvas.units[leavingUnitIndex].tileX;
                    int tileY = GameCanvas.units[leavingUnitIndex].tileY;
                    short cell;
                    if ((cell = getCell(tileX, tileY, 0)) == GameCanvas.units[leavingUnitIndex].id || cell < 0) {
                        setTile(tileX, tileY, -1, 0);
                    }
                    GameCanvas.units[leavingUnitIndex] = null;
                    leavingUnitIndex = -1;
                    dirty3 = false;
                    unlockCamera();
                } else if (!units[leavingUnitIndex].isBusy()) {
                    // A unit still moving frees the cell at its current path step, decoded with
                    // pathX and pathY. Without a path, its own tile is freed unless layer 1 holds
                    // 1 there.
                    if (GameCanvas.units[leavingUnitIndex].path != null) {
                        int tileX = pathX(GameCanvas.units[leavingUnitIndex].path[GameCanvas.units[leavingUnitIndex].pathIndex]);
                        int tileY = pathY(GameCanvas.units[leavingUnitIndex].path[GameCanvas.units[leavingUnitIndex].pathIndex]);
                        short cell;
                        if ((cell = getCell(tileX, tileY, 0)) == GameCanvas.units[leavingUnitIndex].id || cell < 0) {
                            setTile(tileX, tileY, -1, 0);
                        }
                    } else if (getCell(GameCanvas.units[leavingUnitIndex].tileX, GameCanvas.units[leavingUnitIndex].tileY, 1) != 1) {
                        setTile(GameCanvas.units[leavingUnitIndex].tileX, GameCanvas.units[leavingUnitIndex].tileY, -1, 0);
                    }
                    GameCanvas.units[leavingUnitIndex] = null;
                    GameCanvas.leavingUnitIndex = -1;
                    GameCanvas.dirty3 = false;
                    unlockCamera();
                }
            }
            // The quest timer advances by bulletCount only while the level is in state 4, has a
            // limit in column 41 and belongs to the current difficulty3.
            if (!GameCanvas.paused3 && GameCanvas.currentLevel != -1
                    && GameCanvas.buildingIds[GameCanvas.currentLevel] == 4
                    && GameCanvas.unitStats3[GameCanvas.currentLevel][41] != -1
                    && GameCanvas.difficulty3 == GameCanvas.unitStats3[GameCanvas.currentLevel][21]) {
                int level = GameCanvas.currentLevel;
                GameCanvas.questTimers[level] += GameCanvas.bulletCount;
            }
            if (!GameCanvas.paused3 && GameCanvas.currentLevel != -1) {
                int level = GameCanvas.currentLevel;
                if (GameCanvas.buildingIds[level] == 4
                        && GameCanvas.unitStats3[level][41] != -1) {
                    boolean timedQuest = (level == 4 || level == 14
                            || level == 20 || level == 24
                            || level == 29 || level == 35);
                    // The limit is column 41 times 60000, so a value of 5 expires at 300000. Timed
                    // quests (levels 4, 14, 20, 24, 29, 35) skip this check and use the progress
                    // count below.
                    if (GameCanvas.questTimers[level] > GameCanvas.unitStats3[level][41] * 60000
                            && !timedQuest) {
                        // On expiry, levels other than 7, 21 and 32 go to state 7. Those three go
                        // to state 5 with a summary when cellStatesC is still below the column-27
                        // target, and to 7 otherwise.
                        if (level != 7 && level != 21 && level != 32) {
                            GameCanvas.buildingIds[level] = 7;
                            resetCounters2();
                        } else if (GameCanvas.cellStatesC[level] < GameCanvas.unitStats3[level][27]) {
                            GameCanvas.buildingIds[level] = 5;
                            if (GameCanvas.unitStats3[level][12] != -1) {
                                // Entries whose unitKinds is 2 to 5 are removed. j steps back
                                // after each removal so the same position is checked again, and
                                // queueCount is re-read on every pass.
                                for (int j = 0; j < queueCount(); j++) {
                                    int slot = toSlot(j);
                                    if (GameCanvas.unitKinds[slot] == 2
                                            || GameCanvas.unitKinds[slot] == 3
                                            || GameCanvas.unitKinds[slot] == 4
                                            || GameCanvas.unitKinds[slot] == 5) {
                                        removeEntry(slot);
                                        j--;
                                    }
                                }
                            }
                            showSummaryFor(level);
                        } else {
                            GameCanvas.buildingIds[level] = 7;
                            resetCounters2();
                        }
                    }
                    if (timedQuest) {
                        short baseTime = GameCanvas.cityStats[0][1];
                        int elapsed = GameCanvas.questTimers[level];
                        if (level != 4 && level != 20 && level != 24) {
                            if (level == 14) {
                                if (elapsed < 0) {
                                    elapsed = 0;
                                }
                                // Level 14 counts whole periods of (stat 8 + base + 4) × 1000.
                                // With base 10, stat 6 and elapsed 65000, the divisor is 20000 and
                                // progressCount is 3.
                                GameCanvas.progressCount = elapsed / ((GameCanvas.cityStats[8][1] + baseTime + 4) * 1000);
                            } else if (level == 29) {
                                if (elapsed < 0) {
                                    elapsed = 0;
                                }
                                // Level 29 divisor: (stat 6 + base) × 1000, plus half of base ×
                                // 1000, plus 40000. With base 10 and stat 6 at 5 this is 15000 +
                                // 5000 + 40000 = 60000.
                                GameCanvas.progressCount = elapsed / ((GameCanvas.cityStats[6][1] + baseTime) * 1000
                                        + (baseTime * 1000 >> 1) + 40000);
                            } else if (level == 35) {
                                if (elapsed < 0) {
                                    elapsed = 0;
                                }
                                GameCanvas.progressCount = elapsed / ((GameCanvas.cityStats[4][1] + baseTime + 5) * 1000);
                            }
                        } else {
                            // Levels 4, 20 and 24 first subtract the stat-1 and stat-2 shares,
                            // each multiplied by the column-27 target, and four times the item
                            // time (the << 2). The rest, clamped at 0, is divided by (stat 3 +
                            // base) × 1000.
                            int remaining = GameCanvas.questTimers[level]
                                    - GameCanvas.cityStats[1][1] * 1000 * GameCanvas.unitStats3[level][27]
                                    - GameCanvas.cityStats[2][1] * 1000 * GameCanvas.unitStats3[level][27]
                                    - (GameCanvas.unitStats[GameCanvas.unitStats3[level][26]][2] * 1000 << 2);
                            if (remaining < 0) {
                                remaining = 0;
                            }
                            GameCanvas.progressCount = remaining / ((GameCanvas.cityStats[3][1] + baseTime) * 1000);
                        }
                        // Going past the column-27 target ends the timed quest in state 7.
                        if (GameCanvas.progressCount > GameCanvas.unitStats3[level][27]) {
                            GameCanvas.buildingIds[level] = 7;
                            resetCounters2();
                        }
                    }
                }
            }
            if (!GameCanvas.paused3 && GameCanvas.currentLevel != -1) {
                int level = GameCanvas.currentLevel;
                // Levels 7, 21 and 32 with column 61 equal to 4 end in state 7 as soon as
                // cellStatesC reaches the target, without waiting for the timer.
                if (GameCanvas.buildingIds[level] == 4
                        && GameCanvas.unitStats3[level][61] == 4
                        && (level == 7 || level == 21 || level == 32)
                        && GameCanvas.cellStatesC[level] >= GameCanvas.unitStats3[level][27]) {
                    GameCanvas.buildingIds[level] = 7;
                    resetCounters2();
                }
            }
            // A queued message is shown only when no dialog is open, the game is not paused, the
            // queue has entries and phase is not 14. While dialogLayout is above 0 the frame only
            // counts it down.
            if (GameCanvas.autoMove || GameCanvas.dialogLayout <= 0) {
                if (!(GameCanvas.paused3 || GameCanvas.autoMove || isQueueEmpty() || phase == 14)) {
                    showMessage(
                            GameCanvas.levelFlags[GameCanvas.queueHead],
                            GameCanvas.messageTitles[GameCanvas.queueHead],
                            GameCanvas.choiceList[GameCanvas.queueHead],
                            GameCanvas.indexTable[GameCanvas.queueHead]);
                }
            } else {
                GameCanvas.dialogLayout--;
            }
            resetItems2();

            // Type-4 units animate only while not paused.
            if (!paused3) {
                for (int j = 0; j < units.length; j++) {
                    if (units[j] != null && units[j].type == 4) {
                        units[j].animate();
                    }
                }
            }
            // Camera scroll: the camera moves by accelX and accelY before frameIndex is tested.
            // Starting from frameIndex 0 with counterF 3, the camera moves four times and the
            // scroll stops on the fourth frame.
            if (animating2 && !paused3) {
                cameraX2 += accelX;
                cameraY3 += accelY;

                if (++frameIndex > counterF) {
                    animating2 = false;
                    if (scrollFollow) {
                        scrollFollow = false;
                    }
                }
                updateEffects();
            }

            processEvents();

            // Menu update choice: difficulty3 1 uses the main menu. The current level on its own
            // map with stageView 2 uses updateMenuC, and everything else uses updateMenuB. Paint
            // makes the same three-way choice.
            if (difficulty3 == 1) {
                updateMainMenu();
            } else if (currentLevel != -1
                    && unitStats3[currentLevel][21] == difficulty3 && stageView == 2) {
                updateMenuC();
            } else {
                updateMenuB();
            }

            // While the pointer is down, a valid drag start and a non-negative dirtyFlag give
            // menuState 0 when bonusTimer2 is set and 1 otherwise. Without them menuState is -1.
            // The value persists after release.
            if (GameCanvas.pointerDown && !paused3) {
                if (GameCanvas.dragStartX >= 0 && GameCanvas.dirtyFlag >= 0) {
                    if (bonusTimer2 != -1) {
                        menuState = 0;
                    } else {
                        menuState = 1;
                        markAdvance();
                    }
                } else {
                    menuState = -1;
                }
            }
            if (GameCanvas.menuState == 0 && !paused3) {
                clampCamera();

                if (allowInput) {
                    updateSlotFlags2();
                } else {
                    updateStateDefault();
                }
            }
            if (needsRedraw && cooldown != 0 && !paused3) {
                // With panelOffset 30 and cooldown 5 the sum 35 is clamped to 33 and the slide
                // stops. A negative cooldown moves it down instead, and once below 6 drawing is
                // disabled.
                if ((panelOffset += cooldown) >= 33) {
                    panelOffset = 33;
                    cooldown = 0;
                }
                if (panelOffset < 6) {
                    disableDraw();
                }
            }

            switch (phase) {
                default:
                    break;
                case 2:
                    // Phase 2 with a dialog open. A flags value of 1 runs the action tied to
                    // dialogType. Any nonzero value then closes the notice, and type 32 closes it
                    // on its own path.
                    if (autoMove) {
                        alerted2 = false;
                        int textFlags;
                        if ((textFlags = getTextFlags()) == 1) {
                            // Type 3 removes the active unit. Type-2 units are priced at 5 when
                            // withered, else table B column 4 times stage. Type-1 units use table
                            // C column 3, and type-6 units use blockMap column 3. That value then
                            // goes to startMove.
                            if (dialogType == 3) {
                                int value = 0;
                                if (units[activeUnitIndex].type == 2) {
                                    if (units[activeUnitIndex].isWithered()) {
                                        value = 5;
                                    } else {
                                        value = getTableValueB(units[activeUnitIndex].kind, 4)
                                                * units[activeUnitIndex].stage;
                                    }
                                    tickSlot(2);
                                } else if (units[activeUnitIndex].type == 1) {
                                    value = getTableValueC(units[activeUnitIndex].kind, 3);
                                    if (hasMappedCode(units[activeUnitIndex].kind)) {
                                        reorderUnits(activeUnitIndex);
                                    } else if (isSpecialType(
                                            units[activeUnitIndex].kind)) {
                                        int removed = activeUnitIndex;
                                        int removedOrder = units[removed].getOrder();
                                        // When more than one unit shares the removed unit's kind,
                                        // higher orders shift down by one. With orders 1, 2 and 3
                                        // and order 2 removed, order 3 becomes 2.
                                        if (countUnitsOfType(units[removed].kind) > 1) {
                                            for (int j = 0; j < units.length; j++) {
                                                if (units[j] != null
                                                        && units[j].kind == units[removed].kind
                                                        && units[j].getOrder() > removedOrder) {
                                                    units[j].setOrder(units[j].getOrder() - 1);
                                                }
                                            }
                                        }
                                    }
                                } else if (units[activeUnitIndex].type == 6) {
                                    value = GameCanvas.blockMap[findIndexInTableD(units[activeUnitIndex].kind)][3];
                                    if (hasReverseMapping(units[activeUnitIndex].kind)) {
                                        demoteUnit(units[activeUnitIndex].kind);
                                    }
                                    tickSlot(5);
                                }
                                startMove(value, units[activeUnitIndex]);
                                playSound(21, 1);
                                if (units[activeUnitIndex].type == 6) {
                                    drawUnitBodies(activeUnitIndex);
                                } else if (units[activeUnitIndex].type == 1) {
                                    drawUnitParts(activeUnitIndex);
                                }
                                triggerStep(11, units[activeUnitIndex], 15);
                                // The unit is removed last, after startMove, the draw calls and
                                // triggerStep have read it.
                                removeUnit(units[activeUnitIndex].id);
                            } else if (dialogType == 6) {
                                // Dialogs 6, 11, 23, 24 and 25 open screens 10, 8, 11, 12 and 13
                                // respectively when the queue is empty and hasEnergyForTurn fails.
                                // All except 6 otherwise set fireHeld.
                                if (isQueueEmpty() && !hasEnergyForTurn()) {
                                    showScreen(10, true, true);
                                }
                                initMenus();
                            } else if (dialogType == 11) {
                                if (gameState == 11 && currentLevel == 17 && units != null) {
                                    int onGestures = 0;
                                    for (int j = 0; j < units.length; j++) {
                                        if (units[j] != null) {
                                            if (units[j].kind == 5) {
                                                // The gesture cells are walked from index 0 with
                                                // nextIndex2 until gestureTimer is reached. Each
                                                // kind-5 unit standing on one is counted once, and
                                                // the count goes into cellStatesC[17].
                                                for (int g = 0; g != gestureTimer; g = nextIndex2(g)) {
                                                    if (units[j].tileX == gestureX[g]
                                                            && units[j].tileY == gestureY[g]) {
                                                        onGestures++;
                                                        break;
                                                    }
                                                }
                                            }
                                            cellStatesC[17] = onGestures;
                                        }
                                    }
                                }
                                if (isQueueEmpty() && !hasEnergyForTurn()) {
                                    showScreen(8, true, true);
                                    fireHeld = false;
                                } else {
                                    fireHeld = true;
                                }
                                initMenus();
                            } else if (dialogType == 23) {
                                if (isQueueEmpty() && !hasEnergyForTurn()) {
                                    showScreen(11, true, true);
                                    fireHeld = false;
                                } else {
                                    fireHeld = true;
                                }
                                initMenus();
                                updateUnitsFlags();
                            } else if (dialogType == 24) {
                                if (isQueueEmpty() && !hasEnergyForTurn()) {
                                    showScreen(12, true, true);
                                    fireHeld = false;
                                } else {
                                    fireHeld = true;
                                }
                                initMenus();
                            } else if (dialogType == 27) {
                                // no-op
                            } else if (dialogType == 25) {
                                if (isQueueEmpty() && !hasEnergyForTurn()) {
                                    showScreen(13, true, true);
                                    fireHeld = false;
                                } else {
                                    fireHeld = true;
                                }
                                initMenus();
                            } else if (dialogType == 15) {
                                int cost;
                                // The cost is half the unit's value, rounded down by the shift, so
                                // a value of 25 costs 12. If canAfford fails, the unit is not
                                // restored and a build error is shown.
                                if (canAfford(cost = units[activeUnitIndex].getValue() >> 1)) {
                                    units[activeUnitIndex].restore();
                                    startMoveReverse(cost, units[activeUnitIndex]);
                                    playSound(33, 1);
                                } else {
                                    showBuildError();
                                }
                            } else if (dialogType == 16) {
                                // Type 16 closes the level like a finished type-8 dialog unless
                                // column 42 is set, in which case flushLog runs instead.
                                if (isValidItem(currentLevel)) {
                                    if (unitStats3[currentLevel][42] != -1) {
                                        flushLog();
                                    } else {
                                        buildingIds[currentLevel] = 8;
                                        progressCount = 0;
                                        currentLevel = -1;
                                        if (isGameOver()) {
                                            startBonusTimer();
                                        }
                                    }
                                }
                            } else if (dialogType == 19) {
                                // Type 19 restarts the quest. The four cell counters and the timer
                                // are zeroed and the building goes back to state 4. difficulty3
                                // values 2 to 5 set the same level mode and open screen 8, and
                                // other values open no screen.
                                questRestarted = true;
                                GameCanvas.cellStatesC[currentLevel] = 0;
                                GameCanvas.cellStatesD[currentLevel] = 0;
                                GameCanvas.cellStatesE[currentLevel] = 0;
                                GameCanvas.cellStatesF[currentLevel] = 0;
                                GameCanvas.questTimers[currentLevel] = 0;
                                GameCanvas.buildingIds[currentLevel] = 4;
                                switch (difficulty3) {
                                    case 2:
                                        setLevelMode(2);
                                        showScreen(8, true, true);
                                        break;
                                    case 3:
                                        setLevelMode(3);
                                        showScreen(8, true, true);
                                        break;
                                    case 4:
                                        setLevelMode(4);
                                        showScreen(8, true, true);
                                        break;
                                    case 5:
                                        setLevelMode(5);
                                        showScreen(8, true, true);
                                        break;
                                }
                                unitFlag = false;
                            } else if (dialogType == 32) {
                                showNotice();
                                resetItems2();
                                forcedSelect2 = true;
                            }
                        } else if (textFlags == 2) {
                            // For type 32, choice 1 already showed the notice above and choice 2
                            // shows it here, so the generic close below skips that type.
                            if (dialogType == 32) {
                                showNotice();
                            }
                        }
                        if (textFlags != 0) {
                            if (dialogType != 32) {
                                showNotice();
                            }
                        }
                    } else {
                        finishPhase2();
                    }
                    break;
                case 3:
                    handleInput();
                    break;
                case 4:
                    units[0].setHighlight(-1);
                    if (autoMove) {
                        if (getTextFlags() != 0) {
                            showNotice();
                        }
                    } else {
                        updateInput();
                    }
                    break;
                case 7:
                    updateState2();
                    break;
                // Phase 8: a dialog of type 2 for a picked unit ends with step 16 on choice 1. On
                // level 17 in state 4 with difficulty3 3, step 17 keeps the unit. Otherwise the
                // unit is removed, and the break skips tap handling.
                case 8:
                    if (autoMove && dialogType == 2 && anchorX > 0
                            && GameCanvas.units[anchorX] != null) {
                        if (getTextFlags() == 1) {
                            triggerStep(16, GameCanvas.units[anchorX], 18);
                            if (currentLevel == 17
                                    && buildingIds[currentLevel] == 4
                                    && difficulty3 == 3) {
                                triggerStep(17, GameCanvas.units[anchorX], 18);
                            } else {
                                removeActor(anchorX);
                                removeUnit2(anchorX);
                            }
                            playSound(16, 1);
                        }
                        if (getTextFlags() != 0) {
                            showNotice();
                        }
                        break;
                    }
                    if (!paused3) {
                        if (1 == GameCanvas.menuState) {
                            markAdvance();
                        }
                        updateMenuInputs();
                        // The unit under the pointer is looked up in world coordinates (screen
                        // corner plus camera). A tap selects only when the unit found at release
                        // equals the one found at press and its index is above 0. dirty2 cancels
                        // the press.
                        if (GameCanvas.pointerDown) {
                            GameCanvas.cursorA = findUnitAt(
                                    GameCanvas.cornerAx + GameCanvas.cameraX2,
                                    GameCanvas.cornerAy + GameCanvas.cameraY3);
                        }
                        if (GameCanvas.dirty2) {
                            GameCanvas.cursorA = -1;
                        }
                        if (GameCanvas.menuOpen
                                && (GameCanvas.cursorB = findUnitAt(
                                        GameCanvas.cornerAx + GameCanvas.cameraX2,
                                        GameCanvas.cornerAy + GameCanvas.cameraY3)) == GameCanvas.cursorA
                                && GameCanvas.cursorA > 0) {
                            GameCanvas.anchorX = GameCanvas.cursorB;
                            // An unqueued pick shows the action menu, except on level 16 with
                            // difficulty3 3, where the unit is removed at once.
                            if (!isQueued(GameCanvas.cursorB)) {
                                if (currentLevel == 16 && difficulty3 == 3) {
                                    triggerStep(16, GameCanvas.units[anchorX], 18);
                                    playSound(16, 1);
                                    removeActor(anchorX);
                                    removeUnit2(anchorX);
                                    break;
                                }
                                showAction();
                                break;
                            }
                            GameCanvas.anchorX = -1;
                        }
                    }
                    break;
                case 9:
                    updateState();
                    break;
                case 13:
                    updateHelpScreen();
                    break;
                case 14:
                    loadLevelTexts();
                    break;
                case 15:
                case 16:
                    updateMenuInput();
                    break;
            }
            // The pending energy and score are flushed only when bonusGold is positive or lives is
            // nonzero, respectively.
            if (GameCanvas.bonusGold > 0) {
                flushPendingEnergy();
            }
            if (GameCanvas.lives != 0) {
                flushPendingScore();
            }
            updateUnits();
            updateMenu();
            updateTimer();
            updateMusicCycle();
            updateBonusTimer();

            // Layer 0 follows the camera each frame. After 20 counted changes the layer is rebuilt
            // and the counter is reset. While Config reports unfinished work, a slice is processed
            // and the queue flushed every frame.
            Config.setPosition(0, GameCanvas.cameraX2, GameCanvas.cameraY3);

            if (GameCanvas.queueCount2 >= 20) {
                Config.rebuild(0);
                GameCanvas.queueCount2 = 0;
            }
            Config.update(0);
            Config.flush();
            if (!Config.isDone()) {
                updateSlice();
                flushQueue();
            }
        } else {
            // Paint stage. Phase 1 draws only the options menu. Otherwise the world is drawn when
            // not paused or when a redraw was requested, then phase overlays, menus and an open
            // dialog go on top.
            if (state == 2) {
                if (phase == 1) {
                    drawMenu();
                    return;
                }
                if (!paused3 || dialogQueued) {
                    dialogQueued = false;
                    drawHud();
                    Config.draw(graphics, 0, 0, 0);
                    drawPage();
                    drawLives();
                    drawWaveInfo();
                    // Selection arrows are drawn here under the world overlays only for gameState2
                    // values outside the listed set. States 6, 9, 11, 16, 3 and 2, 5, 13, 15 get
                    // them later with their own conditions.
                    if (allowInput && !autoMove
                            && GameCanvas.gameState2 != 2
                            && GameCanvas.gameState2 != 3
                            && GameCanvas.gameState2 != 5
                            && GameCanvas.gameState2 != 6
                            && GameCanvas.gameState2 != 9
                            && GameCanvas.gameState2 != 11
                            && GameCanvas.gameState2 != 13
                            && GameCanvas.gameState2 != 15
                            && GameCanvas.gameState2 != 16) {
                        drawSelectionArrows();
                    }
                    if (animating) {
                        drawEffects();
                    }
                    if (paused) {
                        drawTrail();
                    }
                    if (needsRedraw) {
                        drawActorPanel();
                    }
                    drawBuildingInfo2();
                }

                switch (GameCanvas.phase) {
                    default:
                        break;
                    case 2:
                        // Level 17 in state 4 with difficulty3 3 marks every gesture cell with a 4
                        // by 4 arrow of style 2.
                        if (GameCanvas.currentLevel == 17
                                && buildingIds[GameCanvas.currentLevel] == 4
                                && difficulty3 == 3) {
                            int gestures = gestureCount();
                            for (int j = 0; j < gestures; j++) {
                                int slot = gestureSlot(j);
                                drawArrow(2, gestureX[slot], gestureY[slot], 4, 4);
                                drawLives();
                            }
                        }

                        // When unit 0's cursorMode is 1, the cursor arrow uses style 1 if
                        // att2Selected is set and style 0 otherwise.
                        if (1 == GameCanvas.units[0].cursorMode) {
                            if (att2Selected) {
                                drawArrow(1, animFrame, animTimer2, 4, 4);
                            } else {
                                drawArrow(0, animFrame, animTimer2, 4, 4);
                            }
                            drawLives();
                        }
                        break;
                    case 9:
                        drawPanel();
                        break;
                    case 15:
                        drawLevelMenu();
                        break;
                    case 14:
                        drawOverlay();
                        break;
                    case 3:
                        drawPage2();
                        break;
                    case 7:
                        drawFrame();
                        break;
                    case 4:
                        // Placement preview: style 1 marks a blocked footprint and style 0 a free
                        // one. The unit is painted after the arrow, so it appears on top.
                        if (isBlocked(
                                units[activeUnitIndex].tileX,
                                units[activeUnitIndex].tileY,
                                units[activeUnitIndex].widthTiles,
                                units[activeUnitIndex].heightTiles)) {
                            drawArrow(1,
                                    units[activeUnitIndex].tileX,
                                    units[activeUnitIndex].tileY,
                                    units[activeUnitIndex].widthTiles,
                                    units[activeUnitIndex].heightTiles);
                        } else {
                            drawArrow(0,
                                    units[activeUnitIndex].tileX,
                                    units[activeUnitIndex].tileY,
                                    units[activeUnitIndex].widthTiles,
                                    units[activeUnitIndex].heightTiles);
                            drawLives();
                        }
                        units[activeUnitIndex].paintShadow();
                        units[activeUnitIndex].paint();
                        break;
                }

                if (allowInput && !autoMove) {
                    // These states keep dialogQueued set, so the world is redrawn on the next
                    // paint even while paused.
                    if (GameCanvas.gameState2 == 6 || GameCanvas.gameState2 == 9
                            || GameCanvas.gameState2 == 11 || GameCanvas.gameState2 == 16) {
                        GameCanvas.dialogQueued = true;
                        drawSelectionArrows();
                    }
                    if (GameCanvas.gameState2 == 3 && !GameCanvas.alerted2) {
                        drawSelectionArrows();
                    }
                    // The message is drawn for all states except 6. State 16 shows it only during
                    // phase 4.
                    if (GameCanvas.gameState2 != 6
                            && (GameCanvas.gameState2 != 16 || phase == 4)) {
                        drawMessage();
                    }
                }
                if (!GameCanvas.paused3 && phase != 7 && phase != 3
                        && (!allowInput || phase == 4 || GameCanvas.gameState2 != 6 && GameCanvas.gameState2 != 16)
                        && (!autoMove || dialogType != 5)) {
                    drawMainMenu2();
                    drawMenuTop();
                }
                if (!GameCanvas.paused3 && phase != 7 && phase != 3 && phase != 10 && !autoMove) {
                    drawBuildingInfoNow();
                }
                // This three-way choice is the same one update makes, but the own-map case with
                // stageView 2 draws drawMenuB, while update runs updateMenuC.
                if (!autoMove) {
                    if (difficulty3 == 1 && phase != 3) {
                        drawMainMenu();
                    } else if (currentLevel != -1
                            && unitStats3[GameCanvas.currentLevel][21] == difficulty3
                            && stageView == 2) {
                        drawMenuB();
                    } else {
                        drawMenuC();
                    }
                }
                if (!GameCanvas.paused3 && GameCanvas.phase != 7 && GameCanvas.phase != 3 && !autoMove
                        && GameCanvas.autoAim) {
                    drawMenu2();
                }
                if (allowInput && !autoMove) {
                    if ((GameCanvas.gameState2 == 2 && !GameCanvas.changedC)
                            || (GameCanvas.gameState2 == 5 && !GameCanvas.changedC)
                            || (GameCanvas.gameState2 == 13 && !GameCanvas.changedC)
                            || (GameCanvas.gameState2 == 15 && !GameCanvas.changedC)) {
                        drawSelectionArrows();
                    }
                }
                // The dialog is drawn last so it covers everything, and it keeps dialogQueued set
                // so the world behind it is repainted on the next paint.
                if (autoMove) {
                    GameCanvas.dialogQueued = true;
                    drawDialog();
                }
                updateTextLines();
            } else if (state == 3) {
                if (currentLevel > 1 && !questRestarted) {
                    debugMode = true;
                }
                if (buildingIds[0] > 3) {
                    simulateTurn();
                }
                hudSprite.mode = 4;
                selectedUnit = null;
                bucketSizes = null;
                Config.release(0);
                clearItems();
                clearQueue();
                muteSound();
                compactQueue();
                resetState2();
                units[0].cursorMode = -1;
                interiorStart = false;
            }
        }
    }
}
