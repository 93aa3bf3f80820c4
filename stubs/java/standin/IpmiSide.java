/*
 * STAND-IN, not product code: the IPMI 1.5 (RMCP, UDP 623) side of the device stand-in, playing the
 * device's management controller. It answers Get Channel Authentication Capabilities, Get Session
 * Challenge, Activate Session (user, MD5 auth code, maximum privilege per user), Set Session
 * Privilege Level, Close Session, Get Device ID, Get System GUID (sessionless, the --guid value)
 * and the OEM read and write of the six keyboard/mouse setting bytes, which it keeps. It checks
 * checksums, auth codes and session sequence numbers and drops what fails, as a controller does.
 * One printed line per request.
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

class IpmiSide implements Runnable {
  static final int NETFN_APP = 0x06;
  /** The OEM NetFn and commands of the keyboard/mouse setting (the client's IPMICMMOEMCommand). */
  static final int NETFN_OEM = 0x30;
  static final int CMD_GET_KM = 0x20;
  static final int CMD_SET_KM = 0x21;
  static final int AUTH_NONE = 0;
  static final int AUTH_MD5 = 2;

  private final DeviceStandIn device;
  private final DatagramSocket socket;
  private final SecureRandom random = new SecureRandom();
  /** session ID (temporary ones too) -> session */
  private final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
  /** model, release-timeout enable, timeout (200 ms), USB mouse type, mouse mode, mouse scale */
  private final byte[] setting = {1, 1, (byte) 200, 1, 1, 3};

  static class Session {
    String user;
    String password;
    int maxPrivilege;     // the user's
    int sessionMax;       // asked for in Activate Session
    int privilege;
    byte[] challenge;
    boolean active;
    int inSeq;            // the next sequence number expected from the client
    int outSeq;           // the next one this side sends
  }

  IpmiSide(DeviceStandIn device, DatagramSocket socket) {
    this.device = device;
    this.socket = socket;
  }

  public void run() {
    byte[] buf = new byte[1024];
    while (!device.isClosed()) {
      DatagramPacket p = new DatagramPacket(buf, buf.length);
      try {
        socket.receive(p);
      } catch (IOException e) {
        if (!device.isClosed()) device.log("ipmi receive failed: " + e.getMessage());
        return;
      }
      try {
        handle(Arrays.copyOf(buf, p.getLength()), p);
      } catch (RuntimeException e) {
        device.log("ipmi bad packet (" + e + "), dropped");
      } catch (IOException e) {
        device.log("ipmi answer failed: " + e.getMessage());
      }
    }
  }

  private void handle(byte[] b, DatagramPacket from) throws IOException {
    // Only RMCP class 07h (IPMI) packets are handled here; an ASF presence ping (class 06h), which
    // controllers running IPMI over LAN answer with a pong, is logged as not RMCP IPMI and
    // dropped, with no answer sent.
    if (b.length < 14 || b[0] != 0x06 || b[3] != 0x07) {
      device.log("ipmi not an RMCP IPMI packet, dropped");
      return;
    }
    int authType = b[4];
    int seq = le(b, 5);
    int sid = le(b, 9);
    int m = 4 + (authType == AUTH_NONE ? 9 : 25) + 1;
    int len = b[m - 1] & 0xFF;
    if (len < 7 || m + len > b.length) {
      device.log("ipmi bad message length, dropped");
      return;
    }
    byte[] msg = Arrays.copyOfRange(b, m, m + len);
    if (sum(msg, 0, 3) != 0 || sum(msg, 3, len - 3) != 0) {
      device.log("ipmi bad checksum, dropped");
      return;
    }
    int netFn = (msg[1] & 0xFF) >> 2;
    int cmd = msg[5] & 0xFF;
    byte[] data = Arrays.copyOfRange(msg, 6, len - 1);
    String what = "ipmi netFn " + hex(netFn) + " cmd " + hex(cmd);

    Session s = null;
    if (sid != 0) {
      s = sessions.get(Integer.valueOf(sid));
      if (s == null) {
        device.log(what + ": unknown session " + hex(sid) + ", dropped");
        return;
      }
      if (authType != AUTH_MD5 || !Arrays.equals(Arrays.copyOfRange(b, 13, 29),
          authCode(s.password, Arrays.copyOfRange(b, 9, 13), msg, Arrays.copyOfRange(b, 5, 9)))) {
        device.log(what + ": wrong auth code, dropped");
        return;
      }
      if (!s.active && !(netFn == NETFN_APP && cmd == 0x3A && seq == 0)) {
        device.log(what + ": session " + hex(sid) + " not activated, dropped");
        return;
      }
      if (s.active) {
        // Only the exact next inbound sequence number is accepted, whereas IPMI 1.5 has a
        // controller also accept numbers a few counts ahead of the last one it received. Because
        // inSeq moves on only when a request is accepted, one lost or reordered request here makes
        // every later request in the session drop.
        if (seq != s.inSeq) {
          device.log(what + ": sequence " + hex(seq) + ", expected " + hex(s.inSeq) + ", dropped");
          return;
        }
        s.inSeq++;
      }
    }

    byte[] answer;
    if (netFn == NETFN_APP && cmd == 0x38 && s == null) {
      device.log("ipmi Get Channel Authentication Capabilities, privilege " + (data[1] & 0x0F));
      // channel 1, MD5 only, non-null user names, no IPMI 2.0, no OEM
      answer = new byte[] {0, 1, 1 << AUTH_MD5, 0x04, 0, 0, 0, 0, 0};
    } else if (netFn == NETFN_APP && cmd == 0x39 && s == null) {
      answer = getSessionChallenge(data);
    } else if (netFn == NETFN_APP && cmd == 0x37 && s == null) {
      device.log("ipmi Get System GUID " + hexBytes(device.guid));
      answer = new byte[17];
      System.arraycopy(device.guid, 0, answer, 1, 16);
    } else if (s == null) {
      device.log(what + " without a session, dropped");
      return;
    } else if (netFn == NETFN_APP && cmd == 0x3A) {
      answer = activateSession(sid, s, data);
    } else if (netFn == NETFN_APP && cmd == 0x3B) {
      int asked = data[0] & 0x0F;
      if (asked != 0 && asked > s.sessionMax) {
        device.log("ipmi Set Session Privilege Level " + asked + ": refused (session maximum " + s.sessionMax + ")");
        answer = new byte[] {(byte) 0x81};
      } else {
        if (asked != 0) s.privilege = asked;
        device.log("ipmi Set Session Privilege Level " + s.privilege);
        answer = new byte[] {0, (byte) s.privilege};
      }
    } else if (netFn == NETFN_APP && cmd == 0x3C) {
      int closing = le(data, 0);
      answer = new byte[] {sessions.containsKey(Integer.valueOf(closing)) ? 0 : (byte) 0x87};
      device.log("ipmi Close Session " + hex(closing) + (answer[0] == 0 ? "" : ": no such session"));
      reply(from, b, msg, s, answer);
      sessions.remove(Integer.valueOf(closing));
      return;
    } else if (netFn == NETFN_APP && cmd == 0x01) {
      device.log("ipmi Get Device ID");
      // device 20h, revision 1, firmware 1.02, IPMI 1.5, manufacturer 0, product 1
      answer = new byte[] {0, 0x20, 0x01, 0x01, 0x02, 0x51, 0x00, 0, 0, 0, 0x01, 0x00};
    } else if (netFn == NETFN_OEM && cmd == CMD_GET_KM) {
      device.log("ipmi OEM read keyboard/mouse setting: " + hexBytes(setting));
      answer = new byte[7];
      System.arraycopy(setting, 0, answer, 1, 6);
    } else if (netFn == NETFN_OEM && cmd == CMD_SET_KM) {
      if (s.privilege < 3) {
        device.log("ipmi OEM write keyboard/mouse setting: refused, session privilege " + s.privilege);
        answer = new byte[] {(byte) 0xD4};
      } else if (data.length != 6) {
        device.log("ipmi OEM write keyboard/mouse setting: " + data.length + " bytes, refused");
        answer = new byte[] {(byte) 0xC7};
      } else {
        System.arraycopy(data, 0, setting, 0, 6);
        device.log("ipmi OEM write keyboard/mouse setting: " + hexBytes(setting));
        answer = new byte[] {0};
      }
    } else {
      device.log(what + ": not supported");
      answer = new byte[] {(byte) 0xC1};
    }
    reply(from, b, msg, s, answer);
  }

  private byte[] getSessionChallenge(byte[] data) {
    int end = 1;
    while (end < 17 && data[end] != 0) end++;
    String user = new String(data, 1, end - 1);
    String[] entry = device.users.get(user);
    if (data[0] != AUTH_MD5) {
      device.log("ipmi Get Session Challenge, user " + user + ", auth type " + data[0] + ": refused");
      return new byte[] {(byte) 0xCC};
    }
    if (entry == null) {
      device.log("ipmi Get Session Challenge, user " + user + ": no such user");
      return new byte[] {(byte) 0x81};
    }
    Session s = new Session();
    s.user = user;
    s.password = entry[0];
    s.maxPrivilege = Integer.parseInt(entry[1]);
    s.challenge = new byte[16];
    random.nextBytes(s.challenge);
    int temp = newSessionId();
    sessions.put(Integer.valueOf(temp), s);
    device.log("ipmi Get Session Challenge, user " + user + ": temporary session " + hex(temp));
    byte[] answer = new byte[21];
    putLe(answer, 1, temp);
    System.arraycopy(s.challenge, 0, answer, 5, 16);
    return answer;
  }

  private byte[] activateSession(int temp, Session s, byte[] data) {
    int asked = data[1] & 0x0F;
    String what = "ipmi Activate Session, user " + s.user + ", privilege " + asked;
    if (!Arrays.equals(Arrays.copyOfRange(data, 2, 18), s.challenge)) {
      device.log(what + ": wrong challenge");
      sessions.remove(Integer.valueOf(temp));
      return new byte[] {(byte) 0xCC};
    }
    if (asked > s.maxPrivilege) {
      device.log(what + ": refused (maximum " + s.maxPrivilege + ")");
      sessions.remove(Integer.valueOf(temp));
      return new byte[] {(byte) 0x86};
    }
    int sid = newSessionId();
    sessions.remove(Integer.valueOf(temp));
    sessions.put(Integer.valueOf(sid), s);
    s.active = true;
    s.sessionMax = asked;
    s.privilege = 2;          // a session starts at User level
    s.outSeq = le(data, 18);
    s.inSeq = random.nextInt() | 1;
    device.log(what + ": session " + hex(sid));
    byte[] answer = new byte[11];
    answer[1] = AUTH_MD5;
    putLe(answer, 2, sid);
    putLe(answer, 6, s.inSeq);
    answer[10] = (byte) asked;
    // this answer still travels in the temporary session, sequence 0
    s.active = false;
    return answer;
  }

  /** Answers in the request's session: signed, with this side's sequence number once it is active. */
  private void reply(DatagramPacket from, byte[] req, byte[] msg, Session s, byte[] answer) throws IOException {
    byte[] rsp = new byte[7 + answer.length];
    rsp[0] = msg[3];
    rsp[1] = (byte) ((((msg[1] & 0xFF) >> 2) | 1) << 2 | (msg[4] & 3));
    rsp[2] = (byte) -sum(rsp, 0, 2);
    rsp[3] = msg[0];
    rsp[4] = (byte) ((msg[4] & 0xFC) | (msg[1] & 3));
    rsp[5] = msg[5];
    System.arraycopy(answer, 0, rsp, 6, answer.length);
    rsp[rsp.length - 1] = (byte) -sum(rsp, 3, rsp.length - 4);

    byte[] header;
    if (s == null) {
      header = new byte[9];
    } else {
      header = new byte[25];
      header[0] = AUTH_MD5;
      if (s.active) putLe(header, 1, s.outSeq++);
      System.arraycopy(req, 9, header, 5, 4);
      System.arraycopy(authCode(s.password, Arrays.copyOfRange(header, 5, 9), rsp,
          Arrays.copyOfRange(header, 1, 5)), 0, header, 9, 16);
    }
    if (s != null && msg[5] == 0x3A && rsp[6] == 0) s.active = true;
    byte[] packet = new byte[4 + header.length + 1 + rsp.length];
    packet[0] = 0x06;
    packet[2] = (byte) 0xFF;
    packet[3] = 0x07;
    System.arraycopy(header, 0, packet, 4, header.length);
    packet[4 + header.length] = (byte) rsp.length;
    System.arraycopy(rsp, 0, packet, 5 + header.length, rsp.length);
    socket.send(new DatagramPacket(packet, packet.length, from.getSocketAddress()));
  }

  private int newSessionId() {
    int id;
    do {
      id = random.nextInt();
    } while (id == 0 || sessions.containsKey(Integer.valueOf(id)));
    return id;
  }

  /** MD5(password, session ID, message, sequence, password), the password padded to 16 bytes. */
  static byte[] authCode(String password, byte[] sid, byte[] msg, byte[] seq) {
    byte[] pw = Arrays.copyOf(password.getBytes(), 16);
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.update(pw);
      md.update(sid);
      md.update(msg);
      md.update(seq);
      md.update(pw);
      return md.digest();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  static int sum(byte[] b, int off, int n) {
    int s = 0;
    for (int i = off; i < off + n; i++) s += b[i];
    return s & 0xFF;
  }

  static int le(byte[] b, int off) {
    return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
  }

  static void putLe(byte[] b, int off, int v) {
    for (int i = 0; i < 4; i++) b[off + i] = (byte) (v >> (8 * i));
  }

  static String hex(int v) {
    return Integer.toHexString(v).toUpperCase() + "h";
  }

  static String hexBytes(byte[] b) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < b.length; i++) sb.append(i == 0 ? "" : " ").append(String.format("%02X", b[i] & 0xFF));
    return sb.toString();
  }
}
