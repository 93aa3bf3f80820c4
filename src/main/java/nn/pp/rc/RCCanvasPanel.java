package nn.pp.rc;

import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.ScrollPane;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import nn.pp.rckbd.KbdFactory;
import nn.pp.rckbd.KbdLayout;
import nn.pp.rckbd.KeyEventHandler;
import nn.pp.rckbd.KeyTranslator;

/**
 * The console's screen: shows the device's screen image through the renderer, zoomed or scaled
 * to fit, turns local keys into the device's key numbers for the key event handler and hands
 * mouse events, in the device's screen coordinates, to the current mouse handler.
 * Alt+Enter (or Alt+F11) switches full screen; the mouse sync hotkey goes to the mouse handler.
 */
public class RCCanvasPanel extends Canvas
{
	/** Logs every key translation */
	public boolean debug = false;
	/** The device's screen size */
	public Dimension mysize;
	public RCRenderer rdr = null;

	private ServerConsolePanelBase scp;
	private Locale kbdLocale;
	private PrintStream logger;
	private boolean monitor;
	private KeyEventHandler keh;
	private MouseHandler mhandler = null;
	private KeyTranslator translator = null;
	private String translatorLayout = null;

	/** key numbers of the mouse sync hotkey, e.g. Alt+F12 */
	private Short[] synckeys = new Short[0];
	/** key numbers held down on the local keyboard */
	private Vector held = new Vector();
	/** keys released on the device before the local keyboard released them */
	private Vector released = new Vector();
	/** a key whose events are kept from the device (the one completing a hotkey) */
	private Short swallowKey = null;
	/**
	 * AWT key code of the full-screen hotkey whose remaining events are dropped; -1 when none.
	 */
	private int swallowCode = -1;

	private double scaleX = 1.0, scaleY = 1.0;
	private boolean scaleToFit = false;
	private boolean interpol = false;
	private boolean eventsEnabled = false;

	public RCCanvasPanel(ServerConsolePanelBase scp, Locale locale, PrintStream logger,
		int w, int h, boolean monitor, KeyEventHandler keh, String synckeycodes)
	{
		this.scp = scp;
		this.kbdLocale = locale;
		this.logger = logger;
		this.monitor = monitor;
		this.keh = keh;
		mysize = new Dimension(w, h);
		setBackground(Color.black);
		// Tab and Shift+Tab go to the device, not to the focus traversal
		setFocusTraversalKeysEnabled(false);

		if (synckeycodes != null) {
			try {
				Vector v = new Vector();
				StringTokenizer st = new StringTokenizer(synckeycodes);
				while (st.hasMoreTokens())
					v.addElement(new Short((short) Integer.parseInt(st.nextToken(), 16)));
				synckeys = new Short[v.size()];
				v.copyInto(synckeys);
			} catch (NumberFormatException e) {
				logger.println(T.__("Console: Mousesync hotkey error:") + " " + synckeycodes);
				synckeys = new Short[0];
			}
		}
	}

