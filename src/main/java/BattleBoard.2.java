import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

// Core game state: settings, static data tables, board and battle state.
class BattleBoard {

	GameCanvas canvas;

	// === Persistence (RecordStore) ===
	/**
	 * Settings flags persisted in the "ST" record store, one byte per option (1 = on).
	 */
	byte[] flags = new byte[4];
	boolean musicEnabled = true;
	boolean musicOn      = true;
	boolean hintsOn      = true;
	boolean autoSave     = true;

	// === Game state ===
	byte difficulty;
	byte caseType;
	int  level;

	boolean resetPending;
	boolean paused;

	// Static game data tables.
	static final String[] typeNames   = {"\u6218\u8230","\u6bcd\u8230","\u6218+\u6bcd"};   // ships
	static final String[] actionNames = {"\u5efa\u9020","\u4fee\u7406","\u6b66\u88c5","\u9500\u6bc1"};           // build,repair,arm,scrap
	static final String[] shipNames   = {
		"\u9a71\u9010\u8230","\u5de1\u822a\u8230","\u6253\u51fb\u8230","\u6bcd\u8230",                          // 0-3
		"\u661f\u9645\u6218\u8230","\u62a4\u536b\u8230","\u5de1\u822a\u8230","\u6253\u51fb\u8230",                // 4-7
		"\u91cd\u6253\u51fb\u8230","\u822a\u5b99\u6bcd\u8230",                                                   // 8-9
		"\u5c0f\u578b\u8230","\u5927\u578b\u8230",                                                               // 10-11
		"\u95ea\u7535","\u96f7\u9706","\u864e\u7eb9","\u9f99\u7259","\u822a\u7a7a\u6218\u8230",                  // 12-16
		"\u63a0\u593a\u8005","\u6d77\u76d7\u6218\u8230","\u91cd\u578b\u5b99\u6bcd",                              // 17-19
		"\u8981\u585eL","\u8981\u585eR"};                                                                       // 20-21
	static final String[] rankNames   = {
		"\u65b0\u5175","\u58eb\u5b98","\u4e0a\u58eb","\u5c11\u5c09","\u4e0a\u5c09",                            // 0-4
		"\u5c11\u6821","\u4e0a\u6821","\u51c6\u5c06","\u5927\u5c06","\u5143\u5e08"};                        // 5-9
	static final String[] weaponNames = {
		"\u8f7b\u578b\u8230\u70ae","\u8f7b\u8230\u70ae\u6539","\u91cd\u578b\u8230\u70ae","\u91cd\u578b\u70ae\u6539",
		"\u5927\u578b\u8230\u70ae","\u5927\u578b\u70ae\u6539","\u7c92\u5b50\u70ae","\u5149\u5b50\u70ae",
		"\u4e2d\u5b50\u70ae","\u9633\u79bb\u5b50\u70ae","\u6ce2\u52a8\u70ae","\u5927\u548c\u5de8\u70ae",
		"\u6fc0\u5149\u70ae","\u6fc0\u5149\u70ae\u6539","\u673a\u5173\u67aa","\u673a\u5173\u70ae",
		"\u706b\u7130\u70ae","\u5e38\u89c4\u5bfc\u5f39","\u5de1\u822a\u5bfc\u5f39","\u6218\u672f\u5bfc\u5f39",
		"\u8bf1\u5bfc\u706b\u7bad","\u8ddf\u8e2a\u5bfc\u5f39","\u98de\u7ffc",
		"\u9634\u7bad","\u7a7a\u7259","\u7ea2\u83b2","\u95ea\u7535"};
	// Menu item lists, one row per menu.
	static final String[][] menuItems = {
		{"\u79fb\u52a8","\u5f85\u547d","\u72b6\u6001","\u64a4\u9000"},
		{"\u51fa\u51fb","\u8230\u961f","\u5f00\u53d1","\u8fd4\u56de"},
		{"\u5168\u4f53\u56fe","\u5b58\u50a8\u6e38\u620f","\u8bfb\u53d6\u6e38\u620f","\u8bbe\u7f6e","\u7ed3\u675f\u6e38\u620f"},
		{"\u79fb\u52a8","\u653b\u51fb","\u8865\u7ed9","\u72b6\u6001","\u64a4\u9000"},
		{"\u7ec8\u4e86","\u7f29\u7565\u56fe","\u90e8\u961f\u8868","\u8bbe\u7f6e","\u9000\u51fa\u6e38\u620f"},
		{"\u786e\u5b9a","\u53d6\u6d88","\u653b\u51fb\u8303\u56f4"}
	};
	final static short[] costTable = {50, 100, 150, 220, 350, 450, 600, 750, 999};
	final static short[] costLevels = {50, 100, 150, 220, 350, 450, 600, 750, 999};
	final static short[] priceTable = {50, 100, 150, 220, 350, 450, 600, 750, 999};
	final static short[] timeTable  = {250, 270, 290, 310, 350, 420, 450, 500, 670};
	/** Per-ship stat rows, 8 columns each. */
	final static short[][] unitStats = {
			{500, 3000, 1000, 6, 2, 100, 0, 20},
			{700, 4000, 1300, 5, 4, 160, 0, 40},
			{950, 5200, 1700, 4, 6, 280, 0, 60},
			{500, 7000, 2800, 2, 8, 380, 1, 120},
			{1500, 8200, 3000, 3, 9, 550, 0, 250},
			{550, 3400, 1100, 4, 3, 120, 0, 20},
			{700, 4000, 1300, 5, 4, 160, 0, 30},
			{950, 5200, 1700, 4, 6, 280, 0, 60},
			{1200, 6200, 2200, 5, 8, 350, 0, 80},
			{650, 7500, 4000, 5, 9, 650, 1, 200},
			{620, 3200, 1250, 4, 3, 140, 0, 25},
			{800, 4000, 1550, 6, 5, 200, 0, 40},
			{700, 4500, 1800, 6, 6, 300, 0, 50},
			{1100, 6500, 2100, 7, 7, 400, 0, 70},
			{1700, 8700, 2800, 6, 8, 500, 0, 120},
			{1200, 9200, 3600, 8, 9, 520, 0, 220},
			{1100, 2500, 3000, 3, -1, 100, 2, 30},
			{1400, 3000, 2500, 4, -1, 200, 0, 50},
			{1200, 3500, 2000, 5, -1, 150, 0, 60},
			{900, 5000, 5000, 1, -1, 450, 1, 80},
			{500, 3500, 800, 0, 3, 80, 0, 40},
			{400, 3300, 1000, 0, 4, 100, 2, 30},
			{250, 500, 200, 0, -1, -1, -1, 10}
	};
	// 10 tiers (0 = base) of 5 values each. [level][subsystem]
	final static short[][] upgradeCosts = {
			{0,   0,   0,   0,   0  },
			{100, 100, 50,  100, 25 },
			{200, 200, 100, 200, 50 },
			{300, 300, 150, 300, 75 },
			{500, 400, 200, 400, 100},
			{700, 500, 250, 550, 125},
			{1100,600, 300, 700, 150},
			{2200,700, 350, 900, 175},
			{3200,800, 400, 1000,200},
			{5000,1000,500, 1300,300}
	};
	// One row per weapon, 6 values each.
	final static short[][] shipStats2 = {
			{1000, 200, 5, 3, 40, 2, },   // 0
			{1200, 250, 5, 3, 50, 2, },   // 1
			{1400, 300, 3, 3, 60, 0, },   // 2
			{1500, 320, 4, 3, 70, 0, },   // 3
			{1600, 350, 3, 3, 80, 0, },   // 4
			{1700, 360, 4, 3, 90, 0, },   // 5
			{1800, 500, 5, 3, 100, 2, },   // 6
			{2000, 800, 5, 4, 120, 2, },   // 7
			{2300, 1000, 4, 4, 200, 0, },   // 8
			{2800, 1400, 3, 3, 240, 0, },   // 9
			{3000, 1600, 3, 3, 300, 0, },   // 10
			{3600, 2200, 2, 3, 360, 0, },   // 11
			{700, 140, 5, 2, 25, 2, },    // 12
			{900, 160, 5, 3, 35, 2, },    // 13
			{500, 100, 9, 1, 10, 2, },    // 14
			{650, 150, 8, 1, 15, 0, },    // 15
			{2500, 950, 1, 1, 230, 2, },    // 16
			{700, 450, 3, 3, 70, 0, },    // 17
			{1000, 600, 4, 3, 80, 0, },   // 18
			{1100, 800, 3, 4, 100, 0, },   // 19
			{800, 700, 6, 3, 50, 0, },   // 20
			{1200, 900, 7, 3, 120, 0, },   // 21
			{1700, 360, 1, 5, 150, 100, },   // 22
			{2000, 400, 1, 6, 200, 100, },   // 23
			{2400, 480, 1, 7, 300, 100, },   // 24
			{2800, 580, 1, 6, 350, 100, },   // 25
			{3000, 600, 1, 7, 400, 100, }    // 26
	};
	static final byte[][] linkTable = {
			{0, 5, 10}, {-1, -1, 11}, {1, 6, -1},
			{-1, -1, 12}, {2, 7, -1}, {-1, -1, 13},
			{3, 8, -1}, {-1, -1, 14}, {4, 9, 15},
	};
	static final byte[][] gridLinks = {
			{0, 1, 14, -1},
			{2, 6, 12, 15},
			{-1, 3, -1, -1},
			{13, 7, -1, -1},
			{22, 4, 17, -1},
			{23, 8, 20, -1},
			{24, 9, 19, 5},
			{25, 10, 18, -1},
			{26, 11, 16, 21}
	};
	static final byte[][] chanceTable = {
			{10, 15, 25, 35, 10, 15, 25, 35, 10, 20, 10, 15, 10, 20},
			{10, 15, 25, 35, 10, 15, 25, 35, 10, 20, 10, 15, 10, 20},
			{10, 15, 25, 35, 10, 15, 25, 35, 10, 20, 10, 15, 10, 20},
			{10, 15, 25, 35, 10, 15, 25, 35, 10, 20, 10, 15, 10, 20}
	};
	// Weapon ids per ship (-1 = none), one row per ship.
	static final byte[][] shipWeapons = {
			{0, 3, 12, 15, -1, -1}, {0, 5, 12, 17, -1, -1}, {0, 7, 12, 20, -1, -1},
			{0, 9, 12, 21, 22, 26}, {0, 11, 12, 21, -1, -1}, {0, 3, 12, 15, -1, -1}, {0, 5, 12, 17, -1, -1},
			{0, 7, 12, 20, -1, -1}, {0, 9, 12, 21, -1, -1}, {0, 11, 12, 21, 22, 26}, {0, 3, 12, 15, -1, -1},
			{0, 5, 12, 17, -1, -1}, {0, 7, 12, 20, -1, -1}, {0, 9, 12, 21, -1, -1}, {0, 10, 12, 21, -1, -1},
			{0, 11, 12, 21, -1, -1}, {0, 5, 12, 17, 22, 26}, {0, 7, 12, 20, -1, -1}, {0, 9, 12, 21, -1, -1},
			{0, 11, 12, 21, 22, 26}, {0, 7, 12, 20, -1, -1}, {0, 9, 12, 21, 22, 26}
	};

