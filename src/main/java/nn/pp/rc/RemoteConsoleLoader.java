/*
 * Builds and starts the console component from named parameters supplied by a ParameterReader.
 * init reads keyboard, mouse, monitor and permission options, and readProfile builds an RFBProfile
 * with the connection, authentication, encoding and replay settings. init then creates the console
 * panel and either wraps it in its own frame or adds it to this panel. destroy closes the frame if
 * there is one and otherwise the panel, and the state-message methods return false or 0 until a
 * panel exists.
 */
package nn.pp.rc;

import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.IllegalComponentStateException;
import java.awt.Panel;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import nn.pp.rckbd.KbdFactory;

/**
 * This is a simple class that extends Panel and creates an actual ServerConsole
 * component. It is used as a generic loader for ServerConsole. It can play both
 * applet and application roles.
 * 
 */
public class RemoteConsoleLoader extends Panel {
	ParameterReader reader;
	StateMessageInterface stateMessenger;
	public ServerConsolePanelBase scpanel = null;
	ServerConsoleFrame scframe = null;
	boolean inFrame;

	RemoteConsoleLoader(ParameterReader reader, StateMessageInterface stateMessenger) {
	    this.reader = reader;
        this.stateMessenger = stateMessenger;
    }
	
	
	public void destroy() {
		if (scframe != null)
			scframe.close();
		else
			scpanel.close();
		scpanel = null;
		TimerQueue.cleanUp();
	}

	public void setOnCloseURL(String url, String target) {
		if (scframe != null)
			scframe.setOnCloseURL(url, target);
	}

	public boolean displayStateMsg() {
		if (scpanel != null)
			return scpanel.displayStateMsg();
		return false;
	}

	public int adjustStateMsgPos(int height) {
		if (scpanel != null)
			return scpanel.adjustStateMsgPos(height);
		return 0;
	}

    public void init(
        boolean inFrame,
        boolean start)
        throws Exception {
        init(inFrame, null, null, start);

    }
	
