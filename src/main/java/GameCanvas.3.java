import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

class GameCanvas extends Canvas implements Runnable, PlayerListener, CommandListener
{
    /**
     * Player index 0 has no status area, so nothing is drawn for it.
     */
    private void drawStatus(Graphics g) {
        int[] params = new int[5];
        if (this.game.playerIndex == 0) {
            return;
        }
        int actualX;
        int actualY;
        // When showAlt is set the cell position is used; otherwise the alt position is used.
        if (this.game.showAlt) {
            actualX = this.game.cellX;
            actualY = this.game.cellY;
        } else {
            actualX = this.game.altX;
            actualY = this.game.altY;
        }
        // Slots that a phase below does not fill stay -1, so drawItems gets five entries every
        // time.
        for (int i = 0; i < 5; i++) {
            params[i] = -1;
        }
        // This test matches only phase 0. Negative phases fail it and fall into the phase < 2
        // branch.
        if (this.game.phase < 1 && this.game.phase > -1) {
            drawInfoPanel(g, this.game.faction, this.game.faction, 0, GameState.factionTable[0][13 + this.game.playerIndex], false, 0, this.game.playerIndex, this.game.playerStats);
            // setColor keeps only the low 24 bits, so -1 gives white.
            g.setColor(-1);
            g.setFont(smallFont);
            String factionName = "";
            // Faction 2 and any other code leave the name empty.
            switch (this.game.faction) {
                case 0:
                    factionName = "外星神族";
                    break;
                case 1:
                    factionName = "地球联盟";
                    break;
                case 3:
                    factionName = "月之星";
                    break;
            }
            // The x position is shifted left by half the character count: a 4-character name gives
            // 49 - 2 = 47.
            int centerX = 49;
            // Each player index moves the text down 4: index 2 gives -8 + 8 = 0.
            int fallbackBox = (-8 + this.game.playerIndex * 4);
            // 1 | 0x10 are the Graphics HCENTER and TOP anchor bits.
            drawScaledString(g, factionName, centerX - factionName.length() / 2, fallbackBox, 1 | 0x10);
        } else if (this.game.phase < 2) {
            drawInfoPanel(g, this.game.sideA, this.game.sideB, 0, GameState.factionTable[0][13 + this.game.playerIndex], true, 0, this.game.playerIndex, this.game.versusStats);
            g.setColor(-1);
            g.setFont(smallFont);
            drawScaledString(g, this.game.label, 49, (-8 + this.game.playerIndex * 4), 1 | 0x10);
        } else if (this.game.phase < 3) {
            params[0] = 16;
            params[1] = 20;
            params[2] = 24;
            params[3] = 80;
            // Phases 2, 3, 81 and 87 draw relative to the scroll offset. Phases 124, 61 and 51 use
            // the raw position.
            drawItems(g, actualX - this.game.scrollX, actualY - this.game.scrollY, params);
        } else if (this.game.phase < 4) {
            params[0] = 4;
            params[1] = 64;
            params[2] = 68;
            params[3] = 12;
            params[4] = 28;
            drawItems(g, actualX - this.game.scrollX, actualY - this.game.scrollY, params);
        } else if (this.game.phase == 81) {
            params[0] = 44;
            params[1] = 72;
            params[2] = 56;
            params[3] = 60;
            drawItems(g, actualX - this.game.scrollX, actualY - this.game.scrollY, params);
        } else if (this.game.phase == 82) {
            drawPlanetCard(g, this.game.faction, 0, 0, 0, true);
        } else if (this.game.phase == 87) {
            params[0] = 56;
            drawItems(g, actualX - this.game.scrollX, actualY - this.game.scrollY, params);
        } else if (this.game.phase == 88) {
            drawPlanetCard(g, this.game.planetIndex, 0, 0, 0, false);
        } else if (this.game.phase == 124) {
            params[0] = 84;
            params[1] = 88;
            params[2] = 52;
            drawItems(g, actualX, actualY, params);
        } else if (this.game.phase == 61) {
            // Each higher subCount drops the first entry, and hasExtra adds 60 at the end. Any
            // subCount outside 1..4 leaves every slot at -1.
            if(this.game.subCount == 1){
                if(this.game.hasExtra){
                    params[0] = 20;
                    params[1] = 48;
                    params[2] = 56;
                    params[3] = 60;
                } else{
                    params[0] = 20;
                    params[1] = 48;
                    params[2] = 56;
                }
            } else if(this.game.subCount == 2){
                if(this.game.hasExtra){
                    params[0] = 48;
                    params[1] = 56;
                    params[2] = 60;
                } else{
                    params[0] = 48;
                    params[1] = 56;
                }
            } else if(this.game.subCount == 3){
                if(this.game.hasExtra){
                    params[0] = 56;
                    params[1] = 60;
                } else{
                    params[0] = 56;
                }
            } else if(this.game.subCount == 4){
                params[0] = 56;
            }
            drawItems(g, actualX, actualY, params);
        } else if (this.game.phase == 51) {
            params[0] = 0;
            params[1] = 4;
            params[2] = 8;
            params[3] = 12;
            params[4] = 28;
            drawItems(g, actualX, actualY, params);
        }
    }

