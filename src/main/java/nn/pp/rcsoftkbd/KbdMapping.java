package nn.pp.rcsoftkbd;

import java.awt.Image;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import nn.pp.rckbd.KeyDef;

/**
 * The labels of the soft keyboard keys for one locale: one table of MapDefs for each modifier
 * key number that changes the labels, KeyDef.SHORTNOP for the unmodified keys. A subclass is
 * found by name (KbdFactory.MAPPING_CLASS + "_" + locale) and fills the tables in its no-arg
 * constructor.
 */
public abstract class KbdMapping {
  
  /**
   * The keys are Short modifier key numbers. Short compares by value, so a fresh new Short(41)
   * finds the table stored under another Short(41).
   */
  private Hashtable mappings = new Hashtable();
  
  public abstract Locale getLocale();
  
  /**
   * Sets the table for the given modifier; a key missing from a modifier's table keeps the label
   * it has.
   */
  protected void addMapping(Short modifier, MapDef[] mapdefs) {
    // A second table for the same modifier replaces the first one.
    mappings.put(modifier, mapdefs);
  }
  
  /**
   * Sets the plain and the Shift (left 41, right 53) tables to those of base with the given
   * labels put in place of base's labels for the same key numbers, and the AltGr (57) table to
   * altgr (none when null).
   */
  protected void addMappings(KbdMapping base, MapDef[] plain, MapDef[] shift, MapDef[] altgr) {
    // base must have a plain table and a left-Shift (41) table, or change is handed null.
    addMapping(KeyDef.SHORTNOP, change(base.getMapDefs(KeyDef.SHORTNOP), plain));
    MapDef[] shifted = change(base.getMapDefs(new Short((short)41)), shift);
    addMapping(new Short((short)41), shifted);
    // Both Shift keys share one array.
    addMapping(new Short((short)53), shifted);
    // Only the given AltGr table is set; base's AltGr table, if any, is not taken over.
    if (altgr != null) addMapping(new Short((short)57), altgr);
  }
  
  private static MapDef[] change(MapDef[] table, MapDef[] labels) {
    Vector v = new Vector();
    // New labels come first, then base's entries for keys not relabelled. For example, relabelling
    // 3 keys of a 100-key table gives 3 + 97 entries.
    for (int i = 0; i < labels.length; i++) v.addElement(labels[i]);
    for (int i = 0; i < table.length; i++) {
      int j = 0;
      while (j < labels.length && labels[j].keynr != table[i].keynr) j++;
      if (j == labels.length) v.addElement(table[i]);
    }
    MapDef[] changed = new MapDef[v.size()];
    v.copyInto(changed);
    return changed;
  }
  
  public MapDef getMapDef(Short keynr, Short modifier) {
    MapDef[] map = getMapDefs(modifier);
    // Null when no table exists for the modifier.
    if (map == null) return null;
    for (int i = 0; i < map.length; i++) {
      // The first entry with the key number wins.
      if (map[i].keynr == keynr.shortValue()) return map[i];
    }
    return null;
  }
  
  public MapDef[] getMapDefs(Short modifier) {
    return (MapDef[])mappings.get(modifier);
  }
  
  public boolean hasMapping(Short modifier) {
    return mappings.containsKey(modifier);
  }
  
  /**
   * The strip of key pictures for the given modifier; null when the labels are drawn as text.
   */
  public Image getKeyImg(Short modifier) {
    // null by default, so labels are drawn as text.
    return null;
  }
  
  /**
   * The x position of the picture with the given index in the key image.
   */
  public int getImageXPos(int imgidx) {
    return 0;
  }
  
  public int getKeyImgHeight() {
    return 0;
  }
}
