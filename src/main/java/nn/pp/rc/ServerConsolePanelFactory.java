/*
 * Each call returns a new ServerConsolePanel_lara as the console panel.
 */
package nn.pp.rc;

public class ServerConsolePanelFactory
{
  static ServerConsolePanelBase createPanel()
  {
    return new ServerConsolePanel_lara();
  }

}
