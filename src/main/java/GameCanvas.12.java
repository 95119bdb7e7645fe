/*
 * Runs one step of a queue-driven state machine that walks units[0] to a touched point and then
 * performs an action on the touched unit. The stage is kept in hoverState. Stage 0 takes the event
 * at eventHead, converts its touch point to a tile and asks audioPlayer for a path. Stage 1 moves
 * units[0] a few pixels toward the next waypoint, stage 2 starts the action clip and sounds, and
 * stage 3 waits for that clip and then applies the action's effects before dequeuing. The queue is
 * four parallel arrays read at eventHead (touch x, touch y, action code, target unit index), and
 * the walk's path, cursor and next tile are kept in static fields. Each call also recomputes the
 * level's goal focus into focusIndex2 and lastItem.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * A Canvas that also implements Runnable. Nearly all game state is held in static fields shared by
 * every instance, and units[0] is the unit that the event queue moves and animates.
 */
public final class GameCanvas extends Canvas implements Runnable {

    static final int maxIndex;

    private static boolean paused3;

    private static boolean paused4;

    private static boolean dirty;

    private static Sprite hudSprite;

    private static StringBuffer textBuffer;

    private static boolean needsRedraw2;

    private static boolean gameOver2;

    /**
     * All units in play. Index 0 is the one the queue walks, and other indices are reached through
     * angleTable entries. Some action code checks slots for null before use.
     */
    public static Unit[] units;

    private static boolean cursorVisible;

    private static int frameCounter2;

    private static boolean loading;

    private static boolean waiting;

    private static String statusText;

    private boolean dirty3;

    private static boolean active;

    private static boolean animating2;

    private static byte[] saveData;

    private static boolean aiEnabled;

    private static Image backgroundImage;

    private static Sprite backScreen;

    /**
     * Rows indexed by cargo type. Column 4 is the base reward paid when a category-3 unit of
     * variant 4 or 5 is emptied by action 3.
     */
    public static short[][] unitStats;

    public static short[][] unitStats2;

    public static short[][] tileData;

    public static short[][] blockMap;

    /**
     * Rows indexed by level. Column 21 is compared with difficulty3, columns 26 and 30 hold cargo
     * types, and columns 27 and 31 are the thresholds that cellStatesC and cellStatesD must reach.
     */
    private static short[][] unitStats3;

    private static boolean attackReady;

    private static boolean inBattle2;

    private static int cursorRow;

    private static int animFrame;

    private static Menu dialog;

    /**
     * Holds the result of findUnit for the current level's goal; lastItem is set to the same value
     * right after every write here.
     */
    private static int focusIndex2;

    private static int lastItem;

    private static Menu cameraPanel;

    /**
     * Incremented, with alerted2 set, whenever a category-3 unit of variant -1, 0 or 6 is handled
     * while units[0].role is 2.
     */
    private static int actionsLeft;

    private static boolean alerted2;

    /**
     * Receives the step direction through setFacing while units[0] walks, and -1 once a waypoint
     * is reached.
     */
    private static Unit focusUnit;

    /**
     * The unit last entered by action 7; its entry value is passed to startMove.
     */
    private static Unit hoverUnit;

    private static byte difficulty;

    /**
     * Added to a target's screenX to form the third of the four ints that isInsideRhombus tests.
     */
    private static int offsetX;

    private static int animTimer4;

    public static boolean debugMode2;

    /**
     * Exclusive upper bound for tile coordinates. Stage 0 returns early when the converted touch
     * point falls outside 0..mapSize-1.
     */
    public static int mapSize;

    /**
     * Index into hudSprites of the waypoint being walked to. It starts at path length minus 2 and
     * counts down, and any negative value means the walk is over.
     */
    private static int frameIndex;

    /**
     * Copy of the path from audioPlayer, one packed cell per entry, decoded with indexToX and
     * indexToY. It is null when no walk is pending.
     */
    private static short[] hudSprites;

    /**
     * Number of entries in hudSprites. It is 0 when the destination was too near the map edge for
     * a path search.
     */
    private static int bonusTimer2;

    /**
     * Path search used by stage 0: findPath runs the search, then getPath and getPathLength read
     * the result back.
     */
    public static MaskEncoder audioPlayer;

    /**
     * Unit index targeted by the current event, taken from angleTable; -1 means the touch hit no
     * unit. Cancellation checks use activeIndex > 0, so a target of 0 is never cancelled through
     * canTarget.
     */
    private static int activeIndex;

    /**
     * Eight-way direction from units[0] to the touch point, fixed in stage 0 and reused in stage 1
     * to pick the clip for straight steps. Screen y grows downward, so 0 is up, 1 down, 2 left, 3
     * right, 4 up-left, 5 up-right, 6 down-left, 7 down-right, and -1 is an exact hit.
     */
    private static int direction;

    /**
     * Current stage of processEvents, 0 to 3. Every dequeue in the method resets it to 0.
     */
    private static byte hoverState;

    /**
     * Tile x of the next waypoint; leverState holds its y.
     */
    private static int doorState;

    private static int leverState;

    /**
     * Layer-1 cell value read from the next waypoint before units[0] steps onto it. It is written
     * back with setTileBlocked when the step ends or the event is dropped.
     */
    private static int nextDir;

    /**
     * Parity correction subtracted from the final waypoint's x: 2 for an even destination x, 1 for
     * an odd one, because the path is searched on halved coordinates. bridgeState does the same
     * for y.
     */
    private static int gateState;

    private static int bridgeState;

    private static Unit[] enemies;

    public static int[] counters;

    private static Menu player;

    public static int difficulty3;

    private static int[] clipBuffer;

    /**
     * Touch x of each queued event. eventArgs1 holds touch y, eventArgs2 the action code and
     * angleTable the target unit index, all read at eventHead.
     */
    private static int[] eventTypes;

    private static int[] eventArgs1;

    /**
     * Action codes. Codes 0 and 9 walk without running an action, and other codes pick a clip in
     * stage 2 and an effect in stage 3.
     */
    private static int[] eventArgs2;

