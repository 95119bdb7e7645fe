/*
 * Tracks progress toward per-building objectives and drives the in-game dialogue that follows.
 * triggerStep counts matching unit events into four counters per building (cellStatesC to
 * cellStatesF), and checkBuildingDone compares them with thresholds in the building's unitStats3
 * row. A finished building moves from state 4 to 5, and then finishStep moves it to 6 and later to
 * 8. finishStep and loadStepText fill messageIds and reset the text box. updateStep advances
 * through those messages each frame while showText draws the current one. When the last message
 * closes, updateStep runs the follow-up chain that finishStep deferred. All of this state is
 * static, so the static helpers and the instance methods read and write the same fields.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Holds all game state in static fields, so the static objective helpers and the instance methods
 * updateStep, showText and initMenus work on the same data.
 */
public final class GameCanvas extends Canvas implements Runnable {

   static final int CONFIG_VALUE;
   private static boolean paused3;
   private static boolean dirty;
   private static SpriteSet spriteSet;
   private static boolean needsUpdate;
   private static boolean needsRepaint;
   /**
    * Units indexed by slot. checkBuildingDone walks the whole array, while initMenus reads the
    * first 160 slots, so the array must hold at least 160 entries.
    */
   public static Unit[] units;
   private static boolean loaded;
   static SpriteSet[] sprites;
   private static int counter;
   private static String statusText;
   private static boolean running;
   private static SpriteSet overlaySprites;
   private static int timer;
   private static int step;
   private static Unit selectedUnit;
   private static int ticks;
   private static boolean waiting;
   public static short[][] unitStats1;
   public static short[][] unitStats2;
   /**
    * Rows are indexed by building or level id. The code reads [24]/[28]/[32]/[36] as each
    * objective's step action, [25]/[29]/[33]/[37] as its category (-1 disabled, 5 means match by
    * kind), [26]/[30]/[34]/[38] as the required kind or owner, [27]/[31]/[35]/[39] as target
    * counts and [40] as a cost.
    */
   private static short[][] unitStats3;
   private static boolean hideInactive;
   private static Unit targetUnit;
   private static int selectionIndex;
   private static int actionSlot;
   private static int scrollOffset;
   private static int cursorIndex;
   private static int menuIndex;
   private static boolean cameraLocked;
   private static int activeSlot;
   private static boolean menuOpen;
   private static boolean advanceReady;
   public static boolean inputEnabled;
   private static int coins;
   private static int score;
   private static byte colorDepth;
   private static int bonusTime;
   private static int bonusScore;
   private static int[][] grid;
   private static int gridWidth;
   private static int gridHeight;
   private static short[][] pathTable;
   private static int waveCount;
   public static int mapSize;
   private static int bonusTimer;
   private static boolean autoAim;
   private static int cameraY2;
   private static Unit[] enemyUnits;
   public static int[] levelValues;
   private static byte gameState2;
   private static Menu[] bubbles;
   private static int bubbleCount;
   private static Menu player;
   private static Unit[] activeUnits;
   private static int captionTimer;
   private static int bonusStage;
   private static int dialogOption;
   private static int cursorX4;
   private static int cursorY4;
   private static boolean autoMove;
   private static byte difficulty2;
   private static byte selectedMode;
   private static byte selectedOption;
   public static int difficulty3;
   private static int scrollX;
   private static int scrollY;
   private static int[] slotOrder;
   private static int[] slotLinks;
   private static int[] effectAlpha;
   public static int targetX;
   public static int targetY;
   /**
    * State code per building; the shown code uses 2, 3, 4 (counting), 5 (objectives met), 6
    * (completion shown) and 8 (finished).
    */
   public static int[] buildingIds;
   /**
    * Progress counter for a building's first objective; cellStatesD, E and F hold the second to
    * fourth and are compared with columns 31, 35 and 39.
    */
   public static int[] cellStatesC;
   private static int[] cellStatesD;
   private static int[] cellStatesE;
   private static int[] cellStatesF;
   private static int[] bonusCounts;
   public static int currentLevel;
   private static Menu dialog3;
   /**
    * Text ids passed to lookupText; null or an empty array means no dialogue is pending, which
    * updateStep treats as the signal to close it.
    */
   private static int[] messageIds;
   private static int textIndex;
   private static Menu textBox;
   /**
    * Set whenever a completion dialogue opens; while it is true updateStep only accumulates
    * gestureState and ignores advancing.
    */
   private static boolean textActive;
   private static int gestureState;
   /**
    * Column of each marked cell, paired by index with gestureY; checkBuildingDone resets 30
    * entries to -1, so both arrays hold at least 30.
    */
   private static int[] gestureX;
   private static int[] gestureY;
   private static int gestureCount;
   /**
    * Used as the end marker when the mark loops step through indexes with nextIndex2.
    */
   private static int gestureTimer;
   static int frameDelta;

