/*
 * Holds the numeric codes of an RFB-style protocol and the shared connection logic for its client
 * side. establishConnection() sets the monitor mode, calls rfbConnect() to open a socket by trying
 * SSL, plain, proxy and secondary-port routes in a fixed order, and then hands control to the
 * subclass's runInitialHandshake(). rfbConnect() wraps the socket streams so that is/min and
 * os/mout are ready before any message is read or written. The class also turns quit and SAS error
 * codes into text and decodes the compact length field; subclasses supply the client message
 * writers.
 */
package nn.pp.rc;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;

// //////////////////////////////////////////////////////////////////////////
// //////////////////////////////////////////////////////////////////////////
// ////////////////////////// THE RFB PROCESSOR /////////////////////////////
// //////////////////////////////////////////////////////////////////////////
// //////////////////////////////////////////////////////////////////////////

////////////////////////////////////////////////////////////////////////
// This class deals with the protocol side of the RFB (VNC) connection.
// It establishes the connection then runs the initial handshake.
////////////////////////////////////////////////////////////////////////

public abstract class RFBproto extends ErlaConnector implements RCProto
{
  //
  // Constants
  //
  private static final boolean debug = false;

  // Prefix of version msg sent by the server whem server behaves as RFB protocol
  final String versionMsgPrefix = "e-RIC RFB ";

  // Server message types
  static final int FramebufferUpdate = 0;
  /**
   * Codes for messages sent by the server; the client codes further down reuse several of the same
   * small numbers, because each direction has its own numbering.
   */
  static final int SetColourMapEntries = 1;
  static final int Bell = 2;
  static final int Quit = 3;
  static final int UTFString = 7;
  static final int KbdLayout = 0x9;
  static final int OsdState = 16;
  static final int CapabilityTable = 18;
  static final int AuthCaps = 32;
  static final int SessionChallenge = 33;
  static final int AuthAck = 34;

  // Server-only message types
  static final int ServerCutText = 3;
  /**
   * Codes for server-to-client messages only; they start at 0x80, above the shared codes.
   */
  static final int ServerFbFormat = 0x80;
  static final int SystemInfo = 0x81;
  static final int PasswordChangeReply = 0x82;
  static final int ConsoleMessage = 0x83;
  static final int ServerCommand = 0x84;
  static final int SasEventMsg =  0x85;
  static final int SasErrorMsg =  0x86;
  static final int SpTimestamp =  0x88;

  // Client message types
  static final int SetPixelFormat = 0;
  static final int FixColourMapEntries = 1;
  static final int SetEncodings = 2;
  static final int FramebufferUpdateRequest = 3;
  static final int KeyboardEvent = 4;
  static final int PointerEvent = 5;
  static final int ScancodeEvent = 6;
  static final int AckPixelFormat = 19;
  static final int Login = 32;
  static final int ChallengeResponse = 33;

  // Client-only message types
  static final int SystemInfoRequest = 0x80;
  /**
   * Codes for client-to-server messages only, mostly from 0x80 up; the two S2C entries keep their
   * small values and fall outside that range.
   */
  static final int TriggerHostReset = 0x81;
  static final int TriggerHostPower = 0x82;
  static final int SetKeyboardMapping = 0x83;
  static final int PasswordChangeRequest = 0x84;
  static final int MouseStateEvent =  0x85;
  static final int MouseSyncEvent =  0x86;
  static final int UserPropChangeEvent =  0x87;
  static final int CursorChangeEvent = 0x88;
  static final int PointerEventRelative = 0x93;
  static final int PingRequest = 0x94;
  static final int PingReply = 0x95;
  static final int BandwidthRequest = 0x96;
  static final int BandwidthTick = 0x97;
  static final int VideoSettingsEventS2C = 0x8;
  static final int VideoQualityEventS2C = 0x11;
  static final int KvmSwitchEvent =  0x89;
  static final int VideoSettingsEventC2S = 0x90;
  static final int VideoSettingsRequest = 0x91;
  static final int VideoRefresh = 0x92;
  static final int VideoQualityEventC2S = 0x98;
  static final int VideoQualityRequest = 0x99;

