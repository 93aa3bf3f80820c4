package nn.pp.rckbd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nn.pp.rc.GenericTimer;

/**
 * This is the central management for keyboard events. It processes
 * and forwards all keyboard events, manages all keys, modifiers and
 * pressed key states (also for permanent sticking modifiers like ScrollLock)
 * and fires the keyboard events for a host computer.
 * The handler must be initiated with the current used key layout.
 */
public class KeyEventHandler
{
	/** Creates a new Keyboard Event Handler with the given layout */
	public KeyEventHandler(KbdLayout layout)
	{
		lastmodifiers=new Hashtable<Short, ModifierOptions>(3);
		keydefs=new Hashtable<Short, KeyDef>();
		
		init(layout);
	}
	
	/** Sets a new key layout with the given layout. This method is
	 *  called a second time if we want to switch to an other layout.
	 *  Then this method checks if the new layout is the same as the
	 *  actual layout. If not, the old layout is replaced by the new one
	 *  and all modifiers are reset.
	 */
	public void init(KbdLayout layout)
	{
		if(actuallayout!=layout)
		{
			actuallayout=layout;
			
			// no modifiers pressed on layout change
			resetAllModifiers();
			
			// remove all default key states and
			// add them with the new values from layout file
			KeyDef[] kbd_layout=layout.getKeyDefs();
			keydefs.clear();
			for(int i=0;i<kbd_layout.length;i++)
				keydefs.put(new Short(kbd_layout[i].keynr),kbd_layout[i]);
			if( softkbd != null ) {
	                	softkbd.setLayout(layout);
			}
		}
		// The timer is rebuilt on every call, even when the layout is unchanged; a left CTRL delay
		// still pending on the old timer runs out on that timer.
		timer=new GenericTimer(30,new ActionListener()
					{public void actionPerformed(ActionEvent e)
    					{synchronized(classLock){
    						// When the delay runs out with no right ALT following, the held-back
    						// left CTRL (key number 54) is finally sent as a plain press.
    						if(strgFlag) // Linke STRG und RECHTE STRG gedrückt?
    						{
    							strgFlag=false;
    							internalPressed(new Short((short)54),KEYBOARD);
    						}
    					}}});
    		// One shot only; each left CTRL press starts its own delay window.
    		timer.setRepeats(false);
	}
	
	/** Add support for a soft keyboard (see {@link SoftKbd SoftKbd} interface)
	 */
	public void addSoftKbdSupport( SoftKbd kbd )
	{
		softkbd=kbd;
	}
	
	/** Remove support for a soft keyboard. (see {@link SoftKbd SoftKbd} interface)
	 */
	public void removeSoftKbdSupport()
	{
		softkbd=null;
	}

	
	/** Generates a pressed event for the specified key number.
	 *  A left CTRL from the keyboard is delayed shortly to find out
	 *  whether it belongs to an ALTGR; a following right ALT / ALTGR
	 *  then is sent as ALTGR.
	 */
	public void pressed(Short shortnr, Boolean source)
	{
		synchronized(classLock){

			// A keyboard left CTRL is held back instead of sent; a repeat press while the timer
			// runs falls through and is sent at once.
			if(shortnr.intValue() == 54 && source.equals(KEYBOARD) && !timer.isRunning() ) {
				timer.start();
				strgFlag=true;
				return;
			}

			// Rech. Strg --> AtlGr
			if((shortnr.intValue() == 55 || shortnr.intValue() == 57) && source.equals(KEYBOARD))
			{
				// Left CTRL directly followed by right ALT is the pattern of an ALTGR key, so the
				// pair collapses into one ALTGR (57) and the delayed CTRL is never sent.
				if(strgFlag) // Linke STRG und RECHTE STRG gedrückt? -> Hardware TASTATUR ??
				{
					shortnr = new Short((short)57);
					timer.stop();
					strgFlag=false;
					altgrFlag=true;
				}
				else if(altgrFlag) // Alternativ ALTGR gedrückt? -> Soft TASTATUR !!
					return ;
			}

			internalPressed(shortnr, source);
		}
	}

