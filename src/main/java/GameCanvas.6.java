import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;

/**
 * Canvas that draws the game from GameState in a logical layout about 176 units wide, scaled to
 * the device size at draw time.
 */
class GameCanvas extends Canvas implements Runnable, PlayerListener, CommandListener {
    GameState game;

    int bgmState;

    Image effectImage;
    Image iconImage;
    Image arrowImage;
    Image bannerImage;

    static final byte MARKER_STAGE = 13;
    public static final Font FONT_LARGE = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    static final int STEP_X = 2;
    static final int STEP_Y = 2;

    String[] labels;

    // Layout coordinates are scaled by deviceWidth / scaleBase and deviceHeight / scaleBase.
    static int deviceWidth = 727;
    /**
     * Example: logical x 176 becomes 176 * 727 / 1000 = 127 px. Integer division truncates, so
     * neighbouring logical units can land on the same pixel.
     */
    static int deviceHeight = 567;
    static int scaleBase = 1000;

    Display display;
    int tick;
    int[][] grid;
    boolean dirty;

    void drawDefeat(Graphics g) {
        g.setFont(FONT_LARGE);
        g.setColor(0xffffff);
        // The white band is 50 high and the black band 46 high, 2 lower, which leaves a 2-unit
        // white edge above and below the text.
        fillScaledRect(g, 0, 100, 180, 50);
        g.setColor(0);
        fillScaledRect(g, 0, 102, 180, 46);
        drawOutlinedText(g, "\u4f5c\u6218\u5931\u8d25", 89, 110, 0xffe65a, 0xff0000, Graphics.HCENTER | Graphics.TOP);
    }