	static final byte TILE_TYPES = 6;

	static final byte SIDE_SLOTS   = 7;
	static final byte SIDE_COUNT = 4;

	static final int SCREEN_WIDTH = 576;
	static final int SCREEN_HEIGHT = 640;

	// === Board map ===
	static final byte MAP_WIDTH = 18;
	static final byte ROWS = 20;
	static final byte COLS = 18;
	static final byte maxUnits = 21;

	/**
	 * The array sizes are literals and must stay in step with ROWS, COLS and maxUnits.
	 */
	Cell[][] cells = new Cell[20][18];
	Piece[] pieces = new Piece[21];
	int boardX;
	int boardY;
	int boardState;

	byte viewMode;
	boolean confirmed = false;
	int scrollX;
	int scrollY;
	int cursorX2;
	int cursorY;
	boolean busy = false;
	int lastX;
	int lastY;
	int prevPopupX;
	int prevPopupY;
	String[] menuItems2;
	byte musicTrack;
	byte menuIndex;
	byte phase = -1;
	byte keyHeld = -1;
	boolean canBuild = true;
	boolean allowAutoTurn = true;
	byte moveTicks = -1;
	boolean animating2 = false;
	byte fleetIndex = 0;
	byte releaseTimer = 0;
	boolean cancelling = false;
	boolean gameOver = false;
	// === UI / menu state ===
	boolean soundOn = false;
	boolean firstFrame = true;

