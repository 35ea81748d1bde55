import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

class GameCanvas extends Canvas implements Runnable, PlayerListener, CommandListener {
   GameState game;
   int drawPhase;
   int animTick2 = 0;
   int factionSel = 0;
   Image iconImage;
   Image imageE;
   Image bannerImage;
   Image imageL;
   Image imageM;
   static final byte MIRROR_FLAG = 2;
   /**
    * Font.getFont(face, style, size) with face 0 = SYSTEM, style 1 = BOLD and 0 = PLAIN, and size
    * 8 = SMALL, 0 = MEDIUM, 16 = LARGE.
    */
   public static final Font smallFont = Font.getFont(0, 1, 8);
   public static final Font boldFont = Font.getFont(0, 1, 0);
   public static final Font FONT_LARGE = Font.getFont(0, 0, 16);
   static int lastIndex = -1;
   static final int MIRROR_TRANSFORM = 2;
   String[] textLines;
   // Screen coordinates are scaled by designWidth / scaleBase and designHeight / scaleBase
   static int designWidth = 727;
   static int designHeight = 567;
   static int scaleBase = 1000;
   byte[][] byteMap;
   int counter;
   int[][] intMap;

   private void drawSettingsMenu(Graphics graphics) {
      // The panel is drawn only while game.state is 100.
      if (this.game.state == 100) {
         String[][] options = {{"\u97f3\u4e50\u97f3\u6548", "\u5f00", "\u5173"}, {"\u7f51\u683c\u663e\u793a", "\u5f00", "\u5173"}};
         int rowOffset = 5;
         graphics.setColor(255, 255, 0);
         graphics.setFont(boldFont);
         graphics.setFont(Font.getFont(0, 0, 0));
         graphics.setColor(0, 0, 0);
         fillScaledRoundRect(graphics, 13, 52, 150, 120, 10, 10);
         graphics.setColor(255, 255, 255);
         drawScaledRoundRect(graphics, 13, 52, 150, 120, 10, 10);

         for (int row = 0; row < 2; ++row) {
            // factionSel picks which of the two rows gets the marker icon. Rows are 30 units
            // apart.
            if (row == this.factionSel) {
               drawIcon(graphics, 17, 64 + row * 30 + rowOffset, 0);
            }

            graphics.setColor(-1);
            // Anchor 20 is TOP | LEFT.
            drawScaledString(graphics, options[row][0], 30, 57 + 30 * row + rowOffset, 20);
            if (row == 0) {
               // Column 1 of options is shown when the flag is true and column 2 when it is false.
               drawScaledString(graphics, options[row][this.game.soundEnabled ? 1 : 2], 127, 57 + 30 * row + rowOffset, 20);
            } else if (row == 1) {
               drawScaledString(graphics, options[row][this.game.gridEnabled ? 1 : 2], 127, 57 + 30 * row + rowOffset, 20);
            }
         }

         graphics.setColor(255, 255, 0);
         drawScaledString(graphics, "\u53d6\u6d88", 40, 135, 20);
         drawScaledString(graphics, "\u786e\u8ba4", 107, 135, 20);
      }

   }

