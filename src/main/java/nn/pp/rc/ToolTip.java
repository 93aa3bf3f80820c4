package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Shows a small window with content below the owner component while the mouse rests on it.
 */
public class ToolTip extends MouseAdapter
{
	private Component owner;
	private Component content;
	private Frame frame;
	private Window win = null;

	public ToolTip(Component owner, Component content, Frame frame, boolean msJava)
	{
		this.owner = owner;
		this.content = content;
		this.frame = frame;
		owner.addMouseListener(this);
	}

	public void mouseEntered(MouseEvent e)
	{
		// getLocationOnScreen throws when the owner is not showing, so nothing is shown then.
		if (!owner.isShowing())
			return;
		// The window is built and filled only on the first entry. Later entries just repack and
		// move the same window, so content is added once.
		if (win == null) {
			win = new Window(frame != null ? frame : new Frame());
			win.setLayout(new BorderLayout());
			win.setBackground(new Color(255, 255, 225));
			win.add(content, BorderLayout.CENTER);
		}
		win.pack();
		Dimension d = win.getSize();
		Point p = owner.getLocationOnScreen();
		// right-aligned with the owner, just below it (the tray icons sit at the right edge)
		p.translate(owner.getSize().width - d.width, owner.getSize().height + 2);
		// Keeps a tooltip wider than the owner's right edge on screen. For example, an owner at x
		// 10 and 20 wide with a 100-wide window gives 10 + 20 - 100 = -70, which becomes 0.
		if (p.x < 0)
			p.x = 0;
		win.setLocation(p);
		win.setVisible(true);
	}

	public void mouseExited(MouseEvent e)
	{
		hide();
	}

	public void mousePressed(MouseEvent e)
	{
		hide();
	}

	private void hide()
	{
		if (win != null)
			win.setVisible(false);
	}
}
