package nn.pp.drvredir;

import java.io.IOException;
import java.io.PrintStream;

import nn.pp.rc.RFBProfile;

/**
 * One drive redirection: opens the medium, connects it to the device over MSP and serves the
 * device's requests on its own thread until the user or the device ends it.
 */
abstract class ConnectionHandler {
    RFBProfile profile;
    DrvRedirSettingsPanel panel;
    PrintStream logger;
    int msIndex;

    MSPProto proto;
    private Thread protoThread;
    private boolean connected = false;

    /**
     * @param panel the panel told when the connection ends, or null (shell mode)
     */
    ConnectionHandler(RFBProfile profile, DrvRedirSettingsPanel panel, PrintStream logger, int msIndex) {
        this.profile = profile;
        this.panel = panel;
        this.logger = logger;
        this.msIndex = msIndex;
    }

    /**
     * Opens the medium and connects it to the device; returns while the redirection runs on.
     */
    public abstract void connect() throws Exception;

    /**
     * Frees the medium (file or drive); may be called more than once.
     */
    abstract void closeAccess();

    /**
     * Logs in, announces the medium and starts serving the device's requests on a thread of its own.
     */
    void startProtocol(DriveAccess access, boolean writeSupport) throws Exception {
        proto = new MSPProto(profile, logger, access, msIndex);
        try {
            proto.initializeMSPConnection(writeSupport);
        } catch (Exception e) {
            // Passes false, as disconnect() does when never connected.
            proto.closeConnection(false);
            throw e;
        }
        // Set before the thread starts, so a protocol that ends at once is taken as ended by the
        // device.
        synchronized (this) {
            connected = true;
        }
        protoThread = new Thread("Drive Redirection " + (msIndex + 1)) {
            public void run() {
                runProtocol();
            }
        };
        protoThread.start();
    }

    private void runProtocol() {
        String reason = null;
        try {
            proto.processProtocol();
        } catch (IOException e) {
            reason = e.getMessage();
        }
        boolean byServer;
        // runProtocol and disconnect both read and clear connected under the lock; whichever
        // clears it first does the cleanup, so it runs once.
        synchronized (this) {
            byServer = connected;
            connected = false;
        }
        // after a user disconnect, disconnect() finishes the work
        if (!byServer)
            return;
        if (reason != null)
            logger.println(reason);
        // Ended by the device: no quit message.
        proto.closeConnection(false);
        closeAccess();
        if (panel != null)
            panel.disconnected(true);
    }

    /**
     * Ends the redirection: sends the device the quit message, closes the connection and frees the
     * medium. Safe when never connected.
     */
    public void disconnect() {
        boolean wasConnected;
        synchronized (this) {
            wasConnected = connected;
            connected = false;
        }
        if (proto != null)
            proto.closeConnection(wasConnected);
        // Skipped on the protocol thread itself, which would wait on itself; otherwise waits at
        // most 5 s before freeing the medium.
        if (protoThread != null && protoThread != Thread.currentThread()) {
            try {
                protoThread.join(5000);
            } catch (InterruptedException ignore) {
            }
        }
        closeAccess();
        // The panel hears only of a live connection this call ended.
        if (wasConnected && panel != null)
            panel.disconnected(false);
    }
}
