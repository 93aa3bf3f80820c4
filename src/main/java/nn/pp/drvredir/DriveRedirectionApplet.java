/*
 * Builds an RFBProfile from the applet parameters, shows a DrvRedirPanel for two drives, opens it,
 * and adds one stop button per drive. A stop button acts only when that drive's disconnect button
 * is enabled, and then clicks it so the panel's own disconnect path runs. destroy closes the panel
 * when the applet is unloaded.
 */
package nn.pp.drvredir;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

import nn.pp.rc.RFBProfile;
import nn.pp.rc.T;

/**
 * Applet with the Drive Redirection of two drives and a stop button for each.
 * Parameters: HOST (default: the code base's host), PORT, USERNAME, PASSWORD.
 */
public class DriveRedirectionApplet extends Applet {
  DrvRedirPanel drvRedirPanel;
  JButton jStopDrive1Button = new JButton();
  JButton jStopDrive2Button = new JButton();

  public void init() {
    RFBProfile profile = new RFBProfile();
    profile.remoteHost = getParameter("HOST");
    // Without HOST, the device is taken to be the host the applet was loaded from.
    if (profile.remoteHost == null)
      profile.remoteHost = getCodeBase().getHost();
    try {
      // A missing or non-numeric PORT makes parseInt throw, leaving primaryPort as the profile set
      // it.
      profile.primaryPort = Integer.parseInt(getParameter("PORT"));
    } catch (Exception ignore) {
    }
    profile.username = getParameter("USERNAME");
    profile.password = getParameter("PASSWORD");
    profile.driveRedirection = true;
    // Matches the two stop buttons, which use drive indexes 0 and 1.
    profile.driveRedirectionNoDrives = 2;

    setLayout(new BorderLayout());
    drvRedirPanel = new DrvRedirPanel(getCodeBase(), profile);
    add(drvRedirPanel, BorderLayout.CENTER);

    jStopDrive1Button.setText(T.__("Stop Drive 1"));
    jStopDrive1Button.addActionListener(new DriveRedirectionApplet_jStopDrive1Button_actionAdapter(this));
    jStopDrive2Button.setText(T.__("Stop Drive 2"));
    jStopDrive2Button.addActionListener(new DriveRedirectionApplet_jStopDrive2Button_actionAdapter(this));
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
    buttons.add(jStopDrive1Button);
    buttons.add(jStopDrive2Button);
    add(buttons, BorderLayout.SOUTH);

    drvRedirPanel.open();
    drvRedirPanel.emptyTitledBorder();
    validate();
  }

  /**
   * Ends every redirection.
   */
  public void destroy() {
    drvRedirPanel.close();
  }

  void jStopDrive1Button_actionPerformed(ActionEvent e) {
    stopDrive(0);
  }

  void jStopDrive2Button_actionPerformed(ActionEvent e) {
    stopDrive(1);
  }

  /**
   * Ends the redirection of one drive as its (hidden) Disconnect button does.
   */
  private void stopDrive(int driveNo) {
    // doClick(0) fires the click at once, with no pressed-look delay.
    if (drvRedirPanel.isDriveDisconnectButtonEnabled(driveNo))
      drvRedirPanel.settingsPanels[driveNo].disconnectButton.doClick(0);
  }
}
