/*
 * Declares one method, handleFocus, which receives a component.
 */
package nn.pp.rc;

import java.awt.Component;

public interface FocusHandler {
  public void handleFocus( Component comp );
}
