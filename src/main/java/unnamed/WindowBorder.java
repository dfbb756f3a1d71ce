package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws a framed box from three shared images: one horizontal edge piece, one vertical edge piece
 * and one corner. They are flipped or rotated to fit each side and corner.
 */
public final class WindowBorder {

	// Border images are shared by all instances and loaded only once
	private static Image horizontalBorderImage;
	private static Image verticalBorderImage;
	private static Image cornerImage;

	// Sizes of the border pieces, shared like the images and set when they are loaded
	private static int horizontalBorderWidth;
	private static int horizontalBorderHeight;

	private static int verticalBorderWidth;
	private static int verticalBorderHeight;

	private static int cornerWidth;
	private static int cornerHeight;

	public WindowBorder() {
		
		// Each image is loaded only while its static field is still null, so later instances reuse
		// the same images.
		if (horizontalBorderImage == null) {
			horizontalBorderImage = ImageLoader.loadImage("/menu/horizontalborder.png");
			horizontalBorderWidth = horizontalBorderImage.getWidth();
			horizontalBorderHeight = horizontalBorderImage.getHeight();
		}

		if (verticalBorderImage == null) {
			verticalBorderImage = ImageLoader.loadImage("/menu/verticalborder.png");
			verticalBorderWidth = verticalBorderImage.getWidth();
			verticalBorderHeight = verticalBorderImage.getHeight();
		}

		if (cornerImage == null) {
			cornerImage = ImageLoader.loadImage("/menu/bordercorner.png");
			cornerWidth = cornerImage.getWidth();
			cornerHeight = cornerImage.getHeight();
		}
	}

	/**
	 * Draw a message board,
	 * <p>
	 * Results are unpredictable when width and height are not positive
	 * 
	 * @param g
	 *            Graphics
	 * @param xStart
	 *            The x coordinate of the region to draw.
	 * @param yStart
	 *            The y coordinate of the region to draw.
	 * @param width
	 *            The region width
	 * @param height
	 *            The region heigth
	 * @param color
	 *            The fill color as 0xRRGGBB, or 0 for the default fill color
	 */
	public final void drawBox(final Graphics g, int xStart, int yStart, int width, int height, int color) {
		// draw fill color
		if (color == 0)
			g.setColor(0x474435);
		else
			g.setColor(color);
		// The fill is inset by 2 pixels on each side so the border pieces drawn afterwards cover
		// its edge.
		g.fillRect(xStart + 2, yStart + 2, width - 4, height - 4);

		// Number of border pieces to draw along a side
		int pieceCount;
		// draw up border
		{
			final int leftX = xStart + 2;

			// The clip keeps the top and bottom pieces out of the corner areas, 2 pixels in from
			// each side. The last piece usually runs past the end and is cut off here.
			g.setClip(leftX, yStart, width - 4, height);
			// Number of border to fill up
			pieceCount = (width + horizontalBorderWidth - 1) / horizontalBorderWidth;
		}
		// Pieces are drawn from the far end back to the start. The bottom edge uses the same piece
		// rotated 180 degrees and anchored by its bottom.
		for (int i = pieceCount; i >= 0; i--) {
			// up to top
			g.drawImage(horizontalBorderImage, xStart + 2 + i * horizontalBorderWidth, yStart, Graphics.LEFT | Graphics.TOP);
			// up to bottom
			g.drawRegion(horizontalBorderImage, 0, 0, horizontalBorderWidth, horizontalBorderHeight, Sprite.TRANS_ROT180, xStart + 2 + i
					* horizontalBorderWidth, yStart + height, Graphics.LEFT | Graphics.BOTTOM);
		}

		// draw left and right border
		{// Y coordinate for left and right border
			final int topY = yStart + 2;
			// Same clip as above, but vertical: 2 pixels at the top and bottom are left for the
			// corners.
			g.setClip(xStart, topY, width, height - 4);
			// Number of border to fill verticaly
			pieceCount = (height + verticalBorderHeight - 1) / verticalBorderHeight;

			// Rotate all border pieces to the right
			for (int i = pieceCount; i >= 0; i--) {
				// Left pieces start 1 pixel below yStart. Right pieces are rotated 180 degrees and
				// anchored by their right edge at width - 2.
				g.drawImage(verticalBorderImage, xStart + 2, yStart + 1 + i * verticalBorderHeight, Graphics.LEFT | Graphics.TOP);
				g.drawRegion(verticalBorderImage, 0, 0, verticalBorderWidth, verticalBorderHeight, Sprite.TRANS_ROT180, xStart + width - 2,
						1 + yStart + i * verticalBorderHeight, Graphics.RIGHT | Graphics.TOP);
			}
		}

		// draw each corner
		// top-left
		g.drawImage(cornerImage, xStart, yStart, Graphics.LEFT | Graphics.TOP);
		// top-right
		g.drawRegion(cornerImage, 0, 0, cornerWidth, cornerHeight, Sprite.TRANS_MIRROR, xStart + width, yStart, Graphics.RIGHT
				| Graphics.TOP);
		// bottom-left
		g.drawRegion(cornerImage, 0, 0, cornerWidth, cornerHeight, Sprite.TRANS_MIRROR_ROT180, xStart, yStart + height, Graphics.LEFT | Graphics.BOTTOM);
		// bottom-right
		g.drawRegion(cornerImage, 0, 0, cornerWidth, cornerHeight, Sprite.TRANS_ROT180, xStart + width, yStart + height, Graphics.RIGHT
				| Graphics.BOTTOM);

		// restore full-screen clip
		g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);

	}
}