   /**
    * Records one event of kind stepact by a unit against building actorType, raising each
    * objective counter whose step action, category and kind or owner match, then tests for
    * completion.
    */
   public static void triggerStep(int actorType, Unit hero,
      int stepact) {
      // Buildings whose [21] differs from the current mode, or calls without a unit, go on only
      // for type 0 or the listed tower types, and only once their first counter has reached its
      // target.
      if ((difficulty3 != unitStats3[actorType][21])
            || (hero == null)) {
         boolean isOutpost = ((actorType == 0) && (cellStatesC[actorType] >= unitStats3[actorType][27]));
         boolean isTower = ((actorType == 3) || (actorType == 8)
               || (actorType == 10) || (actorType == 19)
               || (actorType == 23) || (actorType == 25)
               || (actorType == 26) || (actorType == 30)
               || (actorType == 33) || (actorType == 34))
               && (cellStatesC[actorType] >= unitStats3[actorType][27]);
         if (!isOutpost && !isTower) {
            return;
         }
      }
      // Only buildings in state 4 count events; other states ignore the call entirely.
      if (buildingIds[actorType] == 4) {
         // First objective: stepact must equal column 24 and the objective must be enabled (column
         // 25 not -1).
         if ((unitStats3[actorType][24] == stepact)
            && (unitStats3[actorType][25] != -1)) {
            // Category 5 matches by unit kind against column 26. Either branch counts a kind
            // match, so the column 61 and questIndex test does not change the result.
            if (unitStats3[actorType][25] == 5) {
               if (actorType == 15) {
                  cellStatesC[actorType]++;
               }
               if ((unitStats3[actorType][61] == 7)
                   && (hero.kind == unitStats3[actorType][26])
                   && (hero.questIndex == actorType)) {
                  cellStatesC[actorType]++;
               } else if (hero.kind == unitStats3[actorType][26]) {
                  cellStatesC[actorType]++;
               }
            } else if (unitStats3[actorType][25] == hero.category) {
               if ((actorType == 11) || (actorType == 29)
                     || (actorType == 12)) {
                  cellStatesC[actorType]++;
               } else if (hero.owner == unitStats3[actorType][26]) {
                  // Example: on level 17 a matching unit at (4,7) counts only if some marked index
                  // holds gestureX 4 and gestureY 7. The loop stops at the first hit, so it counts
                  // at most once per call.
                  if (currentLevel == 17) {
                     // on this level only units standing on a marked cell count
                     for (int i = 0;; i = nextIndex2(i)) {
                        if (i == gestureTimer) {
                           break;
                        }
                        if ((hero.tileX == gestureX[i]) && (hero.tileY == gestureY[i])) {
                           cellStatesC[actorType]++;
                           break;
                        }
                     }
                  } else {
                     cellStatesC[actorType]++;
                  }
               }
            }
         }

         // On level 17, step 18 by a unit with the required owner standing on a mark takes one
         // count back. The actor in actionSlot is then drawn and removed even if no mark matched.
         if (((currentLevel == 17) && (stepact == 18))
               && (hero.owner == unitStats3[actorType][26])) {
            for (int i = 0;; i = nextIndex2(i)) {
               if (i == gestureTimer) {
                  break;
               }
               if ((hero.tileX == gestureX[i])
                     && (hero.tileY == gestureY[i])) {
                  cellStatesC[actorType]--;
                  break;
               }
            }

            drawUnitStatus(actionSlot);
            removeActor(actionSlot);
         }
         // Second objective, same pattern using columns 28 to 30; here only types 11 and 12 skip
         // the owner check.
         if (unitStats3[actorType][28] == stepact
               && unitStats3[actorType][29] != -1) {
            if (unitStats3[actorType][29] == 5) {
               if ((unitStats3[actorType][61] == 7)
                     && (hero.kind == unitStats3[actorType][30])
                     && (hero.questIndex == actorType)) {
                  cellStatesD[actorType]++;
               } else if (hero.kind == unitStats3[actorType][30]) {
                  cellStatesD[actorType]++;
               }
            } else if (unitStats3[actorType][29] == hero.category) {
               if ((actorType == 11) || (actorType == 12)) {
                  cellStatesD[actorType]++;
               } else if (hero.owner == unitStats3[actorType][30]) {
                  cellStatesD[actorType]++;
               }
            }
         }
         // Third objective, columns 32 to 34; non-kind categories always need the owner to match.
         if (unitStats3[actorType][32] == stepact
               && unitStats3[actorType][33] != -1) {
            if (unitStats3[actorType][33] == 5) {
               if ((unitStats3[actorType][61] == 7)
                     && (hero.kind == unitStats3[actorType][34])
                     && (hero.questIndex == actorType)) {
                  cellStatesE[actorType]++;
               } else if (hero.kind == unitStats3[actorType][34]) {
                  cellStatesE[actorType]++;
               }
            } else if (unitStats3[actorType][33] == hero.category) {
               if (hero.owner == unitStats3[actorType][34]) {
                  cellStatesE[actorType]++;
               }
            }
         }
         // Fourth objective, columns 36 to 38, checked the same way as the third.
         if (unitStats3[actorType][36] == stepact
               && unitStats3[actorType][37] != -1) {
            if (unitStats3[actorType][37] == 5) {
               if ((unitStats3[actorType][61] == 7)
                     && (hero.kind == unitStats3[actorType][38])
                     && (hero.questIndex == actorType)) {
                  cellStatesF[actorType]++;
               } else if (hero.kind == unitStats3[actorType][38]) {
                  cellStatesF[actorType]++;
               }
            } else if (unitStats3[actorType][37] == hero.category) {
               if (hero.owner == unitStats3[actorType][38]) {
                  cellStatesF[actorType]++;
               }
            }
         }
         // Completion is re-tested after every counted event, so a building finishes on the call
         // that brings its last counter up to target.
         checkBuildingDone(actorType);

      }
   }

