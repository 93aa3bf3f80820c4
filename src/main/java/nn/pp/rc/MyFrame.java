/*
 * An AWT frame with mouse events enabled, so they are processed even when no listener is
 * registered.
 */
package nn.pp.rc;

import java.awt.AWTEvent;
import java.awt.Frame;

@SuppressWarnings("serial")
class MyFrame extends Frame
{
  MyFrame()
  {
    enableEvents(AWTEvent.MOUSE_EVENT_MASK);
  }
}
