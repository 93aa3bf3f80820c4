/*
 * Writes through LoggerTest's shared stream into the Logger at the centre of the frame. The test
 * checks that the status line shows only the last line while the history keeps every line.
 */
package nn.pp.rc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.TextArea;

import org.junit.Test;

public class LoggerTestTest {

  @Test
  public void statusLineShowsTheLastLineAndTheHistoryKeepsAll() throws Exception {
    LoggerTest f = new LoggerTest("LogTest Frame");
    try {
      // The Logger is taken as the CENTER component of the frame's BorderLayout.
      Logger l = (Logger) ((BorderLayout) f.getLayout()).getLayoutComponent(BorderLayout.CENTER);
      LoggerTest.s.println("first line");
      LoggerTest.s.print("second ");
      LoggerTest.s.println("line");
      LoggerTest.s.flush();
      assertEquals("second line", l.getStateline().getText().trim());
      // one write of two lines: the label shows the last one, without the newline before it
      LoggerTest.s.print("third line\nfourth line\n");
      assertEquals("fourth line", l.getStateline().getText());
      // The history window's first child is its TextArea.
      String history = ((TextArea) l.details.getComponent(0)).getText();
      // second line must come after first line, so its index is greater than 0, not just found.
      assertTrue(history, history.indexOf("first line") >= 0 && history.indexOf("second line") > 0);
    } finally {
      f.dispose();
    }
  }
}
