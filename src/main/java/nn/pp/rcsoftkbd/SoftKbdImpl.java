/*
 * Draws an on-screen keyboard on an AWT canvas from a layout's key definitions and a
 * locale-specific mapping, and passes mouse presses and hardware key events to a shared key event
 * handler. init wires up the handler and then calls setLayout, which works out the grid size,
 * builds one Key per definition and queues a full repaint; changeModifier swaps key labels and the
 * key image when modifiers change. Painting is incremental: keys queued in keystopaint are drawn
 * into an offscreen image during update, and the whole image is then copied to the screen, with
 * the sync lock and the changed flag coordinating the two. Keys belong to pages, and only the
 * actual page is drawn and hit-tested; key numbers -2 and -3 are handled here and never sent to
 * the handler.
 */
package nn.pp.rcsoftkbd;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.ImageObserver;
import java.util.Locale;
import java.util.Vector;

import nn.pp.rckbd.KbdFactory;
import nn.pp.rckbd.KbdLayout;
import nn.pp.rckbd.KeyDef;
import nn.pp.rckbd.KeyEventHandler;
import nn.pp.rckbd.KeyTranslator;
import nn.pp.rckbd.SoftKbd;

/**
 * The graphical implementation of an on screen keyboard
 */

public class SoftKbdImpl extends Canvas implements SoftKbd, ImageObserver, MouseListener, MouseMotionListener {
  public static final boolean debug = false;
  
  /**
   * Grid cell size in pixels; every layout position and size is multiplied by these, so a key with
   * pos_x 3 and size_x 2 starts at pixel 51 and is 34 pixels wide.
   */
  public static final int MINIMUMTASTENBREITE = 17;
  public static final int MINIMUMTASTENHOEHE = 17;
  
  // Variablen fuer die Grafik
  private Graphics backgraf;
  /**
   * Strip image holding the pictures for the current modifier; a MapDef's imgidx selects a
   * horizontal slice of it.
   */
  private Image keyimage = null;
  /**
   * Lock shared by update, repaintAll and changeModifier around the paint queue and the offscreen
   * buffer.
   */
  private Object sync = new Object();
  private Image backgrd;
  private int gitterbreite;		// weite der Taste
  private int gitterhoehe;		// hoehe der Taste
  /**
   * Key last under the pointer; setLayout sets it to the first key, and the mouse handlers use it
   * without a null check.
   */
  private Key lastkey;			// Innhalt der letzten gedrueckt
  // Referenz  gedrueckten Taste
  private Key newkey;			//Referenz neue Taste
  /**
   * One Key per KeyDef, in the same index order as kbd_layout.
   */
  private Key[] tastenfeld;
  /**
   * Highest page number in the layout; actualpage cycles from 0 to this value.
   */
  private byte maxpage = 0;
  private byte actualpage = 0;
  private Dimension mysize;
  
  // State variables
  private KeyEventHandler evthandler;
  private KbdMapping actualmapping;
  /**
   * Starts true so the first update builds the buffer; while false, update only copies the
   * existing buffer to the screen.
   */
  private boolean changed = true;	// Soll neu gezeichnet werden
  private boolean layoutHasChanged = false;
  
  // painting helpers
  private Vector keystopaint;
  private Color darklinecolor = new Color(130, 130, 130);   
  private Font normalfont = new Font("SansSerif", Font.PLAIN, 12);
  
  private KeyDef[] kbd_layout;
  
  private KbdFactory kbd_factory;
  private KeyTranslator keytrans;
  
  /**
   * Created lazily by getAsWindow; resetFrame only retitles it once it exists.
   */
  private Dialog kbdframe = null;
  private Panel kbdpanel = null;
  private String boardname;
  private boolean interactive;
  
  /**
   * Standard Constructor
   */
  public SoftKbdImpl() {
    kbd_factory = KbdFactory.getInstance();
    keystopaint = new Vector();
    mysize = new Dimension(0, 0);
  }
  
  /**
   * Must run before the other public methods, because they dereference evthandler, actualmapping
   * and tastenfeld; a non-interactive keyboard gets no mouse or key listeners.
   */
  public void init(KeyEventHandler keh, Locale mapping, String boardname, boolean interactive) {
    if (interactive) {
      addMouseListener(this);
      addMouseMotionListener(this);
      enableEvents(AWTEvent.KEY_EVENT_MASK);
    }
    this.interactive = interactive;
    
    evthandler = keh;
    this.boardname = boardname;
    String layout = evthandler.getActualLayout().getName();
    // Assigned before setLayout because setLayout takes the locale from the current mapping.
    actualmapping = (KbdMapping)kbd_factory.getKbdMapping(layout, mapping);
    evthandler.addSoftKbdSupport(this);
    setLayout(evthandler.getActualLayout());
  }

