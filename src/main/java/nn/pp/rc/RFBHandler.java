package nn.pp.rc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.PrintStream;

import nn.pp.rckbd.KeyboardEvent;
import nn.pp.rckbd.KeyboardListener;

/**
 * A console connection speaking RFB: the renderers for 8 and 16 bits per pixel, the protocol,
 * the forensic panel and the repaint timer. Keys fired by the keyboard handler go to the device.
 */
public abstract class RFBHandler extends RCHandler implements ActionListener, KeyboardListener {

	RFBRenderer rdr, rdr8, rdr16;
	RFBproto rfbProto;
	ForensicPanel forensicPanel;
	GenericTimer repaint_timer;
	boolean repaint_scheduled = false;
	boolean fps = false;
	boolean pendingFormatChange = false;

	public RFBHandler() {
		super();
	}

	public RFBHandler(RCHandler parent, RFBProfile profile) {
		super(parent, profile);
	}

	public RFBHandler(
			ServerConsolePanelBase scp,
			RCCanvasPanel canvas,
			ChatFrame chat,
			TrafficMonitor tmoni,
			VideoSettingsFrame vsframe,
			MouseHandler mhandler_abs, MouseHandler mhandler_rel,
			PrintStream logger,
			RFBProfile profile) {
		super(scp, canvas, chat, tmoni, vsframe, mhandler_abs, mhandler_rel, logger, profile);
	}

	public abstract void init(
			ServerConsolePanelBase scp,
			RCCanvasPanel canvas,
			ChatFrame chat,
			TrafficMonitor tmoni,
			VideoSettingsFrame vsframe,
			MouseHandler mhandler_abs, MouseHandler mhandler_rel,
			PrintStream logger,
			RFBProfile profile);

	abstract void sendFullFramebufferUpdateRequest() throws IOException;

	/**
	 * The renderer for true colour (16 bits per pixel) or for 8-bit colour, drawing on the canvas;
	 * it is kept as rdr16 or rdr8 so the handler uses one renderer per depth.
	 */
	RFBRenderer loadRFBRenderer(RCCanvasPanel canvas, boolean trueColor) {
		if (trueColor) {
			rdr16 = new TrueColorRFBRenderer(canvas);
			return rdr16;
		}
		rdr8 = new StdByteColorRFBRenderer(canvas);
		return rdr8;
	}

	/** Hands the protocol to the renderer, the canvas and the mouse handlers, then connects. */
	public void connect() {
		// Renderer, canvas and mouse handlers get the protocol before the thread starts, so none
		// of them finds it unset.
		rdr.setRFBProto(rfbProto);
		canvas.setRCRenderer(rdr);
		if (mhandler_abs != null)
			mhandler_abs.proto = proto;
		if (mhandler_rel != null)
			mhandler_rel.proto = proto;
		super.connect();
	}

	public void disconnect() {
		// The thread is cleared before the socket closes, so the resulting IOException is not
		// logged as a failure.
		super.disconnect();
		if (repaint_timer != null)
			repaint_timer.stop();
		// Closed only when a socket exists.
		if (rfbProto != null && rfbProto.sock != null)
			rfbProto.close();
	}

	/** Switches the logging of the frame rate on and off. */
	public void switchFPS() {
		fps = !fps;
		logger.println("fps " + (fps ? T.__("on") : T.__("off")));
	}

	/** The repaint timer: a long update is repainted between its rectangles. */
	public void actionPerformed(ActionEvent e) {
		// Only sets a flag; the repaint is done where the flag is read.
		repaint_scheduled = true;
	}

	public void fired(KeyboardEvent event) {
		try {
			writeKeyboardEvent(event.keycode);
		} catch (IOException e) {
			// A key that can't be written is logged and dropped.
			logger.println(T.__("Can't write keycode:") + " " + e.getMessage());
		}
	}
}
