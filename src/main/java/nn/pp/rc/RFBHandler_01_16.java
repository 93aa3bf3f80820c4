/*
 * Runs a remote console session over an RFB-style protocol. processProtocol sends the pixel format
 * and encodings, sizes the canvas, then loops reading server message types and dispatching each to
 * a handler until a Quit message returns its reason. Screen updates are requested, then read
 * rectangle by rectangle, and each rectangle is decoded by the current renderer according to its
 * encoding. A true-color renderer and an 8-bit renderer are cached in rdr16 and rdr8, and the
 * active one is swapped when the server acknowledges a pixel format. Forensic SAS and playback
 * messages reach a forensic panel only when the connection flags led to one being created.
 */
package nn.pp.rc;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

public class RFBHandler_01_16 extends RFBHandler {

	/**
	 * The same object that loadClasses also stores in the superclass fields rfbProto and proto; it
	 * stays null after the no-argument constructor until init runs.
	 */
	RFBproto_01_16 rfbProto;


       /*
	* If repaint is scheduled on framebuffer update and it's been more than this
	* number of milliseconds since the last update of the client frame image,
	* the repaint is performed immediately instead of waiting for the next update.
	* Smaller value gives more responsive user interface at the expense of
	* extra repaint() calls.
	*/
	static final int REPAINT_TIMEOUT = 300;

	/**
	 * Framebuffer size last handed to the canvas, rebuilt by processFbFormatUpdate on every server
	 * format change.
	 */
	Dimension mysize;

	//
	// Constructors
	//
	public RFBHandler_01_16(RCHandler parent, RFBProfile profile) {
		// loadClasses reads canvas, profile and logger, so it must run after the superclass
		// constructor.
		super(parent,profile);

		loadClasses();
	}

	public RFBHandler_01_16(
			ServerConsolePanelBase scp,
			RCCanvasPanel canvas,
			ChatFrame chat,
			TrafficMonitor tmoni,
			VideoSettingsFrame vsframe,
			MouseHandler mhandler_abs, MouseHandler mhandler_rel,
			PrintStream logger,
			RFBProfile profile) {

		super(scp, canvas, chat, tmoni, vsframe, mhandler_abs, mhandler_rel, logger, profile);

		// Frame counting is switched on because readScreenUpdate calls increaseFPSCount once per
		// update.
		tmoni.enableFPS(true);

		loadClasses();
	}

	public RFBHandler_01_16() {
		// Leaves the renderer, protocol and timer unset; init must be called before the handler is
		// used.
		super();
	}

	public void init(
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

		tmoni.enableFPS(true);

		loadClasses();
	}


	private void loadClasses() {

		// The starting renderer depends on whether the profile's encoding needs true color;
		// handleAckPixelFormat may replace it later.
		super.rdr = rdr = loadRFBRenderer (canvas, profile.encoding.needsTrueColor());

		// The protocol object receives this handler, and it is also stored as proto so superclass
		// code reaches the same instance.
		super.rfbProto = rfbProto = new RFBproto_01_16(profile, logger,this);
		super.proto = rfbProto;

		// readScreenUpdate starts this timer before reading an update and stops it afterwards;
		// during the read it checks repaint_scheduled after each rectangle.
		repaint_timer  = new GenericTimer(REPAINT_TIMEOUT, this);
}

	

	/** Logs the reason the session was terminated. */
	protected void showQuitMsg (int q) {
		logger.println(mode() + ": " +T.__("terminated") + ": " + RFBproto.getQuitReasonMsg(q));
	}

	/**
	 * Does nothing unless a panel exists and both session times are known. Otherwise it sends the
	 * panel one event holding start and end, marks that event played, and sends it again.
	 */
	private void changeSpTimes() {
		if (forensicPanel != null && rfbProto.start != null && rfbProto.end != null) {
			SpEvent sp = new SpEvent();
			sp.setSessionTimes(rfbProto.start, rfbProto.end);
			forensicPanel.handleSpEvent(sp);
			sp.played();
			forensicPanel.handleSpEvent(sp);
		}
	}