	/**
	 * This method does the internal press handling
	 **/
	public void internalPressed( Short shortnr, Boolean source)
	{
		synchronized(classLock){
			KeyDef actualkd=(KeyDef)keydefs.get(shortnr);
			if(actualkd==null)
				return;

			if(actualkd.isModifier())
			{
				// Nun wird geprüft ob diese Modifiertaste bereits als gedrückt
				// gekennzeichnet ist ... wenn ja, wird sie nun als released
				// (nicht-gedrückt) markiert.
				ModifierOptions modopt;
				// A second press on a modifier already in the list toggles it off, except from the
				// keyboard, where it is resent as pressed.
				if(null!=(modopt=(ModifierOptions)lastmodifiers.get(shortnr)))
				{
					if(source.equals(KEYBOARD))
					{
						modopt.source=source;
						setClicked(shortnr,true);
						// Permanent modifiers from the keyboard leave the list on the second
						// press, so each physical press flips their sticky state.
						if(actualkd.isPermanentModifier())
							lastmodifiers.remove(shortnr);
					}
					else
					{
						if(actualkd.isPermanentModifier())
							setClicked(shortnr,true);
						else
							setClicked(shortnr,false);
						// From the soft keyboard a second click releases the modifier; a permanent
						// one is sent as pressed, since the host toggles it per press.
						lastmodifiers.remove(shortnr);
						if( softkbd != null )
							setSoftKbdModifier();
					}
					return;
				}
				else
				{
					lastmodifiers.put(shortnr, new ModifierOptions(
						(KeyDef)keydefs.get(shortnr),source));
					if( softkbd != null )
						setSoftKbdModifier();
				}
			}
			// falls dies eine normale Taste ist, wird sie als gedrückt markiert
			setClicked(shortnr,true);
		}
	}

	/** Generates a released event for the specified key number.
	 *  If the released key is a non-permanent modifier from the keyboard
	 *  it is removed from the lastmodifiers list.
	 *  <br>
	 *  Afterwards all non-permanent modifiers that were set from the
	 *  soft keyboard are released.
	 */
	public void released(Short shortnr, Boolean source)
	{
		synchronized(classLock){

			// The left CTRL that formed part of an ALTGR was never sent, so its release must not
			// be sent either.
			if(shortnr.intValue() == 54 && altgrFlag && source.equals(KEYBOARD))
				return ;

			// Rech. Strg --> Linke AltGr
			if((shortnr.intValue() == 55 || shortnr.intValue() == 57) && altgrFlag && source.equals(KEYBOARD))
			{
				// Right ALT releases map back to ALTGR so the release matches the press that was
				// sent.
				shortnr = new Short((short)57);
				altgrFlag=false;
			}

			KeyDef actualkd=(KeyDef)keydefs.get(shortnr);
			if(actualkd==null)
				return;

			if(actualkd.isModifier() && !actualkd.isPermanentModifier())
			{
				// The raport of a pressed key from soft kbd is griped to avoid
				// to disturb it by simulated real keyboard
				if(source.equals(SOFTKEYBOARD))
					return;
				lastmodifiers.remove(shortnr);
			}
			// Das wird hier gleich gemacht, damit das auch mit STR+ALTGR
			// funktioniert. Man kann ja auf der Soft-Tat. einfach entweder STR
			// oder ALTGR wegdrücken (und nicht beide). Dann wird hier die Taste wieder
			// als nicht-gedrückt markiert.
			setClicked(shortnr,false);

			// release all non-permanent modifiers set from the soft keyboard
			// Removing from the Hashtable while its keys Enumeration runs is tolerated here
			// because Hashtable enumerations are not fail-fast.
			Enumeration e=lastmodifiers.keys();
			while(e.hasMoreElements())
			{
				hilfshort=(Short)e.nextElement();
				ModifierOptions actualmod=
					(ModifierOptions)lastmodifiers.get(hilfshort);
				if((!actualmod.keydef.isPermanentModifier())
					&& actualmod.source.equals(SOFTKEYBOARD))
				{
					setClicked(hilfshort,false);
					lastmodifiers.remove(hilfshort);
				}
			}
			if( softkbd != null )
				setSoftKbdModifier();
		}
	}

	
	
