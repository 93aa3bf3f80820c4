package nn.pp.drvredir;

import java.io.IOException;
import java.io.PrintStream;

import nn.pp.rc.RFBProfile;
import nn.pp.rc.T;

/**
 * Local drive redirection without a user interface (shell mode): the drive is given by its letter.
 */
class ConnectionHandlerLiteDrive extends ConnectionHandlerDrive {
    ConnectionHandlerLiteDrive(RFBProfile profile, PrintStream logger, int msIndex) throws Exception {
        // No panel, so no one is told of disconnects.
        super(profile, null, new DrvRedirNative(null), logger, msIndex);
        // Checked before any drive is chosen.
        if (!drvAccess.isSupportedByOSVersion())
            throw new IOException(T.__("Windows Version not supported."));
    }

    /**
     * @param letter the drive letter, e.g. "d" or "D:"
     * @param write whether the device may write to the drive
     */
    void chooseDrive(String letter, boolean write) {
        // "d" becomes "D:", "D:" stays as is.
        drive = letter.toUpperCase();
        if (!drive.endsWith(":"))
            drive += ":";
        writeSupport = write;
    }
}
