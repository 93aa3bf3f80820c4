/*
 * Hosts a remote console panel in the centre of a window and can dock extra panels around it. A
 * drive-redirection panel or a forensic panel can be docked at the south edge, and a
 * caller-supplied thumbnail panel at the east edge; the window is re-packed after each change. The
 * drive-redirection and forensic panels are built by reflection from classes loaded through the
 * given class loader. If loading fails, the console still runs: the drive-redirection button is
 * hidden, and the forensic calls do nothing. Closing the window runs close(), which tears down the
 * panels and the timer queue, and can then ask the applet context to show the URL set through
 * setOnCloseURL.
 */
package nn.pp.rc;

import java.applet.AppletContext;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.WindowEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

public class ServerConsoleFrame extends Frame
                                implements DriveRedirectionContainer
{
  
  private URL onCloseURL = null;
  private String onCloseURLTarget = null;
  private AppletContext appletContext = null;
  private URL codeBase;
  private ClassLoader classLoader;
  private RFBProfile profile;
  public String title;
  private ServerConsolePanelBase panel;
  private CloseablePanel drvRedirPanel;
  private ForensicPanel forensicPanel;
  
  public ServerConsoleFrame( URL codeBase,
                             AppletContext applet_context,
                             ClassLoader classLoader,
                             RFBProfile profile,
                             String title,
                             String cluster_port_id,
                             ServerConsolePanelBase panel )
  {
    // The title reads as title, then the translated "Remote Console", then " (Port <id>)" when
    // cluster_port_id is not empty. For example, "srv" and "3" give "srv Remote Console (Port 3)"
    // with an untranslated catalog. cluster_port_id must not be null, because equals is called on
    // it.
    super( title + " " + T.__("Remote Console") +
                (cluster_port_id.equals("")?
                   "":
                   (" (" + T.__("Port") + " " + cluster_port_id + ")")) );
    this.title = title;
    this.panel = panel;
    this.codeBase = codeBase;
    this.classLoader = classLoader;
    this.profile = profile;
    this.appletContext = applet_context;
    
    // The window event mask makes processWindowEvent receive closing events even when no listener
    // is registered.
    this.enableEvents( AWTEvent.COMPONENT_EVENT_MASK | AWTEvent.CONTAINER_EVENT_MASK |
                       AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK |
                       AWTEvent.WINDOW_EVENT_MASK | AWTEvent.ACTION_EVENT_MASK );

    // Frame uses BorderLayout by default, so the console takes the centre region and the optional
    // panels use the edges.
    this.add( panel, BorderLayout.CENTER );

    // When the profile does not ask for drive redirection, drvRedirPanel stays null and
    // showDriveRedirection returns at once.
    if (profile.driveRedirection) {
      // try to dynamically load the drive redirection classes
      drvRedirPanel = loadDrvRedirPanel( classLoader, codeBase, profile );
      if (drvRedirPanel != null)
        panel.setDrvRedirPanel( drvRedirPanel );
      else {
        System.out.println( "Could not load Drive Redirection classes." );
        panel.hideDrvRedirButton();
      }
    }
      
  }
  
  /**
   * Showing the panel docks it at the south edge and opens it with this frame as its container.
   * Hiding it only removes it and does not close it, so it can be shown again later.
   */
  public void showDriveRedirection( boolean show ) {
    if (drvRedirPanel == null) return;
    if (show) {
      add(drvRedirPanel, BorderLayout.SOUTH);
      drvRedirPanel.open(this);
    }
    else {
      remove(drvRedirPanel);
    }
    pack();
  }
  
  /**
   * The panel parameter hides the field of the same name, so only the caller's thumbnail panel is
   * added or removed here.
   */
  public void showThumbnailPane( boolean show, Panel panel ) {
    if (show) {
      add(panel, BorderLayout.EAST);
    }
    else {
      remove(panel);
    }
    pack();
  }
  
  /**
   * This does nothing until addForensicPanel has loaded the forensic panel.
   */
  void showForensic( boolean show ) {
    if (forensicPanel == null) return;
    if (show) {
      add(forensicPanel, BorderLayout.SOUTH);
      forensicPanel.show();
    }
    else {
      remove(forensicPanel);
      forensicPanel.hide();
    }
    pack();
  }
  
  // Closes the console window and releases its resources
  public void close() {
    // The frame is made visible, and its state is set back to NORMAL before dispose. setState is
    // looked up by reflection, so a JVM without that method only logs the failure.
    setVisible(true);
    // restore the frame state via reflection before disposing
    Class fclass = Frame.class;
    Class[] params = new Class[1];
    Object[] arglist = new Object[1];
    params[0] = int.class;
    arglist[0] = new Integer(Frame.NORMAL);
    try {
      Method me = fclass.getMethod("setState", params);
      me.invoke(this, arglist);
    }
    catch (Exception ee) {
      System.out.println("setState failed: " + ee.getMessage());
    }
    // The teardown order is: dispose the window, close the console panel, close the
    // drive-redirection panel if it was loaded, hide the forensic panel if it was loaded, and
    // clear the shared timer queue.
    dispose();
    panel.close();
    if (drvRedirPanel!=null)
      drvRedirPanel.close();
    if (forensicPanel!=null)
      forensicPanel.hide();
    TimerQueue.cleanUp();
  }

  // Overridden so the console is closed when the window is closed
  protected void processWindowEvent(WindowEvent e) {
    // super.processWindowEvent is never called, so registered WindowListeners receive no window
    // events. Iconify and deiconify events are ignored here.
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      close();
      if( onCloseURL != null && appletContext != null ) {
        if( onCloseURLTarget != null )
          appletContext.showDocument( onCloseURL, onCloseURLTarget );
        else
          appletContext.showDocument( onCloseURL );
      }
    } else if( e.getID() == WindowEvent.WINDOW_ICONIFIED ||
               e.getID() == WindowEvent.WINDOW_DEICONIFIED ) {
    }
  }

  /**
   * The url is resolved relative to codeBase. With no codeBase nothing is stored. A malformed url
   * is logged, and any earlier on-close URL stays in place.
   */
  public void setOnCloseURL( String url, String target ) {
    if( codeBase != null ) {
      try {
        this.onCloseURL = new URL( codeBase, url );
        this.onCloseURLTarget = target;
      } catch( MalformedURLException e ) {
          panel.logger.println(T.__("Console: OnCloseURL:") + " " + e);
      }
    }
  }
  
  private CloseablePanel loadDrvRedirPanel( ClassLoader classLoader,
                                            URL codeBase,
                                            RFBProfile profile )
  {
    // The loader is used only when the JVM reports itself as Java 1.4 capable. Otherwise null is
    // returned, and the constructor treats that the same as a failed load.
    if (JVMVersionInfo.getJVMVersionInfo().isJava14()) {
      J14DrvRedirStaticLoader l = new J14DrvRedirStaticLoader();
      return l.loadDrvRedirPanel( classLoader, codeBase, profile );
    }
    return null;
  }
  
  /**
   * The panel is loaded once and reused, but init runs on every call with the new flags. If
   * loading fails, null is returned and the next call tries to load again.
   */
  ForensicPanel addForensicPanel( boolean showEvents, boolean localOnly, boolean noKbd, boolean showReplay ) {
    if (forensicPanel == null) {
      J14ForensicStaticLoader l = new J14ForensicStaticLoader();
      forensicPanel = l.loadSasPanel( classLoader, codeBase );
    }
    if (forensicPanel != null) {
      forensicPanel.init( showEvents, localOnly, noKbd, showReplay );
    }
    return forensicPanel;
  }
  
  /**
   * This is an inner class because it reads the console panel field for the current mapping.
   * getConstructor needs an exact match, so the loaded class must declare a constructor taking
   * exactly the runtime classes of codeBase, defkbd and the current mapping. Any exception,
   * including a failed cast, is logged and null is returned.
   */
  class J14ForensicStaticLoader {
    public ForensicPanel loadSasPanel( ClassLoader classLoader, URL codeBase ) {
      ForensicPanel p = null;
      try {
        Class cl = Class.forName( "nn.pp.sara.SasForensicPanel", false, classLoader );
        Class cstrtypes[] = {URL.class,
                             ServerConsolePanelBase.defkbd.getClass(),
                             panel.getCurMapping().getClass()};
        Constructor sasConstructor = cl.getConstructor( cstrtypes );
        Object arglist[] = {codeBase, ServerConsolePanelBase.defkbd, panel.getCurMapping()};
        p = (ForensicPanel)sasConstructor.newInstance( arglist );
      }
      catch (Exception e) {
        System.out.println( "loadSasPanel: " + e );
        e.printStackTrace();
      }
      return p;
    }
  }
  
  /**
   * The loaded class must have a public constructor taking a URL and the exact runtime class of
   * the profile. Any failure is printed and null is returned.
   */
  class J14DrvRedirStaticLoader {
    public CloseablePanel loadDrvRedirPanel( ClassLoader classLoader, URL codeBase, RFBProfile prof ) {
      CloseablePanel p = null;
      try {
        Class cl = Class.forName( "nn.pp.drvredir.DrvRedirPanel", false, classLoader );
        Class cstrtypes[] = {URL.class,
                             prof.getClass()};
        Constructor drvRedirConstructor = cl.getConstructor( cstrtypes );
        Object arglist[] = {codeBase, prof};
        p = (CloseablePanel)drvRedirConstructor.newInstance( arglist );
      }
      catch (Exception e) {
        System.out.println( "loadDrvRedirPanel: " + e );
        e.printStackTrace();
      }
      return p;
    }
  }
}
