package unnamed;

import com.fenroto.client.CondorHeroMidlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas and its frame loop. run() repeats until paused is set, then releases the scene and
 * destroys the MIDlet.
 */
public final class GameState extends Canvas implements Runnable
{
   public boolean needsRedraw = false;
   private boolean paused;
   private boolean blinkPhase;
   private ScrollingLabel currentPanel;
   public static boolean musicOn;
   public static SpriteAnimation activeSprite;
   private static SpriteAnimation bgState;
   public static SpriteAnimation background;
   private Actor currentFighter;
   private FrameCycler battleState;
   private FrameCycler[] heroStates;
   private Image[] heroHeads;
   public static int gameMode;
   private SpriteAnimation bombAnim;
   public static boolean autoPlay;
   public static boolean fastMode;
   public static boolean busy;
   public static boolean debug = false;
   private boolean flashArrow;
   private boolean flashReturn;
   private ScrollText2 messageBox;
   private ScrollText2 bottomOverlay;
   public static PackFile coPak;
   private static byte stage = 6;
   private int gameFlags;
   private static int pendingKey;
   public static int screenWidth;
   public static int screenHeight;
   private static int goldTotal;
   public static int currentScreen;
   private static int[] attackTimers;
   public static int[] savedIds;
   public static int cursorRow;
   private int playMinutes;
   private int menuCursor;
   private int animFrame;
   public static int bonusLevel;
   public static int animTick;
   private int[] formationSlots;
   private int messageTimer;
   private boolean stateLocked;
   public static boolean godMode;
   public static boolean loadFromSave;
   public static boolean combatLocked;
   private boolean battleWon;
   private boolean battleEnded;
   private static boolean[] achievementFlags;
   private static boolean[] flags;
   private static boolean keyPending;
   public static byte gameState;
   private byte bonusTier;
   private byte savedIdCount;
   public static byte[] musicSetting;
   private static String emptyText;
   public static String playerName;
   private static String currentMapName;
   public static String hintText;
   public static String statusText;
   public static int eventCode;
   private String[] menuItemsA;
   private String[] labels;
   private byte expMultiplier;
   private boolean hasSpecial;
   private boolean hasBonus;
   private Image logoImage;
   private Image footerImage;
   public static Image background2;
   public static Image adImage;
   public static int cameraX;
   public static short[][] spriteTable;
   private static short[][] itemTable;
   private Image mainMenuImage;
   private Image arrowImage2;
   public static Vector items;
   public static boolean keyFireHeldFlag;
   public static boolean downPressed;
   public static boolean keyLeftHeld;
   public static boolean keyRightHeld;
   public static boolean busy2;
   public static boolean aniReset;
   public static int animTick2;
   public static String mapName;
   public static String displayText;
   public static int startX;
   public static int startY;
   public static int lastX;
   public static int lastY;
   public static int lastWidth;
   public static int lastHeight;
   public static byte lastDirection;
   static boolean disabled;
   static int[] attackBuff;
   static int[] defenseBuff;
   static int[] slotKillCount;
   public static byte[] flagBytes;
   public static int money;
   static byte[][] equipmentSlots;
   private static byte[] availableItems2;
   static int[] baseCounts;
   private static byte[] availableItemIds;
   private static int[] availableItems;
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
   private static byte[][] itemOwnedCounts;
   public static byte[][] equippedIds;
   public static int battleTurn;
   public static int counterL;
   public static int counterM;
   public static int counterN;
   public static int offsetX;
   public static int offsetY;
   public static int scrollStep;
   private ScrollText bottomPanel;
   private Image backgroundImage3;
   
