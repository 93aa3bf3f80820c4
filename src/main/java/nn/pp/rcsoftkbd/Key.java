package nn.pp.rcsoftkbd;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;

import nn.pp.rckbd.KeyDef;

/**
 * One key on the soft keyboard: its definition, its current label, where it sits on the canvas
 * and the colour it is drawn with (plain, under the mouse or pressed).
 */
public class Key {
  
  /**
   * Backgrounds for the three states; changeColor picks one whenever over or clicked changes.
   */
  public static final Color NORMALCOLOR = new Color(212, 208, 200);
  public static final Color OVERCOLOR = new Color(232, 232, 248);
  public static final Color CLICKEDCOLOR = new Color(160, 160, 176);
  
  public KeyDef keydef;
  public MapDef mapdef;
  public Point pos;
  public Dimension size;
  public Color backgroundcolor = NORMALCOLOR;
  public Short shortnumber;
  
  private SoftKbdImpl parent;
  private boolean over = false;
  private boolean clicked = false;
  
  public Key(SoftKbdImpl parent, KeyDef keydef, MapDef mapdef, Dimension size, Point pos) {
    this.parent = parent;
    this.keydef = keydef;
    this.mapdef = mapdef;
    this.size = size;
    this.pos = pos;
    // The key number is boxed once here, into shortnumber.
    shortnumber = new Short(keydef.keynr);
  }
  
  public boolean contains(Point p) {
    // Half-open bounds: a key at x 10 with width 40 contains x 10 to 49, so neighbours sharing an
    // edge never both match.
    return p.x >= pos.x && p.x < pos.x + size.width
      && p.y >= pos.y && p.y < pos.y + size.height;
  }
  
  public boolean isOver() {
    return over;
  }
  
  public void setOver(boolean over) {
    this.over = over;
    changeColor();
  }
  
  public boolean isClicked() {
    return clicked;
  }
  
  public void setClicked(boolean clicked) {
    this.clicked = clicked;
    changeColor();
  }
  
  public void changeMapDef(MapDef mapdef) {
    // No repaint is asked for here, unlike setOver and setClicked.
    this.mapdef = mapdef;
  }
  
  // a pressed key shows pressed, under the mouse or not
  private void changeColor() {
    if (clicked) backgroundcolor = CLICKEDCOLOR;
    else if (over) backgroundcolor = OVERCOLOR;
    else backgroundcolor = NORMALCOLOR;
    parent.repaint(this);
  }
}
