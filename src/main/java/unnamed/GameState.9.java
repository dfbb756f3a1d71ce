package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas
  implements Runnable
{
  public boolean needsRedraw = false;
  public static boolean musicOn;
  
  private static int castThreshold;
  
  private SpriteAnimation cardView;
  
  private SpriteAnimation enemySprite;
  
  public static SpriteAnimation activeSprite;
  
  private static SpriteAnimation bgState;
  
  public static SpriteAnimation background;
  
  private SpriteAnimation[] frontSprites;
  
  private SpriteAnimation[] attackAnims;
  
  private FrameCycler[] enemyStates;
  
  private FrameCycler[] heroStates;
  
  private Image[] dialogImages;
  
  private Image[] heroHeads;
  
  private SpriteAnimation bombAnim;
  
  private boolean actionDone;
  
  private boolean isAutoFight;
  
  private int panelOffset;
  
  private int animStep;
  
  private int finishFrame;
  
  private boolean isFinishDone;
  
  private int cartoonFrame;
  
  private int actionIndex;
  
  /**
   * 6 means the panel is fully open; values 0..5 run the opening animation.
   */
  private static byte stage = 6;
  
  public static int halfCellSize;
  
  public static int fullCellSize;
  
  public static int panelWidth;
  
  public static int panelHeight;
  
  public static int screenWidth;
  
  public static int screenHeight;
  
  public static int currentScreen;
  
  /**
   * Per-slot y positions, shared by heroes and enemies with the same index; heroes are drawn at x
   * 60 and enemies at x 180.
   */
  private static int[] attackTimers;
  
  public static int[] activeIndex2;
  
  private static int[] frameDelays;
  
  private static int[][] touchRegions;
  
  private int hitTarget;
  
  private int delayCounter;
  
  private int enemyLastIndex;
  
  private int heroLastIndex;
  
  private static int activeHeroIndex;
  
  private static int activeEnemyIndex;
  
  private boolean autoBattle;
  
  private boolean escaped;
  
  private boolean attackReady;
  
  private boolean autoAttack;
  
  public static byte gameState;
  
  private byte[] turnOrderSlots;
  
  static String[] archiveNames;
  
  private Image bgImage;
  
  private Image bgBorderImage;
  
  private static Image backgroundImage2;
  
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
  
  public static byte confirmKey;
  
  private static int aniState;
  
  public static Actor[] enemies;
  
  public static Actor[] heroes;
  
  private int aniTimer;
  
  public static String[] skillNames;
  
  private static int skillNameColor;
  
  private ScrollText dataManager;
  
  private void drawPanel(Graphics paramGraphics)
  {
    // stage starts at 6, so the opening animation runs only after stage is set to 5 or less; it
    // counts up by one per frame.
    if (stage <= 5) {
      stage = (byte)(stage + 1);
    }
    int i = halfCellSize;
    int j = fullCellSize;
    int k = panelWidth;
    int m = panelHeight;
    if (((gameState == 35) || (gameState == 33)) && (confirmKey == 110))
    {
      drawBar(paramGraphics, 0, 0, screenWidth, screenHeight);
      paramGraphics.setColor(16771940);
      // Anchor 20 is Graphics.TOP | Graphics.LEFT. The label sits 16 px in from the bottom-right
      // corner.
      paramGraphics.drawString("返回", screenWidth - TextStyle.defaultFont.stringWidth("返回") - 16, screenHeight - TextStyle.defaultFont.getHeight() - 16, 20);
      // The confirm label is shown only in state 35, and only when the selected save slot is not
      // marked empty; the selected index must be within archiveNames.
      if ((gameState == 35) && (!archiveNames[dataManager.getSelectedIndex()].endsWith("没有存档"))) {
        paramGraphics.drawString("确定", 16, screenHeight - TextStyle.defaultFont.getHeight() - 16, 20);
      }
    }
    else if (stage <= 5)
    {
      // panel grows toward full height over the first frames
      panelOffset += (m - panelOffset) / 2;
      // stage reaches 1 only when it was 0, so the opening starts at a 50 px bar. Example with
      // height 200: 50, 125, 162. The bar stays vertically centred in the panel.
      if (stage == 1) {
        panelOffset = 50;
      }
      drawBar(paramGraphics, i, j + (m - panelOffset) / 2, k, panelOffset);
    }
    else
    {
      // Cleared so a later opening starts again from 50.
      panelOffset = 0;
      drawBar(paramGraphics, i, j, k, m);
    }
    if (stage <= 5) {
      return;
    }
    if (confirmKey == 110) {
      return;
    }
  }
  
  private void drawBattleUnits(Graphics paramGraphics)
  {
    for (int i = 0; i < heroes.length; i++) {
      // A fallen unit's ammo is reused as a blink counter: it climbs to 10, and the unit is drawn
      // only on even values below 10, then no more.
      if ((heroes[i].dying) && (heroes[i].ammo < 10)) {
        heroes[i].ammo += 1;
      }
    }
    int j;
    if (!battleStarted)
    {
      if (enemyTurn)
      {
        // An area skill whose column 4 is 2 makes every living hero bob on timer 1; otherwise only
        // activeHeroIndex bobs. autoAttack suppresses both.
        if ((isAreaSkill) && (getMapCell(activeIndex, 4) == 2))
        {
          for (int i = 0; i < heroes.length; i++) {
            if ((!heroes[i].dying) && (aniTimer == 1) && (!autoAttack)) {
              heroes[i].setBob(4);
            }
          }
        }
        else if ((aniTimer == 1) && (!autoAttack)) {
          heroes[activeHeroIndex].setBob(4);
        }
      }
      if (heroes.length != 1)
      {
        // turnOrderSlots sets the draw order and is indexed by i up to both heroes.length and
        // enemies.length, so its first entries must be valid indices into each side.
        for (int i = 0; i < heroes.length; i++) {
          // The hero in frameDelays[0] is skipped while casting because drawFrame draws the
          // caster.
          if ((!isSkillCasting) || (frameDelays[0] != turnOrderSlots[i])) {
            if (!heroes[turnOrderSlots[i]].dying)
            {
              attackAnims[turnOrderSlots[i]].drawFrame(paramGraphics, 0, heroStates[turnOrderSlots[i]]
                .nextFrameA(), 60 + heroes[turnOrderSlots[i]]
                .settleBob(), attackTimers[turnOrderSlots[i]]);
              
              heroes[turnOrderSlots[i]].drawShadow(paramGraphics, 60, attackTimers[turnOrderSlots[i]]);
              
              drawSkillEffect(paramGraphics, 60, turnOrderSlots[i]);
            }
            else if ((heroes[turnOrderSlots[i]].ammo < 10) && (heroes[turnOrderSlots[i]]
              .ammo % 2 == 0))
            {
              attackAnims[turnOrderSlots[i]].drawFrame(paramGraphics, 0, heroStates[turnOrderSlots[i]]
                .nextFrameA(), 60 + heroes[turnOrderSlots[i]]
                .settleBob(), attackTimers[turnOrderSlots[i]]);
            }
          }
        }
      }
      else if (!isSkillCasting) {
        if (!heroes[0].dying)
        {
          attackAnims[0].drawFrame(paramGraphics, 0, heroStates[0].nextFrameA(), 60 + heroes[0]
            .settleBob(), attackTimers[0]);
          
          heroes[0].drawShadow(paramGraphics, 60, attackTimers[0]);
          
          drawSkillEffect(paramGraphics, 60, 0);
        }
        else if ((heroes[0].ammo < 10) && (heroes[0].ammo % 2 == 0))
        {
          attackAnims[0].drawFrame(paramGraphics, 0, heroStates[0].nextFrameA(), 60 + heroes[0]
            .settleBob(), attackTimers[0]);
        }
      }
    }
    if (!attackDone)
    {
      if (forceAttack) {
        // With attackReady, activeEnemyIndex ends as the last living enemy; setBob runs once per
        // living enemy on whichever index is current at that point.
        for (int i = 0; i < enemies.length; i++) {
          if ((!enemies[i].dying) && (!autoBattle))
          {
            if (attackReady) {
              activeEnemyIndex = i;
            }
            if (aniTimer == 1) {
              enemies[activeEnemyIndex].setBob(3);
            }
          }
        }
      }
      if (enemies.length != 1)
      {
        for (int i = 0; i < enemies.length; i++) {
          // The acting enemy is left out while defending because drawFrame draws it with the skill
          // pose.
          if ((!defending) || (turnOrderSlots[i] != activeIndex2[0])) {
            // After the acting enemy's action, the last frame of the part named by column 5 of the
            // row before activeIndex is held, unless that part is 2.
            if ((actionDone) && (!defending) && (!isSkillCasting) && (turnOrderSlots[i] == activeIndex2[0]) && (aniState != 28) && (getMapCell(activeIndex - 1, 5) != 2))
            {
              int k = getMapCell(activeIndex - 1, 5);
              j = frontSprites[activeIndex2[0]].getPartCount(k);
              frontSprites[activeIndex2[0]].drawFrame(paramGraphics, k, j - 1, 180, attackTimers[activeIndex2[0]]);
            }
            else if (enemies[turnOrderSlots[i]].dying)
            {
              frontSprites[turnOrderSlots[i]].drawFrame(paramGraphics, 2, enemyStates[turnOrderSlots[i]]
                .nextFrameB(), 180, attackTimers[turnOrderSlots[i]]);
              if (getMapCell(activeIndex, 1) == 2) {
                enemies[turnOrderSlots[i]].drawShadow(paramGraphics, 180, attackTimers[turnOrderSlots[i]]);
              }
            }
            else if ((forceAttack) && ((activeEnemyIndex == turnOrderSlots[i]) || (getMapCell(activeIndex, 4) == 2)))
            {
              j = enemyStates[turnOrderSlots[i]].nextFrameC();
              
              frontSprites[turnOrderSlots[i]].drawFrame(paramGraphics, 3, j, 180, attackTimers[turnOrderSlots[i]]);
            }
            else
            {
              frontSprites[turnOrderSlots[i]].drawFrame(paramGraphics, 0, enemyStates[turnOrderSlots[i]]
                .nextFrameA(), 180, attackTimers[turnOrderSlots[i]]);
              
              enemies[turnOrderSlots[i]].drawShadow(paramGraphics, 180, attackTimers[turnOrderSlots[i]]);
              
              drawSkillEffect(paramGraphics, 180, turnOrderSlots[i]);
            }
          }
        }
      }
      else
      {
        if ((defending) && (activeIndex2[0] == 0)) {
          return;
        }
        if ((actionDone) && (!defending) && (!isSkillCasting) && (activeIndex2[0] == 0) && (aniState != 28) && (getMapCell(activeIndex - 1, 5) != 2))
        {
          int m = getMapCell(activeIndex - 1, 5);
          j = frontSprites[activeIndex2[0]].getPartCount(m);
          frontSprites[activeIndex2[0]].drawFrame(paramGraphics, m, j - 1, 180, attackTimers[activeIndex2[0]]);
          return;
        }
        if (enemies[0].dying) {
          frontSprites[0].drawFrame(paramGraphics, 2, enemyStates[0].nextFrameB(), 180, attackTimers[0]);
        }
        else if ((forceAttack) && (activeEnemyIndex == 0)) {
          frontSprites[0].drawFrame(paramGraphics, 3, enemyStates[0].nextFrameC(), 180, attackTimers[0]);
        }
        else
        {
          frontSprites[0].drawFrame(paramGraphics, 0, enemyStates[0].nextFrameA(), 180, attackTimers[0]);
          
          enemies[0].drawShadow(paramGraphics, 180, attackTimers[0]);
          
          drawSkillEffect(paramGraphics, 180, 0);
        }
      }
    }
    if (battleStarted) {
      for (int i = 0; i < heroes.length; i++) {
        // The acting hero, and a lone hero, fall to the else branch and play the attack part
        // animStep.
        if ((heroes.length != 1) && (turnOrderSlots[i] != frameDelays[0]) && (!heroes[turnOrderSlots[i]].dying))
        {
          attackAnims[turnOrderSlots[i]].drawFrame(paramGraphics, 0, heroStates[turnOrderSlots[i]]
            .nextFrameA(), 60, attackTimers[turnOrderSlots[i]]);
          
          drawSkillEffect(paramGraphics, 60, turnOrderSlots[i]);
        }
        else if ((heroes.length != 1) && (turnOrderSlots[i] != frameDelays[0]) && (heroes[turnOrderSlots[i]].dying))
        {
          if ((heroes[turnOrderSlots[i]].ammo < 10) && (heroes[turnOrderSlots[i]]
            .ammo % 2 == 0)) {
            attackAnims[turnOrderSlots[i]].drawFrame(paramGraphics, 0, heroStates[turnOrderSlots[i]]
              .nextFrameA(), 60, attackTimers[turnOrderSlots[i]]);
          }
        }
        else
        {
          // While delayCounter is positive, a timer value of 6 is stepped back, so that frame
          // repeats; the counter is reloaded to 2 whenever the timer reads 9.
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
          // The hero's y moves from its own slot toward the target's y over three steps and then
          // stays there. With start 100, target 160 and timer 2 this gives 100 + 60 * 2 / 3 = 140.
          // The capped timer is restored below so later checks see the real value.
          attackAnims[frameDelays[0]].drawFrame(paramGraphics, animStep, j, 60, attackTimers[frameDelays[0]] + (attackTimers[activeEnemyIndex] - attackTimers[frameDelays[0]]) *
            aniTimer / 3);
          
          aniTimer = j;
          if (aniTimer == 9) {
            delayCounter = 2;
          }
          // The impact effect on the target starts at timer 4 and advances once per frame until
          // enemySprite's first part runs out.
          if ((aniTimer >= 4) && (actionIndex < enemySprite.getPartCount(0)))
          {
            enemySprite.drawFrame(paramGraphics, 0, actionIndex, 180, attackTimers[activeEnemyIndex]);
            
            actionIndex += 1;
          }
        }
      }
    }
    if (attackDone)
    {
      for (int i = 0; i < enemies.length; i++) {
        if (i != activeIndex2[0])
        {
          if (enemies[i].dying) {
            frontSprites[i].drawFrame(paramGraphics, 2, enemyStates[i].nextFrameB(), 180, attackTimers[i]);
          }
          else
          {
            frontSprites[i].drawFrame(paramGraphics, 0, enemyStates[i].nextFrameA(), 180, attackTimers[i]);
            
            drawSkillEffect(paramGraphics, 180, i);
          }
        }
        else
        {
          if (aniTimer == 1) {
            j = attackTimers[activeIndex2[0]] - (attackTimers[activeIndex2[0]] - attackTimers[activeHeroIndex]) / 3;
          } else if (aniTimer == 2) {
            // Shift binds looser than subtraction, so this is (from - to) * 2 / 3. With from 100
            // and hero y 160, timer 1 gives 120, timer 2 gives 140 and any later value gives 160.
            j = attackTimers[activeIndex2[0]] - (attackTimers[activeIndex2[0]] - attackTimers[activeHeroIndex] << 1) / 3;
          } else {
            j = attackTimers[activeIndex2[0]] - (attackTimers[activeIndex2[0]] - attackTimers[activeHeroIndex]);
          }
          frontSprites[i].drawFrame(paramGraphics, animStep, aniTimer - 1, 180, j);
          if ((aniTimer >= 4) && (actionIndex < enemySprite.getPartCount(0)))
          {
            enemySprite.drawFrame(paramGraphics, 0, actionIndex, 60, attackTimers[activeHeroIndex]);
            
            actionIndex += 1;
          }
        }
      }
      return;
    }
  }
  
  /**
   * paramInt1 is the unit's x. 180 selects the enemy state, any other value the hero state.
   * spriteIndex 1, 2 or 3 chooses which overlay sprite is drawn and which frame counter advances.
   */
  private void drawSkillEffect(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    if (paramInt1 == 180)
    {
      if (enemyStates[paramInt2].spriteIndex == 1) {
        bgState.drawFrame(paramGraphics, 0, enemyStates[paramInt2].nextFrameD(), 180, attackTimers[paramInt2]);
      }
      if (enemyStates[paramInt2].spriteIndex == 2) {
        activeSprite.drawFrame(paramGraphics, 0, enemyStates[paramInt2].nextSprite(), 180, attackTimers[paramInt2]);
      }
      if (enemyStates[paramInt2].spriteIndex == 3) {
        background.drawFrame(paramGraphics, 0, enemyStates[paramInt2].nextText(), 180, attackTimers[paramInt2]);
      }
    }
    else
    {
      if (heroStates[paramInt2].spriteIndex == 1) {
        bgState.drawFrame(paramGraphics, 0, heroStates[paramInt2].nextFrameD(), 60, attackTimers[paramInt2]);
      }
      if (heroStates[paramInt2].spriteIndex == 2) {
        activeSprite.drawFrame(paramGraphics, 0, heroStates[paramInt2].nextSprite(), 60, attackTimers[paramInt2]);
      }
      if (heroStates[paramInt2].spriteIndex == 3) {
        background.drawFrame(paramGraphics, 0, heroStates[paramInt2].nextText(), 60, attackTimers[paramInt2]);
      }
    }
  }
  
  // draws up to four digits taken from a strip of 16x22 digit cells
  private static void drawNumber(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, Image paramImage)
  {
    int i = paramInt1 / 1000;int j = paramInt1 % 1000 / 100;int k = paramInt1 % 100 / 10;int m = paramInt1 % 10;
    if (i != 0)
    {
      ImageLoader.drawImageClipped(paramGraphics, paramImage, i << 4, 0, 16, 22, paramInt2, paramInt3);
      ImageLoader.drawImageClipped(paramGraphics, paramImage, j << 4, 0, 16, 22, paramInt2 + 16, paramInt3);
      ImageLoader.drawImageClipped(paramGraphics, paramImage, k << 4, 0, 16, 22, paramInt2 + 32, paramInt3);
      ImageLoader.drawImageClipped(paramGraphics, paramImage, m << 4, 0, 16, 22, paramInt2 + 48, paramInt3);
    }
    else if (j != 0)
    {
      ImageLoader.drawImageClipped(paramGraphics, paramImage, j << 4, 0, 16, 22, paramInt2, paramInt3);
      ImageLoader.drawImageClipped(paramGraphics, paramImage, k << 4, 0, 16, 22, paramInt2 + 16, paramInt3);
      ImageLoader.drawImageClipped(paramGraphics, paramImage, m << 4, 0, 16, 22, paramInt2 + 32, paramInt3);
    }
    else if (k != 0)
    {
      ImageLoader.drawImageClipped(paramGraphics, paramImage, k << 4, 0, 16, 22, paramInt2, paramInt3);
      ImageLoader.drawImageClipped(paramGraphics, paramImage, m << 4, 0, 16, 22, paramInt2 + 16, paramInt3);
    }
    else
    {
      ImageLoader.drawImageClipped(paramGraphics, paramImage, m << 4, 0, 16, 22, paramInt2, paramInt3);
    }
  }
  
  private void drawFrame(Graphics paramGraphics)
  {
    drawBattleUnits(paramGraphics);
    // The burst animation plays once while isFinishDone is false. When it ends, finishFrame is
    // reset and the next frames take the else branch, which draws the skill itself.
    if (((!defending) && (!isSkillCasting)) || (!isFinishDone))
    {
      if (((defending) || (isSkillCasting)) && (!isFinishDone))
      {
        System.out.println("6595 baodou");
        if (defending)
        {
          if (frontSprites.length != 1)
          {
            for (int i = 0; i < frontSprites.length; i++) {
              if (enemies[turnOrderSlots[i]].dying) {
                frontSprites[turnOrderSlots[i]].drawFrame(paramGraphics, 2, aniTimer, 180, attackTimers[turnOrderSlots[i]]);
              }
              else {
                frontSprites[turnOrderSlots[i]].drawFrame(paramGraphics, 0, aniTimer, 180, attackTimers[turnOrderSlots[i]]);
              }
            }
          }
          else {
            frontSprites[0].drawFrame(paramGraphics, 0, aniTimer, 180, attackTimers[0]);
          }
          // The burst is drawn 18 px below the acting unit's y.
          bombAnim.drawFrame(paramGraphics, 0, finishFrame++, 180, attackTimers[activeIndex2[0]] + 18);
        }
        else if (isSkillCasting)
        {
          System.out.println("m_nCurrentCastingSkillID  = " + activeIndex);
          System.out.println("getSkillParam(m_nCurrentCastingSkillID, 5) =" + getMapCell(activeIndex, 5));
          if (attackAnims.length != 1)
          {
            for (int i = 0; i < attackAnims.length; i++) {
              if (!heroes[turnOrderSlots[i]].dying)
                attackAnims[turnOrderSlots[i]].drawFrame(paramGraphics, 0, aniTimer, 60, attackTimers[turnOrderSlots[i]]);
            }
          }
          else {
            attackAnims[0].drawFrame(paramGraphics, 0, aniTimer, 60, attackTimers[0]);
          }
          bombAnim.drawFrame(paramGraphics, 0, finishFrame++, 60, attackTimers[frameDelays[0]] + 18);
        }
        if ((!isFinishDone) && 
          (finishFrame >= bombAnim.getPartCount(0)))
        {
          finishFrame = 0;
          isFinishDone = true;
        }
      }
    }
    else
    {
      if (!isSkillCasting) {
        drawOutlinedText(paramGraphics, skillNames[activeIndex], 12, 12, 0, skillNameColor);
      }
      if (defending)
      {
        int n = getMapCell(activeIndex, 5);
        int i1 = attackTimers[activeIndex2[0]];
        // Frame index is aniTimer - 1, so a zero timer is raised to 1 to keep the index from going
        // negative.
        if (aniTimer == 0) {
          aniTimer = 1;
        }
        frontSprites[activeIndex2[0]].drawFrame(paramGraphics, n, aniTimer - 1, 180, i1);
        // Target effects start once the cast animation reaches castThreshold, then advance one
        // frame per call until cardView runs out of frames.
        if ((aniTimer >= castThreshold) && (cartoonFrame < cardView.getPartCount(0)))
        {
          // Column 1 of values 1 or 2 puts the effect on the enemy side (x 180), other values on
          // the hero side (x 60). Column 4 == 1 means a single target, otherwise every living
          // unit.
          if ((getMapCell(activeIndex, 1) != 1) && (getMapCell(activeIndex, 1) != 2))
          {
            if (getMapCell(activeIndex, 4) != 1)
            {
              for (int i = 0; i < heroes.length; i++) {
                if (!heroes[i].dying) {
                  cardView.drawFrame(paramGraphics, 0, cartoonFrame, 60, attackTimers[i]);
                }
              }
            }
            else {
              cardView.drawFrame(paramGraphics, 0, cartoonFrame, 60, attackTimers[activeHeroIndex]);
            }
          }
          else if (getMapCell(activeIndex, 4) != 1)
          {
            // Loops over frontSprites but indexes enemies, so both arrays must have the same
            // length.
            for (int i = 0; i < frontSprites.length; i++) {
              if (!enemies[i].dying) {
                cardView.drawFrame(paramGraphics, 0, cartoonFrame, 180, attackTimers[i]);
              }
            }
          }
          else
          {
            System.out.println("给单个人加血。。。。");
            
            cardView.drawFrame(paramGraphics, 0, cartoonFrame, 180, attackTimers[activeHeroIndex]);
          }
          cartoonFrame += 1;
        }
      }
      else if (isSkillCasting)
      {
        int i2 = attackTimers[frameDelays[0]];
        attackAnims[frameDelays[0]].drawFrame(paramGraphics, getMapCell(activeIndex, 5), aniTimer - 1, 60, i2);
        
        if ((aniTimer >= castThreshold) && (cartoonFrame < cardView.getPartCount(0)))
        {
          if (getMapCell(activeIndex, 4) == 1) {
            cardView.drawFrame(paramGraphics, 0, cartoonFrame, 180, attackTimers[activeEnemyIndex]);
          } else {
            System.out.println("gongji ");
            // Skill 26 with column 5 == 3 draws no target effect.
            if ((activeIndex != 26) || (getMapCell(activeIndex, 5) != 3)) {
              for (int i = 0; i < enemies.length; i++) {
                if (!enemies[i].dying) {
                  cardView.drawFrame(paramGraphics, 0, cartoonFrame, 180, attackTimers[i]);
                }
              }
            }
          }
          cartoonFrame += 1;
        }
      }
    }
    paramGraphics.setFont(TextStyle.defaultFont);
    // Damage rises 3 px per timer tick from 30 px above the target. With y 120 and timer 4, it is
    // drawn at y 78.
    if ((enemyTurn) && (damageDealt > 0))
    {
      Actor[] targets = heroes;
      int numberX = 60;
      Image digitImage = bgImage;
      if (autoAttack)
      {
        targets = enemies;
        numberX = 175;
        digitImage = bgBorderImage;
      }
      if (isAreaSkill)
      {
        if (getMapCell(activeIndex, 4) == 2)
        {
          for (int i = 0; i < targets.length; i++) {
            if (!targets[i].dying)
              drawNumber(paramGraphics, damageDealt, numberX - 16, attackTimers[i] - 30 - aniTimer * 3, digitImage);
          }
        }
        else {
          drawNumber(paramGraphics, damageDealt, numberX - 16, attackTimers[activeHeroIndex] - 30 - aniTimer * 3, digitImage);
        }
      }
      else {
        drawNumber(paramGraphics, damageDealt, 44, attackTimers[activeHeroIndex] - 30 - aniTimer * 3, bgImage);
      }
    }
    if (forceAttack) {
      if (!autoBattle)
      {
        for (int i = 0; i < enemies.length; i++) {
          if (!enemies[i].dying)
          {
            if (attackReady) {
              activeEnemyIndex = i;
            }
            drawNumber(paramGraphics, damageBase, 164, attackTimers[activeEnemyIndex] - 30 - aniTimer * 3, bgImage);
          }
        }
      }
      else if (activeIndex == 1)
      {
        for (int i = 0; i < heroes.length; i++) {
          if (!heroes[i].dying)
            drawNumber(paramGraphics, hitTarget, 44, attackTimers[i] - 30 - aniTimer * 3, bgBorderImage);
        }
      }
      else {
        drawNumber(paramGraphics, hitTarget, 44, attackTimers[0] - 30 - aniTimer * 3, bgBorderImage);
      }
    }
    paramGraphics.setColor(4670517);
    paramGraphics.fillRect(0, 250, 240, 10);
    paramGraphics.drawImage(backgroundImage2, 0, 260, 20);
    ImageLoader.drawRotatedRegion(paramGraphics, backgroundImage2, 0, 0, 120, 60, 3, 120, 260);
    if (gameState == 9) {
      MenuFrame.drawFrame(0, 0, 240, 319, paramGraphics);
    } else {
      MenuFrame.drawFrame(0, 0, 240, 256, paramGraphics);
    }
    drawSkillQueue(paramGraphics);
  }
  
  private void drawSkillQueue(Graphics paramGraphics)
  {
    int i = 0;
    int length;
    try
    {
      // Without an order array there is no queue to draw.
      length = touchRegions[0].length;
    }
    catch (Exception localException)
    {
      return;
    }
    int[] arrayOfInt = new int[length];
    int j = 0;
    // Values 0..2 in touchRegions[0] are enemy indices and values from 3 up are hero index + 3.
    // The queue starts at the acting enemy or hero depending on which side's last index is 0.
    if ((enemyLastIndex == 0) && (heroLastIndex == -1))
    {
      for (int k = 0; k < touchRegions[0].length; k++) {
        if (touchRegions[0][k] == activeIndex2[0]) {
          j = k;
        }
      }
    }
    else if ((enemyLastIndex == -1) && (heroLastIndex == 0)) {
      for (int k = 0; k < touchRegions[0].length; k++) {
        if (touchRegions[0][k] - 3 == frameDelays[0]) {
          j = k;
        }
      }
    }
    // rotate the turn order so that it starts at the acting unit
    for (int k = 0; k < arrayOfInt.length; k++) {
      arrayOfInt[k] = touchRegions[0][((j + k) % arrayOfInt.length)];
    }
    int k = 0;
    // k counts only drawn entries, so missing or fallen heroes leave no gap, while fallen enemies
    // keep their slot under a dark overlay. Slots are 37 px apart from x = 10.
    for (int n = 0; n < arrayOfInt.length; n++) {
      if (arrayOfInt[n] <= 2)
      {
        paramGraphics.drawImage(dialogImages[arrayOfInt[n]], 10 + k * 37, 267, 20);
        
        drawHealthBars(paramGraphics, arrayOfInt[n], 10 + k * 37);
        if (enemies[arrayOfInt[n]].dying) {
          ImageLoader.fillTranslucentRect(paramGraphics, 1140850688, 10 + k * 37, 267, 34, 46);
        } else if (((getMapCell(activeIndex, 1) != 1) && (getMapCell(activeIndex, 1) != 2)) || (activeHeroIndex != arrayOfInt[n])) {
          if ((getMapCell(activeIndex, 1) == 1) && (escaped)) {
            ImageLoader.fillTranslucentRect(paramGraphics, 1157562368, 10 + k * 37, 267, 34, 46);
          } else if (enemyStates[arrayOfInt[n]].spriteIndex == 1) {
            ImageLoader.fillTranslucentRect(paramGraphics, 1140915968, 10 + k * 37, 267, 34, 46);
          } else if (enemyStates[arrayOfInt[n]].spriteIndex == 2) {
            ImageLoader.fillTranslucentRect(paramGraphics, 1157562623, 10 + k * 37, 267, 34, 46);
          } else if (enemyStates[arrayOfInt[n]].spriteIndex == 3) {
            ImageLoader.fillTranslucentRect(paramGraphics, 1157627903, 10 + k * 37, 267, 34, 46);
          }
        } else {
          ImageLoader.fillTranslucentRect(paramGraphics, 1157562368, 10 + k * 37, 267, 34, 46);
        }
      }
      else
      {
        if (arrayOfInt[n] - 3 >= heroes.length) {
          continue;
        }
        try
        {
          if (heroes[(arrayOfInt[n] - 3)].dying) {
            continue;
          }
        }
        catch (Exception localException) {}
        paramGraphics.drawImage(heroHeads[(arrayOfInt[n] - 3)], 10 + k * 37, 267, 20);
        
        drawHealthBars(paramGraphics, arrayOfInt[n], 10 + k * 37);
        // Hero portraits get tints only when column 1 is neither 1 nor 2.
        if ((getMapCell(activeIndex, 1) != 1) && (getMapCell(activeIndex, 1) != 2))
        {
          if ((activeHeroIndex != -1) && (activeHeroIndex + 3 == arrayOfInt[n])) {
            ImageLoader.fillTranslucentRect(paramGraphics, 1157562368, 10 + k * 37, 267, 34, 42);
          } else if ((activeHeroIndex != -1) && (escaped)) {
            ImageLoader.fillTranslucentRect(paramGraphics, 1157562368, 10 + k * 37, 267, 34, 42);
          } else if (heroStates[(arrayOfInt[n] - 3)].spriteIndex == 1) {
            ImageLoader.fillTranslucentRect(paramGraphics, 1140915968, 10 + k * 37, 267, 34, 42);
          } else if (heroStates[(arrayOfInt[n] - 3)].spriteIndex == 2) {
            ImageLoader.fillTranslucentRect(paramGraphics, 1157562623, 10 + k * 37, 267, 34, 42);
          } else if (heroStates[(arrayOfInt[n] - 3)].spriteIndex == 3) {
            ImageLoader.fillTranslucentRect(paramGraphics, 1157627903, 10 + k * 37, 267, 34, 42);
          }
        }
      }
      k++;
    }
  }
}
