package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class GameData extends Canvas implements Runnable {
   public static boolean musicOn;
   private int lastDamage;
   private int[] keyBuffer;
   private static final int[] digitKeys = new int[]{49, 50, 51, 52, 53, 54, 55, 56, 57};
   public static SpriteAnimation activeSprite;
   private FrameCycler battleState;
   private boolean hasLoaded;
   private FrameCycler[] enemyStates;
   private FrameCycler[] heroStates;
   private boolean actionDone;
   private boolean isFinishDone;
   private int actionIndex;
   public static ResourceLoader gameMidlet;
   public static ResourceLoader coPak;
   public static int currentScreen;
   public static int[] activeIndex2;
   private static int[] frameDelays;
   private static int[][] touchRegions;
   public static int copperCoins;
   public static int[] heroIds;
   public static int characterLevel;
   public static int dropItem;
   public static int forcedDamage;
   public static int bonusLevel;
   public static int animTick;
   private int[] baseAttack;
   private int[] baseDefense;
   private int[] baseSpeed;
   private int messageTimer;
   private int enemyLastIndex;
   private int heroLastIndex;
   private static int activeHeroIndex;
   private static int activeEnemyIndex;
   private int[] heroAliveList;
   private int[] aliveList;
   private int[] heroActed;
   private boolean autoBattle;
   private boolean escaped;
   private boolean targetAll;
   private boolean autoAttack;
   private boolean battleWon;
   private boolean battleEnded;
   static boolean loadPending;
   public static byte gameState;
   private byte bonusTier;
   public static String hintText;
   public static int eventCode;
   private String[] menuItemsA;
   private String[] labels;
   private byte expMultiplier;
   public static int cameraX;
   private int damageBase;
   private int damageDealt;
   private int activeIndex;
   private boolean isAreaSkill;
   public static boolean attackDone;
   private static boolean defending;
   public static boolean forceAttack;
   public static boolean battleStarted;
   public static boolean isSkillCasting;
   public static boolean enemyTurn;
   private static int aniState;
   public static Vector items;
   public static Item[] enemies;
   public static Item[] heroes;
   public static boolean busy2;
   private int aniTimer;
   public static boolean aniReset;
   public static String[] armNames;
   public static boolean battleLoaded;
   static int[] attackBuff;
   static int[] defenseBuff;
   static int[] slotKillCount;
   static int[] baseCounts;
   public static long[] expProgress;
   public static long[] cooldownTimers;
   public static int[] heroLevels;
   public static int[] curLife;
   public static int[] attackValues;
   public static int[] currentSpeed;
   public static int[] attack;
   public static int[] currentDefense;
   private static int[] energy;
   public static int[] currentHp;
   public static int stepsSinceEncounter;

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
         // The autoBattle path adds damageBase to spawnDelay, capped at phase. A map cell 4 value
         // of 2 applies it to every non-dying unit in heroes instead of only the front of the
         // queue.
         if(this.autoBattle) {
            if(getMapCell(this.activeIndex, 4) == 2) {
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
         } else if(this.targetAll) {
            for(int unit = 0; unit < enemies.length; unit++) {
               if(!enemies[unit].dying) {
                  currentHp[unit] -= this.damageBase;
                  if(currentHp[unit] < 0) {
                     currentHp[unit] = 0;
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
               // In targetAll mode each live unit is checked in turn. Otherwise only
               // activeEnemyIndex is checked and the loop stops at the first live unit.
               if(this.targetAll) {
                  activeEnemyIndex = unit;
               }

               if(currentHp[enemies[activeEnemyIndex].kind] <= 0) {
                  currentHp[enemies[activeEnemyIndex].kind] = 0;
                  curLife[enemies[activeEnemyIndex].kind] = 0;
                  enemies[activeEnemyIndex].dying = true;
                  --this.heroAliveList[0];
                  // busy2 stays true only while releaseResources2 runs.
                  busy2 = true;
                  this.releaseResources2();
                  busy2 = false;
                  // Once the count at heroAliveList[0] reaches zero, action 32 runs and this call
                  // returns at once. The queue cleanup, advanceTurn, sortTurnQueue and System.gc
                  // below are all skipped.
                  if(this.heroAliveList[0] <= 0) {
                     this.heroAliveList[0] = 0;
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
                  for(int j = 1; j <= this.heroAliveList[0] + 1; ++j) {
                     if(this.heroAliveList[j] == activeEnemyIndex) {
                        listPos = j;
                        break;
                     }
                  }

                  if(listPos >= 0) {
                     for(int j = listPos; j < this.heroAliveList[0] + 1; ++j) {
                        this.heroAliveList[j] = this.heroAliveList[j + 1];
                     }
                  }

                  // The slot just past the shortened list is set to -1 so the list stays
                  // terminated. With count 3 and slots [0,1,2,-1], removing 1 gives count 2 and
                  // slots [0,2,-1,-1].
                  this.heroAliveList[this.heroAliveList[0] + 1] = -1;
               }

               if(!this.targetAll) {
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
         Item[] targets = heroes;
         int firstTarget = activeHeroIndex;
         if(this.autoAttack) {
            targets = enemies;

            for(int unit = 0; unit < enemies.length; ++unit) {
               // A map cell 1 value of 2 lets dying units be included. A cell 4 value of 1 limits
               // the effect to activeHeroIndex alone and breaks after one unit.
               if(!enemies[unit].dying || getMapCell(this.activeIndex, 1) == 2) {
                  if(getMapCell(this.activeIndex, 4) == 1) {
                     unit = activeHeroIndex;
                  }

                  int kind = enemies[unit].kind;
                  currentHp[kind] += this.damageDealt;
                  // Restored hit points are capped at attackValues for the same kind.
                  if(currentHp[kind] > attackValues[kind]) {
                     currentHp[kind] = attackValues[kind];
                  }

                  if(getMapCell(this.activeIndex, 4) == 1) {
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

                  if(this.activeIndex != -1 && getMapCell(this.activeIndex, 8) != 0) {
                     // Effects 4, 5 and 6 exclude each other. Setting one stat bonus restores the
                     // other two stats from playerIndex, timerIndex or bankIndex and clears their
                     // timers.
                     switch(getMapCell(this.activeIndex, 8)) {
                     case 1:
                        this.heroStates[activeHeroIndex].spriteIndex = 1;
                        this.heroStates[activeHeroIndex].soundIndex = getMapCell(this.activeIndex, 9);
                        this.heroStates[activeHeroIndex].pageIndex = getMapCell(this.activeIndex, 10);
                        break;
                     case 2:
                        this.heroStates[activeHeroIndex].spriteIndex = 2;
                        this.heroStates[activeHeroIndex].tileIndex = getMapCell(this.activeIndex, 9);
                        break;
                     case 3:
                        this.heroStates[activeHeroIndex].spriteIndex = 3;
                        this.heroStates[activeHeroIndex].effectIndex = getMapCell(this.activeIndex, 9);
                        break;
                     case 4:
                        this.heroStates[activeHeroIndex].sceneIndex = getMapCell(this.activeIndex, 9);
                        heroes[activeHeroIndex].attack = this.heroStates[activeHeroIndex].playerIndex;
                        heroes[activeHeroIndex].attack += getMapCell(this.activeIndex, 10);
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
                        this.heroStates[activeHeroIndex].textIndex = getMapCell(this.activeIndex, 9);
                        heroes[activeHeroIndex].defense = this.heroStates[activeHeroIndex].timerIndex;
                        heroes[activeHeroIndex].defense += getMapCell(this.activeIndex, 10);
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
                        this.heroStates[activeHeroIndex].itemIndex = getMapCell(this.activeIndex, 9);
                        heroes[activeHeroIndex].maxHealth = this.heroStates[activeHeroIndex].bankIndex;
                        heroes[activeHeroIndex].maxHealth += getMapCell(this.activeIndex, 10);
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

                  // aliveList follows the same layout as heroAliveList, with the count in slot 0
                  // and the indices after it ended by -1.
                  if(energy[activeHeroIndex] <= 0) {
                     heroes[activeHeroIndex].dying = true;
                     --this.aliveList[0];
                     if(this.aliveList[0] <= 0) {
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

                     for(int j = 1; j <= this.aliveList[0] + 1; ++j) {
                        if(this.aliveList[j] == activeHeroIndex) {
                           listPos = j;
                           break;
                        }
                     }

                     if(listPos >= 0) {
                        for(int j = listPos; j < this.aliveList[0] + 1; ++j) {
                           this.aliveList[j] = this.aliveList[j + 1];
                        }
                     }

                     this.aliveList[this.aliveList[0] + 1] = -1;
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
            int kind = ((Item)items.elementAt(j)).kind;
            curLife[kind] = currentHp[kind];
         }

         if(this.heroAliveList[0] > 0) {
            if(heroIds[0] >= 0) {
               if(hintText != null) {
                  // The hint script loads only when loadPending is set. heroIds[0] is still
                  // cleared either way.
                  if(loadPending) {
                     ScriptEngine.loadScript(gameMidlet, hintText);
                  }

                  heroIds[0] = -1;
               }
            }

            loadPending = false;
            gameState = 18;
            clampValues();
            this.resetGame();
            stepsSinceEncounter = 0;
            busy2 = false;
            break;
         }

         heroIds[0] = -1;
         clampValues();
         this.resetGame();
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
         // Damage is applied here only when map cell 1 is 0. The escaped flag spreads it to every
         // unit in heroes. Energy is floored at 0, which also zeroes spawnDelay.
         if(getMapCell(this.activeIndex, 1) == 0) {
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
         // Rewards are given only while the count at heroAliveList[0] is positive. Case 27 sets it
         // to 0 before calling here, so that path always takes the else branch.
         if(this.heroAliveList[0] > 0) {
            int attackSum = 0;

            for(int unit = 0; unit < heroes.length; ++unit) {
               attackSum += heroes[unit].attack * 10;
            }

            int exp;
            // Experience is the summed attack times 10, scaled by 100 to 119 percent. A sum of 300
            // gives 300 to 357. A non-positive result falls back to 0 to 19, which stays
            // non-negative because the shift clears the sign bit.
            if((exp = attackSum * (100 + Math.abs(Camera.random.nextInt()) % 20) / 100) <= 0) {
               exp = (Camera.random.nextInt() >>> 1) % 20;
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

            // Experience is halved once if any Item in items is dying, however many are.
            for(int j = 0; j < items.size(); ++j) {
               if(((Item)items.elementAt(j)).dying) {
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
            int money = moneyBase + Math.abs(Camera.random.nextInt()) % (moneyBase / 5);
            addMoney(money);
            int lines = 0;
            if(dropItem > 0) {
               // The array keeps two slots ahead for the money and drop lines. lines counts how
               // many are filled, so the per-member experience lines start after them.
               this.menuItemsA = new String[items.size() + 2];
               // Item counts stop at 99.
               if(baseCounts[dropItem] < 99) {
                  ++baseCounts[dropItem];
               }

               this.menuItemsA[0] = "得到铜钱：" + money;
               ++lines;
               this.menuItemsA[1] = "得到：" + armNames[dropItem];
               ++lines;
            } else {
               int dropped;
               if((dropped = getWeightedIndex()) > 0) {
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
                        expProgress[kind] = expProgress[kind] + (long)(exp % 500);
                     } else {
                        expProgress[kind] += 500L;
                     }

                     // cooldownTimers[kind] holds the cumulative threshold already passed. A level
                     // is gained when progress reaches it plus getLevelCost(kind).
                     if(expProgress[kind] >= cooldownTimers[kind] + getLevelCost(kind)) {
                        cooldownTimers[kind] += getLevelCost(kind);
                        Camera.timer.levelUp(kind);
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
            // Each tick takes damageBase from curLife. soundIndex counts the remaining ticks, and
            // the status clears once it drops below 0. If action 32 runs, execution continues
            // here.
            curLife[activeEnemyIndex] -= this.damageBase;
            if(curLife[activeEnemyIndex] <= 0) {
               curLife[activeEnemyIndex] = 0;
               enemies[activeEnemyIndex].dying = true;
               --this.heroAliveList[0];
               if(this.heroAliveList[0] <= 0) {
                  this.heroAliveList[0] = 0;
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
               --this.aliveList[0];
               if(this.aliveList[0] <= 0) {
                  this.aliveList[0] = 0;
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
      if(this.activeIndex != -1 && getMapCell(this.activeIndex, 8) != 0) {
         switch(getMapCell(this.activeIndex, 8)) {
         case 1:
            this.enemyStates[unit].spriteIndex = 1;
            this.enemyStates[unit].soundIndex = getMapCell(this.activeIndex, 9);
            this.enemyStates[unit].pageIndex = getMapCell(this.activeIndex, 10);
            break;
         case 2:
            this.enemyStates[unit].spriteIndex = 2;
            this.enemyStates[unit].tileIndex = getMapCell(this.activeIndex, 9);
            break;
         case 3:
            this.enemyStates[unit].spriteIndex = 3;
            this.enemyStates[unit].effectIndex = getMapCell(this.activeIndex, 9);
            break;
         // Effects 4, 5 and 6 exclude each other. Applying one stat bonus restores the other two
         // stats from their base arrays and clears their timers.
         case 4:
            attackBuff[enemies[unit].kind] = getMapCell(this.activeIndex, 9);
            attack[enemies[unit].kind] = this.baseAttack[enemies[unit].kind];
            attack[enemies[unit].kind] += getMapCell(this.activeIndex, 10);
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
            defenseBuff[enemies[unit].kind] = getMapCell(this.activeIndex, 9);
            currentDefense[enemies[unit].kind] = this.baseDefense[enemies[unit].kind];
            currentDefense[enemies[unit].kind] += getMapCell(this.activeIndex, 10);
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
            slotKillCount[enemies[unit].kind] = getMapCell(this.activeIndex, 9);
            currentSpeed[enemies[unit].kind] = this.baseSpeed[enemies[unit].kind];
            currentSpeed[enemies[unit].kind] += getMapCell(this.activeIndex, 10);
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