	public void handleHardKbdEvent(Short keynr, int id)
	{
		switch(id)
		{
			// Typed events for keys not held are sent as an immediate press and release; held keys
			// were already pressed by KEY_PRESSED.
			case KeyEvent.KEY_TYPED: // key typed
				// For keys that are generate a text output (like xterm or edit 
				// widgets) the key must be handled like a typer writer.
				// I. e.: if we press here a key we generate a pressed event.
				// After it we release this key and generate afterall a
				// release event.
				if(!hardkbd.contains(keynr))
				{
					pressed(keynr,KEYBOARD);
					released(keynr,KEYBOARD);
				}
			break;
			case KeyEvent.KEY_PRESSED: // key held down
				// For modifier keys that are pressed for a long time (like
				// Strg, SHIFT or ALT) and for key codes that can generate a text
				// cursor output such as range between "!" and "~".
				if(!hardkbd.contains(keynr))
				{
					hardkbd.addElement(keynr);
					pressed(keynr,KEYBOARD);
					break;
				}
				// Wir muessen hier den key state pruefen, da Strg + Pos1 sonst nicht
				// korrekt uebertragen wird --> Modifikatoren werden als
				// gehaltene Tasten uebertragen.
				KeyDef actualkd=(KeyDef)keydefs.get(keynr);
				// Auto-repeat of a held key resends the press for normal keys only; repeated
				// modifier presses would toggle them off in internalPressed.
				if(actualkd!=null && !actualkd.isModifier()
					&& !actualkd.isPermanentModifier())
					pressed(keynr,KEYBOARD);
			break;
			case KeyEvent.KEY_RELEASED: // key released
				int i=-1;
				// Hier muessen wir das Release Event nur dann generieren
				// wenn das Event vorher durch eine gehaltene Taste ausgeloest wurde
				// oder wenn es sich um ein modifizierbares Sonderzeichen wie
				// <F10> handelt (diese sind in hardkbd nicht markiert).
				if((i=hardkbd.indexOf(keynr))>=0)
					hardkbd.removeElementAt(i);
				else
					pressed(keynr,KEYBOARD);
				released(keynr,KEYBOARD);
			break;
		}
	}
		
	/**
	 * Releases all pressed keys and clears the array of held down keys.
	 */
	public void releaseAllKeys()
	{
		// The held-key list is iterated without the class lock; released takes it per key.
		for(int i=0;i<hardkbd.size();i++)
			released((Short)hardkbd.elementAt(i),KEYBOARD);
		hardkbd.removeAllElements();
	        // Releases only the non-permanent modifiers!
		resetModifiers((byte)1);
	}
	
	private byte getKeyCode(Short shortnr, boolean clicked)
	{
		KeyDef kd=(KeyDef)keydefs.get(shortnr);
		// Throws NullPointerException for a key number not in the layout; callers check keydefs
		// first.
		return kd.getKeyCode(lastmodifiers,clicked,ctrl_counter);
	}

	private void setClicked(Short shortnr,boolean clicked)
	{
		byte keycode=getKeyCode(shortnr, clicked);
		// counts the currently pressed ctrl keys
		if(((keycode&0x7f)==54)
		   ||((keycode&0x7f)==58))
			if(clicked)
				ctrl_counter++;
			else
				ctrl_counter--;

		KeyboardEvent keyevt=new KeyboardEvent(keycode);
		fireKeyboardEvent(keyevt);
		if( softkbd != null )
			softkbd.setClicked(shortnr, clicked);
	}

	private void fireKeyboardEvent(KeyboardEvent keyevt)
	{
		KeyboardListener listener;
		for(int i=0;i<keyboardlisteners.size();i++)
		{
			listener=(KeyboardListener)keyboardlisteners.elementAt(i);
			listener.fired(keyevt);
		}
	}

	/** Returns the actual used layout */
	public KbdLayout getActualLayout()
	{
		return actuallayout;
	}	

