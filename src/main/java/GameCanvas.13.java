/*
 * Keeps a 160-slot unit table and a tile map, and provides static helpers that add, update, remove
 * and depth-sort units for drawing. Each frame, collectRenderLists splits the visible units into a
 * background list and a foreground list and draws the background bases, and renderUnits then
 * animates and draws the foreground list. updateQueuedUnits gathers state-5 units, sorts them with
 * quickSortUnits and disposes them; isUnitBefore is the ordering used by every sort. runStage
 * places marker bubbles for the current gameState2, and after each computeScreenPos or projectTile
 * call it reads cursorX5/cursorY5 as the resulting screen position.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    static final int canvasMode;
    private static boolean gameOver;
    private static boolean paused3;
    private static boolean aiActive;
    private static boolean dirty;
    private static Sprite hudSprite;
    private static StringBuffer textBuffer;
    private static boolean loading;
    private static boolean best;
    /**
     * Indexed by unit id, 160 slots; null means free. findFreeSlot never hands out slot 0, and
     * runStage treats units[0] as the team reference unit.
     */
    public static Unit[] units;
    private static boolean animActive;
    /* the game's frames */
    static Sprite[] sprites;
    private static boolean channelChanged;
    private static boolean multiFire;
    private static String titleText;
    private boolean needsRedraw;
    private static byte[] saveData;
    private static byte[] cellCosts;
    private static Sprite baseFrames;
    private static int[] evTypes;
    private static byte menuState;
    private static boolean halted;
    private static Image backgroundImage;
    private static Unit selectedUnit;
    private static boolean busy;
    public static short[][] tileMap;
    private static int animFrame;
    private static int animTimer2;
    private static int anchorX;
    private static int anchorY;
    private static Menu dialog;
    private static int cursorAnim;
    private static int actionsLeft;
    private static int lastItem;
    private static int phase;
    private static Unit focusUnit;
    private static int actionTimer;
    private static boolean centerOnStart;
    private static byte actionMode;
    private static int offsetX;
    public static int cameraX2;
    public static int cameraY3;
    private static boolean cameraLocked;
    private static int bufferLimit;
    private static int keyStateE;
    private static int pointerY;
    private static long pressTime;
    public static int mapSize;
    private static boolean changedB;
    private static int frameIndex2;
    /**
     * Background draw list, filled and counted by pickupX in collectRenderLists.
     */
    private static Unit[] enemiesA;
    /**
     * Foreground draw list, counted by pickupY and walked by renderUnits.
     */
    private static Unit[] enemiesB;
    /**
     * On-top units, counted by flaggedCount and appended to enemiesB after the range pass.
     */
    private static Unit[] enemies;
    /**
     * Kind 6 and 7 units not raised, counted by mobileCount, as candidates for promotion into
     * enemiesB.
     */
    private static Unit[] enemies2;
    private static int pickupX;
    private static int pickupY;
    private static int flaggedCount;
    private static int mobileCount;
    /**
     * Camera position from the previous collectRenderLists call, compared with the current one to
     * find the scroll direction.
     */
    private static int lastCameraX;
    private static int lastCameraY;
    private static byte gameState2;
    /**
     * In several stages entries are indexed by activeUnits position, so bubbleCount counts entries
     * that need not be contiguous, and earlier entries are not cleared.
     */
    private static Menu[] bubbles;
    private static int bubbleCount;
    private static Menu player;
    private static Unit[] activeUnits;
    private static String hintText;
    private static int bonusStage;
    private static int dialogOption;
    private static int cursorX4;
    private static int cursorY4;
    private static int[] aiBudgets;
    /**
     * Scratch array that updateQueuedUnits fills from index 0 and resets each call, so it must
     * hold every state-5 unit at once.
     */
    private static Unit[] effects;
    private static int effectCount;
    private static int bitStep;
    public static int cursorX5;
    public static int cursorY5;
    public static int targetX;
    public static int targetY;
    static int frameDelta;

    public static void activateUnit(int unitId) {
        // An empty slot is ignored, and only a unit in state 12 has its first animator reset to
        // frame 0.
        if (units[unitId] == null)
            return;
        if (units[unitId].state == 12)
            units[unitId].animators[0].setFrame(0);
    }

    private static boolean canTarget(int weaponId, Unit unit) {
        if (unit == null)
            return false;
        // Weapon 6 rejects a kind 6 unit unless its variant is 2, or its variant is 1 and it is
        // ready.
        if (weaponId == 6) {
            if (unit.kind == 6 && (unit.variant != 1 || !unit.ready) &&
                    unit.variant != 2) {
                return false;
            }
        } else if (weaponId == 8) {
            // Weapon 8 accepts a kind 6 unit only with variant 3, 4 or 5.
            if (unit.kind == 6 && (unit.variant < 3 || unit.variant > 5))
                return false;
        } else if (weaponId == 13) {
            // Other weapon ids accept any non-null unit.
            if ((unit.kind == 3 || unit.kind == 6) && !unit.isTargetable())
                return false;
        }
        return true;
    }

    public static int findFreeSlot() {
        // If all slots 1..159 are taken, the result is still 1, the same as when slot 1 is free.
        int slotId = 1;
        for (int i = 1; i < 160; i++) {
            if (units[i] == null) {
                slotId = i;
                break;
            }
        }
        return slotId;
    }

    /* updates every third unit, a different third each call */
    private static void updateSlice() {
        // While paused3 is set no unit is updated and the slice counter does not advance.
        if (paused3)
            return;
        // The counter advances on every call, so i cycles 0,1,2; for example frameIndex2 = 4 gives
        // i = 1 and updates slots 1, 4, 7 and so on, so each unit updates once every three calls.
        int i = frameIndex2++ % 3;
        for (int unitIdx = 0; unitIdx < 160; unitIdx++) {
            if (unitIdx % 3 == i && units[unitIdx] != null)
                units[unitIdx].update();
        }
    }

    private static void removeUnit(int id) {
        // The footprint is cleared from the unit's own size and position before its slot is
        // nulled, since those fields are no longer reachable afterwards.
        for (int i = 0; i < units[id].width; i++)
            for (int j = 0; j < units[id].height; j++)
                setTile(units[id].tileX + i, units[id].tileY + j, -1, 0);
        if (units[id] != null) {
            units[id].animators = null;
            units[id] = null;
        }
    }

    
    /**
     * Clears the width-by-height footprint while leaving the slot in place; a 2x3 unit at (5,7)
     * clears columns 5-6 and rows 7-9.
     */
    public static void clearTiles(Unit unit) {
        for (int i = 0; i < unit.width; i++)
            for (int j = 0; j < unit.height; j++)
                setTile(unit.tileX + i, unit.tileY + j, -1, 0);
    }

    private void updateQueuedUnits() {
        for (int i = 0; i < 160; i++) {
            Unit unit;
            if ((unit = units[i]) != null && unit.enabled && unit.isVisible()) {
                // Only enabled, visible units in state 5 are queued.
                if (unit.state == 5)
                    effects[effectCount++] = unit;
            }
        }
        if (effectCount <= 0)
            return;
        // Sorted by isUnitBefore so that disposal and drawing follow depth order.
        quickSortUnits(0, effectCount - 1);
        for (int i = 0; i < effectCount; i++) {
            Unit unit;
            // The state is read again after sorting: units still in state 5 are disposed, and any
            // others are drawn, with kind 3 attached first.
            if ((unit = effects[i]).state == 5)
                unit.dispose();
            else {
                if (unit.kind == 3)
                    unit.attach();
                unit.draw();
            }
        }
        effectCount = 0;
    }

    /**
     * Partitions effects[first..last] in place around the value first taken from effects[first],
     * then recurses on the left part and loops on the right part, which keeps the recursion depth
     * down.
     */
    private void quickSortUnits(int first, int last) {
        do {
            int i = first, j;
            Unit pivot = effects[first];			// save the pivot unit
            for (j = last; i < j;) {
                Unit left = effects[i];
                Unit right = effects[j];
                while (isUnitBefore(left, right) && i < j) {
                    j--;
                    right = effects[j];
                }
                effects[i] = effects[j];
                while (!isUnitBefore(left, right) && i < j) {
                    i++;
                    left = effects[i];
                }
                effects[j] = effects[i];
            }
            effects[i] = pivot;
            j = i;
            if (j - 1 > first) {
                quickSortUnits(first, j - 1);
            }
            // Stops once the right part has at most one element.
            if (last <= j + 1) {
                break;
            }
            first = j + 1;
        } while (true);
    }

    /**
     * Exchange sort over ptr[0..last] inclusive, starting from index 0; with last = -1 (an empty
     * list) the outer loop does not run.
     */
    private static void sortUnitArray(Unit ptr[], int first, int last) {
        for (int i = 0; i < last; i++) {
            for (int j = i + 1; j <= last; j++) {
                if (!isUnitBefore(ptr[i], ptr[j])) {
                    Unit unit = ptr[i];
                    ptr[i] = ptr[j];
                    ptr[j] = unit;
                }
            }
        }
    }

    /**
     * Sorts the visible units into the draw lists.
     */
    private static void collectRenderLists() {
        // The counters are reset every frame, so the lists are rebuilt from scratch.
        pickupX = 0;
        pickupY = 0;
        flaggedCount = 0;
        mobileCount = 0;
        for (int i = 0; i < 160; i++) {
            Unit unit;
            if ((unit = units[i]) == null || !unit.enabled || !unit.isVisible())
                continue;
            // Kinds 4, 2 and 9 always go straight to the foreground.
            if (unit.kind == 4 || unit.kind == 2 || unit.kind == 9)
                enemiesB[pickupY++] = unit;
            else {
                // An on-top unit is also collected into enemies; it can still be added to the
                // background list below.
                if (unit.isOnTop())
                    enemies[flaggedCount++] = unit;
                if (unit.kind == 6 || unit.kind == 7) {
                    // A raised kind 6 unit is drawn in the foreground and skips the background
                    // check.
                    if (unit.kind == 6 && unit.isRaised()) {
                        enemiesB[pickupY++] = unit;
                        continue;
                    }
                    enemies2[mobileCount++] = unit;
                }
                // Kind 1, or a disabled scroll check, always passes. Otherwise a non-fixed unit is
                // kept when the camera did not move or moved diagonally; when it moved only along
                // one axis, units at the edge in that direction are dropped (for example, only
                // down excludes edgeDown units).
                if (unit.kind == 1 || !Config.isScrollCheckEnabled() ||
                        (lastCameraX != cameraX2 || (lastCameraY < cameraY3 ? !unit.edgeDown() : lastCameraY <= cameraY3 || !unit.edgeUp()))
                                && (lastCameraY != cameraY3 || (lastCameraX < cameraX2 ? !unit.edgeRight() : lastCameraX <= cameraX2 || !unit.edgeLeft())) &&
                                !unit.isFixed())
                    enemiesA[pickupX++] = unit;
            }
        }

        // Stored so that the next frame can tell which way the camera scrolled.
        lastCameraX = cameraX2;
        lastCameraY = cameraY3;
        byte flags[] = new byte[mobileCount];
        for (int i = 0; i < mobileCount; i++) {
            if (flags[i] != 0)
                continue;
            Unit unit1 = focusUnit;
            Unit unit2 = enemies2[i];
            // Promotes a candidate when focusUnit lies 1 to 10 tiles to its right and within 10
            // tiles vertically; focus (20,15) and unit (12,10) gives dx 8 and dy 5, so it is in
            // range. focusUnit must be non-null whenever a candidate exists.
            boolean isInRange = unit1.tileX > unit2.tileX &&
                    unit1.tileX - unit2.tileX < 11 &&
                    unit1.tileY - unit2.tileY < 11 &&
                    unit2.tileY - unit1.tileY < 11;
            if (isInRange) {
                flags[i] = 1;
                enemiesB[pickupY++] = enemies2[i];
            }
        }
        // On-top units are appended after the promoted ones, so the sort below places them.
        for (int i = 0; i < flaggedCount; i++)
            enemiesB[pickupY++] = enemies[i];

        // The background list is sorted only when the config allows it, but the foreground list is
        // always sorted.
        if (Config.isSortEnabled()) {
            sortUnitArray(enemiesA, 0, pickupX - 1);
        }
        sortUnitArray(enemiesB, 0, pickupY - 1);

        if (Config.isSortEnabled()) {
            // Every background unit is animated, and kind 3 units detached, before any base is
            // drawn.
            Unit tmpUnit[] = new Unit[pickupX];
            int unitCount = 0;
            for (int i = 0; i < pickupX; i++) {
                enemiesA[i].animate(frameDelta);
                if (enemiesA[i].kind == 3)
                    enemiesA[i].detach();
                tmpUnit[unitCount++] = enemiesA[i];
            }
            for (int i = 0; i < unitCount; i++) {
                tmpUnit[i].drawBase();
            }
        }
    }

    private static void renderUnits()	// draws the collected foreground units
    {
        for (int i = 0; i < pickupY; i++)
        {
            // The focus unit is drawn before it animates and gets no overlay; all other units
            // animate first, and kinds 6 and 3 also draw an overlay.
            if (enemiesB[i] != focusUnit) {
                enemiesB[i].animate(frameDelta);
                enemiesB[i].draw();
                if (enemiesB[i].kind == 6 || enemiesB[i].kind == 3)
                    enemiesB[i].drawOverlay();
            } else {
                enemiesB[i].draw();
                enemiesB[i].animate(frameDelta);
            }
        }
    }

    
    /**
     * A unit to the left comes first only if its bottom edge is above the other's top: a at (3,2)
     * with height 2 and b at (5,5) gives 4-5 = -1, so true.
     */
    private static boolean isUnitBefore(Unit unitA, Unit unitB) {
        if (unitA.tileX < unitB.tileX) {
            int vertSep = (unitA.tileY + unitA.height) - unitB.tileY;

            return vertSep < 0;
        }
        if (unitA.tileX > unitB.tileX) {
            // A unit to the right comes first if its top is above the other's bottom: a at (5,2)
            // and b at (3,2) with height 2 gives 2-4 = -2, so true.
            int vertSep = unitA.tileY - (unitB.tileY + unitB.height);

            return vertSep < 0;
        }
        // In the same column the smaller or equal tileY comes first, so equal positions are
        // ordered before each other both ways.
        int vertDiff = unitA.tileY - unitB.tileY;

        return vertDiff <= 0;
    }

    /**
     * Writes left, top, right and bottom into results[0..3], so results needs at least 4 entries.
     * Offset (-4,-10) with size 8x12 at (100,50) gives 96, 40, 104, 52. frameId -1 leaves results
     * untouched.
     */
    public static void computeFrameBounds(Sprite sprite, int frameId, int startX, int startY,
                                          int results[]) {
        if (frameId == -1)
            return;
        int frameWidth = sprite.frameWidth(frameId);
        int frameHeight = sprite.frameHeight(frameId);
        int paddingW = sprite.frameOffsetX(frameId);
        int paddingH = sprite.frameOffsetY(frameId);
        results[0] = paddingW + startX;
        results[1] = paddingH + startY;
        results[2] = results[0] + frameWidth;
        results[3] = results[1] + frameHeight;
    }

    /////////////////////////////////////////////////////////////////////////////

    /**
     * Sets up the markers for the current stage.
     */
    private void runStage() {
        // Values with no case (such as 4, 12 and 13) only restart the bubble animations at the
        // end.
        switch (gameState2) {
            case 0:
                player.setAnimation(1, -1);
                bubbleCount = 0;
                for (int i = 0; i < activeUnits.length; i++) {
                    if (activeUnits[i] != null && activeUnits[i].group == 0) {
                        activeUnits[i].computeScreenPos();
                        // The bubble is placed at the unit's screen position minus the camera,
                        // which gives viewport coordinates.
                        bubbles[i] = new Menu(sprites[8], cursorX5 - cameraX2, cursorY5 - cameraY3);
                        bubbleCount++;
                    }
                }
                hintText = lookupText(3073, 3);
                break;
            case 1:
                player.setAnimation(1, -1);
                bubbleCount = 0;
                for (int i = 0; i < activeUnits.length; i++) {
                    if (activeUnits[i] != null && activeUnits[i].side == 0) {
                        activeUnits[i].computeScreenPos();
                        bubbles[i] = new Menu(sprites[8], cursorX5 - cameraX2, cursorY5 - cameraY3);
                        bubbleCount++;
                    }
                }
                break;
            case 2:
                player.setAnimation(2, -1);
                bubbles[0] = new Menu(sprites[8], 20, Screen.bottom - 20);
                bubbleCount = 1;
                break;
            case 3:
                player.setAnimation(1, -1);
                int teamRect[] = {50, 100, 50 + offsetX, 100};

                int leftmostId = -1;
                // Keeps the index whose fresh cursorX5 exceeds the stored screenX of the current
                // pick, so at least one non-null entry is required; otherwise index -1 is used
                // below and throws.
                for (int i = 0; i < activeUnits.length; i++) {
                    if (activeUnits[i] == null)
                        continue;
                    activeUnits[i].computeScreenPos();
                    int teamX = cursorX5;
                    if (leftmostId == -1 || teamX > activeUnits[leftmostId].screenX)
                        leftmostId = i;
                }

                animFrame = activeUnits[leftmostId].tileX;
                // The anchor is the tile four rows below the chosen unit, converted to screen
                // coordinates by projectTile.
                animTimer2 = activeUnits[leftmostId].tileY + 4;
                projectTile(animFrame, animTimer2);
                anchorX = cursorX5;
                anchorY = cursorY5;
                // Scrolls to a point half of offsetX right of the anchor, the same point where the
                // bubble is placed.
                startCameraScroll(anchorX + (offsetX >> 1), anchorY);
                centerOnStart = false;

                bubbles[0] = new Menu(sprites[8], (anchorX + (offsetX >> 1)) - cameraX2, anchorY - cameraY3);
                bubbleCount = 1;
                lookupText(3087, 3);
                break;
            case 5:
                player.setAnimation(2, -1);
                bubbles[0] = new Menu(sprites[8], 98, Screen.bottom + 20);
                // When changedB is false the bubble moves from below the bottom edge to 20 pixels
                // above it on the left.
                if (!changedB)
                    bubbles[0].setPosition(20, Screen.bottom - 20);
                bubbleCount = 1;
                break;
            case 6:
                player.setAnimation(1, -1);
                bubbles[0] = new Menu(sprites[8], 62, 101);
                bubbleCount = 1;
                break;
            case 7:
                player.setAnimation(1, -1);
                bubbleCount = 0;
                for (int i = 0; i < activeUnits.length; i++) {
                    if (activeUnits[i] != null && activeUnits[i].side == 1) {
                        activeUnits[i].computeScreenPos();
                        bubbles[i] = new Menu(sprites[8], cursorX5 - cameraX2, cursorY5 - cameraY3);
                        bubbleCount++;
                    }
                }
                // Unit 0 is set to status 2 on entering this stage.
                units[0].setStatus(2);
                break;
            case 8:
                player.setAnimation(2, -1);
                bubbleCount = 1;
                // The selected unit is stopped, marked with marker 1 and centred 26 pixels above
                // the pointer, and the bubble sits 10 left and 20 up from it.
                selectedUnit.halt();
                selectedUnit.setMoving(false);
                selectedUnit.computeScreenPos();
                bubbles[0] = new Menu(sprites[8], cursorX5 - 10 - cameraX2, cursorY5 - 20 - cameraY3);
                selectedUnit.setMarker(1);
                centerCameraAbovePointer(selectedUnit, 0, -26);
                break;
            case 9:
                player.setAnimation(2, -1);
                bubbleCount = 1;
                selectedUnit.computeScreenPos();

                // anchors[3] is doubled (x80/40) and then scaled by bufferLimit percent, each step
                // with integer division; 15 with bufferLimit 50 gives 1200/40 = 30, then 1500/100
                // = 15. keyStateE is added to y only.
                int menuOffsetX = Screen.anchors[3][0] * 80 / 40 * bufferLimit / 100;
                int menuOffsetY = Screen.anchors[3][1] * 80 / 40 * bufferLimit / 100 + keyStateE;
                bubbles[0] = new Menu(sprites[8], menuOffsetX + cursorX5 - cameraX2, menuOffsetY + cursorY5 - cameraY3);

                initActionMenu(selectedUnit.id);
                // busy stays set once the action menu is opened here.
                busy = true;
                break;
            case 10:
                player.setAnimation(2, -1);
                bubbleCount = 1;
                selectedUnit.computeScreenPos();

                bubbles[0] = new Menu(sprites[8], cursorX5 - 10 - cameraX2, cursorY5 - 20 - cameraY3);
                selectedUnit.setMarker(0);
                centerCameraAbovePointer(selectedUnit, 0, -26);
                break;
            case 11:
                player.setAnimation(2, -1);
                bubbleCount = 1;
                selectedUnit.computeScreenPos();

                bubbles[0] = new Menu(sprites[8], cursorX5 - 10 - cameraX2, cursorY5 - 20 - cameraY3);
                selectedUnit.setMarker(0);
                break;
            case 14:
                player.setAnimation(1, -1);
                bubbleCount = 0;
                int teamXSum = 0;
                int teamYSum = 0;
                int teamSize = 0;
                for (int i = 0; i < activeUnits.length; i++) {
                    // Group 1 units get action and pose 4 and a timer of four durations of 1, and
                    // their screen positions are summed to find the group centre.
                    if (activeUnits[i] != null && activeUnits[i].group == 1) {
                        activeUnits[i].setAction(4);
                        activeUnits[i].setPose(4);
                        activeUnits[i].timer = 4 * Unit.durationOf(1);
                        activeUnits[i].start();
                        drawUnitStatus(activeUnits[i].id);
                        activeUnits[i].computeScreenPos();
                        teamXSum += cursorX5;
                        teamYSum += cursorY5;
                        teamSize++;

                        activeUnits[i].computeScreenPos();
                        bubbles[i] = new Menu(sprites[8], cursorX5 - cameraX2, cursorY5 - cameraY3);
                        bubbleCount++;
                    }
                }

                if (teamSize > 0) {
                    int centerX = teamXSum / teamSize;
                    int centerY = teamYSum / teamSize;
                    // The camera is left still when the centre lies between a quarter and a half
                    // of the width from cameraX2, and between a quarter and three quarters of the
                    // height from cameraY3; with a width of 240 that is cameraX2+60 to +120.
                    boolean onScreen = centerX <= cameraX2 + (Screen.width >> 1) && centerX >= cameraX2 + (Screen.width >> 2) && centerY <= cameraY3 + (Screen.height >> 2) * 3 && centerY >= cameraY3 + (Screen.height >> 2);

                    if (!onScreen)
                        startCameraScroll(teamXSum / teamSize, teamYSum / teamSize);
                }
                break;
            case 15:
                player.setAnimation(2, -1);
                // The queue is compacted before the bonus entry is pushed, so that entry follows
                // the remaining ones.
                compactQueue();
                if (bonusStage == 1)
                    pushEntry(2, 12, 1, 0, -1);
                bubbleCount = 1;
                bubbles[0] = new Menu(sprites[8], 20, Screen.bottom - 20);
                if (changedB)
                    bubbles[0].setPosition(137, Screen.bottom - 20);
                break;
            case 16:
                player.setAnimation(1, -1);
                playSound(24, 1);
                bitStep = 1;
                bubbles[0] = new Menu(sprites[8], 89, 73);
                bubbleCount = 1;
                break;
            case 17:
                // Spawns a kind 4 unit at cursorX4/cursorY4; dialogOption keeps its id for the
                // moveTo below.
                dialogOption = Unit.spawn((byte) 4, 30, 0, cursorX4, cursorY4);
                int teamX = units[0].tileX;
                int teamY = units[0].tileY;
                boolean found = false;
                // When the spawn is not below the team, rows teamY-3 and teamY-4 are searched over
                // columns teamX-3..teamX+1; the first in-map cell with getCell(i,j,1) <= 0 wins.
                if (cursorY4 <= teamY) {		// search above
                    for (int i = teamX - 3; !found && i < teamX + 2; i++) {
                        for (int j = teamY - 3; j > teamY - 5; j--) {
                            if (i >= 0 && i < mapSize && j >= 0 && j < mapSize &&
                                    getCell(i, j, 1) <= 0) {
                                // Stored through a byte cast, so coordinates keep their value only
                                // up to 127.
                                targetX = (byte) i;
                                targetY = (byte) j;
                                found = true;
                                // The break ends the row loop, and !found in the column loop's
                                // condition ends the search.
                                break;
                            }
                        }
                    }
                }
                if (!found) {		// search below
                    // Falls back to rows teamY+3 and teamY+4 over columns teamX-1..teamX+2.
                    for (int i = teamX - 1; !found && i < teamX + 3; i++) {
                        for (int j = teamY + 3; j < teamY + 5; j++) {
                            if (i >= 0 && i < mapSize && j >= 0 && j < mapSize &&
                                    getCell(i, j, 1) <= 0) {
                                targetX = (byte) i;
                                targetY = (byte) j;
                                found = true;
                                break;
                            }
                        }
                    }
                    // If no cell is found unit 0 reacts with 9, and the move below reuses whatever
                    // targetX and targetY already hold.
                    if (!found)
                        units[0].react(9);
                }
                units[dialogOption].moveTo(targetX, targetY);
                centerCameraOnPointer(units[0]);
                // The camera stays locked on unit 0 after centring.
                cameraLocked = true;
                break;
        }
        // Every non-null bubble, including entries left from earlier stages, is switched to
        // animation 2.
        if (bubbles != null) {
            for (int j = 0; j < bubbles.length; j++) {
                if (bubbles[j] != null)
                    bubbles[j].setAnimation(2, -1);
            }
        }
    }

}