  /**
   * Single-bit flags, so both can be ORed into one byte: Now | Refuse gives 0x3.
   */
  static final byte VSRequestNow    = (1 << 0);
  static final byte VSRequestRefuse = (1 << 1);

  static final int RCModeRequest = 0xA0;
  static final int RCModeReply = 0xA1;
  static final int SpSetCimId = 0xA1;
  static final int SpSetSession = 0xA2;
  static final int SpCommand = 0xA3;
  static final int SpSetSessionTimes = 0xA4;

  static final byte RDPEnter = 0;
  public static final byte RDPLeave = 1;
  static final byte RDPEntered = 0;
  static final byte RDPLeft = 1;
  static final byte RDPNotAvailable = 2;

  // Quit reasons
  static final int QuitNoPerm = 1;
  /**
   * getQuitReasonMsg() turns these into text; 0x14 is decimal 20, the next value after
   * QuitInternalError (19).
   */
  static final int QuitExclAccess = 2;
  static final int QuitRejected = 3;
  static final int QuitNoSrvPasswd = 4;
  static final int QuitLoopback = 5;
  static final int QuitAuthFailed = 6;
  static final int QuitKVMPortDenied = 7;
  static final int QuitTooManyClients = 8;
  static final int QuitUnexpected = 16;
  static final int QuitBadProtoVer = 17;
  static final int QuitProtoError = 18;
  static final int QuitInternalError = 19;
  static final int QuitWrongReplayParameter = 0x14;

  // Auth schemes
  static final int AuthHttpSessId = (1 << 0);  //
  /**
   * Each scheme is its own bit, so a set of schemes fits in one int: Plain | MD5 gives 0x6.
   */
  static final int AuthPlain = (1 << 1);  //
  static final int AuthMD5 = (1 << 2);

  // Connectionflags
  static final int ConnectionFlagSasHw = 0x01;
  /**
   * Single flag bits 0 to 3; the SAS keyboard mode field sits above them in bits 4 to 5.
   */
  static final int ConnectionFlagSasSw = 0x02;
  static final int ConnectionFlagSp = 0x04;
  static final int ConnectionFlagSasLocalOnly = 0x08;
  /**
   * The SAS keyboard mode occupies bits 4-5: shift the flags right by this value and apply the
   * mask 0x3, giving one of the four values below.
   */
  static final int ConnectionFlagSasKbdShift =  0x4;
  /**
   * Example: for flags 0x2B, (0x2B >> 4) & 0x3 gives 2, which is ConnectionFlagSasKbdFilter.
   */
  static final int ConnectionFlagSasKbdMask = 0x3;
    static final int ConnectionFlagSasKbdNormal = 0x0;
    static final int ConnectionFlagSasKbdNoKbd =  0x1;
    static final int ConnectionFlagSasKbdFilter = 0x2;
    static final int ConnectionFlagSasKbdAllFilterPb = 0x3;

  /**
   * Bit 0 of the framebuffer update flags.
   */
  final static int FbUpdateFlagTimestamp =  0x1;
  // Encoding types
  static final int EncodingAuto = 0;       // auto
  /**
   * Encoding selection modes, separate from the wire encoding numbers further down.
   */
  static final int EncodingFix = 1;        // Selected Encoding is one of
                                           // fix modes
  static final int EncodingAdvanced = 2;   // Set when advanced modes

  // See which are the defaults chosen for selected encodingmode
  static final String DefaultSelectedEncoding = "auto";
  static final String DefaultFixEncoding = "videohi";
  static final String DefaultEncodingAdvCR = "video";
  static final String DefaultEncodingAdvCD = "color_16bpp";

