/*
 * Redirects an image file. chooseIsoFile stores the chosen file's directory and name, and connect
 * opens it with a new DrvRedirIso and starts the MSP protocol with write support always off.
 */
package nn.pp.drvredir;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import javax.swing.JFileChooser;

import nn.pp.rc.RFBProfile;
import nn.pp.rc.T;

/**
 * Redirects an ISO (or floppy) image file.
 */
class ConnectionHandlerIso extends ConnectionHandler {
    String directory;
    String filename;
    DrvRedirIso iso;

    ConnectionHandlerIso(RFBProfile profile, DrvRedirSettingsPanel panel, PrintStream logger, int msIndex) {
        super(profile, panel, logger, msIndex);
    }

    /**
     * Asks the user for the image file.
     *
     * @throws IOException when the user cancels
     */
    void chooseIsoFile(Frame frame) throws IOException {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(T.__("Select an ISO image to redirect"));
        // Cancel, close or no selection all end in an IOException, leaving directory and filename
        // as they were.
        if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION
            || chooser.getSelectedFile() == null)
            throw new IOException(T.__("No file selected"));
        File f = chooser.getSelectedFile();
        directory = f.getParent();
        filename = f.getName();
    }

    public void connect() throws Exception {
        iso = new DrvRedirIso();
        try {
            iso.openFile(directory, filename);
            startProtocol(iso, false);
        } catch (Exception e) {
            closeAccess();
            throw e;
        }
    }

    /**
     * iso is null until connect runs, so calling this before connect does nothing.
     */
    void closeAccess() {
        if (iso != null)
            iso.closeFile();
    }
}
