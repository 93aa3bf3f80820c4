/*
 * Forwards AWT mouse events to the remote side as pointer events that carry the event's own x and
 * y, together with the button mask taken from the last press or release. Moves and drags reuse
 * that stored mask. The sync key sends a fast mouse sync request, and getPointerMask reports the
 * stored mask.
 */
package nn.pp.rc;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;

public class MouseHandlerAbsolute extends MouseHandler
{
  /**
   * Button mask from the latest press or release; it is also sent with every later move and drag.
   */
  int pointerMask = 0;
  
  public MouseHandlerAbsolute(Component comp)
  {
    super(comp);
  }
  
  protected void processMouseEvent(java.awt.event.MouseEvent me)
  {
    int eID = me.getID();
    // Cases fall through: a press first takes focus, press and release refresh the mask, and all
    // four kinds then send a single pointer event. Entering or leaving sends nothing.
    switch(eID) {
    case MouseEvent.MOUSE_PRESSED:
      comp.requestFocus();
    case MouseEvent.MOUSE_RELEASED:
      pointerMask = getPointerMask(me);
    case MouseEvent.MOUSE_MOVED:
    case MouseEvent.MOUSE_DRAGGED:
    {
      try {
        // Write failures are swallowed, so a lost connection does not interrupt event dispatch.
        proto.writePointerEvent(false, me.getX(), me.getY(), 0, pointerMask);
      } catch (IOException e) {
      }
      break;
    }
    case MouseEvent.MOUSE_ENTERED:
    case MouseEvent.MOUSE_EXITED:
      clearPointerMask();
      break;
    }
    oldPos.x = me.getX();
    oldPos.y = me.getY();
  }
  
  @Override
  public void actionPerformed(ActionEvent e)
  {
  }

  @Override
  public boolean needMouseHandling()
  {
    return true;
  }

  @Override
  public void handleMouseSyncKey()
  {
    try {
      proto.writeMouseSyncEvent(RFBproto.MouseSyncFast);
    } catch (Exception ec) {
      ec.printStackTrace();
    }
  }

  @Override
  public int getPointerMask()
  {
    return pointerMask;
  }
}
