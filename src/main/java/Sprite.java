/**
 * Holds a screen marker's position, a three-frame animation and a mode. animate snaps the position
 * to an 8 by 8 grid of 22-pixel cells during battle and steps the frame. setMode stores the mode
 * in both mode and returnMode, sets highlight from the game's cursorMode and records the target.
 */
class Sprite
{
  // Index of the fleet under the map cursor, set when hovering or clicking opens its details.
  public int fleetIndex;
  
  private GameState game;
  public int x;
  public int y;
  public byte frame;
  /**
   * Shared by every Sprite, so frame steps on every third animate call across all sprites
   * together.
   */
  private static byte tick = 0;
  public static byte rowHeight = 30;
  public byte highlight = -1; 
  public byte mode = 0;
  public int shadowY;
  public int targetX;
  public int targetY;
  public byte gridCol;
  public byte gridRow;
  public int counter;
  // Mode the cursor takes when a screen transition ends: setMode saves it, GameState.tick restores it.
  public byte returnMode;
  
  Sprite(GameState game, int x, int y)
  {
    this.game = game;
    this.x = x;
    this.y = y;
    shadowY = y + 10;
    frame = 0;
    counter = 0;
  }
  
  public void animate()
  {
    if(game.inBattle)
    {
      // An x of 200 gives column 9, which is held at 7.
      gridCol = (byte)(x / 22);
      gridRow = (byte)(y / 22);
      if(gridCol > 7)
      {
        gridCol = 7;
      }
      if(gridRow > 7)
      {
        gridRow = 7;
      }
      
      if(gridCol < 0)
      {
        gridCol = 0;
      }
      if(gridRow < 0)
      {
        gridRow = 0;
      }
    }
    
    if(tick % 3 == 0)
    {
      frame++;
    }
    if(tick++ > 100)
    {
      tick = 0;
    }
    
    if(frame > 2)
    {
      frame = 0;
    }
  }
  
  public void setMode(int m, int sx, int sy)
  {
    
    mode = returnMode = (byte)m;
    if(game.cursorMode == 1)
    {
      highlight = 0;
    } else {
      highlight = -1;
    }
    targetX = sx;
    targetY = sy;
    switch(m)
    {
      
      case 2:
        // Modes 2 and 3 jump to the target at once; modes 4 and 5 only record it.
        x = sx;
        y = sy;
      break;
      case 3:
        x = sx;
        y = sy;
      break;
      case 4:
        targetX = sx;
        targetY = sy;
      break;
      case 5:
        targetX = sx;
        targetY = sy;
      break;
      default:
      break;
    }
  }
}
