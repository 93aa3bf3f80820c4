/*
 * STAND-IN, not product code: the Msp side of the device stand-in (DeviceStandIn). It plays the
 * device's end of the drive redirection (MSP): version, login against the stand-in's users, the
 * connect request, then it reads the whole medium with read requests and prints the number of
 * sectors and the MD5 of the bytes it received; it answers ping and ends on quit.
 */
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class MspSide {
  static final String VERSION = "e-RIC MSP 01.02\n";
  /** sectors asked for by one read request */
  static final int SECTORS_PER_READ = 32;
  static final int DRIVES = 2;

  private final DeviceStandIn device;
  private final DataInputStream in;
  private final DataOutputStream out;

  private boolean newLayout;
  private int drive;
  private int sectorSize;
  private long sectorNo;
  private long next;
  private MessageDigest md5;

  /** The first nine greeting bytes ("e-RIC " and three more) are already read from in. */
  MspSide(DeviceStandIn device, DataInputStream in, DataOutputStream out) {
    this.device = device;
    this.in = in;
    this.out = out;
  }

  void run() throws IOException {
    byte[] rest = new byte[10];
    in.readFully(rest);
    device.log("MSP greeting " + ("e-RIC MSP" + new String(rest, "ISO-8859-1")).trim());
    out.write(VERSION.getBytes("ISO-8859-1"));
    byte[] v = new byte[16];
    in.readFully(v);
    String version = new String(v, "ISO-8859-1").trim();
    device.log("MSP client version " + version);
    newLayout = version.compareTo("e-RIC MSP 01.02") >= 0;
    if (!login())
      return;
    if (!connectRequest())
      return;
    serve();
  }

  private boolean login() throws IOException {
    int type = in.readUnsignedByte();
    if (type == 6) {
      byte[] challenge = new byte[9 + 64];
      new java.util.Random().nextBytes(challenge);
      System.arraycopy("MSP CHAL=".getBytes("ISO-8859-1"), 0, challenge, 0, 9);
      out.write(challenge);
      in.readFully(new byte[41]);
      device.log("MSP login by session id refused: the stand-in knows no session ids");
      answer(0, 5);
      return false;
    }
    if (type != 0) {
      device.log("MSP login expected, got message " + type);
      answer(0, 4);
      return false;
    }
    in.readUnsignedByte();
    int ulen = in.readUnsignedShort();
    int plen = in.readUnsignedShort();
    byte[] u = new byte[ulen];
    byte[] p = new byte[plen];
    in.readFully(u);
    in.readFully(p);
    String user = new String(u, "ISO-8859-1");
    String[] entry = device.users.get(user);
    if (entry == null || !entry[0].equals(new String(p, "ISO-8859-1"))) {
      device.log("MSP login " + user + " refused: wrong user or password");
      answer(0, 5);
      return false;
    }
    device.log("MSP login " + user + " accepted");
    answer(1, 0);
    return true;
  }

  private boolean connectRequest() throws IOException {
    int type = in.readUnsignedByte();
    if (type != 1) {
      device.log("MSP connect request expected, got message " + type);
      answer(0, 4);
      return false;
    }
    int diskType = readConnectRequest();
    device.log("MSP connect drive " + (drive + 1) + " " + describe(diskType));
    if (drive >= DRIVES) {
      answer(0, 8);
      return false;
    }
    answer(1, 0);
    return true;
  }

  /** Reads the 11 bytes after the type; returns the disc type. */
  private int readConnectRequest() throws IOException {
    int ro, diskType;
    if (newLayout) {
      drive = in.readUnsignedByte();
      in.readUnsignedByte();
      ro = in.readUnsignedByte();
      diskType = in.readUnsignedByte();
      in.readUnsignedByte();
      sectorSize = in.readUnsignedShort();
    } else {
      drive = 0;
      in.readUnsignedByte();
      ro = in.readUnsignedByte();
      diskType = in.readUnsignedByte();
      sectorSize = in.readUnsignedShort();
      in.readUnsignedShort();
    }
    sectorNo = in.readInt() & 0xffffffffL;
    return diskType | (ro << 8);
  }

  private String describe(int t) {
    int diskType = t & 0xff;
    if (diskType == 255)
      return "no medium";
    String[] names = {"cdrom", "floppy", "removable", "solid"};
    return "type " + (diskType < names.length ? names[diskType] : "" + diskType)
      + ((t >> 8) != 0 ? " read-only" : " writable") + ", sector size " + sectorSize + ", "
      + sectorNo + " sectors";
  }

  private void answer(int ack, int reason) throws IOException {
    out.write(new byte[] {(byte) 128, (byte) ack, (byte) reason});
    out.flush();
  }

  /** Reads the medium request by request, then waits for ping, pong and quit. */
  private void serve() throws IOException {
    try {
      md5 = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      throw new IOException(e.toString());
    }
    next = 0;
    if (!requestNext())
      finish();
    while (true) {
      int type;
      try {
        type = in.readUnsignedByte();
      } catch (IOException e) {
        device.log("MSP client gone");
        return;
      }
      if (type == 2) {
        int err = in.readUnsignedByte();
        int count = in.readUnsignedShort();
        int size = in.readUnsignedShort();
        in.readUnsignedShort();
        in.readInt();
        byte[] data = new byte[count * size];
        in.readFully(data);
        if (err != 0) {
          device.log("MSP sectors read from " + next + ": error " + err);
          continue;
        }
        md5.update(data);
        device.log("MSP sectors read " + next + ".." + (next + count - 1) + " (" + count + " x " + size + " bytes)");
        next += count;
        if (!requestNext())
          finish();
      } else if (type == 1) {
        int diskType = readConnectRequest();
        device.log("MSP medium change on drive " + (drive + 1) + ": " + describe(diskType));
      } else if (type == 3) {
        int reason = in.readUnsignedByte();
        device.log("MSP quit, reason " + reason + (reason == 0 ? " (user cancelled)" : ""));
        return;
      } else if (type == 4) {
        device.log("MSP ping");
        out.write(5);
        out.flush();
      } else if (type == 5) {
        device.log("MSP pong");
      } else {
        device.log("MSP unknown message " + type);
        return;
      }
    }
  }

  /** Asks for the next sectors; false when the whole medium is read. */
  private boolean requestNext() throws IOException {
    if (next >= sectorNo || sectorSize == 0)
      return false;
    int count = (int) Math.min(SECTORS_PER_READ, sectorNo - next);
    out.writeByte(129);
    out.writeByte(0);
    out.writeShort(count);
    out.writeInt((int) next);
    out.flush();
    return true;
  }

  /** Prints the medium's sector count and MD5, then pings the client. */
  private void finish() throws IOException {
    byte[] sum = md5.digest();
    StringBuffer hex = new StringBuffer();
    for (int i = 0; i < sum.length; i++)
      hex.append(Integer.toHexString((sum[i] & 0xff) | 0x100).substring(1));
    device.log("MSP medium of drive " + (drive + 1) + ": " + next + " sectors, " + next * sectorSize
      + " bytes, MD5 " + hex);
    out.write(4);
    out.flush();
  }
}
