package nn.pp.drvredir;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import nn.pp.rc.RFBProfile;
import nn.pp.rc.T;

/**
 * One row of controls for a single redirection slot. msNo is the number of slots and msIndex is
 * this slot's 0-based index.
 */
class DrvRedirSettingsPanel extends JPanel implements ActionListener
{
	void debug(String text) {
	}

	ConnectionHandler handler;

	DrvRedirNative drvAccess;

	RFBProfile profile;
	PrintStream logger;

	JLabel drvLabel;
	StatusLabel statusLabel;
	JButton
	connectDriveButton,
	connectIsoButton,
	disconnectButton;

	int msNo, msIndex;

	/**
	 * Creates new DrvRedirSettingsPanel.
	 *
	 * @param profile the RFBProfile for the current connection
	 * @param logger the PrintStream for status messages
	 */
	public DrvRedirSettingsPanel(RFBProfile profile, PrintStream logger, int msNo, int msIndex, DrvRedirNative drvAccess) {
		this.profile = profile;
		this.logger = logger;
		this.msNo = msNo;
		this.msIndex = msIndex;
		this.drvAccess = drvAccess;

		addLayout();
		// This must run after addLayout because it touches buttons and statusLabel. With no
		// handler yet, it only resets the controls and the status.
		disconnect(true);
		// The disconnect button stays hidden until setDisconnectButtonVisible is called.
		disconnectButton.setVisible(false);
	}

	public void setDisconnectButtonVisible() {
		disconnectButton.setVisible(true);
	}

	/**
	 * Disconnects the ConnectionHandler if it is connected and
	 * frees all resources.
	 */
	public void close() {
		disconnect(true);
		hide();
	}

	public void setEnabled(boolean enabled) {
		if(!enabled) {
			disconnect(true);
			// Disabling drops any active redirection and greys out every control. Re-enabling does
			// not restore the previous control state.
			enableControls(true, false);
		}

		super.setEnabled(enabled);
	}

