/*
 * Builds a fixed-layout Swing panel that shows and edits one keyboard and mouse configuration held
 * by a remote device reached over an IPMI session. getData opens a session with the stored ip,
 * username and password, fetches the settings into the shared km object, closes the session and
 * maps each byte field to a control. setData does the reverse: it writes the control choices into
 * km and sends it over a fresh session. Two small listener adapters enable or disable dependent
 * controls as the user edits. jbInit and myInit must run before getData, because getData selects
 * indexes in the combo boxes that myInit fills.
 */
package nn.pp.rc;

import com.velvera.ipmi.IPMICMMOEMCommand;
import com.velvera.ipmi.IPMIException;
import com.velvera.ipmi.IPMIInterfaceConfig;
import com.velvera.ipmi.ISessionController;
import com.velvera.ipmi.KeyBoardMouseSetting;
import com.velvera.ipmi.SessionControllerFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;

public class KeyboardMouseSettingPanel extends JPanel {
  /**
   * Shared by getData, which replaces it with the fetched settings, and setData, which overwrites
   * the fields it can map and sends the whole object. A field whose control has no matching
   * selection keeps its previous value.
   */
  KeyBoardMouseSetting km = new KeyBoardMouseSetting();
  //	connection info for the IPMI session
	String ip;
	String username;
	String password;
  /**
   * Makes Auto and Fixed scaling mutually exclusive once myInit adds both buttons to it.
   */
  ButtonGroup bg = new ButtonGroup();
  JLabel jLabel1 = new JLabel();
  JLabel jLabel2 = new JLabel();
  JComboBox jKeyboardModelComboBox = new JComboBox();
  JCheckBox jEnabledCheckBox = new JCheckBox();
  JLabel jLabel3 = new JLabel();
  JComboBox jtimeoutComboBox = new JComboBox();
  JLabel jLabel4 = new JLabel();
  JLabel jLabel5 = new JLabel();
  JLabel jLabel6 = new JLabel();
  JLabel jLabel7 = new JLabel();
  JComboBox jUsbMouseTypeComboBox = new JComboBox();
  JLabel jLabel8 = new JLabel();
  JRadioButton jAutoRadioButton = new JRadioButton();
  JRadioButton jFixedScalingRadioButton = new JRadioButton();
  JLabel jLabel9 = new JLabel();
  JComboBox jScalingComboBox = new JComboBox();
  TitledBorder titledBorder1 = new TitledBorder("");

  /**
   * Stores the connection details, then builds and fills the controls. An exception from either
   * step is printed and swallowed, so construction never throws, but the panel may be left only
   * partly built. No network call happens here.
   */
  public KeyboardMouseSettingPanel(String ip, String username, String password) {
    try {
    	  this.ip = ip;
    	  this.username = username;
    	  this.password = password;
      jbInit();
      myInit();
    } catch (Exception exception) {
      exception.printStackTrace();
    }

  }

  /**
   * Item order matters: each combo index is the byte value or lookup position used by getData and
   * setData. For example, scaling index 2 shows 1.00 and is sent as mouse scale 2.
   */
  private void myInit() {
    //填充下拉框选项
    jKeyboardModelComboBox.addItem("Generic 104-Key PC");
    jKeyboardModelComboBox.addItem("Generic 109-Key PC");
    jKeyboardModelComboBox.addItem("Apple Macintosh");
    jtimeoutComboBox.addItem("25");
    jtimeoutComboBox.addItem("50");
    jtimeoutComboBox.addItem("100");
    jtimeoutComboBox.addItem("200");
    jUsbMouseTypeComboBox.addItem("Windows >=2000, Mac OS X");
    jUsbMouseTypeComboBox.addItem("Other Operating Systems");

    jScalingComboBox.addItem("0.25");
    jScalingComboBox.addItem("0.50");
    jScalingComboBox.addItem("1.00");
    jScalingComboBox.addItem("2.00");
    jScalingComboBox.addItem("4.00");
    //group the radio buttons
    bg.add(jAutoRadioButton);
    bg.add(jFixedScalingRadioButton);
  }

