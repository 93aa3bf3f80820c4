/*
 * Declares the soft keyboard that the key event handler mirrors key presses, releases and active
 * modifiers onto.
 */
package nn.pp.rckbd;

import java.awt.Component;
import java.awt.Panel;
import java.awt.Window;
import java.util.Locale;

/** Interface for a soft keyboard */
public interface SoftKbd
{
	public void init(KeyEventHandler parent, Locale loc, String boardname, boolean interactive);

	public void setLayout(KbdLayout layout);

	public void setLayout(String layout);

	public void setMapping(Locale loc);

	/**
	 * The handler first passes KeyDef.SHORTNOP, then each held modifier that hasMapping accepts.
	 */
	public void changeModifier(Short modifier);

	public void setClicked(Short keynr, boolean clicked);

	public boolean hasMapping(Short keynr);

	public String getKeyString(Short keynr, Short modifier);

	public Window getAsWindow(Component focus);

	public Panel getAsPanel();
}
