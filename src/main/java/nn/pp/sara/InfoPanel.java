package nn.pp.sara;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.List;
import java.awt.Panel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import nn.pp.rc.SasEvent;

/**
 * The security audit events of the device: one part each for the sessions, the keyboard, the
 * mouse and the KVM switches (the latest event with its user, source IP and time), and the list of
 * all events. It keeps the user sessions the events tell of, so that input and KVM events, which
 * carry only session ids, are shown with their user and IP.
 */
class InfoPanel extends FramePanel {
  /** Events keep at most this many lines in the list; older ones are dropped. */
  static final int MAX_EVENTS = 1000;

  boolean localOnly;
  boolean noKbd;

  SessionInfoPart sessionPart;
  KeyboardInfoPart keyboardPart;
  MouseInfoPart mousePart;
  KvmInfoPart kvmPart;
  List events;

  /** Long session id -> UserSession */
  Hashtable sessions = new Hashtable();

  SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
  SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  class UserSession {
    String user;
    String ip;
    /** Long KVM session id -> UserKvmSession */
    Hashtable kvmSessions = new Hashtable();

    UserSession(String user, String ip) {
      this.user = user;
      this.ip = ip;
    }
  }

  /** Without the keyboard (noKbd) key events are neither shown nor listed. */
  InfoPanel(boolean localOnly, boolean noKbd) {
    super("Forensic Events");
    // When set, list lines carry no user and IP.
    this.localOnly = localOnly;
    this.noKbd = noKbd;
    setLayout(new BorderLayout());

    // One row with a column per part and 10 pixels between; without the keyboard keyboardPart
    // stays null.
    Panel parts = new Panel(new GridLayout(1, 0, 10, 0));
    sessionPart = new SessionInfoPart(this);
    parts.add(sessionPart);
    if (!noKbd) {
      keyboardPart = new KeyboardInfoPart(this);
      parts.add(keyboardPart);
    }
    mousePart = new MouseInfoPart(this);
    parts.add(mousePart);
    kvmPart = new KvmInfoPart(this);
    parts.add(kvmPart);
    add(parts, BorderLayout.NORTH);

    events = new List(5);
    add(events, BorderLayout.CENTER);

    Panel buttons = new Panel(new BorderLayout());
    buttons.add(frameButton, BorderLayout.NORTH);
    add(buttons, BorderLayout.EAST);
  }

  void setKbd(String layout, Locale mapping) {
    if (keyboardPart != null)
      keyboardPart.setKbd(layout, mapping);
  }

  void handleSasEvent(SasEvent evt) {
    // Dropped before listing, so with noKbd key events leave no line either; this also keeps the
    // null keyboardPart from being called.
    if (evt.type == 10 && evt.inputType == 4 && noKbd)
      return;
    // The line is made before a closed session is forgotten, so it still names its user.
    String line = getEventTime(evt, true) + "  "
      + (localOnly ? "" : getEventUser(evt) + " (" + getEventIp(evt) + ")  ")
      + describe(evt);
    UserSession s;
    // An input event gets the current exclusive state of its KVM session, looked up through the
    // owning session.
    if (evt.type == 10) {
      s = getKvmOwner(evt.kvmSession);
      UserKvmSession k = s != null ? (UserKvmSession)s.kvmSessions.get(new Long(evt.kvmSession)) : null;
      if (k != null && k.exclusive)
        line += " (exclusive)";
    }
    switch (evt.type) {
    case 1:  // existing session
    case 4:  // session opened
      // A known session id is replaced, dropping the KVM sessions it held.
      sessions.put(new Long(evt.session), new UserSession(evt.user, evt.ip));
      sessionPart.handleSasEvent(evt);
      break;
    case 2:  // existing KVM session
    case 6:  // KVM session opened
      s = (UserSession)sessions.get(new Long(evt.session));
      // A KVM session of an unknown session is not kept, so its later events show no user or IP
      // unless they carry their own.
      if (s != null)
        s.kvmSessions.put(new Long(evt.kvmSession), new UserKvmSession(evt.exclusive));
      break;
    case 3:  // login failure
      sessionPart.handleSasEvent(evt);
      break;
    case 5:  // session closed
      sessionPart.handleSasEvent(evt);
      sessions.remove(new Long(evt.session));
      break;
    case 7:  // KVM session closed
      s = getKvmOwner(evt.kvmSession);
      if (s != null)
        s.kvmSessions.remove(new Long(evt.kvmSession));
      break;
    case 8:  // exclusive on
    case 9:  // exclusive off
      s = getKvmOwner(evt.kvmSession);
      // The entry is replaced, not changed; an unknown KVM session stays unknown.
      if (s != null)
        s.kvmSessions.put(new Long(evt.kvmSession), new UserKvmSession(evt.type == 8));
      break;
    case 10: // input
      // Every input type but keys, sync and unknown ones included, goes to the mouse part.
      if (evt.inputType == 4)
        keyboardPart.handleSasEvent(evt);
      else
        mousePart.handleSasEvent(evt);
      break;
    case 11: // KVM switch
      kvmPart.handleSasEvent(evt);
      break;
    case 12: // reset sessions
      // After a reset, events without their own user and IP show them empty until new sessions are
      // reported.
      sessions.clear();
      sessionPart.clearSource();
      if (keyboardPart != null)
        keyboardPart.clearSource();
      mousePart.clearSource();
      kvmPart.clearSource();
      break;
    }
    // The oldest line is dropped first, so the list never holds more than MAX_EVENTS.
    if (events.getItemCount() >= MAX_EVENTS)
      events.remove(0);
    events.add(line);
    events.makeVisible(events.getItemCount() - 1);
  }

