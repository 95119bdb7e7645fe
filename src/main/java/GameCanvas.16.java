/*
 * Keeps the game's state in static fields of a canvas and provides helpers that queue text
 * messages, count and rerank units of one type, and restore progress from a save buffer. Each
 * message is two text lookups handed, with a numeric kind, to enqueueMessage. Building types and
 * positions map to each other through getNukePos and getNukeBuild, which are inverse switches over
 * types 41, 43, 44 and 47. Loading a slot reads its timestamp, resets and prepares the level,
 * parses the entry table and then cuts blockData into sections, so the block arrays must already
 * exist with their final lengths before splitBlocks runs.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
     static final int BASE_MODE;
     private static int displayMode;
     private static boolean paused3;
     private static Scene currentScene;
     private static boolean needsRepaint;
     /**
      * Unit slots where null marks an empty slot; every loop here skips nulls. moveUnits walks
      * only the first 160 entries, while the other loops use units.length.
      */
     public static Unit[] units;
     private static String statusText;
     private static byte[] mapData;
     private static int[] mapValues;
     private static boolean loaded;
     /**
      * Rows are indexed by findIndexInTableB of a unit type; sendCityMess2 multiplies column 4 by
      * the unit's level to get a price.
      */
     public static short[][] unitStats2;
     private static short[][] buildingStats;
     private static boolean menuOpen;
     private static boolean hudVisible;
     private static boolean cursorVisible;
     private static boolean scrolling;
     private static boolean selecting;
     private static boolean confirming;
     private static int[] layerOffsets;
     private static boolean hasSavedPoint;
     public static GameMap gameMap;
     private static boolean soundOn;
     private static boolean musicOn;
     private static boolean vibrateOn;
     private static boolean hintsOn;
     private static boolean autoSaveOn;
     private static int foodAmount;
     private static int goldAmount;
     private static int[] scoreTable;
     public static int frameCount;
     private static int viewX;
     private static int viewY;
     private static int viewW;
     private static int viewH;
     private static int cursorX;
     private static int cursorY;
     private static int cursorFrame;
     private static int[] pathX;
     private static int[] pathY;
     private static int scrollX;
     private static int scrollY;
     private static int targetX;
     private static int targetY;
     private static long lastTick;
     private static int playerLevel;
     private static int experience;
     private static int moveCount;
     private static int turnNumber;
     private static int stepCount;
     private static int levelLimit;
     private static int[] counters;
     public static boolean tutorialMode;
     private static int savedPointX;
     private static int savedPointY;
     /**
      * Shared builder: sendStringBufferMessage appends a closing text, sends the whole content and
      * then empties it, so callers fill it just before that call.
      */
     private static StringBuffer stringBuffer;
     /**
      * Save header read at fixed offsets: the stamp at 0, one-byte flags counted as set only when
      * equal to 1, ints from offset 9, slot presence bytes at 53 to 56 and slot timestamps at 73,
      * 81, 89 and 97.
      */
     private static byte[] saveData;
     /**
      * Holds a short total length at offset 0, a flag count byte at offset 2 and then 12-byte
      * records starting at offset 3.
      */
     private static byte[] entryData;
     /**
      * Holds the terrain, unit, building, player, AI, event and extra sections back to back in
      * that order.
      */
     private static byte[] blockData;
     private static long saveStamp;
     private static boolean chapter2Unlocked;
     private static boolean chapter3Unlocked;
     private static boolean chapter4Unlocked;
     private static boolean chapter5Unlocked;
     private static int statPlayed;
     private static int statWon;
     private static int statLost;
     private static int statScore;
     private static int flagCount;
     private static int flagStep;
     /**
      * Number of bytes needed to hold flagCount bits, rounded up.
      */
     private static int flagBytes;
     private static byte[] terrainBlock;
     private static byte[] unitBlock;
     private static byte[] buildingBlock;
     private static byte[] playerBlock;
     private static byte[] aiBlock;
     private static byte[] eventBlock;
     private static byte[] extraBlock;
     static GameCanvas gc;
     private static Hashtable tempData;

      private static final byte PUSH_MESSAGE_TYPE=7;

      /**
       * Cases 0 to 2 send nothing; every other listed case sends a kind-7 message built from its
       * own pair of text entries. Values with no case, such as 9, 16 to 18, 31, anything above 34
       * or any negative value, all fall to the default pair.
       */
      private static void showMe(final int morning)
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

     private static void sendStringBufferMessage()
   {
      stringBuffer.append(lookupText(4100,4));
      enqueueMessage((byte)8,lookupText(2090,2),stringBuffer.toString());
      stringBuffer.delete(0,stringBuffer.length());
      
   }

     /**
      * Sends a kind-11 message from a fixed pair of text entries; it takes no input.
      */
     private static void setMsgByPos()
   {
      final byte PUSH_MESSAGE_TYPE=11;

      final String dialog3=lookupText(2079,2);

      final String message3=lookupText(2080,2);
      enqueueMessage(PUSH_MESSAGE_TYPE,dialog3,message3);
      
   }

     /**
      * Sends a kind-1 message from a fixed pair of text entries.
      */
     private static void sendCityMess()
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
     private static void sendCityMess2(Unit unit)
   {
      final byte PUSH_MESSAGE_TYPE=3;

      final String startPoint=lookupText(findIndexInTableB(unit.type)+1060,1);
      final String lbName=lookupText(2076,2);
      final String upgradetext=formatString(lbName,startPoint);
      int repairPrice=unitStats2[findIndexInTableB(unit.type)][4]*unit.getLevel();
      // A maxed unit always shows 5, whatever its stats and level.
      if(unit.isMaxed())
      {
         repairPrice=5;
      }
      final String message=replaceMarker(upgradetext,"XXX",repairPrice);
      enqueueMessage(PUSH_MESSAGE_TYPE,lookupText(2091,2),message);
      
   }

      /**
       * Sends a kind-2 message whose body is one template filled with a second text entry.
       */
      private static void sendCityMess3()
   {
      final byte PUSH_MESSAGE_TYPE=2;
      final String continueMessage=formatString(lookupText(2077,2),lookupText(1091,1));
      enqueueMessage(PUSH_MESSAGE_TYPE,lookupText(2091,2),continueMessage);
      
   }

     /**
      * Does nothing while paused3 is set; otherwise calls refresh on every filled slot among the
      * first 160.
      */
     private static void moveUnits()
   {
      if(paused3)
      {
         return;
      }
      for(int i=0;i<160;i++)
      {
         if(units[i]!=null)
         {
            units[i].refresh();
            
         }
      }
      
   }

     /**
      * Maps 4 to 7 and 12 to 3, and every other input to -1; the two non-negative results are
      * exactly the values checkBuilding accepts.
      */
     private static int getModelIndex(int i)
   {
      int ret=-1;
      if(i==4){
         ret=7;
      }else if(i==12){
         ret=3;
      }
      
      return ret;
   }
   public static boolean checkBuilding(int buildType)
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
    * True only for types 41, 43, 44 and 47, the ones getNukePos maps to a position.
    */
   public static boolean isHasIcon(int type)
   {
      int flag=getNukePos(type);
      if(flag!=-1)
      {
         return true;
      }
      return false;
   }

   /**
    * True only for positions 15, 16, 19 and 20, the ones getNukeBuild maps back to a type.
    */
   private static boolean isNuke(int type)
   {
      int nuke=getNukeBuild(type);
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

   private static int getNukePos(int type)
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

   private static int getNukeBuild(int pos)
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
   private static int getBuildCnt(int type)
   {
      int cnt=0;
      {
         for(int i=0;i<units.length;i++)
         {
            if(units[i]!=null)
            {
               if(units[i].type==type)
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
   private static void upgradeBd(int pos)
   {
      int temp1=getNukeBuild(pos);
      // getNukeBuild returns -1 for unknown positions, which ends the search here.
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
            if(units[i].type==type&&!units[i].isIdle())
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
    * Mirrors upgradeBd: among unlocked units of the mapped type it picks the highest rank,
    * earliest slot on a tie, and demotes it when the index is above zero.
    */
   private static void downgradeB(int pos)
   {
      int temp1=getNukeBuild(pos);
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
            if(units[i].type==type&&!units[i].isLocked())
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
      int buildCount=getBuildCnt(units[bNum].type);
      units[bNum].setRank(buildCount-1);
      type=getNukePos(units[bNum].type);
      if(type>0)
      {
         int nukeCount=getBuildCnt(type);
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
      int buildCount=getBuildCnt(units[bNum].type);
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
         if(units[i]!=null&&units[i].type==units[bNum].type&&units[i].getRank()>level)
         {
            units[i].setRank(units[i].getRank()-1);
            if(!units[i].isIdle())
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
      // slot other than 2 to 5 keeps the previous saveStamp.
      if(slot==2)
      {
         saveStamp=readLong(saveData,73);
      }
      else if(slot==3)
      {
         saveStamp=readLong(saveData,81);
      }
      else if(slot==4)
      {
         saveStamp=readLong(saveData,89);
      }
      else if(slot==5)
      {
         saveStamp=readLong(saveData,97);
      }
      // Reset and preparation come first, then the entry table and finally the block sections.
      resetGame();
      prepareLevel();
      loadEntries();
      splitBlocks();
   }

   /**
    * A unit with status 3 is finished, one with status 8 is skipped, and every other status is
    * updated.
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
            if(units[i].status==3)
            {
               finishUnit(i);
            }
            else if(units[i].status!=8)
            {
               updateUnit(i);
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
      if(index!=-1&&saveData!=null&&index<saveData.length)
      {
         return saveData[index]==1;
      }
      return false;
   }

   // Restores progress fields from the fixed offsets of the save header.
   private static void readSaveHeader()
   {
      if(saveData!=null&&saveData.length>=1)
      {
         saveStamp=readLong(saveData,0);
         tutorialMode=saveData[8]==1;
         turnNumber=readInt(saveData,17);
         playerLevel=readInt(saveData,9);
         experience=readInt(saveData,13);
         goldAmount=readInt(saveData,21);
         foodAmount=readInt(saveData,25);
         // The limit is derived from playerLevel, so it has to follow the line that reads the
         // level.
         levelLimit=computeLimit(playerLevel);
         // The step and move counters are not saved; they always restart at zero.
         stepCount=0;
         moveCount=0;
         soundOn=saveData[44]==1;
         musicOn=saveData[47]==1;
         autoSaveOn=saveData[48]==1;
         vibrateOn=saveData[45]==1;
         hintsOn=saveData[46]==1;
         hasSavedPoint=saveData[35]==1;
         // The coordinates are read only when the flag is set; otherwise savedPointX and
         // savedPointY keep their previous values.
         if(hasSavedPoint)
         {
            savedPointX=readInt(saveData,36);
            savedPointY=readInt(saveData,40);
         }
         chapter2Unlocked=saveData[49]==1;
         chapter3Unlocked=saveData[50]==1;
         chapter4Unlocked=saveData[51]==1;
         chapter5Unlocked=saveData[52]==1;
         statPlayed=readInt(saveData,57);
         statWon=readInt(saveData,61);
         statLost=readInt(saveData,65);
         statScore=readInt(saveData,69);
      }
   }

   // Cuts the packed block data into its consecutive sections.
   private static void splitBlocks()
   {
      // Each copy starts where the previous section ended, so blockData must hold at least the sum
      // of all seven lengths or the copy throws.
      System.arraycopy(blockData,0,terrainBlock,0,terrainBlock.length);
      int offset=0+terrainBlock.length;
      System.arraycopy(blockData,offset,unitBlock,0,unitBlock.length);
      offset+=unitBlock.length;
      System.arraycopy(blockData,offset,buildingBlock,0,buildingBlock.length);
      offset+=buildingBlock.length;
      System.arraycopy(blockData,offset,playerBlock,0,playerBlock.length);
      offset+=playerBlock.length;
      System.arraycopy(blockData,offset,aiBlock,0,aiBlock.length);
      offset+=aiBlock.length;
      System.arraycopy(blockData,offset,eventBlock,0,eventBlock.length);
      offset+=eventBlock.length;
      System.arraycopy(blockData,offset,extraBlock,0,extraBlock.length);
   }

   // Reads the flag count, then one 12-byte record per entry.
   private static void loadEntries()
   {
      short length=readShort(entryData,0);
      byte count=entryData[2];
      // A negative count byte leaves flagCount, flagStep and flagBytes as they were.
      if(count>=0)
      {
         flagCount=count;
         flagStep=1;
         flagBytes=flagCount/8;
         // Rounds the byte count up: 13 flags give 13/8 = 1 plus one more byte for the remaining
         // 5, so 2 bytes.
         if(flagCount%8>0)
         {
            flagBytes++;
         }
      }
      // Records start at offsets 3, 15, 27 and so on while below the stored length; each record
      // passes bytes 0, 1 and 3 and ints at 4 and 8 to addEntry, and byte 2 is never read.
      for(int pos=3;pos<length;pos+=12)
      {
         byte first=entryData[pos];
         byte second=entryData[pos+1];
         addEntry(first,second,entryData[pos+3],readInt(entryData,pos+4),readInt(entryData,pos+8));
      }
   }
}