    /**
     * Target unit index per event, -1 for none. Its length is also the queue size used by the wrap
     * test at the top of processEvents.
     */
    private static int[] angleTable;

    private static int eventHead;

    public static int anchorY2;

    /**
     * Screen point written by projectTileOffset; cursorY5 holds its y.
     */
    public static int cursorX5;

    public static int cursorY5;

    /**
     * Tile point written by computeSlopeDeltas from a touch position; targetY holds its y.
     */
    public static int targetX;

    public static int targetY;

    /**
     * Horizontal dead zone in pixels around units[0].screenX when classifying a touch as left or
     * right. friction is the matching vertical dead zone.
     */
    public static int gravity;

    public static int friction;

    /**
     * Per-level value. A value of 4 enables markGoal on action 2 and, on level 35, focus on
     * findUnit(9, 36).
     */
    public static int[] buildingIds;

    /**
     * Per-level progress compared with unitStats3 column 27; cellStatesD is compared with column
     * 31.
     */
    public static int[] cellStatesC;

    private static int[] cellStatesD;

    /**
     * Index into the per-level arrays. The goal checks treat it as 0 to 35.
     */
    public static int currentLevel;

    /**
     * Set to null, with pendingAction set to -1, after action 1 on level 1 or action 2 on level 2
     * when difficulty3 is 2.
     */
    private static Menu pointer;

    private static int pendingAction;

    /**
     * Bit mask indexed by cargo type. Action 2 on a kind-5 unit clears that type's bit while
     * isGameOver() holds, and clearing the last bit calls tickSlot(17).
     */
    private static int dailyBonus;

