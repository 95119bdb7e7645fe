/*
 * Runs the game's screen flow as one state machine. handleState gets a phase and acts on the
 * current gameState: phase 0 sets a state up, 1 updates it, 2 paints it and 3 tears it down, as
 * the branches show. State 0 reads startup tables and moves to 2, which shows a splash, sets up
 * ads and picks a language (state 3 if none is found). Then come the sound prompt in 4, the title
 * in 5 and the main menu in 6. State 1 is a loading screen that loads one sprite per update for
 * the screen named by actionParam and then enters it; states 8 and 10 to 13 go to dispatchState.
 * Nearly all state is kept in static fields shared by every state, so the order of enterState
 * calls decides what is loaded at any moment.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A single canvas whose static fields carry state across every screen, so a value set while one
 * gameState runs is still there when the next one reads it.
 */
public final class GameCanvas extends Canvas implements Runnable {
   static final int SCREEN_WIDTH;
   static final int SCREEN_HEIGHT;
   private static int cursorX;
   private static int cursorY;
   private static boolean paused;
   /**
    * Selects the branch that handleState runs for every phase.
    */
   public static int gameState;
   /**
    * When the loading state starts, the sprites recorded for focusIndex 10 to 13 are freed first.
    */
   private static int focusIndex;
   private static int gameParam;
   private static int mapHeight;
   /**
    * Target screen of the loading state. It picks the sprite list, picks the post-load setup and,
    * once loading ends, is passed to enterState.
    */
   private static int actionParam;
   private static boolean keyHeld;
   private static boolean keyReleased;
   private static boolean dirty;
   /**
    * Draws the headings with drawString; state 0 calls reset() while it is still null.
    */
   private static Sprite hudSprite;
   private static StringBuffer textBuffer;
   private static boolean musicEnabled;
   private static boolean soundFxEnabled;
   /**
    * Sprite ids the loading state loads, one per update, in array order.
    */
   private static int[] menuItems;
   private static boolean cursorVisible;
   static Sprite[] sprites;
   /**
    * How many menuItems entries have been loaded so far. Stream "/5" opens when it is 0 and closes
    * when it reaches the list length.
    */
   private static int frameCounter2;
   /**
    * Added to frameCounter2 when checking whether loading is complete; both go back to 0 when the
    * loaded screen is entered.
    */
   private static int loadSkipped;
   /**
    * Count of sprites to load. It is always set to menuItems.length and also serves as the
    * progress-bar total.
    */
   private static int animTimer;
   private static int loadStep;
   private static int savedPhase;
   /**
    * Set by screens that need extra setup after their sprites load; read once, when loading
    * completes.
    */
   private static boolean paused3;
   /**
    * Progress-bar step, raised once per update and clamped to animTimer (treated as at least 1).
    */
   private static int phase2;
   /**
    * While set, the loading screen clears itself, shows a tip text and draws the bar; teardown
    * clears it.
    */
   private static boolean needsRedraw2;
   private static String statusText;
   /**
    * True once post-load setup has run, so that setup runs once per load. It also gates leaving
    * the loading screen.
    */
   private boolean dirty3;
   private static boolean active;
   private static boolean animating2;
   private static byte[] saveData;
   private static byte[] buffer;
   private static byte[] dataC;
   private static Sprite baseFrames;
   /**
    * Large sprite list queued the first time actionParam 8 loads. It is freed again, except slots
    * 81 and 8, when actionParam 6 loads.
    */
   private static int[] hpValues;
   /**
    * Sprite lists last loaded for actionParams 10 to 13. Teardown stores them so that the next
    * load can free them when focusIndex matches.
    */
   private static int[] items10;
   private static int[] items11;
   private static int[] cellCosts2;
   private static int[] items13;
   private static boolean aiEnabled;
   private static byte actionMode;
   private static boolean aiActive;
   private static String label;
   private static Image backgroundImage;
   /**
    * Text ids of the language names, shown four at a time starting from menuScroll.
    */
   private static int[] attackValues;
   /**
    * First visible row of the language lists. It ranges from 0 to cursorCol - 4 because four rows
    * show at once.
    */
   private static int menuScroll;
   /**
    * Number of language entries in attackValues, counted up as they are filled, so it ends at 5.
    */
   private static int cursorCol;
   private static Sprite backScreen;
   public static short[][] unitStats;
   public static short[][] unitStats2;
   public static short[][] tileData;
   public static short[][] blockMap;
   private static short[][] unitStats3;
   private static short[][] dialogTable;
   private static short[][] armorStats;
   private static short[][] cityStats;
   private static short[][] iconTable;
   /**
    * Set after the hpValues list is first queued, so later actionParam 8 loads queue no sprites.
    */
   private static boolean jumpHeld;
   public static boolean debugMode;
   private static Menu activeMenu;
   private static boolean inTransition;
   private static int attackTarget;
   private static byte difficulty;
   private static int accelX;
   private static int accelY;
   private static int offsetX;
   private static int halfCell;
   private static int[] anchorPoints;
   private static int animTick;
   private static int animStep;
   public static int cameraY3;
   private static int keyStateD;
   private static int touchStartX;
   private static int touchStartY;
   private static int touchEndX;
   private static int touchEndY;
   private static int touchTimer;
   private static boolean menuOpen;
   private static boolean advanceReady;
   private static int bonusTimer;
   private static int flickVelY;
   private static int lastOffset;
   private static int scrollVelocity;
   private static int scrollTarget;
   private static int scrollOrigin;
   private static int scrollLimit;
   public static int cameraX3;
   public static int buttonState2;
   public static int cameraZoom;
   private static int frameDelay;
   private static byte colorDepth;
   private static int tickCount;
   private static int idleTimer;
   public static int mapSize;
   public static boolean allowInput;
   /**
    * Selected language index in EN, FR, DE, IT, ES order. -1 means none is stored, which sends
    * startup to locale detection.
    */
   private static int commandCount;
   private static String[] choiceList;
   private static byte[] saveDataA;
   private static byte[] fontData;
   public static byte[] packedData;
   /**
    * 1 when hasSpecial is set. This turns the first main-menu rows into actions 1 and 2 and sends
    * actions 0 and 2 through confirm dialog 2.
    */
   private static int hasExtraRow;
   private static boolean needsInit;
   private static boolean hasSpecial;
   public static int difficulty3;
   private static int counterA2;
   private static int counterB2;
   private static int counterC;
   private static int counterD;
   /**
    * Sub-screen of the main menu state: 0 is the main list, 1 the mode choice, 2, 7 and 9 are
    * confirm dialogs, and 3 is options. The other pages are reached from options.
    */
   private static int menuState3;
   /**
    * Highlighted or confirmed entry, with -1 for none. The main list stores a row index, dialogs
    * store 10 to 12 and the level page stores 20 to 22.
    */
   private static int choice;
   private static boolean backSelected;
   /**
    * Text ids of the main-menu rows, kept parallel to clipIndex.
    */
   private static int[] clipBuffer;
   /**
    * Action code of each main-menu row. Confirmation dispatches on these codes, not on row
    * positions.
    */
   private static int[] clipIndex;
   /**
    * Number of main-menu rows filled in clipBuffer and clipIndex.
    */
   private static int clipX;
   /**
    * First visible main-menu row; it scrolls between 0 and clipX - 4.
    */
   private static int clipY;
   /**
    * Kept between 1 and 3 by the step entries on sub-screen 5.
    */
   private static int cityLevel;
   private static boolean confirmFlag;
   private static Image backgroundImage2;
   private static byte[] unlockFlags;
   private static byte cursorIndex;
   /**
    * On the options list, glyphWidth works as the scroll offset and glyphHeight as the row count.
    */
   private static int glyphWidth;
   private static int glyphHeight;
   private static byte highlightedItem;
   public static int anchorX2;
   public static int anchorY2;
   private static int endX;
   private static int bottomY;
   /**
    * Layout table indexed by group, then entry, then field; the main menu changes field 2 of group
    * 4, entries 5 and 6.
    */
   private static short[][][] coordData;
   private static int dragStartX;
   /**
    * Flag arrays sized to the stat tables. They are allocated once after the first actionParam 8
    * load and then reused, so their contents survive later loads.
    */
   private static byte[] saveBufferA;
   private static byte[] headerBytes;
   private static byte[] nameSection;
   private static byte[] dataSection;
   private static byte[] buildingFlags;
   private static byte[] decMark;
   private static byte[] fontBytes;
   private static byte[] markedD;
   private static int[] stageRecords;
   private static int dailyBonus;
   private static int maskA;
   private static int maskB;
   private static int saveTimer1;
   private static int saveTimer2;
   /**
    * Per-entry counters sized to unitStats and unitStats2, refilled from packedData when a saved
    * game is resumed.
    */
   private static int[] achievements;
   private static int[] hitCounts;
   private static int recordCount;
   private static Menu bottomDialog;
   private static int loopCount;
   private static int[] bannerSize;
   /**
    * Used by every paint branch and also by phase 0 of the loading state, so it has to be set
    * before those run.
    */
   public static Graphics graphics = null;
   /**
    * Width that the loading-screen tip box is mirrored against.
    */
   private static int viewWidth = 240;
   /**
    * Bit 9 drives the blinking tap prompt: it shows while elapsedTotal & 512 is set, for example
    * from 512 to 1023, and hides from 0 to 511.
    */
   private static int elapsedTotal;
   private static int blinkTimer;
   static GameCanvas instance;
   private static int[] colorTable;
   private static int[] menuLayout;
   private static InputStream resourceStream;
   private static short cacheId;