   // facing 0 draws the sprite unmirrored for the low tile types; tick drives the blinking part of type 21
   void drawTile(Graphics graphics, int tileType, int x, int y, int facing, int tick) {
      // Blink for type 21: ticks 0 to 3 of every 8 draw the part mirrored and ticks 4 to 7 draw it
      // plain. A negative tick gives a remainder of 0 or below, which also counts as mirrored.
      int blinkTransform = 0;
      if (tick % 8 < 4) {
         blinkTransform = 2;
      }

      // Sprites from imageL face one way and sprites from imageM the other. With facing 0, imageL
      // regions are drawn with transform 0 and imageM regions with transform 2
      // (Sprite.TRANS_MIRROR). Any other facing swaps every transform, so both sheets end up
      // facing the same direction.
      if (facing == 0) {
         if (tileType < 11) {
            // tileType is 1-based, so tileType must be at least 1. Entry tileType - 1 of
            // spriteRects holds srcX, srcY, width and height.
            this.drawScaledRegion(graphics, this.imageL, GameState.spriteRects[tileType - 1][0], GameState.spriteRects[tileType - 1][1], GameState.spriteRects[tileType - 1][2], GameState.spriteRects[tileType - 1][3], 0, x, y, 0);
            if (tileType == 9) {
               this.drawScaledRegion(graphics, this.imageL, 154, 81, 24, 6, 0, x + 4, y + 15, 0);
               this.drawScaledRegion(graphics, this.imageL, 156, 89, 13, 3, 0, x + 28, y + 18, 0);
            }
         } else if (tileType != 15 && tileType != 16 && tileType != 21 && tileType != 22 && tileType != 13) {
            if (tileType != 20) {
               this.drawScaledRegion(graphics, this.imageM, GameState.spriteRects[tileType - 1][0], GameState.spriteRects[tileType - 1][1], GameState.spriteRects[tileType - 1][2], GameState.spriteRects[tileType - 1][3], 2, x, y, 0);
            } else {
               this.drawScaledRegion(graphics, this.imageL, GameState.spriteRects[tileType - 1][0], GameState.spriteRects[tileType - 1][1], GameState.spriteRects[tileType - 1][2], GameState.spriteRects[tileType - 1][3], 0, x, y, 0);
            }
         } else if (tileType == 15) {
            this.drawScaledRegion(graphics, this.imageM, GameState.spriteRects[21][0], GameState.spriteRects[21][1], GameState.spriteRects[21][2], GameState.spriteRects[21][3], 2, x, y, 0);
            // The overlay is placed left of x by its own width. The mirrored branch instead places
            // it right of the base by the base width, spriteRects[21][2].
            this.drawScaledRegion(graphics, this.imageM, GameState.spriteRects[tileType - 1][0], GameState.spriteRects[tileType - 1][1], GameState.spriteRects[tileType - 1][2], GameState.spriteRects[tileType - 1][3], 2, x - GameState.spriteRects[tileType - 1][2], y + 3, 0);
         } else if (tileType == 16) {
            this.drawScaledRegion(graphics, this.imageM, GameState.spriteRects[21][0], GameState.spriteRects[21][1], GameState.spriteRects[21][2], GameState.spriteRects[21][3], 2, x, y, 0);
            this.drawScaledRegion(graphics, this.imageM, GameState.spriteRects[tileType - 1][0], GameState.spriteRects[tileType - 1][1], GameState.spriteRects[tileType - 1][2], GameState.spriteRects[tileType - 1][3], 2, x - GameState.spriteRects[tileType - 1][2], y + 10, 0);
         } else if (tileType == 13) {
            this.drawScaledRegion(graphics, this.imageM, GameState.spriteRects[11][0], GameState.spriteRects[11][1], GameState.spriteRects[11][2], GameState.spriteRects[11][3], 2, x + 22, y + 8, 0);
            this.drawScaledRegion(graphics, this.imageM, GameState.spriteRects[tileType - 1][0], GameState.spriteRects[tileType - 1][1], GameState.spriteRects[tileType - 1][2], GameState.spriteRects[tileType - 1][3], 2, x, y, 0);
         } else if (tileType == 21) {
            this.drawScaledRegion(graphics, this.imageL, GameState.spriteRects[20][0], GameState.spriteRects[20][1], GameState.spriteRects[20][2], GameState.spriteRects[20][3], 0, x, y, 0);
            this.drawScaledRegion(graphics, this.imageL, GameState.spriteRects[24][0], GameState.spriteRects[24][1], GameState.spriteRects[24][2], GameState.spriteRects[24][3], blinkTransform, x + 16, y + 24, 0);
         } else if (tileType == 22) {
            this.drawScaledRegion(graphics, this.imageM, GameState.spriteRects[25][0], GameState.spriteRects[25][1], GameState.spriteRects[25][2], GameState.spriteRects[25][3], 2, x, y, 0);
         }
      } else if (tileType < 11) {
         this.drawScaledRegion(graphics, this.imageL, GameState.spriteRects[tileType - 1][0], GameState.spriteRects[tileType - 1][1], GameState.spriteRects[tileType - 1][2], GameState.spriteRects[tileType - 1][3], 2, x, y, 0);
         if (tileType == 9) {
            // When mirrored, the extra pieces of type 9 are positioned from the sprite's right
            // edge (x + width) instead of from x.
            this.drawScaledRegion(graphics, this.imageL, 154, 81, 24, 6, 2, x + GameState.spriteRects[tileType - 1][2] - 30, y + 15, 0);
            this.drawScaledRegion(graphics, this.imageL, 156, 89, 13, 3, 2, x + GameState.spriteRects[tileType - 1][2] - 43, y + 18, 0);
         }
      } else if (tileType != 15 && tileType != 16 && tileType != 21 && tileType != 22 && tileType != 13) {
         if (tileType != 20) {
            this.drawScaledRegion(graphics, this.imageM, GameState.spriteRects[tileType - 1][0], GameState.spriteRects[tileType - 1][1], GameState.spriteRects[tileType - 1][2], GameState.spriteRects[tileType - 1][3], 0, x, y, 0);
         } else {
            this.drawScaledRegion(graphics, this.imageL, GameState.spriteRects[tileType - 1][0], GameState.spriteRects[tileType - 1][1], GameState.spriteRects[tileType - 1][2], GameState.spriteRects[tileType - 1][3], 2, x, y, 0);
         }
      } else if (tileType == 15) {
         this.drawScaledRegion(graphics, this.imageM, GameState.spriteRects[21][0], GameState.spriteRects[21][1], GameState.spriteRects[21][2], GameState.spriteRects[21][3], 0, x, y, 0);
         this.drawScaledRegion(graphics, this.imageM, GameState.spriteRects[tileType - 1][0], GameState.spriteRects[tileType - 1][1], GameState.spriteRects[tileType - 1][2], GameState.spriteRects[tileType - 1][3], 0, x + GameState.spriteRects[21][2], y + 3, 0);
      } else if (tileType == 16) {
         this.drawScaledRegion(graphics, this.imageM, GameState.spriteRects[21][0], GameState.spriteRects[21][1], GameState.spriteRects[21][2], GameState.spriteRects[21][3], 0, x, y, 0);
         this.drawScaledRegion(graphics, this.imageM, GameState.spriteRects[tileType - 1][0], GameState.spriteRects[tileType - 1][1], GameState.spriteRects[tileType - 1][2], GameState.spriteRects[tileType - 1][3], 0, x + GameState.spriteRects[21][2], y + 10, 0);
      } else if (tileType == 13) {
         this.drawScaledRegion(graphics, this.imageM, GameState.spriteRects[11][0], GameState.spriteRects[11][1], GameState.spriteRects[11][2], GameState.spriteRects[11][3], 0, x - 9, y + 8, 0);
         this.drawScaledRegion(graphics, this.imageM, GameState.spriteRects[tileType - 1][0], GameState.spriteRects[tileType - 1][1], GameState.spriteRects[tileType - 1][2], GameState.spriteRects[tileType - 1][3], 0, x, y, 0);
      } else if (tileType == 21) {
         this.drawScaledRegion(graphics, this.imageL, GameState.spriteRects[20][0], GameState.spriteRects[20][1], GameState.spriteRects[20][2], GameState.spriteRects[20][3], 2, x, y, 0);
         this.drawScaledRegion(graphics, this.imageL, GameState.spriteRects[24][0], GameState.spriteRects[24][1], GameState.spriteRects[24][2], GameState.spriteRects[24][3], blinkTransform, x + 15, y + 24, 0);
      } else if (tileType == 22) {
         this.drawScaledRegion(graphics, this.imageM, GameState.spriteRects[25][0], GameState.spriteRects[25][1], GameState.spriteRects[25][2], GameState.spriteRects[25][3], 0, x, y, 0);
      }

   }

