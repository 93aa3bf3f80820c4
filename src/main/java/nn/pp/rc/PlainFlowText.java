/*
 * Draws text as a wrapped block of lines. getLines splits the text at spaces and packs words
 * greedily into lines no wider than MAXWIDTH pixels. getPreferredSize and paint each rerun that
 * split with their own font metrics, so the block is sized and drawn the same way when both
 * metrics agree.
 */
package nn.pp.rc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Plain text, broken into lines at word ends so that no line is wider than a tool tip should be.
 */
public class PlainFlowText extends Component
{
	private static final int MAXWIDTH = 300;
	private static final int MARGIN = 3;
	private String text;

	public PlainFlowText(String text)
	{
		this.text = text;
		setBackground(new Color(255, 255, 225));
	}

	public void setText(String text)
	{
		this.text = text;
		invalidate();
		repaint();
	}

	private Vector getLines(FontMetrics fm)
	{
		Vector lines = new Vector();
		// Null text counts as empty. The tokenizer skips runs of spaces, so empty text still
		// yields one empty line.
		StringTokenizer st = new StringTokenizer(text == null ? "" : text, " ");
		String line = "";
		while (st.hasMoreTokens()) {
			String w = st.nextToken();
			String t = line.length() == 0 ? w : line + " " + w;
			// The first word of a line is never moved, so a single word wider than MAXWIDTH stays
			// on its own line and overflows.
			if (line.length() > 0 && fm.stringWidth(t) > MAXWIDTH) {
				lines.addElement(line);
				line = w;
			} else {
				line = t;
			}
		}
		lines.addElement(line);
		return lines;
	}

	public Dimension getPreferredSize()
	{
		FontMetrics fm = getFontMetrics(getFont());
		if (fm == null)
			return new Dimension(MAXWIDTH, 20);
		Vector lines = getLines(fm);
		int w = 0;
		for (int i = 0; i < lines.size(); i++)
			w = Math.max(w, fm.stringWidth((String) lines.elementAt(i)));
		// Example: two lines with a font height of 15 give a height of 2*15 + 2*3 = 36.
		return new Dimension(w + 2 * MARGIN, lines.size() * fm.getHeight() + 2 * MARGIN);
	}

	public void paint(Graphics g)
	{
		Dimension d = getSize();
		g.setColor(getBackground());
		g.fillRect(0, 0, d.width, d.height);
		g.setColor(Color.black);
		FontMetrics fm = g.getFontMetrics();
		Vector lines = getLines(fm);
		for (int i = 0; i < lines.size(); i++)
			g.drawString((String) lines.elementAt(i), MARGIN,
				MARGIN + i * fm.getHeight() + fm.getAscent());
	}
}