   /**
    * Runs one phase of the current gameState: 0 on entry, 1 on each update, 2 on each paint, 3 on
    * exit. A break in the outer switch ends the call just as return does, so both mean the phase
    * is done.
    */
   private void handleState(int phase) {
      switch(gameState) {
      case 0:
         {
            if(phase == 0) {
               try {
                  // Startup tables come from resource "/1", with section 0 as the color table and
                  // section 1 as the menu layout. A failed read is printed and startup continues.
                  loadStream("/1");
                  colorTable = (int[])readSection(0);
                  menuLayout = (int[])readSection(1);
                  closeStream();
               } catch (Exception e) {
                  e.printStackTrace();
               }

               // Without the heading sprite, reset() runs and phase 0 ends there.
               if(hudSprite == null) {
                  reset();
                  break;
               }
            } else if(phase == 1) {
               // Startup takes one update and then moves to splash state 2.
               enterState(2, true, false);
            }
            return;
         }
      case 1:
         {
            if(phase == 0) {
               // Except for actionParams 2 and 4, each cached sprite rebuilds from its packed
               // parameter. Then both cache groups are cleared and reopened with bannerSize
               // entries.
               if(actionParam != 2 && actionParam != 4) {
                  for(int i = 0; i < 2; ++i) {
                     for(int j = 0; j < Sprite.cachedParams[i].length; ++j) {
                        Sprite cached = Sprite.cachedSprites[i][j];
                        short packed = Sprite.cachedParams[i][j];
                        // packed value: upper bits and lower 10 bits are passed separately
                        if(cached != null && packed != -1) {
                           // For example, packed 2051 passes 2 (2051 >> 10) and 3 (2051 & 1023);
                           // -1 marks an empty slot, which is skipped.
                           cached.buildCache(packed >> 10, packed & 1023);
                        }
                     }
                  }

                  for(int i = 0; i < 2; ++i) {
                     Sprite.clearCache(i);
                     Sprite.initCache(i, bannerSize[i]);
                  }
               }

               // Loading actionParam 6 frees every hpValues sprite except slots 81 and 8, which
               // stay loaded, and then unloads Config.
               if(actionParam == 6) {
                  for(int i = 0; i < hpValues.length; ++i) {
                     if(hpValues[i] != 81 && hpValues[i] != 8 && sprites[hpValues[i]] != null) {
                        sprites[hpValues[i]].free();
                        sprites[hpValues[i]] = null;
                     }
                  }

                  Config.unload();
               }

               // The list recorded for the screen being left, chosen by focusIndex, is freed.
               // Setting each slot to null lets later checks see it as empty.
               if(focusIndex == 10) {
                  for(int i = 0; i < items10.length; ++i) {
                     if(sprites[items10[i]] != null) {
                        sprites[items10[i]].free();
                        sprites[items10[i]] = null;
                     }
                  }
               } else if(focusIndex == 11) {
                  for(int i = 0; i < items11.length; ++i) {
                     if(sprites[items11[i]] != null) {
                        sprites[items11[i]].free();
                        sprites[items11[i]] = null;
                     }
                  }
               } else if(focusIndex == 12) {
                  for(int i = 0; i < cellCosts2.length; ++i) {
                     if(sprites[cellCosts2[i]] != null) {
                        sprites[cellCosts2[i]].free();
                        sprites[cellCosts2[i]] = null;
                     }
                  }
               } else if(focusIndex == 13) {
                  for(int i = 0; i < items13.length; ++i) {
                     if(sprites[items13[i]] != null) {
                        sprites[items13[i]].free();
                        sprites[items13[i]] = null;
                     }
                  }
               }

               // Every load starts with setup not yet done, no post-load work requested and the
               // bar at step 0.
               this.dirty3 = false;
               paused3 = false;
               phase2 = 0;
               switch(actionParam) {
               // Each case names the sprite ids to load. animTimer must match the list length
               // because completion compares the loaded count with it.
               case 2:
                  menuItems = new int[]{0, 78, 113};
                  animTimer = menuItems.length;
                  break;
               case 3:
                  // actionParam 3 also reads five slots from "/EN" and then 23 frame records from
                  // "/2" before queueing sprites; actionParam 4 reads only the frame records.
                  for(int i = 0; i < 5; ++i) {
                     loadSlot("/EN", i);
                  }

                  loadStream("/2");

                  for(int i = 0; i < 23; ++i) {
                     loadFrameData(i);
                  }

                  closeStream();
                  menuItems = new int[]{102, 73, 8, 85, 15};
                  animTimer = menuItems.length;
                  break;
               case 4:
                  loadStream("/2");

                  for(int i = 0; i < 23; ++i) {
                     loadFrameData(i);
                  }

                  closeStream();
                  menuItems = new int[]{102, 73, 8, 85, 15};
                  animTimer = menuItems.length;
                  break;
               case 6:
                  menuItems = new int[]{85};
                  animTimer = menuItems.length;
                  break;
               case 8:
                  // For a resumed game (allowInput false), the stage tiles and difficulty
                  // (fontData offset 105) are read before the geometry below is derived.
                  attackTarget = -1;
                  if(!allowInput) {
                     selectStageTiles(1);
                     difficulty = fontData[105];
                  }

                  // The map anchors scale with difficulty. With difficulty 4, offsetX 10 and
                  // halfCell 5, accelX is 200, accelY 180, anchorY2 80 + 2 * 5 = 90, endX 120,
                  // bottomY 100 and mapSize 16.
                  difficulty3 = 1;
                  accelX = 160 + offsetX * difficulty;
                  accelY = 160 + halfCell * difficulty;
                  anchorX2 = 80;
                  anchorY2 = 80 + (difficulty >> 1) * halfCell;
                  endX = 80 + difficulty * offsetX;
                  bottomY = 80 + difficulty * halfCell;
                  mapSize = difficulty << 2;
                  anchorPoints = new int[]{anchorX2, anchorY2, endX, anchorY2};
                  // A resumed game reads three ints at fontData offsets 106, 110 and 114, then one
                  // int per stage record from offset 118 in steps of 4, so record 2 sits at 126.
                  if(!allowInput) {
                     parseHeader();
                     if(stageRecords == null) {
                        menuPage();
                     }

                     dailyBonus = readIntAt(fontData, 106);
                     maskA = readIntAt(fontData, 110);
                     maskB = readIntAt(fontData, 114);

                     for(int i = 0; i < stageRecords.length; ++i) {
                        stageRecords[i] = readIntAt(fontData, 118 + i * 4);
                     }
                  }

                  setCamera(anchorX2, anchorY2, mapSize);
                  // The big hpValues list is queued only on the first actionParam 8 load. Later
                  // loads queue nothing, so animTimer is 0 and the completion check passes at
                  // once.
                  if(!jumpHeld) {
                     hpValues = new int[]{132, 32, 3, 56, 1, 2, 4, 7, 81, 57, 91, 47, 87, 80, 10, 9, 11, 12, 13, 14, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 27, 28, 30, 31, 33, 34, 35, 36, 37, 38, 40, 39, 42, 43, 44, 45, 46, 50, 49, 51, 52, 53, 59, 58, 60, 61, 62, 63, 64, 65, 55, 41, 54, 66, 67, 68, 69, 70, 74, 75, 72, 82, 83, 84, 86, 88, 89, 94, 90, 92, 95, 99, 100, 101, 93, 103, 108, 131, 110, 112};
                     jumpHeld = true;
                     menuItems = hpValues;
                  } else {
                     menuItems = new int[0];
                  }

                  animTimer = menuItems.length;
                  // savedPhase is 13 here and takes counterA2 to counterD for 10 to 13; paused3
                  // requests the post-load setup further down.
                  savedPhase = 13;
                  paused3 = true;
                  break;
               // actionParams 10 to 13 follow one pattern: tiles, header and map layout for stage
               // 2 to 5, then the camera and a fixed sprite list.
               case 10:
                  selectStageTiles(2);
                  parseHeader();
                  initMapLayout(2);
                  setCamera(anchorX2, anchorY2, mapSize);
                  menuItems = new int[]{90, 80, 89, 107, 104, 106, 105, 97, 111, 110, 74};
                  animTimer = menuItems.length;
                  savedPhase = counterA2;
                  paused3 = true;
                  break;
               case 11:
                  selectStageTiles(3);
                  parseHeader();
                  initMapLayout(3);
                  setCamera(anchorX2, anchorY2, mapSize);
                  menuItems = new int[]{90, 80, 89, 104, 105, 106, 97, 98, 107, 108, 110, 100, 74};
                  animTimer = menuItems.length;
                  savedPhase = counterB2;
                  paused3 = true;
                  break;
               case 12:
                  selectStageTiles(4);
                  parseHeader();
                  initMapLayout(4);
                  setCamera(anchorX2, anchorY2, mapSize);
                  menuItems = new int[]{90, 80, 89, 104, 105, 106, 98, 107, 110, 101, 74};
                  animTimer = menuItems.length;
                  savedPhase = counterC;
                  paused3 = true;
                  break;
               case 13:
                  selectStageTiles(5);
                  parseHeader();
                  initMapLayout(5);
                  setCamera(anchorX2, anchorY2, mapSize);
                  menuItems = new int[]{90, 80, 89, 104, 105, 106, 96, 107, 109, 110, 74};
                  animTimer = menuItems.length;
                  savedPhase = counterD;
                  paused3 = true;
                  break;
               default:
                  break;
               }

               // The tip text comes from a text id chosen by randomRange(2140, 2154) and is drawn
               // in phase 2.
               if(needsRedraw2) {
                  phase2 = 0;
                  graphics.setColor(34816);
                  fillRectMirrored(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                  statusText = lookupText(randomRange(2140, 2154), 2);
               }
            }

            if(phase == 1) {
               if(needsRedraw2) {
                  // The bar step advances once per update, however many sprites have loaded, and
                  // is clamped to the total. A total of 0 counts as 1, so the bar width never
                  // divides by zero.
                  ++phase2;
                  int total;
                  if((total = animTimer) <= 0) {
                     total = 1;
                  }

                  if(phase2 > total) {
                     phase2 = total;
                  }

                  // Resource "/7" is read only once, since cursorVisible is cleared afterwards.
                  // Sections 0 and 2 fill saveData and dataC, and the first two bytes of section 1
                  // set animTick and animStep and are copied into buffer[0] and buffer[2]; buffer
                  // must already hold four bytes.
                  if(cursorVisible) {
                     try {
                        loadStream("/7");
                        saveData = readBytes(0);
                        byte[] header;
                        animTick = (header = readBytes(1))[0];
                        animStep = header[1];
                        buffer[0] = (byte)animTick;
                        buffer[1] = 0;
                        buffer[2] = (byte)animStep;
                        buffer[3] = 0;
                        dataC = readBytes(2);
                        // Section 11 becomes baseFrames. Images are built with the default palette
                        // only when the sprite has palettes, and its raw data is dropped
                        // afterwards.
                        byte[] frameData = readBytes(11);
                        (baseFrames = new Sprite()).load(frameData, 0);
                        if(baseFrames.paletteCount > 0) {
                           int palette = baseFrames.getDefaultPalette();
                           baseFrames.buildImages(palette, 0, -1, -1);
                        }

                        baseFrames.clearData();
                        closeStream();
                     } catch (Exception e) {
                        e.printStackTrace();
                     }

                     cursorVisible = false;
                  }
               }

               // One sprite loads per update so the bar can repaint between loads; stream "/5"
               // stays open from the first load to the last.
               if(loadSkipped == 0 && animTimer != 0) {
                  if(frameCounter2 == 0) {
                     loadStream("/5");
                  }

                  if(frameCounter2 < menuItems.length) {
                     // The type of the id being loaded sets a flag first: type 0 sets active and
                     // loopCount to 1, and type 2 sets animating2.
                     if(Screen.spriteTypes[menuItems[frameCounter2]] == 0) {
                        active = true;
                        loopCount = 1;
                     } else if(Screen.spriteTypes[menuItems[frameCounter2]] == 2) {
                        animating2 = true;
                     }

                     sprites[menuItems[frameCounter2]] = loadLevel(menuItems[frameCounter2]);
                     ++frameCounter2;
                  }

                  if(frameCounter2 == menuItems.length) {
                     closeStream();
                  }
               }

               // Once every queued sprite is counted, post-load setup runs a single time; dirty3
               // then blocks reruns on later updates.
               if(frameCounter2 + loadSkipped == 0 + animTimer && !this.dirty3) {
                  if(paused3) {
                     if(actionParam == 8) {
                        // Slots 6 and 130 share the sprite in slot 132, so the palette change
                        // below affects all three.
                        sprites[6] = sprites[130] = sprites[132];
                        // With colorDepth 1, the first palette from "/6" is installed and
                        // selected.
                        if(colorDepth == 1) {
                           loadStream("/6");
                           byte[] paletteData = readBytes(0);
                           closeStream();
                           sprites[132].setPalette(0, paletteData);
                           sprites[132].selectPalette(0);
                        }

                        // Each pair of flag arrays is created only when missing, sized to its stat
                        // table.
                        if(saveBufferA == null) {
                           saveBufferA = new byte[unitStats.length];
                           buildingFlags = new byte[unitStats.length];
                        }

                        if(headerBytes == null) {
                           headerBytes = new byte[unitStats2.length];
                           decMark = new byte[unitStats2.length];
                        }

                        if(nameSection == null) {
                           nameSection = new byte[tileData.length];
                           fontBytes = new byte[tileData.length];
                        }

                        if(dataSection == null) {
                           dataSection = new byte[blockMap.length];
                           markedD = new byte[blockMap.length];
                        }

                        saveTimer1 = 0;
                        saveTimer2 = 0;
                        recordCount = 0;
                        achievements = new int[unitStats.length];
                        hitCounts = new int[unitStats2.length];
                        new Menu(sprites[7], 0, 0);
                        (bottomDialog = new Menu(sprites[84], 0, 0)).setAnimation(2, -1);
                        // A new game builds the map. A resumed one reads objects and tables, then
                        // ints at packedData 1164, 1168 and 1172, then one int per achievement and
                        // per hit count. With 3 achievements, those sit at 1176, 1180 and 1184 and
                        // the hit counts begin at 1188.
                        if(allowInput) {
                           this.loadMap();
                        } else {
                           parseObjects();
                           this.loadTables();
                           int offset = 1164;
                           recordCount = readIntAt(packedData, 1164);
                           offset += 4;
                           saveTimer1 = readIntAt(packedData, 1168);
                           offset += 4;
                           saveTimer2 = readIntAt(packedData, 1172);
                           offset += 4;

                           for(int k = 0; k < achievements.length; ++k) {
                              achievements[k] = readIntAt(packedData, offset);
                              offset += 4;
                           }

                           for(int k = 0; k < hitCounts.length; ++k) {
                              hitCounts[k] = readIntAt(packedData, offset);
                              offset += 4;
                           }

                           parseTable();
                           splitSections();
                        }
                     } else if(difficulty3 == 2) {
                        if(debugMode) {
                           this.loadMap();
                           processUnits();
                           this.loadSection(2);
                        } else {
                           parseTable();
                           this.loadTables();
                           this.loadMap();
                        }
                     } else if(difficulty3 == 3) {
                        if(debugMode) {
                           this.loadMap();
                           processUnits();
                           this.loadSection(3);
                        } else {
                           parseTable();
                           this.loadTables();
                           this.loadMap();
                        }
                     } else if(difficulty3 == 4) {
                        if(debugMode) {
                           this.loadMap();
                           processUnits();
                           this.loadSection(4);
                        } else {
                           parseTable();
                           this.loadTables();
                           this.loadMap();
                        }
                     } else if(difficulty3 == 5) {
                        if(debugMode) {
                           this.loadMap();
                           processUnits();
                           this.loadSection(5);
                        } else {
                           parseTable();
                           this.loadTables();
                           this.loadMap();
                        }
                     }
                  }

                  this.dirty3 = true;
               }

               // Screens 6, 8 and 10 to 13 stay on the loading screen until advanceReady is set;
               // every other screen is entered as soon as setup is done. Either way the counters
               // reset, so the next load starts from zero.
               if(advanceReady && this.dirty3 && (actionParam == 8 || actionParam == 6 || actionParam == 11 || actionParam == 12 || actionParam == 13 || actionParam == 10)) {
                  if(actionParam == 6) {
                     playSound(1, 1);
                  }

                  enterState(actionParam, false, false);
                  frameCounter2 = 0;
                  loadSkipped = 0;
               } else if(this.dirty3 && actionParam != 8 && actionParam != 6 && actionParam != 11 && actionParam != 12 && actionParam != 13 && actionParam != 10) {
                  enterState(actionParam, false, false);
                  frameCounter2 = 0;
                  loadSkipped = 0;
               }
            }

            // Loading paint: it clears the screen and draws the tip in a rounded box, then either
            // the blinking prompt when loading is done or the progress bar.
            if(phase == 2 && needsRedraw2) {
               graphics.setColor(34816);
               fillRectMirrored(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
               if(statusText != null) {
                  short[] box = coordData[15][0];
                  graphics.setColor(16503988);
                  // For example, with box[6] = 100 and box[3] = 60, boxWidth is 150 and the left
                  // edge is 240 - 35 - 150 = 55 when viewWidth is 240. The box reaches 20 pixels
                  // above box[2] and 20 below box[2] + box[5].
                  int boxWidth = box[6] + 50;
                  // box is placed mirrored against the view width
                  graphics.fillRoundRect(viewWidth - (box[3] - 25) - boxWidth, box[2] - 20, boxWidth, box[5] + 40, 10, 10);
                  drawTextCentered(statusText, 15, 0);
               }

               int total;
               if((total = animTimer) <= 0) {
                  total = 1;
               }

               if(phase2 > total) {
                  phase2 = total;
               }

               // When the bar is full, sprite 113 is dropped unless actionParam is 6, and the tap
               // prompt blinks.
               if(phase2 >= total) {
                  if((elapsedTotal & 512) != 0) {
                     if(actionParam != 6) {
                        sprites[113] = null;
                     }

                     drawTextCentered(lookupText(26, 0), 15, 1);
                  }
               } else {
                  graphics.setColor(16776960);
                  // The bar grows with phase2: with total 5 and phase2 at 2, it spans 3/5 of
                  // SCREEN_WIDTH - 20, starting 10 pixels in.
                  fillRectMirrored(graphics, 10, 215, (phase2 + 1) * (SCREEN_WIDTH - 20) / total, 10);
               }
            }

            // Teardown stores the loaded list for 10 to 13 so that a later load with that
            // focusIndex can free those sprites, then clears the loader state.
            if(phase == 3) {
               if(actionParam != 8) {
                  if(actionParam == 10) {
                     items10 = menuItems;
                  } else if(actionParam == 11) {
                     items11 = menuItems;
                  } else if(actionParam == 12) {
                     cellCosts2 = menuItems;
                  } else if(actionParam == 13) {
                     items13 = menuItems;
                  }
               }

               menuItems = null;
               animTimer = 0;
               loadStep = 0;
               needsRedraw2 = false;
               statusText = null;
            }
            return;
         }
      case 2:
         {
            // The ad flags are reread from application properties on every phase of the splash
            // state; a missing status property leaves them as they were.
            String property;
            if((property = ((MIDlet)GloftFARM.instance).getAppProperty("more_games_status")) != null) {
               aiActive = property.equals("on");
               label = ((MIDlet)GloftFARM.instance).getAppProperty("more_games_url");
            }

            if(phase != 0) {
               if(phase == 1) {
                  // actionMode ensures that the background image load and the Ads setup run only
                  // on the first update.
                  if(actionMode == 0) {
                     if(backgroundImage == null) {
                        try {
                           loadStream("/9");
                           byte[] imageData = readBytes(2);
                           closeStream();
                           backgroundImage = Image.createImage(imageData, 0, imageData.length);
                        } catch (Exception e) {
                           e.printStackTrace();
                        }
                     }

                     Ads.init(GloftFARM.instance, GloftFARM.display, SCREEN_WIDTH, SCREEN_HEIGHT);
                     aiEnabled = Ads.isAvailable();
                     ++actionMode;
                  }

                  // Language setup waits until mapHeight exceeds 100; then the five language text
                  // ids are listed and cursorCol ends at 5.
                  if(mapHeight > 100) {
                     loadLanguageData();
                     cursorCol = 0;
                     (attackValues = new int[5])[cursorCol++] = 89;
                     attackValues[cursorCol++] = 90;
                     attackValues[cursorCol++] = 91;
                     attackValues[cursorCol++] = 92;
                     attackValues[cursorCol++] = 93;
                     // A stored language is loaded directly and the language list is skipped.
                     if(commandCount != -1) {
                        loadLanguage(commandCount);
                        enterState(4, true, false);
                        break;
                     }

                     // Chinese and Hindi locales are mapped to codes outside the list. The
                     // upper-cased locale is then searched for EN, FR, DE, IT and ES in that
                     // order. So "fr-CA" matches FR (1), "de-FR" also matches FR because FR is
                     // tested before DE, and "zh-CN" becomes "SC" and matches nothing.
                     int language = -1;
                     String locale = System.getProperty("microedition.locale");
                     if("zh-CN".equals(locale)) {
                        locale = "sc";
                     } else if("zh-HK".equals(locale) || "zh-TW".equals(locale)) {
                        locale = "tc";
                     } else if("hi-IN".equals(locale)) {
                        locale = "hi";
                     }

                     int found;
                     if(locale != null) {
                        String[] codes = new String[]{"EN", "FR", "DE", "IT", "ES"};
                        String upper = locale.toUpperCase();
                        int match = -1;

                        for(int i = 0; i < codes.length; ++i) {
                           if(upper.indexOf(codes[i]) >= 0) {
                              match = i;
                              break;
                           }
                        }

                        if(match != -1) {
                           language = match;
                        }

                        found = language;
                     } else {
                        found = -1;
                     }

                     // A match is saved so that later starts skip detection. No match, or a null
                     // locale, opens the language list in state 3.
                     if(found != -1) {
                        commandCount = found;
                        loadLanguage(found);
                        saveLanguage();
                        enterState(4, true, false);
                        break;
                     }

                     enterState(3, true, false);
                  }
               } else {
                  if(phase == 2) {
                     graphics.setColor(313597);
                     fillRectMirrored(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                     sprites[0].paintFrame(graphics, 0, cursorX, cursorY, 0);
                     break;
                  }

                  if(phase == 3) {
                     // Leaving the splash drops its sprite and image and loads sprite 78 from "/5"
                     // before the title starts.
                     sprites[0] = null;
                     backgroundImage = null;
                     loadStream("/5");
                     loadLevel(78);
                     closeStream();
                     startTitle();
                  }
               }
            }
            return;
         }
      case 3:
         {
            if(phase == 0) {
               setPendingPair("Sample Studio", "Farm Tycoon");
               break;
            }

            if(phase == 1) {
               updateTextLines();
               if(!isNested()) {
                  choice = -1;
                  int hit;
                  // Hits 4 and 5 are the scroll arrows, which move menuScroll between 0 and
                  // cursorCol - 4; hits 0 to 3 pick row menuScroll + hit. With cursorCol at 5,
                  // only one step of scrolling exists.
                  if((hit = findFirstHit(1, 0, 5)) == 4) {
                     hit = -1;
                     if(menuOpen && menuScroll < cursorCol - 4) {
                        ++menuScroll;
                     }
                  } else if(hit == 5) {
                     hit = -1;
                     if(menuOpen && menuScroll > 0) {
                        --menuScroll;
                     }
                  }

                  if(hit == -1) {
                     break;
                  }

                  if(hit < 5) {
                     choice = (byte)(menuScroll + hit);
                     if(menuOpen) {
                        beginNest();
                        playSound(12, 1);
                     }
                     break;
                  }
               } else {
                  // After a pick, decrementNest runs each update, and only once isTopLevel holds
                  // is the language loaded, saved and state 4 opened.
                  decrementNest();
                  if(isTopLevel()) {
                     loadLanguage(commandCount = choice);
                     saveLanguage();
                     enterState(4, true, false);
                     choice = -1;
                     break;
                  }
               }
            } else if(phase == 2) {
               graphics.setColor(34816);
               fillRectMirrored(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
               hudSprite.drawString(graphics, lookupText(85, 0), SCREEN_WIDTH >> 1, 7, 1, true);

               // Four rows are drawn from menuScroll, with the row equal to choice highlighted;
               // each arrow appears only when scrolling that way is possible.
               for(int i = 0; i < 4; ++i) {
                  drawTextAt(lookupText(attackValues[i + menuScroll], 0), 1, i + 0, choice == menuScroll + i);
               }

               if(menuScroll < cursorCol - 4) {
                  drawSpriteFlipped(1, 4, checkHit(1, 4));
               }

               if(menuScroll > 0) {
                  drawSpriteFlipped(1, 5, checkHit(1, 5));
               }
            }
            return;
         }
      case 4:
         {
            if(phase == 0) {
               setPendingPair("Sample Studio", "Farm Tycoon");
               break;
            }

            if(phase == 1) {
               // On the first update after dirty is set, the highlight starts on entry 7.
               if(dirty) {
                  highlightedItem = 7;
                  dirty = false;
               }

               if(!isNested()) {
                  highlightedItem = -1;
                  int hit;
                  if((hit = findFirstHit(6, 0, 1)) != -1) {
                     highlightedItem = (byte)(hit + 7);
                     if(menuOpen) {
                        beginNest();
                     }
                  }
                  break;
               }

               decrementNest();
               if(isTopLevel()) {
                  endNest();
                  // Entry 7 turns music and effects on and entry 8 turns both off; either one
                  // opens the title in state 5.
                  if(highlightedItem == 7) {
                     enterState(5, false, false);
                     soundFxEnabled = true;
                     musicEnabled = true;
                  }

                  if(highlightedItem == 8) {
                     enterState(5, false, false);
                     soundFxEnabled = false;
                     musicEnabled = false;
                  }
                  break;
               }
            } else if(phase == 2) {
               graphics.setColor(34816);
               graphics.fillRect(0, 0, SCREEN_HEIGHT, SCREEN_WIDTH);
               // While a choice is confirming, the chosen line shows only when blinkTimer % 4 is 0
               // or 1, so it blinks every two ticks.
               drawTextAt(lookupText(1, 0), 6, 0, highlightedItem == 7 && (!isNested() || blinkTimer % 4 < 2));
               drawTextAt(lookupText(2, 0), 6, 1, highlightedItem == 8 && (!isNested() || blinkTimer % 4 < 2));
               drawTextCentered(lookupText(0, 0), 6, 3);
            }
            return;
         }
      case 5:
         {
            if(phase == 0) {
               // The title sprite from "/9" is loaded only if it is not already held, because
               // state 6 loads it too and keeps it.
               if(backScreen == null) {
                  try {
                     loadStream("/9");
                     animating2 = true;
                     backScreen = loadLevel(0);
                     closeStream();
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }

               resetTouchState();
               playSound(1, 1);
               break;
            }

            if(phase == 1) {
               // Once advanceReady is set, the title gives way to the main menu in state 6.
               if(advanceReady) {
                  enterState(6, false, false);
                  break;
               }
            } else if(phase == 2) {
               backScreen.paintFrame(graphics, 0, 100, 100, 0);
               backScreen.paintFrame(graphics, 1, 100, 100, 0);
               backScreen.paintFrame(graphics, 4, 150, 225, 0);
               if((elapsedTotal & 512) != 0) {
                  drawTextCentered(lookupText(26, 0), 15, 1);
               }
            }
            return;
         }
      case 6:
         {
            if(phase == 0) {
               // The menu image and title sprite are each loaded only when missing, in one pass
               // over "/9".
               if(backScreen == null || backgroundImage2 == null) {
                  try {
                     loadStream("/9");
                     if(backgroundImage2 == null) {
                        byte[] imageData = readBytes(1);
                        backgroundImage2 = Image.createImage(imageData, 0, imageData.length);
                     }

                     if(backScreen == null) {
                        animating2 = true;
                        backScreen = loadLevel(0);
                     }

                     closeStream();
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }

               clipIndex = new int[8];
               clipBuffer = new int[8];
               clipX = 0;
               // loadGame runs unless needsInit is set; hasSpecial then decides which first rows
               // are built.
               if(!needsInit) {
                  loadGame();
               }

               // Rows are built as text-id and action-code pairs. With hasSpecial, the first two
               // are actions 1 and 2; otherwise 0 and 2. Optional rows 4 (ads) and 5 (portal)
               // follow, then 6 and finally 9 always; clipX never exceeds 6 of the 8 slots.
               if((hasExtraRow = hasSpecial ? 1 : 0) > 0) {
                  clipBuffer[clipX] = 9;
                  clipIndex[clipX++] = 1;
                  clipBuffer[clipX] = 8;
                  clipIndex[clipX++] = 2;
               } else {
                  clipBuffer[clipX] = 7;
                  clipIndex[clipX++] = 0;
                  clipBuffer[clipX] = 8;
                  clipIndex[clipX++] = 2;
               }

               if(aiEnabled || aiActive) {
                  clipBuffer[clipX] = 16;
                  clipIndex[clipX++] = 4;
               }

               if(Ads.hasPortal()) {
                  clipBuffer[clipX] = 76;
                  clipIndex[clipX++] = 5;
               }

               clipBuffer[clipX] = 10;
               clipIndex[clipX++] = 6;
               // When exactly four rows exist and the third is text 16, rows three and four swap,
               // so [a, 8, 16, 10] becomes [a, 8, 10, 16] before row 9 is added.
               if(4 == clipX && clipBuffer[clipX - 2] == 16) {
                  clipBuffer[clipX - 2] = 10;
                  clipIndex[clipX - 2] = 6;
                  clipBuffer[clipX - 1] = 16;
                  clipIndex[clipX - 1] = 4;
               }

               clipBuffer[clipX] = 15;
               clipIndex[clipX++] = 9;
               clipY = 0;
               menuState3 = 0;
               inTransition = false;
               choice = -1;
               resetTouchState();
               // All stat tables are reread from "/8" every time the menu is entered, replacing
               // the earlier arrays.
               loadStream("/8");
               unitStats2 = (short[][])loadTable(0);
               tileData = (short[][])loadTable(1);
               unitStats = (short[][])loadTable(2);
               blockMap = (short[][])loadTable(3);
               unitStats3 = (short[][])loadTable(4);
               dialogTable = (short[][])loadTable(6);
               armorStats = (short[][])loadTable(7);
               cityStats = (short[][])loadTable(8);
               iconTable = (short[][])loadTable(9);
               closeStream();
               break;
            }

            if(phase == 1) {
               if(dirty) {
                  playSound(1, 1);
                  System.out.println("3333333333333");
               }

               switch(menuState3) {
               case 0:
                  updateTextLines();
                  if(!isNested()) {
                     choice = -1;
                     int hit;
                     // Same scroll scheme as the language list, with clipY kept between 0 and
                     // clipX - 4 and the pick being row clipY + hit.
                     if((hit = findFirstHit(0, 0, 5)) == 4) {
                        hit = -1;
                        if(menuOpen && clipY < clipX - 4) {
                           ++clipY;
                        }
                     } else if(hit == 5) {
                        hit = -1;
                        if(menuOpen && clipY > 0) {
                           --clipY;
                        }
                     }

                     if(hit != -1) {
                        choice = (byte)(clipY + hit);
                        if(menuOpen) {
                           beginNest();
                           System.out.println("999999999999");
                           playSound(12, 1);
                        }
                     }
                     break;
                  }

                  decrementNest();
                  if(isTopLevel()) {
                     endNest();
                     // Confirmed rows act on their clipIndex code, so the row order built in phase
                     // 0 does not change what a row does.
                     if(clipIndex[choice] == 0) {
                        inTransition = true;
                        // Starting over while hasExtraRow is set goes through confirm dialog 2
                        // instead of starting at once; the direct path resets everything and
                        // enters state 8 with colorDepth 1.
                        if(hasExtraRow > 0) {
                           setScreen(2);
                        } else {
                           this.resetAll();
                           allowInput = true;
                           colorDepth = 1;
                           resetGameData();
                           prepareGame(0);
                           enterState(8, true, true);
                        }

                        coordData[4][6][2] = 135;
                        coordData[4][5][2] = 135;
                     } else if(clipIndex[choice] == 2) {
                        if(hasExtraRow > 0) {
                           setScreen(2);
                        } else {
                           inTransition = false;
                           allowInput = true;
                           this.resetAll();
                           setScreen(1);
                        }

                        coordData[4][6][2] = 173;
                        coordData[4][5][2] = 173;
                     } else if(clipIndex[choice] == 1) {
                        // Continue reads colorDepth from saveDataA[0] and a name whose length is
                        // saveDataA[1] from the bytes after it; for example, length 3 reads bytes
                        // 2 to 4.
                        selectStageTiles(1);
                        colorDepth = saveDataA[0];
                        byte nameLength = saveDataA[1];
                        textBuffer.delete(0, textBuffer.length());

                        for(int i = 0; i < nameLength; ++i) {
                           textBuffer.append((char)saveDataA[i + 2]);
                        }

                        enterState(8, true, true);
                        coordData[4][6][2] = 135;
                        coordData[4][5][2] = 135;
                     } else if(clipIndex[choice] == 4) {
                        // When aiActive is set, the ad row opens the URL from label. Otherwise it
                        // opens ad state 9 with confirmFlag false, while the portal row opens it
                        // with confirmFlag true.
                        if(aiActive) {
                           openUrl(label);
                        } else {
                           confirmFlag = false;
                           enterState(9, false, false);
                        }
                     } else if(clipIndex[choice] == 5) {
                        confirmFlag = true;
                        enterState(9, false, false);
                     } else if(clipIndex[choice] == 6) {
                        setScreen(3);
                     } else if(clipIndex[choice] == 3) {
                        // Action 3 marks unlockFlags[0] as it opens sub-screen 4, which later
                        // marks unlockFlags[1].
                        setScreen(4);
                        unlockFlags[0] = 1;
                     } else if(clipIndex[choice] == 7) {
                        setScreen(5);
                     } else if(clipIndex[choice] == 9) {
                        setScreen(7);
                     }

                     choice = -1;
                  }
                  break;
               case 1:
                  if(!isNested()) {
                     choice = -1;
                     int hit;
                     // Mode choice: hits map to 10 and 11, which start a new game with colorDepth
                     // 1 or 0; anything else returns to the main list.
                     if((hit = findFirstHit(6, 0, 2)) != -1) {
                        choice = (byte)(hit + 10);
                        if(menuOpen) {
                           beginNest();
                           System.out.println("ddddddddddddddddd");
                           playSound(12, 1);
                        }
                     }
                     break;
                  }

                  decrementNest();
                  if(isTopLevel()) {
                     endNest();
                     if(choice == 10) {
                        allowInput = true;
                        colorDepth = 1;
                        resetGameData();
                        prepareGame(0);
                        enterState(8, true, true);
                     } else if(choice == 11) {
                        allowInput = true;
                        colorDepth = 0;
                        resetGameData();
                        prepareGame(0);
                        enterState(8, true, true);
                     } else {
                        setScreen(0);
                     }

                     choice = -1;
                  }
                  break;
               case 2:
               case 7:
               case 9:
                  // Confirm dialogs 2, 7 and 9 highlight choice 11 on their first update.
                  if(dirty) {
                     choice = 11;
                     dirty = false;
                  }

                  if(!isNested()) {
                     choice = -1;
                     int hit;
                     if((hit = findFirstHit(6, 0, 2)) != -1) {
                        choice = (byte)(hit + 10);
                        if(menuOpen) {
                           beginNest();
                           playSound(12, 1);
                        }
                     }
                     break;
                  }

                  decrementNest();
                  if(isTopLevel()) {
                     endNest();
                     // Choice 10 accepts. Dialog 2 deletes the save and goes to mode choice,
                     // dialog 9 deletes it and returns to options, and dialog 7 closes the app.
                     // After a delete, the continue row turns back into row (7, 0), keeping both
                     // arrays in step.
                     if(choice == 10) {
                        dragStartX = -1;
                        if(menuState3 == 2) {
                           deleteSaveData();
                           this.resetAll();
                           hasExtraRow = 0;

                           for(int i = 0; i < clipX; ++i) {
                              if(clipIndex[i] == 1) {
                                 clipBuffer[i] = 7;
                                 clipIndex[i] = 0;
                                 break;
                              }
                           }

                           setScreen(1);
                        } else if(menuState3 == 9) {
                           deleteSaveData();
                           hasExtraRow = 0;

                           for(int i = 0; i < clipX; ++i) {
                              if(clipIndex[i] == 1) {
                                 clipBuffer[i] = 7;
                                 clipIndex[i] = 0;
                                 break;
                              }
                           }

                           setScreen(3);
                        } else {
                           if(aiActive) {
                              openUrl(label);
                           } else {
                              System.out.println("222222222222222222222");
                           }

                           GloftFARM.instance.destroyApp(true);
                        }
                     } else if(choice == 11) {
                        if(menuState3 == 9) {
                           setScreen(3);
                        } else if(menuState3 == 2) {
                           setScreen(0);
                        } else if(aiActive) {
                           System.out.println("333333333333333333333");
                           GloftFARM.instance.destroyApp(true);
                        } else {
                           setScreen(0);
                        }
                     } else if(choice == 12) {
                        System.out.println("IDefine.INDEX_BACK");
                        setScreen(0);
                     } else if(aiActive) {
                        System.out.println("44444444444444444444444");
                        GloftFARM.instance.destroyApp(true);
                     }

                     choice = -1;
                  }
                  break;
               case 3:
                  updateTextLines();
                  if(!isNested()) {
                     cursorIndex = -1;
                     int hit;
                     // Options list: hits 4 and 5 move glyphWidth between 0 and glyphHeight - 4,
                     // and hits 0 to 3 pick row glyphWidth + hit. Hit 6 confirms with cursorIndex
                     // still -1, which falls to the default case and returns to the main list.
                     if((hit = findFirstHit(16, 0, 6)) == 4) {
                        hit = -1;
                        if(menuOpen && glyphWidth < glyphHeight - 4) {
                           ++glyphWidth;
                        }
                     } else if(hit == 5) {
                        hit = -1;
                        if(menuOpen && glyphWidth > 0) {
                           --glyphWidth;
                        }
                     } else if(hit == 6) {
                        hit = -1;
                        if(menuOpen) {
                           beginNest();
                        }
                     }

                     if(hit != -1) {
                        if(hit >= 4) {
                           cursorIndex = (byte)hit;
                        } else {
                           cursorIndex = (byte)(glyphWidth + hit);
                        }

                        if(menuOpen) {
                           beginNest();
                        }
                     }
                     break;
                  }

                  decrementNest();
                  if(isTopLevel()) {
                     endNest();
                     switch(cursorIndex) {
                     case 0:
                        // Entry 0 flips music, playing sound 1 when it turns on and stopping sound
                        // when it turns off. Entry 1 flips effects and plays sound 22 only when
                        // they turn on.
                        if(musicEnabled = !musicEnabled) {
                           System.out.println("11111111111111111111111");
                           playSound(1, 1);
                           break;
                        }

                        stopSoundLogged();
                        break;
                     case 1:
                        if(soundFxEnabled = !soundFxEnabled) {
                           stopSoundLogged();
                           System.out.println("44444444444444");
                           playSound(22, 1);
                        }
                        break;
                     case 2:
                        setScreen(5);
                        break;
                     case 3:
                        setScreen(8);
                        break;
                     case 4:
                        setScreen(10);
                        break;
                     case 5:
                        setScreen(9);
                        break;
                     default:
                        setScreen(0);
                        break;
                     }

                     cursorIndex = -1;
                     System.out.println("5555555555555");
                  }
                  break;
               case 4:
                  choice = -1;
                  // Sub-screen 4 only waits for a hit on control 7, then marks unlockFlags[1] and
                  // returns to the main list.
                  if(checkHit(0, 7)) {
                     choice = 7;
                     if(menuOpen) {
                        setScreen(0);
                        unlockFlags[1] = 1;
                     }
                  }
                  break;
               case 5:
                  if(!isNested()) {
                     choice = -1;
                     int hit;
                     // Entries 20 and 21 step cityLevel up or down within 1 to 3, and 22 returns
                     // to options.
                     if((hit = findHitIndex(22, 20, 22)) != -1) {
                        choice = (byte)hit;
                        if(menuOpen) {
                           playSound(12, 1);
                           beginNest();
                        }
                     }
                     break;
                  }

                  decrementNest();
                  if(isTopLevel()) {
                     endNest();
                     switch(choice) {
                     case 20:
                        if(cityLevel < 3) {
                           ++cityLevel;
                        }
                        break;
                     case 21:
                        if(cityLevel > 1) {
                           --cityLevel;
                        }
                        break;
                     case 22:
                        setScreen(3);
                        break;
                     default:
                        break;
                     }

                     choice = -1;
                  }
                  break;
               case 8:
                  // Sub-screen 8 restarts sound 1 whenever it has stopped. Leaving it refreshes
                  // hudSprite unless the language index is 0.
                  if(!ResourceManager.isPlaying()) {
                     playSound(1, 1);
                  }

                  choice = -1;
                  if(checkHit(0, 7)) {
                     choice = 7;
                     if(menuOpen) {
                        setScreen(3);
                        if(commandCount != 0) {
                           hudSprite.refresh();
                        }
                     }

                     playSound(12, 1);
                  }
                  break;
               case 10:
                  updateTextLines();
                  if(!isNested()) {
                     choice = -1;
                     int hit;
                     // Same as the language list in state 3, except that hit 6 is a back control:
                     // it sets backSelected with choice -1, so no language is loaded or saved.
                     if((hit = findFirstHit(1, 0, 6)) == 4) {
                        hit = -1;
                        if(menuOpen && menuScroll < cursorCol - 4) {
                           ++menuScroll;
                        }
                     } else if(hit == 5) {
                        hit = -1;
                        if(menuOpen && menuScroll > 0) {
                           --menuScroll;
                        }
                     } else if(hit == 6) {
                        hit = -1;
                        if(menuOpen) {
                           backSelected = true;
                           beginNest();
                           playSound(12, 1);
                        }
                     }

                     if(hit != -1 && hit < 5) {
                        if(hit >= 4) {
                           choice = (byte)hit;
                        } else {
                           choice = (byte)(menuScroll + hit);
                        }

                        if(menuOpen) {
                           backSelected = false;
                           beginNest();
                           playSound(12, 1);
                        }
                     }
                     break;
                  }

                  decrementNest();
                  if(isTopLevel()) {
                     // Either path ends on options; only a real pick loads and saves the language
                     // first.
                     if(choice == -1 && backSelected) {
                        choice = -1;
                        setScreen(3);
                     } else {
                        loadLanguage(commandCount = choice);
                        saveLanguage();
                     }

                     setScreen(3);
                     choice = -1;
                  }
                  break;
               default:
                  break;
               }
            } else {
               if(phase == 2) {
                  this.paintMenu();
                  break;
               }

               // Leaving the menu releases ResourceManager data and resets the sub-screen, so the
               // next visit starts at the main list.
               if(phase == 3) {
                  ResourceManager.release();
                  menuState3 = 0;
                  clipBuffer = null;
               }
            }
            return;
         }
      case 8:
         // State 8 is run by dispatchState with the same phase numbers, as are states 10 to 13
         // below.
         dispatchState(phase);
         return;
      case 9:
         {
            // Entered from the ad row with ads available, this state shows an ad; entered from the
            // portal row, it opens the portal. Phase 2 paints through Ads and returns to the menu
            // once Ads.isDone reports true.
            if(phase == 0) {
               if(!confirmFlag && aiEnabled) {
                  lookupText(74, 0);
                  Ads.show("", commandCount);
                  return;
               }

               if(confirmFlag && Ads.hasPortal()) {
                  Ads.openPortal();
                  return;
               }
               break;
            }

            if(phase != 1 && phase == 2) {
               Ads.paint(graphics);
               if(Ads.isDone(-1)) {
                  enterState(6, false, false);
               }
            }
            break;
         }
      case 10:
      case 11:
      case 12:
      case 13:
         dispatchState(phase);
         return;
      default:
         break;
      }
   }
}
