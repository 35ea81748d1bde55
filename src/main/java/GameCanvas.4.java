import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

class GameCanvas extends Canvas implements Runnable, PlayerListener, CommandListener
{
  GameState game;
  int tickCount = 0;
  int animFrame = -1;
  int animMode = -1;
  int animTick2 = 0;
  Image backgroundImage2;
  Image backgroundImage;
  Image bannerImage;
  Image imageK;
  Image imageN;
  static final byte KIND_SPECIAL = 2,
    MODE_SELECT = 12, STAGE_LOSE = 13, PLAY_STATE = 15;
  int menuCursor;
  static final int BOARD_LAYERS = 3;
  static final int FRAME_TYPES = 2;
  String labels[];
  int lineCount;
  static int designWidth = 727, designHeight = 567, scaleBase = 1000;
  int mapIndex;
  int animTick;
  int grid[][];
  byte lastTrack;
  public RecordStore recordStore;

  /**
   * Paint order matters. Board, selection, menu and cursor come first, then at most one state
   * overlay from the else-if chain, then the mark animation, and the minimap last so it sits on
   * top.
   */
  private void paintGame(Graphics g)
  {
    if (game.inGame)
    {
      paintBoard(g);
      paintSelection(g);
      drawSettingsMenu(g);
      paintCursor(g);

      // The chain is checked in order. attackBlocked is shown only when none of the states tested
      // before it matches.
      if (game.state == 54 || game.state == 56)
      {
        drawTable(g, game.activePlayer.id, game.tableRows,
                game.tableFlags, game.selectedIndex, "", game.scrollOffset, 0,
                false, game.tableStyle, null,
                true, game.tableMarks);
      }
      else if (game.state == 77) // 战舰界面
      {
        g.setColor(0xFFFFFF);
        drawScaledString(g, "没有舰队信息", 88, 104, Graphics.HCENTER | Graphics.TOP);
      }
      else if (game.state == 64)
      {
        drawTable(g, game.activePlayer.id, game.tableRows,
                game.tableFlags, game.selectedIndex, GameState.texts[6][5], game.scrollOffset, 0,
                false, game.tableStyle, null,
                false, null);
      }
      else if (game.state == 91 && !game.aimHidden)
      {
        g.setColor(0xFF0000);

        if (game.skillType == 0)
        {
          if (game.arrowLength == -1)
          {
            switch (game.arrowDirection)
            {
              case 0:
              case 2:
                // 22 / 2 is 11, half of a 22-unit cell, so the arrow starts at the cell centre.
                // With arrowLength -1, only a 6-unit stub is drawn: down for directions 0 and 2,
                // up for 1 and 3.
                drawArrow(g, game.arrowOrigin[0] + 22 / 2, game.arrowOrigin[1] + 22 / 2, game.arrowOrigin[0] + 22 / 2, game.arrowOrigin[1] + 6 + 22 / 2, game.arrowDirection,
                        game.arrowLength);
                break;

              case 1:
              case 3:
                drawArrow(g, game.arrowOrigin[0] + 22 / 2, game.arrowOrigin[1] + 22 / 2, game.arrowOrigin[0] + 22 / 2, game.arrowOrigin[1] - 6 + 22 / 2, game.arrowDirection,
                        game.arrowLength);
                break;
            }
          }
          else
          {
            switch (game.arrowDirection)
            {
              case 0:
                drawArrow(g, game.arrowOrigin[0] + 22 / 2, game.arrowOrigin[1] + 22 / 2, game.arrowOrigin[0] + 6 + 22 / 2, game.arrowOrigin[1] + game.arrowLength + 22 / 2, game.arrowDirection,
                        game.arrowLength);
                break;

              case 1:
                drawArrow(g, game.arrowOrigin[0] + 22 / 2, game.arrowOrigin[1] + 22 / 2, game.arrowOrigin[0] + 6 + 22 / 2, game.arrowOrigin[1] - game.arrowLength + 22 / 2, game.arrowDirection,
                        game.arrowLength);
                break;

              case 2:
                drawArrow(g, game.arrowOrigin[0] + 22 / 2, game.arrowOrigin[1] + 22 / 2, game.arrowOrigin[0] - 6 + 22 / 2, game.arrowOrigin[1] + game.arrowLength + 22 / 2, game.arrowDirection,
                        game.arrowLength);
                break;

              case 3:
                drawArrow(g, game.arrowOrigin[0] + 22 / 2, game.arrowOrigin[1] + 22 / 2, game.arrowOrigin[0] - 6 + 22 / 2, game.arrowOrigin[1] - game.arrowLength + 22 / 2, game.arrowDirection,
                        game.arrowLength);
                break;
            }
          }
        }

        // targetSide 0 marks the enemy position and 1 the own position. Any other value draws no
        // mark.
        if (game.skillCategory == 1)
        {
          if (game.skillType > 0 && game.skillType <= 13)
          {
            if (game.targetSide == 0)
              drawUnitSprites(g, game.skillType, game.enemyPosition);
            else if (game.targetSide == 1)
              drawUnitSprites(g, game.skillType, game.ownPosition);
          }
        }
        else if (game.skillType > 0 && game.skillType <= 6)
        {
          if (game.targetSide == 0)
            drawUnitIcon(g, game.skillType, game.enemyPosition);
          else if (game.targetSide == 1)
            drawUnitIcon(g, game.skillType, game.ownPosition);
        }
      }
      else if (game.attackBlocked)
      {
        g.setColor(0x000000);
        fillScaledRect(g, 38, 85, 100, 27);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        drawScaledRect(g, 38, 85, 100, 27);
        drawScaledString(g, "攻击不可能", 88, 85 + 5, Graphics.HCENTER | Graphics.TOP);
      }
      else if (game.state == 72)
      {
        g.setColor(0x000000);
        fillScaledRect(g, 38, 85, 100, 27);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        drawScaledRect(g, 38, 85, 100, 27);
        drawScaledString(g, "移动不可能", 88, 85 + 5, Graphics.HCENTER | Graphics.TOP);
      }
      else if (game.state == 68)
      {
        drawPlanetCard(g, game.selectedIndex, game.cardInfo, game.cardPlanet, game.scrollOffset, true, game.activePlayer.id, game.cardOrigin);
      }
      else if (game.state == 122)
      {
        drawTurnLabel(g);
        // This counter advances once per paint while state 122 is shown, so it counts frames
        // rather than time.
        game.turnLabelTicks++;
      }

      // 逐帧播放标记动画，播完后复位
      if (animMode == 0)
      {
        // animFrame is advanced before drawing, so frames 0 through 14 are painted and the reset
        // happens on the next paint. drawUnitSprites has no case for 0 or 14, so the first and
        // last frames show no mark.
        if (animFrame <= 13)
        {
          animFrame++;
          drawUnitSprites(g, animFrame, game.ownPosition);
        }
        else
        {
          animFrame = -1;
          animMode = -1;
        }
      }
      else if (animMode == 1)
      {
        if (animFrame <= 13)
        {
          animFrame++;
          drawUnitSprites(g, animFrame, game.enemyPosition);
        }
        else
        {
          animFrame = -1;
          animMode = -1;
        }
      }
      drawBoardCells(g);
    }
  }

