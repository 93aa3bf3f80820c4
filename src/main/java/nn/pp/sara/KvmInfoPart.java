/*
 * Shows the port, channel and unit of the latest KVM switch that InfoPanel forwards for event type
 * 11, replacing the previous text.
 */
package nn.pp.sara;

import java.awt.Label;

import nn.pp.rc.SasEvent;

/** The latest KVM switch: the port switched to. */
class KvmInfoPart extends InfoPanelPart {
  /**
   * Stays null until addPartLayout creates it.
   */
  Label portLabel;

  KvmInfoPart(InfoPanel info) {
    super(info, true);
    addLayout();
    clearSource();
  }

  String getHeader() {
    return "KVM switch";
  }

  void addPartLayout() {
    portLabel = new Label("");
    add(portLabel, "Center");
  }

  void handlePartSasEvent(SasEvent evt) {
    portLabel.setText("port " + evt.port + " (channel " + evt.channel + ", unit " + evt.unit + ")");
  }
}
