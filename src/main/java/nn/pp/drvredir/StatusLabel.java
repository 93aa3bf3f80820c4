/*
 * Swing label showing the redirection state: not connected, the drive in use or the image in use,
 * through T.__.
 */
package nn.pp.drvredir;

import javax.swing.JLabel;

import nn.pp.rc.T;

class StatusLabel extends JLabel {
    StatusLabel() {
        setDisconnected();
    }

    void setDisconnected() {
        setText(T.__("Not connected"));
    }

    void setDrive(String drive) {
        setText(T.__("Using Drive ") + drive);
    }

    void setIso(String iso) {
        setText(T.__("Using ") + iso);
    }
}