  //Component initialization
  private void jbInit() throws Exception {
    // With a null layout every control sits at the absolute bounds set below, so moving or
    // resizing one means checking its neighbours' rectangles by hand. The preferred size of 460 by
    // 270 is what a containing dialog uses to size the panel.
    this.setLayout(null);
    jLabel1.setHorizontalAlignment(SwingConstants.TRAILING);
    jLabel1.setText("Keyboard Model");
    jLabel1.setBounds(new Rectangle(9, 16, 126, 15));
    jLabel2.setHorizontalAlignment(SwingConstants.TRAILING);
    jLabel2.setText("Key release timeout");
    jLabel2.setBounds(new Rectangle(9, 46, 126, 15));
    jKeyboardModelComboBox.setBounds(new Rectangle(146, 12, 172, 23));
    jEnabledCheckBox.setText("enabled");
    jEnabledCheckBox.setBounds(new Rectangle(146, 43, 85, 23));
    // This listener alone ties the timeout combo's enabled state to user toggles of the checkbox.
    jEnabledCheckBox.addChangeListener(new KeyboardMouseSetting_jenabledCheckBox_changeAdapter(this));
    jLabel3.setText("Timeout after");
    jLabel3.setBounds(new Rectangle(146, 73, 92, 15));
    jtimeoutComboBox.setBounds(new Rectangle(243, 70, 55, 23));
    jLabel4.setText("msec");
    jLabel4.setBounds(new Rectangle(324, 75, 35, 15));
    jLabel5.setForeground(Color.red);
    jLabel5.setText("Enable key release timeout if you experience duplicated");
    jLabel5.setBounds(new Rectangle(147, 106, 355, 15));
    jLabel6.setForeground(Color.red);
    jLabel6.setText("keystrokes during poor network performance.");
    jLabel6.setBounds(new Rectangle(147, 124, 366, 15));
    jLabel7.setHorizontalAlignment(SwingConstants.TRAILING);
    jLabel7.setText("USB Mouse Type");
    jLabel7.setBounds(new Rectangle(9, 154, 126, 15));
    jUsbMouseTypeComboBox.setBounds(new Rectangle(143, 149, 174, 23));
    jUsbMouseTypeComboBox.addItemListener(new KeyboardMouseSetting_jUserMouseTypeComboBox_itemAdapter(this));
    jLabel8.setHorizontalAlignment(SwingConstants.TRAILING);
    jLabel8.setText("Mouse speed");
    jLabel8.setBounds(new Rectangle(11, 199, 124, 15));
    jAutoRadioButton.setText("Auto");
    jAutoRadioButton.setBounds(new Rectangle(144, 194, 95, 23));
    jFixedScalingRadioButton.setText("Fixed scaling ");
    jFixedScalingRadioButton.setBounds(new Rectangle(144, 220, 120, 23));
    jLabel9.setText("1 : ");
    jLabel9.setBounds(new Rectangle(271, 225, 26, 15));
    jScalingComboBox.setBounds(new Rectangle(301, 220, 49, 23));
    this.setBorder(titledBorder1);
    this.setPreferredSize(new Dimension(460, 270));
    this.add(jLabel5, null);
    this.add(jKeyboardModelComboBox, null);
    this.add(jLabel6, null);
    this.add(jUsbMouseTypeComboBox, null);
    this.add(jAutoRadioButton, null);
    this.add(jtimeoutComboBox, null);
    this.add(jLabel4, null);
    this.add(jEnabledCheckBox, null);
    this.add(jLabel3, null);
    this.add(jScalingComboBox, null);
    this.add(jLabel9, null);
    this.add(jFixedScalingRadioButton, null);
    this.add(jLabel1, null);
    this.add(jLabel2, null);
    this.add(jLabel7, null);
    this.add(jLabel8, null);
  }

  /**
   * Runs through the change adapter on every change of the checkbox model, not just on toggles. It
   * re-derives the timeout combo's enabled state from isSelected, so repeated calls do no harm.
   */
  public void jenabledCheckBox_stateChanged(ChangeEvent e) {
    if (jEnabledCheckBox.isSelected())jtimeoutComboBox.setEnabled(true);
    else jtimeoutComboBox.setEnabled(false);
  }

  /**
   * Index 0 (Windows >=2000, Mac OS X) greys out both mouse-speed radio buttons and the scaling
   * combo, and any other index enables them. The handler runs only when the selection actually
   * changes.
   */
  public void jUsbMouseTypeComboBox_itemStateChanged(ItemEvent e) {
    if (jUsbMouseTypeComboBox.getSelectedIndex()==0)
  {    jAutoRadioButton.setEnabled(false);
    jFixedScalingRadioButton.setEnabled(false);
    jScalingComboBox.setEnabled(false);
    }
    else{
      jAutoRadioButton.setEnabled(true);
      jFixedScalingRadioButton.setEnabled(true);
      jScalingComboBox.setEnabled(true);
    
    }    
  }