    /**
     * Returns at once while paused3 is set, so no stage advances and nothing is dequeued. Each
     * call does at most one stage's work, and most stages return right after setting the next
     * hoverState. An event that is not cancelled therefore needs at least four calls.
     */
    private void processEvents() {
        if (paused3) {
            return;
        }
        // Drops a pending plain move (code 0) when another event waits behind it. Because && binds
        // tighter than ||, the first clause covers a head before the last slot and the second
        // covers the last slot followed by slot 0. Example with 8 slots and eventHead 3: code 0 at
        // slot 3 and code 2 at slot 4 trigger the drop.
        if (eventHead <= angleTable.length - 2 && 0 == eventArgs2[eventHead] && eventArgs2[eventHead + 1] >= 0 || 0 == eventArgs2[angleTable.length - 1] && eventArgs2[0] >= 0) {
            // Writes the saved layer-1 value back at the waypoint being approached and then at
            // units[0]'s tile, so the abandoned walk leaves its cells with nextDir.
            if (hudSprites != null && hudSprites.length > 0 && frameIndex >= 0) {
                doorState = indexToX(hudSprites[frameIndex]);
                leverState = indexToY(hudSprites[frameIndex]);
                setTileBlocked(doorState, leverState, nextDir);
            }

            setTileBlocked(units[0].tileX, units[0].tileY, nextDir);
            dequeueEvent();
            hoverState = 0;
        }

        // Goal focus for levels whose goal needs the column-27 threshold on cellStatesC, plus the
        // column-31 threshold on cellStatesD for levels 25 and 33. When the goal is met, focus
        // goes to findUnit(9, 33), findUnit(9, 35) or initFocus(34). After initFocus, lastItem is
        // copied from focusIndex2 as initFocus left it.
        if ((currentLevel == 0 || currentLevel == 3 || currentLevel == 23 || currentLevel == 10) && cellStatesC[currentLevel] >= unitStats3[currentLevel][27]) {
            int index = findUnit((byte)9, 33);
            focusIndex2 = index;
            lastItem = focusIndex2;
        } else if (currentLevel == 25 && cellStatesC[currentLevel] >= unitStats3[currentLevel][27] && cellStatesD[currentLevel] >= unitStats3[currentLevel][31]) {
            int index = findUnit((byte)9, 35);
            focusIndex2 = index;
            lastItem = focusIndex2;
        } else if (currentLevel == 33 && cellStatesC[currentLevel] >= unitStats3[currentLevel][27] && cellStatesD[currentLevel] >= unitStats3[currentLevel][31]) {
            int index = findUnit((byte)9, 33);
            focusIndex2 = index;
            lastItem = focusIndex2;
        } else if (currentLevel == 19 || currentLevel == 34 || currentLevel == 26 || currentLevel == 8) {
            if (cellStatesC[currentLevel] >= unitStats3[currentLevel][27]) {
                initFocus(34);
                lastItem = focusIndex2;
            }
        }

        // Runs on every call and can overwrite the block above. Levels 1, 2, 5, 7, 12, 28, 30 and
        // 31 fall to the final else and get findUnit(9, 33). Level 4 gets 36, and the listed
        // groups get 34, 35 or 36, with level 35 only when buildingIds[35] is 4. Any other level,
        // such as 0, keeps whatever the block above set.
        if (currentLevel == 4) {
            int index = findUnit((byte)9, 36);
            focusIndex2 = index;
            lastItem = focusIndex2;
        } else if (currentLevel != 1 && currentLevel != 2 && currentLevel != 5 && currentLevel != 7 && currentLevel != 12 && currentLevel != 28 && currentLevel != 30 && currentLevel != 31) {
            if (currentLevel == 6 || currentLevel == 9 || currentLevel == 13 || currentLevel == 15 || currentLevel == 16 || currentLevel == 27 || currentLevel == 32) {
                int index = findUnit((byte)9, 34);
                focusIndex2 = index;
                lastItem = focusIndex2;
            } else if (currentLevel == 11 || currentLevel == 21) {
                int index = findUnit((byte)9, 35);
                focusIndex2 = index;
                lastItem = focusIndex2;
            } else if (currentLevel == 14 || currentLevel == 20 || currentLevel == 24 || currentLevel == 29) {
                int index = findUnit((byte)9, 36);
                focusIndex2 = index;
                lastItem = focusIndex2;
            } else if (currentLevel == 35 && buildingIds[currentLevel] == 4) {
                int index = findUnit((byte)9, 36);
                focusIndex2 = index;
                lastItem = focusIndex2;
            }
        } else {
            int index = findUnit((byte)9, 33);
            focusIndex2 = index;
            lastItem = focusIndex2;
        }

        switch(hoverState) {
            case 0:
                // Stage 0 plans the walk for the event at eventHead. An empty queue only breaks
                // out of the switch.
                if (!isQueueEmpty2()) {
                    // get next event from queue
                    int destX = eventTypes[eventHead];
                    int destY = eventArgs1[eventHead];
                    // Converts the touch point to a tile point in targetX and targetY.
                    computeSlopeDeltas(destX, destY);
                    destX = targetX;
                    destY = targetY;

                    // target outside the map: nothing to do
                    if (destX < 0 || destY < 0 || destX >= mapSize || destY >= mapSize) {
                        // Returns without dequeuing, so the same event is tried again on the next
                        // call.
                        return;
                    } else {
                        activeIndex = angleTable[eventHead];
                        if (activeIndex != -1) { // target unit
                            // A category-3 target is walked to the tile 3 right and 2 down of its
                            // own tile. Any other target calls aimAt with the action code, and the
                            // destination is then read back from targetX and targetY.
                            if (units[activeIndex].category == 3) {
                                destX = units[activeIndex].tileX + 3;
                                destY = units[activeIndex].tileY + 2;
                            } else {
                                units[activeIndex].aimAt(eventArgs2[eventHead]);
                                destX = targetX;
                                destY = targetY;
                            }
                        }

                        // direction from the player to the touched point
                        int touchX = eventTypes[eventHead];
                        int touchY = eventArgs1[eventHead];
                        // Example: units[0] at screen (100,100) with gravity and friction 10. A
                        // touch at (120,95) is past 110 on x and within 90..110 on y, giving 3. A
                        // touch at (105,101) is inside the x dead zone and below the unit, giving
                        // 1.
                        if (touchX > units[0].screenX + gravity) {
                            if (touchY > units[0].screenY + friction) {
                                direction = 7;
                            } else if (touchY < units[0].screenY - friction) {
                                direction = 5;
                            } else {
                                direction = 3;
                            }
                        } else if (touchX < units[0].screenX - gravity) {
                            if (touchY > units[0].screenY + friction) {
                                direction = 6;
                            } else if (touchY < units[0].screenY - friction) {
                                direction = 4;
                            } else {
                                direction = 2;
                            }
                        } else {
                            if (touchY > units[0].screenY) {
                                direction = 1;
                            } else if (touchY < units[0].screenY) {
                                direction = 0;
                            } else if (touchX < units[0].screenX) {
                                direction = 2;
                            } else if (touchX > units[0].screenX) {
                                direction = 3;
                            } else {
                                direction = -1;
                            }
                        }

                        int[] isoRhombus;
                        int tmpX;
                        // A kind-5 target is walked to tile +3,+2 only when both the touch point
                        // and its tile's projected screen point pass isInsideRhombus. The four
                        // ints tested are built from the target's screen position and offsetX.
                        if (activeIndex >= 0) {
                            isoRhombus = new int[]{units[activeIndex].screenX, units[activeIndex].screenY,
                                    units[activeIndex].screenX + offsetX, units[activeIndex].screenY};

                            projectTileOffset(units[activeIndex].tileX, units[activeIndex].tileY);
                            touchX = cursorX5;
                            touchY = cursorY5;
                            if (5 == units[activeIndex].kind && true == isInsideRhombus(eventTypes[eventHead], eventArgs1[eventHead], isoRhombus) && true == isInsideRhombus(touchX, touchY, isoRhombus)) {
                                destX = units[activeIndex].tileX + 3;
                                destY = units[activeIndex].tileY + 2;
                            }
                        }

                        tmpX = units[0].tileX;
                        int startY = units[0].tileY;

                        // Find path between units position and targeted position
                        if (destX > 1 && destY < 47 && destY > 1 && destX < 47) {
                            audioPlayer.findPath(tmpX >> 1, startY >> 1, 1, destX + 2 >> 1, destY + 2 >> 1);
                            gateState = 2 - destX % 2;
                            bridgeState = 2 - destY % 2;
                            short[] path = audioPlayer.getPath();
                            bonusTimer2 = audioPlayer.getPathLength();
                            // Copies getPath's entries into a fresh array sized by getPathLength,
                            // which the walk then reads over many later calls.
                            hudSprites = new short[bonusTimer2];

                            for(tmpX = 0; tmpX < bonusTimer2; ++tmpX) {
                                hudSprites[tmpX] = path[tmpX];
                            }
                        } else {
                            bonusTimer2 = 0;
                        }

                        // Starts at the second-to-last entry and counts toward 0, so the last
                        // entry is never a waypoint. A path of length 1 gives -1 and an empty one
                        // gives -2; both reach the frameIndex < 0 branch on the first stage-1
                        // call.
                        frameIndex = bonusTimer2 - 2;
                        // Cancels the event when the target does not accept this action. units[0]
                        // is steered to its current facing, the event is dequeued, and the machine
                        // returns to stage 0 before any step is taken.
                        if (activeIndex > 0 && !canTarget(eventArgs2[eventHead], units[activeIndex])) {
                            steerPlayer(units[0].getDirection(0));
                            dequeueEvent();
                            hoverState = 0;
                            return;
                        } else {
                            if (frameIndex >= 0 && hudSprites != null && bonusTimer2 > 0) {
                                // Clears the value 2 on units[0]'s tile as it leaves. The value is
                                // written again at the tile where the walk ends.
                                if (2 == getCell(units[0].tileX, units[0].tileY, 1)) {
                                    setTileBlocked(units[0].tileX, units[0].tileY, 0);
                                }
                                doorState = indexToX(hudSprites[frameIndex]);
                                leverState = indexToY(hudSprites[frameIndex]);
                                // Only the final waypoint gets the parity correction.
                                if (frameIndex == 0) {
                                    doorState -= gateState;
                                    leverState -= bridgeState;
                                }
                                // Saves the waypoint's layer-1 value before units[0] enters it.
                                nextDir = getCell(doorState, leverState, 1);
                            }

                            hoverState = 1;
                            return;
                        }
                    }
                }
                break;
            case 1:
                // Stage 1 makes one movement step toward the current waypoint, whose screen point
                // comes from projectTileOffset.
                if (frameIndex >= 0 && hudSprites != null && bonusTimer2 > 0) {
                    projectTileOffset(doorState, leverState);
                    int cameraFront = cursorX5;
                    int cameraBack = cursorY5;
                    // Eight-way direction of this step, with no dead zone, using the same codes as
                    // direction.
                    int moveDir;
                    if (cameraFront > units[0].screenX) {
                        if (cameraBack > units[0].screenY) {
                            moveDir = 7;
                        } else if (cameraBack < units[0].screenY) {
                            moveDir = 5;
                        } else {
                            moveDir = 3;
                        }
                    } else if (cameraFront < units[0].screenX) {
                        if (cameraBack > units[0].screenY) {
                            moveDir = 6;
                        } else if (cameraBack < units[0].screenY) {
                            moveDir = 4;
                        } else {
                            moveDir = 2;
                        }
                    } else {
                        if (cameraBack > units[0].screenY) {
                            moveDir = 1;
                        } else if (cameraBack < units[0].screenY) {
                            moveDir = 0;
                        } else {
                            moveDir = -1;
                        }
                    }

                    focusUnit.setFacing(moveDir);
                    int dir = moveDir;
                    // Picks the movement clip, 4 to 7. Diagonal steps map to fixed clips: 4 to 6,
                    // 5 to 7, 6 to 4, 7 to 5. A straight step reuses the clip of a diagonal touch
                    // direction from stage 0. When the touch was straight too, the clip follows
                    // units[0]'s facing: a left step with facing 5 plays 4, and with facing 7
                    // plays 6. Other combinations leave the clip unchanged.
                    switch(dir) {
                        case 2:
                            if (6 == direction) {
                                units[0].setAnimation(0, 4, -1);
                            } else if (4 == direction) {
                                units[0].setAnimation(0, 6, -1);
                            } else if (2 == direction) {
                                if (5 == units[0].getDirection(0) || 1 == units[0].getDirection(0) || 4 == units[0].getDirection(0) || 0 == units[0].getDirection(0)) {
                                    units[0].setAnimation(0, 4, -1);
                                } else if (7 == units[0].getDirection(0) || 3 == units[0].getDirection(0) || 6 == units[0].getDirection(0) || 2 == units[0].getDirection(0)) {
                                    units[0].setAnimation(0, 6, -1);
                                }
                            }
                            break;
                        case 3:
                            if (7 == direction) {
                                units[0].setAnimation(0, 5, -1);
                            } else if (5 == direction) {
                                units[0].setAnimation(0, 7, -1);
                            } else if (3 == direction) {
                                if (5 == units[0].getDirection(0) || 1 == units[0].getDirection(0) || 4 == units[0].getDirection(0) || 0 == units[0].getDirection(0)) {
                                    units[0].setAnimation(0, 5, -1);
                                } else if (7 == units[0].getDirection(0) || 3 == units[0].getDirection(0) || 6 == units[0].getDirection(0) || 2 == units[0].getDirection(0)) {
                                    units[0].setAnimation(0, 7, -1);
                                }
                            }
                            break;
                        case 4:
                            units[0].setAnimation(0, 6, -1);
                            break;
                        case 5:
                            units[0].setAnimation(0, 7, -1);
                            break;
                        case 6:
                            units[0].setAnimation(0, 4, -1);
                            break;
                        case 7:
                            units[0].setAnimation(0, 5, -1);
                            break;
                        case 0:
                            if (4 == direction) {
                                units[0].setAnimation(0, 6, -1);
                            } else if (5 == direction) {
                                units[0].setAnimation(0, 7, -1);
                            } else if (0 == direction) {
                                if (4 == units[0].getDirection(0) || 0 == units[0].getDirection(0) || 6 == units[0].getDirection(0) || 2 == units[0].getDirection(0)) {
                                    units[0].setAnimation(0, 6, -1);
                                } else if (5 == units[0].getDirection(0) || 1 == units[0].getDirection(0) || 7 == units[0].getDirection(0) || 3 == units[0].getDirection(0)) {
                                    units[0].setAnimation(0, 7, -1);
                                }
                            }
                            break;
                        case 1:
                            if (6 == direction) {
                                units[0].setAnimation(0, 4, -1);
                            } else if (7 == direction) {
                                units[0].setAnimation(0, 5, -1);
                            } else if (1 == direction) {
                                if (4 == units[0].getDirection(0) || 0 == units[0].getDirection(0) || 6 == units[0].getDirection(0) || 2 == units[0].getDirection(0)) {
                                    units[0].setAnimation(0, 4, -1);
                                } else if (5 == units[0].getDirection(0) || 1 == units[0].getDirection(0) || 7 == units[0].getDirection(0) || 3 == units[0].getDirection(0)) {
                                    units[0].setAnimation(0, 5, -1);
                                }
                            }
                    }

                    int destX = cameraFront;
                    int destY = cameraBack;

                    // Offsets from units[0] to the waypoint; cameraBack is reused to hold the y
                    // offset.
                    int tmp = cameraFront - units[0].screenX;
                    cameraBack = cameraBack - units[0].screenY;

                    // Sign of each offset, with 0 counted as positive, so multiplying by it gives
                    // the distance.
                    int signX = tmp < 0 ? -1 : 1;
                    int signY = cameraBack < 0 ? -1 : 1;

                    // move at most 3 pixels per axis each step
                    if (tmp * signX <= 3) {
                        units[0].screenX = destX;
                    } else {
                        units[0].screenX += signX * 3;
                    }

                    // Example: a dx of -7 moves -3, then -3 again at -4, then snaps at -1, so the
                    // unit lands exactly on the waypoint. A dx of 0 gives sign 1 and snaps at
                    // once.
                    if (cameraBack * signY <= 3) {
                        units[0].screenY = destY;
                    } else {
                        units[0].screenY += signY * 3;
                    }

                    // On arrival, units[0] takes the waypoint's tile, the saved value is written
                    // back there and the cursor moves to the next entry.
                    if (units[0].screenX == destX && units[0].screenY == destY) {
                        focusUnit.setFacing(-1);
                        units[0].setTile(doorState, leverState);
                        setTileBlocked(doorState, leverState, nextDir);

                        --frameIndex;
                        // The same cancellation check as in stage 0, repeated at every waypoint,
                        // so a target that stops accepting the action ends the walk early.
                        if (activeIndex > 0 && !canTarget(eventArgs2[eventHead], units[activeIndex])) {
                            steerPlayer(units[0].getDirection(0));
                            dequeueEvent();
                            hoverState = 0;
                            return;
                        } else {
                            // Writes the old nextDir at units[0]'s tile once more, then loads the
                            // next waypoint and saves its layer-1 value.
                            if (frameIndex >= 0) {
                                setTileBlocked(units[0].tileX, units[0].tileY, nextDir);
                                doorState = indexToX(hudSprites[frameIndex]);
                                leverState = indexToY(hudSprites[frameIndex]);
                                if (frameIndex == 0) {
                                    doorState -= gateState;
                                    leverState -= bridgeState;
                                }

                                nextDir = getCell(doorState, leverState, 1);
                            }
                        }
                    }
                }
                // The walk has finished or never started. A plain move closes the menu here,
                // because stages 2 and 3 do nothing more for code 0. units[0]'s tile is set to 2
                // if its layer-1 value is 0.
                if (frameIndex < 0) {
                    if (0 == eventArgs2[eventHead]) {
                        closeMenu();
                    }

                    if (0 == getCell(units[0].tileX, units[0].tileY, 1)) {
                        setTileBlocked(units[0].tileX, units[0].tileY, 2);
                    }

                    // Resets the path state, so the check at the top of processEvents and stage 1
                    // find nothing left to walk.
                    frameIndex = -1;
                    hudSprites = null;
                    bonusTimer2 = 0;
                    hoverState = 2;
                    return;
                }
                // Still walking, so processEvents stays in stage 1.
                break;
            case 2:
                // Stage 2 starts the action. Codes map to clips: 0 to 0, 1 to 9, 2, 4 and 13 to 8,
                // 3 and 19 to 10, 5 to 14, 6 to 13, 7 to 11. Code 8 gives 12 if the target's mode
                // is 3 and 11 otherwise, and any other code gives -1.
                int head = eventHead;
                int eventTarget = angleTable[eventHead];

                int playAnim;
                switch(eventArgs2[head]) {
                    case 0:
                        playAnim = 0;
                        break;
                    case 1:
                        playAnim = 9;
                        break;
                    case 2:
                    case 13:
                        playAnim = 8;
                        break;
                    case 3:
                    case 19:
                        playAnim = 10;
                        break;
                    case 4:
                        playAnim = 8;
                        break;
                    case 5:
                        playAnim = 14;
                        break;
                    case 6:
                        playAnim = 13;
                        break;
                    case 7:
                        playAnim = 11;
                        break;
                    case 8:
                        // Bounds the target index to 0..159 and checks the slot for null before
                        // reading mode.
                        if (eventTarget >= 0 && eventTarget < 160 && units[eventTarget] != null && units[eventTarget].mode == 3) {
                            playAnim = 12;
                        } else {
                            playAnim = 11;
                        }
                        break;
                    default:
                        playAnim = -1;
                }

                // Codes 0 and 9 carry no action. units[0] only turns to its current facing, and
                // stage 3 then dequeues them at once.
                if (0 != eventArgs2[eventHead] && 9 != eventArgs2[eventHead]) {
                    if (activeIndex > 0 && !canTarget(eventArgs2[eventHead], units[activeIndex])) {
                        steerPlayer(units[0].getDirection(0));
                        dequeueEvent();
                        hoverState = 0;
                        return;
                    }

                    // Passes 1 as the third argument, where the walking clips pass -1. Stage 3
                    // waits on this clip's isFinished.
                    units[0].setAnimation(0, playAnim, 1);
                    // Sounds: 31 for action 6, 29 for action 2 on a kind-5 unit, and for a
                    // category-3 target 27 on variants -1, 0 and 6, or 22 on variants 4 and 5
                    // under action 3. Both checks can play a sound for the same event.
                    if (activeIndex >= 0) {
                        int targetIndex = activeIndex;
                        switch(eventArgs2[head]) {
                            case 6:
                                playSound(31, 1);
                                break;
                            case 2:
                                if (units[targetIndex] != null && 5 == units[targetIndex].kind) {
                                    playSound(29, 1);
                                }
                        }

                        if (units[targetIndex] != null && 3 == units[targetIndex].category) {
                            switch(units[targetIndex].variant) {
                                case -1:
                                    playSound(27, 1);
                                    break;
                                case 0:
                                    playSound(27, 1);
                                    break;
                                case 4:
                                    if (eventArgs2[head] == 3) {
                                        playSound(22, 1);
                                    }
                                    break;
                                case 5:
                                    if (eventArgs2[head] == 3) {
                                        playSound(22, 1);
                                    }
                                    break;
                                case 6:
                                    playSound(27, 1);
                            }
                        }
                    }
                } else {
                    steerPlayer(units[0].getDirection(0));
                }

                // Always moves on to stage 3, including after a code-0 or code-9 event.
                hoverState = 3;
                return;
            case 3:
                // Stage 3 applies the action once units[0]'s clip has finished. Until then, each
                // call reaches the end of the method with nothing changed.
                if (0 != eventArgs2[eventHead] && 9 != eventArgs2[eventHead]) {
                    boolean animDone = units[0].animations[0].isFinished();
                    if (true == animDone) {
                        int value;
                        // Effects need a target unit. With activeIndex at -1, only the final clip
                        // and the dequeue below run.
                        if (activeIndex >= 0) {
                            // For action 4, a target with status 1 gets its nextAction queued,
                            // then action 3, and is started with delay and lastTime reset.
                            // Otherwise a unit whose getActorKind is 0 calls spawnTrail with 1 and
                            // gains a rank only below 10 (9 becomes 10, 10 stays). Its stats and
                            // rest are then reset before the same queueing.
                            if (eventArgs2[eventHead] == 4) {
                                if (units[activeIndex].status == 1) {
                                    units[activeIndex].queueAction(units[activeIndex].nextAction);
                                    units[activeIndex].queueAction(3);
                                    units[activeIndex].startAction();
                                    units[activeIndex].setDelay(0);
                                    units[activeIndex].lastTime = 0L;
                                } else if (getActorKind(activeIndex) == 0) {
                                    spawnTrail(1, units[activeIndex]);
                                    if (units[activeIndex].rank < 10) {
                                        units[activeIndex].raiseRank();
                                    }

                                    units[activeIndex].updateStats();
                                    units[activeIndex].setRest(0);
                                    units[activeIndex].queueAction(units[activeIndex].nextAction);
                                    units[activeIndex].queueAction(3);
                                    units[activeIndex].startAction();
                                }

                                // On levels 12, 9, 31 and 35, when difficulty3 equals the level's
                                // column 21, the target also calls triggerStep with the level and
                                // code 4 and is marked done.
                                if ((currentLevel == 12 || currentLevel == 9 || currentLevel == 31 || currentLevel == 35) && difficulty3 == unitStats3[currentLevel][21]) {
                                    triggerStep(currentLevel, units[activeIndex], 4);
                                    units[activeIndex].setDone(true);
                                }

                                tickSlot(3);
                            } else {
                                // The other actions: 5 calls spawnTrail with 10 and sets flag bit
                                // 2. Codes 2 and 1 call spawnTrail with 1 and triggerStep with ids
                                // 2 and 18 or 1 and 17. Code 6 triggers step 29 and collects, and
                                // 7 enters the unit and starts a move with its entry value. Code 8
                                // empties a unit of actor kind 2.
                                if (eventArgs2[eventHead] == 5) {
                                    spawnTrail(10, units[activeIndex]);
                                    units[activeIndex].flags |= 2;
                                } else if (eventArgs2[eventHead] == 2) {
                                    spawnTrail(1, units[activeIndex]);

                                    triggerStep(2, units[activeIndex], 2);
                                    triggerStep(18, units[activeIndex], 2);
                                    // On level 2 with difficulty3 at 2, the target is marked done
                                    // and pointer and pendingAction are cleared.
                                    if (currentLevel == 2 && difficulty3 == 2) {
                                        units[activeIndex].setDone(true);
                                        if (currentLevel == 2) {
                                            pointer = null;
                                            pendingAction = -1;
                                        }
                                    }

                                    // currentLevel is checked against 0..35 before buildingIds is
                                    // indexed.
                                    if (currentLevel >= 0 && currentLevel < 36 && buildingIds[currentLevel] == 4 && unitStats3[currentLevel][21] == difficulty3) {
                                        units[activeIndex].markGoal(currentLevel);
                                    }
                                } else if (eventArgs2[eventHead] == 1) {
                                    spawnTrail(1, units[activeIndex]);

                                    triggerStep(1, units[activeIndex], 1);
                                    triggerStep(17, units[activeIndex], 1);
                                    if (currentLevel == 1 && difficulty3 == 2) {
                                        pointer = null;
                                        pendingAction = -1;
                                    }
                                } else if (eventArgs2[eventHead] == 6) {
                                    triggerStep(29, units[activeIndex], 6);
                                    spawnTrail(1, units[activeIndex]);

                                    units[activeIndex].collect();
                                    tickSlot(6);
                                    units[activeIndex].resetPhase(0);
                                } else if (eventArgs2[eventHead] == 7) {
                                    drawUnitParts(activeIndex);
                                    spawnTrail(1, units[activeIndex]);
                                    playSound(21, 1);
                                    (hoverUnit = units[activeIndex]).enter();

                                    value = hoverUnit.getEntryValue();
                                    // hoverUnit keeps the entered unit after this event ends.
                                    startMove(value, hoverUnit);
                                } else if (eventArgs2[eventHead] == 8) {
                                    if (getActorKind(activeIndex) == 2) {
                                        spawnTrail(1, units[activeIndex]);

                                        playSound(21, 1);
                                        Unit u = units[activeIndex];
                                        // A stored value of 0 or less starts no move, but the
                                        // store is emptied either way.
                                        int lvl = u.getStoredValue();
                                        if (lvl > 0) {
                                            startMove(lvl, u);
                                        }

                                        u.emptyStore();
                                        drawUnitBodies(activeIndex);
                                        triggerStep(11, units[activeIndex], 8);
                                        triggerStep(14, units[activeIndex], 8);
                                        tickSlot(7);
                                        units[activeIndex].resetPhase(0);
                                    }
                                }

                                // Only code 13 changes anything here: it sets the target's
                                // condition to 2.
                                if (eventArgs2[eventHead] != 3) {
                                    if (eventArgs2[eventHead] == 13) {
                                        units[activeIndex].setCondition(2);
                                    }
                                }
                            }

                            // For action 2 on a kind-5 unit, its cargoType selects the animation
                            // and frame to play, and its cargo amount is zeroed.
                            if (units[activeIndex] != null && 5 == units[activeIndex].kind) {
                                if (2 == eventArgs2[eventHead]) {
                                    value = units[activeIndex].cargoType;
                                    units[activeIndex].cargoAmount = 0;
                                    units[activeIndex].setState((byte)3);
                                    units[activeIndex].playAnimation(Unit.animationFor(value), Unit.frameFor(value), 0, 0L);
                                    drawUnitFlag(activeIndex);
                                    // Short-circuit order matters: the bit is cleared only while
                                    // isGameOver() holds and dailyBonus is non-zero. Example:
                                    // dailyBonus 0b101 and cargoType 2 leave 0b001 and no tick. A
                                    // later cargoType 0 clears it to 0 and calls tickSlot(17).
                                    if (isGameOver() && (0 != dailyBonus && (dailyBonus &= ~(1 << value)) == 0)) {
                                        tickSlot(17);
                                    }
                                }
                            }

                            // Category-3 targets are reset to phase 0 and then handled by variant.
                            // Variants -1, 0 and 6 also raise actionsLeft when units[0].role is 2.
                            // Variant 1 does not call tickSlot.
                            if (units[activeIndex] != null && 3 == units[activeIndex].category) {
                                units[activeIndex].resetPhase(0);
                                switch(units[activeIndex].variant) {
                                    case -1:
                                        drawUnitFlag(activeIndex);
                                        units[activeIndex].animations[0].play(1, -1);
                                        units[activeIndex].setState((byte)1);
                                        tickSlot(0);
                                        if (units[0].role == 2) {
                                            ++actionsLeft;
                                            alerted2 = true;
                                        }
                                        break;
                                    case 0:
                                        if (units[0].role == 2) {
                                            ++actionsLeft;
                                            alerted2 = true;
                                        }

                                        drawUnitFlag(activeIndex);
                                        units[activeIndex].setState((byte)1);
                                        units[activeIndex].animations[0].play(1, -1);
                                        units[activeIndex].setWait(0);
                                        tickSlot(0);
                                        break;
                                    case 1:
                                        drawUnitStatus(activeIndex);
                                        units[activeIndex].setState((byte)1);
                                        units[activeIndex].animations[0].play(1, -1);
                                        units[activeIndex].setWait(0);
                                        break;
                                    case 4:
                                        drawUnitStatus(activeIndex);
                                        // Only action 3 pays out. A move with the unit's yield
                                        // starts when difficulty3 is 1 or matchesTrigger fails.
                                        // spawnTrail gets the cargo type's column-4 reward,
                                        // doubled by the shift when bonus is set, so 15 becomes
                                        // 30.
                                        if (eventArgs2[eventHead] == 3) {
                                            playSound(21, 1);
                                            if (difficulty3 == 1 || !matchesTrigger(units[activeIndex], currentLevel)) {
                                                value = units[activeIndex].getYield();
                                                startMove(value, units[activeIndex]);
                                            }

                                            int reward = unitStats[units[activeIndex].cargoType][4];
                                            if (units[activeIndex].bonus) {
                                                reward <<= 1;
                                            }

                                            spawnTrail(reward, units[activeIndex]);
                                        }

                                        // Empties the unit and records the delivery.
                                        // incrementCounter and the goal checks below read
                                        // cargoType, so it is cleared only at the end of this
                                        // case.
                                        units[activeIndex].setState((byte)0);
                                        units[activeIndex].setWait(0);
                                        units[activeIndex].cargoAmount = 0;
                                        units[activeIndex].bonus = false;
                                        units[activeIndex].animations[0].play(0, -1);
                                        incrementCounter(units[activeIndex].cargoType);
                                        tickSlot(1);
                                        // Calls triggerStep with code 3 for each listed step id;
                                        // variant 5 uses the same list.
                                        triggerStep(0, units[activeIndex], 3);
                                        triggerStep(3, units[activeIndex], 3);
                                        triggerStep(4, units[activeIndex], 3);
                                        triggerStep(6, units[activeIndex], 3);
                                        triggerStep(8, units[activeIndex], 3);
                                        triggerStep(10, units[activeIndex], 3);
                                        triggerStep(12, units[activeIndex], 3);
                                        triggerStep(15, units[activeIndex], 3);
                                        triggerStep(19, units[activeIndex], 3);
                                        triggerStep(20, units[activeIndex], 3);
                                        triggerStep(22, units[activeIndex], 3);
                                        triggerStep(23, units[activeIndex], 3);
                                        triggerStep(24, units[activeIndex], 3);
                                        triggerStep(25, units[activeIndex], 3);
                                        triggerStep(26, units[activeIndex], 3);
                                        triggerStep(27, units[activeIndex], 3);
                                        triggerStep(30, units[activeIndex], 3);
                                        triggerStep(33, units[activeIndex], 3);
                                        triggerStep(34, units[activeIndex], 3);

                                        // The same goal test as at the top of processEvents,
                                        // limited to delivering the level's column-26 cargo (or
                                        // column 30 on levels 25 and 33). It is written as a
                                        // negated first branch, so the else holds the case for
                                        // levels 0, 3, 23 and 10.
                                        if ((currentLevel != 0 && currentLevel != 3 && currentLevel != 23 && currentLevel != 10)
                                                || units[activeIndex].cargoType != unitStats3[currentLevel][26] || cellStatesC[currentLevel] < unitStats3[currentLevel][27]) {
                                            if (currentLevel == 25 && (units[activeIndex].cargoType == unitStats3[currentLevel][26] || units[activeIndex].cargoType == unitStats3[currentLevel][30])
                                                    && cellStatesC[currentLevel] >= unitStats3[currentLevel][27] && cellStatesD[currentLevel] >= unitStats3[currentLevel][31]) {
                                                value = findUnit((byte)9, 35);
                                                focusIndex2 = value;
                                                lastItem = focusIndex2;
                                            } else if (currentLevel == 33 && (units[activeIndex].cargoType == unitStats3[currentLevel][26] || units[activeIndex].cargoType == unitStats3[currentLevel][30])
                                                && cellStatesC[currentLevel] >= unitStats3[currentLevel][27] && cellStatesD[currentLevel] >= unitStats3[currentLevel][31]) {
                                                value = findUnit((byte)9, 33);
                                                focusIndex2 = value;
                                                lastItem = focusIndex2;
                                            } else if ((currentLevel == 19 || currentLevel == 34 || currentLevel == 26 || currentLevel == 8)
                                                && (units[activeIndex].cargoType == unitStats3[currentLevel][26]) && cellStatesC[currentLevel] >= unitStats3[currentLevel][27]) {
                                                initFocus(34);
                                                lastItem = focusIndex2;
                                            }
                                        } else {
                                            value = findUnit((byte)9, 33);
                                            focusIndex2 = value;
                                            lastItem = focusIndex2;
                                        }

                                        // Cleared last because the reward, the counter and the
                                        // goal checks above all read it.
                                        units[activeIndex].cargoType = -1;
                                        break;
                                    case 5:
                                        // Variant 5 matches variant 4 except that the clip plays
                                        // before setWait, and its goal test is written as a plain
                                        // if/else chain.
                                        drawUnitStatus(activeIndex);
                                        if (eventArgs2[eventHead] == 3) {
                                            playSound(21, 1);
                                            if (difficulty3 == 1 || !matchesTrigger(units[activeIndex], currentLevel)) {
                                                value = units[activeIndex].getYield();
                                                startMove(value, units[activeIndex]);
                                            }

                                            int reward = unitStats[units[activeIndex].cargoType][4];
                                            if (units[activeIndex].bonus) {
                                                reward <<= 1;
                                            }

                                            spawnTrail(reward, units[activeIndex]);
                                        }

                                        units[activeIndex].setState((byte)0);
                                        units[activeIndex].animations[0].play(0, -1);
                                        units[activeIndex].setWait(0);
                                        units[activeIndex].cargoAmount = 0;
                                        units[activeIndex].bonus = false;
                                        incrementCounter(units[activeIndex].cargoType);
                                        tickSlot(1);
                                        triggerStep(0, units[activeIndex], 3);
                                        triggerStep(3, units[activeIndex], 3);
                                        triggerStep(4, units[activeIndex], 3);
                                        triggerStep(6, units[activeIndex], 3);
                                        triggerStep(8, units[activeIndex], 3);
                                        triggerStep(10, units[activeIndex], 3);
                                        triggerStep(12, units[activeIndex], 3);
                                        triggerStep(15, units[activeIndex], 3);
                                        triggerStep(19, units[activeIndex], 3);
                                        triggerStep(20, units[activeIndex], 3);
                                        triggerStep(22, units[activeIndex], 3);
                                        triggerStep(23, units[activeIndex], 3);
                                        triggerStep(24, units[activeIndex], 3);
                                        triggerStep(25, units[activeIndex], 3);
                                        triggerStep(26, units[activeIndex], 3);
                                        triggerStep(27, units[activeIndex], 3);
                                        triggerStep(30, units[activeIndex], 3);
                                        triggerStep(33, units[activeIndex], 3);
                                        triggerStep(34, units[activeIndex], 3);
                                        if ((currentLevel == 0 || currentLevel == 3 || currentLevel == 23 || currentLevel == 10)
                                                && (units[activeIndex].cargoType == unitStats3[currentLevel][26]) && cellStatesC[currentLevel] >= unitStats3[currentLevel][27]) {
                                            value = findUnit((byte)9, 33);
                                            focusIndex2 = value;
                                            lastItem = focusIndex2;
                                        } else if (currentLevel == 25 && (units[activeIndex].cargoType == unitStats3[currentLevel][26] || units[activeIndex].cargoType == unitStats3[currentLevel][30])
                                                && cellStatesC[currentLevel] >= unitStats3[currentLevel][27] && cellStatesD[currentLevel] >= unitStats3[currentLevel][31]) {
                                            value = findUnit((byte)9, 35);
                                            focusIndex2 = value;
                                            lastItem = focusIndex2;
                                        } else if (currentLevel == 33 && (units[activeIndex].cargoType == unitStats3[currentLevel][26] || units[activeIndex].cargoType == unitStats3[currentLevel][30])
                                                && cellStatesC[currentLevel] >= unitStats3[currentLevel][27] && cellStatesD[currentLevel] >= unitStats3[currentLevel][31]) {
                                            value = findUnit((byte)9, 33);
                                            focusIndex2 = value;
                                            lastItem = focusIndex2;
                                        } else if (currentLevel == 19 || currentLevel == 34 || currentLevel == 26 || currentLevel == 8) {
                                            if (units[activeIndex].cargoType == unitStats3[currentLevel][26] && cellStatesC[currentLevel] >= unitStats3[currentLevel][27]) {
                                                initFocus(34);
                                                lastItem = focusIndex2;
                                            }
                                        }

                                        units[activeIndex].cargoType = -1;
                                        break;
                                    case 6:
                                        // Variant 6 clears the cargo with no reward and calls
                                        // tickSlot(0), as variants -1 and 0 do.
                                        if (units[0].role == 2) {
                                            ++actionsLeft;
                                            alerted2 = true;
                                        }

                                        drawUnitStatus(activeIndex);
                                        units[activeIndex].setState((byte)1);
                                        units[activeIndex].animations[0].play(1, -1);
                                        units[activeIndex].setWait(0);
                                        units[activeIndex].cargoAmount = 0;
                                        units[activeIndex].cargoType = -1;
                                        tickSlot(0);
                                        break;
                                }
                            }
                        }

                        // Final clip for units[0]: code 12 plays the clip numbered as its facing,
                        // and codes above 8 other than 13 play 3. Code 19 and everything else play
                        // 0.
                        if (eventArgs2[eventHead] == 12) {
                            value = units[0].getDirection(0);
                            units[0].setAnimation(0, value, -1);
                        } else if (eventArgs2[eventHead] == 19) {
                            units[0].setAnimation(0, 0, -1);
                        } else if (eventArgs2[eventHead] > 8 && eventArgs2[eventHead] != 13) {
                            units[0].setAnimation(0, 3, -1);
                        } else {
                            units[0].setAnimation(0, 0, -1);
                        }

                        // Back to stage 0 with the event removed, so the next call picks up the
                        // following queued event.
                        hoverState = 0;
                        dequeueEvent();
                        return;
                    }
                } else {
                    // Codes 0 and 9 need no waiting and are dequeued on the first stage-3 call.
                    dequeueEvent();
                    hoverState = 0;
                    return;
                }
        }

    }

}
