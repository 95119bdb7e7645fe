/*
 * Turns one frame of pointer input into actions on a square tile map: moving or placing a 4x4
 * footprint, picking and queuing units, and carrying out the entry chosen from a unit's pop-up
 * menu. All state lives in static fields. Helpers such as screenToTile, clampTarget, findFreeTile
 * and loadTarget are read back through targetX/targetY, and projectTile through cursorX5/cursorY5,
 * so each result must be read before the next such call. updateState3 first settles any pending
 * touch, then records the unit under the pointer in fadeStep, then runs the mode-specific
 * footprint handling, and only then handles menu choices and plain selection. findPlacedUnitAt
 * maps a screen point to a kind-5 unit through occupancy layer 0.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Almost every field is static, so its state is shared by every instance and by the static helper
 * at the end.
 */
public final class GameCanvas extends Canvas implements Runnable {

    static final int LEVEL_LIMIT;
    public static int gameState;
    private static boolean paused3;
    private static boolean dirty;
    private static Sprite mainSprite;
    private static StringBuffer textBuffer;
    private static boolean needsRedraw2;
    private static boolean gameOver2;
    private static int frameCounter;
    /**
     * Unit slots, any of which may be null; indexes come from grid layer 0, fadeStep, focusIndex3
     * and activeUnitIndex, and slot 0's mode picks the input branch each frame.
     */
    public static Unit[] units;
    private static boolean cursorVisible;
    private static int frameCounter2;
    private static boolean loading;
    private static int phase2;
    private static boolean dirty2;
    private static String statusText;
    private boolean dirty3;
    private static boolean animating2;
    private static byte[] saveData;
    private static byte[] buffer;
    private static Sprite baseFrames;
    static int frameCount;
    private static int[] hpValues;
    private static int[] items13;
    private static boolean aiActive;
    private static Image backgroundImage;
    private static int[] attackValues;
    private static Unit selectedUnit;
    private static int activeUnitIndex;
    private static boolean busy;
    public static short[][] unitStats;
    public static short[][] unitStats2;
    public static short[][] tileData;
    public static short[][] blockMap;
    private static short[][] armorStats;
    private static short[][] cityStats;
    private static boolean attackReady;
    private static boolean inBattle2;
    private static boolean showHelp;
    private static int hitCount;
    /**
     * Four ints passed to isInsideRhombus: a point in elements 0-1 and a second point offsetX
     * pixels to its right in elements 2-3.
     */
    private static int[] bucketSizes;
    private static boolean alerted;
    /**
     * Despite its name, this holds the footprint's tile column; animTimer2 holds its row, and
     * every path that moves the footprint sets both and then projects them.
     */
    private static int animFrame;
    private static int animTimer2;
    /**
     * Footprint position in camera-independent pixels; the camera is subtracted before each hit
     * test.
     */
    private static int anchorX;
    private static int anchorY;
    private static boolean canMove;
    private static Menu cameraPanel;
    private static boolean emptyTileSelected;
    private static Menu backBoard;
    private static int actionsLeft;
    private static boolean alerted2;
    private static boolean centerOnStart;
    private static byte menuState;
    /**
     * Index of the unit picked under the pointer this frame, or -1; it is reset at the start of
     * every update.
     */
    private static int fadeStep;
    /**
     * Menu choice taken from getHoveredTileIndex while busy, acted on once the nest countdown
     * reaches top level.
     */
    private static int ammo;
    private static Unit hoverUnit;
    private static int attackTarget;
    private static byte difficulty;
    private static int offsetX;
    private static int[] anchorPoints;
    private static int menuCount;
    private static int hitCount2;
    private static int animStep;
    public static int cameraX2;
    public static int cameraY3;
    private static int animFrame2;
    public static int focusIndex3;
    private static int[] actionTypes;
    /**
     * Set to -6 whenever focus moves to another unit, a menu choice completes, or follow mode
     * starts while busy.
     */
    private static int cooldown;
    private static boolean dragLeft;
    private static boolean dragUp;
    private static boolean menuOpen;
    private static boolean advanceReady;
    /**
     * Pointer x used for the rhombus hit test; dirtyFlag holds the matching y.
     */
    private static int dragStartX;
    private static int dirtyFlag;
    private static int cursorX3;
    private static int cursorY3;
    private static int flickVelY;
    private static int dragTime;
    private static int pointerFlags;
    public static boolean debugMode2;
    public static boolean autoEndTurn;
    public static int buttonState2;
    public static int cameraZoom;
    private static int itemCount;
    public static int mapSize;
    public static int[] counters;
    public static boolean allowInput;
    private static Menu player;
    private static boolean autoMove;
    private static byte difficulty2;
    public static int difficulty3;
    private static int[] clipIndex;
    private static int[] listIds;
    public static int anchorX2;
    public static int cursorX5;
    public static int cursorY5;
    /**
     * Scratch tile result of screenToTile, clampTarget, findFreeTile and loadTarget, as the code
     * reads it right after each call.
     */
    public static int targetX;
    public static int targetY;
    public static int currentLevel;
    /**
     * Set by scanRegions; -1 means the tapped tile matched no region, which triggers the
     * edge-snapping fallback.
     */
    private static int activeRegion;
    /**
     * True when a same-variant neighbour was found for the footprint to jump to after a unit is
     * placed.
     */
    private static boolean gestureActive;

