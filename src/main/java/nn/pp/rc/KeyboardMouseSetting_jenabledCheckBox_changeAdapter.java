/*
 * Forwards change events from the key release timeout checkbox to the panel's handler, which then
 * enables or disables the timeout combo box.
 */
package nn.pp.rc;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class KeyboardMouseSetting_jenabledCheckBox_changeAdapter
    implements ChangeListener {
  private KeyboardMouseSettingPanel adaptee;
  KeyboardMouseSetting_jenabledCheckBox_changeAdapter(KeyboardMouseSettingPanel
      adaptee) {
    this.adaptee = adaptee;
  }

  public void stateChanged(ChangeEvent e) {
    adaptee.jenabledCheckBox_stateChanged(e);
  }
}
