/*
 * Reads, writes and rereads the keyboard and mouse setting through KeyboardMouseSettingPanel
 * against a DeviceStandIn started once for the class. getData fills the panel's widgets from the
 * device and setData sends their state back. A second panel then reads the values again to show
 * that the write took effect.
 */
package nn.pp.rc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.DeviceStandIn;

public class KeyboardMouseSettingPanelTest {
  private static DeviceStandIn device;

  @BeforeClass
  public static void startDevice() throws Exception {
    device = DeviceStandIn.start(new String[] {"--user", "ADMIN:ADMIN:4"});
  }

  @AfterClass
  public static void stopDevice() {
    device.close();
  }

  @Test
  public void settingIsReadWrittenAndReadBack() throws Exception {
    KeyboardMouseSettingPanel panel = new KeyboardMouseSettingPanel("127.0.0.1", "ADMIN", "ADMIN");
    // getData returns true on success, and the device logs the OEM read.
    assertTrue(panel.getData());
    assertNotNull(device.waitFor("OEM read keyboard/mouse setting", 1000));
    // the stand-in's own values: 109-key, timeout enabled at 200 ms, other OS, fixed scaling 1:2
    assertEquals(1, panel.jKeyboardModelComboBox.getSelectedIndex());
    assertTrue(panel.jEnabledCheckBox.isSelected());
    assertEquals(3, panel.jtimeoutComboBox.getSelectedIndex());
    assertEquals(1, panel.jUsbMouseTypeComboBox.getSelectedIndex());
    assertTrue(panel.jFixedScalingRadioButton.isSelected());
    assertEquals(3, panel.jScalingComboBox.getSelectedIndex());
    // isWindowUSBMouseType follows the mouse type combo: index 1 here gives false, and index 0
    // later gives true.
    assertFalse(panel.isWindowUSBMouseType());

    panel.jKeyboardModelComboBox.setSelectedIndex(2);
    panel.jtimeoutComboBox.setSelectedIndex(1);
    panel.jUsbMouseTypeComboBox.setSelectedIndex(0);
    panel.jAutoRadioButton.setSelected(true);
    assertTrue(panel.setData());
    // The device logs the exact bytes setData sent for the new selections.
    assertNotNull(device.waitFor("OEM write keyboard/mouse setting: 02 01 32 00 00 03", 1000));

    // A fresh panel, so nothing is carried over from the first panel's widgets.
    KeyboardMouseSettingPanel again = new KeyboardMouseSettingPanel("127.0.0.1", "ADMIN", "ADMIN");
    assertTrue(again.getData());
    assertEquals(2, again.jKeyboardModelComboBox.getSelectedIndex());
    assertEquals(1, again.jtimeoutComboBox.getSelectedIndex());
    assertEquals(0, again.jUsbMouseTypeComboBox.getSelectedIndex());
    assertTrue(again.jAutoRadioButton.isSelected());
    assertTrue(again.isWindowUSBMouseType());
  }
}
