package nn.pp.drvredir;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import nn.pp.rc.T;

/**
 * Drive Access class for iso files.
 */

class DrvRedirIso implements DriveAccess{
    /**
     * File to read from
     */
    RandomAccessFile file;

    /**
     * CD/ISO images are read in 2048-byte sectors, floppy images in 512-byte sectors.
     */
    private final static int ISO_SECTOR_SIZE = 2048;
    private final static int FLOPPY_SECTOR_SIZE = 512;

    /**
     * Type of device
     */
    private int mspType = MSPProto.MSP_DISC_TYPE_CDROM;

    /**
     * Sector size for reading
     */
     private int sectorSize = ISO_SECTOR_SIZE;

    /**
     *  Enable debugging
     */
    private boolean debug = false;

    private static final int TAGLEN = 5;
    /**
     * The ISO 9660 identifier "CD001" sits one byte into sector 16: 16 * 2048 + 1 = 0x8001.
     */
    private static final int ISO9660_MAGIC_POS = 0x8001;
    private static final String ISOTAG = "CD001";

    /**
     * Open iso/floppy file and determine it's type
     */

    void openFile(String directory, String filename) throws IOException {
        file = new RandomAccessFile(new File(directory, filename), "r");
        if (file == null) throw new IOException(T.__("Could not open file"));
        // An image with the ISO 9660 tag keeps the ISO settings; otherwise any image up to
        // 2880 KiB that is a multiple of 512 bytes counts as a floppy.
        if (!isIso(file) && isFloppy(file)) {
            mspType = MSPProto.MSP_DISC_TYPE_FLOPPY;
            sectorSize = FLOPPY_SECTOR_SIZE;
        }
    }

    void closeFile() {
       if (file != null) {
          try { file.close(); }
          catch (IOException ignore) { }
       }
       file = null;
    }

    boolean isFloppy(RandomAccessFile file) throws IOException {
        long len = file.length();
        // check length (floppy sized, multiple of 512 bytes)
        if (len <= 2880*1024 && len%FLOPPY_SECTOR_SIZE == 0) {
            if (debug) System.out.println("Image file is floppy image");
            return true;
        }

        if (debug) System.out.println("Image file is not a floppy image!");
        return false;
    }


    boolean isIso(RandomAccessFile file) throws IOException {
        long len = file.length();
        // check length (large enough for the iso tag, multiple of 512 bytes)
        if (len < ISO9660_MAGIC_POS+TAGLEN || len%512 != 0 ) {
            if (debug) System.out.println("Image file is not a ISO image, size doesn't match!");
            return false;
        }

        // check iso tag
        byte[] imageTagBytes = new byte[TAGLEN];
        try {
            // The file position is restored afterwards so the check does not disturb later reads.
            long fp = file.getFilePointer();
            file.seek(ISO9660_MAGIC_POS);
            file.readFully(imageTagBytes, 0, TAGLEN);
            file.seek(fp);
        } catch (IOException ex) {
            // A file that cannot be read ends up here and is reported as not ISO.
            return false;
        }
        String imageTag = new String(imageTagBytes);
        if (!ISOTAG.equals(imageTag)) {
            if (debug) System.out.println("Image file is not a ISO image, tag doesn't match ("+imageTag+" - "+ISOTAG+")");
            return false;
        }

        if (debug) System.out.println("Image file is ISO image");
        return true;
    }

    public boolean mediumChangeSupported() {
        return false;
    }

    /**
    * Get the drive type for the connected Medium
    */

    public int getMSPDriveType() {
        return mspType;
    }

    /**
    * Get the sector size
    */
    public int getSectorSize() {
        return sectorSize;
    }

    /**
     * Get the number of sectors for this medium
     */
    public int getSectorNo() throws IOException {
        return (int)(file.length() / sectorSize);
    }

    /**
    * Read data from medium
    */
    public void readCDSectors(long startSector, long noSectors, byte[] dataBuf) throws IOException {
        file.seek(startSector*sectorSize);
        file.readFully(dataBuf, 0, (int)(noSectors*sectorSize));
    }

    public void writeCDSectors(long startSector, long noSectors, byte[] dataBuf) throws IOException {
        throw new IOException(T.__("Writing not supported"));
    }
}