  /**
   * Returns false without touching any control when the fetch fails, after the helper has shown an
   * error dialog. No switch has a default, so a device value outside the listed cases leaves that
   * control's current selection as it was.
   */
  public boolean getData() {
    boolean result = helpGetSettingFromCMM();
    if (!result)return false;
    //show the data received from the server on ui
    switch (km.getKeyboardModel()) {
      case 0:
        jKeyboardModelComboBox.setSelectedIndex(0); break;
      case 1:
        jKeyboardModelComboBox.setSelectedIndex(1); break;
      case 2:
        jKeyboardModelComboBox.setSelectedIndex(2); break;
    }
    switch (km.getEnableKeyboardReleaseTimeout()) {
      case 0:
        jEnabledCheckBox.setSelected(false); jtimeoutComboBox.setEnabled(false); break;
      case 1:
        jEnabledCheckBox.setSelected(true); jtimeoutComboBox.setEnabled(true); break;
    }
    // The cases follow myInit's timeout order of 25, 50, 100 and 200, so indexes 0 to 3 line up
    // with the values setData writes.
    switch (km.getKeyboardReleaseTimeout()) {
      case 25:
        jtimeoutComboBox.setSelectedIndex(0); break;
      case 50:
        jtimeoutComboBox.setSelectedIndex(1); break;
      case 100:
        jtimeoutComboBox.setSelectedIndex(2); break;
      case -56: // 200 msec stored as a signed byte
        jtimeoutComboBox.setSelectedIndex(3); break;
    }
    switch (km.getUsbMouseType()) {
      case 0:
        jUsbMouseTypeComboBox.setSelectedIndex(0); break;
      case 1:
        jUsbMouseTypeComboBox.setSelectedIndex(1); break;
    }
    switch (km.getMouseMode()) {
      case 0:
        jAutoRadioButton.setSelected(true);
        jFixedScalingRadioButton.setSelected(false); break;
      case 1:
        jAutoRadioButton.setSelected(false);
        jFixedScalingRadioButton.setSelected(true); break;
    }
    switch (km.getMouseScale()) {
      case 0:
        jScalingComboBox.setSelectedIndex(0); break;
      case 1:
        jScalingComboBox.setSelectedIndex(1); break;
      case 2:
        jScalingComboBox.setSelectedIndex(2); break;
      case 3:
        jScalingComboBox.setSelectedIndex(3); break;
      case 4:
        jScalingComboBox.setSelectedIndex(4); break;
    }

    return true;

  }

  /**
   * Opens its own short session and returns true only when the device reports USB mouse type 0. It
   * closes the session on both paths and returns false, with no dialog, when the connection or the
   * fetch fails. It never changes km or the controls.
   */
  public boolean isWindowUSBMouseType() {
    IPMICMMOEMCommand ipmiCMMOEMCommand = new IPMICMMOEMCommand(null);
    IPMIInterfaceConfig config = new IPMIInterfaceConfig();
    config.setIp(ip);
    config.setUserName(username);
    config.setPassword(password);
    ISessionController sessionController = SessionControllerFactory.
                                                   createSessionController(
        config, ipmiCMMOEMCommand);
    if (sessionController == null)return false;

    KeyBoardMouseSetting kmt;
    try {
      kmt = ipmiCMMOEMCommand.getKeyBoardMouseSetting();
    }
    catch (IPMIException ex) {
      sessionController.closeSession();
      return false;
    }
    sessionController.closeSession();
    if (kmt.getUsbMouseType() == 0)return true;
    else return false;
  }

  /**
   * Builds a new command object and session on each call. A null controller means no connection,
   * and an IPMIException from the fetch is reported as unsupported. The session is closed on both
   * the success and the exception paths, and km is replaced only when the fetch succeeds.
   */
  private boolean helpGetSettingFromCMM() throws HeadlessException {
    IPMICMMOEMCommand ipmiCMMOEMCommand = new IPMICMMOEMCommand(null);
    IPMIInterfaceConfig config = new IPMIInterfaceConfig();
    //我们要用到的ip，用户名和访问密码
    config.setIp(ip);
    config.setUserName(username);
    config.setPassword(password);
    //连接服务器建立一个连接
    ISessionController sessionController = SessionControllerFactory.
                                                   createSessionController(
        config, ipmiCMMOEMCommand);
    if (sessionController == null) {
      JOptionPane.showMessageDialog(null, "Connection unavailable",
                                    "error", JOptionPane.ERROR_MESSAGE);
      return false;
    }

    try {
      km = ipmiCMMOEMCommand.getKeyBoardMouseSetting();
    }
    catch (IPMIException ex) {
      JOptionPane.showMessageDialog(null,
                                    "This device does not support keyboard/mouse setting",
                                    "error", JOptionPane.ERROR_MESSAGE);
      sessionController.closeSession();
      return false;
    }
    sessionController.closeSession();
    return true;
  }

