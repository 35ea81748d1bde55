import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

class GameCanvas extends Canvas implements Runnable, PlayerListener, CommandListener {
    static final byte KIND_SPECIAL = 2;
    static final byte STAGE_PLAY = 8;
    static final byte MODE_SELECT = 12;
    static final byte STAGE_LOSE = 13;
    static final byte PLAY_STATE = 15;
    /**
     * Font arguments are system face, bold, small; mediumFont is the same at medium size.
     */
    public static final Font smallFont = Font.getFont(0, 1, 8);
    public static final Font mediumFont = Font.getFont(0, 1, 0);
    static final int DIR_DOWN = 2;
    static final int FRAME_TYPES = 2;
    static int designWidth = 727;
    static int designHeight = 567;
    static int scaleBase = 1000;
    GameState game;
    int scrollOffset;
    int scrollOffset2;
    int lastKey;
    int lastIndex;
    int lastTrack;
    int stateTimer;
    int counter;
    int cursor;
    int cursor2;
    String inputText;
    String[] recordNames;
    String[] chineseNumerals;
    byte[][] tileLayout;
    int[][] grid;
    boolean dirty;
    Image bgImageA;
    Image frameImages[] = new Image[4];
    Image buttonImage;
    Image backgroundImage;
    Image backgroundImage2;
    Image arrowImage;
    Image logoSmall;
    Image effectImage;
    int animTick;
    String[] labels;
    {
        scrollOffset = 0;
        lastKey = 0;
    }
    /**
     * The outline is drawn first at the four one-pixel offsets so the centred fill covers its
     * middle. The Graphics colour is left at textColor.
     */
    private void drawOutlinedText(Graphics graphics, String text, int x, int y, int textColor, int outlineColor, int anchor) {
        graphics.setColor(outlineColor);
        drawScaledString(graphics, text, x, y - 1, anchor);
        drawScaledString(graphics, text, x, y + 1, anchor);
        drawScaledString(graphics, text, x - 1, y, anchor);
        drawScaledString(graphics, text, x + 1, y, anchor);
        graphics.setColor(textColor);
        drawScaledString(graphics, text, x, y, anchor);
    }

    /**
     * Layers are painted back to front, so later calls cover earlier ones and the time-stop text
     * ends on top. Any exception ends the frame early and is swallowed, leaving later layers
     * undrawn.
     */
    private synchronized void drawGame(Graphics g) {
        try {
            g.setColor(0);
            fillScaledRect(g, 0, 0, 176, 208);
            drawTiles(g, false);
            drawUnits2(g);
            drawSprites(g);
            drawMarkers(g);
            drawBanner(g);
            drawVersionInfo(g);
            paintGame(g);
            drawStatus(g);
            drawFleetMarkers(g);
            paintScreen(g);
            drawUnits(g);
            drawTransition(g);
            drawResult(g);
            if (game.state == 97) paintSoundDialog(g);
            drawTimeStop(g);
        } catch (Exception e) {
        }
    }

