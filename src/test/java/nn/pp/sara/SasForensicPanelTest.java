package nn.pp.sara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Date;

import nn.pp.rc.RemoteConsoleApplication;
import nn.pp.rc.SasEvent;
import nn.pp.rc.ServerConsoleFrame;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.DeviceStandIn;

public class SasForensicPanelTest {
  static DeviceStandIn device;

  @BeforeClass
  public static void startConsole() throws Exception {
    // AuthAck flags 2 | 4: forensic session and playback
    device = DeviceStandIn.start(new String[] {"--user", "ADMIN:ADMIN:4", "--forensic", "6"});
    // the parameters of RemoteConsoleApplication.main, with the session to replay
    String[] conf = {
      "/host", "127.0.0.1", "/port", "443", "/username", "ADMIN", "/password", "ADMIN",
      "/protocol_version", "01.16", "/DRIVE_REDIRECTION", "no",
      "/HOTKEY_0", "confirm Ctrl+Alt+Del", "/HOTKEYCODE_0", "36 f0 37 f0 4e", "/HOTKEYNAME_0", "",
      "/VS_PERM_STD", "yes", "/VS_PERM_ADV", "yes", "/SelEnc", "preconf", "/FixEnc", "lanhi",
      "/HWENC", "yes", "/MOUSESYNC_KEY", "Alt+F12", "/MOUSESYNC_KEYCODE", "37 47", "/USE_IIP", "yes",
      "/REPLAY_SESSION", "1",
    };
    RemoteConsoleApplication app = new RemoteConsoleApplication(conf);
    app.getRemoteConsole();
    app.runRemoteConsole(true, true);
  }

  @AfterClass
  public static void closeAll() {
    Frame[] frames = Frame.getFrames();
    for (int i = 0; i < frames.length; i++) {
      if (frames[i] instanceof ServerConsoleFrame)
        ((ServerConsoleFrame) frames[i]).close();
      frames[i].dispose();
    }
    if (device != null)
      device.close();
  }

  /**
   * Depth-first search that returns the first SasForensicPanel found, c itself included, or null.
   */
  static SasForensicPanel findPanel(Component c) {
    if (c instanceof SasForensicPanel)
      return (SasForensicPanel) c;
    if (c instanceof Container) {
      Component[] cs = ((Container) c).getComponents();
      for (int i = 0; i < cs.length; i++) {
        SasForensicPanel p = findPanel(cs[i]);
        if (p != null)
          return p;
      }
    }
    return null;
  }

  /** Waits up to 10 s for the console's forensic panel with its own session shown. */
  static SasForensicPanel waitForSession() throws InterruptedException {
    // Polls every 100 ms and returns null after 10 s, which the tests turn into a failing
    // assertNotNull.
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end) {
      Frame[] frames = Frame.getFrames();
      for (int i = 0; i < frames.length; i++) {
        SasForensicPanel p = findPanel(frames[i]);
        // the protocol thread sets the user, then the source: wait for both
        if (p != null && p.info != null && p.info.sessionPart.userLabel.getText().length() > 0
            && p.info.sessionPart.sourceLabel.getText().length() > 0)
          return p;
      }
      Thread.sleep(100);
    }
    return null;
  }

  @Test
  public void sessionEventOfTheDeviceShowsUserAndIp() throws Exception {
    SasForensicPanel p = waitForSession();
    assertNotNull("no forensic panel with a session", p);
    assertEquals("ADMIN", p.info.sessionPart.userLabel.getText());
    assertEquals("127.0.0.1", p.info.sessionPart.sourceLabel.getText());
  }

  @Test
  public void playReachesTheDevice() throws Exception {
    SasForensicPanel p = waitForSession();
    assertNotNull("no forensic panel with a session", p);
    p.replay.actionPerformed(new ActionEvent(p.replay.playButton, ActionEvent.ACTION_PERFORMED, "Play"));
    assertNotNull(device.waitFor("replay command play", 5000));
  }

  /**
   * Input events carry only their KVM session: the panel names them after the session owning it,
   * forgets it when the session closes, and drops key events without the keyboard (noKbd); local
   * only shows no user or IP.
   */
  @Test
  public void eventsFollowSessionsAndFlags() {
    InfoPanel info = new InfoPanel(false, true);
    Date now = new Date();
    // Event type numbers as ForensicSide sends them: 4 is a new session, 6 a KVM session opened,
    // 10 an input and 5 a session closed. For input, type 5 is a pointer and 4 a key.
    SasEvent opened = new SasEvent(4, now, 5, 0);
    opened.user = "bob";
    opened.ip = "10.0.0.2";
    info.handleSasEvent(opened);
    SasEvent kvm = new SasEvent(6, now, 5, 0);
    // KVM session 9 is tied to the session opened above. This lets later input events, which carry
    // only 9, be named after bob.
    kvm.kvmSession = 9;
    info.handleSasEvent(kvm);

    SasEvent mouse = new SasEvent(10, now, 0, 0);
    mouse.kvmSession = 9;
    mouse.inputType = 5;
    info.handleSasEvent(mouse);
    assertEquals("bob", info.mousePart.userLabel.getText());
    assertEquals("10.0.0.2", info.mousePart.sourceLabel.getText());

    SasEvent key = new SasEvent(10, now, 0, 0);
    key.kvmSession = 9;
    key.inputType = 4;
    // The count is taken just before the key event, so the check holds whatever lines the earlier
    // events added.
    int lines = info.events.getItemCount();
    info.handleSasEvent(key);
    assertEquals(lines, info.events.getItemCount());

    // Closing the owning session forgets KVM session 9, so the same mouse event now shows an empty
    // user.
    info.handleSasEvent(new SasEvent(5, now, 5, 0));
    info.handleSasEvent(mouse);
    assertEquals("", info.mousePart.userLabel.getText());

    InfoPanel local = new InfoPanel(true, false);
    local.handleSasEvent(opened);
    assertTrue(local.sessionPart.userLabel == null
               && local.events.getItem(0).indexOf("bob") < 0);
  }
}