    private void drawUnits(Graphics g) {
        if (effectImage != null) {
            // effectRegions holds four ints per region, so region n starts at index n * 4.
            switch (game.activeUnit.typeName) {
                case 0: {
                    // In state 70 the effect is placed in screen coordinates; in every other state
                    // the camera offset is subtracted.
                    if (game.state == 70) {
                        drawScaledRegion(g, effectImage, GameState.effectRegions[game.activeUnit.typeBase * 4], GameState.effectRegions[game.activeUnit.typeBase * 4 + 1], GameState.effectRegions[game.activeUnit.typeBase * 4 + 2], GameState.effectRegions[game.activeUnit.typeBase * 4 + 3], Sprite.TRANS_NONE, game.activeUnit.typeCount, game.activeUnit.waitTime, 0);
                    } else {
                        drawScaledRegion(g, effectImage, GameState.effectRegions[game.activeUnit.typeBase * 4], GameState.effectRegions[game.activeUnit.typeBase * 4 + 1], GameState.effectRegions[game.activeUnit.typeBase * 4 + 2], GameState.effectRegions[game.activeUnit.typeBase * 4 + 3], Sprite.TRANS_NONE, game.activeUnit.typeCount - game.cameraX, game.activeUnit.waitTime - game.cameraY, 0);
                    }
                }
                break;
                case 2:
                    // drawRegion is called directly here, so the destination is scaled inline.
                    // Each menu entry sits 20 units to the right of the previous one.
                    g.drawRegion(iconImage, GameState.iconRegions[4 * 8], GameState.iconRegions[4 * 8 + 1], GameState.iconRegions[4 * 8 + 2], GameState.iconRegions[4 * 8 + 3], Sprite.TRANS_NONE, (game.menuX + game.menuIndex * 20 - 1 - game.cameraX) * deviceWidth / scaleBase, (game.menuY - 1 - game.cameraY) * deviceHeight / scaleBase, 0);
                    if ((game.state == 51) || (game.state == 61) || (game.state == 124)) {
                        drawDialog(g, game.menuItems, game.menuIndex, false, false, false);
                    } else {
                        drawDialog(g, game.menuItems, game.menuIndex, false, false, true);
                    }
                    break;
                case 7: {
                    drawScaledRegion(g, effectImage, GameState.effectRegions[(10 + game.activeUnit.typeBase) * 4], GameState.effectRegions[(10 + game.activeUnit.typeBase) * 4 + 1], GameState.effectRegions[(10 + game.activeUnit.typeBase) * 4 + 2], GameState.effectRegions[(10 + game.activeUnit.typeBase) * 4 + 3], Sprite.TRANS_NONE, game.activeUnit.typeCount - game.cameraX, game.activeUnit.waitTime - game.cameraY, 0);
                    g.setColor(0x00eef7);
                    g.setStrokeStyle(Graphics.DOTTED);
                    drawScaledLine(g, game.lineStart[0] - game.cameraX, game.lineStart[1] - game.cameraY, game.activeUnit.typeCount - game.cameraX, game.activeUnit.cooldown - game.cameraY);
                    // Stroke style stays set on the Graphics, so it is reset to keep later lines
                    // solid.
                    g.setStrokeStyle(Graphics.SOLID);
                }
                break;
                case 8: {
                    // In states other than 53 and 14 this case draws nothing.
                    if (game.state == 53) {
                        drawDialog(g, game.menuItems, game.menuIndex, true, false, false);
                    } else if (game.state == 14) {
                        drawDialog(g, game.menuItems, game.menuIndex, true, false, true);
                    }
                }
                break;
                case 10:
                    g.setColor(0xff0000);
                    drawNumber(g, game.activeUnit.defenseGain, game.activeUnit.spawnTick + game.valueOffset * 15, 16, 14);
                    break;
                case 11: {
                    boolean t = false;
                    // The effect is hidden when the corner check is on and the unit is inside the
                    // top-left 65 x 75 area. It is also hidden while lockCount is nonzero or in
                    // state 40.
                    if (game.checkCorner) {
                        if (game.activeUnit.typeCount < 65 && game.activeUnit.waitTime < 75) {
                            t = false;
                        } else {
                            t = true;
                        }
                    } else {
                        t = true;
                    }
                    if ((t && game.lockCount == 0) && !(game.state == 40)) {
                        drawScaledRegion(g, effectImage, GameState.effectRegions[7 * 4], GameState.effectRegions[7 * 4 + 1], GameState.effectRegions[7 * 4 + 2], GameState.effectRegions[7 * 4 + 3], Sprite.TRANS_NONE, game.activeUnit.typeCount + 2, game.activeUnit.waitTime + 2, 0);
                        drawScaledRegion(g, effectImage, GameState.effectRegions[game.activeUnit.typeBase * 4], GameState.effectRegions[game.activeUnit.typeBase * 4 + 1], GameState.effectRegions[game.activeUnit.typeBase * 4 + 2], GameState.effectRegions[game.activeUnit.typeBase * 4 + 3], Sprite.TRANS_NONE, game.activeUnit.typeCount + 9, game.activeUnit.waitTime + 4, 0);
                    }
                }
                break;
                case 12:
                    drawScaledRegion(g, effectImage, GameState.effectRegions[8 * 4], GameState.effectRegions[8 * 4 + 1], GameState.effectRegions[8 * 4 + 2], GameState.effectRegions[8 * 4 + 3], Sprite.TRANS_NONE, game.activeUnit.typeCount, game.activeUnit.waitTime, 0);
                    break;
                case 13:
                case 14: {
                    drawScaledRegion(g, effectImage, GameState.effectRegions[9 * 4], GameState.effectRegions[9 * 4 + 1], GameState.effectRegions[9 * 4 + 2], GameState.effectRegions[9 * 4 + 3], Sprite.TRANS_NONE, game.activeUnit.typeCount, game.activeUnit.waitTime, 0);
                }
                break;
                case 15: {
                    // Even typeBase draws regions 3 and 6; odd typeBase draws regions 5 and 4.
                    if ((game.activeUnit.typeBase % 2) == 0) {
                        drawScaledRegion(g, effectImage, GameState.effectRegions[3 * 4], GameState.effectRegions[3 * 4 + 1], GameState.effectRegions[3 * 4 + 2], GameState.effectRegions[3 * 4 + 3], Sprite.TRANS_NONE, game.activeUnit.typeCount + 5, game.activeUnit.waitTime + 4, 0);
                        drawScaledRegion(g, effectImage, GameState.effectRegions[6 * 4], GameState.effectRegions[6 * 4 + 1], GameState.effectRegions[6 * 4 + 2], GameState.effectRegions[6 * 4 + 3], Sprite.TRANS_NONE, game.activeUnit.typeCount + 1, game.activeUnit.waitTime + 1, 0);
                    } else {
                        drawScaledRegion(g, effectImage, GameState.effectRegions[5 * 4], GameState.effectRegions[5 * 4 + 1], GameState.effectRegions[5 * 4 + 2], GameState.effectRegions[5 * 4 + 3], Sprite.TRANS_NONE, game.activeUnit.typeCount + 4, game.activeUnit.waitTime + 3, 0);
                        drawScaledRegion(g, effectImage, GameState.effectRegions[4 * 4], GameState.effectRegions[4 * 4 + 1], GameState.effectRegions[4 * 4 + 2], GameState.effectRegions[4 * 4 + 3], Sprite.TRANS_NONE, game.activeUnit.typeCount, game.activeUnit.waitTime, 0);
                    }
                    int hp[] = new int[2];
                    if (game.readProgress(hp)) {
                        // Progress bar: a black 20 x 4 frame, an 18 x 2 yellow track, then a green
                        // fill hp[1] wide. The fill is not clamped, so values above 18 run past
                        // the track.
                        g.setColor(0);
                        fillScaledRect(g, game.activeUnit.typeCount + 1, game.activeUnit.waitTime + 1, 20, 4);
                        g.setColor(0xffce00);
                        fillScaledRect(g, game.activeUnit.typeCount + 2, game.activeUnit.waitTime + 2, 18, 2);
                        g.setColor(0x448e5f);
                        fillScaledRect(g, game.activeUnit.typeCount + 2, game.activeUnit.waitTime + 2, hp[1], 2);
                    }
                }
                break;
                default:
                    break;
            }
        }
        if (game.showHint) {
            // Passing 100 as the selection takes the over-99 path in drawDialog, which shows only
            // the first line, centred.
            drawDialog(g, GameState.hintTexts[8], 100, false, false, true);
        }
    }

