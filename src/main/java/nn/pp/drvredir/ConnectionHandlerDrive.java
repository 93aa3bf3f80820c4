/*
 * Redirects a local drive through DrvRedirNative. connect initializes the native layer, opens the
 * chosen drive, reads its geometry and locks access and removal, then hands the drive to the MSP
 * protocol; a failure along the way frees everything through closeAccess. When the medium can
 * change, a daemon thread polls once a second and reports removal and insertion to the device. The
 * protocol thread and disconnect both call closeAccess, so it is synchronized; it stops the poller
 * and releases the locks.
 */
package nn.pp.drvredir;

import java.awt.Frame;
import java.io.IOException;
import java.io.PrintStream;

import nn.pp.rc.RFBProfile;
import nn.pp.rc.T;

/**
 * Redirects a local drive through the native library (DrvRedirNative).
 */
class ConnectionHandlerDrive extends ConnectionHandler {
    DrvRedirNative drvAccess;
    String drive;
    /**
     * Stays false unless chooseDrive sets it from the dialog; it is passed to startProtocol as the
     * write support flag.
     */
    boolean writeSupport = false;

    private Thread mediumPoller;
    /**
     * volatile so the poller thread sees closeAccess clear it without taking the lock.
     */
    private volatile boolean polling = false;

    ConnectionHandlerDrive(RFBProfile profile, DrvRedirSettingsPanel panel, DrvRedirNative drvAccess,
                           PrintStream logger, int msIndex) {
        super(profile, panel, logger, msIndex);
        this.drvAccess = drvAccess;
    }

    /**
     * Asks the user for the drive and for write support.
     *
     * @throws IOException when the user cancels
     */
    void chooseDrive(Frame frame) throws IOException {
        DriveSelectionDialog dlg = new DriveSelectionDialog(frame, drvAccess, logger);
        dlg.setVisible(true);
        dlg.dispose();
        if (!dlg.ok || dlg.drive == null)
            throw new IOException(T.__("No drive selected"));
        drive = dlg.drive;
        writeSupport = dlg.writeSupport;
    }

    public void connect() throws Exception {
        drvAccess.initDriveRedirection();
        try {
            drvAccess.openDrive(drive);
            drvAccess.getDriveGeometry();
            try {
                drvAccess.lockDriveAccess(false, false);
            } catch (IOException e) {
                logger.println(e.getMessage());
                // A failed access lock is not fatal if the user confirms going on; otherwise
                // connect fails and the catch frees the drive.
                if (!drvAccess.showLockConfirm())
                    throw new IOException(T.__("Locking drive failed."));
            }
            drvAccess.lockDriveRemoval(false);
            startProtocol(drvAccess, writeSupport);
        } catch (Exception e) {
            closeAccess();
            throw e;
        }
        // Polling starts only after startProtocol has succeeded, since the poller sends through
        // proto.
        if (drvAccess.mediumChangeSupported())
            startMediumPolling();
    }

    /**
     * Watches the drive for a medium change and tells the device: no medium while it is out, the
     * new medium once it is in.
     */
    private void startMediumPolling() {
        polling = true;
        mediumPoller = new Thread("Drive Redirection medium " + (msIndex + 1)) {
            public void run() {
                while (polling) {
                    try {
                        Thread.sleep(1000);
                        // Checked again after the sleep, so a poller stopped without an interrupt
                        // sends nothing more.
                        if (!polling)
                            break;
                        int state = drvAccess.getMediumChangeState();
                        if (state == DrvRedirNative.CD_EXT_MEDIUM_REMOVED) {
                            logger.println(T.__("Medium removed."));
                            proto.sendMediumRemoval();
                            drvAccess.mediumRemovedForChange();
                        } else if (state == DrvRedirNative.CD_EXT_MEDIUM_CHANGED) {
                            // The new medium's geometry is read before the device is told of the
                            // change.
                            drvAccess.getDriveGeometry();
                            logger.println(T.__("Medium changed."));
                            proto.sendMediumChange();
                            drvAccess.mediumInsertedAfterChange();
                        }
                    } catch (InterruptedException e) {
                        break;
                    } catch (IOException e) {
                        logger.println(e.getMessage());
                    }
                }
            }
        };
        mediumPoller.setDaemon(true);
        mediumPoller.start();
    }

    synchronized void closeAccess() {
        polling = false;
        if (mediumPoller != null && mediumPoller != Thread.currentThread())
            mediumPoller.interrupt();
        mediumPoller = null;
        if (drvAccess.cdExt == 0)
            return;
        try {
            // Releases the removal lock, then access, then closes the drive; an IOException is
            // logged and the native cleanup still runs.
            drvAccess.lockDriveRemoval(true);
            drvAccess.lockDriveAccess(true, false);
            drvAccess.closeDrive();
        } catch (IOException e) {
            logger.println(e.getMessage());
        }
        drvAccess.cleanupDriveRedirection();
    }
}
