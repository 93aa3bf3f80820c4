package nn.pp.drvredir;

import java.io.File;
import java.io.PrintStream;

import nn.pp.rc.RFBProfile;

/**
 * ISO image redirection without a user interface (shell mode): the file is given by its path.
 */
class ConnectionHandlerLiteIso extends ConnectionHandlerIso {
    ConnectionHandlerLiteIso(RFBProfile profile, PrintStream logger, int msIndex) {
        super(profile, null, logger, msIndex);
    }

    void chooseIsoFile(String path) {
        File f = new File(path);
        // A bare file name gives a null directory; nothing is checked until connect.
        directory = f.getParent();
        filename = f.getName();
    }
}
