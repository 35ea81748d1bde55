import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

class GameCanvas extends Canvas implements Runnable, PlayerListener, CommandListener {

    // ================= 1. 变量声明 =================
    
    // 系统核心
    Universe_7610 app;
    Thread thread;
    GameState game;
    boolean menuImagesLoaded;
    int phase;
    int animFrame;
    int animMode;
    int pendingKey;
    int frameIndex, frameMax;
    int frameStep;
    int frameLimit;
    int pressCount = 0;
    int animTick2 = 0;
    int btnState;
    Image screenImage;
    Image overlayImage;
    int menuIndex = 0;
    int factionSel = 0;
    int btnX = 0;
    int scrollStep = 0;
    int scrollPos = 0;
    int selectedRow = -1;
    int selectedCol = -1;
    int selectedItem = -1;
    int waitTicks = 0;
    Image logoSmall;
    Image logo;
    
    // 图片资源
    Image backgroundImage2;
    Image effectImage;
    Image[] frameImages = new Image[4];
    Image bannerImage;
    Image imageBtnOn;
    Image imageBtnOff;
    Image imagePlayer;
    Image imageCursor;
    Image imageHighlightBg;
    Image iconOn, iconOff, iconAlt;
    Image buttonSheet ;
    Image buttonImage;
    Image arrowImage;
    Image backgroundImage;
    Image panelImage;
    int panelOffset;
    int scoreValue = 0;
    String scoreText = "500";
    
    // 状态定义
    static final byte STATE_INIT     = 0;
    static final byte STATE_MENU     = 1;
    static final byte KIND_SPECIAL     = 2;
    static final byte STATE_GAME     = 3;
    static final byte STATE_PAUSE     = 4;
    static final byte STATE_RESULT    = 5;
    static final byte STATE_SETTINGS   = 6;
    static final byte STATE_HELP     = 7;
    static final byte STAGE_PLAY    = 8;
    static final byte STATE_CONFIRM     = 9;
    static final byte STATE_PROGRESS = 11;
    static final byte MODE_SELECT     = 12;
    static final byte STATE_END     = 20;
    static final byte STAGE_LOSE    = 13;
    static final byte STATE_ERROR    = 14;
    static final byte PLAY_STATE    = 15;
    static final byte STATE_CHOOSE    = 16;
    /**
     * This is the sleep per frame in milliseconds. Each frame also adds its own update and paint
     * time on top.
     */
    static int frameDelay = 45;  
    
    int dirtyFlag = 0;
    byte state ;           // 当前游戏阶段状态
    int stateTimer;
    int counter;
    int offsetY;
    int canvasWidth;                   // 显示区宽度
    int canvasHeight;                  // 显示区高度
    