	// === Animation / runtime state ===
	int animCount = 0;
	int counter2 = 0;
	Random random = new Random();

	int viewWidth;
	int viewHeight;
	byte animTick;
	// === Interaction cursors / menu state ===
	byte cursorMode = 0;
	String[][] tableData;
	boolean[] rowChecked;
	String[] detailLabels;

	String goldText;

	byte[] buffer;
	int pendingCost = 0;
	int hoverSlot = -1;
	byte actionKind = -1;

	// === Battle game ===
	byte[] listIndices;
	byte[] equipIndex;
	byte listColumn;
	byte selectedIndex;
	byte focusColumn;
	byte charCode;

	byte attackMode;
	byte[] rowFlags;

	Unit[] buildings = new Unit[8];
	byte buildingCount = 0;
	byte pendingBuild = 0;
	int[] bonuses = new int[2];
	int[] currentPos = new int[2];
	byte cursorMode2 = 0;
	byte groupLevel = 0;
	byte groupTeam = 0;
	byte[] sortKeys;
	byte rankLevel = 0;
	boolean animating = false;
	Unit[][] groupsByUnit;
	byte[] groupDone;

	int[][] costs;
	byte focusRow = -1;
	byte focusCol;
	byte enemySide;
	byte currentPlayer;
	byte allySide;
	byte sideCode;
	Unit[][] sideUnits = new Unit[5][8];
	byte slotIndex = 0;
	int[][] enemyPos = new int[5][2];
	int[][] enemyPath = new int[5][2];
	byte[] attackRange = new byte[5];
	byte[] defense = new byte[5];
	boolean fleetFull = false;

