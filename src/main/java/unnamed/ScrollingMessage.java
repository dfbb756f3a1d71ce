/*
 * Wraps text to the given width and draws it in a clipped box centred on screen, moving it up 3 px
 * per scroll call while scrolling is on. Scrolling starts when the wrapped lines are taller than
 * the box or fromBottom is set; once the last line has passed the top, finished is set and paint
 * draws nothing and returns true.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollingMessage {

    private String[] lines;
    private int width;
    private int height;
    private int lineHeight;
    private int scrollY;
    private int scrollSpeed;
    private Font font;
    private boolean scrolling;
    public boolean finished;

    public ScrollingMessage(String text, int width, int height, int lineHeight, int unused, Font font, boolean fromBottom) {
        finished = false;
        // With null text only finished is set, and lines stays null.
        if (text == null) {
            return;
        }
        this.width = width;
        this.height = height;
        this.lineHeight = lineHeight;
        this.scrollSpeed = 3;
        this.font = font;
        this.lines = ImageLoader.splitText(text, this.width);
        this.scrollY = 0;
        // Overflowing text starts one line lower; fromBottom overrides that and starts the text
        // just below the box.
        if (this.lineHeight * this.lines.length > this.height) {
            this.scrolling = true;
            this.scrollY = this.lineHeight;
        }
        if (fromBottom) {
            this.scrolling = true;
            this.scrollY = this.height;
        }
    }

    public final void scroll() {
        if (this.scrolling) {
            this.scrollY -= this.scrollSpeed;
            // Ends once scrollY reaches minus the text height: 5 lines of 16 px finish at -80 or
            // lower.
            if (this.scrollY <= -this.lineHeight * this.lines.length) {
                this.scrollY = this.height;
                this.finished = true;
            }
        }
    }

    public final boolean paint(Graphics g) {
        if (finished) {
            return true;
        }
        int x = GameState.screenWidth - this.width >> 1;
        int y = GameState.screenHeight - this.height >> 1;
        // The border is drawn as a fixed 200 by 280 box whatever width and height are.
        UiAssets.windowBorder.drawBox(g, 20, 20, 200, 280, 0);
        g.setClip(x, y, this.width, this.height);
        g.setFont(this.font);
        g.setColor(0xffffff);
        for (int i = 0; i < this.lines.length; i++) {
            g.drawString(this.lines[i], x + 2, y + this.lineHeight * i + this.scrollY, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        return false;
    }
}