    /**
     * Runs once per frame. Any early return skips the empty-tile check at the end. The labelled
     * block lets a fresh spawn leave the footprint handling early while still reaching the
     * menu-state and selection steps below.
     */
    private void updateState3() {
        if (paused3) {
            return;
        }
        // A pending touch is settled before picking, so the pick below sees its result.
        if (busy) {
            resolveTouchAction();
        }
        // Cleared every frame so a pick from an earlier frame never drives this frame's actions;
        // pickTarget only runs when advanceReady is set.
        fadeStep = -1;
        if (advanceReady) {
            fadeStep = pickTarget();
        }
        turnInput: {
            // Mode 1 runs the footprint handling below; mode 2 only cancels the command once
            // alerted2 is set and no actions are left.
            if (1 == units[0].mode) {
                if (menuOpen) {
                    canMove = false;
                }
                // Runs once, then centerOnStart is cleared. The screen point (50,100) plus the
                // camera becomes a tile, and the origin is placed one column left and two rows up.
                // For example, tile (10,12) gives (9,10). If clampTarget leaves it unchanged, the
                // footprint is only projected; otherwise the clamped tile is projected and the
                // camera scrolls to it.
                if (true == centerOnStart) {
                    bucketSizes[0] = 50;
                    bucketSizes[1] = 100;
                    bucketSizes[2] = 50 + offsetX;
                    bucketSizes[3] = 100;
                    screenToTile((bucketSizes[0] + cameraX2), (bucketSizes[1] + cameraY3));
                    animFrame = targetX - 1;
                    animTimer2 = targetY - 2;
                    clampTarget(animFrame, animTimer2);
                    // clampTarget reports through targetX/targetY, so equality means the requested
                    // origin was already in range.
                    if (animFrame == targetX && animTimer2 == targetY) {
                        projectTile(animFrame, animTimer2);
                    } else {
                        animFrame = targetX;
                        animTimer2 = targetY;
                        projectTile(animFrame, animTimer2);
                        startCameraScroll(cursorX5, cursorY5);
                    }
                    centerOnStart = false;
                    anchorX = cursorX5;
                    anchorY = cursorY5;
                }
                // Footprint input is only handled when there is no target, no selection and no
                // hovered menu entry; otherwise alerted is cleared below.
                if (!hasTarget() && !hasSelection() && getHoveredTileIndex() == -1) {
                    // alerted false is the tap path; alerted true makes the footprint follow the
                    // cursor in the else branch.
                    if (!alerted) {
                        if (advanceReady) {
                            // Rebuilds the rhombus in screen coordinates from the current anchor
                            // so the pointer (dragStartX, dirtyFlag) can be hit-tested against it.
                            bucketSizes[0] = (anchorX - cameraX2);
                            bucketSizes[1] = (anchorY - cameraY3);
                            bucketSizes[2] = ((anchorX - cameraX2) + offsetX);
                            bucketSizes[3] = (anchorY - cameraY3);
                            boolean inside = isInsideRhombus(dragStartX, dirtyFlag, bucketSizes);
                            // A pick that lies inside the footprint and carries effect 6, 7 or 8
                            // is dropped, so the tap is treated as a tap on the footprint itself.
                            if (inside && fadeStep >= 0 && units[fadeStep] != null && (units[fadeStep].hasEffect(6) || units[fadeStep].hasEffect(7) || units[fadeStep].hasEffect(8))) {
                                fadeStep = -1;
                            }
                            int unitIndex = fadeStep >= 0 ? fadeStep : -1;
                            // A kind-5 unit that is not already queued moves the footprint anchor
                            // onto its tile before anything else.
                            if (-1 != unitIndex && units[unitIndex].kind == 5) {
                                if (!isQueued(unitIndex)) {
                                    animFrame = units[unitIndex].tileX;
                                    animTimer2 = units[unitIndex].tileY;
                                    projectTile(animFrame, animTimer2);
                                    anchorX = cursorX5;
                                    anchorY = cursorY5;
                                    attackReady = true;
                                    // Only variants 0 and 6 go further, and only when
                                    // canAfford(10) passes; otherwise showNotice is called.
                                    if (units[unitIndex].variant == 0 || units[unitIndex].variant == 6) {
                                        if (canAfford(10)) {
                                            // The variant is captured before the unit is flagged
                                            // and placed, so the neighbour search compares against
                                            // this value.
                                            byte variant = units[unitIndex].variant;
                                            drawUnitFlag(unitIndex);
                                            if (isGameOver()) {
                                                startMove(-10, units[unitIndex]);
                                                playSound(33, 1);
                                            }
                                            // Order here: select, place on the anchor tile, set
                                            // state 4, queue action type 1 at the anchor pixel,
                                            // then mark the unit as having acted.
                                            units[unitIndex].selected = true;
                                            placeOnTile(animFrame, animTimer2, unitIndex);
                                            units[unitIndex].state = 4;
                                            queueAction(anchorX, anchorY, 1, unitIndex);
                                            units[unitIndex].markActed(1);
                                            // The tile is read after placeOnTile, so the neighbour
                                            // search starts from where the unit now stands.
                                            int tileX = units[unitIndex].tileX;
                                            int tileY = units[unitIndex].tileY;
                                            gestureActive = false;

                                            // Look for a neighbouring unit of the same variant to move on to
                                            int neighbor;
                                            // Directions are tried in the order 7, 4, 5, 6, and
                                            // the first matching neighbour wins. If both 7 and 5
                                            // hold an unqueued unit of the same variant, 7 is
                                            // used.
                                            if ((neighbor = neighborTile(tileX, tileY, 7)) != -1 && units[neighbor].variant == variant && !isQueued(neighbor)) {
                                                targetX = units[neighbor].tileX;
                                                targetY = units[neighbor].tileY;
                                                gestureActive = true;
                                            } else if ((neighbor = neighborTile(tileX, tileY, 4)) != -1 && units[neighbor].variant == variant && !isQueued(neighbor)) {
                                                targetX = units[neighbor].tileX;
                                                targetY = units[neighbor].tileY;
                                                gestureActive = true;
                                            } else if ((neighbor = neighborTile(tileX, tileY, 5)) != -1 && units[neighbor].variant == variant && !isQueued(neighbor)) {
                                                targetX = units[neighbor].tileX;
                                                targetY = units[neighbor].tileY;
                                                gestureActive = true;
                                            } else if ((neighbor = neighborTile(tileX, tileY, 6)) != -1 && units[neighbor].variant == variant && !isQueued(neighbor)) {
                                                targetX = units[neighbor].tileX;
                                                targetY = units[neighbor].tileY;
                                                gestureActive = true;
                                            }
                                            // With no matching neighbour, findFreeTile searches
                                            // from the unit's tile. If it returns a different
                                            // tile, attackReady is cleared and the footprint moves
                                            // there.
                                            if (gestureActive) {
                                                animFrame = targetX;
                                                animTimer2 = targetY;
                                                projectTile(animFrame, animTimer2);
                                                anchorX = cursorX5;
                                                anchorY = cursorY5;
                                            } else {
                                                findFreeTile(tileX, tileY);
                                                if (tileX != targetX || tileY != targetY) {
                                                    attackReady = false;
                                                    animFrame = targetX;
                                                    animTimer2 = targetY;
                                                    projectTile(animFrame, animTimer2);
                                                    anchorX = cursorX5;
                                                    anchorY = cursorY5;
                                                }
                                            }
                                        } else {
                                            showNotice();
                                        }
                                    }
                                }
                            } else if (false == hasPendingSelection() && -1 == unitIndex && false == hasSelection()) {
                                if (inside) {
                                    attackReady = false;
                                    // attackReady ends up true when the 4x4 area is blocked; a
                                    // unit is spawned only when the area is clear, canPlaceAt
                                    // accepts the anchor and canAfford(10) passes.
                                    if (true == isBlocked(animFrame, animTimer2, 4, 4)) {
                                        attackReady = true;
                                    }
                                    if (!attackReady && canPlaceAt(anchorX, anchorY)) {
                                        if (canAfford(10)) {
                                            attackReady = true;
                                            // spawnOnTile returns the new slot index, which is
                                            // then used to queue the unit's action and to flag it.
                                            int spawned = Unit.spawnOnTile((byte) 3, 5, 0, animFrame, animTimer2);
                                            queueAction(anchorX, anchorY, 1, spawned);
                                            drawUnitFlag(spawned);
                                            // findFreeTile is only consulted when the origin lies
                                            // within 0..mapSize-1 on both axes; otherwise the
                                            // anchor stays where it is.
                                            if (animFrame >= 0 && animTimer2 >= 0 && animFrame < mapSize && animTimer2 < mapSize) {
                                                findFreeTile(animFrame, animTimer2);
                                                if (targetX != animFrame || targetY != animTimer2) {
                                                    attackReady = false;
                                                    animFrame = targetX;
                                                    animTimer2 = targetY;
                                                    projectTile(animFrame, animTimer2);
                                                    anchorX = cursorX5;
                                                    anchorY = cursorY5;
                                                }
                                            }
                                            units[spawned].refresh();
                                            units[spawned].state = 4;
                                            if (isGameOver()) {
                                                startMove(-10, units[spawned]);
                                                playSound(33, 1);
                                            }
                                            // Leaving the block here skips the drag-left test and
                                            // the recomputation of attackReady, so the value set
                                            // above is kept.
                                            break turnInput;
                                        } else {
                                            showNotice();
                                        }
                                    }
                                } else if (isTileBlocked(dragStartX + cameraX2, dirtyFlag + cameraY3)) {
                                    screenToTile(dragStartX + cameraX2, dirtyFlag + cameraY3);
                                    int tileX = targetX;
                                    int tileY = targetY;
                                    // scanRegions leaves its result in activeRegion; on a match,
                                    // loadTarget supplies the new origin through targetX/targetY.
                                    scanRegions(tileX, tileY);
                                    if (activeRegion != -1) {
                                        loadTarget();
                                        animFrame = targetX;
                                        animTimer2 = targetY;
                                    } else {
                                        // Snap a 4x4 area near the map edge to the edge when it is free
                                        int snapX = tileX;
                                        int snapY = tileY;
                                        boolean snapped = false;
                                        // Each axis snaps independently. With mapSize 32, tileX 2
                                        // snaps to 0 and tileX 30 snaps to 28, because 30+4 > 32.
                                        // tileX 0 and tileX 10 are left alone, as is any tileX at
                                        // or beyond mapSize.
                                        if (tileX > 0 && tileX < 4) {
                                            snapX = 0;
                                            snapped = true;
                                        } else if (tileX < mapSize && tileX + 4 > mapSize) {
                                            snapX = mapSize - 4;
                                            snapped = true;
                                        }
                                        if (tileY > 0 && tileY < 4) {
                                            snapY = 0;
                                            snapped = true;
                                        } else if (tileY < mapSize && tileY + 4 > mapSize) {
                                            snapY = mapSize - 4;
                                            snapped = true;
                                        }
                                        boolean placed = false;
                                        if (snapped) {
                                            // The snapped origin is kept only when all 16 cells of
                                            // layer 1 are zero. The break leaves only the row
                                            // loop, and free stays false once any cell is set.
                                            boolean free = true;
                                            for (int col = snapX; col < snapX + 4; col++) {
                                                for (int row = snapY; row < snapY + 4; row++)
                                                    if (getCell(col, row, 1) != 0) {
                                                        free = false;
                                                        break;
                                                    }

                                            }

                                            if (free) {
                                                targetX = snapX;
                                                targetY = snapY;
                                                placed = true;
                                            }
                                        }
                                        // The fallback uses the same offset as the start-up path,
                                        // one column left and two rows up from the tapped tile,
                                        // and then clamps it.
                                        if (placed) {
                                            animFrame = targetX;
                                            animTimer2 = targetY;
                                        } else {
                                            animFrame = tileX - 1;
                                            animTimer2 = tileY - 2;
                                            clampTarget(animFrame, animTimer2);
                                            animFrame = targetX;
                                            animTimer2 = targetY;
                                        }
                                    }
                                    projectTile(animFrame, animTimer2);
                                    anchorX = cursorX5;
                                    anchorY = cursorY5;
                                }
                            }
                        } else if (dragUp && canMove) {
                            alerted = true;
                        }
                        // A drag to the left that ends inside the footprint re-enables movement
                        // and calls clearFlags.
                        if (dragLeft) {
                            bucketSizes[0] = anchorX - cameraX2;
                            bucketSizes[1] = anchorY - cameraY3;
                            bucketSizes[2] = (anchorX - cameraX2) + offsetX;
                            bucketSizes[3] = anchorY - cameraY3;
                            if (isInsideRhombus(dragStartX, dirtyFlag, bucketSizes)) {
                                canMove = true;
                                clearFlags();
                            }
                        }
                    } else {
                        // Follow mode converts the cursor point to a tile, shifted 25 pixels down,
                        // then applies the computeOffsetX/computeOffsetY(4) offsets, clamps the
                        // result and projects it. An open menu ends follow mode.
                        if (busy)
                            cooldown = -6;
                        clampCamera();
                        screenToTile(cursorX3 + cameraX2, (cursorY3 + cameraY3) + 25);
                        animFrame = targetX + computeOffsetX(4);
                        animTimer2 = targetY + computeOffsetY(4);
                        clampTarget(animFrame, animTimer2);
                        animFrame = targetX;
                        animTimer2 = targetY;
                        projectTile(animFrame, animTimer2);
                        anchorX = cursorX5;
                        anchorY = cursorY5;
                        if (menuOpen) {
                            alerted = false;
                            canMove = false;
                        }
                    }
                    // Recomputed every frame: true exactly when the 4x4 area at the current origin
                    // is blocked.
                    attackReady = false;
                    if (true == isBlocked(animFrame, animTimer2, 4, 4))
                        attackReady = true;
                } else {
                    alerted = false;
                }
            } else if (2 == units[0].mode) {
                if (alerted2 && actionsLeft <= 0) {
                    units[0].setCommand(-1);
                }
            }
        }
        // The turn flags are refreshed whenever any menu state is set, whatever the unit mode.
        if (menuState != 0) {
            updateTurnFlags();
        }
        // Menu and selection handling only happen when no target is set.
        if (false == hasTarget()) {
            if (busy) {
                ammo = getHoveredTileIndex();
                // The nest countdown starts only when a menu entry is hovered, no countdown is
                // running and autoEndTurn is set.
                if (ammo != -1 && !isNested() && autoEndTurn) {
                    beginNest();
                }
                // While a countdown runs, each frame calls decrementNest, and the choice is
                // handled only when isTopLevel then holds.
                if (isNested()) {
                    decrementNest();
                    if (isTopLevel()) {
                        endNest();
                        cooldown = -6;
                        // The choice is copied before busy is cleared. activeUnitIndex is set to
                        // focusIndex3 here, so later branches that use activeUnitIndex refer to
                        // the same unit.
                        int choice = ammo;
                        busy = false;
                        activeUnitIndex = focusIndex3;
                        // A category-2 focus unit is made ready and set to phase 2 whatever the
                        // choice.
                        if (units[focusIndex3].category == 2) {
                            units[focusIndex3].setReady(true);
                            units[focusIndex3].pending = false;
                            units[focusIndex3].setPhase(2);
                        }
                        if (choice == 0) {
                            // Choice 0 acts only when difficulty3 is 1 and the unit is not kind 0,
                            // 3, 5 or 33-36, not category 7 and not graphic 86. It stores the
                            // unit's tile in menuCount/hitCount2, resets the unit, sets hitCount 1
                            // and state 4, then draws according to category.
                            if (difficulty3 == 1 && units[focusIndex3].kind != 5 && units[focusIndex3].kind != 0 && units[focusIndex3].kind != 3 && (units[focusIndex3].kind < 33 || units[focusIndex3].kind > 36) && units[focusIndex3].category != 7 && units[focusIndex3].graphicId != 86) {
                                menuCount = units[focusIndex3].tileX;
                                hitCount2 = units[focusIndex3].tileY;
                                units[focusIndex3].refresh();
                                units[focusIndex3].setPhase(2);
                                units[focusIndex3].release();
                                units[focusIndex3].selected = false;
                                setState(4);
                                hitCount = 1;
                                if (units[focusIndex3].category == 1)
                                    drawUnitParts(focusIndex3);
                                else if (units[focusIndex3].category == 6)
                                    spawnEffect(units[focusIndex3].sprites[0].frameSet, units[focusIndex3].sprites[0].currentFrame(), units[focusIndex3].pixelX, units[focusIndex3].pixelY);
                                else if (units[focusIndex3].category == 7)
                                    drawUnitShadow(focusIndex3);
                            }
                            // Choice 0 always returns, whether or not the condition above held.
                            return;
                        }
                        if (choice == 1)
                            units[focusIndex3].setPhase(2);
                        else if (choice == 2)
                            units[focusIndex3].setPhase(1);
                        else if (choice == 3) {
                            // Since activeUnitIndex equals focusIndex3 at this point and the outer
                            // test requires category 6, the price is always read from column 3 of
                            // the unit's blockMap row before the unit is removed.
                            if (currentLevel == 11 && difficulty3 == 4 && units[focusIndex3].category == 6) {
                                short price = 0;
                                if (units[activeUnitIndex].category == 6) {
                                    price = blockMap[getSprite(units[activeUnitIndex].kind)][3];
                                    if (hasReverseMapping(units[activeUnitIndex].kind))
                                        demoteUnit(units[activeUnitIndex].kind);
                                    tickSlot(5);
                                }

                                startMove(price, units[activeUnitIndex]);
                                playSound(21, 1);
                                if (units[activeUnitIndex].category == 6)
                                    drawUnitBodies(activeUnitIndex);
                                triggerStep(11, units[activeUnitIndex], 15);
                                removeUnit(units[activeUnitIndex].id);
                                return;
                            }
                            // Any other choice 3 builds an info text according to category,
                            // substituting the blockMap price for "XXX" in category 6, then opens
                            // it as a dialog in state 2.
                            activeUnitIndex = focusIndex3;
                            if (units[activeUnitIndex].category == 2)
                                showItemInfo(units[activeUnitIndex]);
                            else if (units[activeUnitIndex].category == 1) {
                                String s = formatString(lookupText(2076, 2), lookupText(getActorKind(units[activeUnitIndex].kind) + 1073, 1));
                                enqueueMessage((byte) 3, lookupText(2091, 2), s);
                            } else if (units[activeUnitIndex].category == 6) {
                                String s1 = formatString(lookupText(2076, 2), Unit.nameOf(units[activeUnitIndex].kind));
                                s1 = replaceMarker(s1, "XXX", blockMap[getSprite(units[activeUnitIndex].kind)][3]);
                                enqueueMessage((byte) 3, lookupText(2091, 2), s1);
                            }
                            setState(2);
                            showDialog();
                        } else if (choice != 15) {
                            // Without autoMove, the cost in column 3 of the unit's unitStats2 row
                            // is charged as a negative move when it can be afforded, and the
                            // unit's action type 4 is queued.
                            if (choice == 4) {
                                if (autoMove) {
                                    if (difficulty2 != 0)
                                        finishDialog();
                                } else {
                                    int row = findIndexInTableB(units[focusIndex3].kind);
                                    if (canAfford(unitStats2[row][3])) {
                                        playSound(33, 1);
                                        startMove(-unitStats2[row][3], units[focusIndex3]);
                                        units[focusIndex3].setPhase(2);
                                        queueAction(units[focusIndex3].pixelX, units[focusIndex3].pixelY, 4, focusIndex3);
                                    } else {
                                        showNotice();
                                    }
                                }
                                // Without autoMove, a frameCounter other than 1 is restored as the
                                // state. Otherwise control falls through the later tests, none of
                                // which match 4, and returns.
                                if (!autoMove && frameCounter != 1) {
                                    setState(frameCounter);
                                    return;
                                }
                            } else if (choice == 10) {
                                queueAction(units[focusIndex3].pixelX, units[focusIndex3].pixelY, 6, focusIndex3);
                                units[focusIndex3].markActed(1);
                                return;
                            }
                            // Choice 11 depends on category. Category 1 queues action 7; category
                            // 6 queues action 8 and redraws the unit. Category 2 in group mode
                            // dismisses every selected category-6 unit in slots 0-159 and charges
                            // 10 for each; three dismissed units give startMove(-30, ...).
                            if (choice == 11) {
                                if (units[focusIndex3].category == 1) {
                                    queueAction(units[focusIndex3].pixelX, units[focusIndex3].pixelY, 7, focusIndex3);
                                    return;
                                } else if (units[focusIndex3].category == 6) {
                                    queueAction(units[focusIndex3].pixelX, units[focusIndex3].pixelY, 8, focusIndex3);
                                    units[focusIndex3].markActed(1);
                                    drawUnitBodies(focusIndex3);
                                    return;
                                } else if (units[focusIndex3].category == 2 && Unit.isGroupMode()) {
                                    int affected = 0;
                                    for (int index = 0; index < 160; index++)
                                        if (units[index] != null && units[index].selected && units[index].category == 6) {
                                            Unit.dismiss(index);
                                            affected++;
                                            units[index].markActed(1);
                                            drawUnitBodies(index);
                                        }

                                    if (affected > 0)
                                        startMove(affected * -10, units[focusIndex3]);
                                    return;
                                }
                            }
                            // Finds the unit whose kind equals mapCategory of this unit's kind, is
                            // not busy and has the lowest getLoad. The strict less-than keeps the
                            // earliest index on ties, and the best > 0 test means slot 0 is never
                            // chosen.
                            if (choice == 12) {
                                int category = mapCategory(units[focusIndex3].kind);
                                int best = -1;
                                for (int index = 0; index < units.length; index++)
                                    if (units[index] != null && units[index].kind == category && !units[index].isBusy() && (best == -1 || units[index].getLoad() < units[best].getLoad()))
                                        best = index;

                                if (best > 0) {
                                    if (units[focusIndex3].isLocked()) {
                                        String s2 = lookupText(2264, 2);
                                        enqueueMessage((byte) 18, lookupText(2088, 2), s2);
                                    } else {
                                        triggerStep(5, units[focusIndex3], 11);
                                        triggerStep(13, units[focusIndex3], 11);
                                        triggerStep(28, units[focusIndex3], 11);
                                        // The target absorbs this unit, which is then released and
                                        // its slot nulled, so focusIndex3 refers to an empty slot
                                        // afterwards.
                                        units[best].absorb(units[focusIndex3]);
                                        units[focusIndex3].release();
                                        units[focusIndex3] = null;
                                    }
                                } else {
                                    String s3 = lookupText(2263, 2);
                                    enqueueMessage((byte) 17, lookupText(2088, 2), s3);
                                }
                                return;
                            }
                            if (choice == 8) {
                                hoverUnit = units[focusIndex3];
                                if (!hoverUnit.isEmpty()) {
                                    // The spawned unit's kind depends on the carrier: kind 7 gives
                                    // 4, kind 3 gives 12, anything else gives -1. It appears at
                                    // the fixed screen point (133,80) converted to map pixels by
                                    // adding the camera.
                                    int slot = hoverUnit.cargoSlot();
                                    int cargoKind = hoverUnit.kind;
                                    int spawnKind = -1;
                                    switch (cargoKind) {
                                        default:
                                            break;

                                        case 7:
                                            spawnKind = 4;
                                            break;

                                        case 3:
                                            spawnKind = 12;
                                            break;
                                    }
                                    activeUnitIndex = Unit.spawnAtPixel((byte) 2, spawnKind, 0, 133 + cameraX2, 80 + cameraY3);
                                    hoverUnit.unloadInto(slot, units[activeUnitIndex]);
                                    hoverUnit.clearSlot(slot);
                                    if (units[activeUnitIndex] != null && units[activeUnitIndex].kind == 12)
                                        units[activeUnitIndex].sprites[0].setAnimation(1);
                                    units[activeUnitIndex].refresh();
                                    hitCount = 5;
                                    setState(4);
                                    return;
                                }
                                return;
                            }
                            if (choice == 9) {
                                units[focusIndex3].setPhase(2);
                                queueAction(units[focusIndex3].pixelX, units[focusIndex3].pixelY, 5, focusIndex3);
                                return;
                            }
                            if (choice == 14) {
                                activeUnitIndex = focusIndex3;
                                int worth = units[activeUnitIndex].getWorth();
                                // The shown value is half the worth, rounded down for non-negative
                                // worth; a worth of 250 shows 125.
                                String s4 = formatInt(lookupText(2139, 2), worth >> 1);
                                enqueueMessage((byte) 15, lookupText(2091, 2), s4);
                                setState(2);
                                showDialog();
                            }
                        }
                    }
                    // Every frame of a running countdown returns here, so the pick handling and
                    // the empty-tile check below only run when no countdown is active.
                    return;
                }
                if (advanceReady) {
                    if (fadeStep >= 0) {
                        if (isQueued(fadeStep))
                            return;
                        // Picking a different unit than the current focus restarts the cooldown
                        // before the unit is updated.
                        if (fadeStep != focusIndex3)
                            cooldown = -6;
                        updateActor(fadeStep);
                    } else {
                        // With nothing picked, a category-2 focus unit is made ready and set to
                        // phase 2.
                        if (focusIndex3 >= 0 && units[focusIndex3].category == 2) {
                            units[focusIndex3].setReady(true);
                            units[focusIndex3].setPhase(2);
                        }
                        cooldown = -6;
                    }
                }
            } else if (advanceReady) {
                if (fadeStep >= 0) {
                    if (isQueued(fadeStep))
                        return;
                    updateActor(fadeStep);
                }
            } else if (dragLeft && attackTarget != -1 && units[attackTarget] != null) {
                units[attackTarget].sprites[0].setAnimation(0);
                drawUnitBodies(attackTarget);
                attackTarget = -1;
            }
            // A tap on a blocked map point with no pick, no selection and mode other than 1 queues
            // action 0 with no unit, records the tile and pointer, and opens backBoard menu 3 in
            // state 2.
            if (-1 == fadeStep && (true == isTileBlocked(cursorX3 + cameraX2, cursorY3 + cameraY3) && false == hasSelection() && 1 != units[0].mode && advanceReady)) {
                queueAction(cursorX3 + cameraX2, cursorY3 + cameraY3, 0, -1);
                emptyTileSelected = true;
                screenToTile(cursorX3 + cameraX2, cursorY3 + cameraY3);
                setTarget(targetX, targetY);
                setPointer(cursorX5, cursorY5);
                backBoard.show(3, -1);
                setState(2);
            }
        }
    }

    /**
     * Returns the slot of the kind-5 unit occupying the tile under the world-pixel point (x,y),
     * looked up through layer 0 after screenToTile fills targetX/targetY. It returns -1 when the
     * point is not blocked, a target is set, the cell is negative, or the unit there is another
     * kind.
     */
    private static int findPlacedUnitAt(int x, int y) {
        if (!isTileBlocked(x, y))
            return -1;
        screenToTile(x, y);
        short index = getCell(targetX, targetY, 0);
        if (false == hasTarget() && index >= 0 && 5 == units[index].kind)
            return index;
        else
            return -1;
    }
}
