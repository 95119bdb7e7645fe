/*
 * Rebuilds a level's units from a byte blob and restores saved int tables from packedData. On a
 * countdown it turns queued events into coin rewards, writes per-difficulty save fields, and joins
 * the save sections into one buffer. All state is static and shared: units is filled by
 * parseObjects, and fontData, the section arrays and packedBuffer carry save data. Order matters:
 * updateTimer triggers simulateTurn, which drains events before saving, and packBuffers runs only
 * after the section arrays have been built.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  static final int baseValue;
  private static int tickCount;
  private static boolean initDone;
  public static int viewMode;
  private static int frameCount;
  private static boolean paused3;
  private static boolean soundEnabled;
  private static ImageSet mainImages;
  private static StringBuffer textBuffer;
  private static boolean menuVisible;
  private static int lastState;
  public static Unit[] units;
  private static boolean redrawNeeded;
  private static boolean keyHeld;
  private static String message;
  private boolean started;
  private static boolean loadingDone;
  private static boolean dialogOpen;
  private static byte[] recordBuffer;
  private static byte[] resourceBuffer;
  private static ImageSet extraImages;
  static int offsetX;
  static int offsetY;
  private static int[] valueTable;
  private static int[] indexTable;
  private static int[] countTable;
  private static boolean vibrationEnabled;
  private static byte inputMode;
  private static boolean helpShown;
  private static Image cachedImage;
  private static Unit selectedUnit;
  private static int targetIndex;
  private static boolean gameOver;
  public static short[][] unitStats;
  public static short[][] enemyStats;
  private static short[][] levelLayout;
  private static short[][] waveData;
  private static short[][] pathData;
  private static boolean levelComplete;
  private static boolean showGrid;
  private static boolean fastForward;
  private static boolean tutorialActive;
  private static boolean confirmShown;
  private static boolean exitRequested;
  public static boolean debugMode;
  private static Popup activePopup;
  public static Popup mainPopup;
  private static Unit targetUnit;
  private static int cursorX;
  private static int cursorY;
  private static int scrollX;
  private static int scrollY;
  private static int menuIndex;
  private static int menuCount;
  private static int menuOffset;
  private static int selectionIndex;
  private static int selectionCount;
  private static int waveIndex;
  public static int levelIndex;
  private static int chargeCount;
  private static int ammoCount;
  private static int itemIndex;
  private static int coins;
  public static int stageIndex;
  private static int activeIndex;
  public static boolean allowInput;
  private static byte[] fontData;
  private static byte[] levelBlob;
  public static byte[] packedData;
  private static byte[] packedBuffer;
  private static boolean gameLoaded;
  private static int elapsed;
  private static boolean aiPending;
  public static int difficulty;
  private static int[] eventArgs2;
  private static int[] angleTable;
  private static int eventHead;
  public static int gameMode;
  public static int[] buildingIds;
  private static int[] cellStatesB;
  public static int[] cellStatesC;
  private static int[] cellStatesD;
  private static int[] cellStatesE;
  private static int[] cellStatesF;
  private static int[] bonusCounts;
  private static int[] cellStatesH;
  public static int currentLevel;
  private static byte[] headerBytes;
  private static byte[] nameSection;
  private static byte[] dataSection;
  private static byte[] buildingFlags;
  private static byte[] decMark;
  private static byte[] fontBytes;
  private static byte[] markedD;
  static GameCanvas instance;
  private static Hashtable lookupTable;

  // Each record starts with a 16-byte header (type, id, team, x, y, angle)
  // followed by type-specific data.
  private static void parseObjects() {
    // Offset 2 skips the leading short read next. That short is an absolute end offset, since i is
    // compared to it directly. The loop runs while a full 16-byte header still starts before that
    // end; the payload lengths are not checked against it.
    int i = 2;
    short size = readShortAt(levelBlob, 0);
    while(i + 16 < size) {
      byte byte0 = levelBlob[i];
      short short_0 = readShortAt(levelBlob, i + 1);
      byte byte1 = levelBlob[i + 3];
      int x = readIntAt(levelBlob, i + 4);
      int j = readIntAt(levelBlob, i + 8);
      int k = readIntAt(levelBlob, i + 12);
      // Past the header, each branch reads its payload at offsets from i and must advance i by
      // exactly that payload's length. A wrong advance misaligns every later record, so a type 4
      // record is 16 + 2 = 18 bytes in total.
      i += 16;
      if(byte0 == 4) {
        int l = Unit.createUnit(byte0, short_0, 0, levelBlob[i], levelBlob[i + 1]);
        units[l].setX(x);
        units[l].posY = j;
        units[l].setAngle(k);
        units[l].team = byte1;
        i += 2;
      } else
      if(byte0 == 3) {
        // The type 3 payload is 14 bytes. Byte 0 is the timer id (-1 for none), byte 1 is Y, byte
        // 2 is the stat, byte 3 is flagTwo, bytes 4..11 hold a long, and bytes 12..13 are the
        // createUnit arguments.
        int i1 = Unit.createUnit(byte0, short_0, 0, levelBlob[i + 12], levelBlob[i + 13]);
        units[i1].setX(x);
        units[i1].setAngle(k);
        units[i1].posY = j;
        byte byte2 = levelBlob[i];
        units[i1].setY(levelBlob[i + 1]);
        units[i1].setStat(levelBlob[i + 2]);
        units[i1].flagTwo = levelBlob[i + 3] == 1;
        if(byte2 != -1) {
          units[i1].setTimer(byte2, 0, readLongAt(levelBlob, i + 4));
          if(!units[i1].isAlive())
            units[i1].setTimerValue(0L);
          // setY is applied again after the timer calls, so the value from payload byte 1 is the
          // one in place when updateStats runs.
          units[i1].setY(levelBlob[i + 1]);
          units[i1].updateStats();
          long long_0;
          // Remaining time is level * timePerUnit + extra, capped at seven units. For example,
          // with timePerUnit 100, level 8 and extra 20 the sum is 820, which is over 700, so
          // remaining becomes 700.
          if((long_0 = units[i1].level * Unit.timePerUnit(byte2) + units[i1].extra) > 7 * Unit.timePerUnit(byte2))
            long_0 = 7 * Unit.timePerUnit(byte2);
          units[i1].remaining = (int)long_0;
        }
        units[i1].setTarget(units[i1].targetId);
        units[i1].state = 4;
        units[i1].team = byte1;
        i += 14;
      } else
      if(byte0 == 2) {
        // The type 2 payload has row at byte 1 and col at byte 2, a long at 3..10 and the
        // createUnit arguments at 11..12. It also has an int cost at 13..16 and canMove at 17,
        // giving 18 bytes.
        int j1 = Unit.createUnit(byte0, short_0, 0, levelBlob[i + 11], levelBlob[i + 12]);
        units[j1].setX(x);
        units[j1].posY = j;
        units[j1].setAngle(k);
        units[j1].setRow(levelBlob[i + 1]);
        units[j1].setCol(levelBlob[i + 2]);
        units[j1].setTimerValue(readLongAt(levelBlob, i + 3));
        units[j1].cost = readIntAt(levelBlob, i + 13);
        units[j1].canMove = 1 == levelBlob[i + 17];
        if(!units[j1].isAlive())
          units[j1].setTimerValue(0L);
        paintActor(units[j1]);
        units[j1].active = true;
        units[j1].team = byte1;
        if(units[j1].isRanged()) {
          // Ranged units carry six more ints (24 bytes) at 18..41, so their payload is 18 + 24 =
          // 42 bytes.
          units[j1].setSlots(readIntAt(levelBlob, i + 18), readIntAt(levelBlob, i + 22), readIntAt(levelBlob, i + 26), readIntAt(levelBlob, i + 30), readIntAt(levelBlob, i + 34), readIntAt(levelBlob, i + 38));
          i += 42;
        } else {
          i += 18;
        }
        // activateUnit is called only after position, timer, cost and team are all set on the
        // unit.
        activateUnit(j1);
      } else
      if(byte0 == 1) {
        int k1 = Unit.createUnit(byte0, short_0, 0, levelBlob[i], levelBlob[i + 1]);
        units[k1].setX(x);
        units[k1].posY = j;
        units[k1].setAngle(k);
        // When the stored facing differs from the unit's, tileA and tileB are swapped along with
        // the facing change.
        if(units[k1].facing != levelBlob[i + 2]) {
          units[k1].facing = levelBlob[i + 2];
          int l1 = units[k1].tileA;
          units[k1].tileA = units[k1].tileB;
          units[k1].tileB = l1;
        }
        units[k1].frame = levelBlob[i + 3];
        units[k1].timer = readLongAt(levelBlob, i + 4);
        if(!units[k1].isAlive())
          units[k1].timer = units[k1].timer;
        units[k1].sizeX = levelBlob[i + 12];
        units[k1].sizeY = levelBlob[i + 13];
        units[k1].setStoredValue(readIntAt(levelBlob, i + 14));
        paintActor(units[k1]);
        units[k1].active = true;
        units[k1].team = byte1;
        i += 18;
        // Special kinds follow the 18 payload bytes with one 17-byte block per slot. Each block
        // holds an int at 0, a byte at 4, an int at 5 and a long at 9..16. The block count comes
        // from the unit's slotCount, not from the blob, so the blob must hold exactly that many
        // blocks.
        if(isSpecialType(units[k1].kind)) {
          if(units[k1].hasSlots())
            for(int i2 = 0; i2 < units[k1].slotCount(); i2++) {
              units[k1].slotData[i2][0] = 1;
              units[k1].slotData[i2][1] = readIntAt(levelBlob, i);
              units[k1].slotData[i2][2] = levelBlob[i + 4];
              units[k1].slotData[i2][3] = readIntAt(levelBlob, i + 5);
              units[k1].slotTimes[i2] = readLongAt(levelBlob, i + 9);
              i += 17;
            }
          // A sizeY of 2 selects action argument 9; any other size uses -1.
          if(units[k1].sizeY == 2)
            units[k1].setAction(2, 9, -1);
          else
            units[k1].setAction(2, -1, -1);
        } else
        if(hasMappedCode(units[k1].kind)) {
          units[k1].setPhaseA(levelBlob[i]);
          units[k1].setPhaseB(levelBlob[i + 1]);
          i += 2;
        }
      } else
      if(byte0 == 6) {
        // The type 6 payload is 18 bytes: ammo at 2, an int range at 3..6, flagB at 7, six 0/1
        // capability bytes at 8..13 and an int cost at 14..17.
        int l2 = Unit.createUnit(byte0, short_0, 0, levelBlob[i], levelBlob[i + 1]);
        units[l2].setX(x);
        units[l2].posY = j;
        units[l2].setAngle(k);
        units[l2].ammo = levelBlob[i + 2];
        units[l2].range = readIntAt(levelBlob, i + 3);
        units[l2].cost = readIntAt(levelBlob, i + 14);
        units[l2].flagB = levelBlob[i + 7];
        units[l2].canTarget = 1 == levelBlob[i + 8];
        units[l2].canBuild = 1 == levelBlob[i + 9];
        units[l2].canRepair = 1 == levelBlob[i + 10];
        units[l2].canHeal = 1 == levelBlob[i + 11];
        units[l2].canCapture = 1 == levelBlob[i + 12];
        units[l2].canMove = 1 == levelBlob[i + 13];
        paintActor(units[l2]);
        units[l2].active = true;
        units[l2].team = byte1;
        i += 18;
      } else
      if(byte0 == 9) {
        int i3 = Unit.createUnit(byte0, short_0, 0, levelBlob[i], levelBlob[i + 1]);
        units[i3].setX(x);
        units[i3].posY = j;
        units[i3].setAngle(k);
        paintActor(units[i3]);
        units[i3].active = true;
        units[i3].team = byte1;
        // For kind 60, difficulty sets the first sub-actor's mode: 2 or 3 gives 0, 4 gives 2 and 5
        // gives 1. Any other difficulty leaves the mode as createUnit set it.
        if(units[i3] != null && units[i3].subActors != null && units[i3].kind == 60) {
          if(difficulty == 2 || difficulty == 3)
            units[i3].subActors[0].setMode(0);
          if(difficulty == 4)
            units[i3].subActors[0].setMode(2);
          if(difficulty == 5)
            units[i3].subActors[0].setMode(1);
        }
        i += 2;
      } else
      if(byte0 == 7) {
        // The type 7 payload is 3 bytes, and its facing swap is done before the position is set.
        int j2 = Unit.createUnit(byte0, short_0, 0, levelBlob[i], levelBlob[i + 1]);
        if(units[j2].facing != levelBlob[i + 2]) {
          units[j2].facing = levelBlob[i + 2];
          int k2 = units[j2].tileA;
          units[j2].tileA = units[j2].tileB;
          units[j2].tileB = k2;
        }
        units[j2].setX(x);
        units[j2].posY = j;
        units[j2].setAngle(k);
        paintActor(units[j2]);
        units[j2].active = true;
        units[j2].team = byte1;
        i += 3;
      }
    }
  }

  /**
   * Reads currentLevel and then eight int arrays back to back, 4 bytes per value, so packedData
   * must hold 4 * (1 + total array lengths) bytes. With ten entries per array that is 4 + 320 =
   * 324 bytes. The read order must match the order the data was written.
   */
  private void loadTables() {
    resetItems();
    int i = 0;
    currentLevel = readIntAt(packedData, i);
    i += 4;
    int j;
    for(j = 0; j < buildingIds.length; j++) {
      buildingIds[j] = readIntAt(packedData, i);
      i += 4;
    }
    for(j = 0; j < cellStatesB.length; j++) {
      cellStatesB[j] = readIntAt(packedData, i);
      i += 4;
    }
    for(j = 0; j < cellStatesC.length; j++) {
      cellStatesC[j] = readIntAt(packedData, i);
      i += 4;
    }
    for(j = 0; j < cellStatesD.length; j++) {
      cellStatesD[j] = readIntAt(packedData, i);
      i += 4;
    }
    for(j = 0; j < cellStatesE.length; j++) {
      cellStatesE[j] = readIntAt(packedData, i);
      i += 4;
    }
    for(j = 0; j < cellStatesF.length; j++) {
      cellStatesF[j] = readIntAt(packedData, i);
      i += 4;
    }
    for(j = 0; j < bonusCounts.length; j++) {
      bonusCounts[j] = readIntAt(packedData, i);
      i += 4;
    }
    for(j = 0; j < cellStatesH.length; j++) {
      cellStatesH[j] = readIntAt(packedData, i);
      i += 4;
    }
  }

  /**
   * Nothing runs while paused3 is set, and the countdown runs only while allowInput is false.
   */
  private void updateTimer() {
    if(paused3)
      return;
    if(!allowInput) {
      elapsed--;
      // elapsed drops by one per call, so after a reset to 500 the save fires on the 500th call.
      // It fires sooner when requestRedraw has set gameLoaded.
      if(gameLoaded || elapsed <= 0) {
        if(currentLevel > 1)
          debugMode = true;
        if(buildingIds[0] > 3) {
          // Setting aiPending first makes this simulateTurn call skip its event-draining block and
          // go straight to the per-difficulty save.
          aiPending = true;
          simulateTurn();
        }
        saveGame();
        gameLoaded = false;
        elapsed = 500;
      }
    }
  }

  private static void requestRedraw() {
    // Only sets the flag, which makes the next updateTimer call save at once, whatever elapsed
    // holds.
    gameLoaded = true;
  }

  public final void simulateTurn() {
    if(!aiPending) {
      if(lastState == 4)
        applyPendingAction();
      GameCanvas self = this;
      // Events are read at eventHead: eventArgs2 gives the event type and angleTable gives a unit
      // index, with -1 for none. Every event, including unknown types, is dequeued, so the loop
      // always advances.
      while(!isQueueEmpty2()) {
        switch(eventArgs2[eventHead]) {
          case 1:
            if((activeIndex = angleTable[eventHead]) != -1) {
              if(units[activeIndex].targetId == -1)
                removeActor(activeIndex);
              coins += 10;
            }
            break;
          case 2:
            // The reward comes from unitStats row targetIndex, column 1, not from the unit at
            // activeIndex.
            if((activeIndex = angleTable[eventHead]) != -1)
              coins += unitStats[targetIndex][1];
            break;
          case 4:
            Unit u2;
            if((activeIndex = angleTable[eventHead]) == -1 || (u2 = units[activeIndex]) == null)
              break;
            if(u2.kind == 12) {
              coins += 30;
              break;
            }
            if(u2.kind == 4)
              coins += 90;
            break;
          default:
            break;
        }
        self.dequeueEvent();
      }
      aiPending = false;
    }
    // Difficulty 1 builds every section and packs them directly. Levels 2..5 go through saveState
    // with their own number, and any other value saves nothing.
    if(difficulty == 1) {
      buildSaveState();
      packEntryData();
      buildUnitSaveData();
      packTableData();
      packBuffers();
      loadStageLayers(1);
    } else if(difficulty == 2) {
      saveState(2);
      loadStageLayers(2);
    } else if(difficulty == 3) {
      saveState(3);
      loadStageLayers(3);
    } else if(difficulty == 4) {
      saveState(4);
      loadStageLayers(4);
    } else if(difficulty == 5) {
      saveState(5);
      loadStageLayers(5);
    }
  }

  private void saveState(int difficulty) {
    // The parameter shadows the static difficulty field.
    int n = difficulty;
    // Three ints occupy bytes 9..20 of fontData.
    writeInt(fontData, 9, chargeCount);
    writeInt(fontData, 13, ammoCount);
    writeInt(fontData, 17, coins);
    // Each difficulty n writes its flag byte at 51 + n and its 8-byte timestamp at 73 + 8 * (n -
    // 2). For example, n = 4 puts the flag at 55 and the timestamp at 89..96, so the four slots
    // never overlap.
    if(n == 2) {
      writeByte(fontData, 53, debugMode ? (byte) 1 : (byte) 0);
      writeLong(fontData, 73, System.currentTimeMillis());
    } else if(n == 3) {
      writeByte(fontData, 54, debugMode ? (byte) 1 : (byte) 0);
      writeLong(fontData, 81, System.currentTimeMillis());
    } else if(n == 4) {
      writeByte(fontData, 55, debugMode ? (byte) 1 : (byte) 0);
      writeLong(fontData, 89, System.currentTimeMillis());
    } else if(n == 5) {
      writeByte(fontData, 56, debugMode ? (byte) 1 : (byte) 0);
      writeLong(fontData, 97, System.currentTimeMillis());
    }
    // After the header fields are written, the remaining sections are rebuilt and then joined by
    // packBuffers.
    packEntryData();
    buildUnitSaveData();
    packTableData();
    packBuffers();
  }

  // Concatenates all save sections into packedBuffer, growing it when needed.
  private static void packBuffers() {
    int length = headerBytes.length + nameSection.length + dataSection.length;
    // The total is the sum of all seven sections; for example, 10+20+30+5+5+40+10 gives 120 bytes.
    int i12 = length + (buildingFlags.length + decMark.length + fontBytes.length + markedD.length);
    // The buffer is only replaced when it is too small, so it can be longer than the current data.
    // In that case bytes past the joined sections are left over from an earlier, larger pack.
    if(packedBuffer == null || packedBuffer.length < i12)
      packedBuffer = new byte[i12];
    int i = 0;
    // The copy order here fixes the packed layout: header, names, data, building flags, then the
    // three trailing sections.
    System.arraycopy(headerBytes, 0, packedBuffer, i, headerBytes.length);
    i += headerBytes.length;
    System.arraycopy(nameSection, 0, packedBuffer, i, nameSection.length);
    i += nameSection.length;
    System.arraycopy(dataSection, 0, packedBuffer, i, dataSection.length);
    i += dataSection.length;
    System.arraycopy(buildingFlags, 0, packedBuffer, i, buildingFlags.length);
    i += buildingFlags.length;
    System.arraycopy(decMark, 0, packedBuffer, i, decMark.length);
    i += decMark.length;
    System.arraycopy(fontBytes, 0, packedBuffer, i, fontBytes.length);
    i += fontBytes.length;
    System.arraycopy(markedD, 0, packedBuffer, i, markedD.length);
  }
}
