/*
 * Holds the game canvas's shared static state and the menu logic that works on it. Stage numbers 0
 * to 5 pick which byte buffers are copied out of bgmData into working fields, and loadStageLayers
 * writes the same buffers back to numbered record slots. Menu screens are chosen by setScreen,
 * which sets menuState3 and, only during gameState 6, builds the lists that paintMenu later draws.
 * Each menu element is placed through coordData, and checkHit/hitTest compare one of two pointer
 * positions against its bounds. A small nesting counter suppresses highlighting while a nested
 * action is pending.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All fields are static, so every instance and every thread started through run shares one copy of
 * the menu and stage state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static final int screenMode;
    static final int SCREEN_HEIGHT;
    public static int gameState;
    private static int lastState;
    private static int mapHeight;
    private static int actionParam;
    private static boolean paused3;
    private static Sprite hudSprite;
    private static StringBuffer textBuffer;
    private static boolean needsRedraw2;
    private static boolean gameOver2;
    public static Unit[] units;
    static Sprite[] sprites;
    private static String statusText;
    static int frameCount;
    private static boolean aiActive;
    private static int[] attackValues;
    private static int listOffset;
    private static int cursorCol;
    private static Sprite backScreen;
    public static short[][] tileData;
    private static short[][] armorStats;
    public static boolean debugMode;
    private static Panel dialog;
    public static Panel audio;
    private static byte difficulty;
    private static int cameraY;
    private static int gridTop;
    private static int offsetX;
    private static int halfCell;
    private static int[] anchorPoints;
    public static int cameraX2;
    public static int cameraY3;
    private static boolean menuOpen;
    private static int dirtyFlag;
    private static int cursorY3;
    private static int bonusTimer;
    private static int cacheSize;
    private static int flickVelY;
    private static int dragTime;
    private static int pointerFlags;
    private static int lastOffset;
    private static int lastPointerX;
    public static boolean debugMode2;
    public static int cameraX3;
    public static int buttonState2;
    public static int cameraZoom;
    public static int lastSelection;
    private static int chargeCount;
    private static int animCounter;
    public static int mapSize;
    private static int commandCount;
    private static byte[] saveDataA;
    private static byte[] fontData;
    private static byte[] levelBlob;
    private static byte[] entryBuffer;
    public static byte[] packedData;
    private static byte[] packedBuffer;
    private static int hasExtraRow;
    /**
     * Buffer table filled by initRecordSlots; selectStageTiles reads indexes 0, 1, 2, 4, 5, 6 and
     * 8 to 11 from it.
     */
    private static byte[][] bgmData;
    private static boolean needsInit;
    private static boolean hasSpecial;
    public static int difficulty3;
    private static int counterA2;
    private static int counterB2;
    private static int counterC;
    private static int counterD;
    private static int menuState3;
    private static int choice;
    private static boolean isNested;
    private static int nestDepth;
    /**
     * Scratch bounds written by checkHit and read straight after; any caller that needs them must
     * read them before the next checkHit call.
     */
    private static int[] hitRect;
    private static int[] clipBuffer;
    private static int clipX;
    private static int clipY;
    private static String fontName;
    private static String fontStyle;
    private static int cityLevel;
    private static Image backgroundImage2;
    private static byte[] unlockFlags;
    private static byte cursorIndex;
    private static int glyphWidth;
    private static int glyphHeight;
    private static int[] listIds;
    public static int anchorX2;
    public static int anchorY2;
    private static int endX;
    private static int bottomY;
    /**
     * Indexed [layout][element]; in each element, entries 2 and 3 are passed as a position, 5
     * picks a sprite, 6 a frame and 7 the flags, where a negative value selects the frame-rect
     * path in checkHit.
     */
    private static short[][][] coordData;
    public static Graphics graphics = null;

    /**
     * Acts only when both needsInit and hasSpecial are set, and hasSpecial is set by
     * loadStageLayers for stages 1 to 5; every path returns false.
     */
    private static boolean selectStageTiles(int stage) {
        if (needsInit && hasSpecial) {
            if (stage == 0) {
                GameCanvas.saveDataA = bgmData[0];
            } else if (stage == 1) {
                GameCanvas.saveDataA = bgmData[0];
                GameCanvas.fontData = bgmData[1];
                GameCanvas.entryBuffer = bgmData[2];
                GameCanvas.levelBlob = bgmData[4];
                packedData = bgmData[5];
                GameCanvas.packedBuffer = bgmData[6];
            } else if (stage == 2) {
                GameCanvas.fontData = bgmData[1];
                GameCanvas.entryBuffer = bgmData[2];
                packedData = bgmData[5];
                GameCanvas.packedBuffer = bgmData[6];
                debugMode = isFlagSet(2);
                if (debugMode) GameCanvas.levelBlob = bgmData[8];
            } else if (stage == 3) {
                GameCanvas.fontData = bgmData[1];
                GameCanvas.entryBuffer = bgmData[2];
                packedData = bgmData[5];
                GameCanvas.packedBuffer = bgmData[6];
                debugMode = isFlagSet(3);
                if (debugMode) GameCanvas.levelBlob = bgmData[9];
            } else if (stage == 4) {
                GameCanvas.fontData = bgmData[1];
                GameCanvas.entryBuffer = bgmData[2];
                packedData = bgmData[5];
                GameCanvas.packedBuffer = bgmData[6];
                debugMode = isFlagSet(4);
                if (debugMode) GameCanvas.levelBlob = bgmData[10];
            } else if (stage == 5) {
                GameCanvas.fontData = bgmData[1];
                GameCanvas.entryBuffer = bgmData[2];
                packedData = bgmData[5];
                GameCanvas.packedBuffer = bgmData[6];
                debugMode = isFlagSet(5);
                if (debugMode) GameCanvas.levelBlob = bgmData[11];
            }
            return false;
        }
        return false;
    }

    /**
     * Writes buffers to record slots, creating the slot table first if bgmData is still null. For
     * stages 0 and 1 each slot number is one above the bgmData index that selectStageTiles reads,
     * e.g. fontData comes from index 1 and goes to slot 2.
     */
    private static void loadStageLayers(int stage) {
        if (bgmData == null) initRecordSlots();
        if (stage == 0) {
            storeRecordSlot(1, GameCanvas.saveDataA);
        } else if (stage == 1) {
            storeRecordSlot(1, GameCanvas.saveDataA);
            storeRecordSlot(2, GameCanvas.fontData);
            storeRecordSlot(3, GameCanvas.entryBuffer);
            storeRecordSlot(5, GameCanvas.levelBlob);
            storeRecordSlot(6, packedData);
            storeRecordSlot(7, GameCanvas.packedBuffer);
            hasSpecial = true;
        } else if (stage == 2) {
            storeRecordSlot(2, GameCanvas.fontData);
            storeRecordSlot(3, GameCanvas.entryBuffer);
            storeRecordSlot(6, packedData);
            storeRecordSlot(7, GameCanvas.packedBuffer);
            storeRecordSlot(9, GameCanvas.levelBlob);
            hasSpecial = true;
        } else if (stage == 3) {
            storeRecordSlot(2, GameCanvas.fontData);
            storeRecordSlot(3, GameCanvas.entryBuffer);
            storeRecordSlot(6, packedData);
            storeRecordSlot(7, GameCanvas.packedBuffer);
            storeRecordSlot(10, GameCanvas.levelBlob);
            hasSpecial = true;
        } else if (stage == 4) {
            storeRecordSlot(2, GameCanvas.fontData);
            storeRecordSlot(3, GameCanvas.entryBuffer);
            storeRecordSlot(6, packedData);
            storeRecordSlot(7, GameCanvas.packedBuffer);
            storeRecordSlot(11, GameCanvas.levelBlob);
            hasSpecial = true;
        } else if (stage == 5) {
            storeRecordSlot(2, GameCanvas.fontData);
            storeRecordSlot(3, GameCanvas.entryBuffer);
            storeRecordSlot(6, packedData);
            storeRecordSlot(7, GameCanvas.packedBuffer);
            storeRecordSlot(12, GameCanvas.levelBlob);
            hasSpecial = true;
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
     * The size argument is only stored in difficulty3; the grid always uses 12 cells. For example,
     * with offsetX 10 and halfCell 8: cameraY = 280, gridTop = 256, anchorY2 = 80 + 6 * 8 = 128,
     * endX = 200, bottomY = 176, mapSize = 48.
     */
    private static void initMapLayout(int size) {
        difficulty3 = size;
        difficulty = 12;
        cameraY = 160 + offsetX * difficulty;
        gridTop = 160 + halfCell * difficulty;
        anchorX2 = 80;
        anchorY2 = 80 + (difficulty >> 1) * halfCell;
        endX = 80 + difficulty * offsetX;
        bottomY = 80 + difficulty * halfCell;
        mapSize = difficulty << 2;
        // Holds two points, the left anchor and the right end, both at the mid-height anchorY2.
        anchorPoints = new int[]{anchorX2, anchorY2, endX, anchorY2};
    }

    /**
     * Slots 2 to 5 map to the four counters; any other slot changes nothing, yet buildSaveState
     * still runs.
     */
    private static void setSlotValue(int slot, int value) {
        switch(slot) {
        case 2:
            counterA2 = value;
            break;
        case 3:
            counterB2 = value;
            break;
        case 4:
            counterC = value;
            break;
        case 5:
            counterD = value;
        }

        buildSaveState();
    }

    /**
     * Starts at index 1, so units[0] is kept while every later entry is cleared.
     */
    private static void clearItems() {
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
                    ((MIDlet) GloftFARM.hudSprite).platformRequest(link);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Only counts down while nesting is active and has no floor, so a second call after beginNest
     * takes nestDepth to -1, which makes both isNestPending and isTopLevel false.
     */
    private static void decrementNest() {
        if (isNested) {
            --nestDepth;
        }

    }

    /**
     * Typical order: beginNest, then decrementNest once, after which isTopLevel is true until
     * endNest clears both fields.
     */
    private static void beginNest() {
        isNested = true;
        nestDepth = 1;
    }

    private static void endNest() {
        isNested = false;
        nestDepth = 0;
    }

    /**
     * True from beginNest until the first decrementNest; paintMenu uses it to switch off item
     * highlighting meanwhile.
     */
    private static boolean isNestPending() {
        return nestDepth > 0 && isNested;
    }

    private static boolean isTopLevel() {
        return nestDepth == 0 && isNested;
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

        // The debugMode2 pointer position takes precedence over the menuOpen one; with neither set
        // nothing can be hit.
        if (debugMode2) {
            return isInRect(cameraX3, buttonState2, hitRect[0], hitRect[1], hitRect[2], hitRect[3]);
        } else if (menuOpen) {
            return isInRect(cameraZoom, lastSelection, hitRect[0], hitRect[1], hitRect[2], hitRect[3]);
        } else {
            return false;
        }
    }

    /**
     * Same pointer selection as checkHit, but against explicit bounds instead of a coordData
     * element.
     */
    private static boolean hitTest(int x1, int y1, int x2, int y2) {
        if (debugMode2) {
            return isInRect(cameraX3, buttonState2, x1, y1, x2, y2);
        } else if (menuOpen) {
            return isInRect(cameraZoom, lastSelection, x1, y1, x2, y2);
        } else {
            return false;
        }
    }

    /**
     * Draws the screen chosen by menuState3, first laying three backdrop frames under every state
     * except 5.
     */
    private void paintMenu() {
        if (backScreen != null && menuState3 != 5) {
            backScreen.paintFrame(graphics, 0, 100, 100, 0);
            backScreen.paintFrame(GameCanvas.graphics, 1, 100, 100, 0);
            backScreen.paintFrame(graphics, 4, 150, 225, 0);
        }

        switch(menuState3) {
        case 0:
            // Shows a four-entry window of clipBuffer starting at clipY; entries 16 and 76 use the
            // style-2 text variant and 16 also draws backgroundImage2 aligned to the row.
            for(int i = 0; i < 4; ++i) {
                if (clipBuffer[i + clipY] == 16) {
                    drawTextAtFlagged(lookupText(clipBuffer[i + clipY], 0), 0, 0 + i, choice == clipY + i, 2);
                    Gfx.drawImage(graphics, backgroundImage2, 230 - coordData[0][0 + i][3], 10 + coordData[0][0 + i][2] + sprites[73].getFrameHeight(0) - (backgroundImage2.getHeight() >> 1), 20);
                } else if (clipBuffer[i + clipY] == 76) {
                    drawTextAtFlagged(lookupText(clipBuffer[i + clipY], 0), 0, 0 + i, choice == clipY + i, 2);
                } else if (clipBuffer[i + clipY] == 81) {
                    drawTextAt(lookupText(clipBuffer[i + clipY], 0), 0, 0 + i, choice == clipY + i);
                    // For entry 81, two extra sprite entries are added while unlockFlags[0] is 0,
                    // shifted by the row's offset from row 2.
                    if (unlockFlags[0] == 0) {
                        int offset = coordData[0][0 + i][3] - coordData[0][2][3];
                        drawSpriteEntry(GameCanvas.graphics, lookupText(83, 0), 0, 8, false, 0, offset, 0);
                        drawSpriteEntry(GameCanvas.graphics, (String)null, 0, 9, false, 0, offset, 0);
                    }
                } else {
                    drawTextAt(lookupText(clipBuffer[i + clipY], 0), 0, 0 + i, choice == clipY + i);
                }
            }

            // The down arrow appears only while entries remain below the window, e.g. with clipX 6
            // it shows for clipY 0 and 1; it lights while the pointer is over it.
            if (clipY < clipX - 4) {
                drawSpriteFlipped(0, 4, checkHit(0, 4));
            }

            if (clipY > 0) {
                drawSpriteFlipped(0, 5, checkHit(0, 5));
            }
            break;
        case 1:
            if (backScreen != null) {
                backScreen.paintFrame(graphics, 0, 100, 100, 0);
            }

            // Rows light only when choice matches and no nested action is pending.
            drawTextAt(lookupText(78, 0), 6, 0, choice == 10 && !isNestPending());
            drawTextAt(lookupText(79, 0), 6, 1, choice == 11 && !isNestPending());
            drawSpriteFlipped(6, 2, choice == 12 && !isNestPending());
            drawTextCentered(lookupText(80, 0), 6, 3);
            break;
        case 2:
        case 7:
        case 9:
            if (backScreen != null) {
                backScreen.paintFrame(graphics, 0, 100, 100, 0);
            }

            drawTextAt(lookupText(1, 0), 6, 0, choice == 10 && !isNestPending());
            drawTextAt(lookupText(2, 0), 6, 1, choice == 11 && !isNestPending());
            // State 7 draws over rows 0 and 1 with different texts when aiActive is set, otherwise
            // adds a centred text in row 3.
            if (menuState3 == 7) {
                if (aiActive) {
                    drawTextAtFlagged(lookupText(16, 0), 6, 0, choice == 10 && !isNestPending(), 2);
                    drawTextAt(lookupText(15, 0), 6, 1, choice == 11 && !isNestPending());
                } else {
                    drawTextCentered(lookupText(20, 0), 6, 3);
                }

                drawSpriteFlipped(6, 2, choice == 12 && !isNestPending());
            } else if (menuState3 == 2) {
                drawTextCentered(lookupText(19, 0), 6, 3);
            } else if (menuState3 == 9) {
                System.out.println("______________________((((((((99999999999999999");
                drawTextCentered(lookupText(32, 0), 6, 3);
                drawSpriteFlipped(6, 2, choice == 12 && !isNestPending());
            }
            break;
        case 3:
            if (backScreen != null) {
                backScreen.paintFrame(graphics, 0, 100, 100, 0);
            }

            for(int i = 0; i < 4; ++i) {
                // Entries 27 and 28 append text 23 or 24 depending on needsRedraw2 or gameOver2;
                // highlighting here follows cursorIndex rather than choice.
                if (listIds[glyphWidth + i] == 27) {
                    drawTextAt(lookupText(listIds[glyphWidth + i], 0) + " " + (needsRedraw2 ? lookupText(23, 0) : lookupText(24, 0)), 16, 0 + i, cursorIndex == 0 + glyphWidth + i && !isNestPending());
                } else if (listIds[glyphWidth + i] == 28) {
                    drawTextAt(lookupText(listIds[glyphWidth + i], 0) + " " + (gameOver2 ? lookupText(23, 0) : lookupText(24, 0)), 16, 0 + i, cursorIndex == 0 + glyphWidth + i && !isNestPending());
                } else {
                    drawTextAt(lookupText(listIds[glyphWidth + i], 0), 16, 0 + i, cursorIndex == 0 + glyphWidth + i && !isNestPending());
                }
            }

            // Arrows work like state 0: down while glyphWidth < glyphHeight - 4, up once
            // glyphWidth > 0.
            if (glyphWidth < glyphHeight - 4) {
                drawSpriteFlipped(16, 4, checkHit(16, 4));
            }

            if (glyphWidth > 0) {
                drawSpriteFlipped(16, 5, checkHit(16, 5));
            }

            drawSpriteFlipped(16, 6, choice == 6 && !isNestPending());
            break;
        case 4:
            graphics.setColor(34816);
            fillRectMirrored(graphics, 0, 0, screenMode, SCREEN_HEIGHT);
            drawSprite(22, 0);
            drawTextCentered(lookupText(81, 0), 22, 18);
            drawTextCentered(lookupText(82, 0), 22, 24);
            drawTextCentered((String)null, 22, 23);
            // The extra sprite and text in row 25 and 26 appear only while unlockFlags[1] is 0.
            if (unlockFlags[1] == 0) {
                drawSprite(22, 25);
                drawTextCentered(lookupText(84, 0), 22, 26);
            }

            drawSpriteFlipped(0, 7, choice == 7);
            break;
        case 5:
            if (backScreen != null) {
                backScreen.paintFrame(graphics, 0, 100, 100, 0);
            }

            drawSprite(22, 0);
            drawTextCentered(lookupText(13, 0), 22, 18);
            // Texts come in pairs per level from 2265: level 1 uses 2265 and 2266, level 2 uses
            // 2267 and 2268, level 3 uses 2269 and 2270.
            drawTextCentered(lookupText(2265 + (cityLevel - 1 << 1), 2), 22, 19);
            drawTextCentered(lookupText(2266 + (cityLevel - 1 << 1), 2), 22, 17);
            drawTextCentered(cityLevel + "/" + 3, 22, 16);
            // The left arrow is hidden at level 1 and the right arrow at level 3, keeping
            // cityLevel within 1..3 as setScreen starts it at 1.
            if (cityLevel > 1) {
                drawSpriteFlipped(22, 21, choice == 21);
            }

            if (cityLevel < 3) {
                drawSpriteFlipped(22, 20, choice == 20);
            }

            drawSpriteFlipped(22, 22, choice == 22);
            ++animCounter;
            break;
        case 6:
        default:
            break;
        case 8:
            graphics.setColor(34816);
            fillRectMirrored(graphics, 0, 0, screenMode, SCREEN_HEIGHT);
            // Uses hudSprite directly, so loadMainFont must have run before this screen is
            // painted.
            hudSprite.setPalette(0);
            hudSprite.drawString(graphics, lookupText(14, 0), screenMode >> 1, 7, 1, true);
            drawTextCentered(fontName, 0, 6);
            drawSpriteFlipped(0, 7, choice == 7);
            break;
        case 10:
            if (backScreen != null) {
                backScreen.paintFrame(graphics, 0, 100, 100, 0);
            }

            // Four-entry window into attackValues from listOffset, with arrows shown under the
            // same rule as state 0 using cursorCol as the entry count.
            for(int i = 0; i < 4; ++i) {
                drawTextAt(lookupText(attackValues[i + listOffset], 0), 1, 0 + i, choice == listOffset + i);
            }

            if (listOffset < cursorCol - 4) {
                drawSpriteFlipped(1, 4, checkHit(1, 4));
            }

            if (listOffset > 0) {
                drawSpriteFlipped(1, 5, checkHit(1, 5));
            }

            drawSpriteFlipped(1, 6, checkHit(1, 6) && !isNestPending());
        }

    }

    /**
     * menuState3 always changes, but the per-screen setup below runs only while gameState is 6.
     */
    private static void setScreen(int state) {
        menuState3 = state;
        if (gameState == 6) {
            switch(menuState3) {
            case 3:
                cursorIndex = -1;
                glyphWidth = 0;
                // Six entries, but when hasExtraRow is 0 or less glyphHeight becomes 5, so entry
                // 31 is never shown and the list scrolls at most one step.
                listIds = new int[6];
                listIds[0] = 27;
                listIds[1] = 28;
                listIds[2] = 13;
                listIds[3] = 14;
                listIds[4] = 85;
                listIds[5] = 31;
                glyphHeight = listIds.length;
                if (hasExtraRow <= 0) {
                    --glyphHeight;
                }
                break;
            case 5:
                cityLevel = 1;
                animCounter = 8;
                break;
            case 8:
                fontName = lookupText(29, 0);
                String version = null;

                try {
                    version = ((MIDlet) GloftFARM.hudSprite).getAppProperty("MIDlet-Version");
                } catch (Exception e) {
                }

                // A missing or empty version property falls back to "0.0.1" before it is merged
                // into text 29.
                if (version == null || version.length() == 0) {
                    version = new String("0.0.1");
                }

                fontName = formatString(fontName, version);
                fontStyle = lookupText(30, 0);
                fontName = fontName + fontStyle;
                // The about text is rebuilt each time, so the shared buffer and scroll position
                // are cleared before hudSprite switches mode.
                textBuffer.delete(0, textBuffer.length());
                resetScroll();
                hudSprite.setMode(4);
                break;
            case 10:
                loadLanguage(commandCount);
                break;
            default:
                break;
            }
        }

    }

    /**
     * Loads the HUD sprite first and then gives it the character map from section 1; text drawing
     * through hudSprite depends on both.
     */
    private static void loadMainFont() {
        hudSprite = loadLevel(0);
        hudSprite.setCharMap((short[])(readSection(1)));
    }
}