  // Encodings
  static final int EncodingMask = 0xFF;
    /**
     * Wire encoding numbers live in the low byte that EncodingMask selects; the parameter fields
     * below sit above it.
     */
    static final int EncodingRaw = 0;       // Encoding entries
    static final int EncodingCopyRect = 1;
    static final int EncodingRRE = 2;
    static final int EncodingCoRRE = 4;
    static final int EncodingHextile = 5;
    static final int EncodingZlib = 6;
    static final int EncodingTight = 7;
    static final int EncodingUseTightCache = 9;
    static final int EncodingRawVSC = 10;
    static final int EncodingLRLESoft = 11;
    static final int EncodingJpeg = 12;
    static final int EncodingLRLEHard = 128;
    static final int EncodingDCT = 129;
    /**
     * 128 splits the range: DCT (129) counts as hardware, Jpeg (12) as software, and
     * EncodingAutomaticSW (127) is the highest software value.
     */
    static final int EncodingIsHW = 128;   // HW encodings are >= 128 so
    static final int EncodingAutomaticSW = EncodingIsHW - 1;      // all SW encodings are <  128
    static final int EncodingAutomaticHW = 0xFF;

  // Parameters
  static final int EncodingParamZLIBShift = 8;
  /**
   * Each parameter is masked and then shifted down. Example: for 0x00023507 the encoding is 0x07
   * (Tight), the ZLIB field is 5, the subencoding is 3, the video-opt bit is clear and the
   * compress bit (0x20000) is set.
   */
  static final int EncodingParamZLIBMask = (0xF << EncodingParamZLIBShift);

  static final int EncodingParamSubencShift = 12;
  static final int EncodingParamSubencMask = (0xF << EncodingParamSubencShift);

  static final int EncodingParamVideoOptShift = 16;
  static final int EncodingParamVideoOptMask = (1 << EncodingParamVideoOptShift);

  static final int EncodingParamCompressShift = 17;
  static final int EncodingParamCompressMask = (1 << EncodingParamCompressShift);

    // Raw VSC settings
    static final int RawVscIsVsc = 0x1;
    /**
     * Raw VSC option bits, combinable in one value: 0x5 means VSC with big-endian pixels.
     */
    static final int RawVscUseServersPixelFormat = 0x2;
    static final int RawVscBigEndian = 0x4;
    // Hextile Subencodings
    static final int HextileRaw = (1 << 0);   // Tile is raw data
    /**
     * Hextile per-tile flag bits, combined in one byte: 0x6 means both the background and the
     * foreground pixel are specified.
     */
    static final int HextileBackgroundSpecified = (1 << 1);   // Background pixel specified
    static final int HextileForegroundSpecified = (1 << 2);   // Foreground pixel specified
    static final int HextileAnySubrects = (1 << 3);   // Subrectangles present
    static final int HextileSubrectsColoured = (1 << 4);   // Every subrectangle has its own colour

    // Special TightVNC Compression Encoding constants.
    static final int TightStreamId = 0x3;
    static final int TightExplicitFilter = 0x7;
    static final int TightFill = 0x8;
    static final int TightCheckForXBitFullColor = 0x8;
      static final int Tight1BitFullColorBlackWhite = 0xA;
      static final int Tight2BitFullColorGrayscale = 0xB;
      static final int Tight4BitFullColorGrayscale = 0xC;
      static final int Tight4BitFullColor16Colors = 0xD;
    static final int TightFillXBit = 0xF;
    static final int TightMaxSubencoding = 0xF;

    // Filters to improve compression efficiency
    static final int TightFilterCopy = 0x00;
    static final int TightFilterPalette = 0x01;
    static final int TightFilterGradient = 0x02;
    static final int TightMinToCompress = 12;   // min_to_compress
    static final int TightMaxRectSize = 65536;

    static final int Tight1BitBlackWhite = 1;
    static final int Tight2BitGrayscale = 2;
    static final int Tight4BitGrayscale = 3;
    static final int Tight4Bit16Colors = 4;
    static final int Tight8Bit256Colors = 8;