  private void paintSelection(Graphics g)
  {
    if (game.state == 101)
    {
      // flashTimer below 10 outlines the own cell and from 10 on the enemy cell. % 4 > 1 makes the
      // outline visible on 2 of every 4 ticks, for example 2, 3, 6 and 7.
      if (game.flashTimer < 10) // 自己的
      {
        if (game.flashTimer % 4 > 1)
        {
          g.setColor(0xC7EF09);
          drawScaledRect(g, game.ownPosition[0], game.ownPosition[1], 22, 22);
        }
      }
      else // 敌方
      {
        if (game.flashTimer % 4 > 1)
        {
          g.setColor(0xF2F50B);
          drawScaledRect(g, game.enemyPosition[0], game.enemyPosition[1], 22, 22);
        }
      }
    }
  }

  void drawArrow(Graphics g, int sx, int sy, int ex, int ey, int direction, int length)
  {
    // offsets of the two arrowhead strokes
    int w_x = 0, w_y = 0, h_x = 0, h_y = 0;

    switch (direction)
    {
      case 0:
        {
          w_x = -6;
          w_y = 0;

          h_x = 0;
          h_y = -6;
        }break;

      case 1:
        {
          w_x = -6;
          w_y = 0;

          h_x = 0;
          h_y = 6;
        }break;

      case 2:
        {
          w_x = 6;
          w_y = 0;

          h_x = 0;
          h_y = -6;
        }break;

      case 3:
        {
          w_x = 6;
          w_y = 0;

          h_x = 0;
          h_y = 6;
        }break;
    }

    // Length -1 ignores the w/h offsets. It draws the shaft plus two copies shifted 6 units left
    // and right instead.
    if (length == -1)
    {
      drawScaledLine(g, sx, sy, ex, ey);
      drawScaledLine(g, sx + 1, sy + 1, ex + 1, ey + 1);

      switch (direction)
      {
        case 0:
        case 2:
          {
            drawScaledLine(g, sx - 6, sy - 6, ex - 6, ey - 6);
            drawScaledLine(g, sx + 1 - 6, sy + 1 - 6, ex + 1 - 6, ey + 1 - 6);
            drawScaledLine(g, sx + 6, sy - 6, ex + 6, ey - 6);
            drawScaledLine(g, sx + 1 + 6, sy + 1 - 6, ex + 1 + 6, ey + 1 - 6);
          }break;

        case 1:
        case 3:
          {
            drawScaledLine(g, sx - 6, sy + 6, ex - 6, ey + 6);
            drawScaledLine(g, sx + 1 - 6, sy + 1 + 6, ex + 1 - 6, ey + 1 + 6);
            drawScaledLine(g, sx + 6, sy - 6, ex + 6, ey - 6);
            drawScaledLine(g, sx + 1 + 6, sy + 1 - 6, ex + 1 + 6, ey + 1 + 6);
          }break;
      }
    }
    else
    {
      // Every stroke is drawn twice, the second shifted by (1,1), to give lines two units thick.
      drawScaledLine(g, sx, sy, ex, ey);
      drawScaledLine(g, sx + 1, sy + 1, ex + 1, ey + 1);

      drawScaledLine(g, sx + w_x, sy + w_y, ex + w_x, ey + w_y);
      drawScaledLine(g, sx + 1 + w_x, sy + 1 + w_y, ex + 1 + w_x, ey + 1 + w_y);

      drawScaledLine(g, sx + h_x, sy + h_y, ex + h_x, ey + h_y);
      drawScaledLine(g, sx + 1 + h_x, sy + 1 + h_y, ex + 1 + h_x, ey + 1 + h_y);
    }
  }

