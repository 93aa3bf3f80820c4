/*
 * STAND-IN, not product code: the Msp side of the device stand-in (DeviceStandIn).
 */
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

class MspSide {
  private final DeviceStandIn device;
  private final Socket socket;
  private final DataInputStream in;
  private final DataOutputStream out;

  /** The first nine greeting bytes ("e-RIC " and three more) are already read from in. */
  MspSide(DeviceStandIn device, Socket socket, DataInputStream in, DataOutputStream out) {
    this.device = device;
    this.socket = socket;
    this.in = in;
    this.out = out;
  }

  void run() throws IOException {
    device.log("Msp client: not served yet");
  }
}
