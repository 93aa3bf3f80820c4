package nn.pp.rc;

import java.util.Date;

/**
 * Security audit event of the device (RFB message 133), as RFBproto_01_16.readSasEvent reads it.
 * type is one of the SasEvent* codes of RFBproto; the setters fill the fields of the event's body,
 * the other fields keep their defaults (null, -1 for kvmSession).
 */
public class SasEvent {

  public int type;
  public Date time;
  public long session;
  public int len;

  /** KVM session that caused the event (input, KVM session opened/closed, exclusive on/off). */
  public long kvmSession = -1;

  /** Input events: the client message type (4 key, 5 / 147 pointer, 134 mouse sync). */
  public int inputType;
  public int buttonMask;
  public int x;
  public int y;
  public int z;
  public int keycode;
  public int syncType;

  /** Session events: the user, the source IP and the session's own time (login, KVM start). */
  public String user;
  public String ip;
  public Date sessionTime;
  public boolean self;
  public boolean exclusive;

  /** KVM switch events. */
  public int channel;
  public int unit;
  public int port;

  /**
   * The fields the setters fill keep 0, false or null until set.
   */
  public SasEvent( int type, Date time, long session, int len ) {
    this.type = type;
    this.time = time;
    this.session = session;
    this.len = len;
  }

  void setCausingKvmSession( long id ) {
    kvmSession = id;
  }

  /**
   * The input setters share inputType; the last one called wins.
   */
  void setMouseEvent( int inputType, int buttonMask, int x, int y, int z ) {
    this.inputType = inputType;
    this.buttonMask = buttonMask;
    this.x = x;
    this.y = y;
    this.z = z;
  }

  void setKeyEvent( int inputType, int keycode ) {
    this.inputType = inputType;
    this.keycode = keycode;
  }

  void setMouseSyncEvent( int inputType, int syncType ) {
    this.inputType = inputType;
    this.syncType = syncType;
  }

  /**
   * time goes to sessionTime, not to the event's own time.
   */
  void setExistingSession( boolean self, String user, String ip, Date time ) {
    this.self = self;
    this.user = user;
    this.ip = ip;
    this.sessionTime = time;
  }

  void setExistingKvmSession( long id, boolean exclusive, Date time ) {
    this.kvmSession = id;
    this.exclusive = exclusive;
    this.sessionTime = time;
  }

  void setUserInfo( String user, String ip ) {
    this.user = user;
    this.ip = ip;
  }

  void setNewSession( String user, String ip, Date login ) {
    this.user = user;
    this.ip = ip;
    this.sessionTime = login;
  }

  void setKvmSwitchEvent( int channel, int unit, int port ) {
    this.channel = channel;
    this.unit = unit;
    this.port = port;
  }
}