  String describe(SasEvent evt) {
    switch (evt.type) {
    case 1:  return evt.self ? "own session" : "existing session";
    case 2:  return "existing KVM session" + (evt.exclusive ? " (exclusive)" : "");
    case 3:  return "login failed";
    case 4:  return "session opened";
    case 5:  return "session closed";
    case 6:  return "KVM session opened";
    case 7:  return "KVM session closed";
    case 8:  return "exclusive access on";
    case 9:  return "exclusive access off";
    case 10: return describeInput(evt);
    case 11: return "KVM switch to port " + evt.port + " (channel " + evt.channel + ", unit " + evt.unit + ")";
    case 12: return "sessions reset";
    default: return "unknown event " + evt.type;
    }
  }

  String describeInput(SasEvent evt) {
    switch (evt.inputType) {
    case 4:
      // The low seven bits are the key number, bit 0x80 the release: 0x9E gives key 30 released.
      return "key " + (evt.keycode & 0x7F) + ((evt.keycode & 0x80) != 0 ? " released" : " pressed");
    case 5:
      return "mouse at " + evt.x + "," + evt.y + " buttons " + buttonNames(evt.buttonMask)
        + (evt.z != 0 ? " wheel " + evt.z : "");
    case 147:
      return "mouse moved by " + evt.x + "," + evt.y + " buttons " + buttonNames(evt.buttonMask)
        + (evt.z != 0 ? " wheel " + evt.z : "");
    case 134:
      return "mouse sync " + syncName(evt.syncType);
    default:
      return "input " + evt.inputType;
    }
  }

  /** Pointer mask: 1 left, 2 middle, 4 right. */
  static String buttonNames(int mask) {
    // Bits above 4 are ignored; mask 5 gives "left right", mask 0 "none".
    String s = ((mask & 1) != 0 ? " left" : "") + ((mask & 2) != 0 ? " middle" : "")
      + ((mask & 4) != 0 ? " right" : "");
    return s.length() == 0 ? "none" : s.substring(1);
  }

  static String syncName(int type) {
    switch (type) {
    case 0: return "normal";
    case 1: return "intelligent";
    case 2: return "fast";
    // An unknown sync type is shown as its number.
    default: return "" + type;
    }
  }

  /** The user session the event belongs to: by its session id, else by its KVM session. */
  UserSession getEventSession(SasEvent evt) {
    UserSession s = (UserSession)sessions.get(new Long(evt.session));
    // -1 stands for no KVM session, so it is never looked up.
    if (s == null && evt.kvmSession != -1)
      s = getKvmOwner(evt.kvmSession);
    return s;
  }

  UserSession getKvmOwner(long kvmSession) {
    Long id = new Long(kvmSession);
    // Linear scan over all sessions; if two held the same KVM id, which owner is found depends on
    // Hashtable order.
    for (Enumeration e = sessions.elements(); e.hasMoreElements(); ) {
      UserSession s = (UserSession)e.nextElement();
      if (s.kvmSessions.containsKey(id))
        return s;
    }
    return null;
  }

  String getEventUser(SasEvent evt) {
    // A user carried by the event wins over the one kept for its session; an unknown one gives an
    // empty string.
    if (evt.user != null)
      return evt.user;
    UserSession s = getEventSession(evt);
    return s != null ? s.user : "";
  }

  String getEventIp(SasEvent evt) {
    if (evt.ip != null)
      return evt.ip;
    UserSession s = getEventSession(evt);
    return s != null ? s.ip : "";
  }

  /** A session event shows its session's time (login), any other event its own. */
  String getEventTime(SasEvent evt, boolean withDate) {
    Date d = evt.sessionTime != null ? evt.sessionTime : evt.time;
    // With neither time given the column is empty.
    if (d == null)
      return "";
    return (withDate ? dateFormat : timeFormat).format(d);
  }
}