	protected void establishConnection() throws java.io.IOException {
		rfbProto.establishConnection();

		// The keyboard layout from the handshake is applied before any server message is read.
		scp.setSoftKbdLayout(rfbProto.kbdlayout);

		// connection flags announce forensic session data
		if ((rfbProto.connectionFlags & 6) != 0) {
			boolean localOnly   = ((rfbProto.connectionFlags & RFBproto.ConnectionFlagSasLocalOnly) != 0);
			// The keyboard field is shifted down, masked, and compared with the no-keyboard value.
			boolean noKbd = ((rfbProto.connectionFlags >> RFBproto.ConnectionFlagSasKbdShift) & RFBproto.ConnectionFlagSasKbdMask) == RFBproto.ConnectionFlagSasKbdNoKbd;
			forensicPanel = scp.addForensicButton((rfbProto.connectionFlags & RFBproto.ConnectionFlagSasSw) != 0, localOnly, noKbd, (rfbProto.connectionFlags & RFBproto.ConnectionFlagSp) != 0);
			// addForensicButton may return null, and every later use of forensicPanel checks for
			// that.
			if(forensicPanel != null) {
				forensicPanel.setRCHandler(this);
			}
			changeSpTimes();
		}

	}


	protected void writeKeyboardEvent(byte keycode) throws IOException {
		rfbProto.writeKeyboardEvent(keycode);
	}

	protected void writeKvmSwitchEvent(short newport) throws IOException {
		rfbProto.writeKvmSwitchEvent(newport);
	}

	private void processFbFormatUpdate(boolean force) {
		mysize =new Dimension(rfbProto.framebufferWidth, rfbProto.framebufferHeight);
		// force is true only for the first call from processProtocol and false for later
		// ServerFbFormat messages.
		canvas.adjustSize(mysize, force);
	}

	protected void parseServerCommand() {
		// Both command and params must be present. The command is matched case-insensitively, but
		// params only equal exactly "active" to turn exclusive mode on.
		if (rfbProto.serverCommand != null && rfbProto.serverCommandParams != null) {
			String command = rfbProto.serverCommand.toLowerCase();
			String params = rfbProto.serverCommandParams;

			if (command.equals("exclusive_mode")) {
				if (params.equals("active")) {
					scp.setExclusiveMode(true);
				} else {
					scp.setExclusiveMode(false);
				}
			} else if (command.equals("rc_users")) {
				// Non-numeric params make parseInt throw NumberFormatException, which escapes the
				// message loop.
				scp.setShareMode( Integer.parseInt(params));
			} else if (command.equals("wlan_quality")) {
				scp.setWLANQuality( Integer.parseInt(params));
			} else {
				System.out.println("got unknown RFB command: "+command);
			}
		}
	}

	void sendFramebufferUpdateRequest() throws IOException {
		// Requests the whole padded framebuffer with the final flag true, unlike
		// writeFullFramebufferUpdateRequest, which is used after format changes.
		rfbProto.writeFramebufferUpdateRequest(0, 0,
			rfbProto.framebufferWidthPadded,
			rfbProto.framebufferHeightPadded,
			true);
	}

	void sendFullFramebufferUpdateRequest() throws IOException {
		rfbProto.writeFullFramebufferUpdateRequest();
	}


	// Frame count and time since the last fps log line.
	private int count = 0;
	/**
	 * Timing for the fps log line; read and restarted every tenth update.
	 */
	private StopWatch watch = new StopWatch();