   /**
    * Reports whether a unit of category 3 owned by 5 still helps some objective of building id.
    * That holds when an objective matches by kind (category 5), the unit's kind fits and its
    * counter is below target. Example: [25] 5, [26] 2, [27] 3, counter 1 and kind 2 gives true.
    */
   private static boolean matchesTrigger(Unit hero, int id) {
      if ((hero != null) && ((hero.category) == 3)
            && ((hero.owner) == 5)) {
         // A negative id cannot index the rows, so it yields false.
         if ((id >= 0)) {
            if (unitStats3[id][25] == 5) {
               if (hero.kind == unitStats3[id][26]) {
                  if (cellStatesC[id] < unitStats3[id][27]) {
                     return (true);
                  }
               }
            }
            if (unitStats3[id][29] == 5) {
               if (hero.kind == unitStats3[id][30]) {
                  if (cellStatesD[id] < unitStats3[id][31]) {
                     return (true);
                  }
               }
            }
            if (unitStats3[id][33] == 5) {
               if (hero.kind == unitStats3[id][34]) {
                  if (cellStatesE[id] < unitStats3[id][35]) {
                     return (true);
                  }
               }
            }
            if (unitStats3[id][37] == 5) {
               if (hero.kind == unitStats3[id][38]) {
                  if (cellStatesF[id] < unitStats3[id][39]) {
                     return (true);
                  }
               }
            }

         }
      }
      return (false);
   }

