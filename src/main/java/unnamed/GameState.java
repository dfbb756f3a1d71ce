package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * The game canvas, which also runs its own loop thread. Most fields are static, so every instance
 * shares them, and the static block sets their defaults once per class load rather than once per
 * construction.
 */
public final class GameState extends Canvas implements Runnable {
    public boolean needsRedraw = false;
    private boolean drawn;
    private boolean hasLoaded;
    private Host host;

    public static boolean musicOn;

    private int damageNumber;

    private int[] keyBuffer;

    /**
     * The MIDP key codes for the '1' to '9' number keys (Canvas.KEY_NUM1 to KEY_NUM9).
     */
    private static final int[] digitKeys = new int[]{49, 50, 51, 52, 53, 54, 55, 56, 57};

    private static int minX;

    private SpriteAnimation cardView;
    private SpriteAnimation enemySprite;
    public static SpriteAnimation activeSprite;
    private static SpriteAnimation bgState;
    public static SpriteAnimation background;

    private Actor currentFighter;
    private FrameCycler battleState;

    private int pressedTicks;
    private boolean hasStarted;

    private SpriteAnimation[] frontSprites;
    private SpriteAnimation[] attackAnims;
    private FrameCycler[] enemyStates;
    private FrameCycler[] heroStates;

    private Image[] dialogImages;
    private Image[] heroHeads;
    public static int gameMode;
    private SpriteAnimation bombAnim;

    public static boolean autoPlay;
    public static boolean fastMode;
    public static boolean busy;
    private boolean actionDone;
    private Image background3;

    public static int assetsReady = 0;

    private Image dialogBackground;
    private boolean isAutoFight;
    private int panelOffset;
    private int animStep;
    private int finishFrame;
    private boolean isFinishDone;
    private int cartoonFrame;
    private int actionIndex;
    private boolean keyFireHeld;
    public static boolean battleEnded2 = false;
    private int moveDirection;

    public static int[] keyMap;
    public static boolean debug = false;

    private boolean flashArrow;
    private boolean flashReturn;
    private ScrollingLabel messageBox;
    private ScrollingLabel bottomOverlay;

    private Thread gameThread;

    public static PackFile gameMidlet;
    public static PackFile coPak;

    private static byte MODEL_COPPER = 6;

    private Image[] cardImages;

    private int gameFlags;

    private long lastFrameTime;

    public static int halfCellSize;
    public static int fullCellSize;
    public static int panelWidth;
    public static int panelHeight;

    private static int pendingKey;

    public static int screenWidth;
    public static int screenHeight;

    private static int menuX;
    private static int menuY;

    private static int bgImageId;
    private static int goldTotal;
    public static int currentScreen;

    private static int[] attackTimers;
    public static int[] activeIndex2;

    private static int[] frameDelays;

    private static int[][] touchRegions;

    private int pointerX;
    private int pointerY;

    public static int enemyCount;
    public static int[] savedIds;

    private int[] buttonPos;

    public static int hitCount2;
    public static int cursorRow;
    public static int level;
    public static int charIndex;
    public static int copperCoins;

    public static int[] heroIds;

    private int menuMode;

    private int selectedShopItem;

    public static int characterLevel;
    private int randomOffset;
    private static int minDamage;
    private static int mapWidth;
    public static int dropItem;
    private int attackPower;
    private int battleMode;
    private int hitTarget;
    private int luck;
    private int roundsPlayed;
    private int mpCost;

    private static int score;

    public static int forcedDamage;
    private int playMinutes;
    private int menuCursor;
    private int animFrame;
    public static int bonusLevel;

    public static int animTick;
    public static int lineIndex;

    private int maxActors;

    private int[] baseAttack;
    private int[] baseDefense;
    private int[] baseSpeed;

    private int[] formationSlots;

    private int focusIndex;
    private int hitCount;

