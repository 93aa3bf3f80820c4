/*
 * Speaks a byte-oriented protocol over a socket that lets a remote device use a local drive or
 * image as mass storage. initializeMSPConnection must run first: it opens the socket, sends a
 * padded init string, exchanges version strings, authenticates, requests a connection and checks
 * each server reply. processProtocol then loops reading one type byte at a time and dispatches to
 * handlers that read or write sectors through DriveAccess and answer on the same stream. The
 * senders and handlers are synchronized on the instance, so their frames cannot interleave, and
 * the read and write buffers are reused across requests.
 */
package nn.pp.drvredir;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.text.MessageFormat;

import nn.pp.rc.ErlaConnector;
import nn.pp.rc.RFBProfile;
import nn.pp.rc.T;

/**
 * MSP Protocol implementation for Drive Redirection.
 */
class MSPProto extends ErlaConnector {
    /**
     * Written by sendClientInit and then zero-padded to 19 bytes.
     */
    static final String protoInitMsg = "e-RIC MSP P";
    /**
     * Sent unchanged as the client's version reply; its 16 bytes follow the same layout
     * negotiateProtocolVersion requires of the server's line.
     */
    final static String mspProtocolVersion = "e-RIC MSP 01.02\n";

    /**
     * Type byte values at the start of each frame; processProtocol dispatches on the ones the
     * server sends.
     */
    final static int MSP_TYPE_LOGIN              = 0;
    final static int MSP_TYPE_RQ_CONNECTION      = 1;
    final static int MSP_TYPE_SEND_DATA          = 2;
    final static int MSP_TYPE_QUIT_CONNECTION    = 3;
    final static int MSP_TYPE_PING               = 4;
    final static int MSP_TYPE_PONG               = 5;
    final static int MSP_TYPE_SESSION_ID         = 6;

    final static int MSP_TYPE_RSP_CONNECTION     = 128;
    final static int MSP_TYPE_RQ_DATA            = 129;
    final static int MSP_TYPE_DATA_ACK           = 130;

    /**
     * Quit reason byte, turned into text by getQuitReason.
     */
    final static int MSP_QUIT_USER_CANCELLED     = 0;
    final static int MSP_QUIT_DEVICE_CANCELLED   = 1;

    /**
     * Status byte in a SEND_DATA reply; processDataRequestMessage uses OKAY, ERROR and NO_CD.
     */
    final static int MSP_DATA_OKAY               = 0;
    final static int MSP_DATA_ERROR              = 1;
    final static int MSP_DATA_NO_CD              = 2;
    final static int MSP_DATA_NOT_COMPLETE       = 3;

    /**
     * Reason byte in a server response; processResponse gives a message for some of them and
     * reports any other by its number.
     */
    final static int MSP_CONNECTION_RESP_OKAY                 = 0;
    final static int MSP_CONNECTION_RESP_NOT_AVAILABLE        = 1;
    final static int MSP_CONNECTION_RESP_ALREADY_CONNECTED    = 2;
    final static int MSP_CONNECTION_RESP_ALREADY_IMAGE        = 3;
    final static int MSP_CONNECTION_RESP_PROTOCOL_ERROR       = 4;
    final static int MSP_CONNECTION_RESP_AUTH_FAILED          = 5;
    final static int MSP_CONNECTION_RESP_NO_PERMISSION        = 6;
    final static int MSP_CONNECTION_RESP_INTERNAL_ERROR       = 7;
    final static int MSP_CONNECTION_RESP_NO_SUCH_MS_INDEX     = 8;

    /**
     * Drive type byte in a connection request; DISC_NONE is sent when the medium is removed.
     */
    final static int MSP_DISC_TYPE_CDROM                      = 0;
    final static int MSP_DISC_TYPE_FLOPPY                     = 1;
    final static int MSP_DISC_TYPE_REMOVABLE                  = 2;
    final static int MSP_DISC_TYPE_SOLID                      = 3;
    final static int MSP_DISC_NONE                            = 255;

