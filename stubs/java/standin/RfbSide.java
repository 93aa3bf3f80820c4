/*
 * STAND-IN, not product code: the Rfb side of the device stand-in (DeviceStandIn). It plays the
 * KVM device's console server (RFB 01.16): login with the configured users, the handshake, the
 * screen image as Raw rectangles in the client's pixel format (8 or 16 bpp), and one printed line
 * for each client message.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;

class RfbSide {
  private final DeviceStandIn device;
  private final DataInputStream in;
  private final DataOutputStream out;

  /** The logged-in user and the client's IP address. */
  String user;
  String peer;

  /** The client's pixel format (the server's own until SetPixelFormat). */
  private int bpp = 16, depth = 16, rMax = 31, gMax = 63, bMax = 31, rShift = 11, gShift = 5, bShift = 0;
  private boolean bigEndian = false;

  /** Update requests not answered yet; a full one or a change sends the whole screen. */
  private final Object updates = new Object();
  private boolean requested, fullRequested, changed;
  private BufferedImage lastSent;
  private volatile boolean open = true;

  /**
   * The device's video settings, changed by video settings events, in event order: brightness,
   * contrast red/green/blue, clock, phase, x offset, y offset.
   */
  private static final int[] VIDEO_DEFAULTS = {32, 64, 64, 64, 1344, 16, 296, 35};
  private int[] video = (int[]) VIDEO_DEFAULTS.clone();
  private int[] videoSaved = (int[]) VIDEO_DEFAULTS.clone();
  private int refresh = 60, yMaxOffset = 38;

  /** The first nine greeting bytes ("e-RIC " and three more) are already read from in. */
  RfbSide(DeviceStandIn device, Socket socket, DataInputStream in, DataOutputStream out) {
    this.device = device;
    this.in = in;
    this.out = out;
    this.peer = socket.getInetAddress().getHostAddress();
  }

  /** Writes one whole server message. */
  synchronized void send(byte[] msg) throws IOException {
    out.write(msg);
    out.flush();
  }

  void run() throws IOException {
    try {
      if (!login()) return;
      ForensicSide.loggedIn(device, this);
      Thread t = new Thread(new Runnable() {
          public void run() { sendUpdates(); }
        }, "stand-in rfb updates");
      t.setDaemon(true);
      t.start();
      readMessages();
    } finally {
      open = false;
      synchronized (updates) { updates.notifyAll(); }
      if (user != null) ForensicSide.loggedOut(device, this);
    }
  }

  // ---------------------------------------------------------------- login and handshake

  private boolean login() throws IOException {
    byte[] rest = new byte[2];
    in.readFully(rest);                       // "H=" of "e-RIC AUTH="
    send("e-RIC RFB 01.16\n".getBytes("ISO-8859-1"));
    byte[] version = new byte[16];
    in.readFully(version);
    device.log("rfb client " + peer + " version " + new String(version, "ISO-8859-1").trim());

    send(new byte[] {0x20, 2 | 4});          // plain and MD5
    expect(0x20, "login");
    int method = in.readUnsignedByte();
    int nameLen = in.readUnsignedByte();
    in.readUnsignedByte();
    int clientFlags = in.readInt();
    byte[] name = new byte[nameLen];
    in.readFully(name);
    String login = new String(name, 0, Math.max(0, nameLen - 1), "ISO-8859-1");

    byte[] salt = new byte[0];
    if (method == 4) {
      salt = new byte[16];
      new SecureRandom().nextBytes(salt);
    } else if (method != 2) {
      device.log("login of " + peer + " refused: method " + method + " not offered");
      quit(6);
      return false;
    }
    ByteArrayOutputStream m = new ByteArrayOutputStream();
    m.write(0x21);
    m.write(salt.length);
    m.write(salt);
    send(m.toByteArray());

    expect(0x21, "challenge response");
    byte[] resp = new byte[in.readUnsignedByte()];
    in.readFully(resp);
    String answer = new String(resp, "ISO-8859-1");

    String[] u = device.users.get(login);
    boolean ok = false;
    if (u != null) {
      if (method == 2) {
        ok = answer.equals(u[0]);
      } else {
        ok = answer.equals(md5Hex(salt, u[0]));
      }
    }
    if (!ok) {
      device.log("login of " + login + " from " + peer + " refused: "
          + (u == null ? "unknown user" : "wrong password"));
      quit(6);
      return false;
    }
    user = login;
    device.log("login of " + user + " from " + peer + " accepted ("
        + (method == 4 ? "MD5" : "plain") + ", client flags 0x" + Integer.toHexString(clientFlags) + ")");

    int flags = device.authAckFlags;
    m = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(m);
    d.writeByte(0x22);
    d.writeByte(0);
    d.writeShort(0);
    d.writeInt(flags);
    send(m.toByteArray());

    if ((flags & 4) != 0) readReplayRequest();

    m = new ByteArrayOutputStream();
    d = new DataOutputStream(m);
    d.writeByte(7);
    d.writeByte(0);
    d.writeUTF("Welcome " + user);
    d.writeByte(16);                         // OSD: not blanked, no text
    d.writeByte(0);
    d.writeShort(0);
    d.writeShort(0);
    d.writeShort(0);
    ForensicSide.writeTimestamp(d, new java.util.Date());
    byte[] layout = "pc104".getBytes("ISO-8859-1");
    d.writeByte(9);
    d.writeByte(0);
    d.writeShort(layout.length);
    d.write(layout);
    d.writeByte(18);                         // no capabilities
    d.writeByte(0);
    send(m.toByteArray());

    int shared = in.readUnsignedByte();
    int portId = in.readUnsignedByte();
    device.log("client init: shared " + shared + ", port " + portId);

    BufferedImage screen = device.screen;
    m = new ByteArrayOutputStream();
    d = new DataOutputStream(m);
    d.writeByte(0x80);
    d.writeByte(0);
    d.writeShort(screen.getWidth());
    d.writeShort(screen.getHeight());
    d.writeShort(0);
    ForensicSide.writeTimestamp(d, new java.util.Date());
    writePixelFormat(d);
    send(m.toByteArray());
    device.log("server init " + screen.getWidth() + "x" + screen.getHeight() + " sent to " + user);
    return true;
  }

  /** Step 10 of the login: the playback the client asks for. */
  private void readReplayRequest() throws IOException {
    int type = in.readUnsignedByte();
    in.readFully(new byte[3]);
    if (type == 0xA1) {
      long cim = in.readInt() & 0xFFFFFFFFL;
      expect(0xA4, "session times");
      in.readFully(new byte[3]);
      long from = readTimestamp();
      long to = readTimestamp();
      device.log("replay request cim " + cim + " from " + new java.util.Date(from) + " to " + new java.util.Date(to));
    } else if (type == 0xA2) {
      long session = in.readInt() & 0xFFFFFFFFL;
      device.log("replay request session " + session);
    } else {
      throw new IOException("no replay request but type " + type);
    }
  }

  private void expect(int type, String what) throws IOException {
    int t = in.readUnsignedByte();
    if (t != type) throw new IOException("expected " + what + " (" + type + "), got " + t);
  }

  private void quit(int reason) throws IOException {
    send(new byte[] {3, (byte) reason});
  }

  static String md5Hex(byte[] salt, String password) throws IOException {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.update(salt);
      md.update(password.getBytes("ISO-8859-1"));
      StringBuffer s = new StringBuffer();
      byte[] h = md.digest();
      for (int i = 0; i < h.length; i++) {
        String x = Integer.toHexString(h[i] & 0xFF).toUpperCase();
        if (x.length() < 2) s.append('0');
        s.append(x);
      }
      return s.toString();
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IOException(e.toString());
    }
  }

  private long readTimestamp() throws IOException {
    long sec = in.readInt() & 0xFFFFFFFFL;
    long usec = in.readInt() & 0xFFFFFFFFL;
    return sec * 1000 + usec / 1000;
  }

  /** bpp, depth, bigEndian, trueColour, maxima, shifts, 3 pad: the part ServerInit and Ack share. */
  private void writePixelFormat(DataOutputStream d) throws IOException {
    d.writeByte(bpp);
    d.writeByte(depth);
    d.writeByte(bigEndian ? 1 : 0);
    d.writeByte(1);
    d.writeShort(rMax);
    d.writeShort(gMax);
    d.writeShort(bMax);
    d.writeByte(rShift);
    d.writeByte(gShift);
    d.writeByte(bShift);
    d.write(new byte[3]);
  }

  // ---------------------------------------------------------------- client messages

  private void readMessages() throws IOException {
    while (true) {
      int type = in.readUnsignedByte();
      switch (type) {
        case 0: setPixelFormat(); break;
        case 2: {
          in.readUnsignedByte();
          int n = in.readUnsignedShort();
          StringBuffer s = new StringBuffer();
          for (int i = 0; i < n; i++) s.append(" 0x").append(Integer.toHexString(in.readInt()));
          device.log("encodings" + s);
          break;
        }
        case 3: {
          boolean incremental = in.readUnsignedByte() != 0;
          in.readFully(new byte[8]);
          if (!incremental) device.log("full update request");
          synchronized (updates) {
            requested = true;
            if (!incremental) fullRequested = true;
            updates.notifyAll();
          }
          break;
        }
        case 4: {
          byte[] msg = readMsg(type, 1);
          int k = msg[1] & 0xFF;
          device.log("key " + (k & 0x7F) + ((k & 0x80) != 0 ? " released" : " pressed"));
          ForensicSide.input(device, this, msg);
          break;
        }
        case 5:
        case 0x93: {
          byte[] msg = readMsg(type, 7);
          DataInputStream m = new DataInputStream(new java.io.ByteArrayInputStream(msg, 1, 7));
          int mask = m.readUnsignedByte();
          int x = m.readUnsignedShort(), y = m.readUnsignedShort(), z = m.readUnsignedShort();
          if (type == 5)
            device.log("pointer " + x + "," + y + " buttons " + mask + (z != 0 ? " wheel " + (short) z : ""));
          else
            device.log("pointer relative " + (short) x + "," + (short) y + " buttons " + mask + (z != 0 ? " wheel " + (short) z : ""));
          ForensicSide.input(device, this, msg);
          break;
        }
        case 7: {
          in.readUnsignedByte();
          String text = in.readUTF();
          device.log("chat: " + text);
          ByteArrayOutputStream b = new ByteArrayOutputStream();
          DataOutputStream d = new DataOutputStream(b);
          d.writeByte(7);
          d.writeByte(0);
          d.writeUTF(text);
          send(b.toByteArray());
          break;
        }
        case 0x86: {
          byte[] msg = readMsg(type, 1);
          String[] kinds = {"normal", "intelligent", "fast"};
          int k = msg[1] & 0xFF;
          device.log("mouse sync " + (k < kinds.length ? kinds[k] : String.valueOf(k)));
          ForensicSide.input(device, this, msg);
          break;
        }
        case 0x87: {
          int kl = in.readUnsignedByte(), vl = in.readUnsignedByte();
          byte[] k = new byte[kl], v = new byte[vl];
          in.readFully(k);
          in.readFully(v);
          String key = new String(k, "ISO-8859-1"), value = new String(v, "ISO-8859-1");
          device.log("user property " + key + "=" + value);
          if (key.equals("exclusive"))
            serverCommand("exclusive_mode", value.equals("on") ? "active" : "inactive");
          break;
        }
        case 0x88: {
          byte[] name = new byte[in.readUnsignedByte()];
          in.readFully(name);
          device.log("cursor " + new String(name, "ISO-8859-1"));
          break;
        }
        case 0x89: {
          byte[] msg = readMsg(type, 3);
          device.log("kvm switch to port " + (((msg[2] & 0xFF) << 8) | (msg[3] & 0xFF)));
          ForensicSide.input(device, this, msg);
          break;
        }
        case 0x90: {
          int event = in.readUnsignedByte();
          int value = in.readUnsignedShort();
          device.log("video event " + event + " value " + value);
          videoEvent(event, value);
          sendVideoSettings();
          break;
        }
        case 0x91: {
          int flags = in.readUnsignedByte();
          device.log("video settings request flags " + flags);
          sendVideoSettings();
          break;
        }
        case 0x92:
          device.log("video refresh");
          synchronized (updates) {
            changed = true;
            updates.notifyAll();
          }
          break;
        case 0x95:
          in.readFully(new byte[3]);
          device.log("ping reply " + in.readInt());
          break;
        case 0x97:
          device.log("bandwidth tick " + in.readUnsignedByte());
          break;
        case 0xA0:
          device.log("rc mode request " + in.readUnsignedByte());
          break;
        case 0xA3: {
          byte[] head = readMsg(type, 3);
          byte[] msg = head;
          if ((head[1] & 0xFF) == 4) {
            msg = new byte[12];
            System.arraycopy(head, 0, msg, 0, 4);
            in.readFully(msg, 4, 8);
          }
          String[] cmds = {"play", "pause", "stop", "speed", "seek"};
          int c = msg[1] & 0xFF;
          device.log("replay command " + (c < cmds.length ? cmds[c] : String.valueOf(c))
              + " " + (msg[2] & 0xFF) + " " + (msg[3] & 0xFF));
          ForensicSide.replayCommand(device, this, msg);
          break;
        }
        default:
          device.log("unknown client message type " + type + ", closing");
          return;
      }
    }
  }

  /** The type byte and the len bytes that follow it. */
  private byte[] readMsg(int type, int len) throws IOException {
    byte[] msg = new byte[len + 1];
    msg[0] = (byte) type;
    in.readFully(msg, 1, len);
    return msg;
  }

  private void setPixelFormat() throws IOException {
    in.readFully(new byte[3]);
    int nbpp = in.readUnsignedByte();
    int ndepth = in.readUnsignedByte();
    boolean nbig = in.readUnsignedByte() != 0;
    in.readUnsignedByte();
    int nr = in.readUnsignedShort(), ng = in.readUnsignedShort(), nb = in.readUnsignedShort();
    int nrs = in.readUnsignedByte(), ngs = in.readUnsignedByte(), nbs = in.readUnsignedByte();
    in.readFully(new byte[3]);
    device.log("pixel format " + nbpp + " bpp (max " + nr + "/" + ng + "/" + nb + ", shift "
        + nrs + "/" + ngs + "/" + nbs + (nbig ? ", big endian)" : ")"));
    // The format changes and the Ack goes out under the send lock, so each update is written
    // wholly in the format the client expects at that point of the stream.
    synchronized (this) {
      bpp = nbpp; depth = ndepth; bigEndian = nbig;
      rMax = nr; gMax = ng; bMax = nb; rShift = nrs; gShift = ngs; bShift = nbs;
      ByteArrayOutputStream m = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(m);
      d.writeByte(19);
      d.write(new byte[3]);
      writePixelFormat(d);
      send(m.toByteArray());
    }
    synchronized (updates) {
      changed = true;
      updates.notifyAll();
    }
  }

  private void serverCommand(String cmd, String par) throws IOException {
    ByteArrayOutputStream m = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(m);
    byte[] c = cmd.getBytes("ISO-8859-1"), p = par.getBytes("ISO-8859-1");
    d.writeByte(132);
    d.writeByte(0);
    d.writeShort(c.length);
    d.writeShort(p.length);
    d.write(c);
    d.write(p);
    send(m.toByteArray());
    device.log("server command " + cmd + " " + par + " sent");
  }

  /**
   * Events 0-7 set one value (the order above); 8 saves the values, 9 undoes the changes since,
   * 10 and 11 reset them, 12 (auto adjust) resets phase and offsets.
   */
  private void videoEvent(int event, int value) {
    if (event < 8) {
      video[event] = value;
    } else if (event == 8) {
      videoSaved = (int[]) video.clone();
    } else if (event == 9) {
      video = (int[]) videoSaved.clone();
    } else if (event == 10 || event == 11) {
      video = (int[]) VIDEO_DEFAULTS.clone();
    } else if (event == 12) {
      for (int k = 5; k < 8; k++) video[k] = VIDEO_DEFAULTS[k];
    }
  }

  private void sendVideoSettings() throws IOException {
    BufferedImage screen = device.screen;
    ByteArrayOutputStream m = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(m);
    d.writeByte(8);
    d.writeByte(0);
    for (int k = 0; k < 4; k++) d.writeByte(video[k]);
    for (int k = 4; k < 8; k++) d.writeShort(video[k]);
    d.writeShort(screen.getWidth());
    d.writeShort(screen.getHeight());
    d.writeShort(refresh);
    d.writeShort(yMaxOffset);
    send(m.toByteArray());
  }

  // ---------------------------------------------------------------- screen updates

  /**
   * Answers update requests: a full request or a change at once with the whole screen, an
   * incremental one when something changed or after half a second with no rectangle.
   */
  private void sendUpdates() {
    try {
      while (open) {
        boolean full;
        synchronized (updates) {
          while (open && !requested) updates.wait();
          if (!open) return;
          long end = System.currentTimeMillis() + 500;
          while (open && !fullRequested && !changed && lastSent == device.screen) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) break;
            updates.wait(left);
          }
          full = fullRequested || changed || lastSent != device.screen;
          requested = fullRequested = changed = false;
        }
        synchronized (this) {
          BufferedImage screen = device.screen;
          send(update(full ? screen : null));
          lastSent = screen;
        }
      }
    } catch (InterruptedException e) {
    } catch (IOException e) {
      // the connection is gone; the reading side reports it
    }
  }

  /** A FramebufferUpdate: the whole image as one Raw rectangle, or no rectangle. */
  private byte[] update(BufferedImage img) throws IOException {
    if (img == null) return new byte[] {0, 0, 0, 0};
    int w = img.getWidth(), h = img.getHeight();
    int bytes = bpp / 8;
    byte[] msg = new byte[4 + 12 + w * h * bytes];
    msg[3] = 1;
    msg[8] = (byte) (w >> 8);
    msg[9] = (byte) w;
    msg[10] = (byte) (h >> 8);
    msg[11] = (byte) h;
    int[] rgb = img.getRGB(0, 0, w, h, null, 0, w);
    int o = 16;
    for (int i = 0; i < rgb.length; i++) {
      int c = rgb[i];
      int p = (scale((c >> 16) & 0xFF, rMax) << rShift)
          | (scale((c >> 8) & 0xFF, gMax) << gShift)
          | (scale(c & 0xFF, bMax) << bShift);
      for (int k = 0; k < bytes; k++) {
        int sh = bigEndian ? 8 * (bytes - 1 - k) : 8 * k;
        msg[o++] = (byte) (p >> sh);
      }
    }
    return msg;
  }

  private static int scale(int v, int max) {
    return (v * max + 127) / 255;
  }
}
