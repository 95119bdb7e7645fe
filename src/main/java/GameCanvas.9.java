/*
 * Draws a floating panel over the focused unit: a ring of action buttons, then a name and status
 * line chosen by the unit's kind. Taps are hit-tested against that ring using the origin the draw
 * step stored in keyStateD and keyStateE, so a panel must be drawn before taps can hit it. The
 * pointer callbacks store press, drag and release points in shared static fields and set bits in
 * pointerFlags, and resetTouchState clears them. The tile helpers mark and test rectangular
 * footprints in the layered cell grid. Score and energy are credited in two stages: amounts wait
 * in lives and bonusGold, then drain into coins and advanceWave a step at a time.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Game canvas: actor info panels, tile helpers, touch handlers and resource counters.
public final class GameCanvas extends Canvas implements Runnable
{
    static final int BUILD_MODE;
    private static int startTimer;
    private static int animTimer2;
    private static boolean touchEnabled;
    public static int gameState;
    private static int animTimer3;
    private static boolean inBattle;
    private static Sprite mainSprite;
    private static StringBuffer textBuffer;
    /**
     * Slots indexed 0 to 159; pickTarget scans exactly that range, and focusIndex selects the unit
     * whose panel is drawn.
     */
    public static Unit[] units;
    private static boolean cursorVisible;
    static Sprite[] sprites;
    private static boolean cursorVisible2;
    private static String statusText;
    private boolean active;
    private static byte[] saveData;
    private static Sprite extraSprite;
    private static int[] damageCap;
    private static boolean menuActive;
    private static String titleText;
    private static boolean menuActive2;
    public static short[][] unitStats;
    public static short[][] tileData;
    public static short[][] unitStats2;
    public static short[][] blockMap;
    private static short[][] armorStats;
    private static short[][] monsterData;
    private static boolean menuGrid;
    private static boolean menuGrid2;
    private static boolean menuGrid3;
    private static boolean showStats;
    private static boolean showDpad;
    public static Menu mainMenu;
    private static Menu subMenu;
    private static Unit tempUnit;
    private static int offsetX;
    private static int halfCell;
    public static int cameraX2;
    public static int cameraY2;
    public static int focusIndex;
    /**
     * Parallel to actionTypes: entry i is the icon frame drawn for the i-th button, while
     * actionTypes[i] is the value a tap on that button returns.
     */
    private static int[] actionIds;
    private static int[] actionTypes;
    private static int actionCount;
    /**
     * A value of 33 puts the action ring at full size and enables tap hit-testing; any other value
     * scales button offsets by bufferLimit percent and disables hit-testing.
     */
    private static int bufferLimit;
    /**
     * keyStateD and keyStateE hold the screen origin of the action ring, written by each
     * drawActorPanel call and read back by findUnitAt2.
     */
    private static int keyStateD;
    private static int keyStateE;
    /**
     * -1 is the "nothing chosen" sentinel tested by hasSelection.
     */
    private static int actionCount2;
    private static int hoverIndex;
    private static boolean allowAttack2;
    private static boolean allowMove;
    private static boolean allowRecover;
    private static boolean allowSummon;
    private static boolean allowHeal;
    private static boolean allowBuild;
    private static boolean allowGarrison;
    private static boolean allowUpgrade;
    private static boolean allowCapture;
    private static boolean allowItem;
    private static boolean dragLeft;
    private static boolean dragRight;
    private static boolean dragUp;
    private static boolean menuOpen;
    private static boolean advanceReady;
    private static int dragStartX;
    private static int dirtyFlag;
    private static int dragDX;
    private static int dragTime2;
    /**
     * Bit 0x0001 is set on press, 0x0002 once a drag has begun, and 0x0004 on release; only
     * resetTouchState clears them.
     */
    private static int pointerFlags;
    private static int lastOffset;
    private static int lastPointerX;
    private static int cursorA;
    private static int animTimer4;
    private static int cursorC;
    private static int cursorAnim;
    private static int battleTimer;
    private static int bonusTimer3;
    private static int touchAccumX;
    private static int touchAccumY;
    private static long pressTime;
    private static long dragTime;
    public static boolean debugMode2;
    public static boolean autoEndTurn;
    public static int cameraX3;
    public static int buttonState2;
    public static int cameraZoom;
    public static int lastSelection;
    private static int ammoCount;
    private static int chargeCount;
    private static int bonusGold;
    /**
     * Committed score; addScore caps increases at Integer.MAX_VALUE.
     */
    private static int coins;
    /**
     * Signed amount queued by startMove and not yet moved into coins; flushPendingScore drains it.
     */
    private static int lives;
    private static int item_cost;
    private static boolean animating;
    private static int animStep2;
    private static int[][] numberLayout;
    private static byte dirtyFlag2;
    public static int mapSize;
    private static Menu popupMenu;
    public static int difficulty3;
    public static int cursorX5;
    public static int cursorY5;
    public static int targetX;
    public static int targetY;
    public static int currentLevel;
    private static int[] achievements;
    public static Graphics graphics = null;
    /**
     * Used to mirror the touch x coordinate into the rotated second axis, so a press at x = 40 is
     * stored as 200.
     */
    private static int screenHeight = 240;

    private static boolean hasSelection()
    {
        if (actionCount2 != -1)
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
    private static int findUnitAt2(int x, int y)
    {
        // Hit-testing runs only in the unscaled layout; while the ring is drawn at another scale,
        // every tap misses.
        if (bufferLimit != 33)
        {
            return -1;
        }
        int result = -1;
        int actionIndex;
        // The slot index starts at getFirstIndex, as in drawActorPanel, so slot i maps back to
        // actionTypes[i - actionIndex].
        for (int i = actionIndex = getFirstIndex(); i < actionCount + actionIndex; i++)
        {
            int pixelX = Screen.buttonOffsets[i][0] * 80 / 40 + keyStateD;
            int pixelY = Screen.buttonOffsets[i][1] * 80 / 40 + keyStateE;
            int radius = 20;
            int cy = pixelY;
            int cx = pixelX;
            int yy = y;
            if (((x - cx) * (x - cx) + (yy - cy) * (yy - cy) <= 400 ? 1 : 0) != 0)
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
        if (units[focusIndex] == null)
        {
            return;
        }
        if (units[focusIndex].getHealth() == 0 && units[focusIndex].type != 31)
        {
            return;
        }
        units[focusIndex].updateScreenPosition();
        // Storing the origin here is what lets findUnitAt2 test taps against the ring just drawn.
        keyStateD = cursorX5 - cameraX2;
        keyStateE = cursorY5 - cameraY2 + units[focusIndex].getHeightOffset();
        int offset = getFirstIndex();
        // In the scaled layout each offset is doubled and then multiplied by bufferLimit / 100;
        // for example bufferLimit 50 and offset 10 give 10 * 2 * 50 / 100 = 10 pixels.
        if (bufferLimit != 33)
        {
            for (int i = 0; i < actionCount; i++)
            {
                // Frame 23 is the button background and actionIds[i] is the icon drawn over it;
                // frame 24 replaces 23 for the hovered button below.
                sprites[7].drawFrame(graphics, 23, Screen.buttonOffsets[i + offset][0] * 80 / 40 * bufferLimit / 100 + keyStateD, Screen.buttonOffsets[i + offset][1] * 80 / 40 * bufferLimit / 100 + keyStateE, 0);
                sprites[7].drawFrame(graphics, actionIds[i], Screen.buttonOffsets[i + offset][0] * 80 / 40 * bufferLimit / 100 + keyStateD, Screen.buttonOffsets[i + offset][1] * 80 / 40 * bufferLimit / 100 + keyStateE, 0);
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
                if (hoverIndex == actionTypes[i] && !isNested())
                {
                    hover = i;
                    continue;
                }
                sprites[7].drawFrame(graphics, 23, Screen.buttonOffsets[i + offset][0] * 80 / 40 + keyStateD, Screen.buttonOffsets[i + offset][1] * 80 / 40 + keyStateE, 0);
                sprites[7].drawFrame(graphics, actionIds[i], Screen.buttonOffsets[i + offset][0] * 80 / 40 + keyStateD, Screen.buttonOffsets[i + offset][1] * 80 / 40 + keyStateE, 0);
            }

            if (hover != -1)
            {
                sprites[7].drawFrame(graphics, 24, Screen.buttonOffsets[hover + offset][0] * 80 / 40 + keyStateD, Screen.buttonOffsets[hover + offset][1] * 80 / 40 + keyStateE, 0);
                sprites[7].drawFrame(graphics, actionIds[hover], Screen.buttonOffsets[hover + offset][0] * 80 / 40 + keyStateD, Screen.buttonOffsets[hover + offset][1] * 80 / 40 + keyStateE, 0);
            }
        }

        Graphics canvas = graphics;
        Unit u = units[focusIndex];
        Graphics g = canvas;
        u.updateScreenPosition();
        int x = cursorX5 - cameraX2;
        int y = cursorY5 - cameraY2 + u.getHeightOffset();
        int level224Dead = 0;
        int level225Dead = 0;
        int level249Dead = 0;
        // Certain pairs of currentLevel and difficulty3 suppress the whole info panel for kind 2
        // and kind 6 units, after the buttons are already drawn.
        if (u.kind == 2)
        {
            if (currentLevel == 12 && difficulty3 == 2)
            {
                level224Dead = 1;
            }
            if (currentLevel == 5 && difficulty3 == 2)
            {
                level225Dead = 1;
            }
            if (currentLevel == 35 && difficulty3 == 5)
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
            unit3.updateScreenPosition();
            x = cursorX5 - cameraX2;
            y = cursorY5 - cameraY2 + unit3.getHeightOffset() + 20;
            selectTab(0);
            textBuffer.delete(0, textBuffer.length());
            textBuffer.append(unit3.getName());
            textBuffer.append("(");
            // Shows the name followed by "(level/10)", with the 10 fixed.
            textBuffer.append(Integer.toString(unit3.getLevel()));
            textBuffer.append("/");
            textBuffer.append(Integer.toString(10));
            textBuffer.append(")");
            drawText(g, textBuffer.toString(), x, y - 1, 3);
            // With boostFlag 1, the boosted duration replaces the normal one and the
            // productionState messages are skipped.
            if (unit3.boostFlag == 1)
            {
                int competeTimer2 = (int) unit3.startTime;
                final int myTime2 = unit3.boostedDuration;
                int time2;
                int competeTimer2_min;
                int competeTimer2_hour;
                // The remaining value is duration minus start, divided by 1000, then by 60, then
                // by 60 again. The first quotient under 60 picks text 2123. A second quotient of
                // 60 or more picks 2122 with the third quotient. Otherwise 2124 is shown with the
                // second quotient. For example, 150000 gives 150 and then 2, so 2124 with 2;
                // 4000000 gives 4000, then 66, then 1, so 2122 with 1.
                int competeTimer2_longHour = (competeTimer2_hour = (competeTimer2_min = (time2 = myTime2 - competeTimer2) / 1000) / 60) / 60;
                if (competeTimer2_min < 60)
                {
                    drawText(g, new StringBuffer().append(lookupText(2123, 2)).append(" ").append(competeTimer2_min).toString(), x, y + 18, 3);
                }
                else if (competeTimer2_hour >= 60)
                {
                    drawText(g, new StringBuffer().append(lookupText(2122, 2)).append(" ").append(competeTimer2_longHour).toString(), x, y + 18, 3);
                }
                else
                {
                    drawText(g, new StringBuffer().append(lookupText(2124, 2)).append(" ").append(competeTimer2_hour).toString(), x, y + 18, 3);
                }
            }
            else if (unit3.productionState == 0)
            {
                int competeTimer2 = (int) unit3.startTime;
                final int myTime2 = unit3.getDuration();
                int time2;
                int competeTimer2_min;
                int competeTimer2_hour;
                int competeTimer2_longHour = (competeTimer2_hour = (competeTimer2_min = (time2 = myTime2 - competeTimer2) / 1000) / 60) / 60;
                if (competeTimer2_min < 60)
                {
                    drawText(g, new StringBuffer().append(lookupText(2123, 2)).append(" ").append(competeTimer2_min).toString(), x, y + 18, 3);
                }
                else if (competeTimer2_hour >= 60)
                {
                    drawText(g, new StringBuffer().append(lookupText(2122, 2)).append(" ").append(competeTimer2_longHour).toString(), x, y + 18, 3);
                }
                else
                {
                    drawText(g, new StringBuffer().append(lookupText(2124, 2)).append(" ").append(competeTimer2_hour).toString(), x, y + 18, 3);
                }
            }
            else if (unit3.productionState == 1)
            {
                drawText(g, lookupText(2125, 2), x, y + 18, 3);
                return;
            }
            else if (unit3.productionState == 2)
            {
                drawText(g, lookupText(2126, 2), x, y + 18, 3);
                return;
            }
        }
        else if (u.kind == 1)
        {
            sprites[8].drawFrame(g, 17, x, y, 0);
            final Unit unit4 = u;
            unit4.updateScreenPosition();
            x = cursorX5 - cameraX2;
            y = cursorY5 - cameraY2 + unit4.getHeightOffset();
            selectTab(0);
            drawText(g, unit4.getName(), x, y - 1, 3);
            // Only special types get an occupancy line, "occupants/capacity", with capacity read
            // from column 7 of the type's unitStats2 row.
            if (isSpecialType(unit4.type))
            {
                drawText(g, new StringBuffer().append(lookupText(2127, 2)).append(" ").append(unit4.occupants).append("/").append(unitStats2[findIndexInTableC(unit4.type)][7]).toString(), x, y + 18, 3);
            }
            // Build countdowns use the same three-step division as above, but with texts 2132,
            // 2131 and 2130, one pixel lower; build states 2 and 3 share text 2133.
            if (unit4.buildState == 1)
            {
                int competeTimer2 = (int) unit4.buildStartTime;
                final int myTime2 = unit4.getBuildDuration();
                int time2;
                int competeTimer2_min;
                int competeTimer2_hour;
                int competeTimer2_longHour = (competeTimer2_hour = (competeTimer2_min = (time2 = myTime2 - competeTimer2) / 1000) / 60) / 60;
                if (competeTimer2_min < 60)
                {
                    drawText(g, new StringBuffer().append(lookupText(2132, 2)).append(" ").append(competeTimer2_min).toString(), x, y + 19, 3);
                }
                else if (competeTimer2_hour >= 60)
                {
                    drawText(g, new StringBuffer().append(lookupText(2131, 2)).append(" ").append(competeTimer2_longHour).toString(), x, y + 19, 3);
                }
                else
                {
                    drawText(g, new StringBuffer().append(lookupText(2130, 2)).append(" ").append(competeTimer2_hour).toString(), x, y + 19, 3);
                }
            }
            else if (unit4.buildState == 2 || unit4.buildState == 3)
            {
                drawText(g, lookupText(2133, 2), x, y + 19, 3);
                return;
            }
        }
        else if (u.kind == 6)
        {
            if (currentLevel == 14 && difficulty3 == 5)
            {
                level224Dead = 1;
            }
            if (currentLevel == 11 && difficulty3 == 4)
            {
                level225Dead = 1;
            }
            if (level224Dead == 1 || level225Dead == 1 || level249Dead == 1)
            {
                return;
            }
            sprites[8].drawFrame(g, 18, x, y, 0);
            final Unit unit5 = u;
            unit5.updateScreenPosition();
            x = cursorX5 - cameraX2;
            y = cursorY5 - cameraY2 + unit5.getHeightOffset();
            selectTab(0);
            drawText(g, unit5.getName(), x, y - 1, 3);
            // taskState 1 counts down from taskStart to taskDuration, or to boostedDuration when
            // boostFlag is 1. States 3 and 4 share text 2133, 5 shows 2135, and 6 shows the
            // literal "DEAD".
            if (unit5.taskState == 1)
            {
                int start = unit5.taskStart;
                int competeTimer2 = unit5.taskDuration;
                if (unit5.boostFlag == 1)
                {
                    competeTimer2 = unit5.boostedDuration;
                }
                int time2;
                int competeTimer2_min;
                int competeTimer2_hour;
                int competeTimer2_longHour = (competeTimer2_hour = (competeTimer2_min = (time2 = competeTimer2 - start) / 1000) / 60) / 60;
                if (competeTimer2_min < 60)
                {
                    drawText(g, new StringBuffer().append(lookupText(2132, 2)).append(" ").append(competeTimer2_min).toString(), x, y + 18, 3);
                }
                else if (competeTimer2_hour >= 60)
                {
                    drawText(g, new StringBuffer().append(lookupText(2131, 2)).append(" ").append(competeTimer2_longHour).toString(), x, y + 18, 3);
                }
                else
                {
                    drawText(g, new StringBuffer().append(lookupText(2130, 2)).append(" ").append(competeTimer2_hour).toString(), x, y + 18, 3);
                }
            }
            else
            {
                if (unit5.taskState == 3 || unit5.taskState == 4)
                {
                    drawText(g, lookupText(2133, 2), x, y + 18, 3);
                    return;
                }
                if (unit5.taskState == 5)
                {
                    drawText(g, lookupText(2135, 2), x, y + 18, 3);
                    return;
                }
                if (unit5.taskState == 6)
                {
                    drawText(g, "DEAD", x, y + 18, 3);
                    return;
                }
            }
        }
        else if (u.kind == 3)
        {
            final Unit unit6 = u;
            unit6.updateScreenPosition();
            x = cursorX5 - cameraX2;
            y = cursorY5 - cameraY2 + unit6.getHeightOffset();
            // Only stage 3 shows a panel; any other stage calls resetActionMenu instead of drawing
            // text.
            if (unit6.stage == 3)
            {
                sprites[8].drawFrame(g, 18, x, y, 0);
                selectTab(0);
                drawText(g, Unit.variantName(unit6.variant), x, y - 1, 3);
                if (!unit6.isFinished())
                {
                    final int q1 = unit6.progress;
                    // The total is the variant's column-2 stat times 1000, shifted left by 2,
                    // which is times 4000 overall; a stat of 15 gives 60000 before progress is
                    // subtracted.
                    final int competeTimer3 = unitStats[unit6.variant][2] * 1000 << 2;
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
        else if (u.kind == 8 && u.type == 31)
        {
            sprites[8].drawFrame(graphics, 18, x, y, 0);
            final Unit unit7 = u;
            g = graphics;
            unit7.updateScreenPosition();
            x = cursorX5 - cameraX2;
            y = cursorY5 - cameraY2 + unit7.getHeightOffset();
            selectTab(0);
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
        allowAttack2 = false;
        allowMove = false;
        allowRecover = false;
        allowSummon = false;
        allowHeal = false;
        allowBuild = false;
        allowGarrison = false;
        allowUpgrade = false;
        allowCapture = false;
        allowItem = false;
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
     * y), right (x + offsetX, y), and the top and bottom points half a cell width across and half
     * a cell height up or down.
     */
    private static boolean canPlaceAt(int x, int y)
    {
        if (true == isTileBlocked(x, y) && true == isTileBlocked(x + offsetX, y) && true == isTileBlocked(x + (offsetX >> 1), y - (halfCell >> 1)) && true == isTileBlocked(x + (offsetX >> 1), y + (halfCell >> 1)))
        {
            return true;
        }
        return false;
    }

    /**
     * Writes value 1 into a fixed 4x4 block on the given layer, whatever the caller's own
     * footprint size is.
     */
    public static void paintTile4x4(int x, int y, int layer)
    {
        for (int dx2 = 0; dx2 < 4; dx2++)
        {
            for (int dy2 = 0; dy2 < 4; dy2++)
            {
                setTile(x + dx2, y + dy2, layer, 1);
            }
        }
    }

    public static void paintActor(Unit actor)
    {
        // Type 5 always takes the 4x4 value-1 stamp; every other type stamps value 2 over its own
        // tileWidth by tileHeight footprint.
        if (actor.type == 5)
        {
            paintTile4x4(actor.tileX, actor.tileY, actor.layer);
            return;
        }
        for (int dx = 0; dx < actor.tileWidth; dx++)
        {
            for (int dy = 0; dy < actor.tileHeight; dy++)
            {
                setTile(actor.tileX + dx, actor.tileY + dy, actor.layer, 2);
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
        final int pxr = screenHeight - px;
        // A press sets the current point, the drag anchor source (battleTimer and bonusTimer3) and
        // the last-touch fields to the same rotated coordinates, and starts the press timestamp.
        pointerFlags |= 0x0001;
        lastOffset = py;
        lastPointerX = pxr;
        battleTimer = py;
        bonusTimer3 = pxr;
        pressTime = System.currentTimeMillis();
        cameraX3 = py;
        buttonState2 = pxr;
        autoEndTurn = false;
        debugMode2 = true;
    }

    public final void pointerDragged(final int x, final int y)
    {
        if (gameState == 9)
        {
            Ads.pointerDragged(x, y);
        }
        final int px = x;
        final int py = y;
        final int pxr = screenHeight - px;
        // On the first drag event after a press, the anchor is taken from the press point, so
        // cursorC and cursorAnim always measure the total displacement since the press. For
        // example, a press at (40, 100) stores (100, 200), and a drag to (30, 130) gives deltas 30
        // and 10.
        if ((pointerFlags & 0x0002) == 0x0000)
        {
            cursorA = battleTimer;
            animTimer4 = bonusTimer3;
        }
        cursorC = py - cursorA;
        cursorAnim = pxr - animTimer4;
        pointerFlags |= 0x0002;
        battleTimer = py;
        bonusTimer3 = pxr;
        dragTime = System.currentTimeMillis();
        debugMode2 = true;
        cameraX3 = py;
        buttonState2 = pxr;
    }

    public final void pointerReleased(final int x, final int y)
    {
        if (gameState == 9)
        {
            Ads.pointerReleased(x, y);
        }
        final int px = x;
        final int py = y;
        final int pxr = screenHeight - px;
        // The release point goes into cameraZoom and lastSelection, so it is kept apart from the
        // press point in cameraX3 and buttonState2.
        pointerFlags |= 0x0004;
        battleTimer = py;
        bonusTimer3 = pxr;
        cameraZoom = py;
        lastSelection = pxr;
        autoEndTurn = true;
        debugMode2 = false;
    }

    /**
     * Clearing pointerFlags also clears bit 0x0002, so the next drag re-anchors on a fresh press
     * point.
     */
    private static void resetTouchState()
    {
        dragLeft = false;
        dragRight = false;
        dragUp = false;
        menuOpen = false;
        advanceReady = false;
        dragDX = 0;
        dragTime2 = 0;
        pointerFlags = 0;
        touchAccumX = 0;
        touchAccumY = 0;
        battleTimer = 0;
        bonusTimer3 = 0;
    }

    /**
     * Converts the stored touch point to world coordinates, then starts from the layer-0 cell at
     * targetX, targetY as read after computeSlopeDeltas, or -1 when outside the map. It then scans
     * every eligible unit. A tag-2 unit beats any unit without tag 2, and among tag-2 units the
     * larger screenY wins. Among the rest, a larger screenY wins only when the current pick lacks
     * tag 3.
     */
    private static int pickTarget()
    {
        int found = -1;
        computeSlopeDeltas(dragStartX + cameraX2, dirtyFlag + cameraY2);
        if (isInMap(targetX, targetY))
        {
            found = getCell(targetX, targetY, 0);
        }
        for (int i = 0; i < 160; i++)
        {
            // A unit is eligible when bit 0x10 of its flags is clear, its type is neither 0 nor 5,
            // and isSelectable() returns true.
            if (units[i] != null && (units[i].flags & 0x10) == 0x0000 && 5 != units[i].type && 0 != units[i].type && units[i].isSelectable())
            {
                final int g1 = units[i].screenY;
                if (found == -1)
                {
                    found = i;
                }
                else
                {
                    if (units[found].hasTag(2))
                    {
                        if (units[i].hasTag(2) && g1 > units[found].screenY)
                        {
                            found = i;
                        }
                    }
                    else if (units[i].hasTag(2))
                    {
                        found = i;
                    }
                    else if (!units[found].hasTag(3) && g1 > units[found].screenY)
                    {
                        found = i;
                    }
                }
            }
        }
        // A kind-7 winner is discarded rather than replaced by the runner-up, so the result is -1.
        if (found != -1 && units[found].kind == 7)
        {
            found = -1;
        }
        return found;
    }

    /**
     * Acts only when difficulty3 is 1. The amount is queued in lives rather than added to coins,
     * and an animated number is started at the unit's screen position. Gains advance progress
     * counter 12 and losses advance counter 13 by their magnitude. Each threshold in armorStats
     * columns 0 to 2 ticks slot 28 once when reachedThreshold reports it, and the counter is
     * clamped at column 2.
     */
    public static void startMove(int amount, Unit unit)
    {
        if (difficulty3 == 1)
        {
            final int value = amount;
            lives += value;
            if (value > 0)
            {
                final int step = value;
                // Once the counter is clamped at its final threshold this guard fails, which stops
                // the unguarded final check from ticking again.
                if (achievements[12] < armorStats[12][2])
                {
                    final int old = achievements[12];
                    achievements[12] += step;
                    if (old < armorStats[12][0] && reachedThreshold(12, 0))
                    {
                        tickSlot(28);
                    }
                    if (old < armorStats[12][1] && reachedThreshold(12, 1))
                    {
                        tickSlot(28);
                    }
                    if (reachedThreshold(12, 2))
                    {
                        tickSlot(28);
                        achievements[12] = armorStats[12][2];
                    }
                }
            }
            else
            {
                final int step = -value;
                if (achievements[13] < armorStats[13][2])
                {
                    final int old = achievements[13];
                    achievements[13] += step;
                    if (old < armorStats[13][0] && reachedThreshold(13, 0))
                    {
                        tickSlot(28);
                    }
                    if (old < armorStats[13][1] && reachedThreshold(13, 1))
                    {
                        tickSlot(28);
                    }
                    if (reachedThreshold(13, 2))
                    {
                        tickSlot(28);
                        achievements[13] = armorStats[13][2];
                    }
                }
            }
            final int f1 = unit.screenX;
            final int g1 = unit.screenY;
            final int py = f1;
            final int px = amount;
            if (amount < 0)
            {
                dirtyFlag2 = -1;
            }
            else
            {
                dirtyFlag2 = 1;
            }
            animating = true;
            animStep2 = 0;
            numberLayout = buildNumberLayout(px, py, g1, true, 1);
        }
    }

    // Moves the pending amount into the counter in shrinking steps so the display counts up or down.
    private static void flushPendingScore()
    {
        int sign = 0;
        int amount = 0;
        if (lives > 0)
        {
            sign = 1;
            amount = lives;
        }
        else if (lives < 0)
        {
            sign = -1;
            amount = -lives;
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
        lives = sign * amount;
    }

    /**
     * Only increases are clamped; a sum that would pass Integer.MAX_VALUE leaves coins at exactly
     * Integer.MAX_VALUE, and negative amounts are added unchecked.
     */
    private static void addScore(int amount)
    {
        if (amount > 0 && coins > Integer.MAX_VALUE - amount)
        {
            coins = Integer.MAX_VALUE;
            return;
        }
        coins += amount;
    }

    private static void startMoveReverse(int amount, Unit unit)
    {
        startMove(-amount, unit);
    }

    private static boolean canAfford(int cost)
    {
        // Queued amounts in lives count as spendable, so a purchase can be allowed before the
        // score has finished draining into coins.
        if (coins + lives >= cost)
        {
            return true;
        }
        return false;
    }

    private static boolean hasEnergyForTurn()
    {
        // Also requires ammoCount below 30, so the check fails at 30 or more whatever energy is
        // queued.
        if (chargeCount + bonusGold >= item_cost && ammoCount < 30)
        {
            return true;
        }
        return false;
    }

    /**
     * When charge plus queued energy already reaches item_cost, all of bonusGold is passed to
     * advanceWave at once. Otherwise it moves in 1000, 100, 10 or 1 steps like the score queue.
     * For example, charge 20, queue 500 and cost 100 hand over 500 in one call, while charge 0,
     * queue 500 and cost 1000 hand over 100 and leave 400. A zero or negative queue does nothing.
     */
    private static void flushPendingEnergy()
    {
        if (chargeCount + bonusGold >= item_cost)
        {
            advanceWave(bonusGold);
            bonusGold = 0;
        }
        else if (bonusGold > 1111)
        {
            advanceWave(1000);
            bonusGold -= 1000;
        }
        else if (bonusGold > 111)
        {
            advanceWave(100);
            bonusGold -= 100;
        }
        else if (bonusGold > 11)
        {
            advanceWave(10);
            bonusGold -= 10;
        }
        else if (bonusGold >= 1)
        {
            advanceWave(1);
            bonusGold--;
        }
    }
}