   /**
    * Marks building as done when every enabled objective has reached its target. Each disabled
    * objective (category -1) passes automatically, and any unmet one returns with nothing changed.
    */
   private static void checkBuildingDone(int building) {
      if (buildingIds[building] == 4) {
         if ((unitStats3[building][25] == -1)
               || (cellStatesC[building] >= unitStats3[building][27])) {
            if ((unitStats3[building][29] == -1)
                  || (cellStatesD[building] >= unitStats3[building][31])) {
               if ((unitStats3[building][33] == -1)
                     || (cellStatesE[building] >= unitStats3[building][35])) {
                  if ((unitStats3[building][37] == -1)
                        || (cellStatesF[building] >= unitStats3[building][39])) {
                     // Column 40 is a cost gate. In mode [21] 1 it needs coins of at least cost
                     // plus bonusCounts; for example, cost 50 and bonus 10 need 60 coins.
                     if (unitStats3[building][40] != -1) {
                        if (unitStats3[building][21] == 1) {
                           if (coins < (unitStats3[building][40]+bonusCounts[building])) {
                              return;
                           }
                        } else {
                           if ((0) < (unitStats3[building][40])) {
                              return;
                           }
                        }
                     }
                     // Buildings 7, 21 and 32 never complete here, however their counters stand.
                     if (!((building == 7) || (building == 21) || (building == 32))) {
                        // every marked cell must still hold its unit and the owned count must match
                        if ((building == 17) && (difficulty3 == 3)) {
                           for (int j = 0;; j = nextIndex2(j)) {
                              if (j == gestureTimer) {
                                 int owned = 0;
                                 for (int i = 0; i < units.length; i++) {
                                    if (units[i] != null) {
                                       if (units[i].category == 3) {
                                          if (units[i].owner == 5) {
                                             owned++;
                                          }
                                       }
                                    }
                                 }
                                 if (owned != unitStats3[17][27]) {
                                    return;
                                 }
                                 break;
                              }
                              // getCell layer 0 is read as a unit slot. Slot 0 or less, an empty
                              // slot, or a unit standing elsewhere fails the check.
                              int cell = getCell(gestureX[j], gestureY[j], 0);
                              if ((cell > 0) && (units[cell] != null)
                                    && (units[cell].tileX == gestureX[j])
                                    && (units[cell].tileY == gestureY[j])) {
                                 continue;
                              }
                              return;
                           }
                        }
                        // The marks belong to building 17 only, so they are cleared once it
                        // completes and a later round starts with empty marks.
                        if (building == 17) {
                           for (int i = 0; i < 30; i++) {
                              gestureX[i] = -1;
                              gestureY[i] = -1;
                           }
                           gestureCount = 0;
                           gestureTimer = 0;
                        }
                        // State 5 is what finishStep looks for, so this must be set before the
                        // finishStep call below.
                        buildingIds[building] = 5;
                        tickSlot(15);
                        if (unitStats3[building][12] != -1) {
                           // queueCount() is re-read every pass and i steps back after each
                           // removal, so the same position is tested again. Entries whose
                           // effectAlpha is 2 to 5 are dropped.
                           for (int i = 0; i < queueCount(); i++) {
                              int slot = i;
                              slot = resolveSlot(i);
                              if ((effectAlpha[slot] == 2)
                                    || (effectAlpha[slot] == 3)
                                    || (effectAlpha[slot] == 4)
                                    || (effectAlpha[slot] == 5)) {
                                 removeEntry(slot);
                                 i--;
                              }
                           }
                        }
                        finishStep(building);
                     } else {
                        return;
                     }
                  } else {
                     return;
                  }
               } else {
                  return;
               }
            } else {
               return;
            }
         } else {
            return;
         }
      }
   }