  void drawUnitIcon(Graphics g, int unit, int available_point[])
  {
    if (unit <= 2)
    {
      drawScaledRegion(g, imageK, GameState.markRegions[1][0], GameState.markRegions[1][1],
                          GameState.markRegions[1][2], GameState.markRegions[1][3],
                          0, available_point[0] + 3,
                          available_point[1] + 3, 0);// 范围标志
    }
    else
    {
      // Above 2, the mark chosen depends on game.skillType, not on unit. Values above 6 draw
      // nothing.
      if (game.skillType <= 4)
      {
        drawScaledRegion(g, imageK, GameState.markRegions[0][0], GameState.markRegions[0][1],
                            GameState.markRegions[0][2], GameState.markRegions[0][3],
                            0, available_point[0],
                            available_point[1], 0);
      }
      else if (game.skillType <= 6)
      {
        drawScaledRegion(g, imageK, GameState.markRegions[1][0], GameState.markRegions[1][1],
                            GameState.markRegions[1][2], GameState.markRegions[1][3],
                            0, available_point[0] + 3,
                            available_point[1] + 3, 0);
      }
    }
  }

  void drawUnitSprites(Graphics g, int unit, int center[])
  {
    // Units outside 1..13 match no case and draw nothing. The animation in paintGame relies on
    // this for frames 0 and 14.
    switch (unit)
    {
      case 1:
        {
          drawScaledRegion(g, imageK, GameState.markRegions[1][0], GameState.markRegions[1][1],
                              GameState.markRegions[1][2], GameState.markRegions[1][3],
                              0, center[0] + 3,
                              center[1] + 3, 0);
        }break;

      case 2:
      case 3:
      case 10:
      case 11:
        {
          drawScaledRegion(g, imageK, GameState.markRegions[0][0], GameState.markRegions[0][1],
                              GameState.markRegions[0][2], GameState.markRegions[0][3],
                              0, center[0],
                              center[1], 0);
        }break;

      case 4:
      case 5:
      case 6:
        {
          drawScaledRegion(g, imageK, GameState.markRegions[1][0], GameState.markRegions[1][1],
                              GameState.markRegions[1][2], GameState.markRegions[1][3],
                              0, center[0] - 10,
                              center[1] + 7, 0);

          drawScaledRegion(g, imageK, GameState.markRegions[1][0], GameState.markRegions[1][1],
                              GameState.markRegions[1][2], GameState.markRegions[1][3],
                              0, center[0] + 4,
                              center[1] + 7, 0);

          drawScaledRegion(g, imageK, GameState.markRegions[1][0], GameState.markRegions[1][1],
                              GameState.markRegions[1][2], GameState.markRegions[1][3],
                              0, center[0] - 7,
                              center[1], 0);
        }break;

      case 7:
      case 8:
      case 9:
        {
          drawScaledRegion(g, imageK, GameState.markRegions[0][0], GameState.markRegions[0][1],
                              GameState.markRegions[0][2], GameState.markRegions[0][3],
                              0, center[0] - 6,
                              center[1] + 10, 0);

          drawScaledRegion(g, imageK, GameState.markRegions[0][0], GameState.markRegions[0][1],
                              GameState.markRegions[0][2], GameState.markRegions[0][3],
                              0, center[0] + 7,
                              center[1] + 10, 0);

          drawScaledRegion(g, imageK, GameState.markRegions[0][0], GameState.markRegions[0][1],
                              GameState.markRegions[0][2], GameState.markRegions[0][3],
                              0, center[0],
                              center[1] - 7, 0);

          drawScaledRegion(g, imageK, GameState.markRegions[1][0], GameState.markRegions[1][1],
                              GameState.markRegions[1][2], GameState.markRegions[1][3],
                              0, center[0],
                              center[1] + 3, 0);
        }break;

      case 12:
      case 13:
        {
          drawScaledRegion(g, imageK, GameState.markRegions[2][0], GameState.markRegions[2][1],
                              GameState.markRegions[2][2], GameState.markRegions[2][3],
                              0, center[0] + 3,
                              center[1] + 3, 0);
        }break;
    }
  }