    private int messageTimer;
    private int delayCounter;
    private int enemyLastIndex;
    private int heroLastIndex;
    private static int activeHeroIndex;

    private static int activeEnemyIndex;
    public static int[] heroPool;
    private int[] aliveList;

    private int[] heroAliveList;
    private int[] heroActed;

    public static boolean savePending;
    private boolean autoBattle;
    private static boolean useSuccess;
    public static boolean randomEncounters;
    public static boolean pageToggle;
    private boolean paused;
    private boolean escaped;
    private boolean pendingRedraw;
    public static boolean clearBackground;
    public static boolean godMode;

    public static boolean loadFromSave;

    private boolean autoAttack;
    public static boolean combatLocked;
    private boolean battleWon;
    private boolean battleEnded;

    static boolean hasSavedTeam;
    private static boolean[] achievementFlags;
    private static boolean[] flags;
    private static boolean keyPending;

    public static byte gameState;

    private byte[] turnOrderSlots;
    private byte[] equippedItems;
    private byte bonusTier;

    public static byte savedState;
    private byte savedIdCount;
    private byte curLife;
    private boolean musicResumeFlag;
    public static byte[] musicSetting;
    private static String emptyText;
    public static String playerName;
    private static String currentMapName;
    public static String hintText;
    public static String lastChoice;
    public static String statusText;
    public static int eventCode;

    public static String hintText2;
    public static String title;
    private String[] itemNames;

    public static String[] heroNames;

    private String[] menuItemsA;

    private String[] labels;

    public static String[] equipNames;
    public static String[] pageLabels;

    private byte expMultiplier;

    private boolean hasSpecial;
    private boolean hasBonus;

    static final String[] mainMenuLabels = new String[]{
            "\u7ee7\u7eed\u6e38\u620f",
            "player77 BT \u4fdd\u5b58\u6e38\u620f",
            "\u8bfb\u53d6\u6e38\u620f",
            "\u6e38\u620f\u8bbe\u7f6e",
            "\u5e2e\u52a9",
            "\u8fd4\u56de\u4e3b\u83dc\u5355"
    };

    private static String[] menuLabels;

    private static String[] battleLabels = new String[]{"攻击", "技能", "防御", "物品", "逃跑"};

    static String[] archiveNames;

    private static String[] numberLabels;

    private static String[] shopItems;

    private static String[] buyMenuLabels;

    private static String[] sellMenuLabels;

    public static String currentMusicPath;

    private Image logoImage;
    private Image footerImage;

    public static Image[] numberImages;

    static Image fadeImage;
    static Image barImage;
    static Image iconImage;
    static Image arrowImage;
    static Image menuText;

    private Image bgImage;
    private Image bgBorderImage;
    public static Image bannerImage;
    public static Image backgroundImage;
    private static Image cachedImage;
    public static Image background2;
    public static Image adImage;
    private static Image backgroundImage2;
    private static Image armorImage;

    private static byte slotCount;

    public static int cameraX;

    public static Image[] buttonImages;

    public static int[] spriteX;
    public static int[] spriteY;
    public static int[] spriteFrames;
    public static int[] spriteDirs;

    private int equipSlot;

    public static short[][] spriteTable;
    private static short[][] itemTable;
    public static short[][] mapTable;

    private int enemyBaseDamage;
    private int enemyDefense;
    private int damageBase;
    private int damageDealt;
    private int heroAttack;
    private int heroDamage;
    private int activeIndex;
    private boolean isAreaSkill;

    public static boolean battleEnded3;
    private static boolean defending;
    public static boolean forceAttack;
    public static boolean battleStarted;
    public static boolean isSkillCasting;
    public static boolean enemyTurn;

    static byte levelCapacity;

    static byte pageSize;

    public static String[] menuBuffer;

    public static Image[] frameImages;

    private Image mainMenuImage;
    private Image arrowImage2;

    public static byte sfxVolume;

    public static byte transitionState;