   /**
    * Advances a completed building from state 5 to 6. When the current level's row enables a
    * completion message ([51]), it opens that dialogue and returns; updateStep later runs the rest
    * of the chain once the text closes.
    */
   private static void finishStep(int id) {
      if (buildingIds[id] == 5) {
         buildingIds[id] = 6;
         // The test reads the currentLevel row, not the id row, so the message depends on the
         // active level.
         if (unitStats3[currentLevel][51] != -1) {
            autoAim = false;
            // Levels that only break leave messageIds as it was. Levels without a case, such as 15
            // to 17, get the default text.
            switch (currentLevel) {
            case 0:
               break;
            case 1:
               break;
            case 2:
               messageIds = new int[1];
               messageIds[0] = 4147;
               break;
            case 3:
               break;
            case 4:
               break;
            case 5:
               messageIds = new int[1];
               messageIds[0] = 4173;
               break;
            case 6:
               messageIds = new int[1];
               messageIds[0] = 4183;
               break;
            case 7:
               messageIds = new int[1];
               messageIds[0] = 4192;
               break;
            case 8:
               messageIds = new int[1];
               messageIds[0] = 4199;
               break;
            case 9:
               messageIds = new int[1];
               messageIds[0] = 4204;
               break;
            case 10:
               break;
            case 11:
               messageIds = new int[1];
               messageIds[0] = 4222;
               break;
            case 12:
               break;
            case 13:
               messageIds = new int[1];
               messageIds[0] = 4241;
               break;
            case 14:
               break;
            case 18:
               messageIds = new int[1];
               messageIds[0] = 4262;
               break;
            case 19:
               break;
            case 20:
               break;
            case 21:
               messageIds = new int[1];
               messageIds[0] = 4284;
               break;
            case 22:
               break;
            case 23:
               break;
            case 24:
               break;
            case 25:
               break;
            case 26:
               break;
            case 27:
               messageIds = new int[1];
               messageIds[0] = 4329;
               break;
            case 28:
               messageIds = new int[1];
               messageIds[0] = 4338;
               break;
            case 29:
               break;
            case 30:
               break;
            case 31:
               break;
            case 32:
               messageIds = new int[1];
               messageIds[0] = 4364;
               break;
            case 33:
               break;
            case 34:
               break;
            case 35:
               break;
            default:
               messageIds = new int[1];
               messageIds[0] = 4238;
            }
            // Resets textIndex and the box. State 14, the camera focus and textActive then hold
            // input for the first second of the dialogue.
            loadTextBox();
            setState(14);
            focusOnUnit();
            textActive = true;
            gestureState = 0;
            return;
         }
         // Column 57 (and optionally 59) names cells to mark visited. After markVisible the
         // level's message is queued, and the building stays in state 6.
         if (unitStats3[id][57] != -1) {
            markVisited(unitStats3[id][57], unitStats3[id][58]);
            if (unitStats3[id][59] != -1) {
               markVisited(unitStats3[id][59],
                     unitStats3[id][60]);
            }
            markVisible();
            queueLevelMessage(id);
            return;
         }
         if (unitStats3[id][42] != -1) {
            flushLog();
            return;
         }

         // Final state. Clearing currentLevel means no level is active, and the bonus timer starts
         // only when isGameOver reports true.
         buildingIds[id] = 8;
         currentLevel = -1;
         if (isGameOver()) {
            startBonusTimer();
         }
      }
   }

   /**
    * Centres the camera on the unit findFocusIndex picks, which is slot 0 when no mode-specific
    * unit is found.
    */
   private static void focusOnUnit() {
      int unit;
      if ((unit = findFocusIndex()) > -1) {
         centerCameraOnPointer(units[unit]);
      }
   }

   /**
    * Modes 2, 3 and 4 search findUnit with kind 4 and a mode-specific value; other modes, or a
    * negative result, give slot 0.
    */
   private static int findFocusIndex() {
      int focus = 0;
      switch (difficulty3) {
      case 2:
         focus = findUnit((byte) 4, 30);
         break;
      case 3:
         focus = findUnit((byte) 4, 37);
         break;
      case 4:
         focus = findUnit((byte) 4, 38);
         break;
      }
      if (focus < 0) {
         focus = 0;
      }

      return (focus);
   }

   /**
    * Sets up the bonus stage only when autoMove is on and difficulty2 is not 0. It collects
    * owner-5 units into activeUnits and takes the owner-12 unit as selectedUnit (the last one
    * found wins), then starts with a caption delay of 10 in state 9.
    */
   private void initMenus() {
      if (autoMove) {
         if (difficulty2 != 0) {
            finishDialog();
            gameState2 = 0;
            bonusStage = 1;
            bubbleCount = 0;
            bubbles = new Menu[10];
            player = new Menu(sprites[84], 0, 0);
            player.setAnimation(1, -1);
            // activeUnits holds ten entries, so the first 160 slots are expected to contain at
            // most ten units owned by 5.
            int cells = 0;
            activeUnits = new Unit[10];
            for (int i = 0; i < 160; i++) {
               if ((units[i] != null) && (units[i].owner == 5)) {
                  activeUnits[cells] = units[i];
                  cells++;
               } else if ((units[i] != null)
                     && (units[i].owner == 12)) {
                  selectedUnit = units[i];
               }
            }
            runStage();
            captionTimer = 10;
            setState(9);
         }
      }
   }

