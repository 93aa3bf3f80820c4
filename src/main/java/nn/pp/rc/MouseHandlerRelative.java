package nn.pp.rc;

import java.awt.AWTException;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;

/**
 * Single mouse mode: a click into the screen captures the local mouse, which then is invisible
 * and only moves the device's pointer, by relative pointer events. The local pointer is put back
 * to the middle of the visible screen after each move, so it never leaves the window. The mouse
 * sync hotkey gives the local mouse free again.
 */
public class MouseHandlerRelative extends MouseHandler
{
	private RCCanvasPanel canvas;
	private CustomCursor cursors;
	private PrintStream logger;
	private String synckey;
	private Robot robot;

	/** true while the mouse is captured */
	private boolean active = false;
	private int pointerMask = 0;
	/** last position seen, in device coordinates */
	private Point last = null;
	/** where the pointer was put back to, in device coordinates; null when no warp is pending */
	private Point warpTarget = null;

	public MouseHandlerRelative(RCCanvasPanel canvas, CustomCursor cursors, PrintStream logger,
		String synckey) throws AWTException
	{
		super(canvas);
		this.canvas = canvas;
		this.cursors = cursors;
		this.logger = logger;
		this.synckey = synckey;
		// Robot throws AWTException where the platform allows no pointer control, so construction
		// fails there.
		robot = new Robot();
	}

	protected void processMouseEvent(MouseEvent me)
	{
		int id = me.getID();
		if (!active) {
			// the first click into the screen captures the mouse; it is not sent
			if (id == MouseEvent.MOUSE_PRESSED)
				enter();
			return;
		}
		Point p = new Point(me.getX(), me.getY());
		// Matched exactly. The next delta is then taken from the centre, so the warp itself never
		// reaches the device.
		if (warpTarget != null && p.equals(warpTarget)) {
			// the move caused by putting the pointer back
			warpTarget = null;
			last = p;
			return;
		}
		switch (id) {
		case MouseEvent.MOUSE_PRESSED:
		case MouseEvent.MOUSE_RELEASED:
			// Falls through on purpose: a button change is sent with the pointer delta, even when
			// that delta is zero.
			pointerMask = getPointerMask(me);
		case MouseEvent.MOUSE_MOVED:
		case MouseEvent.MOUSE_DRAGGED:
		{
			// No delta for the first event after capture.
			int dx = last == null ? 0 : p.x - last.x;
			int dy = last == null ? 0 : p.y - last.y;
			last = p;
			if (dx != 0 || dy != 0 || id == MouseEvent.MOUSE_PRESSED
				|| id == MouseEvent.MOUSE_RELEASED) {
				try {
					proto.writePointerEvent(true, dx, dy, 0, pointerMask);
				} catch (IOException e) {
				}
			}
			// Only one warp at a time. Moves made before it arrives are sent as deltas from the
			// last seen position.
			if (warpTarget == null && (dx != 0 || dy != 0))
				warpToCenter();
			break;
		}
		case MouseEvent.MOUSE_EXITED:
			// held in the window
			warpToCenter();
			break;
		}
		oldPos.x = me.getX();
		oldPos.y = me.getY();
	}

	private void enter()
	{
		active = true;
		// A fresh capture starts with no buttons down.
		pointerMask = 0;
		comp.requestFocus();
		comp.setCursor(cursors.getTransparentCursor().cursor);
		logger.println(MessageFormat.format(T.__("Single mouse mode entered, press {0} to leave"),
			new Object[] { synckey }));
		warpToCenter();
	}

	/** Gives the local mouse free again */
	void leave()
	{
		if (!active)
			return;
		active = false;
		warpTarget = null;
		// Cleared so the next capture does not send a jump from the old position.
		last = null;
		comp.setCursor(cursors.getCurrentCursor().cursor);
		logger.println(T.__("Single mouse mode left, click to control mouse again"));
	}

	private void warpToCenter()
	{
		// getLocationOnScreen throws when the component is not showing.
		if (!comp.isShowing())
			return;
		Point local = canvas.getVisibleCenter();
		// Kept in device coordinates, as the events arrive.
		warpTarget = canvas.toDevice(local.x, local.y);
		Point screen = comp.getLocationOnScreen();
		robot.mouseMove(screen.x + local.x, screen.y + local.y);
	}

	public void actionPerformed(ActionEvent e)
	{
	}

	/** Single mouse mode has no pointer to keep in step */
	public boolean needMouseHandling()
	{
		return false;
	}

	/** The sync hotkey leaves single mouse mode */
	public void handleMouseSyncKey()
	{
		leave();
	}

	public int getPointerMask()
	{
		return pointerMask;
	}
}