	protected void readScreenUpdate() throws IOException {
		
		repaint_timer.start();

		rfbProto.readFramebufferUpdate();

		tmoni.increaseFPSCount();

		for (int i = 0; i < rfbProto.updateNRects; i++) {
			
			// The header must be read and the rectangle prepared before the encoding fields are
			// valid.
			rfbProto.readFramebufferUpdateRectHdr();

			rfbProto.prepareUpdateRect();

			// The encoding is masked only to choose the case; the LRLE branch passes the unmasked
			// value on to the renderer.
			switch (rfbProto.updateRectEncoding & RFBproto.EncodingMask) {
			case RFBproto.EncodingRaw:
				rdr.drawRawRect(
					rfbProto.updateRectX, rfbProto.updateRectY,
					rfbProto.updateRectW, rfbProto.updateRectH,
					rfbProto.bigEndian);
				break;

			case RFBproto.EncodingCopyRect:
				
				// CopyRect carries a source position that must be read before drawing.
				rfbProto.readCopyRect();
				rdr.drawCopyRect(
					rfbProto.copyRectSrcX, rfbProto.copyRectSrcY,
					rfbProto.updateRectX, rfbProto.updateRectY,
					rfbProto.updateRectW, rfbProto.updateRectH);
				break;

			case RFBproto.EncodingHextile:
				rdr.drawHextileRect(
					rfbProto.updateRectX, rfbProto.updateRectY,
					rfbProto.updateRectW, rfbProto.updateRectH,
					rfbProto.bigEndian);
				break;

			case RFBproto.EncodingTight:
				rdr.drawTightRect(
					rfbProto.updateRectX, rfbProto.updateRectY,
					rfbProto.updateRectW, rfbProto.updateRectH);
				break;

			case RFBproto.EncodingUseTightCache:
				rdr.drawTightCachedRect(
					rfbProto.updateRectX, rfbProto.updateRectY,
					rfbProto.updateRectW, rfbProto.updateRectH);
				break;

			case RFBproto.EncodingRawVSC:
				rdr.drawRawVSCRect(
					rfbProto.updateRectX, rfbProto.updateRectY,
					rfbProto.updateRectW, rfbProto.updateRectH,
					rfbProto.bigEndian);
				break;

			case RFBproto.EncodingJpeg:
				rdr.drawJpegRect(
					rfbProto.updateRectX, rfbProto.updateRectY,
					rfbProto.updateRectW, rfbProto.updateRectH);
				break;

			case RFBproto.EncodingLRLESoft:
			case RFBproto.EncodingLRLEHard: 
					{
						// The reported size is read before drawing so the padding call afterwards
						// can skip whatever bytes the renderer did not consume.
						int size = rfbProto.readHWencSize();
						rdr.drawLRLERect(
							rfbProto.updateRectEncoding,
							rfbProto.updateRectX,rfbProto.updateRectY,
							rfbProto.updateRectW, rfbProto.updateRectH);
						rfbProto.readHWencPadding(size); //skip eventually over read bytes
					}
				break;

			default:
				// With no handler for the rectangle's data, the update can't be parsed further, so
				// the session ends with an IOException.
				throw new IOException("Unknown RFB rectangle encoding " +
					rfbProto.updateRectEncoding);
			}

			// The flag lets the screen refresh partway through a long update instead of only at
			// its end.
			if (repaint_scheduled) {
				rdr.repaint();
				repaint_scheduled = false;
			}
		}
		repaint_timer.stop();
		rdr.repaint();
		if (fps) {
			count++;
			// Logs every ten updates; for example, 10 updates in t=500 ms log fps=20.0 and t=50ms.
			// A zero duration is clamped to 1 ms to avoid dividing by zero.
			if (count == 10) {
				long t = watch.stop();
				if (t == 0) {
					t = 1;
				}
				logger.println(" fps=" + (1000.0 * count) / t + " t=" + (t / count)
					+ "ms c=" + count);
				watch.start();

				count = 0;
			}

		}
	}

	protected void handleAckPixelFormat () throws IOException {
		rfbProto.readAckPixelFormat();
		// The old renderer's size is carried over to the replacement.
		Dimension d = rdr.mysize;

		RFBRenderer newRdr;
		// A 16-bit acknowledgement selects the true-color renderer, and any other depth selects
		// the 8-bit one, reusing cached instances when present.
		if (rfbProto.ack_bitsPerPixel == 16) {
			newRdr = (rdr16 != null) ? rdr16 : loadRFBRenderer(canvas, true);
		} else {
			newRdr = (rdr8 != null) ? rdr8 : loadRFBRenderer(canvas, false);
		}

		if (rdr != newRdr) {
			System.out.println("Switching to new RFB Renderer: "+newRdr);
			rdr = newRdr;
			rdr.setRFBProto(rfbProto);
			canvas.setRCRenderer(rdr);
			rdr.setRenderSize(d);
		}

		// The tight cache setting is applied even when the renderer did not change.
		newRdr.enableTightCache(profile.encoding.isTightCacheUsed());
		//
		// Start receiving raw screen updates.
		//
		rfbProto.writeFullFramebufferUpdateRequest();
	}

