package nn.pp.rckbd;

import static org.junit.Assert.assertEquals;

import java.awt.Canvas;
import java.awt.event.KeyEvent;
import java.util.Locale;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * A fresh handler is made for each test. Each code is reported masked to its low 8 bits. Every
 * release arrives as its press code plus 128, for example 29 and 157.
 */
public class KeyEventHandlerTest
{
	private KeyEventHandler keh;
	private KeyTranslator trans;
	/**
	 * Guarded by codes, because the delayed left Ctrl is sent from another thread.
	 */
	private Vector codes=new Vector();
	private Canvas src=new Canvas();

	@Before
	public void setUp()
	{
		KbdFactory f=KbdFactory.getInstance();
		keh=new KeyEventHandler(f.getKbdLayout("pc104"));
		trans=f.getKeyTranslator(keh.getActualLayout().getName(), Locale.US);
		keh.addKeyboardListener(new KeyboardListener()
			{public void fired(KeyboardEvent e)
				{synchronized(codes){codes.addElement(new Integer(e.keycode&0xff));}}});
	}

	// a local key event as the console's canvas hands it on
	private void key(int id, int vk, char c, int location)
	{
		KeyEvent ke=new KeyEvent(src, id, System.currentTimeMillis(), 0, vk, c, location);
		// The event goes through the translator first, as a real key from the canvas would.
		keh.handleHardKbdEvent(trans.translateKeyEvent(ke), id);
	}

	private String sent()
	{
		synchronized(codes){return codes.toString();}
	}

	@Test
	public void shiftAndCapsLock()
	{
		int std=KeyEvent.KEY_LOCATION_STANDARD;
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_RIGHT);
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_A, 'A', std);
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_A, 'A', std);
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_RIGHT);
		assertEquals("[53, 29, 157, 181]", sent());

		// a lock key stays on after its release: resetting the modifiers toggles it off again,
		// a released Shift is not sent again
		codes.removeAllElements();
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_CAPS_LOCK, KeyEvent.CHAR_UNDEFINED, std);
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_CAPS_LOCK, KeyEvent.CHAR_UNDEFINED, std);
		keh.resetAllModifiers();
		// CapsLock press and release, then the same again from resetAllModifiers, which turns the
		// lock off. The Shift released earlier does not appear.
		assertEquals("[28, 156, 28, 156]", sent());
	}

	@Test
	public void leftCtrlWithRightAltIsAltGr() throws Exception
	{
		int left=KeyEvent.KEY_LOCATION_LEFT;
		int right=KeyEvent.KEY_LOCATION_RIGHT;
		char none=KeyEvent.CHAR_UNDEFINED;
		// the left Ctrl an AltGr key brings along is never sent
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_CONTROL, none, left);
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_ALT, none, right);
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_CONTROL, none, left);
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_ALT, none, right);
		// A right Alt within the delay turns the left Ctrl into AltGr. Only the right Alt's press
		// and release, 57 and 185, are sent.
		assertEquals("[57, 185]", sent());

		// a left Ctrl alone is sent once the AltGr delay is over
		codes.removeAllElements();
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_CONTROL, none, left);
		// Waits up to 2 s for the delayed Ctrl press to come from the other thread.
		long end=System.currentTimeMillis()+2000;
		while(codes.isEmpty() && System.currentTimeMillis()<end)
			Thread.sleep(10);
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_CONTROL, none, left);
		assertEquals("[54, 182]", sent());
	}

	@Test
	public void layoutSwitches()
	{
		KbdFactory f=KbdFactory.getInstance();
		// a held Shift is released when the new layout has no such key
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_RIGHT);
		keh.init(f.getKbdLayout("spass03"));
		// The switch sends the release of the held Shift (53, then 181) because the new layout
		// lacks that key.
		assertEquals("[53, 181]", sent());

		// the 109 layout's left Shift clicked on the soft keyboard latches until the next key
		codes.removeAllElements();
		keh.init(f.getKbdLayout("pc109"));
		Short shift=new Short((short)41), a=new Short((short)29);
		keh.pressed(shift, KeyEventHandler.SOFTKEYBOARD);
		keh.released(shift, KeyEventHandler.SOFTKEYBOARD);
		keh.pressed(a, KeyEventHandler.SOFTKEYBOARD);
		keh.released(a, KeyEventHandler.SOFTKEYBOARD);
		// The Shift release (169) comes only after the release of A (157). The latch held the
		// Shift across the A.
		assertEquals("[41, 29, 157, 169]", sent());
	}
}
