/*
 * Runs the whole game on one full-screen Canvas. A thread started by startGame loops at about 100
 * ms per frame: it advances the script engine, map movement or battle animation for the current
 * gameState, then repaints. Key and pointer events only store one pending key, which the loop
 * hands to handleKey, where gameState picks the handler; previousState records where a closing
 * screen returns to. At construction the item, sprite and skill tables are read from the map pack
 * into static arrays, which the map, shop, menu and battle code index by hero kind or item id.
 * Battles run through changeState, which starts an animation in aniState, and updateBattle, which
 * counts aniTimer and calls applyAction when that animation ends; turnQueue orders the fighters by
 * speed. saveGame and initGame write and read one record store per save slot in the same field
 * order, and loadSlot follows that order too.
 */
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

public final class GameState extends Canvas implements Runnable {
    /**
     * Read only by startGame: false sends the game to state 118 to ask about music, true loads or
     * creates the music record and goes straight to the title.
     */
    public boolean musicOnChosen = false;
    /**
     * Set by the promo and more-games screens. The run loop checks it at the top of each frame,
     * then leaves the loop, releases the music and destroys the MIDlet.
     */
    private boolean exitRequested;
    private boolean hasLoaded;

    /**
     * Read by restorePanel, which assigns state 16 when this is true before its previousState
     * chain assigns the return state.
     */
    public static boolean fadeAfterMessage;

    /**
     * Damage of the party's last plain attack, set by computeDamage(0) and subtracted from
     * monsterHp when action 25 or 30 lands.
     */
    private int lastDamage;

    /**
     * Filled with one shuffled digit key code by changeState(37) and cleared by applyAction(37).
     */
    private int[] keyBuffer;

    /**
     * Canvas key codes for the digits 1 to 9; changeState(37) shuffles this shared array in place.
     */
    private static final int[] digitKeys = new int[]{Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9};

    /**
     * Column 11 of the skill row; the skill's target effect starts once aniTimer reaches this
     * value.
     */
    private static int castThreshold;

    /**
     * Effect animation of the current skill, built by setupSkill from skillSpritePaths and
     * released by endBattle.
     */
    private SpriteAnimation skillAnim;
    /**
     * Impact effect drawn on the target from aniTimer 4 of an attack until its first part runs
     * out; hitEffectFrame is its frame counter.
     */
    private SpriteAnimation hitEffectAnim;
    /**
     * Overlays for ailments 2, 1 and 3 as drawSkillEffect uses them. They are created at battle
     * setup and released by endBattle, so they are null outside battle.
     */
    public static SpriteAnimation paralyzedAnim;
    private static SpriteAnimation poisonedAnim;
    public static SpriteAnimation sleepingAnim;

    /**
     * Set by rotateQueue to the unit now at the front of turnQueue and to its FrameCycler;
     * advanceTurn reads them to skip units that cannot act.
     */
    private Actor currentFighter;
    private FrameCycler currentFighterState;

    /**
     * Counts rotations of turnQueue; when it equals the queue length, every unit has had one turn
     * and the queue is sorted again.
     */
    private int turnsThisRound;
    private boolean hasStarted;

    /**
     * Battle fight animations per slot; partyStates and monsterStates at the same index hold the
     * frame counters, ailments and status timers for that unit.
     */
    private SpriteAnimation[] partySprites;
    private SpriteAnimation[] monsterSprites;
    private FrameCycler[] partyStates;
    private FrameCycler[] monsterStates;

    /**
     * Portraits drawn in the turn strip at the bottom of the battle screen, loaded from the
     * fightHead folder by head image id.
     */
    private Image[] partyHeads;
    private Image[] monsterHeads;
    /**
     * Battle backdrop selector: only values 2 and 4 load a battlefield image, at aniTimer 9 of the
     * setup animation. initGame resets it to 0.
     */
    public static int battlefieldId;
    private SpriteAnimation bombAnim;

    /**
     * These three flags travel through the save record and are cleared by changeScene.
     */
    public static boolean autoPlay;
    public static boolean fastMode;
    public static boolean busy;
    /**
     * Set when a cast starts (states 30 and 31) and cleared when a hit resolves (actions 27 and
     * 28); while set, drawBattleUnits can hold the acting member on the last frame of its pose.
     */
    private boolean actionDone;
    private Image battlefieldImage;

    /**
     * Step counter for drawFadeTransition: 0 to 8 draw growing black squares, higher values show
     * the loading screen.
     */
    public static int assetsReady = 0;

    private Image dialogBackground;
    private boolean isAutoFight;
    /**
     * Height of the panel's opening bar while openingStep is 5 or below; drawPanel halves the
     * remaining gap each frame.
     */
    private int openingBarHeight;
    /**
     * Animation part used for attacks; changeState sets it to 1 for both party and monster
     * attacks.
     */
    private int attackPart;
    /**
     * Frame counter of the burst animation played before a skill; drawBattleScene resets it to 0
     * when the burst ends.
     */
    private int burstFrame;
    /**
     * False while the pre-cast burst plays; while a cast is active and this is false, updateBattle
     * holds aniTimer still.
     */
    private boolean burstDone;
    /**
     * Frame of skillAnim on the targets; setupSkill resets it to 0.
     */
    private int skillAnimFrame;
    private int hitEffectFrame;
    /**
     * True once a slide direction has been worked out for the current blocked move; a successful
     * step or any key release clears it.
     */
    private boolean slideChecked;
    /**
     * Cleared at the start of every movePlayer; while true, a blocked move does not look for a
     * slide.
     */
    public static boolean blockedByNpc = false;
    /**
     * Direction chosen to slide around an obstacle: -2 or 2 sideways, -1 or 1 vertically, 0 for
     * none.
     */
    private int slideDirection;

    /**
     * Item ids sold in buy mode; buildItemList copies them into availableItemIds at full price, so
     * this array must not be longer than the item count.
     */
    public static int[] shopStock;
    public static boolean debug = false;

    /**
     * Set by a title-menu key and cleared on the next title draw, which shifts the matching arrow
     * 3 px outward for that one frame.
     */
    private boolean flashArrow;
    private boolean flashReturn;
    /**
     * Scrolled once per frame by the run loop; showMessage replaces it for types 0 to 2.
     */
    private ScrollingMessage messageBox;
    /**
     * Type 3 message from showMessage. When its paint reports done, render drops it, unlocks input
     * and lets the script run on.
     */
    private ScrollingMessage bottomOverlay;

    /**
     * Created by the constructor and started by startGame; run is its body.
     */
    private Thread gameThread;

    /**
     * Map and common resource packs; scripts, tables and images are read from them by path.
     */
    public static PackFile mapPack;
    public static PackFile commonPack;

    /**
     * Key presses are dropped while this is 5 or lower; it starts at 6, and drawPanel counts it up
     * by one per frame while it is 5 or lower.
     */
    private static byte openingStep = 6;

    /**
     * Three images drawn side by side in the panel states; selectedIndex picks the one that gets
     * the marker.
     */
    private Image[] cardImages;

    /**
     * Stored in and restored from the save record only.
     */
    private int gameFlags;

    /**
     * Time from which unsaved play minutes are counted; saveGame folds the elapsed whole minutes
     * into playMinutes and restarts it.
     */
    private long playTimeStart;

    /**
     * Panel rectangle, 16 px in from the sides and 32 px from top and bottom, set in the
     * constructor.
     */
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;

    /**
     * One-slot key queue: keyPressed stores the key and sets keyPending, and the run loop hands it
     * to handleKey on its own thread. A second press before the next frame replaces the first.
     */
    private static int pendingKey;

    /**
     * Fixed at 240 by 320 in the static block; many draw calls also use these numbers directly.
     */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Top-left corner of a centred 128 by 128 box; the item target menu is placed from it.
     */
    private static int menuX;
    private static int menuY;

    /**
     * Translucent ARGB fill passed to fillTranslucentRect over the panel in states 34 and 35.
     */
    private static int dimColor;
    /**
     * Saved and loaded with the game and reset to 0 by initGame.
     */
    private static int goldTotal;
    /**
     * Counts running frames; updateUnits moves wanderers on even ticks and may pick a new
     * direction for them every tenth tick.
     */
    public static int tickCount;

    /**
     * Y positions of battle slots 0, 1 and 2, shared by party members (x 180) and monsters (x 60).
     */
    private static int[] slotY;
    /**
     * Party members waiting to act this round, by partyFighters index; entry 0 is the acting
     * member and -1 marks none. Built at battle setup and set to null by endBattle.
     */
    public static int[] partyQueue;

    /**
     * Monster counterpart of partyQueue; entry 0 is the acting monster's index in monsters.
     */
    private static int[] monsterQueue;

    /**
     * Row 0 holds unit ids (party index 0 to 2, or monster index plus 3) and row 1 their speeds;
     * sortTurnQueue orders both rows together and rotateQueue moves the front to the back.
     */
    private static int[][] turnQueue;

    private int pointerX;
    private int pointerY;

    /**
     * Extra monster count for a scripted battle: the battle builds enemyCount + 1 monsters, and
     * each extra id in monsterIds adds one.
     */
    public static int enemyCount;
    /**
     * Quest ids; the first questIdCount of the 50 slots are saved and loaded.
     */
    public static int[] questIds;

    private int[] buttonPos;

    public static int npcIcon;
    public static int cursorRow;
    public static int npcIconKind;
    /**
     * Characters of the current line revealed so far by drawDialogText; reset when a page
     * advances.
     */
    public static int charIndex;
    public static int copperCoins;

    /**
     * Monster ids for a scripted battle; -1 marks an unused slot and 0 in the first slot picks the
     * touched NPC. endBattle resets all three.
     */
    public static int[] monsterIds;

    /**
     * 0 lists shop stock to buy, 1 lists owned items to sell; set by the shop menu and read by
     * buildItemList and the action menu.
     */
    private int shopMode;

    /**
     * Row chosen in the shop list; it indexes availableItemIds and listItemPrice.
     */
    private int selectedShopItem;

    /**
     * Guards the battle scripts: 0 lets battleStartScript play and moves to 1; 0 or 1 lets
     * monsterSpecialScript play and moves to 2.
     */
    public static int battleScriptStage;
    /**
     * Random jitter added to encounterThreshold. It is a signed remainder, so it can lower the
     * threshold as well as raise it.
     */
    private int randomOffset;
    /**
     * Base damage of the monster skill; computeDamage adds up to 10 either way.
     */
    private static int monsterSkillDamage;
    /**
     * Skill row used when monster 0 casts; a negative value disables monster skills.
     */
    static int monsterSkillId;
    /**
     * Item id awarded after a win. A value above 0 replaces the random pickDropItem roll, and a
     * monsterIds[0] of 0 forces it to -1.
     */
    public static int dropItem;
    /**
     * Percent chance that monster 0 casts monsterSkillId on its turn, compared with a roll of 0 to
     * 99.
     */
    private int monsterSkillChance;
    /**
     * 1 heals when the acting monster is weak, 2 when any monster is weak; other values never
     * heal.
     */
    private int monsterHealMode;
    /**
     * Amount healed by a monster heal, copied into damageBase by computeDamage.
     */
    private int monsterHealAmount;
    /**
     * Maximum number of monster heals per battle, compared with monsterHeals.
     */
    private int monsterHealLimit;
    /**
     * Heals used this battle; endBattle resets it.
     */
    private int monsterHeals;
    /**
     * Round on which the battle ends as a win (action 32) if the party still lives; -1 disables
     * it.
     */
    private int winAtRound;

    /**
     * Number of times sortTurnQueue has built the queue this battle; endBattle resets it to 0.
     */
    private static int roundCount;

    /**
     * If positive, the win experience starts from this value instead of the rolled one.
     */
    public static int fixedExp;
    /**
     * Accumulated play time in minutes, updated on each save.
     */
    private int playMinutes;
    /**
     * Title menu row, 0 to 6; the main menu strip is drawn from row menuCursor * 30 of its image.
     */
    private int menuCursor;
    /**
     * Counts 0 to 4 and wraps in states 8 and 9: at 4 the test passes and it is reset to 0.
     */
    private int animFrame;
    /**
     * Lifetime in milliseconds of a timed message; 0 or less means it waits for a confirm key.
     */
    public static int messageDuration;

    /**
     * Milliseconds a message has been shown; restorePanel resets it.
     */
    public static int messageTime;
    /**
     * First of the two speech lines on the current dialog page; it advances by two per page.
     */
    public static int lineIndex;

    private int maxActors;

    /**
     * Stats snapshot per hero kind taken when a battle starts; buffs and their expiry restore
     * attack, defense and speed to these values.
     */
    private int[] baseAttack;
    private int[] baseDefense;
    private int[] baseSpeed;

    /**
     * Hero kind per party position as saveGame writes it; processFighter and placeFighter update
     * it.
     */
    private int[] formationSlots;

    /**
     * Party index that chose defend, or -1; computeDamage raises its defense for the next hit and
     * then clears it.
     */
    private int defenderIndex;
    /**
     * Set to 0 at each movePlayer and to 1 after a successful step; render reads it for the
     * player's walk timer.
     */
    private int hitCount;

    /**
     * Frame countdown after the battle ends; result panels open at 20 and 10, and action 29 runs
     * at 0.
     */
    private int resultTimer;
    /**
     * Number of frames a monster attack holds at aniTimer 6. It starts at 1 and is set to 2 once
     * an attack reaches timer 9.
     */
    private int delayCounter;
    /**
     * Last used index of partyQueue, or -1 while the monsters' side acts; monsterLastIndex does
     * the same for monsterQueue.
     */
    private int partyLastIndex;
    private int monsterLastIndex;
    /**
     * Index of the focused target in monsters or partyFighters, or -1 for none.
     */
    private static int chosenTarget;

    /**
     * Party index hit by the current monster action, or -1.
     */
    private static int hitMemberIndex;
    /**
     * Monster kinds from which random battles draw their fighters.
     */
    public static int[] monsterPool;
    /**
     * Living party indices: slot 0 holds the count, then come the indices, then -1 fillers.
     */
    private int[] partyAliveList;

    /**
     * Same layout for monsters; when the count reaches 0 the battle ends in a win.
     */
    private int[] monsterAliveList;
    /**
     * Zeroed for every monster at battle setup, and for the acting monster after its attack.
     */
    private int[] monsterActed;

    /**
     * Set when a monster's special script starts; when the battle dialog closes, the pending
     * monster skill runs (state 31) instead of the battle menu opening.
     */
    public static boolean monsterSkillPending;
    /**
     * True while the current monster action is a heal; computeDamage and action 27 then add hit
     * points instead of removing them.
     */
    private boolean monsterHealing;
    /**
     * Cleared by an item or skill effect that refuses; item counts drop and turns end only while
     * it stays true.
     */
    private static boolean useSuccess;
    /**
     * Master switch for random battles while walking; encountersActive must also be set.
     */
    public static boolean randomEncounters;
    /**
     * True once both lines of the dialog page are fully drawn; the next confirm then moves to the
     * next page.
     */
    public static boolean pageRevealed;
    /**
     * True while the game is in view; hideNotify clears it and resumeGame sets it again.
     */
    private boolean running;
    /**
     * True when the chosen skill hits every target on its side; confirms and damage then loop over
     * all units.
     */
    private boolean targetsAll;
    /**
     * True when a monster skill hits every living party member; hit numbers and damage then loop
     * over the party.
     */
    private boolean multiTarget;
    /**
     * When true, message panels in the panel states first clear the screen to black.
     */
    public static boolean clearBackground;
    /**
     * Value that encountersActive falls back to when scripted movement ends.
     */
    public static boolean encountersEnabled;

    public static boolean loadFromSave;

    /**
     * True when the current skill targets the party, as a heal does; target loops, numbers and
     * colours then use partyFighters.
     */
    private boolean targetsParty;
    /**
     * Encounters are rolled only while this is true; each scripted movement step clears it.
     */
    public static boolean encountersActive;
    /**
     * Outcome of the ended battle; false shows the defeat line instead of the rewards.
     */
    private boolean battleWon;
    /**
     * Set by action 32; from then on the run loop shows the result panels and counts resultTimer
     * down.
     */
    private boolean battleEnded;

    /**
     * Set for battles started by script: monsters come from monsterIds and the win script may run.
     * Cleared after a win.
     */
    static boolean scriptedBattle;
    private static boolean[] achievementFlags;
    /**
     * Three flags cleared by initGame and kept in the save record.
     */
    private static boolean[] flags;
    private static boolean keyPending;

    /**
     * Current screen state; the run loop, handleKey and paint each switch on it. Values from -1 to
     * 99 run the script engine each frame.
     */
    public static byte gameState;

    /**
     * Draw order of the three slots, which by slotY runs top to bottom (130, 190, 240), so lower
     * units overlap higher ones.
     */
    private byte[] slotDrawOrder;
    /**
     * Item per equipment slot of the member being equipped; -1 marks an empty slot.
     */
    private byte[] equippedItems;
    /**
     * Experience bonus tier after a win: 1 gives half as much again, 2 doubles it.
     */
    private byte bonusTier;

    /**
     * Lines of the current page fully revealed: 0 while the first line types out, 1 while the
     * second does, 2 when both show.
     */
    public static byte linesRevealed;
    /**
     * Number of questIds entries written by saveGame and read back by initGame; starts at 1.
     */
    private byte questIdCount;
    /**
     * gameState saved by hideNotify and restored by resumeGame.
     */
    private byte resumeState;
    /**
     * aniReset saved by hideNotify when sceneMode is -1.
     */
    private boolean savedAniReset;
    /**
     * Element 0 is the music volume, stepped by 25 between 0 and 100 on the volume screen; 0 means
     * music off.
     */
    public static byte[] musicSetting;
    /**
     * Map title read back from a save; loadSlot uses it for the slot's label.
     */
    private static String savedMapTitle;
    /**
     * Script played once at the start of a battle whose battleLoaded is false; it must not be null
     * then, since equals is called on it.
     */
    public static String battleStartScript;
    /**
     * Script played in place of the monster's action the first time a monster heal or skill
     * triggers.
     */
    static String monsterSpecialScript;
    /**
     * Script loaded after winning a scripted battle.
     */
    public static String winScript;
    /**
     * Script loaded after a choice is made in state 106; the choice index is passed in the script
     * variable named choice.
     */
    public static String choiceScript;
    /**
     * Script loaded when roundCount equals roundScriptAt during a queue rebuild.
     */
    public static String roundScript;
    public static int roundScriptAt;

    /**
     * Name drawn outlined in the top-right corner of the map; saved with the game.
     */
    public static String mapTitle;
    public static String speakerName;
    private String[] memberNames;

    /**
     * Up to five option labels that showNameMenu turns into a menu.
     */
    public static String[] choiceLabels;

    /**
     * Money, drop and experience lines shown after a win; levelUpLines follows when someone gained
     * a level.
     */
    private String[] rewardLines;

    private String[] levelUpLines;

    public static String[] messageLines;
    public static String[] speechLines;

    /**
     * Multiplies win experience: 1 doubles it, 2 quadruples it, 3 gives five times.
     */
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

    private static String[] volumeLabels;

    /**
     * Battle menu entries; onMenuEvent handles the selected index as 0 attack, 1 skill, 2 defend,
     * 3 items and 4 retreat.
     */
    private static String[] battleLabels = new String[]{"攻击", "技能", "防御", "物品", "逃跑"};

    /**
     * Ten save slot labels, filled by loadSlot before the slot menu opens.
     */
    static String[] archiveNames;

    /**
     * Number prefix for each of the ten slot labels.
     */
    private static String[] numberLabels;

    private static String[] shopMenuLabels;

    private static String[] buyMenuLabels;

    private static String[] sellMenuLabels;

    /**
     * Path of the map or menu track playing; resumeGame and endBattle start it again from here.
     */
    public static String currentMusicPath;

    private Image logoImage;
    private Image promoImage;

    /**
     * Digit images: index 1 holds the small digits and index 2 the separator, whose width also
     * spaces the digits in drawValueBar.
     */
    public static Image[] numberImages;

    static Image loadingImage;
    static Image loadingBarImage;
    static Image fightMenuImage;
    static Image fightCursorImage;
    static Image fightTextImage;

    private Image redNumberImage;
    private Image greenNumberImage;
    public static Image bannerImage;
    public static Image portraitImage;
    private static Image cachedImage;
    public static Image npcIconImage;
    public static Image scrollArrowImage;
    private static Image fightPlanImage;
    private static Image armorImage;

    private static byte maxEffects;

    public static int effectCount;

    /**
     * effectX, effectY, effectTransforms and effectDirs run parallel to this array, one entry per
     * map effect slot.
     */
    public static Image[] effectImages;

    public static int[] effectX;
    public static int[] effectY;
    public static int[] effectTransforms;
    public static int[] effectDirs;

    private int equipSlot;

    /**
     * Rows per sprite kind, read from spr.tbd. Rows 0 to 3 hold the heroes' starting stats, and
     * columns 17 and 18 drive random drops.
     */
    public static short[][] spriteTable;
    /**
     * One row per item, read from arm.tbd: column 1 is the use type, 2 the boost turns, 3 the
     * owned-type index, 5 the price, 6 the level needed and 7 to 11 the stat amounts.
     */
    private static short[][] itemTable;
    /**
     * One row per skill, read from skill.tbd; getSkillParam reads it and treats row -1 as absent.
     */
    public static short[][] skillTable;

    private int enemyAttack;
    private int enemyDefense;
    /**
     * Damage dealt to a party member by the current monster action, or the heal amount while
     * monsterHealing.
     */
    private int damageBase;
    /**
     * Damage or heal of the current party action, shown as the rising number.
     */
    private int damageDealt;
    private int heroAttack;
    private int heroDefense;
    /**
     * Skill row in use, or -1. Plain attacks leave it at -1, which getSkillParam answers with -1.
     */
    private int activeIndex;
    /**
     * Set when a party cast lands (action 30) and cleared by action 28; drawBattleScene then uses
     * the skill's target rules for damage numbers.
     */
    private boolean isAreaSkill;

    /**
     * Phase flags of the battle animation; drawBattleUnits and drawBattleScene choose poses and
     * numbers from them.
     */
    public static boolean partyAttacking;
    private static boolean partyCasting;
    public static boolean partyHit;
    public static boolean monsterAttacking;
    public static boolean monsterCasting;
    public static boolean monstersHit;

    static byte levelCapacity;

    static byte imageCacheSize;

    public static String[] imageCacheNames;

    public static Image[] imageCache;

    private Image mainMenuImage;
    private Image mainMenuArrowImage;

    /**
     * State to return to when a menu, message or save screen closes.
     */
    public static byte previousState;

    /**
     * When -1, items end the acting member's turn, permanent boosts are refused, render draws the
     * battle instead of the map, and a resume restarts a battle track; endBattle sets it back to
     * 0.
     */
    public static byte sceneMode;

    /**
     * Current battle animation set by changeState; -1 means none, and applyAction resets it to -1
     * first.
     */
    private static int aniState;

    /**
     * Actors of the player's party in order; each actor's kind indexes the per-hero stat arrays.
     */
    public static Vector party;
    public static Actor[] partyFighters;
    public static Actor[] monsters;
    /**
     * Script name written into the save; initGame queues it again on load.
     */
    public static String mapScriptName;
    /**
     * Held direction flags, set by key handlers and cleared on any key or pointer release; the run
     * loop moves the player while one is set.
     */
    public static boolean keyUpHeld;
    public static boolean keyDownHeld;

    public static boolean keyLeftHeld;
    public static boolean keyRightHeld;
    /**
     * While true, keyPressed drops every key except 7 for the overlay, and handleKey returns at
     * once.
     */
    public static boolean inputLocked;

    /**
     * Frame counter of the current battle animation; changeState and applyAction reset it.
     */
    private int aniTimer;

    /**
     * While true the run loop calls updateBattle each frame; changeState sets it, and painting the
     * battle menu in render clears it.
     */
    public static boolean aniReset;

    /**
     * NPC id the player last touched; a confirm on the map runs its script, and battles with a
     * monsterIds[0] of 0 fight it.
     */
    public static int touchedNpcId;

    /**
     * Tile index the player faces; a confirm loads the script label of that tile.
     */
    public static int facingTile;

    public static boolean loadBlocked;

    /**
     * Frame count used for the logo timing in state 100 and for blinking frames.
     */
    public static int frameCounter;

    /**
     * Path of the pack file currently open as mapPack.
     */
    public static String currentPakPath;

    /**
     * Tile under the player's probe point on the last move; a tile script runs only when this
     * changes.
     */
    private int lastTile;

    /**
     * Tile set image reloaded into the map's first tile slot after a battle.
     */
    public static String firstTileSetName;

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
    public static String[] sprSpritePaths;
    private static String[] sprFightSpritePaths;
    public static String[] skillNames;
    public static String[] skillDescriptions;
    private static String[] skillSpritePaths;

    static boolean isLoading;
    /**
     * False marks a battle that uses the boss track, may play battleStartScript and cannot be
     * fled; action 29 sets it back to true.
     */
    public static boolean battleLoaded;

    private static int whiteColor;
    private static int blackColor;
    private static int yellowColor;
    private static int redColor;

    /**
     * Remaining turns of a stat boost per hero kind; tickHeroBuffs counts them down and restores
     * the base stat at 0.
     */
    static int[] attackBuff;
    static int[] defenseBuff;

    static int[] speedBuff;

    /**
     * Index of the last filled skillIds entry per hero kind, -1 when none; the skill menu lists
     * entries 0 up to this index.
     */
    public static byte[] lastSkillIndex;

    /**
     * Formation, level and experience per hero read from a slot by loadSlot.
     */
    private int[] savedLevels;
    private long[] savedExp;

    public static int money;
    private int actorIndex;

    /**
     * Five equipped item ids per hero kind, -1 for an empty slot.
     */
    static byte[][] equipmentSlots;

    /**
     * Compact list of item ids with a free count above 0, padded with -1; rebuilt by
     * getAvailableItemIds.
     */
    private static byte[] ownedItemIds;

    /**
     * Owned quantity per item id, equipped copies included; shop purchases stop at 99.
     */
    static int[] baseCounts;

    /**
     * baseCounts less equipped copies, as recomputed by resetCounts.
     */
    static int[] counts;

    /**
     * Item ids of the current shop list, with listItemPrice holding the price at the same row.
     */
    private static byte[] availableItemIds;
    private static int[] listItemPrice;
    private static int[] enemyCols;

    /**
     * Experience per hero kind: expProgress is the total earned, levelStartExp the threshold
     * already passed.
     */
    public static long[] expProgress;
    public static long[] levelStartExp;
    /**
     * Only saved and loaded.
     */
    public static long[] lastLevelCost;
    /**
     * Per hero kind stats: level, life and mana with their maxima, speed, attack and defense; the
     * index is Actor.kind and each array holds 4.
     */
    public static int[] heroLevels;
    /**
     * During battle this is the displayed life, which drawHealthBars lowers toward battleHp by 2
     * per frame.
     */
    public static int[] curLife;
    public static int[] heroMaxHp;
    public static int[] curMana;
    public static int[] heroMaxMp;
    public static int[] currentSpeed;
    public static int[] levelValues;
    public static int[] attack;
    public static int[] currentDefense;

    /**
     * Real monster hit points; monsters[i].hp is the displayed value that drawHealthBars lowers
     * toward it.
     */
    private static int[] monsterHp;

    /**
     * Real party hit points per hero kind during battle; action 29 copies them back into curLife.
     */
    public static int[] battleHp;

    /**
     * Copies per hero kind and owned-type index of equipped items; applyItemEffect raises an entry
     * only from 0 to 1.
     */
    private static byte[][] itemOwnedCounts;
    /**
     * Skill rows per hero kind, -1 for empty; applyItemEffect removes a type's entry when its last
     * copy is unequipped.
     */
    public static byte[][] skillIds;

    public static int statusCount;

    public static int hintIndex;

    public static boolean scriptedMoving;
    public static int battleTurn;
    public static int counterL;
    public static int counterM;

    public static int counterN;
    public static int encounterThreshold;
    public static int encounterRange;

    /**
     * Steps walked since the last random battle; a battle resets it to 0.
     */
    public static int stepsSinceEncounter;
    /**
     * Remaining scroll offset for state 11, worked down by scrollStep per frame.
     */
    public static int offsetX;
    public static int offsetY;
    public static int scrollStep;
    /**
     * At 255 the map is covered with black before effects and actors are drawn.
     */
    public static int overlayAlpha;
    private ScrollText choiceMenu;

    private ScrollText statusMenu;
    private ScrollText shopMenu;
    private ScrollText shopListMenu;
    private ScrollText shopActionMenu;
    private ScrollText volumeMenu;
    private ScrollText itemTargetMenu;
    private ScrollText confirmMenu;
    public static ScrollText messagePanel;
    public static ScrollText battleMenu;
    private ScrollText storyPanel;
    private ScrollText saveSlotMenu;
    private ScrollText systemMenu;
    private ScrollText infoPanel;
    private ScrollText skillMenu;
    private ScrollText bottomPanel;
    private ScrollText optionsMenu;
    private ScrollText scorePanel;
    private ScrollText warningPanel;

    /**
     * Width in pixels of the loading bar's visible part; it steps by 8 and wraps after 96.
     */
    static int pageIndex;
    private Image backgroundImage3;

    /**
     * Menu screen used in state 7 and for the battle inventory; while active it takes keys before
     * the battle does.
     */
    private GameMenuScreen menuScreen;

