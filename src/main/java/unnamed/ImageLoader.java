package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageLoader {

	static {
		new Random(System.currentTimeMillis());
	}

	/** Drawing anchor */
	public static int anchor = Graphics.TOP | Graphics.LEFT;

	/**
	 * Shared by every call to drawScrollingText, so all scrolling texts drawn with it move by one
	 * common offset.
	 */
	public static int scrollOffset = 0;

	/**
	 * Get the image by calling the Image.createImage(String).
	 * 
	 * @param filename
	 *            Name of the file in java file format.
	 * @return Return the <code>Image</code> or null if file not exist or not
	 *         correct.
	 */
	public static Image loadImage(String filename) {
		// Returns null instead of throwing when the resource is missing or cannot be decoded, so
		// callers must handle null.
		Image temp = null;
		try {
			temp = Image.createImage(filename);
		} catch (Exception e) {
			System.out.println("Tool.createImage: " + filename);
		}
		return temp;
	}

	/**
	 * Split a string in several.
	 * @param source
	 * @param screenWidth
	 * @return Return a array of strings.
	 */
	public static String[] splitText(final String source, final int screenWidth) {

		int lineWidth = 0;
		int startIndex = 0, endIndex = 0;
		Vector subStrVec = new Vector(90);

		// scan string and divides it in substrings
		for (int currentIndex = 0; currentIndex < source.length(); currentIndex++) {
			// Square brackets add no width to the measured line.
			if (source.charAt(currentIndex) != '[' && source.charAt(currentIndex) != ']') {
				lineWidth = lineWidth + TextStyle.defaultFont.charWidth(source.charAt(currentIndex));
			}

			// make a new line
			if (lineWidth >= screenWidth || source.charAt(currentIndex) == '\n') {
				// A line breaks at the character that filled it or at a newline. That character
				// begins the next line, and its width starts the new count.
				endIndex = currentIndex;
				subStrVec.addElement(new String(source.substring(startIndex, endIndex)));
				startIndex = currentIndex;
				lineWidth = TextStyle.defaultFont.charWidth(source.charAt(currentIndex));
			}
		}

		// copy remaining chars
		if (endIndex < source.length()) {

			// A leading newline on the remaining text is dropped.
			if (source.charAt(endIndex) == '\n')
				endIndex++;
			subStrVec.addElement(new String(source.substring(endIndex, source.length())));
		}

		// converts vector into array
		String textlines[] = new String[subStrVec.size()];
		for (int i = 0; i < subStrVec.size(); i++) {
			textlines[i] = (String) subStrVec.elementAt(i);
			// Every line except the last loses a leading newline left over from the split.
			if (i != (subStrVec.size() - 1) && textlines[i].startsWith("\n")) {
				textlines[i] = textlines[i].substring(1, textlines[i].length());
			}
		}

		return textlines;
	}

	/**
	 * Draw a part of an image clipped to the given area.
	 * 
	 * @param g
	 *            Graphics.
	 * @param src
	 *            The source image.
	 * @param clipX
	 *            The X of the part in the source image.
	 * @param clipY
	 *            The Y of the part in the source image.
	 * @param clipWidth
	 *            The part width.
	 * @param clipHeight
	 *            The part height.
	 * @param x
	 *            The x position to draw the part.
	 * @param y
	 *            The y position to draw the part.
	 */
	public static void drawImageClipped(final Graphics g, Image src, int clipX, int clipY, int clipWidth, int clipHeight, final int x, final int y) {
		// Clip to the target rectangle, then shift the whole image so the wanted part lands at x,
		// y. With clipX 32, the image is drawn at x - 32.
		g.setClip(x, y, clipWidth, clipHeight);
		g.drawImage(src, x - clipX, y - clipY, Graphics.TOP | Graphics.LEFT);

		g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
	}

	public static void drawRotatedRegion(final Graphics g, final Image src, final int rect_x, final int rect_y, final int rect_width,
			final int rect_height, final int rotate, final int x, final int y) {

		// transforms from 4 on swap width and height
		if (rotate < 4) {
			// Transforms 4 and above turn the region by 90 or 270 degrees, so the clip swaps width
			// and height.
			g.setClip(x, y, rect_width, rect_height);
		} else {
			g.setClip(x, y, rect_height, rect_width);

		}

		SpriteAnimation.drawPiece(g, src, rect_x, rect_y, rect_width, rect_height, rotate, x, y, 0);

		g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);

	}

	public static void drawImageTile(final Graphics g, Image src, final int num, final int dX, final int dY, final int rotate, final int x, final int y) {
		// Tiles are numbered row by row. A 64-pixel-wide image with dX 16 holds 4 tiles per row,
		// so num 6 is column 2, row 1.
		int tilesPerRow = (src.getWidth() / dX);
		drawRotatedRegion(g, src, (num % tilesPerRow) * dX, (num / tilesPerRow) * dY, dX, dY, rotate, x, y);
	}

	public static void drawRotatedImage(final Graphics g, final Image img, final int x, final int y, final int rotate) {

		if (rotate == 0) {

			g.drawImage(img, x, y, ImageLoader.anchor);
		} else {

			drawRotatedRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), rotate, x, y);
		}

	}

	/**
	 * Read all bytes.
	 * @param is
	 * @return Returns a byte array.
	 * @throws IOException
	 */
	public static byte[] readAllBytes(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int c = 0;
		byte[] data = new byte[64];
		// Copies in 64-byte chunks until the end of the stream. The input stream is not closed
		// here.
		while ((c = is.read(data)) != -1) {
			bos.write(data, 0, c);
		}
		bos.flush();
		byte[] resultData = bos.toByteArray();
		bos.close();
		return resultData;
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private static int[] rowBuffer;

	/**
	 * Fill the sepecified rectangle.
	 * <p>
	 * Each pixel is set to argb, so a translucent color is blended.
	 * 
	 * @param g
	 * @param argb
	 *            The color.
	 * @param x
	 *            the x coordinate.
	 * @param y
	 *            the y coordinate.
	 * @param width
	 *            the rectangle width to be filled.
	 * @param height
	 *            the rectangle height to be filled.
	 */
	public final static void fillTranslucentRect(final Graphics g, final int argb, final int x, final int y, final int width, final int height) {

		// get alpha value

		final int alpha = (argb >>> 24);
		// nothing to draw because of trasparency.
		if (alpha == 0) {
			return;
		}
		// set clip
		g.setClip(x, y, width, height);

		// if alpha's 255, it does not matter to use alpha comps
		// print the rectangle
		if (alpha == 255) {
			// set the our color
			g.setColor(argb & 0xFFFFFF);
			g.fillRect(x, y, width, height);
		} else {
			// recreate if width or color changes.
			if ((rowBuffer == null) || // buffer doesn't exist
					(width != rowBuffer.length) || // Width changed.
					(argb != rowBuffer[0])) {// color changed.
				// create new buffer.
				rowBuffer = new int[width];
				// The buffer is kept between calls and rebuilt only when the width changes or its
				// first element differs from argb.
				for (int i = 0; i < width; i++) {
					rowBuffer[i] = argb;
				}
			}
			// scan length 0 repeats the single row for every line
			g.drawRGB(rowBuffer, 0, 0, x, y, width, height, true);

		}

		// restore clip
		g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
	}

	/**
	 * Draw a number using an image holding the digits 0 to 9
	 * 
	 * @param g
	 *            The <code>Graphics</code> object.
	 * @param image
	 *            The <code>Image</code> object.
	 * @param number
	 *            The number to print all width must be the same.
	 * @param x
	 *            The x coordinate of the number.
	 * @param y
	 *            The y coordinate of the number.
	 */
	public static void drawNumber(final Graphics g, final Image image, final String number, final int x, final int y) {
		// The image holds ten equal-width glyphs, 0 to 9, side by side. A 100-pixel-wide image
		// gives 10 pixels per digit.
		int number0Width = image.getWidth() / 10;

		int imageHeigth = image.getHeight();
		int currentDecimalDigit = 0;
		int lengthNumber = number.length();

		for (int i = 0; i < lengthNumber; i++) {
			String charat = number.substring(i, i + 1);
			int currentX = x + (number0Width * i);
			int currentY = y;
			// Every character must be a decimal digit; any other character throws
			// NumberFormatException.
			Integer digit = Integer.valueOf(charat);

			currentDecimalDigit = digit.intValue();

			// Print the digit

			g.setClip(currentX, currentY, number0Width, imageHeigth);
			// Clip to one digit cell and shift the strip left so that digit d's glyph falls inside
			// it.
			g.drawImage(image, currentX - currentDecimalDigit * number0Width, currentY, anchor);
		}
		g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
	}

	/**
	 * Draw a number right aligned in a field of digits, using an image holding
	 * the digits 0 to 9
	 * 
	 * @param g
	 *            The <code>Graphics</code> object.
	 * @param image
	 *            The <code>Image</code> object.
	 * @param number
	 *            The number.
	 * @param x
	 *            The x coordinate of the field.
	 * @param y
	 *            The y coordinate of the field.
	 */
	public static void drawNumberRightAligned(final Graphics g, final Image image, final String number, final int x, final int y, final int delta_w,
			final int size_number) {
		int number0Width = image.getWidth() / 10, imageHeigth = image.getHeight(), currentDecimalDigit = 0;
		// At most size_number characters, taken from the left, are drawn.
		int lengthNumber = (number.length() < size_number) ? number.length() : size_number;

		for (int i = 0; i < lengthNumber; i++) {
			String charat = number.substring(i, i + 1);
			// Shifts right by delta_w minus the number of digits drawn. With delta_w 5 and "42",
			// drawing starts 3 cells in.
			int currentX = x + (number0Width * i) + (delta_w - lengthNumber) * number0Width;
			int currentY = y;
			Integer digit = Integer.valueOf(charat);

			currentDecimalDigit = digit.intValue();

			// Print the digit

			g.setClip(currentX, currentY, number0Width, imageHeigth);

			g.drawImage(image, currentX - currentDecimalDigit * number0Width, currentY, anchor);
		}
		g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
	}

	/**
	 * Draw a scrolling table text
	 * <p>
	 * If text width is not more than width then no scrolling will be made. Else
	 * the text will scroll from right to left
	 * 
	 * @param g
	 * @param text
	 * @param x
	 * @param y
	 * @param width
	 */
	public static void drawScrollingText(final Graphics g, final String text, final int x, final int y, final int width) {

		int scrollWidth;

		// Computed the string width depending of characters
		if ((scrollWidth = TextStyle.defaultFont.stringWidth(text)) > width) {

			// Label exceed width draw it

			g.setClip(x, y, width, TextStyle.fontHeight);
			g.drawString(text, x + scrollOffset, y, Graphics.TOP | Graphics.LEFT);

			g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);

			// Moves left 3 pixels per call until the end of the text passes the middle of the
			// field, then restarts from the middle.
			if ((scrollOffset) > -(scrollWidth - (width >> 1)))
				scrollOffset -= 3;
			else
				scrollOffset = width >> 1;
		} else {
			// Print label
			g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		}

	}
}
