/*
 * Wraps a native drive-access library through JNI. The constructor loads the library at most once
 * per JVM, downloaded from the code base or taken from a local file, and initDriveRedirection
 * stores a native handle in cdExt. Most operations pass that handle to a native call and turn a
 * non-zero return code into an IOException with the library's error string. While the handle is 0
 * they do nothing or return a fallback value. cleanupDriveRedirection releases the handle, and
 * finalize calls it too. Most drive-access methods are synchronized on the instance.
 */
package nn.pp.drvredir;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.JOptionPane;

import nn.pp.rc.ConfirmDialog;
import nn.pp.rc.T;

/**
 * Native interface to MSPortConnect extracted from Java
 */
public class DrvRedirNative implements DriveAccess {

    /**
     * Static, so several instances share one load. It is set only after loading succeeds, so a
     * failed load is tried again by the next constructor.
     */
    private static boolean already_loaded = false;

    native boolean isSupportedByOSVersion();
    private native String cdExtGetAvailableDrives();

    private native long cdExtractionInit();
    private native void cdExtractionCleanup(long cdExt);
    private native boolean cdExtMediumChangeSupported(long cdExt);
    private native String getErrorString(int ecode);
    private native int cdExtractionWriteISOImage(String filename, String volId, int opt);

    private native int cdExtGetDriveGeometry(long cdExt);
    private native int cdExtGetMSPDriveType(long cdExt);
    private native String cdExtGetDriveTypeString(String drive);
    private native int cdExtGetDriveType(String drive);
    private native int cdExtOpenDrive(long cdExt, String drive);
    private native int cdExtCloseDrive(long cdExt);
    private native int cdExtLockDriveRemoval(long cdExt, boolean unlock);
    private native int cdExtLockDriveAccess(long cdExt, boolean suppress, boolean forceLock, boolean unlock);
    private native int cdExtGetSectorSize(long cdExt);
    private native int cdExtGetSectorNo(long cdExt);
    private native int cdExtReadCDSectors(long cdExt, long startSector, long noSectors, byte[] dataBuf);
    private native int cdExtWriteCDSectors(long cdExt, long startSector, long noSectors, byte[] dataBuf);
    private native int cdExtGetMediumChangeState(long cdExt);
    private native int cdExtMediumRemovedForChange(long cdExt);
    private native int cdExtMediumInsertedAfterChange(long cdExt);

    static final int CD_EXT_MEDIUM_NO_CHANGE = 0;
    static final int CD_EXT_MEDIUM_REMOVED = 1;
    static final int CD_EXT_MEDIUM_CHANGED = 2;
    private URL codeBase;

    /**
     * Native handle: 0 means not initialised or already cleaned up, and most methods test for it
     * before calling through.
     */
    long cdExt=0;

    Drive[] getAvailableDrives() {
        Drive[] ret  = null;
        // The native side returns one character per drive letter. For example "CD" yields "C:" and
        // "D:", each with a type string queried by its letter. A null or empty string gives null,
        // not an empty array.
        String drives = cdExtGetAvailableDrives();
        if (drives != null && drives.length() > 0) {
            ret = new Drive[drives.length()];
            for (int i=0;i<drives.length();i++) {
                ret[i] = new Drive(""+drives.charAt(i)+":", getDriveTypeString(""+drives.charAt(i)));
            }
        }

        return ret;
    }

    /**
    * init access method
    */
    void initDriveRedirection() throws Exception {
        // A returned handle of 0 counts as failure and leaves cdExt at 0.
        if ( (cdExt=cdExtractionInit()) == 0) {
            throw new IOException(T.__("Could not initialize Drive Redirection library."));
        }
    }
    void cleanupDriveRedirection() {
        // Resetting to 0 makes a second call, including the one from finalize, do nothing.
        if (cdExt != 0) cdExtractionCleanup(cdExt);
        cdExt = 0;
    }

    public boolean mediumChangeSupported() {
        if (cdExt != 0) return cdExtMediumChangeSupported(cdExt);
        return false;
    }
    void writeISOImage(String dir, String volumeId, int numSect) throws IOException {
        // Does not use cdExt, so it runs without initDriveRedirection.
        int ret = cdExtractionWriteISOImage(dir, volumeId, numSect);
        if (ret != 0) {
            throw new IOException(T.__("Could not write ISO image:") + " " + getErrorString(ret));
        }
    }
    synchronized void getDriveGeometry() throws IOException {
        if (cdExt != 0) {
            int ret = cdExtGetDriveGeometry(cdExt);
            if (ret != 0) throw new IOException(T.__("Could not query drive geometry:") + " " + getErrorString(ret));
        }
    }
    /**
    * Get drive type according to MS port connect constants
    */

    public synchronized int getMSPDriveType() throws IOException{
        if (cdExt != 0) {
            int ret = cdExtGetMSPDriveType(cdExt);
            // Here only negative values are errors, since non-negative ones are drive types;
            // elsewhere any non-zero code is a failure.
            if (ret < 0) throw new IOException(T.__("Could not query drive type:") + " " + getErrorString(ret));
            return ret;
        }
        // Without a handle this returns 0 instead of throwing.
        return 0;
    }