  private void drawBoardCells(Graphics g)
  {
    // The minimap is drawn only when it is switched on and the state is 35.
    if (game.minimapShown && game.state == 35)
    {
      // 框線
      g.setColor(0xFFFFFF);
      // Three nested fills, each inset by 2, give a white border, a grey border and a black 57x67
      // area.
      fillScaledRoundRect(g, 2, 2, 65, 75, 2, 2);

      g.setColor(0x777777);
      fillScaledRoundRect(g, 4, 4, 61, 71, 2, 2);

      g.setColor(0x000000);
      fillScaledRect(g, 6, 6, 57, 67);

      for (int y = 0; y < 8; y++)
      {
        for (int x = 0; x < 8; x++)
        {
          if (game.board[y][x] > 0)
          {
            // A cell is coloured only if its board value is positive, a slot is found and the
            // active side holds a unit in that slot.
            int slot = game.unitSlotAt(y, x);
            int unit_faction = game.ownerAt(y, x);

            if (slot > -1)
            {
              if (game.sides[game.activeSide].units[slot] != null)
              {
                // Owner values outside 0..3 set no colour here. The cell is then filled with
                // whatever colour was set last.
                switch (unit_faction)
                {
                  case 0:
                    {
                      g.setColor(0xFF0000);
                    }break;

                  case 1:
                    {
                      g.setColor(0x0000FF);
                    }break;

                  case 2:
                    {
                      g.setColor(0xD8B21B);
                    }break;

                  case 3:
                    {
                      g.setColor(0x00FF00);
                    }break;
                }

                // Each board cell becomes a 7-unit square. Column 7 spans x 51..58, inside the
                // 57-wide black area that starts at 6.
                fillScaledRect(g, 2 + (x * 7), 7 + (y * 7), 7, 7);
                g.setColor(0xFFFFFF);
                drawScaledRect(g, 2 + (x * 7), 7 + (y * 7), 7, 7);
              }
            }
          }
        }
      }
    }
  }