	protected void handleScreenUpdate() throws IOException {
		// A pending format change sends format, encodings and a full update request instead of the
		// incremental request; either way a request precedes reading the update.
		if (pendingFormatChange) {
			sendFormatAndEncodings(true);
			pendingFormatChange = false;
		} else {
			sendFramebufferUpdateRequest();
		}
		readScreenUpdate();
	}

	protected void readSasEvent() throws IOException {
		// The event is read even without a panel, so the stream stays aligned for the next
		// message.
		SasEvent evt = rfbProto.readSasEvent();
		if (forensicPanel != null) {
			forensicPanel.handleSasEvent(evt);
		}
	}

	private  int no = 0;
	static boolean sasDebug = true;
	protected void readSpTimestamp() throws IOException {
		// The timestamp is consumed whether or not a panel exists; the counter only numbers debug
		// prints.
		Date d = rfbProto.readSpTimestamp();

		if (forensicPanel != null) {
			if (sasDebug) System.out.println("Timestamp "+(no++));
			SpEvent sp = new SpEvent();
			sp.setReplayTime(d);
			forensicPanel.handleSpEvent(sp);
		}
	}

	public void sendFormatAndEncodings(boolean framebufferUpdateRequest) throws IOException {
		int[] encodings = profile.encoding.getRFBEncodings(true);
		rfbProto.writeSetEncodings(encodings, encodings.length);

		RFBRenderer newRdr;
			// The matching renderer is created lazily and only announces the pixel format; rdr
			// itself is switched later, when AckPixelFormat arrives.
			if (profile.encoding.needsTrueColor()) {
				if (rdr16 == null) {
					rdr16 = loadRFBRenderer(canvas, true);
					rdr16.setRFBProto(rfbProto);
				}
				newRdr = rdr16 ;
			} else {
				if (rdr8 == null) {
					rdr8 = loadRFBRenderer(canvas, false);
					rdr8.setRFBProto(rfbProto);
				}
				newRdr = rdr8;
			}  
			newRdr.sendPixelMsg();
			
			// processProtocol passes false because it requests updates through rdr.sendUpdateMsg
			// right after.
			if(framebufferUpdateRequest) {
				rfbProto.writeFullFramebufferUpdateRequest();
			}
	}


	void readSpCommand() throws IOException {
		rfbProto.readSpCommand();
		// Only play, pause and stop reach the panel; other commands are read and dropped.
		switch (rfbProto.spCommand) {
		case RFBproto.SpCommandPlay:
		case RFBproto.SpCommandPause:
		case RFBproto.SpCommandStop: {
				if (forensicPanel != null) {
					forensicPanel.handleSpEvent(new SpEvent(rfbProto.spCommand));
				}
				break;
			}
		}
	}


