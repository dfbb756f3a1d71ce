/*
 * Draws a list of option strings in a 150 px bordered box centred on screen, with a two-tone
 * rectangle around options[selectedIndex]. The constructor fixes x once from
 * GameState.screenWidth. paint recomputes height and y from options.length on every call, so
 * options may change between frames but must be non-null when painted.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ChoiceDialog{

    ChoiceDialog(){
        visible = false;
        padding = 5;
        width = 150;
        // Shift binds after subtraction, so this is (screenWidth - 150) / 2; a 240 px screen gives
        // x = 45.
        x = GameState.screenWidth - width >> 1;
        centerX = x + width / 2;
    }

    public final void paint(Graphics graphics){
        // Each row takes fontHeight + padding, plus 3 * padding of margin: three options with a 16
        // px font give 3 * 21 + 15 = 78.
        height = options.length * (TextStyle.fontHeight + padding) + 3 * padding;
        y = GameState.screenHeight - height >> 1;

        UiAssets.windowBorder.drawBox(graphics, x, y, width, height, 0);
        graphics.setColor(0xffffff);
        for(int i = 0; i < options.length; i++){
            optionY = y + 2 * padding + i * (TextStyle.fontHeight + padding);
            graphics.drawString(options[i], centerX, optionY, Graphics.TOP | Graphics.HCENTER);
        }

        highlightWidth = width - 40;
        highlightHeight = TextStyle.fontHeight;
        highlightX = x + (width - highlightWidth >> 1);
        highlightY = y + 2 * padding + selectedIndex * (TextStyle.fontHeight + padding);
        graphics.setColor(0xbfb192);
        graphics.drawRect(highlightX, highlightY, highlightWidth, highlightHeight);
        graphics.setColor(0);
        graphics.drawRect(highlightX - 1, highlightY - 1, highlightWidth + 2, highlightHeight + 2);
    }

    public final boolean isVisible(){
        return visible;
    }

    static ChoiceDialog instance;
    public String options[];
    public boolean visible;
    public byte selectedIndex;
    private int padding;
    private int width;
    private int height;
    private int x;
    private int y;
    private int centerX;
    private int optionY;
    private int highlightX;
    private int highlightY;
    private int highlightWidth;
    private int highlightHeight;
}
