/*
 * Turns input flags and a pending action code into game-state changes for a canvas that keeps all
 * of its game data in static fields. processState and processSubState read chosenAction, the
 * player unit in units[0], changedB and arrowCount, then call setState, the scroll and menu
 * helpers, or queue a text message. updateTurnFlags chains the drag and menu flags into inMenu,
 * inBattle2 and inBattle, and moves the camera while inBattle2 holds. The pointer set by
 * setPointer reaches the menu only through updateMenu, which makes it camera-relative, and only
 * while flagM is true.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	static final int buildVersion;
	public static Graphics graphics = null;
	public static int buttonState2;
	public static boolean autoEndTurn;
	private static byte gameState2;
	private static int phase;
	public static int difficulty3;
	public static int selectedIndex;
	private static int hoverIndex2;
	public static int[] cellStatesC;
	/**
	 * Rows are indexed by building slot, the same index as selectedIndex. Column 27 is the
	 * threshold that cellStatesC is compared against, and columns 61 and 21 are compared with
	 * fixed values or with difficulty3.
	 */
	private static short[][] unitStats3;
	private static short[][] cityStats;
	public static int focusIndex3;
	public static int cameraX2;
	public static int cameraY3;
	public static Unit[] units;
	private static int counterA;
	private static int counterB;
	private static int pointerY;
	private static int phase3;
	/**
	 * A value of -1 or 0 means no pending action. processState resets 0 to -1, but after a handled
	 * action it mostly leaves the value in place.
	 */
	private static int chosenAction;
	private static int cursorX3;
	private static int cursorY3;
	private static int actionCount2;
	/**
	 * Holds the last accepted action code. Action 9 is allowed when this is from 2 to 7, and
	 * action 10 sets it back to -1.
	 */
	private static int arrowCount;
	private static int cameraY2;
	private static int bitStep;
	private static boolean menuLevel;
	private static boolean paused3;
	private static boolean cursorVisible;
	private static boolean gameOver2;
	private static boolean active;
	private static boolean showHelp;
	private static boolean centerOnStart;
	private static boolean loading;
	private static boolean busy;
	private static boolean dirty;
	private static boolean inMenu;
	private static boolean inBattle2;
	private static boolean inBattle;
	private static boolean advanceReady;
	private static boolean attackReady;
	private boolean needsRedraw2;
	private static boolean dragLeft;
	private static boolean autoAim;
	private static boolean changedB;
	private static boolean menuOpen;
	private static boolean dragUp;
	private static boolean dragRight;
	private static boolean aiActive;
	private static boolean flagM;
	private static boolean dirty2;
	private static int cursorCol;
	private static int[] bucketSizes;
	private static int buttonState;
	private static String statusText;
	private static Menu backBoard;
	static int frameDelta;
	public static int buildingIds[];
	private static Asset asset;

	/**
	 * Counts slots holding a unit whose type is 3 and status is 1, skipping any slot that isQueued
	 * reports. Empty slots are skipped, so a units array with only null entries gives 0.
	 */
	private static int countAvailable() {
		int count = 0;
		for (int i = 0; i < units.length; i++) {
			if (units[i] != null && units[i].type == 3 && units[i].status == 1 && !isQueued(i)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Stores the pointer in map coordinates. updateMenu subtracts cameraX2 and cameraY3 before
	 * passing it on, so a pointer at (120, 80) with the camera at (100, 50) reaches the menu as
	 * (20, 30).
	 */
	private static void setPointer(int x, int y) {
		phase3 = x;
		pointerY = y;
	}

	/**
	 * Clearing flagM makes updateMenu and flushMenu do nothing until a menu is opened again.
	 */
	private static void closeMenu() {
		flagM = false;
		backBoard.resetPointer(-1, -1);
	}

	/** Passes the pointer position, relative to the camera, to the open menu. */
	private static void updateMenu() {
		if(true == flagM && null != backBoard) {
			backBoard.movePointer(phase3 - cameraX2, pointerY - cameraY3);
			backBoard.update(frameDelta);
		}
	}

	private static void flushMenu() {
		if(true == flagM && null != backBoard) {
			backBoard.flush();
		}
	}

	/**
	 * Returns the slot position in units, not the id. The first slot that matches both type and id
	 * wins, and -1 means no slot matched.
	 */
	private static int findUnit(byte type, int index) {
		for (int i = 0; i < units.length; i++) {
			if (units[i] != null && units[i].type == type && units[i].id == index) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The checks run in a fixed order. dragLeft may first clear inMenu and inBattle2, and dragUp
	 * is tested before menuOpen sets inMenu, so a call that starts with inMenu false sets
	 * inBattle2 only on a later call. inBattle is set here but never cleared.
	 */
	private static void updateTurnFlags() {
		if(true == dragLeft) {
			// The conditional expression is true whenever actionCount2 is not -1.
			if(true == busy && (actionCount2 == -1 ? false : true)) {
				clearFlags();
			}
			if(1 == units[0].mode) {
				// While the player unit is in mode 1, a cursor inside the rhombus described by
				// bucketSizes also drops the menu and battle flags.
				if(true == GameCanvas.isInsideRhombus(cursorX3, cursorY3, bucketSizes)) {
					clearFlags();
				}
			}
		}
	
		if(true == dragUp) {
			if(true == inMenu) {
				inBattle2 = true;
			}
		}

		if(true == menuOpen) {
			inMenu = true;
			if(true == inBattle2) {
				inBattle = true;
			}
		}
			
		if(inBattle2) {
			updateCamera();
		}
	}

	private static void markAdvance() { inMenu = true; }

	private static void clearFlags() {
		inMenu = false;
		inBattle2 = false;
	}

	private static void setInputLocked(boolean locked) { centerOnStart = locked; }

	/** Converts an int table resource into a short table. */
	private static short[][] loadTable(int id) {
		short[][] table = null;
		try {
			int[][] raw = (int[][])readSection(id);
			table = new short[raw.length][];
			for (int i = 0; i < raw.length; i++) {
				table[i] = new short[raw[i].length];
				for (int j = 0; j < table[i].length; j++) {
					table[i][j] = (short)raw[i][j];
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return table;
	}

	/**
	 * Action 1 runs startScrollOut and stops if changedB is set. Otherwise it runs startScrollIn
	 * and continues as action 2, which leads to setState(2).
	 */
	private void processState() {
		int action;
		if (chosenAction == 1) {
			if (changedB) {
				startScrollOut();
				chosenAction = -1;
				return;
			}
			startScrollIn();
			chosenAction = 2;
		} else if (chosenAction == 9 && (arrowCount >= 2 && arrowCount < 8 || 2 == units[0].mode || 1 == units[0].mode)) {
			arrowCount = action = chosenAction;
			units[0].changeMode(-1);
			setState(2);
			chosenAction = -1;
			return;
		}
		if (chosenAction != -1 && chosenAction != 0) {
			// Actions 8 and 10 skip this shared cleanup. Every other action records itself in
			// arrowCount and leaves the unit modes, attackReady and busy in a known state first.
			if (chosenAction != 8 && chosenAction != 10) {
				arrowCount = action = chosenAction;
				if (chosenAction != 2 && changedB) {
					startScrollOut();
				}
				// Mode 1 survives only for action 3, which then sets it again in the switch, while
				// mode 2 is always reset.
				if (chosenAction != 3 && units[0].mode == 1) {
					units[0].changeMode(-1);
				}
				if (units[0].mode == 2) {
					units[0].changeMode(-1);
				}
				if (true == attackReady) {
					attackReady = false;
				}
				if (true == busy) {
					if (units[focusIndex3].type == 2) {
						units[focusIndex3].refresh(true);
					}
					resetFlags();
				}
				if (3 == chosenAction) {
					boolean centerSet = true;
					centerOnStart = true;
				}
				if (phase == 4) {
					applyPendingAction();
				}
			}
			GameCanvas canvas = this;
			switch (chosenAction) {
			case 2:
				setState(2);
				return;
			case 3:
				units[0].changeMode(1);
				setState(2);
				return;
			case 4:
				setState(8);
				return;
			case 5:
				autoAim = false;
				paused3 = true;
				openMenu(0);
				setState(3);
				return;
			case 6:
				paused3 = true;
				autoAim = false;
				GameCanvas canvas1 = canvas;
				bitStep = 1;
				dragUp = false;
				dragRight = false;
				dragLeft = false;
				advanceReady = false;
				setState(7);
				return;
			case 8:
				autoAim = false;
				setState(1);
				return;
			case 10:
				// A building with id 6 ends the action at once, so state, unit mode and arrowCount
				// stay as they were.
				if (buildingIds[selectedIndex] == 6) {
					return;
				}
				// For a building with id 4, the pair of text ids depends on the slot. For some
				// slots the second text also depends on the threshold: if cellStatesC[3] is 5 and
				// unitStats3[3][27] is 5, text 4154 is used, and if cellStatesC[3] is 4, text 4153
				// is used.
				if (isBuildingActive(selectedIndex) && buildingIds[selectedIndex] == 4) {
					int index = selectedIndex;
					switch (index) {
						case 0:
							{
								if (selectedIndex == 0 && cellStatesC[selectedIndex] >= unitStats3[selectedIndex][27]) {
									enqueueMessage((byte) 13, lookupText(4125, 4), lookupText(4131, 4));
								} else {
									enqueueMessage((byte) 13, lookupText(4125, 4), lookupText(4130, 4));
								}
							}
							break;
						case 1:
							{
								enqueueMessage((byte) 13, lookupText(4135, 4), lookupText(4142, 4));
							}
							break;
						case 2:
							{
								enqueueMessage((byte) 13, lookupText(4135, 4), lookupText(4145, 4));
							}
							break;
						case 3:
							{
								if (cellStatesC[index] >= unitStats3[index][27]) {
									enqueueMessage((byte) 13, lookupText(4150, 4), lookupText(4154, 4));
								} else {
									enqueueMessage((byte) 13, lookupText(4150, 4), lookupText(4153, 4));
								}
							}
							break;
						case 4:
							{
								enqueueMessage((byte) 13, lookupText(4159, 4), lookupText(4163, 4));
							}
							break;
						case 5:
							{
								enqueueMessage((byte) 13, lookupText(4165, 4), lookupText(4172, 4));
							}
							break;
						case 6:
							{
								enqueueMessage((byte) 13, lookupText(4176, 4), lookupText(4182, 4));
							}
							break;
						case 7:
							{
								enqueueMessage((byte) 13, lookupText(4185, 4), lookupText(4191, 4));
							}
							break;
						case 8:
							{
								enqueueMessage((byte) 13, lookupText(4194, 4), lookupText(cellStatesC[index] >= unitStats3[index][27] ? 4198 : 4197, 4));
							}
							break;
						case 9:
							{
								enqueueMessage((byte) 13, lookupText(4194, 4), lookupText(4202, 4));
							}
							break;
						case 10:
							{
								if (cellStatesC[index] >= unitStats3[index][27]) {
									enqueueMessage((byte) 13, lookupText(4207, 4), lookupText(4211, 4));
								} else {
									enqueueMessage((byte) 13, lookupText(4207, 4), lookupText(4210, 4));
								}
							}
							break;
						case 11:
							{
								enqueueMessage((byte) 13, lookupText(4215, 4), lookupText(4221, 4));
							}
							break;
						case 12:
							{
								enqueueMessage((byte) 13, lookupText(4225, 4), lookupText(4231, 4));
							}
							break;
						case 14:
							{
								enqueueMessage((byte) 13, lookupText(4243, 4), lookupText(4247, 4));
							}
							break;
						case 15:
							{
								enqueueMessage((byte) 13, lookupText(4250, 4), lookupText(4257, 4));
							}
							break;
						case 16:
							{
								enqueueMessage((byte) 13, lookupText(4250, 4), lookupText(4258, 4));
							}
							break;
						case 17:
							{
								enqueueMessage((byte) 13, lookupText(4250, 4), lookupText(4259, 4));
							}
							break;
						case 18:
							{
								enqueueMessage((byte) 13, lookupText(4250, 4), lookupText(4260, 4));
							}
							break;
						case 19:
							{
								if (cellStatesC[index] >= unitStats3[index][27]) {
									enqueueMessage((byte) 13, lookupText(4264, 4), lookupText(4268, 4));
								} else {
									enqueueMessage((byte) 13, lookupText(4264, 4), lookupText(4267, 4));
								}
							}
							break;
						case 20:
							{
								enqueueMessage((byte) 13, lookupText(4272, 4), lookupText(4275, 4));
							}
							break;
						case 21:
							{
								enqueueMessage((byte) 13, lookupText(4277, 4), lookupText(4283, 4));
							}
							break;
						case 22:
							{
								enqueueMessage((byte) 13, lookupText(4287, 4), lookupText(4290, 4));
							}
							break;
						case 23:
							{
								if (cellStatesC[index] >= unitStats3[index][27]) {
									enqueueMessage((byte) 13, lookupText(4292, 4), lookupText(4296, 4));
								} else {
									enqueueMessage((byte) 13, lookupText(4292, 4), lookupText(4295, 4));
								}
							}
							break;
						case 24:
							{
								enqueueMessage((byte) 13, lookupText(4300, 4), lookupText(4304, 4));
							}
							break;
						case 25:
							{
								if (cellStatesC[index] >= unitStats3[index][27]) {
									enqueueMessage((byte) 13, lookupText(4306, 4), lookupText(4310, 4));
								} else {
									enqueueMessage((byte) 13, lookupText(4306, 4), lookupText(4309, 4));
								}
							}
							break;
						case 26:
							{
								if (cellStatesC[index] >= unitStats3[index][27]) {
									enqueueMessage((byte) 13, lookupText(4314, 4), lookupText(4318, 4));
								} else {
									enqueueMessage((byte) 13, lookupText(4314, 4), lookupText(4317, 4));
								}
							}
							break;
						case 27:
							{
								enqueueMessage((byte) 13, lookupText(4322, 4), lookupText(4328, 4));
							}
							break;
						case 28:
							{
								enqueueMessage((byte) 13, lookupText(4331, 4), lookupText(4337, 4));
							}
							break;
						case 29:
							{
								enqueueMessage((byte) 13, lookupText(4340, 4), lookupText(4343, 4));
							}
							break;
						case 30:
						case 31:
							{
								enqueueMessage((byte) 13, lookupText(4346, 4), lookupText(4353, 4));
							}
							break;
						case 32:
							{
								enqueueMessage((byte) 13, lookupText(4357, 4), lookupText(4363, 4));
							}
							break;
						case 33:
							{
								if (cellStatesC[index] >= unitStats3[index][27]) {
									enqueueMessage((byte) 13, lookupText(4366, 4), lookupText(4370, 4));
								} else {
									enqueueMessage((byte) 13, lookupText(4366, 4), lookupText(4369, 4));
								}
							}
							break;
						case 34:
							{
								if (cellStatesC[index] >= unitStats3[index][27]) {
									enqueueMessage((byte) 13, lookupText(4374, 4), lookupText(4378, 4));
								} else {
									enqueueMessage((byte) 13, lookupText(4374, 4), lookupText(4377, 4));
								}
							}
							break;
						case 35:
							{
								enqueueMessage((byte) 13, lookupText(4382, 4), lookupText(4386, 4));
							}
							break;
						// Covers slot 13 and every slot above 35.
						default:
							{
								enqueueMessage((byte) 13, lookupText(4234, 4), lookupText(4240, 4));
							}
							break;
					}
				} else if (isBuildingActive(selectedIndex) && (buildingIds[selectedIndex] == 3 || buildingIds[selectedIndex] == 2)) {
					showCodeMessage(selectedIndex);
				} else if (isBuildingActive(selectedIndex) && buildingIds[selectedIndex] == 2 && unitStats3[selectedIndex][61] == 2 && difficulty3 == 5) {
					showCodeMessage(selectedIndex);
				} else if (isBuildingActive(selectedIndex) && buildingIds[selectedIndex] == 7 && unitStats3[selectedIndex][61] == 2 && difficulty3 == 5) {
					// Id 7 queues help text in two cases: when column 61 is 2 and difficulty3 is
					// 5, or when column 61 is 4 and difficulty3 equals the slot's column 21.
					queueHelpMessage();
				} else if (isBuildingActive(selectedIndex) && buildingIds[selectedIndex] == 7 && unitStats3[selectedIndex][61] == 4 && difficulty3 == unitStats3[selectedIndex][21]) {
					queueHelpMessage();
				}
				// Every path of action 10 past the id 6 check ends here. The mode is assigned
				// directly rather than through changeMode.
				setState(2);
				units[0].mode = -1;
				int unitIndex = -1;
				arrowCount = unitIndex;
				break;
			case 11:
			{
				// Needs no selection and a hover index from 2 to 34 that is not 8, 15, 16, 17 or
				// 30. For example, hover index 5 queues text 4403, while 8 or 35 returns without
				// doing anything.
				if (selectedIndex != -1 || hoverIndex2 == -1 || hoverIndex2 <= 1 || hoverIndex2 == 8 || hoverIndex2 == 15 || hoverIndex2 == 16 || hoverIndex2 == 17 || hoverIndex2 == 30 || hoverIndex2 >= 35) {
					return;
				}
				int textId = 4403;
				enqueueMessage((byte) 32, (String) null, lookupText(textId, 4));
				break;
			}
			}
		} else {
			// Only codes 0 and -1 reach this branch, and both are stored as -1.
			chosenAction = -1;
		}
	}

	/**
	 * Does nothing while isNested is true. Action 1 behaves as in processState, and action 8 only
	 * clears autoAim and moves to state 1.
	 */
	private static void processSubState() {
		int action;
		if (isNested()) {
			return;
		}
		if (chosenAction == 1) {
			if (changedB) {
				startScrollOut();
				chosenAction = -1;
				return;
			}
			startScrollIn();
			chosenAction = 2;
		}
		if (chosenAction == 8) {
			autoAim = false;
			setState(1);
		} else {
			// gameState2 decides which cameraY2 values are kept: 3 or 1 in state 2, 5 or 1 in
			// state 5, and only 1 otherwise. Any other value becomes -1, except that 8 is always
			// restored. For example, in state 5 a value of 3 becomes -1 while 5 is kept.
			int previousK = cameraY2;
			if (gameState2 == 2) {
				if (cameraY2 != 3 && cameraY2 != 1) {
					cameraY2 = -1;
				}
			} else if (gameState2 == 5) {
				if (cameraY2 != 5 && cameraY2 != 1) {
					cameraY2 = -1;
				}
			} else if (gameState2 == 13) {
				if (cameraY2 != 1) {
					cameraY2 = -1;
				}
			} else if (cameraY2 != 1) {
				cameraY2 = -1;
			}
			if (previousK == 8) {
				cameraY2 = 8;
			}
			// Codes -1 and 0 return here, so they neither change arrowCount nor trigger the
			// scroll-out below.
			if (chosenAction != -1 && chosenAction != 0) {
				arrowCount = action = chosenAction;
			} else {
				return;
			}
		}
		// Reached by action 8 and by any recorded action other than 2, so a pending changedB
		// scroll-out runs for those actions.
		if (chosenAction != 2 && changedB) {
			startScrollOut();
		}
	}

}
