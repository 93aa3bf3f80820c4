package nn.pp.sara;

import java.awt.BorderLayout;
import java.awt.Label;
import java.awt.Panel;
import java.util.Locale;

import nn.pp.rc.SasEvent;

/**
 * The latest key event: the key number of the device's keyboard layout, pressed or released,
 * under the layout and mapping the console uses.
 */
class KeyboardInfoPart extends InfoPanelPart {
  Label keyLabel;
  Label kbdLabel;

  KeyboardInfoPart(InfoPanel info) {
    super(info, true);
    addLayout();
    clearSource();
  }

  String getHeader() {
    return "Keyboard";
  }

  void addPartLayout() {
    Panel p = new Panel(new BorderLayout());
    keyLabel = new Label("");
    p.add(keyLabel, BorderLayout.NORTH);
    kbdLabel = new Label("");
    p.add(kbdLabel, BorderLayout.SOUTH);
    add(p, "Center");
  }

  void setKbd(String layout, Locale mapping) {
    // Null parts are left out: layout "pc104" with Locale.FRANCE reads "pc104 fr_FR", a null
    // layout with it " fr_FR".
    kbdLabel.setText((layout != null ? layout : "") + (mapping != null ? " " + mapping : ""));
  }

  void handlePartSasEvent(SasEvent evt) {
    // Uses the list's wording, so the part and the list read alike, e.g. "key 30 pressed".
    keyLabel.setText(info.describeInput(evt));
  }
}
