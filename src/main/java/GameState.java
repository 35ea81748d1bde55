import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
// Core game state: settings, static data tables, board and battle state.
class GameState {

  // True keeps GameCanvas.drawTimeStop from showing "时间停止" while autoMode is set; nothing sets it.
  boolean noTimeStop;
  // True hides the game date that GameCanvas.drawGameDate draws; nothing sets it.
  boolean versionHidden;

  String message = "";
  int counter = 0;
  
  GameCanvas board;
  Sprite cursor;

  byte[] settings            = new byte[4];
  
  boolean firstOption  = true;
  boolean musicOn  = true;
  boolean vibrationOn   = true;
  boolean autoSave = true;
  
  byte mode;
  byte difficulty;
  byte playerSide;
  
  int amount;
  int index;
  
  boolean keyUp;
  boolean keyDown;
  boolean dirty;
  boolean keyRight;
  boolean clickPending;
  boolean active;
  boolean hit;
  boolean keyLeft;
  boolean keyFire;
  boolean finished = false;
  boolean visible;
  boolean waiting;
  int timer;
  // Advanced once per tick(); Army.tick paces AI purchases and upgrades by it.
  static int frameCount = 0;

  /**
   * Four rows of 21 pairs each, the same count as labelList has entries. In every pair the first
   * value is lower than the second.
   */
  static final byte[][][] armyConfig = {
     {{6, 15}, {1, 3}, {1, 3}, {0, 4}, {0, 3}, {6, 10}, {1, 3}, {2, 5}, {1, 3}, {1, 4}, {1, 4}, {0, 3}, {3, 4}, {1, 3}, {7, 13}, {1, 3}, {2, 4}, {1, 4}, {1, 3}, {3, 4}, {0, 9}},
     {{4, 12}, {1, 8}, {1, 7}, {1, 10}, {2, 8}, {4, 10}, {1, 7}, {2, 8}, {1, 10}, {2, 10}, {0, 9}, {2, 10}, {0, 7}, {2, 9}, {5, 13}, {0, 10}, {1, 7}, {2, 7}, {0, 8}, {1, 7}, {0, 7}}, 
     {{4, 12}, {2, 8}, {1, 7}, {3, 10}, {2, 8}, {5, 10}, {0, 7}, {0, 8}, {1, 10}, {4, 10}, {0, 9}, {2, 10}, {0, 7}, {1, 9}, {5, 13}, {0, 10}, {1, 7}, {0, 7}, {0, 8}, {0, 7}, {0, 7}},
     {{5, 12}, {1, 8}, {2, 7}, {1, 8}, {3, 9}, {5, 10}, {1, 7}, {2, 8}, {0, 7}, {2, 8}, {4, 9}, {3, 8}, {0, 9}, {1, 8}, {7, 12}, {5, 10}, {3, 9}, {2, 7}, {3, 8}, {1, 9}, {0, 8}}
  };
  /**
   * Every row holds 17 values, and the rows differ only in columns 1 to 4, 10 and 12. The value
   * 176 is outside the byte range, which is why this table is short.
   */
  static final short[][] factionTable = {
     {11, 0, 0, 36, 36, 0, 0, 176, 29, 33, 22, 15, 21, -29, -19, -9, 0}, 
     {11, 36, 0, 32, 32, 0, 0, 176, 29, 33, 64, 15, 21, -29, -19, -9, 0},
     {11, 27, 36, 32, 32, 0, 0, 176, 29, 33, 0, 15, 21, -29, -19, -9, 0},
     {11, 0, 36, 27, 28, 0, 0, 176, 29, 33, 44, 15, 20, -29, -19, -9, 0}
  };
  /**
   * A flat run of 16 four-value groups. Values reach 146, which is beyond the byte range, hence
   * short.
   */
  static final short[] frameData = {
     108, 29, 12, 12, 121, 29, 12, 12, 134, 29, 12, 12, 
     36, 29, 13, 13, 0, 29, 21, 21, 21, 29, 15, 15, 
     49, 30, 19, 19, 68, 29, 18, 18, 86, 29, 22, 22, 
     146, 29, 20, 20, 108, 41, 12, 12, 121, 41, 12, 12, 
     134, 41, 12, 12, 74, 18, 11, 8, 103, 18, 11, 8, 
     135, 18, 12, 8
  };
  /**
   * Holds 25 four-value groups. Because the type is byte, any value above 127 added here would
   * wrap to a negative number.
   */
  static final byte[] glyphData = {
     0, 112, 15, 14, 15, 112, 15, 14, 30, 112, 15, 14, 
     34, 86, 11, 8, 34, 95, 9, 9, 15, 106, 3, 3, 
     15, 109, 3, 3, 0, 0, 14, 28, 15, 0, 18, 22, 
     0, 28, 14, 28, 15, 28, 18, 22, 0, 56, 14, 28, 
     15, 56, 18, 22, 0, 84, 14, 28, 15, 84, 18, 22, 
     34, 86, 11, 8, 34, 95, 9, 9, 15, 106, 3, 3, 
     15, 109, 3, 3, 0, 119, 15, 7, 4, 112, 7, 7, 
     15, 119, 15, 7, 19, 112, 7, 7, 30, 119, 15, 7, 
     34, 112, 7, 7
  };
  /**
   * Holds 23 four-value groups. Values reach 155, which needs short.
   */
  static final short[] offsetTable = {
     0, 0, 14, 14, 14, 0, 14, 14, 28, 0, 14, 14, 42, 0, 14, 14, 56, 0, 14, 14, 70, 0, 14, 14, 
     84, 0, 14, 14, 98, 0, 14, 14, 112, 0, 16, 16, 128, 0, 13, 13, 141, 0, 13, 13, 
     0, 13, 14, 14, 14, 13, 14, 14, 28, 13, 14, 14, 42, 13, 14, 14, 56, 13, 14, 14, 
     70, 13, 14, 14, 84, 13, 14, 14, 98, 13, 14, 14, 
     128, 12, 13, 12, 141, 13, 14, 14, 155, 0, 14, 14, 155, 13, 14, 14
  };
  /**
   * Three entries, the same count as typeNames.
   */
  static final byte[] labelWidths = {56, 70, 42};
  /**
   * Holds 12 four-value groups. The literal lines break in the middle of a group, so count entries
   * by fours, not by line.
   */
  static final byte[] rowData = {
     0, 0, 6, 9, 7, 0, 4, 9, 12, 0, 6, 9, 18, 0, 6, 9, 24, 
     0, 6, 9, 30, 0, 6, 9, 36, 0, 6, 9, 42, 0, 6, 9, 48, 
     0, 6, 9, 54, 0, 6, 9, 60, 3, 7, 7, 60, 0, 7, 3
  };
  static final short[] uiFrames = {
     0, 0, 29, 25, 29, 0, 8, 25, 37, 0, 32, 18, 51, 18, 20, 7, 
     0, 25, 29, 25, 29, 25, 8, 25, 37, 25, 32, 18, 51, 43, 20, 8, 
     71, 0, 29, 25, 100, 0, 8, 25, 108, 0, 32, 18, 122, 18, 20, 7, 
     71, 25, 29, 25, 100, 25, 8, 25, 108, 25, 32, 18, 122, 43, 20, 8, 
     0, 51, 26, 3, 26, 51, 26, 3, 52, 51, 26, 3, 78, 51, 26, 3, 
     0, 53, 26, 19, 26, 53, 26, 19, 52, 53, 26, 19, 78, 53, 26, 19, 
     0, 74, 76, 6, 108, 18, 14, 7, 108, 43, 14, 7, 
     104, 51, 5, 6, 109, 51, 5, 6, 114, 51, 5, 6, 
     104, 59, 3, 4, 108, 59, 3, 4, 112, 59, 3, 4, 116, 59, 3, 4, 
     118, 51, 12, 13, 
     104, 65, 9, 9, 113, 65, 8, 9, 121, 66, 10, 7, 
     0, 80, 5, 7, 5, 80, 5, 7, 10, 80, 5, 7, 15, 80, 5, 7, 
     20, 80, 5, 7, 25, 80, 5, 7, 30, 80, 5, 7, 35, 80, 5, 7, 
     40, 80, 5, 7, 45, 80, 5, 7, 50, 80, 5, 7, 55, 80, 5, 7, 
     60, 80, 5, 7, 
     77, 74, 5, 8, 82, 74, 5, 8, 87, 74, 5, 8, 92, 74, 5, 8, 
     97, 74, 5, 8, 102, 74, 5, 8, 107, 74, 5, 8, 112, 74, 5, 8, 
     117, 74, 5, 8, 122, 74, 5, 8, 127, 74, 5, 8, 
     65, 82, 3, 5, 69, 82, 3, 5, 73, 82, 3, 5, 77, 82, 3, 5, 
     81, 82, 3, 5, 85, 82, 3, 5, 89, 82, 3, 5, 93, 82, 3, 5, 
     97, 82, 3, 5, 101, 82, 3, 5, 105, 82, 3, 5, 109, 82, 3, 5,
  };
  /**
   * Four rows of six rectangles. The first four rectangles of each row repeat groups from
   * uiFrames, but the tables are not linked, so changing one leaves the other unchanged.
   */
  static final short[][][] cellData = {
     {{0, 0, 29, 25}, {29, 0, 8, 25}, {37, 0, 32, 18}, {51, 18, 20, 7}, {104, 59, 3, 4}, {0, 51, 26, 23}},
     {{71, 0, 29, 25}, {100, 0, 8, 25}, {108, 0, 32, 18}, {122, 18, 20, 7}, {112, 59, 3, 4}, {52, 51, 26, 23}}, 
     {{0, 25, 29, 25}, {29, 25, 8, 25}, {37, 25, 32, 18}, {51, 43, 20, 8}, {108, 59, 3, 4}, {26, 51, 26, 23}},
     {{71, 25, 29, 25}, {100, 25, 8, 25}, {108, 25, 32, 18}, {122, 43, 20, 8}, {116, 59, 3, 4}, {78, 51, 26, 23}}
  };
  static final short[][] unitFrames = {
     {56, 79, 55, 16}, {102, 47, 68, 20}, {0, 26, 83, 25}, {89, 25, 88, 22}, {0, 0, 89, 26}, 
     {0, 80, 56, 15}, {102, 47, 68, 20}, {0, 26, 83, 25}, {0, 26, 83, 25}, {89, 0, 91, 25}, 
     {105, 36, 44, 12}, {57, 35, 47, 16}, {65, 51, 60, 23}, {0, 51, 64, 23}, {124, 11, 29, 25}, 
     {125, 50, 34, 20}, {153, 28, 79, 23}, {159, 55, 70, 19}, {153, 0, 74, 28}, {0, 51, 100, 28}, 
     {111, 67, 44, 28}, {57, 0, 67, 35}, {169, 69, 9, 9}, {124, 0, 9, 11}, {156, 69, 12, 12}, 
     {0, 0, 57, 51}
  };
  static final short[][] tileRects = {
     {0, 0, 33, 18}, {33, 0, 13, 4}, {39, 4, 15, 6}, {33, 7, 11, 7}, {45, 10, 27, 3},
     {54, 0, 18, 9}, {72, 0, 13, 6}, {33, 15, 9, 3}, {43, 14, 14, 6}, {57, 13, 18, 8},
     {77, 10, 6, 4}, {77, 14, 6, 4}, {77, 18, 6, 4}, {0, 18, 20, 11}, {20, 18, 10, 5},
     {20, 23, 12, 6}, {32, 20, 16, 9}, {48, 21, 29, 3}, {49, 24, 5, 5}, {55, 24, 7, 2},
     {55, 27, 7, 2}, {64, 24, 24, 12}, {0, 29, 64, 6}, {0, 35, 11, 14}, {12, 37, 9, 10},
     {22, 39, 9, 6}, {32, 35, 12, 15}, {44, 39, 12, 7}, {57, 36, 14, 13}, {71, 37, 11, 13},
     {0, 50, 23, 23}, {23, 50, 23, 23}, {46, 50, 19, 20}, {65, 50, 17, 18}, {0, 73, 57, 9},
     {57, 75, 11, 7}, {67, 71, 16, 11}, {0, 82, 71, 15}, {71, 82, 6, 6}, {77, 82, 7, 7}
  };
  /**
   * Three rectangles of four values each. The entries in bigRects have the same four-value shape.
   */
  static final short[][] markRegions = {{0, 0, 24, 19}, {24, 0, 18, 14}, {25, 14, 13, 11}};
  static final short[][] bigRects = {{9, 15, 3, 3}, {13, 12, 7, 7}, {0, 2, 9, 4}, {0, 6, 13, 6}, {12, 0, 19, 8}, {32, 0, 26, 13}, {58, 0, 40, 19}};
  /**
   * Holds 13 four-value groups. Like every byte table here, a value above 127 would wrap to a
   * negative number.
   */
  static final byte[] menuFrames = {
     0, 0, 90, 17, 0, 17, 10, 16, 10, 17, 10, 16, 20, 17, 10, 16, 30, 17, 10, 16, 
     41, 17, 10, 16, 52, 17, 10, 16, 63, 17, 10, 16, 74, 17, 10, 16, 
     0, 33, 40, 14, 40, 33, 40, 14, 40, 47, 40, 14, 0, 47, 40, 14
  };
  /**
   * Holds 28 four-value groups.
   */
  static final byte[] markData = {
     2, 3, 14, 7, 18, 3, 16, 8, 35, 2, 16, 8, 52, 2, 16, 9, 69, 0, 16, 11, 
     12, 5, 14, 6, 18, 12, 16, 9, 35, 13, 16, 8, 53, 15, 14, 6, 69, 15, 16, 7, 
     1, 25, 16, 8, 18, 25, 16, 8, 35, 24, 16, 9, 52, 23, 16, 10, 69, 24, 16, 10, 
     1, 37, 16, 7, 18, 34, 16, 10, 35, 34, 16, 10, 52, 34, 16, 10, 69, 34, 16, 10, 
     86, 0, 7, 6, 86, 6, 7, 6, 86, 12, 7, 6, 86, 18, 7, 6, 86, 24, 7, 6, 
     86, 31, 3, 3, 89, 31, 3, 3, 86, 34, 3, 3
  };
  byte[] fortCells = {3, 4, 4, 4, 2, 4, 4, 3, 3, 3, 4, 5, 3, 5, 2, 3, 2, 5};
  /**
   * Holds 50 values, read as 25 pairs. Unlike the static tables, this array and fortCells belong
   * to each instance and can be written.
   */
  byte[] pairs = {
     0, 3, 1, 3, 0, 4, 1, 4, 0, 5, 1, 5, 0, 6, 1, 6, 0, 7, 1, 7, 
     2, 6, 3, 6, 2, 7, 3, 7, 4, 6, 4, 7, 2, 1, 2, 2, 3, 1, 3, 2,
     4, 1, 4, 2, 2, 0, 3, 0, 4, 0
  };
  /**
   * Rows range from 4 to 18 values, but each has an even count. Walk each row by its own length in
   * steps of two rather than assuming 8. Every value here and in pairs lies between 0 and 7.
   */
  byte[][] corners = {
     {1, 6, 2, 6, 1, 7, 0, 7}, {1, 5, 1, 4, 2, 6, 3, 6}, 
     {4, 6, 4, 7, 1, 3, 1, 4}, {0, 4, 4, 6, 2, 6, 5, 7},
     {1, 1, 4, 3, 2, 6, 5, 7}, {0, 3, 4, 7},
     {5, 1, 6, 2, 6, 3, 7, 1, 5, 2, 7, 3, 6, 1, 7, 2, 5, 3},
     {0, 2, 1, 7, 2, 6, 4, 7, 2, 1, 4, 2}, 
     {0, 0, 1, 7, 0, 6, 4, 7}
  };
  /**
   * Three four-value groups. This field is static but not final, so any write through it changes
   * the table for every instance.
   */
  static byte[] patternData = {0, 0, 54, 26, 54, 0, 55, 26, 109, 0, 54, 26};
  static final String[] labelList = {"\u5730\u7403", "\u571f\u661f", "\u706b\u661f", "\u91d1\u661f", "\u6728\u661f", "\u963f\u6ce2\u7f57", "\u6d77\u738b\u661f", "\u5929\u738b\u661f", "\u51a5\u738b\u661f", "\u4e9a\u745e\u65af", "\u8d6b\u62c9", "\u82ac\u5229\u5c14", "\u6069\u52a0\u683c", "\u8d6b\u59c6\u65af", "\u5965\u4e01", "\u6258\u5c14", "\u6d1b\u57fa", "\u76d6\u4e9a", "\u8299\u857e\u96c5", "\u56e0\u6d77\u59c6", "\u6700\u6218\u661f\u7403"};
  static final String[] typeNames = {"\u6218\u8230", "\u6bcd\u8230", "\u6218+\u6bcd"};
  static final String[] actionNames = {"\u5efa\u9020", "\u4fee\u7406", "\u6b66\u88c5", "\u9500\u6bc1"};
  /**
   * Rows hold between 4 and 8 strings, so bound each index by the length of its own row, not by a
   * shared maximum.
   */
  static final String[][] optionTable = {
     {"\u540d\u79f0","\u8d44\u8d22","\u8017\u65f6","\u751f\u4ea7\u8230\u79cd\u9009\u62e9","\u786e\u5b9a\u751f\u4ea7","\u4e0d\u751f\u4ea7\u8230\u961f"},
     {"\u540d\u79f0","\u8d44\u8d22","\u653b\u51fb","\u91cd\u91cf","\u901f\u5ea6","\u8d44\u8d22","\u88c5\u5907\u6b66\u5668\u9009\u62e9"},
     {"\u540d\u79f0","\u8d44\u8d22","\u653b\u51fb","\u91cd\u91cf","\u901f\u5ea6","\u88c5\u5907\u6570\u91cf"},
     {"\u88c5\u7532","\u8010\u4e45","\u9a6c\u529b","\u901f\u5ea6","\u751f\u4ea7","\u8d44\u8d22","\u8230\u79cd"},
     {"\u6218\u8230","\u8d44\u8d22","\u8017\u65f6","\u786e\u5b9a\u751f\u4ea7","\u8d44\u8d22\u4e0d\u8db3, \u4e0d\u80fd\u751f\u4ea7"},
     {"\u540d\u79f0","\u8010\u4e45","\u88c5\u7532","\u8d44\u8d22","\u901f\u5ea6","\u4fee\u7406\u6218\u8230\u9009\u62e9","\u5f00\u59cb\u4fee\u7406"},
     {"\u540d\u79f0","\u88c5\u7532","\u8010\u4e45","\u8d44\u8d22","\u6b66\u88c5\u6218\u8230\u9009\u62e9","\u6b66\u5668\u9009\u62e9","\u65b0\u6b66\u88c5","\u4e0d\u8db3\u9a6c\u529b"},
     {"\u5de5\u4e1a","\u5b87\u822a","\u519b\u4e8b","\u672a\u4f7f\u7528","\u7ea7\u522b","\u51b3\u5b9a\u8be5\u661f\u7403\u7684","\u7269\u8d44\u4ea7\u91cf"},
     {"\u9009\u62e9\u4f5c\u6218\u76ee\u6807","\u884c\u661f","\u653b\u7565\u4f5c\u6218\u5f00\u59cb","\u4e0d\u80fd\u6b66\u88c5\u751f\u4ea7","\u9632\u5fa1\u4f5c\u6218\u5f00\u59cb"},
     {"\u81ea\u519b","\u654c\u519b","\u5931\u8d25","\u6210\u529f"},
     {"\u9500\u6bc1","\u9500\u6bc1\u6218\u8230\u9009\u62e9","\u88c5\u5907\u6570\u91cf","\u786e\u8ba4\u9500\u6bc1",""},
     {"\u540d\u79f0","\u653b\u51fb","\u901f\u5ea6","\u5c04\u7a0b","\u8d44\u8d22","\u8d44\u8d22","\u6362\u88c5\u6b66\u5668\u9009\u62e9","\u65b0\u6b66\u5668\u9009\u62e9"},
     {"\u540d\u79f0","\u8010\u4e45","\u88c5\u7532","\u901f\u5ea6","\u8d44\u8d22","\u8d44\u8d22"},
     {"\u540d\u79f0","\u519b\u8854","\u8230\u79cd","\u8010\u4e45","\u901f\u5ea6","\u88c5\u7532","\u9a6c\u529b","\u51fa\u51fb"},
     {"\u540d\u79f0","\u5c04\u7a0b","\u653b\u51fb","\u901f\u5ea6","\u91cd\u91cf"},
     {"\u4ea4\u6613","\u9500\u6bc1","\u8fd4\u56de","\u65b0\u6b66"},
     {"\u540d\u79f0","\u88c5\u7532","\u8010\u4e45","\u901f\u5ea6"},
     {"\u65b0\u6b66","\u4ea4\u6613","\u8fd4\u56de",""}
  };





	// === Persistence (RecordStore) ===
	/**
	 * Settings flags persisted in the "ST" record store, one byte per option (1 = on).
	 */
	boolean soundFxOn    = true;
	boolean hintsOn      = true;

	// === Game state ===
	int  level;

	boolean resetPending;
	boolean paused;

