/*
 * STAND-IN, not product code: the forensic session of the device stand-in (SAS events, replay),
 * called by RfbSide. Active only when the stand-in announces forensic/playback AuthAck flags.
 *
 * Flag 2 (forensic): each client gets SAS events (RFB 133) from the stand-in's own state: at login
 * the sessions already there and its own (existing session and KVM session), later the sessions
 * opened and closed by other clients and the input (key, pointer, mouse sync, KVM switch) of every
 * client. Flag 4 (playback): at login the client gets the times of the session replayed (164) and
 * the replay plays at once; a timer thread per session sends the replay position (136) while
 * playing; play, pause and stop (163) are answered with the same command, speed and seek change
 * the replay. The stand-in keeps no recordings: the session replayed is the five minutes before
 * the client's login.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class ForensicSide implements Runnable {
  static final int FORENSIC = 2;
  static final int PLAYBACK = 4;
  /** Length of the pretended recording that is replayed. */
  static final long RECORDING_MS = 5 * 60 * 1000L;
  /** Replay position interval while playing. */
  static final long TICK_MS = 500;

  /** The logged-in sessions of every running stand-in. */
  private static final List<ForensicSide> sessions = new ArrayList<ForensicSide>();
  private static long nextId = 1;

  final DeviceStandIn device;
  final RfbSide side;
  final long id;
  final long kvmId;
  final Date login = new Date();

  // replay state, guarded by this
  Date start;
  Date end;
  Date position;
  int speed = 1;
  boolean playing;
  boolean closed;
  Thread timer;

  private ForensicSide(DeviceStandIn device, RfbSide side) {
    this.device = device;
    this.side = side;
    synchronized (sessions) {
      id = nextId++;
      kvmId = nextId++;
    }
  }

  /** After the handshake (ServerInit sent) of a session. */
  static void loggedIn(DeviceStandIn device, RfbSide session) {
    ForensicSide me = new ForensicSide(device, session);
    List<ForensicSide> others;
    synchronized (sessions) {
      others = sessionsOf(device);
      sessions.add(me);
    }
    try {
      if ((device.authAckFlags & FORENSIC) != 0) {
        for (int i = 0; i < others.size(); i++) {
          ForensicSide o = others.get(i);
          session.send(existingSession(o, false));
          session.send(existingKvmSession(o));
        }
        session.send(existingSession(me, true));
        session.send(existingKvmSession(me));
      }
      if ((device.authAckFlags & PLAYBACK) != 0)
        me.startReplay();
    } catch (IOException e) {
      device.log("forensic events to " + session.user + " failed: " + e.getMessage());
    }
    if ((device.authAckFlags & FORENSIC) != 0) {
      for (int i = 0; i < others.size(); i++) {
        ForensicSide o = others.get(i);
        o.sendQuietly(newSession(me));
        o.sendQuietly(kvmSessionOpened(me));
      }
    }
  }

  /** Each client input message (key 4, pointer 5/0x93, mouse sync 0x86, KVM switch 0x89), whole. */
  static void input(DeviceStandIn device, RfbSide session, byte[] msg) {
    if ((device.authAckFlags & FORENSIC) == 0)
      return;
    ForensicSide me = find(session);
    if (me == null)
      return;
    byte[] evt;
    if ((msg[0] & 0xFF) == 0x89) {
      // [0x89, 0, port u16] -> [channel, unit, port u16]
      evt = sasEvent(11, me.id, 4, new byte[] {0, 0, msg[2], msg[3]});
    } else {
      // the input event's body is the client's message after the causing KVM session
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(b);
      try {
        d.writeInt((int) me.kvmId);
        d.write(msg);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
      evt = sasEvent(10, me.id, msg.length, b.toByteArray());
    }
    List<ForensicSide> all;
    synchronized (sessions) {
      all = sessionsOf(device);
    }
    for (int i = 0; i < all.size(); i++)
      all.get(i).sendQuietly(evt);
  }

  /** A client replay command 0xA3 [cmd, p1, p2] (+ ts for seek), whole; RfbSide prints its line. */
  static void replayCommand(DeviceStandIn device, RfbSide session, byte[] msg) {
    int cmd = msg[1] & 0xFF;
    ForensicSide me = find(session);
    if (me == null || (device.authAckFlags & PLAYBACK) == 0)
      return;
    try {
      me.command(cmd, msg);
    } catch (IOException e) {
      device.log("replay answer to " + session.user + " failed: " + e.getMessage());
    }
  }

  /** The session's connection ends. */
  static void loggedOut(DeviceStandIn device, RfbSide session) {
    ForensicSide me;
    List<ForensicSide> others;
    synchronized (sessions) {
      me = find(session);
      if (me == null)
        return;
      sessions.remove(me);
      others = sessionsOf(device);
    }
    me.stopReplay();
    if ((device.authAckFlags & FORENSIC) != 0) {
      for (int i = 0; i < others.size(); i++) {
        ForensicSide o = others.get(i);
        o.sendQuietly(sasEvent(7, me.id, 4, int32(me.kvmId)));
        o.sendQuietly(sasEvent(5, me.id, 0, new byte[0]));
      }
    }
  }

  private static List<ForensicSide> sessionsOf(DeviceStandIn device) {
    List<ForensicSide> l = new ArrayList<ForensicSide>();
    for (int i = 0; i < sessions.size(); i++)
      if (sessions.get(i).device == device)
        l.add(sessions.get(i));
    return l;
  }

  private static ForensicSide find(RfbSide side) {
    synchronized (sessions) {
      for (int i = 0; i < sessions.size(); i++)
        if (sessions.get(i).side == side)
          return sessions.get(i);
    }
    return null;
  }

  /** To another client: a failure there is its own session's end, only noted. */
  private void sendQuietly(byte[] msg) {
    try {
      side.send(msg);
    } catch (IOException e) {
      device.log("forensic event to " + side.user + " failed: " + e.getMessage());
    }
  }

  // ---- replay

  private void startReplay() throws IOException {
    synchronized (this) {
      end = login;
      start = new Date(login.getTime() - RECORDING_MS);
      position = start;
      playing = true;
      timer = new Thread(this, "stand-in replay " + id);
      timer.setDaemon(true);
    }
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.write(new byte[] {(byte) 164, 0, 0, 0});
    writeTimestamp(d, start);
    writeTimestamp(d, end);
    side.send(b.toByteArray());
    timer.start();
  }

  private void command(int cmd, byte[] msg) throws IOException {
    byte[] answer = null;
    Date pos = null;
    synchronized (this) {
      if (timer == null)
        return;
      switch (cmd) {
      case 0:
        if (!position.before(end))
          position = start;
        playing = true;
        answer = new byte[] {(byte) 163, 0, 0, 0};
        break;
      case 1:
        playing = false;
        answer = new byte[] {(byte) 163, 1, 0, 0};
        break;
      case 2:
        playing = false;
        position = start;
        answer = new byte[] {(byte) 163, 2, 0, 0};
        pos = position;
        break;
      case 3:
        speed = Math.max(1, msg[2] & 0xFF);
        break;
      case 4:
        if (msg.length < 12)
          return;
        position = readTimestamp(msg, 4);
        if (position.before(start))
          position = start;
        if (position.after(end))
          position = end;
        pos = position;
        break;
      }
      notifyAll();
    }
    if (answer != null)
      side.send(answer);
    if (pos != null)
      side.send(replayTimestamp(pos));
  }

  /** The replay timer: while playing, advances the position by speed × TICK_MS each tick. */
  public void run() {
    try {
      while (true) {
        Date pos;
        boolean ended = false;
        synchronized (this) {
          wait(TICK_MS);
          if (closed || device.isClosed())
            return;
          if (!playing)
            continue;
          position = new Date(position.getTime() + TICK_MS * speed);
          if (!position.before(end)) {
            position = end;
            playing = false;
            ended = true;
          }
          pos = position;
        }
        side.send(replayTimestamp(pos));
        if (ended)
          side.send(new byte[] {(byte) 163, 2, 0, 0});
      }
    } catch (InterruptedException e) {
    } catch (IOException e) {
      device.log("replay of " + side.user + " ended: " + e.getMessage());
    }
  }

  private void stopReplay() {
    Thread t;
    synchronized (this) {
      closed = true;
      notifyAll();
      t = timer;
    }
    if (t != null) {
      try {
        t.join(2000);
      } catch (InterruptedException e) {
      }
    }
  }

  // ---- messages

  /** 133 [type, len u16, session u32, ts now, body] */
  private static byte[] sasEvent(int type, long session, int len, byte[] body) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    try {
      d.writeByte(133);
      d.writeByte(type);
      d.writeShort(len);
      d.writeInt((int) session);
      writeTimestamp(d, new Date());
      d.write(body);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return b.toByteArray();
  }

  /** Type 1: [self, pad, pad u16, login ts, user len, ip len, user, ip] */
  private static byte[] existingSession(ForensicSide s, boolean self) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    try {
      d.write(new byte[] {(byte) (self ? 1 : 0), 0, 0, 0});
      writeTimestamp(d, s.login);
      writeUserAndIp(d, s);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return sasEvent(1, s.id, b.size(), b.toByteArray());
  }

  /** Type 2: [exclusive, pad, pad u16, KVM session u32, ts] */
  private static byte[] existingKvmSession(ForensicSide s) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    try {
      d.write(new byte[] {0, 0, 0, 0});
      d.writeInt((int) s.kvmId);
      writeTimestamp(d, s.login);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return sasEvent(2, s.id, b.size(), b.toByteArray());
  }

  /** Type 4: [login ts, user len, ip len, user, ip] */
  private static byte[] newSession(ForensicSide s) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    try {
      writeTimestamp(d, s.login);
      writeUserAndIp(d, s);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return sasEvent(4, s.id, b.size(), b.toByteArray());
  }

  /** Type 6: [KVM session u32, ts] */
  private static byte[] kvmSessionOpened(ForensicSide s) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    try {
      d.writeInt((int) s.kvmId);
      writeTimestamp(d, s.login);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return sasEvent(6, s.id, b.size(), b.toByteArray());
  }

  /** 136 [pad, pad u16, ts] */
  private static byte[] replayTimestamp(Date t) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    try {
      d.write(new byte[] {(byte) 136, 0, 0, 0});
      writeTimestamp(d, t);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return b.toByteArray();
  }

  private static void writeUserAndIp(DataOutputStream d, ForensicSide s) throws IOException {
    byte[] user = (s.side.user != null ? s.side.user : "").getBytes("ISO-8859-1");
    byte[] ip = (s.side.peer != null ? s.side.peer : "").getBytes("ISO-8859-1");
    d.writeByte(user.length);
    d.writeByte(ip.length);
    d.write(user);
    d.write(ip);
  }

  private static byte[] int32(long v) {
    return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
  }

  /** ts: u32 seconds, u32 microseconds (RfbSide's messages too) */
  static void writeTimestamp(DataOutputStream d, Date t) throws IOException {
    long ms = t.getTime();
    d.writeInt((int) (ms / 1000));
    d.writeInt((int) ((ms % 1000) * 1000));
  }

  private static Date readTimestamp(byte[] m, int off) {
    long sec = 0;
    long usec = 0;
    for (int i = 0; i < 4; i++) {
      sec = (sec << 8) | (m[off + i] & 0xFF);
      usec = (usec << 8) | (m[off + 4 + i] & 0xFF);
    }
    return new Date(sec * 1000 + usec / 1000);
  }
}
