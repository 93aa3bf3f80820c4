/*
 * Reuses the rc1 panel and adds the exclusive access menu after the inherited menus.
 */
package nn.pp.rc;

public class ServerConsolePanel_rc1_raritan extends ServerConsolePanel_rc1
{
  protected void populateMenu()
  {
    super.populateMenu();
    addExclusiveAccessMenu();
  }
}