	protected int processProtocol() throws java.io.IOException {

		/*
		 * Read protocol messages from the server until a quit
		 * message is received and return its reason.
		 */

		sendFormatAndEncodings(false);

		logger.println(T.__("Console: rendering") + " " + rdr);

		// Initial order: send format, then size the canvas with force, then request updates and
		// apply the OSD state read during the handshake.
		processFbFormatUpdate(true);
		rdr.sendUpdateMsg();
		rdr.setOSDState(rfbProto.osdStateBlanking, rfbProto.osdStateMessage, rfbProto.osdStateTimeout);

		while (true) {
			// Each case must consume the message's whole payload before the next type byte is
			// read.
			int msgType = rfbProto.readServerMessageType();
			switch (msgType) {
			case RFBproto.BandwidthRequest:
				{
					// Bandwidth measurement brackets reading the request payload between two
					// ticks.
					rfbProto.writeBandwidthTick(RFBproto.BandwidthTickStage1);
					rfbProto.readBandwidthRequest();

					rfbProto.writeBandwidthTick(RFBproto.BandwidthTickStage2);
					System.out.println("Bandwidth measurement done.");
					break;
				}

			case RFBproto.FramebufferUpdate:
				handleScreenUpdate();
				break;

			case RFBproto.ServerFbFormat:
				// The old size is kept so the tight cache is resized only when the cache is in use
				// and width or height actually changed.
				int framebufferWidthOld =  rfbProto.framebufferWidth;
				int framebufferHeightOld =  rfbProto.framebufferHeight;
				
				rfbProto.readServerInit();
				processFbFormatUpdate(false);
				if (profile.encoding.isTightCacheUsed() && (framebufferWidthOld != rfbProto.framebufferWidth ||
					framebufferHeightOld != rfbProto.framebufferHeight)) {
					rdr.setNewTightCacheSize();
				}
				break;

			case RFBproto.UTFString:
				if (chat != null) {
					chat.newMsg(rfbProto.readString());
				}
				break;
				
			case RFBproto.ConsoleMessage:
				rfbProto.readConsoleMessage();
				logger.println(rfbProto.message);
				break;
				
			case RFBproto.ServerCommand:
				rfbProto.readServerCommand();
				parseServerCommand();
				break;

			case RFBproto.OsdState:
				rfbProto.readOsdStateMessage();
				rdr.setOSDState(rfbProto.osdStateBlanking, rfbProto.osdStateMessage, rfbProto.osdStateTimeout);
				break;

			case RFBproto.Bell:
				Toolkit.getDefaultToolkit().beep();
				break;

			case RFBproto.VideoSettingsEventS2C:
				rfbProto.readVideoSettingsUpdate();
				vsframe.updateVideoSettings(rfbProto.vs);
				break;
				
			case RFBproto.KbdLayout:
				rfbProto.readKbdLayout();
				scp.setSoftKbdLayout(rfbProto.kbdlayout);
				break;
				   
			case RFBproto.VideoQualityEventS2C:
				rfbProto.readVideoQualityUpdate();
				break;  
				
			case RFBproto.Quit:
				// Quit is the only normal way out of the loop; its reason becomes the return
				// value.
				return rfbProto.readQuitReason();
				

			case RFBproto.PingRequest:
				rfbProto.readPing();

				// A failed ping reply is logged and the session continues.
				try {
					rfbProto.writePingReply(0);
				} catch (Exception ignore) {
					logger.println(T.__("Can't write pingresponse:") + " " + ignore);
				}
				break;
				
			case RFBproto.SpTimestamp:
				readSpTimestamp();
				break;

			case RFBproto.AckPixelFormat:
				handleAckPixelFormat() ;
				break;

			case RFBproto.SasEventMsg:
				readSasEvent();
				break;
				
			case RFBproto.SasErrorMsg:
				rfbProto.readSasError();
				break;
				
			case RFBproto.SpSetSessionTimes:
				rfbProto.readSpSessionTimes();
				changeSpTimes();
				break;

			case RFBproto.SpCommand:
				readSpCommand();
				break;

			case RFBproto.RCModeReply: 
				// No payload is read for this message type.
				System.out.println("RCModeReply not supported.");
				break;
				


			default:

				// Unknown message types end the session, since their length can't be known.
				throw new IOException(T.__("Unknown RFB message type") + " " + msgType);
			}
		}
	}

	public void sendPlay() throws java.io.IOException {
		rfbProto.sendSpCommand(RFBproto.SpCommandPlay);
	}

	public void sendPause()  throws java.io.IOException {
		rfbProto.sendSpCommand(RFBproto.SpCommandPause);
	}

	public void sendStop()  throws java.io.IOException {
		rfbProto.sendSpCommand(RFBproto.SpCommandStop);
	}

	public void sendSpeed( int speed) throws java.io.IOException {
		// Speed travels as the first parameter of a set-speed command, with the second fixed at
		// zero.
		rfbProto.sendSpCommand(RFBproto.SpCommandSetSpeed, speed, 0);
	}
	public void sendSeek(java.util.Date pos) throws java.io.IOException  {
		// Seeking sends the target time as a timestamp message instead of a command.
		rfbProto.sendSpTimestamp(pos);
	}
}
