/*
 * Replaces the inherited menu without calling super, so the monitor mode menu is left out; the
 * button pane and state-message offset are inherited.
 */
package nn.pp.rc;

public class ServerConsolePanel_xp_dlink extends ServerConsolePanel_xp
{
  protected void populateMenu()
  {
    addExclusiveAccessMenu();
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
}
