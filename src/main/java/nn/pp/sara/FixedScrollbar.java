/*
 * An AWT scrollbar whose minimum and preferred size use the width given at construction, along
 * with the platform's minimum height.
 */
package nn.pp.sara;

import java.awt.Dimension;
import java.awt.Scrollbar;

class FixedScrollbar extends Scrollbar {
  int width;
  Dimension mydim;

  FixedScrollbar(int orientation, int width) {
    super(orientation);
    this.width = width;
  }

  public Dimension getMinimumSize() {
    // This size is built on the first call and cached, so later changes to width are ignored.
    if (mydim == null)
      mydim = new Dimension(width, super.getMinimumSize().height);
    return mydim;
  }
  
  public Dimension getPreferredSize() {
    return getMinimumSize();

  }
}