  private void drawIcon3(Graphics g, int tile_index, int x, int y)
  {
    // The source rectangle comes from columns 9 to 12 of the tile's row in tileRegions.
    drawScaledRegion(g, backgroundImage2,
          GameState.tileRegions[tile_index][9],
          GameState.tileRegions[tile_index][10],
          GameState.tileRegions[tile_index][11],
          GameState.tileRegions[tile_index][12],
          0, x, y, 0);
  }

  private void drawPlaceholder(Graphics g, int a, int b)
  {
  }

  private void paintBoard(Graphics g)
  {
    drawTiles(g, true);
    // Source size and x are scaled by scaleBase/designWidth, which is 1000/727. For an image 100
    // wide, the source width is 100*1000/727 = 137 and the x offset is (64-50)*1000/727 = 19.
    drawScaledRegion(g, backgroundImage,
               0, 0,
               (backgroundImage.getWidth() * scaleBase / designWidth),
               (backgroundImage.getHeight() * scaleBase / designHeight),
               0, ((64 - backgroundImage.getWidth() / 2) * scaleBase / designWidth),
               70, 0);

    g.setColor(0x393939);
    // The grid covers 8 columns and 10 rows of 22 units. The last row starts at y 198, so it
    // extends past 208.
    if (game.options[3] == 1)
    {
      for (int y = 0; y < 208; y += 22)
        for (int x = 0; x < 176; x += 22)
          drawScaledRect(g, x, y, 22, 22);
    }

    if (game.highlightIndex > -1)
      drawPlaceholder(g, game.phase, game.highlightIndex);

    int rowPos = 0, colPos = 0, spacing = 2;
    for (int col = 0; col < game.board.length; col++)
    {
      for (int row = 0; row < game.board[col].length; row++)
      {
        // Zone value 1 uses the imageN tile at x 44 and value 2 the tile at x 88. Each is shown
        // either in its own state (62 or 65) or through zoneMode.
        if (game.state == 62 || game.zoneMode == 1)
        {
          if (game.zones[row][col] == 1)
            drawScaledRegion(g, imageN, 44, 0, 21, 21, 0, col * 22, row * 22, 0);
        }
        if (game.state == 65 || game.zoneMode == 2)
        {
          if (game.zones[row][col] == 2)
            drawScaledRegion(g, imageN, 88, 0, 21, 21, 0, col * 22, row * 22, 0);
        }
      }
    }

    // In this loop, col walks the first index of board (the y row) and row walks the second (x).
    // This matches board[y][x] in the minimap, which is why row feeds the x pixel and col the y
    // pixel.
    for (int col = 0; col < game.board.length; col++)
    {
      for (int row = 0; row < game.board[col].length; row++)
      {
        if (game.board[col][row] > 0)
        {
          int slot = game.unitSlotAt(col, row);
          if (slot > -1)
          {
            if (game.sides[game.activeSide].units[slot] != null)
            {
              byte owner = game.sides[game.activeSide].units[slot].owner, faction;
              // Only the ally owner gets faction 2. Every other owner is drawn as faction 0.
              if (owner == game.allyOwner) faction = 2;
              else faction = 0;
              if (owner == game.turnOwner)
              {
                // A kind-2 unit is drawn with owner -1 in phase 0 when it belongs to the turn
                // owner, and in phase 2 otherwise.
                if (game.sides[game.activeSide].units[slot].kind == 2
                        && game.phase == 0)
                  drawCharacter(g, game.sides[game.activeSide].units[slot].type, faction, -1, row * 22 + 4, col * 22 + 7);
                else
                  drawCharacter(g, game.sides[game.activeSide].units[slot].type, faction, owner, row * 22 + 4, col * 22 + 7);
              }
              else
              {
                if (game.sides[game.activeSide].units[slot].kind == 2 && game.phase == 2)
                  drawCharacter(g, game.sides[game.activeSide].units[slot].type, faction, -1, row * 22 + 4, col * 22 + 7);
                else
                  drawCharacter(g, game.sides[game.activeSide].units[slot].type, faction, owner, row * 22 + 4, col * 22 + 7);
              }
            }
          }
        }
      }
    }
  }

