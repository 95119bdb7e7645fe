/*
 * Game state is serialized into byte arrays at fixed offsets with the writeByte, writeShort,
 * writeInt and writeLong helpers, and the results are kept in twelve in-memory slots. saveGame
 * concatenates every slot, each behind a four-byte length, and appends the unlock flags into one
 * record of a RecordStore. loadGame reverses this, splitting that record back into slots.
 * initRecordSlots must run before any slot is stored, because storeRecordSlot indexes bgmData
 * directly. A separate single-record store holds only commandCount, written by saveLanguage and
 * read by loadLanguage.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Besides painting and running as a thread, the class holds all game state in static fields, so
 * the serializers below need no instance.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    static final int screenMode;
    private static boolean paused2;
    private static int focusIndex;
    private static boolean paused3;
    private static boolean paused4;
    private static boolean dirty;
    private static Sprite hudSprite;
    public static Unit[] units;
    private static boolean cursorVisible;
    private static boolean loading;
    private static String statusText;
    private boolean dirty3;
    private static boolean animating2;
    private static byte[] saveData;
    private static byte[] buffer;
    private static Sprite baseFrames;
    static int frameCount;
    private static int[] cellCosts2;
    private static int[] items13;
    private static boolean aiEnabled;
    private static byte actionMode;
    private static boolean aiActive;
    private static Image backgroundImage;
    private static Unit selectedUnit;
    private static boolean busy;
    public static short[][] unitStats;
    public static short[][] unitStats2;
    private static short[][] unitStats3;
    private static short[][] dialogTable;
    private static short[][] armorStats;
    private static short[][] iconTable;
    private static boolean attackReady;
    private static boolean inMenu;
    private static boolean inBattle2;
    private static boolean showHelp;
    private static boolean inBattle;
    private static boolean gameOver;
    public static boolean debugMode;
    private static boolean hideInactive;
    private static boolean hasExtra;
    public static Menu audio;
    private static boolean buyEnabled;
    private static boolean buildingAttacked;
    private static boolean flagP;
    private static boolean flagQ;
    private static boolean autoSave;
    private static Unit focusUnit;
    private static int actionTimer;
    private static int entryCount;
    private static byte difficulty;
    private static int hoveredTile;
    private static int activeSlot;
    private static int dragStartX;
    private static int dirtyFlag;
    private static int cursorX3;
    private static int cursorY3;
    private static int dragDX;
    private static int bonusTimer;
    public static int cameraX3;
    public static int buttonState2;
    public static int cameraZoom;
    private static int chargeCount;
    private static int ammoCount;
    private static int coins;
    private static byte colorDepth;
    private static short[][] currentTable;
    public static boolean allowInput;
    private static int cursorX4;
    private static int cursorY4;
    private static int commandCount;
    /**
     * Forty-byte buffer filled by buildSeedBuffer; only byte 0 is written there.
     */
    private static byte[] saveDataA;
    /**
     * 234-byte state record with fixed offsets, built by buildSaveState and partly cleared by
     * clearStageFlags.
     */
    private static byte[] fontData;
    /**
     * Per-unit save blob, reallocated at its exact size by every buildUnitSaveData call.
     */
    private static byte[] levelBlob;
    /**
     * Header plus 12 bytes per queued effect entry, built by packEntryData.
     */
    private static byte[] entryBuffer;
    public static byte[] packedData;
    /**
     * Twelve serialized slots; storeRecordSlot addresses them 1-based, and a null slot is saved as
     * a zero length.
     */
    private static byte[][] bgmData;
    private static boolean needsInit;
    private static boolean hasSpecial;
    public static int difficulty3;
    private static boolean flagAJ;
    private static boolean flagAK;
    private static boolean creditsShown;
    private static boolean hasVibration;
    private static int counterA2;
    private static int counterB2;
    private static int counterC;
    private static int counterD;
    private static int[] clipIndex;
    /**
     * Written after the twelve slots, so loadGame reads back exactly unlockFlags.length bytes; the
     * array must have the same length when saving and loading.
     */
    private static byte[] unlockFlags;
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectLife;
    private static int[] effectSpeed;
    private static int[] effectAlpha;
    private static int bitCount;
    public static int targetX;
    public static int[] buildingIds;
    private static int[] cellStatesB;
    public static int[] cellStatesC;
    private static int[] cellStatesD;
    private static int[] cellStatesE;
    private static int[] cellStatesF;
    private static int[] bonusCounts;
    private static int[] cellStatesH;
    public static int currentLevel;
    private static int[] achievements;
    private static int dailyBonus;
    private static int maskA;
    private static int maskB;
    private static int saveTimer1;
    private static int saveTimer2;
    private static int[] hitCounts;
    private static int[] missCounts;
    private static int recordCount;

    /**
     * Writes currentLevel, every int of the cell and bonus arrays in fixed order, three counters,
     * then hitCounts and missCounts, four bytes each; any reader must use this same order.
     */
    private static void packTableData()
    {
        // Shift binds looser than addition, so this is (3 + rows + rows) * 4 + 1164; with 10 and 5
        // rows that is 18 * 4 + 1164 = 1236.
        int length = (3 + unitStats.length + unitStats2.length << 2) + 1164;
        // A buffer that is already large enough is kept, so it may be longer than the data written
        // into it.
        if((packedData == null) || (length > packedData.length) ||
           (length > packedData.length + 100))
        {
            packedData = new byte[length];
        }
        // Running write offset, advanced by four after every int.
        int i = 0;
        writeInt(packedData, i, currentLevel);
        i += 4;
        for(int n = 0; n < buildingIds.length; n++)
        {
            writeInt(packedData, i, buildingIds[n]);
            i += 4;
        }
        for(int n = 0; n < cellStatesB.length; n++)
        {
            writeInt(packedData, i, cellStatesB[n]);
            i += 4;
        }
        for(int n = 0; n < cellStatesC.length; n++)
        {
            writeInt(packedData, i, cellStatesC[n]);
            i += 4;
        }
        for(int n = 0; n < cellStatesD.length; n++)
        {
            writeInt(packedData, i, cellStatesD[n]);
            i += 4;
        }
        for(int n = 0; n < cellStatesE.length; n++)
        {
            writeInt(packedData, i, cellStatesE[n]);
            i += 4;
        }
        for(int n = 0; n < cellStatesF.length; n++)
        {
            writeInt(packedData, i, cellStatesF[n]);
            i += 4;
        }
        for(int n = 0; n < bonusCounts.length; n++)
        {
            writeInt(packedData, i, bonusCounts[n]);
            i += 4;
        }
        for(int n = 0; n < cellStatesH.length; n++)
        {
            writeInt(packedData, i, cellStatesH[n]);
            i += 4;
        }
        writeInt(packedData, i, recordCount);
        i += 4;
        writeInt(packedData, i, saveTimer1);
        i += 4;
        writeInt(packedData, i, saveTimer2);
        i += 4;
        for(int n = 0; n < hitCounts.length; n++)
        {
            writeInt(packedData, i, hitCounts[n]);
            i += 4;
        }
        for(int n = 0; n < missCounts.length; n++)
        {
            writeInt(packedData, i, missCounts[n]);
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
        if(entryBuffer == null || entryBuffer.length < length
           || entryBuffer.length > length + 100)
        {
            entryBuffer = new byte[length];
        }
        // The header is the total length as a short at offset 0 and bitCount as a byte at offset
        // 2.
        writeShort(entryBuffer, 0, (short)length);
        writeByte(entryBuffer, 2, (byte)bitCount);
        int i = 3;
        // queueCount() is called again on each pass, so the queue must not change between sizing
        // and writing.
        for(int n = 0; n < queueCount(); n++)
        {
            // Entry layout: X byte at +0, Y short at +1, life byte at +3, speed int at +4, alpha
            // int at +8. X and life are truncated to one byte and Y to two.
            writeByte(entryBuffer, i, (byte)effectX[resolveSlot(n)]);
            writeShort(entryBuffer, i+1, (short)effectY[resolveSlot(n)]);
            writeByte(entryBuffer, i+3, (byte)effectLife[resolveSlot(n)]);
            writeInt(entryBuffer, i+4, effectSpeed[resolveSlot(n)]);
            writeInt(entryBuffer, i+8, effectAlpha[resolveSlot(n)]);
            i += 12;
        }
    }


    /**
     * Slots 2 to 5 map to bytes 53 to 56 of fontData, and that byte is zeroed; any other slot
     * leaves fontData alone. For slots 2 to 5, fontData must already exist.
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
            writeByte(fontData, index, (byte)0);
        }
        // This check does not depend on slot, so debugMode is cleared on every call while
        // difficulty3 is not 1.
        if(difficulty3 != 1) {
            debugMode = false;
        }
    }

    private static void buildSeedBuffer()
    {
        // Allocated only when absent or of the wrong size; otherwise bytes 1 to 39 keep whatever
        // they held before.
        if(saveDataA == null || saveDataA.length != 40)
        {
            saveDataA = new byte[40];
        }
        writeByte(saveDataA, 0, colorDepth);
    }

    private static void buildSaveState()
    {
        if(fontData == null || fontData.length != 234)
        {
            fontData = new byte[234];
        }
        // Bytes 0 to 7 hold the current time in milliseconds.
        writeLong(fontData, 0, System.currentTimeMillis());
        if(allowInput)
        {
            writeByte(fontData, 8, (byte)1);
        } else
        {
            writeByte(fontData, 8, (byte)0);
        }
        // The ints sit at 9, 13, 17, 21 and 25, and the four counters at 57 to 72; bytes 53 to 56
        // belong to clearStageFlags.
        writeInt(fontData, 9, chargeCount);
        writeInt(fontData, 13, ammoCount);
        writeInt(fontData, 17, coins);
        writeInt(fontData, 21, entryCount);
        writeInt(fontData, 25, actionTimer);
        writeInt(fontData, 57, counterA2);
        writeInt(fontData, 61, counterB2);
        writeInt(fontData, 65, counterC);
        writeInt(fontData, 69, counterD);
        // Byte 35 says whether bytes 36 to 43 hold the cursor; when it is 0 those bytes are left
        // as they were.
        writeByte(fontData, 35, (byte)(hasExtra ? 1 : 0));
        if(hasExtra)
        {
            writeInt(fontData, 36, cursorX4);
            writeInt(fontData, 40, cursorY4);
        }
        // Boolean flags each take one byte at offsets 44 to 52, stored as 1 or 0.
        writeByte(fontData, 44, (byte)(buyEnabled ? 1 : 0));
        writeByte(fontData, 47, (byte)(buildingAttacked ? 1 : 0));
        writeByte(fontData, 48, (byte)(autoSave ? 1 : 0));
        writeByte(fontData, 45, (byte)(flagP ? 1 : 0));
        writeByte(fontData, 46, (byte)(flagQ ? 1 : 0));
        writeByte(fontData, 49, (byte)(flagAJ ? 1 : 0));
        if (flagAK)
        {
            writeByte(fontData, 50, (byte)1);
        } else
        {
            writeByte(fontData, 50, (byte)0);
        }
        if (creditsShown)
        {
            writeByte(fontData, 51, (byte)1);
        } else
        {
            writeByte(fontData, 51, (byte)0);
        }
        if (hasVibration)
        {
            writeByte(fontData, 52, (byte)1);
        } else
        {
            writeByte(fontData, 52, (byte)0);
        }
        // difficulty is at 105, followed by three ints at 106, 110 and 114.
        writeByte(fontData, 105, difficulty);
        writeInt(fontData, 106, dailyBonus);
        writeInt(fontData, 110, maskA);
        writeInt(fontData, 114, maskB);
        // Achievements start at 118 in four-byte steps; 234 - 118 = 116 bytes leaves room for at
        // most 29 entries.
        for(int i = 0; i < achievements.length; i++)
        {
            writeInt(fontData, 118 + i * 4, achievements[i]);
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
                    // Type-30 units are left out when difficulty3 is 1 and hideInactive is set;
                    // the write pass skips the same units.
                    if(difficulty3 != 1 || units[n].typeId != 30 || !hideInactive)
                    {
                        // Sixteen-byte common header: kind, typeId as a short, status, then posX,
                        // posY and timer as ints. A lone kind-4 unit therefore gives 2 + 16 + 2 =
                        // 20 bytes.
                        length += 16;
                        if(units[n].kind == 4)
                        {
                            length += 2;
                        } else
                            if(units[n].kind == 3)
                            {
                                length += 14;
                            } else 
                            if(units[n].kind == 2)
                            {
                                if(units[n].hasSlots())
                                {
                                    length += 42;
                                } else
                                {
                                    length += 18;
                                }
                            } else 
                            if(units[n].kind == 1)
                            {
                                length += 18;
                                if(isSpecialType(units[n].typeId) && units[n].hasEntries())
                                {
                                    // Reserves 17 bytes for each unit of entryCapacity.
                                    length += units[n].entryCapacity*17;
                                } else
                                if(hasMappedCode(units[n].typeId))
                                {
                                    length += 2;
                                }
                            } else 
                            if(units[n].kind == 6)
                            {
                                length += 18;
                            } else 
                            if(units[n].kind == 9)
                            {
                                length += 2;
                            } else
                            if(units[n].kind == 7)
                            {
                                length += 3;
                            }
                    }
                }
            }
        }
        levelBlob = new byte[length];
        writeShort(levelBlob, 0, (short)length);
        int i = 2;
        if(units != null)
        {
            for(int n = 0; n < units.length; n++)
            {
                if(units[n] == null)
                {
                    continue;
                }
                if(difficulty3 == 1 && units[n].typeId == 30 && hideInactive)
                {
                    continue;
                }
                // A unit of any other kind contributes neither a header nor a body, consistent
                // with the sizing pass adding nothing for it.
                if(units[n].kind == 4 || units[n].kind == 3 || units[n].kind == 2 || units[n].kind == 1 || units[n].kind == 6 ||
                        units[n].kind == 9 || units[n].kind == 7)
                {
                    writeByte(levelBlob, i, units[n].kind);
                    writeShort(levelBlob, i+1, (short)units[n].typeId);
                    writeByte(levelBlob, i+3, units[n].status);
                    writeInt(levelBlob, i+4, units[n].posX);
                    writeInt(levelBlob, i+8, units[n].posY);
                    writeInt(levelBlob, i+12, units[n].timer);
                    i += 16;
                }
                if(units[n].kind == 4)
                {
                    writeByte(levelBlob, i, (byte)units[n].gridX);
                    writeByte(levelBlob, i+1, (byte)units[n].gridY);
                    i += 2;
                } else
                if(units[n].kind == 3)
                {
                    writeByte(levelBlob, i, (byte)units[n].mode);
                    writeByte(levelBlob, i+1, units[n].stage);
                    writeByte(levelBlob, i+2, (byte)units[n].progress);
                    writeByte(levelBlob, i+3, units[n].active ? (byte)1 : (byte)0);
                    writeLong(levelBlob, i+4, units[n].startTime);
                    writeByte(levelBlob, i+12, (byte)units[n].gridX);
                    writeByte(levelBlob, i+13, (byte)units[n].gridY);
                    i += 14;
                } else
                if(units[n].kind == 2)
                {
                    // Kind 2 layout: phase at +0, variant at +1, quality at +2, startTime as a
                    // long at +3, grid at +11 and +12, amount as an int at +13, and enabled at
                    // +17. The six slot ints at +18 to +41 are optional.
                    writeByte(levelBlob, i+1, (byte)units[n].variant);
                    writeByte(levelBlob, i, (byte)units[n].phase);
                    writeByte(levelBlob, i+2, (byte)units[n].quality);
                    writeLong(levelBlob, i+3, units[n].startTime);
                    writeByte(levelBlob, i+11, (byte)units[n].gridX);
                    writeByte(levelBlob, i+12, (byte)units[n].gridY);
                    writeInt(levelBlob, i+13, units[n].amount);
                    if(units[n].enabled)
                    {
                        writeByte(levelBlob, i+17, (byte)1);
                    } else
                    {
                        writeByte(levelBlob, i+17, (byte)0);
                    }
                    // hasSlots must return the same value here as during sizing, or the offsets
                    // drift.
                    if(units[n].hasSlots())
                    {
                        writeInt(levelBlob, i+18, units[n].slots[0]);
                        writeInt(levelBlob, i+22, units[n].slots[1]);
                        writeInt(levelBlob, i+26, units[n].slots[2]);
                        writeInt(levelBlob, i+30, units[n].slots[3]);
                        writeInt(levelBlob, i+34, units[n].slots[4]);
                        writeInt(levelBlob, i+38, units[n].slots[5]);
                        i += 42;
                    } else
                    {
                        i += 18;
                    }
                } else
                if(units[n].kind == 1)
                {
                    // Kind 1 layout: grid, level, entryCapacity, lastTime as a long at +4,
                    // destination at +12 and +13, and getTotal as an int at +14, giving 18 bytes
                    // in all.
                    writeByte(levelBlob, i, (byte)units[n].gridX);
                    writeByte(levelBlob, i+1, (byte)units[n].gridY);
                    writeByte(levelBlob, i+2, (byte)units[n].level);
                    writeByte(levelBlob, i+3, (byte)units[n].entryCapacity);
                    writeLong(levelBlob, i+4, units[n].lastTime);
                    writeByte(levelBlob, i+12, (byte)units[n].destX);
                    writeByte(levelBlob, i+13, (byte)units[n].destY);
                    writeInt(levelBlob, i+14, units[n].getTotal());
                    i += 14; i += 4;
                    if(isSpecialType(units[n].typeId))
                    {
                        if(units[n].hasEntries())
                        {
                            for(int j = 0; j < units[n].entries.length; j++)
                            {
                                // Only entries whose first element is 1 are written, 17 bytes
                                // each: an int, a byte, an int and the entry's long time.
                                if(units[n].entries[j][0] == 1)
                                {
                                    writeInt(levelBlob, i, units[n].entries[j][1]);
                                    writeByte(levelBlob, i+4, (byte)units[n].entries[j][2]);
                                    writeInt(levelBlob, i+5, units[n].entries[j][3]);
                                    writeLong(levelBlob, i+9, units[n].entryTimes[j]);
                                    i += 17;
                                }
                            }
                        }
                    } else
                    if(hasMappedCode(units[n].typeId))
                    {
                        // Two bytes, the mapped code and its variant, written only for non-special
                        // types, as in the sizing pass.
                        writeByte(levelBlob, i, (byte)units[n].getMappedCode());
                        writeByte(levelBlob, i+1, (byte)units[n].getMappedVariant());
                        i += 2;
                    }
                } else
                if(units[n].kind == 6)
                {
                    // Kind 6 layout: grid, tier at +2, price as an int at +3, stock at +7, six
                    // flag bytes at +8 to +13, and amount as an int at +14, giving 18 bytes.
                    writeByte(levelBlob, i, (byte)units[n].gridX);
                    writeByte(levelBlob, i+1, (byte)units[n].gridY);
                    writeByte(levelBlob, i+2, (byte)units[n].tier);
                    writeInt(levelBlob, i+3, units[n].price);
                    writeByte(levelBlob, i+7, (byte)units[n].stock);
                    writeInt(levelBlob, i+14, units[n].amount);
                    if(units[n].unlocked)
                    {
                        writeByte(levelBlob, i+8, (byte)1);
                    } else
                    {
                        writeByte(levelBlob, i+8, (byte)0);
                    }
                    if(units[n].watered)
                    {
                        writeByte(levelBlob, i+9, (byte)1);
                    } else
                    {
                        writeByte(levelBlob, i+9, (byte)0);
                    }
                    if(units[n].fertilized)
                    {
                        writeByte(levelBlob, i+10, (byte)1);
                    } else
                    {
                        writeByte(levelBlob, i+10, (byte)0);
                    }
                    if(units[n].harvested)
                    {
                        writeByte(levelBlob, i+11, (byte)1);
                    } else
                    {
                        writeByte(levelBlob, i+11, (byte)0);
                    }
                    if(units[n].upgraded)
                    {
                        writeByte(levelBlob, i+12, (byte)1);
                    } else
                    {
                        writeByte(levelBlob, i+12, (byte)0);
                    }
                    if(units[n].enabled)
                    {
                        writeByte(levelBlob, i+13, (byte)1);
                    } else
                    {
                        writeByte(levelBlob, i+13, (byte)0);
                    }
                    i += 14; i += 4;
                } else
                if(units[n].kind == 9)
                {
                    // Kind 9 stores only its grid cell, and kind 7 below adds a level byte.
                    writeByte(levelBlob, i, (byte)units[n].gridX);
                    writeByte(levelBlob, i+1, (byte)units[n].gridY);
                    i += 2*1;
                } else
                if(units[n].kind == 7)
                {
                    writeByte(levelBlob, i, (byte)units[n].gridX);
                    writeByte(levelBlob, i+1, (byte)units[n].gridY);
                    writeByte(levelBlob, i+2, (byte)units[n].level);
                    i += 2*1 + 1;
                }
            }
        }
    }

    /**
     * slot runs from 1 to 12 and maps to bgmData[slot - 1]. The data is copied, so the caller may
     * keep reusing its own buffer, such as fontData. A slot array of the same length is
     * overwritten in place; otherwise it is replaced.
     */
    private static void storeRecordSlot(int slot, byte[] data)
    {
        if(bgmData[slot - 1] == null ||
           bgmData[slot - 1].length != data.length)
        {
            bgmData[slot - 1] = null;
            byte[] s = new byte[data.length];
            System.arraycopy(data, 0, s, 0, data.length);
            bgmData[slot - 1] = s;
        } else
        {
            System.arraycopy(data, 0, bgmData[slot - 1], 0, data.length);
        }
    }

    private static void initRecordSlots()
    {
        // Drops every slot's contents, so a load that fails or finds no save leaves all slots
        // null.
        bgmData = new byte[12][];
        needsInit = true;
        hasSpecial = false;
    }

    /**
     * Reads commandCount from record 1 only when the store holds exactly one record. Every path
     * shown returns false, so the result shows only in commandCount.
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
                commandCount = buff[0];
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
            buf[0] = (byte)commandCount;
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
                    bgmData[i] = s;
                } else {
                    bgmData[i] = null;
                }
            }

            // The unlock flags follow the last slot byte for byte.
            for(int i = 0; i < unlockFlags.length; i++) {
                unlockFlags[i] = buff[index++];
            }

            rs.closeRecordStore();
            // hasSpecial records whether the stored record was longer than 50 bytes; saveGame
            // reads it.
            if(buff.length > 50) {
                hasSpecial = true;
            } else {
                hasSpecial = false;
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
        if(!hasSpecial)
        {
            deleteSaveData();
        }
        // Each slot costs four length bytes plus its contents. Slots of 234 and 20 bytes, ten
        // nulls and 5 flags give 48 + 254 + 5 = 307 bytes.
        int len = 0;
        for(int i = 0; i < 12; i++)
        {
            if(bgmData[i] != null)
            {
                len += bgmData[i].length;
            }
            len += 4;
        }
        byte[] buff = new byte[len + unlockFlags.length];
        int index = 0;
        // i advances inside the body when the slot is fetched.
        for(int i = 0; i < 12;)
        {
            byte[] s = bgmData[i++];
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

        for(int i = 0; i < unlockFlags.length; i++) {
            buff[index++] = unlockFlags[i];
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
}
