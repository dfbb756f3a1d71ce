package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws the map view, actors and battle bars. Most fields are static, so they outlive
 * any one instance.
 */
public final class GameState extends Canvas implements Runnable {
   private static final String BGM_BATTLE = "/ft.mid";
   private static final String BGM_BOSS = "/ftboss.mid";

   public boolean needsRedraw = false;
   private ScrollingLabel currentPanel;

   public static boolean musicOn;
   private SpriteAnimation cardView;

   private SpriteAnimation enemySprite;
   public static SpriteAnimation activeSprite;
   private static SpriteAnimation bgState;
   public static SpriteAnimation background;
   private FrameCycler battleState;
   private int pressedTicks;
   private SpriteAnimation[] frontSprites;
   private SpriteAnimation[] attackAnims;
   private FrameCycler[] enemyStates;
   private SpriteAnimation bombAnim;
   private Image background3;
   private ScrollText2 bottomOverlay;

   public static PackFile gameMidlet;
   public static int screenWidth;
   public static int screenHeight;
   public static int currentScreen;
   public static int[] activeIndex2;
   private static int[] frameDelays;
   public static int[] heroIds;
   private int attackPower;
   private int roundsPlayed;
   private int mpCost;
   private static int score;
   public static int forcedDamage;
   public static int animTick;
   private int focusIndex;
   private int hitCount;
   private int enemyLastIndex;
   private int heroLastIndex;

   private static int activeHeroIndex;
   private static int activeEnemyIndex;
   private int[] aliveList;
      private int[] heroAliveList;
   private boolean battleEnded;

   public static byte gameState;
   public static String playerName;
   private static String currentMapName;
   public static int eventCode;

   public static String hintText2;
   private String[] labels;

   public static String currentMusicPath;
   private Image footerImage;
   public static Image[] numberImages;
   static Image iconImage;
   static Image arrowImage;
   static Image menuText;
   private Image bgImage;
   private Image bgBorderImage;

   public static Image bannerImage;
   public static Image backgroundImage;
   private static Image cachedImage;
   private static Image armorImage;

   public static int cameraX;
   public static Image[] buttonImages;
   public static int[] spriteX;
   public static int[] spriteY;
   public static int[] spriteFrames;
   public static int[] spriteDirs;

   private int activeIndex;

   public static byte cursorPos;
   public static Vector items;
   public static Actor[] enemies;
   public static Actor[] heroes;
   public static boolean busy2;

   private int aniTimer;
   public static boolean aniReset;
   public static int animTick2;
   public static String currentPakPath;
   public static String startupMapPath;
   static boolean disabled;

   public static boolean battleLoaded;

   public static int[] curLife;
   public static int[] attackValues;
   public static int[] curMana;
   public static int[] heroMaxMp;
   private static int[] energy;
   public static int[] currentHp;
   public static int battleTurn;
   public static int overlayAlpha;