    // For our convenience
    static final int TightCacheBufferDepth = 8;
    static final int TightTileDimension = 16;   //cache_tile_dimension
    static final int TightCacheTag = 12;
    static final int TightCacheClientIndex = 0x7F;
    static final int TightTileCached =         0x80;
    static final int TightTileNot_Cached =     0x00;
    static final int TightCacheAll =           0x00;
    static final int TightCacheNone =          0x04;
    static final int TightCacheMix =           0x08;


    // LRLE encodings
    static final int LRLESubenc15bitDirectLossy =     0x00;
    /**
     * Lossy and lossless subencodings come in pairs, and every odd value is the lossless one.
     */
    static final int LRLESubenc15bitDirectLossless =  0x01;
    static final int LRLESubenc7bitDirectLossy =      0x02;
    static final int LRLESubenc7bitDirectLossless =   0x03;
    static final int LRLESubenc4bitPaletteLossy =     0x04;
    static final int LRLESubenc4bitPaletteLossless =  0x05;
    static final int LRLESubenc4bitGreyLossy =        0x06;
    static final int LRLESubenc4bitGreyLossless =     0x07;
    static final int LRLESubenc3bitGreyLossy =        0x08;
    static final int LRLESubenc3bitGreyLossless =     0x09;
    static final int LRLESubenc2bitGreyLossy =        0x0A;
    static final int LRLESubenc2bitGreyLossless =     0x0B;
    static final int LRLESubenc1bitGreyLossy =        0x0C;
    static final int LRLESubenc1bitGreyLossless =     0x0D;


  // Pointer movement
  static final int PointerMoveAbsolute = 0 ;
  /**
   * Pointer movement modes: absolute position or relative movement.
   */
  static final int PointerMoveRelative = 1 ;

  static final byte BandwidthTickStage1 = 1;
  static final byte BandwidthTickStage2 = 2;

  static final byte UnbufferedInStream = 1 ;
  static final byte BufferedInStream = 2 ;

  static final byte BlankStateDontBlank = 0;
  static final byte BlankStateBlank = 1;

  static final byte MouseSyncNorm = 0;
  static final byte MouseSyncHard = 1;
  static final byte MouseSyncFast = 2;

  // Number of columns and rows in the tiled framebuffer
  // (server only)
  static final byte tileWidth = 16;
  /**
   * The tile size is held in a byte, so it must stay within 127.
   */
  static final byte tileHeight = 16;


  /**
   * SAS event codes, numbered from 1 to 0xC.
   */
  static final int SasEventExistingSession = 1;
  static final int SasEventExistingKvmSession = 2;
  static final int SasEventUserLoginFailure = 3;
  static final int SasEventUserSessionOpened = 4;
  static final int SasEventUserSessionClosed = 5;
  static final int SasEventKvmSessionOpened = 6;
  static final int SasEventKvmSessionClosed = 7;
  static final int SasEventKvmExclusiveOn = 8;
  static final int SasEventKvmExclusiveOff = 9;
  static final int SasEventInput = 0xA;
  static final int SasEventKvmSwitch = 0xB;
  static final int SasEventResetSessions = 0xC;

  /**
   * getSasErrorMsg() turns these into text.
   */
  static final int SasErrorNoInput = 0x1;
  static final int SasErrorMissedInputEvent = 0x2;
  static final int SasErrorMissedSessionEvent = 0x3;
  static final int SasErrorMissedOtherEvent = 0x4;

  //
  // Session playback command bytes
  static final int SpCommandPlay = 0x0;
  /**
   * Command values for session playback.
   */
  static final int SpCommandPause = 0x1;
  static final int SpCommandStop = 0x2;
  static final int SpCommandSetSpeed = 0x3;
  static final int SpCommandSeek = 0x4;

  protected PrintStream logger;
  /**
   * Cleared in the constructor and by close().
   */
  protected boolean connected; // connected()

  protected boolean monitorMode;

  /**
   * Set by rfbConnect() and closed by close().
   */
  protected Socket sock;
  public InputStream sock_instream;
  /**
   * Input from the socket, buffered in 32 KB blocks; is starts as the same object.
   */
  public MonitoringDataInputStream min;
  public MonitoringOutputStream mout;
  /**
   * Aliases of min and mout once rfbConnect() has run.
   */
  MonitoringDataInputStream is;
  MonitoringDataInputStream is_rect;
  MonitoringOutputStream os;

