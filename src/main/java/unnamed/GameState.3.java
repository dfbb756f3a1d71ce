package unnamed;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable {

    public boolean needsRedraw = false;

    private ScrollingLabel currentPanel;

    public static boolean musicOn;
    public static SpriteAnimation activeSprite;
    private static SpriteAnimation fallbackSprite;
    public static SpriteAnimation background;

    private Actor currentFighter;
    private FrameCycler battleState;
    private SpriteAnimation[] frontSprites;
    private FrameCycler[] enemyStates;
    private Image[] heroHeads;

    public static int gameMode;
    private SpriteAnimation bombAnim;
    public static boolean fastMode;
    public static boolean busy;
    public static boolean autoPlay;
    public static boolean battleEnded2 = false;
    public static boolean debug = false;
    private ScrollText2 bottomOverlay;
    public static PackFile gameMidlet;
    private static byte stage = 6;

    private int gameFlags;

    private long lastFrameTime;

    private static int pendingKey;
    private static boolean keyPending;
    public static int screenWidth;
    public static int screenHeight;
    private static int goldTotal;
    public static int currentScreen;
    public static int[] activeIndex2;
    private int pointerX;
    private int pointerY;
    public static int[] savedIds;
    public static int cursorRow;
    public static int level;
    public static int copperCoins;
    public static int characterLevel;
    public static int dropItem;
    private int playMinutes;
    public static int bonusLevel;
    public static int animTick;
    private int[] formationSlots;
    private int messageTimer;
    private static int activeHeroIndex;
    private boolean escaped;
    private boolean autoAttack;
    private boolean battleEnded;
    private static boolean[] flags;
    public static byte gameState;
    private byte bonusTier;
    private byte savedIdCount;
    public static String lastChoice;
    public static int eventCode;
    public static String hintText2;
    private byte expMultiplier;
    private boolean hasSpecial;
    private boolean hasBonus;
    private int damageDealt;
    private int activeIndex;
    public static byte confirmKey;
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

    public static boolean aniReset;
    public static String mapName;
    public static String[] skillDescriptions;
    public static byte[] flagBytes;
    public static int money;
    private int actorIndex;
    static byte[][] equipmentSlots;
    static int[] baseCounts;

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
    public static int[] currentHp;

    private static byte[][] itemOwnedCounts;
    public static byte[][] equippedIds;
    public static int battleTurn;
    public static int counterL;
    public static int counterM;
    public static int counterN;

    private ScrollText headerPanel;
    private ScrollText mainMenu;
    private ScrollText helpPanel;
    private ScrollText equipMenu;
    private ScrollText hudPanel;
    public static ScrollText activePanel;
    public static ScrollText activeDialog;
    private ScrollText dataManager;
    private ScrollText gameOverMenu;
    private ScrollText resultMenu;
    private ScrollText scorePanel;
    private ScrollText rewardMenu;
    private GameMenuScreen audio;

    // Writes the whole game state into the record store of the given slot.
    public final void saveGame(int slot) {
        // Before writing, the formation is rebuilt from the party size: one member gives {0, -1,
        // -1}, three give {0, 1, 2}, and two give 0 and -1 with slot 1 set to the kind of the
        // in-party actor among the first two script npcs. Any other size leaves the previous slots
        // untouched.
        int[] is;
        if (items.size() == 1) {
            formationSlots[0] = 0;
            is = formationSlots;
            formationSlots[2] = -1;
            is[1] = -1;
        } else if (items.size() == 2) {
            formationSlots[0] = 0;
            formationSlots[2] = -1;
            for (int idx = 0; idx < 2; idx++) {
                Actor fighter;
                if ((fighter = (Actor) ScriptEngine.npcs.elementAt(idx)).inParty) {
                    formationSlots[1] = fighter.kind;
                }
            }
        } else if (items.size() == 3) {
            for (int idx = 0; idx < 3; idx++) {
                formationSlots[idx] = idx;
            }
        }
        // Each slot keeps its own record store, named by the prefix plus the slot number, e.g.
        // slot 2 uses "weixiaobao_2"; the old store is deleted first so the store holds only this
        // one record.
        final int saveSlot = slot;
        final GameState self = this;
        try {
            RecordStorage.deleteStore("weixiaobao_" + saveSlot);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).writeShort(ScriptEngine.varCount);
            for (int idx = 0; idx < ScriptEngine.varCount; idx++) {
                out.writeInt(ScriptEngine.varValues[idx]);
            }
            out.writeShort(UiAssets.currentScene);
            out.writeShort(UiAssets.currentStage);
            out.writeShort(UiAssets.sceneBase.left);
            out.writeShort(UiAssets.sceneBase.top);
            out.writeShort(UiAssets.sceneBase.right);
            out.writeShort(UiAssets.sceneBase.bottom);
            out.writeByte(UiAssets.sceneBase.layer);
            out.writeByte(self.savedIdCount);
            int idx;
            for (idx = 0; idx < self.savedIdCount; idx++) {
                out.writeInt(savedIds[idx]);
            }
            // Each string is prefixed by a single length byte, so it must stay under 256
            // characters.
            out.writeByte(mapName.length());
            out.write(mapName.getBytes());
            out.writeByte(lastMessage.length());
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
                out.writeByte(self.formationSlots[idx]);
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
            self.playMinutes += (int) (System.currentTimeMillis() - self.lastFrameTime) / 60000;
            self.lastFrameTime = System.currentTimeMillis();
            out.writeInt(self.playMinutes);
            out.writeByte(self.bonusTier);
            out.writeByte(self.expMultiplier);
            out.writeBoolean(self.hasSpecial);
            out.writeBoolean(self.hasBonus);
            out.writeInt(self.gameFlags);
            out.writeUTF(ScriptEngine.currentLabel);
            out.writeInt(ScriptEngine.visitedLabels.size());
            for (idx = 0; idx < ScriptEngine.visitedLabels.size(); idx++) {
                out.writeUTF((String) ScriptEngine.visitedLabels.elementAt(idx));
            }
            out.writeBoolean(fastMode);
            out.writeBoolean(busy);
            out.writeBoolean(autoPlay);
            out.writeInt(battleTurn);
            out.writeInt(counterL);
            out.writeInt(counterM);
            out.writeInt(counterN);
            out.writeBoolean(debug);
            byte[] data = buffer.toByteArray();
            RecordStorage.appendRecord("weixiaobao_" + saveSlot, data);
            buffer.close();
            out.close();
            return;
        } catch (Exception ex) {
            Exception error = ex;
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Reports false when the store has no records and also when opening it throws, such as for a
     * slot never saved.
     */
    public static boolean hasSave(final int index) {
        boolean exists = false;
        try {
            if (RecordStorage.getRecordCount("weixiaobao_" + index) > 0) {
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
    public static long getLevelCost(final int index) {
        long unused = 0L;
        long cost;
        return cost = (heroLevels[index] + 1) * 80 * ((100 + heroLevels[index]) / 100);
    }

    // True for the confirm keys 5, 6 and 53.
    public static boolean findFighterById(final int keyCode) {
        if (keyCode != 6 && keyCode != 53 && keyCode != 5) {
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
        int abs = Math.abs(keyCode);
        // While busy, only key 7 does anything, by finishing the bottom overlay; other keys are
        // dropped rather than queued.
        if (busy2) {
            if (bottomOverlay != null && abs == 7) {
                bottomOverlay.finished = true;
            }
            return;
        }
        // A single slot holds the pending key, so a second press before the game loop takes it
        // replaces the first.
        pendingKey = abs;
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
                updateRenderer(keyCode);
                return;

            case 8:
                advanceCard(keyCode);
                return;

            case 9:
                advanceCardEnd(keyCode);
                return;

            case 10:
                // Confirm restores the panel only while bonusLevel is zero or below.
                if (findFighterById(keyCode) && bonusLevel <= 0) {
                    restorePanel();
                    return;
                }
                break;

            case 36:
                handleKeyPress(keyCode);
                return;

            case 56:
                handleNumericKey(keyCode);
                return;

            case 48:
                handleGameKey(keyCode);
                return;

            case 13:
                ((ScrollText) null).handleKey(keyCode);
                return;

            case 118:
                handleMusicKey(keyCode);
                return;

            case 99:
                handleSoftKeyPress(keyCode);
                return;

            case 89:
                handleMenuKey(keyCode);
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

            case 123:
                ((GameCanvas) null).keyPressed(keyCode);
                return;

            case 18:
                handleKey2(keyCode);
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
                    System.out.println(new StringBuffer().append("m_nTargetEnemyIdx \u9009\u62e9\u654c\u4eba\u5bf9\u8c61 = ").append(activeHeroIndex).toString());
                    switch (keyCode) {

                        case 5:
                        case 6:
                        case 53:
                            System.out.println("\u9009\u4e2d\u654c\u4eba\u540e\u5f00\u59cb\u6253\u67b6\u4e86\u3002");
                            tickBuffs(activeIndex2[0]);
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
                            changeFocus(autoAttack);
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
                handleMenuKey2(keyCode);
                return;

            case 33:
                handleScreenKey(keyCode);
                return;

            case 105:
                if (keyCode == 6) {
                    exitScreen();
                    return;
                }
                break;

            case 119:
                ((ScrollText) null).handleKey(keyCode);
                int r = ((ScrollText) null).getSelectedIndex();
                if (keyCode != 5 && keyCode != 53 && keyCode != 6) {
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
                if (r == ((ScrollText) null).visibleRows - 1) {
                    resultMenu = null;
                    System.gc();
                    gameOverMenu.makeActive();
                    gameState = 12;
                    return;
                }
                if (r == ((ScrollText) null).visibleRows - 2) {
                    ScriptEngine.showMessage(skillDescriptions[activeIndex], 0, false);
                    return;
                }
                if (getMapCell(activeIndex, 1) == 1 && getMapCell(activeIndex, 4) == 1) {
                    Actor a1 = (Actor) items.elementAt(r);
                    Actor a2 = (Actor) items.elementAt(actorIndex);
                    // nextInt() % 5 ranges from -4 to 4, so the amount is 96% to 104% of the
                    // computed value, e.g. 200 gives 192 to 208.
                    damageDealt = computeValue(activeIndex, a2.kind) * (100 + UiAssets.random.nextInt() % 5) / 100;
                    int cost = scoreFor(activeIndex);
                    // Mana is checked before anything changes, so a refused skill leaves every
                    // stat as it was.
                    if (curMana[a2.kind] < cost) {
                        ScriptEngine.showMessage("\u7075\u6c14\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u6b64\u6280\u80fd\uff01", 1000, false);
                        return;
                    }
                    // Both life values are raised by the same amount and each is capped at that
                    // actor's attackValues entry.
                    curLife[a1.kind] += damageDealt;
                    if (curLife[a1.kind] > attackValues[a1.kind]) {
                        curLife[a1.kind] = attackValues[a1.kind];
                    }
                    currentHp[a1.kind] += damageDealt;
                    if (currentHp[a1.kind] > attackValues[a1.kind]) {
                        currentHp[a1.kind] = attackValues[a1.kind];
                    }
                    curMana[a2.kind] -= cost;
                    ScriptEngine.showMessage("\u6280\u80fd\u4f7f\u7528\u6210\u529f\uff01", 1000, false);
                    return;
                }
                // Cell 4 equal to 2 marks a skill that applies the same amount to every party
                // member, paid once by the caster.
                if (getMapCell(activeIndex, 1) == 1 && getMapCell(activeIndex, 4) == 2) {
                    Actor a2 = (Actor) items.elementAt(actorIndex);
                    damageDealt = computeValue(activeIndex, a2.kind) * (100 + UiAssets.random.nextInt() % 5) / 100;
                    int cost = scoreFor(activeIndex);
                    if (curMana[a2.kind] < cost) {
                        ScriptEngine.showMessage("\u7075\u6c14\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u6b64\u6280\u80fd\uff01", 1000, false);
                        return;
                    }
                    int k;
                    Actor a1;
                    for (k = 0; k < items.size(); k++) {
                        a1 = (Actor) items.elementAt(k);
                        curLife[a1.kind] += damageDealt;
                        if (curLife[a1.kind] > attackValues[a1.kind]) {
                            curLife[a1.kind] = attackValues[a1.kind];
                        }
                        currentHp[a1.kind] += damageDealt;
                        if (currentHp[a1.kind] > attackValues[a1.kind]) {
                            currentHp[a1.kind] = attackValues[a1.kind];
                        }
                    }
                    curMana[a2.kind] -= cost;
                    ScriptEngine.showMessage("\u6280\u80fd\u4f7f\u7528\u6210\u529f\uff01", 1000, false);
                    return;
                }
                break;

            case 23:
                gameOverMenu.handleKey(keyCode);
                Actor[] targets = heroes;
                if (keyCode != 7 && keyCode != -11) {
                    // A negative equipped id marks an empty skill slot and is ignored.
                    if (findFighterById(keyCode) && equippedIds[enemies[activeIndex2[0]].kind][gameOverMenu.getSelectedIndex()] >= 0) {
                        gameOverMenu.visible = false;
                        activeDialog.visible = false;
                        activeIndex = equippedIds[enemies[activeIndex2[0]].kind][gameOverMenu.getSelectedIndex()];
                        // Not enough mana restores both menus and clears the chosen skill, staying
                        // in state 23.
                        if (curMana[enemies[activeIndex2[0]].kind] < scoreFor(activeIndex)) {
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
                                int indx = 0;
                                // Cast type 2 takes the first target at once even if it is dying;
                                // other types skip dying targets, wrapping back to index 0.
                                while (tick != 0) {
                                    int castType;
                                    if ((castType = getMapCell(activeIndex, 1)) == 1 || castType == 2) {
                                        System.out.println(new StringBuffer().append("m_nCurrentCastingSkillID = 1   =").append(castType).toString());
                                        targets = enemies;
                                        autoAttack = true;
                                        enemies[activeIndex2[0]].showShadow = false;
                                    }
                                    if (castType == 2) {
                                        escaped = false;
                                        targets[indx].showShadow = true;
                                        activeHeroIndex = indx;
                                        tick = 0;
                                        continue;
                                    }
                                    if (!targets[indx].dying) {
                                        escaped = false;
                                        // Cell 4 equal to 2 marks every target at once, so focus
                                        // movement is skipped below.
                                        if (getMapCell(activeIndex, 4) == 2) {
                                            escaped = true;
                                        }
                                        if (escaped) {
                                            for (int k = 0; k < targets.length; k++) {
                                                targets[k].showShadow = true;
                                            }
                                        } else {
                                            targets[indx].showShadow = true;
                                        }
                                        activeHeroIndex = indx;
                                        tick = 0;
                                        continue;
                                    }
                                    indx++;
                                    if (indx > targets.length - 1) {
                                        indx = 0;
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
                        changeFocus(autoAttack);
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
                if (activeHeroIndex != -1 && findFighterById(keyCode)) {
                    tickBuffs(activeIndex2[0]);
                    busy2 = true;
                    for (tick = 0; tick < targets.length; tick++) {
                        targets[tick].showShadow = false;
                    }
                    aniReset = true;
                    gameState = 15;
                    changeState(30);
                    startAction(activeIndex, autoAttack);
                    // Mana is paid only once the action has started, after the target is
                    // confirmed.
                    curMana[enemies[activeIndex2[0]].kind] -= scoreFor(activeIndex);
                    gameOverMenu = null;
                    activeDialog = null;
                    System.gc();
                    // Cast type 2 also revives the chosen hero.
                    if (getMapCell(activeIndex, 1) == 2) {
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
                ((Canvas) this).repaint();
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
                    case 53:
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

}