	// Static game data tables.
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
	final static short[] strengthLevels = {50, 100, 150, 220, 350, 450, 600, 750, 999};
	final static short[] defenseLevels = {50, 100, 150, 220, 350, 450, 600, 750, 999};
	final static short[] mobilityLevels = {50, 100, 150, 220, 350, 450, 600, 750, 999};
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
	final static short[][] weaponStats = {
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
	static final byte[][] HOSTILE_HIT = {
			{10, 15, 25, 35, 10, 15, 25, 35, 10, 20, 10, 15, 10, 20},
			{10, 15, 25, 35, 10, 15, 25, 35, 10, 20, 10, 15, 10, 20},
			{10, 15, 25, 35, 10, 15, 25, 35, 10, 20, 10, 15, 10, 20},
			{10, 15, 25, 35, 10, 15, 25, 35, 10, 20, 10, 15, 10, 20}
	};
	// Weapon ids per ship (-1 = none), one row per ship.
	static final byte[][] upgradeTable = {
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

	static final int MAP_PIXEL_WIDTH = 576;
	static final int MAP_PIXEL_HEIGHT = 640;

	// === Board map ===
	static final byte MAP_WIDTH = 18;
	static final byte ROWS = 20;
	static final byte COLS = 18;
	static final byte maxFleets = 21;

	Tile[][] cells = new Tile[ROWS][COLS];
	Army[] fleets = new Army[maxFleets];
	int boardX;
	int boardY;
	int boardState;

	byte viewMode;
	boolean confirmed = false;
	int scrollX;
	int scrollY;
	int returnCursorX;
	int returnCursorY;
	boolean inBattle = false;
	int lastX;
	int lastY;
	int prevPopupX;
	int prevPopupY;
	String[] popupItems;
	byte musicTrack;
	byte menuIndex;
	byte phase = -1;
	byte returnPhase = -1;
	boolean canBuild = true;
	boolean allowAutoTurn = true;
	byte nextPhase = -1;
	boolean animating2 = false;
	byte confirmDelay = 0;
	byte cancelDelay = 0;
	boolean cancelling = false;
	boolean moveFailed = false;
	// === UI / menu state ===
	boolean soundOn = false;
	boolean firstFrame = true;

	// === Animation / runtime state ===
	int animCount = 0;
	int aiWarmup = 0;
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
	byte pendingTarget;

	byte attackMode;
	byte[] rowFlags;

	Unit[] buildings = new Unit[8];
	byte buildingCount = 0;
	byte pendingBuild = 0;
	int[] bonuses = new int[2];
	int[] currentPos = new int[2];
	byte sortieState = 0;
	byte groupLevel = 0;
	byte groupTeam = 0;
	byte[] sortKeys;
	byte rankLevel = 0;
	boolean enteringBattle = false;
	Unit[][] groups;
	byte[] groupDone;

	int[][] costs;
	byte selectedGroup = -1;
	byte groupSide;
	byte enemySide;
	byte currentPlayer;
	byte allySide;
	byte sideCode;
	Unit[][] enemies = new Unit[5][8];
	byte slotIndex = 0;
	int[][] enemyPos = new int[5][2];
	int[][] enemyPath = new int[5][2];
	byte[] attackRange = new byte[5];
	byte[] defense = new byte[5];
	boolean fleetFull = false;

	int[] savedCursor = new int[2];
	boolean isMoving = false;
	boolean infoVisible = false;

	byte[] repairLevels;
	boolean isWaiting = false;
	boolean isReady = false;

	int[] lastClickPos = new int[2];

	int[] dragOrigin = new int[2];

	boolean dragging = false;

	int[] cursorCell = new int[2];
	byte activeSide = 0;
	boolean[] flags2 = new boolean[3];
	int[] moveCursor = new int[2];
	int[] arrowPos = new int[2];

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
	byte battleTurn = 0;
	byte bonusIndex = 0;
	byte completedTurns = 0;
	byte bonusLevel = 0;
	byte activeFleet = -1;
	byte battleFleet = -1;
	String[] detailLines;
	String[][] weaponRows;
	String extraText = "";
	String[] detailValues = new String[6];
	byte detailCount;
	byte detailType;
	static final int MAX_FUNDS  = 9999;
	static byte musicLevel;
	static byte effectLevel;
	static final byte GRID_SIZE = 8;
	static final byte GRID_LINES = 8;
	/**
	 * Both grids are GRID_SIZE by GRID_SIZE, 8 by 8.
	 */
	int[][] hitMap = new int[GRID_SIZE][GRID_SIZE];
	byte[][] ownerGrid = new byte[GRID_SIZE][GRID_SIZE];

	// === Timing ===
	long elapsedMs = 0;
	long lastTime = 0L;

	long elapsedNanos = 0L;
	/**
	 * These time fields are static and shared by every GameState. resetGame clears tickCount but
	 * leaves the minute and second counts as they are.
	 */
	static int gold = 0;
	static int credits = 0;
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
	int attackStep = 0;
	boolean attackDone = false;
	boolean attacking = false;
	int attackSub = 0;
	int alertLevel = 0;
	byte attackState = 0;
	boolean flagG = true;
	boolean defenseBattle = false;
	int bonusCount = 0;
	int multiplier = 1;
	int[][] routeCosts = new int[4][4];

	short[] panelStats = new short[13];
	short[][] healthBars = new short[2][8];
	byte listSubState;
	short hoverKind = 0;
	byte hoverPhase = 0;
	short hoverHp = 0;
	short hoverMaxHp = 0;
	byte attackTimer = 0;
	int[][] rangeGrid = new int[GRID_SIZE][GRID_SIZE];
	Unit loadedUnit;
	int idleTicks = 0;
	int busyTicks = 0;
	int[] equipChoice = new int[4];

	int aiUnitIndex = -1;
	int aiUnitCount = 0;
	int[] extraIndex;
	int batchSize = 0;

	GameState(GameCanvas canvas, int viewWidth, int viewHeight) {
		this.board      = canvas;
		// difficulty and playerSide start at 1, not 0.
		difficulty = 1;
		playerSide = 1;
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
			settings[0] = 1;
			// A track starts only on screen 3 with phase 97 or 100, or on screen 13. Turning music
			// on anywhere else just records the flag.
			if (board.state == GameCanvas.STATE_GAME) {
				if (phase == 97)
					board.playTrack(GameCanvas.SOUND_STAGE1);
				else if (phase == 100)
					board.playTrack(GameCanvas.SOUND_STAGE2);
			} else if (board.state == GameCanvas.STATE_OPTIONS)
				board.playTrack(GameCanvas.SOUND_LOGO);
		} else {
			settings[0] = 0;
			// -1 is passed to playTrack when music is switched off.
			board.playTrack(-1);
		}
		saveSettings();
	}

	/** Load the music flag into musicOn. */
	public void loadMusicOn()  { musicOn = settings[0] == 1; }

	/** Stores settings[1] and persists it. */
	public void setSoundOn(boolean on)     {
		if (on) settings[1] = 1;
		else    settings[1] = 0;
		saveSettings();
	}

	/** Load settings[1] into soundFxOn. */
	public void loadSoundOn()  { soundFxOn   = settings[1] == 1; }

	/** Stores settings[2] and persists it. */
	public void setVibrationOn(boolean on)     {
		if (on) settings[2] = 1;
		else    settings[2] = 0;
		saveSettings();
	}

	/** Stores settings[3] and persists it. */
	public void setHintsOn(boolean on)     {
		if (on) settings[3] = 1;
		else    settings[3] = 0;
		saveSettings();
	}

	/** Load the persisted settings blob into the mirrored fields (all on when none is stored yet). */
	public void loadSettings() {
		try {
			RecordStore rs = RecordStore.openRecordStore("ST", true);
			// A new store hands out record ID 1 to its first addRecord. This branch creates that
			// record, and saveSettings later overwrites it by that ID.
			if (rs.getNumRecords() > 0) {
				settings = rs.getRecord(1);
			} else {
				settings[0] = settings[1] = settings[2] = settings[3] = 1;
				rs.addRecord(settings, 0, settings.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) { }
		musicOn      = settings[0] == 1;
		soundFxOn    = settings[1] == 1;
		// settings[2] is the vibration setting and settings[3] the hints setting, as the setters write them.
		vibrationOn  = settings[2] == 1;
		hintsOn      = settings[3] == 1;
	}

	/** Persist the settings blob to the "ST" record store. */
	private void saveSettings() {
		try {
			RecordStore rs = RecordStore.openRecordStore("ST", true);
			// This depends on record 1 already existing, which loadSettings creates on first run.
			// A failed write is dropped silently and the in-memory settings stay changed.
			rs.setRecord(1, settings, 0, settings.length);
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
			// aiWarmup adds the current tick count on every call until it reaches 100. Repeated
			// calls keep adding, and the last add can go past 100.
			if (aiWarmup < 100)
				aiWarmup += tickCount;
		}
		// Ten ticks, which is 15 s of real time, advance credits by one. Moving elapsedMs
		// to now restarts the tick count. Without that, every later call would see tickCount above
		// 9 again.
		if (tickCount > 9) {
			++credits;
			tickCount = 0;
			elapsedMs = t;
		}
		// credits wraps after 11, so twelve steps make one gold. One minute is
		// therefore 3 min of real time.
		if (credits > 11) {
			++gold;
			credits = 0;
			tickCount = 0;
			elapsedMs = t;
		}
		// Minutes are padded to three digits and seconds to two. For example, 7 and 5 give
		// "007.05" and 42 gives "042". From 1000 minutes on the field just grows wider.
		if (gold < 10)
			s = "00" + String.valueOf(gold);
		else if (gold < 100)
			s = "0" + String.valueOf(gold);
		else
			s = String.valueOf(gold);
		if (credits < 10)
			s2 = "0" + String.valueOf(credits);
		else
			s2 = String.valueOf(credits);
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





    /**
     * Every slot must hold an Army before save or loadRole. Loading fills existing fleets in
     * place, and a null slot throws. In save, that throw happens after the rotation, so ROLE0 is
     * left unwritten.
     */




    /**
     * These are static, so they are shared by every GameState. loadRole replaces them for all
     * instances.
     */


    // Serializes a single Unit (and its weapons) into a stream.
    // 将单个单位及其武器序列化到流中
    private void writeUnit(DataOutputStream stream, Unit unit) throws IOException {
        // The type byte doubles as the null marker, so a unit whose type is -1 reads back as null.
        // The same holds for a weapon whose partType is -1.
        if (unit == null) {
            stream.writeByte(-1); // null marker
        } else {
            // writeByte keeps only the low 8 bits and readByte sign-extends. A byte field outside
            // -128..127 does not round-trip: 200 comes back as -56.
            stream.writeByte(unit.kind);
            stream.writeShort(unit.horsepower);
            stream.writeByte(unit.shipClass);
            stream.writeByte(unit.speed);
            stream.writeShort(unit.price);
            stream.writeShort(unit.armor);
            stream.writeByte(unit.rankIndex);
            stream.writeShort(unit.xp);
            stream.writeByte(unit.team);
            stream.writeByte(unit.phase);
            stream.writeShort(unit.maxHp);
            stream.writeShort(unit.spare);
            stream.writeShort(unit.hp);
            stream.writeByte(unit.buildTime);
            stream.writeByte(unit.slotCount);
            stream.writeByte(unit.homePlanetId);
            stream.writeByte(unit.reserve);
            stream.writeShort(unit.spare2);
            stream.writeByte(unit.gridId);
            if (unit.done) {
                stream.writeByte(1);
            } else {
                stream.writeByte(0);
            }
            stream.writeByte(unit.subKind);
            stream.writeByte(unit.offset);
            stream.writeInt(unit.pendingM);
            stream.writeInt(unit.bonusK);
            stream.writeInt(unit.bonusL);
            stream.writeByte(unit.stun);
            stream.writeShort(unit.bonusXp);
            // The number of weapon slots is not stored, so the reader must use the same slots
            // length. A unit takes 45 bytes plus 1 per empty slot and 12 per filled one. With 2
            // slots and 1 filled, that is 45 + 1 + 12 = 58 bytes.
            for (int idx = 0; idx < unit.slots.length; idx++) {
                if (unit.slots[idx] == null) {
                    stream.writeByte(-1);
                } else {
                    stream.writeByte(unit.slots[idx].partType);
                    stream.writeShort(unit.slots[idx].weight);
                    stream.writeShort(unit.slots[idx].attack);
                    stream.writeByte(unit.slots[idx].speed);
                    stream.writeByte(unit.slots[idx].range);
                    stream.writeShort(unit.slots[idx].price);
                    stream.writeByte(unit.slots[idx].category);
                    if (unit.slots[idx].splash) {
                        stream.writeByte(1);
                    } else {
                        stream.writeByte(0);
                    }
                    stream.writeByte(unit.slots[idx].extra);
                }
            }
        }
    }

    // Deserializes a single Unit from a stream into loadedUnit.
    // 从流中反序列化单个单位
    private void readUnit(DataInputStream dis) throws IOException {
        // The result goes into loadedUnit rather than being returned. Callers must copy it out
        // before the next call replaces it.
        byte marker = dis.readByte();
        loadedUnit = null;
        if (marker == -1) {
            loadedUnit = null;
        } else {
            loadedUnit = new Unit(this);
            loadedUnit.kind = marker;
            loadedUnit.horsepower = dis.readShort();
            loadedUnit.shipClass = dis.readByte();
            loadedUnit.speed = dis.readByte();
            loadedUnit.price = dis.readShort();
            loadedUnit.armor = dis.readShort();
            loadedUnit.rankIndex = dis.readByte();
            loadedUnit.xp = dis.readShort();
            loadedUnit.team = dis.readByte();
            loadedUnit.phase = dis.readByte();
            loadedUnit.maxHp = dis.readShort();
            loadedUnit.spare = dis.readShort();
            loadedUnit.hp = dis.readShort();
            loadedUnit.buildTime = dis.readByte();
            loadedUnit.slotCount = dis.readByte();
            loadedUnit.homePlanetId = dis.readByte();
            loadedUnit.reserve = dis.readByte();
            loadedUnit.spare2 = dis.readShort();
            loadedUnit.gridId = dis.readByte();
            byte doneMarker = dis.readByte();
            if (doneMarker == 1) {
                loadedUnit.done = true;
            } else if (doneMarker == 0) {
                loadedUnit.done = false;
            }
            loadedUnit.subKind = dis.readByte();
            loadedUnit.offset = dis.readByte();
            loadedUnit.pendingM = dis.readInt();
            loadedUnit.bonusK = dis.readInt();
            loadedUnit.bonusL = dis.readInt();
            loadedUnit.stun = dis.readByte();
            loadedUnit.bonusXp = dis.readShort();
            for (int idx = 0; idx < loadedUnit.slots.length; idx++) {
                byte marker2 = dis.readByte();
                if (marker2 == -1) {
                    loadedUnit.slots[idx] = null;
                } else {
                    loadedUnit.slots[idx] = new UnitPart();
                    loadedUnit.slots[idx].partType = marker2;
                    loadedUnit.slots[idx].weight = dis.readShort();
                    loadedUnit.slots[idx].attack = dis.readShort();
                    loadedUnit.slots[idx].speed = dis.readByte();
                    loadedUnit.slots[idx].range = dis.readByte();
                    loadedUnit.slots[idx].price = dis.readShort();
                    loadedUnit.slots[idx].category = dis.readByte();
                    byte activeMarker = dis.readByte();
                    // Any byte other than 0 or 1 leaves splash as the new UnitPart set it.
                    if (activeMarker == 1) {
                        loadedUnit.slots[idx].splash = true;
                    } else if (activeMarker == 0) {
                        loadedUnit.slots[idx].splash = false;
                    }
                    loadedUnit.slots[idx].extra = dis.readByte();
                }
            }
        }
    }

    // Saves score records and role data to RMS.
    // 保存分数记录和角色数据到 RMS
    public void save() {
        RecordStore rs = null;
        RecordStore rs2;
        byte[] data = null;

        // Phase 1: save score records 保存分数记录
        try {
            // Only the count is used here. Zero means the score records have not been created yet.
            rs = RecordStore.openRecordStore("RLS", true);
            int recordCount = rs.getNumRecords();
            rs.closeRecordStore();

            String timeStr = formatElapsed();
            // On the first save the records are added in the order new time, old slot 0, old slot
            // 1. Only savedScores[0] changes in memory.
            if (recordCount == 0) {
                saveRecord(timeStr, false, 0);
                saveRecord(savedScores[0], false, 0);
                saveRecord(savedScores[1], false, 0);
                savedScores[0] = timeStr;
            } else {
                // The shift runs from the oldest slot to the newest so each value is copied before
                // it is overwritten. The old savedScores[2] is dropped.
                savedScores[2] = savedScores[1];
                savedScores[1] = savedScores[0];
                savedScores[0] = timeStr;
                saveRecord(savedScores[0], true, 1);
                saveRecord(savedScores[1], true, 2);
                saveRecord(savedScores[2], true, 3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Phase 2: shift ROLE1->ROLE2 and ROLE0->ROLE1 保存角色数据
        try {
            // Rotation runs oldest first so nothing is lost mid-shift. ROLE0 goes into ROLE1 and
            // the old ROLE1 into ROLE2. The old ROLE2 is overwritten, so only three generations
            // are kept.
            rs2 = RecordStore.openRecordStore("ROLE0", true);
            // data stays null when ROLE0 is empty, and then ROLE1 keeps its current content.
            if (rs2.getNumRecords() > 0) {
                data = rs2.getRecord(1);
            }
            rs2.closeRecordStore();

            rs2 = RecordStore.openRecordStore("ROLE1", true);
            byte[] role1Data = null;
            if (rs2.getNumRecords() > 0) {
                // ROLE1 is read before it is overwritten, because that old copy is what moves on
                // to ROLE2.
                role1Data = rs2.getRecord(1);
                if (data != null) {
                    rs2.setRecord(1, data, 0, data.length);
                }
            } else if (data != null) {
                rs2.addRecord(data, 0, data.length);
            }
            rs2.closeRecordStore();

            // ROLE2 changes only when ROLE1 had a record to pass on.
            rs2 = RecordStore.openRecordStore("ROLE2", true);
            if (rs2.getNumRecords() > 0) {
                if (role1Data != null) {
                    rs2.setRecord(1, role1Data, 0, role1Data.length);
                }
            } else if (role1Data != null) {
                rs2.addRecord(role1Data, 0, role1Data.length);
            }
            rs2.closeRecordStore();

            // Phase 3: write current state to ROLE0 当前状态写入 ROLE0
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // The header is 11 bytes: two ints and three bytes.
            dos.writeInt(gold);
            dos.writeInt(credits);
            dos.writeByte(playerSide);
            dos.writeByte(difficulty);
            dos.writeByte(attackTimer);

            for (int i = 0; i < buildings.length; i++) {
                writeUnit(dos, buildings[i]);
            }

            for (int i = 0; i < currentPos.length; i++) {
                dos.writeInt(currentPos[i]);
            }

            for (int i = 0; i < bonuses.length; i++) {
                dos.writeInt(bonuses[i]);
            }

            dos.writeByte(sortieState);

            for (int i = 0; i < enemies.length; i++) {
                for (int j = 0; j < enemies[i].length; j++) {
                    writeUnit(dos, enemies[i][j]);
                }
            }

            for (int i = 0; i < enemyPos.length; i++) {
                for (int j = 0; j < enemyPos[i].length; j++) {
                    dos.writeInt(enemyPos[i][j]);
                }
            }

            for (int i = 0; i < enemyPath.length; i++) {
                for (int j = 0; j < enemyPath[i].length; j++) {
                    dos.writeInt(enemyPath[i][j]);
                }
            }

            for (int i = 0; i < attackRange.length; i++) {
                dos.writeByte(attackRange[i]);
            }

            for (int i = 0; i < defense.length; i++) {
                dos.writeByte(defense[i]);
            }

            // Serialize all 21 fleets
            int fi = 0;
            // The count of 21 matches the fleets array. Each fleet takes 176 fixed bytes, plus its
            // two names, before its units: 96 for the scalar fields and 8 for each of the 10 slot
            // entries.
            while (fi < maxFleets) {
                dos.writeByte(fleets[fi].kind);
                dos.writeByte(fleets[fi].defenseLevel);
                dos.writeByte(fleets[fi].mobilityLevel);
                dos.writeByte(fleets[fi].planetId);
                dos.writeByte(fleets[fi].count);
                dos.writeByte(fleets[fi].cooldown);
                dos.writeByte(fleets[fi].strengthLevel);
                dos.writeByte(fleets[fi].direction);
                dos.writeByte(fleets[fi].team);
                dos.writeInt(fleets[fi].cellX);
                dos.writeInt(fleets[fi].cellY);
                dos.writeInt(fleets[fi].strength);
                dos.writeInt(fleets[fi].defense);
                dos.writeInt(fleets[fi].mobility);
                dos.writeByte(fleets[fi].morale);
                dos.writeInt(fleets[fi].rank);
                dos.writeInt(fleets[fi].funds);
                dos.writeInt(fleets[fi].pending);
                dos.writeInt(fleets[fi].prevIndex);
                dos.writeInt(fleets[fi].waitTime);
                if (fleets[fi].ready) {
                    dos.writeByte(1);
                } else {
                    dos.writeByte(0);
                }
                dos.writeByte(fleets[fi].queuedType);
                dos.writeByte(fleets[fi].growthScale);
                dos.writeInt(fleets[fi].score);
                dos.writeInt(fleets[fi].spawnTick);
                dos.writeInt(fleets[fi].strengthGain);
                dos.writeInt(fleets[fi].defenseGain);
                dos.writeInt(fleets[fi].mobilityGain);
                dos.writeInt(fleets[fi].turns);
                dos.writeInt(fleets[fi].unitCap);
                dos.writeShort(fleets[fi].delay);
                dos.writeByte(fleets[fi].shipCount);
                dos.writeByte(fleets[fi].fortressCount);
                dos.writeByte(fleets[fi].reserve);
                dos.writeByte(fleets[fi].heat);
                dos.writeByte(fleets[fi].phase);
                dos.writeByte(fleets[fi].typeBase);
                dos.writeByte(fleets[fi].typeCount);
                dos.writeByte(fleets[fi].typeOffset);
                if (fleets[fi].moved) {
                    dos.writeByte(1);
                } else {
                    dos.writeByte(0);
                }
                dos.writeInt(fleets[fi].buildProgress);
                dos.writeUTF(fleets[fi].planetName);
                dos.writeUTF(fleets[fi].capitalName);

                // The slotUsed, slotType, slotPairs and slotDelay arrays need at least 10 entries each.
                for (int si = 0; si < 10; si++) {
                    if (fleets[fi].slotUsed[si]) {
                        dos.writeByte(1);
                    } else {
                        dos.writeByte(0);
                    }
                    dos.writeByte(fleets[fi].slotType[si]);
                    dos.writeByte(fleets[fi].slotPairs[si][0]);
                    dos.writeByte(fleets[fi].slotPairs[si][1]);
                    dos.writeInt(fleets[fi].slotDelay[si]);
                }

                // This inline form must stay byte-for-byte identical to writeUnit. Both this and
                // the fleet loop in loadRole use the same layout.
                for (int ui = 0; ui < fleets[fi].units.length; ui++) {
                    if (fleets[fi].units[ui] == null) {
                        dos.writeByte(-1);
                    } else {
                        dos.writeByte(fleets[fi].units[ui].kind);
                        dos.writeShort(fleets[fi].units[ui].horsepower);
                        dos.writeByte(fleets[fi].units[ui].shipClass);
                        dos.writeByte(fleets[fi].units[ui].speed);
                        dos.writeShort(fleets[fi].units[ui].price);
                        dos.writeShort(fleets[fi].units[ui].armor);
                        dos.writeByte(fleets[fi].units[ui].rankIndex);
                        dos.writeShort(fleets[fi].units[ui].xp);
                        dos.writeByte(fleets[fi].units[ui].team);
                        dos.writeByte(fleets[fi].units[ui].phase);
                        dos.writeShort(fleets[fi].units[ui].maxHp);
                        dos.writeShort(fleets[fi].units[ui].spare);
                        dos.writeShort(fleets[fi].units[ui].hp);
                        dos.writeByte(fleets[fi].units[ui].buildTime);
                        dos.writeByte(fleets[fi].units[ui].slotCount);
                        dos.writeByte(fleets[fi].units[ui].homePlanetId);
                        dos.writeByte(fleets[fi].units[ui].reserve);
                        dos.writeShort(fleets[fi].units[ui].spare2);
                        dos.writeByte(fleets[fi].units[ui].gridId);
                        if (fleets[fi].units[ui].done) {
                            dos.writeByte(1);
                        } else {
                            dos.writeByte(0);
                        }
                        dos.writeByte(fleets[fi].units[ui].subKind);
                        dos.writeByte(fleets[fi].units[ui].offset);
                        dos.writeInt(fleets[fi].units[ui].pendingM);
                        dos.writeInt(fleets[fi].units[ui].bonusK);
                        dos.writeInt(fleets[fi].units[ui].bonusL);
                        dos.writeByte(fleets[fi].units[ui].stun);
                        dos.writeShort(fleets[fi].units[ui].bonusXp);

                        for (int ui2 = 0; ui2 < fleets[fi].units[ui].slots.length; ui2++) {
                            if (fleets[fi].units[ui].slots[ui2] == null) {
                                dos.writeByte(-1);
                            } else {
                                dos.writeByte(fleets[fi].units[ui].slots[ui2].partType);
                                dos.writeShort(fleets[fi].units[ui].slots[ui2].weight);
                                dos.writeShort(fleets[fi].units[ui].slots[ui2].attack);
                                dos.writeByte(fleets[fi].units[ui].slots[ui2].speed);
                                dos.writeByte(fleets[fi].units[ui].slots[ui2].range);
                                dos.writeShort(fleets[fi].units[ui].slots[ui2].price);
                                dos.writeByte(fleets[fi].units[ui].slots[ui2].category);
                                if (fleets[fi].units[ui].slots[ui2].splash) {
                                    dos.writeByte(1);
                                } else {
                                    dos.writeByte(0);
                                }
                                dos.writeByte(fleets[fi].units[ui].slots[ui2].extra);
                            }
                        }
                    }
                }
                fi++;
            }

            dos.flush();

            // ROLE0 always holds a single record. It is replaced when present and added when the
            // store is empty.
            rs = RecordStore.openRecordStore("ROLE0", true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
            } else {
                rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            }

            rs.closeRecordStore();
            dos.close();
            baos.close();
        } catch (Exception e2) {
        }
    }

    // Loads the saved score strings from the RLS store.
    // 从 RMS 加载分数字符串
    public void loadScores() {
        try {
            RecordStore rs = RecordStore.openRecordStore("RLS", true);
            if (rs.getNumRecords() > 0) {
                // This assumes record ids run from 1 to n without gaps. It also assumes at most
                // three records, the size of savedScores. Each record is one string in writeUTF
                // format.
                for (int i = 0; i < rs.getNumRecords(); i++) {
                    byte[] recData = rs.getRecord(i + 1);
                    ByteArrayInputStream bais = new ByteArrayInputStream(recData);
                    DataInputStream dis = new DataInputStream(bais);
                    savedScores[i] = dis.readUTF();
                    dis.close();
                    bais.close();
                }
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    // Loads role data from RMS ROLE_N record.
    // 从 RMS ROLE_N 记录加载角色数据
    public void loadRole(int roleIndex) {
        RecordStore rs = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try {
            // Index 0 is the latest save, and 1 and 2 are the two before it. Because the store is
            // opened with create set to true, any other index creates an empty store. The method
            // then returns with nothing changed.
            rs = RecordStore.openRecordStore("ROLE" + roleIndex, true);
            // An empty store leaves all game state as it was.
            if (rs.getNumRecords() <= 0) {
                rs.closeRecordStore();
                return;
            }

            // A record that is shorter than expected throws partway through. The fields read so
            // far keep their new values and the rest keep their old ones.
            byte[] recData = rs.getRecord(1);
            bais = new ByteArrayInputStream(recData);
            dis = new DataInputStream(bais);

            // The read order must match the write order in save() field for field. No version or
            // length is stored, so any change to the layout makes records saved earlier decode
            // into the wrong fields.
            gold = dis.readInt();
            credits = dis.readInt();
            playerSide = dis.readByte();
            difficulty = dis.readByte();
            attackTimer = dis.readByte();

            for (int i = 0; i < buildings.length; i++) {
                readUnit(dis);
                buildings[i] = loadedUnit;
            }

            for (int i = 0; i < currentPos.length; i++) {
                currentPos[i] = dis.readInt();
            }

            for (int i = 0; i < bonuses.length; i++) {
                bonuses[i] = dis.readInt();
            }

            sortieState = dis.readByte();

            for (int i = 0; i < enemies.length; i++) {
                for (int j = 0; j < enemies[i].length; j++) {
                    readUnit(dis);
                    enemies[i][j] = loadedUnit;
                }
            }

            for (int i = 0; i < enemyPos.length; i++) {
                for (int j = 0; j < enemyPos[i].length; j++) {
                    enemyPos[i][j] = dis.readInt();
                }
            }

            for (int i = 0; i < enemyPath.length; i++) {
                for (int j = 0; j < enemyPath[i].length; j++) {
                    enemyPath[i][j] = dis.readInt();
                }
            }

            for (int i = 0; i < attackRange.length; i++) {
                attackRange[i] = dis.readByte();
            }

            for (int i = 0; i < defense.length; i++) {
                defense[i] = dis.readByte();
            }

            // Deserialize all 21 fleets
            int fi = 0;
            while (fi < maxFleets) {
                // Army objects are reused, not created, so their arrays must already have the
                // lengths used when saving.
                fleets[fi].kind = dis.readByte();
                fleets[fi].defenseLevel = dis.readByte();
                fleets[fi].mobilityLevel = dis.readByte();
                fleets[fi].planetId = dis.readByte();
                fleets[fi].count = dis.readByte();
                fleets[fi].cooldown = dis.readByte();
                fleets[fi].strengthLevel = dis.readByte();
                fleets[fi].direction = dis.readByte();
                fleets[fi].team = dis.readByte();
                fleets[fi].cellX = dis.readInt();
                fleets[fi].cellY = dis.readInt();
                fleets[fi].strength = dis.readInt();
                fleets[fi].defense = dis.readInt();
                fleets[fi].mobility = dis.readInt();
                fleets[fi].morale = dis.readByte();
                fleets[fi].rank = (byte) dis.readInt();
                fleets[fi].funds = dis.readInt();
                fleets[fi].pending = dis.readInt();
                fleets[fi].prevIndex = dis.readInt();
                fleets[fi].waitTime = dis.readInt();
                byte readyByte = dis.readByte();
                if (readyByte == 1) {
                    fleets[fi].ready = true;
                } else {
                    fleets[fi].ready = false;
                }
                fleets[fi].queuedType = dis.readByte();
                fleets[fi].growthScale = dis.readByte();
                fleets[fi].score = (byte) dis.readInt();
                fleets[fi].spawnTick = dis.readInt();
                fleets[fi].strengthGain = dis.readInt();
                fleets[fi].defenseGain = dis.readInt();
                fleets[fi].mobilityGain = dis.readInt();
                fleets[fi].turns = dis.readInt();
                fleets[fi].unitCap = dis.readInt();
                fleets[fi].delay = dis.readShort();
                fleets[fi].shipCount = dis.readByte();
                fleets[fi].fortressCount = dis.readByte();
                fleets[fi].reserve = dis.readByte();
                fleets[fi].heat = dis.readByte();
                fleets[fi].phase = dis.readByte();
                fleets[fi].typeBase = dis.readByte();
                fleets[fi].typeCount = dis.readByte();
                fleets[fi].typeOffset = dis.readByte();
                byte movedByte = dis.readByte();
                if (movedByte == 1) {
                    fleets[fi].moved = true;
                } else {
                    fleets[fi].moved = false;
                }
                fleets[fi].buildProgress = dis.readInt();
                fleets[fi].planetName = dis.readUTF();
                fleets[fi].capitalName = dis.readUTF();

                for (int si = 0; si < 10; si++) {
                    byte flagByte = dis.readByte();
                    if (flagByte == 1) {
                        fleets[fi].slotUsed[si] = true;
                    } else {
                        fleets[fi].slotUsed[si] = false;
                    }
                    fleets[fi].slotType[si] = dis.readByte();
                    fleets[fi].slotPairs[si][0] = dis.readByte();
                    fleets[fi].slotPairs[si][1] = dis.readByte();
                    // Delays are written as int and cut back to short on reading.
                    fleets[fi].slotDelay[si] = (short) dis.readInt();
                }

                for (int ui = 0; ui < fleets[fi].units.length; ui++) {
                    byte marker = dis.readByte();
                    if (marker == -1) {
                        fleets[fi].units[ui] = null;
                    } else {
                        // A new Unit is created for each slot, so units held before loading are no
                        // longer referenced from this fleet.
                        fleets[fi].units[ui] = new Unit(this);
                        fleets[fi].units[ui].kind = marker;
                        fleets[fi].units[ui].horsepower = dis.readShort();
                        fleets[fi].units[ui].shipClass = dis.readByte();
                        fleets[fi].units[ui].speed = dis.readByte();
                        fleets[fi].units[ui].price = dis.readShort();
                        fleets[fi].units[ui].armor = dis.readShort();
                        fleets[fi].units[ui].rankIndex = dis.readByte();
                        fleets[fi].units[ui].xp = dis.readShort();
                        fleets[fi].units[ui].team = dis.readByte();
                        fleets[fi].units[ui].phase = dis.readByte();
                        fleets[fi].units[ui].maxHp = dis.readShort();
                        fleets[fi].units[ui].spare = dis.readShort();
                        fleets[fi].units[ui].hp = dis.readShort();
                        fleets[fi].units[ui].buildTime = dis.readByte();
                        fleets[fi].units[ui].slotCount = dis.readByte();
                        fleets[fi].units[ui].homePlanetId = dis.readByte();
                        fleets[fi].units[ui].reserve = dis.readByte();
                        fleets[fi].units[ui].spare2 = dis.readShort();
                        fleets[fi].units[ui].gridId = dis.readByte();
                        byte doneFlag = dis.readByte();
                        if (doneFlag == 1) {
                            fleets[fi].units[ui].done = true;
                        } else if (doneFlag == 0) {
                            fleets[fi].units[ui].done = false;
                        }
                        fleets[fi].units[ui].subKind = dis.readByte();
                        fleets[fi].units[ui].offset = dis.readByte();
                        fleets[fi].units[ui].pendingM = dis.readInt();
                        fleets[fi].units[ui].bonusK = dis.readInt();
                        fleets[fi].units[ui].bonusL = dis.readInt();
                        fleets[fi].units[ui].stun = dis.readByte();
                        fleets[fi].units[ui].bonusXp = dis.readShort();

                        for (int ui2 = 0; ui2 < fleets[fi].units[ui].slots.length; ui2++) {
                            byte upMarker = dis.readByte();
                            if (upMarker == -1) {
                                fleets[fi].units[ui].slots[ui2] = null;
                            } else {
                                fleets[fi].units[ui].slots[ui2] = new UnitPart();
                                fleets[fi].units[ui].slots[ui2].partType = upMarker;
                                fleets[fi].units[ui].slots[ui2].weight = dis.readShort();
                                fleets[fi].units[ui].slots[ui2].attack = dis.readShort();
                                fleets[fi].units[ui].slots[ui2].speed = dis.readByte();
                                fleets[fi].units[ui].slots[ui2].range = dis.readByte();
                                fleets[fi].units[ui].slots[ui2].price = dis.readShort();
                                fleets[fi].units[ui].slots[ui2].category = dis.readByte();
                                byte activeFlag = dis.readByte();
                                if (activeFlag == 1) {
                                    fleets[fi].units[ui].slots[ui2].splash = true;
                                } else if (activeFlag == 0) {
                                    fleets[fi].units[ui].slots[ui2].splash = false;
                                }
                                fleets[fi].units[ui].slots[ui2].extra = dis.readByte();
                            }
                        }
                    }
                }
                fi++;
            }

            dis.close();
            bais.close();
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }




    byte[] BUILD_COSTS = { 3, 4, 4, 4, 2, 4, 4, 3, 3, 3,
                           4, 5, 3, 5, 2, 3, 2, 5 };
    int viewX;
    int viewY;
    byte dayPhase;
    boolean modalShown = false;
    byte drawOffset = 0;
    static byte lives;
    int slope = 0;

    void resetLevel() {
        amount = 0;
        viewX = 0;
        viewY = 0;

        switch (difficulty) {
            case 1:
                gold = 1;
                credits = 1;
                break;
            case 2:
                gold = 92;
                credits = 4;
                break;
            case 3:
                gold = 175;
                credits = 10;
                break;
            case 4:
                gold = 305;
                credits = 1;
                break;
            default:
                break;
        }
        // Reset runs after gold and credits are set and leaves them alone. Difficulties other than
        // 1 to 4 keep the previous values.
        resetState();

        System.gc();
        dayPhase = 0;
    }

    public void initCursor() {
        switch (playerSide) {
            case 0:
                viewX = 0;
                // This puts the view at the bottom of a 640-pixel-tall area. Side 3 uses the right
                // edge of a 576-pixel-wide area.
                viewY = 64 * 10 - viewHeight;
                break;
            case 1:
                viewX = 0;
                viewY = 0;
                break;
            case 2:
                viewX = 288;
                viewY = 320;
                break;
            case 3:
                viewX = 64 * 9 - viewWidth;
                viewY = 0;
                break;
            // For other sides the view keeps the current viewX and viewY.
            default:
                break;
        }
        // 光标放在视窗中央
        cursor = new Sprite(this, viewX + viewWidth / 2, viewY + viewHeight / 2);
        cursor.mode = 0;
    }

    synchronized void resetState() {
        // These statics are shared by every board and are cleared on each reset.
        lives = 0;
        musicLevel = 0;
        enemyColor = 0;
        canBuild = true;
        allowAutoTurn = true;
        nextPhase = -1;
        modalShown = false;
        confirmDelay = 0;
        cancelDelay = 0;
        cancelling = false;
        moveFailed = false;
        soundOn = false;
        firstFrame = true;
        aiWarmup = 0;
        attackTimer = 0;
        autoMode = false;
        groups = new Unit[5][8];
        for (int i0 = 0; i0 < groups.length; i0++)
            groups[i0] = new Unit[8];
        groupDone = new byte[5];
        costs = new int[5][4];
        for (int i0 = 0; i0 < costs.length; i0++)
            costs[i0] = new int[4];
        selectedGroup = -1;
        groupSide = -1;
        for (int i0 = 0; i0 < enemies.length; i0++)
            enemies[i0] = new Unit[8];
        for (int i0 = 0; i0 < enemyPos.length; i0++)
            enemyPos[i0] = new int[2];
        for (int i0 = 0; i0 < enemyPath.length; i0++)
            enemyPath[i0] = new int[2];
        for (int i0 = 0; i0 < flags2.length; i0++)
            flags2[i0] = false;
        for (int i0 = 0; i0 < ROWS; i0++) {
            for (int i1 = 0; i1 < COLS; i1++)
                cells[i0][i1] = new Tile();
        }
        for (int i0 = 0; i0 < fleets.length; i0++)
            fleets[i0] = new Army();
        // Tiles and fleets are recreated just above, so the loaders must run after that. Otherwise
        // data from the previous level would remain.
        loadBackData("/data/back.dat", cells, 0);
        loadLevelData("/data/level" + String.valueOf(difficulty) + ".dat", fleets, 1);
    }

    void loadBackData(String path, Tile[][] tiles, int caseType) {
        int count = 0;
        byte[] header = new byte[2];
        byte[] record = new byte[6];
        InputStream is = null;
        DataInputStream dis = null;

        try {
            is = (getClass()).getResourceAsStream(path);
            dis = new DataInputStream(is);
            header[0] = dis.readByte();
            header[1] = dis.readByte();
            count = makeWord(header[0], header[1]);
            for (int n = 0; n < count; n++) {
                for (int i = 0; i < 6; i++)
                    record[i] = dis.readByte();
                // The second byte selects the row (below 20) and the first byte selects the column
                // (below 18).
                tiles[record[1]][record[0]].terrain = record[2];
                tiles[record[1]][record[0]].layer = record[3];
                // This parameter shadows the field. Variant and passable are read only when 1 is
                // passed, and back.dat is loaded with 0.
                if (caseType == 1) {
                    tiles[record[1]][record[0]].variant = record[4];
                    tiles[record[1]][record[0]].passable = record[5];
                }
            }
        } catch (Exception e) {
            // On a read error the rest of the records are dropped. Tiles already filled keep their
            // values.
            System.out.print("readBackData error: " + e.toString());
        } finally {
            try {
                dis.close();
            } catch (Exception e) {}
        }
    }

    private void loadLevelData(String path, Army[] fleets, int caseType) {
        int count = 0;
        byte[] header = new byte[2];
        byte[] record = new byte[6];
        InputStream is = null;
        DataInputStream dis = null;

        try {
            is = (getClass()).getResourceAsStream(path);
            dis = new DataInputStream(is);
            header[0] = dis.readByte();
            header[1] = dis.readByte();
            count = makeWord(header[0], header[1]);
            for (int n = 0; n < count; n++) {
                for (int i = 0; i < 6; i++)
                    record[i] = dis.readByte();
                // Records fill fleets in file order, so the count must not exceed the 21 fleets.
                fleets[n].setup(this, record[0], record[1], record[2], record[3], record[4], record[5]);
            }
        } catch (Exception e) {
        } finally {
            try {
                dis.close();
            } catch (Exception e) {}
        }
    }

    // 高字节有符号，低字节按无符号处理
    int makeWord(byte high, byte low) {
        // The low byte is read as signed, so 256 is added back when it is negative. For example,
        // high 1 and low -56 give 256 - 56 + 256 = 456, the same as 1 * 256 + 200.
        int value = 0;
        if (low < 0)
            value = high * 256 + low + 256;
        else
            value = high * 256 + low;
        return value;
    }

    int markCandidates(int type, int arrLength, int[] slots) {
        int count = 0;

        for (int i0 = 0; i0 < slots.length; i0++)
            slots[i0] = -1;
        for (int i0 = 0; i0 < weaponStats.length; i0++) {
            for (int i1 = 0; i1 < arrLength; i1++) {
                if (type == 0) {
                    for (int i = 0; i < gridLinks[i1].length; i++) {
                        // Type 0 takes ship classes whose column 5 is 0 or 2. Type 1 takes those
                        // whose column 5 is 100 or 2. Type 2 takes every class.
                        if (weaponStats[i0][5] == 0 || weaponStats[i0][5] == 2) {
                            if (gridLinks[i1][i] == i0) {
                                // A class is marked once in slots but counted once per matching
                                // link, so the count can exceed the number of marked slots.
                                // Unmarked slots stay -1.
                                slots[i0] = i0;
                                count++;
                            }
                        }
                    }
                } else if (type == 1) {
                    for (int i = 0; i < gridLinks[i1].length; i++) {
                        if (weaponStats[i0][5] == 100 || weaponStats[i0][5] == 2) {
                            if (gridLinks[i1][i] == i0) {
                                slots[i0] = i0;
                                count++;
                            }
                        }
                    }
                } else if (type == 2) {
                    for (int i = 0; i < gridLinks[i1].length; i++) {
                        if (gridLinks[i1][i] == i0) {
                            slots[i0] = i0;
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    public int listUnitTypes(int type, int gridCount, int[] slots) {
        int i0 = 0;
        int count = 0;

        // Type 0 reads column 2, type 1 reads column 0 and type 3 reads column 1. Any other type
        // yields 0. Results are packed from index 0 and -1 entries are skipped. For example, type
        // 0 with gridCount 3 gives 10 and 11 and returns 2.
        for (i0 = 0; i0 < gridCount; i0++) {
            for (int i1 = 0; i1 < linkTable[i0].length; i1++) {
                if (linkTable[i0][i1] > -1) {
                    if (type == 0) {
                        if (i1 == 2) {
                            slots[count] = linkTable[i0][2];
                            count++;
                        }
                    } else if (type == 1) {
                        if (i1 == 0) {
                            slots[count] = linkTable[i0][0];
                            count++;
                        }
                    } else if (type == 3) {
                        if (i1 == 1) {
                            slots[count] = linkTable[i0][1];
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    int abs(int number) {
        if (number >= 0)
            return number;
        else
            return -number;
    }

    int appendEntry(int[][] list, int size, int x, int y, int cost, int parentX, int parentY) {
        list[size][0] = x;
        list[size][1] = y;
        list[size][2] = cost;
        list[size][3] = parentX;
        list[size][4] = parentY;
        size++;
        return size;
    }

    int removeEntry(int[][] list, int size, int x, int y) {
        int index = -1;
        index = indexOfEntry(list, size, x, y);
        if (index != -1) {
            // Later rows shift up by one, so the list keeps its insertion order. If the cell is
            // absent, the size is returned unchanged.
            for (int i = index; i < size - 1; i++) {
                for (int j = 0; j < 5; j++) {
                    list[i][j] = list[i + 1][j];
                }
            }
            size--;
        }
        return size;
    }

    int indexOfEntry(int[][] list, int size, int x, int y) {
        int index = -1;
        for (int i = 0; i < size; i++) {
            if (list[i][0] == x && list[i][1] == y) {
                index = i;
                break;
            }
        }
        return index;
    }

    int minCostIndex(int[][] list, int size) {
        int best = 0;
        // The caller must pass a size of at least 1, because list[0] is read unconditionally.
        int bestCost = list[0][2];
        for (int i = 0; i < size; i++) {
            if (list[i][2] < bestCost) {
                bestCost = list[i][2];
                best = i;
            }
        }
        return best;
    }

    // 允许斜走时的步数，即两轴差值中的较大者
    int diagonalDistance(int x1, int y1, int x2, int y2) {
        int deltaY = y2 - y1;
        int deltaX = x2 - x1;
        int absY = deltaY > 0 ? deltaY : -deltaY;
        int absX = deltaX > 0 ? deltaX : -deltaX;
        int diff = absX - absY;
        // This subtracts the smaller axis difference from the sum, which leaves the larger one.
        // For example, dx 3 and dy 1 give diff 2 and 3 + 1 - (3 - 2) = 3.
        return absX + absY - (diff > 0 ? absX - diff : absY + diff);
    }

    int manhattanDistance(int x1, int y1, int x2, int y2) {
        int deltaY = y2 - y1;
        int deltaX = x2 - x1;
        deltaX = deltaX > 0 ? deltaX : -deltaX;
        deltaY = deltaY > 0 ? deltaY : -deltaY;
        return deltaX + deltaY;
    }

    // 在 8x8 格子上寻路，找到时返回路径长度，否则返回 -1
    int findPath(int[][] path, int startX, int startY, int targetX, int targetY, boolean checkRangeGrid) {
        int open_size = 0;
        // Rows hold x, y, cost, parentX and parentY. A cell that has entered the closed list is
        // never added to the open list again, so 64 rows cover all cells of the 8x8 grid.
        int[][] openList = new int[64][5];
        int closed_size = 0;
        int[][] closedList = new int[64][5];
        int current = -1;
        // These are the eight neighbours, diagonals first. On equal cost the earlier-added entry
        // wins, so diagonal steps are preferred.
        int[][] neighbors = { { -1, -1 }, { 1, -1 }, { -1, 1 }, { 1, 1 }, { 0, -1 }, { -1, 0 }, { 1, 0 }, { 0, 1 } };
        open_size = appendEntry(openList, open_size, startX, startY, 0, startX, startY);
        while (true) {
            if (open_size == 0) {
                current = -1;
                break;
            }

            int bestIndex = minCostIndex(openList, open_size);
            int curX = openList[bestIndex][0];
            int curY = openList[bestIndex][1];
            // The target is accepted only after at least one cell has been closed.
            if (curX == targetX && curY == targetY && closed_size > 0) {
                closed_size = appendEntry(closedList, closed_size, curX, curY,
                        openList[bestIndex][2], openList[bestIndex][3],
                        openList[bestIndex][4]);
                current = buildPath(closedList, closed_size, startX, startY, targetX, targetY, path);
                break;
            }
            int openIndex = indexOfEntry(openList, open_size, curX, curY);
            closed_size = appendEntry(closedList, closed_size, curX, curY, openList[openIndex][2],
                    openList[openIndex][3], openList[openIndex][4]);
            open_size = removeEntry(openList, open_size, curX, curY);

            int n = 0;
            while (n < 8) {
                int nextX = curX + neighbors[n][0];
                int nextY = curY + neighbors[n][1];
                if (!isOutOfBounds(nextX, nextY, GRID_SIZE, GRID_SIZE)) {
                    // When checkRangeGrid is set, a cell whose rangeGrid[y][x] is 0 is blocked. The
                    // rangeGrid is indexed by row first.
                    if (checkRangeGrid) {
                        if ((indexOfEntry(openList, open_size, nextX, nextY) == -1)
                                && (indexOfEntry(closedList, closed_size, nextX, nextY) == -1)
                                && (rangeGrid[nextY][nextX] != 0)) {
                            // The cost is the distance to the start plus the distance to the
                            // target, both counted in diagonal steps. It is not the length of the
                            // walked path.
                            open_size = appendEntry(openList, open_size, nextX, nextY,
                                    (diagonalDistance(nextX, nextY, startX, startY) +
                                     diagonalDistance(nextX, nextY, targetX, targetY)), curX, curY);
                        }
                    } else if ((indexOfEntry(openList, open_size, nextX, nextY) == -1)
                            && (indexOfEntry(closedList, closed_size, nextX, nextY) == -1)) {
                        open_size = appendEntry(openList, open_size, nextX, nextY,
                                (diagonalDistance(nextX, nextY, startX, startY) +
                                 diagonalDistance(nextX, nextY, targetX, targetY)), curX, curY);
                    }
                }
                n++;
            }
        }
        return current;
    }

    boolean isOutOfBounds(int x, int y, int mapWidth, int mapHeight) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            return false;
        }
        return true;
    }

    // 从终点沿父节点回溯到起点，再把路径倒序写入 path
    int buildPath(int[][] closedList, int closed_size, int startX, int startY, int targetX, int targetY, int[][] path) {
        int length = 0;
        int index = indexOfEntry(closedList, closed_size, targetX, targetY);
        while (true) {
            path[length][0] = closedList[index][0];
            path[length][1] = closedList[index][1];
            length++;
            // The walk stops when the parent is the start, so the start itself is never written.
            // The path holds the steps after the start, ending at the target.
            if ((closedList[index][3] == startX) && (closedList[index][4] == startY))
                break;
            index = indexOfEntry(closedList, closed_size, closedList[index][3], closedList[index][4]);
        }
        // The path is reversed through a copy so that it reads from the first step to the target.
        // The caller's path array needs room for every step.
        int[][] ints = new int[length][2];
        int back = length - 1;
        int front = 0;
        while (back >= 0) {
            ints[back][0] = path[front][0];
            ints[back][1] = path[front][1];
            back--;
            front++;
        }
        for (int i = 0; i < length; i++) {
            path[i][0] = ints[i][0];
            path[i][1] = ints[i][1];
        }
        return length;
    }

    // 目标在射程内时 alertLevel 为 0，否则为 2
    void checkAttackRange() {
        int[] target = new int[2];
        int[] from = new int[2];
        int[] to = new int[2];
        toGridCell(moveCursor[0], moveCursor[1], from);
        toGridCell(targetPos[0], targetPos[1], to);
        int distance = manhattanDistance(from[0], from[1], to[0], to[1]);
        toGridCell(targetPos[0], targetPos[1], target);
        int unitIndex = findSlotOf(target[1], target[0]);
        Unit unit = fleets[activeFleet].units[unitIndex];
        byte slot;
        // For a unit on the current side, attackUnit picks the slot. Otherwise attackerSlot picks
        // it.
        if (unit.team == playerSide) {
            slot = this.attackUnit;
        } else {
            slot = attackerSlot;
        }
        // Only slots 0 and 1 hold ships. Any other slot, or an empty slot, counts as out of range.
        if (slot >= 0 && slot <= 1) {
            if (unit.slots[slot] == null) {
                alertLevel = 2;
                return;
            }
            // Column 3 of the ship's stats is compared with the Manhattan distance in grid cells.
            if (weaponStats[unit.slots[slot].partType][3] < distance) {
                alertLevel = 2;
            } else {
                alertLevel = 0;
            }
            return;
        }
        alertLevel = 2;
    }

    private boolean isInRange(int unitIndex, int slot) {
        int[] from = new int[2];
        int[] to = new int[2];
        toGridCell(moveCursor[0], moveCursor[1], from);
        toGridCell(targetPos[0], targetPos[1], to);
        int distance = manhattanDistance(from[0], from[1], to[0], to[1]);
        Unit unit = fleets[activeFleet].units[unitIndex];
        // The slot must be 0 or 1 and hold a ship, because that ship's class is read without a
        // null check.
        if (slot > 1) {
            return false;
        }
        if (weaponStats[unit.slots[slot].partType][3] < distance) {
            return false;
        }
        return true;
    }

    // 每次调用把 arrowPos 向目标移动一步，到达后进入攻击计时
    void moveProjectile(int[] from, int[] to) {
        if (attacking) {
            attacking = false;
        }
        if (attackSub == 0) {
            if (to[0] == from[0]) {
                slope = -1;
            } else {
                // The step is 6 pixels on x, and y moves proportionally using integer division.
                // For example, dy 20 and dx 30 give 120 / 30 = 4, so each call moves 6 on x and 4
                // on y; a y that differs moves at least 1. When from and to share an x, the slope
                // is -1 and the move is 6 pixels on y only.
                slope = abs((to[1] - from[1]) * 6 / (to[0] - from[0]));
                if (slope == 0 && to[1] != from[1]) {
                    slope = 1;
                }
            }
            // Directions: 0 is +x +y, 1 is +x -y, 2 is -x +y, 3 is -x -y. A zero difference on y
            // counts as the minus side.
            if (to[0] > from[0]) {
                if (to[1] > from[1]) {
                    direction = 0;
                } else {
                    direction = 1;
                }
            } else if (to[1] > from[1]) {
                direction = 2;
            } else {
                direction = 3;
            }
            if (slope == -1) {
                if (direction != 0 && direction != 2) {
                    arrowPos[1] -= 6;
                } else {
                    arrowPos[1] += 6;
                }
            } else {
                if (direction < 2) {
                    arrowPos[0] += 6;
                } else {
                    arrowPos[0] -= 6;
                }
                if (direction != 0 && direction != 2) {
                    arrowPos[1] -= slope;
                } else {
                    arrowPos[1] += slope;
                }
            }
            // Arrival means being within 6 pixels of the target on both axes, on the side the
            // projectile travels toward.
            switch (direction) {
                case 0:
                    if (arrowPos[0] >= to[0] - 6 && arrowPos[1] >= to[1] - 6) {
                        attackSub = 1;
                    }
                    break;
                case 1:
                    if (arrowPos[0] >= to[0] - 6 && arrowPos[1] <= to[1] + 6) {
                        attackSub = 1;
                    }
                    break;
                case 2:
                    if (arrowPos[0] <= to[0] + 6 && arrowPos[1] >= to[1] - 6) {
                        attackSub = 1;
                    }
                    break;
                case 3:
                    if (arrowPos[0] <= to[0] + 6 && arrowPos[1] <= to[1] + 6) {
                        attackSub = 1;
                    }
                    break;
                default:
                    break;
            }
        } else {
            // On the first tick after arrival, the range is checked and the attack plays. The
            // phase then advances after 6 more ticks, or after 13 when alertLevel is 1.
            if (attackSub == 1) {
                checkAttackRange();
                applyDamage(attackStep);
            }
            attackSub++;
            if (alertLevel == 1) {
                if (attackSub > 13) {
                    attackStep++;
                    attackSub = 0;
                }
            } else if (attackSub > 6) {
                attackStep++;
                attackSub = 0;
            }
        }
    }


	int auxValue;
	boolean confirmPending;
	boolean confirmLocked;
	boolean keysEnabled = true;
	/**
	 * Popup widths in pixels, one 14 pixel entry each: four, five and three entries.
	 */
	static final short[] rankThresholds = { 50, 100, 150, 220, 350, 450, 600, 750, 999 };
	/**
	 * Loops index every fleets slot without a null check, so all 21 entries, the same number as
	 * maxFleets, must be filled.
	 */
	int stepCount = 0;
	String[][] tableRows;
	/**
	 * There are up to five groups of eight units moving on the map; an origin of 0,0 marks a group
	 * as free.
	 */
	boolean alertShown = false;
	/**
	 * A path holds at most 20 points, and findPath returns -1 when the target cannot be reached.
	 */
	byte menuVariant = 0;
	byte tileTeam;
	String[] infoTexts;

	/**
	 * Handles one frame of input. It first dispatches a click, confirm or cancel on phase and
	 * cursor mode, then moves the cursor, then runs the delayed confirm or cancel, and finally
	 * clears the one-shot flags.
	 */
	public void processInput() {
		if ((clickPending || confirmPending) && phase == 13) {
			// choosing the destination of a transit
			int found = 0;
			int hit = 0;
			sortieState = 1;
			for (int i = 0; i < fleets.length; i++) {
				// Fleets occupy 32 pixel cells, and the bounds are strict. A fleet at cellX 3 is
				// hit only for x from 97 to 127. shadowY is the cursor y plus 12.
				if (cursor.x > fleets[i].cellX * 32 && cursor.x < fleets[i].cellX * 32 + 32
						&& cursor.shadowY > fleets[i].cellY * 32 && cursor.shadowY < fleets[i].cellY * 32 + 32) {
					found = 1;
					// The destination marker is placed 10 and 12 pixels into the fleet's cell, not
					// at its corner.
					bonuses[0] = fleets[i].cellX * 32 + 10;
					bonuses[1] = fleets[i].cellY * 32 + 12;
					hit = i;
				}
			}
			if (found == 0) {
				bonuses[0] = cursor.x - 2;
				bonuses[1] = cursor.y + 4;
			}
			cursor.mode = 0;
			isActive = false;
			if (found != 0) {
				// When the target fleet plus the units in transit reach 27 or more, the
				// destination is moved 20 pixels toward the side where the cursor is. Example:
				// destination x 106 with cursor x 100 becomes 86. The x test uses cursor.x, but
				// the y test uses cursor.y rather than shadowY.
				if (fleets[hit].totalCount() + countGuardingUnits() >= 27) {
					if (cursor.x < bonuses[0]) {
						bonuses[0] = bonuses[0] - 20;
					} else {
						bonuses[0] = bonuses[0] + 20;
					}
					if (cursor.y < bonuses[1]) {
						bonuses[1] = bonuses[1] - 20;
					} else {
						bonuses[1] = bonuses[1] + 20;
					}
				}
				activeFleet = (byte) hit;
				nextPhase = 1;
				cursor.fleetIndex = hit;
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
		} else if ((clickPending || confirmPending) && cursor.mode == 2) {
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
						cursor.mode = -1;
						break;
					}
					phase = 78;
					returnPhase = 10;
					message = "\u6b63\u5728\u8230\u961f\u79fb\u52a8\u4e2d..";
					cursor.mode = -1;
					break;
				case 1:
					phase = 14;
					cursor.mode = 8;
					popupItems = new String[actionNames.length];
					for (int i = 0; i < popupItems.length; i++) {
						popupItems[i] = actionNames[i];
					}
					menuIndex = 0;
					lastClickPos[0] = cursor.x;
					lastClickPos[1] = cursor.y;
					break;
				case 2:
					phase = 26;
					cursor.mode = 9;
					selectedIndex = 0;
					equipChoice[0] = fleets[activeFleet].strengthGain;
					equipChoice[1] = fleets[activeFleet].defenseGain;
					equipChoice[2] = fleets[activeFleet].mobilityGain;
					equipChoice[3] = fleets[activeFleet].waitTime;
					infoTexts = new String[14];
					infoTexts[0] = fleets[activeFleet].planetName;
					infoTexts[1] = String.valueOf(fleets[activeFleet].team);
					infoTexts[2] = String.valueOf(fleets[activeFleet].morale);
					infoTexts[3] = String.valueOf(fleets[activeFleet].strengthLevel);
					infoTexts[4] = String.valueOf(fleets[activeFleet].defenseLevel);
					infoTexts[5] = String.valueOf(fleets[activeFleet].mobilityLevel);
					infoTexts[6] = String.valueOf(fleets[activeFleet].shipCount);
					infoTexts[7] = String.valueOf(fleets[activeFleet].fortressCount);
					infoTexts[8] = String.valueOf(fleets[activeFleet].funds);
					infoTexts[9] = String.valueOf(fleets[activeFleet].strength);
					infoTexts[10] = String.valueOf(fleets[activeFleet].defense);
					infoTexts[11] = String.valueOf(fleets[activeFleet].mobility);
					infoTexts[12] = String.valueOf(fleets[activeFleet].pending);
					infoTexts[13] = String.valueOf(fleets[activeFleet].prevIndex);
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
					cursor.mode = 0;
					viewX = 0;
					viewY = 0;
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
					board.setState(GameCanvas.STATE_LOAD_IN_GAME);
					break;
				case 3:
					phase = 97;
					loadMusicOn();
					loadSoundOn();
					board.menuSelection = 0;
					cursor.mode = -1;
					clickPending = false;
					break;
				case 4:
					board.setState(GameCanvas.STATE_TITLE);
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
					if (battleTurn == 0) {
						battleTurn = 2;
						setUnitStates(2);
					}
					phase = 35;
					cursor.mode = 11;
					break;
				case 1:
					if (infoVisible) {
						infoVisible = false;
					} else {
						infoVisible = true;
					}
					phase = 35;
					cursor.mode = 11;
					break;
				case 2:
					phase = 53;
					popupItems = new String[2];
					popupItems[0] = optionTable[9][0];
					popupItems[1] = optionTable[9][1];
					cursor.mode = 8;
					menuIndex = 0;
					lastClickPos[0] = cursor.x;
					lastClickPos[1] = cursor.y;
					break;
				case 3:
					phase = 100;
					cursor.mode = -1;
					board.menuSelection = 0;
					if (settings[0] == 1) {
						musicOn = true;
					} else {
						musicOn = false;
					}
					if (settings[1] == 1) {
						soundFxOn = true;
					} else {
						soundFxOn = false;
					}
					if (settings[2] == 1) {
						vibrationOn = true;
					} else {
						vibrationOn = false;
					}
					if (settings[3] == 1) {
						hintsOn = true;
					} else {
						hintsOn = false;
					}
					clickPending = false;
					break;
				case 4:
					board.setState(GameCanvas.STATE_TITLE);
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
				if (battleTurn == 0 && menuVariant != 1) {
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
					hoverSlot = slot;
					hoverKind = fleets[activeFleet].units[slot].kind;
					hoverPhase = fleets[activeFleet].units[slot].phase;
					hoverHp = fleets[activeFleet].units[slot].hp;
					hoverMaxHp = fleets[activeFleet].units[slot].maxHp;
					if (fleets[activeFleet].units[slot] != null && fleets[activeFleet].units[slot].kind > 19) {
						canMove = 0;
					}
					cursor.mode = 11;
					cursor.x = cursorCell[0] * 22;
					cursor.y = cursorCell[1] * 22;
					for (int r = 0; r < GRID_SIZE; r++) {
						for (int c = 0; c < GRID_SIZE; c++) {
							rangeGrid[r][c] = 0;
							// The test keeps cells whose sum |dc| + |dr| + |dr - dc| is at most 4,
							// where dc = c - col and dr = r - row. A step along the diagonal where
							// dc and dr move together costs less than two separate steps. (col+2,
							// row+2) sums to 2+2+0 = 4 and is kept. (col+2, row-1) sums to 2+1+3 =
							// 6 and is dropped, as is (col+3, row). Only empty cells (hitMap 0)
							// can be kept.
							if (abs(c - col) + abs(r - row) + abs(col - c + r - row) <= 4 && hitMap[r][c] == 0) {
								rangeGrid[r][c] = 1;
							}
						}
					}
					movePath = new int[20][2];
					pathLength = 0;
					for (int r = 0; r < GRID_SIZE; r++) {
						for (int c = 0; c < GRID_SIZE; c++) {
							if (rangeGrid[r][c] == 1) {
								// Cells with no path are dropped from rangeGrid. canMove is only
								// set for types below 20, so units of type 20 or above never reach
								// phase 62.
								pathLength = findPath(movePath, col, row, c, r, true);
								if (pathLength == -1) {
									rangeGrid[r][c] = 0;
								} else if (fleets[activeFleet].units[slot].kind < 20) {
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
						cursor.mode = -1;
						fleets[activeFleet].units[slot].done = false;
						if (fleets[activeFleet].units[slot].kind > 19) {
							fleets[activeFleet].units[slot].phase = 1;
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
					hoverSlot = slot;
					hoverKind = fleets[activeFleet].units[slot].kind;
					hoverPhase = fleets[activeFleet].units[slot].phase;
					hoverHp = fleets[activeFleet].units[slot].hp;
					hoverMaxHp = fleets[activeFleet].units[slot].maxHp;
					Unit unit = fleets[activeFleet].units[slot];
					activeUnit = (byte) slot;
					fillUnitTable(unit);
					break;
				}
				case 2: {
					int[] cell = new int[2];
					toGridCell(cursorCell[0] * 22, cursorCell[1] * 22, cell);
					int slot = findSlotOf(cell[1], cell[0]);
					phase = 68;
					cursor.mode = 6;
					board.resetScroll();
					cursor.x = 0;
					cursor.y = 118;
					Unit unit = fleets[activeFleet].units[slot];
					listColumn = unit.team;
					message = shipNames[unit.kind];
					selectedIndex = 0;
					int count = 0;
					for (int i = 0; i < unit.slots.length; i++) {
						if (unit.slots[i] != null) {
							count++;
						}
					}
					if (count > 0) {
						weaponRows = new String[count][5];
						rowChecked = new boolean[weaponRows.length];
						for (int i = 0; i < weaponRows.length; i++) {
							if (unit.slots[i] != null) {
								weaponRows[i][0] = weaponNames[unit.slots[i].partType];
								weaponRows[i][1] = String.valueOf(unit.slots[i].range);
								weaponRows[i][2] = String.valueOf(unit.slots[i].attack);
								weaponRows[i][3] = String.valueOf(unit.slots[i].speed);
								weaponRows[i][4] = String.valueOf(unit.slots[i].weight);
							}
						}
					}
					panelStats[0] = unit.kind;
					panelStats[1] = unit.xp;
					panelStats[2] = unit.xp;
					panelStats[3] = unit.maxHp;
					panelStats[4] = unit.hp;
					panelStats[5] = unitStats[unit.kind][0];
					panelStats[6] = unit.armor;
					panelStats[7] = unitStats[unit.kind][2];
					panelStats[8] = unit.horsepower;
					panelStats[9] = unitStats[unit.kind][3];
					panelStats[10] = unit.speed;
					panelStats[11] = unit.rankIndex;
					panelStats[12] = unit.team;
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
					for (int i = 0; i < enemyPath.length; i++) {
						if (enemyPath[i][0] == 0 && enemyPath[i][1] == 0) {
							group = i;
						}
					}
					if (group < 0) {
						break;
					}
					// playerSide's tiles are cleared before its units are taken out of the fleet, so
					// no tile still points at a removed unit.
					for (int r = 0; r < GRID_SIZE; r++) {
						for (int c = 0; c < GRID_SIZE; c++) {
							if (ownerGrid[r][c] == playerSide) {
								hitMap[r][c] = 0;
								ownerGrid[r][c] = -1;
							}
						}
					}
					resetTurnState();
					for (int i = 0; i < fleets[activeFleet].units.length; i++) {
						if (fleets[activeFleet].units[i] != null && fleets[activeFleet].units[i].team == playerSide) {
							enemies[group][index] = fleets[activeFleet].units[i];
							fleets[activeFleet].units[i] = null;
							// defense ends up as the highest unit type among the units sent.
							if (index == 0) {
								maxType = enemies[group][index].kind;
							}
							if (maxType < enemies[group][index].kind) {
								maxType = enemies[group][index].kind;
							}
							index++;
						}
					}
					// The destination is the home fleet of the first unit moved. If playerSide does
					// not own that fleet, the last fleet it does own is used, and every moved
					// unit's group is rewritten to that fleet; owning none, they still head home.
					for (int i = 0; i < fleets.length; i++) {
						if (fleets[i].planetId == enemies[group][0].homePlanetId) {
							index = i;
						}
					}
					if (fleets[index].team != playerSide) {
						for (int i = 0; i < fleets.length; i++) {
							if (fleets[i].team == playerSide) {
								index = i;
								reassigned = 1;
							}
						}
					}
					if (reassigned != 0) {
						for (int i = 0; i < enemies[group].length; i++) {
							if (enemies[group][i] != null) {
								enemies[group][i].homePlanetId = fleets[index].planetId;
							}
						}
					}
					// Group endpoints are cell corner plus 12, the same offset used for the fleet
					// markers.
					enemyPos[group][0] = fleets[index].cellX * 32 + 12;
					enemyPos[group][1] = fleets[index].cellY * 32 + 12;
					enemyPath[group][0] = fleets[activeFleet].cellX * 32 + 12;
					enemyPath[group][1] = fleets[activeFleet].cellY * 32 + 12;
					attackRange[group] = 1;
					defense[group] = maxType;
					inBattle = false;
					nextPhase = 0;
					animTick = 0;
					isReady = true;
					confirmed = true;
					syncCursor(1);
					placePopup(0, cursor.x, cursor.y);
					if (settings[0] == 1) {
						board.playTrack(GameCanvas.SOUND_STAGE1);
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
					sortieState = 2;
					phase = 13;
					cursor.mode = 7;
					lastClickPos[0] = currentPos[0];
					lastClickPos[1] = currentPos[1];
					cursor.x = currentPos[0];
					cursor.y = currentPos[1];
					break;
				case 1:
					sortieState = 2;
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
					byte fleetId = buildings[0].homePlanetId;
					int home = -1;
					for (int i = 0; i < fleets.length; i++) {
						if (fleetId == fleets[i].planetId) {
							home = i;
						}
					}
					bonuses[0] = fleets[home].cellX * 32 + 12;
					bonuses[1] = fleets[home].cellY * 32 + 10;
					sortieState = 1;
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
				cursor.mode = 10;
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
					fillUnitTable(fleets[activeFleet].units[destProvince]);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			clickPending = false;
			confirmPending = false;
		} else if ((clickPending || confirmPending) && phase == 68) {
			cursor.x = cursorCell[0] * 22;
			cursor.y = cursorCell[1] * 22;
			cursor.mode = 11;
			phase = 35;
			clickPending = false;
			confirmPending = false;
		} else if ((clickPending || confirmPending) && phase == 62) {
			// pick where the selected unit moves to
			int[] cell = new int[2];
			toGridCell(cursor.x, cursor.y, cell);
			int col = cell[0];
			int row = cell[1];
			if (rangeGrid[row][col] == 1) {
				targetPos[0] = col;
				targetPos[1] = row;
				pathLength = 0;
				movePath = new int[20][2];
				pathLength = findPath(movePath, moveCursor[0], moveCursor[1], targetPos[0], targetPos[1], true);
				if (pathLength < 0) {
					phase = 35;
					cursor.mode = 11;
				} else {
					for (int i = 0; i < pathLength; i++) {
						// Cells become pixel centres of the 22 pixel grid: cell 3 becomes 3*22+11
						// = 77, which the walk at phase 63 compares against exactly.
						movePath[i][0] = movePath[i][0] * 22 + 11;
						movePath[i][1] = movePath[i][1] * 22 + 11;
					}
					destProvince = findSlotOf(moveCursor[1], moveCursor[0]);
					destCode = getTileTeam(moveCursor[1], moveCursor[0]);
					fleets[activeFleet].units[destProvince].done = true;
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
			confirmPending = false;
		} else if ((clickPending || confirmPending) && phase == 64) {
			if (!dragging) {
				attackUnit = selectedIndex;
				boolean placed = canAttackFrom(cursorCell[1], cursorCell[0], attackUnit);
				cursor.x = cursorCell[0] * 22;
				cursor.y = cursorCell[1] * 22;
				if (!placed) {
					cursor.mode = -1;
					moveFailed = true;
				} else {
					cursor.mode = 15;
				}
				phase = 65;
			} else {
				canAttackTarget(fleets[activeFleet].units[destProvince], selectedIndex, cursorCell[0], cursorCell[1]);
				cursor.mode = -1;
				phase = 65;
			}
			clickPending = false;
			confirmPending = false;
		} else if ((clickPending || confirmPending) && phase == 65) {
			// pick the target of the attack
			if (!dragging) {
				int[] cell = new int[2];
				toGridCell(cursor.x, cursor.y, cell);
				int col = cell[0];
				int row = cell[1];
				if (rangeGrid[row][col] == 2 && !moveFailed) {
					if (hitMap[row][col] > 0) {
						lastClickPos[0] = cursor.x;
						lastClickPos[1] = cursor.y;
						toGridCell(cursor.x, cursor.y, cursorCell);
						cursor.mode = -1;
						targetPos[0] = col;
						targetPos[1] = row;
						pathLength = 0;
						movePath = new int[20][2];
						pathLength = findPath(movePath, moveCursor[0], moveCursor[1], targetPos[0], targetPos[1], true);
						for (int i = 0; i < pathLength; i++) {
							movePath[i][0] = movePath[i][0] * 22;
							movePath[i][1] = movePath[i][1] * 22;
						}
						anchorSlot = (byte) findSlotOf(row, col);
						pickBestTarget(fleets[activeFleet].units[anchorSlot]);
						attackerSlot = (byte) batchSize;
						moveCursor[0] *= 22;
						moveCursor[1] *= 22;
						targetPos[0] *= 22;
						targetPos[1] *= 22;
						// If the best weapon is not in range, the last other non-empty weapon slot
						// is used instead, without checking that slot's range.
						if (!isInRange(anchorSlot, attackerSlot)) {
							for (int i = 0; i < fleets[activeFleet].units[anchorSlot].slots.length; i++) {
								if (fleets[activeFleet].units[anchorSlot].slots[i] != null && batchSize != i) {
									attackerSlot = (byte) i;
								}
							}
						}
						fleets[activeFleet].units[this.activeUnit].done = true;
						phase = 91;
						attacking = true;
						arrowPos[0] = moveCursor[0];
						arrowPos[1] = moveCursor[1];
					}
				} else if (moveFailed) {
					phase = 35;
					cursor.mode = 11;
					moveFailed = false;
					int slot = findSlotOf(moveCursor[1], moveCursor[0]);
					if (fleets[activeFleet].units[slot].phase > 0) {
						fleets[activeFleet].units[slot].phase = 2;
					}
					fleets[activeFleet].units[slot].done = false;
				}
			} else {
				phase = 124;
				dragging = false;
				popupItems = new String[3];
				for (int i = 0; i < popupItems.length; i++) {
					popupItems[i] = menuItems[5][i];
				}
				menuIndex = 0;
				placePopup(2, lastClickPos[0], lastClickPos[1]);
				cursor.mode = 2;
			}
			clickPending = false;
			confirmPending = false;
		} else if (phase == 72 && (clickPending || confirmPending)) {
			phase = 35;
			cursor.mode = 11;
			clickPending = false;
			confirmPending = false;
		} else if (phase == 91) {
			// attack animation: forward, optional counter, then finish
			if (attackStep == 0) {
				moveProjectile(moveCursor, targetPos);
			}
			if (attackStep == 1) {
				if (alertLevel == 0) {
					moveProjectile(targetPos, moveCursor);
				} else if (alertLevel == 1) {
					if (attackSub == 0) {
						attackStep = 2;
					} else {
						moveProjectile(targetPos, moveCursor);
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
				finishStep();
				attackState = 0;
				phase = 35;
				attackDone = false;
				alertLevel = 0;
				attackSub = 0;
				cursor.mode = 11;
			}
		} else if (phase == 63 && nextPhase != 124) {
			// walk the moving unit along its path, 6 pixels per frame
			if (moveCursor[0] == movePath[pathLength - 1][0] && moveCursor[1] == movePath[pathLength - 1][1]) {
				if (fleets[activeFleet].units[destProvince].team == playerSide) {
					nextPhase = 124;
					dragging = false;
					confirmed = true;
					animTick = 0;
					isReady = true;
					popupItems = new String[3];
					for (int i = 0; i < popupItems.length; i++) {
						popupItems[i] = menuItems[5][i];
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
					fleets[activeFleet].units[destProvince].phase = 1;
					fleets[activeFleet].units[destProvince].done = false;
					setTile(targetPos[1], targetPos[0], destCode, fleets[activeFleet].units[destProvince].gridId);
					phase = 35;
					cursor.mode = 11;
					attackState = 0;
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
		} else if ((clickPending || confirmPending) && phase == 53 && cursor.mode == 8) {
			switch (this.menuIndex) {
			case 0: {
				phase = 54;
				cursor.mode = 6;
				board.resetScroll();
				lastClickPos[0] = cursor.x;
				lastClickPos[1] = cursor.y;
				cursor.x = 0;
				cursor.y = 25;
				int count = 0;
				for (int i = 0; i < fleets[activeFleet].units.length; i++) {
					if (fleets[activeFleet].units[i] != null && fleets[activeFleet].units[i].team == playerSide) {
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
						if (fleets[activeFleet].units[i] != null && fleets[activeFleet].units[i].team == playerSide) {
							Unit unit = fleets[activeFleet].units[i];
							tableRows[row][0] = shipNames[unit.kind];
							tableRows[row][1] = String.valueOf(unit.armor);
							tableRows[row][2] = String.valueOf(unit.hp);
							tableRows[row][3] = String.valueOf(unit.speed);
							buffer[row] = unit.rankIndex;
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
				cursor.mode = -1;
				break;
			}
			case 1: {
				phase = 56;
				cursor.mode = 6;
				board.resetScroll();
				lastClickPos[0] = cursor.x;
				lastClickPos[1] = cursor.y;
				cursor.x = 0;
				cursor.y = 25;
				int count = 0;
				for (int i = 0; i < fleets[activeFleet].units.length; i++) {
					if (fleets[activeFleet].units[i] != null && fleets[activeFleet].units[i].team != playerSide) {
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
						if (fleets[activeFleet].units[i] != null && fleets[activeFleet].units[i].team != playerSide) {
							Unit unit = fleets[activeFleet].units[i];
							tableRows[row][0] = shipNames[unit.kind];
							tableRows[row][1] = String.valueOf(unit.armor);
							tableRows[row][2] = String.valueOf(unit.hp);
							tableRows[row][3] = String.valueOf(unit.speed);
							rowChecked[row] = false;
							buffer[row] = unit.rankIndex;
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
				cursor.mode = -1;
				break;
			}
			default:
				break;
			}
			clickPending = false;
			confirmPending = false;
		} else if ((clickPending || confirmPending) && phase == 77) {
			phase = 35;
			clickPending = false;
			confirmPending = false;
		} else if ((clickPending || confirmPending) && (phase == 54 || phase == 56)) {
			phase = 35;
			cursor.mode = 11;
			cursor.x = lastClickPos[0];
			cursor.y = lastClickPos[1];
			clickPending = false;
			confirmPending = false;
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
					cursor.mode = 7;
					lastClickPos[0] = fleets[activeFleet].cellX * 32 + 15;
					lastClickPos[1] = fleets[activeFleet].cellY * 32 + 10;
					cursor.x = lastClickPos[0];
					cursor.y = lastClickPos[1];
					// The view origin is set 88 and 104 pixels up and left of the cursor.
					viewX = cursor.x - 88;
					viewY = cursor.y - 104;
				} else if (nextPhase == 0) {
					phase = 0;
					cursor.mode = 0;
					cursor.x = lastClickPos[0];
					cursor.y = lastClickPos[1];
					viewX = cursor.x - 88;
					viewY = cursor.y - 104;
				} else if (nextPhase == 10) {
					cursor.mode = 6;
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
								&& fleets[activeFleet].units[i].kind < 20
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
								if (unit.kind < 20 && countUnits(unit) > 0) {
									tableRows[row][0] = shipNames[unit.kind];
									tableRows[row][1] = rankNames[unit.rankIndex];
									tableRows[row][2] = typeNames[unit.shipClass];
									tableRows[row][3] = String.valueOf(unit.hp);
									tableRows[row][4] = String.valueOf(unit.speed);
									tableRows[row][5] = String.valueOf(unit.armor);
									buffer[row] = unit.rankIndex;
									rowChecked[row] = false;
									fleets[activeFleet].units[i].phase = (byte) row;
									row++;
								} else {
									fleets[activeFleet].units[i].phase = -10;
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
						cursor.mode = -1;
					}
				} else if (nextPhase == 31) {
					phase = 31;
					nextPhase = 120;
					activeFleet = battleFleet;
					infoTexts = new String[3];
					infoTexts[0] = optionTable[8][1];
					infoTexts[1] = labelList[fleets[activeFleet].planetId - 1];
					infoTexts[2] = optionTable[8][2];
				}
			} else if ((phase == 33 || phase == 34) && nextPhase == 120) {
				activeFleet = battleFleet;
				phase = 120;
				inBattle = true;
				for (int r = 0; r < GRID_SIZE; r++) {
					for (int c = 0; c < GRID_SIZE; c++) {
						hitMap[r][c] = 0;
						ownerGrid[r][c] = -1;
					}
				}
				cursor.mode = -1;
				counter = 0;
			}
		} else if ((clickPending || confirmPending) && phase == 23) {
			// buy or swap the chosen weapon
			clickPending = false;
			confirmPending = false;
			int notEnough = 0;
			if (equipIndex[selectedIndex] > -1) {
				phase = 14;
				cursor.mode = 8;
				popupItems = new String[actionNames.length];
				for (int i = 0; i < popupItems.length; i++) {
					popupItems[i] = actionNames[i];
				}
				this.menuIndex = 2;
				lastClickPos[0] = cursor.x;
				lastClickPos[1] = cursor.y;
				if (actionKind == 0) {
					// Column 4 of weaponStats is used as the weapon's price, both here and in the
					// swap branch below.
					if (fleets[activeFleet].funds < weaponStats[equipIndex[selectedIndex]][4]) {
						notEnough = 1;
					} else {
						fleets[activeFleet].weaponType = equipIndex[selectedIndex];
						fleets[activeFleet].equipUnit(fleets[activeFleet].selectedUnit, fleets[activeFleet].weaponType, 0, true);
						fleets[activeFleet].funds -= weaponStats[equipIndex[selectedIndex]][4];
					}
				} else {
					fleets[activeFleet].newWeaponType = equipIndex[selectedIndex];
					Unit unit = fleets[activeFleet].units[fleets[activeFleet].selectedUnit];
					// the replaced weapon is sold back for half its price
					int funds = fleets[activeFleet].funds + weaponStats[unit.slots[fleets[activeFleet].weaponType].partType][4] / 2;
					if (funds < weaponStats[fleets[activeFleet].newWeaponType][4]) {
						notEnough = 1;
					} else {
						fleets[activeFleet].equipUnit(fleets[activeFleet].selectedUnit, fleets[activeFleet].weaponType,
								fleets[activeFleet].newWeaponType, false);
						fleets[activeFleet].funds = funds - weaponStats[fleets[activeFleet].newWeaponType][4];
					}
				}
				syncCursor(0);
				if (notEnough != 0) {
					phase = 78;
					returnPhase = 21;
					message = "\u4e0d\u8db3\u8d44\u8d22";
					cursor.mode = -1;
				}
			}
			goldText = String.valueOf(fleets[activeFleet].funds);
		} else if ((clickPending || confirmPending) && phase == 22) {
			buildUnitTable();
			clickPending = false;
			confirmPending = false;
		} else if ((clickPending || confirmPending) && phase == 21) {
			phase = 22;
			cursor.mode = 6;
			listSubState = 0;
			board.resetScroll();
			cursor.x = 0;
			cursor.y = 122;
			Unit unit = fleets[activeFleet].units[selectedIndex];
			fleets[activeFleet].selectedUnit = selectedIndex;
			loadUnitDetails(unit);
			clickPending = false;
			confirmPending = false;
		} else if (clickPending && cursor.mode == 6 && (phase == 10 || phase == 19 || phase == 24 || phase == 16)) {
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
				// Checking an eighth row groups the units right away. buildings and each
				// enemies entry hold 8 units.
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
		} else if ((clickPending || confirmPending) && cursor.mode == 0 && phase == 70) {
			// click on the overview map
			int found = 0;
			for (int i = 0; i < fleets.length; i++) {
				if (fleets[i].direction > 0 && fleets[i].team < SIDE_COUNT
						&& cursor.x > fleets[i].cellX * 9 + 5
						&& cursor.x < fleets[i].cellX * 9 + 13
						&& cursor.shadowY > fleets[i].cellY * 10 + 8
						&& cursor.shadowY < fleets[i].cellY * 10 + 16) {
					viewX = fleets[i].cellX * 32 - 88;
					viewY = fleets[i].cellY * 32 - 104;
					cursorCell[0] = fleets[i].cellX * 32 + 12;
					cursorCell[1] = fleets[i].cellY * 32 + 12;
					nextPhase = 1;
					found = 1;
					activeFleet = (byte) i;
					loadDetails(1);
					placePopup(0, 0, 0);
					cursor.mode = 0;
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
				viewX = cursorCell[0] - 88;
				viewY = cursorCell[1] - 104;
				animTick = 0;
				isReady = true;
				confirmed = true;
				placePopup(0, 0, 0);
			}
			clickPending = false;
			confirmPending = false;
		} else if ((clickPending || confirmPending) && phase == 15) {
			if (!cancelling) {
				phase = 16;
				cursor.mode = 6;
				cursor.x = 0;
				cursor.y = 25;
				board.resetScroll();
				openUpgradeMenu();
				clickPending = false;
				confirmPending = false;
			} else if (clickPending && !confirmPending) {
				cancelling = false;
				phase = 14;
				cursor.mode = 8;
				popupItems = new String[actionNames.length];
				for (int i = 0; i < popupItems.length; i++) {
					popupItems[i] = actionNames[i];
				}
				this.menuIndex = 0;
				syncCursor(0);
				clickPending = false;
			}
		} else if ((clickPending || confirmPending) && phase == 14 && cursor.mode == 8) {
			switch (this.menuIndex) {
			case 0:
				// A build needs at least 100 gold, checked before whether the fleet can build at
				// all.
				if (fleets[activeFleet].funds < 100) {
					phase = 78;
					returnPhase = 15;
					message = "\u4e0d\u8db3\u8d44\u8d22";
					cursor.mode = -1;
					break;
				}
				if (!fleets[activeFleet].hasFreeSlot()) {
					phase = 78;
					returnPhase = 15;
					message = "\u6b63\u5728\u8230\u961f\u751f\u4ea7\u4e2d...";
					cursor.mode = -1;
					break;
				}
				phase = 15;
				cursorCell[0] = cursor.x;
				cursorCell[1] = cursor.y;
				cursor.mode = 6;
				board.resetScroll();
				cursor.x = 0;
				cursor.y = 25;
				cancelling = false;
				buildActionMenu();
				break;
			case 1: {
				phase = 19;
				cursor.mode = 6;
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
					goldText = String.valueOf(fleets[activeFleet].funds);
					buffer = new byte[tableRows.length];
					selectedIndex = 0;
					listColumn = 1;
					for (int i = 0; i < tableRows.length; i++) {
						Unit unit = fleets[activeFleet].units[i];
						tableRows[i][0] = shipNames[unit.kind];
						tableRows[i][1] = String.valueOf(unit.hp);
						tableRows[i][2] = String.valueOf(unit.armor);
						tableRows[i][3] = String.valueOf(unit.price);
						tableRows[i][4] = String.valueOf(unit.speed);
						buffer[i] = unit.rankIndex;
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
				cursor.mode = -1;
				break;
			}
			case 2: {
				phase = 21;
				cursor.mode = 6;
				board.resetScroll();
				cursor.x = 0;
				cursor.y = 25;
				int occupied = countOccupied(activeFleet);
				if (occupied > 0) {
					fleets[activeFleet].compactUnits();
					tableRows = new String[occupied][4];
					rowChecked = new boolean[tableRows.length];
					detailLabels = new String[4];
					goldText = String.valueOf(fleets[activeFleet].funds);
					buffer = new byte[tableRows.length];
					selectedIndex = 0;
					listColumn = 1;
					for (int i = 0; i < tableRows.length; i++) {
						Unit unit = fleets[activeFleet].units[i];
						tableRows[i][0] = shipNames[unit.kind];
						tableRows[i][1] = String.valueOf(unit.armor);
						tableRows[i][2] = String.valueOf(unit.hp);
						tableRows[i][3] = String.valueOf(unit.price);
						rowChecked[i] = false;
						buffer[i] = unit.rankIndex;
					}
					for (int i = 0; i < detailLabels.length; i++) {
						detailLabels[i] = optionTable[6][i];
					}
					break;
				}
				phase = 78;
				returnPhase = 21;
				message = "\u6ca1\u6709\u8230\u961f";
				cursor.mode = -1;
				break;
			}
			case 3: {
				phase = 24;
				cursor.mode = 6;
				pendingCost = 0;
				board.resetScroll();
				cursor.x = 0;
				cursor.y = 25;
				int occupied = countOccupied(activeFleet);
				if (occupied < 1) {
					phase = 78;
					returnPhase = 24;
					message = "\u6ca1\u6709\u8230\u961f";
					cursor.mode = -1;
					break;
				}
				tableRows = new String[occupied][5];
				rowChecked = new boolean[tableRows.length];
				detailLabels = new String[5];
				buffer = new byte[tableRows.length];
				listIndices = new byte[tableRows.length];
				goldText = String.valueOf(fleets[activeFleet].funds);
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
						tableRows[row][0] = shipNames[unit.kind];
						tableRows[row][1] = String.valueOf(unit.hp);
						tableRows[row][2] = String.valueOf(unit.armor);
						tableRows[row][3] = String.valueOf(unit.speed);
						tableRows[row][4] = String.valueOf(unit.price);
						buffer[row] = unit.rankIndex;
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
			confirmPending = false;
		} else if ((clickPending || confirmPending || resetPending) && phase == 78) {
			// leave the message box and return to the screen that raised it
			if (returnPhase == 10) {
				openMenu(1, 1);
				this.menuIndex = 0;
				syncCursor(0);
			} else if (returnPhase == 15 || returnPhase == 19 || returnPhase == 24 || returnPhase == 21) {
				syncCursor(0);
				phase = 14;
				cursor.mode = 8;
				popupItems = new String[actionNames.length];
				for (int i = 0; i < popupItems.length; i++) {
					popupItems[i] = actionNames[i];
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
				cursor.mode = 11;
			} else if (returnPhase == 22) {
				phase = 22;
				cursor.mode = 6;
			}
			clickPending = false;
			confirmPending = false;
			resetPending = false;
		} else if ((clickPending || confirmPending) && cursor.mode == 10 && phase == 82) {
			if (buildings[selectedIndex] != null) {
				message = shipNames[buildings[selectedIndex].kind];
				phase = 83;
				cursor.mode = 6;
				board.resetScroll();
				listColumn = playerSide;
				int count = 0;
				for (int i = 0; i < buildings[selectedIndex].slots.length; i++) {
					if (buildings[selectedIndex].slots[i] != null) {
						count++;
					}
				}
				weaponRows = new String[count][5];
				for (int i = 0; i < weaponRows.length; i++) {
					if (buildings[selectedIndex].slots[i] != null) {
						weaponRows[i][0] = weaponNames[buildings[selectedIndex].slots[i].partType];
						weaponRows[i][1] = String.valueOf(buildings[selectedIndex].slots[i].range);
						weaponRows[i][2] = String.valueOf(buildings[selectedIndex].slots[i].attack);
						weaponRows[i][3] = String.valueOf(buildings[selectedIndex].slots[i].speed);
						weaponRows[i][4] = String.valueOf(buildings[selectedIndex].slots[i].weight);
					}
				}
				Unit unit = buildings[selectedIndex];
				panelStats[0] = unit.kind;
				panelStats[1] = unit.xp;
				panelStats[2] = unit.xp;
				panelStats[3] = unit.maxHp;
				panelStats[4] = unit.hp;
				panelStats[5] = unitStats[unit.kind][0];
				panelStats[6] = unit.armor;
				panelStats[7] = unitStats[unit.kind][2];
				panelStats[8] = unit.horsepower;
				panelStats[9] = unitStats[unit.kind][3];
				panelStats[10] = unit.speed;
				panelStats[11] = unit.rankIndex;
				panelStats[12] = unit.team;
				selectedIndex = 0;
			}
			clickPending = false;
			confirmPending = false;
		} else if ((clickPending || confirmPending || resetPending) && phase == 83) {
			phase = 82;
			syncCursor(0);
			placePopup(10, 140, 29);
			cursor.mode = 10;
			confirmPending = false;
			resetPending = false;
			clickPending = false;
		} else if ((clickPending || confirmPending) && phase == 88 && cursor.mode == 10) {
			phase = 89;
			cursor.mode = 6;
			board.resetScroll();
			listColumn = groups[selectedGroup][selectedIndex].team;
			message = shipNames[groups[selectedGroup][selectedIndex].kind];
			int count = 0;
			for (int i = 0; i < groups[selectedGroup][selectedIndex].slots.length; i++) {
				if (groups[selectedGroup][selectedIndex].slots[i] != null) {
					count++;
				}
			}
			weaponRows = new String[count][5];
			for (int i = 0; i < weaponRows.length; i++) {
				if (groups[selectedGroup][selectedIndex].slots[i] != null) {
					weaponRows[i][0] = weaponNames[groups[selectedGroup][selectedIndex].slots[i].partType];
					weaponRows[i][1] = String.valueOf(groups[selectedGroup][selectedIndex].slots[i].range);
					weaponRows[i][2] = String.valueOf(groups[selectedGroup][selectedIndex].slots[i].attack);
					weaponRows[i][3] = String.valueOf(groups[selectedGroup][selectedIndex].slots[i].speed);
					weaponRows[i][4] = String.valueOf(groups[selectedGroup][selectedIndex].slots[i].weight);
				}
			}
			Unit unit = groups[selectedGroup][selectedIndex];
			panelStats[0] = unit.kind;
			panelStats[1] = unit.xp;
			panelStats[2] = unit.xp;
			panelStats[3] = unit.maxHp;
			panelStats[4] = unit.hp;
			panelStats[5] = unitStats[unit.kind][0];
			panelStats[6] = unit.armor;
			panelStats[7] = unitStats[unit.kind][2];
			panelStats[8] = unit.horsepower;
			panelStats[9] = unitStats[unit.kind][3];
			panelStats[10] = unit.speed;
			panelStats[11] = unit.rankIndex;
			panelStats[12] = unit.team;
			selectedIndex = 0;
			clickPending = false;
			confirmPending = false;
		} else if ((clickPending || confirmPending || resetPending) && phase == 89) {
			phase = 88;
			selectedIndex = 0;
			syncCursor(0);
			placePopup(10, 140, 29);
			cursor.mode = 10;
			confirmPending = false;
			resetPending = false;
			clickPending = false;
		} else if ((clickPending || confirmPending) && phase == 18) {
			if (cancelling) {
				fleets[activeFleet].ready = false;
				fleets[activeFleet].queuedType = 0;
				fleets[activeFleet].pairTemplate = null;
				fleets[activeFleet].buildProgress = 0;
			} else {
				fleets[activeFleet].ready = true;
				// Build time is ten times column 4 of the unit's stats. The cost is deducted only
				// after occupySlot.
				fleets[activeFleet].delay = (short) (unitStats[fleets[activeFleet].queuedType][4] * 10);
				fleets[activeFleet].occupySlot();
				fleets[activeFleet].funds -= busyTicks;
			}
			amount = 0;
			openMenu(1, 1);
			syncCursor(0);
			cancelling = false;
			clickPending = false;
			confirmPending = false;
		} else if ((clickPending || confirmPending) && phase == 26) {
			fleets[activeFleet].strengthGain = equipChoice[0];
			fleets[activeFleet].defenseGain = equipChoice[1];
			fleets[activeFleet].mobilityGain = equipChoice[2];
			fleets[activeFleet].waitTime = equipChoice[3];
			nextPhase = 0;
			confirmed = true;
			animTick = 0;
			placePopup(0, 0, 0);
			isReady = true;
			clickPending = false;
			confirmPending = false;
		} else if ((clickPending || confirmPending) && cursor.mode == 0 && phase != 13) {
			// click on the strategic map
			int found = 0;
			if (!confirmed && !inBattle) {
				// The transit marker takes clicks in a 40 by 40 box centred on currentPos.
				if ((sortieState == 1 || sortieState == 2)
						&& cursor.x > currentPos[0] - 20
						&& cursor.x < currentPos[0] + 20
						&& cursor.shadowY > currentPos[1] - 20
						&& cursor.shadowY < currentPos[1] + 20) {
					nextPhase = 81;
					cursorCell[0] = cursor.x;
					cursorCell[1] = cursor.y;
					placePopup(2, cursor.x, cursor.y);
					popupItems = new String[4];
					for (int i = 0; i < popupItems.length; i++) {
						popupItems[i] = menuItems[0][i];
					}
					this.menuIndex = 0;
					confirmed = true;
					animTick = 0;
					isReady = true;
					sortieState = 2;
					found = 1;
				}
				if (found == 0) {
					// Group markers take clicks from 15 pixels above to 7 below their position and
					// 15 to either side; only groups in state 2 or 5 respond.
					for (int i = 0; i < groupDone.length; i++) {
						if (groups[i][0] != null
								&& (groupDone[i] == 2 || groupDone[i] == 5)
								&& cursor.x > costs[i][0] - 15
								&& cursor.x < costs[i][0] + 15
								&& cursor.shadowY > costs[i][1] - 15
								&& cursor.shadowY < costs[i][1] + 7) {
							nextPhase = 87;
							selectedGroup = (byte) i;
							groupSide = groups[i][0].team;
							cursorCell[0] = cursor.x;
							cursorCell[1] = cursor.y;
							scrollX = viewX - 7;
							scrollY = viewY - 3;
							if (scrollX < 0) {
								scrollX = 0;
							}
							if (scrollY < 0) {
								scrollY = 0;
							}
							if (scrollX > MAP_PIXEL_WIDTH - viewWidth) {
								scrollX = MAP_PIXEL_WIDTH - viewWidth;
							}
							if (scrollY > MAP_PIXEL_HEIGHT - viewHeight) {
								scrollY = MAP_PIXEL_HEIGHT - viewHeight;
							}
							placePopup(2, cursor.x, cursor.y);
							popupItems = new String[1];
							for (int n = 0; n < 1; n++) {
								popupItems[0] = menuItems[0][2];
							}
							this.menuIndex = 0;
							confirmed = true;
							animTick = 0;
							isReady = true;
						}
					}
				}
			}
			if (!confirmed && !inBattle && !enteringBattle && cursor.mode == 0) {
				for (int i = 0; i < fleets.length; i++) {
					if (fleets[i].direction > 0 && fleets[i].team < SIDE_COUNT
							&& cursor.x > fleets[i].cellX * 32
							&& cursor.x < (fleets[i].cellX + 1) * 32
							&& cursor.shadowY > fleets[i].cellY * 32
							&& cursor.shadowY < (fleets[i].cellY + 1) * 32) {
						// A second click on the active fleet opens its four-entry menu, but only
						// if playerSide owns it; otherwise its details are shown again.
						if (phase == 1 && activeFleet == i) {
							if (ownerOf(i) == playerSide) {
								nextPhase = 2;
								placePopup(2, fleets[i].cellX * 32 - 10, fleets[i].cellY * 32 + 10);
								cursorCell[0] = cursor.x;
								cursorCell[1] = cursor.y;
								popupItems = new String[4];
								for (int n = 0; n < popupItems.length; n++) {
									popupItems[n] = menuItems[1][n];
								}
								this.menuIndex = 0;
								activeFleet = (byte) i;
							} else {
								nextPhase = 1;
								cursor.fleetIndex = i;
								placePopup(0, 0, 0);
								loadDetails(1);
							}
						} else {
							activeFleet = (byte) i;
							nextPhase = 1;
							cursor.fleetIndex = i;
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
			if (!confirmed && !inBattle && !enteringBattle && (clickPending || confirmPending)
					&& phase != 13 && cursor.mode == 0
					&& (phase == 0 || phase == 1)) {
				cursorCell[0] = cursor.x;
				cursorCell[1] = cursor.y;
				nextPhase = 3;
				placePopup(2, viewX + viewWidth / 2, viewY + viewHeight / 2);
				confirmed = true;
				animTick = 0;
				isReady = true;
				popupItems = new String[5];
				for (int i = 0; i < popupItems.length; i++) {
					popupItems[i] = menuItems[2][i];
				}
				this.menuIndex = 0;
			}
			clickPending = false;
			confirmPending = false;
		} else {
			// On the first idle frame the opening popup is shown once; canBuild forces phase 0
			// that one time.
			if (!confirmed && !inBattle && allowAutoTurn && cursor.mode == 0 && !enteringBattle) {
				if (canBuild) {
					phase = 0;
					canBuild = false;
					nextPhase = 0;
				} else {
					nextPhase = 0;
				}
				confirmed = true;
				animTick = 0;
				placePopup(0, 0, 0);
				isReady = true;
				allowAutoTurn = false;
			}
		}
		if ((clickPending || confirmPending) && !confirmed && inBattle && phase == 35 && cursor.mode == 11 && battleTurn == 0
				&& board.animMode == -1) {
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
				if (this.tileTeam == enemySide) {
					popupItems = new String[1];
					popupItems[0] = menuItems[3][3];
					menuVariant = 4;
				} else {
					if (fleets[activeFleet].team != playerSide) {
						int onBorder = 0;
						int own = 0;
						for (int r = 0; r < GRID_SIZE; r++) {
							for (int c = 0; c < GRID_SIZE; c++) {
								if (getTileTeam(c, r) == playerSide && c < 4 && r > 4) {
									onBorder++;
								}
							}
						}
						for (int i = 0; i < fleets[activeFleet].units.length; i++) {
							if (fleets[activeFleet].units[i] != null && fleets[activeFleet].units[i].team == playerSide) {
								own++;
							}
						}
						// fleetFull is only recomputed when playerSide does not own the fleet, and
						// it adds the last entry of the tile menu.
						if (onBorder == own) {
							fleetFull = true;
						} else {
							fleetFull = false;
						}
					}
					byte state = fleets[activeFleet].units[slot].phase;
					// Units of type above 19 only have command menus for states 1 and 2.
					if (fleets[activeFleet].units[slot].kind > 19) {
						if (fleets[activeFleet].units[slot].phase == 1) {
							state = 1;
						} else {
							state = 2;
						}
					}
					if (battleTurn == 0) {
						if (state == 2) {
							if (fleetFull) {
								popupItems = new String[2];
								int n = 0;
								for (int i = 3; i < 5; i++) {
									popupItems[n] = menuItems[3][i];
									n++;
								}
							} else {
								popupItems = new String[1];
								popupItems[0] = menuItems[3][3];
							}
							menuVariant = 3;
						} else if (state == 0) {
							if (fleetFull) {
								popupItems = new String[4];
								int n = 0;
								for (int i = 0; i < 5; i++) {
									if (i != 2) {
										popupItems[n] = menuItems[3][i];
										n++;
									}
								}
							} else {
								popupItems = new String[3];
								int n = 0;
								for (int i = 0; i < 4; i++) {
									if (i != 2) {
										popupItems[n] = menuItems[3][i];
										n++;
									}
								}
							}
							menuVariant = 1;
						} else if (state == 1) {
							if (fleetFull) {
								popupItems = new String[3];
								int n = 0;
								for (int i = 1; i < 5; i++) {
									if (i != 2) {
										popupItems[n] = menuItems[3][i];
										n++;
									}
								}
							} else {
								popupItems = new String[2];
								int n = 0;
								for (int i = 1; i < 4; i++) {
									if (i != 2) {
										popupItems[n] = menuItems[3][i];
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
				confirmPending = false;
			}
		}
		if ((clickPending || confirmPending) && !confirmed && inBattle && phase == 35 && cursor.mode == 11 && battleTurn == 0
				&& board.animMode == -1) {
			nextPhase = 51;
			cursor.returnMode = 2;
			confirmed = true;
			animTick = 0;
			isReady = true;
			popupItems = new String[5];
			for (int i = 0; i < popupItems.length; i++) {
				popupItems[i] = menuItems[4][i];
			}
			this.menuIndex = 0;
			placePopup(2, cursor.x, cursor.y);
			clickPending = false;
			confirmPending = false;
		}
		if (cursor.mode != 0 && cursor.mode != 1 && cursor.mode != 7) {
			if (cursor.mode == 2) {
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
					if (this.menuIndex > popupItems.length - 1) {
						this.menuIndex = (byte) (popupItems.length - 1);
						cursor.x = cursor.targetX + this.menuIndex * 14;
					}
				}
				if (keyLeft) {
					keyLeft = false;
				}
				if (keyRight) {
					keyRight = false;
				}
			} else if (cursor.mode == 6 && phase != 22) {
				if (phase == 10 || phase == 16 || phase == 19 || phase == 21 || phase == 23 || phase == 54
						|| phase == 56 || phase == 24 || phase == 64) {
					if (keyUp) {
						selectedIndex--;
					}
					if (keyDown) {
						selectedIndex++;
					}
					// List rows start at y 25, one Sprite.rowHeight apart, and the cursor is kept
					// between 25 and 152.
					if (tableRows != null) {
						if (selectedIndex > tableRows.length - 1) {
							selectedIndex = (byte) (tableRows.length - 1);
							cursor.y = 25 + Sprite.rowHeight * selectedIndex;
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
					if (selectedIndex > weaponRows.length - 1) {
						selectedIndex = (byte) (weaponRows.length - 1);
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
						cursor.y = 25 + Sprite.rowHeight * selectedIndex;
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
				if (selectedIndex > weaponRows.length - 1) {
					selectedIndex = (byte) (weaponRows.length - 1);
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
				if (this.menuIndex > popupItems.length - 1) {
					this.menuIndex = (byte) (popupItems.length - 1);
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
			} else if (cursor.mode == 8) {
				if (keyLeft) {
					this.menuIndex--;
				}
				if (keyRight) {
					this.menuIndex++;
				}
				if (this.menuIndex < 0) {
					this.menuIndex = 0;
				}
				if (this.menuIndex > popupItems.length - 1) {
					this.menuIndex = (byte) (popupItems.length - 1);
				}
				if (keyLeft) {
					keyLeft = false;
				}
				if (keyRight) {
					keyRight = false;
				}
			} else if (phase == 26 && cursor.mode == 9) {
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
				if (keyLeft) {
					keyLeft = false;
				}
				if (keyRight) {
					keyRight = false;
				}
			} else if (phase == 100) {
				if (clickPending || keyLeft || keyRight) {
					switch (board.menuSelection) {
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
					board.menuSelection--;
				}
				if (keyDown) {
					board.menuSelection++;
				}
				if (board.menuSelection < 0) {
					board.menuSelection = 0;
				}
				if (board.menuSelection > 1) {
					board.menuSelection = 1;
				}
				keyRight = false;
				keyLeft = false;
				keyUp = false;
				keyDown = false;
			} else if (phase == 82 && cursor.mode == 10) {
				if (keyUp) {
					selectedIndex--;
				}
				if (keyDown) {
					selectedIndex++;
				}
				// The transit list can only be scrolled down to the last slot that countGuardingUnits
				// reports.
				int last = countGuardingUnits() - 1;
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
			} else if (phase == 88 && cursor.mode == 10) {
				if (keyUp) {
					selectedIndex--;
				}
				if (keyDown) {
					selectedIndex++;
				}
				if (selectedIndex > groups[selectedGroup].length - 1) {
					selectedIndex = (byte) (groups[selectedGroup].length - 1);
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
			cursor.shadowY = cursor.y + 12;
		}
		if (!inBattle && phase != 70 && !enteringBattle && phase != 13 && cursor.mode != 7) {
			// hovering over a fleet selects it
			for (int i = 0; i < fleets.length; i++) {
				if (fleets[i].direction > 0 && fleets[i].team < SIDE_COUNT && cursor.x > fleets[i].cellX * 32
						&& cursor.x < (fleets[i].cellX + 1) * 32 && cursor.shadowY > fleets[i].cellY * 32
						&& cursor.shadowY < (fleets[i].cellY + 1) * 32 && cursor.mode == 0 && activeFleet != i) {
					activeFleet = (byte) i;
					nextPhase = 1;
					cursor.fleetIndex = i;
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
				confirmPending = false;
				if (phase == 10) {
					groupUnits();
				} else if (phase == 15 && cancelling) {
					cancelling = false;
					phase = 14;
					cursor.mode = 8;
					popupItems = new String[actionNames.length];
					for (int i = 0; i < popupItems.length; i++) {
						popupItems[i] = actionNames[i];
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
							fleets[activeFleet].healUnit(i);
						}
					}
					openMenu(1, 1);
					syncCursor(0);
				} else if (phase == 24) {
					for (int i = 0; i < listIndices.length; i++) {
						if (listIndices[i] > -1 && rowChecked[i]) {
							fleets[activeFleet].removeUnit(listIndices[i]);
						}
					}
					fleets[activeFleet].funds += pendingCost;
					pendingCost = 0;
					openMenu(1, 1);
					syncCursor(0);
				}
			}
		}
		if (confirmPending && confirmDelay == 0 && phase != 13) {
			confirmDelay = 1;
			animTick = 0;
			if (phase == 100) {
				setMusicOn(musicOn);
				setHintsOn(hintsOn);
				phase = 35;
				cursor.mode = 11;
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
					cursor.mode = 2;
					cursor.x = cursorCell[0];
					cursor.y = cursorCell[1];
					popupItems = new String[4];
					for (int i = 0; i < popupItems.length; i++) {
						popupItems[i] = menuItems[1][i];
					}
				} else if (phase != 15 && phase != 19 && phase != 16 && phase != 17 && phase != 21 && phase != 24
						&& (phase != 23 || listSubState == 2)) {
					if (phase == 22) {
						if (listSubState != 2) {
							phase = 21;
							buildSquadList();
						}
					} else if (phase != 23 && phase == 18) {
						fleets[activeFleet].ready = false;
						fleets[activeFleet].queuedType = 0;
						fleets[activeFleet].pairTemplate = null;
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
					cursor.mode = 8;
					popupItems = new String[actionNames.length];
					for (int i = 0; i < popupItems.length; i++) {
						popupItems[i] = actionNames[i];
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
				cursor.mode = 11;
			} else if (!moveFailed && phase == 65 && !dragging) {
				phase = 35;
				cursor.mode = 11;
			} else if (phase == 82) {
				nextPhase = 81;
				placePopup(2, cursorCell[0], cursorCell[1] + 6);
				popupItems = new String[4];
				for (int i = 0; i < popupItems.length; i++) {
					popupItems[i] = menuItems[0][i];
				}
				this.menuIndex = 0;
				confirmed = true;
				animTick = 0;
				isReady = true;
				syncCursor(0);
			} else if (phase == 88) {
				nextPhase = 87;
				placePopup(2, cursorCell[0], cursorCell[1]);
				popupItems = new String[1];
				for (int i = 0; i < popupItems.length; i++) {
					popupItems[0] = menuItems[0][2];
				}
				this.menuIndex = 0;
				confirmed = true;
				animTick = 0;
				isReady = true;
				syncCursor(0);
			} else if (phase == 100) {
				phase = 35;
				cursor.mode = 11;
			} else if (phase == 35 && infoVisible) {
				infoVisible = false;
			} else if (phase != 2 && phase != 3 && phase != 81 && phase != 87) {
				if (phase == 51 || phase == 61) {
					phase = 35;
					cursor.mode = 11;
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
		if (cursor.mode > 10 && cursor.mode < 14 || cursor.mode == 14 || cursor.mode == 15) {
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
			cursor.shadowY = cursor.y + 12;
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
				switch (board.menuSelection) {
				case 0:
					musicOn = !musicOn;
					break;
				case 1:
					soundFxOn = !soundFxOn;
					break;
				default:
					break;
				}
			}
			if (confirmPending) {
				setMusicOn(musicOn);
				setSoundOn(soundFxOn);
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
		if (confirmPending) {
			confirmPending = false;
		}
		if (resetPending) {
			resetPending = false;
		}
	}

	/**
	 * Returns the team that holds fleet i.
	 */
	private int ownerOf(int i) {
		return fleets[i].team;
	}



    /* ---- fields ---- */
    boolean endTurnPending;
    byte moveTicks = -1;
    /* --cursor */

    /* ---- */

    /* --------------- */
    private void fillUnitTable(Unit unit) {
        cursor.x = 0;
        cursor.y = 25;
        cursor.mode = 6;
        board.resetScroll();
        int nj = 0;
        for (int ny = 0; ny < unit.slots.length; ny++) {
            if (unit.slots[ny] != null) {
                nj++;
            }
        }

        listColumn = 1;
        selectedIndex = 0;
        detailLabels = new String[4];
        if (nj > 0) {
            tableRows = new String[nj][4];
            rowChecked = new boolean[tableRows.length];
            for (int i = 0; i < nj; i++) {
                // Reads slots 0 to nj-1 directly, so occupied slots must sit at the front of
                // unit.slots; a gap would reach a null slot here.
                tableRows[i][0] = weaponNames[unit.slots[i].partType];
                tableRows[i][1] = String.valueOf(unit.slots[i].range);
                tableRows[i][2] = String.valueOf(unit.slots[i].attack);
                tableRows[i][3] = String.valueOf(unit.slots[i].speed);
                rowChecked[i] = false;
            }
        } else {
            // With no occupied slots a single blank row is still built, so the list always has one
            // row to draw and select.
            tableRows = new String[1][5];
            rowChecked = new boolean[tableRows.length];
            tableRows[0][0] = "";
            tableRows[0][1] = "";
            tableRows[0][2] = "";
            tableRows[0][3] = "";
            rowChecked[0] = false;
        }
        for (int i = 0; i < detailLabels.length; i++) {
            detailLabels[i] = optionTable[14][i];
        }

    }

    private void applyAttackOrder(int type) {
        if (type == 1) {
            fleets[activeFleet].units[destProvince].phase = 1;
            fleets[activeFleet].units[destProvince].done = false;
            // setTile takes the second element of the pair first. Type 1 places the unit at
            // targetPos with slot 1; type 2 returns it to dragOrigin with slot 0. Both clear moved
            // and go back to phase 35. Any other type changes nothing.
            setTile(targetPos[1], targetPos[0], destCode, fleets[activeFleet].units[destProvince].gridId);
            phase = 35;
            cursor.mode = 11;
            attackState = 0;
        } else if (type == 2) {
            fleets[activeFleet].units[destProvince].phase = 0;
            fleets[activeFleet].units[destProvince].done = false;
            setTile(dragOrigin[1], dragOrigin[0], destCode, fleets[activeFleet].units[destProvince].gridId);
            phase = 35;
            cursor.mode = 11;
            attackState = 0;
        }
    }

    private void loadUnitDetails(Unit unit) {
        listColumn = unit.team;
        message = shipNames[unit.kind];

        selectedIndex = 0;
        int nj = 0;
        for (int i = 0; i < unit.slots.length; i++) {
            if (unit.slots[i] != null) {
                nj++;
            }
        }
        if (nj > 0) {
            weaponRows = new String[nj][5];
            rowChecked = new boolean[weaponRows.length];
            int j = 0;
            for (int i = 0; i < unit.slots.length; i++) {
                if (unit.slots[i] != null) {
                    weaponRows[j][0] = weaponNames[unit.slots[i].partType];
                    weaponRows[j][1] = String.valueOf(unit.slots[i].range);
                    weaponRows[j][2] = String.valueOf(unit.slots[i].attack);
                    weaponRows[j][3] = String.valueOf(unit.slots[i].speed);
                    weaponRows[j][4] = String.valueOf(unit.slots[i].weight);
                    j++;
                }

            }
        } else {
            weaponRows = new String[1][5];
            rowChecked = new boolean[weaponRows.length];
            for (int i = 0; i < weaponRows.length; i++) {
                weaponRows[i][0] = "";
                weaponRows[i][1] = "";
                weaponRows[i][2] = "";
                weaponRows[i][3] = "";
                weaponRows[i][4] = "";
            }
            // The cursor is hidden when there are no occupied slots to select.
            cursor.mode = -1;
        }

        // Zero occupied slots gives list state 2 with the single option optionTable[15][3]. One
        // slot gives state 4, with table 17 replacing table 15. Two or more give state 3.
        int it = countUnits(unit);
        if (it < 1) {
            listSubState = 2;
        } else if (it < 2) {
            listSubState = 4;
        } else {
            listSubState = 3;
        }
        if (listSubState > 2) {
            popupItems = new String[3];
            for (int i = 0; i < popupItems.length; i++) {
                popupItems[i] = optionTable[15][i];
            }
            if (listSubState > 3) {
                for (int i = 0; i < popupItems.length; i++) {
                    popupItems[i] = optionTable[17][i];
                }
            }

        } else {
            popupItems = new String[1];
            popupItems[0] = optionTable[15][3];
        }
        menuIndex = 0;
        panelStats[0] = unit.kind;
        panelStats[1] = unit.xp;
        // Entries 1 and 2 both hold xp.
        panelStats[2] = unit.xp;
        panelStats[3] = unit.maxHp;
        panelStats[4] = unit.hp;
        panelStats[5] = unitStats[unit.kind][0];
        panelStats[6] = unit.armor;
        panelStats[7] = unitStats[unit.kind][2];
        panelStats[8] = unit.horsepower;
        panelStats[9] = unitStats[unit.kind][3];
        panelStats[10] = unit.speed;
        panelStats[11] = unit.rankIndex;
        panelStats[12] = unit.team;


    }

    private int countUnits(Unit unit) {
        int j;
        j = 0;
        for (int i = 0; i < unit.slots.length; i++) {
            if (unit.slots[i] != null) {
                j++;
            }
        }
        return j;
    }

    private void pickBestTarget(Unit fleet) {
        int j;
        j = 0;
        short groupStrength;
        groupStrength = 0;
        int bestIndex;
        bestIndex = 0;
        for (int i = 0; i < fleet.slots.length; i++) {
            if (fleet.slots[i] != null) {
                j++;
            }
        }
        // With two or more slots, a level above 4 picks the slot with the highest type; ties keep
        // the earlier slot. Otherwise the choice is random. With one slot or none the result is 0.
        if (j > 1) {
            if (fleet.rankIndex > 4) {
                for (int i = 0; i < fleet.slots.length; i++) {
                    if (fleet.slots[i] != null) {
                        if (groupStrength == 0) {
                            groupStrength = fleet.slots[i].attack;
                            bestIndex = 0;

                        } else {
                            if (groupStrength < fleet.slots[i].attack) {
                                groupStrength = fleet.slots[i].attack;
                                bestIndex = i;

                            }

                        }
                    }
                }
                batchSize = bestIndex;
            } else {
                batchSize = randomInt(0, j);

            }

        } else {
            batchSize = 0;
        }
    }

    private void prepareDeploy() {
        int bt = 0;
        busyTicks = 0;
        // Starts from the number in detailLines[2]. parseInt throws NumberFormatException if that
        // text is not numeric.
        busyTicks = Integer.parseInt(infoTexts[2]);
        fleets[activeFleet].pairTemplate = new byte[2];
        for (int i = 0; i < 2; i++) {
            fleets[activeFleet].pairTemplate[i] = -1;
        }
        int j = 0;
        // At most the first two rows with a flag above -1 are taken, in index order. Each adds
        // column 4 of its weaponStats row, and unused entries stay -1.
        for (int i = 0; i < rowFlags.length; i++) {
            if (rowFlags[i] > -1) {
                if (j < 2) {
                    fleets[activeFleet].pairTemplate[j] = (byte) i;
                    busyTicks += weaponStats[i][4];
                    j++;
                }
            }

        }


        fleets[activeFleet].buildProgress = 0;
        // The total is written back, so calling this again adds the flagged costs a second time.
        // Example: "10" with costs 4 and 6 gives "20".
        infoTexts[2] = String.valueOf(busyTicks);
        // A total equal to the budget is still allowed; only a larger one sets cancelling.
        if (busyTicks > fleets[activeFleet].funds) {
            cancelling = true;
        } else {
            cancelling = false;
        }
        phase = 18;
    }

    private void transferPoints(int ci, int ir) {
        int th = 0;

        // equipChoice[3] is a shared pool. ci 1 moves points from entry ir into the pool; ci 2
        // moves points back from the pool. The step is 5 for ir 0 to 2 and 0 for any other ir.
        if (ci == 1) {
            switch (ir) {
                case 0:
                    th = 5;
                    break;
                case 1:
                    th = 5;
                    break;
                case 2:
                    th = 5;
                    break;
            }
            if (equipChoice[ir] > th) {
                equipChoice[ir] -= th;
                equipChoice[3] += th;
            } else {
                equipChoice[3] += equipChoice[ir];
                equipChoice[ir] = 0;
            }
        }

        if (ci == 2) {
            switch (ir) {
                case 0:
                    th = 5;
                    break;
                case 1:
                    th = 5;
                    break;
                case 2:
                    th = 5;
                    break;
            }
            if (equipChoice[3] > th) {
                // When the pool holds more than 5, entry ir stops at 100: a pool of 12 with ir at
                // 98 leaves ir at 100 and the pool at 10.
                if (equipChoice[ir] + th > 100) {
                    equipChoice[3] -= (100 - equipChoice[ir]);
                    equipChoice[ir] = 100;
                } else {
                    equipChoice[3] -= th;
                    equipChoice[ir] += th;
                }
            } else {
                equipChoice[ir] += equipChoice[3];
                equipChoice[3] = 0;
            }
        }

    }

    private boolean canAttackFrom(int i, int j, int weapon) {
        int side = getTileTeam(i, j);
        // The unit on (i, j) must be found; a result of -1 would index units[-1] and throw
        // ArrayIndexOutOfBoundsException.
        int sloti = findSlotOf(i, j);
        boolean foe = false;
        Unit unit = fleets[activeFleet].units[sloti];
        if (unit.slots[weapon] == null) {
            return false;

        }
        // Weapon range is column 3 of weaponStats for the slot's frame. Cells within that Manhattan
        // distance and owned by another side start as candidates (2).
        short range = weaponStats[unit.slots[weapon].partType][3];
        for (int k = 0; k < GRID_SIZE; k++) {
            for (int m = 0; m < GRID_SIZE; m++) {
                rangeGrid[k][m] = 0;
                // Grids are indexed [y][x], so i is the row and j the column here. The distance
                // takes x before y, hence (j, i, m, k).
                if (manhattanDistance(j, i, m, k) <= range) {
                    if (side != ownerGrid[k][m]) {
                        rangeGrid[k][m] = 2;
                    }
                }
            }
        }
        // rangeGrid and movePath are shared fields and are rebuilt on every call, so a later check
        // overwrites what an earlier one left.
        movePath = new int[20][2];

        /* drop cells that cannot be reached */
        int direction = 0;
        for (int k = 0; k < GRID_SIZE; k++) {
            for (int m = 0; m < GRID_SIZE; m++) {
                if (rangeGrid[k][m] == 2) {
                    direction = findPath(movePath, j, i, m, k, true);
                    if (direction == -1) {
                        rangeGrid[k][m] = 0;
                    }
                }
            }
        }

        // True only if a reachable cell in range has hitMap above 0, holds a unit, and is not
        // owned by playerSide. The side test above uses the tile's team instead.
        for (int k = 0; k < GRID_SIZE; k++) {
            for (int m = 0; m < GRID_SIZE; m++) {
                if (rangeGrid[k][m] == 2) {
                    if (hitMap[k][m] > 0) {
                        int slot = findSlotOf(k, m);
                        if (slot > -1) {
                            if (ownerGrid[k][m] != playerSide) {
                                foe = true;
                            }

                        }
                    }
                }
            }
        }

        return foe;
    }

    /**
     * Same three passes as canAttackFrom, but the origin is given as x, y and the team comes from
     * the unit itself.
     */
    private boolean canAttackTarget(Unit unit, int weapon, int targetx, int targety) {
        byte team = unit.team;
        boolean hostile = false;
        if (unit.slots[weapon] == null) {
            return false;
        }
        short range = weaponStats[unit.slots[weapon].partType][3];
        for (int k = 0; k < GRID_SIZE; k++) {
            for (int m = 0; m < GRID_SIZE; m++) {
                rangeGrid[k][m] = 0;
                if (manhattanDistance(targetx, targety, m, k) <= range) {
                    if (team != ownerGrid[k][m]) {
                        rangeGrid[k][m] = 2;
                    }
                }
            }
        }
        movePath = new int[20][2];

        /* drop cells that cannot be reached */
        int direction = 0;
        for (int k = 0; k < GRID_SIZE; k++) {
            for (int m = 0; m < GRID_SIZE; m++) {
                if (rangeGrid[k][m] == 2) {
                    direction = findPath(movePath, targetx, targety, m, k, true);
                    if (direction == -1) {
                        rangeGrid[k][m] = 0;
                    }
                }
            }
        }

        for (int k = 0; k < GRID_SIZE; k++) {
            for (int m = 0; m < GRID_SIZE; m++) {
                if (rangeGrid[k][m] == 2) {

                    if (hitMap[k][m] > 0) {
                        int slot = findSlotOf(k, m);

                        if (slot > -1) {
                            if (ownerGrid[k][m] != playerSide) {
                                hostile = true;
                            }
                        }
                    }
                }
            }
        }

        return hostile;
    }

    private void groupUnits() {
        /* we have to regroup units selected in slots */
        /* reference them as units, replacing with NULL, then move them
         * in the new reference*/
        int j = 0, n = 0;
        byte maxTypeA = 0;
        if (tableRows != null) {
            for (int i = 0; i < tableRows.length; i++) {
                // rowChecked must be at least as long as tableRows, because it is indexed with the
                // same i.
                if (rowChecked[i]) {
                    j++;
                }
            }
        }
        if (j > 0) {
            int ns = countOccupied(activeFleet);
            boolean newTable[] = new boolean[ns];
            int lastIndex = ns;
            // clean slots
            clearSlots();
            n = 0;
            for (int i = 0; i < rowChecked.length; i++) {
                if (rowChecked[i]) {
                    for (int k = 0; k < fleets[activeFleet].units.length; k++) {
                        if (fleets[activeFleet].units[k] != null) {
                            // Units whose slot equals a checked row index are copied into
                            // buildings and tagged with slot 100. The sweep below reads that tag,
                            // so this pass must finish first. buildings holds 8 entries, which
                            // limits how many units can be picked.
                            if (fleets[activeFleet].units[k].phase == i) {
                                buildings[n] = fleets[activeFleet].units[k];
                                fleets[activeFleet].units[k].phase = 100;
                                if (n == 0) {
                                    maxTypeA = buildings[n].kind;
                                } else {
                                    if (maxTypeA < buildings[n].kind) {
                                        maxTypeA = buildings[n].kind;
                                    }
                                }
                                n++;
                            }
                        }
                    }
                }
            }
            /* transfer slots and clean */
            for (int h = 0; h < lastIndex; h++) {
                if (fleets[activeFleet].units[h] != null) {
                    if (fleets[activeFleet].units[h].phase == 100) {
                        fleets[activeFleet].units[h] = null;
                    } else {
                        fleets[activeFleet].units[h].phase = -1;
                    }
                }
            }

            fleets[activeFleet].updateRanges();
            // Cell to pixel, 32 per cell: col 2, row 1 gives (76, 42).
            currentPos[0] = (fleets[activeFleet].cellX * 32) + 12;
            currentPos[1] = 10 + (fleets[activeFleet].cellY * 32);
            nextPhase = 13;
            phase = 8;
            // The new group takes the highest type among the picked units.
            groupLevel = maxTypeA;
            groupTeam = playerSide;
            sortieState = 0;

        } else {
            // If no row is checked, a menu opens instead of forming a group. syncCursor(0) runs in
            // both cases.
            openMenu(1, 1);

        }
        syncCursor(0);
    }

    /* ---------- */
    private void updateTurnState() {
        int others;
        if (phase == 35) {
            if (board.animMode == -1) {
                if (attackSub == 0) {

                    if (battleTurn == 0) {
                        /* 1 while every own unit found is still waiting to move, 0 as soon as one is not */
                        others = -1;
                        int slot = -1;
                        for (int k = 0; k < GRID_SIZE; k++) {
                            for (int l = 0; l < GRID_SIZE; l++) {
                                slot = findSlotOf(k, l);
                                if (slot > -1) {
                                    if (fleets[activeFleet].units[slot] != null) {
                                        if (fleets[activeFleet].units[slot].team == playerSide) {
                                            if (fleets[activeFleet].units[slot].phase == 2
                                                    && !fleets[activeFleet].units[slot].done) {
                                                others = 1;
                                            } else {
                                                others = 0;
                                                // This only leaves the inner loop; the check after
                                                // it leaves the outer one.
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            if (others == 0) {
                                break;
                            }
                        }
                        if (others == 1) {
                            /* some units to play */
                            battleTurn = 2;
                            collectAiUnits();
                        } else {
                            battleTurn = 0;

                        }
                    } else if (battleTurn == 2) {
                        // The turn ends only once every committed unit has been handed out. It
                        // also needs the last one to be gone, or still present with moved false; a
                        // last unit that has moved keeps the state waiting.
                        if (aiUnitIndex >= aiUnitCount) {
                            if (aiUnitCount > 0) {
                                if (fleets[activeFleet].units[extraIndex[aiUnitIndex - 1]] != null) {
                                    if (!fleets[activeFleet].units[extraIndex[aiUnitIndex - 1]].done) {
                                        battleTurn = 0;
                                        markHumanUnits();
                                        completedTurns++;
                                    }
                                } else {
                                    if (fleets[activeFleet].units[extraIndex[aiUnitIndex - 1]] == null) {
                                        battleTurn = 0;
                                        markHumanUnits();
                                        completedTurns++;
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }

        // Every finished turn switches to phase 122 for a pause. counter is not advanced here, and
        // phase 35 returns once it passes 20.
        if (bonusIndex != completedTurns) {
            bonusIndex = completedTurns;
            phase = 122;
            counter = 0;
            attackState = 0;
            cursor.mode = -1;
        }

        if (counter > 20) {
            if (phase == 122) {
                phase = 35;
                cursor.mode = 11;

            }

        }

    }

    private void syncCursor(int mode) {
        switch (mode) {
            case 0:

                cursor.x = cursorCell[0];
                cursor.y = cursorCell[1];
                // Screen offset from the cell: cursor (120, 150) gives (32, 46). Modes other than
                // 0 and 1 change nothing.
                viewX = cursorCell[0] - 88;
                viewY = cursorCell[1] - 104;
                break;
            case 1:

                cursor.x = savedCursor[0];
                cursor.y = savedCursor[1];
                viewX = savedCursor[0] - 88;
                viewY = savedCursor[1] - 104;
                break;
        }
    }

    /**
     * side picks the health bar row (0 uses row 1, 1 uses row 0). battleTurn picks who strikes:
     * phase 0 with side 0, and phase 2 with side 1, have activeUnit hit anchorSlot with weapon
     * attackUnit. The other two cases reverse this and use weapon attackerSlot.
     */
    public void applyDamage(int side) {
        if (side == 0) {
            int d;
            if (battleTurn == 0) {
                // Damage is the weapon's type, doubled when the weapon has splash and the target's
                // stun is above 0: type 7 becomes 14.
                if (fleets[activeFleet].units[activeUnit].slots[attackUnit].splash) {
                    if (fleets[activeFleet].units[anchorSlot].stun > 0) {
                        d = fleets[activeFleet].units[activeUnit].slots[attackUnit].attack * 2;
                    } else {
                        d = fleets[activeFleet].units[activeUnit].slots[attackUnit].attack;
                    }
                } else {
                    d = fleets[activeFleet].units[activeUnit].slots[attackUnit].attack;
                }
                fleets[activeFleet].units[anchorSlot].hp -= d;

                healthBars[1][2] = fleets[activeFleet].units[anchorSlot].hp;
                // Only the displayed bar is clamped at 0; the unit's hp itself may go negative.
                if (healthBars[1][2] <= 0) {
                    healthBars[1][2] = 0;
                }

                // The victim's xp is read before its entry is set to null. The winner gains that
                // xp plus bonusXp, then gainXp(2) runs.
                if (fleets[activeFleet].units[anchorSlot].hp <= 0) {
                    int location[] = new int[2];
                    toGridCell(targetPos[0], targetPos[1], location);
                    setTile(location[1], location[0], -1, 0);

                    fleets[activeFleet].units[activeUnit].xp +=
                            fleets[activeFleet].units[anchorSlot].xp + fleets[activeFleet].units[anchorSlot].bonusXp;
                    fleets[activeFleet].units[activeUnit].applyLevel(2);
                    fleets[activeFleet].units[anchorSlot] = null;
                    alertLevel = 1;
                }
            } else if (battleTurn == 2) {



                if (fleets[activeFleet].units[anchorSlot].slots[attackerSlot].splash) {
                    if (fleets[activeFleet].units[activeUnit].stun > 0) {
                        d = fleets[activeFleet].units[anchorSlot].slots[attackerSlot].attack * 2;
                    } else {
                        d = fleets[activeFleet].units[anchorSlot].slots[attackerSlot].attack;
                    }
                } else {
                    d = fleets[activeFleet].units[anchorSlot].slots[attackerSlot].attack;
                }
                fleets[activeFleet].units[activeUnit].hp -= d;



                healthBars[1][2] = fleets[activeFleet].units[activeUnit].hp;

                if (healthBars[1][2] <= 0) {
                    healthBars[1][2] = 0;
                }
                /* check unit death */

                if (fleets[activeFleet].units[activeUnit].hp <= 0) {
                    int location[] = new int[2];
                    toGridCell(targetPos[0], targetPos[1], location);
                    setTile(location[1], location[0], -1, 0);

                    fleets[activeFleet].units[anchorSlot].xp +=
                            fleets[activeFleet].units[activeUnit].xp + fleets[activeFleet].units[activeUnit].bonusXp;
                    fleets[activeFleet].units[anchorSlot].applyLevel(2);
                    fleets[activeFleet].units[activeUnit] = null;
                    alertLevel = 1;
                }
            }
        } else if (side == 1) {
            int d2;
            if (battleTurn == 0) {
                /* side is 1 */
                if (fleets[activeFleet].units[activeUnit] != null) {
                    if (fleets[activeFleet].units[anchorSlot].slots[attackerSlot].splash) {
                        if (fleets[activeFleet].units[activeUnit].stun > 0) {
                            d2 = fleets[activeFleet].units[anchorSlot].slots[attackerSlot].attack * 2;
                        } else {
                            d2 = fleets[activeFleet].units[anchorSlot].slots[attackerSlot].attack;
                        }
                    } else {
                        d2 = fleets[activeFleet].units[anchorSlot].slots[attackerSlot].attack;
                    }
                    fleets[activeFleet].units[activeUnit].hp -= d2;



                    healthBars[0][2] = fleets[activeFleet].units[activeUnit].hp;

                    if (healthBars[0][2] <= 0) {
                        healthBars[0][2] = 0;
                    }

                }


                // For side 1 the killed unit's cell is taken from moveCursor, not targetPos.
                if (fleets[activeFleet].units[activeUnit] != null && fleets[activeFleet].units[activeUnit].hp <= 0) {
                    int location[] = new int[2];
                    toGridCell(moveCursor[0], moveCursor[1], location);
                    setTile(location[1], location[0], -1, 0);

                    fleets[activeFleet].units[anchorSlot].xp +=
                            fleets[activeFleet].units[activeUnit].xp + fleets[activeFleet].units[activeUnit].bonusXp;
                    fleets[activeFleet].units[anchorSlot].applyLevel(2);
                    fleets[activeFleet].units[activeUnit] = null;
                    alertLevel = 1;
                }
            } else if (battleTurn == 2) {
                if (fleets[activeFleet].units[anchorSlot] != null) {
                    if (fleets[activeFleet].units[activeUnit].slots[attackUnit].splash) {
                        if (fleets[activeFleet].units[anchorSlot].stun > 0) {
                            d2 = fleets[activeFleet].units[activeUnit].slots[attackUnit].attack * 2;
                        } else {
                            d2 = fleets[activeFleet].units[activeUnit].slots[attackUnit].attack;
                        }
                    } else {
                        d2 = fleets[activeFleet].units[activeUnit].slots[attackUnit].attack;
                    }
                    fleets[activeFleet].units[anchorSlot].hp -= d2;

                    healthBars[0][2] = fleets[activeFleet].units[anchorSlot].hp;





                    if (healthBars[0][2] <= 0) {
                        healthBars[0][2] = 0;
                    }

                }
                /* check unit death */

                if (fleets[activeFleet].units[anchorSlot] != null && fleets[activeFleet].units[anchorSlot].hp <= 0) {
                    int location[] = new int[2];
                    toGridCell(moveCursor[0], moveCursor[1], location);
                    setTile(location[1], location[0], -1, 0);

                    fleets[activeFleet].units[activeUnit].xp +=
                            fleets[activeFleet].units[anchorSlot].xp + fleets[activeFleet].units[anchorSlot].bonusXp;
                    fleets[activeFleet].units[activeUnit].applyLevel(2);
                    fleets[activeFleet].units[anchorSlot] = null;
                    alertLevel = 1;
                }
            }
        }



    }


    static final String[] SHIP_ACTIONS = {"\u5efa\u9020", "\u4fee\u7406", "\u6b66\u88c5", "\u9500\u6bc1"};
    static final short[] SCORE_LEVELS = {50, 100, 150, 220, 350, 450, 600, 750, 999};
    byte subPhase = -1;
    int tileDirty = -1;
    byte menuMode;
    byte stepIndex;
    String messageText = "";
    byte[] rowShipClass;
    int tick = 0;
    byte selectedOption = 0;
    Unit currentUnit;

    public void finishStep()
    {
        if (phase == 40 && settings[0] == 1) {
            board.playTrack(GameCanvas.SOUND_STAGE2);
        }
        // battleTurn 0 finishes the player's activeUnit. battleTurn 2 finishes the AI unit at
        // anchorSlot and clears attackState.
        if (battleTurn == 0) {
            if (fleets[activeFleet].units[activeUnit] != null) {
                fleets[activeFleet].units[activeUnit].phase = 2;
                fleets[activeFleet].units[activeUnit].done = false;
            }
        } else if (battleTurn == 2) {
            if (fleets[activeFleet].units[anchorSlot] != null) {
                fleets[activeFleet].units[anchorSlot].phase = 2;
                fleets[activeFleet].units[anchorSlot].done = false;
            }
            attackState = 0;
        }
        // Grid cell to pixels with 22-pixel tiles, e.g. cell (3, 5) gives (66, 110).
        cursor.x = cursorCell[0] * 22;
        cursor.y = cursorCell[1] * 22;
        cursor.mode = 11;
        // Phase 35 is the state processNextMove waits for before handling the next AI unit.
        phase = 35;
        tileDirty = -1;
        board.animMode = 0;
    }

    private void setUnitStates(int mode)
    {
        int i;
        // Mode 1 activates the current player's units of kind below 20. Mode 2 finishes them and
        // hands the turn to the other side's units.
        if (mode == 1) {
            for (i = 0; i < fleets[activeFleet].units.length; i++) {
                if (fleets[activeFleet].units[i] != null && fleets[activeFleet].units[i].team == currentPlayer && fleets[activeFleet].units[i].kind < 20) {
                    fleets[activeFleet].units[i].phase = 1;
                }
            }
        } else if (mode == 2) {
            for (i = 0; i < fleets[activeFleet].units.length; i++) {
                if (fleets[activeFleet].units[i] != null && fleets[activeFleet].units[i].team == currentPlayer && fleets[activeFleet].units[i].kind < 20) {
                    fleets[activeFleet].units[i].phase = 2;
                    fleets[activeFleet].units[i].done = false;
                }
            }
            collectAiUnits();
        }
        else if (mode == 0) {
            // Mode 0 sets every kind below 20 to state 0. Kinds 20 and up become state 1 for the
            // current player and state 3 otherwise.
            for (i = 0; i < fleets[activeFleet].units.length; i++) {
                if (fleets[activeFleet].units[i] != null) {
                    if (fleets[activeFleet].units[i].kind > 19) {
                        if (fleets[activeFleet].units[i].team == currentPlayer) {
                            fleets[activeFleet].units[i].phase = 1;
                        }
                        else {
                            fleets[activeFleet].units[i].phase = 3;
                        }
                    }
                    else {
                        fleets[activeFleet].units[i].phase = 0;
                    }
                }
            }
        }
    }

    // Converts a pixel position into a cell of the 8x8 grid of 22-pixel tiles.
    private void toGridCell(int px, int py, int[] cell)
    {
        int x = px;
        int y = py;
        // A coordinate outside 0 to 175 matches no tile and leaves the cell's previous value,
        // which is then clamped to 0 to 7.
        for (int k = 0; k < GRID_SIZE; k++) {
            if ((x >= k * 22) && (x < (k + 1) * 22)) {
                cell[0] = k;
            }
            if ((y >= k * 22) && (y < (k + 1) * 22)) {
                cell[1] = k;
            }
        }
        if (cell[0] < 0) {
            cell[0] = 0;
        }
        if (cell[0] > 7) {
            cell[0] = 7;
        }
        if (cell[1] < 0) {
            cell[1] = 0;
        }
        if (cell[1] > 7) cell[1] = 7;
    }

    private void loadDetails(int mode)
    {
        switch (mode)
        {
        case 0:
            break;
        case 1:
            // Unlike case 100, this case needs activeFleet to be set already. typeIndex is 1-based
            // into labelList.
            detailCount = fleets[activeFleet].count;
            detailType = fleets[activeFleet].team;
            extraText = labelList[(fleets[activeFleet].planetId - 1)];
            detailValues[0] = String.valueOf(fleets[activeFleet].strength);
            detailValues[1] = String.valueOf(fleets[activeFleet].defense);
            detailValues[2] = String.valueOf(fleets[activeFleet].mobility);
            detailValues[3] = String.valueOf(fleets[activeFleet].countTeamShips());
            detailValues[4] = String.valueOf(fleets[activeFleet].countTeamFortresses());
            detailValues[5] = String.valueOf(fleets[activeFleet].funds);
            break;
        case 100:
            if (activeFleet > -1) {
                detailCount = fleets[activeFleet].count;
                detailType = fleets[activeFleet].team;
                extraText = labelList[(fleets[activeFleet].planetId - 1)];
                detailValues[0] = String.valueOf(fleets[activeFleet].strength);
                detailValues[1] = String.valueOf(fleets[activeFleet].defense);
                detailValues[2] = String.valueOf(fleets[activeFleet].mobility);
                detailValues[3] = String.valueOf(fleets[activeFleet].countTeamShips());
                detailValues[4] = String.valueOf(fleets[activeFleet].countTeamFortresses());
                detailValues[5] = String.valueOf(fleets[activeFleet].funds);
            }
            break;
        }
    }

    // Collects enemy fleets within the difficulty's range and sorts them by squared distance.
    private void collectNearby(int fleetIndex, int[][] nearby, int extra)
    {
        int i = 0;
        int j = 0;
        int k = 0;

        for (int m = 0; m < fleets.length; m++) {
            // Skips the fleet itself, fleets of the same type, and fleets with typeIndex 21 or
            // more.
            if ((fleetIndex == m) || (fleets[fleetIndex].team == fleets[m].team) || (fleets[m].planetId >= 21)) continue;
            // Squared distance, e.g. dx 3 and dy 4 give 25, which is within the difficulty 1 limit
            // of 150.
            k = (abs(fleets[fleetIndex].cellX - fleets[m].cellX) * abs(fleets[fleetIndex].cellX - fleets[m].cellX) + abs(fleets[fleetIndex].cellY - fleets[m].cellY) * abs(fleets[fleetIndex].cellY - fleets[m].cellY));
            if ((difficulty == 1) && (k < 150)) {
                nearby[m][0] = m;
                nearby[m][1] = k;
            }
            else if ((difficulty == 2) && (k < 200)) {
                nearby[m][0] = m;
                nearby[m][1] = k;
            }
            else if ((difficulty == 3) && (k < 250)) {
                nearby[m][0] = m;
                nearby[m][1] = k;
            }
            else {
                // Limits are 150, 200, 250 and 350 for difficulty 1 to 4. Any other difficulty
                // collects nothing.
                if ((difficulty != 4) || (k >= 350)) continue;
                nearby[m][0] = m;
                nearby[m][1] = k;
            }
        }

        // Sorts by distance in ascending order. Unfilled slots keep distance 0 and end up in
        // front.
        for (int m = 0; m < fleets.length; m++) {
            for (int n = m + 1; n < fleets.length; n++)
                if (nearby[m][1] > nearby[n][1]) {
                    j = nearby[m][0];
                    i = nearby[m][1];
                    nearby[m][0] = nearby[n][0];
                    nearby[m][1] = nearby[n][1];
                    nearby[n][0] = j;
                    nearby[n][1] = i;
                }
        }
    }

    // Picks an action for the fleet: action[0] is the kind, action[1] its strength, action[2] the target fleet.
    private boolean chooseAction(int fleetIndex, int[] action, int extra)
    {
        try
        {
            int[][] nearby = new int[maxFleets][2];
            int i = 0;
            int j = 0;
            int k = 0;
            int l = 0;
            int i1 = 0;
            int i2 = 0;

            collectNearby(fleetIndex, nearby, extra);

            // Difficulty 1 to 4 selects HOSTILE_HIT row 0 to 3. Any exception, including a
            // difficulty outside those rows, makes the method return false.
            i2 = difficulty - 1;

            int m = countOccupied(fleetIndex);
            for (int n = 0; n < nearby.length; n++) {
                // Zero marks a slot collectNearby left unfilled. After sorting, these come first,
                // so the first non-zero entry is the nearest target.
                if (nearby[n][1] == 0) continue;
                int i3 = countOccupied(nearby[n][0]);
                action[1] = 0;
                // A target holding 2 or fewer units is always tried first. The roll is matched
                // against increasing thresholds, and a roll above the last one gives strength 0
                // and no action.
                if (i3 <= 2) {
                    action[0] = 6;
                    k = randomInt(0, 120);
                    if (k <= HOSTILE_HIT[i2][0]) {
                        action[1] = 1;
                    }
                    else if (k <= HOSTILE_HIT[i2][1]) {
                        action[1] = 2;
                    }
                    else if (k <= HOSTILE_HIT[i2][2]) {
                        action[1] = 3;
                    }
                    else if (k <= HOSTILE_HIT[i2][3]) {
                        action[1] = 4;
                    }
                    // Only the nearest qualifying target is ever used, because each branch returns
                    // whether or not the roll succeeds.
                    if (action[1] < 1) return false;
                    action[2] = nearby[n][0];
                    return true;
                }
                if (m >= 8) {
                    action[0] = 5;
                    i = randomInt(0, 150);
                    if (i <= HOSTILE_HIT[i2][4]) {
                        action[1] = 1;
                    }
                    else if (i <= HOSTILE_HIT[i2][5]) {
                        action[1] = 2;
                    }
                    else if (i <= HOSTILE_HIT[i2][6]) {
                        action[1] = 3;
                    }
                    else if (i <= HOSTILE_HIT[i2][7]) {
                        action[1] = 4;
                    }
                    if (action[1] < 1) return false;
                    action[2] = nearby[n][0];
                    return true;
                }
                if (i3 <= 8) {
                    action[0] = 4;
                    j = randomInt(0, 60);
                    if (j <= HOSTILE_HIT[i2][8]) {
                        action[1] = 3;
                    }
                    else if (j <= HOSTILE_HIT[i2][9]) {
                        action[1] = 4;
                    }
                    if (action[1] < 1) return false;
                    action[2] = nearby[n][0];
                    return true;
                }
                if ((m >= 11) && (m < 14)) {
                    action[0] = 3;

                    l = randomInt(0, 100);
                    if (l <= HOSTILE_HIT[i2][10]) {
                        action[1] = 3;
                    }
                    else if (l <= HOSTILE_HIT[i2][11]) {
                        action[1] = 4;
                    }
                    if (action[1] < 1) return false;
                    action[2] = nearby[n][0];
                    return true;
                }
                if (m >= 14) {
                    action[0] = 2;
                    i1 = randomInt(0, 160);
                    if (i1 <= HOSTILE_HIT[i2][12]) {
                        action[1] = 3;
                    }
                    else if (i1 <= HOSTILE_HIT[i2][13]) {
                        action[1] = 4;
                    }
                    if (action[1] < 1) return false;
                    action[2] = nearby[n][0];
                    return true;
                }
            }
        }
        catch (Exception ex)
        {
            return false;
        }
        return false;
    }

    private void collectAiUnits()
    {
        // Two passes: the first counts non-playerSide units to size extraIndex, and the second fills
        // it and clears each unit's state and ready flag.
        for (int j = 0; j < fleets[activeFleet].units.length; j++) {
            if ((fleets[activeFleet].units[j] == null) || (fleets[activeFleet].units[j].team == playerSide)) continue;
            aiUnitCount++;
        }

        extraIndex = new int[aiUnitCount];

        aiUnitCount = 0;
        for (int j = 0; j < fleets[activeFleet].units.length; j++) {
            if ((fleets[activeFleet].units[j] == null) || (fleets[activeFleet].units[j].team == playerSide)) continue;
            extraIndex[aiUnitCount] = j;
            aiUnitCount++;

            fleets[activeFleet].units[j].phase = 0;

            fleets[activeFleet].units[j].done = false;
        }

        // Restarts processNextMove at the first collected unit.
        aiUnitIndex = 0;
    }

    private void markHumanUnits()
    {
        for (int i = 0; i < fleets[activeFleet].units.length; i++)
            if ((fleets[activeFleet].units[i] != null) && (fleets[activeFleet].units[i].team == playerSide)) {
                if (fleets[activeFleet].units[i].kind > 19)
                    fleets[activeFleet].units[i].phase = 1;
                else {
                    fleets[activeFleet].units[i].phase = 0;
                }
                fleets[activeFleet].units[i].done = false;
            }
    }

    private void processNextMove()
    {
        // Handles at most one AI unit per call, and only during phase 35 of the AI turn with no
        // confirmation or attack sub-step pending. A unit that is already ready is not advanced
        // past here.
        if ((battleTurn != 2) || (phase != 35) || (board.animMode != -1) || (attackSub != 0) || (aiUnitIndex >= aiUnitCount) || (fleets[activeFleet].units[extraIndex[aiUnitIndex]].done)) {
            return;
        }
        Unit unit = fleets[activeFleet].units[extraIndex[aiUnitIndex]];
        int[] tile = new int[2];
        locateTile(unit.gridId, tile);

        // A unit whose cell maps to no tile is skipped without changing its state.
        if ((tile[1] < 0) || (tile[0] < 0)) {
            aiUnitIndex += 1;
            return;
        }
        if (planAttack(unit, tile[1], tile[0])) {
            aiUnitIndex += 1;
            return;
        }
        // A successful move keeps aiUnitIndex on the same unit, so it is offered planAttack and
        // planMove again on a later call until it stops moving.
        if (planMove(unit, tile[1], tile[0])) {
            return;
        }
        // No attack or move was possible, so the unit is marked finished and the turn passes to
        // the next unit.
        fleets[activeFleet].units[extraIndex[aiUnitIndex]].phase = 2;
        fleets[activeFleet].units[extraIndex[aiUnitIndex]].done = false;
        aiUnitIndex += 1;
    }

    private void buildActionMenu()
    {
        cursor.mode = 6;
        board.resetScroll();
        cursor.x = 0;
        cursor.y = 25;
        int i = 0;
        int j = 0;
        int k = 0;
        int[] options = new int[30];

        int m = 0;
        fleets[activeFleet].updateRanges();

        // Fleet types other than 0, 1 and 3 get no unit rows here.
        if (fleets[activeFleet].team == 0)
            k = listUnitTypes(0, fleets[activeFleet].defenseLevel, options);
        else if (fleets[activeFleet].team == 1)
            k = listUnitTypes(1, fleets[activeFleet].defenseLevel, options);
        else if (fleets[activeFleet].team == 3) {
            k = listUnitTypes(3, fleets[activeFleet].defenseLevel, options);
        }

        // A damaged fleet gets one extra row for its repair unit.
        if (fleets[activeFleet].countTeamFortresses() < fleets[activeFleet].count) {
            k++;
            m = 1;
        }

        tableRows = new String[k][3];
        rowShipClass = new byte[k];
        rowChecked = new boolean[tableRows.length];
        listIndices = new byte[tableRows.length];
        detailLabels = new String[3];
        selectedIndex = 0;
        for (int n = 0; n < tableRows.length; n++) {
            if (m != 0)
            {
                if (n < tableRows.length - 1)
                {
                    tableRows[n][0] = shipNames[options[n]];
                    // Columns are name, cost (stat 5) and stat 4. rowShipClass and listIndices run
                    // parallel to the rows.
                    tableRows[n][1] = String.valueOf(unitStats[options[n]][5]);
                    tableRows[n][2] = String.valueOf(unitStats[options[n]][4]);
                    rowShipClass[n] = (byte)unitStats[options[n]][6];
                    rowChecked[n] = false;
                    listIndices[n] = (byte)options[n];
                } else if (n == tableRows.length - 1)
                {
                    if (fleets[activeFleet].team == 0) {
                        tableRows[n][0] = shipNames[21];
                        tableRows[n][1] = String.valueOf(unitStats[21][5]);
                        tableRows[n][2] = String.valueOf(unitStats[21][4]);
                        rowShipClass[n] = (byte)unitStats[21][6];
                        rowChecked[n] = false;
                        listIndices[n] = 21;
                    }
                    else {
                        tableRows[n][0] = shipNames[20];
                        tableRows[n][1] = String.valueOf(unitStats[20][5]);
                        tableRows[n][2] = String.valueOf(unitStats[20][4]);
                        rowShipClass[n] = (byte)unitStats[20][6];
                        rowChecked[n] = false;
                        listIndices[n] = 20;
                    }
                }
            }
            else {
                tableRows[n][0] = shipNames[options[n]];
                tableRows[n][1] = String.valueOf(unitStats[options[n]][5]);
                tableRows[n][2] = String.valueOf(unitStats[options[n]][4]);
                rowShipClass[n] = (byte)unitStats[options[n]][6];
                rowChecked[n] = false;
                listIndices[n] = (byte)options[n];
            }
        }
        for (int n = 0; n < 3; n++) {
            detailLabels[n] = optionTable[0][n];
        }
        goldText = String.valueOf(fleets[activeFleet].funds);
    }

    private void openUpgradeMenu()
    {
        listColumn = 1;
        byte b = rowShipClass[selectedIndex];
        fleets[activeFleet].queuedType = listIndices[selectedIndex];

        goldText = String.valueOf(fleets[activeFleet].funds);
        // Not enough gold for the chosen unit.
        if (unitStats[listIndices[selectedIndex]][5] > fleets[activeFleet].funds) {
            cancelling = true;
            phase = 15;
            cursor.mode = -1;
            return;
        }

        fleets[activeFleet].updateRanges();

        int[] candidates = new int[27];
        markCandidates(b, fleets[activeFleet].mobilityLevel, candidates);

        infoTexts = new String[6];
        infoTexts[0] = tableRows[selectedIndex][0];
        infoTexts[1] = String.valueOf(tableRows[selectedIndex][2]);
        infoTexts[2] = String.valueOf(tableRows[selectedIndex][1]);

        // tableRows is replaced here, so the three detailLines above must be copied from the old
        // unit row first. Moving them below this line would read the new, empty table.
        tableRows = new String[candidates.length][5];

        detailLabels = new String[5];
        equipIndex = new byte[tableRows.length];
        rowChecked = new boolean[tableRows.length];
        rowFlags = new byte[tableRows.length];
        selectedIndex = 0;
        // One row is built per weaponStats entry, but tableRows has candidates.length (27) rows, so
        // weaponStats must not be longer than 27.
        for (int i = 0; i < weaponStats.length; i++) {
            // A row is available only when candidates[i] equals its own index. Entries
            // markCandidates leaves untouched stay 0, so row 0 counts as available unless another
            // value is written there.
            if (i == candidates[i]) {
                tableRows[i][0] = weaponNames[i];
                tableRows[i][1] = String.valueOf(weaponStats[i][0]);
                tableRows[i][2] = String.valueOf(weaponStats[i][2]);
                tableRows[i][3] = String.valueOf(weaponStats[i][3]);
                tableRows[i][4] = String.valueOf(weaponStats[i][4]);
                equipIndex[i] = (byte)candidates[i];
                // Unavailable weapons still get a row with their name, "--" stats and equipIndex
                // -1, so row positions always match weapon indices.
                rowFlags[i] = -1; } else {
                tableRows[i][0] = weaponNames[i];
                tableRows[i][1] = "  --";
                tableRows[i][2] = "  --";
                tableRows[i][3] = "  --";
                tableRows[i][4] = "  --";
                equipIndex[i] = -1;
                rowFlags[i] = -1;
            }
            rowChecked[i] = false;
        }
        for (int i = 0; i < detailLabels.length; i++)
            detailLabels[i] = optionTable[11][i];
    }

    private void buildSquadList()
    {
        // Units are read from slot 0 upward, one per counted unit, so the occupied slots must be
        // the leading ones.
        tableRows = new String[countOccupied(activeFleet)][4];
        rowChecked = new boolean[tableRows.length];
        detailLabels = new String[4];
        goldText = String.valueOf(fleets[activeFleet].funds);
        buffer = new byte[tableRows.length];
        cursor.mode = 6;
        selectedIndex = 0;
        listColumn = 1;
        for (int i = 0; i < tableRows.length; i++) {
            Unit unit = fleets[activeFleet].units[i];
            tableRows[i][0] = shipNames[unit.kind];
            tableRows[i][1] = String.valueOf(unit.armor);
            tableRows[i][2] = String.valueOf(unit.hp);
            tableRows[i][3] = String.valueOf(unit.price);
            rowChecked[i] = false;
            buffer[i] = unit.rankIndex;
        }
        for (int i = 0; i < detailLabels.length; i++)
            detailLabels[i] = optionTable[6][i];
    }





    /**
     * Vertical counterpart of viewX, kept within 0..640 - viewHeight.
     */




    /**
     * Holds at most 20 path steps. findPath rewrites it in grid cells, and callers then scale it
     * to pixels.
     */


    /**
     * 1 marks a move destination (planMove). 2 marks a strike target (planAttack).
     */


    private void buildUnitTable() {
        cursor.x = 0;
        cursor.y = 25;
        actionKind = -1;
        // Maps menu state to an action. Sub-state 3 shifts the index by one. Sub-state 4 uses it
        // directly but sends index 2 to action 3, the squad list. Any other sub-state builds the
        // six-column table.
        if (listSubState == 3) {
            actionKind = (byte) (menuIndex + 1);
        } else {
            if (listSubState == 4) {
                actionKind = (byte) menuIndex;
                if (actionKind == 2) {
                    actionKind = 3;
                }
            } else {
                actionKind = 0;
            }
        }
        if (actionKind == 1) {
            phase = 23;
            focusColumn = selectedIndex;
            fleets[activeFleet].weaponType = focusColumn;
            selectedIndex = 0;
            listColumn = 1;
            int[] matches = new int[27];
            fleets[activeFleet].updateRanges();
            markCandidates(unitStats[fleets[activeFleet].units[fleets[activeFleet].selectedUnit].kind][6], fleets[activeFleet].mobilityLevel, matches);
            tableRows = new String[matches.length][5];
            equipIndex = new byte[tableRows.length];
            rowChecked = new boolean[tableRows.length];
            detailLabels = new String[5];
            cursor.mode = 6;
            for (int i = 0, rcnt = 0; i < weaponStats.length; i++) {
                // A weapon gets a stats row only when markCandidates stored its own index at that
                // position. Otherwise the row shows dashes and equipIndex holds -1, so a row maps
                // back to a weapon index or -1.
                if (i == matches[i]) {
                    // This view omits column 1 of weaponStats, showing columns 0, 2, 3 and 4.
                    tableRows[rcnt][0] = weaponNames[i];
                    tableRows[rcnt][1] = String.valueOf(weaponStats[i][0]);
                    tableRows[rcnt][2] = String.valueOf(weaponStats[i][2]);
                    tableRows[rcnt][3] = String.valueOf(weaponStats[i][3]);
                    tableRows[rcnt][4] = String.valueOf(weaponStats[i][4]);
                    equipIndex[rcnt++] = (byte) i;
                } else {
                    tableRows[rcnt][0] = weaponNames[i];
                    tableRows[rcnt][1] = String.valueOf("  --");
                    tableRows[rcnt][2] = String.valueOf("  --");
                    tableRows[rcnt][3] = String.valueOf("  --");
                    tableRows[rcnt][4] = String.valueOf("  --");
                    equipIndex[rcnt++] = -1;
                }
                rowChecked[i] = false;
            }
            for (int k = 0; k < detailLabels.length; k++) {
                detailLabels[k] = optionTable[11][k];
            }
        } else if (actionKind == 0) {
            phase = 23;
            selectedIndex = 0;
            listColumn = 1;
            cursor.mode = 6;
            int[] matches = new int[27];
            fleets[activeFleet].updateRanges();
            markCandidates(unitStats[fleets[activeFleet].units[fleets[activeFleet].selectedUnit].kind][6], fleets[activeFleet].mobilityLevel, matches);
            tableRows = new String[matches.length][6];
            equipIndex = new byte[tableRows.length];
            rowChecked = new boolean[tableRows.length];
            detailLabels = new String[6];
            goldText = String.valueOf(fleets[activeFleet].funds);
            Unit unit = fleets[activeFleet].units[fleets[activeFleet].selectedUnit];
            int used = 0;
            for (int k2 = 0; k2 < unit.slots.length; k2++) {
                if (unit.slots[k2] != null) {
                    used += unit.slots[k2].weight;
                }
            }
            int left = unit.horsepower - used;
            for (int i = 0, rcnt = 0; i < weaponStats.length; i++) {
                if (i == matches[i]) {
                    tableRows[rcnt][0] = weaponNames[i];
                    tableRows[rcnt][1] = String.valueOf(weaponStats[i][0]);
                    tableRows[rcnt][2] = String.valueOf(weaponStats[i][1]);
                    tableRows[rcnt][3] = String.valueOf(weaponStats[i][2]);
                    tableRows[rcnt][4] = String.valueOf(weaponStats[i][3]);
                    tableRows[rcnt][5] = String.valueOf(weaponStats[i][4]);
                    equipIndex[rcnt++] = (byte) i;
                } else {
                    tableRows[rcnt][0] = weaponNames[i];
                    tableRows[rcnt][1] = String.valueOf("  --");
                    tableRows[rcnt][2] = String.valueOf("  --");
                    tableRows[rcnt][3] = String.valueOf("  --");
                    tableRows[rcnt][4] = String.valueOf("  --");
                    tableRows[rcnt][5] = String.valueOf("  --");
                    equipIndex[rcnt++] = -1;
                }
                rowChecked[i] = false;
            }
            for (int k = 0; k < detailLabels.length; k++) {
                detailLabels[k] = optionTable[11][k];
            }
        } else if (actionKind == 2) {
            int used = 0;
            Unit unit = fleets[activeFleet].units[fleets[activeFleet].selectedUnit];
            for (int k = 0; k < unit.slots.length; k++) {
                if (unit.slots[k] != null) {
                    used++;
                }
            }
            // A unit with fewer than two filled slots can only be stripped when the fleet has at
            // least 10 gold. Otherwise the message is shown and actionKind becomes -1, which skips
            // the sale below.
            if ((used < 2 && fleets[activeFleet].funds < 10)) {
                phase = 78;
                returnPhase = 22;
                message = "不足资财";
                cursor.mode = -1;
                actionKind = -1;
            }
            int orientation = 0;
            if (actionKind == 2) {
                // sell the selected slot back for half its cost
                for (int k = 0; k < unit.slots.length; k++) {
                    if (unit.slots[k] != null) {
                        // selectedIndex counts filled slots only, so index 1 means the second
                        // non-null slot, wherever it sits.
                        if (orientation == selectedIndex) {
                            // Integer halving, so a cost of 75 refunds 37.
                            fleets[activeFleet].funds += weaponStats[unit.slots[k].partType][4] / 2;
                            unit.slots[k] = null;
                        }
                        orientation++;
                    }
                }
                // Moves an item from slot 1 into an empty slot 0, so a remaining item always sits
                // first.
                for (int k = 0; k < unit.slots.length; k++) {
                    if (unit.slots[0] == null) {
                        unit.slots[0] = unit.slots[1];
                        unit.slots[1] = null;
                    }
                }
                loadUnitDetails(unit);
            }
        } else if (actionKind == 3) {
            phase = 21;
            buildSquadList();
        }
        // Refreshed after every action, since selling changes gold.
        goldText = String.valueOf(fleets[activeFleet].funds);
    }

    private int countOccupied(int fl) {
        int count = 0;
        for (int i = 0; i < fleets[fl].units.length; i++) {
            if (fleets[fl].units[i] != null) {
                count++;
            }
        }
        // An empty fleet reports -1 rather than 0.
        if (count < 1) {
            return -1;
        }
        return count;
    }

    private boolean planMove(Unit u, int clickX, int clickY) {
        // Busy units and types above 19 never move.
        if (u.phase > 0) {
            return false;
        }

        if (u.kind > 19) {
            return false;
        }
        int[] best = new int[3];
        // 100 acts as a "no tile yet" sentinel. Because the comparison is strict, ties keep the
        // first tile in row-major order.
        best[0] = 100;
        int limit = 6;
        int step = 2;
        int sumRow = 0;
        int sumCol = 0;
        int count = 0;
        moveCursor[0] = clickX;
        moveCursor[1] = clickY;
        // mark free tiles within reach of the unit
        for (int i = 0; i < GRID_SIZE; i++) {
            for (int j = 0; j < GRID_SIZE; j++) {
                rangeGrid[i][j] = 0;
                // With dx = j - clickX and dy = i - clickY, the sum is |dx| + |dy| + |dy - dx|. So
                // (1,1) scores 2 and (2,0) scores 4, both reachable. (1,-1) scores 4 and is
                // reachable, but (2,-2) scores 8 and is not. Reach runs farther along the diagonal
                // where dx and dy share a sign.
                if (abs(j - clickX) + abs(i - clickY) + abs(clickX - j + i - clickY) <= 4 && hitMap[i][j] < 1) {
                    rangeGrid[i][j] = 1;
                }
            }
        }
        for (int i = 0; i < GRID_SIZE; i++) {
            for (int j = 0; j < GRID_SIZE; j++) {
                if (ownerGrid[i][j] != u.team && ownerGrid[i][j] > -1) {
                    sumRow += i;
                    sumCol += j;
                    count++;
                }
            }
        }
        // No enemy on the board means no average to head for. This also avoids dividing by zero.
        if (count == 0) {
            return false;
        }
        // Integer division truncates, so enemies at columns 3 and 4 average to 3.
        int avgX = sumCol / count;
        int avgY = sumRow / count;
        int prevY = clickY;
        int prevX = clickX;
        // head for the reachable tile nearest the enemies' average position
        for (int i = 0; i < GRID_SIZE; i++) {
            for (int j = 0; j < GRID_SIZE; j++) {
                if (rangeGrid[i][j] == 1 && best[0] > diagonalDistance(j, i, avgX, avgY)) {
                    best[0] = diagonalDistance(j, i, avgX, avgY);
                    best[1] = j;
                    best[2] = i;
                }
            }
        }
        targetPos[0] = best[1];
        targetPos[1] = best[2];
        pathLength = 0;
        movePath = new int[20][2];
        pathLength = findPath(movePath, moveCursor[0], moveCursor[1], targetPos[0], targetPos[1], true);
        if (pathLength < (0)) {
            return false;
        }
        for (int i = 0; i < pathLength; i++) {
            // Converts grid cells to the pixel centre of a 22-pixel tile, so column 3 becomes
            // 3*22+11 = 77. findPath works in grid cells, so this must follow it.
            movePath[i][0] = (movePath[i][0] * 22) + 11;
            movePath[i][1] = (movePath[i][1] * 22) + 11;
        }
        // The slot and team must be read before setTile clears the start tile to -1. After the
        // clear, findSlotOf and getTileTeam no longer see the moving unit.
        destProvince = findSlotOf(clickY, clickX);
        destCode = getTileTeam(clickY, clickX);
        setTile(clickY, clickX, -1, 0);
        moveCursor[0] = (moveCursor[0] * 22) + 11;
        moveCursor[1] = (moveCursor[1] * 22) + 11;
        pathStep = 0;
        hoverSlot = destProvince;
        hoverKind = fleets[activeFleet].units[destProvince].kind;
        hoverPhase = fleets[activeFleet].units[destProvince].phase;
        hoverHp = fleets[activeFleet].units[destProvince].hp;
        hoverMaxHp = fleets[activeFleet].units[destProvince].maxHp;
        // State 1 means a move. planAttack sets 2 for an attack.
        attackState = 1;
        phase = 63;
        return true;

    }

    private boolean planAttack(Unit u, int clickX, int clickY) {
        short bestType = 0;
        int bestIndex = 0;
        moveCursor[0] = clickX;
        moveCursor[1] = clickY;
        int[] pos = new int[2];
        locateTile(u.gridId, pos);
        int slotCount = 0;
        for (int i = 0; i < u.slots.length; i++) {
            if (u.slots[i] != null) {
                slotCount++;
            }
        }
        // pick the weapon: the strongest for high-level units, a random one otherwise
        if (slotCount > 1) {
            if (u.rankIndex > 4) {
                for (int i = 0; i < u.slots.length; i++) {
                    if (u.slots[i] != null) {
                        if (bestType == 0) {
                            bestType = u.slots[i].attack;
                            bestIndex = 0;
                        }
                        if (bestType < u.slots[i].attack) {
                            bestType = u.slots[i].attack;
                            bestIndex = i;
                        }
                    }
                }
                batchSize = bestIndex;
            } else {
                batchSize = randomInt(0, slotCount);
            }
        } else {
            batchSize = 0;
        }
        // Also rejects a unit whose slot 0 is empty.
        if (u.slots[batchSize] == null) {
            return false;
        }
        byte range = u.slots[batchSize].range;
        byte ownTeam = u.team;
        for (int i = 0; i < GRID_SIZE; i++) {
            for (int j = 0; j < GRID_SIZE; j++) {
                rangeGrid[i][j] = 0;
                // Empty tiles pass too, since -1 never equals a team. Only tiles where findSlotOf
                // finds a unit become targets below.
                if (manhattanDistance(pos[1], pos[0], j, i) <= range && ownTeam != ownerGrid[i][j]) {
                    rangeGrid[i][j] = 2;
                }
            }
        }
        int targetCol = -1;
        int targetRow = -1;
        int pick = 0;
        short minTry = 0;
        int spare1 = -1;
        int spare2 = -1;
        int spare3 = -1;

        for (int i = 0; i < GRID_SIZE; i++) {
            for (int j = 0; j < GRID_SIZE; j++) {
                if (rangeGrid[i][j] == 2) {
                    int slot = findSlotOf(i, j);
                    if (slot > (-1) && fleets[activeFleet].units[slot] != null) {
                        if (fleets[activeFleet].units[slot].hp <= 1500) {
                            spare1 = j;
                            spare2 = i;
                            spare3 = 1;
                        } else if (fleets[activeFleet].units[slot].shipClass == 1) {
                            spare1 = j;
                            spare2 = i;
                            spare3 = 2;
                        } else if (minTry == 0) {
                            minTry = fleets[activeFleet].units[slot].hp;
                            if ((minTry > 0)) {
                                spare1 = j;
                                spare2 = i;
                                spare3 = 3;
                            }
                        }
                        // Both branches set the target to this tile, so the last candidate in
                        // row-major order is the one attacked. pick only records which branch ran
                        // last.
                        if (fleets[activeFleet].units[slot].hp < minTry && fleets[activeFleet].units[slot].hp > 0) {
                            minTry = fleets[activeFleet].units[slot].hp;

                            targetCol = j;
                            targetRow = i;
                            pick = 4;
                        } else {
                            targetCol = j;
                            targetRow = i;
                            pick = 5;
                        }
                    }
                }
            }
        }
        if (pick > 0) {
            targetPos[0] = targetCol;
            targetPos[1] = targetRow;
            if (findSlotOf(targetRow, targetCol) < 0) {
                return false;
            }
            pathLength = 0;
            movePath = new int[20][2];
            pathLength = findPath(movePath, moveCursor[0], moveCursor[1], targetPos[0], targetPos[1], true);
            if (pathLength < (0)) {
                return false;
            }
            for (int i = 0; i < pathLength; i++) {
                // Unlike planMove, attack paths use the tile corner (cell*22) without the +11
                // offset. recomputePath later maps these pixels back with toGridCell.
                movePath[i][0] = (movePath[i][0] * 22);
                movePath[i][1] = (movePath[i][1] * 22);
            }
            destProvince = findSlotOf(clickY, clickX);
            destCode = getTileTeam(clickY, clickX);
            activeUnit = (byte) findSlotOf(targetPos[1], targetPos[0]);
            this.attackUnit = 0;
            short bestPower = 0;
            int bestSlot = 0;
            // The defender answers with its highest-type weapon only above level 4. Otherwise
            // bestSlot stays 0.
            if (fleets[activeFleet].units[activeUnit].rankIndex > 4) {
                for (int i = 0; i < fleets[activeFleet].units[activeUnit].slots.length; i++) {
                    if (fleets[activeFleet].units[activeUnit].slots[i] != null) {
                        if (bestPower == 0) {
                            bestPower = fleets[activeFleet].units[activeUnit].slots[i].attack;
                        }
                        if (bestPower < fleets[activeFleet].units[activeUnit].slots[i].attack) {
                            bestSlot = i;
                            bestPower = fleets[activeFleet].units[activeUnit].slots[i].attack;
                        }
                    }
                }
            }
            this.attackUnit = (byte) bestSlot;
            // Scaled to pixels only after findPath, which needs grid cells.
            moveCursor[0] *= 22;
            moveCursor[1] *= 22;
            targetPos[0] *= 22;
            targetPos[1] *= 22;
            if (!isInRange(activeUnit, this.attackUnit)) {
                int k = 0;
                // If the chosen counter-weapon is out of range, this switches to another filled
                // slot. After the loop, attackUnit holds the last filled slot that differs from
                // the previous choice.
                for (int i = 0; i < fleets[activeFleet].units[activeUnit].slots.length; i++) {
                    if (fleets[activeFleet].units[activeUnit].slots[i] != null && bestSlot != i) {
                        this.attackUnit = (byte) i;
                    }
                }
            }
            attackerSlot = (byte) batchSize;
            anchorSlot = (byte) destProvince;
            fleets[activeFleet].units[findSlotOf(clickY, clickX)].done = true;
            phase = 91;
            attacking = true;
            // Holds the attacker's starting pixel position for the attack animation.
            arrowPos[0] = moveCursor[0];
            arrowPos[1] = moveCursor[1];
            animTick = 0;
            hoverSlot = destProvince;
            hoverKind = fleets[activeFleet].units[destProvince].kind;
            hoverPhase = fleets[activeFleet].units[destProvince].phase;
            hoverHp = fleets[activeFleet].units[destProvince].hp;
            hoverMaxHp = fleets[activeFleet].units[destProvince].maxHp;
            attackState = 2;

            cursor.mode = -1;
            return true;
        }
        return false;
    }

    private void recomputePath() {
        pathStep = 0;
        animTick = 0;
        cursorMode = 0;
        int[] from = new int[2];
        int[] to = new int[2];
        toGridCell(moveCursor[0], moveCursor[1], from);
        toGridCell(targetPos[0], targetPos[1], to);
        pathLength = 0;
        movePath = new int[20][2];
        pathLength = findPath(movePath, from[0], from[1], to[0], to[1], false);
        for (int i = 0; i < pathLength; i++) {
            movePath[i][0] *= 22;
            movePath[i][1] *= 22;
        }
    }

    private int getProgress(int fl) {
        // Any fl outside 0..20 falls through to -1.
        for (int i = 0; i < fleets.length; i++) {
            if (i == fl) {
                return fleets[i].buildProgress;
            }
        }
        return -1;
    }

    private void openMenu(int x, int y) {
        // Only the (1,1) position opens this menu. Other positions leave all state untouched.
        if (x == 1 && y == 1) {
            phase = 2;
            menuIndex = 1;
            cursor.mode = 2;
            cursor.x = lastClickPos[0];
            cursor.y = lastClickPos[1];
            popupItems = new String[4];
            for (int i = 0; i < popupItems.length; i++) {
                popupItems[i] = menuItems[1][i];
            }
        }
    }

    private void placePopup(int i, int x, int y) {
        // The previous position is kept before overwriting, so it stays available after clamping.
        prevPopupX = lastX;
        prevPopupY = lastY;
        lastX = x;
        lastY = y;
        // keep the popup inside the visible area
        switch (nextPhase) {
            case 2:
                if (lastX - viewX < 0) {
                    lastX = viewX;
                }
                if (lastY - viewY < 0) {
                    lastY = viewY;
                }
                // labelWidths[0] is 56. With viewWidth 240 and viewX 0, the right limit gives
                // lastX = 240 - 18 - 56 + 0 + 10 = 176.
                if (lastX - viewX + labelWidths[0] > viewWidth - 18) {
                    lastX = viewWidth - 18 - labelWidths[0] + viewX + 10;
                }
                if (lastY - viewY + 14 > viewHeight - 18) {
                    lastY = viewHeight - 18 - 14 + viewY;
                }
                break;
            case 3:
                lastX -= 35;
                lastY -= 7;
                break;
            case 51:
            case 61:
            case 124:
                if (lastX < 10) {
                    lastX = 10;
                }
                if (lastY < 28) {
                    lastY = 28;
                }
                if (popupItems != null) {
                    // Menu width is taken as 14 pixels per item after the first. With four items
                    // that is 42.
                    if (lastX + (popupItems.length - 1) * 14 > viewWidth - 18) {
                        lastX = viewWidth - 18 - (popupItems.length - 1) * 14;
                    }
                } else {
                    if (lastX + labelWidths[0] > viewWidth - 18) {
                        lastX = viewWidth - 18 - labelWidths[0];
                    }

                }
                if (lastY + 14 > viewHeight - 18) {
                    lastY = viewHeight - 18 - 14;
                }
                break;
            case 81:
                lastX = x;
                lastY = y;
                if ((lastX - viewX) < 6) {
                    lastX = viewX + 6;
                }
                // Keeps the popup 6 pixels below a 20-pixel top band.
                if ((lastY - viewY) < 6 + 20) {
                    lastY = viewY + 6 + 20;
                }
                if (lastX - viewX + labelWidths[0] > viewWidth - 18) {
                    lastX = viewWidth - 18 - labelWidths[0] + viewX + 10;
                }
                if (lastY - viewY + 14 > viewHeight - 18) {
                    lastY = viewHeight - 18 - 14 + viewY;
                }
                break;
        }
        cursor.setMode(i, lastX, lastY);
    }

    public void scrollToCursor() {
        final int deadZone = 6;
        int dx = 0;
        int dy = 0;
        // The left and top edges scroll inside a 6-pixel margin. The right edge triggers at
        // viewWidth - 18 with no margin.
        if (cursor.x < (viewX + deadZone)) {
            dx = -1;
        }
        if (cursor.x > (viewX + viewWidth - 18)) {
            dx = 1;
        }
        // Vertical scrolling is suspended while enteringBattle. Phase 70 stops all scrolling, but the
        // clamps below still apply.
        if (phase != 70 && !enteringBattle) {
            if (cursor.y < (viewY + deadZone + 18)) {
                dy = -1;
            }
            if (cursor.y > (viewY + viewHeight - 18 - deadZone)) {
                dy = 1;
            }
        }
        if (phase != 70) {
            switch (dx) {
                case -1:
                    // Each call scrolls 7 pixels, so reaching a far cursor takes repeated calls.
                    viewX -= 7;
                    break;
                case 1:
                    viewX += 7;
                    break;
            }
            switch (dy) {
                case -1:
                    viewY -= 7;
                    break;
                case 1:
                    viewY += 7;
                    break;
            }
        }
        if (viewX < 0) {
            viewX = 0;
        }
        if (viewY < 0) {
            viewY = 0;
        }
        // The map is 576 by 640 pixels. With viewWidth 240, viewX tops out at 336.
        if (viewX > MAP_PIXEL_WIDTH - viewWidth) {
            viewX = MAP_PIXEL_WIDTH - viewWidth;
        }
        if (viewY > MAP_PIXEL_HEIGHT - viewHeight) {
            viewY = MAP_PIXEL_HEIGHT - viewHeight;
        }
    }




    /**
     * Five lanes of up to 8 units each; lane i moves together with enemyPath[i], enemyPos[i] and
     * attackRange[i].
     */
    /**
     * placeUnits reads this table as coordinate pairs, with the odd index as x and the even index
     * as y.
     */
    byte attackerSide;
    int phaseTicks = 0;
    /**
     * The loops over fleets.length dereference every entry, so all maxFleets slots must hold an
     * Army.
     */
    /**
     * enemyPath[i] is the lane's current point and enemyPos[i] its target; attackRange[i] == 1
     * marks the lane as moving.
     */
    /**
     * 0 means an empty tile, so unit ids written here must be positive.
     */
    /**
     * Only meaningful where hitMap is above 0; getTileTeam reports -1 elsewhere.
     */
    boolean firstRun = true;
    byte mapType;

    // Movement
    private void updateMoves() {
        // Position
        if (sortieState == 1) {
            // Scroll
            if (currentPos[0] > bonuses[0]) {
                // Steps 3 units per call and clamps so it never overshoots: from 10 toward 5 it
                // goes 7, then 4, clamped to 5.
                currentPos[0] -= 3;
                if (currentPos[0] < bonuses[0]) {
                    currentPos[0] = bonuses[0];
                }
            } else if (currentPos[0] < bonuses[0]) {
                currentPos[0] += 3;
                if (currentPos[0] > bonuses[0]) {
                    currentPos[0] = bonuses[0];
                }
            }
            if (currentPos[1] > bonuses[1]) {
                currentPos[1] -= 3;
                if (currentPos[1] < bonuses[1]) {
                    currentPos[1] = bonuses[1];
                }
            } else if (currentPos[1] < bonuses[1]) {
                currentPos[1] += 3;
                if (currentPos[1] > bonuses[1]) {
                    currentPos[1] = bonuses[1];
                }
            }
            // Arrived
            if (currentPos[0] == bonuses[0] && currentPos[1] == bonuses[1]) {
                int fCD = 0, tmpID = 0, tmpSlot = 0, fightFleet = 0;
                boolean hitFleet = false;
                // buildings[0] must be non-null here; its owner decides whether a hit is a merge
                // or an attack.
                tmpID = buildings[0].homePlanetId;
                // Search hit unit
                for (int i = 0; i < fleets.length; i++) {
                    // The hit window runs from col*32-10 to (col+1)*32, both exclusive; for col 2
                    // that is 55..95. There is no break, so the last matching fleet wins.
                    if (currentPos[0] > (fleets[i].cellX * 32) - 10 && currentPos[0] < (fleets[i].cellX + 1) * 32 && currentPos[1] > (fleets[i].cellY * 32) - 10 && currentPos[1] < (fleets[i].cellY + 1) * 32) {
                        tmpID = fleets[i].planetId;
                        hitFleet = true;
                        tmpSlot = i;
                    }
                }
                // Fleet selected
                if ( hitFleet && fleets[tmpSlot].team == buildings[0].team ) {
                    // Place unit into a fleet
                    // Reset stuff
                    fCD = 0;
                    sortieState = 3;
                    fleets[tmpSlot].compactUnits();
                    // Place units
                    if ( countGuardingUnits() + fleets[tmpSlot].totalCount() < 27 ) {
                        for ( int i = 0; i < buildings.length; i++ ) {
                            if ( buildings[i] != null ) {
                                buildings[i].homePlanetId = fleets[tmpSlot].planetId;
                                buildings[i].team = fleets[tmpSlot].team;
                                fleets[tmpSlot].addUnit( buildings[i] );
                            }
                        }
                        clearSlots();
                        // Fresh arrays put both points back at (0,0).
                        currentPos = new int[2];
                        bonuses = new int[2];
                    } else {
                        sortieState = 2;
                    }
                } else if ( hitFleet && fleets[tmpSlot].team != buildings[0].team ) {
                    // Attack enemy fleet
                    // Reset stuff
                    fCD = 0; fightFleet = tmpSlot;
                    firstRun = false;
                    phase = 8;
                    nextPhase = 31;
                    sortieState = 3;
                    // Starting fleet
                    activeFleet = (byte) fightFleet;
                    battleFleet = activeFleet;
                    enteringBattle = true;
                    // Set cursor BG
                    viewX = (fleets[battleFleet].cellX * 32) - 88;
                    viewY = (fleets[battleFleet].cellY * 32) - 104;
                    cursor.x = (fleets[battleFleet].cellX * 32) + 12;
                    cursor.y = (fleets[battleFleet].cellY * 32) + 12;
                    // Scroll pos
                    scrollX = viewX;
                    scrollY = viewY;
                    returnCursorX = cursor.x;
                    returnCursorY = cursor.y;
                    cursor.mode = -1;
                    enemySide = fleets[activeFleet].team;
                    // Who's who
                    currentPlayer = playerSide;
                    allySide = enemySide;
                    attackerSide = currentPlayer;
                    bonusLevel = 1;
                    // Set slots
                    for ( int u = 0; u < buildings.length; u++ ) {
                        if ( buildings[u] != null ) {
                            fleets[activeFleet].addUnit( buildings[u] );
                        }
                    }
                    // Ids must be positive because hitMap treats 0 as empty: slot 0 gets id 1.
                    // Units of type above 19 get 100+slot, which keeps them apart from the low
                    // ids.
                    for (int u = 0; u < fleets[activeFleet].units.length; u++) {
                        if (fleets[activeFleet].units[u] != null) {
                            if (fleets[activeFleet].units[u].kind > 19) {
                                // The byte cast keeps 100+u positive only up to u = 27.
                                fleets[activeFleet].units[u].gridId = (byte)(100 + u);
                                if(fleets[activeFleet].units[u].team == playerSide){
                                    fleets[activeFleet].units[u].phase = 1;
                                } else {
                                    fleets[activeFleet].units[u].phase = 3;
                                }
                            } else {
                                fleets[activeFleet].units[u].gridId = (byte)(u + 1);
                                fleets[activeFleet].units[u].phase = 0;
                            }
                            fleets[activeFleet].units[u].done = false;
                        }
                    }
                    clearSlots();
                    currentPos = new int[2];
                    bonuses = new int[2];
                } else {
                    sortieState = 2;
                }
            }
        }
        // Each moving lane steps one unit per axis per call toward its target.
        for (int i = 0; i < 5; i++) {
            // Movement
            if (attackRange[i] == 1) {
                if (enemyPath[i][0] > enemyPos[i][0]) {
                    enemyPath[i][0]--;
                } else if (enemyPath[i][0] < enemyPos[i][0]) {
                    enemyPath[i][0]++;
                }
                if (enemyPath[i][1] > enemyPos[i][1]) {
                    enemyPath[i][1]--;
                } else if (enemyPath[i][1] < enemyPos[i][1]) {
                    enemyPath[i][1]++;
                }
                // Arrived
                if (enemyPath[i][0] == enemyPos[i][0] && enemyPath[i][1] == enemyPos[i][1]) {
                    // If no fleet id matches, moveTo stays 0. enemies[i][0] must be non-null.
                    int moveTo = 0;
                    // Find fleet
                    for (int s = 0; s < fleets.length; s++) {
                        if (fleets[s].planetId == enemies[i][0].homePlanetId) {
                            moveTo = s;
                        }
                    }
                    // Clear unit slot
                    for (int s = 0; s < enemies[i].length; s++) {
                        // Place units into the fleet
                        if (enemies[i][s] != null) {
                            fleets[moveTo].addUnit(enemies[i][s]);
                        }
                        // Clear enemy
                        enemies[i][s] = null;
                    }
                    // Attack if not owned
                    if (fleets[moveTo].team != playerSide) {
                        // A battle starts only when the lane lands on a fleet not owned by
                        // playerSide.
                        prepareUnitMove(moveTo);
                    }
                    enemyPath[i] = new int[2];
                    enemyPos[i] = new int[2];
                    attackRange[i] = 0;
                }
            }
        }
    }

    /**
     * Starts a battle on fleet newFleet with the same camera and role setup as a direct attack.
     * Here every unit of type above 19 gets stance 3, whatever its owner.
     */
    private void prepareUnitMove(int newFleet) {
        // Reset stuff
        firstRun = false;
        phase = 8;
        nextPhase = 31;
        // Starting fleet
        activeFleet = (byte)newFleet;
        battleFleet = activeFleet;
        enteringBattle = true;
        // Set cursor BG
        viewX = (fleets[battleFleet].cellX * 32) - 88;
        viewY = (fleets[battleFleet].cellY * 32) - 104;
        cursor.x = (fleets[battleFleet].cellX * 32) + 12;
        cursor.y = (fleets[battleFleet].cellY * 32) + 12;
        // Scroll pos
        scrollX = viewX;
        scrollY = viewY;
        returnCursorX = cursor.x;
        returnCursorY = cursor.y;
        cursor.mode = -1;
        enemySide = fleets[activeFleet].team;
        // Who's who
        currentPlayer = playerSide;
        allySide = enemySide;
        attackerSide = currentPlayer;
        bonusLevel = 1;
        // Set slots
        for (int u = 0; u < fleets[activeFleet].units.length; u++) {
            if (fleets[activeFleet].units[u] != null) {
                if (fleets[activeFleet].units[u].kind > 19) {
                    fleets[activeFleet].units[u].gridId = (byte)(100 + u);
                    fleets[activeFleet].units[u].phase = 3;
                } else {
                    fleets[activeFleet].units[u].gridId = (byte)(u + 1);
                    fleets[activeFleet].units[u].phase = 0;
                }
                fleets[activeFleet].units[u].done = false;
            }
        }
    }

    /**
     * Splits fl by owner and writes unit ids into hitMap from fixed coordinate tables. Friendly
     * units use fortCells or pairs, depending on type; enemy units use corners[6].
     */
    private void placeUnits(Unit[] fl, int features1, int features2, int features3) {
        int[] counters = new int[2];
        // Count units
        for (int u = 0; u < fl.length; u++) {
            if (fl[u] != null) {
                if (fl[u].team == features2) {
                    counters[0]++;
                } else if (fl[u].team == features3) {
                    counters[1]++;
                }
            }
        }
        // Units of any other owner than features2 and features3 are left out.
        Unit[] friendlyUnits = new Unit[counters[0]];
        Unit[] enemyUnits = new Unit[counters[1]];
        int[] friendlyCounts = new int[2];
        // Split by owner
        for (int u = 0; u < fl.length; u++) {
            if (fl[u] != null) {
                if (fl[u].team == features2) {
                    friendlyUnits[friendlyCounts[0]] = fl[u];
                    friendlyCounts[0]++;
                }
                if (fl[u].team == features3) {
                    enemyUnits[friendlyCounts[1]] = fl[u];
                    friendlyCounts[1]++;
                }
            }
        }
        int fleetID = 0;
        int[][] homeTile = new int[2][3];
        // Enemies
        for (int u = 0; u < friendlyCounts[1]; u++) {
            // Speed buckets are below 4, 4 to 6, and 7 and up.
            if (enemyUnits[u].speed < 4) {
                homeTile[0][0]++;
            } else if (enemyUnits[u].speed < 7) {
                homeTile[0][1]++;
            } else {
                homeTile[0][2]++;
            }
        }
        // Friendly units
        for (int u = 0; u < friendlyUnits.length; u++) {
            if (friendlyUnits[u].speed < 4) {
                homeTile[1][0]++;
            } else if (friendlyUnits[u].speed < 7) {
                homeTile[1][1]++;
            } else {
                homeTile[1][2]++;
            }
        }
        // 1 when enemies outnumber friendlies in the top tier and match or exceed them in the
        // middle tier; 3 in the mirrored case; 2 otherwise.
        if ((homeTile[0][2] > homeTile[1][2]) && (homeTile[0][1] >= homeTile[1][1])) {
            fleetID = 1;
        } else if ((homeTile[0][2] < homeTile[1][2]) && (homeTile[0][1] <= homeTile[1][1])) {
            fleetID = 3;
        } else {
            fleetID = 2;
        }
        // Set units
        int mapPos = 0, placed = 0, u = 0, cur = 0, index = 0, offset = 0;
        // Place friendly units
        for (int i = 0; i < friendlyUnits.length; i++) {
            if (friendlyUnits[i].kind > 19) {
                // The table index advances only when a tile was actually written.
                if (!isTileOccupied(fortCells[mapPos + 1], fortCells[mapPos])) {
                    setTile(fortCells[mapPos + 1], fortCells[mapPos], friendlyUnits[i].team, friendlyUnits[i].gridId);
                    mapPos += 2;
                }
            } else {
                if (!isTileOccupied(pairs[placed + 1], pairs[placed])) {
                    setTile(pairs[placed + 1], pairs[placed], friendlyUnits[i].team, friendlyUnits[i].gridId);
                    placed += 2;
                }
            }
        }
        // Place enemy units
        for (int i = 0; i < enemyUnits.length; i++) {
            if (!isTileOccupied(corners[6][index + 1], corners[6][index])) {
                setTile(corners[6][index + 1], corners[6][index], enemyUnits[i].team, enemyUnits[i].gridId);
            }
            // Unlike the friendly loop, the index advances even when the tile was taken.
            index += 2;
        }
    }

    /**
     * The block x 2..4, y 3..5 is always enterable; outside it, only occupied tiles are.
     */
    private boolean canEnter(int x, int y) {
        if (x > 1 && x < 5 && y > 2 && y < 6) {
            return true;
        } else if (hitMap[x][y] > 0) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isTileOccupied(int x, int y) {
        if (hitMap[x][y] > 0) {
            return true;
        } else {
            return false;
        }
    }

    private void setTile(int x, int y, int player, int tileID) {
        hitMap[x][y] = tileID;
        ownerGrid[x][y] = (byte)player;
    }

    public int getTileId(int x, int y) {
        return hitMap[x][y];
    }

    /**
     * Returns the stored owner for an occupied tile, otherwise -1.
     */
    public int getTileTeam(int x, int y) {
        byte playerID = 0;
        if (hitMap[x][y] > 0) {
            playerID = ownerGrid[x][y];
        } else {
            playerID = -1;
        }
        return playerID;
    }

    /**
     * Returns the first slot of the active fleet whose id matches the tile, or -1. activeFleet
     * must be a valid index.
     */
    public int findSlotOf(int x, int y) {
        int slotID = -1;
        for (int i = 0; i < fleets[activeFleet].units.length; i++) {
            if (fleets[activeFleet].units[i] != null) {
                if (hitMap[x][y] == fleets[activeFleet].units[i].gridId) {
                    slotID = i;
                    break;
                }
            }
        }
        return slotID;
    }

    /**
     * Leaves (-1,-1) in cursorMod when no tile holds unitID.
     */
    public void locateTile(int unitID, int cursorMod[]) {
        cursorMod[0] = -1;
        cursorMod[1] = -1;
        for (int x = 0; x < GRID_SIZE; x++) {
            for (int y = 0; y < GRID_SIZE; y++) {
                if (hitMap[x][y] == unitID) {
                    cursorMod[0] = x;
                    cursorMod[1] = y;
                    break;
                }
            }
        }
    }

    /**
     * The unsigned shift makes the value non-negative, so the result lies in [min, max). max must
     * exceed min, or the modulo divides by zero.
     */
    public int randomInt(int min, int max) {
        int genNumber;
        genNumber = (random.nextInt() >>> 1) % (max - min) + min;
        return genNumber;
    }

    private void updateRound() {
        // Runs once per change of credits, because lastBonus is updated first.
        if(tickCount == 0 && !canBuild){
            if(credits != lastBonus){
                lastBonus = credits;
                // Groups are only formed past 12 on aiWarmup and on even credit values.
                if ( aiWarmup > 12 && credits % 2 == 0 ) {
                    launchAiGroups();
                }
                for (int i = 0; i < fleets.length; i++) {
                    fleets[i].tick();
                }
            }
        }
        // tickCount and lastRoundPhase are static, so this notification is shared by all boards.
        if(tickCount != lastRoundPhase){
            lastRoundPhase = tickCount;
            for (int i = 0; i < fleets.length; i++) {
                fleets[i].updateSlots();
            }
        }
    }

    /**
     * Group states: 1 waits one call and becomes 2; 2 and 5 travel; on arrival 2 becomes 3 and 5
     * becomes 6. 3 resolves at the target, 6 rejoins the home fleet, and -1 is free. costs[i]
     * holds current x, current y, target x, target y.
     */
    private void updateGroups() {
        for (int i = 0; i < groupDone.length; i++) {
            if (groups[i][0] != null) {
                if (groupDone[i] == 1) {
                    groupDone[i] = 2;
                } else if (groupDone[i] != 2 && groupDone[i] != 5) {
                    // Arrived at target
                    if (groupDone[i] == 3) {
                        byte groupPlayer = groups[i][0].team;
                        int fleetID = -1;
                        // Find target fleet
                        for (int s = 0; s < fleets.length; s++) {
                            // Strictly inside the fleet's 32-unit cell; the last match wins.
                            if (costs[i][0] > fleets[s].cellX * 32 && costs[i][0] < (fleets[s].cellX + 1) * 32 && costs[i][1] > fleets[s].cellY * 32 && costs[i][1] < (fleets[s].cellY + 1) * 32) {
                                if (fleets[s].team == playerSide) {
                                    // Any target fleet owned by playerSide turns the arrival into a
                                    // battle.
                                    defenseBattle = true;
                                }
                                fleetID = s;
                            }
                        }
                        // Attack fleet
                        if (defenseBattle) {
                            // Reset stuff
                            phase = 8;
                            nextPhase = 31;
                            // Starting fleet
                            activeFleet = (byte) fleetID;
                            battleFleet = (byte) fleetID;
                            // Set cursor BG
                            viewX = (fleets[battleFleet].cellX * 32) - 88;
                            viewY = (fleets[battleFleet].cellY * 32) - 104;
                            cursor.x = (fleets[battleFleet].cellX * 32) + 12;
                            cursor.y = (fleets[battleFleet].cellY * 32) + 12;
                            // Scroll pos
                            scrollX = viewX;
                            scrollY = viewY;
                            returnCursorX = cursor.x;
                            returnCursorY = cursor.y;
                            enemySide = groups[i][0].team;
                            // Who's who
                            currentPlayer = playerSide;
                            // Roles are the reverse of the other battle entries: playerSide is the
                            // ally, the group's owner goes into attackerSide, and bonusLevel is 2.
                            allySide = currentPlayer;
                            attackerSide = enemySide;
                            bonusLevel = 2;
                            // Set slots
                            enteringBattle = true;
                            cursor.mode = -1;
                            // Empty fleet
                            fleets[fleetID].compactUnits();
                            for (int a = 0; a < groups[i].length; a++) {
                                fleets[activeFleet].addUnit(groups[i][a]);
                            }
                            for (int a = 0; a < fleets[activeFleet].units.length; a++) {
                                if (fleets[activeFleet].units[a] != null) {
                                    if (fleets[activeFleet].units[a].kind > 19) {
                                        fleets[activeFleet].units[a].gridId = (byte) (100 + a);
                                        if(fleets[activeFleet].units[a].team == playerSide){
                                            fleets[activeFleet].units[a].phase = 1;
                                        }
                                    } else {
                                        fleets[activeFleet].units[a].gridId = (byte) (a + 1);
                                        fleets[activeFleet].units[a].phase = 0;
                                    }
                                }
                            }
                            // Reset position
                            resetGroup(i);
                        } else if (groupPlayer == fleets[fleetID].team) {
                            // Place units in fleet
                            fleets[fleetID].compactUnits();
                            for (int a = 0; a < groups[i].length; a++) {
                                if (groups[i][a] != null) {
                                    fleets[fleetID].addUnit(groups[i][a]);
                                }
                            }
                            resetGroup(i);
                        } else {
                            int gPower = 0;
                            int fPower = 0;
                            int fleetID2 = 0;
                            // Calc group power
                            for (int a = 0; a < groups[i].length; a++) {
                                if (groups[i][a] != null) {
                                    gPower = gPower + groups[i][a].maxHp;
                                }
                            }
                            // Calc fleet power
                            for (int a = 0; a < fleets.length; a++) {
                                if (costs[i][0] > fleets[a].cellX * 32 && costs[i][0] < (fleets[a].cellX * 32) + 32 && costs[i][1] > fleets[a].cellY * 32 && costs[i][1] < (fleets[a].cellY * 32) + 32) {
                                    int maxUnits = countOccupied(a);
                                    for (int u = 0; u < maxUnits; u++) {
                                        if (fleets[a].units[u] != null) {
                                            fPower = fPower + fleets[a].units[u].maxHp;
                                        }
                                    }
                                    fleetID2 = a;
                                }
                            }
                            // Attack fleet
                            if (gPower + 2500 > fPower) {
                                int freeGroup = -1;
                                // Send units to other friendly fleets
                                for (int j = 0; j < groupDone.length; j++) {
                                    // Takes the first group with state below 1.
                                    if (groupDone[j] < 1 && freeGroup < 0) {
                                        freeGroup = j;
                                    }
                                }
                                if (freeGroup > -1) {
                                    groups[freeGroup] = new Unit[8];
                                    for(int f = 0; f < fleets.length; f++){
                                        // The escape target is the last other fleet with the
                                        // defender's owner.
                                        if(fleets[f].team == fleets[fleetID2].team && fleetID2 != f){
                                            costs[freeGroup][0] = costs[i][2];
                                            costs[freeGroup][1] = costs[i][3];
                                            costs[freeGroup][2] = (fleets[f].cellX * 32) + 10;
                                            costs[freeGroup][3] = (fleets[f].cellY * 32) + 10;
                                            groupDone[freeGroup] = 1;
                                        }
                                    }
                                    if (groupDone[freeGroup] == 1 && fPower > 0) {
                                        int ships = 0;
                                        for (int s = 0; s < fleets[fleetID2].units.length; s++) {
                                            // At most 8 defenders leave, and only units of type
                                            // below 20.
                                            if (ships < groups[freeGroup].length) {
                                                if (fleets[fleetID2].units[s] != null && fleets[fleetID2].units[s].kind < 20) {
                                                    groups[freeGroup][ships] = fleets[fleetID2].units[s];
                                                    ships++;
                                                }
                                            }
                                        }
                                        // With no unit to carry, the reserved group is freed at
                                        // once.
                                        if(ships < 1){
                                            resetGroup(freeGroup);
                                        }
                                    }
                                }
                                // The defenders' slots are emptied before the attackers move in.
                                for (int u = 0; u < fleets[fleetID2].units.length; u++) {
                                    fleets[fleetID2].units[u] = null;
                                }
                                for (int u = 0; u < groups[i].length; u++) {
                                    fleets[fleetID2].addUnit(groups[i][u]);
                                }
                                // The fleet changes hands to the attacking owner.
                                fleets[fleetID2].team = groups[i][0].team;
                                fleets[fleetID2].compactUnits();
                                fleets[fleetID2].spawnReinforcements( 2);
                                decayStats(fleetID2);
                                resetGroup(i);
                            } else {
                                if(groups[i][0] != null){
                                    // Failed groups of owner 2 disband; all others head home.
                                    if(groups[i][0].team == 2){
                                        resetGroup(i);
                                    } else {
                                        sendGroupBack(i);
                                    }
                                }
                            }
                        }
                    } else if (groupDone[i] == 6) {
                        // Merges the group into the fleet whose id matches its first unit's
                        // fleetId.
                        for (int s = 0; s < fleets.length; s++) {
                            if (fleets[s].planetId == groups[i][0].homePlanetId) {
                                for (int a = 0; a < groups[i].length; a++) {
                                    fleets[s].addUnit(groups[i][a]);
                                }
                            }
                        }
                        resetGroup(i);
                    }
                } else {
                    // Update position
                    if (costs[i][0] > costs[i][2]) {
                        costs[i][0]--;
                    } else if (costs[i][0] < costs[i][2]) {
                        costs[i][0]++;
                    }
                    if (costs[i][1] > costs[i][3]) {
                        costs[i][1]--;
                    } else if (costs[i][1] < costs[i][3]) {
                        costs[i][1]++;
                    }
                    // Arrival
                    if (costs[i][0] == costs[i][2] && costs[i][1] == costs[i][3]) {
                        // A returning group (5) ends in 6 to rejoin home; any other arrival ends
                        // in 3.
                        if (groupDone[i] == 5) {
                            groupDone[i] = 6;
                        } else {
                            groupDone[i] = 3;
                        }
                    }
                }
            }
        }
    }

    /**
     * Frees a slot: an empty 8-unit group, state -1, zeroed coordinates.
     */
    private void resetGroup(int groupID) {
        groups[groupID] = new Unit[8];
        groupDone[groupID] = -1;
        costs[groupID] = new int[4];
    }

    /**
     * Sends the group from its last target to its home fleet, for example (138, 42) for col 4, row
     * 1. It only does so when that fleet still has the group's owner; otherwise the group is
     * freed.
     */
    private void sendGroupBack(int groupID) {
        boolean ret = false;
        for ( int f = 0; f < fleets.length; f++ ) {
            if (groups[groupID][0] != null && fleets[f].planetId == groups[groupID][0].homePlanetId && fleets[f].team == groups[groupID][0].team) {
                costs[groupID][0] = costs[groupID][2];
                costs[groupID][1] = costs[groupID][3];
                costs[groupID][2] = (fleets[f].cellX * 32) + 10;
                costs[groupID][3] = (fleets[f].cellY * 32) + 10;
                groupDone[groupID] = 5;
                ret = true;
            }
        }
        if ( !ret ) {
            resetGroup( groupID );
        }
    }



    /* 设置项，settings[0] == 1 表示音效开启 */
    byte resultCode;
    /* 玩家阵营 */
    int stepValue;
    boolean pauseFlag;
    boolean clearPending = false;
    boolean menuFlag;
    boolean running;
    static final String[] shipTypeNames = {"\u6218\u8230", "\u6bcd\u8230", "\u6218+\u6bcd"};
    static final String[] dockActionNames = {"\u5efa\u9020", "\u4fee\u7406", "\u6b66\u88c5", "\u9500\u6bc1"};
    /**
     * Matches the length of fleets; index 20 is the slot that spawnPreset fills.
     */
    /* 过场动画帧（0..3） */
    /* 滚动 X */
    /* 滚动 Y */
    /* 当前阶段 */
    /* 过场结束后要切换到的阶段（-1=无） */
    boolean cancelPending = false;
    int showScroll = 0;
    /* 地图遮罩逻辑宽 */
    /* 地图遮罩逻辑高 */
    /* 过场动画节拍计数 */
    byte guardIndex = 0;
    /* 出击编组 */
    /* 各编组是否已出击 */
    /* 各编组的路线：{起X, 起Y, 终X, 终Y} */
    /* 离开阶段 70 时光标恢复到的位置 */
    /* 交战中的舰队编号 */
    /* 下一个交战舰队编号 */
    /**
     * These three 8x8 grids are indexed [row][col], with the row taken from the cell's y.
     * resetTurnState puts ownerGrid back to -1 and the other two back to 0.
     */
    /* 累计暂停时间 */
    /* 上次记录时间戳 */

    /** 敌方舰队向目标派出编组 */
    private void launchAiGroups() {
        int orderCount = 0;
        // Only orders[0] is ever filled, because the orderCount < 1 check caps each call at one
        // order.
        int[][] orders = new int[4][3];
        // Any exception silently ends the whole pass. Units already moved into a group stay
        // removed from their fleet.
        try {
            for (int fleetIdx = 0; fleetIdx < fleets.length; fleetIdx++) {
                if (fleets[fleetIdx].team != playerSide && orderCount < 1 && fleets[fleetIdx].planetId < 21
                        && chooseAction(fleetIdx, orders[orderCount], playerSide)) {
                    /* 按等级换算出击数量 */
                    if (orders[orderCount][1] == 1) {
                        orders[orderCount][1] = randomInt(3, 5);
                    } else if (orders[orderCount][1] == 2) {
                        orders[orderCount][1] = randomInt(4, 7);
                    } else if (orders[orderCount][1] == 3) {
                        orders[orderCount][1] = randomInt(6, 8);
                    } else if (orders[orderCount][1] == 4) {
                        orders[orderCount][1] = 8;
                    }
                    // Fleets of rank 0 or 1 may send the full order. Higher ranks must keep at
                    // least two units after it.
                    if (fleets[fleetIdx].rank <= 1 || fleets[fleetIdx].totalCount() - orders[orderCount][1] >= 2) {
                        int launched = 0;
                        int spare = 0;
                        for (int groupIdx = 0; groupIdx < groups.length; groupIdx++) {
                            // The launched flag limits this to the first free group slot, so one
                            // order fills at most one group.
                            if (groupDone[groupIdx] < 1 && orders[orderCount][1] > 0 && launched == 0) {
                                launched = 1;
                                fleets[fleetIdx].compactUnits();
                                int available = 0;
                                // Counts units of kind below 20 after compact, whatever their
                                // owner.
                                for (int unitIdx = 0; unitIdx < fleets[fleetIdx].units.length; unitIdx++) {
                                    if (fleets[fleetIdx].units[unitIdx] != null && fleets[fleetIdx].units[unitIdx].kind < 20) {
                                        available++;
                                    }
                                }
                                if (available > 1) {
                                    // Never empties the fleet: with 4 available units and 5
                                    // ordered, 3 are sent.
                                    if (available <= orders[orderCount][1]) {
                                        orders[orderCount][1] = available - 1;
                                    }
                                    // An order below two units launches nothing. The slot is still
                                    // passed over for this call, and orderCount still advances.
                                    if (orders[orderCount][1] >= 2) {
                                        // Sized to the order. If fewer units pass the owner check,
                                        // the entries from taken onward stay null.
                                        groups[groupIdx] = new Unit[orders[orderCount][1]];
                                        int taken = 0;
                                        for (int unitIdx = 0; unitIdx < fleets[fleetIdx].units.length; unitIdx++) {
                                            if (fleets[fleetIdx].units[unitIdx] != null && fleets[fleetIdx].units[unitIdx].kind < 20
                                                    && fleets[fleetIdx].units[unitIdx].team == fleets[fleetIdx].team
                                                    && taken < orders[orderCount][1]) {
                                                groups[groupIdx][taken] = fleets[fleetIdx].units[unitIdx];
                                                taken++;
                                                fleets[fleetIdx].units[unitIdx] = null;
                                            }
                                        }
                                        // Route ends are in pixels at 32 per grid cell, and the
                                        // target point sits 10 pixels into its cell. For example,
                                        // gridX 3 starts at 96 and a target at gridX 5 ends at
                                        // 170.
                                        costs[groupIdx][0] = fleets[fleetIdx].cellX * 32;
                                        costs[groupIdx][1] = fleets[fleetIdx].cellY * 32;
                                        for (int targetIdx = 0; targetIdx < fleets.length; targetIdx++) {
                                            if (orders[orderCount][2] == targetIdx) {
                                                costs[groupIdx][2] = fleets[targetIdx].cellX * 32 + 10;
                                                costs[groupIdx][3] = fleets[targetIdx].cellY * 32 + 10;
                                            }
                                        }
                                        groupDone[groupIdx] = 1;
                                    }
                                }
                            }
                        }
                        // Counted as soon as the rank check passes, even when no group was formed.
                        orderCount++;
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * 游戏主循环单步，返回结果码。
     *
     * <p>synchronized 保证绘制线程不会读到半更新的状态。</p>
     */
    public synchronized byte tick() {
        running = true;
        frameCount++;
        processInput();
        // Fleet, group and round updates run only outside combat, in phases 0 and 1, and not once
        // startTimer has set autoMode.
        if (!inBattle && (phase == 0 || phase == 1) && !autoMode) {
            updateMoves();
            updateGroups();
            updateRound();
        }
        beginTurn();
        runPhase();
        cursor.animate();
        if (!inBattle) {
            scrollToCursor();
        }
        // Transition: dayPhase climbs from 0 to 3, then falls from 3 back to 0 once nextPhase
        // names the next phase. It steps only on even animTick values, so once every other frame.
        if (confirmed && !enteringBattle) {
            // animTick wraps to 0 after passing 100, which keeps it within byte range.
            if (animTick++ > 100) {
                animTick = 0;
            }
            if (animTick % 2 == 0) {
                /* 切过场动画 */
                if (dayPhase == 3 && nextPhase > -1) {
                    isReady = true;
                    isWaiting = false;
                } else if (dayPhase == 0 && nextPhase < 0) {
                    isWaiting = true;
                    isReady = false;
                }

                if (isWaiting) {
                    dayPhase++;
                } else {
                    dayPhase--;
                }
                // Climbing past 3 ends the transition and restores the cursor's mode from
                // its type.
                if (isWaiting && dayPhase > 3) {
                    dayPhase = 3;
                    confirmed = false;
                    isWaiting = false;
                    isReady = false;
                    cursor.mode = cursor.returnMode;
                }
                // Falling below 0 applies the pending phase and resets nextPhase to -1.
                if (isReady && dayPhase < 0) {
                    dayPhase = 0;
                    // This check comes before phase is overwritten, so it still sees the phase
                    // being left.
                    if (phase == 70) {
                        cursor.x = cursorCell[0];
                        cursor.y = cursorCell[1];
                    }
                    phase = nextPhase;
                    nextPhase = -1;
                    // Entering phase 0 stores the player's fleet count and total unit count in the
                    // static lives and musicLevel, and shows both in infoTexts.
                    if (phase == 0) {
                        int count = 0;
                        int total = 0;
                        for (int fi = 0; fi < maxFleets; fi++) {
                            if (fleets[fi].team == playerSide) {
                                count++;
                                total += fleets[fi].totalCount();
                            }
                        }
                        lives = (byte) count;
                        musicLevel = (byte) total;
                        infoTexts = new String[2];
                        infoTexts[0] = String.valueOf(lives);
                        infoTexts[1] = String.valueOf(musicLevel);
                    } else if (phase == 1) {
                        // Fleet indices 20 and above get pendingTarget 0.
                        if (activeFleet < 20) {
                            pendingTarget = detailCount;
                        } else {
                            pendingTarget = 0;
                        }
                        attackMode = detailType;
                        loadDetails(1);
                    }
                }
            }
        }
        advanceAction();
        spawnUnits();
        // Runs after spawnUnits, so the reinforcement flag it raises is acted on in the next tick.
        checkDefeat();
        removeForeign();
        running = false;
        return resultCode;
    }

    /** 统计驻守部队数 */
    private int countGuardingUnits() {
        int count = 0;
        for (int idx = 0; idx < buildings.length; idx++) {
            if (buildings[idx] != null) {
                count++;
            }
        }
        return count;
    }

    /** 清空驻守部队 */
    private void clearSlots() {
        for (int idx = 0; idx < buildings.length; idx++) {
            buildings[idx] = null;
        }
    }

    public void beginTurn() {
        if (!inBattle) {
            loadDetails(100);
        }
    }

    /** 推进进入交战（120）、胜利（115）与失守（110）的过场 */
    private void advanceAction() {
        /* 进入交战 */
        if (phase == 120 && enteringBattle) {
            // counter counts frames. After 18 frames of phase 120, combat phase 35 starts in the
            // same frame.
            counter++;
            if (counter >= 18) {
                counter = 0;
                nextPhase = 35;
            }
            if (nextPhase == 35) {
                phase = 35;
                inBattle = true;
                firstRun = true;

                enteringBattle = false;
                // savedCursor keeps the map position while the cursor switches to combat mode at
                // 66,66.
                savedCursor[0] = cursor.x;
                savedCursor[1] = cursor.y;
                cursor.returnMode = 11;
                cursor.mode = 11;
                cursor.x = 66;
                cursor.y = 66;
                viewX = 0;
                viewY = 0;
                activeFleet = battleFleet;

                int fuelUnits = 0;
                int allyUnits = 0;
                for (int unitIdx = 0; unitIdx < fleets[activeFleet].units.length; unitIdx++) {
                    if (fleets[activeFleet].units[unitIdx] != null) {
                        // Units owned by attackerSide or allySide are reset: kind above 19 gets status 1,
                        // others get 0, and all are deselected. Units of other owners are left as
                        // they are.
                        if (fleets[activeFleet].units[unitIdx].team == attackerSide) {
                            if (fleets[activeFleet].units[unitIdx].kind > 19) {
                                fleets[activeFleet].units[unitIdx].phase = 1;
                            } else {
                                fleets[activeFleet].units[unitIdx].phase = 0;
                            }
                            fleets[activeFleet].units[unitIdx].done = false;
                            fuelUnits = fuelUnits + 1;
                        } else if (fleets[activeFleet].units[unitIdx].team == allySide) {
                            if (fleets[activeFleet].units[unitIdx].kind > 19) {
                                fleets[activeFleet].units[unitIdx].phase = 1;
                            } else {
                                fleets[activeFleet].units[unitIdx].phase = 0;
                            }
                            fleets[activeFleet].units[unitIdx].done = false;
                            allyUnits = allyUnits + 1;
                        }
                    }
                }

                battleTurn = 0;
                attackState = 0;
                int occupied = countOccupied(activeFleet);

                placeUnits(fleets[activeFleet].units, occupied, allySide, attackerSide);

                if (settings[0] == 1) {
                    board.playTrack(GameCanvas.SOUND_STAGE2);
                }
            }
        }

        /* 玩家方全灭：舰队归敌方 */
        if (phase == 115 && nextPhase != 0) {
            message = optionTable[9][2];
            counter++;
            if (counter >= 18) {
                counter = 0;
                int survivors;

                survivors = 0;
                // Clamps the view to the 576x640 map. With viewWidth 240 and scrollX 400, scrollX
                // becomes 336.
                if (scrollX < 0) {
                    scrollX = 0;
                }
                if (scrollX + viewWidth > MAP_PIXEL_WIDTH) {
                    scrollX = MAP_PIXEL_WIDTH - viewWidth;
                }
                if (scrollY < 0) {
                    scrollY = 0;
                }
                if (scrollY + viewHeight > MAP_PIXEL_HEIGHT) {
                    scrollY = MAP_PIXEL_HEIGHT - viewHeight;
                }
                viewX = scrollX;
                viewY = scrollY;
                cursor.x = returnCursorX;
                cursor.y = returnCursorY;

                nextPhase = 0;
                confirmed = true;
                animTick = 0;
                // isReady with nextPhase 0 makes tick count dayPhase down and then switch to phase
                // 0.
                isReady = true;
                placePopup(0, 0, 0);

                if (fleets[activeFleet].team == playerSide) {
                    fleets[activeFleet].team = enemySide;
                }
                for (int unitIdx = 0; unitIdx < fleets[activeFleet].units.length; unitIdx++) {
                    if (fleets[activeFleet].units[unitIdx] != null) {
                        fleets[activeFleet].units[unitIdx].team = enemySide;
                        fleets[activeFleet].units[unitIdx].homePlanetId =
                                fleets[activeFleet].planetId;

                        // Only units of kind above 19 count as survivors. With none, the fleet
                        // gets status 2.
                        if (fleets[activeFleet].units[unitIdx].kind > 19) {
                            survivors++;
                        }
                    }
                }

                fleets[activeFleet].compactUnits();
                if (survivors < 1) {
                    fleets[activeFleet].spawnReinforcements(2);
                }
                resetTurnState();
                inBattle = false;

                decayStats(activeFleet);
                if (settings[0] == 1) {
                    board.playTrack(GameCanvas.SOUND_STAGE1);
                }
            }
        }

        /* 敌方全灭：舰队归玩家 */
        if (phase == 110 && nextPhase != 0) {
            message = optionTable[9][3];
            counter++;
            if (counter >= 18) {
                counter = 0;
                int survivors;

                survivors = 0;
                int ownCount = 0;
                // Counted before this fleet changes side, so the fleet just taken is excluded. The
                // return transition starts only if the player already held another fleet.
                for (int idx = 0; idx < fleets.length; idx++) {
                    if (fleets[idx].team == playerSide) {
                        ownCount += 1;
                    }
                }
                if (ownCount > 0) {
                    if (scrollX < 0) {
                        scrollX = 0;
                    }
                    if (scrollX + viewWidth > MAP_PIXEL_WIDTH) {
                        scrollX = MAP_PIXEL_WIDTH - viewWidth;
                    }
                    if (scrollY < 0) {
                        scrollY = 0;
                    }
                    if (scrollY + viewHeight > MAP_PIXEL_HEIGHT) {
                        scrollY = MAP_PIXEL_HEIGHT - viewHeight;
                    }
                    viewX = scrollX;
                    viewY = scrollY;
                    cursor.x = returnCursorX;
                    cursor.y = returnCursorY;

                    nextPhase = 0;
                    confirmed = true;
                    animTick = 0;
                    isReady = true;
                    placePopup(0, 0, 0);
                }

                fleets[activeFleet].team = playerSide;
                for (int idx = 0; idx < fleets[activeFleet].units.length; idx++) {
                    if (fleets[activeFleet].units[idx] != null) {
                        fleets[activeFleet].units[idx].team = playerSide;
                        fleets[activeFleet].units[idx].homePlanetId = fleets[activeFleet].planetId;

                        if (fleets[activeFleet].units[idx].kind > 19) {
                            survivors += 1;
                        }
                    }
                }

                fleets[activeFleet].compactUnits();

                if (survivors < 1) {
                    fleets[activeFleet].spawnReinforcements(2);
                }

                resetTurnState();
                inBattle = false;

                decayStats(activeFleet);
                if (settings[0] == 1) {
                    board.playTrack(GameCanvas.SOUND_STAGE1);
                }
            }
        }
    }

    /** 交战后各项数值衰减一成 */
    private void decayStats(int fleetIdx) {
        // Integer division removes a tenth, rounded toward zero: 57 becomes 52, and values 0 to 9
        // stay unchanged. A negative value moves toward zero (-15 becomes -14) and is then clamped
        // to 0.
        fleets[fleetIdx].mobility -= fleets[fleetIdx].mobility / 10;
        fleets[fleetIdx].defense -= fleets[fleetIdx].defense / 10;
        fleets[fleetIdx].strength -= fleets[fleetIdx].strength / 10;
        fleets[fleetIdx].funds -= fleets[fleetIdx].funds / 10;
        if (fleets[fleetIdx].mobility < 0) {
            fleets[fleetIdx].mobility = 0;
        }
        if (fleets[fleetIdx].defense < 0) {
            fleets[fleetIdx].defense = 0;
        }
        if (fleets[fleetIdx].strength < 0) {
            fleets[fleetIdx].strength = 0;
        }
        if (fleets[fleetIdx].funds < 0) {
            fleets[fleetIdx].funds = 0;
        }
    }

    /** 移除不属于玩家阵营的部队 */
    private void removeForeign() {
        // One-shot: the sweep happens only in combat phase 35, and clearPending is cleared
        // afterwards.
        if (clearPending && phase == 35) {
            for (int idx = 0; idx < fleets[activeFleet].units.length; idx++) {
                if (fleets[activeFleet].units[idx] != null &&
                        fleets[activeFleet].units[idx].team != playerSide) {
                    fleets[activeFleet].units[idx] = null;
                }
            }
            clearPending = false;
        }
    }

    private void runPhase() {
        if (inBattle) {
            resolveAttack();
            processNextMove();
            updateTurnState();
        }
    }

    /** 交战中检查双方剩余部队，决定胜负 */
    private void resolveAttack() {
        // Runs only while the board reports both charMode and charIndex as -1.
        if (phase == 35 && phase != 115
                && phase != 110
                && board.animMode == -1 && board.animFrame == -1) {
            int ownCount = 0;
            int enemyCount = 0;
            int spare = 0;

            // Only cells with a positive hitMap value are counted, and only for the owners
            // playerSide and enemySide.
            for (int row = 0; row < hitMap.length; row++) {
                for (int col = 0; col < hitMap[row].length; col++) {
                    if (hitMap[row][col] > 0) {
                        int slot = findSlotOf(row, col);
                        if (slot > -1 && fleets[activeFleet].units[slot] != null) {
                            if (fleets[activeFleet].units[slot].team == playerSide) {
                                ownCount += 1;
                            } else if (fleets[activeFleet].units[slot].team == enemySide) {
                                enemyCount += 1;
                            }
                        }
                    }
                }
            }

            // Checked first, so when both sides are empty the result is the loss phase 115.
            if (ownCount < 1) {
                attackState = 0;
                phase = 115;
                // Setting nextPhase to -1 lets the != 0 guard in advanceAction pass.
                nextPhase = -1;
                inBattle = true;
                counter = 0;

                if (enemyCount > 0) {
                    for (int idx = 0; idx < fleets[activeFleet].units.length; idx++) {
                        if (fleets[activeFleet].units[idx] != null) {
                            fleets[activeFleet].units[idx].done = false;
                            fleets[activeFleet].units[idx].phase = 2;
                        }
                    }
                }
            } else if (enemyCount < 1) {
                attackState = 0;
                phase = 110;
                inBattle = true;
                nextPhase = -1;
                counter = 0;

                if (ownCount > 0) {
                    for (int idx = 0; idx < fleets[activeFleet].units.length; idx++) {
                        if (fleets[activeFleet].units[idx] != null) {
                            fleets[activeFleet].units[idx].done = false;
                            fleets[activeFleet].units[idx].phase = 2;
                        }
                    }
                }
            }
        }
    }

    /** 重置交战状态 */
    private void resetTurnState() {
        // -1 marks that no slot, unit or side is selected.
        battleTurn = 0;
        attackerSlot = -1;
        attackUnit = -1;
        allySide = -1;
        attackerSide = -1;
        clickPending = false;
        infoVisible = false;
        defenseBattle = false;

        attackDone = false;
        targetPos = new int[2];
        moveCursor = new int[2];

        extraIndex = null;
        anchorSlot = -1;
        activeUnit = -1;

        hoverSlot = -1;
        arrowPos = new int[2];
        menuVariant = 0;
        fleetFull = false;
        attackState = 0;
        bonusIndex = 0;
        completedTurns = 0;

        for (int col = 0; col < GRID_SIZE; col++) {
            for (int row = 0; row < GRID_SIZE; row++) {
                rangeGrid[row][col] = 0;
                hitMap[row][col] = 0;
                ownerGrid[row][col] = -1;
            }
        }

        System.gc();
    }

    /**
     * 取光标下敌方部队的最大耐久与按 18 格换算的当前耐久。
     */
    public boolean findTarget(int[] target) {
        int[] cell = new int[2];
        int spare = 0;

        toGridCell(cursor.x, cursor.y, cell);

        if (hitMap[cell[1]][cell[0]] > 0 && ownerGrid[cell[1]][cell[0]] != playerSide) {
            // Only cells whose rangeGrid value is 2 report a target.
            if (rangeGrid[cell[1]][cell[0]] == 2) {
                int slot = findSlotOf(cell[1], cell[0]);
                target[0] = unitStats[fleets[activeFleet].units[slot].kind][1];
                target[1] = fleets[activeFleet].units[slot].hp;
                // Scales current health to an 18-step bar using integer division: 50 out of a
                // maximum of 200 gives 4.
                target[1] = target[1] * 18 / target[0];
                return true;
            }
        }
        return false;
    }

    /** 按玩家舰队数判定失败（5）或胜利（2） */
    private void checkDefeat() {
        // The outcome depends on how many of the 21 fleets the player holds. None gives 5, exactly
        // 20 raises the reinforcement flag, and all 21 gives 2. Both end states call startTimer,
        // which sets autoMode and so halts the update step in tick.
        int ownCount = 0;
        for (int idx = 0; idx < fleets.length; idx++) {
            if (fleets[idx].team == playerSide) {
                ownCount += 1;
            }
        }
        if (ownCount < 1) {
            resultCode = 5;
            cursor.mode = -1;
            clearSlots();
            guardIndex = -1;
            bonuses = new int[2];
            currentPos = new int[2];
            sortieState = 0;

            startTimer();
        }

        if (ownCount == 20) {
            /* 只剩最后一支敌舰队时触发援军 */
            soundOn = true;
        } else if (ownCount > 20) {
            resultCode = 2;
            cursor.mode = -1;
            clearSlots();
            guardIndex = -1;
            bonuses = new int[2];
            currentPos = new int[2];
            sortieState = 0;

            startTimer();
        }
    }

    /** 暂停并记录时间戳 */
    public void startTimer() {
        // autoMode is static, so the pause is shared by every board.
        autoMode = true;
        lastTime = System.currentTimeMillis();
    }

    /** 恢复并累计暂停时长 */
    public void stopTimer() {
        autoMode = false;
        // Meant to follow startTimer. Each call adds the time since lastTime to elapsedMs.
        elapsedMs += System.currentTimeMillis() - lastTime;
    }

    /** 为 20 号舰队生成一次援军 */
    private void spawnUnits() {
        // Fires at most once, because firstFrame and attackTimer are both changed here. fleets[20]
        // is switched to side 2 before its units are added.
        if (soundOn && firstFrame && attackTimer == 0) {
            fleets[20].team = 2;
            spawnPreset();
            soundOn = false;
            firstFrame = false;
            attackTimer = 1;
        }
    }

    /** 援军的预置编成 */
    private void spawnPreset() {
        // Adds 17 units in total to fleets[20].
        for (int spawn = 0; spawn < 9; spawn++) {
            fleets[20].placeUnit(this, 2, 21, 0);
        }

        fleets[20].placeUnit(this, 2, 15, 0);
        fleets[20].placeUnit(this, 2, 14, 0);
        fleets[20].placeUnit(this, 2, 14, 0);
        fleets[20].placeUnit(this, 2, 4, 0);
        fleets[20].placeUnit(this, 2, 4, 0);
        fleets[20].placeUnit(this, 2, 9, 0);
        fleets[20].placeUnit(this, 2, 9, 0);
        fleets[20].placeUnit(this, 2, 19, 0);
    }

    private void cleanup() {}

}