   public final void beginLoad(boolean _isSave, int n3)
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
	  if( _isSave ) {
		  this.initGame( _isSave, n3 );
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
      for (int i = ScriptRunner.npcs.size(), j = 1; j < i; ++j)
      {
        Actor actor;
        if (ScriptRunner.isOnScreen(actor = (Actor)ScriptRunner.npcs.elementAt(j)))
        {
          // Wandering runs only on even ticks, so units step at half the frame rate; a new
          // direction is picked every tenth tick or when dirY is 0.
          if ((actor.health > 0) && (currentScreen % 2 == 0))
          {
          // wandering units pick a new random direction now and then
          if ((!actor.invincible) && ((currentScreen % 10 == 0) || (actor.dirY == 0))) {
        	  // The unsigned shift clears the sign bit, so the modulo yields only 0..3 and never a
        	  // negative index.
        	  actor.dirY = (new byte[]{-2, -1, 1, 2})[((GameWorld.random.nextInt() >>> 1) % 4)];
          }
        	  int k = actor.dirY;
              actor.setDirectionKey(k);
              actor.setDirectionKey(actor.dirX);
              if (GameWorld.timer.checkMovable(actor)) {
            	actor.visible = true;
                moveRandomly(actor, actor.dirY);
                actor.visible = false;
              }
              else {
            	// A blocked unit reverses its direction instead of moving.
            	k = -k;
              }
              actor.applyDirection(k);
              
              actor.stamina += 1;
              actor.moveCount += 1;
              // For invincible units stamina counts ticks and resets once it passes health, so
              // health acts as the period between direction refreshes.
              if (actor.invincible) {
            	  if (actor.stamina > actor.health) {
                	  actor.stamina = 0;
                	  actor.setDirectionKey(k);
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
       long l;
      if (this.paused) {
          break;
      }
      // Keys are handled on this thread, so the handler never runs concurrently with the update
      // below.
      if (keyPending)
      {
        handleKey(pendingKey);
        keyPending = false;
      }

      long l1 = System.currentTimeMillis();
      // When stateLocked is false nothing updates or repaints, but the loop still sleeps to keep
      // the 100 ms pace.
      if (stateLocked)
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
        	  GameWorld.timer.advance();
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
                  int i = ScriptRunner.npcMoves.length;
                  Actor[] arrayOfActor = new Actor[i];
                  for (int j = 0; j < i; ++j)
                  {
                    // The increment happens after the compare, so with stepCount starting at 0 and
                    // stepLimit 3 the move runs on four ticks before this entry is retired.
                    if (ScriptRunner.npcMoves[j].stepCount++ <= ScriptRunner.npcMoves[j].stepLimit)
                    {
                      combatLocked = false;
                      if ((ScriptRunner.npcMoves[j].npcId == 0) && (!ScriptRunner.npcMoves[j].stopped)) {
                          moveCursor(ScriptRunner.npcMoves[j].moveKey);
                      } else {
                        arrayOfActor[j] = GameWorld.timer.getNpc(ScriptRunner.npcMoves[j].npcId);
                        arrayOfActor[j].setDirectionKey(ScriptRunner.npcMoves[j].moveKey);
                        if (GameWorld.timer.checkMovable(arrayOfActor[j]))
                        {
                          arrayOfActor[j].visible = true;
                          moveRandomly(arrayOfActor[j], arrayOfActor[j].dirY);
                          arrayOfActor[j].visible = false;
                        }
                        if (!ScriptRunner.npcMoves[j].stopped) {
                            arrayOfActor[j].applyDirection(ScriptRunner.npcMoves[j].moveKey);
                        }
                      }
                    }
                    else
                    {
                      // When a scripted move ends, combat lock falls back to godMode and the
                      // script resumes.
                      combatLocked = godMode;
                      disabled = false;
                      ScriptRunner.runState = 1;
                      ScriptRunner.npcMoves[j].npcId = -1;
                    }
                  }
                } else if (keyFireHeldFlag) {
                    moveCursor(-1);
                } else if (keyRightHeld) {
                    moveCursor(2);
                } else if (keyLeftHeld) {
                    moveCursor(-2);
                } else if (downPressed) {
                    moveCursor(1);
                }
                updateUnits();
                for (int k = 1; k < items.size(); ++k)
                {
                  Actor actor = (Actor)items.elementAt(k);
                  // Entry k reads row 2k of stageTable, so k = 3 takes row 6; its columns 0, 1 and
                  // 2 hold x, y and direction.
                  actor.screenX = GameWorld.stageTable[(k << 1)][0];
                  actor.screenY = GameWorld.stageTable[(k << 1)][1];
                  actor.dirY = (byte)GameWorld.stageTable[(k << 1)][2];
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
                  GameWorld.currentScene -= scrollStep;
                }
                if (offsetX < 0)
                {
                  offsetX += scrollStep;
                  GameWorld.currentScene += scrollStep;
                }
                if (offsetY > 0)
                {
                  offsetY -= scrollStep;
                  GameWorld.currentStage -= scrollStep;
                }
                if (offsetY < 0)
                {
                  offsetY += scrollStep;
                  GameWorld.currentStage += scrollStep;
                }
                // The view is back in place, so control returns to the script in state 18.
                if ((offsetX == 0) && (offsetY == 0))
                {
                  busy2 = false;
                  ScriptRunner.runState = 1;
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
                releaseResources2();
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
                  String[] arrayOfString = new String[1];
                  arrayOfString[0] = "战斗失败";
                  bottomPanel = createMenu(arrayOfString);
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
                    this.gameState = 110;
                }
              break;
              case 110:
                this.animTick2++;
              break;
              case 123:
                ((GameCanvas)null).run();
              break;
        }
      }
      repaint();
      serviceRepaints();
      }
      // keep each frame at least 100 ms
      long l2 = System.currentTimeMillis();
      // Frames that already took 100 ms or more do not sleep.
      if ((l = l2 - l1) < 100L) {
          ImageLoader.sleep(100L - l);
      }
    }
     // The scene is released before the MIDlet is destroyed, and instance is cleared last because
     // destroyApp and notifyDestroyed are called through it.
     if (GameWorld.sceneRef != null)
     {
        GameWorld.sceneRef.release();
        GameWorld.sceneRef = null;
     }
     CondorHeroMidlet.instance.destroyApp(true);
	   CondorHeroMidlet.instance.notifyDestroyed();
	   CondorHeroMidlet.instance = null;
   }