   /**
    * Applies the visibility flag to every present unit; with no units array it does nothing.
    */
   private static void setSpritesVisible(boolean visible) {
      if (units != null) {
         for (int i = 0; i < units.length; i++) {
            if (units[i] != null) {
               units[i].setVisible(visible);
            }
         }
      }
   }

   /**
    * Runs once per frame while a dialogue is up. It closes an empty dialogue, waits out the
    * one-second hold, and on advance steps to the next message or runs the follow-ups after the
    * last.
    */
   private void updateStep() {
      // -1 means not pressed; the else branch sets 8, which showText uses to draw the advance
      // sprite flipped.
      cameraY2 = -1;
      if (!checkHit(4, 16) && !dirty) {
         if ((messageIds == null) || (messageIds.length <= 0)) {
            textIndex = 0;
            textBox = null;
            autoAim = true;
            setState(2);
         } else if (textActive) {
            // Example: with frameDelta 50 the hold lasts 20 frames before advancing is allowed.
            gestureState = gestureState + frameDelta;
            if (gestureState >= 1000) {
               textActive = false;
               gestureState = 0;
            }
         } else {
            boolean canAdvance = advanceReady;
            if (canAdvance) {
               // Past the last message the dialogue is torn down and state 2 restored before the
               // follow-up actions run.
               if (++textIndex >= messageIds.length) {
                  messageIds = null;
                  autoAim = true;
                  setState(2);
                  paused3 = false;
                  dialog3 = null;
                  // A positive dialogOption names a unit slot to move away from the cursor area,
                  // with the camera locked.
                  if (dialogOption > 0) {
                     if (units[dialogOption] != null) {
                        cameraLocked = true;
                        int diffX = cursorX4;
                        int diffY = cursorY4;
                        // search the map quadrant away from the unit for a free cell
                        if (diffX > (mapSize >> 1)) {
                           if (diffY > (mapSize >> 1)) {
                              for (int x2 = cursorX4 - 3; x2 >= 0; x2--) {
                                 for (int y2 = cursorY4; y2 < mapSize; y2++) {
                                    if (getCell(x2, y2, 1) <= 1) {
                                       // The byte cast keeps only values below 128, so map
                                       // coordinates are expected to stay below that.
                                       cursorX4 = (byte) x2;
                                       cursorY4 = (byte) y2;
                                       x2 = -1;
                                       y2 = mapSize;
                                    }
                                 }
                              }
                           } else {
                              for (int y2 = cursorY4; y2 < mapSize; y2++) {
                                 for (int x2 = cursorX4 + 3; x2 >= 0; x2--) {
                                    if (getCell(x2, y2, 1) <= 1) {
                                       cursorX4 = (byte) x2;
                                       cursorY4 = (byte) y2;
                                       x2 = -1;
                                       y2 = mapSize;
                                    }
                                 }
                              }
                           }
                        } else if (diffY > (mapSize >> 1)) {
                           for (int y2 = cursorY4; y2 > 0; y2--) {
                              for (int x2 = cursorX4 - 3; x2 >= 0; x2--) {
                                 if (getCell(x2, y2, 1) <= 1) {
                                    cursorX4 = (byte) x2;
                                    cursorY4 = (byte) y2;
                                    x2 = -1;
                                    y2 = -1;
                                 }
                              }

                           }
                        } else {
                           for (int x2 = cursorX4 + 3; x2 < mapSize; x2++) {
                              for (int y2 = cursorY4; y2 >= 0; y2--) {
                                 if (getCell(x2, y2, 1) <= 1) {
                                    cursorX4 = (byte) x2;
                                    cursorY4 = (byte) y2;
                                    x2 = mapSize;
                                    y2 = -1;
                                 }
                              }
                           }
                        }
                        units[dialogOption].moveTo(cursorX4, cursorY4);
                        hideInactive = true;
                     }
                  }
                  // Resumes the chain finishStep skipped while the completion message showed:
                  // reveal cells and queue a message, or flushLog, or else finish the building in
                  // state 8. The optional [52] warning appears first.
                  if (isValidItem(currentLevel) && (unitStats3[currentLevel][51] != -1)) {
                     if (buildingIds[currentLevel] == 6) {
                        int id = currentLevel;
                        if (unitStats3[id][57] != -1) {
                           markVisited(unitStats3[id][57], unitStats3[id][58]);
                           if (unitStats3[id][59] != -1) {
                              markVisited(unitStats3[id][59],
                                    unitStats3[id][60]);
                           }
                           markVisible();
                           queueLevelMessage(id);
                        } else if (unitStats3[id][42] != -1) {
                           flushLog();
                        } else {
                           if (unitStats3[id][52] != -1) {
                              showWarning();
                           }
                           buildingIds[id] = 8;
                           currentLevel = -1;
                           if (isGameOver()) {
                              startBonusTimer();
                           }
                        }
                     }
                  }
                  // Re-sends step action 9 for the acting unit to type 0 and each tower type, the
                  // same set triggerStep lets through outside its mode.
                  if (activeSlot != -1) {
                     triggerStep(0, units[activeSlot], 9);
                     triggerStep(8, units[activeSlot], 9);
                     triggerStep(3, units[activeSlot], 9);
                     triggerStep(10, units[activeSlot], 9);
                     triggerStep(19, units[activeSlot], 9);
                     triggerStep(23, units[activeSlot], 9);
                     triggerStep(25, units[activeSlot], 9);
                     triggerStep(26, units[activeSlot], 9);
                     triggerStep(30, units[activeSlot], 9);
                     triggerStep(33, units[activeSlot], 9);
                     triggerStep(34, units[activeSlot], 9);
                  }
                  // An item objective in state 2 is finished now that its text is gone. Level 0
                  // with [10] set first moves to state 3. Column 62 then picks the camera: 0
                  // centres on unit 0, 1 scrolls to scrollX and scrollY.
                  if (isValidItem(currentLevel) && (unitStats3[currentLevel][9] != -1)) {
                     if (buildingIds[currentLevel] == 2) {
                        if ((currentLevel == 0) && (unitStats3[currentLevel][10] != -1)) {
                           int id = currentLevel;
                           buildingIds[id] = 3;
                        }
                        finishItem(currentLevel);
                        int id = currentLevel;

                        if (unitStats3[id][62] == 0) {
                           centerCameraOnPointer(units[0]);
                        } else if (unitStats3[id][62] == 1) {
                           startCameraScroll(scrollX, scrollY);
                        }
                     }
                  }
                  int slot;
                  // In mode 2 on level 12, the unit found by findUnit (slot 0 excluded) walks to
                  // the target from computeSlopeDeltas, but only when that target lies inside the
                  // map.
                  if (difficulty3 == 2) {
                     if (currentLevel == 12) {
                        if ((slot = findUnit((byte) 4, 30)) > 0) {
                           computeSlopeDeltas(scrollX, scrollY);
                           if ((targetX >= 0) && (targetX < mapSize)
                                 && (targetY >= 0) && (targetY < mapSize)) {
                              units[slot].moveTo(targetX, targetY);
                           }
                        }
                     }
                  }
               }
            }
         }
      } else {
         // While checkHit(4,16) holds or dirty is set, advancing is blocked; an open menu switches
         // to state 1 instead.
         cameraY2 = 8;
         if (menuOpen) {
            setState(1);
         }
      }
   }

