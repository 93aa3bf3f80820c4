/*
 * Builds the German labels by copying the en_US tables and putting the entries below in place of
 * those with the same key number. Both Shift keys then share one merged table, and AltGr (57) gets
 * only the altgr entries.
 */
package nn.pp.rcsoftkbd;

import java.util.Locale;

/**
 * The German (Germany) labels of the pc104 keys, as text: those of KbdMapping_en_US with the
 * keys that differ, plain and with Shift (41, 53), and the third signs, given with AltGr (57).
 */
public class KbdMapping_de_DE extends KbdMapping {
  
  public KbdMapping_de_DE() {
    addMappings(new KbdMapping_en_US(), plain, shift, altgr);
  }
  
  public Locale getLocale() {
    return Locale.GERMANY;
  }
  
  /**
   * Keys 20 and 43 exchange y and z, and keys 38 to 40 take ö, ä and #.
   */
  private static MapDef[] plain = {
    new MapDef(  0, "^"),
    new MapDef( 11, "ß"),
    new MapDef( 12, "´"),
    new MapDef( 20, "z"),
    new MapDef( 25, "ü"),
    new MapDef( 26, "+"),
    new MapDef( 38, "ö"),
    new MapDef( 39, "ä"),
    new MapDef( 40, "#"),
    new MapDef( 42, "<"),
    new MapDef( 43, "y"),
    new MapDef( 52, "-"),
  };
  
  /**
   * Entries 50 and 51 replace the US < and > shown on the comma and period keys with ; and :.
   */
  private static MapDef[] shift = {
    new MapDef(  0, "°"),
    new MapDef(  2, "\""),
    new MapDef(  3, "§"),
    new MapDef(  6, "&"),
    new MapDef(  7, "/"),
    new MapDef(  8, "("),
    new MapDef(  9, ")"),
    new MapDef( 10, "="),
    new MapDef( 11, "?"),
    new MapDef( 12, "`"),
    new MapDef( 20, "Z"),
    new MapDef( 25, "Ü"),
    new MapDef( 26, "*"),
    new MapDef( 38, "Ö"),
    new MapDef( 39, "Ä"),
    new MapDef( 40, "'"),
    new MapDef( 42, ">"),
    new MapDef( 43, "Y"),
    new MapDef( 50, ";"),
    new MapDef( 51, ":"),
    new MapDef( 52, "_"),
  };
  
  /**
   * Key 15, which shows q in en_US, carries @ here, and key 11 (ß) carries the backslash.
   */
  private static MapDef[] altgr = {
    new MapDef(  2, "²"),
    new MapDef(  3, "³"),
    new MapDef(  7, "{"),
    new MapDef(  8, "["),
    new MapDef(  9, "]"),
    new MapDef( 10, "}"),
    new MapDef( 11, "\\"),
    new MapDef( 15, "@"),
    new MapDef( 17, "€"),
    new MapDef( 26, "~"),
    new MapDef( 42, "|"),
    new MapDef( 49, "µ"),
  };
}
