package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Provide a scrolling label.
 *
 */
public final class ScrollingLabel {

	public String[] lines;
	public int totalTextHeight;

	public int lineCount;

	public int scrollOffset = 0;
	public int areaWidth;
	public int areaHeight;

	public boolean hasText = false;

	// True when the text is taller than the area and scrolls
	public boolean scrolls = false;

	/**
	 * Create a scolling label.
	 * <p>
	 * If the text is at least as tall as <code>height</code> then the text
	 * will scroll up and restart from the middle of the area.
	 * <p>
	 * If text is null nothing is drawn.
	 * 
	 * @param text
	 *            The text to display. If it is null label will be empty
	 * @param width
	 *            The area width at wich the area is clipped
	 * @param height
	 *            The area height at wich the text is clipped
	 */
	public ScrollingLabel(final String text, final int width, final int height) {
		setText(text, width, height);
	}

	/**
	 * Replace the text and area, redoing what the constructor does.
	 */
	public final void setText(final String text, final int width, final int height) {

		// With null text, lines stays null. draw checks hasText first, so it never reads lines.
		if (text == null) {
			hasText = false;
			return;

		}
		hasText = true;

		lines = ImageLoader.splitText(text, width);
		lineCount = lines.length;

		// Compute the total text height
		totalTextHeight = lineCount * TextStyle.fontHeight;
		this.areaWidth = width;
		this.areaHeight = height;

		// See if the label will scroll
		if (totalTextHeight < areaHeight) {

			scrolls = false;
			scrollOffset = 0;

		} else {
			// Text exactly as tall as the area also scrolls, because only a strictly smaller
			// height stays still.
			scrolls = true;
			// Scrolling starts with the first line at the middle of the area: a height of 80
			// starts at offset 40.
			scrollOffset = areaHeight >> 1;
		}
	}

	/**
	 * Display the text on the given area. If the text fits in the area no
	 * scrolling is made. Else the text scrolls up.
	 * @param g
	 *            The graphic object for drawing
	 * @param x
	 *            The x coordinate of scrolling area
	 * @param y
	 *            The y coordinate of scrolling area
	 * @param labelColor
	 *            The contend color
	 */
	public final void draw(final Graphics g, final int x, final int y, final int labelColor) {

		if (!hasText)
			return;

		// set the clip area
		g.setClip(x, y, areaWidth, areaHeight);

		g.setColor(labelColor);

		for (int i = 0; i < lineCount; i++) {
			g.drawString(lines[i], x, y + scrollOffset + i * TextStyle.fontHeight, Graphics.TOP | Graphics.LEFT);
		}
		// restore default clip area
		g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);

		if (scrolls) {
			// Moves 3 pixels per draw call, so the scroll speed follows the frame rate.
			scrollOffset -= 3;
			// Restarts from the middle once the last line has moved fully above the top of the
			// area.
			if (scrollOffset < -totalTextHeight) {
				scrollOffset = areaHeight >> 1;
			}
		}
	}

}
