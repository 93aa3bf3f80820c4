package nn.pp.rcsoftkbd;

import java.util.Locale;

/**
 * The Portuguese (Portugal) labels of the pc104 keys, as text: those of KbdMapping_es_ES with
 * the keys that differ, plain and with Shift (41, 53), and the third signs, given with AltGr
 * (57).
 */
public class KbdMapping_pt_PT extends KbdMapping {
  
  public KbdMapping_pt_PT() {
    // Builds on es_ES, not en_US: the shifted digits come from there, and es_ES changes reach
    // every key not listed here.
    addMappings(new KbdMapping_es_ES(), plain, shift, altgr);
  }
  
  public Locale getLocale() {
    return new Locale("pt", "PT");
  }
  
  private static MapDef[] plain = {
    new MapDef(  0, "\\"),
    new MapDef( 12, "«"),
    new MapDef( 25, "+"),
    new MapDef( 26, "´"),
    new MapDef( 38, "ç"),
    new MapDef( 39, "º"),
    new MapDef( 40, "~"),
  };
  
  /**
   * Key 3 is listed to replace the Spanish · with #.
   */
  private static MapDef[] shift = {
    new MapDef(  0, "|"),
    new MapDef(  3, "#"),
    new MapDef( 12, "»"),
    new MapDef( 25, "*"),
    new MapDef( 26, "`"),
    new MapDef( 38, "Ç"),
    new MapDef( 39, "ª"),
    new MapDef( 40, "^"),
  };
  
  private static MapDef[] altgr = {
    new MapDef(  2, "@"),
    new MapDef(  3, "£"),
    new MapDef(  4, "§"),
    new MapDef(  7, "{"),
    new MapDef(  8, "["),
    new MapDef(  9, "]"),
    new MapDef( 10, "}"),
    new MapDef( 17, "€"),
    new MapDef( 25, "¨"),
  };
}