   /**
    * Draws the current message with portrait sprite 11. It substitutes the hero name for '@',
    * picks the portrait frame from a leading code, and shows the advance marker flipped while
    * pressed.
    */
   private void showText() {
      if ((messageIds != null) && (messageIds.length > 0)) {
         String message = lookupText(messageIds[textIndex],4);
         String expression = " ";
         int portrait = 11;
         drawSprite(portrait, 0);
         int markerIndex;
         // '@' is replaced by the hero's name
         if ((markerIndex = message.indexOf("@")) > -1) {
            // colorDepth 1 or 0 picks one of two fixed names; any other value drops the marker
            // with nothing inserted.
            StringBuffer buffer = new StringBuffer("");
            buffer.append(message.substring(0, markerIndex));
            if (colorDepth == 1) {
               buffer.append("Alex");
            } else if (colorDepth == 0) {
               buffer.append("Jane");
            }
            buffer.append(message.substring(markerIndex + 1));
            message = buffer.toString();
         }
         // a "%n" code selects the portrait frame and is cut off with its closing '%'
         int codeIndex = message.indexOf("%");
         if (codeIndex >= 0) {
            expression = message.substring(codeIndex, 2);
            message = message.substring(codeIndex + 2);
            codeIndex = message.indexOf("%");
            message = message.substring(codeIndex + 1);
         }
         // Codes %0 to %3 select portrait frames 1 to 4. %0 also sets a frame value of 1 or 5
         // depending on colorDepth, and text without a code keeps frame 0.
         if (expression.equals("%0")) {
            setFrameValue(portrait, 1, 6, ((colorDepth == 0) ? 1 : 5));
            drawSprite(portrait, 1);
         } else if (expression.equals("%1")) {
            drawSprite(portrait, 2);
         } else if (expression.equals("%2")) {
            drawSprite(portrait, 3);
         } else if (expression.equals("%3")) {
            drawSprite(portrait, 4);
         }
         // The box is updated before the text is drawn, so the text appears over the current box
         // frame.
         textBox.update();
         drawTextCentered(message, portrait, 6);
         drawSpriteFlipped(4, 16, (cameraY2 == 8));
      }
   }

