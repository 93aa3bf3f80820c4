/*
 * Forwards every action event it receives to the applet's jStopDrive1Button_actionPerformed, so
 * the applet handles the first stop button in one place.
 */
package nn.pp.drvredir;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * ActionListener for Drive Redirection.
 */


class DriveRedirectionApplet_jStopDrive1Button_actionAdapter implements ActionListener {
  /**
   * Set once by the constructor and used without a null check.
   */
  private DriveRedirectionApplet adaptee;
 /**
  * Constructor for adapter.
  */
  DriveRedirectionApplet_jStopDrive1Button_actionAdapter(DriveRedirectionApplet adaptee) {
    this.adaptee = adaptee;
  }

 /**
  * Callback for action.
  */  

  public void actionPerformed(ActionEvent e) {
    adaptee.jStopDrive1Button_actionPerformed(e);
  }
}