    // Draws the faction banner at vertical offset offY; stats holds the numbers shown in it.
    private void drawInfoPanel(Graphics g, int ctype, int tp, int off, int offY, boolean hasDetail, int num, int off2, String[] preBtnTxt2) {
        int h = 0;
        int offset = 0;
        // ctype picks the offset of the crest rectangle in iconRects. Any other value leaves
        // offset 0.
        switch (ctype) {
            case 0:
                h = 24;
                offset = 44;
                break;
            case 1:
                h = 20;
                offset = 28;
                break;
            case 2:
                h = 32;
                offset = 52;
                break;
            case 3:
                h = 28;
                offset = 36;
                break;
        }
        // colorTable[ctype] needs five RGB rows, indices 0..4.
        g.setColor(colorTable[ctype][0][0], colorTable[ctype][0][1], colorTable[ctype][0][2]);
        fillScaledRect(g, 0, offY + 0, 176, 7);
        g.setColor(colorTable[ctype][1][0], colorTable[ctype][1][1], colorTable[ctype][1][2]);
        fillScaledRect(g, 0, offY + 7, 176, 12);
        fillScaledRect(g, 30, offY + 7, 20, 6);
        g.setColor(colorTable[ctype][2][0], colorTable[ctype][2][1], colorTable[ctype][2][2]);
        fillScaledRect(g, 30, offY + 13, 35, 6);
        g.setColor(colorTable[ctype][3][0], colorTable[ctype][3][1], colorTable[ctype][3][2]);
        fillScaledRect(g, 0, offY + 16, 23, 11);
        fillScaledRect(g, 70, offY + 16, 110, 11);
        g.setColor(149, 149, 149);
        fillScaledRect(g, 0, offY + 14, 25, 2);
        fillScaledRect(g, 66 + 7, offY + 14, 110, 2);
        fillScaledRect(g, 0, offY + 27, 24, 2);
        fillScaledRect(g, 70, offY + 27, 120, 2);
        g.setColor(59, 59, 59);
        fillScaledRect(g, 0, offY + 15, 25, 2);
        fillScaledRect(g, 66 + 7, offY + 15, 110, 2);
        fillScaledRect(g, 0, offY + 28, 24, 2);
        fillScaledRect(g, 70, offY + 28, 120, 2);
        drawScaledImage(g, this.backgroundImage2, GameState.iconRects[offset], GameState.iconRects[offset + 1], GameState.iconRects[offset + 2], GameState.iconRects[offset + 3], 0, off + 23, offY + 1, 0);
        drawScaledImage(g, this.backgroundImage2, GameState.iconRects[offset], GameState.iconRects[offset + 1], GameState.iconRects[offset + 2], GameState.iconRects[offset + 3], 2, off + 59, offY + 1, 0);
        g.setColor(colorTable[ctype][4][0], colorTable[ctype][4][1], colorTable[ctype][4][2]);
        fillScaledRect(g, 32, offY + 19, 31, 4);
        g.setColor(149, 149, 149);
        fillScaledRect(g, 32, offY + 23, 32, 2);
        g.setColor(59, 59, 59);
        fillScaledRect(g, 32, offY + 24, 32, 2);
        if (hasDetail) {
            drawScaledImage(g, this.buttonSheet, 0, 0, 8, 8, 0, off + 79, offY + 3, 0);
            drawScaledImage(g, this.buttonSheet, 8, 0, 8, 8, 0, off + 112, offY + 3, 0);
            drawScaledImage(g, this.buttonSheet, 16, 0, 8, 8, 0, off + 145, offY + 3, 0);
            drawScaledImage(g, this.effectImage, GameState.effectRects[52], GameState.effectRects[53], GameState.effectRects[54], GameState.effectRects[55], 0, off + GameState.effectRects[52], offY + GameState.effectRects[53], 0);
            drawScaledImage(g, this.effectImage, GameState.effectRects[56], GameState.effectRects[57], GameState.effectRects[58], GameState.effectRects[59], 0, off + GameState.effectRects[56], offY + GameState.effectRects[57], 0);
            drawScaledImage(g, this.effectImage, GameState.effectRects[60], GameState.effectRects[61], GameState.effectRects[62], GameState.effectRects[63], 0, off + GameState.effectRects[60], offY + GameState.effectRects[61], 0);
            // Numbers are placed by off2, not by offY. With off2 = 4, the top row is at 4 * 3 / 2
            // = 6 and the bottom row at 24.
            if (preBtnTxt2.length == 2) {
                // Every entry must parse as an int, or Integer.parseInt throws
                // NumberFormatException.
                drawNumber(g, 90, off2 * 3 / 2, Integer.parseInt(preBtnTxt2[0]), false, 0, 0, 0, 0);
                drawNumber(g, 122, off2 * 3 / 2, Integer.parseInt(preBtnTxt2[1]), false, 0, 0, 0, 0);
            } else {
                drawNumber(g, 90, off2 * 3 / 2, Integer.parseInt(preBtnTxt2[0]), false, 0, 0, 0, 0);
                drawNumber(g, 122, off2 * 3 / 2, Integer.parseInt(preBtnTxt2[1]), false, 0, 0, 0, 0);
                drawNumber(g, 155, off2 * 3 / 2, Integer.parseInt(preBtnTxt2[2]), false, 0, 0, 0, 0);
                drawNumber(g, 88, off2 * 6, Integer.parseInt(preBtnTxt2[3]), false, 0, 0, 0, 0);
                drawNumber(g, 116, off2 * 6, Integer.parseInt(preBtnTxt2[4]), false, 0, 0, 0, 0);
                drawNumber(g, 150, off2 * 6, Integer.parseInt(preBtnTxt2[5]), false, 0, 0, 0, 0);
            }
            // Draws tp pips spaced 4 apart from off + 36: tp = 3 puts them at 36, 40 and 44. tp of
            // 0 draws none.
            if (tp > -1) {
                // ctypes 0 and 2 use the pip at iconRects 72; ctypes 1 and 3 use the one at 68.
                if (ctype == 0 || ctype == 2) {
                    for (int i = 0; i < tp; i++) {
                        drawScaledImage(g, this.backgroundImage2, GameState.iconRects[72], GameState.iconRects[73], GameState.iconRects[74], GameState.iconRects[75], 0, off + 36 + 4 * i, offY + 18, 0);
                    }
                } else {
                    for (int i = 0; i < tp; i++) {
                        drawScaledImage(g, this.backgroundImage2, GameState.iconRects[68], GameState.iconRects[69], GameState.iconRects[70], GameState.iconRects[71], 0, off + 36 + 4 * i, offY + 18, 0);
                    }
                }
            }
        } else {
            // Without detail, two values are shown. The second entry is drawn at x 99 and the
            // first at x 129, at y off2 * 3 - 4.
            drawScaledImage(g, this.effectImage, GameState.effectRects[52], GameState.effectRects[53], GameState.effectRects[54], GameState.effectRects[55], 0, off + 86, offY + 5, 0);
            drawScaledImage(g, this.backgroundImage2, GameState.iconRects[64], GameState.iconRects[65], GameState.iconRects[66], GameState.iconRects[67], 0, off + 117, offY + 5, 0);
            drawNumber(g, 99, off2 * 3 - 4, Integer.parseInt(preBtnTxt2[1]), false, 0, 0, 0, 0);
            drawNumber(g, 129, off2 * 3 - 4, Integer.parseInt(preBtnTxt2[0]), false, 0, 0, 0, 0);
        }
        // ctype 0 and ctype 1 both read factionTable row 0, and ctype 3 reads row 2.
        if (ctype == 0) {
            drawScaledImage(g, this.backgroundImage2, GameState.factionTable[ctype][9], GameState.factionTable[ctype][10], GameState.factionTable[ctype][11], GameState.factionTable[ctype][12], 0, 3 + num, -1 + off2, 0);
        } else {
            drawScaledImage(g, this.backgroundImage2, GameState.factionTable[ctype - 1][9], GameState.factionTable[ctype - 1][10], GameState.factionTable[ctype - 1][11], GameState.factionTable[ctype - 1][12], 0, 3 + num, -1 + off2, 0);
        }
    }