    private void drawTimeStop(Graphics g) {
        // Shown only in states 0 and 1, when enabled globally and not suppressed for this game.
        if (!game.noTimeStop && GameState.timeStopEnabled) {
            if (game.state == 0 || game.state == 1) {
                g.setFont(Font.getFont(0, 0, 0));
                g.setColor(0xFF0000);
                drawScaledString(g, "时间停止", 88, 104, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    private void drawTiles(Graphics g, boolean mode) {
        int tx = 0;
        if (mode) {
            for (int i = 0; i < tileLayout.length; i++) {
                int px = tileLayout[i][0] * 32;
                int py = tileLayout[i][1] * 32;
                if (px >= 180 || py >= 210) continue;
                // Layout entries are column, row and frame index in 32-pixel cells. Tiles starting
                // at x 180 or y 210 or beyond fall outside the 176x208 area and are skipped.
                drawScaledImage(g, frameImages[tileLayout[i][2]], px, py, 0);
            }
        } else {
            for (int i = 0; i < game.cells.length; i++) {
                for (int j = 0; j < game.cells[i].length; j++) {
                    int px = j * 32;
                    int py = i * 32;
                    // A cell is drawn only if it overlaps the view from viewX to viewX+192. With
                    // viewX 64, columns at px 64 to 224 are drawn, and px 32, whose right edge
                    // ends at 64, is skipped.
                    if (px <= game.viewX - 32 || px >= game.viewX + 192) continue;
                    if (py <= game.viewY - 32 || py >= game.viewY + 224) continue;
                    // Cell types index frameImages, so they must be 0-3.
                    drawScaledImage(g, frameImages[game.cells[i][j].type], px - game.viewX, py - game.viewY, 0);
                }
            }
        }
    }

    /**
     * Opening wipe: frames 0-1 cover the screen with black 22-pixel squares, 2-3 shrink them to
     * 18, and 4-5 to 12. Frames 6-17 then run the banner with progress 0-11.
     */
    private void drawTransition(Graphics g) {
        if (game.state == 120) {
            g.setColor(0);
            // Ten rows by eight columns of 22 pixels cover 176x220, past the 208-pixel height.
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 8; j++) {
                    if (game.frame < 2) {
                        fillScaledRect(g, j * 22, i * 22, 22, 22);
                    } else if (game.frame < 4) {
                        fillScaledRect(g, j * 22 + 2, i * 22 + 2, 18, 18);
                    } else if (game.frame < 6) {
                        fillScaledRect(g, j * 22 + 5, i * 22 + 5, 12, 12);
                    }
                }
            }
            if (game.frame >= 6 && game.frame < 18)
                drawTurnBanner(g, game.frame - 6, "第一回合");
        }
    }

    /**
     * Reverse of drawTransition: banner for frames 0-11, then squares grow from 12 to 18 to 22
     * over frames 12-17. From frame 18 this method draws nothing.
     */
    private void drawResult(Graphics g) {
        // Runs for state 115, or for state 110 only while playerCount is nonzero.
        if ((game.state == 115 && game.state != 0) || (game.state == 110 && game.playerCount != 0)) {
            if (game.frame == 0) {
                if (game.state == 115)
                    inputText = "失败";
                else if (game.state == 110)
                    inputText = "成功";
            }
            if (game.frame >= 0 && game.frame < 12) {
                drawTurnBanner(g, game.frame, game.bannerText);
            }
            if (game.frame >= 12) {
                g.setColor(0);
                for (int i = 0; i < 10; i++) {
                    for (int j = 0; j < 8; j++) {
                        if (game.frame < 14) {
                            fillScaledRect(g, j * 22 + 5, i * 22 + 5, 12, 12);
                        } else if (game.frame < 16) {
                            fillScaledRect(g, j * 22 + 2, i * 22 + 2, 18, 18);
                        } else if (game.frame < 18) {
                            fillScaledRect(g, j * 22, i * 22, 22, 22);
                        }
                    }
                }
            }
        }
    }

    /**
     * Progress 0-5 slides four copies of one 70x16 region inward, 14 pixels every two steps. The
     * left pair sits at x -74, -60, -46 and the right pair at 180, 166, 152. From 6 they rest at
     * 18 and 88, meeting at x 88, and the text appears only for progress 7-11. Transforms 0-3 are
     * Sprite's none, mirror-rot180, mirror and rot180, so the right half mirrors the left and the
     * lower row flips the upper.
     */
    public void drawTurnBanner(Graphics g, int progress, String text) {
        if (progress >= 0 && progress < 6) {
            drawScaledRegion(g, buttonImage, 20, 0, 70, 16, 0, -74 + 14 * (progress / 2), 88, 0);
            drawScaledRegion(g, buttonImage, 20, 0, 70, 16, 2, 180 - 14 * (progress / 2), 88, 0);
            drawScaledRegion(g, buttonImage, 20, 0, 70, 16, 1, -74 + 14 * (progress / 2), 104, 0);
            drawScaledRegion(g, buttonImage, 20, 0, 70, 16, 3, 180 - 14 * (progress / 2), 104, 0);
        } else if (progress >= 6 && progress < 12) {
            drawScaledRegion(g, buttonImage, 20, 0, 70, 16, 0, 18, 88, 0);
            drawScaledRegion(g, buttonImage, 20, 0, 70, 16, 2, 88, 88, 0);
            drawScaledRegion(g, buttonImage, 20, 0, 70, 16, 1, 18, 104, 0);
            drawScaledRegion(g, buttonImage, 20, 0, 70, 16, 3, 88, 104, 0);
            if (progress >= 7 && progress <= 11) {
                g.setColor(0);
                g.setFont(smallFont);
                drawScaledString(g, text, 88, 90, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Turns 0-9 index chineseNumerals directly, so it needs at least ten entries. Turns 10-18 and
     * 20 are built from two numerals or a numeral plus 〇. Turn 19 and turns above 20 leave the
     * text empty, and a negative turn throws.
     */
    private void drawTurnLabel(Graphics g) {
        if (game.frame >= 0 && game.frame < 12) {
            int t = game.turnNumber;
            String text = "";
            String fmt = "〇";
            if (t > 9) {
                t -= 10;
                if (t == 0) {
                    text = "第" + chineseNumerals[t] + fmt + "回合";
                } else if (t < 9) {
                    text = "第" + chineseNumerals[0] + chineseNumerals[t] + "回合";
                } else if (t == 10) {
                    text = "第" + chineseNumerals[1] + fmt + "回合";
                }
            } else {
                text = "第" + chineseNumerals[t] + "回合";
            }
            drawTurnBanner(g, game.frame, text);
        }
    }

    /**
     * Draws only units whose direction is 1 and team is below 4, culled like tiles.
     * unitFrames[team] entries 1-4 give the source x, y, width and height in bgImageA.
     */
    private void drawUnits2(Graphics g) {
        for (int i = 0; i < game.units.length; i++) {
            if (game.units[i].direction != 1) continue;
            if (game.units[i].team >= 4) continue;
            int tx = game.units[i].cellX * 32;
            int ty = game.units[i].cellY * 32;
            if (tx <= game.viewX - 32 || tx >= game.viewX + 192) continue;
            if (ty <= game.viewY - 32 || ty >= game.viewY + 224) continue;
            int team = game.units[i].team;
            drawScaledRegion(g, bgImageA, GameState.unitFrames[team][1], GameState.unitFrames[team][2], GameState.unitFrames[team][3], GameState.unitFrames[team][4], 0, tx - game.viewX, ty - game.viewY, 0);
        }
    }

    private void drawSettings(Graphics g) {
        String[][] mnuText = {{"音乐", "开", "关"}};
        String title = "游戏设置";
        drawTiles(g, true);
        g.setColor(0xFF, 0xFF, 0);
        g.setFont(mediumFont);
        // Title characters are drawn one below another, 30 pixels apart, beside the four shaded
        // lines at x 26-29 that form a divider.
        for (int i = 0; i < 4; i++) {
            drawScaledString(g, "" + title.charAt(i), 6, 10 + 0x1E * i, Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(0x86, 0x86, 0x86);
        drawScaledLine(g, 26, 0, 26, 208);
        g.setColor(0x66, 0x66, 0x66);
        drawScaledLine(g, 27, 0, 27, 208);
        g.setColor(0x39, 0x39, 0x39);
        drawScaledLine(g, 28, 0, 28, 208);
        g.setColor(0x16, 0x16, 0x16);
        drawScaledLine(g, 29, 0, 29, 208);
        g.setFont(Font.getFont(0, 0, 0));
        g.setColor(0, 0, 0);
        fillScaledRoundRect(g, 42, 52, 115, 93, 10, 10);
        g.setColor(255, 255, 255);
        drawScaledRoundRect(g, 42, 52, 115, 93, 10, 10);
        for (int i = 0; i < 1; i++) {
            g.setColor(-1);
            drawScaledString(g, mnuText[i][0], 59, 60 + 0x1E * i, Graphics.LEFT | Graphics.TOP);
            if (i == 0)
                drawScaledString(g, mnuText[i][game.musicOn ? 1 : 2], 126, 60 + 0x14 * i, Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(0xFF, 0xFF, 0);
        drawScaledString(g, "取消", 59, 116, Graphics.LEFT | Graphics.TOP);
        drawScaledString(g, "确认", 113, 116, Graphics.LEFT | Graphics.TOP);
    }

    private void drawHelp(Graphics g) {
        String[] message = {
                " 经过数百年来",
                "对太阳系开发",
                "，人类以成功",
                "的改造了太阳",
                "系内的所有行",
                "星，新宇宙历",
                "011年1月，",
                "人类宇宙移民",
                "计划内开始实",
                "施，对太阳系",
                "以外行星的开",
                "发利用大规模",
                "展开许多银河",
                "系中新的星球",
                "将成为人类文",
                "明所统治的新",
                "天空。",
                "【2】【8】：",
                "  控制光标上",
                "  、下移动",
                "【4】【6】：",
                "  控制光标左",
                "  、右移动",
                "【5】：选择/",
                "        确定",
                "【右软键】：",
                "   暂停游戏/",
                "   取消动作",
                "【左软键】：",
                "   确定/菜单"};
        String title = "游戏说明";
        // lastKey holds the line count for the scroll limit. Six lines are shown, so scrollOffset
        // must stay within 0 to length-6, which is 24 for these 30 lines.
        lastKey = message.length;
        drawTiles(g, true);
        g.setColor(0xFF, 0xFF, 0);
        g.setFont(mediumFont);
        for (int i = 0; i < title.length(); i++) {
            drawScaledString(g, "" + title.charAt(i), 6, 10 + 0x1E * i, Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(0x86, 0x86, 0x86);
        drawScaledLine(g, 26, 0, 26, 208);
        g.setColor(0x66, 0x66, 0x66);
        drawScaledLine(g, 27, 0, 27, 208);
        g.setColor(0x39, 0x39, 0x39);
        drawScaledLine(g, 28, 0, 28, 208);
        g.setColor(0x16, 0x16, 0x16);
        drawScaledLine(g, 29, 0, 29, 208);
        g.setColor(0xFF, 0xFF, 0xFF);
        g.setFont(smallFont);
        for (int i = 0; i < 6; i++)
            drawScaledString(g, message[i + scrollOffset], 40, 16 + 0x1E * i, Graphics.LEFT | Graphics.TOP);
        // The lower arrow at y 112 shows while more lines lie below, and the upper arrow at y 2
        // while lines lie above. Transforms 7 and 4 turn the same 4x7 region to face opposite
        // ways.
        if (scrollOffset < lastKey - 6)
            g.drawRegion(arrowImage, 0, 0, 4, 7, 7, 70, 0x70, Graphics.LEFT | Graphics.TOP);
        if (scrollOffset > 0)
            g.drawRegion(arrowImage, 0, 0, 4, 7, 4, 70, 2, Graphics.LEFT | Graphics.TOP);
    }

    // Splits text into lines no wider than the given width, measured with the medium font.
    public static String[] breakLine(String text, int wrap) {
        int start = 0;
        int n = 0, len = 0, count = 0;
        int k;
        Vector content = new Vector();
        // A newline is appended so the last segment is always flushed. Empty input gives one empty
        // line, and a trailing newline gives a trailing empty line: "ab\n" yields "ab" and "".
        text += '\n';
        for (k = 0; k < text.length(); k++) {
            n += mediumFont.charWidth(text.charAt(k));
            if (n >= wrap || text.charAt(k) == '\n') {
                content.addElement(new String(text.substring(start, k)));
                // The character whose width reached the limit is left out of the finished line and
                // starts the next one. A newline is skipped by the increment below.
                start = k;
                if (text.charAt(k) == '\n') start++;
                count++;
                n = 0;
            }
        }
        String[] collect = new String[content.size()];
        for (k = 0; k < content.size(); k++) {
            collect[k] = (String) content.elementAt(k);
        }
        return collect;
    }

    private void drawCredits(Graphics g) {
        String message[] = {
                "-发行-",
                "示例游戏公司",
                "www.publisher.example",
                " ",
                "-制作成员-",
                "苍空飞翼ZERO",
                "主由下列开发人",
                "员倾情奉献。",
                "游戏策划：张三",
                "美术设计：张三",
                "程式设计：李四",
                "音乐音效：王五",
                "游戏测试：赵六",
                "客服:000-00000000"};
        String title = "关于我们";
        // Same scroll rule as the help screen: 14 lines allow scrollOffset 0-8.
        lastKey = message.length;
        drawTiles(g, true);
        g.setColor(0xFF, 0xFF, 0);
        g.setFont(mediumFont);
        for (int i = 0; i < title.length(); i++) {
            drawScaledString(g, "" + title.charAt(i), 6, 10 + 0x1E * i, Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(0x86, 0x86, 0x86);
        drawScaledLine(g, 26, 0, 26, 208);
        g.setColor(0x66, 0x66, 0x66);
        drawScaledLine(g, 27, 0, 27, 208);
        g.setColor(0x39, 0x39, 0x39);
        drawScaledLine(g, 28, 0, 28, 208);
        g.setColor(0x16, 0x16, 0x16);
        drawScaledLine(g, 29, 0, 29, 208);
        g.setColor(0xFF, 0xFF, 0xFF);
        g.setFont(smallFont);
        for (int i = 0; i < 6; i++)
            drawScaledString(g, message[i + scrollOffset], 40, 16 + 0x1E * i, Graphics.LEFT | Graphics.TOP);
        if (scrollOffset < lastKey - 6)
            g.drawRegion(arrowImage, 0, 0, 4, 7, 7, 70, 0x70, Graphics.LEFT | Graphics.TOP);
        if (scrollOffset > 0)
            g.drawRegion(arrowImage, 0, 0, 4, 7, 4, 70, 2, Graphics.LEFT | Graphics.TOP);
    }

    private void drawIntro(Graphics g) {
        g.translate(0, 0);
        // The clip size is the screen size times 1000 over the design size, so a 240x320 screen
        // gives 330x564.
        setScaledClip(g, 0, 0, getWidth() * scaleBase / designWidth, getHeight() * scaleBase / designHeight);
        drawScaledImage(g, backgroundImage2, 0, 0, Graphics.TOP | Graphics.LEFT);
        // The intro steps by stateTimer: the strip widens from 25 to 86 to 137 pixels, and a
        // second piece moves to x 30 then 60. From 24 the full 137x44 region is centred, and from
        // 30 the prompt appears.
        if ((stateTimer > 5) && (stateTimer < 9)) {
            drawScaledRegion(g, effectImage, 0, 67, 25, 10, 0, -5, 90, 0);
        } else if ((stateTimer >= 9) && (stateTimer < 12)) {
            drawScaledRegion(g, effectImage, 0, 67, 86, 10, 0, -5, 90, 0);
        } else if ((stateTimer >= 12) && (stateTimer < 15)) {
            drawScaledRegion(g, effectImage, 0, 67, 137, 10, 0, -5, 90, 0);
            drawScaledRegion(g, effectImage, 10, 67, 127, 10, 0, 30, 90, 0);
        } else if ((stateTimer >= 15) && (stateTimer < 18)) {
            drawScaledRegion(g, effectImage, 0, 67, 137, 10, 0, -5, 90, 0);
            drawScaledRegion(g, effectImage, 10, 67, 127, 10, 0, 60, 90, 0);
        } else if ((stateTimer >= 18) && (stateTimer < 21)) {
            drawScaledRegion(g, effectImage, 0, 67, 137, 10, 0, 20, 90, 0);
        } else if ((stateTimer >= 21) && (stateTimer < 24)) {
            drawScaledRegion(g, effectImage, 0, 44, 137, 23, 0, 20, 77, 0);
        } else if ((stateTimer >= 24) && (stateTimer < 30)) {
            drawScaledRegion(g, effectImage, 0, 0, 137, 44, 0, 88, 56, Graphics.HCENTER | Graphics.TOP);
        } else if (stateTimer >= 30) {
            drawScaledRegion(g, effectImage, 0, 0, 137, 44, 0, 88, 56, Graphics.HCENTER | Graphics.TOP);
            String pressText;
            pressText = "";
            {
                // The prompt blinks three ticks on, three off.
                if (stateTimer % 6 < 3) {
                    drawOutlinedText(g, "按键以开始", 88, 110, 0xffdf00, 0, Graphics.HCENTER | Graphics.TOP);
                }
            }
            g.drawImage(logoSmall, g.getClipWidth() / 2, 180, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

}
