/*
 * Holds the game's shared static state and provides tile editing, menu handling and drawing
 * helpers for a tile map with touch menus. Editing a tile writes its cell layers and keeps a
 * half-resolution collision map in step, with one byte per 2x2 block of cells. Three slide-out
 * menus each pair an update method with a draw method. They share the slide offset, the open and
 * sliding flags, and the pending selection code. Each update call advances the slide, hit-tests
 * the pointer and turns a pending selection into chosenAction for a single call once the nesting
 * counter returns to the top level. The draw methods and drawArrow paint through the static
 * graphics field, so it must be assigned before they run.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

   static final int SCREEN_WIDTH;
   static final int SCREEN_HEIGHT;
   /**
    * When this equals 8, tile edits read layer 1 from the even-aligned top-left cell of the 2x2
    * block rather than from the edited cell.
    */
   public static int gameState;
   /**
    * While set, all three menu update methods return at once, which leaves the slide and any
    * pending selection frozen.
    */
   private static boolean paused3;
   private static boolean paused4;
   /**
    * When set, each menu update picks selection 8 ahead of every other hit test, and it also
    * starts the nesting step even if menuOpen is false.
    */
   private static boolean dirty;
   private static boolean gameOver2;
   public static Unit[] units;
   static Sprite[] sprites;
   private static int cursorY2;
   private static int phase2;
   private static String statusText;
   static int frameCount;
   private static int cursorX;
   private static int cursorCol;
   private static int menuLevel;
   private static int activeUnitIndex;
   private static int targetIndex;
   public static short unitStats[][];
   public static short tileData[][];
   private static short unitStats3[][];
   private static int cursorRow;
   private static int cursorCol2;
   private static int hitCount;
   private static int animFrame;
   private static int animTimer2;
   /**
    * Wraps Canvas so this class can hold all of the game's shared state as static fields.
    */
   private static int anchorX;
   private static int anchorY;
   private static boolean hasExtra;
   private static byte menuState;
   /**
    * Horizontal cell extent used by drawArrow; one eighth of it is the screen step per unit of
    * length or width.
    */
   private static int offsetX;
   /**
    * Vertical cell extent used by drawArrow, divided by 8 in the same way as offsetX.
    */
   private static int halfCell;
   /**
    * Camera offset subtracted from projected positions in drawArrow; clampCamera scrolls it 10
    * pixels at a time.
    */
   public static int cameraX2;
   public static int cameraY3;
   /**
    * Together with dirty, gates whether a pending selection enters the nesting step; without
    * either, the selection code is set but never turned into an action.
    */
   private static boolean menuOpen;
   /**
    * Pointer position that clampCamera keeps at least 40 pixels inside the screen edges.
    */
   private static int cursorX3;
   private static int cursorY3;
   private static int flickVelY;
   private static int dragTime;
   private static int pointerFlags;
   public static boolean autoEndTurn;
   public static int buttonState2;
   public static int cameraZoom;
   /**
    * Per-cell cost table, not read by the methods shown.
    */
   private static int cellCosts[][];
   /**
    * Side length of the square cell map; collision rows hold mapSize >> 1 entries.
    */
   public static int mapSize;
   /**
    * One entry per 2x2 block, indexed (mapSize >> 1) * (y >> 1) + (x >> 1); it is -1 when the
    * block's layer 1 value is 2 and 0 otherwise.
    */
   public static byte collisionMap[];
   /**
    * When false, the three menu draw methods return without painting anything; enableDraw and
    * disableDraw toggle it.
    */
   private static boolean autoAim;
   /**
    * True while the menu is fully slid open.
    */
   private static boolean changedB;
   /**
    * True while the menu is sliding, in either direction.
    */
   private static boolean changedC;
   /**
    * Current slide offset, kept between 0 and the menu's maxOff by the update methods.
    */
   private static int coinCount;
   /**
    * Per-frame slide step, positive when sliding open and negative when closing.
    */
   private static int cameraX;
   /**
    * Pending menu selection code, or -1 when none; it is set during hit testing and cleared once
    * turned into chosenAction.
    */
   private static int cameraY2;
   /**
    * The action chosen on this update call, or -1; every update resets it, so it stays set for one
    * call only.
    */
   private static int chosenAction;
   /**
    * Menu frame state: 4 while closed or opening and 5 once fully open or closing, which picks the
    * toggle frame that is drawn.
    */
   private static int bombCount;
   private static int arrowCount;
   private static int bulletCount;
   /**
    * True when any of marks 0, 1 or 2 is set; drawMainMenu shows frame 22 only then.
    */
   private static boolean changedD;
   public static int counters[];
   public static boolean allowInput;
   public static byte packedData[];
   private static byte packedBuffer[];
   public static int difficulty3;
   private static byte unlockFlags[];
   /**
    * Projected screen position read by drawArrow right after projectTile, before the camera offset
    * is subtracted.
    */
   public static int cursorX5;
   public static int cursorY5;
   public static int currentLevel;
   private static int hoverIndex2;
   private static Menu dialog2;
   public static Graphics graphics = null;
    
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

    public static void setTile(int targetX, int targetY, int tileX, int tileY) {
        final int index;
        // Out-of-range coordinates are ignored entirely, so neither the cell layers nor the
        // collision map change.
        if (targetX < 0 || targetX >= mapSize || targetY < 0 || targetY >= mapSize) {
            return;
        }
        // Layer 0 and layer 1 are both written; only layer 1 takes part in the collision test.
        setCell(targetX, targetY, 0, (short) tileX);
        setCell(targetX, targetY, 1, (short) tileY);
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
        arrowCount = 2;
    }

    private static boolean isInRect(int px, int py, int rx, int ry, int rw, int rh) {
        // rw and rh are compared as the right and bottom edges, not as a width and a height, and
        // all four edges count as inside.
        return px >= rx && px <= rw && py >= ry && py <= rh;
    }

    private static boolean hasTarget() {
        return cameraY2 != -1;
    }

    private static boolean hasPendingSelection() {
        return cameraY2 != -1;
    }

    /**
     * Draws the outline of a parallelogram with one corner at the projected tile; colour code 0, 1
     * or 2 picks the colour, and any other code keeps the current colour.
     */
    private static void drawArrow(final int color, final int tileX, final int tileY, final int length, final int width) {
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
        final int posX = cursorX5 - cameraX2;
        final int posY = cursorY5 - cameraY3;
        // Length steps right and up, and width steps right and down; with offsetX 32, halfCell 16,
        // length 2, width 1 and start (100,50), the corners are (108,46), (112,48) and (104,52).
        final int x2 = posX + length * (offsetX >> 3);
        final int y2 = posY - length * (halfCell >> 3);
        final int x3 = x2 + width * (offsetX >> 3);
        final int y3 = y2 + width * (halfCell >> 3);
        final int x4 = posX + width * (offsetX >> 3);
        final int y4 = posY + width * (halfCell >> 3);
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
     * crosses it; for example, cursorY3 at SCREEN_HEIGHT - 30 raises cameraY3 by 10 and sets
     * cursorY3 to SCREEN_HEIGHT - 40.
     */
    private static void clampCamera() {
        if (cursorY3 > SCREEN_HEIGHT - 40) {
            cameraY3 += 10;
            cursorY3 = SCREEN_HEIGHT - 40;
        }
        if (cursorY3 < 40) {
            cameraY3 -= 10;
            cursorY3 = 40;
        }
        // Vertical and horizontal checks both run, so a cursor in a corner scrolls along both axes
        // in one call; the horizontal checks are exclusive of each other.
        if (cursorX3 > SCREEN_WIDTH - 40) {
            cameraX2 += 10;
            cursorX3 = SCREEN_WIDTH - 40;
            return;
        } else if (cursorX3 < 40) {
            cameraX2 -= 10;
            cursorX3 = 40;
        }
    }

    /**
     * Puts the menus back to closed and idle with nothing pending, and enables drawing.
     */
    private static void resetRound() {
        autoAim = true;
        changedB = false;
        changedC = false;
        coinCount = 0;
        cameraY2 = -1;
        chosenAction = -1;
        arrowCount = 2;
        bombCount = 4;
        // When difficulty3 is 1, bulletCount keeps whatever value it already had.
        if (difficulty3 != 1) {
            if (isValidItem(currentLevel)) {
                // Column 55 of the current level's row supplies the count; if isValidItem fails,
                // the previous count is kept.
                bulletCount = unitStats3[currentLevel][55];
            }
            // A stored -1 becomes 1, so the count is never left at -1.
            if (bulletCount == -1) {
                bulletCount = 1;
            }
        }
    }

    private static void startScrollIn() {
        changedB = false;
        changedC = true;
        coinCount = 0;
        // The step is one tenth of the full slide length, using integer division; with a gap of 95
        // the step is 9, and the update clamp stops the overshoot on the eleventh frame.
        cameraX = (getFrameValue(4, 6, 2) - getFrameValue(4, 0, 2)) / 10;
        bombCount = 4;
    }

    private static void startScrollOut() {
        changedB = false;
        changedC = true;
        // coinCount is not reset here, so the menu slides back from wherever it currently is until
        // the update clamps it at 0.
        cameraX = -(getFrameValue(4, 6, 2) - getFrameValue(4, 0, 2)) / 10;
        bombCount = 5;
    }

    private static void enableDraw() {
        autoAim = true;
    }

    private static void disableDraw() {
        autoAim = false;
    }

    /**
     * Runs in two phases: while not nested, it hit-tests and sets the pending code; while nested,
     * it counts the nesting down and publishes chosenAction at the top level.
     */
    private static void updateMainMenu() {
        if (paused3) {
            return;
        }
        chosenAction = -1;
        // Full slide length: the distance between frame 6 and frame 0 of sprite set 4.
        final int maxOff = getFrameValue(4, 6, 2) - getFrameValue(4, 0, 2);
        if (changedC) {
            // Past either end, the offset is clamped and the flags switch to fully open (bombCount
            // 5) or closed (bombCount 4).
            coinCount += cameraX;
            if (coinCount > maxOff) {
                coinCount = maxOff;
                changedC = false;
                changedB = true;
                bombCount = 5;
            } else if (coinCount < 0) {
                coinCount = 0;
                changedB = false;
                changedC = false;
                bombCount = 4;
            }
        }
        if (!isNested()) {
            cameraY2 = -1;
            boolean exitPressed;
            // allowInput changes which frame, 17 or 16, acts as the exit button.
            if (allowInput) {
                exitPressed = checkHit(4, 17);
            } else {
                exitPressed = checkHit(4, 16);
            }
            // The checks run in priority order, so exit or dirty wins over every later button.
            if (exitPressed || dirty) {
                cameraY2 = 8;
            } else if (isItemUsable(currentLevel) && currentLevel != -1 && checkHit(4, 29)) {
                System.out.println("1111111111111");
                cameraY2 = 10;
                dialog2 = null;
            } else if (checkHit(4, 30)) {
                cameraY2 = 11;
                dialog2 = null;
            } else if (checkHit(4, 20) && !changedC && !changedB) {
                cameraY2 = 9;
            } else {
                final int halfSize = sprites[10].getFrameWidth(0) / 2;
                // The strip from frame 0 out to the current slide offset, padded by half a frame
                // width, is the only area where menu items are hit-tested; a touch outside it
                // returns with nothing pending.
                if (!hitTest(getFrameValue(4, 0, 2) - halfSize, getFrameValue(4, 0, 3) - halfSize, getFrameValue(4, 0, 2) + coinCount + halfSize, getFrameValue(4, 0, 3) + halfSize)) {
                    return;
                }
                if (changedC) {
                    final boolean inside;
                    inside = hitTest(getFrameValue(4, 0, 2) - halfSize, getFrameValue(4, 0, 3) - halfSize, getFrameValue(4, 0, 2) + coinCount + halfSize, getFrameValue(4, 0, 3) + halfSize);
                    if (inside) {
                        cameraY2 = 0;
                    }
                } else if (changedB) {
                    if (checkHit(4, 5)) {
                        cameraY2 = 1;
                    } else if (allowInput && checkHit(4, 4)) {
                        cameraY2 = 6;
                    } else if (checkHit(4, 3)) {
                        cameraY2 = 5;
                    } else if (checkHit(4, 2)) {
                        cameraY2 = 4;
                    } else if (checkHit(4, 1)) {
                        cameraY2 = 3;
                    }
                } else {
                    final boolean pressed = checkHit(4, 0);
                    if (pressed) {
                        cameraY2 = 1;
                    }
                }
            }
            // Without menuOpen or dirty, nesting is never started, so the code set above is not
            // turned into an action.
            if (cameraY2 != -1 && (menuOpen || dirty)) {
                beginNest();
            }
        } else {
            decrementNest();
            if (isTopLevel()) {
                endNest();
                // Each pending code is copied to chosenAction only in the menu state that could
                // have produced it; item codes count only while the menu is fully open.
                if (cameraY2 == 8) {
                    chosenAction = 8;
                    menuState = 0;
                } else if (cameraY2 == 10) {
                    chosenAction = 10;
                } else if (cameraY2 == 11) {
                    chosenAction = 11;
                } else if (cameraY2 == 9 && !changedC && !changedB) {
                    chosenAction = 9;
                } else if (changedB) {
                    if (cameraY2 == 1) {
                        chosenAction = 1;
                    }
                    if (cameraY2 == 7) {
                        chosenAction = 7;
                    }
                    if (cameraY2 == 6) {
                        chosenAction = 6;
                    }
                    if (cameraY2 == 5) {
                        chosenAction = 5;
                    }
                    if (cameraY2 == 4) {
                        chosenAction = 4;
                    }
                    if (cameraY2 == 3) {
                        chosenAction = 3;
                    }
                } else if (cameraY2 == 1) {
                    chosenAction = 1;
                }
                // Clearing the code after publishing stops the same action from firing again on
                // the next nesting pass.
                cameraY2 = -1;
            }
        }
    }

    /**
     * Works like updateMainMenu, but uses sprite set 10 for the slide and items and plays sound 12
     * when a selection enters nesting.
     */
    private static void updateMenuB() {
        if (paused3) {
            return;
        }
        chosenAction = -1;
        // The slide length runs from frame 0 to frame 3 of set 10.
        final int maxOff = getFrameValue(10, 3, 2) - getFrameValue(10, 0, 2);
        if (changedC) {
            coinCount += cameraX;
            if (coinCount > maxOff) {
                coinCount = maxOff;
                changedC = false;
                changedB = true;
                bombCount = 5;
            } else if (coinCount < 0) {
                coinCount = 0;
                changedB = false;
                changedC = false;
                bombCount = 4;
            }
        }
        if (!isNested()) {
            cameraY2 = -1;
            if (checkHit(4, 16) || dirty) {
                cameraY2 = 8;
            } else if (isItemUsable(currentLevel) && currentLevel != -1 && checkHit(4, 29)) {
                System.out.println("22222222222222222");
                cameraY2 = 10;
                dialog2 = null;
            } else if (!checkHit(4, 20) || changedC || changedB) {
                int halfSize = sprites[10].getFrameWidth(0) / 2;
                if (!hitTest(getFrameValue(10, 0, 2) - halfSize, getFrameValue(10, 0, 3) - halfSize, getFrameValue(10, 0, 2) + coinCount + halfSize, getFrameValue(10, 0, 3) + halfSize)) {
                    return;
                }
                if (changedC) {
                    boolean inside;
                    inside = hitTest(getFrameValue(10, 0, 2) - halfSize, getFrameValue(10, 0, 3) - halfSize, getFrameValue(10, 0, 2) + coinCount + halfSize, getFrameValue(10, 0, 3) + halfSize);
                    if (inside) {
                        cameraY2 = 0;
                    }
                } else if (changedB) {
                    // The fully open menu here has two items: frame 2 gives selection 1 and frame
                    // 1 gives selection 6.
                    if (checkHit(10, 2)) {
                        cameraY2 = 1;
                    } else if (checkHit(10, 1)) {
                        cameraY2 = 6;
                    }
                } else {
                    boolean pressed;
                    pressed = checkHit(10, 0);
                    if (pressed) {
                        cameraY2 = 1;
                    }
                }
            } else {
                cameraY2 = 9;
            }
            if (cameraY2 != -1 && (menuOpen || dirty)) {
                beginNest();
                // cameraY2 is already known to be set here, so the sound plays on every entry into
                // nesting.
                if (cameraY2 != -1) {
                    playSound(12, 1);
                }
            }
        } else {
            decrementNest();
            if (isTopLevel()) {
                endNest();
                if (cameraY2 == 8) {
                    chosenAction = 8;
                    menuState = 0;
                } else if (cameraY2 == 10) {
                    chosenAction = 10;
                } else if (cameraY2 == 9 && !changedC && !changedB) {
                    chosenAction = 9;
                } else if (changedB) {
                    if (cameraY2 == 1) {
                        chosenAction = 1;
                    }
                    if (cameraY2 == 6) {
                        chosenAction = 6;
                    }
                    if (cameraY2 == 5) {
                        chosenAction = 5;
                    }
                    if (cameraY2 == 4) {
                        chosenAction = 4;
                    }
                    if (cameraY2 == 3) {
                        chosenAction = 3;
                    }
                } else {
                    if (cameraY2 == 1) {
                        chosenAction = 1;
                    }
                    if (cameraY2 == 9) {
                        chosenAction = 9;
                    }
                }
                cameraY2 = -1;
            }
        }
    }

    /**
     * Works like updateMainMenu, but uses sprite set 9, has no frame 30 button, and plays sound 12
     * on entry into nesting.
     */
    private static void updateMenuC() {
        if (paused3) {
            return;
        }
        chosenAction = -1;
        // The slide length runs from frame 0 to frame 5 of set 9.
        final int maxOff = getFrameValue(9, 5, 2) - getFrameValue(9, 0, 2);
        if (changedC) {
            coinCount += cameraX;
            if (coinCount > maxOff) {
                coinCount = maxOff;
                changedC = false;
                changedB = true;
                bombCount = 5;
            } else if (coinCount < 0) {
                coinCount = 0;
                changedB = false;
                changedC = false;
                bombCount = 4;
            }
        }
        if (!isNested()) {
            cameraY2 = -1;
            boolean isIndexSet;
            if (checkHit(4, 16) || dirty) {
                cameraY2 = 8;
            } else if (isItemUsable(currentLevel) && currentLevel != -1 && checkHit(4, 29)) {
                System.out.println("333333333333333333");
                cameraY2 = 10;
                dialog2 = null;
            } else if (!checkHit(4, 20) || changedC || changedB) {
                final int w = sprites[10].getFrameWidth(0) / 2;
                if (!hitTest(getFrameValue(9, 0, 2) - w, getFrameValue(9, 0, 3) - w, getFrameValue(9, 0, 2) + coinCount + w, getFrameValue(9, 0, 3) + w)) {
                    return;
                }
                if (changedC) {
                    isIndexSet = hitTest(getFrameValue(9, 0, 2) - w, getFrameValue(9, 0, 3) - w, getFrameValue(9, 0, 2) + coinCount + w, getFrameValue(9, 0, 3) + w);
                    if (isIndexSet) {
                        cameraY2 = 0;
                    }
                } else if (changedB) {
                    // Four items when fully open: frames 4, 3, 2 and 1 give selections 1, 6, 4 and
                    // 3 in that priority.
                    if (checkHit(9, 4)) {
                        cameraY2 = 1;
                    } else if (checkHit(9, 3)) {
                        cameraY2 = 6;
                    } else if (checkHit(9, 2)) {
                        cameraY2 = 4;
                    } else if (checkHit(9, 1)) {
                        cameraY2 = 3;
                    }
                } else {
                    isIndexSet = checkHit(9, 0);
                    if (isIndexSet) {
                        cameraY2 = 1;
                    }
                }
            } else {
                cameraY2 = 9;
            }
            if (cameraY2 != -1 && (menuOpen || dirty)) {
                beginNest();
                playSound(12, 1);
            }
        } else {
            decrementNest();
            if (isTopLevel()) {
                endNest();
                if (cameraY2 == 8) {
                    chosenAction = 8;
                    menuState = 0;
                } else if (cameraY2 == 10) {
                    chosenAction = 10;
                } else if (cameraY2 == 9 && !changedC && !changedB) {
                    chosenAction = 9;
                } else if (changedB) {
                    if (cameraY2 == 1) {
                        chosenAction = 1;
                    }
                    if (cameraY2 == 7) {
                        chosenAction = 7;
                    }
                    if (cameraY2 == 6) {
                        chosenAction = 6;
                    }
                    if (cameraY2 == 5) {
                        chosenAction = 5;
                    }
                    if (cameraY2 == 4) {
                        chosenAction = 4;
                    }
                    if (cameraY2 == 3) {
                        chosenAction = 3;
                    }
                } else if (cameraY2 == 1) {
                    chosenAction = 1;
                }

                cameraY2 = -1;
            }
        }
    }

    private static void updateLockFlags() {
        // Must run before drawMainMenu for frame 22 to reflect the current marks.
        changedD = hasMarked(0) || hasMarked(2) || hasMarked(1);
    }

    /**
     * Items are drawn shifted by -maxOff + coinCount, so they sit at rest when fully open and
     * slide in from frame 0's side; with maxOff 100 and coinCount 40 the shift is -60.
     */
    private static void drawMainMenu() {
        if (!autoAim) {
            return;
        }
        final int maxOff = getFrameValue(4, 6, 2) - getFrameValue(4, 0, 2);
        if (changedC || changedB) {
            if (allowInput) {
                drawSpriteOffset(4, 4, cameraY2 == 6, -maxOff + coinCount, 0);
            }
            drawSpriteOffset(4, 3, cameraY2 == 5, -maxOff + coinCount, 0);
            drawSpriteOffset(4, 2, cameraY2 == 4, -maxOff + coinCount, 0);
            drawSpriteOffset(4, 1, cameraY2 == 3, -maxOff + coinCount, 0);
            // The extra item needs changedD, no allowInput, no hasExtra and a true isGameOver.
            if (changedD && !allowInput && !hasExtra && isGameOver()) {
                drawSpriteOffset(4, 22, false, -maxOff + coinCount, 0);
            }
        } else if ((arrowCount > 2 && arrowCount < 8) || 2 == units[0].state || 1 == units[0].state) {
            drawSpriteOffset(4, 20, cameraY2 == 9 && !isNested(), 0, 0);
        }
        // While closed or opening, frame 0 moves out with coinCount; once open, frame 5 takes its
        // place at the menu's resting offset.
        if (bombCount == 4) {
            drawSpriteOffset(4, 0, cameraY2 == 1, coinCount, 0);
        } else {
            drawSpriteOffset(4, 5, cameraY2 == 1, -maxOff + coinCount, 0);
        }
        // Flipped frames are highlighted when their selection code is pending.
        drawSpriteFlipped(4, allowInput ? 17 : 16, cameraY2 == 8);
        if (currentLevel != -1 && isItemUsable(currentLevel)) {
            drawSpriteFlipped(4, 29, cameraY2 == 10);
        }
        // Frame 30 is drawn only when no level is current and hoverIndex2 lies between 2 and 34,
        // excluding 8, 15, 16, 17 and 30.
        if (currentLevel == -1 && hoverIndex2 != -1 && hoverIndex2 > 1 && hoverIndex2 != 8 && hoverIndex2 != 15 && hoverIndex2 != 16 && hoverIndex2 != 17 && hoverIndex2 != 30 && hoverIndex2 < 35) {
            drawSpriteFlipped(4, 30, cameraY2 == 11);
        }
    }

    /**
     * Paints the set 10 menu that updateMenuB drives, highlighting items only while not nested.
     */
    private static void drawMenuB() {
        if (!autoAim) {
            return;
        }
        final int maxOff = getFrameValue(10, 3, 2) - getFrameValue(10, 0, 2);
        if (changedC || changedB) {
            drawSpriteOffset(10, 1, cameraY2 == 6 && !isNested(), -maxOff + coinCount, 0);
        } else if ((arrowCount > 2 && arrowCount < 8) || 2 == units[0].state || 1 == units[0].state) {
            drawSpriteOffset(4, 20, cameraY2 == 9 && !isNested(), 0, 0);
        }
        if (bombCount == 4) {
            drawSpriteOffset(10, 3, cameraY2 == 1 && !isNested(), -maxOff + coinCount, 0);
        } else {
            drawSpriteOffset(10, 2, cameraY2 == 1 && !isNested(), -maxOff + coinCount, 0);
        }
        // Exit and frame 29 are drawn only when allowInput is false.
        if (!allowInput) {
            drawSpriteFlipped(4, 16, cameraY2 == 8 && !isNested());
            if (currentLevel != -1 && isItemUsable(currentLevel)) {
                drawSpriteFlipped(4, 29, cameraY2 == 10);
            }
        }
        int hintFrame = -1;
        // An arrowCount of 3 shows hint frame 12 and 4 shows frame 13; any other value shows no
        // hint.
        if (arrowCount == 3) {
            hintFrame = 12;
        } else if (arrowCount == 4) {
            hintFrame = 13;
        }
        if (hintFrame != -1) {
            sprites[10].drawFrame(graphics, hintFrame, 20, Screen.height - 70, 0);
        }
    }

    /**
     * Paints the set 9 menu that updateMenuC drives, with three items that slide by the same
     * offset.
     */
    private static void drawMenuC() {
        if (!autoAim) {
            return;
        }
        final int maxOff = getFrameValue(9, 5, 2) - getFrameValue(9, 0, 2);
        if (changedC || changedB) {
            drawSpriteOffset(9, 3, cameraY2 == 6 && !isNested(), -maxOff + coinCount, 0);
            drawSpriteOffset(9, 2, cameraY2 == 4 && !isNested(), -maxOff + coinCount, 0);
            drawSpriteOffset(9, 1, cameraY2 == 3 && !isNested(), -maxOff + coinCount, 0);
        } else if ((arrowCount > 2 && arrowCount < 8) || 2 == units[0].state || 1 == units[0].state) {
            drawSpriteOffset(4, 20, cameraY2 == 9 && !isNested(), 0, 0);
        }
        // The toggle is frame 5 while closed or opening and frame 4 once open, and both use the
        // sliding offset.
        if (bombCount == 4) {
            drawSpriteOffset(9, 5, cameraY2 == 1 && !isNested(), -maxOff + coinCount, 0);
        } else {
            drawSpriteOffset(9, 4, cameraY2 == 1 && !isNested(), -maxOff + coinCount, 0);
        }
        drawSpriteFlipped(4, 16, cameraY2 == 8 && !isNested());
        if (currentLevel != -1 && isItemUsable(currentLevel)) {
            drawSpriteFlipped(4, 29, cameraY2 == 10);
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
}
