class BattleBoard {

  String message = "";
  int counter = 0;
  
  GameCanvas board;
  Sprite cursor;

  byte[] flags            = new byte[4];
  
  boolean firstOption  = true;
  boolean musicOn  = true;
  boolean thirdOption   = true;
  boolean autoSave = true;
  
  byte mode;
  byte difficulty;
  byte caseType;
  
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

  /**
   * Four rows of 21 pairs each, the same count as labelList has entries. In every pair the first
   * value is lower than the second.
   */
  static final byte[][][] pathTable = {
     {{6, 15}, {1, 3}, {1, 3}, {0, 4}, {0, 3}, {6, 10}, {1, 3}, {2, 5}, {1, 3}, {1, 4}, {1, 4}, {0, 3}, {3, 4}, {1, 3}, {7, 13}, {1, 3}, {2, 4}, {1, 4}, {1, 3}, {3, 4}, {0, 9}},
     {{4, 12}, {1, 8}, {1, 7}, {1, 10}, {2, 8}, {4, 10}, {1, 7}, {2, 8}, {1, 10}, {2, 10}, {0, 9}, {2, 10}, {0, 7}, {2, 9}, {5, 13}, {0, 10}, {1, 7}, {2, 7}, {0, 8}, {1, 7}, {0, 7}}, 
     {{4, 12}, {2, 8}, {1, 7}, {3, 10}, {2, 8}, {5, 10}, {0, 7}, {0, 8}, {1, 10}, {4, 10}, {0, 9}, {2, 10}, {0, 7}, {1, 9}, {5, 13}, {0, 10}, {1, 7}, {0, 7}, {0, 8}, {0, 7}, {0, 7}},
     {{5, 12}, {1, 8}, {2, 7}, {1, 8}, {3, 9}, {5, 10}, {1, 7}, {2, 8}, {0, 7}, {2, 8}, {4, 9}, {3, 8}, {0, 9}, {1, 8}, {7, 12}, {5, 10}, {3, 9}, {2, 7}, {3, 8}, {1, 9}, {0, 8}}
  };
  /**
   * Every row holds 17 values, and the rows differ only in columns 1 to 4, 10 and 12. The value
   * 176 is outside the byte range, which is why this table is short.
   */
  static final short[][] shipStats = {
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
  static final short[] shapeData = {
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
   * shapeData, but the tables are not linked, so changing one leaves the other unchanged.
   */
  static final short[][][] cellData = {
     {{0, 0, 29, 25}, {29, 0, 8, 25}, {37, 0, 32, 18}, {51, 18, 20, 7}, {104, 59, 3, 4}, {0, 51, 26, 23}},
     {{71, 0, 29, 25}, {100, 0, 8, 25}, {108, 0, 32, 18}, {122, 18, 20, 7}, {112, 59, 3, 4}, {52, 51, 26, 23}}, 
     {{0, 25, 29, 25}, {29, 25, 8, 25}, {37, 25, 32, 18}, {51, 43, 20, 8}, {108, 59, 3, 4}, {26, 51, 26, 23}},
     {{71, 25, 29, 25}, {100, 25, 8, 25}, {108, 25, 32, 18}, {122, 43, 20, 8}, {116, 59, 3, 4}, {78, 51, 26, 23}}
  };
  static final short[][] panelRects = {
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
  static final short[][] smallRects = {{0, 0, 24, 19}, {24, 0, 18, 14}, {25, 14, 13, 11}};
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
  byte[] buildCosts = {3, 4, 4, 4, 2, 4, 4, 3, 3, 3, 4, 5, 3, 5, 2, 3, 2, 5};
  /**
   * Holds 50 values, read as 25 pairs. Unlike the static tables, this array and buildCosts belong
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

}
