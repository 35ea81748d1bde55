import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

class GameCanvas extends Canvas
  implements Runnable, PlayerListener, CommandListener
{
  GameState game;
  Image effectImage;
  Image digitImage;
  Image iconImage;
  Image sheetImage;
  int frame;
  int selection;
  static final int STEP = 2;
  String[] lines;
  // Scale numerators applied against scaleBase
  static int designWidth = 727;
  static int designHeight = 567;
  static int scaleBase = 1000;
  int mode;
  int[][] grid;
  int cursor;
  int scrollStep;
  int scrollTop;

  /**
   * Draws the view for the current game.screen value. Screens not matched here draw nothing.
   */
  private void paintScreen(Graphics graphics) {
    if (this.game.screen == 10)
      drawTable(graphics, this.game.view.pixelY, this.game.rows, this.game.rowFlags, this.game.columnOffset, "出击舰队", this.game.selectedRow, 0, true, this.game.headers, null, true, this.game.rowIcons);
    else if (this.game.screen == 14);
    else if (this.game.screen == 15) {
      if (this.game.confirming)
        drawTable(graphics, this.game.view.pixelY, this.game.rows, this.game.rowFlags, 1, GameState.texts[4][4], this.game.selectedRow, 1, true, this.game.headers, this.game.fundsText, false, null);
      else
        drawTable(graphics, this.game.view.pixelY, this.game.rows, this.game.rowFlags, 1, GameState.texts[0][3], this.game.selectedRow, 1, true, this.game.headers, this.game.fundsText, false, null);
    }
    else if (this.game.screen == 16)
      drawTable(graphics, this.game.view.pixelY, this.game.rows, this.game.rowFlags, this.game.columnOffset, GameState.texts[1][6], this.game.selectedRow, 0, true, this.game.headers, this.game.fundsText, false, null);
    else if (this.game.screen == 17)
      drawTable(graphics, this.game.view.pixelY, this.game.rows, this.game.rowFlags, this.game.columnOffset, GameState.texts[2][5], this.game.selectedRow, 2, true, this.game.headers, this.game.fundsText, false, null);
    else if (this.game.screen == 18)
      drawSummary(graphics, this.game.summary);
    else if (this.game.screen == 19)
      drawTable(graphics, this.game.view.pixelY, this.game.rows, this.game.rowFlags, this.game.columnOffset, GameState.texts[5][5], this.game.selectedRow, 3, true, this.game.headers, this.game.fundsText, true, this.game.rowIcons);
    else if (this.game.screen == 21)
      drawTable(graphics, this.game.view.pixelY, this.game.rows, this.game.rowFlags, this.game.columnOffset, GameState.texts[6][4], this.game.selectedRow, 0, true, this.game.headers, this.game.fundsText, true, this.game.rowIcons);
    else if (this.game.screen == 22) {
      drawPlanetPanel(graphics, this.game.columnOffset, this.game.message, this.game.panelItems, this.game.selectedRow, true, this.game.view.pixelY, this.game.panelState);
      drawDialog(graphics, this.game.dialogText, this.game.dialogIndex, true, false, true);
    }
    else if (this.game.screen == 23) {
      if (this.game.subMode == 0)
        drawTable(graphics, this.game.view.pixelY, this.game.rows, this.game.rowFlags, this.game.columnOffset, GameState.texts[11][7], this.game.selectedRow, 0, true, this.game.headers, this.game.fundsText, false, null);
      else
        drawTable(graphics, this.game.view.pixelY, this.game.rows, this.game.rowFlags, this.game.columnOffset, GameState.texts[11][6], this.game.selectedRow, 0, true, this.game.headers, this.game.fundsText, false, null);
    }
    else if (this.game.screen == 24)
      drawTable(graphics, this.game.view.pixelY, this.game.rows, this.game.rowFlags, this.game.columnOffset, GameState.texts[10][1], this.game.selectedRow, 0, true, this.game.headers, this.game.fundsText, true, this.game.rowIcons);
    else if (this.game.screen == 26)
      drawDetailPanel(graphics, this.game.summary, this.game.selectedRow);
    else if (this.game.screen == 31);
    else if (this.game.screen == 83)
      drawPlanetPanel(graphics, this.game.columnOffset, this.game.message, this.game.panelItems, this.game.selectedRow, true, this.game.view.pixelY, this.game.panelState);
    else if (this.game.screen == 89)
      drawPlanetPanel(graphics, this.game.columnOffset, this.game.message, this.game.panelItems, this.game.selectedRow, true, this.game.view.pixelY, this.game.panelState);
    else if (this.game.screen == 78)
      drawTable(graphics, 0, null, null, 0, this.game.message, -1, 0, false, null, null, false, null);
  }

  private void drawDigits(Graphics graphics, int x, int y, String number) {
    // Each character must be a decimal digit, or parseInt throws; a minus sign is not handled. The
    // digit d uses entries 4d to 4d+3 of digitRegions (x, y, width, height), and glyphs sit 6
    // units apart, so "305" spans x to x+12.
    for (int i = 0; i < number.length(); i++)
      drawScaledRegion(graphics, this.digitImage, GameState.digitRegions[Integer.parseInt(String.valueOf(number.charAt(i))) * 4], GameState.digitRegions[1 + Integer.parseInt(String.valueOf(number.charAt(i))) * 4], GameState.digitRegions[2 + Integer.parseInt(String.valueOf(number.charAt(i))) * 4], GameState.digitRegions[3 + Integer.parseInt(String.valueOf(number.charAt(i))) * 4], 0, x + 6 * i, y, 0);
  }

  /**
   * Returns the list highlight to the first row with no scroll.
   */
  public void resetScroll() {
    this.cursor = (this.scrollTop = this.scrollStep = 0);
  }

  private void drawTable(Graphics graphics, int anchorX, String[][] rows, boolean[] flags, int cols, String title, int selectedRow, int format, boolean drawBorder, String[] stats, String resources, boolean drawIcons, byte[] icons) {
    int y = 0;
    graphics.setColor(0);
    fillScaledRect(graphics, 0, 0, 180, 208);
    graphics.setColor(7237230);
    drawScaledLine(graphics, 90, 0, 90, 208);
    drawScaledLine(graphics, 130, 0, 130, 208);
    drawScaledLine(graphics, 178, 0, 178, 208);
    graphics.setColor(2047669);
    fillScaledRect(graphics, 0, 0, 180, 28);
    graphics.setColor(2397);
    fillScaledRect(graphics, 0, 178, 180, 30);
    graphics.setColor(2906502);
    drawScaledLine(graphics, 0, 178, 176, 178);
    drawScaledLine(graphics, 0, 207, 176, 207);
    graphics.setFont(Font.getFont(0, 0, 0));
    // -1 sets the colour to white; 16711680 (0xFF0000) used below is red.
    graphics.setColor(-1);
    if (stats != null) {
      // cols works as a horizontal offset: only the two columns starting at cols are drawn, and
      // any others are skipped.
      int column = 0; for (int h = cols; h < stats.length; h++) {
        if (column < 2)
          drawScaledString(graphics, stats[h], 90 + 45 * column, 0, 0);
        column++;
      }
    }
    if (resources != null) {
      drawScaledRegion(graphics, this.effectImage, GameState.effectRegions[60], GameState.effectRegions[61], GameState.effectRegions[62], GameState.effectRegions[63], 0, 5, 6, 0);
      drawDigits(graphics, 19, 6, resources);

      if (this.game.screen == 24) {
        // Entries 40 to 43 are the region that follows the ten digit glyphs.
        drawScaledRegion(graphics, this.digitImage, GameState.digitRegions[40], GameState.digitRegions[41], GameState.digitRegions[42], GameState.digitRegions[43], 0, 45, 6, 0);
        drawDigits(graphics, 53, 6, String.valueOf(this.game.extraCount));
      }
    }

    if (title != null) drawScaledString(graphics, title, 88, 178, 17);

    // Move the highlight within the five visible rows, scrolling once it reaches an edge
    if (this.cursor < selectedRow) {
      if (this.scrollStep < 4) this.scrollStep += 1;
      else this.scrollTop += 1;
      this.cursor = selectedRow;
    } else if (this.cursor > selectedRow) {
      if (this.scrollStep > 0) this.scrollStep -= 1;
      else this.scrollTop -= 1;
      this.cursor = selectedRow;
    }

    int row = 0;
    int scroll = this.scrollTop;

    if (rows != null)
      for (int r = 0; r < 5; r++) {
        // Only five rows are visible at a time. flags, and icons when drawn, are indexed like
        // rows, so they must be at least rows.length long.
        if (scroll + r < rows.length)
        {
          if (format == 3)
          {
            // Format 3 also reads game.rowValues at the same index, so that array must cover every
            // row.
            if (flags[(scroll + r)] == true) graphics.setColor(44387);
            else if (this.game.rowValues[(scroll + r)] == 1) graphics.setColor(16711680);
            else graphics.setColor(-1); 
          }
          else if (flags[(scroll + r)] == true) {
            if (this.game.screen == 24) graphics.setColor(16711680);
            else graphics.setColor(44387); 
          }
          else {
            graphics.setColor(-1);
          }
          // In format 2 the selected row shows its rowValues number in place of its name.
          if ((format != 2) || (selectedRow != scroll + r))
            drawScaledString(graphics, rows[(scroll + r)][0], 8, 28 + 30 * r + y, 0);
          if (format == 0) {
            int column = 0; for (int h = cols; h < rows[(scroll + r)].length; h++) {
              if (column < 2)
                drawScaledString(graphics, rows[(scroll + r)][h], 92 + 40 * column, 28 + 30 * r + y, 0);
              column++;
            }
          } else if (format == 1) {
            // Format 1 ignores cols and always reads columns 1 and 2, so each row needs at least
            // three entries.
            for (int h = 1; h < 3; h++) {
              drawScaledString(graphics, rows[(scroll + r)][h], 92 + 45 * (h - 1), 28 + 30 * r + y, 0);
            }
          }
          else if (format == 2) {
            if (selectedRow == scroll + r)
              drawScaledString(graphics, String.valueOf(this.game.rowValues[selectedRow]), 8, 28 + 30 * r + y, 0);
            int column = 0; for (int h = cols; h < rows[(scroll + r)].length; h++) {
              if (column < 2)
                drawScaledString(graphics, rows[(scroll + r)][h], 92 + 40 * column, 28 + 30 * r + y, 0);
              column++;
            }
          } else if (format == 3) {
            int column = 0; for (int h = cols; h < rows[(scroll + r)].length; h++) {
              if (column < 2)
                drawScaledString(graphics, rows[(scroll + r)][h], 92 + 40 * column, 28 + 30 * r + y, 0);
              column++;
            }
          }
          if (drawIcons) drawRowIcon(graphics, icons[r + scroll], 5, 30 + 30 * r + y);
        }
      }
    if (drawBorder) {
      // These offsets are scaled by hand with designWidth/scaleBase. For example, 159*727/1000
      // gives 115 and 182*567/1000 gives 103, with integer division truncating.
      if (this.game.rightKeyBlink % 2 == 0) graphics.drawRegion(this.iconImage, GameState.iconRegions[36], GameState.iconRegions[37], GameState.iconRegions[38], GameState.iconRegions[39], 0, 159 * designWidth / scaleBase, 182 * designHeight / scaleBase, 0);
      if (this.game.leftKeyBlink % 2 == 0) graphics.drawRegion(this.iconImage, GameState.iconRegions[40], GameState.iconRegions[41], GameState.iconRegions[42], GameState.iconRegions[43], 0, 2 * designWidth / scaleBase, 182 * designHeight / scaleBase, 0);
    }
    // Passing -1 as selectedRow hides the highlight and the left arrow, as screen 78 does.
    if (selectedRow > -1) {
      graphics.setColor(16711680);
      int adjust = 0;
      // The highlight sits scrollStep slots below the 28-unit header, using frameDelay as the slot
      // spacing. With frameDelay 30 and scrollStep 4 this gives 148. The clamp keeps its top at
      // 152 or above.
      int lineY = this.scrollStep * this.game.view.frameDelay + 28 + y;
      if (lineY > 152 + y) lineY = 152 + y;
      graphics.setColor(16711680);
      drawScaledLine(graphics, 0, lineY, 176, lineY);
      drawScaledLine(graphics, 0, lineY + this.game.view.frameDelay - 2, 176, lineY + this.game.view.frameDelay - 2);
      fillScaledRect(graphics, 0, lineY, 6, 29);
      fillScaledRect(graphics, 172, lineY, 6, 29);
      // The left arrow shows only when cols is 2 or more.
      if (cols - 1 > 0) drawIcon(graphics, 82, 10, 1);
    }
    // The right arrow shows while more than two columns remain from cols onward.
    if ((stats != null) && (cols < stats.length - 2)) drawIcon(graphics, 172, 10, 0);
  }

  private void drawSummary(Graphics graphics, String[] info) {
    graphics.setColor(0);
    fillScaledRect(graphics, 0, 0, 180, 208);
    graphics.setColor(2047669);
    fillScaledRect(graphics, 0, 0, 180, 30);
    graphics.setColor(2397);
    fillScaledRect(graphics, 0, 178, 180, 30);
    graphics.setColor(-1);
    graphics.setFont(Font.getFont(0, 0, 0));
    for (int row = 0; row < 3; row++)
      drawScaledString(graphics, GameState.texts[4][row], 11, 40 + 30 * row, 0);
    // info needs at least three entries. info[1] gets the month unit appended.
    drawScaledString(graphics, info[0], 65, 40, 0);
    drawScaledString(graphics, info[2], 65, 70, 0);
    drawScaledString(graphics, new String(new StringBuffer().append(info[1]).append("个月").toString()), 65, 100, 0);
    if (this.game.confirming) drawScaledString(graphics, GameState.texts[4][4], 88, 178, 17);
    else drawScaledString(graphics, GameState.texts[4][3], 88, 178, 17);
    if (this.game.rightKeyBlink % 2 == 0) graphics.drawRegion(this.iconImage, GameState.iconRegions[36], GameState.iconRegions[37], GameState.iconRegions[38], GameState.iconRegions[39], 0, 155 * designWidth / scaleBase, 182 * designHeight / scaleBase, 0);
    if (this.game.leftKeyBlink % 2 == 0) graphics.drawRegion(this.iconImage, GameState.iconRegions[40], GameState.iconRegions[41], GameState.iconRegions[42], GameState.iconRegions[43], 0, 7 * designWidth / scaleBase, 182 * designHeight / scaleBase, 0);
    graphics.setColor(16711680);
    drawScaledLine(graphics, 0, 178, 180, 178);
    drawScaledLine(graphics, 0, 207, 180, 207);
    fillScaledRect(graphics, 0, 178, 6, 30);
    fillScaledRect(graphics, 174, 178, 6, 30);
  }
}