	public void init(
		boolean inFrame,
		URL codeBase,
		AppletContext appletContext,
		boolean start)
		throws Exception {
		this.inFrame = inFrame;
		KbdFactory.applet_codebase = codeBase;
		JVMVersionInfo verInfo = JVMVersionInfo.getJVMVersionInfo();
		setLayout(new BorderLayout());
		RFBProfile profile = readProfile();
		String boardname = reader.readParameter("BOARD_NAME", false);
		if (boardname == null)
			boardname = new String("");

		// Labels, codes and names are read as three separate indexed lists, and each stops at its
		// own first missing index, so their lengths can differ.
		String hotkeys[] = reader.readArrayParameter("hotkey_");
		String hotkeycodes[] = reader.readArrayParameter("hotkeycode_");
		String hotkeynames[] = reader.readArrayParameter("hotkeyname_");
		int keypause;
		// A missing or non-numeric hotkeypause makes parseInt throw, so the pause falls back to
		// 100.
		try {
			keypause = Integer.parseInt(reader.readParameter("hotkeypause", false));
		} catch (Exception e) {
			keypause = 100;
		}

		// "yes" turns the monitor on and keeps the permission flag set; "sticky" turns it on and
		// clears the flag. Any other value, or none, leaves the monitor off with the flag set.
		boolean monitorOn = false;
		boolean monitorPerm = true;
		String s = reader.readParameter("MONITOR_MODE", false);
		if (s != null) {
			if (s.equals("yes")) {
				monitorOn = true;
			} else if (s.equals("sticky")) {
				monitorOn = true;
				monitorPerm = false;
			}
		}

		// on gives permission and on; off gives permission only; sticky gives on only; no gives
		// neither. Any other value also gives neither.
		boolean exclusiveOn = false;
		boolean exclusivePerm = false;
		s = reader.readParameter("EXCLUSIVE_PERM", false);
		if (s != null) {
			if (s.equals("on")) {
				exclusivePerm = true;
				exclusiveOn = true;
			} else if (s.equals("off")) {
				exclusivePerm = true;
				exclusiveOn = false;
			} else if (s.equals("sticky")) {
				exclusivePerm = false;
				exclusiveOn = true;
			} else if (s.equals("no")) {
				exclusivePerm = false;
				exclusiveOn = false;
			}
		}

		String localcursor = reader.readParameter("LOCAL_CURSOR", false);

		String synckey = reader.readParameter("MOUSESYNC_KEY", false);
		String synckeycodes = reader.readParameter("MOUSESYNC_KEYCODE", false);
		String wle = reader.readParameter("WLAN_ENABLED", false);
		boolean is_wlanEnabled = (wle != null) && wle.equals("yes");

		boolean exclusiveMouse = false;
		s = reader.readParameter("EXCLUSIVE_MOUSE", false);
		if (s != null && s.equals("yes")) {
			exclusiveMouse = true;
		}

		String vs_type_s = reader.readParameter("VS_TYPE", false);
		boolean vs_type_full = true;
		if (vs_type_s != null && vs_type_s.equals("offset")) {
			vs_type_full = false;
		}

		String vs_std = reader.readParameter("VS_PERM_STD", false);
		String vs_adv = reader.readParameter("VS_PERM_ADV", false);
		// The advanced permission wins: with both values "yes", as in the standalone application's
		// parameters, vs_perms is 2. Only the standard one gives 1, and neither gives 0.
		int vs_perms = 0;
		if (vs_adv != null && vs_adv.equals("yes")) {
			vs_perms = 2;
		} else if (vs_std != null && vs_std.equals("yes")) {
			vs_perms = 1;
		}

		boolean use_iip = false;
		String use_iip_s = reader.readParameter("USE_IIP", false);
		if (use_iip_s != null && use_iip_s.equals("yes")) {
			use_iip = true;
		}

		// Component.getLocale throws IllegalComponentStateException while this panel has no locale
		// of its own and no parent. The call is retried up to ten times, 500 ms apart (about five
		// seconds), before US English is used.
		Locale l = null;
		for (int i = 0; i < 10; i++) {
			try {
				l = getLocale();
				break;
			} catch (IllegalComponentStateException icse) {
				try {
					Thread.sleep(500);
				} catch (Exception e) {//ignore
				}
			}
		}
		if (l == null)
			l = Locale.US;

		scpanel = ServerConsolePanelFactory.createPanel();
		scpanel.init(
			codeBase,
			getClass().getClassLoader(),
			inFrame,
			stateMessenger,
			verInfo,
			boardname,
			hotkeys,
			hotkeycodes,
			hotkeynames,
			keypause,
			monitorOn,
			monitorPerm,
			exclusiveOn,
			exclusivePerm,
			l,
			synckey,
			synckeycodes,
			localcursor,
			exclusiveMouse,
			vs_perms,
			vs_type_full,
			use_iip,
			is_wlanEnabled,
			profile.driveRedirection,
			reader.readParameter("softkbd_mapping", false),
			reader.readParameter("localkbd_mapping", false),
			reader.readParameter("kbd_layout", false));
		// In the frame branch, CLUSTER_PORT_ID defaults to an empty string. Panel and frame are
		// linked both ways before the frame is laid out, packed and shown.
		if (inFrame) {
			String cluster_port_id;

			cluster_port_id = reader.readParameter("CLUSTER_PORT_ID", false);
			if (cluster_port_id == null) {
				cluster_port_id = new String("");
			}

			scframe =
				new ServerConsoleFrame(
					codeBase,
					appletContext,
                    getClass().getClassLoader(),
					profile,
					boardname,
					cluster_port_id,
					scpanel);
			scpanel.setSCFrame(scframe);
			scframe.addNotify();
			scpanel.adjustLayout();
			scframe.pack();
			scframe.show();
		} else {
			// Without a frame, the panel fills this container and is given a copy of the
			// container's current size.
			add(scpanel, BorderLayout.CENTER);

			scpanel.adjustLayout();
			scpanel.canvasSizeChanged(new Dimension(getSize()));
		}

		scpanel.setProfile(profile);
		if (start)
			scpanel.start(profile);
	}

