import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

// Game canvas: draws the planet, unit and fleet panels and switches between states,
// loading and freeing the images that each state needs.
class GameCanvas extends Canvas implements Runnable, PlayerListener, CommandListener {
    GameState game;
    boolean menuImagesLoaded;
    Image imageBtnOn;
    Image imageBtnOff;
    int factionSel = 0;
    int scrollOffset = 0;
    Image logoSmall;
    Image logo;
    Image backgroundImage2;
    Image effectImage;
    Image[] frameImages = new Image[4];
    Image bgImageA;
    Image digitImage;
    Image iconImage;
    Image arrowImage;
    Image imageE;
    Image buttonSheet;
    Image buttonImage;
    Image backgroundImage;
    Image cImage;
    Image bannerImage;
    Image imageK;
    Image imageL;
    Image imageM;
    Image imageN;
    String saveKey = "500";
    byte state;
    int stateTimer;
    /**
     * Font.getFont(0, 1, 8) is the system face, bold, small size.
     */
    public static final Font FONT_SMALL_BOLD = Font.getFont(0, 1, 8);
    static final int FRAME_TYPES = 2;
    String[] textRows;
    int extraValue;
    int[][] valueTable;

    private void drawPlanetPanel(Graphics graphics, int planet, String text, String[][] infoRows, int highlight, boolean isSelected, int spare, short[] planetData) {
        int spare2 = 0;
        int spare3 = 0;
        int spare4 = 0;
        int spare5 = 0;
        int spare6 = 0;
        // spare7 is one-based, so unitFrames row spare7 - 1 is planetData[0]. Types below 11 come
        // from imageL. Types 15, 16, 21 and 22 combine two frames, and the rest come from imageM.
        int spare7 = planetData[0] + 1;
        short planetMetal = planetData[1];
        short planetOil = planetData[2];
        short planetMoves = planetData[3];
        short planetMorts = planetData[4];
        short planetCapturedMorts = planetData[11];
        short planetMortsMax = planetData[5];
        short planetCapturedMortsMax = planetData[6];
        short planetOffence = planetData[7];
        short planetShield = planetData[8];
        short planetShoot = planetData[9];
        short planetGold = planetData[10];
        // Face, style and size of 0 give the plain, medium system font.
        graphics.setFont(Font.getFont(0, 0, 0));
        graphics.setColor(0);
        fillScaledRect(graphics, 0, 0, 178, 208);
        Image tmp = backgroundImage2;
        // Columns 9 to 12 of the planetFrames row are the source x, y, width and height.
        short subX = GameState.planetFrames[planetData[12]][9];
        short subY = GameState.planetFrames[planetData[12]][10];
        short subW = GameState.planetFrames[planetData[12]][11];
        drawScaledRegion(graphics, tmp, subX, subY, subW, GameState.planetFrames[planetData[12]][12], 0, 8, 2, 0);
        graphics.setColor(0xFFFFFFFF);
        drawScaledString(graphics, text, 31, 0, 0);
        drawSmallNumber(graphics, 110, 2, planetMorts);
        drawSymbol(graphics, "/", 146, 2);  // 分割線
        drawSmallNumber(graphics, 152, 2, planetMoves);
        drawProgressBar(graphics, planetMoves, planetMorts, 96, 17);
        // Most of the upper block adds translateY, shifting it down 5 pixels. The column headings
        // and table rows use fixed y values.
        int translateY = 5;
        tmp = imageE;
        short subX1 = GameState.uiFrames[16];
        short subY1 = GameState.uiFrames[17];
        short subW1 = GameState.uiFrames[18];
        // uiFrames holds four shorts per frame: x, y, width and height. Entries 16 to 19 are one
        // frame and 24 to 27 another.
        drawScaledRegion(graphics, tmp, subX1, subY1, subW1, GameState.uiFrames[19], 0, 0, 22 + translateY, 0);
        tmp = imageE;
        subX1 = GameState.uiFrames[16];
        subY1 = GameState.uiFrames[17];
        subW1 = GameState.uiFrames[18];
        drawScaledRegion(graphics, tmp, subX1, subY1, subW1, GameState.uiFrames[19], 0, 20, 22 + translateY, 0);
        for (int divX = 0; divX < 5; divX++) {
            // Five divider tiles are laid side by side from x 49, each one tile width apart.
            int divX2 = 49 + divX * GameState.uiFrames[26];
            tmp = imageE;
            subX1 = GameState.uiFrames[24];
            subY1 = GameState.uiFrames[25];
            subW1 = GameState.uiFrames[26];
            drawScaledRegion(graphics, tmp, subX1, subY1, subW1, GameState.uiFrames[27], 0, divX2, 22 + translateY, 0);
        }
        graphics.setColor(13421619);
        fillScaledRect(graphics, 0, 47 + translateY, 43, 52);
        for (int divX = 0; divX < 5; divX++) {
            int divX2 = divX * GameState.uiFrames[26];
            tmp = imageE;
            subX1 = GameState.uiFrames[24];
            subY1 = GameState.uiFrames[25];
            subW1 = GameState.uiFrames[26];
            drawScaledRegion(graphics, tmp, subX1, subY1, subW1, GameState.uiFrames[27], 3, divX2, 99 + translateY, 0);
        }
        tmp = imageE;
        subX1 = GameState.uiFrames[16];
        subY1 = GameState.uiFrames[17];
        subW1 = GameState.uiFrames[18];
        // An x of 176 minus the frame width right-aligns this piece on the 176-pixel edge.
        drawScaledRegion(graphics, tmp, subX1, subY1, subW1, GameState.uiFrames[19], 3, 176 - GameState.uiFrames[18], 92 + translateY, 0);
        tmp = imageE;
        subX1 = GameState.uiFrames[16];
        subY1 = GameState.uiFrames[17];
        subW1 = GameState.uiFrames[18];
        drawScaledRegion(graphics, tmp, subX1, subY1, subW1, GameState.uiFrames[19], 3, 125, 92 + translateY, 0);
        if (spare7 < 11) {
            tmp = imageL;
            subX1 = GameState.unitFrames[spare7 - 1][0];
            subY1 = GameState.unitFrames[spare7 - 1][1];
            subW1 = GameState.unitFrames[spare7 - 1][2];
            // y = 67 - height / 2 + translateY centres the unit on y 72, so a 40-pixel frame
            // starts at 52.
            drawScaledRegion(graphics, tmp, subX1, subY1, subW1, GameState.unitFrames[spare7 - 1][3], 0, 115, 67 - GameState.unitFrames[spare7 - 1][3] / 2 + translateY, Graphics.HCENTER | Graphics.TOP);
        } else if (spare7 != 15 && spare7 != 16 && spare7 != 21 && spare7 != 22) {
            tmp = imageM;
            subX1 = GameState.unitFrames[spare7 - 1][0];
            subY1 = GameState.unitFrames[spare7 - 1][1];
            subW1 = GameState.unitFrames[spare7 - 1][2];
            drawScaledRegion(graphics, tmp, subX1, subY1, subW1, GameState.unitFrames[spare7 - 1][3], 2, 115, 67 - GameState.unitFrames[spare7 - 1][3] / 2 + translateY, Graphics.HCENTER | Graphics.TOP);
        } else if (spare7 == 15) {
            tmp = imageM;
            subX1 = GameState.unitFrames[21][0];
            subY1 = GameState.unitFrames[21][1];
            subW1 = GameState.unitFrames[21][2];
            // Type 15 draws frame 21 centred on x 120, then its own frame to the left at 120 - own
            // width - frame 21 width / 2, 3 pixels lower. Type 16 does the same but 10 pixels
            // lower.
            drawScaledRegion(graphics, tmp, subX1, subY1, subW1, GameState.unitFrames[21][3], 2, 120, 67 - GameState.unitFrames[spare7 - 1][3] / 2 + translateY, Graphics.HCENTER | Graphics.TOP);
            tmp = imageM;
            subX1 = GameState.unitFrames[spare7 - 1][0];
            subY1 = GameState.unitFrames[spare7 - 1][1];
            subW1 = GameState.unitFrames[spare7 - 1][2];
            drawScaledRegion(graphics, tmp, subX1, subY1, subW1, GameState.unitFrames[spare7 - 1][3], 2, 120 - GameState.unitFrames[spare7 - 1][2] - GameState.unitFrames[21][2] / 2, 67 - GameState.unitFrames[spare7 - 1][3] / 2 + 3 + translateY, 0);
        } else if (spare7 == 16) {
            tmp = imageM;
            subX1 = GameState.unitFrames[21][0];
            subY1 = GameState.unitFrames[21][1];
            subW1 = GameState.unitFrames[21][2];
            drawScaledRegion(graphics, tmp, subX1, subY1, subW1, GameState.unitFrames[21][3], 2, 120, 67 - GameState.unitFrames[spare7 - 1][3] / 2 + translateY, Graphics.HCENTER | Graphics.TOP);
            tmp = imageM;
            subX1 = GameState.unitFrames[spare7 - 1][0];
            subY1 = GameState.unitFrames[spare7 - 1][1];
            subW1 = GameState.unitFrames[spare7 - 1][2];
            drawScaledRegion(graphics, tmp, subX1, subY1, subW1, GameState.unitFrames[spare7 - 1][3], 2, 120 - GameState.unitFrames[spare7 - 1][2] - GameState.unitFrames[21][2] / 2, 67 - GameState.unitFrames[spare7 - 1][3] / 2 + 10 + translateY, 0);
        } else if (spare7 == 21 || spare7 == 22) {
            tmp = imageL;
            subX1 = GameState.unitFrames[20][0];
            subY1 = GameState.unitFrames[20][1];
            subW1 = GameState.unitFrames[20][2];
            // Types 21 and 22 share frames 20 and 24 and do not read their own row.
            drawScaledRegion(graphics, tmp, subX1, subY1, subW1, GameState.unitFrames[20][3], 2, 115, 67 - GameState.unitFrames[20][3] / 2 + translateY, Graphics.HCENTER | Graphics.TOP);
            tmp = imageL;
            subX1 = GameState.unitFrames[24][0];
            subY1 = GameState.unitFrames[24][1];
            subW1 = GameState.unitFrames[24][2];
            drawScaledRegion(graphics, tmp, subX1, subY1, subW1, GameState.unitFrames[24][3], 0, 131 - GameState.unitFrames[20][2] / 2, 67 - GameState.unitFrames[20][3] / 2 + 24 + translateY, 0);
        }
        // Each planet owns 16 uiFrames entries, so planet 0 reads 12 to 15 and planet 1 reads 28
        // to 31.
        subX1 = GameState.uiFrames[12 + planet * 16];
        subY1 = GameState.uiFrames[13 + planet * 16];
        subW1 = GameState.uiFrames[14 + planet * 16];
        drawScaledRegion(graphics, imageE, subX1, subY1, subW1, GameState.uiFrames[15 + planet * 16], 0, 0, 26 + translateY, 0);
        graphics.setColor(0, 0, 0);
        fillScaledRect(graphics, 4, 38 + translateY, 35, 3); // 外枠
        graphics.setColor(0, 102, 255); // 濃い青
        fillScaledRect(graphics, 5, 39 + translateY, 33, 1);
        graphics.setColor(0, 204, 0); // 緑
        // The green fill is planetMetal scaled against planetOil over the 33-pixel track: metal 10
        // of oil 30 gives 11 pixels. planetOil must be non-zero here.
        fillScaledRect(graphics, 5, 39 + translateY, planetMetal * 33 / planetOil, 1);
        drawIcon2(graphics, planetCapturedMorts, 105, 26 + translateY);
        graphics.setColor(0);
        graphics.setFont(FONT_SMALL_BOLD);
        graphics.setFont(Font.getFont(0, 0, 8));
        graphics.setFont(Font.getFont(0, 0, 0));
        graphics.setColor(0x4D4D4D);
        drawScaledLine(graphics, 91, 116 + translateY, 91, 180 + translateY);
        drawScaledLine(graphics, 106, 116 + translateY, 106, 180 + translateY);
        drawScaledLine(graphics, 135, 116 + translateY, 135, 180 + translateY);
        drawScaledLine(graphics, 150, 116 + translateY, 150, 180 + translateY);
        drawScaledLine(graphics, 171, 116 + translateY, 171, 180 + translateY);
        graphics.setColor(0x663300);
        drawScaledLine(graphics, 0, 180 + translateY, 176, 180 + translateY);
        graphics.setColor(0);
        // 91 - 64 places this heading at x 27.
        drawScaledString(graphics, "武装", 91 - 64, 100, 0);
        drawScaledString(graphics, "射", 93, 100, 0);
        drawScaledString(graphics, "攻", 115, 100, 0);
        drawScaledString(graphics, "速", 136, 100, 0);
        drawScaledString(graphics, "资", 155, 100, 0);
        graphics.setColor(0xFFFFFFFF);
        graphics.setFont(Font.getFont(0, 0, 0));
        int rowHeight = 30;
        // Rows are 30 pixels apart from y 125, and each non-null row needs five strings. A null
        // row leaves its slot empty rather than closing the gap.
        for (int iii = 0; iii < infoRows.length; iii++) {
            if (infoRows[iii] != null) {
                graphics.setColor(0xFFFFFFFF);
                drawScaledString(graphics, infoRows[iii][0], 6, 125 + iii * rowHeight, Graphics.LEFT | Graphics.TOP);
                drawScaledString(graphics, infoRows[iii][1], 100, 125 + iii * rowHeight, Graphics.HCENTER | Graphics.TOP);
                drawScaledString(graphics, infoRows[iii][2], 122, 125 + iii * rowHeight, Graphics.HCENTER | Graphics.TOP);
                drawScaledString(graphics, infoRows[iii][3], 144, 125 + iii * rowHeight, Graphics.HCENTER | Graphics.TOP);
                drawScaledString(graphics, infoRows[iii][4], 162, 125 + iii * rowHeight, Graphics.HCENTER | Graphics.TOP);
            }
        }
        // The red box uses the table's 30-pixel row spacing: highlight 2 puts the top line at 185
        // and the bottom at 213. It shows only while the panel is selected and the cursor index is
        // not negative.
        if (isSelected && game.cursor.index > -1) {
            graphics.setColor(0xFF0000);
            int mmm = 0;
            int k = highlight * 30 + 125;
            graphics.setColor(0xFF0000);
            drawScaledLine(graphics, 0, k, 176, k);
            drawScaledLine(graphics, 0, k + 28, 176, k + 28);
            fillScaledRect(graphics, 0, k, 6, 29);
            fillScaledRect(graphics, 174, k, 6, 29);
        }

    }