	int[] savedCursor = new int[2];
	boolean isMoving = false;
	String message = "";
	boolean flagB8 = false;

	byte[] iconBytes;
	boolean flagB6 = false;
	boolean flagC = false;

	int[] lastClickPos = new int[2];

	int[] dragOrigin = new int[2];

	boolean dragging = false;

	int[] cursorCell = new int[2];
	byte activeSide = 0;
	boolean[] flags2 = new boolean[3];
	int[] moveCursor = new int[2];
	int[] armor = new int[2];

	int[] targetPos = new int[2];

	int[][] movePath = new int[20][2];

	int pathLength = 0;
	int destProvince;
	int destCode;
	int pathStep = -1;
	byte tileKind = 0;

	byte attackType;
	int[] damage = new int[2];

	byte attackerSlot = 0;
	byte anchorSlot = 0;
	byte attackUnit = 0;
	byte activeUnit = 0;
	byte attackPhase2 = 0;
	byte bonusIndex = 0;
	byte completedTurns = 0;
	byte bonusLevel = 0;
	byte activeFleet = -1;
	byte activeFleetNext = -1;
	String[] detailLines;
	String[][] detailRows;
	String extraText = "";
	String[] detailValues = new String[6];
	byte detailCount;
	byte detailType;
	static final int MAX_SCORE  = 9999;
	static byte musicLevel;
	static byte effectLevel;
	static final byte GRID_SIZE = 8;
	static final byte GRID_LINES = 8;
	/**
	 * Both grids are GRID_SIZE by GRID_SIZE, 8 by 8. Change the literals together with the
	 * constant.
	 */
	int[][] hitMap = new int[8][8];
	byte[][] ownerGrid = new byte[8][8];