  /**
   * Copies every control's state into km, then sends it and returns the send helper's result. When
   * a combo has no selection (index -1), the matching km field keeps whatever getData or the
   * initial object put there.
   */
  public boolean setData() {
    //get data from base on ui
    switch (jKeyboardModelComboBox.getSelectedIndex()) {
      case 0:
        km.setKeyboardModel((byte) 0);
        break;
      case 1:
        km.setKeyboardModel((byte) 1);
        break;
      case 2:
        km.setKeyboardModel((byte) 2);
        break;
    }
    if (jEnabledCheckBox.isSelected())
      km.
          setEnableKeyboardReleaseTimeout((byte) 1);
    else
      km.
          setEnableKeyboardReleaseTimeout((byte) 0);
    switch (jtimeoutComboBox.getSelectedIndex()) {
      case 0:
        km.setKeyboardReleaseTimeout((byte) 25);
        break;
      case 1:
        km.setKeyboardReleaseTimeout((byte) 50);
        break;
      case 2:
        km.setKeyboardReleaseTimeout((byte) 100);
        break;
      case 3:
        // Writes the same -56 that getData maps back to index 3, since casting 200 to byte yields
        // -56, so a read followed by a write keeps the 200 msec choice.
        km.setKeyboardReleaseTimeout((byte) -56);
    }
    switch (jUsbMouseTypeComboBox.getSelectedIndex()) {
      case 0:
        km.setUsbMouseType((byte) 0); break;
      case 1:
        km.setUsbMouseType((byte) 1); break;

    }
    // Mouse mode becomes 1 whenever Auto is not selected, including when neither radio button is
    // selected.
    if (jAutoRadioButton.isSelected())
      km.setMouseMode((byte) 0);
    else
      km.setMouseMode((byte) 1);
    switch (jScalingComboBox.getSelectedIndex()) {
      case 0:
        km.setMouseScale((byte) 0); break;
      case 1:
        km.setMouseScale((byte) 1); break;
      case 2:
        km.setMouseScale((byte) 2); break;
      case 3:
        km.setMouseScale((byte) 3); break;
      case 4:
        km.setMouseScale((byte) 4); break;
    }

    return helpSetSettingToCMM();

  }

  /**
   * Works like the fetch helper, with a new session on each call, but on failure it shows the
   * exception's own message. The session is closed on every path that reached the device.
   */
  private boolean helpSetSettingToCMM() throws HeadlessException {
    IPMICMMOEMCommand ipmiCMMOEMCommand = new IPMICMMOEMCommand(null);
    IPMIInterfaceConfig config = new IPMIInterfaceConfig();
    config.setIp(ip);
    config.setUserName(username);
    config.setPassword(password);
    ISessionController sessionController = SessionControllerFactory.
                                                   createSessionController(
        config, ipmiCMMOEMCommand);
    if (sessionController == null) {
      JOptionPane.showMessageDialog(null, "connection unavailable", "error",
                                    JOptionPane.ERROR_MESSAGE);
      return false;
    }

    try {
      ipmiCMMOEMCommand.setKeyBoardMouseSetting(km);
    }
    catch (IPMIException ex) {
      JOptionPane.showMessageDialog(null, ex.getMessage(), "error",
                                    JOptionPane.ERROR_MESSAGE);
      sessionController.closeSession();
      return false;
    }
    sessionController.closeSession();
    return true;
  }

  /**
   * Runs the panel on its own. The first argument, if given, is the device address, and a built-in
   * default is used otherwise. Settings are fetched before anything is shown, and nothing is shown
   * if that fails. Pressing OK in the option dialog sends the edited values, and cancel discards
   * them.
   */
  public static void main(String[] args) {

    try {
      // A look-and-feel failure is only printed, and the default look and feel stays in use.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

    }
    catch (Exception e) {
      e.printStackTrace();
    }
    KeyboardMouseSettingPanel k = new KeyboardMouseSettingPanel(args.length > 0 ? args[0] : "192.168.1.118",
        "ADMIN", "ADMIN");
    JFrame f = new JFrame();
    f.setSize(500, 400);
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = f.getSize();

    // Clamps the frame to the screen before centering: a 500 by 400 frame on a 1920 by 1080 screen
    // is placed at (710, 340).
    if (frameSize.height > screenSize.height) {
      frameSize.height = screenSize.height;
    }
    if (frameSize.width > screenSize.width) {
      frameSize.width = screenSize.width;
    }
    f.setLocation( (screenSize.width - frameSize.width) / 2,
                  (screenSize.height - frameSize.height) / 2);


    boolean b = k.getData();
    if (!b)return;
    int result = JOptionPane.showOptionDialog(f,
        new Object[] {k},
        "test", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
        null, null, null);
    if (result == JOptionPane.OK_OPTION) {
      k.setData();
    }
  }

public String getIp() {
    return ip;
}

public String getUsername() {
    return username;
}

public String getPassword() {
    return password;
}
/**
 * Changing these affects only later getData, setData and isWindowUSBMouseType calls, since each of
 * them opens its session from the current values.
 */
public void setIp(String ip ){
	this.ip = ip;
}
public void setUsername(String username){
	this.username = username;
}
public void setPassword(String password){
	this.password = password;
}
}
