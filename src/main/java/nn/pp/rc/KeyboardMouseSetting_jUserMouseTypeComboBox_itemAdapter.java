/*
 * Forwards item events from the USB mouse type combo box to the panel's handler, which then
 * enables or disables the mouse-speed controls.
 */
package nn.pp.rc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class KeyboardMouseSetting_jUserMouseTypeComboBox_itemAdapter
    implements ItemListener {
  private KeyboardMouseSettingPanel adaptee;
  KeyboardMouseSetting_jUserMouseTypeComboBox_itemAdapter(KeyboardMouseSettingPanel
      adaptee) {
    this.adaptee = adaptee;
  }

  public void itemStateChanged(ItemEvent e) {
    adaptee.jUsbMouseTypeComboBox_itemStateChanged(e);
  }
}
