package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Game canvas. Most game state lives in static fields, and gameState selects which screen handles
 * keys.
 */
public final class GameState extends Canvas implements Runnable {
    public boolean needsRedraw = false;
    private ScrollingLabel currentPanel;
    public static boolean musicOn;
    // 数字键键码（'1'-'9'）
    private static final int[] digitKeys = {49, 50, 51, 52, 53, 54, 55, 56, 57};
    public static SpriteAnimation activeSprite;
    public static SpriteAnimation background;
    private Actor currentFighter;
    private FrameCycler battleState;
    private SpriteAnimation[] frontSprites;
    private boolean abilityKeyHeld;
    /** 菜单光标上移标志 */
    private boolean tutorialScrolling;
    /** 菜单光标下移标志 */
    private boolean tutorialScrolling2;
    public static PackFile gameMidlet;
    private static byte stage = 6;
    public static int screenWidth;
    public static int currentScreen;
    public static int[] activeIndex2;
    public static int cursorRow;
    public static int level;
    public static int charIndex;
    public static int copperCoins;
    private int menuMode;
    public static int characterLevel;
    /** 菜单光标 */
    private int menuCursor;
    public static int animTick;
    public static int lineIndex;
    private int[] formationSlots;

    public static boolean savePending;
    /** 翻页标志 */
    public static boolean pageToggle;
    private static boolean[] flags;
    /** 当前界面状态 */
    public static byte gameState;
    public static byte savedState;
    public static byte[] musicSetting;
    private static String emptyText;
    public static String[] pageLabels;
    private static String[] menuLabels;
    /** 存档标题 */
    static String[] archiveNames;
    private static String[] numberLabels;
    public static Image backgroundImage;
    public static short[][] spriteTable;
    public static byte confirmKey;
    /** 元素为 Actor */
    public static Vector items;
    public static Actor[] heroes;
    public static boolean keyFireHeldFlag;
    public static boolean downPressed;
    public static boolean keyLeftHeld;
    public static boolean keyRightHeld;
    public static boolean aniReset;
    public static int defaultTeamId;
    public static int fileIndex;
    public static boolean loadBlocked;
    static boolean disabled;
    private int[] levelStars;
    private long[] levelTimes;
    static byte[][] equipmentSlots;
    static int[] baseCounts;
    static int[] counts;
    public static int[] heroLevels;
    public static int[] attack;
    private ScrollText helpPanel;
    private ScrollText equipMenu;
    private ScrollText helpPanel2;
    private ScrollText hudPanel;
    private ScrollText confirmMenu;
    public static ScrollText activePanel;
    public static ScrollText activeDialog;
    private ScrollText storyPanel;
    private ScrollText dataManager;
    private ScrollText gameOverMenu;
    private ScrollText scorePanel;
    private GameMenuScreen audio;
    private void handleKey2(int keyCode) {
        if (disabled) return;
        switch (keyCode) {
            // Each action accepts both a game key code and a digit key code ('2', '8', '4', '6'
            // and '5' for fire). Direction flags are cleared again in keyReleased.
            case 1:
            case 50:
                keyFireHeldFlag = true;
                UiAssets.paused = true;
                break;
            case 2:
            case 56:
                downPressed = true;
                UiAssets.paused = true;
                break;
            case 52:
            case 3:
                keyLeftHeld = true;
                UiAssets.paused = true;
                break;
            case 4:
            case 54:
                keyRightHeld = true;
                UiAssets.paused = true;
                break;
            case 53:
            case 5:
                // Interaction is ignored while a script is running or loading is blocked, so one
                // script never starts on top of another.
                if (ScriptEngine.runState != 0 || loadBlocked) break;
                String scriptPath;
                if ((scriptPath = UiAssets.effectRef.getPath(fileIndex)) != null) {
                    ScriptEngine.loadScript(gameMidlet, "/" + scriptPath);
                    ScriptEngine.runState = 1;
                }

                if (UiAssets.timer.getNpc(defaultTeamId) != null && activeDialog == null) {
                    // When the script variable "s" is 5, the NPC is turned to face the player's
                    // direction before its script runs.
                    if (ScriptEngine.getVar("s") == 5) {
                        UiAssets.timer.getNpc(defaultTeamId).setDirectionKey(UiAssets.sceneBase.direction);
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

    private void handleMenuKey2(int keyCode) {
        if (keyCode != 3 && keyCode != 52) {
            if (keyCode != 4 && keyCode != 54) {
                if (findFighterById(keyCode)) {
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

            tutorialScrolling2 = true;
            return;
        }

        --menuCursor;
        if (menuCursor < 0) {
            menuCursor = 6;
        }

        tutorialScrolling = true;
    }

    private static void advanceCard(int keyCode) {
        if (findFighterById(keyCode)) {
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

    private void advanceCardEnd(int keyCode) {
        if (!findFighterById(keyCode)) {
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
                createTitleMenu();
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

    private void handleScreenKey(int keyCode) {
        if (keyCode != 6 && keyCode != 5 && keyCode != 53) {
            if (keyCode != 3 && keyCode != 52 && keyCode != 2 && keyCode != 56) {
                if (keyCode == 4 || keyCode == 54 || keyCode == 1 || keyCode == 50) {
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
                UiAssets.sceneRef.stop();
                UiAssets.sceneRef.update();
                saveMusicSettings();
            }

            updateVolumeLabel();
            helpPanel2.handleKey(keyCode);
            if (keyCode == 6 || keyCode == 7 || keyCode == -11 || keyCode == 5 || keyCode == 53) {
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

    private static int scoreFor(int cellValue) {
        return getMapCell(cellValue, 2);
    }

    /**
     * 根据表数据与等级计算数值：第3列超过 10000 时按攻击力的百分比计算，
     * 否则按第6列的增长率逐级累乘，再加上第7列的每级增量
     */
    private static int computeValue(int baseId, int kind) {
        if (getMapCell(baseId, 3) > 10000) {
            // A column 3 above 10000 is a percentage of this hero's attack: 10150 with attack 80
            // gives 80*150/100 = 120.
            return attack[kind] * (getMapCell(baseId, 3) - 10000) / 100;
        }
        if (getMapCell(baseId, 6) == 0) {
            return getMapCell(baseId, 3);
        }
        // Growth compounds once per level above 1: column 3 = 100, column 6 = 10, level 3 gives
        // 100*110/100 = 110, then one more loop pass gives 121, plus 2 times column 7.
        long grown = getMapCell(baseId, 3) * (100 + getMapCell(baseId, 6)) / 100;
        for (int step = 0; step < heroLevels[kind] - 2; step++) {
            grown = grown * (100 + getMapCell(baseId, 6)) / 100L;
        }
        long base;
        // At level 1 the loop runs zero times and the raw column 3 value is used, so growth starts
        // only from level 2.
        if (heroLevels[kind] - 1 == 0) {
            base = getMapCell(baseId, 3);
        } else {
            base = grown;
        }
        return (int) (base + getMapCell(baseId, 7) * (heroLevels[kind] - 1));
    }

    /**
     * 依次按编队中各角色的概率（表第18列）抽取，命中则返回其第17列的值
     *
     * @return 命中角色的值，都未命中时为 -1
     */
    private static int pickWeightedIndex() {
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
        abilityKeyHeld = false;
        // Only the map state resumes on release, because the direction presses in handleKey2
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
    private static Actor itemAt(int index) {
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
}