	/** Starts taking keyboard, mouse and focus events (when a connection starts) */
	public void enableEvent()
	{
		eventsEnabled = true;
		enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK
			| AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK
			| AWTEvent.COMPONENT_EVENT_MASK);
		// Without the focus no key events arrive.
		requestFocus();
	}

	/** Moved into another window (full screen and back): the keys follow */
	public void addNotify()
	{
		super.addNotify();
		if (eventsEnabled)
			requestFocus();
	}

	/** Stops sending; the window is closing */
	public void close()
	{
		eventsEnabled = false;
		if (mhandler instanceof MouseHandlerRelative)
			((MouseHandlerRelative) mhandler).leave();
		releaseHeldKeys();
	}

	public void setRCRenderer(RCRenderer r)
	{
		rdr = r;
		if (rdr != null) {
			rdr.setInterpol(interpol);
			rdr.setRenderSize(mysize);
		}
		repaint();
	}

	public void setMouseHandler(MouseHandler mh)
	{
		// leave() is called only when the handler really changes.
		if (mhandler != mh && mhandler instanceof MouseHandlerRelative)
			((MouseHandlerRelative) mhandler).leave();
		mhandler = mh;
	}

	/** The locale of the local keyboard (Options > Local Keyboard) */
	public void setKbdLocale(Locale l)
	{
		kbdLocale = l;
		// The translator is rebuilt for the new locale at the next key.
		translator = null;
	}

	/** Monitor only: nothing is sent to the device */
	public void setMonitorMode(boolean moni)
	{
		monitor = moni;
		if (moni) {
			if (mhandler instanceof MouseHandlerRelative)
				((MouseHandlerRelative) mhandler).leave();
			releaseHeldKeys();
		}
		RFBHandler h = scp.currentRFBHandler;
		if (h != null && h.rfbProto != null)
			h.rfbProto.setMonitorMode(moni);
	}

	/**
	 * The device's screen size changed (force: first size of a connection): the renderer gets
	 * the new size and the panel is laid out for it.
	 */
	public void adjustSize(Dimension d, boolean force)
	{
		// Compared before mysize is replaced; the copy keeps later changes to d out.
		boolean changed = !d.equals(mysize);
		mysize = new Dimension(d);
		if (rdr != null && (changed || force))
			rdr.setRenderSize(mysize);
		if (changed || force) {
			String host = scp.profile != null ? scp.profile.remoteHost : "";
			logger.println(MessageFormat.format(T.__("Console({0}): Desktop size is {1} x {2}"),
				new Object[] { host, "" + d.width, "" + d.height }));
			// sizeChanged runs later, on the AWT event thread.
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					sizeChanged();
				}
			});
		}
	}

	public void setScaleToFit(boolean fit)
	{
		scaleToFit = fit;
		if (fit)
			fitScale();
		// The scale is fitted first, so sizeChanged works with it.
		sizeChanged();
	}

	/** Zoom: device pixels are shown sx by sy local pixels */
	public void setScale(double sx, double sy)
	{
		scaleX = sx;
		scaleY = sy;
		sizeChanged();
	}

	/** The readability filter: smooth scaling */
	public void setInterpol(boolean on)
	{
		interpol = on;
		if (rdr != null)
			rdr.setInterpol(on);
		repaint();
	}

	/** Types "DVO" and Enter on the device */
	public void sendDVOString()
	{
		Short shift = new Short((short) 0x29);
		short[] keys = { 0x1F, 0x2E, 0x17 }; // D V O (US key numbers)
		// Shift is held around the three letters.
		keh.handleHardKbdEvent(shift, KeyEvent.KEY_PRESSED);
		for (int i = 0; i < keys.length; i++) {
			keh.handleHardKbdEvent(new Short(keys[i]), KeyEvent.KEY_PRESSED);
			keh.handleHardKbdEvent(new Short(keys[i]), KeyEvent.KEY_RELEASED);
		}
		keh.handleHardKbdEvent(shift, KeyEvent.KEY_RELEASED);
		Short enter = new Short((short) 0x1B);
		keh.handleHardKbdEvent(enter, KeyEvent.KEY_PRESSED);
		keh.handleHardKbdEvent(enter, KeyEvent.KEY_RELEASED);
	}

	/** Switches the KVM switch behind the device to another port */
	public void switchKvmPort(short port)
	{
		try {
			RFBHandler h = scp.currentRFBHandler;
			if (h == null)
				throw new java.io.IOException(T.__("Console not connected"));
			h.writeKvmSwitchEvent(port);
		} catch (Exception e) {
			logger.println(T.__("Console: Kvm port switch error:") + " " + e.getMessage());
		}
	}

	// sizes and coordinates

	private void fitScale()
	{
		Dimension d = getSize();
		// Before layout the canvas size is 0, so the blank size is used. A zero device size leaves
		// the scale as it was, with no division by zero.
		if (d.width <= 0 || d.height <= 0)
			d = scp.getBlankSize();
		if (d.width > 0 && d.height > 0 && mysize.width > 0 && mysize.height > 0) {
			// Each axis is scaled on its own, so the aspect ratio is not kept: 1280x1024 over
			// 1024x768 gives 1.25 by about 1.33.
			scaleX = (double) d.width / mysize.width;
			scaleY = (double) d.height / mysize.height;
		}
	}

	/** The size the screen image is drawn at */
	private Dimension getDrawSize()
	{
		// For example, 1024x768 at scale 1.5 is drawn 1536x1152.
		return new Dimension((int) Math.round(mysize.width * scaleX),
			(int) Math.round(mysize.height * scaleY));
	}

	public Dimension getPreferredSize()
	{
		if (scaleToFit) {
			Dimension d = scp.getBlankSize();
			if (d.width > 0 && d.height > 0)
				return d;
		}
		return getDrawSize();
	}

	public Dimension getMinimumSize()
	{
		// Fitted, the layout may shrink the canvas. Otherwise it is never made smaller than the
		// drawn image.
		return scaleToFit ? new Dimension(10, 10) : getPreferredSize();
	}

	private void sizeChanged()
	{
		// Fitted: the layout owns the size, and only the scale follows it.
		if (scaleToFit) {
			fitScale();
			repaint();
			return;
		}
		Dimension d = getPreferredSize();
		setSize(d);
		invalidate();
		scp.canvasSizeChanged(d);
		repaint();
	}

	/** The device's screen position under the local position (x, y) on the canvas */
	Point toDevice(int x, int y)
	{
		// Truncated, then clamped to the device's screen, so points past the image map to an edge
		// pixel. For example, x = 100 at scale 1.5 gives 66.
		int dx = (int) (x / scaleX);
		int dy = (int) (y / scaleY);
		dx = Math.max(0, Math.min(dx, mysize.width - 1));
		dy = Math.max(0, Math.min(dy, mysize.height - 1));
		return new Point(dx, dy);
	}

	/** The middle of the part of the canvas that can be seen (local coordinates) */
	Point getVisibleCenter()
	{
		Dimension d = getDrawSize();
		int w = Math.min(d.width, getWidth());
		int h = Math.min(d.height, getHeight());
		int x = 0, y = 0;
		if (getParent() instanceof ScrollPane) {
			ScrollPane sp = (ScrollPane) getParent();
			Point p = sp.getScrollPosition();
			Dimension vp = sp.getViewportSize();
			x = p.x;
			y = p.y;
			// Only the part from the scroll position on that fits into the viewport counts.
			w = Math.min(w - x, vp.width);
			h = Math.min(h - y, vp.height);
		}
		return new Point(x + w / 2, y + h / 2);
	}

	// painting

	public void update(Graphics g)
	{
		// Canvas.update clears to the background first. Skipping that keeps the image from
		// flickering.
		paint(g);
	}

	public void paint(Graphics g)
	{
		Dimension size = getSize();
		Dimension d = getDrawSize();
		g.setColor(getBackground());
		// Only the margins beside and below the image are filled; the renderer covers the image
		// area.
		if (size.width > d.width)
			g.fillRect(d.width, 0, size.width - d.width, size.height);
		if (size.height > d.height)
			g.fillRect(0, d.height, size.width, size.height - d.height);
		if (rdr == null) {
			g.fillRect(0, 0, d.width, d.height);
			g.setColor(Color.lightGray);
			FontMetrics fm = g.getFontMetrics();
			String s = T.__("Console not connected");
			g.drawString(s, (size.width - fm.stringWidth(s)) / 2, size.height / 2);
			return;
		}
		rdr.paint(g, true, d);
	}

	// events

	public void processEvent(AWTEvent e)
	{
		if (e instanceof KeyEvent) {
			if (eventsEnabled && isConnected())
				processKey((KeyEvent) e);
		} else if (e instanceof MouseEvent) {
			if (eventsEnabled && isConnected())
				processMouse((MouseEvent) e);
		} else if (e instanceof FocusEvent) {
			// keys held while the focus goes are released on the device
			if (e.getID() == FocusEvent.FOCUS_LOST && eventsEnabled)
				releaseHeldKeys();
		} else if (e instanceof ComponentEvent) {
			// A resize refits the scale while fitting.
			if (e.getID() == ComponentEvent.COMPONENT_RESIZED && scaleToFit) {
				fitScale();
				repaint();
			}
		}
		if (e.getSource() == this)
			super.processEvent(e);
	}

	/**
	 * True once the login is done: a key or pointer message written into the handshake would
	 * break it.
	 */
	private boolean isConnected()
	{
		RFBHandler h = scp.currentRFBHandler;
		return h != null && h.rfbProto != null && h.rfbProto.connected();
	}

	private KeyTranslator getTranslator()
	{
		KbdLayout l = keh.getActualLayout();
		String lname = l != null ? l.getName() : ServerConsolePanelBase.defkbd;
		// Rebuilt when the device's layout name changes or the locale reset it.
		if (translator == null || !lname.equals(translatorLayout)) {
			translator = KbdFactory.getInstance().getKeyTranslator(lname, kbdLocale);
			translatorLayout = lname;
		}
		return translator;
	}

	private void processKey(KeyEvent ke)
	{
		int id = ke.getID();
		// Always consumed, also in monitor mode.
		ke.consume();
		if (monitor)
			return;

		// Alt+Enter and Alt+F11 switch full screen; the key itself stays here
		if (id == KeyEvent.KEY_PRESSED && (ke.getModifiersEx() & InputEvent.ALT_DOWN_MASK) != 0
			&& (ke.getKeyCode() == KeyEvent.VK_ENTER || ke.getKeyCode() == KeyEvent.VK_F11)) {
			swallowCode = ke.getKeyCode();
			releaseHeldKeys();
			scp.changeMode();
			return;
		}
		// After the full-screen hotkey, its repeats, typed and release events are dropped. A press
		// of any other key ends this.
		if (swallowCode != -1) {
			if (id == KeyEvent.KEY_TYPED)
				return;
			if (ke.getKeyCode() == swallowCode) {
				if (id == KeyEvent.KEY_RELEASED)
					swallowCode = -1;
				return;
			}
			if (id == KeyEvent.KEY_PRESSED)
				swallowCode = -1;
		}

		KeyTranslator kt = getTranslator();
		// Without a translator, or for an unknown key, nothing is sent.
		Short keynr = kt == null ? null : kt.translateKeyEvent(ke);
		if (debug)
			logger.println("key " + id + " code=" + ke.getKeyCode() + " char="
				+ (int) ke.getKeyChar() + " -> " + keynr);
		if (keynr == null)
			return;

		if (id == KeyEvent.KEY_PRESSED) {
			// A new press cancels an earlier "already released" mark, so its release is sent.
			released.removeElement(keynr);
			// Repeats of the swallowed sync key are not sent either.
			if (keynr.equals(swallowKey))
				return;
			// held has no duplicates, but repeated presses still go to the device.
			if (!held.contains(keynr))
				held.addElement(keynr);
			// Matches once every sync key is held. Only the last key pressed is swallowed; the
			// others were already sent.
			if (isSyncKey()) {
				// the key completing the sync hotkey is not sent
				swallowKey = keynr;
				if (mhandler != null && mhandler.proto != null)
					mhandler.handleMouseSyncKey();
				return;
			}
		} else if (id == KeyEvent.KEY_RELEASED) {
			// already released on the device when the focus went or the screen mode changed
			if (released.removeElement(keynr))
				return;
			held.removeElement(keynr);
			if (keynr.equals(swallowKey)) {
				swallowKey = null;
				return;
			}
		} else if (keynr.equals(swallowKey)) {
			return;
		}
		keh.handleHardKbdEvent(keynr, id);
	}

	/**
	 * Releases the held keys on the device; their own releases, when they come, are not sent
	 * again.
	 */
	private void releaseHeldKeys()
	{
		// The keys are moved to released, so their later local releases are not sent twice.
		keh.releaseAllKeys();
		for (int i = 0; i < held.size(); i++)
			if (!released.contains(held.elementAt(i)))
				released.addElement(held.elementAt(i));
		held.removeAllElements();
	}

	private boolean isSyncKey()
	{
		// An empty or broken hotkey never matches.
		if (synckeys.length == 0)
			return false;
		for (int i = 0; i < synckeys.length; i++)
			if (!held.contains(synckeys[i]))
				return false;
		return true;
	}

	private void processMouse(MouseEvent me)
	{
		if (monitor || mhandler == null || mhandler.proto == null)
			return;
		// A click gives the canvas the focus for keys.
		if (me.getID() == MouseEvent.MOUSE_PRESSED)
			requestFocus();
		// the handler gets the device's screen coordinates
		Point p = toDevice(me.getX(), me.getY());
		// Everything but the coordinates is copied.
		MouseEvent de = new MouseEvent(this, me.getID(), me.getWhen(), me.getModifiersEx(),
			p.x, p.y, me.getClickCount(), me.isPopupTrigger(), me.getButton());
		mhandler.processMouseEvent(de);
		// oldPos stays local, so an event made from it (Intelligent Sync) maps the same way again
		mhandler.oldPos.x = me.getX();
		mhandler.oldPos.y = me.getY();
	}
}