    RFBProfile profile;
    PrintStream logger;
    DriveAccess drvAccess;
    /**
     * Set by initializeMSPConnection; sent as the read-only flag in connection requests and
     * checked before any sector write.
     */
    boolean writeSupport;
    /**
     * Sent only in the protocol 1.2 connection request layout.
     */
    int msIndex;

    private Socket sock;
    private DataInputStream is;
    private DataOutputStream os;
    /**
     * Set once a socket is open; processProtocol loops while it holds and closeConnection clears
     * it.
     */
    private boolean connected = false;
    /**
     * True when the server's version is 1.2 or higher; chooses the connection request layout.
     */
    private boolean supportProto_1_2 = false;

    MSPProto(RFBProfile prof, PrintStream log, DriveAccess drvA, int msi) {
        super(prof, log, "MSP");
        profile = prof;
        logger = log;
        drvAccess = drvA;
        msIndex = msi;
    }

    static void debug(String s) {
    }

    /**
     * Each step is followed by a processResponse that throws if the server refuses. If either
     * credential in the profile is null, the challenge exchange is used; otherwise a plain login
     * is sent.
     */
    void initializeMSPConnection(boolean writeSup) throws Exception {
        writeSupport = writeSup;
        connectNetwork();
        sendClientInit();
        negotiateProtocolVersion();
        // dynamic digest or forced login?
        if (profile.username == null || profile.password == null)  {
            sendAuth();
            processResponse();
        } else {
            sendLogin(profile.username, profile.password);
            processResponse();
        }
        sendConnectionRequest(false);
        processResponse();
    }

    /**
     * Does nothing if not connected, so a second call is a no-op. A failure while sending the quit
     * frame is ignored so that the socket is still closed.
     */
    void closeConnection(boolean sendQuitMessage) {
        if (!connected)
            return;
        if (sendQuitMessage)  {
            try {
                sendQuitMessage(MSP_QUIT_USER_CANCELLED);
            } catch (Exception ignore) {}
        }
        disconnectNetwork();
        connected = false;
    }

    void processProtocol() throws IOException {
        if (!connected)
            throw new IOException("Cannot process protocol, not connected.");
        int type;
        while (connected) {
            // Masking to 0..255 lets types 128 and above match their cases. At end of stream
            // readByte throws EOFException, which ends the loop.
            type = is.readByte() & 0xff;
            switch(type) {
                case MSP_TYPE_RQ_DATA:
                    processDataRequestMessage();
                    break;
                case MSP_TYPE_SEND_DATA:
                    processSendDataMessage();
                    break;
                case MSP_TYPE_QUIT_CONNECTION:
                    processQuitMessage();
                    break;
                case MSP_TYPE_PONG:
                    processPongMessage();
                    break;
                case MSP_TYPE_PING:
                    processPingMessage();
                    break;
                // Frame lengths depend on the type, so an unknown type cannot be skipped and the
                // session is aborted.
                default:
                    debug("Unknown MSP message received: " + Integer.toHexString(type));
                    throw new IOException("Unknown protocol message received.");
            }
        }
    }

    /**
     * Re-sends the connection request with drive type DISC_NONE; sendMediumChange re-sends it with
     * the current drive type.
     */
    void sendMediumRemoval() throws IOException {
        sendConnectionRequest(true);
    }

    void sendMediumChange() throws IOException {
        sendConnectionRequest(false);
    }

