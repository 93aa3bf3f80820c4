/*
 * A bordered top-level window for a FramePanel. Closing the window calls the panel's switchInFrame
 * instead of disposing the window here.
 */
package nn.pp.sara;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class FramePanelFrame extends Frame {
  FramePanel framePanel;

  FramePanelFrame(FramePanel _framePanel, String name) {
    super(name);
    framePanel = _framePanel;
    this.setLayout(new BorderLayout());
    addWindowListener(
      new WindowAdapter() {
          public void windowClosing(WindowEvent e) {
            framePanel.switchInFrame();
          }
        });
  }
}
