/*
 * Gives the Swedish labels by laying plain, Shift and AltGr tables over a fresh en_US mapping.
 * KbdMapping_fi_FI inherits this constructor and its tables unchanged, and KbdMapping_no_NO builds
 * on an instance of this class, so a change here shows in both.
 */
package nn.pp.rcsoftkbd;

import java.util.Locale;

/**
 * The Swedish (Sweden) labels of the pc104 keys, as text: those of KbdMapping_en_US with the
 * keys that differ, plain and with Shift (41, 53), and the third signs, given with AltGr (57).
 */
public class KbdMapping_sv_SE extends KbdMapping {
  
  public KbdMapping_sv_SE() {
    // The static tables are set when the class loads, before this call.
    addMappings(new KbdMapping_en_US(), plain, shift, altgr);
  }
  
  public Locale getLocale() {
    return new Locale("sv", "SE");
  }
  
  private static MapDef[] plain = {
    new MapDef(  0, "§"),
    new MapDef( 11, "+"),
    new MapDef( 12, "´"),
    new MapDef( 25, "å"),
    new MapDef( 26, "¨"),
    new MapDef( 38, "ö"),
    new MapDef( 39, "ä"),
    new MapDef( 40, "'"),
    new MapDef( 42, "<"),
    new MapDef( 52, "-"),
  };
  
  /**
   * Index 4 shows ¤ here, while its AltGr label is $.
   */
  private static MapDef[] shift = {
    new MapDef(  0, "½"),
    new MapDef(  2, "\""),
    new MapDef(  4, "¤"),
    new MapDef(  6, "&"),
    new MapDef(  7, "/"),
    new MapDef(  8, "("),
    new MapDef(  9, ")"),
    new MapDef( 10, "="),
    new MapDef( 11, "?"),
    new MapDef( 12, "`"),
    new MapDef( 25, "Å"),
    new MapDef( 26, "^"),
    new MapDef( 38, "Ö"),
    new MapDef( 39, "Ä"),
    new MapDef( 40, "*"),
    new MapDef( 42, ">"),
    new MapDef( 50, ";"),
    new MapDef( 51, ":"),
    new MapDef( 52, "_"),
  };
  
  /**
   * Index 11 gives a backslash and index 42 a vertical bar only through AltGr.
   */
  private static MapDef[] altgr = {
    new MapDef(  2, "@"),
    new MapDef(  3, "£"),
    new MapDef(  4, "$"),
    new MapDef(  7, "{"),
    new MapDef(  8, "["),
    new MapDef(  9, "]"),
    new MapDef( 10, "}"),
    new MapDef( 11, "\\"),
    new MapDef( 17, "€"),
    new MapDef( 26, "~"),
    new MapDef( 42, "|"),
    new MapDef( 49, "µ"),
  };
}