  String name;

  VideoSettings vs = new VideoSettings();

  // Dimensions of the memory framebuffer in RAM
  // May be modified after every rectangle
  int framebufferWidth,
      framebufferWidthPadded;
  int framebufferHeight,
      framebufferHeightPadded;


  //
  // Constructor. Just remember the parameters 
  //


  // Construct the RFBproto
  RFBproto (RFBProfile profile, PrintStream logger)
  {
    // Init transport
    super (profile, logger, "RFB");

    // Stores profile and logger in the inherited fields as well as passing them to the super
    // constructor.
    this.profile = profile;
    this.logger = logger;

    connected = false;
  }

  public boolean connected()
  {
    return connected;
  }

  public void setMonitorMode (boolean val)
  {
    monitorMode = val;
  }

  /**
   * Each later step runs only while sock is still null, so the first route that returns a socket
   * wins and a null return counts as a failed attempt.
   */
  protected void rfbConnect() throws IOException
  {

    // SSL is tried when it is required, or when trial and error is allowed (noTrialAndError
    // false).
    if (profile.sslRequired || !profile.noTrialAndError) {

      // SSL secured access
      sock = connectSSL (profile.remoteHost, profile.sslPort);

    }

    // No plain route is used when SSL is required, so failing SSL goes straight to the exception
    // below.
    if (sock == null && !profile.sslRequired) {
      // Unsecured, primary (or only) port
      sock = connect (profile.remoteHost, profile.primaryPort);
    }

    // The proxy is tried only after a direct plain connection to the primary port has failed.
    if (sock == null   &&   !profile.sslRequired   &&   profile.useProxy) {

      // Plain Http Proxy
      sock = connectProxy (profile.proxyHost, profile.proxyPort,
          profile.remoteHost, profile.primaryPort);
    }

    // The secondary port is the last resort and is used only when trial and error is allowed.
    if (sock == null   &&   !profile.sslRequired   &&   !profile.noTrialAndError) {
      // Unsecured, secondary port
      sock = connect (profile.remoteHost, profile.secondaryPort);
    }

    // Uses the inherited sockerr text, with a note that no connection routes are left.
    if (sock == null) {
      throw new IOException (sockerr
          + " ("
          + T.__ ("no connect options left")
          + ")");
    }

    // The streams are built only after a socket exists, so is and os are never set up for a failed
    // connection.
    mout = new MonitoringOutputStream (sock.getOutputStream());
    os = mout;
    sock_instream = sock.getInputStream();
    // The 32 KB BufferedInputStream sits under the monitoring wrapper, so reads are served from
    // memory in blocks instead of hitting the socket byte by byte.
    min = new MonitoringDataInputStream (
        new BufferedInputStream (sock_instream, 32768));
    is = min;
  }


  protected abstract void runInitialHandshake() throws IOException;

  /**
   * Order matters: the monitor mode comes from the profile first, then the socket and streams, so
   * runInitialHandshake() starts with is and os ready; an IOException from rfbConnect() skips the
   * handshake.
   */
  public void establishConnection() throws IOException
  {
    logger.println(T.__ ("RFB: construct RFB with the followig profile") + ": " + profile);

    // No need for default monimode anymore, so we define it right
    // now, as client configuration contains moni mode as a
    // parameter.
    setMonitorMode(profile.initialMoniMode);

    // Open a socket to the site
    rfbConnect();

    // Now run the initial handshake in the subclass
    runInitialHandshake();
  }

