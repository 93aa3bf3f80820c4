/*
 * Builds a console panel with the full menu set except video settings and refresh, and the
 * encoding menu is on. The drive-redirection button is centred rather than left-aligned. The
 * button pane is capped at 320.
 */
package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

public class ServerConsolePanel_eric extends ServerConsolePanelBase
{
  protected void populateMenu()
  {
    addMonitorModeMenu();
    addExclusiveAccessMenu();
    addInterpolationMenu();
    addScalingMenu();
    addMouseHandlingMenu();
    addLocalCursorMenu();
    addChatMenu();
    addSoftKbdMenu();
    addHardKbdMenu();
    addHotkeyMenu();
    showEncodingMenu = true;
  }

  protected void populateStdBtnPane()
  {
    addDrvRedirButton( FlowLayout.CENTER, BorderLayout.WEST );
    addMouseSyncButton( FlowLayout.CENTER, BorderLayout.CENTER );
    addMouseModeButton( FlowLayout.CENTER, BorderLayout.EAST );
  }

  protected int getMaxButtonPaneSize()
  {
    return 320;
  }

}
