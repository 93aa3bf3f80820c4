/*
 * STAND-IN, not product code: the IPMI 1.5 (RMCP, UDP 623) side of the device stand-in.
 */
package standin;

import java.net.DatagramSocket;

class IpmiSide implements Runnable {
  private final DeviceStandIn device;
  private final DatagramSocket socket;

  IpmiSide(DeviceStandIn device, DatagramSocket socket) {
    this.device = device;
    this.socket = socket;
  }

  public void run() {
  }
}
