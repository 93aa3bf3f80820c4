/*
 * Builds a left-aligned row of buttons from parallel hotkey arrays. On a click, a button feeds key
 * codes to the KeyEventHandler or asks the console to switch a KVM port. The constructor parses
 * each definition once into a button. A HotKeyButton press walks its stored codes, pushing each
 * pressed key onto a stack and releasing the stack in reverse at each separator and at the end.
 * monimode is shared by the inner buttons and read on every click. getPreferredSize replays the
 * FlowLayout wrap against preferred_width so a parent can size the panel to its rows.
 */
package nn.pp.rc;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;

import nn.pp.rckbd.KeyEventHandler;
import nn.pp.rckbd.KeyTranslator;

/**
 * Soll Hotkeys darstellen
 *
 */
public class ButtonPanel extends Panel
{
	public static final boolean debug = false;
  /**
   * Gets focus hand-off on every click and supplies the console that KvmPortButton switches ports
   * on.
   */
  ServerConsolePanelBase frame;
  KeyEventHandler keh;
  PrintStream logger;
  boolean monimode;
  /**
   * Milliseconds slept for each KEYDELI_PAUSE code in a sequence.
   */
  int keypause;

  /**
   * Holds every button the constructor created, so setEnabled can reach them without walking the
   * component tree.
   */
  Vector buttons = new Vector();
  private int preferred_width = 500;
  /**
   * Only getPreferredSize sets it, and only to true, so after one overflow the reported width
   * stays preferred_width.
   */
  private boolean use_preferred_width = false;

  /** Hotkey definition stuff */

  static final int KEYDELI_ADD = 240;
  /**
   * These are reserved values inside a code sequence: ADD (240, hex F0) only joins keys, SEPERATE
   * (241) releases all held keys, and PAUSE (242) sleeps keypause. Any other value is a key to
   * press.
   */
  static final int KEYDELI_SEPERATE = 241;
  static final int KEYDELI_PAUSE = 242;
  
  
  
  
  public ButtonPanel( 
    ServerConsolePanelBase frame, KeyEventHandler keh,
    String[] hotkeys, String[] hotkeycodes, String[] hotkeynames, PrintStream logger, boolean monimode, int keypause
  ) {
    this.frame = frame;
    this.logger = logger;
    this.monimode = monimode;
    this.keh = keh;
    this.keypause = keypause;
    
    setLayout( new FlowLayout(FlowLayout.LEFT, 0, 0) );
        
    // create buttons
    int l = hotkeys.length;
    // The arrays are matched by index, so with unequal lengths only the first min(length) entries
    // are built: 5 labels and 3 code strings give at most 3 buttons. hotkeynames is indexed the
    // same way and must be at least that long.
    if( l != hotkeycodes.length ) {
      logger.println( T.__("Console: WARNING: hotkey definition mismatch, some buttons will be ignored") );
      l = Math.min( hotkeys.length, hotkeycodes.length );
    }
    for( int i=0; i<l; i++ ) {
      try {
        // Entries with no code string are skipped without a warning.
        if( hotkeycodes[i] == null || hotkeycodes[i].length() == 0 ) 
          continue;
          
        JButton b;
        // A code string starting with "kvm" makes a port switch button; anything else makes a key
        // sequence button.
        if( hotkeycodes[i].startsWith("kvm") )
          b = new KvmPortButton( hotkeys[i], hotkeycodes[i] );
        else 
          b = new HotKeyButton( hotkeys[i], hotkeycodes[i], hotkeynames[i] );
        
        add( b );
        buttons.addElement( b );
      }
      catch( ParseException e ) {
        // A bad definition loses only its own button; the loop goes on with the next index.
        logger.println( T.__("Console: hotkey error:")+" "+e );
      }
    }
  }

  /**
   * width is specified in setPreferredWidth
   */
  public Dimension getPreferredSize( ) {
    Component[] comp = getComponents();
    if( comp.length==0 ) 
      return new Dimension( 0, 0);
    // All rows are taken to be as tall as the first button.
    int bh = comp[0].getPreferredSize().height;
    int h = 1;
    int w = 0;
    for( int i=0; i<comp.length; i++ ) {
      int bw = comp[i].getPreferredSize().width;
      // Replays the left-aligned, gapless FlowLayout: widths are summed until one overflows, and
      // that button starts a new row. Example with preferred_width 500 and buttons 200, 200, 200:
      // sums 200, 400, then 600 starts row 2 with w = 200, giving (500, 2*(bh+1)).
      if( (w+=bw) > preferred_width ) {
        use_preferred_width = true;
        w = bw;
      
        // add row, unless the first button alone is wider: it is on the first row already
        if( i > 0 ) h++;
      }
    }
    // Width is the summed width when everything fits on one row, otherwise preferred_width; each
    // row adds one pixel to the button height.
    int cw = use_preferred_width ? preferred_width : w;
    return new Dimension( cw, h*(bh+1) );
  }

