package unnamed;

import com.fenroto.client.CondorHeroMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game canvas, which also runs its own loop thread. Most fields are static, so every instance
 * shares them, and the static block sets their defaults once per class load rather than once per
 * construction.
 */
public final class GameState extends Canvas implements Runnable {
    public boolean needsRedraw = false;
    private boolean drawn;
    private boolean hasLoaded;

    public static boolean musicOn;

    private int lastDamage;

    private int[] keyBuffer;

    /**
     * The MIDP key codes for the '1' to '9' number keys (Canvas.KEY_NUM1 to KEY_NUM9).
     */
    private static final int[] digitKeys = new int[]{Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9};

    private static int castThreshold;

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
    private ScrollText2 messageBox;
    private ScrollText2 bottomOverlay;

    private Thread gameThread;

    public static PackFile gameMidlet;
    public static PackFile coPak;

    private static byte stage = 6;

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
    static int mapWidth;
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
    private boolean multiTarget;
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
    private byte resumeState;
    private boolean musicResumeFlag;
    public static byte[] musicSetting;
    private static String emptyText;
    public static String playerName;
    static String currentMapName;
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

    public static boolean attackDone;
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

    public static byte confirmKey;

    public static byte cursorPos;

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

    public static boolean aniReset;

    public static int defaultTeamId;

    public static int fileIndex;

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

    private int[] levelStars;
    private long[] levelTimes;

    public static int money;
    private int actorIndex;

    static byte[][] equipmentSlots;

    private static byte[] availableItems2;

    static int[] baseCounts;

    static int[] counts;

    private static byte[] availableItemIds;
    private static int[] listItemPrice;
    private static int[] enemyCols;

    public static long[] expProgress;
    public static long[] cooldownTimers;
    public static long[] expireTimers;
    public static int[] heroLevels;
    public static int[] curLife;
    public static int[] attackValues;
    public static int[] curMana;
    public static int[] heroMaxMp;
    public static int[] currentSpeed;
    public static int[] levelValues;
    public static int[] attack;
    public static int[] currentDefense;

    private static int[] energy;

    public static int[] currentHp;

    private static byte[][] itemOwnedCounts;
    public static byte[][] equippedIds;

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

    static int pageIndex;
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
        // frameImages and menuBuffer are parallel and both take their length from pageSize.
        pageSize = 20;
        menuBuffer = new String[pageSize];
        frameImages = new Image[pageSize];