  public void setLayout(KbdLayout layout) {
    // Keeps the current locale but reloads the mapping and translator for the new layout name.
    actualmapping = (KbdMapping)kbd_factory.getKbdMapping(layout.getName(), actualmapping.getLocale());
    keytrans = kbd_factory.getKeyTranslator(layout.getName(), actualmapping.getLocale());
    layoutHasChanged = true;
    
    kbd_layout      = layout.getKeyDefs();
    
    // Right and bottom edges in grid units; for example a key at pos_x 10 with size_x 2 makes maxx
    // 12, so the canvas is 12 * 17 = 204 pixels wide.
    int maxx = 0;
    int maxy = 0;
    maxpage = 0;
    for (int i = 0; i < kbd_layout.length; i++)
    {
      if(kbd_layout[i].pos_x + kbd_layout[i].size_x > maxx) maxx = kbd_layout[i].pos_x + kbd_layout[i].size_x;
      if(kbd_layout[i].pos_y + kbd_layout[i].size_y > maxy) maxy = kbd_layout[i].pos_y + kbd_layout[i].size_y;
      if(kbd_layout[i].page > maxpage) maxpage = kbd_layout[i].page;
    }
      
    // Folgendes jeweils mit 17, um ein x-mal so grosses Keyboard zu erzeugen.
    // Das vergroessert alle Tasten und besonders das Image.
    // Bei Tasten mit direktem Char-Mapping muss man noch die Schriftgroesse erhoehen.
    // Fuer ein 2fach so grosses keyboard einfach 34 statt 17 nehmen.  Das koennen also auch gebrochen-rationale Fklktoren sein.
   
    gitterbreite    = MINIMUMTASTENBREITE;
    gitterhoehe     = MINIMUMTASTENHOEHE;

    // mysize is what getPreferredSize and getMinimumSize report, so packing the dialog fits it to
    // the grid.
    setSize(gitterbreite * maxx, gitterhoehe * maxy);
    mysize = new Dimension(gitterbreite * maxx, gitterhoehe * maxy);
    
    tastenfeld = new Key[kbd_layout.length];
    
    KbdMapping kbdmap = actualmapping;
    
    //Tastenfeld initialisieren
    for (int j = 0; j < kbd_layout.length; j++) {
      // Every key starts with the unmodified mapping; a null MapDef is drawn as a blank key.
      tastenfeld[j] = new Key(
        this,
        kbd_layout[j],
        kbdmap.getMapDef(new Short(kbd_layout[j].keynr), KeyDef.SHORTNOP),
        new Dimension(kbd_layout[j].size_x * gitterbreite, kbd_layout[j].size_y * gitterhoehe),
        new Point(kbd_layout[j].pos_x * gitterbreite, kbd_layout[j].pos_y * gitterhoehe)
      );
    }
    
    // A layout with no keys fails here.
    lastkey = tastenfeld[0];
    keyimage = actualmapping.getKeyImg(KeyDef.SHORTNOP);
    repaintAll();
    // Repacks because the canvas size may have changed with the layout.
    resetFrame(true);
  }
  
  public void setLayout(String layout) {
    KbdLayout newkl = kbd_factory.getKbdLayout(layout);
    // Does nothing when the named layout is already the handler's; otherwise resets to page 0 and
    // hands the layout to the handler's init.
    if (evthandler.getActualLayout() != newkl) {
      actualpage = 0;
      evthandler.init(newkl);
    }
  }
  
  public void setMapping(Locale mapping) {
    String layout = evthandler.getActualLayout().getName();
    KbdMapping newkm = (KbdMapping)kbd_factory.getKbdMapping(layout, mapping);
    // On a real change, modifiers are reset and the keys are relabelled with the unmodified table.
    if (actualmapping != newkm) {
      actualmapping = newkm;
      evthandler.resetAllModifiers();
      changeModifier(KeyDef.SHORTNOP);
      changed = true;
      repaint();
    }
    // The title is updated even when the mapping is unchanged, but the dialog is not repacked.
    resetFrame(false);
  }
  
