/*
 * STAND-IN, not product code: the forensic session of the device stand-in (SAS events, replay),
 * called by RfbSide. Active only when the stand-in announces forensic/playback AuthAck flags.
 */
package standin;

class ForensicSide {
  /** After the handshake (ServerInit sent) of a session. */
  static void loggedIn(DeviceStandIn device, RfbSide session) {
  }

  /** Each client input message (key 4, pointer 5/0x93, mouse sync 0x86, KVM switch 0x89), whole. */
  static void input(DeviceStandIn device, RfbSide session, byte[] msg) {
  }

  /** A client replay command 0xA3 [cmd, p1, p2] (+ ts for seek), whole. */
  static void replayCommand(DeviceStandIn device, RfbSide session, byte[] msg) {
  }

  /** The session's connection ends. */
  static void loggedOut(DeviceStandIn device, RfbSide session) {
  }
}
