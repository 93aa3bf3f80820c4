/*
 * Implements the client side of an RFB-style remote console protocol over the socket streams it
 * inherits (`sock`, `is`, `os`). `runInitialHandshake` drives the connection in a fixed order: an
 * optional target prefix, hello, version exchange, and authentication by MD5, plain or session-ID
 * challenge. It then sends optional replay parameters and expects a fixed series of server
 * messages before client and server init. After that, a caller reads a type with
 * `readServerMessageType` and calls the matching read method, which stores its result in fields
 * such as `updateRect*`, `message`, `serverCommand`, `vs` or `sp*`. `prepareUpdateRect` must
 * follow `readFramebufferUpdateRectHdr`, because it chooses whether rectangle data is read from
 * the socket or from an inflated buffer. Most write methods are synchronized on this object, so
 * whole messages from different threads do not interleave.
 */
package nn.pp.rc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class RFBproto_01_16 extends RFBproto implements RCProto {

	private static final boolean debug = false;
	/**
	 * Single settings object that each `readVideoSettingsUpdate` overwrites in place, so holders
	 * of this reference see the latest values.
	 */
	VideoSettings vs = new VideoSettings();
	RFBHandler handler;
	/**
	 * Two-digit numbers parsed from the server's version line by `readVersionMsg`.
	 */
	int serverMajor, serverMinor;
	int bitsPerPixel;
	int depth;
	/**
	 * Pixel format the server acknowledged in `readAckPixelFormat`, kept apart from `bitsPerPixel`
	 * and `depth`, which only `readServerInit` sets.
	 */
	int ack_bitsPerPixel;
	int ack_depth;
	/**
	 * Set by both `readServerInit` and `readAckPixelFormat`; whichever ran last wins.
	 */
	boolean bigEndian;
	boolean trueColour;
	boolean isUnsupported;
	int redMax, greenMax, blueMax, redShift, greenShift, blueShift;
	/**
	 * Number of rectangles announced by the last `readFramebufferUpdate`; the caller reads that
	 * many rectangle headers.
	 */
	int updateNRects;
	int copyRectSrcX, copyRectSrcY;
	/**
	 * Header of the rectangle currently being decoded; `readFramebufferUpdateRectHdr` rejects
	 * rectangles that extend past the padded framebuffer.
	 */
	int updateRectX, updateRectY, updateRectW, updateRectH,
			updateRectEncoding;
	int oldMod;

	boolean shiftset = false;
	boolean inNormalProtocol = false;
	String message;
	String kbdlayout;
	String osdStateMessage;
	boolean osdStateBlanking;
	int osdStateTimeout;

	MonitoringDataInputStream is_buf = null;
	ByteArrayInputStream baStream = null;

	/**
	 * Upper bound for one compressed portion, and the size of `updateBuf` into which each portion
	 * is read before inflating.
	 */
	static final int updateBufSize = 65536;
	/**
	 * Uncompressed byte count of the current zlib rectangle; `readHWencSize` returns it instead of
	 * reading a size from the wire.
	 */
	private int updateRectSize;
	/**
	 * Capacity of `rectBuf`; the buffer is only ever replaced by a larger one, never shrunk.
	 */
	private int rectBufSize;
	private byte[] rectBuf;
	private byte[] updateBuf = new byte[updateBufSize];
	/**
	 * Created lazily and never reset, so the zlib stream state carries over from one zlib-encoded
	 * rectangle to the next.
	 */
	private Inflater zlibInflater = null;

	String serverCommand;
	String serverCommandParams;

	Date start;
	Date end;

	/**
	 * Built by `runInitialHandshake` and sent in the login message, then replaced by the
	 * connection info the server returns at the end of `authenticate`.
	 */
	int connectionFlags = 0;

	/**
	 * Replay command fields filled by `readSpCommand`; `spCommandParam16` joins the two 8-bit
	 * parameters.
	 */
	int spCommand;
	int spCommandParam16;
	int spCommandParam8_1;
	int spCommandParam8_2;

	RFBproto_01_16(RFBProfile profile, PrintStream logger, RFBHandler handler) {
		super(profile, logger);

		this.handler = handler;

		this.profile = profile;
		this.logger = logger;

		// Stays false until `runInitialHandshake` reaches its end.
		connected = false;
	}

	/**
	 * Sends a login for plain authentication and expects a challenge of zero length, since
	 * `maxLen` 0 rejects any nonzero length. It then sends the password bytes without a
	 * terminating zero.
	 */
	private void authenticatePlain() throws IOException {
		System.out.println("Authenticating plain");
		writeLoginMessage(profile.username, AuthPlain,
				connectionFlags);
		int type = readServerMessageType();
		if (type != SessionChallenge)
			throw new IOException(T
					.__("Protocol error: no Session Challenge"));
		readChallengeMessage(0, 0);
		writeChallengeResponseMessage(profile.password);
	}

	/**
	 * Hashes the optional salt (up to 64 bytes) followed by the ISO-8859-1 password bytes, and
	 * sends the hex text from `binToHex` as an unterminated response. If the platform has no MD5,
	 * it falls back to `authenticatePlain` after the capability check has already chosen MD5.
	 */
	private void authenticateMD5() throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			System.out.println("MD5 not available, using plain authentication.");
			authenticatePlain();
			return;
		}
		writeLoginMessage(profile.username, AuthMD5, connectionFlags);
		int type = readServerMessageType();
		if (type != SessionChallenge)
			throw new IOException(T
					.__("Protocol error: no Session Challenge"));
		byte[] salt = readChallengeMessage(0, 64);
		// A zero-length challenge comes back as null, in which case only the password is hashed.
		if(salt != null)
			digest.update(salt);
		digest.update(profile.password.getBytes("ISO-8859-1"));
		byte[] hash = digest.digest();
		String hashString = binToHex(hash);
		writeChallengeResponseMessage(hashString);
	}
	
	/**
	 * Logs in with an empty user name and requires a challenge of exactly 65 bytes. Only the first
	 * 64 are passed to `getChallengeResponse`, which fills a 32-byte response. The byte-array
	 * overload sends it with a trailing zero, so the length byte is 33.
	 */
	private void authenticateSessionID() throws IOException {
		System.out.println("Authenticating via HTTP session ID");
		writeLoginMessage("", AuthHttpSessId, connectionFlags);
		int type = readServerMessageType();
		if (type != SessionChallenge)
			throw new IOException(T
					.__("Protocol error: no Session Challenge"));
		byte[] _challenge = readChallengeMessage(65, 65);
		byte[] challenge = new byte[64];
		System.arraycopy(_challenge, 0, challenge, 0, 64);
		byte[] response = new byte[32];
		getChallengeResponse(challenge, response, 0);
        writeChallengeResponseMessage(response);
	}

	/**
	 * Reads the capability byte and picks one scheme in the order MD5, plain, session ID. MD5 and
	 * plain are chosen only when both username and password are non-null. After the response it
	 * requires `AuthAck`, then reads and discards one byte and a 16-bit error code. The server's
	 * 32-bit connection flags that follow become the new `connectionFlags`.
	 */
	private void authenticate() throws IOException {
		int type = readServerMessageType();
		if (type != AuthCaps)
			throw new IOException(T
					.__("Protocol error: no Authentication Capabilities"));
		
		int caps = readAuthCapsMessage();
		
		if ((caps & AuthMD5) != 0 && profile.username != null && profile.password != null)
			authenticateMD5();
		else if ((caps & AuthPlain) != 0 && profile.username != null && profile.password != null)
			authenticatePlain();
		else if ((caps & AuthHttpSessId) != 0)
			authenticateSessionID();
		else
			throw new IOException(T.__("Server does not support authentication schemes"));

		type = readServerMessageType();
		if (type != AuthAck)
			throw new IOException(T
					.__("Protocol error: no Auth Ack"));
		
		is.readByte();

		// Read and ignore auth err message
		is.readUnsignedShort();

		// Read connection info
		connectionFlags = (int) is.readUnsignedInt();
	}
	
	/**
	 * Header of four bytes with the type in the first byte and three zero bytes, then the 32-bit
	 * session ID; nothing is flushed here.
	 */
	private void sendSessionID() throws IOException {
    	byte[] b = new byte[4];
    	b[0] = (byte) SpSetSession;
    	os.write(b);
    	os.writeUnsignedInt(profile.replaySessionID);
	}
	
    /**
     * Same four-byte header, then start and end as 8-byte timestamps in `writeTimestamp` format.
     */
    private void sendSpSessionTimes(Date start, Date end) throws IOException {
    	byte[] b = new byte[4];
    	b[0] = (byte) SpSetSessionTimes;
    	os.write(b);
    	writeTimestamp(start);
    	writeTimestamp(end);
    }
    
    private void sendSpSessionCim(int cimID) throws IOException {
    	byte[] b = new byte[4];
    	b[0] = (byte) SpSetCimId;
    	os.write(b);
    	os.writeUnsignedInt(cimID);
    }
    
    private void sendSpSessionCimAndTimes() throws IOException{
    	sendSpSessionCim(profile.replayCimId);
    	sendSpSessionTimes(profile.replayStartTime, profile.replayEndTime);
    }
    
    /**
     * A CIM ID plus both times take priority over a session ID; -1 marks an unset ID. If neither
     * set is complete, replay cannot start and the handshake fails.
     */
    private void sendSessionParameters() throws IOException {
    	if (profile.replayStartTime != null && profile.replayEndTime != null && profile.replayCimId != -1) {
    		sendSpSessionCimAndTimes();
    	} else if (profile.replaySessionID != -1) {
    		sendSessionID();
    	} else {
    		throw new IOException("No replay parameters found!");
    	}
    }

	protected void runInitialHandshake() throws IOException {

		try {
			// The five-second read timeout applies only during the handshake; it is cleared to 0
			// (no timeout) once server init has been read.
			sock.setSoTimeout(5000);

			connectionFlags = 0;
			if (profile.forensicConsole) {
				connectionFlags |= ConnectionFlagSasSw;
			}
			// `forensicNoKeyboard` wins over `forensicFilterKeyboard`; at most one of the two bits
			// is set.
			if (profile.forensicNoKeyboard)
				connectionFlags |= 0x10;
			else if (profile.forensicFilterKeyboard)
				connectionFlags |= 0x20;
			// Requests replay mode when a session ID is given or both replay times are given;
			// `sendSessionParameters` later decides which parameters to send.
			if(profile.replaySessionID != -1 || (profile.replayStartTime != null && profile.replayEndTime != null))
				connectionFlags |= ConnectionFlagSp;

			String nbx_prefix = null;
			
			if(profile.norbox.equals("ipv4")) {
				nbx_prefix = "IPV4TARGET=" + profile.norbox_ipv4target + ",";
			} else if(profile.norbox.equals("ipv6")) {
				nbx_prefix = "IPV6TARGET=" + profile.norbox_ipv6target + ",";
			}
			
			// The target prefix, if any, goes out raw before the hello bytes and ends with a
			// comma.
			if (nbx_prefix != null) {
				os.write(nbx_prefix.getBytes("ISO-8859-1"));
			}
			writeHelloMsg();
			readVersionMsg();
			writeVersionMsg();

			logger.println(MessageFormat.format(T
					.__("RFB: server supports protocol version {0}.{1}"),
					new Integer(serverMajor), new Integer(serverMinor)));

			authenticate();
			// Tests the flags returned by the server in `authenticate`, not the ones this method
			// built.
			if ((connectionFlags & ConnectionFlagSp) != 0) {
				sendSessionParameters();
			}
			
			int type = readServerMessageType();
			// A session-times message is optional and may precede the welcome string; any other
			// type falls through to the welcome check.
			if(type == SpSetSessionTimes) {
				readSpSessionTimes();
				type = readServerMessageType();
			}
			
			if (type != UTFString)
				throw new IOException(T.__("Protocol error: no Chat Welcome"));
			name = readString();
			
			type = readServerMessageType();
			if (type != OsdState)
				throw new IOException(T.__("Protocol error: no OSD State"));
			readOsdStateMessage();
			
			type = readServerMessageType();
			if (type != KbdLayout)
				throw new IOException(T
						.__("Protocol error: no Keyboard layout"));
			readKbdLayout();
			
			type = readServerMessageType();
			if (type != CapabilityTable)
				throw new IOException(T
						.__("Protocol error: no Capability Table"));
			readCapabilityTableMessage();
			
			writeClientInit();
			// The type read here is not checked; `readServerInit` parses the body that follows it.
			type = readServerMessageType();
			readServerInit();
			sock.setSoTimeout(0);
			connected = true;
		} catch (IOException e) {
			close();
			throw e;
		}
	}

	/**
	 * Writes a fixed 11-byte marker that tells the server authentication follows, and flushes so
	 * the server can answer with its version line.
	 */
	void writeHelloMsg() throws IOException {
		byte[] auth_bytes = new byte[11];
		byte[] auth_hello = ("e-RIC AUTH=").getBytes("ISO-8859-1");
		System.arraycopy(auth_hello, 0, auth_bytes, 0, auth_bytes.length);
		os.write(auth_bytes);
		os.flush();
	}

	/**
	 * Expects exactly 16 bytes: a fixed 10-byte prefix, two digits, a dot, two digits and a
	 * newline.
	 */
	void readVersionMsg() throws IOException {
		byte b[] = new byte[16];

		is.readFully(b);
		if (b[0] != 'e' || b[1] != '-' || b[2] != 'R' || b[3] != 'I'
				|| b[4] != 'C' || b[5] != ' ' || b[6] != 'R' || b[7] != 'F'
				|| b[8] != 'B' || b[9] != ' ' || b[10] < '0' || b[10] > '9'
				|| b[11] < '0' || b[11] > '9' || b[12] != '.' || b[13] < '0'
				|| b[13] > '9' || b[14] < '0' || b[14] > '9' || b[15] != '\n')
			throw new IOException(MessageFormat.format(T
					.__("Host {0} hasn't a valid server version (protocol error)"),
					profile.remoteHost));

		// Example: digits "01" and "16" give `serverMajor` 1 and `serverMinor` 16.
		serverMajor = (b[10] - '0') * 10 + (b[11] - '0');
		serverMinor = (b[13] - '0') * 10 + (b[14] - '0');

	}

	void writeVersionMsg() throws IOException {
		// Uses the platform default charset via `getBytes()`; the 16-byte array below is discarded
		// and replaced by the encoded message.
		String versionMsg = versionMsgPrefix + profile.protocol_version + "\n";
		byte b[] = new byte[16];

		b = versionMsg.getBytes();
		os.write(b);
		os.flush();
	}


	int readAuthCapsMessage() throws IOException {
		// Bitmask of schemes the server offers, tested against `AuthMD5`, `AuthPlain` and
		// `AuthHttpSessId`.
		return is.readUnsignedByte();
	}

	/**
	 * Layout: type, auth method, name length including its terminating zero, one zero pad byte,
	 * 32-bit flags, name bytes, zero. Example: "admin" gives a length of 6.
	 */
	void writeLoginMessage(String user_name, int auth_method, int flags)
			throws IOException {
		os.write(Login);
		os.write(auth_method);
		os.write(user_name.length() + 1);
		os.write(0);
		os.writeUnsignedInt(flags);
		os.write(user_name.getBytes("ISO-8859-1"));
		os.write(0);
	}

	/**
	 * A nonzero `expLen` demands that exact length; otherwise any length up to `maxLen` is
	 * accepted. Example: `(65, 65)` accepts only 65, while `(0, 64)` accepts 0 to 64. A length of
	 * 0 returns null without reading further.
	 */
	byte[] readChallengeMessage(int expLen, int maxLen) throws IOException {
		int len = is.readUnsignedByte();
		if (expLen != 0) {
			if (len != expLen || len > maxLen)
				throw new IOException(T
					.__("Protocol error: bad challenge size"));
		} else if (len > maxLen) {
			throw new IOException(T
					.__("Protocol error: bad challenge size"));
		}
		if (len > 0) {
			byte[] challenge = new byte[len];
			is.readFully(challenge);
			return challenge;
		}
		return null;
	}

	void writeChallengeResponseMessage(byte[] response, boolean terminate) throws IOException {
		byte[] b = new byte[2];
		b[0] = ChallengeResponse;
		// The length byte counts the trailing zero when `terminate` is set.
		b[1] = (byte) (response.length + (terminate ? 1 : 0));
		os.write(b);
		os.write(response);
		if (terminate)
			os.write(0);
	}

	void writeChallengeResponseMessage(byte[] response) throws IOException {
		writeChallengeResponseMessage(response, true);
	}
	
	/**
	 * Text responses are sent without a terminating zero, unlike the byte-array overload.
	 */
	void writeChallengeResponseMessage(String response) throws IOException {
		writeChallengeResponseMessage(response.getBytes("ISO-8859-1"), false);
	}

	String readString() throws IOException {
		// Skips one pad byte after the type, then reads a string framed as `readUTF` expects.
		is.readUnsignedByte();
		return is.readUTF();
	}

	void writeString(String msg) throws IOException {
		// Type byte plus one zero pad byte, mirroring the pad that `readString` skips; not flushed
		// here.
		byte[] b = new byte[2];
		b[0] = UTFString;
		os.write(b);
		os.writeUTF(msg);
	}

	/**
	 * Sends the share-desktop flag, then the low byte of the port ID.
	 */
	void writeClientInit() throws IOException {
		if (profile.shareDesktop) {
			os.write(1);
		} else {
			os.write(0);
		}
		os.write((byte) profile.portId);
		os.flush();
	}

	void readServerInit() throws IOException {
		isUnsupported = is.readUnsignedByte() != 0;
		// Width and height are copied into the padded fields, then rounded up to multiples of 16.
		// Example: 1000 becomes 1008, while 768 stays 768.
		framebufferWidth = framebufferWidthPadded = is.readUnsignedShort();	
		framebufferHeight = framebufferHeightPadded = is.readUnsignedShort();
		if(framebufferWidthPadded % 16 != 0)
			framebufferWidthPadded = (framebufferWidthPadded / 16 + 1) * 16;
		if(framebufferHeightPadded % 16 != 0)
			framebufferHeightPadded = (framebufferHeightPadded / 16 + 1) * 16;
		// A 16-bit field and a timestamp follow the size and are discarded.
		is.readUnsignedShort();
		readTimestamp();
		bitsPerPixel = is.readUnsignedByte();
		depth = is.readUnsignedByte();
		bigEndian = is.readUnsignedByte() != 0;
		trueColour = is.readUnsignedByte() != 0;
		redMax = is.readUnsignedShort();
		greenMax = is.readUnsignedShort();
		blueMax = is.readUnsignedShort();
		redShift = is.readUnsignedByte();
		greenShift = is.readUnsignedByte();
		blueShift = is.readUnsignedByte();
		// Three pad bytes end the pixel format and must be consumed so the next message starts
		// aligned.
		byte[] pad = new byte[3];
		is.readFully(pad);

		inNormalProtocol = true;
	}

	int readServerMessageType() throws IOException {
		// Each message type read is counted through `min`.
		min.increaseCounters(1);
		int type = is.readUnsignedByte();
		// A `Quit` message never returns as a type; it becomes an IOException carrying the reason
		// text, which ends any read loop.
		if (type == Quit) {
			throw new IOException(getQuitReasonMsg(readQuitReason()));
		}
		return type;
	}
	
	/**
	 * Two unsigned 32-bit values, seconds and microseconds. Example: sec 10 and usec 2500 give
	 * 10002 ms, so sub-millisecond precision is dropped.
	 */
	Date readTimestamp() throws IOException {
		long sec = is.readUnsignedInt();
		long usec = is.readUnsignedInt();
		return new Date(sec * 1000 + usec / 1000);
	}
	
	/**
	 * Inverse of `readTimestamp`. Example: 10002 ms is written as sec 10 and usec 2000.
	 */
	void writeTimestamp(Date timestamp) throws IOException{
		long msec = timestamp.getTime();
    	long sec = msec / 1000;
    	long usec = (msec % 1000) * 1000;
    	os.writeUnsignedInt(sec);
    	os.writeUnsignedInt(usec);
	}

	void readFramebufferUpdate() throws IOException {
		// The optional timestamp is present only when the flag bit is set, and is consumed and
		// discarded.
		int flags = is.readByte();
		updateNRects = is.readUnsignedShort();
		if ((flags & FbUpdateFlagTimestamp) != 0) {
			readTimestamp();
		}
	}

	int readQuitReason() throws IOException {
		return is.readByte();
	}

	/**
	 * Reads x, y, w, h and the encoding. The bounds check uses the padded size. Example: with
	 * width 1000 padded to 1008, a 16-wide rectangle at x 992 passes.
	 */
	void readFramebufferUpdateRectHdr() throws IOException {
		updateRectX = is.readUnsignedShort();
		updateRectY = is.readUnsignedShort();
		updateRectW = is.readUnsignedShort();
		updateRectH = is.readUnsignedShort();
		updateRectEncoding = is.readInt();

		if (updateRectX + updateRectW > framebufferWidthPadded || updateRectY + updateRectH > framebufferHeightPadded)
			throw new IOException("Framebuffer update rectangle too large: "
					+ updateRectW + "x" + updateRectH + " at (" + updateRectX
					+ "," + updateRectY + ")");
	}

	void readCopyRect() throws IOException {
		copyRectSrcX = is.readUnsignedShort();
		copyRectSrcY = is.readUnsignedShort();
	}
	
	int readHWencSize() throws IOException {
		// Compressed rectangles carry no size here, so `updateRectSize` from `prepareUpdateRect`
		// is returned. Uncompressed ones read a 32-bit size.
		if ((updateRectEncoding&EncodingParamZLIBMask) != 0  || (updateRectEncoding & EncodingParamCompressMask) != 0) {
			return updateRectSize;
		} else {
			return is.readInt();
		}		
	}
	
	void readHWencPadding(int size) throws IOException{
		// Uncompressed data is padded to a multiple of 4 bytes. Example: size 10 skips 2 bytes,
		// and size 12 skips none.
		if((updateRectEncoding&EncodingParamZLIBMask) == 0 && (updateRectEncoding & EncodingParamCompressMask) == 0 && size%4 != 0){
			int pad_size = 4 - size%4;
			for(int i=0; i<pad_size; i++){
				is.readByte();
			}
		}
	}
	
	void readConsoleMessage() throws IOException {
		// Layout: three pad bytes, a signed 32-bit size (negative values rejected), a discarded
		// timestamp, then text decoded with the default charset.
		byte[] pad = new byte[3];
		is.readFully(pad);
		int size = is.readInt();
		if (size < 0)
			throw new IOException("Protocol error: bad console message size " + size);
		readTimestamp();
		byte[] buf = new byte[size];
		is.readFully(buf, 0, size);
		message = new String(buf);
	}

	void readServerCommand() throws IOException {
		// One pad byte, two 16-bit sizes, then the command bytes followed by the parameter bytes.
		is.readUnsignedByte();
		int sizeCommand = is.readUnsignedShort();
		int sizeParams = is.readUnsignedShort();
		byte[] bufCommand = new byte[sizeCommand];
		byte[] bufParams = new byte[sizeParams];
		is.readFully(bufCommand, 0, sizeCommand);
		is.readFully(bufParams, 0, sizeParams);
		serverCommand = new String(bufCommand);
		serverCommandParams = new String(bufParams);
	}

	/**
	 * Consumes each length-prefixed name/value pair and keeps none of them, so the stream stays
	 * aligned for the next message.
	 */
	void readCapabilityTableMessage() throws IOException {
		int no_caps = is.readUnsignedByte();
		for (int i = 0; i < no_caps; i++) {
			int name_len = is.readUnsignedByte();
			int value_len = is.readUnsignedByte();
			byte[] name = new byte[name_len];
			byte[] value = new byte[value_len];
			is.readFully(name, 0, name_len);
			is.readFully(value, 0, value_len);
		}
	}

	void readOsdStateMessage() throws IOException {
		// Blanking is true only when the byte equals `BlankStateBlank`. Size, a skipped 16-bit
		// field and a discarded timestamp precede the message text.
		byte blanking = (byte) is.readUnsignedByte();
		osdStateBlanking = blanking == BlankStateBlank ? true : false;
		osdStateTimeout = is.readUnsignedShort();
		int size = is.readUnsignedShort();
		is.readUnsignedShort();
		readTimestamp();
		byte[] buf = new byte[size];
		is.readFully(buf, 0, size);
		osdStateMessage = new String(buf);
	}

	void readKbdLayout() throws IOException {
		// One pad byte, then a 16-bit length and the layout name.
		is.readUnsignedByte();
		int size = is.readUnsignedShort();
		byte[] buf = new byte[size];
		is.readFully(buf, 0, size);
		kbdlayout = new String(buf);
	}

	void readVideoSettingsUpdate() throws IOException {
		// One pad byte precedes the settings; the fields are read in wire order straight into
		// `vs`.
		is.readUnsignedByte();
		vs.brightness = is.readUnsignedByte();
		vs.contrast_red = is.readUnsignedByte();
		vs.contrast_green = is.readUnsignedByte();
		vs.contrast_blue = is.readUnsignedByte();
		vs.clock = is.readUnsignedShort();
		vs.phase = is.readUnsignedShort();
		vs.x_offset = is.readUnsignedShort();
		vs.y_offset = is.readUnsignedShort();
		vs.x_res = is.readUnsignedShort();
		vs.y_res = is.readUnsignedShort();
		vs.refresh = is.readUnsignedShort();
		vs.y_max_offset = is.readUnsignedShort();
	}

	void readVideoQualityUpdate() throws IOException {
		// Both bytes are consumed and ignored.
		is.readUnsignedByte();
		is.readUnsignedByte();
	}
	
	byte readRCModeReply() throws IOException {
		return is.readByte();
	}
	
	/**
	 * Only bits per pixel, depth and byte order are kept; the colour fields and both three-byte
	 * pads are read just to stay aligned.
	 */
	void readAckPixelFormat() throws IOException {
		byte pad[] = new byte[3];
		is.readFully(pad);
		ack_bitsPerPixel = is.readUnsignedByte();
		ack_depth = is.readUnsignedByte();
		bigEndian = is.readUnsignedByte() != 0;
		is.readUnsignedByte();// skip trueColour
		is.readUnsignedShort();// skip redMax
		is.readUnsignedShort();// skip greenMax
		is.readUnsignedShort();// skip blueMax
		is.readUnsignedByte();// skip redShift
		is.readUnsignedByte();// skip greenShift
		is.readUnsignedByte();// skip blueShift
		is.readFully(pad);
	}	

	/**
	 * Layout: type, incremental flag, then x, y, w and h as 16-bit values; flushed at once.
	 */
	synchronized void writeFramebufferUpdateRequest(int x, int y, int w, int h,
			boolean incremental) throws IOException {
		os.write(FramebufferUpdateRequest);
		os.write(incremental ? 1 : 0);
		os.writeUnsignedShort(x);
		os.writeUnsignedShort(y);
		os.writeUnsignedShort(w);
		os.writeUnsignedShort(h);
		os.flush();
	}

	void writeFullFramebufferUpdateRequest() throws IOException {
		// Non-incremental request covering the whole padded framebuffer.
		writeFramebufferUpdateRequest(0, 0, this.framebufferWidthPadded,
				framebufferHeightPadded, false);
	}

	synchronized void writeSetPixelFormat(int bitsPerPixel, int depth,
			boolean bigEndian, boolean trueColour, int redMax, int greenMax,
			int blueMax, int redShift, int greenShift, int blueShift)
			throws IOException {

		// Bytes 1 to 3 and 17 to 19 stay zero as padding. Each max is stored big-endian in two
		// bytes. Example: `redMax` 255 gives 0x00 then 0xFF.
		byte b[] = new byte[20];
		b[0] = SetPixelFormat;
		b[4] = (byte) bitsPerPixel;
		b[5] = (byte) depth;
		b[6] = (byte) (bigEndian ? 1 : 0);
		b[7] = (byte) (trueColour ? 1 : 0);

		b[8] = (byte) ((redMax >> 8) & 0xFF);
		b[9] = (byte) (redMax & 0xFF);
		b[10] = (byte) ((greenMax >> 8) & 0xFF);
		b[11] = (byte) (greenMax & 0xFF);
		b[12] = (byte) ((blueMax >> 8) & 0xFF);
		b[13] = (byte) (blueMax & 0xFF);
		b[14] = (byte) redShift;
		b[15] = (byte) greenShift;
		b[16] = (byte) blueShift;
		// skipped padding 3 bytes

		os.write(b);
		os.flush();
	}

	synchronized void writeSetEncodings(int[] encs, int len) throws IOException {
		os.write(SetEncodings);
		os.write(0); // padding
		// Only the first `len` entries of `encs` are sent, each as 32 bits.
		os.writeUnsignedShort(len);
		for (int i = 0; i < len; i++) {
			os.writeUnsignedInt(encs[i]);
		}
		os.flush();
	}
	
	public synchronized void writePointerEvent(boolean relative, int x, int y, int z, int pointerMask) throws IOException {
		// In monitor mode, pointer input is silently dropped.
		if(monitorMode)
			return;
		
		// Only absolute coordinates are clamped at 0; relative deltas pass through unchanged.
		if (!relative) {
			if (x < 0)
				x = 0;
			if (y < 0)
				y = 0;
		}

		os.write(relative ? PointerEventRelative : PointerEvent);
		os.write(pointerMask);
		os.writeUnsignedShort(x);
		os.writeUnsignedShort(y);
		os.writeUnsignedShort(z);
		os.flush();
	}
	
	int readPing() throws IOException {
		// Three pad bytes precede the serial that `writePingReply` must echo back.
		is.readByte(); is.readByte(); is.readByte();
		return is.readInt();
	}

	synchronized void writePingReply(int serial) throws IOException {
		os.write(PingReply);
		// Three zero pad bytes, then the echoed serial.
		os.write(0); os.write(0); os.write(0);
		os.writeUnsignedInt(serial);
		os.flush();
	}
	
	void readBandwidthRequest() throws IOException {
		is.readByte();
		// The request payload is read and discarded; a negative 16-bit length is rejected before
		// allocation.
		short len = is.readShort();
		if (len < 0)
			throw new IOException("Protocol error: bad bandwidth request size " + len);
		byte[] b = new byte[len];
		is.readFully(b);
	}

	synchronized void writeBandwidthTick(byte stage) throws IOException {
		// type (1b), stage (1b)
		byte[] b = new byte[] { (byte) BandwidthTick, stage };
		os.write(b);
		os.flush();
	}

	public synchronized void writeKeyboardEvent(byte keycode) throws IOException {
		// Keystrokes are dropped in monitor mode.
		if(monitorMode)
			return;
		
		byte[] b = new byte[] { KeyboardEvent, keycode };
		os.write(b);
		os.flush();
	}

	synchronized void writeUserPropChangeEvent(String key, String value)
			throws IOException {
		// Lengths go out as single bytes after encoding with the default charset.
		byte[] keyBytes = key.getBytes();
		byte[] valueBytes = value.getBytes();
		int keyLength = keyBytes.length;
		int valueLength = valueBytes.length;
		byte b[] = new byte[3];
		b[0] = (byte) UserPropChangeEvent;
		b[1] = (byte) keyLength;
		b[2] = (byte) valueLength;
		os.write(b);
		os.write(keyBytes, 0, keyLength);
		os.write(valueBytes, 0, valueLength);
		os.flush();
	}
		
	public synchronized void writeMouseSyncEvent(byte subevent)
			throws IOException {
		if(monitorMode)
			return;
		
		byte b[] = new byte[2];
		b[0] = (byte) MouseSyncEvent;
		b[1] = subevent;
		os.write(b);
		os.flush();
	}

	synchronized void writeCursorChangeEvent(String sName) throws IOException {
		// The length byte comes from the character count, and that many bytes of the encoded name
		// are written.
		int length = sName.length();
		byte[] bytes = sName.getBytes();
		byte b[] = new byte[2];
		b[0] = (byte) CursorChangeEvent;
		b[1] = (byte) length;
		os.write(b);
		os.write(bytes, 0, length);
		os.flush();
	}

	synchronized void writeKvmSwitchEvent(short newport) throws IOException {
		// Port switches are dropped in monitor mode; a zero pad byte precedes the 16-bit port.
		if(monitorMode)
			return;
		
		os.write(KvmSwitchEvent);
		os.write(0);
		os.writeUnsignedShort(newport);
		os.flush();
	}

	synchronized void writeVideoSettingsEvent(byte event, short value)
			throws IOException {
		os.write(VideoSettingsEventC2S);
		os.write(event);
		os.writeUnsignedShort(value);
		os.flush();
	}

	synchronized void writeVideoSettingsRequest(byte request)
			throws IOException {
		byte[] b = new byte[] { (byte) VideoSettingsRequest, request };
		os.write(b);
		os.flush();
	}

	synchronized void writeVideoRefresh() throws IOException {
		byte[] b = new byte[] { (byte) VideoRefresh };
		os.write(b);
		os.flush();
	}

    public synchronized void writeRCModeRequest(byte request) throws IOException {
		byte[] b = new byte[]{ (byte) RCModeRequest, request };
		os.write(b);
		os.flush();
	}

	public void prepareUpdateRect() throws IOException {
		// The zlib branch reads the uncompressed total, then a series of portions, each prefixed
		// by its compact length and capped at `updateBufSize`. Each portion is fed to the shared
		// inflater and written into `rectBuf` at `dest` until `bytesTotal` reaches 0.
		if ((updateRectEncoding & EncodingParamZLIBMask) != 0 ) {
			updateRectSize = readCompactLen();
			if (updateRectSize < 0)
				throw new IOException("Protocol error: bad rectangle size " + updateRectSize);
			if (updateRectSize > rectBufSize) {
				rectBuf = new byte[updateRectSize];
				rectBufSize = updateRectSize;
			}

			int bytesTotal = updateRectSize;
			int dest = 0;

			if (zlibInflater == null)
				zlibInflater = new Inflater();

			while (bytesTotal > 0) {
				int portionSize = readCompactLen();
				int bytesRead;

				if (portionSize < 0 || portionSize > updateBufSize)
					throw new IOException("Protocol error: bad compressed portion size " + portionSize);

				is.readFully(updateBuf, 0, portionSize);
				zlibInflater.setInput(updateBuf, 0, portionSize);
				try {
					bytesRead = zlibInflater.inflate(rectBuf, dest, bytesTotal);
				} catch (DataFormatException dfe) {
					throw new IOException(dfe.toString());
				}

				dest += bytesRead;
				bytesTotal -= bytesRead;
			}

			// The stream spans all of `rectBuf`, which may be larger than this rectangle; decoders
			// read only the bytes they need from `is_rect`.
			baStream = new ByteArrayInputStream(rectBuf);
			is_buf = new MonitoringDataInputStream(baStream);

			is_rect = is_buf;
		} else if ((updateRectEncoding & EncodingParamCompressMask) != 0) {
			// Both sizes are unsigned 32-bit values cast to int, so values of 2^31 or more turn
			// negative and are rejected.
			int comprSize = (int) is.readUnsignedInt();
			int uncomprSize = (int) is.readUnsignedInt();
			if (comprSize < 0 || uncomprSize < 0)
				throw new IOException("Protocol error: bad compressed rectangle size");
			
			int read = 0, dest = 0, bytesTotal = uncomprSize;
			if(uncomprSize > rectBufSize) {
				rectBuf = new byte[uncomprSize];
				rectBufSize = uncomprSize;
			}

			// Unlike the zlib branch, each such rectangle gets a fresh inflater that is ended
			// afterwards, so no state carries over.
			Inflater decompressor = new Inflater();
			
			while(read < comprSize) {
				// Reads at most `updateBufSize` bytes per portion. Example: a `comprSize` of
				// 150000 is read as 65536, 65536 and 18928 bytes.
				int portionSize = (comprSize-read) > updateBufSize ? updateBufSize : (comprSize-read)%updateBufSize;
				is.readFully(updateBuf, 0, portionSize);
				decompressor.setInput(updateBuf, 0, portionSize);
				try {
					int bytesRead;
					bytesRead = decompressor.inflate(rectBuf, dest, bytesTotal);
					dest += bytesRead;
					read += portionSize;
					bytesTotal -= bytesRead;
				} catch (DataFormatException dfe) {
					throw new IOException(dfe.toString());
				}
			}
			decompressor.end();

			baStream = new ByteArrayInputStream(rectBuf);
			is_buf = new MonitoringDataInputStream(baStream);

			is_rect = is_buf;
		} else {
			// Uncompressed rectangles are decoded straight from the socket stream.
			is_rect = is;
		}

	}
	
	/**
	 * Static switch that prints each parsed forensic event to standard output.
	 */
	static boolean sasDebug = false;
	
	/**
	 * One signed byte error code, turned into text by `getSasErrorMsg` and logged.
	 */
	void readSasError() throws IOException {
		int err = is.readByte();
		logger.println("SAS Error: " + getSasErrorMsg(err));
	}
	
	void readCausingKvmSession(SasEvent evt) throws IOException {
		long id = is.readUnsignedInt();		
		evt.setCausingKvmSession(id);
	}
	
	/**
	 * Reads the input type byte, then a body that depends on it. Pointer coordinates are signed
	 * 16-bit values here.
	 */
	private void readSasInputEvent(SasEvent evt) throws IOException {
		int input_type = is.readUnsignedByte();
		int buttonMask, x, y, z, keycode, type;
		
		switch(input_type) {
		case PointerEvent:
		case PointerEventRelative:
			buttonMask = is.readByte();
			x = is.readShort();
			y = is.readShort();
			z = is.readShort();
			if(sasDebug) System.out.println("Pointer event (" + (input_type == PointerEvent ? "Absolute" : "Relative") + "): x = " + x + ", y = " + y + ", z = " + z + ", bm = " + buttonMask);
			evt.setMouseEvent(input_type, buttonMask, x, y, z);
			break;
			
		case KeyboardEvent:
			keycode = is.readByte();
			if(sasDebug) System.out.println("Keyboard event: keycode 0x" + Integer.toHexString(keycode));
			evt.setKeyEvent(input_type, keycode);
			break;
			
		case MouseSyncEvent:
			type = is.readByte();
			if(sasDebug) System.out.println("MouseSync event: type 0x" + Integer.toHexString(type));
			evt.setMouseSyncEvent(input_type, type);
			break;
			
		default:
			// Skips the rest of the event body; the 1 accounts for the type byte already read.
			byte[] dummy = new byte[evt.len-1];
			is.readFully(dummy);
			logger.println(T.__("Unknown forensic input event received."));
			System.out.println("Unknown forensic event: 0x"
					+ Integer.toHexString(input_type));
		}
	}
	
	/**
	 * A length of 0 yields an empty string without reading; other bytes are decoded with the
	 * default charset.
	 */
	private String readSasString(int len) throws IOException {
		String s;
		if(len>0) {
			byte[] _s = new byte[len];
			is.readFully(_s);
			s = new String(_s);
		} else {
			s = "";
		}
		return s;
	}
	
	/**
	 * Layout: self flag, one pad byte, a 16-bit pad, login time, user and IP lengths, then both
	 * strings.
	 */
	private void readSasExistingSession(SasEvent evt) throws IOException {
		int self = is.readByte();
		is.readByte();
		is.readUnsignedShort();
		Date time = readTimestamp();
		int user_len = is.readUnsignedByte();
		int ip_len = is.readUnsignedByte();
		String user = readSasString(user_len);
		String ip = readSasString(ip_len);
		evt.setExistingSession(self != 0, user, ip, time);
	}
	
	/**
	 * Layout: exclusive flag, pad byte, 16-bit pad, 32-bit session ID, then a timestamp.
	 */
	private void readSasExistingKvmSession(SasEvent evt) throws IOException {
		int excl = is.readByte();
		is.readByte();
		is.readUnsignedShort();
		long id = is.readUnsignedInt();
		Date time = readTimestamp();
		evt.setExistingKvmSession(id, excl != 0, time);
	}
	
	private void readSasUserInfo(SasEvent evt) throws IOException {
		int user_len = is.readUnsignedByte();
		int ip_len = is.readUnsignedByte();
		String user = readSasString(user_len);
		String ip = readSasString(ip_len);
		evt.setUserInfo(user, ip);
	}
	
	/**
	 * The login time comes first, then the lengths and strings, in the same order as
	 * `readSasUserInfo`.
	 */
	private void readSasNewSession(SasEvent evt) throws IOException {
		Date login = readTimestamp();
		int user_len = is.readUnsignedByte();
		int ip_len = is.readUnsignedByte();
		String user = readSasString(user_len);
		String ip = readSasString(ip_len);
		evt.setNewSession(user, ip, login);
	}
	
	private void readSasKvmSwitchEvent(SasEvent evt) throws IOException {
		// Channel and unit are single bytes and the port is 16 bits.
		int channel = is.readUnsignedByte();
		int unit = is.readUnsignedByte();
		int port = is.readUnsignedShort();
		evt.setKvmSwitchEvent(channel, unit, port);
	}
	
	/**
	 * Every event starts with type, 16-bit body length, 32-bit session and timestamp. The type
	 * then selects how much body is read.
	 */
	SasEvent readSasEvent() throws IOException {
		int evt_type = is.readUnsignedByte();
		int len = is.readUnsignedShort();
		long session = is.readUnsignedInt();
		Date time = readTimestamp();
		
		if(sasDebug) System.out.println("Got SAS event 0x" + Integer.toHexString(evt_type) + ":");
		if(sasDebug) System.out.println("Timestamp: " + time + " Session: " + session);
		
		SasEvent evt = new SasEvent(evt_type, time, session, len);
		
		switch(evt.type) {
		case SasEventInput:
			readCausingKvmSession(evt);		
			readSasInputEvent(evt);
			break;
			
		case SasEventKvmSessionOpened:
			readCausingKvmSession(evt);
			readTimestamp(); // Skip second timestamp
			break;
			
		case SasEventKvmSessionClosed:
		case SasEventKvmExclusiveOn:
		case SasEventKvmExclusiveOff:
			readCausingKvmSession(evt);
			break;
			
		case SasEventKvmSwitch:
			readSasKvmSwitchEvent(evt);
			break;
			
		case SasEventExistingSession:
			readSasExistingSession(evt);
			break;
			
		case SasEventExistingKvmSession:
			readSasExistingKvmSession(evt);
			break;
			
		case SasEventUserLoginFailure:
			readSasUserInfo(evt);
			break;
			
		case SasEventUserSessionOpened:
			readSasNewSession(evt);
			break;
			
		// These two types carry no body.
		case SasEventUserSessionClosed:
		case SasEventResetSessions:
			break;
		
		default:
			// Unknown types skip exactly `len` bytes so the next message stays aligned.
			if (evt.len>0) { 
				byte[] dummy = new byte[evt.len];
				is.readFully(dummy);
			}
			logger.println(T.__("Unknown forensic event received."));
			System.out.println("Unknown forensic event: 0x"
					+ Integer.toHexString(evt.type));
		}
		
		return evt;
	}
	
	// replay
    void readSpSessionTimes() throws IOException {
		// One pad byte and a 16-bit pad precede the start and end timestamps.
		is.readUnsignedByte();
		is.readUnsignedShort();
		start = readTimestamp();
		end = readTimestamp();
	}

	Date readSpTimestamp() throws IOException{
		// Same three pad bytes as the session-times message, then a single timestamp.
		is.readUnsignedByte();
		is.readUnsignedShort();
		return readTimestamp();
	}
    
    void sendSpTimestamp(Date pos) throws IOException {
    	// A seek command with a zero parameter, followed by the target position as a timestamp.
    	sendSpCommand(SpCommandSeek);
    	writeTimestamp(pos);
    }
	
	void readSpCommand() throws IOException{
		spCommand = is.readByte();
		spCommandParam8_1 = is.readUnsignedByte();
		spCommandParam8_2 = is.readUnsignedByte();
		// The first byte is the high byte. Example: 0x01 and 0x2C give 300.
		spCommandParam16 = (spCommandParam8_1 << 8) + (spCommandParam8_2 << 0);
	}
	
	/**
	 * Three-argument form sends two separate 8-bit parameters; none of these methods flush.
	 */
	void sendSpCommand(int type, int param8_1, int param8_2) throws IOException {
    	os.write(SpCommand);
    	os.write(type);
    	os.write(param8_1);
    	os.write(param8_2);
	}
	
	/**
	 * Sends the parameter as one 16-bit value, matching how `readSpCommand` combines two bytes.
	 */
	void sendSpCommand(int type, int param16) throws IOException {
    	os.write(SpCommand);
    	os.write(type);
    	os.writeUnsignedShort(param16);
	}
	
	void sendSpCommand(int type) throws IOException {
		sendSpCommand(type, 0);
	}
	
}