    private void connectNetwork() throws IOException {
        logger.println("Connecting Drive Redirection to " + profile.remoteHost);
        // Each later option is tried only if the earlier ones gave no socket, and plain or proxy
        // only when SSL is not required. Example: sslRequired false and noTrialAndError true skips
        // SSL and goes straight to the primary port, then to the proxy if that fails.
        if (profile.sslRequired || !profile.noTrialAndError)
            sock = connectSSL(profile.remoteHost, profile.sslPort);
        if (sock == null && !profile.sslRequired)
            sock = connect(profile.remoteHost, profile.primaryPort);
        if (sock==null && !profile.sslRequired && profile.useProxy)
            sock = connectProxy(profile.proxyHost, profile.proxyPort, profile.remoteHost, profile.primaryPort);
        if (sock==null)
            throw new IOException(sockerr + " (" + T.__("no connect options left") + ")");
        connected = true;
        os = new DataOutputStream(sock.getOutputStream());
        is = new DataInputStream(new BufferedInputStream(sock.getInputStream(), 32768));
    }

    private void disconnectNetwork() {
        try {
            sock.close();
        } catch (IOException e) {
            e.printStackTrace(logger);
        }
    }

    private synchronized void sendClientInit() throws IOException {
        debug("Sending Client initialization message.");
        os.write(protoInitMsg.getBytes());
        // The 11-character init string gets 8 zero bytes, making 19 in all.
        int l = protoInitMsg.length();
        for (int i = l; i<19; i++)
            os.write(0);
    }

    private synchronized void negotiateProtocolVersion() throws IOException {
        debug("Reading server version message.");
        byte[] b = new byte[16];
        is.readFully(b);
        if ( // "e-RIC MSP nn.nn\n" with two digit version numbers
            b[0] != 'e' || b[1] != '-' || b[2] != 'R' || b[3] != 'I' || b[4] != 'C' ||
            b[5] != ' ' || b[6] != 'M' || b[7] != 'S' || b[8] != 'P' || b[9] != ' ' ||
            (b[10] < '0' || b[10] > '9') || (b[11] < '0' || b[11] > '9') ||
            b[12] != '.' || (b[13] < '0' || b[13] > '9') || (b[14] < '0' || b[14] > '9') ||
            b[15] != '\n')
            throw new IOException(MessageFormat.format(T.__("Host {0} hasn't a valid server version"),
                profile.remoteHost));
        // Example: digits "01.02" give major 1 and minor 2, so version is 1*1000+2 = 1002 and the
        // 1.2 layout is enabled; "02.00" gives 2000.
        int serverMajor = (b[10]-'0')*10+(b[11]-'0');
        int serverMinor = (b[13]-'0')*10+(b[14]-'0');
        debug("MSP server supports protocol version " + serverMajor + "." + serverMinor + ".");
        int version = serverMajor*1000+serverMinor;
        if (version >= 1002)
            supportProto_1_2 = true;

        debug("Sending Client version message.");
        // The client always answers with version 01.02, whatever the server offered.
        os.write(mspProtocolVersion.getBytes());
    }

    private synchronized void sendLogin(String user, String pass) throws IOException {
        debug("Logging in. Username: " + user + " Password: " + pass);
        os.writeByte(MSP_TYPE_LOGIN);
        os.writeByte(0);
        // Frame: type, a zero byte, 16-bit username and password lengths in characters, then the
        // bytes of each.
        os.writeShort(user.length() & 0xffff);
        os.writeShort(pass.length() & 0xffff);
        os.write(user.getBytes(), 0, user.length());
        os.write(pass.getBytes(), 0, pass.length());
    }

    private synchronized void sendAuth() throws Exception {
        debug("Sending session id.");
        os.writeByte(MSP_TYPE_SESSION_ID);
        // The server's challenge frame is a 9-byte header followed by 64 bytes; only those 64 are
        // used.
        byte[] challenge_msg = new byte[9+64];
        byte[] challenge = new byte[64];
        debug("1");
        is.readFully(challenge_msg);
        System.arraycopy(challenge_msg, 9, challenge, 0, challenge.length);

        // 41-byte reply: the 9-byte "MSP RESP=" prefix, then the remaining 32 bytes are filled by
        // getChallengeResponse starting at offset 9.
        byte[] response = new byte[41];
        System.arraycopy("MSP RESP=".getBytes("ISO-8859-1"), 0, response, 0, 9);
        getChallengeResponse(challenge, response, 9);
        os.write(response);
        os.flush();
    }

