package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable {

    public boolean needsRedraw = false;
    private ScrollingLabel currentPanel;
    public static boolean musicOn;
    private int lastDamage;
    /**
     * These are the key codes of the characters '1' to '9', as reported for the numeric keypad.
     */
    private static final int[] digitKeys = {49, 50, 51, 52, 53, 54, 55, 56, 57};
    private static SpriteAnimation bgState;
    public static SpriteAnimation background;
    private Actor currentFighter;
    private FrameCycler battleState;
    private SpriteAnimation[] frontSprites;
    private FrameCycler[] enemyStates;
    private Image[] dialogImages;
    private Image[] heroHeads;
    public static int gameMode;
    public static boolean autoPlay;
    public static boolean debug = false;
    private ScrollText2 messageBox;
    private ScrollText2 bottomOverlay;
    private static int menuX;
    private static int menuY;
    public static int currentScreen;
    private static int[] attackTimers;
    public static int[] activeIndex2;
    private static int[] frameDelays;
    public static int[] savedIds;
    public static int cursorRow;
    public static int level;
    private int menuMode;
    private int selectedShopItem;
    public static int characterLevel;
    private static int minDamage;
    public static int dropItem;
    private int hitTarget;
    public static int bonusLevel;
    public static int animTick;
    private int[] baseAttack;
    private int[] baseDefense;
    private int[] baseSpeed;
    private int focusIndex;
    private static int activeHeroIndex;
    private static int activeEnemyIndex;
    private int[] aliveList;
    private boolean autoBattle;
    private static boolean useSuccess;
    private boolean battleEnded;
    public static byte gameState;
    private byte[] equippedItems;
    public static int eventCode;
    private String[] itemNames;
    private static String[] buyMenuLabels;
    private static String[] sellMenuLabels;
    public static Image[] numberImages;
    public static int cameraX;
    private int equipSlot;
    private static short[][] itemTable;
    private int enemyBaseDamage;
    private int enemyDefense;
    private int damageBase;
    private int damageDealt;
    private int heroAttack;
    private int heroDamage;
    private int activeIndex;
    private static boolean defending;
    public static boolean isSkillCasting;
    public static byte cursorPos;
    public static Vector items;
    public static Actor[] enemies;
    public static Actor[] heroes;
    public static boolean aniReset;
    public static String[] armNames;
    public static String[] armDescriptions;
    public static boolean battleLoaded;
    static int[] attackBuff;
    static int[] defenseBuff;
    static int[] slotKillCount;
    public static int money;
    private int actorIndex;
    static byte[][] equipmentSlots;
    private static byte[] availableItems;
    static int[] baseCounts;
    static int[] counts;
    private static byte[] availableItemIds;
    private static int[] listItemPrice;
    public static int[] heroLevels;
    public static int[] curLife;
    public static int[] attackValues;
    public static int[] curMana;
    public static int[] heroMaxMp;
    public static int[] currentSpeed;
    public static int[] attack;
    public static int[] currentDefense;
    public static int[] currentHp;
    private ScrollText mainMenu;
    private ScrollText helpPanel;
    private ScrollText equipMenu;
    private ScrollText hudPanel;
    private ScrollText confirmMenu;
    public static ScrollText activeDialog;
    private ScrollText dataManager;
    private ScrollText systemMenu;
    private ScrollText gameOverMenu;
    private ScrollText bottomPanel;
    private GameMenuScreen audio;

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
                    GameState self = this;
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
                    self.equipMenu = new ScrollText(options, 0, 40, 3, 1, 78);
                    self.equipMenu.centerHorizontally();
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
                            String msg;
                            if (menuMode == 0) {
                                // Money is checked before the stack limit, so a player short of
                                // money never sees the full-stack message.
                                if (money - listItemPrice[selectedShopItem] < 0) {
                                    msg = "\u771f\u9057\u61be\uff0c\u94b1\u4e0d\u591f\uff01";
                                    ScriptEngine.showMessage(msg, 0, false);
                                    return;
                                }
                                // A stack holds at most 99 of each item, indexed by item id, not
                                // by list position.
                                if (baseCounts[availableItemIds[selectedShopItem]] >= 99) {
                                    msg = "\u6570\u91cf\u5df2\u6ee1\uff01";
                                    ScriptEngine.showMessage(msg, 0, false);
                                    return;
                                }
                                // Money is kept in two places. The script variable must be updated
                                // together with the field, or scripts see the old amount.
                                money -= listItemPrice[selectedShopItem];
                                ScriptEngine.setVar("money", money);
                                GameCore.timer.addItem(availableItemIds[selectedShopItem], false);
                                msg = "\u8d2d\u4e70\u6210\u529f\uff01";
                                ScriptEngine.showMessage(msg, 0, false);
                            } else {
                                // Selling credits the full list price, the same amount buying
                                // costs.
                                money += listItemPrice[selectedShopItem];
                                ScriptEngine.setVar("money", money);
                                baseCounts[availableItemIds[selectedShopItem]]--;
                                msg = "\u5356\u51fa\u6210\u529f\uff01";
                                ScriptEngine.showMessage(msg, 0, false);
                            }
                            return;
                        case 1:
                            // Descriptions are indexed by item id, so the list position is mapped
                            // through availableItemIds first.
                            msg = armDescriptions[availableItemIds[selectedShopItem]];
                            ScriptEngine.showMessage(msg, 0, false);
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
                    String msg;
                    switch (choice) {
                        case 0:
                            // Attack hides the command dialog and waits for a target to be picked.
                            activeDialog.visible = false;
                            waitForSelection();
                            return;
                        case 1:
                            openActorMenu(activeIndex2[0], 1);
                            return;
                        case 2:
                            // Defend marks the acting member in focusIndex. computeDamage then
                            // raises its defense by a quarter for one hit.
                            focusIndex = activeIndex2[0];
                            tickBuffs(focusIndex);
                            removeFirstActor();
                            releaseResources2();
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
                            int nRand;
                            // retreat succeeds roughly half the time
                            if ((nRand = Math.abs(GameCore.random.nextInt() % 100)) > 50 && battleLoaded) {
                                restorePanel();
                                clampValues();
                                resetGame();
                                System.gc();
                                gameState = 18;
                            } else {
                                aniReset = true;
                                msg = "\u64a4\u9000\u5931\u8d25\uff01";
                                ScriptEngine.showMessage(msg, 1000, false);
                                tickBuffs(activeIndex2[0]);
                                removeFirstActor();
                                releaseResources2();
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
                    if (availableItems[((ScrollText) null).getSelectedIndex()] < 0
                            || baseCounts[availableItems[((ScrollText) null).getSelectedIndex()]] <= 0) {
                        return;
                    }
                    if (getItemField(availableItems[((ScrollText) null).getSelectedIndex()], 1) <= 4) {
                        String errMsg = "\u6b66\u5668\u88c5\u5907\u65e0\u6cd5\u5728\u6b64\u4f7f\u7528\uff01";
                        ScriptEngine.showMessage(errMsg, 0, false);
                        return;
                    }
                    if (getItemField(availableItems[((ScrollText) null).getSelectedIndex()], 1) == 25) {
                        String errMsg = "\u4efb\u52a1\u7269\u54c1\u65e0\u6cd5\u4f7f\u7528\uff01";
                        ScriptEngine.showMessage(errMsg, 0, false);
                        return;
                    }
                    itemNames = new String[items.size()];
                    for (int i = 0; i < items.size(); i++) {
                        Actor item = (Actor) items.elementAt(i);
                        itemNames[i] = item.tag;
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
                    byte itemId = availableItems[((ScrollText) null).getSelectedIndex()];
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
                                availableItems[((ScrollText) null).getSelectedIndex()] = -1;
                                ((byte[]) null)[((ScrollText) null).getSelectedIndex()] = -1;
                                messageBox = null;
                                showMessage("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 0);
                            } else {
                                showMessage(armNames[availableItems[((ScrollText) null).getSelectedIndex()]]
                                        + "\u00d7" + counts[availableItems[((ScrollText) null).getSelectedIndex()]]
                                        + "\n" + armDescriptions[availableItems[((ScrollText) null).getSelectedIndex()]], 0);
                            }
                        }
                    }

                    if (useSuccess) {
                        // When cursorPos is -1, using an item spends the acting member's turn.
                        // Otherwise control returns to the previous menu.
                        if (cursorPos == -1) {
                            tickBuffs(activeIndex2[0]);
                            removeFirstActor();
                            releaseResources2();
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
                    if (availableItems[((ScrollText) null).getSelectedIndex()] >= 0) {
                        showMessage(armNames[availableItems[((ScrollText) null).getSelectedIndex()]]
                                + "\u00d7" + counts[availableItems[((ScrollText) null).getSelectedIndex()]]
                                + "\n" + armDescriptions[availableItems[((ScrollText) null).getSelectedIndex()]], 0);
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
        ChoiceDialog dialog;
        byte heroIdx = (dialog = GameCore.choiceDialog).selectedIndex;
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
                    availableItems[GameMenuScreen.inventoryCursor] = -1;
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
        ScrollText dialogRef;
        // Focus goes back to the command dialog before the menu screen is switched off.
        ScrollText.focused = dialogRef = activeDialog;
        audio.setActive(false);
        GameMenuScreen.screenState = 0;
        tickBuffs(activeIndex2[0]);
        removeFirstActor();
        releaseResources2();
        aniReset = true;
        gameState = 15;
        if (activeIndex2 != null && enemyStates != null && enemyStates[activeIndex2[0]].spriteIndex == 1) {
            changeState(38);
        }
        advanceTurn();
    }

    private void showItemInfo() {
        int listId = ((ScrollText) null).getSelectedIndex();
        int heroKind = itemAt(actorIndex).kind;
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
        int heroKind = itemAt(this.actorIndex).kind;
        byte newItem = ((byte[]) null)[listId];
        short reqLv = itemTable[newItem][6];
        byte oldItem = equipmentSlots[heroKind][equipSlot];
        // The level check comes before any change, so a refused equip leaves stats and slots
        // untouched.
        if (heroLevels[heroKind] < reqLv) {
            String msg = "等级不足无法装备";
            ScriptEngine.showMessage(msg, 0, false);
            return;
        }
        // The old item's effect is removed (-1) before the new one is added (+1). Reversing this
        // order, or skipping the removal, would leave the old bonuses applied.
        applyItemEffect(heroKind, oldItem, -1);
        equipmentSlots[heroKind][equipSlot] = ((byte[]) null)[listId];
        applyItemEffect(heroKind, equipmentSlots[heroKind][equipSlot], 1);
        int heroIdx = this.actorIndex;
        GameState self = this;
        int cachedHeroKind = itemAt(heroIdx).kind;
        // There are five equipment slots. An id outside 0..baseCounts.length-1, including an empty
        // -1, is shown as -1.
        for (int slot = 0; slot < 5; slot++) {
            if (equipmentSlots[cachedHeroKind][slot] >= 0
                    && equipmentSlots[cachedHeroKind][slot] < baseCounts.length) {
                ((byte[]) null)[slot] = self.equippedItems[slot] = equipmentSlots[cachedHeroKind][slot];
            } else {
                self.equippedItems[slot] = -1;
                ((byte[]) null)[slot] = -1;
            }
        }
        Object panelRef = null;
        ScrollText.focused = null;
        gameState = 19;
        String okMsg = "装备成功！";
        ScriptEngine.showMessage(okMsg, 0, false);
    }

    private void updateRenderer(int key) {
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
        if ((actor = (Actor) items.elementAt(heroIdx)).dying && getMapCell(activeIndex, 1) != 2) {
            useSuccess = false;
            String msg = "\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01";
            ScriptEngine.showMessage(msg, 1000, false);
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
            String msg = "\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01";
            ScriptEngine.showMessage(msg, 1000, false);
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
            String msg = "\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01";
            ScriptEngine.showMessage(msg, 1000, false);
            return;
        }
        int idx = actor.kind;
        if (statType == 1) {
            // Column 2 replaces any running value instead of adding to it.
            attackBuff[idx] = itemTable[itemRow][2];
            if (heroIdx == activeIndex2[0]) {
                // The target gets one extra when it is the member acting now (activeIndex2[0]).
                // tickBuffs runs on that index right after an item is used in this state.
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
            String msg = "\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01";
            ScriptEngine.showMessage(msg, 1000, false);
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
                String msg = "\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01";
                ScriptEngine.showMessage(msg, 1000, false);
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
            String msg = "\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01";
            ScriptEngine.showMessage(msg, 1000, false);
            return;
        }
        useSuccess = false;
        String msg = "\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01";
        ScriptEngine.showMessage(msg, 1000, false);
    }

    private void cureFreeze(int heroIdx) {
        if (enemyStates != null && enemyStates[heroIdx] != null) {
            if (enemyStates[heroIdx].spriteIndex == 2) {
                enemyStates[heroIdx].spriteIndex = 0;
                return;
            }
            useSuccess = false;
            String msg = "\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01";
            ScriptEngine.showMessage(msg, 1000, false);
            return;
        }
        useSuccess = false;
        String msg = "\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01";
        ScriptEngine.showMessage(msg, 1000, false);
    }

    private void computeDamage(int mode) {
        if (mode == 1) {
            // Random.nextInt() can be negative, so "% 6" yields -5..5 and the factor runs from 90
            // to 100 percent. For example, a defense of 40 becomes 36 to 40.
            heroDamage = currentDefense[enemies[activeEnemyIndex].kind] * (95 + GameCore.random.nextInt() % 6)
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
                    damageBase = minDamage + GameCore.random.nextInt() % 11;
                }
            } else {
                // The factor is 100 plus -9..9, so 91 to 109 percent. For example, an attack of 50
                // gives 45 to 54.
                enemyBaseDamage = heroes[frameDelays[0]].attack
                        * (100 + GameCore.random.nextInt() % 10) / 100;
                damageBase = enemyBaseDamage - heroDamage;
            }
            // never less than a small random amount
            if (damageBase <= 0) {
                // The ">>> 1" makes the value non-negative before "% 10", so the floor is 1 to 10
                // and a hit never does zero or negative damage.
                damageBase = (GameCore.random.nextInt() >>> 1) % 10 + 1;
            }
            // This runs after every mode-1 hit, whether or not the focused member was the one hit.
            focusIndex = -1;
        } else {
            if (defending) {
                damageDealt = computeValue(activeIndex,
                        enemies[activeIndex2[0]].kind)
                        * (100 + GameCore.random.nextInt() % 5) / 100;
            } else {
                // The attack roll is 91 to 109 percent and the defense roll 90 to 100 percent, so
                // equal stats can still leave a positive difference.
                heroAttack = attack[enemies[activeIndex2[0]].kind]
                        * (100 + GameCore.random.nextInt() % 10) / 100;
                enemyDefense = heroes[activeHeroIndex].defense
                        * (95 + GameCore.random.nextInt() % 6) / 100;
                damageDealt = heroAttack - enemyDefense;
                if (damageDealt <= 0) {
                    damageDealt = (GameCore.random.nextInt() >>> 1) % 10 + 1;
                }
            }
            // lastDamage is only updated on this path. Mode 1 leaves it at its previous value.
            lastDamage = damageDealt;
        }
    }
}