  /**
   * Maps a Quit reason code to readable text.
   */
  public static String getQuitReasonMsg (int qr)
  {
    switch (qr) {
      case QuitNoPerm      :    return T.__("no permission");
      case QuitExclAccess  :    return T.__("exclusive access active");
      case QuitRejected    :    return T.__("manually rejected");
      case QuitNoSrvPasswd :    return T.__("server password disabled");
      case QuitLoopback    :    return T.__("loopback connection is senseless");
      case QuitAuthFailed  :    return T.__("authentication failed");
      case QuitKVMPortDenied  :    return T.__("access to this kvm port denied");
      case QuitTooManyClients :    return T.__("too many clients active simultaneously");
      case QuitUnexpected  :    return T.__("unexpected server error");
      case QuitBadProtoVer :    return T.__("bad protocol version");
      case QuitProtoError  :    return T.__("protocol error");
      case QuitInternalError:   return T.__("internal server error");
      case QuitWrongReplayParameter:   return T.__("wrong replay parameters");
      // Unknown codes give an empty string, never null, so callers can concatenate it directly.
      default:
                                return "";
    }
  }

  /**
   * Maps a SAS error code to readable text; unknown codes give an empty string.
   */
  public static String getSasErrorMsg (int qr)
  {
    switch (qr) {
      case SasErrorNoInput             : return T.__("no input events possible");
      case SasErrorMissedInputEvent    : return T.__("missed input event");
      case SasErrorMissedSessionEvent  : return T.__("missed session event");
      case SasErrorMissedOtherEvent    : return T.__("missed other event");
      default:                           return "";
    }
  }

  /**
   * Returns the inherited isSecure field unchanged.
   */
  public boolean isSecure()
  {
    return isSecure;
  }

  public String getSecDesc()
  {
    return secDesc;
  }

  //
  // Close the connection to the RFB server.
  //

  public void close()
  {
    // Needs a socket from rfbConnect(); an IOException from close is printed to the logger and
    // does not stop the reset below.
    try {
      sock.close();
    } catch (IOException e ) {
      e.printStackTrace ( logger );
    }
    // Cleared even when the close failed.
    connected = false;

  }


  /*
   * Print current buffer with <brk> entries on line (for debugging)
   */

  protected void printBuffer (byte[] buf, int c, int brk)
  {
    // Output starts with a blank line because i = 0 already triggers a break; brk must be
    // positive, or the modulo throws.
    for (int i = 0; i < c; i++) {
      // Print every brk's instance a line break
      if ((i % brk) == 0)
        System.out.println ("");
      // Bytes are sign-extended to int before conversion, so 0x7F prints as 7F but 0xFF prints as
      // FFFFFFFF.
      System.out.print (Integer.toHexString (buf[i]).toUpperCase()+" ");
    }
    System.out.println ("");
  }

  /**
   * Reads a length of one to three bytes: the first two give 7 bits each, with bit 7 meaning
   * another byte follows. Example: 0x85 0x02 gives 5 | (2 << 7) = 261.
   */
  int readCompactLen() throws IOException
  {
    int portion;
    int len;

    portion = is.readUnsignedByte();
    len = portion & 0x7F;
    if ((portion & 0x80) != 0) {
      portion = is.readUnsignedByte();
      len |= (portion & 0x7F) << 7;
      if ((portion & 0x80) != 0) {
        portion = is.readUnsignedByte();
        // The third byte adds all 8 bits at shift 14, so the largest length is 22 bits, 4194303.
        len |= (portion & 0xFF) << 14;
      }
    }

    return len;
  }


  // Client messages
  abstract void writeUserPropChangeEvent(String name, String value) throws IOException;
  /**
   * Client message writers that the subclass implements on top of os.
   */
  abstract void writeVideoSettingsEvent(byte stage, short bandwidth) throws IOException;
  abstract void writeVideoSettingsRequest(byte videoSettings) throws IOException;
  abstract void writeVideoRefresh() throws IOException;
  abstract void writeString(String string) throws IOException;
  abstract void writeSetPixelFormat(int bpp, int depth, boolean bigEndian, boolean trueColour,
		  int redMax, int greenMax, int blueMax, int redShift, int greenShift, int blueShift) throws IOException;
  abstract void writeFullFramebufferUpdateRequest() throws IOException;
}
