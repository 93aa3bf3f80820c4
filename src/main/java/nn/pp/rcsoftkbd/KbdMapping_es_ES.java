/*
 * Gives the Spanish labels by building on a fresh en_US mapping and laying three static tables of
 * (key index, label) pairs over it: one for plain, one for Shift and one for AltGr. Each table
 * lists only the indices whose label differs. For example, index 38 becomes ñ plain and Ñ with
 * Shift. KbdMapping_pt_PT builds on an instance of this class in the same way.
 */
package nn.pp.rcsoftkbd;

import java.util.Locale;

/**
 * The Spanish (Spain) labels of the pc104 keys, as text: those of KbdMapping_en_US with the keys
 * that differ, plain and with Shift (41, 53), and the third signs, given with AltGr (57).
 */
public class KbdMapping_es_ES extends KbdMapping {
  
  public KbdMapping_es_ES() {
    // The tables are static, so they are filled when the class loads, before this constructor
    // passes them on, even though they are declared below it.
    addMappings(new KbdMapping_en_US(), plain, shift, altgr);
  }
  
  public Locale getLocale() {
    return new Locale("es", "ES");
  }
  
  private static MapDef[] plain = {
    new MapDef(  0, "º"),
    new MapDef( 11, "'"),
    new MapDef( 12, "¡"),
    new MapDef( 25, "`"),
    new MapDef( 26, "+"),
    new MapDef( 38, "ñ"),
    new MapDef( 39, "´"),
    new MapDef( 40, "ç"),
    new MapDef( 42, "<"),
    new MapDef( 52, "-"),
  };
  
  private static MapDef[] shift = {
    new MapDef(  0, "ª"),
    new MapDef(  2, "\""),
    new MapDef(  3, "·"),
    new MapDef(  6, "&"),
    new MapDef(  7, "/"),
    new MapDef(  8, "("),
    new MapDef(  9, ")"),
    new MapDef( 10, "="),
    new MapDef( 11, "?"),
    new MapDef( 12, "¿"),
    new MapDef( 25, "^"),
    new MapDef( 26, "*"),
    new MapDef( 38, "Ñ"),
    new MapDef( 39, "¨"),
    new MapDef( 40, "Ç"),
    new MapDef( 42, ">"),
    new MapDef( 50, ";"),
    new MapDef( 51, ":"),
    new MapDef( 52, "_"),
  };
  
  private static MapDef[] altgr = {
    new MapDef(  0, "\\"),
    new MapDef(  1, "|"),
    new MapDef(  2, "@"),
    new MapDef(  3, "#"),
    new MapDef(  4, "~"),
    new MapDef(  6, "¬"),
    new MapDef( 17, "€"),
    new MapDef( 25, "["),
    new MapDef( 26, "]"),
    new MapDef( 39, "{"),
    new MapDef( 40, "}"),
  };
}
