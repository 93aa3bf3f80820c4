package nn.pp.rc;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

/**
 * The local cursor shapes the console offers over the remote screen (Options > Local Cursor).
 * The names are sent to the device as the "local_cursor" user property.
 */
public class CustomCursor
{
	private CursorType[] cursors;
	private CursorType current;
	private CursorType transparent;

	/** localcursor: the name of the cursor to start with; the default cursor if none matches */
	public CustomCursor(String localcursor)
	{
		// Built first, so the same object is in the list and is returned by getTransparentCursor.
		transparent = new CursorType("Transparent", makeCursor(0, "Transparent"));
		cursors = new CursorType[] {
			new CursorType("Default", Cursor.getDefaultCursor()),
			new CursorType("Crosshair", Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR)),
			new CursorType("Pixel", makeCursor(1, "Pixel")),
			new CursorType("Big", makeCursor(2, "Big")),
			transparent
		};
		current = cursors[0];
		if (localcursor != null) {
			for (int i = 0; i < cursors.length; i++) {
				// Names compare ignoring case and surrounding spaces; an unknown or null name
				// keeps Default.
				if (cursors[i].sName.equalsIgnoreCase(localcursor.trim()))
					current = cursors[i];
			}
		}
	}

	public CursorType getCurrentCursor()
	{
		return current;
	}

	public void setCurrentCursor(CursorType c)
	{
		current = c;
	}

	/** The offered cursors, as CursorType objects */
	public Object[] getCursors()
	{
		// A new array on each call, so changing it does not change the offered cursors.
		Object[] o = new Object[cursors.length];
		for (int i = 0; i < cursors.length; i++)
			o[i] = cursors[i];
		return o;
	}

	/** The invisible cursor, shown while single mouse mode holds the pointer */
	CursorType getTransparentCursor()
	{
		return transparent;
	}

	/**
	 * Draws a cursor image: 0 nothing, 1 a single dot, 2 a big cross. Falls back to the
	 * default cursor where the toolkit has no custom cursors.
	 */
	private static Cursor makeCursor(int kind, String name)
	{
		try {
			Toolkit tk = Toolkit.getDefaultToolkit();
			Dimension d = tk.getBestCursorSize(32, 32);
			// The toolkit reports a zero size where it has no custom cursors.
			if (d.width <= 0 || d.height <= 0)
				return Cursor.getDefaultCursor();
			// An ARGB image starts fully transparent, so kind 0 stays invisible.
			BufferedImage img = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
			Point hot = new Point(0, 0);
			Graphics g = img.getGraphics();
			if (kind == 1) {
				g.setColor(Color.white);
				g.fillRect(0, 0, 3, 3);
				g.setColor(Color.black);
				g.fillRect(1, 1, 1, 1);
				hot = new Point(1, 1);
			} else if (kind == 2) {
				// A cross over the largest centred square: with 32 x 32, c is 16, the white bars
				// are 5 wide and 32 long, the black ones 3 wide inside them, and the hot spot is
				// at 16,16.
				int c = Math.min(d.width, d.height) / 2;
				g.setColor(Color.white);
				g.fillRect(c - 2, 0, 5, 2 * c);
				g.fillRect(0, c - 2, 2 * c, 5);
				g.setColor(Color.black);
				g.fillRect(c - 1, 1, 3, 2 * c - 2);
				g.fillRect(1, c - 1, 2 * c - 2, 3);
				hot = new Point(c, c);
			}
			g.dispose();
			return tk.createCustomCursor(img, hot, name);
		} catch (Exception e) {
			return Cursor.getDefaultCursor();
		}
	}
}
