package nn.pp.rc;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Label;

/**
 * A label that keeps the size of the text it was built with, whatever text it shows later.
 */
public class FixedLabel extends Label {
  private String sizeText;

  public FixedLabel(String text) {
    super(text);
    sizeText = text;
  }

  public Dimension getPreferredSize() {
    // A fallback font for when none is set yet, e.g. before the label is in a container.
    FontMetrics fm = getFontMetrics(getFont() != null ? getFont() : new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
    return new Dimension(fm.stringWidth(sizeText) + 10, fm.getHeight() + 4);
  }

  /**
   * Never smaller than the build text.
   */
  public Dimension getMinimumSize() {
    return getPreferredSize();
  }
}