    private static int aniState;

    public static Vector items;
    public static Actor[] enemies;
    public static Actor[] heroes;
    public static String lastMessage;
    public static boolean keyFireHeldFlag;
    public static boolean downPressed;

    public static boolean keyLeftHeld;
    public static boolean keyRightHeld;
    public static boolean busy2;

    private int aniTimer;

    public static boolean isMenuActive;

    public static int defaultTeamId;

    public static int gameTick;

    public static boolean loadBlocked;

    public static int animTick2;

    public static String currentPakPath;

    private int lastTile;

    public static String startupMapPath;

    public static String mapName;

    public static String displayText;

    public static int statA;
    public static int statB;
    public static int statC;
    public static int statD;
    public static int statE;
    public static int statF;
    public static int statG;
    public static byte speedLevel;
    public static String[] armNames;
    public static String[] armDescriptions;
    public static String[] sprNames;
    public static String[] sprDescriptions;
    private static String[] sprExtras;
    public static String[] skillNames;
    public static String[] skillDescriptions;
    private static String[] fightSpritePaths;

    static boolean isLoading;
    public static boolean battleLoaded;

    private static int whiteColor;
    private static int blackColor;
    private static int yellowColor;
    private static int redColor;

    static int[] attackBuff;
    static int[] defenseBuff;

    static int[] slotKillCount;

    public static byte[] flagBytes;

    private int[] LEVELS;
    private long[] TIMES;

    public static int maxDelay;
    private int actorIndex;

    static byte[][] attackSlots;

    private static byte[] hashBytes;

    static int[] hpValues;

    static int[] mpValues;

    private static byte[] expBytes;
    private static int[] enemyRows;
    private static int[] enemyCols;

    public static long[] expProgress;
    public static long[] turnTimers;
    public static long[] expireTimers;
    public static int[] heroLevels;
    public static int[] heroExp;
    public static int[] heroHp;
    public static int[] curMana;
    public static int[] heroMaxMp;
    public static int[] currentSpeed;
    public static int[] levelValues;
    public static int[] attack;
    public static int[] currentDefense;

    private static int[] tileOffsets;

    public static int[] currentHp;

    private static byte[][] heroCooldowns;
    public static byte[][] heroFlags;

    public static int statusCount;

    public static int hintIndex;

    public static boolean disabled;
    public static int battleTurn;
    public static int counterL;
    public static int counterM;

    public static int counterN;
    public static int encounterThreshold;
    public static int encounterRange;

    public static int stepsSinceEncounter;
    public static int offsetX;
    public static int offsetY;
    public static int scrollStep;
    public static int overlayAlpha;
    private ScrollText headerPanel;

    private ScrollText statusMenu;
    private ScrollText mainMenu;
    private ScrollText helpPanel;
    private ScrollText equipMenu;
    private ScrollText helpPanel2;
    private ScrollText hudPanel;
    private ScrollText confirmMenu;
    public static ScrollText activePanel;
    public static ScrollText activeDialog;
    private ScrollText storyPanel;
    private ScrollText dataManager;
    private ScrollText systemMenu;
    private ScrollText infoPanel;
    private ScrollText gameOverMenu;
    private ScrollText bottomPanel;
    private ScrollText optionsMenu;
    private ScrollText scorePanel;
    private ScrollText warningPanel;

    private int pageIndex;
    private Image backgroundImage3;

    private GameMenuScreen audio;

