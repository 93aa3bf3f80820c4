/*
 * Shows a multi-line message with an OK button and, for any type but 0, a Cancel button, and
 * records which one closed it. The constructor lays out one label per line above the buttons;
 * actionPerformed sets yes and hides the dialog. When modal is true, show returns only once the
 * dialog is hidden, so the caller reads yes after that.
 */
package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A message with OK (type 0) or OK and Cancel (any other type). The answer is in yes once the
 * dialog is closed.
 */
public class ConfirmDialog extends Dialog implements ActionListener {
  /**
   * Only actionPerformed sets this, so closing the window by its close box leaves it false, the
   * same answer as Cancel.
   */
  public boolean yes = false;
  private Button okButton;

  public ConfirmDialog(String msg, String title, int type, boolean modal) {
    super(new Frame(), title, modal);
    Panel text = new Panel(new java.awt.GridLayout(0, 1));
    // The limit -1 keeps trailing empty strings, so "a\n" gives two labels, the second empty, and
    // blank lines keep their space.
    String[] lines = msg.split("\n", -1);
    for (int i = 0; i < lines.length; i++) text.add(new Label(lines[i]));
    add(text, BorderLayout.CENTER);
    Panel buttons = new Panel(new FlowLayout(FlowLayout.CENTER));
    okButton = new Button(T.__("OK"));
    okButton.addActionListener(this);
    buttons.add(okButton);
    if (type != 0) {
      Button cancel = new Button(T.__("Cancel"));
      cancel.addActionListener(this);
      buttons.add(cancel);
    }
    add(buttons, BorderLayout.SOUTH);
    addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) { setVisible(false); }
      });
    pack();
  }

  public void actionPerformed(ActionEvent e) {
    // Cancel, the only other button, gives false.
    yes = e.getSource() == okButton;
    setVisible(false);
  }
}
