/*
 * Runs a J2ME game on its own thread: each frame, run() applies any pending state switch, calls
 * updateState to turn queued key and touch masks into actions for the current state, then repaints
 * and sleeps out the rest of a 60 ms frame. State switches only request a target through gotoState
 * or gotoSubState; run() applies them at the top of the next frame and keeps a stack of
 * "state|menuIndex" strings so goBack can return. The match is a 5x5 board of Sprites fed from
 * five candidate slots, and scoreBoard clears completed lines, crosses and blasts while raising
 * attackLevel, which the 1 key spends against the opponent Turret. Settings and per-mode progress
 * are packed into two byte blobs, a PurchaseTask is polled until its state reaches 2, and
 * RecordStore helpers read or write the two records; state 6 spreads resource loading over many
 * frames keyed on progress.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * 游戏画布
 * 负责游戏主循环、渲染、按键与触屏输入、棋盘计分、存档与音乐
 */
public final class GameCanvas extends Canvas implements Tables, Runnable {

    /**
     * Set by the constructor; exitGame calls destroyApp and notifyDestroyed on it after requesting
     * state 5.
     */
    public static Midlet midlet;                         // 主控制器引用
    /**
     * Read every frame by updateState and paint; run() keeps looping while it is not 5, so the
     * loop ends after the frame in which a switch to 5 is applied.
     */
    public static int state = -1;                        // 当前状态
    /**
     * Written by gotoState and gotoSubState and consumed at the top of the next frame in run(), so
     * the current frame's update and paint still see the old state.
     */
    private static int nextState = -1;                   // 下一个状态值，-1表示无切换
    /**
     * Target used by state 11 once saveProgress finishes; the value 4 is routed through loading
     * state 6 instead of being entered directly.
     */
    private static int pendingSubState = -1;             // 存档完成后要进入的状态
    /**
     * run() pushes the outgoing state on each forward switch and pops the top entry when the
     * switch came from goBack, so the depth follows how far the player has navigated.
     */
    private static Vector stateStack = new Vector();     // 状态栈，元素为 "状态|菜单索引"
    /**
     * Minimum frame period; run() sleeps only for what remains, so a frame that already took
     * longer than 60 ms starts the next one at once.
     */
    private static int frameDelayMs = 60;                // 帧延迟毫秒数（约16.6 FPS）
    /**
     * Reset to 0 on every state switch and wrapped to 0 at 1000 by updateState; states 0 and 1 use
     * it as a timeout and the deal animation steps on even values.
     */
    public static int tick;                              // 当前状态内的帧计数
    /**
     * Reset to 0 on each switch; in state 6 it becomes loadStep*5 plus 1..4 each frame, and its
     * window picks which loading chunk runs, reaching 100 when done.
     */
    public static int progress;                          // 加载进度
    private static long frameStartMs;                    // 帧开始时间戳（毫秒）
    /**
     * Row index into Turret.LEVEL_STATS, picks the campaign scene and opponent images as level+1,
     * and is stored as byte 1 of a progress slot.
     */
    public static int level = 0;                         // 当前关卡（0~4），也映射玩家形象索引
    /**
     * gotoState sets it to -1 and gotoSubState to the given value; state 6 reads it as the state
     * to enter after loading, state 11 as save/load/confirm mode.
     */
    public static int subState = -1;                     // 子状态
    /**
     * Zeroed on each switch and then overridden by restoredSub when returning, so each menu
     * remembers its selection across goBack.
     */
    public static int menuIndex = 0;                     // 菜单选择索引
    /**
     * Chosen in state 2 and toggled in state 13; playMusic returns at once while it is false.
     */
    public static boolean soundOn;                       // 音乐开关（true=打开）

    // 资源管理
    private static DataInputStream resourceStream;       // 资源文件输入流
    /**
     * Entry count from the a.bin header; sizes resources, resourceImages and spriteLayers and
     * bounds the loop in rebuildCache.
     */
    private static int resourceCount;                    // 资源数量
    private static Image[] resourceImages;               // 已加载的资源图片
    /**
     * Indexed the same as spriteLayers; every loader also sets the loaded FrameAnimation as
     * frameSet of the layer with the same index.
     */
    public static FrameAnimation[] resources;            // 已加载的动画资源

    // 字体
    private static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Assigned defaultFont in the static block; charWidth and the derived metrics below use it.
     */
    static Font currentFont;                             // 当前字体
    /**
     * Final, computed once in the static block from currentFont.
     */
    static final int lineHeight;                         // 当前字体的行高（加1像素间距）
    /**
     * Width of U+4E00 in currentFont, computed once in the static block.
     */
    static final int cjkCharWidth;                       // 汉字宽度

    /**
     * Bits 0x10, 2 gate the left soft-key touch area and 0x20, 0xc the right one in getTouchKey;
     * run() sets it back to -1, enabling all of them, on every state switch.
     */
    static int softKeyMask;                              // 软键触摸区域掩码，切换状态时置为 -1

    // 图像
    public static Image imgTitle;                        // 标题图
    public static Image imgLogoBg;                       // logo背景
    public static Image imgYes;                          // "是"按钮图像
    public static Image imgYes2;                         // "是"按钮选中态
    public static Image imgNo;                           // "否"按钮图像
    public static Image imgOk;                           // "确定"按钮图像
    public static Image imgExit;                         // "退出"按钮图像
    public static Image imgDyLogo;
    public static Image imgLogo2;
    public static Image imgLogo5;
    public static Image imgLogo51;
    public static Image imgLogo52;
    public static Image imgClipLine;                     // 剪切线图
    public static Image imgMGame;
    public static Image imgCm;
    public static Image imgWeite;
    public static Image imgLogoBg2;                      // 第二张logo背景
    public static Image imgDyLogo2;
    public static Image imgMenuBg;                       // 首页背景图
    /**
     * State 3 advances it each frame and moves to state 4 once it reports finished; freeAssets(4)
     * drops it.
     */
    public static FrameAnimator menuEffect;              // 首页背景中间的球转动画
    public static Image imgSceneLock;                    // 锁定场景图
    public static Image imgScene;                        // 当前场景图
    public static Image imgNums;                         // 数字图
    public static FrameAnimation numAnim;                // 数字动画（num）
    public static Image imgScore;                        // "分数"标签图
    public static Image[] imgSmallMaps;                  // 小地图图像数组
    public static Image[] imgPlayerSmall;                // 选关界面的玩家形象
    public static Image imgLevel;                        // "关卡"标签图
    public static Image imgLevel0;                       // "关卡"背景图
    public static Image imgDifficulty;                   // "难度"标签图
    /**
     * Restored from blob A; while positive, updateBoard creates cornerCard, and placing that card
     * on the board decrements it.
     */
    private static int cornerCount = 0;                  // 可用的类型7道具数
    private static Sprite cornerCard;                    // 角落（180,257）处的类型7道具
    /**
     * Incremented once per cross found by scoreBoard and decremented when the side card is dropped
     * onto the board; updateBoard spawns sideCard while it is positive.
     */
    public static int sideCount = 0;                     // 可用的类型0道具数
    /**
     * scoreBoard sets it to bonusDuration whenever a cross is cleared.
     */
    public static int bonusTimer = 0;                    // 十字消除后设置的计时
    /**
     * Counts kind-0 cards on the board; dropCard refuses the side card once it reaches fillLimit,
     * scoreBoard decrements it per removed kind-0 card and lockBoard recounts it.
     */
    private static int fillCount = 0;                    // 棋盘上类型0的数量
    private static Sprite sideCard;                      // 侧边（180,230）处的类型0道具
    private static int bonusDuration = 8;                // 十字消除后 bonusTimer 的取值
    /**
     * Raised by one per cleared row, column or diagonal up to 5; the attack code reads
     * LEVEL_STATS[attackLevel - 1] and resource 9 + attackLevel - 1, then sets it back to 0.
     */
    public static int attackLevel = 0;                   // 当前攻击等级（0~5）
    // 5x5 格子中心的屏幕坐标
    public static int[][] cellCoords = new int[25][2];
    // 棋盘与候选槽
    public static Sprite[] boardCards = new Sprite[25]; // 25个棋盘格子
    /**
     * Slot i starts at FrameAnimator.slotPositions[i] when dealt and rests at slotPositions[i +
     * 5]; boardCards uses index row*5+col, matching cellCoords.
     */
    public static Sprite[] slotCards = new Sprite[5];   // 5个候选槽
    /**
     * One SpriteFrames per a.bin entry, built in loadResources; layer 0 keeps the loading
     * animation while freeAssets(9) clears the rest.
     */
    public static SpriteFrames[] spriteLayers;           // 每个资源对应的图层
    // 玩家图像
    public static Image[] imgPlayer;                     // 己方形象
    /**
     * Three frames loaded per game from player<sceneId>_ or player<level+1>_ images, depending on
     * playMode.
     */
    public static Image[] imgOpponent;                   // 对手形象
    /**
     * FrameAnimators advanced inside paint in state 9; finished ones are removed, and tier 3 and
     * tier 1 effects decide win and loss when they finish.
     */
    public static Vector effectQueue = new Vector();     // 正在播放的特效
    /**
     * Created in loadImages on layer 0, the loading animation.
     */
    static FrameAnimator introEffect;                    // 载入画面动画
    static FrameAnimator cursorEffect;
    // 光标
    private static int cursorCol = -1;          // 当前光标位置
    /**
     * savedCol and savedMode are copied before a keyboard pick-up and restored when the following
     * drop fails.
     */
    private static int savedCol = 0;            // 拿起前的光标位置（放下失败时恢复）
    private static int cursorMode = 0;          // 光标模式：0-候选槽，1-棋盘，2-侧边，3-角落
    private static int savedMode = 0;           // 拿起前的光标模式
    /**
     * Screen position of the cursor; setSelection derives it from cursorMode and cursorCol, and
     * resetGameBoard moves it off screen.
     */
    public static int cursorX = -50;            // 光标 X 坐标
    public static int cursorY = -50;            // 光标 Y 坐标
    /**
     * Non-null while a card is held; dragSelected moves it to dragX, dragY each frame and dropCard
     * always sets it back to null.
     */
    public static Sprite dragCard;              // 当前拖拽的球
    public static Sprite swapCardA;
    public static Sprite swapCardB;
    /**
     * Set by dealCards; while true updateBoard only runs the deal animation and returns, and
     * pointerPressed does not pick up cards.
     */
    public static boolean dealing = false;      // 发球动画进行中
    // 战斗
    public static Turret player;                // 己方
    /**
     * player and opponent are created once by resetGameBoard at (35,270) and (210,66) and reset
     * afterwards; freeAssets(9) drops them except when loading into the game.
     */
    public static Turret opponent;              // 对手
    /**
     * Saved as an int in blob A; scoreBoard-independent checks read bit 2 in the result screen and
     * bit 4 in dropCard.
     */
    static int unlockMask = -1;                 // 功能解锁掩码
    /**
     * Saved as a byte in blob A and compared with fillCount before the side card may be dropped.
     */
    private static byte fillLimit = 3;          // 类型0道具在棋盘上的数量上限
    /**
     * While true, ScriptGuide drives the game in state 9, the left soft key does not open the menu
     * and attacks need guideType 6.
     */
    public static boolean autoMode = false;     // 引导模式
    /**
     * Selects the 100-byte progress slot at playMode*100; 1 enables score-mode scoring, level-ups
     * and the highscore table.
     */
    public static int playMode = -1;            // 游戏模式：0-闯关，1-积分
    // 分数与存档
    static int totalScore = 0;                  // 积分模式的分数
    /**
     * Picked by Util.randomInt(1, 5) in startNewGame and used in the scene and opponent image
     * names in score mode; saved as a byte in blob B.
     */
    private static int sceneId = 0;             // 积分模式的场景编号
    /**
     * Kept in descending order by the insertion in state 15 and saved as five ints in blob A.
     */
    static int[] highScores = new int[5];       // 最高分记录
    /**
     * Bit i set means level i can be played; starts with only level 0, and state 10 places the
     * cursor on the highest set bit.
     */
    static int unlockedLevels = 1;              // 已解锁关卡的位掩码
    /**
     * While true, paint draws the message box, keyboard board input is skipped and no card can be
     * picked up or attack fired.
     */
    static boolean paused = false;              // 是否显示提示框
    /**
     * Text passed to drawMessageBox while paused is true.
     */
    static String pendingText;                  // 提示框文字
    private long frameElapsed;                  // 本帧已用时间（ms）
    /**
     * Last Graphics passed to paint; saveProgress and loadProgress also draw their load screen
     * with it from updateState.
     */
    static Graphics graphicsCtx;

    /**
     * First score-mode threshold; each further level adds 90% of the previous step, so the
     * cumulative thresholds are 1000, 1900, 2710, 3439, 4095 (integer division).
     */
    private static int scoreBase = 1000;        // 升级分数基数
    /**
     * Recomputed from scoreBase and level by resetGameBoard and by the level-up check in
     * updateBoard.
     */
    private static int scoreThreshold;          // 下一级所需分数

    /**
     * Loading step counter; not reset on state switches, only when progress passes 100.
     */
    private static int loadStep = 0;            // 加载进度计数器
    /**
     * Filled once by loadStrings from s.bin.
     */
    static String[] stringTable;                // 字符串表

    // 输入。按键位：1-上 2-下 4-左 8-右 16-0键 32-1键 128-3键 2048-7键 8192-9键
    // 16384-*键 32768-#键 65536-左软键 131072-右软键 1048576-确定/5键
    private static int prevKeys;                // 上一帧的按键掩码
    /**
     * Edge-triggered: the bits present in the newest mask but absent from the one before, so
     * holding a key yields it on one frame only.
     */
    private static int keysNow;                 // 本帧新按下的按键
    /**
     * Set for one frame when the same new press repeats within 4 frames; cleared on the next frame
     * without a new press.
     */
    private static int keysRepeat;              // 短时间内重复按下的按键
    /**
     * The last new-press mask, cleared after a repeat is detected so a third press starts a new
     * pair.
     */
    private static int lastKeyHeld;
    /**
     * Frames since the last press that was not counted as a repeat.
     */
    private static int heldFrames;
    /**
     * Live mask updated by the key and pointer callbacks; each callback queues a copy of the whole
     * mask.
     */
    private static int keyBits;                 // 当前按键掩码
    /**
     * Ring buffer of mask snapshots; one slot always stays empty to tell full from empty, so at
     * most five events wait.
     */
    private static int[] keyQueue = new int[6]; // 按键事件队列
    private static int queueHead = 0;           // 入队指针
    private static int queueTail = 0;           // 出队指针

    /**
     * Mask produced by getTouchKey on press; pointerReleased clears exactly this bit from keyBits.
     */
    private static int pointerKey;              // 触屏按下时得到的按键
    /**
     * Press position; getTouchKey hit-tests rectangles against pointerX, pointerY and compares
     * them with dragX, dragY to detect swipes.
     */
    private static int pointerX;                // 触屏按下点 X 坐标
    private static int pointerY;                // 触屏按下点 Y 坐标
    /**
     * Latest touch position; cards are picked up and dropped at this point, and setSelection also
     * moves it to the keyboard cursor.
     */
    private static int dragX;                   // 当前触摸点 X 坐标
    private static int dragY;                   // 当前触摸点 Y 坐标

