/*
 * Drives a scripted sequence of guided steps on a J2ME canvas. Each tick of advanceStage reads the
 * current touch state, runs some shared flag bookkeeping, then dispatches on gameState2 to one
 * step handler. A step shows a hint caption, marks the units it waits on with entries in bubbles,
 * and consumes a marker only when the player performs the required action, such as tapping a
 * marked unit, choosing a menu entry or confirming a dialog. When a step's markers are gone and
 * its pending events have finished, the handler sets the next gameState2, calls runStage and
 * raises stageIntroPending so the next tick loads the new hint. Almost all state is static, so the
 * helpers pass results through shared fields such as targetX/targetY, cursorX5/cursorY5 and the
 * camera offsets rather than through return values.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Apart from the instance flag running, every field is static, so all instances and every static
 * helper the step handlers call share the same state.
 */
public final class GameCanvas extends Canvas implements java.lang.Runnable
{
    static final int gridSize;
    public static int lastSelection;
    private static boolean paused3;
    private static boolean paused;
    private static boolean inputLocked;
    private static Sprite hudSprite;
    private static boolean active;
    private static int phase;
    private static int ticks;
    /**
     * Global unit table indexed by unit id; handlers index it with ids from pickTarget,
     * Unit.create and Unit.id, so a unit's id and its slot here are used interchangeably.
     */
    public static Unit[] units;
    private static boolean dirty3;
    private static int dirty;
    private static int dirty2;
    private static int buttonState;
    private static int dirty4;
    private static boolean loading;
    private static int animTick;
    private static boolean paused5;
    private static String statusText;
    private boolean running;
    private static boolean paused7;
    private static boolean changedA;
    private static byte[] cityData;
    private static Sprite heartSprite;
    static int frameCount;
    private static int[] attackValues;
    private static int[] cellCosts2;
    private static boolean allowMusic;
    private static int[] eventArgs2;
    /**
     * Unit acted on by the later steps; states 8 to 12 dereference it without a null check, so it
     * must be set before gameState2 reaches 8.
     */
    private static Unit selectedUnit;
    private static int dirty8;
    /**
     * Index in units of the unit most recently created by the placement branch of state 3.
     */
    private static int activeUnitIndex;
    /**
     * Menu choice left by handleInput in state 6; state 7 then uses it as the unitStats row that
     * gives the build cost, and it is reset to -1 when state 7 ends.
     */
    private static int targetIndex;
    /**
     * Set when the action menu opens for selectedUnit in states 8 and 10; while it holds, every
     * tick first calls resolveTouchAction, and the nest handling in states 9 and 11 runs.
     */
    private static boolean busy;
    public static short[][] unitStats;
    public static short[][] unitStats2;
    public static short[][] mapData;
    private static short[][] cityStats;
    private static boolean attackReady;
    private static boolean inMenu;
    private static boolean inBattle2;
    private static boolean actionPending;
    /**
     * Four-int scratch buffer filled as two screen points (x0, y0, x1, y1) before each
     * isInsideRhombus call in state 3.
     */
    private static int[] bucketSizes;
    /**
     * True while the state 3 marker is in drag mode and follows the pointer; cleared when a menu
     * opens or when any target, selection or hovered tile appears.
     */
    private static boolean alerted;
    /**
     * With animTimer2, the tile column and row of the state 3 placement marker; both are set to -1
     * once a unit has been placed there.
     */
    private static int animFrame;
    private static int animTimer2;
    /**
     * With anchorY, the map-space pixel position of the placement marker; the camera offsets are
     * subtracted whenever it is drawn or hit-tested.
     */
    private static int anchorX;
    private static int anchorY;
    /**
     * Set when a drag begins inside the marker; together with dragUp it switches state 3 into drag
     * mode.
     */
    private static boolean canMove;
    public static boolean debugMode;
    private static boolean hasExtra;
    private static int aiTick;
    private static int itemCount;
    private static byte currentMark;
    /**
     * Id of the unit tapped on this tick if it matches kind 3, otherwise -1; recomputed at the
     * start of every tick.
     */
    private static int actionSlot;
    /**
     * Marker width in pixels: the second hit-test point lies offsetX to the right of the anchor,
     * and bubbles are drawn at offsetX >> 1, the marker's middle.
     */
    private static int offsetX;
    private static int dragTime;
    /**
     * With cameraY3, the camera offset: a screen point plus the camera gives map coordinates, and
     * a map point minus the camera gives screen coordinates.
     */
    public static int cameraX2;
    public static int cameraY3;
    private static int dirty6;
    private static boolean gameOver2;
    public static int focusIndex3;
    private static int cooldown;
    private static boolean dragLeft;
    private static boolean dragUp;
    private static boolean menuOpen;
    /**
     * Gates all tap handling in the handlers, including the pickTarget call at the top of each
     * tick.
     */
    private static boolean advanceReady;
    /**
     * With dirtyFlag, the screen point that state 3 hit-tests against the marker and converts to a
     * tile.
     */
    private static int dragStartX;
    private static int dirtyFlag;
    /**
     * With cursorY3, the pointer in screen space; the camera is added to get the map point passed
     * to queueMove, queueAction and queueBuild.
     */
    private static int cursorX3;
    private static int cursorY3;
    private static int cursorX4;
    private static int cursorY4;
    private static int cursorX2;
    private static int flickVelX;
    public static boolean autoEndTurn;
    public static int mode2;
    public static int mapSize2;
    public static int mapSize4;
    private static int flickVelY;
    private static int buttonEdge;
    public static int nextTurn;
    private static boolean autoAim;
    private static boolean changedB;
    private static int pendingCommand;
    /**
     * Copied into marks at the start of each tick; states 2, 5 and 15 advance when it equals 3, 5
     * and 6 respectively.
     */
    private static int chosenAction;
    private static Unit[] queuedUnits;
    public static boolean allowInput;
    /**
     * Current step; 0 to 17 have handlers, and 100, set when the sequence is torn down, matches no
     * case, so later ticks run only the shared preamble.
     */
    private static byte gameState2;
    /**
     * Step markers parallel to activeUnits: bubbles[i] belongs to activeUnits[i], and a null entry
     * means that unit's part of the step is done. States 2 to 17 use only bubbles[0].
     */
    private static Menu[] bubbles;
    /**
     * Markers still to be consumed; decremented once per cleared entry, and the multi-unit steps
     * advance when it drops to zero or below.
     */
    private static int bubbleCount;
    private static Menu player;
    /**
     * Raised on each step change that needs a new hint; the next handler tick consumes it, loads
     * hintText and restarts captionTimer at 10.
     */
    private static boolean stageIntroPending;
    private static Unit[] activeUnits;
    private static boolean endTurnFlag;
    private static String hintText;
    private static int captionTimer;
    /**
     * Set to 1 on entry to state 15 so that the caption lookup at the top of the method also runs
     * for that state.
     */
    private static int bonusStage;
    /**
     * Index in units of the unit that state 17 waits on.
     */
    private static int dialogOption;
    private static boolean autoMove;
    /**
     * Read as a dialog result: in state 12, 1 confirms and 2 cancels; while autoMove is set, any
     * non-zero value finishes the dialog.
     */
    private static byte difficulty2;
    private static boolean gameLoaded;
    private static int[] items2;
    /**
     * With cursorY5, a map-space pixel point read right after projectTile as the projected tile
     * position and used as the anchor for drawing bubbles over units.
     */
    public static int cursorX5;
    public static int cursorY5;
    /**
     * With targetY, the tile that state 3 reads after computeSlopeDeltas, clampTarget and
     * loadTarget; callers copy it out before the next of those calls.
     */
    public static int targetX;
    public static int targetY;
    private static short[][][] coordData;
    /**
     * Checked right after scanRegions; -1 means no region was found, and the marker then falls
     * back to a fixed offset from the tapped tile.
     */
    private static int activeRegion;