  public String getKeyString(Short skeynr, Short modifiers) {
    // Falls back to the unmodified table when there is none for this modifier combination; returns
    // null when the key has no entry.
    if (!actualmapping.hasMapping(modifiers)) modifiers = KeyDef.SHORTNOP;
    MapDef map = actualmapping.getMapDef(skeynr, modifiers);
    if (map != null) return map.keychar;
    return null;
  }
  
  public java.awt.Dimension getPreferredSize() {
    return mysize;
  }

  public Dimension getMinimumSize() {
    return mysize;
  }
  
  // Start soft keyboard 
  public Window getAsWindow(Component c) {
    // The dialog is built once, owned by the Frame above c, or by none if there is no such frame;
    // later calls return it whatever c is.
    if (null == kbdframe) {
      kbdframe = new Dialog(getFrameOf(c));
      kbdframe.setLayout(new BorderLayout());
      kbdframe.add(this);
      kbdframe.pack();
      kbdframe.setResizable(false);
      kbdframe.addWindowListener(new WindowAdapter(){
        public void windowClosing(WindowEvent e){
          // Closing only hides the dialog, so the keyboard and its state are kept for the next
          // time it is shown.
          kbdframe.hide();
        }
      });
      resetFrame(true);
    }
    return kbdframe;
  }
  
  public Panel getAsPanel() {
    if (kbdpanel == null) {
      kbdpanel = new Panel(new BorderLayout());
      kbdpanel.add(this);
    }
    return kbdpanel;
  }

  // helper
  private Frame getFrameOf(Component c) {
    //finds and returns the chain's frame
    while (!(c instanceof Frame)){
      // Walks up the parent chain and returns null if it ends before a Frame is found.
      if (null == (c = c.getParent())) {
        return null;
      }
    }
    return (Frame)c;
  }
    
  /**********************************************************
   * Graphics
   */
    
  public void update(Graphics g) {
    // Overriding update keeps AWT from clearing the canvas first; only queued keys are redrawn
    // into the buffer, then the buffer is copied in one drawImage.
    synchronized (sync) {
      if (changed) {
        
        // A new buffer is made after a layout change because the canvas size may differ, and it is
        // cleared to the background before keys are drawn.
        if ((backgrd == null) || (layoutHasChanged)) {
          backgrd = createImage(getSize().width, getSize().height);
          backgraf = backgrd.getGraphics();
          backgraf.setColor(getBackground());
          backgraf.fillRect(0, 0, getSize().width, getSize().height);
          layoutHasChanged = false;
        }
        paintkeys(backgraf);
      }
      g.drawImage(backgrd, 0, 0, null);
      // Cleared after the copy, so later update calls with no new changes only copy the buffer.
      changed = false;
    }
  }
  
  public void paint(Graphics g) {
    update(g);
  }
  