    /**
     * Set to 1 on press and counted up each frame while held; a drag or release resets it, so
     * state 10 treats more than 5 frames without dragging as a long press.
     */
    private static int pointerHeld;             // 触摸保持帧数（0=未触摸）
    /**
     * Set by goBack; tells run() to pop the stack instead of pushing, then cleared by run().
     */
    private static int restoredState = -1;      // 返回时恢复的状态
    /**
     * Menu index to restore after goBack; 0 means keep the default that run() chose.
     */
    private static int restoredSub = 0;         // 返回时恢复的菜单索引

    /**
     * Deal animation step 0..5; restoreSlot sets it to 5 because restored slot cards are already
     * in their final positions.
     */
    private static int dealIndex = 0;           // 发球动画步数
    private static int extraCount = 0;

    /**
     * Mode values for dealCards; any mode matching neither, such as 0, draws a random kind per
     * slot.
     */
    private static int dealInOrder = 1;         // 发球方式：按顺序
    private static int dealSameKind = 2;        // 发球方式：同一随机类型

    /**
     * Soft-key touch areas are softKeyWidth x softKeyHeight rectangles in the bottom corners, from
     * y = softKeyTop to 320.
     */
    private static int softKeyWidth = 40;       // 软键触摸区宽度
    private static int softKeyHeight = 25;      // 软键触摸区高度
    private static int softKeyTop = 320 - softKeyHeight;  // 软键触摸区的上边
    private static int touchLeft = 0;
    private static int rightSoftKeyX = 240 - softKeyWidth; // 右软键触摸区的 x 坐标

    /**
     * Holds the centre card and its upper, left, lower and right neighbours during the cross test.
     */
    private static Sprite[] comboScratch = new Sprite[5];   // 十字检测用的临时数组
    private static RecordStore recordStore;                 // RMS 存储对象

    /**
     * Blob A layout: int unlockMask, byte fillLimit, byte cornerCount, then five int highscores,
     * 26 bytes in all.
     */
    private static byte[] saveBlobA = new byte[100];        // 记录1：基本数据
    /**
     * Blob B layout: int totalScore, short unlockedLevels, byte sceneId, then mode 0's 100-byte
     * slot followed by mode 1's.
     */
    private static byte[] saveBlobB = new byte[1024];       // 记录2：游戏进度
    /**
     * Shared by the main menu, save, load, prompt and more-games states; callers poll its state
     * field, and reaching 2 lets them continue and clear it.
     */
    public static PurchaseTask loadTask;                    // 后台任务
    /**
     * Slot layout from offset playMode*100: flag, level, sideCount, fillCount, attackLevel,
     * opponent health high and low byte, cooldown high and low byte, 5 slot kinds, 25 board kinds,
     * with -1 for an empty place; 39 bytes are used.
     */
    private static byte[] saveSlots = new byte[200];        // 两种模式的进度（各100字节）
    /**
     * Written for the current mode before being placed in blob B; bytes past the first 39 keep
     * whatever they held.
     */
    private static byte[] saveBuffer = new byte[100];       // 写进度时的临时缓冲
    /**
     * Number of records found or present when the store was last opened; 2 marks a full save and
     * enables main menu item 1.
     */
    private static int recordCount = 0;

    // 音乐
    private static Player currentMusic;
    /**
     * Four MIDI players prepared in loadImages; 1 and 2 loop without end, 0 and 3 play once.
     */
    private static Player[] musicPlayers = new Player[4];
    /**
     * Time playMusic last started a track.
     */
    private static long musicStartMs;                       // 音乐开始时间
    /**
     * Track to resume in showNotify; -1 means none, and stopAllMusic sets it to its argument.
     */
    private static int musicIndex = -1;

    /**
     * Loads startup images, computes the board cell centres, prepares the four music players,
     * reads the string table and animation index, loads the loading animation into slot 0, and
     * finally sets state 1 directly, which pushes nothing on the stack.
     */
    public static void loadImages() {
        int y;
        int x;
        int i;
        imgTitle = Util.loadImage("/title.png");
        imgClipLine = Util.loadImage("/clipLine.png");
        imgYes = Util.loadImage("/yes.png");
        imgNo = Util.loadImage("/no.png");
        imgCm = Util.loadImage("/cm.png");
        imgLogo5 = Util.loadImage("/logo5.png");
        imgLogo51 = Util.loadImage("/logo51.png");
        imgLogo52 = Util.loadImage("/logo52.png");
        imgLogoBg = Util.loadImage("/logo_bg1.png");
        imgMGame = Util.loadImage("/MGame.png");
        imgLogo2 = Util.loadImage("/logo2.png");
        imgWeite = Util.loadImage("/weite.png");
        imgDyLogo = Util.loadImage("/dyLogo.png");
        imgDyLogo2 = Util.loadImage("/dyLogo2.png");
        //计算格子位置
        x = 33;
        y = 140;
        // Cells form a diamond: each row starts 21 px right and down from the last, and each
        // column step goes 21 px right and up. Cell 0 is (33,140), cell 4 is (117,56), cell 12 is
        // (117,140), cell 24 is (201,140).
        for (i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                cellCoords[i * 5 + j][0] = x + j * 21;
                cellCoords[i * 5 + j][1] = y - j * 21;
            }
            x += 21;
            y += 21;
        }
        try {
            InputStream is = null;
            // Each player is realized and prefetched up front so later start() calls do not wait
            // for loading.
            for (i = 0; i < musicPlayers.length; i++) {
                is = "".getClass().getResourceAsStream("/m_0" + i + ".mid");
                musicPlayers[i] = Manager.createPlayer(is, "audio/midi");
                musicPlayers[i].realize();
                // Menu track 1 and game track 2 loop indefinitely; tracks 0 and 3 play once.
                if (i == 1 || i == 2) {
                    musicPlayers[i].setLoopCount(-1);
                } else {
                    musicPlayers[i].setLoopCount(1);
                }
                musicPlayers[i].prefetch();
            }
            is.close();
            System.gc();
        } catch (Exception ex) {
            DebugTrace.logException(ex);
        }
        // Strings must be read before anything draws text, and loadResources must run before
        // resources and spriteLayers can be indexed below.
        try {
            loadStrings();//读字符串
            loadResources();//读帧动画
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //加载载入画面
        resources[0] = new FrameAnimation(new DataInputStream("".getClass().getResourceAsStream("/load")));
        // Entry 0 holds the loading animation; freeAssets(9) skips index 0, so it survives every
        // asset purge.
        spriteLayers[0].frameSet = resources[0];
        // Registers every loaded animation with image cache 0 and rebuilds it.
        rebuildCache(100);
        introEffect = new FrameAnimator(0, 0, -1, 0);

        state = 1;
    }

    /**
     * Switches to full screen and starts the thread that runs run(); while state is still -1,
     * updateState and paint fall through to their default branches.
     */
    public GameCanvas(Midlet mid) {
        super();
        midlet = mid;//主控制器
        setFullScreenMode(true);//全屏

        (new Thread(this)).start();//游戏线程主循环
    }

    /**
     * 开始新游戏
     */
    private static void startNewGame() {
        // resetGameBoard creates the turrets on first use, so opponent is non-null for the stat
        // assignments below.
        resetGameBoard();
        sceneId = Util.randomInt(1, 5);  //场景图选一张
        // LEVEL_STATS columns 0, 1 and 2 give the opponent's health, attack and cooldown for the
        // chosen level.
        opponent.health = Turret.LEVEL_STATS[level][0];
        opponent.attack = Turret.LEVEL_STATS[level][1];
        opponent.cooldown = Turret.LEVEL_STATS[level][2];
        // The maxima are captured here so score-mode attacks can clamp cooldown and health bars
        // have a reference.
        opponent.maxHealth = opponent.health;
        opponent.maxCooldown = opponent.cooldown;
        opponent.setState(0);
        totalScore = 0;
        attackLevel = 0;
        // Clearing the flag bytes makes restoreSlot deal a fresh hand for either mode instead of
        // rebuilding an old board.
        saveSlots[0] = 0;   //两种模式的进度标记清零
        saveSlots[100] = 0;
    }