    static {
        int[][] layout = new int[][]{
                {0, 20, 4},
                {0, 3, 6},
                {0, 0, 0}
        };
        // Default screen size, which the constructor reads when laying out menus and panels.
        screenWidth = 240;
        screenHeight = 320;
        bgImageId = -872415232;
        attackTimers = new int[]{190, 130, 240};
        touchRegions = new int[2][];
        enemyCount = -1;
        savedIds = new int[50];
        heroIds = new int[]{-1, -1, -1};
        lineIndex = 0;
        activeHeroIndex = -1;
        activeEnemyIndex = -1;
        savePending = false;
        useSuccess = true;
        randomEncounters = true;
        combatLocked = false;
        hasSavedTeam = false;
        achievementFlags = new boolean[3];
        flags = new boolean[3];
        musicSetting = new byte[2];
        emptyText = "";
        eventCode = -1;
        heroNames = new String[5];
        menuLabels = new String[]{"音量："};
        String[] switchLabels = new String[]{"开", "关"};
        archiveNames = new String[10];
        numberLabels = new String[]{"一:", "二:", "三:", "四:", "五:", "六:", "七:", "八:", "九:", "十:"};
        shopItems = new String[]{"购买物品", "出售物品"};
        buyMenuLabels = new String[]{"购买", "说明", "取消"};
        sellMenuLabels = new String[]{"卖出", "说明", "取消"};
        String[] equipMenuLabels = new String[]{"选择装备", "卸下装备"};
        numberImages = new Image[4];
        // Must be set before the per-slot arrays below, since they take their length from it.
        // Changing it resizes buttonImages and the four sprite arrays together.
        slotCount = 20;
        cameraX = 0;
        buttonImages = new Image[slotCount];
        spriteX = new int[slotCount];
        spriteY = new int[slotCount];
        spriteFrames = new int[slotCount];
        spriteDirs = new int[slotCount];
        // frameImages takes its length from pageSize, while menuBuffer uses a literal 20, so the
        // two only stay equal while pageSize is 20.
        pageSize = 20;
        menuBuffer = new String[20];
        frameImages = new Image[pageSize];

        items = new Vector(3);
        currentPakPath = null;
        displayText = new String(" ");
        battleLoaded = true;
        // Colors are 0xRRGGBB ints: 16777215 is 0xFFFFFF, 16776960 is 0xFFFF00 and 16711680 is
        // 0xFF0000.
        whiteColor = 16777215;
        blackColor = 0;
        yellowColor = 16776960;
        redColor = 16711680;
        // The per-hero arrays below all have length 4 and must stay the same size, because they
        // are indexed in parallel.
        attackBuff = new int[4];
        defenseBuff = new int[4];
        slotKillCount = new int[4];
        flagBytes = new byte[4];
        maxDelay = 800;
        attackSlots = new byte[4][5];
        expProgress = new long[4];
        turnTimers = new long[4];
        expireTimers = new long[4];
        heroLevels = new int[4];
        heroExp = new int[4];
        heroHp = new int[4];
        curMana = new int[4];
        heroMaxMp = new int[4];
        currentSpeed = new int[4];
        levelValues = new int[4];
        attack = new int[4];
        currentDefense = new int[4];
        currentHp = new int[4];
        heroCooldowns = new byte[4][20];
        heroFlags = new byte[4][20];
    }

    /**
     * Runs when the canvas is hidden. Here paused is true while the game is running (the
     * constructor sets it so), so this body runs at most once per hide. pauseGame sets the flag
     * back and restores what is saved here.
     */
    protected final void hideNotify() {
        if (!paused) {
            return;
        }
        paused = false;

        // Saves the live state before it is overwritten with 105 below; pauseGame restores
        // gameState from curLife.
        curLife = gameState;

        // A nonzero musicSetting[0] means music is on, so a player may exist. It is rewound and
        // released, then cleared so that pauseGame always builds a fresh SoundPlayer.
        if (musicSetting[0] != 0) {
            if (Scene.sceneRef != null) {
                Scene.sceneRef.rewind();
                Scene.sceneRef.release();
                Scene.sceneRef = null;
            }
        }

        // Only when transitionState is -1, the menu flag is stashed in musicResumeFlag and
        // cleared. pauseGame puts it back only on its own -1 branch.
        if (transitionState == -1) {
            musicResumeFlag = isMenuActive;
            isMenuActive = false;
        }

        // The state machine stays in state 105 until pauseGame restores curLife.
        gameState = 105;
        if (busy2) {
            busy2 = false;
        }

    }