   private void drawNumber(Graphics graphics, int x, int y, int value, boolean withSuffix, int suffixX, int suffixY, int padX, int padY) {
      // Negative values are clamped to 0 so that no '-' character reaches Integer.parseInt below,
      // which would throw NumberFormatException.
      if (value < 0) {
         value = 0;
      }

      String text = String.valueOf(value);

      for (int d = 0; d < text.length(); ++d) {
         Image sheet = this.imageE;
         // Each digit's glyph is four consecutive glyphRects entries starting at 164 + digit * 4.
         // For example, digit 3 uses entries 176 to 179.
         short srcX = GameState.glyphRects[164 + Integer.parseInt(String.valueOf(text.charAt(d))) * 4];
         int srcY = GameState.glyphRects[165 + Integer.parseInt(String.valueOf(text.charAt(d))) * 4] * GameCanvas.designHeight / GameCanvas.scaleBase;
         short srcW = GameState.glyphRects[166 + Integer.parseInt(String.valueOf(text.charAt(d))) * 4];
         // Digits advance 8 design units each and are scaled to device pixels. With designWidth
         // 727, the third digit at x 100 lands at (100 + 16) * 727 / 1000 = 84.
         graphics.drawRegion(sheet, srcX, srcY, srcW, GameState.glyphRects[167 + Integer.parseInt(String.valueOf(text.charAt(d))) * 4], 0, (x + 8 * d) * GameCanvas.designWidth / GameCanvas.scaleBase, y * GameCanvas.designHeight / GameCanvas.scaleBase, 0);
      }

      if (withSuffix) {
         // suffixX and suffixY are used as device pixels without the design-to-screen scaling.
         graphics.drawRegion(this.imageE, GameState.glyphRects[96], GameState.glyphRects[97], GameState.glyphRects[98], GameState.glyphRects[99], 0, suffixX, suffixY, 0);
      }

   }

