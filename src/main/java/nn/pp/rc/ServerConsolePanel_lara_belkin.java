/*
 * Builds a console panel whose controls sit in a single gray bar at the top and whose status bar
 * sits at the bottom. The menu has no local cursor or hotkey entries. The bar holds the main menu,
 * the hotkey and KVM key menus only when they are not empty, the AA button, and the mouse buttons
 * only when bneedmouse is set. Every other menu or control region returns null. The logger is
 * redirected, the state message is turned off, layout adjustment does nothing, and the hotkey hint
 * asks the user to define a mouse hotkey.
 */
package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Panel;

public class ServerConsolePanel_lara_belkin extends ServerConsolePanelBase
{
  protected void populateMenu()
  {
    addMonitorModeMenu();
    addExclusiveAccessMenu();
    addInterpolationMenu();
    addScalingMenu();
    addMouseHandlingMenu();
    addChatMenu();
    addVideoSettings();
    addVideoRefresh();
    addSoftKbdMenu();
    addHardKbdMenu();
    showEncodingMenu = true;
  }

  protected void populateStdBtnPane()
  {
    addDrvRedirButton( FlowLayout.LEFT, BorderLayout.EAST );
    addAAButton( FlowLayout.CENTER, BorderLayout.WEST );
    addMouseSyncButton( FlowLayout.CENTER, BorderLayout.CENTER );
    addMouseModeButton( FlowLayout.CENTER, BorderLayout.EAST );
  }
  
  protected Component getCtrlPanelWest()
  {
    Panel menupane = new Panel( new FlowLayout() );
    menupane.add( this.menu );
    // hotkey_menu and kvmkey_menu are cast to HotkeyMenu, so both must be HotkeyMenu instances by
    // the time this runs.
    if( ! ( (HotkeyMenu) hotkey_menu ).isEmpty() )
      menupane.add( new MenuLabel( hotkey_menu ) );
    if( ! ( (HotkeyMenu) kvmkey_menu ).isEmpty() )
      menupane.add( new MenuLabel( kvmkey_menu ) );
    menupane.add( btnAA );
    // The mouse mode and mouse sync buttons are added only when the session needs the mouse.
    if( bneedmouse )
    {
      menupane.add( btnMouseMode );
      menupane.add( btnMouseSync );
    }
    return menupane;
  }

  /**
   * Returning null here and in the other region getters leaves those regions empty, so the whole
   * bar comes from getCtrlPanelWest.
   */
  protected Component getCtrlPanelCenter()
  {
    return null;
  }

  protected Component getCtrlPanelSouth()
  {
    return null;
  }

  protected Component getMenuPanelWest()
  {
    return null;
  }

  protected Component getMenuPanelCenter()
  {
    return null;
  }
  
  protected void placeCtrlPane()
  {
    add( ctrlpane, BorderLayout.NORTH );
  }

  protected void placeStatusBar()
  {
    add( this.statusbar, BorderLayout.SOUTH );
  }

  protected Component getMenuPanelEast()
  {
    return null;
  }

  protected void adjustGUIArbitrarily()
  {
    ctrlpane.setBackground( Color.gray );
  }

  protected boolean redirectLogger()
  {
    return true;
  }

  public void adjustLayout()
  {
  }

  /**
   * Returning false turns off the on-screen state message for this panel.
   */
  public boolean displayStateMsg()
  {
    return false;
  }

  protected String get_hotkey_settings_string()
  {
    return new String( T.__("Please define a mouse hotkey in Remote Access Settings.") );
  }
}
