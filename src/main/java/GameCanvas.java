/*
 * Runs a single-screen MIDP game: a background thread advances a per-frame timer or the GameState,
 * requests a repaint about every 45 ms, and paint dispatches on the state byte to one drawing
 * routine per screen. Key events, soft-key commands and the run loop move between screens through
 * setState, which also frees and loads the image sheets each screen needs and builds a fresh
 * GameState when the title is entered. Nearly all drawing goes through static helpers that
 * multiply layout coordinates by scaleX/scaleBase and scaleY/scaleBase, so a 176 by 208 layout
 * lands on about 127 by 117 pixels. In play, the drawing reads fields of the shared GameState
 * (phase, counter, cursor, view offsets, tables), and a few draw paths also advance its counters.
 * One MIDI Player handles music, and a one-record RecordStore holds a 4-byte flag buffer that the
 * main menu checks before starting or loading a game, showing an SMS form while the flag is unset.
 */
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
import java.util.Vector;
import java.io.IOException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
/**
 * Implements Runnable for the frame loop, PlayerListener to restart looping music at end of media,
 * and CommandListener for the SMS form's commands.
 */
class GameCanvas extends Canvas implements Runnable, PlayerListener, CommandListener {


    // ================= 变量声明 =================
    
    // 系统核心
    Universe_7610 app;
    /**
     * run keeps looping only while this field still refers to the running thread, so replacing or
     * clearing it ends the loop after the current frame.
     */
    Thread thread;
    /**
     * Null until setState(STATE_TITLE) builds it; keyPressed and keyReleased return at once while
     * it is null, and every in-game draw path dereferences it.
     */
    GameState game;
    /**
     * Checked when the main menu is entered: while false, the four tile images are loaded again
     * from their files each time.
     */
    boolean menuImagesLoaded;
    int phase;
    /**
     * animFrame and animMode are -1 while no range-mark animation runs; paintBattle steps the
     * frame once per paint while animMode is 0 or 1 and puts both back to -1 when done.
     */
    int animFrame = -1;
    int animMode = -1;
    int pendingKey;
    int frameIndex, frameMax;
    int frameStep;
    int frameLimit;
    /**
     * Copied into blinkPhase by hideNotify and copied back by showNotify, so its value survives
     * the app being hidden.
     */
    int pressCount = 0;
    /**
     * Advanced once per run iteration and wrapped above 1000; side select uses it for its blinking
     * pointer.
     */
    int frameCounter = 0;
    int btnState;
    Image screenImage;
    Image overlayImage;
    /**
     * Main menu row, 0 to 5, indexing menuLabels; the up and down keys wrap it at both ends and
     * handleConfirm switches on it.
     */
    int menuIndex = 0;
    /**
     * One cursor shared by several screens: era select (0 to 3), load slots (0 to 2), side select
     * (0 to 2) and the in-battle settings panel (0 to 1). setState puts it back to 0 when those
     * screens are entered.
     */
    int menuSelection = 0;
    /**
     * Set to 3 or -3 by the down and up keys and stepped back toward 0 by drawMainMenu, which
     * offsets the label by this many thirds of the medium font height.
     */
    int menuLabelSlide = 0;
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
    Image[] tileImages = new Image[4];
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
    static final byte STATE_TITLE     = 1;
    static final byte STATE_DIFFICULTY     = 2;
    static final byte STATE_GAME     = 3;
    static final byte STATE_VICTORY     = 4;
    static final byte STATE_RESULT    = 5;
    static final byte STATE_SETTINGS   = 6;
    static final byte STATE_DEFEAT     = 7;
    static final byte STAGE_PLAY    = 8;
    static final byte STATE_MAIN_MENU     = 9;
    static final byte STATE_ERA_SELECT = 11;
    static final byte STATE_LOAD     = 12;
    static final byte STATE_LOAD_IN_GAME     = 20;
    static final byte STATE_OPTIONS    = 13;
    static final byte STATE_HELP    = 14;
    static final byte STATE_ABOUT    = 15;
    static final byte STATE_SIDE_SELECT    = 16;
    /**
     * Milliseconds slept after each frame; the loop adds its own work time, so a frame takes at
     * least this long.
     */
    static int frameDelay = 45;  
    
    int dirtyFlag = 0;
    byte state ;           // 当前游戏阶段状态
    /**
     * Counted up each frame by run, but only in STATE_INIT, STATE_TITLE and STATE_MAIN_MENU; the
     * splash, intro and menu read it as an animation clock, and setState zeroes it on entering the
     * title and the main menu.
     */
    int stateTimer;
    int counter;
    int offsetY;
    /**
     * The constructor overwrites both with 128 and 118, whatever size is passed in.
     */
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
    /**
     * An instance final, so it is given its value in the constructor rather than here; the other
     * digit codes are the character codes '0' to '9'.
     */
    public final byte KEY_NUM3;
    static final byte KEY_NUM4 = 52;
    static final byte KEY_NUM5 = 53;
    static final byte KEY_NUM6 = 54;
    static final byte KEY_NUM7 = 55;
    static final byte KEY_NUM8 = 56;
    static final byte KEY_NUM9 = 57;
    static final byte KEY_STAR = 42;
    static final byte KEY_POUND = 35;
    /**
     * Negative values are the raw platform codes that keyPressed receives; they are compared
     * directly and never mapped through getGameAction.
     */
    static final byte KEY_UP = -1;
    static final byte KEY_DOWN = -6;
    static final byte KEY_LEFT = -2;
    static final byte KEY_RIGHT = -5;
    static final byte KEY_SELECT = -20;
    static final byte KEY_SOFT_RIGHT_ALT = -22;
    static final byte KEY_SOFT_LEFT_ALT = -21;
    
    // 声音
    private Player player;
    /**
     * Static index into trackPaths of the open track, or -1 when no player is open; playTrack uses
     * it to skip re-creating a player for the same track.
     */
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
     * Indexed by the SOUND_ constants 0 to 5; playTrack loads the chosen path from the JAR with
     * getResourceAsStream.
     */
    String[] trackPaths = {"/sound/bg_logo.mid", "/sound/bg_bod1.mid", "/sound/bg_bod2.mid", "/sound/bg_bod3.mid",
            "/sound/jg_over.mid", "/sound/jg_win.mid"};
    /**
     * The track to resume; playTrack(-1) stores the closing track here so restoreMusic can start
     * it again after the app returns to the foreground.
     */
    int lastTrack = 0;
    boolean soundEnabled = false;
    
    // 坐标缩放比例 (乘数 / 基数)
    static int scaleX = 727;
    static int scaleY = 567;
    static int scaleBase = 1000;
    
