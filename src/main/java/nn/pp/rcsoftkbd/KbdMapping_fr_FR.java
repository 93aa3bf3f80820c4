/*
 * Gives the French labels by laying plain, Shift and AltGr tables over a fresh en_US mapping;
 * KbdMapping_fr_BE in turn builds on an instance of this class. The tables move letters, so
 * indices 15, 16, 29, 38 and 43 become a, z, q, m and w. They also put the digits on Shift: index
 * 1 is & plain and 1 with Shift.
 */
package nn.pp.rcsoftkbd;

import java.util.Locale;

/**
 * The French (France) labels of the pc104 keys, as text: those of KbdMapping_en_US with the keys
 * that differ, plain and with Shift (41, 53), and the third signs, given with AltGr (57).
 */
public class KbdMapping_fr_FR extends KbdMapping {
  
  public KbdMapping_fr_FR() {
    // The static tables below are set when the class loads, so they are ready before this call.
    addMappings(new KbdMapping_en_US(), plain, shift, altgr);
  }
  
  public Locale getLocale() {
    // Locale.FRANCE is the shared constant for fr_FR, where most mappings here build a new Locale
    // on each call.
    return Locale.FRANCE;
  }
  
  private static MapDef[] plain = {
    new MapDef(  0, "²"),
    new MapDef(  1, "&"),
    new MapDef(  2, "é"),
    new MapDef(  3, "\""),
    new MapDef(  4, "'"),
    new MapDef(  5, "("),
    new MapDef(  6, "-"),
    new MapDef(  7, "è"),
    new MapDef(  8, "_"),
    new MapDef(  9, "ç"),
    new MapDef( 10, "à"),
    new MapDef( 11, ")"),
    new MapDef( 12, "="),
    new MapDef( 15, "a"),
    new MapDef( 16, "z"),
    new MapDef( 25, "^"),
    new MapDef( 26, "$"),
    new MapDef( 29, "q"),
    new MapDef( 38, "m"),
    new MapDef( 39, "ù"),
    new MapDef( 40, "*"),
    new MapDef( 42, "<"),
    new MapDef( 43, "w"),
    new MapDef( 49, ","),
    new MapDef( 50, ";"),
    new MapDef( 51, ":"),
    new MapDef( 52, "!"),
  };
  
  /**
   * Index 0 shows ² in both this table and the plain one, so Shift leaves that label unchanged.
   */
  private static MapDef[] shift = {
    new MapDef(  0, "²"),
    new MapDef(  1, "1"),
    new MapDef(  2, "2"),
    new MapDef(  3, "3"),
    new MapDef(  4, "4"),
    new MapDef(  5, "5"),
    new MapDef(  6, "6"),
    new MapDef(  7, "7"),
    new MapDef(  8, "8"),
    new MapDef(  9, "9"),
    new MapDef( 10, "0"),
    new MapDef( 11, "°"),
    new MapDef( 12, "+"),
    new MapDef( 15, "A"),
    new MapDef( 16, "Z"),
    new MapDef( 25, "¨"),
    new MapDef( 26, "£"),
    new MapDef( 29, "Q"),
    new MapDef( 38, "M"),
    new MapDef( 39, "%"),
    new MapDef( 40, "µ"),
    new MapDef( 42, ">"),
    new MapDef( 43, "W"),
    new MapDef( 49, "?"),
    new MapDef( 50, "."),
    new MapDef( 51, "/"),
    new MapDef( 52, "§"),
  };
  
  /**
   * Lists only the keys that have a third sign; for example, index 10 gives @.
   */
  private static MapDef[] altgr = {
    new MapDef(  2, "~"),
    new MapDef(  3, "#"),
    new MapDef(  4, "{"),
    new MapDef(  5, "["),
    new MapDef(  6, "|"),
    new MapDef(  7, "`"),
    new MapDef(  8, "\\"),
    new MapDef(  9, "^"),
    new MapDef( 10, "@"),
    new MapDef( 11, "]"),
    new MapDef( 12, "}"),
    new MapDef( 17, "€"),
    new MapDef( 26, "¤"),
  };
}
