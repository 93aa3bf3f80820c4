/*
 * Exercises drive redirection against a device started by DeviceStandIn. The tests cover a refused
 * login, detection of an image file's type and sector count, and the applet's Connect ISO flow
 * through its file chooser up to the Stop button. They also cover the ISO button without native
 * drive access and a drop reported by a scripted socket peer. Image files come from image, and the
 * MD5 it returns lets the device's log line prove the whole content arrived. The tests that
 * connect carry timeouts, so a hung connection fails instead of blocking the run.
 */
package nn.pp.drvredir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Random;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import nn.pp.rc.RFBProfile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.DeviceStandIn;

public class DriveRedirectionTest {
  static DeviceStandIn device;

  @BeforeClass
  public static void startDevice() throws Exception {
    device = DeviceStandIn.start(new String[] {"--user", "ADMIN:secret:4"});
  }

  @AfterClass
  public static void stopDevice() {
    device.close();
  }

  static RFBProfile profile(String password) {
    RFBProfile p = new RFBProfile();
    p.remoteHost = "127.0.0.1";
    p.username = "ADMIN";
    p.password = password;
    return p;
  }

  /** A file of random bytes; returns its MD5 in hex. */
  static String image(File f, int size) throws Exception {
    byte[] b = new byte[size];
    // Seeding the generator with the size makes each size produce the same bytes on every run.
    new Random(size).nextBytes(b);
    OutputStream os = new FileOutputStream(f);
    os.write(b);
    os.close();
    f.deleteOnExit();
    byte[] sum = MessageDigest.getInstance("MD5").digest(b);
    StringBuffer hex = new StringBuffer();
    for (int i = 0; i < sum.length; i++)
      hex.append(Integer.toHexString((sum[i] & 0xff) | 0x100).substring(1));
    return hex.toString();
  }

  @Test(timeout = 20000)
  public void wrongPasswordIsRefused() throws Exception {
    File f = File.createTempFile("refused", ".iso");
    image(f, 2048);
    ConnectionHandlerLiteIso h = new ConnectionHandlerLiteIso(profile("wrong"), System.out, 0);
    h.chooseIsoFile(f.getPath());
    try {
      h.connect();
      fail("connected with a wrong password");
    } catch (IOException e) {
      assertEquals("Authentication failed.", e.getMessage());
    }
    // After the refused login the handler must not be holding the image file.
    assertNull(h.iso.file);
    h.disconnect();
  }

  /** The image type: an ISO 9660 tag keeps 2048-byte sectors, other small images are floppies. */
  @Test
  public void imageTypeAndSectorCount() throws Exception {
    File f = File.createTempFile("type", ".img");
    // 1474560 bytes with no ISO tag is expected to read as 2880 sectors of 512 bytes, since 2880 ×
    // 512 = 1474560.
    image(f, 1474560);
    DrvRedirIso iso = new DrvRedirIso();
    iso.openFile(f.getParent(), f.getName());
    assertEquals(1, iso.getMSPDriveType());
    assertEquals(512, iso.getSectorSize());
    assertEquals(2880, iso.getSectorNo());
    iso.closeFile();

    java.io.RandomAccessFile raf = new java.io.RandomAccessFile(f, "rw");
    raf.setLength(40 * 2048);
    // Offset 0x8001 is byte 1 of sector 16 when sectors are 2048 bytes, where ISO 9660 places its
    // volume descriptor identifier. Resizing the file to 40 such sectors makes the expected count
    // 40.
    raf.seek(0x8001);
    raf.write("CD001".getBytes());
    raf.close();
    iso = new DrvRedirIso();
    iso.openFile(f.getParent(), f.getName());
    assertEquals(0, iso.getMSPDriveType());
    assertEquals(2048, iso.getSectorSize());
    assertEquals(40, iso.getSectorNo());
    iso.closeFile();
  }

  /**
   * Depth-first search of the component tree for the first instance of type. Returns null when
   * none is found.
   */
  static Component find(Container c, Class<?> type) {
    Component[] cs = c.getComponents();
    for (int i = 0; i < cs.length; i++) {
      if (type.isInstance(cs[i])) return cs[i];
      if (cs[i] instanceof Container) {
        Component r = find((Container) cs[i], type);
        if (r != null) return r;
      }
    }
    return null;
  }

