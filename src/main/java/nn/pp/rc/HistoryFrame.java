package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * The window that keeps the whole log. Closing only hides it, so appending goes on.
 */
public class HistoryFrame extends Frame {
  private TextArea text;

  public HistoryFrame(String title) {
    super(title);
    text = new TextArea(20, 80);
    text.setEditable(false);
    add(text, BorderLayout.CENTER);
    addWindowListener(new WindowAdapter() {
        // Closing the window runs close(), which hides and disposes the frame.
        public void windowClosing(WindowEvent e) { close(); }
      });
    pack();
  }

  public void append(String s) {
    text.append(s);
  }

  public void close() {
    setVisible(false);
    dispose();
  }
}
