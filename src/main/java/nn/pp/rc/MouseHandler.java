package nn.pp.rc;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

/**
 * Base of the console's mouse handlers. The canvas hands each mouse event to the current
 * handler, in the device's screen coordinates; the handler sends it to the device through proto.
 */
public abstract class MouseHandler implements ActionListener
{
	/** The console canvas the events come from */
	protected Component comp;
	/** Where the pointer events go; set by the protocol handler when a connection starts */
	protected RCProto proto;
	/** Last pointer position seen on the canvas */
	Point oldPos = new Point(0, 0);

	public MouseHandler(Component comp)
	{
		this.comp = comp;
	}

	/**
	 * The buttons held down during the event, as the device wants them: 1 left, 2 middle,
	 * 4 right.
	 */
	protected int getPointerMask(MouseEvent me)
	{
		// Extended modifiers give the state after the event, so a release leaves out its own
		// button. The left button held while the right is pressed gives 5.
		int mods = me.getModifiersEx();
		int mask = 0;
		if ((mods & InputEvent.BUTTON1_DOWN_MASK) != 0)
			mask |= 1;
		if ((mods & InputEvent.BUTTON2_DOWN_MASK) != 0)
			mask |= 2;
		if ((mods & InputEvent.BUTTON3_DOWN_MASK) != 0)
			mask |= 4;
		// Other buttons are not reported.
		return mask;
	}

	/** The mask is read from each event, so there is nothing kept here to forget */
	protected void clearPointerMask()
	{
	}

	protected abstract void processMouseEvent(MouseEvent me);

	/** True when the device's pointer must be kept in step with the local one (sync controls) */
	public abstract boolean needMouseHandling();

	/** Called by the canvas when the mouse sync hotkey is pressed */
	public abstract void handleMouseSyncKey();

	/** The button mask last sent */
	public abstract int getPointerMask();
}