	/**
	 * Builds up the panel with controls, labels and texts.
	 */
	private void addLayout() {
		this.setLayout(new BorderLayout());

		JPanel p1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 1));
		// drive/cd image name
		if(msNo == 1)
			p1.add(drvLabel = new JLabel(T.__("Drive:")));
		else
			p1.add(drvLabel = new JLabel(T.__("Drive") +" "+ (msIndex+1) + ":"));
		p1.add(new JLabel(""));

		// connect controls + status label
		if (drvAccess != null)
			p1.add(connectDriveButton = new JButton(T.__("Connect Drive")));
		p1.add(connectIsoButton = new JButton(T.__("Connect ISO")));
		p1.add(disconnectButton = new JButton(T.__("Disconnect")));

		p1.add(new JLabel(""));

		add(p1, BorderLayout.WEST);
		add(statusLabel = new StatusLabel(), BorderLayout.CENTER);

		if (connectDriveButton != null)
			connectDriveButton.addActionListener(this);

		if (connectIsoButton != null)
			connectIsoButton.addActionListener(this);

		if (disconnectButton != null)
			disconnectButton.addActionListener(this);

		enableControls(false, false);
	}

	/**
	 * Enables/disables certain buttons depending on current connection state.
	 *
	 * @param disableAll if everything should be disabled
	 * @param connected whether a connection is established
	 */
	private void enableControls(boolean disableAll, boolean connected) {
		drvLabel.setEnabled(!disableAll);
		statusLabel.setEnabled(!disableAll);

		if(connectDriveButton != null)
			connectDriveButton.setEnabled(disableAll? false : !connected);
		if(connectIsoButton != null)
			connectIsoButton.setEnabled(disableAll? false : !connected);

		if(disconnectButton != null)
			disconnectButton.setEnabled(disableAll? false : connected);
	}

	/**
	 * ActionListener Event handler
	 */
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if(src == connectDriveButton) {
			// Choosing and connecting can block on a dialog or the network, so they run off the
			// event thread.
			new Thread() {
				public void run() {
					connectDrive();
				}
			}.start();
		} else if(src == connectIsoButton) {
			new Thread() {
				public void run() {
					connectIso();
				}
			}.start();
		} else if(src == disconnectButton) {
			disconnect(true);
		}
	}

	/**
	 * Gets the nearest parent frame of this component.
	 *
	 * @return the parent frame
	 */
	private JFrame getParentFrame() {
		// Returns null when no JFrame encloses the panel. The chooser dialog then has no owner.
		JFrame frame = null;

		Component parent = this;
		while (parent != null) {
			if(parent instanceof JFrame) {
				frame = (JFrame)parent;
				break;
			}
			parent = parent.getParent();
		}

		return frame;
	}

	/**
	 * connectDrive
	 * Asks the user which drive should be redirected and establishes
	 * a ConnectionHandler for drive redirection
	 */
	private void connectDrive() {
		ConnectionHandlerDrive h;
		// The handler is stored before the user chooses. A cancelled or failed choice still leaves
		// it set until disconnect(false) clears it.
		handler = h = new ConnectionHandlerDrive(profile, this, drvAccess, logger, msIndex);

		try {
			h.chooseDrive(getParentFrame());

			handler.connect();
			enableControls(false, true);
			logger.println(T.__("Drive Redirection established (Drive ")
			    + h.drive + ").");
			statusLabel.setDrive(h.drive);
		}
		catch(Exception ex) {
			logger.println(ex.getMessage()==null? "" : ex.getMessage());
			// On failure, the handler is released and the connect buttons come back, without the
			// "disconnected" message.
			disconnect(false);
		}
	}

	/**
	 * connectIso
	 * Asks the user which <iso file> should be redirected and establishes
	 * a ConnectionHandlerISO for drive redirection
	 */
	private void connectIso() {
		ConnectionHandlerIso h;
		handler = h = new ConnectionHandlerIso(profile, this, logger, msIndex);

		try {
			h.chooseIsoFile(getParentFrame());

			handler.connect();
			enableControls(false, true);
			logger.println(T.__("ISO Drive Redirection established (")
			    +h.filename+").");
			statusLabel.setIso(h.filename);
		}
		catch(Exception ex) {
			// A null exception message is shown as "Error opening file" here, whereas the drive
			// path prints an empty line.
			logger.println(ex.getMessage()==null? "Error opening file" : ex.getMessage());
			disconnect(false);
		}
	}

	/**
	 * disconnect
	 * if handler != null a open connection is disconnected
	 * if showInfo == true the status label and a message in the
	 * logger (redir output window) is set.
	 *
	 * @param showInfo whether to show status information
	 */
	private void disconnect(boolean showInfo) {
		debug("Disconnecting.");

		if(handler != null) {
			handler.disconnect();
			handler = null;
		}

		enableControls(false, false);

		if(showInfo) {
			logger.println("Drive Redirection disconnected.");
			statusLabel.setDisconnected();
		}
	}

	/**
	 * disconnected
	 * Called by the handler if the current connection should be
	 * closed
	 *
	 * @param byServer whether disconnected by server
	 */
	public void disconnected(boolean byServer) {
		debug("Have been disconnected by " + (byServer? "Server" : "User"));

		// When the server drops the link, the handler still has to be released. In the user case,
		// only the message is printed.
		if(byServer) {
			disconnect(false);
			logger.println("Disconnected by the device!");
		} else {
			logger.println("Successfully disconnected!");
		}

		statusLabel.setDisconnected();
	}

	public void setConnectButtonEnabled(boolean isEnabled) {
		if (connectDriveButton != null)
			connectDriveButton.setEnabled(isEnabled);
		connectIsoButton.setEnabled(isEnabled);
	}

	public boolean isConnectButtonEnabled() {
		// The ISO button always exists, so it stands in for both connect buttons.
		return connectIsoButton.isEnabled();
	}

	public void setDisconnectButtonEnabled(boolean isEnabled) {
		disconnectButton.setEnabled(isEnabled);
	}

	public boolean isDisconnectButtonEnabled() {
		return disconnectButton.isEnabled();
	}

}
/**
 * DrvRedirSettingsPanel.java ends here.
 */