    // ===== 主游戏循环 ==========================================================
    public final void run() {
        // One iteration per frame; the loop ends after the frame in which a switch to state 5 is
        // applied.
        while (state != 5) {
            frameStartMs = System.currentTimeMillis();
            if (nextState != -1) {
                // A forward switch pushes the outgoing "state|menuIndex"; a switch started by
                // goBack pops the entry goBack just read, so returning never grows the stack.
                if (restoredState == -1) {
                    stateStack.addElement("" + state + "|" + menuIndex);
                } else {
                    stateStack.removeElementAt(stateStack.size() - 1);
                }

                state = nextState;
                nextState = -1;
                // Default selection for the new state; restoredSub may override it a few lines
                // below.
                menuIndex = 0;
                if (state == 4) {//主菜单
                    // With two records a fresh arrival at the main menu preselects item 1; when
                    // returning by goBack restoredState equals 4 and the saved index is used
                    // instead.
                    if (restoredState != 4 && recordCount == 2) {
                        menuIndex = 1;	// 有存档时默认选第二项
                    }
                    if (!soundOn) {
                        stopAllMusic(-1);
                    } else {
                        // The menu track is only stopped and restarted when another track is
                        // current, so returning to the menu does not restart music already
                        // playing.
                        if (currentMusic != musicPlayers[1]) {
                            stopMusic(-1);
                        }
                        playMusic(1);
                    }
                }
                // The in-game menu silences all music; hideNotify also routes here from the game.
                if (state == 12) {
                    stopAllMusic(-1);
                }
                // A non-zero restoredSub replaces the default chosen above, then is cleared so
                // later switches are unaffected.
                if (restoredSub != 0) {//恢复之前的菜单选择
                    menuIndex = restoredSub;
                    restoredSub = 0;
                }
                // The logo state restarts track 0 from whatever was playing.
                if (state == 0) {
                    stopMusic(-1);
                    playMusic(0);
                }
                if (state == 9) {//游戏场景
                    if (!soundOn) {
                        stopAllMusic(-1);
                    } else {
                        if (currentMusic != musicPlayers[2]) {
                            stopMusic(-1);
                        }
                        playMusic(2);
                    }
                }

                if (state == 8) {//模式选择
                    playMode = 0;
                    autoMode = false;
                    stopAllMusic(-1);
                }

                if (state == 15) {//结算
                    effectQueue.removeAllElements();
                }
                // Leaves level at the highest unlocked bit among 0..4; for example unlockedLevels
                // 0b1011 gives level 3.
                if (state == 10) {//选关，默认选最高已解锁关卡
                    stopAllMusic(-1);
                    for (int i = 0; i < 5; i++) {
                        if ((unlockedLevels & 1 << i) != 0)
                            level = i;
                    }
                }
                // State 18 is entered with subState set by gotoSubState; the prompt text is
                // selected from it before the first frame.
                if (state == 18) {
                    PurchaseTask.selectPrompt(subState);
                }
                // Shared scroll and animation counters in MenuRenderer start from zero in every
                // state.
                MenuRenderer.scrollOffset = 0;
                MenuRenderer.scrollPos = 0;
                MenuRenderer.growStep = 0;
                // -1 re-enables every soft-key touch area for the new state.
                softKeyMask = -1;
                progress = 0;
                tick = 0;
                // Cleared so the next switch counts as a forward switch and pushes.
                restoredState = -1;
            }
            // Update runs before paint, and serviceRepaints blocks until paint has finished, so
            // each frame draws the state just computed.
            updateState();//输入/游戏计算
            repaint();
            serviceRepaints();

            // 帧率控制
            frameElapsed = System.currentTimeMillis() - frameStartMs;
            // For example a frame that took 25 ms sleeps 35 ms; one that took 70 ms does not
            // sleep.
            if (frameElapsed < frameDelayMs) {
                try {
                    Thread.sleep(frameDelayMs - frameElapsed);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    // ===== 游戏状态更新（处理输入）==============================================
    private static void updateState() {
        // Derives this frame's new presses and repeats, then runs the logic of the current state;
        // any exception is logged and the frame continues, and tick advances afterwards.
        try {
            // With an empty queue the live mask is diffed against the previous one; otherwise one
            // queued snapshot is consumed per frame, so a press and release within one frame still
            // appear on separate frames.
            if (queueHead == queueTail) {
                // keysNow keeps bits present now but not last frame: previous 0b0101 and current
                // 0b0111 give 0b0010; prevKeys is updated in the same expression.
                keysNow = (~prevKeys) & (prevKeys = keyBits);
            } else {
                keysNow = keyQueue[queueTail];
                queueTail = (queueTail + 1) % keyQueue.length;
                keysNow = (~prevKeys) & (prevKeys = keysNow);
            }
            // Counted every frame; heldFrames < 4 below limits what counts as a quick repeat.
            heldFrames++;
            if (pointerHeld != 0) {
                pointerHeld++;
            }
            if (keysNow != 0) {
                // A second identical press within 4 frames sets keysRepeat; clearing lastKeyHeld
                // makes a third press start a new pair instead of repeating again.
                if (lastKeyHeld != 0 && heldFrames < 4 && lastKeyHeld == keysNow) {
                    keysRepeat = keysNow;
                    lastKeyHeld = 0;//标记已经重复过了
                } else {
                    heldFrames = 0;
                    keysRepeat = 0;
                    lastKeyHeld = keysNow;
                }
            } else if (keysRepeat != 0) {
                // keysRepeat lasts only until the first frame with no new press.
                keysRepeat = 0;
            }
            switch (state) {
                case 0:
                    // After more than 100 frames, at least 6 s at 60 ms per frame, the logo moves
                    // to loading with the main menu as target.
                    if (tick > 100) {
                        gotoSubState(6, 4);
                    }
                    break;

                case 1:
                    // The title stays at least 20 frames before the sound question.
                    if (tick >= 20) {
                        gotoState(2);//声音设置
                    }
                    break;

                case 2:
                    // The left soft key turns music on and the right one off; both then match the
                    // combined mask below and move on to the logo.
                    if (isPressed(65536)) {
                        soundOn = true;
                    } else if (isPressed(131072)) {
                        soundOn = false;
                    }
                    if (isPressed(65536 | 131072)) {
                        gotoState(0);
                    }
                    break;

                case 3:
                    // The intro animation is stepped here until it finishes, then the main menu
                    // follows.
                    if (menuEffect.finished) {
                        gotoState(4);
                    } else {
                        menuEffect.advance();
                    }
                    break;

                case 4:
                    //主菜单背景动画
                    if (MenuRenderer.arrowReturning) {
                        MenuRenderer.scrollOffset--;
                    } else {
                        MenuRenderer.scrollOffset++;
                    }
                    // scrollOffset climbs until it passes 3, then falls until it goes below 0, so
                    // the arrow bounces between -1 and 4.
                    if (MenuRenderer.scrollOffset > 3) {
                        MenuRenderer.arrowReturning = true;
                    } else if (MenuRenderer.scrollOffset < 0) {
                        MenuRenderer.arrowReturning = false;
                    }
                    // Key bit 4 moves the selection back and bit 8 forward, each with wrap-around.
                    if (isPressed(4)) {
                        menuIndex--;
                        // Without a full save item 1 is skipped: from item 2 a back press lands on
                        // 1 and then moves on to 0.
                        if (menuIndex == 1 && recordCount != 2) { // 没有存档时跳过第二项
                            menuIndex--;
                        }
                        if (menuIndex < 0) {
                            menuIndex = Tables.mainMenuItems.length - 1;
                        }
                    } else if (isPressed(8)) {
                        menuIndex++;
                        if (menuIndex == 1 && recordCount != 2) { // 没有存档时跳过第二项
                            menuIndex++;
                        }
                        if (menuIndex > Tables.mainMenuItems.length - 1) {
                            menuIndex = 0;
                        }
                    } else if (isPressed(1048576 | 65536)) {
                        // Item 0 resets the board, writes the cleared progress to the records and
                        // shows the tutorial prompt; the other items open their screens or
                        // dialogs.
                        if (menuIndex == 0) {
                            startNewGame();
                            saveToRecord();
                            gotoState(14);
                        } else if (menuIndex == 1) {
                            gotoState(8);
                        } else if (menuIndex == 3) {
                            gotoState(13);
                        } else if (menuIndex == 6) {
                            gotoState(16);
                        } else if (menuIndex == 4) {
                            gotoState(22);
                        } else if (menuIndex == 5) {
                            gotoState(19);
                        } else if (menuIndex == 2) {
                            // The first press starts PurchaseTask 3 with music stopped; a later
                            // press after the task reached state 2 exits the game.
                            if (loadTask == null) {
                                stopAllMusic(-1);
                                loadTask = new PurchaseTask(3);
                                loadTask.start();
                            } else if (loadTask.state == 2) {
                                loadTask = null;
                                exitGame();
                            }
                        } else if (menuIndex == 7) {
                            gotoSubState(21, 17);
                        }
                    }
                    break;

                case 6:
                    // 分段加载资源
                    if (tick == 0) {
                        // A random tip index is chosen once, on the first frame of each loading
                        // run.
                        MenuRenderer.tipIndex = Util.randomInt(96, 104);
                    }

                    // sub is the state to enter once loading reaches 100, and selects which asset
                    // group loads.
                    int sub = subState;
                    // Leaving this block with break skips the progress update, so the same chunk
                    // runs again next frame.
                    loading: {
                        try {
                            // progress = loadStep*5 + 1..4 always lands in exactly one 5-wide
                            // window, so each chunk below runs once: loadStep 3 gives 16..19,
                            // running the 15..20 chunk.
                            if (sub == 4) {
                                // The very first frame has progress 0, so reading the save comes
                                // first and holds loading until loadProgress reports completion.
                                if (progress <= 5) {
                                    // 读存档，未完成时本帧不推进进度
                                    if (!loadProgress(-1) || loadTask != null && loadTask.state == 3) {
                                        break loading;
                                    }
                                } else if (progress > 5 && progress <= 10) {
                                    // Startup images and in-game assets are dropped before the
                                    // menu assets load.
                                    freeAssets(1);
                                    freeAssets(9);
                                } else if (progress > 15 && progress <= 20) {
                                    //界面与文字帧动画
                                    if (resources[17] == null) {
                                        // Checked for null because the widget and text animations
                                        // may still be loaded from an earlier menu or game.
                                        resources[17] = new FrameAnimation(new DataInputStream("".getClass().getResourceAsStream("/widget")));
                                        spriteLayers[17].frameSet = resources[17];
                                    }
                                    if (resources[18] == null) {
                                        resources[18] = new FrameAnimation(new DataInputStream("".getClass().getResourceAsStream("/text")));
                                        spriteLayers[18].frameSet = resources[18];
                                    }
                                } else if (progress > 25 && progress <= 30) {
                                    //首页球转动画
                                    if (imgMenuBg == null) {
                                        // The menu background is kept across visits, while the
                                        // spinning-ball animation below is reloaded each time.
                                        imgMenuBg = Util.loadImage("/menu_bg.png");
                                    }
                                    resources[19] = new FrameAnimation(new DataInputStream("".getClass().getResourceAsStream("/all_ball")));
                                    spriteLayers[19].frameSet = resources[19];
                                    // Positioned at (120,160); state 3 plays it before the main
                                    // menu appears.
                                    menuEffect = new FrameAnimator(120, 160, -1, 19);
                                } else if (progress > 35 && progress <= 40) {
                                    imgYes = Util.loadImage("/yes.png");
                                    imgYes2 = Util.loadImage("/yes2.png");
                                    imgNo = Util.loadImage("/no.png");
                                    imgOk = Util.loadImage("/ok.png");
                                    imgExit = Util.loadImage("/exit.png");
                                    imgLogoBg2 = Util.loadImage("/logo_bg2.png");
                                }
                            } else if (sub == 9) {
                                if (progress <= 5) {
                                    // Frees startup, menu, level-select and previous-game assets;
                                    // freeAssets(9) keeps the turrets because subState is 9 here.
                                    freeAssets(1);
                                    freeAssets(4);
                                    freeAssets(10);
                                    freeAssets(9);
                                }
                                if (progress > 10 && progress <= 15) {
                                    if (resources[17] == null) {
                                        resources[17] = new FrameAnimation(new DataInputStream("".getClass().getResourceAsStream("/widget")));
                                        spriteLayers[17].frameSet = resources[17];
                                    }
                                    if (resources[18] == null) {
                                        resources[18] = new FrameAnimation(new DataInputStream("".getClass().getResourceAsStream("/text")));
                                        spriteLayers[18].frameSet = resources[18];
                                    }
                                    // Score label and digit images are loaded only if missing.
                                    if (imgScore == null) imgScore = Util.loadImage("/score.png");
                                    if (imgNums == null) imgNums = Util.loadImage("/nums.png");
                                } else if (progress > 15 && progress <= 20) {
                                    //消除动画
                                    if (resources[2] == null) {
                                        // The seven clear animations occupy resources 2..8;
                                        // scoreBoard uses 2 for diagonals, 3 for rows and columns,
                                        // 4..8 for crosses.
                                        resources[2] = new FrameAnimation(new DataInputStream("".getClass().getResourceAsStream("/remove_heng")));
                                        spriteLayers[2].frameSet = resources[2];
                                    }
                                    if (resources[3] == null) {
                                        resources[3] = new FrameAnimation(new DataInputStream("".getClass().getResourceAsStream("/remove_xie")));
                                        spriteLayers[3].frameSet = resources[3];
                                    }
                                    if (resources[4] == null) {
                                        resources[4] = new FrameAnimation(new DataInputStream("".getClass().getResourceAsStream("/remove_feng")));
                                        spriteLayers[4].frameSet = resources[4];
                                    }
                                    if (resources[5] == null) {
                                        resources[5] = new FrameAnimation(new DataInputStream("".getClass().getResourceAsStream("/remove_huo")));
                                        spriteLayers[5].frameSet = resources[5];
                                    }
                                    if (resources[6] == null) {
                                        resources[6] = new FrameAnimation(new DataInputStream("".getClass().getResourceAsStream("/remove_lei")));
                                        spriteLayers[6].frameSet = resources[6];
                                    }
                                    if (resources[7] == null) {
                                        resources[7] = new FrameAnimation(new DataInputStream("".getClass().getResourceAsStream("/remove_shui")));
                                        spriteLayers[7].frameSet = resources[7];
                                    }
                                    if (resources[8] == null) {
                                        resources[8] = new FrameAnimation(new DataInputStream("".getClass().getResourceAsStream("/remove_tu")));
                                        spriteLayers[8].frameSet = resources[8];
                                    }
                                } else if (progress > 25 && progress <= 30) {
                                    //角色形象图像
                                    if (imgPlayer == null) {
                                        // Player images are loaded once and kept; scene and
                                        // opponent images are reloaded for every game.
                                        imgPlayer = new Image[3];
                                        for (int i = 0; i < 3; i++)
                                            imgPlayer[i] = Util.loadImage("/player0_" + i + ".png");
                                    }
                                    imgOpponent = new Image[3];
                                    // Score mode draws scene and opponent from sceneId, the
                                    // campaign from level+1.
                                    if (playMode == 1) {
                                        imgScene = Util.loadImage("/scene_" + sceneId + ".png");
                                        for (int i = 0; i < 3; i++)
                                            imgOpponent[i] = Util.loadImage("/player" + sceneId + "_" + i + ".png");
                                    } else {
                                        imgScene = Util.loadImage("/scene_" + (level + 1) + ".png");
                                        for (int i = 0; i < 3; i++)
                                            imgOpponent[i] = Util.loadImage("/player" + (level + 1) + "_" + i + ".png");
                                    }
                                } else if (progress > 35 && progress <= 40) {
                                    resources[15] = new FrameAnimation(new DataInputStream("".getClass().getResourceAsStream("/enemySkillEffect")));
                                    spriteLayers[15].frameSet = resources[15];
                                    resources[1] = new FrameAnimation(new DataInputStream("".getClass().getResourceAsStream("/SoulBall")));
                                    spriteLayers[1].frameSet = resources[1];
                                    // The digit animation uses image cache 5, which is then
                                    // initialised; freeAssets clears caches 0, 5 and 3.
                                    numAnim = new FrameAnimation(new DataInputStream("".getClass().getResourceAsStream("/num")));
                                    numAnim.useCache(5);
                                    FrameAnimation.initCache(5, 50);
                                } else if (progress > 55 && progress <= 60) {
                                    // The cursor animation uses resource 17 loaded in an earlier
                                    // chunk, at the current cursor position.
                                    cursorEffect = new FrameAnimator(cursorX, cursorY, -1, 17);
                                    resources[16] = new FrameAnimation(new DataInputStream("".getClass().getResourceAsStream("/addhp")));
                                    spriteLayers[16].frameSet = resources[16];
                                } else if (progress > 75 && progress <= 80) {
                                    //攻击效果
                                    if (resources[9] == null) {
                                        // Attack animations fill resources 9..13, one per
                                        // attackLevel 1..5.
                                        resources[9] = new FrameAnimation(new DataInputStream("".getClass().getResourceAsStream("/attack_feng")));
                                        spriteLayers[9].frameSet = resources[9];
                                    }
                                    if (resources[10] == null) {
                                        resources[10] = new FrameAnimation(new DataInputStream("".getClass().getResourceAsStream("/attack_huo")));
                                        spriteLayers[10].frameSet = resources[10];
                                    }
                                    if (resources[11] == null) {
                                        resources[11] = new FrameAnimation(new DataInputStream("".getClass().getResourceAsStream("/attack_lei")));
                                        spriteLayers[11].frameSet = resources[11];
                                    }
                                    if (resources[12] == null) {
                                        resources[12] = new FrameAnimation(new DataInputStream("".getClass().getResourceAsStream("/attack_shui")));
                                        spriteLayers[12].frameSet = resources[12];
                                    }
                                    if (resources[13] == null) {
                                        resources[13] = new FrameAnimation(new DataInputStream("".getClass().getResourceAsStream("/attack_tu")));
                                        spriteLayers[13].frameSet = resources[13];
                                    }
                                }
                            } else if (sub == 10) {
                                // Level select frees startup, menu and in-game assets before
                                // loading its own images.
                                if (progress <= 5) {
                                    freeAssets(1);
                                    freeAssets(4);
                                    freeAssets(9);
                                } else if (progress > 35 && progress <= 40) {
                                    if (resources[17] == null) {
                                        resources[17] = new FrameAnimation(new DataInputStream("".getClass().getResourceAsStream("/widget")));
                                        spriteLayers[17].frameSet = resources[17];
                                    }
                                    if (resources[18] == null) {
                                        resources[18] = new FrameAnimation(new DataInputStream("".getClass().getResourceAsStream("/text")));
                                        spriteLayers[18].frameSet = resources[18];
                                    }
                                } else if (progress > 55 && progress <= 60) {
                                    //选关界面图像
                                    imgSceneLock = Util.loadImage("/sceneLock.png");
                                    // Small player portraits come from frame 0 of each opponent's
                                    // image set, one per level.
                                    imgPlayerSmall = new Image[5];
                                    for (int i = 0; i < 5; i++)
                                        imgPlayerSmall[i] = Util.loadImage("/player" + (i + 1) + "_0.png");
                                    imgLevel = Util.loadImage("/level.png");
                                    imgLevel0 = Util.loadImage("/level0.png");
                                    imgDifficulty = Util.loadImage("/difficulty.png");
                                    imgSmallMaps = new Image[10];
                                    // Two small maps per level, stored at 2i and 2i+1.
                                    for (int i = 0; i < 5; i++) {
                                        imgSmallMaps[i << 1] = Util.loadImage("/smallMap_" + (i + 1) + "1.png");
                                        imgSmallMaps[(i << 1) + 1] = Util.loadImage("/smallMap_" + (i + 1) + "2.png");
                                    }
                                }
                            }

                            // The last chunk registers everything now loaded with cache 0 and
                            // rebuilds it.
                            if (progress > 95 && progress <= 100)
                                rebuildCache(100);
                        } catch (Exception ex) {
                            // A failing chunk is logged and progress still advances, so loading
                            // cannot stall on one bad resource.
                            DebugTrace.logException(ex);
                        }

                        // 更新进度
                        loadStep++;
                        // For example loadStep 7 gives progress 36..39; at step 20 the value
                        // exceeds 100 and is clamped, and loadStep restarts at 0.
                        progress = loadStep * 5 + Util.randomInt(1, 4);
                        if (progress > 100) {
                            loadStep = 0;
                            progress = 100;
                        }
                    }
                    // gotoState takes subState as its argument before it sets subState to -1.
                    if (progress == 100)
                        gotoState(subState);
                    break;

                case 8:
                    //游戏模式选择
                    if (isPressed(65)) {
                        // getTouchKey returns these same masks, 65 and 4098, for taps on the mode
                        // rows, so touch and keys share this wrap-around code.
                        playMode--;
                        if (playMode < 0) {
                            playMode = 1;
                        }
                    } else if (isPressed(4098)) {
                        playMode++;
                        if (playMode > 1) {
                            playMode = 0;
                        }
                    } else if (isPressed(1048576 | 65536)) {
                        // The board is reset first; with a full save restoreSlot rebuilds the
                        // chosen mode's slot, otherwise a fresh hand is dealt.
                        resetGameBoard();
                        if (recordCount == 2) {//有存档
                            restoreSlot();
                        } else {
                            dealCards(0);
                        }
                        // Score mode goes straight into the game, the campaign to level select,
                        // both through loading.
                        if (playMode == 1) {
                            gotoSubState(6, 9);
                        } else {
                            gotoSubState(6, 10);
                        }
                    } else if (isPressed(131072) && peekPreviousState() != 9) {
                        // Backing out is refused when the previous state is the game itself.
                        goBack();
                    }
                    break;

                case 9:
                    //游戏进行
                    if (autoMode) {
                        // The guide fetches the next script only when none is active, then runs
                        // the active one every frame.
                        if (ScriptGuide.activeScript == null) {
                            ScriptGuide.processQueue();
                        }
                        if (ScriptGuide.activeScript != null) {
                            ScriptGuide.executeScript();
                        }
                        // Key 9 ends the guide and returns to mode selection.
                        if (isPressed(8192)) {
                            ScriptGuide.clearDialog();
                            gotoState(8);
                        }
                    }
                    // In normal play the left soft key opens the in-game menu.
                    if (isPressed(65536) && !autoMode) {
                        gotoState(12);//游戏菜单
                    }
                    // Runs every frame of play, whether or not a key was pressed.
                    updateBoard();   //每帧更新
                    break;

                case 10:
                    //关卡选择界面
                    if (subState == 0) {
                        // Entering level select with subState 0 redirects to the prompt in state
                        // 18 instead.
                        gotoSubState(18, 0);
                    } else {
                        if (MenuRenderer.arrowReturning) {
                            MenuRenderer.sideOffset--;
                        } else {
                            MenuRenderer.sideOffset++;
                        }
                        // sideOffset bounces like the main-menu arrow, using the same
                        // arrowReturning flag.
                        if (MenuRenderer.sideOffset > 3) {
                            MenuRenderer.arrowReturning = true;
                        } else if (MenuRenderer.sideOffset < 0) {
                            MenuRenderer.arrowReturning = false;
                        }
                        // A press only starts a slide when none is in progress; offset -20 slides
                        // toward the next level and +20 toward the previous one.
                        if (isPressed(8)) {
                            if (MenuRenderer.scrollOffset == 0)
                                MenuRenderer.scrollOffset = -20;
                        } else if (isPressed(4)) {
                            if (MenuRenderer.scrollOffset == 0)
                                MenuRenderer.scrollOffset = 20;
                        } else if (isPressed(1048576 | 65536) || (isHeld(16) && pointerHeld > 5)) {
                            // Confirm, or holding the big-map tap (bit 16) for more than 5 frames,
                            // starts the game only for an unlocked level.
                            if ((unlockedLevels & (1 << level)) != 0) {//该关卡已解锁
                                resetGameBoard();
                                dealCards(0);
                                gotoSubState(6, 9);
                            }
                        } else if (isPressed(131072)) {
                            // The right soft key opens the in-game menu, where item 2 is hidden
                            // because the previous state is 10.
                            gotoState(12);
                        }
                        // A started slide grows by 20 per frame in its direction until it covers
                        // one map width plus gap.
                        if (MenuRenderer.scrollOffset < 0) {
                            MenuRenderer.scrollOffset -= 20;
                        } else if (MenuRenderer.scrollOffset > 0) {
                            MenuRenderer.scrollOffset += 20;
                        }
                        // Once a full step is covered, level changes by one with wrap between 0
                        // and 4 and the slide resets.
                        if (Math.abs(MenuRenderer.scrollOffset) >= (MenuRenderer.smallMapWidth + MenuRenderer.mapGap)) {
                            if (MenuRenderer.scrollOffset > 0) {
                                level--;
                                if (level < 0) {
                                    level = 4;
                                }
                            } else {
                                level++;
                                if (level > 4) {
                                    level = 0;
                                }
                            }
                            MenuRenderer.scrollOffset = 0;
                        }
                    }
                    break;

                case 11:
                    // 存档/读档
                    if (subState == 1) {
                        // subState 1 polls saveProgress each frame; when done it enters
                        // pendingSubState, going through loading for the main menu.
                        if (saveProgress(-1)) {
                            if (pendingSubState == 4) {
                                gotoSubState(6, pendingSubState);
                            } else {
                                gotoState(pendingSubState);
                            }
                        }
                    } else if (subState == 2) {
                        // subState 2 only polls loadProgress; no switch happens here.
                        loadProgress(-1);
                    } else {
                        // In the confirm mode, accepting starts saving on the next frame and the
                        // right soft key goes to the main menu without saving.
                        if (isPressed(1048576 | 65536)) {
                            subState = 1;
                        } else if (isPressed(131072)) {
                            gotoSubState(6, 4);
                        }
                    }
                    break;

                case 12:
                    //游戏内菜单，积分模式或从选关进入时跳过第三项
                    if (isPressed(65)) {
                        // Item 2 is skipped in score mode and when the menu was opened from level
                        // select: from item 3, up lands on 2 and then 1.
                        menuIndex--;
                        if (playMode == 1) {
                            if (menuIndex == 2)
                                menuIndex--;
                        } else if (peekPreviousState() == 10 && menuIndex == 2) {
                            menuIndex--;
                        }
                        if (menuIndex < 0) {
                            menuIndex = Tables.gameMenuItems.length - 1;
                        }
                    } else if (isPressed(4098)) {
                        menuIndex++;
                        if (playMode == 1) {
                            if (menuIndex == 2)
                                menuIndex++;
                        } else if (peekPreviousState() == 10 && menuIndex == 2) {
                            menuIndex++;
                        }
                        if (menuIndex > Tables.gameMenuItems.length - 1) {
                            menuIndex = 0;
                        }
                    } else if (isPressed(1048576 | 65536)) {
                        // 0 resumes, 1 opens sound settings, 2 asks before level select, 3 opens
                        // help, 4 asks before leaving to the main menu.
                        if (menuIndex == 0) {
                            goBack();
                        } else if (menuIndex == 1) {
                            gotoState(13);
                        } else if (menuIndex == 2) {
                            gotoSubState(21, 10);
                        } else if (menuIndex == 3) {
                            gotoState(22);
                        } else if (menuIndex == 4) {
                            gotoSubState(21, 4);
                        }
                    } else if (isPressed(131072)) {
                        goBack();
                    }
                    break;

                case 13:
                    //音乐开关
                    if (isPressed(1048576 | 65536)) {
                        // Only the flag flips here; music follows it when run() next enters the
                        // menu or game.
                        soundOn = !soundOn;
                    } else if (isPressed(131072)) {
                        goBack();
                    }
                    break;

                case 14:
                    // The left soft key resets the guide script and starts the game; the right one
                    // turns the guide off and returns to mode selection.
                    if (isPressed(65536)) {
                        ScriptGuide.reset();
                        gotoSubState(6, 9);
                    } else if (isPressed(131072)) {
                        autoMode = false;
                        gotoState(8);
                    }
                    break;

                case 15:
                    //结算
                    if (playMode == 1) {
                        // In score mode any key records the score, saves, and returns to the main
                        // menu through state 11.
                        if (anyKeyPressed()) {
                            // 把分数插入最高分表
                            for (int i = 0; i < highScores.length; i++) {
                                // The first entry strictly below totalScore is replaced after
                                // shifting lower ones down: [500,300,200,100,50] with 250 becomes
                                // [500,300,250,200,100]; equal scores do not displace.
                                if (totalScore > highScores[i]) {
                                    for (int j = highScores.length - 1; j > i; j--) {
                                        highScores[j] = highScores[j - 1];
                                    }
                                    highScores[i] = totalScore;
                                    break;
                                }
                            }
                            totalScore = 0;
                            resetGameBoard();
                            // gotoSubState(11, 1) starts saving at once, and pendingSubState 4
                            // sends state 11 on to the main menu afterwards.
                            gotoSubState(11, 1);
                            pendingSubState = 4;
                            stopAllMusic(-1);
                        }
                        break;
                    }
                    if (anyKeyPressed()) {
                        // A win leaves player.state at 2; with bit 2 of unlockMask clear this
                        // branch returns to level select without unlocking or resetting.
                        if (player.state == 2 && (unlockMask & 2) == 0) {
                            gotoSubState(6, 10);
                        } else {
                            // 1 << level + 1 parses as 1 << (level + 1): winning level 1 sets bit
                            // 2, value 4; level 4 has no next level.
                            if (player.state == 2 && level < 4 && (unlockedLevels & (1 << level + 1)) == 0) {
                                unlockedLevels |= (1 << level + 1); 	// 解锁下一关
                            }
                            attackLevel = 0;
                            resetGameBoard();
                            gotoSubState(6, 10);
                        }
                        stopAllMusic(-1);
                    }
                    break;

                case 16:
                    if (isPressed(131072)) {
                        goBack();
                    }
                    break;

                case 17:
                    gotoState(20);
                    break;

                case 18:
                    // While subState is set the prompt waits; the left soft key starts
                    // PurchaseTask 2 once, and the task's state decides what follows.
                    if (subState != -1) {
                        if (isPressed(131072)) {
                            goBack();
                        } else if (isPressed(65536) && loadTask == null) {
                            loadTask = new PurchaseTask(2);
                            loadTask.start();
                        }
                        if (loadTask != null) {
                            // State 2 clears subState, so from the next frame this state saves
                            // progress and then goes back.
                            if (loadTask.state == 2) {
                                loadTask = null;
                                subState = -1;
                                break;
                            }
                            if (loadTask.state == 3) {
                                goBack();
                            }
                        }
                        break;
                    }
                    // Polled each frame until saving completes.
                    if (saveProgress(-1)) {
                        goBack();
                    }
                    break;

                case 19:
                    if (isPressed(131072)) {
                        goBack();
                    }
                    break;

                case 20:
                    if (isPressed(65536)) {
                        // The left soft key starts PurchaseTask 3 and a later press after it
                        // reached state 2 exits; the right soft key exits directly.
                        if (loadTask == null) {
                            stopAllMusic(-1);
                            loadTask = new PurchaseTask(3);
                            loadTask.start();
                        } else if (loadTask.state == 2) {
                            loadTask = null;
                            exitGame();
                        }
                    } else if (isPressed(131072)) {
                        exitGame();
                    }
                    break;

                case 21:
                    //确认框
                    if (peekPreviousState() == 4) {
                        // From the main menu, confirm returns to it and the right soft key enters
                        // subState, which for 17 leads on to state 20.
                        if (isPressed(1048576 | 65536)) {
                            goBack();
                        } else if (isPressed(131072)) {
                            gotoState(subState);
                        }
                    } else {
                        // Elsewhere confirm acts: 10 reloads level select, 4 first asks about
                        // saving in state 11 with the main menu pending, others switch directly.
                        if (isPressed(1048576 | 65536)) {
                            if (subState == 10) {
                                gotoSubState(6, subState);
                            } else if (subState == 4) {
                                pendingSubState = 4;
                                gotoSubState(11, 3);
                            } else {
                                gotoState(subState);
                            }
                        } else if (isPressed(131072)) {
                            goBack();
                        }
                    }
                    break;

                case 22:
                    if (isPressed(131072)) {
                        goBack();
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception ex) {
            DebugTrace.logException(ex);
        }
        // tick wraps so it never overflows during long sessions.
        if (++tick >= 1000)
            tick = 0;
    }

    // ===== 绘制 ==============================================================
    protected final void paint(Graphics g) {
        // Draws the current state through MenuRenderer; in state 9 it also advances effects and
        // decides win or loss when attack and clear effects finish.
        try {
            // Stored so saveProgress and loadProgress can draw from updateState.
            graphicsCtx = g;
            switch (state) {
                case 0:
                    MenuRenderer.drawLogo(graphicsCtx);
                    break;

                case 1:
                    MenuRenderer.drawTitle(graphicsCtx);
                    break;

                case 2:
                    MenuRenderer.drawSoundPrompt(graphicsCtx);
                    break;

                case 3:
                    MenuRenderer.drawIntroImage(graphicsCtx);
                    break;

                case 4:
                    MenuRenderer.drawMainMenu(graphicsCtx);
                    break;

                case 6:
                    // 绘制加载进度条
                    MenuRenderer.drawProgressBar(graphicsCtx);
                    break;

                case 8:
                    MenuRenderer.drawModeSelect(graphicsCtx);
                    break;

                case 9:
                    // 绘制游戏场地
                    MenuRenderer.drawGameField(graphicsCtx);
                    if (paused)
                        MenuRenderer.drawMessageBox(graphicsCtx, pendingText);
                    // Effects advance here, once per paint, rather than in updateState.
                    for (int i = 0; i < effectQueue.size(); i++) {
                        FrameAnimator effect = (FrameAnimator) effectQueue.elementAt(i);
                        effect.advance();
                        // While an attack effect plays, the opponent is held in state 1 with delay
                        // 0.
                        if (effect.tier == 3 && opponent.health != 0) {
                            opponent.setState(1);
                            opponent.delay = 0;
                        }
                        if (effect.finished) {   //播放完毕
                            if (effect.tier == 3) {//攻击特效
                                // If the attack brought health to 0 the player wins; otherwise the
                                // opponent gets a 30-frame delay.
                                if (opponent.health == 0) {
                                    opponent.setState(0);
                                    player.setState(2);
                                    gotoState(15);
                                } else {
                                    player.setState(0);
                                    opponent.delay = 30;
                                }
                            } else if (effect.tier == 1) {
                                // 棋盘全部被锁定时判负
                                boolean allLocked = true;
                                // A null cell means the board is not full, so loss needs every
                                // cell filled with a locked card or a kind-6 card.
                                for (int b = 0; b < boardCards.length; b++) {
                                    if (boardCards[b] == null || (boardCards[b].kind != 6 && !boardCards[b].locked))
                                        allLocked = false;
                                }
                                if (allLocked) {
                                    opponent.setState(2);
                                    player.setState(1);
                                    gotoState(15);
                                }
                            }
                            // Removing shifts the next effect into index i; i-- keeps it from
                            // being skipped this frame.
                            effectQueue.removeElementAt(i);
                            i--;    // 后一个特效移到了 i，本帧照样推进
                        }
                    }
                    break;

                case 10:
                    MenuRenderer.drawLevelSelect(graphicsCtx);
                    break;

                case 11:
                    // State 11 only draws for the confirm mode; other modes return and leave the
                    // last drawn screen.
                    if (subState == 3) {
                        MenuRenderer.drawLoadScreen(graphicsCtx, 3);
                        break;
                    }
                    return;

                case 12:
                    MenuRenderer.drawGameMenu(graphicsCtx);
                    break;

                case 13:
                    MenuRenderer.drawSoundSetting(graphicsCtx);
                    break;

                case 14:
                    MenuRenderer.drawTutorialPrompt(graphicsCtx);
                    break;

                case 15:
                    MenuRenderer.drawGameOver(graphicsCtx);
                    break;

                case 16:
                    MenuRenderer.drawRankList(graphicsCtx);
                    break;

                case 17:
                    MenuRenderer.drawExitConfirm(graphicsCtx);
                    break;

                case 18:
                    MenuRenderer.drawSendingDialog(graphicsCtx);
                    // Returns instead of breaking; nothing further runs after the dialog is drawn.
                    return;

                case 19:
                    MenuRenderer.drawAbout(graphicsCtx);
                    break;

                case 20:
                    MenuRenderer.drawMoreGames(graphicsCtx);
                    break;

                case 21:
                    MenuRenderer.drawExitConfirm(graphicsCtx);
                    break;

                case 22:
                    MenuRenderer.drawHelp(graphicsCtx);
                    break;

                default:
                    return;
            }
        } catch (Exception ex) {
            DebugTrace.logException(ex);
        }
    }

    /**
     * Per-frame game logic for state 9: turret updates, firing attacks, score-mode level-ups,
     * spawning bonus cards, the deal animation, keyboard cursor movement, drag following and the *
     * key board resolution, in that order.
     */
    private static void updateBoard() {
        // 第4段音乐播放时，把恢复时的音乐记为游戏音乐
        if (soundOn && ((currentMusic == musicPlayers[3]) ||
                (currentMusic == musicPlayers[3] && frameStartMs - musicStartMs > 2000L)))
            musicIndex = 2;

        // Turrets animate every frame, even while dealing.
        player.update();     //角色动画
        opponent.update();   //角色动画
        //按1键发动攻击
        if (isPressed(32) && attackLevel > 0 && (!autoMode || ScriptGuide.guideType == 6) && !paused) {
            // Score mode adds LEVEL_STATS[attackLevel - 1][3] to the opponent's cooldown, clamped
            // to maxCooldown, and queues the attack effect at cell 12, the board centre.
            if (playMode == 1) {
                opponent.cooldown += Turret.LEVEL_STATS[attackLevel - 1][3];
                if (opponent.cooldown > opponent.maxCooldown)
                    opponent.cooldown = opponent.maxCooldown;
                FrameAnimator anim;
                anim = new FrameAnimator(cellCoords[12][0], cellCoords[12][1],
                        3, 9 + (attackLevel - 1));
                effectQueue.addElement(anim);

                player.setState(1);
                opponent.setState(1);
            } else {
                // The campaign and the guide subtract column 1 of LEVEL_STATS for the current
                // attack level from opponent health, clamped at 0; paint then checks for a win
                // when the effect ends.
                if (playMode == 0 || autoMode) {
                    opponent.health -= Turret.LEVEL_STATS[attackLevel - 1][1];
                    if (opponent.health < 0) {
                        opponent.health = 0;
                    }
                    FrameAnimator anim;
                    anim = new FrameAnimator(cellCoords[12][0], cellCoords[12][1],
                            3, 9 + (attackLevel - 1));
                    effectQueue.addElement(anim);
                    player.setState(1);
                    opponent.setState(1);
                }
            }
            // The stored attack is spent whether or not a branch above applied it.
            attackLevel = 0;
        }
        // 积分模式：分数达到门槛时升级
        if (playMode == 1 && totalScore >= scoreThreshold) {
            // The threshold is rebuilt for the current level and checked again, so at most one
            // level-up happens per frame: at level 1 with 2000 points the threshold is 1900, level
            // becomes 2 and the next threshold is 2710.
            int threshold = scoreBase;
            scoreThreshold = scoreBase;
            for (int s = 0; s < level; s++) {
                threshold = threshold * 90 / 100;  // 逐级递减
                scoreThreshold += threshold;
            }
            if (level < 4 && totalScore >= scoreThreshold) {
                level++;
                opponent.reset();
            }
        }
        // The side card lives at (180,230) and the corner card at (180,257); each is recreated
        // while its count is positive and the previous one was placed.
        if (sideCard == null && sideCount > 0) {
            sideCard = new Sprite(0);
            sideCard.setOrigin(180, 230);
            sideCard.cursorMode = 2;
        }
        if (cornerCard == null && cornerCount > 0) {
            cornerCard = new Sprite(7);
            cornerCard.setOrigin(180, 257);
            cornerCard.cursorMode = 3;
        }
        // A target of -1 on either axis means the card is not moving.
        if (swapCardA != null && swapCardA.targetX != -1
                && swapCardA.targetY != -1) {
            swapCardA.moveTowardTarget();
        }
        if (swapCardB != null && swapCardB.targetX != -1
                && swapCardB.targetY != -1) {
            swapCardB.moveTowardTarget();
        }
        if (dealing) {
            // 发球动画：每两帧把候选球移动一格
            if (tick % 2 == 0) {
                // Every second frame each slot card moves one position along slotPositions; after
                // five steps, ten frames, slot i rests at slotPositions[i + 5].
                for (int i = 0; i < 5; i++) {
                    slotCards[i].setOrigin(FrameAnimator.slotPositions[dealIndex + i + 1][0],
                            FrameAnimator.slotPositions[dealIndex + i + 1][1]);
                }
                dealIndex++;

                // When dealing ends the cursor lands on the middle slot.
                if (dealIndex == 5) {
                    cursorMode = 0;
                    cursorCol = 2;
                    cursorX = slotCards[cursorCol].x;
                    cursorY = slotCards[cursorCol].y;
                    dealing = false;
                }
            }
            // All input is ignored until dealing finishes.
            return;
        }
        if (!paused) {
            // *键、0键或光标未设置时，选中第一个非空候选槽
            if ((isPressed(16400) || cursorCol == -1) && dragCard == null) {
                // 16400 is the * and 0 keys; the search starts at slot 2 and wraps through 3, 4,
                // 0, 1, leaving the cursor unchanged if every slot is empty.
                int i = 2;
                while (i < 7 && slotCards[i % 5] == null) {
                    i++;
                }
                if (i != 7) {
                    cursorMode = 0;
                    cursorCol = i % 5;
                }

                setSelection(-1, -1);
            }
            // 10400 is 32|128|2048|8192, the 1, 3, 7 and 9 keys, so those presses skip cursor
            // handling.
            if (anyKeyPressed() && !isPressed(10400)) {
                // Select picks up the card under the cursor, or drops the held one; a failed drop
                // puts the cursor back where it was before the pick-up.
                if (isPressed(1048576)) {
                    if (dragCard == null) {
                        savedCol = cursorCol;
                        savedMode = cursorMode;
                        setSelection(-1, -1);
                        selectCardAtPointer();
                    } else {
                        setSelection(-1, -1);
                        if (!dropCard()) {
                            cursorCol = savedCol;
                            cursorMode = savedMode;
                        }
                    }
                }
                // # moves the cursor to the side card when nothing is held.
                if (isPressed(32768) && dragCard == null) {
                    cursorMode = 2;
                }

                if (cursorMode == 0) {
                    // Mask 3, up or down, moves from the slots to board cell 12.
                    if (isPressed(3)) {
                        cursorMode = 1;
                        cursorCol = 12;
                    } else if (dragCard == null) {
                        if (isPressed(4)) {
                            cursorCol++;
                            if (cursorCol > 4) cursorCol = 0;
                            // Skips at most five empty slots so the cursor cannot loop forever.
                            for (int i = 0; i < 5; i++) {
                                if (slotCards[cursorCol] == null) {
                                    cursorCol++;
                                    if (cursorCol > 4) cursorCol = 0;
                                } else {
                                    break;
                                }
                            }
                        } else if (isPressed(8)) {
                            cursorCol--;
                            if (cursorCol < 0) cursorCol = 4;
                            for (int i = 0; i < 5; i++) {
                                if (slotCards[cursorCol] == null) {
                                    cursorCol--;
                                    if (cursorCol < 0) cursorCol = 4;
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                } else if (cursorMode == 1) {
                    // Up and down move by five cells within 0..24; left and right stay in the same
                    // row of five.
                    if (isPressed(1)) {
                        if (cursorCol - 5 >= 0)
                            cursorCol -= 5;
                    } else if (isPressed(2)) {
                        if (cursorCol + 5 < 25)
                            cursorCol += 5;
                    } else if (isPressed(8)) {
                        // (c+1)/5 == c/5 keeps the cursor in its row: from cell 4, 5/5 = 1 differs
                        // from 0, so it does not move.
                        if ((cursorCol + 1) / 5 == cursorCol / 5)
                            cursorCol++;
                    } else if (isPressed(4)) {
                        // Java division truncates, so (0-1)/5 is 0, equal to 0/5; the extra >= 0
                        // check stops cell 0 from moving to -1.
                        if ((cursorCol - 1) / 5 == cursorCol / 5
                                && (cursorCol - 1) >= 0)
                            cursorCol--;
                    }
                } else if ((cursorMode == 2 || cursorMode == 3) && isPressed(15)) {
                    // Mask 15, any direction, leaves the side or corner card for board cell 12.
                    cursorMode = 1;
                    cursorCol = 12;
                }
                // setSelection also copies the cursor into dragX, dragY, so dragSelected moves a
                // held card along with the keyboard cursor.
                setSelection(-1, -1);
                if (dragCard == null)
                    dragSelected();
            }
        }
        // Runs every frame so a card held by touch follows the finger.
        dragSelected();

        // *键：结算棋盘
        if (isPressed(16384) || ScriptGuide.guideType == 4) {
            // Board resolution waits while a card is held.
            if (dragCard != null) {
                return;
            }
            // Locking fixes every placed card except kind 6; the guide only does this when its
            // step type is 4.
            if (!autoMode
                    || (autoMode && ScriptGuide.guideType == 4))
                lockBoard();
            if (isPressed(16384) && !paused) {
                // After scoring, a board still full with no empty cell is a loss.
                if (dragCard == null) scoreBoard();
                boolean boardFull = true;
                for (int i = 0; i < boardCards.length; i++)
                    if (boardCards[i] == null) boardFull = false;
                if (boardFull) {
                    player.setState(1);
                    opponent.setState(2);
                    gotoState(15);
                }
            }

            // 候选槽里的球都已用完时重新发球
            int i = 0;
            // i reaches 5 only when no slot holds a card whose index is still -1; then a new hand
            // is dealt outside the guide.
            for (; i < slotCards.length; i++)
                if (slotCards[i] != null && slotCards[i].index == -1)
                    break;
            if (i == 5 && !autoMode) {
                dealCards(0);
            }
        }
    }

    /**
     * -1 for either argument keeps the current value; with no column selected the cursor
     * coordinates stay untouched. The slot position used is slotPositions[5 + col], where dealt
     * cards come to rest.
     */
    private static void setSelection(int mode, int index) {
        if (mode != -1)
            cursorMode = mode;
        if (index != -1)
            cursorCol = index;
        if (cursorCol == -1) return;
        if (cursorMode == 0) {//候选槽
            cursorX = FrameAnimator.slotPositions[5 + cursorCol][0];
            cursorY = FrameAnimator.slotPositions[5 + cursorCol][1];
        } else if (cursorMode == 1) {//棋盘
            cursorX = cellCoords[cursorCol][0];
            cursorY = cellCoords[cursorCol][1];
        } else if (cursorMode == 2) {
            cursorX = 180;
            cursorY = 230;
        } else if (cursorMode == 3) {
            cursorX = 180;
            cursorY = 257;
        }
        // Pointer and drag points follow the cursor so touch hit-tests and drops use the keyboard
        // position.
        pointerX = cursorX;
        pointerY = cursorY;
        dragX = cursorX;
        dragY = cursorY;
    }

    /**
     * 释放资源
     *
     * @param sub 资源组
     */
    private static void freeAssets(int sub) {
        // Groups: 1 startup images, 4 main menu, 10 level select, 9 in-game assets and every
        // animation except index 0. Afterwards caches are cleared and rebuilt and a collection is
        // requested.
        if (sub == 1) {
            imgYes = null;
            imgNo = null;
            imgTitle = null;
            imgClipLine = null;
            imgMGame = null;
            imgCm = null;
            imgLogo2 = null;
            imgLogo5 = null;
            imgLogo51 = null;
            imgLogo52 = null;
            imgLogoBg = null;
            imgWeite = null;
            imgDyLogo = null;
        } else if (sub == 4) {
            imgYes = null;
            imgYes2 = null;
            imgNo = null;
            imgOk = null;
            imgExit = null;
            imgLogoBg2 = null;
            menuEffect = null;
            imgMenuBg = null;
        } else if (sub == 10) {
            imgSceneLock = null;
            if (imgPlayerSmall != null) {
                for (int i = 0; i < 5; i++)
                    imgPlayerSmall[i] = null;
                imgPlayerSmall = null;
            }
            imgLevel = null;
            imgLevel0 = null;
            imgDifficulty = null;
            if (imgSmallMaps != null) {
                for (int i = 0; i < 5; i++) {
                    imgSmallMaps[i << 1] = null;
                    imgSmallMaps[(i << 1) + 1] = null;
                }
                imgSmallMaps = null;
            }
        } else if (sub == 9) {
            numAnim = null;
            cursorEffect = null;
            if (imgPlayer != null) {
                for (int i = 0; i < 3; i++)
                    imgPlayer[i] = null;
                imgPlayer = null;
            }
            if (imgOpponent != null) {
                for (int i = 0; i < 3; i++)
                    imgOpponent[i] = null;
                imgOpponent = null;
            }

            imgOpponent = null;
            imgScene = null;
            // Other targets drop the turrets, so resetGameBoard creates new ones.
            if (subState != 9) {    // 进入游戏时保留新局或读档已设好的双方
                player = null;
                opponent = null;
            }
            imgScore = null;
            imgNums = null;
            cursorEffect = null;
            // Index 0, the loading animation, is kept so the loading screen can still draw.
            if (spriteLayers != null) {
                for (int is = 0; is < spriteLayers.length; is++) {
                    if (is != 0) {
                        resources[is] = null;
                        resourceImages[is] = null;
                        spriteLayers[is].image = null;
                        spriteLayers[is].frameSet = null;
                    }
                }
            }
        }

        // Caches 0, 5 and 3 are emptied, then cache 0 is rebuilt from the animations still loaded.
        FrameAnimation.clearCache(0, true);
        FrameAnimation.clearCache(5, true);
        FrameAnimation.clearCache(3, true);
        rebuildCache(100);
        // After gc, yields up to 10 times and stops early once free memory reads lower than before
        // the call.
        long before = Runtime.getRuntime().freeMemory();
        System.gc();
        for (int i = 0; i < 10; i++) {
            Thread.yield();
            if (Runtime.getRuntime().freeMemory() < before)
                break;
        }
    }

    /**
     * s.bin holds a short count, an int byte length, then count UTF strings; once the table exists
     * a repeat call skips the data instead of rereading it.
     */
    private static void loadStrings() throws IOException {
        // 加载字符串资源
        DataInputStream dis;
        int count;
        int dataLength;
        dis = new DataInputStream("".getClass().getResourceAsStream("/s.bin"));
        count = dis.readShort();
        dataLength = dis.readInt();
        if (stringTable == null) {
            stringTable = new String[count];

            for (int i = 0; i < count; i++)
                stringTable[i] = dis.readUTF();
        } else {
            dis.skip(dataLength);
        }
        dis.close();
    }

    /**
     * 加载动画资源索引
     */
    private static void loadResources() throws IOException {
        // a.bin starts with an unsigned short count, then per entry one skipped byte and a long
        // stored in SpriteFrames.longBuffer, then per entry a skipped unsigned short and the data
        // read by SpriteFrames.load.
        resourceStream = new DataInputStream("".getClass().getResourceAsStream("/a.bin"));
        resourceCount = resourceStream.readUnsignedShort();
        // Image and animation arrays are created only on the first call, while the layer array is
        // rebuilt every call.
        if (resourceImages == null) {
            resourceImages = new Image[resourceCount];
            resources = new FrameAnimation[resourceCount];
        }
        SpriteFrames.longBuffer = new long[resourceCount];
        for (int i = 0; i < resourceCount; i++) {
            resourceStream.readByte();
            SpriteFrames.longBuffer[i] = resourceStream.readLong();
        }
        spriteLayers = new SpriteFrames[resourceCount];
        SpriteFrames.ids = new int[resourceCount];
        for (int i = 0; i < resourceCount; i++) {
            resourceStream.readUnsignedShort();
            SpriteFrames entry = new SpriteFrames();
            spriteLayers[i] = entry;
            entry.load(resourceStream, i);
            SpriteFrames.ids[i] = entry.id;
        }
        //关闭流并置空，方便GC
        resourceStream.close();
        resourceStream = null;
    }

    /**
     * 所有已加载的动画登记到0号图像缓存，并重建该缓存
     * @param progressMax 未使用
     */
    private static void rebuildCache(int progressMax) {
        // Only entries with both a layer and a loaded animation are registered with cache 0 before
        // it is initialised.
        for (int i = 0; i < resourceCount; i++)
            if (spriteLayers[i] != null && resources[i] != null) {
                resources[i].useCache(0);
            }
        FrameAnimation.initCache(0, 100);
    }

    /**
     * Returns false and drops the event when the ring is full, which happens when head is one slot
     * behind tail.
     */
    private static boolean queueInput(int keyMask) {
        if ((queueHead + 1) % keyQueue.length == queueTail) {
            return false;
        }
        keyQueue[queueHead] = keyMask;
        queueHead = (queueHead + 1) % keyQueue.length;
        return true;
    }

    /**
     * 判断按键是否处于按住状态
     * @param key 按键掩码
     * @return 是否按住
     */
    static boolean isHeld(int key) {
        // Tests prevKeys, the mask from the most recently consumed frame, not the live keyBits.
        if ((prevKeys & key) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True on any frame that brought at least one new press.
     */
    private static boolean anyKeyPressed() {//本帧有新按键
        if (keysNow != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断指定按键本帧是否新按下
     * @param key 按键掩码
     * @return 是否新按下
     */
    static boolean isPressed(int key) {
        // A combined mask accepts any of its keys: 1048576|65536 is true for select or the left
        // soft key.
        if ((keysNow & key) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 将 KeyCode 转换为内部掩码
     * @param keyCode 按键代码
     * @return 内部掩码
     */
    private static int keyCodeToMask(int keyCode) {
        // Unmapped key codes give 0, so keyPressed then queues the unchanged mask.
        int mask;
        mask = 0;
        switch (keyCode) {
            case -7:// 右软键
                mask = 131072;
                break;
            case -6:// 左软键
                mask = 65536;
                break;
            // Negative codes are navigation codes reported by the device; each shares a mask with
            // its number-key counterpart.
            case -5:
            case KEY_NUM5:
                mask = 1048576;
                break;
            case -4:
            case KEY_NUM6:
                mask = 8;
                break;
            case -3:
            case KEY_NUM4:
                mask = 4;
                break;
            case -2:
            case KEY_NUM8:
                mask = 2;
                break;
            case -1:
            case KEY_NUM2:
                mask = 1;
                break;
            case KEY_POUND:
                mask = 32768;
                break;
            case KEY_STAR:
                mask = 16384;
                break;
            case KEY_NUM0:
                mask = 16;
                break;
            case KEY_NUM1:
                mask = 32;
                break;
            case KEY_NUM3:
                mask = 128;
                break;
            case KEY_NUM7:
                mask = 2048;
                break;
            case KEY_NUM9:
                mask = 8192;
                break;
            default:
                break;
        }
        return mask;
    }

    /**
     * Queues the whole updated mask, not just the new bit; updateState's diff against the previous
     * mask finds the new bit.
     */
    protected final void keyPressed(int keyCode) {
        int keyMask = keyCodeToMask(keyCode);
        queueInput(keyBits |= keyMask);
    }

    /**
     * Release queues the mask without the key, so updateState sees it as no longer held.
     */
    protected final void keyReleased(int keyCode) {
        queueInput(keyBits &= ~keyCodeToMask(keyCode));
    }

    /**
     * Records the press point, converts it to a key mask through getTouchKey and queues it; in the
     * game the card under the finger is picked up immediately on this thread.
     */
    protected final void pointerPressed(int x, int y) {//触屏按下
        super.pointerPressed(x, y);
        dragX = x;
        dragY = y;
        pointerX = x;
        pointerY = y;
        pointerKey = getTouchKey();
        queueInput(keyBits |= pointerKey);
        pointerHeld++;
        if (state == 9 && !dealing) {
            selectCardAtPointer();
        }
    }

    /**
     * In the game the held card is dropped at the release point before the touch bit is cleared;
     * coordinates are then set to -1.
     */
    protected final void pointerReleased(int x, int y) {//触屏松开
        super.pointerReleased(x, y);
        if (state == 9) {
            dropCard();
        }
        queueInput(keyBits &= ~pointerKey);
        pointerHeld = 0;
        dragX = -1;
        dragY = -1;
        pointerX = -1;
        pointerY = -1;
    }

    /**
     * A drag cancels the long-press count and queues getTouchKey's result alone, replacing the
     * mask instead of combining it with keyBits.
     */
    protected final void pointerDragged(int x, int y) {//触屏拖动
        super.pointerDragged(x, y);
        pointerHeld = 0;
        dragX = x;
        dragY = y;
        queueInput(getTouchKey());
    }

    /**
     * 显示通知：清空按键状态并恢复音乐
     */
    protected final void showNotify() {
        // Input state is cleared so keys held while the canvas was hidden produce no presses when
        // it returns.
        prevKeys = 0;
        keysNow = 0;
        keysRepeat = 0;
        lastKeyHeld = 0;
        heldFrames = 0;
        keyBits = 0;
        for (int i = 0; i < keyQueue.length; i++) {
            keyQueue[i] = 0;
        }
        queueTail = 0;
        queueHead = 0;
        // The in-game menu is shown without music, so nothing resumes there.
        if (soundOn && state != 12) {//恢复暂停的音乐
            playMusic(musicIndex);
        }
    }

    /**
     * 隐藏通知：停止音乐，游戏中则进入游戏菜单
     */
    protected final void hideNotify() {
        // stopAllMusic(musicIndex) keeps the track index for showNotify; in the game the index is
        // cleared and the in-game menu is requested.
        stopAllMusic(musicIndex);
        if (state == 9) {
            musicIndex = -1;
            gotoState(12);
        }
    }

    /**
     * 切换游戏状态
     * @param newState 新状态
     */
    public static void gotoState(int newState) {
        // The switch takes effect at the start of the next frame in run().
        nextState = newState;
        subState = -1;
    }

    /**
     * 切换到带子状态的状态
     * @param newState 新状态
     * @param newSub 子状态
     */
    private static void gotoSubState(int newState, int newSub) {
        // subState is written immediately, so the current frame already sees the new value.
        nextState = newState;
        subState = newSub;
    }

    /**
     * 返回上一状态
     */
    private static void goBack() {
        // Reads the top "state|menuIndex" entry without removing it; run() pops it when the switch
        // is applied. "4|3" returns to state 4 with index 3. An empty stack does nothing.
        if (stateStack.size() > 0) {
            String strStack = (String) stateStack.elementAt(stateStack.size() - 1);
            int splitPos = strStack.indexOf("|");
            restoredState = Integer.parseInt(strStack.substring(0, splitPos));   // 返回状态
            restoredSub = Integer.parseInt(strStack.substring(splitPos + 1));     // 返回菜单索引
            gotoState(restoredState);
        }
    }

    /**
     * 获取上一状态
     * @return 上一状态，栈空时为 -1
     */
    public static int peekPreviousState() {
        // Same parsing as goBack but only reads; used to hide menu items and block backing out of
        // mode selection.
        if (stateStack.size() > 0) {
            String strStack = (String) stateStack.elementAt(stateStack.size() - 1);
            int splitPos = strStack.indexOf("|");
            return Integer.parseInt(strStack.substring(0, splitPos));
        }
        return -1;
    }

    /**
     * 重置游戏板
     */
    private static void resetGameBoard() {
        // Recomputes the score-mode threshold for the current level, as in updateBoard.
        int threshold = scoreBase;
        scoreThreshold = threshold;
        for (int i = 0; i < level; i++) {
            threshold = threshold * 90 / 100;  // 逐级递减
            scoreThreshold += threshold;
        }
        // No column selected and the cursor drawn off screen until the deal finishes or a card is
        // chosen.
        cursorCol = -1;
        cursorX = -100;
        cursorY = -100;
        attackLevel = 0;
        fillCount = 0;
        sideCount = 0;
        sideCard = null;
        clearBoard();
        dragCard = null;
        swapCardA = null;
        swapCardB = null;

        for (int i = 0; i < slotCards.length; i++) {
            slotCards[i] = null;
        }
        effectQueue.removeAllElements();
        // Turrets are created on first use and reset afterwards.
        if (player == null) {
            player = new Turret(35, 270);
            opponent = new Turret(210, 66);
        } else {
            opponent.reset();
            player.reset();
        }
    }

    /**
     * Uses currentFont, set in the static block.
     */
    static int charWidth(char ch) {
        return currentFont.charWidth(ch);
    }

    /**
     * 开始发球
     * @param mode 0-逐个随机，dealInOrder-按顺序，dealSameKind-同一随机类型
     */
    static void dealCards(int mode) {
        // Mode 0 draws a random kind per slot, dealInOrder gives kinds 1..5, dealSameKind draws
        // one random kind at i = 0 and reuses it. Cards start at slotPositions[i] and updateBoard
        // animates them into place.
        int type = -1;
        dealIndex = 0;
        dealing = true;
        for (int i = 0; i < 5; i++) {
            if (mode == 0)
                type = Util.randomInt(1, 5);
            else if (mode == dealInOrder)
                type = i + 1;
            else if (mode == dealSameKind && type == -1)
                type = Util.randomInt(1, 5);

            slotCards[i] = new Sprite(type);
            slotCards[i].setOrigin(FrameAnimator.slotPositions[i][0], FrameAnimator.slotPositions[i][1]);
            slotCards[i].cursorMode = 0;
            slotCards[i].cursorIndex = i;
        }
    }

    /**
     * 根据触点拿起球
     */
    private static void selectCardAtPointer() {
        // Blocked while paused, on guide step 5 or while a guide action is pending. Board cards
        // are checked first, then slots, then the side card.
        if (!paused && ScriptGuide.guideType != 5 && !ScriptGuide.pending) {
            if (dragCard == null) {
                for (int i = 0; i < boardCards.length; i++) {
                    // The first board card near the touch point ends the search; if it is locked
                    // or kind 6 nothing is taken from the board.
                    if (boardCards[i] != null && boardCards[i].isNear(dragX, dragY)) {
                        // 只允许移动未锁定的球
                        if (!boardCards[i].locked &&
                                boardCards[i].kind != 6) {
                            boardCards[i].pickedUp = true;
                            dragCard = boardCards[i];
                        }
                        break;
                    }
                }
            }
            // Slot cards are checked only when no board card was taken.
            if (dragCard == null) {
                for (int i = 0; i < 5; i++) {
                    if (slotCards[i] != null && !slotCards[i].locked &&
                            slotCards[i].isNear(dragX, dragY)) {
                        slotCards[i].pickedUp = true;
                        dragCard = slotCards[i];
                        break;
                    }
                }
                if (ScriptGuide.guideType == 2 || !autoMode) {
                    final int SIDE_RADIUS = 13;
                    final int SIDE_X = 180;
                    final int SIDE_Y = 230;
                    // The side card is hit-tested at the press point within a 13 px radius of
                    // (180,230); outside the guide, or on guide step 2.
                    if (isInCircle(pointerX, pointerY, SIDE_X, SIDE_Y, SIDE_RADIUS) && sideCard != null) {
                        sideCard.pickedUp = true;
                        dragCard = sideCard;
                        return;
                    }
                }
            }
        }
    }

    /**
     * 放下当前拖拽的球
     * @return 是否放到了棋盘上
     */
    private static boolean dropCard() {
        // Returns true only when the card lands on a board cell; every other path returns the card
        // to its origin and restores the cursor to its own slot or cell.
        if (dragCard != null) {
            dragCard.pickedUp = false;
        }
        if (dragCard != null) {
            // 找到触点所在的格子
            int i = 0;
            // i stops at the first cell whose centre is within 13 px of the drop point; 25 means
            // the drop missed the board.
            for (; i < cellCoords.length; i++) {
                if (isInCircle(dragX, dragY, cellCoords[i][0],
                        cellCoords[i][1], 13)) {
                    break;
                }
            }
            // 棋盘上的类型0道具已达上限
            if (dragCard == sideCard && fillCount >= fillLimit) {
                // The side card is refused once fillCount reaches fillLimit.
                dragCard.setPosition(dragCard.originX, dragCard.originY);//恢复
                setSelection(dragCard.cursorMode, dragCard.cursorIndex);
                dragCard = null;
                return false;
            }
            // A kind-6 cell refuses any card unless bit 4 of unlockMask is set.
            if (i < cellCoords.length &&
                    boardCards[i] != null &&
                    boardCards[i].kind == 6 &&
                    (unlockMask & 4) == 0) {
                dragCard.setPosition(dragCard.originX, dragCard.originY);//恢复
                setSelection(dragCard.cursorMode, dragCard.cursorIndex);
                dragCard = null;
                return false;
            }
            // A card lands on an empty cell; a kind-0 card may also land on an occupied one and
            // covers it.
            if (i < cellCoords.length &&
                    (boardCards[i] == null || dragCard.kind == 0)) {
                dragCard.setOrigin(cellCoords[i][0], cellCoords[i][1]);
                // Placing a slot card frees its slot.
                for (int j = 0; j < slotCards.length; j++) {
                    if (slotCards[j] != null && slotCards[j] == dragCard)
                        slotCards[j] = null;
                }

                // A kind-0 card already on the board gives its old cell back to the card it
                // covered, then remembers the card it now covers.
                if (dragCard.kind == 0) {
                    // 类型0盖住目标格，记住被盖住的球
                    if (dragCard.index != -1)
                        boardCards[dragCard.index] = dragCard.coveredCard;
                    dragCard.coveredCard = boardCards[i];
                }
                // A fresh side card (index -1) uses up one sideCount and adds to fillCount.
                if (dragCard.kind == 0 && dragCard.index == -1) {
                    sideCard = null;
                    sideCount--;
                    fillCount++;
                }
                boardCards[i] = dragCard;
                // A fresh corner card uses up one cornerCount.
                if (dragCard.kind == 7 && dragCard.index == -1) {
                    cornerCard = null;
                    cornerCount--;
                }
                // Other cards moved within the board leave their old cell empty.
                if (dragCard.index != -1 && dragCard.kind != 0) {
                    boardCards[dragCard.index] = null;//原格子清空
                }
                dragCard.cursorMode = 1;
                dragCard.cursorIndex = i;
                dragCard.index = i;

                setSelection(dragCard.cursorMode, dragCard.cursorIndex);
                dragCard = null;
                return true;
            }
            dragCard.setPosition(dragCard.originX, dragCard.originY);//恢复
            setSelection(dragCard.cursorMode, dragCard.cursorIndex);
            dragCard = null;
            return false;
        }
        // Nothing held: nothing to drop.
        dragCard = null;
        return false;
    }

    /*
     * 判断点是否在圆内
     *
     * @param px 点X坐标
     * @param py 点Y坐标
     * @param cx 圆心X坐标
     * @param cy 圆心Y坐标
     * @param radius 半径
     * @return 是否在圆内
     */
    private static boolean isInCircle(int px, int py, int cx, int cy, int radius) {
        // Strictly inside: with radius 13, an offset of (12,5) gives 169, not below 169, so it is
        // outside.
        int dx = cx - px;
        int dy = cy - py;
        int distanceSquared = dx * dx + dy * dy;
        if (distanceSquared < radius * radius)
            return true;
        else
            return false;
    }

    /**
     * Tests the press point pointerX, pointerY, with inclusive edges.
     */
    private static boolean isPointInRect(int rectX, int rectY,
            int rectWidth, int rectHeight) {
        int x = pointerX;
        int y = pointerY;
        if (x >= rectX && x <= rectX + rectWidth && y >= rectY && y <= rectY + rectHeight) {
            return true;
        }
        return false;
    }

    /**
     * 把触点换算成按键掩码
     */
    private static int getTouchKey() {
        // Soft-key areas come first, each gated by softKeyMask bits, then the rules of the current
        // state; 0 means the touch is not a key.
        if ((softKeyMask & 0x10) != 0 && isPointInRect(0, softKeyTop, softKeyWidth, softKeyHeight)) {
            return 65536;
        }
        if ((softKeyMask & 0x20) != 0 && isPointInRect(rightSoftKeyX, softKeyTop, softKeyWidth, softKeyHeight)) {
            return 131072;
        }
        if ((softKeyMask & 2) != 0 && isPointInRect(0, softKeyTop, softKeyWidth, softKeyHeight)) {
            return 65536;
        }
        if ((softKeyMask & 0xc) != 0 && isPointInRect(rightSoftKeyX, softKeyTop, softKeyWidth, softKeyHeight)) {
            return 131072;
        }
        // In sound settings the toggle area acts as the left soft key.
        if (state == 13) {
            if (isPointInRect(55, 141, 130, 58)) {
                return 65536;
            }
        } else if (state == 8) {
            // Tapping the selected row confirms; tapping another sets playMode one step past it
            // and returns the matching direction so the step in updateState lands on that row.
            for (int i = 0; i < 2; i++) {
                if (isPointInRect(20, 100 + 38 * i, 200, 38)) {
                    if (playMode == i) return 1048576;
                    if (playMode > i) {
                        playMode = i + 1;
                        return 65;
                    }
                    if (playMode < i) {
                        playMode = i - 1;
                        return 4098;
                    }
                }
            }
        } else if (state == 4) {
            // The centre strip confirms; strips overlapping the left and right edges move the
            // selection.
            if (isPointInRect(35, 262, 170, 38)) {
                return 1048576;
            }
            if (isPointInRect(-70, 262, 170, 38)) {
                return 4;
            }
            if (isPointInRect(140, 262, 170, 38)) {
                return 8;
            }
        } else if (state == 12) {
            // Rows map to menu indexes like mode select: from index 0, tapping row 3 sets index 2
            // and returns 2, and updateState steps it to 3.
            for (int i = 0; i < Tables.gameMenuItems.length; i++) {
                if (isPointInRect(20, MenuRenderer.menuTop + 38 * i, 200, 38)) {
                    // 跳过隐藏的第三项
                    if (i >= 2 && (playMode == 1 || peekPreviousState() == 10)) {
                        i++;
                    }
                    if (menuIndex == i) return 1048576;
                    if (menuIndex > i) {
                        menuIndex = i + 1;
                        return 1;
                    }
                    if (menuIndex < i) {
                        menuIndex = i - 1;
                        return 2;
                    }
                }
            }
        } else if (state == 9) {
            // A tap on the message box acts as select; the lower-left area fires an attack as the
            // 1 key.
            if (paused && isPointInRect(0, MenuRenderer.messageBoxY, 240, MenuRenderer.messageBoxHeight)) {
                return 1048576;
            }
            if (isPointInRect(-5, 200, 80, 70)) {
                return 32;
            }
        } else if (state == 10) {
            //横向触摸滑动
            if (dragX < pointerX) {
                // On press dragX equals pointerX, so only pointerDragged produces swipes; a press
                // on the big map yields bit 16 for the long-press check.
                return 8;
            }
            if (dragX > pointerX) {
                return 4;
            }
            if (isPointInRect((240 - MenuRenderer.bigMapWidth) >> 1, MenuRenderer.mapTop - ((MenuRenderer.bigMapHeight - MenuRenderer.smallMapHeight) >> 1),
                    MenuRenderer.bigMapWidth, MenuRenderer.bigMapHeight)) {
                return 16;
            }
        } else if (state == 22) {
            //纵向触摸滑动
            if (dragY < pointerY) {
                // Help scrolls with vertical swipes mapped to up and down.
                return 2;
            }
            if (dragY > pointerY) {
                return 1;
            }
        } else if (state == 15 && isPointInRect(0, 0, 240, 320)) {
            // In the result screen any tap acts as select.
            return 1048576;
        }
        return 0;
    }

    /**
     * 拖拽的球跟随触点移动
     */
    private static void dragSelected() {
        // Keeps the held card at the latest touch or cursor position.
        if (dragCard != null) {
            dragCard.setPosition(dragX, dragY);
        }
    }

    /**
     * 消除检测与计分
     */
    static void scoreBoard() {
        // Rows, columns and both diagonals score when every cell is filled and all non-kind-0
        // cards share one kind; then crosses and kind-7 blasts are found. Cards are only marked
        // while scanning and removed at the end, so one card can count for several lines.
        boolean notCross;
        int bonusScore = 0;
        int combo = 0;
        FrameAnimator anim;
        //检测五行
        for (int y = 0; y < 5; y++) {
            // typeHash ORs each card's kindBit, skipping kind 0, which acts as a wildcard; an
            // empty cell forces -1.
            int typeHash = 0;
            for (int x = 0; x < 5; x++) {
                if (boardCards[y * 5 + x] == null) { //该行有空格
                    typeHash = -1;
                    break;
                } else if (boardCards[y * 5 + x].kind != 0) {
                    typeHash |= boardCards[y * 5 + x].kindBit;
                }
            }
            // 整行只有一种类型
            if (typeHash == 2 || typeHash == 4 || typeHash == 8 || typeHash == 16 || typeHash == 32 || typeHash == 1) {
                // Exactly one bit set means one kind: each line adds 10 points, one combo and one
                // attack level up to 5. A line made only of kind 0 gives 0 and does not score.
                bonusScore += 10;
                combo++;
                if (attackLevel < 5) {
                    attackLevel++;
                }
                // The row effect is centred on its middle cell y*5+2.
                anim = new FrameAnimator(cellCoords[y * 5 + 2][0], cellCoords[y * 5 + 2][1],
                        0, 3);
                effectQueue.addElement(anim);

                for (int x = 0; x < 5; x++) {
                    boardCards[y * 5 + x].marked = true;            //标记为要清除
                }
            }
        }
        //检测五列
        for (int x = 0; x < 5; x++) {
            // Columns use the same test with index x + y*5.
            int typeHash = 0;
            for (int y = 0; y < 5; y++) {
                if (boardCards[x + y * 5] == null) { //该列有空格
                    typeHash = -1;
                    break;
                } else if (boardCards[x + y * 5].kind != 0) {
                    typeHash |= boardCards[x + y * 5].kindBit;
                }
            }
            if (typeHash == 2 || typeHash == 4 || typeHash == 8 || typeHash == 16 || typeHash == 32 || typeHash == 1) {
                bonusScore += 10;
                combo++;
                if (attackLevel < 5) {
                    attackLevel++;
                }
                // cellCoords[x + 10] is row 2 of column x, the middle of that column.
                anim = new FrameAnimator(cellCoords[x + 10][0], cellCoords[x + 10][1],
                        0, 3);
                anim.flip(true);
                effectQueue.addElement(anim);
                for (int y = 0; y < 5; y++) {
                    boardCards[x + y * 5].marked = true;            //标记为要清除
                }
            }
        }

        //主对角线
        {
            // Main diagonal cells 0, 6, 12, 18, 24.
            int typeHash = 0;
            for (int y = 0; y < 5; y++) {
                if (boardCards[y * 5 + y] == null) {
                    typeHash = -1;
                    break;
                } else if (boardCards[y * 5 + y].kind != 0) {
                    typeHash |= boardCards[y * 5 + y].kindBit;
                }
            }
            if (typeHash == 2 || typeHash == 4 || typeHash == 8 || typeHash == 16 || typeHash == 32 || typeHash == 1) {
                bonusScore += 10;
                combo++;
                if (attackLevel < 5) {
                    attackLevel++;
                }

                anim = new FrameAnimator(cellCoords[12][0], cellCoords[12][1],
                        0, 2);
                effectQueue.addElement(anim);
                for (int y = 0; y < 5; y++) {
                    boardCards[y * 5 + y].marked = true;            //标记为要清除
                }
            }
        }

        //副对角线
        {
            int typeHash = 0;
            for (int y = 0; y < 5; y++) {
                // (y+1)*5 - (y+1) equals 4(y+1), giving the other diagonal's cells 4, 8, 12, 16,
                // 20.
                if (boardCards[(y + 1) * 5 - (y + 1)] == null) {
                    typeHash = -1;
                    break;
                } else if (boardCards[(y + 1) * 5 - (y + 1)].kind != 0) {
                    typeHash |= boardCards[(y + 1) * 5 - (y + 1)].kindBit;
                }
            }
            if (typeHash == 2 || typeHash == 4 || typeHash == 8 || typeHash == 16 || typeHash == 32 || typeHash == 1) {
                bonusScore += 10;
                combo++;
                if (attackLevel < 5) {
                    attackLevel++;
                }
                anim = new FrameAnimator(cellCoords[12][0], cellCoords[12][1],
                        0, 2);
                // Same animation as the main diagonal, second sequence.
                anim.setSequence(1);
                effectQueue.addElement(anim);
                for (int y = 0; y < 5; y++) {
                    boardCards[(y + 1) * 5 - (y + 1)].marked = true;            //标记为要清除
                }
            }
        }
        //检测十字：中心与上下左右五个球类型各不相同
        for (int x = 0; x < boardCards.length; x++) {
            // A cross is a card with all four neighbours present in the same rows and columns
            // whose five kinds are pairwise different, kind 0 may repeat, and none is kind 6 or 7.
            notCross = false;
            if (boardCards[x] != null) {
                comboScratch[0] = boardCards[x];

                if (x - 5 >= 0 && boardCards[x - 5] != null) {
                    comboScratch[1] = boardCards[x - 5];

                    // Row checks reject wrap-around: for cell 5, (5-1)/5 is 0 and 5/5 is 1, so no
                    // left neighbour.
                    if ((x - 1) / 5 == x / 5 && (x - 1) >= 0 && boardCards[x - 1] != null) {
                        comboScratch[2] = boardCards[x - 1];

                        if (x + 5 < boardCards.length && boardCards[x + 5] != null) {
                            comboScratch[3] = boardCards[x + 5];
                            if ((x + 1) / 5 == x / 5 && boardCards[x + 1] != null) {
                                comboScratch[4] = boardCards[x + 1];
                                for (int i = 0; i < comboScratch.length; i++) {
                                    if (comboScratch[i].kind == 6 || comboScratch[i].kind == 7) {
                                        notCross = true;
                                        break;
                                    }
                                    for (int j = 0; j < comboScratch.length; j++) {
                                        if (i != j && comboScratch[i].kind == comboScratch[j].kind && comboScratch[i].kind != 0) {
                                            notCross = true;
                                            break;
                                        }
                                    }
                                    if (notCross) break;
                                }

                                // A cross adds 20 points and one combo, restarts bonusTimer and
                                // earns one side card.
                                if (notCross == false) {
                                    bonusScore += 20;
                                    combo++;

                                    bonusTimer = bonusDuration;
                                    sideCount++;
                                    // Cross animations are resources 4..8 by the centre card's
                                    // kind; a kind-0 centre uses 4 + level.
                                    int effectType = 4 + (comboScratch[0].kind - 1);
                                    if (comboScratch[0].kind == 0)
                                        effectType = 4 + level;
                                    anim = new FrameAnimator(
                                            cellCoords[comboScratch[0].index][0],
                                            cellCoords[comboScratch[0].index][1],
                                            0, effectType);
                                    effectQueue.addElement(anim);
                                    for (int i = 0; i < comboScratch.length; i++) {
                                        boardCards[comboScratch[i].index].marked = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        //类型7：清除自身和周围八格（类型6除外）
        for (int cx = 0; cx < boardCards.length; cx++) {
            // Each kind-7 card scores 50 and clears itself plus every neighbour in its 3x3 block,
            // except kind 6, for 5 points each.
            if (boardCards[cx] != null && boardCards[cx].kind == 7) {
                bonusScore += 50;
                boardCards[cx].marked = true;
                anim = new FrameAnimator(cellCoords[cx][0], cellCoords[cx][1],
                        0, 14);
                effectQueue.addElement(anim);
                if (cx - 5 >= 0) {	// 上方
                    if (boardCards[cx - 5] != null && boardCards[cx - 5].kind != 6) {
                        bonusScore += 5;
                        boardCards[cx - 5].marked = true;
                    }
                    // The row test on cx keeps the upper-left neighbour in the row above, and cx-6
                    // >= 0 keeps it on the board.
                    if ((cx - 1) / 5 == cx / 5 && (cx - 5 - 1) >= 0 && boardCards[cx - 5 - 1] != null
                            && boardCards[cx - 5 - 1].kind != 6) {
                        bonusScore += 5;
                        boardCards[cx - 5 - 1].marked = true;
                    }
                    if ((cx + 1) / 5 == cx / 5
                            && boardCards[cx - 5 + 1] != null
                            && boardCards[cx - 5 + 1].kind != 6) {
                        bonusScore += 5;
                        boardCards[cx - 5 + 1].marked = true;
                    }
                }
                if (cx + 5 < boardCards.length) {// 下方
                    if (boardCards[cx + 5] != null && boardCards[cx + 5].kind != 6) {
                        bonusScore += 5;
                        boardCards[cx + 5].marked = true;
                    }
                    if ((cx - 1) / 5 == cx / 5 && cx - 1 >= 0 && boardCards[cx + 5 - 1] != null &&
                            boardCards[cx + 5 - 1].kind != 6) {
                        bonusScore += 5;
                        boardCards[cx + 5 - 1].marked = true;
                    }
                    if ((cx + 1) / 5 == cx / 5 && cx + 5 + 1 < boardCards.length
                            && boardCards[cx + 5 + 1] != null &&
                            boardCards[cx + 5 + 1].kind != 6) {
                        bonusScore += 5;
                        boardCards[cx + 5 + 1].marked = true;
                    }
                }
                if ((cx - 1) / 5 == cx / 5 && cx - 1 >= 0 && boardCards[cx - 1] != null &&
                        boardCards[cx - 1].kind != 6) {
                    bonusScore += 5;
                    boardCards[cx - 1].marked = true;
                }
                if ((cx + 1) / 5 == cx / 5 && boardCards[cx + 1] != null &&
                        boardCards[cx + 1].kind != 6) {
                    bonusScore += 5;
                    boardCards[cx + 1].marked = true;
                }
            }
        }
        // In the guide a scoring move sets pending, which also blocks picking up cards.
        if (autoMode && combo != 0) {
            ScriptGuide.pending = true;
        }
        if (playMode == 1) {
            // Score mode adds the base points plus 20*combo²: two lines and a cross give 40 + 20*9
            // = 220.
            totalScore += bonusScore + combo * 20 * combo;

            System.out.println(totalScore);
        }
        // Marked slot cards are cleared from the slots too.
        for (int i = 0; i < slotCards.length; i++) {
            if (slotCards[i] != null && slotCards[i].marked) {
                slotCards[i] = null;
            }
        }
        // Marked board cards are removed and fillCount drops for each kind-0 card.
        for (int i = 0; i < boardCards.length; i++) {
            if (boardCards[i] != null && boardCards[i].marked) {
                if (boardCards[i].kind == 0)
                    fillCount--;
                boardCards[i] = null;
            }
        }
    }

    /**
     * 锁定棋盘上的球，并重新统计类型0的数量
     */
    public static void lockBoard() {
        // Recounts kind-0 cards; dropping coveredCard means a locked kind-0 card can no longer
        // hand its cell back.
        fillCount = 0;
        for (int i = 0; i < boardCards.length; i++) {
            if (boardCards[i] != null) {
                if (boardCards[i].kind == 0) {
                    fillCount++;
                    boardCards[i].coveredCard = null;
                }
                // Kind 6 stays unlocked while every other placed card becomes fixed.
                if (boardCards[i].kind != 6)
                    boardCards[i].locked = true;
            }
        }
    }

    /**
     * 清空游戏板
     */
    public static void clearBoard() {
        // Board cells and fillCount only; slots, turrets and counters are left as they are.
        for (int i = 0; i < boardCards.length; i++) {
            boardCards[i] = null;
        }
        fillCount = 0;
    }

    /**
     * 保存游戏数据
     * @param saveType 未使用，总是保存全部
     * @return 保存是否完成
     */
    private static boolean saveProgress(int saveType) {
        // The first call builds both blobs and starts PurchaseTask 1; every later call only polls,
        // drawing the load screen until the task reaches state 2, then clears loadTask and returns
        // true.
        if (loadTask == null) {
            int type = -1;
            try {
                if (type == 1 || type == -1) {
                    // Blob A is rebuilt from settings and highscores in the layout described at
                    // saveBlobA.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(saveBlobA.length);
                    DataOutputStream dos = new DataOutputStream(baos);
                    dos.writeInt(unlockMask);
                    dos.writeByte(fillLimit);
                    dos.writeByte(cornerCount);
                    for (int i = 0; i < highScores.length; i++) {
                        dos.writeInt(highScores[i]);
                    }
                    dos.close();
                    saveBlobA = baos.toByteArray();
                }

                if (type == 2 || type == -1) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
                    DataOutputStream dos = new DataOutputStream(baos);
                    dos.writeInt(totalScore);
                    dos.writeShort(unlockedLevels);
                    dos.writeByte(sceneId);
                    // The current mode's buffer is written between the stored slots so mode 0
                    // progress always precedes mode 1: score mode writes slot 0 first, the
                    // campaign writes slot 1 after its buffer.
                    if (playMode == 1) {
                        dos.write(saveSlots, 0, 100);
                    }
                    // 当前模式的进度写到 saveBuffer
                    int idx = 0;
                    saveBuffer[idx++] = 1;                        // 有进度
                    saveBuffer[idx++] = (byte) level;             // 当前关卡
                    saveBuffer[idx++] = (byte) sideCount;
                    saveBuffer[idx++] = (byte) fillCount;
                    saveBuffer[idx++] = (byte) attackLevel;       // 攻击等级
                    if (opponent != null) {
                        // Health and cooldown are stored big-endian in two bytes: 300 becomes 1
                        // and 44.
                        saveBuffer[idx++] = (byte) (opponent.health >> 8);
                        saveBuffer[idx++] = (byte) opponent.health;
                        saveBuffer[idx++] = (byte) (opponent.cooldown >> 8);
                        saveBuffer[idx++] = (byte) opponent.cooldown;
                    } else {
                        saveBuffer[idx++] = 0;
                        saveBuffer[idx++] = 0;
                        saveBuffer[idx++] = 0;
                        saveBuffer[idx++] = 0;
                    }
                    // 候选槽类型（5字节）
                    for (int i = 0; i < slotCards.length; i++) {
                        // Empty slots and cells are stored as -1, which restoreSlot treats as
                        // empty.
                        if (slotCards[i] == null) {
                            saveBuffer[idx++] = -1;
                        } else {
                            saveBuffer[idx++] = (byte) slotCards[i].kind;
                        }
                    }
                    // 棋盘类型（25字节）
                    for (int i = 0; i < boardCards.length; i++) {
                        if (boardCards[i] == null) {
                            saveBuffer[idx++] = -1;
                        } else {
                            saveBuffer[idx++] = (byte) boardCards[i].kind;
                        }
                    }
                    // The full 100-byte buffer is written, so each slot in the blob is exactly 100
                    // bytes.
                    dos.write(saveBuffer);
                    if (playMode == 0)
                        dos.write(saveSlots, 100, 100);
                    dos.close();
                    saveBlobB = baos.toByteArray();
                }
            } catch (Exception ex) {
                DebugTrace.logException(ex);
            }
            // 启动保存任务
            loadTask = new PurchaseTask(1);
            loadTask.start();
        }

        // Polled every frame by state 11 and state 18.
        if (loadTask.state == 2) {
            loadTask = null;
            return true;
        } else {
            MenuRenderer.drawLoadScreen(graphicsCtx, 1);
            return false;
        }
    }

    /**
     * 加载游戏数据
     *
     * @param loadType 未使用，总是加载全部
     * @return 加载是否完成
     */
    private static boolean loadProgress(int loadType) {
        // Starts PurchaseTask 0 once, then polls; after state 2 it parses whichever blobs the
        // record count covers into the settings and saveSlots, clears loadTask and returns true.
        if (loadTask == null) {
            loadTask = new PurchaseTask(0);// 启动加载任务
            loadTask.start();
        }
        if (loadTask.state == 2) {
            int type = -1;
            try {
                // Blob A needs at least one record, blob B two.
                if (recordCount > 0 && (type == 1 || type == -1)) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(saveBlobA);
                    DataInputStream dis = new DataInputStream(bais);
                    unlockMask = dis.readInt();
                    fillLimit = dis.readByte();
                    cornerCount = dis.readByte();
                    for (int i = 0; i < highScores.length; i++) {
                        highScores[i] = dis.readInt();
                    }
                    dis.close();
                }
                if (recordCount > 1 && (type == 2 || type == -1)) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(saveBlobB);
                    DataInputStream dis = new DataInputStream(bais);
                    totalScore = dis.readInt();
                    unlockedLevels = dis.readShort();
                    sceneId = dis.readByte();
                    // 两种模式的进度，各100字节
                    for (int i = 0; i < 2; i++) {
                        // Each mode reads the 39 used bytes of its slot and skips to its end: 61
                        // bytes for both slots, since idx starts at i*100.
                        int idx = i * 100;
                        saveSlots[idx++] = dis.readByte();   // 有进度标记
                        saveSlots[idx++] = dis.readByte();   // 关卡
                        saveSlots[idx++] = dis.readByte();
                        saveSlots[idx++] = dis.readByte();
                        saveSlots[idx++] = dis.readByte();   // 攻击等级
                        saveSlots[idx++] = dis.readByte();   // 对手血量高字节
                        saveSlots[idx++] = dis.readByte();   // 对手血量低字节
                        saveSlots[idx++] = dis.readByte();
                        saveSlots[idx++] = dis.readByte();
                        for (int s = 0; s < slotCards.length; s++) {
                            saveSlots[idx++] = dis.readByte();
                        }
                        for (int s = 0; s < boardCards.length; s++) {
                            saveSlots[idx++] = dis.readByte();
                        }
                        dis.skipBytes((i + 1) * 100 - idx);
                    }
                    dis.close();
                }
            } catch (Exception ex) {
                DebugTrace.logException(ex);
            }
            // Only saveSlots is filled here; restoreSlot applies a slot to the board when mode
            // selection is confirmed.
            loadTask = null;
            return true;
        } else {
            MenuRenderer.drawLoadScreen(graphicsCtx, 2);
            return false;
        }
    }

    /**
     * 打开记录存储并读出已有记录
     *
     * @return 是否成功
     */
    protected static boolean openRecordStore() {
        // Opens or creates the store, reads records 1 and 2 as far as they exist into the two
        // blobs and closes it; an empty store still returns true.
        try {
            recordStore = RecordStore.openRecordStore("SoulBall", true);
            recordCount = recordStore.getNumRecords();
            if (recordCount == 2) {
                saveBlobA = recordStore.getRecord(1);
                saveBlobB = recordStore.getRecord(2);
                recordStore.closeRecordStore();
            } else if (recordCount == 1) {
                saveBlobA = recordStore.getRecord(1);
                recordStore.closeRecordStore();
            } else {
                recordStore.closeRecordStore();
            }
            return true;
        } catch (Exception ex) {
            DebugTrace.logException(ex);
            closeRecordStore();
            return false;
        }
    }

    /**
     * 关闭记录存储，出错时只记录
     */
    private static void closeRecordStore() {
        // Also used from failure paths, so an error while closing is only logged.
        try {
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            DebugTrace.logException(ex);
        }
    }

    /**
     * 开始新游戏时清除闯关进度并写入记录存储
     *
     * @return 是否成功
     */
    private static boolean saveToRecord() {
        // Runs only with two records: blob B is rebuilt with the first 100-byte slot copied from
        // saveSlots and the second marked empty, flag 0 with all kinds -1, then both records are
        // written.
        try {
            if (recordCount == 2) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeInt(totalScore);
                dos.writeShort(unlockedLevels);
                dos.writeByte(sceneId);
                dos.write(saveSlots, 0, 100);
                int idx = 0;
                saveBuffer[idx++] = 0;                                    // 无进度
                saveBuffer[idx++] = 0;
                saveBuffer[idx++] = 0;
                saveBuffer[idx++] = 0;
                saveBuffer[idx++] = 0;
                saveBuffer[idx++] = 0;
                saveBuffer[idx++] = 0;
                saveBuffer[idx++] = 0;
                saveBuffer[idx++] = 0;
                for (int i = 0; i < slotCards.length; i++) {
                    saveBuffer[idx++] = -1;
                }
                for (int i = 0; i < boardCards.length; i++) {
                    saveBuffer[idx++] = -1;
                }

                dos.write(saveBuffer);

                dos.close();

                saveBlobB = baos.toByteArray();
                // Blob A is written back unchanged alongside the new blob B.
                writeRecordStore();
            }
            return true;
        } catch (Exception ex) {
            DebugTrace.logException(ex);
            return false;
        }
    }

    /**
     * 写入记录存储
     *
     * @return 是否成功写入
     */
    public static boolean writeRecordStore() {
        // Record 1 holds blob A and record 2 blob B; existing records are overwritten and missing
        // ones added, and the store is closed in finally either way.
        try {
            recordStore = RecordStore.openRecordStore("SoulBall", true);
            recordCount = recordStore.getNumRecords();
            if (recordCount == 2) {
                // 更新已有记录
                recordStore.setRecord(1, saveBlobA, 0, saveBlobA.length);
                recordStore.setRecord(2, saveBlobB, 0, saveBlobB.length);
            } else if (recordCount == 1) {
                recordStore.setRecord(1, saveBlobA, 0, saveBlobA.length);
                recordStore.addRecord(saveBlobB, 0, saveBlobB.length);
            } else {
                // 添加两条新记录
                recordStore.addRecord(saveBlobA, 0, saveBlobA.length);
                recordStore.addRecord(saveBlobB, 0, saveBlobB.length);
            }
            return true;
        } catch (Exception ex) {
            DebugTrace.logException(ex);
            return false;
        } finally {
            closeRecordStore();
        }
    }

    /**
     * 从当前模式的进度恢复游戏板
     * @return 进度标记（1表示有进度）
     */
    private static int restoreSlot() {
        // Rebuilds the current mode's slot from saveSlots when its flag is 1; otherwise deals a
        // fresh hand. Returns the flag.
        int idx = playMode * 100;
        byte saveFlag = saveSlots[idx++];
        if (saveFlag == 1) {
            cursorCol = -1;
            // Restored cards are placed directly in their final slots, so the deal animation is
            // marked finished.
            dealIndex = 5;
            dealing = false;
            level = saveSlots[idx++];
            player.reset();   // 双方按读出的关卡重置，再恢复对手血量与冷却
            opponent.reset();
            sideCount = saveSlots[idx++];
            fillCount = saveSlots[idx++];
            attackLevel = saveSlots[idx++];
            // Util.makeShort joins the high and low bytes written by saveProgress.
            opponent.health = Util.makeShort(saveSlots[idx++], saveSlots[idx++]);
            opponent.cooldown = Util.makeShort(saveSlots[idx++], saveSlots[idx++]);
            // 恢复候选槽
            boolean emptySlots = true;
            for (int i = 0; i < slotCards.length; i++) {
                byte type = saveSlots[idx++];
                if (type != -1) {
                    emptySlots = false;
                    slotCards[i] = new Sprite(type);
                    // Slot cards go to slotPositions[i + 5], where a finished deal leaves them.
                    slotCards[i].setOrigin(FrameAnimator.slotPositions[i + 5][0], FrameAnimator.slotPositions[i + 5][1]);
                    slotCards[i].cursorMode = 0;
                    slotCards[i].cursorIndex = i;
                }
            }
            // A slot saved with no cards gets a new hand.
            if (emptySlots) {  //候选槽为空时重新发球
                dealCards(0);
            }

            // 恢复棋盘
            for (int i = 0; i < boardCards.length; i++) {
                byte type = saveSlots[idx++];
                if (type != -1) {
                    boardCards[i] = new Sprite(type);
                    boardCards[i].setOrigin(cellCoords[i][0], cellCoords[i][1]);
                    boardCards[i].index = i;
                    // Board cards come back locked, except kind 6, as lockBoard leaves them.
                    if (type != 6)
                        boardCards[i].locked = true;
                    boardCards[i].cursorMode = 1;
                    boardCards[i].cursorIndex = i;
                }
            }
        } else {
            dealIndex = 0;
            dealCards(0);
        }
        return saveFlag;
    }

    /**
     * Does nothing when sound is off or the index is -1; a track already STARTED is left alone,
     * and another is started when it differs from the current one or sits PREFETCHED.
     */
    private static void playMusic(int musicType) {
        try {
            if (!soundOn)
                return;
            if (musicType != -1
                    && (musicPlayers[musicType] == null || musicPlayers[musicType].getState() != Player.STARTED)) {
                // 换了音乐或音乐已停止时开始播放
                if (currentMusic != musicPlayers[musicType] || musicPlayers[musicType].getState() == Player.PREFETCHED) {
                    currentMusic = musicPlayers[musicType];
                    currentMusic.start();
                }
                // Index and start time are recorded even when no start() was needed.
                musicIndex = musicType;
                musicStartMs = System.currentTimeMillis();
            }
        } catch (Exception ex) {
            DebugTrace.logException(ex);
        }
    }

    /**
     * Stops only the current track; the argument is not read and musicIndex becomes -1.
     */
    private static void stopMusic(int musicType) {
        try {
            if (currentMusic != null && currentMusic.getState() == Player.STARTED) {
                currentMusic.stop();
            }
            musicIndex = -1;
            currentMusic = null;
        } catch (MediaException ex) {
            DebugTrace.logException(ex);
        }
    }

    /**
     * Stops every started player; musicIndex takes the argument, so hideNotify can keep the track
     * showNotify should resume.
     */
    private static void stopAllMusic(int musicType) {
        try {
            for (int i = 0; i < musicPlayers.length; i++)
                if (musicPlayers[i] != null && musicPlayers[i].getState() == Player.STARTED) {
                    musicPlayers[i].stop();
                }
            musicIndex = musicType;
            currentMusic = null;
        } catch (MediaException ex) {
            DebugTrace.logException(ex);
        }
    }

    /**
     * Requests state 5 so run() leaves its loop after the current frame, then ends the MIDlet.
     */
    public static void exitGame() {
        gotoState(5);
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
    }

    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // All text metrics come from the small plain system font.
        currentFont = defaultFont;

        lineHeight = currentFont.getHeight() + 1;			// 额外留有1像素间距
        cjkCharWidth = currentFont.charWidth('\u4e00');
        // All soft-key touch areas start enabled.
        softKeyMask = -1;
    }
}