    /**
     * Only screen 70 draws anything. Each unit with a positive count and an owner of 0 to 3 gets
     * an 8x8 square on a 9x10 grid offset by (5, 8), so col 3, row 2 lands at (32, 28).
     */
    private void drawFleetMarkers(Graphics g) {
        if (game.screen == 70) {
            g.setColor(0);
            fillScaledRect(g, 0, 0, 176, 208);
            for (int i = 0; i < game.units.length; i++) {
                if (game.units[i].count > 0 && game.units[i].owner < 4) {
                    switch (game.units[i].owner) {
                        case 0:
                            // Owner colours are red, blue, orange (0xFF9900) and green.
                            g.setColor(65536 * 255 + 0 * 256 + 0);
                            break;
                        case 1:
                            g.setColor(0 * 65536 + 0 * 256 + 255);
                            break;
                        case 2:
                            g.setColor(65536 * 255 + 153 * 256 + 0);
                            break;
                        case 3:
                            g.setColor(0 * 65536 + 255 * 256 + 0);
                            break;
                        default:
                            break;
                    }
                    fillScaledRect(g, (game.units[i].col * 9) + 5, (game.units[i].row * 10) + 8, 8, 8);
                }
            }
        }
    }

    /**
     * types needs at least 14 entries: [0] the title, [1] a kind number, and [3] to [8] the six
     * values passed to drawInfoPanel. Entries [1], [3], [4], [5] and [13] must parse as integers,
     * or parseInt throws NumberFormatException.
     */
    private void drawDetailPanel(Graphics graphics, String[] types, int offset) {

        graphics.setColor(0);
        fillScaledRect(graphics, 0, 0, 176, 208);
        int index = 0;
        switch (Integer.parseInt(types[1])) {
            case 0:
                index = 0;
                break;
            case 1:
            case 2:
            case 3:
                index = Integer.parseInt(types[1]) - 1;
                break;
            default:
                break;
        }

        String[] star = new String[6];
        for (int i = 0; i < star.length; i++) {
            star[i] = types[3 + i];
        }
        drawInfoPanel(graphics, Integer.parseInt(types[1]), -1, 0, 0, true, 0, 3,
                star);
        graphics.setFont(FONT_SMALL_BOLD);
        graphics.setColor(0xFFFFFFFF);
        drawScaledString(graphics, types[0], 49, 3, Graphics.HCENTER | Graphics.TOP);
        drawScaledRegion(graphics, buttonSheet, 0, 0, 8, 8, 0, 49, 30 + 9, 0);
        drawScaledRegion(graphics, buttonSheet, 8, 0, 8, 8, 0, 49, 58 + 9, 0);
        drawScaledRegion(graphics, buttonSheet, 16, 0, 8, 8, 0, 49, 88 + 9, 0);
        graphics.setColor(0xFFFFFFFF);
        drawScaledString(graphics, GameState.texts[7][0], 4, 29 + 7, 0);
        drawScaledString(graphics, GameState.texts[7][1], 4, 57 + 7, 0);
        drawScaledString(graphics, GameState.texts[7][2], 4, 85 + 7, 0);
        drawScaledString(graphics, GameState.texts[7][3], 4, 113 + 7, 0);
        int spd = Integer.parseInt(types[13]) - (Integer.parseInt(types[3]) + Integer.parseInt(types[4]) + Integer.parseInt(types[5]));

        graphics.setColor(16711680);
        drawScaledRect(graphics, 60, 54, 110, 7);
        graphics.setColor(16763904);
        // Each level is scaled to a 110-pixel bar, so level 50 gives 55 pixels.
        fillScaledRect(graphics, 62, 55, game.levels[0] * 110 / 100, 5);
        graphics.setColor(16711680);
        drawScaledRect(graphics, 60, 81, 110, 7);
        graphics.setColor(16763904);
        fillScaledRect(graphics, 62, 82, game.levels[1] * 110 / 100, 5);
        graphics.setColor(16711680);
        drawScaledRect(graphics, 60, 109, 110, 7);
        graphics.setColor(16763904);
        fillScaledRect(graphics, 62, 110, game.levels[2] * 110 / 100, 5);
        graphics.setColor(16711680);
        drawScaledRect(graphics, 60, 138, 110, 7);
        graphics.setColor(16763904);
        fillScaledRect(graphics, 62, 140, game.levels[3] * 110 / 100, 5);

        // offset picks the row, at 28 pixels per row.
        drawIcon(graphics, 50 + 2, 50 + offset * 28, 0);
        int s = 0;
        // Only offsets 0 to 2 move the markers. Any other offset leaves s at 0, so they sit at x
        // 56.
        switch (offset) {
            case 0:
                s = game.levels[0] * 110 / 100;
                break;
            case 1:
                s = game.levels[1] * 110 / 100;
                break;
            case 2:
                s = game.levels[2] * 110 / 100;
                break;
            default:
                break;
        }

        drawIcon(graphics, s + 56, 43 + 3 + offset * 28, 3);
        drawIcon(graphics, s + 56, 57 + 6 + offset * 28, 2);

        graphics.setColor(8947848);
        drawScaledRect(graphics, 2 + 1, 147, 172, 59);

        for (int i = 0; i < 5; i++) {
            fillScaledRect(graphics, 0 + 0, 147 + 10 + i * 9, 8, 7);
        }
        graphics.setColor(16742400);
        for (int i = 0; i < 5; i++) {
            fillScaledRect(graphics, 0 + 0, 147 + 10 + i * 9, 8, 5);
        }
        graphics.setColor(0xFFFFFFFF);
        StringBuffer buf = new StringBuffer();
        // The caption joins texts[7][offset] with texts[7][5], so offset must index texts[7].
        buf.append(GameState.texts[7][offset]).append(GameState.texts[7][5]);
        drawScaledString(graphics, buf.toString(), 10 + 0, 147 + 0, 0);
        drawScaledString(graphics, GameState.texts[7][6], 10 + 0, 177 + 0, 0);
    }