    // Runs one tick of the scripted stage sequence selected by gameState2.
    private void advanceStage() {
        // Caption timer grows by 10 per tick and is capped at 100; handlers restart it at 10 on a
        // step change, so it reaches the cap after nine ticks (10, 20, ... 100) and stays there.
        if ((captionTimer += 10) > 100) {
            captionTimer = 100;
        }
        // Caption lookup for the current step; states without a case here (4, 6, 9, 11, 12, 13,
        // 16, 17) look nothing up, and 15 does so only once bonusStage is 1.
        switch (gameState2) {
            case 0:
                lookupText(3084, 3);
                break;
            case 1:
                lookupText(3085, 3);
                break;
            case 2:
                lookupText(3086, 3);
                break;
            case 3:
                lookupText(3087, 3);
                break;
            case 5:
                lookupText(3088, 3);
                break;
            case 7:
                lookupText(3089, 3);
                break;
            case 8:
                lookupText(3090, 3);
                break;
            case 10:
                lookupText(3091, 3);
                break;
            case 14:
                lookupText(3092, 3);
                break;
            case 15:
                if (bonusStage == 1) {
                    lookupText(3093, 3);
                    break;
                }
                break;
        }
        // While autoMove holds, all step handling is skipped for this tick; a non-zero dialog
        // result is still closed each tick.
        if (autoMove) {
            if (difficulty2 != 0) {
                finishDialog();
            }
            return;
        }
        // Snapshot of the chosen action taken before any handler runs, so every comparison in this
        // tick sees the same value.
        int marks = chosenAction;
        // touchedUnit stays -1 when advanceReady is false, because the pickTarget assignment sits
        // inside the short-circuited condition; later checks for -1 therefore also mean no tap.
        int touchedUnit = -1;
        actionSlot = -1;
        if (advanceReady && (touchedUnit = pickTarget()) > 0) {
            if (units[touchedUnit].matchesKind(3)) {
                actionSlot = touchedUnit;
            }
        }
        // Runs before the step switch so the touch action is resolved before any handler reads the
        // menu state.
        if (busy) {
            resolveTouchAction();
        }
        // These four states do not process map taps in their handlers, so the shared flags are
        // cleared on every tick they are active.
        if (this.gameState2 == 6 || this.gameState2 == 12 || this.gameState2 == 16 || this.gameState2 == 4) {
            clearFlags();
        }
        if (inBattle2) {
            updateCamera();
        }
        // Order matters: a dragLeft that clears inMenu here prevents the dragUp check below from
        // setting inBattle2 on the same tick, while menuOpen can still set inMenu again
        // afterwards.
        if (dragLeft && (marks != -1 || hasSelection() == true)) {
            inMenu = false;
        }
        if (dragUp && inMenu == true) {
            inBattle2 = true;
        }
        if (menuOpen == true) {
            inMenu = true;
            if (inBattle2 == true) {
                actionPending = true;
            }
        }
        switch (gameState2) {
            case 0:
                // Tap handling for state 0: a tap on a marked kind-3 unit queues action 3 for it,
                // and a tap on open ground moves the view instead.
                if (advanceReady) {
                    if (actionSlot != -1) {
                        // Searches activeUnits for the touched id; because bubbles shares the
                        // index, a null bubble means this unit's step is already done and the tap
                        // is ignored.
                        int idx2 = 0;
                        while (idx2 < activeUnits.length) {
                            if (activeUnits[idx2] != null && activeUnits[idx2].id == actionSlot) {
                                if (bubbles[idx2] != null) {
                                    queueAction(cursorX3 + cameraX2, cursorY3 + cameraY3, 3, actionSlot);
                                    // queueAction can fail, so the marker is consumed only after
                                    // isQueued confirms the unit is queued; otherwise the step
                                    // stays open for another tap.
                                    if (isQueued(actionSlot) == true) {
                                        drawUnitStatus(actionSlot);
                                        units[actionSlot].setStatus(1);
                                        bubbles[idx2] = null;
                                        bubbleCount--;
                                    }
                                }
                                // Stops at the first unit with the matching id whether or not it
                                // still had a marker.
                                break;
                            }
                            ++idx2;
                        }
                    } else if (hasTarget() == false && touchedUnit == -1) {
                        // The move is issued only when isTileBlocked returns true for the map tile
                        // under the pointer (screen cursor plus camera).
                        if (isTileBlocked(cursorX3 + cameraX2, cursorY3 + cameraY3)) {
                            queueMove(cursorX3 + cameraX2, cursorY3 + cameraY3, 0);
                            setViewport(cursorX3 + cameraX2, cursorY3 + cameraY3);
                        }
                    }
                }
                // Every unit whose marker is still set is ticked and gets its bubble drawn at
                // cursorX5/cursorY5 minus the camera, which converts map space to screen space.
                for (int idx = 0; idx < activeUnits.length; ++idx) {
                    if (activeUnits[idx] != null && bubbles[idx] != null) {
                        activeUnits[idx].tick();
                        bubbles[idx].render(cursorX5 - cameraX2, cursorY5 - cameraY3);
                    }
                }
                // Both conditions are needed: all markers must be consumed and allEventsDone must
                // report that queued work has finished before the step advances.
                if (bubbleCount <= 0 && allEventsDone()) {
                    gameState2 = 1;
                    this.runStage();
                    stageIntroPending = true;
                    return;
                }
                return;
            case 1:
                if (stageIntroPending == true) {
                    captionTimer = 10;
                    hintText = lookupText(3074, 3);
                    stageIntroPending = false;
                }
                if (advanceReady) {
                    if (actionSlot != -1) {
                        int idx2 = 0;
                        while (idx2 < activeUnits.length) {
                            if (activeUnits[idx2] != null && activeUnits[idx2].id == actionSlot) {
                                if (bubbles[idx2] != null) {
                                    // Affordability is tested first; the charge of 10 is applied
                                    // with a negative startMove before queueAction, and the marker
                                    // is cleared only when isQueued then confirms the action.
                                    if (canAfford(10) == true) {
                                        startMove(-10, units[actionSlot]);
                                        queueAction(cursorX3 + cameraX2, cursorY3 + cameraY3, 1, actionSlot);
                                        if (isQueued(actionSlot) == true) {
                                            drawUnitFlag(actionSlot);
                                            units[actionSlot].setStatus(1);
                                            bubbles[idx2] = null;
                                            bubbleCount--;
                                            playSound(33, 1);
                                        }
                                    } else {
                                        // When the player cannot pay, only a notice is shown and
                                        // the marker stays, so the same tap can be retried later.
                                        showNotice();
                                    }
                                }
                                break;
                            }
                            ++idx2;
                        }
                    } else if (hasTarget() == false && touchedUnit == -1) {
                        if (isTileBlocked(cursorX3 + cameraX2, cursorY3 + cameraY3)) {
                            queueMove(cursorX3 + cameraX2, cursorY3 + cameraY3, 0);
                            setViewport(cursorX3 + cameraX2, cursorY3 + cameraY3);
                        }
                    }
                }
                for (int idx = 0; idx < activeUnits.length; ++idx) {
                    if (activeUnits[idx] != null && bubbles[idx] != null) {
                        activeUnits[idx].tick();
                        bubbles[idx].render(cursorX5 - cameraX2, cursorY5 - cameraY3);
                    }
                }
                if (bubbleCount <= 0 && allEventsDone()) {
                    gameState2 = 2;
                    this.runStage();
                    stageIntroPending = true;
                    return;
                }
                return;
            case 2:
                if (stageIntroPending == true) {
                    captionTimer = 10;
                    hintText = lookupText(3075, 3);
                    stageIntroPending = false;
                }
                // State 2 waits for action 3 rather than for markers; it clears the single marker
                // bubbles[0] itself and advances to state 3.
                if (marks == 3) {
                    bubbles[0] = null;
                    --bubbleCount;
                    gameState2 = 3;
                    this.runStage();
                    stageIntroPending = true;
                    return;
                }
                // break leaves the switch with nothing after it, so it ends the tick just as
                // return does.
                if (hasTarget() != false || touchedUnit != -1) break;
                if (isTileBlocked(cursorX3 + cameraX2, cursorY3 + cameraY3) && advanceReady) {
                    queueMove(cursorX3 + cameraX2, cursorY3 + cameraY3, 0);
                    setViewport(cursorX3 + cameraX2, cursorY3 + cameraY3);
                    return;
                }
                return;
            case 3:
                if (stageIntroPending == true) {
                    captionTimer = 10;
                    hintText = lookupText(3076, 3);
                    stageIntroPending = false;
                }
                // With no marker left, state 3 only waits for allEventsDone before moving to state
                // 5.
                if (bubbleCount == 0) {
                    if (allEventsDone()) {
                        gameState2 = 5;
                        this.runStage();
                        stageIntroPending = true;
                        return;
                    }
                    return;
                }
                // The bubble is drawn centred over the marker: anchor plus half the marker width,
                // minus the camera.
                if (bubbles[0] != null) {
                    bubbles[0].render(anchorX + (offsetX >> 1) - cameraX2, anchorY - cameraY3);
                }
                // Opening a menu cancels a pending drag, so canMove must be re-armed by a new
                // dragLeft inside the marker.
                if (menuOpen == true) {
                    canMove = false;
                }
                // Marker handling runs only when nothing else claims the pointer: no target, no
                // selection and no hovered menu tile.
                if (hasTarget() == false && hasSelection() == false && getHoveredTileIndex() == -1) {
                    if (alerted == false) {
                        if (advanceReady) {
                            // Hit box from the marker's two top points in screen space; for
                            // example anchor (100, 60), camera (40, 20) and offsetX 32 give {60,
                            // 40, 92, 40}.
                            bucketSizes[0] = anchorX - cameraX2;
                            bucketSizes[1] = anchorY - cameraY3;
                            bucketSizes[2] = anchorX - cameraX2 + offsetX;
                            bucketSizes[3] = anchorY - cameraY3;
                            boolean insideMarker = isInsideRhombus(dragStartX, dirtyFlag, bucketSizes);
                            int hovered = pickTarget();
                            // Tapping an existing kind-5 unit that is not yet queued moves the
                            // marker onto that unit's tile, and attackReady is set so that the
                            // placement branch is not taken for it.
                            if (-1 != hovered && units[hovered].kind == 5) {
                                if (isQueued(hovered) == false) {
                                    animFrame = units[hovered].tileX;
                                    animTimer2 = units[hovered].tileY;
                                    projectTile(animFrame, animTimer2);
                                    anchorX = cursorX5;
                                    anchorY = cursorY5;
                                    attackReady = true;
                                }
                            } else if (false == hasPendingSelection() && -1 == hovered && false == hasSelection()) {
                                if (insideMarker == true) {
                                    // A tap inside the marker places a unit only when attackReady
                                    // is false (the 4x4 area was not blocked) and canPlaceAt
                                    // accepts the anchor.
                                    if (attackReady == false && canPlaceAt(anchorX, anchorY) == true) {
                                        if (canAfford(10) == true) {
                                            attackReady = true;
                                            // Unit.create returns the new unit's index in units;
                                            // it is activated, put in state 4, queued at the
                                            // anchor with action 1 and selected.
                                            activeUnitIndex = Unit.create((byte) 3, 5, 0, animFrame, animTimer2);
                                            units[activeUnitIndex].activate();
                                            units[activeUnitIndex].state = 4;
                                            queueAction(anchorX, anchorY, 1, activeUnitIndex);
                                            units[activeUnitIndex].setSelected(true);
                                            int slot = 0;
                                            // Stores the new unit in the first free activeUnits
                                            // slot; when none is free it is not stored there.
                                            while (slot < activeUnits.length) {
                                                if (activeUnits[slot] == null) {
                                                    activeUnits[slot] = units[activeUnitIndex];
                                                    break;
                                                }
                                                ++slot;
                                            }
                                            // Resetting the anchor and tile to -1 removes the
                                            // marker before the cost is charged and the step
                                            // marker is consumed.
                                            anchorX = -1;
                                            anchorY = -1;
                                            animFrame = -1;
                                            animTimer2 = -1;
                                            bubbles[0] = null;
                                            bubbleCount--;
                                            startMove(-10, units[activeUnitIndex]);
                                            drawUnitFlag(activeUnitIndex);
                                            playSound(33, 1);
                                            return;
                                        }
                                        showNotice();
                                    }
                                } else if (isTileBlocked(dragStartX + cameraX2, dirtyFlag + cameraY3)) {
                                    computeSlopeDeltas(dragStartX + cameraX2, dirtyFlag + cameraY3);
                                    // The tile is copied out first because the region branch reads
                                    // targetX/targetY again after loadTarget.
                                    int tileCol = targetX;
                                    int tileRow = targetY;
                                    scanRegions(tileCol, tileRow);
                                    if (activeRegion != -1) {
                                        loadTarget();
                                        animFrame = targetX;
                                        animTimer2 = targetY;
                                    } else {
                                        // Without a region the marker sits one column left and two
                                        // rows up from the tapped tile: tapping tile (12, 9) puts
                                        // the marker at (11, 7).
                                        animFrame = tileCol - 1;
                                        animTimer2 = tileRow - 2;
                                    }
                                    projectTile(animFrame, animTimer2);
                                    anchorX = cursorX5;
                                    anchorY = cursorY5;
                                    attackReady = false;
                                    // attackReady is recomputed for the new spot: it is true when
                                    // isBlocked reports the 4x4 area from the marker tile as
                                    // blocked, which then stops placement.
                                    if (true == isBlocked(animFrame, animTimer2, 4, 4)) {
                                        attackReady = true;
                                    }
                                }
                            }
                        } else if (dragUp && canMove) {
                            alerted = true;
                        }
                        // A leftward drag that starts inside the marker arms canMove and clears
                        // the shared flags.
                        if (true == dragLeft) {
                            bucketSizes[0] = anchorX - cameraX2;
                            bucketSizes[1] = anchorY - cameraY3;
                            bucketSizes[2] = anchorX - cameraX2 + offsetX;
                            bucketSizes[3] = anchorY - cameraY3;
                            if (true == isInsideRhombus(dragStartX, dirtyFlag, bucketSizes)) {
                                canMove = true;
                                this.clearFlags();
                            }
                        }
                        if (bubbles[0] != null) {
                            bubbles[0].render(anchorX - cameraX2 + (offsetX >> 1), anchorY - cameraY3);
                        }
                    } else {
                        // Drag mode: the marker follows the pointer; its tile is the pointer tile
                        // shifted by computeOffsetX(4)/computeOffsetY(4) and then clamped by
                        // clampTarget.
                        clampCamera();
                        computeSlopeDeltas(cursorX3 + cameraX2, cursorY3 + cameraY3);
                        animFrame = targetX + computeOffsetX(4);
                        animTimer2 = targetY + computeOffsetY(4);
                        clampTarget(animFrame, animTimer2);
                        animFrame = targetX;
                        animTimer2 = targetY;
                        projectTile(animFrame, animTimer2);
                        anchorX = cursorX5;
                        anchorY = cursorY5;
                        if (bubbles[0] != null) {
                            bubbles[0].render(anchorX - cameraX2 + (offsetX >> 1), anchorY - cameraY3);
                        }
                        // attackReady is re-derived every dragged tick, so placement is blocked
                        // exactly while the 4x4 area under the marker is blocked.
                        attackReady = false;
                        if (true == isBlocked(animFrame, animTimer2, 4, 4)) {
                            attackReady = true;
                        }
                        // Opening a menu ends drag mode and disarms canMove.
                        if (menuOpen == true) {
                            alerted = false;
                            canMove = false;
                        }
                    }
                    return;
                }
                // Any target, selection or hovered tile drops drag mode.
                alerted = false;
                return;
            case 4:
                return;
            case 5:
                // The bubble sits at a fixed screen spot 20 pixels above the bottom edge, at x 98
                // when changedB holds and at x 20 otherwise.
                if (bubbles != null && bubbles[0] != null) {
                    if (changedB == true) {
                        bubbles[0].render(98, Screen.screenHeight - 20);
                    } else {
                        bubbles[0].render(20, Screen.screenHeight - 20);
                    }
                }
                if (stageIntroPending == true) {
                    captionTimer = 10;
                    hintText = lookupText(3077, 3);
                    stageIntroPending = false;
                }
                // Action 5 completes the step; state 6 starts with the header drawn and menu 0
                // opened, which handleInput then serves.
                if (marks == 5) {
                    bubbles[0] = null;
                    gameState2 = 6;
                    this.drawHeader();
                    this.runStage();
                    this.openMenu(0);
                    playSound(24, 1);
                    stageIntroPending = true;
                    return;
                }
                if (hasTarget() != false || touchedUnit != -1) break;
                if (isTileBlocked(cursorX3 + cameraX2, cursorY3 + cameraY3) && advanceReady) {
                    queueMove(cursorX3 + cameraX2, cursorY3 + cameraY3, 0);
                    setViewport(cursorX3 + cameraX2, cursorY3 + cameraY3);
                    return;
                }
                return;
            case 6:
                // targetIndex is reset before handleInput on every tick, so only a choice made on
                // this tick counts, and the step advances only when that choice is 0.
                targetIndex = -1;
                handleInput();
                if (targetIndex == 0) {
                    bubbles[0] = null;
                    gameState2 = 7;
                    this.runStage();
                    return;
                }
                return;
            case 7:
                if (stageIntroPending == true) {
                    captionTimer = 10;
                    hintText = lookupText(3078, 3);
                    stageIntroPending = false;
                }
                if (advanceReady) {
                    if (actionSlot != -1) {
                        int idx2 = 0;
                        while (idx2 < activeUnits.length) {
                            if (activeUnits[idx2] != null && activeUnits[idx2].id == actionSlot) {
                                if (bubbles[idx2] != null) {
                                    // The cost is read from row targetIndex, column 1 of
                                    // unitStats; targetIndex still holds 0 from state 6 because
                                    // nothing resets it until this state ends.
                                    if (canAfford(unitStats[targetIndex][1]) == true) {
                                        // The chosen row is stored on the unit before queueBuild
                                        // so that it is already there when the build is queued.
                                        activeUnits[idx2].slot = targetIndex;
                                        queueBuild(cursorX3 + cameraX2, cursorY3 + cameraY3, 2, activeUnits[idx2].id, targetIndex);
                                        if (isQueued(actionSlot) == true) {
                                            activeUnits[idx2].setStatus(1);
                                            playSound(33, 1);
                                            short cost = unitStats[targetIndex][1];
                                            startMove(-cost, units[activeUnits[idx2].id]);
                                            drawUnitStatus(activeUnits[idx2].id);
                                            bubbles[idx2] = null;
                                            --bubbleCount;
                                        }
                                    } else {
                                        showNotice();
                                    }
                                }
                                break;
                            }
                            ++idx2;
                        }
                    } else if (hasTarget() == false && touchedUnit == -1) {
                        if (isTileBlocked(cursorX3 + cameraX2, cursorY3 + cameraY3)) {
                            queueMove(cursorX3 + cameraX2, cursorY3 + cameraY3, 0);
                            setViewport(cursorX3 + cameraX2, cursorY3 + cameraY3);
                        }
                    }
                }
                for (int idx = 0; idx < activeUnits.length; ++idx) {
                    if (activeUnits[idx] != null && bubbles[idx] != null) {
                        activeUnits[idx].tick();
                        bubbles[idx].render(cursorX5 - cameraX2, cursorY5 - cameraY3);
                    }
                }
                if (bubbleCount <= 0 && allEventsDone()) {
                    // Leaving state 7 clears the menu choice and sets the counter of units[0] to
                    // -1 before state 8 starts.
                    targetIndex = -1;
                    units[0].setCounter(-1);
                    gameState2 = 8;
                    this.runStage();
                    stageIntroPending = true;
                    return;
                }
                return;
            case 8:
                if (stageIntroPending == true) {
                    captionTimer = 10;
                    hintText = lookupText(3079, 3);
                    stageIntroPending = false;
                }
                // selectedUnit and bubbles[0] are dereferenced unconditionally here, so both must
                // be non-null whenever state 8 is active.
                selectedUnit.tick();
                bubbles[0].render(cursorX5 - 10 - cameraX2, cursorY5 - 20 - cameraY3);
                if (advanceReady) {
                    // Tapping the selected unit opens its action menu, sets busy and moves the
                    // camera so the unit sits 26 pixels above the pointer position.
                    if (touchedUnit == selectedUnit.id) {
                        bubbles[0] = null;
                        gameState2 = 9;
                        this.runStage();
                        initActionMenu(selectedUnit.id);
                        busy = true;
                        centerCameraAbovePointer(selectedUnit, 0, -26);
                        return;
                    }
                    if (hasTarget() == false && touchedUnit == -1) {
                        if (isTileBlocked(cursorX3 + cameraX2, cursorY3 + cameraY3)) {
                            queueMove(cursorX3 + cameraX2, cursorY3 + cameraY3, 0);
                            setViewport(cursorX3 + cameraX2, cursorY3 + cameraY3);
                        }
                    } else {
                        // A tap on some other unit or target does nothing in this step.
                        return;
                    }
                }
                return;
            case 9:
                // Once the marker is consumed by the purchase below, the step waits for
                // allEventsDone and then resets the unit's action to 2 before state 10.
                if (bubbles[0] == null) {
                    if (allEventsDone()) {
                        selectedUnit.setAction(2);
                        gameState2 = 10;
                        this.runStage();
                        stageIntroPending = true;
                    }
                } else {
                    selectedUnit.tick();
                    // Offsets from Screen.layout row 2 are doubled, since x * 80 / 40 is exactly
                    // 2x; a layout value of 7 gives 14 pixels.
                    bubbles[0].render(Screen.layout[2][0] * 80 / 40 + cursorX5 - cameraX2, Screen.layout[2][1] * 80 / 40 + cursorY5 - cameraY3);
                }
                if (busy != false) {
                    // Hovering menu tile 4 with autoEndTurn starts a nested hold; while nested, an
                    // input lock or pending command 8 or 1 pauses it, and command 1 is consumed to
                    // -1.
                    if (getHoveredTileIndex() == 4 && isNested() == false && autoEndTurn) {
                        beginNest();
                    }
                    if (isNested()) {
                        if (inputLocked || pendingCommand == 8 || pendingCommand == 1) {
                            if (pendingCommand == 1) {
                                pendingCommand = -1;
                            }
                            return;
                        }
                        // Each free tick counts the nest down; the purchase fires only when
                        // isTopLevel reports that the count is back at the top level.
                        decrementNest();
                        if (isTopLevel() == true) {
                            endNest();
                            // The price comes from column 3 of the unitStats2 row for
                            // units[focusIndex3]'s kind, while the charge and the queued action 4
                            // apply to selectedUnit at its position.
                            int statIndex = findIndexInTableB(units[focusIndex3].kind);
                            if (canAfford(unitStats2[statIndex][3]) == true) {
                                playSound(33, 1);
                                short cost = unitStats2[statIndex][3];
                                startMove(-cost, selectedUnit);
                                selectedUnit.setAction(2);
                                selectedUnit.setFacing(0);
                                queueAction(selectedUnit.posX, selectedUnit.posY, 4, selectedUnit.id);
                                cooldown = -6;
                                bubbles[0] = null;
                                bubbleCount--;
                            } else {
                                showNotice();
                            }
                            return;
                        }
                    }
                }
                // changedB while busy cancels back to state 8; there is no return, so the tap
                // check below still runs on this tick.
                if (changedB == true && busy == true) {
                    if (units[focusIndex3].mode == 2) {
                        units[focusIndex3].setMode2(true);
                    }
                    this.resetFlags();
                    gameState2 = 8;
                    this.runStage();
                }
                // A tap on open ground outside the menu moves the view; when selectedUnit is not
                // queued, the camera is recentred on it and the sequence drops back to state 8.
                if (advanceReady) {
                    if (getHoveredTileIndex() == -1 && hasTarget() == false && touchedUnit == -1) {
                        if (isTileBlocked(cursorX3 + cameraX2, cursorY3 + cameraY3)) {
                            queueMove(cursorX3 + cameraX2, cursorY3 + cameraY3, 0);
                            setViewport(cursorX3 + cameraX2, cursorY3 + cameraY3);
                            if (busy == true) {
                                cooldown = -6;
                            }
                            if (selectedUnit != null && isQueued(selectedUnit.id) == false) {
                                centerCameraOnPointer(selectedUnit);
                                gameState2 = 8;
                                this.runStage();
                            }
                        }
                    } else {
                        return;
                    }
                }
                return;
            case 10:
                if (stageIntroPending == true) {
                    captionTimer = 10;
                    hintText = lookupText(3080, 3);
                    stageIntroPending = false;
                }
                if (bubbles[0] != null) {
                    selectedUnit.tick();
                    bubbles[0].render(cursorX5 - 10 - cameraX2, cursorY5 - 20 - cameraY3);
                }
                if (advanceReady) {
                    // Same flow as state 8, except the bubble is optional and touching the unit
                    // leads to state 11.
                    if (touchedUnit == selectedUnit.id) {
                        bubbles[0] = null;
                        gameState2 = 11;
                        this.runStage();
                        initActionMenu(selectedUnit.id);
                        busy = true;
                        centerCameraAbovePointer(selectedUnit, 0, -26);
                        return;
                    }
                    if (hasTarget() == false && touchedUnit == -1) {
                        if (isTileBlocked(cursorX3 + cameraX2, cursorY3 + cameraY3)) {
                            queueMove(cursorX3 + cameraX2, cursorY3 + cameraY3, 0);
                            setViewport(cursorX3 + cameraX2, cursorY3 + cameraY3);
                        }
                    } else {
                        return;
                    }
                }
                return;
            case 11:
                if (bubbles[0] == null) {
                    // State 11 advances once isQueueEmpty2 reports an empty queue: the hint is
                    // hidden, the unit's item info is shown and the skip flag is cleared.
                    if (isQueueEmpty2()) {
                        gameState2 = 12;
                        this.runStage();
                        hintText = null;
                        showItemInfo(selectedUnit);
                        clearSkip();
                    }
                } else {
                    selectedUnit.tick();
                    bubbles[0].render(Screen.layout[1][0] * 80 / 40 + cursorX5 - cameraX2, Screen.layout[1][1] * 80 / 40 + cursorY5 - cameraY3);
                }
                if (busy != false) {
                    // Same nested hold as state 9, but on menu tile 3 and with no charge: reaching
                    // the top level only consumes the marker.
                    if (getHoveredTileIndex() == 3 && isNested() == false && autoEndTurn) {
                        beginNest();
                    }
                    if (isNested()) {
                        if (inputLocked || pendingCommand == 8 || pendingCommand == 1) {
                            if (pendingCommand == 1) {
                                pendingCommand = -1;
                            }
                            return;
                        }
                        decrementNest();
                        if (isTopLevel() == true) {
                            endNest();
                            cooldown = -6;
                            bubbles[0] = null;
                            bubbleCount--;
                            return;
                        }
                    }
                }
                if (changedB == true && busy == true) {
                    if (units[focusIndex3].mode == 2) {
                        units[focusIndex3].setMode2(true);
                    }
                    this.resetFlags();
                    gameState2 = 10;
                    this.runStage();
                }
                // Unlike state 9, any tap on open ground returns to state 10 whether or not the
                // unit is queued.
                if (advanceReady) {
                    if (getHoveredTileIndex() == -1 && hasTarget() == false && touchedUnit == -1) {
                        if (isTileBlocked(cursorX3 + cameraX2, cursorY3 + cameraY3)) {
                            queueMove(cursorX3 + cameraX2, cursorY3 + cameraY3, 0);
                            setViewport(cursorX3 + cameraX2, cursorY3 + cameraY3);
                            cooldown = -6;
                            gameState2 = 10;
                            this.runStage();
                        }
                    } else {
                        return;
                    }
                }
                return;
            case 12: {
                byte dialogResult;
                // Dialog result 1 confirms: the reward is the table value in column 4 for the
                // unit's kind times its level (15 at level 3 pays 45), credited with a positive
                // startMove before the unit is removed.
                if ((dialogResult = difficulty2) == 1) {
                    finishDialog();
                    int reward = getTableValueB(selectedUnit.kind, 4) * selectedUnit.level;
                    playSound(21, 1);
                    startMove(reward, selectedUnit);
                    removeUnit(selectedUnit.id);
                    tickSlot(2);
                    gameState2 = 14;
                    this.runStage();
                    stageIntroPending = true;
                    return;
                } else if (dialogResult == 2) {
                    finishDialog();
                    selectedUnit.setAction(2);
                    gameState2 = 10;
                    this.runStage();
                    return;
                }
            }
            case 13:
                return;
            case 14:
                if (stageIntroPending == true) {
                    captionTimer = 10;
                    hintText = lookupText(3082, 3);
                    stageIntroPending = false;
                }
                if (advanceReady) {
                    if (actionSlot != -1) {
                        // Same marker loop as state 0, except that the status is set on the
                        // activeUnits entry before the unit status is drawn.
                        for (int idx = 0; idx < activeUnits.length; ++idx) {
                            if (activeUnits[idx] != null && activeUnits[idx].id == actionSlot) {
                                if (bubbles[idx] != null) {
                                    queueAction(cursorX3 + cameraX2, cursorY3 + cameraY3, 3, actionSlot);
                                    if (isQueued(actionSlot) == true) {
                                        activeUnits[idx].setStatus(1);
                                        drawUnitStatus(actionSlot);
                                        bubbles[idx] = null;
                                        bubbleCount--;
                                    }
                                }
                                break;
                            }
                        }
                    } else if (hasTarget() == false && touchedUnit == -1) {
                        if (isTileBlocked(cursorX3 + cameraX2, cursorY3 + cameraY3)) {
                            queueMove(cursorX3 + cameraX2, cursorY3 + cameraY3, 0);
                            setViewport(cursorX3 + cameraX2, cursorY3 + cameraY3);
                        }
                    }
                }
                for (int idx = 0; idx < activeUnits.length; ++idx) {
                    if (activeUnits[idx] != null && bubbles[idx] != null) {
                        activeUnits[idx].tick();
                        bubbles[idx].render(cursorX5 - cameraX2, cursorY5 - cameraY3);
                    }
                }
                if (bubbleCount <= 0 && allEventsDone()) {
                    // bonusStage is set here so that the caption lookup at the top of the method
                    // fires for state 15.
                    gameState2 = 15;
                    bonusStage = 1;
                    this.runStage();
                    stageIntroPending = true;
                    return;
                }
                return;
            case 15:
                if (bubbles != null && bubbles[0] != null) {
                    if (changedB == true) {
                        // The fixed bubble spot uses x 137 when changedB holds and x 20 otherwise,
                        // 20 pixels above the bottom edge.
                        bubbles[0].render(137, Screen.screenHeight - 20);
                    } else {
                        bubbles[0].render(20, Screen.screenHeight - 20);
                    }
                }
                if (stageIntroPending == true) {
                    captionTimer = 10;
                    hintText = lookupText(3083, 3);
                    stageIntroPending = false;
                }
                // Action 6 clears the target and turns autoAim off before handing over to state
                // 16; state 16 reverses both when it finishes.
                if (marks == 6) {
                    this.clearTarget();
                    autoAim = false;
                    bubbles[0] = null;
                    gameState2 = 16;
                    paused3 = true;
                    this.runStage();
                    return;
                }
                if (hasTarget() != false || touchedUnit != -1) break;
                if (isTileBlocked(cursorX3 + cameraX2, cursorY3 + cameraY3) && advanceReady) {
                    queueMove(cursorX3 + cameraX2, cursorY3 + cameraY3, 0);
                    setViewport(cursorX3 + cameraX2, cursorY3 + cameraY3);
                    return;
                }
                return;
            case 16:
                // updateState2 runs every tick; the step waits until endTurnFlag is raised, then
                // sets phase 9 and clears the flag before leaving.
                updateState2();
                if (this.endTurnFlag == true) {
                    phase = 9;
                    endTurnFlag = false;
                } else {
                    return;
                }
                // Returning to state 15 does not raise stageIntroPending, so the previous hint
                // stays in place.
                bubbles[0] = null;
                gameState2 = 15;
                this.runStage();
                autoAim = true;
                this.restoreTarget();
                return;
            case 17:
                // Teardown waits until units[dialogOption] is no longer busy; it nulls bubbles and
                // activeUnits and sets state 100, which no handler uses.
                if (!units[dialogOption].isBusy()) {
                    gameOver2 = false;
                    hasExtra = false;
                    allowInput = false;
                    gameState2 = 100;
                    bubbles = null;
                    activeUnits = null;
                    stageIntroPending = false;
                    hintText = null;
                    player = null;
                    this.clearSlot(3);
                    this.setSpritesVisible(false);
                    gameLoaded = true;
                    this.setState(2);
                    if (units[dialogOption] != null) {
                        this.centerCameraOnPointer(units[dialogOption]);
                        this.tryActivateItem(0);
                    }
                }
                // These two coordData entries are written on every tick of state 17, including the
                // ticks that are still waiting.
                coordData[4][6][2] = 135;
                coordData[4][5][2] = 135;
                return;
        }
    }
}
