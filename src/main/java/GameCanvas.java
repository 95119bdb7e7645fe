/*
 * Gathers nearly all game state into static fields of one Canvas that also implements Runnable, so
 * every part of the program reads and writes a single shared copy, and the instance field holds a
 * reference to the canvas object. Static initializers run in declaration order and derive layout
 * values from SCREEN_WIDTH, SCREEN_HEIGHT, mapBlocks and cellWidth, so those declarations must stay
 * above the fields that use them. requestState records a pending state change in
 * nextState, loadingTarget, showLoadingScreen and stateChangePending instead of writing gameState directly.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Main game canvas; also Runnable so it can drive its own loop thread.
public final class GameCanvas extends Canvas
  implements Runnable
{ 
  /**
   * Compile-time constants that cursorX and cursorY are derived from. canvasWidth and canvasHeight
   * repeat 320 and 240 as separate mutable fields, so changing one pair does not change the other.
   */
  static final int SCREEN_WIDTH = 320;
  static final int SCREEN_HEIGHT = 240;

  /**
   * Starts at the screen centre: 320 >> 1 = 160 here and 240 >> 1 = 120 below. The shift halves
   * exactly because both values are non-negative.
   *
   * ============ STATE VARIABLES ============
   */
  private static int cursorX = SCREEN_WIDTH >> 1;
  private static int cursorY = SCREEN_HEIGHT >> 1;
  private static boolean enterPending = false;
  /**
   * Set true by every requestState call, whichever branch it takes, and nothing in this class sets
   * it back to false.
   */
  private static boolean stateChangePending = false;
  /**
   * Public and starting at -1. requestState never writes it, so a requested change appears first
   * in nextState, not here.
   *
   * Selects the branch that handleState runs for every phase.
   *
   * When this equals 8, tile edits read layer 1 from the even-aligned top-left cell of the 2x2
   * block rather than from the edited cell.
   */
  public static int gameState = -1;
  /**
   * When the loading state starts, the sprites recorded for previousState 10 to 13 are freed first.
   */
  private static int previousState = -1;
  /**
   * Holds the target of the most recent requestState call: the requested state itself, or 1 when
   * viaLoader was set. It is -1 until the first call.
   */
  private static int nextState = -1;
  private static int stateTime = 0;
  /**
   * Stays -1 until requestState is called with viaLoader set, which stores the requested state here. A
   * later call without viaLoader leaves the old value in place.
   *
   * Target screen of the loading state. It picks the sprite list, picks the post-load setup and,
   * once loading ends, is passed to requestState.
   */
  private static int loadingTarget = -1;
  /**
   * While set, all three menu update methods return at once, which leaves the slide and any
   * pending selection frozen.
   */
  private static boolean modalOpen = false;
  private static boolean suspended;
  /**
   * In update a set dirty flag is copied into redrawWorld, so the next paint redraws the world.
   * On options pages 4 and 5 it also becomes a pending press of item 8.
   *
   * When set, each menu update picks selection 8 ahead of every other hit test, and it also
   * starts the nesting step even if adsAvailable is false.
   */
  private static boolean justResumed;
  /**
   * Draws the headings with drawString; state 0 calls reset() while it is still null.
   *
   * mainFont.lineGap is set to 1 when the screen is entered and to 4 when it is left.
   */
  private static Sprite mainFont = null;
  /**
   * textBuffer and messageBuilder are single static StringBuffers, so text appended by one caller is
   * still there for the next until the buffer is cleared.
   *
   * Scratch buffer reused by formatTime. It is cleared at the start of each call, so every
   * result has to be taken through toString before the next call.
   */
  private static StringBuffer textBuffer = new StringBuffer();
  private static boolean soundOn = false;
  private static boolean musicOn = false;
  /**
   * phase picks the branch that both update and paint take. Value 1 is the options menu, which
   * handles its own input and returns before any world update.
   */
  private static int playMode = 2;
  /**
   * previousMode is the state handed back to setState when item 1 of the options page is chosen.
   */
  private static int previousMode = -1;
  /**
   * Has 160 slots, all null at start. backUnits, frontUnits, onTopUnits and raiseCandidates have the same
   * length, so an index in range for one is in range for all five.
   *
   * Unit slots, any of which may be null; indexes come from grid layer 0, pickedUnitId, ringUnitId
   * and actionUnitId, and slot 0's mode picks the input branch each frame.
   *
   * Entity slots indexed by entity index, where slot 0 is read as the player; empty slots are
   * null and every method checks for that before use.
   *
   * Slots are looked up by actionUnitId, ringUnitId and highlightedUnitId; a dropped unit's slot
   * is set to null for outcomes 2, 3 and 5, so readers null-check where they may meet a cleared
   * slot.
   *
   * Slots indexed 0 to 159; pickTouchedUnit scans exactly that range, and previousState selects the unit
   * whose panel is drawn.
   *
   * All units in play. Index 0 is the one the queue walks, and other indices are reached through
   * eventUnits entries. Some action code checks slots for null before use.
   *
   * Indexed by unit id, 160 slots; null means free. findFreeSlot never hands out slot 0, and
   * setupTutorialStep treats units[0] as the team reference unit.
   *
   * Global unit table indexed by unit id; handlers index it with ids from pickTouchedUnit,
   * Unit.create and Unit.id, so a unit's id and its slot here are used interchangeably.
   *
   * Unit slots where null marks an empty slot; every loop here skips nulls. moveUnits walks
   * only the first 160 entries, while the other loops use units.length.
   *
   * Units indexed by slot. checkQuestDone walks the whole array, while initMenus reads the
   * first 160 slots, so the array must hold at least 160 entries.
   */
  public static Unit[] units = new Unit[160];
  /**
   * Sprite ids the loading state loads, one per update, in array order.
   */
  private static int[] spriteLoadList;
  private static boolean firstMapLoad = true;
  /**
   * Has 133 slots, null until filled, so reading a slot before it is assigned gives null rather
   * than a Sprite.
   *
   * the game's frames
   */
  static Sprite[] sprites = new Sprite[133];
  /**
   * How many spriteLoadList entries have been loaded so far. Stream "/5" opens when it is 0 and closes
   * when it reaches the list length.
   */
  private static int spritesLoaded = 0;
  /**
   * Added to spritesLoaded when checking whether loading is complete; both go back to 0 when the
   * loaded screen is entered.
   */
  private static int animTick = 0;
  /**
   * Count of sprites to load. It is always set to spriteLoadList.length and also serves as the
   * progress-bar total.
   */
  private static int spriteLoadTotal = 0;
  private static int cursorX2 = 0;
  private static int mapRecord = 0;
  /**
   * Set by screens that need extra setup after their sprites load; read once, when loading
   * completes.
   */
  private static boolean mapSetupPending = false;
  /**
   * Progress-bar step, raised once per update and clamped to spriteLoadTotal (treated as at least 1).
   */
  private static int loadStep;
  /**
   * Written only in the viaLoader branch of requestState. A call without viaLoader keeps whatever value an
   * earlier call left here.
   *
   * While set, the loading screen clears itself, shows a tip text and draws the bar; teardown
   * clears it.
   */
  private static boolean showLoadingScreen;
  private static String loadingTip = null;
  /**
   * One of only three instance fields, with unitHeld and nextFrameTime. Every other field is
   * static, so a second GameCanvas would share all that state and differ only in these three.
   *
   * True once post-load setup has run, so that setup runs once per load. It also gates leaving
   * the loading screen.
   */
  private boolean loadSetupDone;
  private static boolean setStartOnLoad = false;
  private static boolean clearFramesOnLoad = false;
  private static byte[] layerTiles;
  /**
   * A four-byte scratch array allocated once at class initialization. Being static, it is the same
   * array for every caller.
   */
  private static byte[] layerHeader = new byte[4];
  private static byte[] layerAnimData;
  private static Sprite tileSprite;
  static int viewWidth;
  static int viewHeight;
  /**
   * Large sprite list queued the first time loadingTarget 8 loads. It is freed again, except slots
   * 81 and 8, when loadingTarget 6 loads.
   */
  private static int[] farmSprites;
  /**
   * Sprite lists last loaded for actionParams 10 to 13. Teardown stores them so that the next
   * load can free them when previousState matches.
   */
  private static int[] area2Sprites;
  private static int[] area3Sprites;
  private static int[] area4Sprites;
  private static int[] area5Sprites;
  private static boolean adsAvailable;
  private static byte splashSetupCount;
  private static boolean moreGamesEnabled = false;
  private static String moreGamesUrl = null;
  private static Image backgroundImage = null;
  /**
   * Text ids of the language names, shown four at a time starting from flingSpeedX.
   */
  private static int[] languageTextIds = null;
  /**
   * First visible row of the language lists. It ranges from 0 to languageCount - 4 because four rows
   * show at once.
   */
  private static int languageScroll;
  /**
   * Number of language entries in languageTextIds, counted up as they are filled, so it ends at 5.
   */
  private static int languageCount;
  private static Sprite backScreen = null;
  /**
   * Unit acted on by the later steps; states 8 to 12 dereference it without a null check, so it
   * must be set before tutorialStep reaches 8.
   */
  private static Unit selectedUnit = null;
  private static int purchaseKind;
  /**
   * Index in units of the unit most recently created by the placement branch of state 3.
   */
  private static int actionUnitId;
  /**
   * Menu choice left by updateShop in state 6; state 7 then uses it as the cropTable row that
   * gives the build cost, and it is reset to -1 when state 7 ends.
   */
  private static int chosenSeed;
  /**
   * Set when the action menu opens for selectedUnit in states 8 and 10; while it holds, every
   * tick first calls resolveTouchAction, and the nest handling in states 9 and 11 runs.
   */
  private static boolean actionRingOpen;

  /**
   * These tables start null, and indexing one before it is assigned throws NullPointerException.
   * Any code that reads them must run after they are set.
   *
   * Row per item; column 1 is read as the item's money cost when a tool is charged for.
   *
   * Rows indexed by cargo type. Column 4 is the base reward paid when a category-3 unit of
   * variant 4 or 5 is emptied by action 3.
   *
   * Rows of the unlock tables are indexed by entry; applyUnlocks reads the entry's level from
   * column 0 here and from column 1 in the other three tables.
   */
  public static short[][] cropTable = null;
  /**
   * Rows are indexed by findAnimalRow of a unit type; askSellAnimal multiplies column 4 by
   * the unit's level to get a price.
   */
  public static short[][] animalTable = null;
  public static short[][] buildingTable = null;
  public static short[][] treeTable = null;
  /**
   * Rows are indexed by building slot, the same index as previousMode. Column 27 is the
   * threshold that goal1Count is compared against, and columns 61 and 21 are compared with
   * fixed values or with currentArea.
   *
   * Row per quest; column 27 and column 31 are thresholds compared with goal1Count and
   * goal2Count, column 56 is the building kind the quest targets, and column 9 equal to
   * -1 means no opening dialog.
   *
   * Rows indexed by level. Column 21 is compared with currentArea, columns 26 and 30 hold cargo
   * types, and columns 27 and 31 are the thresholds that goal1Count and goal2Count must reach.
   *
   * One row per task, indexed by task number. Each column is an optional field where -1 means
   * unused: for example delay, required level, prerequisite task, unit requirement, area, step
   * text and three reward triplets.
   *
   * Rows are indexed by building or level id. The code reads [24]/[28]/[32]/[36] as each
   * objective's step action, [25]/[29]/[33]/[37] as its category (-1 disabled, 5 means match by
   * kind), [26]/[30]/[34]/[38] as the required kind or owner, [27]/[31]/[35]/[39] as target
   * counts and [40] as a cost.
   */
  private static short[][] questTable = null;
  /**
   * Row 0 holds the current level in column 0, which the unlock code compares against table
   * levels, and the value returned by currentLevelValue in column 1.
   */
  private static short[][] gameConstants = null;
  /**
   * Per-entry rows: columns 0 to 2 hold rising progress thresholds, and column 3 set to 1 marks
   * an entry that has only the first threshold.
   */
  private static short[][] achievementTable = null;
  private static short[][] questTimeTable = null;
  private static short[][] levelXpTable = null;

  /**
   * Set after the farmSprites list is first queued, so later loadingTarget 8 loads queue no sprites.
   */
  private static boolean attackReady;
  private static boolean dragScrollArmed;
  /**
   * Set while a drag on the map scrolls the camera; updateCamera applies the drag deltas while it is set.
   */
  private static boolean cameraDragging;
  private static boolean cameraFlinging;
  private static int pressedUnitId = -1;
  private static int releasedUnitId = -1;
  private static boolean inBattle = false;
  private static boolean seedsFromStorage = false;
  /**
   * Holds the outcome of a drop: 1 puts the unit back at (moveOriginX, moveOriginY), 2 and 3 remove
   * it with different follow-ups, and 5 attaches it to containerUnit; it is reset to -1 once 2 or 3
   * has been handled, so each outcome runs only once.
   */
  private static int placeSource = 0;
  /**
   * scratchBox gets a fresh four-entry array on every enter and is set to null on leave.
   *
   * Four ints passed to isInsideRhombus: a point in elements 0-1 and a second point cellWidth
   * pixels to its right in elements 2-3.
   *
   * Filled by getSpriteBounds and then read as left, top, right, bottom, in screen pixels.
   *
   * Four-int scratch buffer filled as two screen points (x0, y0, x1, y1) before each
   * isInsideRhombus call in state 3.
   */
  private static int[] scratchBox = null;
  /**
   * True while the state 3 marker is in drag mode and follows the pointer; cleared when a menu
   * opens or when any target, selection or hovered tile appears.
   */
  private static boolean markerDragging = false;
  /**
   * markerCol holds the footprint's tile column and markerRow its row, and
   * every path that moves the footprint sets both and then projects them.
   *
   * With markerRow, the tile column and row of the state 3 placement marker; both are set to -1
   * once a unit has been placed there.
   */
  private static int markerCol;
  private static int markerRow;
  /**
   * Footprint position in camera-independent pixels; the camera is subtracted before each hit
   * test.
   *
   * Wraps Canvas so this class can hold all of the game's shared state as static fields.
   *
   * With markerY, the map-space pixel position of the placement marker; the camera offsets are
   * subtracted whenever it is drawn or hit-tested.
   */
  private static int markerX;
  private static int markerY;
  private static boolean dirUp = false;
  /**
   * Set when a drag begins inside the marker; together with touchDragged it switches state 3 into drag
   * mode.
   */
  private static boolean markerGrabbed = false;
  /**
   * redrawWorld lets paint redraw the world while flag is set. Paint clears it as soon as it
   * uses it, so each request buys one redraw.
   */
  private static boolean redrawWorld = false;
  private static boolean dirDown;
  private static boolean dirLeft;
  private static boolean dirRight;
  public static boolean turnEnded;
  private static boolean questGiverLeaving;
  private static boolean selectPressed;
  private static Menu focusCursor = null;
  /**
   * Holds the result of findUnit for the current level's goal; arrowTargetId is set to the same value
   * right after every write here.
   */
  private static int focusUnitId = -1;
  private static int arrowTargetId = -1;
  private static Menu edgeArrow;
  public static Menu activeMenu;
  private static boolean tapMarkerShown;
  private static Menu tapMarker = null;
  private static int tapMarkerX;
  private static int tapMarkerY;
  private static boolean firstAnimalPlaced;
  private static boolean firstBuildingPlaced;
  private static boolean firstTreePlaced;
  private static boolean showInfo;
  private static boolean showMinimap;
  /**
   * Incremented, with seedsTracked set, whenever a category-3 unit of variant -1, 0 or 6 is handled
   * while units[0].role is 2.
   */
  private static int seedsLeft;
  private static boolean seedsTracked;
  /**
   * Receives the step direction through setFacing while units[0] walks, and -1 once a waypoint
   * is reached.
   */
  private static Unit farmer;
  private static int actionTimer = 0;
  private static boolean bossActive = false;
  /**
   * Starts at 10000. bonusTotal beside it has no initializer and so starts at 0.
   */
  private static int bonusScore = 10000;
  private static int bonusTotal;
  private static boolean startingNewGame = false;
  private static boolean doubleShot = false;
  private static boolean markerInitPending = false;
  /**
   * pressArea is -1, 0 or 1, recomputed from the pointer while touchPressed is set. Value 0 lets
   * update clamp the camera and run the slot or default state update.
   */
  private static byte pressArea = -1;
  /**
   * Index of the unit picked under the pointer this frame, or -1; it is reset at the start of
   * every update.
   */
  private static int pickedUnitId = -1;
  /**
   * Menu choice taken from getChosenRingAction while busy, acted on once the nest countdown
   * reaches top level.
   */
  private static int ringChoice = -1;
  /**
   * pickUpUnitId holds the unit index picked by a tap in phase 8. Index 0 is never picked, and the
   * value is set back to -1 when the picked unit is already queued.
   *
   * Id of the unit tapped on this tick if it matches kind 3, otherwise -1; recomputed at the
   * start of every tick.
   */
  private static int pickUpUnitId = 0;
  /**
   * The unit last entered by action 7; its entry value is passed to queueCoins.
   */
  private static Unit containerUnit = null;
  /**
   * Index of the unit shown highlighted (part 0 variant 1) while its action ring is open, or -1 when
   * none is.
   */
  private static int highlightedUnitId = -1;
  /**
   * Holds four ints, zero at start; hitRect further down has the same shape.
   */
  private static int[] bounds = new int[4];
  /**
   * Must stay declared above mapRight, mapBottom, mapDiamond and mapSize, because Java rejects a
   * forward reference by simple name in a static initializer. Those fields are computed once at
   * class initialization, so assigning difficulty a new value later does not update them.
   */
  private static byte mapBlocks = 12;
  /**
   * Evaluates to 160 + 64 * 12 = 928 with the initial mapBlocks. The 64 is a literal, not
   * cellWidth.
   */
  private static int mapRight = 160+(64*mapBlocks);
  /**
   * Evaluates to 160 + 32 * 12 = 544. The 32 is a literal, so changing cellHeight does not move this
   * value.
   */
  private static int mapBottom = 160+(32*mapBlocks);
  /**
   * Read by mapDiamond below, so it must be declared first. cellHeight is a separate field holding
   * half of it, and changing one leaves the other as it is.
   *
   * Horizontal cell extent used by drawFootprint; one eighth of it is the screen step per unit of
   * length or width.
   *
   * Added to a target's screenX to form the third of the four ints that isInsideRhombus tests.
   *
   * Marker width in pixels: the second hit-test point lies cellWidth to the right of the anchor,
   * and bubbles are drawn at cellWidth >> 1, the marker's middle.
   */
  private static int cellWidth = 64;
  /**
   * Vertical cell extent used by drawFootprint, divided by 8 in the same way as cellWidth.
   *
   * Used together with quadrant as a slope ratio, rise over quadrant, for the two boundary lines
   * tested and built in computeSlopeDeltas.
   */
  private static int cellHeight = 32;
  /**
   * Evaluates to {120, 0, 888, 0}, since 120 + 12 * 64 = 888. The byte difficulty is widened to
   * int before the multiply.
   */
  private static int[] mapDiamond = new int[] { 120, 0, (120+(mapBlocks*cellWidth)), 0 };
  private static int moveOriginX;
  private static int moveOriginY;
  private static boolean heldObjectMoved;
  private boolean unitHeld;
  private static int layerColumns = 0;
  private static int layerRows = 0;
  /**
   * Camera offset subtracted from projected positions in drawFootprint; clampCamera scrolls it 10
   * pixels at a time.
   *
   * With viewY, the camera offset: a screen point plus the camera gives map coordinates, and
   * a map point minus the camera gives screen coordinates.
   */
  public static int viewX = 0;
  public static int viewY = 0;
  /**
   * scrollFromX/scrollFromY hold the camera position when a stepped scroll starts,
   * scrollToX/scrollToY the clamped target, and scrollStepX/scrollStepY the per-step increment.
   */
  private static int scrollFromX = 0;
  private static int scrollFromY = 0;
  private static int scrollToX = 0;
  private static int scrollToY = 0;
  private static int scrollStepX = 0;
  private static int scrollStepY = 0;
  /**
   * scrollStepCount is the step count of a stepped scroll and is always at least 1, so the divisions that
   * produce scrollStepX and scrollStepY never divide by zero.
   */
  private static int scrollStepCount = 0;
  private static int scrollStepIndex = 0;
  private static boolean cameraScrolling = false;
  private static boolean cameraLocked;
  public static int ringUnitId;
  /**
   * Menu entry ids, parallel to actionTypes and filled from it at the end of initActionMenu.
   *
   * Parallel to actionTypes: entry i is the icon frame drawn for the i-th button, while
   * actionTypes[i] is the value a tap on that button returns.
   */
  private static int[] ringIcons = null;
  private static int[] actionTypes = null;
  private static int actionCount;
  /**
   * ringSize slides by cooldown on each unpaused frame. It is capped at 33, and dropping
   * below 6 calls hideToolbar.
   *
   * A value of 33 puts the action ring at full size and enables tap hit-testing; any other value
   * scales button offsets by ringSize percent and disables hit-testing.
   */
  private static int ringSize;
  /**
   * Set to -6 whenever focus moves to another unit, a menu choice completes, or follow mode
   * starts while busy.
   */
  private static int ringSizeStep;
  /**
   * ringX and ringY hold the screen origin of the action ring, written by each
   * drawActorPanel call and read back by findRingActionAt.
   */
  private static int ringX;
  private static int ringY;
  /**
   * -1 is the "nothing chosen" sentinel tested by hasSelection.
   */
  private static int ringPressedButton = -1;
  private static int ringHoveredButton = -1;
  private static int ringChosenButton = -1;
  private static int activeSlot = -1;
  private static boolean offerMove = true;
  private static boolean offerSell = true;
  private static boolean offerCare = true;
  private static boolean offerTakeOut = true;
  private static boolean offerBonus = true;
  private static boolean offerCollect = true;
  private static boolean offerCollectMoney = true;
  private static boolean offerSend = true;
  private static boolean allowSummon = true;
  private static boolean offerRestore = true;
  /**
   * bypassQueue is tested where a press starts (it records pressX/pressY), touchDragged while the
   * pointer moves, and adsAvailable where the press ends and a choice is committed.
   */
  private static boolean touchPressed;
  private static boolean pointerIdle;
  private static boolean touchDragged;
  /**
   * Together with dirty, gates whether a pending selection enters the nesting step; without
   * either, the selection code is set but never turned into an action.
   */
  private static boolean touchReleased;
  /**
   * Gates all tap handling in the handlers, including the pickTouchedUnit call at the top of each
   * tick.
   */
  private static boolean tapPending;
  /**
   * Pointer x used for the rhombus hit test; pressY holds the matching y.
   *
   * With pressY, the screen point that state 3 hit-tests against the marker and converts to a
   * tile.
   */
  private static int pressX;
  private static int pressY;
  /**
   * Pointer position that clampCamera keeps at least 40 pixels inside the screen edges.
   *
   * With pointerY, the pointer in screen space; the camera is added to get the map point passed
   * to queueMove, queueAction and queueBuild.
   */
  private static int pointerX;
  private static int pointerY;
  /**
   * dragStepX and dragStepY are the per-frame drag deltas applied to the camera; flingSpeedX and
   * flingSpeedY are the fling velocities that decay in updateCamera.
   */
  private static int dragStepX;
  private static int dragStepY;
  private static int flingSpeedX;
  private static int flingSpeedY;
  private static int dragMillis;
  /**
   * Bit 0 marks a press, bit 1 a move and bit 2 a release; processInput reads them and then sets
   * the field back to 0, so each bit counts for one frame only.
   *
   * Bit 0x0001 is set on press, 0x0002 once a drag has begun, and 0x0004 on release; only
   * resetTouchState clears them.
   */
  private static int touchEvents;
  private static int rawPressX;
  private static int rawPressY;
  private static int dragAnchorX;
  private static int dragAnchorY;
  private static int dragDeltaX;
  private static int dragDeltaY;
  private static int rawPointerX;
  private static int rawPointerY;
  private static int pressCount;
  private static int dragCount;
  private static long pressTime;
  private static long lastDragTime;
  public static boolean touchDown;
  public static boolean touchUp;
  public static int touchX;
  public static int touchY;
  public static int releaseX;
  public static int releaseY;
  private static boolean fontBold = false;
  /**
   * Current level; addXp clamps it to 30, and at 30 queueXp and addXp stop
   * changing the progress counters.
   */
  private static int farmLevel;
  /**
   * Progress toward the next level; xpForNextLevel holds the amount needed, and drawLevelInfo shows
   * the two as "progress/cost".
   */
  private static int levelXp;
  private static int pendingXp;
  /**
   * Committed score; addScore caps increases at Integer.MAX_VALUE.
   */
  private static int coinBalance;
  /**
   * Signed amount queued by queueCoins and not yet moved into coins; flushPendingCoins drains it.
   */
  private static int pendingCoins;
  private static int xpForNextLevel;
  private static byte farmerChoice = 0;
  private static int textColor;
  private static boolean coinPopupShown = false;
  private static int coinPopupFrame;
  /**
   * Glyph layout drawn by drawCoinNumbers, one row per glyph as glyph index, x, y; coinPopupFrame counts
   * its frames and the layout is dropped after 30.
   */
  private static int[][] coinPopupGlyphs = null;
  private static byte coinPopupSign;
  private static boolean xpPopupShown = false;
  private static int xpPopupFrame;
  /**
   * Glyph layout built by queueXp and drawn by drawXpNumbers; xpPopupFrame counts its frames and the
   * layout is nulled after 35.
   */
  private static int[][] xpPopupGlyphs = null;
  private static int messageFrames;
  private static int shopTab;
  private static int shopEntry;
  /**
   * Table picked by openShopTab for the open tab and read by drawShop and updateShop;
   * resetSelection sets it to null.
   */
  private static short[][] currentTable;
  private static int shopButton;
  /**
   * Number of entries the menu pages over; openShopTab caps it at shopRowCount + 1 so at most one
   * entry past the available ones is shown.
   */
  private static int itemCount;
  private static int shopPageCount;
  /**
   * One-based page number; shopPageCount holds the page count, and slot s on page p maps to list
   * index s + (p - 1) * 3.
   */
  private static int menuPage;
  private static String shopTitle = null;
  /**
   * Row indices into currentTable; only the first shopRowCount entries are filled by openShopTab.
   */
  private static int[] shopRows;
  private static int shopRow;
  private static int shopRowCount;
  private static boolean seedTabNew;
  private static boolean animalTabNew;
  private static boolean treeTabNew;
  /**
   * edgeARise..edgeAConst and edgeBRise..edgeBConst are coefficient triples passed as the second line to
   * intersectLines, in the same order as setLineSlope's outputs.
   */
  private static int edgeARise = 0;
  private static int edgeARun = 0;
  private static int edgeAConst = 0;
  private static int edgeBRise = 0;
  private static int edgeBRun = 0;
  private static int edgeBConst = 0;
  /**
   * Evaluates to 12 << 2 = 48 and, like the other values derived from difficulty, is fixed at
   * class initialization.
   *
   * Side length of the square cell map; collision rows hold mapSize >> 1 entries.
   *
   * Exclusive upper bound for tile coordinates. Stage 0 returns early when the converted touch
   * point falls outside 0..mapSize-1.
   *
   * Valid grid coordinates run from 0 to mapSize - 1 on both axes, as isInMap checks.
   *
   * Width and height of the square map in cells; placement code keeps whole 4x4 blocks inside
   * 0..mapSize-1.
   */
  public static int mapSize = (mapBlocks<<2);
  /**
   * Two bytes per cell: cell (x, y) uses column y * 2 plus an offset of 0 or 1.
   */
  private static byte[][] cellData;
  /**
   * One entry per 2x2 block, indexed (mapSize >> 1) * (y >> 1) + (x >> 1); it is -1 when the
   * block's layer 1 value is 2 and 0 otherwise.
   */
  public static byte[] collisionMap; 
  /**
   * Index into walkPath of the waypoint being walked to. It starts at path length minus 2 and
   * counts down, and any negative value means the walk is over.
   */
  private static int waypointIndex;
  /**
   * Copy of the path from pathFinder, one packed cell per entry, decoded with indexToX and
   * indexToY. It is null when no walk is pending.
   */
  private static short[] walkPath = null;
  /**
   * Number of entries in walkPath. It is 0 when the destination was too near the map edge for
   * a path search.
   */
  private static int walkLength = 0;
  /**
   * Path search used by stage 0: findPath runs the search, then getPath and getPathLength read
   * the result back.
   */
  public static MaskEncoder pathFinder;
  /**
   * When false, the three menu draw methods return without painting anything; showToolbar and
   * hideToolbar toggle it.
   */
  private static boolean toolbarVisible = true;
  /**
   * True while the menu is fully slid open.
   */
  private static boolean toolbarOpen = false;
  /**
   * True while the menu is sliding, in either direction.
   */
  private static boolean toolbarSliding = false;
  /**
   * Current slide offset, kept between 0 and the menu's maxOff by the update methods.
   */
  private static int toolbarOffset;
  /**
   * Per-frame slide step, positive when sliding open and negative when closing.
   */
  private static int toolbarStep;
  /**
   * Pending menu selection code, or -1 when none; it is set during hit testing and cleared once
   * turned into chosenAction.
   */
  private static int toolbarCode;
  /**
   * A value of -1 or 0 means no pending action. processState resets 0 to -1, but after a handled
   * action it mostly leaves the value in place.
   *
   * The action chosen on this update call, or -1; every update resets it, so it stays set for one
   * call only.
   *
   * Copied into marks at the start of each tick; states 2, 5 and 15 advance when it equals 3, 5
   * and 6 respectively.
   */
  private static int chosenAction;
  /**
   * Menu frame state: 4 while closed or opening and 5 once fully open or closing, which picks the
   * toggle frame that is drawn.
   */
  private static int toolbarHandleState;
  /**
   * Holds the last accepted action code. Action 9 is allowed when this is from 2 to 7, and
   * action 10 sets it back to -1.
   */
  private static int activeTool;
  private static int bulletCount;
  /**
   * True when any of marks 0, 1 or 2 is set; drawFarmToolbar shows frame 22 only then.
   */
  private static boolean newBadgeShown;
  /**
   * Unit index targeted by the current event, taken from eventUnits; -1 means the touch hit no
   * unit. Cancellation checks use currentTarget > 0, so a target of 0 is never cancelled through
   * canApplyEvent.
   */
  private static int currentTarget = 0;
  /**
   * Eight-way direction from units[0] to the touch point, fixed in stage 0 and reused in stage 1
   * to pick the clip for straight steps. Screen y grows downward, so 0 is up, 1 down, 2 left, 3
   * right, 4 up-left, 5 up-right, 6 down-left, 7 down-right, and -1 is an exact hit.
   */
  private static int direction = -1;
  /**
   * Current stage of processEvents, 0 to 3. Every dequeue in the method resets it to 0.
   */
  private static byte eventStage = 0;
  /**
   * Tile x of the next waypoint; waypointY holds its y.
   */
  private static int waypointX;
  private static int waypointY;
  /**
   * Layer-1 cell value read from the next waypoint before units[0] steps onto it. It is written
   * back with setTileBlocked when the step ends or the event is dropped.
   */
  private static int savedCell;
  /**
   * Parity correction subtracted from the final waypoint's x: 2 for an even destination x, 1 for
   * an odd one, because the path is searched on halved coordinates. endAdjustY does the same
   * for y.
   */
  private static int endAdjustX = 0;
  private static int endAdjustY = 0;
  private static int sliceCounter = 0;
  /**
   * Background draw list, filled and counted by backCount in collectRenderLists.
   */
  private static Unit[] backUnits = new Unit[160];
  /**
   * Foreground draw list, counted by frontCount and walked by renderUnits.
   */
  private static Unit[] frontUnits = new Unit[160];
  /**
   * On-top units, counted by onTopCount and appended to frontUnits after the range pass.
   */
  private static Unit[] onTopUnits = new Unit[160];
  /**
   * Kind 6 and 7 units not raised, counted by raiseCount, as candidates for promotion into
   * frontUnits.
   */
  private static Unit[] raiseCandidates = new Unit[160];
  private static int backCount = 0;
  private static int frontCount = 0;
  private static int onTopCount = 0;
  private static int raiseCount = 0;
  /**
   * Camera position from the previous collectRenderLists call, compared with the current one to
   * find the scroll direction.
   */
  private static int lastCameraX = 0;
  private static int lastCameraY = 0;
  /**
   * Public, holding four ints that are zero at start.
   *
   * Scratch box edges x1, y1, x2, y2: Unit.transformBox writes them and reads them back; nothing
   * else uses them.
   */
  public static int[] boxEdges = new int[4];
  public static boolean allowInput = false;
  /**
   * tutorialStep is set to 17 whenever the extra or interior mode starts. Paint compares it
   * against fixed sets of values to decide when selection arrows and the message are drawn.
   *
   * Current step; 0 to 17 have handlers, and 100, set when the sequence is torn down, matches no
   * case, so later ticks run only the shared preamble.
   */
  private static byte tutorialStep;
  /**
   * In several stages entries are indexed by stepUnits position, so markerCount counts entries
   * that need not be contiguous, and earlier entries are not cleared.
   *
   * Step markers parallel to stepUnits: stepMarkers[i] belongs to stepUnits[i], and a null entry
   * means that unit's part of the step is done. States 2 to 17 use only stepMarkers[0].
   */
  private static Menu[] stepMarkers = null;
  /**
   * Markers still to be consumed; decremented once per cleared entry, and the multi-unit steps
   * advance when it drops to zero or below.
   */
  private static int markerCount;
  private static Menu tutorialGuide = null;
  /**
   * Raised on each step change that needs a new hint; the next handler tick consumes it, loads
   * captionText and restarts captionAge at 10.
   */
  private static boolean stepCaptionDue = false;
  private static Unit[] stepUnits = null;
  private static boolean boxClosed = false;
  private static String captionText = null;
  private static int captionAge;
  /**
   * Set to 1 on entry to state 15 so that the caption lookup at the top of the method also runs
   * for that state.
   */
  private static int dialogY;
  /**
   * visitorSlot names the unit being removed while loadSetupDone is set. The removal code sets it
   * back to -1 once the slot is nulled.
   *
   * Index in units of the unit that state 17 waits on.
   */
  private static int visitorSlot = -1;
  /**
   * visitorTileX and visitorTileY take a free tile found on enter. They are left unchanged when no
   * candidate cell qualifies.
   */
  private static int visitorTileX;
  private static int visitorTileY;
  /**
   * Holds up to three x/y pairs taken from type-3 marker records; spawnPointCount counts how many
   * slots are filled.
   *
   * Only the first spawnPointCount rows of spawnPoints are tried when looking for the start cursor.
   * Each row holds two values that go to computeSlopeDeltas.
   *
   * resetState allocates three two-int rows and sets spawnPointCount to 0, so the rows exist before
   * any anchor is counted.
   */
  private static int[][] spawnPoints;
  private static int spawnPointCount;
  private static int quietTime;
  private static int currentMusic;
  /**
   * Selected language index in EN, FR, DE, IT, ES order. -1 means none is stored, which sends
   * startup to locale detection.
   *
   * On enter, currentLanguage values 0 to 4 select the language folder passed to loadSlot, and any
   * other value falls back to "/EN".
   */
  private static int currentLanguage = -1;

  private static boolean fadeIn = false;
  private static boolean dialogOpen = false;
  /**
   * dialogAnswer keeps the value dialogChoice held when a dialog closed, before dialogChoice is reset to 0.
   *
   * Read as a dialog result: in state 12, 1 confirms and 2 cancels; while dialogOpen is set, any
   * non-zero value finishes the dialog.
   */
  private static byte dialogAnswer;
  private static byte dialogType;
  private static byte buttonLayout;
  private static String dialogTitle = null;
  private static String dialogMessage = null;
  private static String iconCaption = null;

  private static int[][] dialogIcons = null;
  /**
   * dialogChoice and dialogPressed hold the dialog button chosen by touch. Value 1 is the first button and 2
   * the second, and 0 means none.
   */
  private static byte dialogChoice;
  private static byte dialogPressed;

  /**
   * queuedTypes, messageTitles, queuedMessages and queuedIds each have 10 entries. The two String arrays
   * start with ten nulls each.
   *
   * Each marquee slot is one index into these four parallel arrays. The arrays are sized 50,
   * matching the slot loops in drawText and updateMarquees.
   */
  private static byte[] queuedTypes = new byte[10];
  /**
   * messageTitles, queuedMessages, queuedTypes and queuedIds are parallel arrays read at queueHead
   * when the next queued message is shown.
   */
  private static String[] messageTitles = new String[10];
  private static String[] queuedMessages = new String[10];
  private static int[] queuedIds = new int[10];
  private static int queueHead = 0;
  private static int queueTail = 0;
  private static int dialogClosing;
  private static boolean bypassQueue;
  /**
   * messageDelay counts update frames still to wait before a queued message may be shown. Each
   * update that is not in a dialog decrements it until it reaches 0.
   */
  private static int messageDelay;
  /**
   * Shared builder: showQuestDone appends a closing text, sends the whole content and
   * then empties it, so callers fill it just before that call.
   */
  private static StringBuffer messageBuilder = new StringBuffer();
  /**
   * Forty-byte buffer filled by buildSeedBuffer; only byte 0 is written there.
   */
  private static byte[] profileRecord = null;
  /**
   * Save header read at fixed offsets: the stamp at 0, one-byte flags counted as set only when
   * equal to 1, ints from offset 9, slot presence bytes at 53 to 56 and slot timestamps at 73,
   * 81, 89 and 97.
   *
   * 234-byte state record with fixed offsets, built by buildSaveState and partly cleared by
   * clearStageFlags.
   */
  private static byte[] saveHeader = null;
  /**
   * Per-unit save blob, reallocated at its exact size by every buildUnitSaveData call.
   */
  private static byte[] unitRecord = null;
  /**
   * Holds a short total length at offset 0, a flag count byte at offset 2 and then 12-byte
   * records starting at offset 3.
   *
   * Header plus 12 bytes per queued effect entry, built by packEntryData.
   */
  private static byte[] storageRecord = null;
  public static byte[] tableRecord = null;
  /**
   * Holds the terrain, unit, building, player, AI, event and extra sections back to back in
   * that order.
   */
  private static byte[] unlockRecord = null; 
  /**
   * 1 when saveExists is set. This turns the first main-menu rows into actions 1 and 2 and sends
   * actions 0 and 2 through confirm dialog 2.
   */
  private static int continueShown;
  private static long saveTime;
  private static boolean saveRequested = false;
  private static int autosaveCountdown = 0;
  private static boolean autosaving = false;
  /**
   * Twelve serialized slots; storeRecordSlot addresses them 1-based, and a null slot is saved as
   * a zero length.
   *
   * Buffer table filled by initRecordSlots; restoreSaveBuffers reads indexes 0, 1, 2, 4, 5, 6 and
   * 8 to 11 from it.
   */
  private static byte[][] saveRecords = null;
  private static boolean recordsReady = false;

  private static boolean saveExists = false;
  public static int currentArea = 1;
  /**
   * Once a chapter-1 entity of kind 33 to 36 is unlocked, focusEntity ignores it; until then a
   * tap shows a popup instead.
   */
  private static boolean area2Locked = true;
  private static boolean area3Locked = true;
  private static boolean area4Locked = true;
  private static boolean area5Locked = true;
  private static int scrollStartX = -1;
  private static int area2MapEntry = -1;
  private static int area3MapEntry = -1;
  private static int area4MapEntry = -1;
  private static int area5MapEntry;
  /**
   * Sub-screen of the main menu state: 0 is the main list, 1 the mode choice, 2, 7 and 9 are
   * confirm dialogs, and 3 is options. The other pages are reached from options.
   */
  private static int menuScreen;
  /**
   * Highlighted or confirmed entry, with -1 for none. The main list stores a row index, dialogs
   * store 10 to 12 and the level page stores 20 to 22.
   */
  private static int pressedRow;
  private static int scrollStartY;

  private static boolean backChosen = false;
  private static boolean nestActive;
  private static int nestCount;

  /**
   * Scratch bounds written by checkHit and read straight after; any caller that needs them must
   * read them before the next checkHit call.
   */
  private static int[] hitRect = new int[4];
  private static boolean rectActive = false;
  /**
   * Text ids of the main-menu rows, kept parallel to nestCount.
   */
  private static int[] mainRowTextIds = null;
  /**
   * Action code of each main-menu row. Confirmation dispatches on these codes, not on row
   * positions.
   */
  private static int[] mainRowActions;
  /**
   * Number of main-menu rows filled in mainRowTextIds and nestCount.
   */
  private static int mainRowCount;
  /**
   * First visible main-menu row; it scrolls between 0 and mainRowCount - 4.
   */
  private static int mainMenuScroll;
  private static String titleText;
  private static String subtitleText;
  /**
   * Kept between 1 and 3 by the step entries on sub-screen 5.
   *
   * helpPage moves only between 1 and 3 through items 21 and 20 on options page 3.
   */
  private static int helpPage = 1;
  private static boolean portalMode;
  private static Image moreGamesIcon;
  /**
   * Has two entries, matching the initial playMode of 2. The array is not resized if
   * playMode changes.
   *
   * Written after the twelve slots, so loadGame reads back exactly badgeSeen.length bytes; the
   * array must have the same length when saving and loading.
   */
  private static byte[] badgeSeen = new byte[2];
  private static byte hint;
  /**
   * On the options list, menuScrollRow works as the scroll offset and menuRowCount as the row count.
   */
  private static int unlockCount;
  private static int glyphWidth = 6;
  private static int[] listIds;
  /**
   * eventX, eventY, eventActions and eventUnits are parallel 300-slot arrays, with
   * eventReadIndex and eventWriteIndex as their read and write positions. Enter fills every slot with -1.
   *
   * Touch x of each queued event. eventY holds touch y, eventActions the action code and
   * eventUnits the target unit index, all read at eventReadIndex.
   *
   * eventX, eventY and eventActions hold x, y and state for each queued event. They are
   * indexed in step with eventUnits and always replaced together with it.
   */
  private static int[] eventX;
  private static int[] eventY;
  /**
   * Action codes. Codes 0 and 9 walk without running an action, and other codes pick a clip in
   * stage 2 and an effect in stage 3.
   */
  private static int[] eventActions;
  /**
   * Target unit index per event, -1 for none. Its length is also the queue size used by the wrap
   * test at the top of processEvents.
   *
   * Holds the unit id of each queued event. Its length is the queue capacity that nextEventIndex
   * wraps on, and -1 marks an empty slot.
   */
  private static int[] eventUnits;
  /**
   * eventReadIndex equal to eventWriteIndex means the queue is empty. One slot is always left unused so a
   * full queue can be told apart from an empty one.
   */
  private static int eventReadIndex;
  private static int eventWriteIndex;
  private static int pauseMenuPage;
  /**
   * pressedItem is -1 when no menu item is pressed. It holds the item number during the
   * press and is reset to -1 after the action runs.
   */
  private static byte pressedItem;
  /**
   * menuScrollRow is the scroll offset of options page 1, kept between 0 and menuRowCount minus 4 by
   * the scroll buttons.
   */
  private static int menuScrollRow;
  private static int menuRowCount = 6;
  /**
   * Text ids of the scrollable rows in load step 1. menuScrollRow is the index of the first visible
   * row, and menuRowCount is the number of rows.
   */
  private static int[] menuTextIds;
  private static boolean hasSupportRow = true;
  /**
   * Holds 200 Units, while the per-effect arrays below hold 50 entries each. An index valid here
   * can be out of range for entryTypes through effectTimers.
   *
   * Scratch array that updateQueuedUnits fills from index 0 and resets each call, so it must
   * hold every state-5 unit at once.
   */
  private static Unit[] disposeQueue = new Unit[200];
  private static int disposeCount = 0;
  /**
   * entryTypes, entryIds, effectType, effectFrames and effectTimers all have length 50, so one slot
   * number indexes them together.
   */
  private static int[] entryTypes = new int[50];
  private static int[] entryIds = new int[50];
  private static int[] effectType = new int[50];
  private static int[] effectFrames = new int[50];
  /**
   * Charges left per tool slot; a value of -1 is skipped and never decremented.
   */
  private static int[] effectTimers = new int[50];
  private static int effectIndex = 0;
  /**
   * The next write slot of the 50-slot effect list. While it is non-negative, it is also the
   * number of filled entries.
   */
  private static int entryEnd = 0;
  /**
   * storageCapacity sets how many bytes storagePageCount needs, rounded up.
   *
   * The most entries pushEntry will accept. Once queueTail reaches it, pushes are refused.
   */
  private static int storageCapacity = 0;
  /**
   * 1-based page number used by getSelectedSlot to turn a position on the page into a list slot.
   */
  private static int storagePage = 0;
  /**
   * Number of bytes needed to hold storageCapacity bits, rounded up.
   */
  private static int storagePageCount = 0;
  private static int chosenEntryRow = -1;
  /**
   * The hit waiting to be handled by updateStorage, or -1 when nothing is pending.
   */
  private static int pressedEntryRow = -1;
  /**
   * The command that runs when the current nest finishes. Values 3 and 8 are handled, and -1
   * means selection mode.
   */
  private static int storageCommand = -1;
  private static boolean entryChosen = false;
  /**
   * Screen origin that projectTile, computeBounds and computeSlopeDeltas measure from.
   */
  public static int mapOriginX = 0;
  public static int mapOriginY = 0;
  private static int endX = 0;
  private static int bottomY = 0;
  /**
   * Written by Entity.computeAnchor and read straight after that call in focusEntity.
   *
   * Projected screen position read by drawFootprint right after projectTile, before the camera offset
   * is subtracted.
   *
   * Screen point written by projectTileOffset; projY holds its y.
   *
   * With projY, a map-space pixel point read right after projectTile as the projected tile
   * position and used as the anchor for drawing bubbles over units.
   *
   * Shared output of projectTile, projectTileOffset and intersectLines; any of these calls
   * overwrites the previous result.
   */
  public static int projX = 0;
  public static int projY = 0;
  /**
   * Scratch tile result of screenToTile, clampTarget, findFreeTile and loadTarget, as the code
   * reads it right after each call.
   *
   * Tile point written by computeSlopeDeltas from a touch position; targetY holds its y.
   *
   * With targetY, the tile that state 3 reads after computeSlopeDeltas, clampTarget and
   * loadTarget; callers copy it out before the next of those calls.
   *
   * Signed scaled distances written by computeSlopeDeltas.
   */
  public static int targetX = 0;
  public static int targetY = 0;
  public static int boundsX;
  private static int boundsY;
  /**
   * Output slot for the placement helpers; several of them overwrite it as a side effect while
   * probing, so its value is only meaningful straight after the call that finished the search.
   */
  public static int rightEdge;
  public static int boundsTop;
  public static int bottomEdge;
  /**
   * Horizontal dead zone in pixels around units[0].screenX when classifying a touch as left or
   * right. tileStepY is the matching vertical dead zone.
   *
   * Horizontal step per unit of x plus y; tileStepY is the vertical step per unit of y minus x.
   */
  public static int tileStepX = 8;
  public static int tileStepY = 4;
  private static int distScale = 8944;
  /**
   * lineSlopeNum, lineSlopeDen and lineOffset hold the three coefficients last written by setLineSlope.
   */
  private static int lineSlopeNum = 0;
  private static int lineSlopeDen = 0;
  private static int lineOffset = 0;
  /**
   * dirtySprites, dirtyFrames, dirtyX and dirtyY are parallel arrays filled up to queueTail;
   * they must be allocated with enough room before queueSprite is called.
   */
  private static int dirtyCount;
  private static Sprite[] dirtySprites;
  private static short[] dirtyFrames;
  private static short[] dirtyX;
  private static short[] dirtyY;
  /**
   * Layout table indexed by group, then entry, then field; the main menu changes field 2 of group
   * 4, entries 5 and 6.
   *
   * Per-screen element anchors; entries 2 and 3 of an element serve as its x and y, for example
   * coordData[8][22] for the dialog icon row.
   *
   * Indexed [layout][element]; in each element, entries 2 and 3 are passed as a position, 5
   * picks a sprite, 6 a frame and 7 the flags, where a negative value selects the frame-rect
   * path in checkHit.
   *
   * Indexed as [type][record][value]; each record is one short array built by loadFrameData, and
   * drawStorage reads values 2, 3 and 5 as x, y and sprite index.
   *
   * Indexed as layouts[layout][element][field]. Field 0 is the element kind: 1 is an animated
   * sprite and 4 is a shrinking box. The meaning of fields 2 onward depends on the kind, with 2
   * and 3 always the position.
   */
  private static short[][][] coordData = null;
  private static int[] flagTable = null;
  static int frameTicks = 62;
  private static String drawnText;
  private static int textScrollY;
  private static int textScrollDelay;
  /**
   * marqueeDrawnTime, marqueeAliveTime, marqueeTexts and marqueeOffsets are parallel arrays of 50. marqueeTexts starts with
   * 50 null strings.
   */
  private static int[] marqueeDrawnTime = new int[50];
  private static int[] marqueeAliveTime = new int[50];
  private static String[] marqueeTexts = new String[50];
  private static int[] marqueeOffsets = new int[50];
  /**
   * questStates, the cellStates arrays and questStartCoins all have 36 entries, so one cell index
   * addresses every one of them. Only questStates and goal1Count are public.
   *
   * Per-quest state; the code treats 2 as started and 4 as finished.
   *
   * Per-level value. A value of 4 enables markGoal on action 2 and, on level 35, focus on
   * findUnit(9, 36).
   *
   * Task state per task. resetTasks sets every entry to 1 (pending), startTask sets 2 and
   * acceptQuest sets 4. A prerequisite counts as met only when its state is 8.
   *
   * State code per building; the shown code uses 2, 3, 4 (counting), 5 (objectives met), 6
   * (completion shown) and 8 (finished).
   *
   * Each of the eight per-side stat arrays is reallocated by resetState as 36 zeroed ints,
   * replacing any previous array.
   */
  public static int[] questStates = new int[36];
  private static int[] cellStatesB = new int[36];
  /**
   * Per-level progress compared with questTable column 27; goal2Count is compared with column
   * 31.
   *
   * Progress counter for a building's first objective; goal2Count, E and F hold the second to
   * fourth and are compared with columns 31, 35 and 39.
   */
  public static int[] goal1Count = new int[36];
  private static int[] goal2Count = new int[36];
  private static int[] goal3Count = new int[36];
  private static int[] goal4Count = new int[36];
  private static int[] questStartCoins = new int[36];
  private static int[] questElapsed = new int[36];
  /**
   * Index into the per-level arrays. The goal checks treat it as 0 to 35.
   */
  public static int activeQuest = -1;
  private static int timedGoalCount = 0;
  public static boolean levelCleared;
  static int lastQuest = -1;
  private static boolean forceNextQuest = false;
  private static boolean questWaitRunning = false;
  private static long questWaitMillis = 0L;
  private static boolean resultPending = false;
  /**
   * Set to null, with pointerUnit set to -1, after action 1 on level 1 or action 2 on level 2
   * when currentArea is 2.
   */
  private static Menu guidePointer = null;
  private static Menu optionsMenu = null;
  private static Menu confirmMenu = null;
  private static Menu pauseMenu = null;
  private static int pointerUnit = -1;
  /**
   * Text ids passed to lookupText; null or an empty array means no dialogue is pending, which
   * updateStep treats as the signal to close it.
   */
  private static int[] messageIds = null;
  private static int textIndex = 0;
  private static Menu textBox = null;
  /**
   * Set whenever a completion dialogue opens; while it is true updateStep only accumulates
   * textHoldTime and ignores advancing.
   */
  private static boolean textHolding = false;
  private static int textHoldTime = 0;
  /**
   * markedTileX and markedTileY each hold 30 values, and gestureCount starts at 0.
   *
   * Tile coordinates read at list nodes, from node 0 through nextListIndex until markedTileEnd.
   *
   * Column of each marked cell, paired by index with markedTileY; checkQuestDone resets 30
   * entries to -1, so both arrays hold at least 30.
   */
  private static int[] markedTileX = new int[30];
  private static int[] markedTileY = new int[30];
  private static int gestureCount = 0;
  /**
   * Used as the end marker when the mark loops step through indexes with nextIndex2.
   *
   * Head of the 30-slot history ring; a negative value makes historySlot accept every slot
   * 0..29, and normalizedHistoryHead maps it into range by adding 30.
   */
  private static int markedTileEnd = 0;
  /**
   * Four rows of {count, x, y}, one per orthogonal neighbour probed by collectCandidates; a
   * count of zero or less marks an unused row whose coordinates are stale.
   */
  private static int[][] placementCandidates = null;
  /**
   * Set by scanRegions; -1 means the tapped tile matched no region, which triggers the
   * edge-snapping fallback.
   *
   * Checked right after scanRegions; -1 means no region was found, and the marker then falls
   * back to a fixed offset from the tapped tile.
   *
   * Row of candidates chosen by the last collectCandidates call, or -1 when no neighbour offered
   * a clear spot.
   */
  private static int chosenCandidate;
  /**
   * True when a same-variant neighbour was found for the footprint to jump to after a unit is
   * placed.
   */
  private static boolean neighbourFound;
  /**
   * Flag arrays sized to the stat tables. They are allocated once after the first loadingTarget 8
   * load and then reused, so their contents survive later loads.
   *
   * Flag arrays hold 1 for an unlocked entry; index 0, 1 and 2 in isUnlocked and unlock select
   * the first, second and fourth arrays, so the third is reached only by applyUnlocks.
   */
  private static byte[] seedUnlocked;
  private static byte[] animalUnlocked;
  private static byte[] buildingUnlocked;
  private static byte[] treeUnlocked;
  /**
   * Notice arrays hold 1 for entries flagged as new; setting one also sets newBadgeShown.
   */
  private static byte[] seedNew;
  private static byte[] animalNew;
  private static byte[] buildingNew;
  private static byte[] treeNew;
  /**
   * resetProgress allocates 29 counters; meetsRequirement compares counter i with
   * achievementTable[i][level].
   *
   * Progress count per entry, raised by tickAchievement and capped by that entry's thresholds in
   * gameConstants.
   */
  private static int[] achievements;
  /**
   * Bit mask indexed by cargo type. Action 2 on a kind-5 unit clears that type's bit while
   * isGameOver() holds, and clearing the last bit calls tickSlot(17).
   *
   * Bit masks of outstanding goals and bonuses; clearGoal and clearBonus fire an event only when
   * a call takes the mask from nonzero to zero.
   */
  private static int seedGoalBits;
  private static int animalGoalBits;
  private static int treeGoalBits;
  /**
   * Holds up to 40 segments from code-998 records as start x, start y, end x and end y; segmentCount
   * counts the filled rows.
   */
  private static int[][] pathSegments;
  private static int segmentCount;
  private static int coinBaseline;
  private static int xpBaseline;
  /**
   * Per-entry counters sized to cropTable and animalTable, refilled from tableRecord when a saved
   * game is resumed.
   */
  private static int[] harvestCounts;
  private static int[] slotCounts;
  private static int recordCount;
  private static Menu bottomDialog;
  private static boolean musicPaused = false;
  private static int[][] mapGrid = null;
  private static boolean hintCycleOn;
  private static int hintTextId;
  private static long hintWaitTime;
  private static long hintShownTime;
  private static int spriteStartIndex = 1;
  /**
   * Holds two ints, 80 then 100.
   */
  private static int[] spriteCacheSizes = new int[] { 80, 100 };
  /**
   * Used by every paint branch and also by phase 0 of the loading state, so it has to be set
   * before those run.
   *
   * Starts null; every drawing helper here passes it on, so it must be set before any draw
   * method runs.
   *
   * 绘图上下文
   */
  public static Graphics graphics = null;
  /**
   * drawRgbTransformed and drawRgbClipped compare the target against this reference; only for
   * this target does drawRgbClipped trim the pixel block itself, using canvasHeight as the x
   * limit and canvasWidth as the y limit.
   */
  private static Graphics bufferGraphics = null;
  private static Graphics paintGraphics = null;
  static boolean loopPaused;
  /**
   * Loop flag for run: -1 means stopped or not started, and 0 or more means the thread is
   * running; startThread and stopThread set it.
   */
  private static int loopState;
  private static long lastFrameTime;
  private static long frameStart;
  /**
   * Separate from SCREEN_WIDTH and SCREEN_HEIGHT even though the values agree. As non-final fields
   * they can change, while the constants cannot.
   *
   * Default view size used for camera targets, while the type-3 visibility test reads ScreenSize
   * instead.
   *
   * Half of these sizes is subtracted in startCameraScroll to turn a point into a camera
   * top-left that centres it (160 and 120 with these values).
   */
  private static int canvasWidth = 320;
  /**
   * Width that the loading-screen tip box is mirrored against.
   *
   * Used to mirror the touch x coordinate into the rotated second axis, so a press at x = 40 is
   * stored as 200.
   *
   * Passed as the last argument of wrapText in drawMessage.
   */
  private static int canvasHeight = 240;
  private static Display display;
  /**
   * Guards paint against re-entry; the constructor sets it true and run clears it, so paints
   * that arrive before the thread starts do nothing.
   */
  private static boolean inPaint;
  private static MIDlet midlet;
  /**
   * ms per frame
   */
  private static int fps = 33;
  private long nextFrameTime;
  private static int exitKey = -1;
  private static Image screenBuffer = null;
  private static Graphics screenGraphics = null;
  private static boolean vibrationOn = true;
  /**
   * Added to quietTime on each updateMusicCycle call and measured against its 15000 threshold.
   *
   * Elapsed time per frame. It is added to timers compared against 2000 for marquee expiry and
   * 60000 per unit of task delay, so it works on a millisecond scale.
   */
  static int frameMillis;
  private static long lastTick;
  /**
   * Bit 9 drives the blinking tap prompt: it shows while elapsedTotal & 512 is set, for example
   * from 512 to 1023, and hides from 0 to 511.
   */
  private static int elapsedTotal;
  private static int blinkTimer;
  /**
   * Static, so a single canvas reference is visible to all code in the class. It is null until
   * assigned.
   */
  static GameCanvas instance;
  /**
   * pressedSnapshot and heldSnapshot hold this frame's snapshot of newly pressed keys and held keys,
   * copied by paint from pressedKeys and heldKeys.
   */
  private static int pressedSnapshot;
  private static int heldSnapshot;
  private static int heldKeys;
  /**
   * pressedKeys gathers bits for keys pressed since the last frame, and releasedKeys gathers bits
   * for keys released; paint clears both.
   */
  private static int pressedKeys;
  private static int releasedKeys;
  private static int inputLockTime = -9999;
  private static int tickCounter;
  private static Hashtable keyCodeBits;
  private static Hashtable keyCodeMap;
  private static int gridSize = 25;
  private static int fixedPointOne = 256;
  private static Random random;
  private static int[] colorTable;
  /**
   * approxDistance reads this array as its lookup table, with indices always below 256.
   */
  private static int[] sqrtTable;
  private static int angleScale = 256;
  /**
   * Computed at class initialization by calling scaleAngle, in textual order. angleScale above
   * already holds 256, but if scaleAngle read a static field declared after this line, it would
   * see that field's default value.
   */
  private static int angle90 = scaleAngle(90);
  private static int angle180 = scaleAngle(180);
  private static int angle270 = scaleAngle(270);
  private static int angle360 = scaleAngle(360);
  private static int frameLimit = 804;
  private static String currentStream;
  /**
   * Current input stream; loadResources saves it, swaps in the "/0" stream while reading, then
   * puts the saved one back.
   *
   * Shared by readSection and loadSlot; seekToSegment positions it before each read, so only one
   * section can be read from it at a time.
   */
  private static InputStream resourceStream;
  /**
   * Selects the stream source: 1 opens a classpath resource, 3 wraps embeddedData, and any other
   * value opens nothing.
   */
  private static int streamSource;
  private static byte[] embeddedData;
  private static int embeddedOffset;
  /**
   * Bytes consumed from the current stream since it was opened; seekToSegment compares it with
   * entry offsets to choose between skipping forward and reopening.
   *
   * Running total: readSection adds valueBytesRead to it after every section it reads.
   */
  private static int bytesReadTotal;
  /**
   * Total entry count across all segments, used as the end bound for the last segment.
   */
  private static short entryTotal;
  /**
   * Byte offsets of the current segment's entries inside its file, with one extra closing value
   * so that each entry's size is the gap to the next offset.
   */
  private static int[] entryOffsets;
  private static short segmentTotal;
  /**
   * Index of the first entry held by each segment file, in rising order.
   */
  private static short[] segmentStarts;
  private static int currentSegment;
  /**
   * First byte of the entry that seekToSegment last positioned on.
   */
  static int entryFirstByte;
  private static boolean bitPending;
  private static byte[] byteBuffer;
  /**
   * Byte blobs read once from "/0"; a non-null value makes loadResources skip the read on later
   * calls.
   *
   * Rows of raw bytes that getStringAt decodes as UTF-8.
   */
  private static byte[][] byteTable;
  /**
   * Per-read byte counter: readUnsignedByte adds one for each byte that is not end of stream,
   * and readFully adds the requested count; readSection resets it to 0 first.
   */
  private static int valueBytesRead = 0;
  private static String encoding = "UTF-8";
  /**
   * Slot tables, 32 entries each once loadSlot allocates them: intTableB maps a load index to
   * its slot number or -1, intTableC holds each slot's entry count, intGrid its offsets and
   * byteTableB its string bytes.
   */
  private static int[] intTableB;
  private static byte[][] byteTableB;
  private static int[] intTableC;
  private static int[][] intGrid;
  private static String pendingName;
  private static String pendingValue;
  private static int fillValue;
  /**
   * 256 ints, one 16x16 tile of fillValue, drawn repeatedly by fillPatternRect.
   */
  private static int[] fillBuffer;
  private static boolean debugFlag = false;
  /**
   * A compile-time constant false, so the body of any if (isDebugBuild) block never runs.
   * isTestBuild below is an ordinary mutable field instead.
   */
  static final boolean isDebugBuild = false;
  private static boolean isTestBuild = false;
  private static int sampleIndex = 0;
  private static int[][] sampleGrid = null;

  private static Image sampleImage = null;
  private static Graphics sampleGraphics = null;
  private static Image sampleImageB = null;
  private static int sampleOffset = 0;
  private static int sampleLength = 0;
  private static final byte PUSH_MESSAGE_TYPE=7;
  /**
   * Read by Unit.initParts: while it is set, a type-2 kind-12 unit built without a sprite always
   * takes sprite 38. No canvas code sets it (no counterpart found), so it stays false.
   */
  public static boolean forceDefaultAnimalSprite = false;

  static {
    int[] zeroTable = {0, 0, 0, 0, 0, 0};
  }

  // Requests a state change; with viaLoader set, the game goes to state 1 and keeps the requested state in loadingTarget.
  private static void requestState(int state, boolean viaLoader, boolean showLoading) {
    // Runs before either branch, so every request calls clearKeyState whatever its flags are.
    clearKeyState();
    // Example: requestState(5, true, false) leaves nextState 1, loadingTarget 5 and showLoadingScreen
    // false. requestState(5, false, true) sets nextState to 5 and leaves loadingTarget and
    // showLoadingScreen untouched, so showLoading matters only together with viaLoader.
    if (viaLoader) {
      nextState = 1;
      loadingTarget = state;
      showLoadingScreen = showLoading;
    } else {
      nextState = state;
    }
    // Set on both paths as the last step, after nextState and, in the viaLoader case, loadingTarget and
    // showLoadingScreen are written. The request lives only in these fields; gameState is left
    // unchanged.
    stateChangePending = true;
  }

  /*
   * Runs the game's screen flow as one state machine. handleState gets a phase and acts on the
   * current gameState: phase 0 sets a state up, 1 updates it, 2 paints it and 3 tears it down, as
   * the branches show. State 0 reads startup tables and moves to 2, which shows a splash, sets up
   * ads and picks a language (state 3 if none is found). Then come the sound prompt in 4, the title
   * in 5 and the main menu in 6. State 1 is a loading screen that loads one sprite per update for
   * the screen named by loadingTarget and then enters it; states 8 and 10 to 13 go to dispatchState.
   * Nearly all state is kept in static fields shared by every state, so the order of requestState
   * calls decides what is loaded at any moment.
   */
  /**
   * A single canvas whose static fields carry state across every screen, so a value set while one
   * gameState runs is still there when the next one reads it.
   */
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
                  sqrtTable = (int[])readSection(1);
                  closeStream();
               } catch (Exception e) {
                  e.printStackTrace();
               }

               // Without the heading sprite, reset() runs and phase 0 ends there.
               if(mainFont == null) {
                  reset();
                  break;
               }
            } else if(phase == 1) {
               // Startup takes one update and then moves to splash state 2.
               requestState(2, true, false);
            }
            return;
         }
      case 1:
         {
            if(phase == 0) {
               // Except for actionParams 2 and 4, each cached sprite rebuilds from its packed
               // parameter. Then both cache groups are cleared and reopened with spriteCacheSizes
               // entries.
               if(loadingTarget != 2 && loadingTarget != 4) {
                  for(int i = 0; i < 2; ++i) {
                     for(int j = 0; j < Sprite.cachedKeys[i].length; ++j) {
                        Sprite cached = Sprite.cachedSprites[i][j];
                        short packed = Sprite.cachedKeys[i][j];
                        // packed value: upper bits and lower 10 bits are passed separately
                        if(cached != null && packed != -1) {
                           // For example, packed 2051 passes 2 (2051 >> 10) and 3 (2051 & 1023);
                           // -1 marks an empty slot, which is skipped.
                           cached.ensureFrameImage(packed >> 10, packed & 1023);
                        }
                     }
                  }

                  for(int i = 0; i < 2; ++i) {
                     Sprite.clearCache(i);
                     Sprite.initCache(i, spriteCacheSizes[i]);
                  }
               }

               // Loading loadingTarget 6 frees every farmSprites sprite except slots 81 and 8, which
               // stay loaded, and then unloads Config.
               if(loadingTarget == 6) {
                  for(int i = 0; i < farmSprites.length; ++i) {
                     if(farmSprites[i] != 81 && farmSprites[i] != 8 && sprites[farmSprites[i]] != null) {
                        sprites[farmSprites[i]].free();
                        sprites[farmSprites[i]] = null;
                     }
                  }

                  TileLayers.unload();
                  // The freed list is queued again on the next farm load.
                  attackReady = false;
               }

               // The list recorded for the screen being left, chosen by previousState, is freed.
               // Setting each slot to null lets later checks see it as empty.
               if(previousState == 10) {
                  for(int i = 0; i < area2Sprites.length; ++i) {
                     if(sprites[area2Sprites[i]] != null) {
                        sprites[area2Sprites[i]].free();
                        sprites[area2Sprites[i]] = null;
                     }
                  }
               } else if(previousState == 11) {
                  for(int i = 0; i < area3Sprites.length; ++i) {
                     if(sprites[area3Sprites[i]] != null) {
                        sprites[area3Sprites[i]].free();
                        sprites[area3Sprites[i]] = null;
                     }
                  }
               } else if(previousState == 12) {
                  for(int i = 0; i < area4Sprites.length; ++i) {
                     if(sprites[area4Sprites[i]] != null) {
                        sprites[area4Sprites[i]].free();
                        sprites[area4Sprites[i]] = null;
                     }
                  }
               } else if(previousState == 13) {
                  for(int i = 0; i < area5Sprites.length; ++i) {
                     if(sprites[area5Sprites[i]] != null) {
                        sprites[area5Sprites[i]].free();
                        sprites[area5Sprites[i]] = null;
                     }
                  }
               }

               // Every load starts with setup not yet done, no post-load work requested and the
               // bar at step 0.
               this.loadSetupDone = false;
               mapSetupPending = false;
               loadStep = 0;
               switch(loadingTarget) {
               // Each case names the sprite ids to load. spriteLoadTotal must match the list length
               // because completion compares the loaded count with it.
               case 2:
                  spriteLoadList = new int[]{0, 78, 113};
                  spriteLoadTotal = spriteLoadList.length;
                  break;
               case 3:
                  // loadingTarget 3 also reads five slots from "/EN" and then 23 frame records from
                  // "/2" before queueing sprites; loadingTarget 4 reads only the frame records.
                  for(int i = 0; i < 5; ++i) {
                     loadSlot("/EN", i);
                  }

                  loadStream("/2");

                  for(int i = 0; i < 23; ++i) {
                     loadFrameData(i);
                  }

                  closeStream();
                  spriteLoadList = new int[]{102, 73, 8, 85, 15};
                  spriteLoadTotal = spriteLoadList.length;
                  break;
               case 4:
                  loadStream("/2");

                  for(int i = 0; i < 23; ++i) {
                     loadFrameData(i);
                  }

                  closeStream();
                  spriteLoadList = new int[]{102, 73, 8, 85, 15};
                  spriteLoadTotal = spriteLoadList.length;
                  break;
               case 6:
                  spriteLoadList = new int[]{85};
                  spriteLoadTotal = spriteLoadList.length;
                  break;
               case 8:
                  // For a resumed game (allowInput false), the stage tiles and mapBlocks
                  // (queuedTypes offset 105) are read before the geometry below is derived.
                  highlightedUnitId = -1;
                  if(!allowInput) {
                     restoreSaveBuffers(1);
                     mapBlocks = saveHeader[105];
                  }

                  // The map anchors scale with mapBlocks. With mapBlocks 4, cellWidth 10 and
                  // cellHeight 5, mapRight is 200, mapBottom 180, mapOriginY 80 + 2 * 5 = 90, endX 120,
                  // bottomY 100 and mapSize 16.
                  currentArea = 1;
                  mapRight = 160 + cellWidth * mapBlocks;
                  mapBottom = 160 + cellHeight * mapBlocks;
                  mapOriginX = 80;
                  mapOriginY = 80 + (mapBlocks >> 1) * cellHeight;
                  endX = 80 + mapBlocks * cellWidth;
                  bottomY = 80 + mapBlocks * cellHeight;
                  mapSize = mapBlocks << 2;
                  mapDiamond = new int[]{mapOriginX, mapOriginY, endX, mapOriginY};
                  // A resumed game reads three ints at queuedTypes offsets 106, 110 and 114, then one
                  // int per stage record from offset 118 in steps of 4, so record 2 sits at 126.
                  if(!allowInput) {
                     readSaveHeader();
                     if(achievements == null) {
                        resetProgress();
                     }

                     seedGoalBits = readIntAt(saveHeader, 106);
                     animalGoalBits = readIntAt(saveHeader, 110);
                     treeGoalBits = readIntAt(saveHeader, 114);

                     for(int i = 0; i < achievements.length; ++i) {
                        achievements[i] = readIntAt(saveHeader, 118 + i * 4);
                     }
                  }

                  buildCellGrid(mapOriginX, mapOriginY, mapSize);
                  // The big farmSprites list is queued only on the first loadingTarget 8 load. Later
                  // loads queue nothing, so spriteLoadTotal is 0 and the completion check passes at
                  // once.
                  if(!attackReady) {
                     farmSprites = new int[]{132, 32, 3, 56, 1, 2, 4, 7, 81, 57, 91, 47, 87, 80, 10, 9, 11, 12, 13, 14, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 27, 28, 30, 31, 33, 34, 35, 36, 37, 38, 40, 39, 42, 43, 44, 45, 46, 50, 49, 51, 52, 53, 59, 58, 60, 61, 62, 63, 64, 65, 55, 41, 54, 66, 67, 68, 69, 70, 74, 75, 72, 82, 83, 84, 86, 88, 89, 94, 90, 92, 95, 99, 100, 101, 93, 103, 108, 131, 110, 112};
                     attackReady = true;
                     spriteLoadList = farmSprites;
                  } else {
                     spriteLoadList = new int[0];
                  }

                  spriteLoadTotal = spriteLoadList.length;
                  // mapRecord is 13 here and takes area2MapEntry to area5MapEntry for 10 to 13; loading
                  // requests the post-load setup further down.
                  mapRecord = 13;
                  mapSetupPending = true;
                  break;
               // actionParams 10 to 13 follow one pattern: tiles, header and map layout for stage
               // 2 to 5, then the camera and a fixed sprite list.
               case 10:
                  restoreSaveBuffers(2);
                  readSaveHeader();
                  initMapLayout(2);
                  buildCellGrid(mapOriginX, mapOriginY, mapSize);
                  spriteLoadList = new int[]{90, 80, 89, 107, 104, 106, 105, 97, 111, 110, 74};
                  spriteLoadTotal = spriteLoadList.length;
                  mapRecord = area2MapEntry;
                  mapSetupPending = true;
                  break;
               case 11:
                  restoreSaveBuffers(3);
                  readSaveHeader();
                  initMapLayout(3);
                  buildCellGrid(mapOriginX, mapOriginY, mapSize);
                  spriteLoadList = new int[]{90, 80, 89, 104, 105, 106, 97, 98, 107, 108, 110, 100, 74};
                  spriteLoadTotal = spriteLoadList.length;
                  mapRecord = area3MapEntry;
                  mapSetupPending = true;
                  break;
               case 12:
                  restoreSaveBuffers(4);
                  readSaveHeader();
                  initMapLayout(4);
                  buildCellGrid(mapOriginX, mapOriginY, mapSize);
                  spriteLoadList = new int[]{90, 80, 89, 104, 105, 106, 98, 107, 110, 101, 74};
                  spriteLoadTotal = spriteLoadList.length;
                  mapRecord = area4MapEntry;
                  mapSetupPending = true;
                  break;
               case 13:
                  restoreSaveBuffers(5);
                  readSaveHeader();
                  initMapLayout(5);
                  buildCellGrid(mapOriginX, mapOriginY, mapSize);
                  spriteLoadList = new int[]{90, 80, 89, 104, 105, 106, 96, 107, 109, 110, 74};
                  spriteLoadTotal = spriteLoadList.length;
                  mapRecord = area5MapEntry;
                  mapSetupPending = true;
                  break;
               default:
                  break;
               }

               // The tip text comes from a text id chosen by randomRange(2140, 2154) and is drawn
               // in phase 2.
               if(showLoadingScreen) {
                  loadStep = 0;
                  graphics.setColor(34816);
                  fillRectMirrored(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                  loadingTip = lookupText(randomRange(2140, 2154), 2);
               }
            }

            if(phase == 1) {
               if(showLoadingScreen) {
                  // The bar step advances once per update, however many sprites have loaded, and
                  // is clamped to the total. A total of 0 counts as 1, so the bar width never
                  // divides by zero.
                  ++loadStep;
                  int total;
                  if((total = spriteLoadTotal) <= 0) {
                     total = 1;
                  }

                  if(loadStep > total) {
                     loadStep = total;
                  }

                  // Resource "/7" is read only once, since firstMapLoad is cleared afterwards.
                  // Sections 0 and 2 fill layerTiles and layerAnimData, and the first two bytes of section 1
                  // set layerColumns and layerRows and are copied into layerHeader[0] and layerHeader[2]; layerHeader
                  // must already hold four bytes.
                  if(firstMapLoad) {
                     try {
                        loadStream("/7");
                        layerTiles = readBytes(0);
                        byte[] header;
                        layerColumns = (header = readBytes(1))[0];
                        layerRows = header[1];
                        layerHeader[0] = (byte)layerColumns;
                        layerHeader[1] = 0;
                        layerHeader[2] = (byte)layerRows;
                        layerHeader[3] = 0;
                        layerAnimData = readBytes(2);
                        // Section 11 becomes tileSprite. Images are built with the default palette
                        // only when the sprite has palettes, and its raw data is dropped
                        // afterwards.
                        byte[] frameData = readBytes(11);
                        (tileSprite = new Sprite()).load(frameData, 0);
                        if(tileSprite.paletteCount > 0) {
                           int palette = tileSprite.getDefaultPalette();
                           tileSprite.buildImages(palette, 0, -1, -1);
                        }

                        tileSprite.clearData();
                        closeStream();
                     } catch (Exception e) {
                        e.printStackTrace();
                     }

                     firstMapLoad = false;
                  }
               }

               // One sprite loads per update so the bar can repaint between loads; stream "/5"
               // stays open from the first load to the last.
               if(animTick == 0 && spriteLoadTotal != 0) {
                  if(spritesLoaded == 0) {
                     loadStream("/5");
                  }

                  if(spritesLoaded < spriteLoadList.length) {
                     // The type of the id being loaded sets a flag first: type 0 sets setStartOnLoad and
                     // spriteStartIndex to 1, and type 2 sets clearFramesOnLoad.
                     if(Screen.spriteTypes[spriteLoadList[spritesLoaded]] == 0) {
                        setStartOnLoad = true;
                        spriteStartIndex = 1;
                     } else if(Screen.spriteTypes[spriteLoadList[spritesLoaded]] == 2) {
                        clearFramesOnLoad = true;
                     }

                     sprites[spriteLoadList[spritesLoaded]] = loadSprite(spriteLoadList[spritesLoaded]);
                     ++spritesLoaded;
                  }

                  if(spritesLoaded == spriteLoadList.length) {
                     closeStream();
                  }
               }

               // Once every queued sprite is counted, post-load setup runs a single time; loadSetupDone
               // then blocks reruns on later updates.
               if(spritesLoaded + animTick == spriteLoadTotal && !this.loadSetupDone) {
                  if(mapSetupPending) {
                     if(loadingTarget == 8) {
                        // Slots 6 and 130 share the sprite in slot 132, so the palette change
                        // below affects all three.
                        sprites[6] = sprites[130] = sprites[132];
                        // With farmerChoice 1, the first palette from "/6" is installed and
                        // selected.
                        if(farmerChoice == 1) {
                           loadStream("/6");
                           byte[] paletteData = readBytes(0);
                           closeStream();
                           sprites[132].setPalette(0, paletteData);
                           sprites[132].setVariant(0);
                        }

                        // Each pair of flag arrays is created only when missing, sized to its stat
                        // table.
                        if(seedUnlocked == null) {
                           seedUnlocked = new byte[cropTable.length];
                           seedNew = new byte[cropTable.length];
                        }

                        if(animalUnlocked == null) {
                           animalUnlocked = new byte[animalTable.length];
                           animalNew = new byte[animalTable.length];
                        }

                        if(buildingUnlocked == null) {
                           buildingUnlocked = new byte[buildingTable.length];
                           buildingNew = new byte[buildingTable.length];
                        }

                        if(treeUnlocked == null) {
                           treeUnlocked = new byte[treeTable.length];
                           treeNew = new byte[treeTable.length];
                        }

                        coinBaseline = 0;
                        xpBaseline = 0;
                        recordCount = 0;
                        harvestCounts = new int[cropTable.length];
                        slotCounts = new int[animalTable.length];
                        new Menu(sprites[7], 0, 0);
                        (bottomDialog = new Menu(sprites[84], 0, 0)).setAnimation(2, -1);
                        // A new game builds the map. A resumed one reads objects and tables, then
                        // ints at tableRecord 1164, 1168 and 1172, then one int per achievement and
                        // per hit count. With 3 achievements, those sit at 1176, 1180 and 1184 and
                        // the hit counts begin at 1188.
                        if(allowInput) {
                           this.loadMap();
                        } else {
                           parseObjects();
                           this.loadTables();
                           int offset = 1164;
                           recordCount = readIntAt(tableRecord, 1164);
                           offset += 4;
                           coinBaseline = readIntAt(tableRecord, 1168);
                           offset += 4;
                           xpBaseline = readIntAt(tableRecord, 1172);
                           offset += 4;

                           for(int k = 0; k < harvestCounts.length; ++k) {
                              harvestCounts[k] = readIntAt(tableRecord, offset);
                              offset += 4;
                           }

                           for(int k = 0; k < slotCounts.length; ++k) {
                              slotCounts[k] = readIntAt(tableRecord, offset);
                              offset += 4;
                           }

                           loadEntries();
                           splitBlocks();
                        }
                     } else if(currentArea == 2) {
                        if(turnEnded) {
                           this.loadMap();
                           updateUnitStates();
                           this.loadSlot(2);
                        } else {
                           loadEntries();
                           this.loadTables();
                           this.loadMap();
                        }
                     } else if(currentArea == 3) {
                        if(turnEnded) {
                           this.loadMap();
                           updateUnitStates();
                           this.loadSlot(3);
                        } else {
                           loadEntries();
                           this.loadTables();
                           this.loadMap();
                        }
                     } else if(currentArea == 4) {
                        if(turnEnded) {
                           this.loadMap();
                           updateUnitStates();
                           this.loadSlot(4);
                        } else {
                           loadEntries();
                           this.loadTables();
                           this.loadMap();
                        }
                     } else if(currentArea == 5) {
                        if(turnEnded) {
                           this.loadMap();
                           updateUnitStates();
                           this.loadSlot(5);
                        } else {
                           loadEntries();
                           this.loadTables();
                           this.loadMap();
                        }
                     }
                  }

                  this.loadSetupDone = true;
               }

               // Screens 6, 8 and 10 to 13 stay on the loading screen until tapPending is set;
               // every other screen is entered as soon as setup is done. Either way the counters
               // reset, so the next load starts from zero.
               if(tapPending && this.loadSetupDone && (loadingTarget == 8 || loadingTarget == 6 || loadingTarget == 11 || loadingTarget == 12 || loadingTarget == 13 || loadingTarget == 10)) {
                  if(loadingTarget == 6) {
                     playSound(1, 1);
                  }

                  requestState(loadingTarget, false, false);
                  spritesLoaded = 0;
                  animTick = 0;
               } else if(this.loadSetupDone && loadingTarget != 8 && loadingTarget != 6 && loadingTarget != 11 && loadingTarget != 12 && loadingTarget != 13 && loadingTarget != 10) {
                  requestState(loadingTarget, false, false);
                  spritesLoaded = 0;
                  animTick = 0;
               }
            }

            // Loading paint: it clears the screen and draws the tip in a rounded box, then either
            // the blinking prompt when loading is done or the progress bar.
            if(phase == 2 && showLoadingScreen) {
               graphics.setColor(34816);
               fillRectMirrored(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
               if(loadingTip != null) {
                  short[] box = coordData[15][0];
                  graphics.setColor(16503988);
                  // For example, with box[6] = 100 and box[3] = 60, boxWidth is 150 and the left
                  // edge is 240 - 35 - 150 = 55 when viewWidth is 240. The box reaches 20 pixels
                  // above box[2] and 20 below box[2] + box[5].
                  int boxWidth = box[6] + 50;
                  // box is placed mirrored against the view width
                  graphics.fillRoundRect(canvasHeight - (box[3] - 25) - boxWidth, box[2] - 20, boxWidth, box[5] + 40, 10, 10);
                  drawLabel(loadingTip, 15, 0);
               }

               int total;
               if((total = spriteLoadTotal) <= 0) {
                  total = 1;
               }

               if(loadStep > total) {
                  loadStep = total;
               }

               // When the bar is full, sprite 113 is dropped unless loadingTarget is 6, and the tap
               // prompt blinks.
               if(loadStep >= total) {
                  if((elapsedTotal & 512) != 0) {
                     if(loadingTarget != 6) {
                        sprites[113] = null;
                     }

                     drawLabel(lookupText(26, 0), 15, 1);
                  }
               } else {
                  graphics.setColor(16776960);
                  // The bar grows with loadStep: with total 5 and loadStep at 2, it spans 3/5 of
                  // SCREEN_WIDTH - 20, starting 10 pixels in.
                  fillRectMirrored(graphics, 10, 215, (loadStep + 1) * (SCREEN_WIDTH - 20) / total, 10);
               }
            }

            // Teardown stores the loaded list for 10 to 13 so that a later load with that
            // previousState can free those sprites, then clears the loader state.
            if(phase == 3) {
               if(loadingTarget != 8) {
                  if(loadingTarget == 10) {
                     area2Sprites = spriteLoadList;
                  } else if(loadingTarget == 11) {
                     area3Sprites = spriteLoadList;
                  } else if(loadingTarget == 12) {
                     area4Sprites = spriteLoadList;
                  } else if(loadingTarget == 13) {
                     area5Sprites = spriteLoadList;
                  }
               }

               spriteLoadList = null;
               spriteLoadTotal = 0;
               cursorX2 = 0;
               showLoadingScreen = false;
               loadingTip = null;
            }
            return;
         }
      case 2:
         {
            // The ad flags are reread from application properties on every phase of the splash
            // state; a missing status property leaves them as they were.
            String property;
            if((property = GloftFARM.instance.getAppProperty("more_games_status")) != null) {
               moreGamesEnabled = property.equals("on");
               moreGamesUrl = GloftFARM.instance.getAppProperty("more_games_url");
            }

            if(phase != 0) {
               if(phase == 1) {
                  // splashSetupCount ensures that the background image load and the Ads setup run only
                  // on the first update.
                  if(splashSetupCount == 0) {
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
                     adsAvailable = Ads.isAvailable();
                     ++splashSetupCount;
                  }

                  // Language setup waits until stateTime exceeds 100; then the five language text
                  // ids are listed and languageCount ends at 5.
                  if(stateTime > 100) {
                     loadLanguage();
                     languageCount = 0;
                     (languageTextIds = new int[5])[languageCount++] = 89;
                     languageTextIds[languageCount++] = 90;
                     languageTextIds[languageCount++] = 91;
                     languageTextIds[languageCount++] = 92;
                     languageTextIds[languageCount++] = 93;
                     // A stored language is loaded directly and the language list is skipped.
                     if(currentLanguage != -1) {
                        loadLanguage(currentLanguage);
                        requestState(4, true, false);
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
                        currentLanguage = found;
                        loadLanguage(found);
                        saveLanguage();
                        requestState(4, true, false);
                        break;
                     }

                     requestState(3, true, false);
                  }
               } else {
                  if(phase == 2) {
                     graphics.setColor(313597);
                     fillRectMirrored(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                     sprites[0].drawFrame(graphics, 0, cursorX, cursorY, 0);
                     break;
                  }

                  if(phase == 3) {
                     // Leaving the splash drops its sprite and image and loads sprite 78 from "/5"
                     // before the title starts.
                     sprites[0] = null;
                     backgroundImage = null;
                     loadStream("/5");
                     loadSprite(78);
                     closeStream();
                     loadResources();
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
               updateMarquees();
               if(!isNested()) {
                  pressedRow = -1;
                  int hit;
                  // Hits 4 and 5 are the scroll arrows, which move flingSpeedX between 0 and
                  // languageCount - 4; hits 0 to 3 pick row flingSpeedX + hit. With languageCount at 5,
                  // only one step of scrolling exists.
                  if((hit = findFirstHit(1, 0, 5)) == 4) {
                     hit = -1;
                     if(touchReleased && languageScroll < languageCount - 4) {
                        ++languageScroll;
                     }
                  } else if(hit == 5) {
                     hit = -1;
                     if(touchReleased && languageScroll > 0) {
                        --languageScroll;
                     }
                  }

                  if(hit == -1) {
                     break;
                  }

                  if(hit < 5) {
                     pressedRow = (byte)(languageScroll + hit);
                     if(touchReleased) {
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
                     endNest();
                     loadLanguage(currentLanguage = pressedRow);
                     saveLanguage();
                     requestState(4, true, false);
                     pressedRow = -1;
                     break;
                  }
               }
            } else if(phase == 2) {
               graphics.setColor(34816);
               fillRectMirrored(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
               mainFont.drawString(graphics, lookupText(85, 0), SCREEN_WIDTH >> 1, 7, 1, true);

               // Four rows are drawn from flingSpeedX, with the row equal to choice highlighted;
               // each arrow appears only when scrolling that way is possible.
               for(int i = 0; i < 4; ++i) {
                  drawElement(lookupText(languageTextIds[i + languageScroll], 0), 1, i, pressedRow == languageScroll + i);
               }

               if(languageScroll < languageCount - 4) {
                  drawElement(1, 4, checkHit(1, 4));
               }

               if(languageScroll > 0) {
                  drawElement(1, 5, checkHit(1, 5));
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
               if(justResumed) {
                  pressedItem = 7;
                  justResumed = false;
               }

               if(!isNested()) {
                  pressedItem = -1;
                  int hit;
                  if((hit = findFirstHit(6, 0, 1)) != -1) {
                     pressedItem = (byte)(hit + 7);
                     if(touchReleased) {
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
                  if(pressedItem == 7) {
                     requestState(5, false, false);
                     musicOn = true;
                     soundOn = true;
                  }

                  if(pressedItem == 8) {
                     requestState(5, false, false);
                     musicOn = false;
                     soundOn = false;
                  }
                  break;
               }
            } else if(phase == 2) {
               graphics.setColor(34816);
               graphics.fillRect(0, 0, SCREEN_HEIGHT, SCREEN_WIDTH);
               // While a choice is confirming, the chosen line shows only when blinkTimer % 4 is 0
               // or 1, so it blinks every two ticks.
               drawElement(lookupText(1, 0), 6, 0, pressedItem == 7 && (!isNested() || blinkTimer % 4 < 2));
               drawElement(lookupText(2, 0), 6, 1, pressedItem == 8 && (!isNested() || blinkTimer % 4 < 2));
               drawLabel(lookupText(0, 0), 6, 3);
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
                     clearFramesOnLoad = true;
                     backScreen = loadSprite(0);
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
               // Once tapPending is set, the title gives way to the main menu in state 6.
               if(tapPending) {
                  requestState(6, false, false);
                  break;
               }
            } else if(phase == 2) {
               backScreen.drawFrame(graphics, 0, 100, 100, 0);
               backScreen.drawFrame(graphics, 1, 100, 100, 0);
               backScreen.drawFrame(graphics, 4, 150, 225, 0);
               if((elapsedTotal & 512) != 0) {
                  drawLabel(lookupText(26, 0), 15, 1);
               }
            }
            return;
         }
      case 6:
         {
            if(phase == 0) {
               // The menu image and title sprite are each loaded only when missing, in one pass
               // over "/9".
               if(backScreen == null || moreGamesIcon == null) {
                  try {
                     loadStream("/9");
                     if(moreGamesIcon == null) {
                        byte[] imageData = readBytes(1);
                        moreGamesIcon = Image.createImage(imageData, 0, imageData.length);
                     }

                     if(backScreen == null) {
                        clearFramesOnLoad = true;
                        backScreen = loadSprite(0);
                     }

                     closeStream();
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }

               mainRowActions = new int[8];
               mainRowTextIds = new int[8];
               mainRowCount = 0;
               // loadGame runs unless recordsReady is set; saveExists then decides which first rows
               // are built.
               if(!recordsReady) {
                  loadGame();
               }

               // Rows are built as text-id and action-code pairs. With saveExists, the first two
               // are actions 1 and 2; otherwise 0 and 2. Optional rows 4 (ads) and 5 (portal)
               // follow, then 6 and finally 9 always; mainRowCount never exceeds 6 of the 8 slots.
               if((continueShown = saveExists ? 1 : 0) > 0) {
                  mainRowTextIds[mainRowCount] = 9;
                  mainRowActions[mainRowCount++] = 1;
                  mainRowTextIds[mainRowCount] = 8;
                  mainRowActions[mainRowCount++] = 2;
               } else {
                  mainRowTextIds[mainRowCount] = 7;
                  mainRowActions[mainRowCount++] = 0;
                  mainRowTextIds[mainRowCount] = 8;
                  mainRowActions[mainRowCount++] = 2;
               }

               if(adsAvailable || moreGamesEnabled) {
                  mainRowTextIds[mainRowCount] = 16;
                  mainRowActions[mainRowCount++] = 4;
               }

               if(Ads.hasPortal()) {
                  mainRowTextIds[mainRowCount] = 76;
                  mainRowActions[mainRowCount++] = 5;
               }

               mainRowTextIds[mainRowCount] = 10;
               mainRowActions[mainRowCount++] = 6;
               // When exactly four rows exist and the third is text 16, rows three and four swap,
               // so [a, 8, 16, 10] becomes [a, 8, 10, 16] before row 9 is added.
               if(4 == mainRowCount && mainRowTextIds[mainRowCount - 2] == 16) {
                  mainRowTextIds[mainRowCount - 2] = 10;
                  mainRowActions[mainRowCount - 2] = 6;
                  mainRowTextIds[mainRowCount - 1] = 16;
                  mainRowActions[mainRowCount - 1] = 4;
               }

               mainRowTextIds[mainRowCount] = 15;
               mainRowActions[mainRowCount++] = 9;
               mainMenuScroll = 0;
               menuScreen = 0;
               startingNewGame = false;
               pressedRow = -1;
               resetTouchState();
               // All stat tables are reread from "/8" every time the menu is entered, replacing
               // the earlier arrays.
               loadStream("/8");
               animalTable = loadTable(0);
               buildingTable = loadTable(1);
               cropTable = loadTable(2);
               treeTable = loadTable(3);
               questTable = loadTable(4);
               gameConstants = loadTable(6);
               achievementTable = loadTable(7);
               questTimeTable = loadTable(8);
               levelXpTable = loadTable(9);
               closeStream();
               break;
            }

            if(phase == 1) {
               if(justResumed) {
                  playSound(1, 1);
                  System.out.println("3333333333333");
               }

               switch(menuScreen) {
               case 0:
                  updateMarquees();
                  if(!isNested()) {
                     pressedRow = -1;
                     int hit;
                     // Same scroll scheme as the language list, with mainMenuScroll kept between 0 and
                     // mainRowCount - 4 and the pick being row mainMenuScroll + hit.
                     if((hit = findFirstHit(0, 0, 5)) == 4) {
                        hit = -1;
                        if(touchReleased && mainMenuScroll < mainRowCount - 4) {
                           ++mainMenuScroll;
                        }
                     } else if(hit == 5) {
                        hit = -1;
                        if(touchReleased && mainMenuScroll > 0) {
                           --mainMenuScroll;
                        }
                     }

                     if(hit != -1) {
                        pressedRow = (byte)(mainMenuScroll + hit);
                        if(touchReleased) {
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
                     // Confirmed rows act on their nestCount code, so the row order built in phase
                     // 0 does not change what a row does.
                     if(mainRowActions[pressedRow] == 0) {
                        startingNewGame = true;
                        // Starting over while continueShown is set goes through confirm dialog 2
                        // instead of starting at once; the direct path resets everything and
                        // enters state 8 with farmerChoice 1.
                        if(continueShown > 0) {
                           setScreen(2);
                        } else {
                           this.resetGame();
                           allowInput = true;
                           farmerChoice = 1;
                           buildSeedBuffer();
                           storeSaveBuffers(0);
                           requestState(8, true, true);
                        }

                        coordData[4][6][2] = 135;
                        coordData[4][5][2] = 135;
                     } else if(mainRowActions[pressedRow] == 2) {
                        if(continueShown > 0) {
                           setScreen(2);
                        } else {
                           startingNewGame = false;
                           allowInput = true;
                           this.resetGame();
                           setScreen(1);
                        }

                        coordData[4][6][2] = 173;
                        coordData[4][5][2] = 173;
                     } else if(mainRowActions[pressedRow] == 1) {
                        // Continue reads farmerChoice from profileRecord[0] and a name whose length is
                        // profileRecord[1] from the bytes after it; for example, length 3 reads bytes
                        // 2 to 4.
                        restoreSaveBuffers(1);
                        farmerChoice = profileRecord[0];
                        byte nameLength = profileRecord[1];
                        textBuffer.delete(0, textBuffer.length());

                        for(int i = 0; i < nameLength; ++i) {
                           textBuffer.append((char)profileRecord[i + 2]);
                        }

                        requestState(8, true, true);
                        coordData[4][6][2] = 135;
                        coordData[4][5][2] = 135;
                     } else if(mainRowActions[pressedRow] == 4) {
                        // When moreGamesEnabled is set, the ad row opens the URL from moreGamesUrl. Otherwise it
                        // opens ad state 9 with portalMode false, while the portal row opens it
                        // with portalMode true.
                        if(moreGamesEnabled) {
                           openUrl(moreGamesUrl);
                        } else {
                           portalMode = false;
                           requestState(9, false, false);
                        }
                     } else if(mainRowActions[pressedRow] == 5) {
                        portalMode = true;
                        requestState(9, false, false);
                     } else if(mainRowActions[pressedRow] == 6) {
                        setScreen(3);
                     } else if(mainRowActions[pressedRow] == 3) {
                        // Action 3 marks badgeSeen[0] as it opens sub-screen 4, which later
                        // marks badgeSeen[1].
                        setScreen(4);
                        badgeSeen[0] = 1;
                     } else if(mainRowActions[pressedRow] == 7) {
                        setScreen(5);
                     } else if(mainRowActions[pressedRow] == 9) {
                        setScreen(7);
                     }

                     pressedRow = -1;
                  }
                  break;
               case 1:
                  if(!isNested()) {
                     pressedRow = -1;
                     int hit;
                     // Mode choice: hits map to 10 and 11, which start a new game with farmerChoice
                     // 1 or 0; anything else returns to the main list.
                     if((hit = findFirstHit(6, 0, 2)) != -1) {
                        pressedRow = (byte)(hit + 10);
                        if(touchReleased) {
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
                     if(pressedRow == 10) {
                        allowInput = true;
                        farmerChoice = 1;
                        buildSeedBuffer();
                        storeSaveBuffers(0);
                        requestState(8, true, true);
                     } else if(pressedRow == 11) {
                        allowInput = true;
                        farmerChoice = 0;
                        buildSeedBuffer();
                        storeSaveBuffers(0);
                        requestState(8, true, true);
                     } else {
                        setScreen(0);
                     }

                     pressedRow = -1;
                  }
                  break;
               case 2:
               case 7:
               case 9:
                  // Confirm dialogs 2, 7 and 9 highlight choice 11 on their first update.
                  if(justResumed) {
                     pressedRow = 11;
                     justResumed = false;
                  }

                  if(!isNested()) {
                     pressedRow = -1;
                     int hit;
                     if((hit = findFirstHit(6, 0, 2)) != -1) {
                        pressedRow = (byte)(hit + 10);
                        if(touchReleased) {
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
                     if(pressedRow == 10) {
                        pressX = -1;
                        if(menuScreen == 2) {
                           deleteSaveData();
                           this.resetGame();
                           continueShown = 0;

                           for(int i = 0; i < mainRowCount; ++i) {
                              if(mainRowActions[i] == 1) {
                                 mainRowTextIds[i] = 7;
                                 mainRowActions[i] = 0;
                                 break;
                              }
                           }

                           setScreen(1);
                        } else if(menuScreen == 9) {
                           deleteSaveData();
                           continueShown = 0;

                           for(int i = 0; i < mainRowCount; ++i) {
                              if(mainRowActions[i] == 1) {
                                 mainRowTextIds[i] = 7;
                                 mainRowActions[i] = 0;
                                 break;
                              }
                           }

                           setScreen(3);
                        } else {
                           if(moreGamesEnabled) {
                              openUrl(moreGamesUrl);
                           } else {
                              System.out.println("222222222222222222222");
                           }

                           GloftFARM.instance.destroyApp(true);
                        }
                     } else if(pressedRow == 11) {
                        if(menuScreen == 9) {
                           setScreen(3);
                        } else if(menuScreen == 2) {
                           setScreen(0);
                        } else if(moreGamesEnabled) {
                           System.out.println("333333333333333333333");
                           GloftFARM.instance.destroyApp(true);
                        } else {
                           setScreen(0);
                        }
                     } else if(pressedRow == 12) {
                        System.out.println("IDefine.INDEX_BACK");
                        setScreen(0);
                     } else if(moreGamesEnabled) {
                        System.out.println("44444444444444444444444");
                        GloftFARM.instance.destroyApp(true);
                     }

                     pressedRow = -1;
                  }
                  break;
               case 3:
                  updateMarquees();
                  if(!isNested()) {
                     pressedItem = -1;
                     int hit;
                     // Options list: hits 4 and 5 move menuScrollRow between 0 and menuRowCount - 4,
                     // and hits 0 to 3 pick row menuScrollRow + hit. Hit 6 confirms with cursorIndex
                     // still -1, which falls to the default case and returns to the main list.
                     if((hit = findFirstHit(16, 0, 6)) == 4) {
                        hit = -1;
                        if(touchReleased && menuScrollRow < menuRowCount - 4) {
                           ++menuScrollRow;
                        }
                     } else if(hit == 5) {
                        hit = -1;
                        if(touchReleased && menuScrollRow > 0) {
                           --menuScrollRow;
                        }
                     } else if(hit == 6) {
                        hit = -1;
                        if(touchReleased) {
                           beginNest();
                        }
                     }

                     if(hit != -1) {
                        if(hit >= 4) {
                           pressedItem = (byte)hit;
                        } else {
                           pressedItem = (byte)(menuScrollRow + hit);
                        }

                        if(touchReleased) {
                           beginNest();
                        }
                     }
                     break;
                  }

                  decrementNest();
                  if(isTopLevel()) {
                     endNest();
                     switch(pressedItem) {
                     case 0:
                        // Entry 0 flips music, playing sound 1 when it turns on and stopping sound
                        // when it turns off. Entry 1 flips effects and plays sound 22 only when
                        // they turn on.
                        if(soundOn = !soundOn) {
                           System.out.println("11111111111111111111111");
                           playSound(1, 1);
                           break;
                        }

                        stopSoundLogged();
                        break;
                     case 1:
                        if(musicOn = !musicOn) {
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

                     pressedItem = -1;
                     System.out.println("5555555555555");
                  }
                  break;
               case 4:
                  pressedRow = -1;
                  // Sub-screen 4 only waits for a hit on control 7, then marks badgeSeen[1] and
                  // returns to the main list.
                  if(checkHit(0, 7)) {
                     pressedRow = 7;
                     if(touchReleased) {
                        setScreen(0);
                        badgeSeen[1] = 1;
                     }
                  }
                  break;
               case 5:
                  if(!isNested()) {
                     pressedRow = -1;
                     int hit;
                     // Entries 20 and 21 step helpPage up or down within 1 to 3, and 22 returns
                     // to options.
                     if((hit = findHitIndex(22, 20, 22)) != -1) {
                        pressedRow = (byte)hit;
                        if(touchReleased) {
                           playSound(12, 1);
                           beginNest();
                        }
                     }
                     break;
                  }

                  decrementNest();
                  if(isTopLevel()) {
                     endNest();
                     switch(pressedRow) {
                     case 20:
                        if(helpPage < 3) {
                           ++helpPage;
                        }
                        break;
                     case 21:
                        if(helpPage > 1) {
                           --helpPage;
                        }
                        break;
                     case 22:
                        setScreen(3);
                        break;
                     default:
                        break;
                     }

                     pressedRow = -1;
                  }
                  break;
               case 8:
                  // Sub-screen 8 restarts sound 1 whenever it has stopped. Leaving it refreshes
                  // mainFont unless the language index is 0.
                  if(!ResourceManager.isPlaying()) {
                     playSound(1, 1);
                  }

                  pressedRow = -1;
                  if(checkHit(0, 7)) {
                     pressedRow = 7;
                     if(touchReleased) {
                        setScreen(3);
                        if(currentLanguage != 0) {
                           mainFont.refresh();
                        }
                     }

                     playSound(12, 1);
                  }
                  break;
               case 10:
                  updateMarquees();
                  if(!isNested()) {
                     pressedRow = -1;
                     int hit;
                     // Same as the language list in state 3, except that hit 6 is a back control:
                     // it sets backChosen with choice -1, so no language is loaded or saved.
                     if((hit = findFirstHit(1, 0, 6)) == 4) {
                        hit = -1;
                        if(touchReleased && languageScroll < languageCount - 4) {
                           ++languageScroll;
                        }
                     } else if(hit == 5) {
                        hit = -1;
                        if(touchReleased && languageScroll > 0) {
                           --languageScroll;
                        }
                     } else if(hit == 6) {
                        hit = -1;
                        if(touchReleased) {
                           backChosen = true;
                           beginNest();
                           playSound(12, 1);
                        }
                     }

                     if(hit != -1 && hit < 5) {
                        if(hit >= 4) {
                           pressedRow = (byte)hit;
                        } else {
                           pressedRow = (byte)(languageScroll + hit);
                        }

                        if(touchReleased) {
                           backChosen = false;
                           beginNest();
                           playSound(12, 1);
                        }
                     }
                     break;
                  }

                  decrementNest();
                  if(isTopLevel()) {
                     endNest();
                     // Either path ends on options; only a real pick loads and saves the language
                     // first.
                     if(pressedRow == -1 && backChosen) {
                        pressedRow = -1;
                        setScreen(3);
                     } else {
                        loadLanguage(currentLanguage = pressedRow);
                        saveLanguage();
                     }

                     setScreen(3);
                     pressedRow = -1;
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
                  ResourceManager.stopSound();
                  menuScreen = 0;
                  mainRowTextIds = null;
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
               if(!portalMode && adsAvailable) {
                  lookupText(74, 0);
                  Ads.show("", currentLanguage);
                  return;
               }

               if(portalMode && Ads.hasPortal()) {
                  Ads.openPortal();
                  return;
               }
               break;
            }

            if(phase != 1 && phase == 2) {
               Ads.paint(graphics);
               if(Ads.isDone(-1)) {
                  requestState(6, false, false);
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


   /**
    * True from beginNest until endNest, the nesting state that decrementNest and isTopLevel work
    * on.
    */
   private static boolean isNested() {
      return nestActive;
   }
  /*
   * Game screen for a Java ME canvas that reacts to the screen being hidden or shown, turns the
   * pointer bits gathered each frame into drag and flick values before running numbered state
   * handlers, fills placeholder text through one shared buffer, and builds the level from packed map
   * records. All state is static, so every method reads and writes the same fields, and a value such
   * as touchEvents or justResumed lives for exactly one processInput pass. Resource reads follow a
   * fixed order: loadStream opens a named resource, readBytes or the font loader pulls from it, and
   * closeStream ends it. Map loading sends each record to scroll and spawn settings, path segments
   * or spawned units according to a leading code.
   */
  /**
   * Because every field except started and frameStart is static, a second instance would share the
   * same game state with the first.
   */
    /**
     * Calling this twice in a row does nothing the second time because suspended is already set, and
     * loopPaused makes Menu.onPause run once per pause and resume cycle.
     */
    public final void pause() {
        ResourceManager.stopSound();
        if (!suspended) {
            suspended = true;
            dialogPressed = 2;
            resetTouchState();
            if (!loopPaused) {
                loopPaused = true;
                Menu.onPause();
            }
        }
    }

    /**
     * Does nothing unless a pause came first; justResumed then marks the first processInput pass after
     * the resume and is cleared at the end of that pass.
     */
    public final void resume() {
        if (suspended) {
            suspended = false;
            justResumed = true;
            resetTouchState();

            if (loopPaused) {
                // All three time bases are set to the same moment, so any time measured from them
                // starts again at the resume.
                long now = System.currentTimeMillis();
                frameStart = now;
                lastTick = now;
                nextFrameTime = now;
                loopPaused = false;
                enableFullScreen();
                // A repaint is requested only while the display is not yet marked ready.
                if (!inPaint) {
                    repaint();
                }
                clearKeyState();
            }
        }
    }

    public final void showNotify() {
        ResourceManager.stopSound();
        resume();
    }

    public final void hideNotify() {
        pause();
    }

    /** Reads the resource data with the given index and builds a sprite from it. */
    private static Sprite loadSprite(int level) {
        byte[] data;
        if ((data = readBytes(level)) == null) {
            return null;
        }

        Sprite sprite = new Sprite();
        sprite.load(data, 0);

        // reset and loadLanguage set setStartOnLoad and spriteStartIndex just before loading the font, so the
        // font sprite starts at index spriteStartIndex.
        if (setStartOnLoad) {
            sprite.setCacheGroup(spriteStartIndex);
            setStartOnLoad = false;
        }

        if (clearFramesOnLoad) {
            // Sets every frame of the sprite to (0, -1, -1) before finishFrames seals them.
            for (int i = 0; i < sprite.frameCount; i++) {
                sprite.buildFrameImage(i, 0, -1, -1);
            }
            sprite.clearData();
            clearFramesOnLoad = false;
        }

        return sprite;
    }

    /** Loads the main font from "/3" and applies its default settings. */
    private static void reset() {
        loadStream("/3");
        setStartOnLoad = true; // picked up by loadSprite
        spriteStartIndex = 0;
        loadMainFont();
        closeStream();

        // The HUD shadow is turned off only when currentLanguage is zero; otherwise the font keeps
        // the shadow it loaded with.
        if (currentLanguage == 0) {
            mainFont.setShadow(0);
        }
        mainFont.setVariant(0);
        Sprite.setSeparator('|');
    }

    /**
     * Tabs 0 to 4 use the color index with the same number, and any other value uses 0; for
     * example, tab 7 draws in color 0.
     */
    private static void setFontPalette(int tabIndex) {
        switch (tabIndex) {
            case 0:
                mainFont.setVariant(0);
                break;
            case 1:
                mainFont.setVariant(1);
                break;
            case 2:
                mainFont.setVariant(2);
                break;
            case 3:
                mainFont.setVariant(3);
                break;
            case 4:
                mainFont.setVariant(4);
                break;
            default:
                mainFont.setVariant(0);
                break;
        }
    }

    /** Draws a string with the HUD font; the last parameter is not used. */
    private static void drawText(Graphics ui, String str, int x, int y, int index) {
        mainFont.drawString(ui, str, x, y, 3, true);
    }

    /** Replaces the first "YYY" marker with an int. */
    private static String formatInt(String textTemplate, int o) {
        // The buffer is shared by all three formatters, so it is emptied first. For example,
        // "Gold: YYY" with 25 gives "Gold: 25", and a text with no marker comes back unchanged.
        int k = textTemplate.indexOf("YYY");
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(textTemplate);

        if (k < 0) {
            return textBuffer.toString();
        } else {
            textBuffer.delete(k, k + 3);
            textBuffer.insert(k, o);
            return textBuffer.toString();
        }
    }

    /** Replaces the first "YYY" marker with a string. */
    private static String formatString(String textTemplate, String str) {
        int k = textTemplate.indexOf("YYY");
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(textTemplate);

        if (k < 0) {
            return textBuffer.toString();
        }

        textBuffer.delete(k, k + 3);
        textBuffer.insert(k, str);
        return textBuffer.toString();
    }

    /** Replaces the given three-character marker with an int. */
    private static String replaceMarker(String textTemplate, String str, int value) {
        // Exactly three characters are always removed at the match, so replaceMarker("HP XXX",
        // "XXX", 7) gives "HP 7".
        int k = textTemplate.indexOf(str);
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(textTemplate);
        if (k >= 0) {
            textBuffer.delete(k, k + 3);
            textBuffer.insert(k, value);
        }
        return textBuffer.toString();
    }

    /** Turns the collected pointer flags into drag and flick state, then runs the state handlers. */
    private void processInput() {
        touchPressed = (touchEvents & 1) != 0;
        touchDragged = (touchEvents & 2) != 0;
        touchReleased = (touchEvents & 4) != 0;

        tapPending = false;
        pointerIdle = false;
        // These two copies are refreshed every frame, whatever the pointer did.
        pointerX = rawPointerX;
        pointerY = rawPointerY;

        // A press saves the start point and raises clipTop, which keeps the idle check below from
        // firing until the gesture ends.
        if (touchPressed) {
            pressX = rawPressX;
            pressY = rawPressY;
            pressCount++;
        }

        if (touchDragged) {
            // A move of less than 3 units on both axes does not count as a drag, so touchDragged is
            // cleared for this frame.
            if (dragDeltaX >= 3 || dragDeltaY >= 3 || dragDeltaX <= -3 || dragDeltaY <= -3) {
                dragStepX = dragDeltaX;
                dragStepY = dragDeltaY;
                dragCount++;
                // Duration in milliseconds from the press to the latest move, used as the divisor
                // for the flick speed.
                dragMillis = (int) (lastDragTime - pressTime);
                if (touchReleased && dragMillis > 0) {
                    // A flick is measured only when the release comes in the same frame as a move
                    // of more than 15 units on either axis.
                    if ((dragStepX > 15) || (dragStepY > 15) || (dragStepX < -15) || (dragStepY < -15)) {
                        // Speed in units per second: a 60-unit move over 40 ms gives 60 * 1000 /
                        // 40 = 1500.
                        flingSpeedX = (dragStepX * 1000) / dragMillis;
                        flingSpeedY = (dragStepY * 1000) / dragMillis;
                        // Both axes are cut to 90% together, which keeps the direction roughly the
                        // same, until x lies within ±1500 and y within ±900. For example, x = 3000
                        // takes seven passes: 2700, 2430, 2187, 1968, 1771, 1593, 1433.
                        while (flingSpeedX > 1500 || flingSpeedX < -1500 || flingSpeedY > 900 || flingSpeedY < -900) {
                            flingSpeedX = (flingSpeedX * 90) / 100;
                            flingSpeedY = (flingSpeedY * 90) / 100;
                        }
                        // Any flick that is not zero is raised to at least 10 on x and 6 on y, so
                        // even a slow flick still moves.
                        if (flingSpeedX > 0 && flingSpeedX < 10) {
                            flingSpeedX = 10;
                        } else if (flingSpeedX < 0 && flingSpeedX > -10) {
                            flingSpeedX = -10;
                        }
                        if (flingSpeedY > 0 && flingSpeedY < 6) {
                            flingSpeedY = 6;
                        }
                        if (flingSpeedY < 0 && flingSpeedY > -6) {
                            flingSpeedY = -6;
                        }
                    }
                }
            } else {
                touchDragged = false;
            }
        }

        if (touchReleased) {
            tapPending = true;
        }

        // Once a gesture has been counted but no bit arrived this frame, pointerIdle marks the
        // pointer as idle, stops any flick and restarts the press clock.
        if ((pressCount + dragCount) > 0 && (!touchPressed && !touchDragged && !touchReleased)) {
            pointerIdle = true;
            flingSpeedX = 0;
            flingSpeedY = 0;
            pressTime = System.currentTimeMillis();
        }
        touchEvents = 0;

        // clear the pointer counts
        if (touchReleased) {
            pressCount = 0;
            dragCount = 0;
        }

        try {
            // enterPending is set after a state change, so handler 0 runs once on the next frame with
            // the time spent in the state (stateTime) reset to 0.
            if (enterPending) {
                enterPending = false;
                stateTime = 0;
                handleState(0);
            }

            handleState(1);
            handleState(2);

            // Handler 3 runs once. Then previousState keeps the state that was running, gameState
            // goes back to nextState, nextState is set to -1, and enterPending makes handler 0 run on
            // the next frame.
            if (stateChangePending) {
                handleState(3);
                stateChangePending = false;
                enterPending = true;
                previousState = gameState;
                gameState = nextState;
                nextState = -1;
            }
            // stateTime adds up frameMillis, so it holds the time since the current state was last
            // entered.
            stateTime += frameMillis;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both are per-frame flags, so they are cleared only after every handler has seen them.
        touchUp = false;
        justResumed = false;
    }

    /** Builds the map's objects and units from the current map data. */
    private void loadMap() {
        // The map record is read by the mapRecord index inside resource "/7", and the stream is
        // closed before any record is parsed.
        loadStream("/7");
        byte[] data = readBytes(mapRecord);
        closeStream();

        if (data != null && data.length > 0) {
            short[] stats;
            byte slen = 0;
            int i = 0;

            // Each record is a length byte slen followed by slen 16-bit values, and stats[0]
            // selects how the record is handled.
            while (i < data.length) {
                slen = data[i++];
                stats = new short[slen];

                // For example, the bytes E7 03 give 0xE7 + (3 << 8) = 999.
                for (int ii = 0; ii < slen; ii++) {
                    // little-endian, unsigned low byte
                    stats[ii] = (short) ((data[i++] & 0xFF) + (data[i++] << 8));
                }

                // Marker records: stats[4] of 2 or 4 sets the scroll position from stats[2] and
                // stats[3], and 3 adds a spawn point.
                if (stats[0] == 999) {
                    if (stats[4] == 2) {
                        scrollStartX = stats[2];
                        scrollStartY = stats[3];
                    } else if (stats[4] == 3) {
                        // The array is created once and kept between map loads; spawnPointCount resets
                        // only when the array is created.
                        if (spawnPoints == null) {
                            spawnPointCount = 0;
                            spawnPoints = new int[3][2];
                        }
                        spawnPoints[spawnPointCount][0] = stats[2];
                        spawnPoints[spawnPointCount][1] = stats[3];
                        spawnPointCount++;
                    } else if (stats[4] == 4) {
                        scrollStartX = stats[2];
                        scrollStartY = stats[3];
                    }
                } else if (stats[0] == 998) {
                    if (pathSegments == null) {
                        segmentCount = 0;
                        pathSegments = new int[40][4];
                    }
                    short posx = stats[2];
                    short posy = stats[3];
                    short tposx = stats[4];
                    short tposy = stats[5];
                    short offx = stats[6];
                    short offy = stats[7];
                    if (segmentCount < 40) {
                        // The start is the position plus the tile offset, and the end adds the
                        // extra offset: posx 10, tposx 5 and offx 20 give a start x of 15 and an
                        // end x of 35. Segments past the 40th are dropped.
                        pathSegments[segmentCount][0] = posx + tposx;
                        pathSegments[segmentCount][1] = posy + tposy;
                        pathSegments[segmentCount][2] = posx + tposx + offx;
                        pathSegments[segmentCount][3] = posy + tposy + offy;
                        segmentCount++;
                    }
                } else {
                    // index stays -1 unless Unit.spawn returns, so a spawn that throws leaves the
                    // later unit setup skipped where it checks index.
                    int index = -1;

                    // Mode 1 spawns every record. Modes 2 to 5 use a record with stats[7] of 0 to
                    // place units[0] at the point computeSlopeDeltas writes to targetX and
                    // targetY.
                    if (currentArea == 1) {
                        try {
                            index = Unit.createFromData(stats);
                            activateUnit(index);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (currentArea == 2 || currentArea == 3 || currentArea == 4 || currentArea == 5) {
                        if (stats[7] == 0) {
                            computeSlopeDeltas(stats[2], stats[3]);
                            units[0].setPositionOf(targetX, targetY);
                            units[0].layoutByType();
                        } else {
                            if (stats[7] == 5 && stats[11] == 1) {
                                // The x value is moved left by diagonalOffset of stats[12..14] and
                                // then right by 8 before it is converted.
                                int screenx = stats[2] - (diagonalOffset(stats[12], stats[13], stats[14])) + 8;
                                int screeny = stats[3];
                                computeSlopeDeltas(screenx, screeny);
                                int screen_x_image = targetX;
                                int screen_y_image = targetY;

                                // A point is stored only when nextIndex2 of the current slot is
                                // not 0, and markedTileEnd then moves to that slot.
                                if (!(nextHistoryIndex(markedTileEnd) == 0)) {
                                    markedTileX[markedTileEnd] = screen_x_image;
                                    markedTileY[markedTileEnd] = screen_y_image;
                                    markedTileEnd = nextHistoryIndex(markedTileEnd);
                                }
                            } else {
                                try {
                                    index = Unit.createFromData(stats);
                                    activateUnit(index);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    
                    if (stats[7] == 5) {
                        if (9 < stats.length) {
                            short item = stats[8];
                            short level = stats[9];
                            // For example, if expPerLevel returns 150 for the item and level is 4,
                            // experience becomes 600. A stats[15] of 0 also makes the unit
                            // aggressive.
                            if (item != -1 && index != -1) {
                                units[index].setBuildProgress(level);
                                units[index].setBuildStage(level);

                                long exp = Unit.stepTimeFor(item);

                                units[index].startBuild(item, 0, 0L);
                                units[index].buildState.elapsed = (int) (exp * level);

                                if (stats[15] == 0) {
                                    units[index].setFrozen(true);
                                }
                            } else if (stats[4] == 1 && index != -1) {
                                units[index].setBuildStepValue((byte) 1);
                            }
                        }

                        if (stats[16] > 0) {
                            units[index].setHealthEnabled(stats[16]);
                            units[index].setHealthValue(stats[19]);
                            units[index].resetHealth();
                        }

                        if (index != -1) {
                            units[index].setFlagsByte((byte) stats[10]);
                        }
                    }
                    
                    if (stats[6] == 6) {
                        if (stats[16] > 0) {
                            units[index].setHealthEnabled(stats[20]);
                            units[index].setHealthValue(stats[23]);
                            units[index].resetHealth();
                        }
                    }
                    if (stats[6] == 6) {
                        if (stats[16] > 0) {
                            units[index].setHealthEnabled(stats[20]);
                            units[index].setHealthValue(stats[23]);
                            units[index].resetHealth();
                        }
                    }

                    if (index != -1) {
                        // Trait 1 is checked first, so a unit that has both traits is only
                        // reindexed and never promoted.
                        if (units[index].hasType(1) && isLinkedBuilding(units[index].kind)) {
                            rebalanceGroup(index);
                        } else if (units[index].hasType(6) && isLinkedTree(units[index].kind)) {
                            linkToBuilding(units[index].kind);
                        }

                        // The portrait is set again here for every unit whose classId is not 5,
                        // whatever its kind.
                        if (units[index].kind != 5) {
                            units[index].setFlagsByte((byte) stats[10]);
                        }

                        // Kinds 1, 2 and 7 are painted straight away and marked as revealed.
                        if (units[index].type == 2 || units[index].type == 1 || units[index].type == 7) {
                            markFootprint(units[index]);
                            units[index].onMap = true;
                        }

                        // For kind 2, a stats[16] of 0 makes the unit aggressive, and stats[18] =
                        // 1 turns on roaming around an area that also uses the spawn point
                        // stats[2] and stats[3].
                        if (units[index].type == 2) {
                            if (stats[16] == 0) {
                                units[index].setFrozen(true);
                            }
                            units[index].setAction(stats[17]);
                            if (slen >= 22 && stats[18] == 1) {
                                units[index].setWaiting(true);
                                units[index].setOffsets(stats[19], stats[20], stats[21], stats[22], stats[2], stats[3]);
                            }
                            if (slen >= 25) {
                                units[index].setQuestIndex(stats[25]);
                            }
                        }
                    }
                }
            }
        }
        // The flag is cleared even when the map data was missing or empty.
        mapSetupPending = false;
    }

    /** Loads the font and the text images for the given language. */
    private static void loadLanguage(int langIndex) {
		// The sprite cache is turned off before any language images are loaded.
		Sprite.setCacheEnabled(false);
		
        loadStream("/3");

        // When no HUD sprite exists yet, reset builds it first.
        if (mainFont == null) {
            reset();
        }
        setStartOnLoad = true; // picked up by loadSprite
        spriteStartIndex = 0;
        loadMainFont();
        closeStream();
        // Any value outside 0 to 4, such as 9, falls back to "/EN".
        String imgToLoad = "/EN"; // ENGLISH
        if (langIndex == 0) {
            imgToLoad = "/EN"; // ENGLISH
        }
        if (langIndex == 1) {
            imgToLoad = "/FR"; // FRENCH
        }
        if (langIndex == 2) {
            imgToLoad = "/DE"; // GERMAN
        }
        if (langIndex == 3) {
            imgToLoad = "/IT"; // ITALIAN
        }
        if (langIndex == 4) {
            imgToLoad = "/ES"; // SPANISH
        }
        // Five slots, 0 to 4, are loaded from the chosen language prefix.
        for (int i = 0; i < 5; i++) {
			loadSlot(imgToLoad, i);
        }
    }

  /*
   * Runs one game screen on a MIDP Canvas, with every stage of its life routed through handleState:
   * 0 sets the screen up, 1 advances it by one frame, 2 paints it and 3 tears it down. The stages
   * share almost all of their data through static fields. Enter allocates the event arrays, the item
   * tables and the Menu panels, and loads tile layer 0 through Config. Update and paint then read
   * those fields, so state 0 has to run before states 1 and 2, and state 3 releases the layer and
   * nulls what enter built. Update handles touch on menus and dialogs, advances quest timers and
   * camera scrolling, dispatches on phase and finally pushes the camera position into Config. Paint
   * draws the world and then overlays chosen by the same phase and tutorialStep values.
   */
    // ============ CONSTANTS ============



    // state: 0 = enter, 1 = update, 2 = paint, 3 = leave
    private void dispatchState(int state) {
        // Enter stage. It allocates the shared arrays, loads layer 0, picks one of three start
        // paths (normal map with input, map without input, or the extra/interior mode), then
        // builds the Menu panels and positions the camera. Everything that update and paint use
        // later is created here.
        if (state == 0) {
            GameCanvas.mainFont.lineGap = 1;

            // Unit 0's animation is loaded on demand, because the next steps read and set its
            // frames.
            if (units[0].parts == null) {
                units[0].initMove();
            }

            // After these two steps turnEnded is false only when currentArea is 1. That decides
            // below whether requestSave is called.
            GameCanvas.turnEnded = false;
            if (GameCanvas.currentArea != 1) {
                GameCanvas.turnEnded = true;
            }

            GameCanvas.scratchBox = new int[4];
            GameCanvas.inBattle = false;

            // Touch state is cleared before the layer is built, so a press left over from the
            // previous screen does not reach the first update.
            resetTouchState();
            TileLayers.init(SCREEN_WIDTH, SCREEN_HEIGHT, 16, 16);

            // Layer 0 is loaded from saved bytes only when both layerTiles and layerHeader are non-null.
            // Otherwise only the Config.init grid exists.
            if (layerTiles != null && layerHeader != null) {
                TileLayers.createLayer(0, layerHeader, layerTiles, layerAnimData, tileSprite, true, 16, 1, 1);
            }

            // viewWidth takes the height of the layer-0 image and loopState takes its width.
            viewWidth = TileLayers.getLayerImage(0).getHeight();
            viewHeight = TileLayers.getLayerImage(0).getWidth();

            eventX = new int[300];
            eventY = new int[300];
            eventActions = new int[300];
            eventUnits = new int[300];

            // Every slot starts at -1 and both queue positions at 0, so the event queue is empty
            // on entry.
            for (int i = 0; i < 300; i++) {
                eventX[i] = -1;
                eventY[i] = -1;
                eventActions[i] = -1;
                eventUnits[i] = -1;
            }
            eventReadIndex = 0;
            eventWriteIndex = 0;
            applyUnlocks(farmLevel, allowInput);
            // Input-enabled start: storagePageCount becomes storageCapacity divided by 8, rounded up. With
            // storageCapacity 8 that gives 8/8 = 1 with no remainder, so storagePageCount stays 1. A storageCapacity of
            // 10 would give 1 plus 1 for the remainder 2, so 2.
            if (allowInput) {
                storageCapacity = 8;
                storagePageCount = 1;
                storagePage = 1;
                storagePageCount = (storageCapacity / 8);
                if ((storageCapacity % 8) > 0) {
                    storagePageCount++;
                }

                // The three masks are zeroed before being rebuilt, so bits from an earlier visit
                // do not survive.
                resetTasks();
                GameCanvas.seedGoalBits = 0;
                GameCanvas.animalGoalBits = 0;
                GameCanvas.treeGoalBits = 0;

                // Bit j of each mask is set when row j of its table differs from rowValue.
                // cropTable compares column 0, while animalTable and questTimeTable compare column 1. For
                // example, if row 3 differs, 1 << 3 adds 8 to the mask. Java takes an int shift
                // count modulo 32, so row 32 would land on bit 0.
                int rowValue = currentLevelValue();
                for (int j = 0; j < GameCanvas.cropTable.length; j++) {
                    if (GameCanvas.cropTable[j][0] != rowValue) {
                        GameCanvas.seedGoalBits |= 1 << j;
                    }
                }

                for (int j = 0; j < GameCanvas.animalTable.length; j++) {
                    if (GameCanvas.animalTable[j][1] != rowValue) {
                        GameCanvas.animalGoalBits |= 1 << j;
                    }
                }

                for (int j = 0; j < GameCanvas.treeTable.length; j++) {
                    if (GameCanvas.treeTable[j][1] != rowValue) {
                        GameCanvas.treeGoalBits |= 1 << j;
                    }
                }
            }

            // targetIndex -1 means no target is chosen when play starts.
            markAdvance();
            GameCanvas.cameraDragging = false;
            GameCanvas.chosenSeed = -1;

            // Normal start with input. The two frames of unit 0 are read before sprites[6] is put
            // on both layers and are written back afterwards, so the sprite swap keeps the frames
            // the unit was showing.
            if (allowInput && !startingNewGame) {
                int frame0 = units[0].getPartAnim(0);
                int frame1 = units[0].getPartAnim(1);

                units[0].setPart(sprites[6], 0);
                units[0].setPart(sprites[6], 1);
                units[0].setAnim(0, frame0, -1);
                units[0].setAnim(1, frame1, -1);
                centerOnUnit(units[0]);
                setSpritesVisible(true);
                setState(13);

                // Language folder by currentLanguage: 0 gives /EN, 1 /FR, 2 /DE, 3 /IT and 4 /ES. Any
                // other value keeps the /EN default.
                String languageDir = "/EN";
                if (currentLanguage == 0) {
                    languageDir = "/EN";
                }
                if (currentLanguage == 1) {
                    languageDir = "/FR";
                }
                if (currentLanguage == 2) {
                    languageDir = "/DE";
                }
                if (currentLanguage == 3) {
                    languageDir = "/IT";
                }
                if (currentLanguage == 4) {
                    languageDir = "/ES";
                }
                loadSlot(languageDir, 3);

                enqueueMessage((byte) 10, lookupText(2092, 2), lookupText(3072, 3));

                // computeSlopeDeltas is expected to leave its result in targetX and targetY. The
                // first spawn point whose result lies inside 0 to mapSize-1 on both axes, on a
                // layer-0 cell with a negative value, becomes the cursor, and the loop stops
                // there.
                for (int j = 0; j < spawnPointCount; j++) {
                    computeSlopeDeltas(spawnPoints[j][0], spawnPoints[j][1]);
                    if (targetX >= 0 && targetX < mapSize && targetY >= 0
                            && targetY < mapSize && getCell(targetX, targetY, 0) < 0) {
                        visitorTileX = targetX;
                        visitorTileY = targetY;
                        break;
                    }
                }

                resetCounters();
                // With messageDelay at 2, the update decrements it to 1 and then 0 on the next two
                // frames. The queued message can appear on the third frame.
                messageDelay = 2;
                markNextUnlocks();
            } else if (!selectPressed && !startingNewGame) {
                if (isOnFarm()) {
                    boolean noneStarted;
                    // noneStarted is true only when isNotGameOver is false and none of the 36
                    // questStates lies between 4 and 7. Only then is the bonus timer started
                    // before enterMap.
                    if (!isInArea()) {
                        noneStarted = true;
                        for (int j = 0; j < 36; j++) {
                            if (questStates[j] > 3 && questStates[j] < 8) {
                                noneStarted = false;
                                break;
                            }
                        }
                    } else {
                        noneStarted = false;
                    }
                    if (noneStarted) {
                        startHintCycle();
                    }
                    enterMap();
                } else {
                    enterMapFirstTime();
                }
            } else {
                // Extra or interior mode: input is forced on, state 9 is set, tutorialStep becomes
                // 17, and a ten-slot bubble array plus a player panel on sprites[84] are created
                // before setupTutorialStep. Dialog type 12 runs the same steps in update.
                allowInput = true;
                setState(9);
                setSpritesVisible(true);

                tutorialStep = 17;
                markerCount = 0;
                stepMarkers = new Menu[10];
                tutorialGuide = new Menu(sprites[84], 0, 0);
                tutorialGuide.setAnimation(1, -1);
                setupTutorialStep();

                if (startingNewGame) {
                    resetCounters();

                    // Only the first unit passing isType(2, 12) is hidden and loses its
                    // attachment. The break stops the scan there.
                    if (units != null) {
                        for (int j = 0; j < units.length; j++) {
                            if (units[j] != null && units[j].isType(2, 12)) {
                                units[j].markShown(false);
                                units[j].slot.stats = null;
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
                                visitorTileX = j;
                                visitorTileY = k;
                                j = -1;
                                break;
                            }
                        }
                    }
                }
            }

            setInputLocked(true);

            tapMarker = new Menu(sprites[8], 0, 0);

            new Menu(sprites[15], 0, 0);
            // dirtySprites, dirtyFrames, dirtyX and dirtyY are rebuilt as parallel 40-slot arrays
            // on every enter.
            resetSpriteQueue();
            GameCanvas.dirtySprites = new Sprite[40];
            GameCanvas.dirtyFrames = new short[40];
            GameCanvas.dirtyX = new short[40];
            GameCanvas.dirtyY = new short[40];

            // Without input the state is moved to 2 here. The input path already chose state 13 or
            // 9 above.
            if (!allowInput) {
                setState(2);
            }

            // The sound started on entry depends on isNotGameOver: 2 when it is true, 0 otherwise.
            if (isInArea()) {
                playSound(2, 1);
            } else {
                playSound(0, 1);
            }

            (farmer = units[0]).setMoveStep(-1);
            // Just before this line releasedUnitId was pointed at unit 0 with its action cleared to
            // -1. Update calls releasedUnitId.update every frame unless the unit reports it is
            // stopped.
            GameCanvas.dirDown = false;
            // requestSave runs only when turnEnded is still false, which at this point means
            // currentArea was 1.
            if (!GameCanvas.turnEnded) {
                requestSave();
            }
            // audio uses the same sprites[84] as the player panel but shows animation 0 instead of
            // 1.
            activeMenu = new Menu(sprites[84], 0, 0);
            activeMenu.setAnimation(0, -1);
            // The camera is centred on unit 0 for currentArea values 1 and 5, and on the unit at
            // ownUnitIndex for 2, 3 and 4. Any other value leaves the camera where enterMap or the
            // earlier steps put it.
            if (GameCanvas.currentArea == 1 || GameCanvas.currentArea == 5) {
                centerOnUnit(units[0]);
                units[0].setAnim(0, 0, -1);
            } else if (GameCanvas.currentArea == 2 || GameCanvas.currentArea == 3
                    || GameCanvas.currentArea == 4) {
                units[0].setAnim(0, 0, -1);
                centerOnUnit(units[findFocusIndex()]);
            }

            // With currentArea 5, levels 4, 14, 20 and 24 whose building state is 2 or 3 queue a
            // dialog and load the stage layers. The activeQuest != -1 check keeps questStates
            // from being indexed with -1.
            if (GameCanvas.currentArea == 5) {
                boolean timedLevel = GameCanvas.activeQuest == 4 || GameCanvas.activeQuest == 14
                        || GameCanvas.activeQuest == 20 || GameCanvas.activeQuest == 24;
                boolean waiting = GameCanvas.activeQuest != -1
                        && (GameCanvas.questStates[GameCanvas.activeQuest] == 3 || GameCanvas.questStates[GameCanvas.activeQuest] == 2);
                if (waiting && timedLevel) {
                    GameCanvas.redrawWorld = true;
                    GameCanvas.messageDelay = 2;
                    storeSaveBuffers(GameCanvas.activeQuest);
                }
            }
            // Interior entry ends with selectPressed true and allowInput true. startingNewGame is then
            // cleared, so the interior branches above run only once per request.
            if (startingNewGame) {
                allowInput = false;
                selectPressed = true;
                allowInput = true;
            }

            startingNewGame = false;

            resetRound();
            edgeArrow = new Menu(sprites[8], 0, 0);
            edgeArrow.setAnimation(-1, -1);
            initMenus();
            updateLockFlags();

            // Pending building on the current level. Level 0 is excluded by the > 0 test, and the
            // level's column 21 must equal currentArea. State 2 becomes 1 and activeQuest is
            // cleared, and the early return skips restockQuestItems. States 5 and 6 become 4 and the
            // level item is spawned.
            if (GameCanvas.activeQuest > 0
                    && (GameCanvas.questStates[GameCanvas.activeQuest] == 2
                    || GameCanvas.questStates[GameCanvas.activeQuest] == 5 || GameCanvas.questStates[GameCanvas.activeQuest] == 6)
                    && GameCanvas.currentArea == GameCanvas.questTable[GameCanvas.activeQuest][21]) {
                if (GameCanvas.questStates[GameCanvas.activeQuest] == 2) {
                    GameCanvas.questStates[GameCanvas.activeQuest] = 1;
                    GameCanvas.activeQuest = -1;
                    return;
                }
                GameCanvas.questStates[GameCanvas.activeQuest] = 4;
                restockQuestItems(GameCanvas.activeQuest);
            }
            return;
        }
        // Update stage, run once per frame. Options pages and open dialogs are handled first and
        // may return early. Then come world timers, quest state, camera scroll, phase logic and
        // finally the Config layer update.
        if (state == 1) {
            if (GameCanvas.justResumed) {
                GameCanvas.redrawWorld = true;
            }
            // Options menu. Each page uses the same touch pattern. A hit stores pressedItem
            // and calls beginNest if adsAvailable is set. Later frames call decrementNest until
            // isTopLevel reports true, and only then does endNest run and the item act, once.
            if (playMode == 1) {
                switch (GameCanvas.pauseMenuPage) {
                    case 1: {
                        updateMarquees();
                        if (isNested()) {
                            decrementNest();
                            if (isTopLevel()) {
                                endNest();
                                // When hasSupportRow is false the stored item moves up by one, so a
                                // press on row 0 acts as item 1. Item 0 runs only when hasSupportRow
                                // is set.
                                if (!GameCanvas.hasSupportRow) {
                                    GameCanvas.pressedItem++;
                                }

                                // Item 0 reads the URL-SUPPORT application property and hands it
                                // to platformRequest. Any exception is swallowed so the menu
                                // carries on.
                                if (GameCanvas.pressedItem == 0) {
                                    try {
                                        String supportUrl = GloftFARM.instance
                                                .getAppProperty("URL-SUPPORT");
                                        GloftFARM.instance
                                                .platformRequest(supportUrl);
                                    } catch (Exception e) {
                                        // silent fail
                                    }
                                }
                                // Item 1 leaves the menu. It restores the state saved in
                                // previousMode, re-enables drawing unless playMode is 14, clears
                                // modalOpen and justResumed, and restarts sound 12.
                                if (GameCanvas.pressedItem == 1) {
                                    setState(previousMode);
                                    if (playMode != 14) {
                                        showToolbar();
                                    }
                                    GameCanvas.modalOpen = false;
                                    GameCanvas.justResumed = false;
                                    stopSoundLogged();
                                    playSound(12, 1);
                                }
                                if (GameCanvas.pressedItem == 2) {
                                    // Item 2 flips soundOn inside the condition. The new
                                    // value true starts sound 0, and false stops sound.
                                    if (GameCanvas.soundOn = !GameCanvas.soundOn) {
                                        playSound(0, 1);
                                    } else {
                                        stopSoundLogged();
                                    }
                                }
                                // Item 3 flips musicOn inside the condition. The sound is
                                // restarted with 22 only when the new value is true.
                                if (GameCanvas.pressedItem == 3
                                        && (GameCanvas.musicOn = !GameCanvas.musicOn)) {
                                    stopSoundLogged();
                                    playSound(22, 1);
                                }
                                if (GameCanvas.pressedItem == 4) {
                                    setPhase(3);
                                    playSound(12, 1);
                                }
                                if (GameCanvas.pressedItem == 5) {
                                    setPhase(4);
                                    playSound(12, 1);
                                }
                                if (GameCanvas.pressedItem == 6) {
                                    setPhase(5);
                                    playSound(12, 1);
                                }
                                GameCanvas.pressedItem = -1;
                            }
                        } else {
                            // Row 5 scrolls down and row 4 scrolls up, each within 0 to
                            // menuRowCount-4, and neither selects anything. Any other hit selects hit
                            // plus helpPage. For example, with helpPage 2 a hit on row 1 selects
                            // item 3.
                            GameCanvas.pressedItem = -1;
                            int hit = findFirstHit(5, 0, 5);
                            if (hit != 5) {
                                if (hit == 4) {
                                    hit = -1;
                                    if (touchReleased && GameCanvas.menuScrollRow > 0) {
                                        GameCanvas.menuScrollRow--;
                                    }
                                }
                            } else {
                                hit = -1;
                                if (touchReleased && GameCanvas.menuScrollRow < (GameCanvas.menuRowCount - 4)) {
                                    GameCanvas.menuScrollRow++;
                                }
                            }
                            if (hit != -1) {
                                GameCanvas.pressedItem = (byte) (hit + GameCanvas.menuScrollRow);
                                if (touchReleased) {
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

                                // Item 20 raises helpPage up to 3, item 21 lowers it down to 1,
                                // and item 22 returns to page 1.
                                switch (GameCanvas.pressedItem) {
                                    case 20: {
                                        if (GameCanvas.helpPage < 3) {
                                            GameCanvas.helpPage++;
                                        }
                                        break;
                                    }
                                    case 21: {
                                        if (GameCanvas.helpPage > 1) {
                                            GameCanvas.helpPage--;
                                        }
                                        break;
                                    }
                                    case 22: {
                                        setPhase(1);
                                        break;
                                    }
                                }
                                GameCanvas.pressedItem = -1;
                            }
                        } else {
                            GameCanvas.pressedItem = -1;
                            // findHitIndex returns the item id itself (20 to 22), not a row, so no
                            // offset is added. The click sound plays at press time here, not at
                            // release.
                            int hit = findHitIndex(22, 20, 22);
                            if (hit != -1) {
                                GameCanvas.pressedItem = (byte) hit;
                                if (touchReleased) {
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
                        // Otherwise the else branch below overwrites pressedItem with -1 on
                        // the same frame.
                        if (GameCanvas.justResumed) {
                            GameCanvas.pressedItem = 8;
                            GameCanvas.justResumed = false;
                        }
                        if (isNested()) {
                            decrementNest();
                            if (isTopLevel()) {
                                endNest();
                                if (GameCanvas.pressedItem != -1) {
                                    playSound(12, 1);
                                }
                                // Item 7: when buttonLayout is 4 it opens screen 6. Otherwise it
                                // opens the URL in label when moreGamesEnabled is set, or ends the
                                // MIDlet through destroyApp(true).
                                if (GameCanvas.pressedItem == 7) {
                                    GameCanvas.modalOpen = false;
                                    if (GameCanvas.pauseMenuPage == 4) {
                                        requestState(6, true, true);
                                    } else if (GameCanvas.moreGamesEnabled) {
                                        openUrl(GameCanvas.moreGamesUrl);
                                    } else {
                                        GloftFARM.instance.destroyApp(true);
                                    }
                                    GameCanvas.dirLeft = false;
                                } else if (GameCanvas.pressedItem == 8) {
                                    if (GameCanvas.pauseMenuPage == 4 || !GameCanvas.moreGamesEnabled) {
                                        setPhase(1);
                                    } else {
                                        GloftFARM.instance.destroyApp(true);
                                    }
                                }
                                GameCanvas.pressedItem = -1;
                            }
                        } else {
                            GameCanvas.pressedItem = -1;
                            // Hits 0 and 1 on this page map to items 7 and 8.
                            int hit = findFirstHit(6, 0, 2);
                            if (hit != -1) {
                                GameCanvas.pressedItem = (byte) (hit + 7);
                                if (touchReleased) {
                                    beginNest();
                                }
                            }
                        }
                        break;
                }
                // Every options page ends by clearing touch, clamping the camera and stopping any
                // camera scroll, then returns, so the world does not advance while phase is 1.
                resetTouchState();
                clampCameraToMap();
                GameCanvas.cameraDragging = false;
                GameCanvas.cameraScrolling = false;
                return;
            }
            // A dialog is open. Dialog types other than 8, 13 and 7 use button group 8, and those
            // three use group 21. Each group has a one-button path and a two-button path, chosen
            // by buttonLayout.
            if (GameCanvas.dialogOpen) {
                if (GameCanvas.dialogType != 8 && GameCanvas.dialogType != 13 && GameCanvas.dialogType != 7) {
                    updateLayoutAnimations(8);
                    if (GameCanvas.buttonLayout == 1) {
                        if (isNested()) {
                            decrementNest();
                            if (isTopLevel()) {
                                endNest();
                                clearSelection();
                                resetDialog();
                                playSound(12, 1);
                            }
                        } else {
                            GameCanvas.dialogPressed = 0;
                            // For dialog types 8, 5 and 16 the single button accepts a press only
                            // once messageFrames has reached pendingXp(8, 2, 14). Other types accept
                            // it immediately.
                            if (checkHit(8, 21)) {
                                if ((GameCanvas.dialogType != 8 && GameCanvas.dialogType != 5 && GameCanvas.dialogType != 16)
                                        || getFrameValue(8, 2, 14) <= GameCanvas.messageFrames) {
                                    GameCanvas.dialogChoice = 1;
                                    GameCanvas.dialogPressed = 1;
                                    if (touchReleased) {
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
                            resetDialog();
                            playSound(12, 1);
                        }
                    } else {
                        GameCanvas.dialogPressed = 0;
                        // Two-button group 8: a hit of 0 or 1 becomes choice 1 or 2 in dialogChoice and
                        // dialogPressed.
                        int hit = findFirstHit(8, 23, 24);
                        if (hit != -1) {
                            if ((GameCanvas.dialogType != 8 && GameCanvas.dialogType != 5 && GameCanvas.dialogType != 16)
                                    || getFrameValue(8, 2, 14) <= GameCanvas.messageFrames) {
                                GameCanvas.dialogChoice = (byte) (hit + 1);
                                GameCanvas.dialogPressed = (byte) (hit + 1);
                                if (touchReleased) {
                                    beginNest();
                                }
                            }
                        }
                    }
                } else {
                    updateLayoutAnimations(21);
                    if (GameCanvas.buttonLayout == 1) {
                        if (isNested()) {
                            decrementNest();
                            if (isTopLevel()) {
                                endNest();
                                clearSelection();
                                resetDialog();
                                // When the single button of a type-8 dialog completes on a level
                                // whose column 43 is not -1, that value is added as score and
                                // column 44 is passed to addXp.
                                if (GameCanvas.dialogType == 8
                                        && GameCanvas.questTable[GameCanvas.activeQuest][43] != -1) {
                                    addScore(GameCanvas.questTable[GameCanvas.activeQuest][43]);
                                    addXp(GameCanvas.questTable[GameCanvas.activeQuest][44]);
                                }
                                playSound(12, 1);
                            }
                        } else {
                            GameCanvas.dialogPressed = 0;
                            // In group 21 the text gate is a strict less-than, where group 8
                            // allows equality.
                            if (checkHit(21, 27) && getFrameValue(21, 27, 14) < GameCanvas.messageFrames) {
                                GameCanvas.dialogChoice = 1;
                                GameCanvas.dialogPressed = 1;
                                if (touchReleased) {
                                    beginNest();
                                }
                            }
                        }
                    } else if (isNested()) {
                        decrementNest();
                        if (isTopLevel()) {
                            endNest();
                            clearSelection();
                            resetDialog();
                            playSound(12, 1);
                        }
                    } else {
                        GameCanvas.dialogPressed = 0;
                        // Group 21 buttons are identified by id: 18 gives choice 1 and 21 gives
                        // choice 2, each only after its text width is below messageFrames.
                        int hit = findHitIndex(21, 18, 21);
                        if (hit == 18 && getFrameValue(21, 18, 14) < GameCanvas.messageFrames) {
                            GameCanvas.dialogChoice = 1;
                            GameCanvas.dialogPressed = 1;
                            if (touchReleased) {
                                beginNest();
                            }
                        } else if (hit == 21 && getFrameValue(21, 21, 14) < GameCanvas.messageFrames) {
                            GameCanvas.dialogChoice = 2;
                            GameCanvas.dialogPressed = 2;
                            if (touchReleased) {
                                beginNest();
                            }
                        }
                    }
                }
                resetTouchState();
                clampCameraToMap();
                GameCanvas.cameraDragging = false;
                GameCanvas.cameraScrolling = false;
                // The dialog counts as closed when dialogClosing is 1 and either button group
                // reports text wider than 1. Labels and dialogIcons are then released, and the
                // choice is moved into dialogAnswer.
                boolean hasText = getFrameValue(8, 0, 22) > 1 || getFrameValue(21, 0, 22) > 1;
                if (GameCanvas.dialogClosing == 1 && hasText) {
                    GameCanvas.dialogTitle = null;
                    GameCanvas.dialogMessage = null;
                    GameCanvas.iconCaption = null;
                    GameCanvas.dialogIcons = null;
                    GameCanvas.dialogAnswer = GameCanvas.dialogChoice;
                    GameCanvas.dialogChoice = 0;
                    GameCanvas.dialogPressed = 0;
                    if (GameCanvas.dialogType == 5) {
                        if (getTextFlags() != 0) {
                            finishDialog();
                        }
                    } else if (GameCanvas.dialogType == 8) {
                        if (getTextFlags() != 0) {
                            finishDialog();
                            // Closing a type-8 dialog on level 35 also queues message 4387 in a
                            // text box and freezes the screen in state 14.
                            if (GameCanvas.activeQuest == 35) {
                                GameCanvas.messageIds = new int[]{
                                        4387
                                };
                                loadTextBox();
                                setState(14);
                                hideToolbar();
                            }
                            if (isInArea()) {
                                if (GameCanvas.activeQuest == 26) {
                                    int unitIndex;
                                    setFocus(unitIndex = findUnit((byte) 9, 60));
                                    setSelection(unitIndex);
                                }
                                // The next level is checked against currentArea through column 21.
                                // With activeQuest 10, row 11 is read. With activeQuest -1,
                                // nextLevel is 0 and row 0 is read.
                                int nextLevel;
                                if ((nextLevel = GameCanvas.activeQuest + 1) >= 0
                                        && nextLevel < 36
                                        && GameCanvas.questTable[nextLevel][21] != GameCanvas.currentArea) {
                                    int unitIndex;
                                    setFocus(unitIndex = findUnit((byte) 9, 60));
                                    setSelection(unitIndex);
                                }
                            }
                            // A finished level is closed: building state 8, progressCount 0 and no
                            // current level. The bonus timer restarts when isGameOver holds.
                            if (isValidTask(activeQuest)) {
                                if (GameCanvas.questTable[GameCanvas.activeQuest][52] != -1) {
                                    showWarning();
                                }
                                GameCanvas.questStates[GameCanvas.activeQuest] = 8;
                                GameCanvas.timedGoalCount = 0;
                                GameCanvas.activeQuest = -1;
                                if (isOnFarm()) {
                                    startHintCycle();
                                }
                            }
                        }
                    } else if (GameCanvas.dialogType == 12) {
                        if (getTextFlags() != 0) {
                            GameCanvas.selectPressed = true;
                            GameCanvas.allowInput = false;
                            GameCanvas.allowInput = true;
                            GameCanvas.tutorialStep = 17;
                            setupTutorialStep();
                            setState(9);
                            finishDialog();
                        }
                    } else if (GameCanvas.dialogType == 21) {
                        if (getTextFlags() != 0) {
                            finishDialog();
                        }
                    } else if (GameCanvas.dialogType == 7) {
                        if (getTextFlags() != 0) {
                            finishDialog();
                        }
                        // Only a flags value of 1 clears the stage. level is re-read from
                        // activeQuest after clearStage, so the checks below see its value after
                        // that call.
                        if (getTextFlags() == 1) {
                            int level = GameCanvas.activeQuest;
                            if (level >= 0 && level < 36) {
                                acceptQuest(level);
                            }
                            if (isValidTask(level = GameCanvas.activeQuest)) {
                                // On level 1 with currentArea 2, the first unit with type 3, kind
                                // 5 and variant 6 becomes pointerUnit. A pointer is placed at
                                // its screen position, which is its pixel position minus the
                                // camera.
                                if (level == 1 && GameCanvas.currentArea == 2) {
                                    for (int j = 0; j < GameCanvas.units.length; j++) {
                                        if (GameCanvas.units[j] != null
                                                && GameCanvas.units[j].type == 3
                                                && GameCanvas.units[j].kind == 5
                                                && GameCanvas.units[j].buildState.stage == 6) {
                                            GameCanvas.pointerUnit = j;
                                            createPointer(GameCanvas.units[j].pixelX
                                                    - GameCanvas.viewX,
                                                    GameCanvas.units[j].pixelY
                                                    - GameCanvas.viewY);
                                            break;
                                        }
                                    }
                                }
                                // On level 5, when it belongs to the current currentArea, every
                                // unit passing isType(2, 12) with stage 3 or more gets status 5.
                                boolean onOwnMap = GameCanvas.activeQuest == 5
                                        && GameCanvas.currentArea == GameCanvas.questTable[GameCanvas.activeQuest][21];
                                if (onOwnMap) {
                                    for (int j = 0; j < GameCanvas.units.length; j++) {
                                        if (GameCanvas.units[j] != null
                                                && GameCanvas.units[j].isType(2, 12)
                                                && GameCanvas.units[j].slot.level >= 3) {
                                            GameCanvas.units[j].setFlagsByte((byte) 5);
                                        }
                                    }
                                }
                                if (GameCanvas.currentArea == 5) {
                                    boolean isLevel14 = GameCanvas.activeQuest == 14;
                                    // The timer bound is column 7 of questTimeTable's row for id 20
                                    // times 60000. A column value of 3 gives 180000, and every
                                    // type-6 kind-20 unit on level 14 gets a random timer within
                                    // that range.
                                    int timerMax = GameCanvas.treeTable[findTreeRow(20)][7] * 60000;
                                    if (isLevel14) {
                                        for (int j = 0; j < GameCanvas.units.length; j++) {
                                            if (GameCanvas.units[j] != null
                                                    && GameCanvas.units[j].type == 6
                                                    && GameCanvas.units[j].kind == 20) {
                                                GameCanvas.units[j].setCycleTimer(randomRange(0, timerMax));
                                            }
                                        }
                                    }
                                }
                                // Column 62 of the level picks the camera move after the dialog: 0
                                // centres on unit 0's pointer, 1 scrolls to markerCol/markerRow, and
                                // any other value leaves the camera alone.
                                if (GameCanvas.questTable[level][62] == 0) {
                                    centerCameraOnPointer(GameCanvas.units[0]);
                                } else if (GameCanvas.questTable[level][62] == 1) {
                                    startCameraScroll(GameCanvas.scrollStartX, GameCanvas.scrollStartY);
                                }
                            }
                        }
                    }
                    // dirDown is set by the phase-2 dialogs below. With currentArea 2 and an
                    // empty queue, screen 8 opens once and the flag is cleared.
                    if (getTextFlags() != 0 && GameCanvas.dirDown && GameCanvas.currentArea == 2
                            && isQueueEmpty()) {
                        requestState(8, true, true);
                        GameCanvas.dirDown = false;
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
                // Bubbles and the player panel advance by frameMillis before the flag test, so
                // with input enabled they keep animating while paused. The labelled break then
                // skips the remaining panel updates.
                if (allowInput) {
                    if (GameCanvas.stepMarkers != null) {
                        for (int j = 0; j < GameCanvas.stepMarkers.length; j++) {
                            if (GameCanvas.stepMarkers[j] != null) {
                                GameCanvas.stepMarkers[j].update(GameCanvas.frameMillis);
                            }
                        }
                    }

                    if (GameCanvas.tutorialGuide != null) {
                        GameCanvas.tutorialGuide.update(GameCanvas.frameMillis);
                    }

                    if (modalOpen) {
                        break updateBlock;
                    }
                }
                if (!modalOpen) {
                    if (!farmer.isFrozen()) {
                        farmer.animate(frameMillis);
                    }
                    if (GameCanvas.focusCursor != null) {
                        GameCanvas.focusCursor.update(frameMillis);
                    }
                    if (GameCanvas.activeMenu != null) {
                        GameCanvas.activeMenu.update(frameMillis);
                    }
                    if (GameCanvas.focusCursor != null) {
                        GameCanvas.focusCursor.update(frameMillis);
                    }
                    if (GameCanvas.edgeArrow != null) {
                        GameCanvas.edgeArrow.update(frameMillis);
                    }
                    if (GameCanvas.guidePointer != null) {
                        GameCanvas.guidePointer.update(frameMillis);
                    }
                }
            }
            // Levels 7, 21 and 32 are the same three levels that get the goal1Count target check
            // in the quest code below.
            restockQuestItems(7);
            restockQuestItems(21);
            restockQuestItems(32);
            // Removing the leaving unit. Both paths clear its layer-0 cell only when that cell
            // holds the unit's id or a negative value, so a tile taken by another unit is kept.
            // loadSetupDone must come with a valid visitorSlot, because that slot is dereferenced
            // here.
            if (questGiverLeaving && GameCanvas.currentArea == 1) {
                if (!units[visitorSlot].isMoveActive()) {
                    int tileX = GameCanvas.units[visitorSlot].tileX;
                    int tileY = GameCanvas.units[visitorSlot].tileY;
                    short cell;
                    if ((cell = getCell(tileX, tileY, 0)) == GameCanvas.units[visitorSlot].tableIndex || cell < 0) {
                        setTile(tileX, tileY, -1, 0);
                    }
                    GameCanvas.units[visitorSlot] = null;
                    visitorSlot = -1;
                    questGiverLeaving = false;
                    unlockCamera();
                } else if (!units[visitorSlot].isOnScreen()) {
                    // A unit still moving frees the cell at its current path step, decoded with
                    // pathX and pathY. Without a path, its own tile is freed unless layer 1 holds
                    // 1 there.
                    if (GameCanvas.units[visitorSlot].moveState.path != null) {
                        int tileX = indexToX(GameCanvas.units[visitorSlot].moveState.path[GameCanvas.units[visitorSlot].moveState.pathIndex]);
                        int tileY = indexToY(GameCanvas.units[visitorSlot].moveState.path[GameCanvas.units[visitorSlot].moveState.pathIndex]);
                        short cell;
                        if ((cell = getCell(tileX, tileY, 0)) == GameCanvas.units[visitorSlot].tableIndex || cell < 0) {
                            setTile(tileX, tileY, -1, 0);
                        }
                    } else if (getCell(GameCanvas.units[visitorSlot].tileX, GameCanvas.units[visitorSlot].tileY, 1) != 1) {
                        setTile(GameCanvas.units[visitorSlot].tileX, GameCanvas.units[visitorSlot].tileY, -1, 0);
                    }
                    GameCanvas.units[visitorSlot] = null;
                    GameCanvas.visitorSlot = -1;
                    GameCanvas.questGiverLeaving = false;
                    unlockCamera();
                }
            }
            // The quest timer advances by frameMillis only while the level is in state 4, has a
            // limit in column 41 and belongs to the currentArea.
            if (!GameCanvas.modalOpen && GameCanvas.activeQuest != -1
                    && GameCanvas.questStates[GameCanvas.activeQuest] == 4
                    && GameCanvas.questTable[GameCanvas.activeQuest][41] != -1
                    && GameCanvas.currentArea == GameCanvas.questTable[GameCanvas.activeQuest][21]) {
                int level = GameCanvas.activeQuest;
                GameCanvas.questElapsed[level] += GameCanvas.frameMillis;
            }
            if (!GameCanvas.modalOpen && GameCanvas.activeQuest != -1) {
                int level = GameCanvas.activeQuest;
                if (GameCanvas.questStates[level] == 4
                        && GameCanvas.questTable[level][41] != -1) {
                    boolean timedQuest = (level == 4 || level == 14
                            || level == 20 || level == 24
                            || level == 29 || level == 35);
                    // The limit is column 41 times 60000, so a value of 5 expires at 300000. Timed
                    // quests (levels 4, 14, 20, 24, 29, 35) skip this check and use the progress
                    // count below.
                    if (GameCanvas.questElapsed[level] > GameCanvas.questTable[level][41] * 60000
                            && !timedQuest) {
                        // On expiry, levels other than 7, 21 and 32 go to state 7. Those three go
                        // to state 5 with a summary when goal1Count is still below the column-27
                        // target, and to 7 otherwise.
                        if (level != 7 && level != 21 && level != 32) {
                            GameCanvas.questStates[level] = 7;
                            askRetryQuest();
                        } else if (GameCanvas.goal1Count[level] < GameCanvas.questTable[level][27]) {
                            GameCanvas.questStates[level] = 5;
                            if (GameCanvas.questTable[level][12] != -1) {
                                // Entries whose unitKinds is 2 to 5 are removed. j steps back
                                // after each removal so the same position is checked again, and
                                // queueTail is re-read on every pass.
                                for (int j = 0; j < queueCount(); j++) {
                                    int slot = toSlot(j);
                                    if (GameCanvas.effectTimers[slot] == 2
                                            || GameCanvas.effectTimers[slot] == 3
                                            || GameCanvas.effectTimers[slot] == 4
                                            || GameCanvas.effectTimers[slot] == 5) {
                                        removeEntry(slot);
                                        j--;
                                    }
                                }
                            }
                            finishStep(level);
                        } else {
                            GameCanvas.questStates[level] = 7;
                            askRetryQuest();
                        }
                    }
                    if (timedQuest) {
                        short baseTime = GameCanvas.questTimeTable[0][1];
                        int elapsed = GameCanvas.questElapsed[level];
                        if (level != 4 && level != 20 && level != 24) {
                            if (level == 14) {
                                if (elapsed < 0) {
                                    elapsed = 0;
                                }
                                // Level 14 counts whole periods of (stat 8 + base + 4) × 1000.
                                // With base 10, stat 6 and elapsed 65000, the divisor is 20000 and
                                // progressCount is 3.
                                GameCanvas.timedGoalCount = elapsed / ((GameCanvas.questTimeTable[8][1] + baseTime + 4) * 1000);
                            } else if (level == 29) {
                                if (elapsed < 0) {
                                    elapsed = 0;
                                }
                                // Level 29 divisor: (stat 6 + base) × 1000, plus half of base ×
                                // 1000, plus 40000. With base 10 and stat 6 at 5 this is 15000 +
                                // 5000 + 40000 = 60000.
                                GameCanvas.timedGoalCount = elapsed / ((GameCanvas.questTimeTable[6][1] + baseTime) * 1000
                                        + (baseTime * 1000 >> 1) + 40000);
                            } else if (level == 35) {
                                if (elapsed < 0) {
                                    elapsed = 0;
                                }
                                GameCanvas.timedGoalCount = elapsed / ((GameCanvas.questTimeTable[4][1] + baseTime + 5) * 1000);
                            }
                        } else {
                            // Levels 4, 20 and 24 first subtract the stat-1 and stat-2 shares,
                            // each multiplied by the column-27 target, and four times the item
                            // time (the << 2). The rest, clamped at 0, is divided by (stat 3 +
                            // base) × 1000.
                            int remaining = GameCanvas.questElapsed[level]
                                    - GameCanvas.questTimeTable[1][1] * 1000 * GameCanvas.questTable[level][27]
                                    - GameCanvas.questTimeTable[2][1] * 1000 * GameCanvas.questTable[level][27]
                                    - (GameCanvas.cropTable[GameCanvas.questTable[level][26]][2] * 1000 << 2);
                            if (remaining < 0) {
                                remaining = 0;
                            }
                            GameCanvas.timedGoalCount = remaining / ((GameCanvas.questTimeTable[3][1] + baseTime) * 1000);
                        }
                        // Going past the column-27 target ends the timed quest in state 7.
                        if (GameCanvas.timedGoalCount > GameCanvas.questTable[level][27]) {
                            GameCanvas.questStates[level] = 7;
                            askRetryQuest();
                        }
                    }
                }
            }
            if (!GameCanvas.modalOpen && GameCanvas.activeQuest != -1) {
                int level = GameCanvas.activeQuest;
                // Levels 7, 21 and 32 with column 61 equal to 4 end in state 7 as soon as
                // goal1Count reaches the target, without waiting for the timer.
                if (GameCanvas.questStates[level] == 4
                        && GameCanvas.questTable[level][61] == 4
                        && (level == 7 || level == 21 || level == 32)
                        && GameCanvas.goal1Count[level] >= GameCanvas.questTable[level][27]) {
                    GameCanvas.questStates[level] = 7;
                    askRetryQuest();
                }
            }
            // A queued message is shown, and leaves the queue, only when no dialog is open, the
            // game is not paused, the queue has entries and phase is not 14. While messageDelay is
            // above 0 the frame only counts it down.
            if (GameCanvas.dialogOpen || GameCanvas.messageDelay <= 0) {
                if (!(GameCanvas.modalOpen || GameCanvas.dialogOpen || isQueueEmpty() || playMode == 14)) {
                    showMessage(
                            GameCanvas.queuedTypes[GameCanvas.queueHead],
                            GameCanvas.messageTitles[GameCanvas.queueHead],
                            GameCanvas.queuedMessages[GameCanvas.queueHead],
                            GameCanvas.queuedIds[GameCanvas.queueHead]);
                    dequeueMessage();
                }
            } else {
                GameCanvas.messageDelay--;
            }
            checkTasks();

            // Type-4 units animate only while not paused.
            if (!modalOpen) {
                for (int j = 0; j < units.length; j++) {
                    if (units[j] != null && units[j].type == 4) {
                        units[j].updateMove();
                    }
                }
            }
            // Camera scroll: the camera moves by scrollStepX and scrollStepY before waypointIndex is tested.
            // Starting from waypointIndex 0 with scrollToY 3, the camera moves four times and the
            // scroll stops on the fourth frame.
            if (cameraScrolling && !modalOpen) {
                viewX += scrollStepX;
                viewY += scrollStepY;

                if (++scrollStepIndex > scrollStepCount) {
                    cameraScrolling = false;
                    if (cameraLocked) {
                        cameraLocked = false;
                    }
                }
                updateEffects();
            }

            processEvents();

            // Menu update choice: currentArea 1 uses the main menu. The current level on its own
            // map with activeTool 2 uses updateAreaToolbar, and everything else uses updateStorageToolbar. Paint
            // makes the same three-way choice.
            if (currentArea == 1) {
                updateFarmToolbar();
            } else if (activeQuest != -1
                    && questTable[activeQuest][21] == currentArea && activeTool == 2) {
                updateAreaToolbar();
            } else {
                updateStorageToolbar();
            }

            // While the pointer is down, a valid drag start and a non-negative pressY give
            // pressArea 0 when a toolbarCode is pending and 1 otherwise. Without them pressArea is -1.
            // The value persists after release.
            if (GameCanvas.touchPressed && !modalOpen) {
                if (GameCanvas.pressX >= 0 && GameCanvas.pressY >= 0) {
                    if (toolbarCode != -1) {
                        pressArea = 0;
                    } else {
                        pressArea = 1;
                        markAdvance();
                    }
                } else {
                    pressArea = -1;
                }
            }
            if (GameCanvas.pressArea == 0 && !modalOpen) {
                clampCameraToMap();

                if (allowInput) {
                    processSubState();
                } else {
                    processState();
                }
            }
            if (actionRingOpen && ringSizeStep != 0 && !modalOpen) {
                // With ringSize 30 and cooldown 5 the sum 35 is clamped to 33 and the slide
                // stops. A negative cooldown moves it down instead, and once below 6 the ring is
                // closed and reset.
                if ((ringSize += ringSizeStep) >= 33) {
                    ringSize = 33;
                    ringSizeStep = 0;
                }
                if (ringSize < 6) {
                    resetActionMenu();
                }
            }

            switch (playMode) {
                default:
                    break;
                case 2:
                    // Phase 2 with a dialog open. A flags value of 1 runs the action tied to
                    // dialogType. Any nonzero value then closes the notice, and type 32 closes it
                    // on its own path.
                    if (dialogOpen) {
                        markerDragging = false;
                        int textFlags;
                        if ((textFlags = getTextFlags()) == 1) {
                            // Type 3 removes the active unit. Type-2 units are priced at 5 when
                            // withered, else table B column 4 times stage. Type-1 units use table
                            // C column 3, and type-6 units use questTimeTable column 3. That value then
                            // goes to queueCoins.
                            if (dialogType == 3) {
                                int value = 0;
                                if (units[actionUnitId].type == 2) {
                                    if (units[actionUnitId].isLastStage()) {
                                        value = 5;
                                    } else {
                                        value = animalStat(units[actionUnitId].kind, 4)
                                                * units[actionUnitId].slot.level;
                                    }
                                    tickAchievement(2);
                                } else if (units[actionUnitId].type == 1) {
                                    value = buildingStat(units[actionUnitId].kind, 3);
                                    if (isLinkedBuilding(units[actionUnitId].kind)) {
                                        balance(actionUnitId);
                                    } else if (isShelterKind(
                                            units[actionUnitId].kind)) {
                                        int removed = actionUnitId;
                                        int removedOrder = units[removed].getRank();
                                        // When more than one unit shares the removed unit's kind,
                                        // higher orders shift down by one. With orders 1, 2 and 3
                                        // and order 2 removed, order 3 becomes 2.
                                        if (countOfKind(units[removed].kind) > 1) {
                                            for (int j = 0; j < units.length; j++) {
                                                if (units[j] != null
                                                        && units[j].kind == units[removed].kind
                                                        && units[j].getRank() > removedOrder) {
                                                    units[j].setRank(units[j].getRank() - 1);
                                                }
                                            }
                                        }
                                    }
                                } else if (units[actionUnitId].type == 6) {
                                    value = GameCanvas.treeTable[findTreeRow(units[actionUnitId].kind)][3];
                                    if (isLinkedTree(units[actionUnitId].kind)) {
                                        unlinkFromBuilding(units[actionUnitId].kind);
                                    }
                                    tickAchievement(5);
                                }
                                queueCoins(value, units[actionUnitId]);
                                playSound(21, 1);
                                if (units[actionUnitId].type == 6) {
                                    drawUnitBodies(actionUnitId);
                                } else if (units[actionUnitId].type == 1) {
                                    drawUnitParts(actionUnitId);
                                }
                                triggerStep(11, units[actionUnitId], 15);
                                // The unit is removed last, after queueCoins, the draw calls and
                                // triggerStep have read it.
                                removeUnit(units[actionUnitId].tableIndex);
                            } else if (dialogType == 6) {
                                // Dialogs 6, 11, 23, 24 and 25 open screens 10, 8, 11, 12 and 13
                                // respectively when the queue is empty and isLevelUpPending fails.
                                // All except 6 otherwise set dirDown.
                                if (isQueueEmpty() && !isLevelUpPending()) {
                                    requestState(10, true, true);
                                }
                                initMenus();
                            } else if (dialogType == 11) {
                                if (gameState == 11 && activeQuest == 17 && units != null) {
                                    int onGestures = 0;
                                    for (int j = 0; j < units.length; j++) {
                                        if (units[j] != null) {
                                            if (units[j].kind == 5) {
                                                // The gesture cells are walked from index 0 with
                                                // nextIndex2 until markedTileEnd is reached. Each
                                                // kind-5 unit standing on one is counted once, and
                                                // the count goes into goal1Count[17].
                                                for (int g = 0; g != markedTileEnd; g = nextHistoryIndex(g)) {
                                                    if (units[j].tileX == markedTileX[g]
                                                            && units[j].tileY == markedTileY[g]) {
                                                        onGestures++;
                                                        break;
                                                    }
                                                }
                                            }
                                            goal1Count[17] = onGestures;
                                        }
                                    }
                                }
                                if (isQueueEmpty() && !isLevelUpPending()) {
                                    requestState(8, true, true);
                                    dirDown = false;
                                } else {
                                    dirDown = true;
                                }
                                initMenus();
                            } else if (dialogType == 23) {
                                if (isQueueEmpty() && !isLevelUpPending()) {
                                    requestState(11, true, true);
                                    dirDown = false;
                                } else {
                                    dirDown = true;
                                }
                                initMenus();
                                updateLockFlags();
                            } else if (dialogType == 24) {
                                if (isQueueEmpty() && !isLevelUpPending()) {
                                    requestState(12, true, true);
                                    dirDown = false;
                                } else {
                                    dirDown = true;
                                }
                                initMenus();
                            } else if (dialogType == 27) {
                                // no-op
                            } else if (dialogType == 25) {
                                if (isQueueEmpty() && !isLevelUpPending()) {
                                    requestState(13, true, true);
                                    dirDown = false;
                                } else {
                                    dirDown = true;
                                }
                                initMenus();
                            } else if (dialogType == 15) {
                                int cost;
                                // The cost is half the unit's value, rounded down by the shift, so
                                // a value of 25 costs 12. If canAfford fails, the unit is not
                                // restored and a build error is shown.
                                if (canAfford(cost = units[actionUnitId].unitValue() >> 1)) {
                                    units[actionUnitId].resetStage();
                                    chargeCoins(cost, units[actionUnitId]);
                                    playSound(33, 1);
                                } else {
                                    showNoMoney();
                                }
                            } else if (dialogType == 16) {
                                // Type 16 closes the level like a finished type-8 dialog unless
                                // column 42 is set, in which case flushLog runs instead.
                                if (isValidTask(activeQuest)) {
                                    if (questTable[activeQuest][42] != -1) {
                                        showQuestDone();
                                    } else {
                                        questStates[activeQuest] = 8;
                                        timedGoalCount = 0;
                                        activeQuest = -1;
                                        if (isOnFarm()) {
                                            startHintCycle();
                                        }
                                    }
                                }
                            } else if (dialogType == 19) {
                                // Type 19 restarts the quest. The four cell counters and the timer
                                // are zeroed and the building goes back to state 4. currentArea
                                // values 2 to 5 set the same level mode and open screen 8, and
                                // other values open no screen.
                                doubleShot = true;
                                GameCanvas.goal1Count[activeQuest] = 0;
                                GameCanvas.goal2Count[activeQuest] = 0;
                                GameCanvas.goal3Count[activeQuest] = 0;
                                GameCanvas.goal4Count[activeQuest] = 0;
                                GameCanvas.questElapsed[activeQuest] = 0;
                                GameCanvas.questStates[activeQuest] = 4;
                                switch (currentArea) {
                                    case 2:
                                        clearStageFlags(2);
                                        requestState(8, true, true);
                                        break;
                                    case 3:
                                        clearStageFlags(3);
                                        requestState(8, true, true);
                                        break;
                                    case 4:
                                        clearStageFlags(4);
                                        requestState(8, true, true);
                                        break;
                                    case 5:
                                        clearStageFlags(5);
                                        requestState(8, true, true);
                                        break;
                                }
                            } else if (dialogType == 32) {
                                finishDialog();
                                checkTasks();
                                forceNextQuest = true;
                            }
                        } else if (textFlags == 2) {
                            // For type 32, choice 1 already showed the notice above and choice 2
                            // shows it here, so the generic close below skips that type.
                            if (dialogType == 32) {
                                finishDialog();
                            }
                        }
                        if (textFlags != 0) {
                            if (dialogType != 32) {
                                finishDialog();
                            }
                        }
                    } else {
                        updatePlayPhase();
                    }
                    break;
                case 3:
                    updateShop();
                    break;
                case 4:
                    units[0].setMoveStep(-1);
                    if (dialogOpen) {
                        if (getTextFlags() != 0) {
                            finishDialog();
                        }
                    } else {
                        updateInput();
                    }
                    break;
                case 7:
                    updateStorage();
                    break;
                // Phase 8: a dialog of type 2 for a picked unit ends with step 16 on choice 1. On
                // level 17 in state 4 with currentArea 3, step 17 keeps the unit. Otherwise the
                // unit is removed, and the break skips tap handling.
                case 8:
                    if (dialogOpen && dialogType == 2 && pickUpUnitId > 0
                            && GameCanvas.units[pickUpUnitId] != null) {
                        if (getTextFlags() == 1) {
                            triggerStep(16, GameCanvas.units[pickUpUnitId], 18);
                            if (activeQuest == 17
                                    && questStates[activeQuest] == 4
                                    && currentArea == 3) {
                                triggerStep(17, GameCanvas.units[pickUpUnitId], 18);
                            } else {
                                removePlot(pickUpUnitId);
                                removePlot(pickUpUnitId);
                            }
                            playSound(16, 1);
                        }
                        if (getTextFlags() != 0) {
                            finishDialog();
                        }
                        break;
                    }
                    if (!modalOpen) {
                        if (1 == GameCanvas.pressArea) {
                            markAdvance();
                        }
                        updateTurnFlags();
                        // The unit under the pointer is looked up in world coordinates (screen
                        // corner plus camera). A tap selects only when the unit found at release
                        // equals the one found at press and its index is above 0. touchDragged cancels
                        // the press.
                        if (GameCanvas.touchPressed) {
                            GameCanvas.pressedUnitId = findPlotAt(
                                    GameCanvas.pointerX + GameCanvas.viewX,
                                    GameCanvas.pointerY + GameCanvas.viewY);
                        }
                        if (GameCanvas.touchDragged) {
                            GameCanvas.pressedUnitId = -1;
                        }
                        if (GameCanvas.touchReleased
                                && (GameCanvas.releasedUnitId = findPlotAt(
                                        GameCanvas.pointerX + GameCanvas.viewX,
                                        GameCanvas.pointerY + GameCanvas.viewY)) == GameCanvas.pressedUnitId
                                && GameCanvas.pressedUnitId > 0) {
                            GameCanvas.pickUpUnitId = GameCanvas.releasedUnitId;
                            // An unqueued pick shows the action menu, except on level 16 with
                            // currentArea 3, where the unit is removed at once.
                            if (!isQueued(GameCanvas.releasedUnitId)) {
                                if (activeQuest == 16 && currentArea == 3) {
                                    triggerStep(16, GameCanvas.units[pickUpUnitId], 18);
                                    playSound(16, 1);
                                    removePlot(pickUpUnitId);
                                    removePlot(pickUpUnitId);
                                    break;
                                }
                                askPickUp();
                                break;
                            }
                            GameCanvas.pickUpUnitId = -1;
                        }
                    }
                    break;
                case 9:
                    updateTutorial();
                    break;
                case 13:
                    initMenus();
                    break;
                case 14:
                    updateStep();
                    break;
                case 15:
                case 16:
                    updateMenuInput();
                    break;
            }
            // The pending energy and score are flushed only when pendingXp is positive or lives is
            // nonzero, respectively.
            if (GameCanvas.pendingXp > 0) {
                flushPendingXp();
            }
            if (GameCanvas.pendingCoins != 0) {
                flushPendingCoins();
            }
            moveUnits();
            updateWalkMarker();
            updateTimer();
            updateMusicCycle();
            updateHintCycle();

            // Layer 0 follows the camera each frame. After 20 counted changes the layer is rebuilt
            // and the counter is reset. While Config reports unfinished work, a slice is processed
            // and the queue flushed every frame.
            TileLayers.setScroll(0, GameCanvas.viewX, GameCanvas.viewY);

            if (GameCanvas.dirtyCount >= 20) {
                TileLayers.clearBounds(0);
                GameCanvas.dirtyCount = 0;
            }
            TileLayers.refresh(0);
            TileLayers.markFrame();
            if (!TileLayers.hasDirtyRects()) {
                updateSlice();
                queueFlush();
            }
        } else {
            // Paint stage. Phase 1 draws only the options menu. Otherwise the world is drawn when
            // not paused or when a redraw was requested, then phase overlays, menus and an open
            // dialog go on top.
            if (state == 2) {
                if (playMode == 1) {
                    drawMenu();
                    return;
                }
                if (!modalOpen || redrawWorld) {
                    redrawWorld = false;
                    collectRenderLists();
                    TileLayers.paintLayers(graphics, 0, 0, 0);
                    renderUnits();
                    drawCoins();
                    drawLevelInfo();
                    // Selection arrows are drawn here under the world overlays only for tutorialStep
                    // values outside the listed set. States 6, 9, 11, 16, 3 and 2, 5, 13, 15 get
                    // them later with their own conditions.
                    if (allowInput && !dialogOpen
                            && GameCanvas.tutorialStep != 2
                            && GameCanvas.tutorialStep != 3
                            && GameCanvas.tutorialStep != 5
                            && GameCanvas.tutorialStep != 6
                            && GameCanvas.tutorialStep != 9
                            && GameCanvas.tutorialStep != 11
                            && GameCanvas.tutorialStep != 13
                            && GameCanvas.tutorialStep != 15
                            && GameCanvas.tutorialStep != 16) {
                        updateEffects();
                    }
                    if (coinPopupShown) {
                        drawCoinNumbers();
                    }
                    if (xpPopupShown) {
                        drawXpNumbers();
                    }
                    if (actionRingOpen) {
                        drawActorPanel();
                    }
                    drawWalkMarker();
                }

                switch (GameCanvas.playMode) {
                    default:
                        break;
                    case 2:
                        // Level 17 in state 4 with currentArea 3 marks every gesture cell with a 4
                        // by 4 arrow of style 2.
                        if (GameCanvas.activeQuest == 17
                                && questStates[GameCanvas.activeQuest] == 4
                                && currentArea == 3) {
                            int gestures = normalizedHistoryHead();
                            for (int j = 0; j < gestures; j++) {
                                int slot = historySlot(j);
                                drawFootprint(2, markedTileX[slot], markedTileY[slot], 4, 4);
                                drawCoins();
                            }
                        }

                        // When unit 0's cursorMode is 1, the cursor arrow uses style 1 if
                        // attackReady is set and style 0 otherwise.
                        if (1 == GameCanvas.units[0].moveState.step) {
                            if (attackReady) {
                                drawFootprint(1, markerCol, markerRow, 4, 4);
                            } else {
                                drawFootprint(0, markerCol, markerRow, 4, 4);
                            }
                            drawCoins();
                        }
                        break;
                    case 9:
                        drawTutorialOverlay();
                        break;
                    case 15:
                        drawAchievementList();
                        break;
                    case 14:
                        showText();
                        break;
                    case 3:
                        drawShop();
                        break;
                    case 7:
                        drawStorage();
                        break;
                    case 4:
                        // Placement preview: style 1 marks a blocked footprint and style 0 a free
                        // one. The unit is painted after the arrow, so it appears on top.
                        if (isBlocked(
                                units[actionUnitId].tileX,
                                units[actionUnitId].tileY,
                                units[actionUnitId].width,
                                units[actionUnitId].height)) {
                            drawFootprint(1,
                                    units[actionUnitId].tileX,
                                    units[actionUnitId].tileY,
                                    units[actionUnitId].width,
                                    units[actionUnitId].height);
                        } else {
                            drawFootprint(0,
                                    units[actionUnitId].tileX,
                                    units[actionUnitId].tileY,
                                    units[actionUnitId].width,
                                    units[actionUnitId].height);
                            drawCoins();
                        }
                        // Only a plot has the soil part under it (a building has no part 0).
                        if (units[actionUnitId].kind == 5)
                            units[actionUnitId].drawSoil();
                        units[actionUnitId].draw();
                        break;
                }

                if (allowInput && !dialogOpen) {
                    // These states keep redrawWorld set, so the world is redrawn on the next
                    // paint even while paused.
                    if (GameCanvas.tutorialStep == 6 || GameCanvas.tutorialStep == 9
                            || GameCanvas.tutorialStep == 11 || GameCanvas.tutorialStep == 16) {
                        GameCanvas.redrawWorld = true;
                        updateEffects();
                    }
                    if (GameCanvas.tutorialStep == 3 && !GameCanvas.markerDragging) {
                        updateEffects();
                    }
                }
                // The message (a tutorial step's text, or the timed tip in play) is drawn for all
                // states except 6. State 16 shows it only during phase 4.
                if (!dialogOpen && GameCanvas.tutorialStep != 6
                        && (GameCanvas.tutorialStep != 16 || playMode == 4)) {
                    drawMessage();
                }
                if (!GameCanvas.modalOpen && playMode != 7 && playMode != 3
                        && (!allowInput || playMode == 4 || GameCanvas.tutorialStep != 6 && GameCanvas.tutorialStep != 16)
                        && (!dialogOpen || dialogType != 5)) {
                    drawSelectionArrows();
                    drawMenuTop();
                }
                if (!GameCanvas.modalOpen && playMode != 7 && playMode != 3 && playMode != 10 && !dialogOpen) {
                    drawQuestProgress();
                }
                // This three-way choice is the same one update makes, so each toolbar drawn is the
                // one update drives.
                if (!dialogOpen) {
                    if (currentArea == 1 && playMode != 3) {
                        drawFarmToolbar();
                    } else if (activeQuest != -1
                            && questTable[GameCanvas.activeQuest][21] == currentArea
                            && activeTool == 2) {
                        drawAreaToolbar();
                    } else {
                        drawStorageToolbar();
                    }
                }
                if (!GameCanvas.modalOpen && GameCanvas.playMode != 7 && GameCanvas.playMode != 3 && !dialogOpen
                        && GameCanvas.toolbarVisible) {
                    updatePointer();
                }
                if (allowInput && !dialogOpen) {
                    if ((GameCanvas.tutorialStep == 2 && !GameCanvas.toolbarSliding)
                            || (GameCanvas.tutorialStep == 5 && !GameCanvas.toolbarSliding)
                            || (GameCanvas.tutorialStep == 13 && !GameCanvas.toolbarSliding)
                            || (GameCanvas.tutorialStep == 15 && !GameCanvas.toolbarSliding)) {
                        updateEffects();
                    }
                }
                // The dialog is drawn last so it covers everything, and it keeps redrawWorld set
                // so the world behind it is repainted on the next paint.
                if (dialogOpen) {
                    GameCanvas.redrawWorld = true;
                    drawDialog();
                }
                updateMarquees();
            } else if (state == 3) {
                if (activeQuest > 1 && !doubleShot) {
                    turnEnded = true;
                }
                if (questStates[0] > 3) {
                    settleAndStoreMap();
                }
                mainFont.lineGap = 4;
                selectedUnit = null;
                scratchBox = null;
                TileLayers.resetLayer(0);
                clearUnits();
                queueClear();
                muteSound();
                compactQueue();
                resetRound();
                units[0].moveState.step = -1;
                startingNewGame = false;
            }
        }
    }


    /**
     * Shows the optional end-of-level notice of the current level: column 52 holds its text id in
     * slot 4. It goes out as a one-button type-21 message, the type drawDialog marks with element
     * 26 and that the dialog code closes with no further action. Callers check column 52 and
     * activeQuest before the call.
     */
    private static void showWarning() {
        enqueueMessage((byte) 21, lookupText(2090, 2), lookupText(questTable[activeQuest][52], 4));
    }

    /**
     * Gives back the items of an active level in the current area. It uses the reward columns
     * acceptQuest uses (12 to 20, a type, id and speed triplet each, -1 in the first column skips
     * it) with the area from column 21 as the stored alpha. Items of areas 2 to 5 are the ones
     * taken back when such a level ends, so a level whose items are all gone gets them again;
     * while one of them is still stored nothing is added, which keeps repeated calls from
     * stacking copies.
     */
    private static void restockQuestItems(int level) {
        if (level < 0 || level >= 36 || questTable[level][12] == -1) {
            return;
        }
        int area = questTable[level][21];
        if (questStates[level] != 4 || area != currentArea || area < 2 || area > 5) {
            return;
        }
        for (int j = 0; j < queueCount(); j++) {
            int slot = toSlot(j);
            if (slot != -1 && effectTimers[slot] == area) {
                return;
            }
        }
        pushEntry(questTable[level][12], questTable[level][13], 0, questTable[level][14], area);
        if (questTable[level][15] != -1) {
            pushEntry(questTable[level][15], questTable[level][16], 0, questTable[level][17], area);
        }
        if (questTable[level][18] != -1) {
            pushEntry(questTable[level][18], questTable[level][19], 0, questTable[level][20], area);
        }
    }

    /**
     * Draws the two sprites[84] panels that update advances every frame and nothing else draws:
     * tutorialGuide, which exists only while the tutorial runs (initMenus makes it, the tutorial's
     * last step drops it), and activeMenu, made on every enter. Both stay at the position they
     * were made with.
     */
    private static void drawMenuTop() {
        if (GameCanvas.tutorialGuide != null) {
            GameCanvas.tutorialGuide.draw();
        }
        if (GameCanvas.activeMenu != null) {
            GameCanvas.activeMenu.draw();
        }
    }

    /**
     * Home-farm entry without the tutorial. Everything else this path needs is done by enter
     * itself (state 2, music, autosave, camera on unit 0), so nothing is left to do here.
     */
    private static void enterMap() {
    }

    /**
     * Area entry without the tutorial. Enter itself sets state 2, the area music and the camera
     * on the area's quest building, so nothing is left to do here.
     */
    private static void enterMapFirstTime() {
    }

    /**
     * Empties the sprite queue before enter gives it fresh 40-slot arrays, so queueSprite starts
     * again at slot 0 on the new map.
     */
    private static void resetSpriteQueue() {
        GameCanvas.dirtyCount = 0;
    }
  /*
   * Turns input flags and a pending action code into game-state changes for a canvas that keeps all
   * of its game data in static fields. processState and processSubState read chosenAction, the
   * player unit in units[0], toolbarOpen and activeTool, then call setState, the scroll and menu
   * helpers, or queue a text message. updateTurnFlags chains the drag and menu flags into dragScrollArmed,
   * cameraDragging and cameraFlinging, and moves the camera while cameraDragging holds. The pointer set by
   * setWalkMarkerPos reaches the menu only through updateWalkMarker, which makes it camera-relative, and only
   * while tapMarkerShown is true.
   */
	/**
	 * Counts slots holding a unit whose type is 3 and status is 1, skipping any slot that isQueued
	 * reports. Empty slots are skipped, so a units array with only null entries gives 0.
	 */
	private static int countAvailable() {
		int count = 0;
		for (int i = 0; i < units.length; i++) {
			if (units[i] != null && units[i].type == 3 && units[i].buildState.stage == 1 && !isQueued(i)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Stores the pointer in map coordinates. updateWalkMarker subtracts viewX and viewY before
	 * passing it on, so a pointer at (120, 80) with the camera at (100, 50) reaches the menu as
	 * (20, 30).
	 */
	private static void setWalkMarkerPos(int x, int y) {
		tapMarkerX = x;
		tapMarkerY = y;
	}

	/**
	 * Clearing tapMarkerShown makes updateWalkMarker and drawWalkMarker do nothing until a menu is opened again.
	 */
	private static void hideWalkMarker() {
		tapMarkerShown = false;
		tapMarker.setAnimation(-1, -1);
	}

	/** Passes the pointer position, relative to the camera, to the open menu. */
	private static void updateWalkMarker() {
		if(true == tapMarkerShown && null != tapMarker) {
			tapMarker.setPosition(tapMarkerX - viewX, tapMarkerY - viewY);
			tapMarker.update(frameMillis);
		}
	}

	private static void drawWalkMarker() {
		if(true == tapMarkerShown && null != tapMarker) {
			tapMarker.draw();
		}
	}

	/**
	 * Returns the slot position in units, not the id. The first slot that matches both type and id
	 * wins, and -1 means no slot matched.
	 */
	private static int findUnit(byte type, int index) {
		for (int i = 0; i < units.length; i++) {
			if (units[i] != null && units[i].type == type && units[i].kind == index) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The checks run in a fixed order. bypassQueue may first clear dragScrollArmed and cameraDragging, and touchDragged
	 * is tested before adsAvailable sets dragScrollArmed, so a call that starts with dragScrollArmed false sets
	 * cameraDragging only on a later call. A release while dragging sets cameraFlinging, which lets
	 * updateCamera carry the flick on.
	 */
	private static void updateTurnFlags() {
		if(true == touchPressed) {
			// The conditional expression is true whenever ringPressedButton is not -1.
			if(true == actionRingOpen && (ringPressedButton == -1 ? false : true)) {
				clearFlags();
			}
			if(1 == units[0].moveState.step) {
				// While the player unit is in mode 1, a cursor inside the rhombus described by
				// scratchBox also drops the menu and battle flags.
				if(true == GameCanvas.isInsideRhombus(pointerX, pointerY, scratchBox)) {
					clearFlags();
				}
			}
		}
	
		if(true == touchDragged) {
			if(true == dragScrollArmed) {
				cameraDragging = true;
			}
		}

		if(true == touchReleased) {
			dragScrollArmed = true;
			if(true == cameraDragging) {
				cameraFlinging = true;
			}
		}
			
		if(cameraDragging) {
			updateCamera();
		}
	}

	private static void markAdvance() { dragScrollArmed = true; }

	private static void clearFlags() {
		dragScrollArmed = false;
		cameraDragging = false;
	}

	private static void setInputLocked(boolean locked) { markerInitPending = locked; }

	/** Converts an int table resource into a short table. */
	private static short[][] loadTable(int id) {
		short[][] table = null;
		try {
			int[][] raw = (int[][])readSection(id);
			table = new short[raw.length][];
			for (int i = 0; i < raw.length; i++) {
				table[i] = new short[raw[i].length];
				for (int j = 0; j < table[i].length; j++) {
					table[i][j] = (short)raw[i][j];
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return table;
	}

	/**
	 * Action 1 runs startToolbarClose and stops if toolbarOpen is set. Otherwise it runs startToolbarOpen
	 * and continues as action 2, which leads to setState(2).
	 */
	private void processState() {
		int action;
		if (chosenAction == 1) {
			if (toolbarOpen) {
				startToolbarClose();
				chosenAction = -1;
				return;
			}
			startToolbarOpen();
			chosenAction = 2;
		} else if (chosenAction == 9 && (activeTool >= 2 && activeTool < 8 || 2 == units[0].moveState.step || 1 == units[0].moveState.step)) {
			activeTool = action = chosenAction;
			units[0].setMoveStep(-1);
			setState(2);
			chosenAction = -1;
			return;
		}
		if (chosenAction != -1 && chosenAction != 0) {
			// Actions 8 and 10 skip this shared cleanup. Every other action records itself in
			// activeTool and leaves the unit modes, attackReady and busy in a known state first.
			if (chosenAction != 8 && chosenAction != 10) {
				activeTool = action = chosenAction;
				if (chosenAction != 2 && toolbarOpen) {
					startToolbarClose();
				}
				// Mode 1 survives only for action 3, which then sets it again in the switch, while
				// mode 2 is always reset.
				if (chosenAction != 3 && units[0].moveState.step == 1) {
					units[0].setMoveStep(-1);
				}
				if (units[0].moveState.step == 2) {
					units[0].setMoveStep(-1);
				}
				if (true == attackReady) {
					attackReady = false;
				}
				if (true == actionRingOpen) {
					if (units[ringUnitId].type == 2) {
						units[ringUnitId].setAutoFlag(true);
					}
					resetActionMenu();
				}
				if (3 == chosenAction) {
					boolean centerSet = true;
					markerInitPending = true;
				}
				if (playMode == 4) {
					applyPendingAction();
				}
			}
			GameCanvas canvas = this;
			switch (chosenAction) {
			case 2:
				setState(2);
				return;
			case 3:
				units[0].setMoveStep(1);
				setState(2);
				return;
			case 4:
				setState(8);
				return;
			case 5:
				toolbarVisible = false;
				modalOpen = true;
				openShopTab(0);
				setState(3);
				return;
			case 6:
				modalOpen = true;
				toolbarVisible = false;
				GameCanvas canvas1 = canvas;
				storagePage = 1;
				touchDragged = false;
				pointerIdle = false;
				touchPressed = false;
				tapPending = false;
				setState(7);
				return;
			case 8:
				toolbarVisible = false;
				setState(1);
				return;
			case 10:
				// A building with id 6 ends the action at once, so state, unit mode and activeTool
				// stay as they were.
				if (questStates[activeQuest] == 6) {
					return;
				}
				// For a building with id 4, the pair of text ids depends on the slot. For some
				// slots the second text also depends on the threshold: if goal1Count[3] is 5 and
				// questTable[3][27] is 5, text 4154 is used, and if goal1Count[3] is 4, text 4153
				// is used.
				if (isValidTask(activeQuest) && questStates[activeQuest] == 4) {
					int index = activeQuest;
					switch (index) {
						case 0:
							{
								if (activeQuest == 0 && goal1Count[activeQuest] >= questTable[activeQuest][27]) {
									enqueueMessage((byte) 13, lookupText(4125, 4), lookupText(4131, 4));
								} else {
									enqueueMessage((byte) 13, lookupText(4125, 4), lookupText(4130, 4));
								}
							}
							break;
						case 1:
							{
								enqueueMessage((byte) 13, lookupText(4135, 4), lookupText(4142, 4));
							}
							break;
						case 2:
							{
								enqueueMessage((byte) 13, lookupText(4135, 4), lookupText(4145, 4));
							}
							break;
						case 3:
							{
								if (goal1Count[index] >= questTable[index][27]) {
									enqueueMessage((byte) 13, lookupText(4150, 4), lookupText(4154, 4));
								} else {
									enqueueMessage((byte) 13, lookupText(4150, 4), lookupText(4153, 4));
								}
							}
							break;
						case 4:
							{
								enqueueMessage((byte) 13, lookupText(4159, 4), lookupText(4163, 4));
							}
							break;
						case 5:
							{
								enqueueMessage((byte) 13, lookupText(4165, 4), lookupText(4172, 4));
							}
							break;
						case 6:
							{
								enqueueMessage((byte) 13, lookupText(4176, 4), lookupText(4182, 4));
							}
							break;
						case 7:
							{
								enqueueMessage((byte) 13, lookupText(4185, 4), lookupText(4191, 4));
							}
							break;
						case 8:
							{
								enqueueMessage((byte) 13, lookupText(4194, 4), lookupText(goal1Count[index] >= questTable[index][27] ? 4198 : 4197, 4));
							}
							break;
						case 9:
							{
								enqueueMessage((byte) 13, lookupText(4194, 4), lookupText(4202, 4));
							}
							break;
						case 10:
							{
								if (goal1Count[index] >= questTable[index][27]) {
									enqueueMessage((byte) 13, lookupText(4207, 4), lookupText(4211, 4));
								} else {
									enqueueMessage((byte) 13, lookupText(4207, 4), lookupText(4210, 4));
								}
							}
							break;
						case 11:
							{
								enqueueMessage((byte) 13, lookupText(4215, 4), lookupText(4221, 4));
							}
							break;
						case 12:
							{
								enqueueMessage((byte) 13, lookupText(4225, 4), lookupText(4231, 4));
							}
							break;
						case 14:
							{
								enqueueMessage((byte) 13, lookupText(4243, 4), lookupText(4247, 4));
							}
							break;
						case 15:
							{
								enqueueMessage((byte) 13, lookupText(4250, 4), lookupText(4257, 4));
							}
							break;
						case 16:
							{
								enqueueMessage((byte) 13, lookupText(4250, 4), lookupText(4258, 4));
							}
							break;
						case 17:
							{
								enqueueMessage((byte) 13, lookupText(4250, 4), lookupText(4259, 4));
							}
							break;
						case 18:
							{
								enqueueMessage((byte) 13, lookupText(4250, 4), lookupText(4260, 4));
							}
							break;
						case 19:
							{
								if (goal1Count[index] >= questTable[index][27]) {
									enqueueMessage((byte) 13, lookupText(4264, 4), lookupText(4268, 4));
								} else {
									enqueueMessage((byte) 13, lookupText(4264, 4), lookupText(4267, 4));
								}
							}
							break;
						case 20:
							{
								enqueueMessage((byte) 13, lookupText(4272, 4), lookupText(4275, 4));
							}
							break;
						case 21:
							{
								enqueueMessage((byte) 13, lookupText(4277, 4), lookupText(4283, 4));
							}
							break;
						case 22:
							{
								enqueueMessage((byte) 13, lookupText(4287, 4), lookupText(4290, 4));
							}
							break;
						case 23:
							{
								if (goal1Count[index] >= questTable[index][27]) {
									enqueueMessage((byte) 13, lookupText(4292, 4), lookupText(4296, 4));
								} else {
									enqueueMessage((byte) 13, lookupText(4292, 4), lookupText(4295, 4));
								}
							}
							break;
						case 24:
							{
								enqueueMessage((byte) 13, lookupText(4300, 4), lookupText(4304, 4));
							}
							break;
						case 25:
							{
								if (goal1Count[index] >= questTable[index][27]) {
									enqueueMessage((byte) 13, lookupText(4306, 4), lookupText(4310, 4));
								} else {
									enqueueMessage((byte) 13, lookupText(4306, 4), lookupText(4309, 4));
								}
							}
							break;
						case 26:
							{
								if (goal1Count[index] >= questTable[index][27]) {
									enqueueMessage((byte) 13, lookupText(4314, 4), lookupText(4318, 4));
								} else {
									enqueueMessage((byte) 13, lookupText(4314, 4), lookupText(4317, 4));
								}
							}
							break;
						case 27:
							{
								enqueueMessage((byte) 13, lookupText(4322, 4), lookupText(4328, 4));
							}
							break;
						case 28:
							{
								enqueueMessage((byte) 13, lookupText(4331, 4), lookupText(4337, 4));
							}
							break;
						case 29:
							{
								enqueueMessage((byte) 13, lookupText(4340, 4), lookupText(4343, 4));
							}
							break;
						case 30:
						case 31:
							{
								enqueueMessage((byte) 13, lookupText(4346, 4), lookupText(4353, 4));
							}
							break;
						case 32:
							{
								enqueueMessage((byte) 13, lookupText(4357, 4), lookupText(4363, 4));
							}
							break;
						case 33:
							{
								if (goal1Count[index] >= questTable[index][27]) {
									enqueueMessage((byte) 13, lookupText(4366, 4), lookupText(4370, 4));
								} else {
									enqueueMessage((byte) 13, lookupText(4366, 4), lookupText(4369, 4));
								}
							}
							break;
						case 34:
							{
								if (goal1Count[index] >= questTable[index][27]) {
									enqueueMessage((byte) 13, lookupText(4374, 4), lookupText(4378, 4));
								} else {
									enqueueMessage((byte) 13, lookupText(4374, 4), lookupText(4377, 4));
								}
							}
							break;
						case 35:
							{
								enqueueMessage((byte) 13, lookupText(4382, 4), lookupText(4386, 4));
							}
							break;
						// Covers slot 13 and every slot above 35.
						default:
							{
								enqueueMessage((byte) 13, lookupText(4234, 4), lookupText(4240, 4));
							}
							break;
					}
				} else if (isValidTask(activeQuest) && (questStates[activeQuest] == 3 || questStates[activeQuest] == 2)) {
					offerQuest(activeQuest);
				} else if (isValidTask(activeQuest) && questStates[activeQuest] == 2 && questTable[activeQuest][61] == 2 && currentArea == 5) {
					offerQuest(activeQuest);
				} else if (isValidTask(activeQuest) && questStates[activeQuest] == 7 && questTable[activeQuest][61] == 2 && currentArea == 5) {
					// Id 7 queues help text in two cases: when column 61 is 2 and currentArea is
					// 5, or when column 61 is 4 and currentArea equals the slot's column 21.
					askRetryQuest();
				} else if (isValidTask(activeQuest) && questStates[activeQuest] == 7 && questTable[activeQuest][61] == 4 && currentArea == questTable[activeQuest][21]) {
					askRetryQuest();
				}
				// Every path of action 10 past the id 6 check ends here. The mode is assigned
				// directly rather than through changeMode.
				setState(2);
				units[0].moveState.step = -1;
				int unitIndex = -1;
				activeTool = unitIndex;
				break;
			case 11:
			{
				// Needs no selection and a hover index from 2 to 34 that is not 8, 15, 16, 17 or
				// 30. For example, hover index 5 queues text 4403, while 8 or 35 returns without
				// doing anything.
				if (activeQuest != -1 || lastQuest == -1 || lastQuest <= 1 || lastQuest == 8 || lastQuest == 15 || lastQuest == 16 || lastQuest == 17 || lastQuest == 30 || lastQuest >= 35) {
					return;
				}
				int textId = 4403;
				enqueueMessage((byte) 32, null, lookupText(textId, 4));
				break;
			}
			}
		} else {
			// Only codes 0 and -1 reach this branch, and both are stored as -1.
			chosenAction = -1;
		}
	}

	/**
	 * Does nothing while isNested is true. Action 1 behaves as in processState, and action 8 only
	 * clears toolbarVisible and moves to state 1.
	 */
	private static void processSubState() {
		int action;
		if (isNested()) {
			return;
		}
		if (chosenAction == 1) {
			if (toolbarOpen) {
				startToolbarClose();
				chosenAction = -1;
				return;
			}
			startToolbarOpen();
			chosenAction = 2;
		}
		if (chosenAction == 8) {
			toolbarVisible = false;
			setState(1);
		} else {
			// tutorialStep decides which toolbarCode values are kept: 3 or 1 in state 2, 5 or 1 in
			// state 5, and only 1 otherwise. Any other value becomes -1, except that 8 is always
			// restored. For example, in state 5 a value of 3 becomes -1 while 5 is kept.
			int previousK = toolbarCode;
			if (tutorialStep == 2) {
				if (toolbarCode != 3 && toolbarCode != 1) {
					toolbarCode = -1;
				}
			} else if (tutorialStep == 5) {
				if (toolbarCode != 5 && toolbarCode != 1) {
					toolbarCode = -1;
				}
			} else if (tutorialStep == 13) {
				if (toolbarCode != 1) {
					toolbarCode = -1;
				}
			} else if (toolbarCode != 1) {
				toolbarCode = -1;
			}
			if (previousK == 8) {
				toolbarCode = 8;
			}
			// Codes -1 and 0 return here, so they neither change activeTool nor trigger the
			// scroll-out below.
			if (chosenAction != -1 && chosenAction != 0) {
				activeTool = action = chosenAction;
			} else {
				return;
			}
		}
		// Reached by action 8 and by any recorded action other than 2, so a pending toolbarOpen
		// scroll-out runs for those actions.
		if (chosenAction != 2 && toolbarOpen) {
			startToolbarClose();
		}
	}

  /*
   * Turns one frame of pointer input into actions on a square tile map: moving or placing a 4x4
   * footprint, picking and queuing units, and carrying out the entry chosen from a unit's pop-up
   * menu. All state lives in static fields. Helpers such as screenToTile, clampTarget, findFreeTile
   * and loadTarget are read back through targetX/targetY, and projectTile through projX/projY,
   * so each result must be read before the next such call. updatePlayPhase first settles any pending
   * touch, then records the unit under the pointer in pickedUnitId, then runs the mode-specific
   * footprint handling, and only then handles menu choices and plain selection. findPlotAt
   * maps a screen point to a kind-5 unit through occupancy layer 0.
   */
  /**
   * Almost every field is static, so its state is shared by every instance and by the static helper
   * at the end.
   */
    /**
     * Runs once per frame. Any early return skips the empty-tile check at the end. The labelled
     * block lets a fresh spawn leave the footprint handling early while still reaching the
     * menu-state and selection steps below.
     */
    private void updatePlayPhase() {
        if (modalOpen) {
            return;
        }
        // A pending touch is settled before picking, so the pick below sees its result.
        if (actionRingOpen) {
            resolveTouchAction();
        }
        // Cleared every frame so a pick from an earlier frame never drives this frame's actions;
        // pickTouchedUnit only runs when tapPending is set.
        pickedUnitId = -1;
        if (tapPending) {
            pickedUnitId = pickTouchedUnit();
        }
        turnInput: {
            // Mode 1 runs the footprint handling below; mode 2 only cancels the command once
            // seedsTracked is set and no actions are left.
            if (1 == units[0].moveState.step) {
                if (touchReleased) {
                    markerGrabbed = false;
                }
                // Runs once, then markerInitPending is cleared. The screen point (50,100) plus the
                // camera becomes a tile, and the origin is placed one column left and two rows up.
                // For example, tile (10,12) gives (9,10). If clampTarget leaves it unchanged, the
                // footprint is only projected; otherwise the clamped tile is projected and the
                // camera scrolls to it.
                if (true == markerInitPending) {
                    scratchBox[0] = 50;
                    scratchBox[1] = 100;
                    scratchBox[2] = 50 + cellWidth;
                    scratchBox[3] = 100;
                    computeSlopeDeltas((scratchBox[0] + viewX), (scratchBox[1] + viewY));
                    markerCol = targetX - 1;
                    markerRow = targetY - 2;
                    clampPlacement(markerCol, markerRow);
                    // clampTarget reports through targetX/targetY, so equality means the requested
                    // origin was already in range.
                    if (markerCol == targetX && markerRow == targetY) {
                        projectTile(markerCol, markerRow);
                    } else {
                        markerCol = targetX;
                        markerRow = targetY;
                        projectTile(markerCol, markerRow);
                        startCameraScroll(projX, projY);
                    }
                    markerInitPending = false;
                    markerX = projX;
                    markerY = projY;
                }
                // Footprint input is only handled when there is no target, no selection and no
                // hovered menu entry; otherwise markerDragging is cleared below.
                if (!isToolbarPressed() && !hasSelection() && getChosenRingAction() == -1) {
                    // markerDragging false is the tap path; markerDragging true makes the footprint follow the
                    // cursor in the else branch.
                    if (!markerDragging) {
                        if (tapPending) {
                            // Rebuilds the rhombus in screen coordinates from the current anchor
                            // so the pointer (pressX, pressY) can be hit-tested against it.
                            scratchBox[0] = (markerX - viewX);
                            scratchBox[1] = (markerY - viewY);
                            scratchBox[2] = ((markerX - viewX) + cellWidth);
                            scratchBox[3] = (markerY - viewY);
                            boolean inside = isInsideRhombus(pressX, pressY, scratchBox);
                            // A pick that lies inside the footprint and carries effect 6, 7 or 8
                            // is dropped, so the tap is treated as a tap on the footprint itself.
                            if (inside && pickedUnitId >= 0 && units[pickedUnitId] != null && (units[pickedUnitId].hasType(6) || units[pickedUnitId].hasType(7) || units[pickedUnitId].hasType(8))) {
                                pickedUnitId = -1;
                            }
                            int unitIndex = pickedUnitId >= 0 ? pickedUnitId : -1;
                            // A kind-5 unit that is not already queued moves the footprint anchor
                            // onto its tile before anything else.
                            if (-1 != unitIndex && units[unitIndex].kind == 5) {
                                if (!isQueued(unitIndex)) {
                                    markerCol = units[unitIndex].tileX;
                                    markerRow = units[unitIndex].tileY;
                                    projectTile(markerCol, markerRow);
                                    markerX = projX;
                                    markerY = projY;
                                    attackReady = true;
                                    // Only variants 0 and 6 go further, and only when
                                    // canAfford(10) passes; otherwise showNotice is called.
                                    if (units[unitIndex].buildState.stage == 0 || units[unitIndex].buildState.stage == 6) {
                                        if (canAfford(10)) {
                                            // The variant is captured before the unit is flagged
                                            // and placed, so the neighbour search compares against
                                            // this value.
                                            byte variant = units[unitIndex].buildState.stage;
                                            drawUnitFlag(unitIndex);
                                            if (isOnFarm()) {
                                                queueCoins(-10, units[unitIndex]);
                                                playSound(33, 1);
                                            }
                                            // Order here: select, place on the anchor tile, set
                                            // state 4, queue action type 1 at the anchor pixel,
                                            // then mark the unit as having acted.
                                            units[unitIndex].onMap = true;
                                            markPlotTiles(markerCol, markerRow, unitIndex);
                                            units[unitIndex].state = 4;
                                            queueAction(markerX, markerY, 1, unitIndex);
                                            units[unitIndex].setPartVariant(1);
                                            // The tile is read after placeOnTile, so the neighbour
                                            // search starts from where the unit now stands.
                                            int tileX = units[unitIndex].tileX;
                                            int tileY = units[unitIndex].tileY;
                                            neighbourFound = false;

                                            // Look for a neighbouring unit of the same variant to move on to
                                            int neighbor;
                                            // Directions are tried in the order 7, 4, 5, 6, and
                                            // the first matching neighbour wins. If both 7 and 5
                                            // hold an unqueued unit of the same variant, 7 is
                                            // used.
                                            if ((neighbor = neighbourUnit(tileX, tileY, 7)) != -1 && units[neighbor].buildState.stage == variant && !isQueued(neighbor)) {
                                                targetX = units[neighbor].tileX;
                                                targetY = units[neighbor].tileY;
                                                neighbourFound = true;
                                            } else if ((neighbor = neighbourUnit(tileX, tileY, 4)) != -1 && units[neighbor].buildState.stage == variant && !isQueued(neighbor)) {
                                                targetX = units[neighbor].tileX;
                                                targetY = units[neighbor].tileY;
                                                neighbourFound = true;
                                            } else if ((neighbor = neighbourUnit(tileX, tileY, 5)) != -1 && units[neighbor].buildState.stage == variant && !isQueued(neighbor)) {
                                                targetX = units[neighbor].tileX;
                                                targetY = units[neighbor].tileY;
                                                neighbourFound = true;
                                            } else if ((neighbor = neighbourUnit(tileX, tileY, 6)) != -1 && units[neighbor].buildState.stage == variant && !isQueued(neighbor)) {
                                                targetX = units[neighbor].tileX;
                                                targetY = units[neighbor].tileY;
                                                neighbourFound = true;
                                            }
                                            // With no matching neighbour, findFreeTile searches
                                            // from the unit's tile. If it returns a different
                                            // tile, attackReady is cleared and the footprint moves
                                            // there.
                                            if (neighbourFound) {
                                                markerCol = targetX;
                                                markerRow = targetY;
                                                projectTile(markerCol, markerRow);
                                                markerX = projX;
                                                markerY = projY;
                                            } else {
                                                findPlacement(tileX, tileY);
                                                if (tileX != targetX || tileY != targetY) {
                                                    attackReady = false;
                                                    markerCol = targetX;
                                                    markerRow = targetY;
                                                    projectTile(markerCol, markerRow);
                                                    markerX = projX;
                                                    markerY = projY;
                                                }
                                            }
                                        } else {
                                            showNoMoney();
                                        }
                                    }
                                }
                            } else if (false == hasPendingSelection() && -1 == unitIndex && false == hasSelection()) {
                                if (inside) {
                                    attackReady = false;
                                    // attackReady ends up true when the 4x4 area is blocked; a
                                    // unit is spawned only when the area is clear, canPlaceAt
                                    // accepts the anchor and canAfford(10) passes.
                                    if (true == isBlocked(markerCol, markerRow, 4, 4)) {
                                        attackReady = true;
                                    }
                                    if (!attackReady && canPlaceAt(markerX, markerY)) {
                                        if (canAfford(10)) {
                                            attackReady = true;
                                            // spawnOnTile returns the new slot index, which is
                                            // then used to queue the unit's action and to flag it.
                                            int spawned = Unit.createSimple((byte) 3, 5, 0, markerCol, markerRow);
                                            queueAction(markerX, markerY, 1, spawned);
                                            drawUnitFlag(spawned);
                                            // findFreeTile is only consulted when the origin lies
                                            // within 0..mapSize-1 on both axes; otherwise the
                                            // anchor stays where it is.
                                            if (markerCol >= 0 && markerRow >= 0 && markerCol < mapSize && markerRow < mapSize) {
                                                findPlacement(markerCol, markerRow);
                                                if (targetX != markerCol || targetY != markerRow) {
                                                    attackReady = false;
                                                    markerCol = targetX;
                                                    markerRow = targetY;
                                                    projectTile(markerCol, markerRow);
                                                    markerX = projX;
                                                    markerY = projY;
                                                }
                                            }
                                            units[spawned].useAltVariants();
                                            units[spawned].state = 4;
                                            if (isOnFarm()) {
                                                queueCoins(-10, units[spawned]);
                                                playSound(33, 1);
                                            }
                                            // Leaving the block here skips the drag-left test and
                                            // the recomputation of attackReady, so the value set
                                            // above is kept.
                                            break turnInput;
                                        } else {
                                            showNoMoney();
                                        }
                                    }
                                } else if (isInHitRect(pressX + viewX, pressY + viewY)) {
                                    computeSlopeDeltas(pressX + viewX, pressY + viewY);
                                    int tileX = targetX;
                                    int tileY = targetY;
                                    // scanRegions leaves its result in chosenCandidate; on a match,
                                    // loadTarget supplies the new origin through targetX/targetY.
                                    collectCandidates(tileX, tileY);
                                    if (chosenCandidate != -1) {
                                        useBestCandidate();
                                        markerCol = targetX;
                                        markerRow = targetY;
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
                                            markerCol = targetX;
                                            markerRow = targetY;
                                        } else {
                                            markerCol = tileX - 1;
                                            markerRow = tileY - 2;
                                            clampPlacement(markerCol, markerRow);
                                            markerCol = targetX;
                                            markerRow = targetY;
                                        }
                                    }
                                    projectTile(markerCol, markerRow);
                                    markerX = projX;
                                    markerY = projY;
                                }
                            }
                        } else if (touchDragged && markerGrabbed) {
                            markerDragging = true;
                        }
                        // A drag to the left that ends inside the footprint re-enables movement
                        // and calls clearFlags.
                        if (touchPressed) {
                            scratchBox[0] = markerX - viewX;
                            scratchBox[1] = markerY - viewY;
                            scratchBox[2] = (markerX - viewX) + cellWidth;
                            scratchBox[3] = markerY - viewY;
                            if (isInsideRhombus(pressX, pressY, scratchBox)) {
                                markerGrabbed = true;
                                clearFlags();
                            }
                        }
                    } else {
                        // Follow mode converts the cursor point to a tile, shifted 25 pixels down,
                        // then applies the computeOffsetX/computeOffsetY(4) offsets, clamps the
                        // result and projects it. An open menu ends follow mode.
                        if (actionRingOpen)
                            ringSizeStep = -6;
                        clampCamera();
                        computeSlopeDeltas(pointerX + viewX, (pointerY + viewY) + 25);
                        markerCol = targetX + computeOffsetX(4);
                        markerRow = targetY + computeOffsetY(4);
                        clampPlacement(markerCol, markerRow);
                        markerCol = targetX;
                        markerRow = targetY;
                        projectTile(markerCol, markerRow);
                        markerX = projX;
                        markerY = projY;
                        if (touchReleased) {
                            markerDragging = false;
                            markerGrabbed = false;
                        }
                    }
                    // Recomputed every frame: true exactly when the 4x4 area at the current origin
                    // is blocked.
                    attackReady = false;
                    if (true == isBlocked(markerCol, markerRow, 4, 4))
                        attackReady = true;
                } else {
                    markerDragging = false;
                }
            } else if (2 == units[0].moveState.step) {
                if (seedsTracked && seedsLeft <= 0) {
                    units[0].setMoveStep(-1);
                }
            }
        }
        // The turn flags are refreshed whenever any menu state is set, whatever the unit mode.
        if (pressArea != 0) {
            updateTurnFlags();
        }
        // Menu and selection handling only happen when no target is set.
        if (false == isToolbarPressed()) {
            if (actionRingOpen) {
                ringChoice = getChosenRingAction();
                // The nest countdown starts only when a menu entry is hovered, no countdown is
                // running and touchUp is set.
                if (ringChoice != -1 && !isNested() && touchUp) {
                    beginNest();
                }
                // While a countdown runs, each frame calls decrementNest, and the choice is
                // handled only when isTopLevel then holds.
                if (isNested()) {
                    decrementNest();
                    if (isTopLevel()) {
                        endNest();
                        ringSizeStep = -6;
                        // The choice is copied before busy is cleared. actionUnitId is set to
                        // ringUnitId here, so later branches that use actionUnitId refer to
                        // the same unit.
                        int choice = ringChoice;
                        actionRingOpen = false;
                        actionUnitId = ringUnitId;
                        // A category-2 focus unit is made ready and set to phase 2 whatever the
                        // choice.
                        if (units[ringUnitId].type == 2) {
                            units[ringUnitId].setAutoFlag(true);
                            units[ringUnitId].slot.walking = false;
                            units[ringUnitId].setAction(2);
                        }
                        if (choice == 0) {
                            // Choice 0 acts only when currentArea is 1 and the unit is not kind 0,
                            // 3, 5 or 33-36, not category 7 and not graphic 86. It stores the
                            // unit's tile in moveOriginX/moveOriginY, resets the unit, sets placeSource 1
                            // and state 4, then draws according to category.
                            if (currentArea == 1 && units[ringUnitId].kind != 5 && units[ringUnitId].kind != 0 && units[ringUnitId].kind != 3 && (units[ringUnitId].kind < 33 || units[ringUnitId].kind > 36) && units[ringUnitId].type != 7 && units[ringUnitId].subKind != 86) {
                                moveOriginX = units[ringUnitId].tileX;
                                moveOriginY = units[ringUnitId].tileY;
                                units[ringUnitId].useAltVariants();
                                units[ringUnitId].setAction(2);
                                units[ringUnitId].clearTiles();
                                units[ringUnitId].onMap = false;
                                setState(4);
                                placeSource = 1;
                                if (units[ringUnitId].type == 1)
                                    drawUnitParts(ringUnitId);
                                else if (units[ringUnitId].type == 6)
                                    queueSprite(units[ringUnitId].parts[0].sprite, units[ringUnitId].parts[0].getFrame(), units[ringUnitId].pixelX, units[ringUnitId].pixelY);
                                else if (units[ringUnitId].type == 7)
                                    drawUnitShadow(ringUnitId);
                            }
                            // Choice 0 always returns, whether or not the condition above held.
                            return;
                        }
                        if (choice == 1)
                            units[ringUnitId].setAction(2);
                        else if (choice == 2)
                            units[ringUnitId].setAction(1);
                        else if (choice == 3) {
                            // Since actionUnitId equals ringUnitId at this point and the outer
                            // test requires category 6, the price is always read from column 3 of
                            // the unit's questTimeTable row before the unit is removed.
                            if (activeQuest == 11 && currentArea == 4 && units[ringUnitId].type == 6) {
                                short price = 0;
                                if (units[actionUnitId].type == 6) {
                                    price = treeTable[findTreeRow(units[actionUnitId].kind)][3];
                                    if (isLinkedTree(units[actionUnitId].kind))
                                        unlinkFromBuilding(units[actionUnitId].kind);
                                    tickAchievement(5);
                                }

                                queueCoins(price, units[actionUnitId]);
                                playSound(21, 1);
                                if (units[actionUnitId].type == 6)
                                    drawUnitBodies(actionUnitId);
                                triggerStep(11, units[actionUnitId], 15);
                                removeUnit(units[actionUnitId].tableIndex);
                                return;
                            }
                            // Any other choice 3 builds an info text according to category,
                            // substituting the questTimeTable price for "XXX" in category 6, then opens
                            // it as a dialog in state 2.
                            actionUnitId = ringUnitId;
                            if (units[actionUnitId].type == 2)
                                askSellAnimal(units[actionUnitId]);
                            else if (units[actionUnitId].type == 1) {
                                String s = formatString(lookupText(2076, 2), lookupText(findBuildingRow(units[actionUnitId].kind) + 1073, 1));
                                enqueueMessage((byte) 3, lookupText(2091, 2), s);
                            } else if (units[actionUnitId].type == 6) {
                                String s1 = formatString(lookupText(2076, 2), Unit.textForKind(units[actionUnitId].kind));
                                s1 = replaceMarker(s1, "XXX", treeTable[findTreeRow(units[actionUnitId].kind)][3]);
                                enqueueMessage((byte) 3, lookupText(2091, 2), s1);
                            }
                            setState(2);
                            hideToolbar();
                        } else if (choice != 15) {
                            // Without dialogOpen, the cost in column 3 of the unit's animalTable row
                            // is charged as a negative move when it can be afforded, and the
                            // unit's action type 4 is queued.
                            if (choice == 4) {
                                if (dialogOpen) {
                                    if (dialogAnswer != 0)
                                        finishDialog();
                                } else {
                                    int row = findAnimalRow(units[ringUnitId].kind);
                                    if (canAfford(animalTable[row][3])) {
                                        playSound(33, 1);
                                        queueCoins(-animalTable[row][3], units[ringUnitId]);
                                        units[ringUnitId].setAction(2);
                                        queueAction(units[ringUnitId].pixelX, units[ringUnitId].pixelY, 4, ringUnitId);
                                    } else {
                                        showNoMoney();
                                    }
                                }
                                // Without dialogOpen, a previousMode other than 1 is restored as the
                                // state. Otherwise control falls through the later tests, none of
                                // which match 4, and returns.
                                if (!dialogOpen && previousMode != 1) {
                                    setState(previousMode);
                                    return;
                                }
                            } else if (choice == 10) {
                                queueAction(units[ringUnitId].pixelX, units[ringUnitId].pixelY, 6, ringUnitId);
                                units[ringUnitId].setPartVariant(1);
                                return;
                            }
                            // Choice 11 depends on category. Category 1 queues action 7; category
                            // 6 queues action 8 and redraws the unit. Category 2 in group mode
                            // dismisses every selected category-6 unit in slots 0-159 and charges
                            // 10 for each; three dismissed units give queueCoins(-30, ...).
                            if (choice == 11) {
                                if (units[ringUnitId].type == 1) {
                                    queueAction(units[ringUnitId].pixelX, units[ringUnitId].pixelY, 7, ringUnitId);
                                    return;
                                } else if (units[ringUnitId].type == 6) {
                                    queueAction(units[ringUnitId].pixelX, units[ringUnitId].pixelY, 8, ringUnitId);
                                    units[ringUnitId].setPartVariant(1);
                                    drawUnitBodies(ringUnitId);
                                    return;
                                } else if (units[ringUnitId].type == 2 && Unit.noQueued()) {
                                    int affected = 0;
                                    for (int index = 0; index < 160; index++)
                                        if (units[index] != null && units[index].onMap && units[index].type == 6) {
                                            Unit.queueUnit(index);
                                            affected++;
                                            units[index].setPartVariant(1);
                                            drawUnitBodies(index);
                                        }

                                    if (affected > 0)
                                        queueCoins(affected * -10, units[ringUnitId]);
                                    return;
                                }
                            }
                            // Finds the unit whose kind equals mapCategory of this unit's kind, is
                            // not busy and has the lowest getLoad. The strict less-than keeps the
                            // earliest index on ties, and the best > 0 test means slot 0 is never
                            // chosen.
                            if (choice == 12) {
                                int category = shelterKindFor(units[ringUnitId].kind);
                                int best = -1;
                                for (int index = 0; index < units.length; index++)
                                    if (units[index] != null && units[index].kind == category && !units[index].isFramesDone() && (best == -1 || units[index].getFrameCount() < units[best].getFrameCount()))
                                        best = index;

                                if (best > 0) {
                                    if (units[ringUnitId].isWaiting()) {
                                        String s2 = lookupText(2264, 2);
                                        enqueueMessage((byte) 18, lookupText(2088, 2), s2);
                                    } else {
                                        triggerStep(5, units[ringUnitId], 11);
                                        triggerStep(13, units[ringUnitId], 11);
                                        triggerStep(28, units[ringUnitId], 11);
                                        // The target absorbs this unit, which is then released and
                                        // its slot nulled, so ringUnitId refers to an empty slot
                                        // afterwards.
                                        units[best].storeUnit(units[ringUnitId]);
                                        units[ringUnitId].clearTiles();
                                        units[ringUnitId] = null;
                                    }
                                } else {
                                    String s3 = lookupText(2263, 2);
                                    enqueueMessage((byte) 17, lookupText(2088, 2), s3);
                                }
                                return;
                            }
                            if (choice == 8) {
                                containerUnit = units[ringUnitId];
                                if (!containerUnit.isEmptyFrames()) {
                                    // The spawned unit's kind depends on the carrier: kind 7 gives
                                    // 4, kind 3 gives 12, anything else gives -1. It appears at
                                    // the fixed screen point (133,80) converted to map pixels by
                                    // adding the camera.
                                    int slot = containerUnit.findStoredSlot();
                                    int cargoKind = containerUnit.kind;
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
                                    actionUnitId = Unit.create((byte) 2, spawnKind, 0, 133 + viewX, 80 + viewY);
                                    containerUnit.restoreUnit(slot, units[actionUnitId]);
                                    containerUnit.releaseSlot(slot);
                                    if (units[actionUnitId] != null && units[actionUnitId].kind == 12)
                                        units[actionUnitId].parts[0].setVariant(1);
                                    units[actionUnitId].useAltVariants();
                                    placeSource = 5;
                                    setState(4);
                                    return;
                                }
                                return;
                            }
                            if (choice == 9) {
                                units[ringUnitId].setAction(2);
                                queueAction(units[ringUnitId].pixelX, units[ringUnitId].pixelY, 5, ringUnitId);
                                return;
                            }
                            if (choice == 14) {
                                actionUnitId = ringUnitId;
                                int worth = units[actionUnitId].unitValue();
                                // The shown value is half the worth, rounded down for non-negative
                                // worth; a worth of 250 shows 125.
                                String s4 = formatInt(lookupText(2139, 2), worth >> 1);
                                enqueueMessage((byte) 15, lookupText(2091, 2), s4);
                                setState(2);
                                hideToolbar();
                            }
                        }
                    }
                    // Every frame of a running countdown returns here, so the pick handling and
                    // the empty-tile check below only run when no countdown is active.
                    return;
                }
                if (tapPending) {
                    if (pickedUnitId >= 0) {
                        if (isQueued(pickedUnitId))
                            return;
                        // Picking a different unit than the current focus restarts the cooldown
                        // before the unit is updated.
                        if (pickedUnitId != ringUnitId)
                            ringSizeStep = -6;
                        onEntityAction(pickedUnitId);
                    } else {
                        // With nothing picked, a category-2 focus unit is made ready and set to
                        // phase 2.
                        if (ringUnitId >= 0 && units[ringUnitId].type == 2) {
                            units[ringUnitId].setAutoFlag(true);
                            units[ringUnitId].setAction(2);
                        }
                        ringSizeStep = -6;
                    }
                }
            } else if (tapPending) {
                if (pickedUnitId >= 0) {
                    if (isQueued(pickedUnitId))
                        return;
                    onEntityAction(pickedUnitId);
                }
            } else if (touchPressed && highlightedUnitId != -1 && units[highlightedUnitId] != null) {
                units[highlightedUnitId].parts[0].setVariant(0);
                drawUnitBodies(highlightedUnitId);
                highlightedUnitId = -1;
            }
            // A tap on a blocked map point with no pick, no selection and mode other than 1 queues
            // action 0 with no unit, records the tile and pointer, and opens tapMarker menu 3 in
            // state 2.
            if (-1 == pickedUnitId && (true == isInHitRect(pointerX + viewX, pointerY + viewY) && false == hasSelection() && 1 != units[0].moveState.step && tapPending)) {
                queueAction(pointerX + viewX, pointerY + viewY, 0, -1);
                tapMarkerShown = true;
                computeSlopeDeltas(pointerX + viewX, pointerY + viewY);
                projectTileOffset(targetX, targetY);
                setWalkMarkerPos(projX, projY);
                tapMarker.setAnimation(3, -1);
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
    private static int findPlotAt(int x, int y) {
        if (!isInHitRect(x, y))
            return -1;
        computeSlopeDeltas(x, y);
        short index = getCell(targetX, targetY, 0);
        if (false == isToolbarPressed() && index >= 0 && 5 == units[index].kind)
            return index;
        else
            return -1;
    }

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
    // Handles an action on the entity at the given index.
    private void onEntityAction(int index) {
        // A null slot is ignored, but index itself must be in range of entities.
        if (units[index] == null) {
            return;
        }
        // In chapter 3, a kind-5 plot is locked while quest 15, 6 or 27 is current and that quest
        // has not reached state 4.
        if (units[index].type == 3 && units[index].kind == 5 && currentArea == 3 && (activeQuest == 15 || activeQuest == 6 || activeQuest == 27) && questStates[activeQuest] != 4) {
            return;
        }
        // Any entity whose type is not 3 or 6 enters this branch, and so does a type-3 or type-6
        // entity that is not busy; busy plots and pens drop to the harvest check at the end.
        if (units[index].type != 3 && units[index].type != 6 || !units[index].isHealthActive()) {
            if (units[index].kind == 5) {
                switch (units[index].buildState.stage) {
                    // Action 0 costs 10: money is checked before anything changes. On success the
                    // plot is worked, charged and put into phase 1. Either way state returns to 2,
                    // so a failed purchase also leaves the action.
                    case 0:
                        if (!isQueued(index)) {
                            if (canAfford(10)) {
                                playSound(33, 1);
                                drawUnitStatus(index);
                                queueCoins(-10, units[index]);
                                queueAction(units[index].pixelX, units[index].pixelY, 1, index);
                                units[index].setPartVariant(1);
                                setState(2);
                                break;
                            }
                            showNoMoney();
                            setState(2);
                        }
                        break;
                    case 1:
                        // Tool mode 2 means a tool is armed for use on this entity.
                        if (units[0].moveState.step == 2) {
                            // Takes one charge from the current slot; when this brings it to 0,
                            // say from 1, the tool mode is set to -1 and the slot is cleared.
                            if (true == seedsFromStorage && effectTimers[getSelectedSlot()] != -1) {
                                effectTimers[getSelectedSlot()]--;
                                drawUnitStatus(index);
                                placeSource--;
                                if (0 == effectTimers[getSelectedSlot()]) {
                                    units[0].moveState.step = -1;
                                    seedsFromStorage = false;
                                    removeEntry(getSelectedSlot());
                                    setState(2);
                                }
                            }
                            // The condition reduces to dragScrollArmed && !hasMoney(cost), with the
                            // cost from cropTable[chosenSeed][1]. If the player is short, the
                            // tool is disarmed and nothing is applied.
                            if (dragScrollArmed && (!dragScrollArmed || !canAfford(cropTable[chosenSeed][1]))) {
                                showNoMoney();
                                units[0].moveState.step = -1;
                                break;
                            }
                            drawUnitStatus(index);
                            // The effect goes at the cursor in map coordinates, that is the screen
                            // cursor plus the camera offset.
                            queueBuild(pointerX + viewX, pointerY + viewY, 2, index, chosenSeed);
                            placeSource--;
                            units[index].setPartVariant(1);
                            // Money is taken only when isPaidAction agrees, using the same cost
                            // column that was checked above.
                            if (isOnFarm()) {
                                short cost = cropTable[chosenSeed][1];
                                queueCoins(-cost, units[index]);
                                playSound(33, 1);
                            }
                            break;
                        }
                        // With no armed tool in chapter 1, a tap opens the shop on tab 6, unless
                        // tool mode 1 is set; setState(3) also resets dragAnchorY and rebuilds the
                        // shop.
                        if (1 != units[0].moveState.step && currentArea == 1) {
                            openShopTab(0);
                            actionRingOpen = false;
                            ringSizeStep = 6;
                            setState(3);
                            actionRingOpen = false;
                            playSound(24, 1);
                        }
                        break;
                    case 3:
                        focusEntity(units[index]);
                        break;
                    // Actions 4 and 5 do the same work. They first cancel an armed tool of mode 1
                    // or 2, then work the plot with effect 3 and set activeTool to 2.
                    case 4:
                        {
                            if (units[0].moveState.step == 2 || 1 == units[0].moveState.step) {
                                units[0].setMoveStep(-1);
                            }
                            drawUnitStatus(index);
                            queueAction(units[index].pixelX, units[index].pixelY, 3, index);
                            units[index].setPartVariant(1);
                            setState(2);
                            activeTool = 2;
                            break;
                        }
                    case 5:
                        {
                            if (units[0].moveState.step == 2 || 1 == units[0].moveState.step) {
                                units[0].setMoveStep(-1);
                            }
                            drawUnitStatus(index);
                            queueAction(units[index].pixelX, units[index].pixelY, 3, index);
                            units[index].setPartVariant(1);
                            setState(2);
                            activeTool = 2;
                            break;
                        }
                    case 6:
                        // Like action 0 it costs 10, but it is refused in chapter 2 while quest 0
                        // is current, and while quest 1 is current unless that quest is at state
                        // 4. Only isPaidAction decides the charge, and success leaves the state
                        // unchanged.
                        if (!isQueued(index) && (currentArea != 2 || activeQuest != 0) && (currentArea != 2 || activeQuest != 1 || questStates[activeQuest] == 4)) {
                            if (canAfford(10)) {
                                drawUnitStatus(index);
                                if (isOnFarm()) {
                                    playSound(33, 1);
                                    queueCoins(-10, units[index]);
                                }
                                queueAction(units[index].pixelX, units[index].pixelY, 1, index);
                                units[index].setPartVariant(1);
                                break;
                            }
                            showNoMoney();
                            setState(2);
                        }
                        break;
                    default:
                        break;
                }
                // After any kind-5 action, a focus that is still active (from action 3 or an
                // earlier selection) returns play to state 2.
                if (actionRingOpen) {
                    setState(2);
                }
                return;
            }
            focusEntity(units[index]);
            return;
        }
        // A busy plot or pen is harvested only if canHarvest allows it: type 3 reworks the plot,
        // type 6 the pen, and both get effect 13 and phase 1.
        if (units[index].hasPest()) {
            queueAction(units[index].pixelX, units[index].pixelY, 13, index);
            if (units[index].type == 3) {
                drawUnitStatus(index);
            } else if (units[index].type == 6) {
                drawUnitBodies(index);
            }
            units[index].setPartVariant(1);
            units[index].dismissAlert();
        }
    }

    // Selects the entity, scrolls the camera to it and opens its menu or quest dialog.
    private void focusEntity(Unit entity) {
        // A tap on the entity that is already focused does nothing. Moving focus away from a
        // worker (type 2) makes it idle again and removes its highlight, so previousMode must
        // point to a live entity while moving is true.
        if (actionRingOpen) {
            if (ringUnitId == entity.tableIndex) {
                return;
            }
            if (units[ringUnitId].type == 2) {
                units[ringUnitId].setAutoFlag(true);
                units[ringUnitId].slot.walking = false;
                units[ringUnitId].setAction(2);
            }
        }
        // For plots, visibility is tested with the bounds of frame 18 of sprites[8], placed at the
        // tile's horizontal centre and the entity's bottom edge, in screen coordinates.
        if (entity.type == 3) {
            boolean visible = false;
            computeFrameBounds(sprites[8], 18, entity.pixelX + (cellWidth >> 1) - viewX, entity.pixelY + entity.overlayOffsetY() - viewY, scratchBox);
            if (scratchBox[0] >= 0 && scratchBox[1] >= 0 && scratchBox[2] <= Screen.width && scratchBox[3] <= Screen.height) {
                visible = true;
            }
            // The camera moves by exactly the overhang on each side. For example, a right bound of
            // 350 with canvasWidth 320 gives targetX = toolbarStep + 30, and a top bound of -12 gives
            // targetY = mapRight - 12.
            if (!visible) {
                computeFrameBounds(sprites[8], 18, entity.pixelX + (cellWidth >> 1) - viewX, entity.pixelY + entity.overlayOffsetY() - viewY, scratchBox);
                int targetX = viewX;
                int targetY = viewY;
                if (scratchBox[2] > canvasWidth) {
                    targetX += scratchBox[2] - canvasWidth;
                }
                if (scratchBox[0] < 0) {
                    targetX += scratchBox[0];
                }
                if (scratchBox[1] < 0) {
                    targetY += scratchBox[1];
                }
                if (scratchBox[3] > canvasHeight) {
                    targetY += scratchBox[3] - canvasHeight;
                }
                startCameraScrollTo(targetX, targetY);
            }
        } else {
            // Type 8 is never focused, and neither is any chapter-1 kind from 33 to 36 that is
            // already unlocked.
            if (entity.type == 8) {
                return;
            }
            if (entity.kind == 36 && currentArea == 1 && area5Locked || entity.kind == 33 && currentArea == 1 && area2Locked || entity.kind == 34 && currentArea == 1 && area3Locked
                    || entity.kind == 35 && currentArea == 1 && area4Locked) {
                return;
            }
            // Other entities need an 80-pixel margin around their anchor, with another 100 pixels
            // plus the entity height above it. For example, projX 390, toolbarStep 0 and width 320
            // gives 470 > 320, so targetX = 150 + 20 = 170.
            entity.projectFootprint();
            boolean pastRight = projX + 80 > viewX + canvasWidth;
            boolean pastLeft = projX - 80 < viewX;
            boolean pastBottom = projY + 80 - entity.overlayOffsetY() > viewY + canvasHeight;
            boolean pastTop = projY - 80 - 100 - entity.overlayOffsetY() < viewY;
            if (pastRight || pastLeft || pastBottom || pastTop) {
                int targetX = viewX;
                int targetY = viewY;
                if (pastRight) {
                    targetX += projX + 80 - (viewX + canvasWidth);
                    targetX += 20;
                }
                if (pastLeft) {
                    targetX -= viewX - (projX - 80);
                    targetX -= 20;
                }
                if (pastTop) {
                    targetY -= viewY - (projY - 80 - 100);
                }
                startCameraScrollTo(targetX, targetY);
            }
        }
        // Focus is set before the worker checks; a worker whose move count is 0 is not focused at
        // all.
        actionRingOpen = true;
        if (entity.type == 2) {
            if (entity.unitValue() == 0) {
                actionRingOpen = false;
                return;
            }
            entity.resetToIdle();
            entity.setAutoFlag(false);
            entity.setAction(2);
        }
        boolean opensMenu;
        // A chapter-5 worker of kind 12 in state 0 during quest 35 does not open a menu, and
        // neither do type-4 buildings of kind 30, 37 or 38, which go to the quest path below.
        if (entity.type == 2 && entity.kind == 12 && activeQuest == 35 && currentArea == 5 && entity.slot.stage == 0) {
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
            initActionMenu(entity.tableIndex);
            if (entity.kind == 60 && currentArea != 1) {
                actionRingOpen = false;
                askGoHome();
            } else if (entity.kind == 33 && currentArea == 1 && !area2Locked) {
                if (activeQuest == 7 && questStates[7] == 4) {
                    clearStageFlags(2);
                }
                actionRingOpen = false;
                enqueueMessage((byte) 6, lookupText(2079, 2), lookupText(2081, 2));
            } else if (entity.kind == 34 && currentArea == 1 && !area3Locked) {
                if (activeQuest == 32 && questStates[32] == 4) {
                    clearStageFlags(3);
                }
                actionRingOpen = false;
                enqueueMessage((byte) 23, lookupText(2079, 2), lookupText(2082, 2));
            } else if (entity.kind == 35 && currentArea == 1 && !area4Locked) {
                if (activeQuest == 21 && questStates[21] == 4) {
                    clearStageFlags(4);
                }
                actionRingOpen = false;
                enqueueMessage((byte) 24, lookupText(2079, 2), lookupText(2083, 2));
            } else if (entity.kind == 36 && currentArea == 1 && !area5Locked) {
                actionRingOpen = false;
                enqueueMessage((byte) 25, lookupText(2079, 2), lookupText(2084, 2));
            }
            setState(2);
            return;
        }
        // A quest building responds only in its own chapter: kind 30 in chapter 2, 37 in chapter
        // 3, 38 in chapter 4.
        actionRingOpen = false;
        boolean chapter2Building = entity.type == 4 && entity.kind == 30 && currentArea == 2;
        boolean chapter3Building = entity.type == 4 && entity.kind == 37 && currentArea == 3;
        boolean chapter4Building = entity.type == 4 && entity.kind == 38 && currentArea == 4;
        boolean questActive = isValidTask(activeQuest);
        if (chapter2Building || chapter3Building || chapter4Building) {
            if (questActive) {
                // If the active quest targets another building kind, the method returns without
                // refreshing ringY.
                boolean questTarget = questTable[activeQuest][56] == entity.kind;
                if (!questTarget) {
                    return;
                }
                boolean questStarted = questStates[activeQuest] == 2;
                // A started quest that has an opening dialog shows it in state 14, with effect 9
                // on the building.
                if (questStarted && questTable[activeQuest][9] != -1) {
                    toolbarVisible = false;
                    loadStepText(activeQuest);
                    setState(14);
                    this.queueAction(entity.pixelX, entity.pixelY, 9, entity.tableIndex);
                }
                boolean questFinished = questStates[activeQuest] == 4;
                if (questFinished) {
                    // Pick the closing message for the finished quest.
                    switch (activeQuest) {
                        // Many quests choose one of two messages by comparing progress with column
                        // 27. For example, quest 0 with progress 5 and a threshold of 5 gets 4132,
                        // while progress 4 gets 4133.
                        case 0:
                            messageIds = new int[1];
                            if (goal1Count[0] >= questTable[0][27]) {
                                messageIds[0] = 4132;
                                break;
                            }
                            messageIds[0] = 4133;
                            break;
                        case 1:
                            (messageIds = new int[1])[0] = 4141;
                            break;
                        case 2:
                            (messageIds = new int[1])[0] = 4144;
                            break;
                        case 3:
                            messageIds = new int[1];
                            if (goal1Count[3] >= questTable[3][27]) {
                                messageIds[0] = 4155;
                                break;
                            }
                            messageIds[0] = 4156;
                            break;
                        // These quests leave messageIds as it already was and still go on to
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
                            (messageIds = new int[1])[0] = 4171;
                            break;
                        case 6:
                            (messageIds = new int[1])[0] = 4181;
                            break;
                        case 7:
                            (messageIds = new int[1])[0] = 4190;
                            break;
                        case 8:
                            messageIds = new int[1];
                            if (goal1Count[8] >= questTable[8][27]) {
                                messageIds[0] = 4199;
                                break;
                            }
                            messageIds[0] = 4201;
                            break;
                        case 9:
                            messageIds = new int[1];
                            if (goal1Count[9] >= questTable[9][27]) {
                                messageIds[0] = 4204;
                                break;
                            }
                            messageIds[0] = 4200;
                            break;
                        case 10:
                            messageIds = new int[1];
                            if (goal1Count[10] >= questTable[10][27]) {
                                messageIds[0] = 4212;
                                break;
                            }
                            messageIds[0] = 4213;
                            break;
                        case 11:
                            (messageIds = new int[1])[0] = 4220;
                            break;
                        case 13:
                            // When progress has met the threshold, the single entry stays 0.
                            messageIds = new int[1];
                            if (goal1Count[13] < questTable[13][27]) {
                                messageIds[0] = 4238;
                            }
                            break;
                        case 15:
                            (messageIds = new int[1])[0] = 4256;
                            break;
                        case 19:
                            messageIds = new int[1];
                            if (goal1Count[19] >= questTable[19][27]) {
                                messageIds[0] = 4269;
                                break;
                            }
                            messageIds[0] = 4270;
                            break;
                        case 21:
                            (messageIds = new int[1])[0] = 4282;
                            break;
                        case 23:
                            messageIds = new int[1];
                            if (goal1Count[23] >= questTable[23][27]) {
                                messageIds[0] = 4297;
                                break;
                            }
                            messageIds[0] = 4298;
                            break;
                        case 25:
                            messageIds = new int[1];
                            // Quests 25 and 33 also need goal2Count to reach column 31
                            // before they get the first message.
                            if (goal1Count[25] >= questTable[25][27] && goal2Count[25] >= questTable[25][31]) {
                                messageIds[0] = 4311;
                                break;
                            }
                            messageIds[0] = 4312;
                            break;
                        case 26:
                            messageIds = new int[1];
                            if (goal1Count[26] >= questTable[26][27]) {
                                messageIds[0] = 4319;
                                break;
                            }
                            messageIds[0] = 4320;
                            break;
                        case 27:
                            (messageIds = new int[1])[0] = 4327;
                            break;
                        case 32:
                            (messageIds = new int[1])[0] = 4362;
                            break;
                        case 33:
                            messageIds = new int[1];
                            if (goal1Count[33] >= questTable[33][27] && goal2Count[33] >= questTable[33][31]) {
                                messageIds[0] = 4371;
                                break;
                            }
                            messageIds[0] = 4372;
                            break;
                        case 34:
                            messageIds = new int[1];
                            if (goal1Count[34] >= questTable[34][27]) {
                                messageIds[0] = 4379;
                                break;
                            }
                            messageIds[0] = 4380;
                            break;
                        // Quests with no case clear the message list, so the dialog below is
                        // skipped.
                        default:
                            messageIds = null;
                            break;
                    }
                    // prepareQuestMessages runs before the null check, so it also runs when the
                    // list was cleared.
                    loadTextBox();
                    if (messageIds == null) {
                        return;
                    }
                    toolbarVisible = false;
                    setState(14);
                    this.queueAction(entity.pixelX, entity.pixelY, 9, entity.tableIndex);
                }
            }
            // ringY is refreshed for any chapter building that was tapped, unless a return
            // above ended the method first.
            ringY = getQuestStatus();
        }
    }

    // Returns 0 for an animal (type 2) at stage 1 or 2, 1 or 2 for a tree's (type 6) state, -1 otherwise.
    public static int getEntityStatus(int index) {
        // A null slot gives -1. For a pen, stage 3, 4 or 5 gives 2 even when it is ready; for
        // example, ready at stage 4 returns 2, while ready at stage 1 returns 1.
        if (units[index] == null) {
            return -1;
        }
        int status = -1;
        switch (units[index].type) {
            case 2:
                if (units[index].slot.stage != 1 && units[index].slot.stage != 2) {
                    break;
                }
                status = 0;
                break;
            case 6:
                if (units[index].treeCycle.open) {
                    status = 1;
                }
                if (units[index].treeCycle.state != 3 && units[index].treeCycle.state != 4 && units[index].treeCycle.state != 5) {
                    break;
                }
                status = 2;
                break;
            default:
                break;
        }
        return status;
    }

    // Clears the 4x4 tile area of a plot (kind 5) and puts the player back on the map if it stood there.
    private static void removePlot(int index) {
        // Only kind 5 is removed. Its footprint is the 4x4 block starting at its tileX and tileY,
        // so a plot at (10, 6) clears x 10 to 13 and y 6 to 9.
        if (units[index] != null && units[index].kind == 5) {
            boolean playerOnIt = false;
            if (units[0] != null) {
                // The player lookup must happen before the clearing loop, because that loop erases
                // the layer-0 cell being tested.
                playerOnIt = getCell(units[0].tileX, units[0].tileY, 0) == index;
            }
            for (int tileX = units[index].tileX; tileX < units[index].tileX + 4; tileX++) {
                for (int tileY = units[index].tileY; tileY < units[index].tileY + 4; tileY++) {
                    setTile(tileX, tileY, -1, 0);
                }
            }
            if (playerOnIt) {
                // The player index is written back at its own tile with layer value 2 after the
                // area was set to -1.
                setTile(units[0].tileX, units[0].tileY, units[0].tableIndex, 2);
            }
            // The slot is cleared last, because the loops above read its tile coordinates.
            units[index] = null;
        }
    }

    /**
     * Sets the current state and runs that state's setup.
     */
    private static void setState(int newState) {
        // The previous state is recorded on every call, even when newState equals the current
        // state.
        previousMode = playMode;
        playMode = newState;
        if (newState == 5) {
            releasedUnitId = 0;
            pressedUnitId = 0;
        }
        switch (playMode) {
            case 1:
                {
                    // In game mode 11 during quest 17, quest progress is recounted each time state
                    // 1 is entered.
                    if (gameState == 11 && activeQuest == 17 && units != null) {
                        // Count the buildings that stand on one of the quest's target tiles.
                        int matches = 0;
                        for (int i = 0; i < units.length; i++) {
                            if (units[i] != null) {
                                if (units[i].kind == 5) {
                                    // Each building is counted at most once: the walk stops at its
                                    // first matching target node. If markedTileEnd is 0, the walk checks
                                    // no nodes.
                                    for (int node = 0; node != markedTileEnd; node = nextHistoryIndex(node)) {
                                        if (units[i].tileX == markedTileX[node] && units[i].tileY == markedTileY[node]) {
                                            matches++;
                                            break;
                                        }
                                    }
                                }
                                // This is written for every non-null entity, so the last write,
                                // made after all earlier entities were checked, holds the full
                                // count; three buildings on target tiles give 3.
                                goal1Count[17] = matches;
                            }
                        }
                    }
                    GameCanvas.resetScroll();
                    pauseMenuPage = 1;
                    pressedItem = -1;
                    menuScrollRow = 0;
                    menuTextIds = new int[7];
                    String appProperty;
                    try {
                        // A missing property, "0", an empty value or a thrown exception all give
                        // the six-item menu without entry 103.
                        appProperty = GloftFARM.instance.getAppProperty("URL-SUPPORT");
                    } catch (Exception e) {
                        appProperty = "";
                    }
                    if (appProperty != null && !appProperty.equals("0") && !appProperty.equals("")) {
                        // When the property allows it, entry 103 comes first and shifts the other
                        // six entries down by one.
                        menuTextIds[0] = 103;
                        menuTextIds[1] = 17;
                        menuTextIds[2] = 27;
                        menuTextIds[3] = 28;
                        menuTextIds[4] = 13;
                        menuTextIds[5] = 18;
                        menuTextIds[6] = 15;
                        hasSupportRow = true;
                        menuRowCount = 7;
                    } else {
                        menuTextIds[0] = 17;
                        menuTextIds[1] = 27;
                        menuTextIds[2] = 28;
                        menuTextIds[3] = 13;
                        menuTextIds[4] = 18;
                        menuTextIds[5] = 15;
                        hasSupportRow = false;
                        menuRowCount = 6;
                    }
                    modalOpen = true;
                    return;
                }
            case 2:
                attackReady = true;
                return;
            case 3:
                shopTab = 0;
                playSound(24, 1);
                initShopMenu();
                break;
            case 4:
                {
                    // Entering state 4 lets the last used worker move again and clears activeTool
                    // to -1.
                    if (units[actionUnitId] != null && units[actionUnitId].type == 2) {
                        units[actionUnitId].setAutoFlag(false);
                    }
                    activeTool = -1;
                    return;
                }
            case 5:
                cameraFlinging = false;
                return;
            case 7:
                {
                    // Both fade flags are raised together when state 7 is entered.
                    inBattle = true;
                    bypassQueue = true;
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
                units[0].setAnim(0, 0, -1);
                return;
            case 5:
                units[0].setAnim(0, 1, -1);
                return;
            case 6:
                units[0].setAnim(0, 2, -1);
                return;
            case 7:
                units[0].setAnim(0, 3, -1);
                break;
            default:
                break;
        }
    }

    /**
     * Tests the point against the shared hitRect, which must be filled before this is called.
     */
    private static boolean isInHitRect(int x, int y) {
        return isInsideRhombus(x, y, mapDiamond);
    }


    // Builds the shop list for state 3: the tab in shopTab (0, set just before by setState)
    // is filled by openShopTab.
    private static void initShopMenu() {
        openShopTab(shopTab);
    }

    // State code of the current quest in questStates, or -1 when no quest is current.
    private static int getQuestStatus() {
        if (activeQuest == -1) {
            return -1;
        }
        return questStates[activeQuest];
    }
  /*
   * Drives pointer handling for a grid-based unit game on a MIDP Canvas, all through shared static
   * state. It lets the player grab, drag and drop a unit and then applies the drop outcome held in
   * placeSource. It scrolls the camera by direct drag, by a decaying fling or by a stepped scroll
   * toward a target. It also builds the context action menu for a focused unit. The pointer flags
   * (bypassQueue, touchDragged, adsAvailable, tapPending, pointerIdle) are read each frame by updateInput,
   * updateCamera and resolveTouchAction. The index fields actionUnitId, ringUnitId and
   * highlightedUnitId select slots of the units array. For the menu, initActionMenu must run before
   * resolveTouchAction or getChosenRingAction, and resetActionMenu releases the menu arrays again.
   */
	/**
	 * Runs once per frame and returns at once while modalOpen is set. While a unit is held
	 * (unitHeld) the unit follows the pointer and is dropped and resolved; otherwise a press may
	 * grab the active unit.
	 */
	private void updateInput()
	{
		if(modalOpen)
		{
			return;
		}
		// While input is restricted, a press on a unit of kind 3 with subKind 4 or 5 is resolved
		// right away through queueAction and applyPendingAction, and the rest of the frame is
		// skipped.
		if(!allowInput && tapPending)
		{
			int pickedUnit = pickTouchedUnit();
			if(pickedUnit > -1)
			{
				if(units[pickedUnit].type==3&&(units[pickedUnit].buildState.stage==4||units[pickedUnit].buildState.stage==5))
				{
					drawUnitStatus(pickedUnit);
					int i2 = units[pickedUnit].pixelX;
					int i = units[pickedUnit].pixelY;
					queueAction(i2,i,3,pickedUnit);
					units[pickedUnit].setPartVariant(1);
					setState(2);
					activeTool = 2;
					applyPendingAction();

					return;
				}
			}
		}

		// unitHeld is set further down when a press lands on a grabbed unit, so this branch runs
		// only on later frames of that hold.
		if(unitHeld)
		{
			// The pointer's world position is viewX+pointerX and viewY+pointerY; the offsets
			// below then shift the unit by half its footprint so it sits relative to the pointer
			// instead of hanging from its corner.
			if(touchDragged || (heldObjectMoved && pointerIdle))
			{
				heldObjectMoved = true;
				computeSlopeDeltas(viewX+pointerX,viewY+pointerY);

				targetX += computeOffsetX(units[actionUnitId].width);
				targetY += computeOffsetY(units[actionUnitId].height);

				units[actionUnitId].placeAt(targetX,targetY);
				clampCamera();
			}
			// A release ends the hold, but the drop below still runs in the same frame when
			// tapPending is also set.
			if(touchReleased)
			{
				unitHeld = false;
				heldObjectMoved = false;
			}

			if(tapPending)
			if(!isBlocked(units[actionUnitId].tileX,units[actionUnitId].tileY,units[actionUnitId].width,units[actionUnitId].height))
			{
				units[actionUnitId].useBaseVariants();

				if(units[actionUnitId].type==2)
				{
					selectedUnit = units[actionUnitId];
					units[actionUnitId].setAutoFlag(true);
					selectedUnit.setAction(selectedUnit.slot.prevAction);
				}

				markFootprint(units[actionUnitId]);
				units[actionUnitId].onMap = true;
				playSound(26,1);
				if(units[actionUnitId].type==1)
				{
					drawUnitParts(actionUnitId);
				}
				else if(units[actionUnitId].type==6)
				{
					drawUnitBodies(actionUnitId);
				}
				else if(units[actionUnitId].type==7)
				{
					drawUnitShadow(actionUnitId);
				}

				// Under restricted input, the first qualifying drop of each kind sets its one-shot
				// flag; the else-if chain means one drop sets at most one flag.
				if(!allowInput)
				if(!selectPressed&&(3==placeSource||2==placeSource))
				{
					if(units[actionUnitId].type==2&&!firstAnimalPlaced)
					{
						firstAnimalPlaced = true;
					}
					else
					if(units[actionUnitId].type==6&&!firstTreePlaced)
					{
						firstTreePlaced = true;
					}
					else
					if(units[actionUnitId].type==7&&!showInfo)
					{
						showInfo = true;
					}
					else
					if(isShelterKind(units[actionUnitId].kind)&&!firstBuildingPlaced)
					{
						firstBuildingPlaced = true;
					}
				}

				if(!allowInput)
				{
					setState(2);
				}
				// The removal and the reset of placeSource come before the kind checks, so the checks
				// below still read the unit through actionUnitId, whose slot is not cleared
				// here.
				if(3==placeSource)
				{
					removeEntry(getSelectedSlot());
					placeSource = -1;

					if(isLinkedBuilding(units[actionUnitId].kind))
					{
						rebalanceGroup(actionUnitId);
					}
					else
					if(isShelterKind(units[actionUnitId].kind))
					{
						rebalanceGroup(actionUnitId);
					}
					else
					if(isLinkedTree(units[actionUnitId].kind))
					{
						linkToBuilding(units[actionUnitId].kind);
					}

					// When input is open, this outcome also clears the hint bubble, sets
					// tutorialStep to 17 and steps the stage and state forward before the kind
					// checks.
					if(allowInput)
					{
						captionText=null;
						stepMarkers[0]=null;
						markerCount=0;
						selectPressed=true;
						allowInput = true;
						tutorialStep = 17;
						setupTutorialStep();
						setState(9);
						finishDialog();
					}

					if(units[actionUnitId].type==1)
					{
						if(isOnFarm())
						{
							tickAchievement(9);
						}
					}
					else
					if(units[actionUnitId].type==7)
					{
						if(isOnFarm())
						{
							tickAchievement(10);
						}
					}
					else
					if(units[actionUnitId].type==2)
					{
						if(isOnFarm())
						{
							int index = findAnimalRow(units[actionUnitId].kind);
							clearGoal(index);
						}
					}
					else
					if(units[actionUnitId].type==6)
					{
						if(isOnFarm())
						{
							int index = findTreeRow(units[actionUnitId].kind);
							clearBonus(index);
						}
					}
				}
				else
				if(2==placeSource)
				{
					playSound(33,1);
					if(units[actionUnitId].type==1)
					{
						int i = buildingStat(units[actionUnitId].kind,2);
						queueCoins(-(i),units[actionUnitId]);
						int SPAWN_UNIT = buildingStat(units[actionUnitId].kind,4);
						queueXp(SPAWN_UNIT, units[actionUnitId]);
						if(isLinkedBuilding(units[actionUnitId].kind))
						{
							rebalanceGroup(actionUnitId);
						}
						else
						if(isShelterKind(units[actionUnitId].kind))
						{
							rebalanceGroup(actionUnitId);
						}
						if(isOnFarm())
						{
							tickAchievement(9);
						}
					}
					else
					if(units[actionUnitId].type==2)
					{
						// selectedUnit was set to this same unit when it was dropped, because it
						// is kind 2, so the lookup uses the dropped unit's typeId.
						int i = findAnimalRow(selectedUnit.kind);
						queueCoins(-animalTable[i][2],units[actionUnitId]);
						int SPAWN_UNIT = animalTable[i][6];
						queueXp(SPAWN_UNIT,units[actionUnitId]);

						if(isOnFarm())
						{
							clearGoal(i);
						}
					}
					else
					if(units[actionUnitId].type==6)
					{
						int i = findTreeRow(units[actionUnitId].kind);

						queueCoins(-treeTable[i][2],units[actionUnitId]);
						int SPAWN_UNIT = treeTable[i][4];
						queueXp(SPAWN_UNIT,units[actionUnitId]);
						if(isLinkedTree(units[actionUnitId].kind))
						{
							linkToBuilding(units[actionUnitId].kind);
						}
						if(isOnFarm())
						{
							clearBonus(i);
						}
					}
					inBattle = false;
				}
			}
		}
		else
		if(!isToolbarPressed())
		{
			if(touchPressed)
			if(units[actionUnitId] != null)
			if(units[actionUnitId].isHittable())
			{
				heldObjectMoved = false;
				unitHeld = true;
			}

			// While the active unit is not grabbed it is moved to the pointer's world position
			// every frame.
			if(tapPending)
			{
				if(!units[actionUnitId].isHittable())
				{
					int i=viewX+pointerX,j=viewY+pointerY;
					units[actionUnitId].setPosition(i,j);
				}
			}
			if(touchDragged)
			{
				dragScrollArmed = true;
				updateTurnFlags();
			}
		}
		// Kind-2 units keep their effect updated every frame while outcome 2 or 3 is pending.
		if(2==placeSource||3==placeSource)
		if(units[actionUnitId]!=null&&units[actionUnitId].type==2)
		{
			units[actionUnitId].layoutByType();
		}

		// offset of the hint bubble from the pointer
		int SELECT_LEFT = 10,SELECT_UP = 20;
		// The bubble sits in screen coordinates 10 left and 20 above the pointer; with projX
		// 200 and viewX 50 it is drawn at x 140.
		if(allowInput)
		{
			if(stepMarkers[0]!=null&&units[actionUnitId] != null)
			if(dialogY==1)
			{
					units[actionUnitId].projectFootprint();
					stepMarkers[0].setPosition(projX-viewX-SELECT_LEFT, projY-viewY-SELECT_UP);
			}
		}
	}
	/**
	 * Returns -(ceil(range/2) - 3) for non-negative ranges; 5 gives 3-3 = 0, and 4 gives 2-3 = -1,
	 * which is returned as 1.
	 */
	private static int computeOffsetX(int footprintWidth)
	{
		int dx=(footprintWidth/2);
		if(footprintWidth % 2 !=0)
			dx++;
		dx-=3;
		dx=-dx;
		return dx;
	}
	/**
	 * Returns -(ceil(range/2) + 2) for non-negative ranges; 3 gives 2+2 = 4, returned as -4.
	 */
	private static int computeOffsetY(int footprintHeight)
	{
		int dy=footprintHeight/2;
		if(footprintHeight % 2 !=0)
			dy++;
		dy+=2;
		dy=-dy;
		return dy;
	}
	/**
	 * Applies the stored drop outcome to the unit at actionUnitId and does nothing when that
	 * index is negative.
	 */
	private static void applyPendingAction()
	{
		if(actionUnitId<0)return;

		if(units[actionUnitId] != null)
		if(units[actionUnitId].type==2)
		{
			units[actionUnitId].setAutoFlag(true);
		}

		if(3==placeSource)
		{
			units[actionUnitId] = null;
			placeSource = -1;
		}
		else
		if(2==placeSource)
		{
			units[actionUnitId] = null;
			placeSource = -1;
		}
		else
		if(1==placeSource)
		{
			// Outcome 1 puts the unit back at the saved position; the redraw that follows picks a
			// draw routine by the kind of the unit at ringUnitId.
			units[actionUnitId].setPositionOf(moveOriginX,moveOriginY);
			units[actionUnitId].useBaseVariants();
			units[actionUnitId].onMap = true;

			if(units[ringUnitId].type==1)
			{
				drawUnitParts(ringUnitId);
			}
			else
			if(units[ringUnitId].type==6)
			{
				drawUnitBodies(ringUnitId);
			}
			else
			if(units[ringUnitId].type==7)
			{
				drawUnitShadow(ringUnitId);
			}
		}
		else
		if(5==placeSource)
		{
			// The unit is attached to containerUnit before it is detached and its slot cleared, so the
			// reference is still valid during the attach.
			containerUnit.storeUnit(units[actionUnitId]);

			units[actionUnitId].clearTiles();
			units[actionUnitId] = null;
		}
	}
	private static void unlockCamera()
	{
		cameraLocked = false;
	}
	/**
	 * Snaps the camera at once so the point read from projX/projY, after
	 * unit.updatePosition(), sits at Screen.centerX/centerY, then clamps it to the map bounds.
	 */
	private static void centerOnUnit(Unit unit)
	{
		if (cameraLocked)
		{
			return;
		}

		unit.projectFootprint();

		int x=projX;
		int y=projY;

		if(!cameraLocked)
		{
			viewX=x-Screen.centerX;
			viewY=y-Screen.centerY;

			clampCameraToMap();
		}
	}

	private static void centerCameraAbovePointer(Unit unit, int x, int y)
	{
		if (cameraLocked)
		{
			return;
		}

		unit.projectFootprint();

		// Scrolls so the point 26 pixels above the read position ends up centred.
		startCameraScroll(projX,projY-26);
	}

	private static void centerCameraOnPointer(Unit unit)
	{
		if (cameraLocked)
		{
			return;
		}

		unit.projectFootprint();
		startCameraScroll(projX,projY);
	}
	/**
	 * Prepares a stepped scroll that centres (x, y), clamped to at least 0 and to the far bounds.
	 * The step count is the larger of |dx|/10 and |dy|/10. Example: camera (0,0), point (400,180)
	 * gives target (240,60), 24 steps and increments of 10 and 2; integer division leaves 12 of
	 * the y distance uncovered by the increments.
	 */
	private static void startCameraScroll(int x,int y)
	{
		if (cameraLocked)
		{
			return;
		}

		scrollFromX = viewX;
		scrollFromY = viewY;
		scrollToX=x-(canvasWidth>>1);
		scrollToY=y-(canvasHeight>>1);
		if(scrollToX < 0) scrollToX = 0;
		if(scrollToY < 0) scrollToY = 0;

		if(scrollToX >= endX+cursorY-SCREEN_WIDTH) scrollToX = endX+cursorY-SCREEN_WIDTH;
		if(scrollToY >= bottomY+cursorY-SCREEN_HEIGHT) scrollToY = bottomY+cursorY-SCREEN_HEIGHT;

		int stepX = (scrollToX-scrollFromX)/10;
		int stepY = (scrollToY-scrollFromY)/10;
		if(stepX < 0) stepX = -stepX;
		if(stepY < 0) stepY = -stepY;
		scrollStepIndex = 1;
		scrollStepCount = stepX > stepY ? stepX : stepY;
		if(scrollStepCount <= 0) scrollStepCount = 1;
		scrollStepX = (scrollToX-scrollFromX)/scrollStepCount;
		scrollStepY = (scrollToY-scrollFromY)/scrollStepCount;
		cameraScrolling = true;
	}

	/**
	 * Same as startCameraScroll, but (x, y) is used directly as the camera's top-left instead of
	 * being centred.
	 */
	private static void startCameraScrollTo(int x,int y)
	{
		if (cameraLocked)
		{
			return;
		}
		scrollFromX = viewX;
		scrollFromY = viewY;
		scrollToX=x;
		scrollToY=y;

		if(scrollToX < 0) scrollToX = 0;
		if(scrollToY < 0) scrollToY = 0;
		if(scrollToX >= endX+cursorY-SCREEN_WIDTH) scrollToX = endX+cursorY-SCREEN_WIDTH;
		if(scrollToY >= bottomY+cursorY-SCREEN_HEIGHT) scrollToY = bottomY+cursorY-SCREEN_HEIGHT;

		int stepX = (scrollToX-scrollFromX)/10;
		int stepY = (scrollToY-scrollFromY)/10;
		if(stepX < 0) stepX = -stepX;
		if(stepY < 0) stepY = -stepY;
		scrollStepIndex = 1;
		scrollStepCount = stepX > stepY ? stepX : stepY;
		if(scrollStepCount <= 0) scrollStepCount = 1;
		scrollStepX = (scrollToX-scrollFromX)/scrollStepCount;
		scrollStepY = (scrollToY-scrollFromY)/scrollStepCount;
		cameraScrolling = true;
	}

	/**
	 * A locked camera only cancels any fling. Otherwise a drag moves the camera opposite to the
	 * finger, at most 16 pixels per axis per frame, and a fling keeps it moving while its velocity
	 * decays.
	 */
	private static void updateCamera()
	{
		if (cameraLocked)
		{
			cameraFlinging = false;
			cameraDragging = false;
			return;
		}

		if(touchDragged)
		{
			int dx = dragStepX;
			int dy = dragStepY;
			if(dx>16)dx=16;
			else if(dx<-16)dx=-16;
			if(dy>16)dy=16;
			else if(dy<-16)dy=-16;
			viewX = viewX-dx;
			viewY = viewY-dy;
			clampCameraToMap();
		}
		else
		if(cameraFlinging)
		{
			if(flingSpeedX == 0 && flingSpeedY==0){
				cameraFlinging=false;
				cameraDragging = false;
				return;
			}
			// Each frame a fling velocity moves 110 toward zero, and the camera moves by
			// (old+new)*55/2000. Example: 1000 becomes 890, giving 51, which the loop below cuts
			// by 10% at a time to 15.
			int timeStampS=flingSpeedX;
			int timeStampS2=flingSpeedY;

			// fling velocity decays towards zero
			if(flingSpeedX>0)flingSpeedX-=110;
			else if(flingSpeedX<0)flingSpeedX+=110;
			if(flingSpeedY>0)flingSpeedY-=110;
			else if(flingSpeedY<0)flingSpeedY+=110;

			// A velocity that reached or crossed zero is pinned at 0, so the decay never flips its
			// sign.
			if((timeStampS>=0&&flingSpeedX<=0)||(timeStampS<=0&&flingSpeedX>=0))
				flingSpeedX=0;

			if((timeStampS2>=0&&flingSpeedY<=0)||(timeStampS2<=0&&flingSpeedY>=0))
				flingSpeedY=0;
			if(cameraFlinging)
			{
				timeStampS+=flingSpeedX;
				timeStampS2+=flingSpeedY;
				timeStampS=timeStampS*55/2000;
				timeStampS2=timeStampS2*55/2000;
				int MAX_DRAG_SPEED =16;

				// Both axes are scaled together, which keeps the fling's direction while capping
				// each axis at 16.
				while((timeStampS>MAX_DRAG_SPEED)||(timeStampS<-MAX_DRAG_SPEED)||
						(timeStampS2>MAX_DRAG_SPEED)||(timeStampS2<-MAX_DRAG_SPEED))
				{
					timeStampS=timeStampS*90/100;
					timeStampS2=timeStampS2*90/100;
				}
				viewX = viewX-timeStampS;
				viewY = viewY-timeStampS2;

				// The camera stays 120 pixels outside the anchor and end area, limited by mapRight
				// and mapBottom. Hitting a bound zeroes that axis's velocity, so the fling ends at
				// the edge.
				int minCamX = mapOriginX-120 > 0 ? mapOriginX-120 : 0;
				int maxCamX = (endX+120 < mapRight ? endX+120 : mapRight) - SCREEN_WIDTH;
				int minCamY = (mapOriginY-(bottomY-mapOriginY))-120;
				if(minCamY<0) minCamY = 0;
				int maxCamY = (bottomY+120 < mapBottom ? bottomY+120 : mapBottom) - SCREEN_HEIGHT;

				if(viewX<=minCamX)
				{
					viewX=minCamX;
					flingSpeedX = 0;
				}
				if(viewX>=maxCamX)
				{
					viewX=maxCamX;
					flingSpeedX = 0;
				}

				if(viewY<=minCamY)
				{
					viewY=minCamY;
					flingSpeedY=0;
				}
				if(viewY>=maxCamY)
				{
					viewY=maxCamY;
					flingSpeedY=0;
				}
			}
			if(flingSpeedX==0&&flingSpeedY==0)
			{
				cameraDragging = false;
				cameraFlinging = false;
			}
		}
	}
	/**
	 * Applies the same bounds as the fling without touching velocities; the maximum is checked
	 * last, so it wins when the bounds cross.
	 */
	private static void clampCameraToMap()
	{
		int minCamX = mapOriginX-120 > 0 ? mapOriginX-120 : 0;
		int maxCamX = (endX+120 < mapRight ? endX+120 : mapRight) - SCREEN_WIDTH;
		int minCamY = (mapOriginY-(bottomY-mapOriginY))-120;
		if(minCamY<0) minCamY = 0;
		int maxCamY = (bottomY+120 < mapBottom ? bottomY+120 : mapBottom) - SCREEN_HEIGHT;

		if(viewX<=minCamX)
		{
			viewX=minCamX;
		}
		if(viewX>=maxCamX)
		{
			viewX=maxCamX;
		}

		if(viewY<=minCamY)
		{
			viewY=minCamY;
		}
		if(viewY>=maxCamY)
		{
			viewY=maxCamY;
		}
	}
	/**
	 * Builds the action list for the unit at index. Every allow flag starts true, is narrowed by
	 * the unit's menu type, and then actions are added by typeId into the 8-slot arrays. A menu
	 * type of 0 leaves no menu and clears busy.
	 */
	private static void initActionMenu(int index)
	{
		ringPressedButton = -1;
		ringHoveredButton = -1;
		ringChosenButton = -1;
		ringIcons = new int[8];
		actionTypes = new int[8];

		ringUnitId = index;

		ringSize = 6;
		ringSizeStep = 6;
		actionCount = 0;

		if(units[ringUnitId].getFlagsByte()==0)
		{
			actionRingOpen = false;
			return;
		}

		byte BUFF_INDEX = units[ringUnitId].getFlagsByte();
		offerMove=true;
		offerSell=true;
		offerCare=true;
		offerTakeOut=true;
		offerBonus=true;
		offerCollect = true;
		offerCollectMoney = true;
		offerSend = true;
		allowSummon = true;
		offerRestore = true;

		// Menu types 5, 7 and 8 clear the touch flags and then re-enable only their single action.
		switch(BUFF_INDEX)
		{
			case 2:
			case 3:
			offerMove = false;
			offerSell = false;
			break;
			case 4:
			offerMove=false;
			offerSell=false;
			offerBonus=false;
			break;
			case 5:
			{
				clearTouchFlags();
				offerSend=true;
			}
			break;
			case 6:
			offerMove=false;
			break;
			case 7:
			{
				clearTouchFlags();
				offerCare=true;
			}
			break;
			case 8:
			{
				clearTouchFlags();
				offerCollectMoney=true;
			}
			break;
		}

		if(currentArea!=1)
		{
			offerMove=false;
		}

		// offerBonus is set only from this test, replacing whatever the menu-type switch set: a
		// kind-2 unit at currentArea 1 with flag bit 2 clear.
		offerBonus=(units[ringUnitId].type==2&&currentArea==1
				&&(units[ringUnitId].state&2)==0);

		if(units[ringUnitId].type!=7)
		switch(units[ringUnitId].kind)
		{
			case 3:
			case 7:
			case 42:
			case 41:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
				containerUnit = units[ringUnitId];
				// A buildable unit offers build (8) until it is built, and repair (11) from then
				// on.
				if(containerUnit.hasFrames()&&!containerUnit.isFrameTimeUp())
				if(offerTakeOut)
				{
					actionTypes[actionCount++]=8;
				}
				if(containerUnit.isFrameTimeUp())
				if(offerCollectMoney)
				{
					actionTypes[actionCount++]=11;
				}
			break;
			case 12:
			// On these two level and currentArea pairs, typeId 12 returns with no actions and busy
			// cleared; otherwise it shares case 4's list.
			if (activeQuest == 8 && currentArea == 3)
			{
				actionRingOpen = false;
				return;
			}
			if (activeQuest == 30 && currentArea == 2)
			{
				actionRingOpen = false;
				return;
			}
			// falls through
			case 4:
				if(units[ringUnitId].isLastStage())
				{
					if(offerMove)
					actionTypes[actionCount++]=0;
					if(offerRestore)
					actionTypes[actionCount++]=14;
					if(offerSell)
					actionTypes[actionCount++]=3;
				}
				else
				{
					if(offerMove)
					actionTypes[actionCount++]=0;
					if(units[ringUnitId].mode==-1)
					{
						if(offerSell)
						actionTypes[actionCount++]=3;
					}
					selectedUnit = units[ringUnitId];
					// Charge (12) needs rank 3 or higher and an existing kind-1 unit whose typeId
					// equals mapCategory's result; a result of -1 rules charge out.
					if(selectedUnit.slot.level>=3)
					{
						boolean hasUnitType=false;
						int i = selectedUnit.kind;
						i = shelterKindFor(i);
						if(i!=-1)
						{
							if(units != null)
							{
								for(int k=0;k<units.length;k++)
								{
									if(units[k] != null)
									if(units[k].type==1)
									if(units[k].kind==i)
									{
										hasUnitType = true;
										break;
									}
								}
							}
						}

						if(hasUnitType)
						if(offerSend)
						{
							actionTypes[actionCount++]=12;
						}
					}
					if(selectedUnit.slot.stage != 0)
					{
						if(offerCare)
						actionTypes[actionCount++]=4;
					}
					if(offerBonus)
					actionTypes[actionCount++]=9;

					if(units[ringUnitId].subKind==86)
					actionTypes[actionCount++]=11;
				}
			break;
			case 15:
			case 16:
			case 19:
			case 20:
			case 25:
			{
				Unit unit = units[ringUnitId];
				if(offerMove)
				actionTypes[actionCount++]=0;
				if(units[ringUnitId].mode==-1)
				{
					if(offerSell)
					actionTypes[actionCount++]=3;
				}
				// Repair is offered for status 3 to 5. Heal is offered for status 2, or for status
				// 1 with statusFlag, except status 1 on level 14 with currentArea 5.
				if(unit.treeCycle.state>=3&&unit.treeCycle.state<=5)
				{
					if(offerCollectMoney)
					actionTypes[actionCount++]=11;
				}
				if(((unit.treeCycle.state==1&&unit.treeCycle.open)||(unit.treeCycle.state==2)))
					if((activeQuest!=14||currentArea!=5)||unit.treeCycle.state != 1)
					{
						if(offerCollect)
						actionTypes[actionCount++]=10;
					}
			}
			break;
			case 30:
				if(allowSummon)
				actionTypes[actionCount++]=13;
			break;
			default:
			break;
		}
		// A kind-6 unit with actions shows its first part at frame 1; the previously marked unit
		// goes back to frame 0, so only one unit is marked at a time.
		if(units[ringUnitId].type==6 && actionCount>0 )
		{
			units[ringUnitId].parts[0].setVariant(1);
			drawUnitBodies(ringUnitId);
			if(ringUnitId!=-1&&highlightedUnitId!=-1&&ringUnitId!=highlightedUnitId&&units[highlightedUnitId]!=null)
			{
				units[highlightedUnitId].parts[0].setVariant(0);
				drawUnitBodies(highlightedUnitId);
			}
			highlightedUnitId = ringUnitId;
		}
		// map action types to menu entries
		for(int i=0;i<actionCount;i++)
		{
			if(actionTypes[i]==0)
				ringIcons[i]=0;
			else
			if(actionTypes[i]==3)
				ringIcons[i]=1;
			else
			if(actionTypes[i]==4)
				ringIcons[i]=3;
			else
			if(actionTypes[i]==5)
				ringIcons[i]=5;
			else
			if(actionTypes[i]==9)
				ringIcons[i]=9;
			else
			if(actionTypes[i]==8)
				ringIcons[i]=8;
			else
			if(actionTypes[i]==10)
				ringIcons[i]=10;
			else
			if(actionTypes[i]==11)
				ringIcons[i]=4;
			else
			if(actionTypes[i]==12)
				ringIcons[i]=11;
			else
			if(actionTypes[i]==13)
				ringIcons[i]=12;
			else
			if(actionTypes[i]==14)
				ringIcons[i]=14;
			else
			if(actionTypes[i]==15)
				ringIcons[i]=6;
		}
	}
	/**
	 * A selection counts only when the press starts and ends on the same entry. The press stores
	 * the entry in ringPressedButton, the drag tracks ringHoveredButton, and the release commits it to
	 * ringChosenButton or sets -1.
	 */
	private static void resolveTouchAction()
	{
		if(units[ringUnitId].getFlagsByte()==0)return;
		if(touchPressed)
		{
			ringPressedButton = findRingActionAt(pressX,pressY);
			ringHoveredButton = ringPressedButton;
		}
		if(touchDragged)
			ringHoveredButton = findRingActionAt(pointerX,pointerY);
		if(touchReleased)
		{
			if (ringHoveredButton == ringPressedButton)
			{
				// A failure while playing the sound is caught and printed, so it cannot stop the
				// selection from being recorded.
				try
				{
				if(ringHoveredButton != -1)
				{
					if(units[ringUnitId].kind==12&&units[ringUnitId].subKind!=39)
					{
						playSound(13, 1);
					}
					else
					if(units[ringUnitId].kind==4)
					{
						playSound(15, 1);
					}
					else
					if(units[ringUnitId].kind==12&&units[ringUnitId].subKind==39)
					{
						playSound(30, 1);
					}
					else
					{
						playSound(12, 1);
					}
				}
				}catch (Exception e) {
					e.printStackTrace();
				}

				ringChosenButton = ringPressedButton;
			}
			else
				ringChosenButton = -1;
			ringPressedButton = -1;
		}
	}
	private static int getChosenRingAction()
	{
		// Returns -1 unless busy is set and ringSize is 33; this includes right after
		// initActionMenu (6) and resetActionMenu (0).
		if(actionRingOpen&&ringSize==33)
		{
			return ringChosenButton;
		}
		return -1;
	}
	/**
	 * Clears all menu indices, puts a kind-2 focused unit back to animation 2 and unmarks
	 * highlightedUnitId. ringIcons and actionTypes become null, so initActionMenu must run before they
	 * are used again.
	 */
	private static void resetActionMenu()
	{
		ringSize = 0;
		ringSizeStep = 0;
		ringChosenButton = -1;
		ringHoveredButton = -1;
		ringPressedButton = -1;

		if(units[ringUnitId]!=null&&units[ringUnitId].type==2)
		{
			selectedUnit = units[ringUnitId];
			selectedUnit.setAction(2);
		}
		actionRingOpen = false;

		ringIcons = null;
		actionTypes = null;
		if(highlightedUnitId!=-1&&units[highlightedUnitId]!=null)
		{
			units[highlightedUnitId].parts[0].setVariant(0);
			drawUnitBodies(highlightedUnitId);
			highlightedUnitId=-1;
		}
	}

  /*
   * Draws a floating panel over the focused unit: a ring of action buttons, then a name and status
   * line chosen by the unit's kind. Taps are hit-tested against that ring using the origin the draw
   * step stored in ringX and ringY, so a panel must be drawn before taps can hit it. The
   * pointer callbacks store press, drag and release points in shared static fields and set bits in
   * touchEvents, and resetTouchState clears them. The tile helpers mark and test rectangular
   * footprints in the layered cell grid. Score and energy are credited in two stages: amounts wait
   * in lives and pendingXp, then drain into coins and addXp a step at a time.
   */
  // Game canvas: actor info panels, tile helpers, touch handlers and resource counters.
    private static boolean hasSelection()
    {
        if (ringPressedButton != -1)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the actionTypes value of the first button whose circle of radius 20 contains the
     * point, or -1. Each centre is the doubled button offset plus the origin from the last panel
     * draw. For example, offset (10, -5) with origin (100, 80) gives centre (120, 70), and a tap
     * at (130, 80) is 100 + 100 = 200 from it, within 400, so it hits.
     */
    private static int findRingActionAt(int x, int y)
    {
        // Hit-testing runs only in the unscaled layout; while the ring is drawn at another scale,
        // every tap misses.
        if (ringSize != 33)
        {
            return -1;
        }
        int result = -1;
        int actionIndex;
        // The slot index starts at getFirstIndex, as in drawActorPanel, so slot i maps back to
        // actionTypes[i - actionIndex].
        for (int i = actionIndex = getFirstIndex(); i < actionCount + actionIndex; i++)
        {
            int pixelX = Screen.buttonOffsets[i][0] * 80 / 40 + ringX;
            int pixelY = Screen.buttonOffsets[i][1] * 80 / 40 + ringY;
            if ((x - pixelX) * (x - pixelX) + (y - pixelY) * (y - pixelY) <= 400)
            {
                result = actionTypes[i - actionIndex];
                break;
            }
        }
        return result;
    }

    /**
     * Draws nothing when the focus slot is empty, or when the unit has zero health, except for
     * type 31. Otherwise it first draws the button ring and then the info text for units of kind
     * 2, 1, 6, 3 and 8.
     */
    private static void drawActorPanel()
    {
        if (units[ringUnitId] == null)
        {
            return;
        }
        if (units[ringUnitId].getFlagsByte() == 0 && units[ringUnitId].kind != 31)
        {
            return;
        }
        units[ringUnitId].projectFootprint();
        // Storing the origin here is what lets findRingActionAt test taps against the ring just drawn.
        ringX = projX - viewX;
        ringY = projY - viewY + units[ringUnitId].overlayOffsetY();
        int offset = getFirstIndex();
        // In the scaled layout each offset is doubled and then multiplied by ringSize / 100;
        // for example ringSize 50 and offset 10 give 10 * 2 * 50 / 100 = 10 pixels.
        if (ringSize != 33)
        {
            for (int i = 0; i < actionCount; i++)
            {
                // Frame 23 is the button background and ringIcons[i] is the icon drawn over it;
                // frame 24 replaces 23 for the hovered button below.
                sprites[7].drawFrame(graphics, 23, Screen.buttonOffsets[i + offset][0] * 80 / 40 * ringSize / 100 + ringX, Screen.buttonOffsets[i + offset][1] * 80 / 40 * ringSize / 100 + ringY, 0);
                sprites[7].drawFrame(graphics, ringIcons[i], Screen.buttonOffsets[i + offset][0] * 80 / 40 * ringSize / 100 + ringX, Screen.buttonOffsets[i + offset][1] * 80 / 40 * ringSize / 100 + ringY, 0);
            }
        }
        else
        {
            // The hovered action button is drawn last so it stays on top.
            int hover = -1;
            for (int i = 0; i < actionCount; i++)
            {
                // While isNested() is true, no button is treated as hovered and all are drawn with
                // the plain background.
                if (ringHoveredButton == actionTypes[i] && !isNested())
                {
                    hover = i;
                    continue;
                }
                sprites[7].drawFrame(graphics, 23, Screen.buttonOffsets[i + offset][0] * 80 / 40 + ringX, Screen.buttonOffsets[i + offset][1] * 80 / 40 + ringY, 0);
                sprites[7].drawFrame(graphics, ringIcons[i], Screen.buttonOffsets[i + offset][0] * 80 / 40 + ringX, Screen.buttonOffsets[i + offset][1] * 80 / 40 + ringY, 0);
            }

            if (hover != -1)
            {
                sprites[7].drawFrame(graphics, 24, Screen.buttonOffsets[hover + offset][0] * 80 / 40 + ringX, Screen.buttonOffsets[hover + offset][1] * 80 / 40 + ringY, 0);
                sprites[7].drawFrame(graphics, ringIcons[hover], Screen.buttonOffsets[hover + offset][0] * 80 / 40 + ringX, Screen.buttonOffsets[hover + offset][1] * 80 / 40 + ringY, 0);
            }
        }

        Graphics canvas = graphics;
        Unit u = units[ringUnitId];
        Graphics g = canvas;
        u.projectFootprint();
        int x = projX - viewX;
        int y = projY - viewY + u.overlayOffsetY();
        int level224Dead = 0;
        int level225Dead = 0;
        int level249Dead = 0;
        // Certain pairs of activeQuest and currentArea suppress the whole info panel for kind 2
        // and kind 6 units, after the buttons are already drawn.
        if (u.type == 2)
        {
            if (activeQuest == 12 && currentArea == 2)
            {
                level224Dead = 1;
            }
            if (activeQuest == 5 && currentArea == 2)
            {
                level225Dead = 1;
            }
            if (activeQuest == 35 && currentArea == 5)
            {
                level249Dead = 1;
            }
            if (level224Dead == 1 || level225Dead == 1 || level249Dead == 1)
            {
                return;
            }
            // Only kind 2 draws its backdrop and text 20 pixels lower than the others.
            sprites[8].drawFrame(g, 18, x, y + 20, 0);
            final Unit unit3 = u;
            unit3.projectFootprint();
            x = projX - viewX;
            y = projY - viewY + unit3.overlayOffsetY() + 20;
            setFontPalette(0);
            textBuffer.delete(0, textBuffer.length());
            textBuffer.append(unit3.labelText());
            textBuffer.append("(");
            // Shows the name followed by "(level/10)", with the 10 fixed.
            textBuffer.append(Integer.toString(unit3.getGrade()));
            textBuffer.append("/");
            textBuffer.append(Integer.toString(10));
            textBuffer.append(")");
            drawText(g, textBuffer.toString(), x, y - 1, 3);
            // With boostFlag 1, the boosted duration replaces the normal one and the
            // productionState messages are skipped.
            if (unit3.mode == 1)
            {
                int competeTimer2 = (int) unit3.slot.timestamp;
                final int myTime2 = unit3.slot.idleTime;
                int msLeft;
                int secsLeft;
                int minsLeft;
                // The remaining value is duration minus start, divided by 1000, then by 60, then
                // by 60 again. The first quotient under 60 picks text 2123. A second quotient of
                // 60 or more picks 2122 with the third quotient. Otherwise 2124 is shown with the
                // second quotient. For example, 150000 gives 150 and then 2, so 2124 with 2;
                // 4000000 gives 4000, then 66, then 1, so 2122 with 1.
                int hoursLeft = (minsLeft = (secsLeft = (msLeft = myTime2 - competeTimer2) / 1000) / 60) / 60;
                if (secsLeft < 60)
                {
                    drawText(g, new StringBuffer().append(lookupText(2123, 2)).append(" ").append(secsLeft).toString(), x, y + 18, 3);
                }
                else if (minsLeft >= 60)
                {
                    drawText(g, new StringBuffer().append(lookupText(2122, 2)).append(" ").append(hoursLeft).toString(), x, y + 18, 3);
                }
                else
                {
                    drawText(g, new StringBuffer().append(lookupText(2124, 2)).append(" ").append(minsLeft).toString(), x, y + 18, 3);
                }
            }
            else if (unit3.slot.stage == 0)
            {
                int competeTimer2 = (int) unit3.slot.timestamp;
                final int myTime2 = unit3.firstStageTime();
                int msLeft;
                int secsLeft;
                int minsLeft;
                int hoursLeft = (minsLeft = (secsLeft = (msLeft = myTime2 - competeTimer2) / 1000) / 60) / 60;
                if (secsLeft < 60)
                {
                    drawText(g, new StringBuffer().append(lookupText(2123, 2)).append(" ").append(secsLeft).toString(), x, y + 18, 3);
                }
                else if (minsLeft >= 60)
                {
                    drawText(g, new StringBuffer().append(lookupText(2122, 2)).append(" ").append(hoursLeft).toString(), x, y + 18, 3);
                }
                else
                {
                    drawText(g, new StringBuffer().append(lookupText(2124, 2)).append(" ").append(minsLeft).toString(), x, y + 18, 3);
                }
            }
            else if (unit3.slot.stage == 1)
            {
                drawText(g, lookupText(2125, 2), x, y + 18, 3);
                return;
            }
            else if (unit3.slot.stage == 2)
            {
                drawText(g, lookupText(2126, 2), x, y + 18, 3);
                return;
            }
        }
        else if (u.type == 1)
        {
            sprites[8].drawFrame(g, 17, x, y, 0);
            final Unit unit4 = u;
            unit4.projectFootprint();
            x = projX - viewX;
            y = projY - viewY + unit4.overlayOffsetY();
            setFontPalette(0);
            drawText(g, unit4.labelText(), x, y - 1, 3);
            // Only special types get an occupancy line, "occupants/capacity", with capacity read
            // from column 7 of the kind's buildingTable row.
            if (isShelterKind(unit4.kind))
            {
                drawText(g, new StringBuffer().append(lookupText(2127, 2)).append(" ").append(unit4.frames.count).append("/").append(buildingTable[findBuildingRow(unit4.kind)][7]).toString(), x, y + 18, 3);
            }
            // Build countdowns use the same three-step division as above, but with texts 2132,
            // 2131 and 2130, one pixel lower; build states 2 and 3 share text 2133.
            if (unit4.frames.status == 1)
            {
                int competeTimer2 = (int) unit4.frames.timestamp;
                final int myTime2 = unit4.frameTimeNeeded();
                int msLeft;
                int secsLeft;
                int minsLeft;
                int hoursLeft = (minsLeft = (secsLeft = (msLeft = myTime2 - competeTimer2) / 1000) / 60) / 60;
                if (secsLeft < 60)
                {
                    drawText(g, new StringBuffer().append(lookupText(2132, 2)).append(" ").append(secsLeft).toString(), x, y + 19, 3);
                }
                else if (minsLeft >= 60)
                {
                    drawText(g, new StringBuffer().append(lookupText(2131, 2)).append(" ").append(hoursLeft).toString(), x, y + 19, 3);
                }
                else
                {
                    drawText(g, new StringBuffer().append(lookupText(2130, 2)).append(" ").append(minsLeft).toString(), x, y + 19, 3);
                }
            }
            else if (unit4.frames.status == 2 || unit4.frames.status == 3)
            {
                drawText(g, lookupText(2133, 2), x, y + 19, 3);
                return;
            }
        }
        else if (u.type == 6)
        {
            if (activeQuest == 14 && currentArea == 5)
            {
                level224Dead = 1;
            }
            if (activeQuest == 11 && currentArea == 4)
            {
                level225Dead = 1;
            }
            if (level224Dead == 1 || level225Dead == 1 || level249Dead == 1)
            {
                return;
            }
            sprites[8].drawFrame(g, 18, x, y, 0);
            final Unit unit5 = u;
            unit5.projectFootprint();
            x = projX - viewX;
            y = projY - viewY + unit5.overlayOffsetY();
            setFontPalette(0);
            drawText(g, unit5.labelText(), x, y - 1, 3);
            // taskState 1 counts down from taskStart to taskDuration, or to boostedDuration when
            // boostFlag is 1. States 3 and 4 share text 2133, 5 shows 2135, and 6 shows the
            // literal "DEAD".
            if (unit5.treeCycle.state == 1)
            {
                int start = unit5.treeCycle.timer;
                int competeTimer2 = unit5.treeCycle.readyTime;
                if (unit5.mode == 1)
                {
                    competeTimer2 = unit5.slot.idleTime;
                }
                int msLeft;
                int secsLeft;
                int minsLeft;
                int hoursLeft = (minsLeft = (secsLeft = (msLeft = competeTimer2 - start) / 1000) / 60) / 60;
                if (secsLeft < 60)
                {
                    drawText(g, new StringBuffer().append(lookupText(2132, 2)).append(" ").append(secsLeft).toString(), x, y + 18, 3);
                }
                else if (minsLeft >= 60)
                {
                    drawText(g, new StringBuffer().append(lookupText(2131, 2)).append(" ").append(hoursLeft).toString(), x, y + 18, 3);
                }
                else
                {
                    drawText(g, new StringBuffer().append(lookupText(2130, 2)).append(" ").append(minsLeft).toString(), x, y + 18, 3);
                }
            }
            else
            {
                if (unit5.treeCycle.state == 3 || unit5.treeCycle.state == 4)
                {
                    drawText(g, lookupText(2133, 2), x, y + 18, 3);
                    return;
                }
                if (unit5.treeCycle.state == 5)
                {
                    drawText(g, lookupText(2135, 2), x, y + 18, 3);
                    return;
                }
                if (unit5.treeCycle.state == 6)
                {
                    drawText(g, "DEAD", x, y + 18, 3);
                    return;
                }
            }
        }
        else if (u.type == 3)
        {
            final Unit unit6 = u;
            unit6.projectFootprint();
            x = projX - viewX;
            y = projY - viewY + unit6.overlayOffsetY();
            // Only stage 3 shows a panel; any other stage calls resetActionMenu instead of drawing
            // text.
            if (unit6.buildState.stage == 3)
            {
                sprites[8].drawFrame(g, 18, x, y, 0);
                setFontPalette(0);
                drawText(g, Unit.buildName(unit6.buildState.unitType), x, y - 1, 3);
                if (!unit6.isFrozen())
                {
                    final int q1 = unit6.buildState.elapsed;
                    // The total is the variant's column-2 stat times 1000, shifted left by 2,
                    // which is times 4000 overall; a stat of 15 gives 60000 before progress is
                    // subtracted.
                    final int competeTimer3 = cropTable[unit6.buildState.unitType][2] * 1000 << 2;
                    final int myTime3 = competeTimer3;
                    final int time3 = myTime3 - q1;
                    final int competeTimer3_min;
                    final int competeTimer3_hour;
                    final int competeTimer3_longHour = (competeTimer3_hour = (competeTimer3_min = time3 / 1000) / 60) / 60;
                    if (competeTimer3_min < 60)
                    {
                        drawText(g, new StringBuffer().append(lookupText(2132, 2)).append(" ").append(competeTimer3_min).toString(), x, y + 18, 3);
                    }
                    else if (competeTimer3_hour >= 60)
                    {
                        drawText(g, new StringBuffer().append(lookupText(2131, 2)).append(" ").append(competeTimer3_longHour).toString(), x, y + 18, 3);
                    }
                    else
                    {
                        drawText(g, new StringBuffer().append(lookupText(2130, 2)).append(" ").append(competeTimer3_hour).toString(), x, y + 18, 3);
                    }
                }
            }
            else
            {
                resetActionMenu();
            }
        }
        else if (u.type == 8 && u.kind == 31)
        {
            sprites[8].drawFrame(graphics, 18, x, y, 0);
            final Unit unit7 = u;
            g = graphics;
            unit7.projectFootprint();
            x = projX - viewX;
            y = projY - viewY + unit7.overlayOffsetY();
            setFontPalette(0);
            drawText(g, unit7.label, x, y - 1, 3);
        }
    }

    /**
     * Returns 1 when there are 0 or 1 actions and 0 otherwise, including counts above 8 through
     * the default. A lone button therefore uses the second row of Screen.buttonOffsets, and both
     * the drawing and the hit test shift by the same amount.
     */
    private static int getFirstIndex()
    {
        int result = 0;
        switch (actionCount)
        {
        case 0:
            result = 1;
            break;
        case 1:
            result = 1;
            break;
        case 2:
            result = 0;
            break;
        case 3:
            result = 0;
            break;
        case 4:
            result = 0;
            break;
        case 5:
            result = 0;
            break;
        case 6:
            result = 0;
            break;
        case 7:
            result = 0;
            break;
        case 8:
            result = 0;
            break;
        }
        return result;
    }

    /**
     * Turns off every allow flag at once, so permissions from a previously selected unit never
     * carry over.
     */
    private static void clearTouchFlags()
    {
        offerMove = false;
        offerSell = false;
        offerCare = false;
        offerTakeOut = false;
        offerBonus = false;
        offerCollect = false;
        offerCollectMoney = false;
        offerSend = false;
        allowSummon = false;
        offerRestore = false;
    }

    // Tests the point against the isometric diamond spanned by the corners (rhombus[0], rhombus[1]) and (rhombus[2], rhombus[3]).
    private static boolean isInsideRhombus(int px, int py, int[] rhombus)
    {
        // Each test is one edge of a half-plane with slope 1/2. For corners (0,0) and (4,0), the
        // point (2,0) passes all four and is inside, while (2,2) fails the second test, 4 - 2 > 0,
        // and is outside.
        if (2 * (py - rhombus[1]) + (px - rhombus[0]) >= 0 && 2 * (py - rhombus[1]) - (px - rhombus[0]) <= 0 && 2 * (py - rhombus[3]) + (px - rhombus[2]) <= 0 && 2 * (py - rhombus[3]) - (px - rhombus[2]) >= 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns true only when isTileBlocked holds at all four corners of a cell diamond: left (x,
     * y), right (x + cellWidth, y), and the top and bottom points half a cell width across and half
     * a cell height up or down.
     */
    private static boolean canPlaceAt(int x, int y)
    {
        if (true == isInHitRect(x, y) && true == isInHitRect(x + cellWidth, y) && true == isInHitRect(x + (cellWidth >> 1), y - (cellHeight >> 1)) && true == isInHitRect(x + (cellWidth >> 1), y + (cellHeight >> 1)))
        {
            return true;
        }
        return false;
    }

    /**
     * Writes value 1 into a fixed 4x4 block on the given layer, whatever the caller's own
     * footprint size is.
     */
    public static void markPlotTiles(int x, int y, int plotSlot)
    {
        for (int dx2 = 0; dx2 < 4; dx2++)
        {
            for (int dy2 = 0; dy2 < 4; dy2++)
            {
                setTile(x + dx2, y + dy2, plotSlot, 1);
            }
        }
    }

    public static void markFootprint(Unit actor)
    {
        // Type 5 always takes the 4x4 value-1 stamp; every other type stamps value 2 over its own
        // tileWidth by tileHeight footprint.
        if (actor.kind == 5)
        {
            markPlotTiles(actor.tileX, actor.tileY, actor.tableIndex);
            return;
        }
        for (int dx = 0; dx < actor.width; dx++)
        {
            for (int dy = 0; dy < actor.height; dy++)
            {
                setTile(actor.tileX + dx, actor.tileY + dy, actor.tableIndex, 2);
            }
        }
    }

    /**
     * Returns false only when the origin is inside the map, the whole w by h footprint fits within
     * mapSize, and every layer-1 cell is zero. For example, with mapSize 40 an origin x of 38 and
     * width 3 reaches 41, so it is reported blocked without reading any cell.
     */
    private static boolean isBlocked(int x, int y, int w, int h)
    {
        if (true == isInMap(x, y))
        {
            if (x + w <= mapSize && y + h <= mapSize)
            {
                for (int j = 0; j < w; j++)
                {
                    for (int k = 0; k < h; k++)
                    {
                        if (getCell(x + j, y + k, 1) != 0)
                        {
                            return true;
                        }
                    }
                }
                return false;
            }
            return true;
        }
        return true;
    }

    // Touch coordinates are stored rotated: the screen y becomes the first axis, the mirrored x the second.
    public final void pointerPressed(final int x, final int y)
    {
        // The event is passed on to Ads while gameState is 9, and the canvas still records it
        // afterwards.
        if (gameState == 9)
        {
            Ads.pointerPressed(x, y);
        }
        final int px = x;
        final int py = y;
        final int pxr = canvasHeight - px;
        // A press sets the current point, the drag anchor source (rawPointerX and rawPointerY) and
        // the last-touch fields to the same rotated coordinates, and starts the press timestamp.
        touchEvents |= 0x0001;
        rawPressX = py;
        rawPressY = pxr;
        rawPointerX = py;
        rawPointerY = pxr;
        pressTime = System.currentTimeMillis();
        touchX = py;
        touchY = pxr;
        touchUp = false;
        touchDown = true;
    }

    public final void pointerDragged(final int x, final int y)
    {
        if (gameState == 9)
        {
            Ads.pointerDragged(x, y);
        }
        final int px = x;
        final int py = y;
        final int pxr = canvasHeight - px;
        // On the first drag event after a press, the anchor is taken from the press point, so
        // dragDeltaX and dragDeltaY always measure the total displacement since the press. For
        // example, a press at (40, 100) stores (100, 200), and a drag to (30, 130) gives deltas 30
        // and 10.
        if ((touchEvents & 0x0002) == 0x0000)
        {
            dragAnchorX = rawPointerX;
            dragAnchorY = rawPointerY;
        }
        dragDeltaX = py - dragAnchorX;
        dragDeltaY = pxr - dragAnchorY;
        touchEvents |= 0x0002;
        rawPointerX = py;
        rawPointerY = pxr;
        lastDragTime = System.currentTimeMillis();
        touchDown = true;
        touchX = py;
        touchY = pxr;
    }

    public final void pointerReleased(final int x, final int y)
    {
        if (gameState == 9)
        {
            Ads.pointerReleased(x, y);
        }
        final int px = x;
        final int py = y;
        final int pxr = canvasHeight - px;
        // The release point goes into releaseX and releaseY, so it is kept apart from the
        // press point in touchX and touchY.
        touchEvents |= 0x0004;
        rawPointerX = py;
        rawPointerY = pxr;
        releaseX = py;
        releaseY = pxr;
        touchUp = true;
        touchDown = false;
    }

    /**
     * Clearing touchEvents also clears bit 0x0002, so the next drag re-anchors on a fresh press
     * point.
     */
    private static void resetTouchState()
    {
        touchPressed = false;
        pointerIdle = false;
        touchDragged = false;
        touchReleased = false;
        tapPending = false;
        dragStepX = 0;
        dragStepY = 0;
        touchEvents = 0;
        pressCount = 0;
        dragCount = 0;
        rawPointerX = 0;
        rawPointerY = 0;
    }

    /**
     * Converts the stored touch point to world coordinates, then starts from the layer-0 cell at
     * targetX, targetY as read after computeSlopeDeltas, or -1 when outside the map. It then scans
     * every eligible unit. A tag-2 unit beats any unit without tag 2, and among tag-2 units the
     * larger screenY wins. Among the rest, a larger screenY wins only when the current pick lacks
     * tag 3.
     */
    private static int pickTouchedUnit()
    {
        int found = -1;
        computeSlopeDeltas(pressX + viewX, pressY + viewY);
        if (isInMap(targetX, targetY))
        {
            found = getCell(targetX, targetY, 0);
        }
        for (int i = 0; i < 160; i++)
        {
            // A unit is eligible when bit 0x10 of its flags is clear, its type is neither 0 nor 5,
            // and isSelectable() returns true.
            if (units[i] != null && (units[i].state & 0x10) == 0x0000 && 5 != units[i].kind && 0 != units[i].kind && units[i].isHittable())
            {
                final int g1 = units[i].pixelY;
                if (found == -1)
                {
                    found = i;
                }
                else
                {
                    if (units[found].hasType(2))
                    {
                        if (units[i].hasType(2) && g1 > units[found].pixelY)
                        {
                            found = i;
                        }
                    }
                    else if (units[i].hasType(2))
                    {
                        found = i;
                    }
                    else if (!units[found].hasType(3) && g1 > units[found].pixelY)
                    {
                        found = i;
                    }
                }
            }
        }
        // A kind-7 winner is discarded rather than replaced by the runner-up, so the result is -1.
        if (found != -1 && units[found].type == 7)
        {
            found = -1;
        }
        return found;
    }

    /**
     * Acts only when currentArea is 1. The amount is queued in lives rather than added to coins,
     * and an animated number is started at the unit's screen position. Gains advance progress
     * counter 12 and losses advance counter 13 by their magnitude. Each threshold in gameConstants
     * columns 0 to 2 ticks slot 28 once when reachedThreshold reports it, and the counter is
     * clamped at column 2.
     */
    public static void queueCoins(int amount, Unit unit)
    {
        if (currentArea == 1)
        {
            final int value = amount;
            pendingCoins += value;
            if (value > 0)
            {
                final int step = value;
                // Once the counter is clamped at its final threshold this guard fails, which stops
                // the unguarded final check from ticking again.
                if (achievements[12] < achievementTable[12][2])
                {
                    final int old = achievements[12];
                    achievements[12] += step;
                    if (old < achievementTable[12][0] && meetsRequirement(12, 0))
                    {
                        tickAchievement(28);
                    }
                    if (old < achievementTable[12][1] && meetsRequirement(12, 1))
                    {
                        tickAchievement(28);
                    }
                    if (meetsRequirement(12, 2))
                    {
                        tickAchievement(28);
                        achievements[12] = achievementTable[12][2];
                    }
                }
            }
            else
            {
                final int step = -value;
                if (achievements[13] < achievementTable[13][2])
                {
                    final int old = achievements[13];
                    achievements[13] += step;
                    if (old < achievementTable[13][0] && meetsRequirement(13, 0))
                    {
                        tickAchievement(28);
                    }
                    if (old < achievementTable[13][1] && meetsRequirement(13, 1))
                    {
                        tickAchievement(28);
                    }
                    if (meetsRequirement(13, 2))
                    {
                        tickAchievement(28);
                        achievements[13] = achievementTable[13][2];
                    }
                }
            }
            final int f1 = unit.pixelX;
            final int g1 = unit.pixelY;
            final int py = f1;
            final int px = amount;
            if (amount < 0)
            {
                coinPopupSign = -1;
            }
            else
            {
                coinPopupSign = 1;
            }
            coinPopupShown = true;
            coinPopupFrame = 0;
            coinPopupGlyphs = buildNumberLayout(px, py, g1, true, 1);
        }
    }

    // Moves the pending amount into the counter in shrinking steps so the display counts up or down.
    private static void flushPendingCoins()
    {
        int sign = 0;
        int amount = 0;
        if (pendingCoins > 0)
        {
            sign = 1;
            amount = pendingCoins;
        }
        else if (pendingCoins < 0)
        {
            sign = -1;
            amount = -pendingCoins;
        }
        if (amount > 1111)
        {
            amount -= 1000;
            addScore(sign * 1000);
        }
        else if (amount > 111)
        {
            amount -= 100;
            addScore(sign * 100);
        }
        else if (amount > 11)
        {
            amount -= 10;
            addScore(sign * 10);
        }
        else if (amount >= 1)
        {
            amount--;
            addScore(sign);
        }
        pendingCoins = sign * amount;
    }

    /**
     * Only increases are clamped; a sum that would pass Integer.MAX_VALUE leaves coins at exactly
     * Integer.MAX_VALUE, and negative amounts are added unchecked.
     */
    private static void addScore(int amount)
    {
        if (amount > 0 && coinBalance > Integer.MAX_VALUE - amount)
        {
            coinBalance = Integer.MAX_VALUE;
            return;
        }
        coinBalance += amount;
    }

    private static void chargeCoins(int amount, Unit unit)
    {
        queueCoins(-amount, unit);
    }

    private static boolean canAfford(int cost)
    {
        // Queued amounts in lives count as spendable, so a purchase can be allowed before the
        // score has finished draining into coins.
        if (coinBalance + pendingCoins >= cost)
        {
            return true;
        }
        return false;
    }

    private static boolean isLevelUpPending()
    {
        // Also requires farmLevel below 30, so the check fails at 30 or more whatever energy is
        // queued.
        if (levelXp + pendingXp >= xpForNextLevel && farmLevel < 30)
        {
            return true;
        }
        return false;
    }

    /**
     * When charge plus queued energy already reaches item_cost, all of pendingXp is passed to
     * addXp at once. Otherwise it moves in 1000, 100, 10 or 1 steps like the score queue.
     * For example, charge 20, queue 500 and cost 100 hand over 500 in one call, while charge 0,
     * queue 500 and cost 1000 hand over 100 and leave 400. A zero or negative queue does nothing.
     */
    private static void flushPendingXp()
    {
        if (levelXp + pendingXp >= xpForNextLevel)
        {
            addXp(pendingXp);
            pendingXp = 0;
        }
        else if (pendingXp > 1111)
        {
            addXp(1000);
            pendingXp -= 1000;
        }
        else if (pendingXp > 111)
        {
            addXp(100);
            pendingXp -= 100;
        }
        else if (pendingXp > 11)
        {
            addXp(10);
            pendingXp -= 10;
        }
        else if (pendingXp >= 1)
        {
            addXp(1);
            pendingXp--;
        }
    }

  /*
   * Runs a game canvas whose methods all share one set of static fields. queueXp and addXp
   * turn gained amounts into a level counter capped at 30. buildNumberLayout lays out digit glyphs
   * that drawXpNumbers and drawCoinNumbers then float upward for a fixed number of frames. openShopTab fills
   * checkpoints with the eligible row indices of one of three stat tables. drawShop shows that list
   * three slots per page, and updateShop acts on a stored button only after its nest countdown
   * reaches the top level. resetSelection clears currentTable, so openShopTab must run again before the
   * menu is drawn or used. buildCellGrid allocates the two-byte-per-cell grid that setCell and
   * getCell read and write.
   */
  /**
   * Nearly all state is static, so any method can change what another draws or acts on in the same
   * frame; the call order inside each method matters more than instance ownership.
   */
    public static void queueXp(int amount, Unit unit) {
        // Once the level cap of 30 is reached, nothing is added and no trail appears.
        if (30 <= farmLevel) {
            return;
        }
        pendingXp += amount;
        // Zero or negative amounts still change pendingXp but build no glyphs.
        if (0 < amount) {
            int x = unit.pixelX;
            int y = unit.pixelY;
            int x1 = x;
            int amount2 = amount;
            xpPopupShown = true;
            // Restarting the frame counter makes drawXpNumbers show the new number from its lowest
            // position, replacing any trail still in flight.
            xpPopupFrame = 0;
            // Kind 2 appends glyph 13 after the digits. The layout is centred on the unit's x and
            // placed 20 units past its y, in world coordinates that drawXpNumbers later offsets by the
            // camera.
            xpPopupGlyphs = buildNumberLayout(amount2, x1, y + 20, true, 2);
        }
    }

    private static void addXp(int amount) {
        // At the cap, all progress values are zeroed and the amount is discarded, so the level
        // never exceeds 30.
        if (30 <= farmLevel) {
            farmLevel = 30;
            levelXp = 0;
            pendingXp = 0;
            xpForNextLevel = 0;
            return;
        }

        levelXp += amount;

        // Each pass spends one level's cost, so a large amount can raise several levels at once.
        // Example: with cost 100, progress 80 and amount 150, progress becomes 230, and the first
        // pass leaves 130 and raises the level. The loop goes on while the next level's cost still
        // fits. A cost of 0 always fits, so the loop keeps levelling until the cap check returns.
        while (xpForNextLevel <= levelXp) {
            levelXp -= xpForNextLevel;

            applyUnlocks(++farmLevel, true);
            int relationId = 5;
            int param1 = farmLevel;
            String title = lookupText(2075, 2);
            title = formatInt(title, param1);
            String message = lookupText(2089, 2);
            int param = param1;
            String title2 = title;
            String message2 = message;
            int relation = relationId;
            // bypassQueue is set by openShopTab and cleared by resetSelection. While it is set the message
            // is shown at once. Otherwise it goes into the four parallel queue arrays at
            // queueTail, and if the queue is full the message is dropped.
            if (bypassQueue) {
                showMessage((byte) relation, message2, title2, param);
            } else if (!isQueueFull()) {
                queuedTypes[queueTail] = (byte) relation;
                messageTitles[queueTail] = message2;
                queuedMessages[queueTail] = title2;
                queuedIds[queueTail] = param;
                queueTail = nextQueueIndex(queueTail);
            }
            tickAchievement(14);

            // The cost is read after the increment, so reaching level n sets the cost to the value
            // stored for level n.
            xpForNextLevel = levelXpCost(farmLevel);
            if (30 <= farmLevel) {
                farmLevel = 30;
                levelXp = 0;
                pendingXp = 0;
                xpForNextLevel = 0;
                return;
            }
            playSound(34, 1);
        }
    }

    private static int levelXpCost(int level) {
        // Level 1 maps to row 0. A null table or an index out of range gives 0. Example: level 3
        // reads levelXpTable[2][0].
        int index = level - 1;
        if (levelXpTable != null && 0 <= index && index < levelXpTable.length) {
            return levelXpTable[index][0];
        }
        return 0;
    }

    private static void drawCoinNumbers() {
        // A negative direction selects variant 0 and anything else selects variant 2, before any
        // glyph is drawn.
        if (coinPopupSign < 0) {
            sprites[36].setVariant(0);
        } else {
            sprites[36].setVariant(2);
        }
        if (coinPopupGlyphs != null) {
            for (int i = 0; i < coinPopupGlyphs.length; i++) {
                // Each glyph is drawn at its layout position minus the camera offset, and rises 3
                // pixels per frame; after 29 frames it sits 87 pixels above where it started.
                sprites[36].drawFrame(graphics, coinPopupGlyphs[i][0], coinPopupGlyphs[i][1] - viewX, coinPopupGlyphs[i][2] - viewY + -3 * coinPopupFrame, 0);
            }
        }
        // The counter is bumped after drawing, so exactly 30 frames are shown before the layout is
        // dropped.
        if (30 <= ++coinPopupFrame) {
            // 绘制完成
            coinPopupShown = false;
            coinPopupShown = false;
            coinPopupGlyphs = null;
        }
    }

    private static void drawCoins() {
        // The short-circuit check means level -1 never indexes the table. Otherwise the coin count
        // is hidden only when column 23 of the current level's row equals 3.
        if (activeQuest == -1 || questTable[activeQuest][23] != 3) {
            String text = Integer.toString(coinBalance);
            drawElement(4, 8);
            drawLabel(text, 4, 14);
        }
    }

    private static void drawXpNumbers() {
        sprites[36].setVariant(0);
        if (xpPopupGlyphs != null) {
            for (int i = 0; i < xpPopupGlyphs.length; i++) {
                // Same rise of 3 pixels per frame as drawCoinNumbers, but always with variant 0 and
                // for 35 frames.
                sprites[36].drawFrame(graphics, xpPopupGlyphs[i][0], xpPopupGlyphs[i][1] - viewX, xpPopupGlyphs[i][2] - viewY + -3 * xpPopupFrame, 0);
            }
        }
        if (35 <= ++xpPopupFrame) {
            xpPopupShown = false;
            xpPopupShown = false;
            xpPopupGlyphs = null;
        }
    }

    private static void drawLevelInfo() {
        drawElement(4, 7);
        drawLabel(Integer.toString(farmLevel), 4, 15);
        // Shows progress over the cost of the next level, for example "30/100".
        drawLabel(new StringBuffer().append(levelXp).append("/").append(xpForNextLevel).toString(), 4, 13);
    }

    // 每项：字形索引、x、y
    private static int[][] buildNumberLayout(int value, int alignment, int y, boolean centered, int kind) {
        // Example for value -250 with kind 2: length becomes 5, the array gets glyphs 17, 2, 5, 0,
        // 13 in that order, and then each glyph is given its x and y.
        int negative = 1;
        if (value < 0) {
            negative = -1;
            value = -value;
        }
        // Counting starts at 2: one slot for the sign glyph at index 0 and one for the first
        // digit. A value of 0 therefore gets one digit slot.
        int length = 1;
        length++;

        int digits = value;
        while (digits >= 10) {
            digits /= 10;
            length++;
        }
        // Kinds 1 and 2 add a trailing glyph slot, filled with glyph 10 or 13 just below. Any
        // other non-zero kind keeps the slot but leaves it at glyph 0.
        if (kind != 0) {
            length++;
        }

        int[][] numberArr = new int[length][3];
        int i = length - 1;
        if (kind == 1) {
            numberArr[i--][0] = 10;
        } else if (kind == 2) {
            numberArr[i--][0] = 13;
        }

        int rest = value;
        // Digits are written from the right, least significant first. The loop stops before index
        // 0 because the digit count computed above fills exactly the slots between the sign and
        // the suffix.
        while (i > 0) {
            numberArr[i--][0] = rest % 10;
            rest /= 10;
        }

        // Index 0 always holds a sign glyph: 17 for negative input and 16 otherwise.
        if (negative < 0) {
            numberArr[i][0] = 17;
        } else {
            numberArr[i][0] = 16;
        }

        int width = 0;

        for (i = 0; i < length; i++) {
            width += sprites[36].getFrameWidth(numberArr[i][0]);
        }

        // Half the total width of all glyph frames in sprite 36, used to centre the whole number
        // on the given x.
        int halfWidth = width >> 1;

        for (int i1 = 0; i1 < length; i1++) {
            // alignment advances by each glyph's width, so glyph i starts at the centre minus half
            // the width plus the widths of the glyphs before it.
            numberArr[i1][1] = alignment - halfWidth;
            numberArr[i1][2] = y;
            alignment += sprites[36].getFrameWidth(numberArr[i1][0]);
        }

        return numberArr;
    }

    private static void openShopTab(int menu) {
        toolbarVisible = false;
        inBattle = false;
        modalOpen = true;
        redrawWorld = true;
        shopTab = menu;
        boolean ready = true;
        bypassQueue = true;
        // Tab 0 reads cropTable, tab 2 reads questTimeTable, and tab 1 or any other value reads
        // animalTable.
        switch (menu) {
            case 0:
                currentTable = cropTable;
                break;
            case 1:
                currentTable = animalTable;
                break;
            case 2:
                currentTable = treeTable;
                break;
            default:
                currentTable = animalTable;
                break;
        }
        // Sized to the full table, but only the first shopRowCount entries are filled, in table
        // order.
        shopRows = new int[currentTable.length];
        itemCount = currentTable.length;
        int level = menu;
        // Row 0 of questTable supplies two ids: relId gates tabs 1 and 2, and baseId removes rows
        // from tab 0.
        short relId = gameConstants[0][0];
        short baseId = gameConstants[0][1];
        shopRowCount = 0;
        if (level == 0) {
            for (int i = 0; i < cropTable.length; i++) {
                // Tab 0 rows whose column 0 equals baseId are left out entirely and also taken off
                // itemCount. Other rows are listed if visited or if column 0 is at most one above
                // the current level. Example: at level 4, rows needing up to 5 are listed.
                if (cropTable[i][0] == baseId) {
                    itemCount--;
                } else if (isUnlocked(level, i) || cropTable[i][0] <= farmLevel + 1) {
                    shopRows[shopRowCount++] = i;
                }

            }
        } else {
            // In tabs 1 and 2, a row whose column 1 equals relId is gated by column 8 or 12
            // against findNextRequirement. Other rows use the same one-level-ahead test as tab 0.
            int relevantLevel = nextUnlockLevel();
            if (level == 1) {
                for (int i = 0; i < animalTable.length; i++) {
                    if (isUnlocked(level, i) || (animalTable[i][1] != relId && animalTable[i][1] <= farmLevel + 1) || (animalTable[i][1] == relId && animalTable[i][8] <= relevantLevel)) {
                        shopRows[shopRowCount++] = i;
                    }
                }
            } else if (level == 2) {
                for (int i = 0; i < treeTable.length; i++) {
                    if (isUnlocked(level, i) || (treeTable[i][1] != relId && treeTable[i][1] <= farmLevel + 1) || (treeTable[i][1] == relId && treeTable[i][12] <= relevantLevel)) {
                        shopRows[shopRowCount++] = i;
                    }
                }
            }
        }
        seedTabNew = hasUnlockNotice(0);
        animalTabNew = hasUnlockNotice(1);
        treeTabNew = hasUnlockNotice(2);
        // Keeps exactly one entry past the available ones. drawShop stops at that index and prints
        // a text there instead of listing further rows.
        if (itemCount > shopRowCount) {
            itemCount = shopRowCount + 1;
        }
        // Page count is the ceiling of itemCount / 3 with a minimum of 1. Example: 7 entries give
        // (7 + 2) / 3 = 3 pages, and 0 entries give 1.
        shopPageCount = (itemCount + 3 - 1) / 3;
        menuPage = 1;
        if (shopPageCount == 0) {
            shopPageCount = 1;
        }
        shopTitle = lookupText(2051, 2);
    }

    private static void updateSlotFlags(int slot) {
        boolean marked = hasUnlockNotice(slot);
        if (slot == 0) {
            seedTabNew = marked;
        } else if (slot == 1) {
            animalTabNew = marked;
        } else if (slot == 2) {
            treeTabNew = marked;
        }
    }

    private void updateShop() {
        // While dialogOpen is set, input only finishes the dialog, and only when dialogAnswer is
        // non-zero.
        if (dialogOpen) {
            byte value = dialogAnswer;
            if (value != 0) {
                finishDialog();
            }
        } else if (!isNested()) {
            shopButton = -1;
            int choice;
            if ((choice = findFirstHit(3, 5, 13)) != -1) {
                shopButton = (byte) choice;
                if (touchReleased) {
                    beginNest();
                    if (shopButton == 8) {
                        playSound(14, 1);
                    } else if (shopButton == -1 || (3 <= shopButton && shopButton <= 5)) {
                    } else {
                        playSound(12, 1);
                    }
                }
            }
        } else {
            decrementNest();
            if (isTopLevel()) {
                endNest();
                if (allowInput) {

                    // When allowInput is set, only the first slot button and button 8 do anything.
                    if (shopButton == 3) {
                        // Always takes the first slot of the current page and prices it from
                        // column 1 of cropTable, whatever tab is open.
                        shopEntry = shopButton - 3 + (menuPage - 1) * 3;
                        shopRow = shopRows[shopEntry];
                        short price = cropTable[shopRow][1];
                        if (canAfford(price)) {
                            clearSlotFlags();
                            chosenSeed = shopRow;
                            modalOpen = false;
                            resetSelection();
                            toolbarVisible = true;

                            initCounters();

                            stepCaptionDue = true;
                            captionAge = 10;
                            units[0].setMoveStep(2);
                        } else {
                            showNoMoney();
                        }
                    } else if (shopButton == 8) {
                        clearSlotFlags();
                        modalOpen = false;
                        inBattle = false;
                        toolbarVisible = true;
                        tutorialStep = 5;
                        setupTutorialStep();
                        resetSelection();

                        playSound(14, 1);

                    }

                } else {

                    if (shopButton <= 2) {
                        // Choosing the open tab again does nothing. On a change, the marks of the
                        // visible page are cleared while shopTab still names the old tab, then
                        // the old tab's flag is refreshed and the new tab is rebuilt.
                        if (shopButton != shopTab) {
                            clearSlotFlags();
                            updateSlotFlags(shopTab);
                            shopTab = shopButton;
                            openShopTab(shopTab);
                        }
                    } else if (shopButton <= 5) {
                        // Example: page 2 with button 4 gives index 1 + 3 = 4. The bounds check
                        // ignores the placeholder entry and empty slots.
                        shopEntry = shopButton - 3 + (menuPage - 1) * 3;
                        if (shopEntry < shopRowCount && shopEntry >= 0) {
                            seedsFromStorage = false;
                            shopRow = shopRows[shopEntry];

                            if (shopTab == 1 && isUnlocked(1, shopRow)) {
                                short price = currentTable[shopRow][2];
                                if (canAfford(price)) {
                                    clearSlotFlags();
                                    updateLockFlags();
                                    modalOpen = false;
                                    inBattle = true;
                                    purchaseKind = currentTable[shopRow][0];
                                    // The spawn point is the cursor converted to world coordinates
                                    // by adding the camera offset.
                                    actionUnitId = Unit.create((byte) 2, purchaseKind, 0, pointerX + viewX, pointerY + viewY);
                                    // A unit of type 12 gets mode 1 on its first part before being
                                    // disabled and phased, so the spawned unit stays inert while
                                    // it is placed.
                                    if (units[actionUnitId] != null && units[actionUnitId].kind == 12) {
                                        units[actionUnitId].parts[0].setVariant(1);
                                    }
                                    units[actionUnitId].setAutoFlag(false);
                                    units[actionUnitId].setAction(2);

                                    setState(4);

                                    initCounters();

                                    toolbarVisible = true;
                                    modalOpen = false;
                                    placeSource = 2;
                                    resetSelection();
                                } else {
                                    showNoMoney();
                                }
                            } else if (shopTab == 0 && isUnlocked(0, shopRow)) {
                                short price = currentTable[shopRow][1];
                                if (canAfford(price)) {
                                    clearSlotFlags();
                                    updateLockFlags();
                                    modalOpen = false;
                                    inBattle = true;
                                    // Tab 0 buys no unit; it stores column 6 of the chosen row as
                                    // the target and moves to state 2.
                                    chosenSeed = cropTable[shopRow][6];
                                    setState(2);

                                    initCounters();

                                    toolbarVisible = true;
                                    modalOpen = false;
                                    placeSource = 2;

                                    units[0].setMoveStep(2);
                                    // seedsTracked records whether countAvailable found any entries at
                                    // the moment of purchase.
                                    int n = countAvailable();
                                    seedsLeft = n;
                                    if (n <= 0) {
                                        seedsTracked = false;
                                    } else {
                                        seedsTracked = true;
                                    }
                                    resetSelection();
                                } else {
                                    showNoMoney();
                                }
                            } else if (shopTab == 2 && isUnlocked(2, shopRow)) {
                                short price = currentTable[shopRow][2];
                                if (canAfford(price)) {
                                    clearSlotFlags();
                                    updateLockFlags();
                                    modalOpen = false;
                                    inBattle = true;
                                    purchaseKind = currentTable[shopRow][0];
                                    actionUnitId = Unit.create((byte) 6, purchaseKind, 0, pointerX + viewX, pointerY + viewY);
                                    units[actionUnitId].layoutByType();
                                    drawUnitBodies(actionUnitId);
                                    setState(4);

                                    initCounters();

                                    toolbarVisible = true;
                                    placeSource = 2;
                                    resetSelection();
                                } else {
                                    showNoMoney();
                                }
                            }
                        }
                    } else if (shopButton == 6) {
                        // Paging clears and refreshes the marks of the page being left, and stays
                        // within 1 to the page count.
                        if (menuPage > 1) {
                            clearSlotFlags();
                            updateSlotFlags(shopTab);
                            menuPage--;
                        }
                    } else if (shopButton == 7) {
                        if (menuPage < shopPageCount) {
                            clearSlotFlags();
                            updateSlotFlags(shopTab);
                            menuPage++;
                        }
                    } else if (shopButton == 8) {
                        // Button 8 closes the menu. With allowInput it runs the stage; otherwise
                        // it returns to state 2 and resets the tab to 0.
                        if (allowInput) {
                            clearSlotFlags();
                            modalOpen = false;
                            inBattle = false;
                            toolbarVisible = true;
                            tutorialStep = 5;
                            setupTutorialStep();
                            resetSelection();

                            playSound(14, 1);
                        } else {
                            clearSlotFlags();
                            updateLockFlags();
                            modalOpen = false;
                            inBattle = false;
                            setState(2);
                            shopTab = 0;

                            initCounters();

                            toolbarVisible = true;
                            resetSelection();

                            playSound(14, 1);
                        }
                    }
                }
            }
        }
    }

    private static void clearSlotFlags() {
        // Zeroes the mark of each entry shown on the current page, in the marker array of the open
        // tab, and stops at the first index past itemCount.
        for (int slot = 0; slot < 3; slot++) {
            int index;

            if ((index = slot + (menuPage - 1) * 3) >= itemCount) {
                return;
            }

            int unitIndex = shopRows[index];

            int menuType = shopTab;
            int offset = 0;
            int cell = unitIndex;
            int kind = menuType;
            switch (kind) {
                case 0:
                    seedNew[cell] = (byte) offset;
                    break;
                case 1:
                    animalNew[cell] = (byte) offset;
                    break;
                case 2:
                    treeNew[cell] = (byte) offset;
                    break;
                default:
                    break;
            }
        }
    }

    private static String formatTime(int value, int unit) {
        // Converts to the next unit only when the value divides evenly. Example: 7200 in unit 1
        // becomes 120 M, then 2 H, printed "2H". 90 stays "90S", and 86400 seconds becomes "1D".
        if (unit == 1 && value >= 60 && value % 60 == 0) {
            value /= 60;
            unit = 2;
        }
        if (unit == 2 && value >= 60 && value % 60 == 0) {
            value /= 60;
            unit = 3;
        }
        if (unit == 3 && value >= 24 && value % 24 == 0) {
            value /= 24;
            unit = 4;
        }
        // Clearing the shared buffer first keeps a previous result from leaking into this one.
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(Integer.toString(value));
        if (unit == 4) {
            textBuffer.append("D");
        } else if (unit == 3) {
            textBuffer.append("H");
        } else if (unit == 2) {
            textBuffer.append("M");
        } else {
            textBuffer.append("S");
        }
        return textBuffer.toString();
    }

    private static void drawHeader() {
        Graphics gfx;
        drawBoxElement(gfx = graphics, 3, 0, 0, 0);
        drawElement(gfx, 3, 1);
        drawElement(gfx, 3, 2);
        drawLabel(gfx, shopTitle, 3, 3);
    }

    private void drawShop() {
        drawHeader();

        // A button is highlighted only while it is the stored choice and no nest is running, so
        // the highlight drops as soon as an action starts counting down.
        drawElement(3, 13, shopButton == 8 && !isNested());
        // The previous and next arrows appear only when paging that way is possible and there is
        // more than one page.
        if (menuPage != 1 && shopPageCount > 1) {
            drawElement(3, 11, shopButton == 6 && !isNested());
        }
        if (menuPage != shopPageCount && shopPageCount > 1) {
            drawElement(3, 12, shopButton == 7 && !isNested());
        }
        drawLabel(new StringBuffer().append(menuPage).append(" / ").append(shopPageCount).toString(), 3, 4);
        for (int i = 0; i <= 2; i++) {
            drawElement(3, i + 5, shopButton != -1 && shopButton == i && !isNested());
        }
        // Tab indicators are drawn only outside allowInput and selectPressed mode; their flags come
        // from openShopTab and updateSlotFlags.
        if (!allowInput && !selectPressed) {
            if (seedTabNew) {
                drawElement(3, 44);
            }
            if (animalTabNew) {
                drawElement(3, 45);
            }
            if (treeTabNew) {
                drawElement(3, 47);
            }
        }
        for (int i = 0; i <= 2; i++) {
            // Slot frames are highlighted only for entries up to and including the placeholder at
            // shopRowCount.
            drawElement(3, i + 8, shopButton - 3 == i && i + (menuPage - 1) * 3 < shopRowCount + 1 && !isNested());
        }


        for (int slot = 0; slot < 3; slot++) {
            int locked = 0;
            int index;

            if ((index = slot + (menuPage - 1) * 3) >= itemCount) {
                break;
            }
            // The entry just past the available ones is drawn as a single line of text and ends
            // the page, so nothing beyond it is listed.
            if (index == shopRowCount) {
                drawLabel(lookupText(2262, 2), 3, slot + 48);
                break;
            }

            if (index >= shopRowCount) {
                locked = 1;
            }

            int unitIndex = shopRows[index];

            if (shopTab == 0) {
                if (locked != 0) {
                    drawEmptySlot(slot, currentTable[unitIndex][0]);
                } else {
                    // The row index doubles as the frame index in the tab's icon sprite (56, 57 or
                    // 58), placed at the slot's frame-value position.
                    sprites[56].drawFrame(graphics, unitIndex, getFrameValue(3, slot + 29, 2), getFrameValue(3, slot + 29, 3), 0);
                    drawLabel(lookupText(unitIndex + 1039, 1), 3, slot + 14);
                    if (isUnlocked(0, unitIndex)) {
                        drawLabel(new StringBuffer().append(lookupText(1024, 1)).append(" ").append(Integer.toString(currentTable[unitIndex][3])).toString(), 3, slot + 17);
                        // Tab 0 stores this duration so that four times column 2 gives seconds.
                        // Example: 15 becomes 60 seconds and prints "1M".
                        drawLabel(new StringBuffer().append(lookupText(1025, 1)).append(" ").append(formatTime(4 * currentTable[unitIndex][2], 1)).toString(), 3, slot + 20);
                        drawLabel(new StringBuffer().append(lookupText(1029, 1)).append(" ").append(Integer.toString(currentTable[unitIndex][4])).toString(), 3, slot + 23);
                        drawLabel(new StringBuffer().append(lookupText(1030, 1)).append(" ").append(Integer.toString(currentTable[unitIndex][1])).toString(), 3, slot + 26);
                    } else {
                        drawLockedSlot(slot, currentTable[unitIndex][0]);
                    }

                    // Tab 0 shows the mark hint only outside allowInput and selectPressed mode, while
                    // tabs 1 and 2 show it whenever the row is marked.
                    if (!allowInput && !selectPressed && isUnlockNotice(0, unitIndex)) {
                        drawSlotHint(slot);
                    }

                }
            } else if (shopTab == 1) {
                if (locked != 0) {
                    drawEmptySlot(slot, currentTable[unitIndex][1]);
                } else {
                    sprites[57].drawFrame(graphics, unitIndex, getFrameValue(3, slot + 29, 2), getFrameValue(3, slot + 29, 3), 0);
                    drawLabel(lookupText(unitIndex + 1060, 1), 3, slot + 14);
                    if (isUnlocked(1, unitIndex)) {
                        drawLabel(new StringBuffer().append(lookupText(1024, 1)).append(" ").append(Integer.toString(currentTable[unitIndex][4])).toString(), 3, slot + 17);
                        // Tabs 1 and 2 pass the column straight through as minutes. Example: 120
                        // prints "2H".
                        drawLabel(new StringBuffer().append(lookupText(1026, 1)).append(" ").append(formatTime(currentTable[unitIndex][5], 2)).toString(), 3, slot + 20);
                        drawLabel(new StringBuffer().append(lookupText(1029, 1)).append(" ").append(Integer.toString(currentTable[unitIndex][6])).toString(), 3, slot + 23);
                        drawLabel(new StringBuffer().append(lookupText(1030, 1)).append(" ").append(Integer.toString(currentTable[unitIndex][2])).toString(), 3, slot + 26);
                    } else {
                        drawLockedSlot(slot, currentTable[unitIndex][1]);
                    }

                    if (isUnlockNotice(1, unitIndex)) {
                        drawSlotHint(slot);
                    }

                }
            } else if (shopTab == 2) {
                if (locked != 0) {
                    drawEmptySlot(slot, currentTable[unitIndex][1]);
                } else {
                    sprites[58].drawFrame(graphics, unitIndex, getFrameValue(3, slot + 29, 2), getFrameValue(3, slot + 29, 3), 0);
                    drawLabel(lookupText(unitIndex + 1068, 1), 3, slot + 14);
                    if (isUnlocked(2, unitIndex)) {
                        drawLabel(new StringBuffer().append(lookupText(1024, 1)).append(" ").append(Integer.toString(currentTable[unitIndex][3])).toString(), 3, slot + 17);
                        drawLabel(new StringBuffer().append(lookupText(1025, 1)).append(" ").append(formatTime(currentTable[unitIndex][7], 2)).toString(), 3, slot + 20);
                        drawLabel(new StringBuffer().append(lookupText(1029, 1)).append(" ").append(Integer.toString(currentTable[unitIndex][4])).toString(), 3, slot + 23);
                        drawLabel(new StringBuffer().append(lookupText(1030, 1)).append(" ").append(Integer.toString(currentTable[unitIndex][2])).toString(), 3, slot + 26);
                    } else {
                        drawLockedSlot(slot, currentTable[unitIndex][1]);
                    }

                    if (isUnlockNotice(2, unitIndex)) {
                        drawSlotHint(slot);
                    }

                }
            }
        }
    }

    private static void drawSlotHint(int slot) {
        drawElement(3, slot + 41);
    }

    /**
     * When value equals the first id of questTable row 0, a fixed text is shown instead of the
     * numeric requirement.
     */
    private static void drawLockedSlot(int slot, int value) {
        drawBoxElement(3, slot + 32, 0, 0);
        drawLabel(lookupText(1032, 1), 3, slot + 35);
        if (value == gameConstants[0][0]) {
            drawLabel(lookupText(1035, 1), 3, slot + 38);
        } else {
            drawLabel(new StringBuffer().append(lookupText(1033, 1)).append(" ").append(Integer.toString(value)).toString(), 3, slot + 38);
        }
    }

    private static void drawEmptySlot(int slot, int value) {
        drawBoxElement(3, slot + 32, 0, 0);
        drawLabel(lookupText(1032, 1), 3, slot + 35);
        if (value == gameConstants[0][0]) {
            drawLabel(lookupText(1035, 1), 3, slot + 38);
        } else {
            drawLabel(new StringBuffer().append(lookupText(1033, 1)).append(" ").append(Integer.toString(value)).toString(), 3, slot + 38);
        }
    }

    private static void resetSelection() {
        // After this, currentTable is null, so openShopTab must run again before drawShop or a tab
        // action touches the table. Clearing bypassQueue also sends later level-up messages to the
        // queue instead of showing them.
        shopTitle = null;
        currentTable = null;
        boolean ready = false;
        bypassQueue = false;
    }

    private static void buildCellGrid(int centerX, int centerY, int gridSize) {
        // setLineSlope hands back its results through lineSlopeNum, lineSlopeDen and lineOffset, so each
        // corner is copied out before the next call overwrites them. The two corners differ only
        // in the sign of cellHeight.
        setLineSlope(centerX, centerY, cellHeight, cellWidth);
        edgeARise = lineSlopeNum;
        edgeARun = lineSlopeDen;
        edgeAConst = lineOffset;

        setLineSlope(centerX, centerY, -cellHeight, cellWidth);
        edgeBRise = lineSlopeNum;
        edgeBRun = lineSlopeDen;
        edgeBConst = lineOffset;

        int size = gridSize;
        // Each of gridSize rows holds two bytes per cell; collisionMap is at half resolution in
        // each direction, a quarter of the cells.
        cellData = new byte[gridSize][size << 1];
        collisionMap = new byte[size * size >> 2];
        pathFinder = new MaskEncoder();

        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                // Every cell starts with -1 at offset 0 and 0 at offset 1.
                setCell(row, col, 0, -1);
                setCell(row, col, 1, 0);
            }
        }

        for (int row = 0; row < size >> 1; row++) {
            for (int col = 0; col < size >> 1; col++) {
                // The map is written with a stride of mapSize / 2, while the loop bounds come from
                // gridSize.
                collisionMap[(mapSize >> 1) * col + row] = 0;
            }
        }
        // The encoder is built over the half-size map after it is filled.
        pathFinder.build(size >> 1, size >> 1, collisionMap, 10, 14, 0, 8);
    }

    private static void setCell(int x, int y, int offset, int value) {
        // -1 is stored as byte 0xFF, and other values keep only their low 8 bits. Example: 300 is
        // stored as 44. Because 255 is stored as the same byte, it reads back as -1.
        cellData[x][(y << 1) + offset] = (byte) (value == -1 ? -1 : (value & 0xff));
    }

    public static short getCell(int x, int y, int offset) {
        // Returns 0 to 254 as unsigned values, and -1 for the 0xFF marker.
        return (short) (cellData[x][(y << 1) + offset] == -1 ? -1 : (cellData[x][(y << 1) + offset] & 0xff));
    }

  /*
   * Holds the game's shared static state and provides tile editing, menu handling and drawing
   * helpers for a tile map with touch menus. Editing a tile writes its cell layers and keeps a
   * half-resolution collision map in step, with one byte per 2x2 block of cells. Three slide-out
   * menus each pair an update method with a draw method. They share the slide offset, the open and
   * sliding flags, and the pending selection code. Each update call advances the slide, hit-tests
   * the pointer and turns a pending selection into chosenAction for a single call once the nesting
   * counter returns to the top level. The draw methods and drawFootprint paint through the static
   * graphics field, so it must be assigned before they run.
   */
    /**
     * Sets the layer 1 value of the tile at the given coordinates and updates the collision map.
     * A value of 2 marks the tile as blocked.
     *
     * @param targetX X coordinate of the tile.
     * @param targetY Y coordinate of the tile.
     * @param status  The value to store in layer 1 of the tile.
     */
    public static void setTileBlocked(int targetX, int targetY, int status) {
        // The value is written before the collision test, so in the default state the test reads
        // back the value just stored.
        setCell(targetX, targetY, 1, (short) status);
        final int index;
        // In state 8 both coordinates are rounded down to even; for example (5,7) becomes (4,6),
        // so the block's top-left cell decides blocking.
        if (gameState == 8) {
            index = targetX >> 1 << 1;
            targetY = targetY >> 1 << 1;
            targetX = index;
        }
        if (getCell(targetX, targetY, 1) == 2) {
            // With mapSize 32 and cell (4,6) the index is 16 * 3 + 2 = 50; indexToX and indexToY
            // map 50 back to (4,6).
            collisionMap[(mapSize >> 1) * (targetY >> 1) + (targetX >> 1)] = -1;
        } else {
            collisionMap[(mapSize >> 1) * (targetY >> 1) + (targetX >> 1)] = 0;
        }
    }

    public static void setTile(int targetX, int targetY, int ownerSlot, int blockValue) {
        final int index;
        // Out-of-range coordinates are ignored entirely, so neither the cell layers nor the
        // collision map change.
        if (targetX < 0 || targetX >= mapSize || targetY < 0 || targetY >= mapSize) {
            return;
        }
        // Layer 0 and layer 1 are both written; only layer 1 takes part in the collision test.
        setCell(targetX, targetY, 0, (short) ownerSlot);
        setCell(targetX, targetY, 1, (short) blockValue);
        if (gameState == 8) {
            index = targetX >> 1 << 1;
            targetY = targetY >> 1 << 1;
            targetX = index;
        }
        if (getCell(targetX, targetY, 1) == 2) {
            collisionMap[(mapSize >> 1) * (targetY >> 1) + (targetX >> 1)] = -1;
        } else {
            collisionMap[(mapSize >> 1) * (targetY >> 1) + (targetX >> 1)] = 0;
        }
    }

    public static int indexToX(int index) {
        // The remainder binds tighter than the shift, so (index % (mapSize >> 1)) << 1 gives an
        // even cell x; with mapSize 32, index 50 gives 2 << 1 = 4.
        return (index % (mapSize >> 1) << 1);
    }

    public static int indexToY(int index) {
        // Integer division gives the block row, and doubling it gives an even cell y; with mapSize
        // 32, index 50 gives 3 << 1 = 6.
        return (index / (mapSize >> 1) << 1);
    }

    private static void initCounters() {

        chosenAction = 2;
        activeTool = 2;
    }

    private static boolean isInRect(int px, int py, int rx, int ry, int rw, int rh) {
        // rw and rh are compared as the right and bottom edges, not as a width and a height, and
        // all four edges count as inside.
        return px >= rx && px <= rw && py >= ry && py <= rh;
    }

    private static boolean isToolbarPressed() {
        return toolbarCode != -1;
    }

    private static boolean hasPendingSelection() {
        return toolbarCode != -1;
    }

    /**
     * Draws the outline of a parallelogram with one corner at the projected tile; colour code 0, 1
     * or 2 picks the colour, and any other code keeps the current colour.
     */
    private static void drawFootprint(final int color, final int tileX, final int tileY, final int length, final int width) {
        if (color == 2) {
            graphics.setColor(0xFF0000FF);
        }
        if (color == 0) {
            graphics.setColor(0xFF00FF00);
        }
        if (color == 1) {
            graphics.setColor(0xFFFF0000);
        }
        projectTile(tileX, tileY);
        // The start corner is the projected tile minus the camera offset.
        final int posX = projX - viewX;
        final int posY = projY - viewY;
        // Length steps right and up, and width steps right and down; with cellWidth 32, cellHeight 16,
        // length 2, width 1 and start (100,50), the corners are (108,46), (112,48) and (104,52).
        final int x2 = posX + length * (cellWidth >> 3);
        final int y2 = posY - length * (cellHeight >> 3);
        final int x3 = x2 + width * (cellWidth >> 3);
        final int y3 = y2 + width * (cellHeight >> 3);
        final int x4 = posX + width * (cellWidth >> 3);
        final int y4 = posY + width * (cellHeight >> 3);
        // the screen is drawn rotated: the flipped y becomes the horizontal axis
        final int screenY1 = SCREEN_HEIGHT - posY;
        final int screenY2 = SCREEN_HEIGHT - y2;
        final int screenY3 = SCREEN_HEIGHT - y3;
        final int screenY4 = SCREEN_HEIGHT - y4;
        // The four lines visit the corners in order and close back at the start.
        graphics.drawLine(screenY1, posX, screenY2, x2);
        graphics.drawLine(screenY2, x2, screenY3, x3);
        graphics.drawLine(screenY3, x3, screenY4, x4);
        graphics.drawLine(screenY4, x4, screenY1, posX);
    }

    /**
     * Scrolls the camera 10 pixels and pins the cursor at the 40-pixel margin whenever the cursor
     * crosses it; for example, pointerY at SCREEN_HEIGHT - 30 raises viewY by 10 and sets
     * pointerY to SCREEN_HEIGHT - 40.
     */
    private static void clampCamera() {
        if (pointerY > SCREEN_HEIGHT - 40) {
            viewY += 10;
            pointerY = SCREEN_HEIGHT - 40;
        }
        if (pointerY < 40) {
            viewY -= 10;
            pointerY = 40;
        }
        // Vertical and horizontal checks both run, so a cursor in a corner scrolls along both axes
        // in one call; the horizontal checks are exclusive of each other.
        if (pointerX > SCREEN_WIDTH - 40) {
            viewX += 10;
            pointerX = SCREEN_WIDTH - 40;
            return;
        } else if (pointerX < 40) {
            viewX -= 10;
            pointerX = 40;
        }
    }

    /**
     * Puts the menus back to closed and idle with nothing pending, and enables drawing.
     */
    private static void resetRound() {
        toolbarVisible = true;
        toolbarOpen = false;
        toolbarSliding = false;
        toolbarOffset = 0;
        toolbarCode = -1;
        chosenAction = -1;
        activeTool = 2;
        toolbarHandleState = 4;
        // When currentArea is 1, bulletCount keeps whatever value it already had.
        if (currentArea != 1) {
            if (isValidTask(activeQuest)) {
                // Column 55 of the current level's row supplies the count; if isValidItem fails,
                // the previous count is kept.
                bulletCount = questTable[activeQuest][55];
            }
            // A stored -1 becomes 1, so the count is never left at -1.
            if (bulletCount == -1) {
                bulletCount = 1;
            }
        }
    }

    private static void startToolbarOpen() {
        toolbarOpen = false;
        toolbarSliding = true;
        toolbarOffset = 0;
        // The step is one tenth of the full slide length, using integer division; with a gap of 95
        // the step is 9, and the update clamp stops the overshoot on the eleventh frame.
        toolbarStep = (getFrameValue(4, 6, 2) - getFrameValue(4, 0, 2)) / 10;
        toolbarHandleState = 4;
    }

    private static void startToolbarClose() {
        toolbarOpen = false;
        toolbarSliding = true;
        // toolbarOffset is not reset here, so the menu slides back from wherever it currently is until
        // the update clamps it at 0.
        toolbarStep = -(getFrameValue(4, 6, 2) - getFrameValue(4, 0, 2)) / 10;
        toolbarHandleState = 5;
    }

    private static void showToolbar() {
        toolbarVisible = true;
    }

    private static void hideToolbar() {
        toolbarVisible = false;
    }

    /**
     * Runs in two phases: while not nested, it hit-tests and sets the pending code; while nested,
     * it counts the nesting down and publishes chosenAction at the top level.
     */
    private static void updateFarmToolbar() {
        if (modalOpen) {
            return;
        }
        chosenAction = -1;
        // Full slide length: the distance between frame 6 and frame 0 of sprite set 4.
        final int maxOff = getFrameValue(4, 6, 2) - getFrameValue(4, 0, 2);
        if (toolbarSliding) {
            // Past either end, the offset is clamped and the flags switch to fully open (toolbarHandleState
            // 5) or closed (toolbarHandleState 4).
            toolbarOffset += toolbarStep;
            if (toolbarOffset > maxOff) {
                toolbarOffset = maxOff;
                toolbarSliding = false;
                toolbarOpen = true;
                toolbarHandleState = 5;
            } else if (toolbarOffset < 0) {
                toolbarOffset = 0;
                toolbarOpen = false;
                toolbarSliding = false;
                toolbarHandleState = 4;
            }
        }
        if (!isNested()) {
            toolbarCode = -1;
            boolean exitPressed;
            // allowInput changes which frame, 17 or 16, acts as the exit button.
            if (allowInput) {
                exitPressed = checkHit(4, 17);
            } else {
                exitPressed = checkHit(4, 16);
            }
            // The checks run in priority order, so exit or dirty wins over every later button.
            if (exitPressed || justResumed) {
                toolbarCode = 8;
            } else if (isTaskAvailable(activeQuest) && activeQuest != -1 && checkHit(4, 29)) {
                System.out.println("1111111111111");
                toolbarCode = 10;
                guidePointer = null;
            } else if (checkHit(4, 30)) {
                toolbarCode = 11;
                guidePointer = null;
            } else if (checkHit(4, 20) && !toolbarSliding && !toolbarOpen) {
                toolbarCode = 9;
            } else {
                final int halfSize = sprites[10].getFrameWidth(0) / 2;
                // The strip from frame 0 out to the current slide offset, padded by half a frame
                // width, is the only area where menu items are hit-tested; a touch outside it
                // returns with nothing pending.
                if (!hitTest(getFrameValue(4, 0, 2) - halfSize, getFrameValue(4, 0, 3) - halfSize, getFrameValue(4, 0, 2) + toolbarOffset + halfSize, getFrameValue(4, 0, 3) + halfSize)) {
                    return;
                }
                if (toolbarSliding) {
                    final boolean inside;
                    inside = hitTest(getFrameValue(4, 0, 2) - halfSize, getFrameValue(4, 0, 3) - halfSize, getFrameValue(4, 0, 2) + toolbarOffset + halfSize, getFrameValue(4, 0, 3) + halfSize);
                    if (inside) {
                        toolbarCode = 0;
                    }
                } else if (toolbarOpen) {
                    if (checkHit(4, 5)) {
                        toolbarCode = 1;
                    } else if (allowInput && checkHit(4, 4)) {
                        toolbarCode = 6;
                    } else if (checkHit(4, 3)) {
                        toolbarCode = 5;
                    } else if (checkHit(4, 2)) {
                        toolbarCode = 4;
                    } else if (checkHit(4, 1)) {
                        toolbarCode = 3;
                    }
                } else {
                    final boolean pressed = checkHit(4, 0);
                    if (pressed) {
                        toolbarCode = 1;
                    }
                }
            }
            // Without adsAvailable or dirty, nesting is never started, so the code set above is not
            // turned into an action.
            if (toolbarCode != -1 && (touchReleased || justResumed)) {
                beginNest();
            }
        } else {
            decrementNest();
            if (isTopLevel()) {
                endNest();
                // Each pending code is copied to chosenAction only in the menu state that could
                // have produced it; item codes count only while the menu is fully open.
                if (toolbarCode == 8) {
                    chosenAction = 8;
                    pressArea = 0;
                } else if (toolbarCode == 10) {
                    chosenAction = 10;
                } else if (toolbarCode == 11) {
                    chosenAction = 11;
                } else if (toolbarCode == 9 && !toolbarSliding && !toolbarOpen) {
                    chosenAction = 9;
                } else if (toolbarOpen) {
                    if (toolbarCode == 1) {
                        chosenAction = 1;
                    }
                    if (toolbarCode == 7) {
                        chosenAction = 7;
                    }
                    if (toolbarCode == 6) {
                        chosenAction = 6;
                    }
                    if (toolbarCode == 5) {
                        chosenAction = 5;
                    }
                    if (toolbarCode == 4) {
                        chosenAction = 4;
                    }
                    if (toolbarCode == 3) {
                        chosenAction = 3;
                    }
                } else if (toolbarCode == 1) {
                    chosenAction = 1;
                }
                // Clearing the code after publishing stops the same action from firing again on
                // the next nesting pass.
                toolbarCode = -1;
            }
        }
    }

    /**
     * Works like updateFarmToolbar, but uses sprite set 10 for the slide and items and plays sound 12
     * when a selection enters nesting.
     */
    private static void updateStorageToolbar() {
        if (modalOpen) {
            return;
        }
        chosenAction = -1;
        // The slide length runs from frame 0 to frame 3 of set 10.
        final int maxOff = getFrameValue(10, 3, 2) - getFrameValue(10, 0, 2);
        if (toolbarSliding) {
            toolbarOffset += toolbarStep;
            if (toolbarOffset > maxOff) {
                toolbarOffset = maxOff;
                toolbarSliding = false;
                toolbarOpen = true;
                toolbarHandleState = 5;
            } else if (toolbarOffset < 0) {
                toolbarOffset = 0;
                toolbarOpen = false;
                toolbarSliding = false;
                toolbarHandleState = 4;
            }
        }
        if (!isNested()) {
            toolbarCode = -1;
            if (checkHit(4, 16) || justResumed) {
                toolbarCode = 8;
            } else if (isTaskAvailable(activeQuest) && activeQuest != -1 && checkHit(4, 29)) {
                System.out.println("22222222222222222");
                toolbarCode = 10;
                guidePointer = null;
            } else if (!checkHit(4, 20) || toolbarSliding || toolbarOpen) {
                int halfSize = sprites[10].getFrameWidth(0) / 2;
                if (!hitTest(getFrameValue(10, 0, 2) - halfSize, getFrameValue(10, 0, 3) - halfSize, getFrameValue(10, 0, 2) + toolbarOffset + halfSize, getFrameValue(10, 0, 3) + halfSize)) {
                    return;
                }
                if (toolbarSliding) {
                    boolean inside;
                    inside = hitTest(getFrameValue(10, 0, 2) - halfSize, getFrameValue(10, 0, 3) - halfSize, getFrameValue(10, 0, 2) + toolbarOffset + halfSize, getFrameValue(10, 0, 3) + halfSize);
                    if (inside) {
                        toolbarCode = 0;
                    }
                } else if (toolbarOpen) {
                    // The fully open menu here has two items: frame 2 gives selection 1 and frame
                    // 1 gives selection 6.
                    if (checkHit(10, 2)) {
                        toolbarCode = 1;
                    } else if (checkHit(10, 1)) {
                        toolbarCode = 6;
                    }
                } else {
                    boolean pressed;
                    pressed = checkHit(10, 0);
                    if (pressed) {
                        toolbarCode = 1;
                    }
                }
            } else {
                toolbarCode = 9;
            }
            if (toolbarCode != -1 && (touchReleased || justResumed)) {
                beginNest();
                // toolbarCode is already known to be set here, so the sound plays on every entry into
                // nesting.
                if (toolbarCode != -1) {
                    playSound(12, 1);
                }
            }
        } else {
            decrementNest();
            if (isTopLevel()) {
                endNest();
                if (toolbarCode == 8) {
                    chosenAction = 8;
                    pressArea = 0;
                } else if (toolbarCode == 10) {
                    chosenAction = 10;
                } else if (toolbarCode == 9 && !toolbarSliding && !toolbarOpen) {
                    chosenAction = 9;
                } else if (toolbarOpen) {
                    if (toolbarCode == 1) {
                        chosenAction = 1;
                    }
                    if (toolbarCode == 6) {
                        chosenAction = 6;
                    }
                    if (toolbarCode == 5) {
                        chosenAction = 5;
                    }
                    if (toolbarCode == 4) {
                        chosenAction = 4;
                    }
                    if (toolbarCode == 3) {
                        chosenAction = 3;
                    }
                } else {
                    if (toolbarCode == 1) {
                        chosenAction = 1;
                    }
                    if (toolbarCode == 9) {
                        chosenAction = 9;
                    }
                }
                toolbarCode = -1;
            }
        }
    }

    /**
     * Works like updateFarmToolbar, but uses sprite set 9, has no frame 30 button, and plays sound 12
     * on entry into nesting.
     */
    private static void updateAreaToolbar() {
        if (modalOpen) {
            return;
        }
        chosenAction = -1;
        // The slide length runs from frame 0 to frame 5 of set 9.
        final int maxOff = getFrameValue(9, 5, 2) - getFrameValue(9, 0, 2);
        if (toolbarSliding) {
            toolbarOffset += toolbarStep;
            if (toolbarOffset > maxOff) {
                toolbarOffset = maxOff;
                toolbarSliding = false;
                toolbarOpen = true;
                toolbarHandleState = 5;
            } else if (toolbarOffset < 0) {
                toolbarOffset = 0;
                toolbarOpen = false;
                toolbarSliding = false;
                toolbarHandleState = 4;
            }
        }
        if (!isNested()) {
            toolbarCode = -1;
            boolean isIndexSet;
            if (checkHit(4, 16) || justResumed) {
                toolbarCode = 8;
            } else if (isTaskAvailable(activeQuest) && activeQuest != -1 && checkHit(4, 29)) {
                System.out.println("333333333333333333");
                toolbarCode = 10;
                guidePointer = null;
            } else if (!checkHit(4, 20) || toolbarSliding || toolbarOpen) {
                final int w = sprites[10].getFrameWidth(0) / 2;
                if (!hitTest(getFrameValue(9, 0, 2) - w, getFrameValue(9, 0, 3) - w, getFrameValue(9, 0, 2) + toolbarOffset + w, getFrameValue(9, 0, 3) + w)) {
                    return;
                }
                if (toolbarSliding) {
                    isIndexSet = hitTest(getFrameValue(9, 0, 2) - w, getFrameValue(9, 0, 3) - w, getFrameValue(9, 0, 2) + toolbarOffset + w, getFrameValue(9, 0, 3) + w);
                    if (isIndexSet) {
                        toolbarCode = 0;
                    }
                } else if (toolbarOpen) {
                    // Four items when fully open: frames 4, 3, 2 and 1 give selections 1, 6, 4 and
                    // 3 in that priority.
                    if (checkHit(9, 4)) {
                        toolbarCode = 1;
                    } else if (checkHit(9, 3)) {
                        toolbarCode = 6;
                    } else if (checkHit(9, 2)) {
                        toolbarCode = 4;
                    } else if (checkHit(9, 1)) {
                        toolbarCode = 3;
                    }
                } else {
                    isIndexSet = checkHit(9, 0);
                    if (isIndexSet) {
                        toolbarCode = 1;
                    }
                }
            } else {
                toolbarCode = 9;
            }
            if (toolbarCode != -1 && (touchReleased || justResumed)) {
                beginNest();
                playSound(12, 1);
            }
        } else {
            decrementNest();
            if (isTopLevel()) {
                endNest();
                if (toolbarCode == 8) {
                    chosenAction = 8;
                    pressArea = 0;
                } else if (toolbarCode == 10) {
                    chosenAction = 10;
                } else if (toolbarCode == 9 && !toolbarSliding && !toolbarOpen) {
                    chosenAction = 9;
                } else if (toolbarOpen) {
                    if (toolbarCode == 1) {
                        chosenAction = 1;
                    }
                    if (toolbarCode == 7) {
                        chosenAction = 7;
                    }
                    if (toolbarCode == 6) {
                        chosenAction = 6;
                    }
                    if (toolbarCode == 5) {
                        chosenAction = 5;
                    }
                    if (toolbarCode == 4) {
                        chosenAction = 4;
                    }
                    if (toolbarCode == 3) {
                        chosenAction = 3;
                    }
                } else if (toolbarCode == 1) {
                    chosenAction = 1;
                }

                toolbarCode = -1;
            }
        }
    }

    private static void updateLockFlags() {
        // Must run before drawFarmToolbar for frame 22 to reflect the current marks.
        newBadgeShown = hasUnlockNotice(0) || hasUnlockNotice(2) || hasUnlockNotice(1);
    }

    /**
     * Items are drawn shifted by -maxOff + toolbarOffset, so they sit at rest when fully open and
     * slide in from frame 0's side; with maxOff 100 and toolbarOffset 40 the shift is -60.
     */
    private static void drawFarmToolbar() {
        if (!toolbarVisible) {
            return;
        }
        final int maxOff = getFrameValue(4, 6, 2) - getFrameValue(4, 0, 2);
        if (toolbarSliding || toolbarOpen) {
            if (allowInput) {
                drawElement(4, 4, toolbarCode == 6, -maxOff + toolbarOffset, 0);
            }
            drawElement(4, 3, toolbarCode == 5, -maxOff + toolbarOffset, 0);
            drawElement(4, 2, toolbarCode == 4, -maxOff + toolbarOffset, 0);
            drawElement(4, 1, toolbarCode == 3, -maxOff + toolbarOffset, 0);
            // The extra item needs newBadgeShown, no allowInput, no selectPressed and a true isGameOver.
            if (newBadgeShown && !allowInput && !selectPressed && isOnFarm()) {
                drawElement(4, 22, false, -maxOff + toolbarOffset, 0);
            }
        } else if ((activeTool > 2 && activeTool < 8) || 2 == units[0].moveState.step || 1 == units[0].moveState.step) {
            drawElement(4, 20, toolbarCode == 9 && !isNested(), 0, 0);
        }
        // While closed or opening, frame 0 moves out with toolbarOffset; once open, frame 5 takes its
        // place at the menu's resting offset.
        if (toolbarHandleState == 4) {
            drawElement(4, 0, toolbarCode == 1, toolbarOffset, 0);
        } else {
            drawElement(4, 5, toolbarCode == 1, -maxOff + toolbarOffset, 0);
        }
        // Flipped frames are highlighted when their selection code is pending.
        drawElement(4, allowInput ? 17 : 16, toolbarCode == 8);
        if (activeQuest != -1 && isTaskAvailable(activeQuest)) {
            drawElement(4, 29, toolbarCode == 10);
        }
        // Frame 30 is drawn only when no level is current and lastQuest lies between 2 and 34,
        // excluding 8, 15, 16, 17 and 30.
        if (activeQuest == -1 && lastQuest != -1 && lastQuest > 1 && lastQuest != 8 && lastQuest != 15 && lastQuest != 16 && lastQuest != 17 && lastQuest != 30 && lastQuest < 35) {
            drawElement(4, 30, toolbarCode == 11);
        }
    }

    /**
     * Paints the set 10 menu that updateStorageToolbar drives, highlighting items only while not nested.
     */
    private static void drawStorageToolbar() {
        if (!toolbarVisible) {
            return;
        }
        final int maxOff = getFrameValue(10, 3, 2) - getFrameValue(10, 0, 2);
        if (toolbarSliding || toolbarOpen) {
            drawElement(10, 1, toolbarCode == 6 && !isNested(), -maxOff + toolbarOffset, 0);
        } else if ((activeTool > 2 && activeTool < 8) || 2 == units[0].moveState.step || 1 == units[0].moveState.step) {
            drawElement(4, 20, toolbarCode == 9 && !isNested(), 0, 0);
        }
        if (toolbarHandleState == 4) {
            drawElement(10, 3, toolbarCode == 1 && !isNested(), -maxOff + toolbarOffset, 0);
        } else {
            drawElement(10, 2, toolbarCode == 1 && !isNested(), -maxOff + toolbarOffset, 0);
        }
        // Exit and frame 29 are drawn only when allowInput is false.
        if (!allowInput) {
            drawElement(4, 16, toolbarCode == 8 && !isNested());
            if (activeQuest != -1 && isTaskAvailable(activeQuest)) {
                drawElement(4, 29, toolbarCode == 10);
            }
        }
        int hintFrame = -1;
        // An activeTool of 3 shows hint frame 12 and 4 shows frame 13; any other value shows no
        // hint.
        if (activeTool == 3) {
            hintFrame = 12;
        } else if (activeTool == 4) {
            hintFrame = 13;
        }
        if (hintFrame != -1) {
            sprites[10].drawFrame(graphics, hintFrame, 20, Screen.height - 70, 0);
        }
    }

    /**
     * Paints the set 9 menu that updateAreaToolbar drives, with three items that slide by the same
     * offset.
     */
    private static void drawAreaToolbar() {
        if (!toolbarVisible) {
            return;
        }
        final int maxOff = getFrameValue(9, 5, 2) - getFrameValue(9, 0, 2);
        if (toolbarSliding || toolbarOpen) {
            drawElement(9, 3, toolbarCode == 6 && !isNested(), -maxOff + toolbarOffset, 0);
            drawElement(9, 2, toolbarCode == 4 && !isNested(), -maxOff + toolbarOffset, 0);
            drawElement(9, 1, toolbarCode == 3 && !isNested(), -maxOff + toolbarOffset, 0);
        } else if ((activeTool > 2 && activeTool < 8) || 2 == units[0].moveState.step || 1 == units[0].moveState.step) {
            drawElement(4, 20, toolbarCode == 9 && !isNested(), 0, 0);
        }
        // The toggle is frame 5 while closed or opening and frame 4 once open, and both use the
        // sliding offset.
        if (toolbarHandleState == 4) {
            drawElement(9, 5, toolbarCode == 1 && !isNested(), -maxOff + toolbarOffset, 0);
        } else {
            drawElement(9, 4, toolbarCode == 1 && !isNested(), -maxOff + toolbarOffset, 0);
        }
        drawElement(4, 16, toolbarCode == 8 && !isNested());
        if (activeQuest != -1 && isTaskAvailable(activeQuest)) {
            drawElement(4, 29, toolbarCode == 10);
        }
    }

    /**
     * Retrieves the text stored under a combined key.
     *
     * @param categoryId Category id, stored in the low 10 bits of the key.
     * @param keyValue   Key id, stored above the category bits.
     * @return The associated text of the key.
     */
    public static String lookupText(final int categoryId, final int keyValue) {
        // The category fills the low 10 bits, so it must be below 1024 to stay clear of the key
        // bits; category 5 with key 3 gives 5 | 3072 = 3077.
        final int textKey = categoryId | keyValue << 10;
        return getSlotString(textKey);
    }

  /*
   * Runs one step of a queue-driven state machine that walks units[0] to a touched point and then
   * performs an action on the touched unit. The stage is kept in eventStage. Stage 0 takes the event
   * at eventReadIndex, converts its touch point to a tile and asks pathFinder for a path. Stage 1 moves
   * units[0] a few pixels toward the next waypoint, stage 2 starts the action clip and sounds, and
   * stage 3 waits for that clip and then applies the action's effects before dequeuing. The queue is
   * four parallel arrays read at eventReadIndex (touch x, touch y, action code, target unit index), and
   * the walk's path, cursor and next tile are kept in static fields. Each call also recomputes the
   * level's goal focus into focusUnitId and arrowTargetId.
   */
  /**
   * A Canvas that also implements Runnable. Nearly all game state is held in static fields shared by
   * every instance, and units[0] is the unit that the event queue moves and animates.
   */
    /**
     * Returns at once while flag is set, so no stage advances and nothing is dequeued. Each
     * call does at most one stage's work, and most stages return right after setting the next
     * eventStage. An event that is not cancelled therefore needs at least four calls.
     */
    private void processEvents() {
        if (modalOpen) {
            return;
        }
        // Drops a pending plain move (code 0) when another event waits behind it. Because && binds
        // tighter than ||, the first clause covers a head before the last slot and the second
        // covers the last slot followed by slot 0. Example with 8 slots and eventReadIndex 3: code 0 at
        // slot 3 and code 2 at slot 4 trigger the drop.
        if (eventReadIndex <= eventUnits.length - 2 && 0 == eventActions[eventReadIndex] && eventActions[eventReadIndex + 1] >= 0 || 0 == eventActions[eventUnits.length - 1] && eventActions[0] >= 0) {
            // Writes the saved layer-1 value back at the waypoint being approached and then at
            // units[0]'s tile, so the abandoned walk leaves its cells with savedCell.
            if (walkPath != null && walkPath.length > 0 && waypointIndex >= 0) {
                waypointX = indexToX(walkPath[waypointIndex]);
                waypointY = indexToY(walkPath[waypointIndex]);
                setTileBlocked(waypointX, waypointY, savedCell);
            }

            setTileBlocked(units[0].tileX, units[0].tileY, savedCell);
            dequeueEvent();
            eventStage = 0;
        }

        // Goal focus for levels whose goal needs the column-27 threshold on goal1Count, plus the
        // column-31 threshold on goal2Count for levels 25 and 33. When the goal is met, focus
        // goes to findUnit(9, 33), findUnit(9, 35) or initFocus(34). After initFocus, arrowTargetId is
        // copied from focusUnitId as initFocus left it.
        if ((activeQuest == 0 || activeQuest == 3 || activeQuest == 23 || activeQuest == 10) && goal1Count[activeQuest] >= questTable[activeQuest][27]) {
            int index = findUnit((byte)9, 33);
            focusUnitId = index;
            arrowTargetId = focusUnitId;
        } else if (activeQuest == 25 && goal1Count[activeQuest] >= questTable[activeQuest][27] && goal2Count[activeQuest] >= questTable[activeQuest][31]) {
            int index = findUnit((byte)9, 35);
            focusUnitId = index;
            arrowTargetId = focusUnitId;
        } else if (activeQuest == 33 && goal1Count[activeQuest] >= questTable[activeQuest][27] && goal2Count[activeQuest] >= questTable[activeQuest][31]) {
            int index = findUnit((byte)9, 33);
            focusUnitId = index;
            arrowTargetId = focusUnitId;
        } else if (activeQuest == 19 || activeQuest == 34 || activeQuest == 26 || activeQuest == 8) {
            if (goal1Count[activeQuest] >= questTable[activeQuest][27]) {
                initFocus(34);
                arrowTargetId = focusUnitId;
            }
        }

        // Runs on every call and can overwrite the block above. Levels 1, 2, 5, 7, 12, 28, 30 and
        // 31 fall to the final else and get findUnit(9, 33). Level 4 gets 36, and the listed
        // groups get 34, 35 or 36, with level 35 only when questStates[35] is 4. Any other level,
        // such as 0, keeps whatever the block above set.
        if (activeQuest == 4) {
            int index = findUnit((byte)9, 36);
            focusUnitId = index;
            arrowTargetId = focusUnitId;
        } else if (activeQuest != 1 && activeQuest != 2 && activeQuest != 5 && activeQuest != 7 && activeQuest != 12 && activeQuest != 28 && activeQuest != 30 && activeQuest != 31) {
            if (activeQuest == 6 || activeQuest == 9 || activeQuest == 13 || activeQuest == 15 || activeQuest == 16 || activeQuest == 27 || activeQuest == 32) {
                int index = findUnit((byte)9, 34);
                focusUnitId = index;
                arrowTargetId = focusUnitId;
            } else if (activeQuest == 11 || activeQuest == 21) {
                int index = findUnit((byte)9, 35);
                focusUnitId = index;
                arrowTargetId = focusUnitId;
            } else if (activeQuest == 14 || activeQuest == 20 || activeQuest == 24 || activeQuest == 29) {
                int index = findUnit((byte)9, 36);
                focusUnitId = index;
                arrowTargetId = focusUnitId;
            } else if (activeQuest == 35 && questStates[activeQuest] == 4) {
                int index = findUnit((byte)9, 36);
                focusUnitId = index;
                arrowTargetId = focusUnitId;
            }
        } else {
            int index = findUnit((byte)9, 33);
            focusUnitId = index;
            arrowTargetId = focusUnitId;
        }

        switch(eventStage) {
            case 0:
                // Stage 0 plans the walk for the event at eventReadIndex. An empty queue only breaks
                // out of the switch.
                if (!isEventQueueEmpty()) {
                    // get next event from queue
                    int destX = eventX[eventReadIndex];
                    int destY = eventY[eventReadIndex];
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
                        currentTarget = eventUnits[eventReadIndex];
                        if (currentTarget != -1) { // target unit
                            // A category-3 target is walked to the tile 3 right and 2 down of its
                            // own tile. Any other target calls aimAt with the action code, and the
                            // destination is then read back from targetX and targetY.
                            if (units[currentTarget].type == 3) {
                                destX = units[currentTarget].tileX + 3;
                                destY = units[currentTarget].tileY + 2;
                            } else {
                                units[currentTarget].findAdjacentTile(eventActions[eventReadIndex]);
                                destX = targetX;
                                destY = targetY;
                            }
                        }

                        // direction from the player to the touched point
                        int touchX = eventX[eventReadIndex];
                        int touchY = eventY[eventReadIndex];
                        // Example: units[0] at screen (100,100) with tileStepX and tileStepY 10. A
                        // touch at (120,95) is past 110 on x and within 90..110 on y, giving 3. A
                        // touch at (105,101) is inside the x dead zone and below the unit, giving
                        // 1.
                        if (touchX > units[0].pixelX + tileStepX) {
                            if (touchY > units[0].pixelY + tileStepY) {
                                direction = 7;
                            } else if (touchY < units[0].pixelY - tileStepY) {
                                direction = 5;
                            } else {
                                direction = 3;
                            }
                        } else if (touchX < units[0].pixelX - tileStepX) {
                            if (touchY > units[0].pixelY + tileStepY) {
                                direction = 6;
                            } else if (touchY < units[0].pixelY - tileStepY) {
                                direction = 4;
                            } else {
                                direction = 2;
                            }
                        } else {
                            if (touchY > units[0].pixelY) {
                                direction = 1;
                            } else if (touchY < units[0].pixelY) {
                                direction = 0;
                            } else if (touchX < units[0].pixelX) {
                                direction = 2;
                            } else if (touchX > units[0].pixelX) {
                                direction = 3;
                            } else {
                                direction = -1;
                            }
                        }

                        int[] isoRhombus;
                        int tmpX;
                        // A kind-5 target is walked to tile +3,+2 only when both the touch point
                        // and its tile's projected screen point pass isInsideRhombus. The four
                        // ints tested are built from the target's screen position and cellWidth.
                        if (currentTarget >= 0) {
                            isoRhombus = new int[]{units[currentTarget].pixelX, units[currentTarget].pixelY,
                                    units[currentTarget].pixelX + cellWidth, units[currentTarget].pixelY};

                            projectTileOffset(units[currentTarget].tileX, units[currentTarget].tileY);
                            touchX = projX;
                            touchY = projY;
                            if (5 == units[currentTarget].kind && true == isInsideRhombus(eventX[eventReadIndex], eventY[eventReadIndex], isoRhombus) && true == isInsideRhombus(touchX, touchY, isoRhombus)) {
                                destX = units[currentTarget].tileX + 3;
                                destY = units[currentTarget].tileY + 2;
                            }
                        }

                        tmpX = units[0].tileX;
                        int startY = units[0].tileY;

                        // Find path between units position and targeted position
                        if (destX > 1 && destY < 47 && destY > 1 && destX < 47) {
                            pathFinder.findPath(tmpX >> 1, startY >> 1, 1, destX + 2 >> 1, destY + 2 >> 1);
                            endAdjustX = 2 - destX % 2;
                            endAdjustY = 2 - destY % 2;
                            short[] path = pathFinder.getPath();
                            walkLength = pathFinder.getPathLength();
                            // Copies getPath's entries into a fresh array sized by getPathLength,
                            // which the walk then reads over many later calls.
                            walkPath = new short[walkLength];

                            for(tmpX = 0; tmpX < walkLength; ++tmpX) {
                                walkPath[tmpX] = path[tmpX];
                            }
                        } else {
                            walkLength = 0;
                        }

                        // Starts at the second-to-last entry and counts toward 0, so the last
                        // entry is never a waypoint. A path of length 1 gives -1 and an empty one
                        // gives -2; both reach the waypointIndex < 0 branch on the first stage-1
                        // call.
                        waypointIndex = walkLength - 2;
                        // Cancels the event when the target does not accept this action. units[0]
                        // is steered to its current facing, the event is dequeued, and the machine
                        // returns to stage 0 before any step is taken.
                        if (currentTarget > 0 && !canApplyEvent(eventActions[eventReadIndex], units[currentTarget])) {
                            setPlayerDirection(units[0].getPartAnim(0));
                            dequeueEvent();
                            eventStage = 0;
                            return;
                        } else {
                            if (waypointIndex >= 0 && walkPath != null && walkLength > 0) {
                                // Clears the value 2 on units[0]'s tile as it leaves. The value is
                                // written again at the tile where the walk ends.
                                if (2 == getCell(units[0].tileX, units[0].tileY, 1)) {
                                    setTileBlocked(units[0].tileX, units[0].tileY, 0);
                                }
                                waypointX = indexToX(walkPath[waypointIndex]);
                                waypointY = indexToY(walkPath[waypointIndex]);
                                // Only the final waypoint gets the parity correction.
                                if (waypointIndex == 0) {
                                    waypointX -= endAdjustX;
                                    waypointY -= endAdjustY;
                                }
                                // Saves the waypoint's layer-1 value before units[0] enters it.
                                savedCell = getCell(waypointX, waypointY, 1);
                            }

                            eventStage = 1;
                            return;
                        }
                    }
                }
                break;
            case 1:
                // Stage 1 makes one movement step toward the current waypoint, whose screen point
                // comes from projectTileOffset.
                if (waypointIndex >= 0 && walkPath != null && walkLength > 0) {
                    projectTileOffset(waypointX, waypointY);
                    int cameraFront = projX;
                    int cameraBack = projY;
                    // Eight-way direction of this step, with no dead zone, using the same codes as
                    // direction.
                    int moveDir;
                    if (cameraFront > units[0].pixelX) {
                        if (cameraBack > units[0].pixelY) {
                            moveDir = 7;
                        } else if (cameraBack < units[0].pixelY) {
                            moveDir = 5;
                        } else {
                            moveDir = 3;
                        }
                    } else if (cameraFront < units[0].pixelX) {
                        if (cameraBack > units[0].pixelY) {
                            moveDir = 6;
                        } else if (cameraBack < units[0].pixelY) {
                            moveDir = 4;
                        } else {
                            moveDir = 2;
                        }
                    } else {
                        if (cameraBack > units[0].pixelY) {
                            moveDir = 1;
                        } else if (cameraBack < units[0].pixelY) {
                            moveDir = 0;
                        } else {
                            moveDir = -1;
                        }
                    }

                    farmer.setIdleStep(moveDir);
                    int dir = moveDir;
                    // Picks the movement clip, 4 to 7. Diagonal steps map to fixed clips: 4 to 6,
                    // 5 to 7, 6 to 4, 7 to 5. A straight step reuses the clip of a diagonal touch
                    // direction from stage 0. When the touch was straight too, the clip follows
                    // units[0]'s facing: a left step with facing 5 plays 4, and with facing 7
                    // plays 6. Other combinations leave the clip unchanged.
                    switch(dir) {
                        case 2:
                            if (6 == direction) {
                                units[0].setAnim(0, 4, -1);
                            } else if (4 == direction) {
                                units[0].setAnim(0, 6, -1);
                            } else if (2 == direction) {
                                if (5 == units[0].getPartAnim(0) || 1 == units[0].getPartAnim(0) || 4 == units[0].getPartAnim(0) || 0 == units[0].getPartAnim(0)) {
                                    units[0].setAnim(0, 4, -1);
                                } else if (7 == units[0].getPartAnim(0) || 3 == units[0].getPartAnim(0) || 6 == units[0].getPartAnim(0) || 2 == units[0].getPartAnim(0)) {
                                    units[0].setAnim(0, 6, -1);
                                }
                            }
                            break;
                        case 3:
                            if (7 == direction) {
                                units[0].setAnim(0, 5, -1);
                            } else if (5 == direction) {
                                units[0].setAnim(0, 7, -1);
                            } else if (3 == direction) {
                                if (5 == units[0].getPartAnim(0) || 1 == units[0].getPartAnim(0) || 4 == units[0].getPartAnim(0) || 0 == units[0].getPartAnim(0)) {
                                    units[0].setAnim(0, 5, -1);
                                } else if (7 == units[0].getPartAnim(0) || 3 == units[0].getPartAnim(0) || 6 == units[0].getPartAnim(0) || 2 == units[0].getPartAnim(0)) {
                                    units[0].setAnim(0, 7, -1);
                                }
                            }
                            break;
                        case 4:
                            units[0].setAnim(0, 6, -1);
                            break;
                        case 5:
                            units[0].setAnim(0, 7, -1);
                            break;
                        case 6:
                            units[0].setAnim(0, 4, -1);
                            break;
                        case 7:
                            units[0].setAnim(0, 5, -1);
                            break;
                        case 0:
                            if (4 == direction) {
                                units[0].setAnim(0, 6, -1);
                            } else if (5 == direction) {
                                units[0].setAnim(0, 7, -1);
                            } else if (0 == direction) {
                                if (4 == units[0].getPartAnim(0) || 0 == units[0].getPartAnim(0) || 6 == units[0].getPartAnim(0) || 2 == units[0].getPartAnim(0)) {
                                    units[0].setAnim(0, 6, -1);
                                } else if (5 == units[0].getPartAnim(0) || 1 == units[0].getPartAnim(0) || 7 == units[0].getPartAnim(0) || 3 == units[0].getPartAnim(0)) {
                                    units[0].setAnim(0, 7, -1);
                                }
                            }
                            break;
                        case 1:
                            if (6 == direction) {
                                units[0].setAnim(0, 4, -1);
                            } else if (7 == direction) {
                                units[0].setAnim(0, 5, -1);
                            } else if (1 == direction) {
                                if (4 == units[0].getPartAnim(0) || 0 == units[0].getPartAnim(0) || 6 == units[0].getPartAnim(0) || 2 == units[0].getPartAnim(0)) {
                                    units[0].setAnim(0, 4, -1);
                                } else if (5 == units[0].getPartAnim(0) || 1 == units[0].getPartAnim(0) || 7 == units[0].getPartAnim(0) || 3 == units[0].getPartAnim(0)) {
                                    units[0].setAnim(0, 5, -1);
                                }
                            }
                    }

                    int destX = cameraFront;
                    int destY = cameraBack;

                    // Offsets from units[0] to the waypoint; cameraBack is reused to hold the y
                    // offset.
                    int tmp = cameraFront - units[0].pixelX;
                    cameraBack = cameraBack - units[0].pixelY;

                    // Sign of each offset, with 0 counted as positive, so multiplying by it gives
                    // the distance.
                    int signX = tmp < 0 ? -1 : 1;
                    int signY = cameraBack < 0 ? -1 : 1;

                    // move at most 3 pixels per axis each step
                    if (tmp * signX <= 3) {
                        units[0].pixelX = destX;
                    } else {
                        units[0].pixelX += signX * 3;
                    }

                    // Example: a dx of -7 moves -3, then -3 again at -4, then snaps at -1, so the
                    // unit lands exactly on the waypoint. A dx of 0 gives sign 1 and snaps at
                    // once.
                    if (cameraBack * signY <= 3) {
                        units[0].pixelY = destY;
                    } else {
                        units[0].pixelY += signY * 3;
                    }

                    // On arrival, units[0] takes the waypoint's tile, the saved value is written
                    // back there and the cursor moves to the next entry.
                    if (units[0].pixelX == destX && units[0].pixelY == destY) {
                        farmer.setIdleStep(-1);
                        units[0].setPositionOf(waypointX, waypointY);
                        setTileBlocked(waypointX, waypointY, savedCell);

                        --waypointIndex;
                        // The same cancellation check as in stage 0, repeated at every waypoint,
                        // so a target that stops accepting the action ends the walk early.
                        if (currentTarget > 0 && !canApplyEvent(eventActions[eventReadIndex], units[currentTarget])) {
                            setPlayerDirection(units[0].getPartAnim(0));
                            dequeueEvent();
                            eventStage = 0;
                            return;
                        } else {
                            // Writes the old savedCell at units[0]'s tile once more, then loads the
                            // next waypoint and saves its layer-1 value.
                            if (waypointIndex >= 0) {
                                setTileBlocked(units[0].tileX, units[0].tileY, savedCell);
                                waypointX = indexToX(walkPath[waypointIndex]);
                                waypointY = indexToY(walkPath[waypointIndex]);
                                if (waypointIndex == 0) {
                                    waypointX -= endAdjustX;
                                    waypointY -= endAdjustY;
                                }

                                savedCell = getCell(waypointX, waypointY, 1);
                            }
                        }
                    }
                }
                // The walk has finished or never started. A plain move closes the menu here,
                // because stages 2 and 3 do nothing more for code 0. units[0]'s tile is set to 2
                // if its layer-1 value is 0.
                if (waypointIndex < 0) {
                    if (0 == eventActions[eventReadIndex]) {
                        hideWalkMarker();
                    }

                    if (0 == getCell(units[0].tileX, units[0].tileY, 1)) {
                        setTileBlocked(units[0].tileX, units[0].tileY, 2);
                    }

                    // Resets the path state, so the check at the top of processEvents and stage 1
                    // find nothing left to walk.
                    waypointIndex = -1;
                    walkPath = null;
                    walkLength = 0;
                    eventStage = 2;
                    return;
                }
                // Still walking, so processEvents stays in stage 1.
                break;
            case 2:
                // Stage 2 starts the action. Codes map to clips: 0 to 0, 1 to 9, 2, 4 and 13 to 8,
                // 3 and 19 to 10, 5 to 14, 6 to 13, 7 to 11. Code 8 gives 12 if the target's mode
                // is 3 and 11 otherwise, and any other code gives -1.
                int head = eventReadIndex;
                int eventTarget = eventUnits[eventReadIndex];

                int playAnim;
                switch(eventActions[head]) {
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
                        if (eventTarget >= 0 && eventTarget < 160 && units[eventTarget] != null && units[eventTarget].treeCycle.state == 3) {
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
                if (0 != eventActions[eventReadIndex] && 9 != eventActions[eventReadIndex]) {
                    if (currentTarget > 0 && !canApplyEvent(eventActions[eventReadIndex], units[currentTarget])) {
                        setPlayerDirection(units[0].getPartAnim(0));
                        dequeueEvent();
                        eventStage = 0;
                        return;
                    }

                    // Passes 1 as the third argument, where the walking clips pass -1. Stage 3
                    // waits on this clip's isFinished.
                    units[0].setAnim(0, playAnim, 1);
                    // Sounds: 31 for action 6, 29 for action 2 on a kind-5 unit, and for a
                    // category-3 target 27 on variants -1, 0 and 6, or 22 on variants 4 and 5
                    // under action 3. Both checks can play a sound for the same event.
                    if (currentTarget >= 0) {
                        int targetIndex = currentTarget;
                        switch(eventActions[head]) {
                            case 6:
                                playSound(31, 1);
                                break;
                            case 2:
                                if (units[targetIndex] != null && 5 == units[targetIndex].kind) {
                                    playSound(29, 1);
                                }
                        }

                        if (units[targetIndex] != null && 3 == units[targetIndex].type) {
                            switch(units[targetIndex].buildState.stage) {
                                case -1:
                                    playSound(27, 1);
                                    break;
                                case 0:
                                    playSound(27, 1);
                                    break;
                                case 4:
                                    if (eventActions[head] == 3) {
                                        playSound(22, 1);
                                    }
                                    break;
                                case 5:
                                    if (eventActions[head] == 3) {
                                        playSound(22, 1);
                                    }
                                    break;
                                case 6:
                                    playSound(27, 1);
                            }
                        }
                    }
                } else {
                    setPlayerDirection(units[0].getPartAnim(0));
                }

                // Always moves on to stage 3, including after a code-0 or code-9 event.
                eventStage = 3;
                return;
            case 3:
                // Stage 3 applies the action once units[0]'s clip has finished. Until then, each
                // call reaches the end of the method with nothing changed.
                if (0 != eventActions[eventReadIndex] && 9 != eventActions[eventReadIndex]) {
                    boolean animDone = units[0].parts[0].isDone();
                    if (true == animDone) {
                        int value;
                        // Effects need a target unit. With currentTarget at -1, only the final clip
                        // and the dequeue below run.
                        if (currentTarget >= 0) {
                            // For action 4, a target with status 1 gets its nextAction queued,
                            // then action 3, and is started with delay and lastTime reset.
                            // Otherwise a unit whose getActorKind is 0 calls queueXp with 1 and
                            // gains a rank only below 10 (9 becomes 10, 10 stays). Its stats and
                            // rest are then reset before the same queueing.
                            if (eventActions[eventReadIndex] == 4) {
                                if (units[currentTarget].mode == 1) {
                                    units[currentTarget].setAction(units[currentTarget].slot.prevAction);
                                    units[currentTarget].setAction(3);
                                    units[currentTarget].playKindSound();
                                    units[currentTarget].showStage(0);
                                    units[currentTarget].slot.timestamp = 0L;
                                } else if (getEntityStatus(currentTarget) == 0) {
                                    queueXp(1, units[currentTarget]);
                                    if (units[currentTarget].slot.level < 10) {
                                        units[currentTarget].incrementGrade();
                                    }

                                    units[currentTarget].resetStats();
                                    units[currentTarget].setStage(0);
                                    units[currentTarget].setAction(units[currentTarget].slot.prevAction);
                                    units[currentTarget].setAction(3);
                                    units[currentTarget].playKindSound();
                                }

                                // On levels 12, 9, 31 and 35, when currentArea equals the level's
                                // column 21, the target also calls triggerStep with the level and
                                // code 4 and is marked done.
                                if ((activeQuest == 12 || activeQuest == 9 || activeQuest == 31 || activeQuest == 35) && currentArea == questTable[activeQuest][21]) {
                                    triggerStep(activeQuest, units[currentTarget], 4);
                                    units[currentTarget].setFrozen(true);
                                }

                                tickAchievement(3);
                            } else {
                                // The other actions: 5 calls queueXp with 10 and sets flag bit
                                // 2. Codes 2 and 1 call queueXp with 1 and triggerStep with ids
                                // 2 and 18 or 1 and 17. Code 6 triggers step 29 and collects, and
                                // 7 enters the unit and starts a move with its entry value. Code 8
                                // empties a unit of actor kind 2.
                                if (eventActions[eventReadIndex] == 5) {
                                    queueXp(10, units[currentTarget]);
                                    units[currentTarget].state |= 2;
                                } else if (eventActions[eventReadIndex] == 2) {
                                    queueXp(1, units[currentTarget]);

                                    triggerStep(2, units[currentTarget], 2);
                                    triggerStep(18, units[currentTarget], 2);
                                    // On level 2 with currentArea at 2, the target is marked done
                                    // and pointer and pointerUnit are cleared.
                                    if (activeQuest == 2 && currentArea == 2) {
                                        units[currentTarget].setFrozen(true);
                                        if (activeQuest == 2) {
                                            guidePointer = null;
                                            pointerUnit = -1;
                                        }
                                    }

                                    // activeQuest is checked against 0..35 before questStates is
                                    // indexed.
                                    if (activeQuest >= 0 && activeQuest < 36 && questStates[activeQuest] == 4 && questTable[activeQuest][21] == currentArea) {
                                        units[currentTarget].setQuestIndex(activeQuest);
                                    }
                                } else if (eventActions[eventReadIndex] == 1) {
                                    queueXp(1, units[currentTarget]);

                                    triggerStep(1, units[currentTarget], 1);
                                    triggerStep(17, units[currentTarget], 1);
                                    if (activeQuest == 1 && currentArea == 2) {
                                        guidePointer = null;
                                        pointerUnit = -1;
                                    }
                                } else if (eventActions[eventReadIndex] == 6) {
                                    triggerStep(29, units[currentTarget], 6);
                                    queueXp(1, units[currentTarget]);

                                    units[currentTarget].applyBoost();
                                    tickAchievement(6);
                                    units[currentTarget].setPartVariant(0);
                                } else if (eventActions[eventReadIndex] == 7) {
                                    drawUnitParts(currentTarget);
                                    queueXp(1, units[currentTarget]);
                                    playSound(21, 1);
                                    (containerUnit = units[currentTarget]).startFrames();

                                    value = containerUnit.framesValue();
                                    // containerUnit keeps the entered unit after this event ends.
                                    queueCoins(value, containerUnit);
                                } else if (eventActions[eventReadIndex] == 8) {
                                    if (getEntityStatus(currentTarget) == 2) {
                                        queueXp(1, units[currentTarget]);

                                        playSound(21, 1);
                                        Unit u = units[currentTarget];
                                        // A stored value of 0 or less starts no move, but the
                                        // store is emptied either way.
                                        int lvl = u.harvestYield();
                                        if (lvl > 0) {
                                            queueCoins(lvl, u);
                                        }

                                        u.finishHarvest();
                                        drawUnitBodies(currentTarget);
                                        triggerStep(11, units[currentTarget], 8);
                                        triggerStep(14, units[currentTarget], 8);
                                        tickAchievement(7);
                                        units[currentTarget].setPartVariant(0);
                                    }
                                }

                                // Only code 13 changes anything here: it sets the target's
                                // condition to 2.
                                if (eventActions[eventReadIndex] != 3) {
                                    if (eventActions[eventReadIndex] == 13) {
                                        units[currentTarget].setHealthState(2);
                                    }
                                }
                            }

                            // For action 2 on a kind-5 unit, its cargoType selects the animation
                            // and frame to play, and its cargo amount is zeroed.
                            if (units[currentTarget] != null && 5 == units[currentTarget].kind) {
                                if (2 == eventActions[eventReadIndex]) {
                                    value = units[currentTarget].buildState.unitType;
                                    units[currentTarget].buildState.elapsed = 0;
                                    units[currentTarget].setBuildStepValue((byte)3);
                                    units[currentTarget].restartBuild(Unit.stepTimeFor(value), Unit.finishTimeFor(value), 0, 0L);
                                    drawUnitFlag(currentTarget);
                                    // Short-circuit order matters: the bit is cleared only while
                                    // isGameOver() holds and seedGoalBits is non-zero. Example:
                                    // seedGoalBits 0b101 and cargoType 2 leave 0b001 and no tick. A
                                    // later cargoType 0 clears it to 0 and calls tickSlot(17).
                                    if (isOnFarm() && (0 != seedGoalBits && (seedGoalBits &= ~(1 << value)) == 0)) {
                                        tickAchievement(17);
                                    }
                                }
                            }

                            // Category-3 targets are reset to phase 0 and then handled by variant.
                            // Variants -1, 0 and 6 also raise seedsLeft when units[0].role is 2.
                            // Variant 1 does not call tickSlot.
                            if (units[currentTarget] != null && 3 == units[currentTarget].type) {
                                units[currentTarget].setPartVariant(0);
                                switch(units[currentTarget].buildState.stage) {
                                    case -1:
                                        drawUnitFlag(currentTarget);
                                        units[currentTarget].parts[0].setAnimation(1, -1);
                                        units[currentTarget].setBuildStepValue((byte)1);
                                        tickAchievement(0);
                                        if (units[0].moveState.step == 2) {
                                            ++seedsLeft;
                                            seedsTracked = true;
                                        }
                                        break;
                                    case 0:
                                        if (units[0].moveState.step == 2) {
                                            ++seedsLeft;
                                            seedsTracked = true;
                                        }

                                        drawUnitFlag(currentTarget);
                                        units[currentTarget].setBuildStepValue((byte)1);
                                        units[currentTarget].parts[0].setAnimation(1, -1);
                                        units[currentTarget].setBuildProgress(0);
                                        tickAchievement(0);
                                        break;
                                    case 1:
                                        drawUnitStatus(currentTarget);
                                        units[currentTarget].setBuildStepValue((byte)1);
                                        units[currentTarget].parts[0].setAnimation(1, -1);
                                        units[currentTarget].setBuildProgress(0);
                                        break;
                                    case 4:
                                        drawUnitStatus(currentTarget);
                                        // Only action 3 pays out. A move with the unit's yield
                                        // starts when currentArea is 1 or matchesTrigger fails.
                                        // queueXp gets the cargo type's column-4 reward,
                                        // doubled by the shift when bonus is set, so 15 becomes
                                        // 30.
                                        if (eventActions[eventReadIndex] == 3) {
                                            playSound(21, 1);
                                            if (currentArea == 1 || !matchesTrigger(units[currentTarget], activeQuest)) {
                                                value = units[currentTarget].cropValue();
                                                queueCoins(value, units[currentTarget]);
                                            }

                                            int reward = cropTable[units[currentTarget].buildState.unitType][4];
                                            if (units[currentTarget].buildState.active) {
                                                reward <<= 1;
                                            }

                                            queueXp(reward, units[currentTarget]);
                                        }

                                        // Empties the unit and records the delivery.
                                        // incrementCounter and the goal checks below read
                                        // cargoType, so it is cleared only at the end of this
                                        // case.
                                        units[currentTarget].setBuildStepValue((byte)0);
                                        units[currentTarget].setBuildProgress(0);
                                        units[currentTarget].buildState.elapsed = 0;
                                        units[currentTarget].buildState.active = false;
                                        units[currentTarget].parts[0].setAnimation(0, -1);
                                        incrementCounter(units[currentTarget].buildState.unitType);
                                        tickAchievement(1);
                                        // Calls triggerStep with code 3 for each listed step id;
                                        // variant 5 uses the same list.
                                        triggerStep(0, units[currentTarget], 3);
                                        triggerStep(3, units[currentTarget], 3);
                                        triggerStep(4, units[currentTarget], 3);
                                        triggerStep(6, units[currentTarget], 3);
                                        triggerStep(8, units[currentTarget], 3);
                                        triggerStep(10, units[currentTarget], 3);
                                        triggerStep(12, units[currentTarget], 3);
                                        triggerStep(15, units[currentTarget], 3);
                                        triggerStep(19, units[currentTarget], 3);
                                        triggerStep(20, units[currentTarget], 3);
                                        triggerStep(22, units[currentTarget], 3);
                                        triggerStep(23, units[currentTarget], 3);
                                        triggerStep(24, units[currentTarget], 3);
                                        triggerStep(25, units[currentTarget], 3);
                                        triggerStep(26, units[currentTarget], 3);
                                        triggerStep(27, units[currentTarget], 3);
                                        triggerStep(30, units[currentTarget], 3);
                                        triggerStep(33, units[currentTarget], 3);
                                        triggerStep(34, units[currentTarget], 3);

                                        // The same goal test as at the top of processEvents,
                                        // limited to delivering the level's column-26 cargo (or
                                        // column 30 on levels 25 and 33). It is written as a
                                        // negated first branch, so the else holds the case for
                                        // levels 0, 3, 23 and 10.
                                        if ((activeQuest != 0 && activeQuest != 3 && activeQuest != 23 && activeQuest != 10)
                                                || units[currentTarget].buildState.unitType != questTable[activeQuest][26] || goal1Count[activeQuest] < questTable[activeQuest][27]) {
                                            if (activeQuest == 25 && (units[currentTarget].buildState.unitType == questTable[activeQuest][26] || units[currentTarget].buildState.unitType == questTable[activeQuest][30])
                                                    && goal1Count[activeQuest] >= questTable[activeQuest][27] && goal2Count[activeQuest] >= questTable[activeQuest][31]) {
                                                value = findUnit((byte)9, 35);
                                                focusUnitId = value;
                                                arrowTargetId = focusUnitId;
                                            } else if (activeQuest == 33 && (units[currentTarget].buildState.unitType == questTable[activeQuest][26] || units[currentTarget].buildState.unitType == questTable[activeQuest][30])
                                                && goal1Count[activeQuest] >= questTable[activeQuest][27] && goal2Count[activeQuest] >= questTable[activeQuest][31]) {
                                                value = findUnit((byte)9, 33);
                                                focusUnitId = value;
                                                arrowTargetId = focusUnitId;
                                            } else if ((activeQuest == 19 || activeQuest == 34 || activeQuest == 26 || activeQuest == 8)
                                                && (units[currentTarget].buildState.unitType == questTable[activeQuest][26]) && goal1Count[activeQuest] >= questTable[activeQuest][27]) {
                                                initFocus(34);
                                                arrowTargetId = focusUnitId;
                                            }
                                        } else {
                                            value = findUnit((byte)9, 33);
                                            focusUnitId = value;
                                            arrowTargetId = focusUnitId;
                                        }

                                        // Cleared last because the reward, the counter and the
                                        // goal checks above all read it.
                                        units[currentTarget].buildState.unitType = -1;
                                        break;
                                    case 5:
                                        // Variant 5 matches variant 4 except that the clip plays
                                        // before setWait, and its goal test is written as a plain
                                        // if/else chain.
                                        drawUnitStatus(currentTarget);
                                        if (eventActions[eventReadIndex] == 3) {
                                            playSound(21, 1);
                                            if (currentArea == 1 || !matchesTrigger(units[currentTarget], activeQuest)) {
                                                value = units[currentTarget].cropValue();
                                                queueCoins(value, units[currentTarget]);
                                            }

                                            int reward = cropTable[units[currentTarget].buildState.unitType][4];
                                            if (units[currentTarget].buildState.active) {
                                                reward <<= 1;
                                            }

                                            queueXp(reward, units[currentTarget]);
                                        }

                                        units[currentTarget].setBuildStepValue((byte)0);
                                        units[currentTarget].parts[0].setAnimation(0, -1);
                                        units[currentTarget].setBuildProgress(0);
                                        units[currentTarget].buildState.elapsed = 0;
                                        units[currentTarget].buildState.active = false;
                                        incrementCounter(units[currentTarget].buildState.unitType);
                                        tickAchievement(1);
                                        triggerStep(0, units[currentTarget], 3);
                                        triggerStep(3, units[currentTarget], 3);
                                        triggerStep(4, units[currentTarget], 3);
                                        triggerStep(6, units[currentTarget], 3);
                                        triggerStep(8, units[currentTarget], 3);
                                        triggerStep(10, units[currentTarget], 3);
                                        triggerStep(12, units[currentTarget], 3);
                                        triggerStep(15, units[currentTarget], 3);
                                        triggerStep(19, units[currentTarget], 3);
                                        triggerStep(20, units[currentTarget], 3);
                                        triggerStep(22, units[currentTarget], 3);
                                        triggerStep(23, units[currentTarget], 3);
                                        triggerStep(24, units[currentTarget], 3);
                                        triggerStep(25, units[currentTarget], 3);
                                        triggerStep(26, units[currentTarget], 3);
                                        triggerStep(27, units[currentTarget], 3);
                                        triggerStep(30, units[currentTarget], 3);
                                        triggerStep(33, units[currentTarget], 3);
                                        triggerStep(34, units[currentTarget], 3);
                                        if ((activeQuest == 0 || activeQuest == 3 || activeQuest == 23 || activeQuest == 10)
                                                && (units[currentTarget].buildState.unitType == questTable[activeQuest][26]) && goal1Count[activeQuest] >= questTable[activeQuest][27]) {
                                            value = findUnit((byte)9, 33);
                                            focusUnitId = value;
                                            arrowTargetId = focusUnitId;
                                        } else if (activeQuest == 25 && (units[currentTarget].buildState.unitType == questTable[activeQuest][26] || units[currentTarget].buildState.unitType == questTable[activeQuest][30])
                                                && goal1Count[activeQuest] >= questTable[activeQuest][27] && goal2Count[activeQuest] >= questTable[activeQuest][31]) {
                                            value = findUnit((byte)9, 35);
                                            focusUnitId = value;
                                            arrowTargetId = focusUnitId;
                                        } else if (activeQuest == 33 && (units[currentTarget].buildState.unitType == questTable[activeQuest][26] || units[currentTarget].buildState.unitType == questTable[activeQuest][30])
                                                && goal1Count[activeQuest] >= questTable[activeQuest][27] && goal2Count[activeQuest] >= questTable[activeQuest][31]) {
                                            value = findUnit((byte)9, 33);
                                            focusUnitId = value;
                                            arrowTargetId = focusUnitId;
                                        } else if (activeQuest == 19 || activeQuest == 34 || activeQuest == 26 || activeQuest == 8) {
                                            if (units[currentTarget].buildState.unitType == questTable[activeQuest][26] && goal1Count[activeQuest] >= questTable[activeQuest][27]) {
                                                initFocus(34);
                                                arrowTargetId = focusUnitId;
                                            }
                                        }

                                        units[currentTarget].buildState.unitType = -1;
                                        break;
                                    case 6:
                                        // Variant 6 clears the cargo with no reward and calls
                                        // tickSlot(0), as variants -1 and 0 do.
                                        if (units[0].moveState.step == 2) {
                                            ++seedsLeft;
                                            seedsTracked = true;
                                        }

                                        drawUnitStatus(currentTarget);
                                        units[currentTarget].setBuildStepValue((byte)1);
                                        units[currentTarget].parts[0].setAnimation(1, -1);
                                        units[currentTarget].setBuildProgress(0);
                                        units[currentTarget].buildState.elapsed = 0;
                                        units[currentTarget].buildState.unitType = -1;
                                        tickAchievement(0);
                                        break;
                                }
                            }
                        }

                        // Final clip for units[0]: code 12 plays the clip numbered as its facing,
                        // and codes above 8 other than 13 play 3. Code 19 and everything else play
                        // 0.
                        if (eventActions[eventReadIndex] == 12) {
                            value = units[0].getPartAnim(0);
                            units[0].setAnim(0, value, -1);
                        } else if (eventActions[eventReadIndex] == 19) {
                            units[0].setAnim(0, 0, -1);
                        } else if (eventActions[eventReadIndex] > 8 && eventActions[eventReadIndex] != 13) {
                            units[0].setAnim(0, 3, -1);
                        } else {
                            units[0].setAnim(0, 0, -1);
                        }

                        // Back to stage 0 with the event removed, so the next call picks up the
                        // following queued event.
                        eventStage = 0;
                        dequeueEvent();
                        return;
                    }
                } else {
                    // Codes 0 and 9 need no waiting and are dequeued on the first stage-3 call.
                    dequeueEvent();
                    eventStage = 0;
                    return;
                }
        }

    }

  /*
   * Keeps a 160-slot unit table and a tile map, and provides static helpers that add, update, remove
   * and depth-sort units for drawing. Each frame, collectRenderLists splits the visible units into a
   * background list and a foreground list and draws the background bases, and renderUnits then
   * animates and draws the foreground list. updateQueuedUnits gathers state-5 units, sorts them with
   * quickSortUnits and disposes them; isUnitBefore is the ordering used by every sort. setupTutorialStep
   * places marker bubbles for the current tutorialStep, and after each computeScreenPos or projectTile
   * call it reads projX/projY as the resulting screen position.
   */
    public static void activateUnit(int unitId) {
        // An empty slot is ignored, and only a unit in state 12 has its first animator reset to
        // frame 0.
        if (units[unitId] == null)
            return;
        if (units[unitId].state == 12)
            units[unitId].parts[0].setVariant(0);
    }

    private static boolean canApplyEvent(int eventType, Unit unit) {
        if (unit == null)
            return false;
        // Weapon 6 rejects a kind 6 unit unless its variant is 2, or its variant is 1 and it is
        // ready.
        if (eventType == 6) {
            if (unit.type == 6 && (unit.treeCycle.state != 1 || !unit.treeCycle.open) &&
                    unit.treeCycle.state != 2) {
                return false;
            }
        } else if (eventType == 8) {
            // Weapon 8 accepts a kind 6 unit only with variant 3, 4 or 5.
            if (unit.type == 6 && (unit.treeCycle.state < 3 || unit.treeCycle.state > 5))
                return false;
        } else if (eventType == 13) {
            // Other weapon ids accept any non-null unit.
            if ((unit.type == 3 || unit.type == 6) && !unit.isHealthActive())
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
        // While flag is set no unit is updated and the slice counter does not advance.
        if (modalOpen)
            return;
        // The counter advances on every call, so i cycles 0,1,2; for example sliceCounter = 4 gives
        // i = 1 and updates slots 1, 4, 7 and so on, so each unit updates once every three calls.
        int i = sliceCounter++ % 3;
        for (int unitIdx = 0; unitIdx < 160; unitIdx++) {
            if (unitIdx % 3 == i && units[unitIdx] != null)
                units[unitIdx].draw();
        }
    }

    private static void removeUnit(int id) {
        // The footprint is cleared from the unit's own size and position before its slot is
        // nulled, since those fields are no longer reachable afterwards.
        for (int i = 0; i < units[id].width; i++)
            for (int j = 0; j < units[id].height; j++)
                setTile(units[id].tileX + i, units[id].tileY + j, -1, 0);
        if (units[id] != null) {
            units[id].parts = null;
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
            if ((unit = units[i]) != null && unit.onMap && unit.isOnScreen()) {
                // Only enabled, visible units in state 5 are queued.
                if (unit.state == 5)
                    disposeQueue[disposeCount++] = unit;
            }
        }
        if (disposeCount <= 0)
            return;
        // Sorted by isUnitBefore so that disposal and drawing follow depth order.
        quickSortUnits(0, disposeCount - 1);
        for (int i = 0; i < disposeCount; i++) {
            Unit unit;
            // The state is read again after sorting: units still in state 5 are disposed, and any
            // others are drawn, with kind 3 attached first.
            if ((unit = disposeQueue[i]).state == 5)
                unit.dispose();
            else {
                if (unit.type == 3)
                    unit.drawSoil();
                unit.draw();
            }
        }
        disposeCount = 0;
    }

    /**
     * Partitions disposeQueue[first..last] in place around the value first taken from disposeQueue[first],
     * then recurses on the left part and loops on the right part, which keeps the recursion depth
     * down.
     */
    private void quickSortUnits(int first, int last) {
        do {
            int i = first, j;
            Unit pivot = disposeQueue[first];			// save the pivot unit
            for (j = last; i < j;) {
                Unit left = disposeQueue[i];
                Unit right = disposeQueue[j];
                while (isUnitBefore(left, right) && i < j) {
                    j--;
                    right = disposeQueue[j];
                }
                disposeQueue[i] = disposeQueue[j];
                while (!isUnitBefore(left, right) && i < j) {
                    i++;
                    left = disposeQueue[i];
                }
                disposeQueue[j] = disposeQueue[i];
            }
            disposeQueue[i] = pivot;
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
        backCount = 0;
        frontCount = 0;
        onTopCount = 0;
        raiseCount = 0;
        for (int i = 0; i < 160; i++) {
            Unit unit;
            if ((unit = units[i]) == null || !unit.onMap || !unit.isOnScreen())
                continue;
            // Kinds 4, 2 and 9 always go straight to the foreground.
            if (unit.type == 4 || unit.type == 2 || unit.type == 9)
                frontUnits[frontCount++] = unit;
            else {
                // An on-top unit is also collected into onTopUnits; it can still be added to the
                // background list below.
                if (unit.isInsideMargins())
                    onTopUnits[onTopCount++] = unit;
                if (unit.type == 6 || unit.type == 7) {
                    // A raised kind 6 unit is drawn in the foreground and skips the background
                    // check.
                    if (unit.type == 6 && unit.isHarvestable()) {
                        frontUnits[frontCount++] = unit;
                        continue;
                    }
                    raiseCandidates[raiseCount++] = unit;
                }
                // Kind 1, or a disabled scroll check, always passes. Otherwise a non-fixed unit is
                // kept when the camera did not move or moved diagonally; when it moved only along
                // one axis, units at the edge in that direction are dropped (for example, only
                // down excludes edgeDown units).
                if (unit.type == 1 || !TileLayers.isStable() ||
                        (lastCameraX != viewX || (lastCameraY < viewY ? !unit.edgeDown() : lastCameraY <= viewY || !unit.edgeUp()))
                                && (lastCameraY != viewY || (lastCameraX < viewX ? !unit.edgeRight() : lastCameraX <= viewX || !unit.edgeLeft())) &&
                                !unit.isFrozen())
                    backUnits[backCount++] = unit;
            }
        }

        // Stored so that the next frame can tell which way the camera scrolled.
        lastCameraX = viewX;
        lastCameraY = viewY;
        byte flags[] = new byte[raiseCount];
        for (int i = 0; i < raiseCount; i++) {
            if (flags[i] != 0)
                continue;
            Unit unit1 = farmer;
            Unit unit2 = raiseCandidates[i];
            // Promotes a candidate when farmer lies 1 to 10 tiles to its right and within 10
            // tiles vertically; focus (20,15) and unit (12,10) gives dx 8 and dy 5, so it is in
            // range. farmer must be non-null whenever a candidate exists.
            boolean isInRange = unit1.tileX > unit2.tileX &&
                    unit1.tileX - unit2.tileX < 11 &&
                    unit1.tileY - unit2.tileY < 11 &&
                    unit2.tileY - unit1.tileY < 11;
            if (isInRange) {
                flags[i] = 1;
                frontUnits[frontCount++] = raiseCandidates[i];
            }
        }
        // On-top units are appended after the promoted ones, so the sort below places them.
        for (int i = 0; i < onTopCount; i++)
            frontUnits[frontCount++] = onTopUnits[i];

        // The background list is sorted only when the config allows it, but the foreground list is
        // always sorted.
        if (TileLayers.hasDirtyRects()) {
            sortUnitArray(backUnits, 0, backCount - 1);
        }
        sortUnitArray(frontUnits, 0, frontCount - 1);

        if (TileLayers.hasDirtyRects()) {
            // Every background unit is animated, and kind 3 units detached, before any base is
            // drawn.
            Unit tmpUnit[] = new Unit[backCount];
            int unitCount = 0;
            for (int i = 0; i < backCount; i++) {
                backUnits[i].animate(frameMillis);
                if (backUnits[i].type == 3)
                    backUnits[i].drawSoil();
                tmpUnit[unitCount++] = backUnits[i];
            }
            for (int i = 0; i < unitCount; i++) {
                tmpUnit[i].draw();
            }
        }
    }

    private static void renderUnits()	// draws the collected foreground units
    {
        for (int i = 0; i < frontCount; i++)
        {
            // The focus unit is drawn before it animates and gets no overlay; all other units
            // animate first, and kinds 6 and 3 also draw an overlay.
            if (frontUnits[i] != farmer) {
                frontUnits[i].animate(frameMillis);
                frontUnits[i].draw();
                if (frontUnits[i].type == 6 || frontUnits[i].type == 3)
                    frontUnits[i].drawOverlay();
            } else {
                frontUnits[i].draw();
                frontUnits[i].animate(frameMillis);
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
        int frameWidth = sprite.getFrameWidth(frameId);
        int frameHeight = sprite.getFrameHeight(frameId);
        int paddingW = sprite.getFrameX(frameId);
        int paddingH = sprite.getFrameY(frameId);
        results[0] = paddingW + startX;
        results[1] = paddingH + startY;
        results[2] = results[0] + frameWidth;
        results[3] = results[1] + frameHeight;
    }

    /////////////////////////////////////////////////////////////////////////////

    /**
     * Sets up the markers for the current stage.
     */
    private void setupTutorialStep() {
        // Values with no case (such as 4, 12 and 13) only restart the bubble animations at the
        // end.
        switch (tutorialStep) {
            case 0:
                tutorialGuide.setAnimation(1, -1);
                markerCount = 0;
                for (int i = 0; i < stepUnits.length; i++) {
                    if (stepUnits[i] != null && stepUnits[i].y == 0) {
                        stepUnits[i].projectFootprint();
                        // The bubble is placed at the unit's screen position minus the camera,
                        // which gives viewport coordinates.
                        stepMarkers[i] = new Menu(sprites[8], projX - viewX, projY - viewY);
                        markerCount++;
                    }
                }
                captionText = lookupText(3073, 3);
                break;
            case 1:
                tutorialGuide.setAnimation(1, -1);
                markerCount = 0;
                for (int i = 0; i < stepUnits.length; i++) {
                    if (stepUnits[i] != null && stepUnits[i].y == 0) {
                        stepUnits[i].projectFootprint();
                        stepMarkers[i] = new Menu(sprites[8], projX - viewX, projY - viewY);
                        markerCount++;
                    }
                }
                break;
            case 2:
                tutorialGuide.setAnimation(2, -1);
                stepMarkers[0] = new Menu(sprites[8], 20, Screen.bottom - 20);
                markerCount = 1;
                break;
            case 3:
                tutorialGuide.setAnimation(1, -1);
                int teamRect[] = {50, 100, 50 + cellWidth, 100};

                int leftmostId = -1;
                // Keeps the index whose fresh projX exceeds the stored screenX of the current
                // pick, so at least one non-null entry is required; otherwise index -1 is used
                // below and throws.
                for (int i = 0; i < stepUnits.length; i++) {
                    if (stepUnits[i] == null)
                        continue;
                    stepUnits[i].projectFootprint();
                    int teamX = projX;
                    if (leftmostId == -1 || teamX > stepUnits[leftmostId].pixelX)
                        leftmostId = i;
                }

                markerCol = stepUnits[leftmostId].tileX;
                // The anchor is the tile four rows below the chosen unit, converted to screen
                // coordinates by projectTile.
                markerRow = stepUnits[leftmostId].tileY + 4;
                // As at every other marker move, the marker is red (no placement) only where the
                // 4x4 area is blocked; the loader had left attackReady set.
                attackReady = isBlocked(markerCol, markerRow, 4, 4);
                projectTile(markerCol, markerRow);
                markerX = projX;
                markerY = projY;
                // Scrolls to a point half of cellWidth right of the anchor, the same point where the
                // bubble is placed.
                startCameraScroll(markerX + (cellWidth >> 1), markerY);
                markerInitPending = false;

                stepMarkers[0] = new Menu(sprites[8], (markerX + (cellWidth >> 1)) - viewX, markerY - viewY);
                markerCount = 1;
                lookupText(3087, 3);
                break;
            case 5:
                tutorialGuide.setAnimation(2, -1);
                stepMarkers[0] = new Menu(sprites[8], 98, Screen.bottom + 20);
                // When toolbarOpen is false the bubble moves from below the bottom edge to 20 pixels
                // above it on the left.
                if (!toolbarOpen)
                    stepMarkers[0].setPosition(20, Screen.bottom - 20);
                markerCount = 1;
                break;
            case 6:
                tutorialGuide.setAnimation(1, -1);
                stepMarkers[0] = new Menu(sprites[8], 62, 101);
                markerCount = 1;
                break;
            case 7:
                tutorialGuide.setAnimation(1, -1);
                markerCount = 0;
                for (int i = 0; i < stepUnits.length; i++) {
                    if (stepUnits[i] != null && stepUnits[i].y == 1) {
                        stepUnits[i].projectFootprint();
                        stepMarkers[i] = new Menu(sprites[8], projX - viewX, projY - viewY);
                        markerCount++;
                    }
                }
                // Unit 0 is set to status 2 on entering this stage.
                units[0].setMoveStep(2);
                break;
            case 8:
                tutorialGuide.setAnimation(2, -1);
                markerCount = 1;
                // The selected unit is stopped, marked with marker 1 and centred 26 pixels above
                // the pointer, and the bubble sits 10 left and 20 up from it.
                selectedUnit.resetToIdle();
                selectedUnit.setFrozen(false);
                selectedUnit.projectFootprint();
                stepMarkers[0] = new Menu(sprites[8], projX - 10 - viewX, projY - 20 - viewY);
                selectedUnit.setPartVariant(1);
                centerCameraAbovePointer(selectedUnit, 0, -26);
                break;
            case 9:
                tutorialGuide.setAnimation(2, -1);
                markerCount = 1;
                selectedUnit.projectFootprint();

                // anchors[3] is doubled (x80/40) and then scaled by ringSize percent, each step
                // with integer division; 15 with ringSize 50 gives 1200/40 = 30, then 1500/100
                // = 15. ringY is added to y only.
                int menuOffsetX = Screen.buttonOffsets[3][0] * 80 / 40 * ringSize / 100;
                int menuOffsetY = Screen.buttonOffsets[3][1] * 80 / 40 * ringSize / 100 + ringY;
                stepMarkers[0] = new Menu(sprites[8], menuOffsetX + projX - viewX, menuOffsetY + projY - viewY);

                initActionMenu(selectedUnit.tableIndex);
                // busy stays set once the action menu is opened here.
                actionRingOpen = true;
                break;
            case 10:
                tutorialGuide.setAnimation(2, -1);
                markerCount = 1;
                selectedUnit.projectFootprint();

                stepMarkers[0] = new Menu(sprites[8], projX - 10 - viewX, projY - 20 - viewY);
                selectedUnit.setPartVariant(0);
                centerCameraAbovePointer(selectedUnit, 0, -26);
                break;
            case 11:
                tutorialGuide.setAnimation(2, -1);
                markerCount = 1;
                selectedUnit.projectFootprint();

                stepMarkers[0] = new Menu(sprites[8], projX - 10 - viewX, projY - 20 - viewY);
                selectedUnit.setPartVariant(0);
                break;
            case 14:
                tutorialGuide.setAnimation(1, -1);
                markerCount = 0;
                int teamXSum = 0;
                int teamYSum = 0;
                int teamSize = 0;
                for (int i = 0; i < stepUnits.length; i++) {
                    // Group 1 units get action and pose 4 and a timer of four durations of 1, and
                    // their screen positions are summed to find the group centre.
                    if (stepUnits[i] != null && stepUnits[i].y == 1) {
                        stepUnits[i].setBuildProgress(4);
                        stepUnits[i].setBuildStage(4);
                        stepUnits[i].buildState.elapsed = 4 * Unit.stepTimeFor(1);
                        stepUnits[i].resetBuildTimer();
                        drawUnitStatus(stepUnits[i].tableIndex);
                        stepUnits[i].projectFootprint();
                        teamXSum += projX;
                        teamYSum += projY;
                        teamSize++;

                        stepUnits[i].projectFootprint();
                        stepMarkers[i] = new Menu(sprites[8], projX - viewX, projY - viewY);
                        markerCount++;
                    }
                }

                if (teamSize > 0) {
                    int centerX = teamXSum / teamSize;
                    int centerY = teamYSum / teamSize;
                    // The camera is left still when the centre lies between a quarter and a half
                    // of the width from viewX, and between a quarter and three quarters of the
                    // height from viewY; with a width of 240 that is viewX+60 to +120.
                    boolean onScreen = centerX <= viewX + (Screen.width >> 1) && centerX >= viewX + (Screen.width >> 2) && centerY <= viewY + (Screen.height >> 2) * 3 && centerY >= viewY + (Screen.height >> 2);

                    if (!onScreen)
                        startCameraScroll(teamXSum / teamSize, teamYSum / teamSize);
                }
                break;
            case 15:
                tutorialGuide.setAnimation(2, -1);
                // The queue is compacted before the bonus entry is pushed, so that entry follows
                // the remaining ones.
                compactQueue();
                if (dialogY == 1)
                    pushEntry(2, 12, 1, 0, -1);
                markerCount = 1;
                stepMarkers[0] = new Menu(sprites[8], 20, Screen.bottom - 20);
                if (toolbarOpen)
                    stepMarkers[0].setPosition(137, Screen.bottom - 20);
                break;
            case 16:
                tutorialGuide.setAnimation(1, -1);
                playSound(24, 1);
                storagePage = 1;
                stepMarkers[0] = new Menu(sprites[8], 89, 73);
                markerCount = 1;
                break;
            case 17:
                // Spawns a kind 4 unit at visitorTileX/visitorTileY; visitorSlot keeps its id for the
                // moveTo below.
                visitorSlot = Unit.createSimple((byte) 4, 30, 0, visitorTileX, visitorTileY);
                int teamX = units[0].tileX;
                int teamY = units[0].tileY;
                boolean found = false;
                // When the spawn is not below the team, rows teamY-3 and teamY-4 are searched over
                // columns teamX-3..teamX+1; the first in-map cell with getCell(i,j,1) <= 0 wins.
                if (visitorTileY <= teamY) {		// search above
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
                        units[0].findAdjacentTile(9);
                }
                units[visitorSlot].setMoveTarget(targetX, targetY);
                centerCameraOnPointer(units[0]);
                // The camera stays locked on unit 0 after centring.
                cameraLocked = true;
                break;
        }
        // Every non-null bubble, including entries left from earlier stages, is switched to
        // animation 2.
        if (stepMarkers != null) {
            for (int j = 0; j < stepMarkers.length; j++) {
                if (stepMarkers[j] != null)
                    stepMarkers[j].setAnimation(2, -1);
            }
        }
    }

  /*
   * Drives a scripted sequence of guided steps on a J2ME canvas. Each tick of updateTutorial reads the
   * current touch state, runs some shared flag bookkeeping, then dispatches on tutorialStep to one
   * step handler. A step shows a hint caption, marks the units it waits on with entries in stepMarkers,
   * and consumes a marker only when the player performs the required action, such as tapping a
   * marked unit, choosing a menu entry or confirming a dialog. When a step's markers are gone and
   * its pending events have finished, the handler sets the next tutorialStep, calls setupTutorialStep and
   * raises stepCaptionDue so the next tick loads the new hint. Almost all state is static, so the
   * helpers pass results through shared fields such as targetX/targetY, projX/projY and the
   * camera offsets rather than through return values.
   */
  /**
   * Apart from the instance flag running, every field is static, so all instances and every static
   * helper the step handlers call share the same state.
   */
    // Runs one tick of the scripted stage sequence selected by tutorialStep.
    private void updateTutorial() {
        // Caption timer grows by 10 per tick and is capped at 100; handlers restart it at 10 on a
        // step change, so it reaches the cap after nine ticks (10, 20, ... 100) and stays there.
        if ((captionAge += 10) > 100) {
            captionAge = 100;
        }
        // Caption lookup for the current step; states without a case here (4, 6, 9, 11, 12, 13,
        // 16, 17) look nothing up, and 15 does so only once dialogY is 1.
        switch (tutorialStep) {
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
                if (dialogY == 1) {
                    lookupText(3093, 3);
                    break;
                }
                break;
        }
        // While dialogOpen holds, all step handling is skipped for this tick; a non-zero dialog
        // result is still closed each tick.
        if (dialogOpen) {
            if (dialogAnswer != 0) {
                finishDialog();
            }
            return;
        }
        // Snapshot of the chosen action taken before any handler runs, so every comparison in this
        // tick sees the same value.
        int marks = chosenAction;
        // touchedUnit stays -1 when tapPending is false, because the pickTouchedUnit assignment sits
        // inside the short-circuited condition; later checks for -1 therefore also mean no tap.
        int touchedUnit = -1;
        pickUpUnitId = -1;
        if (tapPending && (touchedUnit = pickTouchedUnit()) > 0) {
            if (units[touchedUnit].hasType(3)) {
                pickUpUnitId = touchedUnit;
            }
        }
        // Runs before the step switch so the touch action is resolved before any handler reads the
        // menu state.
        if (actionRingOpen) {
            resolveTouchAction();
        }
        // These four states do not process map taps in their handlers, so the shared flags are
        // cleared on every tick they are active.
        if (this.tutorialStep == 6 || this.tutorialStep == 12 || this.tutorialStep == 16 || this.tutorialStep == 4) {
            clearFlags();
        }
        if (cameraDragging) {
            updateCamera();
        }
        // Order matters: a bypassQueue that clears dragScrollArmed here prevents the touchDragged check below from
        // setting cameraDragging on the same tick, while adsAvailable can still set dragScrollArmed again
        // afterwards.
        if (touchPressed && (marks != -1 || hasSelection())) {
            dragScrollArmed = false;
        }
        if (touchDragged && dragScrollArmed) {
            cameraDragging = true;
        }
        if (touchReleased) {
            dragScrollArmed = true;
            if (cameraDragging) {
                cameraFlinging = true;
            }
        }
        switch (tutorialStep) {
            case 0:
                // Tap handling for state 0: a tap on a marked kind-3 unit queues action 3 for it,
                // and a tap on open ground moves the view instead.
                if (tapPending) {
                    if (pickUpUnitId != -1) {
                        // Searches stepUnits for the touched id; because stepMarkers shares the
                        // index, a null bubble means this unit's step is already done and the tap
                        // is ignored.
                        int idx2 = 0;
                        while (idx2 < stepUnits.length) {
                            if (stepUnits[idx2] != null && stepUnits[idx2].tableIndex == pickUpUnitId) {
                                if (stepMarkers[idx2] != null) {
                                    queueAction(pointerX + viewX, pointerY + viewY, 3, pickUpUnitId);
                                    // queueAction can fail, so the marker is consumed only after
                                    // isQueued confirms the unit is queued; otherwise the step
                                    // stays open for another tap.
                                    if (isQueued(pickUpUnitId)) {
                                        drawUnitStatus(pickUpUnitId);
                                        units[pickUpUnitId].setPartVariant(1);
                                        stepMarkers[idx2] = null;
                                        markerCount--;
                                    }
                                }
                                // Stops at the first unit with the matching id whether or not it
                                // still had a marker.
                                break;
                            }
                            ++idx2;
                        }
                    } else if (!isToolbarPressed() && touchedUnit == -1) {
                        // The move is issued only when isTileBlocked returns true for the map tile
                        // under the pointer (screen cursor plus camera).
                        if (isInHitRect(pointerX + viewX, pointerY + viewY)) {
                            queueMove(pointerX + viewX, pointerY + viewY, 0);
                            showWalkMarker(pointerX + viewX, pointerY + viewY);
                        }
                    }
                }
                // Every unit whose marker is still set is ticked and gets its bubble drawn at
                // projX/projY minus the camera, which converts map space to screen space.
                for (int idx = 0; idx < stepUnits.length; ++idx) {
                    if (stepUnits[idx] != null && stepMarkers[idx] != null) {
                        stepUnits[idx].projectFootprint();
                        stepMarkers[idx].setPosition(projX - viewX, projY - viewY);
                    }
                }
                // Both conditions are needed: all markers must be consumed and allEventsDone must
                // report that queued work has finished before the step advances.
                if (markerCount <= 0 && allEventsDone()) {
                    tutorialStep = 1;
                    this.setupTutorialStep();
                    stepCaptionDue = true;
                    return;
                }
                return;
            case 1:
                if (stepCaptionDue) {
                    captionAge = 10;
                    captionText = lookupText(3074, 3);
                    stepCaptionDue = false;
                }
                if (tapPending) {
                    if (pickUpUnitId != -1) {
                        int idx2 = 0;
                        while (idx2 < stepUnits.length) {
                            if (stepUnits[idx2] != null && stepUnits[idx2].tableIndex == pickUpUnitId) {
                                if (stepMarkers[idx2] != null) {
                                    // Affordability is tested first; the charge of 10 is applied
                                    // with a negative queueCoins before queueAction, and the marker
                                    // is cleared only when isQueued then confirms the action.
                                    if (canAfford(10)) {
                                        queueCoins(-10, units[pickUpUnitId]);
                                        queueAction(pointerX + viewX, pointerY + viewY, 1, pickUpUnitId);
                                        if (isQueued(pickUpUnitId)) {
                                            drawUnitFlag(pickUpUnitId);
                                            units[pickUpUnitId].setPartVariant(1);
                                            stepMarkers[idx2] = null;
                                            markerCount--;
                                            playSound(33, 1);
                                        }
                                    } else {
                                        // When the player cannot pay, only a notice is shown and
                                        // the marker stays, so the same tap can be retried later.
                                        showNoMoney();
                                    }
                                }
                                break;
                            }
                            ++idx2;
                        }
                    } else if (!isToolbarPressed() && touchedUnit == -1) {
                        if (isInHitRect(pointerX + viewX, pointerY + viewY)) {
                            queueMove(pointerX + viewX, pointerY + viewY, 0);
                            showWalkMarker(pointerX + viewX, pointerY + viewY);
                        }
                    }
                }
                for (int idx = 0; idx < stepUnits.length; ++idx) {
                    if (stepUnits[idx] != null && stepMarkers[idx] != null) {
                        stepUnits[idx].projectFootprint();
                        stepMarkers[idx].setPosition(projX - viewX, projY - viewY);
                    }
                }
                if (markerCount <= 0 && allEventsDone()) {
                    tutorialStep = 2;
                    this.setupTutorialStep();
                    stepCaptionDue = true;
                    return;
                }
                return;
            case 2:
                if (stepCaptionDue) {
                    captionAge = 10;
                    captionText = lookupText(3075, 3);
                    stepCaptionDue = false;
                }
                // State 2 waits for action 3 rather than for markers; it clears the single marker
                // stepMarkers[0] itself and advances to state 3.
                if (marks == 3) {
                    stepMarkers[0] = null;
                    --markerCount;
                    tutorialStep = 3;
                    this.setupTutorialStep();
                    stepCaptionDue = true;
                    return;
                }
                // break leaves the switch with nothing after it, so it ends the tick just as
                // return does.
                if (isToolbarPressed() || touchedUnit != -1) break;
                if (isInHitRect(pointerX + viewX, pointerY + viewY) && tapPending) {
                    queueMove(pointerX + viewX, pointerY + viewY, 0);
                    showWalkMarker(pointerX + viewX, pointerY + viewY);
                    return;
                }
                return;
            case 3:
                if (stepCaptionDue) {
                    captionAge = 10;
                    captionText = lookupText(3076, 3);
                    stepCaptionDue = false;
                }
                // With no marker left, state 3 only waits for allEventsDone before moving to state
                // 5.
                if (markerCount == 0) {
                    if (allEventsDone()) {
                        tutorialStep = 5;
                        this.setupTutorialStep();
                        stepCaptionDue = true;
                        return;
                    }
                    return;
                }
                // The bubble is drawn centred over the marker: anchor plus half the marker width,
                // minus the camera.
                if (stepMarkers[0] != null) {
                    stepMarkers[0].setPosition(markerX + (cellWidth >> 1) - viewX, markerY - viewY);
                }
                // Opening a menu cancels a pending drag, so markerGrabbed must be re-armed by a new
                // bypassQueue inside the marker.
                if (touchReleased) {
                    markerGrabbed = false;
                }
                // Marker handling runs only when nothing else claims the pointer: no target, no
                // selection and no hovered menu tile.
                if (!isToolbarPressed() && !hasSelection() && getChosenRingAction() == -1) {
                    if (!markerDragging) {
                        if (tapPending) {
                            // Hit box from the marker's two top points in screen space; for
                            // example anchor (100, 60), camera (40, 20) and cellWidth 32 give {60,
                            // 40, 92, 40}.
                            scratchBox[0] = markerX - viewX;
                            scratchBox[1] = markerY - viewY;
                            scratchBox[2] = markerX - viewX + cellWidth;
                            scratchBox[3] = markerY - viewY;
                            boolean insideMarker = isInsideRhombus(pressX, pressY, scratchBox);
                            int hovered = pickTouchedUnit();
                            // Tapping an existing kind-5 unit that is not yet queued moves the
                            // marker onto that unit's tile, and attackReady is set so that the
                            // placement branch is not taken for it.
                            if (-1 != hovered && units[hovered].kind == 5) {
                                if (!isQueued(hovered)) {
                                    markerCol = units[hovered].tileX;
                                    markerRow = units[hovered].tileY;
                                    projectTile(markerCol, markerRow);
                                    markerX = projX;
                                    markerY = projY;
                                    attackReady = true;
                                }
                            } else if (false == hasPendingSelection() && -1 == hovered && false == hasSelection()) {
                                if (insideMarker) {
                                    // A tap inside the marker places a unit only when attackReady
                                    // is false (the 4x4 area was not blocked) and canPlaceAt
                                    // accepts the anchor.
                                    if (!attackReady && canPlaceAt(markerX, markerY)) {
                                        if (canAfford(10)) {
                                            attackReady = true;
                                            // Unit.create returns the new unit's index in units;
                                            // it is activated, put in state 4, queued at the
                                            // anchor with action 1 and selected.
                                            actionUnitId = Unit.createSimple((byte) 3, 5, 0, markerCol, markerRow);
                                            units[actionUnitId].useAltVariants();
                                            units[actionUnitId].state = 4;
                                            queueAction(markerX, markerY, 1, actionUnitId);
                                            units[actionUnitId].setOnMap(true);
                                            int slot = 0;
                                            // Stores the new unit in the first free stepUnits
                                            // slot; when none is free it is not stored there.
                                            while (slot < stepUnits.length) {
                                                if (stepUnits[slot] == null) {
                                                    stepUnits[slot] = units[actionUnitId];
                                                    break;
                                                }
                                                ++slot;
                                            }
                                            // Resetting the anchor and tile to -1 removes the
                                            // marker before the cost is charged and the step
                                            // marker is consumed.
                                            markerX = -1;
                                            markerY = -1;
                                            markerCol = -1;
                                            markerRow = -1;
                                            stepMarkers[0] = null;
                                            markerCount--;
                                            queueCoins(-10, units[actionUnitId]);
                                            drawUnitFlag(actionUnitId);
                                            playSound(33, 1);
                                            return;
                                        }
                                        showNoMoney();
                                    }
                                } else if (isInHitRect(pressX + viewX, pressY + viewY)) {
                                    computeSlopeDeltas(pressX + viewX, pressY + viewY);
                                    // The tile is copied out first because the region branch reads
                                    // targetX/targetY again after loadTarget.
                                    int tileCol = targetX;
                                    int tileRow = targetY;
                                    collectCandidates(tileCol, tileRow);
                                    if (chosenCandidate != -1) {
                                        useBestCandidate();
                                        markerCol = targetX;
                                        markerRow = targetY;
                                    } else {
                                        // Without a region the marker sits one column left and two
                                        // rows up from the tapped tile: tapping tile (12, 9) puts
                                        // the marker at (11, 7).
                                        markerCol = tileCol - 1;
                                        markerRow = tileRow - 2;
                                    }
                                    projectTile(markerCol, markerRow);
                                    markerX = projX;
                                    markerY = projY;
                                    attackReady = false;
                                    // attackReady is recomputed for the new spot: it is true when
                                    // isBlocked reports the 4x4 area from the marker tile as
                                    // blocked, which then stops placement.
                                    if (true == isBlocked(markerCol, markerRow, 4, 4)) {
                                        attackReady = true;
                                    }
                                }
                            }
                        } else if (touchDragged && markerGrabbed) {
                            markerDragging = true;
                        }
                        // A leftward drag that starts inside the marker arms markerGrabbed and clears
                        // the shared flags.
                        if (true == touchPressed) {
                            scratchBox[0] = markerX - viewX;
                            scratchBox[1] = markerY - viewY;
                            scratchBox[2] = markerX - viewX + cellWidth;
                            scratchBox[3] = markerY - viewY;
                            if (true == isInsideRhombus(pressX, pressY, scratchBox)) {
                                markerGrabbed = true;
                                this.clearFlags();
                            }
                        }
                        if (stepMarkers[0] != null) {
                            stepMarkers[0].setPosition(markerX - viewX + (cellWidth >> 1), markerY - viewY);
                        }
                    } else {
                        // Drag mode: the marker follows the pointer; its tile is the pointer tile
                        // shifted by computeOffsetX(4)/computeOffsetY(4) and then clamped by
                        // clampTarget.
                        clampCamera();
                        computeSlopeDeltas(pointerX + viewX, pointerY + viewY);
                        markerCol = targetX + computeOffsetX(4);
                        markerRow = targetY + computeOffsetY(4);
                        clampPlacement(markerCol, markerRow);
                        markerCol = targetX;
                        markerRow = targetY;
                        projectTile(markerCol, markerRow);
                        markerX = projX;
                        markerY = projY;
                        if (stepMarkers[0] != null) {
                            stepMarkers[0].setPosition(markerX - viewX + (cellWidth >> 1), markerY - viewY);
                        }
                        // attackReady is re-derived every dragged tick, so placement is blocked
                        // exactly while the 4x4 area under the marker is blocked.
                        attackReady = false;
                        if (true == isBlocked(markerCol, markerRow, 4, 4)) {
                            attackReady = true;
                        }
                        // Opening a menu ends drag mode and disarms markerGrabbed.
                        if (touchReleased) {
                            markerDragging = false;
                            markerGrabbed = false;
                        }
                    }
                    return;
                }
                // Any target, selection or hovered tile drops drag mode.
                markerDragging = false;
                return;
            case 4:
                return;
            case 5:
                // The bubble sits at a fixed screen spot 20 pixels above the bottom edge, at x 98
                // when toolbarOpen holds and at x 20 otherwise.
                if (stepMarkers != null && stepMarkers[0] != null) {
                    if (toolbarOpen) {
                        stepMarkers[0].setPosition(98, Screen.bottom - 20);
                    } else {
                        stepMarkers[0].setPosition(20, Screen.bottom - 20);
                    }
                }
                if (stepCaptionDue) {
                    captionAge = 10;
                    captionText = lookupText(3077, 3);
                    stepCaptionDue = false;
                }
                // Action 5 completes the step; state 6 starts with the header drawn and menu 0
                // opened, which updateShop then serves.
                if (marks == 5) {
                    stepMarkers[0] = null;
                    tutorialStep = 6;
                    this.drawHeader();
                    this.setupTutorialStep();
                    this.openShopTab(0);
                    playSound(24, 1);
                    stepCaptionDue = true;
                    return;
                }
                if (isToolbarPressed() || touchedUnit != -1) break;
                if (isInHitRect(pointerX + viewX, pointerY + viewY) && tapPending) {
                    queueMove(pointerX + viewX, pointerY + viewY, 0);
                    showWalkMarker(pointerX + viewX, pointerY + viewY);
                    return;
                }
                return;
            case 6:
                // targetIndex is reset before updateShop on every tick, so only a choice made on
                // this tick counts, and the step advances only when that choice is 0.
                chosenSeed = -1;
                updateShop();
                if (chosenSeed == 0) {
                    stepMarkers[0] = null;
                    tutorialStep = 7;
                    this.setupTutorialStep();
                    return;
                }
                return;
            case 7:
                if (stepCaptionDue) {
                    captionAge = 10;
                    captionText = lookupText(3078, 3);
                    stepCaptionDue = false;
                }
                if (tapPending) {
                    if (pickUpUnitId != -1) {
                        int idx2 = 0;
                        while (idx2 < stepUnits.length) {
                            if (stepUnits[idx2] != null && stepUnits[idx2].tableIndex == pickUpUnitId) {
                                if (stepMarkers[idx2] != null) {
                                    // The cost is read from row targetIndex, column 1 of
                                    // cropTable; targetIndex still holds 0 from state 6 because
                                    // nothing resets it until this state ends.
                                    if (canAfford(cropTable[chosenSeed][1])) {
                                        // The chosen row is stored on the unit before queueBuild
                                        // so that it is already there when the build is queued.
                                        stepUnits[idx2].buildState.unitType = chosenSeed;
                                        queueBuild(pointerX + viewX, pointerY + viewY, 2, stepUnits[idx2].tableIndex, chosenSeed);
                                        if (isQueued(pickUpUnitId)) {
                                            stepUnits[idx2].setPartVariant(1);
                                            playSound(33, 1);
                                            short cost = cropTable[chosenSeed][1];
                                            queueCoins(-cost, units[stepUnits[idx2].tableIndex]);
                                            drawUnitStatus(stepUnits[idx2].tableIndex);
                                            stepMarkers[idx2] = null;
                                            --markerCount;
                                        }
                                    } else {
                                        showNoMoney();
                                    }
                                }
                                break;
                            }
                            ++idx2;
                        }
                    } else if (!isToolbarPressed() && touchedUnit == -1) {
                        if (isInHitRect(pointerX + viewX, pointerY + viewY)) {
                            queueMove(pointerX + viewX, pointerY + viewY, 0);
                            showWalkMarker(pointerX + viewX, pointerY + viewY);
                        }
                    }
                }
                for (int idx = 0; idx < stepUnits.length; ++idx) {
                    if (stepUnits[idx] != null && stepMarkers[idx] != null) {
                        stepUnits[idx].projectFootprint();
                        stepMarkers[idx].setPosition(projX - viewX, projY - viewY);
                    }
                }
                if (markerCount <= 0 && allEventsDone()) {
                    // Leaving state 7 clears the menu choice and sets the counter of units[0] to
                    // -1 before state 8 starts.
                    chosenSeed = -1;
                    units[0].setMoveStep(-1);
                    tutorialStep = 8;
                    this.setupTutorialStep();
                    stepCaptionDue = true;
                    return;
                }
                return;
            case 8:
                if (stepCaptionDue) {
                    captionAge = 10;
                    captionText = lookupText(3079, 3);
                    stepCaptionDue = false;
                }
                // selectedUnit and stepMarkers[0] are dereferenced unconditionally here, so both must
                // be non-null whenever state 8 is active.
                selectedUnit.projectFootprint();
                stepMarkers[0].setPosition(projX - 10 - viewX, projY - 20 - viewY);
                if (tapPending) {
                    // Tapping the selected unit opens its action menu, sets busy and moves the
                    // camera so the unit sits 26 pixels above the pointer position.
                    if (touchedUnit == selectedUnit.tableIndex) {
                        stepMarkers[0] = null;
                        tutorialStep = 9;
                        this.setupTutorialStep();
                        initActionMenu(selectedUnit.tableIndex);
                        actionRingOpen = true;
                        centerCameraAbovePointer(selectedUnit, 0, -26);
                        return;
                    }
                    if (!isToolbarPressed() && touchedUnit == -1) {
                        if (isInHitRect(pointerX + viewX, pointerY + viewY)) {
                            queueMove(pointerX + viewX, pointerY + viewY, 0);
                            showWalkMarker(pointerX + viewX, pointerY + viewY);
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
                if (stepMarkers[0] == null) {
                    if (allEventsDone()) {
                        selectedUnit.setAction(2);
                        tutorialStep = 10;
                        this.setupTutorialStep();
                        stepCaptionDue = true;
                    }
                } else {
                    selectedUnit.projectFootprint();
                    // Offsets from Screen.layout row 2 are doubled, since x * 80 / 40 is exactly
                    // 2x; a layout value of 7 gives 14 pixels.
                    stepMarkers[0].setPosition(Screen.buttonOffsets[2][0] * 80 / 40 + projX - viewX, Screen.buttonOffsets[2][1] * 80 / 40 + projY - viewY);
                }
                if (actionRingOpen) {
                    // Hovering menu tile 4 with touchUp starts a nested hold; while nested, an
                    // input lock or pending command 8 or 1 pauses it, and command 1 is consumed to
                    // -1.
                    if (getChosenRingAction() == 4 && !isNested() && touchUp) {
                        beginNest();
                    }
                    if (isNested()) {
                        if (justResumed || toolbarCode == 8 || toolbarCode == 1) {
                            if (toolbarCode == 1) {
                                toolbarCode = -1;
                            }
                            return;
                        }
                        // Each free tick counts the nest down; the purchase fires only when
                        // isTopLevel reports that the count is back at the top level.
                        decrementNest();
                        if (isTopLevel()) {
                            endNest();
                            // The price comes from column 3 of the animalTable row for
                            // units[ringUnitId]'s kind, while the charge and the queued action 4
                            // apply to selectedUnit at its position.
                            int statIndex = findAnimalRow(units[ringUnitId].kind);
                            if (canAfford(animalTable[statIndex][3])) {
                                playSound(33, 1);
                                short cost = animalTable[statIndex][3];
                                queueCoins(-cost, selectedUnit);
                                selectedUnit.setAction(2);
                                selectedUnit.setIdleStep(0);
                                queueAction(selectedUnit.pixelX, selectedUnit.pixelY, 4, selectedUnit.tableIndex);
                                ringSizeStep = -6;
                                stepMarkers[0] = null;
                                markerCount--;
                            } else {
                                showNoMoney();
                            }
                            return;
                        }
                    }
                }
                // toolbarOpen while busy cancels back to state 8; there is no return, so the tap
                // check below still runs on this tick.
                if (toolbarOpen && actionRingOpen) {
                    if (units[ringUnitId].type == 2) {
                        units[ringUnitId].setAutoFlag(true);
                    }
                    this.resetActionMenu();
                    tutorialStep = 8;
                    this.setupTutorialStep();
                }
                // A tap on open ground outside the menu moves the view; when selectedUnit is not
                // queued, the camera is recentred on it and the sequence drops back to state 8.
                if (tapPending) {
                    if (getChosenRingAction() == -1 && !isToolbarPressed() && touchedUnit == -1) {
                        if (isInHitRect(pointerX + viewX, pointerY + viewY)) {
                            queueMove(pointerX + viewX, pointerY + viewY, 0);
                            showWalkMarker(pointerX + viewX, pointerY + viewY);
                            if (actionRingOpen) {
                                ringSizeStep = -6;
                            }
                            if (selectedUnit != null && !isQueued(selectedUnit.tableIndex)) {
                                centerCameraOnPointer(selectedUnit);
                                tutorialStep = 8;
                                this.setupTutorialStep();
                            }
                        }
                    } else {
                        return;
                    }
                }
                return;
            case 10:
                if (stepCaptionDue) {
                    captionAge = 10;
                    captionText = lookupText(3080, 3);
                    stepCaptionDue = false;
                }
                if (stepMarkers[0] != null) {
                    selectedUnit.projectFootprint();
                    stepMarkers[0].setPosition(projX - 10 - viewX, projY - 20 - viewY);
                }
                if (tapPending) {
                    // Same flow as state 8, except the bubble is optional and touching the unit
                    // leads to state 11.
                    if (touchedUnit == selectedUnit.tableIndex) {
                        stepMarkers[0] = null;
                        tutorialStep = 11;
                        this.setupTutorialStep();
                        initActionMenu(selectedUnit.tableIndex);
                        actionRingOpen = true;
                        centerCameraAbovePointer(selectedUnit, 0, -26);
                        return;
                    }
                    if (!isToolbarPressed() && touchedUnit == -1) {
                        if (isInHitRect(pointerX + viewX, pointerY + viewY)) {
                            queueMove(pointerX + viewX, pointerY + viewY, 0);
                            showWalkMarker(pointerX + viewX, pointerY + viewY);
                        }
                    } else {
                        return;
                    }
                }
                return;
            case 11:
                if (stepMarkers[0] == null) {
                    // State 11 advances once isEventQueueEmpty reports an empty queue: the hint is
                    // hidden, the unit's item info is shown and the skip flag is cleared.
                    if (isEventQueueEmpty()) {
                        tutorialStep = 12;
                        this.setupTutorialStep();
                        captionText = null;
                        askSellAnimal(selectedUnit);
                        hideToolbar();
                    }
                } else {
                    selectedUnit.projectFootprint();
                    stepMarkers[0].setPosition(Screen.buttonOffsets[1][0] * 80 / 40 + projX - viewX, Screen.buttonOffsets[1][1] * 80 / 40 + projY - viewY);
                }
                if (actionRingOpen) {
                    // Same nested hold as state 9, but on menu tile 3 and with no charge: reaching
                    // the top level only consumes the marker.
                    if (getChosenRingAction() == 3 && !isNested() && touchUp) {
                        beginNest();
                    }
                    if (isNested()) {
                        if (justResumed || toolbarCode == 8 || toolbarCode == 1) {
                            if (toolbarCode == 1) {
                                toolbarCode = -1;
                            }
                            return;
                        }
                        decrementNest();
                        if (isTopLevel()) {
                            endNest();
                            ringSizeStep = -6;
                            stepMarkers[0] = null;
                            markerCount--;
                            return;
                        }
                    }
                }
                if (toolbarOpen && actionRingOpen) {
                    if (units[ringUnitId].type == 2) {
                        units[ringUnitId].setAutoFlag(true);
                    }
                    this.resetActionMenu();
                    tutorialStep = 10;
                    this.setupTutorialStep();
                }
                // Unlike state 9, any tap on open ground returns to state 10 whether or not the
                // unit is queued.
                if (tapPending) {
                    if (getChosenRingAction() == -1 && !isToolbarPressed() && touchedUnit == -1) {
                        if (isInHitRect(pointerX + viewX, pointerY + viewY)) {
                            queueMove(pointerX + viewX, pointerY + viewY, 0);
                            showWalkMarker(pointerX + viewX, pointerY + viewY);
                            ringSizeStep = -6;
                            tutorialStep = 10;
                            this.setupTutorialStep();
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
                // queueCoins before the unit is removed.
                if ((dialogResult = dialogAnswer) == 1) {
                    finishDialog();
                    int reward = animalStat(selectedUnit.kind, 4) * selectedUnit.slot.level;
                    playSound(21, 1);
                    queueCoins(reward, selectedUnit);
                    // The ring opened in state 11 is closed before its unit goes, as a sale
                    // outside the tutorial does (resolveTouchAction reads the ring's unit).
                    this.resetActionMenu();
                    removeUnit(selectedUnit.tableIndex);
                    tickAchievement(2);
                    tutorialStep = 14;
                    this.setupTutorialStep();
                    stepCaptionDue = true;
                    return;
                } else if (dialogResult == 2) {
                    finishDialog();
                    selectedUnit.setAction(2);
                    tutorialStep = 10;
                    this.setupTutorialStep();
                    return;
                }
            }
            case 13:
                return;
            case 14:
                if (stepCaptionDue) {
                    captionAge = 10;
                    captionText = lookupText(3082, 3);
                    stepCaptionDue = false;
                }
                if (tapPending) {
                    if (pickUpUnitId != -1) {
                        // Same marker loop as state 0, except that the status is set on the
                        // stepUnits entry before the unit status is drawn.
                        for (int idx = 0; idx < stepUnits.length; ++idx) {
                            if (stepUnits[idx] != null && stepUnits[idx].tableIndex == pickUpUnitId) {
                                if (stepMarkers[idx] != null) {
                                    queueAction(pointerX + viewX, pointerY + viewY, 3, pickUpUnitId);
                                    if (isQueued(pickUpUnitId)) {
                                        stepUnits[idx].setPartVariant(1);
                                        drawUnitStatus(pickUpUnitId);
                                        stepMarkers[idx] = null;
                                        markerCount--;
                                    }
                                }
                                break;
                            }
                        }
                    } else if (!isToolbarPressed() && touchedUnit == -1) {
                        if (isInHitRect(pointerX + viewX, pointerY + viewY)) {
                            queueMove(pointerX + viewX, pointerY + viewY, 0);
                            showWalkMarker(pointerX + viewX, pointerY + viewY);
                        }
                    }
                }
                for (int idx = 0; idx < stepUnits.length; ++idx) {
                    if (stepUnits[idx] != null && stepMarkers[idx] != null) {
                        stepUnits[idx].projectFootprint();
                        stepMarkers[idx].setPosition(projX - viewX, projY - viewY);
                    }
                }
                if (markerCount <= 0 && allEventsDone()) {
                    // dialogY is set here so that the caption lookup at the top of the method
                    // fires for state 15.
                    tutorialStep = 15;
                    dialogY = 1;
                    this.setupTutorialStep();
                    stepCaptionDue = true;
                    return;
                }
                return;
            case 15:
                if (stepMarkers != null && stepMarkers[0] != null) {
                    if (toolbarOpen) {
                        // The fixed bubble spot uses x 137 when toolbarOpen holds and x 20 otherwise,
                        // 20 pixels above the bottom edge.
                        stepMarkers[0].setPosition(137, Screen.bottom - 20);
                    } else {
                        stepMarkers[0].setPosition(20, Screen.bottom - 20);
                    }
                }
                if (stepCaptionDue) {
                    captionAge = 10;
                    captionText = lookupText(3083, 3);
                    stepCaptionDue = false;
                }
                // Action 6 clears the target and turns toolbarVisible off before handing over to state
                // 16; state 16 reverses both when it finishes.
                if (marks == 6) {
                    this.clearFocus();
                    toolbarVisible = false;
                    stepMarkers[0] = null;
                    tutorialStep = 16;
                    modalOpen = true;
                    this.setupTutorialStep();
                    return;
                }
                if (isToolbarPressed() || touchedUnit != -1) break;
                if (isInHitRect(pointerX + viewX, pointerY + viewY) && tapPending) {
                    queueMove(pointerX + viewX, pointerY + viewY, 0);
                    showWalkMarker(pointerX + viewX, pointerY + viewY);
                    return;
                }
                return;
            case 16:
                // updateStorage runs every tick; the step waits until boxClosed is raised, then
                // sets phase 9 and clears the flag before leaving.
                updateStorage();
                if (this.boxClosed) {
                    playMode = 9;
                    boxClosed = false;
                } else {
                    return;
                }
                // Returning to state 15 does not raise stepCaptionDue, so the previous hint
                // stays in place.
                stepMarkers[0] = null;
                tutorialStep = 15;
                this.setupTutorialStep();
                toolbarVisible = true;
                this.restoreTarget();
                return;
            case 17:
                // Teardown waits until units[visitorSlot] is no longer busy; it nulls stepMarkers and
                // stepUnits and sets state 100, which no handler uses.
                if (!units[visitorSlot].isMoveActive()) {
                    cameraLocked = false;
                    selectPressed = false;
                    allowInput = false;
                    tutorialStep = 100;
                    stepMarkers = null;
                    stepUnits = null;
                    stepCaptionDue = false;
                    captionText = null;
                    tutorialGuide = null;
                    this.clearSlot(3);
                    this.setSpritesVisible(false);
                    saveRequested = true;
                    this.setState(2);
                    if (units[visitorSlot] != null) {
                        this.centerCameraOnPointer(units[visitorSlot]);
                        this.startTask(0);
                    }
                }
                // These two coordData entries are written on every tick of state 17, including the
                // ticks that are still waiting.
                coordData[4][6][2] = 135;
                coordData[4][5][2] = 135;
                return;
        }
    }


    // Puts the focus cursor back after storage step 16 closes. clearTarget (clearFocus) cleared
    // only focusUnitId, and arrowTargetId still names the focused unit.
    private void restoreTarget() {
        setFocus(arrowTargetId);
    }
  /*
   * Game screen whose static state drives the dialogs, the message queue, sound and music, and
   * lookups into the loaded data tables. Messages pass through a ten-slot ring held in the parallel
   * arrays queuedTypes, messageTitles and queuedMessages, unless bypassQueue is set, in which case
   * showMessage opens the dialog at once. showMessage fills dialogTitle, dialogMessage and iconCaption and builds
   * dialogIcons. layoutMenuItems places the dialogIcons icons and drawDialog renders them each frame at
   * the anchors in coordData. resetDialog and finishDialog then close the dialog. playSound gates
   * each id on one of two flags and picks a path class for ResourceManager; updateMusicCycle rotates
   * the background tracks after a stretch with nothing playing.
   */
    /**
     * Picks an overlay by tutorialStep. States 3 and 4 draw an arrow, 6, 16 and 18 delegate to their
     * own draw method, and 12, 17 and any other value draw nothing.
     */
    private void drawTutorialOverlay() {
        switch(tutorialStep) {
            case 3:
            case 4:
                // A negative anchor coordinate means there is no target, so no arrow is drawn;
                // otherwise attackReady picks arrow variant 1 over 0.
                if(markerX >= 0 && markerY >= 0) {
                    if(attackReady) {
                        drawFootprint(1, markerCol, markerRow, 4, 4);
                    } else {
                        drawFootprint(0, markerCol, markerRow, 4, 4);
                    }
                }
                return;
            case 6:
                drawShop();
                return;
            case 12:
                return;
            case 16:
                drawStorage();
                return;
            case 17:
                return;
            case 18:
                showText();
        }

    }

    /**
     * Advances every non-null entry of stepMarkers once per call; a null array or null slots are
     * simply skipped.
     */
    private static void updateEffects() {
        if(stepMarkers != null) {
            for(int i = 0; i < stepMarkers.length; ++i) {
                if(stepMarkers[i] != null) {
                    stepMarkers[i].advance();
                }
            }
        }

    }

    /**
     * Draws captionText, if set, in a box from sprites[8] using mainFont's text routines.
     */
    private static void drawMessage() {
        if(captionText != null) {
            setFontPalette(3);
            mainFont.reset();
            sprites[8].drawFrame(graphics, 10, 270, 25, 0);
            // The hud alpha is saved, forced to 4 for this text and restored afterwards, so other
            // text drawn with mainFont keeps its own setting.
            int alpha = mainFont.getAlpha();
            mainFont.setAlpha(4);
            String str = captionText;
            String choppedStr = str;
            // wrapText returns a short[] that drawWrappedText then consumes together with the same
            // string.
            short[] index = mainFont.layoutText(choppedStr, 120, canvasHeight);
            mainFont.drawLayout(graphics, str, index, 256, 33, 0, 999, 3);
            mainFont.setAlpha(alpha);
        }
    }

    /**
     * Only computeSlopeDeltas receives n and n2. The next two calls read the static
     * targetX/targetY and projX/projY fields as they stand at that moment; tapMarkerShown
     * then flags the change.
     */
    private void showWalkMarker(int tapX, int tapY) {
        computeSlopeDeltas(tapX, tapY);
        projectTileOffset(targetX, targetY);
        setWalkMarkerPos(projX, projY);
        if(tapMarker != null) {
            tapMarker.setAnimation(3, -1);
        }
        tapMarkerShown = true;
    }

    /**
     * Runs only while currentArea is 1 and ResourceManager reports nothing playing. quietTime
     * gathers frameMillis until it reaches 15000, then the next track starts and the timer
     * restarts. With frameMillis 50 that takes 300 calls. Any call that fails the condition zeroes
     * quietTime, so the quiet stretch must be unbroken.
     */
    private static void updateMusicCycle() {
        if(currentArea == 1 && !ResourceManager.isPlaying()) {
            quietTime += frameMillis;
            if(quietTime >= 15000) {
                int newMusic;
                // Tracks rotate 3, 4, 5, 6, 7 and back to 3; any other stored value restarts the
                // cycle at 3.
                if(currentMusic != -1) {
                    switch(currentMusic) {
                        case 3:
                            newMusic = 4;
                            break;
                        case 4:
                            newMusic = 5;
                            break;
                        case 5:
                            newMusic = 6;
                            break;
                        case 6:
                            newMusic = 7;
                            break;
                        case 7:
                            newMusic = 3;
                            break;
                        default:
                            newMusic = 3;
                    }
                } else {
                    // currentMusic of -1 means no track has been chosen yet, so the first one is
                    // picked by randomRange over 3 to 7.
                    newMusic = randomRange(3, 7);
                }
                currentMusic = newMusic;
                // Ids 3 to 7 fall in the group gated by soundOn, so while that flag is false
                // nothing is heard, yet currentMusic and quietTime still move on.
                playSound(newMusic, 1);
                quietTime = 0;
            }
            return;
        }
        quietTime = 0;
    }

    /**
     * Ids above 11 play only while musicOn is true, and ids 11 and below only while soundOn
     * is true. The switch maps the id to a path class: 0 for ids 0 to 2, 1 for 3 to 11, 2 or 3 for
     * the listed ids, and 100 for anything unlisted, negatives included. For example,
     * playSound(24, 1) needs musicOn and plays with path 2. ResourceManager.play always receives
     * 1 as its second argument.
     */
    public static void playSound(int sndID, int loops) {
        
        System.out.println("___________________p_soundID"+sndID);
        if(sndID > 11 &&!musicOn) {
            return;
        }
        if(sndID <= 11 && !soundOn) {
            return;
        }
        int path = 100;
        switch(sndID) {
            case 0:
            case 1:
            case 2:
                path = 0;
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                path = 1;
                break;
            case 12:
            case 14:
            case 16:
            case 21:
            case 22:
            case 23:
            case 24:
            case 26:
            case 27:
            case 29:
            case 31:
            case 33:
            case 34:
                path = 2;
                break;
            case 13:
            case 15:
            case 17:
            case 18:
            case 19:
            case 20:
            case 25:
            case 28:
            case 30:
                path = 3;
                break;
        }

        ResourceManager.play(sndID, 1, path);
    }

    /**
     * Same as silenceSound but also prints a console line first.
     */
    private static void stopSoundLogged() {
        System.out.println("StopSound");
        ResourceManager.stopSound();
    }

    
    public static void silenceSound() {
        ResourceManager.stopSound();
    }

    private static void muteSound() {
        ResourceManager.stopSound();
    }

    /**
     * "/0" starts with an unsigned-byte count, and each entry that follows is an unsigned-byte
     * length and then that many bytes. Both count and length are therefore at most 255. After
     * that, ids 0 to 34 are loaded from "/4" on every call, matching the ids playSound handles.
     * Any exception ends the whole method after printing its stack trace.
     */
    private static void loadResources() {
        try {
            String buf0 = "/0";
            if(byteTable == null) {
                InputStream savedStream = resourceStream;
                resourceStream = openStream(buf0);
                int archivedPicNum = readUnsignedByte();
                byteTable = new byte[archivedPicNum][];
                for(int pid = 0; pid < archivedPicNum; ++pid) {
                    int picLength = readUnsignedByte();
                    byteTable[pid] = new byte[picLength];
                    readFully(byteTable[pid], 0, picLength);
                }
                // A failure to close the stream is ignored, so the blobs already read are kept.
                try {
                    resourceStream.close();
                } catch(Exception e) {
                    ;
                }
                // Restoring the saved stream lets a caller that was mid-read continue on its own
                // stream.
                resourceStream = savedStream;
            }
            for(int i = 0; i < 35; ++i) {
                ResourceManager.load(i, "/4");
            }
            return;
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Linear scan of column 0 for cardNo. A miss returns 0, the same value as a real match in row
     * 0, so callers cannot tell the two apart.
     */
    public static int findAnimalRow(int cardNo) {
    	for (int i=0; i<animalTable.length; i++) {
			if (animalTable[i][0] == cardNo)
				return i;
    	}
	return 0;
    }
    /**
     * Same scan over buildingTable column 0, with the same return of 0 on a miss.
     */
    public static int findBuildingRow(int id) {
    	for (int i=0; i<buildingTable.length; i++) {
			if (buildingTable[i][0] == id)
				return i;
    	}
	return 0;
    }
    /**
     * Same scan over questTimeTable column 0, with the same return of 0 on a miss.
     */
    public static int findTreeRow(int id) {
    	for (int i=0; i<treeTable.length; i++) {
			if (treeTable[i][0] == id)
				return i;
    	}
	return 0;
    }

    /**
     * Finds the row whose column 0 equals id, then returns its column index. An unknown id
     * silently reads row 0, and index is not range-checked.
     */
    public static int animalStat(int id, int index) {
    	int nIndex=findAnimalRow(id);			
	return animalTable[nIndex][index];
    }
    /**
     * buildingTable counterpart of animalStat, with the same row-0 fallback for an unknown id.
     */
    private static int buildingStat(int nCardNo, int index) {
    	int nIndex=findBuildingRow(nCardNo);				
	return buildingTable[nIndex][index];
    }

    // the message queue is a ring of ten slots
    private static int nextQueueIndex(int n) {
        // Wraps 9 to 0; for example nextQueueIndex(9) returns 0 and nextQueueIndex(3) returns 4.
        if(++n == 10) {
            n = 0;
        }
        return n;
    }

    /**
     * queueHead is the read slot and queueTail is the next write slot, not a count; equal values
     * mean nothing is waiting.
     */
    private static boolean isQueueEmpty() {
        if(queueHead == queueTail) {
            return true;
        }
        return false;
    }

    /**
     * Full when one more write would land on the read slot, so one slot always stays empty and the
     * ring holds at most nine messages.
     */
    private static boolean isQueueFull() {
        if(queueHead == nextQueueIndex(queueTail)) {
            return true;
        }
        return false;
    }

    /**
     * With bypassQueue set, the message skips the queue and opens at once with id 0. Otherwise
     * a full queue drops the message without notice.
     */
    private static void enqueueMessage(byte mode, String title, String message) {
        if(bypassQueue) {
            byte msg = mode;
            String text = title;
            String type = message;
            showMessage(msg, text, type, 0);
            return;
        }
        if(!isQueueFull()) {
            // Mode 7 swaps the first "@" for one of two fixed names chosen by farmerChoice 1 or 0.
            // For example, "Hi @!" becomes "Hi " plus the name plus "!". Any other farmerChoice just
            // removes the "@".
            if(mode == 7) {
                int idx = message.indexOf("@");
                if(idx > -1) {
                    StringBuffer sb;
                    (sb = new StringBuffer("")).append(message.substring(0, idx));
                    if(farmerChoice == 1) {
                        sb.append("Alex");
                    } else if(farmerChoice == 0) {
                        sb.append("Jane");
                    }
                    sb.append(message.substring(idx + 1));
                    message = sb.toString();
                }
            }
            // The three arrays are written at the same write slot before it advances, which keeps
            // mode, title and text of one message aligned.
            queuedTypes[queueTail] = mode;
            messageTitles[queueTail] = title;
            queuedMessages[queueTail] = message;
            queueTail = nextQueueIndex(queueTail);
        }
    }

    /**
     * Moves the read slot on; the old entries stay in the arrays until a later write reuses the
     * slot.
     */
    private static void dequeueMessage() {
        if(!isQueueEmpty()) {
            queueHead = nextQueueIndex(queueHead);
        }
    }

    /**
     * Sets the dialog flags, clears the animation counters and sets frame values 21 and 22 on
     * screens 8 and 21 to 1, which resetDialog later sets to -1. Types 5 and 16 also build the
     * dialogIcons icon row. The type then picks buttonLayout, and sound 24 plays.
     */
    private static void showMessage(byte type, String heading, String message, int id) {
        messageDelay = 3;
        dialogOpen = true;
        modalOpen = true;
        redrawWorld = true;
        dialogType = type;
        dialogTitle = heading;
        dialogMessage = message;
        dialogChoice = 0;
        dialogPressed = 0;
        dialogAnswer = 0;
        setFrameValue(8, 0, 22, 1);
        setFrameValue(8, 0, 21, 1);
        setFrameValue(21, 0, 22, 1);
        setFrameValue(21, 0, 21, 1);
        messageFrames = 0;
        dialogClosing = 0;
        if(type == 5) {
            int iTempID = id;
            // maCount starts at 1 to mean a search is needed; ids equal to questTable[0][0] or
            // questTable[0][1] get 0 and therefore no icons.
            int maCount = ((id != gameConstants[0][0]) && (id != gameConstants[0][1])) ? 1
                    : 0;
            if(maCount == 0) {
                maCount = 0;
            } else {
                // This counting pass sizes dialogIcons exactly. The filling pass below must test the
                // same columns in the same table order, or itemIdex runs past the array end.
                // cropTable matches on column 0, the other three tables on column 1.
                int nNum = 0;
                if(cropTable != null) {
                    for(int i = 0; i < cropTable.length; ++i) {
                        if(cropTable[i][0] == iTempID) {
                            nNum++;
                        }
                    }
                }
                if(animalTable != null) {
                    for(int i = 0; i < animalTable.length; ++i) {
                        if(animalTable[i][1] == iTempID) {
                            nNum++;
                        }
                    }
                }
                if(buildingTable != null) {
                    for(int i = 0; i < buildingTable.length; ++i) {
                        if(buildingTable[i][1] == iTempID) {
                            nNum++;
                        }
                    }
                }
                if(treeTable != null) {
                    for(int i = 0; i < treeTable.length; ++i) {
                        if(treeTable[i][1] == iTempID) {
                            nNum++;
                        }
                    }
                }
                maCount = nNum;
            }
            int count = maCount;
            if(count > 0) {
                iconCaption = lookupText(2098, 2);
                dialogIcons = new int[count][4];
                int itemIdex = 0;
                int dolID = id;
                if(cropTable != null) {
                    for(int i = 0; i < cropTable.length; ++i) {
                        if(cropTable[i][0] == dolID) {
                            // Each table tags its rows with a fixed sprite index: cropTable 56,
                            // animalTable 57, buildingTable 59 and questTimeTable 58; the row number becomes
                            // the frame.
                            dialogIcons[itemIdex][0] = 56;
                            dialogIcons[itemIdex++][1] = i;
                        }
                    }
                }
                if(animalTable != null) {
                    for(int i = 0; i < animalTable.length; ++i) {
                        if(animalTable[i][1] == dolID) {
                            dialogIcons[itemIdex][0] = 57;
                            dialogIcons[itemIdex++][1] = i;
                        }
                    }
                }
                if(buildingTable != null) {
                    for(int i = 0; i < buildingTable.length; ++i) {
                        if(buildingTable[i][1] == dolID) {
                            dialogIcons[itemIdex][0] = 59;
                            dialogIcons[itemIdex++][1] = i;
                        }
                    }
                }
                if(treeTable != null) {
                    for(int i = 0; i < treeTable.length; ++i) {
                        if(treeTable[i][1] == dolID) {
                            dialogIcons[itemIdex][0] = 58;
                            dialogIcons[itemIdex++][1] = i;
                        }
                    }
                }
                layoutMenuItems();
            }
        } else if(type == 16) {
            // The level row's column 60 holds an optional second icon frame, and -1 means there is
            // none. Columns 57 and 59 choose sprite 57 for a value of 1 or 58 for 2. Any other
            // value leaves that dialogIcons row at zeros, meaning sprites[0] frame 0.
            boolean hasSecond = questTable[activeQuest][60] != -1;
            if(hasSecond) {
                dialogIcons = new int[2][4];
            } else {
                dialogIcons = new int[1][4];
            }
            iconCaption = lookupText(2098, 2);
            if(questTable[activeQuest][57] == 1) {
                dialogIcons[0][0] = 57;
                dialogIcons[0][1] = questTable[activeQuest][58];
            } else if(questTable[activeQuest][57] == 2) {
                dialogIcons[0][0] = 58;
                dialogIcons[0][1] = questTable[activeQuest][58];
            }
            if(hasSecond) {
                if(questTable[activeQuest][59] == 1) {
                    dialogIcons[1][0] = 57;
                    dialogIcons[1][1] = questTable[activeQuest][60];
                } else if(questTable[activeQuest][59] == 2) {
                    dialogIcons[1][0] = 58;
                    dialogIcons[1][1] = questTable[activeQuest][60];
                }
            }
            layoutMenuItems();
        }
        // buttonLayout picks the button layout drawDialog uses: mode 1 draws element 25, mode 2
        // draws elements 23 and 24.
        if((dialogType == 1) || (dialogType == 4) ||
                (dialogType == 5) || (dialogType == 8) ||
                (dialogType == 7) || (dialogType == 9) ||
                (dialogType == 12) || (dialogType == 10) ||
                (dialogType == 14) || (dialogType == 16) ||
                (dialogType == 17) || (dialogType == 21) ||
                (dialogType == 18) || (dialogType == 19) ||
                (dialogType == 26) || (dialogType == 27) ||
                (dialogType == 13) || (dialogType == 30) ||
                (dialogType == 31)) {
            buttonLayout = 1;
        } else {
            buttonLayout = 2;
        }
        playSound(24, 1);
    }

    /**
     * Places the icons in one row centred on 0, using a gap of 10, or 5 when there are more than
     * five icons. Each center sits at the running width plus half the icon width. For widths 20
     * and 30 the centers are 10 and 45 and the total width is 70. The offset is -((70 - 10) >> 1)
     * = -30, giving -20 and 15. Icons with a missing sprite or a frame out of range add no width
     * and are skipped when drawn as well.
     */
    private static void layoutMenuItems() {
        int tempW = 0;
        int spacing = 10;
        if(dialogIcons.length > 5) {
            spacing = 5;
        }
        int tempWidth = 0;
        for(int i = 0; i < dialogIcons.length; ++i) {
            if((sprites[dialogIcons[i][0]] != null) && (dialogIcons[i][1] < sprites[dialogIcons[i][0]].getFrameCount())) {
                tempW = sprites[dialogIcons[i][0]].getFrameWidth(dialogIcons[i][1]);
                dialogIcons[i][2] = tempWidth + (tempW >> 1);
                dialogIcons[i][3] = 0;
                tempWidth = tempWidth + tempW + spacing;
            }
        }
        // Subtraction binds tighter than the shift, so this is -((tempWidth - spacing) / 2), which
        // removes the gap added after the last icon.
        int xOffset = -(tempWidth - spacing >> 1);
        for(int i = 0; i < dialogIcons.length; ++i) {
            dialogIcons[i][2] += xOffset;
        }
    }

    /**
     * Returns dialogAnswer, which showMessage always resets to 0.
     */
    private static int getTextFlags() {
        return dialogAnswer;
    }

    /**
     * Types 8, 13 and 7 use the large layout on coordData screen 21, with a background sprite
     * loaded from "/5" on each call. All other types use screen 8. Both branches increment
     * messageFrames once per draw, which times the icon reveal.
     */
    private static void drawDialog() {
        if(dialogType == 8 || dialogType == 13 || dialogType == 7) {
            Sprite Mdolbg = null;
            try {
                loadStream("/5");
                Mdolbg = loadSprite(15);
                closeStream();
            } catch(Exception e) {
                e.printStackTrace();
            }
            Mdolbg.drawFrame(graphics, 9, 165, 118, 0);
            if(dialogType == 13 || dialogType == 7) {
                String Qicon = null;
                // Type 13 adds a label to the title chosen by the level's column 21, where values
                // 1 to 5 map to text ids 4398 to 4402; type 7 draws the title at element 28.
                if(dialogType == 13){
                if(questTable[activeQuest][21] == 1) {
                    Qicon = lookupText(4398, 4);
                } else if(questTable[activeQuest][21] == 2) {
                    Qicon = lookupText(4399, 4);
                } else if(questTable[activeQuest][21] == 3) {
                    Qicon = lookupText(4400, 4);
                } else if(questTable[activeQuest][21] == 4) {
                    Qicon = lookupText(4401, 4);
                } else if(questTable[activeQuest][21] == 5) {
                    Qicon = lookupText(4402, 4);
                }
                drawLabel(dialogTitle + " (" +
                        Qicon + ")", 21,
                        1);
                }else 
                	drawLabel(dialogTitle, 21, 28);
            }
            if(dialogType == 13) {
                setFrameValue(21, 23, 9, 0);
                drawLabel(dialogMessage, 21, 23);
            } else {
                drawLabel(dialogMessage, 21, 23);
                drawElement(21, 27);
                if(dialogType == 8 && questTable[activeQuest][43] != -1) {
                    drawLabel(lookupText(4099, 4), 21,
                            24);
                    drawElement(21, 19);
                    drawLabel(Integer.toString(questTable[activeQuest][43]),
                            21, 25);
                    drawElement(21, 20);
                    drawLabel(Integer.toString(questTable[activeQuest][44]),
                            21, 26);
                }
            }
            if(dialogType != 8) {
                if(dialogType == 13) {
                    // A column 61 value of 2 hides the first reward, which is shown only when
                    // column 25 is not -1 and column 24 is not 9.
                    boolean isOverChild = questTable[activeQuest][61] == 2 ? 
                            true : false;
                    if(questTable[activeQuest][25] != -1 && !isOverChild) {
                        if(questTable[activeQuest][24] != 9) {
                            drawLabel(lookupText(4098, 4), 21,
                                    24, 0, 0);
                        }
                        if(questTable[activeQuest][24] != 9) {
                            sprites[41].drawFrame(graphics, activeQuest,
                                    coordData[21][25][2], coordData[21][25][3] 
                                    - 10, 0);
                            drawLabel(""+ 
                                    questTable[activeQuest][27], 21, 25, 0,
                                    0);
                        }
                    }
                    if(questTable[activeQuest][29] != -1 &&
                            questTable[activeQuest][28] !=
                            9) {
                        int Sindex = 0;
                        // Levels 11, 12, 22 and 25 each get their own icon frame from sprites[41];
                        // every other level uses frame 40.
                        if(activeQuest == 11) {
                            Sindex = 36;
                        } else if(activeQuest == 12) {
                            Sindex = 37;
                        } else if(activeQuest == 22) {
                            Sindex = 38;
                        } else if(activeQuest == 25) {
                            Sindex = 39;
                        } else {
                            Sindex = 40;
                        }
                        sprites[41].drawFrame(graphics, Sindex,
                                coordData[21][26][2], coordData[21][26][3]
                                        - 10, 0);
                        drawLabel(""+ questTable[activeQuest][31], 21,
                                26);
                    }
                    drawElement(21, 27, dialogPressed != 0 &&
                            !isNested());
                } else if(dialogType == 7) {
                drawElement(21, 27,
                        dialogPressed == 1 &&
                                !isNested());
                }
            }
            ++messageFrames;
        } else {
            drawElement(8, 0);
            if(dialogType == 21) {
                drawElement(8, 26);
            }
            drawLabel(dialogTitle, 8, 3);
            if(dialogType == 13) {
                setFrameValue(8, 4, 9, 0);
            }
            drawLabel(dialogMessage, 8, 4);
            if(dialogType == 8) {
                drawLabel(lookupText(4099, 4), 8, 6);
                addPlayerStats();
                drawElement(8, 2, dialogPressed != 0 &&
                        !isNested());
            } else if((dialogType != 5) &&
                    (dialogType != 16)) {
                if(dialogType == 13) {
                    boolean b23 = questTable[activeQuest][61] == 2 ? 
                            true : false;
                    if(questTable[activeQuest][25] != -1 && !b23) {
                        if(questTable[activeQuest][24] != 9) {
                            drawLabel(lookupText(4098, 4), 8, 6);
                        }
                        if(questTable[activeQuest][24] != 9) {
                            drawLabel(""+ 
                                questTable[activeQuest][27], 8, 7);
                        }
                    }
                    if(questTable[activeQuest][29] != -1 &&
                            questTable[activeQuest][28] != 9) {
                        drawLabel(""+ 
                                questTable[activeQuest][31], 8, 8);
                    }
                } else if(dialogType == 7) {
                	drawLabel(lookupText(4099, 4), 8, 6);
                    addPlayerStats();
                }
            } else {
                boolean b = false;
                // Icons appear only once messageFrames reaches the value at screen 8, element 22,
                // index 14, which gives a delay after opening. iconCaption is drawn only if at least
                // one icon was drawn.
                if((iconCaption != null) && (getFrameValue(8, 22, 14) <= messageFrames)) {
                    for(int i = 0; i < dialogIcons.length; ++i) {
                        if((sprites[dialogIcons[i][0]]
                                != null) &&
                                (dialogIcons[i][1] <
                                        sprites[dialogIcons[i][0]].getFrameCount())) {
                            sprites[dialogIcons[i][0]].drawFrame(graphics, dialogIcons[i][1],
                                    coordData[8][22][2] + dialogIcons[i][2], coordData[8][22][3] +
                                            dialogIcons[i][3],
                                    0);
                            b = true;
                        }
                    }
                }
                if(b) {
                    drawLabel(iconCaption, 8, 5);
                }
            }

            // In mode 1 the flag for element 25 is true when dialogPressed is nonzero. In mode 2, element
            // 23 gets true when dialogPressed is 1 and element 24 when dialogPressed is 2. All of these are true
            // only while isNested() is false.
            if(buttonLayout == 1) {
                drawElement(8, 25, dialogPressed != 0 &&
                        !isNested());
                drawElement(8, 25, dialogPressed != 0 &&
                        !isNested());
            } else if(buttonLayout == 2) {
                drawElement(8, 23, dialogPressed == 1 &&
                        !isNested());
                drawElement(8, 24, dialogPressed == 2 &&
                        !isNested());
            }
            ++messageFrames;
        }
    }

    /**
     * Reads the current level's row, or the row named by column 54 when that column is not -1. A
     * column 42 value of 3 shows column 47 and lowers frame value (8, 2, 14) by another 10 on each
     * call. A value of 4 shows columns 47 and 50.
     */
    private static void addPlayerStats() {
        int offset = activeQuest;
        if(questTable[offset][54] != -1) {
            offset = questTable[offset][54];
        }
        if(questTable[offset][42] == 3) {
            drawLabel(""+questTable[offset][47], 8, 7);
            setFrameValue(8, 2, 14, getFrameValue(8, 2, 14) - 10);
        } else if(questTable[offset][42] == 4) {
            drawLabel(""+questTable[offset][47], 8, 7);
            drawLabel(""+
                    questTable[offset][50], 8,
                    8);
        }
    }

    /**
     * pressArea 1 marks the dialog as closing. Frame value 21 goes to -1 on screen 8, and also on
     * screen 21 for the three large-layout types, undoing what showMessage set.
     */
    private static void resetDialog() {
        dialogClosing = 1;
        setFrameValue(8, 0, 21, -1);
        if(dialogType == 8 || dialogType == 13 || dialogType == 7) {
        setFrameValue(21, 0, 21, -1);
        }
        messageFrames = 0;
    }

    /**
     * toolbarVisible is set unless phase is 3 and the dialog type is 1. flag stays set while
     * bypassQueue is on.
     */
    private static void finishDialog() {
        dialogOpen = false;
        if(playMode != 3 || dialogType != 1) {
            toolbarVisible = true;
        }
        if(!bypassQueue) {
            modalOpen = false;
        }
    }

    /**
     * Queues a type-19 message built from text ids 4101 and 4102.
     */
    private static void askRetryQuest() {
        enqueueMessage((byte) 19, lookupText(4101, 4),
                lookupText(4102, 4));
    }

    /**
     * Appends the body text chosen by type, where unlisted types reuse the text for type 11, then
     * queues it as type 16. Anything left in messageBuilder before the call ends up in front of it.
     */
    private static void queueLevelMessage(int type) {
        switch(type) {
            case 5:
                messageBuilder.append(lookupText(4174, 4));
                break;
            case 11:
                messageBuilder.append(lookupText(4223, 4));
                break;
            case 12:
                messageBuilder.append(lookupText(4232, 4));
                break;
            case 14:
                messageBuilder.append(lookupText(4248, 4));
                break;
            case 21:
                messageBuilder.append(lookupText(4285, 4));
                break;
            default:
                messageBuilder.append(lookupText(4223, 4));
        }
        enqueueMessage((byte) 16, lookupText(2090, 2),
                messageBuilder.toString());
        // The buffer is cleared only after toString has copied its contents, so the queued message
        // keeps the text and the next call starts empty.
        messageBuilder.delete(0, messageBuilder.length());
    }

  /*
   * Keeps the game's state in static fields of a canvas and provides helpers that queue text
   * messages, count and rerank units of one type, and restore progress from a save buffer. Each
   * message is two text lookups handed, with a numeric kind, to enqueueMessage. Building types and
   * positions map to each other through linkedTreeKind and linkedBuildingKind, which are inverse switches over
   * types 41, 43, 44 and 47. Loading a slot reads its timestamp, resets and prepares the level,
   * parses the entry table and then cuts unlockRecord into sections, so the block arrays must already
   * exist with their final lengths before splitBlocks runs.
   */
      /**
       * Cases 0 to 2 send nothing; every other listed case sends a kind-7 message built from its
       * own pair of text entries. Values with no case, such as 9, 16 to 18, 31, anything above 34
       * or any negative value, all fall to the default pair.
       */
      private static void offerQuest(final int morning)
   {
      switch(morning)
      {
         case 0:
            return;
         case 1:
            return;
         case 2:
            return;
         case 3:
            enqueueMessage(PUSH_MESSAGE_TYPE,lookupText(4149,4),lookupText(4151,4));
            return;
         case 4:
            enqueueMessage(PUSH_MESSAGE_TYPE,lookupText(4158,4),lookupText(4160,4));
            return;
         case 5:
            enqueueMessage(PUSH_MESSAGE_TYPE,lookupText(4164,4),lookupText(4166,4));
            return;
         case 6:
            enqueueMessage(PUSH_MESSAGE_TYPE,lookupText(4175,4),lookupText(4177,4));
            return;
         case 7:
            enqueueMessage(PUSH_MESSAGE_TYPE,lookupText(4184,4),lookupText(4186,4));
            return;
         case 8:
            enqueueMessage(PUSH_MESSAGE_TYPE,lookupText(4193,4),lookupText(4195,4));
            return;
         case 10:
            enqueueMessage(PUSH_MESSAGE_TYPE,lookupText(4206,4),lookupText(4208,4));
            return;
         case 11:
            enqueueMessage(PUSH_MESSAGE_TYPE,lookupText(4214,4),lookupText(4216,4));
            return;
         case 12:
            enqueueMessage(PUSH_MESSAGE_TYPE,lookupText(4224,4),lookupText(4226,4));
            return;
         case 13:
            enqueueMessage(PUSH_MESSAGE_TYPE,lookupText(4233,4),lookupText(4235,4));
            return;
         case 14:
            enqueueMessage(PUSH_MESSAGE_TYPE,lookupText(4242,4),lookupText(4244,4));
            return;
         case 15:
            enqueueMessage(PUSH_MESSAGE_TYPE,lookupText(4249,4),lookupText(4251,4));
            return;
         case 19:
            enqueueMessage(PUSH_MESSAGE_TYPE,lookupText(4263,4),lookupText(4265,4));
            return;
         case 20:
            enqueueMessage(PUSH_MESSAGE_TYPE,lookupText(4271,4),lookupText(4273,4));
            return;
         case 21:
            enqueueMessage(PUSH_MESSAGE_TYPE,lookupText(4276,4),lookupText(4278,4));
            return;
         case 22:
            enqueueMessage(PUSH_MESSAGE_TYPE,lookupText(4286,4),lookupText(4288,4));
            return;
         case 23:
            enqueueMessage(PUSH_MESSAGE_TYPE,lookupText(4291,4),lookupText(4293,4));
            return;
         case 24:
            enqueueMessage(PUSH_MESSAGE_TYPE,lookupText(4299,4),lookupText(4301,4));
            return;
         case 25:
            enqueueMessage(PUSH_MESSAGE_TYPE,lookupText(4305,4),lookupText(4307,4));
            return;
         case 26:
            enqueueMessage(PUSH_MESSAGE_TYPE,lookupText(4313,4),lookupText(4315,4));
            return;
         case 27:
            enqueueMessage(PUSH_MESSAGE_TYPE,lookupText(4321,4),lookupText(4323,4));
            return;
         case 28:
            enqueueMessage(PUSH_MESSAGE_TYPE,lookupText(4330,4),lookupText(4332,4));
            return;
         case 29:
            enqueueMessage(PUSH_MESSAGE_TYPE,lookupText(4339,4),lookupText(4341,4));
            return;
         case 30:
            enqueueMessage(PUSH_MESSAGE_TYPE,lookupText(4345,4),lookupText(4347,4));
            return;
         case 32:
            enqueueMessage(PUSH_MESSAGE_TYPE,lookupText(4356,4),lookupText(4358,4));
            return;
         case 33:
            enqueueMessage(PUSH_MESSAGE_TYPE,lookupText(4365,4),lookupText(4367,4));
            return;
         case 34:
            enqueueMessage(PUSH_MESSAGE_TYPE,lookupText(4373,4),lookupText(4375,4));
            return;
         default :
            enqueueMessage(PUSH_MESSAGE_TYPE,lookupText(4381,4),lookupText(4383,4));
      }
   }

     private static void showQuestDone()
   {
      messageBuilder.append(lookupText(4100,4));
      enqueueMessage((byte)8,lookupText(2090,2),messageBuilder.toString());
      messageBuilder.delete(0,messageBuilder.length());
      
   }

     /**
      * Sends a kind-11 message from a fixed pair of text entries; it takes no input.
      */
     private static void askGoHome()
   {
      final byte PUSH_MESSAGE_TYPE=11;

      final String dialog3=lookupText(2079,2);

      final String message3=lookupText(2080,2);
      enqueueMessage(PUSH_MESSAGE_TYPE,dialog3,message3);
      
   }

     /**
      * Sends a kind-1 message from a fixed pair of text entries.
      */
     private static void showNoMoney()
   {
      final byte PUSH_MESSAGE_TYPE=1;

      final String dialog=lookupText(2088,2);

      final String continueMessage=lookupText(2093,2);
      enqueueMessage(PUSH_MESSAGE_TYPE,dialog,continueMessage);
      
   }

     /**
      * The message text is a template filled through formatString with the entry at 1060 plus the
      * type's table index, and its XXX marker is then replaced by a price. The price is column 4
      * of the type's stats row times the unit's level, so 20 at level 3 gives 60.
      */
     private static void askSellAnimal(Unit unit)
   {
      final byte PUSH_MESSAGE_TYPE=3;

      final String startPoint=lookupText(findAnimalRow(unit.kind)+1060,1);
      final String lbName=lookupText(2076,2);
      final String upgradetext=formatString(lbName,startPoint);
      int repairPrice=animalTable[findAnimalRow(unit.kind)][4]*unit.getGrade();
      // A maxed unit always shows 5, whatever its stats and level.
      if(unit.isLastStage())
      {
         repairPrice=5;
      }
      final String message=replaceMarker(upgradetext,"XXX",repairPrice);
      enqueueMessage(PUSH_MESSAGE_TYPE,lookupText(2091,2),message);
      
   }

      /**
       * Sends a kind-2 message whose body is one template filled with a second text entry.
       */
      private static void askPickUp()
   {
      final byte PUSH_MESSAGE_TYPE=2;
      final String continueMessage=formatString(lookupText(2077,2),lookupText(1091,1));
      enqueueMessage(PUSH_MESSAGE_TYPE,lookupText(2091,2),continueMessage);
      
   }

     /**
      * Does nothing while flag is set; otherwise calls refresh on every filled slot among the
      * first 160.
      */
     private static void moveUnits()
   {
      if(modalOpen)
      {
         return;
      }
      for(int i=0;i<160;i++)
      {
         if(units[i]!=null)
         {
            units[i].advance();
            
         }
      }
      
   }

     /**
      * Maps 4 to 7 and 12 to 3, and every other input to -1; the two non-negative results are
      * exactly the values isShelterKind accepts.
      */
     private static int shelterKindFor(int i)
   {
      int ret=-1;
      if(i==4){
         ret=7;
      }else if(i==12){
         ret=3;
      }
      
      return ret;
   }
   public static boolean isShelterKind(int buildType)
   {
      switch(buildType)
      {
         case 3:
         case 7:
            return true;
         default :
            return false;
      }
   }

   /**
    * True only for types 41, 43, 44 and 47, the ones linkedTreeKind maps to a position.
    */
   public static boolean isLinkedBuilding(int type)
   {
      int flag=linkedTreeKind(type);
      if(flag!=-1)
      {
         return true;
      }
      return false;
   }

   /**
    * True only for positions 15, 16, 19 and 20, the ones linkedBuildingKind maps back to a type.
    */
   private static boolean isLinkedTree(int type)
   {
      int nuke=linkedBuildingKind(type);
      if(nuke!=-1)
      {
         return true;
      }
      return false;
   }

   /**
    * Type 41 and every unlisted type both give 0, so a 0 result does not tell them apart.
    */
   public static int getUnits(int buildType)
   {
      switch(buildType)
      {
         case 41:
            return 0;
         case 43:
            return 12;
         case 44:
            return 18;
         case 47:
            return 36;
         default :
            return 0;
      }
   }

   private static int linkedTreeKind(int type)
   {
      switch(type)
      {
         case 41:
            return 15;
         case 44:
            return 19;
         case 47:
            return 16;
         case 43:
            return 20;
      }
      return -1;
   }

   private static int linkedBuildingKind(int pos)
   {
      switch(pos)
      {
         case 15:
            return 41;
         case 19:
            return 44;
         case 16:
            return 47;
         case 20:
            return 43;
      }
      return -1;
   }

   /**
    * Counts filled slots whose type equals the argument; no match gives 0.
    */
   private static int countOfKind(int type)
   {
      int cnt=0;
      {
         for(int i=0;i<units.length;i++)
         {
            if(units[i]!=null)
            {
               if(units[i].kind==type)
               {
                  cnt++;
               }
            }
         }
      }
      return cnt;
   }

   /**
    * Turns the position into its building type, then among non-idle units of that type picks the
    * one with the lowest rank. Because the comparison is strict, a tie keeps the earliest slot.
    * The chosen unit is promoted only when its index is above zero, so no pick (-1) or a pick in
    * slot 0 promotes nothing.
    */
   private static void linkToBuilding(int pos)
   {
      int temp1=linkedBuildingKind(pos);
      // linkedBuildingKind returns -1 for unknown positions, which ends the search here.
      if(temp1<=0)
      {
         return;
      }
      int type=temp1;
      int minGroup=-1;
      int groupLevel=-1;
      for(int i=0;i<units.length;i++)
      {
         if(units[i]!=null)
         {
            if(units[i].kind==type&&!units[i].isShareFull())
            {
               int tempLevel=units[i].getRank();
               if(minGroup<0||tempLevel<groupLevel)
               {
                  minGroup=i;
                  groupLevel=tempLevel;
                  
               }
            }
         }
      }
      
      int nukeLevel=minGroup;
      if(nukeLevel>0)
      {
         units[nukeLevel].promote();
      }
      
   }

   /**
    * Mirrors linkToBuilding: among unlocked units of the mapped type it picks the highest rank,
    * earliest slot on a tie, and demotes it when the index is above zero.
    */
   private static void unlinkFromBuilding(int pos)
   {
      int temp1=linkedBuildingKind(pos);
      if(temp1<=0)
      {
         return;
      }
      int type=temp1;
      int minGroup=-1;
      int groupLevel=-1;
      for(int i=0;i<units.length;i++)
      {
         if(units[i]!=null)
         {
            if(units[i].kind==type&&!units[i].servesNone())
            {
               int level=units[i].getRank();
               if(minGroup<0||level>groupLevel)
               {
                  minGroup=i;
                  groupLevel=level;
                  
               }
            }
         }
      }
      
      int nukeLevel=minGroup;
      if(nukeLevel>0)
      {
         units[nukeLevel].demote();
      }
      
   }

   /**
    * Sets the unit's rank to the count of its type minus one. If its type maps to a position, that
    * position number is counted as a type and the unit's position becomes that count minus three
    * per rank step: with 2 units of its type and 7 of the mapped one, the position is 7 - 1*3 = 4.
    */
   private static void rebalanceGroup(int bNum)
   {
      int type;
      int buildCount=countOfKind(units[bNum].kind);
      units[bNum].setRank(buildCount-1);
      type=linkedTreeKind(units[bNum].kind);
      if(type>0)
      {
         int nukeCount=countOfKind(type);
         units[bNum].setPosition(nukeCount-(buildCount-1)*3);
         
      }
      
   }

   /**
    * Closes the rank gap left by one unit: every unit of the same type ranked above it drops one
    * rank. Among the lowered units that are not idle, nukeLevel ends on the lowest new rank;
    * maxLevel ends on the lowest among those that did not replace nukeLevel when visited.
    */
   private static void balance(int bNum)
   {
      int level=units[bNum].getRank();
      int buildCount=countOfKind(units[bNum].kind);
      // A group of one has no other ranks to shift.
      if(buildCount<=1)
      {
         return;
      }
      int nukeLevel=-1;
      int maxLevel=-1;
      int nukePos=units[bNum].getPosition();
      for(int i=0;i<units.length;i++)
      {
         if(units[i]!=null&&units[i].kind==units[bNum].kind&&units[i].getRank()>level)
         {
            units[i].setRank(units[i].getRank()-1);
            if(!units[i].isShareFull())
            {
               if(nukeLevel<0||(units[i].getRank()<units[nukeLevel].getRank()))
               {
                  nukeLevel=i;
               }
               else if(maxLevel<0||(units[i].getRank()<units[maxLevel].getRank()))
               {
                  maxLevel=i;
                  
               }
            }
         }
      }
      // maxLevel's position is computed from nukeLevel's current position before that position is
      // overwritten on the next step; with nukePos 5 and nukeLevel at position 1, maxLevel gets 5
      // - (3 - 1) = 3 and nukeLevel then gets 5.
      if(maxLevel>0)
      {
        
         units[maxLevel].setPosition(nukePos-(3-units[nukeLevel].getPosition()));
      }
      if(nukeLevel>0)
      {
         units[nukeLevel].setPosition(nukePos);
         
      }
      
   }

   /**
    * The rank is one less than the slot index, so slot 1 gets rank 0.
    */
   private static void balanceEntity(int index)
   {
      units[index].setRank(index-1);
      
   }

   // Takes the timestamp stored for the given slot, then rebuilds the level state.
   private void loadSlot(int slot)
   {
      // Slot timestamps sit 8 bytes apart from offset 73, so slot 4 reads at 73 + 2*8 = 89; any
      // slot other than 2 to 5 keeps the previous saveTime.
      if(slot==2)
      {
         saveTime=readLongAt(saveHeader,73);
      }
      else if(slot==3)
      {
         saveTime=readLongAt(saveHeader,81);
      }
      else if(slot==4)
      {
         saveTime=readLongAt(saveHeader,89);
      }
      else if(slot==5)
      {
         saveTime=readLongAt(saveHeader,97);
      }
      // The saved units come first, then the entry table and finally the block sections.
      parseObjects();
      loadTables();
      loadEntries();
      splitBlocks();
   }

   /**
    * Clears the map's units before a revisited area's saved units are read back: a plot (type 3)
    * through removePlot, a type 8 unit stays, and every other unit is removed.
    */
   private static void updateUnitStates()
   {
      if(units==null)
      {
         return;
      }
      for(int i=0;i<units.length;i++)
      {
         if(units[i]!=null)
         {
            if(units[i].type==3)
            {
               removePlot(i);
            }
            else if(units[i].type!=8)
            {
               removeUnit(i);
            }
         }
      }
   }

   /**
    * Slots 2 to 5 map to presence bytes 53 to 56, and a slot counts only when its byte is exactly
    * 1; any other slot, a null buffer or a buffer too short for the index gives false.
    */
   private static boolean hasSlotData(int slot)
   {
      int index=-1;
      if(slot==2)
      {
         index=53;
      }
      else if(slot==3)
      {
         index=54;
      }
      else if(slot==4)
      {
         index=55;
      }
      else if(slot==5)
      {
         index=56;
      }
      if(index!=-1&&saveHeader!=null&&index<saveHeader.length)
      {
         return saveHeader[index]==1;
      }
      return false;
   }

   // Restores progress fields from the fixed offsets of the save header.
   private static void readSaveHeader()
   {
      if(saveHeader!=null&&saveHeader.length>=1)
      {
         saveTime=readLongAt(saveHeader,0);
         allowInput=saveHeader[8]==1;
         coinBalance=readIntAt(saveHeader,17);
         farmLevel=readIntAt(saveHeader,9);
         levelXp=readIntAt(saveHeader,13);
         bonusScore=readIntAt(saveHeader,21);
         actionTimer=readIntAt(saveHeader,25);
         // The limit is derived from farmLevel, so it has to follow the line that reads the
         // level.
         xpForNextLevel=levelXpCost(farmLevel);
         // The step and move counters are not saved; they always restart at zero.
         pendingCoins=0;
         pendingXp=0;
         firstAnimalPlaced=saveHeader[44]==1;
         firstBuildingPlaced=saveHeader[47]==1;
         showMinimap=saveHeader[48]==1;
         firstTreePlaced=saveHeader[45]==1;
         showInfo=saveHeader[46]==1;
         selectPressed=saveHeader[35]==1;
         // The coordinates are read only when the flag is set; otherwise visitorTileX and
         // visitorTileY keep their previous values.
         if(selectPressed)
         {
            visitorTileX=readIntAt(saveHeader,36);
            visitorTileY=readIntAt(saveHeader,40);
         }
         area2Locked=saveHeader[49]==1;
         area3Locked=saveHeader[50]==1;
         area4Locked=saveHeader[51]==1;
         area5Locked=saveHeader[52]==1;
         area2MapEntry=readIntAt(saveHeader,57);
         area3MapEntry=readIntAt(saveHeader,61);
         area4MapEntry=readIntAt(saveHeader,65);
         area5MapEntry=readIntAt(saveHeader,69);
      }
   }

   // Cuts the packed block data into its consecutive sections.
   private static void splitBlocks()
   {
      // Each copy starts where the previous section ended, so unlockRecord must hold at least the sum
      // of all seven lengths or the copy throws.
      System.arraycopy(unlockRecord,0,animalUnlocked,0,animalUnlocked.length);
      int offset=0+animalUnlocked.length;
      System.arraycopy(unlockRecord,offset,buildingUnlocked,0,buildingUnlocked.length);
      offset+=buildingUnlocked.length;
      System.arraycopy(unlockRecord,offset,treeUnlocked,0,treeUnlocked.length);
      offset+=treeUnlocked.length;
      System.arraycopy(unlockRecord,offset,seedNew,0,seedNew.length);
      offset+=seedNew.length;
      System.arraycopy(unlockRecord,offset,animalNew,0,animalNew.length);
      offset+=animalNew.length;
      System.arraycopy(unlockRecord,offset,buildingNew,0,buildingNew.length);
      offset+=buildingNew.length;
      System.arraycopy(unlockRecord,offset,treeNew,0,treeNew.length);
   }

   // Reads the flag count, then one 12-byte record per entry.
   private static void loadEntries()
   {
      short length=readShortAt(storageRecord,0);
      byte count=storageRecord[2];
      // A negative count byte leaves storageCapacity, storagePage and storagePageCount as they were.
      if(count>=0)
      {
         storageCapacity=count;
         storagePage=1;
         storagePageCount=storageCapacity/8;
         // Rounds the byte count up: 13 flags give 13/8 = 1 plus one more byte for the remaining
         // 5, so 2 bytes.
         if(storageCapacity%8>0)
         {
            storagePageCount++;
         }
      }
      // Records start at offsets 3, 15, 27 and so on while below the stored length; each record
      // passes bytes 0, 1 and 3 and ints at 4 and 8 to addEntry, and byte 2 is never read.
      for(int pos=3;pos<length;pos+=12)
      {
         byte first=storageRecord[pos];
         byte second=storageRecord[pos+1];
         pushEntry(first,second,storageRecord[pos+3],readIntAt(storageRecord,pos+4),readIntAt(storageRecord,pos+8));
      }
   }

  /*
   * Rebuilds a level's units from a byte blob and restores saved int tables from tableRecord. On a
   * countdown it turns queued events into coin rewards, writes per-difficulty save fields, and joins
   * the save sections into one buffer. All state is static and shared: units is filled by
   * parseObjects, and queuedTypes, the section arrays and unlockRecord carry save data. Order matters:
   * updateTimer triggers settleAndStoreMap, which drains events before saving, and packBuffers runs only
   * after the section arrays have been built.
   */
  // Each record starts with a 16-byte header (type, id, team, x, y, angle)
  // followed by type-specific data.
  private static void parseObjects() {
    // Offset 2 skips the leading short read next. That short is an absolute end offset, since i is
    // compared to it directly. The loop runs while a full 16-byte header still starts before that
    // end; the payload lengths are not checked against it.
    int i = 2;
    short size = readShortAt(unitRecord, 0);
    while(i + 16 < size) {
      byte recType = unitRecord[i];
      short recKind = readShortAt(unitRecord, i + 1);
      byte recFlags = unitRecord[i + 3];
      int x = readIntAt(unitRecord, i + 4);
      int j = readIntAt(unitRecord, i + 8);
      int k = readIntAt(unitRecord, i + 12);
      // Past the header, each branch reads its payload at offsets from i and must advance i by
      // exactly that payload's length. A wrong advance misaligns every later record, so a type 4
      // record is 16 + 2 = 18 bytes in total.
      i += 16;
      if(recType == 4) {
        int l = Unit.createSimple(recType, recKind, 0, unitRecord[i], unitRecord[i + 1]);
        units[l].setState(x);
        units[l].y = j;
        units[l].setQuestIndex(k);
        units[l].flags = recFlags;
        i += 2;
      } else
      if(recType == 3) {
        // The type 3 payload is 14 bytes. Byte 0 is the timer id (-1 for none), byte 1 is Y, byte
        // 2 is the stat, byte 3 is flagTwo, bytes 4..11 hold a long, and bytes 12..13 are the
        // createUnit arguments.
        int i1 = Unit.createSimple(recType, recKind, 0, unitRecord[i + 12], unitRecord[i + 13]);
        units[i1].setState(x);
        units[i1].setQuestIndex(k);
        units[i1].y = j;
        byte buildTimer = unitRecord[i];
        units[i1].setBuildStepValue(unitRecord[i + 1]);
        units[i1].setBuildProgress(unitRecord[i + 2]);
        units[i1].buildState.active = unitRecord[i + 3] == 1;
        if(buildTimer != -1) {
          units[i1].startBuild(buildTimer, 0, readLongAt(unitRecord, i + 4));
          // setY is applied again after the timer calls, so the value from payload byte 1 is the
          // one in place when updateStats runs.
          units[i1].setBuildStepValue(unitRecord[i + 1]);
          units[i1].layoutByType();
          long remainingTime;
          // Remaining time is level * timePerUnit + extra, capped at seven units. For example,
          // with timePerUnit 100, level 8 and extra 20 the sum is 820, which is over 700, so
          // remaining becomes 700.
          if((remainingTime = units[i1].buildState.progress * Unit.stepTimeFor(buildTimer) + units[i1].buildState.timer) > 7 * Unit.stepTimeFor(buildTimer))
            remainingTime = 7 * Unit.stepTimeFor(buildTimer);
          units[i1].buildState.elapsed = (int)remainingTime;
        }
        units[i1].setCropType(units[i1].buildState.unitType);
        units[i1].state = 4;
        units[i1].flags = recFlags;
        i += 14;
      } else
      if(recType == 2) {
        // The type 2 payload has subKind at byte 0, row at byte 1 and col at byte 2, a long at
        // 3..10 and the createUnit arguments at 11..12. It also has an int cost at 13..16 and
        // markerGrabbed at 17, giving 18 bytes.
        int j1 = Unit.createSimple(recType, recKind, 0, unitRecord[i + 11], unitRecord[i + 12]);
        units[j1].subKind = unitRecord[i];
        units[j1].setState(x);
        units[j1].y = j;
        units[j1].setQuestIndex(k);
        units[j1].setGrade(unitRecord[i + 1]);
        units[j1].setStage(unitRecord[i + 2]);
        units[j1].addTimestamp(readLongAt(unitRecord, i + 3));
        units[j1].mode = readIntAt(unitRecord, i + 13);
        units[j1].slot.paused = 1 == unitRecord[i + 17];
        if(!units[j1].isFrozen())
          units[j1].addTimestamp(0L);
        markFootprint(units[j1]);
        units[j1].onMap = true;
        units[j1].flags = recFlags;
        if(units[j1].isWaiting()) {
          // Ranged units carry six more ints (24 bytes) at 18..41, so their payload is 18 + 24 =
          // 42 bytes.
          units[j1].setOffsets(readIntAt(unitRecord, i + 18), readIntAt(unitRecord, i + 22), readIntAt(unitRecord, i + 26), readIntAt(unitRecord, i + 30), readIntAt(unitRecord, i + 34), readIntAt(unitRecord, i + 38));
          i += 42;
        } else {
          i += 18;
        }
        // activateUnit is called only after position, timer, cost and team are all set on the
        // unit.
        activateUnit(j1);
      } else
      if(recType == 1) {
        int k1 = Unit.createSimple(recType, recKind, 0, unitRecord[i], unitRecord[i + 1]);
        units[k1].setState(x);
        units[k1].y = j;
        units[k1].setQuestIndex(k);
        // When the stored facing differs from the unit's, tileA and tileB are swapped along with
        // the facing change.
        if(units[k1].frames.facing != unitRecord[i + 2]) {
          units[k1].frames.facing = unitRecord[i + 2];
          int l1 = units[k1].width;
          units[k1].width = units[k1].height;
          units[k1].height = l1;
        }
        units[k1].frames.count = unitRecord[i + 3];
        units[k1].frames.timestamp = readLongAt(unitRecord, i + 4);
        if(!units[k1].isFrozen())
          units[k1].frames.timestamp = units[k1].frames.timestamp;
        units[k1].mode = unitRecord[i + 12];
        units[k1].frames.status = unitRecord[i + 13];
        units[k1].setFrameState(readIntAt(unitRecord, i + 14));
        markFootprint(units[k1]);
        units[k1].onMap = true;
        units[k1].flags = recFlags;
        i += 18;
        // Special kinds follow the 18 payload bytes with one 17-byte block per slot. Each block
        // holds an int at 0, a byte at 4, an int at 5 and a long at 9..16. The block count comes
        // from the unit's slotCount, not from the blob, so the blob must hold exactly that many
        // blocks.
        if(isShelterKind(units[k1].kind)) {
          if(units[k1].hasFrames())
            for(int i2 = 0; i2 < units[k1].getFrameCount(); i2++) {
              units[k1].frames.storedUnits[i2][0] = 1;
              units[k1].frames.storedUnits[i2][1] = readIntAt(unitRecord, i);
              units[k1].frames.storedUnits[i2][2] = unitRecord[i + 4];
              units[k1].frames.storedUnits[i2][3] = readIntAt(unitRecord, i + 5);
              units[k1].frames.storedTimes[i2] = readLongAt(unitRecord, i + 9);
              i += 17;
            }
          // A sizeY of 2 selects action argument 9; any other size uses -1.
          if(units[k1].frames.status == 2)
            units[k1].setAnim(2, 9, -1);
          else
            units[k1].setAnim(2, -1, -1);
        } else
        if(isLinkedBuilding(units[k1].kind)) {
          units[k1].setRank(unitRecord[i]);
          units[k1].setPosition(unitRecord[i + 1]);
          i += 2;
        }
      } else
      if(recType == 6) {
        // The type 6 payload is 18 bytes: ammo at 2, an int range at 3..6, flagB at 7, six 0/1
        // capability bytes at 8..13 and an int cost at 14..17.
        int l2 = Unit.createSimple(recType, recKind, 0, unitRecord[i], unitRecord[i + 1]);
        units[l2].setState(x);
        units[l2].y = j;
        units[l2].setQuestIndex(k);
        units[l2].treeCycle.state = unitRecord[i + 2];
        units[l2].treeCycle.timer = readIntAt(unitRecord, i + 3);
        units[l2].mode = readIntAt(unitRecord, i + 14);
        units[l2].treeCycle.rounds = unitRecord[i + 7];
        units[l2].treeCycle.open = 1 == unitRecord[i + 8];
        units[l2].treeCycle.boosted = 1 == unitRecord[i + 9];
        units[l2].treeCycle.halved = 1 == unitRecord[i + 10];
        units[l2].treeCycle.nullified = 1 == unitRecord[i + 11];
        units[l2].treeCycle.finished = 1 == unitRecord[i + 12];
        units[l2].treeCycle.paused = 1 == unitRecord[i + 13];
        markFootprint(units[l2]);
        units[l2].onMap = true;
        units[l2].flags = recFlags;
        i += 18;
      } else
      if(recType == 9) {
        int i3 = Unit.createSimple(recType, recKind, 0, unitRecord[i], unitRecord[i + 1]);
        units[i3].setState(x);
        units[i3].y = j;
        units[i3].setQuestIndex(k);
        markFootprint(units[i3]);
        units[i3].onMap = true;
        units[i3].flags = recFlags;
        // For kind 60, difficulty sets the first sub-actor's mode: 2 or 3 gives 0, 4 gives 2 and 5
        // gives 1. Any other difficulty leaves the mode as createUnit set it.
        if(units[i3] != null && units[i3].parts != null && units[i3].kind == 60) {
          if(currentArea == 2 || currentArea == 3)
            units[i3].parts[0].setVariant(0);
          if(currentArea == 4)
            units[i3].parts[0].setVariant(2);
          if(currentArea == 5)
            units[i3].parts[0].setVariant(1);
        }
        i += 2;
      } else
      if(recType == 7) {
        // The type 7 payload is 3 bytes, and its facing swap is done before the position is set.
        int j2 = Unit.createSimple(recType, recKind, 0, unitRecord[i], unitRecord[i + 1]);
        if(units[j2].facingState.side != unitRecord[i + 2]) {
          units[j2].facingState.side = unitRecord[i + 2];
          int k2 = units[j2].width;
          units[j2].width = units[j2].height;
          units[j2].height = k2;
        }
        units[j2].setState(x);
        units[j2].y = j;
        units[j2].setQuestIndex(k);
        markFootprint(units[j2]);
        units[j2].onMap = true;
        units[j2].flags = recFlags;
        i += 3;
      }
    }
  }

  /**
   * Reads activeQuest and then eight int arrays back to back, 4 bytes per value, so tableRecord
   * must hold 4 * (1 + total array lengths) bytes. With ten entries per array that is 4 + 320 =
   * 324 bytes. The read order must match the order the data was written.
   */
  private void loadTables() {
    resetTasks();
    int i = 0;
    activeQuest = readIntAt(tableRecord, i);
    i += 4;
    int j;
    for(j = 0; j < questStates.length; j++) {
      questStates[j] = readIntAt(tableRecord, i);
      i += 4;
    }
    for(j = 0; j < cellStatesB.length; j++) {
      cellStatesB[j] = readIntAt(tableRecord, i);
      i += 4;
    }
    for(j = 0; j < goal1Count.length; j++) {
      goal1Count[j] = readIntAt(tableRecord, i);
      i += 4;
    }
    for(j = 0; j < goal2Count.length; j++) {
      goal2Count[j] = readIntAt(tableRecord, i);
      i += 4;
    }
    for(j = 0; j < goal3Count.length; j++) {
      goal3Count[j] = readIntAt(tableRecord, i);
      i += 4;
    }
    for(j = 0; j < goal4Count.length; j++) {
      goal4Count[j] = readIntAt(tableRecord, i);
      i += 4;
    }
    for(j = 0; j < questStartCoins.length; j++) {
      questStartCoins[j] = readIntAt(tableRecord, i);
      i += 4;
    }
    for(j = 0; j < questElapsed.length; j++) {
      questElapsed[j] = readIntAt(tableRecord, i);
      i += 4;
    }
  }

  /**
   * Nothing runs while flag is set, and the countdown runs only while allowInput is false.
   */
  private void updateTimer() {
    if(modalOpen)
      return;
    if(!allowInput) {
      autosaveCountdown--;
      // autosaveCountdown drops by one per call, so after a reset to 500 the save fires on the 500th call.
      // It fires sooner when requestSave has set saveRequested.
      if(saveRequested || autosaveCountdown <= 0) {
        if(activeQuest > 1)
          turnEnded = true;
        if(questStates[0] > 3) {
          // Setting autosaving first makes this settleAndStoreMap call skip its event-draining block and
          // go straight to the per-difficulty save.
          autosaving = true;
          settleAndStoreMap();
        }
        saveGame();
        saveRequested = false;
        autosaveCountdown = 500;
      }
    }
  }

  private static void requestSave() {
    // Only sets the flag, which makes the next updateTimer call save at once, whatever autosaveCountdown
    // holds.
    saveRequested = true;
  }

  public final void settleAndStoreMap() {
    if(!autosaving) {
      if(playMode == 4)
        applyPendingAction();
      GameCanvas self = this;
      // Events are read at eventReadIndex: eventActions gives the event type and eventUnits gives a unit
      // index, with -1 for none. Every event, including unknown types, is dequeued, so the loop
      // always advances.
      while(!isEventQueueEmpty()) {
        switch(eventActions[eventReadIndex]) {
          case 1:
            if((currentTarget = eventUnits[eventReadIndex]) != -1) {
              if(units[currentTarget].buildState.unitType == -1)
                removePlot(currentTarget);
              coinBalance += 10;
            }
            break;
          case 2:
            // The reward comes from cropTable row targetIndex, column 1, not from the unit at
            // currentTarget.
            if((currentTarget = eventUnits[eventReadIndex]) != -1)
              coinBalance += cropTable[chosenSeed][1];
            break;
          case 4:
            Unit u2;
            if((currentTarget = eventUnits[eventReadIndex]) == -1 || (u2 = units[currentTarget]) == null)
              break;
            if(u2.kind == 12) {
              coinBalance += 30;
              break;
            }
            if(u2.kind == 4)
              coinBalance += 90;
            break;
          default:
            break;
        }
        self.dequeueEvent();
      }
      autosaving = false;
    }
    // Difficulty 1 builds every section and packs them directly. Levels 2..5 go through saveState
    // with their own number, and any other value saves nothing.
    if(currentArea == 1) {
      buildSaveState();
      packEntryData();
      buildUnitSaveData();
      packTableData();
      packBuffers();
      storeSaveBuffers(1);
    } else if(currentArea == 2) {
      saveState(2);
      storeSaveBuffers(2);
    } else if(currentArea == 3) {
      saveState(3);
      storeSaveBuffers(3);
    } else if(currentArea == 4) {
      saveState(4);
      storeSaveBuffers(4);
    } else if(currentArea == 5) {
      saveState(5);
      storeSaveBuffers(5);
    }
  }

  private void saveState(int areaId) {
    // The parameter shadows the static mapBlocks field.
    int n = areaId;
    // Three ints occupy bytes 9..20 of queuedTypes.
    writeInt(saveHeader, 9, farmLevel);
    writeInt(saveHeader, 13, levelXp);
    writeInt(saveHeader, 17, coinBalance);
    // Each areaId n writes its flag byte at 51 + n and its 8-byte timestamp at 73 + 8 * (n -
    // 2). For example, n = 4 puts the flag at 55 and the timestamp at 89..96, so the four slots
    // never overlap.
    if(n == 2) {
      writeByte(saveHeader, 53, turnEnded ? (byte) 1 : (byte) 0);
      writeLong(saveHeader, 73, System.currentTimeMillis());
    } else if(n == 3) {
      writeByte(saveHeader, 54, turnEnded ? (byte) 1 : (byte) 0);
      writeLong(saveHeader, 81, System.currentTimeMillis());
    } else if(n == 4) {
      writeByte(saveHeader, 55, turnEnded ? (byte) 1 : (byte) 0);
      writeLong(saveHeader, 89, System.currentTimeMillis());
    } else if(n == 5) {
      writeByte(saveHeader, 56, turnEnded ? (byte) 1 : (byte) 0);
      writeLong(saveHeader, 97, System.currentTimeMillis());
    }
    // After the header fields are written, the remaining sections are rebuilt and then joined by
    // packBuffers.
    packEntryData();
    buildUnitSaveData();
    packTableData();
    packBuffers();
  }

  // Concatenates all save sections into unlockRecord, growing it when needed.
  private static void packBuffers() {
    int length = animalUnlocked.length + buildingUnlocked.length + treeUnlocked.length;
    // The total is the sum of all seven sections; for example, 10+20+30+5+5+40+10 gives 120 bytes.
    int totalLength = length + (seedNew.length + animalNew.length + buildingNew.length + treeNew.length);
    // The buffer is only replaced when it is too small, so it can be longer than the current data.
    // In that case bytes past the joined sections are left over from an earlier, larger pack.
    if(unlockRecord == null || unlockRecord.length < totalLength)
      unlockRecord = new byte[totalLength];
    int i = 0;
    // The copy order here fixes the packed layout: header, names, data, building flags, then the
    // three trailing sections.
    System.arraycopy(animalUnlocked, 0, unlockRecord, i, animalUnlocked.length);
    i += animalUnlocked.length;
    System.arraycopy(buildingUnlocked, 0, unlockRecord, i, buildingUnlocked.length);
    i += buildingUnlocked.length;
    System.arraycopy(treeUnlocked, 0, unlockRecord, i, treeUnlocked.length);
    i += treeUnlocked.length;
    System.arraycopy(seedNew, 0, unlockRecord, i, seedNew.length);
    i += seedNew.length;
    System.arraycopy(animalNew, 0, unlockRecord, i, animalNew.length);
    i += animalNew.length;
    System.arraycopy(buildingNew, 0, unlockRecord, i, buildingNew.length);
    i += buildingNew.length;
    System.arraycopy(treeNew, 0, unlockRecord, i, treeNew.length);
  }

  /*
   * Game state is serialized into byte arrays at fixed offsets with the writeByte, writeShort,
   * writeInt and writeLong helpers, and the results are kept in twelve in-memory slots. saveGame
   * concatenates every slot, each behind a four-byte length, and appends the unlock flags into one
   * record of a RecordStore. loadGame reverses this, splitting that record back into slots.
   * initRecordSlots must run before any slot is stored, because storeRecordSlot indexes saveRecords
   * directly. A separate single-record store holds only currentLanguage, written by saveLanguage and
   * read by loadLanguage.
   */
  /**
   * Besides painting and running as a thread, the class holds all game state in static fields, so
   * the serializers below need no instance.
   */
    /**
     * Writes activeQuest, every int of the cell and bonus arrays in fixed order, three counters,
     * then harvestCounts and slotCounts, four bytes each; any reader must use this same order.
     */
    private static void packTableData()
    {
        // Shift binds looser than addition, so this is (3 + rows + rows) * 4 + 1164; with 10 and 5
        // rows that is 18 * 4 + 1164 = 1236.
        int length = (3 + cropTable.length + animalTable.length << 2) + 1164;
        // A buffer that is already large enough is kept, so it may be longer than the data written
        // into it.
        if((tableRecord == null) || (length > tableRecord.length) ||
           (length > tableRecord.length + 100))
        {
            tableRecord = new byte[length];
        }
        // Running write offset, advanced by four after every int.
        int i = 0;
        writeInt(tableRecord, i, activeQuest);
        i += 4;
        for(int n = 0; n < questStates.length; n++)
        {
            writeInt(tableRecord, i, questStates[n]);
            i += 4;
        }
        for(int n = 0; n < cellStatesB.length; n++)
        {
            writeInt(tableRecord, i, cellStatesB[n]);
            i += 4;
        }
        for(int n = 0; n < goal1Count.length; n++)
        {
            writeInt(tableRecord, i, goal1Count[n]);
            i += 4;
        }
        for(int n = 0; n < goal2Count.length; n++)
        {
            writeInt(tableRecord, i, goal2Count[n]);
            i += 4;
        }
        for(int n = 0; n < goal3Count.length; n++)
        {
            writeInt(tableRecord, i, goal3Count[n]);
            i += 4;
        }
        for(int n = 0; n < goal4Count.length; n++)
        {
            writeInt(tableRecord, i, goal4Count[n]);
            i += 4;
        }
        for(int n = 0; n < questStartCoins.length; n++)
        {
            writeInt(tableRecord, i, questStartCoins[n]);
            i += 4;
        }
        for(int n = 0; n < questElapsed.length; n++)
        {
            writeInt(tableRecord, i, questElapsed[n]);
            i += 4;
        }
        writeInt(tableRecord, i, recordCount);
        i += 4;
        writeInt(tableRecord, i, coinBaseline);
        i += 4;
        writeInt(tableRecord, i, xpBaseline);
        i += 4;
        for(int n = 0; n < harvestCounts.length; n++)
        {
            writeInt(tableRecord, i, harvestCounts[n]);
            i += 4;
        }
        for(int n = 0; n < slotCounts.length; n++)
        {
            writeInt(tableRecord, i, slotCounts[n]);
            i += 4;
        }
    }

    /**
     * Serializes the queued effects in queue order, using resolveSlot to map each queue position
     * to its index in the parallel effect arrays.
     */
    private static void packEntryData()
    {
        // 3-byte header, then 12 bytes per queued entry
        int length = queueCount() * 12 + 3;
        // The buffer is reused only when it is big enough with at most 100 spare bytes; otherwise
        // it is replaced. Two entries need 2 * 12 + 3 = 27 bytes.
        if(storageRecord == null || storageRecord.length < length
           || storageRecord.length > length + 100)
        {
            storageRecord = new byte[length];
        }
        // The header is the total length as a short at offset 0 and storageCapacity as a byte at offset
        // 2.
        writeShort(storageRecord, 0, (short)length);
        writeByte(storageRecord, 2, (byte)storageCapacity);
        int i = 3;
        // queueTail() is called again on each pass, so the queue must not change between sizing
        // and writing.
        for(int n = 0; n < queueCount(); n++)
        {
            // Entry layout: X byte at +0, Y short at +1, life byte at +3, speed int at +4, alpha
            // int at +8. X and life are truncated to one byte and Y to two.
            writeByte(storageRecord, i, (byte)entryTypes[resolveSlot(n)]);
            writeShort(storageRecord, i+1, (short)entryIds[resolveSlot(n)]);
            writeByte(storageRecord, i+3, (byte)effectType[resolveSlot(n)]);
            writeInt(storageRecord, i+4, effectFrames[resolveSlot(n)]);
            writeInt(storageRecord, i+8, effectTimers[resolveSlot(n)]);
            i += 12;
        }
    }


    /**
     * Slots 2 to 5 map to bytes 53 to 56 of queuedTypes, and that byte is zeroed; any other slot
     * leaves queuedTypes alone. For slots 2 to 5, queuedTypes must already exist.
     */
    private static void clearStageFlags(int slot)
    {
        int index = -1;
        if(slot == 2) {
            index = 53;
        } else if(slot == 3) {
            index = 54;
        } else if(slot == 4) {
            index = 55;
        } else if(slot == 5) {
            index = 56;
        }
        if(index != -1) {
            writeByte(saveHeader, index, (byte)0);
        }
        // This check does not depend on slot, so turnEnded is cleared on every call while
        // currentArea is not 1.
        if(currentArea != 1) {
            turnEnded = false;
        }
    }

    private static void buildSeedBuffer()
    {
        // Allocated only when absent or of the wrong size; otherwise bytes 1 to 39 keep whatever
        // they held before.
        if(profileRecord == null || profileRecord.length != 40)
        {
            profileRecord = new byte[40];
        }
        writeByte(profileRecord, 0, farmerChoice);
    }

    private static void buildSaveState()
    {
        if(saveHeader == null || saveHeader.length != 234)
        {
            saveHeader = new byte[234];
        }
        // Bytes 0 to 7 hold the current time in milliseconds.
        writeLong(saveHeader, 0, System.currentTimeMillis());
        if(allowInput)
        {
            writeByte(saveHeader, 8, (byte)1);
        } else
        {
            writeByte(saveHeader, 8, (byte)0);
        }
        // The ints sit at 9, 13, 17, 21 and 25, and the four counters at 57 to 72; bytes 53 to 56
        // belong to clearStageFlags.
        writeInt(saveHeader, 9, farmLevel);
        writeInt(saveHeader, 13, levelXp);
        writeInt(saveHeader, 17, coinBalance);
        writeInt(saveHeader, 21, bonusScore);
        writeInt(saveHeader, 25, actionTimer);
        writeInt(saveHeader, 57, area2MapEntry);
        writeInt(saveHeader, 61, area3MapEntry);
        writeInt(saveHeader, 65, area4MapEntry);
        writeInt(saveHeader, 69, area5MapEntry);
        // Byte 35 says whether bytes 36 to 43 hold the cursor; when it is 0 those bytes are left
        // as they were.
        writeByte(saveHeader, 35, (byte)(selectPressed ? 1 : 0));
        if(selectPressed)
        {
            writeInt(saveHeader, 36, visitorTileX);
            writeInt(saveHeader, 40, visitorTileY);
        }
        // Boolean flags each take one byte at offsets 44 to 52, stored as 1 or 0.
        writeByte(saveHeader, 44, (byte)(firstAnimalPlaced ? 1 : 0));
        writeByte(saveHeader, 47, (byte)(firstBuildingPlaced ? 1 : 0));
        writeByte(saveHeader, 48, (byte)(showMinimap ? 1 : 0));
        writeByte(saveHeader, 45, (byte)(firstTreePlaced ? 1 : 0));
        writeByte(saveHeader, 46, (byte)(showInfo ? 1 : 0));
        writeByte(saveHeader, 49, (byte)(area2Locked ? 1 : 0));
        if (area3Locked)
        {
            writeByte(saveHeader, 50, (byte)1);
        } else
        {
            writeByte(saveHeader, 50, (byte)0);
        }
        if (area4Locked)
        {
            writeByte(saveHeader, 51, (byte)1);
        } else
        {
            writeByte(saveHeader, 51, (byte)0);
        }
        if (area5Locked)
        {
            writeByte(saveHeader, 52, (byte)1);
        } else
        {
            writeByte(saveHeader, 52, (byte)0);
        }
        // mapBlocks is at 105, followed by three ints at 106, 110 and 114.
        writeByte(saveHeader, 105, mapBlocks);
        writeInt(saveHeader, 106, seedGoalBits);
        writeInt(saveHeader, 110, animalGoalBits);
        writeInt(saveHeader, 114, treeGoalBits);
        // Achievements start at 118 in four-byte steps; 234 - 118 = 116 bytes leaves room for at
        // most 29 entries.
        for(int i = 0; i < achievements.length; i++)
        {
            writeInt(saveHeader, 118 + i * 4, achievements[i]);
        }
    }


    /**
     * Two passes over units: the first computes the exact blob size and the second writes it.
     * Every size rule in the first pass must mirror the bytes written in the second.
     */
    private static void buildUnitSaveData()
    {
        // The first two bytes hold the total blob length as a short.
        int length = 2;
        if(units != null)
        {
            for(int n = 0; n < units.length; n++)
            {
                if(units[n] != null)
                {
                    // Type-30 units are left out when currentArea is 1 and questGiverLeaving is set;
                    // the write pass skips the same units.
                    if(currentArea != 1 || units[n].kind != 30 || !questGiverLeaving)
                    {
                        // Sixteen-byte common header: kind, typeId as a short, status, then posX,
                        // posY and timer as ints. A lone kind-4 unit therefore gives 2 + 16 + 2 =
                        // 20 bytes.
                        length += 16;
                        if(units[n].type == 4)
                        {
                            length += 2;
                        } else
                            if(units[n].type == 3)
                            {
                                length += 14;
                            } else 
                            if(units[n].type == 2)
                            {
                                if(units[n].isWaiting())
                                {
                                    length += 42;
                                } else
                                {
                                    length += 18;
                                }
                            } else 
                            if(units[n].type == 1)
                            {
                                length += 18;
                                if(isShelterKind(units[n].kind) && units[n].hasFrames())
                                {
                                    // Reserves 17 bytes for each unit of entryCapacity.
                                    length += units[n].frames.count*17;
                                } else
                                if(isLinkedBuilding(units[n].kind))
                                {
                                    length += 2;
                                }
                            } else 
                            if(units[n].type == 6)
                            {
                                length += 18;
                            } else 
                            if(units[n].type == 9)
                            {
                                length += 2;
                            } else
                            if(units[n].type == 7)
                            {
                                length += 3;
                            }
                    }
                }
            }
        }
        unitRecord = new byte[length];
        writeShort(unitRecord, 0, (short)length);
        int i = 2;
        if(units != null)
        {
            for(int n = 0; n < units.length; n++)
            {
                if(units[n] == null)
                {
                    continue;
                }
                if(currentArea == 1 && units[n].kind == 30 && questGiverLeaving)
                {
                    continue;
                }
                // A unit of any other kind contributes neither a header nor a body, consistent
                // with the sizing pass adding nothing for it.
                if(units[n].type == 4 || units[n].type == 3 || units[n].type == 2 || units[n].type == 1 || units[n].type == 6 ||
                        units[n].type == 9 || units[n].type == 7)
                {
                    writeByte(unitRecord, i, units[n].type);
                    writeShort(unitRecord, i+1, (short)units[n].kind);
                    writeByte(unitRecord, i+3, units[n].flags);
                    writeInt(unitRecord, i+4, units[n].state);
                    writeInt(unitRecord, i+8, units[n].y);
                    writeInt(unitRecord, i+12, units[n].questIndex);
                    i += 16;
                }
                if(units[n].type == 4)
                {
                    writeByte(unitRecord, i, (byte)units[n].tileX);
                    writeByte(unitRecord, i+1, (byte)units[n].tileY);
                    i += 2;
                } else
                if(units[n].type == 3)
                {
                    writeByte(unitRecord, i, (byte)units[n].buildState.unitType);
                    writeByte(unitRecord, i+1, units[n].buildState.stage);
                    writeByte(unitRecord, i+2, (byte)units[n].buildState.progress);
                    writeByte(unitRecord, i+3, units[n].buildState.active ? (byte)1 : (byte)0);
                    writeLong(unitRecord, i+4, units[n].buildState.timer);
                    writeByte(unitRecord, i+12, (byte)units[n].tileX);
                    writeByte(unitRecord, i+13, (byte)units[n].tileY);
                    i += 14;
                } else
                if(units[n].type == 2)
                {
                    // Kind 2 layout: subKind at +0, variant at +1, quality at +2, pressTime as a
                    // long at +3, grid at +11 and +12, amount as an int at +13, and enabled at
                    // +17. The six slot ints at +18 to +41 are optional.
                    writeByte(unitRecord, i+1, (byte)units[n].slot.level);
                    writeByte(unitRecord, i, (byte)units[n].subKind);
                    writeByte(unitRecord, i+2, (byte)units[n].slot.stage);
                    writeLong(unitRecord, i+3, units[n].slot.timestamp);
                    writeByte(unitRecord, i+11, (byte)units[n].tileX);
                    writeByte(unitRecord, i+12, (byte)units[n].tileY);
                    writeInt(unitRecord, i+13, units[n].mode);
                    if(units[n].slot.paused)
                    {
                        writeByte(unitRecord, i+17, (byte)1);
                    } else
                    {
                        writeByte(unitRecord, i+17, (byte)0);
                    }
                    // hasSlots must return the same value here as during sizing, or the offsets
                    // drift.
                    if(units[n].isWaiting())
                    {
                        writeInt(unitRecord, i+18, units[n].slot.roamArea[0]);
                        writeInt(unitRecord, i+22, units[n].slot.roamArea[1]);
                        writeInt(unitRecord, i+26, units[n].slot.roamArea[2]);
                        writeInt(unitRecord, i+30, units[n].slot.roamArea[3]);
                        writeInt(unitRecord, i+34, units[n].slot.roamArea[4]);
                        writeInt(unitRecord, i+38, units[n].slot.roamArea[5]);
                        i += 42;
                    } else
                    {
                        i += 18;
                    }
                } else
                if(units[n].type == 1)
                {
                    // Kind 1 layout: grid, level, entryCapacity, lastTime as a long at +4,
                    // destination at +12 and +13, and getTotal as an int at +14, giving 18 bytes
                    // in all.
                    writeByte(unitRecord, i, (byte)units[n].tileX);
                    writeByte(unitRecord, i+1, (byte)units[n].tileY);
                    writeByte(unitRecord, i+2, (byte)units[n].frames.facing);
                    writeByte(unitRecord, i+3, (byte)units[n].frames.count);
                    writeLong(unitRecord, i+4, units[n].frames.timestamp);
                    writeByte(unitRecord, i+12, (byte)units[n].mode);
                    writeByte(unitRecord, i+13, (byte)units[n].frames.status);
                    writeInt(unitRecord, i+14, units[n].getFrameState());
                    i += 14; i += 4;
                    if(isShelterKind(units[n].kind))
                    {
                        if(units[n].hasFrames())
                        {
                            for(int j = 0; j < units[n].frames.storedUnits.length; j++)
                            {
                                // Only entries whose first element is 1 are written, 17 bytes
                                // each: an int, a byte, an int and the entry's long time.
                                if(units[n].frames.storedUnits[j][0] == 1)
                                {
                                    writeInt(unitRecord, i, units[n].frames.storedUnits[j][1]);
                                    writeByte(unitRecord, i+4, (byte)units[n].frames.storedUnits[j][2]);
                                    writeInt(unitRecord, i+5, units[n].frames.storedUnits[j][3]);
                                    writeLong(unitRecord, i+9, units[n].frames.storedTimes[j]);
                                    i += 17;
                                }
                            }
                        }
                    } else
                    if(isLinkedBuilding(units[n].kind))
                    {
                        // Two bytes, the mapped code and its variant, written only for non-special
                        // types, as in the sizing pass.
                        writeByte(unitRecord, i, (byte)units[n].getRank());
                        writeByte(unitRecord, i+1, (byte)units[n].getPosition());
                        i += 2;
                    }
                } else
                if(units[n].type == 6)
                {
                    // Kind 6 layout: grid, tier at +2, price as an int at +3, stock at +7, six
                    // flag bytes at +8 to +13, and amount as an int at +14, giving 18 bytes.
                    writeByte(unitRecord, i, (byte)units[n].tileX);
                    writeByte(unitRecord, i+1, (byte)units[n].tileY);
                    writeByte(unitRecord, i+2, (byte)units[n].treeCycle.state);
                    writeInt(unitRecord, i+3, units[n].treeCycle.timer);
                    writeByte(unitRecord, i+7, (byte)units[n].treeCycle.rounds);
                    writeInt(unitRecord, i+14, units[n].mode);
                    if(units[n].treeCycle.open)
                    {
                        writeByte(unitRecord, i+8, (byte)1);
                    } else
                    {
                        writeByte(unitRecord, i+8, (byte)0);
                    }
                    if(units[n].treeCycle.boosted)
                    {
                        writeByte(unitRecord, i+9, (byte)1);
                    } else
                    {
                        writeByte(unitRecord, i+9, (byte)0);
                    }
                    if(units[n].treeCycle.halved)
                    {
                        writeByte(unitRecord, i+10, (byte)1);
                    } else
                    {
                        writeByte(unitRecord, i+10, (byte)0);
                    }
                    if(units[n].treeCycle.nullified)
                    {
                        writeByte(unitRecord, i+11, (byte)1);
                    } else
                    {
                        writeByte(unitRecord, i+11, (byte)0);
                    }
                    if(units[n].treeCycle.finished)
                    {
                        writeByte(unitRecord, i+12, (byte)1);
                    } else
                    {
                        writeByte(unitRecord, i+12, (byte)0);
                    }
                    if(units[n].treeCycle.paused)
                    {
                        writeByte(unitRecord, i+13, (byte)1);
                    } else
                    {
                        writeByte(unitRecord, i+13, (byte)0);
                    }
                    i += 14; i += 4;
                } else
                if(units[n].type == 9)
                {
                    // Kind 9 stores only its grid cell, and kind 7 below adds a level byte.
                    writeByte(unitRecord, i, (byte)units[n].tileX);
                    writeByte(unitRecord, i+1, (byte)units[n].tileY);
                    i += 2*1;
                } else
                if(units[n].type == 7)
                {
                    writeByte(unitRecord, i, (byte)units[n].tileX);
                    writeByte(unitRecord, i+1, (byte)units[n].tileY);
                    writeByte(unitRecord, i+2, (byte)units[n].facingState.side);
                    i += 2*1 + 1;
                }
            }
        }
    }

    /**
     * slot runs from 1 to 12 and maps to saveRecords[slot - 1]. The data is copied, so the caller may
     * keep reusing its own buffer, such as queuedTypes. A slot array of the same length is
     * overwritten in place; otherwise it is replaced.
     */
    private static void storeRecordSlot(int slot, byte[] data)
    {
        if(saveRecords[slot - 1] == null ||
           saveRecords[slot - 1].length != data.length)
        {
            saveRecords[slot - 1] = null;
            byte[] s = new byte[data.length];
            System.arraycopy(data, 0, s, 0, data.length);
            saveRecords[slot - 1] = s;
        } else
        {
            System.arraycopy(data, 0, saveRecords[slot - 1], 0, data.length);
        }
    }

    private static void initRecordSlots()
    {
        // Drops every slot's contents, so a load that fails or finds no save leaves all slots
        // null.
        saveRecords = new byte[12][];
        recordsReady = true;
        saveExists = false;
    }

    /**
     * Reads currentLanguage from record 1 only when the store holds exactly one record. Every path
     * shown returns false, so the result shows only in currentLanguage.
     */
    private static boolean loadLanguage()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("savedLang", true);
            if(rs == null)
            {
                return false;
            }
            int len = rs.getNumRecords();
            if(len == 1) {
                byte[] buff = rs.getRecord(1);
                // The byte is signed, so a stored value from 128 to 255 comes back negative.
                currentLanguage = buff[0];
                rs.closeRecordStore();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    private static void saveLanguage()
    {
        try
        {
            byte[] buf = new byte[1];
            buf[0] = (byte)currentLanguage;
            RecordStore rs = RecordStore.openRecordStore("savedLang", true);
            // Creating an empty first record gives setRecord(1, ...) a target in a new store,
            // since the first record added gets ID 1.
            if(rs.getNumRecords() < 1)
            {
                rs.addRecord(null, 0, 0);
            }
            rs.setRecord(1, buf, 0, buf.length);
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private static boolean loadGame()
    {
        initRecordSlots();
        try
        {
            RecordStore rs = RecordStore.openRecordStore("szFarmTycoon", true);
            int len = rs.getNumRecords();
            // Anything other than exactly one record counts as no save, and every slot stays null.
            if(len != 1)
            {
                return false;
            }
            byte[] buff = rs.getRecord(1);

            // 12 slots, each a little-endian length followed by its bytes
            int index = 0;
            for(int i = 0; i < 12; i++)
            {
                // Little-endian length: bytes 0x10, 0x01, 0, 0 give 16 + 256 = 272.
                int l = (buff[index++] & 255) | ((buff[index++] & 255) << 8) | ((buff[index++] & 255) << 16) | ((buff[index++] & 255) << 24);
                // A zero length restores the slot as null, matching the four zero bytes saveGame
                // writes for a null slot.
                if(l != 0)
                {
                    byte[] s = new byte[l];
                    System.arraycopy(buff, index, s, 0, l);
                    index += l;
                    saveRecords[i] = s;
                } else {
                    saveRecords[i] = null;
                }
            }

            // The unlock flags follow the last slot byte for byte.
            for(int i = 0; i < badgeSeen.length; i++) {
                badgeSeen[i] = buff[index++];
            }

            rs.closeRecordStore();
            // saveExists records whether the stored record was longer than 50 bytes; saveGame
            // reads it.
            if(buff.length > 50) {
                saveExists = true;
            } else {
                saveExists = false;
            }
            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    public static void saveGame()
    {
        // deleteSaveData runs first whenever the last load found no record longer than 50 bytes.
        if(!saveExists)
        {
            deleteSaveData();
        }
        // Each slot costs four length bytes plus its contents. Slots of 234 and 20 bytes, ten
        // nulls and 5 flags give 48 + 254 + 5 = 307 bytes.
        int len = 0;
        for(int i = 0; i < 12; i++)
        {
            if(saveRecords[i] != null)
            {
                len += saveRecords[i].length;
            }
            len += 4;
        }
        byte[] buff = new byte[len + badgeSeen.length];
        int index = 0;
        // i advances inside the body when the slot is fetched.
        for(int i = 0; i < 12;)
        {
            byte[] s = saveRecords[i++];
            if(s != null)
            {
                int l = s.length;
                // The length is written low byte first, the order loadGame reassembles.
                buff[index++] = (byte)l;
                buff[index++] = (byte)(l >>> 8);
                buff[index++] = (byte)(l >>> 16);
                buff[index++] = (byte)(l >>> 24);
                System.arraycopy(s, 0, buff, index, l);
                index += l;
            } else {
                buff[index++] = 0;
                buff[index++] = 0;
                buff[index++] = 0;
                buff[index++] = 0;
            }
        }

        for(int i = 0; i < badgeSeen.length; i++) {
            buff[index++] = badgeSeen[i];
        }
        try
        {
            RecordStore rs = RecordStore.openRecordStore("szFarmTycoon", true);
            // The store always ends up holding a single record, which loadGame requires, and
            // record 1 is overwritten in place.
            if(rs.getNumRecords() < 1)
            {
                rs.addRecord(null, 0, 0);
            }
            rs.setRecord(1, buff, 0, buff.length);
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

  /*
   * Holds the game canvas's shared static state and the menu logic that works on it. Stage numbers 0
   * to 5 pick which byte buffers are copied out of saveRecords into working fields, and storeSaveBuffers
   * writes the same buffers back to numbered record slots. Menu screens are chosen by setScreen,
   * which sets menuScreen and, only during gameState 6, builds the lists that paintMenu later draws.
   * Each menu element is placed through coordData, and checkHit/hitTest compare one of two pointer
   * positions against its bounds. A small nesting counter suppresses highlighting while a nested
   * action is pending.
   */
  /**
   * All fields are static, so every instance and every thread started through run shares one copy of
   * the menu and stage state.
   */
    /**
     * Acts only when both recordsReady and saveExists are set, and saveExists is set by
     * storeSaveBuffers for stages 1 to 5; every path returns false.
     */
    private static boolean restoreSaveBuffers(int stage) {
        if (recordsReady && saveExists) {
            if (stage == 0) {
                GameCanvas.profileRecord = saveRecords[0];
            } else if (stage == 1) {
                GameCanvas.profileRecord = saveRecords[0];
                GameCanvas.saveHeader = saveRecords[1];
                GameCanvas.storageRecord = saveRecords[2];
                GameCanvas.unitRecord = saveRecords[4];
                tableRecord = saveRecords[5];
                GameCanvas.unlockRecord = saveRecords[6];
            } else if (stage == 2) {
                GameCanvas.saveHeader = saveRecords[1];
                GameCanvas.storageRecord = saveRecords[2];
                tableRecord = saveRecords[5];
                GameCanvas.unlockRecord = saveRecords[6];
                turnEnded = hasSlotData(2);
                if (turnEnded) GameCanvas.unitRecord = saveRecords[8];
            } else if (stage == 3) {
                GameCanvas.saveHeader = saveRecords[1];
                GameCanvas.storageRecord = saveRecords[2];
                tableRecord = saveRecords[5];
                GameCanvas.unlockRecord = saveRecords[6];
                turnEnded = hasSlotData(3);
                if (turnEnded) GameCanvas.unitRecord = saveRecords[9];
            } else if (stage == 4) {
                GameCanvas.saveHeader = saveRecords[1];
                GameCanvas.storageRecord = saveRecords[2];
                tableRecord = saveRecords[5];
                GameCanvas.unlockRecord = saveRecords[6];
                turnEnded = hasSlotData(4);
                if (turnEnded) GameCanvas.unitRecord = saveRecords[10];
            } else if (stage == 5) {
                GameCanvas.saveHeader = saveRecords[1];
                GameCanvas.storageRecord = saveRecords[2];
                tableRecord = saveRecords[5];
                GameCanvas.unlockRecord = saveRecords[6];
                turnEnded = hasSlotData(5);
                if (turnEnded) GameCanvas.unitRecord = saveRecords[11];
            }
            return false;
        }
        return false;
    }

    /**
     * Writes buffers to record slots, creating the slot table first if saveRecords is still null. For
     * stages 0 and 1 each slot number is one above the saveRecords index that restoreSaveBuffers reads,
     * e.g. queuedTypes comes from index 1 and goes to slot 2.
     */
    private static void storeSaveBuffers(int stage) {
        if (saveRecords == null) initRecordSlots();
        if (stage == 0) {
            storeRecordSlot(1, GameCanvas.profileRecord);
        } else if (stage == 1) {
            storeRecordSlot(1, GameCanvas.profileRecord);
            storeRecordSlot(2, GameCanvas.saveHeader);
            storeRecordSlot(3, GameCanvas.storageRecord);
            storeRecordSlot(5, GameCanvas.unitRecord);
            storeRecordSlot(6, tableRecord);
            storeRecordSlot(7, GameCanvas.unlockRecord);
            saveExists = true;
        } else if (stage == 2) {
            storeRecordSlot(2, GameCanvas.saveHeader);
            storeRecordSlot(3, GameCanvas.storageRecord);
            storeRecordSlot(6, tableRecord);
            storeRecordSlot(7, GameCanvas.unlockRecord);
            storeRecordSlot(9, GameCanvas.unitRecord);
            saveExists = true;
        } else if (stage == 3) {
            storeRecordSlot(2, GameCanvas.saveHeader);
            storeRecordSlot(3, GameCanvas.storageRecord);
            storeRecordSlot(6, tableRecord);
            storeRecordSlot(7, GameCanvas.unlockRecord);
            storeRecordSlot(10, GameCanvas.unitRecord);
            saveExists = true;
        } else if (stage == 4) {
            storeRecordSlot(2, GameCanvas.saveHeader);
            storeRecordSlot(3, GameCanvas.storageRecord);
            storeRecordSlot(6, tableRecord);
            storeRecordSlot(7, GameCanvas.unlockRecord);
            storeRecordSlot(11, GameCanvas.unitRecord);
            saveExists = true;
        } else if (stage == 5) {
            storeRecordSlot(2, GameCanvas.saveHeader);
            storeRecordSlot(3, GameCanvas.storageRecord);
            storeRecordSlot(6, tableRecord);
            storeRecordSlot(7, GameCanvas.unlockRecord);
            storeRecordSlot(12, GameCanvas.unitRecord);
            saveExists = true;
        }
    }

    /**
     * initRecordSlots runs before the delete; a failure such as the store not existing or still
     * being open is printed and swallowed, so callers cannot tell whether deletion happened.
     */
    private static void deleteSaveData() {
        initRecordSlots();
        try {
            RecordStore.deleteRecordStore("szFarmTycoon");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The size argument is only stored in currentArea; the grid always uses 12 cells. For example,
     * with cellWidth 10 and cellHeight 8: mapRight = 280, mapBottom = 256, mapOriginY = 80 + 6 * 8 = 128,
     * endX = 200, bottomY = 176, mapSize = 48.
     */
    private static void initMapLayout(int size) {
        currentArea = size;
        mapBlocks = 12;
        mapRight = 160 + cellWidth * mapBlocks;
        mapBottom = 160 + cellHeight * mapBlocks;
        mapOriginX = 80;
        mapOriginY = 80 + (mapBlocks >> 1) * cellHeight;
        endX = 80 + mapBlocks * cellWidth;
        bottomY = 80 + mapBlocks * cellHeight;
        mapSize = mapBlocks << 2;
        // Holds two points, the left anchor and the right end, both at the mid-height mapOriginY.
        mapDiamond = new int[]{mapOriginX, mapOriginY, endX, mapOriginY};
    }

    /**
     * Slots 2 to 5 map to the four counters; any other slot changes nothing, yet buildSaveState
     * still runs.
     */
    private static void setSlotValue(int slot, int value) {
        switch(slot) {
        case 2:
            area2MapEntry = value;
            break;
        case 3:
            area3MapEntry = value;
            break;
        case 4:
            area4MapEntry = value;
            break;
        case 5:
            area5MapEntry = value;
        }

        buildSaveState();
    }

    /**
     * Starts at index 1, so units[0] is kept while every later entry is cleared.
     */
    private static void clearUnits() {
        for(int i = 1; i < units.length; ++i) {
            units[i] = null;
        }

    }

    // Logs the link through a stack trace, then asks the platform to open it.
    private static void openUrl(String url) {
        try {
            throw new Exception("link = " + url);
        } catch (Exception e) {
            e.printStackTrace();
            // A null or empty link skips the platform request; a failed request is ignored, so the
            // caller gets no signal.
            if (url != null && url.length() >= 1) {
                String link = url;

                try {
                    GloftFARM.instance.platformRequest(link);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Only counts down while nesting is active and has no floor, so a second call after beginNest
     * takes nestCount to -1, which makes both isNestPending and isTopLevel false.
     */
    private static void decrementNest() {
        if (nestActive) {
            --nestCount;
        }

    }

    /**
     * Typical order: beginNest, then decrementNest once, after which isTopLevel is true until
     * endNest clears both fields.
     */
    private static void beginNest() {
        nestActive = true;
        nestCount = 1;
    }

    private static void endNest() {
        nestActive = false;
        nestCount = 0;
    }

    /**
     * True from beginNest until the first decrementNest; paintMenu uses it to switch off item
     * highlighting meanwhile.
     */
    private static boolean isNestPending() {
        return nestCount > 0 && nestActive;
    }

    private static boolean isTopLevel() {
        return nestCount == 0 && nestActive;
    }

    /**
     * Scans rows from..to inclusive and returns the first hit relative to from, e.g. from 2 with a
     * hit at row 4 gives 2; -1 when none hit.
     */
    private static int findFirstHit(int col, int from, int to) {
        for(int row = from; row <= to; ++row) {
            if (checkHit(col, row)) {
                return row - from;
            }
        }

        return -1;
    }

    /**
     * Same scan as findFirstHit but returns the absolute row, so the same hit at row 4 gives 4.
     */
    private static int findHitIndex(int col, int from, int to) {
        for(int row = from; row <= to; ++row) {
            if (checkHit(col, row)) {
                return row;
            }
        }

        return -1;
    }

    // Computes the element's bounds into hitRect and tests the active pointer against them.
    private static boolean checkHit(int col, int row) {
        int[] rect = hitRect;
        int zeroValue = 0;
        int rowIndex = row;
        int colIndex = col;
        int[] hits = rect;
        short[] cell = coordData[colIndex][rowIndex];
        short kind = cell[5];
        short extra = cell[6];
        short flags = cell[7];
        Sprite spriteRef;
        if ((spriteRef = sprites[kind]) != null) {
            // Non-negative flags go through the flagged-rect query with the 0x200 and 0x400 bits
            // cleared by the mask -1537.
            if (flags >= 0) {
                spriteRef.getFlaggedRect(hits, flags & -1537, extra, cell[2], cell[3], 0);
            } else {
                spriteRef.getFrameRect(hits, extra, cell[2], cell[3], 0);
                // Rows 4 and 5 are the scroll arrows drawn by paintMenu; their bounds grow by 10
                // pixels on every side to give a larger touch target.
                if (rowIndex == 4 || rowIndex == 5 || rowIndex == 4 || rowIndex == 5 || rowIndex == 4 || rowIndex == 5) {
                    hitRect[0] -= 10;
                    hitRect[1] -= 10;
                    hitRect[2] += 10;
                    hitRect[3] += 10;
                }
            }
        }

        // The touchDown pointer position takes precedence over the adsAvailable one; with neither set
        // nothing can be hit.
        if (touchDown) {
            return isInRect(touchX, touchY, hitRect[0], hitRect[1], hitRect[2], hitRect[3]);
        } else if (touchReleased) {
            return isInRect(releaseX, releaseY, hitRect[0], hitRect[1], hitRect[2], hitRect[3]);
        } else {
            return false;
        }
    }

    /**
     * Same pointer selection as checkHit, but against explicit bounds instead of a coordData
     * element.
     */
    private static boolean hitTest(int x1, int y1, int x2, int y2) {
        if (touchDown) {
            return isInRect(touchX, touchY, x1, y1, x2, y2);
        } else if (touchReleased) {
            return isInRect(releaseX, releaseY, x1, y1, x2, y2);
        } else {
            return false;
        }
    }

    /**
     * Draws the screen chosen by menuScreen, first laying three backdrop frames under every state
     * except 5.
     */
    private void paintMenu() {
        if (backScreen != null && menuScreen != 5) {
            backScreen.drawFrame(graphics, 0, 100, 100, 0);
            backScreen.drawFrame(GameCanvas.graphics, 1, 100, 100, 0);
            backScreen.drawFrame(graphics, 4, 150, 225, 0);
        }

        switch(menuScreen) {
        case 0:
            // Shows a four-entry window of mainRowTextIds starting at mainMenuScroll; entries 16 and 76 use the
            // style-2 text variant and 16 also draws moreGamesIcon aligned to the row.
            for(int i = 0; i < 4; ++i) {
                if (mainRowTextIds[i + mainMenuScroll] == 16) {
                    drawElement(lookupText(mainRowTextIds[i + mainMenuScroll], 0), 0, i, pressedRow == mainMenuScroll + i, 2);
                    GameCanvas.drawImageSafe(graphics, moreGamesIcon, 230 - coordData[0][i][3], 10 + coordData[0][i][2] + sprites[73].getFrameHeight(0) - (moreGamesIcon.getHeight() >> 1), 20);
                } else if (mainRowTextIds[i + mainMenuScroll] == 76) {
                    drawElement(lookupText(mainRowTextIds[i + mainMenuScroll], 0), 0, i, pressedRow == mainMenuScroll + i, 2);
                } else if (mainRowTextIds[i + mainMenuScroll] == 81) {
                    drawElement(lookupText(mainRowTextIds[i + mainMenuScroll], 0), 0, i, pressedRow == mainMenuScroll + i);
                    // For entry 81, two extra sprite entries are added while badgeSeen[0] is 0,
                    // shifted by the row's offset from row 2.
                    if (badgeSeen[0] == 0) {
                        int offset = coordData[0][i][3] - coordData[0][2][3];
                        drawElement(GameCanvas.graphics, lookupText(83, 0), 0, 8, false, 0, offset, 0);
                        drawElement(GameCanvas.graphics, null, 0, 9, false, 0, offset, 0);
                    }
                } else {
                    drawElement(lookupText(mainRowTextIds[i + mainMenuScroll], 0), 0, i, pressedRow == mainMenuScroll + i);
                }
            }

            // The down arrow appears only while entries remain below the window, e.g. with mainRowCount 6
            // it shows for mainMenuScroll 0 and 1; it lights while the pointer is over it.
            if (mainMenuScroll < mainRowCount - 4) {
                drawElement(0, 4, checkHit(0, 4));
            }

            if (mainMenuScroll > 0) {
                drawElement(0, 5, checkHit(0, 5));
            }
            break;
        case 1:
            if (backScreen != null) {
                backScreen.drawFrame(graphics, 0, 100, 100, 0);
            }

            // Rows light only when choice matches and no nested action is pending.
            drawElement(lookupText(78, 0), 6, 0, pressedRow == 10 && !isNestPending());
            drawElement(lookupText(79, 0), 6, 1, pressedRow == 11 && !isNestPending());
            drawElement(6, 2, pressedRow == 12 && !isNestPending());
            drawLabel(lookupText(80, 0), 6, 3);
            break;
        case 2:
        case 7:
        case 9:
            if (backScreen != null) {
                backScreen.drawFrame(graphics, 0, 100, 100, 0);
            }

            drawElement(lookupText(1, 0), 6, 0, pressedRow == 10 && !isNestPending());
            drawElement(lookupText(2, 0), 6, 1, pressedRow == 11 && !isNestPending());
            // State 7 draws over rows 0 and 1 with different texts when moreGamesEnabled is set, otherwise
            // adds a centred text in row 3.
            if (menuScreen == 7) {
                if (moreGamesEnabled) {
                    drawElement(lookupText(16, 0), 6, 0, pressedRow == 10 && !isNestPending(), 2);
                    drawElement(lookupText(15, 0), 6, 1, pressedRow == 11 && !isNestPending());
                } else {
                    drawLabel(lookupText(20, 0), 6, 3);
                }

                drawElement(6, 2, pressedRow == 12 && !isNestPending());
            } else if (menuScreen == 2) {
                drawLabel(lookupText(19, 0), 6, 3);
            } else if (menuScreen == 9) {
                System.out.println("______________________((((((((99999999999999999");
                drawLabel(lookupText(32, 0), 6, 3);
                drawElement(6, 2, pressedRow == 12 && !isNestPending());
            }
            break;
        case 3:
            if (backScreen != null) {
                backScreen.drawFrame(graphics, 0, 100, 100, 0);
            }

            for(int i = 0; i < 4; ++i) {
                // Entries 27 and 28 append text 23 or 24 depending on soundOn or musicOn;
                // highlighting here follows pressedItem rather than choice.
                if (menuTextIds[menuScrollRow + i] == 27) {
                    drawElement(lookupText(menuTextIds[menuScrollRow + i], 0) + " " + (soundOn ? lookupText(23, 0) : lookupText(24, 0)), 16, i, pressedItem == menuScrollRow + i && !isNestPending());
                } else if (menuTextIds[menuScrollRow + i] == 28) {
                    drawElement(lookupText(menuTextIds[menuScrollRow + i], 0) + " " + (musicOn ? lookupText(23, 0) : lookupText(24, 0)), 16, i, pressedItem == menuScrollRow + i && !isNestPending());
                } else {
                    drawElement(lookupText(menuTextIds[menuScrollRow + i], 0), 16, i, pressedItem == menuScrollRow + i && !isNestPending());
                }
            }

            // Arrows work like state 0: down while menuScrollRow < menuRowCount - 4, up once
            // menuScrollRow > 0.
            if (menuScrollRow < menuRowCount - 4) {
                drawElement(16, 4, checkHit(16, 4));
            }

            if (menuScrollRow > 0) {
                drawElement(16, 5, checkHit(16, 5));
            }

            drawElement(16, 6, pressedRow == 6 && !isNestPending());
            break;
        case 4:
            graphics.setColor(34816);
            fillRectMirrored(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            drawElement(22, 0);
            drawLabel(lookupText(81, 0), 22, 18);
            drawLabel(lookupText(82, 0), 22, 24);
            drawLabel(null, 22, 23);
            // The extra sprite and text in row 25 and 26 appear only while badgeSeen[1] is 0.
            if (badgeSeen[1] == 0) {
                drawElement(22, 25);
                drawLabel(lookupText(84, 0), 22, 26);
            }

            drawElement(0, 7, pressedRow == 7);
            break;
        case 5:
            if (backScreen != null) {
                backScreen.drawFrame(graphics, 0, 100, 100, 0);
            }

            drawElement(22, 0);
            drawLabel(lookupText(13, 0), 22, 18);
            // Texts come in pairs per level from 2265: level 1 uses 2265 and 2266, level 2 uses
            // 2267 and 2268, level 3 uses 2269 and 2270.
            drawLabel(lookupText(2265 + (helpPage - 1 << 1), 2), 22, 19);
            drawLabel(lookupText(2266 + (helpPage - 1 << 1), 2), 22, 17);
            drawLabel(helpPage + "/" + 3, 22, 16);
            // The left arrow is hidden at level 1 and the right arrow at level 3, keeping
            // helpPage within 1..3 as setScreen starts it at 1.
            if (helpPage > 1) {
                drawElement(22, 21, pressedRow == 21);
            }

            if (helpPage < 3) {
                drawElement(22, 20, pressedRow == 20);
            }

            drawElement(22, 22, pressedRow == 22);
            ++messageFrames;
            break;
        case 6:
        default:
            break;
        case 8:
            graphics.setColor(34816);
            fillRectMirrored(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            // Uses mainFont directly, so loadMainFont must have run before this screen is
            // painted.
            mainFont.setVariant(0);
            mainFont.drawString(graphics, lookupText(14, 0), SCREEN_WIDTH >> 1, 7, 1, true);
            drawLabel(titleText, 0, 6);
            drawElement(0, 7, pressedRow == 7);
            break;
        case 10:
            if (backScreen != null) {
                backScreen.drawFrame(graphics, 0, 100, 100, 0);
            }

            // Four-entry window into languageTextIds from languageScroll, with arrows shown under the
            // same rule as state 0 using languageCount as the entry count.
            for(int i = 0; i < 4; ++i) {
                drawElement(lookupText(languageTextIds[i + languageScroll], 0), 1, i, pressedRow == languageScroll + i);
            }

            if (languageScroll < languageCount - 4) {
                drawElement(1, 4, checkHit(1, 4));
            }

            if (languageScroll > 0) {
                drawElement(1, 5, checkHit(1, 5));
            }

            drawElement(1, 6, checkHit(1, 6) && !isNestPending());
        }

    }

    /**
     * menuScreen always changes, but the per-screen setup below runs only while gameState is 6.
     */
    private static void setScreen(int state) {
        menuScreen = state;
        if (gameState == 6) {
            switch(menuScreen) {
            case 3:
                pressedItem = -1;
                menuScrollRow = 0;
                // Six entries, but when continueShown is 0 or less menuRowCount becomes 5, so entry
                // 31 is never shown and the list scrolls at most one step.
                menuTextIds = new int[6];
                menuTextIds[0] = 27;
                menuTextIds[1] = 28;
                menuTextIds[2] = 13;
                menuTextIds[3] = 14;
                menuTextIds[4] = 85;
                menuTextIds[5] = 31;
                menuRowCount = menuTextIds.length;
                if (continueShown <= 0) {
                    --menuRowCount;
                }
                break;
            case 5:
                helpPage = 1;
                messageFrames = 8;
                break;
            case 8:
                titleText = lookupText(29, 0);
                String version = null;

                try {
                    version = GloftFARM.instance.getAppProperty("MIDlet-Version");
                } catch (Exception e) {
                }

                // A missing or empty version property falls back to "0.0.1" before it is merged
                // into text 29.
                if (version == null || version.length() == 0) {
                    version = new String("0.0.1");
                }

                titleText = formatString(titleText, version);
                subtitleText = lookupText(30, 0);
                titleText = titleText + subtitleText;
                // The about text is rebuilt each time, so the shared buffer and scroll position
                // are cleared before mainFont switches mode.
                textBuffer.delete(0, textBuffer.length());
                resetScroll();
                mainFont.setLineGap(4);
                break;
            case 10:
                loadLanguage(currentLanguage);
                break;
            default:
                break;
            }
        }

    }

    /**
     * Loads the HUD sprite first and then gives it the character map from section 1; text drawing
     * through mainFont depends on both.
     */
    private static void loadMainFont() {
        mainFont = loadSprite(0);
        mainFont.setCharMap((short[])(readSection(1)));
    }

  /*
   * Draws a building status panel, keeps a growable queue of pending map events, draws the paged
   * menu screens and runs a two-stage command selection over a fixed list of effect entries. All
   * state is static and shared. The event queue is four parallel int arrays used as one ring buffer:
   * eventReadIndex is the oldest slot and eventWriteIndex is the next free one. The effect list is five
   * parallel arrays of 50 slots, filled from slot 0 up to entryEnd. updateStorage reads a hit into
   * pressedEntryRow, waits for a nest counter to reach top level, and then acts on the selected slot
   * through storageCommand.
   */
    /**
     * Only runs when activeQuest is set and questStates marks it as type 4. It then branches on
     * column 23 of questTable (1, 2 or 3). A value of 9 in column 24 suppresses the main stock
     * display.
     */
    private static void drawQuestProgress() {
        if (activeQuest != -1 && questStates[activeQuest] == 4) {
            if (questTable[activeQuest][23] == 1 && questTable[activeQuest][61] != 2) {
                if (questTable[activeQuest][24] != -1 && questTable[activeQuest][25] != -1) {
                    if (questTable[activeQuest][24] == 9) {
                        return;
                    }

                    // Caps the shown stock at the limit in column 27. For example, goal1Count of
                    // 15 with a limit of 10 is drawn as "10/10".
                    int stock = goal1Count[activeQuest] > questTable[activeQuest][27] ? questTable[activeQuest][27] : goal1Count[activeQuest];

                    drawElement(4, 9);
                    sprites[41].drawFrame(graphics, activeQuest, coordData[4][10][2], coordData[4][10][3], 0);
                    drawLabel(new StringBuffer().append(stock).append("/").append(questTable[activeQuest][27]).toString(), 4, 18);
                    if (currentArea == questTable[activeQuest][21]) {
                        byte hasGauge;
                        // Only these six level indices get the two-bar gauge. Any other level
                        // shows the timer text instead, when column 41 is set.
                        if (activeQuest != 4 && activeQuest != 14 && activeQuest != 20 && activeQuest != 24 && activeQuest != 29 && activeQuest != 35) {
                            hasGauge = 0;
                        } else {
                            hasGauge = 1;
                        }

                        if (hasGauge != 0) {
                            int frame;
                            // Column 56 picks the gauge header frame: 30 gives 8, 37 gives 9, and
                            // anything else gives 10.
                            if (questTable[activeQuest][56] == 30) {
                                frame = 8;
                            } else if (questTable[activeQuest][56] == 37) {
                                frame = 9;
                            } else {
                                frame = 10;
                            }

                            sprites[81].drawFrame(graphics, frame, getCoordX(4, 28), getCoordY(4, 28), 0);
                            int entry = 25;
                            int screen = 4;
                            short spriteIndex = coordData[4][25][5];
                            short frameIndex = coordData[4][25][6];
                            int gaugeHeight = sprites[spriteIndex].getFrameHeight(frameIndex);
                            // Gauges are drawn by clipping the full bar to the filled height
                            setClipInScreen(getCoordX(4, 24), getCoordY(4, 24) - gaugeHeight, sprites[103].getFrameWidth(0), gaugeHeight);
                            sprites[103].drawFrame(graphics, 0, getCoordX(4, 24), getCoordY(4, 24), 0);
                            // The filled bar's clip height is gaugeHeight * timedGoalCount / limit,
                            // multiplied before dividing so integer precision is kept. With height
                            // 40, timedGoalCount 5 and limit 10, the clip is 20 pixels tall and starts
                            // 20 above the base. Column 27 must be nonzero here because it is a
                            // divisor.
                            setClipInScreen(getCoordX(4, 25), getCoordY(4, 25) - gaugeHeight * timedGoalCount / questTable[activeQuest][27], sprites[103].getFrameWidth(0), gaugeHeight * timedGoalCount / questTable[activeQuest][27]);
                            sprites[103].drawFrame(graphics, 1, getCoordX(4, 25), getCoordY(4, 25), 0);
                            // Restores a full-screen clip so the label below and later drawing are
                            // not cut off.
                            setClipInScreen(0, 0, Screen.width, Screen.height);
                            mainFont.drawTextAt(graphics, lookupText(2302, 2), getCoordX(4, 24) - 45, getCoordY(4, 24) - gaugeHeight - 25, 0);
                            // The second gauge is drawn 35 pixels to the left, and its fill comes
                            // from goal1Count instead of timedGoalCount.
                            setClipInScreen(getCoordX(4, 24) - 35, getCoordY(4, 24) - gaugeHeight, sprites[103].getFrameWidth(0), gaugeHeight);
                            sprites[103].drawFrame(graphics, 0, getCoordX(4, 24) - 35, getCoordY(4, 24), 0);
                            setClipInScreen(getCoordX(4, 25) - 35, getCoordY(4, 25) - gaugeHeight * goal1Count[activeQuest] / questTable[activeQuest][27], sprites[103].getFrameWidth(0), gaugeHeight * goal1Count[activeQuest] / questTable[activeQuest][27]);
                            sprites[103].drawFrame(graphics, 1, getCoordX(4, 25) - 35, getCoordY(4, 25), 0);
                            setClipInScreen(0, 0, Screen.width, Screen.height);
                            return;
                        }

                        if (questTable[activeQuest][41] != -1) {
                            drawElement(4, 26);
                            // Shows questElapsed divided by 1000 against column 41 times 60. For
                            // example, 90000 with 3 is drawn as "90/180".
                            drawLabel(new StringBuffer().append(questElapsed[activeQuest] / 1000).append("/").append(questTable[activeQuest][41] * 60).toString(), 4, 27);
                        }
                    }
                    return;
                }
            } else if (questTable[activeQuest][23] == 2) {
                if (questTable[activeQuest][24] != -1 && questTable[activeQuest][25] != -1) {
                    if (questTable[activeQuest][24] == 9) {
                        return;
                    }

                    int stock = goal1Count[activeQuest] > questTable[activeQuest][27] ? questTable[activeQuest][27] : goal1Count[activeQuest];

                    drawElement(4, 9);
                    sprites[41].drawFrame(graphics, activeQuest, coordData[4][10][2], coordData[4][10][3], 0);
                    drawLabel(new StringBuffer().append(stock).append("/").append(questTable[activeQuest][27]).toString(), 4, 18);
                }

                if (questTable[activeQuest][28] != -1 && questTable[activeQuest][29] != -1) {
                    int secondStock = goal2Count[activeQuest] > questTable[activeQuest][31] ? questTable[activeQuest][31] : goal2Count[activeQuest];

                    drawElement(4, 11);
                    int icon;
                    // Picks the second stock's icon frame by level: 11 gives 36, 12 gives 37, 22
                    // gives 38, 25 gives 39, and every other level gives 40.
                    if (activeQuest == 11) {
                        icon = 36;
                    } else if (activeQuest == 12) {
                        icon = 37;
                    } else if (activeQuest == 22) {
                        icon = 38;
                    } else if (activeQuest == 25) {
                        icon = 39;
                    } else {
                        icon = 40;
                    }

                    sprites[41].drawFrame(graphics, icon, coordData[4][12][2], coordData[4][12][3], 0);
                    drawLabel(new StringBuffer().append(secondStock).append("/").append(questTable[activeQuest][31]).toString(), 4, 19);
                    return;
                }
            } else if (questTable[activeQuest][23] == 3) {
                if (questTable[activeQuest][24] != -1 && questTable[activeQuest][25] != -1) {
                    if (questTable[activeQuest][24] == 9) {
                        return;
                    }

                    int stock = goal1Count[activeQuest] > questTable[activeQuest][27] ? questTable[activeQuest][27] : goal1Count[activeQuest];

                    drawLabel(new StringBuffer().append(stock).append("/").append(questTable[activeQuest][27]).toString(), 10, 5);
                }

                if (questTable[activeQuest][28] != -1 && questTable[activeQuest][29] != -1) {
                    int secondStock = goal2Count[activeQuest] > questTable[activeQuest][31] ? questTable[activeQuest][31] : goal2Count[activeQuest];

                    drawLabel(new StringBuffer().append(secondStock).append("/").append(questTable[activeQuest][31]).toString(), 10, 7);
                }

                if (questTable[activeQuest][40] != -1) {
                    drawLabel(new StringBuffer().append(0).append("/").append(questTable[activeQuest][40]).toString(), 10, 9);
                }
            }
            return;
        }
    }

    /**
     * Appends at eventWriteIndex. The queue counts as full when advancing the tail would land on the
     * head. For example, with length 20 and 19 entries, it grows to 40: the 19 entries are copied
     * from head in order to slots 0 to 18, the head becomes 0, the new event goes into slot 19,
     * and the tail becomes 20.
     */
    private void enqueueEvent(int x, int y, int state, int unitId) {
        byte full;
        if (eventReadIndex == nextEventIndex(eventWriteIndex)) {
            full = 1;
        } else {
            full = 0;
        }

        // A full ring buffer grows by 20 slots and is unrolled to start at 0
        if (full != 0) {
            int length = eventUnits.length;
            int[] newTypes = new int[length + 20];
            int[] newArgs1 = new int[length + 20];
            int[] newArgs2 = new int[length + 20];
            int[] newIds = new int[length + 20];

            // New slots start at -1, matching the marker dequeueEvent writes into cleared slots,
            // so isQueued never matches them against a real id.
            for (int index = 0; index < newIds.length; ++index) {
                newTypes[index] = -1;
                newArgs1[index] = -1;
                newArgs2[index] = -1;
                newIds[index] = -1;
            }

            int count = 0;

            // This walk still uses nextEventIndex on the old eventUnits, so it follows the old wrap
            // point. That is why the arrays are only swapped after the copy.
            for (int slot = eventReadIndex; slot != eventWriteIndex; slot = nextEventIndex(slot)) {
                newTypes[count] = eventX[slot];
                newArgs1[count] = eventY[slot];
                newArgs2[count] = eventActions[slot];
                newIds[count] = eventUnits[slot];
                ++count;
            }

            eventX = newTypes;
            eventY = newArgs1;
            eventActions = newArgs2;
            eventUnits = newIds;
            eventReadIndex = 0;
            eventWriteIndex = count;
        }

        eventX[eventWriteIndex] = x;
        eventY[eventWriteIndex] = y;
        eventActions[eventWriteIndex] = state;
        eventUnits[eventWriteIndex] = unitId;
        ++eventWriteIndex;
        // Wraps the tail to 0 after writing into the last slot.
        if (eventWriteIndex == eventUnits.length) {
            eventWriteIndex = 0;
        }

    }

    /**
     * True when the queue is empty or every queued event has state 0. A single event with a
     * nonzero state, such as the 2 written by queueBuild, makes it false.
     */
    private static boolean allEventsDone() {
        if (isEventQueueEmpty()) {
            return true;
        }

        for (int slot = eventReadIndex; slot != eventWriteIndex; slot = nextEventIndex(slot)) {
            if (eventActions[slot] != 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Linear scan from head to tail. A unitId of -1 returns false straight away because -1 is the
     * empty-slot marker.
     */
    private static boolean isQueued(int unitId) {
        if (-1 == unitId) {
            return false;
        }

        for (int slot = eventReadIndex; slot != eventWriteIndex; slot = nextEventIndex(slot)) {
            if (eventUnits[slot] == unitId) {
                return true;
            }
        }

        return false;
    }

    /**
     * Keys the event by the cell found at targetX/targetY as they stand right after
     * computeSlopeDeltas(x, y). It always queues with state 0 and skips a cell that is already
     * queued.
     */
    private void queueMove(int x, int y, int state) {
        computeSlopeDeltas(x, y);
        short cell = getCell(targetX, targetY, 0);
        if (!isQueued(cell)) {
            enqueueEvent(x, y, 0, cell);
        }

    }

    /**
     * At most one event per unitId. A nonzero state closes the menu before the event is queued.
     */
    private void queueAction(int x, int y, int state, int unitId) {
        if (!isQueued(unitId)) {
            if (state != 0) {
                hideWalkMarker();
            }

            enqueueEvent(x, y, state, unitId);
        }

    }

    /**
     * A negative order does nothing. Both unitId and the resolved cell must be unqueued. The order
     * is stored on units[cell] before the event is queued with state 2, so units[cell] must exist.
     */
    private void queueBuild(int x, int y, int state, int unitId, int order) {
        if (order >= 0) {
            if (true == isQueued(unitId)) {
                return;
            }

            computeSlopeDeltas(x, y);
            int tileX = targetX;
            int tileY = targetY;
            projectTileOffset(tileX, tileY);
            // getCell reads the local copies of targetX/targetY taken before projectTileOffset was
            // called.
            short cell = getCell(tileX, tileY, 0);
            if (!isQueued(cell)) {
                units[cell].buildState.unitType = order;
                hideWalkMarker();
                enqueueEvent(x, y, 2, cell);
            }
        }

    }

    private static boolean isEventQueueEmpty() {
        if (eventReadIndex == eventWriteIndex) {
            return true;
        }
        return false;
    }

    /**
     * Wraps on the current eventUnits length. Any walk over the queue has to use the same arrays
     * that length belongs to.
     */
    private static int nextEventIndex(int index) {
        index++;
        if (index >= eventUnits.length) {
            index = 0;
        }

        return index;
    }

    /**
     * Clears the head slot to -1, advances the head, and may then shrink the buffer.
     */
    private void dequeueEvent() {
        if (!isEventQueueEmpty()) {
            int head = eventReadIndex;
            eventX[head] = -1;
            eventY[head] = -1;
            eventActions[head] = -1;
            eventUnits[head] = -1;
            eventReadIndex = nextEventIndex(eventReadIndex);
            int length = eventUnits.length;
            // The live count after advancing. A negative difference means the entries wrap past
            // the end. For example, with length 320, head 310 and tail 5: 5 - 310 + 320 = 15.
            int count = eventWriteIndex - eventReadIndex;
            if (count < 0) {
                count += eventUnits.length;
            }

            byte shrink;
            // Shrinking happens only above 300 slots and only when more than 25 are free. The live
            // entries then fit into length - 20 with at least 5 slots to spare. In the example
            // above, 320 - 15 = 305, so it shrinks to 300 and copies 15 entries.
            if (eventUnits.length > 300 && length - count > 25) {
                shrink = 1;
            } else {
                shrink = 0;
            }

            // A mostly unused large buffer shrinks by 20 slots and is unrolled to start at 0
            if (shrink != 0) {
                int oldLength = eventUnits.length;
                int[] newTypes = new int[oldLength - 20];
                int[] newArgs1 = new int[oldLength - 20];
                int[] newArgs2 = new int[oldLength - 20];
                int[] newIds = new int[oldLength - 20];

                for (int index = 0; index < newIds.length; ++index) {
                    newTypes[index] = -1;
                    newArgs1[index] = -1;
                    newArgs2[index] = -1;
                    newIds[index] = -1;
                }

                int copied = 0;

                for (int slot = eventReadIndex; slot != eventWriteIndex; slot = nextEventIndex(slot)) {
                    newTypes[copied] = eventX[slot];
                    newArgs1[copied] = eventY[slot];
                    newArgs2[copied] = eventActions[slot];
                    newIds[copied] = eventUnits[slot];
                    ++copied;
                }

                eventX = newTypes;
                eventY = newArgs1;
                eventActions = newArgs2;
                eventUnits = newIds;
                eventReadIndex = 0;
                eventWriteIndex = copied;
            }
        }

    }

    /**
     * Records the load step that drawMenu switches on. Step 3 also restarts helpPage at page 1
     * and messageFrames at 8.
     */
    private static void setPhase(int step) {
        pauseMenuPage = step;
        switch (step) {
            case 3:
                helpPage = 1;
                messageFrames = 8;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the optional backScreen at 100,100 first, then the content for the current loadStep.
     * Items are highlighted only when isNested is false.
     */
    private static void drawMenu() {
        if (backScreen != null) {
            backScreen.drawFrame(graphics, 0, 100, 100, 0);
        }

        switch (pauseMenuPage) {
            case 1:
                // Shows four rows starting at menuScrollRow. Text ids 27 and 28 get text 23 or 24
                // appended, chosen by soundOn and musicOn respectively.
                for (int row = 0; row < 4; ++row) {
                    if (menuTextIds[menuScrollRow + row] == 27) {
                        drawElement(new StringBuffer().append(lookupText(menuTextIds[menuScrollRow + row], 0)).append(" ")
                                .append(soundOn ? lookupText(23, 0) : lookupText(24, 0)).toString(), 5, row,
                                pressedItem == menuScrollRow + row && !isNested());
                    } else if (menuTextIds[menuScrollRow + row] == 28) {
                        drawElement(new StringBuffer().append(lookupText(menuTextIds[menuScrollRow + row], 0)).append(" ")
                                .append(musicOn ? lookupText(23, 0) : lookupText(24, 0)).toString(), 5, row,
                                pressedItem == menuScrollRow + row && !isNested());
                    } else {
                        drawElement(lookupText(menuTextIds[menuScrollRow + row], 0), 5, row,
                                pressedItem == menuScrollRow + row && !isNested());
                    }
                }

                // The next-page arrow shows while rows remain below the window. For example, with
                // menuRowCount 6, offsets 0 and 1 show it and offset 2 does not.
                if (menuScrollRow < menuRowCount - 4) {
                    drawElement(5, 5, checkHit(5, 5));
                }

                if (menuScrollRow > 0) {
                    drawElement(5, 4, checkHit(5, 4));
                    return;
                }
                break;
            case 3:
                drawElement(22, 0);
                drawLabel(lookupText(13, 0), 22, 18);
                // Page text ids come in pairs: (helpPage - 1) << 1 gives 0, 2 or 4, so page 2
                // uses 2267 and 2268.
                drawLabel(lookupText(2265 + (helpPage - 1 << 1), 2), 22, 19);
                drawLabel(lookupText(2266 + (helpPage - 1 << 1), 2), 22, 17);
                drawLabel(new StringBuffer().append(helpPage).append("/").append(3).toString(), 22, 16);
                // The previous arrow is drawn only above page 1, and the next arrow only below
                // page 3, matching the "n/3" counter.
                if (helpPage > 1) {
                    drawElement(22, 21, pressedItem == 21);
                }

                if (helpPage < 3) {
                    drawElement(22, 20, pressedItem == 20);
                }

                drawElement(22, 22, pressedItem == 22);
                ++messageFrames;
                return;
            case 4:
                drawElement(lookupText(1, 0), 6, 0, pressedItem == 7 && !isNested());
                drawElement(lookupText(2, 0), 6, 1, pressedItem == 8 && !isNested());
                drawLabel(lookupText(63, 0), 6, 3);
                return;
            case 5:
                // With moreGamesEnabled, language currentLanguage is loaded before drawing. The first row is
                // then highlighted by choice == 10 instead of pressedItem.
                if (moreGamesEnabled) {
                    loadLanguage(currentLanguage);
                    drawElement(lookupText(16, 0), 6, 0, pressedRow == 10 && !isNested(), 2);
                    drawElement(lookupText(15, 0), 6, 1, pressedItem == 8 && !isNested());
                } else {
                    drawElement(lookupText(1, 0), 6, 0, pressedItem == 7 && !isNested());
                    drawElement(lookupText(2, 0), 6, 1, pressedItem == 8 && !isNested());
                }

                drawLabel(lookupText(20, 0), 6, 3);
                break;
            default:
                break;
        }
    }

    /**
     * nextSlot and prevSlot wrap over the 50 effect slots: 49 goes forward to 0, and 0 goes back
     * to 49.
     */
    private static int nextSlot(int slot) {
        if (++slot == 50) {
            slot = 0;
        }

        return slot;
    }

    private static int prevSlot(int slot) {
        if (--slot < 0) {
            slot = 49;
        }

        return slot;
    }

    /**
     * A negative entryEnd is read as 50 + entryEnd entries. Otherwise the count is
     * entryEnd, because entries are written from slot 0 upward.
     */
    private static int queueCount() {
        return entryEnd < 0 ? 50 + entryEnd : entryEnd;
    }

    /**
     * With entryEnd non-negative, only filled slots are valid. For example, entryEnd 3
     * accepts slots 0, 1 and 2. With a negative entryEnd, any slot from 0 to 49 is accepted.
     */
    private static boolean isValidSlot(int slot) {
        if (entryEnd >= 0) {
            if (slot >= 0 && slot < entryEnd) {
                return true;
            }
            return false;
        }

        if (slot >= 0 && slot < 50 || slot >= 0 && slot < entryEnd) {
            return true;
        }
        return false;
    }

    /**
     * Returns a position below 50 unchanged if it names a valid slot. Otherwise it returns -1,
     * which callers check before indexing.
     */
    private static int resolveSlot(int position) {
        int slot = position;
        if (position >= 50) {
            slot = 50 - slot;
        }

        if (isValidSlot(slot)) {
            return slot;
        }
        return -1;
    }

    /**
     * Returns false without storing anything once the list holds storageCapacity entries. Ids of type 7
     * are stored offset by 72.
     */
    private static boolean pushEntry(int type, int id, int life, int speed, int alpha) {
        if (storageCapacity <= queueCount()) {
            return false;
        }

        byte wraps;
        if (0 == nextSlot(entryEnd)) {
            wraps = 1;
        } else {
            wraps = 0;
        }

        if (wraps == 0) {
            entryTypes[entryEnd] = type;
            entryIds[entryEnd] = id + (type == 7 ? 72 : 0);
            effectType[entryEnd] = life;
            effectFrames[entryEnd] = speed;
            effectTimers[entryEnd] = alpha;
            entryEnd = nextSlot(entryEnd);
        }

        return true;
    }

    /**
     * Shifts every later entry down one slot and drops entryEnd by one. For example, with
     * entryEnd 4, removing slot 1 copies 2 to 1 and 3 to 2, stops at slot 3 and leaves
     * entryEnd at 3. Slot 3 keeps a stale copy, but it is outside the valid range.
     */
    private static boolean removeEntry(int slot) {
        if (!isValidSlot(slot)) {
            return false;
        }

        for (int index = slot; index != prevSlot(entryEnd); index = nextSlot(index)) {
            entryTypes[index] = entryTypes[nextSlot(index)];
            entryIds[index] = entryIds[nextSlot(index)];
            effectType[index] = effectType[nextSlot(index)];
            effectFrames[index] = effectFrames[nextSlot(index)];
            effectTimers[index] = effectTimers[nextSlot(index)];
        }

        entryEnd = prevSlot(entryEnd);
        return true;
    }

    /**
     * Shifts all 50 slots down by one and then resets effectIndex and entryEnd to 0, so the
     * list reads as empty afterwards.
     */
    private void compactQueue() {
        for (int index = 0; index < 50; ++index) {
            entryTypes[index] = entryTypes[nextSlot(index)];
            entryIds[index] = entryIds[nextSlot(index)];
            effectType[index] = effectType[nextSlot(index)];
            effectFrames[index] = effectFrames[nextSlot(index)];
            effectTimers[index] = effectTimers[nextSlot(index)];
        }

        effectIndex = 0;
        entryEnd = 0;
    }

    // Pages hold 8 entries each
    private static int getSelectedSlot() {
        // The list slot for position chosenEntryRow on page storagePage. For example, chosenEntryRow 2 on
        // page 3 gives 2 + (2 << 3) = 18. The result is -1 if that slot is not filled.
        return resolveSlot(chosenEntryRow + (storagePage - 1 << 3));
    }

    /**
     * Same lookup as resolveSlot, giving -1 for an unfilled slot.
     */
    private static int toSlot(int position) {
        return resolveSlot(position);
    }

    /**
     * Two stages share one nest counter. In selection mode (storageCommand -1), a hit is stored in
     * pressedEntryRow and a nest begins. When that nest reaches top level, the hit either closes the
     * list or picks a slot and sets storageCommand 8. That command then runs once its own nest
     * reaches top level.
     */
    private void updateStorage() {
        // Puts the first bubble back at 89,73 whenever no command is pending and input is allowed.
        if (!entryChosen && allowInput && stepMarkers[0] != null) {
            stepMarkers[0].setPosition(89, 73);
        }

        // The command stage runs only while pressedEntryRow is -1, so a pending selection is never
        // handled at the same time.
        if (entryChosen && isNested() && pressedEntryRow == -1) {
            decrementNest();
            if (isTopLevel()) {
                endNest();
                if (storageCommand != -1) {
                    playSound(12, 1);
                }

                switch (storageCommand) {
                    case 3:
                        // Command 3 acts only when input is not allowed. It looks up the name for
                        // entry type 2, 1 or 6, leaves it empty for other types, and queues a
                        // message of type 3.
                        if (!allowInput) {
                            entryChosen = false;
                            int slot = getSelectedSlot();
                            int type = entryTypes[slot];
                            int id = entryIds[slot];
                            String name = "";
                            if (type == 2) {
                                name = lookupText(findAnimalRow(id) + 1060, 1);
                            } else if (type == 1) {
                                name = lookupText(findBuildingRow(id) + 1073, 1);
                            } else if (type == 6) {
                                name = Unit.textForKind(id);
                            }

                            String message = formatString(lookupText(2076, 2), name);
                            enqueueMessage((byte) 3, lookupText(2091, 2), message);
                        }
                        break;
                    case 8: {
                        entryChosen = false;
                        int slot = getSelectedSlot();
                        // Types 1, 2, 6, 7 and 9 spawn a unit 133,80 from the camera origin, using
                        // the slot's type and id, and store the alpha value in the unit's extra
                        // field. Type 5 instead switches units[0] to mode 2 and takes targetIndex
                        // from the slot id. Other types only get the shared reset below.
                        if (entryTypes[slot] != 2 && entryTypes[slot] != 1 && entryTypes[slot] != 6 && entryTypes[slot] != 7 && entryTypes[slot] != 9) {
                            if (entryTypes[slot] == 5) {
                                units[0].setMoveStep(2);
                                seedsLeft = countAvailable();
                                if (seedsLeft <= 0) {
                                    seedsTracked = false;
                                } else {
                                    // seedsTracked is true only when countAvailable returns a positive
                                    // number.
                                    seedsTracked = true;
                                }

                                seedsFromStorage = true;
                                chosenSeed = entryIds[slot];
                                setState(2);
                                pressedEntryRow = -1;
                            }
                        } else {
                            activateUnit(actionUnitId = Unit.create((byte) entryTypes[slot], entryIds[slot], 0, viewX + 133, viewY + 80));
                            units[actionUnitId].setAction(2);
                            units[actionUnitId].questIndex = effectTimers[slot];
                            placeSource = 3;
                            setState(4);
                            pressedEntryRow = -1;
                            // In bonus stage 1 with input allowed, the new unit is activated and
                            // the bubble moves next to the cursor in screen coordinates, 10 pixels
                            // left of and 20 pixels above it.
                            if (allowInput && dialogY == 1) {
                                units[actionUnitId].useAltVariants();
                                stepMarkers[0].setPosition(projX - viewX - 10, projY - viewY - 20);
                            }
                        }

                        // These resets run after every command 8, whatever the slot type.
                        toolbarVisible = true;
                        initCounters();
                        modalOpen = false;
                        boolean pending = false;
                        bypassQueue = false;
                        break;
                    }
                    default:
                        break;
                }

                // Clearing the command puts the next call back into selection mode.
                storageCommand = -1;
            }
        }

        if (storageCommand == -1) {
            if (!isNested()) {
                int hit;
                // The hit is stored as a byte. A nest only begins when adsAvailable is set, and sound
                // 12 plays for any hit except 6.
                if ((hit = findFirstHit(2, 7, 13)) != -1) {
                    storageCommand = -1;
                    pressedEntryRow = (byte) hit;
                    if (touchReleased) {
                        beginNest();
                        if (pressedEntryRow != 6) {
                            playSound(12, 1);
                        }
                    }
                }
                return;
            }

            decrementNest();
            if (isTopLevel()) {
                endNest();
                // Hit 6 clears both pressedEntryRow and chosenEntryRow. With input allowed it sets
                // boxClosed; otherwise it switches to state 2. Both paths apply the same resets.
                if (pressedEntryRow == 6) {
                    playSound(14, 1);
                    pressedEntryRow = -1;
                    chosenEntryRow = -1;
                    if (allowInput) {
                        boxClosed = true;
                        toolbarVisible = true;
                        modalOpen = false;
                        initCounters();
                        boolean pending = false;
                        bypassQueue = false;
                    } else {
                        setState(2);
                        toolbarVisible = true;
                        modalOpen = false;
                        initCounters();
                        boolean pending = false;
                        bypassQueue = false;
                    }
                } else {
                    // Any other hit is taken as a position on the current page. A filled slot
                    // starts a nest for command 8, which the command stage then runs. An unfilled
                    // slot just clears entryChosen.
                    chosenEntryRow = pressedEntryRow;
                    int slot;
                    if ((slot = getSelectedSlot()) != -1) {
                        beginNest();
                        storageCommand = 8;
                        entryChosen = true;
                    } else {
                        entryChosen = false;
                    }
                }

                // Cleared here so the command stage can run on a later call.
                pressedEntryRow = -1;
            }
        }

    }

    /**
     * Column 2 of a coordData entry is its x coordinate and column 3 its y, as the direct reads in
     * drawQuestProgress also show.
     */
    private static short getCoordX(int screen, int entry) {
        return coordData[screen][entry][2];
    }

    private static short getCoordY(int screen, int entry) {
        return coordData[screen][entry][3];
    }

  /*
   * Draws a HUD panel of up to eight slot entries and maps grid tiles to screen points with a
   * diamond projection, where x and y both push a point right while y minus x pushes it down. Most
   * helpers return results through shared static fields instead of return values. projectTile and
   * intersectLines write projX/projY, setLineSlope writes lineSlopeNum/lineSlopeDen/lineOffset,
   * computeBounds writes boundsX through shopButton, and computeSlopeDeltas writes deltaX/deltaY,
   * so callers must read them before the next such call. Unit helpers only queue sprite frames, and
   * queueFlush later merges overlapping frame rectangles into clip regions and empties the queue.
   */
    private void drawStorage() {
        drawBoxElement(graphics, 2, 0, 0, 0);
        drawElement(2, 2);
        // Text lookups take a group number as the second argument; this panel uses group 2 for its
        // own labels and group 1 for slot names.
        drawLabel(graphics, lookupText(2052, 2), 2, 4);
        // Records 7 to 12 of frame type 2 each name a sprite, through value 5, and a position,
        // through values 2 and 3.
        for (int i = 7; i <= 12; i++) {
            short[] frame = coordData[2][i];
            sprites[frame[5]].drawFrame(graphics, 1, frame[2], frame[3], 0, 0, 0);
        }
        // The last argument picks the flipped form only when camp 6 is selected and nothing is
        // nested.
        drawElement(2, 13, pressedEntryRow == 6 && !isNested());
        // Camps 0 to 5 are highlighted with records 7 to 12, and only while entryEnd is set.
        if (entryEnd != 0 && pressedEntryRow >= 0 && pressedEntryRow < 6 && !isNested()) {
            drawElement(2, 7 + pressedEntryRow);
        }
        for (int i = 0; i < 8; i++) {
            // Slots are paged eight at a time; with storagePage 2, row 0 looks up key 8. A result
            // of -1 leaves that row empty.
            int index = resolveSlot(i + ((storagePage - 1) * 8));
            if (!(index == -1)) {
                // Each row draws its icon at coordinate 14 + i, its name at 20 + i and any number
                // at 26 + i. Slot types other than 1, 2, 5 and 6 draw nothing.
                switch (entryTypes[index]) {
                    // Levels not listed fall back to icon frame 16 and text 1073.
                    case 1:
                        // icon
                        sprites[59].drawFrame(graphics, (entryIds[index] == 3) ? 2
                                : (entryIds[index] == 7) ? 3
                                : (entryIds[index] == 41) ? 9
                                : (entryIds[index] == 42) ? 10
                                : (entryIds[index] == 43) ? 11
                                : (entryIds[index] == 44) ? 12
                                : (entryIds[index] == 45) ? 13
                                : (entryIds[index] == 46) ? 14
                                : (entryIds[index] == 47) ? 15
                                : 16, getCoordX(2, 14 + i), getCoordY(2, 14 + i), 0);
                        // text
                        drawLabel(lookupText((entryIds[index] == 3) ? 1075
                                : (entryIds[index] == 7) ? 1076
                                : (entryIds[index] == 41) ? 1082
                                : (entryIds[index] == 42) ? 1083
                                : (entryIds[index] == 43) ? 1084
                                : (entryIds[index] == 44) ? 1085
                                : (entryIds[index] == 45) ? 1086
                                : (entryIds[index] == 46) ? 1087
                                : (entryIds[index] == 47) ? 1088
                                : 1073, 1), 2, 20 + i);
                        break;
                    // Levels other than 4 and 12 pass -1 as both the frame and the text id.
                    case 2:
                        // icon
                        sprites[57].drawFrame(graphics, (entryIds[index] == 4) ? 1
                                : (entryIds[index] == 12) ? 0
                                : -1, getCoordX(2, 14 + i), getCoordY(2, 14 + i), 0);
                        // text
                        drawLabel(lookupText((entryIds[index] == 4) ? 1061
                                : (entryIds[index] == 12) ? 1060
                                : -1, 1), 2, 20 + i);
                        // A group-2 label is followed by the slot's count, for example the label
                        // then "3".
                        drawLabel(new StringBuffer().append(lookupText(2121, 2))
                                .append(String.valueOf(effectType[index])).toString(), 2, 26 + i);
                        break;
                    // Levels 0 to 19 use the level itself as the frame, and anything else uses
                    // frame 5. Text ids run from 1039 upward in step with the level, and unknown
                    // levels reuse 1039.
                    case 5:
                        // icon
                        sprites[56].drawFrame(graphics, (entryIds[index] >= 0 && entryIds[index] <= 19) ? entryIds[index]
                                : 5, getCoordX(2, 14 + i), getCoordY(2, 14 + i), 0);
                        // text
                        drawLabel(lookupText((entryIds[index] == 0) ? 1039
                                : (entryIds[index] == 1) ? 1040
                                : (entryIds[index] == 2) ? 1041
                                : (entryIds[index] == 3) ? 1042
                                : (entryIds[index] == 4) ? 1043
                                : (entryIds[index] == 5) ? 1044
                                : (entryIds[index] == 6) ? 1045
                                : (entryIds[index] == 7) ? 1046
                                : (entryIds[index] == 8) ? 1047
                                : (entryIds[index] == 9) ? 1048
                                : (entryIds[index] == 10) ? 1049
                                : (entryIds[index] == 11) ? 1050
                                : (entryIds[index] == 12) ? 1051
                                : (entryIds[index] == 13) ? 1052
                                : (entryIds[index] == 14) ? 1053
                                : (entryIds[index] == 15) ? 1054
                                : (entryIds[index] == 16) ? 1055
                                : (entryIds[index] == 17) ? 1056
                                : (entryIds[index] == 18) ? 1057
                                : (entryIds[index] == 19) ? 1058
                                : 1039, 1), 2, 20 + i);
                        // A value of -1 marks "no number", so the third line is left blank.
                        if (!(effectTimers[index] == -1)) {
                            drawLabel(String.valueOf(effectTimers[index]), 2, 26 + i);
                        }
                        break;
                    // The level order differs between frames and texts; level 25 maps to frame 3
                    // but text 1071. Unknown levels get frame -1 but text 1068.
                    case 6:
                        // icon
                        sprites[58].drawFrame(graphics, (entryIds[index] == 15) ? 0
                                : (entryIds[index] == 16) ? 1
                                : (entryIds[index] == 25) ? 3
                                : (entryIds[index] == 20) ? 2
                                : (entryIds[index] == 19) ? 4
                                : -1, getCoordX(2, 14 + i), getCoordY(2, 14 + i), 0);
                        // text
                        drawLabel(lookupText((entryIds[index] == 15) ? 1068
                                : (entryIds[index] == 16) ? 1069
                                : (entryIds[index] == 25) ? 1071
                                : (entryIds[index] == 20) ? 1070
                                : (entryIds[index] == 19) ? 1072
                                : 1068, 1), 2, 20 + i);
                        break;
                }
            }
        }
    }

    public static void projectTile(int x, int y) {
        // Example: x=2, y=3 gives mapOriginX + 5*tileStepX and mapOriginY + 1*tileStepY.
        projX = mapOriginX + (y + x) * tileStepX;
        projY = mapOriginY + (y - x) * tileStepY;
    }

    public static void projectTileOffset(int x, int y) {
        // Same as projectTile but one extra horizontal step, which projectTileOffset(x, y) shares
        // with projectTile(x + 1, y) only in X.
        projX = mapOriginX + (y + x + 1) * tileStepX;
        projY = mapOriginY + (y - x) * tileStepY;
    }

    /**
     * Same result as projectTileOffset, returned in a new array so the shared cursor fields stay
     * untouched.
     */
    public static int[] projectTilePair(int x, int y) {
        int[] result = new int[2];
        result[0] = mapOriginX + (y + x + 1) * tileStepX;
        result[1] = mapOriginY + (y - x) * tileStepY;
        return result;
    }

    /**
     * Finds how far a screen point lies along the two boundary-line directions from the anchor,
     * scaled by 1000/distScale. Signs come from which side of the lines the point falls. distScale
     * must be nonzero. The call overwrites projX/projY and the setLineSlope fields.
     */
    public static void computeSlopeDeltas(int ox, int oy) {
        int dx = ox - mapOriginX;
        int dy = oy - mapOriginY;
        int direction1 = 1;
        int direction2 = 1;
        // With dx zero the line tests are skipped and only the vertical position decides the
        // signs.
        if (dx == 0) {
            if (oy < mapOriginY) {
                direction2 = -1;
            }
            if (oy > mapOriginY) {
                direction1 = -1;
            }
        } else {
            boolean aboveLine1 = isAboveOrOn(dy, dx, -cellHeight, cellWidth);
            boolean aboveLine2 = isAboveOrOn(dy, dx, cellHeight, cellWidth);
            // The strict and non-strict tests differ only for points lying exactly on a line, so a
            // point on a boundary can get a different sign from one just beside it.
            if (!aboveLine1 || aboveLine2) {
                if (oy < mapOriginY) {
                    direction2 = -1;
                }
            }
            boolean belowLine1 = isAboveLine(dy, dx, -cellHeight, cellWidth);
            boolean belowLine2 = isAboveLine(dy, dx, cellHeight, cellWidth);
            if (!belowLine1 || belowLine2) {
                if (oy > mapOriginY) {
                    direction1 = -1;
                }
            }
            // Points between the two lines on the left flip both directions.
            if (belowLine1 && !aboveLine2 && ox < mapOriginX) {
                direction1 = -1;
                direction2 = -1;
            }
        }
        // The first line's coefficients must be saved because the second setLineSlope call
        // overwrites the same fields.
        setLineSlope(ox, oy, cellHeight, cellWidth);
        int savedSlope = lineSlopeNum;
        int savedY = lineSlopeDen;
        int savedC = lineOffset;
        setLineSlope(ox, oy, -cellHeight, cellWidth);
        intersectLines(lineSlopeNum, lineSlopeDen, lineOffset, edgeARise, edgeARun, edgeAConst);
        // The first intersection is saved before the second intersectLines call overwrites
        // projX/projY.
        int savedX5 = projX;
        int savedY5 = projY;
        intersectLines(savedSlope, savedY, savedC, edgeBRise, edgeBRun, edgeBConst);
        // The distance to the edge2 intersection feeds deltaX, and the distance to the edge1
        // intersection feeds deltaY.
        int dOx = approxDistance(ox, oy, projX, projY);
        int dOy = approxDistance(ox, oy, savedX5, savedY5);
        targetX = dOx * 1000 / distScale * direction1;
        targetY = dOy * 1000 / distScale * direction2;
        // Negative results move one further from zero; a scaled distance of 2 with direction -1
        // gives -3.
        if (direction1 == -1) {
            targetX--;
        }
        if (direction2 == -1) {
            targetY--;
        }
    }

    private static boolean isInMap(int x, int y) {
        if (!(x < 0 || x >= mapSize || y < 0 || y >= mapSize)) {
            return true;
        }
        return false;
    }

    /**
     * Gives x*tileStepX only on the diagonal with sign 1, such as (4, 4, 1) giving 4*tileStepX, and
     * 0 in every other case.
     */
    public static int diagonalOffset(int x, int y, int sign) {
        if (!(sign != 1 || x != y)) {
            return x * tileStepX;
        }
        return 0;
    }

    // Intersection of two lines; the result goes to projX/projY, or 0/0 when they are parallel.
    private static void intersectLines(int a1, int b1, int c1, int a2, int b2, int c2) {
        int denX2 = c1 - c2;
        int det = b1 * a2 - b2 * a1;
        // Integer division truncates toward zero, so the intersection point is rounded and is not
        // exact.
        int numX = b2 * b1;
        if (det == 0) {
            projX = 0;
            projY = 0;
            return;
        }
        int x = denX2 * numX / det;
        int numY = a1 * b2 * c2 - a2 * b1 * c1;
        int y = numY / det;
        projX = x;
        projY = y;
    }

    /**
     * Compares by cross-multiplying instead of dividing, so dx of zero needs no special case; the
     * sign of quadrant flips which side counts as above.
     */
    private static boolean isAboveLine(int deltaY, int deltaX, int slope, int quadrant) {
        if (deltaY * quadrant > slope * deltaX) {
            return true;
        }
        return false;
    }

    private static boolean isAboveOrOn(int deltaY, int deltaX, int slope, int quadrant) {
        if (deltaY * quadrant >= slope * deltaX) {
            return true;
        }
        return false;
    }

    // Square root of the squared distance, looked up in a table after scaling the value down.
    private static int approxDistance(int ax, int ay, int bx, int by) {
        // A large coordinate difference can overflow the int square; a negative sum then gives 0.
        int sq = (bx - ax) * (bx - ax) + (by - ay) * (by - ay);
        int result;
        // Each branch shifts sq right by an even number of bits so the index stays below 256, and
        // shifts the result left once per two index bits. That matches the square root halving
        // when its argument drops by four. For example, sq = 300 reads sqrtTable[75] >> 3, and sq
        // = 70000 reads sqrtTable[68] << 1.
        if (sq < 65536) {
            if (sq < 256) {
                if (sq < 0) {
                    result = 0;
                } else {
                    result = sqrtTable[sq] >> 4;
                }
            } else if (sq < 4096) {
                if (sq < 1024) {
                    result = sqrtTable[sq >> 2] >> 3;
                } else {
                    result = sqrtTable[sq >> 4] >> 2;
                }
            } else if (sq < 16384) {
                result = sqrtTable[sq >> 6] >> 1;
            } else {
                result = sqrtTable[sq >> 8];
            }
        } else if (sq < 16777216) {
            if (sq < 1048576) {
                if (sq < 262144) {
                    result = sqrtTable[sq >> 10] << 1;
                } else {
                    result = sqrtTable[sq >> 12] << 2;
                }
            } else if (sq < 4194304) {
                result = sqrtTable[sq >> 14] << 3;
            } else {
                result = sqrtTable[sq >> 16] << 4;
            }
        } else if (sq < 268435456) {
            if (sq < 67108864) {
                result = sqrtTable[sq >> 18] << 5;
            } else {
                result = sqrtTable[sq >> 20] << 6;
            }
        } else if (sq < 1073741824) {
            result = sqrtTable[sq >> 22] << 7;
        } else {
            // For the largest squares the index reaches at most 127.
            result = sqrtTable[sq >> 24] << 8;
        }
        return result;
    }

    /**
     * Writes the screen box of a tile area that starts at tile (a, b) and spans c by d tiles:
     * boundsX/boundsY is the start corner, rightEdge the far x, CELLOFF the top y and shopButton
     * the bottom y.
     */
    public static void computeBounds(int a, int b, int c, int d) {
        // When c and d are at most 1 the box is always one tile. With c = d = 1 this equals the
        // general formula, but c or d of 0 also get a full tile here.
        if (c <= 1 && d <= 1) {
            int mx = a;
            int my = b;
            projectTile(mx, my);
            int tx = projX;
            int ty = projY;
            boundsX = tx;
            boundsY = ty;
            rightEdge = tx + (tileStepX << 1);
            boundsTop = ty - tileStepY;
            bottomEdge = ty + tileStepY;
            return;
        }
        projectTile(a, b);
        boundsX = projX;
        boundsY = projY;
        rightEdge = mapOriginX + (a + c + b + d) * tileStepX;
        // Example: a=1, b=2, c=3, d=2 gives rightEdge = mapOriginX + 8*tileStepX, boundsTop = mapOriginY -
        // 2*tileStepY and bottomEdge = mapOriginY + 3*tileStepY.
        boundsTop = mapOriginY + (b - (a + c)) * tileStepY;
        bottomEdge = mapOriginY + (b + d - a) * tileStepY;
    }

    private static void setLineSlope(int ox, int oy, int slope, int quadrant) {
        lineSlopeNum = slope;
        lineSlopeDen = quadrant;
        // The division truncates, and quadrant must be nonzero.
        lineOffset = -(oy + (ox * slope) / quadrant);
    }

    private static void queueClear() {
        dirtySprites = null;
        dirtyFrames = null;
        dirtyX = null;
        dirtyY = null;
    }

    private static void queueSprite(Sprite sprite, int frame, int x, int y) {
        // Null sprites and negative frames are silently skipped, so they never count toward
        // queueTail. Before enter builds the queue (a map or a save being loaded) there is
        // nothing to mark: enter redraws the whole map.
        if (!(sprite == null || frame < 0 || dirtySprites == null)) {
            dirtySprites[dirtyCount] = sprite;
            dirtyFrames[dirtyCount] = (short) frame;
            dirtyX[dirtyCount] = (short) x;
            dirtyY[dirtyCount] = (short) y;
            dirtyCount++;
        }
    }

    // Merges overlapping queued frames into one region each and marks those regions.
    private static void queueFlush() {
        // Works in one greedy pass: each remaining entry grows its box by absorbing later entries
        // that touch it, and nulls them so they get no region of their own. A later entry tested
        // before the box grew is not tested again.
        for (int i = 0; i < dirtyCount; i++) {
            if (!(dirtySprites[i] == null)) {
                int minX = dirtySprites[i].getFrameX(dirtyFrames[i]) + dirtyX[i];
                int minY = dirtySprites[i].getFrameY(dirtyFrames[i]) + dirtyY[i];
                int maxX = dirtySprites[i].getFrameWidth(dirtyFrames[i]) + dirtyX[i];
                int maxY = dirtySprites[i].getFrameHeight(dirtyFrames[i]) + dirtyY[i];
                for (int j = i + 1; j < dirtyCount; j++) {
                    if (!(dirtySprites[j] == null)) {
                        int childMinX = dirtySprites[j].getFrameX(dirtyFrames[j]) + dirtyX[j];
                        int childMinY = dirtySprites[j].getFrameY(dirtyFrames[j]) + dirtyY[j];
                        int childMaxX = dirtySprites[j].getFrameWidth(dirtyFrames[j]) + dirtyX[j];
                        int childMaxY = dirtySprites[j].getFrameHeight(dirtyFrames[j]) + dirtyY[j];
                        boolean intersects = !(maxX < childMinX || minX > childMaxX ||
                                maxY < childMinY || minY > childMaxY);
                        if (intersects) {
                            if (childMinX < minX) {
                                minX = childMinX;
                            }
                            if (childMinY < minY) {
                                minY = childMinY;
                            }
                            if (childMaxX > maxX) {
                                maxX = childMaxX;
                            }
                            if (childMaxY > maxY) {
                                maxY = childMaxY;
                            }
                            dirtySprites[j] = null;
                        }
                    }
                }
                // Each merged box becomes one clip region through Config.setClip, using width and
                // height taken from the box corners.
                TileLayers.invalidateRegion(0, minX, minY, maxX - minX, maxY - minY);
            }
        }
        // Only the count is reset; the stored array slots are reused by the next queueSprite
        // calls.
        dirtyCount = 0;
    }

    public static void drawUnitParts(int id) {
        // Queues only the second actor, while drawUnitBodies queues both.
        queueSprite(units[id].parts[1].sprite, units[id].parts[1].getFrame(), units[id].pixelX, units[id].pixelY);
    }

    private static void drawUnitShadow(int id) {
        queueSprite(sprites[91], units[id].facingFrame(), units[id].pixelX, units[id].pixelY);
    }

    public static void drawUnitBodies(int id) {
        queueSprite(units[id].parts[0].sprite, units[id].parts[0].getFrame(), units[id].pixelX, units[id].pixelY);
        queueSprite(units[id].parts[1].sprite, units[id].parts[1].getFrame(), units[id].pixelX, units[id].pixelY);
    }

    private static void drawUnitFlag(int id) {
        // Facing 0 selects frame 0, and any other facing selects frame 1.
        int flagFrame = (units[id].parts[0].getAnimation() == 0) ? 0 : 1;
        int x = units[id].pixelX;
        int y = units[id].pixelY;
        queueSprite(sprites[11], flagFrame, x, y);
    }

    public static void drawUnitStatus(int id) {
        int x = units[id].pixelX;
        int y = units[id].pixelY;
        // A targetId of -1 skips the status frame but still queues the flag.
        if (!(units[id].buildState.unitType == -1)) {
            int spriteId = units[id].spriteIndexForBuild();
            int frame = Unit.toBuildFrame(units[id].buildState.progress);
            queueSprite(sprites[spriteId], frame, x, y);
        }
        int flagFrame = (units[id].parts[0].getAnimation() == 0) ? 0 : 1;
        queueSprite(sprites[11], flagFrame, x, y);
    }

    public static void drawUnitItem(int id, int itemGrade) {
        int x = units[id].pixelX;
        int y = units[id].pixelY;
        if (!(units[id].buildState.unitType == -1)) {
            int spriteId = units[id].spriteIndexForBuild();
            int frame = Unit.toBuildFrame(itemGrade);
            queueSprite(sprites[spriteId], frame, x, y);
        }
        int flagFrame = (units[id].parts[0].getAnimation() == 0) ? 0 : 1;
        queueSprite(sprites[11], flagFrame, x, y);
        // drawUnitStatus is called afterwards, so the flag is queued twice and the
        // targetFrame-based frame is queued as well.
        drawUnitStatus(id);
    }

    private static void loadFrameData(int type) {
        // The first pass only counts records so the outer array can be sized; the second pass
        // reads them.
        byte[] data = readBytes(type);
        int frameCount = 0;
        // each record: an 8-byte header, then (count + 1) shorts, count read right after the header
        for (int i = 0; i < data.length; i += 8, i += (readShortAt(data, i) + 1) << 1) {
            frameCount++;
        }
        int pos = 0;
        coordData[type] = new short[frameCount][];
        for (int i = 0; i < frameCount; i++) {
            // The count stored at byte 8 of the record adds to 5 fixed shorts. A count of 3 gives
            // 8 shorts, or 16 bytes, matching the 8 + 2*(3 + 1) bytes that the first pass skipped.
            int shortsPerFrame = 5 + readShortAt(data, pos + 8);
            coordData[type][i] = new short[shortsPerFrame];
            short[] frame = coordData[type][i];
            for (int j = 0; j < shortsPerFrame; j++) {
                frame[j] = readShortAt(data, pos);
                pos += 2;
            }
            // Records of kind 1 with a non-negative value 7 move a -3 or -2 in value 6 into bits
            // 10 or 9 of value 7, then clear value 6. Such records need at least 8 shorts.
            if (!(frame[0] != 1 || frame[7] < 0)) {
                switch (frame[6]) {
                    case -3:
                        frame[7] |= (1 << 10);
                        break;
                    case -2:
                        frame[7] |= (1 << 9);
                }
                frame[6] = 0;
            }
        }
    }

    /**
     * Reads and writes go straight into coordData with no bounds check, so the type must have
     * been loaded.
     */
    private static short getFrameValue(int type, int frame, int index) {
        return coordData[type][frame][index];
    }

    private static void setFrameValue(int type, int frame, int index, int value) {
        coordData[type][frame][index] = (short) value;
    }

  /*
   * Draws layout elements from short-array tables (sprites, colored boxes and text labels) and
   * renders text with alignment, vertical scrolling, inline markers and sideways-scrolling marquees.
   * It also runs a table-driven sequence of 36 tasks. All state is static and shared: layouts and
   * sprites feed the draw methods, the marquee arrays carry scroll state between drawText and
   * updateMarquees, and the task arrays are read by checkTasks, startTask and acceptQuest. frameMillis
   * is added each frame to the animation, marquee, scrolling and task-delay timers.
   * updateLayoutAnimations and updateMarquees must run each frame, or animations stand still and
   * marquee slots are never freed.
   */
    // Advances the frame timers of the animated elements of a layout.
    private static void updateLayoutAnimations(int layout) {
        // Kind-1 elements count down a delay in field 22 before animating. Kind-4 elements count
        // down their shrink divisor in field 12.
        for (int i = 0; i < coordData[layout].length; i++) {
            short[] element;
            if ((element = coordData[layout][i])[0] == 1) {
                short delayStep = element[21];
                short anim = element[7];
                short frame = element[6];
                // A positive step in field 21 holds the animation until the counter in field 22
                // reaches zero. A negative step keeps the counter rising and never animates. A
                // zero step animates straight away.
                if (delayStep > 0 && element[22] > 0) {
                    element[22]--;
                } else if (delayStep < 0) {
                    element[22]++;
                } else if (anim >= 0) {
                    short spriteIndex = element[5];
                    Sprite sprite;
                    if ((sprite = sprites[spriteIndex]) != null) {
                        // Field 13 accumulates time in the current frame. Example: a frame
                        // duration of 3 with frameTicks 33 gives a threshold of 99, so
                        // with frameMillis 40 the frame advances on the third call (120) and the
                        // timer restarts at 0.
                        int time = element[13] + frameMillis;
                        int frameCount = sprite.getStepCount(anim);
                        if (time >= sprite.getFrameDuration(anim, frame) * frameTicks) {
                            time = 0;
                            // The modulo wraps the last frame back to 0, so animations loop
                            // forever.
                            element[6] = (short) ((frame + 1) % frameCount);
                        }
                        element[13] = (short) time;
                    }
                }
            } else {
                if (element[0] == 4 && element[11] > 0 && element[12] > 0) {
                    // This is the divisor drawBoxElement shrinks by. Counting it down grows the
                    // box back to full size, which drawBoxElement reaches once the divisor is 1 or
                    // 0.
                    element[12]--;
                }
            }
        }
    }

    /**
     * Draws an element on the screen graphics with font flags 0. In the full drawElement the text
     * mode then follows menuScreen.
     */
    private static void drawElement(String text, int layout, int index, boolean selected) {
        drawElement(graphics, text, layout, index, selected, 0, 0, 0);
    }

    private static void drawElement(String text, int layout, int index, boolean selected, int style) {
        drawElement(graphics, text, layout, index, selected, 0, 0, 2);
    }

    /**
     * Draws an element's sprite only, with no text and no selection.
     */
    private static void drawElement(int layout, int index) {
        drawElement(graphics, null, layout, index, false, 0, 0, 0);
    }

    private static void drawElement(Graphics graphics, int layout, int index) {
        drawElement(graphics, null, layout, index, false, 0, 0, 0);
    }

    private static void drawElement(int layout, int index, boolean selected) {
        drawElement(graphics, null, layout, index, selected, 0, 0, 0);
    }

    private static void drawElement(int layout, int index, boolean selected, int offsetX, int offsetY) {
        drawElement(graphics, null, layout, index, selected, offsetX, 0, 0);
    }

    /**
     * Element fields used: 5 sprite index, 6 frame, 7 animation (negative means a plain frame), 8
     * sprite flags, 9 selectable, 20 alternate animation or frame. The element position is the
     * sprite's centre, which is why text boxes subtract half the frame size.
     */
    private static void drawElement(Graphics graphics, String text, int layout, int index, boolean selected,
            int offsetX, int offsetY, int fontFlags) {
        short[] element;
        short spriteIndex = (element = coordData[layout][index])[5];
        short frame = element[6];
        short anim = element[7];
        Sprite sprite;
        // An unloaded sprite slot skips the element silently.
        if ((sprite = sprites[spriteIndex]) == null) {
            return;
        }
        // selected elements show their alternate animation or frame
        if (selected && element[9] > 0) {
            if (anim > 0) {
                anim = element[20];
                // The alternate animation may have fewer frames than the current frame index, so
                // the index falls back to 0.
                if (frame >= sprite.getStepCount(anim)) {
                    frame = 0;
                }
            } else {
                frame = element[20];
            }
        }
        // Sprites are shared between elements, so an element's flags override is undone at the end
        // of the method.
        int oldFlags = sprite.getVariant();
        if (element[8] > 0) {
            sprite.setVariant(element[8]);
        }
        if (anim < 0) {
            sprite.drawFrame(graphics, frame, element[2] + offsetX, element[3] + offsetY, 0, 0, 0);
            if (text != null) {
                if (menuScreen == 3) {
                    // The text box is inset from the frame: 33 pixels on the left and 56 narrower
                    // overall. Example: a frame 200 wide centred at 160 gives text x = 160 - 100 +
                    // 33 = 93 and width 144.
                    drawText(graphics, text, element[2] + offsetX - (sprite.getFrameWidth(frame) >> 1) + 5 + 28,
                            element[3] + offsetY - (sprite.getFrameHeight(frame) >> 1),
                            sprite.getFrameWidth(frame) - 56, sprite.getFrameHeight(frame), 1, 1, fontFlags, 3);
                } else {
                    // Text mode 3 (marquee) is used when menuScreen is 0 or 3; any other menuScreen
                    // gives mode 0.
                    drawText(graphics, text, element[2] + offsetX - (sprite.getFrameWidth(frame) >> 1) + 5 + 28,
                            element[3] + offsetY - (sprite.getFrameHeight(frame) >> 1),
                            sprite.getFrameWidth(frame) - 56, sprite.getFrameHeight(frame), 1, 1, fontFlags,
                            menuScreen == 0 ? 3 : 0);
                }
            }
        } else {
            sprite.drawAnimFrame(graphics, anim, frame, element[2] + offsetX, element[3] + offsetY, 0, 0, 0);
            if (text != null) {
                // For animated elements the text box is the exact bounds of the frame the
                // animation frame maps to, with no inset.
                drawText(graphics, text,
                        element[2] + offsetX - (sprite.getFrameWidth(sprite.getFrameIndex(anim, frame)) >> 1),
                        element[3] + offsetY - (sprite.getFrameHeight(sprite.getFrameIndex(anim, frame)) >> 1),
                        sprite.getFrameWidth(sprite.getFrameIndex(anim, frame)),
                        sprite.getFrameHeight(sprite.getFrameIndex(anim, frame)), 1, 1, fontFlags, 0);
            }
        }
        sprite.setVariant(oldFlags);
    }

    private static void drawBoxElement(int layout, int index, int offsetX, int offsetY) {
        drawBoxElement(graphics, 3, index, 0, 0);
    }

    private static void drawBoxElement(Graphics graphics, int layout, int index, int offsetX, int offsetY) {
        short[] element;
        // Box fields: 5 and 6 hold width and height, 8 to 10 the red, green and blue bytes, 11
        // enables shrinking and 12 is the divisor.
        short scaled = (element = coordData[layout][index])[11];
        int x = element[2] + offsetX;
        int y = element[3] + offsetY;
        int width = element[5];
        int height = element[6];
        // shrink the box around its centre by the scale divisor
        if (scaled > 0 && element[12] > 0) {
            // Example: x 10, width 100, divisor 2 gives x = 10 + 50 - 25 = 35 and width 50. The
            // centre stays at 60.
            x = x + width / 2 - width / 2 / element[12];
            y = y + height / 2 - height / 2 / element[12];
            width /= element[12];
            height /= element[12];
        }
        // Packs the three bytes as 0xRRGGBB. Red 255, green 128 and blue 0 give 0xFF8000.
        graphics.setColor((element[8] & 0xff) << 16 | (element[9] & 0xff) << 8 | element[10] & 0xff);
        fillRectMirrored(graphics, x, y, width, height);
    }

    private static void drawLabel(String text, int layout, int index) {
        drawLabel(text, layout, index, 0, 0);
    }

    private static void drawLabel(Graphics graphics, String text, int layout, int index) {
        drawLabel(graphics, text, layout, index, 0, 0);
    }

    private static void drawLabel(String text, int layout, int index, int offsetX, int offsetY) {
        drawLabel(graphics, text, layout, index, 0, 0);
    }

    private static void drawLabel(Graphics graphics, String text, int layout, int index, int offsetX, int offsetY) {
        short[] element;
        short textId;
        // Field 17 holds a text id or -1. When it is set, the id packs two numbers as id % 1024
        // and id / 1024, so 3077 looks up (5, 3) and replaces the text argument.
        if ((textId = (element = coordData[layout][index])[17]) != -1) {
            text = lookupText(textId % 1024, textId / 1024);
        }
        // The label's box, alignments, font flags and text mode all come from the element: fields
        // 5 and 6, 10, 9, 8 and 12.
        drawText(graphics, text, element[2] + offsetX, element[3] + offsetY, element[5], element[6], element[10],
                element[9], element[8], element[12]);
    }

    // mode 1 scrolls vertically, 2 draws wrapped text with markers, 3 runs a marquee for wide text
    private static void drawText(Graphics graphics, String text, int x, int y, int width, int height, int vAlign,
            int hAlign, int fontFlags, int mode) {
        if (text == null) {
            return;
        }
        int anchor = 0;
        int textX = 0;
        int textY = 0;
        // The anchor values are the MIDP Graphics constants TOP 16, VCENTER 2 and BOTTOM 32. They
        // are ORed below with LEFT 4, HCENTER 1 and RIGHT 8. The text point moves to the matching
        // edge or centre of the box.
        switch (vAlign) {
            case 0:
                anchor = 16;
                textY = y;
                break;
            case 1:
                anchor = 2;
                textY = y + (height >> 1);
                break;
            case 2:
                anchor = 32;
                textY = y + height;
                break;
            default:
                break;
        }
        switch (hAlign) {
            case 0:
                anchor |= 4;
                textX = x;
                break;
            case 1:
                anchor |= 1;
                textX = x + (width >> 1);
                break;
            case 2:
                anchor |= 8;
                textX = x + width;
                break;
            default:
                break;
        }
        // drawnText is shared state, because parseTextMarkers rewrites it in place before it is
        // drawn.
        drawnText = text;
        int oldFlags = mainFont.getVariant();
        // Negative fontFlags keep the font's current flags. Either way, the old flags are restored
        // at the end.
        if (fontFlags >= 0) {
            mainFont.setVariant(fontFlags);
        }
        if (mode == 2) {
            // Markers are stripped and replaced with spaces before layout, so the wrapped lines
            // include their padding.
            parseTextMarkers(width, height);
            short[] lines = mainFont.layoutText(drawnText, width, height);
            mainFont.drawLayout(graphics, drawnText, lines, textX, textY, 0, -1, anchor);
        } else if (mode == 3) {
            String marqueeText = drawnText;
            int marqueeAnchor = 0;
            int marqueeX = 0;
            int marqueeY = 0;
            switch (vAlign) {
                case 0:
                    marqueeAnchor = 16;
                    marqueeY = y;
                    break;
                case 1:
                    marqueeAnchor = 2;
                    marqueeY = y + (height >> 1);
                    break;
                case 2:
                    marqueeAnchor = 32;
                    marqueeY = y + height;
                    break;
                default:
                    break;
            }
            switch (hAlign) {
                case 0:
                    marqueeAnchor |= 4;
                    marqueeX = x;
                    break;
                case 1:
                    marqueeAnchor |= 1;
                    marqueeX = x + (width >> 1);
                    break;
                case 2:
                    marqueeAnchor |= 8;
                    marqueeX = x + width;
                    break;
                default:
                    break;
            }
            // prepareText sets the static Sprite.textWidth, which is read immediately afterwards
            // for this text.
            mainFont.prepareText(marqueeText);
            int textWidth;
            if ((textWidth = Sprite.textWidth) > width) {
                // The 10-pixel gap is part of the scrolling cycle, matching the cycle length
                // updateMarquees uses.
                textWidth += 10;
                int overflow = textWidth - width;
                int slot = -1;
                // Slots are keyed by the text content, so two boxes showing the same long text
                // share one scroll offset.
                for (int i = 0; i < 50; i++) {
                    if (marqueeTexts[i] != null && marqueeText.equals(marqueeTexts[i])) {
                        slot = i;
                        break;
                    }
                }
                if (slot == -1) {
                    int freeSlot = -1;
                    for (int i = 0; i < 50; i++) {
                        if (marqueeTexts[i] == null) {
                            freeSlot = i;
                            break;
                        }
                    }
                    startMarquee(freeSlot, marqueeText);
                    // Each draw adds to the slot's drawn time. updateMarquees frees the slot once
                    // its alive time has run 2000 ahead of the drawn time, meaning it went undrawn
                    // for about that long.
                    marqueeDrawnTime[freeSlot] += frameMillis;
                    // The clip keeps the scrolled text inside its box. The full-screen clip is
                    // restored after the draw.
                    setClipMirrored(graphics, x, y, width, height);
                    mainFont.drawTextAt(graphics, marqueeText, marqueeX, marqueeY, marqueeAnchor);
                } else {
                    marqueeDrawnTime[slot] += frameMillis;
                    setClipMirrored(graphics, x, y, width, height);
                    mainFont.drawTextAt(graphics, marqueeText, marqueeX - marqueeOffsets[slot], marqueeY, marqueeAnchor);
                    // draw the wrapped-around copy once the text has scrolled far enough
                    if (marqueeOffsets[slot] >= overflow - marqueeX) {
                        // The trailing copy sits one full cycle (text width plus gap) to the
                        // right, so the text appears to loop without a blank stretch.
                        mainFont.drawTextAt(graphics, new StringBuffer().append(" ").append(marqueeText).toString(),
                                marqueeX - marqueeOffsets[slot] + textWidth, marqueeY, marqueeAnchor);
                    }
                }
                setClipMirrored(graphics, 0, 0, canvasWidth, canvasHeight);
            } else {
                mainFont.drawTextAt(graphics, drawnText, marqueeX, marqueeY, marqueeAnchor);
            }
        } else if (mode == 1) {
            // lines[0] from layoutText is used as the line count.
            short[] lines = mainFont.layoutText(drawnText, width, height);
            int lineHeight = mainFont.getFontHeight() + mainFont.getLineGap();
            // Scrolling runs until the last line has passed plus half the box height. Example: 4
            // lines, a line height of 12 and a box 60 high give 48 + 30 = 78, so an offset of 77
            // resets to the top.
            int textHeight = lines[0] * lineHeight + (height >> 1);
            setClipInScreen(x, y, width, height);
            mainFont.drawLayout(graphics, drawnText, lines, textX, textY - textScrollY, 0, -1, anchor);
            if (textScrollY + 1 >= textHeight) {
                resetScroll();
            }
            if (gameState == 6 && menuScreen == 8) {
                if (touchDragged) {
                    textScrollDelay = 45;
                    // While dragging, the offset can go back at most a quarter of the box height
                    // past the top. Going beyond the end wraps by modulo.
                    if ((textScrollY -= dragStepY) < -(height >> 2)) {
                        textScrollY = -(height >> 2);
                    } else if (textScrollY + 1 > textHeight) {
                        textScrollY %= textHeight - 1;
                    }
                } else if (textScrollDelay > 45) {
                    textScrollY++;
                } else {
                    textScrollDelay++;
                }
            }
            setClipInScreen(0, 0, canvasWidth, canvasHeight);
        } else {
            parseTextMarkers(width, height);
            mainFont.drawTextAt(graphics, drawnText, textX, textY, anchor);
        }
        mainFont.setVariant(oldFlags);
    }

    private static void resetScroll() {
        textScrollY = 0;
        textScrollDelay = 0;
    }

    /**
     * Resets all four parallel marquee entries for one slot and binds the slot to the text.
     */
    private static void startMarquee(int slot, String text) {
        try {
            marqueeDrawnTime[slot] = 0;
            marqueeAliveTime[slot] = 0;
            marqueeTexts[slot] = text;
            marqueeOffsets[slot] = 0;
        } catch (Exception e) {
            System.out.println("" + slot);
        }
    }

    // Scrolls active marquees and frees those that were not drawn for two seconds.
    private static void updateMarquees() {
        for (int slot = 0; slot < 50; slot++) {
            if (marqueeTexts[slot] != null) {
                marqueeAliveTime[slot] += frameMillis;
                mainFont.prepareText(marqueeTexts[slot]);
                // The cycle matches the text width plus the 10-pixel gap that drawText uses. The
                // offset wraps within it and advances 1 pixel per call.
                int cycle = Sprite.textWidth + 10;
                marqueeOffsets[slot]++;
                if (marqueeOffsets[slot] > cycle) {
                    marqueeOffsets[slot] -= cycle;
                }
                if (marqueeAliveTime[slot] - marqueeDrawnTime[slot] >= 2000) {
                    marqueeDrawnTime[slot] = 0;
                    marqueeAliveTime[slot] = 0;
                    marqueeTexts[slot] = null;
                    marqueeOffsets[slot] = 0;
                }
            }
        }
    }

    // Replaces "^NN" markers with spaces and records their value, line and position; strips '@'.
    private static int[] parseTextMarkers(int width, int height) {
        // Each marker takes three entries (value, line count, layout entry), so the array has room
        // for five markers.
        int[] markers = new int[15];
        int count = 0;
        for (int i = 0; i < drawnText.length(); i++) {
            char c;
            if ((c = drawnText.charAt(i)) == '^') {
                int tens;
                int value;
                // Each marker is '^' followed by two digits. Example: "^07" gives 7 and "^12"
                // gives 12, and the three characters are then replaced.
                if ((tens = drawnText.charAt(i + 1) - 48) == 0) {
                    value = drawnText.charAt(i + 2) - 48;
                } else {
                    value = drawnText.charAt(i + 2) - 48 + tens * 10;
                }
                markers[count] = value;
                // Example: a character width of 4 gives 1 + 3 = 4 spaces, and a width of 5 gives 1
                // + 2 = 3 spaces.
                int padding = 5 / mainFont.getCharWidth() + (5 % mainFont.getCharWidth() != 0 ? 3 : 2);
                String prefix = drawnText.substring(0, i);
                for (int k = 0; k < padding; k++) {
                    prefix = new StringBuffer().append(prefix).append(' ').toString();
                    // The prefix is laid out halfway through the padding. This records lines[0]
                    // and the entry at index lines[0] * 2 for the marker's middle.
                    if (k == padding / 2) {
                        short[] lines = mainFont.layoutText(prefix, width, height);
                        markers[count + 1] = lines[0];
                        markers[count + 2] = lines[lines[0] << 1];
                    }
                }
                drawnText = new StringBuffer().append(prefix).append(drawnText.substring(i + 3)).toString();
                count += 3;
            } else if (c == '@') {
                String prefix = drawnText.substring(0, i);
                drawnText = new StringBuffer().append(prefix).append(drawnText.substring(i + 1)).toString();
            }
        }
        return markers;
    }

    private static void resetTasks() {
        // Puts every task back to pending (state 1) in natural order, with counts, timers and
        // progress at zero.
        for (int i = 0; i < 36; i++) {
            questStates[i] = 1;
            cellStatesB[i] = i;
            goal1Count[i] = 0;
            goal2Count[i] = 0;
            questElapsed[i] = 0;
        }
    }

    private void checkTasks() {
        if (modalOpen) {
            return;
        }
        // A new task is looked for only when no task has run yet, or the last one was 0, 1, 8, 15,
        // 16, 17 or 30, or forceNextQuest is set. After any other task the sequence waits.
        if (lastQuest != -1 && lastQuest > 1 && lastQuest != 8 && lastQuest != 15 && lastQuest != 16 && lastQuest != 17
                && lastQuest != 30 && !forceNextQuest) {
            return;
        }
        // Only the lowest pending task from 1 up is tried, and task 0 is never chosen here. If
        // startTask declines it, nothing else starts, and the same task is retried on the next
        // call.
        for (int i = 1; i < 36; i++) {
            if (questStates[i] == 1) {
                startTask(i);
                return;
            }
        }
    }

    private void startTask(int task) {
        if (task >= 0 && task < 36) {
            // Tasks start only with no dialog or menu open and playMode 2 or 8. Otherwise
            // startTask returns without advancing the delay timer.
            boolean canStart = !allowInput && !stepCaptionDue && (playMode == 2 || playMode == 8);
            if (questStates[task] == 1 && canStart) {
                // optional delay in minutes before the task starts
                if (questTable[task][1] != -1) {
                    // There is a single wait timer, shared by all tasks. It works because
                    // checkTasks always retries the same lowest pending task until it starts.
                    if (!questWaitRunning) {
                        questWaitMillis = 0L;
                        questWaitRunning = true;
                    }
                    // Column 1 is a count of 60000 ms units. Example: 2 needs 120000 ms of
                    // accumulated frameMillis before the remaining checks run.
                    if ((questWaitMillis += frameMillis) < 60000 * questTable[task][1]) {
                        return;
                    }
                    questWaitRunning = false;
                    questWaitMillis = 0L;
                }
                if (questTable[task][3] != -1) {
                    short requiredTask = questTable[task][3];
                    if (questStates[requiredTask] != 8) {
                        return;
                    }
                }
                if (questTable[task][2] != -1 && farmLevel < questTable[task][2]) {
                    return;
                }
                if (questTable[task][4] != -1) {
                    short unitType = questTable[task][4];
                    short unitId = questTable[task][5];
                    int found = 0;
                    for (int i = 0; i < units.length; i++) {
                        // A required unit type of 5 is met by units of type 3 whose precinct
                        // matches column 5. Other types need both the type and the ID to match.
                        // Column 6 is the minimum count.
                        if (units[i] != null && units[i].type == 3 && unitType == 5) {
                            if (unitId == units[i].buildState.unitType) {
                                found++;
                            }
                        } else if (units[i] != null && unitType == units[i].type && unitId == units[i].kind) {
                            found++;
                        }
                    }
                    if (found < questTable[task][6]) {
                        return;
                    }
                }
                // A task with a code message (column 7) starts only in area 1 or its own area,
                // column 21.
                if (currentArea != 1 && currentArea != questTable[task][21] && questTable[task][7] != -1) {
                    return;
                }
                // The state is set to started, and lastQuest and activeQuest are set, before the
                // area changes. This makes checkTasks' gate apply to this task from here on.
                questStates[task] = 2;
                forceNextQuest = false;
                lastQuest = task;
                activeQuest = task;
                clearAreaFlag(questTable[task][21]);
                setSlotValue(questTable[task][21], questTable[task][22]);
                switch (questTable[task][21]) {
                    case 2:
                        if (task != 1 && task != 2 && task != 31) {
                            clearStageFlags(2);
                        }
                        break;
                    case 3:
                        if (task != 16 && task != 17 && task != 17 && task != 18) {
                            clearStageFlags(3);
                        }
                        break;
                    case 4:
                        clearStageFlags(4);
                        break;
                    case 5:
                        clearStageFlags(5);
                        break;
                    default:
                        break;
                }
                resetRound();
                if (task == 0) {
                    clearAreaFlag(2);
                    setSlotValue(2, 14);
                } else if (task == 8) {
                    clearAreaFlag(3);
                    clearStageFlags(3);
                    setSlotValue(3, 19);
                }
                if (task == 25) {
                    clearAreaFlag(4);
                    clearStageFlags(4);
                }
                if (task == 3 || task == 10 || task == 23 || task == 33) {
                    clearAreaFlag(2);
                    clearStageFlags(2);
                }
                if (task == 19 || task == 26 || task == 34) {
                    clearAreaFlag(3);
                    clearStageFlags(3);
                }
                if (task == 2) {
                    createPointer(getCoordX(10, 0), getCoordY(10, 0));
                }
                // Column 63 set to 1 marks the task as highlighted while it is active.
                levelCleared = questTable[task][63] == 1;
                if (questTable[task][7] != -1) {
                    offerQuest(activeQuest);
                    return;
                }
                // Tasks with step text (column 9) switch to state 14 and leave finishing to later
                // code. Tasks without step text or a code message finish at once.
                if (questTable[task][9] != -1) {
                    seedTabNew = false;
                    loadStepText(task);
                    setState(14);
                    resultPending = true;
                    focusOnUnit();
                    return;
                }
                acceptQuest(task);
            }
        }
    }

    /**
     * Consumes the pending flag of areas 2 to 5 if it is set. Other area numbers do nothing.
     */
    private static void clearAreaFlag(int area) {
        switch (area) {
            case 2:
                if (area2Locked) {
                    area2Locked = false;
                    return;
                }
                break;
            case 3:
                if (area3Locked) {
                    area3Locked = false;
                    return;
                }
                break;
            case 4:
                if (area4Locked) {
                    area4Locked = false;
                    return;
                }
                break;
            case 5:
                if (area5Locked) {
                    area5Locked = false;
                }
                break;
            default:
                break;
        }
    }

    public static boolean isValidTask(int task) {
        if (task >= 0 && task < 36) {
            return true;
        }
        return false;
    }

    private static boolean isTaskAvailable(int task) {
        if (!isValidTask(task)) {
            return false;
        }
        // Tasks without step text count as available at once, unless column 61 is 2. Column-61
        // tasks are tied to area 5: they are available there while started and never anywhere
        // else. All other tasks need state 3 or above.
        if (questTable[task][9] == -1 && questTable[task][61] != 2) {
            return true;
        }
        if (questStates[task] == 2 && questTable[task][61] == 2 && currentArea == 5) {
            return true;
        }
        if (questTable[task][61] == 2 && currentArea != 5) {
            return false;
        }
        if (questStates[task] < 3) {
            return false;
        }
        return true;
    }

    private static void createPointer(int x, int y) {
        (guidePointer = new Menu(sprites[8], 0, 0)).setAnimation(2, -1);
        guidePointer.setPosition(x, y);
    }

    private static void updatePointer() {
        if (guidePointer != null) {
            // A target of 0 is never followed. For a positive target the unit's world position is
            // converted to screen space by subtracting the camera.
            if (pointerUnit > 0 && units[pointerUnit] != null) {
                guidePointer.setPosition(units[pointerUnit].pixelX - viewX, units[pointerUnit].pixelY - viewY);
            }
            // The pointer refreshes only while the active task is finished (state 4) and the
            // player is in that task's area, and never in area 1.
            if (activeQuest != -1 && questStates[activeQuest] == 4 && currentArea == questTable[activeQuest][21]
                    && currentArea != 1) {
                guidePointer.advance();
            }
        }
    }

    private void acceptQuest(int task) {
        // Only started tasks (state 2 or 3) finish, so repeated calls give rewards once.
        if (questStates[task] == 2 || questStates[task] == 3) {
            pressedUnitId = -1;
            releasedUnitId = -1;
            questStates[task] = 4;
            if (isAutoSaveEnabled()) {
                requestSave();
            }
            // Column 40 records the current progress as the starting point for area-1 tasks. For
            // tasks in other areas it zeroes xpForNextLevel instead.
            if (questTable[task][40] != -1) {
                if (questTable[task][21] == 1) {
                    questStartCoins[task] = coinBalance;
                } else {
                    xpForNextLevel = 0;
                }
            }
            if (questTable[task][41] != -1) {
                questElapsed[task] = 0;
            }
            if (task < 0 || task >= 36) {
                return;
            }
            // up to three rewards per task
            if (questTable[task][12] != -1) {
                // Each reward is a triplet of columns, where -1 in the first column skips it. The
                // task's area from column 21 is passed with each reward.
                pushEntry(questTable[task][12], questTable[task][13], 0, questTable[task][14], questTable[task][21]);
            }
            if (questTable[task][15] != -1) {
                pushEntry(questTable[task][15], questTable[task][16], 0, questTable[task][17], questTable[task][21]);
            }
            if (questTable[task][18] != -1) {
                pushEntry(questTable[task][18], questTable[task][19], 0, questTable[task][20], questTable[task][21]);
            }
        }
    }


    /**
     * Autosave is on outside the tutorial only: updateTimer saves just while allowInput is false.
     */
    private static boolean isAutoSaveEnabled() {
        return !allowInput;
    }
  /*
   * Tracks progress toward per-building objectives and drives the in-game dialogue that follows.
   * triggerStep counts matching unit events into four counters per building (goal1Count to
   * goal4Count), and checkQuestDone compares them with thresholds in the building's questTable
   * row. A finished building moves from state 4 to 5, and then finishStep moves it to 6 and later to
   * 8. finishStep and loadStepText fill messageIds and reset the text box. updateStep advances
   * through those messages each frame while showText draws the current one. When the last message
   * closes, updateStep runs the follow-up chain that finishStep deferred. All of this state is
   * static, so the static helpers and the instance methods read and write the same fields.
   */
  /**
   * Holds all game state in static fields, so the static objective helpers and the instance methods
   * updateStep, showText and initMenus work on the same data.
   */
   /**
    * Records one event of kind stepAction by a unit against quest questId, raising each
    * objective counter whose step action, category and kind or owner match, then tests for
    * completion.
    */
   public static void triggerStep(int questId, Unit actingUnit,
      int stepAction) {
      // Buildings whose [21] differs from the current mode, or calls without a unit, go on only
      // for type 0 or the listed tower types, and only once their first counter has reached its
      // target.
      if ((currentArea != questTable[questId][21])
            || (actingUnit == null)) {
         boolean isOutpost = ((questId == 0) && (goal1Count[questId] >= questTable[questId][27]));
         boolean isTower = ((questId == 3) || (questId == 8)
               || (questId == 10) || (questId == 19)
               || (questId == 23) || (questId == 25)
               || (questId == 26) || (questId == 30)
               || (questId == 33) || (questId == 34))
               && (goal1Count[questId] >= questTable[questId][27]);
         if (!isOutpost && !isTower) {
            return;
         }
      }
      // Only buildings in state 4 count events; other states ignore the call entirely.
      if (questStates[questId] == 4) {
         // First objective: stepAction must equal column 24 and the objective must be enabled (column
         // 25 not -1).
         if ((questTable[questId][24] == stepAction)
            && (questTable[questId][25] != -1)) {
            // Category 5 matches by unit kind against column 26. Either branch counts a kind
            // match, so the column 61 and questIndex test does not change the result.
            if (questTable[questId][25] == 5) {
               if (questId == 15) {
                  goal1Count[questId]++;
               }
               if ((questTable[questId][61] == 7)
                   && (actingUnit.buildState.unitType == questTable[questId][26])
                   && (actingUnit.questIndex == questId)) {
                  goal1Count[questId]++;
               } else if (actingUnit.buildState.unitType == questTable[questId][26]) {
                  goal1Count[questId]++;
               }
            } else if (questTable[questId][25] == actingUnit.type) {
               if ((questId == 11) || (questId == 29)
                     || (questId == 12)) {
                  goal1Count[questId]++;
               } else if (actingUnit.kind == questTable[questId][26]) {
                  // Example: on level 17 a matching unit at (4,7) counts only if some marked index
                  // holds markedTileX 4 and markedTileY 7. The loop stops at the first hit, so it counts
                  // at most once per call.
                  if (activeQuest == 17) {
                     // on this level only units standing on a marked cell count
                     for (int i = 0;; i = nextHistoryIndex(i)) {
                        if (i == markedTileEnd) {
                           break;
                        }
                        if ((actingUnit.tileX == markedTileX[i]) && (actingUnit.tileY == markedTileY[i])) {
                           goal1Count[questId]++;
                           break;
                        }
                     }
                  } else {
                     goal1Count[questId]++;
                  }
               }
            }
         }

         // On level 17, step 18 by a unit with the required owner standing on a mark takes one
         // count back. The actor in pickUpUnitId is then drawn and removed even if no mark matched.
         if (((activeQuest == 17) && (stepAction == 18))
               && (actingUnit.kind == questTable[questId][26])) {
            for (int i = 0;; i = nextHistoryIndex(i)) {
               if (i == markedTileEnd) {
                  break;
               }
               if ((actingUnit.tileX == markedTileX[i])
                     && (actingUnit.tileY == markedTileY[i])) {
                  goal1Count[questId]--;
                  break;
               }
            }

            drawUnitStatus(pickUpUnitId);
            removePlot(pickUpUnitId);
         }
         // Second objective, same pattern using columns 28 to 30; here only types 11 and 12 skip
         // the owner check.
         if (questTable[questId][28] == stepAction
               && questTable[questId][29] != -1) {
            if (questTable[questId][29] == 5) {
               if ((questTable[questId][61] == 7)
                     && (actingUnit.buildState.unitType == questTable[questId][30])
                     && (actingUnit.questIndex == questId)) {
                  goal2Count[questId]++;
               } else if (actingUnit.buildState.unitType == questTable[questId][30]) {
                  goal2Count[questId]++;
               }
            } else if (questTable[questId][29] == actingUnit.type) {
               if ((questId == 11) || (questId == 12)) {
                  goal2Count[questId]++;
               } else if (actingUnit.kind == questTable[questId][30]) {
                  goal2Count[questId]++;
               }
            }
         }
         // Third objective, columns 32 to 34; non-kind categories always need the owner to match.
         if (questTable[questId][32] == stepAction
               && questTable[questId][33] != -1) {
            if (questTable[questId][33] == 5) {
               if ((questTable[questId][61] == 7)
                     && (actingUnit.buildState.unitType == questTable[questId][34])
                     && (actingUnit.questIndex == questId)) {
                  goal3Count[questId]++;
               } else if (actingUnit.buildState.unitType == questTable[questId][34]) {
                  goal3Count[questId]++;
               }
            } else if (questTable[questId][33] == actingUnit.type) {
               if (actingUnit.kind == questTable[questId][34]) {
                  goal3Count[questId]++;
               }
            }
         }
         // Fourth objective, columns 36 to 38, checked the same way as the third.
         if (questTable[questId][36] == stepAction
               && questTable[questId][37] != -1) {
            if (questTable[questId][37] == 5) {
               if ((questTable[questId][61] == 7)
                     && (actingUnit.buildState.unitType == questTable[questId][38])
                     && (actingUnit.questIndex == questId)) {
                  goal4Count[questId]++;
               } else if (actingUnit.buildState.unitType == questTable[questId][38]) {
                  goal4Count[questId]++;
               }
            } else if (questTable[questId][37] == actingUnit.type) {
               if (actingUnit.kind == questTable[questId][38]) {
                  goal4Count[questId]++;
               }
            }
         }
         // Completion is re-tested after every counted event, so a building finishes on the call
         // that brings its last counter up to target.
         checkQuestDone(questId);

      }
   }

   /**
    * Reports whether a unit of category 3 owned by 5 still helps some objective of building id.
    * That holds when an objective matches by kind (category 5), the unit's kind fits and its
    * counter is below target. Example: [25] 5, [26] 2, [27] 3, counter 1 and kind 2 gives true.
    */
   private static boolean matchesTrigger(Unit hero, int id) {
      if ((hero != null) && ((hero.type) == 3)
            && ((hero.kind) == 5)) {
         // A negative id cannot index the rows, so it yields false.
         if ((id >= 0)) {
            if (questTable[id][25] == 5) {
               if (hero.buildState.unitType == questTable[id][26]) {
                  if (goal1Count[id] < questTable[id][27]) {
                     return (true);
                  }
               }
            }
            if (questTable[id][29] == 5) {
               if (hero.buildState.unitType == questTable[id][30]) {
                  if (goal2Count[id] < questTable[id][31]) {
                     return (true);
                  }
               }
            }
            if (questTable[id][33] == 5) {
               if (hero.buildState.unitType == questTable[id][34]) {
                  if (goal3Count[id] < questTable[id][35]) {
                     return (true);
                  }
               }
            }
            if (questTable[id][37] == 5) {
               if (hero.buildState.unitType == questTable[id][38]) {
                  if (goal4Count[id] < questTable[id][39]) {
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
   private static void checkQuestDone(int questId) {
      if (questStates[questId] == 4) {
         if ((questTable[questId][25] == -1)
               || (goal1Count[questId] >= questTable[questId][27])) {
            if ((questTable[questId][29] == -1)
                  || (goal2Count[questId] >= questTable[questId][31])) {
               if ((questTable[questId][33] == -1)
                     || (goal3Count[questId] >= questTable[questId][35])) {
                  if ((questTable[questId][37] == -1)
                        || (goal4Count[questId] >= questTable[questId][39])) {
                     // Column 40 is a cost gate. In mode [21] 1 it needs coins of at least cost
                     // plus questStartCoins; for example, cost 50 and bonus 10 need 60 coins.
                     if (questTable[questId][40] != -1) {
                        if (questTable[questId][21] == 1) {
                           if (coinBalance < (questTable[questId][40]+questStartCoins[questId])) {
                              return;
                           }
                        } else {
                           if ((0) < (questTable[questId][40])) {
                              return;
                           }
                        }
                     }
                     // Buildings 7, 21 and 32 never complete here, however their counters stand.
                     if (!((questId == 7) || (questId == 21) || (questId == 32))) {
                        // every marked cell must still hold its unit and the owned count must match
                        if ((questId == 17) && (currentArea == 3)) {
                           for (int j = 0;; j = nextHistoryIndex(j)) {
                              if (j == markedTileEnd) {
                                 int owned = 0;
                                 for (int i = 0; i < units.length; i++) {
                                    if (units[i] != null) {
                                       if (units[i].type == 3) {
                                          if (units[i].kind == 5) {
                                             owned++;
                                          }
                                       }
                                    }
                                 }
                                 if (owned != questTable[17][27]) {
                                    return;
                                 }
                                 break;
                              }
                              // getCell layer 0 is read as a unit slot. Slot 0 or less, an empty
                              // slot, or a unit standing elsewhere fails the check.
                              int cell = getCell(markedTileX[j], markedTileY[j], 0);
                              if ((cell > 0) && (units[cell] != null)
                                    && (units[cell].tileX == markedTileX[j])
                                    && (units[cell].tileY == markedTileY[j])) {
                                 continue;
                              }
                              return;
                           }
                        }
                        // The marks belong to questId 17 only, so they are cleared once it
                        // completes and a later round starts with empty marks.
                        if (questId == 17) {
                           for (int i = 0; i < 30; i++) {
                              markedTileX[i] = -1;
                              markedTileY[i] = -1;
                           }
                           gestureCount = 0;
                           markedTileEnd = 0;
                        }
                        // State 5 is what finishStep looks for, so this must be set before the
                        // finishStep call below.
                        questStates[questId] = 5;
                        tickAchievement(15);
                        if (questTable[questId][12] != -1) {
                           // queueTail() is re-read every pass and i steps back after each
                           // removal, so the same position is tested again. Entries whose
                           // effectTimers is 2 to 5 are dropped.
                           for (int i = 0; i < queueCount(); i++) {
                              int slot = i;
                              slot = resolveSlot(i);
                              if ((effectTimers[slot] == 2)
                                    || (effectTimers[slot] == 3)
                                    || (effectTimers[slot] == 4)
                                    || (effectTimers[slot] == 5)) {
                                 removeEntry(slot);
                                 i--;
                              }
                           }
                        }
                        finishStep(questId);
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
      if (questStates[id] == 5) {
         questStates[id] = 6;
         // The test reads the activeQuest row, not the id row, so the message depends on the
         // active level.
         if (questTable[activeQuest][51] != -1) {
            toolbarVisible = false;
            // Levels that only break leave messageIds as it was. Levels without a case, such as 15
            // to 17, get the default text.
            switch (activeQuest) {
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
            // Resets textIndex and the box. State 14, the camera focus and textHolding then hold
            // input for the first second of the dialogue.
            loadTextBox();
            setState(14);
            focusOnUnit();
            textHolding = true;
            textHoldTime = 0;
            return;
         }
         // Column 57 (and optionally 59) names cells to mark visited. After markVisible the
         // level's message is queued, and the building stays in state 6.
         if (questTable[id][57] != -1) {
            unlock(questTable[id][57], questTable[id][58]);
            if (questTable[id][59] != -1) {
               unlock(questTable[id][59],
                     questTable[id][60]);
            }
            markNextUnlocks();
            queueLevelMessage(id);
            return;
         }
         if (questTable[id][42] != -1) {
            showQuestDone();
            return;
         }

         // Final state. Clearing activeQuest means no level is active, and the bonus timer starts
         // only when isGameOver reports true.
         questStates[id] = 8;
         activeQuest = -1;
         if (isOnFarm()) {
            startHintCycle();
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
      switch (currentArea) {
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
    * Sets up the bonus stage only when dialogOpen is on and dialogAnswer is not 0. It collects
    * owner-5 units into stepUnits and takes the owner-12 unit as selectedUnit (the last one
    * found wins), then starts with a caption delay of 10 in state 9.
    */
   private void initMenus() {
      if (dialogOpen) {
         if (dialogAnswer != 0) {
            finishDialog();
            tutorialStep = 0;
            dialogY = 1;
            markerCount = 0;
            stepMarkers = new Menu[10];
            tutorialGuide = new Menu(sprites[84], 0, 0);
            tutorialGuide.setAnimation(1, -1);
            // stepUnits holds ten entries, so the first 160 slots are expected to contain at
            // most ten units owned by 5.
            int cells = 0;
            stepUnits = new Unit[10];
            for (int i = 0; i < 160; i++) {
               if ((units[i] != null) && (units[i].kind == 5)) {
                  stepUnits[cells] = units[i];
                  cells++;
               } else if ((units[i] != null)
                     && (units[i].kind == 12)) {
                  selectedUnit = units[i];
               }
            }
            setupTutorialStep();
            captionAge = 10;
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
               units[i].markShown(visible);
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
      toolbarCode = -1;
      if (!checkHit(4, 16) && !justResumed) {
         if ((messageIds == null) || (messageIds.length <= 0)) {
            textIndex = 0;
            textBox = null;
            toolbarVisible = true;
            setState(2);
         } else if (textHolding) {
            // Example: with frameMillis 50 the hold lasts 20 frames before advancing is allowed.
            textHoldTime = textHoldTime + frameMillis;
            if (textHoldTime >= 1000) {
               textHolding = false;
               textHoldTime = 0;
            }
         } else {
            boolean canAdvance = tapPending;
            if (canAdvance) {
               // Past the last message the dialogue is torn down and state 2 restored before the
               // follow-up actions run.
               if (++textIndex >= messageIds.length) {
                  messageIds = null;
                  toolbarVisible = true;
                  setState(2);
                  modalOpen = false;
                  guidePointer = null;
                  // A positive visitorSlot names a unit slot to move away from the cursor area,
                  // with the camera locked.
                  if (visitorSlot > 0) {
                     if (units[visitorSlot] != null) {
                        cameraLocked = true;
                        int diffX = visitorTileX;
                        int diffY = visitorTileY;
                        // search the map quadrant away from the unit for a free cell
                        if (diffX > (mapSize >> 1)) {
                           if (diffY > (mapSize >> 1)) {
                              for (int x2 = visitorTileX - 3; x2 >= 0; x2--) {
                                 for (int y2 = visitorTileY; y2 < mapSize; y2++) {
                                    if (getCell(x2, y2, 1) <= 1) {
                                       // The byte cast keeps only values below 128, so map
                                       // coordinates are expected to stay below that.
                                       visitorTileX = (byte) x2;
                                       visitorTileY = (byte) y2;
                                       x2 = -1;
                                       y2 = mapSize;
                                    }
                                 }
                              }
                           } else {
                              for (int y2 = visitorTileY; y2 < mapSize; y2++) {
                                 for (int x2 = visitorTileX + 3; x2 >= 0; x2--) {
                                    if (getCell(x2, y2, 1) <= 1) {
                                       visitorTileX = (byte) x2;
                                       visitorTileY = (byte) y2;
                                       x2 = -1;
                                       y2 = mapSize;
                                    }
                                 }
                              }
                           }
                        } else if (diffY > (mapSize >> 1)) {
                           for (int y2 = visitorTileY; y2 > 0; y2--) {
                              for (int x2 = visitorTileX - 3; x2 >= 0; x2--) {
                                 if (getCell(x2, y2, 1) <= 1) {
                                    visitorTileX = (byte) x2;
                                    visitorTileY = (byte) y2;
                                    x2 = -1;
                                    y2 = -1;
                                 }
                              }

                           }
                        } else {
                           for (int x2 = visitorTileX + 3; x2 < mapSize; x2++) {
                              for (int y2 = visitorTileY; y2 >= 0; y2--) {
                                 if (getCell(x2, y2, 1) <= 1) {
                                    visitorTileX = (byte) x2;
                                    visitorTileY = (byte) y2;
                                    x2 = mapSize;
                                    y2 = -1;
                                 }
                              }
                           }
                        }
                        units[visitorSlot].setMoveTarget(visitorTileX, visitorTileY);
                        questGiverLeaving = true;
                     }
                  }
                  // Resumes the chain finishStep skipped while the completion message showed:
                  // reveal cells and queue a message, or flushLog, or else finish the building in
                  // state 8. The optional [52] warning appears first.
                  if (isValidTask(activeQuest) && (questTable[activeQuest][51] != -1)) {
                     if (questStates[activeQuest] == 6) {
                        int id = activeQuest;
                        if (questTable[id][57] != -1) {
                           unlock(questTable[id][57], questTable[id][58]);
                           if (questTable[id][59] != -1) {
                              unlock(questTable[id][59],
                                    questTable[id][60]);
                           }
                           markNextUnlocks();
                           queueLevelMessage(id);
                        } else if (questTable[id][42] != -1) {
                           showQuestDone();
                        } else {
                           if (questTable[id][52] != -1) {
                              showWarning();
                           }
                           questStates[id] = 8;
                           activeQuest = -1;
                           if (isOnFarm()) {
                              startHintCycle();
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
                  // centres on unit 0, 1 scrolls to markerCol and markerRow.
                  if (isValidTask(activeQuest) && (questTable[activeQuest][9] != -1)) {
                     if (questStates[activeQuest] == 2) {
                        if ((activeQuest == 0) && (questTable[activeQuest][10] != -1)) {
                           int id = activeQuest;
                           questStates[id] = 3;
                        }
                        acceptQuest(activeQuest);
                        int id = activeQuest;

                        if (questTable[id][62] == 0) {
                           centerCameraOnPointer(units[0]);
                        } else if (questTable[id][62] == 1) {
                           startCameraScroll(scrollStartX, scrollStartY);
                        }
                     }
                  }
                  int slot;
                  // In mode 2 on level 12, the unit found by findUnit (slot 0 excluded) walks to
                  // the target from computeSlopeDeltas, but only when that target lies inside the
                  // map.
                  if (currentArea == 2) {
                     if (activeQuest == 12) {
                        if ((slot = findUnit((byte) 4, 30)) > 0) {
                           computeSlopeDeltas(scrollStartX, scrollStartY);
                           if ((targetX >= 0) && (targetX < mapSize)
                                 && (targetY >= 0) && (targetY < mapSize)) {
                              units[slot].setMoveTarget(targetX, targetY);
                           }
                        }
                     }
                  }
               }
            }
         }
      } else {
         // While checkHit(4,16) holds or dirty is set, advancing is blocked; a release there opens
         // the pause menu instead, ending the toolbar's press as its own path does.
         toolbarCode = 8;
         if (touchReleased) {
            endNest();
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
         drawElement(portrait, 0);
         int markerIndex;
         // '@' is replaced by the hero's name
         if ((markerIndex = message.indexOf("@")) > -1) {
            // farmerChoice 1 or 0 picks one of two fixed names; any other value drops the marker
            // with nothing inserted.
            StringBuffer buffer = new StringBuffer("");
            buffer.append(message.substring(0, markerIndex));
            if (farmerChoice == 1) {
               buffer.append("Alex");
            } else if (farmerChoice == 0) {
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
         // depending on farmerChoice, and text without a code keeps frame 0.
         if (expression.equals("%0")) {
            setFrameValue(portrait, 1, 6, ((farmerChoice == 0) ? 1 : 5));
            drawElement(portrait, 1);
         } else if (expression.equals("%1")) {
            drawElement(portrait, 2);
         } else if (expression.equals("%2")) {
            drawElement(portrait, 3);
         } else if (expression.equals("%3")) {
            drawElement(portrait, 4);
         }
         // The box is updated before the text is drawn, so the text appears over the current box
         // frame.
         textBox.advance();
         drawLabel(message, portrait, 6);
         drawElement(4, 16, (toolbarCode == 8));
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
      textBox.attach(sprites[81]);
      textBox.setAnimation(0, -1);
      textBox.setPosition(getCoordX(11,5), getCoordY(11,5));
      textIndex = 0;
   }

  /*
   * Game state for a Canvas-based MIDP screen that also runs as a Runnable, with routines to reset
   * that state, track unlocks and progress, and choose where a 4x4 block goes on a square map of
   * side mapSize. Almost every field is static and shared by the helpers below, which talk through
   * fields instead of return values. rightEdge/boundsTop are an output slot written by findPlacement,
   * collectCandidates, isAreaFree, useBestCandidate and clampPlacement, so a caller must read them
   * straight after the call that set them. The unlock helpers read the four unlock tables against
   * the level in gameConstants[0][0] and keep per-entry unlocked and notice flags. Goal and bonus bit
   * masks fire events when they empty, and resetGame clears saves, state and progress before setting
   * gameState to 12.
   */
  /**
   * Only running belongs to an instance; every other field is static, so its value is shared by all
   * instances and stays until a reset method overwrites it.
   */
    /**
     * Returns the dialog, text, tutorial, turn, selection, camera, scroll, path, build and stat
     * state to a fresh-game baseline. resetMenus, resetUnits and resetPath handle their own parts,
     * and the stat and anchor arrays are newly allocated, not cleared in place.
     */
    private void resetState() {
        tutorialStep = 0;
        stepMarkers = null;
        markerCount = 0;
        tutorialGuide = null;
        stepCaptionDue = false;
        stepUnits = null;
        boxClosed = false;
        captionText = null;
        captionAge = 0;
        // Page counts start at 1 rather than 0, so a fresh dialog or tutorial counts as one page.
        dialogY = 1;
        shopTab = 0;
        shopEntry = 0;
        currentTable = null;
        shopButton = 0;
        itemCount = 0;
        shopPageCount = 0;
        menuPage = 0;
        shopTitle = null;
        inBattle = false;
        shopRow = 0;
        shopRows = null;
        GameCanvas self = this;
        resetRound();
        dialogAnswer = 0;
        dialogType = 0;
        buttonLayout = 1;
        dialogTitle = null;
        dialogMessage = null;
        iconCaption = null;
        dialogIcons = null;
        dialogChoice = 0;
        dialogPressed = 0;
        bypassQueue = false;
        messageDelay = 0;
        farmLevel = 1;
        levelXp = 0;
        coinBalance = 500;
        // Must follow the assignment of farmLevel above, because the income is derived from the
        // turn just set to 1.
        xpForNextLevel = levelXpCost(farmLevel);
        pendingCoins = 0;
        pendingXp = 0;
        selectedUnit = null;
        purchaseKind = -1;
        actionUnitId = -1;
        chosenSeed = -1;
        attackReady = false;
        dragScrollArmed = false;
        cameraDragging = false;
        cameraFlinging = false;
        pressedUnitId = -1;
        releasedUnitId = -1;
        inBattle = false;
        seedsFromStorage = false;
        placeSource = 0;
        scratchBox = null;
        markerDragging = false;
        markerCol = 0;
        markerRow = 0;
        markerX = 0;
        markerY = 0;
        dirUp = false;
        markerGrabbed = false;
        redrawWorld = false;
        tapMarkerShown = false;
        dirDown = false;
        dirLeft = false;
        turnEnded = false;
        questGiverLeaving = false;
        heldObjectMoved = false;
        area2Locked = true;
        area3Locked = true;
        area4Locked = true;
        activeMenu = null;
        selectPressed = false;
        cameraLocked = false;
        showMinimap = false;
        firstAnimalPlaced = false;
        firstBuildingPlaced = false;
        firstTreePlaced = false;
        showInfo = false;
        visitorSlot = -1;
        farmer = null;
        arrowTargetId = -1;
        clearUnits();
        resetPath();
        currentTarget = 0;
        direction = -1;
        eventStage = 0;
        waypointX = 0;
        waypointY = 0;
        savedCell = 0;
        activeQuest = -1;
        // Fresh 36-slot arrays drop any reference other code kept to the previous stats.
        questStates = new int[36];
        cellStatesB = new int[36];
        goal1Count = new int[36];
        goal2Count = new int[36];
        goal3Count = new int[36];
        goal4Count = new int[36];
        questStartCoins = new int[36];
        questElapsed = new int[36];
        layerColumns = 0;
        layerRows = 0;
        viewX = 0;
        viewY = 0;
        scrollFromX = 0;
        scrollFromY = 0;
        scrollToX = 0;
        scrollToY = 0;
        scrollStepX = 0;
        scrollStepY = 0;
        scrollStepCount = 0;
        scrollStepIndex = 0;
        cameraScrolling = false;
        cameraLocked = false;
        currentMusic = -1;
        quietTime = 0;
        arrowTargetId = -1;
        focusUnitId = -1;
        focusCursor = null;
        edgeArrow = null;
        segmentCount = 0;
        pathSegments = null;
        spawnPointCount = 0;
        spawnPoints = new int[3][2];
    }

    /**
     * Clears every saved buffer, releases resources, runs resetState and resetProgress, then drops
     * the unlock and notice arrays. Until new arrays are assigned, isUnlocked, unlock,
     * applyUnlocks and the notice checks cannot be used. Ends with gameState set to 12.
     */
    private void resetGame() {
        profileRecord = null;
        saveHeader = null;
        unitRecord = null;
        storageRecord = null;
        tableRecord = null;
        unlockRecord = null;
        releaseResources();
        resetState();
        resetProgress();
        seedUnlocked = null;
        animalUnlocked = null;
        buildingUnlocked = null;
        treeUnlocked = null;
        seedNew = null;
        animalNew = null;
        buildingNew = null;
        treeNew = null;
        mapBlocks = 12;
    }

    /**
     * ringUnitId, ringPressedButton, ringHoveredButton and ringChosenButton use -1 for "none", while the start coordinates
     * fall back to 0.
     */
    private static void resetPath() {
        actionRingOpen = false;
        ringUnitId = -1;
        ringIcons = null;
        actionTypes = null;
        actionCount = 0;
        ringSize = 0;
        ringSizeStep = 0;
        ringX = 0;
        ringY = 0;
        ringPressedButton = -1;
        ringHoveredButton = -1;
        ringChosenButton = -1;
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
        if ((head = markedTileEnd) < 0) {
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
        // With a non-negative head, only slots 0..markedTileEnd-1 are in use, so a head of 5 accepts
        // slots 0 to 4.
        if (markedTileEnd >= 0) {
            inRange = slot >= 0 && slot < markedTileEnd;
        } else {
            // With a negative head the first clause alone accepts any slot 0..29, treating the
            // ring as fully in use.
            inRange = slot >= 0 && slot < 30 || slot >= 0 && slot < markedTileEnd;
        }
        if (inRange) {
            return slot;
        }
        return -1;
    }

    /**
     * Picks a 4x4 spot next to the given one, preferring spots shared by several
     * neighbouring units, then empty spots; the result is stored in rightEdge/boundsTop.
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
        // rightEdge/boundsTop while probing, so each branch writes the result itself.
        collectCandidates(x, y + 4);
        if (chosenCandidate != -1 && candidateCount(chosenCandidate) >= 2) {
            targetX = x;
            targetY = y + 4;
            return;
        }
        collectCandidates(x + 4, y);
        if (chosenCandidate != -1 && candidateCount(chosenCandidate) >= 2) {
            targetX = x + 4;
            targetY = y;
            return;
        }
        collectCandidates(x - 4, y);
        if (chosenCandidate != -1 && candidateCount(chosenCandidate) >= 2) {
            targetX = x - 4;
            targetY = y;
            return;
        }
        collectCandidates(x, y - 4);
        if (chosenCandidate != -1 && candidateCount(chosenCandidate) >= 2) {
            targetX = x;
            targetY = y - 4;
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
                targetX = x;
                targetY = y + 4;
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
                targetX = x + 4;
                targetY = y;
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
                targetX = x;
                targetY = y - 4;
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
                targetX = x - 4;
                targetY = y;
                return;
            }
        }
        // When no side qualifies, the original spot is returned unchanged.
        targetX = x;
        targetY = y;
    }

    /** Records a candidate spot; candidates at the same spot raise each other's count. */
    private static void addCandidate(int index, int x, int y) {
        // Coordinates are written only into an unused row, so a row already holding a spot keeps
        // it and just gains count.
        if (placementCandidates[index][0] <= 0) {
            placementCandidates[index][1] = x;
            placementCandidates[index][2] = y;
        }
        placementCandidates[index][0]++;
        // Every other live row at the same spot gets one more count, and this row gets one per
        // match. If rows 0, 2 and 3 all name one spot, the counts after each add are 1; then 2,2;
        // then 3,3,3.
        for (int other = 0; other < placementCandidates.length; other++) {
            if (other != index && placementCandidates[other][0] > 0 && placementCandidates[other][1] == x && placementCandidates[other][2] == y) {
                placementCandidates[other][0]++;
                placementCandidates[index][0]++;
            }
        }
    }

    /**
     * A negative count reads as 0, so callers treat the row as unused.
     */
    private static int candidateCount(int index) {
        if (placementCandidates[index][0] >= 0) {
            return placementCandidates[index][0];
        }
        return 0;
    }

    /**
     * Requires chosenCandidate to be a valid row; after collectCandidates leaves it at -1, the array
     * access would fail.
     */
    private static void useBestCandidate() {
        targetX = placementCandidates[chosenCandidate][1];
        targetY = placementCandidates[chosenCandidate][2];
    }

    /**
     * Lazily allocates the four rows. Only the counts are reset, since addCandidate ignores rows
     * whose count is not positive and rewrites their coordinates.
     */
    private static void collectCandidates(int x, int y) {
        chosenCandidate = -1;
        if (placementCandidates == null) {
            placementCandidates = new int[4][3];
        }
        for (int i = 0; i < placementCandidates.length; i++) {
            placementCandidates[i][0] = 0;
        }
        int unit;
        // Each neighbour is paired with the opposite direction (4 with 7, 5 with 6), so the block
        // tested is the one beside that neighbour on the side facing (x, y). isAreaFree must run
        // first because it leaves the block's corner in rightEdge/boundsTop for addCandidate, and the &&
        // skips the add when the block is not clear.
        if ((unit = neighbourUnit(x, y, 4)) != -1 && isAreaFree(unit, 7)) {
            addCandidate(0, targetX, targetY);
        }
        if ((unit = neighbourUnit(x, y, 5)) != -1 && isAreaFree(unit, 6)) {
            addCandidate(1, targetX, targetY);
        }
        if ((unit = neighbourUnit(x, y, 6)) != -1 && isAreaFree(unit, 5)) {
            addCandidate(2, targetX, targetY);
        }
        if ((unit = neighbourUnit(x, y, 7)) != -1 && isAreaFree(unit, 4)) {
            addCandidate(3, targetX, targetY);
        }
        // A spot offered by two or more neighbours beats a spot offered by one; among equals, the
        // lowest row wins.
        for (int i = 0; i < placementCandidates.length; i++) {
            if (candidateCount(i) >= 2) {
                chosenCandidate = i;
                return;
            }
        }
        for (int i = 0; i < placementCandidates.length; i++) {
            if (candidateCount(i) > 0) {
                chosenCandidate = i;
                return;
            }
        }
        chosenCandidate = -1;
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
                && units[unit] != null && units[unit].kind == 5) {
            return unit;
        }
        return -1;
    }

    /**
     * Stores the 4x4 area one step from the unit in rightEdge/boundsTop and tells whether
     * it lies inside the map and is clear on layer 1.
     */
    private static boolean isAreaFree(int unit, int direction) {
        // The offset starts from the unit's own x and y, not from the probed cell, using the same
        // direction numbering as neighbourUnit.
        if (unit >= 0 && units[unit] != null && units[unit].kind == 5) {
            int x = units[unit].pixelX;
            int y = units[unit].pixelY;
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
            // rightEdge/boundsTop are set before any check, so they hold the block's corner even when
            // false is returned.
            targetX = x;
            targetY = y;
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
        targetX = x;
        targetY = y;
    }

    private static int currentLevelValue() {
        return gameConstants[0][1];
    }

    /** Lowest unlock step among locked second and fourth table entries of the current level. */
    private static int nextUnlockLevel() {
        // Starts at 36, which is returned when no locked entry of this level has a lower step.
        // Locked steps 5 and 3 give 3.
        short level = gameConstants[0][0];
        short lowest = 36;
        for (int i = 0; i < animalTable.length; i++) {
            // Column 1 holds the entry's level and column 8 its step; only entries not yet
            // unlocked in animalUnlocked count.
            if (!isUnlocked(1, i) && animalTable[i][1] == level && (lowest == -1 || animalTable[i][8] < lowest)) {
                lowest = animalTable[i][8];
            }
        }
        for (int i = 0; i < treeTable.length; i++) {
            // The fourth table keeps its step in column 12, and isUnlocked(2, i) reads
            // treeUnlocked.
            if (!isUnlocked(2, i) && treeTable[i][1] == level && (lowest == -1 || treeTable[i][12] < lowest)) {
                lowest = treeTable[i][12];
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
                for (int i = 0; i < seedNew.length; i++) {
                    if (seedNew[i] == 1) {
                        return true;
                    }
                }
                break;
            case 1:
                for (int i = 0; i < animalNew.length; i++) {
                    if (animalNew[i] == 1) {
                        return true;
                    }
                }
                break;
            case 2:
                for (int i = 0; i < treeNew.length; i++) {
                    if (treeNew[i] == 1) {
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
                if (seedNew[index] == 1) {
                    return true;
                }
                return false;
            case 1:
                if (animalNew[index] == 1) {
                    return true;
                }
                return false;
            case 2:
                if (treeNew[index] == 1) {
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
        short level = gameConstants[0][0];
        // Computed once before the loops, so flags set here cannot change the step being matched.
        int nextLevel = nextUnlockLevel();
        for (int i = 0; i < animalTable.length; i++) {
            if (animalTable[i][1] == level && nextLevel == animalTable[i][8]) {
                animalNew[i] = 1;
                newBadgeShown = true;
            }
        }
        for (int i = 0; i < buildingTable.length; i++) {
            if (buildingTable[i][1] == level && nextLevel == buildingTable[i][9]) {
                buildingNew[i] = 1;
                newBadgeShown = true;
            }
        }
        for (int i = 0; i < treeTable.length; i++) {
            if (treeTable[i][1] == level && nextLevel == treeTable[i][12]) {
                treeNew[i] = 1;
                newBadgeShown = true;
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
                if (seedUnlocked[index] == 1) {
                    return true;
                }
                return false;
            case 1:
                if (animalUnlocked[index] == 1) {
                    return true;
                }
                return false;
            case 2:
                if (treeUnlocked[index] == 1) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Marks the entry both unlocked and new and raises newBadgeShown. Table values 0, 1 and
     * 2 pick the first, second and fourth arrays; any other value changes nothing.
     */
    private static void unlock(int table, int index) {
        switch (table) {
            case 0:
                seedUnlocked[index] = 1;
                seedNew[index] = 1;
                newBadgeShown = true;
                if (toolbarVisible && (toolbarOpen || toolbarSliding)) {
                    break;
                }
                return;
            case 1:
                animalUnlocked[index] = 1;
                animalNew[index] = 1;
                newBadgeShown = true;
                if (toolbarVisible && (toolbarOpen || toolbarSliding)) {
                    break;
                }
                return;
            case 2:
                treeUnlocked[index] = 1;
                treeNew[index] = 1;
                newBadgeShown = true;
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
        // Entries whose level equals the current level in gameConstants[0][0] are skipped, so their
        // flags stay as they were.
        short currentLevel = gameConstants[0][0];
        for (int i = 0; i < cropTable.length; i++) {
            if (cropTable[i][0] != currentLevel) {
                // For level 3, entries of level 2 are unlocked without a notice, level 3 entries
                // are unlocked and flagged only when announce is set, level 4 entries get a
                // notice, and level 5 entries are untouched.
                if (level >= cropTable[i][0]) {
                    seedUnlocked[i] = 1;
                    if (announce && level == cropTable[i][0]) {
                        seedNew[i] = 1;
                        newBadgeShown = true;
                        if (toolbarVisible && (toolbarOpen || toolbarSliding)) {}
                    }
                } else if (cropTable[i][0] == level + 1) {
                    seedNew[i] = 1;
                    newBadgeShown = true;
                }
            }
        }
        for (int i = 0; i < animalTable.length; i++) {
            if (animalTable[i][1] != currentLevel) {
                if (level >= animalTable[i][1]) {
                    animalUnlocked[i] = 1;
                    if (announce && level == animalTable[i][1]) {
                        animalNew[i] = 1;
                        newBadgeShown = true;
                        if (toolbarVisible && (toolbarOpen || toolbarSliding)) {}
                    }
                } else {
                    // Entries above the level are explicitly relocked, so calling with a lower
                    // level than before takes unlocks away from this table.
                    animalUnlocked[i] = 0;
                    if (level + 1 == animalTable[i][1]) {
                        animalNew[i] = 1;
                        newBadgeShown = true;
                    }
                }
            }
        }
        for (int i = 0; i < buildingTable.length; i++) {
            if (buildingTable[i][1] != currentLevel) {
                if (level >= buildingTable[i][1]) {
                    buildingUnlocked[i] = 1;
                    if (announce && level == buildingTable[i][1]) {
                        buildingNew[i] = 1;
                        newBadgeShown = true;
                        if (toolbarVisible && (toolbarOpen || toolbarSliding)) {}
                    }
                } else {
                    buildingUnlocked[i] = 0;
                    if (level + 1 == buildingTable[i][1]) {
                        buildingNew[i] = 1;
                        newBadgeShown = true;
                    }
                }
            }
        }
        for (int i = 0; i < treeTable.length; i++) {
            if (treeTable[i][1] != currentLevel) {
                if (level >= treeTable[i][1]) {
                    treeUnlocked[i] = 1;
                    if (announce && level == treeTable[i][1]) {
                        treeNew[i] = 1;
                        newBadgeShown = true;
                        if (toolbarVisible && (toolbarOpen || toolbarSliding)) {}
                    }
                } else {
                    treeUnlocked[i] = 0;
                    if (level + 1 == treeTable[i][1]) {
                        treeNew[i] = 1;
                        newBadgeShown = true;
                    }
                }
            }
        }
    }

    /**
     * True for any currentArea other than 1, including modes not otherwise handled.
     */
    private static boolean isInArea() {
        if (currentArea != 1) {
            return true;
        }
        return false;
    }

    public static boolean isOnFarm() {
        if (currentArea == 1) {
            return true;
        }
        return false;
    }

    /** Clears a goal bit; event 16 fires once the last pending goal is cleared. */
    private static void clearGoal(int bit) {
        // The bit is cleared only while some goal is pending; once the mask is 0, later calls
        // neither change it nor fire event 16 again. With goals 0b101, clearing bit 0 leaves
        // 0b100, and clearing bit 2 then fires the event.
        if (seedGoalBits != 0 && (seedGoalBits &= ~(1 << bit)) == 0) {
            tickAchievement(16);
        }
    }

    /** Clears a bonus bit; event 18 fires once the last pending bonus is cleared. */
    private static void clearBonus(int bit) {
        // Works like clearGoal on the bonus mask, firing event 18 once on the call that empties
        // it.
        if (animalGoalBits != 0 && (animalGoalBits &= ~(1 << bit)) == 0) {
            tickAchievement(18);
        }
    }

    /**
     * Replaces the counters with 29 zeros and sets counter 14 to 1, so it starts one ahead of the
     * rest.
     */
    private static void resetProgress() {
        (achievements = new int[29])[14] = 1;
    }

    /**
     * counter must be below 29 and level must be a valid column of that requirement row. After a
     * reset, a requirement of 1 on counter 14 is already met.
     */
    private static boolean meetsRequirement(int counter, int level) {
        if (achievements[counter] >= achievementTable[counter][level]) {
            return true;
        }
        return false;
    }


    /**
     * Frees the sound data ResourceManager holds, as leaving the main menu does; resetGame calls it
     * after dropping the saved buffers.
     */
    private static void releaseResources() {
        ResourceManager.stopSound();
    }
  /*
   * Runs the game's MIDP canvas: a background thread repaints at a fixed frame budget, and each
   * paint works out the frame time, takes a snapshot of the key state and hands control to
   * processInput. Key callbacks build bitmasks of pressed, held and released keys, and paint turns
   * these into per-frame values. The same static state also drives a paged list of 29 progress
   * counters, an edge arrow that points at an off-screen selected unit, and a cycle that shows hint
   * text on a timer. A reader for segmented resource files ends the class: loadStream reads a header
   * and an offset table, seekToSegment moves to one entry, and readBytes returns that entry's bytes.
   */
    /**
     * Raises entry level's count by one and advances entry 28 each time reachedThreshold reports a
     * threshold crossed. Entries flagged in column 3 stop at threshold 0. The others stop at
     * threshold 2 and are clamped to it there. For the first two thresholds, the check on elapsed
     * means a threshold can only fire on a step that starts below it. For example, with thresholds
     * 5, 10 and 20 and a count of 9, the step to 10 can fire threshold 1 only, because 9 is not
     * below 5.
     */
    public static void tickAchievement(int level) {
        if (achievementTable[level][3] == 1) {
            if (achievements[level] < achievementTable[level][0]) {
                achievements[level]++;

                // each completed entry also advances entry 28
                if (meetsRequirement(level, 0)) {
                    tickAchievement(28);
                    return;
                }
            }
            return;
        }

        if (achievements[level] < achievementTable[level][2]) {
            int elapsed = achievements[level];
            achievements[level]++;

            if ((elapsed < achievementTable[level][0]) && meetsRequirement(level, 0)) {
                tickAchievement(28);
            }
            if ((elapsed < achievementTable[level][1]) && meetsRequirement(level, 1)) {
                tickAchievement(28);
            }
            if (meetsRequirement(level, 2)) {
                tickAchievement(28);
                achievements[level] = achievementTable[level][2];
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
            shopButton = -1;

            int button;
            if ((button = findFirstHit(18, 40, 43)) != -1) {
                shopButton = (byte) button;
                if (touchReleased) {
                    beginNest();
                    // Button 2 skips this click sound because its action plays sound 14 when it
                    // fires.
                    if (shopButton != 2) {
                        playSound(12, 1);
                    }
                }
            }
            return;
        }

        decrementNest();

        if (isTopLevel()) {
            endNest();

            // Buttons 0 and 1 step the page within 1..shopPageCount, and at either end they do
            // nothing.
            if (shopButton == 0) {
                if (menuPage > 1) {
                    menuPage--;
                }
                return;
            }

            if (shopButton == 1) {
                if (menuPage < shopPageCount) {
                    menuPage++;
                }
                return;
            }

            // Resumes play: leaves the menu for state 2, resets counters through initCounters and
            // turns auto-aim on.
            if (shopButton == 2) {
                modalOpen = false;
                setState(2);
                initCounters();
                toolbarVisible = true;
                playSound(14, 1);
                return;
            }

            if (shopButton == 3) {
                shopButton = -1;
                itemCount = 29;
                // Page count rounds up: (29 + 3) / 4 = 8 pages, with the last page holding one
                // entry.
                shopPageCount = (29 + 4 - 1) / 4;
                menuPage = 1;
                setState(15);
                drawMenuTitle();
                return;
            }

            if (shopButton == 4) {
                setState(16);
                drawMenuTitle();
            }
        }
    }

    private static void drawMenuTitle() {
        drawElement(graphics, 18, 0);
        drawElement(graphics, 18, 1);
    }

    /**
     * Draws the paging buttons, lit only when selected and not nested, then a label such as "3 /
     * 8" and up to four entry rows.
     */
    private static void drawAchievementList() {
        drawElement(18, 40, shopButton == 0 && !isNested());
        drawElement(18, 41, shopButton == 1 && !isNested());
        drawElement(18, 42, shopButton == 2 && !isNested());

        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(menuPage);
        textBuffer.append(" / ");
        textBuffer.append(shopPageCount);
        drawLabel(textBuffer.toString(), 18, 3);
        drawLabel(null, 18, 2, 0, 0);

        // 29 entries, 4 rows per page, 9 layout slots per row
        for (int row = 0; row < 4; row++) {
            int achievementId;
            // Entry index is 4 × (page − 1) + row; on page 8 the rows give 28, 29, 30 and 31, and
            // only 28 is drawn.
            if ((achievementId = 4 * (menuPage - 1) + row) >= 29) {
                continue;
            }

            // Flagged entries show a name and description once threshold 0 is reached and a
            // placeholder text otherwise, with no count.
            boolean isSpecial = 1 == achievementTable[achievementId][3];
            short value = achievementTable[achievementId][0];

            if (isSpecial) {
                drawElement(18, 5 + row * 9);
                if (meetsRequirement(achievementId, 0)) {
                    drawElement(18, 9);
                    drawElement(18, 9 + row * 9);
                    drawLabel(lookupText(achievementId + 2155, 2), 18, 6 + row * 9);
                    drawLabel(lookupText(achievementId + 2185, 2), 18, 7 + row * 9);
                } else {
                    drawLabel(lookupText(2215, 2), 18, 6 + row * 9);
                }
                continue;
            }

            // For other entries, value moves to the next threshold as each one is reached, so the
            // row reads "count / next target", for example "7 / 10" after threshold 0 of 5.
            drawElement(18, 4 + row * 9);
            if (meetsRequirement(achievementId, 0)) {
                drawElement(18, 8 + row * 9);
                value = achievementTable[achievementId][1];
            }
            if (meetsRequirement(achievementId, 1)) {
                drawElement(18, 10 + row * 9);
                value = achievementTable[achievementId][2];
            }
            if (meetsRequirement(achievementId, 2)) {
                drawElement(18, 9);
                drawElement(18, 9 + row * 9);
            }

            drawLabel(lookupText(achievementId + 2155, 2), 18, 6 + row * 9);
            textBuffer.delete(0, textBuffer.length());
            textBuffer.append(lookupText(achievementId + 2185, 2));
            textBuffer.append(" ");
            textBuffer.append(achievements[achievementId]);
            textBuffer.append(" / ");
            textBuffer.append(value);
            drawLabel(textBuffer.toString(), 18, 7 + row * 9);
        }
    }

    // ── Label / camera framing ─────────────────────────────────────────────────

    /** Focus the first unit found by the lookup; the argument is ignored. */
    private static void initFocus(int index) {
        focusUnitId = findUnit((byte) 9, 34);
    }

    private static void setFocus(int focus) {
        focusUnitId = focus;
    }

    private static void clearFocus() {
        focusUnitId = -1;
    }

    /**
     * Draws the cursor over the focused unit and, when the selected item's unit is off screen, an
     * arrow at the screen edge. Screen positions are world coordinates minus the camera. The
     * cursor is created on first use and drawn 20 px right of and 50 px above the unit.
     */
    private static void drawSelectionArrows() {
        if (focusUnitId > 0) {
            if (units[focusUnitId] != null) {
                if (focusCursor == null) {
                    createCursor();
                }
                focusCursor.setPosition(units[focusUnitId].pixelX - viewX + 20, units[focusUnitId].pixelY - viewY - 50);
                focusCursor.draw();
            }
        }

        if (arrowTargetId <= 0 || units[arrowTargetId] == null) {
            return;
        }

        int target = arrowTargetId;
        int xi = units[target].pixelX;
        int yi = units[target].pixelY;
        // Nothing more is drawn when the selected unit lies inside the camera rectangle or when no
        // arrow panel exists.
        if ((xi >= viewX && xi <= viewX + canvasWidth && yi >= viewY && yi <= viewY + canvasHeight) || edgeArrow == null) {
            return;
        }

        // Selected unit is off screen: place an edge arrow pointing towards it
        placeArrow:
        {
            int target2 = arrowTargetId;
            int xi2 = units[target2].pixelX;
            int yi2 = units[target2].pixelY;

            // The 50 px margin lets a unit just left of the view still get a top or bottom arrow.
            // For example, with the camera at (100, 0) and a unit at (250, −30), frame is 150 and
            // a top arrow is drawn at x 150, clamped to the Screen limits, with y 40.
            if (xi2 + 50 > viewX && xi2 < viewX + canvasWidth) {
                int frame = xi2 - viewX;
                if (yi2 <= viewY) {
                    edgeArrow.setAnimation(12, -1);
                    if (frame > Screen.topArrowMaxX) {
                        frame = Screen.topArrowMaxX;
                    } else if (frame < Screen.topArrowMinX) {
                        frame = Screen.topArrowMinX;
                    }
                    edgeArrow.setPosition(frame, 40);
                    break placeArrow;
                }
                if (yi2 >= viewY + canvasHeight) {
                    edgeArrow.setAnimation(13, -1);
                    int frame3 = Screen.bottomArrowY;
                    if (frame > Screen.bottomArrowMaxX) {
                        frame = Screen.bottomArrowMaxX;
                    } else if (frame < Screen.bottomArrowMinX) {
                        frame = Screen.bottomArrowMinX;
                    }
                    edgeArrow.setPosition(frame, frame3);
                    break placeArrow;
                }
            }
            // A unit level with the view gets a side arrow: on the left at x 20, or on the right
            // at Screen.rightArrowX, with y clamped to the Screen limits.
            if (yi2 > viewY && yi2 < viewY + canvasHeight) {
                int frame2 = yi2 - viewY;
                if (xi2 <= viewX) {
                    edgeArrow.setAnimation(14, -1);
                    if (frame2 > Screen.leftArrowMaxY) {
                        frame2 = Screen.leftArrowMaxY;
                    } else if (frame2 < Screen.leftArrowMinY) {
                        frame2 = Screen.leftArrowMinY;
                    }
                    edgeArrow.setPosition(20, frame2);
                } else if (xi2 >= viewX + canvasWidth) {
                    edgeArrow.setAnimation(15, -1);
                    int frame4 = Screen.rightArrowX;
                    if (frame2 > Screen.rightArrowMaxY) {
                        frame2 = Screen.rightArrowMaxY;
                    } else if (frame2 < Screen.rightArrowMinY) {
                        frame2 = Screen.rightArrowMinY;
                    }
                    edgeArrow.setPosition(frame4, frame2);
                }
            } else if (xi2 <= viewX && yi2 <= viewY) {
                edgeArrow.setAnimation(12, -1);
                edgeArrow.setPosition(Screen.topArrowMinX, 40);
            } else if (xi2 >= viewX + canvasWidth && yi2 <= viewY) {
                edgeArrow.setAnimation(12, -1);
                edgeArrow.setPosition(Screen.topArrowMaxX, 40);
            } else if (xi2 <= viewX && yi2 >= viewY + canvasHeight) {
                edgeArrow.setAnimation(13, -1);
                edgeArrow.setPosition(Screen.bottomArrowMinX, Screen.bottomArrowY);
            } else {
                edgeArrow.setAnimation(13, -1);
                edgeArrow.setPosition(Screen.bottomArrowMaxX, Screen.bottomArrowY);
            }
        }
        edgeArrow.draw();
    }

    private static void createCursor() {
        focusCursor = new Menu(sprites[84], 0, 0);
        focusCursor.setAnimation(1, -1);
    }

    /** Set the currently selected item. */
    private static void setSelection(int index) {
        arrowTargetId = index;
    }

    /** Clear the item selection. */
    private static void clearSelection() {
        arrowTargetId = -1;
    }

    /** Store the current totals and zero both counter arrays. */
    private static void resetCounters() {
        // Keeps the current sums as baselines before both per-index count arrays are zeroed.
        coinBaseline = coinBalance + pendingCoins;
        xpBaseline = levelXp + pendingXp;
        for (int iv = 0; iv < harvestCounts.length; iv++) {
            harvestCounts[iv] = 0;
        }
        for (int iv = 0; iv < slotCounts.length; iv++) {
            slotCounts[iv] = 0;
        }
    }

    /**
     * Increment a counter by 1; out-of-range indices are ignored.
     */
    private static void incrementCounter(int index) {
        if (index >= 0 && index < harvestCounts.length) {
            harvestCounts[index]++;
        }
    }

    /**
     * startHintCycle and stopHintCycle reset the same timers and caption value and differ only
     * in whether the hint cycle is active.
     */
    private static void startHintCycle() {
        hintCycleOn = true;
        hintWaitTime = 0;
        hintShownTime = 0;
        captionAge = 10;
    }

    private static void stopHintCycle() {
        hintCycleOn = false;
        hintWaitTime = 0;
        hintShownTime = 0;
        captionAge = 10;
    }

    /**
     * Runs the hint cycle. It waits questTable[0][2] minutes, then picks a hint text, then shows
     * it for questTable[0][3] seconds, then clears it and starts again. For example, a value of 2
     * in column 2 means a wait of 120000 ms, about 3600 frames at 33 ms each. The cycle stops once
     * isNotGameOver returns true.
     */
    private static void updateHintCycle() {
        if (!hintCycleOn || modalOpen) {
            return;
        }

        if (isInArea()) {
            stopHintCycle();
            return;
        }

        if (hintWaitTime < gameConstants[0][2] * 60000) {
            hintWaitTime += frameMillis;
            if (hintWaitTime < gameConstants[0][2] * 60000) {
                return;
            }

            // Reset the timer
            hintShownTime = 0;
            captionAge = 10;

            // Pick a new random message string (never repeat current)
            if (hintTextId >= 2244 && hintTextId <= 2256) {
                int prev = hintTextId;
                hintTextId = randomRange(2244, 2255);
                if (prev == hintTextId) {
                    hintTextId = 2256;
                }
            } else {
                hintTextId = randomRange(2244, 2256);
            }

            captionText = lookupText(hintTextId, 2);
            return;
        }

        hintShownTime += frameMillis;

        // While a hint shows, captionAge climbs by 10 each frame from 10 up to its cap of 100,
        // which takes nine frames.
        captionAge += 10;
        if (captionAge > 100) {
            captionAge = 100;
        }

        if (hintShownTime >= gameConstants[0][3] * 1000) {
            captionText = null;
            hintWaitTime = 0;
            hintShownTime = 0;
        }
    }

    // ── Constructor ────────────────────────────────────────────────────────────

    public GameCanvas(Object midletRef, Object displayRef) {
        super();
        instance = this;
        loopState = -1;
        inPaint = true;
        midlet = (MIDlet) midletRef;
        display = (Display) displayRef;
        enableFullScreen();
        // key code -> input bit
        keyCodeMap = new Hashtable();
        keyCodeBits = new Hashtable();
        keyCodeBits.put(new Integer(48), new Integer(6));
        keyCodeBits.put(new Integer(49), new Integer(7));
        keyCodeBits.put(new Integer(50), new Integer(1));
        keyCodeBits.put(new Integer(51), new Integer(9));
        keyCodeBits.put(new Integer(52), new Integer(3));
        keyCodeBits.put(new Integer(53), new Integer(5));
        keyCodeBits.put(new Integer(54), new Integer(4));
        keyCodeBits.put(new Integer(55), new Integer(13));
        keyCodeBits.put(new Integer(56), new Integer(2));
        keyCodeBits.put(new Integer(57), new Integer(15));
        keyCodeBits.put(new Integer(35), new Integer(17));
        keyCodeBits.put(new Integer(42), new Integer(16));
        keyCodeBits.put(new Integer(6), new Integer(18));
        keyCodeBits.put(new Integer(7), new Integer(19));
        keyCodeBits.put(new Integer(-8), new Integer(24));
        keyCodeMap.put(new Integer(5), new Integer(5));
        keyCodeMap.put(new Integer(1), new Integer(1));
        keyCodeMap.put(new Integer(2), new Integer(2));
        keyCodeMap.put(new Integer(3), new Integer(3));
        keyCodeMap.put(new Integer(4), new Integer(4));
        lastTick = System.currentTimeMillis();
        nextFrameTime = lastTick;
        loadSetupDone = true;
        unitHeld = false;

        Sprite.allocateSlots(2);

        for (int i = 0; i < 2; i++) {
            Sprite.initCache(i, spriteCacheSizes[i]);
        }

        ResourceManager.init(35);

        gameState = 0;
        previousState = -1;
        nextState = 1;
        stateChangePending = false;
        enterPending = true;
        stateTime = 0;
        loadingTarget = 2;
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
     * Does nothing while the loop already runs (loopState 0 or more). Otherwise it resets the
     * fixed 320×240 view size, seeds the shared Random with the current time and starts the loop
     * thread.
     */
    protected final void startThread() {
        if (loopState >= 0) {
            return;
        }
        canvasWidth = 320;
        canvasHeight = 240;
        long ticks = System.currentTimeMillis();
        if (random == null) {
            random = new Random(ticks);
        } else {
            random.setSeed(ticks);
        }
        loopState = 0;
        new Thread(this).start();
    }

    /**
     * Left empty, so canvasWidth and canvasHeight keep the fixed 320×240 set in startThread.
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
        loopState = -1;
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
            inPaint = false;
            while (loopState >= 0) {
                if (!loopPaused) {
                    repaint();
                    serviceRepaints();
                    long now = System.currentTimeMillis();
                    nextFrameTime = Math.min(nextFrameTime, now);
                    Thread.sleep(
                            Math.max(1, fps - (now - nextFrameTime)));
                    nextFrameTime = System.currentTimeMillis();
                } else {
                    nextFrameTime = Math.min(nextFrameTime, System.currentTimeMillis());
                    Thread.sleep(1);
                }
            }
        } catch (Exception e) {
            loopState = -1;
        }
        byteTable = null;
        midlet.notifyDestroyed();
    }

    /**
     * Takes the frame's key snapshot, computes frameMillis and calls processInput once per frame. A
     * gap of more than 3000 ms since the last paint is treated as an interruption, and pause and
     * resume are called.
     */
    public final void paint(Graphics g) {
        paintGraphics = g;
        long now = System.currentTimeMillis();
        long gap = now - frameStart;
        if (gap > 3000 && frameStart != 0) {
            pause();
            resume();
        }
        frameStart = System.currentTimeMillis();
        if (loopPaused || inPaint) {
            return;
        }
        inPaint = true;

        pressedSnapshot = pressedKeys;
        heldSnapshot = heldKeys;
        pressedKeys = 0;
        releasedKeys = 0;

        // While inputLockTime is positive, input is wiped every frame and the value counts down by
        // frameMillis; Integer.MAX_VALUE blocks input until something else changes it.
        if (inputLockTime > 0) {
            if (inputLockTime != Integer.MAX_VALUE) {
                inputLockTime -= frameMillis;
            }
            clearKeyState();
        }

        lastFrameTime = System.currentTimeMillis();
        // frameMillis is clamped to 0..1000 ms, so a clock jump or long stall cannot push timers
        // forward by more than a second per frame.
        frameMillis = (int) (lastFrameTime - lastTick);
        if (frameMillis < 0) {
            frameMillis = 0;
        }
        if (frameMillis > 1000) {
            frameMillis = 1000;
        }
        lastTick = lastFrameTime;
        elapsedTotal += frameMillis;
        blinkTimer++;

        try {
            bufferGraphics = g;
            graphics = g;
            processInput();
        } catch (Exception e) {
            loopState = -1;
        }

        inPaint = false;
        paintGraphics = null;
    }

    /**
     * Sets the key's bit in both the pressed and held masks. Code 50 maps to 1, giving mask 2.
     * Unmapped keys map to 0 and so set bit 1.
     */
    protected final void keyPressed(int key) {
        int state = 1 << mapKeyCode(key);
        pressedKeys |= state;
        heldKeys |= state;
    }

    /**
     * Marks the key as released and drops it from the held mask; the pressed bit stays until the
     * next frame's snapshot.
     */
    protected final void keyReleased(int key) {
        int state = 1 << mapKeyCode(key);
        releasedKeys |= state;
        heldKeys &= ~state;
    }

    /**
     * Map a device key code to its input bit index (0 when unmapped).
     */
    private static byte mapKeyCode(int key) {
        // Before the constructor runs, keyCodeBits is null and every key maps to 0.
        Integer k = new Integer(key);
        Integer v;
        if (keyCodeBits == null) {
            return 0;
        }
        if ((v = (Integer) keyCodeBits.get(k)) != null) {
            return v.byteValue();
        }
        if ((v = (Integer) keyCodeMap.get(k)) != null) {
            return v.byteValue();
        }
        return 0;
    }

    private static void clearKeyState() {
        pressedSnapshot = 0;
        heldSnapshot = 0;
        heldKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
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
        // The entry count is the next segment's start minus this one, or entryTotal minus this
        // start for the last segment. With starts {0, 100} and entryTotal 150, segment 1 has 50
        // entries and 51 four-byte offsets.
        if (currentSegment == segmentTotal - 1) {
            entries = entryTotal - segmentStarts[currentSegment];
        } else {
            entries = segmentStarts[currentSegment + 1] - segmentStarts[currentSegment];
        }
        entryOffsets = new int[entries + 1];
        for (int iv = 0; iv < entries + 1; iv++) {
            entryOffsets[iv] = (readUnsignedByte() & 0Xff) | ((readUnsignedByte() & 0Xff) << 8) | ((readUnsignedByte() & 0Xff) << 16) | ((readUnsignedByte() & 0Xff) << 24);
        }
    }

    /**
     * Switches to classpath mode and opens the named file; asking for the file already open
     * returns at once and keeps the stream and its position. The header is read as little-endian
     * 16-bit values in this order: total entry count, segment count, each segment's first entry
     * index. The offset table for segment 0 follows.
     */
    static final void loadStream(String filename) {
        streamSource = 1;

        String nextStream = filename;
        if (currentStream != null && nextStream != null && nextStream.compareTo(currentStream) == 0) {
            return;
        }
        closeStream();
        currentStream = nextStream;
        embeddedData = null;
        embeddedOffset = 0;
        resourceStream = openStream(currentStream);
        entryTotal = (short) readUnsignedShort();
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
        if (streamSource == 3) {
            result = new ByteArrayInputStream(embeddedData, embeddedOffset, embeddedData.length - embeddedOffset);
        } else if (streamSource != 2) {
            if (streamSource == 1) {
                result = "".getClass().getResourceAsStream(stream);
            }
        }
        return result;
    }

    static final void closeStream() {
        // In embedded mode the byte array is dropped too, so that mode cannot be reopened until
        // embeddedData is set again.
        closeQuietly();
        if (streamSource == 3) {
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
        int start = entryOffsets[i];
        int size = entryOffsets[i + 1] - entryOffsets[i];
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
        // The entry's first byte goes into entryFirstByte, and the returned size leaves it out.
        if (size > 0) {
            entryFirstByte = readUnsignedByte() & 0Xff;
            size--;
        }
        return size;
    }

    /**
     * Returns the entry's bytes after its first byte, which seekToSegment has already consumed
     * into entryFirstByte. An entry of 1 byte gives an empty array.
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
        if (streamSource == 3) {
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

  /*
   * Drawing and resource-reading helpers for a MIDP canvas. The graphics helpers take logical
   * coordinates and draw them on a screen turned a quarter turn: screen x is ImageTools.portraitWidth
   * minus logical y (and minus the height), and screen y is logical x. A second group decodes
   * little-endian numbers and tagged arrays from the shared resourceStream, counting consumed bytes
   * in valueBytesRead, and builds per-slot string tables that getSlotString later reads. The calls must
   * come in order: loadSlot clears, opens, seeks, reads and closes before getSlotString can use a
   * slot, and setFillValue must fill fillBuffer before fillPatternRect draws from it.
   */
    /**
     * Reads one tagged value at segment index; the result is null if readValue fails, and the
     * bytes it consumed still count toward bytesReadTotal.
     */
    private static Object readSection(int index) {
        seekToSegment(index);
        valueBytesRead = 0;
        Object result = readValue(resourceStream);
        bytesReadTotal += valueBytesRead;
        return result;
    }

    /**
     * An index at or past the table's end gives an empty string; a negative index throws inside
     * the try and also gives "". byteTable must be set before the first call.
     */
    static String getStringAt(int index) {
        if (index >= byteTable.length) return "";
        try {
            return new String(byteTable[index], "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static final int getScreenWidth() {
        return GameCanvas.canvasWidth;
    }

    static final int getScreenHeight() {
        return GameCanvas.canvasHeight;
    }

    /**
     * The value all mirrored helpers subtract from to turn logical y into screen x.
     */
    static final int getLogicalWidth() {
        return ImageTools.portraitWidth;
    }

    static final void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    /**
     * Packs three 8-bit channels into 0xRRGGBB, e.g. (255, 128, 0) becomes 0xFF8000; the channels
     * are not masked, so a value above 255 spills into the channel to its left.
     */
    private static void setRgbColor(Graphics g, int r, int gb, int b) {
        g.setColor((r << 16) | (gb << 8) | b);
    }

    private static void setClipInScreen(int x, int y, int w, int h) {
        setClipMirrored(graphics, x, y, w, h);
    }

    /**
     * These four getters read the screen clip back in logical terms: logical x is clipY, logical y
     * is portraitWidth - clipX - clipWidth, logical width is clipHeight and logical height is
     * clipWidth; fillPatternRect restores the clip from exactly these values.
     */
    static final int getClipTop(Graphics g) {
        return g.getClipY();
    }

    static final int getClipLeft(Graphics g) {
        return ImageTools.portraitWidth - g.getClipX() - g.getClipWidth();
    }

    static final int getClipBottomExtent(Graphics g) {
        return g.getClipHeight();
    }

    static final int getClipWidth(Graphics g) {
        return g.getClipWidth();
    }

    // The mirrored helpers turn logical (x, y, w, h) into the rotated screen
    // rectangle (width - y - h, x, h, w).
    static final void clipRectMirrored(Graphics g, int x, int y, int w, int h) {
        // Example with portraitWidth 240: logical (10, 20, 30, 40) becomes screen (180, 10, 40, 30),
        // since 240 - 20 - 40 = 180.
        g.clipRect(ImageTools.portraitWidth - y - h, x, h, w);
    }

    static final void setClipMirrored(Graphics g, int x, int y, int w, int h) {
        g.setClip(ImageTools.portraitWidth - y - h, x, h, w);
    }

    static final boolean isNotNull(Graphics g) {
        return g != null;
    }

    static final void drawLineMirrored(Graphics g, int x1, int y1, int x2, int y2) {
        // Lines subtract one more than rectangles: a one-pixel line at logical y covers the same
        // screen column as a rectangle of height 1, which is portraitWidth - y - 1.
        g.drawLine(ImageTools.portraitWidth - y1 - 1, x1, ImageTools.portraitWidth - y2 - 1, x2);
    }

    static final void fillRectMirrored(Graphics g, int x, int y, int w, int h) {
        g.fillRect(ImageTools.portraitWidth - y - h, x, h, w);
    }

    static final void drawRectMirrored(Graphics g, int x, int y, int w, int h) {
        // Unlike its siblings this flips against canvasHeight, so it lines up with the other
        // helpers only while canvasHeight equals ImageTools.portraitWidth.
        g.drawRect(canvasHeight - y - h, x, h, w);
    }

    static final void fillArcMirrored(Graphics g, int x, int y, int w, int h,
                                       int startAngle, int arcAngle) {
        // MIDP measures arcs counterclockwise from three o'clock, so turning the screen a quarter
        // turn moves every start angle back by 90 degrees; a logical start of 0 becomes -90.
        g.fillArc(ImageTools.portraitWidth - y - h, x, h, w,
                  startAngle - 90, arcAngle);
    }

    static final void drawArcMirrored(Graphics g, int x, int y, int w, int h,
                                       int startAngle, int arcAngle) {
        g.drawArc(ImageTools.portraitWidth - y - h, x, h, w,
                  startAngle - 90, arcAngle);
    }

    /**
     * With mirror set, the whole image goes through drawRegionFlipped with transform 0, which
     * draws on the shared graphics field rather than g. Any exception, such as a null image or a
     * bad anchor, is swallowed and nothing is drawn.
     */
    static final void drawImageSafe(Graphics g, Image img, int x, int y,
                                     int anchor, boolean mirror) {
        try {
            if (mirror) {
                int imgW = img.getWidth();
                int imgH = img.getHeight();
                drawRegionFlipped(img, 0, 0, imgW, imgH,
                                    0, x, y, anchor, true);
            } else {
                g.drawImage(img, x, y, anchor);
            }
        } catch (Exception e) {
        }
    }

    private static final void drawRegionFlipped(Image img, int srcX, int srcY,
                                                  int srcWidth, int srcHeight, int transform, int destX,
                                                  int destY, int anchor, boolean mirror) {
        // anchors are rotated a quarter turn along with the screen
        int midpAnchor = 0;
        // The input bits use the MIDP anchor values in logical orientation and each maps to the
        // edge it turns into: LEFT becomes TOP, RIGHT becomes BOTTOM, TOP becomes RIGHT, BOTTOM
        // becomes LEFT, and the two centers swap. For example, logical TOP|LEFT (20) becomes
        // RIGHT|TOP (24).
        if ((anchor & 4) != 0) midpAnchor = Graphics.TOP;
        if ((anchor & 8) != 0) midpAnchor |= Graphics.BOTTOM;
        if ((anchor & 16) != 0) midpAnchor |= Graphics.RIGHT;
        if ((anchor & 32) != 0) midpAnchor |= Graphics.LEFT;
        if ((anchor & 1) != 0) midpAnchor |= Graphics.VCENTER;
        if ((anchor & 2) != 0) midpAnchor |= Graphics.HCENTER;

        // Each rotation is moved on a quarter turn: none becomes ROT90, ROT90 becomes ROT180,
        // ROT180 becomes ROT270, ROT270 becomes none, and MIRROR becomes MIRROR_ROT90; the values
        // 1, 4 and 7 pass through unchanged.
        int midpTransform;
        if (transform == 0) {
            midpTransform = 5;
        } else if (transform == 5) {
            midpTransform = 3;
        } else if (transform == 3) {
            midpTransform = 6;
        } else if (transform == 6) {
            midpTransform = 0;
        } else if (transform == 2) {
            midpTransform = 7;
        } else {
            midpTransform = transform;
        }

        // No image size is subtracted here; the remapped anchor decides which edge of the region
        // lands on this point.
        int finalX = ImageTools.portraitWidth - destY;
        int finalY = destX;
        int finalAnchor = midpAnchor;

        // The source rectangle is clamped to the image. For example, srcX -3 with width 10 becomes
        // srcX 0 with width 7, and srcX 15 with width 10 on a 20-wide image trims the width to 5.
        if (srcX < 0) {
            srcWidth += srcX;
            srcX = 0;
        }
        if (srcX + srcWidth >= img.getWidth()) {
            srcWidth += img.getWidth() - (srcX + srcWidth);
        }
        if (srcY < 0) {
            srcHeight += srcY;
            srcY = 0;
        }
        if (srcY + srcHeight >= img.getHeight()) {
            srcHeight += img.getHeight() - (srcY + srcHeight);
        }
        // If the clamping leaves no area, nothing is drawn.
        if (srcHeight <= 0 || srcWidth <= 0) return;

        try {
            graphics.drawRegion(img, srcX, srcY, srcWidth,
                                srcHeight, midpTransform, finalX, finalY, finalAnchor);
        } catch (Exception e) {
        }
    }

    static final void fillTriangleMirrored(Graphics g, int x1, int y1,
                                            int x2, int y2, int x3, int y3) {
        // Vertices are flipped without the one-pixel offset used for lines.
        g.fillTriangle(ImageTools.portraitWidth - y1, x1, ImageTools.portraitWidth - y2,
                        x2, ImageTools.portraitWidth - y3, x3);
    }

    static final Image createRgbImage(int[] rgb, int w, int h, boolean hasAlpha) {
        return Image.createRGBImage(rgb, w, h, hasAlpha);
    }

    static final void drawRgbTransformed(Graphics g, int[] rgb, int offset, int scanlength,
                                          int x, int y, int width, int height,
                                          boolean processAlpha, boolean server, int transform,
                                          int anchor, boolean mirror) {
        if (mirror) {
            // rotate the transform flags and the position onto the mirrored screen
            int adjX = height;
            // Bit 4 is the axis-swap flag. If it is set, it is cleared and bits 2 and 1 are
            // toggled, and the width is used for the x shift; otherwise it is set and the height
            // is used. For example, transform 0 becomes 4, while transform 4 becomes 3.
            if ((transform & 4) != 0) {
                adjX = width;
                int t = transform & ~4;
                if ((t & 2) != 0) {
                    t &= ~2;
                } else {
                    t |= 2;
                }
                if ((t & 1) != 0) {
                    transform = t & ~1;
                } else {
                    transform = t | 1;
                }
            } else {
                transform |= 4;
            }
            int tmp = x;
            // The position is rotated like the mirrored helpers do: x = portraitWidth - y - adjX, and
            // y takes the old x.
            x = ImageTools.portraitWidth - y - adjX;
            y = tmp;
        }

        if (transform != 0) {
            int swapped = 0;
            // With bit 4 set, transformPixels gets the original height as width and the original
            // scanlength as height. Afterwards the block is drawn with width = original height,
            // height = original width and scanlength = original height. For example, width 8,
            // height 4, scanlength 8 is drawn 4 wide and 8 tall.
            if ((transform & 4) != 0) {
                swapped = width;
                width = height;
                height = scanlength;
                scanlength = width;
            }
            rgb = ImageTools.transformPixels(rgb, width, height, transform);
            if ((transform & 4) != 0) {
                height = swapped;
            }
        }

        if (g == bufferGraphics) {
            // The flat offset is split into a column and a row: offset 35 with scanlength 16 gives
            // srcX 3 and srcY 2. For targets other than bufferGraphics, maxX and maxY come from
            // the clip's right and bottom edges, but drawRgbClipped ignores them and drawRGB clips
            // on its own.
            drawRgbClipped(g, GameCanvas.canvasHeight, GameCanvas.canvasWidth,
                           rgb, scanlength, offset % scanlength,
                           offset / scanlength, x, y, width, height,
                           processAlpha);
        } else {
            drawRgbClipped(g, g.getClipX() + g.getClipWidth(),
                           g.getClipY() + g.getClipHeight(), rgb, scanlength,
                           offset % scanlength, offset / scanlength,
                           x, y, width, height, processAlpha);
        }
    }

    private static void drawRgbClipped(Graphics g, int maxX, int maxY, int[] rgb,
                                        int scanlength, int srcX, int srcY, int x, int y,
                                        int width, int height, boolean processAlpha) {
        int finalOffset = srcX + srcY * scanlength;
        if (g == bufferGraphics) {
            // Returns without drawing if the block lies entirely outside [0, maxX) by [0, maxY).
            if (x < maxX && x + width > 0
                && y < maxY && y + height > 0) {
                // A negative x is trimmed by moving the start of the source: x -5 with width 20
                // becomes offset +5, width 15, x 0. Trimming at the top likewise moves the offset
                // down whole rows of scanlength.
                if (x <= 0) {
                    finalOffset -= x;
                    width += x;
                    x = 0;
                }
                if (x + width >= maxX) {
                    width = maxX - x;
                }
                if (y + height >= maxY) {
                    height = maxY - y;
                }
                if (y <= 0) {
                    finalOffset -= y * scanlength;
                    height += y;
                    y = 0;
                }
            } else {
                return;
            }
        }
        g.drawRGB(rgb, finalOffset, scanlength, x, y, width, height, processAlpha);
    }

    /**
     * The writers store values little-endian and return the next free offset, so calls can be
     * chained; writeInt(data, 0, 0x12345678) stores 78 56 34 12 and returns 4.
     */
    private static int writeByte(byte[] data, int offset, byte b) {
        data[offset++] = b;
        return offset;
    }

    private static int writeShort(byte[] data, int offset, short v) {
        data[offset++] = (byte) v;
        data[offset++] = (byte) (v >>> 8);
        return offset;
    }

    private static int writeInt(byte[] data, int offset, int v) {
        data[offset++] = (byte) v;
        data[offset++] = (byte) (v >>> 8);
        data[offset++] = (byte) (v >>> 16);
        data[offset++] = (byte) (v >>> 24);
        return offset;
    }

    private static int writeLong(byte[] data, int offset, long v) {
        data[offset++] = (byte) (v & 255L);
        data[offset++] = (byte) ((v >>> 8) & 255L);
        data[offset++] = (byte) ((v >>> 16) & 255L);
        data[offset++] = (byte) ((v >>> 24) & 255L);
        data[offset++] = (byte) ((v >>> 32) & 255L);
        data[offset++] = (byte) ((v >>> 40) & 255L);
        data[offset++] = (byte) ((v >>> 48) & 255L);
        data[offset++] = (byte) ((v >>> 56) & 255L);
        return offset;
    }

    static short readShortAt(byte[] data, int offset) {
        // Little-endian, and the cast makes the result signed: bytes FF 7F give 32767, and 00 80
        // give -32768.
        return (short) ((data[offset++] & 255) | ((data[offset] & 255) << 8));
    }

    static int readIntAt(byte[] data, int offset) {
        return (data[offset++] & 255)
            | ((data[offset++] & 255) << 8)
            | ((data[offset++] & 255) << 16)
            | ((data[offset] & 255) << 24);
    }

    private static long readLongAt(byte[] data, int offset) {
        return (data[offset++] & 255)
            | ((long) (data[offset++] & 255) << 8)
            | ((long) (data[offset++] & 255) << 16)
            | ((long) (data[offset++] & 255) << 24)
            | ((long) (data[offset++] & 255) << 32)
            | ((long) (data[offset++] & 255) << 40)
            | ((long) (data[offset++] & 255) << 48)
            | ((long) (data[offset] & 255) << 56);
    }

    // Header byte: high nibble = element size, bit 3 = 16-bit count, low bits = type.
    private static Object readValue(InputStream is) {
        Object result = null;
        try {
            // Example header 0x1A: element size 1, bit 3 set so the count is a 16-bit value, type
            // 2, so the result is an int array whose entries are each read as a signed short.
            int flags = readUnsignedByte(is);
            int elementSize = flags >> 4;
            int type = flags & 7;
            int count;
            if ((flags & 8) != 0) {
                count = readUnsignedShort(is);
            } else {
                count = readUnsignedByte(is);
            }
            switch (type) {
            case 0:
                byte[] bytes = new byte[count];
                for (int i = 0; i < count; i++) {
                    bytes[i] = (byte) readUnsignedByte(is);
                }
                result = bytes;
                break;

            case 1:
                short[] shorts = new short[count];
                // With element size 0 each byte is sign-extended by the (byte) cast, so 0xFF is
                // stored as -1.
                if (elementSize == 0) {
                    for (int i = 0; i < count; i++) {
                        shorts[i] = (byte) readUnsignedByte(is);
                    }
                } else {
                    for (int i = 0; i < count; i++) {
                        shorts[i] = (short) readUnsignedShort(is);
                    }
                }
                result = shorts;
                break;

            case 2:
                int[] ints = new int[count];
                // Int width by element size: 0 reads one signed byte, 1 reads one signed short,
                // and anything larger reads four bytes.
                if (elementSize == 0) {
                    for (int i = 0; i < count; i++) {
                        ints[i] = (byte) readUnsignedByte(is);
                    }
                } else if (elementSize == 1) {
                    for (int i = 0; i < count; i++) {
                        ints[i] = (short) readUnsignedShort(is);
                    }
                } else {
                    for (int i = 0; i < count; i++) {
                        ints[i] = readIntFromStream(is);
                    }
                }
                result = ints;
                break;

            default:
                Object[] arr;
                // Types 3 to 7 build a container of nested values; type & 3 picks byte, short or
                // int (3 falls to int), and element size 2 gives a two-level array while other
                // sizes give three levels.
                switch (type & 3) {
                case 0:
                    if (elementSize == 2) {
                        arr = new byte[count][];
                    } else {
                        arr = new byte[count][][];
                    }
                    break;

                case 1:
                    if (elementSize == 2) {
                        arr = new short[count][];
                    } else {
                        arr = new short[count][][];
                    }
                    break;

                default:
                    if (elementSize == 2) {
                        arr = new int[count][];
                    } else {
                        arr = new int[count][][];
                    }
                    break;
                }
                for (int i = 0; i < count; i++) {
                    // Each element is read recursively and must match the container's component
                    // type; otherwise the ArrayStoreException is caught and the whole value comes
                    // back null, with the stream left mid-record.
                    arr[i] = readValue(is);
                }
                result = arr;
                break;
            }
        } catch (Exception e) {
        }
        return result;
    }

    private static int readUnsignedByte(InputStream is) throws IOException {
        // End of stream returns -1 and is not counted; callers that mask it with 255 see it as
        // 0xFF.
        int v = is.read();
        if (v >= 0) valueBytesRead++;
        return v;
    }

    private static int readUnsignedShort(InputStream is) throws IOException {
        // Low byte first; the two calls run left to right, so the first byte read is the low byte.
        return (readUnsignedByte(is) & 255)
            | ((readUnsignedByte(is) & 255) << 8);
    }

    private static int readIntFromStream(InputStream is) throws IOException {
        return (readUnsignedByte(is) & 255)
            | ((readUnsignedByte(is) & 255) << 8)
            | ((readUnsignedByte(is) & 255) << 16)
            | ((readUnsignedByte(is) & 255) << 24);
    }

    /**
     * Keeps reading until the requested count has arrived, filling from index 0. It adds count to
     * valueBytesRead and returns count even if a read throws partway.
     */
    private static int readFully(InputStream is, byte[] buffer, int offset, int count) {
        int total = 0;
        int remaining = count;
        try {
            while (remaining > 0) {
                int read = is.read(buffer, total, remaining);
                remaining -= read;
                total += read;
            }
        } catch (Exception e) {
        }
        valueBytesRead += count;
        return count;
    }

    /**
     * Record layout: a slot byte, an int entry count capped at 1024, that many int end offsets
     * stored at grid[1..count] (grid[0] stays 0), then string bytes up to the last offset. For
     * example, count 3 with offsets 5, 9, 12 reads 12 bytes, and entry 1 spans bytes 5 to 9.
     */
    private static int readSlot(InputStream is) {
        int slot = 0;
        try {
            slot = readUnsignedByte(is);
            intTableC[slot] = readIntFromStream(is);
            if (intTableC[slot] > 1024) {
                intTableC[slot] = 1024;
            }
            intGrid[slot] = new int[intTableC[slot] + 1];
            for (int j = 1; j < intTableC[slot] + 1; j++) {
                intGrid[slot][j] = readIntFromStream(is);
            }
            byteTableB[slot] = new byte[intGrid[slot][intTableC[slot]]];
            readFully(is, byteTableB[slot], 0, byteTableB[slot].length);
        } catch (Exception e) {
        }
        return slot;
    }

    /**
     * Steps run in this order: drop any slot already mapped to index, open the resource, seek to
     * segment index, allocate the 32-entry tables on first use, read and record the slot, then
     * close. index must be below 32.
     */
    private static void loadSlot(String resource, int index) {
        clearSlot(index);
        loadStream(resource);
        seekToSegment(index);
        if (intTableB == null) {
            intTableB = new int[32];
            for (int j = 0; j < 32; j++) {
                intTableB[j] = -1;
            }
            byteTableB = new byte[32][];
            intGrid = new int[32][];
            intTableC = new int[32];
        }
        intTableB[index] = readSlot(resourceStream);
        closeStream();
    }

    // index: high bits select the slot, low 10 bits the entry
    private static String getSlotString(int index) {
        // Example: index 2053 is (2 << 10) | 5, so slot 2 entry 5, the bytes from intGrid[2][5] up
        // to intGrid[2][6].
        int slot = index >> 10;
        int entry = index & 1023;
        int len;
        try {
            len = intGrid[slot][entry + 1] - intGrid[slot][entry];
            // An empty entry gives null, and so do a missing slot or an out-of-range entry through
            // the caught exception.
            if (len == 0) return null;
            return new String(byteTableB[slot], intGrid[slot][entry],
                               len, encoding);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Does nothing before the first loadSlot or when index has no slot; otherwise it frees that
     * slot's data and unmaps index.
     */
    private static void clearSlot(int index) {
        if (intTableB != null) {
            int slot = intTableB[index];
            if (slot == -1) return;
            intGrid[slot] = null;
            byteTableB[slot] = null;
            intTableC[slot] = 0;
            intTableB[index] = -1;
        }
    }

    private static void setPendingPair(String key, String value) {
        pendingName = key;
        pendingValue = value;
    }

    public static void setFillValue(int value) {
        // The buffer is refilled only when the value changes or the buffer does not exist yet, so
        // repeated calls with the same colour cost nothing.
        if (value != fillValue || fillBuffer == null) {
            fillValue = value;
            if (fillBuffer == null) {
                fillBuffer = new int[256];
            }
            int i = 256;
            while (i > 0) fillBuffer[--i] = value;
        }
    }

    /**
     * Intersects the logical rectangle with the current clip read back through the clip getters,
     * narrows the clip to that area so tiles that overhang are cut, draws fillBuffer in screen
     * coordinates with mirroring off, then restores the old clip. setFillValue must run first.
     */
    public static void fillPatternRect(Graphics g, int x, int y, int w, int h) {
        int clipTop = getClipTop(g);
        int clipLeft = getClipLeft(g);
        int clipH = getClipBottomExtent(g);
        int clipW = getClipWidth(g);
        int startX = x > clipTop ? x : clipTop;
        int startY = y > clipLeft ? y : clipLeft;
        int w2 = (x + w < clipTop + clipH ? x + w : clipTop + clipH)
                 - startX;
        int h2 = (y + h < clipLeft + clipW ? y + h : clipLeft + clipW)
                 - startY;
        if (w2 <= 0 || h2 <= 0) return;
        setClipMirrored(g, startX, startY, w2, h2);
        int screenX = ImageTools.portraitWidth - startY - h2;
        int screenY = startX;
        // Areas under 256 pixels fit the buffer in one draw: for a logical 20-wide, 10-tall area
        // (200 pixels) the block is 10 wide and 20 tall with scanlength 10. A 40-wide, 30-tall
        // area instead takes two columns by three rows of tiles, six in all.
        if ((h2 * w2) < 256) {
            drawRgbTransformed(g, fillBuffer, 0, h2, screenX, screenY,
                                 h2, w2, true, true, 0, -1, false);
        } else {
            // the 256-entry fill buffer covers one 16x16 tile at a time
            int endX = h2 + screenX;
            int endY = w2 + screenY;
            for (int fillX = screenX; fillX < endX; fillX += 16) {
                for (int fillY = screenY; fillY < endY; fillY += 16) {
                    drawRgbTransformed(g, fillBuffer, 0, 16, fillX, fillY,
                                         16, 16, true, true, 0, -1, false);
                }
            }
        }
        setClipMirrored(g, clipTop, clipLeft, clipH, clipW);
    }

    /**
     * Colours step in 16.16 fixed point across a span of w - 1 or h - 1, so w (or h) must be at
     * least 2. For example, black to 0xFF0000 over w 256 gives stepR = (255 << 16) / 255 = 65536,
     * one red level per column. Direction 4 runs right to left, 8 left to right, 16 bottom to top
     * and 32 top to bottom, each starting at startColor; other values draw nothing, and g keeps
     * the last colour set.
     */
    public static void drawGradientRect(Graphics g, int x, int y, int w, int h,
                                         int startColor, int endColor, int direction) {
        int r1 = (startColor >> 16) & 255;
        int g1 = (startColor >> 8) & 255;
        int b1 = startColor & 255;
        int r2 = (endColor >> 16) & 255;
        int g2 = (endColor >> 8) & 255;
        int b2 = endColor & 255;
        int dR = r2 - r1;
        int dG = g2 - g1;
        int dB = b2 - b1;
        int endX = x + w - 1;
        int endY = y + h - 1;
        int curR = r1 << 16;
        int curG = g1 << 16;
        int curB = b1 << 16;
        int step;
        if (direction == 4) {
            int steps = endX - x;
            int stepR = (dR << 16) / steps;
            int stepG = (dG << 16) / steps;
            int stepB = (dB << 16) / steps;
            for (int px = endX; px >= x; px--) {
                setRgbColor(g, curR >> 16, curG >> 16, curB >> 16);
                drawLineMirrored(g, px, y, px, endY);
                curR += stepR;
                curG += stepG;
                curB += stepB;
            }
        } else if (direction == 8) {
            step = endX - x;
            int stepR = (dR << 16) / step;
            int stepG = (dG << 16) / step;
            int stepB = (dB << 16) / step;
            for (int px = x; px <= endX; px++) {
                setRgbColor(g, curR >> 16, curG >> 16, curB >> 16);
                drawLineMirrored(g, px, y, px, endY);
                curR += stepR;
                curG += stepG;
                curB += stepB;
            }
        } else if (direction == 16) {
            step = endY - y;
            int stepR = (dR << 16) / step;
            int stepG = (dG << 16) / step;
            int stepB = (dB << 16) / step;
            for (int py = endY; py >= y; py--) {
                setRgbColor(g, curR >> 16, curG >> 16, curB >> 16);
                drawLineMirrored(g, x, py, endX, py);
                curR += stepR;
                curG += stepG;
                curB += stepB;
            }
        } else if (direction == 32) {
            step = endY - y;
            int stepR = (dR << 16) / step;
            int stepG = (dG << 16) / step;
            int stepB = (dB << 16) / step;
            for (int py = y; py <= endY; py++) {
                setRgbColor(g, curR >> 16, curG >> 16, curB >> 16);
                drawLineMirrored(g, x, py, endX, py);
                curR += stepR;
                curG += stepG;
                curB += stepB;
            }
        }
    }

    public final void addCommand(Command cmd) {
        super.addCommand(cmd);
    }

    /**
     * drawImageSafe without the quarter turn: x, y and anchor are screen values, as paintMenu gives them
     * for the ads-row image.
     */
    static final void drawImageSafe(Graphics g, Image img, int x, int y, int anchor) {
        drawImageSafe(g, img, x, y, anchor, false);
    }
}
