/*
 * Static game state and input handling for a tile map where the player acts on indexed entities
 * such as plots, pens, workers and buildings. onEntityAction dispatches a tap on an entity by its
 * type, kind and action field: it charges money, uses up tool charges, spawns effects and changes
 * state through setState. Entities it does not handle itself go to focusEntity, which scrolls the
 * camera until the entity is in view. focusEntity then opens a menu or popup, or, for chapter
 * quest buildings, starts the quest dialog or picks its closing messages. All fields are static
 * and shared, entities[0] is always read as the player, and the entity and quest arrays must be
 * filled before any of these methods run.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    static final int CONFIG_VALUE;
    public static int gameMode;
    private static int tickCounter;
    private static boolean menuReady;
    private static boolean menuOpen;
    private static boolean repaintNeeded;
    private static Sprite activeSprite;
    private static StringBuffer textBuffer;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static int state;
    private static int previousState;
    /**
     * Entity slots indexed by entity index, where slot 0 is read as the player; empty slots are
     * null and every method checks for that before use.
     */
    public static Entity[] entities;
    private static boolean dataLoaded;
    static Sprite[] sprites;
    private static int auxValue;
    private static int auxLimit;
    private static boolean inputLocked;
    private static boolean keyHeld;
    private static String statusText;
    private static boolean paused;
    private static byte[] saveData;
    private static int[] valueTable;
    private static boolean needsUpdate;
    private static String messageText;
    private static int timer;
    private static int lastEntityIndex;
    private static int selectedItem;
    private static boolean focusActive;
    /**
     * Row per item; column 1 is read as the item's money cost when a tool is charged for.
     */
    public static short[][] itemTable;
    public static short[][] secondaryItemTable;
    /**
     * Row per quest; column 27 and column 31 are thresholds compared with questProgress and
     * questProgressExtra, column 56 is the building kind the quest targets, and column 9 equal to
     * -1 means no opening dialog.
     */
    private static short[][] questTable;
    private static short[][] extraQuestTable;
    private static boolean playing;
    private static boolean chargeForTool;
    /**
     * When true, each tool use takes one charge from toolCharges at the current tool slot.
     */
    private static boolean toolHasCharges;
    private static boolean dialogVisible;
    private static int dialogScroll;
    private static int dialogLine;
    private static boolean fadeActive;
    private static int toolUseCount;
    /**
     * Filled by getSpriteBounds and then read as left, top, right, bottom, in screen pixels.
     */
    private static int[] spriteBounds;
    private static byte modeValue;
    private static int tileWidth;
    private static int[] hitRect;
    public static int cameraX;
    public static int cameraY;
    private static int scrollTargetX;
    private static int scrollTargetY;
    public static int selectedIndex;
    private static int menuTab;
    private static int questStatus;
    private static int cursorX;
    private static int cursorY;
    public static boolean eventActive;
    private static int pendingEvents;
    private static int menuCursor;
    private static boolean dialogSkippable;
    private static int actionMode;
    private static Entity[] entityPool;
    public static int[] counters;
    private static byte levelIndex;
    private static byte toolSlot;
    private static byte stepIndex;
    private static boolean fadePending;
    public static int chapter;
    /**
     * Once a chapter-1 entity of kind 33 to 36 is unlocked, focusEntity ignores it; until then a
     * tap shows a popup instead.
     */
    private static boolean kind33Unlocked;
    private static boolean kind34Unlocked;
    private static boolean kind35Unlocked;
    private static boolean kind36Unlocked;
    private static int[] nextIndices;
    private static int menuLevel;
    private static byte menuSelection;
    private static int menuScroll;
    private static int menuItemCount;
    private static int[] menuItems;
    private static boolean urlSupported;
    /**
     * Charges left per tool slot; a value of -1 is skipped and never decremented.
     */
    private static int[] toolCharges;
    /**
     * Written by Entity.computeAnchor and read straight after that call in focusEntity.
     */
    public static int anchorX;
    public static int anchorY;
    /**
     * Per-quest state; the code treats 2 as started and 4 as finished.
     */
    public static int[] questState;
    public static int[] questProgress;
    private static int[] questProgressExtra;
    public static int currentQuest;
    private static int[] questMessages;
    /**
     * Tile coordinates read at list nodes, from node 0 through nextListIndex until listEnd.
     */
    private static int[] targetTileX;
    private static int[] targetTileY;
    private static int listEnd;
    /**
     * Default view size used for camera targets, while the type-3 visibility test reads ScreenSize
     * instead.
     */
    private static int screenWidth = 320;
    private static int screenHeight = 240;

    // Handles an action on the entity at the given index.
    private void onEntityAction(int index) {
        // A null slot is ignored, but index itself must be in range of entities.
        if (entities[index] == null) {
            return;
        }
        // In chapter 3, a kind-5 plot is locked while quest 15, 6 or 27 is current and that quest
        // has not reached state 4.
        if (entities[index].type == 3 && entities[index].kind == 5 && chapter == 3 && (currentQuest == 15 || currentQuest == 6 || currentQuest == 27) && questState[currentQuest] != 4) {
            return;
        }
        // Any entity whose type is not 3 or 6 enters this branch, and so does a type-3 or type-6
        // entity that is not busy; busy plots and pens drop to the harvest check at the end.
        if (entities[index].type != 3 && entities[index].type != 6 || !entities[index].isBusy()) {
            if (entities[index].kind == 5) {
                switch (entities[index].action) {
                    // Action 0 costs 10: money is checked before anything changes. On success the
                    // plot is worked, charged and put into phase 1. Either way state returns to 2,
                    // so a failed purchase also leaves the action.
                    case 0:
                        if (!isBlocked(index)) {
                            if (hasMoney(10)) {
                                playSound(33, 1);
                                workPlot(index);
                                changeMoney(-10, entities[index]);
                                spawnEffect(entities[index].pixelX, entities[index].pixelY, 1, index);
                                entities[index].setPhase(1);
                                setState(2);
                                break;
                            }
                            showInsufficientFunds();
                            setState(2);
                        }
                        break;
                    case 1:
                        // Tool mode 2 means a tool is armed for use on this entity.
                        if (entities[0].toolMode == 2) {
                            // Takes one charge from the current slot; when this brings it to 0,
                            // say from 1, the tool mode is set to -1 and the slot is cleared.
                            if (true == toolHasCharges && toolCharges[getToolSlot()] != -1) {
                                toolCharges[getToolSlot()]--;
                                applyTool(index);
                                toolUseCount--;
                                if (0 == toolCharges[getToolSlot()]) {
                                    entities[0].toolMode = -1;
                                    toolHasCharges = false;
                                    clearToolSlot(getToolSlot());
                                    setState(2);
                                }
                            }
                            // The condition reduces to chargeForTool && !hasMoney(cost), with the
                            // cost from itemTable[selectedItem][1]. If the player is short, the
                            // tool is disarmed and nothing is applied.
                            if (chargeForTool && (!chargeForTool || !hasMoney(itemTable[selectedItem][1]))) {
                                showInsufficientFunds();
                                entities[0].toolMode = -1;
                                break;
                            }
                            applyTool(index);
                            // The effect goes at the cursor in map coordinates, that is the screen
                            // cursor plus the camera offset.
                            spawnToolEffect(cursorX + cameraX, cursorY + cameraY, 2, index, selectedItem);
                            toolUseCount--;
                            entities[index].setPhase(1);
                            // Money is taken only when isPaidAction agrees, using the same cost
                            // column that was checked above.
                            if (isPaidAction()) {
                                short cost = itemTable[selectedItem][1];
                                changeMoney(-cost, entities[index]);
                                playSound(33, 1);
                            }
                            break;
                        }
                        // With no armed tool in chapter 1, a tap opens the shop on tab 6, unless
                        // tool mode 1 is set; setState(3) also resets menuCursor and rebuilds the
                        // shop.
                        if (1 != entities[0].toolMode && chapter == 1) {
                            setMenuTab(0);
                            focusActive = false;
                            menuTab = 6;
                            setState(3);
                            focusActive = false;
                            playSound(24, 1);
                        }
                        break;
                    case 3:
                        focusEntity(entities[index]);
                        break;
                    // Actions 4 and 5 do the same work. They first cancel an armed tool of mode 1
                    // or 2, then work the plot with effect 3 and set actionMode to 2.
                    case 4:
                        {
                            if (entities[0].toolMode == 2 || 1 == entities[0].toolMode) {
                                entities[0].setToolMode(-1);
                            }
                            workPlot(index);
                            spawnEffect(entities[index].pixelX, entities[index].pixelY, 3, index);
                            entities[index].setPhase(1);
                            setState(2);
                            actionMode = 2;
                            break;
                        }
                    case 5:
                        {
                            if (entities[0].toolMode == 2 || 1 == entities[0].toolMode) {
                                entities[0].setToolMode(-1);
                            }
                            workPlot(index);
                            spawnEffect(entities[index].pixelX, entities[index].pixelY, 3, index);
                            entities[index].setPhase(1);
                            setState(2);
                            actionMode = 2;
                            break;
                        }
                    case 6:
                        // Like action 0 it costs 10, but it is refused in chapter 2 while quest 0
                        // is current, and while quest 1 is current unless that quest is at state
                        // 4. Only isPaidAction decides the charge, and success leaves the state
                        // unchanged.
                        if (!isBlocked(index) && (chapter != 2 || currentQuest != 0) && (chapter != 2 || currentQuest != 1 || questState[currentQuest] == 4)) {
                            if (hasMoney(10)) {
                                workPlot(index);
                                if (isPaidAction()) {
                                    playSound(33, 1);
                                    changeMoney(-10, entities[index]);
                                }
                                spawnEffect(entities[index].pixelX, entities[index].pixelY, 1, index);
                                entities[index].setPhase(1);
                                break;
                            }
                            showInsufficientFunds();
                            setState(2);
                        }
                        break;
                    default:
                        break;
                }
                // After any kind-5 action, a focus that is still active (from action 3 or an
                // earlier selection) returns play to state 2.
                if (focusActive) {
                    setState(2);
                }
                return;
            }
            focusEntity(entities[index]);
            return;
        }
        // A busy plot or pen is harvested only if canHarvest allows it: type 3 reworks the plot,
        // type 6 the pen, and both get effect 13 and phase 1.
        if (entities[index].canHarvest()) {
            spawnEffect(entities[index].pixelX, entities[index].pixelY, 13, index);
            if (entities[index].type == 3) {
                workPlot(index);
            } else if (entities[index].type == 6) {
                workPen(index);
            }
            entities[index].setPhase(1);
            entities[index].harvest();
        }
    }

    // Selects the entity, scrolls the camera to it and opens its menu or quest dialog.
    private void focusEntity(Entity entity) {
        // A tap on the entity that is already focused does nothing. Moving focus away from a
        // worker (type 2) makes it idle again and removes its highlight, so selectedIndex must
        // point to a live entity while focusActive is true.
        if (focusActive) {
            if (selectedIndex == entity.index) {
                return;
            }
            if (entities[selectedIndex].type == 2) {
                entities[selectedIndex].setIdle(true);
                entities[selectedIndex].highlighted = false;
                entities[selectedIndex].playAnimation(2);
            }
        }
        // For plots, visibility is tested with the bounds of frame 18 of sprites[8], placed at the
        // tile's horizontal centre and the entity's bottom edge, in screen coordinates.
        if (entity.type == 3) {
            boolean visible = false;
            getSpriteBounds(sprites[8], 18, entity.pixelX + (tileWidth >> 1) - cameraX, entity.pixelY + entity.getHeight() - cameraY, spriteBounds);
            if (spriteBounds[0] >= 0 && spriteBounds[1] >= 0 && spriteBounds[2] <= ScreenSize.width && spriteBounds[3] <= ScreenSize.height) {
                visible = true;
            }
            // The camera moves by exactly the overhang on each side. For example, a right bound of
            // 350 with screenWidth 320 gives targetX = cameraX + 30, and a top bound of -12 gives
            // targetY = cameraY - 12.
            if (!visible) {
                getSpriteBounds(sprites[8], 18, entity.pixelX + (tileWidth >> 1) - cameraX, entity.pixelY + entity.getHeight() - cameraY, spriteBounds);
                int targetX = cameraX;
                int targetY = cameraY;
                if (spriteBounds[2] > screenWidth) {
                    targetX += spriteBounds[2] - screenWidth;
                }
                if (spriteBounds[0] < 0) {
                    targetX += spriteBounds[0];
                }
                if (spriteBounds[1] < 0) {
                    targetY += spriteBounds[1];
                }
                if (spriteBounds[3] > screenHeight) {
                    targetY += spriteBounds[3] - screenHeight;
                }
                scrollCameraTo(targetX, targetY);
            }
        } else {
            // Type 8 is never focused, and neither is any chapter-1 kind from 33 to 36 that is
            // already unlocked.
            if (entity.type == 8) {
                return;
            }
            if (entity.kind == 36 && chapter == 1 && kind36Unlocked || entity.kind == 33 && chapter == 1 && kind33Unlocked || entity.kind == 34 && chapter == 1 && kind34Unlocked
                    || entity.kind == 35 && chapter == 1 && kind35Unlocked) {
                return;
            }
            // Other entities need an 80-pixel margin around their anchor, with another 100 pixels
            // plus the entity height above it. For example, anchorX 390, cameraX 0 and width 320
            // gives 470 > 320, so targetX = 150 + 20 = 170.
            entity.computeAnchor();
            boolean pastRight = anchorX + 80 > cameraX + screenWidth;
            boolean pastLeft = anchorX - 80 < cameraX;
            boolean pastBottom = anchorY + 80 - entity.getHeight() > cameraY + screenHeight;
            boolean pastTop = anchorY - 80 - 100 - entity.getHeight() < cameraY;
            if (pastRight || pastLeft || pastBottom || pastTop) {
                int targetX = cameraX;
                int targetY = cameraY;
                if (pastRight) {
                    targetX += anchorX + 80 - (cameraX + screenWidth);
                    targetX += 20;
                }
                if (pastLeft) {
                    targetX -= cameraX - (anchorX - 80);
                    targetX -= 20;
                }
                if (pastTop) {
                    targetY -= cameraY - (anchorY - 80 - 100);
                }
                scrollCameraTo(targetX, targetY);
            }
        }
        // Focus is set before the worker checks; a worker whose move count is 0 is not focused at
        // all.
        focusActive = true;
        if (entity.type == 2) {
            if (entity.getMoveCount() == 0) {
                focusActive = false;
                return;
            }
            entity.stopMoving();
            entity.setIdle(false);
            entity.playAnimation(2);
        }
        boolean opensMenu;
        // A chapter-5 worker of kind 12 in state 0 during quest 35 does not open a menu, and
        // neither do type-4 buildings of kind 30, 37 or 38, which go to the quest path below.
        if (entity.type == 2 && entity.kind == 12 && currentQuest == 35 && chapter == 5 && entity.state == 0) {
            opensMenu = false;
        } else {
            boolean questBuilding = entity.kind == 30 || entity.kind == 37 || entity.kind == 38;
            opensMenu = !(entity.type == 4 && questBuilding);
        }
        if (opensMenu) {
            // After selectEntity, kind 60 outside chapter 1 opens the entity menu. Locked
            // chapter-1 kinds 33 to 35 show a popup, and first complete a quest step when quest 7,
            // 32 or 21 is current at state 4; kind 36 only shows its popup. All of these end in
            // state 2.
            selectEntity(entity.index);
            if (entity.kind == 60 && chapter != 1) {
                focusActive = false;
                showEntityMenu();
            } else if (entity.kind == 33 && chapter == 1 && !kind33Unlocked) {
                if (currentQuest == 7 && questState[7] == 4) {
                    completeQuestStep(2);
                }
                focusActive = false;
                showPopup((byte) 6, getString(2079, 2), getString(2081, 2));
            } else if (entity.kind == 34 && chapter == 1 && !kind34Unlocked) {
                if (currentQuest == 32 && questState[32] == 4) {
                    completeQuestStep(3);
                }
                focusActive = false;
                showPopup((byte) 23, getString(2079, 2), getString(2082, 2));
            } else if (entity.kind == 35 && chapter == 1 && !kind35Unlocked) {
                if (currentQuest == 21 && questState[21] == 4) {
                    completeQuestStep(4);
                }
                focusActive = false;
                showPopup((byte) 24, getString(2079, 2), getString(2083, 2));
            } else if (entity.kind == 36 && chapter == 1 && !kind36Unlocked) {
                focusActive = false;
                showPopup((byte) 25, getString(2079, 2), getString(2084, 2));
            }
            setState(2);
            return;
        }
        // A quest building responds only in its own chapter: kind 30 in chapter 2, 37 in chapter
        // 3, 38 in chapter 4.
        focusActive = false;
        boolean chapter2Building = entity.type == 4 && entity.kind == 30 && chapter == 2;
        boolean chapter3Building = entity.type == 4 && entity.kind == 37 && chapter == 3;
        boolean chapter4Building = entity.type == 4 && entity.kind == 38 && chapter == 4;
        boolean questActive = isQuestActive(currentQuest);
        if (chapter2Building || chapter3Building || chapter4Building) {
            if (questActive) {
                // If the active quest targets another building kind, the method returns without
                // refreshing questStatus.
                boolean questTarget = questTable[currentQuest][56] == entity.kind;
                if (!questTarget) {
                    return;
                }
                boolean questStarted = questState[currentQuest] == 2;
                // A started quest that has an opening dialog shows it in state 14, with effect 9
                // on the building.
                if (questStarted && questTable[currentQuest][9] != -1) {
                    dialogSkippable = false;
                    startQuestDialog(currentQuest);
                    setState(14);
                    this.spawnEffect(entity.pixelX, entity.pixelY, 9, entity.index);
                }
                boolean questFinished = questState[currentQuest] == 4;
                if (questFinished) {
                    // Pick the closing message for the finished quest.
                    switch (currentQuest) {
                        // Many quests choose one of two messages by comparing progress with column
                        // 27. For example, quest 0 with progress 5 and a threshold of 5 gets 4132,
                        // while progress 4 gets 4133.
                        case 0:
                            questMessages = new int[1];
                            if (questProgress[0] >= questTable[0][27]) {
                                questMessages[0] = 4132;
                                break;
                            }
                            questMessages[0] = 4133;
                            break;
                        case 1:
                            (questMessages = new int[1])[0] = 4141;
                            break;
                        case 2:
                            (questMessages = new int[1])[0] = 4144;
                            break;
                        case 3:
                            questMessages = new int[1];
                            if (questProgress[3] >= questTable[3][27]) {
                                questMessages[0] = 4155;
                                break;
                            }
                            questMessages[0] = 4156;
                            break;
                        // These quests leave questMessages as it already was and still go on to
                        // the message step below.
                        case 4:
                        case 12:
                        case 14:
                        case 20:
                        case 22:
                        case 24:
                        case 31:
                            break;
                        case 5:
                            (questMessages = new int[1])[0] = 4171;
                            break;
                        case 6:
                            (questMessages = new int[1])[0] = 4181;
                            break;
                        case 7:
                            (questMessages = new int[1])[0] = 4190;
                            break;
                        case 8:
                            questMessages = new int[1];
                            if (questProgress[8] >= questTable[8][27]) {
                                questMessages[0] = 4199;
                                break;
                            }
                            questMessages[0] = 4201;
                            break;
                        case 9:
                            questMessages = new int[1];
                            if (questProgress[9] >= questTable[9][27]) {
                                questMessages[0] = 4204;
                                break;
                            }
                            questMessages[0] = 4200;
                            break;
                        case 10:
                            questMessages = new int[1];
                            if (questProgress[10] >= questTable[10][27]) {
                                questMessages[0] = 4212;
                                break;
                            }
                            questMessages[0] = 4213;
                            break;
                        case 11:
                            (questMessages = new int[1])[0] = 4220;
                            break;
                        case 13:
                            // When progress has met the threshold, the single entry stays 0.
                            questMessages = new int[1];
                            if (questProgress[13] < questTable[13][27]) {
                                questMessages[0] = 4238;
                            }
                            break;
                        case 15:
                            (questMessages = new int[1])[0] = 4256;
                            break;
                        case 19:
                            questMessages = new int[1];
                            if (questProgress[19] >= questTable[19][27]) {
                                questMessages[0] = 4269;
                                break;
                            }
                            questMessages[0] = 4270;
                            break;
                        case 21:
                            (questMessages = new int[1])[0] = 4282;
                            break;
                        case 23:
                            questMessages = new int[1];
                            if (questProgress[23] >= questTable[23][27]) {
                                questMessages[0] = 4297;
                                break;
                            }
                            questMessages[0] = 4298;
                            break;
                        case 25:
                            questMessages = new int[1];
                            // Quests 25 and 33 also need questProgressExtra to reach column 31
                            // before they get the first message.
                            if (questProgress[25] >= questTable[25][27] && questProgressExtra[25] >= questTable[25][31]) {
                                questMessages[0] = 4311;
                                break;
                            }
                            questMessages[0] = 4312;
                            break;
                        case 26:
                            questMessages = new int[1];
                            if (questProgress[26] >= questTable[26][27]) {
                                questMessages[0] = 4319;
                                break;
                            }
                            questMessages[0] = 4320;
                            break;
                        case 27:
                            (questMessages = new int[1])[0] = 4327;
                            break;
                        case 32:
                            (questMessages = new int[1])[0] = 4362;
                            break;
                        case 33:
                            questMessages = new int[1];
                            if (questProgress[33] >= questTable[33][27] && questProgressExtra[33] >= questTable[33][31]) {
                                questMessages[0] = 4371;
                                break;
                            }
                            questMessages[0] = 4372;
                            break;
                        case 34:
                            questMessages = new int[1];
                            if (questProgress[34] >= questTable[34][27]) {
                                questMessages[0] = 4379;
                                break;
                            }
                            questMessages[0] = 4380;
                            break;
                        // Quests with no case clear the message list, so the dialog below is
                        // skipped.
                        default:
                            questMessages = null;
                            break;
                    }
                    // prepareQuestMessages runs before the null check, so it also runs when the
                    // list was cleared.
                    prepareQuestMessages();
                    if (questMessages == null) {
                        return;
                    }
                    dialogSkippable = false;
                    setState(14);
                    this.spawnEffect(entity.pixelX, entity.pixelY, 9, entity.index);
                }
            }
            // questStatus is refreshed for any chapter building that was tapped, unless a return
            // above ended the method first.
            questStatus = getQuestStatus();
        }
    }

    // Returns 0 for a busy worker, 1 or 2 for an animal's state, -1 otherwise.
    public static int getEntityStatus(int index) {
        // A null slot gives -1. For a pen, stage 3, 4 or 5 gives 2 even when it is ready; for
        // example, ready at stage 4 returns 2, while ready at stage 1 returns 1.
        if (entities[index] == null) {
            return -1;
        }
        int status = -1;
        switch (entities[index].type) {
            case 2:
                if (entities[index].state != 1 && entities[index].state != 2) {
                    break;
                }
                status = 0;
                break;
            case 6:
                if (entities[index].ready) {
                    status = 1;
                }
                if (entities[index].stage != 3 && entities[index].stage != 4 && entities[index].stage != 5) {
                    break;
                }
                status = 2;
                break;
            default:
                break;
        }
        return status;
    }

    // Clears the 4x4 tile area of a building and puts the player back on the map if it stood there.
    private static void removeBuilding(int index) {
        // Only kind 5 is removed. Its footprint is the 4x4 block starting at its tileX and tileY,
        // so a building at (10, 6) clears x 10 to 13 and y 6 to 9.
        if (entities[index] != null && entities[index].kind == 5) {
            boolean playerOnIt = false;
            if (entities[0] != null) {
                // The player lookup must happen before the clearing loop, because that loop erases
                // the layer-0 cell being tested.
                playerOnIt = getTileEntity(entities[0].tileX, entities[0].tileY, 0) == index;
            }
            for (int tileX = entities[index].tileX; tileX < entities[index].tileX + 4; tileX++) {
                for (int tileY = entities[index].tileY; tileY < entities[index].tileY + 4; tileY++) {
                    setTileEntity(tileX, tileY, -1, 0);
                }
            }
            if (playerOnIt) {
                // The player index is written back at its own tile with layer value 2 after the
                // area was set to -1.
                setTileEntity(entities[0].tileX, entities[0].tileY, entities[0].index, 2);
            }
            // The slot is cleared last, because the loops above read its tile coordinates.
            entities[index] = null;
        }
    }

    /**
     * Sets the current state and runs that state's setup.
     */
    private static void setState(int newState) {
        // The previous state is recorded on every call, even when newState equals the current
        // state.
        previousState = state;
        state = newState;
        if (newState == 5) {
            dialogLine = 0;
            dialogScroll = 0;
        }
        switch (state) {
            case 1:
                {
                    // In game mode 11 during quest 17, quest progress is recounted each time state
                    // 1 is entered.
                    if (gameMode == 11 && currentQuest == 17 && entities != null) {
                        // Count the buildings that stand on one of the quest's target tiles.
                        int matches = 0;
                        for (int i = 0; i < entities.length; i++) {
                            if (entities[i] != null) {
                                if (entities[i].kind == 5) {
                                    // Each building is counted at most once: the walk stops at its
                                    // first matching target node. If listEnd is 0, the walk checks
                                    // no nodes.
                                    for (int node = 0; node != listEnd; node = nextListIndex(node)) {
                                        if (entities[i].tileX == targetTileX[node] && entities[i].tileY == targetTileY[node]) {
                                            matches++;
                                            break;
                                        }
                                    }
                                }
                                // This is written for every non-null entity, so the last write,
                                // made after all earlier entities were checked, holds the full
                                // count; three buildings on target tiles give 3.
                                questProgress[17] = matches;
                            }
                        }
                    }
                    MenuRenderer.reset();
                    menuLevel = 1;
                    menuSelection = -1;
                    menuScroll = 0;
                    menuItems = new int[7];
                    String appProperty;
                    try {
                        // A missing property, "0", an empty value or a thrown exception all give
                        // the six-item menu without entry 103.
                        appProperty = ((MIDlet) GloftFARM.instance).getAppProperty("URL-SUPPORT");
                    } catch (Exception e) {
                        appProperty = "";
                    }
                    if (appProperty != null && !appProperty.equals("0") && !appProperty.equals("")) {
                        // When the property allows it, entry 103 comes first and shifts the other
                        // six entries down by one.
                        menuItems[0] = 103;
                        menuItems[1] = 17;
                        menuItems[2] = 27;
                        menuItems[3] = 28;
                        menuItems[4] = 13;
                        menuItems[5] = 18;
                        menuItems[6] = 15;
                        urlSupported = true;
                        menuItemCount = 7;
                    } else {
                        menuItems[0] = 17;
                        menuItems[1] = 27;
                        menuItems[2] = 28;
                        menuItems[3] = 13;
                        menuItems[4] = 18;
                        menuItems[5] = 15;
                        urlSupported = false;
                        menuItemCount = 6;
                    }
                    menuReady = true;
                    return;
                }
            case 2:
                playing = true;
                return;
            case 3:
                menuCursor = 0;
                playSound(24, 1);
                initShopMenu();
                break;
            case 4:
                {
                    // Entering state 4 lets the last used worker move again and clears actionMode
                    // to -1.
                    if (entities[lastEntityIndex] != null && entities[lastEntityIndex].type == 2) {
                        entities[lastEntityIndex].setIdle(false);
                    }
                    actionMode = -1;
                    return;
                }
            case 5:
                dialogVisible = false;
                return;
            case 7:
                {
                    // Both fade flags are raised together when state 7 is entered.
                    fadeActive = true;
                    fadePending = true;
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Keys 4 to 7 set directions 0 to 3 in animation 0 of the player; any other key is ignored.
     */
    private static void setPlayerDirection(int key) {
        switch (key) {
            case 4:
                entities[0].setAnimation(0, 0, -1);
                return;
            case 5:
                entities[0].setAnimation(0, 1, -1);
                return;
            case 6:
                entities[0].setAnimation(0, 2, -1);
                return;
            case 7:
                entities[0].setAnimation(0, 3, -1);
                break;
            default:
                break;
        }
    }

    /**
     * Tests the point against the shared hitRect, which must be filled before this is called.
     */
    private static boolean isInHitRect(int x, int y) {
        return isPointInRect(x, y, hitRect);
    }
}
