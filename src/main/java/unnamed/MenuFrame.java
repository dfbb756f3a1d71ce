/*
 * Draws a 240-pixel-wide menu frame at the screen origin by tiling one edge image along the top
 * and bottom and another down the left and right sides, then placing a corner image, flipped or
 * rotated, in each of the four corners. The three images are loaded on the first call and kept in
 * static fields for every later call. Each tiling pass gets its own clip so tiles stop short of
 * the corners, and the clip is reset to the full screen at the end.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MenuFrame {
   private static Image horizontalEdge = null;
   private static Image verticalEdge = null;
   private static Image cornerImage = null;

   public static void drawFrame(int x, int y, int width, int height, Graphics g) {
      // Only cornerImage is tested, so all three images are loaded together on the first call.
      if (cornerImage == null) {
         cornerImage = ImageLoader.loadImage("/menu/BC.png");
         horizontalEdge = ImageLoader.loadImage("/menu/BH.png");
         verticalEdge = ImageLoader.loadImage("/menu/BV.png");
      }

      // the frame is always drawn 240 pixels wide
      g.setClip(2, 0, 236, height);

      // The count rounds 240 up to whole tiles and the loop also draws column 0, so the clip trims
      // the overflow; e.g. a 16-pixel tile gives (240+15)/16 = 15, drawing columns 15 down to 0.
      for (int column = (240 + horizontalEdge.getWidth() - 1) / horizontalEdge.getWidth(); column >= 0; --column) {
         g.drawImage(horizontalEdge, 2 + column * horizontalEdge.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
         // Rotated 180 degrees, the edge gives the bottom edge, drawn with its bottom at height.
         g.drawRegion(horizontalEdge, 0, 0, horizontalEdge.getWidth(), horizontalEdge.getHeight(), Sprite.TRANS_ROT180, 2 + column * horizontalEdge.getWidth(), height, Graphics.BOTTOM | Graphics.LEFT);
      }

      // The side pass is clipped 2 pixels short at top and bottom, leaving those rows to the
      // corner images.
      g.setClip(0, 2, 240, height - 4);

      for (int row = (height + verticalEdge.getHeight() - 1) / verticalEdge.getHeight(); row >= 0; --row) {
         g.drawImage(verticalEdge, 0, 1 + row * verticalEdge.getHeight(), Graphics.TOP | Graphics.LEFT);
         // The right side is the left edge rotated 180 degrees, anchored by its right edge at x =
         // 240.
         g.drawRegion(verticalEdge, 0, 0, verticalEdge.getWidth(), verticalEdge.getHeight(), Sprite.TRANS_ROT180, 240, 1 + row * verticalEdge.getHeight(), Graphics.TOP | Graphics.RIGHT);
      }

      // Corners are drawn last so they cover the ends of the edge tiles.
      g.drawImage(cornerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      // Mirrored, flipped and rotated, the top-left corner gives the other three corners.
      g.drawRegion(cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), Sprite.TRANS_MIRROR, 240, 0, Graphics.TOP | Graphics.RIGHT);
      g.drawRegion(cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), Sprite.TRANS_MIRROR_ROT180, 0, height, Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), Sprite.TRANS_ROT180, 240, height, Graphics.BOTTOM | Graphics.RIGHT);
      // Later drawing depends on this full-screen clip being restored.
      g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
   }
}
