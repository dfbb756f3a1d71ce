/*
 * Runs the in-game pause menu. It has a strip of five tabs (hero stats and skills, equipment,
 * items, quest text and system) and the system pages for saving, loading, volume, help and
 * quitting. The static screenState chooses both the page that paint draws and the branch that
 * handleKey takes. Keys are first mapped from the digit keys to internal codes: 1 up, 2 down, 3
 * left, 4 right and 5 confirm, while 6 and 7 act as confirm and back. setActive(true) must run
 * before paint, because it loads the images and the party snapshot the pages draw from;
 * setActive(false) drops them and hands control back by setting GameState.gameState.
 */
package unnamed;

import com.fenroto.client.CondorHeroMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Each instance holds the menu's cursors, cached text and loaded images. screenState, inventory,
 * inventoryCursor and memberNames are static, so they are shared by all instances.
 */
public final class GameMenuScreen
{	
	/** 是否激活 */
    private boolean active;
    /**
     * Page currently shown, read by both paint and handleKey: 0 tab strip, 1 hero stats and
     * skills, 2 equipment, 3 items, 4 quest text, 5 system menu, 33 help, 35 quit prompt, 50
     * overwrite prompt, 51 save/load slot list and 52 volume. It is static, and the constructor
     * resets it to 0.
     */
    public static int screenState;
    private int selectedHero; //选中的角色
    /**
     * Shared cursor: it is the skill row on page 1 and the system menu row on page 5. Leaving
     * either page with back resets it to 0, so the other page starts at its top.
     */
    private int selectedItem; //选中菜单项
    /** 偏移值 */
    private int scrollOffset;
    /**
     * Slot cursor on page 51, and the slot written when an overwrite is confirmed on page 50.
     */
    private int selectedSlot; //选中的存档
    private int skillTargetIndex; //释放目标索引
    /**
     * Built by useSkill and cleared by applySkill or by back. It is non-null only while
     * skillPickMode is true, and skillTargetIndex indexes it.
     */
    private String[] skillTargetNames; //目标名称
    private final int listTopY;	
	private final int itemsTopY;	
	private Image menuBgImage;
	private Image iconImage;
	private Image textImage;
	/**
	 * Set by a left or right press on page 1 and cleared by the next paint, so the arrow is drawn
	 * 3 pixels further out for a single frame.
	 */
	private boolean leftArrowFlash;
	private boolean rightArrowFlash;
	/**
	 * True while the target chooser opened by useSkill is up. It sends page 1 keys to target
	 * selection and makes paint draw drawSkillTargets over the page.
	 */
	private boolean skillPickMode;
	private final int panelX;
	private final int panelWidth;
	private final int panelHeight;
    /**
     * Indexed by party position and loaded by loadImages only when page 1 is entered;
     * releaseImageArrays clears it when that page is left.
     */
    private Image[] heroIcons; //头像图集
	private final int statsPanelHeight;
    private final int lowerPanelY;
    private final int bottomPanelHeight;
    private Image armImage;//武器图
    private Image moneyImage;
    private Image cursorImage;//光标图
    private int armImageWidth;//武器图片宽高
    private int armImageHeight;
    /**
     * Size of one icon in the item sheet, which setActive divides into 8 columns and 10 rows. Item
     * id n is cut from column n % 8 and row n / 8.
     */
    private int cellWidth;//单元格宽高
    private int cellHeight;
    /**
     * Filled from GameState.party by setActive and read by row on the equip page. Rows past the
     * party size keep whatever was stored earlier, so drawEquipScreen checks both null and the
     * party size.
     */
    private Actor[] partyMembers;
    /**
     * Party member tags, rebuilt on each confirm on the item page and handed to the choice dialog
     * as its options.
     */
    private static String[] memberNames; //队员名称
    /** 头像面板 */
    private  Image[] faceImages;
    private Image[] roleNameImages;//角色名字
    /** 装备页英雄Y坐标 */
    private final int[] heroSlotY;
    /** 装备页装备列表X坐标 */
    private final int[] gearColX;
    /** 装备页装备Y坐标 */
    private final int[] gearRowY;
    /** 物品列表 */
    public static byte[] inventory;
    /**
     * Number of six-item rows in inventory. It bounds down and right movement and scales the
     * scroll bar.
     */
    private int inventoryRowCount;
    /** 物品光标select */
    public static int inventoryCursor = 0;
	/**
	 * False while the cursor moves over the party's equipped slots; true while it picks from the
	 * six candidate cells below them.
	 */
	private boolean equipMode;
    private Image frameImage; //装备框图
    private Image barSelectImage;//装备位置框
    private Image barNullImage;//装备位置框
    private Image attributeImage;
    private Image numRedImage;
    private Image numBlueImage;
    private Image numImage;
    /** 物品滚动条统一数据 */
    private int inventoryScrollRow;
    private int cellStepX;
    private int cellStepY;
    /** 物品光标全局坐标X */
    private int gridX;
    private Image topBarImage;
    private Image armTextImage;
    private ScrollingLabel helpBox;
	private int currentHeroId;
    /** 内置文字 */
    private String[] questLines;
    /**
     * Item page layout, recomputed at the start of every drawInventoryScreen call from gridX and
     * the cell steps.
     */
    private int gridDrawX;
    private int gridDrawY;
	private int gridPanelX;	
	private int gridPanelY;	
	private int gridPanelWidth;	
	private int gridPanelHeight;	
	private int infoPanelX;	
	private int infoPanelY;	
	private int infoPanelWidth;		
	private int infoPanelHeight;
    /** y坐标 */
    private final int[] barRowY;
    /** 装备说明框 */
    private ScrollingLabel descBox;
    /**
     * Holds exactly six entries after findEquipCandidates, which drawEquipScreen runs on every
     * paint. -1 marks an empty cell, and confirming one unequips the slot.
     */
    private byte[] equipCandidates;
    /**
     * Cell 0 to 5 of the 2x3 candidate grid: column equipCursor % 3, row equipCursor / 3.
     */
    private int equipCursor;
    private final int[] equipColX;
    private final int[] equipRowY;
    /**
     * Party row selected on the equip page, 0 to party size - 1; partyMembers[partySlot].kind
     * gives the hero whose slots are read and written.
     */
    private int partySlot;
    /**
     * Equipment slot 0 to 4. It is also the value of item field 1 that findEquipCandidates
     * matches.
     */
    private int selectedColumn;
    /**
     * Screen position of each of the five stat numbers on the equip page. The candidate difference
     * is drawn 30 pixels to the right of each.
     */
    private final int[][] statLabelPos;
    /**
     * Rows are hero kinds; the columns are max HP, max MP, attack, defense and speed, as copied by
     * loadStatValues.
     */
    private int[][] statValues;
    private Image arrowImage;
    private Image buttonImage;
    private Image moneyBackImage;
    private Image hpMpExpImage;
    private Image powerStripImage;
    /** 面板边框 */
    private Image borderCornerImage;
    /** 面板水平边框 */
    private Image horizontalBorderImage;
    /** 面板垂直边框 */
    private Image verticalBorderImage;
    private Image menuBackImage;
    /** 角色技能 */
    private String[] skillLabels;
    /** 技能文字框 */
    private ScrollingLabel skillDescBox;
    /** 是否更新 */
    private boolean descDirty;
    private String[] tabTitles;
    /** 主菜单 */
    private final String[] tabLabels;
    /**
     * tabLabels only supplies this count; the header text comes from tabTitles.
     */
    private final int tabCount;
    private int currentTab;
    /** true=读取 false=保存 */
    private boolean loadMode;
    /** 确认对话文字 */
    private String[] confirmLines;
    /**
     * Sets defaults and layout only; no image is loaded until setActive(true).
     */
    public GameMenuScreen()
    {
        this.active = false;
        this.selectedHero = 0;
        this.selectedItem = 0;
        this.scrollOffset = 0;
        this.selectedSlot = 0;
        this.skillTargetIndex = 0;
        this.skillTargetNames = null;
        // The >>> binds after the subtraction, so this centres a five-row list; with a 320-pixel
        // screen and fontHeight 16 it gives (320 - 5*21) / 2 = 107. drawSlotList always draws five
        // rows from here, whatever the slot count.
        this.listTopY = GameState.screenHeight - 5 * (TextStyle.fontHeight + 5) >>> 1;
        // Same centring as listTopY, but sized to the real number of mainMenuLabels, so the system
        // submenu stays centred if items are added or removed.
        this.itemsTopY = GameState.screenHeight - GameState.mainMenuLabels.length * (TextStyle.fontHeight + 5) >>> 1;
        this.leftArrowFlash = false;
        this.rightArrowFlash = false;
        this.skillPickMode = false;
        // Panel layout for a centred panel three quarters of the screen wide: on a 240-wide screen
        // it is x 30 and width 180. The stats panel on page 1 is three text rows plus 20, the
        // lower panel starts 2 pixels under it and ends 33 pixels above the bottom. With
        // fontHeight 16 and height 320: 68, y 190 and height 99.
        this.panelX = GameState.screenWidth >> 3;
        this.panelWidth = 3 * GameState.screenWidth >> 2;
        this.panelHeight = GameState.screenHeight - 82;
        this.statsPanelHeight = 3 * TextStyle.fontHeight + 20;
        this.lowerPanelY = 120 + this.statsPanelHeight + 2;
        this.bottomPanelHeight = GameState.screenHeight - (120 + this.statsPanelHeight) - 33;
        // These three fixed-size arrays (partyMembers, heroSlotY, gearRowY) assume a party of at
        // most three, and the three rows of statValues hero ids below three.
        this.partyMembers = new Actor[3];
        // Portrait frames on the equip page are 43 pixels apart, matching the 43-pixel spacing of
        // barRowY and gearRowY.
        this.heroSlotY = new int[]{30, 73, 116};
        this.gearColX = new int[5];
        this.gearRowY = new int[]{39, 82, 125};
		
        this.equipMode = false;
        this.inventoryScrollRow = 0;
        // Hero kind of the caster. useSkill sets it and applySkill reads it, so applySkill must
        // only run after useSkill has opened the chooser.
        this.currentHeroId = -1;
        this.barRowY = new int[]{31, 74, 117};
        this.equipCursor = 0;
        // The candidate grid is three columns 28 pixels apart over two used rows; the third value
        // of equipRowY is not reached by the 2x3 grid.
        this.equipColX = new int[]{140, 168, 196};
        this.equipRowY = new int[]{179, 204, 229};
        this.partySlot = 0;
        this.selectedColumn = 0;
        this.statLabelPos = new int[][]{{36, 183}, {56, 207}, {36, 231}, {56, 255}, {36, 279}};
        this.statValues = new int[3][5];
        this.arrowImage = null;
        this.buttonImage = null;
        this.moneyBackImage = null;
        this.hpMpExpImage = null;
        this.powerStripImage = null;
        this.borderCornerImage = null;
        this.horizontalBorderImage = null;
        this.verticalBorderImage = null;
        this.menuBackImage = null;
        this.skillLabels = null;
        this.skillDescBox = null;
        this.descDirty = false;
        this.tabTitles = new String[]{"人物", "装备", "物品", "任务", "系统"};
        this.tabLabels = new String[]{"人物", "装备", "物品", "任务", "系统"};
        this.tabCount = this.tabLabels.length;
        this.currentTab = 0;
        this.loadMode = false;
        // Wrapped once here, since the prompt text never changes.
        this.confirmLines = ImageLoader.splitText("确认要覆盖前一记录吗？", GameState.screenWidth - 80);
        this.faceImages = new Image[3];
        this.roleNameImages = null;
        screenState = 0;
    }
    /**
	 * 释放图片内存
	 */
  private void releaseImages()
    {
    // Clears the references setActive loaded, including the four shared GameState.numberImages
    // slots. heroIcons is freed separately by releaseImageArrays.
    armImage = null;//武器图
    moneyImage = null;
    cursorImage = null;//光标图
    for (int i = 0; i < faceImages.length; i++) {
        faceImages[i] = null;
    	roleNameImages = null;
    }
    frameImage = null;
    menuBgImage = null;
    iconImage = null;
    textImage = null;
    barSelectImage = null;
    barNullImage = null;
	GameState.numberImages[0] = null;
	GameState.numberImages[1] = null;
	GameState.numberImages[2] = null;
	GameState.numberImages[3] = null;
	menuBackImage = null;
	attributeImage = null;
	numRedImage = null;
	numBlueImage = null;
	buttonImage = null;
	horizontalBorderImage = null;
	verticalBorderImage = null;
	borderCornerImage = null;
	arrowImage = null;
	moneyBackImage = null;
	hpMpExpImage = null;
	powerStripImage = null;
	armTextImage = null;
	topBarImage = null;
    }