   private ScrollText hudPanel;
   public static ScrollText activeDialog;
   private ScrollText infoPanel;
   private ScrollText gameOverMenu;
   private ScrollText bottomPanel;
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
   private void releaseResources2() {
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
   private void resetGame() {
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
         UiAssets.sceneRef = new SoundPlayer(currentMusicPath, -1);
      }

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
    * Loads the image on every call. Anchor 3 centers it; 17 centers text horizontally from its
    * top; 36 and 40 put soft-key labels in the bottom-left and bottom-right corners.
    */
   private void drawPromo(Graphics graphics) {
      try {
         footerImage = loadImage("/logo/last.png");
         graphics.drawImage(footerImage, 120, 160, 3);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      graphics.setColor(16777215);
      String[] lines = {"\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", "\u5c3d\u5728\u6e38\u620f\u9891\u9053", "m.portal.example"};
      int line = 0;

      for(line = 0; line < lines.length; ++line) {
         // Rows are font height plus 10 pixels apart.
         graphics.drawString(lines[line], 120, 110 + line * (10 + TextStyle.fontHeight), 17);
      }

      graphics.setColor(16711680);
      graphics.drawString("\u786e\u5b9a", 0, 320, 36);
      graphics.setColor(16777215);
      graphics.drawString("\u9000\u51fa", 240, 320, 40);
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
                           npc.boxX = npc.screenX + offsetX + npc.width / 2 - 20;
                           npc.boxY = npc.screenY + offsetY + npc.range - 54 + 8;
                           npc.boxWidth = 40;
                           npc.boxHeight = 54;
                        } else if (npc.facing == 1) {
                           npc.boxX = npc.screenX + offsetX + npc.width / 2 - 20;
                           npc.boxY = npc.screenY + offsetY + npc.range - npc.height - 8;
                           npc.boxWidth = 40;
                           npc.boxHeight = 54;
                        } else if (npc.facing == 2) {
                           npc.boxX = npc.screenX + offsetX + npc.width - 54 + 8;
                           npc.boxY = npc.screenY + offsetY + npc.range - npc.height / 2 - 20;
                           npc.boxWidth = 54;
                           npc.boxHeight = 40;
                        } else if (npc.facing == 3) {
                           npc.boxX = npc.screenX + offsetX - 8;
                           npc.boxY = npc.screenY + offsetY + npc.range - npc.height / 2 - 20;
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

                        npc.updateDirection();
                        // Map direction to facing; other values leave facing as it was.
                        switch (npc.direction) {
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
                        if (UiAssets.paused && npc.moving) {
                           walking = true;
                        }

                        if (disabled) {
                           for(int order = 0; order < ScriptEngine.moveOrders.length; ++order) {
                              if (npc.kind == ScriptEngine.moveOrders[order].actorKind) {
                                 walking = true;
                                 break;
                              }
                           }
                        }

                        if (disabled && ScriptEngine.moveOrders[0].step == 0 && (npc.kind == 1 || npc.kind == 2 || npc.kind == 3) && npc.moving) {
                           walking = true;
                        }

                        if (ScriptEngine.getVar("s") == 99) {
                           npc.stepSize = 4;
                        } else {
                           npc.stepSize = 8;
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
                              if (npc.actionFrame > npc.path.frameCount(npc.actionAnim)) {
                                 npc.actionFrame = 1;
                                 npc.playingAction = false;
                                 busy2 = false;
                                 ScriptEngine.runState = 1;
                              }

                              npc.path.paint(graphics, npc.actionAnim, npc.actionFrame - 1, npc.screenX + offsetX, npc.screenY + offsetY);
                           } else if (npc.direction == 1) {
                              if (walking) {
                                 npc.path.paint(graphics, 1, npc.walkFrame(), npc.screenX + offsetX, npc.screenY + offsetY);
                              } else {
                                 npc.idleState = 1;
                                 npc.path.paint(graphics, 0, npc.idleFrame(), npc.screenX + offsetX, npc.screenY + offsetY);
                              }
                           } else if (npc.direction == -1) {
                              if (walking) {
                                 npc.path.paint(graphics, 3, npc.walkFrame(), npc.screenX + offsetX, npc.screenY + offsetY);
                              } else {
                                 npc.idleState = 1;
                                 npc.path.paint(graphics, 2, npc.idleFrame(), npc.screenX + offsetX, npc.screenY + offsetY);
                              }
                           } else if (npc.direction == -2) {
                              if (walking) {
                                 npc.path.paint(graphics, 5, npc.walkFrame(), npc.screenX + offsetX, npc.screenY + offsetY);
                              } else {
                                 npc.idleState = 1;
                                 npc.path.paint(graphics, 4, npc.idleFrame(), npc.screenX + offsetX, npc.screenY + offsetY);
                              }
                           } else if (npc.direction == 2) {
                              if (walking) {
                                 npc.path.paint(graphics, 7, npc.walkFrame(), npc.screenX + offsetX, npc.screenY + offsetY);
                              } else {
                                 npc.idleState = 1;
                                 npc.path.paint(graphics, 6, npc.idleFrame(), npc.screenX + offsetX, npc.screenY + offsetY);
                              }
                           }
                        }

                        npc.lastDrawX = offsetX;
                        npc.lastDrawY = offsetY;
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
                     Actor npc;
                     (npc = (Actor)ScriptEngine.npcs.elementAt(pos)).drawIcon(graphics, UiAssets.currentScene, UiAssets.currentStage);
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
      drawFrame(graphics);
      // The dialog is not drawn in state 9.
      if (activeDialog != null && gameState != 9) {
         aniReset = false;
         activeDialog.paint(graphics);
      }

   }
}
