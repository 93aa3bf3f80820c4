/*
 * Builds a console panel without monitor mode, exclusive access, interpolation or chat menus. It
 * keeps the video, keyboard and hotkey menus with the encoding menu on. It adds the four standard
 * buttons, and the state message is raised by 10 pixels.
 */
package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

public class ServerConsolePanel_rc1 extends ServerConsolePanelBase
{
  protected void populateMenu()
  {
    addScalingMenu();
    addMouseHandlingMenu();
    addLocalCursorMenu();
    addVideoSettings();
    addVideoRefresh();
    addSoftKbdMenu();
    addHardKbdMenu();
    addHotkeyMenu();
    showEncodingMenu = true;
  }

  protected void populateStdBtnPane()
  {
    addDrvRedirButton( FlowLayout.LEFT, BorderLayout.EAST );
    addAAButton( FlowLayout.CENTER, BorderLayout.WEST );
    addMouseSyncButton( FlowLayout.CENTER, BorderLayout.CENTER );
    addMouseModeButton( FlowLayout.CENTER, BorderLayout.EAST );
  }

  /**
   * For example, a yOfs of 60 becomes 50.
   */
  public int adjustStateMsgPos( int yOfs )
  {
    return( yOfs - 10 );
  }
}