  private void paintSoundDialog(Graphics g)
  {
    // Index 1 of the row is the label for music on and index 2 for music off.
    String options[][] = {{"音乐", "开", "关"}};
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));

    g.setColor(0, 0, 0); // BACKGROUND
    fillScaledRoundRect(g, 30, 52, 115, 93, 10, 10);

    g.setColor(255, 255, 255);
    drawScaledRoundRect(g, 30, 52, 115, 93, 10, 10);

    for (int row = 0; row < 1; row++)
    {
      g.setColor(0xFFFFFF);

      drawScaledString(g, options[row][0], 30 + 17, 52 + 8 + row * 30, Graphics.TOP | Graphics.LEFT);
      if (row == 0)
        drawScaledString(g, options[row][game.musicOn ? 1 : 2], 114, 52 + 8 + row * 30, Graphics.TOP | Graphics.LEFT);
    }

    g.setColor(255, 255, 0);
    drawScaledString(g, "取消", 30 + 17, 110, Graphics.TOP | Graphics.LEFT);
    drawScaledString(g, "确认", 101, 110, Graphics.TOP | Graphics.LEFT);
  }

  private void paintCursor(Graphics g)
  {// 画 游標
    int faction = 0;
    if (game.selectedOwner == game.allyOwner) faction = 2;
    if (game.state == 63 || game.state == 124 || (game.state == 65 && game.moving))
    {
      // The cursor unit is drawn only when the selected owner is the first or second owner.
      if (game.selectedOwner == game.firstOwner)
        drawCharacter(g, game.sides[game.activeSide].units[game.selectedUnit].type, faction, game.firstOwner, game.ownPosition[0] - 7, game.ownPosition[1] - 4);
      else if (game.selectedOwner == game.secondOwner)
        drawCharacter(g, game.sides[game.activeSide].units[game.selectedUnit].type, faction, game.secondOwner, game.ownPosition[0] - 7, game.ownPosition[1] - 4);

      if (animTick % 2 == 0)
      {
        // The faction-2 flag sits 5 units to the right and uses transform 2. The others sit 10
        // units to the left with no transform.
        if (faction == 2)
          drawScaledRegion(g, bannerImage, 86, 31, 3, 3, 2, game.ownPosition[0] + 5, game.ownPosition[1], 0);
        else
          drawScaledRegion(g, bannerImage, 86, 31, 3, 3, 0, game.ownPosition[0] - 10, game.ownPosition[1], 0);
      }

      // toggles between 0 and 1
      if (animTick++ > 0)
        animTick = 0;
    }
  }
}
