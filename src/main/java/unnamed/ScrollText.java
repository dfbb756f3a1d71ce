/*
 * Shows strings as a grid of columns and rows, scrolled by whole rows inside a framed bar, with a
 * cursor box on the selected entry. selected is a flat index (row * columns + col) and scrollRow
 * is the first row drawn. handleKey moves both, reporting each move as event 1 and a confirm as
 * event 0 to CondorHeroMidlet.gameData.onMenuEvent. Only the instance in the static activeMenu
 * draws its cursor. gridMode replaces the list with a five-position cross of images where
 * scrollRow and selected both hold the position, and hasDescription adds a skill text box.
 */
package unnamed;

import com.fenroto.client.CondorHeroMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * 通用滚动列表/菜单
 */
public final class ScrollText{

    public String items[];
    public boolean showCursor, showFrame, clipText;
    private int itemCount, rowCount;
    public int visibleRows, itemWidth, itemHeight, x, y;
    private int columns;
    private int selected;
    private int scrollRow;
    private boolean hidden;
    public boolean hasDescription;
    boolean compact, visible, gridMode;
    private byte lastKey;
    /**
     * Assigned by the constructor and makeActive, so the most recently built menu keeps the cursor
     * until another claims it.
     */
    static ScrollText activeMenu;
    private int pad;

    /**
     * labels may be null, and then no rows are drawn. minWidth is a minimum item width, and the
     * width is then capped at 180 px. The argument unused is not read.
     */
    public ScrollText(String[] labels, int left, int top, int rowsShown, int unused, int minWidth){
        showCursor = true;
        showFrame = true;
        clipText = false;
        pad = 5;
        gridMode = false;
        selected = -1;
        hidden = false;
        compact = false;
        visible = true;
        lastKey = -2;
        items = labels;
        int count = (items != null ? items.length : 0);
        // Lays out a single column before the width is clamped; reset then moves the cursor from
        // -1 to the first item.
        layout(count, left, top, rowsShown, 1);
        if(itemWidth < minWidth)
            itemWidth = minWidth;
        if(itemWidth > 180)
            itemWidth = 180;
        reset();
        activeMenu = this;
    }

    /**
     * itemWidth becomes the widest non-null label plus 2 and itemHeight the font height plus 2:
     * labels of 40 and 62 px give itemWidth 64, and null items give 2.
     */
    private void layout(int itemCount, int left, int top, int rowsShown, int columnCount){
        x = left;
        y = top;
        visibleRows = rowsShown;
        columns = columnCount;
        itemWidth = 0;
        if(items != null){
            int len = items.length;
            for(int n = 0; n < len; n++)
                if(items[n] != null && TextStyle.defaultFont.stringWidth(items[n]) > itemWidth)
                    itemWidth = TextStyle.defaultFont.stringWidth(items[n]);
        }
        itemWidth += 2;
        itemHeight = TextStyle.defaultFont.getHeight() + 2;
        this.itemCount = itemCount;
        // rowCount counts rows, rounded up: 7 items in 3 columns give 3 rows.
        rowCount = itemCount / columns;
        if(rowCount * columns < itemCount)
            rowCount++;
    }

    public final void reset(){
        scrollRow = 0;
        selected = 0;
    }

    private void notifyListener(int eventType, int choice){
        CondorHeroMidlet.gameData.onMenuEvent(this, eventType, choice);
    }

    public final void makeActive(){
        activeMenu = this;
    }

    public final void centerHorizontally(){
        // Centres the item columns only, not the 18 px frame margin: panelWidth 200 with one 64 px
        // column gives x = panelX + 68.
        x = GameState.panelX + (GameState.panelWidth - itemWidth * columns) / 2;
    }

    public final void centerVertically(){
        if(compact)
            pad = 0;
        // Centres visibleRows rows, each itemHeight + pad tall, below a top offset of
        // GameState.panelY.
        y = GameState.panelY + (GameState.panelHeight - (itemHeight + pad) * visibleRows) / 2;
    }