    /**
     * Undoes hideNotify. It returns at once if paused is already true, so repeated calls do not
     * restart the music twice.
     */
    private void pauseGame() {
        if (paused) {
            return;
        }

        // When transitionState is not -1, the track saved in currentMusicPath restarts. Otherwise
        // a battle track is picked from battleLoaded.
        if (transitionState != -1) {
            if (musicSetting[0] != 0) {
                Scene.sceneRef = new SoundPlayer(currentMusicPath, -1);//重新播放当前场景音乐
                Scene.sceneRef.play();
            }

            gameState = curLife;  // 回到当前状态
            paused = true;
        } else {
            if (musicSetting[0] != 0) {
                // battleLoaded false selects /ftboss.mid, and true selects /ft.mid.
                if (!battleLoaded) {
                    Scene.sceneRef = new SoundPlayer("/ftboss.mid", -1);
                } else {
                    Scene.sceneRef = new SoundPlayer("/ft.mid", -1);
                }
                Scene.sceneRef.play();
            }

            gameState = curLife;
            paused = true;
            isMenuActive = musicResumeFlag;
        }

        // Waits 50 ms after resuming. An interrupt only ends the method early, and nothing follows
        // the sleep.
        try {
            Thread.sleep(50L);
        } catch (Exception e) {
            return;
        }

    }

    public final void showNotify() {

    }

    /**
     * Layout comes from the static 240x320 defaults, not from the canvas size reported after
     * full-screen mode is set.
     */
    public GameState() {
        String[] mainMenuItems = new String[]{
                "初入武林",
                "重返江湖",
                "游戏设置",
                "游戏帮助",
                "关于我们",
                "退隐山林"
        };

        hasLoaded = false;

        currentFighter = null;
        battleState = null;
        enemyStates = new FrameCycler[3];
        heroStates = new FrameCycler[3];

        dialogImages = new Image[3];
        heroHeads = new Image[3];

        dialogBackground = ImageLoader.loadImage("/menu/dialog.png");

        isAutoFight = false;
        panelOffset = 0;

        finishFrame = 0;

        keyFireHeld = false;
        flashArrow = false;
        flashReturn = false;

        cardImages = new Image[3];

        pointerX = 0;

        pointerY = 0;

        buttonPos = new int[]{120, 128};
        int[][] iconOffsets = new int[][]{
                {26, 0},
                {26, 26},
                {51, 48},
                {16, 70},
                {41, 91}
        };

        randomOffset = 0;

        maxActors = 20;

        baseAttack = new int[4];
        baseDefense = new int[4];
        baseSpeed = new int[4];

        formationSlots = new int[4];

        focusIndex = -1;
        messageTimer = 0;
        delayCounter = 1;
        enemyLastIndex = -1;
        heroLastIndex = -1;

        // Starts in the running state, so the first hideNotify takes effect.
        paused = true;
        escaped = false;
        pendingRedraw = false;
        battleWon = true;
        battleEnded = false;

        turnOrderSlots = new byte[]{1, 0, 2};
        equippedItems = new byte[]{-1, -1, -1, -1, -1};
        bonusTier = 0;

        savedIdCount = 1;
        hasSpecial = false;
        hasBonus = false;
        equipSlot = 0;
        activeIndex = -1;
        LEVELS = new int[4];
        TIMES = new long[4];

        actorIndex = 0;

        pageIndex = 0;
        audio = new GameMenuScreen();
        ((Canvas) this).setFullScreenMode(true);

        // Shift binds looser than minus, so this is (240 - 128) >> 1 = 56. menuY is (320 - 128) >>
        // 1 = 96, which centres a 128-pixel square.
        menuX = screenWidth - 128 >> 1;
        menuY = screenHeight - 128 >> 1;
        halfCellSize = 16;
        fullCellSize = 32;
        // With cells of 16 and 32, the panel is 240 - 32 = 208 wide and 320 - 64 = 256 high.
        panelWidth = screenWidth - (halfCellSize << 1);
        panelHeight = screenHeight - (fullCellSize << 1);
        // Shifts the button from {120, 128} to {136, 160}.
        buttonPos[0] += halfCellSize;
        buttonPos[1] += fullCellSize;
        // Created here but started only in startGame. lastFrameTime is reset there too.
        gameThread = new Thread(this);
        lastFrameTime = System.currentTimeMillis();
        // Runs last, because it ends in loadMenuAssets, which sets gameState and starts the music.
        loadGameData();
    }