   private void drawSmallNumber(Graphics graphics, int x, int y, int value) {
      if (value < 0) {
         value = 0;
      }

      String text = String.valueOf(value);

      for (int d = 0; d < text.length(); ++d) {
         Image sheet = this.imageE;
         // The smaller digits reuse the same glyphs, trimmed by 1 pixel on each side, and advance
         // 6 units per character.
         int srcX = GameState.glyphRects[164 + Integer.parseInt(String.valueOf(text.charAt(d))) * 4] + 1;
         int srcY = (GameState.glyphRects[165 + Integer.parseInt(String.valueOf(text.charAt(d))) * 4] + 1) * GameCanvas.designHeight / GameCanvas.scaleBase;
         int srcW = GameState.glyphRects[166 + Integer.parseInt(String.valueOf(text.charAt(d))) * 4] - 2;
         graphics.drawRegion(sheet, srcX, srcY, srcW, GameState.glyphRects[167 + Integer.parseInt(String.valueOf(text.charAt(d))) * 4], 0, (x + 6 * d) * GameCanvas.designWidth / GameCanvas.scaleBase, y * GameCanvas.designHeight / GameCanvas.scaleBase, 0);
      }

   }

   private void drawProgressBar(Graphics graphics, int total, int value, int x, int y) {
      this.drawScaledRegion(graphics, this.imageE, GameState.glyphRects[96], GameState.glyphRects[97], 36, GameState.glyphRects[99], 0, x, y, 0);
      this.drawScaledRegion(graphics, this.imageE, GameState.glyphRects[96], GameState.glyphRects[97], 36, GameState.glyphRects[99], 2, x + 36, y, 0);
      // The bar is 72 units wide: the left half plus the mirrored left half. total must not be 0,
      // or the divisions throw ArithmeticException. For example, total 100 and value 25 give a 25
      // * 72 / 100 = 18 unit strip drawn at x + 19.
      if (value <= total / 2) {
         this.drawScaledRegion(graphics, this.imageE, GameState.glyphRects[96] + 36, GameState.glyphRects[97], (total / 2 - value) * 72 / total, GameState.glyphRects[99], 2, x + 37 - (total / 2 - value) * 72 / total, y, 0);
         this.drawScaledRegion(graphics, this.imageE, GameState.glyphRects[96] + 36, GameState.glyphRects[97], 36, GameState.glyphRects[99], 0, x + 36, y, 0);
      } else {
         // Above half, the unfilled part is taken from the right end of the strip. For example,
         // total 100 and value 75 give 18 units drawn at x + 54.
         this.drawScaledRegion(graphics, this.imageE, GameState.glyphRects[96] + 72 - (total - value) * 72 / total, GameState.glyphRects[97], (total - value) * 72 / total, GameState.glyphRects[99], 0, x + value * 72 / total, y, 0);
      }

   }

