package nn.pp.rckbd;

import java.awt.event.KeyEvent;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import nn.pp.rc.JVMVersionInfo;

/**
 * Base class for locale keyboard translations.
 * <p>
 * @see KeyTranslator
 */
public abstract class KeyTranslatorBase
{
  private Hashtable codetable = null;
  private Hashtable chartable = null;
  private Vector	initcode = null;
  private Vector	initchar = null;

 /**
  * Constructor. Initialize variables.
  * <p>
  */
  public KeyTranslatorBase()
  {
    initcode = new Vector();
    initchar = new Vector();

    if (JVMVersionInfo.getJVMVersionInfo().isJava14() )	{
      j14stuff = new J14EventStuff();
    }
  }

 /**
  * Transforms a localised keystroke event into a key number.
  * <p>
  * @param evt keystroke event.
  * @return the key number, or null if the event is not mapped.
  */
  public Short translateKeyEvent(KeyEvent evt)
  {
    // Tables are built lazily on first use, after all subclass constructors have added their
    // arrays.
    if (null == codetable){
      createTranstables();
    }
    char c = evt.getKeyChar();
    // The typed character is tried first so locale symbols win over the raw key code; null if
    // neither table knows the key.
    Short r = (Short)chartable.get(new Character(c));
    if (r == null)
      r = (Short)codetable.get(new Integer(evt.getKeyCode()));

    if (r != null && null != j14stuff){	// Java 1.4
	  // Right-hand SHIFT, CTRL and ALT share a key code with the left ones, so only the key
	  // location can tell them apart.
	  if ( j14stuff.getKeyLocation(evt) == KeyEvent.KEY_LOCATION_RIGHT) {
		// map to the right-hand modifier keys
		switch ( r.intValue() ) {
			case 41: // SHIFT-Taste
				r = new Short((short)53);
			break;
			case 54:	// CNTRL
				r = new Short((short)58);
			break;
			case 55:  // ALT
				r = new Short((short)57);
			break;
		}
	  }
    }
    return r;
  }

 /**
  * adds translation arrays to vector.
  * <p>
  */
  protected void addKeyTranslation(int[][] translations)
  {
	// Arrays are only queued here; translations added after the first translateKeyEvent are lost
	// because the queues are then discarded.
	initcode.addElement(translations);
  }

 /**
  * adds translation character arrays to vector.
  * <p>
  */
  protected void addCharTranslation(int[][] translations)
  {
	initchar.addElement(translations);
  }

 /**
  * returns a locale for keyboard layout.
  * <p>
  * @return Locale for keyboard layout
  */
   public abstract Locale getLocale();

 /**
  * Creates a translation table.
  * <p>
  */
  private void createTranstables()
  {
    codetable = new Hashtable();
    chartable = new Hashtable();

    for (int i=0; i<initcode.size(); i++)	{
      int[][] t = ((int[][])initcode.elementAt(i));
      for (int k=0;k<t.length;k++)
	codetable.put(new Integer(t[k][0]),new Short((short)t[k][1]));
    }

    for (int i=0; i<initchar.size(); i++)	{
      int[][] t = ((int[][])initchar.elementAt(i));
      for (int k=0;k<t.length;k++)
	chartable.put(new Character((char)t[k][0]),new Short((short)t[k][1]));
    }

    // Dropping the queues means a later addKeyTranslation call throws NullPointerException.
    initcode = null;
    initchar = null;
  }

private J14EventStuff j14stuff = null;

public class J14EventStuff
{
	int  getKeyLocation( KeyEvent kev ) { return kev.getKeyLocation(); }
}

}
