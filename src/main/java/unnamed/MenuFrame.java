package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuFrame {
   private static Image horizontalEdge = null;
   private static Image verticalEdge = null;
   private static Image cornerImage = null;

   /**
    * Edge and corner images load once on first call and are shared by all frames; x, y and width
    * are not used.
    */
   public static void drawFrame(int x, int y, int width, int height, Graphics g) {
      if (cornerImage == null) {
         cornerImage = ImageLoader.loadImage("/menu/BC.png");
         horizontalEdge = ImageLoader.loadImage("/menu/BH.png");
         verticalEdge = ImageLoader.loadImage("/menu/BV.png");
      }

      // the frame is always drawn 240 pixels wide
      g.setClip(2, 0, 236, height);

      // Loops run one tile past the ceiling count so the clip, not the tile count, trims the last
      // tile.
      for (int column = (240 + horizontalEdge.getWidth() - 1) / horizontalEdge.getWidth(); column >= 0; --column) {
         g.drawImage(horizontalEdge, 2 + column * horizontalEdge.getWidth(), 0, 20);
         // Transform 3 rotates 180 degrees, giving the bottom edge; anchor 36 puts its bottom at
         // height.
         g.drawRegion(horizontalEdge, 0, 0, horizontalEdge.getWidth(), horizontalEdge.getHeight(), 3, 2 + column * horizontalEdge.getWidth(), height + 0, 36);
      }

      g.setClip(0, 2, 240, height - 4);

      for (int row = (height + verticalEdge.getHeight() - 1) / verticalEdge.getHeight(); row >= 0; --row) {
         g.drawImage(verticalEdge, 0, 1 + row * verticalEdge.getHeight(), 20);
         g.drawRegion(verticalEdge, 0, 0, verticalEdge.getWidth(), verticalEdge.getHeight(), 3, 240, 1 + row * verticalEdge.getHeight(), 24);
      }

      g.drawImage(cornerImage, 0, 0, 20);
      // Transforms 2, 1 and 3 mirror, flip and rotate the top-left corner into the other three
      // corners.
      g.drawRegion(cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 2, 240, 0, 24);
      g.drawRegion(cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 1, 0, height + 0, 36);
      g.drawRegion(cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 3, 240, height + 0, 40);
      g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
   }
}