  /**
   * Resizes at once only when wrapping was seen, keeping the current height; otherwise the new
   * width is used at the next getPreferredSize call.
   */
  public void setPreferredWidth( int w ) {
    preferred_width = w;
    if( use_preferred_width )
      setSize( w, getSize().height );
  }

  /**
   * Switches only the buttons in the buttons vector; the panel's own enabled state is left as it
   * is because super is not called.
   */
  public void setEnabled( boolean switchOn ) {
    for( Enumeration e=buttons.elements(); e.hasMoreElements(); ) {
      JButton b = (JButton) e.nextElement();
      b.setEnabled( switchOn );
    }
  }
  
  /**
   * switches console mode between active(sending) & monitoring
   */
  public void setMonitorMode( boolean moni ) {
    // Takes effect on the next click; KvmPortButton does not read it, so port switching still
    // works in monitoring mode.
    this.monimode = moni;
  }

  /**
   * Button that sends a configured key sequence
   *
   */
  class HotKeyButton extends JButton implements ActionListener {
    private static final String CONFIRM = "confirm";
    private boolean confirm;
    // nur einmal parsen und dann die Shorts hier speichern
    private Vector codes;

    /**
     * Parsing happens once here, so a bad label or code string fails construction and the
     * ButtonPanel constructor drops the button.
     */
    public HotKeyButton( String hotkey, String codes, String name ) throws ParseException {
      super();
      setButtonKey( hotkey, codes, name );
      addActionListener(this);
    }

    public void actionPerformed( ActionEvent ev ) {
      // Focus is handed off before the monitor check, so it happens even when nothing is sent.
      frame.handleFocus( (Component) ev.getSource() );
      // not pressed in moni mode
      if( monimode ) return;

      // confirm dialog if button is special confirm one
      if( confirm  ) {
        ConfirmDialog d = new ConfirmDialog(
          MessageFormat.format(T.__("Do you really want to send \"{0}\"?"), getLabel()), T.__("Confirmation"), 1, true
        );
        // Centres the dialog on the screen from its current size; the answer is read from yes
        // after show returns.
        int x = (Toolkit.getDefaultToolkit().getScreenSize().width - d.getWidth()) / 2;
        int y = (Toolkit.getDefaultToolkit().getScreenSize().height - d.getHeight()) / 2;
        Point p = new Point(x,y);
        d.setLocation(p);
        d.show();
        boolean ok = d.yes;
        d.dispose();
        d = null;
        if( !ok ) {
          return;
        }
      }

      Stack relkeys = new Stack();      
      // Example: codes 1D F0 38 F1 1E press 1D, then 38; at F1 they release 38 and then 1D. Next
      // 1E is pressed, and the release after the loop lets go of it. F0 does nothing, so keys stay
      // held until a separator or the end.
      for( int i=0; i<codes.size(); i++ ) {
        Short keynr = (Short) codes.elementAt(i);
        switch( keynr.shortValue() ) {
          case KEYDELI_ADD: 
            break;
          case KEYDELI_SEPERATE: 
            releaseStackKeys( relkeys );
            break;
           case KEYDELI_PAUSE: 
            try {
              // Sleeps on the calling thread; an interruption is ignored.
              Thread.sleep( keypause );
            } catch( Exception e ) {}
            break;
          default: 
            relkeys.push( keynr );
            keh.internalPressed( keynr, KeyEventHandler.KEYBOARD );
        }
      }
      releaseStackKeys( relkeys );
    }

    /**
     * Pops until EmptyStackException, so keys are released in reverse order of pressing. The stack
     * is then empty, so the final call after the loop never releases a key twice.
     */
    private void releaseStackKeys( Stack keys ) {
      try {
        while( true ) {
          Short keynr = (Short) keys.pop();
          keh.released( keynr, KeyEventHandler.KEYBOARD );
        }
      } catch( EmptyStackException finish ) {  
      }
    }

    /**
     * Parses the label text and the hex key codes; empty text is rejected
     */
    private void setButtonKey( String text, String kcodes, String name ) throws ParseException {
      // Null or empty text is rejected; text of only spaces passes and gives an empty label.
      if( text == null || text.length() == 0 )
        throw new ParseException( text, 0 );
      
      String keyText = text.trim();
      // The confirm prefix is matched case-sensitively and needs no separator, so "confirm Reboot"
      // gives the label "Reboot" and sets confirm.
      confirm = false;
      // confirm-tag ?
      if( keyText.startsWith( CONFIRM ) ) {
        confirm = true;
        keyText = keyText.substring( CONFIRM.length() );
        keyText = keyText.trim();
      }

      // A non-empty name replaces the parsed text as the label.
      if (name != null && name.length() > 0) {
      	setLabel( name );
      } else {
        setLabel( keyText );
      }
      
      // parse codes
      codes = new Vector();

      // Tokens are split on whitespace, read as hex and cut to 16 bits, so "FFFF" becomes -1; a
      // single non-hex token fails the whole button.
      StringTokenizer st = new StringTokenizer( kcodes );
      while( st.hasMoreTokens() ) {
        try {        
          int c = Integer.parseInt( st.nextToken(), 16 );
          codes.addElement( new Short( (short) c ) );
        }
        catch( NumberFormatException e ) {
          throw new ParseException( kcodes, 0 );    
        }
      }
    }
  }