    static {
        int[][] layout = new int[][]{
                {0, 20, 4},
                {0, 3, 6},
                {0, 0, 0}
        };
        // The screen size is fixed here rather than read from the canvas.
        screenWidth = 240;
        screenHeight = 320;
        dimColor = -872415232;
        // Battle slot heights; slotDrawOrder draws them in rising y.
        slotY = new int[]{190, 130, 240};
        turnQueue = new int[2][];
        enemyCount = -1;
        questIds = new int[50];
        // Three -1 entries mean no scripted monsters.
        monsterIds = new int[]{-1, -1, -1};
        lineIndex = 0;
        chosenTarget = -1;
        hitMemberIndex = -1;
        monsterSkillPending = false;
        useSuccess = true;
        randomEncounters = true;
        encountersActive = false;
        scriptedBattle = false;
        achievementFlags = new boolean[3];
        flags = new boolean[3];
        musicSetting = new byte[2];
        savedMapTitle = "";
        roundScriptAt = -1;
        // showNameMenu can show at most these five labels.
        choiceLabels = new String[5];
        volumeLabels = new String[]{"音量："};
        String[] switchLabels = new String[]{"开", "关"};
        // One label per save slot; loadSlot fills them.
        archiveNames = new String[10];
        numberLabels = new String[]{"一:", "二:", "三:", "四:", "五:", "六:", "七:", "八:", "九:", "十:"};
        shopMenuLabels = new String[]{"购买物品", "出售物品"};
        buyMenuLabels = new String[]{"购买", "说明", "取消"};
        sellMenuLabels = new String[]{"卖出", "说明", "取消"};
        String[] equipMenuLabels = new String[]{"选择装备", "卸下装备"};
        numberImages = new Image[4];
        // Must be set before the per-slot arrays below, since they take their length from it.
        // Changing it resizes effectImages and the four sprite arrays together.
        maxEffects = 20;
        effectCount = 0;
        effectImages = new Image[maxEffects];
        effectX = new int[maxEffects];
        effectY = new int[maxEffects];
        effectTransforms = new int[maxEffects];
        effectDirs = new int[maxEffects];
        // imageCache and imageCacheNames are parallel; both take their length from imageCacheSize.
        imageCacheSize = 20;
        imageCacheNames = new String[imageCacheSize];
        imageCache = new Image[imageCacheSize];

        // The party starts empty, with room for three.
        party = new Vector(3);
        currentPakPath = "";
        displayText = new String(" ");
        battleLoaded = true;
        whiteColor = 16777215;
        blackColor = 0;
        yellowColor = 16776960;
        redColor = 16711680;
        attackBuff = new int[4];
        defenseBuff = new int[4];
        speedBuff = new int[4];
        lastSkillIndex = new byte[4];
        // New games start with 800 money, matching initGame.
        money = 800;
        // All hero arrays hold four heroes, indexed by Actor.kind.
        equipmentSlots = new byte[4][5];
        expProgress = new long[4];
        levelStartExp = new long[4];
        lastLevelCost = new long[4];
        heroLevels = new int[4];
        curLife = new int[4];
        heroMaxHp = new int[4];
        curMana = new int[4];
        heroMaxMp = new int[4];
        currentSpeed = new int[4];
        levelValues = new int[4];
        attack = new int[4];
        currentDefense = new int[4];
        battleHp = new int[4];
        itemOwnedCounts = new byte[4][20];
        skillIds = new byte[4][20];
    }

    /**
     * Runs when the canvas is hidden. Here running is true while the game runs (the
     * constructor sets it so), so this body runs at most once per hide. resumeGame sets the flag
     * back and restores what is saved here.
     */
    protected final void hideNotify() {
        if (!running) {
            return;
        }
        running = false;

        // Saves the live state before it is overwritten with 105 below; resumeGame restores
        // gameState from resumeState.
        resumeState = gameState;

        // A nonzero musicSetting[0] means music is on, so a player may exist. It is rewound and
        // released, then cleared so that resumeGame always builds a fresh SoundPlayer.
        if (musicSetting[0] != 0) {
            if (UiAssets.music != null) {
                UiAssets.music.rewind();
                UiAssets.music.release();
                UiAssets.music = null;
            }
        }

        // Only when sceneMode is -1, the menu flag is stashed in savedAniReset and
        // cleared. resumeGame puts it back only on its own -1 branch.
        if (sceneMode == -1) {
            savedAniReset = aniReset;
            aniReset = false;
        }

        // The state machine stays in state 105 until resumeGame restores resumeState.
        gameState = 105;
        // Input is unlocked so that the key 6 which resumes the game in state 105 reaches
        // handleKey, which returns early while inputLocked is set.
        if (inputLocked) {
            inputLocked = false;
        }

    }

    /**
     * Undoes hideNotify. It returns at once if running is already true, so repeated calls do not
     * restart the music twice.
     */
    private void resumeGame() {
        if (running) {
            return;
        }

        // When sceneMode is not -1, the track saved in currentMusicPath restarts. Otherwise
        // a battle track is picked from battleLoaded.
        if (sceneMode != -1) {
            if (musicSetting[0] != 0) {
                UiAssets.music = new SoundPlayer(currentMusicPath, -1);//重新播放当前场景音乐
                UiAssets.music.play();
            }

            gameState = resumeState;  // 回到当前状态
            running = true;
        } else {
            if (musicSetting[0] != 0) {
                if (!battleLoaded) {
                    UiAssets.music = new SoundPlayer("/ftboss.mid", -1);
                } else {
                    UiAssets.music = new SoundPlayer("/ft.mid", -1);
                }
                UiAssets.music.play();
            }

            gameState = resumeState;
            running = true;
            aniReset = savedAniReset;
        }

        // A 50 ms pause after resuming; an interrupt only ends the pause, since all state is
        // already restored.
        try {
            Thread.sleep(50L);
        } catch (Exception e) {
            return;
        }

    }

    /**
     * Nothing is restored on return to view; play stays in state 105 until key 6 calls resumeGame.
     */
    public final void showNotify() {

    }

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
        currentFighterState = null;
        partyStates = new FrameCycler[3];
        monsterStates = new FrameCycler[3];

        partyHeads = new Image[3];
        monsterHeads = new Image[3];

        // The dialog box image is loaded once and drawn under every speech page.
        dialogBackground = ImageLoader.loadImage("/menu/dialog.png");

        isAutoFight = false;
        openingBarHeight = 0;

        burstFrame = 0;

        slideChecked = false;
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

        defenderIndex = -1;
        resultTimer = 0;
        delayCounter = 1;
        partyLastIndex = -1;
        monsterLastIndex = -1;

        // running starts true, so a hide before startGame still saves the state and pauses.
        running = true;
        targetsAll = false;
        multiTarget = false;
        battleWon = true;
        battleEnded = false;

        slotDrawOrder = new byte[]{1, 0, 2};
        equippedItems = new byte[]{-1, -1, -1, -1, -1};
        bonusTier = 0;

        questIdCount = 1;
        hasSpecial = false;
        hasBonus = false;
        equipSlot = 0;
        activeIndex = -1;
        savedLevels = new int[4];
        savedExp = new long[4];

        actorIndex = 0;

        pageIndex = 0;
        menuScreen = new GameMenuScreen();
        setFullScreenMode(true);