    /**
    * Get drive type according as string
    */

    synchronized String getDriveTypeString(String drive) {
        return cdExtGetDriveTypeString(drive);
    }


    synchronized void openDrive(String drive) throws IOException{
        // open drive
        if (cdExt != 0) {
            int ret = cdExtOpenDrive(cdExt, drive);
            if (ret != 0) throw new IOException(T.__("Could not open drive:") + " " + getErrorString(ret));
        }
    }

    synchronized void closeDrive() throws IOException{
        // close drive
        if (cdExt != 0) {
            int ret = cdExtCloseDrive(cdExt);
            if (ret != 0) throw new IOException(T.__("Could not close drive:") + " " + getErrorString(ret));
        }
    }

    synchronized void lockDriveRemoval(boolean unlock) throws IOException{

        // lock access
        if (cdExt != 0) {
            // The native return code is discarded, so a failed removal lock is not reported.
            cdExtLockDriveRemoval(cdExt, unlock);
        }
    }

    synchronized void lockDriveAccess(boolean allowUnlock, boolean force) throws IOException {
        // lock access
        if (cdExt != 0) {
            // Argument mapping: suppress is always false, force becomes forceLock, and allowUnlock
            // becomes unlock.
            int ret = cdExtLockDriveAccess(cdExt, false, force, allowUnlock);
            if (ret != 0) throw new IOException(T.__("Could not lock drive access:") + " " + getErrorString(ret));
        }
    }

    /**
    * Get the sector size
    */

    public synchronized int getSectorSize() {
        // Without a handle both this and getSectorNo return 1, not 0.
        if (cdExt != 0) return cdExtGetSectorSize(cdExt);
        return 1;
    }

    /**
    * Get the number of sectors for this medium
    */

    public synchronized int getSectorNo() {
        if (cdExt != 0) return cdExtGetSectorNo(cdExt);
        return 1;
    }
    /**
    * Read data from medium
    */

    public synchronized void readCDSectors(long startSector, long noSectors, byte[] dataBuf) throws IOException {
        if (cdExt != 0) {
            // Without a handle the call returns silently and dataBuf is left as it was.
            int ret = cdExtReadCDSectors(cdExt, startSector, noSectors, dataBuf);
            if (ret != 0) throw new IOException(T.__("Could not read from drive:") + " " + getErrorString(ret));
        }
    }


    /**
    * Write data to medium
    */

    public synchronized void writeCDSectors(long startSector, long noSectors, byte[] dataBuf) throws IOException {
        if (cdExt != 0) {
            int ret = cdExtWriteCDSectors(cdExt, startSector, noSectors, dataBuf);
            if (ret != 0) throw new IOException(T.__("Could not write to drive:") + " " + getErrorString(ret));
        }
    }

    public int getMediumChangeState() {
        // Calls through with whatever cdExt holds, including 0, and is not synchronized; the two
        // methods below also skip the check but are synchronized.
        return cdExtGetMediumChangeState(cdExt);
    }

    public synchronized void mediumRemovedForChange() {
        cdExtMediumRemovedForChange(cdExt);
    }

    public synchronized void mediumInsertedAfterChange() {
        cdExtMediumInsertedAfterChange(cdExt);
    }

    //------------------------------------------------------------------------
    // Library loading
    //------------------------------------------------------------------------

    private void loadNativeCode() throws Exception {
        LibraryDownloader libDownloader = new LibraryDownloader();
        File libFile;
        if (codeBase != null) {
            // A non-null codeBase downloads the library from the web; null takes it from a local
            // file.
            libFile = libDownloader.downloadFromWeb(codeBase.toString());
        } else {
            libFile = libDownloader.downloadFromLocalFile();
        }

        try {
            // Any Throwable, such as an UnsatisfiedLinkError, is rewrapped as a plain Exception
            // carrying only its message, so the constructor's catch handles it.
            System.load(libFile.getCanonicalPath().trim());
        } catch (Throwable e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
    * Load native code
    */
    public DrvRedirNative(URL codeBase) throws Exception {
        this.codeBase = codeBase;
        try {
            if (!already_loaded) {
                loadNativeCode();
                already_loaded = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The caller sees an IOException with the original message, and already_loaded stays
            // false.
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Clean up DrvRedirNative
     */
    protected void finalize() {
        // Releases the native handle if the object is collected without an explicit cleanup.
        cleanupDriveRedirection();
    }

    public boolean showLockConfirm() {
        ConfirmDialog dlg;
        dlg = new ConfirmDialog(T.__(
            "Access to the selected drive could not be locked.\n" +
            "If you continue, the remote computer may get confused when\n" +
            "the local computer writes data to the disk. The drive cache\n" +
            "in the remote computer does not expect this.\n\n" +
            "If you have Write Support enabled, this will certainly lead\n" +
            "to file system errors and destroy the data on the disk.\n\n" +
            "Do you want to continue?"),
            T.__("Locking drive failed."), JOptionPane.WARNING_MESSAGE, true);
        dlg.show();

        // True means the user chose to continue although the drive lock failed.
        return dlg.yes;
    }
}