    /**
     * A selection over 99 draws lines[0] as a centred bold notice in the bottom panel. Otherwise,
     * with multiSelect off, selected must be a valid index into lines.
     */
    private void drawDialog(Graphics g, String lines[], int selected, boolean multiSelect, boolean reinforce, boolean isBottom) {
        if (selected > 99) {
            g.setColor(0);
            fillScaledRect(g, 0, 176, 180, 30);
            g.setColor(0x2c5986);
            drawScaledLine(g, 0, 176, 176, 176);
            g.setColor(0x2c5986);
            drawScaledLine(g, 0, 207, 176, 207);
            g.setColor(0xffffff);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            drawScaledString(g, lines[0], 88, 176 + 2, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        // The bottom panel covers y 176 to 207 and the top panel y 0 to 32. The reinforce icons
        // are drawn only in the bottom panel.
        if (isBottom) {
            g.setColor(0);
            fillScaledRect(g, 0, 176, 180, 30);
            g.setColor(0x2c5986);
            drawScaledLine(g, 0, 176, 176, 176);
            g.setColor(0x2c5986);
            drawScaledLine(g, 0, 207, 176, 207);
            g.setColor(0xffffff);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            if (!multiSelect) {
                drawScaledString(g, lines[selected], 13, 176 + 2, 0);
            } else {
                for (int i = 0; i < lines.length; i++) {
                    if (i == selected) {
                        g.setColor(0xff0000);
                    } else {
                        g.setColor(0xffffff);
                    }
                    // Columns are 42 units apart, so a fifth entry would start at 181, past the
                    // 176-unit width.
                    drawScaledString(g, lines[i], 13 + 42 * i, 176 + 2, 0);
                }
            }
            if (reinforce) {
                // Icon 9 goes at the right edge (x 159) and icon 10 at the left (x 2). Their
                // positions are scaled inline because drawRegion is called directly.
                g.drawRegion(iconImage, GameState.iconRegions[4 * 9], GameState.iconRegions[4 * 9 + 1], GameState.iconRegions[4 * 9 + 2], GameState.iconRegions[4 * 9 + 3], Sprite.TRANS_NONE, 159 * deviceWidth / scaleBase, 182 * deviceHeight / scaleBase, 0);
                g.drawRegion(iconImage, GameState.iconRegions[4 * 10], GameState.iconRegions[4 * 10 + 1], GameState.iconRegions[4 * 10 + 2], GameState.iconRegions[4 * 10 + 3], Sprite.TRANS_NONE, 2 * deviceWidth / scaleBase, 182 * deviceHeight / scaleBase, 0);
            }
        } else {
            g.setColor(0);
            fillScaledRect(g, 0, 0, 180, 30);
            g.setColor(0x2c5986);
            drawScaledLine(g, 0, 2, 176, 2);
            drawScaledLine(g, 0, 32, 176, 32);
            g.setColor(0xffffff);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            if (!multiSelect) {
                drawScaledString(g, lines[selected], 8, 2, 0);
            } else {
                for (int i = 0; i < lines.length; i++) {
                    if (i == selected) {
                        g.setColor(0xff0000);
                    } else {
                        g.setColor(0xffffff);
                    }
                    drawScaledString(g, lines[i], 9 + 42 * i, 2, 0);
                }
            }
        }
    }

    /**
     * Type 0 draws the arrow mirrored, 1 plain, 2 rotated 270 and 3 rotated 90. Any other value
     * draws nothing.
     */
    private void drawIcon(Graphics g, int x, int y, int iconType) {
        switch (iconType) {
            case 0:
                // The real image size is converted to logical units here. Example: a 16 px wide
                // image gives 16 * 1000 / 727 = 22.
                drawScaledRegion(g, arrowImage, 0, 0, arrowImage.getWidth() * scaleBase / deviceWidth, arrowImage.getHeight() * scaleBase / deviceHeight, Sprite.TRANS_MIRROR, x, y, 0);
                break;
            case 1:
                drawScaledImage(g, arrowImage, x, y, 0);
                break;
            case 2:
                drawScaledRegion(g, arrowImage, 0, 0, arrowImage.getWidth() * scaleBase / deviceWidth, arrowImage.getHeight() * scaleBase / deviceHeight, Sprite.TRANS_ROT270, x, y, 0);
                break;
            case 3:
                drawScaledRegion(g, arrowImage, 0, 0, arrowImage.getWidth() * scaleBase / deviceWidth, arrowImage.getHeight() * scaleBase / deviceHeight, Sprite.TRANS_ROT90, x, y, 0);
                break;
            default:
                break;
        }
    }

    private void drawSprites(Graphics g) {
        for (int i = 0; i < game.units.length; i++) {
            if (game.units[i][0] != null) {
                // Only units whose first entry is non-null are drawn, and only when their status
                // is positive and not 3.
                if (game.unitStatus[i] > 0 && game.unitStatus[i] != 3) {
                    drawCharacter(g, game.units[i][0].spriteId, Sprite.TRANS_NONE, game.units[i][0].banner, game.unitPositions[i][0] - game.cameraX, game.unitPositions[i][1] - game.cameraY);
                }
            }
        }
    }

    private void drawCharacter(Graphics g, int spriteId, int transform, int bannerFlag, int x, int y) {
        // Id 0 is left as 0. Any other id is multiplied by 4 to give its offset into
        // bannerRegions.
        if (spriteId > 0) {
            spriteId *= 4;
        }
        int spriteId2;
        // Any transform other than TRANS_NONE is drawn as value 2, which is Sprite.TRANS_MIRROR.
        if (transform == Sprite.TRANS_NONE) {
            spriteId2 = 0;
        } else {
            spriteId2 = 2;
        }

        drawScaledRegion(g, bannerImage, GameState.bannerRegions[spriteId], GameState.bannerRegions[spriteId + 1], GameState.bannerRegions[spriteId + 2], GameState.bannerRegions[spriteId + 3], spriteId2, x, y, 0);
        // Flags 0 to 3 map to banner regions 23, 21, 22 and 20. Other values are left unchanged
        // and, if positive, used directly as the region offset.
        switch (bannerFlag) {
            case 0:
                bannerFlag = 4 * 23;
                break;
            case 1:
                bannerFlag = 4 * 21;
                break;
            case 2:
                bannerFlag = 4 * 22;
                break;
            case 3:
                bannerFlag = 4 * 20;
                break;
            default:
                break;

        }
        int x2 = 0;
        int y2 = 0;
        if (spriteId2 == Sprite.TRANS_NONE) {
            x2 = 0;
            y2 = 8;
        } else {
            // A mirrored body moves the banner 5 units right. Both orientations place it 8 units
            // down.
            x2 = 5;
            y2 = 8;
        }
        if (bannerFlag > 0) {
            drawScaledRegion(g, bannerImage, GameState.bannerRegions[bannerFlag], GameState.bannerRegions[bannerFlag + 1], GameState.bannerRegions[bannerFlag + 2], GameState.bannerRegions[bannerFlag + 3], Sprite.TRANS_NONE, x + x2, y + y2, 0);
        }
    }

    private void drawBanner(Graphics g) {
        int c = 0;
        // The band is centred on y 104 with half-height c: 10 in state 8 and 30 in states 9 and
        // 31. It fills 2c + 1 rows, and the white lines sit one unit outside the band.
        if ((game.state > 7 && game.state < 10) || game.state == 31) {
            switch (game.state) {
                case 8:
                    c = 10;
                    break;
                case 9:
                case 31:
                    c = 30;
                    break;
                default:
                    break;
            }
            g.setColor(0);
            fillScaledRect(g, 0, 104 - c, 176, c * 2 + 1);
            g.setColor(0xffffff);
            drawScaledLine(g, 0, 104 - c - 1, 176, 104 - c - 1);
            drawScaledLine(g, 0, 104 + c + 1, 176, 104 + c + 1);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            if (game.state == 31) {
                g.setColor(0xffc400);
                drawScaledString(g, game.stageTexts[0], 20, 75, 0);
                drawScaledString(g, game.stageTexts[1], 71, 75, 0);
                g.setColor(0xff0000);
                if (game.defending) {
                    drawScaledString(g, "\u9632\u5fa1\u4f5c\u6218\u5f00\u59cb", 36, 105, 0);
                } else {
                    drawScaledString(g, game.stageTexts[2], 36, 105, 0);
                }
                // Clearing dirty here lets the pause in state 32 run again after each pass through
                // state 31.
                dirty = false;
            }
        } else if (game.state > 31 && game.state < 33) {
            if (game.state == 32) {
                // The pause runs on the painting path, so the screen is not redrawn during it. The
                // dirty flag limits it to the first repaint of state 32.
                if (!dirty) {
                    sleepMillis(2 * 1000);
                    dirty = true;
                }
                c = 10;
            }
            g.setColor(0xffffff);
            drawScaledLine(g, 0, 104 - c - 1, 176, 104 - c - 1);
            drawScaledLine(g, 0, 104 + c + 1, 176, 104 + c + 1);
            g.setColor(0);
            fillScaledRect(g, 0, 104 - c, 176, c * 2 + 1);
        }
    }

    private void drawMarkers(Graphics g) {
        // In state 13 with placeMode 0, an x of 0 or less means nothing is being placed yet, so no
        // preview is drawn.
        if ((game.state == 13) && (game.placeMode == 0) && (game.placePosition[0] > 0)) {
            drawCharacter(g, game.placeSprite, Sprite.TRANS_NONE, game.playerBanner, game.placePosition[0] - game.cameraX, game.placePosition[1] - game.cameraY);
        }

        // Modes 1 and 2 draw the preview without checking the position, except in states 81 and
        // 82.
        if (((game.placeMode == 1) || (game.placeMode == 2)) && (game.state != 81) && (game.state != 82)) {
            drawCharacter(g, game.placeSprite, Sprite.TRANS_NONE, game.playerBanner, game.placePosition[0] - game.cameraX, game.placePosition[1] - game.cameraY);
        }

        // There are five marker slots. Only slots flagged 1 are drawn, all with the player's
        // banner.
        for (int i = 0; i < 5; i++) {
            if (game.markerFlags[i] == 1) {
                drawCharacter(g, game.markerSprites[i], Sprite.TRANS_NONE, game.playerBanner, game.markerPositions[i][0] - game.cameraX, game.markerPositions[i][1] - game.cameraY);
            }
        }
    }
}