    /**
     * Starts gameThread, and Thread.start throws IllegalThreadStateException on a second call, so
     * call this at most once per instance.
     */
    public final void startGame() {

        gameThread.start();
        lastFrameTime = System.currentTimeMillis();
        GameState game = this;
        // With needsRedraw set, music is on: record 1 of the music store is loaded, and a stored 0
        // is raised to 50. With no record, a new one holding 50 is appended.
        if (needsRedraw) {
            byte[] record;
            if ((record = RecordStorage.readRecord("weixiaobao_music", 1)) != null) {

                // The stored record replaces the 2-byte default array, so musicSetting takes the
                // record's length. Only index 0 is read here.
                GameState.musicSetting = record;
                if (GameState.musicSetting[0] == 0) {
                    GameState.musicSetting[0] = 50;
                }
            } else {
                GameState.musicSetting[0] = 50;
                RecordStorage.appendRecord("weixiaobao_music", GameState.musicSetting);
            }

            GameState.animTick2 = 0;
            // loadMenuAssets already ran from the constructor. This second call releases that
            // player at its own release step and starts the main theme again.
            game.loadMenuAssets();
            return;
        }
        // This path turns music off (0). It appends a record only when the store is empty, so an
        // existing saved setting is left in place.
        if (!game.needsRedraw) {
            GameState.musicSetting[0] = 0;
            if (RecordStorage.getRecordCount("weixiaobao_music") <= 0) {
                RecordStorage.appendRecord("weixiaobao_music", GameState.musicSetting);
            }
            GameState.animTick2 = 0;
            game.loadMenuAssets();
        }
    }