	/**
	 * Throws through parameterError when neither a session id nor both user name and password are
	 * given. It also throws when HOST or PROTOCOL_VERSION is missing, or when the NORBOX target
	 * matching the chosen mode is missing.
	 */
	private RFBProfile readProfile() throws Exception {
		RFBProfile prof = new RFBProfile();
		// Both ports share one try, so a missing or bad PORT leaves SSLPORT unread. A missing
		// SSLPORT, as in the standalone application, keeps RFBProfile's own sslPort after
		// primaryPort is already set.
		try {
			prof.primaryPort =
				Integer.parseInt(reader.readParameter("PORT", false));
			prof.sslPort =
				Integer.parseInt(reader.readParameter("SSLPORT", false));
		} catch (Exception ignore) {
		}

		prof.connectId = reader.readParameter("SESSION_ID", false);

		prof.username = reader.readParameter("username", false);
		prof.password = reader.readParameter("password", false);
		if (prof.connectId == null
			&& (prof.username == null || prof.password == null))
			reader.parameterError("No authentication parameters found");

		prof.remoteHost = reader.readParameter("HOST", false);
		if (prof.remoteHost == null)
			prof.remoteHost = reader.getRemoteHost();

		// Only ipv4 or ipv6 survive; any other value, including none, becomes no.
		prof.norbox = reader.readParameter("NORBOX", false);
		if (prof.norbox == null
			|| !(prof.norbox.equals("ipv4") || prof.norbox.equals("ipv6")))
			prof.norbox = "no";

		if (prof.norbox.equals("ipv4"))
			prof.norbox_ipv4target =
				reader.readParameter("NORBOX_IPV4TARGET", true);
		if (prof.norbox.equals("ipv6"))
			prof.norbox_ipv6target =
				reader.readParameter("NORBOX_IPV6TARGET", true);

		// Because of short-circuiting, REAL_HOST is read only when norbox is not no. Both paths
		// fall back to remoteHost when no real host results.
		if (prof.norbox.equals("no")
			|| (prof.realRemoteHost = reader.readParameter("REAL_HOST", false))
				== null) {
			prof.realRemoteHost = prof.remoteHost;
		}
		prof.proxyHost = reader.readParameter("PROXY_HOST", false);
		try {
			prof.proxyPort =
				Integer.parseInt(reader.readParameter("PROXY_PORT", false));
		} catch (Exception ignore) {
		}
		if (prof.proxyHost != null && prof.proxyPort != 0)
			prof.useProxy = true;

		// "force" makes SSL required and "try" clears noTrialAndError. Other values leave both as
		// RFBProfile sets them.
		String s = reader.readParameter("SSL", false);
		if (s != null && s.equals("force")) {
			prof.sslRequired = true;
		}
		if (s != null && s.equals("try")) {
			prof.noTrialAndError = false;
		}

		readEncodingParameters2Profile(prof);

		s = reader.readParameter("DRIVE_REDIRECTION", false);
		if (s != null && s.equals("yes")) {
			prof.driveRedirection = true;
		}

		s = reader.readParameter("FORENSIC_CONSOLE", false);
		if (s != null && s.equals("yes")) {
			prof.forensicConsole = true;
		}

		s = reader.readParameter("FORENSIC_NOKBD", false);
		if (s != null && s.equals("yes")) {
			prof.forensicNoKeyboard = true;
		}
		
		s = reader.readParameter("FORENSIC_FILTERKBD", false);
		if (s != null && s.equals("yes")) {
			prof.forensicFilterKeyboard = true;
		}

		try {
			prof.driveRedirectionNoDrives =
				Integer.parseInt(
					reader.readParameter("DRIVE_REDIRECTION_NO_DRIVES", false));
		} catch (Exception ignore) {
		}

		prof.protocol_version = reader.readParameter("PROTOCOL_VERSION", true);

		try {
			prof.portId = Integer.parseInt(reader.readParameter("PORT_ID", false));
		} catch (Exception ignore) {
		}

		String monitorMode = reader.readParameter("MONITOR_MODE", false);
		// Unlike in init, any value other than "no" counts here, so "sticky" or an unknown value
		// both start in monitor mode.
		prof.initialMoniMode = (monitorMode != null) && !monitorMode.equals("no");

		// replay parameters
		try {
			prof.replaySessionID = Integer.parseInt(reader.readParameter("REPLAY_SESSION", false));
		} catch (Exception ignore) {
		}
		try {
			// Times arrive in seconds and are scaled to milliseconds for Date, so 1500 becomes
			// 1500000. One try covers start, end and CIM id, so a failure at any step leaves the
			// later ones unset.
			prof.replayStartTime = new Date(Long.parseLong(reader.readParameter("REPLAY_START", false)) * 1000);
			prof.replayEndTime = new Date(Long.parseLong(reader.readParameter("REPLAY_END", false)) * 1000);
			prof.replayCimId = Integer.parseInt(reader.readParameter("REPLAY_CIM", false));
		} catch (Exception ignore) {
		}
		
		return prof;
	}

	/**
	 * Each missing value gets a default, and hardware support is true only for HWENC "yes". The
	 * standalone application's parameters give preconf, lanhi, video, color_16bpp and hardware
	 * support on.
	 */
	private void readEncodingParameters2Profile(RFBProfile prof) {
		String selEnc = null, fixEnc = null, encAdvCR = null, encAdvCD = null;
		String supportHwS = null;
		boolean supportHw = false;
		try {
			selEnc = reader.readParameter("SelEnc", false);
			fixEnc = reader.readParameter("FixEnc", false);
			encAdvCD = reader.readParameter("AdvEncCD", false);
			encAdvCR = reader.readParameter("AdvEncCR", false);
			supportHwS = reader.readParameter("HWENC", false);
			supportHw = supportHwS != null && supportHwS.equals("yes");
		} catch (Exception ignore) {
		}
		if (selEnc == null)
			selEnc = "auto";
		if (fixEnc == null)
			fixEnc = "videohi";
		if (encAdvCR == null)
			encAdvCR = "video";
		if (encAdvCD == null)
			encAdvCD = "color_16bpp";
		if (supportHwS == null)
			supportHw = false;
		prof.encoding =
			new RFBEncoding(supportHw, selEnc, fixEnc, encAdvCR, encAdvCD);
	}
}