  @Test(timeout = 30000)
  public void appletConnectsIsoAndStopButtonEndsIt() throws Exception {
    final File f = File.createTempFile("applet", ".iso");
    // 4000 × 1024 bytes is 2000 sectors of 2048, and the device must log exactly that count with
    // the same MD5.
    String md5 = image(f, 4000 * 1024);
    final DriveRedirectionApplet applet = new DriveRedirectionApplet();
    // The stub supplies the host, user and password that the applet reads in init. Any other
    // parameter is null.
    applet.setStub(new AppletStub() {
        public boolean isActive() { return true; }
        public URL getDocumentBase() { return null; }
        public URL getCodeBase() { return null; }
        public String getParameter(String name) {
          if (name.equals("HOST")) return "127.0.0.1";
          if (name.equals("USERNAME")) return "ADMIN";
          if (name.equals("PASSWORD")) return "secret";
          return null;
        }
        public AppletContext getAppletContext() { return null; }
        public void appletResize(int w, int h) { }
      });
    Frame frame = new Frame();
    try {
      frame.add(applet);
      applet.init();
      frame.setSize(700, 300);
      frame.setVisible(true);
      // no native library here: both drives offer ISO only
      assertEquals(2, applet.drvRedirPanel.settingsPanels.length);
      DrvRedirSettingsPanel p = applet.drvRedirPanel.settingsPanels[0];
      // A null Connect Drive button shows the panel was built without drive access.
      assertNull(p.connectDriveButton);
      p.connectIsoButton.doClick(0);

      // The click opens the chooser from another thread, so the showing windows are polled every
      // 100 ms until one contains a JFileChooser. The test timeout bounds this wait.
      JFileChooser chooser = null;
      while (chooser == null) {
        Thread.sleep(100);
        Window[] ws = Window.getWindows();
        for (int i = 0; i < ws.length && chooser == null; i++)
          if (ws[i].isShowing()) chooser = (JFileChooser) find(ws[i], JFileChooser.class);
      }
      final JFileChooser c = chooser;
      // Selecting and approving run on the event thread, where Swing expects its components to be
      // used.
      SwingUtilities.invokeAndWait(new Runnable() {
          public void run() {
            c.setSelectedFile(f);
            c.approveSelection();
          }
        });
      assertNotNull(device.waitFor("drive 1: 2000 sectors, 4096000 bytes, MD5 " + md5, 10000));
      assertEquals("Using " + f.getName(), p.statusLabel.getText());

      // Stop must make the device log a user-cancel quit and reset the status label.
      applet.jStopDrive1Button.doClick(0);
      assertNotNull(device.waitFor("MSP quit, reason 0 (user cancelled)", 5000));
      assertEquals("Not connected", p.statusLabel.getText());
    } finally {
      applet.destroy();
      frame.dispose();
    }
  }

  /** Without native drive access the panel has no Connect Drive button; the caller still toggles Connect ISO. */
  @Test
  public void connectButtonsWithoutDriveAccess() {
    DrvRedirSettingsPanel p = new DrvRedirSettingsPanel(profile("secret"), System.out, 1, 0, null);
    p.setConnectButtonEnabled(false);
    assertFalse(p.connectIsoButton.isEnabled());
  }

  /** A device that accepts the medium and then quits: the panel hears of it as a drop by the device. */
  @Test(timeout = 20000)
  public void dropByDeviceIsReported() throws Exception {
    // Port 0 takes any free port, which is then copied into the profile's primaryPort.
    final ServerSocket server = new ServerSocket(0);
    Thread fake = new Thread() {
        public void run() {
          try {
            Socket s = server.accept();
            DataInputStream in = new DataInputStream(s.getInputStream());
            // The fake peer reads client messages of fixed sizes and writes canned replies in a
            // fixed order. It then waits for one more byte and closes the socket, and the client
            // must report that close as a drop by the device.
            in.readFully(new byte[19]);
            s.getOutputStream().write("e-RIC MSP 01.02\n".getBytes());
            in.readFully(new byte[16 + 6 + 5 + 6]);
            s.getOutputStream().write(new byte[] {(byte) 128, 1, 0});
            in.readFully(new byte[12]);
            s.getOutputStream().write(new byte[] {(byte) 128, 1, 0, 3, 1});
            in.read();
            s.close();
          } catch (IOException ignore) {
          }
        }
      };
    fake.start();
    File f = File.createTempFile("drop", ".iso");
    image(f, 2048);
    RFBProfile prof = profile("secret");
    prof.primaryPort = server.getLocalPort();
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    PrintStream logger = new PrintStream(log, true);
    DrvRedirSettingsPanel panel = new DrvRedirSettingsPanel(prof, logger, 1, 0, null);
    ConnectionHandlerIso h = new ConnectionHandlerIso(prof, panel, logger, 0);
    // Linking panel and handler lets the test check afterwards that the drop left panel.handler
    // null.
    panel.handler = h;
    h.directory = f.getParent();
    h.filename = f.getName();
    h.connect();
    fake.join(5000);
    // The drop is reported asynchronously, so the log is polled for up to 5 s before the
    // assertions.
    for (int i = 0; i < 50 && log.toString().indexOf("Disconnected by the device!") < 0; i++)
      Thread.sleep(100);
    server.close();
    assertTrue(log.toString(), log.toString().indexOf("Device cancelled connection") >= 0);
    assertTrue(log.toString().indexOf("Disconnected by the device!") >= 0);
    assertNull(panel.handler);
    assertNull(h.iso.file);
  }
}
