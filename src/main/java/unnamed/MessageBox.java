/*
 * One shared message box: show wraps text to the box width and makes it visible, paint draws it
 * centered vertically while visible, and onKey hides it on actions 5 or 7. isVisible reports
 * whether the box is showing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MessageBox {
   private static MessageBox instance = null;
   private boolean visible;
   private String[] lines = null;
   private int maxWidth;
   private int lineCount;

   private MessageBox() {
      // The box starts at x = 30 with 10 pixels of padding each side, so it spans maxWidth + 20
      // pixels.
      this.maxWidth = GameState.screenWidth - 80;
   }

   public static MessageBox getInstance() {
      if (instance == null) {
         instance = new MessageBox();
      }

      return instance;
   }

   public final void paint(Graphics g) {
      if (this.visible && this.lines != null) {
         // Subtraction binds before the shift, so this halves the space left after the text; e.g.
         // a 320-pixel screen with 3 lines of 16 gives (320 - 48) / 2 = 136.
         int top = GameState.screenHeight - this.lines.length * TextStyle.fontHeight >>> 1;
         // A single line is centered horizontally; more lines are left-aligned at x = 40, just
         // inside the padding.
         if (this.lineCount <= 1) {
            UiAssets.windowBorder.drawBox(g, 30, top - 10, this.maxWidth + 20, TextStyle.fontHeight + 20, 621446);
            g.setColor(16777215);
            g.drawString(this.lines[0], GameState.screenWidth >> 1, top, Graphics.TOP | Graphics.HCENTER);
         } else {
            UiAssets.windowBorder.drawBox(g, 30, top - 10, this.maxWidth + 20, TextStyle.fontHeight * this.lineCount + 20, 621446);

            for (int line = 0; line < this.lineCount; ++line) {
               g.setColor(16777215);
               g.drawString(this.lines[line], 40, top + line * TextStyle.fontHeight, Graphics.TOP | Graphics.LEFT);
            }
         }

      }
   }

   public final void onKey(int key) {
      // only actions 5 and 7 close the box
      switch (key) {
         case 5:
         case 7:
            this.visible = false;
            break;
         default:
            break;
      }
   }

   /**
    * Each call replaces the previous text.
    */
   public final void show(String text) {
      this.lines = ImageLoader.splitText(text, this.maxWidth);
      this.lineCount = this.lines.length;
      this.visible = true;
   }

   public final boolean isVisible() {
      return this.visible;
   }
}
