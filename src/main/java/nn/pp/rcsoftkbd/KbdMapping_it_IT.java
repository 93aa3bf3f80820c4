package nn.pp.rcsoftkbd;

import java.util.Locale;

/**
 * The Italian (Italy) labels of the pc104 keys, as text: those of KbdMapping_en_US with the keys
 * that differ, plain and with Shift (41, 53), and the third signs, given with AltGr (57).
 */
public class KbdMapping_it_IT extends KbdMapping {
  
  public KbdMapping_it_IT() {
    addMappings(new KbdMapping_en_US(), plain, shift, altgr);
  }
  
  public Locale getLocale() {
    // Locale.ITALY is a shared constant, unlike the new Locale most mappings build; compare with
    // equals either way.
    return Locale.ITALY;
  }
  
  private static MapDef[] plain = {
    new MapDef(  0, "\\"),
    new MapDef( 11, "'"),
    new MapDef( 12, "ì"),
    new MapDef( 25, "è"),
    new MapDef( 26, "+"),
    new MapDef( 38, "ò"),
    new MapDef( 39, "à"),
    new MapDef( 40, "ù"),
    new MapDef( 42, "<"),
    new MapDef( 52, "-"),
  };
  
  private static MapDef[] shift = {
    new MapDef(  0, "|"),
    new MapDef(  2, "\""),
    new MapDef(  3, "£"),
    new MapDef(  6, "&"),
    new MapDef(  7, "/"),
    new MapDef(  8, "("),
    new MapDef(  9, ")"),
    new MapDef( 10, "="),
    new MapDef( 11, "?"),
    new MapDef( 12, "^"),
    new MapDef( 25, "é"),
    new MapDef( 26, "*"),
    new MapDef( 38, "ç"),
    new MapDef( 39, "°"),
    new MapDef( 40, "§"),
    new MapDef( 42, ">"),
    new MapDef( 50, ";"),
    new MapDef( 51, ":"),
    new MapDef( 52, "_"),
  };
  
  /**
   * AltGr gives @ and # on the ò and à keys (38, 39), and the brackets on 25 and 26.
   */
  private static MapDef[] altgr = {
    new MapDef( 17, "€"),
    new MapDef( 25, "["),
    new MapDef( 26, "]"),
    new MapDef( 38, "@"),
    new MapDef( 39, "#"),
  };
}