    public final void paint(Graphics graphics){
        if(!visible)
            return;
        pad = 5;
        if(compact)
            pad = 0;
        int frameY = 0;
        int frameWidth = 0;
        // The frame reaches 18 px beyond the items on each side, and its height drops the gap
        // after the last row, so itemHeight 14, pad 5 and 4 rows give 4 * 19 - 5 + 36 = 107.
        if(showFrame){
            int frameX = 0;
            frameX = x - 18;
            frameY = y - 18;
            frameWidth = itemWidth * columns + 18 + 18;
            int frameHeight = (itemHeight + pad) * visibleRows;
            frameHeight -= pad;
            frameHeight += 18;
            frameHeight += 18;
            GameState.drawBar(graphics, frameX, frameY, frameWidth, frameHeight);
        }
        // Draws the menu image centred on an 85 px width at y = 100, the cursor at
        // cursorOffsets[scrollRow] and the five labels cut as 24 px squares from successive rows
        // of fightTextImage, then returns before the list and the description.
        if(gridMode){
            int iconX = GameState.screenWidth - 85 >> 1;
            graphics.drawImage(GameState.fightMenuImage, iconX, 100, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(GameState.fightCursorImage, iconX + cursorOffsets[scrollRow][0], 100 + cursorOffsets[scrollRow][1], Graphics.TOP | Graphics.LEFT);
            for(int label = 0; label < 5; label++)
                ImageLoader.drawImageClipped(graphics, GameState.fightTextImage, 0, label * 24, 24, 24, iconX + cursorOffsets[label][0], 100 + cursorOffsets[label][1]);

            return;
        }
        int rows = scrollRow + visibleRows;
        for(int row = scrollRow; row < rows; row++){
            for(int col = 0; col < columns; col++){
                int drawX = x + col * itemWidth;
                int drawY = y + (itemHeight + pad) * (row - scrollRow);
                int index = row * columns + col;
                if(items == null)
                    continue;
                int offset = 0;
                graphics.setColor(0);
                if(showCursor && selected == index && activeMenu == this){
                    graphics.setColor(0xbfb192);
                    graphics.drawRect(offset + drawX - 1 - 1, offset + drawY - 1 - 1, itemWidth + 4 + 2, itemHeight + 1 + 2);
                    graphics.setColor(0x353b2d);
                    graphics.drawRect(offset + drawX - 1 - 2, offset + drawY - 1 - 2, itemWidth + 4 + 4, itemHeight + 1 + 4);
                }
                if(index < items.length){
                    graphics.setFont(TextStyle.defaultFont);
                    graphics.setColor(0xffffff);
                    // Labels are left-aligned 5 px in and held to 180 px: the selected one goes
                    // through drawScrollingText, and the others are clipped, with the clip
                    // restored to the full screen after each.
                    if(clipText){
                        graphics.setColor(0xffffff);
                        if(index == selected){
                            ImageLoader.drawScrollingText(graphics, items[index], drawX + 5, drawY + offset + (itemHeight - TextStyle.defaultFont.getHeight() >> 1), 180);
                        } else{
                            graphics.setClip(drawX + 5, drawY + offset + (itemHeight - TextStyle.defaultFont.getHeight() >> 1), 180, TextStyle.fontHeight);
                            graphics.drawString(items[index], drawX + 5, drawY + offset + (itemHeight - TextStyle.defaultFont.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                            graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                        }
                    } else{
                        // The label is centred in itemWidth, shifted 1 px left, and centred
                        // vertically in the 2 px of extra row height.
                        graphics.drawString(items[index], drawX + (itemWidth - TextStyle.defaultFont.stringWidth(items[index]) >> 1) - 1, drawY + offset + (itemHeight - TextStyle.defaultFont.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                    }
                    // Scroll hints: an arrow above the first row when rows are hidden above, and
                    // one below the last row when items remain below. messageTime/2%3 bobs them
                    // by 0 to 2 px.
                    if(scrollRow > 0 && row == scrollRow){
                        ImageLoader.drawRotatedRegion(graphics, GameState.scrollArrowImage, 0, 0, GameState.scrollArrowImage.getWidth(), GameState.scrollArrowImage.getHeight(), Sprite.TRANS_MIRROR_ROT180, drawX + offset + itemWidth / 2 - 9, (drawY - 17 + offset) - GameState.messageTime / 2 % 3);
                    }
                    if(scrollRow + visibleRows < items.length && row == (scrollRow + visibleRows) - 1)
                        graphics.drawImage(GameState.scrollArrowImage, drawX + offset + itemWidth / 2 - 9, drawY + itemHeight - 1 + offset + GameState.messageTime / 2 % 3, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        if(hasDescription){
            // selected indexes the skillIds row of the acting party member's kind. The text wraps
            // at 154 px and the box grows by fontHeight per line.
            String description = GameState.skillDescriptions[GameState.skillIds[GameState.partyFighters[GameState.partyQueue[0]].kind][selected]];
            String lines[] = ImageLoader.splitText(description, 154);
            GameState.drawBar(graphics, 25, 172, 190, lines.length * TextStyle.fontHeight + 18 + 18);
            graphics.setColor(0xffffff);
            for(int row = 0; row < lines.length; row++)
                graphics.drawString(lines[row], 43, 190 + row * TextStyle.fontHeight, Graphics.TOP | Graphics.LEFT);

        }
        graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
    }

    /**
     * Returns -1 when there are no items or selected lies at or beyond itemCount, so a menu built
     * with null labels reports -1.
     */
    public final int getSelectedIndex(){
        if(itemCount > 0 && selected < itemCount)
            return selected;
        else
            return -1;
    }

    public final void handleKey(int keyCode){
        // Negative key codes are folded to positive, so -2 matches case 2 as well.
        keyCode = Math.abs(keyCode);
        if(!showCursor)
            return;

        // The switch below is not part of this if; it runs for every key, after any confirm event.
        if(GameState.isConfirmKey(keyCode) && (getSelectedIndex() >= 0 || getSelectedIndex() < itemCount) && getSelectedIndex() != lastKey)
            notifyListener(0, getSelectedIndex());
            switch(keyCode){
                default:
                    break;

                case 2:
                case Canvas.KEY_NUM8:
                    // Vertical moves reset ImageLoader.scrollOffset; horizontal moves leave it.
                    ImageLoader.scrollOffset = 0;
                    // Down in grid mode: centre (0) and the sides (2, 3) go to the bottom (4), the
                    // top (1) returns to centre, and the bottom stays put.
                    if(gridMode){
                        if(scrollRow == 0){
                            scrollRow = 4;
                            selected = 4;
                        }
                        if(scrollRow == 1){
                            scrollRow = 0;
                            selected = 0;
                        }
                        if(scrollRow == 2 || scrollRow == 3){
                            scrollRow = 4;
                            selected = 4;
                        }
                    } else if(rowCount > 1){
                        // Scrolls one row when more rows lie below the window and the cursor sits
                        // on its last row, then moves down a row; past the end it wraps to the top
                        // row in the same column. With 10 items, one column and 4 rows shown,
                        // selected 3 becomes 4 with scrollRow 1, and selected 9 wraps to 0 with
                        // scrollRow 0.
                        if(rowCount - scrollRow > visibleRows && selected / columns - scrollRow >= visibleRows - 1)
                            scrollRow++;
                        selected += columns;
                        if(selected > itemCount - 1){
                            scrollRow = 0;
                            selected = selected % columns;
                        }
                    }
                    notifyListener(1, getSelectedIndex());
                    return;

                case 4:
                case Canvas.KEY_NUM6:
                    // Right in grid mode: centre, top and bottom go to the right position (2), and
                    // left (3) returns to centre.
                    if(gridMode){
                        if(scrollRow == 0){
                            scrollRow = 2;
                            selected = 2;
                        }
                        if(scrollRow == 3){
                            scrollRow = 0;
                            selected = 0;
                        }
                        if(scrollRow == 1 || scrollRow == 4){
                            scrollRow = 2;
                            selected = 2;
                        }
                    } else if(columns > 1){
                        // Steps to the next item and scrolls once the cursor's row passes half the
                        // window; from the last item it wraps to the first and scrolls back to the
                        // top.
                        if(selected < itemCount - 1){
                            selected++;
                            if(rowCount - scrollRow > visibleRows && selected / columns - scrollRow >= visibleRows / 2)
                                scrollRow++;
                        } else{
                            selected = 0;
                            scrollRow = 0;
                        }
                    }
                    notifyListener(1, getSelectedIndex());
                    break;

                case 1:
                case Canvas.KEY_NUM2:
                    ImageLoader.scrollOffset = 0;
                    // Up in grid mode: centre and the sides go to the top (1), and the bottom (4)
                    // returns to centre.
                    if(gridMode){
                        if(scrollRow == 0){
                            scrollRow = 1;
                            selected = 1;
                        }
                        if(scrollRow == 4){
                            scrollRow = 0;
                            selected = 0;
                        }
                        if(scrollRow == 2 || scrollRow == 3){
                            scrollRow = 1;
                            selected = 1;
                        }
                    } else if(rowCount > 1){
                        // Scrolls up when the cursor is on the first visible row, then moves up a
                        // row. From the top row it wraps to the same column of the last row, or to
                        // the last item when that column is missing there: with 8 items in 3
                        // columns the last row holds columns 0 and 1, so selected 0 goes to 6 and
                        // selected 2 to 7. The window then shows the last rows, or starts at 0
                        // when all rows fit.
                        if(scrollRow > 0 && selected / columns - scrollRow <= 0)
                            scrollRow--;
                        if(selected >= columns){
                            selected -= columns;
                        } else{
                            int column = selected % columns;
                            int lastColumn = (itemCount - 1) % columns;
                            if(column >= lastColumn)
                                selected = itemCount - 1;
                            else
                                selected = (itemCount - 1 + column) - lastColumn;
                            if(visibleRows > rowCount)
                                scrollRow = 0;
                            else
                                scrollRow = rowCount - visibleRows;
                        }
                    }
                    notifyListener(1, getSelectedIndex());
                    return;

                case 3:
                case Canvas.KEY_NUM4:
                    // Left in grid mode: centre, top and bottom go to the left position (3), and
                    // right (2) returns to centre.
                    if(gridMode){
                        if(scrollRow == 0){
                            scrollRow = 3;
                            selected = 3;
                        }
                        if(scrollRow == 2){
                            scrollRow = 0;
                            selected = 0;
                        }
                        if(scrollRow == 1 || scrollRow == 4){
                            scrollRow = 3;
                            selected = 3;
                        }
                    } else if(columns > 1){
                        // Steps back one item and scrolls up a row when it crosses into the
                        // previous row's last column in the upper half of the window; from item 0
                        // it wraps to the last item and shows the last rows.
                        if(selected >= 1){
                            selected--;
                            if(selected % columns == columns - 1 && rowCount > visibleRows && selected / columns - scrollRow <= visibleRows / 2 && scrollRow > 0)
                                scrollRow--;
                        } else{
                            selected = itemCount - 1;
                            if(rowCount > visibleRows)
                                scrollRow = rowCount - visibleRows;
                            else
                                scrollRow = 0;
                        }
                    }
                    notifyListener(1, getSelectedIndex());
                    break;
            }
    }

    /**
     * Cursor and label offsets from (iconX, 100) for the five grid positions: index 0 is the
     * centre, and 1 to 4 sit above, right of, left of and below it.
     */
    private final int cursorOffsets[][] = {
        {
            35, 35
        }, {
            35, 7
        }, {
            63, 35
        }, {
            7, 35
        }, {
            35, 63
        }
    };

}
