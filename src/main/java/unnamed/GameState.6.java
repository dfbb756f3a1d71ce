package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable {
    public boolean enabled = false;
    public static boolean paused;
    private int[] challengeKeys;
    // key codes of the digit keys '1'..'9'
    private static final int[] digitKeyCodes = {49, 50, 51, 52, 53, 54, 55, 56, 57};
    private static int skillAttribute;
    private CommonSpriteHandler skillAnim;
    private CommonSpriteHandler enemySprite;
    public static CommonSpriteHandler activeSprite;
    private static CommonSpriteHandler bgState;
    public static CommonSpriteHandler sleepingAnim;
    private Actor currentFighter;
    private FrameCycler battleState;
    private int pressedTicks;
    private CommonSpriteHandler[] frontSprites;
    private CommonSpriteHandler[] attackAnims;
    private FrameCycler[] enemyStates;
    private FrameCycler[] heroStates;
    private Image[] dialogImages;
    private Image[] heroHeads;
    public static int gameMode;
    private CommonSpriteHandler bombAnim;
    private boolean skillActive;
    private Image background3;
    private int animStep;
    private boolean isFinishDone;
    private int skillTimer;
    public static boolean battleOver = false;
    public static GameMidlet gameMidlet;
    public static int tickCount;
    public static int battleRound;
    public static int[] activeIndex2;
    private static int[] frameDelays;
    // turn order: row 0 holds fighter indices (second group offset by 3), row 1 their speed
    private static int[][] touchRegions;
    public static int enemyCount;
    public static int nameCount;
    public static int[] heroIds;
    public static int characterLevel;
    private static int mapWidth;
    public static int dropItem;
    private int attackPower;
    private int battleMode;
    private int hitTarget;
    private int luck;
    private int roundsPlayed;
    private int mpCost;
    private static int score;
    public static int offsetX;
    public static int offsetY;
    private int[] baseAttack;
    private int[] baseDefense;
    private int[] baseSpeed;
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
    private boolean attackQueued;
    private boolean multiTarget;
    private boolean autoAttack;
    static boolean hasSavedTeam;
    public static byte gameState;
    public static String playerName;
    private static String currentMapName;
    public static String statusText;
    public static int eventCode;
    public static String[] heroNames;
    static Image iconImage;
    static Image arrowImage;
    static Image menuText;
    private Image background2;
    private Image background;
    public static Image bannerImage;
    private static Image face;
    private static Image _lifeImg;
    public static int displayWidth;
    private int heroDamage;
    private int damageDealt;
    private int activeIndex;
    public static boolean playerTurn;
    private static boolean defending;
    public static boolean heroHurt;
    public static boolean enemyAttacking;
    public static boolean isSkillCasting;
    public static boolean enemyHurt;
    private static int aniState;
    public static Vector items;
    public static Actor[] enemies;
    public static Actor[] heroes;
    private int aniTimer;
    public static boolean aniReset;
    public static int defaultTeamId;
    private static String[] fightSpritePaths;
    private static String[] skillSpriteNames;
    public static boolean battleLoaded;
    static int[] attackBuffTurns;
    static int[] defenseBuffTurns;
    static int[] speedBuffTurns;
    public static int[] curLife;
    public static int[] maxHp;
    public static int[] currentSpeed;
    public static int[] currentAttack;
    public static int[] currentDefense;
    private static int[] energy;
    public static int[] currentHp;
    private ListMenu nameList;
    public static ListMenu activeDialog;

    private void setupSkill(int skillIndex, boolean byHero) {
        int targetSide = 0;
        if (byHero) {
            // nextInt() % 5 lies in -4..4, scaling damage to 96..104 percent with integer
            // division. For example, 250 becomes 240 to 260.
            damageDealt = computeDamage(skillIndex, enemies[activeIndex2[0]].kind)
                    * (100 + UiAssets.random.nextInt() % 5) / 100;
            // Skills whose column 1 is 2 instead deal a flat 15 percent of the active hero's
            // maxHp, so 200 gives 30.
            if (getMapCell(skillIndex, 1) == 2) {
                damageDealt = maxHp[activeHeroIndex] * 3 / 20;
            }
        } else {
            // The other path aims at side 1 while a skill is being cast, and at side 0 otherwise.
            if (isSkillCasting) {
                targetSide = 1;
            }
            selectTarget(targetSide);
        }
        skillAnim = new CommonSpriteHandler("/", skillSpriteNames[activeIndex]);
        skillTimer = 0;
        skillAttribute = getMapCell(activeIndex, 11);
    }

    /**
     * Only party members are moved. A registered one goes to its own slot unless it is locked, and
     * an unregistered one goes to slot 1.
     */
    private void processFighter(Actor actor) {
        if (ScriptEngine.isInParty(actor)) {
            if (UiAssets.timerEngine.hasFighter(actor)) {
                if (!actor.locked) {
                    placeFighter(actor, actor.slot);
                    return;
                }
            } else {
                placeFighter(actor, 1);
            }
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
        nameList = new ListMenu(names, 0, 100, nameCount, 1, 100);
        nameList.init();
        nameList.visible = true;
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
        if (attackBuffTurns[kind] > 0) {
            attackBuffTurns[kind]--;
            if (attackBuffTurns[kind] == 0) {
                currentAttack[kind] = baseAttack[kind];
            }
        }
        if (defenseBuffTurns[kind] > 0) {
            defenseBuffTurns[kind]--;
            if (defenseBuffTurns[kind] == 0) {
                currentDefense[kind] = baseDefense[kind];
            }
        }
        if (speedBuffTurns[kind] > 0) {
            speedBuffTurns[kind]--;
            if (speedBuffTurns[kind] == 0) {
                currentSpeed[kind] = baseSpeed[kind];
            }
        }
    }

    /**
     * Same countdown for heroes, restoring the values saved in heroStates. maxHealth is what the
     * turn queue reads as speed.
     */
    private void tickStatus(int index) {
        if (heroStates[index].attackTurns > 0) {
            heroStates[index].attackTurns--;
            if (heroStates[index].attackTurns == 0) {
                heroes[index].attack = heroStates[index].playerIndex;
            }
        }
        if (heroStates[index].defenseTurns > 0) {
            heroStates[index].defenseTurns--;
            if (heroStates[index].defenseTurns == 0) {
                heroes[index].defense = heroStates[index].timerIndex;
            }
        }
        if (heroStates[index].speedTurns > 0) {
            heroStates[index].speedTurns--;
            if (heroStates[index].speedTurns == 0) {
                heroes[index].maxHealth = heroStates[index].bankIndex;
            }
        }
    }

    /**
     * Null images are skipped instead of drawn.
     */
    private static void drawImage(Graphics graphics, Image image, int x, int y) {
        if (image != null) {
            graphics.drawImage(image, x, y, ScreenConfig.anchor);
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
                playerTurn = true;
                selectTarget(0);
                animStep = 1;
                return;
            case 26:
                enemyHurt = false;
                playerTurn = false;
                multiTarget = false;
                resetActions();
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i].showShadow = false;
                }
                gameState = 15;
                enemyAttacking = true;
                // Picks a random living entry. The remainder is made non-negative and stays below
                // the count in aliveList[0], and the +1 skips the count slot, so a count of 3
                // gives slots 1 to 3. aliveList[0] must not be zero, or the modulo throws
                // ArithmeticException.
                activeEnemyIndex = aliveList[Math.abs(UiAssets.random.nextInt() % aliveList[0]) + 1];
                selectTarget(1);
                animStep = 1;
                return;
            case 27:
                heroHurt = true;
                return;
            case 28:
                enemyHurt = true;
                return;
            case 30:
                skillActive = true;
                defending = true;
                return;
            case 31:
                skillActive = true;
                activeIndex = mapWidth;
                // A column 4 value of 2 marks the skill as multi-target.
                multiTarget = false;
                if (getMapCell(activeIndex, 4) == 2) {
                    multiTarget = true;
                }
                isSkillCasting = true;
                resetActions();
                gameState = 15;
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i].showShadow = false;
                }
                activeEnemyIndex = aliveList[Math.abs(UiAssets.random.nextInt() % aliveList[0]) + 1];
                setupSkill(activeIndex, false);
                return;
            case 37:
                {
                    int count = 1;
                    GameState self = this;
                    challengeKeys = new int[1];
                    int[] keys = digitKeyCodes;
                    // shuffle the key codes in place
                    for (int i = 0; i < keys.length; i++) {
                        // Unsigned shift clears the sign bit, so the swap partner lies in
                        // i..length-1. keys is the static digitKeyCodes array itself, so the
                        // shuffled order carries over to the next call.
                        int swapIndex = (UiAssets.random.nextInt() >>> 1) % (keys.length - i) + i;
                        int tmp = keys[i];
                        keys[i] = keys[swapIndex];
                        keys[swapIndex] = tmp;
                    }
                    int[] shuffled = keys;
                    // Only the first shuffled code is kept, giving one random key code from 49 to
                    // 57.
                    for (int i = 0; i < 1; i++) {
                        self.challengeKeys[0] = shuffled[0];
                    }
                    return;
                }
            case 38:
                heroHurt = true;
                activeEnemyIndex = activeIndex2[0];
                // nextInt() % 6 ranges from -5 to 5, so the damage stays within 5 of statusDamage.
                // Any result of 0 or less becomes 1.
                heroDamage = enemyStates[activeIndex2[0]].statusDamage + UiAssets.random.nextInt() % 6;
                if (heroDamage <= 0) {
                    heroDamage = 1;
                    return;
                }
                break;
            case 39:
                enemyHurt = true;
                activeHeroIndex = frameDelays[0];
                damageDealt = heroStates[frameDelays[0]].statusDamage;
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
                        int unused = 0;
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
                System.out.println(new StringBuffer().append("FAS = ").append(statusText).toString());
                ScriptEngine.loadScript(gameMidlet, statusText);
            }

            ++score;
        }
    }

    private void advanceTurn() {
        if (enemies != null && heroes != null) {
            GameState self = this;
            // Skips fighters that are dying or whose state has sprite index 2 or 3. Rotating also
            // counts those states down, so a stalled fighter returns once its counter drops below
            // zero. At least one fighter must be able to act, or this keeps rotating.
            do {
                self.rotateQueue();
            } while (self.currentFighter != null
                    && (self.currentFighter.dying || self.battleState.spriteIndex == 2
                    || self.battleState.spriteIndex == 3));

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
        int unusedA = 0;
        int unusedB = 0;
        int a = touchRegions[0][0];
        int b = touchRegions[1][0];
        for (int k = 0; k < touchRegions[0].length - 1; k++) {
            touchRegions[0][k] = touchRegions[0][k + 1];
            touchRegions[1][k] = touchRegions[1][k + 1];
        }

        touchRegions[0][touchRegions[0].length - 1] = a;
        touchRegions[1][touchRegions[1].length - 1] = b;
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
                changeFocus(autoAttack);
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
                if ((characterLevel == 0 || characterLevel == 1) && !currentMapName.equals("")) {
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
                createTitleMenu();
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
                    background3 = loadImage(new StringBuffer().append("/battlefield").append(gameMode).append(".png").toString());
                }

                if (aniTimer == 10) {
                    for (int k = 0; k < items.size(); ++k) {
                        Actor npc = (Actor) items.elementAt(k);
                        processFighter(npc.name);
                        npc.path = null;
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

                    if (background2 == null) {
                        background2 = loadImage("/red_num.png");
                    }

                    if (background == null) {
                        background = loadImage("/green_num.png");
                    }

                    if (_lifeImg == null) {
                        _lifeImg = loadImage("/armf.png");
                    }

                    bombAnim = new CommonSpriteHandler("/", "bomb");
                    enemySprite = new CommonSpriteHandler("/", "guangxiao-gongji");
                    activeSprite = new CommonSpriteHandler("/", "paralyzed");
                    bgState = new CommonSpriteHandler("/", "poisoned");
                    sleepingAnim = new CommonSpriteHandler("/", "sleeping");
                }

                if (aniTimer == 11) {
                    // Base stats for kinds 0 to 3 are saved here so tickHeroBuffs can restore them
                    // when a buff runs out.
                    for (int k = 0; k < 4; ++k) {
                        baseAttack[k] = currentAttack[k];
                        baseDefense[k] = currentDefense[k];
                        baseSpeed[k] = currentSpeed[k];
                    }

                    int unused = 0;
                    int heroCounter = 0;
                    Actor[] picked = new Actor[3];
                    // A heroIds[0] of 0 means a single default fighter and no drop item.
                    if (heroIds[0] == 0) {
                        dropItem = -1;
                        picked[0] = UiAssets.timerEngine.createFighter(defaultTeamId);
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
                        attackAnims = new CommonSpriteHandler[total];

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
                            String path = fightSpritePaths[heroes[heroCounter].kind];
                            attackAnims[heroCounter] = new CommonSpriteHandler("/", path);
                            heroStates[heroCounter] = new FrameCycler(attackAnims[heroCounter]);
                            // A coinValue of -1 falls back to head image 4.
                            if (heroes[heroCounter].coinValue == -1) {
                                heroes[heroCounter].coinValue = 4;
                            }

                            heroHeads[heroCounter] = loadImage(new StringBuffer().append("/fightHead/").append(heroes[heroCounter].coinValue).append(".png").toString());
                            heroCounter++;
                        }
                    } else {
                        int total;
                        // Without a saved team, one to three fighters are drawn at random from
                        // heroPool, and repeats are possible.
                        heroes = new Actor[total = Math.abs(UiAssets.random.nextInt() % 3) + 1];
                        energy = new int[total];
                        attackAnims = new CommonSpriteHandler[total];

                        for (int k = 0; k < total; ++k) {
                            int poolIndex = Math.abs(UiAssets.random.nextInt() % heroPool.length);
                            heroes[heroCounter] = new Actor(heroPool[poolIndex], k);
                            heroes[heroCounter].phase = heroes[heroCounter].spawnDelay;
                            energy[heroCounter] = heroes[heroCounter].spawnDelay;
                            String path = fightSpritePaths[heroes[heroCounter].kind];
                            attackAnims[heroCounter] = new CommonSpriteHandler("/", path);
                            heroStates[heroCounter] = new FrameCycler(attackAnims[heroCounter]);
                            if (heroes[heroCounter].coinValue == -1) {
                                heroes[heroCounter].coinValue = 4;
                            }

                            heroHeads[heroCounter] = loadImage(new StringBuffer().append("/fightHead/").append(heroes[heroCounter].coinValue).append(".png").toString());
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

                    if (face == null) {
                        face = loadImage("/up.png");
                    }

                    frontSprites = new CommonSpriteHandler[size];

                    for (int k = 0; k < size; ++k) {
                        frontSprites[k] = new CommonSpriteHandler("/", fightSpritePaths[((Actor) items.elementAt(k)).kind]);
                        enemyStates[k] = new FrameCycler(frontSprites[k]);
                        dialogImages[k] = loadImage(new StringBuffer().append("/fightHead/").append(enemies[k].coinValue).append(".png").toString());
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
                    int frameCount = frontSprites[activeIndex2[0]].getPartCount(getMapCell(activeIndex, 5));
                    if (aniTimer > frameCount) {
                        applyAction(30);
                        return;
                    }
                    break;
                }
            case 31:
                {
                    int unusedCount = 0;
                    int frameCount = attackAnims[frameDelays[0]].getPartCount(getMapCell(activeIndex, 5));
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
            UiAssets.bottomSprite.effectSlots[0] = null;
        } catch (Exception ignored) {
        }
    }
}
