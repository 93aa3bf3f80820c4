package nn.pp.rc;

import java.io.IOException;

/**
 * What the mouse handlers send to the device.
 */
public interface RCProto {
  /**
   * Throws IOException when the write to the device fails.
   */
  public void writePointerEvent(boolean relative, int x, int y, int z, int mask) throws IOException;

  public void writeMouseSyncEvent(byte subevent) throws IOException;
}
