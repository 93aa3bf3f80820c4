/*
 * Builds a console panel with a minimal menu: scaling, interpolation and soft keyboard entries
 * only. The encoding and hotkey menus are switched off. The standard button pane is empty, and the
 * LoadROButton, LoadWLButton and LoadSMButton hooks do nothing.
 */
package nn.pp.rc;

public class ServerConsolePanel_ccf extends ServerConsolePanelBase
{
  protected void populateMenu()
  {
    addScalingMenu();
    addInterpolationMenu();
    showEncodingMenu = false;
    showHotkeys = false;
      
    showSoftKbdMenu = false;
    addSoftKbdMenu();
  }

  protected void populateStdBtnPane()
  {
  }

  public int adjustStateMsgPos( int yOfs )
  {
    // The state message is raised by 10 pixels; for example, a yOfs of 100 gives 90.
    return( yOfs - 10 );
  }

  protected void LoadROButton( boolean roInEffect )
  {
  }

  protected void LoadWLButton()
  {
  }

  protected void LoadSMButton()
  {
  }
}