    private synchronized void processResponse() throws IOException {
        int ack, reason;
        debug("Processing connection response message.");
        // The first byte is read and discarded unchecked. Failure is ack 0 or any nonzero reason;
        // e.g. ack 1 with reason 5 throws "Authentication failed". At end of stream read() gives
        // -1 for both, which falls to the default case.
        is.read();
        ack = is.read();
        reason = is.read();
        debug("Got connection response, ack = " + ack + ", reason = " + reason);
        if (ack == 0 || reason != 0) {
            switch (reason) {
                case MSP_CONNECTION_RESP_NOT_AVAILABLE:
                    throw new IOException("Drive Redirection not available.");
                case MSP_CONNECTION_RESP_ALREADY_CONNECTED:
                    throw new IOException("There is already a Drive Reconnection active on this device.");
                case MSP_CONNECTION_RESP_ALREADY_IMAGE:
                    throw new IOException("Another virtual image is already set on this device.");
                case MSP_CONNECTION_RESP_AUTH_FAILED:
                    throw new IOException("Authentication failed.");
                case MSP_CONNECTION_RESP_NO_PERMISSION:
                    throw new IOException("You are not allowed to establish Drive Redirection.");
                case MSP_CONNECTION_RESP_NO_SUCH_MS_INDEX:
                    throw new IOException("Mass storage index not available.");
                default:
                    throw new IOException("Other response error: " + reason);
            }
        }
        else
            debug("Successfully logged in.");
    }

    private synchronized void sendConnectionRequest(boolean noMedium)
      throws IOException {
        int driveType;
        if (noMedium)
            driveType = MSP_DISC_NONE;
        else
            driveType = drvAccess.getMSPDriveType();

        // Both layouts are 12 bytes. For 1.2: type, msIndex, zero, read-only flag (0 when writes
        // are allowed, 1 otherwise), drive type, zero, 16-bit sector size, 32-bit sector count.
        // The older layout has no index and puts a 16-bit zero after the sector size.
        if (supportProto_1_2) {
            os.write(MSP_TYPE_RQ_CONNECTION);
            os.write(msIndex);
            os.write(0);
            os.write(writeSupport ? 0 : 1);
            os.write(driveType);
            os.write(0);
            os.writeShort(drvAccess.getSectorSize() & 0xffff);
            os.writeInt(drvAccess.getSectorNo() & 0xffffffff);
        } else {
            os.write(MSP_TYPE_RQ_CONNECTION);
            os.write(0);
            os.write(writeSupport ? 0 : 1);
            os.write(driveType);
            os.writeShort(drvAccess.getSectorSize() & 0xffff);
            os.writeShort(0);
            os.writeInt(drvAccess.getSectorNo() & 0xffffffff);
        }
    }

    private String getQuitReason(int reason) {
        switch (reason) {
            case MSP_QUIT_USER_CANCELLED:
                return "User cancelled connection";
            case MSP_QUIT_DEVICE_CANCELLED:
                return "Device cancelled connection";
            default:
                return "Unknown quit reason";
        }
    }

    /**
     * Two-byte frame: type then reason.
     */
    private synchronized void sendQuitMessage(int reason) throws IOException {
        debug("Sending quit message, reason = " + getQuitReason(reason) + " (" + reason + ")");
        os.write(MSP_TYPE_QUIT_CONNECTION);
        os.write(reason & 0xff);
    }

    private synchronized void processPingMessage() throws IOException {
        debug("Got ping message, sending pong.");
        os.write(MSP_TYPE_PONG);
    }

    private synchronized void processPongMessage() throws IOException {
        debug("Got pong message.");
    }

    private synchronized void processQuitMessage() throws IOException {
        // A quit frame always ends processProtocol by throwing with the reason text.
        int reason = is.readByte() & 0xff;
        debug("Got quit message, reason = " + getQuitReason(reason) + " (" + reason + ")");
        throw new IOException(getQuitReason(reason));
    }