        // Shift binds looser than subtraction, so this is (240 - 128) >> 1 = 56, and menuY is (320
        // - 128) >> 1 = 96.
        menuX = screenWidth - 128 >> 1;
        menuY = screenHeight - 128 >> 1;
        panelX = 16;
        panelY = 32;
        // With panelX 16 and panelY 32, the panel is 240 - 32 = 208 wide and 320 - 64 = 256 high.
        panelWidth = screenWidth - (panelX << 1);
        panelHeight = screenHeight - (panelY << 1);
        // buttonPos becomes 136, 160 on the screen.
        buttonPos[0] += panelX;
        buttonPos[1] += panelY;
        // Created here but started only in startGame. playTimeStart is reset there too.
        gameThread = new Thread(this);
        playTimeStart = System.currentTimeMillis();
        // loadGameData ends by calling loadMenuAssets, so a new canvas is already in state 110
        // with the menu track playing before startGame runs.
        loadGameData();
    }

    public final void startGame() {

        // The loop thread starts before gameState is set below, so its first frames may run in the
        // state left by the constructor.
        gameThread.start();
        playTimeStart = System.currentTimeMillis();
        // No music choice has been made yet (musicOnChosen is false), so the loop first asks it in
        // state 118; handleMusicKey answers it and the logo (100) leads to the title.
        if (!musicOnChosen) {
            gameState = 118;
            return;
        }
        // With musicOnChosen set, music is on: record 1 of the music store is loaded, and a stored
        // 0 is raised to 50. With no record, a new one holding 50 is appended.
        if (musicOnChosen) {
            byte[] record;
            if ((record = RecordStorage.readRecord("weixiaobao_music", 1)) != null) {

                GameState.musicSetting = record;
                if (GameState.musicSetting[0] == 0) {
                    GameState.musicSetting[0] = 50;
                }
            } else {
                GameState.musicSetting[0] = 50;
                RecordStorage.appendRecord("weixiaobao_music", GameState.musicSetting);
            }

            // Resets the frame count and reloads the menu assets, which set state 110 and restart
            // the menu track.
            GameState.frameCounter = 0;
            loadMenuAssets();
            return;
        }
        if (!musicOnChosen) {
            GameState.musicSetting[0] = 0;
            if (RecordStorage.getRecordCount("weixiaobao_music") <= 0) {
                RecordStorage.appendRecord("weixiaobao_music", GameState.musicSetting);
            }
            GameState.frameCounter = 0;
            loadMenuAssets();
        }
    }

    private void loadGameData() {
        // The three table files below are read from this map pack.
        mapPack = new PackFile("/ma.pak");

        // First logo, drawn by paint in state 100 and swapped for the second logo at frame 10.
        logoImage = ImageLoader.loadImage("/logo/logo1.png");
        DataInputStream in = null;
        ByteArrayInputStream byteStream = null;

        //arm.tbd
        try {
            // arm.tbd layout: an int count, then per item a short for column 0, a UTF name, eleven
            // shorts for columns 1 to 11 and a UTF description. Every item-indexed array is sized
            // from this count.
            int armCount;
            byteStream = new ByteArrayInputStream(mapPack.getResourceBytes("/arm.tbd"));
            in = new DataInputStream(byteStream);
            armCount = in.readInt();
            itemTable = new short[armCount][12];
            armNames = new String[armCount];
            armDescriptions = new String[armCount];
            baseCounts = new int[armCount];
            counts = new int[armCount];
            ownedItemIds = new byte[armCount];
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
            // A read failure is only logged; the arrays keep the rows read so far, with zeros and
            // nulls after them.
            e.printStackTrace();
        } finally {
            // Both streams are closed whether or not the read failed.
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
            // spr.tbd layout: an int count, then per sprite a short, a UTF name, nineteen shorts
            // for columns 1 to 19, and two UTF paths, stored in sprSpritePaths and then
            // sprFightSpritePaths, the path battles use for animations.
            int sprCount;
            byteStream = new ByteArrayInputStream(mapPack.getResourceBytes("/spr.tbd"));
            in = new DataInputStream(byteStream);
            sprCount = in.readInt();
            spriteTable = new short[sprCount][20];
            sprNames = new String[sprCount];
            sprSpritePaths = new String[sprCount];
            sprFightSpritePaths = new String[sprCount];

            for (int k = 0; k < sprCount; ++k) {
                spriteTable[k][0] = in.readShort();
                sprNames[k] = in.readUTF();
                for (int c = 1; c < 20; ++c) {
                    spriteTable[k][c] = in.readShort();
                }
                sprSpritePaths[k] = in.readUTF();
                sprFightSpritePaths[k] = in.readUTF();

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
            // skill.tbd layout: like arm.tbd, but with the sprite path before the description.
            int skillCount;
            byteStream = new ByteArrayInputStream(mapPack.getResourceBytes("/skill.tbd"));
            in = new DataInputStream(byteStream);
            skillCount = in.readInt();
            skillTable = new short[skillCount][12];
            skillNames = new String[skillCount];
            skillDescriptions = new String[skillCount];
            skillSpritePaths = new String[skillCount];
            for (int k = 0; k < skillCount; ++k) {
                skillTable[k][0] = in.readShort();
                skillNames[k] = in.readUTF();
                for (int c = 1; c < 12; ++c) {
                    skillTable[k][c] = in.readShort();
                }
                skillSpritePaths[k] = in.readUTF();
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

        // A repaint shows the logo while the common pack opens.
        repaint();
        commonPack = new PackFile("/co.pak");
        GameState.frameCounter = 0;
        // Ends in state 110 with the menu track playing.
        loadMenuAssets();
    }

    private void loadMenuAssets() {
        // The logo is dropped to free memory before the menu images load.
        logoImage = null;
        loadingImage = ImageLoader.loadImage("/menu/loading.png");
        loadingBarImage = ImageLoader.loadImage("/menu/loading_block.png");
        // Asks the tile map to rebuild its buffer on its next draw.
        TileMap.bufferPending = true;

        // The map pack is opened again on every call, replacing any pack a map opened.
        mapPack = new PackFile("/ma.pak");
        // The loaded pack's name follows it, so a later map pack is not taken as loaded already.
        currentPakPath = "/ma.pak";
        promoImage = loadImage("/logo/last.png");

        // These four images are loaded only when null, so repeat calls reuse them. The promo and
        // zhujiemian images are reloaded on every call.
        if (mainMenuImage == null) {
            mainMenuImage = loadImage("/menu/mainmenu.png");
        }
        if (mainMenuArrowImage == null) {
            mainMenuArrowImage = loadImage("/menu/mainmenuarrow.png");
        }

        if (scrollArrowImage == null) {
            scrollArrowImage = mapPack.getImage("/ad.png");
        }
        if (fightPlanImage == null) {
            fightPlanImage = loadImage("/menu/fightPlan.png");
        }
        backgroundImage3 = loadImage("/zhujiemian.png");
        // The cursor returns to the first row each time the title opens.
        menuCursor = 0;
        gameState = 110;

        // Any playing track is released first, so only one SoundPlayer exists.
        if (UiAssets.music != null) {
            UiAssets.music.release();
            UiAssets.music = null;
        }

        UiAssets.music = new SoundPlayer("/main.mid", -1);
        UiAssets.music.play();
        // Recorded so that resumeGame can restart this track after a resume.
        currentMusicPath = "/main.mid";
    }

   /**
    * Toggled on every title draw, moving the arrows between 1 px below and 1 px above their base.
    */
   private boolean blinkPhase;
   /**
    * Scrolling text of the help and about screens (state 36).
    */
   private ScrollingLabel currentPanel;
   /**
    * Map offsets read as shorts from a save by initGame.
    */
   public static int startX;
   public static int startY;
   /**
    * Player map position, screen position and direction right after a load.
    */
   public static int lastX;
   public static int lastY;
   public static int lastScreenX;
   public static int lastScreenY;
   public static byte lastDirection;
   /**
    * Ids of items from row 45 on whose column 4 is 0, collected by initGame; kept from the last
    * game when none match.
    */
   private static int[] availableItems;
   
   /**
    * Frees the title images, then runs initGame for a new game or a save slot on the calling
    * thread; the calling key handler returns only after the load is done.
    */
   public final void beginLoad(boolean fromSave, int slot)
   {
      // inputLocked stays true for the whole load.
      GameState.inputLocked = true;

      // Menu images are dropped and collected before initGame so the load has memory to work with;
      // npcIconImage is loaded only once.
      this.promoImage = null;
      this.mainMenuImage = null;
      this.mainMenuArrowImage = null;
      if (GameState.npcIconImage == null) {
          GameState.npcIconImage = commonPack.getImage("/biao.png");
      }
      this.backgroundImage3 = null;
      System.gc();
	  // A save load keeps frameCounter; a new game resets it first and always passes slot 0.
	  if( fromSave ) {
		  this.initGame( fromSave, slot );
	  }
	  else {
		   GameState.frameCounter = 0;
		   this.initGame( false, 0 );
	   }
      GameState.inputLocked = false;
   }
   
	/**
	 * Moves NPCs other than entry 0 of ScriptEngine.npcs that are on screen: wanderers take a step
	 * on even ticks and turn back when blocked.
	 */
	private void updateUnits()
    {
      for (int npcCount = ScriptEngine.npcs.size(), j = 1; j < npcCount; ++j)
      {
        Actor actor;
        if (ScriptEngine.isOnScreen(actor = (Actor)ScriptEngine.npcs.elementAt(j)))
        {
          // Only actors with a positive wanderPeriod wander, and only on even ticks, so they step
          // at most every other frame.
          if ((actor.wanderPeriod > 0) && (tickCount % 2 == 0))
          {
          // wandering units pick a new random direction now and then
          if ((!actor.patrols) && ((tickCount % 10 == 0) || (actor.dirY == 0))) {
        	  // The unsigned shift makes the value non-negative, so the index is 0 to 3.
        	  actor.dirY = (new byte[]{-2, -1, 1, 2})[((UiAssets.random.nextInt() >>> 1) % 4)];
          }
        	  int direction = actor.dirY;
              // The facing key is set from dirY and then from dirX before checkMovable tests the
              // step.
              actor.setDirectionKey(direction);
              actor.setDirectionKey(actor.dirX);
              if (UiAssets.scriptEngine.checkMovable(actor)) {
            	// stepActor moves only visible, enabled actors, so visible is raised just around
            	// the step.
            	actor.visible = true;
                stepActor(actor, actor.dirY);
                actor.visible = false;
              }
              else {
            	// A blocked actor gets the opposite direction applied, turning it back.
            	direction = -direction;
              }
              actor.applyDirection(direction);
              
              // Both counters grow on every wander step, blocked or not.
              actor.wanderTicks += 1;
              actor.moveCount += 1;
              // For patrolling units wanderTicks counts ticks and resets once it passes
              // wanderPeriod, so wanderPeriod acts as the period between direction refreshes.
              if (actor.patrols) {
            	  if (actor.wanderTicks > actor.wanderPeriod) {
                	  actor.wanderTicks = 0;
                	  actor.setDirectionKey(direction);
                  }
              }
          }
          if (!actor.inParty) {
        	  if (actor.visible) {
                  if (!actor.inParty) {
                      moveRandomly(actor, 1);
                  }
                  processFighter(actor);
    		}
          }
        }
      }
    }
   
   /**
    * Game loop on gameThread: one pending key, then one update and a blocking repaint per frame,
    * paced to 100 ms, until exitRequested is set.
    */
   public final void run()
   {
     for (;;)
     {
       long elapsed;
      if (this.exitRequested) {
          break;
      }
      // Keys are handled here between frames, so handlers never run during paint.
      if (keyPending)
      {
        handleKey(pendingKey);
        keyPending = false;
      }

      long frameStart = System.currentTimeMillis();
      // When running is false nothing updates or repaints, but the loop still sleeps to keep
      // the 100 ms pace.
      if (running)
      {
        tickCount += 1;
        // Both message boxes scroll once per frame.
        if (messageBox != null) {
            messageBox.scroll();
        }
        if (bottomOverlay != null) {
            bottomOverlay.scroll();
        }
          // States -1 to 99 advance the script engine one step per frame before their own update.
          if ((gameState >= -1) && (gameState < 100))
          {
        	  UiAssets.scriptEngine.advance();
        	  GameState.frameCounter += 1;
        	  switch (gameState)
              {
              case 8:
              case 9:
                if (animFrame++ > 3) {
                    animFrame = 0;
                }
                break;
              case 18:
                if (scriptedMoving)
                {
                  // scripted movement of npcs and the player
                  int moveCount = ScriptEngine.npcMoves.length;
                  Actor[] movingNpcs = new Actor[moveCount];
                  for (int j = 0; j < moveCount; ++j)
                  {
                    // stepCount is compared before it increments, so a stepLimit of 3 gives four
                    // steps, at counts 0 to 3.
                    if (ScriptEngine.npcMoves[j].stepCount++ <= ScriptEngine.npcMoves[j].stepLimit)
                    {
                      encountersActive = false;
                      // An entry for id 0 that is not stopped moves the player through movePlayer;
                      // every other entry moves an NPC found through getNpc.
                      if ((ScriptEngine.npcMoves[j].npcId == 0) && (!ScriptEngine.npcMoves[j].stopped)) {
                          movePlayer(ScriptEngine.npcMoves[j].moveKey);
                      } else {
                        movingNpcs[j] = UiAssets.scriptEngine.getNpc(ScriptEngine.npcMoves[j].npcId);
                        movingNpcs[j].setDirectionKey(ScriptEngine.npcMoves[j].moveKey);
                        if (UiAssets.scriptEngine.checkMovable(movingNpcs[j]))
                        {
                          movingNpcs[j].visible = true;
                          stepActor(movingNpcs[j], movingNpcs[j].dirY);
                          movingNpcs[j].visible = false;
                        }
                        // A stopped NPC keeps its facing.
                        if (!ScriptEngine.npcMoves[j].stopped) {
                            movingNpcs[j].applyDirection(ScriptEngine.npcMoves[j].moveKey);
                        }
                      }
                    }
                    else
                    {
                      // When a scripted move ends, encountersActive falls back to encountersEnabled
                      // and the script resumes.
                      encountersActive = encountersEnabled;
                      // Clearing scriptedMoving hands movement back to the held keys.
                      scriptedMoving = false;
                      ScriptEngine.runState = 1;
                      ScriptEngine.npcMoves[j].npcId = -1;
                    }
                  }
                } else if (keyUpHeld) {
                    movePlayer(-1);
                } else if (keyRightHeld) {
                    movePlayer(2);
                } else if (keyLeftHeld) {
                    movePlayer(-2);
                } else if (keyDownHeld) {
                    movePlayer(1);
                }
                updateUnits();
                for (int k = 1; k < party.size(); ++k)
                {
                  Actor actor = (Actor)party.elementAt(k);
                  // Entry k reads row 2k of trail, so k = 3 takes row 6; its columns 0, 1 and
                  // 2 hold x, y and direction.
                  actor.mapX = UiAssets.trail[(k << 1)][0];
                  actor.mapY = UiAssets.trail[(k << 1)][1];
                  actor.dirY = (byte)UiAssets.trail[(k << 1)][2];
                  // processFighter records the follower in formationSlots.
                  processFighter(actor);
                }
                break;
              case 10:
                // messageTime grows by 100 per frame, matching the 100 ms frame time; a
                // messageDuration of 0 or less never restores the panel here.
                messageTime += 100;
                if (messageDuration > 0) {
                    if (messageTime >= messageDuration) {
                        restorePanel();
                    }
                }
                break;
              case 11:
                // scroll the view back by scrollStep until the offset is used up
                if (offsetX > 0)
                {
                  offsetX -= scrollStep;
                  UiAssets.mapOffsetX -= scrollStep;
                }
                if (offsetX < 0)
                {
                  offsetX += scrollStep;
                  UiAssets.mapOffsetX += scrollStep;
                }
                if (offsetY > 0)
                {
                  offsetY -= scrollStep;
                  UiAssets.mapOffsetY -= scrollStep;
                }
                if (offsetY < 0)
                {
                  offsetY += scrollStep;
                  UiAssets.mapOffsetY += scrollStep;
                }
                // The offsets must be multiples of scrollStep to reach exactly 0; once both do,
                // input unlocks and the script resumes in state 18.
                if ((offsetX == 0) && (offsetY == 0))
                {
                  inputLocked = false;
                  ScriptEngine.runState = 1;
                  gameState = 18;
                }
                updateUnits();
                break;
              default:
                break;
              }
              // Battle logic runs while aniReset is set, except in state 16.
              if (aniReset && gameState != 16) {
                  updateBattle();
              }
              // resultTimer drops by one per tick. From 20 with levelUpLines set, rewardLines shows
              // for ten ticks, then levelUpLines for ten, then action 29 runs at 0.
              if (battleEnded)
              {
                // Panels are cleared every frame until the result lines take over bottomPanel.
                releasePanels();
                if (battleWon)
                {
                  // Input stays locked while the results show; action 29 unlocks it.
                  inputLocked = true;
                  if (levelUpLines != null)
                  {
                    if (resultTimer == 20) {
                        bottomPanel = createMenu(rewardLines);
                    } else if (resultTimer == 10) {
                        bottomPanel = createMenu(levelUpLines);
                    }
                  }
                  else if (resultTimer == 10) {
                      bottomPanel = createMenu(rewardLines);
                  }
                }
                else if (resultTimer == 10)
                {
                  String[] defeatText = new String[1];
                  defeatText[0] = "战斗失败";
                  bottomPanel = createMenu(defeatText);
                }
                // Action 29 ends the battle, which also clears battleEnded.
                if (resultTimer == 0) {
                    applyAction(29);
                }
                resultTimer -= 1;
              }
          }
          else {
        	  switch (gameState)
        	  {
              // At 100 ms per frame the second logo appears after about one second and the title
              // after about three.
              case 100:
                this.frameCounter++;
                if (this.frameCounter == 10)
                {
                  // The second logo replaces the first at frame 10.
                  this.logoImage = null;
                  this.logoImage = ImageLoader.loadImage("/logo/logo3.png");
                }
                else if (this.frameCounter == 30) {
                    loadMenuAssets();
                }
              break;
              case 110:
                this.frameCounter++;
              break;
        }
      }
      // serviceRepaints waits for paint, so the drawing time counts toward the 100 ms.
      repaint();
      serviceRepaints();
      }
      // keep each frame at least 100 ms
      // Frames that already took 100 ms or more do not sleep.
      if ((elapsed = System.currentTimeMillis() - frameStart) < 100L) {
          // For example, a frame that took 30 ms sleeps 70 ms.
          ImageLoader.sleep(100L - elapsed);
      }
    }
     // The music is released before the MIDlet is destroyed, and instance is cleared last because
     // destroyApp and notifyDestroyed are called through it.
     if (UiAssets.music != null)
     {
        UiAssets.music.release();
        UiAssets.music = null;
     }
     CondorHeroMidlet.instance.destroyApp(true);
	   CondorHeroMidlet.instance.notifyDestroyed();
	   CondorHeroMidlet.instance = null;
   }

   /**
    * Draws text four times in outlineColor, shifted 1 px left, right, up and down, then once in
    * textColor on top; the last pass uses ImageLoader.anchor.
    */
   public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor, int textColor)
   {
     graphics.setColor(outlineColor);
     graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
     graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
     graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
     graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
     graphics.setColor(textColor);
     graphics.drawString(text, x, y, ImageLoader.anchor);
   }

   /**
    * Title screen: a mirrored gradient, the background image, the menu strip row for menuCursor
    * and two bobbing arrows.
    */
   private void drawTitleScreen(Graphics graphics)
   {
     graphics.setColor(16777215);
     graphics.fillRect(0, 0, 240, 320);
     // vertical gradient drawn from both the top and bottom edges
     for (int i = 0; i < 160; ++i)
     {
       // Row i blends from (182, 216, 237) at i = 0 toward white: at i = 159 the red part is 182 +
       // 159 * 73 / 160 = 254.
       graphics.setColor(182 + i * 73 / 160, 216 + i * 39 / 160, 237 + i * 18 / 160);
       graphics.fillRect(0, i, 240, 1);
       graphics.fillRect(0, 320 - i, 240, 1);
     }
     if (this.backgroundImage3 != null) {
         // Anchored at its bottom centre, so the image fills the upper half.
         graphics.drawImage(this.backgroundImage3, screenWidth >> 1, screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);
     }
     int arrowOffsetY = this.blinkPhase ? 1 : -1;
     this.blinkPhase = (!this.blinkPhase);
    
     // Source row menuCursor * 30 of the menu strip, a 110 by 30 cell, drawn at (68, 272).
     ImageLoader.drawImageClipped(graphics, this.mainMenuImage, 0, this.menuCursor * 30, 110, 30, 68, 272);
     // The left arrow sits at x 38, or at 35 for one frame after a move.
     if (this.flashArrow)
     {
       this.flashArrow = false;
       graphics.drawRegion(this.mainMenuArrowImage, 0, 0, 23, 21, Sprite.TRANS_NONE, 35, arrowOffsetY + 276, Graphics.TOP | Graphics.LEFT);
     }
     else
     {
       graphics.drawRegion(this.mainMenuArrowImage, 0, 0, 23, 21, Sprite.TRANS_NONE, 38, arrowOffsetY + 276, Graphics.TOP | Graphics.LEFT);
     }  
     // The mirrored right arrow is right-anchored at 202, or at 205 for one frame after a move.
     if (this.flashReturn)
     {
       this.flashReturn = false;
       graphics.drawRegion(this.mainMenuArrowImage, 0, 0, 23, 21, Sprite.TRANS_MIRROR, screenWidth - 68 + 33, arrowOffsetY + 276, Graphics.TOP | Graphics.RIGHT);
     }
     else
     {
       graphics.drawRegion(this.mainMenuArrowImage, 0, 0, 23, 21, Sprite.TRANS_MIRROR, screenWidth - 68 + 30, arrowOffsetY + 276, Graphics.TOP | Graphics.RIGHT);
     }
   
   }
   
   /**
    * Help and about screens: a window box, the scrolling panel text and a back label 16 px from
    * the bottom-right corner.
    */
   private void drawInfoScreen(Graphics graphics)
   {
     UiAssets.windowBorder.drawBox(graphics, 0, 0, 240, 320, 0);
     this.currentPanel.draw(graphics, 20, 20, 16777215);
     String backLabel = "返回";
     graphics.setColor(16771940);
     graphics.drawString(backLabel, screenWidth - TextStyle.defaultFont.stringWidth(backLabel) - 16, screenHeight - TextStyle.defaultFont.getHeight() - 16, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Up and down keys set held flags for the text; 7 or -11 returns to the title.
    */
   private static void handleInfoKey(int keyCode)
   {
     if ((keyCode == Canvas.KEY_NUM2) || (keyCode == 1)) {
         keyUpHeld = true;
     } else if ((keyCode == Canvas.KEY_NUM8) || (keyCode == 2)) {
         keyDownHeld = true;
     }
     if ((keyCode == 7) || (keyCode == -11))
     {
       System.gc();
       gameState = 110;
     }
   }

   /**
    * Key 6 confirms quitting and shows the promo screen (state 89); 7 or -11 returns to the title.
    */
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
     // Case 6 falls through, so opening the website also sets exitRequested and ends the run loop.
     case 7:
       this.exitRequested = true;
       break;
     }
   }

   /**
    * Key 7 goes back to the title; key 6 opens the website and then ends the game.
    */
   private void handleMoreGamesKey(int keyCode)
   {
     switch (keyCode)
     {
     case 7:
       gameState = 110;
       break;
     case 6:
       CondorHeroMidlet.instance.openWebsite();
       this.exitRequested = true;
       break;
     }
   }

   /**
    * Same keys as handleInfoKey, but back returns to state 14.
    */
   private static void handleInGameInfoKey(int keyCode)
   {
     if ((keyCode == Canvas.KEY_NUM2) || (keyCode == 1)) {
         keyUpHeld = true;
     } else if ((keyCode == Canvas.KEY_NUM8) || (keyCode == 2)) {
         keyDownHeld = true;
     }
     if ((keyCode == 7) || (keyCode == -11))
     {
       System.gc();
       gameState = 14;
     }
   }

   /**
    * Overwrites record 1 of the music store with musicSetting.
    */
   public static void saveMusicSettings()
   {
     RecordStorage.overwriteRecord("weixiaobao_music", 1, musicSetting);
   }

   /**
    * Uses record 1 when present, otherwise creates it holding volume 0.
    */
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

   /**
    * Answers the music prompt: a confirm key turns music on at the stored volume, or at 50 if it
    * was 0 or missing; key 7 sets 0. Both go to the logo in state 100.
    */
   private static void handleMusicKey(int keyCode)
   {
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
       frameCounter = 0;
       gameState = 100;
     }
     else if (keyCode == 7)
     {
       musicSetting[0] = 0;
       // Key 7 creates the store only when it is empty, so an existing record keeps its old volume
       // in storage.
       if (RecordStorage.getRecordCount("weixiaobao_music") <= 0) {
           RecordStorage.appendRecord("weixiaobao_music", musicSetting);
       }
       frameCounter = 0;
       gameState = 100;
     }
   }

   // Resets all game data, then either starts a new game or restores the given save slot
   private void initGame(boolean fromSave, int slot)
   {
     // Battle scripts of any earlier game are cleared.
     loadFromSave = fromSave;
     battleStartScript = null;
      roundScript = null;
      winScript = null;
      monsterSpecialScript = null;
      int flagCount = achievementFlags.length;
      int k;
      for (k = 0; k < flagCount; ++k) {
          achievementFlags[k] = false;
      }
      goldTotal = 0;
	    scrollArrowImage = null;
      for (k = 0; k < flags.length; ++k) {
          flags[k] = false;
      }
      // A fresh player actor; inParty makes processFighter record it.
      UiAssets.player = new Actor(0, 0);
      UiAssets.player.inParty = true;
      // Each hero kind starts at level 1 from its spriteTable row: column 2 life, 3 mana, 4 speed,
      // 5 levelValues, 7 attack, 8 defense.
      for (k = 0; k < 4; ++k)
      {
        expProgress[k] = 0L;
        levelStartExp[k] = 0L;
        lastLevelCost[k] = 0L;
        heroLevels[k] = 1;
        curLife[k] = spriteTable[k][2];
        heroMaxHp[k] = curLife[k];
        curMana[k] = spriteTable[k][3];
        heroMaxMp[k] = curMana[k];
        currentSpeed[k] = spriteTable[k][4];
        levelValues[k] = spriteTable[k][5];
        attack[k] = spriteTable[k][7];
        currentDefense[k] = spriteTable[k][8];
        formationSlots[k] = k;
      }
      // No skills: every entry -1 and lastSkillIndex -1.
      for (k = 0; k < 4; ++k)
      {
        for (int m = 0; m < 20; ++m) {
            // -1 marks an empty skill entry.
            skillIds[k][m] = -1;
        }
        lastSkillIndex[k] = -1;
      }
      for (k = 0; k < 4; ++k) {
          for (int m = 0; m < 20; ++m) {
              itemOwnedCounts[k][m] = 0;
          }
      }
      // Starting owned-type counts for heroes 0, 1 and 2.
      itemOwnedCounts[0][0] = 1;
      itemOwnedCounts[0][3] = 1;
      itemOwnedCounts[1][4] = 1;
      itemOwnedCounts[1][7] = 1;
      itemOwnedCounts[1][0] = 1;
      itemOwnedCounts[2][2] = 1;
      itemOwnedCounts[2][5] = 1;
      for (k = 0; k < 4; ++k)
      {
        attackBuff[k] = (defenseBuff[k] = speedBuff[k] = 0);
      }
      // collect the ids of items from index 45 on whose column 4 is zero
      int availableCount = 0;
      for (k = 45; k < itemTable.length; ++k)
      {
        if (itemTable[k][4] == 0)
        {
          availableItemIds[availableCount] = ((byte)k);
          ++availableCount;
        }
      }
      // With no match, availableItems keeps the array from the last game.
      if (availableCount > 0)
      {
        availableItems = new int[availableCount];
        for (k = 0; k < availableCount; ++k) {
            availableItems[k] = availableItemIds[k];
        }
      }
    // The arrow image comes from the common pack again after being cleared above.
    scrollArrowImage = commonPack.getImage("/ad.png");
    UiAssets.mapOffsetX = (UiAssets.mapOffsetY = 0);
   
   
   for (k = 0; k < 4; ++k) {
       for (int n = 0; n < 5; ++n) {
           equipmentSlots[k][n] = -1;
       }
   }
   for (k = 0; k < baseCounts.length; ++k)
   {
     baseCounts[k] = 0;
     ownedItemIds[k] = -1;
   }
   // A new script line buffer replaces the old one.
   ScriptEngine.lines = new Vector(90);
   for (k = 0; k < ScriptEngine.varValues.length; ++k) {
       ScriptEngine.varValues[k] = 0;
   }
   ScriptEngine.runState = 1;
   UiAssets.scriptEngine.advance();
   if (!fromSave)
   {
     // A new game runs start.s from the common pack with 800 money, mirrored into the script
     // variable.
     ScriptEngine.loadScript(GameState.commonPack, "/start.s");
     money = 800;
     ScriptEngine.setVar("money", 800);
     battlefieldId = 0;
     ScriptEngine.visitedLabels = new Vector();
     ScriptEngine.visitedLabels.removeAllElements();
   }
   else
   {
     // Any failure below is swallowed by the empty catch; fields read before it keep their new
     // values and runState stays 0.
     try
     {
       // With no save in this slot, this returns after the reset with no script loaded.
       if (RecordStorage.getRecordCount("weixiaobao_" + slot) <= 0) {
           ScriptEngine.runState = 1;
           return;
       }
       // runState stays 0 while the record is read.
       ScriptEngine.runState = 0;
       ScriptEngine.lines.removeAllElements();
       ScriptEngine.blockEnd = 0;
       System.gc();
       displayText = " ";

       // the fields below are read in the order the save record stores them
       DataInputStream in;
       ByteArrayInputStream byteStream = new ByteArrayInputStream(RecordStorage.readRecord("weixiaobao_" + slot, 1));
       // Variable count stored in the record; it must not exceed the length of varValues.
       int count = (in = new DataInputStream(byteStream)).readShort();
       int n;
       for (n = 0; n < count; ++n) {
           ScriptEngine.varValues[n] = in.readInt();
       }
       // These short values survive only in startX/startY; mapOffsetX and mapOffsetY are
       // overwritten later by the int values read near the end of the record.
       UiAssets.mapOffsetX = in.readShort();
       UiAssets.mapOffsetY = in.readShort();
       UiAssets.player.mapX = in.readShort();
       UiAssets.player.mapY = in.readShort();
       UiAssets.player.screenX = in.readShort();
       UiAssets.player.screenY = in.readShort();
       UiAssets.player.dirY = in.readByte();
       // At most 50 quest ids fit in questIds.
       questIdCount = in.readByte();
       for (n = 0; n < questIdCount; ++n) {
           questIds[n] = in.readInt();
       }
       startX = UiAssets.mapOffsetX;
       startY = UiAssets.mapOffsetY;
       // Names are stored as a length byte and raw bytes in the default encoding.
       byte[] mapNameBytes = new byte[in.readByte()];
       in.read(mapNameBytes);
       mapName = new String(mapNameBytes);
       byte[] scriptNameBytes = new byte[in.readByte()];
       in.read(scriptNameBytes);
       String scriptName = new String(scriptNameBytes);
       money = in.readInt();
       ScriptEngine.setVar("money", money);
       // One int per item; baseCounts must have the same length as when the save was made.
       for (n = 0; n < baseCounts.length; ++n) {
           baseCounts[n] = in.readInt();
       }
         // Four hero blocks, in the field order saveGame writes.
         for (n = 0; n < 4; ++n)
         {
           int j;
           for (j = 0; j < 5; ++j) {
               equipmentSlots[n][j] = in.readByte();
           }
           for (j = 0; j < 20; ++j) {
               skillIds[n][j] = in.readByte();
           }
           for (j = 0; j < 20; ++j) {
               itemOwnedCounts[n][j] = in.readByte();
           }
           formationSlots[n] = in.readByte();
           lastSkillIndex[n] = in.readByte();
           expProgress[n] = in.readLong();
           levelStartExp[n] = in.readLong();
           lastLevelCost[n] = in.readLong();
           heroLevels[n] = in.readByte();
           curLife[n] = in.readInt();
           heroMaxHp[n] = in.readInt();
           curMana[n] = in.readInt();
           heroMaxMp[n] = in.readInt();
           currentSpeed[n] = in.readInt();
           levelValues[n] = in.readInt();
           attack[n] = in.readInt();
           currentDefense[n] = in.readInt();
           // trail is indexed [row][hero] here, so each of the four heroes fills one column
           // of 16 rows.
           for (j = 0; j < 16; ++j) {
               UiAssets.trail[j][n] = in.readShort();
           }
         }
         UiAssets.mapOffsetX = in.readInt();
         UiAssets.mapOffsetY = in.readInt();
         goldTotal = in.readInt();
         for (n = 0; n < flags.length; ++n) {
             flags[n] = in.readBoolean();
         }
         // The saved map title is kept for the slot label.
         savedMapTitle = in.readUTF();
         playMinutes = in.readInt();
         bonusTier = in.readByte();
         expMultiplier = in.readByte();
         hasSpecial = in.readBoolean();
         hasBonus = in.readBoolean();
         gameFlags = in.readInt();
         // Script position: the current label, then the count and text of each visited label.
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
         // The loaded player position and direction are copied into the last fields.
         lastX = UiAssets.player.mapX;
         lastY = UiAssets.player.mapY;
         lastScreenX = UiAssets.player.screenX;
         lastScreenY = UiAssets.player.screenY;
         lastDirection = UiAssets.player.dirY;
       
         // The line buffer restarts with two lines, one built from mapName and one from
         // scriptName, each behind a leading control character; the engine reads them next.
         ScriptEngine.lineIndex = 0;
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
        // party.size() decides formationSlots: one member gives 0, -1, -1; two put the kind of an
        // in-party actor among the first two NPCs in slot 1, the later one if both are; three give
        // 0, 1, 2.
        if (party.size() == 1) {
            formationSlots[0] = 0;
            formationSlots[2] = -1;
            formationSlots[1] = -1;
        } else if (party.size() == 2) {
            formationSlots[0] = 0;
            formationSlots[2] = -1;
            for (int idx = 0; idx < 2; idx++) {
                Actor fighter;
                if ((fighter = (Actor) ScriptEngine.npcs.elementAt(idx)).inParty) {
                    formationSlots[1] = fighter.kind;
                }
            }
        } else if (party.size() == 3) {
            for (int idx = 0; idx < 3; idx++) {
                formationSlots[idx] = idx;
            }
        }
        // Each slot keeps its own record store, named by the prefix plus the slot number, e.g.
        // slot 2 uses "weixiaobao_2"; the old store is deleted once the new record is built, so the
        // store holds only this one record and a failed write keeps the old save.
        try {
            // The record starts with the variable count as a short and one int per variable.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).writeShort(ScriptEngine.varCount);
            for (int idx = 0; idx < ScriptEngine.varCount; idx++) {
                out.writeInt(ScriptEngine.varValues[idx]);
            }
            // Map offsets, player map position and screen position as shorts, then the direction
            // byte.
            out.writeShort(UiAssets.mapOffsetX);
            out.writeShort(UiAssets.mapOffsetY);
            out.writeShort(UiAssets.player.mapX);
            out.writeShort(UiAssets.player.mapY);
            out.writeShort(UiAssets.player.screenX);
            out.writeShort(UiAssets.player.screenY);
            out.writeByte(UiAssets.player.dirY);
            // Quest count byte followed by that many ints.
            out.writeByte(this.questIdCount);
            int idx;
            for (idx = 0; idx < this.questIdCount; idx++) {
                out.writeInt(questIds[idx]);
            }
            // Each string is prefixed by a single length byte, the length of its encoded bytes,
            // so it must stay under 128 bytes.
            out.writeByte(mapName.getBytes().length);
            out.write(mapName.getBytes());
            out.writeByte(mapScriptName.getBytes().length);
            out.write(mapScriptName.getBytes());
            out.writeInt(money);
            // One int per item count.
            for (idx = 0; idx < baseCounts.length; idx++) {
                out.writeInt(baseCounts[idx]);
            }
            int j;
            // Four heroes are always written, each as 5 equipment bytes, 20 skill ids, 20 owned
            // counts, the scalar stats and 16 shorts from column idx of trail; all those
            // arrays must have at least these lengths.
            for (idx = 0; idx < 4; idx++) {
                for (j = 0; j < 5; j++) {
                    out.writeByte(equipmentSlots[idx][j]);
                }
                for (j = 0; j < 20; j++) {
                    out.writeByte(skillIds[idx][j]);
                }
                for (j = 0; j < 20; j++) {
                    out.writeByte(itemOwnedCounts[idx][j]);
                }
                out.writeByte(this.formationSlots[idx]);
                out.writeByte(lastSkillIndex[idx]);
                out.writeLong(expProgress[idx]);
                out.writeLong(levelStartExp[idx]);
                out.writeLong(lastLevelCost[idx]);
                out.writeByte(heroLevels[idx]);
                out.writeInt(curLife[idx]);
                out.writeInt(heroMaxHp[idx]);
                out.writeInt(curMana[idx]);
                out.writeInt(heroMaxMp[idx]);
                out.writeInt(currentSpeed[idx]);
                out.writeInt(levelValues[idx]);
                out.writeInt(attack[idx]);
                out.writeInt(currentDefense[idx]);
                for (j = 0; j < 16; j++) {
                    out.writeShort(UiAssets.trail[j][idx]);
                }
            }
            // mapOffsetX and mapOffsetY were already written as shorts above and are written again
            // here as ints; a reader has to consume both copies.
            out.writeInt(UiAssets.mapOffsetX);
            out.writeInt(UiAssets.mapOffsetY);
            out.writeInt(goldTotal);
            for (idx = 0; idx < flags.length; idx++) {
                out.writeBoolean(flags[idx]);
            }
            // A null mapTitle makes writeUTF throw; the catch then returns before the old store is
            // deleted, so the previous save stays.
            out.writeUTF(mapTitle);
            // Whole minutes since playTimeStart are added and the clock restarts: 150 s adds 2
            // minutes, and the other 30 s are not carried over.
            this.playMinutes += (int) (System.currentTimeMillis() - this.playTimeStart) / 60000;
            this.playTimeStart = System.currentTimeMillis();
            out.writeInt(this.playMinutes);
            out.writeByte(this.bonusTier);
            out.writeByte(this.expMultiplier);
            out.writeBoolean(this.hasSpecial);
            out.writeBoolean(this.hasBonus);
            out.writeInt(this.gameFlags);
            // Script position follows: the current label, then the count and text of each visited
            // label.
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
            // The streams are closed after the record is stored.
            buffer.close();
            out.close();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * True when the slot's store holds a record; any exception gives false.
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
     * Experience needed for the next level. (100 + level) / 100 is integer division and equals 1
     * below level 100, so level 4 needs (4 + 1) * 80 = 400.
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
     * Releasing the pointer clears all four held-direction flags; in state 18 it also
     * clears playerWalking.
     */
    protected final void pointerReleased(final int x, final int y) {
        keyRightHeld = false;
        keyLeftHeld = false;
        keyDownHeld = false;
        keyUpHeld = false;
        if (gameState == 18) {
            UiAssets.playerWalking = false;
        }
    }

    /**
     * Touch is mapped to keys through keyPressed, so its locks apply: the bottom-left 40 px square
     * is key 6, the bottom-right one key 7, anywhere else key 5.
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
     * Keys are ignored entirely while openingStep is 5 or lower. Negative codes are folded to
     * positive ones.
     */
    public final void keyPressed(final int keyCode) {
        if (openingStep <= 5) {
            return;
        }
        int key = Math.abs(keyCode);
        // While inputLocked is set, only key 7 does anything, by finishing the bottom overlay;
        // other keys are dropped rather than queued.
        if (inputLocked) {
            if (bottomOverlay != null && key == 7) {
                bottomOverlay.finished = true;
            }
            return;
        }
        pendingKey = key;
        keyPending = true;
    }

    // Dispatches a key to the handler of the current game state.
    private synchronized void handleKey(final int keyCode) {
        // While the script is in runState 1 or 2, the map state takes only key 6.
        if (ScriptEngine.runState == 2 || ScriptEngine.runState == 1) {
            if (gameState == 18 && keyCode != 6) {
                return;
            }
        }
        if (inputLocked) {
            return;
        }
        // tick is reused as a flag: 1 when the key confirmed an action and input must stay locked.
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
                // Confirm restores the panel only while messageDuration is zero or below.
                if (isConfirmKey(keyCode) && messageDuration <= 0) {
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

            // The slot menu handles the key first; choosing a slot arrives through onMenuEvent.
            case 35:
                saveSlotMenu.handleKey(keyCode);
                switch (keyCode) {

                    // Back returns to whichever state was stored in previousState when this screen
                    // opened.
                    case -11:
                    case 7:
                        gameState = previousState;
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
                        gameState = previousState;
                        break;

                }
                return;

            case 15:
                if (menuScreen.isActive()) {
                    menuScreen.handleKey(keyCode);
                    return;
                }
                if (battleEnded) {
                    resultTimer = 0;
                    return;
                }
                // inputLocked blocks input while the key is handled; it is cleared again only if no
                // target was confirmed, so a confirmed attack leaves it set for state 25.
                tick = 0;
                inputLocked = true;
                // With no animation playing, direction keys move the target focus among the
                // monsters.
                if (aniState == -1) {
                    System.out.println("STATE_FIGHT  4 \u76ee\u524d\u8fd8\u6ca1\u6709\u52a8\u753b\u72b6\u6001");
                    moveFocus(monsters, keyCode);
                }
                if (chosenTarget != -1 && battleMenu != null) {
                    System.out.println("m_nTargetEnemyIdx \u9009\u62e9\u654c\u4eba\u5bf9\u8c61 = " + chosenTarget);
                    // A confirm with a focused target starts the attack animation (state 25); key
                    // 7 drops the target and reopens the battle menu.
                    switch (keyCode) {

                        case 5:
                        case 6:
                        case Canvas.KEY_NUM5:
                            System.out.println("\u9009\u4e2d\u654c\u4eba\u540e\u5f00\u59cb\u6253\u67b6\u4e86\u3002");
                            tickHeroBuffs(partyQueue[0]);
                            inputLocked = true;
                            tick = 1;
                            monsters[chosenTarget].showBanner = false;
                            // The battle menu is dropped so it neither draws nor takes keys during
                            // the attack.
                            battleMenu = null;
                            System.gc();
                            aniReset = true;
                            changeState(25);
                            break;

                        case 7:
                            battleMenu.visible = true;
                            clearFocus(targetsParty);
                            battleMenu.makeActive();
                            battleMenu.showCursor = true;
                            aniReset = true;
                            break;

                    }
                }
                if (tick == 0) {
                    if (battleMenu != null && battleMenu.showCursor) {
                        battleMenu.handleKey(keyCode);
                    }
                    inputLocked = false;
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
                // Only key 6 resumes from the pause screen.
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
                    skillMenu.makeActive();
                    gameState = 12;
                    return;
                }
                if (row == ((ScrollText) null).visibleRows - 1) {
                    resultMenu = null;
                    System.gc();
                    skillMenu.makeActive();
                    gameState = 12;
                    return;
                }
                if (row == ((ScrollText) null).visibleRows - 2) {
                    ScriptEngine.showMessage(skillDescriptions[activeIndex], 0, false);
                    return;
                }
                if (getSkillParam(activeIndex, 1) == 1 && getSkillParam(activeIndex, 4) == 1) {
                    Actor target = (Actor) party.elementAt(row);
                    Actor caster = (Actor) party.elementAt(actorIndex);
                    // damageDealt is computeValue scaled to 96 to 104 percent, since nextInt() % 5
                    // is -4 to 4: a value of 100 gives 96 to 104.
                    damageDealt = computeValue(activeIndex, caster.kind) * (100 + UiAssets.random.nextInt() % 5) / 100;
                    int cost = skillManaCost(activeIndex);
                    if (curMana[caster.kind] < cost) {
                        ScriptEngine.showMessage("\u7075\u6c14\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u6b64\u6280\u80fd\uff01", 1000, false);
                        return;
                    }
                    // Both life values are raised by the same amount and each is capped at that
                    // actor's heroMaxHp entry.
                    curLife[target.kind] += damageDealt;
                    if (curLife[target.kind] > heroMaxHp[target.kind]) {
                        curLife[target.kind] = heroMaxHp[target.kind];
                    }
                    battleHp[target.kind] += damageDealt;
                    if (battleHp[target.kind] > heroMaxHp[target.kind]) {
                        battleHp[target.kind] = heroMaxHp[target.kind];
                    }
                    curMana[caster.kind] -= cost;
                    ScriptEngine.showMessage("\u6280\u80fd\u4f7f\u7528\u6210\u529f\uff01", 1000, false);
                    return;
                }
                if (getSkillParam(activeIndex, 1) == 1 && getSkillParam(activeIndex, 4) == 2) {
                    Actor caster = (Actor) party.elementAt(actorIndex);
                    damageDealt = computeValue(activeIndex, caster.kind) * (100 + UiAssets.random.nextInt() % 5) / 100;
                    int cost = skillManaCost(activeIndex);
                    if (curMana[caster.kind] < cost) {
                        ScriptEngine.showMessage("\u7075\u6c14\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u6b64\u6280\u80fd\uff01", 1000, false);
                        return;
                    }
                    int k;
                    Actor member;
                    for (k = 0; k < party.size(); k++) {
                        member = (Actor) party.elementAt(k);
                        curLife[member.kind] += damageDealt;
                        if (curLife[member.kind] > heroMaxHp[member.kind]) {
                            curLife[member.kind] = heroMaxHp[member.kind];
                        }
                        battleHp[member.kind] += damageDealt;
                        if (battleHp[member.kind] > heroMaxHp[member.kind]) {
                            battleHp[member.kind] = heroMaxHp[member.kind];
                        }
                    }
                    curMana[caster.kind] -= cost;
                    ScriptEngine.showMessage("\u6280\u80fd\u4f7f\u7528\u6210\u529f\uff01", 1000, false);
                    return;
                }
                break;

            case 23:
                skillMenu.handleKey(keyCode);
                Actor[] targets = monsters;
                if (keyCode != 7 && keyCode != -11) {
                    // A negative skill id marks an empty skill slot and is ignored.
                    if (isConfirmKey(keyCode) && skillIds[partyFighters[partyQueue[0]].kind][skillMenu.getSelectedIndex()] >= 0) {
                        skillMenu.visible = false;
                        battleMenu.visible = false;
                        activeIndex = skillIds[partyFighters[partyQueue[0]].kind][skillMenu.getSelectedIndex()];
                        // Too little mana shows a one-second message and restores both menus with
                        // no skill chosen.
                        if (curMana[partyFighters[partyQueue[0]].kind] < skillManaCost(activeIndex)) {
                            ScriptEngine.showMessage("\u7075\u6c14\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u6b64\u6280\u80fd\uff01", 1000, false);
                            skillMenu.showCursor = false;
                            skillMenu.visible = true;
                            battleMenu.visible = true;
                            gameState = 23;
                            activeIndex = -1;
                        } else {
                            inputLocked = true;
                            if (chosenTarget == -1) {
                                // Pick the first valid target for the chosen skill
                                tick = 1;
                                int targetIndex = 0;
                                while (tick != 0) {
                                    int castType;
                                    // Column 1 values 1 and 2 aim the skill at the party; value 2
                                    // takes slot 0 at once, dying or not.
                                    if ((castType = getSkillParam(activeIndex, 1)) == 1 || castType == 2) {
                                        System.out.println("m_nCurrentCastingSkillID = 1   =" + castType);
                                        targets = partyFighters;
                                        targetsParty = true;
                                        partyFighters[partyQueue[0]].showBanner = false;
                                    }
                                    if (castType == 2) {
                                        targetsAll = false;
                                        targets[targetIndex].showBanner = true;
                                        chosenTarget = targetIndex;
                                        tick = 0;
                                        continue;
                                    }
                                    // Other skills focus the first living target; a column 4 of 2
                                    // highlights the whole side.
                                    if (!targets[targetIndex].dying) {
                                        targetsAll = false;
                                        if (getSkillParam(activeIndex, 4) == 2) {
                                            targetsAll = true;
                                        }
                                        if (targetsAll) {
                                            for (int k = 0; k < targets.length; k++) {
                                                targets[k].showBanner = true;
                                            }
                                        } else {
                                            targets[targetIndex].showBanner = true;
                                        }
                                        chosenTarget = targetIndex;
                                        tick = 0;
                                        continue;
                                    }
                                    targetIndex++;
                                    if (targetIndex > targets.length - 1) {
                                        targetIndex = 0;
                                    }
                                }
                                // The confirm that chose the skill only sets the focus; a second
                                // confirm casts it.
                                skillMenu.showCursor = false;
                                skillMenu.makeActive();
                                inputLocked = false;
                                return;
                            }
                        }
                    }
                } else {
                    // With a target already chosen, back only drops the target and reshows the
                    // skill menu with the banner on the acting member; with none, it closes the
                    // skill menu and returns to state 15.
                    if (chosenTarget != -1) {
                        skillMenu.visible = true;
                        battleMenu.visible = true;
                        clearFocus(targetsParty);
                        skillMenu.showCursor = true;
                        skillMenu.makeActive();
                        targetsAll = false;
                        targetsParty = false;
                        gameState = 23;
                        activeIndex = -1;
                        for (tick = 0; tick < partyFighters.length; tick++) {
                            if (partyQueue[0] == tick) {
                                partyFighters[tick].showBanner = true;
                            } else {
                                partyFighters[tick].showBanner = false;
                            }
                        }
                    } else {
                        messagePanel = null;
                        battleMenu.visible = true;
                        skillMenu = null;
                        battleMenu.makeActive();
                        aniReset = true;
                        gameState = 15;
                    }
                    System.gc();
                }
                if (targetsParty) {
                    targets = partyFighters;
                }
                if (!targetsAll) {
                    System.out.println("\u5982\u679c\u4e0d\u662f\u7fa4\u653b\u6280\u80fd\uff0c\u9009\u62e9\u653b\u51fb\u7684\u4eba\u7269");
                    moveFocus(targets, keyCode);
                }
                if (chosenTarget != -1 && isConfirmKey(keyCode)) {
                    tickHeroBuffs(partyQueue[0]);
                    inputLocked = true;
                    // All banners go off before the cast animation starts; mana is taken after
                    // setupSkill has computed the effect.
                    for (tick = 0; tick < targets.length; tick++) {
                        targets[tick].showBanner = false;
                    }
                    aniReset = true;
                    gameState = 15;
                    changeState(30);
                    setupSkill(activeIndex, targetsParty);
                    curMana[partyFighters[partyQueue[0]].kind] -= skillManaCost(activeIndex);
                    skillMenu = null;
                    battleMenu = null;
                    System.gc();
                    // Reviving here passes fraction 3, which adds no life in reviveHero, so only
                    // the dying flag, the alive list and battleHp change.
                    if (getSkillParam(activeIndex, 1) == 2) {
                        reviveHero(chosenTarget, 3);
                    }
                    inputLocked = false;
                    return;
                }
                break;

            case 21:
                itemTargetMenu.handleKey(keyCode);
                if (keyCode == 7 || keyCode == -11) {
                    ((ScrollText) null).makeActive();
                    if (itemTargetMenu != null) {
                        itemTargetMenu = null;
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
                // The choice index goes into the script variable named choice before choiceScript
                // loads, and the map state resumes.
                choiceMenu.handleKey(keyCode);
                switch (keyCode) {

                    case 5:
                    case 6:
                    case Canvas.KEY_NUM5:
                        int selected = choiceMenu.getSelectedIndex();
                        choiceMenu = null;
                        gameState = 18;
                        ScriptEngine.setVar("choice", selected);
                        ScriptEngine.loadScript(mapPack, choiceScript);
                        break;

                }
                return;

            case 111:
                shopActionMenu.handleKey(keyCode);
                // Key 7 steps back one shop level: action menu to list (112), list to shop menu
                // (109), shop menu to the map (18).
                if (keyCode == 7) {
                    shopActionMenu = null;
                    shopListMenu.makeActive();
                    gameState = 112;
                    return;
                }
                break;

            case 112:
                shopListMenu.handleKey(keyCode);
                if (keyCode == 7) {
                    shopListMenu = null;
                    shopMenu.makeActive();
                    gameState = 109;
                    return;
                }
                break;

            case 109:
                shopMenu.handleKey(keyCode);
                if (keyCode == 7) {
                    shopMenu = null;
                    gameState = 18;
                    return;
                }
                break;

            default:
                break;
        }
        return;
    }

    /**
     * Map keys: directions set a held flag and walking until release, confirm runs the faced
     * tile's or the touched NPC's script, and key 7 opens the menu screen.
     */
    private void handleMapKey(int keyCode) {
        if (scriptedMoving) return;
        switch (keyCode) {
            case 1:
            case Canvas.KEY_NUM2:
                keyUpHeld = true;
                UiAssets.playerWalking = true;
                break;
            case 2:
            case Canvas.KEY_NUM8:
                keyDownHeld = true;
                UiAssets.playerWalking = true;
                break;
            case Canvas.KEY_NUM4:
            case 3:
                keyLeftHeld = true;
                UiAssets.playerWalking = true;
                break;
            case 4:
            case Canvas.KEY_NUM6:
                keyRightHeld = true;
                UiAssets.playerWalking = true;
                break;
            case Canvas.KEY_NUM5:
            case 5:
                // Confirm starts nothing while a script runs or loading is blocked.
                if (ScriptEngine.runState != 0 || loadBlocked) break;
                String scriptPath;
                if ((scriptPath = UiAssets.map.labelAt(facingTile)) != null) {
                    ScriptEngine.loadScript(mapPack, "/" + scriptPath);
                    ScriptEngine.runState = 1;
                }

                // A touched NPC's script runs only outside battle and while its hp is above 0;
                // with script variable s at 5 the NPC is also turned to the player's direction.
                if (UiAssets.scriptEngine.getNpc(touchedNpcId) != null && battleMenu == null) {
                    if (ScriptEngine.getVar("s") == 5) {
                        UiAssets.scriptEngine.getNpc(touchedNpcId).setDirectionKey(UiAssets.player.dirY);
                    }

                    if (UiAssets.scriptEngine.getNpc(touchedNpcId).hp > 0) {
                        if (UiAssets.scriptEngine.getNpc(touchedNpcId).label != null) {
                            ScriptEngine.loadScript(mapPack, UiAssets.scriptEngine.getNpc(touchedNpcId).label);
                        }

                        ScriptEngine.runState = 1;
                    }
                }
                break;
            case 6:
                break;
            case 7:
                menuScreen.setActive(true);
                // The menu screen returns to the map through previousState 18.
                previousState = 18;
                gameState = 7;
        }
    }

    /**
     * Left keys move the cursor up, wrapping from 0 to 6, and flash the left arrow; right keys
     * move it down and flash the right arrow; confirm opens the row's screen.
     */
    private void handleTitleKey(int keyCode) {
        if (keyCode != 3 && keyCode != Canvas.KEY_NUM4) {
            if (keyCode != 4 && keyCode != Canvas.KEY_NUM6) {
                if (isConfirmKey(keyCode)) {
                    switch (menuCursor) {
                        case 0:
                            // New game: state 16 shows the fade while beginLoad runs.
                            gameState = 16;
                            beginLoad(false, 0);
                            return;
                        case 1:
                            previousState = 110;

                            // All ten slot labels are refreshed before the slot menu is shown.
                            for (int slot = 0; slot < 10; slot++) {
                                loadSlot(slot);
                            }

                            if (previousState == 110) {
                                saveSlotMenu = new ScrollText(archiveNames, 0, 0, 5, 1, screenWidth - 40);
                            } else {
                                saveSlotMenu = new ScrollText(archiveNames, 0, 0, 5, 1, 150);
                            }

                            saveSlotMenu.showFrame = false;
                            saveSlotMenu.clipText = true;
                            saveSlotMenu.centerVertically();
                            saveSlotMenu.centerHorizontally();
                            ScrollText.activeMenu = saveSlotMenu;
                            gameState = 35;
                            return;
                        case 2:
                            gameState = 48;
                            return;
                        case 3:
                            previousState = 110;
                            volumeMenu = new ScrollText(volumeLabels, 0, 0, 1, 1, 110);
                            updateVolumeLabel();
                            volumeMenu.showFrame = false;
                            volumeMenu.centerVertically();
                            volumeMenu.centerHorizontally();
                            ScrollText.activeMenu = volumeMenu;
                            gameState = 33;
                            return;
                        case 4:
                        case 5:
                            // Rows 4 and 5 show intro texts 0 and 1.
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
            // The first confirm press shows the whole two-line page: linesRevealed is 2 when two
            // lines remain, otherwise 1. The second press moves on by two lines.
            if (!pageRevealed) {
                pageRevealed = true;
                if (speechLines.length - lineIndex >= 2) {
                    linesRevealed = 2;
                    return;
                }

                linesRevealed = 1;
                return;
            }

            pageRevealed = false;
            lineIndex += 2;
            linesRevealed = 0;
            charIndex = 0;
            // After the last page the dialogue hands control back to the script in state 18, and
            // the portrait image is released for memory.
            if (lineIndex >= speechLines.length) {
                previousState = 8;
                ScriptEngine.runState = 1;
                gameState = 18;
                portraitImage = null;
                System.gc();
            }
        }
    }

    /**
     * Battle version of handleDialogKey: after the last page it returns to state 15 and either
     * runs the pending monster skill or opens the battle menu for the acting member.
     */
    private void handleBattleDialogKey(int keyCode) {
        if (!isConfirmKey(keyCode)) {
            return;
        }
        if (pageRevealed) {
            pageRevealed = false;
            lineIndex += 2;
            linesRevealed = 0;
            charIndex = 0;
            if (lineIndex < speechLines.length) {
                return;
            }
            previousState = 9;
            ScriptEngine.runState = 1;
            gameState = 15;
            portraitImage = null;
            // aniReset makes the run loop call updateBattle again.
            aniReset = true;
            // A pending monster skill takes priority over showing the battle menu.
            if (monsterSkillPending) {
                changeState(31);
                return;
            }
            if (partyQueue[0] != -1) {
                createBattleMenu();
            }
            return;
        }
        pageRevealed = true;
        if (speechLines.length - lineIndex >= 2) {
            linesRevealed = 2;
            return;
        }
        linesRevealed = 1;
    }

    /**
     * Confirm keys fail the outer test, so this method ignores them; only 7 or -11 close the
     * screen.
     */
    private void handleVolumeKey(int keyCode) {
        if (keyCode != 6 && keyCode != 5 && keyCode != Canvas.KEY_NUM5) {
            if (keyCode != 3 && keyCode != Canvas.KEY_NUM4 && keyCode != 2 && keyCode != Canvas.KEY_NUM8) {
                if (keyCode == 4 || keyCode == Canvas.KEY_NUM6 || keyCode == 1 || keyCode == Canvas.KEY_NUM2) {
                    // Up or right adds 25; 100 becomes 125 and then wraps to 0.
                    if (musicSetting[0] <= 100) {
                        musicSetting[0] += 25;
                    }

                    if (musicSetting[0] > 100) {
                        musicSetting[0] = 0;
                    }
                }
            } else {
                // Down or left subtracts 25; 0 becomes -25 and wraps to 100.
                if (musicSetting[0] >= 0) {
                    musicSetting[0] -= 25;
                }

                if (musicSetting[0] < 0) {
                    musicSetting[0] = 100;
                }
            }

            // The track restarts at the new volume and the record is saved, but only while a
            // player exists.
            if (UiAssets.music != null) {
                UiAssets.music.rewind();
                UiAssets.music.play();
                saveMusicSettings();
            }

            updateVolumeLabel();
            volumeMenu.handleKey(keyCode);
            if (keyCode == 6 || keyCode == 7 || keyCode == -11 || keyCode == 5 || keyCode == Canvas.KEY_NUM5) {
                volumeMenu = null;
                System.gc();
                // previousState 110 marks the screen as opened from the main menu, so leaving it
                // returns there; otherwise it returns to state 14.
                if (previousState == 110) {
                    gameState = 110;
                } else {
                    ScrollText.activeMenu = null;
                    gameState = 14;
                }
            }
        }
    }

    /**
     * Mana cost is column 2 of the skill row.
     */
    private static int skillManaCost(int skillId) {
        return getSkillParam(skillId, 2);
    }

    /**
     * 根据表数据与等级计算数值：第3列超过 10000 时按攻击力的百分比计算，
     * 否则按第6列的增长率逐级累乘，再加上第7列的每级增量
     */
    private static int computeValue(int skillId, int kind) {
        // Column 3 above 10000 is a percent of attack: 10150 with attack 40 gives 40 * 150 / 100 =
        // 60.
        if (getSkillParam(skillId, 3) > 10000) {
            return attack[kind] * (getSkillParam(skillId, 3) - 10000) / 100;
        }
        // A growth column of 0 returns column 3 alone, without the per-level bonus of column 7.
        if (getSkillParam(skillId, 6) == 0) {
            return getSkillParam(skillId, 3);
        }
        // Growth compounds once per level from level 2: column 3 of 100 and growth 10 give 110 at
        // level 2 and 121 at level 3, plus column 7 times (level - 1).
        long grown = getSkillParam(skillId, 3) * (100 + getSkillParam(skillId, 6)) / 100;
        for (int step = 0; step < heroLevels[kind] - 2; step++) {
            grown = grown * (100 + getSkillParam(skillId, 6)) / 100L;
        }
        long base;
        // Level 1 uses column 3 as it stands.
        if (heroLevels[kind] - 1 == 0) {
            base = getSkillParam(skillId, 3);
        } else {
            base = grown;
        }
        return (int) (base + getSkillParam(skillId, 7) * (heroLevels[kind] - 1));
    }

    /**
     * 依次按各怪物的概率（表第18列）抽取，命中则返回其第17列的值
     *
     * @return 命中怪物的值，都未命中时为 -1
     */
    private static int pickDropItem() {
        // Monsters roll one after another in array order, so an earlier monster's hit stops the
        // rest from rolling.
        for (int index = 0; index < monsters.length; index++) {
            // roll is 0 to 99, so a column 18 value of 30 drops on 30 of 100 rolls.
            int roll = (UiAssets.random.nextInt() >>> 1) % 100;
            if (spriteTable[monsters[index].kind][18] > roll) {
                return spriteTable[monsters[index].kind][17];
            }
        }

        return -1;
    }

    /**
     * Closes the message panel: reactivates the skill or item target menu, resets the timer, lets
     * the script run and returns to previousState, restoring that screen's menu.
     */
    private void restorePanel() {
        if (skillMenu != null) {
            ScrollText.activeMenu = skillMenu;
            skillMenu.showCursor = true;
        } else if (itemTargetMenu != null) {
            ScrollText.activeMenu = itemTargetMenu;
        }

        messagePanel = null;
        messageTime = 0;
        if (fadeAfterMessage) {
            gameState = 16;
        }

        ScriptEngine.runState = 1;
        System.gc();
        // previousState holds the state to return to. Some codes also restore the menu that belongs
        // to that screen or drop panels that are no longer needed.
        if (previousState == 119) {
            gameState = 119;
            ScrollText.activeMenu = null;
        } else if (previousState == 111) {
            gameState = 111;
            ScrollText.activeMenu = shopActionMenu;
        } else if (previousState == 112) {
            if (shopMode == 0) {
                gameState = 112;
                ScrollText.activeMenu = shopListMenu;
            } else {
                shopListMenu = null;
                // In shop mode other than 0 the shop list menu is discarded and the item list
                // is rebuilt rather than reused.
                gameState = 109;
                buildItemList();
            }
        } else if (previousState == 34) {
            storyPanel = null;
            confirmMenu = null;
            gameState = 18;
        } else if (previousState == 120) {
            ScrollText.activeMenu = null;
            gameState = 120;
        } else if (previousState == 121) {
            ScrollText.activeMenu = null;
            gameState = 121;
        } else if (previousState == 19) {
            scorePanel = null;
            ScrollText.activeMenu = null;
            gameState = 19;
        } else {
            gameState = previousState;
        }
    }

    // 读取存档中的标题，其余数据只跳过
    public final void loadSlot(int slot) {

            try {
                if (RecordStorage.getRecordCount("weixiaobao_" + slot) <= 0) {
                    // An empty slot's label is its number prefix plus the empty-slot text.
                    archiveNames[slot] = numberLabels[slot] + "  没有存档";
                    return;
                }

                byte[] data = RecordStorage.readRecord("weixiaobao_" + slot, 1);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(byteStream);
                // Fields are skipped in saveGame's order; any change to the save layout must be
                // made here too.
                short intCount = in.readShort();

                for (int idx = 0; idx < intCount; idx++) {
                    in.readInt();
                }

                // Six shorts: the two map offsets and the player's map and screen positions.
                for (int idx = 0; idx < 6; idx++) {
                    in.readShort();
                }

                // Direction byte, then the quest count and its ids.
                in.readByte();
                byte count = in.readByte();

                for (int idx = 0; idx < count; idx++) {
                    in.readInt();
                }

                // Map and script names as a length byte and that many bytes each, then money.
                count = in.readByte();
                in.read(new byte[count]);
                count = in.readByte();
                in.read(new byte[count]);
                in.readInt();

                for (int idx = 0; idx < baseCounts.length; idx++) {
                    in.readInt();
                }

                // Four party members, each with a fixed-size block. Only the formation slot, exp
                // and level fields are kept; the rest are skipped.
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

                    // Only formation, experience and level are kept, in formationSlots, savedExp
                    // and savedLevels.
                    formationSlots[member] = in.readByte();
                    in.readByte();
                    savedExp[member] = in.readLong();
                    in.readLong();
                    in.readLong();
                    savedLevels[member] = in.readByte();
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

                // Offsets as ints, then goldTotal.
                in.readInt();
                in.readInt();
                in.readInt();

                for (int idx = 0; idx < flags.length; idx++) {
                    in.readBoolean();
                }

                savedMapTitle = in.readUTF();
                archiveNames[slot] = numberLabels[slot] + " " + savedMapTitle;
                // Fields up to gameFlags are read and discarded; the labels after them are not
                // read.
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
                // A failed read only logs, leaving the slot's label as it was.
                e.printStackTrace();
            }


    }

    public final void keyReleased(int keyCode) {
        Math.abs(keyCode);
        // Any release clears all four held flags, so releasing one of two held directions stops
        // both.
        keyRightHeld = false;
        keyLeftHeld = false;
        keyDownHeld = false;
        keyUpHeld = false;
        // The next blocked move works out its slide direction again.
        slideChecked = false;
        // Walking stops on release only in the map state, where the direction presses in
        // handleMapKey started it.
        if (gameState == 18) {
            UiAssets.playerWalking = false;
        }
    }

    /**
     * 获取集合中指定位置的元素
     *
     * @param index 元素位置(下标)
     * @return Actor
     */
    private static Actor partyMemberAt(int index) {
        return (Actor) party.elementAt(index);
    }

    /**
     * 以基础数量为准，扣除已装备的物品数量
     */
    public static void resetCounts() {
        // Example: a baseCounts[3] of 2 with one hero wearing item 3 gives a counts[3] of 1; ids
        // 45 and up are not reduced.
        int length = counts.length;

        int i;
        for (i = 0; i < length; i++) {
            counts[i] = baseCounts[i];
        }

        for (i = 0; i < 4; i++) {
            for (int slot = 0; slot < 5; slot++) {
                if (equipmentSlots[i][slot] >= 0 && equipmentSlots[i][slot] < 45) {
                    --counts[equipmentSlots[i][slot]];
                }
            }
        }
    }


    /**
     * Menu callback: eventType 0 is a selection, handled by which menu sent it; eventType 1 shows
     * item or quest information.
     */
    public final void onMenuEvent(Object source, int eventType, int choice) {
        switch (eventType) {
            case 0:
                // Shop menu: row 0 lists items to buy, row 1 items to sell.
                if (source == shopMenu) {
                    switch (choice) {
                        case 0:
                            shopMode = 0;
                            buildItemList();
                            break;
                        case 1:
                            shopMode = 1;
                            buildItemList();
                            break;
                    }
                    return;
                }

                if (source == shopListMenu) {
                    selectedShopItem = shopListMenu.getSelectedIndex();
                    String[] options;
                    if (shopMode == 0) {
                        // The action menu gets its own copy of the buy or sell labels.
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
                    shopActionMenu = new ScrollText(options, 0, 40, 3, 1, 78);
                    shopActionMenu.centerHorizontally();
                    gameState = 111;
                    return;
                }

                if (source == shopActionMenu) {
                    switch (choice) {
                        case 0:
                            shopActionMenu = null;
                            gameState = 112;
                            if (shopMode == 0) {
                                // A purchase needs enough money and fewer than 99 owned; either
                                // refusal keeps the money and the list.
                                if (money - listItemPrice[selectedShopItem] < 0) {
                                    ScriptEngine.showMessage("\u771f\u9057\u61be\uff0c\u94b1\u4e0d\u591f\uff01", 0, false);
                                    return;
                                }
                                if (baseCounts[availableItemIds[selectedShopItem]] >= 99) {
                                    ScriptEngine.showMessage("\u6570\u91cf\u5df2\u6ee1\uff01", 0, false);
                                    return;
                                }
                                // The purchase goes through the script engine's addItem.
                                money -= listItemPrice[selectedShopItem];
                                ScriptEngine.setVar("money", money);
                                UiAssets.scriptEngine.addItem(availableItemIds[selectedShopItem], false);
                                ScriptEngine.showMessage("\u8d2d\u4e70\u6210\u529f\uff01", 0, false);
                            } else {
                                // Selling credits the list price, which buildItemList set to half
                                // of column 5 in sell mode.
                                money += listItemPrice[selectedShopItem];
                                ScriptEngine.setVar("money", money);
                                // A sale removes one owned copy.
                                baseCounts[availableItemIds[selectedShopItem]]--;
                                ScriptEngine.showMessage("\u5356\u51fa\u6210\u529f\uff01", 0, false);
                            }
                            return;
                        case 1:
                            ScriptEngine.showMessage(armDescriptions[availableItemIds[selectedShopItem]], 0, false);
                            return;
                        case 2:
                            shopActionMenu = null;
                            shopListMenu.makeActive();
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

                    if (gameState == 23 && chosenTarget < 0) {
                        skillMenu.makeActive();
                        return;
                    }

                    if (gameState == 21) {
                        itemTargetMenu.makeActive();
                        return;
                    }

                    if (gameState == 22) {
                        ((ScrollText) null).makeActive();
                        return;
                    }

                    if (gameState == 15 && battleMenu != null && chosenTarget < 0) {
                        battleMenu.makeActive();
                        return;
                    }
                    return;
                }

                if (source == saveSlotMenu) {
                    // An empty slot is ignored; a saved one loads behind the fade state 16.
                    if (hasSave(choice)) {
                        gameState = 16;
                        saveSlotMenu = null;
                        confirmMenu = null;
                        beginLoad(true, choice);
                    }
                    return;
                }

                if (source == battleMenu) {
                    switch (choice) {
                        case 0:
                            // Attack hides the menu and focuses the first living monster.
                            battleMenu.visible = false;
                            waitForSelection();
                            return;
                        case 1:
                            openSkillMenu(partyQueue[0], 1);
                            return;
                        case 2:
                            // Defend marks the acting member in defenderIndex. computeDamage then
                            // raises its defense by a quarter for one hit.
                            defenderIndex = partyQueue[0];
                            tickHeroBuffs(defenderIndex);
                            removeFirstActor();
                            releasePanels();
                            aniReset = true;
                            // After the acting member is removed, ailment 1 on its state
                            // triggers changeState(38) before the turn moves on.
                            if (partyQueue != null && partyStates != null && partyStates[partyQueue[0]].ailment == 1) {
                                changeState(38);
                            }
                            advanceTurn();
                            return;
                        case 3:
                            // Items: loads a digit image if needed and opens the menu screen's
                            // inventory.
                            if (numberImages[0] == null) {
                                numberImages[0] = loadImage("/num1_1.png");
                            }
                            GameMenuScreen.screenState = 3;
                            GameMenuScreen.inventoryCursor = 0;
                            menuScreen.setActive(true);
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
                                tickHeroBuffs(partyQueue[0]);
                                removeFirstActor();
                                releasePanels();
                                ScriptEngine.runState = 1;
                                gameState = 15;
                            }
                            // After a successful flee endBattle has set the queues to null, so
                            // this check and advanceTurn do nothing.
                            if (partyQueue != null && partyStates != null && partyStates[partyQueue[0]].ailment == 1) {
                                changeState(38);
                            }
                            advanceTurn();
                            return;
                        default:
                            return;
                    }
                }

                if (source == null) {
                    if (ownedItemIds[((ScrollText) null).getSelectedIndex()] < 0
                            || baseCounts[ownedItemIds[((ScrollText) null).getSelectedIndex()]] <= 0) {
                        return;
                    }
                    if (getItemField(ownedItemIds[((ScrollText) null).getSelectedIndex()], 1) <= 4) {
                        ScriptEngine.showMessage("\u6b66\u5668\u88c5\u5907\u65e0\u6cd5\u5728\u6b64\u4f7f\u7528\uff01", 0, false);
                        return;
                    }
                    if (getItemField(ownedItemIds[((ScrollText) null).getSelectedIndex()], 1) == 25) {
                        ScriptEngine.showMessage("\u4efb\u52a1\u7269\u54c1\u65e0\u6cd5\u4f7f\u7528\uff01", 0, false);
                        return;
                    }
                    memberNames = new String[party.size()];
                    for (int i = 0; i < party.size(); i++) {
                        Actor member = (Actor) party.elementAt(i);
                        memberNames[i] = member.tag;
                    }
                    itemTargetMenu = new ScrollText(memberNames, 0, 0, party.size(), 1, 63);
                    itemTargetMenu.itemHeight = 20;
                    itemTargetMenu.itemWidth = 63;
                    itemTargetMenu.x = menuX + 30;
                    itemTargetMenu.y = menuY + 50;
                    itemTargetMenu.centerVertically();
                    itemTargetMenu.centerHorizontally();
                    itemTargetMenu.reset();
                    itemTargetMenu.makeActive();
                    gameState = 21;
                    return;
                }

                if (source == itemTargetMenu) {
                    byte itemId = ownedItemIds[((ScrollText) null).getSelectedIndex()];
                    int heroIdx = itemTargetMenu.getSelectedIndex();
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
                            // Any successful item also resets a target whose ailment is 1, the
                            // same state cureBurn clears.
                            if (partyStates != null && partyStates[heroIdx] != null && partyStates[heroIdx].ailment == 1) {
                                partyStates[heroIdx].ailment = 0;
                            }
                            if (--baseCounts[itemId] <= 0) {
                                baseCounts[itemId] = 0;
                                ownedItemIds[((ScrollText) null).getSelectedIndex()] = -1;
                                ((byte[]) null)[((ScrollText) null).getSelectedIndex()] = -1;
                                messageBox = null;
                                showMessage("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 0);
                            } else {
                                showMessage(armNames[ownedItemIds[((ScrollText) null).getSelectedIndex()]]
                                        + "\u00d7" + counts[ownedItemIds[((ScrollText) null).getSelectedIndex()]]
                                        + "\n" + armDescriptions[ownedItemIds[((ScrollText) null).getSelectedIndex()]], 0);
                            }
                        }
                    }

                    if (useSuccess) {
                        // When sceneMode is -1, using an item spends the acting member's turn.
                        // Otherwise control returns to the previous menu.
                        if (sceneMode == -1) {
                            tickHeroBuffs(partyQueue[0]);
                            removeFirstActor();
                            releasePanels();
                            aniReset = true;
                            gameState = 15;
                            if (partyQueue != null && partyStates != null && partyStates[partyQueue[0]].ailment == 1) {
                                changeState(38);
                            }
                            advanceTurn();
                        } else {
                            if (itemTargetMenu != null) {
                                itemTargetMenu = null;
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
                            showMessage(TextStyle.dialogueTexts[questIds[0]], 1);
                            return;
                        default:
                            return;
                    }
                }

                if (source == null) {
                    if (ownedItemIds[((ScrollText) null).getSelectedIndex()] >= 0) {
                        showMessage(armNames[ownedItemIds[((ScrollText) null).getSelectedIndex()]]
                                + "\u00d7" + counts[ownedItemIds[((ScrollText) null).getSelectedIndex()]]
                                + "\n" + armDescriptions[ownedItemIds[((ScrollText) null).getSelectedIndex()]], 0);
                        return;
                    }
                    messageBox = null;
                    showMessage("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 0);
                    return;
                }
                return;
        }
    }

    /**
     * Uses the item under the inventory cursor on the member chosen in the choice dialog; with
     * sceneMode -1 a success ends the acting member's turn.
     */
    public final void useItem() {
        byte itemId = GameMenuScreen.inventory[GameMenuScreen.inventoryCursor];
        byte heroIdx = UiAssets.choiceDialog.selectedIndex;
        party.elementAt(heroIdx);
        useSuccess = true;
        // Types 5 to 19 dispatch below: 8 to 10 map to boosts 1 to 3, 11 to 15 to permanent boosts
        // 1 to 5, and 16 and 17 to revive fractions 1 and 2.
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
                if (partyStates != null && partyStates[heroIdx] != null && partyStates[heroIdx].ailment == 1) {
                    partyStates[heroIdx].ailment = 0;
                }
                // The last copy leaves the inventory list, which the menu then reloads.
                if (--baseCounts[itemId] <= 0) {
                    baseCounts[itemId] = 0;
                    ownedItemIds[GameMenuScreen.inventoryCursor] = -1;
                }
                menuScreen.loadInventory();
            }
        }

        // A refused item, or any use outside sceneMode -1, keeps the menu open.
        if (!useSuccess || sceneMode != -1) {
            return;
        }

        gameState = 15;
        // The battle menu becomes the active menu again before the turn moves on.
        ScrollText.activeMenu = battleMenu;
        menuScreen.setActive(false);
        GameMenuScreen.screenState = 0;
        // The item ends the acting member's turn like any other battle action.
        tickHeroBuffs(partyQueue[0]);
        removeFirstActor();
        releasePanels();
        aniReset = true;
        gameState = 15;
        if (partyQueue != null && partyStates != null && partyStates[partyQueue[0]].ailment == 1) {
            changeState(38);
        }
        advanceTurn();
    }

    private void showItemInfo() {
        int listId = ((ScrollText) null).getSelectedIndex();
        int heroKind = partyMemberAt(actorIndex).kind;
        byte itemIndex = ((byte[]) null)[listId];
        short reqLevel = itemTable[itemIndex][6];
        String canEquip;
        if (heroLevels[heroKind] >= reqLevel) {
            canEquip = "已经可以装备";
        } else {
            canEquip = "暂时无法装备";
        }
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
        // Column 6 is the level needed; a lower level refuses with a message.
        if (heroLevels[heroKind] < reqLv) {
            ScriptEngine.showMessage("等级不足无法装备", 0, false);
            return;
        }
        applyItemEffect(heroKind, oldItem, -1);
        equipmentSlots[heroKind][equipSlot] = ((byte[]) null)[listId];
        applyItemEffect(heroKind, equipmentSlots[heroKind][equipSlot], 1);
        int cachedHeroKind = partyMemberAt(this.actorIndex).kind;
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
        if (menuScreen.isActive()) {
            menuScreen.handleKey(key);
            return;
        }
    }

    private void applyHpRestore(int heroIdx, int itemRow) {
        Actor actor;
        // A dying member can only take HP items when skill column 1 at activeIndex is 2. MP
        // items have no such exception.
        if ((actor = (Actor) party.elementAt(heroIdx)).dying && getSkillParam(activeIndex, 1) != 2) {
            useSuccess = false;
            ScriptEngine.showMessage("\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000, false);
            return;
        }
        int idx = actor.kind;
        // Both life fields are raised by column 7 and each is capped at heroMaxHp, which serves
        // as the life maximum here.
        curLife[idx] += itemTable[itemRow][7];
        if (curLife[idx] > heroMaxHp[idx]) {
            curLife[idx] = heroMaxHp[idx];
        }
        battleHp[idx] += itemTable[itemRow][7];
        if (battleHp[idx] > heroMaxHp[idx]) {
            battleHp[idx] = heroMaxHp[idx];
        }
    }

    private static void applyMpRestore(int heroIdx, int itemRow) {
        Actor actor;
        if ((actor = (Actor) party.elementAt(heroIdx)).dying) {
            useSuccess = false;
            ScriptEngine.showMessage("\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000, false);
            return;
        }
        int idx = actor.kind;
        curMana[idx] += itemTable[itemRow][8];
        if (curMana[idx] > heroMaxMp[idx]) {
            curMana[idx] = heroMaxMp[idx];
        }
    }

    private void applyStatBoost(int heroIdx, int itemRow, int statType) {
        Actor actor = (Actor) party.elementAt(heroIdx);
        // Refused when sceneMode is 0, or when the target is dying.
        if (sceneMode == 0 || actor.dying) {
            useSuccess = false;
            ScriptEngine.showMessage("\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000, false);
            return;
        }
        int idx = actor.kind;
        if (statType == 1) {
            attackBuff[idx] = itemTable[itemRow][2];
            if (heroIdx == partyQueue[0]) {
                // The target gets one extra when it is the member acting now (partyQueue[0]).
                // tickHeroBuffs runs on that index right after an item is used in this state.
                attackBuff[idx]++;
            }
            attack[idx] = baseAttack[idx];
            attack[idx] += attack[idx] * itemTable[itemRow][9] / 100;
        }
        if (statType == 2) {
            defenseBuff[idx] = itemTable[itemRow][2];
            currentDefense[idx] = baseDefense[idx];
            currentDefense[idx] += currentDefense[idx] * itemTable[itemRow][10] / 100;
        }
        if (statType == 3) {
            speedBuff[idx] = itemTable[itemRow][2];
            currentSpeed[idx] = baseSpeed[idx];
            currentSpeed[idx] += itemTable[itemRow][11];
        }
    }

    private static void applyPermanentBoost(int heroIdx, int itemRow, int statType) {
        // Permanent boosts are refused when sceneMode is -1, the same state in which item use ends
        // the turn. Stat boosts, by contrast, are refused when sceneMode is 0.
        if (sceneMode == -1) {
            useSuccess = false;
            ScriptEngine.showMessage("\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000, false);
            return;
        }
        int idx = ((Actor) party.elementAt(heroIdx)).kind;
        if (statType == 1) {
            heroMaxHp[idx] += itemTable[itemRow][7];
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
        if (((Actor) party.elementAt(heroIdx)).dying) {
            int idx = ((Actor) party.elementAt(heroIdx)).kind;
            ((Actor) party.elementAt(heroIdx)).dying = false;
            if (sceneMode == -1) {
                // rebuild the list of living members: count first, then their indices
                partyAliveList[0]++;
                int start = 0;
                for (int i = 1; i < partyAliveList[0] + 1; i++) {
                    for (int j = start; j < party.size(); j++) {
                        if (!((Actor) party.elementAt(j)).dying) {
                            partyAliveList[i] = j;
                            start = j + 1;
                            break;
                        }
                    }
                }
            }
            if (lifeFraction == 1) {
                curLife[idx] += heroMaxHp[idx] * 3 / 20;
            } else if (lifeFraction == 2) {
                curLife[idx] = heroMaxHp[idx];
            }
            battleHp[idx] = curLife[idx];
        } else {
            useSuccess = false;
            if (activeIndex == -1) {
                ScriptEngine.showMessage("\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000, false);
            }
        }
    }

    private void cureBurn(int heroIdx) {
        if (partyStates != null && partyStates[heroIdx] != null) {
            // This only clears ailment 1. cureFreeze clears 2. Any other state, or a missing
            // state array, refuses the item.
            if (partyStates[heroIdx].ailment == 1) {
                partyStates[heroIdx].ailment = 0;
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
        if (partyStates != null && partyStates[heroIdx] != null) {
            if (partyStates[heroIdx].ailment == 2) {
                partyStates[heroIdx].ailment = 0;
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
            heroDefense = currentDefense[partyFighters[hitMemberIndex].kind] * (95 + UiAssets.random.nextInt() % 6)
                    / 100;
            if (hitMemberIndex == defenderIndex) {
                // The member stored in defenderIndex by the defend choice gets a quarter more of
                // this reduction, for example 40 becomes 50. defenderIndex is cleared below, so it
                // lasts for one incoming hit only.
                heroDefense += heroDefense / 4;
            }
            if (monsterCasting) {
                if (monsterHealing) {
                    damageBase = monsterHealAmount;
                } else {
                    // "% 11" on a possibly negative int spreads this over monsterSkillDamage-10 to
                    // monsterSkillDamage+10, so it can come out zero or negative and fall to the
                    // floor below.
                    damageBase = monsterSkillDamage + UiAssets.random.nextInt() % 11;
                }
            } else {
                enemyAttack = monsters[monsterQueue[0]].attack
                        * (100 + UiAssets.random.nextInt() % 10) / 100;
                damageBase = enemyAttack - heroDefense;
            }
            // never less than a small random amount
            if (damageBase <= 0) {
                damageBase = (UiAssets.random.nextInt() >>> 1) % 10 + 1;
            }
            // This runs after every mode-1 hit, whether or not the defender was the one hit.
            defenderIndex = -1;
        } else {
            if (partyCasting) {
                damageDealt = computeValue(activeIndex,
                        partyFighters[partyQueue[0]].kind)
                        * (100 + UiAssets.random.nextInt() % 5) / 100;
            } else {
                heroAttack = attack[partyFighters[partyQueue[0]].kind]
                        * (100 + UiAssets.random.nextInt() % 10) / 100;
                enemyDefense = monsters[chosenTarget].defense
                        * (95 + UiAssets.random.nextInt() % 6) / 100;
                damageDealt = heroAttack - enemyDefense;
                if (damageDealt <= 0) {
                    damageDealt = (UiAssets.random.nextInt() >>> 1) % 10 + 1;
                }
            }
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
            damageDealt = computeValue(skillIndex, partyFighters[partyQueue[0]].kind)
                    * (100 + UiAssets.random.nextInt() % 5) / 100;
            // Skills whose column 1 is 2 instead deal a flat 15 percent of the chosen target's
            // heroMaxHp, so 200 gives 30.
            if (getSkillParam(skillIndex, 1) == 2) {
                damageDealt = heroMaxHp[chosenTarget] * 3 / 20;
            }
        } else {
            // The other path aims at side 1 while a monster is casting, and at side 0 otherwise.
            if (monsterCasting) {
                targetSide = 1;
            }
            computeDamage(targetSide);
        }
        skillAnim = new SpriteAnimation("/", skillSpritePaths[activeIndex]);
        skillAnimFrame = 0;
        castThreshold = getSkillParam(activeIndex, 11);
    }

    /**
     * Only party members are moved. A registered one goes to its own slot unless it is dying, and
     * an unregistered one goes to slot 1.
     */
    private void processFighter(Actor actor) {
        if (actor.inParty) {
            if (party.contains(actor)) {
                if (!actor.dying) {
                    placeFighter(actor, party.indexOf(actor));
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
        for (int i = 0; i < monsters.length; i++) {
            monsters[i].showBanner = false;
        }
    }

    private static Actor findActorById(int id) {
        for (int i = 0; i < ScriptEngine.npcs.size(); i++) {
            if (((Actor) ScriptEngine.npcs.elementAt(i)).kind == id) {
                return (Actor) ScriptEngine.npcs.elementAt(i);
            }
        }
        return null;
    }

    /**
     * nameCount must not exceed choiceLabels.length. State 106 is set once the list is visible.
     */
    public final void showNameMenu() {
        String[] names = new String[nameCount];
        for (int i = 0; i < nameCount; i++) {
            names[i] = choiceLabels[i];
        }
        choiceMenu = new ScrollText(names, 0, 100, nameCount, 1, 100);
        choiceMenu.makeActive();
        choiceMenu.visible = true;
        gameState = 106;
    }

    /**
     * An index of -1 is treated as the first member. Counters are keyed by the member's kind. When
     * one reaches 0 the stat returns to the base saved at battle start, so a count of 1 ends on
     * this call.
     */
    private void tickHeroBuffs(int index) {
        if (index == -1) {
            index = 0;
        }
        int kind = ((Actor) party.elementAt(index)).kind;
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
        if (speedBuff[kind] > 0) {
            speedBuff[kind]--;
            if (speedBuff[kind] == 0) {
                currentSpeed[kind] = baseSpeed[kind];
            }
        }
    }

    /**
     * Same countdown for monsters, restoring the values saved in monsterStates. battleSpeed is
     * what the turn queue reads as speed.
     */
    private void tickStatus(int index) {
        if (monsterStates[index].attackBoostTurns > 0) {
            monsterStates[index].attackBoostTurns--;
            if (monsterStates[index].attackBoostTurns == 0) {
                monsters[index].attack = monsterStates[index].baseAttack;
            }
        }
        if (monsterStates[index].defenseBoostTurns > 0) {
            monsterStates[index].defenseBoostTurns--;
            if (monsterStates[index].defenseBoostTurns == 0) {
                monsters[index].defense = monsterStates[index].baseDefense;
            }
        }
        if (monsterStates[index].speedBoostTurns > 0) {
            monsterStates[index].speedBoostTurns--;
            if (monsterStates[index].speedBoostTurns == 0) {
                monsters[index].battleSpeed = monsterStates[index].baseSpeed;
            }
        }
    }

    private static void drawImage(Graphics graphics, Image image, int x, int y) {
        if (image != null) {
            graphics.drawImage(image, x, y, ImageLoader.anchor);
        }
    }

    public final void changeState(int state) {
        aniState = state;
        aniTimer = 0;
        aniReset = true;
        switch (state) {
            case 25:
                attackQueued = false;
                partyAttacking = true;
                computeDamage(0);
                attackPart = 1;
                return;
            case 26:
                monstersHit = false;
                partyAttacking = false;
                multiTarget = false;
                clearMonsterHighlights();
                for (int i = 0; i < partyFighters.length; i++) {
                    partyFighters[i].showBanner = false;
                }
                gameState = 15;
                monsterAttacking = true;
                // Picks a random living entry. The remainder is made non-negative and stays below
                // the count in partyAliveList[0], and the +1 skips the count slot, so a count of 3
                // gives slots 1 to 3. partyAliveList[0] must not be zero, or the modulo throws
                // ArithmeticException.
                hitMemberIndex = partyAliveList[Math.abs(UiAssets.random.nextInt() % partyAliveList[0]) + 1];
                computeDamage(1);
                attackPart = 1;
                return;
            case 27:
                partyHit = true;
                return;
            case 28:
                monstersHit = true;
                return;
            case 30:
                actionDone = true;
                partyCasting = true;
                return;
            case 31:
                actionDone = true;
                activeIndex = monsterSkillId;
                multiTarget = false;
                if (getSkillParam(activeIndex, 4) == 2) {
                    multiTarget = true;
                }
                monsterCasting = true;
                clearMonsterHighlights();
                gameState = 15;
                for (int i = 0; i < partyFighters.length; i++) {
                    partyFighters[i].showBanner = false;
                }
                hitMemberIndex = partyAliveList[Math.abs(UiAssets.random.nextInt() % partyAliveList[0]) + 1];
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
                    for (int i = 0; i < 1; i++) {
                        keyBuffer[0] = keys[0];
                    }
                    return;
                }
            case 38:
                partyHit = true;
                hitMemberIndex = partyQueue[0];
                // nextInt() % 6 ranges from -5 to 5, so the damage stays within 5 of the status
                // damage. Any result of 0 or less becomes 1.
                damageBase = partyStates[partyQueue[0]].poisonDamage + UiAssets.random.nextInt() % 6;
                if (damageBase <= 0) {
                    damageBase = 1;
                    return;
                }
                break;
            case 39:
                monstersHit = true;
                chosenTarget = monsterQueue[0];
                damageDealt = monsterStates[monsterQueue[0]].poisonDamage;
                break;
            default:
                break;
        }
    }

    private void sortTurnQueue() {
        if (partyFighters != null && monsters != null) {
            int partyTotal = partyFighters.length;
            int monsterTotal = monsters.length;
            int total = partyTotal + monsterTotal;
            turnQueue[0] = new int[total];
            turnQueue[1] = new int[total];
            int slot = 0;

            for (int i = 0; i < partyTotal; ++i) {
                turnQueue[0][slot] = i;
                // Party speed comes from currentSpeed by kind. Monster speed comes from
                // battleSpeed, which tickStatus restores from baseSpeed when a speed status ends.
                turnQueue[1][slot++] = currentSpeed[partyFighters[i].kind];
            }

            for (int i = 0; i < monsterTotal; ++i) {
                turnQueue[0][slot] = i + 3;
                turnQueue[1][slot++] = monsters[i].battleSpeed;
            }

            // order by speed, fastest first
            for (int i = 0; i < total - 1; ++i) {
                for (int j = i + 1; j < total; ++j) {
                    if (turnQueue[1][i] < turnQueue[1][j]) {
                        int tmp = turnQueue[1][i];
                        turnQueue[1][i] = turnQueue[1][j];
                        turnQueue[1][j] = tmp;
                        tmp = turnQueue[0][i];
                        turnQueue[0][i] = turnQueue[0][j];
                        turnQueue[0][j] = tmp;
                    }
                }
            }

            // roundCount counts how many times the queue has been built. It is tested before the
            // increment, so the first build sees its starting value. Action 32 fires when roundCount
            // equals a positive winAtRound and partyAliveList still counts someone living.
            if (winAtRound > 0 && roundCount == winAtRound && partyAliveList[0] > 0) {
                applyAction(32);
            }

            // The same count runs the script named by roundScript on the build where roundCount
            // equals roundScriptAt.
            if (roundCount == roundScriptAt) {
                System.out.println("FAS = " + roundScript);
                ScriptEngine.loadScript(mapPack, roundScript);
            }

            ++roundCount;
        }
    }

    private void advanceTurn() {
        if (partyFighters != null && monsters != null) {
            // Skips fighters that are dying or whose state has ailment 2 or 3. Rotating also
            // counts those states down, so a stalled fighter returns once its counter drops below
            // zero. At least one fighter must be able to act, or this keeps rotating.
            do {
                rotateQueue();
            } while (currentFighter != null
                    && (currentFighter.dying || currentFighterState.ailment == 2
                    || currentFighterState.ailment == 3));

            // Values 0 to 2 index partyFighters, so this check and the offset of 3 assume
            // partyFighters has at most three entries.
            if (turnQueue[0][0] <= 2) {
                partyQueue[0] = turnQueue[0][0];
                monsterLastIndex = -1;
                partyLastIndex = 0;
                return;
            }
            // Values above 2 name a monster. Subtracting the offset of 3 gives its position in
            // monsters, which is kept in monsterQueue[0].
            monsterQueue[0] = turnQueue[0][0] - 3;
            monsterLastIndex = 0;
            partyLastIndex = -1;
        }
    }

    private void rotateQueue() {
        int firstFighter = turnQueue[0][0];
        int firstSpeed = turnQueue[1][0];
        for (int k = 0; k < turnQueue[0].length - 1; k++) {
            turnQueue[0][k] = turnQueue[0][k + 1];
            turnQueue[1][k] = turnQueue[1][k + 1];
        }

        turnQueue[0][turnQueue[0].length - 1] = firstFighter;
        turnQueue[1][turnQueue[1].length - 1] = firstSpeed;
        turnsThisRound++;
        if (turnsThisRound == turnQueue[0].length) {
            turnsThisRound = 0;
            sortTurnQueue();
        }

        // Ailment 2 counts down paralysisTurns and ailment 3 counts down sleepTurns. When the count
        // goes below zero the ailment falls back to 0, so a count of 2 skips two arrivals and the
        // fighter acts on the third.
        if (turnQueue[0][0] <= 2) {
            currentFighter = partyFighters[turnQueue[0][0]];
            currentFighterState = partyStates[turnQueue[0][0]];
            if (partyStates[turnQueue[0][0]].ailment == 2) {
                partyStates[turnQueue[0][0]].paralysisTurns--;
                if (partyStates[turnQueue[0][0]].paralysisTurns < 0) {
                    partyStates[turnQueue[0][0]].ailment = 0;
                }
            }

            if (partyStates[turnQueue[0][0]].ailment == 3) {
                partyStates[turnQueue[0][0]].sleepTurns--;
                if (partyStates[turnQueue[0][0]].sleepTurns < 0) {
                    partyStates[turnQueue[0][0]].ailment = 0;
                    return;
                }
            }
        } else {
            currentFighter = monsters[turnQueue[0][0] - 3];
            currentFighterState = monsterStates[turnQueue[0][0] - 3];
            if (monsterStates[turnQueue[0][0] - 3].ailment == 2) {
                monsterStates[turnQueue[0][0] - 3].paralysisTurns--;
                if (monsterStates[turnQueue[0][0] - 3].paralysisTurns < 0) {
                    monsterStates[turnQueue[0][0] - 3].ailment = 0;
                }
            }

            if (monsterStates[turnQueue[0][0] - 3].ailment == 3) {
                monsterStates[turnQueue[0][0] - 3].sleepTurns--;
                if (monsterStates[turnQueue[0][0] - 3].sleepTurns < 0) {
                    monsterStates[turnQueue[0][0] - 3].ailment = 0;
                }
            }
        }
    }

    private void updateBattle() {
        // Monster-side choices run only on the monsters' turn, and only while no attack, hurt,
        // skill or status animation is playing.
        if (monsterLastIndex >= 0 && partyLastIndex == -1 && aniState != 28 && aniState != 25 && aniState != 30
                && aniState != 31 && aniState != 26 && aniState != 27 && aniState != 38 && aniState != 39) {
            if (chosenTarget != -1) {
                clearFocus(targetsParty);
            }

            int roll = (UiAssets.random.nextInt() >>> 1) % 100;
            monsterHealing = false;
            boolean anyWeak = false;

            // A living monster counts as weak when hp falls below a third of maxHp, which
            // holds its starting value. With maxHp 90, anything under 30 is weak.
            for (int j = 0; j < monsters.length; j++) {
                if (!monsters[j].dying && monsters[j].hp < monsters[j].maxHp / 3) {
                    anyWeak = true;
                }
            }

            // Mode 1 looks only at the acting monster and mode 2 at any monster. Both need
            // monsterHealAmount above zero and stop once monsterHeals reaches monsterHealLimit.
            if (monsterHealMode == 1 && monsters[monsterQueue[0]].hp < monsters[monsterQueue[0]].maxHp / 3
                    && monsterHealAmount > 0 && monsterHeals < monsterHealLimit) {
                ++monsterHeals;
                monsterHealing = true;
                // At battleScriptStage 0 or 1 the monsterSpecialScript script plays once and the
                // stage moves to 2, so it does not run again. The turn ends here without an action.
                if ((battleScriptStage == 0 || battleScriptStage == 1) && monsterSpecialScript != null
                        && !monsterSpecialScript.equals("")) {
                    battleScriptStage = 2;
                    monsterSkillPending = true;
                    ScriptEngine.loadScript(mapPack, monsterSpecialScript);
                    return;
                }
                changeState(31);
            } else if (monsterHealMode == 2 && anyWeak && monsterHealAmount > 0 && monsterHeals < monsterHealLimit) {
                ++monsterHeals;
                monsterHealing = true;
                changeState(31);
            } else {
                // Only monster 0 may use the skill at monsterSkillId, with a chance of
                // monsterSkillChance percent. A monsterSkillChance of 30 succeeds on rolls 0 to 29.
                if (monsterQueue[0] == 0 && monsterSkillId >= 0 && roll < monsterSkillChance) {
                    if ((battleScriptStage == 0 || battleScriptStage == 1) && monsterSpecialScript != null
                            && !monsterSpecialScript.equals("")) {
                        battleScriptStage = 2;
                        monsterSkillPending = true;
                        ScriptEngine.loadScript(mapPack, monsterSpecialScript);
                        return;
                    }
                    changeState(31);
                } else {
                    changeState(26);
                }
                tickStatus(monsterQueue[0]);
            }
        }

        // partyQueue[0] at 0 or above marks the party's turn. At battleScriptStage 0 with no
        // loaded battle, the battleStartScript script plays once instead of the menu opening.
        if (partyQueue != null && partyQueue[0] >= 0
                && aniState != 28 && aniState != 25 && aniState != 30 && aniState != 31 && aniState != 26
                && aniState != 27 && aniState != 38 && aniState != 39 && aniState != 37 && aniState != 40) {
            partyFighters[partyQueue[0]].showBanner = true;
            if (!battleLoaded && battleScriptStage == 0 && !battleStartScript.equals("")) {
                battleScriptStage = 1;
                ScriptEngine.loadScript(mapPack, battleStartScript);
            } else if (battleMenu == null) {
                createBattleMenu();
            }
        }

        ++aniTimer;
        // The timer is held still while either side casts a skill until burstDone is set.
        if ((partyCasting || monsterCasting) && !burstDone) {
            --aniTimer;
        }

        System.out.println("aniState 3710\u884c:" + aniState);
        switch (aniState) {
            case 24:
                if (aniTimer == 9 && battlefieldImage == null
                        && (battlefieldId == 2 || battlefieldId == 4)) {
                    battlefieldImage = loadImage("/battlefield" + battlefieldId + ".png");
                }

                if (aniTimer == 10) {
                    for (int k = 0; k < party.size(); ++k) {
                        Actor member = (Actor) party.elementAt(k);
                        processFighter(member);
                        member.animation = null;
                    }

                    if (bannerImage == null) {
                        bannerImage = loadImage("/fa.png");
                    }

                    if (fightMenuImage == null) {
                        fightMenuImage = loadImage("/menu/fightmenu.png");
                    }

                    if (fightCursorImage == null) {
                        fightCursorImage = loadImage("/menu/fighticon.png");
                    }

                    if (fightTextImage == null) {
                        fightTextImage = loadImage("/menu/fighttext.png");
                    }

                    if (redNumberImage == null) {
                        redNumberImage = loadImage("/red_num.png");
                    }

                    if (greenNumberImage == null) {
                        greenNumberImage = loadImage("/green_num.png");
                    }

                    if (armorImage == null) {
                        armorImage = loadImage("/armf.png");
                    }

                    bombAnim = new SpriteAnimation("/", "bomb");
                    hitEffectAnim = new SpriteAnimation("/", "guangxiao-gongji");
                    paralyzedAnim = new SpriteAnimation("/", "paralyzed");
                    poisonedAnim = new SpriteAnimation("/", "poisoned");
                    sleepingAnim = new SpriteAnimation("/", "sleeping");
                }

                if (aniTimer == 11) {
                    for (int k = 0; k < 4; ++k) {
                        baseAttack[k] = attack[k];
                        baseDefense[k] = currentDefense[k];
                        baseSpeed[k] = currentSpeed[k];
                    }

                    int monsterCounter = 0;
                    Actor[] picked = new Actor[3];
                    // A monsterIds[0] of 0 means a single default fighter and no drop item.
                    if (monsterIds[0] == 0) {
                        dropItem = -1;
                        picked[0] = UiAssets.scriptEngine.getNpc(touchedNpcId);
                    } else {
                        picked[0] = findActorById(monsterIds[0]);
                        picked[1] = findActorById(monsterIds[1]);
                        // Each extra id other than -1 adds one to enemyCount, which sizes monsters
                        // below. picked holds three entries, so that size must not exceed three.
                        if (monsterIds[1] != -1) {
                            ++enemyCount;
                        }

                        picked[2] = findActorById(monsterIds[2]);
                        if (monsterIds[2] != -1) {
                            ++enemyCount;
                        }
                    }

                    if (picked[0] != null && scriptedBattle) {
                        int total;
                        monsters = new Actor[total = enemyCount + 1];
                        monsterHp = new int[total];
                        monsterSprites = new SpriteAnimation[total];

                        for (int k = 0; k < total; ++k) {
                            // Missing entries, or entries of kind -1, fall back to monsterPool[0].
                            if (picked[k] != null && picked[k].kind != -1) {
                                monsters[monsterCounter] = new Actor(picked[k].kind, k);
                            } else {
                                monsters[monsterCounter] = new Actor(monsterPool[0], k);
                            }

                            // maxHp keeps the starting hp as the reference for the weak
                            // check.
                            monsters[monsterCounter].maxHp = monsters[monsterCounter].hp;
                            monsterHp[monsterCounter] = monsters[monsterCounter].hp;
                            monsterSprites[monsterCounter] = new SpriteAnimation("/", sprFightSpritePaths[monsters[monsterCounter].kind]);
                            monsterStates[monsterCounter] = new FrameCycler(monsterSprites[monsterCounter]);
                            // A headImageId of -1 falls back to head image 4.
                            if (monsters[monsterCounter].headImageId == -1) {
                                monsters[monsterCounter].headImageId = 4;
                            }

                            monsterHeads[monsterCounter] = loadImage("/fightHead/" + monsters[monsterCounter].headImageId + ".png");
                            monsterCounter++;
                        }
                    } else {
                        int total;
                        // Without a scripted battle, one to three fighters are drawn at random from
                        // monsterPool, and repeats are possible.
                        monsters = new Actor[total = Math.abs(UiAssets.random.nextInt() % 3) + 1];
                        monsterHp = new int[total];
                        monsterSprites = new SpriteAnimation[total];

                        for (int k = 0; k < total; ++k) {
                            int poolIndex = Math.abs(UiAssets.random.nextInt() % monsterPool.length);
                            monsters[monsterCounter] = new Actor(monsterPool[poolIndex], k);
                            monsters[monsterCounter].maxHp = monsters[monsterCounter].hp;
                            monsterHp[monsterCounter] = monsters[monsterCounter].hp;
                            monsterSprites[monsterCounter] = new SpriteAnimation("/", sprFightSpritePaths[monsters[monsterCounter].kind]);
                            monsterStates[monsterCounter] = new FrameCycler(monsterSprites[monsterCounter]);
                            if (monsters[monsterCounter].headImageId == -1) {
                                monsters[monsterCounter].headImageId = 4;
                            }

                            monsterHeads[monsterCounter] = loadImage("/fightHead/" + monsters[monsterCounter].headImageId + ".png");
                            monsterCounter++;
                        }
                    }

                    int size;
                    partyQueue = new int[size = party.size()];
                    partyFighters = new Actor[size];

                    for (int k = 0; k < monsters.length; ++k) {
                        // Saves attack, defense and battleSpeed so tickStatus can restore them when
                        // a status runs out.
                        monsterStates[k].baseAttack = monsters[k].attack;
                        monsterStates[k].baseDefense = monsters[k].defense;
                        monsterStates[k].baseSpeed = monsters[k].battleSpeed;
                    }

                    monsterQueue = new int[monsters.length];

                    // place each party member at the slot matching its kind
                    for (int k = 0; k < size; ++k) {
                        // If no member has kind k, the member at position k is used, so kinds are
                        // expected to run from 0 to size-1 without gaps.
                        int found = k;

                        for (int j = 0; j < size; ++j) {
                            if (k == ((Actor) party.elementAt(j)).kind) {
                                found = j;
                                break;
                            }
                        }

                        partyFighters[k] = (Actor) party.elementAt(found);
                        partyQueue[k] = -1;
                        partyFighters[k].showBanner = false;
                    }

                    if (cachedImage == null) {
                        cachedImage = loadImage("/up.png");
                    }

                    partySprites = new SpriteAnimation[size];

                    for (int k = 0; k < size; ++k) {
                        partySprites[k] = new SpriteAnimation("/", sprFightSpritePaths[partyFighters[k].kind]);
                        partyStates[k] = new FrameCycler(partySprites[k]);
                        partyHeads[k] = loadImage("/fightHead/" + partyFighters[k].headImageId + ".png");
                        battleHp[((Actor) party.elementAt(k)).kind] = curLife[((Actor) party.elementAt(k)).kind];
                    }

                    monsterActed = new int[monsters.length];

                    for (int k = 0; k < monsters.length; ++k) {
                        monsterQueue[k] = -1;
                        monsterActed[k] = 0;
                        monsters[k].showBanner = false;
                    }

                    // element 0 holds the count of living members, the rest their indices
                    partyAliveList = new int[size + 1];
                    // For example, three members with the second one dying give [2, 0, 2, -1].
                    int next = 1;

                    for (int k = 0; k < partyAliveList.length; ++k) {
                        if (k == 0) {
                            partyAliveList[0] = 0;
                        } else {
                            partyAliveList[k] = -1;
                            if (!((Actor) party.elementAt(k - 1)).dying) {
                                ++partyAliveList[0];
                                partyAliveList[next] = k - 1;
                                ++next;
                            }
                        }
                    }

                    // All monsters start alive, so two monsters give [2, 0, 1].
                    monsterAliveList = new int[monsters.length + 1];

                    for (int k = 0; k < monsterAliveList.length; ++k) {
                        if (k == 0) {
                            monsterAliveList[k] = monsters.length;
                        } else {
                            monsterAliveList[k] = k - 1;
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
                    int frameCount = partySprites[partyQueue[0]].getFrameCount(attackPart);
                    if (aniTimer >= frameCount) {
                        applyAction(25);
                        return;
                    }
                    break;
                }
            case 26:
                {
                    int frameCount = monsterSprites[monsterQueue[0]].getFrameCount(attackPart);
                    if (aniTimer >= frameCount) {
                        applyAction(26);
                        return;
                    }
                    break;
                }
            case 27:
                {
                    int frameCount = partySprites[hitMemberIndex].getFrameCount(3);
                    System.out.println("3967行：主角受伤动画的帧数nProtagonistHurtFrameCount = " + frameCount + " m_nCartoonTimer = " + aniTimer);
                    if (aniTimer >= frameCount) {
                        applyAction(27);
                        return;
                    }
                    break;
                }
            case 28:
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
                    int frameCount = partySprites[partyQueue[0]].getFrameCount(getSkillParam(activeIndex, 5));
                    if (aniTimer > frameCount) {
                        applyAction(30);
                        return;
                    }
                    break;
                }
            case 31:
                {
                    int frameCount = monsterSprites[monsterQueue[0]].getFrameCount(getSkillParam(activeIndex, 5));
                    if (aniTimer > frameCount) {
                        applyAction(31);
                        return;
                    }
                    break;
                }
            case 37:
                return;
            case 38:
                {
                    int frameCount = partySprites[hitMemberIndex].getFrameCount(3);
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

    private static void releaseResources() {
        try {
            TileMap.cacheImage = null;
            effectImages[0] = null;
        } catch (Exception ignored) {
        }
    }

   private static final String BGM_BATTLE = "/ft.mid";
   private static final String BGM_BOSS = "/ftboss.mid";
   private static void loadMusic() {
      // The old player is released before the next is made, so only one plays. Exceptions are
      // swallowed; if creation fails, music stays null.
      try {
         if (UiAssets.music != null) {
            UiAssets.music.release();
            UiAssets.music = null;
         }
         if (!battleLoaded) {
            UiAssets.music = new SoundPlayer(BGM_BOSS, -1);
         } else {
            UiAssets.music = new SoundPlayer(BGM_BATTLE, -1);
         }

         UiAssets.music.play();
      } catch (Exception ex) {
         ;
      }
   }
   private void releasePanels() {
      skillMenu = null;
      infoPanel = null;
      itemTargetMenu = null;
      battleMenu = null;
      System.gc();
   }
   public static void logMessage(String message) {
   }
   private void endBattle() {
      battlefieldImage = null;

      int index;
      for(index = 0; index < monsters.length; ++index) {
         String name = monsters[index].name;
      }

      UiAssets.playerWalking = false;
      battleEnded = false;
      inputLocked = false;
      battleStartScript = null;
      monsterSpecialScript = null;
      portraitImage = null;
      cachedImage = null;
      armorImage = null;
      numberImages[0] = null;
      bannerImage = null;

      for(index = 0; index < partySprites.length; ++index) {
         partySprites[index].release();
         partySprites[index] = null;
      }

      for(index = 0; index < monsterSprites.length; ++index) {
         monsterSprites[index].release();
         monsterSprites[index] = null;
      }

      bombAnim.release();
      bombAnim = null;
      hitEffectAnim.release();
      hitEffectAnim = null;
      paralyzedAnim.release();
      paralyzedAnim = null;
      poisonedAnim.release();
      poisonedAnim = null;
      sleepingAnim.release();
      sleepingAnim = null;
      if (skillAnim != null) {
         skillAnim.release();
         skillAnim = null;
      }

      fightMenuImage = null;
      fightCursorImage = null;
      fightTextImage = null;
      redNumberImage = null;
      greenNumberImage = null;
      bottomPanel = null;
      battleMenu = null;
      skillMenu = null;
      partyQueue = null;
      monsterQueue = null;
      partyAliveList = null;
      monsterAliveList = null;
      levelUpLines = null;
      monsters = null;
      partyFighters = null;
      defenderIndex = -1;
      partyLastIndex = -1;
      monsterLastIndex = -1;
      chosenTarget = -1;
      hitMemberIndex = -1;
      monsterHeals = 0;
      roundCount = 0;
      roundScriptAt = -1;
      monsterSkillChance = 0;
      winAtRound = -1;
      sceneMode = 0;
      fixedExp = 0;
      activeIndex = -1;
      turnsThisRound = 0;
      // Assumes monsterIds holds at least three slots.
      monsterIds[0] = -1;
      monsterIds[1] = -1;
      monsterIds[2] = -1;
      System.gc();

      for(index = 0; index < party.size(); ++index) {
         ((Actor)party.elementAt(index)).animation = new SpriteAnimation("/", ((Actor)party.elementAt(index)).name);
      }

      if (UiAssets.music != null) {
         UiAssets.music.release();
         UiAssets.music = null;
      }
      UiAssets.music = new SoundPlayer(currentMusicPath, -1);

      UiAssets.music.play();
      ScriptEngine.runState = 1;
      System.gc();
      TileMap.bufferPending = true;
      UiAssets.map.initCache();
      // Reloads the first tile set image into the first tile slot after the cache is reset.
      UiAssets.map.tileImages[0] = TileMap.loadImage(mapPack, firstTileSetName);
      aniTimer = 0;
   }

   private static void clampValues() {
      int kind = 0;

      for(int index = 0; index < party.size(); ++index) {
         kind = ((Actor)party.elementAt(index)).kind;
         if (curLife[kind] <= 0) {
            curLife[kind] = 0;
         }
      }

   }
   // Slots up to 2 read from party, higher slots from monsters[slot - 3].
   // The shown value drops by 2 per call until it reaches the current one.
   private void drawHealthBars(Graphics graphics, int slot, int x) {
      int kind;
      int lifeWidth;
      int targetWidth;
      int manaWidth;
      if (slot <= 2) {
         kind = ((Actor)party.elementAt(slot)).kind;
         if (curLife[kind] > battleHp[kind]) {
            curLife[kind] -= 2;
         }

         if (curLife[kind] < battleHp[kind]) {
            curLife[kind] = battleHp[kind];
         }
      } else {
         if (monsters[slot - 3].hp > monsterHp[slot - 3]) {
            monsters[slot - 3].hp -= 2;
         }

         if (monsters[slot - 3].hp < monsterHp[slot - 3]) {
            monsters[slot - 3].hp = monsterHp[slot - 3];
         }
      }

      lifeWidth = 0;
      targetWidth = 0;
      manaWidth = 0;
      if (slot <= 2) {
         kind = ((Actor)party.elementAt(slot)).kind;
         // Scales the value to 0..32 pixels, the inner width of a bar. With curLife 50 and
         // heroMaxHp 100: (50 << 5) / 100 = 16. Each divisor acts as a maximum and must be
         // nonzero; values above it draw past the frame.
         lifeWidth = (curLife[kind] << 5) / heroMaxHp[kind];
         targetWidth = (battleHp[kind] << 5) / heroMaxHp[kind];
         manaWidth = (curMana[kind] << 5) / heroMaxMp[kind];
      } else {
         lifeWidth = (monsters[slot - 3].hp << 5) / monsters[slot - 3].maxHp;
         targetWidth = (monsterHp[slot - 3] << 5) / monsters[slot - 3].maxHp;
      }

      drawBar(graphics, x, 304, 33, 4, 2, lifeWidth);
      drawBar(graphics, x, 304, 33, 4, 0, targetWidth);
      if (slot <= 2) {
         drawBar(graphics, x, 308, 33, 4, 1, manaWidth);
      }

   }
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
         promoImage = loadImage("/logo/last.png");
         graphics.drawImage(promoImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      graphics.setColor(16777215);
      String[] lines = {"\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", "\u5c3d\u5728\u6e38\u620f\u9891\u9053", "m.portal.example"};
      int line = 0;

      for(line = 0; line < lines.length; ++line) {
         graphics.drawString(lines[line], 120, 110 + line * (10 + TextStyle.fontHeight), Graphics.TOP | Graphics.HCENTER);
      }

      graphics.setColor(16711680);
      graphics.drawString("\u786e\u5b9a", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
      graphics.setColor(16777215);
      graphics.drawString("\u9000\u51fa", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
   }

   private void render(Graphics graphics) {
      // States 22, 21, 10 and 9 take the map pass only while sceneMode is not -1; otherwise they
      // go to the backdrop and dialog path at the end.
      if (gameState != 22 && gameState != 21 && gameState != 10 && gameState != 9 || sceneMode != -1) {
         try {
            if (UiAssets.map != null && gameState != 16) {
               graphics.setColor(0);
               graphics.fillRect(0, 0, screenWidth, screenHeight);
               UiAssets.map.draw(graphics, 0, 0);
               if (overlayAlpha == 255) {
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, 240, 320);
               }

               // effectCount is the count of used slots in effectImages and the parallel effect
               // arrays; null slots are skipped.
               for(int index = 0; index < effectCount; ++index) {
                  if (effectImages[index] != null) {
                     int drawX = effectX[index] + UiAssets.mapOffsetX;
                     int drawY = effectY[index] + UiAssets.mapOffsetY;
                     if (effectDirs[index] == 1) {
                        drawY -= 8;
                     } else if (effectDirs[index] == 2) {
                        drawX -= 8;
                     } else if (effectDirs[index] == 3) {
                        drawY += 8;
                     } else if (effectDirs[index] == 4) {
                        drawX += 8;
                     }

                     ImageLoader.drawRotatedRegion(graphics, effectImages[index], 0, 0, effectImages[index].getWidth(), effectImages[index].getHeight(), effectTransforms[index], drawX + TileMap.shakeX, drawY + TileMap.shakeY);
                  }
               }

               // Keys are bottom edges, mapY plus range; drawOrder holds indices into
               // ScriptEngine.npcs.
               int[] depthKeys = new int[ScriptEngine.npcs.size()];
               int[] drawOrder = new int[ScriptEngine.npcs.size()];

               int pos;
               for(pos = 0; pos < depthKeys.length; ++pos) {
                  depthKeys[pos] = ((Actor)ScriptEngine.npcs.elementAt(pos)).mapY + ((Actor)ScriptEngine.npcs.elementAt(pos)).range;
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

                  depthKeys[minPos] = depthKeys[pos];
                  depthKeys[pos] = minKey;
                  drawOrder[minPos] = drawOrder[pos];
                  drawOrder[pos] = minOrder;
               }

               if (ScriptEngine.getVar("s") == 51) {
                  for(pos = 0; pos < ScriptEngine.npcs.size(); ++pos) {
                     Actor npc = (Actor)ScriptEngine.npcs.elementAt(pos);
                     int offsetX = UiAssets.mapOffsetX;
                     int offsetY = UiAssets.mapOffsetY;
                     // Blinking frame beside actors of kind 100.
                     if (npc.kind == 100) {
                        graphics.setClip(0, 0, 400, 400);
                        if (npc.facing == 0) {
                           npc.boxX = npc.mapX + offsetX + npc.hitWidth / 2 - 20;
                           npc.boxY = npc.mapY + offsetY + npc.range - 54 + 8;
                           npc.boxWidth = 40;
                           npc.boxHeight = 54;
                        } else if (npc.facing == 1) {
                           npc.boxX = npc.mapX + offsetX + npc.hitWidth / 2 - 20;
                           npc.boxY = npc.mapY + offsetY + npc.range - npc.hitHeight - 8;
                           npc.boxWidth = 40;
                           npc.boxHeight = 54;
                        } else if (npc.facing == 2) {
                           npc.boxX = npc.mapX + offsetX + npc.hitWidth - 54 + 8;
                           npc.boxY = npc.mapY + offsetY + npc.range - npc.hitHeight / 2 - 20;
                           npc.boxWidth = 54;
                           npc.boxHeight = 40;
                        } else if (npc.facing == 3) {
                           npc.boxX = npc.mapX + offsetX - 8;
                           npc.boxY = npc.mapY + offsetY + npc.range - npc.hitHeight / 2 - 20;
                           npc.boxWidth = 54;
                           npc.boxHeight = 40;
                        }

                        graphics.setColor(16773120);
                        if (frameCounter % 16 > 1) {
                           graphics.drawRect(npc.boxX, npc.boxY, npc.boxWidth, npc.boxHeight);
                        }
                     }
                  }
               }

               for(pos = 0; pos < drawOrder.length; ++pos) {
                  Actor npc;
                  if ((npc = (Actor)ScriptEngine.npcs.elementAt(drawOrder[pos])).enabled && ScriptEngine.isOnScreen(npc)) {
                     int offsetX = UiAssets.mapOffsetX;
                     int offsetY = UiAssets.mapOffsetY;
                     if (!npc.hidden) {
                        if (npc.walkTimer > 9999) {
                           npc.walkTimer = 0;
                        }

                        if (npc.lastDrawX != npc.mapX || npc.lastDrawY != npc.mapY) {
                           npc.walkTimer += 100;
                        }

                        npc.applyDirection(npc.dirY);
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
                        if (UiAssets.playerWalking && npc.inParty) {
                           walking = true;
                        }

                        if (scriptedMoving) {
                           for(int order = 0; order < ScriptEngine.npcMoves.length; ++order) {
                              if (npc.kind == ScriptEngine.npcMoves[order].actorKind) {
                                 walking = true;
                                 break;
                              }
                           }
                        }

                        if (scriptedMoving && ScriptEngine.npcMoves[0].stepCount == 0 && (npc.kind == 1 || npc.kind == 2 || npc.kind == 3) && npc.inParty) {
                           walking = true;
                        }

                        if (ScriptEngine.getVar("s") == 99) {
                           npc.moveStep = 4;
                        } else {
                           npc.moveStep = 8;
                        }

                        // Outside state 18 this overrides every rule above. playerWalking is
                        // cleared on the first actor drawn, so it persists only in state 18.
                        if (gameState != 18) {
                           walking = false;
                           UiAssets.playerWalking = false;
                        }

                        if (npc.animation != null) {
                           if (npc.playingAction) {
                              // One-shot action: advance a frame and release the script when it ends.
                              ++npc.actionFrame;
                              if (npc.actionFrame > npc.animation.getFrameCount(npc.actionAnim)) {
                                 npc.actionFrame = 1;
                                 npc.playingAction = false;
                                 inputLocked = false;
                                 ScriptEngine.runState = 1;
                              }

                              npc.animation.drawFrame(graphics, npc.actionAnim, npc.actionFrame - 1, npc.mapX + offsetX, npc.mapY + offsetY);
                           } else if (npc.dirY == 1) {
                              if (walking) {
                                 npc.animation.drawFrame(graphics, 1, npc.nextWalkFrame(), npc.mapX + offsetX, npc.mapY + offsetY);
                              } else {
                                 npc.idleState = 1;
                                 npc.animation.drawFrame(graphics, 0, npc.nextIdleFrame(), npc.mapX + offsetX, npc.mapY + offsetY);
                              }
                           } else if (npc.dirY == -1) {
                              if (walking) {
                                 npc.animation.drawFrame(graphics, 3, npc.nextWalkFrame(), npc.mapX + offsetX, npc.mapY + offsetY);
                              } else {
                                 npc.idleState = 1;
                                 npc.animation.drawFrame(graphics, 2, npc.nextIdleFrame(), npc.mapX + offsetX, npc.mapY + offsetY);
                              }
                           } else if (npc.dirY == -2) {
                              if (walking) {
                                 npc.animation.drawFrame(graphics, 5, npc.nextWalkFrame(), npc.mapX + offsetX, npc.mapY + offsetY);
                              } else {
                                 npc.idleState = 1;
                                 npc.animation.drawFrame(graphics, 4, npc.nextIdleFrame(), npc.mapX + offsetX, npc.mapY + offsetY);
                              }
                           } else if (npc.dirY == 2) {
                              if (walking) {
                                 npc.animation.drawFrame(graphics, 7, npc.nextWalkFrame(), npc.mapX + offsetX, npc.mapY + offsetY);
                              } else {
                                 npc.idleState = 1;
                                 npc.animation.drawFrame(graphics, 6, npc.nextIdleFrame(), npc.mapX + offsetX, npc.mapY + offsetY);
                              }
                           }
                        }

                        npc.lastDrawX = npc.mapX;
                        npc.lastDrawY = npc.mapY;
                     }

                     if (npc.kind == 0 && hitCount == 2 || npc.kind == 1 || npc.kind == 2) {
                        ++npc.walkTimer;
                     }
                  }
               }

               if (sceneMode != -1) {
                  UiAssets.map.drawSprites(graphics, 0, 0);
               }

               if (gameState == 8) {
                  for(pos = 0; pos < ScriptEngine.npcs.size(); ++pos) {
                     ((Actor)ScriptEngine.npcs.elementAt(pos)).drawIcon(graphics, UiAssets.mapOffsetX, UiAssets.mapOffsetY);
                  }
               }

               if (!currentPakPath.equals("/room.pak") && battleTurn == 255) {
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, 240, 320);
               }
            }

            if (bottomOverlay != null && bottomOverlay.paint(graphics)) {
               bottomOverlay = null;
               inputLocked = false;
               ScriptEngine.runState = 1;
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }

         if (mapTitle != null) {
            drawOutlinedText(graphics, mapTitle, screenWidth - TextStyle.defaultFont.stringWidth(mapTitle) - 2, 2, 0, 16776960);
         }

         if (bottomOverlay != null && !bottomOverlay.finished) {
            drawOutlinedText(graphics, "\u7565\u8fc7", screenWidth - TextStyle.defaultFont.stringWidth("\u7565\u8fc7") - 2, screenHeight - TextStyle.fontHeight - 2, 0, 16777215);
         }

         return;
      }

      drawBackdrop(graphics);
      drawBattleScene(graphics);
      // The battle menu is not drawn in state 9.
      if (battleMenu != null && gameState != 9) {
         aniReset = false;
         battleMenu.paint(graphics);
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
    public final void paint(Graphics graphics) {
    	graphics.setFont(TextStyle.defaultFont);
        // The map's view origin is set before any drawing so every later pass uses the current
        // mapOffsetX and mapOffsetY shift.
        if (UiAssets.map != null)
          UiAssets.map.setViewOrigin(-UiAssets.mapOffsetX, -UiAssets.mapOffsetY);
        switch (gameState)
        {
        case 7:
        {
          if (GameMenuScreen.screenState == 0)
        	  render(graphics);
          menuScreen.paint(graphics);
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
          // With no text, or an empty first line, pageRevealed is set so the page counts as fully
          // shown.
          if (speechLines != null && speechLines.length != 0 && !speechLines[0].equals(""))
          {
            drawDialogText(graphics);
            break;
          }
          pageRevealed = true;
          break;
        case 10:
        case 12:
        case 19:
        case 21:
        case 119:
        case 120:
        case 121:
          if (itemTargetMenu != null)
            itemTargetMenu.paint(graphics);
          if (bottomPanel != null)
          {
            drawPanel(graphics);
            if (openingStep > 5)
            {
              int startX = 6 + panelX + 7;
              int startY = 6 + panelY + 9;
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
              while (member < party.size())
              {
                int kind = ((Actor)party.elementAt(member)).kind;
                drawValueBar(graphics, barX + member * barSpacing, barY + 6, 52, 3, curLife[kind], heroMaxHp[kind], 5675066, 706565, 4, 0);
                drawValueBar(graphics, barX + member * barSpacing, barY + 11 + 6, 52, 3, curMana[kind], heroMaxMp[kind], 4348562, 1667562, 4, 0);
                member++;
              }
              bottomPanel.paint(graphics);
            }
          }
          if (messagePanel != null)
          {
            if (clearBackground)
            {
              graphics.setColor(0);
              graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            if (messageLines.length > 0)
              messagePanel.paint(graphics);
          }
          break;
        case 13:
        case 15:
        case 22:
        case 23:
          if (menuScreen.isActive())
          {
            menuScreen.paint(graphics);
            break;
          }
          // Only states 13, 15 and 23, and state 22 when previousState is 15, go on to draw the
          // scene.
          if (gameState != 15 && gameState != 23 && gameState != 13 && (previousState != 15 || gameState != 22 && gameState != 21))
            break;
          drawBackdrop(graphics);
          drawBattleScene(graphics);
          if (battleEnded && resultPanel != null)
            resultPanel.paint(graphics);
          if (battleMenu != null)
          {
            // Painting the battle menu clears dialogPending.
            dialogPending = false;
            battleMenu.paint(graphics);
          }
          if (bottomPanel != null)
            bottomPanel.paint(graphics);
          if (messagePanel != null)
          {
            // Each paint adds 100 to messageTime: a messageDuration of 1500 closes the popup on the
            // 15th paint.
            messagePanel.paint(graphics);
            // the popup closes once its display time has run out
            if ((messageTime += 100) >= messageDuration)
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
          if (previousState == 110)
            drawPanel(graphics);
          if (volumeMenu != null)
            volumeMenu.paint(graphics);
          break;
        case 106:
          if (choiceMenu != null)
            choiceMenu.paint(graphics);
          break;
        case 109:
          if (shopMenu != null)
            shopMenu.paint(graphics);
          break;
        case 111:
        case 112:
        {
          if (shopListMenu != null)
            shopListMenu.paint(graphics);
          if (shopActionMenu != null)
            shopActionMenu.paint(graphics);
          graphics.setColor(moneyColor);
          String moneyText = "当前持有" + money + "文";
          drawOutlinedText(graphics, moneyText, screenWidth - TextStyle.defaultFont.stringWidth(moneyText) - 4, screenHeight - TextStyle.fontHeight - 4, 0, 16776960);
          break;
        }
        default:
          break;
        }
        switch (gameState)
        {
        case 34:
          drawPanel(graphics);
          ImageLoader.fillTranslucentRect(graphics, dimColor, 0, 0, screenWidth, screenHeight);
          return;
        case 35:
          drawPanel(graphics);
          if (gameState == 35 && previousState == 14)
            ImageLoader.fillTranslucentRect(graphics, dimColor, 0, 0, screenWidth, screenHeight);
          if (saveSlotMenu != null)
            saveSlotMenu.paint(graphics);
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
        if (battlefieldImage == null) {
            graphics.setColor(0);
            graphics.fillRect(7, 7, 226, 242);
        } else {
            graphics.drawImage(battlefieldImage, 7, 7, Graphics.TOP | Graphics.LEFT);
        }
        // The map sprite is drawn only for skill 26 when its skill param 5 is 3 and mapFrame is a
        // valid frame of part 0.
        if ((activeIndex == 26) && (getSkillParam(activeIndex, 5) == 3) && (mapFrame >= 0) && (mapFrame < mapSprite.getFrameCount(0))) {
            mapSprite.drawFrame(graphics, 0, mapFrame, 110, slotY[1]);
        }
    }
    private void drawFadeTransition(Graphics graphics) {
        int barX = screenWidth - 96 >> 1;
        int barY = (screenHeight >> 1) - 12;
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
        if (loadingImage != null) {
            graphics.drawImage(loadingImage, screenWidth >> 1, screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);
            pageIndex += 8;
            if (pageIndex > 96) {
                pageIndex = 0;
            }
            graphics.setClip(barX, barY, pageIndex, 8);
            graphics.drawImage(loadingBarImage, barX, barY, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
    // Reveals the current two dialog lines character by character; bracketed parts are drawn highlighted.
    private void drawDialogText(Graphics graphics) {
        graphics.drawImage(dialogBackground, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        if (portraitImage != null) {
            graphics.drawImage(portraitImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (pageRevealed) {
            if (portraitImage != null) {
                drawImage(graphics, scrollArrowImage, screenWidth - 105, screenHeight - 21 + promptOffsetY);
            } else {
                drawImage(graphics, scrollArrowImage, screenWidth - 35, screenHeight - 21 + promptOffsetY);
            }
        }
        drawOutlinedText(graphics, speakerName, 20, 235, 0, 16777215);
        int baseY = screenHeight - 58;
        if (linesRevealed == 0) {
            int length = speechLines[lineIndex].length();
            if (charIndex <= length - 1) {
                if (((speechLines[lineIndex].substring(charIndex, charIndex + 1).equals("[")) || (speechLines[lineIndex].substring(charIndex, charIndex + 1).equals("]"))) && (charIndex + 2 < speechLines[lineIndex].length())) {
                    charIndex += 2;
                } else {
                    charIndex += 1;
                }
                drawBracketedText(graphics, speechLines[lineIndex].substring(0, charIndex), 16, baseY);
                return;
            }
            linesRevealed += 1;
            charIndex = 0;
        }
        int nextLength;
        int i;
        if (linesRevealed == 1) {
            if (speechLines[lineIndex].indexOf('[') == speechLines[lineIndex].indexOf(']')) {
                drawPlainLine(graphics, speechLines[lineIndex], 16, baseY);
            } else {
                drawBracketedText(graphics, speechLines[lineIndex], 16, baseY);
            }
            if (speechLines.length - lineIndex < 2) {
                pageRevealed = true;
                return;
            }
            nextLength = speechLines[(lineIndex + 1)].length();
            if (charIndex <= nextLength - 1) {
                if (((speechLines[(lineIndex + 1)].substring(charIndex, charIndex + 1).equals("[")) || (speechLines[(lineIndex + 1)].substring(charIndex, charIndex + 1).equals("]"))) && (charIndex + 2 < speechLines[(lineIndex + 1)].length())) {
                    charIndex += 2;
                } else {
                    charIndex += 1;
                }
                drawBracketedText(graphics, speechLines[(lineIndex + 1)].substring(0, charIndex), 16, baseY + (lineIndex + 1 - lineIndex) * 21);
                return;
            }
            linesRevealed += 1;
            charIndex = 0;
        }
        if (linesRevealed == 2) {
            pageRevealed = true;
            if ((speechLines[lineIndex].indexOf('[') == speechLines[lineIndex].indexOf(']')) && (speechLines[(lineIndex + 1)].indexOf('[') != speechLines[(lineIndex + 1)].indexOf(']'))) {
                drawPlainLine(graphics, speechLines[lineIndex], 16, baseY);
                drawBracketedText(graphics, speechLines[(lineIndex + 1)], 16, baseY + 21);
            } else {
                for (i = 0; i < 2; i++) {
                    drawBracketedText(graphics, speechLines[(lineIndex + i)], 16, baseY + i * 21);
                }
            }
        }
    }
    private void drawPlainLine(Graphics graphics, String text, int x, int txtY) {
        if (lineIndex + 1 == speechLines.length) {
            if (highlight) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(16777215);
            }
        } else if (speechLines[(lineIndex + 1)].indexOf('[') == speechLines[(lineIndex + 1)].indexOf(']')) {
            if (highlight) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(16777215);
            }
        } else if (speechLines[(lineIndex + 1)].indexOf('[') == -1) {
            graphics.setColor(16711680);
        } else if ((speechLines[(lineIndex + 1)].indexOf(']') != -1) && (speechLines[(lineIndex + 1)].indexOf('[') > speechLines[(lineIndex + 1)].indexOf(']'))) {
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
        if (openCount > closeCount) {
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
    private static int countChar(String text, char ch) {
        int count = 0;
        for (int index = text.indexOf(ch); index >= 0; index = text.indexOf(ch, index + 1)) {
            count += 1;
        }
        return count;
    }
    private void drawValueBar(Graphics graphics, int x, int y, int width, int height, long value, long max, int backColor, int fillColor, int padding, int flags) {
        int valueLength = digitCount(value);
        int maxLength = digitCount(max);
        int fill = (int) (51 * value / max);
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
        graphics.fillRect(x + 1, y + 1, fill == 0 && value != 0L ? 1 : fill, 2);
        ImageLoader.drawNumberRightAligned(graphics, numberImages[1], new StringBuffer().append(value).append("").toString(), x + 52 - (valueLength + maxLength + 1) * numberImages[2].getWidth() + 1, y - numberImages[1].getHeight() + 1, valueLength, 4);
        // numberImages[2] sits between the two numbers, and its width is used as the step for every
        // glyph.
        graphics.drawImage(numberImages[2], x + 52 - (maxLength + 1) * numberImages[2].getWidth() + 1, y - numberImages[1].getHeight() + 1, Graphics.TOP | Graphics.LEFT);
        ImageLoader.drawNumberRightAligned(graphics, numberImages[1], new StringBuffer().append(max).append("").toString(), x + 52 - maxLength * numberImages[2].getWidth() + 1, y - numberImages[1].getHeight() + 1, maxLength, 4);
    }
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
    // openingStep starts at 6, so the opening animation runs only after it is set to 5 or less; it
    // counts up by one per frame.
    if (openingStep <= 5) {
      openingStep = (byte)(openingStep + 1);
    }
    int x = panelX;
    int y = panelY;
    int width = panelWidth;
    int height = panelHeight;
    if (((gameState == 35) || (gameState == 33)) && (previousState == 110))
    {
      drawBar(graphics, 0, 0, screenWidth, screenHeight);
      graphics.setColor(16771940);
      // The label sits 16 px in from the bottom-right corner.
      graphics.drawString("返回", screenWidth - TextStyle.defaultFont.stringWidth("返回") - 16, screenHeight - TextStyle.defaultFont.getHeight() - 16, Graphics.TOP | Graphics.LEFT);
      if ((gameState == 35) && (!archiveNames[saveSlotMenu.getSelectedIndex()].endsWith("没有存档"))) {
        graphics.drawString("确定", 16, screenHeight - TextStyle.defaultFont.getHeight() - 16, Graphics.TOP | Graphics.LEFT);
      }
    }
    else if (openingStep <= 5)
    {
      // panel grows toward full height over the first frames
      openingBarHeight += (height - openingBarHeight) / 2;
      // openingStep reaches 1 only when it was 0, so the opening starts at a 50 px bar. Example
      // with height 200: 50, 125, 162. The bar stays vertically centred in the panel.
      if (openingStep == 1) {
        openingBarHeight = 50;
      }
      drawBar(graphics, x, y + (height - openingBarHeight) / 2, width, openingBarHeight);
    }
    else
    {
      openingBarHeight = 0;
      drawBar(graphics, x, y, width, height);
    }
    if (openingStep <= 5) {
      return;
    }
    if (previousState == 110) {
      return;
    }
  }
  
  private void drawBattleUnits(Graphics graphics)
  {
    for (int i = 0; i < monsters.length; i++) {
      // A fallen unit's deathBlinkTicks is a blink counter: it climbs to 10, and the unit is drawn
      // only on even values below 10, then no more.
      if ((monsters[i].dying) && (monsters[i].deathBlinkTicks < 10)) {
        monsters[i].deathBlinkTicks += 1;
      }
    }
    int j;
    if (!monsterAttacking)
    {
      if (monstersHit)
      {
        // An area skill whose column 4 is 2 makes every living monster bob on timer 1; otherwise
        // only chosenTarget bobs. targetsParty suppresses both.
        if ((isAreaSkill) && (getSkillParam(activeIndex, 4) == 2))
        {
          for (int i = 0; i < monsters.length; i++) {
            if ((!monsters[i].dying) && (aniTimer == 1) && (!targetsParty)) {
              monsters[i].setBob(4);
            }
          }
        }
        else if ((aniTimer == 1) && (!targetsParty)) {
          monsters[chosenTarget].setBob(4);
        }
      }
      if (monsters.length != 1)
      {
        // slotDrawOrder sets the draw order and is indexed by i up to both monsters.length and
        // partyFighters.length, so its first entries must be valid indices into each side.
        for (int i = 0; i < monsters.length; i++) {
          // The monster in monsterQueue[0] is skipped while casting because drawBattleScene draws
          // the caster.
          if ((!monsterCasting) || (monsterQueue[0] != slotDrawOrder[i])) {
            if (!monsters[slotDrawOrder[i]].dying)
            {
              monsterSprites[slotDrawOrder[i]].drawFrame(graphics, 0, monsterStates[slotDrawOrder[i]]
                .nextIdleFrame(), 60 + monsters[slotDrawOrder[i]]
                .settleBob(), slotY[slotDrawOrder[i]]);
              
              monsters[slotDrawOrder[i]].drawBanner(graphics, 60, slotY[slotDrawOrder[i]]);
              
              drawSkillEffect(graphics, 60, slotDrawOrder[i]);
            }
            else if ((monsters[slotDrawOrder[i]].deathBlinkTicks < 10) && (monsters[slotDrawOrder[i]]
              .deathBlinkTicks % 2 == 0))
            {
              monsterSprites[slotDrawOrder[i]].drawFrame(graphics, 0, monsterStates[slotDrawOrder[i]]
                .nextIdleFrame(), 60 + monsters[slotDrawOrder[i]]
                .settleBob(), slotY[slotDrawOrder[i]]);
            }
          }
        }
      }
      else if (!monsterCasting) {
        if (!monsters[0].dying)
        {
          monsterSprites[0].drawFrame(graphics, 0, monsterStates[0].nextIdleFrame(), 60 + monsters[0]
            .settleBob(), slotY[0]);
          
          monsters[0].drawBanner(graphics, 60, slotY[0]);
          
          drawSkillEffect(graphics, 60, 0);
        }
        else if ((monsters[0].deathBlinkTicks < 10) && (monsters[0].deathBlinkTicks % 2 == 0))
        {
          monsterSprites[0].drawFrame(graphics, 0, monsterStates[0].nextIdleFrame(), 60 + monsters[0]
            .settleBob(), slotY[0]);
        }
      }
    }
    if (!partyAttacking)
    {
      if (partyHit) {
        // With multiTarget, hitMemberIndex ends as the last living member; setBob runs once per
        // living member on whichever index is current at that point.
        for (int i = 0; i < partyFighters.length; i++) {
          if ((!partyFighters[i].dying) && (!monsterHealing))
          {
            if (multiTarget) {
              hitMemberIndex = i;
            }
            if (aniTimer == 1) {
              partyFighters[hitMemberIndex].setBob(3);
            }
          }
        }
      }
      if (partyFighters.length != 1)
      {
        for (int i = 0; i < partyFighters.length; i++) {
          // The acting member is left out while partyCasting because drawBattleScene draws it with
          // the skill pose.
          if ((!partyCasting) || (slotDrawOrder[i] != partyQueue[0])) {
            // After the acting member's action, the last frame of the part named by column 5 of the
            // row before activeIndex is held, unless that part is 2.
            if ((actionDone) && (!partyCasting) && (!monsterCasting) && (slotDrawOrder[i] == partyQueue[0]) && (aniState != 28) && (getSkillParam(activeIndex - 1, 5) != 2))
            {
              int part = getSkillParam(activeIndex - 1, 5);
              j = partySprites[partyQueue[0]].getFrameCount(part);
              partySprites[partyQueue[0]].drawFrame(graphics, part, j - 1, 180, slotY[partyQueue[0]]);
            }
            else if (partyFighters[slotDrawOrder[i]].dying)
            {
              partySprites[slotDrawOrder[i]].drawFrame(graphics, 2, partyStates[slotDrawOrder[i]]
                .nextDyingFrame(), 180, slotY[slotDrawOrder[i]]);
              if (getSkillParam(activeIndex, 1) == 2) {
                partyFighters[slotDrawOrder[i]].drawBanner(graphics, 180, slotY[slotDrawOrder[i]]);
              }
            }
            else if ((partyHit) && ((hitMemberIndex == slotDrawOrder[i]) || (getSkillParam(activeIndex, 4) == 2)))
            {
              j = partyStates[slotDrawOrder[i]].nextHurtFrame();
              
              partySprites[slotDrawOrder[i]].drawFrame(graphics, 3, j, 180, slotY[slotDrawOrder[i]]);
            }
            else
            {
              partySprites[slotDrawOrder[i]].drawFrame(graphics, 0, partyStates[slotDrawOrder[i]]
                .nextIdleFrame(), 180, slotY[slotDrawOrder[i]]);
              
              partyFighters[slotDrawOrder[i]].drawBanner(graphics, 180, slotY[slotDrawOrder[i]]);
              
              drawSkillEffect(graphics, 180, slotDrawOrder[i]);
            }
          }
        }
      }
      else
      {
        if ((partyCasting) && (partyQueue[0] == 0)) {
          return;
        }
        if ((actionDone) && (!partyCasting) && (!monsterCasting) && (partyQueue[0] == 0) && (aniState != 28) && (getSkillParam(activeIndex - 1, 5) != 2))
        {
          int part = getSkillParam(activeIndex - 1, 5);
          j = partySprites[partyQueue[0]].getFrameCount(part);
          partySprites[partyQueue[0]].drawFrame(graphics, part, j - 1, 180, slotY[partyQueue[0]]);
          return;
        }
        if (partyFighters[0].dying) {
          partySprites[0].drawFrame(graphics, 2, partyStates[0].nextDyingFrame(), 180, slotY[0]);
        }
        else if ((partyHit) && (hitMemberIndex == 0)) {
          partySprites[0].drawFrame(graphics, 3, partyStates[0].nextHurtFrame(), 180, slotY[0]);
        }
        else
        {
          partySprites[0].drawFrame(graphics, 0, partyStates[0].nextIdleFrame(), 180, slotY[0]);
          
          partyFighters[0].drawBanner(graphics, 180, slotY[0]);
          
          drawSkillEffect(graphics, 180, 0);
        }
      }
    }
    if (monsterAttacking) {
      for (int i = 0; i < monsters.length; i++) {
        // The acting monster, and a lone monster, fall to the else branch and play the attack part
        // attackPart.
        if ((monsters.length != 1) && (slotDrawOrder[i] != monsterQueue[0]) && (!monsters[slotDrawOrder[i]].dying))
        {
          monsterSprites[slotDrawOrder[i]].drawFrame(graphics, 0, monsterStates[slotDrawOrder[i]]
            .nextIdleFrame(), 60, slotY[slotDrawOrder[i]]);
          
          drawSkillEffect(graphics, 60, slotDrawOrder[i]);
        }
        else if ((monsters.length != 1) && (slotDrawOrder[i] != monsterQueue[0]) && (monsters[slotDrawOrder[i]].dying))
        {
          if ((monsters[slotDrawOrder[i]].deathBlinkTicks < 10) && (monsters[slotDrawOrder[i]]
            .deathBlinkTicks % 2 == 0)) {
            monsterSprites[slotDrawOrder[i]].drawFrame(graphics, 0, monsterStates[slotDrawOrder[i]]
              .nextIdleFrame(), 60, slotY[slotDrawOrder[i]]);
          }
        }
        else
        {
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
          // The monster's y moves from its own slot toward the target's y over three steps and then
          // stays there. With start 100, target 160 and timer 2 this gives 100 + 60 * 2 / 3 = 140.
          // The capped timer is restored below so later checks see the real value.
          monsterSprites[monsterQueue[0]].drawFrame(graphics, attackPart, j, 60, slotY[monsterQueue[0]] + (slotY[hitMemberIndex] - slotY[monsterQueue[0]]) *
            aniTimer / 3);
          
          aniTimer = j;
          if (aniTimer == 9) {
            delayCounter = 2;
          }
          // The impact effect on the target starts at timer 4 and advances once per frame until
          // hitEffectAnim's first part runs out.
          if ((aniTimer >= 4) && (hitEffectFrame < hitEffectAnim.getFrameCount(0)))
          {
            hitEffectAnim.drawFrame(graphics, 0, hitEffectFrame, 180, slotY[hitMemberIndex]);
            
            hitEffectFrame += 1;
          }
        }
      }
    }
    if (partyAttacking)
    {
      for (int i = 0; i < partyFighters.length; i++) {
        if (i != partyQueue[0])
        {
          if (partyFighters[i].dying) {
            partySprites[i].drawFrame(graphics, 2, partyStates[i].nextDyingFrame(), 180, slotY[i]);
          }
          else
          {
            partySprites[i].drawFrame(graphics, 0, partyStates[i].nextIdleFrame(), 180, slotY[i]);
            
            drawSkillEffect(graphics, 180, i);
          }
        }
        else
        {
          if (aniTimer == 1) {
            j = slotY[partyQueue[0]] - (slotY[partyQueue[0]] - slotY[chosenTarget]) / 3;
          } else if (aniTimer == 2) {
            // Shift binds looser than subtraction, so this is (from - to) * 2 / 3. With from 100
            // and foe y 160, timer 1 gives 120, timer 2 gives 140 and any later value gives 160.
            j = slotY[partyQueue[0]] - (slotY[partyQueue[0]] - slotY[chosenTarget] << 1) / 3;
          } else {
            j = slotY[partyQueue[0]] - (slotY[partyQueue[0]] - slotY[chosenTarget]);
          }
          partySprites[i].drawFrame(graphics, attackPart, aniTimer - 1, 180, j);
          if ((aniTimer >= 4) && (hitEffectFrame < hitEffectAnim.getFrameCount(0)))
          {
            hitEffectAnim.drawFrame(graphics, 0, hitEffectFrame, 60, slotY[chosenTarget]);
            
            hitEffectFrame += 1;
          }
        }
      }
      return;
    }
  }
  
  /**
   * The unit's x picks the side: 180 selects the party state, any other value the monster state.
   * ailment 1, 2 or 3 chooses which overlay sprite is drawn and which frame counter advances.
   */
  private void drawSkillEffect(Graphics graphics, int x, int unit)
  {
    if (x == 180)
    {
      if (partyStates[unit].ailment == 1) {
        poisonedAnim.drawFrame(graphics, 0, partyStates[unit].nextPoisonedFrame(), 180, slotY[unit]);
      }
      if (partyStates[unit].ailment == 2) {
        paralyzedAnim.drawFrame(graphics, 0, partyStates[unit].nextParalyzedFrame(), 180, slotY[unit]);
      }
      if (partyStates[unit].ailment == 3) {
        sleepingAnim.drawFrame(graphics, 0, partyStates[unit].nextSleepingFrame(), 180, slotY[unit]);
      }
    }
    else
    {
      if (monsterStates[unit].ailment == 1) {
        poisonedAnim.drawFrame(graphics, 0, monsterStates[unit].nextPoisonedFrame(), 60, slotY[unit]);
      }
      if (monsterStates[unit].ailment == 2) {
        paralyzedAnim.drawFrame(graphics, 0, monsterStates[unit].nextParalyzedFrame(), 60, slotY[unit]);
      }
      if (monsterStates[unit].ailment == 3) {
        sleepingAnim.drawFrame(graphics, 0, monsterStates[unit].nextSleepingFrame(), 60, slotY[unit]);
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
    // The burst animation plays once while burstDone is false. When it ends, burstFrame is
    // reset and the next frames take the else branch, which draws the skill itself.
    if (((!partyCasting) && (!monsterCasting)) || (!burstDone))
    {
      if (((partyCasting) || (monsterCasting)) && (!burstDone))
      {
        System.out.println("6595 baodou");
        if (partyCasting)
        {
          if (partySprites.length != 1)
          {
            for (int i = 0; i < partySprites.length; i++) {
              if (partyFighters[slotDrawOrder[i]].dying) {
                partySprites[slotDrawOrder[i]].drawFrame(graphics, 2, aniTimer, 180, slotY[slotDrawOrder[i]]);
              }
              else {
                partySprites[slotDrawOrder[i]].drawFrame(graphics, 0, aniTimer, 180, slotY[slotDrawOrder[i]]);
              }
            }
          }
          else {
            partySprites[0].drawFrame(graphics, 0, aniTimer, 180, slotY[0]);
          }
          bombAnim.drawFrame(graphics, 0, burstFrame++, 180, slotY[partyQueue[0]] + 18);
        }
        else if (monsterCasting)
        {
          System.out.println("m_nCurrentCastingSkillID  = " + activeIndex);
          System.out.println("getSkillParam(m_nCurrentCastingSkillID, 5) =" + getSkillParam(activeIndex, 5));
          if (monsterSprites.length != 1)
          {
            for (int i = 0; i < monsterSprites.length; i++) {
              if (!monsters[slotDrawOrder[i]].dying)
                monsterSprites[slotDrawOrder[i]].drawFrame(graphics, 0, aniTimer, 60, slotY[slotDrawOrder[i]]);
            }
          }
          else {
            monsterSprites[0].drawFrame(graphics, 0, aniTimer, 60, slotY[0]);
          }
          bombAnim.drawFrame(graphics, 0, burstFrame++, 60, slotY[monsterQueue[0]] + 18);
        }
        if ((!burstDone) && 
          (burstFrame >= bombAnim.getFrameCount(0)))
        {
          burstFrame = 0;
          burstDone = true;
        }
      }
    }
    else
    {
      if (!monsterCasting) {
        drawOutlinedText(graphics, skillNames[activeIndex], 12, 12, 0, skillNameColor);
      }
      if (partyCasting)
      {
        if (aniTimer == 0) {
          aniTimer = 1;
        }
        partySprites[partyQueue[0]].drawFrame(graphics, getSkillParam(activeIndex, 5), aniTimer - 1, 180, slotY[partyQueue[0]]);
        // Target effects start once the cast animation reaches castThreshold, then advance one
        // frame per call until skillAnim runs out of frames.
        if ((aniTimer >= castThreshold) && (skillAnimFrame < skillAnim.getFrameCount(0)))
        {
          // Column 1 of values 1 or 2 puts the effect on the party side (x 180), other values on
          // the monster side (x 60). Column 4 == 1 means a single target, otherwise every living
          // unit.
          if ((getSkillParam(activeIndex, 1) != 1) && (getSkillParam(activeIndex, 1) != 2))
          {
            if (getSkillParam(activeIndex, 4) != 1)
            {
              for (int i = 0; i < monsters.length; i++) {
                if (!monsters[i].dying) {
                  skillAnim.drawFrame(graphics, 0, skillAnimFrame, 60, slotY[i]);
                }
              }
            }
            else {
              skillAnim.drawFrame(graphics, 0, skillAnimFrame, 60, slotY[chosenTarget]);
            }
          }
          else if (getSkillParam(activeIndex, 4) != 1)
          {
            // Loops over partySprites but indexes partyFighters, so both arrays must have the same
            // length.
            for (int i = 0; i < partySprites.length; i++) {
              if (!partyFighters[i].dying) {
                skillAnim.drawFrame(graphics, 0, skillAnimFrame, 180, slotY[i]);
              }
            }
          }
          else
          {
            System.out.println("给单个人加血。。。。");
            
            skillAnim.drawFrame(graphics, 0, skillAnimFrame, 180, slotY[chosenTarget]);
          }
          skillAnimFrame += 1;
        }
      }
      else if (monsterCasting)
      {
        monsterSprites[monsterQueue[0]].drawFrame(graphics, getSkillParam(activeIndex, 5), aniTimer - 1, 60, slotY[monsterQueue[0]]);
        
        if ((aniTimer >= castThreshold) && (skillAnimFrame < skillAnim.getFrameCount(0)))
        {
          if (getSkillParam(activeIndex, 4) == 1) {
            skillAnim.drawFrame(graphics, 0, skillAnimFrame, 180, slotY[hitMemberIndex]);
          } else {
            System.out.println("gongji ");
            if ((activeIndex != 26) || (getSkillParam(activeIndex, 5) != 3)) {
              for (int i = 0; i < partyFighters.length; i++) {
                if (!partyFighters[i].dying) {
                  skillAnim.drawFrame(graphics, 0, skillAnimFrame, 180, slotY[i]);
                }
              }
            }
          }
          skillAnimFrame += 1;
        }
      }
    }
    graphics.setFont(TextStyle.defaultFont);
    if ((monstersHit) && (damageDealt > 0))
    {
      Actor[] targets = monsters;
      int numberX = 60;
      Image digitImage = redNumberImage;
      if (targetsParty)
      {
        targets = partyFighters;
        numberX = 175;
        digitImage = greenNumberImage;
      }
      if (isAreaSkill)
      {
        if (getSkillParam(activeIndex, 4) == 2)
        {
          for (int i = 0; i < targets.length; i++) {
            if (!targets[i].dying)
              drawNumber(graphics, damageDealt, numberX - 16, slotY[i] - 30 - aniTimer * 3, digitImage);
          }
        }
        else {
          drawNumber(graphics, damageDealt, numberX - 16, slotY[chosenTarget] - 30 - aniTimer * 3, digitImage);
        }
      }
      else {
        drawNumber(graphics, damageDealt, 44, slotY[chosenTarget] - 30 - aniTimer * 3, redNumberImage);
      }
    }
    if (partyHit) {
      if (!monsterHealing)
      {
        for (int i = 0; i < partyFighters.length; i++) {
          if (!partyFighters[i].dying)
          {
            if (multiTarget) {
              hitMemberIndex = i;
            }
            drawNumber(graphics, damageBase, 164, slotY[hitMemberIndex] - 30 - aniTimer * 3, redNumberImage);
          }
        }
      }
      else if (activeIndex == 1)
      {
        for (int i = 0; i < monsters.length; i++) {
          if (!monsters[i].dying)
            drawNumber(graphics, monsterHealAmount, 44, slotY[i] - 30 - aniTimer * 3, greenNumberImage);
        }
      }
      else {
        drawNumber(graphics, monsterHealAmount, 44, slotY[0] - 30 - aniTimer * 3, greenNumberImage);
      }
    }
    graphics.setColor(4670517);
    graphics.fillRect(0, 250, 240, 10);
    graphics.drawImage(fightPlanImage, 0, 260, Graphics.TOP | Graphics.LEFT);
    ImageLoader.drawRotatedRegion(graphics, fightPlanImage, 0, 0, 120, 60, Sprite.TRANS_ROT180, 120, 260);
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
      length = turnQueue[0].length;
    }
    catch (Exception e)
    {
      return;
    }
    int[] queue = new int[length];
    int start = 0;
    // Values 0..2 in turnQueue[0] are party indices and values from 3 up are monster index + 3.
    // The queue starts at the acting member or monster depending on which side's last index is 0.
    if ((partyLastIndex == 0) && (monsterLastIndex == -1))
    {
      for (int k = 0; k < turnQueue[0].length; k++) {
        if (turnQueue[0][k] == partyQueue[0]) {
          start = k;
        }
      }
    }
    else if ((partyLastIndex == -1) && (monsterLastIndex == 0)) {
      for (int k = 0; k < turnQueue[0].length; k++) {
        if (turnQueue[0][k] - 3 == monsterQueue[0]) {
          start = k;
        }
      }
    }
    // rotate the turn order so that it starts at the acting unit
    for (int k = 0; k < queue.length; k++) {
      queue[k] = turnQueue[0][((start + k) % queue.length)];
    }
    int slot = 0;
    // slot counts only drawn entries, so missing or fallen monsters leave no gap, while fallen
    // members keep their slot under a dark overlay. Slots are 37 px apart from x = 10.
    for (int n = 0; n < queue.length; n++) {
      if (queue[n] <= 2)
      {
        graphics.drawImage(partyHeads[queue[n]], 10 + slot * 37, 267, Graphics.TOP | Graphics.LEFT);
        
        drawHealthBars(graphics, queue[n], 10 + slot * 37);
        if (partyFighters[queue[n]].dying) {
          ImageLoader.fillTranslucentRect(graphics, 1140850688, 10 + slot * 37, 267, 34, 46);
        } else if (((getSkillParam(activeIndex, 1) != 1) && (getSkillParam(activeIndex, 1) != 2)) || (chosenTarget != queue[n])) {
          if ((getSkillParam(activeIndex, 1) == 1) && (targetsAll)) {
            ImageLoader.fillTranslucentRect(graphics, 1157562368, 10 + slot * 37, 267, 34, 46);
          } else if (partyStates[queue[n]].ailment == 1) {
            ImageLoader.fillTranslucentRect(graphics, 1140915968, 10 + slot * 37, 267, 34, 46);
          } else if (partyStates[queue[n]].ailment == 2) {
            ImageLoader.fillTranslucentRect(graphics, 1157562623, 10 + slot * 37, 267, 34, 46);
          } else if (partyStates[queue[n]].ailment == 3) {
            ImageLoader.fillTranslucentRect(graphics, 1157627903, 10 + slot * 37, 267, 34, 46);
          }
        } else {
          ImageLoader.fillTranslucentRect(graphics, 1157562368, 10 + slot * 37, 267, 34, 46);
        }
      }
      else
      {
        if (queue[n] - 3 >= monsters.length) {
          continue;
        }
        try
        {
          if (monsters[(queue[n] - 3)].dying) {
            continue;
          }
        }
        catch (Exception e) {}
        graphics.drawImage(monsterHeads[(queue[n] - 3)], 10 + slot * 37, 267, Graphics.TOP | Graphics.LEFT);
        
        drawHealthBars(graphics, queue[n], 10 + slot * 37);
        // Monster portraits get tints only when column 1 is neither 1 nor 2.
        if ((getSkillParam(activeIndex, 1) != 1) && (getSkillParam(activeIndex, 1) != 2))
        {
          if ((chosenTarget != -1) && (chosenTarget + 3 == queue[n])) {
            ImageLoader.fillTranslucentRect(graphics, 1157562368, 10 + slot * 37, 267, 34, 42);
          } else if ((chosenTarget != -1) && (targetsAll)) {
            ImageLoader.fillTranslucentRect(graphics, 1157562368, 10 + slot * 37, 267, 34, 42);
          } else if (monsterStates[(queue[n] - 3)].ailment == 1) {
            ImageLoader.fillTranslucentRect(graphics, 1140915968, 10 + slot * 37, 267, 34, 42);
          } else if (monsterStates[(queue[n] - 3)].ailment == 2) {
            ImageLoader.fillTranslucentRect(graphics, 1157562623, 10 + slot * 37, 267, 34, 42);
          } else if (monsterStates[(queue[n] - 3)].ailment == 3) {
            ImageLoader.fillTranslucentRect(graphics, 1157627903, 10 + slot * 37, 267, 34, 42);
          }
        }
      }
      slot++;
    }
  }



    private void movePlayer(int moveKey)
    {
        Actor mainActor = UiAssets.player;
        mainActor.setDirectionKey(moveKey);
        // 角色碰撞框中心点
        int centerX = mainActor.mapX + mainActor.hitX + mainActor.hitWidth / 2;
        int centerY = mainActor.mapY + mainActor.hitY + mainActor.hitHeight / 2;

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
                if (centerY >= UiAssets.map.pixelHeight)
                {
                    centerY = UiAssets.map.pixelHeight - mainActor.moveStep / 2;
                }

                break;
            case 2:
                centerX += mainActor.moveStep;
                if (centerX >= UiAssets.map.pixelWidth)
                {
                    centerX = UiAssets.map.pixelWidth - mainActor.moveStep / 2;
                }

                break;
            default:
                break;
        }

        int tile = ScriptEngine.getTileIndex(centerX, centerY);
        String script = UiAssets.map.labelAt(tile);
        if (this.lastTile != tile)
        {

            if (ScriptEngine.runState == 0)
            {

                if (script != null)
                {
                    ScriptEngine.loadScript(mapPack, "/" + script);
                    ScriptEngine.runState = 1;
                }
            }
        }

        blockedByNpc = false;
        this.lastTile = tile;
        mainActor.lastMoveKey = moveKey;
        this.hitCount = 0;
        mainActor.setDirectionKey(mainActor.dirX);

        if (UiAssets.scriptEngine.checkMovable(mainActor))
        {
            this.slideChecked = false;
            UiAssets.scriptEngine.stepDirection(mainActor.dirX);
            ++this.hitCount;
            touchedNpcId = -1;
            mainActor.applyDirection(mainActor.lastMoveKey);
        }
        else
        {
            if (script == null && !blockedByNpc)
            {
                // When blocked on a tile without a script, look for a way around the obstacle.
                // This is worked out once per blocked key and kept in slideDirection; slideChecked
                // is only cleared after a successful move.
                if (!this.slideChecked)
                {
                    // 被挡住时检查两侧能否绕行
                    int direction = 0;
                    if (mainActor.dirY != 1 && mainActor.dirY != -1)
                    {
                        if (mainActor.dirY == 2 || mainActor.dirY == -2)
                        {
                            int offsetX = mainActor.dirY == -2 ? 16 : -16;

                            boolean sideUp = UiAssets.map.isPassable((mainActor.mapX + mainActor.hitX + mainActor.hitWidth / 2 + offsetX) / UiAssets.map.tileWidth, (mainActor.mapY + mainActor.hitY + mainActor.hitHeight / 2 - 16) / UiAssets.map.tileHeight);
                            boolean sideDown = UiAssets.map.isPassable((mainActor.mapX + mainActor.hitX + mainActor.hitWidth / 2 + offsetX) / UiAssets.map.tileWidth, (mainActor.mapY + mainActor.hitY + mainActor.hitHeight / 2 + 16) / UiAssets.map.tileHeight);
                            boolean centerUp = UiAssets.map.isPassable((mainActor.mapX + mainActor.hitX + mainActor.hitWidth / 2) / UiAssets.map.tileWidth, (mainActor.mapY + mainActor.hitY + mainActor.hitHeight / 2 - 16) / UiAssets.map.tileHeight);
                            boolean centerDown = UiAssets.map.isPassable((mainActor.mapX + mainActor.hitX + mainActor.hitWidth / 2) / UiAssets.map.tileWidth, (mainActor.mapY + mainActor.hitY + mainActor.hitHeight / 2 + 16) / UiAssets.map.tileHeight);
                            direction = sideUp && centerUp ? -1 : (sideDown && centerDown ? 1 : 0);
                        }
                    }
                    else
                    {
                        int offsetY = mainActor.dirY == 1 ? 16 : -16;

                        boolean sideLeft = UiAssets.map.isPassable((mainActor.mapX + mainActor.hitX + mainActor.hitWidth / 2 - 16) / UiAssets.map.tileWidth, (mainActor.mapY + mainActor.hitY + mainActor.hitHeight / 2 - offsetY) / UiAssets.map.tileHeight);
                        boolean sideRight = UiAssets.map.isPassable((mainActor.mapX + mainActor.hitX + mainActor.hitWidth / 2 + 16) / UiAssets.map.tileWidth, (mainActor.mapY + mainActor.hitY + mainActor.hitHeight / 2 - offsetY) / UiAssets.map.tileHeight);
                        boolean centerLeft = UiAssets.map.isPassable((mainActor.mapX + mainActor.hitX + mainActor.hitWidth / 2 - 16) / UiAssets.map.tileWidth, (mainActor.mapY + mainActor.hitY + mainActor.hitHeight / 2) / UiAssets.map.tileHeight);
                        boolean centerRight = UiAssets.map.isPassable((mainActor.mapX + mainActor.hitX + mainActor.hitWidth / 2 + 16) / UiAssets.map.tileWidth, (mainActor.mapY + mainActor.hitY + mainActor.hitHeight / 2) / UiAssets.map.tileHeight);
                        direction = sideLeft && centerLeft ? -2 : (sideRight && centerRight ? 2 : 0);
                    }

                    this.slideDirection = direction;
                    this.slideChecked = true;
                }
            }
            else
            {
                this.slideDirection = 0;
            }

            if (this.slideDirection != 0)
            {
                if (this.slideDirection == 2)
                {
                    mainActor.dirY = -2;
                }
                else if (this.slideDirection == -2)
                {
                    mainActor.dirY = 2;
                }
                else if (this.slideDirection == 1)
                {
                    mainActor.dirY = -1;
                }
                else if (this.slideDirection == -1)
                {
                    mainActor.dirY = 1;
                }
                if (UiAssets.scriptEngine.checkMovable(mainActor))
                {
                    UiAssets.scriptEngine.stepDirection(this.slideDirection);
                }
                else
                {
                    UiAssets.playerWalking = false;
                }

                mainActor.applyDirection(this.slideDirection);
            }
            else
            {
                UiAssets.playerWalking = false;
                mainActor.applyDirection(mainActor.lastMoveKey);
            }
        }

        // Records a position history with the newest entry at row 0. Each row shifts down one
        // place and the last row is dropped, so the history length is trail.length.
        if (UiAssets.playerWalking || scriptedMoving)
        {
            for (int i = UiAssets.trail.length - 1; i > 0; --i)
            {
                UiAssets.trail[i][0] = UiAssets.trail[i - 1][0];
                UiAssets.trail[i][1] = UiAssets.trail[i - 1][1];
                UiAssets.trail[i][2] = UiAssets.trail[i - 1][2];
            }

            UiAssets.trail[0][0] = mainActor.mapX;
            UiAssets.trail[0][1] = mainActor.mapY;
            UiAssets.trail[0][2] = mainActor.dirY;
        }

        for (int i = 1; i < party.size(); ++i)
        {
            Actor npc = (Actor) ScriptEngine.npcs.elementAt(i);
            if (UiAssets.scriptEngine.checkMovable(npc))
            {
                stepActor(npc, npc.dirX);
            }
            else
            {
                moveRandomly(npc, 1);
            }
        }

        // Steps count only while UiAssets.playerWalking is set; the blocked branches above clear it.
        if (UiAssets.playerWalking)
        {
            stepsSinceEncounter++;
        }

        if ((script == null) && randomEncounters)
        {
            if (encountersActive)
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
        volumeLabels[0] = "\u97f3\u91cf\uff1a";
        // Requires volumeMenu to exist. The label shows musicSetting[0] as a raw number.
        volumeMenu.items[0] = volumeLabels[0] + musicSetting[0];
    }

    private static void moveRandomly(Actor actor, int chance)
    {
        if (actor.kind < 4)
        {
            return;
        }

        UiAssets.random.nextInt();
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
        // Screen coordinates change only when id is 0. Map position and moveCount change only
        // for visible, enabled actors. The sign convention is -2 → +x, 2 → -x, -1 → +y, 1 → -y.
        if (actor.id == 0)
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
        }

        if (actor.visible && actor.enabled)
        {
            switch (direction)
            {
                case -2:
                    actor.mapX += actor.moveStep;
                    break;
                case -1:
                    actor.mapY += actor.moveStep;
                    break;
                case 1:
                    actor.mapY -= actor.moveStep;
                    break;
                case 2:
                    actor.mapX -= actor.moveStep;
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
        if (type == 0)
        {
            messageBox = new ScrollingMessage(text, 120, 55, TextStyle.defaultFont.getHeight(), 3, TextStyle.defaultFont, false);
        }
        else if (type == 1)
        {
            messageBox = new ScrollingMessage(text, 120, 100, TextStyle.defaultFont.getHeight(), 3, TextStyle.defaultFont, false);
        }
        else if (type == 2)
        {
            messageBox = new ScrollingMessage(text, 100, 80, TextStyle.defaultFont.getHeight(), 3, TextStyle.defaultFont, false);
        }
        else if (type == 3)
        {
            bottomOverlay = new ScrollingMessage(text, 160, 200, TextStyle.defaultFont.getHeight(), 3, TextStyle.defaultFont, true);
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
        if (id >= 0 && id < imageCache.length) {
            imageCache[id] = null;
            imageCacheNames[id] = null;
        }
    }

    public final void changeScene(int sceneId)
    {

        if (sceneId != 0 && sceneId != 1)
        {
            endBattle();
            // Turns the touchedNpcId NPC to face the player's direction: it only sets the key
            // when the directions already match, and applies a full direction change otherwise.
            if (UiAssets.scriptEngine.getNpc(touchedNpcId).visible)
            {
                if (UiAssets.scriptEngine.getNpc(touchedNpcId).dirY == UiAssets.player.dirY)
                {
                    UiAssets.scriptEngine.getNpc(touchedNpcId).setDirectionKey(UiAssets.player.dirY);
                }
                else
                {
                    UiAssets.scriptEngine.getNpc(touchedNpcId).applyDirection(UiAssets.player.dirY);
                }
            }
            ScriptEngine.runState = 0;
            gameState = 18;
        }
        else
        {
            // References are cleared before System.gc() so that the map images can be collected.
            // The player's animation is released before it is dropped.
            choiceMenu = null;
            statusMenu = null;
            shopMenu = null;
            shopListMenu = null;
            shopActionMenu = null;
            confirmMenu = null;
            mapTitle = null;
            npcIconImage = null;
            UiAssets.player.animation.release();
            UiAssets.player.animation = null;
            TileMap.cacheImage = null;
            if (UiAssets.map.tileImages != null)
            {
                for (int i = 0; i < UiAssets.map.tileImages.length; ++i)
                {
                    UiAssets.map.tileImages[i] = null;
                }
            }
            // 释放地图
            UiAssets.map = null;
            System.gc();

            // Only scene 0 stops music and reloads the menu assets. Scene 1 releases the map
            // but skips both.
            if (sceneId == 0)
            {

                if (UiAssets.music != null)
                {
                    UiAssets.music.rewind();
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
        ScriptEngine.setVar("money", money);
    }

    private static void createBattleMenu()
    {
        int itemHeight = 19;
        int itemWidth = 36;
        battleMenu = new ScrollText(battleLabels, 10, 90, 1, 1, 20);
        battleMenu.itemWidth = itemWidth;
        battleMenu.itemHeight = itemHeight;
        battleMenu.showFrame = false;
        ScrollText.activeMenu = battleMenu;
        battleMenu.x = 8;
        battleMenu.showCursor = true;
        battleMenu.gridMode = true;
    }

    public static void applyItemEffect(int heroIndex, int itemId, int count)
    {

        if (itemId >= 0 && itemId < baseCounts.length)
        {
            short itemType = itemTable[itemId][3];
            int removeAt = 0;
            heroMaxHp[heroIndex] += count * itemTable[itemId][7];
            heroMaxMp[heroIndex] += count * itemTable[itemId][8];
            attack[heroIndex] += count * itemTable[itemId][9] * 10;
            currentDefense[heroIndex] += count * itemTable[itemId][10] * 10;
            currentSpeed[heroIndex] += count * itemTable[itemId][11] * 10;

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
                    // Removing the last owned copy takes its type out of skillIds by shifting
                    // later entries left, and lowers that hero's lastSkillIndex count.
                    if (itemOwnedCounts[heroIndex][itemType] == 1)
                    {
                        for (int i = 0; i < skillIds[heroIndex].length; ++i)
                        {
                            if (skillIds[heroIndex][i] == itemType)
                            {
                                skillIds[heroIndex][i] = -1;
                                removeAt = i;
                                break;
                            }
                        }
                        for (int i = removeAt; i < skillIds[heroIndex].length - 1; i++)
                        {
                            skillIds[heroIndex][i] = skillIds[heroIndex][i + 1];
                        }
                        --lastSkillIndex[heroIndex];
                    }

                    --itemOwnedCounts[heroIndex][itemType];
                }
            }

            if (curLife[heroIndex] > heroMaxHp[heroIndex])
            {
                curLife[heroIndex] = heroMaxHp[heroIndex];
            }

            if (curMana[heroIndex] > heroMaxMp[heroIndex])
            {
                curMana[heroIndex] = heroMaxMp[heroIndex];
            }
        }
    }

    public final void readBattleArgs(String line, int index)
    {
        dropItem = UiAssets.scriptEngine.getIntArg(line, index);
        battleStartScript = UiAssets.scriptEngine.getArg(line, index + 1);
        monsterSpecialScript = UiAssets.scriptEngine.getArg(line, index + 2);
        winScript = UiAssets.scriptEngine.getArg(line, index + 3);
        enemyCount = UiAssets.scriptEngine.getIntArg(line, index + 4);
        fixedExp = UiAssets.scriptEngine.getIntArg(line, index + 5);
        monsterSkillId = UiAssets.scriptEngine.getIntArg(line, index + 6);
        monsterSkillDamage = UiAssets.scriptEngine.getIntArg(line, index + 7);
        monsterSkillChance = UiAssets.scriptEngine.getIntArg(line, index + 8);
        monsterHealMode = UiAssets.scriptEngine.getIntArg(line, index + 9);
        monsterHealAmount = UiAssets.scriptEngine.getIntArg(line, index + 10);
        monsterHealLimit = UiAssets.scriptEngine.getIntArg(line, index + 11);
        winAtRound = UiAssets.scriptEngine.getIntArg(line, index + 12);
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

        if (this.shopMode == 0)
        {
            // Buy mode lists shopStock at full price. shopStock must not be longer than
            // availableItemIds or listItemPrice.
            for (int i = 0; i < shopStock.length; ++i)
            {
                availableItemIds[i] = (byte) shopStock[i];
                listItemPrice[i] = itemTable[shopStock[i]][5];
                ++count;
            }
        }
        else
        {
            resetCounts();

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
                if (this.shopMode == 1)
                {
                    labels[i] = armNames[availableItemIds[i]] + "×" + counts[availableItemIds[i]] + " / " + listItemPrice[i] + "文";
                }
                else
                {
                    labels[i] = armNames[availableItemIds[i]] + " / " + listItemPrice[i] + "文";
                }
            }
        }

        if (labels == null)
        {
            this.shopMenu = null;
            gameState = 18;
            ScriptEngine.showMessage("没有任何物品", 2000, false);
            return;
        }

        this.shopListMenu = new ScrollText(labels, 0, 25, 5, 1, 130);
        this.shopListMenu.centerHorizontally();
        gameState = 112;
    }

    public final void openShopMenu()
    {
        String[] labels = new String[shopMenuLabels.length];

        // The menu receives its own copy of shopMenuLabels.
        for (int i = 0; i < shopMenuLabels.length; ++i)
        {
            labels[i] = shopMenuLabels[i];
        }

        this.shopMenu = new ScrollText(labels, 0, 40, 2, 1, 78);
        this.shopMenu.centerHorizontally();
        gameState = 109;
    }

    public static void drawBar(Graphics g, int x, int y, int width, int height)
    {
        UiAssets.windowBorder.drawBox(g, x, y, width, height, 0);
    }

    public static int getItemField(int itemId, int fieldIndex)
    {
        return itemTable[itemId][fieldIndex];
    }

    private static int getSkillParam(int row, int col)
    {
        // Row -1 is a sentinel that returns -1 without touching skillTable.
        if (row == -1)
        {
            return -1;
        }

        return skillTable[row][col];
    }

    public static int getBaseStat(int row, int col)
    {
        return spriteTable[row][col];
    }

    private void clearFocus(boolean partySide)
    {
        if (partySide)
        {
            // If the skillIds entry at the selected menu index equals 1, every member's
            // highlight is cleared. Otherwise only the focused member's highlight is cleared.
            if (skillIds[partyFighters[partyQueue[0]].kind][skillMenu.getSelectedIndex()] == 1)
            {
                for (int i = 0; i < partyFighters.length; ++i)
                {
                    partyFighters[i].showBanner = false;
                }
            }
            else
            {
                partyFighters[chosenTarget].showBanner = false;
            }
        }
        else if (targetsAll)
        {
            for (int i = 0; i < monsters.length; ++i)
            {
                monsters[i].showBanner = false;
            }
        }
        else
        {
            monsters[chosenTarget].showBanner = false;
        }

        chosenTarget = -1;
    }

    private static void waitForSelection()
    {
        inputLocked = true;

        // A new target is chosen only when there is no focus (-1). If a focus already exists,
        // inputLocked stays true on return.
        if (chosenTarget == -1)
        {
            boolean searching = true;
            int index = 0;
            // 跳过已倒下的目标
            while (searching)
            {
                if (monsters[index].dying)
                {
                    ++index;
                    if (index > monsters.length - 1)
                    {
                        index = 0;
                    }
                }
                else
                {
                    monsters[index].showBanner = true;
                    chosenTarget = index;
                    searching = false;
                }
            }

            battleMenu.showCursor = false;
            ScrollText.activeMenu = battleMenu;
            inputLocked = false;
        }
    }

    private void moveFocus(Actor[] actors, int key)
    {
        if (chosenTarget >= 0)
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

                    actors[chosenTarget].showBanner = false;

                    boolean searching = true;
                    // Steps forward through indices 0 to 2. An index past the end wraps to 0.
                    // Fallen actors are skipped unless skill param 1 of activeIndex is
                    // 2. If every candidate is skipped, this loop never ends.
                    while (searching)
                    {
                        if (chosenTarget == 0)
                        {
                            chosenTarget = 1;
                        }
                        else if (chosenTarget == 1)
                        {
                            chosenTarget = 2;
                        }
                        else if (chosenTarget == 2)
                        {
                            chosenTarget = 0;
                        }

                        if (chosenTarget > actors.length - 1)
                        {
                            chosenTarget = 0;
                        }

                        // 跳过已死亡目标
                        if (actors[chosenTarget].dying && (getSkillParam(this.activeIndex, 1) != 2))
                        {
                            continue;
                        }

                        actors[chosenTarget].showBanner = true;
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

                    actors[chosenTarget].showBanner = false;

                    boolean searching = true;
                    while (searching)
                    {
                        if (chosenTarget == 0)
                        {
                            chosenTarget = 2;
                        }
                        else if (chosenTarget == 1)
                        {
                            chosenTarget = 0;
                        }
                        else if (chosenTarget == 2)
                        {
                            chosenTarget = 1;
                        }

                        if (chosenTarget > actors.length - 1)
                        {
                            chosenTarget = 1;
                        }

                        // 跳过已死亡目标
                        if (actors[chosenTarget].dying && (getSkillParam(this.activeIndex, 1) != 2))
                        {
                            continue;
                        }

                        actors[chosenTarget].showBanner = true;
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
        partyFighters[partyQueue[0]].showBanner = false;

        // Shifts the queue left by one. partyQueue must have more than partyLastIndex entries,
        // and the last entry remains duplicated.
        for (int i = 0; i < this.partyLastIndex; ++i)
        {
            partyQueue[i] = partyQueue[i + 1];
        }
    }

    private void openSkillMenu(int index, int flag)
    {
        boolean fromPartyFighters = true;

        int actorIndex = index;
        int heroKind = 0;

        if (!fromPartyFighters)
        {
            heroKind = ((Actor) party.elementAt(actorIndex)).kind;
        }
        else
        {
            heroKind = partyFighters[actorIndex].kind;
        }

        byte lastSkill = lastSkillIndex[heroKind];
        String[] names = null;
        // Lists the first lastSkillIndex[kind]+1 skills. A negative count leaves names null.
        if (lastSkill >= 0)
        {
            names = new String[lastSkill + 1];
            for (int j = 0; j < lastSkill + 1; ++j)
            {
                names[j] = skillNames[skillIds[heroKind][j]];
            }
        }

        skillMenu = new ScrollText(names, 20, 70, 3, 1, 100);
        skillMenu.hasDescription = true;
        ScrollText.activeMenu = skillMenu;
        skillMenu.centerHorizontally();
        skillMenu.showCursor = true;
        gameState = 23;
    }

    private static ScrollText createMenu(String[] labels)
    {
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

        for (int i = 0; i < baseCounts.length; ++i)
        {
            ownedItemIds[i] = -1;
            if (counts[i] > 0)
            {
                ownedItemIds[count] = (byte) i;
                ++count;
            }
        }

        if (count > 0)
        {
            result = new byte[count];

            for (int i = 0; i < count; ++i)
            {
                result[i] = ownedItemIds[i];
            }

            return result;
        }

        return result;
    }


   private void applyAction(int action) {
      aniState = -1;
      // aniTimer keeps running while partyCasting is set.
      if(!partyCasting) {
         this.aniTimer = 0;
      }

      switch(action) {
      case 24:
         inputLocked = false;
         gameState = 15;
         loadMusic();
         releaseResources();
         break;
      case 25:
         partyAttacking = false;
         partyFighters[partyQueue[0]].clearBlocked();
         monsterHp[chosenTarget] -= this.lastDamage;
         if(monsterHp[chosenTarget] < 0) {
            monsterHp[chosenTarget] = 0;
            monsters[chosenTarget].hp = 0;
         }

         this.changeState(28);
         break;
      case 26:
         monsterAttacking = false;
         this.changeState(27);
         break;
      case 27: {
         this.actionDone = false;
         if(monsters[monsterQueue[0]].lifeTime < 0) {
            monsters[monsterQueue[0]].lifeTime = 0;
         }

         partyHit = false;
         this.hitEffectFrame = 0;
         int kind = partyFighters[hitMemberIndex].kind;
         // The monsterHealing path adds damageBase to hp, capped at maxHp. A skill param 4 value
         // of 2 applies it to every non-dying unit in monsters instead of only the front of the
         // queue.
         if(this.monsterHealing) {
            if(getSkillParam(this.activeIndex, 4) == 2) {
               for(int unit = 0; unit < monsters.length; unit++) {
                  if(!monsters[unit].dying) {
                     monsters[unit].hp += this.damageBase;
                     if(monsters[unit].hp > monsters[unit].maxHp) {
                        monsters[unit].hp = monsters[unit].maxHp;
                     }
                  }
               }
            } else {
               monsters[monsterQueue[0]].hp += this.damageBase;
               if(monsters[monsterQueue[0]].hp > monsters[monsterQueue[0]].maxHp) {
                  monsters[monsterQueue[0]].hp = monsters[monsterQueue[0]].maxHp;
               }
            }
         } else if(this.multiTarget) {
            for(int unit = 0; unit < partyFighters.length; unit++) {
               if(!partyFighters[unit].dying) {
                  battleHp[partyFighters[unit].kind] -= this.damageBase;
                  if(battleHp[partyFighters[unit].kind] < 0) {
                     battleHp[partyFighters[unit].kind] = 0;
                  }

                  if(this.partyStates[unit].ailment == 3) {
                     this.partyStates[unit].ailment = 0;
                  }

                  this.applyUnitEffect(unit);
               }
            }
         } else {
            battleHp[partyFighters[hitMemberIndex].kind] -= this.damageBase;
            if(battleHp[partyFighters[hitMemberIndex].kind] < 0) {
               battleHp[partyFighters[hitMemberIndex].kind] = 0;
            }

            if(this.partyStates[hitMemberIndex].ailment == 3) {
               this.partyStates[hitMemberIndex].ailment = 0;
            }

            this.applyUnitEffect(hitMemberIndex);
         }

         this.activeIndex = -1;
         int unit = 0;

         // remove every unit whose hit points ran out from the turn queue and the alive list
         while(unit < partyFighters.length) {
            if(!partyFighters[unit].dying) {
               // In multiTarget mode each live unit is checked in turn. Otherwise only
               // hitMemberIndex is checked and the loop stops at the first live unit.
               if(this.multiTarget) {
                  hitMemberIndex = unit;
               }

               if(battleHp[partyFighters[hitMemberIndex].kind] <= 0) {
                  battleHp[partyFighters[hitMemberIndex].kind] = 0;
                  curLife[partyFighters[hitMemberIndex].kind] = 0;
                  partyFighters[hitMemberIndex].dying = true;
                  --this.partyAliveList[0];
                  // inputLocked stays true only while releasePanels runs.
                  inputLocked = true;
                  this.releasePanels();
                  inputLocked = false;
                  // Once the count at partyAliveList[0] reaches zero, action 32 runs and this call
                  // returns at once. The queue cleanup, advanceTurn, sortTurnQueue and System.gc
                  // below are all skipped.
                  if(this.partyAliveList[0] <= 0) {
                     this.partyAliveList[0] = 0;
                     this.applyAction(32);
                     return;
                  }

                  int queuePos = -1;

                  // The unit is dropped from the partyQueue queue by shifting later entries
                  // left. partyLastIndex is not changed here.
                  for(int j = 0; j <= this.partyLastIndex; ++j) {
                     if(partyQueue[j] == hitMemberIndex) {
                        queuePos = j;
                        break;
                     }
                  }

                  if(queuePos >= 0) {
                     for(int j = queuePos; j < this.partyLastIndex; ++j) {
                        partyQueue[j] = partyQueue[j + 1];
                     }
                  }

                  int listPos = -1;

                  for(int j = 1; j <= this.partyAliveList[0] + 1; ++j) {
                     if(this.partyAliveList[j] == hitMemberIndex) {
                        listPos = j;
                        break;
                     }
                  }

                  if(listPos >= 0) {
                     for(int j = listPos; j < this.partyAliveList[0] + 1; ++j) {
                        this.partyAliveList[j] = this.partyAliveList[j + 1];
                     }
                  }

                  this.partyAliveList[this.partyAliveList[0] + 1] = -1;
               }

               if(!this.multiTarget) {
                  break;
               }
            }

            ++unit;
         }

         // kind was read before hitMemberIndex could change. After the hit the acting unit
         // leaves the front of monsterQueue.
         if(curLife[kind] >= 0) {
            monsters[monsterQueue[0]].showBanner = false;
            this.monsterActed[monsterQueue[0]] = 0;

            for(int j = 0; j < this.monsterLastIndex; ++j) {
               monsterQueue[j] = monsterQueue[j + 1];
            }
         }

         hitMemberIndex = -1;
         inputLocked = false;
         if(this.monsterStates[monsterQueue[0]].ailment == 1) {
            System.out.println("4472行：开始敌人中毒受伤掉血。");
            this.changeState(39);
            return;
         }
         break;
      }
      case 28: {
         this.actionDone = false;
         monstersHit = false;
         this.isAreaSkill = false;
         if(partyCasting) {
            partyCasting = false;
         }

         this.hitEffectFrame = 0;
         int killed = 0;
         Actor[] targets = monsters;
         int firstTarget = chosenTarget;
         if(this.targetsParty) {
            targets = partyFighters;

            for(int unit = 0; unit < partyFighters.length; ++unit) {
               // A skill param 1 value of 2 lets dying units be included. A param 4 value of 1
               // limits the effect to chosenTarget alone and breaks after one unit.
               if(!partyFighters[unit].dying || getSkillParam(this.activeIndex, 1) == 2) {
                  if(getSkillParam(this.activeIndex, 4) == 1) {
                     unit = chosenTarget;
                  }

                  int kind = partyFighters[unit].kind;
                  battleHp[kind] += this.damageDealt;
                  // Restored hit points are capped at heroMaxHp for the same kind.
                  if(battleHp[kind] > heroMaxHp[kind]) {
                     battleHp[kind] = heroMaxHp[kind];
                  }

                  if(getSkillParam(this.activeIndex, 4) == 1) {
                     break;
                  }
               }
            }
         } else {
            for(int unit = 0; unit < monsters.length; ++unit) {
               if(!monsters[unit].dying) {
                  if(this.targetsAll) {
                     chosenTarget = unit;
                  }

                  if(this.monsterStates[chosenTarget].ailment == 3) {
                     this.monsterStates[chosenTarget].ailment = 0;
                  }

                  if(this.activeIndex != -1 && getSkillParam(this.activeIndex, 8) != 0) {
                     // Effects 4, 5 and 6 exclude each other. Setting one stat bonus restores the
                     // other two stats from baseAttack, baseDefense or baseSpeed and clears their
                     // timers.
                     switch(getSkillParam(this.activeIndex, 8)) {
                     case 1:
                        this.monsterStates[chosenTarget].ailment = 1;
                        this.monsterStates[chosenTarget].poisonTurns = getSkillParam(this.activeIndex, 9);
                        this.monsterStates[chosenTarget].poisonDamage = getSkillParam(this.activeIndex, 10);
                        break;
                     case 2:
                        this.monsterStates[chosenTarget].ailment = 2;
                        this.monsterStates[chosenTarget].paralysisTurns = getSkillParam(this.activeIndex, 9);
                        break;
                     case 3:
                        this.monsterStates[chosenTarget].ailment = 3;
                        this.monsterStates[chosenTarget].sleepTurns = getSkillParam(this.activeIndex, 9);
                        break;
                     case 4:
                        this.monsterStates[chosenTarget].attackBoostTurns = getSkillParam(this.activeIndex, 9);
                        monsters[chosenTarget].attack = this.monsterStates[chosenTarget].baseAttack;
                        monsters[chosenTarget].attack += getSkillParam(this.activeIndex, 10);
                        if(this.monsterStates[chosenTarget].defenseBoostTurns != 0) {
                           this.monsterStates[chosenTarget].defenseBoostTurns = 0;
                           monsters[chosenTarget].defense = this.monsterStates[chosenTarget].baseDefense;
                        }

                        if(this.monsterStates[chosenTarget].speedBoostTurns != 0) {
                           this.monsterStates[chosenTarget].speedBoostTurns = 0;
                           monsters[chosenTarget].battleSpeed = this.monsterStates[chosenTarget].baseSpeed;
                        }
                        break;
                     case 5:
                        this.monsterStates[chosenTarget].defenseBoostTurns = getSkillParam(this.activeIndex, 9);
                        monsters[chosenTarget].defense = this.monsterStates[chosenTarget].baseDefense;
                        monsters[chosenTarget].defense += getSkillParam(this.activeIndex, 10);
                        if(this.monsterStates[chosenTarget].attackBoostTurns != 0) {
                           this.monsterStates[chosenTarget].attackBoostTurns = 0;
                           monsters[chosenTarget].attack = this.monsterStates[chosenTarget].baseAttack;
                        }

                        if(this.monsterStates[chosenTarget].speedBoostTurns != 0) {
                           this.monsterStates[chosenTarget].speedBoostTurns = 0;
                           monsters[chosenTarget].battleSpeed = this.monsterStates[chosenTarget].baseSpeed;
                        }
                        break;
                     case 6:
                        this.monsterStates[chosenTarget].speedBoostTurns = getSkillParam(this.activeIndex, 9);
                        monsters[chosenTarget].battleSpeed = this.monsterStates[chosenTarget].baseSpeed;
                        monsters[chosenTarget].battleSpeed += getSkillParam(this.activeIndex, 10);
                        if(this.monsterStates[chosenTarget].attackBoostTurns != 0) {
                           this.monsterStates[chosenTarget].attackBoostTurns = 0;
                           monsters[chosenTarget].attack = this.monsterStates[chosenTarget].baseAttack;
                        }

                        if(this.monsterStates[chosenTarget].defenseBoostTurns != 0) {
                           this.monsterStates[chosenTarget].defenseBoostTurns = 0;
                           monsters[chosenTarget].defense = this.monsterStates[chosenTarget].baseDefense;
                        }
                        break;
                     default:
                        break;
                     }
                  }

                  // monsterAliveList follows the same layout as partyAliveList, with the count in
                  // slot 0 and the indices after it ended by -1.
                  if(monsterHp[chosenTarget] <= 0) {
                     monsters[chosenTarget].dying = true;
                     --this.monsterAliveList[0];
                     if(this.monsterAliveList[0] <= 0) {
                        this.applyAction(32);
                        return;
                     }

                     int queuePos = -1;

                     // The dead unit is removed from the monsterQueue queue. monsterLastIndex is
                     // left as it is.
                     for(int j = 0; j <= this.monsterLastIndex; ++j) {
                        if(monsterQueue[j] == chosenTarget) {
                           queuePos = j;
                           break;
                        }
                     }

                     if(queuePos >= 0) {
                        for(int j = queuePos; j < this.monsterLastIndex; ++j) {
                           monsterQueue[j] = monsterQueue[j + 1];
                        }
                     }

                     int listPos = -1;

                     for(int j = 1; j <= this.monsterAliveList[0] + 1; ++j) {
                        if(this.monsterAliveList[j] == chosenTarget) {
                           listPos = j;
                           break;
                        }
                     }

                     if(listPos >= 0) {
                        for(int j = listPos; j < this.monsterAliveList[0] + 1; ++j) {
                           this.monsterAliveList[j] = this.monsterAliveList[j + 1];
                        }
                     }

                     this.monsterAliveList[this.monsterAliveList[0] + 1] = -1;
                     killed = 1;
                  }

                  if(!this.targetsAll) {
                     break;
                  }
               }
            }
         }

         this.activeIndex = -1;
         this.targetsAll = false;
         // firstTarget was captured before the loop could move chosenTarget. The partyQueue
         // queue advances only if that target's hp is positive or a unit in monsters died.
         if(targets[firstTarget].hp > 0 || killed != 0) {
            partyFighters[partyQueue[0]].showBanner = false;

            for(int j = 0; j < this.partyLastIndex; ++j) {
               partyQueue[j] = partyQueue[j + 1];
            }
         }

         chosenTarget = -1;
         this.targetsParty = false;
         inputLocked = false;
         // Status 1 on the member now at the front sends play to state 38.
         if(this.partyStates[partyQueue[0]].ailment == 1) {
            this.changeState(38);
         }
         break;
      }
      case 29:
         partyHit = false;
         monstersHit = false;
         this.battleWon = true;
         battleLoaded = true;

         // Current hit points of every party member's kind are copied into curLife before the
         // battle data is reset.
         for(int j = 0; j < party.size(); ++j) {
            int kind = ((Actor)party.elementAt(j)).kind;
            curLife[kind] = battleHp[kind];
         }

         if(this.partyAliveList[0] > 0) {
            if(monsterIds[0] >= 0) {
               if(winScript != null) {
                  // The win script loads only when scriptedBattle is set. monsterIds[0] is still
                  // cleared either way.
                  if(scriptedBattle) {
                     ScriptEngine.loadScript(mapPack, winScript);
                  }

                  monsterIds[0] = -1;
               }
            }

            scriptedBattle = false;
            gameState = 18;
            clampValues();
            this.endBattle();
            stepsSinceEncounter = 0;
            inputLocked = false;
            break;
         }

         monsterIds[0] = -1;
         clampValues();
         this.endBattle();
         stepsSinceEncounter = 0;
         gameState = 18;
         inputLocked = false;
         // This path runs when the count is not positive and loads "/end.s" from commonPack.
         ScriptEngine.loadScript(commonPack, "/end.s");
         break;
      case 30:
         // burstDone is left unchanged only for activeIndex values 5, 6, 17 and 18.
         if(activeIndex != 5 && activeIndex != 6 && activeIndex != 17 && activeIndex != 18) {
            this.burstDone = false;
         }

         partyCasting = false;
         this.isAreaSkill = true;
         // Damage is applied here only when skill param 1 is 0. The targetsAll flag spreads it to
         // every unit in monsters. monsterHp is floored at 0, which also zeroes hp.
         if(getSkillParam(this.activeIndex, 1) == 0) {
            if(this.targetsAll) {
               for(int unit = 0; unit < monsters.length; ++unit) {
                  monsterHp[unit] -= this.lastDamage;
                  if(monsterHp[unit] < 0) {
                     monsterHp[unit] = 0;
                     monsters[unit].hp = 0;
                  }
               }
            } else {
               monsterHp[chosenTarget] -= this.lastDamage;
               if(monsterHp[chosenTarget] < 0) {
                  monsterHp[chosenTarget] = 0;
                  monsters[chosenTarget].hp = 0;
               }
            }
         }

         aniState = 28;
         this.changeState(28);
         break;
      case 31:
         monsterCasting = false;
         this.burstDone = false;
         this.changeState(27);
         break;
      case 32:
         this.targetsAll = false;
         partyHit = false;
         monstersHit = false;
         inputLocked = true;
         aniReset = false;
         this.battleEnded = true;
         // Rewards are given only while the count at partyAliveList[0] is positive. Case 27 sets it
         // to 0 before calling here, so that path always takes the else branch.
         if(this.partyAliveList[0] > 0) {
            int attackSum = 0;

            for(int unit = 0; unit < monsters.length; ++unit) {
               attackSum += monsters[unit].attack * 10;
            }

            int exp;
            if((exp = attackSum * (100 + Math.abs(UiAssets.random.nextInt()) % 20) / 100) <= 0) {
               exp = (UiAssets.random.nextInt() >>> 1) % 20;
            }

            // A positive fixedExp replaces the rolled value, but the multipliers and halving
            // below still apply.
            if(fixedExp > 0) {
               exp = fixedExp;
            }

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

            // Experience is halved once if any Actor in party is dying, however many are.
            for(int j = 0; j < party.size(); ++j) {
               if(((Actor)party.elementAt(j)).dying) {
                  exp /= 2;
                  break;
               }
            }

            int moneyBase = 0;

            for(int unit = 0; unit < monsters.length; ++unit) {
               moneyBase += monsters[unit].maxHp * 20;
            }

            // The reward is moneyBase plus 0 up to moneyBase / 5 - 1. maxHp values 3 and 2 give a
            // base of 100 and a reward of 100 to 119.
            int money = moneyBase + Math.abs(UiAssets.random.nextInt()) % (moneyBase / 5);
            addMoney(money);
            int lines = 0;
            if(dropItem > 0) {
               this.rewardLines = new String[party.size() + 2];
               if(baseCounts[dropItem] < 99) {
                  ++baseCounts[dropItem];
               }

               this.rewardLines[0] = "得到铜钱：" + money;
               ++lines;
               this.rewardLines[1] = "得到：" + armNames[dropItem];
               ++lines;
            } else {
               int dropped;
               if((dropped = pickDropItem()) > 0) {
                  this.rewardLines = new String[party.size() + 2];
                  this.rewardLines[0] = "得到铜钱：" + money;
                  ++lines;
                  if(baseCounts[dropped] < 99) {
                     ++baseCounts[dropped];
                  }

                  this.rewardLines[1] = "得到：" + armNames[dropped];
                  ++lines;
               } else {
                  this.rewardLines = new String[party.size() + 1];
                  this.rewardLines[0] = "得到铜钱：" + money;
                  ++lines;
               }
            }

            if(partyFighters.length != 1) {
               for(int member = 0; member < partyFighters.length; ++member) {
                  this.rewardLines[member + lines] = partyFighters[member].tag + " " + "经验：" + "+" + exp;
               }
            } else {
               this.rewardLines[lines] = "经验：+" + exp;
            }

            for(int j = 0; j < 4; ++j) {
               attackBuff[j] = defenseBuff[j] = speedBuff[j] = 0;
               attack[j] = Math.abs(this.baseAttack[j]);
               currentDefense[j] = Math.abs(this.baseDefense[j]);
               currentSpeed[j] = Math.abs(this.baseSpeed[j]);
            }

            Vector levelUps = new Vector(10);

            for(int member = 0; member < partyFighters.length; ++member) {
               int kind = partyFighters[member].kind;
               if(heroLevels[kind] < 50) {
                  int oldLevel = heroLevels[kind];

                  // experience is added in steps of at most 500 so that each level threshold is checked
                  for(int step = 0; step <= exp / 500; ++step) {
                     if(step == exp / 500) {
                        expProgress[kind] = expProgress[kind] + exp % 500;
                     } else {
                        expProgress[kind] += 500L;
                     }

                     // levelStartExp[kind] holds the cumulative threshold already passed. A level
                     // is gained when progress reaches it plus getLevelCost(kind).
                     if(expProgress[kind] >= levelStartExp[kind] + getLevelCost(kind)) {
                        levelStartExp[kind] += getLevelCost(kind);
                        UiAssets.scriptEngine.levelUp(kind);
                     }
                  }

                  String prefix = "";
                  if(oldLevel < heroLevels[kind]) {
                     if(partyFighters.length > 1) {
                        prefix = partyFighters[member].tag + " ";
                     }

                     levelUps.addElement(prefix + "升级至：" + heroLevels[kind]);
                  }
               }
            }

            this.resultTimer = 10;
            if(levelUps.size() > 0) {
               this.levelUpLines = new String[levelUps.size()];

               for(int j = 0; j < levelUps.size(); ++j) {
                  this.levelUpLines[j] = (String)levelUps.elementAt(j);
               }

               this.resultTimer = 20;
            }
         } else {
            this.battleWon = false;
            this.resultTimer = 10;
         }

         inputLocked = false;
         break;
      case 37:
         this.changeState(28);
         this.keyBuffer = null;
         this.hasLoaded = false;
         break;
      case 38:
         partyHit = false;
         if(hitMemberIndex >= 0) {
            // Each tick takes damageBase from battleHp. poisonTurns counts the remaining ticks, and
            // the status clears once it drops below 0. If action 32 runs, execution continues
            // here.
            battleHp[partyFighters[hitMemberIndex].kind] -= this.damageBase;
            if(battleHp[partyFighters[hitMemberIndex].kind] <= 0) {
               battleHp[partyFighters[hitMemberIndex].kind] = 0;
               partyFighters[hitMemberIndex].dying = true;
               --this.partyAliveList[0];
               if(this.partyAliveList[0] <= 0) {
                  this.partyAliveList[0] = 0;
                  this.applyAction(32);
               }
            }

            --this.partyStates[hitMemberIndex].poisonTurns;
            if(this.partyStates[hitMemberIndex].poisonTurns < 0) {
               this.partyStates[hitMemberIndex].ailment = 0;
            }

            hitMemberIndex = -1;
         }
         break;
      case 39:
         monstersHit = false;
         if(chosenTarget >= 0) {
            // Each tick takes damageDealt from monsterHp. A unit reaching 0 dies, and poisonTurns
            // counts down the effect as in case 38.
            monsterHp[chosenTarget] -= this.damageDealt;
            if(monsterHp[chosenTarget] <= 0) {
               monsterHp[chosenTarget] = 0;
               monsters[chosenTarget].hp = 0;
               monsters[chosenTarget].dying = true;
               --this.monsterAliveList[0];
               if(this.monsterAliveList[0] <= 0) {
                  this.monsterAliveList[0] = 0;
                  this.applyAction(32);
               }
            }

            --this.monsterStates[chosenTarget].poisonTurns;
            if(this.monsterStates[chosenTarget].poisonTurns < 0) {
               this.monsterStates[chosenTarget].ailment = 0;
            }

            chosenTarget = -1;
         }
         break;
      case 40:
         this.changeState(30);
         break;
      default:
         break;
      }

      if(action == 27 || action == 28 || action == 39) {
         this.advanceTurn();
      }

      if(action == 24) {
         this.sortTurnQueue();
         // sortTurnQueue must run first. A front value of 0 to 2 starts the partyQueue queue.
         // Larger values start monsterQueue at value minus 3, so 4 gives 1. A last index of -1
         // marks that queue empty.
         if(turnQueue[0][0] <= 2) {
            partyQueue[0] = turnQueue[0][0];
            this.monsterLastIndex = -1;
            this.partyLastIndex = 0;
         } else {
            monsterQueue[0] = turnQueue[0][0] - 3;
            this.monsterLastIndex = 0;
            this.partyLastIndex = -1;
         }
      }

      System.gc();
   }

   // applies the status or stat effect of the current skill to one unit
   private void applyUnitEffect(int unit) {
      if(this.activeIndex != -1 && getSkillParam(this.activeIndex, 8) != 0) {
         switch(getSkillParam(this.activeIndex, 8)) {
         case 1:
            this.partyStates[unit].ailment = 1;
            this.partyStates[unit].poisonTurns = getSkillParam(this.activeIndex, 9);
            this.partyStates[unit].poisonDamage = getSkillParam(this.activeIndex, 10);
            break;
         case 2:
            this.partyStates[unit].ailment = 2;
            this.partyStates[unit].paralysisTurns = getSkillParam(this.activeIndex, 9);
            break;
         case 3:
            this.partyStates[unit].ailment = 3;
            this.partyStates[unit].sleepTurns = getSkillParam(this.activeIndex, 9);
            break;
         case 4:
            attackBuff[partyFighters[unit].kind] = getSkillParam(this.activeIndex, 9);
            attack[partyFighters[unit].kind] = this.baseAttack[partyFighters[unit].kind];
            attack[partyFighters[unit].kind] += getSkillParam(this.activeIndex, 10);
            if(defenseBuff[partyFighters[unit].kind] != 0) {
               defenseBuff[partyFighters[unit].kind] = 0;
               currentDefense[partyFighters[unit].kind] = this.baseDefense[partyFighters[unit].kind];
            }

            if(speedBuff[partyFighters[unit].kind] != 0) {
               speedBuff[partyFighters[unit].kind] = 0;
               currentSpeed[partyFighters[unit].kind] = this.baseSpeed[partyFighters[unit].kind];
            }
            break;
         case 5:
            defenseBuff[partyFighters[unit].kind] = getSkillParam(this.activeIndex, 9);
            currentDefense[partyFighters[unit].kind] = this.baseDefense[partyFighters[unit].kind];
            currentDefense[partyFighters[unit].kind] += getSkillParam(this.activeIndex, 10);
            if(attackBuff[partyFighters[unit].kind] != 0) {
               attackBuff[partyFighters[unit].kind] = 0;
               attack[partyFighters[unit].kind] = this.baseAttack[partyFighters[unit].kind];
            }

            if(speedBuff[partyFighters[unit].kind] != 0) {
               speedBuff[partyFighters[unit].kind] = 0;
               currentSpeed[partyFighters[unit].kind] = this.baseSpeed[partyFighters[unit].kind];
            }
            break;
         case 6:
            speedBuff[partyFighters[unit].kind] = getSkillParam(this.activeIndex, 9);
            currentSpeed[partyFighters[unit].kind] = this.baseSpeed[partyFighters[unit].kind];
            currentSpeed[partyFighters[unit].kind] += getSkillParam(this.activeIndex, 10);
            if(attackBuff[partyFighters[unit].kind] != 0) {
               attackBuff[partyFighters[unit].kind] = 0;
               attack[partyFighters[unit].kind] = this.baseAttack[partyFighters[unit].kind];
            }

            if(defenseBuff[partyFighters[unit].kind] != 0) {
               defenseBuff[partyFighters[unit].kind] = 0;
               currentDefense[partyFighters[unit].kind] = this.baseDefense[partyFighters[unit].kind];
            }
            break;
         default:
            break;
         }

      }
   }
}
