package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the game screens; paint() picks what to draw from the static gameState, and several
 * draw helpers advance animation counters, so each paint call is also one animation step.
 */
public final class GameState
  extends Canvas
  implements Runnable
{
    public boolean needsRedraw = false;
    private GameHost host;
    public static boolean optionFlag;
    private SpriteAnimation mapSprite;
    private static SpriteAnimation sharedSprite;
    private FrameCycler frameCycler;
    private SpriteAnimation[] spriteSet;
    private SpriteAnimation auxSprite;
    private Image backdropImage;
    public static int assetsReady = 0;
    private Image bgImg;
    private boolean highlight;
    private int mapFrame;
    public static boolean modeFlag = false;
    private static byte stage = 6;
    private Image[] selectBtnImg;
    public static int halfCellSize;
    public static int fullCellSize;
    public static int screenWidth;
    public static int screenHeight;
    private static int viewId;
    public static int mainColor;
    private static int[] worldMapPos;
    public static int cursorRow;
    public static int charIndex;
    private int promptOffsetY;
    public static int popupDuration;
    public static int popupElapsed;
    public static int lineIndex;
    public static boolean pageToggle;
    public static boolean clearBackground;
    private boolean battleEnded;
    public static byte gameState;
    public static byte savedState;
    public static String title;
    public static String[] equipNames;
    public static String[] pageLabels;
    private Image splashImage;
    public static Image[] digitImages;
    static Image fadeImage;
    static Image barImage;
    public static Image backgroundImage;
    public static Image adImage;
    private int activeIndex;
    public static byte confirmKey;
    public static Vector items;
    private int blockSize;
    public static boolean dialogPending;
    public static int frameTick;
    private static int splashColor;
    private static int moneyColor;
    public static int money;
    private int selectedIndex;
    public static int[] curLife;
    public static int[] attackValues;
    public static int[] curMana;
    public static int[] heroMaxMp;
    private ScrollText menuPanel;
    private ScrollText listPanel;
    private ScrollText shopPanel;
    private ScrollText shopInfoPanel;
    private ScrollText helpPanel;
    private ScrollText hudPanel;
    public static ScrollText activeDialog;
    public static ScrollText messageDialog;
    private ScrollText infoPanel;
    private ScrollText bottomPanel;
    private ScrollText resultPanel;
    private int progressWidth;
    private GameMenuScreen audio;
    /**
     * Three passes in fixed order: a base layer, then overlays for the same state, then
     * full-screen states that return early. Moving a state into an earlier pass would let later
     * passes draw over it.
     */
    public final void paint(Graphics graphics) {
    	graphics.setFont(TextStyle.defaultFont);
        // The effect offset is set before any drawing so every later pass uses the current scene
        // and stage shift.
        if (UiAssets.effectRef != null)
          UiAssets.effectRef.setOffset(-UiAssets.currentScene, -UiAssets.currentStage);
        switch (gameState)
        {
        case 7:
        {
          GameState gs = this;
          // In state 7 the scene is drawn under the menu only while the menu's screenState is 0.
          if (GameMenuScreen.screenState == 0)
        	  gs.render(graphics);
          gs.audio.paint(graphics);
          break;
        }
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 14:
        case 18:
        case 19:
        case 21:
        case 22:
        case 33:
        case 34:
        case 35:
        case 106:
        case 109:
        case 111:
        case 112:
        case 119:
        case 120:
        case 121:
          render(graphics);
          break;
        case 105:
        {
          graphics.setColor(0);
          graphics.fillRect(0, 0, screenWidth, screenHeight);
          graphics.setColor(15790320);
          String[] str_arr = ImageLoader.splitText("游戏暂停\n按左软键返回\n\n如果您在打电话，请在挂断电话后返回游戏！\n", screenWidth);
          int i = 0;
          while (i < str_arr.length)
          {
            // Lines are 22 px apart and the block is centred vertically: 4 lines on a 320 px
            // screen give a top of (320 - 88) / 2 = 116. Anchor 17 is top and horizontal centre.
            graphics.drawString(str_arr[i], screenWidth >> 1, (screenHeight - str_arr.length * 22) / 2 + i * 22, 17);
            i++;
          }
          break;
        }
        case 118:
        {
          graphics.setColor(0);
          graphics.fillRect(0, 0, screenWidth, screenHeight);
          graphics.setColor(16777215);
          String str = "开启音乐？";
          graphics.drawString(str, (screenWidth - TextStyle.defaultFont.stringWidth(str)) / 2, screenHeight / 2 - 20, 20);
          graphics.drawString("是", 3, screenHeight - TextStyle.defaultFont.getHeight() - 3, 20);
          graphics.drawString("否", screenWidth - TextStyle.defaultFont.stringWidth("否") - 3, screenHeight - TextStyle.defaultFont.getHeight() - 3, 20);
          break;
        }
        case 123:
          ((GameCanvas)null).paint(graphics);
          break;
        default:
          break;
        }
        switch (gameState)
        {
        case 8:
        case 9:
          // With no text, or an empty first line, pageToggle is set so the page counts as fully
          // shown.
          if (pageLabels != null && pageLabels.length != 0 && !pageLabels[0].equals(""))
          {
            drawDialogText(graphics);
            break;
          }
          pageToggle = true;
          break;
        case 10:
        case 12:
        case 19:
        case 21:
        case 119:
        case 120:
        case 121:
          if (hudPanel != null)
            hudPanel.paint(graphics);
          if (bottomPanel != null)
          {
            drawPanel(graphics);
            if (stage > 5)
            {
              int startX = 6 + halfCellSize + 7;
              int startY = 6 + fullCellSize + 9;
              int barX = startX;
              int barY = startY + 100;
              int barSpacing = selectBtnImg[0].getWidth() + 11;
              int btn = 0;
              while (btn < selectBtnImg.length)
              {
                graphics.drawImage(selectBtnImg[btn], startX + btn * (selectBtnImg[btn].getWidth() + 7), startY, 20);
                btn++;
              }
              graphics.drawImage(null, startX + selectedIndex * (selectBtnImg[selectedIndex].getWidth() + 7) + 48, startY + 64 + (frameTick << 1) / 5 % 3, 20);
              int member = 0;
              while (member < items.size())
              {
                int kind = ((Actor)items.elementAt(member)).kind;
                // One pair of bars per party member, placed by list position but read by the
                // actor's kind.
                drawValueBar(graphics, barX + member * barSpacing, barY + 6, 52, 3, curLife[kind], attackValues[kind], 5675066, 706565, 4, 0);
                drawValueBar(graphics, barX + member * barSpacing, barY + 11 + 6, 52, 3, curMana[kind], heroMaxMp[kind], 4348562, 1667562, 4, 0);
                member++;
              }
              bottomPanel.paint(graphics);
            }
          }
          if (activeDialog != null)
          {
            if (clearBackground)
            {
              graphics.setColor(0);
              graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            if (equipNames.length > 0)
              activeDialog.paint(graphics);
          }
          break;
        case 13:
        case 15:
        case 22:
        case 23:
          if (audio.isActive())
          {
            audio.paint(graphics);
            break;
          }
          // Only states 13, 15 and 23, and state 22 when confirmKey is 15, go on to draw the
          // scene.
          if (gameState != 15 && gameState != 23 && gameState != 13 && (confirmKey != 15 || gameState != 22 && gameState != 21))
            break;
          drawBackdrop(graphics);
          drawFrame(graphics);
          if (battleEnded && resultPanel != null)
            resultPanel.paint(graphics);
          if (messageDialog != null)
          {
            // Painting the message dialog clears dialogPending.
            dialogPending = false;
            messageDialog.paint(graphics);
          }
          if (bottomPanel != null)
            bottomPanel.paint(graphics);
          if (activeDialog != null)
          {
            // Each paint adds 100 to popupElapsed: a popupDuration of 1500 closes the popup on the
            // 15th paint.
            activeDialog.paint(graphics);
            // the popup closes once its display time has run out
            if ((popupElapsed += 100) >= popupDuration)
              closePopup();
          }
          break;
        case 14:
          drawPanel(graphics);
          break;
        case 16:
          drawFadeTransition(graphics);
          break;
        case 24:
          graphics.setColor(0);
          for (int row = 0; row < 20; row++)
          {
            for (int col = 0; col < 15; col++)
              graphics.fillRect(col << 4, row << 4, blockSize << 1, blockSize << 1);
          }
          break;
        case 33:
          if (confirmKey == 110)
            drawPanel(graphics);
          if (helpPanel != null)
            helpPanel.paint(graphics);
          break;
        case 106:
          if (menuPanel != null)
            menuPanel.paint(graphics);
          break;
        case 109:
          if (listPanel != null)
            listPanel.paint(graphics);
          break;
        case 111:
        case 112:
        {
          if (shopPanel != null)
            shopPanel.paint(graphics);
          if (shopInfoPanel != null)
            shopInfoPanel.paint(graphics);
          graphics.setColor(moneyColor);
          String moneyText = new StringBuffer().append("当前持有").append(money).append("文").toString();
          drawOutlinedText(graphics, moneyText, screenWidth - TextStyle.defaultFont.stringWidth(moneyText) - 4, screenHeight - TextStyle.fontHeight - 4, 0, 16776960);
          break;
        }
        default:
          break;
        }
        // States here draw last. Most return so nothing else is added; state 100 without a splash
        // image keeps only the fill.
        switch (gameState)
        {
        case 34:
          drawPanel(graphics);
          ImageLoader.drawLayer(graphics, viewId, 0, 0, screenWidth, screenHeight);
          return;
        case 35:
          drawPanel(graphics);
          if (gameState == 35 && confirmKey == 14)
            ImageLoader.drawLayer(graphics, viewId, 0, 0, screenWidth, screenHeight);
          if (infoPanel != null)
            infoPanel.paint(graphics);
          break;
        case 36:
          drawInfoScreen(graphics);
          return;
        case 48:
          drawBar(graphics, 0, 0, screenWidth, screenHeight);
          graphics.setColor(14277786);
          graphics.drawString("进入更多游戏会退出游戏", 120, 110, 17);
          graphics.drawString("是否继续", 120, 140, 17);
          graphics.setColor(16711680);
          graphics.drawString("确认", 9, 316, 36);
          graphics.setColor(14277786);
          graphics.drawString("返回", 231, 316, 40);
          return;
        case 56:
          drawInfoScreen(graphics);
          return;
        case 89:
          drawPromo(graphics);
          return;
        case 99:
          graphics.setColor(0);
          // Fills a fixed 240 x 320 area, not screenWidth by screenHeight.
          graphics.fillRect(0, 0, 240, 320);
          drawBar(graphics, 0, 0, screenWidth, screenHeight);
          graphics.setColor(14277786);
          graphics.setColor(16777215);
          graphics.drawString("是否退出游戏", 120, 160, 33);
          graphics.drawString("确定", 9, 318, 36);
          graphics.drawString("取消", 231, 318, 40);
          return;
        case 100:
          graphics.setColor(splashColor);
          graphics.fillRect(0, 0, screenWidth, screenHeight);
          if (splashImage != null)
          {
            graphics.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2, (screenHeight - splashImage.getHeight()) / 2, 20);
            return;
          }
          break;
        case 110:
          drawTitleScreen(graphics);
          return;
        case 122:
          return;
        default:
          break;
        }
    }
    private void drawBackdrop(Graphics graphics) {
        if (backdropImage == null) {
            graphics.setColor(0);
            graphics.fillRect(7, 7, 226, 242);
        } else {
            graphics.drawImage(backdropImage, 7, 7, 20);
        }
        // The map sprite is drawn only in area 26 when map cell (26, 5) is 3 and mapFrame is a
        // valid frame of part 0.
        if ((activeIndex == 26) && (getMapCell(activeIndex, 5) == 3) && (mapFrame >= 0) && (mapFrame < mapSprite.getPartCount(0))) {
            mapSprite.drawFrame(graphics, 0, mapFrame, 110, worldMapPos[1]);
        }
    }
    private void drawFadeTransition(Graphics graphics) {
        // Centres the 96 px loading bar: a 240 px screen gives x = 72.
        int leftFaderX = screenWidth - 96 >> 1;
        int topFaderY = (screenHeight >> 1) - 12;
        // Phases 0 to 8 grow a square from the bottom-right of every 16 px cell, 2 px per phase.
        // At phase 8 each square is 16 px and starts at the cell corner, so the screen is black.
        // Each call advances one phase.
        if (assetsReady <= 8) {
            graphics.setColor(0);
            int row = 0;
            while (row < 20) {
                for (int col = 0; col < 15; col++) {
                    graphics.fillRect((col + 1 << 4) - (assetsReady << 1), (row + 1 << 4) - (assetsReady << 1), assetsReady << 1, assetsReady << 1);
                }
                row++;
            }
            assetsReady += 1;
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (fadeImage != null) {
            graphics.drawImage(fadeImage, screenWidth >> 1, screenHeight >> 1, 33);
            // The bar reveal grows 8 px per frame and wraps after 96, so one sweep takes 13
            // frames.
            progressWidth += 8;
            if (progressWidth > 96) {
                progressWidth = 0;
            }
            graphics.setClip(leftFaderX, topFaderY, progressWidth, 8);
            graphics.drawImage(barImage, leftFaderX, topFaderY, 20);
        }
        // The clip is reset so later drawing in this frame is not cut to the bar strip.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
    // Reveals the current two dialog lines character by character; bracketed parts are drawn highlighted.
    private void drawDialogText(Graphics graphics) {
        graphics.drawImage(bgImg, 0, 320, 36);
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, screenWidth, screenHeight, 40);
        }
        if (pageToggle) {
            if (backgroundImage != null) {
                drawImageIfPresent(graphics, adImage, screenWidth - 105, screenHeight - 21 + promptOffsetY);
            } else {
                drawImageIfPresent(graphics, adImage, screenWidth - 35, screenHeight - 21 + promptOffsetY);
            }
        }
        drawOutlinedText(graphics, title, 20, 235, 0, 16777215);
        int baseY = screenHeight - 58;
        if (savedState == 0) {
            int length = pageLabels[lineIndex].length();
            if (charIndex <= length - 1) {
                // A bracket is revealed together with the next character, so a visible bracket
                // never stands alone. The charIndex + 2 bound keeps the substring inside the line.
                if (((pageLabels[lineIndex].substring(charIndex, charIndex + 1).equals("[")) || (pageLabels[lineIndex].substring(charIndex, charIndex + 1).equals("]"))) && (charIndex + 2 < pageLabels[lineIndex].length())) {
                    charIndex += 2;
                } else {
                    charIndex += 1;
                }
                drawBracketedText(graphics, pageLabels[lineIndex].substring(0, charIndex), 16, baseY);
                return;
            }
            // The first line is done, so typing restarts at the start of the next line.
            savedState += 1;
            charIndex = 0;
        }
        int nextLength;
        int i1;
        if (savedState == 1) {
            // Both indexes are equal only when both are -1, so a line without brackets takes its
            // colour from the next line.
            if (pageLabels[lineIndex].indexOf('[') == pageLabels[lineIndex].indexOf(']')) {
                drawChoiceLine(graphics, pageLabels[lineIndex], 16, baseY);
            } else {
                drawBracketedText(graphics, pageLabels[lineIndex], 16, baseY);
            }
            // With fewer than two lines left the page ends after one line.
            if (pageLabels.length - lineIndex < 2) {
                pageToggle = true;
                return;
            }
            nextLength = pageLabels[(lineIndex + 1)].length();
            if (charIndex <= nextLength - 1) {
                if (((pageLabels[(lineIndex + 1)].substring(charIndex, charIndex + 1).equals("[")) || (pageLabels[(lineIndex + 1)].substring(charIndex, charIndex + 1).equals("]"))) && (charIndex + 2 < pageLabels[(lineIndex + 1)].length())) {
                    charIndex += 2;
                } else {
                    charIndex += 1;
                }
                // The second line sits 21 px below the first.
                drawBracketedText(graphics, pageLabels[(lineIndex + 1)].substring(0, charIndex), 16, baseY + (lineIndex + 1 - lineIndex) * 21);
                return;
            }
            savedState += 1;
            charIndex = 0;
        }
        if (savedState == 2) {
            pageToggle = true;
            if ((pageLabels[lineIndex].indexOf('[') == pageLabels[lineIndex].indexOf(']')) && (pageLabels[(lineIndex + 1)].indexOf('[') != pageLabels[(lineIndex + 1)].indexOf(']'))) {
                drawChoiceLine(graphics, pageLabels[lineIndex], 16, baseY);
                drawBracketedText(graphics, pageLabels[(lineIndex + 1)], 16, baseY + 21);
            } else {
                for (i1 = 0; i1 < 2; i1++) {
                    drawBracketedText(graphics, pageLabels[(lineIndex + i1)], 16, baseY + i1 * 21);
                }
            }
        }
    }
    /**
     * Colour for a line without brackets. It is red when the next line has a ']' with no '['
     * before it, which means a highlight opened earlier is still running. If it is the last line,
     * or the next line has no brackets, it keeps the current highlight.
     */
    private void drawChoiceLine(Graphics graphics, String w, int x, int txtY) {
        if (lineIndex + 1 == pageLabels.length) {
            if (highlight) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(16777215);
            }
        } else if (pageLabels[(lineIndex + 1)].indexOf('[') == pageLabels[(lineIndex + 1)].indexOf(']')) {
            if (highlight) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(16777215);
            }
        } else if (pageLabels[(lineIndex + 1)].indexOf('[') == -1) {
            graphics.setColor(16711680);
        } else if ((pageLabels[(lineIndex + 1)].indexOf(']') != -1) && (pageLabels[(lineIndex + 1)].indexOf('[') > pageLabels[(lineIndex + 1)].indexOf(']'))) {
            graphics.setColor(16711680);
        } else {
            graphics.setColor(16777215);
        }
        graphics.drawString(w.toString(), 16, txtY, 20);
    }
    // Draws the text segment by segment, switching the highlight at each bracket and closing the gap the bracket leaves.
    private void drawBracketedText(Graphics graphics, String w, int x, int txtY) {
        int openCount = countChar(w, '[');
        int closeCount = countChar(w, ']');
        if ((openCount == 0) && (closeCount == 0)) {
            drawLine(graphics, w, 16, txtY);
            return;
        }
        int bracketWidth = TextStyle.defaultFont.charWidth('[');
        int base;
        int close;
        int i3;
        int split;
        // More '[' than ']' means the line ends inside a highlighted span, so the tail after the
        // last '[' is red.
        if (openCount > closeCount) {
            base = 0;
            close = 0;
            i3 = 0;
            while (i3 < closeCount) {
                // close is still 0 only before the first pair, so the scan starts at index 0.
                if (close != 0) {
                    base = close + 1;
                }
                split = w.indexOf('[', base);
                highlight = false;
                drawLine(graphics, w.substring(base, split), 16 + TextStyle.defaultFont.stringWidth(w.substring(0, base)) - (i3 << 1) * bracketWidth, txtY);
                base = split + 1;
                close = w.indexOf(']', base);
                highlight = true;
                drawLine(graphics, w.substring(base, close), 16 + TextStyle.defaultFont.stringWidth(w.substring(0, base)) - ((i3 << 1) + 1) * bracketWidth, txtY);
                i3++;
            }
            if (close != 0) {
                base = close + 1;
            }
            split = w.indexOf('[', base);
            highlight = false;
            drawLine(graphics, w.substring(base, split), 16 + TextStyle.defaultFont.stringWidth(w.substring(0, base)) - (closeCount << 1) * bracketWidth, txtY);
            base = split + 1;
            int i4 = w.length();
            highlight = true;
            drawLine(graphics, w.substring(base, i4), 16 + TextStyle.defaultFont.stringWidth(w.substring(0, base)) - ((closeCount << 1) + 1) * bracketWidth, txtY);
            return;
        }
        // More ']' than '[' means the line starts inside a highlight carried over from the line
        // before.
        if (openCount < closeCount) {
            base = 0;
            close = 0;
            i3 = 0;
            while (i3 < openCount) {
                if (close != 0) {
                    base = close + 1;
                }
                split = w.indexOf(']', base);
                highlight = true;
                drawLine(graphics, w.substring(base, split), 16 + TextStyle.defaultFont.stringWidth(w.substring(0, base)) - (i3 << 1) * bracketWidth, txtY);
                base = split + 1;
                close = w.indexOf('[', base);
                highlight = false;
                drawLine(graphics, w.substring(base, close), 16 + TextStyle.defaultFont.stringWidth(w.substring(0, base)) - ((i3 << 1) + 1) * bracketWidth, txtY);
                i3++;
            }
            if (close != 0) {
                base = close + 1;
            }
            split = w.indexOf(']', base);
            highlight = true;
            drawLine(graphics, w.substring(base, split), 16 + TextStyle.defaultFont.stringWidth(w.substring(0, base)) - (openCount << 1) * bracketWidth, txtY);
            base = split + 1;
            int i4 = w.length();
            highlight = false;
            drawLine(graphics, w.substring(base, i4), 16 + TextStyle.defaultFont.stringWidth(w.substring(0, base)) - ((openCount << 1) + 1) * bracketWidth, txtY);
            return;
        }
        // Equal counts with '[' first: the spans are balanced and the text starts and ends
        // unhighlighted.
        if (w.indexOf('[') < w.indexOf(']')) {
            base = 0;
            close = 0;
            i3 = 0;
            while (i3 < closeCount) {
                if (close != 0) {
                    base = close + 1;
                }
                split = w.indexOf('[', base);
                highlight = false;
                drawLine(graphics, w.substring(base, split), 16 + TextStyle.defaultFont.stringWidth(w.substring(0, base)) - (i3 << 1) * bracketWidth, txtY);
                base = split + 1;
                close = w.indexOf(']', base);
                highlight = true;
                drawLine(graphics, w.substring(base, close), 16 + TextStyle.defaultFont.stringWidth(w.substring(0, base)) - ((i3 << 1) + 1) * bracketWidth, txtY);
                i3++;
            }
            base = close + 1;
            int i4 = w.length();
            highlight = false;
            drawLine(graphics, w.substring(base, i4), 16 + TextStyle.defaultFont.stringWidth(w.substring(0, base)) - (closeCount << 1) * bracketWidth, txtY);
        } else {
            base = 0;
            close = 0;
            i3 = 0;
            while (i3 < openCount) {
                if (close != 0) {
                    base = close + 1;
                }
                split = w.indexOf(']', base);
                highlight = true;
                drawLine(graphics, w.substring(base, split), 16 + TextStyle.defaultFont.stringWidth(w.substring(0, base)) - (i3 << 1) * bracketWidth, txtY);
                base = split + 1;
                close = w.indexOf('[', base);
                highlight = false;
                drawLine(graphics, w.substring(base, close), 16 + TextStyle.defaultFont.stringWidth(w.substring(0, base)) - ((i3 << 1) + 1) * bracketWidth, txtY);
                i3++;
            }
            base = close + 1;
            int i4 = w.length();
            highlight = true;
            drawLine(graphics, w.substring(base, i4), 16 + TextStyle.defaultFont.stringWidth(w.substring(0, base)) - (openCount << 1) * bracketWidth, txtY);
        }
    }
    /**
     * Draws red when highlight is set, otherwise white. The flag is left as it is, and
     * drawChoiceLine reads it for the next line.
     */
    private void drawLine(Graphics graphics, String w, int x, int txtY) {
        if (highlight) {
            graphics.setColor(16711680);
        } else {
            graphics.setColor(16777215);
        }
        graphics.drawString(w.toString(), x, txtY, 20);
    }
    /**
     * Counts each occurrence of the character; an empty string gives 0.
     */
    private static int countChar(String paramW, char paramChar) {
        int k = 0;
        for (int index = paramW.indexOf(paramChar); index >= 0; index = paramW.indexOf(paramChar, index + 1)) {
            k += 1;
        }
        return k;
    }
    /**
     * Draws a 52 x 3 bar with "current/max" in digit images right-aligned to the bar's right edge
     * above it.
     */
    private void drawValueBar(Graphics graphics, int x, int y, int width, int height, long paramLong1, long paramLong2, int paramInt5, int paramInt6, int padding, int flags) {
        int j1 = digitCount(paramLong1);
        int j2 = digitCount(paramLong2);
        // 51 px is the inner width: 30 of 120 fills 12 px.
        int fill = (int) (51 * paramLong1 / paramLong2);
        // Each number shows at most 4 digits.
        if (j1 > 4) {
            j1 = 4;
        }
        if (j2 > 4) {
            j2 = 4;
        }
        graphics.setColor(0);
        graphics.drawRect(x, y, 52, 3);
        graphics.setColor(paramInt5);
        graphics.fillRect(x + 1, y + 1, 51, 2);
        graphics.setColor(paramInt6);
        // A value that is not zero always shows at least 1 px, even when the ratio rounds down to
        // 0.
        graphics.fillRect(x + 1, y + 1, fill == 0 && paramLong1 != 0L ? 1 : fill, 2);
        ImageLoader.drawNumberRightAligned(graphics, digitImages[1], new StringBuffer().append(paramLong1).append("").toString(), x + 52 - (j1 + j2 + 1) * digitImages[2].getWidth() + 1, y - digitImages[1].getHeight() + 1, j1, 4);
        // digitImages[2] sits between the two numbers, and its width is used as the step for every
        // glyph.
        graphics.drawImage(digitImages[2], x + 52 - (j2 + 1) * digitImages[2].getWidth() + 1, y - digitImages[1].getHeight() + 1, 20);
        ImageLoader.drawNumberRightAligned(graphics, digitImages[1], new StringBuffer().append(paramLong2).append("").toString(), x + 52 - j2 * digitImages[2].getWidth() + 1, y - digitImages[1].getHeight() + 1, j2, 4);
    }
    /**
     * Counts decimal digits: 0 gives 1, 1234 gives 4, and any negative value gives 1.
     */
    private static int digitCount(long paramLong) {
        int k = 0;
        for (k = 0; paramLong > 9L; k += 1) {
            paramLong /= 10L;
        }
        return k + 1;
    }
}