    /**
     * Grown only when a request needs more room and never shrunk, so one large request keeps its
     * buffer for later ones.
     */
    private byte[] readbuf = null;
    private byte[] writebuf = null;

    private void checkReadBufSize(int newSize)
    {
        if (readbuf==null || readbuf.length<newSize)
            readbuf = new byte[newSize];
    }

    private void checkWriteBufSize(int newSize)
    {
        if (writebuf==null || writebuf.length<newSize)
            writebuf = new byte[newSize];
    }

    /**
     * Request body after the type byte: one ignored byte, a 16-bit sector count and an unsigned
     * 32-bit start sector. Example: 16 sectors of 2048 bytes need a 32768-byte buffer.
     */
    private synchronized void processDataRequestMessage() throws IOException {
debug("Reading data request message.");
        int count, sectorSize, errorCode;
        long startsec;

        sectorSize = drvAccess.getSectorSize();
        is.read();
        count = is.readShort() & 0xffff;
        startsec = is.readInt() & 0xffffffffL;

        debug("Requested " + count + " sectors beginning from " + startsec);
        errorCode = MSP_DATA_OKAY;
try {
        // count is at most 65535, so the size is at most 65535 times the sector size.
        checkReadBufSize(count*sectorSize);
} catch (Exception e) {
        errorCode = MSP_DATA_ERROR;
        logger.println("Could not incerase read buffer.");
        e.printStackTrace();
}
        // The drive is read only if the buffer was obtained; a read failure is reported as NO_CD.
        if (errorCode == MSP_DATA_OKAY) {
try {
            drvAccess.readCDSectors(startsec, count, readbuf);
} catch (Exception e) {
errorCode = MSP_DATA_NO_CD;
e.printStackTrace();
}
        }
        if (errorCode != MSP_DATA_OKAY)
            count = 0;

        // 12-byte header: type, status, count, sector size, then 6 zero bytes. Count and sector
        // size are zero on error and sector data follows only on OKAY.
        os.writeByte(MSP_TYPE_SEND_DATA);
        os.writeByte(errorCode & 0xff);
        os.writeShort(errorCode == MSP_DATA_OKAY ? (count & 0xffff) : 0);
        os.writeShort(errorCode == MSP_DATA_OKAY ? (sectorSize & 0xffff) : 0);
        os.writeShort(0);
        os.writeInt(0);
        if (errorCode == MSP_DATA_OKAY)
            os.write(readbuf, 0, count * sectorSize);
    }

    /**
     * The whole payload is read before deciding whether to write, so the stream stays aligned even
     * when the write is refused. A request with start sector plus count above the drive's sector
     * count, e.g. start 998 with 4 sectors on a 1000-sector drive, gets ack 0; ack is 1 only after
     * a successful write.
     */
    private synchronized void processSendDataMessage() throws IOException {
        int count, sectorSize, unused, ack;
        long startsec;
        unused = is.readByte();
        count = is.readShort() & 0xffff;
        sectorSize = is.readShort() & 0xffff;
        unused = is.readShort();
        startsec = is.readInt() & 0xffffffffL;
        if (sectorSize != drvAccess.getSectorSize())
            throw new IOException("Invalid sector size in send data message: " + sectorSize);
        checkWriteBufSize(count * sectorSize);
        byte[] buf = writebuf;
        is.readFully(buf, 0, count * sectorSize);
        ack = 0;

        try {
            if (startsec + count > drvAccess.getSectorNo()) {
                logger.println("Requested sectors exceed drive size.");
            } else if (writeSupport) {
                drvAccess.writeCDSectors(startsec, count, buf);
                ack = 1;
            } else {
                debug("Cannot write data because device is read only.");
            }
        } catch (Exception e) {
            logger.println("Could not write drive sectors.");
            e.printStackTrace();
        }
        os.writeByte(MSP_TYPE_DATA_ACK);
        os.writeByte(ack & 0xff);
    }
}