   private void drawSymbol(Graphics graphics, String symbol, int x, int y) {
      // This compares references, so only the literal strings "-", "*" or "/" (or interned equals)
      // select a glyph. Anything else draws nothing.
      if (symbol == "-") {
         this.drawScaledRegion(graphics, this.imageE, GameState.glyphRects[152], GameState.glyphRects[153], GameState.glyphRects[154], GameState.glyphRects[155], 0, x, y, 0);
      } else if (symbol == "*") {
         this.drawScaledRegion(graphics, this.imageE, GameState.glyphRects[156], GameState.glyphRects[157], GameState.glyphRects[158], GameState.glyphRects[159], 0, x, y, 0);
      } else if (symbol == "/") {
         this.drawScaledRegion(graphics, this.imageE, GameState.glyphRects[160], GameState.glyphRects[161], GameState.glyphRects[162], GameState.glyphRects[163], 0, x, y, 0);
      }

   }

   private void drawVersionInfo(Graphics graphics) {
      String text = "";
      if (!this.game.versionHidden) {
         graphics.setFont(smallFont);
         text = (new StringBuffer()).append(this.game.getVersion()).append(".").append(String.valueOf(GameState.buildNumber)).toString();
         graphics.setColor(255, 255, 255);
         graphics.setFont(Font.getFont(0, 0, 0));
         int half = text.length() / 2;
         // Anchor 17 is TOP | HCENTER, so the text is centred on x 88.
         drawScaledString(graphics, text, 88, 178, 17);
      }

   }

   private void drawGrid(Graphics graphics) {
      graphics.setColor(255, 0, 0);

      for (int row = 0; row < 576 / 32; ++row) {
         for (int col = 0; col < 640 / 32; ++col) {
            // Grid lines are shifted by the camera offset so they scroll with the map in 32-unit
            // cells.
            drawScaledLine(graphics, row * 32 - this.game.cameraX, 0 - this.game.cameraY, row * 32 - this.game.cameraX, 640 - this.game.cameraY);
            drawScaledLine(graphics, 0 - this.game.cameraX, col * 32 - this.game.cameraY, 576 - this.game.cameraX, col * 32 - this.game.cameraY);
         }
      }

   }

   private void drawItems(Graphics graphics, int x, int y, int[] items) {
      for (int slot = 0; slot < 5; ++slot) {
         // Each items entry is a base index into itemRects (srcX, srcY, width, height follow it),
         // and -1 marks an empty slot. items must hold at least 5 entries.
         if (slot == 0 && items[0] > -1) {
            graphics.drawRegion(this.iconImage, GameState.itemRects[items[slot]], GameState.itemRects[items[slot] + 1], GameState.itemRects[items[slot] + 2], GameState.itemRects[items[slot] + 3], 0, x * GameCanvas.designWidth / GameCanvas.scaleBase, y * GameCanvas.designHeight / GameCanvas.scaleBase, 0);
         }

         if (this.game.difficulty >= 1 || this.game.difficulty <= 3) {
            if (items[slot] > -1) {
               // Slots sit 20 design units apart.
               graphics.drawRegion(this.iconImage, GameState.itemRects[items[slot]], GameState.itemRects[items[slot] + 1], GameState.itemRects[items[slot] + 2], GameState.itemRects[items[slot] + 3], 0, (x + 20 * slot) * GameCanvas.designWidth / GameCanvas.scaleBase, y * GameCanvas.designHeight / GameCanvas.scaleBase, 0);
            }
         }
      }

   }

   void drawVictory(Graphics graphics) {
      graphics.setFont(FONT_LARGE);
      graphics.setColor(16777215);
      fillScaledRect(graphics, 0, 100, 180, 50);
      graphics.setColor(0);
      // The black fill is inset 2 units top and bottom only, leaving a white band above and below
      // across the full width.
      fillScaledRect(graphics, 0, 102, 180, 46);
      drawOutlinedText(graphics, "\u4f5c\u6218\u6210\u529f", 89, 110, 16770650, 16711680, 17);
   }
}