    // Draws the side column listing the units, with their state icons.
    private void drawPlanetCard(Graphics g, int curl, int line, int offX, int offY, boolean hasTrans) {
        // An unknown curl keeps whatever colour is already set. Unlike drawInfoPanel, curl indexes
        // factionTable directly.
        switch (curl) {
            case 0:
                g.setColor(8987439);
                break;
            case 1:
                g.setColor(128);
                break;
            case 2:
                g.setColor(10978608);
                break;
            case 3:
                g.setColor(3115299);
                break;
        }
        fillScaledRect(g, 136 + offX, 15 + offY, 40, 138);
        drawScaledImage(g, this.buttonImage, GameState.buttonRects[36], GameState.buttonRects[37], GameState.buttonRects[38], GameState.buttonRects[39], 0, 136 + offX, 153 + offY, 0);
        g.setColor(3355596);
        // Eight slot boxes 15 apart; slot i starts at y 29 + 15 * i, so the last one is at 134.
        for (int i = 0; i < 8; i++) {
            drawScaledRect(g, 140 + offX, 29 + i * 15 + offY, 16, 14);
        }
        drawScaledImage(g, this.backgroundImage2, GameState.factionTable[curl][9], GameState.factionTable[curl][10], GameState.factionTable[curl][11], GameState.factionTable[curl][12], 0, 149 + offX, 5 + offY, 0);
        // A non-zero line draws only the frame and crest, with no units.
        if (line == 0) {
            if (hasTrans) {
                for (int i = 0; i < this.game.unitList.length; i++) {
                    // unitList may hold empty slots, and those are skipped. teamUnits entries are
                    // read without a null check.
                    if (this.game.unitList[i] != null) {
                        drawCharacter(g, this.game.unitList[i].type, 0, this.game.unitList[i].hp, 141 + offX, 30 + i * 15 + offY);
                        drawIcon2(g, this.game.unitList[i].status, 160 + offX, 30 + i * 15 + offY);
                    }
                }
            } else {
                for (int i = 0; i < this.game.teamUnits[this.game.selectedIndex].length; i++) {
                    drawCharacter(g, this.game.teamUnits[this.game.selectedIndex][i].type, 0, this.game.teamUnits[this.game.selectedIndex][i].hp, 141 + offX, 30 + i * 15 + offY);
                    drawIcon2(g, this.game.teamUnits[this.game.selectedIndex][i].status, 160 + offX, 30 + i * 15 + offY);
                }
            }
        }
    }