   /**
    * Fills messageIds with the intro texts for step act. Acts that only break keep the previous
    * ids, and acts with no case get the default text. The text box is reset in every case.
    */
   private static void loadStepText(int act) {
      switch (act) {
      case 0:
         messageIds = new int[3];
         messageIds[0] = 4126;
         messageIds[1] = 4127;
         messageIds[2] = 4128;
         break;
      case 1:
         messageIds = new int[3];
         messageIds[0] = 4137;
         messageIds[1] = 4138;
         messageIds[2] = 4139;
         break;
      case 2:
         messageIds = new int[1];
         messageIds[0] = 4143;
         break;
      case 3:
         break;
      case 4:
         messageIds = new int[1];
         messageIds[0] = 4162;
         break;
      case 5:
         messageIds = new int[3];
         messageIds[0] = 4168;
         messageIds[1] = 4169;
         messageIds[2] = 4170;
         break;
      case 6:
         messageIds = new int[2];
         messageIds[0] = 4179;
         messageIds[1] = 4180;
         break;
      case 7:
         messageIds = new int[2];
         messageIds[0] = 4188;
         messageIds[1] = 4189;
         break;
      case 8:
         messageIds = new int[1];
         messageIds[0] = 4195;
         break;
      case 9:

         break;
      case 10:

         break;
      case 11:
         messageIds = new int[2];
         messageIds[0] = 4218;
         messageIds[1] = 4219;
         break;
      case 12:
         messageIds = new int[3];
         messageIds[0] = 4228;
         messageIds[1] = 4229;
         messageIds[2] = 4230;
         break;
      case 14:

         break;
      case 15:
         messageIds = new int[3];
         messageIds[0] = 4253;
         messageIds[1] = 4254;
         messageIds[2] = 4255;
         break;

      case 19:

         break;
      case 20:

         break;
      case 21:
         messageIds = new int[2];
         messageIds[0] = 4280;
         messageIds[1] = 4281;
         break;
      case 22:

         break;
      case 23:

         break;
      case 24:

         break;
      case 25:

         break;
      case 26:

         break;
      case 27:
         messageIds = new int[2];
         messageIds[0] = 4325;
         messageIds[1] = 4326;
         break;

      case 30:

         break;

      case 32:
         messageIds = new int[2];
         messageIds[0] = 4360;
         messageIds[1] = 4361;
         break;

      case 33:

         break;
      case 34:

         break;
      default:
         messageIds = new int[1];
         messageIds[0] = 4237;
         break;
      }
      loadTextBox();
   }


   /**
    * Builds a fresh box from sprite 81 at the position getCoordX and getCoordY give for (11,5).
    * Resetting textIndex here means showText always starts at the first message.
    */
   private static void loadTextBox() {
      textBox = new Menu();
      textBox.setSprites(sprites[81]);
      textBox.setAnimation(0, -1);
      textBox.setPosition(getCoordX(11,5), getCoordY(11,5));
      textIndex = 0;
   }

}