	/**
	 * Releases all modifiers, including the sticky ones.
	 */	
	public void resetAllModifiers()
	{
		resetModifiers((byte)1);
		resetModifiers((byte)3);
	}

	/**
	 * Releases the non-permanent modifiers (type 1) or the sticky
	 * modifiers (type 3).
	 */
	private void resetModifiers(byte ModType)
	{
		Enumeration e=lastmodifiers.keys();
		while( e.hasMoreElements())
		{
			Short actualmod=(Short)e.nextElement();
			KeyDef actualkd=(KeyDef)keydefs.get(actualmod);
			if(actualkd.isPermanentModifier())
			{
				if(ModType==3)
				{
					// Sticky modifiers such as ScrollLock are cleared by a full press and release,
					// which the host treats as one toggle.
					setClicked(actualmod,true);
					setClicked(actualmod,false);
					lastmodifiers.remove(actualmod);
				}
			}
			else
				if(ModType==1)
				{
					setClicked(actualmod,false);
					lastmodifiers.remove(actualmod);
				}
		}
		if( softkbd != null )
			setSoftKbdModifier();
	}
	

	/**
	 * Shows the currently active modifiers on the soft keyboard.
	 **/
	private void setSoftKbdModifier()
	{
		// Clears the display first so only modifiers still in the list are shown.
		softkbd.changeModifier(KeyDef.SHORTNOP);

		if(!lastmodifiers.isEmpty())
		{
			Enumeration e=lastmodifiers.keys();
			while(e.hasMoreElements())
			{
				hilfshort=(Short)e.nextElement();
				if(softkbd.hasMapping(hilfshort))
					softkbd.changeModifier(hilfshort);
			}
		}
	}

	/** 
	 * Returns the current String representation of the key
	 **/
	public String getKeyString(Short key)
	{
		if(softkbd==null)
			return null;

		String ret=null;
		String _ret=softkbd.getKeyString(key,KeyDef.SHORTNOP);
		if(_ret!=null)
			ret=_ret;

		// Later modifiers overwrite earlier results; with several active modifiers the result
		// depends on Hashtable order.
		if(!lastmodifiers.isEmpty())
		{
			Enumeration e=lastmodifiers.keys();
			while(e.hasMoreElements())
			{
				hilfshort=(Short)e.nextElement();
				if(softkbd.hasMapping(hilfshort))
				{
					_ret=softkbd.getKeyString(key,hilfshort);
					if(_ret!=null)
						ret=_ret;
				}
			}
		}
		return ret;
	}


	/**
	 * Adds a keyboard listener.
     	 * You have to implement {@link KeyboardListener KeyboardListener} interface.
	 */
	public synchronized void addKeyboardListener(KeyboardListener l)
	{
		keyboardlisteners.addElement(l);
	}

	/** 
	 * Removes the given listener from the listener list
	 */
	public synchronized void removeKeyboardListener(KeyboardListener l)
	{
		keyboardlisteners.removeElement(l);
	}
	

	private SoftKbd softkbd=null;
	private Vector hardkbd=new Vector<Short>();
	private Hashtable lastmodifiers;
	private Hashtable keydefs;
	private KbdLayout actuallayout=null;
	private int ctrl_counter=0;
	private Short hilfshort=new Short((short)0x00);
	private Vector keyboardlisteners=new Vector<KeyboardListener>();

	/**
	 * Static, so all handler instances share one lock.
	 */
	private static final Object classLock=new Object();

	private GenericTimer timer; // used to find if there are only left STR+ALTGR or also RIGHT STR - Button punched
	private boolean strgFlag, altgrFlag=false; // zur Unterscheidung der ALTGR Behandlung bei nur links ALTGR bei erstem Mal und 
						   // linke STRG + rechte STRG und danach nur noch linke STRG!! (soft tastatur)
	
	// some booolean for better parameter reading
	public final static Boolean KEYBOARD = new Boolean(false);
	/**
	 * KEYBOARD and SOFTKEYBOARD are compared with equals, so any Boolean of the same value
	 * matches.
	 */
	public final static Boolean SOFTKEYBOARD = new Boolean(true);
}