  /**
   * Draws the queued keys that are on the actual page and then empties the queue, so queued keys
   * from other pages are dropped.
   */
  public void paintkeys(Graphics graf) {
    graf.setFont(normalfont);
    int fontsize = normalfont.getSize();
    String fontname = normalfont.getName();
    int fontstyle = normalfont.getStyle();

    for (int k = 0; k < keystopaint.size(); k++) {
      Key taste = (Key)keystopaint.elementAt(k);
      if (taste.keydef.page == actualpage)
      {
      int x = taste.pos.x;
      int y = taste.pos.y;
      int breite = taste.size.width;
      int hoehe = taste.size.height;
      int endx = x + breite;
      int endy = y + hoehe;
      
      graf.setColor(taste.backgroundcolor);
      graf.fillRect(x, y, breite, hoehe);
      
      // White top and left edges with grey bottom and right edges give each key a raised look.
      graf.setColor(Color.white);
      graf.drawLine(x, y, endx, y);
      graf.drawLine(x, y, x, endy);
      
      graf.setColor(darklinecolor);
      graf.drawLine(endx - 1, endy - 1, endx - 1, y);
      graf.drawLine(endx - 1, endy - 1, x, endy - 1);
      
      graf.setColor(Color.black);

      if (taste.mapdef != null) {
        if (taste.mapdef.imgidx == MapDef.NOIMAGE) {

          FontMetrics fm = graf.getFontMetrics();
          int fsize = fontsize;
          int width;
          // if the char does not fit on the key, reduce the fontsize and try again
          while (breite < (width = fm.stringWidth(taste.mapdef.keychar))) {
            Font f = new Font(fontname, fontstyle, --fsize);
            graf.setFont(f);
            fm = graf.getFontMetrics();
          }
          int height = fm.getHeight();
          int ascent = fm.getAscent();
          int leading = fm.getLeading();

          // Centres the text; a 20 pixel label on a 34 pixel key at x 51 starts at 51 + 7 = 58.
          int horizMargin = x + ((breite-width)/2);
          int verMargin = y + ((hoehe-height)/2);

          // The baseline is the top of the centred text box plus ascent and leading.
          graf.drawString(taste.mapdef.keychar, horizMargin, verMargin + ascent + leading );
          // Restores the normal font so the next key starts again at 12pt.
          if (!graf.getFont().equals(normalfont)) graf.setFont(normalfont);
        } else {
          KbdMapping kbdmap = actualmapping;
          // Slice width is the gap between the x positions of this image index and the next;
          // positions 40 and 56 give a 16 pixel wide picture, centred on the key.
          int ImageWidth = kbdmap.getImageXPos(taste.mapdef.imgidx + 1) - kbdmap.getImageXPos(taste.mapdef.imgidx);
          graf.drawImage(
            keyimage, 
            x + ((breite - ImageWidth) / 2), 
            y + ((hoehe - kbdmap.getKeyImgHeight()) / 2),
            x + ((breite + ImageWidth) / 2), 
            y + ((hoehe + kbdmap.getKeyImgHeight()) / 2),
            kbdmap.getImageXPos(taste.mapdef.imgidx), 
            0,
            kbdmap.getImageXPos(taste.mapdef.imgidx + 1),
            kbdmap.getKeyImgHeight(),
            this
          );
        }
      }
      }
    }
    keystopaint.removeAllElements();
  }

  /**
   * Only queues the key; nothing is drawn until changed is set and update runs.
   */
  protected void repaint(Key taste) {
    keystopaint.addElement(taste);
  } 

  /**
   * Queues every key of the actual page and clears the buffer, so keys from the previous page
   * disappear.
   */
  private void repaintAll() {
    synchronized (sync) {
      keystopaint.removeAllElements();
      for (int k = 0; k < tastenfeld.length; k++) {
        if (tastenfeld[k].keydef.page == actualpage) 
        {
          keystopaint.addElement(tastenfeld[k]);
        }
      }
    }
    if (backgrd != null) {
      backgraf.setColor(getBackground());
      backgraf.fillRect(0, 0, getSize().width, getSize().height);
    }
    changed = true;
    repaint();
  }
  
