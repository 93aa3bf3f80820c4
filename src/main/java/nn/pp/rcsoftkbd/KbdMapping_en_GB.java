package nn.pp.rcsoftkbd;

import java.util.Locale;

/**
 * The English (United Kingdom) labels of the pc104 keys, as text: those of KbdMapping_en_US with
 * the keys that differ, plain and with Shift (41, 53), and the third signs, given with AltGr
 * (57).
 */
public class KbdMapping_en_GB extends KbdMapping {
  
  public KbdMapping_en_GB() {
    // Only the keys below differ from KbdMapping_en_US; en_US has no AltGr table, so altgr is the
    // whole one.
    addMappings(new KbdMapping_en_US(), plain, shift, altgr);
  }
  
  public Locale getLocale() {
    return Locale.UK;
  }
  
  /**
   * Only key 40 differs from en_US when unshifted.
   */
  private static MapDef[] plain = {
    new MapDef( 40, "#"),
  };
  
  private static MapDef[] shift = {
    new MapDef(  0, "¬"),
    new MapDef(  2, "\""),
    new MapDef(  3, "£"),
    new MapDef( 39, "@"),
    new MapDef( 40, "~"),
  };
  
  private static MapDef[] altgr = {
    new MapDef(  0, "¦"),
    new MapDef(  4, "€"),
  };
}
