/*
 * Loads a tile map from bytes, taken from a PackFile or a classpath resource, and draws the part
 * under a 240 by 320 view. Layer mode 0 holds per-cell upper and lower tile ids with a flags byte
 * per cell. Layer mode 1 holds two lists of freely placed images, one drawn by draw and one by
 * drawSprites. In mode 0, draw paints through a wrap-around cache image and repaints only the
 * tiles that scrolled in, while setTile marks the cache dirty so the next draw repaints it whole.
 * Each draw shows the area at the origin last set by setViewOrigin and reads the screen-shake
 * state from GameState.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    /**
     * 0 selects a grid of per-cell tiles drawn through the cache, and 1 selects lists of freely
     * placed images.
     */
    private byte layerMode;
    public short tileWidth;
    public short tileHeight;
    public short cols;
    private short rows;
    public short pixelWidth;
    public short pixelHeight;
    /**
     * Background colour passed to setColor, painted under the view and into every cleared cache
     * slot.
     */
    private int backColor;
    public Image[] tileImages;
    /**
     * Indexed [col][row]. The low nibble picks the tileImages entry for the upper tile, and the
     * value shifted right by 4 picks the entry for the lower tile.
     */
    private short[][] tileSetIndex;
    private short[][] upperTiles;
    private short[][] lowerTiles;
    /**
     * Bits 0-2 are the upper tile's frame value and bit 3 marks the cell blocked. Bits 4-6 are the
     * lower tile's frame value, and bit 7 makes drawSprites draw the lower tile.
     */
    private byte[][] tileFlags;
    /**
     * Mode 1 images drawn by draw, each placed at the map-pixel position held in animX and animY.
     */
    private byte[] animTile;
    private short[] animX;
    private short[] animY;
    /**
     * Mode 1 images drawn by drawSprites, placed at spriteX and spriteY.
     */
    private byte[] spriteTile;
    private short[] spriteX;
    private short[] spriteY;
    /**
     * Cell numbers, row * cols + col, paired by index with labels.
     */
    private int[] labelIds;
    private String[] labels;
    private short viewWidth;
    private short viewHeight;
    private short viewX;
    private short viewY;
    /**
     * When set, the next draw clears and repaints the whole cache instead of only the newly
     * scrolled tiles.
     */
    public boolean dirty = true;
    /**
     * Static, so the cache image is created once, sized by the first mode 0 map whose initCache
     * runs, and is shared by later maps.
     */
    public static boolean bufferPending = true;
    private boolean ready = true;
    public static Image cacheImage;
    private Graphics cacheGraphics;
    /**
     * cachedCol0..cachedCol1 and cachedRow0..cachedRow1 are the inclusive tile ranges the cache
     * holds. Tile (c, r) sits in slot (c % cacheCols, r % cacheRows).
     */
    private int cachedCol0;
    private int cachedRow0;
    private int cacheCols;
    private int cacheRows;
    private int cacheWidth;
    private int cacheHeight;
    private int cachedCol1;
    private int cachedRow1;
    private static Random rng = new Random();
    /**
     * Random offset of -1, 0 or 1 that draw picks on each frame of a shake and that every draw
     * position here adds.
     */
    public static int shakeX;
    public static int shakeY;

    /**
     * The view is fixed at 240 by 320. A failure while reading is printed rather than thrown, so
     * construction always goes on to initCache.
     */
    public TileMap(PackFile loader, String path, int x, int y, boolean flag) {
        this.viewWidth = 240;
        this.viewHeight = 320;
        this.ready = true;

        try {
            this.readMap(loader, path);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        this.initCache();
    }

    /**
     * Format, read big-endian by DataInputStream: the mode byte, a tile-set count byte and that
     * many UTF names; tile width and height, then cols and rows, as shorts; the background int.
     * Then comes the mode's body, then a label count byte and that many int and UTF pairs.
     */
    private void readMap(PackFile loader, String path) throws IOException {
        byte[] data;
        if (loader != null) {
            data = loader.getResourceBytes(path);
        } else {
            data = ImageLoader.readAllBytes(this.getClass().getResourceAsStream(path));
        }

        ByteArrayInputStream input = new ByteArrayInputStream(data);
        DataInputStream dataIn = new DataInputStream(input);

        try {
            this.layerMode = dataIn.readByte();
            // Counts are read as signed bytes, so each list holds at most 127 entries.
            int tileSetCount = dataIn.readByte();

            this.tileImages = new Image[tileSetCount];
            for (int i = 0; i < tileSetCount; i++) {
                String name = dataIn.readUTF();
                // The first tile set's name is kept, so endBattle can reload it after a battle.
                if (i == 0) {
                    GameState.firstTileSetName = name;
                }
                // Each name goes through loadImage, which uses the pack when one is given.
                this.tileImages[i] = loadImage(loader, name);
            }

            this.tileWidth = dataIn.readShort();
            this.tileHeight = dataIn.readShort();
            this.cols = dataIn.readShort();
            this.rows = dataIn.readShort();
            this.backColor = dataIn.readInt();

            if (this.layerMode == 0) {
                // Cells are stored column by column, 7 bytes each: tile-set index, upper id and
                // lower id as shorts, then the flags byte.
                this.tileSetIndex = new short[this.cols][this.rows];
                this.upperTiles = new short[this.cols][this.rows];
                this.lowerTiles = new short[this.cols][this.rows];
                this.tileFlags = new byte[this.cols][this.rows];

                for (int c = 0; c < this.cols; c++) {
                    for (int r = 0; r < this.rows; r++) {
                        this.tileSetIndex[c][r] = dataIn.readShort();
                        this.upperTiles[c][r] = dataIn.readShort();
                        this.lowerTiles[c][r] = dataIn.readShort();
                        this.tileFlags[c][r] = dataIn.readByte();
                    }
                }
            } else if (this.layerMode == 1) {
                // Mode 1 keeps only the flags grid, one byte per cell in the same column order,
                // which isPassable reads.
                this.tileFlags = new byte[this.cols][this.rows];

                for (int c = 0; c < this.cols; c++) {
                    for (int r = 0; r < this.rows; r++) {
                        this.tileFlags[c][r] = dataIn.readByte();
                    }
                }

                // Each entry byte holds the tile-set index in its high nibble and the value passed
                // to ImageLoader in its low nibble. Positions are in map pixels.
                int animCount = dataIn.readByte();
                this.animTile = new byte[animCount];
                this.animX = new short[animCount];
                this.animY = new short[animCount];

                for (int i = 0; i < animCount; i++) {
                    this.animTile[i] = dataIn.readByte();
                    this.animX[i] = dataIn.readShort();
                    this.animY[i] = dataIn.readShort();
                }

                // Sprite entries share the anim entries' byte layout.
                int spriteCount = dataIn.readByte();
                this.spriteTile = new byte[spriteCount];
                this.spriteX = new short[spriteCount];
                this.spriteY = new short[spriteCount];

                for (int i = 0; i < spriteCount; i++) {
                    this.spriteTile[i] = dataIn.readByte();
                    this.spriteX[i] = dataIn.readShort();
                    this.spriteY[i] = dataIn.readShort();
                }
            }

            // Labels follow in both modes.
            int labelCount = dataIn.readByte();
            this.labelIds = new int[labelCount];
            this.labels = new String[labelCount];

            for (int i = 0; i < labelCount; i++) {
                this.labelIds[i] = dataIn.readInt();
                this.labels[i] = dataIn.readUTF();
            }

            // Cast to short, so a size over 32767 px wraps. For example, 16 px tiles across 100
            // columns give 1600.
            this.pixelWidth = (short) (this.tileWidth * this.cols);
            this.pixelHeight = (short) (this.tileHeight * this.rows);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                input.close();
                dataIn.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The cache covers the view plus one extra tile on each axis, plus one more when the view is
     * not a whole number of tiles, so a partly scrolled view always fits. For 16 by 24 tiles, 240
     * / 16 = 15 gives 16 columns, and 320 / 24 = 13 rem 8 gives 15 rows, a 256 by 360 image.
     */
    public final void initCache() {
        if (this.ready && this.layerMode == 0) {
            System.gc();

            this.cacheCols = this.viewWidth / this.tileWidth + 1;
            this.cacheRows = this.viewHeight / this.tileHeight + 1;

            if (this.viewWidth % this.tileWidth != 0) {
                this.cacheCols++;
            }

            if (this.viewHeight % this.tileHeight != 0) {
                this.cacheRows++;
            }

            this.cacheWidth = this.cacheCols * this.tileWidth;
            this.cacheHeight = this.cacheRows * this.tileHeight;

            // Only the first call allocates. Later maps reuse the shared image and just take a
            // Graphics on it.
            if (bufferPending) {
                bufferPending = false;
                this.cacheImage = Image.createImage(this.cacheWidth, this.cacheHeight);
            }

            this.cacheGraphics = this.cacheImage.getGraphics();
            // Forces the first draw to fill the whole cache.
            this.dirty = true;
        }
    }

    public final void setViewOrigin(int x, int y) {
        this.viewX = (short) x;
        this.viewY = (short) y;
    }

    /**
     * Returns the first label whose id equals cell. It returns null when cell is outside
     * 0..cols*rows-1 or has no label.
     */
    public final String labelAt(int cell) {
        if (cell >= 0 && cell < this.cols * this.rows) {
            for (int i = 0; i < this.labelIds.length; i++) {
                if (this.labelIds[i] == cell) {
                    return this.labels[i];
                }
            }
            return null;
        }
        return null;
    }

    /**
     * The output is always clipped to the view. In mode 1 it draws the anim images and returns. In
     * mode 0 it updates the cache for the current view and blits it, or draws tiles directly when
     * there is no cache.
     */
    public final void draw(Graphics g, int x, int y) {
        g.setClip(0, 0, this.viewWidth, this.viewHeight);

        // While the counter is under the duration and shaking is on, each frame picks offsets of
        // -1, 0 or 1 (nextInt % 2 keeps the sign) and counts up. Otherwise the offsets return to 0
        // and the counter and duration are cleared, which ends the shake.
        if (GameState.shakeCounter < GameState.shakeDuration && GameState.shakeActive) {
            shakeX = rng.nextInt() % 2;
            shakeY = rng.nextInt() % 2;
            GameState.shakeCounter++;
        } else {
            shakeX = 0;
            shakeY = 0;
            GameState.shakeCounter = 0;
            GameState.shakeDuration = 0;
        }

        if (this.layerMode == 1) {
            for (int i = 0; i < this.animTile.length; i++) {
                ImageLoader.drawRotatedImage(
                        g,
                        this.tileImages[this.animTile[i] >>> 4],
                        (this.animX[i] - this.viewX) + shakeX,
                        (this.animY[i] - this.viewY) + shakeY,
                        this.animTile[i] & 0xF
                );
            }
            return;
        } else {
            if (this.ready && this.cacheImage != null) {
                // Tile range the cache must hold now. For example, viewX 40 with 16 px tiles and
                // 16 cache columns gives columns 2..17.
                int colStart = this.viewX / this.tileWidth;
                int colEnd = colStart + this.cacheCols - 1;
                int rowStart = this.viewY / this.tileHeight;
                int rowEnd = rowStart + this.cacheRows - 1;

                if (this.dirty) {
                    this.dirty = false;
                    this.cacheGraphics.setColor(this.backColor);
                    this.cacheGraphics.fillRect(0, 0, this.cacheWidth, this.cacheHeight);
                    this.redrawRegion(colStart, rowStart, colEnd, rowEnd);
                    this.cachedCol0 = colStart;
                    this.cachedCol1 = colEnd;
                    this.cachedRow0 = rowStart;
                    this.cachedRow1 = rowEnd;
                }

                // After a horizontal scroll, only the columns that entered are painted, over the
                // slots of those that left, using the old row range. Moving left paints
                // colStart..cachedCol0-1, and moving right paints cachedCol1+1..colEnd. Each range
                // is clamped to the new one, so a jump wider than the cache paints each slot once.
                // For example, with columns 2..17 cached and a new start of 4, columns 18 and 19
                // go to slots 2 and 3.
                if (this.cachedCol0 != colStart) {
                    int fromCol;
                    int toCol;

                    if (colStart < this.cachedCol0) {
                        fromCol = colStart;
                        toCol = this.cachedCol0 - 1;
                        if (toCol > colEnd) {
                            toCol = colEnd;
                        }
                    } else {
                        fromCol = this.cachedCol1 + 1;
                        toCol = colEnd;
                        if (fromCol < colStart) {
                            fromCol = colStart;
                        }
                    }

                    this.redrawRegion(fromCol, this.cachedRow0, toCol, this.cachedRow1);
                    this.cachedCol0 = colStart;
                    this.cachedCol1 = colEnd;
                }

                // Rows are updated after columns, across the new column range, so when both axes
                // scroll the new corner tiles are painted here.
                if (this.cachedRow0 != rowStart) {
                    int fromRow;
                    int toRow;

                    if (rowStart < this.cachedRow0) {
                        fromRow = rowStart;
                        toRow = this.cachedRow0 - 1;
                        if (toRow > rowEnd) {
                            toRow = rowEnd;
                        }
                    } else {
                        fromRow = this.cachedRow1 + 1;
                        toRow = rowEnd;
                        if (fromRow < rowStart) {
                            fromRow = rowStart;
                        }
                    }

                    this.redrawRegion(this.cachedCol0, fromRow, this.cachedCol1, toRow);
                    this.cachedRow0 = rowStart;
                    this.cachedRow1 = rowEnd;
                }

                // Because tile c sits at slot c % cacheCols, view pixel viewX sits at viewX %
                // cacheWidth. For example, cacheWidth 256 and viewX 300 give offsetX 44 and
                // offsetEndX 540 % 256 = 28. An end below the start means the view wraps past the
                // cache's right edge.
                int offsetX = this.viewX % this.cacheWidth;
                int offsetEndX = (this.viewX + this.viewWidth) % this.cacheWidth;
                int offsetY = this.viewY % this.cacheHeight;
                int offsetEndY = (this.viewY + this.viewHeight) % this.cacheHeight;

                g.setColor(this.backColor);
                g.fillRect(0, 0, this.viewWidth, this.viewHeight);

                // No wrap on either axis takes one blit. A wrap on one axis takes two clipped
                // blits, and a wrap on both takes four, one per quadrant of the view.
                if (offsetEndX > offsetX) {
                    if (offsetEndY > offsetY) {
                        g.drawImage(this.cacheImage, -offsetX + shakeX, -offsetY + shakeY, 0);
                    } else {
                        // For a vertical wrap, the strip from offsetY to the cache bottom goes at
                        // the top, then the cache top fills the remaining offsetEndY rows below
                        // it.
                        g.setClip(shakeX, shakeY, this.viewWidth, this.cacheHeight - offsetY);
                        g.drawImage(this.cacheImage, -offsetX + shakeX, -offsetY + shakeY, 0);
                        g.setClip(shakeX, this.cacheHeight - offsetY + shakeY, this.viewWidth, offsetEndY);
                        g.drawImage(this.cacheImage, -offsetX + shakeX, this.cacheHeight - offsetY + shakeY, 0);
                    }
                } else if (offsetEndY > offsetY) {
                    // A horizontal wrap works like the vertical one, split at cacheWidth -
                    // offsetX.
                    g.setClip(shakeX, shakeY, this.cacheWidth - offsetX, this.viewHeight);
                    g.drawImage(this.cacheImage, -offsetX + shakeX, -offsetY + shakeY, 0);
                    g.setClip(this.cacheWidth - offsetX + shakeX, shakeY, offsetEndX, this.viewHeight);
                    g.drawImage(this.cacheImage, this.cacheWidth - offsetX + shakeX, -offsetY + shakeY, 0);
                } else {
                    g.setClip(shakeX, shakeY, this.cacheWidth - offsetX, this.cacheHeight - offsetY);
                    g.drawImage(this.cacheImage, -offsetX + shakeX, -offsetY + shakeY, 0);
                    g.setClip(this.cacheWidth - offsetX + shakeX, shakeY, offsetEndX, this.cacheHeight - offsetY);
                    g.drawImage(this.cacheImage, this.cacheWidth - offsetX + shakeX, -offsetY + shakeY, 0);
                    g.setClip(shakeX, this.cacheHeight - offsetY + shakeY, this.cacheWidth - offsetX, offsetEndY);
                    g.drawImage(this.cacheImage, -offsetX + shakeX, this.cacheHeight - offsetY + shakeY, 0);
                    g.setClip(this.cacheWidth - offsetX + shakeX, this.cacheHeight - offsetY + shakeY, offsetEndX, offsetEndY);
                    g.drawImage(this.cacheImage, this.cacheWidth - offsetX + shakeX, this.cacheHeight - offsetY + shakeY, 0);
                }
            } else {
                // Without a cache, the view is cleared and the layers are drawn straight from the
                // arrays, leaving out lower tiles that have bit 7 set.
                g.setColor(this.backColor);
                g.fillRect(0, 0, this.viewWidth, this.viewHeight);
                this.drawLayer(g, 0, 0, false);
            }
        }

        // Restores a full-screen clip for later drawing. The mode 1 path returns before this
        // point.
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
    }

    /**
     * Second pass: mode 1 draws the sprite images, and mode 0 draws only lower tiles with bit 7
     * set, straight to g.
     */
    public final void drawSprites(Graphics g, int x, int y) {
        if (this.layerMode == 1) {
            for (int i = 0; i < this.spriteTile.length; i++) {
                ImageLoader.drawRotatedImage(
                        g,
                        this.tileImages[this.spriteTile[i] >>> 4],
                        (this.spriteX[i] - this.viewX) + shakeX,
                        (this.spriteY[i] - this.viewY) + shakeY,
                        this.spriteTile[i] & 0xF
                );
            }
        } else {
            this.drawLayer(g, 0, 0, true);
        }
    }

    /**
     * Tile ids are stored plus one, so 0 means empty, and & 0xFFFF reads the short as unsigned.
     * Upper tiles pick their image from the low nibble of tileSetIndex, lower tiles from
     * tileSetIndex >>> 4.
     */
    private void drawLayer(Graphics g, int offsetX, int offsetY, boolean upper) {
        // Starts are clamped at 0 and ends at the map size, and the +1 takes in the partly visible
        // last tile. For example, viewX 40, width 240 and 16 px tiles give columns from 2 up to
        // 280 / 16 + 1 = 18, exclusive.
        short startCol = (short) (this.viewX / this.tileWidth);
        short startRow = (short) (this.viewY / this.tileHeight);

        if (startCol < 0) {
            startCol = 0;
        }
        if (startRow < 0) {
            startRow = 0;
        }

        int endCol = Math.min(this.cols, (short) ((short) (this.viewX + this.viewWidth) / this.tileWidth) + 1);
        int endRow = Math.min(this.rows, (short) ((short) (this.viewY + this.viewHeight) / this.tileHeight) + 1);

        for (int col = startCol; col < endCol; col++) {
            for (int row = startRow; row < endRow; row++) {
                if (col >= 0 && row >= 0 && col < this.cols && row < this.rows) {
                    int drawX = col * this.tileWidth - this.viewX + shakeX + offsetX;
                    int drawY = row * this.tileHeight - this.viewY + shakeY + offsetY;

                    // The flagged pass draws only lower tiles with bit 7 set. The plain pass draws
                    // the upper tile and then any lower tile without bit 7, so each lower tile is
                    // drawn in exactly one of the two passes.
                    if (upper) {
                        int lowerId = (this.lowerTiles[col][row] & 0xFFFF) - 1;
                        if (lowerId >= 0 && hasFlag(this.tileFlags[col][row], (byte) 1)) {
                            ImageLoader.drawImageTile(
                                    g,
                                    this.tileImages[this.tileSetIndex[col][row] >>> 4],
                                    lowerId,
                                    this.tileWidth,
                                    this.tileHeight,
                                    frameOf(this.tileFlags[col][row], (byte) 1),
                                    drawX,
                                    drawY
                            );
                        }
                    } else {
                        int upperId = (this.upperTiles[col][row] & 0xFFFF) - 1;
                        if (upperId >= 0) {
                            ImageLoader.drawImageTile(
                                    g,
                                    this.tileImages[this.tileSetIndex[col][row] & 0xF],
                                    upperId,
                                    this.tileWidth,
                                    this.tileHeight,
                                    frameOf(this.tileFlags[col][row], (byte) 0),
                                    drawX,
                                    drawY
                            );
                        }

                        int lowerId = (this.lowerTiles[col][row] & 0xFFFF) - 1;
                        if (lowerId >= 0 && !hasFlag(this.tileFlags[col][row], (byte) 1)) {
                            ImageLoader.drawImageTile(
                                    g,
                                    this.tileImages[this.tileSetIndex[col][row] >>> 4],
                                    lowerId,
                                    this.tileWidth,
                                    this.tileHeight,
                                    frameOf(this.tileFlags[col][row], (byte) 1),
                                    drawX,
                                    drawY
                            );
                        }
                    }
                }
            }
        }
    }

    /**
     * Paints an inclusive tile range into the cache at wrapped slots, clipping to each slot and
     * clearing it to backColor first, so cells outside the map stay background. Unlike drawLayer,
     * it draws every lower tile whatever bit 7 says. For example, column 19 with 16 cache columns
     * and 16 px tiles lands at x = 48.
     */
    private void redrawRegion(int fromCol, int fromRow, int toCol, int toRow) {
        this.cacheGraphics.setColor(this.backColor);

        for (int col = fromCol; col <= toCol; col++) {
            int drawX = col % this.cacheCols * this.tileWidth;

            for (int row = fromRow; row <= toRow; row++) {
                int drawY = row % this.cacheRows * this.tileHeight;
                this.cacheGraphics.setClip(drawX, drawY, this.tileWidth, this.tileHeight);
                this.cacheGraphics.fillRect(drawX, drawY, this.tileWidth, this.tileHeight);

                if (col >= 0 && col < this.cols && row >= 0 && row < this.rows) {
                    int upperId = (this.upperTiles[col][row] & 0xFFFF) - 1;
                    if (upperId >= 0) {
                        ImageLoader.drawImageTile(
                                this.cacheGraphics,
                                this.tileImages[this.tileSetIndex[col][row] & 0xF],
                                upperId,
                                this.tileWidth,
                                this.tileHeight,
                                frameOf(this.tileFlags[col][row], (byte) 0),
                                drawX,
                                drawY
                        );
                    }

                    int lowerId = (this.lowerTiles[col][row] & 0xFFFF) - 1;
                    if (lowerId >= 0) {
                        ImageLoader.drawImageTile(
                                this.cacheGraphics,
                                this.tileImages[this.tileSetIndex[col][row] >>> 4],
                                lowerId,
                                this.tileWidth,
                                this.tileHeight,
                                frameOf(this.tileFlags[col][row], (byte) 1),
                                drawX,
                                drawY
                        );
                    }
                }
            }
        }
    }

    /**
     * Layer 0 tests bit 3, the blocked bit, and any other layer tests bit 7. The byte is
     * sign-extended before the shift, but & 1 keeps one bit, so a negative byte such as 0x88 reads
     * both bits as set.
     */
    private static boolean hasFlag(byte flags, byte layer) {
        if (layer == 0) {
            return (flags >>> 3 & 1) == 1;
        } else {
            return (flags >>> 7 & 1) == 1;
        }
    }

    /**
     * Layer 0 reads bits 0-2 and any other layer reads bits 4-6, and the result goes to
     * ImageLoader.drawImageTile. For example, flags 0x35 give 5 and 3.
     */
    private static int frameOf(byte flags, byte layer) {
        if (layer == 0) {
            return flags & 7;
        } else {
            return flags >> 4 & 7;
        }
    }

    /**
     * With clear set, it ands with -9 (every bit but 3) to unblock the cell; otherwise it ors in 8
     * to block it. dirty is left alone, since bit 3 changes nothing drawn.
     */
    public final void setTileFlag(int col, int row, boolean clear) {
        if (clear) {
            this.tileFlags[col][row] = (byte) (this.tileFlags[col][row] & -9);
        } else {
            this.tileFlags[col][row] = (byte) (this.tileFlags[col][row] | 8);
        }
    }

    /**
     * tile is the stored id, so a real tile is its index plus one and 0 empties the cell. Layer 0
     * keeps flag bits 3-7 (& 248) and puts flags in bits 0-2. Layer 1 keeps bits 0-3 and 7 (& 143)
     * and puts flags in bits 4-6. flags wider than 3 bits spill into the kept bits, so 9 on layer
     * 0 also sets bit 3. Any other layer changes nothing but still marks the cache dirty.
     */
    public final void setTile(int layer, int col, int row, int tile, int flags) {
        if (layer == 0) {
            this.upperTiles[col][row] = (short) tile;
            this.tileFlags[col][row] = (byte) (this.tileFlags[col][row] & 248 | flags);
        } else if (layer == 1) {
            this.lowerTiles[col][row] = (short) tile;
            this.tileFlags[col][row] = (byte) (this.tileFlags[col][row] & 143 | flags << 4);
        }

        this.dirty = true;
    }

    /**
     * True when the cell is inside the map, bit 3 is clear and, in mode 0, an upper tile is
     * present. col and row must not be negative, since only the upper bounds are checked. In mode
     * 1 the || stops before upperTiles, which only mode 0 allocates.
     */
    public final boolean isPassable(int col, int row) {
        return col < this.cols
                && row < this.rows
                && !hasFlag(this.tileFlags[col][row], (byte) 0)
                && (this.layerMode != 0 || this.upperTiles[col][row] != 0);
    }

    /**
     * Splits cell = row * cols + col. For example, with 20 columns, cell 45 is column 5, row 2.
     */
    public final boolean isPassableAt(int cell) {
        return this.isPassable(cell % this.cols, cell / this.cols);
    }

    /**
     * Tries the loader first and falls back to ImageLoader.loadImage when there is no loader or it
     * returns null.
     */
    public static Image loadImage(PackFile loader, String path) {
        Image image = null;

        if (loader != null) {
            image = loader.getImage(path);
        }

        if (image == null) {
            image = ImageLoader.loadImage(path);
        }

        return image;
    }
}
