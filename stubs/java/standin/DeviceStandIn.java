/*
 * STAND-IN, not product code: plays the KVM device for the console, the drive redirection and the
 * IPMI client. TCP 443 speaks RFB 01.16 (RfbSide) and MSP (MspSide), told apart by the client's
 * first bytes; UDP 623 speaks IPMI 1.5 (IpmiSide). One printed line per client message.
 *
 *   java -cp target/classes standin.DeviceStandIn [--user NAME:PASSWORD:PRIVILEGE]...
 *        [--image FILE.png] [--guid 32HEX] [--forensic AUTHACKFLAGS]
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class DeviceStandIn {
  public static final int TCP_PORT = 443;
  public static final int IPMI_PORT = 623;
  static final String HOST = "127.0.0.1";

  /** name -> {password, maximum IPMI privilege} */
  public final java.util.Map<String, String[]> users = new java.util.LinkedHashMap<String, String[]>();
  public BufferedImage screen;
  public byte[] guid = new byte[16];
  public int authAckFlags = 0;

  private final List<String> lines = new ArrayList<String>();
  private ServerSocket tcp;
  private DatagramSocket udp;
  private volatile boolean closed;

  public static void main(String[] args) throws Exception {
    start(args);
    Thread.sleep(Long.MAX_VALUE); // the serving threads are daemons
  }

  /** Parses the options and starts listening; close() stops it. */
  public static DeviceStandIn start(String[] args) throws IOException {
    DeviceStandIn d = new DeviceStandIn();
    for (int i = 0; i + 1 < args.length; i += 2) {
      String v = args[i + 1];
      if (args[i].equals("--user")) {
        String[] p = v.split(":");
        d.users.put(p[0], new String[] {p[1], p.length > 2 ? p[2] : "4"});
      } else if (args[i].equals("--image")) {
        d.screen = ImageIO.read(new File(v));
        if (d.screen == null) throw new IOException("not an image: " + v);
      } else if (args[i].equals("--guid")) {
        for (int k = 0; k < 16; k++) d.guid[k] = (byte) Integer.parseInt(v.substring(2 * k, 2 * k + 2), 16);
      } else if (args[i].equals("--forensic")) {
        d.authAckFlags = Integer.decode(v).intValue();
      } else {
        throw new IllegalArgumentException("unknown option " + args[i]);
      }
    }
    if (d.users.isEmpty()) d.users.put("ADMIN", new String[] {"ADMIN", "4"});
    if (d.screen == null) d.screen = testPattern(800, 600);
    d.listen();
    return d;
  }

  static BufferedImage testPattern(int w, int h) {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++)
        img.setRGB(x, y, ((x * 255 / w) << 16) | ((y * 255 / h) << 8) | (((x / 40 + y / 40) % 2) * 255));
    return img;
  }

  private void listen() throws IOException {
    InetAddress addr = InetAddress.getByName(HOST);
    tcp = new ServerSocket();
    tcp.setReuseAddress(true);
    tcp.bind(new InetSocketAddress(addr, TCP_PORT));
    udp = new DatagramSocket(null);
    udp.setReuseAddress(true);
    udp.bind(new InetSocketAddress(addr, IPMI_PORT));
    log("device stand-in listening on " + HOST + " tcp " + TCP_PORT + " udp " + IPMI_PORT);
    Thread t = new Thread(new Runnable() {
        public void run() { acceptLoop(); }
      }, "stand-in tcp");
    t.setDaemon(true);
    t.start();
    t = new Thread(new IpmiSide(this, udp), "stand-in ipmi");
    t.setDaemon(true);
    t.start();
  }

  private void acceptLoop() {
    while (!closed) {
      try {
        final Socket s = tcp.accept();
        Thread t = new Thread(new Runnable() {
            public void run() { serve(s); }
          }, "stand-in client");
        t.setDaemon(true);
        t.start();
      } catch (IOException e) {
        if (!closed) log("accept failed: " + e);
      }
    }
  }

  /** Skips a NORBOX target prefix, then reads "e-RIC " and three bytes: "AUT" is RFB, "MSP" is MSP. */
  private void serve(Socket s) {
    try {
      s.setTcpNoDelay(true);
      DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
      DataOutputStream out = new DataOutputStream(s.getOutputStream());
      StringBuffer head = new StringBuffer();
      while (head.length() < 9) {
        int c = in.read();
        if (c < 0) throw new IOException("closed before the greeting");
        head.append((char) c);
        if (c == ',' && head.toString().startsWith("IPV")) {
          log("norbox target " + head);
          head.setLength(0);
        }
      }
      String kind = head.substring(6, 9);
      if (head.toString().startsWith("e-RIC ") && kind.equals("AUT")) {
        new RfbSide(this, s, in, out).run();
      } else if (head.toString().startsWith("e-RIC ") && kind.equals("MSP")) {
        new MspSide(this, in, out).run();
      } else {
        log("unknown greeting " + head);
      }
    } catch (IOException e) {
      log("client gone: " + e.getMessage());
    } finally {
      try { s.close(); } catch (IOException e) { }
    }
  }

  /** Prints one line and keeps it for waitFor. */
  public void log(String line) {
    synchronized (lines) {
      lines.add(line);
      lines.notifyAll();
    }
    System.out.println("[device] " + line);
  }

  /** Waits up to ms for a printed line holding text; returns it or null. */
  public String waitFor(String text, long ms) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    synchronized (lines) {
      while (true) {
        for (int i = 0; i < lines.size(); i++)
          if (lines.get(i).indexOf(text) >= 0) return lines.get(i);
        long left = end - System.currentTimeMillis();
        if (left <= 0) return null;
        lines.wait(left);
      }
    }
  }

  public boolean isClosed() {
    return closed;
  }

  public void close() {
    closed = true;
    try { tcp.close(); } catch (IOException e) { }
    udp.close();
  }
}