        items = new Vector(3);
        currentPakPath = "";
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
        money = 800;
        equipmentSlots = new byte[4][5];
        expProgress = new long[4];
        cooldownTimers = new long[4];
        expireTimers = new long[4];
        heroLevels = new int[4];
        curLife = new int[4];
        attackValues = new int[4];
        curMana = new int[4];
        heroMaxMp = new int[4];
        currentSpeed = new int[4];
        levelValues = new int[4];
        attack = new int[4];
        currentDefense = new int[4];
        currentHp = new int[4];
        itemOwnedCounts = new byte[4][20];
        equippedIds = new byte[4][20];
    }

    /**
     * Runs when the canvas is hidden. Here paused is true while the game is running (the
     * constructor sets it so), so this body runs at most once per hide. resumeGame sets the flag
     * back and restores what is saved here.
     */
    protected final void hideNotify() {
        if (!paused) {
            return;
        }
        paused = false;

        // Saves the live state before it is overwritten with 105 below; resumeGame restores
        // gameState from resumeState.
        resumeState = gameState;

        // A nonzero musicSetting[0] means music is on, so a player may exist. It is rewound and
        // released, then cleared so that resumeGame always builds a fresh SoundPlayer.
        if (musicSetting[0] != 0) {
            if (UiAssets.sceneRef != null) {
                UiAssets.sceneRef.rewind();
                UiAssets.sceneRef.release();
                UiAssets.sceneRef = null;
            }
        }

        // Only when cursorPos is -1, the menu flag is stashed in musicResumeFlag and
        // cleared. resumeGame puts it back only on its own -1 branch.
        if (cursorPos == -1) {
            musicResumeFlag = aniReset;
            aniReset = false;
        }

        // The state machine stays in state 105 until resumeGame restores resumeState.
        gameState = 105;
        if (busy2) {
            busy2 = false;
        }

    }

    /**
     * Undoes hideNotify. It returns at once if paused is already true, so repeated calls do not
     * restart the music twice.
     */
    private void resumeGame() {
        if (paused) {
            return;
        }

        // When cursorPos is not -1, the track saved in currentMusicPath restarts. Otherwise
        // a battle track is picked from battleLoaded.
        if (cursorPos != -1) {
            if (musicSetting[0] != 0) {
                UiAssets.sceneRef = new SoundPlayer(currentMusicPath, -1);//重新播放当前场景音乐
                UiAssets.sceneRef.play();
            }

            gameState = resumeState;  // 回到当前状态
            paused = true;
        } else {
            if (musicSetting[0] != 0) {
                // battleLoaded false selects /ftboss.mid, and true selects /ft.mid.
                if (!battleLoaded) {
                    UiAssets.sceneRef = new SoundPlayer("/ftboss.mid", -1);
                } else {
                    UiAssets.sceneRef = new SoundPlayer("/ft.mid", -1);
                }
                UiAssets.sceneRef.play();
            }

            gameState = resumeState;
            paused = true;
            aniReset = musicResumeFlag;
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
        multiTarget = false;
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
        levelStars = new int[4];
        levelTimes = new long[4];

        actorIndex = 0;

        pageIndex = 0;
        audio = new GameMenuScreen();
        setFullScreenMode(true);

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
        // No music choice has been made yet (needsRedraw is false), so the loop first asks it in
        // state 118; handleMusicKey answers it and the logo (100) leads to the title.
        if (!needsRedraw) {
            gameState = 118;
            return;
        }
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
            loadMenuAssets();
            return;
        }
        // This path turns music off (0). It appends a record only when the store is empty, so an
        // existing saved setting is left in place.
        if (!needsRedraw) {
            GameState.musicSetting[0] = 0;
            if (RecordStorage.getRecordCount("weixiaobao_music") <= 0) {
                RecordStorage.appendRecord("weixiaobao_music", GameState.musicSetting);
            }
            GameState.animTick2 = 0;
            loadMenuAssets();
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
        DataInputStream in = null;
        ByteArrayInputStream byteStream = null;

        //arm.tbd
        try {
            int armCount;
            // arm.tbd row: a short in column 0, the name, 11 shorts for columns 1..11, then the
            // description.
            byteStream = new ByteArrayInputStream(gameMidlet.getResourceBytes("/arm.tbd"));
            in = new DataInputStream(byteStream);
            armCount = in.readInt();
            itemTable = new short[armCount][12];
            armNames = new String[armCount];
            armDescriptions = new String[armCount];
            // These arrays are sized by the arm count but not filled here.
            baseCounts = new int[armCount];
            counts = new int[armCount];
            availableItems2 = new byte[armCount];
            availableItemIds = new byte[armCount];
            listItemPrice = new int[armCount];

            for (int k = 0; k < armCount; ++k) {
                itemTable[k][0] = in.readShort();
                armNames[k] = in.readUTF();
                for (int c = 1; c < 12; ++c) {
                    itemTable[k][c] = in.readShort();
                }
                armDescriptions[k] = in.readUTF();

            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed here, and the same variables are reused by the next block.
            try {
                if (in != null) {
                    in.close();
                }
                if (byteStream != null) {
                    byteStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //spr.tbd
        try {
            int sprCount;
            // spr.tbd row: a short, the name, 19 shorts for columns 1..19, the description, then
            // an extra string.
            byteStream = new ByteArrayInputStream(gameMidlet.getResourceBytes("/spr.tbd"));
            in = new DataInputStream(byteStream);
            sprCount = in.readInt();
            spriteTable = new short[sprCount][20];
            sprNames = new String[sprCount];
            sprDescriptions = new String[sprCount];
            sprExtras = new String[sprCount];

            for (int k = 0; k < sprCount; ++k) {
                spriteTable[k][0] = in.readShort();
                sprNames[k] = in.readUTF();
                for (int c = 1; c < 20; ++c) {
                    spriteTable[k][c] = in.readShort();
                }
                sprDescriptions[k] = in.readUTF();
                sprExtras[k] = in.readUTF();

            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (byteStream != null) {
                    byteStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //skill.tbd
        try {
            int skillCount;
            // skill.tbd row: a short, the name, 11 shorts, then the sprite path before the
            // description. This is the reverse of the string order in the other two files.
            byteStream = new ByteArrayInputStream(gameMidlet.getResourceBytes("/skill.tbd"));
            in = new DataInputStream(byteStream);
            skillCount = in.readInt();
            mapTable = new short[skillCount][12];
            skillNames = new String[skillCount];
            skillDescriptions = new String[skillCount];
            fightSpritePaths = new String[skillCount];
            for (int k = 0; k < skillCount; ++k) {
                mapTable[k][0] = in.readShort();
                skillNames[k] = in.readUTF();
                for (int c = 1; c < 12; ++c) {
                    mapTable[k][c] = in.readShort();
                }
                fightSpritePaths[k] = in.readUTF();
                skillDescriptions[k] = in.readUTF();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (byteStream != null) {
                    byteStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        repaint();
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
        barImage = ImageLoader.loadImage("/menu/loading_block.png");
        TileMap.bufferPending = true;

        gameMidlet = new PackFile("/ma.pak");
        // The loaded pack's name follows it, so a later map pack is not taken as loaded already.
        currentPakPath = "/ma.pak";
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
        if (UiAssets.sceneRef != null) {
            UiAssets.sceneRef.release();
            UiAssets.sceneRef = null;
        }

        UiAssets.sceneRef = new SoundPlayer("/main.mid", -1);
        UiAssets.sceneRef.play();
        // Recorded so that resumeGame can restart this track after a resume.
        currentMusicPath = "/main.mid";
    }

   private boolean blinkPhase;
   private ScrollingLabel currentPanel;
   public static int startX;
   public static int startY;
   public static int lastX;
   public static int lastY;
   public static int lastWidth;
   public static int lastHeight;
   public static byte lastDirection;
   private static int[] availableItems;
   
   public final void beginLoad(boolean fromSave, int slot)
   {
      // busy2 stays true for the whole load.
      GameState.busy2 = true;

      // Menu images are dropped and collected before initGame so the load has memory to work with;
      // background2 is loaded only once.
      this.footerImage = null;
      this.mainMenuImage = null;
      this.arrowImage2 = null;
      if (GameState.background2 == null) {
          GameState.background2 = coPak.getImage("/biao.png");
      }
      this.backgroundImage3 = null;
      System.gc();
	  if( fromSave ) {
		  this.initGame( fromSave, slot );
	  }
	  else {
		   GameState.animTick2 = 0;
		   this.initGame( false, 0 );
	   }
      GameState.busy2 = false;
   }
   
	private void updateUnits()
    {
      // Size is read once and index 0 is skipped; only npcs from 1 on wander.
      for (int npcCount = ScriptEngine.npcs.size(), j = 1; j < npcCount; ++j)
      {
        Actor actor;
        if (ScriptEngine.isOnScreen(actor = (Actor)ScriptEngine.npcs.elementAt(j)))
        {
          // Wandering runs only on even ticks, so units step at half the frame rate; a new
          // direction is picked every tenth tick or when dirY is 0.
          if ((actor.health > 0) && (currentScreen % 2 == 0))
          {
          // wandering units pick a new random direction now and then
          if ((!actor.invincible) && ((currentScreen % 10 == 0) || (actor.dirY == 0))) {
        	  // The unsigned shift clears the sign bit, so the modulo yields only 0..3 and never a
        	  // negative index.
        	  actor.dirY = (new byte[]{-2, -1, 1, 2})[((UiAssets.random.nextInt() >>> 1) % 4)];
          }
        	  int direction = actor.dirY;
              actor.setDirectionKey(direction);
              actor.setDirectionKey(actor.dirX);
              if (UiAssets.timer.checkMovable(actor)) {
            	actor.visible = true;
                stepActor(actor, actor.dirY);
                actor.visible = false;
              }
              else {
            	// A blocked unit reverses its direction instead of moving.
            	direction = -direction;
              }
              actor.applyDirection(direction);
              
              actor.stamina += 1;
              actor.moveCount += 1;
              // For invincible units stamina counts ticks and resets once it passes health, so
              // health acts as the period between direction refreshes.
              if (actor.invincible) {
            	  if (actor.stamina > actor.health) {
                	  actor.stamina = 0;
                	  actor.setDirectionKey(direction);
                  }
              }
          }
          if (!actor.flipped) {
        	  if (actor.visible) {
                  if (!actor.flipped) {
                      moveRandomly(actor, 1);
                  }
                  processFighter(actor);
    		}
          }
        }
      }
    }
   
   public final void run()
   {
     for (;;)
     {
       long elapsed;
      if (this.drawn) {
          break;
      }
      // Keys are handled on this thread, so the handler never runs concurrently with the update
      // below.
      if (keyPending)
      {
        handleKey(pendingKey);
        keyPending = false;
      }

      long frameStart = System.currentTimeMillis();
      // When paused is false nothing updates or repaints, but the loop still sleeps to keep
      // the 100 ms pace.
      if (paused)
      {
        currentScreen += 1;
        if (messageBox != null) {
            messageBox.scroll();
        }
        if (bottomOverlay != null) {
            bottomOverlay.scroll();
        }
          // States -1..99 are in-game; 100 and above are the logo and title sequence.
          if ((gameState >= -1) && (gameState < 100))
          {
        	  UiAssets.timer.advance();
        	  GameState.animTick2 += 1;
        	  switch (gameState)
              {
              case 8:
              case 9:
                // Post-increment makes the visible frames cycle 1, 2, 3, 4, 0, a five-frame loop.
                if (animFrame++ > 3) {
                    animFrame = 0;
                }
                break;
              case 18:
                if (disabled)
                {
                  // scripted movement of npcs and the cursor
                  int moveCount = ScriptEngine.npcMoves.length;
                  Actor[] movingNpcs = new Actor[moveCount];
                  for (int j = 0; j < moveCount; ++j)
                  {
                    // The increment happens after the compare, so with stepCount starting at 0 and
                    // stepLimit 3 the move runs on four ticks before this entry is retired.
                    if (ScriptEngine.npcMoves[j].stepCount++ <= ScriptEngine.npcMoves[j].stepLimit)
                    {
                      combatLocked = false;
                      if ((ScriptEngine.npcMoves[j].npcId == 0) && (!ScriptEngine.npcMoves[j].stopped)) {
                          movePlayer(ScriptEngine.npcMoves[j].moveKey);
                      } else {
                        movingNpcs[j] = UiAssets.timer.getNpc(ScriptEngine.npcMoves[j].npcId);
                        movingNpcs[j].setDirectionKey(ScriptEngine.npcMoves[j].moveKey);
                        if (UiAssets.timer.checkMovable(movingNpcs[j]))
                        {
                          movingNpcs[j].visible = true;
                          stepActor(movingNpcs[j], movingNpcs[j].dirY);
                          movingNpcs[j].visible = false;
                        }
                        if (!ScriptEngine.npcMoves[j].stopped) {
                            movingNpcs[j].applyDirection(ScriptEngine.npcMoves[j].moveKey);
                        }
                      }
                    }
                    else
                    {
                      // When a scripted move ends, combat lock falls back to godMode and the
                      // script resumes.
                      combatLocked = godMode;
                      disabled = false;
                      ScriptEngine.runState = 1;
                      ScriptEngine.npcMoves[j].npcId = -1;
                    }
                  }
                } else if (keyFireHeldFlag) {
                    movePlayer(-1);
                } else if (keyRightHeld) {
                    movePlayer(2);
                } else if (keyLeftHeld) {
                    movePlayer(-2);
                } else if (downPressed) {
                    movePlayer(1);
                }
                updateUnits();
                for (int k = 1; k < items.size(); ++k)
                {
                  Actor actor = (Actor)items.elementAt(k);
                  // Entry k reads row 2k of stageTable, so k = 3 takes row 6; its columns 0, 1 and
                  // 2 hold x, y and direction.
                  actor.screenX = UiAssets.stageTable[(k << 1)][0];
                  actor.screenY = UiAssets.stageTable[(k << 1)][1];
                  actor.dirY = (byte)UiAssets.stageTable[(k << 1)][2];
                  processFighter(actor);
                }
                break;
              case 10:
                // animTick grows by 100 per frame, matching the 100 ms frame time; a bonusLevel of
                // 0 or less never restores the panel here.
                animTick += 100;
                if (bonusLevel > 0) {
                    if (animTick >= bonusLevel) {
                        restorePanel();
                    }
                }
                break;
              case 11:
                // scroll the view back by scrollStep until the offset is used up
                if (offsetX > 0)
                {
                  offsetX -= scrollStep;
                  UiAssets.currentScene -= scrollStep;
                }
                if (offsetX < 0)
                {
                  offsetX += scrollStep;
                  UiAssets.currentScene += scrollStep;
                }
                if (offsetY > 0)
                {
                  offsetY -= scrollStep;
                  UiAssets.currentStage -= scrollStep;
                }
                if (offsetY < 0)
                {
                  offsetY += scrollStep;
                  UiAssets.currentStage += scrollStep;
                }
                // The view is back in place, so control returns to the script in state 18.
                if ((offsetX == 0) && (offsetY == 0))
                {
                  busy2 = false;
                  ScriptEngine.runState = 1;
                  gameState = 18;
                }
                updateUnits();
                break;
              default:
                break;
              }
              if (aniReset && gameState != 16) {
                  updateBattle();
              }
              // messageTimer drops by one per tick. Starting at 20 with labels set, menuItemsA
              // shows for ten ticks, then labels for ten, then action 29 runs at 0.
              if (battleEnded)
              {
                releasePanels();
                if (battleWon)
                {
                  busy2 = true;
                  if (labels != null)
                  {
                    if (messageTimer == 20) {
                        bottomPanel = createMenu(menuItemsA);
                    } else if (messageTimer == 10) {
                        bottomPanel = createMenu(labels);
                    }
                  }
                  else if (messageTimer == 10) {
                      bottomPanel = createMenu(menuItemsA);
                  }
                }
                else if (messageTimer == 10)
                {
                  String[] defeatText = new String[1];
                  defeatText[0] = "战斗失败";
                  bottomPanel = createMenu(defeatText);
                }
                if (messageTimer == 0) {
                    applyAction(29);
                }
                messageTimer -= 1;
              }
          }
          else {
        	  switch (gameState)
        	  {
              case 100:
                this.animTick2++;
                // At 100 ms per frame, logo3 loads after about 1 s and the sequence moves to state
                // 110 after about 3 s.
                if (this.animTick2 == 10)
                {
                  this.logoImage = null;
                  this.logoImage = ImageLoader.loadImage("/logo/logo3.png");
                }
                else if (this.animTick2 == 30) {
                    loadMenuAssets();
                }
              break;
              case 110:
                this.animTick2++;
              break;
        }
      }
      repaint();
      serviceRepaints();
      }
      // keep each frame at least 100 ms
      // Frames that already took 100 ms or more do not sleep.
      if ((elapsed = System.currentTimeMillis() - frameStart) < 100L) {
          ImageLoader.sleep(100L - elapsed);
      }
    }
     // The scene is released before the MIDlet is destroyed, and instance is cleared last because
     // destroyApp and notifyDestroyed are called through it.
     if (UiAssets.sceneRef != null)
     {
        UiAssets.sceneRef.release();
        UiAssets.sceneRef = null;
     }
     CondorHeroMidlet.instance.destroyApp(true);
	   CondorHeroMidlet.instance.notifyDestroyed();
	   CondorHeroMidlet.instance = null;
   }

   public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor, int textColor)
   {
     graphics.setColor(outlineColor);
     // The four outline passes always use TOP|LEFT (20); the centre pass uses ImageLoader.anchor,
     // so they line up only when that is also 20.
     graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
     graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
     graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
     graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
     graphics.setColor(textColor);
     graphics.drawString(text, x, y, ImageLoader.anchor);
   }

   private void drawTitleScreen(Graphics graphics)
   {
     graphics.setColor(16777215);
     graphics.fillRect(0, 0, 240, 320);
     // vertical gradient drawn from both the top and bottom edges
     for (int i = 0; i < 160; ++i)
     {
       graphics.setColor(182 + i * 73 / 160, 216 + i * 39 / 160, 237 + i * 18 / 160);
       graphics.fillRect(0, i, 240, 1);
       graphics.fillRect(0, 320 - i, 240, 1);
     }
     if (this.backgroundImage3 != null) {
         graphics.drawImage(this.backgroundImage3, screenWidth >> 1, screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);
     }
     // blinkPhase flips every frame, bobbing both arrows by one pixel.
     int arrowOffsetY = this.blinkPhase ? 1 : -1;
     this.blinkPhase = (!this.blinkPhase);
    
     // The menu strip holds one 30-pixel-high row per entry, selected by menuCursor.
     ImageLoader.drawImageClipped(graphics, this.mainMenuImage, 0, this.menuCursor * 30, 110, 30, 68, 272);
     if (this.flashArrow)
     {
       this.flashArrow = false;
       // A flashed arrow is drawn 3 px further out for a single frame, then the flag clears.
       graphics.drawRegion(this.arrowImage2, 0, 0, 23, 21, Sprite.TRANS_NONE, 35, arrowOffsetY + 276, Graphics.TOP | Graphics.LEFT);
     }
     else
     {
       graphics.drawRegion(this.arrowImage2, 0, 0, 23, 21, Sprite.TRANS_NONE, 38, arrowOffsetY + 276, Graphics.TOP | Graphics.LEFT);
     }  
     if (this.flashReturn)
     {
       this.flashReturn = false;
       // Transform 2 mirrors the arrow for the right side; anchor 24 is TOP|RIGHT.
       graphics.drawRegion(this.arrowImage2, 0, 0, 23, 21, Sprite.TRANS_MIRROR, screenWidth - 68 + 33, arrowOffsetY + 276, Graphics.TOP | Graphics.RIGHT);
     }
     else
     {
       graphics.drawRegion(this.arrowImage2, 0, 0, 23, 21, Sprite.TRANS_MIRROR, screenWidth - 68 + 30, arrowOffsetY + 276, Graphics.TOP | Graphics.RIGHT);
     }
   
   }
   
   private void drawInfoScreen(Graphics graphics)
   {
     UiAssets.player.drawBox(graphics, 0, 0, 240, 320, 0);
     this.currentPanel.draw(graphics, 20, 20, 16777215);
     String backLabel = "返回";
     graphics.setColor(16771940);
     graphics.drawString(backLabel, screenWidth - TextStyle.defaultFont.stringWidth(backLabel) - 16, screenHeight - TextStyle.defaultFont.getHeight() - 16, Graphics.TOP | Graphics.LEFT);
   }

   private static void handleInfoKey(int keyCode)
   {
     // Key codes 50 and 56 are the 2 and 8 number keys.
     if ((keyCode == Canvas.KEY_NUM2) || (keyCode == 1)) {
         keyFireHeldFlag = true;
     } else if ((keyCode == Canvas.KEY_NUM8) || (keyCode == 2)) {
         downPressed = true;
     }
     if ((keyCode == 7) || (keyCode == -11))
     {
       System.gc();
       gameState = 110;
     }
   }

   private static void handleExitConfirmKey(int keyCode)
   {
     if (keyCode == 6)
     {
       gameState = 89;
       System.gc();
     }
     if ((keyCode == 7) || (keyCode == -11)) {
         gameState = 110;
     }
   }

   private void handlePromoKey(int keyCode)
   {
     switch (keyCode)
     {
     case 6:
       CondorHeroMidlet.instance.openWebsite();
     // Case 6 falls through, so opening the website also sets drawn and ends the run loop.
     case 7:
       this.drawn = true;
       break;
     }
   }

   private void handleMoreGamesKey(int keyCode)
   {
     switch (keyCode)
     {
     case 7:
       gameState = 110;
       break;
     case 6:
       CondorHeroMidlet.instance.openWebsite();
       this.drawn = true;
       break;
     }
   }

   private static void handleInGameInfoKey(int keyCode)
   {
     if ((keyCode == Canvas.KEY_NUM2) || (keyCode == 1)) {
         keyFireHeldFlag = true;
     } else if ((keyCode == Canvas.KEY_NUM8) || (keyCode == 2)) {
         downPressed = true;
     }
     if ((keyCode == 7) || (keyCode == -11))
     {
       System.gc();
       gameState = 14;
     }
   }

   public static void saveMusicSettings()
   {
     // Overwrites record 1, which loadMusicSettings creates when the store is empty.
     RecordStorage.overwriteRecord("weixiaobao_music", 1, musicSetting);
   }

   public static void loadMusicSettings()
   {
     byte[] record;
     if ((record = RecordStorage.readRecord("weixiaobao_music", 1)) != null) {
         musicSetting = record;
     } else {
       musicSetting[0] = 0;
       RecordStorage.appendRecord("weixiaobao_music", musicSetting);
     }
   }

   private static void handleMusicKey(int keyCode)
   {
     // Any of these keys turns music on at level 50; a stored 0 is raised to 50 in memory only.
     if ((keyCode == 6) || (keyCode == 5) || (keyCode == Canvas.KEY_NUM5))
     {
       byte[] record;
       if ((record = RecordStorage.readRecord("weixiaobao_music", 1)) != null)
       {
         musicSetting = record;
         if (record[0] == 0) {
             musicSetting[0] = 50;
         }
       }
       else
       {
         musicSetting[0] = 50;
         RecordStorage.appendRecord("weixiaobao_music", musicSetting);
       }
       animTick2 = 0;
       gameState = 100;
     }
     else if (keyCode == 7)
     {
       musicSetting[0] = 0;
       // A record is appended only when the store is empty; an existing record is left as it is.
       if (RecordStorage.getRecordCount("weixiaobao_music") <= 0) {
           RecordStorage.appendRecord("weixiaobao_music", musicSetting);
       }
       animTick2 = 0;
       gameState = 100;
     }
   }

   // Resets all game data, then either starts a new game or restores the given save slot
   private void initGame(boolean fromSave, int slot)
   {
     loadFromSave = fromSave;
     playerName = null;
      statusText = null;
      hintText = null;
      currentMapName = null;
      int flagCount = achievementFlags.length;
      int k;
      for (k = 0; k < flagCount; ++k) {
          achievementFlags[k] = false;
      }
      goldTotal = 0;
	    adImage = null;
      for (k = 0; k < flags.length; ++k) {
          flags[k] = false;
      }
      UiAssets.sceneBase = new Actor(0, 0);
      UiAssets.sceneBase.flipped = true;
      for (k = 0; k < 4; ++k)
      {
        expProgress[k] = 0L;
        cooldownTimers[k] = 0L;
        expireTimers[k] = 0L;
        heroLevels[k] = 1;
        // Base stats come from spriteTable rows 0..3, so it needs at least four rows of nine
        // columns.
        curLife[k] = spriteTable[k][2];
        attackValues[k] = curLife[k];
        curMana[k] = spriteTable[k][3];
        heroMaxMp[k] = curMana[k];
        currentSpeed[k] = spriteTable[k][4];
        levelValues[k] = spriteTable[k][5];
        attack[k] = spriteTable[k][7];
        currentDefense[k] = spriteTable[k][8];
        formationSlots[k] = k;
      }
      for (k = 0; k < 4; ++k)
      {
        for (int m = 0; m < 20; ++m) {
            // -1 marks an empty equipment entry.
            equippedIds[k][m] = -1;
        }
        flagBytes[k] = -1;
      }
      for (k = 0; k < 4; ++k) {
          for (int m = 0; m < 20; ++m) {
              itemOwnedCounts[k][m] = 0;
          }
      }
      // Starting items for heroes 0 to 2; hero 3 starts with none.
      itemOwnedCounts[0][0] = 1;
      itemOwnedCounts[0][3] = 1;
      itemOwnedCounts[1][4] = 1;
      itemOwnedCounts[1][7] = 1;
      itemOwnedCounts[1][0] = 1;
      itemOwnedCounts[2][2] = 1;
      itemOwnedCounts[2][5] = 1;
      for (k = 0; k < 4; ++k)
      {
        attackBuff[k] = (defenseBuff[k] = slotKillCount[k] = 0);
      }
      // collect the ids of items from index 45 on whose column 4 is zero
      int availableCount = 0;
      // Ids are stored as bytes, so this relies on itemTable having fewer than 128 rows, and
      // availableItemIds must hold itemTable.length - 45 entries.
      for (k = 45; k < itemTable.length; ++k)
      {
        if (itemTable[k][4] == 0)
        {
          availableItemIds[availableCount] = ((byte)k);
          ++availableCount;
        }
      }
      // With no matching item, availableItems keeps whatever it held before.
      if (availableCount > 0)
      {
        availableItems = new int[availableCount];
        for (k = 0; k < availableCount; ++k) {
            availableItems[k] = availableItemIds[k];
        }
      }
    adImage = coPak.getImage("/ad.png");
    UiAssets.currentScene = (UiAssets.currentStage = 0);
   
   
   for (k = 0; k < 4; ++k) {
       for (int n = 0; n < 5; ++n) {
           equipmentSlots[k][n] = -1;
       }
   }
   for (k = 0; k < baseCounts.length; ++k)
   {
     baseCounts[k] = 0;
     availableItems2[k] = -1;
   }
   ScriptEngine.lines = new Vector(90);
   for (k = 0; k < ScriptEngine.varValues.length; ++k) {
       ScriptEngine.varValues[k] = 0;
   }
   ScriptEngine.runState = 1;
   UiAssets.timer.advance();
   if (!fromSave)
   {
     ScriptEngine.loadScript(GameState.coPak, "/start.s");
     // money and the script variable "money" must stay equal; both are set together here and after
     // loading.
     money = 800;
     ScriptEngine.setVar("money", 800);
     gameMode = 0;
     ScriptEngine.visitedLabels = new Vector();
     ScriptEngine.visitedLabels.removeAllElements();
   }
   else
   {
     // Any read failure is swallowed here; runState then stays 0 and the fields read before the
     // failure keep their restored values.
     try
     {
       // With no save in this slot, this returns after the reset with no script loaded.
       if (RecordStorage.getRecordCount("weixiaobao_" + slot) <= 0) {
           ScriptEngine.runState = 1;
           return;
       }
       // runState stays 0 while the record is read and is set back to 1 only after a complete
       // load.
       ScriptEngine.runState = 0;
       ScriptEngine.lines.removeAllElements();
       ScriptEngine.blockEnd = 0;
       System.gc();
       displayText = " ";

       // the fields below are read in the order the save record stores them
       DataInputStream in;
       ByteArrayInputStream byteStream = new ByteArrayInputStream(RecordStorage.readRecord("weixiaobao_" + slot, 1));
       // varValues must be at least as long as the saved count.
       int count = (in = new DataInputStream(byteStream)).readShort();
       int n;
       for (n = 0; n < count; ++n) {
           ScriptEngine.varValues[n] = in.readInt();
       }
       // These short values survive only in startX/startY; currentScene and currentStage are
       // overwritten later by the int values read near the end of the record.
       UiAssets.currentScene = in.readShort();
       UiAssets.currentStage = in.readShort();
       UiAssets.sceneBase.screenX = in.readShort();
       UiAssets.sceneBase.screenY = in.readShort();
       UiAssets.sceneBase.worldX = in.readShort();
       UiAssets.sceneBase.worldY = in.readShort();
       UiAssets.sceneBase.dirY = in.readByte();
       savedIdCount = in.readByte();
       for (n = 0; n < savedIdCount; ++n) {
           savedIds[n] = in.readInt();
       }
       startX = UiAssets.currentScene;
       startY = UiAssets.currentStage;
       // The length prefix is a single signed byte, so each saved name must be at most 127 bytes.
       // It is decoded with the platform default encoding.
       byte[] mapNameBytes = new byte[in.readByte()];
       in.read(mapNameBytes);
       mapName = new String(mapNameBytes);
       byte[] scriptNameBytes = new byte[in.readByte()];
       in.read(scriptNameBytes);
       String scriptName = new String(scriptNameBytes);
       money = in.readInt();
       ScriptEngine.setVar("money", money);
       for (n = 0; n < baseCounts.length; ++n) {
           baseCounts[n] = in.readInt();
       }
         for (n = 0; n < 4; ++n)
         {
           int j;
           for (j = 0; j < 5; ++j) {
               equipmentSlots[n][j] = in.readByte();
           }
           for (j = 0; j < 20; ++j) {
               equippedIds[n][j] = in.readByte();
           }
           for (j = 0; j < 20; ++j) {
               itemOwnedCounts[n][j] = in.readByte();
           }
           formationSlots[n] = in.readByte();
           flagBytes[n] = in.readByte();
           expProgress[n] = in.readLong();
           cooldownTimers[n] = in.readLong();
           expireTimers[n] = in.readLong();
           heroLevels[n] = in.readByte();
           curLife[n] = in.readInt();
           attackValues[n] = in.readInt();
           curMana[n] = in.readInt();
           heroMaxMp[n] = in.readInt();
           currentSpeed[n] = in.readInt();
           levelValues[n] = in.readInt();
           attack[n] = in.readInt();
           currentDefense[n] = in.readInt();
           // stageTable is indexed [row][hero] here, so each of the four heroes fills one column
           // of 16 rows.
           for (j = 0; j < 16; ++j) {
               UiAssets.stageTable[j][n] = in.readShort();
           }
         }
         UiAssets.currentScene = in.readInt();
         UiAssets.currentStage = in.readInt();
         goldTotal = in.readInt();
         for (n = 0; n < flags.length; ++n) {
             flags[n] = in.readBoolean();
         }
         emptyText = in.readUTF();
         playMinutes = in.readInt();
         bonusTier = in.readByte();
         expMultiplier = in.readByte();
         hasSpecial = in.readBoolean();
         hasBonus = in.readBoolean();
         gameFlags = in.readInt();
         ScriptEngine.currentLabel = in.readUTF();
         n = in.readInt();
         ScriptEngine.visitedLabels = new Vector();
         ScriptEngine.visitedLabels.removeAllElements();
         for (int j = 0; j < n; ++j) {
             ScriptEngine.visitedLabels.addElement(in.readUTF());
         }
         GameState.autoPlay = in.readBoolean();
         GameState.fastMode = in.readBoolean();
         GameState.busy = in.readBoolean();
         battleTurn = in.readInt();
         counterL = in.readInt();
         counterM = in.readInt();
         counterN = in.readInt();
         debug = in.readBoolean();
         lastX = UiAssets.sceneBase.screenX;
         lastY = UiAssets.sceneBase.screenY;
         lastWidth = UiAssets.sceneBase.worldX;
         lastHeight = UiAssets.sceneBase.worldY;
         lastDirection = UiAssets.sceneBase.dirY;
       
         ScriptEngine.lineIndex = 0;
         // Two script lines are queued from the saved strings, with lineIndex reset to 0 before
         // pushPosition saves the position.
         ScriptEngine.lines.addElement("\035" + mapName);
         ScriptEngine.lines.addElement("\006" + scriptName);
       
         in.close();
         ScriptEngine.pushPosition();
	  	 System.gc();
	  	 ScriptEngine.runState = 1;
     }
     catch (Exception e) {}
   }
   }

    private ScrollText resultMenu;
    private ScrollText rewardMenu;

    // Writes the whole game state into the record store of the given slot.
    public final void saveGame(int slot) {
        // Before writing, the formation is rebuilt from the party size: one member gives {0, -1,
        // -1}, three give {0, 1, 2}, and two give 0 and -1 with slot 1 set to the kind of the
        // in-party actor among the first two script npcs. Any other size leaves the previous slots
        // untouched.
        if (items.size() == 1) {
            formationSlots[0] = 0;
            formationSlots[2] = -1;
            formationSlots[1] = -1;
        } else if (items.size() == 2) {
            formationSlots[0] = 0;
            formationSlots[2] = -1;
            for (int idx = 0; idx < 2; idx++) {
                Actor fighter;
                if ((fighter = (Actor) ScriptEngine.npcs.elementAt(idx)).flipped) {
                    formationSlots[1] = fighter.kind;
                }
            }
        } else if (items.size() == 3) {
            for (int idx = 0; idx < 3; idx++) {
                formationSlots[idx] = idx;
            }
        }
        // Each slot keeps its own record store, named by the prefix plus the slot number, e.g.
        // slot 2 uses "weixiaobao_2"; the old store is deleted once the new record is built, so the
        // store holds only this one record and a failed write keeps the old save.
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).writeShort(ScriptEngine.varCount);
            for (int idx = 0; idx < ScriptEngine.varCount; idx++) {
                out.writeInt(ScriptEngine.varValues[idx]);
            }
            out.writeShort(UiAssets.currentScene);
            out.writeShort(UiAssets.currentStage);
            out.writeShort(UiAssets.sceneBase.screenX);
            out.writeShort(UiAssets.sceneBase.screenY);
            out.writeShort(UiAssets.sceneBase.worldX);
            out.writeShort(UiAssets.sceneBase.worldY);
            out.writeByte(UiAssets.sceneBase.dirY);
            out.writeByte(this.savedIdCount);
            int idx;
            for (idx = 0; idx < this.savedIdCount; idx++) {
                out.writeInt(savedIds[idx]);
            }
            // Each string is prefixed by a single length byte, the length of its encoded bytes,
            // so it must stay under 128 bytes.
            out.writeByte(mapName.getBytes().length);
            out.write(mapName.getBytes());
            out.writeByte(lastMessage.getBytes().length);
            out.write(lastMessage.getBytes());
            out.writeInt(money);
            for (idx = 0; idx < baseCounts.length; idx++) {
                out.writeInt(baseCounts[idx]);
            }
            int j;
            // Four heroes are always written, each as 5 equipment bytes, 20 equipped ids, 20 owned
            // counts, the scalar stats and 16 shorts from column idx of the stage table; all those
            // arrays must have at least these lengths.
            for (idx = 0; idx < 4; idx++) {
                for (j = 0; j < 5; j++) {
                    out.writeByte(equipmentSlots[idx][j]);
                }
                for (j = 0; j < 20; j++) {
                    out.writeByte(equippedIds[idx][j]);
                }
                for (j = 0; j < 20; j++) {
                    out.writeByte(itemOwnedCounts[idx][j]);
                }
                // Slots are stored as signed bytes, so -1 for an empty position survives the round
                // trip.
                out.writeByte(this.formationSlots[idx]);
                out.writeByte(flagBytes[idx]);
                out.writeLong(expProgress[idx]);
                out.writeLong(cooldownTimers[idx]);
                out.writeLong(expireTimers[idx]);
                out.writeByte(heroLevels[idx]);
                out.writeInt(curLife[idx]);
                out.writeInt(attackValues[idx]);
                out.writeInt(curMana[idx]);
                out.writeInt(heroMaxMp[idx]);
                out.writeInt(currentSpeed[idx]);
                out.writeInt(levelValues[idx]);
                out.writeInt(attack[idx]);
                out.writeInt(currentDefense[idx]);
                for (j = 0; j < 16; j++) {
                    out.writeShort(UiAssets.stageTable[j][idx]);
                }
            }
            // Scene and stage were already written as shorts above and are written again here as
            // ints; a reader has to consume both copies.
            out.writeInt(UiAssets.currentScene);
            out.writeInt(UiAssets.currentStage);
            out.writeInt(goldTotal);
            for (idx = 0; idx < flags.length; idx++) {
                out.writeBoolean(flags[idx]);
            }
            out.writeUTF(hintText2);
            // The cast applies before the division, so elapsed milliseconds become whole minutes,
            // e.g. 150000 ms adds 2; the timestamp is then reset so the next save counts from
            // here.
            this.playMinutes += (int) (System.currentTimeMillis() - this.lastFrameTime) / 60000;
            this.lastFrameTime = System.currentTimeMillis();
            out.writeInt(this.playMinutes);
            out.writeByte(this.bonusTier);
            out.writeByte(this.expMultiplier);
            out.writeBoolean(this.hasSpecial);
            out.writeBoolean(this.hasBonus);
            out.writeInt(this.gameFlags);
            out.writeUTF(ScriptEngine.currentLabel);
            out.writeInt(ScriptEngine.visitedLabels.size());
            for (idx = 0; idx < ScriptEngine.visitedLabels.size(); idx++) {
                out.writeUTF((String) ScriptEngine.visitedLabels.elementAt(idx));
            }
            out.writeBoolean(autoPlay);
            out.writeBoolean(fastMode);
            out.writeBoolean(busy);
            out.writeInt(battleTurn);
            out.writeInt(counterL);
            out.writeInt(counterM);
            out.writeInt(counterN);
            out.writeBoolean(debug);
            byte[] data = buffer.toByteArray();
            RecordStorage.deleteStore("weixiaobao_" + slot);
            RecordStorage.appendRecord("weixiaobao_" + slot, data);
            buffer.close();
            out.close();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Reports false when the store has no records and also when opening it throws, such as for a
     * slot never saved.
     */
    public static boolean hasSave(final int slot) {
        boolean exists = false;
        try {
            if (RecordStorage.getRecordCount("weixiaobao_" + slot) > 0) {
                exists = true;
            } else {
                exists = false;
            }
        } catch (Exception ex) {
        }
        return exists;
    }

    /**
     * The integer division makes the second factor 1 for levels 0 to 99 and 2 from level 100, e.g.
     * level 9 costs 10 * 80 * 1 = 800.
     */
    public static long getLevelCost(final int heroId) {
        return (heroLevels[heroId] + 1) * 80 * ((100 + heroLevels[heroId]) / 100);
    }

    // True for the confirm keys 5, 6 and 53.
    public static boolean isConfirmKey(final int keyCode) {
        if (keyCode != 6 && keyCode != Canvas.KEY_NUM5 && keyCode != 5) {
            return false;
        }
        return true;
    }

    // Whether the last pointer position lies strictly inside the rectangle.
    private boolean isInRect(final int x, final int y, final int w, final int h) {
        if (pointerX > x && pointerX < x + w && pointerY > y && pointerY < y + h) {
            return true;
        }
        return false;
    }

    /**
     * Releasing the pointer clears all held-direction and fire flags; in state 18 it also
     * unpauses.
     */
    protected final void pointerReleased(final int x, final int y) {
        keyRightHeld = false;
        keyLeftHeld = false;
        downPressed = false;
        keyFireHeldFlag = false;
        if (gameState == 18) {
            UiAssets.paused = false;
        }
    }

    /**
     * Touch maps to keys: the 40-pixel bottom-left square sends 6, the bottom-right square sends
     * 7, anywhere else inside the screen sends 5. The bounds are strict, so a touch exactly on a
     * screen edge sends nothing.
     */
    protected final void pointerPressed(final int x, final int y) {
        this.pointerX = x;
        this.pointerY = y;
        if (isInRect(0, screenHeight - 40, 40, 40)) {
            keyPressed(6);
            return;
        }
        if (isInRect(screenWidth - 40, screenHeight - 40, 40, 40)) {
            keyPressed(7);
            return;
        }
        if (isInRect(0, 0, screenWidth, screenHeight)) {
            keyPressed(5);
        }
    }

    /**
     * Keys are ignored entirely while stage is 5 or lower. Negative codes are folded to positive
     * ones.
     */
    public final void keyPressed(final int keyCode) {
        if (stage <= 5) {
            return;
        }
        int key = Math.abs(keyCode);
        // While busy, only key 7 does anything, by finishing the bottom overlay; other keys are
        // dropped rather than queued.
        if (busy2) {
            if (bottomOverlay != null && key == 7) {
                bottomOverlay.finished = true;
            }
            return;
        }
        // A single slot holds the pending key, so a second press before the game loop takes it
        // replaces the first.
        pendingKey = key;
        keyPending = true;
    }

    // Dispatches a key to the handler of the current game state.
    private synchronized void handleKey(final int keyCode) {
        // While the script engine is in run state 1 or 2, state 18 accepts only key 6.
        if (ScriptEngine.runState == 2 || ScriptEngine.runState == 1) {
            if (gameState == 18 && keyCode != 6) {
                return;
            }
        }
        if (busy2) {
            return;
        }
        int tick = 0;
        switch (gameState) {

            case 7:
                handleMenuScreenKey(keyCode);
                return;

            case 8:
                handleDialogKey(keyCode);
                return;

            case 9:
                handleBattleDialogKey(keyCode);
                return;

            case 10:
                // Confirm restores the panel only while bonusLevel is zero or below.
                if (isConfirmKey(keyCode) && bonusLevel <= 0) {
                    restorePanel();
                    return;
                }
                break;

            case 36:
                handleInfoKey(keyCode);
                return;

            case 56:
                handleInGameInfoKey(keyCode);
                return;

            case 48:
                handleMoreGamesKey(keyCode);
                return;

            case 13:
                ((ScrollText) null).handleKey(keyCode);
                return;

            case 118:
                handleMusicKey(keyCode);
                return;

            case 99:
                handleExitConfirmKey(keyCode);
                return;

            case 89:
                handlePromoKey(keyCode);
                return;

            case 35:
                dataManager.handleKey(keyCode);
                switch (keyCode) {

                    // Back returns to whichever state was stored in confirmKey when this screen
                    // opened.
                    case -11:
                    case 7:
                        gameState = confirmKey;
                        return;

                }
                return;

            case 18:
                handleMapKey(keyCode);
                return;

            case 34:
                ((ScrollText) null).handleKey(keyCode);
                switch (keyCode) {

                    case -11:
                    case 7:
                        gameState = confirmKey;
                        break;

                }
                return;

            case 15:
                if (audio.isActive()) {
                    audio.handleKey(keyCode);
                    return;
                }
                if (battleEnded) {
                    messageTimer = 0;
                    return;
                }
                // busy2 blocks input while the key is handled; it is cleared again only if no
                // target was confirmed, so a confirmed attack leaves it set for state 25.
                tick = 0;
                busy2 = true;
                if (aniState == -1) {
                    System.out.println("STATE_FIGHT  4 \u76ee\u524d\u8fd8\u6ca1\u6709\u52a8\u753b\u72b6\u6001");
                    moveFocus(heroes, keyCode);
                }
                if (activeHeroIndex != -1 && activeDialog != null) {
                    System.out.println("m_nTargetEnemyIdx \u9009\u62e9\u654c\u4eba\u5bf9\u8c61 = " + activeHeroIndex);
                    switch (keyCode) {

                        case 5:
                        case 6:
                        case Canvas.KEY_NUM5:
                            System.out.println("\u9009\u4e2d\u654c\u4eba\u540e\u5f00\u59cb\u6253\u67b6\u4e86\u3002");
                            tickHeroBuffs(activeIndex2[0]);
                            busy2 = true;
                            tick = 1;
                            heroes[activeHeroIndex].showShadow = false;
                            activeDialog = null;
                            System.gc();
                            aniReset = true;
                            changeState(25);
                            break;

                        case 7:
                            activeDialog.visible = true;
                            clearFocus(autoAttack);
                            activeDialog.makeActive();
                            activeDialog.showCursor = true;
                            aniReset = true;
                            break;

                    }
                }
                if (tick == 0) {
                    if (activeDialog != null && activeDialog.showCursor) {
                        activeDialog.handleKey(keyCode);
                    }
                    busy2 = false;
                    return;
                }
                break;
            case 110:
                handleTitleKey(keyCode);
                return;

            case 33:
                handleVolumeKey(keyCode);
                return;

            case 105:
                if (keyCode == 6) {
                    resumeGame();
                    return;
                }
                break;

            case 119:
                ((ScrollText) null).handleKey(keyCode);
                int row = ((ScrollText) null).getSelectedIndex();
                if (keyCode != 5 && keyCode != Canvas.KEY_NUM5 && keyCode != 6) {
                    if (keyCode != 7 && keyCode != -11) {
                        break;
                    }
                    resultMenu = null;
                    System.gc();
                    gameOverMenu.makeActive();
                    gameState = 12;
                    return;
                }
                // The last row leaves to state 12 and the second-to-last shows the skill
                // description; every other row applies the skill.
                if (row == ((ScrollText) null).visibleRows - 1) {
                    resultMenu = null;
                    System.gc();
                    gameOverMenu.makeActive();
                    gameState = 12;
                    return;
                }
                if (row == ((ScrollText) null).visibleRows - 2) {
                    ScriptEngine.showMessage(skillDescriptions[activeIndex], 0, false);
                    return;
                }
                if (getSkillParam(activeIndex, 1) == 1 && getSkillParam(activeIndex, 4) == 1) {
                    Actor target = (Actor) items.elementAt(row);
                    Actor caster = (Actor) items.elementAt(actorIndex);
                    // nextInt() % 5 ranges from -4 to 4, so the amount is 96% to 104% of the
                    // computed value, e.g. 200 gives 192 to 208.
                    damageDealt = computeValue(activeIndex, caster.kind) * (100 + UiAssets.random.nextInt() % 5) / 100;
                    int cost = skillManaCost(activeIndex);
                    // Mana is checked before anything changes, so a refused skill leaves every
                    // stat as it was.
                    if (curMana[caster.kind] < cost) {
                        ScriptEngine.showMessage("\u7075\u6c14\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u6b64\u6280\u80fd\uff01", 1000, false);
                        return;
                    }
                    // Both life values are raised by the same amount and each is capped at that
                    // actor's attackValues entry.
                    curLife[target.kind] += damageDealt;
                    if (curLife[target.kind] > attackValues[target.kind]) {
                        curLife[target.kind] = attackValues[target.kind];
                    }
                    currentHp[target.kind] += damageDealt;
                    if (currentHp[target.kind] > attackValues[target.kind]) {
                        currentHp[target.kind] = attackValues[target.kind];
                    }
                    curMana[caster.kind] -= cost;
                    ScriptEngine.showMessage("\u6280\u80fd\u4f7f\u7528\u6210\u529f\uff01", 1000, false);
                    return;
                }
                // Cell 4 equal to 2 marks a skill that applies the same amount to every party
                // member, paid once by the caster.
                if (getSkillParam(activeIndex, 1) == 1 && getSkillParam(activeIndex, 4) == 2) {
                    Actor caster = (Actor) items.elementAt(actorIndex);
                    damageDealt = computeValue(activeIndex, caster.kind) * (100 + UiAssets.random.nextInt() % 5) / 100;
                    int cost = skillManaCost(activeIndex);
                    if (curMana[caster.kind] < cost) {
                        ScriptEngine.showMessage("\u7075\u6c14\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u6b64\u6280\u80fd\uff01", 1000, false);
                        return;
                    }
                    int k;
                    Actor member;
                    for (k = 0; k < items.size(); k++) {
                        member = (Actor) items.elementAt(k);
                        curLife[member.kind] += damageDealt;
                        if (curLife[member.kind] > attackValues[member.kind]) {
                            curLife[member.kind] = attackValues[member.kind];
                        }
                        currentHp[member.kind] += damageDealt;
                        if (currentHp[member.kind] > attackValues[member.kind]) {
                            currentHp[member.kind] = attackValues[member.kind];
                        }
                    }
                    curMana[caster.kind] -= cost;
                    ScriptEngine.showMessage("\u6280\u80fd\u4f7f\u7528\u6210\u529f\uff01", 1000, false);
                    return;
                }
                break;

            case 23:
                gameOverMenu.handleKey(keyCode);
                Actor[] targets = heroes;
                if (keyCode != 7 && keyCode != -11) {
                    // A negative equipped id marks an empty skill slot and is ignored.
                    if (isConfirmKey(keyCode) && equippedIds[enemies[activeIndex2[0]].kind][gameOverMenu.getSelectedIndex()] >= 0) {
                        gameOverMenu.visible = false;
                        activeDialog.visible = false;
                        activeIndex = equippedIds[enemies[activeIndex2[0]].kind][gameOverMenu.getSelectedIndex()];
                        // Not enough mana restores both menus and clears the chosen skill, staying
                        // in state 23.
                        if (curMana[enemies[activeIndex2[0]].kind] < skillManaCost(activeIndex)) {
                            ScriptEngine.showMessage("\u7075\u6c14\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u6b64\u6280\u80fd\uff01", 1000, false);
                            gameOverMenu.showCursor = false;
                            gameOverMenu.visible = true;
                            activeDialog.visible = true;
                            gameState = 23;
                            activeIndex = -1;
                        } else {
                            busy2 = true;
                            if (activeHeroIndex == -1) {
                                // Pick the first valid target for the chosen skill
                                tick = 1;
                                int targetIndex = 0;
                                // Cast type 2 takes the first target at once even if it is dying;
                                // other types skip dying targets, wrapping back to index 0.
                                while (tick != 0) {
                                    int castType;
                                    if ((castType = getSkillParam(activeIndex, 1)) == 1 || castType == 2) {
                                        System.out.println("m_nCurrentCastingSkillID = 1   =" + castType);
                                        targets = enemies;
                                        autoAttack = true;
                                        enemies[activeIndex2[0]].showShadow = false;
                                    }
                                    if (castType == 2) {
                                        escaped = false;
                                        targets[targetIndex].showShadow = true;
                                        activeHeroIndex = targetIndex;
                                        tick = 0;
                                        continue;
                                    }
                                    if (!targets[targetIndex].dying) {
                                        escaped = false;
                                        // Cell 4 equal to 2 marks every target at once, so focus
                                        // movement is skipped below.
                                        if (getSkillParam(activeIndex, 4) == 2) {
                                            escaped = true;
                                        }
                                        if (escaped) {
                                            for (int k = 0; k < targets.length; k++) {
                                                targets[k].showShadow = true;
                                            }
                                        } else {
                                            targets[targetIndex].showShadow = true;
                                        }
                                        activeHeroIndex = targetIndex;
                                        tick = 0;
                                        continue;
                                    }
                                    targetIndex++;
                                    if (targetIndex > targets.length - 1) {
                                        targetIndex = 0;
                                    }
                                }
                                gameOverMenu.showCursor = false;
                                gameOverMenu.makeActive();
                                busy2 = false;
                                return;
                            }
                        }
                    }
                } else {
                    // With a target already chosen, back only drops the target and reshows the
                    // skill menu with the shadow on the acting enemy; with none, it closes the
                    // skill menu and returns to state 15.
                    if (activeHeroIndex != -1) {
                        gameOverMenu.visible = true;
                        activeDialog.visible = true;
                        clearFocus(autoAttack);
                        gameOverMenu.showCursor = true;
                        gameOverMenu.makeActive();
                        escaped = false;
                        autoAttack = false;
                        gameState = 23;
                        activeIndex = -1;
                        for (tick = 0; tick < enemies.length; tick++) {
                            if (activeIndex2[0] == tick) {
                                enemies[tick].showShadow = true;
                            } else {
                                enemies[tick].showShadow = false;
                            }
                        }
                    } else {
                        activePanel = null;
                        activeDialog.visible = true;
                        gameOverMenu = null;
                        activeDialog.makeActive();
                        aniReset = true;
                        gameState = 15;
                    }
                    System.gc();
                }
                if (autoAttack) {
                    targets = enemies;
                }
                if (!escaped) {
                    System.out.println("\u5982\u679c\u4e0d\u662f\u7fa4\u653b\u6280\u80fd\uff0c\u9009\u62e9\u653b\u51fb\u7684\u4eba\u7269");
                    moveFocus(targets, keyCode);
                }
                if (activeHeroIndex != -1 && isConfirmKey(keyCode)) {
                    tickHeroBuffs(activeIndex2[0]);
                    busy2 = true;
                    for (tick = 0; tick < targets.length; tick++) {
                        targets[tick].showShadow = false;
                    }
                    aniReset = true;
                    gameState = 15;
                    changeState(30);
                    setupSkill(activeIndex, autoAttack);
                    // Mana is paid only once the action has started, after the target is
                    // confirmed.
                    curMana[enemies[activeIndex2[0]].kind] -= skillManaCost(activeIndex);
                    gameOverMenu = null;
                    activeDialog = null;
                    System.gc();
                    // Cast type 2 also revives the chosen hero.
                    if (getSkillParam(activeIndex, 1) == 2) {
                        reviveHero(activeHeroIndex, 3);
                    }
                    busy2 = false;
                    return;
                }
                break;

            case 21:
                hudPanel.handleKey(keyCode);
                if (keyCode == 7 || keyCode == -11) {
                    ((ScrollText) null).makeActive();
                    if (hudPanel != null) {
                        hudPanel = null;
                    }
                    gameState = 22;
                }
                repaint();
                return;

            case 120:
                ((ScrollText) null).handleKey(keyCode);
                if (keyCode != 7 && keyCode != -11) {
                    break;
                }
                scorePanel = null;
                ((ScrollText) null).makeActive();
                gameState = 19;
                return;

            case 121:
                ((ScrollText) null).handleKey(keyCode);
                if (keyCode != 7 && keyCode != -11) {
                    break;
                }
                rewardMenu = null;
                ((ScrollText) null).makeActive();
                gameState = 19;
                return;

            case 106:
                headerPanel.handleKey(keyCode);
                switch (keyCode) {

                    case 5:
                    case 6:
                    case Canvas.KEY_NUM5:
                        // The index is read before the panel is dropped and stored in the script
                        // variable "choice" before the script loads, so the script can read it.
                        int selected = headerPanel.getSelectedIndex();
                        headerPanel = null;
                        gameState = 18;
                        ScriptEngine.setVar("choice", selected);
                        ScriptEngine.loadScript(gameMidlet, lastChoice);
                        break;

                }
                return;

            // Key 7 walks back through the screens 111, 112, 109 and finally state 18, making each
            // previous panel active again.
            case 111:
                equipMenu.handleKey(keyCode);
                if (keyCode == 7) {
                    equipMenu = null;
                    helpPanel.makeActive();
                    gameState = 112;
                    return;
                }
                break;

            case 112:
                helpPanel.handleKey(keyCode);
                if (keyCode == 7) {
                    helpPanel = null;
                    mainMenu.makeActive();
                    gameState = 109;
                    return;
                }
                break;

            case 109:
                mainMenu.handleKey(keyCode);
                if (keyCode == 7) {
                    mainMenu = null;
                    gameState = 18;
                    return;
                }
                break;

            default:
                break;
        }
        return;
    }

    private void handleMapKey(int keyCode) {
        if (disabled) return;
        switch (keyCode) {
            // Each action accepts both a game key code and a digit key code ('2', '8', '4', '6'
            // and '5' for fire). Direction flags are cleared again in keyReleased.
            case 1:
            case Canvas.KEY_NUM2:
                keyFireHeldFlag = true;
                UiAssets.paused = true;
                break;
            case 2:
            case Canvas.KEY_NUM8:
                downPressed = true;
                UiAssets.paused = true;
                break;
            case Canvas.KEY_NUM4:
            case 3:
                keyLeftHeld = true;
                UiAssets.paused = true;
                break;
            case 4:
            case Canvas.KEY_NUM6:
                keyRightHeld = true;
                UiAssets.paused = true;
                break;
            case Canvas.KEY_NUM5:
            case 5:
                // Interaction is ignored while a script is running or loading is blocked, so one
                // script never starts on top of another.
                if (ScriptEngine.runState != 0 || loadBlocked) break;
                String scriptPath;
                if ((scriptPath = UiAssets.effectRef.labelAt(fileIndex)) != null) {
                    ScriptEngine.loadScript(gameMidlet, "/" + scriptPath);
                    ScriptEngine.runState = 1;
                }

                if (UiAssets.timer.getNpc(defaultTeamId) != null && activeDialog == null) {
                    // When the script variable "s" is 5, the NPC is turned to face the player's
                    // direction before its script runs.
                    if (ScriptEngine.getVar("s") == 5) {
                        UiAssets.timer.getNpc(defaultTeamId).setDirectionKey(UiAssets.sceneBase.dirY);
                    }

                    if (UiAssets.timer.getNpc(defaultTeamId).spawnDelay > 0) {
                        if (UiAssets.timer.getNpc(defaultTeamId).label != null) {
                            ScriptEngine.loadScript(gameMidlet, UiAssets.timer.getNpc(defaultTeamId).label);
                        }

                        ScriptEngine.runState = 1;
                    }
                }
                break;
            case 6:
                break;
            case 7:
                audio.setActive(true);
                confirmKey = 18;
                gameState = 7;
        }
    }

    private void handleTitleKey(int keyCode) {
        if (keyCode != 3 && keyCode != Canvas.KEY_NUM4) {
            if (keyCode != 4 && keyCode != Canvas.KEY_NUM6) {
                if (isConfirmKey(keyCode)) {
                    switch (menuCursor) {
                        case 0:
                            gameState = 16;
                            beginLoad(false, 0);
                            return;
                        case 1:
                            confirmKey = 110;

                            // All ten save titles are refreshed before the load list is built, so
                            // the list always reflects the store.
                            for (int slot = 0; slot < 10; slot++) {
                                loadSlot(slot);
                            }

                            if (confirmKey == 110) {
                                dataManager = new ScrollText(archiveNames, 0, 0, 5, 1, screenWidth - 40);
                            } else {
                                dataManager = new ScrollText(archiveNames, 0, 0, 5, 1, 150);
                            }

                            dataManager.showFrame = false;
                            dataManager.clipText = true;
                            dataManager.centerVertically();
                            dataManager.centerHorizontally();
                            ScrollText.activeMenu = dataManager;
                            gameState = 35;
                            return;
                        case 2:
                            gameState = 48;
                            return;
                        case 3:
                            confirmKey = 110;
                            helpPanel2 = new ScrollText(menuLabels, 0, 0, 1, 1, 110);
                            updateVolumeLabel();
                            helpPanel2.showFrame = false;
                            helpPanel2.centerVertically();
                            helpPanel2.centerHorizontally();
                            ScrollText.activeMenu = helpPanel2;
                            gameState = 33;
                            return;
                        case 4:
                        case 5:
                            // Entries 4 and 5 map to intro texts 0 and 1.
                            currentPanel = new ScrollingLabel(TextStyle.introTexts[menuCursor - 4], 180, 260);
                            gameState = 36;
                            return;
                        case 6:
                            gameState = 99;
                            return;
                        default:
                            return;
                    }
                }

                return;
            }

            // The main menu has seven entries, 0..6. Right moves down and left moves up, each
            // wrapping at the ends.
            ++menuCursor;
            if (menuCursor > 6) {
                menuCursor = 0;
            }

            flashReturn = true;
            return;
        }

        --menuCursor;
        if (menuCursor < 0) {
            menuCursor = 6;
        }

        flashArrow = true;
    }

    private static void handleDialogKey(int keyCode) {
        if (isConfirmKey(keyCode)) {
            // The first confirm press shows the whole two-line page: savedState is 2 when two
            // lines remain, otherwise 1. The second press moves on by two lines.
            if (!pageToggle) {
                pageToggle = true;
                if (pageLabels.length - lineIndex >= 2) {
                    savedState = 2;
                    return;
                }

                savedState = 1;
                return;
            }

            pageToggle = false;
            lineIndex += 2;
            savedState = 0;
            charIndex = 0;
            // After the last page the dialogue hands control back to the script in state 18, and
            // the background image is released for memory.
            if (lineIndex >= pageLabels.length) {
                confirmKey = 8;
                ScriptEngine.runState = 1;
                gameState = 18;
                backgroundImage = null;
                System.gc();
            }
        }
    }

    private void handleBattleDialogKey(int keyCode) {
        if (!isConfirmKey(keyCode)) {
            return;
        }
        if (pageToggle) {
            pageToggle = false;
            lineIndex += 2;
            savedState = 0;
            charIndex = 0;
            if (lineIndex < pageLabels.length) {
                return;
            }
            confirmKey = 9;
            ScriptEngine.runState = 1;
            gameState = 15;
            backgroundImage = null;
            aniReset = true;
            // A pending save takes priority over showing the title menu.
            if (savePending) {
                changeState(31);
                return;
            }
            if (activeIndex2[0] != -1) {
                createBattleMenu();
            }
            return;
        }
        pageToggle = true;
        if (pageLabels.length - lineIndex >= 2) {
            savedState = 2;
            return;
        }
        savedState = 1;
    }

    private void handleVolumeKey(int keyCode) {
        if (keyCode != 6 && keyCode != 5 && keyCode != Canvas.KEY_NUM5) {
            if (keyCode != 3 && keyCode != Canvas.KEY_NUM4 && keyCode != 2 && keyCode != Canvas.KEY_NUM8) {
                if (keyCode == 4 || keyCode == Canvas.KEY_NUM6 || keyCode == 1 || keyCode == Canvas.KEY_NUM2) {
                    // Volume moves in steps of 25 and wraps. 100 + 25 = 125 becomes 0, and 0 - 25
                    // = -25 becomes 100, so it stays within 0..100.
                    if (musicSetting[0] <= 100) {
                        musicSetting[0] += 25;
                    }

                    if (musicSetting[0] > 100) {
                        musicSetting[0] = 0;
                    }
                }
            } else {
                if (musicSetting[0] >= 0) {
                    musicSetting[0] -= 25;
                }

                if (musicSetting[0] < 0) {
                    musicSetting[0] = 100;
                }
            }

            // The volume change is applied to the running sound and saved only when a sound object
            // exists. The label is updated either way.
            if (UiAssets.sceneRef != null) {
                UiAssets.sceneRef.rewind();
                UiAssets.sceneRef.play();
                saveMusicSettings();
            }

            updateVolumeLabel();
            helpPanel2.handleKey(keyCode);
            if (keyCode == 6 || keyCode == 7 || keyCode == -11 || keyCode == 5 || keyCode == Canvas.KEY_NUM5) {
                helpPanel2 = null;
                System.gc();
                // confirmKey 110 marks the screen as opened from the main menu, so leaving it
                // returns there; otherwise it returns to state 14.
                if (confirmKey == 110) {
                    gameState = 110;
                } else {
                    ScrollText.activeMenu = null;
                    gameState = 14;
                }
            }
        }
    }

    private static int skillManaCost(int skillId) {
        return getSkillParam(skillId, 2);
    }

    /**
     * 根据表数据与等级计算数值：第3列超过 10000 时按攻击力的百分比计算，
     * 否则按第6列的增长率逐级累乘，再加上第7列的每级增量
     */
    private static int computeValue(int skillId, int kind) {
        if (getSkillParam(skillId, 3) > 10000) {
            // A column 3 above 10000 is a percentage of this hero's attack: 10150 with attack 80
            // gives 80*150/100 = 120.
            return attack[kind] * (getSkillParam(skillId, 3) - 10000) / 100;
        }
        if (getSkillParam(skillId, 6) == 0) {
            return getSkillParam(skillId, 3);
        }
        // Growth compounds once per level above 1: column 3 = 100, column 6 = 10, level 3 gives
        // 100*110/100 = 110, then one more loop pass gives 121, plus 2 times column 7.
        long grown = getSkillParam(skillId, 3) * (100 + getSkillParam(skillId, 6)) / 100;
        for (int step = 0; step < heroLevels[kind] - 2; step++) {
            grown = grown * (100 + getSkillParam(skillId, 6)) / 100L;
        }
        long base;
        // At level 1 the loop runs zero times and the raw column 3 value is used, so growth starts
        // only from level 2.
        if (heroLevels[kind] - 1 == 0) {
            base = getSkillParam(skillId, 3);
        } else {
            base = grown;
        }
        return (int) (base + getSkillParam(skillId, 7) * (heroLevels[kind] - 1));
    }

    /**
     * 依次按编队中各角色的概率（表第18列）抽取，命中则返回其第17列的值
     *
     * @return 命中角色的值，都未命中时为 -1
     */
    private static int pickDropItem() {
        // Heroes roll one after another in formation order, so an earlier hero's hit stops the
        // rest from rolling.
        for (int index = 0; index < heroes.length; index++) {
            // The unsigned shift clears the sign bit, so the roll is always 0..99. A column 18
            // value of 100 or more always hits, and 0 never does.
            int roll = (UiAssets.random.nextInt() >>> 1) % 100;
            if (spriteTable[heroes[index].kind][18] > roll) {
                return spriteTable[heroes[index].kind][17];
            }
        }

        return -1;
    }

    private void restorePanel() {
        if (gameOverMenu != null) {
            ScrollText.activeMenu = gameOverMenu;
            gameOverMenu.showCursor = true;
        } else if (hudPanel != null) {
            ScrollText.activeMenu = hudPanel;
        }

        activePanel = null;
        animTick = 0;
        if (musicOn) {
            gameState = 16;
        }

        ScriptEngine.runState = 1;
        System.gc();
        // confirmKey holds the state to return to. Some codes also restore the menu that belongs
        // to that screen or drop panels that are no longer needed.
        if (confirmKey == 119) {
            gameState = 119;
            ScrollText.activeMenu = null;
        } else if (confirmKey == 111) {
            gameState = 111;
            ScrollText.activeMenu = equipMenu;
        } else if (confirmKey == 112) {
            if (menuMode == 0) {
                gameState = 112;
                ScrollText.activeMenu = helpPanel;
            } else {
                helpPanel = null;
                // In menu mode other than 0 the help panel is discarded and the item list is
                // rebuilt rather than reused.
                gameState = 109;
                buildItemList();
            }
        } else if (confirmKey == 34) {
            storyPanel = null;
            confirmMenu = null;
            gameState = 18;
        } else if (confirmKey == 120) {
            ScrollText.activeMenu = null;
            gameState = 120;
        } else if (confirmKey == 121) {
            ScrollText.activeMenu = null;
            gameState = 121;
        } else if (confirmKey == 19) {
            scorePanel = null;
            ScrollText.activeMenu = null;
            gameState = 19;
        } else {
            gameState = confirmKey;
        }
    }

    // 读取存档中的标题，其余数据只跳过
    public final void loadSlot(int slot) {

            try {
                // A slot with no records shows its number label with the "no save" text.
                if (RecordStorage.getRecordCount("weixiaobao_" + slot) <= 0) {
                    archiveNames[slot] = numberLabels[slot] + "  没有存档";
                    return;
                }

                // Fields must be read in exactly the order the save was written. Skipping one
                // field too few or too many shifts everything after it, and the title read further
                // down comes out wrong.
                byte[] data = RecordStorage.readRecord("weixiaobao_" + slot, 1);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(byteStream);
                short intCount = in.readShort();

                for (int idx = 0; idx < intCount; idx++) {
                    in.readInt();
                }

                for (int idx = 0; idx < 6; idx++) {
                    in.readShort();
                }

                in.readByte();
                byte count = in.readByte();

                for (int idx = 0; idx < count; idx++) {
                    in.readInt();
                }

                count = in.readByte();
                // Each byte string is prefixed by its length byte and read into a throwaway
                // buffer.
                in.read(new byte[count]);
                count = in.readByte();
                in.read(new byte[count]);
                in.readInt();

                // The number of skipped ints follows baseCounts.length, and the booleans below
                // follow flags.length. Resizing either array breaks reading of saves already
                // written.
                for (int idx = 0; idx < baseCounts.length; idx++) {
                    in.readInt();
                }

                // Four party members, each with a fixed-size block. Only the formation slot, time
                // and star fields are kept; the rest are skipped.
                for (int member = 0; member < 4; member++) {
                    int idx;
                    for (idx = 0; idx < 5; idx++) {
                        in.readByte();
                    }

                    for (idx = 0; idx < 20; idx++) {
                        in.readByte();
                    }

                    for (idx = 0; idx < 20; idx++) {
                        in.readByte();
                    }

                    formationSlots[member] = in.readByte();
                    in.readByte();
                    levelTimes[member] = in.readLong();
                    in.readLong();
                    in.readLong();
                    levelStars[member] = in.readByte();
                    in.readInt();
                    in.readInt();
                    in.readInt();
                    in.readInt();
                    in.readInt();
                    in.readInt();
                    in.readInt();
                    in.readInt();

                    for (idx = 0; idx < 16; idx++) {
                        in.readShort();
                    }
                }

                in.readInt();
                in.readInt();
                in.readInt();

                for (int idx = 0; idx < flags.length; idx++) {
                    in.readBoolean();
                }

                emptyText = in.readUTF();
                archiveNames[slot] = numberLabels[slot] + " " + emptyText;
                in.readInt();
                in.readByte();
                in.readByte();
                in.readBoolean();
                in.readBoolean();
                in.readInt();
                in.close();
                byteStream.close();
                in.close();
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }


    }

    public final void keyReleased(int keyCode) {
        Math.abs(keyCode);
        // Any key release clears every held direction flag, not just the released key's flag.
        keyRightHeld = false;
        keyLeftHeld = false;
        downPressed = false;
        keyFireHeldFlag = false;
        keyFireHeld = false;
        // Only the map state resumes on release, because the direction presses in handleMapKey
        // paused it.
        if (gameState == 18) {
            UiAssets.paused = false;
        }
    }

    /**
     * 获取集合中指定位置的元素
     *
     * @param index 元素位置(下标)
     * @return Actor
     */
    private static Actor partyMemberAt(int index) {
        return (Actor) items.elementAt(index);
    }

    /**
     * 以基础数量为准，扣除已装备的物品数量
     */
    public static void resetCounts() {
        // Available counts equal the base counts minus one for each equipped item. A negative slot
        // value means an empty slot, and only ids 0..44 are counted.
        int length = counts.length;

        int i;
        for (i = 0; i < length; i++) {
            counts[i] = baseCounts[i];
        }

        // Four heroes with five equipment slots each, the same shape that loadSlot skips per
        // member.
        for (i = 0; i < 4; i++) {
            for (int slot = 0; slot < 5; slot++) {
                if (equipmentSlots[i][slot] >= 0 && equipmentSlots[i][slot] < 45) {
                    --counts[equipmentSlots[i][slot]];
                }
            }
        }
    }


    public final void onMenuEvent(Object source, int eventType, int choice) {
        switch (eventType) {
            case 0:
                if (source == mainMenu) {
                    switch (choice) {
                        case 0:
                            menuMode = 0;
                            buildItemList();
                            break;
                        case 1:
                            menuMode = 1;
                            buildItemList();
                            break;
                    }
                    return;
                }

                if (source == helpPanel) {
                    selectedShopItem = helpPanel.getSelectedIndex();
                    String[] options;
                    if (menuMode == 0) {
                        // The labels are copied so the new menu gets its own array and never
                        // shares the static one.
                        options = new String[buyMenuLabels.length];
                        for (int i = 0; i < buyMenuLabels.length; i++) {
                            options[i] = buyMenuLabels[i];
                        }
                    } else {
                        options = new String[sellMenuLabels.length];
                        for (int i = 0; i < sellMenuLabels.length; i++) {
                            options[i] = sellMenuLabels[i];
                        }
                    }
                    equipMenu = new ScrollText(options, 0, 40, 3, 1, 78);
                    equipMenu.centerHorizontally();
                    // States 111 and 112 are the shop's action menu and its return to the item
                    // list.
                    gameState = 111;
                    return;
                }

                if (source == equipMenu) {
                    switch (choice) {
                        case 0:
                            equipMenu = null;
                            gameState = 112;
                            if (menuMode == 0) {
                                // Money is checked before the stack limit, so a player short of
                                // money never sees the full-stack message.
                                if (money - listItemPrice[selectedShopItem] < 0) {
                                    ScriptEngine.showMessage("\u771f\u9057\u61be\uff0c\u94b1\u4e0d\u591f\uff01", 0, false);
                                    return;
                                }
                                // A stack holds at most 99 of each item, indexed by item id, not
                                // by list position.
                                if (baseCounts[availableItemIds[selectedShopItem]] >= 99) {
                                    ScriptEngine.showMessage("\u6570\u91cf\u5df2\u6ee1\uff01", 0, false);
                                    return;
                                }
                                // Money is kept in two places. The script variable must be updated
                                // together with the field, or scripts see the old amount.
                                money -= listItemPrice[selectedShopItem];
                                ScriptEngine.setVar("money", money);
                                UiAssets.timer.addItem(availableItemIds[selectedShopItem], false);
                                ScriptEngine.showMessage("\u8d2d\u4e70\u6210\u529f\uff01", 0, false);
                            } else {
                                // Selling credits the list price, which buildItemList set to half
                                // of column 5 in sell mode.
                                money += listItemPrice[selectedShopItem];
                                ScriptEngine.setVar("money", money);
                                baseCounts[availableItemIds[selectedShopItem]]--;
                                ScriptEngine.showMessage("\u5356\u51fa\u6210\u529f\uff01", 0, false);
                            }
                            return;
                        case 1:
                            // Descriptions are indexed by item id, so the list position is mapped
                            // through availableItemIds first.
                            ScriptEngine.showMessage(armDescriptions[availableItemIds[selectedShopItem]], 0, false);
                            return;
                        case 2:
                            equipMenu = null;
                            // Cancel drops the action menu and hands focus back to the item list.
                            helpPanel.makeActive();
                            gameState = 112;
                            return;
                    }
                    return;
                }

                if (source == null) {
                    switch (choice) {
                        case 0:
                            gameState = 0;
                            aniReset = true;
                            systemMenu = null;
                            System.gc();
                            break;
                        default:
                            return;
                    }

                    if (battleEnded) {
                        if (bottomPanel != null) {
                            bottomPanel.makeActive();
                        }
                        return;
                    }

                    if (gameState == 23 && activeHeroIndex < 0) {
                        gameOverMenu.makeActive();
                        return;
                    }

                    if (gameState == 21) {
                        hudPanel.makeActive();
                        return;
                    }

                    if (gameState == 22) {
                        ((ScrollText) null).makeActive();
                        return;
                    }

                    if (gameState == 15 && activeDialog != null && activeHeroIndex < 0) {
                        activeDialog.makeActive();
                        return;
                    }
                    return;
                }

                if (source == dataManager) {
                    // An empty slot is ignored. Both menus are dropped before loading starts.
                    if (hasSave(choice)) {
                        gameState = 16;
                        dataManager = null;
                        confirmMenu = null;
                        beginLoad(true, choice);
                    }
                    return;
                }

                if (source == activeDialog) {
                    switch (choice) {
                        case 0:
                            // Attack hides the command dialog and waits for a target to be picked.
                            activeDialog.visible = false;
                            waitForSelection();
                            return;
                        case 1:
                            openSkillMenu(activeIndex2[0], 1);
                            return;
                        case 2:
                            // Defend marks the acting member in focusIndex. computeDamage then
                            // raises its defense by a quarter for one hit.
                            focusIndex = activeIndex2[0];
                            tickHeroBuffs(focusIndex);
                            removeFirstActor();
                            releasePanels();
                            aniReset = true;
                            // After the acting member is removed, spriteIndex 1 on its state
                            // triggers changeState(38) before the turn moves on.
                            if (activeIndex2 != null && enemyStates != null && enemyStates[activeIndex2[0]].spriteIndex == 1) {
                                changeState(38);
                            }
                            advanceTurn();
                            return;
                        case 3:
                            // The number image is loaded on first use only.
                            if (numberImages[0] == null) {
                                numberImages[0] = loadImage("/num1_1.png");
                            }
                            GameMenuScreen.screenState = 3;
                            GameMenuScreen.inventoryCursor = 0;
                            audio.setActive(true);
                            return;
                        case 4:
                            // retreat succeeds roughly half the time
                            if (Math.abs(UiAssets.random.nextInt() % 100) > 50 && battleLoaded) {
                                restorePanel();
                                clampValues();
                                endBattle();
                                System.gc();
                                gameState = 18;
                            } else {
                                aniReset = true;
                                ScriptEngine.showMessage("\u64a4\u9000\u5931\u8d25\uff01", 1000, false);
                                tickHeroBuffs(activeIndex2[0]);
                                removeFirstActor();
                                releasePanels();
                                ScriptEngine.runState = 1;
                                gameState = 15;
                            }
                            // Both outcomes, retreat or failure, pass through this check and
                            // advanceTurn.
                            if (activeIndex2 != null && enemyStates != null && enemyStates[activeIndex2[0]].spriteIndex == 1) {
                                changeState(38);
                            }
                            advanceTurn();
                            return;
                        default:
                            return;
                    }
                }

                if (source == null) {
                    if (availableItems2[((ScrollText) null).getSelectedIndex()] < 0
                            || baseCounts[availableItems2[((ScrollText) null).getSelectedIndex()]] <= 0) {
                        return;
                    }
                    if (getItemField(availableItems2[((ScrollText) null).getSelectedIndex()], 1) <= 4) {
                        ScriptEngine.showMessage("\u6b66\u5668\u88c5\u5907\u65e0\u6cd5\u5728\u6b64\u4f7f\u7528\uff01", 0, false);
                        return;
                    }
                    if (getItemField(availableItems2[((ScrollText) null).getSelectedIndex()], 1) == 25) {
                        ScriptEngine.showMessage("\u4efb\u52a1\u7269\u54c1\u65e0\u6cd5\u4f7f\u7528\uff01", 0, false);
                        return;
                    }
                    itemNames = new String[items.size()];
                    for (int i = 0; i < items.size(); i++) {
                        Actor member = (Actor) items.elementAt(i);
                        itemNames[i] = member.tag;
                    }
                    hudPanel = new ScrollText(itemNames, 0, 0, items.size(), 1, 63);
                    hudPanel.itemHeight = 20;
                    hudPanel.itemWidth = 63;
                    hudPanel.x = menuX + 30;
                    hudPanel.y = menuY + 50;
                    hudPanel.centerVertically();
                    hudPanel.centerHorizontally();
                    hudPanel.reset();
                    hudPanel.makeActive();
                    gameState = 21;
                    return;
                }

                if (source == hudPanel) {
                    byte itemId = availableItems2[((ScrollText) null).getSelectedIndex()];
                    int heroIdx = hudPanel.getSelectedIndex();
                    // This must be reset before dispatching, because each effect method only ever
                    // sets it to false on refusal. A stale false would keep the item from being
                    // consumed.
                    useSuccess = true;
                    // column 1 of the item table holds the item's effect type
                    if (itemId >= 0 && getItemField(itemId, 1) >= 5 && getItemField(itemId, 1) <= 19) {
                        if (getItemField(itemId, 1) == 5) {
                            applyHpRestore(heroIdx, itemId);
                        } else if (getItemField(itemId, 1) == 6) {
                            applyMpRestore(heroIdx, itemId);
                        } else if (getItemField(itemId, 1) == 7) {
                            applyHpRestore(heroIdx, itemId);
                            applyMpRestore(heroIdx, itemId);
                        } else if (getItemField(itemId, 1) >= 8 && getItemField(itemId, 1) <= 10) {
                            // Types 8..10 map to stat 1..3, for example type 9 gives stat 2, the
                            // defense boost. Types 11..15 map to permanent stat 1..5, and 16/17
                            // map to revive amount 1/2.
                            applyStatBoost(heroIdx, itemId, getItemField(itemId, 1) - 7);
                        } else if (getItemField(itemId, 1) >= 11 && getItemField(itemId, 1) <= 15) {
                            applyPermanentBoost(heroIdx, itemId, getItemField(itemId, 1) - 10);
                        } else if (getItemField(itemId, 1) == 16 || getItemField(itemId, 1) == 17) {
                            reviveHero(heroIdx, getItemField(itemId, 1) - 15);
                        } else if (getItemField(itemId, 1) == 18) {
                            cureBurn(heroIdx);
                        } else if (getItemField(itemId, 1) == 19) {
                            cureFreeze(heroIdx);
                        }

                        if (useSuccess) {
                            // Any successful item also resets a target whose spriteIndex is 1, the
                            // same state cureBurn clears.
                            if (enemyStates != null && enemyStates[heroIdx] != null && enemyStates[heroIdx].spriteIndex == 1) {
                                enemyStates[heroIdx].spriteIndex = 0;
                            }
                            // The count is only reduced when the effect went through. It is pinned
                            // at 0 so it never goes negative.
                            if (--baseCounts[itemId] <= 0) {
                                baseCounts[itemId] = 0;
                                availableItems2[((ScrollText) null).getSelectedIndex()] = -1;
                                ((byte[]) null)[((ScrollText) null).getSelectedIndex()] = -1;
                                messageBox = null;
                                showMessage("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 0);
                            } else {
                                showMessage(armNames[availableItems2[((ScrollText) null).getSelectedIndex()]]
                                        + "\u00d7" + counts[availableItems2[((ScrollText) null).getSelectedIndex()]]
                                        + "\n" + armDescriptions[availableItems2[((ScrollText) null).getSelectedIndex()]], 0);
                            }
                        }
                    }

                    if (useSuccess) {
                        // When cursorPos is -1, using an item spends the acting member's turn.
                        // Otherwise control returns to the previous menu.
                        if (cursorPos == -1) {
                            tickHeroBuffs(activeIndex2[0]);
                            removeFirstActor();
                            releasePanels();
                            aniReset = true;
                            gameState = 15;
                            if (activeIndex2 != null && enemyStates != null && enemyStates[activeIndex2[0]].spriteIndex == 1) {
                                changeState(38);
                            }
                            advanceTurn();
                        } else {
                            if (hudPanel != null) {
                                hudPanel = null;
                                System.gc();
                            }
                            ((ScrollText) null).makeActive();
                            gameState = 22;
                        }
                    }
                    return;
                }

                if (source == null) {
                    equipItem();
                    return;
                }
                return;

            case 1:
                if (source == null) {
                    showItemInfo();
                    return;
                }

                if (source == null) {
                    switch (choice) {
                        case 0:
                            showMessage(TextStyle.dialogueTexts[savedIds[0]], 1);
                            return;
                        default:
                            return;
                    }
                }

                if (source == null) {
                    if (availableItems2[((ScrollText) null).getSelectedIndex()] >= 0) {
                        showMessage(armNames[availableItems2[((ScrollText) null).getSelectedIndex()]]
                                + "\u00d7" + counts[availableItems2[((ScrollText) null).getSelectedIndex()]]
                                + "\n" + armDescriptions[availableItems2[((ScrollText) null).getSelectedIndex()]], 0);
                        return;
                    }
                    messageBox = null;
                    showMessage("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 0);
                    return;
                }
                return;
        }
    }

    public final void useItem() {
        byte itemId = GameMenuScreen.inventory[GameMenuScreen.inventoryCursor];
        byte heroIdx = UiAssets.instance.selectedIndex;
        items.elementAt(heroIdx);
        useSuccess = true;
        if (itemId >= 0 && itemTable[itemId][1] >= 5 && itemTable[itemId][1] <= 19) {
            if (itemTable[itemId][1] == 5) {
                applyHpRestore(heroIdx, itemId);
            } else if (itemTable[itemId][1] == 6) {
                applyMpRestore(heroIdx, itemId);
            } else if (itemTable[itemId][1] == 7) {
                applyHpRestore(heroIdx, itemId);
                applyMpRestore(heroIdx, itemId);
            } else if (itemTable[itemId][1] >= 8 && itemTable[itemId][1] <= 10) {
                applyStatBoost(heroIdx, itemId, itemTable[itemId][1] - 7);
            } else if (itemTable[itemId][1] >= 11 && itemTable[itemId][1] <= 15) {
                applyPermanentBoost(heroIdx, itemId, itemTable[itemId][1] - 10);
            } else if (itemTable[itemId][1] == 16 || itemTable[itemId][1] == 17) {
                reviveHero(heroIdx, itemTable[itemId][1] - 15);
            } else if (itemTable[itemId][1] == 18) {
                cureBurn(heroIdx);
            } else if (itemTable[itemId][1] == 19) {
                cureFreeze(heroIdx);
            }

            if (useSuccess) {
                if (enemyStates != null && enemyStates[heroIdx] != null && enemyStates[heroIdx].spriteIndex == 1) {
                    enemyStates[heroIdx].spriteIndex = 0;
                }
                // This matches the battle path: consumed only on success, count floored at 0, and
                // the emptied slot marked -1.
                if (--baseCounts[itemId] <= 0) {
                    baseCounts[itemId] = 0;
                    availableItems2[GameMenuScreen.inventoryCursor] = -1;
                }
                audio.loadInventory();
            }
        }

        // Outside battle, or after a refused item, only the inventory view is updated. In battle,
        // a successful item ends the turn.
        if (!useSuccess || cursorPos != -1) {
            return;
        }

        gameState = 15;
        // Focus goes back to the command dialog before the menu screen is switched off.
        ScrollText.activeMenu = activeDialog;
        audio.setActive(false);
        GameMenuScreen.screenState = 0;
        tickHeroBuffs(activeIndex2[0]);
        removeFirstActor();
        releasePanels();
        aniReset = true;
        gameState = 15;
        if (activeIndex2 != null && enemyStates != null && enemyStates[activeIndex2[0]].spriteIndex == 1) {
            changeState(38);
        }
        advanceTurn();
    }

    private void showItemInfo() {
        int listId = ((ScrollText) null).getSelectedIndex();
        int heroKind = partyMemberAt(actorIndex).kind;
        byte itemIndex = ((byte[]) null)[listId];
        // Column 6 of the item table is the required level, compared against the hero's level.
        short reqLevel = itemTable[itemIndex][6];
        String canEquip;
        if (heroLevels[heroKind] >= reqLevel) {
            canEquip = "已经可以装备";
        } else {
            canEquip = "暂时无法装备";
        }
        // Counts are refreshed before the message so the shown quantity is current.
        resetCounts();
        showMessage(
                armNames[((byte[]) null)[listId]] + "\u00d7" + counts[((byte[]) null)[listId]] + "："
                        + "\n" + "等级要求：" + reqLevel
                        + "\n" + armDescriptions[((byte[]) null)[listId]]
                        + "\n" + canEquip, 2);
    }

    private void equipItem() {
        equipSlot = ((ScrollText) null).getSelectedIndex();
        int listId = ((ScrollText) null).getSelectedIndex();
        int heroKind = partyMemberAt(this.actorIndex).kind;
        byte newItem = ((byte[]) null)[listId];
        short reqLv = itemTable[newItem][6];
        byte oldItem = equipmentSlots[heroKind][equipSlot];
        // The level check comes before any change, so a refused equip leaves stats and slots
        // untouched.
        if (heroLevels[heroKind] < reqLv) {
            ScriptEngine.showMessage("等级不足无法装备", 0, false);
            return;
        }
        // The old item's effect is removed (-1) before the new one is added (+1). Reversing this
        // order, or skipping the removal, would leave the old bonuses applied.
        applyItemEffect(heroKind, oldItem, -1);
        equipmentSlots[heroKind][equipSlot] = ((byte[]) null)[listId];
        applyItemEffect(heroKind, equipmentSlots[heroKind][equipSlot], 1);
        int cachedHeroKind = partyMemberAt(this.actorIndex).kind;
        // There are five equipment slots. An id outside 0..baseCounts.length-1, including an empty
        // -1, is shown as -1.
        for (int slot = 0; slot < 5; slot++) {
            if (equipmentSlots[cachedHeroKind][slot] >= 0
                    && equipmentSlots[cachedHeroKind][slot] < baseCounts.length) {
                ((byte[]) null)[slot] = equippedItems[slot] = equipmentSlots[cachedHeroKind][slot];
            } else {
                equippedItems[slot] = -1;
                ((byte[]) null)[slot] = -1;
            }
        }
        ScrollText.activeMenu = null;
        gameState = 19;
        ScriptEngine.showMessage("装备成功！", 0, false);
    }

    private void handleMenuScreenKey(int key) {
        // Keys go to the menu screen only while it is active. Otherwise they are dropped here.
        if (audio.isActive()) {
            audio.handleKey(key);
            return;
        }
    }

    private void applyHpRestore(int heroIdx, int itemRow) {
        Actor actor;
        // A dying member can only take HP items when map cell column 1 at activeIndex is 2. MP
        // items have no such exception.
        if ((actor = (Actor) items.elementAt(heroIdx)).dying && getSkillParam(activeIndex, 1) != 2) {
            useSuccess = false;
            ScriptEngine.showMessage("\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000, false);
            return;
        }
        int idx = actor.kind;
        // Both life fields are raised by column 7 and each is capped at attackValues, which serves
        // as the life maximum here.
        curLife[idx] += itemTable[itemRow][7];
        if (curLife[idx] > attackValues[idx]) {
            curLife[idx] = attackValues[idx];
        }
        currentHp[idx] += itemTable[itemRow][7];
        if (currentHp[idx] > attackValues[idx]) {
            currentHp[idx] = attackValues[idx];
        }
    }

    private static void applyMpRestore(int heroIdx, int itemRow) {
        Actor actor;
        if ((actor = (Actor) items.elementAt(heroIdx)).dying) {
            useSuccess = false;
            ScriptEngine.showMessage("\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000, false);
            return;
        }
        int idx = actor.kind;
        // Column 8 is added and the result is capped at heroMaxMp.
        curMana[idx] += itemTable[itemRow][8];
        if (curMana[idx] > heroMaxMp[idx]) {
            curMana[idx] = heroMaxMp[idx];
        }
    }

    private void applyStatBoost(int heroIdx, int itemRow, int statType) {
        Actor actor = (Actor) items.elementAt(heroIdx);
        // Refused when cursorPos is 0, or when the target is dying.
        if (cursorPos == 0 || actor.dying) {
            useSuccess = false;
            ScriptEngine.showMessage("\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000, false);
            return;
        }
        int idx = actor.kind;
        if (statType == 1) {
            // Column 2 replaces any running value instead of adding to it.
            attackBuff[idx] = itemTable[itemRow][2];
            if (heroIdx == activeIndex2[0]) {
                // The target gets one extra when it is the member acting now (activeIndex2[0]).
                // tickHeroBuffs runs on that index right after an item is used in this state.
                attackBuff[idx]++;
            }
            attack[idx] = baseAttack[idx];
            // The boost is computed from the base value, not the current one, so using it again
            // does not compound. For example, base 50 with column 9 = 20 gives 60 however many
            // times it is used.
            attack[idx] += attack[idx] * itemTable[itemRow][9] / 100;
        }
        if (statType == 2) {
            defenseBuff[idx] = itemTable[itemRow][2];
            currentDefense[idx] = baseDefense[idx];
            currentDefense[idx] += currentDefense[idx] * itemTable[itemRow][10] / 100;
        }
        if (statType == 3) {
            slotKillCount[idx] = itemTable[itemRow][2];
            currentSpeed[idx] = baseSpeed[idx];
            // Speed is raised by a flat amount from column 11, not a percentage. It is also
            // recomputed from base, so it does not stack.
            currentSpeed[idx] += itemTable[itemRow][11];
        }
    }

    private static void applyPermanentBoost(int heroIdx, int itemRow, int statType) {
        // Permanent boosts are refused when cursorPos is -1, the same state in which item use ends
        // the turn. Stat boosts, by contrast, are refused when cursorPos is 0.
        if (cursorPos == -1) {
            useSuccess = false;
            ScriptEngine.showMessage("\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000, false);
            return;
        }
        int idx = ((Actor) items.elementAt(heroIdx)).kind;
        if (statType == 1) {
            // This raises the cap that HP restores and revives clamp to; current life is left as
            // is.
            attackValues[idx] += itemTable[itemRow][7];
            return;
        }
        if (statType == 2) {
            heroMaxMp[idx] += itemTable[itemRow][8];
            return;
        }
        if (statType == 3) {
            attack[idx] += itemTable[itemRow][9];
            return;
        }
        if (statType == 4) {
            currentDefense[idx] += itemTable[itemRow][10];
            return;
        }
        if (statType == 5) {
            currentSpeed[idx] += itemTable[itemRow][11];
        }
    }

    private void reviveHero(int heroIdx, int lifeFraction) {
        if (((Actor) items.elementAt(heroIdx)).dying) {
            int idx = ((Actor) items.elementAt(heroIdx)).kind;
            ((Actor) items.elementAt(heroIdx)).dying = false;
            if (cursorPos == -1) {
                // rebuild the list of living members: count first, then their indices
                aliveList[0]++;
                int start = 0;
                for (int i = 1; i < aliveList[0] + 1; i++) {
                    for (int j = start; j < items.size(); j++) {
                        if (!((Actor) items.elementAt(j)).dying) {
                            aliveList[i] = j;
                            start = j + 1;
                            break;
                        }
                    }
                }
            }
            if (lifeFraction == 1) {
                // 3/20 is 15 percent of the life cap, added to what remains. For example, a cap of
                // 200 gives +30. Integer division truncates, so a cap under 7 adds nothing.
                curLife[idx] += attackValues[idx] * 3 / 20;
            } else if (lifeFraction == 2) {
                curLife[idx] = attackValues[idx];
            }
            // The two life fields are kept equal after a revive.
            currentHp[idx] = curLife[idx];
        } else {
            useSuccess = false;
            // If the target is not dying, the use fails. The message is only shown when
            // activeIndex is -1; otherwise it fails silently.
            if (activeIndex == -1) {
                ScriptEngine.showMessage("\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000, false);
            }
        }
    }

    private void cureBurn(int heroIdx) {
        if (enemyStates != null && enemyStates[heroIdx] != null) {
            // This only clears spriteIndex 1. cureFreeze clears 2. Any other state, or a missing
            // state array, refuses the item.
            if (enemyStates[heroIdx].spriteIndex == 1) {
                enemyStates[heroIdx].spriteIndex = 0;
                return;
            }
            useSuccess = false;
            ScriptEngine.showMessage("\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000, false);
            return;
        }
        useSuccess = false;
        ScriptEngine.showMessage("\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000, false);
    }

    private void cureFreeze(int heroIdx) {
        if (enemyStates != null && enemyStates[heroIdx] != null) {
            if (enemyStates[heroIdx].spriteIndex == 2) {
                enemyStates[heroIdx].spriteIndex = 0;
                return;
            }
            useSuccess = false;
            ScriptEngine.showMessage("\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000, false);
            return;
        }
        useSuccess = false;
        ScriptEngine.showMessage("\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000, false);
    }

    private void computeDamage(int mode) {
        if (mode == 1) {
            // Random.nextInt() can be negative, so "% 6" yields -5..5 and the factor runs from 90
            // to 100 percent. For example, a defense of 40 becomes 36 to 40.
            heroDamage = currentDefense[enemies[activeEnemyIndex].kind] * (95 + UiAssets.random.nextInt() % 6)
                    / 100;
            if (activeEnemyIndex == focusIndex) {
                // The member stored in focusIndex by the defend choice gets a quarter more of this
                // reduction, for example 40 becomes 50. focusIndex is cleared below, so it lasts
                // for one incoming hit only.
                heroDamage += heroDamage / 4;
            }
            if (isSkillCasting) {
                if (autoBattle) {
                    damageBase = hitTarget;
                } else {
                    // "% 11" on a possibly negative int spreads this over minDamage-10 to
                    // minDamage+10, so it can come out zero or negative and fall to the floor
                    // below.
                    damageBase = minDamage + UiAssets.random.nextInt() % 11;
                }
            } else {
                // The factor is 100 plus -9..9, so 91 to 109 percent. For example, an attack of 50
                // gives 45 to 54.
                enemyBaseDamage = heroes[frameDelays[0]].attack
                        * (100 + UiAssets.random.nextInt() % 10) / 100;
                damageBase = enemyBaseDamage - heroDamage;
            }
            // never less than a small random amount
            if (damageBase <= 0) {
                // The ">>> 1" makes the value non-negative before "% 10", so the floor is 1 to 10
                // and a hit never does zero or negative damage.
                damageBase = (UiAssets.random.nextInt() >>> 1) % 10 + 1;
            }
            // This runs after every mode-1 hit, whether or not the focused member was the one hit.
            focusIndex = -1;
        } else {
            if (defending) {
                damageDealt = computeValue(activeIndex,
                        enemies[activeIndex2[0]].kind)
                        * (100 + UiAssets.random.nextInt() % 5) / 100;
            } else {
                // The attack roll is 91 to 109 percent and the defense roll 90 to 100 percent, so
                // equal stats can still leave a positive difference.
                heroAttack = attack[enemies[activeIndex2[0]].kind]
                        * (100 + UiAssets.random.nextInt() % 10) / 100;
                enemyDefense = heroes[activeHeroIndex].defense
                        * (95 + UiAssets.random.nextInt() % 6) / 100;
                damageDealt = heroAttack - enemyDefense;
                if (damageDealt <= 0) {
                    damageDealt = (UiAssets.random.nextInt() >>> 1) % 10 + 1;
                }
            }
            // lastDamage is only updated on this path. Mode 1 leaves it at its previous value.
            lastDamage = damageDealt;
        }
    }

    public static boolean battleOver = false;
    // Screen shake, read by TileMap when it draws the map.
    public static int shakeCounter;
    public static int shakeDuration;
    public static boolean shakeActive;
    // Written by the script engine only.
    public static int talkNpcId;
    public static int talkRoleId;
    public static int talkMode;
    public static String savedPackName;
    public static boolean timerOn;
    public static int timerValue;
    public static int areaX;
    public static int areaY;
    public static int areaWidth;
    public static int areaHeight;
    public static boolean hintsOn;
    public static boolean speechClosable;
    public static int npcCounter;
    public static String nextScene;
    public static boolean hitWall;
    public static int imageCount;
    public static int nameCount;
    private boolean attackQueued;

    private void setupSkill(int skillIndex, boolean byHero) {
        int targetSide = 0;
        if (byHero) {
            // nextInt() % 5 lies in -4..4, scaling damage to 96..104 percent with integer
            // division. For example, 250 becomes 240 to 260.
            damageDealt = computeValue(skillIndex, enemies[activeIndex2[0]].kind)
                    * (100 + UiAssets.random.nextInt() % 5) / 100;
            // Skills whose column 1 is 2 instead deal a flat 15 percent of the active hero's
            // attackValues, so 200 gives 30.
            if (getSkillParam(skillIndex, 1) == 2) {
                damageDealt = attackValues[activeHeroIndex] * 3 / 20;
            }
        } else {
            // The other path aims at side 1 while a skill is being cast, and at side 0 otherwise.
            if (isSkillCasting) {
                targetSide = 1;
            }
            computeDamage(targetSide);
        }
        cardView = new SpriteAnimation("/", fightSpritePaths[activeIndex]);
        cartoonFrame = 0;
        castThreshold = getSkillParam(activeIndex, 11);
    }

    /**
     * Only party members are moved. A registered one goes to its own slot unless it is dying, and
     * an unregistered one goes to slot 1.
     */
    private void processFighter(Actor actor) {
        if (actor.flipped) {
            if (items.contains(actor)) {
                if (!actor.dying) {
                    placeFighter(actor, items.indexOf(actor));
                    return;
                }
            } else {
                placeFighter(actor, 1);
            }
        }
    }

    /**
     * Records the actor's kind in the formation slot that saveGame writes.
     */
    private void placeFighter(Actor actor, int slot) {
        formationSlots[slot] = actor.kind;
    }

    /**
     * A monster's action starts: the monsters' highlights are cleared, as the callers then clear
     * the party's.
     */
    private void clearMonsterHighlights() {
        for (int i = 0; i < heroes.length; i++) {
            heroes[i].showShadow = false;
        }
    }

    /**
     * Returns the first npc whose kind matches, or null when none does, as for an id of -1.
     */
    private static Actor findActorById(int id) {
        for (int i = 0; i < ScriptEngine.npcs.size(); i++) {
            if (((Actor) ScriptEngine.npcs.elementAt(i)).kind == id) {
                return (Actor) ScriptEngine.npcs.elementAt(i);
            }
        }
        return null;
    }

    /**
     * nameCount must not exceed heroNames.length. State 106 is set once the name list is visible.
     */
    public final void showNameMenu() {
        String[] names = new String[nameCount];
        for (int i = 0; i < nameCount; i++) {
            names[i] = heroNames[i];
        }
        headerPanel = new ScrollText(names, 0, 100, nameCount, 1, 100);
        headerPanel.makeActive();
        headerPanel.visible = true;
        gameState = 106;
    }

    /**
     * An index of -1 is treated as the first item. Counters are keyed by the item's kind. When one
     * reaches 0 the stat returns to the base saved at battle start, so a count of 1 ends on this
     * call.
     */
    private void tickHeroBuffs(int index) {
        if (index == -1) {
            index = 0;
        }
        int kind = ((Actor) items.elementAt(index)).kind;
        if (attackBuff[kind] > 0) {
            attackBuff[kind]--;
            if (attackBuff[kind] == 0) {
                attack[kind] = baseAttack[kind];
            }
        }
        if (defenseBuff[kind] > 0) {
            defenseBuff[kind]--;
            if (defenseBuff[kind] == 0) {
                currentDefense[kind] = baseDefense[kind];
            }
        }
        if (slotKillCount[kind] > 0) {
            slotKillCount[kind]--;
            if (slotKillCount[kind] == 0) {
                currentSpeed[kind] = baseSpeed[kind];
            }
        }
    }

    /**
     * Same countdown for heroes, restoring the values saved in heroStates. maxHealth is what the
     * turn queue reads as speed.
     */
    private void tickStatus(int index) {
        if (heroStates[index].sceneIndex > 0) {
            heroStates[index].sceneIndex--;
            if (heroStates[index].sceneIndex == 0) {
                heroes[index].attack = heroStates[index].playerIndex;
            }
        }
        if (heroStates[index].textIndex > 0) {
            heroStates[index].textIndex--;
            if (heroStates[index].textIndex == 0) {
                heroes[index].defense = heroStates[index].timerIndex;
            }
        }
        if (heroStates[index].itemIndex > 0) {
            heroStates[index].itemIndex--;
            if (heroStates[index].itemIndex == 0) {
                heroes[index].maxHealth = heroStates[index].bankIndex;
            }
        }
    }

    /**
     * Null images are skipped instead of drawn.
     */
    private static void drawImage(Graphics graphics, Image image, int x, int y) {
        if (image != null) {
            graphics.drawImage(image, x, y, ImageLoader.anchor);
        }
    }

    /**
     * Every state change restarts the animation timer and sets aniReset.
     */
    public final void changeState(int state) {
        aniState = state;
        aniTimer = 0;
        aniReset = true;
        switch (state) {
            case 25:
                attackQueued = false;
                attackDone = true;
                computeDamage(0);
                animStep = 1;
                return;
            case 26:
                enemyTurn = false;
                attackDone = false;
                multiTarget = false;
                clearMonsterHighlights();
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i].showShadow = false;
                }
                gameState = 15;
                battleStarted = true;
                // Picks a random living entry. The remainder is made non-negative and stays below
                // the count in aliveList[0], and the +1 skips the count slot, so a count of 3
                // gives slots 1 to 3. aliveList[0] must not be zero, or the modulo throws
                // ArithmeticException.
                activeEnemyIndex = aliveList[Math.abs(UiAssets.random.nextInt() % aliveList[0]) + 1];
                computeDamage(1);
                animStep = 1;
                return;
            case 27:
                forceAttack = true;
                return;
            case 28:
                enemyTurn = true;
                return;
            case 30:
                actionDone = true;
                defending = true;
                return;
            case 31:
                actionDone = true;
                activeIndex = mapWidth;
                // A column 4 value of 2 marks the skill as multi-target.
                multiTarget = false;
                if (getSkillParam(activeIndex, 4) == 2) {
                    multiTarget = true;
                }
                isSkillCasting = true;
                clearMonsterHighlights();
                gameState = 15;
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i].showShadow = false;
                }
                activeEnemyIndex = aliveList[Math.abs(UiAssets.random.nextInt() % aliveList[0]) + 1];
                setupSkill(activeIndex, false);
                return;
            case 37:
                {
                    keyBuffer = new int[1];
                    int[] keys = digitKeys;
                    // shuffle the key codes in place
                    for (int i = 0; i < keys.length; i++) {
                        // Unsigned shift clears the sign bit, so the swap partner lies in
                        // i..length-1. keys is the static digitKeys array itself, so the
                        // shuffled order carries over to the next call.
                        int swapIndex = (UiAssets.random.nextInt() >>> 1) % (keys.length - i) + i;
                        int tmp = keys[i];
                        keys[i] = keys[swapIndex];
                        keys[swapIndex] = tmp;
                    }
                    // Only the first shuffled code is kept, giving one random key code from 49 to
                    // 57.
                    for (int i = 0; i < 1; i++) {
                        keyBuffer[0] = keys[0];
                    }
                    return;
                }
            case 38:
                forceAttack = true;
                activeEnemyIndex = activeIndex2[0];
                // nextInt() % 6 ranges from -5 to 5, so the damage stays within 5 of the status damage.
                // Any result of 0 or less becomes 1.
                damageBase = enemyStates[activeIndex2[0]].pageIndex + UiAssets.random.nextInt() % 6;
                if (damageBase <= 0) {
                    damageBase = 1;
                    return;
                }
                break;
            case 39:
                enemyTurn = true;
                activeHeroIndex = frameDelays[0];
                damageDealt = heroStates[frameDelays[0]].pageIndex;
                break;
            default:
                break;
        }
    }

    private void sortTurnQueue() {
        if (enemies != null && heroes != null) {
            int enemyTotal = enemies.length;
            int heroTotal = heroes.length;
            int total = enemyTotal + heroTotal;
            touchRegions[0] = new int[total];
            touchRegions[1] = new int[total];
            int slot = 0;

            for (int i = 0; i < enemyTotal; ++i) {
                touchRegions[0][slot] = i;
                // Enemy speed comes from currentSpeed by kind. Hero speed comes from maxHealth,
                // which tickStatus restores from bankIndex when a speed status ends.
                touchRegions[1][slot++] = currentSpeed[enemies[i].kind];
            }

            for (int i = 0; i < heroTotal; ++i) {
                touchRegions[0][slot] = i + 3;
                touchRegions[1][slot++] = heroes[i].maxHealth;
            }

            // order by speed, fastest first
            for (int i = 0; i < total - 1; ++i) {
                for (int j = i + 1; j < total; ++j) {
                    // Only strictly slower entries are swapped. Both rows move together, so an
                    // index always keeps its own speed.
                    if (touchRegions[1][i] < touchRegions[1][j]) {
                        int tmp = touchRegions[1][i];
                        touchRegions[1][i] = touchRegions[1][j];
                        touchRegions[1][j] = tmp;
                        tmp = touchRegions[0][i];
                        touchRegions[0][i] = touchRegions[0][j];
                        touchRegions[0][j] = tmp;
                    }
                }
            }

            // score counts how many times the queue has been built. It is tested before the
            // increment, so the first build sees its starting value. Action 32 fires when score
            // equals a positive mpCost and aliveList still counts someone living.
            if (mpCost > 0 && score == mpCost && aliveList[0] > 0) {
                applyAction(32);
            }

            // The same count runs the script named by statusText on the build where score equals
            // eventCode.
            if (score == eventCode) {
                System.out.println("FAS = " + statusText);
                ScriptEngine.loadScript(gameMidlet, statusText);
            }

            ++score;
        }
    }

    private void advanceTurn() {
        if (enemies != null && heroes != null) {
            // Skips fighters that are dying or whose state has sprite index 2 or 3. Rotating also
            // counts those states down, so a stalled fighter returns once its counter drops below
            // zero. At least one fighter must be able to act, or this keeps rotating.
            do {
                rotateQueue();
            } while (currentFighter != null
                    && (currentFighter.dying || battleState.spriteIndex == 2
                    || battleState.spriteIndex == 3));

            // Values 0 to 2 index enemies, so this check and the offset of 3 assume enemies has at
            // most three entries.
            if (touchRegions[0][0] <= 2) {
                activeIndex2[0] = touchRegions[0][0];
                heroLastIndex = -1;
                enemyLastIndex = 0;
                return;
            }
            // Values above 2 name a hero. Subtracting the offset of 3 gives its position in
            // heroes, which is kept in frameDelays[0].
            frameDelays[0] = touchRegions[0][0] - 3;
            heroLastIndex = 0;
            enemyLastIndex = -1;
        }
    }

    private void rotateQueue() {
        int firstFighter = touchRegions[0][0];
        int firstSpeed = touchRegions[1][0];
        for (int k = 0; k < touchRegions[0].length - 1; k++) {
            touchRegions[0][k] = touchRegions[0][k + 1];
            touchRegions[1][k] = touchRegions[1][k + 1];
        }

        touchRegions[0][touchRegions[0].length - 1] = firstFighter;
        touchRegions[1][touchRegions[1].length - 1] = firstSpeed;
        pressedTicks++;
        // Once every entry has had one turn, the queue is rebuilt. Speed changes from buffs
        // therefore take effect only from the next round.
        if (pressedTicks == touchRegions[0].length) {
            pressedTicks = 0;
            sortTurnQueue();
        }

        // Sprite index 2 counts down tileIndex and index 3 counts down effectIndex. When the count
        // goes below zero the state falls back to 0, so a count of 2 skips two arrivals and the
        // fighter acts on the third.
        if (touchRegions[0][0] <= 2) {
            currentFighter = enemies[touchRegions[0][0]];
            battleState = enemyStates[touchRegions[0][0]];
            if (enemyStates[touchRegions[0][0]].spriteIndex == 2) {
                enemyStates[touchRegions[0][0]].tileIndex--;
                if (enemyStates[touchRegions[0][0]].tileIndex < 0) {
                    enemyStates[touchRegions[0][0]].spriteIndex = 0;
                }
            }

            if (enemyStates[touchRegions[0][0]].spriteIndex == 3) {
                enemyStates[touchRegions[0][0]].effectIndex--;
                if (enemyStates[touchRegions[0][0]].effectIndex < 0) {
                    enemyStates[touchRegions[0][0]].spriteIndex = 0;
                    return;
                }
            }
        } else {
            currentFighter = heroes[touchRegions[0][0] - 3];
            battleState = heroStates[touchRegions[0][0] - 3];
            if (heroStates[touchRegions[0][0] - 3].spriteIndex == 2) {
                heroStates[touchRegions[0][0] - 3].tileIndex--;
                if (heroStates[touchRegions[0][0] - 3].tileIndex < 0) {
                    heroStates[touchRegions[0][0] - 3].spriteIndex = 0;
                }
            }

            if (heroStates[touchRegions[0][0] - 3].spriteIndex == 3) {
                heroStates[touchRegions[0][0] - 3].effectIndex--;
                if (heroStates[touchRegions[0][0] - 3].effectIndex < 0) {
                    heroStates[touchRegions[0][0] - 3].spriteIndex = 0;
                }
            }
        }
    }

    private void updateBattle() {
        // Hero-side choices run only on the heroes' turn, and only while no attack, hurt, skill or
        // status animation is playing.
        if (heroLastIndex >= 0 && enemyLastIndex == -1 && aniState != 28 && aniState != 25 && aniState != 30
                && aniState != 31 && aniState != 26 && aniState != 27 && aniState != 38 && aniState != 39) {
            if (activeHeroIndex != -1) {
                clearFocus(autoAttack);
            }

            // Unsigned shift keeps the roll non-negative, giving 0 to 99.
            int roll = (UiAssets.random.nextInt() >>> 1) % 100;
            autoBattle = false;
            boolean anyWeak = false;

            // A living hero counts as weak when spawnDelay falls below a third of phase, which
            // holds its starting value. With phase 90, anything under 30 is weak.
            for (int j = 0; j < heroes.length; j++) {
                if (!heroes[j].dying && heroes[j].spawnDelay < heroes[j].phase / 3) {
                    anyWeak = true;
                }
            }

            // Mode 1 looks only at the acting hero and mode 2 at any hero. Both need hitTarget
            // above zero and stop once roundsPlayed reaches luck.
            if (battleMode == 1 && heroes[frameDelays[0]].spawnDelay < heroes[frameDelays[0]].phase / 3
                    && hitTarget > 0 && roundsPlayed < luck) {
                ++roundsPlayed;
                autoBattle = true;
                // At characterLevel 0 or 1 the currentMapName script plays once and the level
                // moves to 2, so it does not run again. The turn ends here without an action.
                if ((characterLevel == 0 || characterLevel == 1) && currentMapName != null
                        && !currentMapName.equals("")) {
                    characterLevel = 2;
                    savePending = true;
                    ScriptEngine.loadScript(gameMidlet, currentMapName);
                    return;
                }
                changeState(31);
            } else if (battleMode == 2 && anyWeak && hitTarget > 0 && roundsPlayed < luck) {
                ++roundsPlayed;
                autoBattle = true;
                changeState(31);
            } else {
                // Only hero 0 may use the skill at mapWidth, with a chance of attackPower percent.
                // An attackPower of 30 succeeds on rolls 0 to 29.
                if (frameDelays[0] == 0 && mapWidth >= 0 && roll < attackPower) {
                    if ((characterLevel == 0 || characterLevel == 1) && currentMapName != null
                            && !currentMapName.equals("")) {
                        characterLevel = 2;
                        savePending = true;
                        ScriptEngine.loadScript(gameMidlet, currentMapName);
                        return;
                    }
                    changeState(31);
                } else {
                    changeState(26);
                }
                // Status counters tick only on this path, not after a mode 1 or mode 2 skill.
                tickStatus(frameDelays[0]);
            }
        }

        // activeIndex2[0] at 0 or above marks the enemies' turn. At characterLevel 0 with no
        // loaded battle, the playerName script plays once instead of the menu opening.
        if (activeIndex2 != null && activeIndex2[0] >= 0
                && aniState != 28 && aniState != 25 && aniState != 30 && aniState != 31 && aniState != 26
                && aniState != 27 && aniState != 38 && aniState != 39 && aniState != 37 && aniState != 40) {
            enemies[activeIndex2[0]].showShadow = true;
            if (!battleLoaded && characterLevel == 0 && !playerName.equals("")) {
                characterLevel = 1;
                ScriptEngine.loadScript(gameMidlet, playerName);
            } else if (activeDialog == null) {
                createBattleMenu();
            }
        }

        ++aniTimer;
        // The timer is held still during defence or skill casting until isFinishDone is set.
        if ((defending || isSkillCasting) && !isFinishDone) {
            --aniTimer;
        }

        System.out.println("aniState 3710\u884c:" + aniState);
        switch (aniState) {
            // Loading is spread over ticks 9, 10 and 11, and the next action fires on tick 12.
            case 24:
                if (aniTimer == 9 && background3 == null
                        && (gameMode == 2 || gameMode == 4)) {
                    background3 = loadImage("/battlefield" + gameMode + ".png");
                }

                if (aniTimer == 10) {
                    for (int k = 0; k < items.size(); ++k) {
                        Actor member = (Actor) items.elementAt(k);
                        processFighter(member);
                        member.path = null;
                    }

                    // Images are loaded only while still null, so they are reused across battles.
                    // The sprites below are rebuilt every time.
                    if (bannerImage == null) {
                        bannerImage = loadImage("/fa.png");
                    }

                    if (iconImage == null) {
                        iconImage = loadImage("/menu/fightmenu.png");
                    }

                    if (arrowImage == null) {
                        arrowImage = loadImage("/menu/fighticon.png");
                    }

                    if (menuText == null) {
                        menuText = loadImage("/menu/fighttext.png");
                    }

                    if (bgImage == null) {
                        bgImage = loadImage("/red_num.png");
                    }

                    if (bgBorderImage == null) {
                        bgBorderImage = loadImage("/green_num.png");
                    }

                    if (armorImage == null) {
                        armorImage = loadImage("/armf.png");
                    }

                    bombAnim = new SpriteAnimation("/", "bomb");
                    enemySprite = new SpriteAnimation("/", "guangxiao-gongji");
                    activeSprite = new SpriteAnimation("/", "paralyzed");
                    bgState = new SpriteAnimation("/", "poisoned");
                    background = new SpriteAnimation("/", "sleeping");
                }

                if (aniTimer == 11) {
                    // Base stats for kinds 0 to 3 are saved here so tickHeroBuffs can restore them
                    // when a buff runs out.
                    for (int k = 0; k < 4; ++k) {
                        baseAttack[k] = attack[k];
                        baseDefense[k] = currentDefense[k];
                        baseSpeed[k] = currentSpeed[k];
                    }

                    int heroCounter = 0;
                    Actor[] picked = new Actor[3];
                    // A heroIds[0] of 0 means a single default fighter and no drop item.
                    if (heroIds[0] == 0) {
                        dropItem = -1;
                        picked[0] = UiAssets.timer.getNpc(defaultTeamId);
                    } else {
                        picked[0] = findActorById(heroIds[0]);
                        picked[1] = findActorById(heroIds[1]);
                        // Each extra id other than -1 adds one to enemyCount, which sizes heroes
                        // below. picked holds three entries, so that size must not exceed three.
                        if (heroIds[1] != -1) {
                            ++enemyCount;
                        }

                        picked[2] = findActorById(heroIds[2]);
                        if (heroIds[2] != -1) {
                            ++enemyCount;
                        }
                    }

                    if (picked[0] != null && hasSavedTeam) {
                        int total;
                        heroes = new Actor[total = enemyCount + 1];
                        energy = new int[total];
                        attackAnims = new SpriteAnimation[total];

                        for (int k = 0; k < total; ++k) {
                            // Missing entries, or entries of kind -1, fall back to heroPool[0].
                            if (picked[k] != null && picked[k].kind != -1) {
                                heroes[heroCounter] = new Actor(picked[k].kind, k);
                            } else {
                                heroes[heroCounter] = new Actor(heroPool[0], k);
                            }

                            // phase keeps the starting spawnDelay as the reference for the weak
                            // check.
                            heroes[heroCounter].phase = heroes[heroCounter].spawnDelay;
                            energy[heroCounter] = heroes[heroCounter].spawnDelay;
                            attackAnims[heroCounter] = new SpriteAnimation("/", sprExtras[heroes[heroCounter].kind]);
                            heroStates[heroCounter] = new FrameCycler(attackAnims[heroCounter]);
                            // A coinValue of -1 falls back to head image 4.
                            if (heroes[heroCounter].coinValue == -1) {
                                heroes[heroCounter].coinValue = 4;
                            }

                            heroHeads[heroCounter] = loadImage("/fightHead/" + heroes[heroCounter].coinValue + ".png");
                            heroCounter++;
                        }
                    } else {
                        int total;
                        // Without a saved team, one to three fighters are drawn at random from
                        // heroPool, and repeats are possible.
                        heroes = new Actor[total = Math.abs(UiAssets.random.nextInt() % 3) + 1];
                        energy = new int[total];
                        attackAnims = new SpriteAnimation[total];

                        for (int k = 0; k < total; ++k) {
                            int poolIndex = Math.abs(UiAssets.random.nextInt() % heroPool.length);
                            heroes[heroCounter] = new Actor(heroPool[poolIndex], k);
                            heroes[heroCounter].phase = heroes[heroCounter].spawnDelay;
                            energy[heroCounter] = heroes[heroCounter].spawnDelay;
                            attackAnims[heroCounter] = new SpriteAnimation("/", sprExtras[heroes[heroCounter].kind]);
                            heroStates[heroCounter] = new FrameCycler(attackAnims[heroCounter]);
                            if (heroes[heroCounter].coinValue == -1) {
                                heroes[heroCounter].coinValue = 4;
                            }

                            heroHeads[heroCounter] = loadImage("/fightHead/" + heroes[heroCounter].coinValue + ".png");
                            heroCounter++;
                        }
                    }

                    int size;
                    activeIndex2 = new int[size = items.size()];
                    enemies = new Actor[size];

                    for (int k = 0; k < heroes.length; ++k) {
                        // Saves attack, defense and maxHealth so tickStatus can restore them when
                        // a status runs out.
                        heroStates[k].playerIndex = heroes[k].attack;
                        heroStates[k].timerIndex = heroes[k].defense;
                        heroStates[k].bankIndex = heroes[k].maxHealth;
                    }

                    frameDelays = new int[heroes.length];

                    // place each party member at the slot matching its kind
                    for (int k = 0; k < size; ++k) {
                        // If no item has kind k, the item at position k is used, so kinds are
                        // expected to run from 0 to size-1 without gaps.
                        int found = k;

                        for (int j = 0; j < size; ++j) {
                            if (k == ((Actor) items.elementAt(j)).kind) {
                                found = j;
                                break;
                            }
                        }

                        enemies[k] = (Actor) items.elementAt(found);
                        activeIndex2[k] = -1;
                        enemies[k].showShadow = false;
                    }

                    if (cachedImage == null) {
                        cachedImage = loadImage("/up.png");
                    }

                    frontSprites = new SpriteAnimation[size];

                    for (int k = 0; k < size; ++k) {
                        frontSprites[k] = new SpriteAnimation("/", sprExtras[enemies[k].kind]);
                        enemyStates[k] = new FrameCycler(frontSprites[k]);
                        dialogImages[k] = loadImage("/fightHead/" + enemies[k].coinValue + ".png");
                        currentHp[((Actor) items.elementAt(k)).kind] = curLife[((Actor) items.elementAt(k)).kind];
                    }

                    heroActed = new int[heroes.length];

                    for (int k = 0; k < heroes.length; ++k) {
                        frameDelays[k] = -1;
                        heroActed[k] = 0;
                        heroes[k].showShadow = false;
                    }

                    // element 0 holds the count of living members, the rest their indices
                    aliveList = new int[size + 1];
                    // For example, three items with the second one dying give [2, 0, 2, -1].
                    int next = 1;

                    for (int k = 0; k < aliveList.length; ++k) {
                        if (k == 0) {
                            aliveList[0] = 0;
                        } else {
                            aliveList[k] = -1;
                            if (!((Actor) items.elementAt(k - 1)).dying) {
                                ++aliveList[0];
                                aliveList[next] = k - 1;
                                ++next;
                            }
                        }
                    }

                    // All heroes start alive, so two heroes give [2, 0, 1].
                    heroAliveList = new int[heroes.length + 1];

                    for (int k = 0; k < heroAliveList.length; ++k) {
                        if (k == 0) {
                            heroAliveList[k] = heroes.length;
                        } else {
                            heroAliveList[k] = k - 1;
                        }
                    }
                }

                if (aniTimer > 11) {
                    applyAction(24);
                    return;
                }
                break;
            case 25:
                {
                    int frameCount = frontSprites[activeIndex2[0]].getPartCount(animStep);
                    if (aniTimer >= frameCount) {
                        applyAction(25);
                        return;
                    }
                    break;
                }
            case 26:
                {
                    int frameCount = attackAnims[frameDelays[0]].getPartCount(animStep);
                    if (aniTimer >= frameCount) {
                        applyAction(26);
                        return;
                    }
                    break;
                }
            case 27:
                {
                    int frameCount = frontSprites[activeEnemyIndex].getPartCount(3);
                    System.out.println("3967行：主角受伤动画的帧数nProtagonistHurtFrameCount = " + frameCount + " m_nCartoonTimer = " + aniTimer);
                    if (aniTimer >= frameCount) {
                        applyAction(27);
                        return;
                    }
                    break;
                }
            case 28:
                // Fixed pause of three ticks.
                if (aniTimer >= 3) {
                    applyAction(28);
                    return;
                }
                break;
            case 29:
                applyAction(29);
                return;
            case 30:
                {
                    // Skill states use the animation part from column 5 and wait one tick past its
                    // length. Plain attacks advance as soon as the length is reached.
                    int frameCount = frontSprites[activeIndex2[0]].getPartCount(getSkillParam(activeIndex, 5));
                    if (aniTimer > frameCount) {
                        applyAction(30);
                        return;
                    }
                    break;
                }
            case 31:
                {
                    int frameCount = attackAnims[frameDelays[0]].getPartCount(getSkillParam(activeIndex, 5));
                    if (aniTimer > frameCount) {
                        applyAction(31);
                        return;
                    }
                    break;
                }
            // No timed exit here: the timer keeps counting, but nothing advances from this state.
            case 37:
                return;
            case 38:
                {
                    int frameCount = frontSprites[activeEnemyIndex].getPartCount(3);
                    if (aniTimer >= frameCount) {
                        applyAction(38);
                        return;
                    }
                    break;
                }
            case 39:
                System.out.println("4004行：敌人中毒了。动画结束");
                if (aniTimer >= 3) {
                    applyAction(39);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Any exception while clearing, such as one from a null holder, is swallowed.
     */
    private static void releaseResources() {
        try {
            TileMap.cacheImage = null;
            buttonImages[0] = null;
        } catch (Exception ignored) {
        }
    }

   private static final String BGM_BATTLE = "/ft.mid";
   private static final String BGM_BOSS = "/ftboss.mid";
   private static void loadMusic() {
      // The old player is released before the next is made, so only one plays. Exceptions are
      // swallowed; if creation fails, sceneRef stays null.
      try {
         if (UiAssets.sceneRef != null) {
            UiAssets.sceneRef.release();
            UiAssets.sceneRef = null;
         }
         // The boss track plays when battleLoaded is false.
         if (!battleLoaded) {
            UiAssets.sceneRef = new SoundPlayer(BGM_BOSS, -1);
         } else {
            UiAssets.sceneRef = new SoundPlayer(BGM_BATTLE, -1);
         }

         UiAssets.sceneRef.play();
      } catch (Exception ex) {
         ;
      }
   }
   /**
    * Drops the panels so gc can reclaim them.
    */
   private void releasePanels() {
      gameOverMenu = null;
      infoPanel = null;
      hudPanel = null;
      activeDialog = null;
      System.gc();
   }
   public static void logMessage(String message) {
   }
   /**
    * Every sprite released here without a null check must be set on entry; they are left null, so
    * a second call without reloading them throws.
    */
   private void endBattle() {
      background3 = null;

      int index;
      for(index = 0; index < heroes.length; ++index) {
         String name = heroes[index].name;
      }

      UiAssets.paused = false;
      battleEnded = false;
      busy2 = false;
      playerName = null;
      currentMapName = null;
      backgroundImage = null;
      cachedImage = null;
      armorImage = null;
      // Only the first number image is dropped.
      numberImages[0] = null;
      bannerImage = null;

      for(index = 0; index < frontSprites.length; ++index) {
         frontSprites[index].release();
         frontSprites[index] = null;
      }

      for(index = 0; index < attackAnims.length; ++index) {
         attackAnims[index].release();
         attackAnims[index] = null;
      }

      bombAnim.release();
      bombAnim = null;
      enemySprite.release();
      enemySprite = null;
      activeSprite.release();
      activeSprite = null;
      bgState.release();
      bgState = null;
      background.release();
      background = null;
      if (cardView != null) {
         cardView.release();
         cardView = null;
      }

      iconImage = null;
      arrowImage = null;
      menuText = null;
      bgImage = null;
      bgBorderImage = null;
      bottomPanel = null;
      activeDialog = null;
      gameOverMenu = null;
      activeIndex2 = null;
      frameDelays = null;
      aliveList = null;
      heroAliveList = null;
      labels = null;
      heroes = null;
      enemies = null;
      focusIndex = -1;
      enemyLastIndex = -1;
      heroLastIndex = -1;
      activeHeroIndex = -1;
      activeEnemyIndex = -1;
      roundsPlayed = 0;
      score = 0;
      eventCode = -1;
      attackPower = 0;
      mpCost = -1;
      cursorPos = 0;
      forcedDamage = 0;
      activeIndex = -1;
      pressedTicks = 0;
      // Assumes heroIds holds at least three slots.
      heroIds[0] = -1;
      heroIds[1] = -1;
      heroIds[2] = -1;
      System.gc();

      // Each party actor gets a fresh animation loaded by its name, after gc has reclaimed the
      // battle sprites.
      for(index = 0; index < items.size(); ++index) {
         ((Actor)items.elementAt(index)).path = new SpriteAnimation("/", ((Actor)items.elementAt(index)).name);
      }

      if (UiAssets.sceneRef != null) {
         UiAssets.sceneRef.release();
         UiAssets.sceneRef = null;
      }
      UiAssets.sceneRef = new SoundPlayer(currentMusicPath, -1);

      UiAssets.sceneRef.play();
      // Lets the script engine resume.
      ScriptEngine.runState = 1;
      System.gc();
      TileMap.bufferPending = true;
      UiAssets.effectRef.initCache();
      // Reloads the startup map image into the first tile slot after the cache is reset.
      UiAssets.effectRef.tileImages[0] = TileMap.loadImage(gameMidlet, startupMapPath);
      aniTimer = 0;
   }

   /**
    * Floors life at 0 for each party actor's kind; values above zero are left alone.
    */
   private static void clampValues() {
      int kind = 0;

      for(int index = 0; index < items.size(); ++index) {
         kind = ((Actor)items.elementAt(index)).kind;
         if (curLife[kind] <= 0) {
            curLife[kind] = 0;
         }
      }

   }
   // Slots up to 2 read from items, higher slots from heroes[slot - 3].
   // The shown value drops by 2 per call until it reaches the current one.
   private void drawHealthBars(Graphics graphics, int slot, int x) {
      int kind;
      int lifeWidth;
      int targetWidth;
      int manaWidth;
      if (slot <= 2) {
         kind = ((Actor)items.elementAt(slot)).kind;
         if (curLife[kind] > currentHp[kind]) {
            curLife[kind] -= 2;
         }

         // A rise is shown at once; only a fall drains 2 per frame.
         if (curLife[kind] < currentHp[kind]) {
            curLife[kind] = currentHp[kind];
         }
      } else {
         if (heroes[slot - 3].spawnDelay > energy[slot - 3]) {
            heroes[slot - 3].spawnDelay -= 2;
         }

         if (heroes[slot - 3].spawnDelay < energy[slot - 3]) {
            heroes[slot - 3].spawnDelay = energy[slot - 3];
         }
      }

      lifeWidth = 0;
      targetWidth = 0;
      manaWidth = 0;
      if (slot <= 2) {
         kind = ((Actor)items.elementAt(slot)).kind;
         // Scales the value to 0..32 pixels, the inner width of a bar. With curLife 50 and
         // attackValues 100: (50 << 5) / 100 = 16. Each divisor acts as a maximum and must be
         // nonzero; values above it draw past the frame.
         lifeWidth = (curLife[kind] << 5) / attackValues[kind];
         targetWidth = (currentHp[kind] << 5) / attackValues[kind];
         manaWidth = (curMana[kind] << 5) / heroMaxMp[kind];
      } else {
         lifeWidth = (heroes[slot - 3].spawnDelay << 5) / heroes[slot - 3].phase;
         targetWidth = (energy[slot - 3] << 5) / heroes[slot - 3].phase;
      }

      // The lagging value is drawn first with its gray backing, then the current value over it
      // without backing, so the drained part shows in the lagging color. Slots above 2 get no mana
      // bar.
      drawBar(graphics, x, 304, 33, 4, 2, lifeWidth);
      drawBar(graphics, x, 304, 33, 4, 0, targetWidth);
      if (slot <= 2) {
         drawBar(graphics, x, 308, 33, 4, 1, manaWidth);
      }

   }
   /**
    * width and height are ignored, so the frame is always 33 by 4. Style 0 skips the gray fill so
    * it can be laid over an earlier bar. fill is not clamped.
    */
   private static void drawBar(Graphics graphics, int x, int y, int width, int height, int style, int fill) {
      graphics.setColor(0);
      graphics.drawRect(x, y, 33, 4);
      if (style != 0) {
         graphics.setColor(13421772);
         graphics.fillRect(x + 1, y + 1, 32, 3);
      }

      if (style == 0) {
         graphics.setColor(706565);
      } else if (style == 1) {
         graphics.setColor(1667562);
      } else if (style == 2) {
         graphics.setColor(6553600);
      }

      graphics.fillRect(x + 1, y + 1, fill, 3);
   }
   /**
    * Loads the image on every call.
    */
   private void drawPromo(Graphics graphics) {
      try {
         footerImage = loadImage("/logo/last.png");
         graphics.drawImage(footerImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      graphics.setColor(16777215);
      String[] lines = {"\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", "\u5c3d\u5728\u6e38\u620f\u9891\u9053", "m.portal.example"};
      int line = 0;

      for(line = 0; line < lines.length; ++line) {
         // Rows are font height plus 10 pixels apart.
         graphics.drawString(lines[line], 120, 110 + line * (10 + TextStyle.fontHeight), Graphics.TOP | Graphics.HCENTER);
      }

      graphics.setColor(16711680);
      graphics.drawString("\u786e\u5b9a", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
      graphics.setColor(16777215);
      graphics.drawString("\u9000\u51fa", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
   }

   private void render(Graphics graphics) {
      // States 22, 21, 10 and 9 take the map pass only while cursorPos is not -1; otherwise they
      // go to the backdrop and dialog path at the end.
      if (gameState != 22 && gameState != 21 && gameState != 10 && gameState != 9 || cursorPos != -1) {
         try {
            // State 16 skips the map pass but still draws the overlay and hints.
            if (UiAssets.effectRef != null && gameState != 16) {
               graphics.setColor(0);
               graphics.fillRect(0, 0, screenWidth, screenHeight);
               UiAssets.effectRef.draw(graphics, 0, 0);
               // A fully opaque overlay blacks out the map, but buttons and actors below are still
               // drawn on top.
               if (overlayAlpha == 255) {
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, 240, 320);
               }

               // cameraX is the count of used slots in buttonImages and the parallel sprite
               // arrays; null slots are skipped.
               for(int index = 0; index < cameraX; ++index) {
                  if (buttonImages[index] != null) {
                     int drawX = spriteX[index] + UiAssets.currentScene;
                     int drawY = spriteY[index] + UiAssets.currentStage;
                     // Directions 1 to 4 shift the image 8 pixels up, left, down or right.
                     if (spriteDirs[index] == 1) {
                        drawY -= 8;
                     } else if (spriteDirs[index] == 2) {
                        drawX -= 8;
                     } else if (spriteDirs[index] == 3) {
                        drawY += 8;
                     } else if (spriteDirs[index] == 4) {
                        drawX += 8;
                     }

                     ImageLoader.drawRotatedRegion(graphics, buttonImages[index], 0, 0, buttonImages[index].getWidth(), buttonImages[index].getHeight(), spriteFrames[index], drawX + TileMap.shakeX, drawY + TileMap.shakeY);
                  }
               }

               // Keys are bottom edges, screenY plus range; drawOrder holds indices into
               // ScriptEngine.npcs.
               int[] depthKeys = new int[ScriptEngine.npcs.size()];
               int[] drawOrder = new int[ScriptEngine.npcs.size()];

               int pos;
               for(pos = 0; pos < depthKeys.length; ++pos) {
                  depthKeys[pos] = ((Actor)ScriptEngine.npcs.elementAt(pos)).screenY + ((Actor)ScriptEngine.npcs.elementAt(pos)).range;
                  drawOrder[pos] = pos;
               }

               // Selection sort by bottom edge, so actors lower on screen are drawn later.
               for(pos = 0; pos < ScriptEngine.npcs.size() - 1; ++pos) {
                  int minKey = depthKeys[pos];
                  int minOrder = drawOrder[pos];
                  int minPos = pos;

                  for(int next = pos + 1; next < ScriptEngine.npcs.size(); ++next) {
                     if (depthKeys[next] < minKey) {
                        minKey = depthKeys[next];
                        minOrder = drawOrder[next];
                        minPos = next;
                     }
                  }

                  // Swap rather than shift, so actors with equal keys may change relative order.
                  depthKeys[minPos] = depthKeys[pos];
                  depthKeys[pos] = minKey;
                  drawOrder[minPos] = drawOrder[pos];
                  drawOrder[pos] = minOrder;
               }

               // Script variable "s" at 51 frames every actor of kind 100.
               if (ScriptEngine.getVar("s") == 51) {
                  for(pos = 0; pos < ScriptEngine.npcs.size(); ++pos) {
                     Actor npc = (Actor)ScriptEngine.npcs.elementAt(pos);
                     int offsetX = UiAssets.currentScene;
                     int offsetY = UiAssets.currentStage;
                     // Blinking frame beside actors of kind 100.
                     if (npc.kind == 100) {
                        // Widen the clip again, since actor painting may have narrowed it. This
                        // box reads facing as left by the previous frame, because facing is
                        // updated later in this method.
                        graphics.setClip(0, 0, 400, 400);
                        if (npc.facing == 0) {
                           npc.boxX = npc.screenX + offsetX + npc.hitWidth / 2 - 20;
                           npc.boxY = npc.screenY + offsetY + npc.range - 54 + 8;
                           npc.boxWidth = 40;
                           npc.boxHeight = 54;
                        } else if (npc.facing == 1) {
                           npc.boxX = npc.screenX + offsetX + npc.hitWidth / 2 - 20;
                           npc.boxY = npc.screenY + offsetY + npc.range - npc.hitHeight - 8;
                           npc.boxWidth = 40;
                           npc.boxHeight = 54;
                        } else if (npc.facing == 2) {
                           npc.boxX = npc.screenX + offsetX + npc.hitWidth - 54 + 8;
                           npc.boxY = npc.screenY + offsetY + npc.range - npc.hitHeight / 2 - 20;
                           npc.boxWidth = 54;
                           npc.boxHeight = 40;
                        } else if (npc.facing == 3) {
                           npc.boxX = npc.screenX + offsetX - 8;
                           npc.boxY = npc.screenY + offsetY + npc.range - npc.hitHeight / 2 - 20;
                           npc.boxWidth = 54;
                           npc.boxHeight = 40;
                        }

                        graphics.setColor(16773120);
                        // Hidden for 2 of every 16 ticks, giving the blink.
                        if (animTick2 % 16 > 1) {
                           graphics.drawRect(npc.boxX, npc.boxY, npc.boxWidth, npc.boxHeight);
                        }
                     }
                  }
               }

               for(pos = 0; pos < drawOrder.length; ++pos) {
                  Actor npc;
                  if ((npc = (Actor)ScriptEngine.npcs.elementAt(drawOrder[pos])).enabled && ScriptEngine.isOnScreen(npc)) {
                     int offsetX = UiAssets.currentScene;
                     int offsetY = UiAssets.currentStage;
                     if (!npc.hidden) {
                        // Wraps the timer before it grows past 9999.
                        if (npc.walkTimer > 9999) {
                           npc.walkTimer = 0;
                        }

                        if (npc.lastDrawX != npc.screenX || npc.lastDrawY != npc.screenY) {
                           npc.walkTimer += 100;
                        }

                        npc.applyDirection(npc.dirY);
                        // Map direction to facing; other values leave facing as it was.
                        switch (npc.dirY) {
                           case -2:
                              npc.facing = 2;
                              break;
                           case -1:
                              npc.facing = 0;
                              break;
                           case 1:
                              npc.facing = 1;
                              break;
                           case 2:
                              npc.facing = 3;
                              break;
                           default:
                              break;
                        }

                        // Whether the walking animation is shown instead of the standing one.
                        boolean walking = false;
                        if (UiAssets.paused && npc.flipped) {
                           walking = true;
                        }

                        if (disabled) {
                           for(int order = 0; order < ScriptEngine.npcMoves.length; ++order) {
                              if (npc.kind == ScriptEngine.npcMoves[order].actorKind) {
                                 walking = true;
                                 break;
                              }
                           }
                        }

                        if (disabled && ScriptEngine.npcMoves[0].stepCount == 0 && (npc.kind == 1 || npc.kind == 2 || npc.kind == 3) && npc.flipped) {
                           walking = true;
                        }

                        if (ScriptEngine.getVar("s") == 99) {
                           npc.moveStep = 4;
                        } else {
                           npc.moveStep = 8;
                        }

                        // Outside state 18 this overrides every rule above. paused is cleared on
                        // the first actor drawn, so it persists only in state 18.
                        if (gameState != 18) {
                           walking = false;
                           UiAssets.paused = false;
                        }

                        if (npc.path != null) {
                           if (npc.playingAction) {
                              // One-shot action: advance a frame and release the script when it ends.
                              ++npc.actionFrame;
                              if (npc.actionFrame > npc.path.getPartCount(npc.actionAnim)) {
                                 npc.actionFrame = 1;
                                 npc.playingAction = false;
                                 busy2 = false;
                                 ScriptEngine.runState = 1;
                              }

                              npc.path.drawFrame(graphics, npc.actionAnim, npc.actionFrame - 1, npc.screenX + offsetX, npc.screenY + offsetY);
                           } else if (npc.dirY == 1) {
                              if (walking) {
                                 npc.path.drawFrame(graphics, 1, npc.nextWalkFrame(), npc.screenX + offsetX, npc.screenY + offsetY);
                              } else {
                                 npc.idleState = 1;
                                 npc.path.drawFrame(graphics, 0, npc.nextIdleFrame(), npc.screenX + offsetX, npc.screenY + offsetY);
                              }
                           } else if (npc.dirY == -1) {
                              if (walking) {
                                 npc.path.drawFrame(graphics, 3, npc.nextWalkFrame(), npc.screenX + offsetX, npc.screenY + offsetY);
                              } else {
                                 npc.idleState = 1;
                                 npc.path.drawFrame(graphics, 2, npc.nextIdleFrame(), npc.screenX + offsetX, npc.screenY + offsetY);
                              }
                           } else if (npc.dirY == -2) {
                              if (walking) {
                                 npc.path.drawFrame(graphics, 5, npc.nextWalkFrame(), npc.screenX + offsetX, npc.screenY + offsetY);
                              } else {
                                 npc.idleState = 1;
                                 npc.path.drawFrame(graphics, 4, npc.nextIdleFrame(), npc.screenX + offsetX, npc.screenY + offsetY);
                              }
                           } else if (npc.dirY == 2) {
                              if (walking) {
                                 npc.path.drawFrame(graphics, 7, npc.nextWalkFrame(), npc.screenX + offsetX, npc.screenY + offsetY);
                              } else {
                                 npc.idleState = 1;
                                 npc.path.drawFrame(graphics, 6, npc.nextIdleFrame(), npc.screenX + offsetX, npc.screenY + offsetY);
                              }
                           }
                        }

                        npc.lastDrawX = npc.screenX;
                        npc.lastDrawY = npc.screenY;
                     }

                     // These kinds advance every drawn frame, hidden or not; kind 0 only while
                     // hitCount is 2.
                     if (npc.kind == 0 && hitCount == 2 || npc.kind == 1 || npc.kind == 2) {
                        ++npc.walkTimer;
                     }
                  }
               }

               if (cursorPos != -1) {
                  UiAssets.effectRef.drawSprites(graphics, 0, 0);
               }

               if (gameState == 8) {
                  for(pos = 0; pos < ScriptEngine.npcs.size(); ++pos) {
                     ((Actor)ScriptEngine.npcs.elementAt(pos)).drawIcon(graphics, UiAssets.currentScene, UiAssets.currentStage);
                  }
               }

               // Outside the room pack, battleTurn 255 blacks out everything drawn so far; the
               // overlay and hints below still show.
               if (!currentPakPath.equals("/room.pak") && battleTurn == 255) {
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, 240, 320);
               }
            }

            // paint returns true once the overlay is done; dropping it lets the script continue.
            if (bottomOverlay != null && bottomOverlay.paint(graphics)) {
               bottomOverlay = null;
               busy2 = false;
               ScriptEngine.runState = 1;
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }

         if (hintText2 != null) {
            drawOutlinedText(graphics, hintText2, screenWidth - TextStyle.defaultFont.stringWidth(hintText2) - 2, 2, 0, 16776960);
         }

         // The label shows only while the overlay is still running.
         if (bottomOverlay != null && !bottomOverlay.finished) {
            drawOutlinedText(graphics, "\u7565\u8fc7", screenWidth - TextStyle.defaultFont.stringWidth("\u7565\u8fc7") - 2, screenHeight - TextStyle.fontHeight - 2, 0, 16777215);
         }

         return;
      }

      drawBackdrop(graphics);
      drawBattleScene(graphics);
      // The dialog is not drawn in state 9.
      if (activeDialog != null && gameState != 9) {
         aniReset = false;
         activeDialog.paint(graphics);
      }

   }

    private SpriteAnimation mapSprite;
    private boolean highlight;
    private int mapFrame;
    private int promptOffsetY;
    private int blockSize;
    public static boolean dialogPending;
    public static int frameTick;
    private static int splashColor;
    private static int moneyColor;
    private int selectedIndex;
    private ScrollText resultPanel;
    /**
     * Three passes in fixed order: a base layer, then overlays for the same state, then
     * full-screen states that return early. Moving a state into an earlier pass would let later
     * passes draw over it.
     */
    public final void paint(Graphics graphics) {
    	graphics.setFont(TextStyle.defaultFont);
        // The effect offset is set before any drawing so every later pass uses the current scene
        // and stage shift.
        if (UiAssets.effectRef != null)
          UiAssets.effectRef.setViewOrigin(-UiAssets.currentScene, -UiAssets.currentStage);
        switch (gameState)
        {
        case 7:
        {
          // In state 7 the scene is drawn under the menu only while the menu's screenState is 0.
          if (GameMenuScreen.screenState == 0)
        	  render(graphics);
          audio.paint(graphics);
          break;
        }
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 14:
        case 18:
        case 19:
        case 21:
        case 22:
        case 33:
        case 34:
        case 35:
        case 106:
        case 109:
        case 111:
        case 112:
        case 119:
        case 120:
        case 121:
          render(graphics);
          break;
        case 105:
        {
          graphics.setColor(0);
          graphics.fillRect(0, 0, screenWidth, screenHeight);
          graphics.setColor(15790320);
          String[] lines = ImageLoader.splitText("游戏暂停\n按左软键返回\n\n如果您在打电话，请在挂断电话后返回游戏！\n", screenWidth);
          int i = 0;
          while (i < lines.length)
          {
            // Lines are 22 px apart and the block is centred vertically: 4 lines on a 320 px
            // screen give a top of (320 - 88) / 2 = 116.
            graphics.drawString(lines[i], screenWidth >> 1, (screenHeight - lines.length * 22) / 2 + i * 22, Graphics.TOP | Graphics.HCENTER);
            i++;
          }
          break;
        }
        case 118:
        {
          graphics.setColor(0);
          graphics.fillRect(0, 0, screenWidth, screenHeight);
          graphics.setColor(16777215);
          String prompt = "开启音乐？";
          graphics.drawString(prompt, (screenWidth - TextStyle.defaultFont.stringWidth(prompt)) / 2, screenHeight / 2 - 20, Graphics.TOP | Graphics.LEFT);
          graphics.drawString("是", 3, screenHeight - TextStyle.defaultFont.getHeight() - 3, Graphics.TOP | Graphics.LEFT);
          graphics.drawString("否", screenWidth - TextStyle.defaultFont.stringWidth("否") - 3, screenHeight - TextStyle.defaultFont.getHeight() - 3, Graphics.TOP | Graphics.LEFT);
          break;
        }
        default:
          break;
        }
        switch (gameState)
        {
        case 8:
        case 9:
          // With no text, or an empty first line, pageToggle is set so the page counts as fully
          // shown.
          if (pageLabels != null && pageLabels.length != 0 && !pageLabels[0].equals(""))
          {
            drawDialogText(graphics);
            break;
          }
          pageToggle = true;
          break;
        case 10:
        case 12:
        case 19:
        case 21:
        case 119:
        case 120:
        case 121:
          if (hudPanel != null)
            hudPanel.paint(graphics);
          if (bottomPanel != null)
          {
            drawPanel(graphics);
            if (stage > 5)
            {
              int startX = 6 + halfCellSize + 7;
              int startY = 6 + fullCellSize + 9;
              int barX = startX;
              int barY = startY + 100;
              int barSpacing = cardImages[0].getWidth() + 11;
              int card = 0;
              while (card < cardImages.length)
              {
                graphics.drawImage(cardImages[card], startX + card * (cardImages[card].getWidth() + 7), startY, Graphics.TOP | Graphics.LEFT);
                card++;
              }
              graphics.drawImage(null, startX + selectedIndex * (cardImages[selectedIndex].getWidth() + 7) + 48, startY + 64 + (frameTick << 1) / 5 % 3, Graphics.TOP | Graphics.LEFT);
              int member = 0;
              while (member < items.size())
              {
                int kind = ((Actor)items.elementAt(member)).kind;
                // One pair of bars per party member, placed by list position but read by the
                // actor's kind.
                drawValueBar(graphics, barX + member * barSpacing, barY + 6, 52, 3, curLife[kind], attackValues[kind], 5675066, 706565, 4, 0);
                drawValueBar(graphics, barX + member * barSpacing, barY + 11 + 6, 52, 3, curMana[kind], heroMaxMp[kind], 4348562, 1667562, 4, 0);
                member++;
              }
              bottomPanel.paint(graphics);
            }
          }
          if (activePanel != null)
          {
            if (clearBackground)
            {
              graphics.setColor(0);
              graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            if (equipNames.length > 0)
              activePanel.paint(graphics);
          }
          break;
        case 13:
        case 15:
        case 22:
        case 23:
          if (audio.isActive())
          {
            audio.paint(graphics);
            break;
          }
          // Only states 13, 15 and 23, and state 22 when confirmKey is 15, go on to draw the
          // scene.
          if (gameState != 15 && gameState != 23 && gameState != 13 && (confirmKey != 15 || gameState != 22 && gameState != 21))
            break;
          drawBackdrop(graphics);
          drawBattleScene(graphics);
          if (battleEnded && resultPanel != null)
            resultPanel.paint(graphics);
          if (activeDialog != null)
          {
            // Painting the message dialog clears dialogPending.
            dialogPending = false;
            activeDialog.paint(graphics);
          }
          if (bottomPanel != null)
            bottomPanel.paint(graphics);
          if (activePanel != null)
          {
            // Each paint adds 100 to animTick: a bonusLevel of 1500 closes the popup on the
            // 15th paint.
            activePanel.paint(graphics);
            // the popup closes once its display time has run out
            if ((animTick += 100) >= bonusLevel)
              restorePanel();
          }
          break;
        case 14:
          drawPanel(graphics);
          break;
        case 16:
          drawFadeTransition(graphics);
          break;
        case 24:
          graphics.setColor(0);
          for (int row = 0; row < 20; row++)
          {
            for (int col = 0; col < 15; col++)
              graphics.fillRect(col << 4, row << 4, blockSize << 1, blockSize << 1);
          }
          break;
        case 33:
          if (confirmKey == 110)
            drawPanel(graphics);
          if (helpPanel2 != null)
            helpPanel2.paint(graphics);
          break;
        case 106:
          if (headerPanel != null)
            headerPanel.paint(graphics);
          break;
        case 109:
          if (mainMenu != null)
            mainMenu.paint(graphics);
          break;
        case 111:
        case 112:
        {
          if (helpPanel != null)
            helpPanel.paint(graphics);
          if (equipMenu != null)
            equipMenu.paint(graphics);
          graphics.setColor(moneyColor);
          String moneyText = "当前持有" + money + "文";
          drawOutlinedText(graphics, moneyText, screenWidth - TextStyle.defaultFont.stringWidth(moneyText) - 4, screenHeight - TextStyle.fontHeight - 4, 0, 16776960);
          break;
        }
        default:
          break;
        }
        // States here draw last. Most return so nothing else is added; state 100 without a splash
        // image keeps only the fill.
        switch (gameState)
        {
        case 34:
          drawPanel(graphics);
          ImageLoader.fillTranslucentRect(graphics, bgImageId, 0, 0, screenWidth, screenHeight);
          return;
        case 35:
          drawPanel(graphics);
          if (gameState == 35 && confirmKey == 14)
            ImageLoader.fillTranslucentRect(graphics, bgImageId, 0, 0, screenWidth, screenHeight);
          if (dataManager != null)
            dataManager.paint(graphics);
          break;
        case 36:
          drawInfoScreen(graphics);
          return;
        case 48:
          drawBar(graphics, 0, 0, screenWidth, screenHeight);
          graphics.setColor(14277786);
          graphics.drawString("进入更多游戏会退出游戏", 120, 110, Graphics.TOP | Graphics.HCENTER);
          graphics.drawString("是否继续", 120, 140, Graphics.TOP | Graphics.HCENTER);
          graphics.setColor(16711680);
          graphics.drawString("确认", 9, 316, Graphics.BOTTOM | Graphics.LEFT);
          graphics.setColor(14277786);
          graphics.drawString("返回", 231, 316, Graphics.BOTTOM | Graphics.RIGHT);
          return;
        case 56:
          drawInfoScreen(graphics);
          return;
        case 89:
          drawPromo(graphics);
          return;
        case 99:
          graphics.setColor(0);
          // Fills a fixed 240 x 320 area, not screenWidth by screenHeight.
          graphics.fillRect(0, 0, 240, 320);
          drawBar(graphics, 0, 0, screenWidth, screenHeight);
          graphics.setColor(14277786);
          graphics.setColor(16777215);
          graphics.drawString("是否退出游戏", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
          graphics.drawString("确定", 9, 318, Graphics.BOTTOM | Graphics.LEFT);
          graphics.drawString("取消", 231, 318, Graphics.BOTTOM | Graphics.RIGHT);
          return;
        case 100:
          graphics.setColor(splashColor);
          graphics.fillRect(0, 0, screenWidth, screenHeight);
          if (logoImage != null)
          {
            graphics.drawImage(logoImage, (screenWidth - logoImage.getWidth()) / 2, (screenHeight - logoImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            return;
          }
          break;
        case 110:
          drawTitleScreen(graphics);
          return;
        case 122:
          return;
        default:
          break;
        }
    }
    private void drawBackdrop(Graphics graphics) {
        if (background3 == null) {
            graphics.setColor(0);
            graphics.fillRect(7, 7, 226, 242);
        } else {
            graphics.drawImage(background3, 7, 7, Graphics.TOP | Graphics.LEFT);
        }
        // The map sprite is drawn only for skill 26 when its skill param 5 is 3 and mapFrame is a
        // valid frame of part 0.
        if ((activeIndex == 26) && (getSkillParam(activeIndex, 5) == 3) && (mapFrame >= 0) && (mapFrame < mapSprite.getPartCount(0))) {
            mapSprite.drawFrame(graphics, 0, mapFrame, 110, attackTimers[1]);
        }
    }
    private void drawFadeTransition(Graphics graphics) {
        // Centres the 96 px loading bar: a 240 px screen gives x = 72.
        int barX = screenWidth - 96 >> 1;
        int barY = (screenHeight >> 1) - 12;
        // Phases 0 to 8 grow a square from the bottom-right of every 16 px cell, 2 px per phase.
        // At phase 8 each square is 16 px and starts at the cell corner, so the screen is black.
        // Each call advances one phase.
        if (assetsReady <= 8) {
            graphics.setColor(0);
            int row = 0;
            while (row < 20) {
                for (int col = 0; col < 15; col++) {
                    graphics.fillRect((col + 1 << 4) - (assetsReady << 1), (row + 1 << 4) - (assetsReady << 1), assetsReady << 1, assetsReady << 1);
                }
                row++;
            }
            assetsReady += 1;
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (fadeImage != null) {
            graphics.drawImage(fadeImage, screenWidth >> 1, screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);
            // The bar reveal grows 8 px per frame and wraps after 96, so one sweep takes 13
            // frames.
            pageIndex += 8;
            if (pageIndex > 96) {
                pageIndex = 0;
            }
            graphics.setClip(barX, barY, pageIndex, 8);
            graphics.drawImage(barImage, barX, barY, Graphics.TOP | Graphics.LEFT);
        }
        // The clip is reset so later drawing in this frame is not cut to the bar strip.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
    // Reveals the current two dialog lines character by character; bracketed parts are drawn highlighted.
    private void drawDialogText(Graphics graphics) {
        graphics.drawImage(dialogBackground, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (pageToggle) {
            if (backgroundImage != null) {
                drawImage(graphics, adImage, screenWidth - 105, screenHeight - 21 + promptOffsetY);
            } else {
                drawImage(graphics, adImage, screenWidth - 35, screenHeight - 21 + promptOffsetY);
            }
        }
        drawOutlinedText(graphics, title, 20, 235, 0, 16777215);
        int baseY = screenHeight - 58;
        if (savedState == 0) {
            int length = pageLabels[lineIndex].length();
            if (charIndex <= length - 1) {
                // A bracket is revealed together with the next character, so a visible bracket
                // never stands alone. The charIndex + 2 bound keeps the substring inside the line.
                if (((pageLabels[lineIndex].substring(charIndex, charIndex + 1).equals("[")) || (pageLabels[lineIndex].substring(charIndex, charIndex + 1).equals("]"))) && (charIndex + 2 < pageLabels[lineIndex].length())) {
                    charIndex += 2;
                } else {
                    charIndex += 1;
                }
                drawBracketedText(graphics, pageLabels[lineIndex].substring(0, charIndex), 16, baseY);
                return;
            }
            // The first line is done, so typing restarts at the start of the next line.
            savedState += 1;
            charIndex = 0;
        }
        int nextLength;
        int i;
        if (savedState == 1) {
            // Both indexes are equal only when both are -1, so a line without brackets takes its
            // colour from the next line.
            if (pageLabels[lineIndex].indexOf('[') == pageLabels[lineIndex].indexOf(']')) {
                drawPlainLine(graphics, pageLabels[lineIndex], 16, baseY);
            } else {
                drawBracketedText(graphics, pageLabels[lineIndex], 16, baseY);
            }
            // With fewer than two lines left the page ends after one line.
            if (pageLabels.length - lineIndex < 2) {
                pageToggle = true;
                return;
            }
            nextLength = pageLabels[(lineIndex + 1)].length();
            if (charIndex <= nextLength - 1) {
                if (((pageLabels[(lineIndex + 1)].substring(charIndex, charIndex + 1).equals("[")) || (pageLabels[(lineIndex + 1)].substring(charIndex, charIndex + 1).equals("]"))) && (charIndex + 2 < pageLabels[(lineIndex + 1)].length())) {
                    charIndex += 2;
                } else {
                    charIndex += 1;
                }
                // The second line sits 21 px below the first.
                drawBracketedText(graphics, pageLabels[(lineIndex + 1)].substring(0, charIndex), 16, baseY + (lineIndex + 1 - lineIndex) * 21);
                return;
            }
            savedState += 1;
            charIndex = 0;
        }
        if (savedState == 2) {
            pageToggle = true;
            if ((pageLabels[lineIndex].indexOf('[') == pageLabels[lineIndex].indexOf(']')) && (pageLabels[(lineIndex + 1)].indexOf('[') != pageLabels[(lineIndex + 1)].indexOf(']'))) {
                drawPlainLine(graphics, pageLabels[lineIndex], 16, baseY);
                drawBracketedText(graphics, pageLabels[(lineIndex + 1)], 16, baseY + 21);
            } else {
                for (i = 0; i < 2; i++) {
                    drawBracketedText(graphics, pageLabels[(lineIndex + i)], 16, baseY + i * 21);
                }
            }
        }
    }
    /**
     * Colour for a line without brackets. It is red when the next line has a ']' with no '['
     * before it, which means a highlight opened earlier is still running. If it is the last line,
     * or the next line has no brackets, it keeps the current highlight.
     */
    private void drawPlainLine(Graphics graphics, String text, int x, int txtY) {
        if (lineIndex + 1 == pageLabels.length) {
            if (highlight) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(16777215);
            }
        } else if (pageLabels[(lineIndex + 1)].indexOf('[') == pageLabels[(lineIndex + 1)].indexOf(']')) {
            if (highlight) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(16777215);
            }
        } else if (pageLabels[(lineIndex + 1)].indexOf('[') == -1) {
            graphics.setColor(16711680);
        } else if ((pageLabels[(lineIndex + 1)].indexOf(']') != -1) && (pageLabels[(lineIndex + 1)].indexOf('[') > pageLabels[(lineIndex + 1)].indexOf(']'))) {
            graphics.setColor(16711680);
        } else {
            graphics.setColor(16777215);
        }
        graphics.drawString(text, 16, txtY, Graphics.TOP | Graphics.LEFT);
    }
    // Draws the text segment by segment, switching the highlight at each bracket and closing the gap the bracket leaves.
    private void drawBracketedText(Graphics graphics, String text, int x, int txtY) {
        int openCount = countChar(text, '[');
        int closeCount = countChar(text, ']');
        if ((openCount == 0) && (closeCount == 0)) {
            drawLine(graphics, text, 16, txtY);
            return;
        }
        int bracketWidth = TextStyle.defaultFont.charWidth('[');
        int base;
        int close;
        int i;
        int split;
        // More '[' than ']' means the line ends inside a highlighted span, so the tail after the
        // last '[' is red.
        if (openCount > closeCount) {
            base = 0;
            close = 0;
            i = 0;
            while (i < closeCount) {
                // close is still 0 only before the first pair, so the scan starts at index 0.
                if (close != 0) {
                    base = close + 1;
                }
                split = text.indexOf('[', base);
                highlight = false;
                drawLine(graphics, text.substring(base, split), 16 + TextStyle.defaultFont.stringWidth(text.substring(0, base)) - (i << 1) * bracketWidth, txtY);
                base = split + 1;
                close = text.indexOf(']', base);
                highlight = true;
                drawLine(graphics, text.substring(base, close), 16 + TextStyle.defaultFont.stringWidth(text.substring(0, base)) - ((i << 1) + 1) * bracketWidth, txtY);
                i++;
            }
            if (close != 0) {
                base = close + 1;
            }
            split = text.indexOf('[', base);
            highlight = false;
            drawLine(graphics, text.substring(base, split), 16 + TextStyle.defaultFont.stringWidth(text.substring(0, base)) - (closeCount << 1) * bracketWidth, txtY);
            base = split + 1;
            highlight = true;
            drawLine(graphics, text.substring(base, text.length()), 16 + TextStyle.defaultFont.stringWidth(text.substring(0, base)) - ((closeCount << 1) + 1) * bracketWidth, txtY);
            return;
        }
        // More ']' than '[' means the line starts inside a highlight carried over from the line
        // before.
        if (openCount < closeCount) {
            base = 0;
            close = 0;
            i = 0;
            while (i < openCount) {
                if (close != 0) {
                    base = close + 1;
                }
                split = text.indexOf(']', base);
                highlight = true;
                drawLine(graphics, text.substring(base, split), 16 + TextStyle.defaultFont.stringWidth(text.substring(0, base)) - (i << 1) * bracketWidth, txtY);
                base = split + 1;
                close = text.indexOf('[', base);
                highlight = false;
                drawLine(graphics, text.substring(base, close), 16 + TextStyle.defaultFont.stringWidth(text.substring(0, base)) - ((i << 1) + 1) * bracketWidth, txtY);
                i++;
            }
            if (close != 0) {
                base = close + 1;
            }
            split = text.indexOf(']', base);
            highlight = true;
            drawLine(graphics, text.substring(base, split), 16 + TextStyle.defaultFont.stringWidth(text.substring(0, base)) - (openCount << 1) * bracketWidth, txtY);
            base = split + 1;
            highlight = false;
            drawLine(graphics, text.substring(base, text.length()), 16 + TextStyle.defaultFont.stringWidth(text.substring(0, base)) - ((openCount << 1) + 1) * bracketWidth, txtY);
            return;
        }
        // Equal counts with '[' first: the spans are balanced and the text starts and ends
        // unhighlighted.
        if (text.indexOf('[') < text.indexOf(']')) {
            base = 0;
            close = 0;
            i = 0;
            while (i < closeCount) {
                if (close != 0) {
                    base = close + 1;
                }
                split = text.indexOf('[', base);
                highlight = false;
                drawLine(graphics, text.substring(base, split), 16 + TextStyle.defaultFont.stringWidth(text.substring(0, base)) - (i << 1) * bracketWidth, txtY);
                base = split + 1;
                close = text.indexOf(']', base);
                highlight = true;
                drawLine(graphics, text.substring(base, close), 16 + TextStyle.defaultFont.stringWidth(text.substring(0, base)) - ((i << 1) + 1) * bracketWidth, txtY);
                i++;
            }
            base = close + 1;
            highlight = false;
            drawLine(graphics, text.substring(base, text.length()), 16 + TextStyle.defaultFont.stringWidth(text.substring(0, base)) - (closeCount << 1) * bracketWidth, txtY);
        } else {
            base = 0;
            close = 0;
            i = 0;
            while (i < openCount) {
                if (close != 0) {
                    base = close + 1;
                }
                split = text.indexOf(']', base);
                highlight = true;
                drawLine(graphics, text.substring(base, split), 16 + TextStyle.defaultFont.stringWidth(text.substring(0, base)) - (i << 1) * bracketWidth, txtY);
                base = split + 1;
                close = text.indexOf('[', base);
                highlight = false;
                drawLine(graphics, text.substring(base, close), 16 + TextStyle.defaultFont.stringWidth(text.substring(0, base)) - ((i << 1) + 1) * bracketWidth, txtY);
                i++;
            }
            base = close + 1;
            highlight = true;
            drawLine(graphics, text.substring(base, text.length()), 16 + TextStyle.defaultFont.stringWidth(text.substring(0, base)) - (openCount << 1) * bracketWidth, txtY);
        }
    }
    /**
     * Draws red when highlight is set, otherwise white. The flag is left as it is, and
     * drawPlainLine reads it for the next line.
     */
    private void drawLine(Graphics graphics, String text, int x, int txtY) {
        if (highlight) {
            graphics.setColor(16711680);
        } else {
            graphics.setColor(16777215);
        }
        graphics.drawString(text, x, txtY, Graphics.TOP | Graphics.LEFT);
    }
    /**
     * Counts each occurrence of the character; an empty string gives 0.
     */
    private static int countChar(String text, char ch) {
        int count = 0;
        for (int index = text.indexOf(ch); index >= 0; index = text.indexOf(ch, index + 1)) {
            count += 1;
        }
        return count;
    }
    /**
     * Draws a 52 x 3 bar with "current/max" in digit images right-aligned to the bar's right edge
     * above it.
     */
    private void drawValueBar(Graphics graphics, int x, int y, int width, int height, long value, long max, int backColor, int fillColor, int padding, int flags) {
        int valueLength = digitCount(value);
        int maxLength = digitCount(max);
        // 51 px is the inner width: 30 of 120 fills 12 px.
        int fill = (int) (51 * value / max);
        // Each number shows at most 4 digits.
        if (valueLength > 4) {
            valueLength = 4;
        }
        if (maxLength > 4) {
            maxLength = 4;
        }
        graphics.setColor(0);
        graphics.drawRect(x, y, 52, 3);
        graphics.setColor(backColor);
        graphics.fillRect(x + 1, y + 1, 51, 2);
        graphics.setColor(fillColor);
        // A value that is not zero always shows at least 1 px, even when the ratio rounds down to
        // 0.
        graphics.fillRect(x + 1, y + 1, fill == 0 && value != 0L ? 1 : fill, 2);
        ImageLoader.drawNumberRightAligned(graphics, numberImages[1], new StringBuffer().append(value).append("").toString(), x + 52 - (valueLength + maxLength + 1) * numberImages[2].getWidth() + 1, y - numberImages[1].getHeight() + 1, valueLength, 4);
        // numberImages[2] sits between the two numbers, and its width is used as the step for every
        // glyph.
        graphics.drawImage(numberImages[2], x + 52 - (maxLength + 1) * numberImages[2].getWidth() + 1, y - numberImages[1].getHeight() + 1, Graphics.TOP | Graphics.LEFT);
        ImageLoader.drawNumberRightAligned(graphics, numberImages[1], new StringBuffer().append(max).append("").toString(), x + 52 - maxLength * numberImages[2].getWidth() + 1, y - numberImages[1].getHeight() + 1, maxLength, 4);
    }
    /**
     * Counts decimal digits: 0 gives 1, 1234 gives 4, and any negative value gives 1.
     */
    private static int digitCount(long value) {
        int k = 0;
        for (k = 0; value > 9L; k += 1) {
            value /= 10L;
        }
        return k + 1;
    }

  
  private static int skillNameColor;
  
  private void drawPanel(Graphics graphics)
  {
    // stage starts at 6, so the opening animation runs only after stage is set to 5 or less; it
    // counts up by one per frame.
    if (stage <= 5) {
      stage = (byte)(stage + 1);
    }
    int x = halfCellSize;
    int y = fullCellSize;
    int width = panelWidth;
    int height = panelHeight;
    if (((gameState == 35) || (gameState == 33)) && (confirmKey == 110))
    {
      drawBar(graphics, 0, 0, screenWidth, screenHeight);
      graphics.setColor(16771940);
      // The label sits 16 px in from the bottom-right corner.
      graphics.drawString("返回", screenWidth - TextStyle.defaultFont.stringWidth("返回") - 16, screenHeight - TextStyle.defaultFont.getHeight() - 16, Graphics.TOP | Graphics.LEFT);
      // The confirm label is shown only in state 35, and only when the selected save slot is not
      // marked empty; the selected index must be within archiveNames.
      if ((gameState == 35) && (!archiveNames[dataManager.getSelectedIndex()].endsWith("没有存档"))) {
        graphics.drawString("确定", 16, screenHeight - TextStyle.defaultFont.getHeight() - 16, Graphics.TOP | Graphics.LEFT);
      }
    }
    else if (stage <= 5)
    {
      // panel grows toward full height over the first frames
      panelOffset += (height - panelOffset) / 2;
      // stage reaches 1 only when it was 0, so the opening starts at a 50 px bar. Example with
      // height 200: 50, 125, 162. The bar stays vertically centred in the panel.
      if (stage == 1) {
        panelOffset = 50;
      }
      drawBar(graphics, x, y + (height - panelOffset) / 2, width, panelOffset);
    }
    else
    {
      // Cleared so a later opening starts again from 50.
      panelOffset = 0;
      drawBar(graphics, x, y, width, height);
    }
    if (stage <= 5) {
      return;
    }
    if (confirmKey == 110) {
      return;
    }
  }
  
  private void drawBattleUnits(Graphics graphics)
  {
    for (int i = 0; i < heroes.length; i++) {
      // A fallen unit's ammo is reused as a blink counter: it climbs to 10, and the unit is drawn
      // only on even values below 10, then no more.
      if ((heroes[i].dying) && (heroes[i].ammo < 10)) {
        heroes[i].ammo += 1;
      }
    }
    int j;
    if (!battleStarted)
    {
      if (enemyTurn)
      {
        // An area skill whose column 4 is 2 makes every living hero bob on timer 1; otherwise only
        // activeHeroIndex bobs. autoAttack suppresses both.
        if ((isAreaSkill) && (getSkillParam(activeIndex, 4) == 2))
        {
          for (int i = 0; i < heroes.length; i++) {
            if ((!heroes[i].dying) && (aniTimer == 1) && (!autoAttack)) {
              heroes[i].setBob(4);
            }
          }
        }
        else if ((aniTimer == 1) && (!autoAttack)) {
          heroes[activeHeroIndex].setBob(4);
        }
      }
      if (heroes.length != 1)
      {
        // turnOrderSlots sets the draw order and is indexed by i up to both heroes.length and
        // enemies.length, so its first entries must be valid indices into each side.
        for (int i = 0; i < heroes.length; i++) {
          // The hero in frameDelays[0] is skipped while casting because drawBattleScene draws the
          // caster.
          if ((!isSkillCasting) || (frameDelays[0] != turnOrderSlots[i])) {
            if (!heroes[turnOrderSlots[i]].dying)
            {
              attackAnims[turnOrderSlots[i]].drawFrame(graphics, 0, heroStates[turnOrderSlots[i]]
                .nextFrameA(), 60 + heroes[turnOrderSlots[i]]
                .settleBob(), attackTimers[turnOrderSlots[i]]);
              
              heroes[turnOrderSlots[i]].drawShadow(graphics, 60, attackTimers[turnOrderSlots[i]]);
              
              drawSkillEffect(graphics, 60, turnOrderSlots[i]);
            }
            else if ((heroes[turnOrderSlots[i]].ammo < 10) && (heroes[turnOrderSlots[i]]
              .ammo % 2 == 0))
            {
              attackAnims[turnOrderSlots[i]].drawFrame(graphics, 0, heroStates[turnOrderSlots[i]]
                .nextFrameA(), 60 + heroes[turnOrderSlots[i]]
                .settleBob(), attackTimers[turnOrderSlots[i]]);
            }
          }
        }
      }
      else if (!isSkillCasting) {
        if (!heroes[0].dying)
        {
          attackAnims[0].drawFrame(graphics, 0, heroStates[0].nextFrameA(), 60 + heroes[0]
            .settleBob(), attackTimers[0]);
          
          heroes[0].drawShadow(graphics, 60, attackTimers[0]);
          
          drawSkillEffect(graphics, 60, 0);
        }
        else if ((heroes[0].ammo < 10) && (heroes[0].ammo % 2 == 0))
        {
          attackAnims[0].drawFrame(graphics, 0, heroStates[0].nextFrameA(), 60 + heroes[0]
            .settleBob(), attackTimers[0]);
        }
      }
    }
    if (!attackDone)
    {
      if (forceAttack) {
        // With multiTarget, activeEnemyIndex ends as the last living enemy; setBob runs once per
        // living enemy on whichever index is current at that point.
        for (int i = 0; i < enemies.length; i++) {
          if ((!enemies[i].dying) && (!autoBattle))
          {
            if (multiTarget) {
              activeEnemyIndex = i;
            }
            if (aniTimer == 1) {
              enemies[activeEnemyIndex].setBob(3);
            }
          }
        }
      }
      if (enemies.length != 1)
      {
        for (int i = 0; i < enemies.length; i++) {
          // The acting enemy is left out while defending because drawBattleScene draws it with the
          // skill pose.
          if ((!defending) || (turnOrderSlots[i] != activeIndex2[0])) {
            // After the acting enemy's action, the last frame of the part named by column 5 of the
            // row before activeIndex is held, unless that part is 2.
            if ((actionDone) && (!defending) && (!isSkillCasting) && (turnOrderSlots[i] == activeIndex2[0]) && (aniState != 28) && (getSkillParam(activeIndex - 1, 5) != 2))
            {
              int part = getSkillParam(activeIndex - 1, 5);
              j = frontSprites[activeIndex2[0]].getPartCount(part);
              frontSprites[activeIndex2[0]].drawFrame(graphics, part, j - 1, 180, attackTimers[activeIndex2[0]]);
            }
            else if (enemies[turnOrderSlots[i]].dying)
            {
              frontSprites[turnOrderSlots[i]].drawFrame(graphics, 2, enemyStates[turnOrderSlots[i]]
                .nextFrameB(), 180, attackTimers[turnOrderSlots[i]]);
              if (getSkillParam(activeIndex, 1) == 2) {
                enemies[turnOrderSlots[i]].drawShadow(graphics, 180, attackTimers[turnOrderSlots[i]]);
              }
            }
            else if ((forceAttack) && ((activeEnemyIndex == turnOrderSlots[i]) || (getSkillParam(activeIndex, 4) == 2)))
            {
              j = enemyStates[turnOrderSlots[i]].nextFrameC();
              
              frontSprites[turnOrderSlots[i]].drawFrame(graphics, 3, j, 180, attackTimers[turnOrderSlots[i]]);
            }
            else
            {
              frontSprites[turnOrderSlots[i]].drawFrame(graphics, 0, enemyStates[turnOrderSlots[i]]
                .nextFrameA(), 180, attackTimers[turnOrderSlots[i]]);
              
              enemies[turnOrderSlots[i]].drawShadow(graphics, 180, attackTimers[turnOrderSlots[i]]);
              
              drawSkillEffect(graphics, 180, turnOrderSlots[i]);
            }
          }
        }
      }
      else
      {
        if ((defending) && (activeIndex2[0] == 0)) {
          return;
        }
        if ((actionDone) && (!defending) && (!isSkillCasting) && (activeIndex2[0] == 0) && (aniState != 28) && (getSkillParam(activeIndex - 1, 5) != 2))
        {
          int part = getSkillParam(activeIndex - 1, 5);
          j = frontSprites[activeIndex2[0]].getPartCount(part);
          frontSprites[activeIndex2[0]].drawFrame(graphics, part, j - 1, 180, attackTimers[activeIndex2[0]]);
          return;
        }
        if (enemies[0].dying) {
          frontSprites[0].drawFrame(graphics, 2, enemyStates[0].nextFrameB(), 180, attackTimers[0]);
        }
        else if ((forceAttack) && (activeEnemyIndex == 0)) {
          frontSprites[0].drawFrame(graphics, 3, enemyStates[0].nextFrameC(), 180, attackTimers[0]);
        }
        else
        {
          frontSprites[0].drawFrame(graphics, 0, enemyStates[0].nextFrameA(), 180, attackTimers[0]);
          
          enemies[0].drawShadow(graphics, 180, attackTimers[0]);
          
          drawSkillEffect(graphics, 180, 0);
        }
      }
    }
    if (battleStarted) {
      for (int i = 0; i < heroes.length; i++) {
        // The acting hero, and a lone hero, fall to the else branch and play the attack part
        // animStep.
        if ((heroes.length != 1) && (turnOrderSlots[i] != frameDelays[0]) && (!heroes[turnOrderSlots[i]].dying))
        {
          attackAnims[turnOrderSlots[i]].drawFrame(graphics, 0, heroStates[turnOrderSlots[i]]
            .nextFrameA(), 60, attackTimers[turnOrderSlots[i]]);
          
          drawSkillEffect(graphics, 60, turnOrderSlots[i]);
        }
        else if ((heroes.length != 1) && (turnOrderSlots[i] != frameDelays[0]) && (heroes[turnOrderSlots[i]].dying))
        {
          if ((heroes[turnOrderSlots[i]].ammo < 10) && (heroes[turnOrderSlots[i]]
            .ammo % 2 == 0)) {
            attackAnims[turnOrderSlots[i]].drawFrame(graphics, 0, heroStates[turnOrderSlots[i]]
              .nextFrameA(), 60, attackTimers[turnOrderSlots[i]]);
          }
        }
        else
        {
          // While delayCounter is positive, a timer value of 6 is stepped back, so that frame
          // repeats; the counter is reloaded to 2 whenever the timer reads 9.
          if ((aniTimer == 6) && (delayCounter > 0))
          {
            aniTimer -= 1;
            delayCounter -= 1;
          }
          // the frame uses the full timer, the movement toward the target is capped at 3 steps
          j = aniTimer;
          if (aniTimer >= 3) {
            aniTimer = 3;
          }
          // The hero's y moves from its own slot toward the target's y over three steps and then
          // stays there. With start 100, target 160 and timer 2 this gives 100 + 60 * 2 / 3 = 140.
          // The capped timer is restored below so later checks see the real value.
          attackAnims[frameDelays[0]].drawFrame(graphics, animStep, j, 60, attackTimers[frameDelays[0]] + (attackTimers[activeEnemyIndex] - attackTimers[frameDelays[0]]) *
            aniTimer / 3);
          
          aniTimer = j;
          if (aniTimer == 9) {
            delayCounter = 2;
          }
          // The impact effect on the target starts at timer 4 and advances once per frame until
          // enemySprite's first part runs out.
          if ((aniTimer >= 4) && (actionIndex < enemySprite.getPartCount(0)))
          {
            enemySprite.drawFrame(graphics, 0, actionIndex, 180, attackTimers[activeEnemyIndex]);
            
            actionIndex += 1;
          }
        }
      }
    }
    if (attackDone)
    {
      for (int i = 0; i < enemies.length; i++) {
        if (i != activeIndex2[0])
        {
          if (enemies[i].dying) {
            frontSprites[i].drawFrame(graphics, 2, enemyStates[i].nextFrameB(), 180, attackTimers[i]);
          }
          else
          {
            frontSprites[i].drawFrame(graphics, 0, enemyStates[i].nextFrameA(), 180, attackTimers[i]);
            
            drawSkillEffect(graphics, 180, i);
          }
        }
        else
        {
          if (aniTimer == 1) {
            j = attackTimers[activeIndex2[0]] - (attackTimers[activeIndex2[0]] - attackTimers[activeHeroIndex]) / 3;
          } else if (aniTimer == 2) {
            // Shift binds looser than subtraction, so this is (from - to) * 2 / 3. With from 100
            // and hero y 160, timer 1 gives 120, timer 2 gives 140 and any later value gives 160.
            j = attackTimers[activeIndex2[0]] - (attackTimers[activeIndex2[0]] - attackTimers[activeHeroIndex] << 1) / 3;
          } else {
            j = attackTimers[activeIndex2[0]] - (attackTimers[activeIndex2[0]] - attackTimers[activeHeroIndex]);
          }
          frontSprites[i].drawFrame(graphics, animStep, aniTimer - 1, 180, j);
          if ((aniTimer >= 4) && (actionIndex < enemySprite.getPartCount(0)))
          {
            enemySprite.drawFrame(graphics, 0, actionIndex, 60, attackTimers[activeHeroIndex]);
            
            actionIndex += 1;
          }
        }
      }
      return;
    }
  }
  
  /**
   * The unit's x picks the side: 180 selects the enemy state, any other value the hero state.
   * spriteIndex 1, 2 or 3 chooses which overlay sprite is drawn and which frame counter advances.
   */
  private void drawSkillEffect(Graphics graphics, int x, int unit)
  {
    if (x == 180)
    {
      if (enemyStates[unit].spriteIndex == 1) {
        bgState.drawFrame(graphics, 0, enemyStates[unit].nextFrameD(), 180, attackTimers[unit]);
      }
      if (enemyStates[unit].spriteIndex == 2) {
        activeSprite.drawFrame(graphics, 0, enemyStates[unit].nextSprite(), 180, attackTimers[unit]);
      }
      if (enemyStates[unit].spriteIndex == 3) {
        background.drawFrame(graphics, 0, enemyStates[unit].nextText(), 180, attackTimers[unit]);
      }
    }
    else
    {
      if (heroStates[unit].spriteIndex == 1) {
        bgState.drawFrame(graphics, 0, heroStates[unit].nextFrameD(), 60, attackTimers[unit]);
      }
      if (heroStates[unit].spriteIndex == 2) {
        activeSprite.drawFrame(graphics, 0, heroStates[unit].nextSprite(), 60, attackTimers[unit]);
      }
      if (heroStates[unit].spriteIndex == 3) {
        background.drawFrame(graphics, 0, heroStates[unit].nextText(), 60, attackTimers[unit]);
      }
    }
  }
  
  // draws up to four digits taken from a strip of 16x22 digit cells
  private static void drawNumber(Graphics graphics, int value, int x, int y, Image digitImage)
  {
    int thousands = value / 1000;int hundreds = value % 1000 / 100;int tens = value % 100 / 10;int ones = value % 10;
    if (thousands != 0)
    {
      ImageLoader.drawImageClipped(graphics, digitImage, thousands << 4, 0, 16, 22, x, y);
      ImageLoader.drawImageClipped(graphics, digitImage, hundreds << 4, 0, 16, 22, x + 16, y);
      ImageLoader.drawImageClipped(graphics, digitImage, tens << 4, 0, 16, 22, x + 32, y);
      ImageLoader.drawImageClipped(graphics, digitImage, ones << 4, 0, 16, 22, x + 48, y);
    }
    else if (hundreds != 0)
    {
      ImageLoader.drawImageClipped(graphics, digitImage, hundreds << 4, 0, 16, 22, x, y);
      ImageLoader.drawImageClipped(graphics, digitImage, tens << 4, 0, 16, 22, x + 16, y);
      ImageLoader.drawImageClipped(graphics, digitImage, ones << 4, 0, 16, 22, x + 32, y);
    }
    else if (tens != 0)
    {
      ImageLoader.drawImageClipped(graphics, digitImage, tens << 4, 0, 16, 22, x, y);
      ImageLoader.drawImageClipped(graphics, digitImage, ones << 4, 0, 16, 22, x + 16, y);
    }
    else
    {
      ImageLoader.drawImageClipped(graphics, digitImage, ones << 4, 0, 16, 22, x, y);
    }
  }
  
  private void drawBattleScene(Graphics graphics)
  {
    drawBattleUnits(graphics);
    // The burst animation plays once while isFinishDone is false. When it ends, finishFrame is
    // reset and the next frames take the else branch, which draws the skill itself.
    if (((!defending) && (!isSkillCasting)) || (!isFinishDone))
    {
      if (((defending) || (isSkillCasting)) && (!isFinishDone))
      {
        System.out.println("6595 baodou");
        if (defending)
        {
          if (frontSprites.length != 1)
          {
            for (int i = 0; i < frontSprites.length; i++) {
              if (enemies[turnOrderSlots[i]].dying) {
                frontSprites[turnOrderSlots[i]].drawFrame(graphics, 2, aniTimer, 180, attackTimers[turnOrderSlots[i]]);
              }
              else {
                frontSprites[turnOrderSlots[i]].drawFrame(graphics, 0, aniTimer, 180, attackTimers[turnOrderSlots[i]]);
              }
            }
          }
          else {
            frontSprites[0].drawFrame(graphics, 0, aniTimer, 180, attackTimers[0]);
          }
          // The burst is drawn 18 px below the acting unit's y.
          bombAnim.drawFrame(graphics, 0, finishFrame++, 180, attackTimers[activeIndex2[0]] + 18);
        }
        else if (isSkillCasting)
        {
          System.out.println("m_nCurrentCastingSkillID  = " + activeIndex);
          System.out.println("getSkillParam(m_nCurrentCastingSkillID, 5) =" + getSkillParam(activeIndex, 5));
          if (attackAnims.length != 1)
          {
            for (int i = 0; i < attackAnims.length; i++) {
              if (!heroes[turnOrderSlots[i]].dying)
                attackAnims[turnOrderSlots[i]].drawFrame(graphics, 0, aniTimer, 60, attackTimers[turnOrderSlots[i]]);
            }
          }
          else {
            attackAnims[0].drawFrame(graphics, 0, aniTimer, 60, attackTimers[0]);
          }
          bombAnim.drawFrame(graphics, 0, finishFrame++, 60, attackTimers[frameDelays[0]] + 18);
        }
        if ((!isFinishDone) && 
          (finishFrame >= bombAnim.getPartCount(0)))
        {
          finishFrame = 0;
          isFinishDone = true;
        }
      }
    }
    else
    {
      if (!isSkillCasting) {
        drawOutlinedText(graphics, skillNames[activeIndex], 12, 12, 0, skillNameColor);
      }
      if (defending)
      {
        // Frame index is aniTimer - 1, so a zero timer is raised to 1 to keep the index from going
        // negative.
        if (aniTimer == 0) {
          aniTimer = 1;
        }
        frontSprites[activeIndex2[0]].drawFrame(graphics, getSkillParam(activeIndex, 5), aniTimer - 1, 180, attackTimers[activeIndex2[0]]);
        // Target effects start once the cast animation reaches castThreshold, then advance one
        // frame per call until cardView runs out of frames.
        if ((aniTimer >= castThreshold) && (cartoonFrame < cardView.getPartCount(0)))
        {
          // Column 1 of values 1 or 2 puts the effect on the enemy side (x 180), other values on
          // the hero side (x 60). Column 4 == 1 means a single target, otherwise every living
          // unit.
          if ((getSkillParam(activeIndex, 1) != 1) && (getSkillParam(activeIndex, 1) != 2))
          {
            if (getSkillParam(activeIndex, 4) != 1)
            {
              for (int i = 0; i < heroes.length; i++) {
                if (!heroes[i].dying) {
                  cardView.drawFrame(graphics, 0, cartoonFrame, 60, attackTimers[i]);
                }
              }
            }
            else {
              cardView.drawFrame(graphics, 0, cartoonFrame, 60, attackTimers[activeHeroIndex]);
            }
          }
          else if (getSkillParam(activeIndex, 4) != 1)
          {
            // Loops over frontSprites but indexes enemies, so both arrays must have the same
            // length.
            for (int i = 0; i < frontSprites.length; i++) {
              if (!enemies[i].dying) {
                cardView.drawFrame(graphics, 0, cartoonFrame, 180, attackTimers[i]);
              }
            }
          }
          else
          {
            System.out.println("给单个人加血。。。。");
            
            cardView.drawFrame(graphics, 0, cartoonFrame, 180, attackTimers[activeHeroIndex]);
          }
          cartoonFrame += 1;
        }
      }
      else if (isSkillCasting)
      {
        attackAnims[frameDelays[0]].drawFrame(graphics, getSkillParam(activeIndex, 5), aniTimer - 1, 60, attackTimers[frameDelays[0]]);
        
        if ((aniTimer >= castThreshold) && (cartoonFrame < cardView.getPartCount(0)))
        {
          if (getSkillParam(activeIndex, 4) == 1) {
            cardView.drawFrame(graphics, 0, cartoonFrame, 180, attackTimers[activeEnemyIndex]);
          } else {
            System.out.println("gongji ");
            // Skill 26 with column 5 == 3 draws no target effect.
            if ((activeIndex != 26) || (getSkillParam(activeIndex, 5) != 3)) {
              for (int i = 0; i < enemies.length; i++) {
                if (!enemies[i].dying) {
                  cardView.drawFrame(graphics, 0, cartoonFrame, 180, attackTimers[i]);
                }
              }
            }
          }
          cartoonFrame += 1;
        }
      }
    }
    graphics.setFont(TextStyle.defaultFont);
    // Damage rises 3 px per timer tick from 30 px above the target. With y 120 and timer 4, it is
    // drawn at y 78.
    if ((enemyTurn) && (damageDealt > 0))
    {
      Actor[] targets = heroes;
      int numberX = 60;
      Image digitImage = bgImage;
      if (autoAttack)
      {
        targets = enemies;
        numberX = 175;
        digitImage = bgBorderImage;
      }
      if (isAreaSkill)
      {
        if (getSkillParam(activeIndex, 4) == 2)
        {
          for (int i = 0; i < targets.length; i++) {
            if (!targets[i].dying)
              drawNumber(graphics, damageDealt, numberX - 16, attackTimers[i] - 30 - aniTimer * 3, digitImage);
          }
        }
        else {
          drawNumber(graphics, damageDealt, numberX - 16, attackTimers[activeHeroIndex] - 30 - aniTimer * 3, digitImage);
        }
      }
      else {
        drawNumber(graphics, damageDealt, 44, attackTimers[activeHeroIndex] - 30 - aniTimer * 3, bgImage);
      }
    }
    if (forceAttack) {
      if (!autoBattle)
      {
        for (int i = 0; i < enemies.length; i++) {
          if (!enemies[i].dying)
          {
            if (multiTarget) {
              activeEnemyIndex = i;
            }
            drawNumber(graphics, damageBase, 164, attackTimers[activeEnemyIndex] - 30 - aniTimer * 3, bgImage);
          }
        }
      }
      else if (activeIndex == 1)
      {
        for (int i = 0; i < heroes.length; i++) {
          if (!heroes[i].dying)
            drawNumber(graphics, hitTarget, 44, attackTimers[i] - 30 - aniTimer * 3, bgBorderImage);
        }
      }
      else {
        drawNumber(graphics, hitTarget, 44, attackTimers[0] - 30 - aniTimer * 3, bgBorderImage);
      }
    }
    graphics.setColor(4670517);
    graphics.fillRect(0, 250, 240, 10);
    graphics.drawImage(backgroundImage2, 0, 260, Graphics.TOP | Graphics.LEFT);
    ImageLoader.drawRotatedRegion(graphics, backgroundImage2, 0, 0, 120, 60, Sprite.TRANS_ROT180, 120, 260);
    if (gameState == 9) {
      MenuFrame.drawFrame(0, 0, 240, 319, graphics);
    } else {
      MenuFrame.drawFrame(0, 0, 240, 256, graphics);
    }
    drawTurnQueue(graphics);
  }
  
  private void drawTurnQueue(Graphics graphics)
  {
    int length;
    try
    {
      // Without an order array there is no queue to draw.
      length = touchRegions[0].length;
    }
    catch (Exception e)
    {
      return;
    }
    int[] queue = new int[length];
    int start = 0;
    // Values 0..2 in touchRegions[0] are enemy indices and values from 3 up are hero index + 3.
    // The queue starts at the acting enemy or hero depending on which side's last index is 0.
    if ((enemyLastIndex == 0) && (heroLastIndex == -1))
    {
      for (int k = 0; k < touchRegions[0].length; k++) {
        if (touchRegions[0][k] == activeIndex2[0]) {
          start = k;
        }
      }
    }
    else if ((enemyLastIndex == -1) && (heroLastIndex == 0)) {
      for (int k = 0; k < touchRegions[0].length; k++) {
        if (touchRegions[0][k] - 3 == frameDelays[0]) {
          start = k;
        }
      }
    }
    // rotate the turn order so that it starts at the acting unit
    for (int k = 0; k < queue.length; k++) {
      queue[k] = touchRegions[0][((start + k) % queue.length)];
    }
    int slot = 0;
    // k counts only drawn entries, so missing or fallen heroes leave no gap, while fallen enemies
    // keep their slot under a dark overlay. Slots are 37 px apart from x = 10.
    for (int n = 0; n < queue.length; n++) {
      if (queue[n] <= 2)
      {
        graphics.drawImage(dialogImages[queue[n]], 10 + slot * 37, 267, Graphics.TOP | Graphics.LEFT);
        
        drawHealthBars(graphics, queue[n], 10 + slot * 37);
        if (enemies[queue[n]].dying) {
          ImageLoader.fillTranslucentRect(graphics, 1140850688, 10 + slot * 37, 267, 34, 46);
        } else if (((getSkillParam(activeIndex, 1) != 1) && (getSkillParam(activeIndex, 1) != 2)) || (activeHeroIndex != queue[n])) {
          if ((getSkillParam(activeIndex, 1) == 1) && (escaped)) {
            ImageLoader.fillTranslucentRect(graphics, 1157562368, 10 + slot * 37, 267, 34, 46);
          } else if (enemyStates[queue[n]].spriteIndex == 1) {
            ImageLoader.fillTranslucentRect(graphics, 1140915968, 10 + slot * 37, 267, 34, 46);
          } else if (enemyStates[queue[n]].spriteIndex == 2) {
            ImageLoader.fillTranslucentRect(graphics, 1157562623, 10 + slot * 37, 267, 34, 46);
          } else if (enemyStates[queue[n]].spriteIndex == 3) {
            ImageLoader.fillTranslucentRect(graphics, 1157627903, 10 + slot * 37, 267, 34, 46);
          }
        } else {
          ImageLoader.fillTranslucentRect(graphics, 1157562368, 10 + slot * 37, 267, 34, 46);
        }
      }
      else
      {
        if (queue[n] - 3 >= heroes.length) {
          continue;
        }
        try
        {
          if (heroes[(queue[n] - 3)].dying) {
            continue;
          }
        }
        catch (Exception e) {}
        graphics.drawImage(heroHeads[(queue[n] - 3)], 10 + slot * 37, 267, Graphics.TOP | Graphics.LEFT);
        
        drawHealthBars(graphics, queue[n], 10 + slot * 37);
        // Hero portraits get tints only when column 1 is neither 1 nor 2.
        if ((getSkillParam(activeIndex, 1) != 1) && (getSkillParam(activeIndex, 1) != 2))
        {
          if ((activeHeroIndex != -1) && (activeHeroIndex + 3 == queue[n])) {
            ImageLoader.fillTranslucentRect(graphics, 1157562368, 10 + slot * 37, 267, 34, 42);
          } else if ((activeHeroIndex != -1) && (escaped)) {
            ImageLoader.fillTranslucentRect(graphics, 1157562368, 10 + slot * 37, 267, 34, 42);
          } else if (heroStates[(queue[n] - 3)].spriteIndex == 1) {
            ImageLoader.fillTranslucentRect(graphics, 1140915968, 10 + slot * 37, 267, 34, 42);
          } else if (heroStates[(queue[n] - 3)].spriteIndex == 2) {
            ImageLoader.fillTranslucentRect(graphics, 1157562623, 10 + slot * 37, 267, 34, 42);
          } else if (heroStates[(queue[n] - 3)].spriteIndex == 3) {
            ImageLoader.fillTranslucentRect(graphics, 1157627903, 10 + slot * 37, 267, 34, 42);
          }
        }
      }
      slot++;
    }
  }



    private void movePlayer(int moveKey)
    {
        Actor mainActor = UiAssets.sceneBase;
        mainActor.setDirectionKey(moveKey);
        // 角色碰撞框中心点
        int centerX = mainActor.screenX + mainActor.hitX + mainActor.hitWidth / 2;
        int centerY = mainActor.screenY + mainActor.hitY + mainActor.hitHeight / 2;

        // The probe is the hitbox centre moved one moveStep in the key's direction and clamped
        // half a step inside the map. Example: moveStep 8, centre x 5, key -2 gives -3, which is
        // clamped to 4.
        switch (moveKey)
        {
            case -2:
                centerX -= mainActor.moveStep;
                if (centerX <= 0)
                {
                    centerX = mainActor.moveStep / 2;
                }

                break;
            case -1:
                centerY -= mainActor.moveStep;
                if (centerY <= 0)
                {
                    centerY = mainActor.moveStep / 2;
                }

                break;
            case 1:
                centerY += mainActor.moveStep;
                if (centerY >= UiAssets.effectRef.pixelHeight)
                {
                    centerY = UiAssets.effectRef.pixelHeight - mainActor.moveStep / 2;
                }

                break;
            case 2:
                centerX += mainActor.moveStep;
                if (centerX >= UiAssets.effectRef.pixelWidth)
                {
                    centerX = UiAssets.effectRef.pixelWidth - mainActor.moveStep / 2;
                }

                break;
            default:
                break;
        }

        int tile = ScriptEngine.getTileIndex(centerX, centerY);
        String script = UiAssets.effectRef.labelAt(tile);
        // A tile script loads only when the probe enters a new tile while the engine is idle.
        // Setting runState to 1 stops the same script from reloading on the next step.
        if (this.lastTile != tile)
        {

            if (ScriptEngine.runState == 0)
            {

                if (script != null)
                {
                    ScriptEngine.loadScript(gameMidlet, "/" + script);
                    ScriptEngine.runState = 1;
                }
            }
        }

        battleEnded2 = false;
        this.lastTile = tile;
        mainActor.fireRate = moveKey;
        this.hitCount = 0;
        mainActor.setDirectionKey(mainActor.dirX);

        if (UiAssets.timer.checkMovable(mainActor))
        {
            this.keyFireHeld = false;
            UiAssets.timer.stepDirection(mainActor.dirX);
            ++this.hitCount;
            defaultTeamId = -1;
            mainActor.applyDirection(mainActor.fireRate);
        }
        else
        {
            if (script == null && !battleEnded2)
            {
                // When blocked on a tile without a script, look for a way around the obstacle.
                // This is worked out once per blocked key and kept in moveDirection; keyFireHeld
                // is only cleared after a successful move.
                if (!this.keyFireHeld)
                {
                    // 被挡住时检查两侧能否绕行
                    int direction = 0;
                    if (mainActor.dirY != 1 && mainActor.dirY != -1)
                    {
                        if (mainActor.dirY == 2 || mainActor.dirY == -2)
                        {
                            // Judging by this probe and the one in the other branch, dirY carries
                            // the opposite sign to the key code: dirY -2 probes 16 px toward +x,
                            // and dirY 1 probes 16 px toward -y.
                            int offsetX = mainActor.dirY == -2 ? 16 : -16;

                            boolean sideUp = UiAssets.effectRef.isPassable((mainActor.screenX + mainActor.hitX + mainActor.hitWidth / 2 + offsetX) / UiAssets.effectRef.tileWidth, (mainActor.screenY + mainActor.hitY + mainActor.hitHeight / 2 - 16) / UiAssets.effectRef.tileHeight);
                            boolean sideDown = UiAssets.effectRef.isPassable((mainActor.screenX + mainActor.hitX + mainActor.hitWidth / 2 + offsetX) / UiAssets.effectRef.tileWidth, (mainActor.screenY + mainActor.hitY + mainActor.hitHeight / 2 + 16) / UiAssets.effectRef.tileHeight);
                            boolean centerUp = UiAssets.effectRef.isPassable((mainActor.screenX + mainActor.hitX + mainActor.hitWidth / 2) / UiAssets.effectRef.tileWidth, (mainActor.screenY + mainActor.hitY + mainActor.hitHeight / 2 - 16) / UiAssets.effectRef.tileHeight);
                            boolean centerDown = UiAssets.effectRef.isPassable((mainActor.screenX + mainActor.hitX + mainActor.hitWidth / 2) / UiAssets.effectRef.tileWidth, (mainActor.screenY + mainActor.hitY + mainActor.hitHeight / 2 + 16) / UiAssets.effectRef.tileHeight);
                            // The upper side wins when both sides are open. Both the offset column
                            // and the actor's own column must be passable at that row, otherwise
                            // the result is 0 and there is no slide.
                            direction = sideUp && centerUp ? -1 : (sideDown && centerDown ? 1 : 0);
                        }
                    }
                    else
                    {
                        int offsetY = mainActor.dirY == 1 ? 16 : -16;

                        boolean sideLeft = UiAssets.effectRef.isPassable((mainActor.screenX + mainActor.hitX + mainActor.hitWidth / 2 - 16) / UiAssets.effectRef.tileWidth, (mainActor.screenY + mainActor.hitY + mainActor.hitHeight / 2 - offsetY) / UiAssets.effectRef.tileHeight);
                        boolean sideRight = UiAssets.effectRef.isPassable((mainActor.screenX + mainActor.hitX + mainActor.hitWidth / 2 + 16) / UiAssets.effectRef.tileWidth, (mainActor.screenY + mainActor.hitY + mainActor.hitHeight / 2 - offsetY) / UiAssets.effectRef.tileHeight);
                        boolean centerLeft = UiAssets.effectRef.isPassable((mainActor.screenX + mainActor.hitX + mainActor.hitWidth / 2 - 16) / UiAssets.effectRef.tileWidth, (mainActor.screenY + mainActor.hitY + mainActor.hitHeight / 2) / UiAssets.effectRef.tileHeight);
                        boolean centerRight = UiAssets.effectRef.isPassable((mainActor.screenX + mainActor.hitX + mainActor.hitWidth / 2 + 16) / UiAssets.effectRef.tileWidth, (mainActor.screenY + mainActor.hitY + mainActor.hitHeight / 2) / UiAssets.effectRef.tileHeight);
                        // The left side wins when both are open. Both the offset row and the
                        // actor's own row must be passable in that column, otherwise the result is
                        // 0.
                        direction = sideLeft && centerLeft ? -2 : (sideRight && centerRight ? 2 : 0);
                    }

                    this.moveDirection = direction;
                    this.keyFireHeld = true;
                }
            }
            else
            {
                this.moveDirection = 0;
            }

            if (this.moveDirection != 0)
            {
                // Writes the slide direction back into dirY with the sign flipped (2 becomes -2,
                // and so on), so checkMovable tests the sidestep rather than the blocked heading.
                if (this.moveDirection == 2)
                {
                    mainActor.dirY = -2;
                }
                else if (this.moveDirection == -2)
                {
                    mainActor.dirY = 2;
                }
                else if (this.moveDirection == 1)
                {
                    mainActor.dirY = -1;
                }
                else if (this.moveDirection == -1)
                {
                    mainActor.dirY = 1;
                }
                if (UiAssets.timer.checkMovable(mainActor))
                {
                    UiAssets.timer.stepDirection(this.moveDirection);
                }
                else
                {
                    UiAssets.paused = false;
                }

                mainActor.applyDirection(this.moveDirection);
            }
            else
            {
                UiAssets.paused = false;
                mainActor.applyDirection(mainActor.fireRate);
            }
        }

        // Records a position history with the newest entry at row 0. Each row shifts down one
        // place and the last row is dropped, so the history length is stageTable.length.
        if (UiAssets.paused || disabled)
        {
            for (int i = UiAssets.stageTable.length - 1; i > 0; --i)
            {
                UiAssets.stageTable[i][0] = UiAssets.stageTable[i - 1][0];
                UiAssets.stageTable[i][1] = UiAssets.stageTable[i - 1][1];
                UiAssets.stageTable[i][2] = UiAssets.stageTable[i - 1][2];
            }

            UiAssets.stageTable[0][0] = mainActor.screenX;
            UiAssets.stageTable[0][1] = mainActor.screenY;
            UiAssets.stageTable[0][2] = mainActor.dirY;
        }

        // Index 0 is skipped, so only the other entries are stepped or wandered.
        for (int i = 1; i < items.size(); ++i)
        {
            Actor npc = (Actor) ScriptEngine.npcs.elementAt(i);
            if (UiAssets.timer.checkMovable(npc))
            {
                stepActor(npc, npc.dirX);
            }
            else
            {
                moveRandomly(npc, 1);
            }
        }

        // Steps count only while UiAssets.paused is set. The blocked branches above clear it.
        if (UiAssets.paused)
        {
            stepsSinceEncounter++;
        }

        // Encounters are checked only on tiles without a script. The next offset is nextInt() %
        // encounterRange, which ranges from -(range-1) to range-1, so the threshold moves both
        // ways. encounterRange must be nonzero or the modulo throws.
        if ((script == null) && randomEncounters)
        {
            if (combatLocked)
            {
                if (stepsSinceEncounter > encounterThreshold + this.randomOffset)
                {
                    this.randomOffset = UiAssets.random.nextInt() % encounterRange;
                    ScriptEngine.enterBattle(0);
                }
            }
        }
    }

    private void updateVolumeLabel()
    {
        menuLabels[0] = "\u97f3\u91cf\uff1a";
        // Requires helpPanel2 to exist. The label shows musicSetting[0] as a raw number.
        helpPanel2.items[0] = menuLabels[0] + musicSetting[0];
    }

    private static void moveRandomly(Actor actor, int chance)
    {
        // Actors whose kind is below 4 never wander.
        if (actor.kind < 4)
        {
            return;
        }

        UiAssets.random.nextInt();
        // nextInt() % 3 gives -2 to 2. The value 0 means no move, so a standstill is about twice
        // as likely as any one direction. The first draw is discarded.
        int direction = UiAssets.random.nextInt() % 3;

        switch (direction)
        {
            case -2:
                actor.applyDirection(-2);
                break;
            case -1:
                actor.applyDirection(-1);
                break;
            case 1:
                actor.applyDirection(1);
                break;
            case 2:
                actor.applyDirection(2);
                break;
            default:
                break;
        }
    }

    /**
     * Move the position of the NPC in the scene.
     */
    private static void stepActor(Actor actor, byte direction)
    {
        // World coordinates change only when row is 0. Screen position and moveCount change only
        // for visible, enabled actors. The sign convention is -2 → +x, 2 → -x, -1 → +y, 1 → -y.
        if (actor.row == 0)
        {
            switch (direction)
            {
                case -2:
                    actor.worldX += actor.moveStep;
                    break;
                case -1:
                    actor.worldY += actor.moveStep;
                    break;
                case 1:
                    actor.worldY -= actor.moveStep;
                    break;
                case 2:
                    actor.worldX -= actor.moveStep;
                    break;
                default:
                    break;
            }
        }

        if (actor.visible && actor.enabled)
        {
            switch (direction)
            {
                case -2:
                    actor.screenX += actor.moveStep;
                    break;
                case -1:
                    actor.screenY += actor.moveStep;
                    break;
                case 1:
                    actor.screenY -= actor.moveStep;
                    break;
                case 2:
                    actor.screenX -= actor.moveStep;
                    break;
                default:
                    break;
            }

            actor.moveCount++;
        }
    }

    /**
     * 显示弹窗信息。
     * type: 0=120x55, 1=120x100, 2=100x80, 3=160x200 覆盖层
     */
    public final void showMessage(String text, int type)
    {
        // Types 0 to 2 replace messageBox and type 3 replaces bottomOverlay. Any other type does
        // nothing and keeps the previous box.
        if (type == 0)
        {
            messageBox = new ScrollText2(text, 120, 55, TextStyle.defaultFont.getHeight(), 3, TextStyle.defaultFont, false);
        }
        else if (type == 1)
        {
            messageBox = new ScrollText2(text, 120, 100, TextStyle.defaultFont.getHeight(), 3, TextStyle.defaultFont, false);
        }
        else if (type == 2)
        {
            messageBox = new ScrollText2(text, 100, 80, TextStyle.defaultFont.getHeight(), 3, TextStyle.defaultFont, false);
        }
        else if (type == 3)
        {
            bottomOverlay = new ScrollText2(text, 160, 200, TextStyle.defaultFont.getHeight(), 3, TextStyle.defaultFont, true);
        }
    }

    /**
     * 切换场景：0、1 时释放当前地图，其余值回到地图行走状态。
     */
    /**
     * Script command 2: a numbered canvas event. 0 ends the story and returns to the title menu,
     * 1 only releases the map (see changeScene).
     */
    public final void triggerEvent(int event) {
        changeScene(event);
    }

    /**
     * Frees one slot of the script image cache. An id outside the cache (an actor without a cached
     * image has -1) is ignored.
     */
    public static void releaseImage(int id) {
        if (id >= 0 && id < frameImages.length) {
            frameImages[id] = null;
            menuBuffer[id] = null;
        }
    }

    public final void changeScene(int sceneId)
    {

        if (sceneId != 0 && sceneId != 1)
        {
            endBattle();
            // Turns the defaultTeamId NPC to face the player's direction: it only sets the key
            // when the directions already match, and applies a full direction change otherwise.
            if (UiAssets.timer.getNpc(defaultTeamId).visible)
            {
                if (UiAssets.timer.getNpc(defaultTeamId).dirY == UiAssets.sceneBase.dirY)
                {
                    UiAssets.timer.getNpc(defaultTeamId).setDirectionKey(UiAssets.sceneBase.dirY);
                }
                else
                {
                    UiAssets.timer.getNpc(defaultTeamId).applyDirection(UiAssets.sceneBase.dirY);
                }
            }
            ScriptEngine.runState = 0;
            gameState = 18;
        }
        else
        {
            // References are cleared before System.gc() so that the map images can be collected.
            // The path is released before it is dropped.
            headerPanel = null;
            statusMenu = null;
            mainMenu = null;
            helpPanel = null;
            equipMenu = null;
            confirmMenu = null;
            hintText2 = null;
            background2 = null;
            UiAssets.sceneBase.path.release();
            UiAssets.sceneBase.path = null;
            TileMap.cacheImage = null;
            if (UiAssets.effectRef.tileImages != null)
            {
                for (int i = 0; i < UiAssets.effectRef.tileImages.length; ++i)
                {
                    UiAssets.effectRef.tileImages[i] = null;
                }
            }
            // 释放地图
            UiAssets.effectRef = null;
            System.gc();

            // Only scene 0 stops sceneRef and reloads the menu assets. Scene 1 releases the map
            // but skips both.
            if (sceneId == 0)
            {

                if (UiAssets.sceneRef != null)
                {
                    UiAssets.sceneRef.rewind();
                }

                loadMenuAssets();
            }

            ScriptEngine.resetWorld();
            ScriptEngine.lines.removeAllElements();
            ScriptEngine.lineIndex = 0;
            displayText = " ";
            autoPlay = false;
            fastMode = false;
            busy = false;
            battleTurn = 0;
        }
    }

    private static void addMoney(int amount)
    {
        money += amount;
        // Keeps the script variable in step with the field. The amount is not clamped, so the
        // total can go negative.
        ScriptEngine.setVar("money", money);
    }

    private static void createBattleMenu()
    {
        int itemHeight = 19;
        int itemWidth = 36;
        activeDialog = new ScrollText(battleLabels, 10, 90, 1, 1, 20);
        activeDialog.itemWidth = itemWidth;
        activeDialog.itemHeight = itemHeight;
        activeDialog.showFrame = false;
        ScrollText.activeMenu = activeDialog;
        activeDialog.x = 8;
        activeDialog.showCursor = true;
        activeDialog.gridMode = true;
    }

    /**
     * A positive count applies an item's stats and a negative count removes them. Fields 7 and 8
     * are added as is; fields 9 to 11 are multiplied by 10. Example: count -1 with field 9 = 3
     * lowers attack by 30. Item ids out of range are ignored.
     */
    public static void applyItemEffect(int heroIndex, int itemId, int count)
    {

        if (itemId >= 0 && itemId < baseCounts.length)
        {
            short itemType = itemTable[itemId][3];
            int removeAt = 0;
            attackValues[heroIndex] += count * itemTable[itemId][7];
            heroMaxMp[heroIndex] += count * itemTable[itemId][8];
            attack[heroIndex] += count * itemTable[itemId][9] * 10;
            currentDefense[heroIndex] += count * itemTable[itemId][10] * 10;
            currentSpeed[heroIndex] += count * itemTable[itemId][11] * 10;

            // Ownership is tracked only for ids below 45 whose type is not 99. Applying an item
            // raises the owned count from 0 to 1 and never higher.
            if (itemId < 45 && itemType != 99)
            {
                if (count > 0)
                {
                    if (itemOwnedCounts[heroIndex][itemType] == 0)
                    {
                        ++itemOwnedCounts[heroIndex][itemType];
                    }
                }
                else
                {
                    // Removing the last owned copy takes its type out of equippedIds by shifting
                    // later entries left, and lowers that hero's flagBytes count.
                    if (itemOwnedCounts[heroIndex][itemType] == 1)
                    {
                        for (int i = 0; i < equippedIds[heroIndex].length; ++i)
                        {
                            if (equippedIds[heroIndex][i] == itemType)
                            {
                                equippedIds[heroIndex][i] = -1;
                                removeAt = i;
                                break;
                            }
                        }
                        for (int i = removeAt; i < equippedIds[heroIndex].length - 1; i++)
                        {
                            equippedIds[heroIndex][i] = equippedIds[heroIndex][i + 1];
                        }
                        --flagBytes[heroIndex];
                    }

                    --itemOwnedCounts[heroIndex][itemType];
                }
            }

            // Current life and mana are clamped to the new maximums, because removing an item can
            // leave them above the cap.
            if (curLife[heroIndex] > attackValues[heroIndex])
            {
                curLife[heroIndex] = attackValues[heroIndex];
            }

            if (curMana[heroIndex] > heroMaxMp[heroIndex])
            {
                curMana[heroIndex] = heroMaxMp[heroIndex];
            }
        }
    }

    public final void readBattleArgs(String line, int index)
    {
        // Reads 13 consecutive arguments, from index to index+12.
        dropItem = UiAssets.timer.getIntArg(line, index);
        playerName = UiAssets.timer.getArg(line, index + 1);
        currentMapName = UiAssets.timer.getArg(line, index + 2);
        hintText = UiAssets.timer.getArg(line, index + 3);
        enemyCount = UiAssets.timer.getIntArg(line, index + 4);
        forcedDamage = UiAssets.timer.getIntArg(line, index + 5);
        mapWidth = UiAssets.timer.getIntArg(line, index + 6);
        minDamage = UiAssets.timer.getIntArg(line, index + 7);
        attackPower = UiAssets.timer.getIntArg(line, index + 8);
        battleMode = UiAssets.timer.getIntArg(line, index + 9);
        hitTarget = UiAssets.timer.getIntArg(line, index + 10);
        luck = UiAssets.timer.getIntArg(line, index + 11);
        mpCost = UiAssets.timer.getIntArg(line, index + 12);
    }

    private static Image loadImage(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch (Exception e)
        {
            System.out.println("\u8bfb\u53d6\u56fe\u7247\u51fa\u9519,path:" + path);
            e.printStackTrace();
            return Image.createImage(2, 2);
        }
    }

    private void buildItemList()
    {
        int count = 0;
        String[] labels = null;

        if (this.menuMode == 0)
        {
            // Buy mode lists keyMap at full price. keyMap must not be longer than availableItemIds
            // or listItemPrice.
            for (int i = 0; i < keyMap.length; ++i)
            {
                availableItemIds[i] = (byte) keyMap[i];
                listItemPrice[i] = itemTable[keyMap[i]][5];
                ++count;
            }
        }
        else
        {
            resetCounts();

            // Sell prices are half of field 5, rounded down by integer division (15 gives 7). Ids
            // are stored as bytes, so they must stay below 128.
            for (int i = 0; i < itemTable.length; ++i)
            {
                if (counts[i] > 0)
                {
                    availableItemIds[count] = (byte) i;
                    listItemPrice[count] = itemTable[i][5] / 2;
                    ++count;
                }
            }
        }

        if (count > 0)
        {
            labels = new String[count];

            for (int i = 0; i < count; ++i)
            {
                if (this.menuMode == 1)
                {
                    labels[i] = armNames[availableItemIds[i]] + "×" + counts[availableItemIds[i]] + " / " + listItemPrice[i] + "文";
                }
                else
                {
                    labels[i] = armNames[availableItemIds[i]] + " / " + listItemPrice[i] + "文";
                }
            }
        }

        // An empty list shows a message and returns to state 18 instead of opening state 112.
        if (labels == null)
        {
            this.mainMenu = null;
            gameState = 18;
            ScriptEngine.showMessage("没有任何物品", 2000, false);
            return;
        }

        this.helpPanel = new ScrollText(labels, 0, 25, 5, 1, 130);
        this.helpPanel.centerHorizontally();
        gameState = 112;
    }

    public final void openShopMenu()
    {
        String[] labels = new String[shopItems.length];

        // The menu receives its own copy of shopItems.
        for (int i = 0; i < shopItems.length; ++i)
        {
            labels[i] = shopItems[i];
        }

        this.mainMenu = new ScrollText(labels, 0, 40, 2, 1, 78);
        this.mainMenu.centerHorizontally();
        gameState = 109;
    }

    public static void drawBar(Graphics g, int x, int y, int width, int height)
    {
        UiAssets.player.drawBox(g, x, y, width, height, 0);
    }

    public static int getItemField(int itemId, int fieldIndex)
    {
        return itemTable[itemId][fieldIndex];
    }

    private static int getSkillParam(int row, int col)
    {
        // Row -1 is a sentinel that returns -1 without touching mapTable.
        if (row == -1)
        {
            return -1;
        }

        return mapTable[row][col];
    }

    public static int getBaseStat(int row, int col)
    {
        return spriteTable[row][col];
    }

    private void clearFocus(boolean enemySide)
    {
        if (enemySide)
        {
            // If the equippedIds entry at the selected menu index equals 1, every enemy's
            // highlight is cleared. Otherwise only the focused enemy's highlight is cleared.
            if (equippedIds[enemies[activeIndex2[0]].kind][gameOverMenu.getSelectedIndex()] == 1)
            {
                for (int i = 0; i < enemies.length; ++i)
                {
                    enemies[i].showShadow = false;
                }
            }
            else
            {
                enemies[activeHeroIndex].showShadow = false;
            }
        }
        else if (escaped)
        {
            for (int i = 0; i < heroes.length; ++i)
            {
                heroes[i].showShadow = false;
            }
        }
        else
        {
            heroes[activeHeroIndex].showShadow = false;
        }

        // -1 means no focus. waitForSelection and moveFocus both depend on this sentinel.
        activeHeroIndex = -1;
    }

    private static void waitForSelection()
    {
        busy2 = true;

        // A new target is chosen only when there is no focus (-1). If a focus already exists,
        // busy2 stays true on return.
        if (activeHeroIndex == -1)
        {
            boolean searching = true;
            int index = 0;
            // 跳过已倒下的目标
            while (searching)
            {
                if (heroes[index].dying)
                {
                    ++index;
                    if (index > heroes.length - 1)
                    {
                        index = 0;
                    }
                }
                else
                {
                    heroes[index].showShadow = true;
                    activeHeroIndex = index;
                    searching = false;
                }
            }

            activeDialog.showCursor = false;
            ScrollText.activeMenu = activeDialog;
            busy2 = false;
        }
    }

    private void moveFocus(Actor[] actors, int key)
    {
        if (activeHeroIndex >= 0)
        {
            switch (key)
            {
                case 1:
                case 4:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM6:
                {
                    if (actors.length == 1)
                    {
                        return;
                    }

                    actors[activeHeroIndex].showShadow = false;

                    boolean searching = true;
                    // Steps forward through indices 0 to 2. An index past the end wraps to 0.
                    // Fallen actors are skipped unless skill param 1 of activeIndex is
                    // 2. If every candidate is skipped, this loop never ends.
                    while (searching)
                    {
                        if (activeHeroIndex == 0)
                        {
                            activeHeroIndex = 1;
                        }
                        else if (activeHeroIndex == 1)
                        {
                            activeHeroIndex = 2;
                        }
                        else if (activeHeroIndex == 2)
                        {
                            activeHeroIndex = 0;
                        }

                        if (activeHeroIndex > actors.length - 1)
                        {
                            activeHeroIndex = 0;
                        }

                        // 跳过已死亡目标
                        if (actors[activeHeroIndex].dying && (getSkillParam(this.activeIndex, 1) != 2))
                        {
                            continue;
                        }

                        actors[activeHeroIndex].showShadow = true;
                        searching = false;
                    }

                    return;
                }
                case 2:
                case 3:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM8:
                {
                    if (actors.length == 1)
                    {
                        return;
                    }

                    actors[activeHeroIndex].showShadow = false;

                    boolean searching = true;
                    // Steps backward: 0 to 2, 1 to 0, 2 to 1. With two actors, 0 goes to 2 and is
                    // pulled back to 1. The skip and hang conditions are the same as in the
                    // forward case.
                    while (searching)
                    {
                        if (activeHeroIndex == 0)
                        {
                            activeHeroIndex = 2;
                        }
                        else if (activeHeroIndex == 1)
                        {
                            activeHeroIndex = 0;
                        }
                        else if (activeHeroIndex == 2)
                        {
                            activeHeroIndex = 1;
                        }

                        if (activeHeroIndex > actors.length - 1)
                        {
                            activeHeroIndex = 1;
                        }

                        // 跳过已死亡目标
                        if (actors[activeHeroIndex].dying && (getSkillParam(this.activeIndex, 1) != 2))
                        {
                            continue;
                        }

                        actors[activeHeroIndex].showShadow = true;
                        searching = false;
                    }
                    break;
                }
                default:
                    break;
            }

        }
    }

    private void removeFirstActor()
    {
        enemies[activeIndex2[0]].showShadow = false;

        // Shifts the queue left by one. activeIndex2 must have more than enemyLastIndex entries,
        // and the last entry remains duplicated.
        for (int i = 0; i < this.enemyLastIndex; ++i)
        {
            activeIndex2[i] = activeIndex2[i + 1];
        }
    }

    private void openSkillMenu(int index, int flag)
    {
        boolean fromEnemies = true;

        int actorIndex = index;
        int heroKind = 0;

        if (!fromEnemies)
        {
            heroKind = ((Actor) items.elementAt(actorIndex)).kind;
        }
        else
        {
            heroKind = enemies[actorIndex].kind;
        }

        byte lastSkill = flagBytes[heroKind];
        String[] names = null;
        // Lists the first flagBytes[kind]+1 equipped skills. A negative count leaves names null.
        if (lastSkill >= 0)
        {
            names = new String[lastSkill + 1];
            for (int j = 0; j < lastSkill + 1; ++j)
            {
                names[j] = skillNames[equippedIds[heroKind][j]];
            }
        }

        gameOverMenu = new ScrollText(names, 20, 70, 3, 1, 100);
        gameOverMenu.hasDescription = true;
        ScrollText.activeMenu = gameOverMenu;
        gameOverMenu.centerHorizontally();
        gameOverMenu.showCursor = true;
        gameState = 23;
    }

    private static ScrollText createMenu(String[] labels)
    {
        // One row per label, centred on both axes.
        ScrollText menu = new ScrollText(labels, 20, 20, labels.length, 1, 127);
        menu.centerVertically();
        menu.centerHorizontally();
        menu.compact = true;
        menu.showCursor = false;
        return menu;
    }

    public static byte[] getAvailableItemIds()
    {
        int count = 0;
        byte[] result = null;

        resetCounts();

        // The scratch array is reset to -1 entry by entry. Entry i is reset before it could be
        // written, because count never exceeds i, so entries past count stay -1.
        for (int i = 0; i < baseCounts.length; ++i)
        {
            availableItems2[i] = -1;
            if (counts[i] > 0)
            {
                availableItems2[count] = (byte) i;
                ++count;
            }
        }

        if (count > 0)
        {
            result = new byte[count];

            for (int i = 0; i < count; ++i)
            {
                result[i] = availableItems2[i];
            }

            return result;
        }

        // Returns null, not an empty array, when nothing is owned.
        return result;
    }


   private void applyAction(int action) {
      aniState = -1;
      // aniTimer keeps running while defending is set.
      if(!defending) {
         this.aniTimer = 0;
      }

      switch(action) {
      case 24:
         busy2 = false;
         gameState = 15;
         loadMusic();
         releaseResources();
         break;
      case 25:
         attackDone = false;
         enemies[activeIndex2[0]].clearBlocked();
         energy[activeHeroIndex] -= this.lastDamage;
         if(energy[activeHeroIndex] < 0) {
            energy[activeHeroIndex] = 0;
            heroes[activeHeroIndex].spawnDelay = 0;
         }

         this.changeState(28);
         break;
      case 26:
         battleStarted = false;
         this.changeState(27);
         break;
      case 27: {
         this.actionDone = false;
         if(heroes[frameDelays[0]].lifeTime < 0) {
            heroes[frameDelays[0]].lifeTime = 0;
         }

         forceAttack = false;
         this.actionIndex = 0;
         int kind = enemies[activeEnemyIndex].kind;
         // The autoBattle path adds damageBase to spawnDelay, capped at phase. A skill param 4 value
         // of 2 applies it to every non-dying unit in heroes instead of only the front of the
         // queue.
         if(this.autoBattle) {
            if(getSkillParam(this.activeIndex, 4) == 2) {
               for(int unit = 0; unit < heroes.length; unit++) {
                  if(!heroes[unit].dying) {
                     heroes[unit].spawnDelay += this.damageBase;
                     if(heroes[unit].spawnDelay > heroes[unit].phase) {
                        heroes[unit].spawnDelay = heroes[unit].phase;
                     }
                  }
               }
            } else {
               heroes[frameDelays[0]].spawnDelay += this.damageBase;
               if(heroes[frameDelays[0]].spawnDelay > heroes[frameDelays[0]].phase) {
                  heroes[frameDelays[0]].spawnDelay = heroes[frameDelays[0]].phase;
               }
            }
         } else if(this.multiTarget) {
            for(int unit = 0; unit < enemies.length; unit++) {
               if(!enemies[unit].dying) {
                  currentHp[enemies[unit].kind] -= this.damageBase;
                  if(currentHp[enemies[unit].kind] < 0) {
                     currentHp[enemies[unit].kind] = 0;
                  }

                  // A status of 3 is cleared before the new effect is applied, so applyUnitEffect
                  // can set it again.
                  if(this.enemyStates[unit].spriteIndex == 3) {
                     this.enemyStates[unit].spriteIndex = 0;
                  }

                  this.applyUnitEffect(unit);
               }
            }
         } else {
            currentHp[enemies[activeEnemyIndex].kind] -= this.damageBase;
            if(currentHp[enemies[activeEnemyIndex].kind] < 0) {
               currentHp[enemies[activeEnemyIndex].kind] = 0;
            }

            if(this.enemyStates[activeEnemyIndex].spriteIndex == 3) {
               this.enemyStates[activeEnemyIndex].spriteIndex = 0;
            }

            this.applyUnitEffect(activeEnemyIndex);
         }

         this.activeIndex = -1;
         int unit = 0;

         // remove every unit whose hit points ran out from the turn queue and the alive list
         while(unit < enemies.length) {
            if(!enemies[unit].dying) {
               // In multiTarget mode each live unit is checked in turn. Otherwise only
               // activeEnemyIndex is checked and the loop stops at the first live unit.
               if(this.multiTarget) {
                  activeEnemyIndex = unit;
               }

               if(currentHp[enemies[activeEnemyIndex].kind] <= 0) {
                  currentHp[enemies[activeEnemyIndex].kind] = 0;
                  curLife[enemies[activeEnemyIndex].kind] = 0;
                  enemies[activeEnemyIndex].dying = true;
                  --this.aliveList[0];
                  // busy2 stays true only while releasePanels runs.
                  busy2 = true;
                  this.releasePanels();
                  busy2 = false;
                  // Once the count at aliveList[0] reaches zero, action 32 runs and this call
                  // returns at once. The queue cleanup, advanceTurn, sortTurnQueue and System.gc
                  // below are all skipped.
                  if(this.aliveList[0] <= 0) {
                     this.aliveList[0] = 0;
                     this.applyAction(32);
                     return;
                  }

                  int queuePos = -1;

                  // The unit is dropped from the activeIndex2 queue by shifting later entries
                  // left. enemyLastIndex is not changed here.
                  for(int j = 0; j <= this.enemyLastIndex; ++j) {
                     if(activeIndex2[j] == activeEnemyIndex) {
                        queuePos = j;
                        break;
                     }
                  }

                  if(queuePos >= 0) {
                     for(int j = queuePos; j < this.enemyLastIndex; ++j) {
                        activeIndex2[j] = activeIndex2[j + 1];
                     }
                  }

                  int listPos = -1;

                  // The count was already decremented, so the search runs to count + 1 to still
                  // reach the last old entry.
                  for(int j = 1; j <= this.aliveList[0] + 1; ++j) {
                     if(this.aliveList[j] == activeEnemyIndex) {
                        listPos = j;
                        break;
                     }
                  }

                  if(listPos >= 0) {
                     for(int j = listPos; j < this.aliveList[0] + 1; ++j) {
                        this.aliveList[j] = this.aliveList[j + 1];
                     }
                  }

                  // The slot just past the shortened list is set to -1 so the list stays
                  // terminated. With count 3 and slots [0,1,2,-1], removing 1 gives count 2 and
                  // slots [0,2,-1,-1].
                  this.aliveList[this.aliveList[0] + 1] = -1;
               }

               if(!this.multiTarget) {
                  break;
               }
            }

            ++unit;
         }

         // kind was read before activeEnemyIndex could change. After the hit the acting unit
         // leaves the front of frameDelays.
         if(curLife[kind] >= 0) {
            heroes[frameDelays[0]].showShadow = false;
            this.heroActed[frameDelays[0]] = 0;

            for(int j = 0; j < this.heroLastIndex; ++j) {
               frameDelays[j] = frameDelays[j + 1];
            }
         }

         activeEnemyIndex = -1;
         busy2 = false;
         // Status 1 on the next queued unit sends play to state 39 before the turn advances.
         if(this.heroStates[frameDelays[0]].spriteIndex == 1) {
            System.out.println("4472行：开始敌人中毒受伤掉血。");
            this.changeState(39);
            return;
         }
         break;
      }
      case 28: {
         this.actionDone = false;
         enemyTurn = false;
         this.isAreaSkill = false;
         if(defending) {
            defending = false;
         }

         this.actionIndex = 0;
         int killed = 0;
         Actor[] targets = heroes;
         int firstTarget = activeHeroIndex;
         if(this.autoAttack) {
            targets = enemies;

            for(int unit = 0; unit < enemies.length; ++unit) {
               // A skill param 1 value of 2 lets dying units be included. A param 4 value of 1 limits
               // the effect to activeHeroIndex alone and breaks after one unit.
               if(!enemies[unit].dying || getSkillParam(this.activeIndex, 1) == 2) {
                  if(getSkillParam(this.activeIndex, 4) == 1) {
                     unit = activeHeroIndex;
                  }

                  int kind = enemies[unit].kind;
                  currentHp[kind] += this.damageDealt;
                  // Restored hit points are capped at attackValues for the same kind.
                  if(currentHp[kind] > attackValues[kind]) {
                     currentHp[kind] = attackValues[kind];
                  }

                  if(getSkillParam(this.activeIndex, 4) == 1) {
                     break;
                  }
               }
            }
         } else {
            for(int unit = 0; unit < heroes.length; ++unit) {
               if(!heroes[unit].dying) {
                  if(this.escaped) {
                     activeHeroIndex = unit;
                  }

                  if(this.heroStates[activeHeroIndex].spriteIndex == 3) {
                     this.heroStates[activeHeroIndex].spriteIndex = 0;
                  }

                  if(this.activeIndex != -1 && getSkillParam(this.activeIndex, 8) != 0) {
                     // Effects 4, 5 and 6 exclude each other. Setting one stat bonus restores the
                     // other two stats from playerIndex, timerIndex or bankIndex and clears their
                     // timers.
                     switch(getSkillParam(this.activeIndex, 8)) {
                     case 1:
                        this.heroStates[activeHeroIndex].spriteIndex = 1;
                        this.heroStates[activeHeroIndex].soundIndex = getSkillParam(this.activeIndex, 9);
                        this.heroStates[activeHeroIndex].pageIndex = getSkillParam(this.activeIndex, 10);
                        break;
                     case 2:
                        this.heroStates[activeHeroIndex].spriteIndex = 2;
                        this.heroStates[activeHeroIndex].tileIndex = getSkillParam(this.activeIndex, 9);
                        break;
                     case 3:
                        this.heroStates[activeHeroIndex].spriteIndex = 3;
                        this.heroStates[activeHeroIndex].effectIndex = getSkillParam(this.activeIndex, 9);
                        break;
                     case 4:
                        this.heroStates[activeHeroIndex].sceneIndex = getSkillParam(this.activeIndex, 9);
                        heroes[activeHeroIndex].attack = this.heroStates[activeHeroIndex].playerIndex;
                        heroes[activeHeroIndex].attack += getSkillParam(this.activeIndex, 10);
                        if(this.heroStates[activeHeroIndex].textIndex != 0) {
                           this.heroStates[activeHeroIndex].textIndex = 0;
                           heroes[activeHeroIndex].defense = this.heroStates[activeHeroIndex].timerIndex;
                        }

                        if(this.heroStates[activeHeroIndex].itemIndex != 0) {
                           this.heroStates[activeHeroIndex].itemIndex = 0;
                           heroes[activeHeroIndex].maxHealth = this.heroStates[activeHeroIndex].bankIndex;
                        }
                        break;
                     case 5:
                        this.heroStates[activeHeroIndex].textIndex = getSkillParam(this.activeIndex, 9);
                        heroes[activeHeroIndex].defense = this.heroStates[activeHeroIndex].timerIndex;
                        heroes[activeHeroIndex].defense += getSkillParam(this.activeIndex, 10);
                        if(this.heroStates[activeHeroIndex].sceneIndex != 0) {
                           this.heroStates[activeHeroIndex].sceneIndex = 0;
                           heroes[activeHeroIndex].attack = this.heroStates[activeHeroIndex].playerIndex;
                        }

                        if(this.heroStates[activeHeroIndex].itemIndex != 0) {
                           this.heroStates[activeHeroIndex].itemIndex = 0;
                           heroes[activeHeroIndex].maxHealth = this.heroStates[activeHeroIndex].bankIndex;
                        }
                        break;
                     case 6:
                        this.heroStates[activeHeroIndex].itemIndex = getSkillParam(this.activeIndex, 9);
                        heroes[activeHeroIndex].maxHealth = this.heroStates[activeHeroIndex].bankIndex;
                        heroes[activeHeroIndex].maxHealth += getSkillParam(this.activeIndex, 10);
                        if(this.heroStates[activeHeroIndex].sceneIndex != 0) {
                           this.heroStates[activeHeroIndex].sceneIndex = 0;
                           heroes[activeHeroIndex].attack = this.heroStates[activeHeroIndex].playerIndex;
                        }

                        if(this.heroStates[activeHeroIndex].textIndex != 0) {
                           this.heroStates[activeHeroIndex].textIndex = 0;
                           heroes[activeHeroIndex].defense = this.heroStates[activeHeroIndex].timerIndex;
                        }
                        break;
                     default:
                        break;
                     }
                  }

                  // heroAliveList follows the same layout as aliveList, with the count in slot 0
                  // and the indices after it ended by -1.
                  if(energy[activeHeroIndex] <= 0) {
                     heroes[activeHeroIndex].dying = true;
                     --this.heroAliveList[0];
                     if(this.heroAliveList[0] <= 0) {
                        this.applyAction(32);
                        return;
                     }

                     int queuePos = -1;

                     // The dead unit is removed from the frameDelays queue. heroLastIndex is left
                     // as it is.
                     for(int j = 0; j <= this.heroLastIndex; ++j) {
                        if(frameDelays[j] == activeHeroIndex) {
                           queuePos = j;
                           break;
                        }
                     }

                     if(queuePos >= 0) {
                        for(int j = queuePos; j < this.heroLastIndex; ++j) {
                           frameDelays[j] = frameDelays[j + 1];
                        }
                     }

                     int listPos = -1;

                     for(int j = 1; j <= this.heroAliveList[0] + 1; ++j) {
                        if(this.heroAliveList[j] == activeHeroIndex) {
                           listPos = j;
                           break;
                        }
                     }

                     if(listPos >= 0) {
                        for(int j = listPos; j < this.heroAliveList[0] + 1; ++j) {
                           this.heroAliveList[j] = this.heroAliveList[j + 1];
                        }
                     }

                     this.heroAliveList[this.heroAliveList[0] + 1] = -1;
                     killed = 1;
                  }

                  if(!this.escaped) {
                     break;
                  }
               }
            }
         }

         this.activeIndex = -1;
         this.escaped = false;
         // firstTarget was captured before the loop could move activeHeroIndex. The activeIndex2
         // queue advances only if that target's spawnDelay is positive or a unit in heroes died.
         if(targets[firstTarget].spawnDelay > 0 || killed != 0) {
            enemies[activeIndex2[0]].showShadow = false;

            for(int j = 0; j < this.enemyLastIndex; ++j) {
               activeIndex2[j] = activeIndex2[j + 1];
            }
         }

         activeHeroIndex = -1;
         this.autoAttack = false;
         busy2 = false;
         // Status 1 on the enemy now at the front sends play to state 38.
         if(this.enemyStates[activeIndex2[0]].spriteIndex == 1) {
            this.changeState(38);
         }
         break;
      }
      case 29:
         forceAttack = false;
         enemyTurn = false;
         this.battleWon = true;
         battleLoaded = true;

         // Current hit points of every item kind are copied into curLife before the battle data is
         // reset.
         for(int j = 0; j < items.size(); ++j) {
            int kind = ((Actor)items.elementAt(j)).kind;
            curLife[kind] = currentHp[kind];
         }

         if(this.aliveList[0] > 0) {
            if(heroIds[0] >= 0) {
               if(hintText != null) {
                  // The hint script loads only when hasSavedTeam is set. heroIds[0] is still
                  // cleared either way.
                  if(hasSavedTeam) {
                     ScriptEngine.loadScript(gameMidlet, hintText);
                  }

                  heroIds[0] = -1;
               }
            }

            hasSavedTeam = false;
            gameState = 18;
            clampValues();
            this.endBattle();
            stepsSinceEncounter = 0;
            busy2 = false;
            break;
         }

         heroIds[0] = -1;
         clampValues();
         this.endBattle();
         stepsSinceEncounter = 0;
         gameState = 18;
         busy2 = false;
         // This path runs when the count is not positive and loads "/end.s" from coPak.
         ScriptEngine.loadScript(coPak, "/end.s");
         break;
      case 30:
         // isFinishDone is left unchanged only for activeIndex values 5, 6, 17 and 18.
         if(activeIndex != 5 && activeIndex != 6 && activeIndex != 17 && activeIndex != 18) {
            this.isFinishDone = false;
         }

         defending = false;
         this.isAreaSkill = true;
         // Damage is applied here only when skill param 1 is 0. The escaped flag spreads it to every
         // unit in heroes. Energy is floored at 0, which also zeroes spawnDelay.
         if(getSkillParam(this.activeIndex, 1) == 0) {
            if(this.escaped) {
               for(int unit = 0; unit < heroes.length; ++unit) {
                  energy[unit] -= this.lastDamage;
                  if(energy[unit] < 0) {
                     energy[unit] = 0;
                     heroes[unit].spawnDelay = 0;
                  }
               }
            } else {
               energy[activeHeroIndex] -= this.lastDamage;
               if(energy[activeHeroIndex] < 0) {
                  energy[activeHeroIndex] = 0;
                  heroes[activeHeroIndex].spawnDelay = 0;
               }
            }
         }

         // aniState is set after the reset at the top of this method, so it survives into state
         // 28.
         aniState = 28;
         this.changeState(28);
         break;
      case 31:
         isSkillCasting = false;
         this.isFinishDone = false;
         this.changeState(27);
         break;
      case 32:
         this.escaped = false;
         forceAttack = false;
         enemyTurn = false;
         busy2 = true;
         aniReset = false;
         this.battleEnded = true;
         // Rewards are given only while the count at aliveList[0] is positive. Case 27 sets it
         // to 0 before calling here, so that path always takes the else branch.
         if(this.aliveList[0] > 0) {
            int attackSum = 0;

            for(int unit = 0; unit < heroes.length; ++unit) {
               attackSum += heroes[unit].attack * 10;
            }

            int exp;
            // Experience is the summed attack times 10, scaled by 100 to 119 percent. A sum of 300
            // gives 300 to 357. A non-positive result falls back to 0 to 19, which stays
            // non-negative because the shift clears the sign bit.
            if((exp = attackSum * (100 + Math.abs(UiAssets.random.nextInt()) % 20) / 100) <= 0) {
               exp = (UiAssets.random.nextInt() >>> 1) % 20;
            }

            // A positive forcedDamage replaces the rolled value, but the multipliers and halving
            // below still apply.
            if(forcedDamage > 0) {
               exp = forcedDamage;
            }

            // expMultiplier 1, 2 and 3 scale by 2, 4 and 5. bonusTier 1 then scales by 1.5 with
            // integer division, so 101 becomes 151. bonusTier 2 doubles.
            if(this.expMultiplier == 1) {
               exp <<= 1;
            } else if(this.expMultiplier == 2) {
               exp <<= 2;
            } else if(this.expMultiplier == 3) {
               exp *= 5;
            }

            if(this.bonusTier == 1) {
               exp = exp * 3 / 2;
            } else if(this.bonusTier == 2) {
               exp <<= 1;
            }

            // Experience is halved once if any Actor in items is dying, however many are.
            for(int j = 0; j < items.size(); ++j) {
               if(((Actor)items.elementAt(j)).dying) {
                  exp /= 2;
                  break;
               }
            }

            int moneyBase = 0;

            for(int unit = 0; unit < heroes.length; ++unit) {
               moneyBase += heroes[unit].phase * 20;
            }

            // The reward is moneyBase plus 0 up to moneyBase / 5 - 1. Phases 3 and 2 give a base
            // of 100 and a reward of 100 to 119.
            int money = moneyBase + Math.abs(UiAssets.random.nextInt()) % (moneyBase / 5);
            addMoney(money);
            int lines = 0;
            if(dropItem > 0) {
               // The array keeps two slots ahead for the money and drop lines. lines counts how
               // many are filled, so the per-member experience lines start after them.
               this.menuItemsA = new String[items.size() + 2];
               // Actor counts stop at 99.
               if(baseCounts[dropItem] < 99) {
                  ++baseCounts[dropItem];
               }

               this.menuItemsA[0] = "得到铜钱：" + money;
               ++lines;
               this.menuItemsA[1] = "得到：" + armNames[dropItem];
               ++lines;
            } else {
               int dropped;
               if((dropped = pickDropItem()) > 0) {
                  this.menuItemsA = new String[items.size() + 2];
                  this.menuItemsA[0] = "得到铜钱：" + money;
                  ++lines;
                  if(baseCounts[dropped] < 99) {
                     ++baseCounts[dropped];
                  }

                  this.menuItemsA[1] = "得到：" + armNames[dropped];
                  ++lines;
               } else {
                  this.menuItemsA = new String[items.size() + 1];
                  this.menuItemsA[0] = "得到铜钱：" + money;
                  ++lines;
               }
            }

            if(enemies.length != 1) {
               for(int member = 0; member < enemies.length; ++member) {
                  this.menuItemsA[member + lines] = enemies[member].tag + " " + "经验：" + "+" + exp;
               }
            } else {
               this.menuItemsA[lines] = "经验：+" + exp;
            }

            // Buff timers are cleared and stats restored from the base values for the first four
            // slots once the battle ends.
            for(int j = 0; j < 4; ++j) {
               attackBuff[j] = defenseBuff[j] = slotKillCount[j] = 0;
               attack[j] = Math.abs(this.baseAttack[j]);
               currentDefense[j] = Math.abs(this.baseDefense[j]);
               currentSpeed[j] = Math.abs(this.baseSpeed[j]);
            }

            Vector levelUps = new Vector(10);

            for(int member = 0; member < enemies.length; ++member) {
               int kind = enemies[member].kind;
               // Level 50 is the cap. Members at the cap get no experience.
               if(heroLevels[kind] < 50) {
                  int oldLevel = heroLevels[kind];

                  // experience is added in steps of at most 500 so that each level threshold is checked
                  for(int step = 0; step <= exp / 500; ++step) {
                     if(step == exp / 500) {
                        expProgress[kind] = expProgress[kind] + exp % 500;
                     } else {
                        expProgress[kind] += 500L;
                     }

                     // cooldownTimers[kind] holds the cumulative threshold already passed. A level
                     // is gained when progress reaches it plus getLevelCost(kind).
                     if(expProgress[kind] >= cooldownTimers[kind] + getLevelCost(kind)) {
                        cooldownTimers[kind] += getLevelCost(kind);
                        UiAssets.timer.levelUp(kind);
                     }
                  }

                  String prefix = "";
                  if(oldLevel < heroLevels[kind]) {
                     if(enemies.length > 1) {
                        prefix = enemies[member].tag + " ";
                     }

                     levelUps.addElement(prefix + "升级至：" + heroLevels[kind]);
                  }
               }
            }

            // The result message lasts 10 ticks, or 20 when there are level-up lines to show.
            this.messageTimer = 10;
            if(levelUps.size() > 0) {
               this.labels = new String[levelUps.size()];

               for(int j = 0; j < levelUps.size(); ++j) {
                  this.labels[j] = (String)levelUps.elementAt(j);
               }

               this.messageTimer = 20;
            }
         } else {
            this.battleWon = false;
            this.messageTimer = 10;
         }

         busy2 = false;
         break;
      case 37:
         this.changeState(28);
         this.keyBuffer = null;
         this.hasLoaded = false;
         break;
      case 38:
         forceAttack = false;
         if(activeEnemyIndex >= 0) {
            // Each tick takes damageBase from currentHp. soundIndex counts the remaining ticks, and
            // the status clears once it drops below 0. If action 32 runs, execution continues
            // here.
            currentHp[enemies[activeEnemyIndex].kind] -= this.damageBase;
            if(currentHp[enemies[activeEnemyIndex].kind] <= 0) {
               currentHp[enemies[activeEnemyIndex].kind] = 0;
               enemies[activeEnemyIndex].dying = true;
               --this.aliveList[0];
               if(this.aliveList[0] <= 0) {
                  this.aliveList[0] = 0;
                  this.applyAction(32);
               }
            }

            --this.enemyStates[activeEnemyIndex].soundIndex;
            if(this.enemyStates[activeEnemyIndex].soundIndex < 0) {
               this.enemyStates[activeEnemyIndex].spriteIndex = 0;
            }

            activeEnemyIndex = -1;
         }
         break;
      case 39:
         enemyTurn = false;
         if(activeHeroIndex >= 0) {
            // Each tick takes damageDealt from energy. A unit reaching 0 dies, and soundIndex
            // counts down the effect as in case 38.
            energy[activeHeroIndex] -= this.damageDealt;
            if(energy[activeHeroIndex] <= 0) {
               energy[activeHeroIndex] = 0;
               heroes[activeHeroIndex].spawnDelay = 0;
               heroes[activeHeroIndex].dying = true;
               --this.heroAliveList[0];
               if(this.heroAliveList[0] <= 0) {
                  this.heroAliveList[0] = 0;
                  this.applyAction(32);
               }
            }

            --this.heroStates[activeHeroIndex].soundIndex;
            if(this.heroStates[activeHeroIndex].soundIndex < 0) {
               this.heroStates[activeHeroIndex].spriteIndex = 0;
            }

            activeHeroIndex = -1;
         }
         break;
      case 40:
         this.changeState(30);
         break;
      default:
         break;
      }

      // Only actions 27, 28 and 39 advance the turn, and only when they reach this point. The
      // early returns in 27 and 28 skip it.
      if(action == 27 || action == 28 || action == 39) {
         this.advanceTurn();
      }

      if(action == 24) {
         this.sortTurnQueue();
         // sortTurnQueue must run first. A front value of 0 to 2 starts the activeIndex2 queue.
         // Larger values start frameDelays at value minus 3, so 4 gives 1. A last index of -1
         // marks that queue empty.
         if(touchRegions[0][0] <= 2) {
            activeIndex2[0] = touchRegions[0][0];
            this.heroLastIndex = -1;
            this.enemyLastIndex = 0;
         } else {
            frameDelays[0] = touchRegions[0][0] - 3;
            this.heroLastIndex = 0;
            this.enemyLastIndex = -1;
         }
      }

      // Garbage collection is requested after every action, including nested calls to action 32.
      System.gc();
   }

   // applies the status or stat effect of the current skill to one unit
   private void applyUnitEffect(int unit) {
      if(this.activeIndex != -1 && getSkillParam(this.activeIndex, 8) != 0) {
         switch(getSkillParam(this.activeIndex, 8)) {
         case 1:
            this.enemyStates[unit].spriteIndex = 1;
            this.enemyStates[unit].soundIndex = getSkillParam(this.activeIndex, 9);
            this.enemyStates[unit].pageIndex = getSkillParam(this.activeIndex, 10);
            break;
         case 2:
            this.enemyStates[unit].spriteIndex = 2;
            this.enemyStates[unit].tileIndex = getSkillParam(this.activeIndex, 9);
            break;
         case 3:
            this.enemyStates[unit].spriteIndex = 3;
            this.enemyStates[unit].effectIndex = getSkillParam(this.activeIndex, 9);
            break;
         // Effects 4, 5 and 6 exclude each other. Applying one stat bonus restores the other two
         // stats from their base arrays and clears their timers.
         case 4:
            attackBuff[enemies[unit].kind] = getSkillParam(this.activeIndex, 9);
            attack[enemies[unit].kind] = this.baseAttack[enemies[unit].kind];
            attack[enemies[unit].kind] += getSkillParam(this.activeIndex, 10);
            if(defenseBuff[enemies[unit].kind] != 0) {
               defenseBuff[enemies[unit].kind] = 0;
               currentDefense[enemies[unit].kind] = this.baseDefense[enemies[unit].kind];
            }

            if(slotKillCount[enemies[unit].kind] != 0) {
               slotKillCount[enemies[unit].kind] = 0;
               currentSpeed[enemies[unit].kind] = this.baseSpeed[enemies[unit].kind];
            }
            break;
         case 5:
            defenseBuff[enemies[unit].kind] = getSkillParam(this.activeIndex, 9);
            currentDefense[enemies[unit].kind] = this.baseDefense[enemies[unit].kind];
            currentDefense[enemies[unit].kind] += getSkillParam(this.activeIndex, 10);
            if(attackBuff[enemies[unit].kind] != 0) {
               attackBuff[enemies[unit].kind] = 0;
               attack[enemies[unit].kind] = this.baseAttack[enemies[unit].kind];
            }

            if(slotKillCount[enemies[unit].kind] != 0) {
               slotKillCount[enemies[unit].kind] = 0;
               currentSpeed[enemies[unit].kind] = this.baseSpeed[enemies[unit].kind];
            }
            break;
         case 6:
            slotKillCount[enemies[unit].kind] = getSkillParam(this.activeIndex, 9);
            currentSpeed[enemies[unit].kind] = this.baseSpeed[enemies[unit].kind];
            currentSpeed[enemies[unit].kind] += getSkillParam(this.activeIndex, 10);
            if(attackBuff[enemies[unit].kind] != 0) {
               attackBuff[enemies[unit].kind] = 0;
               attack[enemies[unit].kind] = this.baseAttack[enemies[unit].kind];
            }

            if(defenseBuff[enemies[unit].kind] != 0) {
               defenseBuff[enemies[unit].kind] = 0;
               currentDefense[enemies[unit].kind] = this.baseDefense[enemies[unit].kind];
            }
            break;
         default:
            break;
         }

      }
   }
}
