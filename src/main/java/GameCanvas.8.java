/*
 * Drives pointer handling for a grid-based unit game on a MIDP Canvas, all through shared static
 * state. It lets the player grab, drag and drop a unit and then applies the drop outcome held in
 * hitCount. It scrolls the camera by direct drag, by a decaying fling or by a stepped scroll
 * toward a target. It also builds the context action menu for a focused unit. The pointer flags
 * (dragLeft, dragUp, menuOpen, advanceReady, dragRight) are read each frame by updateInput,
 * updateCamera and resolveTouchAction. The index fields activeUnitIndex, focusIndex3 and
 * attackTarget select slots of the units array. For the menu, initActionMenu must run before
 * resolveTouchAction or getHoveredTileIndex, and resetActionMenu releases the menu arrays again.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Half of these sizes is subtracted in startCameraScroll to turn a point into a camera
	 * top-left that centres it (160 and 120 with these values).
	 */
	private static int screenWidth = 320;
	private static int screenHeight = 240;
	static final int screenMode;
	static final int SCREEN_HEIGHT;

	private static int cursorY;
	private static boolean paused2;
	private static boolean paused3;
	private static Sprite hudSprite;
	private static boolean gameOver2;
	private static int frameCounter;
	/**
	 * Slots are looked up by activeUnitIndex, focusIndex3 and attackTarget; a dropped unit's slot
	 * is set to null for outcomes 2, 3 and 5, so readers null-check where they may meet a cleared
	 * slot.
	 */
	public static Unit[] units;
	private static boolean cursorVisible;
	private static boolean loading;
	private static int phase2;
	private static boolean active;
	private static byte[] saveData;
	private static byte[] buffer;

	private static int[] hpValues;
	private static int[] cellCosts2;
	private static int[] items13;
	private static boolean aiEnabled;
	private static boolean aiActive;
	private static int[] attackValues;
	private static Unit selectedUnit;
	private static int activeUnitIndex;
	private static int targetIndex;
	private static boolean busy;
	public static short[][] unitStats;
	public static short[][] unitStats2;
	public static short[][] blockMap;
	private static short[][] dialogTable;
	private static boolean attackReady;
	private static boolean inMenu;
	private static boolean inBattle2;
	private static boolean showHelp;
	private static boolean inBattle;
	private static boolean gameOver;
	/**
	 * Holds the outcome of a drop: 1 puts the unit back at (menuCount, hitCount2), 2 and 3 remove
	 * it with different follow-ups, and 5 attaches it to hoverUnit; it is reset to -1 once 2 or 3
	 * has been handled, so each outcome runs only once.
	 */
	private static int hitCount;
	private static boolean hasExtra;
	public static Menu audio;
	private static boolean buyEnabled;
	private static boolean buildingAttacked;
	private static boolean flagP;
	private static boolean flagQ;
	private static int actionTimer;
	private static Unit hoverUnit;
	/**
	 * Index of the kind-6 unit whose first part is shown at frame 1, or -1 when none is shown that
	 * way.
	 */
	private static int attackTarget;

	private static byte difficulty;
	private static int cameraY;
	private static int gridTop;
	private static int[] anchorPoints;
	private static int menuCount;
	private static int hitCount2;
	private static boolean dragStarted;
	private boolean hasFocus;
	private static int animStep;
	public static int cameraX2;
	public static int cameraY3;

	/**
	 * counterA/counterB hold the camera position when a stepped scroll starts,
	 * animTimer3/animFrame2 the clamped target, and counterE/counterF the per-step increment.
	 */
	private static int counterA;
	private static int counterB;
	private static int animTimer3;
	private static int animFrame2;
	private static int counterE;
	private static int counterF;
	/**
	 * accelX is the step count of a stepped scroll and is always at least 1, so the divisions that
	 * produce counterE and counterF never divide by zero.
	 */
	private static int accelX;
	private static int accelY;
	private static boolean flagZ;
	private static boolean cameraLocked;

	public static int focusIndex3;
	/**
	 * Menu entry ids, parallel to actionTypes and filled from it at the end of initActionMenu.
	 */
	private static int[] actionIds;

	private static int[] actionTypes;
	private static int actionCount;
	private static int bufferLimit;
	private static int cooldown;
	private static int actionCount2;
	private static int hoverIndex;
	private static int hoveredTile;
	private static boolean allowWait;
	private static boolean allowAttack;
	private static boolean allowSkill;
	private static boolean allowBuild;
	private static boolean allowCapture;
	private static boolean allowHeal;
	private static boolean allowRepair;
	private static boolean allowCharge;
	private static boolean allowSummon;
	private static boolean allowSpecial;

	/**
	 * dragLeft is tested where a press starts (it records dragStartX/dirtyFlag), dragUp while the
	 * pointer moves, and menuOpen where the press ends and a choice is committed.
	 */
	private static boolean dragLeft;
	private static boolean dragRight;
	private static boolean dragUp;
	private static boolean menuOpen;
	private static boolean advanceReady;
	private static int dragStartX;
	private static int dirtyFlag;
	private static int cursorX3;
	private static int cursorY3;
	/**
	 * dragDX and bonusTimer are the per-frame drag deltas applied to the camera; cacheSize and
	 * flickVelY are the fling velocities that decay in updateCamera.
	 */
	private static int dragDX;
	private static int bonusTimer;
	private static int cacheSize;
	private static int flickVelY;
	public static boolean debugMode2;
	private static int arrowCount;

	private static Unit[] enemies;
	public static int[] counters;
	public static boolean allowInput;
	private static byte gameState2;
	private static Menu[] bubbles;
	private static int bubbleCount;
	private static Menu player;
	private static String hintText;
	private static int bonusStage;
	private static byte cameraMode;
	private static byte animA;
	public static int difficulty3;
	public static int anchorX2;
	public static int anchorY2;
	private static int endX;
	private static int bottomY;

	public static int cursorX5;
	public static int cursorY5;
	public static int targetX;
	public static int targetY;
	public static int currentLevel;

	/**
	 * Runs once per frame and returns at once while paused3 is set. While a unit is held
	 * (hasFocus) the unit follows the pointer and is dropped and resolved; otherwise a press may
	 * grab the active unit.
	 */
	private void updateInput()
	{
		if(paused3)
		{
			return;
		}
		// While input is restricted, a press on a unit of kind 3 with subKind 4 or 5 is resolved
		// right away through queueAction and applyPendingAction, and the rest of the frame is
		// skipped.
		if(!allowInput && advanceReady)
		{
			int i3 = pickTarget();
			if(i3 > -1)
			{
				if(units[i3].kind==3&&(units[i3].subKind==4||units[i3].subKind==5))
				{
					drawUnitStatus(i3);
					int i2 = units[i3].startX;
					int i = units[i3].startY;
					queueAction(i2,i,3,i3);
					units[i3].setMode(1);
					setState(2);
					arrowCount = 2;
					applyPendingAction();

					return;
				}
			}
		}

		// hasFocus is set further down when a press lands on a grabbed unit, so this branch runs
		// only on later frames of that hold.
		if(hasFocus)
		{
			// The pointer's world position is cameraX2+cursorX3 and cameraY3+cursorY3; the offsets
			// below then shift the unit by half its footprint so it sits relative to the pointer
			// instead of hanging from its corner.
			if(dragUp || (dragStarted && dragRight))
			{
				dragStarted = true;
				computeSlopeDeltas(cameraX2+cursorX3,cameraY3+cursorY3);

				targetX += computeOffsetX(units[activeUnitIndex].moveRange);
				targetY += computeOffsetY(units[activeUnitIndex].attackRange);

				units[activeUnitIndex].setDragPosition(targetX,targetY);
				clampCamera();
			}
			// A release ends the hold, but the drop below still runs in the same frame when
			// advanceReady is also set.
			if(menuOpen)
			{
				hasFocus = false;
				dragStarted = false;
			}

			if(advanceReady)
			if(!isBlocked(units[activeUnitIndex].gridX,units[activeUnitIndex].gridY,units[activeUnitIndex].moveRange,units[activeUnitIndex].attackRange))
			{
				units[activeUnitIndex].drop();

				if(units[activeUnitIndex].kind==2)
				{
					selectedUnit = units[activeUnitIndex];
					units[activeUnitIndex].setReady(true);
					selectedUnit.setAnimation(selectedUnit.idleAnimation);
				}

				paintActor(units[activeUnitIndex]);
				units[activeUnitIndex].placed = true;
				playSound(26,1);
				if(units[activeUnitIndex].kind==1)
				{
					drawUnitParts(activeUnitIndex);
				}
				else if(units[activeUnitIndex].kind==6)
				{
					drawUnitBodies(activeUnitIndex);
				}
				else if(units[activeUnitIndex].kind==7)
				{
					drawUnitShadow(activeUnitIndex);
				}

				// Under restricted input, the first qualifying drop of each kind sets its one-shot
				// flag; the else-if chain means one drop sets at most one flag.
				if(!allowInput)
				if(!hasExtra&&(3==hitCount||2==hitCount))
				{
					if(units[activeUnitIndex].kind==2&&!buyEnabled)
					{
						buyEnabled = true;
					}
					else
					if(units[activeUnitIndex].kind==6&&!flagP)
					{
						flagP = true;
					}
					else
					if(units[activeUnitIndex].kind==7&&!flagQ)
					{
						flagQ = true;
					}
					else
					if(isSpecialType(units[activeUnitIndex].typeId)&&!buildingAttacked)
					{
						buildingAttacked = true;
					}
				}

				if(!allowInput)
				{
					setState(2);
				}
				// The removal and the reset of hitCount come before the kind checks, so the checks
				// below still read the unit through activeUnitIndex, whose slot is not cleared
				// here.
				if(3==hitCount)
				{
					removeEntry(getSelectedSlot());
					hitCount = -1;

					if(hasMappedCode(units[activeUnitIndex].typeId))
					{
						reindexUnit(activeUnitIndex);
					}
					else
					if(isSpecialType(units[activeUnitIndex].typeId))
					{
						resetUnitPosition(activeUnitIndex);
					}
					else
					if(hasReverseMapping(units[activeUnitIndex].typeId))
					{
						promoteUnit(units[activeUnitIndex].typeId);
					}

					// When input is open, this outcome also clears the hint bubble, sets
					// gameState2 to 17 and steps the stage and state forward before the kind
					// checks.
					if(allowInput)
					{
						hintText=null;
						bubbles[0]=null;
						bubbleCount=0;
						hasExtra=true;
						allowInput = true;
						gameState2 = 17;
						runStage();
						setState(9);
						finishDialog();
					}

					if(units[activeUnitIndex].kind==1)
					{
						if(isGameOver())
						{
							endGame(9);
						}
					}
					else
					if(units[activeUnitIndex].kind==7)
					{
						if(isGameOver())
						{
							endGame(10);
						}
					}
					else
					if(units[activeUnitIndex].kind==2)
					{
						if(isGameOver())
						{
							int index = findIndexInTableB(units[activeUnitIndex].typeId);
							releaseBit(index);
						}
					}
					else
					if(units[activeUnitIndex].kind==6)
					{
						if(isGameOver())
						{
							int index = findIndexInTableD(units[activeUnitIndex].typeId);
							releaseBitB(index);
						}
					}
				}
				else
				if(2==hitCount)
				{
					playSound(33,1);
					if(units[activeUnitIndex].kind==1)
					{
						int i = getTableValueC(units[activeUnitIndex].typeId,2);
						startMove(-(i),units[activeUnitIndex]);
						int SPAWN_UNIT = getTableValueC(units[activeUnitIndex].typeId,4);
						spawnTrail(SPAWN_UNIT, units[activeUnitIndex]);
						if(hasMappedCode(units[activeUnitIndex].typeId))
						{
							reindexUnit(activeUnitIndex);
						}
						else
						if(isSpecialType(units[activeUnitIndex].typeId))
						{
							resetUnitPosition(activeUnitIndex);
						}
						if(isGameOver())
						{
							endGame(9);
						}
					}
					else
					if(units[activeUnitIndex].kind==2)
					{
						// selectedUnit was set to this same unit when it was dropped, because it
						// is kind 2, so the lookup uses the dropped unit's typeId.
						int i = findIndexInTableB(selectedUnit.typeId);
						startMove(-unitStats2[i][2],units[activeUnitIndex]);
						int SPAWN_UNIT = unitStats2[i][6];
						spawnTrail(SPAWN_UNIT,units[activeUnitIndex]);

						if(isGameOver())
						{
							releaseBit(i);
						}
					}
					else
					if(units[activeUnitIndex].kind==6)
					{
						int i = findIndexInTableD(units[activeUnitIndex].typeId);

						startMove(-blockMap[i][2],units[activeUnitIndex]);
						int SPAWN_UNIT = blockMap[i][4];
						spawnTrail(SPAWN_UNIT,units[activeUnitIndex]);
						if(hasReverseMapping(units[activeUnitIndex].typeId))
						{
							promoteUnit(units[activeUnitIndex].typeId);
						}
						if(isGameOver())
						{
							releaseBitB(i);
						}
					}
					inBattle = false;
				}
			}
		}
		else
		if(!hasTarget())
		{
			if(dragLeft)
			if(units[activeUnitIndex] != null)
			if(units[activeUnitIndex].isGrabbed())
			{
				dragStarted = false;
				hasFocus = true;
			}

			// While the active unit is not grabbed it is moved to the pointer's world position
			// every frame.
			if(advanceReady)
			{
				if(!units[activeUnitIndex].isGrabbed())
				{
					int i=cameraX2+cursorX3,j=cameraY3+cursorY3;
					units[activeUnitIndex].moveTo(i,j);
				}
			}
			if(dragUp)
			{
				inMenu = true;
				updateTurnFlags();
			}
		}
		// Kind-2 units keep their effect updated every frame while outcome 2 or 3 is pending.
		if(2==hitCount||3==hitCount)
		if(units[activeUnitIndex]!=null&&units[activeUnitIndex].kind==2)
		{
			units[activeUnitIndex].updateEffect();
		}

		// offset of the hint bubble from the pointer
		int SELECT_LEFT = 10,SELECT_UP = 20;
		// The bubble sits in screen coordinates 10 left and 20 above the pointer; with cursorX5
		// 200 and cameraX2 50 it is drawn at x 140.
		if(allowInput)
		{
			if(bubbles[0]!=null&&units[activeUnitIndex] != null)
			if(bonusStage==1)
			{
					units[activeUnitIndex].updatePosition();
					bubbles[0].setPosition(cursorX5-cameraX2-SELECT_LEFT, cursorY5-cameraY3-SELECT_UP);
			}
		}
	}
	/**
	 * Returns -(ceil(range/2) - 3) for non-negative ranges; 5 gives 3-3 = 0, and 4 gives 2-3 = -1,
	 * which is returned as 1.
	 */
	private static int computeOffsetX(int movementRange)
	{
		int dx=(movementRange/2);
		if(movementRange % 2 !=0)
			dx++;
		dx-=3;
		dx=-dx;
		return dx;
	}
	/**
	 * Returns -(ceil(range/2) + 2) for non-negative ranges; 3 gives 2+2 = 4, returned as -4.
	 */
	private static int computeOffsetY(int attackRange)
	{
		int dy=attackRange/2;
		if(attackRange % 2 !=0)
			dy++;
		dy+=2;
		dy=-dy;
		return dy;
	}
	/**
	 * Applies the stored drop outcome to the unit at activeUnitIndex and does nothing when that
	 * index is negative.
	 */
	private static void applyPendingAction()
	{
		if(activeUnitIndex<0)return;

		if(units[activeUnitIndex] != null)
		if(units[activeUnitIndex].kind==2)
		{
			units[activeUnitIndex].setReady(true);
		}

		if(3==hitCount)
		{
			units[activeUnitIndex] = null;
			hitCount = -1;
		}
		else
		if(2==hitCount)
		{
			units[activeUnitIndex] = null;
			hitCount = -1;
		}
		else
		if(1==hitCount)
		{
			// Outcome 1 puts the unit back at the saved position; the redraw that follows picks a
			// draw routine by the kind of the unit at focusIndex3.
			units[activeUnitIndex].setPosition(menuCount,hitCount2);
			units[activeUnitIndex].drop();
			units[activeUnitIndex].placed = true;

			if(units[focusIndex3].kind==1)
			{
				drawUnitParts(focusIndex3);
			}
			else
			if(units[focusIndex3].kind==6)
			{
				drawUnitBodies(focusIndex3);
			}
			else
			if(units[focusIndex3].kind==7)
			{
				drawUnitShadow(focusIndex3);
			}
		}
		else
		if(5==hitCount)
		{
			// The unit is attached to hoverUnit before it is detached and its slot cleared, so the
			// reference is still valid during the attach.
			hoverUnit.attach(units[activeUnitIndex]);

			units[activeUnitIndex].detach();
			units[activeUnitIndex] = null;
		}
	}
	private static void unlockCamera()
	{
		cameraLocked = false;
	}
	/**
	 * Snaps the camera at once so the point read from cursorX5/cursorY5, after
	 * unit.updatePosition(), sits at Screen.centerX/centerY, then clamps it to the map bounds.
	 */
	private static void centerOnUnit(Unit unit)
	{
		if (cameraLocked)
		{
			return;
		}

		unit.updatePosition();

		int x=cursorX5;
		int y=cursorY5;

		if(!cameraLocked)
		{
			cameraX2=x-Screen.centerX;
			cameraY3=y-Screen.centerY;

			clampCamera2();
		}
	}

	private static void centerCameraAbovePointer(Unit unit, int x, int y)
	{
		if (cameraLocked)
		{
			return;
		}

		unit.updatePosition();

		// Scrolls so the point 26 pixels above the read position ends up centred.
		startCameraScroll(cursorX5,cursorY5-26);
	}

	private static void centerCameraOnPointer(Unit unit)
	{
		if (cameraLocked)
		{
			return;
		}

		unit.updatePosition();
		startCameraScroll(cursorX5,cursorY5);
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

		counterA = cameraX2;
		counterB = cameraY3;
		animTimer3=x-(screenWidth>>1);
		animFrame2=y-(screenHeight>>1);
		if(animTimer3 < 0) animTimer3 = 0;
		if(animFrame2 < 0) animFrame2 = 0;

		if(animTimer3 >= endX+cursorY-screenMode) animTimer3 = endX+cursorY-screenMode;
		if(animFrame2 >= bottomY+cursorY-SCREEN_HEIGHT) animFrame2 = bottomY+cursorY-SCREEN_HEIGHT;

		int stepX = (animTimer3-counterA)/10;
		int stepY = (animFrame2-counterB)/10;
		if(stepX < 0) stepX = -stepX;
		if(stepY < 0) stepY = -stepY;
		accelY = 1;
		accelX = stepX > stepY ? stepX : stepY;
		if(accelX <= 0) accelX = 1;
		counterE = (animTimer3-counterA)/accelX;
		counterF = (animFrame2-counterB)/accelX;
		flagZ = true;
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
		counterA = cameraX2;
		counterB = cameraY3;
		animTimer3=x;
		animFrame2=y;

		if(animTimer3 < 0) animTimer3 = 0;
		if(animFrame2 < 0) animFrame2 = 0;
		if(animTimer3 >= endX+cursorY-screenMode) animTimer3 = endX+cursorY-screenMode;
		if(animFrame2 >= bottomY+cursorY-SCREEN_HEIGHT) animFrame2 = bottomY+cursorY-SCREEN_HEIGHT;

		int stepX = (animTimer3-counterA)/10;
		int stepY = (animFrame2-counterB)/10;
		if(stepX < 0) stepX = -stepX;
		if(stepY < 0) stepY = -stepY;
		accelY = 1;
		accelX = stepX > stepY ? stepX : stepY;
		if(accelX <= 0) accelX = 1;
		counterE = (animTimer3-counterA)/accelX;
		counterF = (animFrame2-counterB)/accelX;
		flagZ = true;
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
			showHelp = false;
			inBattle2 = false;
			return;
		}

		if(dragUp)
		{
			int dx = dragDX;
			int dy = bonusTimer;
			if(dx>16)dx=16;
			else if(dx<-16)dx=-16;
			if(dy>16)dy=16;
			else if(dy<-16)dy=-16;
			cameraX2 = cameraX2-dx;
			cameraY3 = cameraY3-dy;
			clampCamera2();
		}
		else
		if(showHelp)
		{
			if(cacheSize == 0 && flickVelY==0){
				showHelp=false;
				inBattle2 = false;
				return;
			}
			// Each frame a fling velocity moves 110 toward zero, and the camera moves by
			// (old+new)*55/2000. Example: 1000 becomes 890, giving 51, which the loop below cuts
			// by 10% at a time to 15.
			int timeStampS=cacheSize;
			int timeStampS2=flickVelY;

			// fling velocity decays towards zero
			if(cacheSize>0)cacheSize-=110;
			else if(cacheSize<0)cacheSize+=110;
			if(flickVelY>0)flickVelY-=110;
			else if(flickVelY<0)flickVelY+=110;

			// A velocity that reached or crossed zero is pinned at 0, so the decay never flips its
			// sign.
			if((timeStampS>=0&&cacheSize<=0)||(timeStampS<=0&&cacheSize>=0))
				cacheSize=0;

			if((timeStampS2>=0&&flickVelY<=0)||(timeStampS2<=0&&flickVelY>=0))
				flickVelY=0;
			if(showHelp)
			{
				timeStampS+=cacheSize;
				timeStampS2+=flickVelY;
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
				cameraX2 = cameraX2-timeStampS;
				cameraY3 = cameraY3-timeStampS2;

				// The camera stays 120 pixels outside the anchor and end area, limited by cameraY
				// and gridTop. Hitting a bound zeroes that axis's velocity, so the fling ends at
				// the edge.
				int mrggx = anchorX2-120 > 0 ? anchorX2-120 : 0;
				int mrggw2 = (endX+120 < cameraY ? endX+120 : cameraY) - screenMode;
				int mrggy = (anchorY2-(bottomY-anchorY2))-120;
				if(mrggy<0) mrggy = 0;
				int mrggh2 = (bottomY+120 < gridTop ? bottomY+120 : gridTop) - SCREEN_HEIGHT;

				if(cameraX2<=mrggx)
				{
					cameraX2=mrggx;
					cacheSize = 0;
				}
				if(cameraX2>=mrggw2)
				{
					cameraX2=mrggw2;
					cacheSize = 0;
				}

				if(cameraY3<=mrggy)
				{
					cameraY3=mrggy;
					flickVelY=0;
				}
				if(cameraY3>=mrggh2)
				{
					cameraY3=mrggh2;
					flickVelY=0;
				}
			}
			if(cacheSize==0&&flickVelY==0)
			{
				inBattle2 = false;
				showHelp = false;
			}
		}
	}
	/**
	 * Applies the same bounds as the fling without touching velocities; the maximum is checked
	 * last, so it wins when the bounds cross.
	 */
	private static void clampCamera2()
	{
		int mrggx = anchorX2-120 > 0 ? anchorX2-120 : 0;
		int mrggw2 = (endX+120 < cameraY ? endX+120 : cameraY) - screenMode;
		int mrggy = (anchorY2-(bottomY-anchorY2))-120;
		if(mrggy<0) mrggy = 0;
		int mrggh2 = (bottomY+120 < gridTop ? bottomY+120 : gridTop) - SCREEN_HEIGHT;

		if(cameraX2<=mrggx)
		{
			cameraX2=mrggx;
		}
		if(cameraX2>=mrggw2)
		{
			cameraX2=mrggw2;
		}

		if(cameraY3<=mrggy)
		{
			cameraY3=mrggy;
		}
		if(cameraY3>=mrggh2)
		{
			cameraY3=mrggh2;
		}
	}
	/**
	 * Builds the action list for the unit at index. Every allow flag starts true, is narrowed by
	 * the unit's menu type, and then actions are added by typeId into the 8-slot arrays. A menu
	 * type of 0 leaves no menu and clears busy.
	 */
	private static void initActionMenu(int index)
	{
		actionCount2 = -1;
		hoverIndex = -1;
		hoveredTile = -1;
		actionIds = new int[8];
		actionTypes = new int[8];

		focusIndex3 = index;

		bufferLimit = 6;
		cooldown = 6;
		actionCount = 0;

		if(units[focusIndex3].getMenuType()==0)
		{
			busy = false;
			return;
		}

		byte BUFF_INDEX = units[focusIndex3].getMenuType();
		allowWait=true;
		allowAttack=true;
		allowSkill=true;
		allowBuild=true;
		allowCapture=true;
		allowHeal = true;
		allowRepair = true;
		allowCharge = true;
		allowSummon = true;
		allowSpecial = true;

		// Menu types 5, 7 and 8 clear the touch flags and then re-enable only their single action.
		switch(BUFF_INDEX)
		{
			case 2:
			case 3:
			allowWait = false;
			allowAttack = false;
			break;
			case 4:
			allowWait=false;
			allowAttack=false;
			allowCapture=false;
			break;
			case 5:
			{
				clearTouchFlags();
				allowCharge=true;
			}
			break;
			case 6:
			allowWait=false;
			break;
			case 7:
			{
				clearTouchFlags();
				allowSkill=true;
			}
			break;
			case 8:
			{
				clearTouchFlags();
				allowRepair=true;
			}
			break;
		}

		if(difficulty3!=1)
		{
			allowWait=false;
		}

		// allowCapture is set only from this test, replacing whatever the menu-type switch set: a
		// kind-2 unit at difficulty3 1 with flag bit 2 clear.
		allowCapture=(units[focusIndex3].kind==2&&difficulty3==1
				&&(units[focusIndex3].flags&2)==0);

		if(units[focusIndex3].kind!=7)
		switch(units[focusIndex3].typeId)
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
				hoverUnit = units[focusIndex3];
				// A buildable unit offers build (8) until it is built, and repair (11) from then
				// on.
				if(hoverUnit.canBuild()&&!hoverUnit.isBuilt())
				if(allowBuild)
				{
					actionTypes[actionCount++]=8;
				}
				if(hoverUnit.isBuilt())
				if(allowRepair)
				{
					actionTypes[actionCount++]=11;
				}
			break;
			case 12:
			// On these two level and difficulty3 pairs, typeId 12 returns with no actions and busy
			// cleared; otherwise it shares case 4's list.
			if (currentLevel == 8 && difficulty3 == 3)
			{
				busy = false;
				return;
			}
			if (currentLevel == 30 && difficulty3 == 2)
			{
				busy = false;
				return;
			}
			// falls through
			case 4:
				if(units[focusIndex3].isMounted())
				{
					if(allowWait)
					actionTypes[actionCount++]=0;
					if(allowSpecial)
					actionTypes[actionCount++]=14;
					if(allowAttack)
					actionTypes[actionCount++]=3;
				}
				else
				{
					if(allowWait)
					actionTypes[actionCount++]=0;
					if(units[focusIndex3].attackTargetId==-1)
					{
						if(allowAttack)
						actionTypes[actionCount++]=3;
					}
					selectedUnit = units[focusIndex3];
					// Charge (12) needs rank 3 or higher and an existing kind-1 unit whose typeId
					// equals mapCategory's result; a result of -1 rules charge out.
					if(selectedUnit.rank>=3)
					{
						boolean hasUnitType=false;
						int i = selectedUnit.typeId;
						i = mapCategory(i);
						if(i!=-1)
						{
							if(units != null)
							{
								for(int k=0;k<units.length;k++)
								{
									if(units[k] != null)
									if(units[k].kind==1)
									if(units[k].typeId==i)
									{
										hasUnitType = true;
										break;
									}
								}
							}
						}

						if(hasUnitType)
						if(allowCharge)
						{
							actionTypes[actionCount++]=12;
						}
					}
					if(selectedUnit.skillCount != 0)
					{
						if(allowSkill)
						actionTypes[actionCount++]=4;
					}
					if(allowCapture)
					actionTypes[actionCount++]=9;

					if(units[focusIndex3].modelId==86)
					actionTypes[actionCount++]=11;
				}
			break;
			case 15:
			case 16:
			case 19:
			case 20:
			case 25:
			{
				Unit unit = units[focusIndex3];
				if(allowWait)
				actionTypes[actionCount++]=0;
				if(units[focusIndex3].attackTargetId==-1)
				{
					if(allowAttack)
					actionTypes[actionCount++]=3;
				}
				// Repair is offered for status 3 to 5. Heal is offered for status 2, or for status
				// 1 with statusFlag, except status 1 on level 14 with difficulty3 5.
				if(unit.status>=3&&unit.status<=5)
				{
					if(allowRepair)
					actionTypes[actionCount++]=11;
				}
				if(((unit.status==1&&unit.statusFlag)||(unit.status==2)))
					if((currentLevel!=14||difficulty3!=5)||unit.status != 1)
					{
						if(allowHeal)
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
		if(units[focusIndex3].kind==6 && actionCount>0 )
		{
			units[focusIndex3].parts[0].setFrame(1);
			drawUnitBodies(focusIndex3);
			if(focusIndex3!=-1&&attackTarget!=-1&&focusIndex3!=attackTarget&&units[attackTarget]!=null)
			{
				units[attackTarget].parts[0].setFrame(0);
				drawUnitBodies(attackTarget);
			}
			attackTarget = focusIndex3;
		}
		// map action types to menu entries
		for(int i=0;i<actionCount;i++)
		{
			if(actionTypes[i]==0)
				actionIds[i]=0;
			else
			if(actionTypes[i]==3)
				actionIds[i]=1;
			else
			if(actionTypes[i]==4)
				actionIds[i]=3;
			else
			if(actionTypes[i]==5)
				actionIds[i]=5;
			else
			if(actionTypes[i]==9)
				actionIds[i]=9;
			else
			if(actionTypes[i]==8)
				actionIds[i]=8;
			else
			if(actionTypes[i]==10)
				actionIds[i]=10;
			else
			if(actionTypes[i]==11)
				actionIds[i]=4;
			else
			if(actionTypes[i]==12)
				actionIds[i]=11;
			else
			if(actionTypes[i]==13)
				actionIds[i]=12;
			else
			if(actionTypes[i]==14)
				actionIds[i]=14;
			else
			if(actionTypes[i]==15)
				actionIds[i]=6;
		}
	}
	/**
	 * A selection counts only when the press starts and ends on the same entry. The press stores
	 * the entry in actionCount2, the drag tracks hoverIndex, and the release commits it to
	 * hoveredTile or sets -1.
	 */
	private static void resolveTouchAction()
	{
		if(units[focusIndex3].getMenuType()==0)return;
		if(dragLeft)
		{
			actionCount2 = findUnitAt2(dragStartX,dirtyFlag);
			hoverIndex = actionCount2;
		}
		if(dragUp)
			hoverIndex = findUnitAt2(cursorX3,cursorY3);
		if(menuOpen)
		{
			if (hoverIndex == actionCount2)
			{
				// A failure while playing the sound is caught and printed, so it cannot stop the
				// selection from being recorded.
				try
				{
				if(hoverIndex != -1)
				{
					if(units[focusIndex3].typeId==12&&units[focusIndex3].modelId!=39)
					{
						playSound(13, 1);
					}
					else
					if(units[focusIndex3].typeId==4)
					{
						playSound(15, 1);
					}
					else
					if(units[focusIndex3].typeId==12&&units[focusIndex3].modelId==39)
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

				hoveredTile = actionCount2;
			}
			else
				hoveredTile = -1;
			actionCount2 = -1;
		}
	}
	private static int getHoveredTileIndex()
	{
		// Returns -1 unless busy is set and bufferLimit is 33; this includes right after
		// initActionMenu (6) and resetActionMenu (0).
		if(busy&&bufferLimit==33)
		{
			return hoveredTile;
		}
		return -1;
	}
	/**
	 * Clears all menu indices, puts a kind-2 focused unit back to animation 2 and unmarks
	 * attackTarget. actionIds and actionTypes become null, so initActionMenu must run before they
	 * are used again.
	 */
	private static void resetActionMenu()
	{
		bufferLimit = 0;
		cooldown = 0;
		hoveredTile = -1;
		hoverIndex = -1;
		actionCount2 = -1;

		if(units[focusIndex3]!=null&&units[focusIndex3].kind==2)
		{
			selectedUnit = units[focusIndex3];
			selectedUnit.setAnimation(2);
		}
		busy = false;

		actionIds = null;
		actionTypes = null;
		if(attackTarget!=-1&&units[attackTarget]!=null)
		{
			units[attackTarget].parts[0].setFrame(0);
			drawUnitBodies(attackTarget);
			attackTarget=-1;
		}
	}
}