	// === Timing ===
	long elapsedMs = 0;
	long lastTime = 0L;

	long elapsedNanos = 0L;
	/**
	 * These time fields are static and shared by every BattleBoard. resetGame clears tickCount but
	 * leaves the minute and second counts as they are.
	 */
	static int displayMinutes = 0;
	static int displaySeconds = 0;
	static int tickCount;
	static int lastRoundPhase;
	int lastBonus = 0;
	static boolean autoMode;
	static int enemyColor;
	long currentTime = 0L;
	String[] savedScores = {"000.00","000.00","000.00"};
	boolean isActive = false;
	int pendingIndex;

	int savedIndex;
	boolean isAnimating = false;
	int retryCount = 0;
	int direction = -1;
	int attackPhase = 0;
	boolean attackReady = false;
	boolean attacking = false;
	int attackSub = 0;
	int alertLevel = 0;
	byte attackState = 0;
	boolean flagG = true;
	boolean flagBj = false;
	int bonusCount = 0;
	int multiplier = 1;
	int[][] routeCosts = new int[4][4];
	int counter = 0;

	short[] unitStats2 = new short[13];
	short[][] healthBars = new short[2][8];
	byte listSubState;
	short bonusAmount = 0;
	byte destNull = 0;
	short destTry = 0;
	short destB = 0;
	byte attackTimer = 0;
	int[][] matrix = new int[8][8];
	Unit activeUnit2;
	int idleTicks = 0;
	int busyTicks = 0;
	int[] equipChoice = new int[4];

	int moveIndex = -1;
	int commitCount = 0;
	int[] movableSlots;
	int batchSize = 0;

	BattleBoard(GameCanvas canvas, int viewWidth, int viewHeight) {
		this.canvas      = canvas;
		// difficulty and caseType start at 1, not 0.
		difficulty = 1;
		caseType = 1;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
	}

	/** Resets timers and state for a new game. */
	void resetGame() {
		// The in-game clock in formatElapsed measures from this moment.
		elapsedMs = System.currentTimeMillis();
		initCursor();
		phase = -1;
		animTick = 0;
		tickCount = 0;
		autoMode = false;
		if (resetPending) resetPending = false;
	}

	// === Settings persistence (RecordStore "ST") ===

	/** Music on/off; when switched on, starts the track for the current screen, otherwise stops it. */
	public void setMusicOn(boolean on) {
		if (on) {
			flags[0] = 1;
			// A track starts only on screen 3 with phase 97 or 100, or on screen 13. Turning music
			// on anywhere else just records the flag.
			if (canvas.screenState == 3) {
				if (phase == 97)
					canvas.playMusic(1);
				else if (phase == 100)
					canvas.playMusic(2);
			} else if (canvas.screenState == 13)
				canvas.playMusic(0);
		} else {
			flags[0] = 0;
			// -1 is passed to playMusic when music is switched off.
			canvas.playMusic(-1);
		}
		saveSettings();
	}

	/** Load the music flag into musicEnabled. */
	public void loadMusicOn()  { musicEnabled = flags[0] == 1; }

	/** Stores flags[1] and persists it. */
	public void setSoundOn(boolean on)     {
		if (on) flags[1] = 1;
		else    flags[1] = 0;
		saveSettings();
	}

	/** Load flags[1] into musicOn. */
	public void loadSoundOn()  { musicOn     = flags[1] == 1; }

	/** Stores flags[2] and persists it. */
	public void setVibrationOn(boolean on)     {
		if (on) flags[2] = 1;
		else    flags[2] = 0;
		saveSettings();
	}

	/** Stores flags[3] and persists it. */
	public void setHintsOn(boolean on)     {
		if (on) flags[3] = 1;
		else    flags[3] = 0;
		saveSettings();
	}