   public static void drawOutlinedText(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
   {
     paramGraphics.setColor(paramInt3);
     // The four outline passes always use TOP|LEFT (20); the centre pass uses ImageLoader.anchor,
     // so they line up only when that is also 20.
     paramGraphics.drawString(paramString, paramInt1 - 1, paramInt2, 20);
     paramGraphics.drawString(paramString, paramInt1 + 1, paramInt2, 20);
     paramGraphics.drawString(paramString, paramInt1, paramInt2 - 1, 20);
     paramGraphics.drawString(paramString, paramInt1, paramInt2 + 1, 20);
     paramGraphics.setColor(paramInt4);
     paramGraphics.drawString(paramString, paramInt1, paramInt2, ImageLoader.anchor);
   }

   private void drawTitleScreen(Graphics paramGraphics)
   {
     paramGraphics.setColor(16777215);
     paramGraphics.fillRect(0, 0, 240, 320);
     Graphics localGraphics = paramGraphics;
     // vertical gradient drawn from both the top and bottom edges
     for (int i = 0; i < 160; ++i)
     {
       localGraphics.setColor(182 + i * 73 / 160, 216 + i * 39 / 160, 237 + i * 18 / 160);
       localGraphics.fillRect(0, i, 240, 1);
       localGraphics.fillRect(0, 320 - i, 240, 1);
     }
     if (this.backgroundImage3 != null) {
         paramGraphics.drawImage(this.backgroundImage3, screenWidth >> 1, screenHeight >> 1, 33);
     }
     // blinkPhase flips every frame, bobbing both arrows by one pixel.
     int j = this.blinkPhase ? 1 : -1;
     this.blinkPhase = (!this.blinkPhase);
     int k = 0;
    
     int l = this.menuCursor;
     // The menu strip holds one 30-pixel-high row per entry, selected by menuCursor.
     ImageLoader.drawImageClipped(paramGraphics, this.mainMenuImage, 0, l * 30, 110, 30, 68, 272);
     if (this.flashArrow)
     {
       this.flashArrow = false;
       // A flashed arrow is drawn 3 px further out for a single frame, then the flag clears.
       paramGraphics.drawRegion(this.arrowImage2, 0, 0, 23, 21, 0, 35, j + 276, 20);
     }
     else
     {
       paramGraphics.drawRegion(this.arrowImage2, 0, 0, 23, 21, 0, 38, j + 276, 20);
     }  
     if (this.flashReturn)
     {
       this.flashReturn = false;
       // Transform 2 mirrors the arrow for the right side; anchor 24 is TOP|RIGHT.
       paramGraphics.drawRegion(this.arrowImage2, 0, 0, 23, 21, 2, screenWidth - 68 + 33, j + 276, 24);
     }
     else
     {
       paramGraphics.drawRegion(this.arrowImage2, 0, 0, 23, 21, 2, screenWidth - 68 + 30, j + 276, 24);
     }
   
   }
   
   private void drawBackButton(Graphics paramGraphics)
   {
     GameWorld.player.drawBox(paramGraphics, 0, 0, 240, 320, 0);
     this.currentPanel.draw(paramGraphics, 20, 20, 16777215);
     String str = "返回";
     paramGraphics.setColor(16771940);
     paramGraphics.drawString(str, screenWidth - TextStyle.defaultFont.stringWidth(str) - 16, screenHeight - TextStyle.defaultFont.getHeight() - 16, 20);
   }

   private static void handleKeyPress(int paramInt)
   {
     // Key codes 50 and 56 are the 2 and 8 number keys.
     if ((paramInt == 50) || (paramInt == 1)) {
         keyFireHeldFlag = true;
     } else if ((paramInt == 56) || (paramInt == 2)) {
         downPressed = true;
     }
     if ((paramInt == 7) || (paramInt == -11))
     {
       System.gc();
       gameState = 110;
     }
   }

   private static void handleSoftKeyPress(int paramInt)
   {
     if (paramInt == 6)
     {
       gameState = 89;
       System.gc();
     }
     if ((paramInt == 7) || (paramInt == -11)) {
         gameState = 110;
     }
   }

   private void handleMenuKey(int paramInt)
   {
     switch (paramInt)
     {
     case 6:
       CondorHeroMidlet.instance.openWebsite();
     // Case 6 falls through, so opening the website also sets paused and ends the run loop.
     case 7:
       this.paused = true;
       break;
     }
   }

   private void handleGameKey(int paramInt)
   {
     switch (paramInt)
     {
     case 7:
       gameState = 110;
       break;
     case 6:
       CondorHeroMidlet.instance.openWebsite();
       this.paused = true;
       break;
     }
   }

   private static void handleNumericKey(int paramInt)
   {
     if ((paramInt == 50) || (paramInt == 1)) {
         keyFireHeldFlag = true;
     } else if ((paramInt == 56) || (paramInt == 2)) {
         downPressed = true;
     }
     if ((paramInt == 7) || (paramInt == -11))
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
     byte[] arrayOfByte;
     if ((arrayOfByte = RecordStorage.readRecord("weixiaobao_music", 1)) != null) {
         musicSetting = arrayOfByte;
     } else {
       musicSetting[0] = 0;
       RecordStorage.appendRecord("weixiaobao_music", musicSetting);
     }
   }

   private static void handleMusicKey(int paramInt)
   {
     // Any of these keys turns music on at level 50; a stored 0 is raised to 50 in memory only.
     if ((paramInt == 6) || (paramInt == 5) || (paramInt == 53))
     {
       byte[] arrayOfByte;
       if ((arrayOfByte = RecordStorage.readRecord("weixiaobao_music", 1)) != null)
       {
         musicSetting = arrayOfByte;
         if (arrayOfByte[0] == 0) {
             musicSetting[0] = 50;
         }
       }
       else
       {
         musicSetting[0] = 50;
         RecordStorage.appendRecord("weixiaobao_music", musicSetting);
       }
       animTick2 = 0;
     }
     else if (paramInt == 7)
     {
       musicSetting[0] = 0;
       // A record is appended only when the store is empty; an existing record is left as it is.
       if (RecordStorage.getRecordCount("weixiaobao_music") <= 0) {
           RecordStorage.appendRecord("weixiaobao_music", musicSetting);
       }
       animTick2 = 0;
     }
   }

   // Resets all game data, then either starts a new game or restores save slot i
   private void initGame(boolean flag, int i)
   {
     loadFromSave = flag;
     playerName = null;
      statusText = null;
      hintText = null;
      currentMapName = null;
      int j = achievementFlags.length;
      int k;
      for (k = 0; k < j; ++k) {
          achievementFlags[k] = false;
      }
      goldTotal = 0;
	    adImage = null;
      for (k = 0; k < flags.length; ++k) {
          flags[k] = false;
      }
      GameWorld.sceneBase = new Actor(0, 0);
      GameWorld.sceneBase.flipped = true;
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
      int m = 0;
      // Ids are stored as bytes, so this relies on itemTable having fewer than 128 rows, and
      // availableItemIds must hold itemTable.length - 45 entries.
      for (k = 45; k < itemTable.length; ++k)
      {
        int i1;
        if ((i1 = itemTable[k][4]) == 0)
        {
          availableItemIds[m] = ((byte)k);
          ++m;
        }
      }
      // With no matching item, availableItems keeps whatever it held before.
      if (m > 0)
      {
        availableItems = new int[m];
        for (k = 0; k < m; ++k) {
            availableItems[k] = availableItemIds[k];
        }
      }
    adImage = coPak.getImage("/ad.png");
    GameWorld.currentScene = (GameWorld.currentStage = 0);
   
   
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
   ScriptRunner.lines = new Vector(90);
   for (k = 0; k < ScriptRunner.varValues.length; ++k) {
       ScriptRunner.varValues[k] = 0;
   }
   ScriptRunner.runState = 1;
   GameWorld.timer.advance();
   if (!flag)
   {
     ScriptRunner.loadScript(GameState.coPak, "/start.s");
     // money and the script variable "money" must stay equal; both are set together here and after
     // loading.
     money = 800;
     ScriptRunner.setVar("money", 800);
     gameMode = 0;
     ScriptRunner.visitedLabels = new Vector();
     ScriptRunner.visitedLabels.removeAllElements();
   }
   else
   {
     // Any read failure is swallowed here; runState then stays 0 and the fields read before the
     // failure keep their restored values.
     try
     {
       // With no save in slot i, this returns after the reset with no script loaded.
       if (RecordStorage.getRecordCount("weixiaobao_" + i) <= 0) {
           ScriptRunner.runState = 1;
           return;
       }
       // runState stays 0 while the record is read and is set back to 1 only after a complete
       // load.
       ScriptRunner.runState = 0;
       ScriptRunner.lines.removeAllElements();
       ScriptRunner.blockEnd = 0;
       System.gc();
       displayText = " ";

       // the fields below are read in the order the save record stores them
       DataInputStream localDataInputStream;
       ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(RecordStorage.readRecord("weixiaobao_" + i, 1));
       // varValues must be at least as long as the saved count.
       int count = (localDataInputStream = new DataInputStream(localByteArrayInputStream)).readShort();
       int n;
       for (n = 0; n < count; ++n) {
           ScriptRunner.varValues[n] = localDataInputStream.readInt();
       }
       // These short values survive only in startX/startY; currentScene and currentStage are
       // overwritten later by the int values read near the end of the record.
       GameWorld.currentScene = localDataInputStream.readShort();
       GameWorld.currentStage = localDataInputStream.readShort();
       GameWorld.sceneBase.screenX = localDataInputStream.readShort();
       GameWorld.sceneBase.screenY = localDataInputStream.readShort();
       GameWorld.sceneBase.worldX = localDataInputStream.readShort();
       GameWorld.sceneBase.worldY = localDataInputStream.readShort();
       GameWorld.sceneBase.dirY = localDataInputStream.readByte();
       savedIdCount = localDataInputStream.readByte();
       for (n = 0; n < savedIdCount; ++n) {
           savedIds[n] = localDataInputStream.readInt();
       }
       startX = GameWorld.currentScene;
       startY = GameWorld.currentStage;
       byte b;
       // The length prefix is a single signed byte, so each saved name must be at most 127 bytes.
       // It is decoded with the platform default encoding.
       byte[] arrayOfByte = new byte[b = localDataInputStream.readByte()];
       localDataInputStream.read(arrayOfByte);
       mapName = new String(arrayOfByte);
       byte[] arrayOfByte2 = new byte[b = localDataInputStream.readByte()];
       localDataInputStream.read(arrayOfByte2);
       String str1 = new String(arrayOfByte2);
       money = localDataInputStream.readInt();
       ScriptRunner.setVar("money", money);
       for (n = 0; n < baseCounts.length; ++n) {
           baseCounts[n] = localDataInputStream.readInt();
       }
         for (n = 0; n < 4; ++n)
         {
           int i1;
           for (i1 = 0; i1 < 5; ++i1) {
               equipmentSlots[n][i1] = localDataInputStream.readByte();
           }
           for (i1 = 0; i1 < 20; ++i1) {
               equippedIds[n][i1] = localDataInputStream.readByte();
           }
           for (i1 = 0; i1 < 20; ++i1) {
               itemOwnedCounts[n][i1] = localDataInputStream.readByte();
           }
           formationSlots[n] = localDataInputStream.readByte();
           flagBytes[n] = localDataInputStream.readByte();
           expProgress[n] = localDataInputStream.readLong();
           cooldownTimers[n] = localDataInputStream.readLong();
           expireTimers[n] = localDataInputStream.readLong();
           heroLevels[n] = localDataInputStream.readByte();
           curLife[n] = localDataInputStream.readInt();
           attackValues[n] = localDataInputStream.readInt();
           curMana[n] = localDataInputStream.readInt();
           heroMaxMp[n] = localDataInputStream.readInt();
           currentSpeed[n] = localDataInputStream.readInt();
           levelValues[n] = localDataInputStream.readInt();
           attack[n] = localDataInputStream.readInt();
           currentDefense[n] = localDataInputStream.readInt();
           // stageTable is indexed [row][hero] here, so each of the four heroes fills one column
           // of 16 rows.
           for (i1 = 0; i1 < 16; ++i1) {
               GameWorld.stageTable[i1][n] = localDataInputStream.readShort();
           }
         }
         GameWorld.currentScene = localDataInputStream.readInt();
         GameWorld.currentStage = localDataInputStream.readInt();
         goldTotal = localDataInputStream.readInt();
         for (n = 0; n < flags.length; ++n) {
             flags[n] = localDataInputStream.readBoolean();
         }
         emptyText = localDataInputStream.readUTF();
         playMinutes = localDataInputStream.readInt();
         bonusTier = localDataInputStream.readByte();
         expMultiplier = localDataInputStream.readByte();
         hasSpecial = localDataInputStream.readBoolean();
         hasBonus = localDataInputStream.readBoolean();
         gameFlags = localDataInputStream.readInt();
         ScriptRunner.currentLabel = localDataInputStream.readUTF();
         n = localDataInputStream.readInt();
         ScriptRunner.visitedLabels = new Vector();
         ScriptRunner.visitedLabels.removeAllElements();
         for (int i1 = 0; i1 < n; ++i1) {
             ScriptRunner.visitedLabels.addElement(localDataInputStream.readUTF());
         }
         GameState.autoPlay = localDataInputStream.readBoolean();
         GameState.fastMode = localDataInputStream.readBoolean();
         GameState.busy = localDataInputStream.readBoolean();
         battleTurn = localDataInputStream.readInt();
         counterL = localDataInputStream.readInt();
         counterM = localDataInputStream.readInt();
         counterN = localDataInputStream.readInt();
         debug = localDataInputStream.readBoolean();
         lastX = GameWorld.sceneBase.screenX;
         lastY = GameWorld.sceneBase.screenY;
         lastWidth = GameWorld.sceneBase.worldX;
         lastHeight = GameWorld.sceneBase.worldY;
         lastDirection = GameWorld.sceneBase.dirY;
       
         ScriptRunner.lineIndex = 0;
         // Two script lines are queued from the saved strings, with lineIndex reset to 0 before
         // pushPosition saves the position.
         ScriptRunner.lines.addElement("\035" + mapName);
         ScriptRunner.lines.addElement("\006" + str1);
       
         localDataInputStream.close();
         ScriptRunner.pushPosition();
	  	 System.gc();
	  	 ScriptRunner.runState = 1;
     }
     catch (Exception localException) {}
   }
   }
}