    void drawOverlay(Graphics g) {
    }

    /**
     * State changes run under this canvas's lock, sleeps included, so cases 1 and 3 each hold it
     * for about three seconds. A state value not listed here leaves state unchanged.
     */
    synchronized void setState(byte newState) {
        switch (newState) {
            case 1:
                if (game != null) {
                    game = null;
                }
                // The old game and the shared images are dropped, then a 2 s pause and System.gc
                // run before the new GameState is built, so the old and new sets need not be held
                // at once.
                logo = null;
                digitImage = null;
                backgroundImage2 = null;
                effectImage = null;
                logoSmall = null;
                if (frameImages != null) {
                    for (int n = 0; n < 4; n++) {
                        if (frameImages[n] != null) {
                            frameImages[n] = null;
                        }
                    }
                }
                imageN = null;
                imageM = null;
                imageL = null;
                imageK = null;
                bannerImage = null;
                backgroundImage = null;
                buttonImage = null;
                buttonSheet = null;
                imageE = null;
                arrowImage = null;
                iconImage = null;
                bgImageA = null;
                sleepMillis(2000);
                System.gc();
                System.out.println("In NewEngine_1 FreeMem = " + Runtime.getRuntime().freeMemory());
                this.game = new GameState(this, 176, 208);
                this.game.init();
                System.out.println("In NewEngine_2 FreeMem = " + Runtime.getRuntime().freeMemory());
                // A failing load ends this block silently. The image that failed and any listed
                // after it keep their earlier value, which for most of them is null at this point.
                try {
                    System.out.println("In pt_Logo_1 FreeMem = " + Runtime.getRuntime().freeMemory());
                    backgroundImage2 = Image.createImage("/image/GAME-STAR3.png");
                    effectImage = Image.createImage("/image/GAME-STAR1.png");
                    cImage = Image.createImage("/image/c.png");
                    imageBtnOn = Image.createImage("/image/ui01.png");
                    imageBtnOff = Image.createImage("/image/ui02.png");
                    arrowImage = Image.createImage("/image/pt.png");
                    System.out.println("In pt_Logo_2 FreeMem = " + Runtime.getRuntime().freeMemory());
                } catch (IOException e) {
                }
                stateTimer = 0;
                // The state is published only after the new game and its images exist, and
                // game.canvasState mirrors it. The settings read next belong to the game just
                // created.
                game.canvasState = (this.state = newState);
                if (game.settings[0] == 1) {
                    playSound(0);
                }
                sleepMillis(1000);
                System.gc();
                return;
            case 3:
                // The sound starts before the title images are freed, and only when settings[0] is
                // 1.
                if (game.settings[0] == 1) {
                    playSound(1);
                }
                sleepMillis(1000);
                System.gc();
                try {
                    // The title images are dropped and collected before the game set loads.
                    // effectImage and backgroundImage2 are then reused for ui01.png and ui02.png,
                    // so from here drawPlanetPanel reads its planet frames out of ui02.png.
                    arrowImage = null;
                    imageBtnOff = null;
                    imageBtnOn = null;
                    cImage = null;
                    effectImage = null;
                    backgroundImage2 = null;
                    sleepMillis(2000);
                    System.gc();
                    System.out.println("In pt_Game_1 FreeMem = " + Runtime.getRuntime().freeMemory());
                    effectImage = Image.createImage("/image/ui01.png");
                    backgroundImage2 = Image.createImage("/image/ui02.png");
                    digitImage = Image.createImage("/image/ui07.png");
                    bgImageA = Image.createImage("/image/T_X/bg05.png");
                    iconImage = Image.createImage("/image/bbs.png");
                    arrowImage = Image.createImage("/image/pt.png");
                    imageE = Image.createImage("/image/ui03.png");
                    buttonSheet = Image.createImage("/image/planetInfo.png");
                    buttonImage = Image.createImage("/image/ui04.png");
                    backgroundImage = Image.createImage("/image/bg02.png");
                    bannerImage = Image.createImage("/image/map02.png");
                    imageK = Image.createImage("/image/New02.png");
                    imageL = Image.createImage("/image/play01.png");
                    imageM = Image.createImage("/image/play02.png");
                    imageN = Image.createImage("/image/ui06.png");
                    System.out.println("In pt_Game_2 FreeMem = " + Runtime.getRuntime().freeMemory());
                } catch (IOException e) {
                }

                // The state switches and enterGame runs only after the game images are in place.
                this.state = newState;
                game.canvasState = newState;
                game.enterGame();
                return;
            case 4:
                this.state = newState;
                playSound(5);
                return;
            case 7:
                this.state = newState;
                playSound(4);
                return;
            case 9:
                System.out.println("In pt_Menu_1 FreeMem = " + Runtime.getRuntime().freeMemory());
                // The four menu backgrounds load as bg01.png to bg04.png, numbered from n + 1.
                if (!menuImagesLoaded) {
                    try {
                        for (int n = 0; n < 4; n++) {
                            this.frameImages[n] = Image.createImage("/image/T_X/bg0" + (n + 1) + ".png");
                        }
                    } catch (IOException e) {
                    }
                }
                System.out.println("In pt_Menu_2 FreeMem = " + Runtime.getRuntime().freeMemory());
                stateTimer = 0;
                this.state = newState;
                return;
            // These three states pause, collect and call prepare, then share the selection and
            // scroll reset of states 14 and 15.
            case 11:
            case 12:
            case 20:
                sleepMillis(1000);
                System.gc();
                this.game.prepare();
                // falls through
            case 14:
            case 15:
                factionSel = 0;
                this.state = newState;
                scrollOffset = 0;
                return;
            case 13:
                // reset runs before setup, and the selection returns to the first entry.
                game.reset();
                game.setup();
                factionSel = 0;
                this.state = newState;
                return;
            case 16:
                // selectedFaction is one-based, so factionSel 0 becomes faction 1. It is set
                // before start so that start sees the choice.
                game.selectedFaction = (byte) (factionSel + 1);
                sleepMillis(1000);
                System.gc();
                game.start();
                factionSel = 0;
                this.state = newState;
                return;
            default:
                break;
        }
    }
}
