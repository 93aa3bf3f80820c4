package nn.pp.drvredir;

import java.io.IOException;

/**
 * Access to a redirected medium (ISO image or local drive), as the MSP protocol reads and writes it.
 */
interface DriveAccess {
    /**
     * Only when this is true does the drive handler poll for medium changes.
     */
    boolean mediumChangeSupported();

    int getMSPDriveType() throws IOException;

    int getSectorSize();

    int getSectorNo() throws IOException;

    void readCDSectors(long startSector, long noSectors, byte[] dataBuf) throws IOException;

    void writeCDSectors(long startSector, long noSectors, byte[] dataBuf) throws IOException;
}
