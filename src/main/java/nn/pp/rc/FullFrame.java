package nn.pp.rc;

import java.awt.Color;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

import javax.swing.JFrame;

public class FullFrame extends JFrame {
  /**
   * The frame will go into full-screen mode if it is possible and will
   * be undecorated.
   */
  public static final int EXCLUSIVE = 0;

  /**
   * The frame will be undecorated and full screen size but will not go
   * in exclusive mode.
   */
  public static final int FULL = 1;

  /**
   * The frame will be decorated and normal screen size.
   */
  public static final int DECORATED = 2;

  private GraphicsDevice device = null;
  private int mode = EXCLUSIVE;

  public FullFrame() {
    this("");
  }

  public FullFrame(String title) {
    this(title, EXCLUSIVE);
  }

  public FullFrame(String title, int mode) {
    this(title, mode, Color.black);
  }

  public FullFrame(String title, int mode, Color backColor) {
    super(title);
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    GraphicsEnvironment env =
      GraphicsEnvironment.getLocalGraphicsEnvironment();
    device = env.getDefaultScreenDevice();
    getContentPane().setBackground(backColor);
    setBackground(backColor);
    setMode(mode);
  }

  public void setMode(int mode) {
    boolean isDisp = isDisplayable();
    // Undecorated state can only change while the frame is not displayable, so it is disposed
    // first and shown again afterwards.
    if (isDisp)
      dispose();
    this.mode = mode;
    switch (mode) {
    case EXCLUSIVE:
      // Without full-screen support the case falls through to FULL, and mode is recorded as FULL.
      if (device.isFullScreenSupported()) {
        setUndecorated(true);
        setResizable(false);
        device.setFullScreenWindow(this); break;
      }
    case FULL:
      setUndecorated(true);
      setResizable(false);
      setLocation(0, 0);
      setSize(Toolkit.getDefaultToolkit().getScreenSize());
      this.mode = FULL;
      break;
    case DECORATED:
      // Leaves exclusive mode first, if it was active.
      device.setFullScreenWindow(null);
      setUndecorated(false);
      setResizable(true);
        break;
    }
    if (isDisp)
      show();
  }

  public int getMode() {
    return mode;
  }

}
