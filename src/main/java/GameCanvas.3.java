/*
 * Game screen for a Java ME canvas that reacts to the screen being hidden or shown, turns the
 * pointer bits gathered each frame into drag and flick values before running numbered state
 * handlers, fills placeholder text through one shared buffer, and builds the level from packed map
 * records. All state is static, so every method reads and writes the same fields, and a value such
 * as pointerFlags or paused3 lives for exactly one processInput pass. Resource reads follow a
 * fixed order: loadStream opens a named resource, readBytes or the font loader pulls from it, and
 * closeStream ends it. Map loading sends each record to scroll and spawn settings, path segments
 * or spawned units according to a leading code.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Because every field except started and frameStart is static, a second instance would share the
 * same game state with the first.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static final int VARIANT;
    private static int pendingState;
    private static boolean running;
    private static boolean paused2;
    public static int gameState;
    private static int focusIndex;
    private static int lastState;
    private static int mapHeight;
    private static boolean pendingReset;
    private static boolean paused4;
    private static boolean paused3;
    private static Sprite hudSprite;
    private static StringBuffer textBuffer;
    public static Unit[] units;
    private static int cursorY2;
    private static boolean loading;
    private static boolean needsRepaint;
    private boolean started;
    private static boolean active;
    private static boolean animating2;
    private static byte[] saveData;
    private static byte[] settingsData;
    private static int[] scoreTable;
    private static byte selectedOption;
    private static Unit selectedUnit;
    public static short[][] groundTiles;
    public static short[][] objectTiles;
    private static short[][] shadeTiles;
    private static short[][] maskTiles;
    private static boolean unitsDirty;
    private static boolean mapDirty;
    private static Menu menu;
    private static boolean dragLeft;
    private static boolean dragRight;
    private static boolean dragUp;
    private static boolean menuOpen;
    private static boolean advanceReady;
    private static int dragStartX;
    private static int dragStartY;
    private static int cursorX3;
    private static int cursorY3;
    private static int dragDX;
    private static int bonusTimer;
    private static int cacheSize;
    private static int flickVelY;
    private static int dragTime;
    /**
     * Bit 0 marks a press, bit 1 a move and bit 2 a release; processInput reads them and then sets
     * the field back to 0, so each bit counts for one frame only.
     */
    private static int pointerFlags;
    private static int lastOffset;
    private static int lastPointerX;
    private static int cursorC;
    private static int cursorAnim;
    private static int battleTimer;
    private static int bonusTimer3;
    private static int clipTop;
    private static int clipRight;
    private static long pressTime;
    private static long dragTime2;
    public static boolean autoEndTurn;
    public static byte[] slopeData;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Holds up to three x/y pairs taken from type-3 marker records; fadeLevel counts how many
     * slots are filled.
     */
    private static int[][] spawnPoints;
    private static int fadeLevel;
    private static int commandCount;
    private static byte animB;
    private static byte[] streamBuffer;
    public static int difficulty3;
    private static int scrollX;
    private static int scrollY;
    private static int[] gestureQueue;
    public static int targetX;
    public static int targetY;
    private static short[][][] animationTables;
    private static int[] gestureX;
    private static int[] gestureY;
    private static int gestureTimer;
    /**
     * Holds up to 40 segments from code-998 records as start x, start y, end x and end y; pathFlag
     * counts the filled rows.
     */
    private static int[][] pathGrid;
    private static int pathFlag;
    private static int loopCount;
    static boolean hasGraphics;
    private static long lastTick;
    private static boolean displayReady;
    private long frameStart;
    static int frameDelta;
    private static long lastFrameTime;
    private static InputStream resourceStream;

    /**
     * Calling this twice in a row does nothing the second time because paused4 is already set, and
     * hasGraphics makes Menu.onPause run once per pause and resume cycle.
     */
    public final void pause() {
        ResourceManager.onVisibilityChange();
        if (!paused4) {
            paused4 = true;
            animB = 2;
            resetTouchState();
            if (!hasGraphics) {
                hasGraphics = true;
                Menu.onPause();
            }
        }
    }

    /**
     * Does nothing unless a pause came first; paused3 then marks the first processInput pass after
     * the resume and is cleared at the end of that pass.
     */
    public final void resume() {
        if (paused4) {
            paused4 = false;
            paused3 = true;
            resetTouchState();

            if (hasGraphics) {
                // All three time bases are set to the same moment, so any time measured from them
                // starts again at the resume.
                long now = System.currentTimeMillis();
                lastTick = now;
                lastFrameTime = now;
                frameStart = now;
                hasGraphics = false;
                enableFullScreen();
                // A repaint is requested only while the display is not yet marked ready.
                if (!displayReady) {
                    repaint();
                }
                clearKeyState();
            }
        }
    }

    public final void showNotify() {
        ResourceManager.onVisibilityChange();
        resume();
    }

    public final void hideNotify() {
        pause();
    }

    /** Reads the resource data with the given index and builds a sprite from it. */
    private static Sprite loadLevel(int level) {
        byte[] data;
        if ((data = readBytes(level)) == null) {
            return null;
        }

        Sprite sprite = new LoadedSprite();
        sprite.load(data, 0);

        // reset and loadLanguage set active and loopCount just before loading the font, so the
        // font sprite starts at index loopCount.
        if (active) {
            sprite.setStartIndex(loopCount);
            active = false;
        }

        if (animating2) {
            // Sets every frame of the sprite to (0, -1, -1) before finishFrames seals them.
            for (int i = 0; i < sprite.frameCount; i++) {
                sprite.setFrame(i, 0, -1, -1);
            }
            sprite.finishFrames();
            animating2 = false;
        }

        return sprite;
    }

    /** Loads the main font from "/3" and applies its default settings. */
    private static void reset() {
        loadStream("/3");
        active = true; // picked up by loadLevel
        loopCount = 0;
        loadMainFont();
        closeStream();

        // The HUD shadow is turned off only when commandCount is zero; otherwise the font keeps
        // the shadow it loaded with.
        if (commandCount == 0) {
            hudSprite.setShadow(0);
        }
        hudSprite.setColorIndex(0);
        Sprite.setSeparator('|');
    }

    /**
     * Tabs 0 to 4 use the color index with the same number, and any other value uses 0; for
     * example, tab 7 draws in color 0.
     */
    private static void selectTab(int tabIndex) {
        switch (tabIndex) {
            case 0:
                hudSprite.setColorIndex(0);
                break;
            case 1:
                hudSprite.setColorIndex(1);
                break;
            case 2:
                hudSprite.setColorIndex(2);
                break;
            case 3:
                hudSprite.setColorIndex(3);
                break;
            case 4:
                hudSprite.setColorIndex(4);
                break;
            default:
                hudSprite.setColorIndex(0);
                break;
        }
    }

    /** Draws a string with the HUD font; the last parameter is not used. */
    private static void drawText(Graphics ui, String str, int x, int y, int index) {
        hudSprite.drawString(ui, str, x, y, 3, true);
    }

    /** Replaces the first "YYY" marker with an int. */
    private static String formatInt(String witness, int o) {
        // The buffer is shared by all three formatters, so it is emptied first. For example,
        // "Gold: YYY" with 25 gives "Gold: 25", and a text with no marker comes back unchanged.
        int k = witness.indexOf("YYY");
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(witness);

        if (k < 0) {
            return textBuffer.toString();
        } else {
            textBuffer.delete(k, k + 3);
            textBuffer.insert(k, o);
            return textBuffer.toString();
        }
    }

    /** Replaces the first "YYY" marker with a string. */
    private static String formatString(String witness, String str) {
        int k = witness.indexOf("YYY");
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(witness);

        if (k < 0) {
            return textBuffer.toString();
        }

        textBuffer.delete(k, k + 3);
        textBuffer.insert(k, str);
        return textBuffer.toString();
    }

    /** Replaces the given three-character marker with an int. */
    private static String replaceMarker(String witness, String str, int value) {
        // Exactly three characters are always removed at the match, so replaceMarker("HP XXX",
        // "XXX", 7) gives "HP 7".
        int k = witness.indexOf(str);
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(witness);
        if (k >= 0) {
            textBuffer.delete(k, k + 3);
            textBuffer.insert(k, value);
        }
        return textBuffer.toString();
    }

    /** Turns the collected pointer flags into drag and flick state, then runs the state handlers. */
    private void processInput() {
        dragLeft = (pointerFlags & 1) != 0;
        dragUp = (pointerFlags & 2) != 0;
        menuOpen = (pointerFlags & 4) != 0;

        advanceReady = false;
        dragRight = false;
        // These two copies are refreshed every frame, whatever the pointer did.
        cursorX3 = battleTimer;
        cursorY3 = bonusTimer3;

        // A press saves the start point and raises clipTop, which keeps the idle check below from
        // firing until the gesture ends.
        if (dragLeft) {
            dragStartX = lastOffset;
            dragStartY = lastPointerX;
            clipTop++;
        }

        if (dragUp) {
            // A move of less than 3 units on both axes does not count as a drag, so dragUp is
            // cleared for this frame.
            if (cursorC >= 3 || cursorAnim >= 3 || cursorC <= -3 || cursorAnim <= -3) {
                dragDX = cursorC;
                bonusTimer = cursorAnim;
                clipRight++;
                // Duration in milliseconds from the press to the latest move, used as the divisor
                // for the flick speed.
                dragTime = (int) (dragTime2 - pressTime);
                if (menuOpen && dragTime > 0) {
                    // A flick is measured only when the release comes in the same frame as a move
                    // of more than 15 units on either axis.
                    if ((dragDX > 15) || (bonusTimer > 15) || (dragDX < -15) || (bonusTimer < -15)) {
                        // Speed in units per second: a 60-unit move over 40 ms gives 60 * 1000 /
                        // 40 = 1500.
                        cacheSize = (dragDX * 1000) / dragTime;
                        flickVelY = (bonusTimer * 1000) / dragTime;
                        // Both axes are cut to 90% together, which keeps the direction roughly the
                        // same, until x lies within ±1500 and y within ±900. For example, x = 3000
                        // takes seven passes: 2700, 2430, 2187, 1968, 1771, 1593, 1433.
                        while (cacheSize > 1500 || cacheSize < -1500 || flickVelY > 900 || flickVelY < -900) {
                            cacheSize = (cacheSize * 90) / 100;
                            flickVelY = (flickVelY * 90) / 100;
                        }
                        // Any flick that is not zero is raised to at least 10 on x and 6 on y, so
                        // even a slow flick still moves.
                        if (cacheSize > 0 && cacheSize < 10) {
                            cacheSize = 10;
                        } else if (cacheSize < 0 && cacheSize > -10) {
                            cacheSize = -10;
                        }
                        if (flickVelY > 0 && flickVelY < 6) {
                            flickVelY = 6;
                        }
                        if (flickVelY < 0 && flickVelY > -6) {
                            flickVelY = -6;
                        }
                    }
                }
            } else {
                dragUp = false;
            }
        }

        if (menuOpen) {
            advanceReady = true;
        }

        // Once a gesture has been counted but no bit arrived this frame, dragRight marks the
        // pointer as idle, stops any flick and restarts the press clock.
        if ((clipTop + clipRight) > 0 && (!dragLeft && !dragUp && !menuOpen)) {
            dragRight = true;
            cacheSize = 0;
            flickVelY = 0;
            pressTime = System.currentTimeMillis();
        }
        pointerFlags = 0;

        // clear the pointer counts
        if (menuOpen) {
            clipTop = 0;
            clipRight = 0;
        }

        try {
            // running is set after a state change, so handler 0 runs once on the next frame with
            // the time spent in the state (mapHeight) reset to 0.
            if (running) {
                running = false;
                mapHeight = 0;
                handleState(0);
            }

            handleState(1);
            handleState(2);

            // Handler 3 runs once. Then focusIndex keeps the state that was running, gameState
            // goes back to lastState, lastState is set to -1, and running makes handler 0 run on
            // the next frame.
            if (paused2) {
                handleState(3);
                paused2 = false;
                running = true;
                focusIndex = gameState;
                gameState = lastState;
                lastState = -1;
            }
            // mapHeight adds up frameDelta, so it holds the time since the current state was last
            // entered.
            mapHeight += frameDelta;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both are per-frame flags, so they are cleared only after every handler has seen them.
        autoEndTurn = false;
        paused3 = false;
    }

    /** Builds the map's objects and units from the current map data. */
    private void loadMap() {
        // The map record is read by the cursorY2 index inside resource "/7", and the stream is
        // closed before any record is parsed.
        loadStream("/7");
        byte[] data = readBytes(cursorY2);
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
                        scrollX = stats[2];
                        scrollY = stats[3];
                    } else if (stats[4] == 3) {
                        // The array is created once and kept between map loads; fadeLevel resets
                        // only when the array is created.
                        if (spawnPoints == null) {
                            fadeLevel = 0;
                            spawnPoints = new int[3][2];
                        }
                        spawnPoints[fadeLevel][0] = stats[2];
                        spawnPoints[fadeLevel][1] = stats[3];
                        fadeLevel++;
                    } else if (stats[4] == 4) {
                        scrollX = stats[2];
                        scrollY = stats[3];
                    }
                } else if (stats[0] == 998) {
                    if (pathGrid == null) {
                        pathFlag = 0;
                        pathGrid = new int[40][4];
                    }
                    short posx = stats[2];
                    short posy = stats[3];
                    short tposx = stats[4];
                    short tposy = stats[5];
                    short offx = stats[6];
                    short offy = stats[7];
                    if (pathFlag < 40) {
                        // The start is the position plus the tile offset, and the end adds the
                        // extra offset: posx 10, tposx 5 and offx 20 give a start x of 15 and an
                        // end x of 35. Segments past the 40th are dropped.
                        pathGrid[pathFlag][0] = posx + tposx;
                        pathGrid[pathFlag][1] = posy + tposy;
                        pathGrid[pathFlag][2] = posx + tposx + offx;
                        pathGrid[pathFlag][3] = posy + tposy + offy;
                        pathFlag++;
                    }
                } else {
                    // index stays -1 unless Unit.spawn returns, so a spawn that throws leaves the
                    // later unit setup skipped where it checks index.
                    int index = -1;

                    // Mode 1 spawns every record. Modes 2 to 5 use a record with stats[7] of 0 to
                    // place units[0] at the point computeSlopeDeltas writes to targetX and
                    // targetY.
                    if (difficulty3 == 1) {
                        try {
                            index = Unit.spawn(stats);
                            activateUnit(index);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (difficulty3 == 2 || difficulty3 == 3 || difficulty3 == 4 || difficulty3 == 5) {
                        if (stats[7] == 0) {
                            computeSlopeDeltas(stats[2], stats[3]);
                            units[0].setPosition(targetX, targetY);
                            units[0].place();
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
                                // not 0, and gestureTimer then moves to that slot.
                                if (!(nextIndex2(gestureTimer) == 0)) {
                                    gestureX[gestureTimer] = screen_x_image;
                                    gestureY[gestureTimer] = screen_y_image;
                                    gestureTimer = nextIndex2(gestureTimer);
                                }
                            } else {
                                try {
                                    index = Unit.spawn(stats);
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
                                units[index].setLevel(level);
                                units[index].setStartLevel(level);

                                long exp = Unit.expPerLevel(item);

                                units[index].equipItem(item, 0, 0L);
                                units[index].experience = (int) (exp * level);

                                if (stats[15] == 0) {
                                    units[index].setAggressive(true);
                                }
                            } else if (stats[4] == 1 && index != -1) {
                                units[index].setState((byte) 1);
                            }
                        }

                        if (stats[16] > 0) {
                            units[index].setEffect(stats[16]);
                            units[index].setEffectDuration(stats[19]);
                            units[index].applyEffect();
                        }

                        if (index != -1) {
                            units[index].setPortrait((byte) stats[10]);
                        }
                    }
                    
                    if (stats[6] == 6) {
                        if (stats[16] > 0) {
                            units[index].setEffect(stats[20]);
                            units[index].setEffectDuration(stats[23]);
                            units[index].applyEffect();
                        }
                    }
                    if (stats[6] == 6) {
                        if (stats[16] > 0) {
                            units[index].setEffect(stats[20]);
                            units[index].setEffectDuration(stats[23]);
                            units[index].applyEffect();
                        }
                    }

                    if (index != -1) {
                        // Trait 1 is checked first, so a unit that has both traits is only
                        // reindexed and never promoted.
                        if (units[index].hasTrait(1) && hasMappedCode(units[index].classId)) {
                            reindexUnit(index);
                        } else if (units[index].hasTrait(6) && hasReverseMapping(units[index].classId)) {
                            promoteUnit(units[index].classId);
                        }

                        // The portrait is set again here for every unit whose classId is not 5,
                        // whatever its kind.
                        if (units[index].classId != 5) {
                            units[index].setPortrait((byte) stats[10]);
                        }

                        // Kinds 1, 2 and 7 are painted straight away and marked as revealed.
                        if (units[index].kind == 2 || units[index].kind == 1 || units[index].kind == 7) {
                            paintActor(units[index]);
                            units[index].revealed = true;
                        }

                        // For kind 2, a stats[16] of 0 makes the unit aggressive, and stats[18] =
                        // 1 turns on roaming around an area that also uses the spawn point
                        // stats[2] and stats[3].
                        if (units[index].kind == 2) {
                            if (stats[16] == 0) {
                                units[index].setAggressive(true);
                            }
                            units[index].setBehavior(stats[17]);
                            if (slen >= 22 && stats[18] == 1) {
                                units[index].setRoaming(true);
                                units[index].setRoamArea(stats[19], stats[20], stats[21], stats[22], stats[2], stats[3]);
                            }
                            if (slen >= 25) {
                                units[index].setScriptId(stats[25]);
                            }
                        }
                    }
                }
            }
        }
        // The flag is cleared even when the map data was missing or empty.
        loading = false;
    }

    /** Loads the font and the text images for the given language. */
    private static void loadLanguage(int systemSettings) {
		// The sprite cache is turned off before any language images are loaded.
		Sprite.setCacheEnabled(false);
		
        loadStream("/3");

        // When no HUD sprite exists yet, reset builds it first.
        if (hudSprite == null) {
            reset();
        }
        active = true; // picked up by loadLevel
        loopCount = 0;
        loadMainFont();
        closeStream();
        // Any value outside 0 to 4, such as 9, falls back to "/EN".
        String imgToLoad = "/EN"; // ENGLISH
        if (systemSettings == 0) {
            imgToLoad = "/EN"; // ENGLISH
        }
        if (systemSettings == 1) {
            imgToLoad = "/FR"; // FRENCH
        }
        if (systemSettings == 2) {
            imgToLoad = "/DE"; // GERMAN
        }
        if (systemSettings == 3) {
            imgToLoad = "/IT"; // ITALIAN
        }
        if (systemSettings == 4) {
            imgToLoad = "/ES"; // SPANISH
        }
        // Five slots, 0 to 4, are loaded from the chosen language prefix.
        for (int i = 0; i < 5; i++) {
			loadSlot(imgToLoad, i);
        }
    }
}