    // 系统字体
    public static final Font smallFont  = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font FONT_LARGE = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE); 
    
    // 按键码
    static final byte KEY_NUM0 = 48;
    static final byte KEY_NUM1 = 49;
    static final byte KEY_NUM2 = 50;
    public final byte KEY_NUM3;
    static final byte KEY_NUM4 = 52;
    static final byte KEY_NUM5 = 53;
    static final byte KEY_NUM6 = 54;
    static final byte KEY_NUM7 = 55;
    static final byte KEY_NUM8 = 56;
    static final byte KEY_NUM9 = 57;
    static final byte KEY_STAR = 42;
    static final byte KEY_POUND = 35;
    static final byte KEY_UP = -1;
    static final byte KEY_SOFT_LEFT = -6;
    static final byte KEY_DOWN = -2;
    static final byte KEY_FIRE = -5;
    static final byte KEY_SELECT = -20;
    static final byte KEY_SOFT_RIGHT_ALT = -22;
    static final byte KEY_SOFT_LEFT_ALT = -21;
    
    // 声音
    private Player player;
    static int currentTrack = -1;
    static final int SOUND_LOGO = 0;
    static final int SOUND_STAGE1 = 1;
    static final int SOUND_STAGE2 = 2;
    static final int SOUND_STAGE3 = 3;
    static final int SOUND_OVER = 4;
    static final int SOUND_WIN = 5;
    static final int TEAM_COUNT = 4;
    static final int STEP = 2;
    /**
     * The order matches SOUND_LOGO through SOUND_WIN, which are indexes 0 to 5.
     */
    String[] soundFiles = {"/sound/bg_logo.mid", "/sound/bg_bod1.mid", "/sound/bg_bod2.mid", "/sound/bg_bod3.mid",
            "/sound/jg_over.mid", "/sound/jg_win.mid"};
    int trackIndex = 0;
    boolean soundEnabled = false;
    
    // 坐标缩放比例 (乘数 / 基数)
    static int scaleX = 727;
    static int scaleY = 567;
    static int scaleBase = 1000;
    
    Display display;
    int cursor = 0;
    int scrollTop = 0;
    String[] menuLabels = {"争霸银河", "继续游戏", "游戏设置", "游戏帮助", "关于我们", "结束游戏"};
    /**
     * Each entry is {column 0 to 5, row 0 to 6, value 0 to 3}. The 42 entries cover every cell of
     * the 6x7 grid once.
     */
    byte[][] mapCells = {{0, 0, 0}, {1, 0, 3}, {2, 0, 1}, {3, 0, 2}, {4, 0, 0}, {5, 0, 1}, {0, 1, 1}, {1, 1, 1},
            {2, 1, 1}, {3, 1, 1}, {4, 1, 3}, {5, 1, 1}, {0, 2, 1}, {1, 2, 2}, {2, 2, 3}, {3, 2, 1}, {4, 2, 2},
            {5, 2, 0}, {0, 3, 2}, {1, 3, 1}, {2, 3, 0}, {3, 3, 2}, {4, 3, 1}, {5, 3, 0}, {0, 4, 1}, {1, 4, 2},
            {2, 4, 1}, {3, 4, 2}, {4, 4, 3}, {5, 4, 1}, {0, 5, 0}, {1, 5, 1}, {2, 5, 2}, {3, 5, 0}, {4, 5, 2},
            {5, 5, 0}, {0, 6, 2}, {1, 6, 2}, {2, 6, 1}, {3, 6, 0}, {4, 6, 1}, {5, 6, 1}};
    String message = "";
    String[] numerals = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};
    static final int[][][] palettes = {{{60, 7, 13}, {85, 23, 30}, {137, 35, 47}, {118, 0, 12}, {167, 48, 62}},
            {{7, 9, 60}, {23, 25, 85}, {35, 39, 137}, {0, 3, 118}, {48, 52, 167}},
            {{60, 45, 7}, {85, 68, 23}, {137, 108, 35}, {118, 86, 0}, {167, 133, 48}},
            {{13, 60, 7}, {30, 85, 23}, {47, 137, 45}, {12, 118, 0}, {62, 167, 48}}};
    int stepCount = 0;
    int stepTotal = 0;
    int markX = 0;
    int markY = 0;
    int markW = 0;
    int markH = 0;
    // 图标在图片中的区域 {x, y, w, h}
    int[][] iconRegions = {{169, 69, 9, 9}, {124, 0, 9, 11}, {133, 0, 9, 11}};
    boolean iconVisible = false;
    int blinkTick = 0;
    int popupTimer = 0;
    int popupIndex = 0;
    byte popupType;
    byte lastAction = -1;
    byte[] flags = new byte[4];
    
    Form optionsForm;
    Command cmdOk;
    Command backCommand;
    Command cmdExit;
    Command cmdHelp;
    Command cmdSound;
    
    public RecordStore recordStore = null;
    String[] recordNames = {"", "", "", "", "SMS5"};
    
    // 按比例缩放坐标的绘图封装
    static void drawScaledLine(Graphics g, int x1, int y1, int x2, int y2) {
        // Every scaled helper maps a 176x208 design grid onto the 128x118 canvas. It multiplies
        // before dividing so integer division truncates only once. For example, x=176 gives
        // 176*727/1000 = 127 and y=208 gives 208*567/1000 = 117. Negative inputs truncate toward
        // zero, so -2 becomes -1.
        g.drawLine(x1 * scaleX / scaleBase, y1 * scaleY / scaleBase, x2 * scaleX / scaleBase, y2 * scaleY / scaleBase);
    }

    static void drawScaledImage(Graphics g, Image img, int x, int y, int anchor) {
        g.drawImage(img, x * scaleX / scaleBase, y * scaleY / scaleBase, anchor);
    }

    static void drawScaledString(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x * scaleX / scaleBase, y * scaleY / scaleBase, anchor);
    }

    static void fillScaledRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x * scaleX / scaleBase, y * scaleY / scaleBase, w * scaleX / scaleBase, h * scaleY / scaleBase);
    }

    static void drawScaledRect(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x * scaleX / scaleBase, y * scaleY / scaleBase, w * scaleX / scaleBase, h * scaleY / scaleBase);
    }

    static void fillScaledRoundRect(Graphics g, int x, int y, int w, int h, int arcW, int arcH) {
        g.fillRoundRect(x * scaleX / scaleBase, y * scaleY / scaleBase, w * scaleX / scaleBase, h * scaleY / scaleBase,
                arcW * scaleX / scaleBase, arcH * scaleY / scaleBase);
    }

    static void drawScaledRoundRect(Graphics g, int x, int y, int w, int h, int arcW, int arcH) {
        g.drawRoundRect(x * scaleX / scaleBase, y * scaleY / scaleBase, w * scaleX / scaleBase, h * scaleY / scaleBase,
                arcW * scaleX / scaleBase, arcH * scaleY / scaleBase);
    }

    static void setScaledClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x * scaleX / scaleBase, y * scaleY / scaleBase, w * scaleX / scaleBase, h * scaleY / scaleBase);
    }
    
    GameCanvas(Universe_7610 app, int width, int height, Display display) {
        // KEY_NUM3 is a blank final, so every constructor must assign it exactly once.
        KEY_NUM3 = 51;
        this.display = display;
        this.setFullScreenMode(true);
        this.state = STATE_INIT;
        this.app = app;
        menuImagesLoaded = false;
        this.canvasWidth = width;
        this.canvasHeight = height;
        // The size passed in is always replaced by 128x118, which is the scaled size of the
        // 176x208 design grid.
        this.canvasWidth = 128;
        this.canvasHeight = 118;
        
        counter = 0;
        offsetY = 0;
        if (canvasWidth > 128) canvasWidth = 128;
        if (canvasHeight > 118) canvasHeight = 118;
        
        try {
            this.logoSmall = Image.createImage("/image/LogoZi.png");
            this.logo = Image.createImage("/image/Logo.png");
        } catch (Exception e) { }   
    }
      
    public void startThread() {
        btnState = 0;
        state = STATE_INIT; // 初始时先显示 LOGO 动画
        // A second call only resets the state. It never starts another loop while one is
        // registered.
        if (thread == null) {
            thread = new Thread(this);
            // MAX_PRIORITY - 5 is 10 - 5 = 5, the same value as NORM_PRIORITY.
            thread.setPriority(Thread.MAX_PRIORITY-5);
            thread.start();
        }
    }
    
    public void run() {
        Thread currentThread = Thread.currentThread();
        
        // The loop runs only while this thread is still the registered one. Setting thread to null
        // or to another Thread ends it after the current frame.
        while (thread == currentThread) {
            // This frame counter wraps after 1000. Blink tests such as animTick2 % 8 < 5 show an
            // item for 5 of every 8 frames, about 225 ms of each 360 ms at the 45 ms delay.
            if ((++this.animTick2) > 1000) {
                this.animTick2 = 0;
            }
            switch (state) {
                case STATE_INIT: 
                case STATE_MENU: 
                case STATE_CONFIRM:
                    stateTimer++;
                    // The timer wraps to 50 rather than 0, so a long stay never re-enters the
                    // early thresholds (below 22 in drawSplash, and 2 to 12 in drawTitleBubble).
                    if (stateTimer > 1000) {
                        stateTimer = 50;
                    }
                    break;
                    
               case STATE_GAME:
                    // Action codes returned by update: 0 keeps the current state, 2 goes to
                    // STATE_PAUSE, 3 to STATE_RESULT, 5 to STATE_HELP and 6 to STAGE_PLAY. Any
                    // other value is ignored.
                    byte action = this.game.update();
                    if (action == 0) {
                        break;
                    }
                    if (action == 2) {
                        setState(STATE_PAUSE);
                    } else if (action == 3) {
                        setState(STATE_RESULT);
                    } else if (action == 5) {
                        setState(STATE_HELP);
                    } else if (action == 6) {
                        setState(STAGE_PLAY);
                    }
                    break;
            }
            // 触发屏幕重绘 (OS 会随后调用 paint 方法)
            repaint(); 
            
            // 休眠以维持帧率
            sleepMillis(frameDelay);
        }
    }

    public void sleepMillis(int m) {
        try {
            Thread.sleep(m);
        } catch (Exception e) { }
    }

    public void paint(Graphics g) {
        switch (state) {
            
            case STATE_INIT:
                drawSplash(g);
                break;
            
            case STATE_MENU:
                drawIntro(g);
                break;
                
            case KIND_SPECIAL:
                drawOverlay(g);
                break;
                
           case STATE_GAME:
                // Nothing is painted in this state until game.status reaches 3.
                if (game.status == 3) {
                    drawGame(g);
                }
                break;
                
            case STATE_PAUSE:
                // STATE_PAUSE draws the game underneath and then the victory layer. STATE_HELP
                // draws the defeat layer. STATE_RESULT and STAGE_PLAY have no case here and fall
                // to default.
                drawGame(g); // 游戏背景
                drawVictory(g);
                break;
            
            case STATE_HELP:
                drawGame(g);       // 游戏背景
                drawDefeat(g);
                break;
                
            case STATE_CONFIRM:
                drawTitleBubble(g);
                break;
                
            case STATE_PROGRESS:
                drawOptionsMenu(g);
                break;
            
            // MODE_SELECT and STATE_END share the save-slot screen.
            case MODE_SELECT:
            case STATE_END:
                drawProgress(g);
                break;
            
            case STAGE_LOSE:
                drawSettings(g);
                break;
            
            case STATE_ERROR:
                drawHelp(g);
                break;
              
            case PLAY_STATE:
                drawCredits(g);
                break;
                
            case STATE_CHOOSE:
                drawMapSelect(g);
                break;
               
            default:
                break;
        }
    }
    
    public void repaintNow() {
        this.repaint();
        // serviceRepaints blocks until the pending paint has completed.
        this.serviceRepaints();
    }

   	private void drawScaledRegion(Graphics g, Image img, int x, int y, int w, int h, int transform, int anchorX, int anchorY, int anchor) {
        // Both the source rectangle inside the image and the destination anchor are scaled, so
        // region coordinates are written in design units too. drawRegion throws
        // IllegalArgumentException if the scaled region falls outside the image.
        g.drawRegion(img, x * scaleX / scaleBase, y * scaleY / scaleBase, w * scaleX / scaleBase, h * scaleY / scaleBase,
                transform, anchorX * scaleX / scaleBase, anchorY * scaleY / scaleBase, anchor);
    }
    
    private void drawSplash(Graphics g) {
        if (stateTimer < 20) {
            // Centres in device pixels, converts back to design units, and then the helper scales
            // forward again. The round trip can lose a pixel. With a width of 128 and an image 60
            // wide: 34 becomes 46 design units, which scales back to 33.
            drawScaledImage(g, logoSmall, ((this.getWidth() - logoSmall.getWidth()) / 2) * scaleBase / scaleX, 
                      ((this.getHeight() - logoSmall.getHeight()) / 2) * scaleBase / scaleY, 
                      Graphics.TOP | Graphics.LEFT);
        } 
        else if (stateTimer < 22) { 
            g.setColor(255, 255, 255);
            fillScaledRect(g, 0, 0, this.getWidth() * scaleBase / scaleX, this.getHeight() * scaleBase / scaleY);
            drawScaledImage(g, logo, ((this.getWidth() - logo.getWidth()) / 2) * scaleBase / scaleX, 
                      ((this.getHeight() - logo.getHeight()) / 2) * scaleBase / scaleY, 
                      Graphics.TOP | Graphics.LEFT);
        }
        // The splash only advances when paint sees stateTimer exactly equal to 22. The timer
        // itself is advanced by the run thread, not here.
        if (stateTimer == 22) {
            stateTimer = 0;
            setState(STATE_MENU);
        }
    }
    
    private void drawTitleBubble(Graphics g) {
        drawScaledImage(g, backgroundImage2, 0, 0, Graphics.TOP | Graphics.LEFT); 
        drawScaledRegion(g, effectImage, 0, 0, 137, 44, 
                  Sprite.TRANS_NONE, 88, 56, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0, 0, 0);
        // The bubble grows in steps of the timer: a thin bar at 3 and 4, taller at 5 and 6, full
        // height from 7 to 11, then the wider labelled bubble from 12 onward.
        if (stateTimer > 2 && stateTimer < 5) { 
            fillScaledRoundRect(g, 51, 113, 76, 3, 3, 3);
            g.setColor(131, 131, 131);
            drawScaledRoundRect(g, 51, 113, 76, 3, 3, 3); 
        } else if (stateTimer >= 5 && stateTimer < 7) { 
            fillScaledRoundRect(g, 51, 110, 76, 9, 8, 8);
            g.setColor(131, 131, 131);
            drawScaledRoundRect(g, 51, 110, 76, 9, 8, 8);
        } else if (stateTimer >= 7 && stateTimer < 10) { 
            fillScaledRoundRect(g, 51, 106, 76, 21, 16, 16);
            g.setColor(131, 131, 131);
            drawScaledRoundRect(g, 51, 106, 76, 21, 16, 16);
        } else if (stateTimer >= 10 && stateTimer < 12) {
            fillScaledRoundRect(g, 51, 106, 76, 21, 16, 16);
            g.setColor(131, 131, 131);
            drawScaledRoundRect(g, 51, 106, 76, 21, 16, 16);
        } else if (stateTimer >= 12) {
            // Every second frame btnX moves one step toward 0. This slides the label back into
            // place by a third of the medium font height per step.
            if (btnX > 0 && stateTimer % 2 == 0) --btnX;
            else if (btnX < 0 && stateTimer % 2 == 0) ++btnX;
            fillScaledRoundRect(g, 43, 106, 90, 32, 24, 24);
            g.setColor(131, 131, 131);
            drawScaledRoundRect(g, 43, 106, 90, 32, 24, 24);
            g.setColor(255, 255, 255);
            // The clip keeps the sliding label inside the bubble. It stays set on g after this
            // method returns.
            setScaledClip(g, 43, 106, 90, 32);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            if (btnX >= 0) {
                // menuIndex must stay within 0 to 5 to index menuLabels.
                drawScaledString(g, menuLabels[menuIndex], 89, 108 + btnX * (mediumFont.getHeight() / 3), Graphics.TOP | Graphics.HCENTER);
            } else {
                drawScaledString(g, menuLabels[menuIndex], 89, 108 + btnX * (mediumFont.getHeight() / 3), Graphics.TOP | Graphics.HCENTER);
            }
        }
    }
    
    private void drawMapSelect(Graphics g) {
        // 1. 背景
        fillScaledRect(g, 0, 0, 180, 210);
        g.setColor(0x000000);
        fillScaledRect(g, 0, 0, 180, 210);
        
        // 2. 地图
        for (int i = 0; i < game.units.length; i++) {
            if (game.units[i].direction > 0) {
                if (game.units[i].team < 4) {
                    // Team colours: 0 red, 1 blue, 2 orange, 3 green. Units with direction 0 or
                    // less, or team 4 or above, are not drawn.
                    switch (game.units[i].team) {
                        case 0: 
                            g.setColor(0xFF0000); break;
                        case 1:  
                            g.setColor(0x0000FF); break;
                        case 2: 
                            g.setColor(0xFF9900); break;
                        case 3: 
                            g.setColor(0x00FF00); break;
                    }
                    
                    // Each cell is 9 by 10 design units from an origin of (5, 8). The outline
                    // below is 9x9, starting one unit up and left of the 8x8 square.
                    fillScaledRect(g, game.units[i].cellX * 9 + 5, game.units[i].cellY * 10 + 8, 8, 8);
                    g.setColor(255, 255, 255);
                    // factionSel 0 highlights rank 2 of team 1, 1 highlights team 3 and 2
                    // highlights team 0.
                    if (factionSel == 0 && game.units[i].team == 1 && game.units[i].rank == 2) {//地球联盟
                        drawScaledRect (g, game.units[i].cellX * 9 + 4, game.units[i].cellY * 10 + 7, 9, 9);
                        if (this.animTick2 % 8 < 5) {
                            drawIcon(g, game.units[i].cellX * 9-4, game.units[i].cellY * 10 + 8, 0);
                        }
                    } else if (factionSel == 1 && game.units[i].team == 3 && game.units[i].rank == 2) {//月之星
                        drawScaledRect (g, game.units[i].cellX * 9 + 4, game.units[i].cellY * 10 + 7, 9, 9);
                        if (this.animTick2 % 8 < 5) {
                            drawIcon(g, game.units[i].cellX * 9-4, game.units[i].cellY * 10 + 8, 0);
                        }
                    } else if (factionSel == 2 && game.units[i].team == 0 && game.units[i].rank == 2) {//外星神族
                        drawScaledRect (g, game.units[i].cellX * 9 + 4, game.units[i].cellY * 10 + 7, 9, 9);
                        if (this.animTick2 % 8 < 5) {
                            drawIcon(g, game.units[i].cellX * 9-4, game.units[i].cellY * 10 + 8, 0);
                        }
                    }
                }
            }
        }
        
        if (factionSel == 0) {
            g.setColor(0x000000);
            fillScaledRect(g, -2, 176, 178, 30);
            g.setColor(51, 102, 153);
            drawScaledRect(g, -2, 176, 178, 30);
            g.setColor(51, 0, 51);
            fillScaledRect(g, 0, 178, 176, 26);
            
            // The high byte of the RGB argument is ignored, so -1 gives white.
            g.setColor(-1);
            drawScaledString(g, "地球联盟", 88, 178, Graphics.TOP|Graphics.HCENTER);
        } else if (factionSel == 1) {
            g.setColor(0x000000);
            fillScaledRect(g, -2, 176, 178, 30);
            g.setColor(51, 102, 153);
            drawScaledRect(g, -2, 176, 178, 30);
            g.setColor(51, 0, 51);
            fillScaledRect(g, 0, 178, 176, 26);
            
            g.setColor(-1);
            drawScaledString(g, "月之星", 88, 178, Graphics.TOP|Graphics.HCENTER);
        } else if (factionSel == 2) {
            g.setColor(0x000000);
            fillScaledRect(g, -2, 2, 178, 30);
            g.setColor(51, 102, 153);
            drawScaledRect(g, -2, 2, 178, 30);
            g.setColor(51, 0, 51);
            fillScaledRect(g, 0, 4, 176, 26);
            
            g.setColor(-1);
            drawScaledString(g, "外星神族", 88, 4, Graphics.TOP|Graphics.HCENTER);
        }
        
        g.setColor(255, 0, 0);
        drawScaledString(g, "请选择势力", 88, 100, Graphics.TOP|Graphics.HCENTER); 
    }

    private void drawOptionsMenu(Graphics g) {
        String[][] modes = {
            {"起航",  "001.01"},
            {"接触",  "092.04"},
            {"强敌", "175.10"},
            {"反击",  "305.01"}
        };
        String prompt = "选择开始年代";
        drawTiles(g, true);
        g.setColor(255, 255, 0);
        g.setFont(mediumFont);
        // This draws the six characters of prompt one per row down the left edge. prompt must hold
        // at least 6 characters.
        for (int i = 0; i < 6; i++) {
            drawScaledString(g, "" + prompt.charAt(i), 6, 10 + 30*i, Graphics.TOP | Graphics.LEFT);
        }
        // Four lines that darken step by step form a bevel along each column edge.
        g.setColor(0x868686);
        drawScaledLine(g, 26, 0, 26, 208);
        g.setColor(0x666666);
        drawScaledLine(g, 27, 0, 27, 208);
        g.setColor(0x393939);
        drawScaledLine(g, 28, 0, 28, 208);
        g.setColor(0x161616);
        drawScaledLine(g, 29, 0, 29, 208);
        
        g.setColor(0x868686);
        drawScaledLine(g, 162, 0, 162, 208);
        g.setColor(0x666666);
        drawScaledLine(g, 163, 0, 163, 208);
        g.setColor(0x393939);
        drawScaledLine(g, 164, 0, 164, 208);
        g.setColor(0x161616);
        drawScaledLine(g, 165, 0, 165, 208);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        for (int i = 0; i < 4; i++) {
            // factionSel doubles as the row cursor here and must be 0 to 3 to match modes.
            if (factionSel == i) {
                g.setColor(255, 153, 0);
                fillScaledRect(g, 28, 30 + i*32, 134, 32);
                g.setColor(0, 0, 0);
                drawScaledRect(g, 28, 30 + i*32, 134, 32);
            } else {
                g.setColor(255, 255, 255);
            }
            drawScaledString(g, modes[i][0], 50, 32 + 32*i, Graphics.TOP | Graphics.LEFT);
            drawScaledString(g, modes[i][1], 100, 32 + 32*i, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    private void drawProgress(Graphics g) {
        String[] slotTitles = {"进度1", "进度2", "进度3"};
        String prompt = "读取游戏进度";
        drawTiles(g, true);
        g.setColor(255, 255, 0);
        g.setFont(mediumFont);
        for (int i = 0; i < 6; i++) {
            drawScaledString(g, "" + prompt.charAt(i), 6, 10 + 30*i, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0x868686);
        drawScaledLine(g, 26, 0, 26, 208);
        g.setColor(0x666666);
        drawScaledLine(g, 27, 0, 27, 208);
        g.setColor(0x393939);
        drawScaledLine(g, 28, 0, 28, 208);
        g.setColor(0x161616);
        drawScaledLine(g, 29, 0, 29, 208);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        g.setColor(0, 0, 0);
        fillScaledRoundRect(g, 42, 52, 125, 100, 10, 10);
        g.setColor(255, 255, 255);
        drawScaledRoundRect(g, 42, 52, 125, 100, 10, 10);
        int i = 0;
        while (true) {
            if (i >= 3) {
                return;
            }
            // factionSel marks the chosen save slot here. game.slotLabels needs at least 3
            // entries.
            if (i == factionSel) {
                drawIcon(g, 49, 70 + i*30, 0);
            }
            g.setColor(-1);
            drawScaledString(g, slotTitles[i], 56, 60 + 30*i, Graphics.TOP | Graphics.LEFT);
            drawScaledString(g, game.slotLabels[i], 112, 60 + 30*i, Graphics.TOP | Graphics.LEFT);
            i++;
        }
    }
}
