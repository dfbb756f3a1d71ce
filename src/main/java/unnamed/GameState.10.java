package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable
{

    public boolean active = false;
    private ScrollingLabel currentPanel;
    public static boolean needsRedraw;
    /** 数字键 1~9 的键码 */
    private static final int[] NUMBER_KEYS = {49, 50, 51, 52, 53, 54, 55, 56, 57};
    public static SpriteAnimation background;
    private static SpriteAnimation effectSprite;
    public static SpriteAnimation cursorSprite;
    private Actor currentFighter;
    private FrameCycler battleState;
    private SpriteAnimation[] frontSprites;
    private SpriteAnimation[] attackAnims;
    private FrameCycler[] enemyStates;
    private FrameCycler[] heroStates;
    private Image[] dialogImages;
    public static int stageIndex;
    private SpriteAnimation bombAnim;
    public static boolean autoPlay;
    public static boolean fastMode;
    public static boolean busy;
    private boolean keyFireHeld;
    public static boolean battleEnded2 = false;
    /**
     * Cached sidestep direction while blocked: 0 means none, ±1 means vertical and ±2 means
     * horizontal.
     */
    private int moveDirection;
    public static int[] keyMap;
    // ── 音乐状态 ──
    public static boolean musicOn = false;
    private ScrollText2 messageBox;
    private ScrollText2 bottomOverlay;
    private Thread gameThread;
    public static GameMidlet gameMidlet;
    public static int tickCount;
    private static int[] activeTeamSlots;
    public static int[] activeIndex2;
    private static int[] slotOrder;
    public static int enemyCount;
    private int menuMode;
    public static int skipAttack;
    /**
     * Signed offset added to encounterThreshold, redrawn after each encounter.
     */
    private int randomOffset;
    private static int minDamage;
    private static int mapWidth;
    public static int dropItem;
    private int attackPower;
    private int battleMode;
    private int hitTarget;
    private int luck;
    private int mpCost;
    public static int forcedDamage;
    private int hitCount;
    private int enemyLastIndex;
    private static int activeHeroIndex;
    public static boolean randomEncounters;
    private boolean escaped;
    public static boolean combatLocked;
    public static byte gameState;
    public static byte[] musicSetting;
    public static String playerName;
    private static String currentMapName;
    public static String hintText;
    public static int cameraX;
    public static String hintText2;
    private static String[] menuLabels;
    private static String[] battleLabels;
    private static String[] shopItems;
    public static Image background2;
    public static int cameraY;
    public static short[][] spriteTable;
    private static short[][] itemTable;
    public static short[][] mapTable;
    private int activeIndex;
    public static Vector items;
    public static Actor[] enemies;
    public static Actor[] heroes;
    public static boolean busy2;
    public static int defaultTeamId;
    /**
     * Tile under the last probe, used to run a tile script only once when that tile is entered.
     */
    private int lastTile;
    public static String displayText;
    public static String[] armNames;
    public static String[] skillNames;
    static boolean disabled;
    public static byte[] flagBytes;
    /** 当前金钱数量 */
    public static int money;
    private static byte[] availableItems2;
    static int[] baseCounts;
    static int[] counts;
    private static byte[] availableItemIds;
    private static int[] listItemPrice;
    public static int[] curLife;
    public static int[] attackValues;
    public static int[] curMana;
    public static int[] heroMaxMp;
    public static int[] currentSpeed;
    public static int[] attack;
    public static int[] currentDefense;
    private static byte[][] itemOwnedCounts;
    public static byte[][] equippedIds;
    public static int battleTurn;
    public static int encounterThreshold;
    public static int encounterRange;
    /** 距上次遇敌后走过的步数 */
    public static int stepsSinceEncounter;
    private ScrollText headerPanel;
    private ScrollText statusMenu;
    private ScrollText mainMenu;
    private ScrollText helpPanel;
    private ScrollText equipMenu;
    private ScrollText helpPanel2;
    private ScrollText confirmMenu;
    public static ScrollText activeDialog;
    private ScrollText gameOverMenu;


    private void moveCursor(int keyCode)
    {
        Actor mainActor = UiAssets.sceneBase;
        mainActor.setDirectionKey(keyCode);
        // 角色碰撞框中心点
        int centerX = mainActor.screenX + mainActor.hitX + mainActor.hitWidth / 2;
        int centerY = mainActor.screenY + mainActor.hitY + mainActor.hitHeight / 2;

        // The probe is the hitbox centre moved one moveStep in the key's direction and clamped
        // half a step inside the map. Example: moveStep 8, centre x 5, key -2 gives -3, which is
        // clamped to 4.
        switch (keyCode)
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
                    ScriptEngine.loadScript(gameMidlet, new StringBuffer().append("/").append(script).toString());
                    ScriptEngine.runState = 1;
                }
            }
        }

        battleEnded2 = false;
        this.lastTile = tile;
        mainActor.fireRate = keyCode;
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
        helpPanel2.items[0] = new StringBuffer().append(menuLabels[0])
                .append(musicSetting[0])
                .toString();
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
    private static void stepActor(Actor actor, byte dirY)
    {
        // World coordinates change only when row is 0. Screen position and moveCount change only
        // for visible, enabled actors. The sign convention is -2 → +x, 2 → -x, -1 → +y, 1 → -y.
        if (actor.row == 0)
        {
            switch (dirY)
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
            switch (dirY)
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
    public final void changeScene(int sceneId)
    {

        if (sceneId != 0 && sceneId != 1)
        {
            resetGame();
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
                    UiAssets.sceneRef.stop();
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

    private static void createTitleMenu()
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
                        for (int i4 = 0; i4 < equippedIds[heroIndex].length; ++i4)
                        {
                            if (equippedIds[heroIndex][i4] == itemType)
                            {
                                equippedIds[heroIndex][i4] = -1;
                                removeAt = i4;
                                break;
                            }
                        }
                        for (int i5 = removeAt; i5 < equippedIds[heroIndex].length - 1; i5++)
                        {
                            equippedIds[heroIndex][i5] = equippedIds[heroIndex][i5 + 1];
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

    public final void loadMapData(String str, int index)
    {
        // Reads 13 consecutive arguments, from index to index+12.
        dropItem = UiAssets.timer.getIntArg(str, index);
        playerName = UiAssets.timer.getArg(str, index + 1);
        currentMapName = UiAssets.timer.getArg(str, index + 2);
        hintText = UiAssets.timer.getArg(str, index + 3);
        enemyCount = UiAssets.timer.getIntArg(str, index + 4);
        forcedDamage = UiAssets.timer.getIntArg(str, index + 5);
        mapWidth = UiAssets.timer.getIntArg(str, index + 6);
        minDamage = UiAssets.timer.getIntArg(str, index + 7);
        attackPower = UiAssets.timer.getIntArg(str, index + 8);
        battleMode = UiAssets.timer.getIntArg(str, index + 9);
        hitTarget = UiAssets.timer.getIntArg(str, index + 10);
        luck = UiAssets.timer.getIntArg(str, index + 11);
        mpCost = UiAssets.timer.getIntArg(str, index + 12);
    }

    private static Image loadImage(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch (Exception e)
        {
            System.out.println(new StringBuffer().append("\u8bfb\u53d6\u56fe\u7247\u51fa\u9519,path:").append(path).toString());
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
                    labels[i] = (new StringBuffer(String.valueOf(armNames[availableItemIds[i]]))).append("×").append(counts[availableItemIds[i]]).append(" / ").append(listItemPrice[i]).append("文").toString();
                }
                else
                {
                    labels[i] = (new StringBuffer(String.valueOf(armNames[availableItemIds[i]]))).append(" / ").append(listItemPrice[i]).append("文").toString();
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

    public static void drawBar(Graphics g, int x, int y, int width, int number)
    {
        UiAssets.player.drawFrame(g, x, y, width, number, 0);
    }

    public static int getItemField(int itemId, int fieldIndex)
    {
        return itemTable[itemId][fieldIndex];
    }

    private static int getMapCell(int row, int col)
    {
        // Row -1 is a sentinel that returns -1 without touching mapTable.
        if (row == -1)
        {
            return -1;
        }

        return mapTable[row][col];
    }

    public static int getTerrain(int row, int col)
    {
        return spriteTable[row][col];
    }

    private void changeFocus(boolean enemySide)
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
            // With the digit key codes in NUMBER_KEYS, 50 and 54 are digits 2 and 6, and 52 and 56
            // are digits 4 and 8.
            switch (key)
            {
                case 1:
                case 4:
                case 50:
                case 54:
                {
                    if (actors.length == 1)
                    {
                        return;
                    }

                    actors[activeHeroIndex].showShadow = false;

                    boolean searching = true;
                    // Steps forward through indices 0 to 2. An index past the end wraps to 0.
                    // Fallen actors are skipped unless column 1 of the map cell for activeIndex is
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
                        if (actors[activeHeroIndex].dying && (getMapCell(this.activeIndex, 1) != 2))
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
                case 52:
                case 56:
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
                        if (actors[activeHeroIndex].dying && (getMapCell(this.activeIndex, 1) != 2))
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

    private void openActorMenu(int index, int flag)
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

        byte kind = flagBytes[heroKind];
        String[] names = null;
        // Lists the first flagBytes[kind]+1 equipped skills. A negative count leaves names null.
        if (kind >= 0)
        {
            names = new String[kind + 1];
            for (int j = 0; j < kind + 1; ++j)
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
}
