/*
 * STAND-IN, not product code: does the browser's part for nn.pp.drvredir.DriveRedirectionApplet.
 * An AppletStub gives the applet its parameters (HOST, PORT, USERNAME, PASSWORD; names looked up
 * regardless of case, as a browser does) and the working folder as its code base; the applet runs
 * in a frame; closing the frame destroys the applet, which ends its redirections.
 *
 *   java -cp target/classes standin.AppletExample HOST USERNAME PASSWORD [PORT]
 */
package standin;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import nn.pp.drvredir.DriveRedirectionApplet;

public class AppletExample {
  public static void main(String[] args) throws Exception {
    if (args.length < 3) {
      System.out.println("usage: standin.AppletExample HOST USERNAME PASSWORD [PORT]");
      return;
    }
    final Map<String, String> params = new HashMap<String, String>();
    params.put("HOST", args[0]);
    params.put("USERNAME", args[1]);
    params.put("PASSWORD", args[2]);
    if (args.length > 3) params.put("PORT", args[3]);

    final DriveRedirectionApplet applet = new DriveRedirectionApplet();
    final Frame frame = new Frame("Drive Redirection");
    applet.setStub(new AppletStub() {
        // Always active; a browser reports inactive before start and after stop.
        public boolean isActive() { return true; }
        public URL getDocumentBase() { return getCodeBase(); }
        public URL getCodeBase() {
          try {
            return new File(".").getCanonicalFile().toURI().toURL();
          } catch (Exception e) {
            return null;
          }
        }
        public String getParameter(String name) { return params.get(name.toUpperCase()); }
        // Null here; a browser supplies a context.
        public AppletContext getAppletContext() { return null; }
        public void appletResize(int width, int height) { frame.setSize(width, height); }
      });
    frame.add(applet, BorderLayout.CENTER);
    frame.addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          applet.stop();
          applet.destroy();
          frame.dispose();
          System.exit(0);
        }
      });
    applet.init();
    applet.start();
    frame.setSize(720, 360);
    frame.setVisible(true);
  }
}
