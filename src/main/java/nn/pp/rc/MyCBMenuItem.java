/*
 * A checkbox menu item that carries an arbitrary object along with its label and checked state.
 */
package nn.pp.rc;

import java.awt.CheckboxMenuItem;

@SuppressWarnings("serial")
class MyCBMenuItem extends CheckboxMenuItem 
{
  public Object item;
  public MyCBMenuItem(String label, Object item, boolean checked)
  {
    super(label, checked);
    this.item = item;
  }
}