    Display display;
    int lastSelectedRow = 0;
    int scrollTop = 0;
    /**
     * Six labels matching the six handleConfirm cases of the main menu; menuIndex must stay within
     * 0 to 5 to index it.
     */
    String[] menuLabels = {"争霸银河", "继续游戏", "游戏设置", "游戏帮助", "关于我们", "结束游戏"};
    /**
     * Each row is {column, row, tile image index} for the fixed menu backdrop; drawTiles
     * multiplies the first two by 32 and draws tileImages[third], so the third value must be 0 to
     * 3. The 42 rows fill a 6 by 7 grid of 32-unit tiles.
     */
    byte[][] tileLayout = {{0, 0, 0}, {1, 0, 3}, {2, 0, 1}, {3, 0, 2}, {4, 0, 0}, {5, 0, 1}, {0, 1, 1}, {1, 1, 1},
            {2, 1, 1}, {3, 1, 1}, {4, 1, 3}, {5, 1, 1}, {0, 2, 1}, {1, 2, 2}, {2, 2, 3}, {3, 2, 1}, {4, 2, 2},
            {5, 2, 0}, {0, 3, 2}, {1, 3, 1}, {2, 3, 0}, {3, 3, 2}, {4, 3, 1}, {5, 3, 0}, {0, 4, 1}, {1, 4, 2},
            {2, 4, 1}, {3, 4, 2}, {4, 4, 3}, {5, 4, 1}, {0, 5, 0}, {1, 5, 1}, {2, 5, 2}, {3, 5, 0}, {4, 5, 2},
            {5, 5, 0}, {0, 6, 2}, {1, 6, 2}, {2, 6, 1}, {3, 6, 0}, {4, 6, 1}, {5, 6, 1}};
    String message = "";
    /**
     * Ten numerals in counting order, so entry 0 is the numeral for one; drawTurnLabel builds turn
     * captions from it.
     */
    String[] chineseNumerals = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};
    /**
     * Indexed [faction type][shade][red, green, blue], four faction types with five shades each;
     * drawInfoPanel reads shades 0 to 4 of the type passed as ctype, which must be 0 to 3.
     */
    static final int[][][] colorTable = {{{60, 7, 13}, {85, 23, 30}, {137, 35, 47}, {118, 0, 12}, {167, 48, 62}},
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
    /**
     * Selects which page updateCommands builds on the SMS form: -2 send failed, -1 exit
     * confirmation, 0 purchase offer, 1 sending, 2 send succeeded.
     */
    byte boardIndex;
    /**
     * The main-menu entry that opened the SMS form; sendSms writes the unlock value into
     * saveBuffer at this index after a successful send.
     */
    byte lastAction = -1;
    /**
     * Four persisted flag bytes; the main menu treats saveBuffer[0] equal to 8 as unlocked and
     * otherwise shows the SMS form. loadData fills it and saveData writes it back as record 1.
     */
    byte[] saveBuffer = new byte[4];
    
    Form optionsForm;
    Command cmdOk;
    Command backCommand;
    Command cmdExit;
    Command cmdHelp;
    Command cmdSound;
    
    /**
     * Opened by openRecord and set back to null by closeRecord; loadData and saveData test it for
     * null to learn whether the store exists.
     */
    public RecordStore recordStore = null;
    /**
     * Only index RECORD_USER_DATA (4) is used to open a store.
     */
    String[] recordNames = {"", "", "", "", "SMS5"};
    
    // 按比例缩放坐标的绘图封装
    static void drawScaledLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1 * scaleX / scaleBase, y1 * scaleY / scaleBase, x2 * scaleX / scaleBase, y2 * scaleY / scaleBase);
    }

    static void drawScaledImage(Graphics g, Image img, int x, int y, int anchor) {
        g.drawImage(img, x * scaleX / scaleBase, y * scaleY / scaleBase, anchor);
    }

    static void drawScaledString(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x * scaleX / scaleBase, y * scaleY / scaleBase, anchor);
    }

    /**
     * Width and height are scaled apart from the position, each truncated, so a rectangle's pixel
     * edges can differ by one from those of a neighbour scaled from the same layout edge.
     */
    static void fillScaledRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x * scaleX / scaleBase, y * scaleY / scaleBase, w * scaleX / scaleBase, h * scaleY / scaleBase);
    }

    static void drawScaledRect(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x * scaleX / scaleBase, y * scaleY / scaleBase, w * scaleX / scaleBase, h * scaleY / scaleBase);
    }

    /**
     * The arc sizes are scaled with the same factors as the box, so corners keep their proportion.
     */
    static void fillScaledRoundRect(Graphics g, int x, int y, int w, int h, int arcW, int arcH) {
        g.fillRoundRect(x * scaleX / scaleBase, y * scaleY / scaleBase, w * scaleX / scaleBase, h * scaleY / scaleBase,
                arcW * scaleX / scaleBase, arcH * scaleY / scaleBase);
    }

    static void drawScaledRoundRect(Graphics g, int x, int y, int w, int h, int arcW, int arcH) {
        g.drawRoundRect(x * scaleX / scaleBase, y * scaleY / scaleBase, w * scaleX / scaleBase, h * scaleY / scaleBase,
                arcW * scaleX / scaleBase, arcH * scaleY / scaleBase);
    }

    /**
     * Graphics.setClip replaces the clip rather than intersecting it, and the clip stays in force
     * for every later drawing call on the same Graphics in this paint.
     */
    static void setScaledClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x * scaleX / scaleBase, y * scaleY / scaleBase, w * scaleX / scaleBase, h * scaleY / scaleBase);
    }
    
    /**
     * Runs on the caller's thread before startThread; it only loads the two splash logos, and
     * every other image is loaded later by setState.
     */
    GameCanvas(Universe_7610 app, int width, int height, Display display) {
        KEY_NUM3 = 51;
        this.display = display;
        // Full-screen mode hides the softkey bar so the canvas draws over the whole display.
        this.setFullScreenMode(true);
        this.state = STATE_INIT;
        this.app = app;
        menuImagesLoaded = false;
        this.canvasWidth = width;
        this.canvasHeight = height;
        // These overwrite the width and height arguments, so the clamps below see 128 and 118 and
        // the fields end up fixed at those values.
        this.canvasWidth = 128;
        this.canvasHeight = 118;
        
        counter = 0;
        offsetY = 0;
        if (canvasWidth > 128) canvasWidth = 128;
        if (canvasHeight > 118) canvasHeight = 118;
        
        // Load failures are ignored and leave the logo fields null; drawSplash reads their widths
        // on the first frames.
        try {
            this.logoSmall = Image.createImage("/image/LogoZi.png");
            this.logo = Image.createImage("/image/Logo.png");
        } catch (Exception e) { }   
    }
      
    /**
     * Creates and starts the loop thread only the first time; later calls only reset btnState and
     * send the state back to the splash.
     */
    public void startThread() {
        btnState = 0;
        state = STATE_INIT; // 初始时先显示 LOGO 动画
        if (thread == null) {
            thread = new Thread(this);
            // MAX_PRIORITY is 10, so this sets priority 5, the same as NORM_PRIORITY.
            thread.setPriority(Thread.MAX_PRIORITY-5);
            thread.start();
        }
    }
    
    /**
     * Each pass advances the frame counter, either bumps the screen timer or steps the game, asks
     * for a repaint and sleeps. repaint only queues a paint, so paint runs later on the UI thread;
     * setState and drawGame are both synchronized on this canvas, so a state change made here
     * cannot overlap an in-game paint.
     */
    public void run() {
        Thread currentThread = Thread.currentThread();
        
        while (thread == currentThread) {
            // This frame counter wraps after 1000. Blink tests such as frameCounter % 8 < 5 show an
            // item for 5 of every 8 frames, about 225 ms of each 360 ms at the 45 ms delay.
            if ((++this.frameCounter) > 1000) {
                this.frameCounter = 0;
            }
            // States other than those listed do no per-frame work here; their screens react only
            // to keys and paints.
            switch (state) {
                case STATE_INIT: 
                case STATE_TITLE: 
                case STATE_MAIN_MENU:
                    stateTimer++;
                    // The timer wraps to 50 rather than 0, so a long stay never re-enters the
                    // early thresholds (below 22 in drawSplash, and 2 to 12 in drawMainMenu).
                    if (stateTimer > 1000) {
                        stateTimer = 50;
                    }
                    break;
                    
               case STATE_GAME:
                    // Action codes returned by update: 0 keeps the current state, 2 goes to
                    // STATE_VICTORY, 3 to STATE_RESULT, 5 to STATE_DEFEAT and 6 to STAGE_PLAY. Any
                    // other value is ignored.
                    byte action = this.game.tick();
                    if (action == 0) {
                        break;
                    }
                    if (action == 2) {
                        setState(STATE_VICTORY);
                    } else if (action == 3) {
                        setState(STATE_RESULT);
                    } else if (action == 5) {
                        setState(STATE_DEFEAT);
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

    /**
     * An interrupted sleep returns early without error and the caller carries on.
     */
    public void sleepMillis(int m) {
        try {
            Thread.sleep(m);
        } catch (Exception e) { }
    }

    /**
     * Dispatches on the current state; a state with no case, or STATE_GAME before game.mode is
     * set, paints nothing, so the previous screen contents stay visible.
     */
    public void paint(Graphics g) {
        switch (state) {
            
            case STATE_INIT:
                drawSplash(g);
                break;
            
            case STATE_TITLE:
                drawIntro(g);
                break;
                
            case STATE_DIFFICULTY:
                drawOverlay(g);
                break;
                
           case STATE_GAME:
                // setState(STATE_GAME) sets game.mode last, after the image sheets are loaded and
                // the game reset, so this check skips frames painted while that switch is still in
                // progress.
                if (game.mode == 3) {
                    drawGame(g);
                }
                break;
                
            case STATE_VICTORY:
                // STATE_VICTORY draws the game underneath and then the victory layer. STATE_DEFEAT
                // draws the defeat layer. STATE_RESULT and STAGE_PLAY have no case here and fall
                // to default.
                drawGame(g); // 游戏背景
                drawVictory(g);
                break;
            
            case STATE_DEFEAT:
                drawGame(g);       // 游戏背景
                drawDefeat(g);
                break;
                
            case STATE_MAIN_MENU:
                drawMainMenu(g);
                break;
                
            case STATE_ERA_SELECT:
                drawEraSelect(g);
                break;
            
            // STATE_LOAD and STATE_LOAD_IN_GAME share the save-slot screen.
            case STATE_LOAD:
            case STATE_LOAD_IN_GAME:
                drawLoadSlots(g);
                break;
            
            case STATE_OPTIONS:
                drawSettings(g);
                break;
            
            case STATE_HELP:
                drawHelp(g);
                break;
              
            case STATE_ABOUT:
                drawCredits(g);
                break;
                
            case STATE_SIDE_SELECT:
                drawSideSelect(g);
                break;
               
            default:
                break;
        }
    }
    
    /**
     * serviceRepaints blocks the caller until the queued paint has finished.
     */
    public void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }

   	/**
   	 * Unlike Graphics.drawRegion, the source rectangle is scaled as well as the destination, so
   	 * callers that want an image's full native size pass its size divided by the scale first. A
   	 * 137-wide source region becomes 99 pixels, since 137 * 727 / 1000 = 99.
   	 */
   	private void drawScaledRegion(Graphics g, Image img, int x, int y, int w, int h, int transform, int anchorX, int anchorY, int anchor) {
        g.drawRegion(img, x * scaleX / scaleBase, y * scaleY / scaleBase, w * scaleX / scaleBase, h * scaleY / scaleBase,
                transform, anchorX * scaleX / scaleBase, anchorY * scaleY / scaleBase, anchor);
    }
    
    /**
     * Centring is done in pixels and then divided by the scale so that drawScaledImage's multiply
     * undoes it. For a 128-wide screen and a 60-wide logo, (128 - 60) / 2 = 34, 34 * 1000 / 727 =
     * 46, and 46 * 727 / 1000 = 33, one pixel left of true centre after truncation.
     */
    private void drawSplash(Graphics g) {
        if (stateTimer < 20) {
            drawScaledImage(g, logoSmall, ((this.getWidth() - logoSmall.getWidth()) / 2) * scaleBase / scaleX, 
                      ((this.getHeight() - logoSmall.getHeight()) / 2) * scaleBase / scaleY, 
                      Graphics.TOP | Graphics.LEFT);
        } 
        else if (stateTimer < 22) { 
            // Between timer 20 and 21 the whole screen is cleared to white and the large logo
            // drawn centred in the same way.
            g.setColor(255, 255, 255);
            fillScaledRect(g, 0, 0, this.getWidth() * scaleBase / scaleX, this.getHeight() * scaleBase / scaleY);
            drawScaledImage(g, logo, ((this.getWidth() - logo.getWidth()) / 2) * scaleBase / scaleX, 
                      ((this.getHeight() - logo.getHeight()) / 2) * scaleBase / scaleY, 
                      Graphics.TOP | Graphics.LEFT);
        }
        // The splash advances at the first paint that sees stateTimer at 22 or more. The timer
        // itself is advanced by the run thread, not here.
        if (stateTimer >= 22) {
            stateTimer = 0;
            setState(STATE_TITLE);
        }
    }
    
    /**
     * With the timer at 2 or below only the backdrop and title show; from 3 to 11 a black rounded
     * box grows in height over three sizes, and from 12 on the full box holds the current menu
     * label.
     */
    private void drawMainMenu(Graphics g) {
        drawScaledImage(g, backgroundImage2, 0, 0, Graphics.TOP | Graphics.LEFT); 
        drawScaledRegion(g, effectImage, 0, 0, 137, 44, 
                  Sprite.TRANS_NONE, 88, 56, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0, 0, 0);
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
            // Every second frame menuLabelSlide moves one step toward 0. This slides the label back into
            // place by a third of the medium font height per step.
            if (menuLabelSlide > 0 && stateTimer % 2 == 0) --menuLabelSlide;
            else if (menuLabelSlide < 0 && stateTimer % 2 == 0) ++menuLabelSlide;
            // The final box is wider (90 units) and taller (32) than the growing stages, so it
            // overdraws them once the timer reaches 12.
            fillScaledRoundRect(g, 43, 106, 90, 32, 24, 24);
            g.setColor(131, 131, 131);
            drawScaledRoundRect(g, 43, 106, 90, 32, 24, 24);
            g.setColor(255, 255, 255);
            // The clip keeps a sliding label from drawing outside the box; it is left in place for
            // the rest of this paint.
            setScaledClip(g, 43, 106, 90, 32);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            if (menuLabelSlide >= 0) {
                // With a medium font 15 pixels high, a slide of 3 starts the label at 108 + 3 * 5
                // = 123, below the box top, and it moves up 5 units every second frame until it
                // sits at 108.
                drawScaledString(g, menuLabels[menuIndex], 89, 108 + menuLabelSlide * (mediumFont.getHeight() / 3), Graphics.TOP | Graphics.HCENTER);
            } else {
                drawScaledString(g, menuLabels[menuIndex], 89, 108 + menuLabelSlide * (mediumFont.getHeight() / 3), Graphics.TOP | Graphics.HCENTER);
            }
        }
    }
    
    /**
     * Paints the whole screen as a fleet map: a square per fleet, a blinking outline and pointer
     * on the fleet that stands for the highlighted faction, the faction name in a bar, and a red
     * prompt.
     */
    private void drawSideSelect(Graphics g) {
        // 1. 背景
        fillScaledRect(g, 0, 0, 180, 210);
        g.setColor(0x000000);
        fillScaledRect(g, 0, 0, 180, 210);
        
        // 2. 地图
        for (int i = 0; i < game.fleets.length; i++) {
            if (game.fleets[i].direction > 0) {
                if (game.fleets[i].team < GameState.SIDE_COUNT) {
                    switch (game.fleets[i].team) {
                        case 0: 
                            g.setColor(0xFF0000); break;
                        case 1:  
                            g.setColor(0x0000FF); break;
                        case 2: 
                            g.setColor(0xFF9900); break;
                        case 3: 
                            g.setColor(0x00FF00); break;
                    }
                    
                    // Map cells are 9 by 10 layout units with a 5, 8 margin, so cell (3, 4) is
                    // drawn at (32, 48).
                    fillScaledRect(g, game.fleets[i].cellX * 9 + 5, game.fleets[i].cellY * 10 + 8, 8, 8);
                    g.setColor(255, 255, 255);
                    // menuSelection 0 highlights rank 2 of team 1, 1 highlights team 3 and 2
                    // highlights team 0.
                    if (menuSelection == 0 && game.fleets[i].team == 1 && game.fleets[i].rank == 2) {//地球联盟
                        drawScaledRect (g, game.fleets[i].cellX * 9 + 4, game.fleets[i].cellY * 10 + 7, 9, 9);
                        if (this.frameCounter % 8 < 5) {
                            drawPointer(g, game.fleets[i].cellX * 9-4, game.fleets[i].cellY * 10 + 8, 0);
                        }
                    } else if (menuSelection == 1 && game.fleets[i].team == 3 && game.fleets[i].rank == 2) {//月之星
                        drawScaledRect (g, game.fleets[i].cellX * 9 + 4, game.fleets[i].cellY * 10 + 7, 9, 9);
                        if (this.frameCounter % 8 < 5) {
                            drawPointer(g, game.fleets[i].cellX * 9-4, game.fleets[i].cellY * 10 + 8, 0);
                        }
                    } else if (menuSelection == 2 && game.fleets[i].team == 0 && game.fleets[i].rank == 2) {//外星神族
                        drawScaledRect (g, game.fleets[i].cellX * 9 + 4, game.fleets[i].cellY * 10 + 7, 9, 9);
                        if (this.frameCounter % 8 < 5) {
                            drawPointer(g, game.fleets[i].cellX * 9-4, game.fleets[i].cellY * 10 + 8, 0);
                        }
                    }
                }
            }
        }
        
        // Choices 0 and 1 show their name in a bar along the bottom; choice 2 puts the bar at the
        // top.
        if (menuSelection == 0) {
            g.setColor(0x000000);
            fillScaledRect(g, -2, 176, 178, 30);
            g.setColor(51, 102, 153);
            drawScaledRect(g, -2, 176, 178, 30);
            g.setColor(51, 0, 51);
            fillScaledRect(g, 0, 178, 176, 26);
            
            // setColor(int) uses only the low 24 bits, so -1 sets white.
            g.setColor(-1);
            drawScaledString(g, "地球联盟", 88, 178, Graphics.TOP|Graphics.HCENTER);
        } else if (menuSelection == 1) {
            g.setColor(0x000000);
            fillScaledRect(g, -2, 176, 178, 30);
            g.setColor(51, 102, 153);
            drawScaledRect(g, -2, 176, 178, 30);
            g.setColor(51, 0, 51);
            fillScaledRect(g, 0, 178, 176, 26);
            
            g.setColor(-1);
            drawScaledString(g, "月之星", 88, 178, Graphics.TOP|Graphics.HCENTER);
        } else if (menuSelection == 2) {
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

    /**
     * Shows four era rows, each a title and a start date, beside a vertical prompt; menuSelection
     * picks the row painted orange.
     */
    private void drawEraSelect(Graphics g) {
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
        // The prompt is drawn one character per row, 30 units apart, so it must have at least six
        // characters.
        for (int i = 0; i < 6; i++) {
            drawScaledString(g, "" + prompt.charAt(i), 6, 10 + 30*i, Graphics.TOP | Graphics.LEFT);
        }
        // Four greys from light to dark on adjacent columns give the left separator a bevel; the
        // same four shades repeat at 162 to 165 for the right one.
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
            // menuSelection doubles as the row cursor here and must be 0 to 3 to match modes.
            if (menuSelection == i) {
                g.setColor(255, 153, 0);
                // Row i spans y 30 + 32i to 62 + 32i, and its text starts two units lower at 32 +
                // 32i.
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
    
    /**
     * Shows three save slots in a rounded box, each with its title and the stored value from
     * game.savedScores, with a pointer beside the slot in menuSelection.
     */
    private void drawLoadSlots(Graphics g) {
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
            // menuSelection marks the chosen save slot here. game.slotLabels needs at least 3
            // entries.
            if (i == menuSelection) {
                // The pointer sits 10 units below the slot text's top, at 70 + 30i.
                drawPointer(g, 49, 70 + i*30, 0);
            }
            g.setColor(-1);
            drawScaledString(g, slotTitles[i], 56, 60 + 30*i, Graphics.TOP | Graphics.LEFT);
            // Reads game.savedScores[0] to [2], which setState fills through loadScores on
            // entering this screen.
            drawScaledString(g, game.savedScores[i], 112, 60 + 30*i, Graphics.TOP | Graphics.LEFT);
            i++;
        }
    }


    static final int DIR_DOWN = 2;
    static final int FRAME_TYPES = 2;
    int scrollOffset;
    int scrollOffset2;
    int textLineCount;
    int lastIndex;
    int cursor2;
    String resultText;
    int[][] grid;
    boolean bannerPauseDone;
    Image fleetImage;
    int animTick;
    {
        scrollOffset = 0;
        textLineCount = 0;
    }
    /**
     * Draws the text four times offset by one layout unit in the outline colour, then once in the
     * text colour on top, leaving the Graphics colour set to textColor. After scaling, a one-unit
     * step can land on the same pixel: at y 110, y + 1 = 111 maps to 111 * 567 / 1000 = 62, the
     * same as 110.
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
     * Layers are drawn back to front in a fixed order, so later overlays such as the turn banner
     * and sound dialog cover the map. Any exception ends this frame's drawing at that layer, and
     * the later layers are skipped for the frame.
     */
    private synchronized void drawGame(Graphics g) {
        try {
            g.setColor(0);
            fillScaledRect(g, 0, 0, 176, 208);
            drawTiles(g, false);
            drawFleets(g);
            drawGroups(g);
            drawMarkers(g);
            drawBanner(g);
            drawGameDate(g);
            paintBattle(g);
            drawStatus(g);
            drawFleetMarkers(g);
            paintScreen(g);
            drawUnits(g);
            drawTransition(g);
            drawResult(g);
            if (game.phase == 97) paintSoundDialog(g);
            drawTimeStop(g);
        } catch (Exception e) {
        }
    }

    private void drawTimeStop(Graphics g) {
        // Drawn only while time stop is allowed, auto mode is on and the game phase is 0 or 1.
        if (!game.noTimeStop && GameState.autoMode) {
            if (game.phase == 0 || game.phase == 1) {
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                g.setColor(0xFF0000);
                drawScaledString(g, "时间停止", 88, 104, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * With mode true it draws the fixed tileLayout backdrop used by menus; with mode false it
     * draws game.cells, one 32-unit tile per cell, shifted by the view offset and culled to the
     * visible window.
     */
    private void drawTiles(Graphics g, boolean mode) {
        int tx = 0;
        if (mode) {
            for (int i = 0; i < tileLayout.length; i++) {
                int px = tileLayout[i][0] * 32;
                int py = tileLayout[i][1] * 32;
                if (px >= 180 || py >= 210) continue;
                drawScaledImage(g, tileImages[tileLayout[i][2]], px, py, 0);
            }
        } else {
            for (int i = 0; i < game.cells.length; i++) {
                for (int j = 0; j < game.cells[i].length; j++) {
                    int px = j * 32;
                    int py = i * 32;
                    // A tile is drawn only if it starts more than one tile left of the view and
                    // before viewX + 192. With viewX 64, tiles from x 64 to 224 are drawn and the
                    // one at x 32 is skipped.
                    if (px <= game.viewX - 32 || px >= game.viewX + 192) continue;
                    if (py <= game.viewY - 32 || py >= game.viewY + 224) continue;
                    // Tile terrain values index tileImages, so they must be 0-3.
                    drawScaledImage(g, tileImages[game.cells[i][j].terrain], px - game.viewX, py - game.viewY, 0);
                }
            }
        }
    }

    /**
     * In phase 120 the screen opens from black: for counter 0 to 5 a grid of 8 by 10 black squares
     * shrinks from 22 to 18 to 12 units, then from counter 6 to 17 the turn banner plays with its
     * own progress of counter - 6.
     */
    private void drawTransition(Graphics g) {
        if (game.phase == 120) {
            g.setColor(0);
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 8; j++) {
                    if (game.counter < 2) {
                        fillScaledRect(g, j * 22, i * 22, 22, 22);
                    } else if (game.counter < 4) {
                        fillScaledRect(g, j * 22 + 2, i * 22 + 2, 18, 18);
                    } else if (game.counter < 6) {
                        fillScaledRect(g, j * 22 + 5, i * 22 + 5, 12, 12);
                    }
                }
            }
            if (game.counter >= 6 && game.counter < 18)
                drawTurnBanner(g, game.counter - 6, "第一回合");
        }
    }

    /**
     * Runs in phase 115, or in phase 110 when game.nextPhase is nonzero: counter 0 to 11 plays the
     * banner with game.message, then 12 to 17 grows black squares from 12 to 18 to 22 units, the
     * reverse of drawTransition. From 18 on nothing more is drawn.
     */
    private void drawResult(Graphics g) {
        if ((game.phase == 115 && game.phase != 0) || (game.phase == 110 && game.nextPhase != 0)) {
            if (game.counter == 0) {
                if (game.phase == 115)
                    resultText = "失败";
                else if (game.phase == 110)
                    resultText = "成功";
            }
            if (game.counter >= 0 && game.counter < 12) {
                drawTurnBanner(g, game.counter, game.message);
            }
            if (game.counter >= 12) {
                g.setColor(0);
                for (int i = 0; i < 10; i++) {
                    for (int j = 0; j < 8; j++) {
                        if (game.counter < 14) {
                            fillScaledRect(g, j * 22 + 5, i * 22 + 5, 12, 12);
                        } else if (game.counter < 16) {
                            fillScaledRect(g, j * 22 + 2, i * 22 + 2, 18, 18);
                        } else if (game.counter < 18) {
                            fillScaledRect(g, j * 22, i * 22, 22, 22);
                        }
                    }
                }
            }
        }
    }

    /**
     * For progress 0 to 5 four pieces of one strip slide in from both sides, 14 units every two
     * steps; at progress 4 the left pieces sit at x -46 and the right ones at 152. From 6 to 11
     * they rest at 18 and 88, and the text shows from 7 to 11. Transforms 0 and 2 are none and
     * mirror, and 1 and 3 are mirror-rotate-180 and rotate-180, so the lower row is the upper one
     * flipped vertically.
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
     * Builds the turn caption from game.completedTurns: 0 to 9 use chineseNumerals[t] alone, and
     * above 9 the caption is built from t - 10. A value of 19 leaves t at 9, which matches no
     * branch, so the caption is empty.
     */
    private void drawTurnLabel(Graphics g) {
        if (game.counter >= 0 && game.counter < 12) {
            int t = game.completedTurns;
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
            drawTurnBanner(g, game.counter, text);
        }
    }

    /**
     * Draws only units whose direction is 1 and team is below 4, culled like tiles.
     * unitFrames[team] entries 1-4 give the source x, y, width and height in fleetImage.
     */
    private void drawFleets(Graphics g) {
        for (int i = 0; i < game.fleets.length; i++) {
            if (game.fleets[i].direction != 1) continue;
            if (game.fleets[i].team >= GameState.SIDE_COUNT) continue;
            int tx = game.fleets[i].cellX * 32;
            int ty = game.fleets[i].cellY * 32;
            if (tx <= game.viewX - 32 || tx >= game.viewX + 192) continue;
            if (ty <= game.viewY - 32 || ty >= game.viewY + 224) continue;
            int team = game.fleets[i].team;
            // The source rectangle is columns 1 to 4 of the team's factionTable row, and the
            // sprite is drawn at the cell's top-left corner relative to the view.
            drawScaledRegion(g, fleetImage, GameState.factionTable[team][1], GameState.factionTable[team][2], GameState.factionTable[team][3], GameState.factionTable[team][4], 0, tx - game.viewX, ty - game.viewY, 0);
        }
    }

    /**
     * Shows the single music row with its on or off text from game.musicOn, and cancel and confirm
     * labels below; the title takes four characters at 30-unit steps (0x1E).
     */
    private void drawSettings(Graphics g) {
        String[][] mnuText = {{"音乐", "开", "关"}};
        String title = "游戏设置";
        drawTiles(g, true);
        g.setColor(0xFF, 0xFF, 0);
        g.setFont(mediumFont);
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
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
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
        // Six message lines show at a time, starting at scrollOffset; keyPressed moves the offset
        // and clamps it with textLineCount.
        String title = "游戏说明";
        // textLineCount holds the line count for the scroll limit. Six lines are shown, so scrollOffset
        // must stay within 0 to length-6, which is 24 for these 30 lines.
        textLineCount = message.length;
        // textLineCount is only set by a paint, so before the first paint it is 0 and the down key
        // cannot scroll (0 < -6 is false).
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
        // These arrows use raw drawRegion, so the position (70, 112 or 2) is in pixels, not layout
        // units. Transform 7 is TRANS_MIRROR_ROT90 and 4 is TRANS_MIRROR_ROT270, giving a down
        // arrow when more lines follow and an up arrow when scrolled.
        if (scrollOffset < textLineCount - 6)
            g.drawRegion(arrowImage, 0, 0, 4, 7, 7, 70, 0x70, Graphics.LEFT | Graphics.TOP);
        if (scrollOffset > 0)
            g.drawRegion(arrowImage, 0, 0, 4, 7, 4, 70, 2, Graphics.LEFT | Graphics.TOP);
    }

    // Splits text into lines no wider than the given width, measured with the medium font.
    public static String[] breakLine(String text, int wrap) {
        // count is tallied but not returned; the result length comes from the Vector.
        int start = 0;
        int n = 0, len = 0, count = 0;
        int k;
        Vector content = new Vector();
        // The added newline makes the loop flush the last partial line, so "" gives one empty
        // line.
        text += '\n';
        // Trace for "abcd" at 12 units a character and a wrap of 30: at 'c' the total reaches 36,
        // so "ab" is emitted and 'c' starts the next line with 12; the added newline then emits
        // "cd". The result is {"ab", "cd"}.
        for (k = 0; k < text.length(); k++) {
            n += mediumFont.charWidth(text.charAt(k));
            if (n >= wrap || text.charAt(k) == '\n') {
                content.addElement(new String(text.substring(start, k)));
                // The character whose width reached the limit is left out of the finished line and
                // starts the next one, its width counted there. A newline is skipped by the
                // increment below.
                start = k;
                if (text.charAt(k) == '\n') start++;
                count++;
                n = text.charAt(k) == '\n' ? 0 : mediumFont.charWidth(text.charAt(k));
            }
        }
        String[] collect = new String[content.size()];
        for (k = 0; k < content.size(); k++) {
            collect[k] = (String) content.elementAt(k);
        }
        return collect;
    }

    /**
     * Same layout and scrolling as drawHelp; with 14 lines the offset runs from 0 to 8.
     */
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
        textLineCount = message.length;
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
        if (scrollOffset < textLineCount - 6)
            g.drawRegion(arrowImage, 0, 0, 4, 7, 7, 70, 0x70, Graphics.LEFT | Graphics.TOP);
        if (scrollOffset > 0)
            g.drawRegion(arrowImage, 0, 0, 4, 7, 4, 70, 2, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Reveals the title in stages driven by stateTimer: frames 6 to 8 show a short strip, growing
     * wider up to frame 20, then a taller piece from 21 to 23 and the full title from 24. From 30
     * on, a prompt blinks 3 of every 6 frames and the small logo is drawn below.
     */
    private void drawIntro(Graphics g) {
        g.translate(0, 0);
        // The clip is set from the screen size divided by the scale, so after scaling it covers
        // about the whole screen.
        setScaledClip(g, 0, 0, getWidth() * scaleBase / scaleX, getHeight() * scaleBase / scaleY);
        drawScaledImage(g, backgroundImage2, 0, 0, Graphics.TOP | Graphics.LEFT);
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
                // Shown on timer values whose remainder mod 6 is 0 to 2, so half of each 6-frame
                // cycle.
                if (stateTimer % 6 < 3) {
                    drawOutlinedText(g, "按键以开始", 88, 110, 0xffdf00, 0, Graphics.HCENTER | Graphics.TOP);
                }
            }
            // Drawn with raw drawImage, so the logo is centred on the clip's pixel width and its y
            // of 180 is in pixels.
            g.drawImage(logoSmall, g.getClipWidth() / 2, 180, Graphics.HCENTER | Graphics.VCENTER);
        }
    }



    /**
     * Draws the status layer for the current game.phase. dayPhase 0 hides it entirely; otherwise
     * it shows a faction banner (phases 0 and 1), a planet card (82 and 88) or a row of up to five
     * icons (other listed phases), each params entry being an offsetTable base index and -1 an
     * empty slot.
     */
    private void drawStatus(Graphics g) {
        int[] params = new int[5];
        if (this.game.dayPhase == 0) {
            return;
        }
        int actualX;
        int actualY;
        // While game.isReady the icons follow the previous popup position, otherwise the last
        // cursor position.
        if (this.game.isReady) {
            actualX = this.game.prevPopupX;
            actualY = this.game.prevPopupY;
        } else {
            actualX = this.game.lastX;
            actualY = this.game.lastY;
        }
        for (int i = 0; i < 5; i++) {
            params[i] = -1;
        }
        // The two bounds together match only phase 0.
        if (this.game.phase < 1 && this.game.phase > -1) {
            // The banner's y offset comes from factionTable[0] column 13 + dayPhase, so dayPhase
            // indexes a run of columns in that row.
            drawInfoPanel(g, this.game.playerSide, this.game.playerSide, 0, GameState.factionTable[0][13 + this.game.dayPhase], false, 0, this.game.dayPhase, this.game.infoTexts);
            g.setColor(-1);
            g.setFont(smallFont);
            String factionName = "";
            // Side 2 has no name here, so its banner shows an empty string.
            switch (this.game.playerSide) {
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
            int centerX = 49;
            // The caption moves down 4 units per dayPhase step: dayPhase 3 puts it at y 4.
            int fallbackBox = (-8 + this.game.dayPhase * 4);
            // length() counts characters, not pixels, so a four-character name shifts the centre
            // left by only 2 units.
            drawScaledString(g, factionName, centerX - factionName.length() / 2, fallbackBox, Graphics.HCENTER | Graphics.TOP);
        } else if (this.game.phase < 2) {
            drawInfoPanel(g, this.game.attackMode, this.game.pendingTarget, 0, GameState.factionTable[0][13 + this.game.dayPhase], true, 0, this.game.dayPhase, this.game.detailValues);
            g.setColor(-1);
            g.setFont(smallFont);
            drawScaledString(g, this.game.extraText, 49, (-8 + this.game.dayPhase * 4), Graphics.HCENTER | Graphics.TOP);
        } else if (this.game.phase < 3) {
            params[0] = 16;
            params[1] = 20;
            params[2] = 24;
            params[3] = 80;
            // Phases 2, 3, 81 and 87 place icons at map positions minus the view offset; phases
            // 124, 61 and 51 below use the stored position directly.
            drawItems(g, actualX - this.game.viewX, actualY - this.game.viewY, params);
        } else if (this.game.phase < 4) {
            params[0] = 4;
            params[1] = 64;
            params[2] = 68;
            params[3] = 12;
            params[4] = 28;
            drawItems(g, actualX - this.game.viewX, actualY - this.game.viewY, params);
        } else if (this.game.phase == 81) {
            params[0] = 44;
            params[1] = 72;
            params[2] = 56;
            params[3] = 60;
            drawItems(g, actualX - this.game.viewX, actualY - this.game.viewY, params);
        } else if (this.game.phase == 82) {
            drawPlanetCard(g, this.game.playerSide, 0, 0, 0, true);
        } else if (this.game.phase == 87) {
            params[0] = 56;
            drawItems(g, actualX - this.game.viewX, actualY - this.game.viewY, params);
        } else if (this.game.phase == 88) {
            drawPlanetCard(g, this.game.groupSide, 0, 0, 0, false);
        } else if (this.game.phase == 124) {
            params[0] = 84;
            params[1] = 88;
            params[2] = 52;
            drawItems(g, actualX, actualY, params);
        } else if (this.game.phase == 61) {
            // menuVariant 1 to 4 drops leading icons one at a time, and fleetFull adds the icon at
            // index 60 at the end; any other variant leaves every slot -1 and drawItems draws
            // nothing.
            if(this.game.menuVariant == 1){
                if(this.game.fleetFull){
                    params[0] = 20;
                    params[1] = 48;
                    params[2] = 56;
                    params[3] = 60;
                } else{
                    params[0] = 20;
                    params[1] = 48;
                    params[2] = 56;
                }
            } else if(this.game.menuVariant == 2){
                if(this.game.fleetFull){
                    params[0] = 48;
                    params[1] = 56;
                    params[2] = 60;
                } else{
                    params[0] = 48;
                    params[1] = 56;
                }
            } else if(this.game.menuVariant == 3){
                if(this.game.fleetFull){
                    params[0] = 56;
                    params[1] = 60;
                } else{
                    params[0] = 56;
                }
            } else if(this.game.menuVariant == 4){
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
    private void drawInfoPanel(Graphics g, int ctype, int tp, int off, int offY, boolean hasDetail, int num, int off2, String[] values) {
        int h = 0;
        int offset = 0;
        // h is set per type but not read; offset indexes glyphData for the crest frame drawn twice
        // below, once mirrored (transform 2).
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
        drawScaledRegion(g, this.backgroundImage2, GameState.glyphData[offset], GameState.glyphData[offset + 1], GameState.glyphData[offset + 2], GameState.glyphData[offset + 3], 0, off + 23, offY + 1, 0);
        drawScaledRegion(g, this.backgroundImage2, GameState.glyphData[offset], GameState.glyphData[offset + 1], GameState.glyphData[offset + 2], GameState.glyphData[offset + 3], 2, off + 59, offY + 1, 0);
        g.setColor(colorTable[ctype][4][0], colorTable[ctype][4][1], colorTable[ctype][4][2]);
        fillScaledRect(g, 32, offY + 19, 31, 4);
        g.setColor(149, 149, 149);
        fillScaledRect(g, 32, offY + 23, 32, 2);
        g.setColor(59, 59, 59);
        fillScaledRect(g, 32, offY + 24, 32, 2);
        if (hasDetail) {
            drawScaledRegion(g, this.buttonSheet, 0, 0, 8, 8, 0, off + 79, offY + 3, 0);
            drawScaledRegion(g, this.buttonSheet, 8, 0, 8, 8, 0, off + 112, offY + 3, 0);
            drawScaledRegion(g, this.buttonSheet, 16, 0, 8, 8, 0, off + 145, offY + 3, 0);
            drawScaledRegion(g, this.effectImage, GameState.frameData[52], GameState.frameData[53], GameState.frameData[54], GameState.frameData[55], 0, off + GameState.frameData[52], offY + GameState.frameData[53], 0);
            drawScaledRegion(g, this.effectImage, GameState.frameData[56], GameState.frameData[57], GameState.frameData[58], GameState.frameData[59], 0, off + GameState.frameData[56], offY + GameState.frameData[57], 0);
            drawScaledRegion(g, this.effectImage, GameState.frameData[60], GameState.frameData[61], GameState.frameData[62], GameState.frameData[63], 0, off + GameState.frameData[60], offY + GameState.frameData[61], 0);
            if (values.length == 2) {
                // The number rows sit at off2 * 3 / 2 and off2 * 6; with off2 3 from
                // drawDetailPanel that is y 4 and y 18.
                drawNumber(g, 90, off2 * 3 / 2, Integer.parseInt(values[0]), false, 0, 0, 0, 0);
                drawNumber(g, 122, off2 * 3 / 2, Integer.parseInt(values[1]), false, 0, 0, 0, 0);
            } else {
                drawNumber(g, 90, off2 * 3 / 2, Integer.parseInt(values[0]), false, 0, 0, 0, 0);
                drawNumber(g, 122, off2 * 3 / 2, Integer.parseInt(values[1]), false, 0, 0, 0, 0);
                drawNumber(g, 155, off2 * 3 / 2, Integer.parseInt(values[2]), false, 0, 0, 0, 0);
                drawNumber(g, 88, off2 * 6, Integer.parseInt(values[3]), false, 0, 0, 0, 0);
                drawNumber(g, 116, off2 * 6, Integer.parseInt(values[4]), false, 0, 0, 0, 0);
                drawNumber(g, 150, off2 * 6, Integer.parseInt(values[5]), false, 0, 0, 0, 0);
            }
            // Draws tp pips 4 units apart from off + 36; -1 skips them. Types 0 and 2 use glyph 72
            // and types 1 and 3 glyph 68.
            if (tp > -1) {
                if (ctype == 0 || ctype == 2) {
                    for (int i = 0; i < tp; i++) {
                        drawScaledRegion(g, this.backgroundImage2, GameState.glyphData[72], GameState.glyphData[73], GameState.glyphData[74], GameState.glyphData[75], 0, off + 36 + 4 * i, offY + 18, 0);
                    }
                } else {
                    for (int i = 0; i < tp; i++) {
                        drawScaledRegion(g, this.backgroundImage2, GameState.glyphData[68], GameState.glyphData[69], GameState.glyphData[70], GameState.glyphData[71], 0, off + 36 + 4 * i, offY + 18, 0);
                    }
                }
            }
        } else {
            drawScaledRegion(g, this.effectImage, GameState.frameData[52], GameState.frameData[53], GameState.frameData[54], GameState.frameData[55], 0, off + 86, offY + 5, 0);
            drawScaledRegion(g, this.backgroundImage2, GameState.glyphData[64], GameState.glyphData[65], GameState.glyphData[66], GameState.glyphData[67], 0, off + 117, offY + 5, 0);
            // Note the order: values[1] goes on the left at 99 and values[0] on the right at 129.
            drawNumber(g, 99, off2 * 3 - 4, Integer.parseInt(values[1]), false, 0, 0, 0, 0);
            drawNumber(g, 129, off2 * 3 - 4, Integer.parseInt(values[0]), false, 0, 0, 0, 0);
        }
        // Type 0 reads crest row 0 and any other type reads the row before it, so type 2 draws the
        // crest from factionTable row 1.
        if (ctype == 0) {
            drawScaledRegion(g, this.backgroundImage2, GameState.factionTable[ctype][9], GameState.factionTable[ctype][10], GameState.factionTable[ctype][11], GameState.factionTable[ctype][12], 0, 3 + num, -1 + off2, 0);
        } else {
            drawScaledRegion(g, this.backgroundImage2, GameState.factionTable[ctype - 1][9], GameState.factionTable[ctype - 1][10], GameState.factionTable[ctype - 1][11], GameState.factionTable[ctype - 1][12], 0, 3 + num, -1 + off2, 0);
        }
    }

    // Draws the side column listing the units, with their state icons.
    private void drawPlanetCard(Graphics g, int team, int line, int offX, int offY, boolean hasTrans) {
        // An unknown team keeps whatever colour is already set. Unlike drawInfoPanel, team indexes
        // factionTable directly.
        switch (team) {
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
        // The card is a 40-unit column at x 136 with eight slot boxes 15 units apart; a line other
        // than 0 draws only the column, frame and crest.
        fillScaledRect(g, 136 + offX, 15 + offY, 40, 138);
        drawScaledRegion(g, this.buttonImage, GameState.menuFrames[36], GameState.menuFrames[37], GameState.menuFrames[38], GameState.menuFrames[39], 0, 136 + offX, 153 + offY, 0);
        g.setColor(3355596);
        for (int i = 0; i < 8; i++) {
            drawScaledRect(g, 140 + offX, 29 + i * 15 + offY, 16, 14);
        }
        drawScaledRegion(g, this.backgroundImage2, GameState.factionTable[team][9], GameState.factionTable[team][10], GameState.factionTable[team][11], GameState.factionTable[team][12], 0, 149 + offX, 5 + offY, 0);
        if (line == 0) {
            if (hasTrans) {
                // Null building entries are skipped but keep their slot, so building i always sits
                // in row i.
                for (int i = 0; i < this.game.buildings.length; i++) {
                    if (this.game.buildings[i] != null) {
                        drawCharacter(g, this.game.buildings[i].kind, 0, this.game.buildings[i].team, 141 + offX, 30 + i * 15 + offY);
                        drawStatusIcon(g, this.game.buildings[i].rankIndex, 160 + offX, 30 + i * 15 + offY);
                    }
                }
            } else {
                // Group members are drawn with no null check, so every entry of the selected group
                // must be set.
                for (int i = 0; i < this.game.groups[this.game.selectedGroup].length; i++) {
                    drawCharacter(g, this.game.groups[this.game.selectedGroup][i].kind, 0, this.game.groups[this.game.selectedGroup][i].team, 141 + offX, 30 + i * 15 + offY);
                    drawStatusIcon(g, this.game.groups[this.game.selectedGroup][i].rankIndex, 160 + offX, 30 + i * 15 + offY);
                }
            }
        }
    }

    // Draws the state icon for the given status code; 0 and unknown codes draw nothing.
    private void drawStatusIcon(Graphics g, int lx, int x, int y) {
        // Codes 1, 4 and 7 are nudged right 4 and down 3, codes 2, 5 and 8 only down 3, before the
        // glyph is chosen.
        if (lx == 1 || lx == 4 || lx == 7) {
            x += 4;
            y += 2 + 1;
        } else if (lx == 2 || lx == 5 || lx == 8) {
            y += 2 + 1;
        }
        int index = 0;
        if (lx == 1) {
            // This works out to 96.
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
            drawScaledRegion(g, this.backgroundImage2, GameState.glyphData[index], GameState.glyphData[index + 1], GameState.glyphData[index + 2], GameState.glyphData[index + 3], 0, x, y, 0);
        }
    }

    int menuIndex2;
    Image iconImage;


  int tickCount = 0;
  Image rangeMarkImage;
  Image zoneTileImage;
  int menuCursor;
  static final int BOARD_LAYERS = 3;
  int lineCount;
  int mapIndex;

  /**
   * Drawn only while a battle is shown: board, blinking selection, settings panel and carried unit
   * first, then at most one phase overlay, then the range-mark animation and the mini map on top.
   */
  private void paintBattle(Graphics g)
  {
    if (game.inBattle)
    {
      paintBoard(g);
      paintSelection(g);
      drawSettingsMenu(g);
      paintCursor(g);

      // Phases 54 and 56 show the list table with an empty title and status icons from
      // game.buffer.
      if (game.phase == 54 || game.phase == 56)
      {
        drawTable(g, game.cursor.y, game.tableRows,
                game.rowChecked, game.listColumn, "", game.selectedIndex, 0,
                false, game.detailLabels, null,
                true, game.buffer);
      }
      else if (game.phase == 77) // 战舰界面
      {
        g.setColor(0xFFFFFF);
        drawScaledString(g, "没有舰队信息", 88, 104, Graphics.HCENTER | Graphics.TOP);
      }
      else if (game.phase == 64)
      {
        drawTable(g, game.cursor.y, game.tableRows,
                game.rowChecked, game.listColumn, GameState.optionTable[6][5], game.selectedIndex, 0,
                false, game.detailLabels, null,
                false, null);
      }
      else if (game.phase == 91 && !game.attacking)
      {
        g.setColor(0xFF0000);

        if (game.attackSub == 0)
        {
          // A slope of -1 gives a vertical arrow: directions 0 and 2 point 6 units down, 1 and 3
          // six units up. Otherwise the arrow runs 6 units right (0 and 1) or left (2 and 3) with
          // slope as the y change, its sign set by direction. All start at the cell centre,
          // arrowPos + 11.
          if (game.slope == -1)
          {
            switch (game.direction)
            {
              case 0:
              case 2:
                drawArrow(g, game.arrowPos[0] + 22 / 2, game.arrowPos[1] + 22 / 2, game.arrowPos[0] + 22 / 2, game.arrowPos[1] + 6 + 22 / 2, game.direction,
                        game.slope);
                break;

              case 1:
              case 3:
                drawArrow(g, game.arrowPos[0] + 22 / 2, game.arrowPos[1] + 22 / 2, game.arrowPos[0] + 22 / 2, game.arrowPos[1] - 6 + 22 / 2, game.direction,
                        game.slope);
                break;
            }
          }
          else
          {
            switch (game.direction)
            {
              case 0:
                drawArrow(g, game.arrowPos[0] + 22 / 2, game.arrowPos[1] + 22 / 2, game.arrowPos[0] + 6 + 22 / 2, game.arrowPos[1] + game.slope + 22 / 2, game.direction,
                        game.slope);
                break;

              case 1:
                drawArrow(g, game.arrowPos[0] + 22 / 2, game.arrowPos[1] + 22 / 2, game.arrowPos[0] + 6 + 22 / 2, game.arrowPos[1] - game.slope + 22 / 2, game.direction,
                        game.slope);
                break;

              case 2:
                drawArrow(g, game.arrowPos[0] + 22 / 2, game.arrowPos[1] + 22 / 2, game.arrowPos[0] - 6 + 22 / 2, game.arrowPos[1] + game.slope + 22 / 2, game.direction,
                        game.slope);
                break;

              case 3:
                drawArrow(g, game.arrowPos[0] + 22 / 2, game.arrowPos[1] + 22 / 2, game.arrowPos[0] - 6 + 22 / 2, game.arrowPos[1] - game.slope + 22 / 2, game.direction,
                        game.slope);
                break;
            }
          }
        }

        // At alert level 1 an animated mark (frames 1 to 13) is drawn; otherwise a still mark for
        // attackSub 1 to 6. attackStep 0 places it at the target, 1 at the move cursor.
        if (game.alertLevel == 1)
        {
          if (game.attackSub > 0 && game.attackSub <= 13)
          {
            if (game.attackStep == 0)
              drawRangeMarkFrame(g, game.attackSub, game.targetPos);
            else if (game.attackStep == 1)
              drawRangeMarkFrame(g, game.attackSub, game.moveCursor);
          }
        }
        else if (game.attackSub > 0 && game.attackSub <= 6)
        {
          if (game.attackStep == 0)
            drawRangeMark(g, game.attackSub, game.targetPos);
          else if (game.attackStep == 1)
            drawRangeMark(g, game.attackSub, game.moveCursor);
        }
      }
      else if (game.moveFailed)
      {
        g.setColor(0x000000);
        fillScaledRect(g, 38, 85, 100, 27);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        drawScaledRect(g, 38, 85, 100, 27);
        drawScaledString(g, "攻击不可能", 88, 85 + 5, Graphics.HCENTER | Graphics.TOP);
      }
      else if (game.phase == 72)
      {
        g.setColor(0x000000);
        fillScaledRect(g, 38, 85, 100, 27);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        drawScaledRect(g, 38, 85, 100, 27);
        drawScaledString(g, "移动不可能", 88, 85 + 5, Graphics.HCENTER | Graphics.TOP);
      }
      else if (game.phase == 68)
      {
        drawPlanetPanel(g, game.listColumn, game.message, game.weaponRows, game.selectedIndex, true, game.cursor.y, game.panelStats);
      }
      else if (game.phase == 122)
      {
        drawTurnLabel(g);
        // The counter is advanced here, once per paint, so this banner's timing follows the paint
        // rate rather than the run loop.
        game.counter++;
      }

      // 逐帧播放标记动画，播完后复位
      if (animMode == 0)
      {
        // animFrame is advanced before drawing, so frames 0 through 14 are painted and the reset
        // happens on the next paint. drawRangeMarkFrame has no case for 0 or 14, so the first and
        // last frames show no mark.
        if (animFrame <= 13)
        {
          // Frame 0 becomes 1 before the first draw; the frame 14 drawn on the last step shows
          // nothing, and the next paint resets both fields.
          animFrame++;
          drawRangeMarkFrame(g, animFrame, game.moveCursor);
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
          drawRangeMarkFrame(g, animFrame, game.targetPos);
        }
        else
        {
          animFrame = -1;
          animMode = -1;
        }
      }
      // Drawn last so the mini map sits above every battle overlay.
      drawMiniMap(g);
    }
  }

  private void paintSelection(Graphics g)
  {
    // In phase 101 the own unit's cell blinks while counter is below 10, then the target's;
    // counter % 4 > 1 shows the box on 2 of every 4 counts.
    if (game.phase == 101)
    {
      if (game.counter < 10) // 自己的
      {
        if (game.counter % 4 > 1)
        {
          g.setColor(0xC7EF09);
          drawScaledRect(g, game.moveCursor[0], game.moveCursor[1], 22, 22);
        }
      }
      else // 敌方
      {
        if (game.counter % 4 > 1)
        {
          g.setColor(0xF2F50B);
          drawScaledRect(g, game.targetPos[0], game.targetPos[1], 22, 22);
        }
      }
    }
  }

  /**
   * Each stroke is drawn twice, the second copy shifted one unit right and down, to thicken it.
   * The head strokes are copies of the shaft moved by the w and h offsets, or by 6 units
   * diagonally when length is -1.
   */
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

    // A length of -1 matches the vertical arrow from paintBattle; the direction-based w and h
    // offsets are not used on this path.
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
      drawScaledLine(g, sx, sy, ex, ey);
      drawScaledLine(g, sx + 1, sy + 1, ex + 1, ey + 1);

      drawScaledLine(g, sx + w_x, sy + w_y, ex + w_x, ey + w_y);
      drawScaledLine(g, sx + 1 + w_x, sy + 1 + w_y, ex + 1 + w_x, ey + 1 + w_y);

      drawScaledLine(g, sx + h_x, sy + h_y, ex + h_x, ey + h_y);
      drawScaledLine(g, sx + 1 + h_x, sy + 1 + h_y, ex + 1 + h_x, ey + 1 + h_y);
    }
  }

  /**
   * Units 1 and 2 get the small mark (markRegions[1]) set in by 3 units from the cell corner.
   */
  void drawRangeMark(Graphics g, int unit, int available_point[])
  {
    if (unit <= 2)
    {
      drawScaledRegion(g, rangeMarkImage, GameState.markRegions[1][0], GameState.markRegions[1][1],
                          GameState.markRegions[1][2], GameState.markRegions[1][3],
                          0, available_point[0] + 3,
                          available_point[1] + 3, 0);// 范围标志
    }
    else
    {
      // Above 2, the mark chosen depends on game.attackSub, not on unit. Values above 6 draw
      // nothing.
      if (game.attackSub <= 4)
      {
        drawScaledRegion(g, rangeMarkImage, GameState.markRegions[0][0], GameState.markRegions[0][1],
                            GameState.markRegions[0][2], GameState.markRegions[0][3],
                            0, available_point[0],
                            available_point[1], 0);
      }
      else if (game.attackSub <= 6)
      {
        drawScaledRegion(g, rangeMarkImage, GameState.markRegions[1][0], GameState.markRegions[1][1],
                            GameState.markRegions[1][2], GameState.markRegions[1][3],
                            0, available_point[0] + 3,
                            available_point[1] + 3, 0);
      }
    }
  }

  /**
   * Frame 1 draws the small mark, 2, 3, 10 and 11 the large one, 4 to 6 three small marks around
   * the centre, 7 to 9 three large marks plus a small one, and 12 and 13 the third mark type.
   */
  void drawRangeMarkFrame(Graphics g, int frame, int center[])
  {
    // Frames outside 1..13 match no case and draw nothing. The animation in paintBattle relies on
    // this for frames 0 and 14.
    switch (frame)
    {
      case 1:
        {
          drawScaledRegion(g, rangeMarkImage, GameState.markRegions[1][0], GameState.markRegions[1][1],
                              GameState.markRegions[1][2], GameState.markRegions[1][3],
                              0, center[0] + 3,
                              center[1] + 3, 0);
        }break;

      case 2:
      case 3:
      case 10:
      case 11:
        {
          drawScaledRegion(g, rangeMarkImage, GameState.markRegions[0][0], GameState.markRegions[0][1],
                              GameState.markRegions[0][2], GameState.markRegions[0][3],
                              0, center[0],
                              center[1], 0);
        }break;

      case 4:
      case 5:
      case 6:
        {
          drawScaledRegion(g, rangeMarkImage, GameState.markRegions[1][0], GameState.markRegions[1][1],
                              GameState.markRegions[1][2], GameState.markRegions[1][3],
                              0, center[0] - 10,
                              center[1] + 7, 0);

          drawScaledRegion(g, rangeMarkImage, GameState.markRegions[1][0], GameState.markRegions[1][1],
                              GameState.markRegions[1][2], GameState.markRegions[1][3],
                              0, center[0] + 4,
                              center[1] + 7, 0);

          drawScaledRegion(g, rangeMarkImage, GameState.markRegions[1][0], GameState.markRegions[1][1],
                              GameState.markRegions[1][2], GameState.markRegions[1][3],
                              0, center[0] - 7,
                              center[1], 0);
        }break;

      case 7:
      case 8:
      case 9:
        {
          drawScaledRegion(g, rangeMarkImage, GameState.markRegions[0][0], GameState.markRegions[0][1],
                              GameState.markRegions[0][2], GameState.markRegions[0][3],
                              0, center[0] - 6,
                              center[1] + 10, 0);

          drawScaledRegion(g, rangeMarkImage, GameState.markRegions[0][0], GameState.markRegions[0][1],
                              GameState.markRegions[0][2], GameState.markRegions[0][3],
                              0, center[0] + 7,
                              center[1] + 10, 0);

          drawScaledRegion(g, rangeMarkImage, GameState.markRegions[0][0], GameState.markRegions[0][1],
                              GameState.markRegions[0][2], GameState.markRegions[0][3],
                              0, center[0],
                              center[1] - 7, 0);

          drawScaledRegion(g, rangeMarkImage, GameState.markRegions[1][0], GameState.markRegions[1][1],
                              GameState.markRegions[1][2], GameState.markRegions[1][3],
                              0, center[0],
                              center[1] + 3, 0);
        }break;

      case 12:
      case 13:
        {
          drawScaledRegion(g, rangeMarkImage, GameState.markRegions[2][0], GameState.markRegions[2][1],
                              GameState.markRegions[2][2], GameState.markRegions[2][3],
                              0, center[0] + 3,
                              center[1] + 3, 0);
        }break;
    }
  }

  /**
   * Shown only in phase 35 while game.infoVisible is set: white, grey and black nested boxes, then
   * a 7-unit square for each occupied cell that holds a unit, coloured by that cell's team and
   * outlined in white.
   */
  private void drawMiniMap(Graphics g)
  {
    if (game.infoVisible && game.phase == 35)
    {
      // 框線
      g.setColor(0xFFFFFF);
      fillScaledRoundRect(g, 2, 2, 65, 75, 2, 2);

      g.setColor(0x777777);
      fillScaledRoundRect(g, 4, 4, 61, 71, 2, 2);

      g.setColor(0x000000);
      fillScaledRect(g, 6, 6, 57, 67);

      for (int y = 0; y < GameState.GRID_SIZE; y++)
      {
        for (int x = 0; x < GameState.GRID_SIZE; x++)
        {
          if (game.hitMap[y][x] > 0)
          {
            // findSlotOf returns -1 for no unit; only cells with a slot whose unit is present are
            // drawn.
            int slot = game.findSlotOf(y, x);
            int unit_faction = game.getTileTeam(y, x);

            if (slot > -1)
            {
              if (game.fleets[game.activeFleet].units[slot] != null)
              {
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

                // Cell (x 3, y 2) is drawn at (23, 21).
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

  private void drawCrest(Graphics g, int tile_index, int x, int y)
  {
    // The source rectangle comes from columns 9 to 12 of the tile's row in factionTable.
    drawScaledRegion(g, backgroundImage2,
          GameState.factionTable[tile_index][9],
          GameState.factionTable[tile_index][10],
          GameState.factionTable[tile_index][11],
          GameState.factionTable[tile_index][12],
          0, x, y, 0);
  }

  private void drawPlaceholder(Graphics g, int a, int b)
  {
  }

  /**
   * Draws the battle board: menu tiles behind, the board image centred, an optional 22-unit grid
   * when settings[3] is 1, the move and attack zone tiles, and then each unit with its team
   * banner.
   */
  private void paintBoard(Graphics g)
  {
    drawTiles(g, true);
    // Source size and x are scaled by scaleBase/scaleX, which is 1000/727. For an image 100
    // wide, the source width is 100*1000/727 = 137 and the x offset is (64-50)*1000/727 = 19.
    drawScaledRegion(g, backgroundImage,
               0, 0,
               (backgroundImage.getWidth() * scaleBase / scaleX),
               (backgroundImage.getHeight() * scaleBase / scaleY),
               0, ((64 - backgroundImage.getWidth() / 2) * scaleBase / scaleX),
               70, 0);

    g.setColor(0x393939);
    // The grid covers 176 by 208 layout units in 22-unit squares, matching the board cell size
    // used below.
    if (game.settings[3] == 1)
    {
      for (int y = 0; y < 208; y += 22)
        for (int x = 0; x < 176; x += 22)
          drawScaledRect(g, x, y, 22, 22);
    }

    if (game.hoverSlot > -1)
      drawPlaceholder(g, game.battleTurn, game.hoverSlot);

    int rowPos = 0, colPos = 0, spacing = 2;
    for (int col = 0; col < game.hitMap.length; col++)
    {
      for (int row = 0; row < game.hitMap[col].length; row++)
      {
        // Zone value 1 uses the zoneTileImage tile at x 44 and value 2 the tile at x 88. Each is shown
        // either in its own state (62 or 65) or through zoneMode.
        if (game.phase == 62 || game.attackState == 1)
        {
          if (game.rangeGrid[row][col] == 1)
            drawScaledRegion(g, zoneTileImage, 44, 0, 21, 21, 0, col * 22, row * 22, 0);
        }
        if (game.phase == 65 || game.attackState == 2)
        {
          if (game.rangeGrid[row][col] == 2)
            drawScaledRegion(g, zoneTileImage, 88, 0, 21, 21, 0, col * 22, row * 22, 0);
        }
      }
    }

    for (int col = 0; col < game.hitMap.length; col++)
    {
      for (int row = 0; row < game.hitMap[col].length; row++)
      {
        // Here the first hitMap index gives the y position (col * 22 + 7) and the second the x
        // (row * 22 + 4).
        if (game.hitMap[col][row] > 0)
        {
          int slot = game.findSlotOf(col, row);
          if (slot > -1)
          {
            if (game.fleets[game.activeFleet].units[slot] != null)
            {
              byte owner = game.fleets[game.activeFleet].units[slot].team, faction;
              // Ally units get faction 2, which drawCharacter draws mirrored, so the two sides
              // face each other.
              if (owner == game.allySide) faction = 2;
              else faction = 0;
              if (owner == game.currentPlayer)
              {
                // A unit in phase 2 is drawn with banner -1, which drawCharacter skips; for the
                // current player this applies on battle turn 0, for the other side on turn 2.
                if (game.fleets[game.activeFleet].units[slot].phase == 2
                        && game.battleTurn == 0)
                  drawCharacter(g, game.fleets[game.activeFleet].units[slot].kind, faction, -1, row * 22 + 4, col * 22 + 7);
                else
                  drawCharacter(g, game.fleets[game.activeFleet].units[slot].kind, faction, owner, row * 22 + 4, col * 22 + 7);
              }
              else
              {
                if (game.fleets[game.activeFleet].units[slot].phase == 2 && game.battleTurn == 2)
                  drawCharacter(g, game.fleets[game.activeFleet].units[slot].kind, faction, -1, row * 22 + 4, col * 22 + 7);
                else
                  drawCharacter(g, game.fleets[game.activeFleet].units[slot].kind, faction, owner, row * 22 + 4, col * 22 + 7);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Shown over the map in phase 97 with the single music row and cancel and confirm labels;
   * game.musicOn picks its on or off text.
   */
  private void paintSoundDialog(Graphics g)
  {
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

  /**
   * In phases 63 and 124, or 65 while dragging, draws the unit being moved at the move cursor and
   * a small marker that shows on every second paint.
   */
  private void paintCursor(Graphics g)
  {// 画 游標
    int faction = 0;
    // Ally units are mirrored (faction 2), and their marker sits to the right of the cursor,
    // mirrored; others have it to the left.
    if (game.destCode == game.allySide) faction = 2;
    if (game.phase == 63 || game.phase == 124 || (game.phase == 65 && game.dragging))
    {
      if (game.destCode == game.attackerSide)
        drawCharacter(g, game.fleets[game.activeFleet].units[game.destProvince].kind, faction, game.attackerSide, game.moveCursor[0] - 7, game.moveCursor[1] - 4);
      else if (game.destCode == game.allySide)
        drawCharacter(g, game.fleets[game.activeFleet].units[game.destProvince].kind, faction, game.allySide, game.moveCursor[0] - 7, game.moveCursor[1] - 4);

      if (animTick % 2 == 0)
      {
        if (faction == 2)
          drawScaledRegion(g, bannerImage, 86, 31, 3, 3, 2, game.moveCursor[0] + 5, game.moveCursor[1], 0);
        else
          drawScaledRegion(g, bannerImage, 86, 31, 3, 3, 0, game.moveCursor[0] - 10, game.moveCursor[1], 0);
      }

      // toggles between 0 and 1
      if (animTick++ > 0)
        animTick = 0;
    }
  }


   int drawPhase;
   Image panelSheet;
   Image shipImage1;
   Image shipImage2;
   static final byte MIRROR_FLAG = 2;
   static final int MIRROR_TRANSFORM = 2;
   String[] textLines;
   // Screen coordinates are scaled by scaleX / scaleBase and scaleY / scaleBase
   byte[][] byteMap;
   int[][] intMap;

   /**
    * Shows two on/off rows with a pointer on the row in menuSelection; row 0 reads game.musicOn
    * and row 1 game.hintsOn. rowOffset moves the rows 5 units down.
    */
   private void drawSettingsMenu(Graphics graphics) {
      // The panel is drawn only while game.phase is 100.
      if (this.game.phase == 100) {
         String[][] options = {{"\u97f3\u4e50\u97f3\u6548", "\u5f00", "\u5173"}, {"\u7f51\u683c\u663e\u793a", "\u5f00", "\u5173"}};
         int rowOffset = 5;
         graphics.setColor(255, 255, 0);
         graphics.setFont(mediumFont);
         graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
         graphics.setColor(0, 0, 0);
         fillScaledRoundRect(graphics, 13, 52, 150, 120, 10, 10);
         graphics.setColor(255, 255, 255);
         drawScaledRoundRect(graphics, 13, 52, 150, 120, 10, 10);

         for (int row = 0; row < 2; ++row) {
            // menuSelection picks which of the two rows gets the marker icon. Rows are 30 units
            // apart.
            if (row == this.menuSelection) {
               drawPointer(graphics, 17, 64 + row * 30 + rowOffset, 0);
            }

            graphics.setColor(-1);
            drawScaledString(graphics, options[row][0], 30, 57 + 30 * row + rowOffset, Graphics.LEFT | Graphics.TOP);
            if (row == 0) {
               drawScaledString(graphics, options[row][this.game.musicOn ? 1 : 2], 127, 57 + 30 * row + rowOffset, Graphics.LEFT | Graphics.TOP);
            } else if (row == 1) {
               drawScaledString(graphics, options[row][this.game.hintsOn ? 1 : 2], 127, 57 + 30 * row + rowOffset, Graphics.LEFT | Graphics.TOP);
            }
         }

         graphics.setColor(255, 255, 0);
         drawScaledString(graphics, "\u53d6\u6d88", 40, 135, Graphics.LEFT | Graphics.TOP);
         drawScaledString(graphics, "\u786e\u8ba4", 107, 135, Graphics.LEFT | Graphics.TOP);
      }

   }

   // facing 0 draws the sprite unmirrored for the low tile types; tick drives the blinking part of type 21
   void drawShipSprite(Graphics graphics, int tileType, int x, int y, int facing, int tick) {
      // The blinking part flips between mirrored (2) and plain (0) every 4 ticks: ticks 0 to 3 of
      // each 8 are mirrored.
      int blinkTransform = 0;
      if (tick % 8 < 4) {
         blinkTransform = 2;
      }

      // Sprites from shipImage1 face one way and sprites from shipImage2 the other. With facing 0,
      // shipImage1 regions are drawn with transform 0 and shipImage2 regions with transform 2
      // (Sprite.TRANS_MIRROR). Any other facing swaps every transform, so both sheets end up
      // facing the same direction.
      if (facing == 0) {
         if (tileType < 11) {
            // tileType is 1-based, so tileType must be at least 1. Entry tileType - 1 of
            // unitFrames holds srcX, srcY, width and height.
            this.drawScaledRegion(graphics, this.shipImage1, GameState.unitFrames[tileType - 1][0], GameState.unitFrames[tileType - 1][1], GameState.unitFrames[tileType - 1][2], GameState.unitFrames[tileType - 1][3], 0, x, y, 0);
            // Type 9 gets two extra pieces at fixed source rectangles; in the other facing they
            // are placed from the right edge, at x + width - 30 and x + width - 43.
            if (tileType == 9) {
               this.drawScaledRegion(graphics, this.shipImage1, 154, 81, 24, 6, 0, x + 4, y + 15, 0);
               this.drawScaledRegion(graphics, this.shipImage1, 156, 89, 13, 3, 0, x + 28, y + 18, 0);
            }
         } else if (tileType != 15 && tileType != 16 && tileType != 21 && tileType != 22 && tileType != 13) {
            if (tileType != 20) {
               this.drawScaledRegion(graphics, this.shipImage2, GameState.unitFrames[tileType - 1][0], GameState.unitFrames[tileType - 1][1], GameState.unitFrames[tileType - 1][2], GameState.unitFrames[tileType - 1][3], 2, x, y, 0);
            } else {
               this.drawScaledRegion(graphics, this.shipImage1, GameState.unitFrames[tileType - 1][0], GameState.unitFrames[tileType - 1][1], GameState.unitFrames[tileType - 1][2], GameState.unitFrames[tileType - 1][3], 0, x, y, 0);
            }
         } else if (tileType == 15) {
            this.drawScaledRegion(graphics, this.shipImage2, GameState.unitFrames[21][0], GameState.unitFrames[21][1], GameState.unitFrames[21][2], GameState.unitFrames[21][3], 2, x, y, 0);
            // The overlay is placed left of x by its own width. The mirrored branch instead places
            // it right of the base by the base width, unitFrames[21][2].
            this.drawScaledRegion(graphics, this.shipImage2, GameState.unitFrames[tileType - 1][0], GameState.unitFrames[tileType - 1][1], GameState.unitFrames[tileType - 1][2], GameState.unitFrames[tileType - 1][3], 2, x - GameState.unitFrames[tileType - 1][2], y + 3, 0);
         } else if (tileType == 16) {
            this.drawScaledRegion(graphics, this.shipImage2, GameState.unitFrames[21][0], GameState.unitFrames[21][1], GameState.unitFrames[21][2], GameState.unitFrames[21][3], 2, x, y, 0);
            this.drawScaledRegion(graphics, this.shipImage2, GameState.unitFrames[tileType - 1][0], GameState.unitFrames[tileType - 1][1], GameState.unitFrames[tileType - 1][2], GameState.unitFrames[tileType - 1][3], 2, x - GameState.unitFrames[tileType - 1][2], y + 10, 0);
         } else if (tileType == 13) {
            // Type 13 adds frame 11 beside it, at x + 22 in this facing and x - 9 in the other.
            this.drawScaledRegion(graphics, this.shipImage2, GameState.unitFrames[11][0], GameState.unitFrames[11][1], GameState.unitFrames[11][2], GameState.unitFrames[11][3], 2, x + 22, y + 8, 0);
            this.drawScaledRegion(graphics, this.shipImage2, GameState.unitFrames[tileType - 1][0], GameState.unitFrames[tileType - 1][1], GameState.unitFrames[tileType - 1][2], GameState.unitFrames[tileType - 1][3], 2, x, y, 0);
         } else if (tileType == 21) {
            this.drawScaledRegion(graphics, this.shipImage1, GameState.unitFrames[20][0], GameState.unitFrames[20][1], GameState.unitFrames[20][2], GameState.unitFrames[20][3], 0, x, y, 0);
            this.drawScaledRegion(graphics, this.shipImage1, GameState.unitFrames[24][0], GameState.unitFrames[24][1], GameState.unitFrames[24][2], GameState.unitFrames[24][3], blinkTransform, x + 16, y + 24, 0);
         } else if (tileType == 22) {
            this.drawScaledRegion(graphics, this.shipImage2, GameState.unitFrames[25][0], GameState.unitFrames[25][1], GameState.unitFrames[25][2], GameState.unitFrames[25][3], 2, x, y, 0);
         }
      } else if (tileType < 11) {
         this.drawScaledRegion(graphics, this.shipImage1, GameState.unitFrames[tileType - 1][0], GameState.unitFrames[tileType - 1][1], GameState.unitFrames[tileType - 1][2], GameState.unitFrames[tileType - 1][3], 2, x, y, 0);
         if (tileType == 9) {
            this.drawScaledRegion(graphics, this.shipImage1, 154, 81, 24, 6, 2, x + GameState.unitFrames[tileType - 1][2] - 30, y + 15, 0);
            this.drawScaledRegion(graphics, this.shipImage1, 156, 89, 13, 3, 2, x + GameState.unitFrames[tileType - 1][2] - 43, y + 18, 0);
         }
      } else if (tileType != 15 && tileType != 16 && tileType != 21 && tileType != 22 && tileType != 13) {
         if (tileType != 20) {
            this.drawScaledRegion(graphics, this.shipImage2, GameState.unitFrames[tileType - 1][0], GameState.unitFrames[tileType - 1][1], GameState.unitFrames[tileType - 1][2], GameState.unitFrames[tileType - 1][3], 0, x, y, 0);
         } else {
            this.drawScaledRegion(graphics, this.shipImage1, GameState.unitFrames[tileType - 1][0], GameState.unitFrames[tileType - 1][1], GameState.unitFrames[tileType - 1][2], GameState.unitFrames[tileType - 1][3], 2, x, y, 0);
         }
      } else if (tileType == 15) {
         this.drawScaledRegion(graphics, this.shipImage2, GameState.unitFrames[21][0], GameState.unitFrames[21][1], GameState.unitFrames[21][2], GameState.unitFrames[21][3], 0, x, y, 0);
         this.drawScaledRegion(graphics, this.shipImage2, GameState.unitFrames[tileType - 1][0], GameState.unitFrames[tileType - 1][1], GameState.unitFrames[tileType - 1][2], GameState.unitFrames[tileType - 1][3], 0, x + GameState.unitFrames[21][2], y + 3, 0);
      } else if (tileType == 16) {
         this.drawScaledRegion(graphics, this.shipImage2, GameState.unitFrames[21][0], GameState.unitFrames[21][1], GameState.unitFrames[21][2], GameState.unitFrames[21][3], 0, x, y, 0);
         this.drawScaledRegion(graphics, this.shipImage2, GameState.unitFrames[tileType - 1][0], GameState.unitFrames[tileType - 1][1], GameState.unitFrames[tileType - 1][2], GameState.unitFrames[tileType - 1][3], 0, x + GameState.unitFrames[21][2], y + 10, 0);
      } else if (tileType == 13) {
         this.drawScaledRegion(graphics, this.shipImage2, GameState.unitFrames[11][0], GameState.unitFrames[11][1], GameState.unitFrames[11][2], GameState.unitFrames[11][3], 0, x - 9, y + 8, 0);
         this.drawScaledRegion(graphics, this.shipImage2, GameState.unitFrames[tileType - 1][0], GameState.unitFrames[tileType - 1][1], GameState.unitFrames[tileType - 1][2], GameState.unitFrames[tileType - 1][3], 0, x, y, 0);
      } else if (tileType == 21) {
         this.drawScaledRegion(graphics, this.shipImage1, GameState.unitFrames[20][0], GameState.unitFrames[20][1], GameState.unitFrames[20][2], GameState.unitFrames[20][3], 2, x, y, 0);
         this.drawScaledRegion(graphics, this.shipImage1, GameState.unitFrames[24][0], GameState.unitFrames[24][1], GameState.unitFrames[24][2], GameState.unitFrames[24][3], blinkTransform, x + 15, y + 24, 0);
      } else if (tileType == 22) {
         this.drawScaledRegion(graphics, this.shipImage2, GameState.unitFrames[25][0], GameState.unitFrames[25][1], GameState.unitFrames[25][2], GameState.unitFrames[25][3], 0, x, y, 0);
      }

   }

   private void drawNumber(Graphics graphics, int x, int y, int value, boolean withSuffix, int suffixX, int suffixY, int padX, int padY) {
      // Negative values are drawn as 0.
      if (value < 0) {
         value = 0;
      }

      String text = String.valueOf(value);

      for (int d = 0; d < text.length(); ++d) {
         // Each digit's glyph is four consecutive uiFrames entries starting at 164 + digit * 4.
         // For example, digit 3 uses entries 176 to 179.
         short srcX = GameState.uiFrames[164 + Integer.parseInt(String.valueOf(text.charAt(d))) * 4];
         // Only the source y is scaled here; source x, width and height are used as stored.
         int srcY = GameState.uiFrames[165 + Integer.parseInt(String.valueOf(text.charAt(d))) * 4] * GameCanvas.scaleY / GameCanvas.scaleBase;
         short srcW = GameState.uiFrames[166 + Integer.parseInt(String.valueOf(text.charAt(d))) * 4];
         // Digits advance 8 design units each and are scaled to device pixels. With scaleX
         // 727, the third digit at x 100 lands at (100 + 16) * 727 / 1000 = 84.
         graphics.drawRegion(this.panelSheet, srcX, srcY, srcW, GameState.uiFrames[167 + Integer.parseInt(String.valueOf(text.charAt(d))) * 4], 0, (x + 8 * d) * GameCanvas.scaleX / GameCanvas.scaleBase, y * GameCanvas.scaleY / GameCanvas.scaleBase, 0);
      }

      if (withSuffix) {
         // The suffix is drawn with raw drawRegion, so suffixX and suffixY are in pixels.
         graphics.drawRegion(this.panelSheet, GameState.uiFrames[96], GameState.uiFrames[97], GameState.uiFrames[98], GameState.uiFrames[99], 0, suffixX, suffixY, 0);
      }

   }

   /**
    * Uses the same digit table as drawNumber but trims each glyph: one unit off the left and off
    * the right (x + 1, width - 2) and one off the top, with digits 6 units apart instead of 8.
    */
   private void drawSmallNumber(Graphics graphics, int x, int y, int value) {
      if (value < 0) {
         value = 0;
      }

      String text = String.valueOf(value);

      for (int d = 0; d < text.length(); ++d) {
         int srcX = GameState.uiFrames[164 + Integer.parseInt(String.valueOf(text.charAt(d))) * 4] + 1;
         int srcY = (GameState.uiFrames[165 + Integer.parseInt(String.valueOf(text.charAt(d))) * 4] + 1) * GameCanvas.scaleY / GameCanvas.scaleBase;
         int srcW = GameState.uiFrames[166 + Integer.parseInt(String.valueOf(text.charAt(d))) * 4] - 2;
         graphics.drawRegion(this.panelSheet, srcX, srcY, srcW, GameState.uiFrames[167 + Integer.parseInt(String.valueOf(text.charAt(d))) * 4], 0, (x + 6 * d) * GameCanvas.scaleX / GameCanvas.scaleBase, y * GameCanvas.scaleY / GameCanvas.scaleBase, 0);
      }

   }

   /**
    * The frame is one 36-unit half drawn plain and mirrored to make 72 units, then a piece of the
    * fill strip covers the part beyond value. Total 100, value 30: width (50 - 30) * 72 / 100 =
    * 14, drawn mirrored at x + 23. Value 80: width 14 at x + 57. A total of 0 throws
    * ArithmeticException.
    */
   private void drawProgressBar(Graphics graphics, int total, int value, int x, int y) {
      this.drawScaledRegion(graphics, this.panelSheet, GameState.uiFrames[96], GameState.uiFrames[97], 36, GameState.uiFrames[99], 0, x, y, 0);
      this.drawScaledRegion(graphics, this.panelSheet, GameState.uiFrames[96], GameState.uiFrames[97], 36, GameState.uiFrames[99], 2, x + 36, y, 0);
      if (value <= total / 2) {
         this.drawScaledRegion(graphics, this.panelSheet, GameState.uiFrames[96] + 36, GameState.uiFrames[97], (total / 2 - value) * 72 / total, GameState.uiFrames[99], 2, x + 37 - (total / 2 - value) * 72 / total, y, 0);
         this.drawScaledRegion(graphics, this.panelSheet, GameState.uiFrames[96] + 36, GameState.uiFrames[97], 36, GameState.uiFrames[99], 0, x + 36, y, 0);
      } else {
         this.drawScaledRegion(graphics, this.panelSheet, GameState.uiFrames[96] + 72 - (total - value) * 72 / total, GameState.uiFrames[97], (total - value) * 72 / total, GameState.uiFrames[99], 0, x + value * 72 / total, y, 0);
      }

   }

   private void drawSymbol(Graphics graphics, String symbol, int x, int y) {
      // == compares references, so this matches only string literals, which Java interns; a string
      // built at run time with the same characters draws nothing.
      if (symbol == "-") {
         this.drawScaledRegion(graphics, this.panelSheet, GameState.uiFrames[152], GameState.uiFrames[153], GameState.uiFrames[154], GameState.uiFrames[155], 0, x, y, 0);
      } else if (symbol == "*") {
         this.drawScaledRegion(graphics, this.panelSheet, GameState.uiFrames[156], GameState.uiFrames[157], GameState.uiFrames[158], GameState.uiFrames[159], 0, x, y, 0);
      } else if (symbol == "/") {
         this.drawScaledRegion(graphics, this.panelSheet, GameState.uiFrames[160], GameState.uiFrames[161], GameState.uiFrames[162], GameState.uiFrames[163], 0, x, y, 0);
      }

   }

   /**
    * Drawn centred at the bottom unless game.versionHidden is set.
    */
   private void drawGameDate(Graphics graphics) {
      String text = "";
      if (!this.game.versionHidden) {
         graphics.setFont(smallFont);
         // The text is the game date "MMM.SS"; formatElapsed also advances the clock.
         text = this.game.formatElapsed();
         graphics.setColor(255, 255, 255);
         graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
         int half = text.length() / 2;
         drawScaledString(graphics, text, 88, 178, Graphics.HCENTER | Graphics.TOP);
      }

   }

   /**
    * Draws red lines every 32 units across the map, shifted by the view offset; the inner loop
    * redraws the same vertical line for every column.
    */
   private void drawGrid(Graphics graphics) {
      graphics.setColor(255, 0, 0);

      for (int row = 0; row < GameState.MAP_PIXEL_WIDTH / 32; ++row) {
         for (int col = 0; col < GameState.MAP_PIXEL_HEIGHT / 32; ++col) {
            drawScaledLine(graphics, row * 32 - this.game.viewX, 0 - this.game.viewY, row * 32 - this.game.viewX, GameState.MAP_PIXEL_HEIGHT - this.game.viewY);
            drawScaledLine(graphics, 0 - this.game.viewX, col * 32 - this.game.viewY, GameState.MAP_PIXEL_WIDTH - this.game.viewX, col * 32 - this.game.viewY);
         }
      }

   }

   /**
    * Icons are placed 20 units apart from x, so params {16, 20, 24, 80, -1} puts four icons at x,
    * x + 20, x + 40 and x + 60. Positions are scaled by hand because drawRegion is called
    * directly.
    */
   private void drawItems(Graphics graphics, int x, int y, int[] items) {
      for (int slot = 0; slot < 5; ++slot) {
         // Each items entry is a base index into offsetTable (srcX, srcY, width, height follow it),
         // and -1 marks an empty slot. items must hold at least 5 entries.
         if (slot == 0 && items[0] > -1) {
            graphics.drawRegion(this.iconImage, GameState.offsetTable[items[slot]], GameState.offsetTable[items[slot] + 1], GameState.offsetTable[items[slot] + 2], GameState.offsetTable[items[slot] + 3], 0, x * GameCanvas.scaleX / GameCanvas.scaleBase, y * GameCanvas.scaleY / GameCanvas.scaleBase, 0);
         }

         if (this.game.difficulty >= 1 || this.game.difficulty <= 3) {
            if (items[slot] > -1) {
               graphics.drawRegion(this.iconImage, GameState.offsetTable[items[slot]], GameState.offsetTable[items[slot] + 1], GameState.offsetTable[items[slot] + 2], GameState.offsetTable[items[slot] + 3], 0, (x + 20 * slot) * GameCanvas.scaleX / GameCanvas.scaleBase, y * GameCanvas.scaleY / GameCanvas.scaleBase, 0);
            }
         }
      }

   }

   /**
    * A 50-unit white band with a 46-unit black centre across y 100 to 150, and the outlined
    * caption on it.
    */
   void drawVictory(Graphics graphics) {
      graphics.setFont(FONT_LARGE);
      graphics.setColor(16777215);
      fillScaledRect(graphics, 0, 100, 180, 50);
      graphics.setColor(0);
      fillScaledRect(graphics, 0, 102, 180, 46);
      drawOutlinedText(graphics, "\u4f5c\u6218\u6210\u529f", 89, 110, 16770650, 16711680, Graphics.HCENTER | Graphics.TOP);
   }

    int bgmState;


    static final byte MARKER_STAGE = 13;
    static final int STEP_X = 2;
    static final int STEP_Y = 2;


    // Layout coordinates are scaled by scaleX / scaleBase and scaleY / scaleBase.

    int tick;

    /**
     * Same band as drawVictory, with its own caption and colours.
     */
    void drawDefeat(Graphics g) {
        g.setFont(FONT_LARGE);
        g.setColor(0xffffff);
        fillScaledRect(g, 0, 100, 180, 50);
        g.setColor(0);
        fillScaledRect(g, 0, 102, 180, 46);
        drawOutlinedText(g, "\u4f5c\u6218\u5931\u8d25", 89, 110, 0xffe65a, 0xff0000, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * game.cursor.mode picks the effect drawn at the cursor; the fallback dialog for game.isActive
     * is drawn after it in every mode.
     */
    private void drawUnits(Graphics g) {
        if (effectImage != null) {
            // frameData holds four ints per region, so region n starts at index n * 4.
            switch (game.cursor.mode) {
                case 0: {
                    // In phase 70 the screen is the fleet overview from drawFleetMarkers, so the
                    // cursor uses screen coordinates there rather than map coordinates.
                    if (game.phase == 70) {
                        drawScaledRegion(g, effectImage, GameState.frameData[game.cursor.frame * 4], GameState.frameData[game.cursor.frame * 4 + 1], GameState.frameData[game.cursor.frame * 4 + 2], GameState.frameData[game.cursor.frame * 4 + 3], Sprite.TRANS_NONE, game.cursor.x, game.cursor.y, 0);
                    } else {
                        drawScaledRegion(g, effectImage, GameState.frameData[game.cursor.frame * 4], GameState.frameData[game.cursor.frame * 4 + 1], GameState.frameData[game.cursor.frame * 4 + 2], GameState.frameData[game.cursor.frame * 4 + 3], Sprite.TRANS_NONE, game.cursor.x - game.viewX, game.cursor.y - game.viewY, 0);
                    }
                }
                break;
                case 2:
                    // Highlights the icon under menuIndex, using the same 20-unit spacing as
                    // drawItems, one unit up and left of it.
                    g.drawRegion(iconImage, GameState.offsetTable[4 * 8], GameState.offsetTable[4 * 8 + 1], GameState.offsetTable[4 * 8 + 2], GameState.offsetTable[4 * 8 + 3], Sprite.TRANS_NONE, (game.lastX + game.menuIndex * 20 - 1 - game.viewX) * scaleX / scaleBase, (game.lastY - 1 - game.viewY) * scaleY / scaleBase, 0);
                    // Phases 51, 61 and 124 put the dialog bar at the top; other phases at the
                    // bottom.
                    if ((game.phase == 51) || (game.phase == 61) || (game.phase == 124)) {
                        drawDialog(g, game.popupItems, game.menuIndex, false, false, false);
                    } else {
                        drawDialog(g, game.popupItems, game.menuIndex, false, false, true);
                    }
                    break;
                case 7: {
                    // Frames 10 onward of frameData are this mode's effect frames; the dotted line
                    // runs from the last click to the cursor's shadow point, and the stroke is set
                    // back to SOLID so later drawing is not dotted.
                    drawScaledRegion(g, effectImage, GameState.frameData[(10 + game.cursor.frame) * 4], GameState.frameData[(10 + game.cursor.frame) * 4 + 1], GameState.frameData[(10 + game.cursor.frame) * 4 + 2], GameState.frameData[(10 + game.cursor.frame) * 4 + 3], Sprite.TRANS_NONE, game.cursor.x - game.viewX, game.cursor.y - game.viewY, 0);
                    g.setColor(0x00eef7);
                    g.setStrokeStyle(Graphics.DOTTED);
                    drawScaledLine(g, game.lastClickPos[0] - game.viewX, game.lastClickPos[1] - game.viewY, game.cursor.x - game.viewX, game.cursor.shadowY - game.viewY);
                    g.setStrokeStyle(Graphics.SOLID);
                }
                break;
                case 8: {
                    if (game.phase == 53) {
                        drawDialog(g, game.popupItems, game.menuIndex, true, false, false);
                    } else if (game.phase == 14) {
                        drawDialog(g, game.popupItems, game.menuIndex, true, false, true);
                    }
                }
                break;
                case 10:
                    g.setColor(0xff0000);
                    // Outlines the selected row of the planet card, whose slots are 15 units
                    // apart.
                    drawScaledRect(g, game.cursor.targetX, game.cursor.targetY + game.selectedIndex * 15, 16, 14);
                    break;
                case 11: {
                    boolean t = false;
                    // The effect is hidden when the corner check is on and the unit is inside the
                    // top-left 65 x 75 area. It is also hidden while cmdHint is nonzero or in
                    // state 40.
                    if (game.infoVisible) {
                        if (game.cursor.x < 65 && game.cursor.y < 75) {
                            t = false;
                        } else {
                            t = true;
                        }
                    } else {
                        t = true;
                    }
                    if ((t && game.battleTurn == 0) && !(game.phase == 40)) {
                        drawScaledRegion(g, effectImage, GameState.frameData[7 * 4], GameState.frameData[7 * 4 + 1], GameState.frameData[7 * 4 + 2], GameState.frameData[7 * 4 + 3], Sprite.TRANS_NONE, game.cursor.x + 2, game.cursor.y + 2, 0);
                        drawScaledRegion(g, effectImage, GameState.frameData[game.cursor.frame * 4], GameState.frameData[game.cursor.frame * 4 + 1], GameState.frameData[game.cursor.frame * 4 + 2], GameState.frameData[game.cursor.frame * 4 + 3], Sprite.TRANS_NONE, game.cursor.x + 9, game.cursor.y + 4, 0);
                    }
                }
                break;
                case 12:
                    drawScaledRegion(g, effectImage, GameState.frameData[8 * 4], GameState.frameData[8 * 4 + 1], GameState.frameData[8 * 4 + 2], GameState.frameData[8 * 4 + 3], Sprite.TRANS_NONE, game.cursor.x, game.cursor.y, 0);
                    break;
                case 13:
                case 14: {
                    drawScaledRegion(g, effectImage, GameState.frameData[9 * 4], GameState.frameData[9 * 4 + 1], GameState.frameData[9 * 4 + 2], GameState.frameData[9 * 4 + 3], Sprite.TRANS_NONE, game.cursor.x, game.cursor.y, 0);
                }
                break;
                case 15: {
                    if ((game.cursor.frame % 2) == 0) {
                        drawScaledRegion(g, effectImage, GameState.frameData[3 * 4], GameState.frameData[3 * 4 + 1], GameState.frameData[3 * 4 + 2], GameState.frameData[3 * 4 + 3], Sprite.TRANS_NONE, game.cursor.x + 5, game.cursor.y + 4, 0);
                        drawScaledRegion(g, effectImage, GameState.frameData[6 * 4], GameState.frameData[6 * 4 + 1], GameState.frameData[6 * 4 + 2], GameState.frameData[6 * 4 + 3], Sprite.TRANS_NONE, game.cursor.x + 1, game.cursor.y + 1, 0);
                    } else {
                        drawScaledRegion(g, effectImage, GameState.frameData[5 * 4], GameState.frameData[5 * 4 + 1], GameState.frameData[5 * 4 + 2], GameState.frameData[5 * 4 + 3], Sprite.TRANS_NONE, game.cursor.x + 4, game.cursor.y + 3, 0);
                        drawScaledRegion(g, effectImage, GameState.frameData[4 * 4], GameState.frameData[4 * 4 + 1], GameState.frameData[4 * 4 + 2], GameState.frameData[4 * 4 + 3], Sprite.TRANS_NONE, game.cursor.x, game.cursor.y, 0);
                    }
                    // findTarget fills hp; the bar is 18 units inside a 20-unit black frame, so
                    // hp[1] is the filled width in layout units.
                    int hp[] = new int[2];
                    if (game.findTarget(hp)) {
                        g.setColor(0);
                        fillScaledRect(g, game.cursor.x + 1, game.cursor.y + 1, 20, 4);
                        g.setColor(0xffce00);
                        fillScaledRect(g, game.cursor.x + 2, game.cursor.y + 2, 18, 2);
                        g.setColor(0x448e5f);
                        fillScaledRect(g, game.cursor.x + 2, game.cursor.y + 2, hp[1], 2);
                    }
                }
                break;
                default:
                    break;
            }
        }
        if (game.isActive) {
            // A selected value of 100 takes drawDialog's single-line path, which shows the first
            // entry of optionTable[8].
            drawDialog(g, GameState.optionTable[8], 100, false, false, true);
        }
    }

    /**
     * Draws a 30-unit bar at the bottom (y 176) or the top (y 0). With multiSelect all lines are
     * laid out 42 units apart and the selected one red; otherwise only lines[selected] is drawn. A
     * selected value above 99 shows lines[0] in the bottom bar and returns.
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
                    drawScaledString(g, lines[i], 13 + 42 * i, 176 + 2, 0);
                }
            }
            // Adds the same confirm and cancel icons that drawTable uses, at fixed pixel positions
            // scaled by hand.
            if (reinforce) {
                g.drawRegion(iconImage, GameState.offsetTable[4 * 9], GameState.offsetTable[4 * 9 + 1], GameState.offsetTable[4 * 9 + 2], GameState.offsetTable[4 * 9 + 3], Sprite.TRANS_NONE, 159 * scaleX / scaleBase, 182 * scaleY / scaleBase, 0);
                g.drawRegion(iconImage, GameState.offsetTable[4 * 10], GameState.offsetTable[4 * 10 + 1], GameState.offsetTable[4 * 10 + 2], GameState.offsetTable[4 * 10 + 3], Sprite.TRANS_NONE, 2 * scaleX / scaleBase, 182 * scaleY / scaleBase, 0);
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
     * Type 0 draws the arrow mirrored, 1 plain, 2 rotated 270 degrees and 3 rotated 90; other
     * types draw nothing. The source size is divided by the scale so that drawScaledRegion
     * multiplies it back: a 7-pixel width becomes 9 and then 6, one column lost to truncation.
     */
    private void drawPointer(Graphics g, int x, int y, int iconType) {
        switch (iconType) {
            case 0:
                drawScaledRegion(g, arrowImage, 0, 0, arrowImage.getWidth() * scaleBase / scaleX, arrowImage.getHeight() * scaleBase / scaleY, Sprite.TRANS_MIRROR, x, y, 0);
                break;
            case 1:
                drawScaledImage(g, arrowImage, x, y, 0);
                break;
            case 2:
                drawScaledRegion(g, arrowImage, 0, 0, arrowImage.getWidth() * scaleBase / scaleX, arrowImage.getHeight() * scaleBase / scaleY, Sprite.TRANS_ROT270, x, y, 0);
                break;
            case 3:
                drawScaledRegion(g, arrowImage, 0, 0, arrowImage.getWidth() * scaleBase / scaleX, arrowImage.getHeight() * scaleBase / scaleY, Sprite.TRANS_ROT90, x, y, 0);
                break;
            default:
                break;
        }
    }

    /**
     * For each group whose first member is set and whose groupDone value is nonzero and not 3,
     * draws that member at the position stored in costs[i].
     */
    private void drawGroups(Graphics g) {
        for (int i = 0; i < game.groups.length; i++) {
            if (game.groups[i][0] != null) {
                if (game.groupDone[i] > 0 && game.groupDone[i] != 3) {
                    drawCharacter(g, game.groups[i][0].kind, Sprite.TRANS_NONE, game.groups[i][0].team, game.costs[i][0] - game.viewX, game.costs[i][1] - game.viewY);
                }
            }
        }
    }

    private void drawCharacter(Graphics g, int spriteId, int transform, int bannerFlag, int x, int y) {
        // Id 0 is left as 0. Any other id is multiplied by 4 to give its offset into
        // markData.
        if (spriteId > 0) {
            // Each sprite takes four markData entries (x, y, width, height).
            spriteId *= 4;
        }
        int regionTransform;
        // Any transform other than TRANS_NONE is drawn as Sprite.TRANS_MIRROR.
        if (transform == Sprite.TRANS_NONE) {
            regionTransform = Sprite.TRANS_NONE;
        } else {
            regionTransform = Sprite.TRANS_MIRROR;
        }

        drawScaledRegion(g, bannerImage, GameState.markData[spriteId], GameState.markData[spriteId + 1], GameState.markData[spriteId + 2], GameState.markData[spriteId + 3], regionTransform, x, y, 0);
        // Teams 0 to 3 map to markData entries 23, 21, 22 and 20; any other value, such as -1,
        // stays as it is and draws a banner only if positive.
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
        // The banner sits 8 units below the sprite, shifted 5 to the right when mirrored.
        if (regionTransform == Sprite.TRANS_NONE) {
            x2 = 0;
            y2 = 8;
        } else {
            x2 = 5;
            y2 = 8;
        }
        if (bannerFlag > 0) {
            drawScaledRegion(g, bannerImage, GameState.markData[bannerFlag], GameState.markData[bannerFlag + 1], GameState.markData[bannerFlag + 2], GameState.markData[bannerFlag + 3], Sprite.TRANS_NONE, x + x2, y + y2, 0);
        }
    }

    /**
     * Phases 8, 9 and 31 draw a black band centred on y 104, 2c + 1 units tall (c 10 or 30)
     * between two white lines; phase 31 also prints the info texts and either a defence caption or
     * infoTexts[2].
     */
    private void drawBanner(Graphics g) {
        int c = 0;
        if ((game.phase > 7 && game.phase < 10) || game.phase == 31) {
            switch (game.phase) {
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
            if (game.phase == 31) {
                g.setColor(0xffc400);
                drawScaledString(g, game.infoTexts[0], 20, 75, 0);
                drawScaledString(g, game.infoTexts[1], 71, 75, 0);
                g.setColor(0xff0000);
                if (game.defenseBattle) {
                    drawScaledString(g, "\u9632\u5fa1\u4f5c\u6218\u5f00\u59cb", 36, 105, 0);
                } else {
                    drawScaledString(g, game.infoTexts[2], 36, 105, 0);
                }
                // Clearing the flag arms the pause that phase 32 takes once.
                bannerPauseDone = false;
            }
        } else if (game.phase > 31 && game.phase < 33) {
            if (game.phase == 32) {
                // The first paint in phase 32 after a phase-31 paint sleeps two seconds inside
                // paint; the flag stops later paints from pausing again.
                if (!bannerPauseDone) {
                    sleepMillis(2 * 1000);
                    bannerPauseDone = true;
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

    /**
     * Draws the unit being placed during sortie and up to five enemy path markers whose
     * attackRange entry is 1, each using its defense entry as the sprite id.
     */
    private void drawMarkers(Graphics g) {
        // In state 13 with sortieState 0, an x of 0 or less means nothing is being placed yet, so no
        // preview is drawn.
        if ((game.phase == 13) && (game.sortieState == 0) && (game.currentPos[0] > 0)) {
            drawCharacter(g, game.groupLevel, Sprite.TRANS_NONE, game.groupTeam, game.currentPos[0] - game.viewX, game.currentPos[1] - game.viewY);
        }

        // During sortie states 1 and 2 the preview shows in any phase but 81 and 82, where the
        // status layer draws a planet card.
        if (((game.sortieState == 1) || (game.sortieState == 2)) && (game.phase != 81) && (game.phase != 82)) {
            drawCharacter(g, game.groupLevel, Sprite.TRANS_NONE, game.groupTeam, game.currentPos[0] - game.viewX, game.currentPos[1] - game.viewY);
        }

        for (int i = 0; i < 5; i++) {
            if (game.attackRange[i] == 1) {
                drawCharacter(g, game.defense[i], Sprite.TRANS_NONE, game.groupTeam, game.enemyPath[i][0] - game.viewX, game.enemyPath[i][1] - game.viewY);
            }
        }
    }


  Image digitImage;
  Image sheetImage;
  int frame;
  int selection;
  String[] lines;
  // Scale numerators applied against scaleBase
  int mode;

  /**
   * Draws the view for the current game.phase value. Screens not matched here draw nothing.
   */
  private void paintScreen(Graphics graphics) {
    if (this.game.phase == 10)
      drawTable(graphics, this.game.cursor.y, this.game.tableRows, this.game.rowChecked, this.game.listColumn, "出击舰队", this.game.selectedIndex, 0, true, this.game.detailLabels, null, true, this.game.buffer);
    else if (this.game.phase == 14);
    else if (this.game.phase == 15) {
      // The cancelling flag only changes the title shown at the bottom.
      if (this.game.cancelling)
        drawTable(graphics, this.game.cursor.y, this.game.tableRows, this.game.rowChecked, 1, GameState.optionTable[4][4], this.game.selectedIndex, 1, true, this.game.detailLabels, this.game.goldText, false, null);
      else
        drawTable(graphics, this.game.cursor.y, this.game.tableRows, this.game.rowChecked, 1, GameState.optionTable[0][3], this.game.selectedIndex, 1, true, this.game.detailLabels, this.game.goldText, false, null);
    }
    else if (this.game.phase == 16)
      drawTable(graphics, this.game.cursor.y, this.game.tableRows, this.game.rowChecked, this.game.listColumn, GameState.optionTable[1][6], this.game.selectedIndex, 0, true, this.game.detailLabels, this.game.goldText, false, null);
    else if (this.game.phase == 17)
      drawTable(graphics, this.game.cursor.y, this.game.tableRows, this.game.rowChecked, this.game.listColumn, GameState.optionTable[2][5], this.game.selectedIndex, 2, true, this.game.detailLabels, this.game.goldText, false, null);
    else if (this.game.phase == 18)
      drawSummary(graphics, this.game.infoTexts);
    else if (this.game.phase == 19)
      drawTable(graphics, this.game.cursor.y, this.game.tableRows, this.game.rowChecked, this.game.listColumn, GameState.optionTable[5][5], this.game.selectedIndex, 3, true, this.game.detailLabels, this.game.goldText, true, this.game.buffer);
    else if (this.game.phase == 21)
      drawTable(graphics, this.game.cursor.y, this.game.tableRows, this.game.rowChecked, this.game.listColumn, GameState.optionTable[6][4], this.game.selectedIndex, 0, true, this.game.detailLabels, this.game.goldText, true, this.game.buffer);
    else if (this.game.phase == 22) {
      drawPlanetPanel(graphics, this.game.listColumn, this.game.message, this.game.weaponRows, this.game.selectedIndex, true, this.game.cursor.y, this.game.panelStats);
      drawDialog(graphics, this.game.popupItems, this.game.menuIndex, true, false, true);
    }
    else if (this.game.phase == 23) {
      if (this.game.actionKind == 0)
        drawTable(graphics, this.game.cursor.y, this.game.tableRows, this.game.rowChecked, this.game.listColumn, GameState.optionTable[11][7], this.game.selectedIndex, 0, true, this.game.detailLabels, this.game.goldText, false, null);
      else
        drawTable(graphics, this.game.cursor.y, this.game.tableRows, this.game.rowChecked, this.game.listColumn, GameState.optionTable[11][6], this.game.selectedIndex, 0, true, this.game.detailLabels, this.game.goldText, false, null);
    }
    else if (this.game.phase == 24)
      drawTable(graphics, this.game.cursor.y, this.game.tableRows, this.game.rowChecked, this.game.listColumn, GameState.optionTable[10][1], this.game.selectedIndex, 0, true, this.game.detailLabels, this.game.goldText, true, this.game.buffer);
    else if (this.game.phase == 26)
      drawDetailPanel(graphics, this.game.infoTexts, this.game.selectedIndex);
    else if (this.game.phase == 31);
    else if (this.game.phase == 83)
      drawPlanetPanel(graphics, this.game.listColumn, this.game.message, this.game.weaponRows, this.game.selectedIndex, true, this.game.cursor.y, this.game.panelStats);
    else if (this.game.phase == 89)
      drawPlanetPanel(graphics, this.game.listColumn, this.game.message, this.game.weaponRows, this.game.selectedIndex, true, this.game.cursor.y, this.game.panelStats);
    else if (this.game.phase == 78)
      drawTable(graphics, 0, null, null, 0, this.game.message, -1, 0, false, null, null, false, null);
  }

  private void drawDigits(Graphics graphics, int x, int y, String number) {
    // Each character must be a decimal digit, or parseInt throws; a minus sign is not handled. The
    // digit d uses entries 4d to 4d+3 of rowData (x, y, width, height), and glyphs sit 6
    // units apart, so "305" spans x to x+12.
    for (int i = 0; i < number.length(); i++)
      drawScaledRegion(graphics, this.digitImage, GameState.rowData[Integer.parseInt(String.valueOf(number.charAt(i))) * 4], GameState.rowData[1 + Integer.parseInt(String.valueOf(number.charAt(i))) * 4], GameState.rowData[2 + Integer.parseInt(String.valueOf(number.charAt(i))) * 4], GameState.rowData[3 + Integer.parseInt(String.valueOf(number.charAt(i))) * 4], 0, x + 6 * i, y, 0);
  }

  /**
   * drawTable keeps the highlight slot and top row between paints, so this should run before a new
   * list is shown.
   */
  public void resetScroll() {
    this.lastSelectedRow = (this.scrollTop = this.scrollStep = 0);
  }

  /**
   * Draws a full-screen list: header and footer bars, column separators at 90, 130 and 178, up to
   * two stat headers, optional gold and cost figures, five visible rows, blinking confirm and
   * cancel icons, and a red row highlight. Rows scroll one step per paint as selectedRow moves.
   */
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
    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    graphics.setColor(-1);
    if (stats != null) {
      // Headers start at index cols, and only the first two are drawn: cols 1 with four stats
      // shows stats[1] and stats[2] at x 90 and 135.
      int column = 0; for (int h = cols; h < stats.length; h++) {
        if (column < 2)
          drawScaledString(graphics, stats[h], 90 + 45 * column, 0, 0);
        column++;
      }
    }
    if (resources != null) {
      drawScaledRegion(graphics, this.effectImage, GameState.frameData[60], GameState.frameData[61], GameState.frameData[62], GameState.frameData[63], 0, 5, 6, 0);
      drawDigits(graphics, 19, 6, resources);

      if (this.game.phase == 24) {
        // In phase 24 a separator glyph (digit table entry 10) and the pending cost follow the
        // gold amount.
        drawScaledRegion(graphics, this.digitImage, GameState.rowData[40], GameState.rowData[41], GameState.rowData[42], GameState.rowData[43], 0, 45, 6, 0);
        drawDigits(graphics, 53, 6, String.valueOf(this.game.pendingCost));
      }
    }

    if (title != null) drawScaledString(graphics, title, 88, 178, Graphics.HCENTER | Graphics.TOP);

    // Move the highlight within the five visible rows, scrolling once it reaches an edge
    if (this.lastSelectedRow < selectedRow) {
      // With lastSelectedRow 4, scrollStep 4 and selectedRow 5, the highlight stays in slot 4 and
      // scrollTop becomes 1, showing rows 1 to 5. Only one step is taken per paint, however far
      // selectedRow jumped.
      if (this.scrollStep < 4) this.scrollStep += 1;
      else this.scrollTop += 1;
      this.lastSelectedRow = selectedRow;
    } else if (this.lastSelectedRow > selectedRow) {
      if (this.scrollStep > 0) this.scrollStep -= 1;
      else this.scrollTop -= 1;
      this.lastSelectedRow = selectedRow;
    }

    int row = 0;
    int scroll = this.scrollTop;

    if (rows != null)
      for (int r = 0; r < 5; r++) {
        // Rows past the end of the list are left blank, so short lists draw fewer than five.
        if (scroll + r < rows.length)
        {
          if (format == 3)
          {
            // Format 3 also reads game.repairLevels at the same index, so that array must cover every
            // row.
            if (flags[(scroll + r)] == true) graphics.setColor(44387);
            else if (this.game.repairLevels[(scroll + r)] == 1) graphics.setColor(16711680);
            else graphics.setColor(-1); 
          }
          else if (flags[(scroll + r)] == true) {
            // Checked rows are red in phase 24 and green otherwise.
            if (this.game.phase == 24) graphics.setColor(16711680);
            else graphics.setColor(44387); 
          }
          else {
            graphics.setColor(-1);
          }
          // In format 2 the selected row shows its repairLevels number in place of its name.
          if ((format != 2) || (selectedRow != scroll + r))
            drawScaledString(graphics, rows[(scroll + r)][0], 8, 28 + 30 * r + y, 0);
          if (format == 0) {
            int column = 0; for (int h = cols; h < rows[(scroll + r)].length; h++) {
              if (column < 2)
                drawScaledString(graphics, rows[(scroll + r)][h], 92 + 40 * column, 28 + 30 * r + y, 0);
              column++;
            }
          } else if (format == 1) {
            for (int h = 1; h < 3; h++) {
              drawScaledString(graphics, rows[(scroll + r)][h], 92 + 45 * (h - 1), 28 + 30 * r + y, 0);
            }
          }
          else if (format == 2) {
            if (selectedRow == scroll + r)
              drawScaledString(graphics, String.valueOf(this.game.repairLevels[selectedRow]), 8, 28 + 30 * r + y, 0);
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
          // icons is indexed by list row, so it needs an entry for every row that can scroll into
          // view.
          if (drawIcons) drawStatusIcon(graphics, icons[r + scroll], 5, 30 + 30 * r + y);
        }
      }
    if (drawBorder) {
      // These offsets are scaled by hand with scaleX/scaleBase. For example, 159*727/1000
      // gives 115 and 182*567/1000 gives 103, with integer division truncating.
      if (this.game.cancelDelay % 2 == 0) graphics.drawRegion(this.iconImage, GameState.offsetTable[36], GameState.offsetTable[37], GameState.offsetTable[38], GameState.offsetTable[39], 0, 159 * scaleX / scaleBase, 182 * scaleY / scaleBase, 0);
      if (this.game.confirmDelay % 2 == 0) graphics.drawRegion(this.iconImage, GameState.offsetTable[40], GameState.offsetTable[41], GameState.offsetTable[42], GameState.offsetTable[43], 0, 2 * scaleX / scaleBase, 182 * scaleY / scaleBase, 0);
    }
    if (selectedRow > -1) {
      graphics.setColor(16711680);
      int adjust = 0;
      // The highlight sits scrollStep slots below the 28-unit header, using rowHeight as the slot
      // spacing. With rowHeight 30 and scrollStep 4 this gives 148. The clamp keeps its top at
      // 152 or above.
      int lineY = this.scrollStep * this.game.cursor.rowHeight + 28 + y;
      if (lineY > 152 + y) lineY = 152 + y;
      graphics.setColor(16711680);
      drawScaledLine(graphics, 0, lineY, 176, lineY);
      drawScaledLine(graphics, 0, lineY + this.game.cursor.rowHeight - 2, 176, lineY + this.game.cursor.rowHeight - 2);
      fillScaledRect(graphics, 0, lineY, 6, 29);
      fillScaledRect(graphics, 172, lineY, 6, 29);
      // The left arrow shows when cols is above 1, so earlier columns exist; the right arrow below
      // shows while cols is less than stats.length - 2, so more columns follow.
      if (cols - 1 > 0) drawPointer(graphics, 82, 10, 1);
    }
    if ((stats != null) && (cols < stats.length - 2)) drawPointer(graphics, 172, 10, 0);
  }

  /**
   * Shows three labelled values from info: info[0], info[2] and info[1] as a count of months, with
   * the cancel or confirm title and blinking icons in the footer.
   */
  private void drawSummary(Graphics graphics, String[] info) {
    graphics.setColor(0);
    fillScaledRect(graphics, 0, 0, 180, 208);
    graphics.setColor(2047669);
    fillScaledRect(graphics, 0, 0, 180, 30);
    graphics.setColor(2397);
    fillScaledRect(graphics, 0, 178, 180, 30);
    graphics.setColor(-1);
    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    for (int row = 0; row < 3; row++)
      drawScaledString(graphics, GameState.optionTable[4][row], 11, 40 + 30 * row, 0);
    drawScaledString(graphics, info[0], 65, 40, 0);
    drawScaledString(graphics, info[2], 65, 70, 0);
    drawScaledString(graphics, new String(new StringBuffer().append(info[1]).append("个月").toString()), 65, 100, 0);
    if (this.game.cancelling) drawScaledString(graphics, GameState.optionTable[4][4], 88, 178, Graphics.HCENTER | Graphics.TOP);
    else drawScaledString(graphics, GameState.optionTable[4][3], 88, 178, Graphics.HCENTER | Graphics.TOP);
    if (this.game.cancelDelay % 2 == 0) graphics.drawRegion(this.iconImage, GameState.offsetTable[36], GameState.offsetTable[37], GameState.offsetTable[38], GameState.offsetTable[39], 0, 155 * scaleX / scaleBase, 182 * scaleY / scaleBase, 0);
    if (this.game.confirmDelay % 2 == 0) graphics.drawRegion(this.iconImage, GameState.offsetTable[40], GameState.offsetTable[41], GameState.offsetTable[42], GameState.offsetTable[43], 0, 7 * scaleX / scaleBase, 182 * scaleY / scaleBase, 0);
    graphics.setColor(16711680);
    drawScaledLine(graphics, 0, 178, 180, 178);
    drawScaledLine(graphics, 0, 207, 180, 207);
    fillScaledRect(graphics, 0, 178, 6, 30);
    fillScaledRect(graphics, 174, 178, 6, 30);
  }


    Image cImage;
    String saveKey = "500";
    String[] textRows;
    int extraValue;
    int[][] valueTable;

    /**
     * Fills the screen with one unit's card: crest and name, a number pair and progress bar, the
     * ship sprite in a framed area, a resource bar, a status icon and up to several weapon rows,
     * with a red highlight on row highlight. planetData must hold at least 13 entries; entry 12
     * picks the crest row.
     */
    private void drawPlanetPanel(Graphics graphics, int planet, String text, String[][] infoRows, int highlight, boolean isSelected, int spare, short[] planetData) {
        int spare2 = 0;
        int spare3 = 0;
        int spare4 = 0;
        int spare5 = 0;
        int spare6 = 0;
        // spare7 is one-based, so unitFrames row spare7 - 1 is planetData[0]. Types below 11 come
        // from shipImage1. Types 15, 16, 21 and 22 combine two frames, and the rest come from
        // shipImage2.
        int spare7 = planetData[0] + 1;
        // The resource bar width is planetData[1] * 33 / planetData[2]; 20 of 40 fills 16 of 33
        // units, and a zero planetData[2] throws ArithmeticException.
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
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        graphics.setColor(0);
        fillScaledRect(graphics, 0, 0, 178, 208);
        Image tmp = backgroundImage2;
        short subX = GameState.factionTable[planetData[12]][9];
        short subY = GameState.factionTable[planetData[12]][10];
        short subW = GameState.factionTable[planetData[12]][11];
        drawScaledRegion(graphics, tmp, subX, subY, subW, GameState.factionTable[planetData[12]][12], 0, 8, 2, 0);
        graphics.setColor(0xFFFFFFFF);
        drawScaledString(graphics, text, 31, 0, 0);
        // planetData[4] is drawn left of the slash and planetData[3] right of it, and the bar uses
        // [3] as the total and [4] as the value.
        drawSmallNumber(graphics, 110, 2, planetMorts);
        drawSymbol(graphics, "/", 146, 2);  // 分割線
        drawSmallNumber(graphics, 152, 2, planetMoves);
        drawProgressBar(graphics, planetMoves, planetMorts, 96, 17);
        int translateY = 5;
        tmp = panelSheet;
        short subX1 = GameState.uiFrames[16];
        short subY1 = GameState.uiFrames[17];
        short subW1 = GameState.uiFrames[18];
        drawScaledRegion(graphics, tmp, subX1, subY1, subW1, GameState.uiFrames[19], 0, 0, 22 + translateY, 0);
        tmp = panelSheet;
        subX1 = GameState.uiFrames[16];
        subY1 = GameState.uiFrames[17];
        subW1 = GameState.uiFrames[18];
        drawScaledRegion(graphics, tmp, subX1, subY1, subW1, GameState.uiFrames[19], 0, 20, 22 + translateY, 0);
        // Five divider pieces run right from x 49, each placed one piece width (uiFrames[26])
        // after the last.
        for (int divX = 0; divX < 5; divX++) {
            int divX2 = 49 + divX * GameState.uiFrames[26];
            tmp = panelSheet;
            subX1 = GameState.uiFrames[24];
            subY1 = GameState.uiFrames[25];
            subW1 = GameState.uiFrames[26];
            drawScaledRegion(graphics, tmp, subX1, subY1, subW1, GameState.uiFrames[27], 0, divX2, 22 + translateY, 0);
        }
        graphics.setColor(13421619);
        fillScaledRect(graphics, 0, 47 + translateY, 43, 52);
        // The lower row reuses the same piece with transform 3, a 180-degree rotation.
        for (int divX = 0; divX < 5; divX++) {
            int divX2 = divX * GameState.uiFrames[26];
            tmp = panelSheet;
            subX1 = GameState.uiFrames[24];
            subY1 = GameState.uiFrames[25];
            subW1 = GameState.uiFrames[26];
            drawScaledRegion(graphics, tmp, subX1, subY1, subW1, GameState.uiFrames[27], 3, divX2, 99 + translateY, 0);
        }
        tmp = panelSheet;
        subX1 = GameState.uiFrames[16];
        subY1 = GameState.uiFrames[17];
        subW1 = GameState.uiFrames[18];
        drawScaledRegion(graphics, tmp, subX1, subY1, subW1, GameState.uiFrames[19], 3, 176 - GameState.uiFrames[18], 92 + translateY, 0);
        tmp = panelSheet;
        subX1 = GameState.uiFrames[16];
        subY1 = GameState.uiFrames[17];
        subW1 = GameState.uiFrames[18];
        drawScaledRegion(graphics, tmp, subX1, subY1, subW1, GameState.uiFrames[19], 3, 125, 92 + translateY, 0);
        if (spare7 < 11) {
            tmp = shipImage1;
            subX1 = GameState.unitFrames[spare7 - 1][0];
            subY1 = GameState.unitFrames[spare7 - 1][1];
            subW1 = GameState.unitFrames[spare7 - 1][2];
            drawScaledRegion(graphics, tmp, subX1, subY1, subW1, GameState.unitFrames[spare7 - 1][3], 0, 115, 67 - GameState.unitFrames[spare7 - 1][3] / 2 + translateY, Graphics.HCENTER | Graphics.TOP);
        } else if (spare7 != 15 && spare7 != 16 && spare7 != 21 && spare7 != 22) {
            tmp = shipImage2;
            subX1 = GameState.unitFrames[spare7 - 1][0];
            subY1 = GameState.unitFrames[spare7 - 1][1];
            subW1 = GameState.unitFrames[spare7 - 1][2];
            drawScaledRegion(graphics, tmp, subX1, subY1, subW1, GameState.unitFrames[spare7 - 1][3], 2, 115, 67 - GameState.unitFrames[spare7 - 1][3] / 2 + translateY, Graphics.HCENTER | Graphics.TOP);
        } else if (spare7 == 15) {
            tmp = shipImage2;
            subX1 = GameState.unitFrames[21][0];
            subY1 = GameState.unitFrames[21][1];
            subW1 = GameState.unitFrames[21][2];
            drawScaledRegion(graphics, tmp, subX1, subY1, subW1, GameState.unitFrames[21][3], 2, 120, 67 - GameState.unitFrames[spare7 - 1][3] / 2 + translateY, Graphics.HCENTER | Graphics.TOP);
            tmp = shipImage2;
            subX1 = GameState.unitFrames[spare7 - 1][0];
            subY1 = GameState.unitFrames[spare7 - 1][1];
            subW1 = GameState.unitFrames[spare7 - 1][2];
            drawScaledRegion(graphics, tmp, subX1, subY1, subW1, GameState.unitFrames[spare7 - 1][3], 2, 120 - GameState.unitFrames[spare7 - 1][2] - GameState.unitFrames[21][2] / 2, 67 - GameState.unitFrames[spare7 - 1][3] / 2 + 3 + translateY, 0);
        } else if (spare7 == 16) {
            tmp = shipImage2;
            subX1 = GameState.unitFrames[21][0];
            subY1 = GameState.unitFrames[21][1];
            subW1 = GameState.unitFrames[21][2];
            drawScaledRegion(graphics, tmp, subX1, subY1, subW1, GameState.unitFrames[21][3], 2, 120, 67 - GameState.unitFrames[spare7 - 1][3] / 2 + translateY, Graphics.HCENTER | Graphics.TOP);
            tmp = shipImage2;
            subX1 = GameState.unitFrames[spare7 - 1][0];
            subY1 = GameState.unitFrames[spare7 - 1][1];
            subW1 = GameState.unitFrames[spare7 - 1][2];
            drawScaledRegion(graphics, tmp, subX1, subY1, subW1, GameState.unitFrames[spare7 - 1][3], 2, 120 - GameState.unitFrames[spare7 - 1][2] - GameState.unitFrames[21][2] / 2, 67 - GameState.unitFrames[spare7 - 1][3] / 2 + 10 + translateY, 0);
        } else if (spare7 == 21 || spare7 == 22) {
            tmp = shipImage1;
            subX1 = GameState.unitFrames[20][0];
            subY1 = GameState.unitFrames[20][1];
            subW1 = GameState.unitFrames[20][2];
            drawScaledRegion(graphics, tmp, subX1, subY1, subW1, GameState.unitFrames[20][3], 2, 115, 67 - GameState.unitFrames[20][3] / 2 + translateY, Graphics.HCENTER | Graphics.TOP);
            tmp = shipImage1;
            subX1 = GameState.unitFrames[24][0];
            subY1 = GameState.unitFrames[24][1];
            subW1 = GameState.unitFrames[24][2];
            drawScaledRegion(graphics, tmp, subX1, subY1, subW1, GameState.unitFrames[24][3], 0, 131 - GameState.unitFrames[20][2] / 2, 67 - GameState.unitFrames[20][3] / 2 + 24 + translateY, 0);
        }
        // Each planet column takes 16 uiFrames entries, so planet 1 reads entries 28 to 31.
        subX1 = GameState.uiFrames[12 + planet * 16];
        subY1 = GameState.uiFrames[13 + planet * 16];
        subW1 = GameState.uiFrames[14 + planet * 16];
        drawScaledRegion(graphics, panelSheet, subX1, subY1, subW1, GameState.uiFrames[15 + planet * 16], 0, 0, 26 + translateY, 0);
        graphics.setColor(0, 0, 0);
        fillScaledRect(graphics, 4, 38 + translateY, 35, 3); // 外枠
        graphics.setColor(0, 102, 255); // 濃い青
        fillScaledRect(graphics, 5, 39 + translateY, 33, 1);
        graphics.setColor(0, 204, 0); // 緑
        fillScaledRect(graphics, 5, 39 + translateY, planetMetal * 33 / planetOil, 1);
        drawStatusIcon(graphics, planetCapturedMorts, 105, 26 + translateY);
        graphics.setColor(0);
        graphics.setFont(smallFont);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        graphics.setColor(0x4D4D4D);
        drawScaledLine(graphics, 91, 116 + translateY, 91, 180 + translateY);
        drawScaledLine(graphics, 106, 116 + translateY, 106, 180 + translateY);
        drawScaledLine(graphics, 135, 116 + translateY, 135, 180 + translateY);
        drawScaledLine(graphics, 150, 116 + translateY, 150, 180 + translateY);
        drawScaledLine(graphics, 171, 116 + translateY, 171, 180 + translateY);
        graphics.setColor(0x663300);
        drawScaledLine(graphics, 0, 180 + translateY, 176, 180 + translateY);
        graphics.setColor(0);
        drawScaledString(graphics, "武装", 91 - 64, 100, 0);
        drawScaledString(graphics, "射", 93, 100, 0);
        drawScaledString(graphics, "攻", 115, 100, 0);
        drawScaledString(graphics, "速", 136, 100, 0);
        drawScaledString(graphics, "资", 155, 100, 0);
        graphics.setColor(0xFFFFFFFF);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        int rowHeight = 30;
        // Rows are 30 units apart from y 125; null rows are skipped and each non-null row needs
        // five entries.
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
        // The highlight is drawn only while the cursor mode is not negative, at y highlight * 30 +
        // 125.
        if (isSelected && game.cursor.mode > -1) {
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
     * In phase 70 the screen is cleared to black and each active fleet drawn as an 8-unit square
     * in its team colour, on the same cell grid as the side-select map.
     */
    private void drawFleetMarkers(Graphics g) {
        if (game.phase == 70) {
            g.setColor(0);
            fillScaledRect(g, 0, 0, 176, 208);
            for (int i = 0; i < game.fleets.length; i++) {
                if (game.fleets[i].direction > 0 && game.fleets[i].team < GameState.SIDE_COUNT) {
                    switch (game.fleets[i].team) {
                        case 0:
                            // 65536 * 255 is 0xFF0000, so these four colours equal the red, blue,
                            // orange and green used in drawSideSelect.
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
                    fillScaledRect(g, (game.fleets[i].cellX * 9) + 5, (game.fleets[i].cellY * 10) + 8, 8, 8);
                }
            }
        }
    }

    /**
     * types[0] is the name, types[1] the faction type (0 to 3, also used as drawInfoPanel's ctype)
     * and types[3] to [8] the six banner numbers; every one read must parse as an integer.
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
        graphics.setFont(smallFont);
        graphics.setColor(0xFFFFFFFF);
        drawScaledString(graphics, types[0], 49, 3, Graphics.HCENTER | Graphics.TOP);
        drawScaledRegion(graphics, buttonSheet, 0, 0, 8, 8, 0, 49, 30 + 9, 0);
        drawScaledRegion(graphics, buttonSheet, 8, 0, 8, 8, 0, 49, 58 + 9, 0);
        drawScaledRegion(graphics, buttonSheet, 16, 0, 8, 8, 0, 49, 88 + 9, 0);
        graphics.setColor(0xFFFFFFFF);
        drawScaledString(graphics, GameState.optionTable[7][0], 4, 29 + 7, 0);
        drawScaledString(graphics, GameState.optionTable[7][1], 4, 57 + 7, 0);
        drawScaledString(graphics, GameState.optionTable[7][2], 4, 85 + 7, 0);
        drawScaledString(graphics, GameState.optionTable[7][3], 4, 113 + 7, 0);
        int spd = Integer.parseInt(types[13]) - (Integer.parseInt(types[3]) + Integer.parseInt(types[4]) + Integer.parseInt(types[5]));

        graphics.setColor(16711680);
        drawScaledRect(graphics, 60, 54, 110, 7);
        graphics.setColor(16763904);
        // equipChoice values are percentages scaled to a 110-unit bar, so 50 fills 55 units.
        fillScaledRect(graphics, 62, 55, game.equipChoice[0] * 110 / 100, 5);
        graphics.setColor(16711680);
        drawScaledRect(graphics, 60, 81, 110, 7);
        graphics.setColor(16763904);
        fillScaledRect(graphics, 62, 82, game.equipChoice[1] * 110 / 100, 5);
        graphics.setColor(16711680);
        drawScaledRect(graphics, 60, 109, 110, 7);
        graphics.setColor(16763904);
        fillScaledRect(graphics, 62, 110, game.equipChoice[2] * 110 / 100, 5);
        graphics.setColor(16711680);
        drawScaledRect(graphics, 60, 138, 110, 7);
        graphics.setColor(16763904);
        fillScaledRect(graphics, 62, 140, game.equipChoice[3] * 110 / 100, 5);

        // offset selects the row: its pointer goes at y 50 + 28 * offset and the slider arrows at
        // the end of that row's fill.
        drawPointer(graphics, 50 + 2, 50 + offset * 28, 0);
        int s = 0;
        // Only rows 0 to 2 have a case; offset 3 leaves s at 0, so its slider arrows sit at the
        // bar start.
        switch (offset) {
            case 0:
                s = game.equipChoice[0] * 110 / 100;
                break;
            case 1:
                s = game.equipChoice[1] * 110 / 100;
                break;
            case 2:
                s = game.equipChoice[2] * 110 / 100;
                break;
            default:
                break;
        }

        drawPointer(graphics, s + 56, 43 + 3 + offset * 28, 3);
        drawPointer(graphics, s + 56, 57 + 6 + offset * 28, 2);

        graphics.setColor(8947848);
        drawScaledRect(graphics, 2 + 1, 147, 172, 59);

        // Five grey legend boxes are drawn, then an orange top 5 units of each.
        for (int i = 0; i < 5; i++) {
            fillScaledRect(graphics, 0 + 0, 147 + 10 + i * 9, 8, 7);
        }
        graphics.setColor(16742400);
        for (int i = 0; i < 5; i++) {
            fillScaledRect(graphics, 0 + 0, 147 + 10 + i * 9, 8, 5);
        }
        graphics.setColor(0xFFFFFFFF);
        StringBuffer buf = new StringBuffer();
        buf.append(GameState.optionTable[7][offset]).append(GameState.optionTable[7][5]);
        drawScaledString(graphics, buf.toString(), 10 + 0, 147 + 0, 0);
        drawScaledString(graphics, GameState.optionTable[7][6], 10 + 0, 177 + 0, 0);
    }

    /**
     * STATE_DIFFICULTY paints through this, so that screen draws nothing.
     */
    void drawOverlay(Graphics g) {
    }

    /**
     * Enters a new screen and swaps the resources it needs. It is synchronized and sleeps while
     * holding the lock, so keyPressed, keyReleased and drawGame wait for it. States without a case
     * here (STATE_INIT, STATE_DIFFICULTY, STATE_RESULT, STATE_SETTINGS, STAGE_PLAY) leave state
     * unchanged.
     */
    synchronized void setState(byte newState) {
        switch (newState) {
            case STATE_TITLE:
                // Entering the title drops the whole GameState and every in-game image, then
                // builds a new GameState sized 176 by 208 and loads its settings before loading
                // the menu images.
                if (game != null) {
                    game = null;
                }
                logo = null;
                digitImage = null;
                backgroundImage2 = null;
                effectImage = null;
                if (tileImages != null) {
                    for (int n = 0; n < 4; n++) {
                        if (tileImages[n] != null) {
                            tileImages[n] = null;
                        }
                    }
                }
                zoneTileImage = null;
                shipImage2 = null;
                shipImage1 = null;
                rangeMarkImage = null;
                bannerImage = null;
                backgroundImage = null;
                buttonImage = null;
                buttonSheet = null;
                panelSheet = null;
                arrowImage = null;
                iconImage = null;
                fleetImage = null;
                // The sleep and gc give the freed images time to be collected before the new
                // GameState and images are allocated.
                sleepMillis(2000);
                System.gc();
                System.out.println("In NewEngine_1 FreeMem = " + Runtime.getRuntime().freeMemory());
                this.game = new GameState(this, 176, 208);
                this.game.loadSettings();
                System.out.println("In NewEngine_2 FreeMem = " + Runtime.getRuntime().freeMemory());
                // Failed loads are ignored; images loaded before a failure are kept and the rest
                // stay null.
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
                // Both the canvas state and game.mode become STATE_TITLE; playTrack itself checks
                // settings[0] again.
                game.mode = (this.state = newState);
                if (game.settings[0] == 1) {
                    playTrack(SOUND_LOGO);
                }
                sleepMillis(1000);
                System.gc();
                return;
            // Music starts first, then the menu images are freed and the in-game sheets loaded.
            case STATE_GAME:
                if (game.settings[0] == 1) {
                    playTrack(SOUND_STAGE1);
                }
                sleepMillis(1000);
                System.gc();
                try {
                    arrowImage = null;
                    imageBtnOff = null;
                    imageBtnOn = null;
                    cImage = null;
                    effectImage = null;
                    backgroundImage2 = null;
                    sleepMillis(2000);
                    System.gc();
                    System.out.println("In pt_Game_1 FreeMem = " + Runtime.getRuntime().freeMemory());
                    // effectImage and backgroundImage2 name different sheets in play than in
                    // menus, so drawing code that reads them depends on which state loaded them.
                    effectImage = Image.createImage("/image/ui01.png");
                    backgroundImage2 = Image.createImage("/image/ui02.png");
                    digitImage = Image.createImage("/image/ui07.png");
                    fleetImage = Image.createImage("/image/T_X/bg05.png");
                    iconImage = Image.createImage("/image/bbs.png");
                    arrowImage = Image.createImage("/image/pt.png");
                    panelSheet = Image.createImage("/image/ui03.png");
                    buttonSheet = Image.createImage("/image/planetInfo.png");
                    buttonImage = Image.createImage("/image/ui04.png");
                    backgroundImage = Image.createImage("/image/bg02.png");
                    bannerImage = Image.createImage("/image/map02.png");
                    rangeMarkImage = Image.createImage("/image/New02.png");
                    shipImage1 = Image.createImage("/image/play01.png");
                    shipImage2 = Image.createImage("/image/play02.png");
                    zoneTileImage = Image.createImage("/image/ui06.png");
                    System.out.println("In pt_Game_2 FreeMem = " + Runtime.getRuntime().freeMemory());
                } catch (IOException e) {
                }

                // The game is reset only after all sheets are loaded, and game.mode is set last,
                // which is what paint waits for.
                game.resetGame();
                this.state = newState;
                game.mode = newState;
                return;
            // Victory and defeat keep the game and its images so the map can still be drawn under
            // the result band.
            case STATE_VICTORY:
                this.state = newState;
                playTrack(SOUND_WIN);
                return;
            case STATE_DEFEAT:
                this.state = newState;
                playTrack(SOUND_OVER);
                return;
            case STATE_MAIN_MENU:
                System.out.println("In pt_Menu_1 FreeMem = " + Runtime.getRuntime().freeMemory());
                if (!menuImagesLoaded) {
                    try {
                        for (int n = 0; n < 4; n++) {
                            this.tileImages[n] = Image.createImage("/image/T_X/bg0" + (n + 1) + ".png");
                        }
                    } catch (IOException e) {
                    }
                }
                System.out.println("In pt_Menu_2 FreeMem = " + Runtime.getRuntime().freeMemory());
                // stateTimer 0 restarts the menu box animation; handleConfirm and handleBack set
                // it to 50 right after this call to skip the animation on return.
                stateTimer = 0;
                this.state = newState;
                return;
            case STATE_ERA_SELECT:
            case STATE_LOAD:
            case STATE_LOAD_IN_GAME:
                sleepMillis(1000);
                System.gc();
                // loadScores fills game.savedScores for the load screens before the cursor and
                // scroll are reset below.
                this.game.loadScores();
                // falls through
            case STATE_HELP:
            case STATE_ABOUT:
                menuSelection = 0;
                this.state = newState;
                scrollOffset = 0;
                return;
            case STATE_OPTIONS:
                // The music and sound flags are read into the game so the settings screen shows
                // the stored values.
                game.loadMusicOn();
                game.loadSoundOn();
                menuSelection = 0;
                this.state = newState;
                return;
            case STATE_SIDE_SELECT:
                // selectedFaction is one-based, so menuSelection 0 becomes faction 1. It is set
                // before start so that start sees the choice.
                game.difficulty = (byte) (menuSelection + 1);
                sleepMillis(1000);
                System.gc();
                game.resetLevel();
                menuSelection = 0;
                this.state = newState;
                return;
            default:
                break;
        }
    }



    /**
     * Holds pressCount while the app is hidden.
     */
    int blinkPhase = 0;

    /**
     * 游戏控制类
     */
    /**
     * MID播放器，仅用于播放MID背景音乐。
     */
    /**
     * MID音乐编号
     */

    boolean appHidden;


    /**
     * Index into recordNames for the store holding saveBuffer.
     */
    static final byte RECORD_USER_DATA = 4;



    /**
     * Moves the SMS form between pages: back or no toggles between the offer (0) and the exit
     * question (-1); send on the offer moves to sending (1), and yes on the exit question quits.
     * Confirm after success goes to era select and shows the canvas; confirm after failure returns
     * to the offer.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == backCommand || c == cmdHelp) {
            if (boardIndex == 0 || boardIndex == -1) {
                boardIndex = (byte) (boardIndex == 0 ? -1 : 0);
                updateCommands();
            }
        } else if (c == cmdOk || c == cmdExit){
            if(boardIndex == 0){
                boardIndex = 1;
                updateCommands();
            }else if (boardIndex == -1) {
                lastAction = -1;
                exitGame();
            }
        } else if (c == cmdSound) {
            if(boardIndex == 2){
                // The value 11 is STATE_ERA_SELECT, whichever menu entry opened the form.
                setState((byte) 11);
                display.setCurrent(this);
            }else if (boardIndex == -2) {
                boardIndex = 0;
                updateCommands();
            }
        }
    }


    /**
     * Reached from the right soft key in any state and from select in the main menu; each state's
     * case either enters the next screen or does nothing.
     */
    void handleConfirm() {
        switch (state) {
            case STATE_TITLE:
                // Input is ignored until the intro has run past frame 30 and shows its prompt.
                if (stateTimer > 30) {
                    setState(STATE_MAIN_MENU);
                }
                break;
            // main menu
            case STATE_MAIN_MENU:
                switch (menuIndex) {
                    case 0: {
                        // Entries 0 and 1 reload the flag buffer and go on only if its first byte
                        // is 8; otherwise the SMS form is shown on the offer page and the canvas
                        // is replaced on the display.
                        loadData(RECORD_USER_DATA);
                        if (saveBuffer[0] != 8) {
                            lastAction = 0;
                            boardIndex = 0;
                            updateCommands();
                            display.setCurrent(optionsForm);
                        }
                        else {
                            setState(STATE_ERA_SELECT);
                        }
                    }
                    break;
                    case 1: {
                        loadData(RECORD_USER_DATA);
                        if (saveBuffer[0] != 8) {
                            lastAction = 0;
                            boardIndex = 0;
                            updateCommands();
                            display.setCurrent(optionsForm);
                        }
                        else {
                            setState(STATE_LOAD);
                        }
                    }
                    break;
                    case 2: {
                        setState(STATE_OPTIONS);
                    }
                    break;
                    case 3: {
                        setState(STATE_HELP);
                    }
                    break;
                    case 4: {
                        setState(STATE_ABOUT);
                    }
                    break;
                    case 5: exitGame();break;
                }
                break;
            case STATE_ERA_SELECT:
                setState(STATE_SIDE_SELECT);
                break;
            case STATE_LOAD:
            case STATE_LOAD_IN_GAME:
                sleepMillis(1000);
                System.gc();
                // The game is reset and the chosen slot loaded before setState(STATE_GAME), which
                // loads the in-game sheets.
                game.resetGame();
                game.resetLevel();
                game.loadRole(menuSelection);
                setState(STATE_GAME);
                break;
            case STATE_OPTIONS: {
                // The current toggles are written back through the setters before leaving;
                // handleBack leaves without this call.
                game.setMusicOn(game.musicOn);
                game.setSoundOn(game.soundFxOn);
                setState(STATE_MAIN_MENU);
                // Set after setState, which zeroed it, so the main menu skips its box animation
                // and accepts keys at once (the key check needs more than 12).
                stateTimer = 50;
            }
            break;
            case STATE_HELP: {
                setState(STATE_MAIN_MENU);
                stateTimer = 50;
            }
            break;
            case STATE_ABOUT: {
                setState(STATE_MAIN_MENU);
                stateTimer = 50;
            }
            break;
            case STATE_SIDE_SELECT: {
                // Row 0 maps to side 1, row 1 to side 3 and row 2 to side 0, the same teams
                // drawSideSelect highlights for each row.
                switch (menuSelection) {
                    case 0:
                        game.playerSide = 1;
                        break;
                    case 1:
                        game.playerSide = 3;
                        break;
                    case 2:
                        game.playerSide = 0;
                        break;
                }
                sleepMillis(1000);
                System.gc();
                setState(STATE_GAME);
            }
            break;
        }
    }

    /**
     * Reached from the left soft key; returns each submenu to the main menu and side select to era
     * select.
     */
    void handleBack() {
        switch (state) {
            case STATE_ERA_SELECT:
            case STATE_LOAD:
            case STATE_OPTIONS:
            case STATE_HELP:
            case STATE_ABOUT:
                setState(STATE_MAIN_MENU);
                stateTimer = 50;
                break;
            case STATE_SIDE_SELECT:
                setState(STATE_ERA_SELECT);
                break;
            case STATE_LOAD_IN_GAME:
                // Returns to play without setState, so no images are reloaded; resetPending, which
                // keyPressed set just before, is cleared again.
                state = STATE_GAME;
                game.resetPending = false;
                break;
        }
    }


    /**
     * Soft keys are handled first, then the state switch sees the same key code in whatever state
     * the soft key left behind; the soft-key codes match no case there, except the catch-all of
     * the result screens.
     */
    protected synchronized void keyPressed(int keyCode) {
        // A key during the splash comes before setState(1) has built the game.
        if (game == null) return;
        // right soft key
        if (keyCode == KEY_SOFT_RIGHT_ALT) {
            if (!game.confirmLocked) {
                game.confirmPending = true;
                handleConfirm();
            }
        }
        // left soft key
        if (keyCode == KEY_SOFT_LEFT_ALT) {
            game.resetPending = true;
            handleBack();
        }

        switch (state) {
            case STATE_TITLE:
                if (keyCode == KEY_SELECT || keyCode == KEY_NUM5) {
                    if (stateTimer > 30) {
                        setState(STATE_MAIN_MENU);
                    }
                }
                break;
            case STATE_DIFFICULTY: {
                switch (keyCode) {
                    case KEY_SELECT:
                    case KEY_NUM5: {
                        System.gc();
                        setState(STATE_GAME);
                    }
                    break;
                    case KEY_DOWN:
                    case KEY_NUM8: {
                        // Difficulty wraps within 1 to 4.
                        game.difficulty++;
                        if (game.difficulty > 4) {
                            game.difficulty = 1;
                        }
                    }
                    break;
                    case KEY_UP:
                    case KEY_NUM2: {
                        game.difficulty--;
                        if (game.difficulty < 1) {
                            game.difficulty = 4;
                        }
                    }
                    break;
                }
            }
            break;
            case STATE_GAME: {
                // In play, keys only set request flags on the game; keyReleased clears the
                // direction flags.
                if (game.keysEnabled) {
                    switch (keyCode) {
                        case KEY_SELECT:
                        case KEY_NUM5:
                            if (!game.confirmLocked) {
                                game.clickPending = true;
                            }
                            break;
                        case KEY_DOWN:
                        case KEY_NUM8:
                            game.keyDown = true;
                            break;
                        case KEY_RIGHT:
                        case KEY_NUM6:
                            game.keyRight = true;
                            break;
                        case KEY_LEFT:
                        case KEY_NUM4:
                            game.keyLeft = true;
                            break;
                        case KEY_UP:
                        case KEY_NUM2:
                            game.keyUp = true;
                            break;
                    }
                }
            }
            break;
            case STATE_VICTORY:
            case STATE_RESULT:
            // Any key, including a soft key, returns from a result screen to the title.
            case STATE_DEFEAT: {
                setState(STATE_TITLE);
            }
            break;
            case STAGE_PLAY: {
                switch (keyCode) {
                    case KEY_SELECT:
                    case KEY_NUM5:
                        setState(STATE_GAME);
                        break;
                }
            }
            break;
            case STATE_MAIN_MENU: {
                // Keys are ignored until the menu box has finished growing at frame 12.
                if (stateTimer > 12) {
                    switch (keyCode) {
                        case KEY_SELECT:
                        case KEY_NUM5: {
                            handleConfirm();
                        }
                        break;
                        case KEY_DOWN:
                        case KEY_NUM8: {
                            menuIndex++;
                            if (menuIndex > 5) {
                                menuIndex = 0;
                            }
                            // A down press starts the new label below its place and an up press
                            // above, so it slides in from the direction of travel.
                            menuLabelSlide = 3;
                        }
                        break;
                        case KEY_UP:
                        case KEY_NUM2: {
                            menuIndex--;
                            if (menuIndex < 0) {
                                menuIndex = 5;
                            }
                            menuLabelSlide = -3;
                        }
                        break;
                    }
                }
            }
            break;
            case STATE_ERA_SELECT: {
                switch (keyCode) {
                    case KEY_SELECT:
                    // Select goes to side select directly here, as handleConfirm does.
                    case KEY_NUM5:
                        System.gc();
                        setState(STATE_SIDE_SELECT);
                        break;
                    case KEY_DOWN:
                    case KEY_NUM8: {
                        menuSelection++;
                        if (menuSelection > 3) {
                            menuSelection = 0;
                        }
                    }
                    break;
                    case KEY_UP:
                    case KEY_NUM2: {
                        menuSelection--;
                        if (menuSelection < 0) {
                            menuSelection = 3;
                        }
                    }
                    break;
                }
            }
            break;
            case STATE_LOAD:
            case STATE_LOAD_IN_GAME: {
                switch (keyCode) {
                    case KEY_SELECT:
                    case KEY_NUM5:
                        // Same sequence as handleConfirm's load case, without its one-second
                        // pause.
                        System.gc();
                        game.resetGame();
                        game.resetLevel();
                        game.loadRole(menuSelection);
                        setState(STATE_GAME);
                        break;
                    case KEY_DOWN:
                    case KEY_NUM8: {
                        menuSelection++;
                        if (menuSelection > 2) {
                            menuSelection = 0;
                        }
                    }
                    break;
                    case KEY_UP:
                    case KEY_NUM2: {
                        menuSelection--;
                        if (menuSelection < 0) {
                            menuSelection = 2;
                        }
                    }
                    break;
                }
            }
            break;
            case STATE_OPTIONS: {
                switch (keyCode) {
                    case KEY_SELECT:
                    // No key here changes menuSelection, so it stays at the 0 set by setState and
                    // these keys toggle only musicOn.
                    case KEY_RIGHT:
                    case KEY_LEFT:
                    case KEY_NUM4:
                    case KEY_NUM5:
                    case KEY_NUM6:
                        switch (menuSelection) {
                            case 0:
                                game.musicOn = !game.musicOn;
                                break;
                            case 1:
                                game.soundFxOn = !game.soundFxOn;
                                break;
                        }
                        break;
                }
            }
            break;
            case STATE_HELP: {
                switch (keyCode) {
                    case KEY_DOWN:
                    case KEY_NUM8: {
                        // The limit uses textLineCount from the last paint of this screen.
                        if (scrollOffset < textLineCount - 6) {
                            scrollOffset++;
                        }
                    }
                    break;
                    case KEY_UP:
                    case KEY_NUM2: {
                        if (scrollOffset > 0) {
                            scrollOffset--;
                        }
                    }
                    break;
                }
            }
            break;
            case STATE_ABOUT: {
                switch (keyCode) {
                    case KEY_DOWN:
                    case KEY_NUM8: {
                        if (scrollOffset < textLineCount - 6) {
                            scrollOffset++;
                        }
                    }
                    break;
                    case KEY_UP:
                    case KEY_NUM2: {
                        if (scrollOffset > 0) {
                            scrollOffset--;
                        }
                    }
                    break;
                }
            }
            break;
            case STATE_SIDE_SELECT: {
                switch (keyCode) {
                    case KEY_SELECT:
                    case KEY_NUM5:
                        System.gc();

                        switch (menuSelection) {
                            case 0:
                                game.playerSide = 1;
                                break;
                            case 1:
                                game.playerSide = 3;
                                break;
                            case 2:
                                game.playerSide = 0;
                                break;
                        }
                        setState(STATE_GAME);
                        break;
                    case KEY_RIGHT:
                    // Only the right key moves the choice, wrapping from 2 back to 0.
                    case KEY_NUM6: {
                        menuSelection++;
                        if (menuSelection > 2) {
                            menuSelection = 0;
                        }
                    }
                    break;
                }
            }
            break;
        }
    }

    /**
     * Music is stopped before the MIDlet is destroyed and told it is finished.
     */
    void exitGame() {
        playTrack(-1);
        app.destroyApp(false);
        app.notifyDestroyed();
    }

    /**
     * Arrow codes and number keys are checked in two switches; each pair clears the same direction
     * flag.
     */
    protected synchronized void keyReleased(int keyCode) {
        if (game == null) return;
        switch (keyCode) {
            case KEY_LEFT:
                game.keyLeft = false;
                break;
            case KEY_RIGHT:
                game.keyRight = false;
                break;
            case KEY_UP:
                game.keyUp = false;
                break;
            case KEY_DOWN:
                game.keyDown = false;
                break;
        }

        switch (keyCode) {
            case KEY_NUM4:
                game.keyLeft = false;
                break;
            case KEY_NUM6:
                game.keyRight = false;
                break;
            case KEY_NUM2:
                game.keyUp = false;
                break;
            case KEY_NUM8:
                game.keyDown = false;
                break;
        }
    }

    /**
     * Resumes the track saved in lastTrack when music is enabled, otherwise makes sure no player
     * is open.
     */
    public void restoreMusic() {
        if (game.settings[0] == 1) {
            playTrack(lastTrack);
        } else {
            playTrack(-1);
        }
    }

    /**
     * Runs only after a matching hideNotify; the splash state gets no music.
     */
    public void showNotify() {
        if (!appHidden) {
            return;
        }
        if (state != STATE_INIT) {
            restoreMusic();
        }
        pressCount = blinkPhase;
        game.stopTimer();
        appHidden = false;
    }

    /**
     * Held keys and a pending click are cleared so the game does not keep moving while hidden, and
     * stopping the music records the track for restoreMusic.
     */
    public void hideNotify() {
        if (appHidden) {
            return;
        }
        blinkPhase = pressCount;
        game.keyLeft = false;
        game.keyRight = false;
        game.keyUp = false;
        game.keyDown = false;
        game.clickPending = false;
        this.game.startTimer();
        playTrack(-1);
        appHidden = true;
    }

    /**
     * id -1 closes any open player and remembers its track. Any other id does nothing while
     * settings[0] is 0; otherwise a different track closes the old player and loads a new one,
     * while the same track only calls start on the existing one. Exceptions are ignored.
     */
    void playTrack(int id) {
        try {
            if (id == -1) {
                if (currentTrack != -1) {
                    player.close();
                    lastTrack = currentTrack;
                    currentTrack = -1;
                    sleepMillis(50);
                }
                return;
            }
            if (game.settings[0] == 0) {
                return;
            }
            if (id <= 6) {
                if (currentTrack != id) {
                    if (currentTrack != -1) {
                        playTrack(-1);
                    }
                    // The MIDI file is read from the JAR and realized before currentTrack is
                    // updated, so a failed load leaves currentTrack at -1 after the close above.
                    player = Manager.createPlayer(getClass().getResourceAsStream(trackPaths[id]), "audio/midi");
                    player.addPlayerListener(this);
                    player.realize();
                    currentTrack = id;
                    lastTrack = currentTrack;
                    sleepMillis(20);
                }
                player.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only tracks 0 to 3 loop; the win and game-over tracks stop at their end.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        // restart the looping tracks when they reach their end
        if (event == PlayerListener.END_OF_MEDIA) {
            if (currentTrack >= 0 && currentTrack < 4) {
                if (game.settings[0] == 1) {
                    try {
                        this.player.start();
                    } catch (Exception err) {
                    }
                }
            }
        }
    }

    /**
     * Sends one text message three times over the same connection. Any failure returns to the
     * offer page; after a successful close it sets the unlock byte at saveBuffer[lastAction] to 8,
     * saves it and shows the success page.
     */
    public boolean sendSms() {
        String message = "SMS_CODE_PLACEHOLDER";
        String smsd = "5550100";
        String address2 = new StringBuffer().append("sms://").append(smsd).append("").toString();
        byte send = 1;
        MessageConnection mc = null;
        try {

            mc = (MessageConnection) Connector.open(address2);
            TextMessage txt = (TextMessage) mc.newMessage(MessageConnection.
                TEXT_MESSAGE);
            txt.setAddress(address2);
            txt.setPayloadText(message);

            for (int i = 0; i < 3; i++) {
                mc.send(txt);
            }
        } catch (Throwable e) {
            send = 0;
            boardIndex = 0;
            updateCommands();
            return false;
        }
        if (mc != null) {
            try {
                mc.close();
            } catch (Exception e) {
                return false;
            }
            boardIndex = 2;
            saveBuffer[lastAction] = 8;
            saveData(RECORD_USER_DATA);
            updateCommands();
            return send == 0;
        }
        boardIndex = -2;
        updateCommands();
        return false;
    }

    /**
     * Creates the form and its five commands on first use, then rebuilds the form for boardIndex:
     * each page removes the other pages' commands, clears the text and adds its own.
     */
    public void updateCommands() {
        if (optionsForm == null) {
            optionsForm = new Form("SMS");
        }
        if (cmdOk == null) {
            cmdOk = new Command("发送", Command.OK, 1);
        }
        if (backCommand == null) {
            backCommand = new Command("返回", Command.BACK, 1);
        }
        if (cmdExit == null) {
            cmdExit = new Command("是", Command.OK, 1);
        }
        if (cmdHelp == null) {
            cmdHelp = new Command("否", Command.BACK, 1);
        }
        if (cmdSound == null) {
            cmdSound = new Command("确认", Command.CANCEL, 1);
        }

        switch (boardIndex) {
            case -2:
                optionsForm.removeCommand(cmdOk);
                optionsForm.removeCommand(backCommand);
                optionsForm.removeCommand(cmdExit);
                optionsForm.removeCommand(cmdHelp);
                optionsForm.deleteAll();
                optionsForm.addCommand(cmdSound);
                optionsForm.setCommandListener(this);
                optionsForm.append(
                    "发送失败请稍候再试!任意键返回发送界面");
                break;

            case -1:
                optionsForm.removeCommand(cmdSound);
                optionsForm.removeCommand(cmdOk);
                optionsForm.removeCommand(backCommand);
                optionsForm.deleteAll();
                optionsForm.addCommand(cmdExit);
                optionsForm.addCommand(cmdHelp);
                optionsForm.setCommandListener(this);
                optionsForm.append("确定退出游戏吗？");
                break;
            case 0:
                optionsForm.removeCommand(cmdSound);
                optionsForm.removeCommand(cmdExit);
                optionsForm.removeCommand(cmdHelp);
                optionsForm.deleteAll();
                optionsForm.addCommand(cmdOk);
                optionsForm.addCommand(backCommand);
                optionsForm.setCommandListener(this);
                optionsForm.append("率领无敌的舰队征战广阔的银河之中，成为宇宙的霸主。赶紧发送短信进入舰战银河的精彩世界，" +
                                   "本游戏为一次性收费，进入游戏后不再收取任何费用，6元即可享受全部游戏乐趣。");
                break;
            case 1:
                optionsForm.removeCommand(cmdSound);
                optionsForm.removeCommand(cmdExit);
                optionsForm.removeCommand(cmdHelp);
                optionsForm.removeCommand(cmdOk);
                optionsForm.removeCommand(backCommand);
                optionsForm.deleteAll();
                optionsForm.append(
                    "发送中请等待…………");

                // The sending page calls sendSms directly, and sendSms calls this method again
                // with page 2 or 0, so the form ends on the result page before this call returns.
                sendSms();

                break;

            case 2:
                optionsForm.removeCommand(cmdOk);
                optionsForm.removeCommand(backCommand);
                optionsForm.removeCommand(cmdExit);
                optionsForm.removeCommand(cmdHelp);
                optionsForm.deleteAll();
                optionsForm.addCommand(cmdSound);
                optionsForm.setCommandListener(this);
                optionsForm.append(
                    "发送成功请继续游戏!任意键继续游戏");
                break;


        }
    }



    /**
     * Opens an existing store only (createIfNecessary false); a failure is ignored and leaves
     * recordStore as it was.
     */
    private void openRecord(int recordId) {
        try {
            recordStore = RecordStore.openRecordStore(recordNames[recordId],
                false);
        } catch (Exception err) {
        }
    }

    /**
     * Sets the field back to null only when the close succeeds.
     */
    private void closeRecord() {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception err) {
            System.out.println("close_catch");
        }
    }

    /**
     * A missing store zeroes the buffer, which the main menu treats as locked. Record 1 is read
     * one byte per buffer entry; a shorter record throws, the remaining bytes keep their old
     * values and the store is left open.
     */
    private void loadData(int recordId) {
        openRecord(recordId);
        if (recordStore == null) {
            if (recordId == RECORD_USER_DATA) {
                for (int i = 0; i < saveBuffer.length; i++) {
                    saveBuffer[i] = 0;
                }
            }
            return;
        }
        try {
            if (recordId == RECORD_USER_DATA) {
                byte[] data = recordStore.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                for (int i = 0; i < saveBuffer.length; i++) {
                    saveBuffer[i] = dis.readByte();
                }
            }
            closeRecord();
        } catch (Exception err) {
            System.out.println("read_catch");
            err.printStackTrace();
        }
    }

    /**
     * A missing store is created with a one-byte placeholder as its first record, which
     * RecordStore numbers 1, so setRecord(1, ...) below then overwrites it with the four buffer
     * bytes.
     */
    private void saveData(int recordId) {
        openRecord(recordId);
        try {
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore(recordNames[recordId],
                    true);
                byte[] data = new byte[1];
                data[0] = 0;
                recordStore.addRecord(data, 0, data.length);
            }
            if (recordId == RECORD_USER_DATA) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                for (int i = 0; i < saveBuffer.length; i++) {
                    dos.writeByte(saveBuffer[i]);
                }
                dos.close();
                byte[] data = baos.toByteArray();
                recordStore.setRecord(1, data, 0, data.length);
            }
            closeRecord();
        } catch (Exception err) {
            System.out.println("write_catch");
            err.printStackTrace();
        }
    }


}