    /**
     * Copies the current totals out of GameState into one row per hero id. Call it again after
     * any equipment change, otherwise the equip page shows stale stats.
     */
    private void loadStatValues()
    {
        // statValues has three rows, so hero kinds 0 to 2 are copied whoever is in the party.
        for (int i = 0; i < statValues.length; i++) {
            statValues[i][0] = GameState.heroMaxHp[i];
            statValues[i][1] = GameState.heroMaxMp[i];
            statValues[i][2] = GameState.attack[i];
            statValues[i][3] = GameState.currentDefense[i];
            statValues[i][4] = GameState.currentSpeed[i];//速度
        }
    }

    /**
     * Draws the bottom button bar, with the left label at x 15 and the right label right-aligned
     * at x 225. Callers pass a single space or an empty string to blank the left label while a
     * message box is up.
     */
    private void drawSoftKeys(Graphics g, String selLabel, String backLabel)
    {
        g.drawImage(buttonImage, 0, 299, Graphics.TOP | Graphics.LEFT);
        g.setColor(16777215);
        g.drawString(selLabel, 15, 301, Graphics.TOP | Graphics.LEFT);
        g.drawString(backLabel, 225, 301, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * armTextImage holds five slot labels side by side; labelIndex picks one fifth of the width.
     * For example, with a 150-pixel image, label 2 copies x 60 to 89.
     */
    private void drawArmTextSlice(Graphics g, int targetX, int targetY, int labelIndex)
    {
        int sliceWidth = armTextImage.getWidth() / 5;
        int sliceHeight = armTextImage.getHeight();
        ImageLoader.drawImageClipped(g, armTextImage, labelIndex * sliceWidth, 0, sliceWidth, sliceHeight, targetX, targetY);
    }

    /**
     * Rebuilds the static inventory list and inventoryRowCount. In mode 0 it takes the list as
     * GameState returns it. Any other mode keeps only ids 45 to 71, excluding 63 to 67.
     */
    public final void loadInventory()
    {
    	byte[] itemIds;
        if (GameState.sceneMode == 0) {
            itemIds = GameState.getAvailableItemIds();
        } else {
            byte[] availableIds = GameState.getAvailableItemIds();
            byte matchCount = 0;
            byte validCount = 0;
            int i;
            if (availableIds != null) {
			    for (i = 0; i < availableIds.length; i++) {
			        // The first pass only counts matches so the result can be sized exactly; the
			        // second pass copies the same ids in the same order.
			        if (availableIds[i] < 45 || availableIds[i] >= 72 || availableIds[i] >= 63 && availableIds[i] <= 67) {
			        	continue;
			        }
			        matchCount++;
			    }

				itemIds = new byte[matchCount];
				for (i = 0; i < availableIds.length; i++) {
					if (availableIds[i] < 45 || availableIds[i] >= 72 || availableIds[i] >= 63 && availableIds[i] <= 67) {
						continue;
					}
					itemIds[validCount] = availableIds[i];
					validCount++;
				}

            } else {
            	// A null source becomes an empty list, so inventoryRowCount is still computed
            	// (as 0) rather than skipped.
            	itemIds = new byte[0];
            }

        }
        inventory = itemIds;

        // In mode 0 the GameState list is used as it comes and may be null; inventoryRowCount then
        // keeps its previous value.
        if (inventory == null) {
            return;
        }

        int length = inventory.length;
        // Ceiling division by the six grid columns: 13 items give 3 rows, 12 give 2 and 0 give 0.
        this.inventoryRowCount = length % 6 == 0 ? length / 6 : length / 6 + 1;
    }

    public final void paint(Graphics g)
    {
        int i;
        // Draws the page for screenState, then paints the message box and the choice dialog after
        // it, so they appear above every page.
        switch (screenState) {

            case 0:
                // menuBgImage is centred vertically. The icon strip sits 13 pixels below its top
                // and the text strip 46 pixels below it.
                g.drawImage(this.menuBgImage, 0, GameState.screenHeight - this.menuBgImage.getHeight() >>> 1, Graphics.TOP | Graphics.LEFT);
                // The selected tab icon blinks: it is drawn only on odd ticks of tickCount.
                if (GameState.tickCount % 2 == 1) {
                    // iconImage and textImage are strips of five frames. Clipping to the tab's
                    // fifth of the screen and drawing the strip at x 0 shows the frame under that
                    // slice, which is the tab's own frame when the strip spans the screen width.
                    g.setClip(this.currentTab * GameState.screenWidth / 5, (GameState.screenHeight - this.menuBgImage.getHeight() >>> 1) + 13, this.iconImage.getWidth() / 5, this.iconImage.getHeight());
                    g.drawImage(this.iconImage, 0, (GameState.screenHeight - this.menuBgImage.getHeight() >>> 1) + 13, Graphics.TOP | Graphics.LEFT);
                }
                g.setClip(this.currentTab * GameState.screenWidth / 5, (GameState.screenHeight - this.menuBgImage.getHeight() >>> 1) + 46, this.textImage.getWidth() / 5, this.textImage.getHeight());
                g.drawImage(this.textImage, 0, (GameState.screenHeight - this.menuBgImage.getHeight() >>> 1) + 46, Graphics.TOP | Graphics.LEFT);
                // The clip is reset so that later drawing, including the dialogs, is not confined
                // to the tab slice.
                g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                break;
            case 1:
            	drawHeader(g);
                drawBarBackground(g, 21, 65);

                // One framed portrait per party member, 59 pixels apart from x 39. The selected
                // one gets two black outlines 1 and 2 pixels outside its frame.
                i = 0;
                while (i < GameState.party.size()) {
                    g.setColor(16318415);
                    g.drawRect(39 + i * 59, 33, 36, 40);
                    g.drawImage(this.heroIcons[i], 40 + i * 59, 34, Graphics.TOP | Graphics.LEFT);
                    if (i == this.selectedHero) {
                        g.setColor(0);
                        g.drawRect(38 + i * 59, 32, 38, 42);
                        g.drawRect(37 + i * 59, 31, 40, 44);
                    }
                    i++;
                }

                // An arrow is clipped to an 11-pixel-wide column. A flashing arrow is nudged 3
                // pixels outward and its flag is cleared here, so the nudge lasts for one paint
                // after the key press.
                if(leftArrowFlash) {
                    g.setClip(17, 21, 11, 65);
                    g.drawImage(this.arrowImage, 17, 45, Graphics.TOP | Graphics.LEFT);
					leftArrowFlash = false;
                } else {
                    g.setClip(20, 21, 11, 65);
                    g.drawImage(this.arrowImage, 20, 45, Graphics.TOP | Graphics.LEFT);
                }
                
                if(rightArrowFlash) {
                	g.setClip(GameState.screenWidth - 20 - 11 + 3, 21, 11, 65);
                	g.drawImage(this.arrowImage, GameState.screenWidth - 20 + 3, 45, Graphics.TOP | Graphics.RIGHT);
					rightArrowFlash = false;
                } else {
                    g.setClip(GameState.screenWidth - 20 - 11, 21, 11, 65);
                	g.drawImage(this.arrowImage, GameState.screenWidth - 20, 45, Graphics.TOP | Graphics.RIGHT);
                }
                g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                drawTopBottomBorder(g, 86, 215);
                // heroId is the hero kind that indexes the per-hero GameState arrays, while
                // roleNameImages, like heroIcons, is indexed by party position.
                int heroId = ((Actor) GameState.party.elementAt(this.selectedHero)).kind;
                g.drawImage(this.roleNameImages[this.selectedHero], 14, 93, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                GameState.drawOutlinedText(g, "LV " + GameState.heroLevels[heroId], 66, 93, 16777215, 0);
                g.drawImage(this.moneyBackImage, 138, 92, Graphics.TOP | Graphics.LEFT);
                // Right-aligns the money so its last digit ends at x 213. One digit is a tenth of
                // the numberImages[1] width, so 4 digits of width 8 start at 213 - 32 = 181.
                ImageLoader.drawNumber(g, GameState.numberImages[1], Integer.toString(GameState.money), 213 - Integer.toString(GameState.money).length() * GameState.numberImages[1].getWidth() / 10, 101);
                g.drawImage(this.hpMpExpImage, 3, 120, Graphics.TOP | Graphics.LEFT);
                // powerStripImage stacks three bars of equal height. The last argument is the
                // vertical offset that picks HP (0), MP (one third) or EXP (two thirds).
                drawStatBar(g, 44, 128, this.powerStripImage.getWidth(), this.powerStripImage.getHeight() / 3, GameState.curLife[heroId], GameState.heroMaxHp[heroId], 0);
                drawStatBar(g, 44, 156, this.powerStripImage.getWidth(), this.powerStripImage.getHeight() / 3, GameState.curMana[heroId], GameState.heroMaxMp[heroId], this.powerStripImage.getHeight() / 3);
                // EXP is shown relative to the current level: progress above levelStartExp out of
                // what the next level needs.
                drawStatBar(g, 44, 184, this.powerStripImage.getWidth(), this.powerStripImage.getHeight() / 3, GameState.expProgress[heroId] - GameState.levelStartExp[heroId], GameState.getLevelCost(heroId), 2 * this.powerStripImage.getHeight() / 3);
                g.setClip(0, 212, GameState.screenWidth, 70);
                // The clip starts at y 212 and the image is placed two fifths of its height above
                // that, so only its lower part shows. The three numbers are absolute values
                // right-aligned to end at x 84, 105 and 84.
                g.drawImage(this.attributeImage, 9, 212 - 2 * this.attributeImage.getHeight() / 5, Graphics.TOP | Graphics.LEFT);
                ImageLoader.drawNumber(g, GameState.numberImages[1], Integer.toString(Math.abs(GameState.attack[heroId])), 84 - Integer.toString(Math.abs(GameState.attack[heroId])).length() * GameState.numberImages[1].getWidth() / 10, 221);
                ImageLoader.drawNumber(g, GameState.numberImages[1], Integer.toString(Math.abs(GameState.currentDefense[heroId])), 105 - Integer.toString(Math.abs(GameState.currentDefense[heroId])).length() * GameState.numberImages[1].getWidth() / 10, 245);
                ImageLoader.drawNumber(g, GameState.numberImages[1], Integer.toString(Math.abs(GameState.currentSpeed[heroId])), 84 - Integer.toString(Math.abs(GameState.currentSpeed[heroId])).length() * GameState.numberImages[1].getWidth() / 10, 269);
                // The skill names are fetched again on every paint for the selected party member.
                this.skillLabels = getSkillNames(this.selectedHero);
                drawPanel(124, 120, 113, this.statsPanelHeight, 4670517, g);
                drawPanel(124, this.lowerPanelY, 113, this.bottomPanelHeight, 4670517, g);

                if (this.skillLabels != null) {
                    for (i = 0; i < 3; i++) {
                        if (i < this.skillLabels.length) {
                            // Row i shows skill i + scrollOffset. The selected one is drawn with
                            // drawScrollingText inside an outline, and the others are clipped to
                            // 89 pixels.
                            if (i + this.scrollOffset == this.selectedItem) {
                                g.setColor(16777215);
                                ImageLoader.drawScrollingText(g, this.skillLabels[i + this.scrollOffset], 136, 130 + i * TextStyle.fontHeight, 89);
                                g.setColor(16318415);
                                g.drawRect(132, 130 + i * TextStyle.fontHeight, 96, TextStyle.fontHeight);
                            } else {
                                g.setColor(16777215);
                                g.setClip(136, 130 + i * TextStyle.fontHeight, 89, TextStyle.fontHeight);
                                g.drawString(this.skillLabels[i + this.scrollOffset], 136, 130 + i * TextStyle.fontHeight, Graphics.TOP | Graphics.LEFT);
                                g.setClip(132, 128, 97, this.statsPanelHeight-16);
                            }
                        }
                    }

                    // The description box is built on first use and afterwards only refilled when
                    // descDirty is set. Its text is the description of the skill id at
                    // selectedItem for this hero.
                    if (this.skillDescBox == null) {
                        this.skillDescBox = new ScrollingLabel(GameState.skillDescriptions[GameState.skillIds[heroId][this.selectedItem]], 95, this.bottomPanelHeight - 4);
                    } else if (this.descDirty) {
                        this.skillDescBox.setText(GameState.skillDescriptions[GameState.skillIds[heroId][this.selectedItem]], 95, this.bottomPanelHeight - 6);
                        this.descDirty = false;
                    }

                    this.skillDescBox.draw(g, 134, this.lowerPanelY + 3, 16777215);
                }

                g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                drawSoftKeys(g, UiAssets.messageBox.isVisible() ? " " : "确定", "返回");
                // The target chooser is drawn last, over the skill panels.
                if (this.skillPickMode) {
                    drawSkillTargets(g);
                }
                break;
            case 2:
                drawEquipScreen(g);
                break;
            case 3:
                // When sceneMode is -1, currentTab is forced to 2 so that drawHeader shows the
                // items title.
                if (GameState.sceneMode == -1) {
                    currentTab = 2;
                }
                drawInventoryScreen(g);
                break;
            case 4:
                drawQuestText(g);
                break;
            case 5:
                drawSubmenu(g);
                break;
            case 33:
                // Help page: the text box built by handleMainMenuKey is drawn in a full-screen
                // window, with the back label in the lower right corner.
                UiAssets.windowBorder.drawBox(g, 0, 0, GameState.screenWidth, GameState.screenHeight, 0);
                helpBox.draw(g, 20, 20, 16777215);
                g.setColor(16771940);
                g.drawString("返回", GameState.screenWidth - TextStyle.defaultFont.stringWidth("返回") - 16, GameState.screenHeight - TextStyle.defaultFont.getHeight() - 16, Graphics.TOP | Graphics.LEFT);
                break;
            case 35:
            	drawHeader(g);
                drawTopBottomBorder(g, 21, GameState.screenHeight - 41);
                // A panel two text lines high is centred on screen, and the prompt sits at its
                // vertical centre. The volume page below uses the same layout for the current
                // volume value.
                drawPanel(GameState.screenWidth >>> 2, (GameState.screenHeight >>> 1) - TextStyle.fontHeight, GameState.screenWidth >>> 1, 2 * TextStyle.fontHeight, 4670517, g);
                g.setColor(16777215);
                g.drawString("返回主菜单", GameState.screenWidth >> 1, GameState.screenHeight - TextStyle.fontHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                drawSoftKeys(g, "确定", "取消");
                break;
            case 50:
            	drawConfirmDialog(g);
                break;
            case 51:
            	drawSlotList(g);
                break;
            case 52:
            	drawHeader(g);
                drawTopBottomBorder(g, 21, GameState.screenHeight - 41);
                drawPanel(GameState.screenWidth >>> 2, (GameState.screenHeight >>> 1) - TextStyle.fontHeight, GameState.screenWidth >>> 1, 2 * TextStyle.fontHeight, 4670517, g);
                g.setColor(16777215);
                g.drawString("音量：" + GameState.musicSetting[0], GameState.screenWidth >> 1, GameState.screenHeight - TextStyle.fontHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                drawSoftKeys(g, "保存", "返回");
				break;
            default:
                break;
        }

        if (UiAssets.messageBox.isVisible()) {
            UiAssets.messageBox.paint(g);
        }

        if (UiAssets.choiceDialog.isVisible()) {
        	UiAssets.choiceDialog.paint(g);
        }

    }

    private void drawConfirmDialog(Graphics g)
    {
    	// textY centres the wrapped lines vertically, and the box reaches 10 pixels above and
    	// below them. For example, 2 lines of 16 on a 320-high screen give textY 144 and a box
    	// from y 134 that is 52 high.
    	int textY = GameState.screenHeight - confirmLines.length * TextStyle.fontHeight >>> 1;
        if (confirmLines.length > 1) {
            UiAssets.windowBorder.drawBox(g, 30, textY - 10, GameState.screenWidth - 60, TextStyle.fontHeight * confirmLines.length + 20, 621446);

            for (int line = 0; line < confirmLines.length; line++) {
                g.setColor(16777215);
                g.drawString(confirmLines[line], 40, textY + line * TextStyle.fontHeight, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            UiAssets.windowBorder.drawBox(g, 30, textY - 10, GameState.screenWidth - 60, TextStyle.fontHeight + 20, 621446);
            g.setColor(16777215);
            g.drawString(confirmLines[0], GameState.screenWidth >> 1, textY, Graphics.HCENTER | Graphics.TOP);
        }

        // While a message box is open only the back label is shown.
        if (UiAssets.messageBox.isVisible()) {
            drawSoftKeys(g, "", "返回");
            return;
        }

        drawSoftKeys(g, "确认", "取消");
    }

    public final void handleKey(int keyCode)
    {
        int key;

        // Digit keys 2, 4, 5, 6 and 8 become the internal codes 1 to 5 (up, left, confirm, right,
        // down). Any other code, such as 6 and 7, which the pages use for confirm and back, passes
        // through unchanged.
        switch (keyCode) {
            case '2':
                key = 1;
                break;
            case '4':
                key = 3;
                break;
            case '5':
                key = 5;
                break;
            case '6':
                key = 4;
                break;
            case '8':
                key = 2;
                break;
            default:
                key = keyCode;
        }

        // An open message box takes the key first, then an open choice dialog. The page for
        // screenState only sees the key when neither is visible.
        if (UiAssets.messageBox.isVisible()) {
            UiAssets.messageBox.onKey(key);
            return;
        }

        if (UiAssets.choiceDialog.isVisible()) {
        	ChoiceDialog menu = UiAssets.choiceDialog;
            System.out.println("keyCode = " + key);
            switch (key) {
                case 1:
                case Canvas.KEY_NUM2:
                    // Up and down wrap around the option list; selectedIndex is a byte, hence the
                    // casts.
                    menu.selectedIndex--;

                    if (menu.selectedIndex < 0) {
                        menu.selectedIndex = (byte)(menu.options.length - 1);
                    }
                	break;
                case 2:
                case Canvas.KEY_NUM8:
                    menu.selectedIndex++;

                    if (menu.selectedIndex > (byte)(menu.options.length - 1)) {
                        menu.selectedIndex = 0;
                    }
            		break;
                case 5:
                case 6:
                case Canvas.KEY_NUM5:
                    // Confirming in the option menu on the inventory page hands the choice to the
                    // game through useItem. On other pages it only closes the menu.
                    if (screenState == 3) {
                        CondorHeroMidlet.gameData.useItem();
                    }

                    menu.visible = false;
                    break;
                // Back closes the dialog without calling useItem.
                case 7:
                    menu.visible = false;
                	break;
            }

            return;
        }

        switch (screenState) {
            case 0:
                    switch (key) {
                        case 3:
                            currentTab--;

                            if (currentTab < 0) {
                                currentTab = tabCount - 1;
                            }
                            break;
                        case 4:
                            currentTab++;

                            if (currentTab > tabCount - 1) {
                                currentTab = 0;
                            }
                            break;
                        case 5:
                        case 6:
                            // Confirm opens the highlighted tab's page and prepares its state. Tab
                            // 0 loads the party portraits, tab 1 puts the cursor on the first
                            // row's first slot and builds its description, and tab 3 clears
                            // questLines so the quest text is wrapped again.
                            switch (currentTab) {
                                case 0:
                                    screenState = 1;
                                    loadImages();
                                    break;
                                case 1:
                                    screenState = 2;
                                    equipMode = false;
                                    partySlot = 0;
                                    selectedColumn = 0;
                                    String text = describeItem(GameState.equipmentSlots[partySlot][selectedColumn]);
                                    equipCursor = 0;
                                    descBox = new ScrollingLabel(text, 92, 44);
                                    break;
                                case 2:
                                    screenState = 3;
                                    // The cursor is reset but inventoryScrollRow is not. The list
                                    // is reloaded, so inventoryRowCount matches the current items.
                                    inventoryCursor = 0;
                                    loadInventory();
                                    break;
                                case 3:
                                    screenState = 4;
                                    questLines = null;
                                    break;
                                case 4:
                                    screenState = 5;
                                    break;
                            }
                            break;
                        case 7:
                            // Back resets the tab and closes the whole menu through
                            // setActive(false).
                            currentTab = 0;
                            this.setActive(false);
                            break;
                    }
                break;

            case 1:
                if (skillPickMode) {
                    switch (key) {
                        case 1:
                            // While choosing a target, up and down wrap over skillTargetNames.
                            // Back abandons the skill without spending mana, since only applySkill
                            // deducts it.
                            skillTargetIndex--;

                            if (skillTargetIndex < 0) {
                                skillTargetIndex = skillTargetNames.length - 1;
                            }
                            break;
                        case 2:
                            skillTargetIndex++;

                            if (skillTargetIndex >= skillTargetNames.length) {
                                skillTargetIndex = 0;
                            }
                            break;
                        case 5:
                        case 6:
                            applySkill();
                            break;
                        case 7:
                            skillPickMode = false;
                            skillTargetIndex = 0;
                            skillTargetNames = null;
                    }
                } else {
                    switch (key) {
                        case 1:
                            if (skillLabels == null) {
                                break;
                            }
                            // The skill list keeps a three-row window. Moving above the window
                            // scrolls it up by one, and wrapping from the first skill to the last
                            // jumps it to show the last three. With 5 skills, up from 0 gives
                            // selectedItem 4 and scrollOffset 4 - 3 + 1 = 2.
                            selectedItem--;
                            if (selectedItem < 0) {
                                selectedItem = skillLabels.length - 1;
                            }

                            if (skillLabels.length > 3) {
                                if (selectedItem < scrollOffset) {
                                    scrollOffset--;
                                }

                                if (selectedItem == skillLabels.length - 1) {
                                    scrollOffset = selectedItem - 3 + 1;
                                }
                            }
                            break;
                        case 2:
                            if (skillLabels == null) {
                                break;
                            }
                            // Down mirrors up: the window follows once the cursor is more than two
                            // rows below scrollOffset, and wrapping to 0 resets it. With 5 skills
                            // and offset 0, down from 2 gives 3 and offset 1.
                            selectedItem++;

                            if (selectedItem >= skillLabels.length) {
                                selectedItem = 0;
                            }

                            if (skillLabels.length > 3) {
                                if (selectedItem - scrollOffset > 2) {
                                    scrollOffset++;
                                }

                                if (selectedItem == 0) {
                                    scrollOffset = 0;
                                }
                            }
                            break;
                        case 3:
                        	// The flash is set on every press, but switching hero needs at least
                        	// two members. The skill cursor and the scroll then restart at the top
                        	// for the new hero.
                        	leftArrowFlash = true;
                            if (GameState.party.size() > 1) {
                                selectedHero--;
                                if (selectedHero < 0) {
                                    selectedHero = GameState.party.size() - 1;
                                }

                                selectedItem = 0;
                                scrollOffset = 0;
                                skillLabels = getSkillNames(this.selectedHero);
                            }
                            break;
                        case 4:
                        	rightArrowFlash = true;
                        	if (GameState.party.size() > 1) {
                                selectedHero++;

                                if (selectedHero >= GameState.party.size()) {
                                    selectedHero = 0;
                                }

                                selectedItem = 0;
                                scrollOffset = 0;
                                skillLabels = getSkillNames(this.selectedHero);
                            }
                            break;
                        case 5:
                        case 6:
                            if (skillLabels != null) {
                                useSkill();
                            }
                            break;
                        case 7:
                            // Back returns to the tab strip and frees the portraits that
                            // loadImages loaded on entry.
                            selectedHero = 0;
                            selectedItem = 0;
                            scrollOffset = 0;
                            screenState = 0;
                            releaseImageArrays();
                            break;
                    }

                    // Any navigation marks the skill description for rebuild.
                    // ImageLoader.scrollOffset = 0 appears to restart text drawing for the newly
                    // selected label.
                    if (key == 1 || key == 2 || key == 3 || key == 4 || key == 7) {
                        ImageLoader.scrollOffset = 0;
                        descDirty = true;
                    }

                    repaintCanvas();
                }
                break;

            case 2:
                if (equipMode) {
                    switch (key) {
                        case 1:
                        case 2:
                            // Up and down both add 3 modulo 6, which swaps between the two
                            // candidate rows and keeps the column: cursor 4 becomes 1 and cursor 1
                            // becomes 4.
                            equipCursor += 3;

                            if (equipCursor >= 6) {
                                equipCursor %= 6;
                            }
                            break;
                        case 3:
                            equipCursor--;

                            if (equipCursor < 0) {
                                equipCursor = 5;
                            }
                            break;
                        case 4:
                            equipCursor++;

                            if (equipCursor >= 6) {
                                equipCursor = 0;
                            }
                            break;
                        case 5:
                        case 6:
                        case Canvas.KEY_NUM5:
                            // The slot table is read and written by hero kind. An empty cell only
                            // removes the old item's effect. A real item is refused below its
                            // level requirement. Otherwise the old effect is removed, the new id
                            // stored and its effect added, in that order, before the stats are
                            // copied again.
                            int heroId = this.partyMembers[partySlot].kind;
                            byte oldID = GameState.equipmentSlots[heroId][selectedColumn];//原数据
                            int slot = selectedColumn;//原slot
                            byte newID = equipCandidates[equipCursor];//新数据
                            if (newID == -1) {
                                GameState.applyItemEffect(heroId, oldID, -1);
                                GameState.equipmentSlots[heroId][slot] = newID;//把装备变为-1
                                loadStatValues();
                            } else {
                                // Stat column 6 is the level requirement. It is checked against
                                // the level of the hero in the selected party slot.
                                int levelNeeded = GameState.getItemField(newID, 6);
                                if (GameState.heroLevels[heroId] < levelNeeded) {
                                    UiAssets.messageBox.show("等级不足无法装备");
                                } else {
                                    GameState.applyItemEffect(heroId, oldID, -1);
                                    GameState.equipmentSlots[heroId][slot] = newID;
                                    GameState.applyItemEffect(heroId, newID, 1);
                                    GameState.getAvailableItemIds();
                                    loadStatValues();
                                }
                            }

                            // Confirm always leaves candidate mode, also after a refused item, and
                            // equipCursor keeps its position.
                            equipMode = !equipMode;
                            break;
                        case 7:
                            equipMode = !equipMode;
                            equipCursor = 0;
                            break;
                    }

                    // The description box is rebuilt after every key on this page: for the
                    // candidate under the cursor in candidate mode, otherwise for the equipped
                    // item.
                    updateDescription();
                } else {
                    switch (key) {
                        case 1:
                            // Outside candidate mode, up and down wrap over the party rows and
                            // left and right wrap over the five slots.
                            partySlot--;
                            if (partySlot < 0) {
                                partySlot = GameState.party.size() - 1;
                            }
                            break;
                        case 2:
                            partySlot++;
                            if (partySlot > GameState.party.size() - 1) {
                                partySlot = 0;
                            }
                            break;
                        case 3:
                            selectedColumn--;
                            if (selectedColumn < 0) {
                                selectedColumn = 4;
                            }
                            break;
                        case 4:
                            selectedColumn++;
                            if (selectedColumn > 4) {
                                selectedColumn = 0;
                            }
                            break;
                        case 5:
                        case 6:
                        case Canvas.KEY_NUM5:
                            // Confirm enters candidate mode with equipCursor where it was last
                            // left; only back in candidate mode or entering the page resets it to
                            // 0.
                            equipMode = !equipMode;
                            break;
                        case 7:
                            screenState = 0;
                            break;
                    }

                    updateDescription();
                }
                break;

            case 3:
                handleInventoryKey(key);
                break;
            case 4:
                    switch (key) {
					    case 7:
					        screenState = 0;
					        break;
                    }
                repaintCanvas();
                break;
            case 5:
                handleMainMenuKey(key);
                break;
            case 6:
                break;

            case 33:
                handleBackKey(key);
                break;
            case 35:
                handleExitKey(key);
                break;

            case 50:
                    switch (key) {
					    // Confirming the overwrite saves into selectedSlot, shows the result and
					    // reloads the slots. It then falls through to the back case, so both keys
					    // return to the slot list.
					    case 5:
					    case 6:
					        CondorHeroMidlet.gameData.saveGame(selectedSlot);
					        UiAssets.messageBox.show("存档成功：" + GameState.mapTitle);
					        resetSaveSlots();
					    case 7:
					        screenState = 51;
                    }
                break;
            case 51:
                handleSlotKey(key);
                break;
            case 52:
                handleSettingsKey(key);
                break;

            default:
                break;
        }

    }

    /**
     * Draws one item cell. The selected frame is cut from y 20 of frameImage; otherwise a dark
     * fill and the plain frame from y 0 are drawn. The icon is then cut from armImage by id, and
     * id -1 uses the icon at column 1, row 9 of the sheet.
     */
    private void drawGridSlot(Graphics g, int startX, int startY, int index, boolean selected)//绘制物品格
    {
        // For example, id 19 is column 3, row 2, so the sheet is drawn 3 cells left and 2 cells up
        // behind a one-cell clip.
        int h = index % 8;
        int v = index / 8;

        if (index == -1) {
            h = 1;
            v = 9;
        }

        if(selected) {
			ImageLoader.drawImageClipped(g, this.frameImage, 0, 20, this.cellWidth, this.cellHeight, startX, startY);
		} else {
        	g.setColor(6970443);
            g.fillRect(startX, startY, this.cellWidth, this.cellHeight);
            ImageLoader.drawImageClipped(g, this.frameImage, 0, 0, this.cellWidth, this.cellHeight, startX, startY);
        }

        g.setClip(startX, startY, this.cellWidth, this.cellHeight);
        g.drawImage(this.armImage, startX - h * this.cellWidth, startY - v * this.cellHeight, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
    }

    /**
     * Same drawing as the unselected case of drawGridSlot. The item grid uses it for every cell
     * and passes -1 for the cells past the last item.
     */
    private void drawGridCell(Graphics g, int startX, int startY, int index)
    {
        int h = 0;
        int v = 0;
        h = index % 8;

        v = index / 8;
        if (index == -1) {
            h = 1;
            v = 9;
        }

        g.setColor(6970443);
        g.fillRect(startX, startY, this.cellWidth, this.cellHeight);
        ImageLoader.drawImageClipped(g, this.frameImage, 0, 0, this.cellWidth, this.cellHeight, startX, startY);
        g.setClip(startX, startY, this.cellWidth, this.cellHeight);
        g.drawImage(this.armImage, startX - h * this.cellWidth, startY - v * this.cellHeight, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
    }

    private void handleMainMenuKey(int keyCode)
    {
        // System menu: up and down wrap over mainMenuLabels, confirm dispatches by row index, and
        // every key ends with a repaint.
        switch (keyCode) {
            case 1:
                this.selectedItem--;

                if (this.selectedItem < 0) {
                    this.selectedItem = GameState.mainMenuLabels.length - 1;
                }
                break;

            case 2:
                this.selectedItem++;

                if (this.selectedItem > GameState.mainMenuLabels.length - 1) {
                    this.selectedItem = 0;
                }
                break;

            case 5:
            case 6:
                switch (this.selectedItem) {
	                // Row 0 closes the menu. gameState is set to 18 after setActive(false) has
	                // stored its own value, so 18 is the result in any scene mode.
	                case 0:
	                    this.setActive(false);
	                    screenState = 0;
	                    GameState.gameState = 18;
	                    this.selectedItem = 0;
	                    this.currentTab = 0;
	                    break;
	                case 1:
	                // Rows 1 and 2 open the same slot list, for saving or for loading. They start
	                // at slot 0 and reload the slot data first.
	                case 2:
	                    if (this.selectedItem == 1) {
	                        this.loadMode = false;
	                    } else if (this.selectedItem == 2) {
	                    	this.loadMode = true;
	                    }

	                    this.selectedSlot = 0;
	                    screenState = 51;
	                    resetSaveSlots();
	                    break;
	                case 3:
	                    screenState = 52;
	                    break;
	                case 4:
	                    // Row 4 builds the help text box from the first intro text and shows it on
	                    // page 33; back there returns to this menu.
	                    helpBox = new ScrollingLabel(TextStyle.introTexts[0], 180, 260);
	                    screenState = 33;
	                    break;
	                case 5:
	                    screenState = 35;
	                    break;
                }
                break;

            case 7:
                this.selectedItem = 0;
                screenState = 0;
                break;
        }

        CondorHeroMidlet.gameData.repaint();
    }

    private void handleSlotKey(int keyCode)
    {
        switch (keyCode) {
            case 1:
                // Up wraps from the first slot to the last and, when there are more than five
                // slots, scrolls so that the last five show.
                this.selectedSlot--;

                if (this.selectedSlot < 0) {
                    this.selectedSlot = GameState.archiveNames.length - 1;
                }

                if (GameState.archiveNames.length > 5) {
                    if (this.selectedSlot < this.scrollOffset) {
                        this.scrollOffset--;
                    }

                    if (this.selectedSlot == GameState.archiveNames.length - 1) {
                        this.scrollOffset = this.selectedSlot - 5 + 1;
                    }
                }
                break;

            case 2:
                // Down scrolls once the cursor is more than four rows below scrollOffset and
                // resets the window when it wraps to 0. This adjustment runs when there are more
                // than three names.
                this.selectedSlot++;

                if (this.selectedSlot >= GameState.archiveNames.length) {
                    this.selectedSlot = 0;
                }

                if (GameState.archiveNames.length > 3) {
                    if (this.selectedSlot - this.scrollOffset > 4) {
                        this.scrollOffset++;
                    }

                    if (this.selectedSlot == 0) {
                        this.scrollOffset = 0;
                    }
                }
                break;

            case 5:
            case 6:
                // With a message box open, either confirm key only forwards code 5 to it.
                if (UiAssets.messageBox.isVisible()) {
                    UiAssets.messageBox.onKey(5);
                    break;
                }

                // Loading acts only on a slot for which hasSave is true. beginLoad takes over, and
                // the menu closes with its cursors and tab reset.
                if (this.loadMode) {
                    if (GameState.hasSave(this.selectedSlot)) {
                        CondorHeroMidlet.gameData.beginLoad(true, this.selectedSlot);
                        this.setActive(false);
                        screenState = 0;
                        this.selectedSlot = 0;
                        this.scrollOffset = 0;
                        this.selectedItem = 0;
                        this.currentTab = 0;
                    }
                    break;
                }

                // Saving over an existing slot goes to the overwrite prompt on page 50; an empty
                // slot is written at once and the slots are reloaded.
                if (GameState.hasSave(this.selectedSlot)) {
                    screenState = 50;
                    break;
                }

                CondorHeroMidlet.gameData.saveGame(this.selectedSlot);
                UiAssets.messageBox.show("存档成功：" + GameState.mapTitle);
                resetSaveSlots();
                break;

            case 7:
                screenState = 5;
                this.selectedSlot = 0;
                this.scrollOffset = 0;
                break;
        }

        // These keys zero the shared ImageLoader.scrollOffset, the same reset page 1 does when its
        // selection changes.
        if (keyCode == 1 || keyCode == 2 || keyCode == 6 || keyCode == 5 || keyCode == 7) {
            ImageLoader.scrollOffset = 0;
        }

        repaintCanvas();
    }

    private static void repaintCanvas()
    {
        CondorHeroMidlet.gameData.repaint();
    }

    private void handleSettingsKey(int keyCode)
    {
        // Volume moves in steps of 25 and wraps. Up or right from 100 gives 0 because 100 + 25 >
        // 100, and down or left from 0 gives 100. Confirm stores the value and returns to the
        // system menu.
        switch (keyCode) {
            case 1:
            case 4:
                GameState.musicSetting[0] = (byte)(GameState.musicSetting[0] + 25 > 100 ? 0 : GameState.musicSetting[0] + 25);
                break;
            case 2:
            case 3:
                GameState.musicSetting[0] = (byte)(GameState.musicSetting[0] - 25 < 0 ? 100 : GameState.musicSetting[0] - 25);
                break;
            case 5:
            case 6:
                GameState.saveMusicSettings();
                screenState = 5;
                break;
            case 7:
                // Back discards the change by reloading the stored volume.
                GameState.loadMusicSettings();
                screenState = 5;
            	break;
        }

        // The music is rewound and played again on every key so that the new volume takes effect at
        // once.
        if (UiAssets.music != null) {
            UiAssets.music.rewind();
            UiAssets.music.play();
        }

        repaintCanvas();
    }

    private void handleExitKey(int keyCode)
    {
        // Only key 6 confirms here; code 5 does nothing. Confirming resets the menu, closes it,
        // sets gameState to -1 and asks gameData for scene 0.
        switch (keyCode) {
            case 6:
                this.selectedItem = 0;
                this.currentTab = 0;
                screenState = 0;
                this.setActive(false);
                GameState.gameState = -1;
                CondorHeroMidlet.gameData.changeScene(0);
                break;
            case 7:
                screenState = 5;
                break;
        }

        repaintCanvas();
    }

    private void handleBackKey(int keyCode)
    {
        switch (keyCode) {
            case 7:
                screenState = 5;
                break;
        }

        repaintCanvas();
    }

    private void handleInventoryKey(int keyCode)
    {
        if (UiAssets.messageBox.isVisible()) {
            UiAssets.messageBox.onKey(keyCode);
            return;
        }

        // Moves inventoryCursor over a six-column grid shown through a four-row window that starts
        // at inventoryScrollRow.
        switch (keyCode) {
            case 1:
                // Up from the top visible row scrolls the window together with the cursor, and
                // does nothing when the window is already at row 0. Otherwise the cursor just
                // moves up one row.
                if (inventoryCursor < (this.inventoryScrollRow + 1) * 6) {
                    if (this.inventoryScrollRow > 0) {
                        inventoryCursor -= 6;
                        this.inventoryScrollRow--;
                    }
                } else {
                    inventoryCursor -= 6;
                }
                break;
            case 2:
                // Down is allowed within the first three rows (cursor up to 17) even past the last
                // item, or from any row above the last one. Entering row inventoryScrollRow + 4
                // scrolls by one. For example, with 6 rows, cursor 23 moves to 29 on row 4, so the
                // window moves to row 1.
                if (inventoryCursor <= 17 || inventoryCursor <= (this.inventoryRowCount - 1) * 6 - 1) {
                    inventoryCursor += 6;
                    if (inventoryCursor >= (this.inventoryScrollRow + 4) * 6) {
                        this.inventoryScrollRow++;
                    }
                }
                break;
            case 3:
                if (inventoryCursor > 0) {
                    inventoryCursor--;
                    if (inventoryCursor < this.inventoryScrollRow * 6) {
                        this.inventoryScrollRow--;
                    }
                }
                break;
            case 4:
                // Right runs freely over the first 24 cells, and beyond them up to the last cell
                // of the last row, index inventoryRowCount * 6 - 1.
                if (inventoryCursor <= 22 || inventoryCursor <= this.inventoryRowCount * 6 - 2) {
                    inventoryCursor++;
                    if (inventoryCursor >= (this.inventoryScrollRow + 4) * 6) {
                        this.inventoryScrollRow++;
                    }
                }
                break;
            case 5:
            case 6:
                // Confirm only acts on a cell that holds an item. Ids below 45, the range
                // findEquipCandidates scans, and ids 72 and above are refused with a message. Ids
                // 45 to 71 open the choice dialog to pick a party member.
                if (inventory != null && inventoryCursor <= inventory.length - 1) {
                    if (inventory[inventoryCursor] < 45) {
                        UiAssets.messageBox.show("\u6b66\u5668\u88c5\u5907\u65e0\u6cd5\u5728\u6b64\u4f7f\u7528\uff01");
                        return;
                    }
                    else if (inventory[inventoryCursor] >= 72) {
                        UiAssets.messageBox.show("\u4efb\u52a1\u7269\u54c1\u65e0\u6cd5\u4f7f\u7528\uff01");
                        return;
                    }
                    else {
                        // Lists the party members by name for the option menu. The chosen index
                        // then goes to the game through useItem.
                        memberNames = new String[GameState.party.size()];
                        for (byte b = 0; b < GameState.party.size(); b++) {
                            Actor pm = (Actor) GameState.party.elementAt(b);
                            memberNames[b] = pm.tag;
                        }
                        ChoiceDialog optionMenu = UiAssets.choiceDialog;
                        optionMenu.visible = true;
                        optionMenu.options = memberNames;
                        optionMenu.selectedIndex = 0;
                    }
                    return;
                } else {
                    return;
                }
            case 7:
                // Back returns to the tab strip in scene mode 0. Otherwise it sets gameState to
                // 15, points ScrollText.activeMenu at the battle menu and closes the menu.
                if (GameState.sceneMode == 0) {
                    screenState = 0;
                    return;
                }
                else {
                	GameState.gameState = 15;
                	
                	ScrollText.activeMenu = GameState.battleMenu;
                    this.setActive(false);
                    screenState = 0;
                    return;
                }
        }
    }

    private void updateDescription()
    {
        // Picks the id under whichever cursor is active and builds descBox again at 92 by 44, the
        // size used when the page is entered.
        String text = null;
        if (equipMode) {
            text = describeItem(equipCandidates[equipCursor]);
        } else {
        	text = describeItem(GameState.equipmentSlots[this.partyMembers[partySlot].kind][selectedColumn]);
        }

        if (text == null) {
            return;
        }

        descBox = new ScrollingLabel(text, 92, 44);
    }

    private void useSkill()
    {
        // The checks run in order: the caster must not be dying, skill field 1 must not be 0, and
        // current mana must cover field 2. Field 1 then selects the kind, 1 heals and 2 revives,
        // and both open the target chooser instead of acting at once. Any other value of field 1
        // does nothing.
        currentHeroId = ((Actor) GameState.party.elementAt(selectedHero)).kind;

        if (((Actor) GameState.party.elementAt(selectedHero)).dying) {
            UiAssets.messageBox.show("角色死亡，无法使用技能！");
            return;    
        }

        if (GameState.skillTable[GameState.skillIds[currentHeroId][selectedItem]][1] == 0) {
            UiAssets.messageBox.show("该技能只能在战斗场景中使用!");
            return;

        }

        if (GameState.curMana[currentHeroId] < GameState.skillTable[GameState.skillIds[currentHeroId][selectedItem]][2]) {
            UiAssets.messageBox.show("魔法不足！");
            return;
        }

        if (GameState.skillTable[GameState.skillIds[currentHeroId][selectedItem]][1] == 1) {
            // For heals, field 4 equal to 2 means the whole party: the chooser gets one fixed
            // entry and applySkill heals every living member. Otherwise only living members are
            // offered.
            if (GameState.skillTable[GameState.skillIds[currentHeroId][selectedItem]][4] != 2) {
                Vector targetNames = new Vector();

                for (int i = 0; i < GameState.party.size(); i++) {
                    if (!((Actor) GameState.party.elementAt(i)).dying) {
                        targetNames.addElement(((Actor) GameState.party.elementAt(i)).tag);
                    }
                }
                skillTargetNames = new String[targetNames.size()];

                for (int i = 0; i < targetNames.size(); i++) {
                    skillTargetNames[i] = (String) targetNames.elementAt(i);
                }

            } else {
                skillTargetNames = new String[]{"使用"};
            }

            skillPickMode = true;
            return;
        }

        if (GameState.skillTable[GameState.skillIds[currentHeroId][selectedItem]][1] == 2) {
        	// Revival offers only dying members and is refused when there are none.
        	Vector targetNames = new Vector();
            for (int i = 0; i < GameState.party.size(); i++) {
                if (((Actor) GameState.party.elementAt(i)).dying) {
                    targetNames.addElement(((Actor) GameState.party.elementAt(i)).tag);
                }
            }

            if (targetNames.size() <= 0) {
                UiAssets.messageBox.show("当前无需使用复活技能");
                return;
            }
            skillTargetNames = new String[targetNames.size()];
            for (int i = 0; i < targetNames.size(); i++) {
                skillTargetNames[i] = (String) targetNames.elementAt(i);
            }

            skillPickMode = true;
            return;
        }

    }

    private void applySkill()
    {

        // Targets are found by comparing tag strings, so the first party member with the chosen
        // name is affected. Revival sets HP to 15% of max, rounded down: max 230 gives 34.
        if (GameState.skillTable[GameState.skillIds[currentHeroId][selectedItem]][1] == 2) {

            for (int i = 0; i < GameState.party.size(); i++) {
                if (skillTargetNames[skillTargetIndex].equals(((Actor) GameState.party.elementAt(i)).tag)) {
                    int heroId = ((Actor) GameState.party.elementAt(i)).kind;

                    GameState.curLife[heroId] = GameState.heroMaxHp[heroId] * 15 / 100;
                    ((Actor) GameState.party.elementAt(i)).dying = false;

                    break;
                }
            }

        } else {

            if (GameState.skillTable[GameState.skillIds[currentHeroId][selectedItem]][1] == 1) {

                if (GameState.skillTable[GameState.skillIds[currentHeroId][selectedItem]][4] == 2) {

                    for (int i = 0; i < GameState.party.size(); i++) {
                        int heroId = ((Actor) GameState.party.elementAt(i)).kind;

                        if (!((Actor) GameState.party.elementAt(i)).dying) {
                            // Healing adds field 3 and clips at max HP; dying members are skipped.
                            GameState.curLife[heroId] += GameState.skillTable[GameState.skillIds[currentHeroId][selectedItem]][3];
                            if (GameState.curLife[heroId] > GameState.heroMaxHp[heroId]) {
                                GameState.curLife[heroId] = GameState.heroMaxHp[heroId];
                            }
                        }
                    }

                } else {

                    for (int i = 0; i < GameState.party.size(); i++) {
                        if (skillTargetNames[skillTargetIndex].equals(((Actor) GameState.party.elementAt(i)).tag)) {
                            int heroId = ((Actor) GameState.party.elementAt(i)).kind;

                            if (!((Actor) GameState.party.elementAt(i)).dying) {
                                GameState.curLife[heroId] += GameState.skillTable[GameState.skillIds[currentHeroId][selectedItem]][3];

                                if (GameState.curLife[heroId] > GameState.heroMaxHp[heroId]) {
                                    GameState.curLife[heroId] = GameState.heroMaxHp[heroId];
                                }
                            }
                            break;
                        }
                    }
                }
            }

        }

        // Mana is charged after the effect, for any skill kind, and the chooser state is cleared
        // before the message is shown.
        GameState.curMana[currentHeroId] -= GameState.skillTable[GameState.skillIds[currentHeroId][selectedItem]][2];
        skillPickMode = false;
        skillTargetIndex = 0;
        skillTargetNames = null;
        UiAssets.messageBox.show("使用技能：" + GameState.skillNames[GameState.skillIds[currentHeroId][selectedItem]]);
    }

    private void drawSubmenu(Graphics g)
    {
        drawHeader(g);
        drawTopBottomBorder(g, 21, GameState.screenHeight - 41);
        drawPanel(this.panelX, 41, this.panelWidth, this.panelHeight, 4670517, g);
        // The clip keeps the menu text 10 pixels inside the panel. Each row takes fontHeight + 5
        // pixels from itemsTopY, and the selected row gets a half-screen-wide outline.
        g.setClip(this.panelX + 10, 51, this.panelWidth - 20, this.panelHeight - 20);

        for (int i = 0; i < GameState.mainMenuLabels.length; i++) {
            g.setColor(16777215);
            g.drawString(GameState.mainMenuLabels[i], GameState.screenWidth >> 1, this.itemsTopY + i * (5 + TextStyle.fontHeight), Graphics.HCENTER | Graphics.TOP);

            if (i == this.selectedItem) {
                g.setColor(16318415);
                g.drawRect(GameState.screenWidth >> 2, this.itemsTopY + i * (5 + TextStyle.fontHeight) - 2, GameState.screenWidth >> 1, TextStyle.fontHeight + 4);
            }
        }

        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        drawSoftKeys(g, "确认", "返回");
    }

    private void drawQuestText(Graphics g)
    {
        drawHeader(g);
        drawTopBottomBorder(g, 21, GameState.screenHeight - 41);
        drawPanel(this.panelX, 41, this.panelWidth, this.panelHeight, 4670517, g);
        g.setClip(this.panelX + 10, 51, this.panelWidth - 20, this.panelHeight - 20);
        g.setColor(16777215);
        int i;
        // The quest text is wrapped once and kept in questLines. Entering the page clears it so it
        // is rebuilt for the current quest.
        if (this.questLines == null) {
            // Only the first entry of questIds is shown. A negative id or one beyond dialogueTexts
            // leaves the panel empty and keeps questLines null, so the check runs again on each
            // paint.
            if (TextStyle.dialogueTexts != null) {
                if (GameState.questIds[0] >= 0) {
                    if (TextStyle.dialogueTexts.length > GameState.questIds[0]) {
                        this.questLines = ImageLoader.splitText(TextStyle.dialogueTexts[GameState.questIds[0]], this.panelWidth - 20);
                    }
                }
            }
        }

        if (this.questLines != null) {
            for (i = 0; i < this.questLines.length; i++) {
                g.drawString(this.questLines[i], this.panelX + 10, 61 + i * TextStyle.fontHeight, Graphics.TOP | Graphics.LEFT);
            }
        }

        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        drawSoftKeys(g, " ", "返回");
    }

    private static void resetSaveSlots()
    {
        // Calls loadSlot for slots 0 to 9 in turn; the slot list runs this when it is opened and
        // after every save.
        for (int i = 0; i < 10; i++) {
            CondorHeroMidlet.gameData.loadSlot(i);
        }

    }

    private void drawSlotList(Graphics g)
    {
    	drawHeader(g);
        drawTopBottomBorder(g, 21, GameState.screenHeight - 41);
        drawPanel(this.panelX, 41, this.panelWidth, this.panelHeight, 4670517, g);

        for (int i = 0; i < 5; i++) {
            // Shows five slots starting at scrollOffset. archiveNames must hold at least
            // scrollOffset + 5 entries.
            if (i + this.scrollOffset == this.selectedSlot) {
                g.setColor(16777215);
                ImageLoader.drawScrollingText(g, GameState.archiveNames[i + this.scrollOffset], GameState.screenWidth / 4, this.listTopY + i * (5 + TextStyle.fontHeight), GameState.screenWidth / 2);
                g.setColor(16318415);
                g.drawRect(this.panelX + 10, this.listTopY + i * (5 + TextStyle.fontHeight) - 2, this.panelWidth - 22, TextStyle.fontHeight + 4);
            } else {
                g.setColor(16777215);
                g.setClip(GameState.screenWidth / 4, this.listTopY + i * (5 + TextStyle.fontHeight), GameState.screenWidth / 2, TextStyle.fontHeight);
                g.drawString(GameState.archiveNames[i + this.scrollOffset], GameState.screenWidth / 4, this.listTopY + i * (5 + TextStyle.fontHeight), Graphics.TOP | Graphics.LEFT);
                g.setClip(this.panelX + 10, 51, this.panelWidth - 21, this.panelHeight - 20);
            }

            // The up arrow uses transform 1, the vertical flip. It bobs through 0 to 2 pixels as
            // messageTime advances.
            if (this.scrollOffset > 0 && this.selectedSlot > 0) {
                ImageLoader.drawRotatedRegion(g, GameState.scrollArrowImage, 0, 0, GameState.scrollArrowImage.getWidth(), GameState.scrollArrowImage.getHeight(), Sprite.TRANS_MIRROR_ROT180, GameState.screenWidth - GameState.scrollArrowImage.getWidth() >> 1, this.listTopY - GameState.scrollArrowImage.getHeight() - 5 - GameState.messageTime / 2 % 3);
            }

            // The down arrow shows while scrollOffset is at most 5 and the cursor is not on slot
            // 9. Its y, screenHeight - listTopY, is the bottom of the centred five-row block (213
            // in the constructor example), and it bobs downward from there.
            if (this.scrollOffset <= 5 && this.selectedSlot < 9) {
                g.drawImage(GameState.scrollArrowImage, GameState.screenWidth - GameState.scrollArrowImage.getWidth() >> 1, GameState.screenHeight - this.listTopY + GameState.messageTime / 2 % 3, Graphics.TOP | Graphics.LEFT);
            }
        }

        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        String leftLabel;

        if (this.loadMode) {
            // In load mode the left label is blanked when the slot's name ends with the fixed
            // marker text compared here; handleSlotKey decides separately through hasSave. In save
            // mode it is blank only while a message box is open.
            leftLabel = GameState.archiveNames[this.selectedSlot].endsWith("没有存档") ? "" : "读取";
        } else {
            leftLabel = UiAssets.messageBox.isVisible() ? " " : "保存";
        }

        drawSoftKeys(g, leftLabel, "返回");
    }

    private static String describeItem(int itemId)
    {
        // Builds the item text. Id -1 gives a single space, so the box for an empty slot shows
        // nothing. With count 0 the name is followed directly by the description; otherwise the
        // name, ×, the count and a line break come first. The description line is followed by the
        // level requirement from field 6.
        if (itemId == -1) {
            return " ";
        } else {
            StringBuffer buffer = new StringBuffer();
            int count;
            if ((count = GameState.counts[itemId]) == 0) {
                buffer.append(GameState.armNames[itemId]);
            } else {
                buffer.append(GameState.armNames[itemId] + "×" + count + "\n");
            }

            buffer.append(GameState.armDescriptions[itemId] + "\n");
            buffer.append("等级需求：" + GameState.getItemField(itemId, 6));
            return buffer.toString();
        }
    }

    private void drawInventoryScreen(Graphics g)
    {
        // Layout is recomputed on each paint. The grid panel frames 6 by 4 cells with a 17-pixel
        // margin, and the info panel starts below the money line and stops 40 pixels above the
        // bottom.
        this.gridDrawX = this.gridX;
        this.gridDrawY = 50;
        this.gridPanelX = this.gridX - 17;//背包绿框 x
        this.gridPanelY = 43;
        this.gridPanelWidth = 6 * this.cellStepX + 34;
        this.gridPanelHeight = 4 * this.cellStepY + 14;
        this.infoPanelX = this.gridPanelX;
        this.infoPanelY = this.gridDrawY + 4 * this.cellStepY + 7 + this.moneyImage.getHeight() + 5;
        this.infoPanelWidth = 6 * this.cellStepX + 34;
        this.infoPanelHeight = GameState.screenHeight - this.infoPanelY - 40;
        
        drawHeader(g);
        drawTopBottomBorder(g, this.textImage.getHeight(), GameState.screenHeight - this.textImage.getHeight() - 20);
        drawPanel(this.gridPanelX, this.gridPanelY, this.gridPanelWidth, this.gridPanelHeight, 4670517, g);
        drawPanel(this.infoPanelX, this.infoPanelY, this.infoPanelWidth, this.infoPanelHeight, 4670517, g);
        String leftLabel = !UiAssets.messageBox.isVisible() && inventory != null && inventoryCursor < inventory.length ? "使用" : " ";
        drawSoftKeys(g, leftLabel, "返回");

        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 6; j++) {
                this.gridDrawX = this.gridX + j * this.cellStepX;
                this.gridDrawY = 50 + i * this.cellStepY;
                // Each of the 24 visible cells shows inventory[(row + inventoryScrollRow) * 6 +
                // column], or the empty icon (-1) past the end.
                if ( inventory != null && (i + this.inventoryScrollRow) * 6 + j < inventory.length){
                drawGridCell(g, this.gridDrawX, this.gridDrawY, inventory[(i + this.inventoryScrollRow) * 6 + j]);
                } else {
                drawGridCell(g, this.gridDrawX, this.gridDrawY, -1);
                }
            }
        }

        // The highlight and the cursor image are placed by the cursor's position relative to the
        // window. The cursor image is drawn even over an empty cell, where the highlight is
        // skipped.
        int cursorRow = inventoryCursor / 6 - this.inventoryScrollRow;
        int cursorColumn = inventoryCursor % 6;

        if (inventory != null && inventoryCursor < inventory.length) {
            drawGridSlot(g, this.gridX + cursorColumn * this.cellStepX, 50 + cursorRow * this.cellStepY, inventory[inventoryCursor], true);
        }

        g.drawImage(this.cursorImage, this.gridX + cursorColumn * this.cellStepX - 3, 50 + cursorRow * this.cellStepY - 3, Graphics.TOP | Graphics.LEFT);
        int thumbY;

        if (inventory != null && inventory.length > 24) {
            g.setColor(12562834);
            g.drawRect(this.gridX + 6 * this.cellStepX, 50, 5, 4 * this.cellStepY);
            g.setColor(16777215);
            g.drawRect(this.gridX + 6 * this.cellStepX - 1, 49, 7, 4 * this.cellStepY + 2);
            // Moves a 20-pixel thumb along the track by cursor row. For example with
            // inventoryRowCount 6 and cellStepY 24 the track is 75 pixels, so row 5 maps to
            // y 51 + 5*75/5 = 126.
            thumbY = 51 + inventoryCursor / 6 * (4 * this.cellStepY - 20 - 1) / (this.inventoryRowCount - 1);
            g.fillRect(this.gridX + 6 * this.cellStepX + 1, thumbY, 3, 20);
        }

        int moneyY = 50 + 4 * this.cellStepY + 7;
        String text = Integer.toString(GameState.money);
        int stringLength = text.length();
        int px = this.gridX;

        g.drawImage(this.moneyImage, px, moneyY + 3, Graphics.TOP | Graphics.LEFT);
        px += this.moneyImage.getWidth() + 2;
        ImageLoader.drawNumberRightAligned(g, GameState.numberImages[0], GameState.money + "", px, moneyY + 4, stringLength, 8);
        int textX = this.gridX;
        int textY = this.infoPanelY + 7;
        int textWidth = GameState.screenWidth - textX * 2;
        // Nothing more is drawn when the cursor is past the last item or the list is missing.
        if (inventory == null || inventoryCursor >= inventory.length || inventory[inventoryCursor] == -1) {
            return;
        }

        byte currentItem = inventory[inventoryCursor];
        // The wrap width is screenWidth - 2 * gridX, which equals the grid width 6 * cellStepX, or
        // one pixel more when the centring rounds down.
        String[] lines = (text = describeItem(currentItem)) == null ? null : ImageLoader.splitText(text, textWidth);
        g.setColor(16777215);

        for (int n = 0; n < lines.length; n++) {
            int y = textY + n * TextStyle.fontHeight;
            g.drawString(lines[n], textX, y, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Draws the selected or the plain bar image behind one party row of the equip page, at x 61
     * and the row's barRowY.
     */
    private void drawBarSelect(Graphics g, int lineIndex, boolean selected)
    {
        if (selected) {
            g.drawImage(this.barSelectImage, 61, this.barRowY[lineIndex], Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(this.barNullImage, 61, this.barRowY[lineIndex], Graphics.TOP | Graphics.LEFT);
        }

    }

    private void drawTopBottomBorder(Graphics gfx, int borderY, int height)
    {
        int i;
        // Tiles menuBackImage every 26 pixels from borderY over height pixels, then caps the area
        // with two 9-pixel strips cut from menuBgImage: the strip at y 66 on top and the one at y
        // 0 at the bottom. The width is fixed at 240.
        for (i = borderY; i < borderY + height; i += 26) {
            gfx.drawImage(this.menuBackImage, 0, i, Graphics.TOP | Graphics.LEFT);
        }

        ImageLoader.drawImageClipped(gfx, this.menuBgImage, 0, 66, 240, 9, 0, borderY);
        ImageLoader.drawImageClipped(gfx, this.menuBgImage, 0, 0, 240, 9, 0, borderY + height - 9);
    }

    private void drawBarBackground(Graphics g, int barY, int barHeight)
    {
        // Same caps as drawTopBottomBorder, but over a solid fill instead of tiles.
        g.setColor(9406311);
        g.fillRect(0, barY, 240, barHeight);
        ImageLoader.drawImageClipped(g, this.menuBgImage, 0, 66, 240, 9, 0, barY);
        ImageLoader.drawImageClipped(g, this.menuBgImage, 0, 0, 240, 9, 0, barY + barHeight - 9);
    }

    private void drawEquipScreen(Graphics g)
    {
    	drawHeader(g);
		drawBarBackground(g, 20, 145);
        // Three rows are always drawn. A row beyond the party shows only its bar and the five slot
        // labels.
        for (int i = 0; i < 3; i++) {

            g.setColor(16318415);
            g.drawRect(17, this.heroSlotY[i], 35, 39);
            if((this.partyMembers[i] != null) && (i < GameState.party.size())) {

            	// faceImages is indexed by hero kind here, not by party position.
            	g.drawImage(this.faceImages[this.partyMembers[i].kind], 18, this.heroSlotY[i]+1, Graphics.TOP | Graphics.LEFT);
            drawBarSelect(g,i, i == partySlot);

            // An empty slot shows its slot label from armTextImage. A filled one shows the item
            // icon, highlighted when it is under the slot cursor.
            for (int slot = 0; slot < 5; slot++) {
                if (GameState.equipmentSlots[this.partyMembers[i].kind][slot] == -1) {
                    drawArmTextSlice(g, this.gearColX[slot], this.gearRowY[i], slot);
                } else {
                    drawGridSlot(g, this.gearColX[slot], this.gearRowY[i], GameState.equipmentSlots[this.partyMembers[i].kind][slot], this.selectedColumn == slot && partySlot == i);
                }
            }
            }else {

          drawBarSelect(g, i, i == partySlot);

            for (int slot = 0; slot < 5; slot++) {
                 drawArmTextSlice(g, this.gearColX[slot], this.gearRowY[i], slot);//绘制空装备位文字
                 }
            }
        }

        if (!equipMode) {
            // The slot cursor is only drawn outside candidate mode; in candidate mode the cursor
            // is drawn on the candidate grid instead.
            g.drawImage(this.cursorImage, this.gearColX[selectedColumn] - 3, this.gearRowY[partySlot] - 3, Graphics.TOP | Graphics.LEFT);
        }

        drawTopBottomBorder(g, 165, 134);
        g.drawImage(this.attributeImage, 9, 174, Graphics.TOP | Graphics.LEFT);

        for (int i = 0; i < 5; i++) {
            ImageLoader.drawNumber(g, GameState.numberImages[1], statValues[this.partyMembers[partySlot].kind][i] + "", this.statLabelPos[i][0], this.statLabelPos[i][1]);
        }

        // Candidates are recomputed on every paint for the selected slot and hero kind. handleKey
        // reads equipCandidates as the latest paint left it.
        this.findEquipCandidates(selectedColumn, this.partyMembers[partySlot].kind);
        drawPanel(120, 172, 114, 58, 4670517, g);

        int i;

        for (i = 0; i < 2; i++) {
            for (int j = 0; j < 3; j++) {
                if (equipMode) {
                    drawGridSlot(g, this.equipColX[j], this.equipRowY[i], equipCandidates[i * 3 + j], this.equipCursor == i * 3 + j);
                } else {
                    drawGridSlot(g, this.equipColX[j], this.equipRowY[i], equipCandidates[i * 3 + j], false);
                }
            }
        }

        if (equipMode) {
            g.drawImage(this.cursorImage, this.equipColX[equipCursor % 3] - 3, this.equipRowY[equipCursor / 3] - 3, Graphics.TOP | Graphics.LEFT);
        }

        if(equipMode) {
            // In candidate mode each stat also shows the change a swap would make, candidate minus
            // equipped.
            int[] diffValues = computeStatDiff(GameState.equipmentSlots[this.partyMembers[partySlot].kind][selectedColumn], equipCandidates[equipCursor]);

            for (i = 0; i < 5; i++) {
                drawSignedNumber(g, diffValues[i], this.statLabelPos[i][0] + 30, this.statLabelPos[i][1] + 1);
            }
        }

        if(UiAssets.messageBox.isVisible()) {
        	drawSoftKeys(g, " ", "返回");
        } else {
        	drawSoftKeys(g, "确定", "返回");
        }
        
        drawPanel(120, 232, 114, 55, 4670517, g);
        descBox.draw(g, 133, 238, 16777215);
    }

    private static int[] computeStatDiff(int current, int candidate)
    {
        // Reads item fields 7 to 11, in the order of the five stat numbers they are drawn next to;
        // -1 counts as all zeros. For example, equipped attack 5 and candidate 8 give 3, and
        // choosing the empty cell (-1) gives -5.
        int[] diffValues = new int[5];
        int i;

        int[] currentItem = new int[5];
        if (current != -1) {
            for (i = 0; i < 5; i++) {
                currentItem[i] = GameState.getItemField(current, 7 + i);
            }
        }

        int[] selectedCandidate = new int[5];
        if (candidate != -1) {
            for (i = 0; i < 5; i++) {
                selectedCandidate[i] = GameState.getItemField(candidate, 7 + i);
            }
        }

        for (i = 0; i < 5; i++) {
            diffValues[i] = selectedCandidate[i] - currentItem[i];
        }

        return diffValues;
    }

    private void drawSignedNumber(Graphics g, int value, int x, int y)
    {
        // numRedImage and numBlueImage are 12 glyphs tall: digits 0 to 9, then a prefix glyph at
        // row 10 for gains (red) and row 11 for losses (blue). Zero draws nothing. For example,
        // -12 draws blue row 11, then digits 1 and 2, each placed a glyph width plus 1 pixel after
        // the previous one.
        String valueStr = Integer.toString(Math.abs(value));
        int digitWidth = numRedImage.getWidth();
        int digitHeight = numRedImage.getHeight() / 12;

        int digitX;
        if (value > 0) {
            numImage = numRedImage;
            ImageLoader.drawImageClipped(g, numImage, 0, digitHeight * 10, digitWidth, digitHeight, x, y);
            digitX = x + (digitWidth + 1);
        } else {
            if (value >= 0) {
                return;
            }

            numImage = numBlueImage;
            ImageLoader.drawImageClipped(g, numImage, 0, digitHeight * 11, digitWidth, digitHeight, x, y);
            digitX = x + (digitWidth + 1);
        }


        String digit;
        for (int i = 0; i < valueStr.length(); i++) {
            digit = valueStr.substring(i, i + 1);
            int index = Integer.parseInt(digit);
            ImageLoader.drawImageClipped(g, numImage, 0, index * digitHeight, digitWidth, digitHeight, digitX, y);
            digitX += digitWidth + 1;
        }

        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
    }

    /**
     * Collects owned items (ids 0 to 44) whose stat 1 matches the slot and whose stat 2 is this
     * character or 9, in id order. The result is padded with -1 to at least six entries so the 2x3
     * grid always has values. Only the first six matches are kept, as the grid shows six.
     */
    private void findEquipCandidates(int slot, int character)
    {
        byte[] candidates = new byte[]{-1, -1, -1, -1, -1, -1};
        int index = 0;
        GameState.resetCounts();

        for (int item = 0; item < 45; item++) {
            if (index < 6 && GameState.counts[item] > 0 && GameState.getItemField(item, 1) == slot && (GameState.getItemField(item, 2) == character || GameState.getItemField(item, 2) == 9)) {
                candidates[index] = (byte) item;
                index++;
            }
        }

        // index never goes above 6 in the loop, so after this step equipCandidates always gets
        // exactly six entries.
        if (index < 6) {
            index = 6;
        }

        equipCandidates = new byte[index];
        for (int i = 0; i < index; i++) {
            equipCandidates[i] = candidates[i];
        }

    }

    private void loadImages()
    {
    	// Page 1 images in party order: the portrait /t<kind>.png and the name image.
    	// releaseImageArrays undoes this, so the two must stay paired.
    	heroIcons = new Image[GameState.party.size()];//头像图集
    	
    	roleNameImages = new Image[GameState.party.size()];//角色名字图集
        for (int i = 0; i < GameState.party.size(); i++) {
            heroIcons[i] = ImageLoader.loadImage("/t" + ((Actor) GameState.party.elementAt(i)).kind + ".png");
            roleNameImages[i] = ImageLoader.loadImage("/menu/rolename" + ((Actor) GameState.party.elementAt(i)).kind + ".png");//角色名字图片
        }

    }

    private void releaseImageArrays()
    {
        // heroIcons must have been loaded by loadImages before this runs. Both arrays were sized
        // to the party, so one loop clears both.
        for (int i = 0; i < this.heroIcons.length; i++) {
        	heroIcons[i] = null;
        	roleNameImages[i] = null;
        }

        this.heroIcons = null;
        this.roleNameImages = null;
        System.gc();
    }

    private void drawHeader(Graphics g)
    {
        g.drawImage(this.topBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(16777215);
        // The title is centred at x 120, the middle of the 240-pixel layout used throughout this
        // class.
        g.drawString(this.tabTitles[this.currentTab], 120, 2, Graphics.HCENTER | Graphics.TOP);
    }
    private void drawSkillTargets(Graphics g)
    {
    	// Centres the target list vertically at fontHeight + 5 per row over a fixed 120-pixel
    	// panel at y 100, and outlines the current target.
    	int topY = GameState.screenHeight - this.skillTargetNames.length * (5 + TextStyle.fontHeight) >>> 1;
    	drawPanel(40, 100, GameState.screenWidth - 80, 120, 4670517, g);
        for (int j = 0; j < this.skillTargetNames.length; j++) {
            g.setColor(16777215);
            g.drawString(this.skillTargetNames[j], GameState.screenWidth >>> 1, topY + j * (5 + TextStyle.fontHeight), Graphics.HCENTER | Graphics.TOP);

            if (this.skillTargetIndex == j) {
            	g.setColor(16318415);
            	g.drawRect(50, topY + j * (5 + TextStyle.fontHeight) - 2, GameState.screenWidth - 102, TextStyle.fontHeight + 2);
            }
        }
    }

    private void drawPanel(int x, int y, int width, int height, int color, Graphics gfx)
    {
        // Fills the inside, inset by 2 pixels, then draws the edges under clips that keep the
        // corners clear. The top tile and its 180-degree rotation run along the bottom, the left
        // tile and its rotation run down the right, and the corner image is mirrored or rotated
        // into each corner. Each loop runs from ceil(length / tile) down to 0 and the extra tile
        // is clipped: width 113 with a 20-pixel tile gives i from 6 to 0.
        gfx.setColor(color);
        gfx.fillRect(x + 2, y + 2, width - 4, height - 4);
 
        gfx.setClip(x + 2, y, width - 4, height);
        int i;
        for (i = (width + this.horizontalBorderImage.getWidth() - 1) / this.horizontalBorderImage.getWidth(); i >= 0; i--) {
            gfx.drawImage(this.horizontalBorderImage, x + 2 + i * this.horizontalBorderImage.getWidth(), y, Graphics.TOP | Graphics.LEFT);
            gfx.drawRegion(this.horizontalBorderImage, 0, 0, this.horizontalBorderImage.getWidth(), this.horizontalBorderImage.getHeight(), Sprite.TRANS_ROT180, x + 2 + i * this.horizontalBorderImage.getWidth(), y + height, Graphics.BOTTOM | Graphics.LEFT);
        }

        gfx.setClip(x, y + 2, width, height - 4);

        for (i = (height + this.verticalBorderImage.getHeight() - 1) / this.verticalBorderImage.getHeight(); i >= 0; i--) {
            gfx.drawImage(this.verticalBorderImage, x + 2, y + 1 + i * this.verticalBorderImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            gfx.drawRegion(this.verticalBorderImage, 0, 0, this.verticalBorderImage.getWidth(), this.verticalBorderImage.getHeight(), Sprite.TRANS_ROT180, x + width - 2, y + 1 + i * this.verticalBorderImage.getHeight(), Graphics.TOP | Graphics.RIGHT);
        }

        gfx.drawImage(this.borderCornerImage, x, y, Graphics.TOP | Graphics.LEFT);
        gfx.drawRegion(this.borderCornerImage, 0, 0, this.borderCornerImage.getWidth(), this.borderCornerImage.getHeight(), Sprite.TRANS_MIRROR, x + width, y, Graphics.TOP | Graphics.RIGHT);
        gfx.drawRegion(this.borderCornerImage, 0, 0, this.borderCornerImage.getWidth(), this.borderCornerImage.getHeight(), Sprite.TRANS_MIRROR_ROT180, x, y + height, Graphics.BOTTOM | Graphics.LEFT);
        gfx.drawRegion(this.borderCornerImage, 0, 0, this.borderCornerImage.getWidth(), this.borderCornerImage.getHeight(), Sprite.TRANS_ROT180, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
        gfx.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
    }

    private void drawStatBar(Graphics g, int x, int y, int width, int height, long value, long max, int offset)
    {
        String valueStr = Long.toString(value);
        String maxStr = Long.toString(max);
        // The fill width is width * value / max, computed in long and cut to int: width 80, value
        // 150 and max 200 give 60. The clip cuts the strip at x 44 to that width. The value, a
        // separator glyph (numberImages[2]) and max are laid out to end at x 44 + width, with each
        // character one numberImages[2] width apart.
        int currentWidth = (int) (width * value / max);
        int valueLength = valueStr.length();
        int maxLength = maxStr.length();

        g.setClip(44, y, currentWidth, height);
        g.drawImage(this.powerStripImage, 44, y - offset, Graphics.TOP | Graphics.LEFT);
        ImageLoader.drawNumberRightAligned(g, GameState.numberImages[1], value + "", width + 44 - (valueLength + maxLength + 1) * GameState.numberImages[2].getWidth() + 1, y - GameState.numberImages[1].getHeight() + 1, valueLength, 7);
        g.drawImage(GameState.numberImages[2], width + 44 - (maxLength + 1) * GameState.numberImages[2].getWidth() + 1, y - GameState.numberImages[1].getHeight() + 1, Graphics.TOP | Graphics.LEFT);
        ImageLoader.drawNumberRightAligned(g, GameState.numberImages[1], max + "", width + 44 - maxLength * GameState.numberImages[2].getWidth() + 1, y - GameState.numberImages[1].getHeight() + 1, maxLength, 7);
    }

    private static String[] getSkillNames(int characterIndex)
    {
        int heroId = ((Actor) GameState.party.elementAt(characterIndex)).kind;
        // lastSkillIndex holds the index of the last skill, so the list has that index + 1 entries.
        // A negative index gives null, and the skill list is then skipped.
        byte lastSkill = GameState.lastSkillIndex[heroId];
        String[] list = null;

        if (lastSkill >= 0) {
            list = new String[lastSkill + 1];
            for (int i = 0; i < lastSkill + 1; i++) {
                list[i] = GameState.skillNames[GameState.skillIds[heroId][i]];//技能赋值
            }

            return list;
        }

        return list;
    }

    public final void setActive(boolean activeFlag)
    {
        // Activating loads the menu images, derives the grid layout from the item sheet, copies
        // the party into partyMembers, refreshes statValues and rebuilds the inventory.
        // Deactivating releases the images, stores the current gameState as previousState and
        // switches to 18 in scene mode 0, or to 15 otherwise.
        this.active = activeFlag;
        if (this.active) {
            armImage = ImageLoader.loadImage("/menu/arm.png");//武器图
            moneyImage = ImageLoader.loadImage("/money.png");
            cursorImage = ImageLoader.loadImage("/armf.png");//光标图
            armImageWidth = armImage.getWidth();
            armImageHeight = armImage.getHeight();
            // Cell size comes from the item sheet, and the grid spacing below is derived from it.
            // For example, a 160 by 200 sheet gives 20 by 20 cells, gearColX 83, 109, 135, 161,
            // 187 and, on a 240-wide screen, gridX (240 - 144) / 2 = 48.
            cellWidth = armImageWidth / 8;
            cellHeight = armImageHeight / 10;

            for (int i = 0; i < this.gearColX.length; i++) {
                this.gearColX[i] = 83 + i * (this.cellWidth + 6);
            }

            this.cellStepX = this.cellWidth + 4;
            this.cellStepY = this.cellHeight + 4;
            this.gridX = GameState.screenWidth - 6 * this.cellStepX >> 1;

            for (int i = 0; i < this.faceImages.length; i++) {
            	this.faceImages[i] = ImageLoader.loadImage("/t" + i + ".png");
            }

            frameImage = ImageLoader.loadImage("/menu/armFrame.png");
            menuBgImage = ImageLoader.loadImage("/menu/menu.png");
            iconImage = ImageLoader.loadImage("/menu/menuicon.png");
            textImage = ImageLoader.loadImage("/menu/menutext.png");
            barSelectImage = ImageLoader.loadImage("/menu/armBarSelect.png");
            barNullImage = ImageLoader.loadImage("/menu/armBarNull.png");
            // partyMembers holds three entries, so this copy requires a party of at most three
            // members.
            for (int i = 0; i < GameState.party.size(); i++) {
                this.partyMembers[i] = (Actor) GameState.party.elementAt(i);
            }
            GameState.numberImages[0] = ImageLoader.loadImage("/num1_1.png");
            GameState.numberImages[1] = ImageLoader.loadImage("/num2_1.png");
            GameState.numberImages[2] = ImageLoader.loadImage("/num2_2.png");
            GameState.numberImages[3] = ImageLoader.loadImage("/num2_3.png");

            loadStatValues();
            menuBackImage = ImageLoader.loadImage("/menu/menuback.png");
            attributeImage = ImageLoader.loadImage("/menu/attribute.png");
            numRedImage = ImageLoader.loadImage("/menu/numRed.png");
            numBlueImage = ImageLoader.loadImage("/menu/numBlue.png");
            buttonImage = ImageLoader.loadImage("/menu/button.png");
            horizontalBorderImage = ImageLoader.loadImage("/menu/horizontalborder.png");
            verticalBorderImage = ImageLoader.loadImage("/menu/verticalborder.png");
            borderCornerImage = ImageLoader.loadImage("/menu/bordercorner.png");
            topBarImage = ImageLoader.loadImage("/menu/topBar.png");
            arrowImage = ImageLoader.loadImage("/menu/arrow.png");
            moneyBackImage = ImageLoader.loadImage("/menu/monnyback.png");
            hpMpExpImage = ImageLoader.loadImage("/menu/hpmpexp.png");
            powerStripImage = ImageLoader.loadImage("/menu/powerstrip.png");
            armTextImage = ImageLoader.loadImage("/menu/armTxt.png");
            loadInventory();
        } else {
            this.releaseImages();
            if (GameState.sceneMode == 0) {
                GameState.previousState = GameState.gameState;
                GameState.gameState = 18;
            } else {
                GameState.previousState = GameState.gameState;
                GameState.gameState = 15;
            }
        }

    }

    public final boolean isActive()
    {
        return this.active;
    }

}
