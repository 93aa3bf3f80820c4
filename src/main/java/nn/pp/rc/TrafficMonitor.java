/*
 * A timer started in the constructor, with this object as listener, drives actionPerformed. Each
 * run drains the current connection's input and output byte counters and the frame count that
 * increaseFPSCount builds up. It scales each by the real time since the last run and writes the
 * text through scp.setTitle. The frame count is shared between the two methods and guarded by this
 * object's lock.
 */
package nn.pp.rc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

/**
 * Shows about once a second, in the panel's status line, the frames per second and the bytes
 * per second the connection receives (In) and sends (Out).
 */
public class TrafficMonitor implements ActionListener {

	ServerConsolePanelBase scp;
	boolean fpsEnabled = false;
	int fpsCount = 0;
	/**
	 * Time of the previous sample, so rates use the real interval between timer runs.
	 */
	long last;

	public TrafficMonitor(ServerConsolePanelBase scp) {
		this.scp = scp;
		last = System.currentTimeMillis();
		new GenericTimer(1000, this).start();
	}

	public void enableFPS(boolean enable) {
		fpsEnabled = enable;
	}

	public synchronized void increaseFPSCount() {
		fpsCount++;
	}

	/**
	 * Integer division: 1023 shows as B/s, and anything from 1024 to 2047 shows as 1 KB/s.
	 */
	private static String rate(long bytes) {
		if (bytes >= 1024)
			return (bytes / 1024) + " " + T.__("KB/s");
		return bytes + " " + T.__("B/s");
	}

	public void actionPerformed(ActionEvent e) {
		long now = System.currentTimeMillis();
		// At least 1 ms, so the divisions below never divide by zero; e.g. 5120 bytes over 1250 ms
		// gives 5120*1000/1250 = 4096, shown as 4 KB/s.
		long ms = Math.max(1, now - last);
		last = now;

		long in = 0, out = 0;
		// Read once into locals; with no handler, proto or stream, both counts stay 0 and the line
		// shows 0 B/s.
		RFBHandler h = scp.currentRFBHandler;
		RFBproto p = (h != null) ? h.rfbProto : null;
		if (p != null && p.min != null && p.mout != null) {
			in = p.min.getAndClearIn().countC;
			out = p.mout.getAndClearOut();
		}
		int frames;
		// Read and reset under the same lock as increaseFPSCount, so no frame counted between the
		// two steps is lost.
		synchronized (this) {
			frames = fpsCount;
			fpsCount = 0;
		}

		String text = "   ";
		if (fpsEnabled)
			text += T.__("Fps:") + " " + (frames * 1000 / ms) + " ";
		text += MessageFormat.format(T.__("In: {0} Out: {1}"),
			new Object[] { rate(in * 1000 / ms), rate(out * 1000 / ms) });
		scp.setTitle(text);
	}
}
