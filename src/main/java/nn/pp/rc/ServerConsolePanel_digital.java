/*
 * Builds a console panel with the full menu set, including video settings, chat and hotkeys. Drive
 * redirection, mouse sync and mouse mode buttons go in the standard button pane. The AA button is
 * added later, and only when vs_type_full is false.
 */
package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

public class ServerConsolePanel_digital extends ServerConsolePanelBase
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
    addSoftKbdMenu();
    addHardKbdMenu();
    addHotkeyMenu();
  }

  protected void populateStdBtnPane()
  {
    addDrvRedirButton( FlowLayout.LEFT, BorderLayout.EAST );
    addMouseSyncButton( FlowLayout.CENTER, BorderLayout.CENTER );
    addMouseModeButton( FlowLayout.CENTER, BorderLayout.EAST );
  }
  
  protected void adjustGUIArbitrarily()
  {
    // This runs separately from populateStdBtnPane, so the AA button is placed only after
    // vs_type_full is known.
    if( ! vs_type_full )
      addAAButton( FlowLayout.CENTER, BorderLayout.WEST );
  }
  
}
