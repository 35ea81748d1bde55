import java.util.Random;

class BattleBoard {
	GameView board;
	Cursor cursor;
	byte[] flags = new byte[4];
	boolean musicOn = true;
	boolean soundOn = true;
	boolean thirdOption = true;
	boolean hintsOn = true;
	byte caseType;
	int auxValue;
	boolean keyLeft;
	boolean keyRight;
	boolean keyUp;
	boolean keyDown;
	boolean clickPending;
	boolean done;
	boolean resetPending;
	boolean holdFlag;
	boolean waitFlag;
	/**
	 * Popup widths in pixels, one 14 pixel entry each: four, five and three entries.
	 */
	static final byte[] labelWidths = { 56, 70, 42 };
	static final String[] typeNames = { "\u6218\u8230", "\u6bcd\u8230", "\u6218+\u6bcd" };
	static final String[] actionNames = { "\u5efa\u9020", "\u4fee\u7406", "\u6b66\u88c5", "\u9500\u6bc1" };
	static final String[] rankNames = { "\u65b0\u5175", "\u58eb\u5b98", "\u4e0a\u58eb", "\u5c11\u5c09", "\u4e0a\u5c09",
			"\u5c11\u6821", "\u4e0a\u6821", "\u51c6\u5c06", "\u5927\u5c06", "\u5143\u5e08" };
	static final short[] rankThresholds = { 50, 100, 150, 220, 350, 450, 600, 750, 999 };
	static final byte maxUnits = 21;
	/**
	 * Loops index every fleets slot without a null check, so all 21 entries, the same number as
	 * maxUnits, must be filled.
	 */
	Fleet[] fleets = new Fleet[21];
	int cursorX;
	int cursorY2;
	boolean confirmed = false;
	int popupViewX;
	int popupViewY;
	boolean busy = false;
	int lastX;
	int lastY;
	String[] menuItems2;
	byte menuIndex;
	byte phase = -1;
	byte returnPhase = -1;
	boolean firstShow = true;
	boolean introPending = true;
	byte nextPhase = -1;
	byte confirmDelay = 0;
	byte cancelDelay = 0;
	boolean cancelling = false;
	boolean moveFailed = false;
	int amount = 0;
	int stepCount = 0;
	Random random = new Random();
	int viewWidth;
	int viewHeight;
	byte animTick;
	String[][] tableRows;
	boolean[] rowChecked;
	String[] detailLabels;
	String goldText;
	byte[] buffer;
	int pendingCost = 0;
	int selectedSlot = -1;
	byte actionKind = -1;
	byte[] listIndices;
	byte[] equipIndex;
	byte listColumn;
	byte selectedIndex;
	byte listScroll;
	byte listTop;
	byte listMode;
	byte[] rowFlags;
	Unit[] transitUnits = new Unit[8];
	int[] transitDest = new int[2];
	int[] currentPos = new int[2];
	byte transitState = 0;
	boolean blocked = false;
	Unit[][] groupsByUnit;
	byte[] groupStates;
	int[][] groupPos;
	byte selectedGroup = -1;
	byte groupSide;
	byte neutralSide;
	byte turnSide;
	/**
	 * There are up to five groups of eight units moving on the map; an origin of 0,0 marks a group
	 * as free.
	 */
	Unit[][] movingGroups = new Unit[5][8];
	int[][] groupDest = new int[5][2];
	int[][] groupOrigin = new int[5][2];
	byte[] groupActive = new byte[5];
	byte[] groupMaxType = new byte[5];
	boolean fleetFull = false;
	boolean alertShown = false;
	String message = "";
	boolean infoVisible = false;
	byte[] repairLevels;
	boolean isReady = false;
	int[] lastClickPos = new int[2];
	int[] dragOrigin = new int[2];
	boolean dragging = false;
	int[] cursorCell = new int[2];
	int[] moveCursor = new int[2];
	int[] attackStart = new int[2];
	int[] targetPos = new int[2];
	/**
	 * A path holds at most 20 points, and findPath returns -1 when the target cannot be reached.
	 */
	int[][] movePath = new int[20][2];
	int pathLength = 0;
	int movingSlot;
	int movingTeam;
	int pathStep = -1;
	byte menuVariant = 0;
	byte tileTeam;
	int[] lastCell = new int[2];
	byte weaponSlot = 0;
	byte attackerSlot = 0;
	byte chosenIndex = 0;
	byte attackUnit = 0;
	byte cmdHint = 0;
	byte activeFleet = -1;
	byte activeFleetNext = -1;
	String[] infoTexts;
	String[][] detailRows;
	String statusText = "";
	int[][] hitMap = new int[8][8];
	byte[][] ownerGrid = new byte[8][8];
	static boolean autoMode;
	static int enemyColor;
	boolean isActive = false;
	int attackStep = 0;
	boolean attackDone = false;
	boolean attacking = false;
	int attackCount = 0;
	int attackStage = 0;
	byte battleStep = 0;
	boolean visible = true;
	int counter = 0;
	short[] unitStats2 = new short[13];
	byte detailMode;
	short selectedType = 0;
	byte selectedStatus = 0;
	short selectedHp = 0;
	short selectedMaxHp = 0;
	byte retryCount = 0;
	int[][] moveRange = new int[8][8];
	Unit focusUnit;
	int buildCost = 0;
	int[] equipChoice = new int[4];
	int bestWeaponSlot = 0;

