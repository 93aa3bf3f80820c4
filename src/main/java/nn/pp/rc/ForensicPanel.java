package nn.pp.rc;

import java.awt.Panel;
import java.util.Locale;

/**
 * The forensic console's panel: the device's security audit events and the session replay. The
 * implementation (nn.pp.sara.SasForensicPanel) is loaded by name by ServerConsoleFrame.
 */
public abstract class ForensicPanel extends Panel {

  /**
   * Called on every connection whose AuthAck announces forensic data; the flags of the latest call
   * apply.
   */
  public abstract void init( boolean showEvents, boolean localOnly, boolean noKbd, boolean showReplay );

  /** Session replay: session times, replay position, played / paused / stopped. */
  public abstract void handleSpEvent( SpEvent evt );

  /**
   * One of the device's security audit events.
   */
  public abstract void handleSasEvent( SasEvent evt );

  /** The handler the replay commands go to. */
  public abstract void setRCHandler( RCHandler handler );

  /**
   * The keyboard layout by name; newKbdMapping gives the mapping as a Locale.
   */
  public abstract void newKbdLayout( String layout );

  public abstract void newKbdMapping( Locale mapping );
}
