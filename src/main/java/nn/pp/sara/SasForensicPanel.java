package nn.pp.sara;

import java.awt.BorderLayout;
import java.net.URL;
import java.util.Locale;

import nn.pp.rc.ForensicPanel;
import nn.pp.rc.RCHandler;
import nn.pp.rc.SasEvent;
import nn.pp.rc.SpEvent;

/**
 * The forensic console (loaded by name by ServerConsoleFrame): the audit events of the device
 * (InfoPanel) when the AuthAck announces a forensic session, the replay controls (ReplayPanel)
 * when it announces playback. Each of the two can be undocked into its own window; hiding this
 * panel closes those windows, showing it opens them again.
 */
public class SasForensicPanel extends ForensicPanel {
  RCHandler handler;
  InfoPanel info;
  ReplayPanel replay;
  String kbdLayout;
  /**
   * These are kept so that panels built by a later init get the current keyboard.
   */
  Locale kbdMapping;

  /** codeBase: the panel loads no resources; kbdLayout, kbdMapping: the console's keyboard. */
  public SasForensicPanel(URL codeBase, String kbdLayout, Locale kbdMapping) {
    this.kbdLayout = kbdLayout;
    this.kbdMapping = kbdMapping;
    setLayout(new BorderLayout());
  }

  /**
   * May be called again: the undocked windows of the old panels are closed and both panels are
   * rebuilt. A false flag leaves that panel null, and its events are then dropped.
   */
  public void init(boolean showEvents, boolean localOnly, boolean noKbd, boolean showReplay) {
    if (info != null)
      info.closeFrame();
    if (replay != null)
      replay.closeFrame();
    removeAll();
    info = null;
    replay = null;
    if (showEvents) {
      info = new InfoPanel(localOnly, noKbd);
      // This applies the keyboard known so far; later changes arrive through newKbdLayout and
      // newKbdMapping.
      info.setKbd(kbdLayout, kbdMapping);
      add(info, BorderLayout.CENTER);
    }
    if (showReplay) {
      replay = new ReplayPanel(this);
      add(replay, BorderLayout.SOUTH);
    }
    validate();
  }

  public void handleSpEvent(SpEvent evt) {
    if (replay != null)
      replay.handleSpEvent(evt);
  }

  public void handleSasEvent(SasEvent evt) {
    if (info != null)
      info.handleSasEvent(evt);
  }

  /**
   * May be null. ReplayPanel reads this field on every command, so a new handler takes effect at
   * once.
   */
  public void setRCHandler(RCHandler handler) {
    this.handler = handler;
  }

  public void newKbdLayout(String layout) {
    kbdLayout = layout;
    if (info != null)
      info.setKbd(kbdLayout, kbdMapping);
  }

  public void newKbdMapping(Locale mapping) {
    kbdMapping = mapping;
    if (info != null)
      info.setKbd(kbdLayout, kbdMapping);
  }

  public void show() {
    super.show();
    if (info != null && info.frame != null)
      info.frame.setVisible(true);
    if (replay != null && replay.frame != null)
      replay.frame.setVisible(true);
  }

  /**
   * The frames are disposed rather than hidden; show makes the same frame objects visible again.
   */
  public void hide() {
    super.hide();
    if (info != null && info.frame != null)
      info.frame.dispose();
    if (replay != null && replay.frame != null)
      replay.frame.dispose();
  }
}