  /**
   * Button that types the current clipboard text
   *
   */
  class ClipBoardButton extends JButton implements ActionListener {
    private static final String CONFIRM = "confirm";
    private boolean confirm;
    private Vector codes;

    /**
     * The codes argument is not used; the sequence is read from the clipboard on each click
     * instead.
     */
    public ClipBoardButton( String hotkey, String codes, String name ) {
      super();
      setButtonKey( hotkey, codes, name );
      addActionListener(this);
    }

    public void actionPerformed( ActionEvent ev ) {
      frame.handleFocus( (Component) ev.getSource() );
      // not pressed in moni mode
      if( monimode ) return;

      Stack relkeys = new Stack();
      // Rebuilt from the clipboard on every click and run through the same press/release rules as
      // HotKeyButton, with no confirm dialog.
      codes = getStringFromClibBoard();
      // Unless a table value equals a KEYDELI code, every key stays pressed until the final
      // release, which lets go of them in reverse order.
      for( int i=0; i<codes.size(); i++ ) {
        Short keynr = (Short) codes.elementAt(i);
        switch( keynr.shortValue() ) {
          case KEYDELI_ADD: 
            break;
          case KEYDELI_SEPERATE: 
            releaseStackKeys( relkeys );
            break;
           case KEYDELI_PAUSE: 
            try {
              Thread.sleep( keypause );
            } catch( Exception e ) {}
            break;
          default: 
            relkeys.push( keynr );
            keh.internalPressed( keynr, KeyEventHandler.KEYBOARD );
        }
      }
      releaseStackKeys( relkeys );
    }

    private void releaseStackKeys( Stack keys ) {
      try {
        while( true ) {
          Short keynr = (Short) keys.pop();
          keh.released( keynr, KeyEventHandler.KEYBOARD );
        }
      } catch( EmptyStackException finish ) {  
      }
    }

    private void setButtonKey( String text, String kcodes, String name ) {
      // text must be non-null here; unlike HotKeyButton there is no empty check.
      String keyText = text.trim();
      confirm = false;
      // confirm-tag ?
      if( keyText.startsWith( CONFIRM ) ) {
        confirm = true;
        keyText = keyText.substring( CONFIRM.length() );
        keyText = keyText.trim();
      }

      if (name != null && name.length() > 0) {
      	setLabel( name );
      } else {
        setLabel( keyText );
      }
    }
    
    /**
     * Returns an empty vector when the clipboard holds no string or reading fails, because every
     * Throwable is swallowed and s stays null.
     */
    public Vector getStringFromClibBoard() {
      String s = null;
      Vector v = new Vector();
      Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
      Transferable content = cb.getContents(null);
      try {
        s = (String) content.getTransferData(DataFlavor.stringFlavor);
        System.out.println(s);
      } 
      catch(Throwable exc) {
      }
      if (s == null) {
        return v;
      }
      
      // Bytes come from the platform default charset, so one character may give several bytes.
      // Each byte is looked up in the first column of KeyTranslator.codetable and the first
      // match's second column is sent. With no match the raw byte is sent, so bytes from 0x80 up
      // become negative codes.
      byte[] ss = s.getBytes();
      for (int i=0;i<ss.length;i++) {
      	int j=0;
      	for (;j<KeyTranslator.codetable.length;j++) {
      		if (KeyTranslator.codetable[j][0] == ss[i]) {
            v.add(new Short((short)KeyTranslator.codetable[j][1]));
            break;
      		}
      	}
      	// no table entry: send the raw byte
      	if (j==KeyTranslator.codetable.length) {
      		v.add(new Short((short)ss[i]));
      	}
      }
      
      return v;
    }    
  }

  
  class KvmPortButton extends JButton implements ActionListener {
    short portno;
    
    public KvmPortButton( String hotkey, String code ) throws ParseException {
      super( hotkey );
      // Expects a code like "kvm 3": the first token is skipped and the second parsed as a decimal
      // port. "kvm3" has no second token and, like a non-numeric port, ends in ParseException.
      StringTokenizer st = new StringTokenizer( code );
      try {
        st.nextToken();
        portno = Short.parseShort( st.nextToken(), 10 );
      }
      catch( Exception e ) {
        throw new ParseException( code, 0 );    
      }
      
      addActionListener(this);
    }
    
    public void actionPerformed( ActionEvent ev ) {
      frame.handleFocus( (Component) ev.getSource() );
      frame.console.switchKvmPort( portno );
    }
  }  
 
  /**
   * Prints the clipboard text to standard output and swallows any failure; no panel is involved.
   */
  public static void main(String[] args) {
		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		Transferable content = cb.getContents(null);
		try {
			String s = (String) content.getTransferData(DataFlavor.stringFlavor);
			System.out.println(s);
		} catch (Throwable exc) {
		}

  }
}