    // Draws the state icon for the given status code; 0 and unknown codes draw nothing.
    private void drawIcon2(Graphics g, int lx, int x, int y) {
        // Codes 1, 4 and 7 move right 4 and down 3. Codes 2, 5 and 8 move down 3 only.
        if (lx == 1 || lx == 4 || lx == 7) {
            x += 4;
            y += 2 + 1;
        } else if (lx == 2 || lx == 5 || lx == 8) {
            y += 2 + 1;
        }
        int index = 0;
        if (lx == 1) {
            // Works out to 96.
            index = 120 - 6 - 6 - 6 - 6;
        } else if (lx == 2) {
            index = 92;
        } else if (lx == 3) {
            index = 8;
        } else if (lx == 4) {
            index = 88;
        } else if (lx == 5) {
            index = 84;
        } else if (lx == 6) {
            index = 4;
        } else if (lx == 7) {
            index = 80;
        } else if (lx == 8) {
            index = 76;
        }
        if (index > 0) {
            drawScaledImage(g, this.backgroundImage2, GameState.iconRects[index], GameState.iconRects[index + 1], GameState.iconRects[index + 2], GameState.iconRects[index + 3], 0, x, y, 0);
        }
    }

    GameState game;
    int menuIndex2;
    /**
     * -1 before any animation frame has been chosen.
     */
    int animFrame = -1;
    Image backgroundImage2;
    Image effectImage;
    Image[] frameImages = new Image[4];
    Image iconImage;
    Image buttonSheet;
    Image buttonImage;
    Image bannerImage;
    /**
     * Font.getFont(0, 1, 8) is FACE_SYSTEM, STYLE_BOLD and SIZE_SMALL.
     */
    public static final Font smallFont = Font.getFont(0, 1, 8);
    static final int FRAME_TYPES = 2;
    int animTick;
    int[][] grid;
    boolean dirty;
    int cursor;
}