    /**
     * Loads three tables from /ma.pak. Each read order must match the file byte for byte: an int
     * count, then per row a short, a readUTF string (2-byte length plus modified UTF-8), more
     * shorts, and trailing strings.
     */
    private void loadGameData() {
        gameMidlet = new PackFile("/ma.pak");

        logoImage = ImageLoader.loadImage("/logo/logo1.png");
        DataInputStream armStream = null;
        ByteArrayInputStream armByteStream = null;

        //arm.tbd
        try {
            int armCount;
            // arm.tbd row: a short in column 0, the name, 11 shorts for columns 1..11, then the
            // description.
            armByteStream = new ByteArrayInputStream(gameMidlet.getResourceBytes("/arm.tbd"));
            armStream = new DataInputStream(armByteStream);
            armCount = armStream.readInt();
            itemTable = new short[armCount][12];
            armNames = new String[armCount];
            armDescriptions = new String[armCount];
            // These arrays are sized by the arm count but not filled here.
            hpValues = new int[armCount];
            mpValues = new int[armCount];
            hashBytes = new byte[armCount];
            expBytes = new byte[armCount];
            enemyRows = new int[armCount];

            for (int k = 0; k < armCount; ++k) {
                itemTable[k][0] = armStream.readShort();
                armNames[k] = armStream.readUTF();
                for (int c = 1; c < 12; ++c) {
                    itemTable[k][c] = armStream.readShort();
                }
                armDescriptions[k] = armStream.readUTF();

            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed here, and the same variables are reused by the next block.
            try {
                if (armStream != null) {
                    armStream.close();
                }
                if (armByteStream != null) {
                    armByteStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //spr.tbd
        try {
            int armCount;
            // spr.tbd row: a short, the name, 19 shorts for columns 1..19, the description, then
            // an extra string.
            armByteStream = new ByteArrayInputStream(gameMidlet.getResourceBytes("/spr.tbd"));
            armStream = new DataInputStream(armByteStream);
            armCount = armStream.readInt();
            spriteTable = new short[armCount][20];
            sprNames = new String[armCount];
            sprDescriptions = new String[armCount];
            sprExtras = new String[armCount];

            for (int k = 0; k < armCount; ++k) {
                spriteTable[k][0] = armStream.readShort();
                sprNames[k] = armStream.readUTF();
                for (int c = 1; c < 20; ++c) {
                    spriteTable[k][c] = armStream.readShort();
                }
                sprDescriptions[k] = armStream.readUTF();
                sprExtras[k] = armStream.readUTF();

            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (armStream != null) {
                    armStream.close();
                }
                if (armByteStream != null) {
                    armByteStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //skill.tbd
        try {
            int armCount;
            // skill.tbd row: a short, the name, 11 shorts, then the sprite path before the
            // description. This is the reverse of the string order in the other two files.
            armByteStream = new ByteArrayInputStream(gameMidlet.getResourceBytes("/skill.tbd"));
            armStream = new DataInputStream(armByteStream);
            armCount = armStream.readInt();
            mapTable = new short[armCount][12];
            skillNames = new String[armCount];
            skillDescriptions = new String[armCount];
            fightSpritePaths = new String[armCount];
            for (int k = 0; k < armCount; ++k) {
                mapTable[k][0] = armStream.readShort();
                skillNames[k] = armStream.readUTF();
                for (int c = 1; c < 12; ++c) {
                    mapTable[k][c] = armStream.readShort();
                }
                fightSpritePaths[k] = armStream.readUTF();
                skillDescriptions[k] = armStream.readUTF();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (armStream != null) {
                    armStream.close();
                }
                if (armByteStream != null) {
                    armByteStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        ((Canvas) this).repaint();
        // co.pak is opened only after the three tables are read from ma.pak.
        coPak = new PackFile("/co.pak");
        GameState.animTick2 = 0;
        loadMenuAssets();
    }

    /**
     * Enters the main menu (state 110). logoImage is dropped, and ma.pak is reopened as a new
     * PackFile on every call.
     */
    private void loadMenuAssets() {
        logoImage = null;
        fadeImage = ImageLoader.loadImage("/menu/loading.png");
        TileMap.bufferPending = true;

        gameMidlet = new PackFile("/ma.pak");
        footerImage = loadImage("/logo/last.png");

        // These four images are loaded only when null, so repeat calls reuse them. The footer and
        // zhujiemian images are reloaded on every call.
        if (mainMenuImage == null) {
            mainMenuImage = loadImage("/menu/mainmenu.png");
        }
        if (arrowImage2 == null) {
            arrowImage2 = loadImage("/menu/mainmenuarrow.png");
        }

        if (adImage == null) {
            adImage = gameMidlet.getImage("/ad.png");
        }
        if (backgroundImage2 == null) {
            backgroundImage2 = loadImage("/menu/fightPlan.png");
        }
        backgroundImage3 = loadImage("/zhujiemian.png");
        menuCursor = 0;
        gameState = 110;

        // Releases any running player first, so only one SoundPlayer plays at a time.
        if (Scene.sceneRef != null) {
            Scene.sceneRef.release();
            Scene.sceneRef = null;
        }

        Scene.sceneRef = new SoundPlayer("/main.mid", -1);
        Scene.sceneRef.play();
        // Recorded so that pauseGame can restart this track after a resume.
        currentMusicPath = "/main.mid";
    }

}
