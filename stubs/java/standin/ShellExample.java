/*
 * STAND-IN, not product code: does the IPMI shell's part for its "dr" plug-in (DrvRedirPlugIn):
 * config from the first three arguments (host, user, password), parameters from the rest, then
 * execute(). Like the shell it then stays until Enter, as a redirection ends with the shell.
 *
 *   java -cp target/classes standin.ShellExample 127.0.0.1 ADMIN ADMIN iso 1 FILE.iso
 */
package standin;

import java.io.IOException;

import com.velvera.ipmi.IPMIInterfaceConfig;

import nn.pp.drvredir.DrvRedirPlugIn;

public class ShellExample {

  public static void main(String[] args) throws Exception {
    run(args);
    System.out.println();
    System.out.println("(Enter quits the shell)");
    try {
      System.in.read();
    } catch (IOException e) {
    }
    System.exit(0);
  }

  public static void run(String[] args) throws Exception {
    DrvRedirPlugIn dr = new DrvRedirPlugIn();
    dr.config = new IPMIInterfaceConfig();
    dr.config.setIp(args[0]);
    dr.config.setUserName(args[1]);
    dr.config.setPassword(args[2]);
    dr.parameters = new String[args.length - 3];
    System.arraycopy(args, 3, dr.parameters, 0, dr.parameters.length);
    dr.execute();
  }
}
