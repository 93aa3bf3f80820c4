/*
 * Builds a window of sliders and buttons for the device's picture settings. Each slider move or
 * button press becomes one VideoSettingsEvent on the prime connection's proto. Values flow both
 * ways: updateVideoSettings puts the device's reply into the sliders with the updating flag set,
 * so adjustmentValueChanged then only refreshes the labels. The constructor's permission level and
 * type decide which sliders exist. Monitor mode disables the sliders and buttons and also makes
 * sendEvent return before sending.
 */
package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintStream;
import java.text.MessageFormat;

/**
 * The Video Settings window: the device's picture settings for the current video mode. Opening
 * it asks the device for its values (VideoSettingsRequest); every change is sent at once as a
 * VideoSettingsEvent [event, value]. Events: 0 brightness, 1-3 contrast red, green, blue,
 * 4 clock, 5 phase, 6 horizontal offset, 7 vertical offset, 8 save changes, 9 undo changes,
 * 10 reset all modes, 11 reset this mode, 12 auto adjust (the toolbar's button).
 */
public class VideoSettingsFrame extends Frame implements AdjustmentListener, ActionListener
{
	/**
	 * Numbers 0 to 7 also index bars and values.
	 */
	static final byte EV_BRIGHTNESS = 0;
	static final byte EV_CONTRAST_RED = 1;
	static final byte EV_CONTRAST_GREEN = 2;
	static final byte EV_CONTRAST_BLUE = 3;
	static final byte EV_CLOCK = 4;
	static final byte EV_PHASE = 5;
	static final byte EV_X_OFFSET = 6;
	static final byte EV_Y_OFFSET = 7;
	static final byte EV_SAVE = 8;
	static final byte EV_UNDO = 9;
	static final byte EV_RESET_ALL = 10;
	static final byte EV_RESET_MODE = 11;

	private ServerConsolePanelBase scp;
	private PrintStream logger;
	private boolean debug;
	/**
	 * While true, sendEvent returns without sending.
	 */
	private boolean monitorMode;

	private Label modeLabel = new Label(T.__("n/a"));
	/** the sliders, indexed by event number 0-7; null where the permissions leave one out */
	private Scrollbar[] bars = new Scrollbar[8];
	private Label[] values = new Label[8];
	private Button save, undo, resetAll, resetMode;
	/** true while updateVideoSettings moves the sliders, so no events are sent back */
	private boolean updating = false;