	/**
	 * Handles one frame of input. It first dispatches a click, confirm or cancel on phase and
	 * cursor mode, then moves the cursor, then runs the delayed confirm or cancel, and finally
	 * clears the one-shot flags.
	 */
	public void processInput() {
		if ((clickPending || done) && phase == 13) {
			// choosing the destination of a transit
			int found = 0;
			int hit = 0;
			transitState = 1;
			for (int i = 0; i < fleets.length; i++) {
				// Fleets occupy 32 pixel cells, and the bounds are strict. A fleet at mapX 3 is
				// hit only for x from 97 to 127. labelY is the cursor y plus 12.
				if (cursor.x > fleets[i].mapX * 32 && cursor.x < fleets[i].mapX * 32 + 32
						&& cursor.labelY > fleets[i].mapY * 32 && cursor.labelY < fleets[i].mapY * 32 + 32) {
					found = 1;
					// The destination marker is placed 10 and 12 pixels into the fleet's cell, not
					// at its corner.
					transitDest[0] = fleets[i].mapX * 32 + 10;
					transitDest[1] = fleets[i].mapY * 32 + 12;
					hit = i;
				}
			}
			if (found == 0) {
				transitDest[0] = cursor.x - 2;
				transitDest[1] = cursor.y + 4;
			}
			cursor.active = 0;
			isActive = false;
			if (found != 0) {
				// When the target fleet plus the units in transit reach 27 or more, the
				// destination is moved 20 pixels toward the side where the cursor is. Example:
				// destination x 106 with cursor x 100 becomes 86. The x test uses cursor.x, but
				// the y test uses cursor.y rather than labelY.
				if (fleets[hit].unitTotal() + countSlots() >= 27) {
					if (cursor.x < transitDest[0]) {
						transitDest[0] = transitDest[0] - 20;
					} else {
						transitDest[0] = transitDest[0] + 20;
					}
					if (cursor.y < transitDest[1]) {
						transitDest[1] = transitDest[1] - 20;
					} else {
						transitDest[1] = transitDest[1] + 20;
					}
				}
				activeFleet = (byte) hit;
				nextPhase = 1;
				cursor.menuIndex = hit;
				placePopup(0, 0, 0);
				loadDetails(1);
				confirmed = true;
				animTick = 0;
				isReady = true;
			} else {
				nextPhase = 0;
				animTick = 0;
				isReady = true;
				confirmed = true;
				placePopup(0, cursor.x, cursor.y);
			}
		} else if ((clickPending || done) && cursor.active == 2) {
			byte choice = menuIndex;
			switch (phase) {
			case 2:
				switch (choice) {
				case 0:
					// currentPos at 0,0 means no fleet is in transit. In that case the list opens;
					// otherwise a message box is shown that returns through phase 10.
					if (currentPos[0] == 0 && currentPos[1] == 0) {
						phase = 8;
						nextPhase = 10;
						animTick = 0;
						cursor.active = -1;
						break;
					}
					phase = 78;
					returnPhase = 10;
					message = "\u6b63\u5728\u8230\u961f\u79fb\u52a8\u4e2d..";
					cursor.active = -1;
					break;
				case 1:
					phase = 14;
					cursor.active = 8;
					menuItems2 = new String[actionNames.length];
					for (int i = 0; i < menuItems2.length; i++) {
						menuItems2[i] = actionNames[i];
					}
					menuIndex = 0;
					lastClickPos[0] = cursor.x;
					lastClickPos[1] = cursor.y;
					break;
				case 2:
					phase = 26;
					cursor.active = 9;
					fleets[activeFleet].backupStats();
					selectedIndex = 0;
					equipChoice[0] = fleets[activeFleet].attackStat;
					equipChoice[1] = fleets[activeFleet].defenseStat;
					equipChoice[2] = fleets[activeFleet].rangeStat;
					equipChoice[3] = fleets[activeFleet].freePoints;
					infoTexts = new String[14];
					infoTexts[0] = fleets[activeFleet].name;
					infoTexts[1] = String.valueOf(fleets[activeFleet].owner);
					infoTexts[2] = String.valueOf(fleets[activeFleet].population);
					infoTexts[3] = String.valueOf(fleets[activeFleet].level);
					infoTexts[4] = String.valueOf(fleets[activeFleet].industry);
					infoTexts[5] = String.valueOf(fleets[activeFleet].morale);
					infoTexts[6] = String.valueOf(fleets[activeFleet].supply);
					infoTexts[7] = String.valueOf(fleets[activeFleet].tech);
					infoTexts[8] = String.valueOf(fleets[activeFleet].gold);
					infoTexts[9] = String.valueOf(fleets[activeFleet].income);
					infoTexts[10] = String.valueOf(fleets[activeFleet].upkeep);
					infoTexts[11] = String.valueOf(fleets[activeFleet].capacity);
					infoTexts[12] = String.valueOf(fleets[activeFleet].repairRate);
					infoTexts[13] = String.valueOf(fleets[activeFleet].shipyards);
					break;
				case 3:
					nextPhase = 0;
					animTick = 0;
					isReady = true;
					confirmed = true;
					placePopup(0, cursor.x, cursor.y);
					break;
				default:
					break;
				}
				break;
			case 3:
				switch (choice) {
				case 0:
					cursorCell[0] = cursor.x;
					cursorCell[1] = cursor.y;
					phase = 70;
					cursor.active = 0;
					cursorX = 0;
					cursorY2 = 0;
					cursor.x = cursor.x / 32 * 9 + 5;
					cursor.y = cursor.y / 32 * 10 + 8;
					break;
				case 1:
					save();
					nextPhase = 0;
					animTick = 0;
					isReady = true;
					confirmed = true;
					placePopup(0, cursor.x, cursor.y);
					break;
				case 2:
					board.setState((byte) 20);
					break;
				case 3:
					phase = 97;
					loadMusicOn();
					loadSoundOn();
					board.cursorIndex = 0;
					cursor.active = -1;
					clickPending = false;
					break;
				case 4:
					board.setState((byte) 1);
					nextPhase = 0;
					animTick = 0;
					isReady = true;
					confirmed = true;
					placePopup(0, cursor.x, cursor.y);
					break;
				case 5:
					nextPhase = 0;
					animTick = 0;
					isReady = true;
					confirmed = true;
					placePopup(0, cursor.x, cursor.y);
					break;
				default:
					break;
				}
				break;
			case 51:
				switch (choice) {
				case 0:
					if (cmdHint == 0) {
						cmdHint = 2;
						setUnitStates(2);
					}
					phase = 35;
					cursor.active = 11;
					break;
				case 1:
					if (infoVisible) {
						infoVisible = false;
					} else {
						infoVisible = true;
					}
					phase = 35;
					cursor.active = 11;
					break;
				case 2:
					phase = 53;
					menuItems2 = new String[2];
					menuItems2[0] = optionTable[9][0];
					menuItems2[1] = optionTable[9][1];
					cursor.active = 8;
					menuIndex = 0;
					lastClickPos[0] = cursor.x;
					lastClickPos[1] = cursor.y;
					break;
				case 3:
					phase = 100;
					cursor.active = -1;
					board.cursorIndex = 0;
					if (flags[0] == 1) {
						musicOn = true;
					} else {
						musicOn = false;
					}
					if (flags[1] == 1) {
						soundOn = true;
					} else {
						soundOn = false;
					}
					if (flags[2] == 1) {
						thirdOption = true;
					} else {
						thirdOption = false;
					}
					if (flags[3] == 1) {
						hintsOn = true;
					} else {
						hintsOn = false;
					}
					clickPending = false;
					break;
				case 4:
					board.setState((byte) 1);
					nextPhase = 0;
					animTick = 0;
					isReady = true;
					confirmed = true;
					placePopup(0, cursor.x, cursor.y);
					break;
				default:
					break;
				}
				break;
			case 61:
				// the menu shown can hide entries, so map the picked row back to its command
				if (cmdHint == 0 && menuVariant != 1) {
					if (menuVariant == 2) {
						if (choice == 0) {
							choice = 1;
						} else if (choice == 1) {
							choice = 2;
						} else if (choice == 2) {
							choice = 3;
						}
					} else if (menuVariant == 3) {
						if (choice == 0) {
							choice = 2;
						} else if (choice == 1) {
							choice = 3;
						}
					}
				}
				// Variant 4 is the single-entry menu for a neutral tile. That entry is
				// menuItems[3][3], which is command 2 whatever row was picked.
				if (menuVariant == 4) {
					choice = 2;
				}
				// The variant is cleared so that the next menu that is not built by the tile-click
				// code is read without remapping.
				menuVariant = 0;
				switch (choice) {
				case 0: {
					int col = cursorCell[0];
					int row = cursorCell[1];
					int slot = findSlotOf(row, col);
					int canMove = 0;
					selectedSlot = slot;
					selectedType = (short) fleets[activeFleet].units[slot].type;
					selectedStatus = fleets[activeFleet].units[slot].status;
					selectedHp = fleets[activeFleet].units[slot].hp;
					selectedMaxHp = fleets[activeFleet].units[slot].maxHp;
					if (fleets[activeFleet].units[slot] != null && fleets[activeFleet].units[slot].type > 19) {
						canMove = 0;
					}
					cursor.active = 11;
					cursor.x = cursorCell[0] * 22;
					cursor.y = cursorCell[1] * 22;
					for (int r = 0; r < 8; r++) {
						for (int c = 0; c < 8; c++) {
							moveRange[r][c] = 0;
							// The test keeps cells whose sum |dc| + |dr| + |dr - dc| is at most 4,
							// where dc = c - col and dr = r - row. A step along the diagonal where
							// dc and dr move together costs less than two separate steps. (col+2,
							// row+2) sums to 2+2+0 = 4 and is kept. (col+2, row-1) sums to 2+1+3 =
							// 6 and is dropped, as is (col+3, row). Only empty cells (hitMap 0)
							// can be kept.
							if (abs(c - col) + abs(r - row) + abs(col - c + r - row) <= 4 && hitMap[r][c] == 0) {
								moveRange[r][c] = 1;
							}
						}
					}
					movePath = new int[20][2];
					pathLength = 0;
					for (int r = 0; r < 8; r++) {
						for (int c = 0; c < 8; c++) {
							if (moveRange[r][c] == 1) {
								// Cells with no path are dropped from moveRange. canMove is only
								// set for types below 20, so units of type 20 or above never reach
								// phase 62.
								pathLength = findPath(movePath, col, row, c, r, true);
								if (pathLength == -1) {
									moveRange[r][c] = 0;
								} else if (fleets[activeFleet].units[slot].type < 20) {
									canMove = 1;
								}
							}
						}
					}
					moveCursor[0] = col;
					moveCursor[1] = row;
					phase = 62;
					// With no reachable cell the unit goes to phase 72, and its move cursor is
					// reset to 0,0. Types above 19 are also given state 1.
					if (canMove == 0) {
						phase = 72;
						cursor.active = -1;
						fleets[activeFleet].units[slot].moving = false;
						if (fleets[activeFleet].units[slot].type > 19) {
							fleets[activeFleet].units[slot].state = 1;
						}
						moveCursor[0] = 0;
						moveCursor[1] = 0;
					}
					break;
				}
				case 1: {
					int col = cursorCell[0];
					int row = cursorCell[1];
					getTileTeam(row, col);
					moveCursor[0] = col;
					moveCursor[1] = row;
					phase = 64;
					lastClickPos[0] = col * 22;
					lastClickPos[1] = row * 22;
					int slot = findSlotOf(row, col);
					selectedSlot = slot;
					selectedType = (short) fleets[activeFleet].units[slot].type;
					selectedStatus = fleets[activeFleet].units[slot].status;
					selectedHp = fleets[activeFleet].units[slot].hp;
					selectedMaxHp = fleets[activeFleet].units[slot].maxHp;
					Unit unit = fleets[activeFleet].units[slot];
					attackUnit = (byte) slot;
					loadUnitDetails(unit);
					break;
				}
				case 2: {
					int[] cell = new int[2];
					toGridCell(cursorCell[0] * 22, cursorCell[1] * 22, cell);
					int slot = findSlotOf(cell[1], cell[0]);
					phase = 68;
					cursor.active = 6;
					board.resetScroll();
					cursor.x = 0;
					cursor.y = 118;
					Unit unit = fleets[activeFleet].units[slot];
					listColumn = unit.side;
					message = unitTypeNames[unit.type];
					selectedIndex = 0;
					int count = 0;
					for (int i = 0; i < unit.weapons.length; i++) {
						if (unit.weapons[i] != null) {
							count++;
						}
					}
					if (count > 0) {
						detailRows = new String[count][5];
						rowChecked = new boolean[detailRows.length];
						for (int i = 0; i < detailRows.length; i++) {
							if (unit.weapons[i] != null) {
								detailRows[i][0] = weaponNames[unit.weapons[i].type];
								detailRows[i][1] = String.valueOf(unit.weapons[i].power);
								detailRows[i][2] = String.valueOf(unit.weapons[i].ammo);
								detailRows[i][3] = String.valueOf(unit.weapons[i].range);
								detailRows[i][4] = String.valueOf(unit.weapons[i].hitRate);
							}
						}
					}
					unitStats2[0] = (short) unit.type;
					unitStats2[1] = unit.supply;
					unitStats2[2] = unit.supply;
					unitStats2[3] = unit.maxHp;
					unitStats2[4] = unit.hp;
					unitStats2[5] = unitStats[unit.type][0];
					unitStats2[6] = unit.attack;
					unitStats2[7] = unitStats[unit.type][2];
					unitStats2[8] = unit.armor;
					unitStats2[9] = unitStats[unit.type][3];
					unitStats2[10] = (short) unit.price;
					unitStats2[11] = (short) unit.rank;
					unitStats2[12] = (short) unit.side;
					break;
				}
				case 3: {
					// send all own units of this battle back as a moving group
					int group = -1;
					int index = 0;
					byte maxType = 0;
					int reassigned = 0;
					// A group whose origin is 0,0 is free. The last free one found is used, and if
					// none of the five is free the command does nothing.
					for (int i = 0; i < groupOrigin.length; i++) {
						if (groupOrigin[i][0] == 0 && groupOrigin[i][1] == 0) {
							group = i;
						}
					}
					if (group < 0) {
						break;
					}
					// caseType's tiles are cleared before its units are taken out of the fleet, so
					// no tile still points at a removed unit.
					for (int r = 0; r < 8; r++) {
						for (int c = 0; c < 8; c++) {
							if (ownerGrid[r][c] == caseType) {
								hitMap[r][c] = 0;
								ownerGrid[r][c] = -1;
							}
						}
					}
					resetTurnState();
					for (int i = 0; i < fleets[activeFleet].units.length; i++) {
						if (fleets[activeFleet].units[i] != null && fleets[activeFleet].units[i].side == caseType) {
							movingGroups[group][index] = fleets[activeFleet].units[i];
							fleets[activeFleet].units[i] = null;
							// groupMaxType ends up as the highest unit type among the units sent.
							if (index == 0) {
								maxType = movingGroups[group][index].type;
							}
							if (maxType < movingGroups[group][index].type) {
								maxType = movingGroups[group][index].type;
							}
							index++;
						}
					}
					// The destination is the home fleet of the first unit moved. If caseType does
					// not own that fleet, the last fleet it does own is used, and every moved
					// unit's fleetId is rewritten to that fleet.
					for (int i = 0; i < fleets.length; i++) {
						if (fleets[i].id == movingGroups[group][0].fleetId) {
							index = i;
						}
					}
					if (fleets[index].owner != caseType) {
						index = -1;
						for (int i = 0; i < fleets.length; i++) {
							if (fleets[i].owner == caseType) {
								index = i;
								reassigned = 1;
							}
						}
					}
					if (reassigned != 0) {
						for (int i = 0; i < movingGroups[group].length; i++) {
							if (movingGroups[group][i] != null) {
								movingGroups[group][i].fleetId = fleets[index].id;
							}
						}
					}
					// Group endpoints are cell corner plus 12, the same offset used for the fleet
					// markers.
					groupDest[group][0] = fleets[index].mapX * 32 + 12;
					groupDest[group][1] = fleets[index].mapY * 32 + 12;
					groupOrigin[group][0] = fleets[activeFleet].mapX * 32 + 12;
					groupOrigin[group][1] = fleets[activeFleet].mapY * 32 + 12;
					groupActive[group] = 1;
					groupMaxType[group] = (byte) maxType;
					busy = false;
					nextPhase = 0;
					animTick = 0;
					isReady = true;
					confirmed = true;
					syncCursor(1);
					placePopup(0, cursor.x, cursor.y);
					if (flags[0] == 1) {
						board.playMusic(1);
					}
					break;
				}
				default:
					break;
				}
				break;
			case 81:
				switch (choice) {
				case 0:
					transitState = 2;
					phase = 13;
					cursor.active = 7;
					lastClickPos[0] = currentPos[0];
					lastClickPos[1] = currentPos[1];
					cursor.x = currentPos[0];
					cursor.y = currentPos[1];
					break;
				case 1:
					transitState = 2;
					nextPhase = 0;
					animTick = 0;
					isReady = true;
					confirmed = true;
					placePopup(0, cursor.x, cursor.y);
					break;
				case 2:
					nextPhase = 82;
					cursorCell[0] = cursor.x;
					cursorCell[1] = cursor.y;
					animTick = 0;
					isReady = true;
					confirmed = true;
					placePopup(10, 140, 29);
					selectedIndex = 0;
					break;
				case 3: {
					byte fleetId = transitUnits[0].fleetId;
					int home = -1;
					for (int i = 0; i < fleets.length; i++) {
						if (fleetId == fleets[i].id) {
							home = i;
						}
					}
					transitDest[0] = fleets[home].mapX * 32 + 12;
					transitDest[1] = fleets[home].mapY * 32 + 10;
					transitState = 1;
					nextPhase = 0;
					animTick = 0;
					isReady = true;
					confirmed = true;
					placePopup(0, cursor.x, cursor.y);
					break;
				}
				default:
					break;
				}
				break;
			case 87:
				phase = 88;
				cursorCell[0] = cursor.x;
				cursorCell[1] = cursor.y;
				placePopup(10, 140, 29);
				cursor.active = 10;
				selectedIndex = 0;
				break;
			case 124:
				switch (choice) {
				case 0:
					applyAttackOrder(1);
					break;
				case 1:
					applyAttackOrder(2);
					break;
				case 2:
					lastClickPos[0] = this.lastX;
					lastClickPos[1] = lastY;
					phase = 64;
					dragging = true;
					loadUnitDetails(fleets[activeFleet].units[movingSlot]);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			clickPending = false;
			done = false;
		} else if ((clickPending || done) && phase == 68) {
			cursor.x = cursorCell[0] * 22;
			cursor.y = cursorCell[1] * 22;
			cursor.active = 11;
			phase = 35;
			clickPending = false;
			done = false;
		} else if ((clickPending || done) && phase == 62) {
			// pick where the selected unit moves to
			int[] cell = new int[2];
			toGridCell(cursor.x, cursor.y, cell);
			int col = cell[0];
			int row = cell[1];
			if (moveRange[row][col] == 1) {
				targetPos[0] = col;
				targetPos[1] = row;
				pathLength = 0;
				movePath = new int[20][2];
				pathLength = findPath(movePath, moveCursor[0], moveCursor[1], targetPos[0], targetPos[1], true);
				if (pathLength < 0) {
					phase = 35;
					cursor.active = 11;
				} else {
					for (int i = 0; i < pathLength; i++) {
						// Cells become pixel centres of the 22 pixel grid: cell 3 becomes 3*22+11
						// = 77, which the walk at phase 63 compares against exactly.
						movePath[i][0] = movePath[i][0] * 22 + 11;
						movePath[i][1] = movePath[i][1] * 22 + 11;
					}
					movingSlot = findSlotOf(moveCursor[1], moveCursor[0]);
					movingTeam = getTileTeam(moveCursor[1], moveCursor[0]);
					fleets[activeFleet].units[movingSlot].moving = true;
					setTile(moveCursor[1], moveCursor[0], -1, 0);
					dragOrigin[0] = moveCursor[0];
					dragOrigin[1] = moveCursor[1];
					moveCursor[0] = moveCursor[0] * 22 + 11;
					moveCursor[1] = moveCursor[1] * 22 + 11;
					pathStep = 0;
					phase = 63;
				}
			}
			clickPending = false;
			done = false;
		} else if ((clickPending || done) && phase == 64) {
			if (!dragging) {
				chosenIndex = selectedIndex;
				boolean placed = selectWeapon(cursorCell[1], cursorCell[0], chosenIndex);
				cursor.x = cursorCell[0] * 22;
				cursor.y = cursorCell[1] * 22;
				if (!placed) {
					cursor.active = -1;
					moveFailed = true;
				} else {
					cursor.active = 15;
				}
				phase = 65;
			} else {
				canAttackTarget(fleets[activeFleet].units[movingSlot], selectedIndex, cursorCell[0], cursorCell[1]);
				cursor.active = -1;
				phase = 65;
			}
			clickPending = false;
			done = false;
		} else if ((clickPending || done) && phase == 65) {
			// pick the target of the attack
			if (!dragging) {
				int[] cell = new int[2];
				toGridCell(cursor.x, cursor.y, cell);
				int col = cell[0];
				int row = cell[1];
				if (moveRange[row][col] == 2 && !moveFailed) {
					if (hitMap[row][col] > 0) {
						lastClickPos[0] = cursor.x;
						lastClickPos[1] = cursor.y;
						toGridCell(cursor.x, cursor.y, cursorCell);
						cursor.active = -1;
						targetPos[0] = col;
						targetPos[1] = row;
						pathLength = 0;
						movePath = new int[20][2];
						pathLength = findPath(movePath, moveCursor[0], moveCursor[1], targetPos[0], targetPos[1], true);
						for (int i = 0; i < pathLength; i++) {
							movePath[i][0] = movePath[i][0] * 22;
							movePath[i][1] = movePath[i][1] * 22;
						}
						attackerSlot = (byte) findSlotOf(row, col);
						pickBestTarget(fleets[activeFleet].units[attackerSlot]);
						weaponSlot = (byte) bestWeaponSlot;
						// If the best weapon is not in range, the last other non-empty weapon slot
						// is used instead, without checking that slot's range.
						if (!isInRange(attackerSlot, weaponSlot)) {
							for (int i = 0; i < fleets[activeFleet].units[attackerSlot].weapons.length; i++) {
								if (fleets[activeFleet].units[attackerSlot].weapons[i] != null && weaponSlot != i) {
									weaponSlot = (byte) i;
								}
							}
						}
						moveCursor[0] *= 22;
						moveCursor[1] *= 22;
						targetPos[0] *= 22;
						targetPos[1] *= 22;
						fleets[activeFleet].units[this.attackUnit].moving = true;
						phase = 91;
						attacking = true;
						attackStart[0] = moveCursor[0];
						attackStart[1] = moveCursor[1];
					}
				} else if (moveFailed) {
					phase = 35;
					cursor.active = 11;
					moveFailed = false;
					int slot = findSlotOf(moveCursor[1], moveCursor[0]);
					if (fleets[activeFleet].units[slot].state > 0) {
						fleets[activeFleet].units[slot].state = 2;
					}
					fleets[activeFleet].units[slot].moving = false;
				}
			} else {
				phase = 124;
				dragging = false;
				menuItems2 = new String[3];
				for (int i = 0; i < menuItems2.length; i++) {
					menuItems2[i] = menuItems[5][i];
				}
				menuIndex = 0;
				placePopup(2, lastClickPos[0], lastClickPos[1]);
				cursor.active = 2;
			}
			clickPending = false;
			done = false;
		} else if (phase == 72 && (clickPending || done)) {
			phase = 35;
			cursor.active = 11;
			clickPending = false;
			done = false;
		} else if (phase == 91) {
			// attack animation: forward, optional counter, then finish
			if (attackStep == 0) {
				stepAttack(moveCursor, targetPos);
			}
			if (attackStep == 1) {
				if (attackStage == 0) {
					stepAttack(targetPos, moveCursor);
				} else if (attackStage == 1) {
					if (attackCount == 0) {
						attackStep = 2;
					} else {
						stepAttack(targetPos, moveCursor);
					}
				} else {
					attackStep = 2;
				}
			}
			if (attackStep == 2) {
				attackDone = true;
				attackStep = 0;
			}
			if (attackDone) {
				finishAttack();
				battleStep = 0;
				phase = 35;
				attackDone = false;
				attackStage = 0;
				attackCount = 0;
				cursor.active = 11;
			}
		} else if (phase == 63 && nextPhase != 124) {
			// walk the moving unit along its path, 6 pixels per frame
			if (moveCursor[0] == movePath[pathLength - 1][0] && moveCursor[1] == movePath[pathLength - 1][1]) {
				if (fleets[activeFleet].units[movingSlot].side == caseType) {
					nextPhase = 124;
					dragging = false;
					confirmed = true;
					animTick = 0;
					isReady = true;
					menuItems2 = new String[3];
					for (int i = 0; i < menuItems2.length; i++) {
						menuItems2[i] = menuItems[5][i];
					}
					this.menuIndex = 0;
					placePopup(2, moveCursor[0], moveCursor[1]);
					cursorCell[0] = moveCursor[0];
					cursorCell[1] = moveCursor[1];
					int[] cell = new int[2];
					toGridCell(cursorCell[0], cursorCell[1], cell);
					cursorCell[0] = cell[0];
					cursorCell[1] = cell[1];
				} else {
					fleets[activeFleet].units[movingSlot].state = 1;
					fleets[activeFleet].units[movingSlot].moving = false;
					setTile(targetPos[1], targetPos[0], movingTeam, fleets[activeFleet].units[movingSlot].tileCode);
					phase = 35;
					cursor.active = 11;
					battleStep = 0;
				}
			} else {
				// x and y are stepped separately, 6 pixels each per frame, and clamped so they
				// never overshoot. Going from 11 to 33 visits 17, 23 and 29, then 33 instead of
				// 35.
				if (moveCursor[0] != movePath[pathStep][0]) {
					if (moveCursor[0] > movePath[pathStep][0]) {
						moveCursor[0] -= 6;
						if (moveCursor[0] < movePath[pathStep][0]) {
							moveCursor[0] = movePath[pathStep][0];
						}
					}
					if (moveCursor[0] < movePath[pathStep][0]) {
						moveCursor[0] += 6;
						if (moveCursor[0] > movePath[pathStep][0]) {
							moveCursor[0] = movePath[pathStep][0];
						}
					}
				}
				if (moveCursor[1] != movePath[pathStep][1]) {
					if (moveCursor[1] > movePath[pathStep][1]) {
						moveCursor[1] -= 6;
						if (moveCursor[1] < movePath[pathStep][1]) {
							moveCursor[1] = movePath[pathStep][1];
						}
					}
					if (moveCursor[1] < movePath[pathStep][1]) {
						moveCursor[1] += 6;
						if (moveCursor[1] > movePath[pathStep][1]) {
							moveCursor[1] = movePath[pathStep][1];
						}
					}
				}
				// The next path point is taken only when both axes have arrived.
				if (moveCursor[0] == movePath[pathStep][0] && moveCursor[1] == movePath[pathStep][1]) {
					pathStep++;
				}
			}
		} else if ((clickPending || done) && phase == 53 && cursor.active == 8) {
			switch (this.menuIndex) {
			case 0: {
				phase = 54;
				cursor.active = 6;
				board.resetScroll();
				lastClickPos[0] = cursor.x;
				lastClickPos[1] = cursor.y;
				cursor.x = 0;
				cursor.y = 25;
				int count = 0;
				for (int i = 0; i < fleets[activeFleet].units.length; i++) {
					if (fleets[activeFleet].units[i] != null && fleets[activeFleet].units[i].side == caseType) {
						count++;
					}
				}
				listColumn = 1;
				selectedIndex = 0;
				if (count > 0) {
					tableRows = new String[count][4];
					rowChecked = new boolean[tableRows.length];
					detailLabels = new String[4];
					buffer = new byte[tableRows.length];
					int row = 0;
					for (int i = 0; i < fleets[activeFleet].units.length; i++) {
						if (fleets[activeFleet].units[i] != null && fleets[activeFleet].units[i].side == caseType) {
							Unit unit = fleets[activeFleet].units[i];
							tableRows[row][0] = unitTypeNames[unit.type];
							tableRows[row][1] = String.valueOf(unit.attack);
							tableRows[row][2] = String.valueOf(unit.hp);
							tableRows[row][3] = String.valueOf(unit.price);
							buffer[row] = unit.rank;
							rowChecked[row] = false;
							row++;
						}
					}
					for (int i = 0; i < detailLabels.length; i++) {
						detailLabels[i] = optionTable[16][i];
					}
					break;
				}
				phase = 78;
				returnPhase = 54;
				message = "\u6ca1\u6709\u8230\u961f\u4fe1\u606f";
				cursor.active = -1;
				break;
			}
			case 1: {
				phase = 56;
				cursor.active = 6;
				board.resetScroll();
				lastClickPos[0] = cursor.x;
				lastClickPos[1] = cursor.y;
				cursor.x = 0;
				cursor.y = 25;
				int count = 0;
				for (int i = 0; i < fleets[activeFleet].units.length; i++) {
					if (fleets[activeFleet].units[i] != null && fleets[activeFleet].units[i].side != caseType) {
						count++;
					}
				}
				listColumn = 1;
				selectedIndex = 0;
				if (count > 0) {
					tableRows = new String[count][4];
					rowChecked = new boolean[tableRows.length];
					detailLabels = new String[4];
					buffer = new byte[tableRows.length];
					int row = 0;
					for (int i = 0; i < fleets[activeFleet].units.length; i++) {
						if (fleets[activeFleet].units[i] != null && fleets[activeFleet].units[i].side != caseType) {
							Unit unit = fleets[activeFleet].units[i];
							tableRows[row][0] = unitTypeNames[unit.type];
							tableRows[row][1] = String.valueOf(unit.attack);
							tableRows[row][2] = String.valueOf(unit.hp);
							tableRows[row][3] = String.valueOf(unit.price);
							rowChecked[row] = false;
							buffer[row] = unit.rank;
							row++;
						}
					}
					for (int i = 0; i < detailLabels.length; i++) {
						detailLabels[i] = optionTable[16][i];
					}
					break;
				}
				phase = 78;
				returnPhase = 56;
				message = "\u6ca1\u6709\u8230\u961f\u4fe1\u606f";
				cursor.active = -1;
				break;
			}
			default:
				break;
			}
			clickPending = false;
			done = false;
		} else if ((clickPending || done) && phase == 77) {
			phase = 35;
			clickPending = false;
			done = false;
		} else if ((clickPending || done) && (phase == 54 || phase == 56)) {
			phase = 35;
			cursor.active = 11;
			cursor.x = lastClickPos[0];
			cursor.y = lastClickPos[1];
			clickPending = false;
			done = false;
		} else if (phase > 7 && phase < 10 || phase > 30 && phase <= 34) {
			// short opening animation before a screen is shown
			if (animTick++ > 100) {
				animTick = 0;
			}
			if (animTick % 3 == 0) {
				phase++;
			}
			if (phase == 10) {
				if (nextPhase == 13) {
					isActive = true;
					phase = 13;
					cursor.active = 7;
					lastClickPos[0] = fleets[activeFleet].mapX * 32 + 15;
					lastClickPos[1] = fleets[activeFleet].mapY * 32 + 10;
					cursor.x = lastClickPos[0];
					cursor.y = lastClickPos[1];
					// The view origin is set 88 and 104 pixels up and left of the cursor.
					cursorX = cursor.x - 88;
					cursorY2 = cursor.y - 104;
				} else if (nextPhase == 0) {
					phase = 0;
					cursor.active = 0;
					cursor.x = lastClickPos[0];
					cursor.y = lastClickPos[1];
					cursorX = cursor.x - 88;
					cursorY2 = cursor.y - 104;
				} else if (nextPhase == 10) {
					cursor.active = 6;
					board.resetScroll();
					cursor.x = 0;
					cursor.y = 25;
					int count = 0;
					// Units are compacted first so that the first countOccupied slots are the ones
					// scanned. Each listed unit's state becomes its row number and every other
					// unit gets -10; this is how a checked row is tied back to its unit.
					fleets[activeFleet].compactUnits();
					int occupied = countOccupied(activeFleet);
					for (int i = 0; i < occupied; i++) {
						if (fleets[activeFleet].units[i] != null
								&& fleets[activeFleet].units[i].type < 20
								&& countUnits(fleets[activeFleet].units[i]) > 0) {
							count++;
						}
					}
					if (count > 0) {
						tableRows = new String[count][6];
						rowChecked = new boolean[tableRows.length];
						detailLabels = new String[6];
						buffer = new byte[count];
						listColumn = 1;
						selectedIndex = 0;
						int row = 0;
						for (int i = 0; i < occupied; i++) {
							if (fleets[activeFleet].units[i] != null) {
								Unit unit = fleets[activeFleet].units[i];
								if (unit.type < 20 && countUnits(unit) > 0) {
									tableRows[row][0] = unitTypeNames[unit.type];
									tableRows[row][1] = rankNames[unit.rank];
									tableRows[row][2] = typeNames[unit.role];
									tableRows[row][3] = String.valueOf(unit.hp);
									tableRows[row][4] = String.valueOf(unit.price);
									tableRows[row][5] = String.valueOf(unit.attack);
									buffer[row] = unit.rank;
									rowChecked[row] = false;
									fleets[activeFleet].units[i].state = (byte) row;
									row++;
								} else {
									fleets[activeFleet].units[i].state = -10;
								}
							}
						}
						for (int i = 0; i < detailLabels.length; i++) {
							detailLabels[i] = optionTable[13][i];
						}
					} else {
						phase = 78;
						returnPhase = 10;
						message = "\u6ca1\u6709\u8230\u961f";
						cursor.active = -1;
					}
				} else if (nextPhase == 31) {
					phase = 31;
					nextPhase = 120;
					activeFleet = activeFleetNext;
					infoTexts = new String[3];
					infoTexts[0] = optionTable[8][1];
					infoTexts[1] = labelList[fleets[activeFleet].id - 1];
					infoTexts[2] = optionTable[8][2];
				}
			} else if ((phase == 33 || phase == 34) && nextPhase == 120) {
				activeFleet = activeFleetNext;
				phase = 120;
				busy = true;
				for (int r = 0; r < 8; r++) {
					for (int c = 0; c < 8; c++) {
						hitMap[r][c] = 0;
						ownerGrid[r][c] = -1;
					}
				}
				cursor.active = -1;
				counter = 0;
			}
		} else if ((clickPending || done) && phase == 23) {
			// buy or swap the chosen weapon
			clickPending = false;
			done = false;
			int notEnough = 0;
			if (equipIndex[selectedIndex] > -1) {
				phase = 14;
				cursor.active = 8;
				menuItems2 = new String[actionNames.length];
				for (int i = 0; i < menuItems2.length; i++) {
					menuItems2[i] = actionNames[i];
				}
				this.menuIndex = 2;
				lastClickPos[0] = cursor.x;
				lastClickPos[1] = cursor.y;
				if (actionKind == 0) {
					// Column 4 of weaponStats is used as the weapon's price, both here and in the
					// swap branch below.
					if (fleets[activeFleet].gold < weaponStats[equipIndex[selectedIndex]][4]) {
						notEnough = 1;
					} else {
						fleets[activeFleet].weaponType = equipIndex[selectedIndex];
						fleets[activeFleet].equipWeapon(fleets[activeFleet].selectedUnit, fleets[activeFleet].weaponType, 0, true);
						fleets[activeFleet].gold -= weaponStats[equipIndex[selectedIndex]][4];
					}
				} else {
					fleets[activeFleet].newWeaponType = equipIndex[selectedIndex];
					int gold = fleets[activeFleet].gold;
					Unit unit = fleets[activeFleet].units[fleets[activeFleet].selectedUnit];
					// the replaced weapon is sold back for half its price
					int funds = gold + weaponStats[unit.weapons[fleets[activeFleet].weaponType].type][4] / 2;
					if (funds < weaponStats[fleets[activeFleet].newWeaponType][4]) {
						notEnough = 1;
					} else {
						fleets[activeFleet].equipWeapon(fleets[activeFleet].selectedUnit, fleets[activeFleet].weaponType,
								fleets[activeFleet].newWeaponType, false);
						int rest = funds - weaponStats[fleets[activeFleet].newWeaponType][4];
						fleets[activeFleet].gold = rest;
					}
				}
				syncCursor(0);
				if (notEnough != 0) {
					phase = 78;
					returnPhase = 21;
					message = "\u4e0d\u8db3\u8d44\u8d22";
					cursor.active = -1;
				}
			}
			goldText = String.valueOf(fleets[activeFleet].gold);
		} else if ((clickPending || done) && phase == 22) {
			applyDetailChoice();
			clickPending = false;
			done = false;
		} else if ((clickPending || done) && phase == 21) {
			phase = 22;
			cursor.active = 6;
			detailMode = 0;
			board.resetScroll();
			cursor.x = 0;
			cursor.y = 122;
			Unit unit = fleets[activeFleet].units[selectedIndex];
			fleets[activeFleet].selectedUnit = selectedIndex;
			loadWeaponList(unit);
			clickPending = false;
			done = false;
		} else if (clickPending && cursor.active == 6 && (phase == 10 || phase == 19 || phase == 24 || phase == 16)) {
			clickPending = false;
			if (rowChecked[selectedIndex]) {
				rowChecked[selectedIndex] = false;
			} else {
				rowChecked[selectedIndex] = true;
			}
			if (phase == 10) {
				int count = 0;
				for (int i = 0; i < rowChecked.length; i++) {
					if (rowChecked[i]) {
						count++;
					}
				}
				// Checking an eighth row groups the units right away. transitUnits and each
				// movingGroups entry hold 8 units.
				if (count >= 8) {
					groupUnits();
				}
			} else if (phase == 16) {
				// Rows with no equipment index (below 0) cannot stay checked. rowFlags records 1
				// for checked and -1 for unchecked.
				if (rowChecked[selectedIndex] && equipIndex[selectedIndex] < 0) {
					rowChecked[selectedIndex] = false;
				}
				if (rowChecked[selectedIndex]) {
					rowFlags[selectedIndex] = 1;
				} else if (!rowChecked[selectedIndex]) {
					rowFlags[selectedIndex] = -1;
				}
				int count = 0;
				for (int i = 0; i < rowChecked.length; i++) {
					if (rowChecked[i]) {
						count++;
					}
				}
				if (count > 1) {
					prepareDeploy();
				}
			} else if (phase == 24) {
				if (rowChecked[selectedIndex]) {
					pendingCost += Integer.parseInt(tableRows[selectedIndex][4]);
				} else if (!rowChecked[selectedIndex]) {
					pendingCost -= Integer.parseInt(tableRows[selectedIndex][4]);
				}
				if (pendingCost < 0) {
					pendingCost = 0;
				}
			}
		} else if ((clickPending || done) && cursor.active == 0 && phase == 70) {
			// click on the overview map
			int found = 0;
			for (int i = 0; i < fleets.length; i++) {
				if (fleets[i].strength > 0 && fleets[i].owner < 4
						&& cursor.x > fleets[i].mapX * 9 + 5
						&& cursor.x < fleets[i].mapX * 9 + 13
						&& cursor.labelY > fleets[i].mapY * 10 + 8
						&& cursor.labelY < fleets[i].mapY * 10 + 16) {
					cursorX = fleets[i].mapX * 32 - 88;
					cursorY2 = fleets[i].mapY * 32 - 104;
					cursorCell[0] = fleets[i].mapX * 32 + 12;
					cursorCell[1] = fleets[i].mapY * 32 + 12;
					nextPhase = 1;
					found = 1;
					activeFleet = (byte) i;
					loadDetails(1);
					placePopup(0, 0, 0);
					cursor.active = 0;
					confirmed = true;
					animTick = 0;
					isReady = true;
				}
			}
			if (found == 0) {
				nextPhase = 0;
				// This roughly inverts the overview scaling. Overview x 32 becomes 32*32/9 - 5 =
				// 108 map pixels.
				cursorCell[0] = cursor.x * 32 / 9 - 5;
				cursorCell[1] = cursor.y * 32 / 10 + 8;
				cursorX = cursorCell[0] - 88;
				cursorY2 = cursorCell[1] - 104;
				animTick = 0;
				isReady = true;
				confirmed = true;
				placePopup(0, 0, 0);
			}
			clickPending = false;
			done = false;
		} else if ((clickPending || done) && phase == 15) {
			if (!cancelling) {
				phase = 16;
				cursor.active = 6;
				cursor.x = 0;
				cursor.y = 25;
				board.resetScroll();
				buildBuildList();
				clickPending = false;
				done = false;
			} else if (clickPending && !done) {
				cancelling = false;
				phase = 14;
				cursor.active = 8;
				menuItems2 = new String[actionNames.length];
				for (int i = 0; i < menuItems2.length; i++) {
					menuItems2[i] = actionNames[i];
				}
				this.menuIndex = 0;
				syncCursor(0);
				clickPending = false;
			}
		} else if ((clickPending || done) && phase == 14 && cursor.active == 8) {
			switch (this.menuIndex) {
			case 0:
				// A build needs at least 100 gold, checked before whether the fleet can build at
				// all.
				if (fleets[activeFleet].gold < 100) {
					phase = 78;
					returnPhase = 15;
					message = "\u4e0d\u8db3\u8d44\u8d22";
					cursor.active = -1;
					break;
				}
				if (!fleets[activeFleet].canBuild()) {
					phase = 78;
					returnPhase = 15;
					message = "\u6b63\u5728\u8230\u961f\u751f\u4ea7\u4e2d...";
					cursor.active = -1;
					break;
				}
				phase = 15;
				cursorCell[0] = cursor.x;
				cursorCell[1] = cursor.y;
				cursor.active = 6;
				board.resetScroll();
				cursor.x = 0;
				cursor.y = 25;
				cancelling = false;
				buildActionMenu();
				break;
			case 1: {
				phase = 19;
				cursor.active = 6;
				board.resetScroll();
				cursor.x = 0;
				cursor.y = 25;
				int occupied = countOccupied(activeFleet);
				if (occupied > 0) {
					fleets[activeFleet].compactUnits();
					tableRows = new String[occupied][5];
					rowChecked = new boolean[tableRows.length];
					repairLevels = new byte[tableRows.length];
					listIndices = new byte[tableRows.length];
					detailLabels = new String[5];
					goldText = String.valueOf(fleets[activeFleet].gold);
					buffer = new byte[tableRows.length];
					selectedIndex = 0;
					listColumn = 1;
					for (int i = 0; i < tableRows.length; i++) {
						Unit unit = fleets[activeFleet].units[i];
						tableRows[i][0] = unitTypeNames[unit.type];
						tableRows[i][1] = String.valueOf(unit.hp);
						tableRows[i][2] = String.valueOf(unit.attack);
						tableRows[i][3] = String.valueOf(unit.exp);
						tableRows[i][4] = String.valueOf(unit.price);
						buffer[i] = unit.rank;
						rowChecked[i] = false;
						listIndices[i] = (byte) i;
						if (unit.hp < unit.maxHp) {
							repairLevels[i] = 1;
						} else {
							repairLevels[i] = 0;
						}
					}
					for (int i = 0; i < detailLabels.length; i++) {
						detailLabels[i] = optionTable[5][i];
					}
					break;
				}
				phase = 78;
				returnPhase = 19;
				message = "\u4e0d\u80fd\u4fee\u7406";
				cursor.active = -1;
				break;
			}
			case 2: {
				phase = 21;
				cursor.active = 6;
				board.resetScroll();
				cursor.x = 0;
				cursor.y = 25;
				int occupied = countOccupied(activeFleet);
				if (occupied > 0) {
					fleets[activeFleet].compactUnits();
					tableRows = new String[occupied][4];
					rowChecked = new boolean[tableRows.length];
					detailLabels = new String[4];
					goldText = String.valueOf(fleets[activeFleet].gold);
					buffer = new byte[tableRows.length];
					selectedIndex = 0;
					listColumn = 1;
					for (int i = 0; i < tableRows.length; i++) {
						Unit unit = fleets[activeFleet].units[i];
						tableRows[i][0] = unitTypeNames[unit.type];
						tableRows[i][1] = String.valueOf(unit.attack);
						tableRows[i][2] = String.valueOf(unit.hp);
						tableRows[i][3] = String.valueOf(unit.exp);
						rowChecked[i] = false;
						buffer[i] = unit.rank;
					}
					for (int i = 0; i < detailLabels.length; i++) {
						detailLabels[i] = optionTable[6][i];
					}
					break;
				}
				phase = 78;
				returnPhase = 21;
				message = "\u6ca1\u6709\u8230\u961f";
				cursor.active = -1;
				break;
			}
			case 3: {
				phase = 24;
				cursor.active = 6;
				pendingCost = 0;
				board.resetScroll();
				cursor.x = 0;
				cursor.y = 25;
				int occupied = countOccupied(activeFleet);
				if (occupied < 1) {
					phase = 78;
					returnPhase = 24;
					message = "\u6ca1\u6709\u8230\u961f";
					cursor.active = -1;
					break;
				}
				tableRows = new String[occupied][5];
				rowChecked = new boolean[tableRows.length];
				detailLabels = new String[5];
				buffer = new byte[tableRows.length];
				listIndices = new byte[tableRows.length];
				goldText = String.valueOf(fleets[activeFleet].gold);
				listColumn = 1;
				selectedIndex = 0;
				cancelling = false;
				for (int i = 0; i < listIndices.length; i++) {
					listIndices[i] = -1;
				}
				int row = 0;
				for (int i = 0; i < fleets[activeFleet].units.length; i++) {
					if (fleets[activeFleet].units[i] != null) {
						Unit unit = fleets[activeFleet].units[i];
						tableRows[row][0] = unitTypeNames[unit.type];
						tableRows[row][1] = String.valueOf(unit.hp);
						tableRows[row][2] = String.valueOf(unit.attack);
						tableRows[row][3] = String.valueOf(unit.price);
						tableRows[row][4] = String.valueOf(unit.exp);
						buffer[row] = unit.rank;
						listIndices[row] = (byte) i;
						rowChecked[row] = false;
						row++;
					}
				}
				for (int i = 0; i < detailLabels.length; i++) {
					detailLabels[i] = optionTable[12][i];
				}
				break;
			}
			default:
				break;
			}
			clickPending = false;
			done = false;
		} else if ((clickPending || done || resetPending) && phase == 78) {
			// leave the message box and return to the screen that raised it
			if (returnPhase == 10) {
				openMenu(1, 1);
				this.menuIndex = 0;
				syncCursor(0);
			} else if (returnPhase == 15 || returnPhase == 19 || returnPhase == 24 || returnPhase == 21) {
				syncCursor(0);
				phase = 14;
				cursor.active = 8;
				menuItems2 = new String[actionNames.length];
				for (int i = 0; i < menuItems2.length; i++) {
					menuItems2[i] = actionNames[i];
				}
				if (returnPhase == 15) {
					this.menuIndex = 0;
				} else if (returnPhase == 19) {
					this.menuIndex = 1;
				} else if (returnPhase == 21) {
					this.menuIndex = 2;
				} else if (returnPhase == 24) {
					this.menuIndex = 3;
				}
			} else if (returnPhase == 54 || returnPhase == 56) {
				phase = 35;
				cursor.active = 11;
			} else if (returnPhase == 22) {
				phase = 22;
				cursor.active = 6;
			}
			clickPending = false;
			done = false;
			resetPending = false;
		} else if ((clickPending || done) && cursor.active == 10 && phase == 82) {
			if (transitUnits[selectedIndex] != null) {
				message = unitTypeNames[transitUnits[selectedIndex].type];
				phase = 83;
				cursor.active = 6;
				board.resetScroll();
				listColumn = caseType;
				int count = 0;
				for (int i = 0; i < transitUnits[selectedIndex].weapons.length; i++) {
					if (transitUnits[selectedIndex].weapons[i] != null) {
						count++;
					}
				}
				detailRows = new String[count][5];
				for (int i = 0; i < detailRows.length; i++) {
					if (transitUnits[selectedIndex].weapons[i] != null) {
						detailRows[i][0] = weaponNames[transitUnits[selectedIndex].weapons[i].type];
						detailRows[i][1] = String.valueOf(transitUnits[selectedIndex].weapons[i].power);
						detailRows[i][2] = String.valueOf(transitUnits[selectedIndex].weapons[i].ammo);
						detailRows[i][3] = String.valueOf(transitUnits[selectedIndex].weapons[i].range);
						detailRows[i][4] = String.valueOf(transitUnits[selectedIndex].weapons[i].hitRate);
					}
				}
				Unit unit = transitUnits[selectedIndex];
				unitStats2[0] = (short) unit.type;
				unitStats2[1] = unit.supply;
				unitStats2[2] = unit.supply;
				unitStats2[3] = unit.maxHp;
				unitStats2[4] = unit.hp;
				unitStats2[5] = unitStats[unit.type][0];
				unitStats2[6] = unit.attack;
				unitStats2[7] = unitStats[unit.type][2];
				unitStats2[8] = unit.armor;
				unitStats2[9] = unitStats[unit.type][3];
				unitStats2[10] = (short) unit.price;
				unitStats2[11] = (short) unit.rank;
				unitStats2[12] = (short) unit.side;
				selectedIndex = 0;
			}
			clickPending = false;
			done = false;
		} else if ((clickPending || done || resetPending) && phase == 83) {
			phase = 82;
			syncCursor(0);
			placePopup(10, 140, 29);
			cursor.active = 10;
			done = false;
			resetPending = false;
			clickPending = false;
		} else if ((clickPending || done) && phase == 88 && cursor.active == 10) {
			phase = 89;
			cursor.active = 6;
			board.resetScroll();
			listColumn = groupsByUnit[selectedGroup][selectedIndex].side;
			message = unitTypeNames[groupsByUnit[selectedGroup][selectedIndex].type];
			int count = 0;
			for (int i = 0; i < groupsByUnit[selectedGroup][selectedIndex].weapons.length; i++) {
				if (groupsByUnit[selectedGroup][selectedIndex].weapons[i] != null) {
					count++;
				}
			}
			detailRows = new String[count][5];
			for (int i = 0; i < detailRows.length; i++) {
				if (groupsByUnit[selectedGroup][selectedIndex].weapons[i] != null) {
					detailRows[i][0] = weaponNames[groupsByUnit[selectedGroup][selectedIndex].weapons[i].type];
					detailRows[i][1] = String.valueOf(groupsByUnit[selectedGroup][selectedIndex].weapons[i].power);
					detailRows[i][2] = String.valueOf(groupsByUnit[selectedGroup][selectedIndex].weapons[i].ammo);
					detailRows[i][3] = String.valueOf(groupsByUnit[selectedGroup][selectedIndex].weapons[i].range);
					detailRows[i][4] = String.valueOf(groupsByUnit[selectedGroup][selectedIndex].weapons[i].hitRate);
				}
			}
			Unit unit = groupsByUnit[selectedGroup][selectedIndex];
			unitStats2[0] = (short) unit.type;
			unitStats2[1] = unit.supply;
			unitStats2[2] = unit.supply;
			unitStats2[3] = unit.maxHp;
			unitStats2[4] = unit.hp;
			unitStats2[5] = unitStats[unit.type][0];
			unitStats2[6] = unit.attack;
			unitStats2[7] = unitStats[unit.type][2];
			unitStats2[8] = unit.armor;
			unitStats2[9] = unitStats[unit.type][3];
			unitStats2[10] = (short) unit.price;
			unitStats2[11] = (short) unit.rank;
			unitStats2[12] = (short) unit.side;
			selectedIndex = 0;
			clickPending = false;
			done = false;
		} else if ((clickPending || done || resetPending) && phase == 89) {
			phase = 88;
			selectedIndex = 0;
			syncCursor(0);
			placePopup(10, 140, 29);
			cursor.active = 10;
			done = false;
			resetPending = false;
			clickPending = false;
		} else if ((clickPending || done) && phase == 18) {
			if (cancelling) {
				fleets[activeFleet].building = false;
				fleets[activeFleet].buildType = 0;
				fleets[activeFleet].buildOrder = null;
				fleets[activeFleet].buildProgress = 0;
			} else {
				fleets[activeFleet].building = true;
				// Build time is ten times column 4 of the unit's stats. The cost is deducted only
				// after startBuild.
				fleets[activeFleet].buildTime = (short) (unitStats[fleets[activeFleet].buildType][4] * 10);
				fleets[activeFleet].startBuild();
				fleets[activeFleet].gold -= buildCost;
			}
			amount = 0;
			openMenu(1, 1);
			syncCursor(0);
			cancelling = false;
			clickPending = false;
			done = false;
		} else if ((clickPending || done) && phase == 26) {
			fleets[activeFleet].attackStat = equipChoice[0];
			fleets[activeFleet].defenseStat = equipChoice[1];
			fleets[activeFleet].rangeStat = equipChoice[2];
			fleets[activeFleet].freePoints = equipChoice[3];
			nextPhase = 0;
			confirmed = true;
			animTick = 0;
			placePopup(0, 0, 0);
			isReady = true;
			clickPending = false;
			done = false;
		} else if ((clickPending || done) && cursor.active == 0 && phase != 13) {
			// click on the strategic map
			int found = 0;
			if (!confirmed && !busy) {
				// The transit marker takes clicks in a 40 by 40 box centred on currentPos.
				if ((transitState == 1 || transitState == 2)
						&& cursor.x > currentPos[0] - 20
						&& cursor.x < currentPos[0] + 20
						&& cursor.labelY > currentPos[1] - 20
						&& cursor.labelY < currentPos[1] + 20) {
					nextPhase = 81;
					cursorCell[0] = cursor.x;
					cursorCell[1] = cursor.y;
					placePopup(2, cursor.x, cursor.y);
					menuItems2 = new String[4];
					for (int i = 0; i < menuItems2.length; i++) {
						menuItems2[i] = menuItems[0][i];
					}
					this.menuIndex = 0;
					confirmed = true;
					animTick = 0;
					isReady = true;
					transitState = 2;
					found = 1;
				}
				if (found == 0) {
					// Group markers take clicks from 15 pixels above to 7 below their position and
					// 15 to either side; only groups in state 2 or 5 respond.
					for (int i = 0; i < groupStates.length; i++) {
						if (groupsByUnit[i][0] != null
								&& (groupStates[i] == 2 || groupStates[i] == 5)
								&& cursor.x > groupPos[i][0] - 15
								&& cursor.x < groupPos[i][0] + 15
								&& cursor.labelY > groupPos[i][1] - 15
								&& cursor.labelY < groupPos[i][1] + 7) {
							nextPhase = 87;
							selectedGroup = (byte) i;
							groupSide = groupsByUnit[i][0].side;
							cursorCell[0] = cursor.x;
							cursorCell[1] = cursor.y;
							popupViewX = cursorX - 7;
							popupViewY = cursorY2 - 3;
							if (popupViewX < 0) {
								popupViewX = 0;
							}
							if (popupViewY < 0) {
								popupViewY = 0;
							}
							if (popupViewX < 576 - viewWidth) {
								popupViewX = 576 - viewWidth;
							}
							if (popupViewY < 640 - viewHeight) {
								popupViewY = 640 - viewHeight;
							}
							placePopup(2, cursor.x, cursor.y);
							menuItems2 = new String[1];
							for (int n = 0; n < 1; n++) {
								menuItems2[0] = menuItems[0][2];
							}
							this.menuIndex = 0;
							confirmed = true;
							animTick = 0;
							isReady = true;
						}
					}
				}
			}
			if (!confirmed && !busy && !blocked && cursor.active == 0) {
				for (int i = 0; i < fleets.length; i++) {
					if (fleets[i].strength > 0 && fleets[i].owner < 4
							&& cursor.x > fleets[i].mapX * 32
							&& cursor.x < (fleets[i].mapX + 1) * 32
							&& cursor.labelY > fleets[i].mapY * 32
							&& cursor.labelY < (fleets[i].mapY + 1) * 32) {
						// A second click on the active fleet opens its four-entry menu, but only
						// if caseType owns it; otherwise its details are shown again.
						if (phase == 1 && activeFleet == i) {
							if (ownerOf(i) == caseType) {
								nextPhase = 2;
								placePopup(2, fleets[i].mapX * 32 - 10, fleets[i].mapY * 32 + 10);
								cursorCell[0] = cursor.x;
								cursorCell[1] = cursor.y;
								menuItems2 = new String[4];
								for (int n = 0; n < menuItems2.length; n++) {
									menuItems2[n] = menuItems[1][n];
								}
								this.menuIndex = 0;
								activeFleet = (byte) i;
							} else {
								nextPhase = 1;
								cursor.menuIndex = i;
								placePopup(0, 0, 0);
								loadDetails(1);
							}
						} else {
							activeFleet = (byte) i;
							nextPhase = 1;
							cursor.menuIndex = i;
							placePopup(0, 0, 0);
							loadDetails(1);
						}
						confirmed = true;
						animTick = 0;
						isReady = true;
					}
				}
			}
			// A click on empty map space in phase 0 or 1 opens the five-entry menu centred on the
			// view.
			if (!confirmed && !busy && !blocked && (clickPending || done)
					&& phase != 13 && cursor.active == 0
					&& (phase == 0 || phase == 1)) {
				cursorCell[0] = cursor.x;
				cursorCell[1] = cursor.y;
				nextPhase = 3;
				placePopup(2, cursorX + viewWidth / 2, cursorY2 + viewHeight / 2);
				confirmed = true;
				animTick = 0;
				isReady = true;
				menuItems2 = new String[5];
				for (int i = 0; i < menuItems2.length; i++) {
					menuItems2[i] = menuItems[2][i];
				}
				this.menuIndex = 0;
			}
			clickPending = false;
			done = false;
		} else {
			// On the first idle frame the opening popup is shown once; firstShow forces phase 0
			// that one time.
			if (!confirmed && !busy && introPending && cursor.active == 0 && !blocked) {
				if (firstShow) {
					phase = 0;
					firstShow = false;
					nextPhase = 0;
				} else {
					nextPhase = 0;
				}
				confirmed = true;
				animTick = 0;
				placePopup(0, 0, 0);
				isReady = true;
				introPending = false;
			}
		}
		if ((clickPending || done) && !confirmed && busy && phase == 35 && cursor.active == 11 && cmdHint == 0
				&& board.charMode == -1) {
			// click on a battle tile opens its command menu
			int[] cell = new int[2];
			toGridCell(cursor.x, cursor.y, cell);
			int col = cell[0];
			int row = cell[1];
			if (hitMap[row][col] > 0) {
				nextPhase = 61;
				cursorCell[0] = col;
				cursorCell[1] = row;
				this.tileTeam = (byte) getTileTeam(row, col);
				int slot = findSlotOf(row, col);
				if (this.tileTeam == neutralSide) {
					menuItems2 = new String[1];
					menuItems2[0] = menuItems[3][3];
					menuVariant = 4;
				} else {
					if (fleets[activeFleet].owner != caseType) {
						int onBorder = 0;
						int own = 0;
						for (int r = 0; r < 8; r++) {
							for (int c = 0; c < 8; c++) {
								if (getTileTeam(c, r) == caseType && c < 4 && r > 4) {
									onBorder++;
								}
							}
						}
						for (int i = 0; i < fleets[activeFleet].units.length; i++) {
							if (fleets[activeFleet].units[i] != null && fleets[activeFleet].units[i].side == caseType) {
								own++;
							}
						}
						// fleetFull is only recomputed when caseType does not own the fleet, and
						// it adds the last entry of the tile menu.
						if (onBorder == own) {
							fleetFull = true;
						} else {
							fleetFull = false;
						}
					}
					byte state = fleets[activeFleet].units[slot].state;
					// Units of type above 19 only have command menus for states 1 and 2.
					if (fleets[activeFleet].units[slot].type > 19) {
						if (fleets[activeFleet].units[slot].state == 1) {
							state = 1;
						} else {
							state = 2;
						}
					}
					if (cmdHint == 0) {
						if (state == 2) {
							if (fleetFull) {
								menuItems2 = new String[2];
								int n = 0;
								for (int i = 3; i < 5; i++) {
									menuItems2[n] = menuItems[3][i];
									n++;
								}
							} else {
								menuItems2 = new String[1];
								menuItems2[0] = menuItems[3][3];
							}
							menuVariant = 3;
						} else if (state == 0) {
							if (fleetFull) {
								menuItems2 = new String[4];
								int n = 0;
								for (int i = 0; i < 5; i++) {
									if (i != 2) {
										menuItems2[n] = menuItems[3][i];
										n++;
									}
								}
							} else {
								menuItems2 = new String[3];
								int n = 0;
								for (int i = 0; i < 4; i++) {
									if (i != 2) {
										menuItems2[n] = menuItems[3][i];
										n++;
									}
								}
							}
							menuVariant = 1;
						} else if (state == 1) {
							if (fleetFull) {
								menuItems2 = new String[3];
								int n = 0;
								for (int i = 1; i < 5; i++) {
									if (i != 2) {
										menuItems2[n] = menuItems[3][i];
										n++;
									}
								}
							} else {
								menuItems2 = new String[2];
								int n = 0;
								for (int i = 1; i < 4; i++) {
									if (i != 2) {
										menuItems2[n] = menuItems[3][i];
										n++;
									}
								}
							}
							menuVariant = 2;
						}
					}
				}
				this.menuIndex = 0;
				placePopup(2, cursor.x, cursor.y);
				confirmed = true;
				animTick = 0;
				isReady = true;
				clickPending = false;
				done = false;
			}
		}
		if ((clickPending || done) && !confirmed && busy && phase == 35 && cursor.active == 11 && cmdHint == 0
				&& board.charMode == -1) {
			nextPhase = 51;
			cursor.returnMode = 2;
			confirmed = true;
			animTick = 0;
			isReady = true;
			menuItems2 = new String[5];
			for (int i = 0; i < menuItems2.length; i++) {
				menuItems2[i] = menuItems[4][i];
			}
			this.menuIndex = 0;
			placePopup(2, cursor.x, cursor.y);
			clickPending = false;
			done = false;
		}
		if (cursor.active != 0 && cursor.active != 1 && cursor.active != 7) {
			if (cursor.active == 2) {
				// horizontal popup menu
				if (keyLeft) {
					cursor.x -= 14;
					this.menuIndex--;
				}
				if (keyRight) {
					cursor.x += 14;
					this.menuIndex++;
				}
				if (cursor.x < cursor.targetX) {
					cursor.x = cursor.targetX;
					this.menuIndex = 0;
				}
				if (phase == 2 || phase == 81) {
					// Entries are 14 pixels wide. A 56 pixel label width allows x up to
					// targetX+42, which is index 3, so there are four entries. Widths 70 and 42
					// likewise cap the index at 4 and 2.
					if (cursor.x + 14 >= cursor.targetX + labelWidths[0]) {
						cursor.x = cursor.targetX + labelWidths[0] - 14;
						this.menuIndex = 3;
					}
				} else if (phase == 87) {
					cursor.x = cursor.targetX;
					this.menuIndex = 0;
				} else if (phase == 3 || phase == 51) {
					if (cursor.x + 14 >= cursor.targetX + labelWidths[1]) {
						cursor.x = cursor.targetX + labelWidths[1] - 14;
						this.menuIndex = 4;
					}
				} else if (phase == 124) {
					if (cursor.x + 14 >= cursor.targetX + labelWidths[2]) {
						cursor.x = cursor.targetX + labelWidths[2] - 14;
						this.menuIndex = 2;
					}
				} else if (phase == 61) {
					if (this.menuIndex < 0) {
						this.menuIndex = 0;
						cursor.x = cursor.targetX;
					}
					// The tile menu's length varies from 1 to 4, so it is clamped by its actual
					// item count rather than by a fixed width.
					if (this.menuIndex > menuItems2.length - 1) {
						this.menuIndex = (byte) (menuItems2.length - 1);
						cursor.x = cursor.targetX + this.menuIndex * 14;
					}
				}
				if (keyLeft) {
					keyLeft = false;
				}
				if (keyRight) {
					keyRight = false;
				}
			} else if (cursor.active == 6 && phase != 22) {
				if (phase == 10 || phase == 16 || phase == 19 || phase == 21 || phase == 23 || phase == 54
						|| phase == 56 || phase == 24 || phase == 64) {
					if (keyUp) {
						selectedIndex--;
					}
					if (keyDown) {
						selectedIndex++;
					}
					// List rows start at y 25, one Cursor.rowHeight apart, and the cursor is kept
					// between 25 and 152.
					if (tableRows != null) {
						if (selectedIndex > tableRows.length - 1) {
							selectedIndex = (byte) (tableRows.length - 1);
							cursor.y = 25 + Cursor.rowHeight * selectedIndex;
						}
					} else {
						selectedIndex = 0;
					}
					if (cursor.y < 25) {
						cursor.y = 25;
					}
					if (cursor.y > 152) {
						cursor.y = 152;
					}
					if (selectedIndex < 0) {
						selectedIndex = 0;
					}
					if (keyLeft) {
						listColumn--;
					}
					if (keyRight) {
						listColumn++;
					}
					if (listColumn < 1) {
						listColumn = 1;
					}
					if (tableRows != null) {
						// The column index stays between 1 and the column count minus 2. A
						// four-column table allows columns 1 and 2.
						if (listColumn > tableRows[0].length - 2) {
							listColumn = (byte) (tableRows[0].length - 2);
						}
					} else {
						listColumn = 1;
					}
				} else if (phase == 68 || phase == 83 || phase == 89) {
					if (keyUp) {
						selectedIndex--;
					}
					if (keyDown) {
						selectedIndex++;
					}
					if (selectedIndex > detailRows.length - 1) {
						selectedIndex = (byte) (detailRows.length - 1);
					}
					if (cursor.y < 122) {
						cursor.y = 122;
					}
					if (cursor.y > 156) {
						cursor.y = 156;
					}
					if (selectedIndex < 0) {
						selectedIndex = 0;
					}
				} else if (phase == 15) {
					if (keyUp) {
						selectedIndex--;
					}
					if (keyDown) {
						selectedIndex++;
					}
					if (selectedIndex > tableRows.length - 1) {
						selectedIndex = (byte) (tableRows.length - 1);
						cursor.y = 25 + Cursor.rowHeight * selectedIndex;
					}
					if (cursor.y < 25) {
						cursor.y = 25;
					}
					if (cursor.y > 152) {
						cursor.y = 152;
					}
					if (selectedIndex < 0) {
						selectedIndex = 0;
					}
					if (selectedIndex > tableRows.length - 1) {
						selectedIndex = (byte) (tableRows.length - 1);
					}
				} else if (phase == 17) {
					if (keyUp || keyLeft) {
						repairLevels[selectedIndex]--;
					}
					if (keyDown || keyRight) {
						repairLevels[selectedIndex]++;
					}
					if (repairLevels[selectedIndex] < 0) {
						repairLevels[selectedIndex] = 0;
					}
					// Repair levels are kept between 0 and 9.
					if (repairLevels[selectedIndex] > 9) {
						repairLevels[selectedIndex] = 9;
					}
				}
				if (keyUp) {
					keyUp = false;
				}
				if (keyDown) {
					keyDown = false;
				}
				if (keyLeft) {
					keyLeft = false;
				}
				if (keyRight) {
					keyRight = false;
				}
			} else if (phase == 22 && (keyUp || keyDown || keyLeft || keyRight)) {
				if (keyUp) {
					selectedIndex--;
				}
				if (keyDown) {
					selectedIndex++;
				}
				if (selectedIndex > detailRows.length - 1) {
					selectedIndex = (byte) (detailRows.length - 1);
				}
				if (cursor.y < 122) {
					cursor.y = 122;
				}
				if (cursor.y > 156) {
					cursor.y = 156;
				}
				if (selectedIndex < 0) {
					selectedIndex = 0;
				}
				if (keyLeft) {
					this.menuIndex--;
				}
				if (keyRight) {
					this.menuIndex++;
				}
				if (this.menuIndex < 0) {
					this.menuIndex = 0;
				}
				if (this.menuIndex > menuItems2.length - 1) {
					this.menuIndex = (byte) (menuItems2.length - 1);
				}
				if (keyLeft) {
					keyLeft = false;
				}
				if (keyRight) {
					keyRight = false;
				}
				if (keyUp) {
					keyUp = false;
				}
				if (keyDown) {
					keyDown = false;
				}
			} else if (cursor.active == 8) {
				if (keyLeft) {
					this.menuIndex--;
				}
				if (keyRight) {
					this.menuIndex++;
				}
				if (this.menuIndex < 0) {
					this.menuIndex = 0;
				}
				if (this.menuIndex > menuItems2.length - 1) {
					this.menuIndex = (byte) (menuItems2.length - 1);
				}
				if (keyLeft) {
					keyLeft = false;
				}
				if (keyRight) {
					keyRight = false;
				}
			} else if (phase == 26 && cursor.active == 9) {
				if (keyUp) {
					selectedIndex--;
				}
				if (keyDown) {
					selectedIndex++;
				}
				if (selectedIndex < 0) {
					selectedIndex = 0;
				}
				// Only the first three stats can be selected. Left and right move points for that
				// stat through transferPoints.
				if (selectedIndex > 2) {
					selectedIndex = 2;
				}
				if (keyLeft) {
					transferPoints(1, selectedIndex);
				}
				if (keyRight) {
					transferPoints(2, selectedIndex);
				}
				if (keyUp) {
					keyUp = false;
				}
				if (keyDown) {
					keyDown = false;
				}
			} else if (phase == 100) {
				if (clickPending || keyLeft || keyRight) {
					switch (board.cursorIndex) {
					case 0:
						musicOn = !musicOn;
						break;
					case 1:
						hintsOn = !hintsOn;
						break;
					default:
						break;
					}
				}
				if (keyUp) {
					board.cursorIndex--;
				}
				if (keyDown) {
					board.cursorIndex++;
				}
				if (board.cursorIndex < 0) {
					board.cursorIndex = 0;
				}
				if (board.cursorIndex > 1) {
					board.cursorIndex = 1;
				}
				keyRight = false;
				keyLeft = false;
				keyUp = false;
				keyDown = false;
			} else if (phase == 82 && cursor.active == 10) {
				if (keyUp) {
					selectedIndex--;
				}
				if (keyDown) {
					selectedIndex++;
				}
				// The transit list can only be scrolled down to the last slot that countSlots
				// reports.
				int last = countSlots() - 1;
				if (selectedIndex > last) {
					selectedIndex = (byte) last;
				}
				if (selectedIndex < 0) {
					selectedIndex = 0;
				}
				if (keyUp) {
					keyUp = false;
				}
				if (keyDown) {
					keyDown = false;
				}
			} else if (phase == 88 && cursor.active == 10) {
				if (keyUp) {
					selectedIndex--;
				}
				if (keyDown) {
					selectedIndex++;
				}
				if (selectedIndex > groupsByUnit[selectedGroup].length - 1) {
					selectedIndex = (byte) (groupsByUnit[selectedGroup].length - 1);
				}
				if (selectedIndex < 0) {
					selectedIndex = 0;
				}
				if (keyUp) {
					keyUp = false;
				}
				if (keyDown) {
					keyDown = false;
				}
			}
		} else {
			// free cursor movement on the maps
			if (phase == 70) {
				// The overview cursor moves 4 pixels per key and the map cursor 7. In autoMode the
				// map cursor does not move.
				if (keyLeft) {
					cursor.x -= 4;
				}
				if (keyRight) {
					cursor.x += 4;
				}
				if (keyUp) {
					cursor.y -= 4;
				}
				if (keyDown) {
					cursor.y += 4;
				}
			} else if (!autoMode) {
				if (keyLeft) {
					cursor.x -= 7;
				}
				if (keyRight) {
					cursor.x += 7;
				}
				if (keyUp) {
					cursor.y -= 7;
				}
				if (keyDown) {
					cursor.y += 7;
				}
			}
			cursor.labelY = cursor.y + 12;
		}
		if (!busy && phase != 70 && !blocked && phase != 13 && cursor.active != 7) {
			// hovering over a fleet selects it
			for (int i = 0; i < fleets.length; i++) {
				if (fleets[i].strength > 0 && fleets[i].owner < 4 && cursor.x > fleets[i].mapX * 32
						&& cursor.x < (fleets[i].mapX + 1) * 32 && cursor.labelY > fleets[i].mapY * 32
						&& cursor.labelY < (fleets[i].mapY + 1) * 32 && cursor.active == 0 && activeFleet != i) {
					activeFleet = (byte) i;
					nextPhase = 1;
					cursor.menuIndex = i;
					placePopup(0, 0, 0);
					loadDetails(1);
					confirmed = true;
					animTick = 0;
					isReady = true;
				}
			}
		}
		if (confirmDelay > 0) {
			if (animTick++ > 100) {
				animTick = 0;
			}
			if (animTick % 5 == 0) {
				confirmDelay++;
			}
			if (confirmDelay > 2) {
				confirmDelay = 0;
				done = false;
				if (phase == 10) {
					groupUnits();
				} else if (phase == 15 && cancelling) {
					cancelling = false;
					phase = 14;
					cursor.active = 8;
					menuItems2 = new String[actionNames.length];
					for (int i = 0; i < menuItems2.length; i++) {
						menuItems2[i] = actionNames[i];
					}
					this.menuIndex = 0;
					syncCursor(0);
				} else if (phase == 16) {
					int anyChecked = 0;
					if (rowChecked != null) {
						for (int i = 0; i < rowChecked.length; i++) {
							if (rowChecked[i]) {
								anyChecked = 1;
							}
						}
						if (anyChecked != 0) {
							prepareDeploy();
						}
					}
				} else if (phase == 19) {
					for (int i = 0; i < rowChecked.length; i++) {
						if (rowChecked[i]) {
							fleets[activeFleet].repairUnit(i);
						}
					}
					openMenu(1, 1);
					syncCursor(0);
				} else if (phase == 24) {
					for (int i = 0; i < listIndices.length; i++) {
						if (listIndices[i] > -1 && rowChecked[i]) {
							fleets[activeFleet].scrapUnit(listIndices[i]);
						}
					}
					fleets[activeFleet].gold += pendingCost;
					pendingCost = 0;
					openMenu(1, 1);
					syncCursor(0);
				}
			}
		}
		if (done && confirmDelay == 0 && phase != 13) {
			confirmDelay = 1;
			animTick = 0;
			if (phase == 100) {
				setMusicOn(musicOn);
				setHintsOn(hintsOn);
				phase = 35;
				cursor.active = 11;
			}
		}
		if (cancelDelay > 0) {
			if (animTick++ > 100) {
				animTick = 0;
			}
			if (animTick % 5 == 0) {
				cancelDelay++;
			}
			if (cancelDelay > 2) {
				cancelDelay = 0;
				resetPending = false;
				if (phase == 10) {
					openMenu(1, 1);
					syncCursor(0);
				} else if (phase == 14) {
					phase = 2;
					this.menuIndex = 0;
					cursor.active = 2;
					cursor.x = cursorCell[0];
					cursor.y = cursorCell[1];
					menuItems2 = new String[4];
					for (int i = 0; i < menuItems2.length; i++) {
						menuItems2[i] = menuItems[1][i];
					}
				} else if (phase != 15 && phase != 19 && phase != 16 && phase != 17 && phase != 21 && phase != 24
						&& (phase != 23 || detailMode == 2)) {
					if (phase == 22) {
						if (detailMode != 2) {
							phase = 21;
							buildSquadList();
						}
					} else if (phase != 23 && phase == 18) {
						fleets[activeFleet].building = false;
						fleets[activeFleet].buildType = 0;
						fleets[activeFleet].buildOrder = null;
						fleets[activeFleet].buildProgress = 0;
						openMenu(1, 1);
						syncCursor(0);
						cancelling = false;
						amount = 0;
					}
				} else {
					// back to the fleet menu with the entry that was left selected
					byte previousPhase = phase;
					phase = 14;
					cursor.active = 8;
					menuItems2 = new String[actionNames.length];
					for (int i = 0; i < menuItems2.length; i++) {
						menuItems2[i] = actionNames[i];
					}
					// The action menu entry is restored from the phase just left: 15 to 17 give
					// entry 0, 19 gives 1, 21 and 23 give 2, and 24 gives 3. Leaving 24 also drops
					// the pending scrap refund.
					if (previousPhase > 14 && previousPhase < 18) {
						this.menuIndex = 0;
					} else if (previousPhase == 19) {
						this.menuIndex = 1;
					} else if (previousPhase != 21 && previousPhase != 23) {
						if (previousPhase == 24) {
							this.menuIndex = 3;
							pendingCost = 0;
						}
					} else {
						this.menuIndex = 2;
					}
					syncCursor(0);
				}
			}
		}
		if (resetPending && cancelDelay == 0 && phase != 13) {
			cancelDelay = 1;
			animTick = 0;
			if (phase == 26) {
				nextPhase = 0;
				confirmed = true;
				animTick = 0;
				placePopup(0, 0, 0);
				isReady = true;
			} else if (phase == 62) {
				phase = 35;
				cursor.active = 11;
			} else if (!moveFailed && phase == 65 && !dragging) {
				phase = 35;
				cursor.active = 11;
			} else if (phase == 82) {
				nextPhase = 81;
				placePopup(2, cursorCell[0], cursorCell[1] + 6);
				menuItems2 = new String[4];
				for (int i = 0; i < menuItems2.length; i++) {
					menuItems2[i] = menuItems[0][i];
				}
				this.menuIndex = 0;
				confirmed = true;
				animTick = 0;
				isReady = true;
				syncCursor(0);
			} else if (phase == 88) {
				nextPhase = 87;
				placePopup(2, cursorCell[0], cursorCell[1]);
				menuItems2 = new String[1];
				for (int i = 0; i < menuItems2.length; i++) {
					menuItems2[0] = menuItems[0][2];
				}
				this.menuIndex = 0;
				confirmed = true;
				animTick = 0;
				isReady = true;
				syncCursor(0);
			} else if (phase == 100) {
				phase = 35;
				cursor.active = 11;
			} else if (phase == 35 && infoVisible) {
				infoVisible = false;
			} else if (phase != 2 && phase != 3 && phase != 81 && phase != 87) {
				if (phase == 51 || phase == 61) {
					phase = 35;
					cursor.active = 11;
					nextPhase = 35;
					cursor.returnMode = 11;
				}
			} else {
				nextPhase = 0;
				animTick = 0;
				isReady = true;
				confirmed = true;
				cursor.x = cursorCell[0];
				cursor.y = cursorCell[1];
				placePopup(0, cursor.x, cursor.y);
				if (phase == 87) {
					selectedGroup = -1;
				}
			}
			// Cancelling on the map starts the timer, or stops it in autoMode, and skips the
			// delayed cancel.
			if (phase == 0 || phase == 1) {
				if (autoMode) {
					stopTimer();
					cancelDelay = 0;
				} else {
					startTimer();
					cancelDelay = 0;
				}
			}
		}
		if (cursor.active > 10 && cursor.active < 14 || cursor.active == 14 || cursor.active == 15) {
			// battle grid: move one 22 pixel cell at a time
			if (keyLeft) {
				cursor.x -= 22;
			}
			if (keyRight) {
				cursor.x += 22;
			}
			if (keyUp) {
				cursor.y -= 22;
			}
			if (keyDown) {
				cursor.y += 22;
			}
			if (cursor.x > 156) {
				cursor.x = 156;
			}
			if (cursor.y > 156) {
				cursor.y = 156;
			}
			if (cursor.x < 0) {
				cursor.x = 0;
			}
			if (cursor.y < 0) {
				cursor.y = 0;
			}
			// The cursor is clamped first and then snapped down to a multiple of 22. The clamp
			// value 156 snaps to 154, so the cursor always sits on one of cells 0 to 7 of the 8 by
			// 8 battle grid.
			cursor.x /= 22;
			cursor.y /= 22;
			cursor.x *= 22;
			cursor.y *= 22;
			cursor.labelY = cursor.y + 12;
			if (keyLeft) {
				keyLeft = false;
			}
			if (keyRight) {
				keyRight = false;
			}
			if (keyUp) {
				keyUp = false;
			}
			if (keyDown) {
				keyDown = false;
			}
		} else if (phase == 70) {
			// The overview cursor is kept 6 pixels inside the view's top and left edges and 18
			// pixels inside its right and bottom edges.
			if (cursor.x > viewWidth - 18) {
				cursor.x = viewWidth - 18;
			}
			if (cursor.y > viewHeight - 18) {
				cursor.y = viewHeight - 18;
			}
			if (cursor.x < 6) {
				cursor.x = 6;
			}
			if (cursor.y < 6) {
				cursor.y = 6;
			}
		} else {
			// The map cursor is kept between 6 and 558 on x and between 26 and 608 on y.
			if (cursor.x > 558) {
				cursor.x = 558;
			}
			if (cursor.y > 608) {
				cursor.y = 608;
			}
			if (cursor.x < 6) {
				cursor.x = 6;
			}
			if (cursor.y < 26) {
				cursor.y = 26;
			}
		}
		// In phase 97, up and down are only consumed here. Confirming stores both settings;
		// cancelling closes without calling the setters.
		if (phase == 97) {
			if (keyUp) {
				keyUp = false;
			} else if (keyDown) {
				keyDown = false;
			} else if (clickPending || keyLeft || keyRight) {
				switch (board.cursorIndex) {
				case 0:
					musicOn = !musicOn;
					break;
				case 1:
					soundOn = !soundOn;
					break;
				default:
					break;
				}
			}
			if (done) {
				setMusicOn(musicOn);
				setSoundOn(soundOn);
				nextPhase = 0;
				animTick = 0;
				isReady = true;
				confirmed = true;
				placePopup(0, cursor.x, cursor.y);
			} else if (resetPending) {
				nextPhase = 0;
				animTick = 0;
				isReady = true;
				confirmed = true;
				placePopup(0, cursor.x, cursor.y);
			}
			keyLeft = false;
			keyRight = false;
		}
		// The one-shot flags are always cleared at the end, so each press acts on one frame only.
		if (clickPending) {
			clickPending = false;
		}
		if (done) {
			done = false;
		}
		if (resetPending) {
			resetPending = false;
		}
	}
}
