/*
 * Shows the latest pointer event and the latest mouse sync that InfoPanel forwards for every input
 * event that is not a key event.
 */
package nn.pp.sara;

import java.awt.BorderLayout;
import java.awt.Label;
import java.awt.Panel;

import nn.pp.rc.SasEvent;

/** The latest pointer event (position or motion, buttons) and the latest mouse sync. */
class MouseInfoPart extends InfoPanelPart {
  Label pointerLabel;
  Label syncLabel;

  MouseInfoPart(InfoPanel info) {
    super(info, true);
    addLayout();
    clearSource();
  }

  String getHeader() {
    return "Mouse";
  }

  void addPartLayout() {
    Panel p = new Panel(new BorderLayout());
    pointerLabel = new Label("");
    p.add(pointerLabel, BorderLayout.NORTH);
    syncLabel = new Label("");
    p.add(syncLabel, BorderLayout.SOUTH);
    add(p, "Center");
  }

  void handlePartSasEvent(SasEvent evt) {
    // Input type 134 changes only the sync line and any other type changes only the pointer line,
    // so each line keeps its last text. For example, type 147 with x 3, y -2 and mask 5 shows "by
    // 3,-2 left right".
    if (evt.inputType == 134)
      syncLabel.setText("sync " + InfoPanel.syncName(evt.syncType));
    else
      pointerLabel.setText((evt.inputType == 5 ? evt.x + "," + evt.y : "by " + evt.x + "," + evt.y)
                           + " " + InfoPanel.buttonNames(evt.buttonMask));
  }
}