	/** Load the persisted settings blob into the mirrored fields (all on when none is stored yet). */
	public void loadSettings() {
		try {
			RecordStore rs = RecordStore.openRecordStore("ST", true);
			// A new store hands out record ID 1 to its first addRecord. This branch creates that
			// record, and saveSettings later overwrites it by that ID.
			if (rs.getNumRecords() > 0) {
				flags = rs.getRecord(1);
			} else {
				flags[0] = flags[1] = flags[2] = flags[3] = 1;
				rs.addRecord(flags, 0, flags.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) { }
		musicEnabled = flags[0] == 1;
		musicOn      = flags[1] == 1;
		// flags[2] is read into hintsOn and flags[3] into autoSave.
		hintsOn      = flags[2] == 1;
		autoSave     = flags[3] == 1;
	}

	/** Persist the settings blob to the "ST" record store. */
	private void saveSettings() {
		try {
			RecordStore rs = RecordStore.openRecordStore("ST", true);
			// This depends on record 1 already existing, which loadSettings creates on first run.
			// A failed write is dropped silently and the in-memory flags stay changed.
			rs.setRecord(1, flags, 0, flags.length);
			rs.closeRecordStore();
		} catch (Exception e) { }
	}

	/** Elapsed time formatted "MMM.SS" (zero-padded). */
	public String formatElapsed() {
		String s = "";
		String s2 = "";
		String s3 = "";
		long t = currentTime = System.currentTimeMillis();
		if (!autoMode) {
			// Ticks are whole 1.5 s steps since elapsedMs. For example, 15,200 ms gives tickCount
			// 10. While autoMode is set the clock is not read, so the count stays frozen.
			tickCount = (int)((t - elapsedMs) / 1500L);
			// counter2 adds the current tick count on every call until it reaches 100. Repeated
			// calls keep adding, and the last add can go past 100.
			if (counter2 < 100)
				counter2 += tickCount;
		}
		// Ten ticks, which is 15 s of real time, advance displaySeconds by one. Moving elapsedMs
		// to now restarts the tick count. Without that, every later call would see tickCount above
		// 9 again.
		if (tickCount > 9) {
			++displaySeconds;
			tickCount = 0;
			elapsedMs = t;
		}
		// displaySeconds wraps after 11, so twelve steps make one displayMinutes. One minute is
		// therefore 3 min of real time.
		if (displaySeconds > 11) {
			++displayMinutes;
			displaySeconds = 0;
			tickCount = 0;
			elapsedMs = t;
		}
		// Minutes are padded to three digits and seconds to two. For example, 7 and 5 give
		// "007.05" and 42 gives "042". From 1000 minutes on the field just grows wider.
		if (displayMinutes < 10)
			s = "00" + String.valueOf(displayMinutes);
		else if (displayMinutes < 100)
			s = "0" + String.valueOf(displayMinutes);
		else
			s = String.valueOf(displayMinutes);
		if (displaySeconds < 10)
			s2 = "0" + String.valueOf(displaySeconds);
		else
			s2 = String.valueOf(displaySeconds);
		s3 = s + "." + s2;
		return s3;
	}

	/** Persist an elapsed-time string into the "RLS" record store (append when replace=false; index = recordId). */
	public void saveRecord(String s, boolean replace, int recordId) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			RecordStore rs = RecordStore.openRecordStore("RLS", true);
			// writeUTF puts a 2-byte length in front of the text. For example, "007.05" is stored
			// as 8 bytes.
			dos.writeUTF(s);
			byte[] b = baos.toByteArray();
			// When replace is true, recordId is a RecordStore record ID, which starts at 1.
			// Otherwise a new record is appended and its ID is not returned.
			if (!replace)
				rs.addRecord(b, 0, b.length);
			else
				rs.setRecord(recordId, b, 0, b.length);
			rs.closeRecordStore();
			dos.close();
			baos.close();
		} catch (Exception e) { }
	}

}
