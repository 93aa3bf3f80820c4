/*
 * Paints one cell of an image strip, with an optional label beside it, as a lightweight button,
 * and sends ActionEvents to the listeners joined by AWTEventMulticaster. A press sets pressed,
 * which shifts the picture by one pixel and swaps the bevel colours; a release over the button
 * fires, and leaving the button cancels the press. A disabled button ignores the mouse and is
 * drawn under a grey veil.
 */
package nn.pp.rc;

import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

/**
 * A button showing one cell of an image strip (cells of the button size side by side), with an
 * optional text beside it. Tray icons (flat) have no raised border.
 */
public class ImageButton extends Component
{
	private Image strip;
	private Dimension cell;
	private int index;
	private boolean flat;
	private String label;
	private boolean pressed = false;
	private ActionListener actionListener = null;

	public ImageButton(Image strip, Dimension size, int index, boolean flat)
	{
		this(null, strip, size, index, flat);
	}

	public ImageButton(Image strip, Dimension size, int index)
	{
		this(null, strip, size, index, false);
	}

	public ImageButton(String label, Image strip, Dimension size, int index)
	{
		this(label, strip, size, index, false);
	}

	private ImageButton(String label, Image strip, Dimension size, int index, boolean flat)
	{
		this.label = label;
		this.strip = strip;
		// Copied, so later changes to the caller's Dimension do not change the cell.
		this.cell = new Dimension(size);
		this.index = index;
		this.flat = flat;
		setFont(new Font("Dialog", Font.PLAIN, 11));
		// With no MouseListener added, processMouseEvent receives events only because they are
		// enabled here.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}

	public synchronized void addActionListener(ActionListener l)
	{
		actionListener = AWTEventMulticaster.add(actionListener, l);
	}

	/** Shows another cell of the strip */
	public void setImageIndex(int index)
	{
		this.index = index;
		repaint();
	}

	public void setEnabled(boolean b)
	{
		super.setEnabled(b);
		// A button disabled during a press would otherwise stay drawn sunk.
		if (!b)
			pressed = false;
		repaint();
	}

	public Dimension getPreferredSize()
	{
		int w = cell.width;
		if (label != null) {
			FontMetrics fm = getFontMetrics(getFont());
			// E.g. a cell 16 wide and a label 40 pixels wide give a width of 62.
			w += fm.stringWidth(label) + 6;
		}
		return new Dimension(w, cell.height);
	}

	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}

	public void update(Graphics g)
	{
		// paint fills the whole area itself, so the usual clearing in update is skipped, which
		// avoids flicker.
		paint(g);
	}

	public void paint(Graphics g)
	{
		Dimension d = getSize();
		g.setColor(SystemColor.control);
		g.fillRect(0, 0, d.width, d.height);
		int off = pressed ? 1 : 0;
		if (strip != null) {
			// Cell index 2 with width 16 takes the source columns 32 to 48.
			int sx = index * cell.width;
			g.drawImage(strip, off, off, cell.width + off, cell.height + off,
				sx, 0, sx + cell.width, cell.height, this);
		}
		if (label != null) {
			FontMetrics fm = g.getFontMetrics();
			g.setColor(isEnabled() ? Color.black : Color.gray);
			// The baseline centres the text: height 20, ascent 11 and descent 3 give 14.
			g.drawString(label, cell.width + 2 + off,
				(d.height + fm.getAscent() - fm.getDescent()) / 2 + off);
		}
		if (!isEnabled()) {
			// grey veil over a disabled button
			g.setColor(new Color(192, 192, 192, 128));
			g.fillRect(0, 0, d.width, d.height);
		}
		if (!flat) {
			// Raised buttons are lit at the top and left, and pressed ones swap the colours to
			// look sunk.
			g.setColor(pressed ? Color.darkGray : Color.white);
			g.drawLine(0, 0, d.width - 1, 0);
			g.drawLine(0, 0, 0, d.height - 1);
			g.setColor(pressed ? Color.white : Color.darkGray);
			g.drawLine(d.width - 1, 0, d.width - 1, d.height - 1);
			g.drawLine(0, d.height - 1, d.width - 1, d.height - 1);
		}
	}

	protected void processMouseEvent(MouseEvent e)
	{
		if (isEnabled()) {
			switch (e.getID()) {
			case MouseEvent.MOUSE_PRESSED:
				pressed = true;
				repaint();
				break;
			case MouseEvent.MOUSE_RELEASED:
				if (pressed) {
					pressed = false;
					repaint();
					// Fires only when released over the button, so dragging off before releasing
					// cancels the click.
					if (contains(e.getX(), e.getY()))
						fireAction();
				}
				break;
			case MouseEvent.MOUSE_EXITED:
				if (pressed) {
					pressed = false;
					repaint();
				}
				break;
			}
		}
		// Still passes the event on to any MouseListeners, also when the button is disabled.
		super.processMouseEvent(e);
	}

	private void fireAction()
	{
		ActionListener l = actionListener;
		if (l != null)
			l.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
				label != null ? label : ""));
	}
}
