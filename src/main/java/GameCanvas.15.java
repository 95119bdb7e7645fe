/*
 * Game screen whose static state drives the dialogs, the message queue, sound and music, and
 * lookups into the loaded data tables. Messages pass through a ten-slot ring held in the parallel
 * arrays levelFlags, messageTitles and choiceList, unless immediateDialog is set, in which case
 * showMessage opens the dialog at once. showMessage fills labelA, labelB and labelC and builds
 * animTable. layoutMenuItems places the animTable icons and drawDialog renders them each frame at
 * the anchors in coordData. resetDialog and finishDialog then close the dialog. playSound gates
 * each id on one of two flags and picks a path class for ResourceManager; updateMusicCycle rotates
 * the background tracks after a stretch with nothing playing.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    static final int screenMode;
    private static boolean paused2;
    private static boolean paused3;
    private static boolean endGame;
    private static Sprite hudSprite;
    private static StringBuffer sbHudText;
    private static boolean needsRedraw2;
    private static boolean gameOver2;
    private static int phase;
    static Sprite[] sprites;
    private static int nEnterTick;
    private static String statusMessage;
    private static byte[] rawData;
    private static byte[] bDataBuffer;
    private static boolean dataLoaded;
    public static short[][] unitStats;
    public static short[][] unitStats2;
    public static short[][] tileData;
    public static short[][] blockMap;
    private static short[][] unitStats3;
    private static short[][] dialogTable;
    private static short[][] armorStats;
    private static short[][] iconTable;
    private static boolean attackReady;
    private static int animFrame;
    private static int animTimer2;
    private static int anchorX;
    private static int anchorY;
    private static boolean dialogQueued;
    public static boolean debugMode;
    private static Menu debugMenu;
    private static boolean viewportChanged;
    private static Menu backBoard;
    private static int activateSlot;
    private static int bubbleCount;
    private static int bonusCount;
    private static int dizzyState;
    private static int rotationAngle;
    private static int[] activeIndex;
    private static int cameraY;
    private static int maxIndex;
    private static int baseX;
    private static int cellHeight;
    private static int cellOffsetX;
    private static int hitCount;
    private static int farmerX;
    private static int hitTimer;
    private static int levelKey;
    private static int magnetCounter;
    public static int idleTimer;
    private static byte colorDepth;
    private static int burstCount;
    private static int[][] gridValues;
    private static int animCounter;
    private static boolean autoAim;
    private static byte gameState2;
    private static Menu[] bubbles;
    private static String strMessage;
    private static int fadeTimer;
    private static int currentMusic;
    private static boolean autoMove;
    private static byte difficulty2;
    private static byte dialogType;
    private static byte cameraMode;
    private static String labelA;
    private static String labelB;
    private static String labelC;
    private static int[][] animTable;
    private static byte animA;
    private static byte animB;
    private static byte[] levelFlags;
    private static String[] messageTitles;
    private static String[] choiceList;
    private static int queueHead;
    private static int queueCount;
    private static int menuState;
    private static boolean immediateDialog;
    private static int dialogLayout;
    private static StringBuffer logBuffer;
    private static byte[] recordBuffer;
    public static int difficulty3;
    public static int maxBonusPoint;
    public static int cursorX5;
    public static int cursorY5;
    public static int targetX;
    public static int targetY;
    /**
     * Per-screen element anchors; entries 2 and 3 of an element serve as its x and y, for example
     * coordData[8][22] for the dialog icon row.
     */
    private static short[][][] coordData;
    public static int currentLevel;
    /**
     * Starts null; every drawing helper here passes it on, so it must be set before any draw
     * method runs.
     */
    public static Graphics graphics = null;
    /**
     * Passed as the last argument of wrapText in drawMessage.
     */
    private static int screenHeight = 240;
    /**
     * Added to fadeTimer on each updateMusicCycle call and measured against its 15000 threshold.
     */
    static int frameDelta;
    /**
     * Current input stream; loadResources saves it, swaps in the "/0" stream while reading, then
     * puts the saved one back.
     */
    private static InputStream bDataFile;
    /**
     * Byte blobs read once from "/0"; a non-null value makes loadResources skip the read on later
     * calls.
     */
    private static byte[][] bUsefulData;


    /**
     * Picks an overlay by gameState2. States 3 and 4 draw an arrow, 6, 16 and 18 delegate to their
     * own draw method, and 12, 17 and any other value draw nothing.
     */
    private void drawStateOverlay() {
        switch(gameState2) {
            case 3:
            case 4:
                // A negative anchor coordinate means there is no target, so no arrow is drawn;
                // otherwise attackReady picks arrow variant 1 over 0.
                if(anchorX >= 0 && anchorY >= 0) {
                    if(attackReady) {
                        drawArrow(1, animFrame, animTimer2, 4, 4);
                    } else {
                        drawArrow(0, animFrame, animTimer2, 4, 4);
                    }
                }
                return;
            case 6:
                drawPage();
                return;
            case 12:
                return;
            case 16:
                drawHud();
                return;
            case 17:
                return;
            case 18:
                showText();
        }

    }

    /**
     * Advances every non-null entry of bubbles once per call; a null array or null slots are
     * simply skipped.
     */
    private static void updateEffects() {
        if(bubbles != null) {
            for(int i = 0; i < bubbles.length; ++i) {
                if(bubbles[i] != null) {
                    bubbles[i].update();
                }
            }
        }

    }

    /**
     * Draws strMessage, if set, in a box from sprites[8] using hudSprite's text routines.
     */
    private static void drawMessage() {
        if(strMessage != null) {
            selectTab(3);
            hudSprite.reset();
            sprites[8].drawFrame(graphics, 10, 270, 25, 0);
            // The hud alpha is saved, forced to 4 for this text and restored afterwards, so other
            // text drawn with hudSprite keeps its own setting.
            int alpha = hudSprite.getAlpha();
            hudSprite.setAlpha(4);
            String str = strMessage;
            String choppedStr = str;
            // wrapText returns a short[] that drawWrappedText then consumes together with the same
            // string.
            short[] index = hudSprite.wrapText(choppedStr, 120, screenHeight);
            hudSprite.drawWrappedText(graphics, str, index, 256, 33, 0, 999, 3);
            hudSprite.setAlpha(alpha);
        }
    }

    /**
     * Only computeSlopeDeltas receives n and n2. The next two calls read the static
     * targetX/targetY and cursorX5/cursorY5 fields as they stand at that moment; viewportChanged
     * then flags the change.
     */
    private void setViewport(int n, int n2) {
        computeSlopeDeltas(n, n2);
        projectTileOffset(targetX, targetY);
        setPointer(cursorX5, cursorY5);
        if(backBoard != null) {
            backBoard.setAnimation(3, -1);
        }
        viewportChanged = true;
    }

    /**
     * Runs only while difficulty3 is 1 and ResourceManager reports nothing playing. fadeTimer
     * gathers frameDelta until it reaches 15000, then the next track starts and the timer
     * restarts. With frameDelta 50 that takes 300 calls. Any call that fails the condition zeroes
     * fadeTimer, so the quiet stretch must be unbroken.
     */
    private static void updateMusicCycle() {
        if(difficulty3 == 1 && !ResourceManager.isPlaying()) {
            fadeTimer += frameDelta;
            if(fadeTimer >= 15000) {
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
                // Ids 3 to 7 fall in the group gated by needsRedraw2, so while that flag is false
                // nothing is heard, yet currentMusic and fadeTimer still move on.
                playSound(newMusic, 1);
                fadeTimer = 0;
            }
            return;
        }
        fadeTimer = 0;
    }

    /**
     * Ids above 11 play only while gameOver2 is true, and ids 11 and below only while needsRedraw2
     * is true. The switch maps the id to a path class: 0 for ids 0 to 2, 1 for 3 to 11, 2 or 3 for
     * the listed ids, and 100 for anything unlisted, negatives included. For example,
     * playSound(24, 1) needs gameOver2 and plays with path 2. ResourceManager.play always receives
     * 1 as its second argument.
     */
    public static void playSound(int sndID, int loops) {
        
        System.out.println("___________________p_soundID"+sndID);
        if(sndID > 11 &&!gameOver2) {
            return;
        }
        if(sndID <= 11 && !needsRedraw2) {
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
            if(bUsefulData == null) {
                InputStream savedStream = bDataFile;
                bDataFile = openStream(buf0);
                int archivedPicNum = readUnsignedByte();
                bUsefulData = new byte[archivedPicNum][];
                for(int pid = 0; pid < archivedPicNum; ++pid) {
                    int picLength = readUnsignedByte();
                    bUsefulData[pid] = new byte[picLength];
                    readFully(bUsefulData[pid], 0, picLength);
                }
                // A failure to close the stream is ignored, so the blobs already read are kept.
                try {
                    bDataFile.close();
                } catch(Exception e) {
                    ;
                }
                // Restoring the saved stream lets a caller that was mid-read continue on its own
                // stream.
                bDataFile = savedStream;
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
    public static int findIndexInTableB(int cardNo) {
    	for (int i=0; i<unitStats2.length; i++) {
			if (unitStats2[i][0] == cardNo)
				return i;
    	}
	return 0;
    }
    /**
     * Same scan over tileData column 0, with the same return of 0 on a miss.
     */
    public static int findIndexInTableC(int id) {
    	for (int i=0; i<tileData.length; i++) {
			if (tileData[i][0] == id)
				return i;
    	}
	return 0;
    }
    /**
     * Same scan over blockMap column 0, with the same return of 0 on a miss.
     */
    public static int findIndexInTableD(int id) {
    	for (int i=0; i<blockMap.length; i++) {
			if (blockMap[i][0] == id)
				return i;
    	}
	return 0;
    }

    /**
     * Finds the row whose column 0 equals id, then returns its column index. An unknown id
     * silently reads row 0, and index is not range-checked.
     */
    public static int getTableValueB(int id, int index) {
    	int nIndex=findIndexInTableB(id);			
	return unitStats2[nIndex][index];
    }
    /**
     * tileData counterpart of getTableValueB, with the same row-0 fallback for an unknown id.
     */
    private static int getTableValueC(int nCardNo, int index) {
    	int nIndex=findIndexInTableC(nCardNo);				
	return tileData[nIndex][index];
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
     * queueHead is the read slot and queueCount is the next write slot, not a count; equal values
     * mean nothing is waiting.
     */
    private static boolean isQueueEmpty() {
        if(queueHead == queueCount) {
            return true;
        }
        return false;
    }

    /**
     * Full when one more write would land on the read slot, so one slot always stays empty and the
     * ring holds at most nine messages.
     */
    private static boolean isQueueFull() {
        if(queueHead == nextQueueIndex(queueCount)) {
            return true;
        }
        return false;
    }

    /**
     * With immediateDialog set, the message skips the queue and opens at once with id 0. Otherwise
     * a full queue drops the message without notice.
     */
    private static void enqueueMessage(byte mode, String title, String message) {
        if(immediateDialog) {
            byte msg = mode;
            String text = title;
            String type = message;
            showMessage(msg, text, type, 0);
            return;
        }
        if(!isQueueFull()) {
            // Mode 7 swaps the first "@" for one of two fixed names chosen by colorDepth 1 or 0.
            // For example, "Hi @!" becomes "Hi " plus the name plus "!". Any other colorDepth just
            // removes the "@".
            if(mode == 7) {
                int idx = message.indexOf("@");
                if(idx > -1) {
                    StringBuffer sb;
                    (sb = new StringBuffer("")).append(message.substring(0, idx));
                    if(colorDepth == 1) {
                        sb.append("Alex");
                    } else if(colorDepth == 0) {
                        sb.append("Jane");
                    }
                    sb.append(message.substring(idx + 1));
                    message = sb.toString();
                }
            }
            // The three arrays are written at the same write slot before it advances, which keeps
            // mode, title and text of one message aligned.
            levelFlags[queueCount] = mode;
            messageTitles[queueCount] = title;
            choiceList[queueCount] = message;
            queueCount = nextQueueIndex(queueCount);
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
     * animTable icon row. The type then picks cameraMode, and sound 24 plays.
     */
    private static void showMessage(byte type, String Mheader, String message, int id) {
        dialogLayout = 3;
        autoMove = true;
        paused3 = true;
        dialogQueued = true;
        dialogType = type;
        labelA = Mheader;
        labelB = message;
        animA = 0;
        animB = 0;
        difficulty2 = 0;
        setFrameValue(8, 0, 22, 1);
        setFrameValue(8, 0, 21, 1);
        setFrameValue(21, 0, 22, 1);
        setFrameValue(21, 0, 21, 1);
        animCounter = 0;
        menuState = 0;
        if(type == 5) {
            int iTempID = id;
            // maCount starts at 1 to mean a search is needed; ids equal to dialogTable[0][0] or
            // dialogTable[0][1] get 0 and therefore no icons.
            int maCount = ((id != dialogTable[0][0]) && (id != dialogTable[0][1])) ? 1
                    : 0;
            if(maCount == 0) {
                maCount = 0;
            } else {
                // This counting pass sizes animTable exactly. The filling pass below must test the
                // same columns in the same table order, or itemIdex runs past the array end.
                // unitStats matches on column 0, the other three tables on column 1.
                int nNum = 0;
                if(unitStats != null) {
                    for(int i = 0; i < unitStats.length; ++i) {
                        if(unitStats[i][0] == iTempID) {
                            nNum++;
                        }
                    }
                }
                if(unitStats2 != null) {
                    for(int i = 0; i < unitStats2.length; ++i) {
                        if(unitStats2[i][1] == iTempID) {
                            nNum++;
                        }
                    }
                }
                if(tileData != null) {
                    for(int i = 0; i < tileData.length; ++i) {
                        if(tileData[i][1] == iTempID) {
                            nNum++;
                        }
                    }
                }
                if(blockMap != null) {
                    for(int i = 0; i < blockMap.length; ++i) {
                        if(blockMap[i][1] == iTempID) {
                            nNum++;
                        }
                    }
                }
                maCount = nNum;
            }
            int count = maCount;
            if(count > 0) {
                labelC = getText(2098, 2);
                animTable = new int[count][4];
                int itemIdex = 0;
                int dolID = id;
                if(unitStats != null) {
                    for(int i = 0; i < unitStats.length; ++i) {
                        if(unitStats[i][0] == dolID) {
                            // Each table tags its rows with a fixed sprite index: unitStats 56,
                            // unitStats2 57, tileData 59 and blockMap 58; the row number becomes
                            // the frame.
                            animTable[itemIdex][0] = 56;
                            animTable[itemIdex++][1] = i;
                        }
                    }
                }
                if(unitStats2 != null) {
                    for(int i = 0; i < unitStats2.length; ++i) {
                        if(unitStats2[i][1] == dolID) {
                            animTable[itemIdex][0] = 57;
                            animTable[itemIdex++][1] = i;
                        }
                    }
                }
                if(tileData != null) {
                    for(int i = 0; i < tileData.length; ++i) {
                        if(tileData[i][1] == dolID) {
                            animTable[itemIdex][0] = 59;
                            animTable[itemIdex++][1] = i;
                        }
                    }
                }
                if(blockMap != null) {
                    for(int i = 0; i < blockMap.length; ++i) {
                        if(blockMap[i][1] == dolID) {
                            animTable[itemIdex][0] = 58;
                            animTable[itemIdex++][1] = i;
                        }
                    }
                }
                layoutMenuItems();
            }
        } else if(type == 16) {
            // The level row's column 60 holds an optional second icon frame, and -1 means there is
            // none. Columns 57 and 59 choose sprite 57 for a value of 1 or 58 for 2. Any other
            // value leaves that animTable row at zeros, meaning sprites[0] frame 0.
            boolean hasSecond = unitStats3[currentLevel][60] != -1;
            if(hasSecond) {
                animTable = new int[2][4];
            } else {
                animTable = new int[1][4];
            }
            labelC = getText(2098, 2);
            if(unitStats3[currentLevel][57] == 1) {
                animTable[0][0] = 57;
                animTable[0][1] = unitStats3[currentLevel][58];
            } else if(unitStats3[currentLevel][57] == 2) {
                animTable[0][0] = 58;
                animTable[0][1] = unitStats3[currentLevel][58];
            }
            if(hasSecond) {
                if(unitStats3[currentLevel][59] == 1) {
                    animTable[1][0] = 57;
                    animTable[1][1] = unitStats3[currentLevel][60];
                } else if(unitStats3[currentLevel][59] == 2) {
                    animTable[1][0] = 58;
                    animTable[1][1] = unitStats3[currentLevel][60];
                }
            }
            layoutMenuItems();
        }
        // cameraMode picks the button layout drawDialog uses: mode 1 draws element 25, mode 2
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
            cameraMode = 1;
        } else {
            cameraMode = 2;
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
        if(animTable.length > 5) {
            spacing = 5;
        }
        int tempWidth = 0;
        for(int i = 0; i < animTable.length; ++i) {
            if((sprites[animTable[i][0]] != null) && (animTable[i][1] < sprites[animTable[i][0]].getFrameCount())) {
                tempW = sprites[animTable[i][0]].getFrameWidth(animTable[i][1]);
                animTable[i][2] = tempWidth + (tempW >> 1);
                animTable[i][3] = 0;
                tempWidth = tempWidth + tempW + spacing;
            }
        }
        // Subtraction binds tighter than the shift, so this is -((tempWidth - spacing) / 2), which
        // removes the gap added after the last icon.
        int xOffset = -(tempWidth - spacing >> 1);
        for(int i = 0; i < animTable.length; ++i) {
            animTable[i][2] += xOffset;
        }
    }

    /**
     * Returns difficulty2, which showMessage always resets to 0.
     */
    private static int getTextFlags() {
        return difficulty2;
    }

    /**
     * Types 8, 13 and 7 use the large layout on coordData screen 21, with a background sprite
     * loaded from "/5" on each call. All other types use screen 8. Both branches increment
     * animCounter once per draw, which times the icon reveal.
     */
    private static void drawDialog() {
        if(dialogType == 8 || dialogType == 13 || dialogType == 7) {
            Sprite Mdolbg = null;
            try {
                loadStream("/5");
                Mdolbg = loadLevel(15);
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
                if(unitStats3[currentLevel][21] == 1) {
                    Qicon = getText(4398, 4);
                } else if(unitStats3[currentLevel][21] == 2) {
                    Qicon = getText(4399, 4);
                } else if(unitStats3[currentLevel][21] == 3) {
                    Qicon = getText(4400, 4);
                } else if(unitStats3[currentLevel][21] == 4) {
                    Qicon = getText(4401, 4);
                } else if(unitStats3[currentLevel][21] == 5) {
                    Qicon = getText(4402, 4);
                }
                drawTextCentered(labelA + " (" +
                        Qicon + ")", 21,
                        1);
                }else 
                	drawTextCentered(labelA, 21, 28);
            }
            if(dialogType == 13) {
                setFrameValue(21, 23, 9, 0);
                drawTextCentered(labelB, 21, 23);
            } else {
                drawTextCentered(labelB, 21, 23);
                drawSprite(21, 27);
                if(dialogType == 8 && unitStats3[currentLevel][43] != -1) {
                    drawTextCentered(getText(4099, 4), 21,
                            24);
                    drawSprite(21, 19);
                    drawTextCentered(Integer.toString(unitStats3[currentLevel][43]),
                            21, 25);
                    drawSprite(21, 20);
                    drawTextCentered(Integer.toString(unitStats3[currentLevel][44]),
                            21, 26);
                }
            }
            if(dialogType != 8) {
                if(dialogType == 13) {
                    // A column 61 value of 2 hides the first reward, which is shown only when
                    // column 25 is not -1 and column 24 is not 9.
                    boolean isOverChild = unitStats3[currentLevel][61] == 2 ? 
                            true : false;
                    if(unitStats3[currentLevel][25] != -1 && !isOverChild) {
                        if(unitStats3[currentLevel][24] != 9) {
                            drawTextWrapped(getText(4098, 4), 21,
                                    24, 0, 0);
                        }
                        if(unitStats3[currentLevel][24] != 9) {
                            sprites[41].drawFrame(graphics, currentLevel,
                                    coordData[21][25][2], coordData[21][25][3] 
                                    - 10, 0);
                            drawTextWrapped(""+ 
                                    unitStats3[currentLevel][27], 21, 25, 0,
                                    0);
                        }
                    }
                    if(unitStats3[currentLevel][29] != -1 &&
                            unitStats3[currentLevel][28] !=
                            9) {
                        int Sindex = 0;
                        // Levels 11, 12, 22 and 25 each get their own icon frame from sprites[41];
                        // every other level uses frame 40.
                        if(currentLevel == 11) {
                            Sindex = 36;
                        } else if(currentLevel == 12) {
                            Sindex = 37;
                        } else if(currentLevel == 22) {
                            Sindex = 38;
                        } else if(currentLevel == 25) {
                            Sindex = 39;
                        } else {
                            Sindex = 40;
                        }
                        sprites[41].drawFrame(graphics, Sindex,
                                coordData[21][26][2], coordData[21][26][3]
                                        - 10, 0);
                        drawTextCentered(""+ unitStats3[currentLevel][31], 21,
                                26);
                    }
                    drawSpriteFlipped(21, 27, animB != 0 &&
                            !isNested());
                } else if(dialogType == 7) {
                drawSpriteFlipped(21, 27,
                        animB == 1 &&
                                !isNested());
                }
            }
            ++animCounter;
        } else {
            drawSprite(8, 0);
            if(dialogType == 21) {
                drawSprite(8, 26);
            }
            drawTextCentered(labelA, 8, 3);
            if(dialogType == 13) {
                setFrameValue(8, 4, 9, 0);
            }
            drawTextCentered(labelB, 8, 4);
            if(dialogType == 8) {
                drawTextCentered(getText(4099, 4), 8, 6);
                addPlayerStats();
                drawSpriteFlipped(8, 2, animB != 0 &&
                        !isNested());
            } else if((dialogType != 5) &&
                    (dialogType != 16)) {
                if(dialogType == 13) {
                    boolean b23 = unitStats3[currentLevel][61] == 2 ? 
                            true : false;
                    if(unitStats3[currentLevel][25] != -1 && !b23) {
                        if(unitStats3[currentLevel][24] != 9) {
                            drawTextCentered(getText(4098, 4), 8, 6);
                        }
                        if(unitStats3[currentLevel][24] != 9) {
                            drawTextCentered(""+ 
                                unitStats3[currentLevel][27], 8, 7);
                        }
                    }
                    if(unitStats3[currentLevel][29] != -1 &&
                            unitStats3[currentLevel][28] != 9) {
                        drawTextCentered(""+ 
                                unitStats3[currentLevel][31], 8, 8);
                    }
                } else if(dialogType == 7) {
                	drawTextCentered(getText(4099, 4), 8, 6);
                    addPlayerStats();
                }
            } else {
                boolean b = false;
                // Icons appear only once animCounter reaches the value at screen 8, element 22,
                // index 14, which gives a delay after opening. labelC is drawn only if at least
                // one icon was drawn.
                if((labelC != null) && (getFrameValue(8, 22, 14) <= animCounter)) {
                    for(int i = 0; i < animTable.length; ++i) {
                        if((sprites[animTable[i][0]]
                                != null) &&
                                (animTable[i][1] <
                                        sprites[animTable[i][0]].getFrameCount())) {
                            sprites[animTable[i][0]].drawFrame(graphics, animTable[i][1],
                                    coordData[8][22][2] + animTable[i][2], coordData[8][22][3] +
                                            animTable[i][3],
                                    0);
                            b = true;
                        }
                    }
                }
                if(b) {
                    drawTextCentered(labelC, 8, 5);
                }
            }

            // In mode 1 the flag for element 25 is true when animB is nonzero. In mode 2, element
            // 23 gets true when animB is 1 and element 24 when animB is 2. All of these are true
            // only while isNested() is false.
            if(cameraMode == 1) {
                drawSpriteFlipped(8, 25, animB != 0 &&
                        !isNested());
                drawSpriteFlipped(8, 25, animB != 0 &&
                        !isNested());
            } else if(cameraMode == 2) {
                drawSpriteFlipped(8, 23, animB == 1 &&
                        !isNested());
                drawSpriteFlipped(8, 24, animB == 2 &&
                        !isNested());
            }
            ++animCounter;
        }
    }

    /**
     * Reads the current level's row, or the row named by column 54 when that column is not -1. A
     * column 42 value of 3 shows column 47 and lowers frame value (8, 2, 14) by another 10 on each
     * call. A value of 4 shows columns 47 and 50.
     */
    private static void addPlayerStats() {
        int offset = currentLevel;
        if(unitStats3[offset][54] != -1) {
            offset = unitStats3[offset][54];
        }
        if(unitStats3[offset][42] == 3) {
            drawTextCentered(""+unitStats3[offset][47], 8, 7);
            setFrameValue(8, 2, 14, getFrameValue(8, 2, 14) - 10);
        } else if(unitStats3[offset][42] == 4) {
            drawTextCentered(""+unitStats3[offset][47], 8, 7);
            drawTextCentered(""+
                    unitStats3[offset][50], 8,
                    8);
        }
    }

    /**
     * menuState 1 marks the dialog as closing. Frame value 21 goes to -1 on screen 8, and also on
     * screen 21 for the three large-layout types, undoing what showMessage set.
     */
    private static void resetDialog() {
        menuState = 1;
        setFrameValue(8, 0, 21, -1);
        if(dialogType == 8 || dialogType == 13 || dialogType == 7) {
        setFrameValue(21, 0, 21, -1);
        }
        animCounter = 0;
    }

    /**
     * autoAim is set unless phase is 3 and the dialog type is 1. paused3 stays set while
     * immediateDialog is on.
     */
    private static void finishDialog() {
        autoMove = false;
        if(phase != 3 || dialogType != 1) {
            autoAim = true;
        }
        if(!immediateDialog) {
            paused3 = false;
        }
    }

    /**
     * Queues a type-19 message built from text ids 4101 and 4102.
     */
    private static void queueHelpMessage() {
        enqueueMessage((byte) 19, getText(4101, 4),
                getText(4102, 4));
    }

    /**
     * Appends the body text chosen by type, where unlisted types reuse the text for type 11, then
     * queues it as type 16. Anything left in logBuffer before the call ends up in front of it.
     */
    private static void queueLevelMessage(int type) {
        switch(type) {
            case 5:
                logBuffer.append(getText(4174, 4));
                break;
            case 11:
                logBuffer.append(getText(4223, 4));
                break;
            case 12:
                logBuffer.append(getText(4232, 4));
                break;
            case 14:
                logBuffer.append(getText(4248, 4));
                break;
            case 21:
                logBuffer.append(getText(4285, 4));
                break;
            default:
                logBuffer.append(getText(4223, 4));
        }
        enqueueMessage((byte) 16, getText(2090, 2),
                logBuffer.toString());
        // The buffer is cleared only after toString has copied its contents, so the queued message
        // keeps the text and the next call starts empty.
        logBuffer.delete(0, logBuffer.length());
    }

}
