/*
 * A Label showing its popup's title followed by a down arrow, which opens that PopupMenu just
 * below itself on a mouse press.
 */
package nn.pp.rc;

import java.awt.AWTEvent;
import java.awt.Label;
import java.awt.PopupMenu;
import java.awt.event.MouseEvent;

/**
 * A label that opens its popup menu (e.g. "Options") when clicked.
 */
public class MenuLabel extends Label
{
	private PopupMenu popup;

	public MenuLabel(PopupMenu popup)
	{
		super(popup.getLabel() + " \u25bc");
		this.popup = popup;
		// The popup must belong to a component before show can place it relative to this label.
		add(popup);
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}

	protected void processMouseEvent(MouseEvent e)
	{
		// Opening at y equal to the label's height puts the menu directly below it.
		if (e.getID() == MouseEvent.MOUSE_PRESSED && isEnabled())
			popup.show(this, 0, getSize().height);
		super.processMouseEvent(e);
	}
}
