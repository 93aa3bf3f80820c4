/*
 * A bordered window titled "Forensic Console" that holds a ReplayPanel. Closing it calls the
 * panel's switchInFrame rather than disposing the window here.
 */
package nn.pp.sara;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ReplayPanelFrame extends Frame {
  ReplayPanel replayPanel;

  ReplayPanelFrame(ReplayPanel _replayPanel) {
    super("Forensic Console");
    replayPanel = _replayPanel;
    this.setLayout(new BorderLayout());
    addWindowListener(
      new WindowAdapter() {
          public void windowClosing(WindowEvent e) {
            replayPanel.switchInFrame();
          }
        });
  }
}
