package nn.pp.rc;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

/**
 * One remote console connection: its classes (panel, canvas, chat, traffic monitor, video
 * settings, mouse handlers, logger, profile) and the thread that runs its protocol.
 */
public abstract class RCHandler implements Runnable {

	ServerConsolePanelBase scp;
	RCCanvasPanel canvas;
	ChatFrame chat;
	TrafficMonitor tmoni;
	VideoSettingsFrame vsframe;
	MouseHandler mhandler_abs;
	MouseHandler mhandler_rel;
	PrintStream logger;
	RFBProfile profile;
	RCProto proto;

	Thread thread;

	public RCHandler() {
	}

	/** A further handler that works with the classes of its parent and a profile of its own. */
	public RCHandler(RCHandler parent, RFBProfile profile) {
		// Shares the parent's panel, canvas, windows, mouse handlers and logger; only the profile
		// is its own.
		setClasses(parent.scp, parent.canvas, parent.chat, parent.tmoni,
			parent.vsframe, parent.mhandler_abs, parent.mhandler_rel,
			parent.logger, profile);
	}

	public RCHandler(
			ServerConsolePanelBase scp,
			RCCanvasPanel canvas,
			ChatFrame chat,
			TrafficMonitor tmoni,
			VideoSettingsFrame vsframe,
			MouseHandler mhandler_abs, MouseHandler mhandler_rel,
			PrintStream logger,
			RFBProfile profile) {
		setClasses(scp, canvas, chat, tmoni, vsframe, mhandler_abs,
			mhandler_rel, logger, profile);
	}

	public void setClasses(
			ServerConsolePanelBase scp,
			RCCanvasPanel canvas,
			ChatFrame chat,
			TrafficMonitor tmoni,
			VideoSettingsFrame vsframe,
			MouseHandler mhandler_abs, MouseHandler mhandler_rel,
			PrintStream logger,
			RFBProfile profile) {
		this.scp = scp;
		this.canvas = canvas;
		this.chat = chat;
		this.tmoni = tmoni;
		this.vsframe = vsframe;
		this.mhandler_abs = mhandler_abs;
		this.mhandler_rel = mhandler_rel;
		this.logger = logger;
		this.profile = profile;
	}

	/** Starts the connection thread. */
	public void connect() {
		// For example, the thread is named "RC Console".
		thread = new Thread(this, "RC " + mode());
		thread.start();
	}

	/** Ends the connection; the thread ends when its protocol sees the closed connection. */
	public void disconnect() {
		// A null thread marks an intended end, so run() then logs no error.
		thread = null;
	}

	public String mode() {
		return "Console";
	}

	public void run() {
		try {
			establishConnection();
		} catch (IOException e) {
			logger.println(mode() + ": " + T.__("unable to connect!") + " " + e.getMessage());
			// A failed connect reports disconnected without connected ever having been called.
			scp.disconnected(this);
			return;
		}

		// connected is reported only after establishConnection returns.
		scp.connected(this);
		try {
			showQuitMsg(processProtocol());
		} catch (IOException e) {
			// A connection closed by disconnect() ends the protocol with an exception too.
			if (thread != null)
				logger.println(mode() + ": " + T.__("terminated!") + " " + e.getMessage());
		}
		// Reached after a quit or an IOException alike.
		scp.disconnected(this);
	}

	protected abstract void establishConnection() throws IOException;

	/** Runs the protocol until the server quits; returns the quit reason. */
	protected abstract int processProtocol() throws IOException;

	protected abstract void showQuitMsg(int reason);

	protected abstract void writeKeyboardEvent(byte keycode) throws IOException;

	protected abstract void writeKvmSwitchEvent(short newport) throws IOException;

	public abstract void sendPlay() throws IOException;

	public abstract void sendPause() throws IOException;

	public abstract void sendStop() throws IOException;

	public abstract void sendSpeed(int speed) throws IOException;

	public abstract void sendSeek(Date pos) throws IOException;
}
