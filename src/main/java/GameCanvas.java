/*
 * Gathers nearly all game state into static fields of one Canvas that also implements Runnable, so
 * every part of the program reads and writes a single shared copy, and the instance field holds a
 * reference to the canvas object. Static initializers run in declaration order and derive layout
 * values from SCREEN_WIDTH, SCREEN_HEIGHT, difficulty and offsetX, so those declarations must stay
 * above the fields that use them. The only method, requestState, records a pending state change in
 * lastState, actionParam, requestFlag and paused2 instead of writing gameState directly.
 */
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
   */
  private static int cursorX = SCREEN_WIDTH >> 1;
  private static int cursorY = SCREEN_HEIGHT >> 1;
  private static boolean running = false;
  /**
   * Set true by every requestState call, whichever branch it takes, and nothing in this class sets
   * it back to false.
   */
  private static boolean paused2 = false;
  /**
   * Public and starting at -1. requestState never writes it, so a requested change appears first
   * in lastState, not here.
   */
  public static int gameState = -1;
  private static int focusIndex = -1;
  /**
   * Holds the target of the most recent requestState call: the requested state itself, or 1 when
   * flag2 was set. It is -1 until the first call.
   */
  private static int lastState = -1;
  private static int mapHeight = 0;
  /**
   * Stays -1 until requestState is called with flag2 set, which stores the requested state here. A
   * later call without flag2 leaves the old value in place.
   */
  private static int actionParam = -1;
  private static boolean flag = false;
  private static boolean keyPressed;
  private static boolean keyReleased;
  private static Sprite activeSprite = null;
  /**
   * textBuffer and logBuffer are single static StringBuffers, so text appended by one caller is
   * still there for the next until the buffer is cleared.
   */
  private static StringBuffer textBuffer = new StringBuffer();
  private static boolean soundOn = false;
  private static boolean musicOn = false;
  private static int playerCount = 2;
  private static int selectedIndex = -1;
  /**
   * Has 160 slots, all null at start. enemiesA, enemiesB, enemies and enemies2 have the same
   * length, so an index in range for one is in range for all five.
   */
  public static Unit[] units = new Unit[160];
  private static int[] unitOrder;
  private static boolean cursorVisible = true;
  /**
   * Has 133 slots, null until filled, so reading a slot before it is assigned gives null rather
   * than a Sprite.
   */
  static Sprite[] sprites = new Sprite[133];
  private static int frameCounter2 = 0;
  private static int animTick = 0;
  private static int animTimer2 = 0;
  private static int cursorX2 = 0;
  private static int cursorY2 = 0;
  private static boolean loading = false;
  private static int loadStep;
  /**
   * Written only in the flag2 branch of requestState. A call without flag2 keeps whatever value an
   * earlier call left here.
   */
  private static boolean requestFlag;
  private static String statusText = null;
  /**
   * One of only three instance fields, with sizeChanged and nextFrameTime. Every other field is
   * static, so a second GameCanvas would share all that state and differ only in these three.
   */
  private boolean dirty3;
  private static boolean active = false;
  private static boolean animating2 = false;
  private static byte[] readBuffer;
  /**
   * A four-byte scratch array allocated once at class initialization. Being static, it is the same
   * array for every caller.
   */
  private static byte[] buffer = new byte[4];
  private static byte[] rawData;
  private static Sprite overlaySprite;
  static int viewWidth;
  static int viewHeight;
  private static int[] tileXs;
  private static int[] tileYs;
  private static int[] tileTypes;
  private static int[] tileOwners;
  private static int[] tileFlags;
  private static boolean menuOpen;
  private static byte menuIndex;
  private static boolean textVisible = false;
  private static String label = null;
  private static Image backgroundImage = null;
  private static int[] attackValues = null;
  private static int attackX;
  private static int attackY;
  private static Sprite backScreen = null;
  private static Unit selectedUnit = null;
  private static int moveRange;
  private static int moveX;
  private static int moveY;
  private static boolean moving;

  /**
   * These tables start null, and indexing one before it is assigned throws NullPointerException.
   * Any code that reads them must run after they are set.
   */
  public static short[][] unitStats = null;
  public static short[][] unitStats2 = null;
  public static short[][] tileData = null;
  public static short[][] powerTable = (short[][]) null;
  private static short[][] dialogTable = (short[][]) null;
  private static short[][] armorStats = (short[][]) null;
  private static short[][] sfxTable = (short[][]) null;
  private static short[][] blockMap = null;
  private static short[][] terrainTable = null;

  private static boolean attackReady;
  private static boolean inMenu;
  private static boolean inBattle2;
  private static boolean showHelp;
  private static int cursorRow = -1;
  private static int cursorCol2 = -1;
  private static boolean inBattle = false;
  private static boolean gameOver = false;
  private static int hitCount = 0;
  private static int[] bucketSizes = null;
  private static boolean alerted = false;
  private static int scrollX;
  private static int scrollY;
  private static int scrollTargetX;
  private static int scrollTargetY;
  private static boolean dirUp = false;
  private static boolean canMove = false;
  private static boolean dialogQueued = false;
  private static boolean dirDown;
  private static boolean dirLeft;
  private static boolean dirRight;
  public static boolean turnEnded;
  private static boolean firePressed;
  private static boolean selectPressed;
  private static Menu dialog = null;
  private static int focusIndex2 = -1;
  private static int lastItem = -1;
  private static Menu mainMenu;
  public static Menu activeMenu;
  private static boolean menuVisible;
  private static Menu subMenu = null;
  private static int menuX;
  private static int menuY;
  private static boolean showGrid;
  private static boolean showRange;
  private static boolean showPath;
  private static boolean showInfo;
  private static boolean showMinimap;
  private static int infoTimer;
  private static boolean infoVisible;
  private static Unit targetUnit;
  private static int actionTimer = 0;
  private static boolean bossActive = false;
  /**
   * Starts at 10000. bonusTotal beside it has no initializer and so starts at 0.
   */
  private static int bonusScore = 10000;
  private static int bonusTotal;
  private static boolean inTransition = false;
  private static boolean doubleShot = false;
  private static boolean centerOnStart = false;
  private static byte menuState = -1;
  private static int fadeStep = -1;
  private static int ammo = -1;
  private static int actionSlot = 0;
  private static Unit hoverUnit = null;
  private static int attackTarget = -1;
  /**
   * Holds four ints, zero at start; hitRect further down has the same shape.
   */
  private static int[] bounds = new int[4];
  /**
   * Must stay declared above cameraY, gridTop, anchorPoints and mapSize, because Java rejects a
   * forward reference by simple name in a static initializer. Those fields are computed once at
   * class initialization, so assigning difficulty a new value later does not update them.
   */
  private static byte difficulty = 12;
  /**
   * Evaluates to 160 + 64 * 12 = 928 with the initial difficulty. The 64 is a literal, not
   * offsetX.
   */
  private static int cameraY = 160+(64*difficulty);
  /**
   * Evaluates to 160 + 32 * 12 = 544. The 32 is a literal, so changing halfCell does not move this
   * value.
   */
  private static int gridTop = 160+(32*difficulty);
  /**
   * Read by anchorPoints below, so it must be declared first. halfCell is a separate field holding
   * half of it, and changing one leaves the other as it is.
   */
  private static int offsetX = 64;
  private static int halfCell = 32;
  /**
   * Evaluates to {120, 0, 888, 0}, since 120 + 12 * 64 = 888. The byte difficulty is widened to
   * int before the multiply.
   */
  private static int[] anchorPoints = new int[] { 120, 0, (120+(((int)difficulty)*offsetX)), 0 };
  private static int anchorIndex;
  private static int anchorStep;
  private static boolean anchorReached;
  private boolean sizeChanged;
  private static int farmerX = 0;
  private static int animStep = 0;
  public static int counterA = 0;
  public static int counterB = 0;
  private static int animTimer3 = 0;
  private static int animFrame2 = 0;
  private static int counterE = 0;
  private static int counterF = 0;
  private static int accelX = 0;
  private static int accelY = 0;
  private static int velocityX = 0;
  private static int velocityY = 0;
  private static boolean flagZ = false;
  private static boolean accelerating;
  public static int speed;
  private static int[] actionIds = (int[]) null;
  private static int[] actionTypes = (int[]) null;
  private static int actionCount;
  private static int actionIndex;
  private static int actionX;
  private static int actionY;
  private static int actionDelay;
  private static int actionTimer2 = -1;
  private static int hoverIndex = -1;
  private static int hoveredTile = -1;
  private static int activeSlot = -1;
  private static boolean allowWait = true;
  private static boolean allowAttack = true;
  private static boolean allowSkill = true;
  private static boolean allowBuild = true;
  private static boolean allowCapture = true;
  private static boolean allowHeal = true;
  private static boolean allowRepair = true;
  private static boolean allowCharge = true;
  private static boolean allowSummon = true;
  private static boolean allowSpecial = true;
  private static boolean allowMove;
  private static boolean allowLoad;
  private static boolean allowUnload;
  private static boolean allowJoin;
  private static boolean allowSupply;
  private static int menuItemX;
  private static int menuItemY;
  private static int menuWidth;
  private static int menuHeight;
  private static int menuRows;
  private static int menuCols;
  private static int menuScroll;
  private static int menuTop;
  private static int menuBottom;
  private static int menuLeft;
  private static int menuRight;
  private static int menuSpacing;
  private static int menuLineHeight;
  private static int menuCursor;
  private static int menuCursorTimer;
  private static int menuItemCount;
  private static int menuFirst;
  private static int menuLast;
  private static int menuSelected;
  private static int menuTimer;
  private static long startTime;
  private static long pauseTime;
  public static boolean touchDown;
  public static boolean touchMoved;
  public static int touchX;
  public static int touchY;
  public static int touchStartX;
  public static int touchStartY;
  private static boolean fontBold = false;
  private static int textX;
  private static int textY;
  private static int textWidth;
  private static int textHeight;
  private static int textLine;
  private static int textLines;
  private static byte colorDepth = 0;
  private static int textColor;
  private static boolean animating = false;
  private static int animLength;
  private static int[][] coordTable = (int[][]) null;
  private static byte dirtyFlag2;
  private static boolean paused = false;
  private static int maxUnits;
  private static int[][] cellCosts = (int[][]) null;
  private static int animCounter;
  private static int pathLength;
  private static int pathIndex;
  private static short[][] currentTable;
  private static int buttonState;
  private static int itemCount;
  private static int animTimer5;
  private static int menuPage;
  private static String labelText = null;
  private static int[] checkpoints;
  private static int checkpointX;
  private static int checkpointY;
  private static boolean checkpointHit;
  private static boolean respawning;
  private static boolean invulnerable;
  private static int cornerAx = 0;
  private static int cornerAy = 0;
  private static int cornerAz = 0;
  private static int cornerBx = 0;
  private static int cornerBy = 0;
  private static int cornerBz = 0;
  /**
   * Evaluates to 12 << 2 = 48 and, like the other values derived from difficulty, is fixed at
   * class initialization.
   */
  public static int mapSize = (difficulty<<2);
  private static byte[][] cellData;
  public static byte[] collisionMap; 
  private static int frameIndex;
  private static short[] frameOffsets = null;
  private static int bonusTimer2 = 0;
  public static MaskEncoder audioPlayer;
  private static boolean autoAim = true;
  private static boolean changedB = false;
  private static boolean changedC = false;
  private static int coinCount;
  private static int cameraX;
  private static int cameraY2;
  private static int chosenAction;
  private static int bombCount;
  private static int arrowCount;
  private static int bulletCount;
  private static boolean changedD;
  private static int activeIndex = 0;
  private static int direction = -1;
  private static byte hoverState = 0;
  private static int doorState;
  private static int leverState;
  private static int nextDir;
  private static int gateState = 0;
  private static int bridgeState = 0;
  private static int frameIndex2 = 0;
  private static Unit[] enemiesA = new Unit[160];
  private static Unit[] enemiesB = new Unit[160];
  private static Unit[] enemies = new Unit[160];
  private static Unit[] enemies2 = new Unit[160];
  private static int pickupX = 0;
  private static int pickupY = 0;
  private static int flaggedCount = 0;
  private static int mobileCount = 0;
  private static int lastCameraX = 0;
  private static int lastCameraY = 0;
  /**
   * Public, holding four ints that are zero at start.
   */
  public static int[] counters = new int[4];
  public static boolean allowInput = false;
  private static byte gameState2;
  private static Menu[] bubbles = null;
  private static int bubbleCount;
  private static Menu popupMenu = null;
  private static boolean popupOpen = false;
  private static Unit[] activeUnits = null;
  private static boolean endTurnFlag = false;
  private static String dialogText = null;
  private static int dialogX;
  private static int dialogY;
  private static int dialogLine = -1;
  private static int dialogChars;
  private static int dialogSpeed;
  private static int[][] spawnPoints;
  private static int fadeLevel;
  private static int fadeTimer;
  private static int currentMusic;
  private static int currentCommand = -1;

  private static boolean fadeIn = false;
  private static boolean autoMove = false;
  private static byte difficulty2;
  private static byte dialogType;
  private static byte cameraMode;
  private static String labelA = null;
  private static String labelB = null;
  private static String labelC = null;

  private static int[][] animTable = (int[][]) null;
  private static byte animA;
  private static byte animB;

  /**
   * fontData, messageTitles, choiceList and indexTable each have 10 entries. The two String arrays
   * start with ten nulls each.
   */
  private static byte[] fontData = new byte[10];
  private static String[] messageTitles = new String[10];
  private static String[] choiceList = new String[10];
  private static int[] indexTable = new int[10];
  private static int queueHead = 0;
  private static int queueCount = 0;
  private static int menuState2;
  private static boolean dragLeft;
  private static int dialogLayout;
  private static StringBuffer logBuffer = new StringBuffer();
  private static byte[] saveDataA = null;
  private static byte[] fontData2 = null;
  private static byte[] levelBlob = null;
  private static byte[] entryBuffer = null;
  public static byte[] packedData = null;
  private static byte[] packedBuffer = null; 
  private static int packedOffset;
  private static long checksum;
  private static boolean gameLoaded = false;
  private static int elapsed = 0;
  private static boolean aiPending = false;
  private static byte[][] bgmData = (byte[][]) null;
  private static boolean needsInit = false;

  private static boolean hasSpecial = false;
  public static int difficulty3 = 1;
  private static boolean soundEnabled = true;
  private static boolean musicEnabled = true;
  private static boolean creditsShown = true;
  private static boolean hasVibration = true;
  private static int payloadCount = -1;
  private static int counterA2 = -1;
  private static int counterB2 = -1;
  private static int counterC = -1;
  private static int counterD;
  private static int powerState;
  private static int powerTimer;
  private static int powerLevel;

  private static boolean confirmFlag = false;
  private static boolean clipped;
  private static int clipIndex;

  private static int[] hitRect = new int[4];
  private static boolean rectActive = false;
  private static int[] clipBuffer = (int[]) null;
  private static int[] clipRect;
  private static int shortcut;
  private static int flagCheck;
  private static String titleText;
  private static String subtitleText;
  private static int cityLevel = 1;
  private static boolean titleShown;
  private static Image titleImage;
  /**
   * Has two entries, matching the initial playerCount of 2. The array is not resized if
   * playerCount changes.
   */
  private static byte[] playerFlags = new byte[2];
  private static byte hint;
  private static int unlockCount;
  private static int glyphWidth = 6;
  private static int[] listIds;
  private static int[] listX;
  private static int[] listY;
  private static int[] listWidths;
  private static int[] listHeights;
  private static int listHead;
  private static int listTail;
  private static int timer1;
  private static byte listState;
  private static int dialogWidth;
  private static int glyphHeight = 6;
  private static int[] glyphOffsets;
  private static boolean stepEnabled = true;
  /**
   * Holds 200 Units, while the per-effect arrays below hold 50 entries each. An index valid here
   * can be out of range for effectX through effectTimers.
   */
  private static Unit[] effects = new Unit[200];
  private static int effectCount = 0;
  /**
   * effectX, effectY, effectType, effectFrames and effectTimers all have length 50, so one slot
   * number indexes them together.
   */
  private static int[] effectX = new int[50];
  private static int[] effectY = new int[50];
  private static int[] effectType = new int[50];
  private static int[] effectFrames = new int[50];
  private static int[] effectTimers = new int[50];
  private static int effectIndex = 0;
  private static int effectFrame = 0;
  private static int bitCount = 0;
  private static int bitStep = 0;
  private static int byteCount = 0;
  private static int highest = -1;
  private static int lowest = -1;
  private static int activeCommand = -1;
  private static boolean effectActive = false;
  public static int anchorX2 = 0;
  public static int anchorY2 = 0;
  private static int endX = 0;
  private static int bottomY = 0;
  public static int cursorX5 = 0;
  public static int rotY = 0;
  public static int targetX = 0;
  public static int targetY = 0;
  public static int bgScale;
  private static int bgAlpha;
  public static int rightEdge;
  public static int rotY2;
  public static int bottomEdge;
  public static int gravity = 8;
  public static int friction = 4;
  private static int distScale = 8944;
  private static int lineSlopeNum = 0;
  private static int hitPoints = 0;
  private static int armor = 0;
  private static int armorBonus;
  private static Sprite[] spriteCache;
  private static short[] shapeX;
  private static short[] shapeY;
  private static short[] shapeIndex;
  private static short[][][] coordData = (short[][][]) null;
  private static int[] flagTable = (int[]) null;
  private static int frameTicks = 62;
  private static String spawnLabel;
  private static int spawnCount;
  private static int spawnIndex;
  /**
   * spawnX, spawnY, spawnNames and spawnCounts are parallel arrays of 50. spawnNames starts with
   * 50 null strings.
   */
  private static int[] spawnX = new int[50];
  private static int[] spawnY = new int[50];
  private static String[] spawnNames = new String[50];
  private static int[] spawnCounts = new int[50];
  /**
   * buildingIds, the cellStates arrays and bonusCounts all have 36 entries, so one cell index
   * addresses every one of them. Only buildingIds and cellStatesC are public.
   */
  public static int[] buildingIds = new int[36];
  private static int[] cellStatesB = new int[36];
  public static int[] cellStatesC = new int[36];
  private static int[] cellStatesD = new int[36];
  private static int[] cellStatesE = new int[36];
  private static int[] cellStatesF = new int[36];
  private static int[] bonusCounts = new int[36];
  private static int[] cellStatesH = new int[36];
  public static int currentLevel = -1;
  private static int keyFlags = 0;
  public static boolean levelCleared;
  private static int hoverIndex2 = -1;
  private static boolean forcedSelect = false;
  private static boolean timerRunning = false;
  private static long timerMillis = 0L;
  private static boolean resultPending = false;
  private static Menu resultMenu = null;
  private static Menu optionsMenu = null;
  private static Menu confirmMenu = null;
  private static Menu pauseMenu = null;
  private static int pendingAction = -1;
  private static int[] messageIds = (int[]) null;
  private static int textIndex = 0;
  private static Menu textBox = null;
  private static boolean textActive = false;
  private static int gestureState = 0;
  /**
   * gestureX and gestureY each hold 30 values, and gestureCount starts at 0.
   */
  private static int[] gestureX = new int[30];
  private static int[] gestureY = new int[30];
  private static int gestureCount = 0;
  private static int gestureTimer = 0;
  private static int[][] gestureMap = (int[][]) null;
  private static int activeRegion;
  private static boolean gestureActive;
  private static byte[] saveBufferA;
  private static byte[] nameData;
  private static byte[] nameSection;
  private static byte[] dataSection;
  private static byte[] buildingFlags;
  private static byte[] markData;
  private static byte[] fontBytes;
  private static byte[] markedData;
  private static int[] achievements;
  private static int dailyBonus;
  private static int maskA;
  private static int maskB;
  private static int[][] pathGrid;
  private static int pathFlag;
  private static int saveTimer1;
  private static int saveTimer2;
  private static int[] slotIndex;
  private static int[] slotCounts;
  private static int recordCount;
  private static Menu bottomDialog;
  private static boolean musicPaused = false;
  private static int[][] mapGrid = (int[][]) null;
  private static boolean bonusActive;
  private static int bonusIndex;
  private static long bonusElapsed;
  private static long bonusPause;
  private static int loopCount = 1;
  /**
   * Holds two ints, 80 then 100.
   */
  private static int[] bannerSize = new int[] { 80, 100 };
  public static Graphics graphics = null;
  private static Graphics bufferGraphics = null;
  private static Graphics graphicsC = null;
  static boolean repaintPending;
  private static int frameCount;
  private static long lastFrameTime;
  private static long frameStart;
  /**
   * Separate from SCREEN_WIDTH and SCREEN_HEIGHT even though the values agree. As non-final fields
   * they can change, while the constants cannot.
   */
  private static int canvasWidth = 320;
  private static int canvasHeight = 240;
  private static Display display;
  private static boolean shown;
  private static MIDlet midlet;
  private static int fps = 33;
  private long nextFrameTime;
  private static int exitKey = -1;
  private static Image screenBuffer = null;
  private static Graphics screenGraphics = null;
  private static boolean vibrationOn = true;
  static int keyState;
  private static long lastTick;
  private static int elapsedTotal;
  private static int blinkTimer;
  /**
   * Static, so a single canvas reference is visible to all code in the class. It is null until
   * assigned.
   */
  static GameCanvas instance;
  private static int drawOffsetX;
  private static int drawOffsetY;
  private static int drawScale;
  private static int drawRotation;
  private static int drawAlpha;
  private static int keyCodeLast = -9999;
  private static int tickCounter;
  private static Hashtable cache;
  private static Hashtable keyCodeMap;
  private static int gridSize = 25;
  private static int fixedPointOne = 256;
  private static Random random;
  private static int[] colorTable;
  private static int[] menuLayout;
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
  private static InputStream resourceStream;
  private static int resourceSize;
  private static byte[] embeddedData;
  private static int embeddedOffset;
  private static int bytesReadTotal;
  private static short lastShort;
  private static int[] intTable;
  private static short segmentTotal;
  private static short[] segmentStarts;
  private static int currentSegment;
  static int pendingCount;
  private static boolean bitPending;
  private static byte[] byteBuffer;
  private static byte[][] byteTable;
  private static int byteCount2 = 0;
  private static String encoding = "UTF-8";
  private static int[] intTableB;
  private static byte[][] byteTableB;
  private static int[] intTableC;
  private static int[][] intGrid;
  private static String pendingName;
  private static String pendingValue;
  private static int fillValue;
  private static int[] fillBuffer;
  private static boolean debugFlag = false;
  /**
   * A compile-time constant false, so the body of any if (isDebugBuild) block never runs.
   * isTestBuild below is an ordinary mutable field instead.
   */
  static final boolean isDebugBuild = false;
  private static boolean isTestBuild = false;
  private static int sampleIndex = 0;
  private static int[][] sampleGrid = (int[][]) null;

  private static Image sampleImage = null;
  private static Graphics sampleGraphics = null;
  private static Image sampleImageB = null;
  private static int sampleOffset = 0;
  private static int sampleLength = 0;

  static {
    int[] zeroTable = {0, 0, 0, 0, 0, 0};
  }

  // Requests a state change; with flag2 set, the game goes to state 1 and keeps the requested state in actionParam.
  private static void requestState(int state, boolean flag2, boolean flag3) {
    // Runs before either branch, so every request calls clearKeyState whatever its flags are.
    clearKeyState();
    // Example: requestState(5, true, false) leaves lastState 1, actionParam 5 and requestFlag
    // false. requestState(5, false, true) sets lastState to 5 and leaves actionParam and
    // requestFlag untouched, so flag3 matters only together with flag2.
    if (flag2) {
      lastState = 1;
      actionParam = state;
      requestFlag = flag3;
    } else {
      lastState = state;
    }
    // Set on both paths as the last step, after lastState and, in the flag2 case, actionParam and
    // requestFlag are written. The request lives only in these fields; gameState is left
    // unchanged.
    paused2 = true;
  }
}
