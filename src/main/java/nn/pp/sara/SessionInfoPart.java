package nn.pp.sara;

import java.awt.Label;

import nn.pp.rc.SasEvent;

/** The latest session event: who logged in, out or failed to, from where and when. */
class SessionInfoPart extends InfoPanelPart {
  Label stateLabel;

  SessionInfoPart(InfoPanel info) {
    super(info, true);
    addLayout();
    clearSource();
  }

  String getHeader() {
    return "Session";
  }

  void addPartLayout() {
    stateLabel = new Label("");
    add(stateLabel, "Center");
  }

  /**
   * Each event replaces the text, so only the latest one is shown.
   */
  void handlePartSasEvent(SasEvent evt) {
    stateLabel.setText(info.describe(evt));
  }
}