	public VideoSettingsFrame(ServerConsolePanelBase scp, String boardname, PrintStream logger,
		boolean debug, boolean monitorMode, int vs_perms, boolean vs_type_full)
	{
		super(T.__("Video Settings") + ((boardname != null && boardname.length() > 0) ?
			" - " + boardname : ""));
		this.scp = scp;
		this.logger = logger;
		this.debug = debug;

		setLayout(new BorderLayout());
		add(modeLabel, BorderLayout.NORTH);

		// Three columns per row: the name, the slider and its value label.
		Panel grid = new Panel(new GridLayout(0, 3, 4, 2));
		// standard permission: brightness and contrast; advanced adds the timing settings
		addBar(grid, EV_BRIGHTNESS, T.__("Brightness"), 127);
		addBar(grid, EV_CONTRAST_RED, T.__("Contrast Red"), 255);
		addBar(grid, EV_CONTRAST_GREEN, T.__("Contrast Green"), 255);
		addBar(grid, EV_CONTRAST_BLUE, T.__("Contrast Blue"), 255);
		// A vs_perms of 2 or more adds the offsets, and clock and phase also need vs_type_full.
		// Otherwise bars 4 to 7 stay null, and setBar, setMonitorMode and adjustmentValueChanged
		// check for null before using a slider.
		if (vs_perms >= 2) {
			if (vs_type_full) {
				addBar(grid, EV_CLOCK, T.__("Clock"), 4095);
				addBar(grid, EV_PHASE, T.__("Phase"), 31);
			}
			addBar(grid, EV_X_OFFSET, T.__("Horizontal Offset"), 1023);
			addBar(grid, EV_Y_OFFSET, T.__("Vertical Offset"), 255);
		}
		add(grid, BorderLayout.CENTER);

		Panel buttons = new Panel(new FlowLayout(FlowLayout.CENTER));
		save = addButton(buttons, T.__("Save Changes"));
		undo = addButton(buttons, T.__("Undo Changes"));
		resetMode = addButton(buttons, T.__("Reset this Mode"));
		resetAll = addButton(buttons, T.__("Reset All Modes"));
		add(buttons, BorderLayout.SOUTH);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				setVisible(false);
			}
		});
		setMonitorMode(monitorMode);
		pack();
	}

	private void addBar(Panel p, int ev, String name, int max)
	{
		// A visible amount of 1 with maximum max+1 lets the value reach exactly max; e.g.
		// brightness spans 0 to 127.
		Scrollbar sb = new Scrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, max + 1);
		sb.addAdjustmentListener(this);
		bars[ev] = sb;
		values[ev] = new Label("0   ");
		p.add(new Label(name));
		p.add(sb);
		p.add(values[ev]);
	}

	private Button addButton(Panel p, String name)
	{
		Button b = new Button(name);
		b.addActionListener(this);
		p.add(b);
		return b;
	}

	private RFBproto getProto()
	{
		RFBHandler h = scp.primeRFBHandler;
		return h == null ? null : h.rfbProto;
	}

	/** Opening the window asks the device for the current values */
	public void setVisible(boolean b)
	{
		// Sends a request only when a hidden window is being shown, not on a repeated
		// setVisible(true).
		if (b && !isVisible()) {
			try {
				RFBproto p = getProto();
				if (p == null)
					throw new java.io.IOException(T.__("not connected"));
				p.writeVideoSettingsRequest(RFBproto.VSRequestNow);
			} catch (Exception e) {
				logger.println(T.__("Could not send VideoSettings request") + " " + e.getMessage());
			}
		}
		super.setVisible(b);
	}

	/** The device's values, as it sent them */
	public void updateVideoSettings(VideoSettings vs)
	{
		updating = true;
		try {
			modeLabel.setText(MessageFormat.format(T.__("{0}x{1} {2}Hz"),
				new Object[] { "" + vs.x_res, "" + vs.y_res, "" + vs.refresh }));
			setBar(EV_BRIGHTNESS, vs.brightness);
			setBar(EV_CONTRAST_RED, vs.contrast_red);
			setBar(EV_CONTRAST_GREEN, vs.contrast_green);
			setBar(EV_CONTRAST_BLUE, vs.contrast_blue);
			// setBar skips sliders that were never created, so values for left-out settings are
			// dropped.
			setBar(EV_CLOCK, vs.clock);
			setBar(EV_PHASE, vs.phase);
			setBar(EV_X_OFFSET, vs.x_offset);
			// A positive limit from the device replaces the constructor's 255; y_max_offset 40
			// gives maximum 41, so values 0 to 40.
			if (bars[EV_Y_OFFSET] != null && vs.y_max_offset > 0)
				bars[EV_Y_OFFSET].setMaximum(vs.y_max_offset + 1);
			setBar(EV_Y_OFFSET, vs.y_offset);
		} finally {
			updating = false;
		}
	}

	private void setBar(int ev, int value)
	{
		if (bars[ev] == null)
			return;
		// A value past the range widens the slider instead of being clamped: brightness 200 raises
		// the maximum from 128 to 201.
		if (value >= bars[ev].getMaximum())
			bars[ev].setMaximum(value + 1);
		bars[ev].setValue(value);
		values[ev].setText("" + value);
	}

	public void setMonitorMode(boolean moni)
	{
		monitorMode = moni;
		for (int i = 0; i < bars.length; i++)
			if (bars[i] != null)
				bars[i].setEnabled(!moni);
		save.setEnabled(!moni);
		undo.setEnabled(!moni);
		resetMode.setEnabled(!moni);
		resetAll.setEnabled(!moni);
	}

	public void adjustmentValueChanged(AdjustmentEvent e)
	{
		// Finds the event number by matching the source by identity; the label follows every move,
		// but only moves by the user are sent.
		for (int i = 0; i < bars.length; i++) {
			if (bars[i] == e.getSource()) {
				values[i].setText("" + bars[i].getValue());
				if (!updating)
					sendEvent((byte) i, bars[i].getValue());
			}
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();
		if (src == save) {
			sendEvent(EV_SAVE, 0);
		} else if (src == undo) {
			sendEvent(EV_UNDO, 0);
		} else if (src == resetMode) {
			// Only the two reset buttons ask for confirmation; save and undo send at once.
			if (confirm(T.__("Do you really want to reset this mode to its factory setting?")))
				sendEvent(EV_RESET_MODE, 0);
		} else if (src == resetAll) {
			if (confirm(T.__("Do you really want to reset all settings to their factory setting?")))
				sendEvent(EV_RESET_ALL, 0);
		}
	}

	private boolean confirm(String msg)
	{
		// The answer is read from d.yes after show returns and before the dialog is disposed.
		ConfirmDialog d = new ConfirmDialog(msg, T.__("Confirmation"), 1, true);
		d.setLocationRelativeTo(this);
		d.show();
		boolean ok = d.yes;
		d.dispose();
		return ok;
	}

	private void sendEvent(byte ev, int value)
	{
		if (monitorMode)
			return;
		try {
			RFBproto p = getProto();
			if (p == null)
				throw new java.io.IOException(T.__("not connected"));
			// Sent as a short; the constructor's slider maxima, up to 4095, fit in it.
			p.writeVideoSettingsEvent(ev, (short) value);
			if (debug)
				logger.println("VideoSettings event " + ev + " " + value);
		} catch (Exception ex) {
			logger.println(T.__("Could not send VideoSettings event") + " " + ex.getMessage());
		}
	}

	public Window getAsWindow()
	{
		return this;
	}

	public void close()
	{
		// Hides through Frame's own setVisible, then releases the window's resources.
		super.setVisible(false);
		dispose();
	}
}
