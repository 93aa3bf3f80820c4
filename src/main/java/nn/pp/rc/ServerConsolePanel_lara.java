/*
 * Builds the panel that the factory returns: every menu including video refresh, the encoding menu
 * on, and drive redirection, AA, mouse sync and mouse mode buttons.
 */
package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

public class ServerConsolePanel_lara extends ServerConsolePanelBase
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
  
}
