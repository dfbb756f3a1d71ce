/*
 * Loads an animation from binary resources and draws its frames piece by piece from one sprite
 * sheet. The constructor reads a .dat file holding a parts file name, a regions file name and the
 * frame table; the regions file in turn names the sheet image. A frame entry selects a row of
 * parts, each part gives a 2x2 matrix, an offset and a region index, and the region gives the
 * sheet rectangle, while the matrix is turned into a sprite transform. release drops every table
 * and the image.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteAnimation {
   private short[][] parts;
   private short[][] frames;
   private short[][] regions;
   private Image sheet;
   private String regionsFile;
   private String partsFile;
   private String sheetFile;
   private String sheetPath;

   private Image loadSheet() {
      try {
         // On failure the sheet stays null.
         return Image.createImage(this.sheetPath);
      } catch (IOException e) {
         System.out.println("动画图片出错 ： 路径为： " + this.sheetPath);
         e.printStackTrace();
         return null;
      }
   }

   public SpriteAnimation(String dir, String name) {
      // A root directory becomes empty so the joined paths do not start with two slashes.
      if (dir.equals("/")) {
         dir = "";
      }

      // The .dat fields must be read in this order: parts file name, regions file name, then the
      // frame table.
      DataReader reader = new DataReader(this, this.readBytes(dir + "/" + name + ".dat"));
      this.partsFile = reader.readString();
      this.regionsFile = reader.readString();
      this.frames = readTable(reader);
      // Without a parts file, parts stays null.
      if (this.partsFile != null) {
         this.parts = readTable(new DataReader(this, this.readBytes(dir + "/" + this.partsFile)));
      }

      if (this.regionsFile != null) {
         reader = new DataReader(this, this.readBytes(dir + "/" + this.regionsFile));
         this.sheetFile = reader.readString();
         this.regions = readTable(reader);
      }

      if (this.sheetFile != null) {
         this.sheetPath = dir + "/" + this.sheetFile;
         this.sheet = this.loadSheet();
      }

   }

   /**
    * Reads the whole resource into memory in 1024-byte chunks; on any error it prints the path and
    * returns null.
    */
   private byte[] readBytes(String path) {
      ByteArrayOutputStream output;
      byte[] result;
      try {
         InputStream input = this.getClass().getResourceAsStream(path);
         DataInputStream data = new DataInputStream(input);
         output = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         int read = data.read(buffer);

         // read returns -1 at end of stream, which ends the loop.
         while (read > 0) {
            output.write(buffer, 0, read);
            read = data.read(buffer);
         }
         data.close();

         result = output.toByteArray();
      } catch (Exception e) {
         System.out.println("path = " + path);
         e.printStackTrace();
         return null;
      }

      return result;
   }

   /**
    * Table layout: a row count, then for each row its length followed by that many ints, each
    * narrowed to short so only the low 16 bits are kept.
    */
   private static short[][] readTable(DataReader reader) {
      int rowCount = reader.readInt();
      short[][] table = new short[rowCount][];

      for (int row = 0; row < rowCount; ++row) {
         int length = reader.readInt();
         table[row] = new short[length];

         for (int column = 0; column < length; ++column) {
            table[row][column] = (short) reader.readInt();
         }
      }

      return table;
   }

   /**
    * Frame entries are triples whose third value picks the parts row; e.g. frame 2 reads index 8,
    * and an animation past the end falls back to parts row 0.
    */
   public final void drawFrame(Graphics g, int animation, int frame, int x, int y) {
      short partIndex = 0;
      if (animation < this.frames.length) {
         partIndex = this.frames[animation][frame * 3 + 2];
      }

      // each piece takes 7 values: a 2x2 matrix, x and y offsets, and a region index
      int pieceCount = this.parts[partIndex].length / 7;

      for (int piece = 0; piece < pieceCount; ++piece) {
         int offset = piece * 7;
         int drawX = x + this.parts[partIndex][offset + 4];
         int drawY = y + this.parts[partIndex][offset + 5];
         short m00 = this.parts[partIndex][offset + 0];
         short m01 = this.parts[partIndex][offset + 1];
         short m10 = this.parts[partIndex][offset + 2];
         short m11 = this.parts[partIndex][offset + 3];
         // A region row holds height, width, source x and source y, in that order.
         short srcX = this.regions[this.parts[partIndex][offset + 6]][2];
         short srcY = this.regions[this.parts[partIndex][offset + 6]][3];
         short width = this.regions[this.parts[partIndex][offset + 6]][1];
         short height = this.regions[this.parts[partIndex][offset + 6]][0];
         // The anchor is the corner of the piece that lands on drawX, drawY; e.g. with m00 = -1
         // the piece extends left of drawX, so it is anchored on the right. Any other matrix
         // matches no branch and the piece is not drawn.
         if (m00 == 1 && m01 == 0 && m10 == 0 && m11 == 1) {
            drawPiece(g, this.sheet, srcX, srcY, width, height, Sprite.TRANS_NONE, drawX, drawY, Graphics.TOP | Graphics.LEFT);
         } else if (m00 == -1 && m01 == 0 && m10 == 0 && m11 == 1) {
            drawPiece(g, this.sheet, srcX, srcY, width, height, Sprite.TRANS_MIRROR, drawX, drawY, Graphics.TOP | Graphics.RIGHT);
         } else if (m00 == 1 && m01 == 0 && m10 == 0 && m11 == -1) {
            drawPiece(g, this.sheet, srcX, srcY, width, height, Sprite.TRANS_MIRROR_ROT180, drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
         } else if (m00 == -1 && m01 == 0 && m10 == 0 && m11 == -1) {
            drawPiece(g, this.sheet, srcX, srcY, width, height, Sprite.TRANS_ROT180, drawX, drawY, Graphics.BOTTOM | Graphics.RIGHT);
         } else if (m00 == 0 && m01 == 1 && m10 == -1 && m11 == 0) {
            drawPiece(g, this.sheet, srcX, srcY, width, height, Sprite.TRANS_ROT90, drawX, drawY, Graphics.TOP | Graphics.RIGHT);
         } else if (m00 == 0 && m01 == 1 && m10 == 1 && m11 == 0) {
            drawPiece(g, this.sheet, srcX, srcY, width, height, Sprite.TRANS_MIRROR_ROT270, drawX, drawY, Graphics.TOP | Graphics.LEFT);
         } else if (m00 == 0 && m01 == -1 && m10 == -1 && m11 == 0) {
            drawPiece(g, this.sheet, srcX, srcY, width, height, Sprite.TRANS_MIRROR_ROT90, drawX, drawY, Graphics.BOTTOM | Graphics.RIGHT);
         } else if (m00 == 0 && m01 == -1 && m10 == 1 && m11 == 0) {
            drawPiece(g, this.sheet, srcX, srcY, width, height, Sprite.TRANS_ROT270, drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
         }
      }

   }

   /**
    * After this, drawFrame and getFrameCount throw until a new instance is made.
    */
   public final void release() {
      this.sheet = null;
      this.frames = null;
      this.regions = null;
      this.parts = null;
   }

   public final int getFrameCount(int animation) {
      // Each frame takes three values, so the count is the row length divided by 3; an animation
      // past the end gives -1.
      return animation >= this.frames.length ? -1 : this.frames[animation].length / 3;
   }

   public static void drawPiece(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
      // Anchor 0 means top-left in MIDP. This path draws the whole image shifted so the source
      // rectangle lands at x, y and clips to that rectangle, then resets the clip to the full
      // screen, so any clip set by the caller is lost.
      if (transform == Sprite.TRANS_NONE && (anchor == 0 || anchor == (Graphics.TOP | Graphics.LEFT))) {
         g.setClip(x, y, width, height);
         g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
         g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
      } else {
         g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
      }

   }
}