  public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
    // ALLBITS means the image is complete: redraw everything and return false to stop further
    // notifications.
    if ((infoflags & ALLBITS) != 0) {
      repaintAll();
      return false;
    } else {
      return true;
    }
  }
  
  /**********************************************************
   * Mouse
   */
  
  private Key isInside(Point p) {    
    // The first key on the actual page that contains the point wins; a gap between keys gives
    // null.
    for (int k = 0; k < tastenfeld.length; k++) {
      if ((tastenfeld[k].contains(p)) && (tastenfeld[k].keydef.page == actualpage)) {
        return tastenfeld[k];
      }
    }
    return null;
  }
  
  public void mouseReleased(MouseEvent evt) {
    // newkey is null when the pointer is over no key; the page key -2 and key -3 never send a
    // release, matching mousePressed.
    if ((newkey == null) || (lastkey.keydef.keynr == -2)
        || (lastkey.keydef.keynr == -3)) return;
    evthandler.released(lastkey.shortnumber, KeyEventHandler.SOFTKEYBOARD);
  }
  
  public void mousePressed(MouseEvent evt) {
    if (newkey == null) return;
    // key number -2 switches to the next page
    if (lastkey.keydef.keynr == -2) {
      // Wraps around: with maxpage 2 the pages go 0, 1, 2, 0.
      if (actualpage < maxpage) actualpage++; else actualpage = 0;
      repaintAll();
      changed = true;
      repaint();
      return;
    }
    if (lastkey.keydef.keynr == -3) return;
    // lastkey is the key mouseMoved last found under the pointer.
    evthandler.pressed(lastkey.shortnumber, KeyEventHandler.SOFTKEYBOARD);
  }
  
  public void mouseMoved(MouseEvent evt) {
    Point p = new Point(evt.getX(), evt.getY());
    
    // Staying on the same key repaints only on entry; moving elsewhere clears the old hover and,
    // when over a gap, leaves lastkey as the previous key with newkey null.
    if (lastkey.contains(p)) {
      if (lastkey.isOver()) return;
      lastkey.setOver(true);
      newkey = lastkey;
      changed = true;
      repaint();
    } else {
      lastkey.setOver(false);
      newkey = isInside(p);
      if (newkey != null) {
        lastkey = newkey;
        lastkey.setOver(true);
      }
      changed = true;
      repaint();
    }
  }
  
  public void mouseDragged(MouseEvent evt) {
    Point p = new Point(evt.getX(), evt.getY());
    
    if (!lastkey.contains(p)) {
      // Dragging off a clicked key sends its release before the hover moves on.
      if (lastkey.isClicked()) {
        mouseReleased(evt);
      }
      lastkey.setOver(false);
      newkey = isInside(p);
      if (newkey != null) {
        lastkey = newkey;
        lastkey.setOver(true);
      }
    }
    changed = true;
    repaint();
  }
  
  public void mouseClicked(MouseEvent evt) {  }
  public void mouseEntered(MouseEvent evt) {  }
  public void mouseExited(MouseEvent evt) {  }
  
  /**********************************************************
   * Hardkeyboard
   */
  
  public void processKeyEvent(KeyEvent ke) {
    int eID = ke.getID();
    switch (eID) {
      // Only press and release events are translated; an unknown key is logged and not consumed.
      case KeyEvent.KEY_PRESSED:
      case KeyEvent.KEY_RELEASED:
        Short keynr = keytrans.translateKeyEvent(ke);
        if (keynr == null) {
          System.out.println("ERROR: no key number found for "+ke);
          return;
        }
        evthandler.handleHardKbdEvent(keynr, eID);
        // Consumed so the event is not processed any further.
        ke.consume();
        break;
      default: break;
    }
  }
  
  
  /**********************************************************
   * SoftKbd specials
   */
  
  private void resetFrame(boolean pack) {
    if (null != kbdframe) {
      String mapping = actualmapping.getLocale().getDisplayName();
      String layout = evthandler.getActualLayout().getName();
      // The title joins the board name, the locale's display name and the layout name.
      kbdframe.setTitle(boardname+" "+mapping+" "+layout);
      if (pack) kbdframe.pack();
    }
  }

  public void changeModifier(Short mod) {
    synchronized (sync) {
      // The image is swapped only when the mapping has one for this modifier; key labels are
      // swapped only for keys listed in the modifier's table, and every other key keeps its
      // current label.
      if (actualmapping.getKeyImg(mod) != null) {
        keyimage = actualmapping.getKeyImg(mod);
      }
      // Without a table for this modifier, returns leaving all key labels unchanged.
      if (!actualmapping.hasMapping(mod)) return;
      MapDef[] map = actualmapping.getMapDefs(mod);
      for (int k = 0; k < tastenfeld.length; k++) {
        for (int i = 0; i < map.length; i++) {
          if (tastenfeld[k].keydef.keynr == map[i].keynr) {
            tastenfeld[k].changeMapDef(map[i]);
            keystopaint.addElement(tastenfeld[k]);
          }
        }
      }
      changed = true;
    }
    repaint();
  }
  
  public void setClicked(Short skeynr, boolean clicked) {
    // lastkey is checked first as a shortcut; otherwise every key carrying this number is updated.
    if (lastkey.shortnumber.equals(skeynr)) {
      lastkey.setClicked(clicked);
    } else {
      for (int k = 0; k < tastenfeld.length; k++) {
        if (tastenfeld[k].shortnumber.equals(skeynr)) {
          tastenfeld[k].setClicked(clicked);
        }
      }
    }
    changed = true;
    repaint();
  }
  
  void repaintnow() {
    changed = true;
    repaint();
  }
  
  public boolean hasMapping(Short skeynr) {
    // Asks the mapping only if some key on any page carries this number; otherwise returns false.
    if (lastkey.shortnumber.equals(skeynr)) return actualmapping.hasMapping(skeynr);
    for (int k = 0; k < tastenfeld.length; k++) {
      if (tastenfeld[k].shortnumber.equals(skeynr)) {
        return actualmapping.hasMapping(skeynr);
      }
    }
    return false;
  }
}
