package nn.pp.rcsoftkbd;

import java.util.Locale;

/**
 * The German (Switzerland) labels of the pc104 keys, as text: those of KbdMapping_de_DE with the
 * keys that differ, plain and with Shift (41, 53), and the third signs, given with AltGr (57).
 */
public class KbdMapping_de_CH extends KbdMapping {
  
  public KbdMapping_de_CH() {
    // Built on KbdMapping_de_DE, which is itself built on KbdMapping_en_US. de_DE's AltGr labels
    // are not inherited; only the list below applies.
    addMappings(new KbdMapping_de_DE(), plain, shift, altgr);
  }
  
  public Locale getLocale() {
    return new Locale("de", "CH");
  }
  
  private static MapDef[] plain = {
    new MapDef(  0, "§"),
    new MapDef( 11, "'"),
    new MapDef( 12, "^"),
    new MapDef( 26, "¨"),
    new MapDef( 40, "$"),
  };
  
  /**
   * A key not listed keeps de_DE's Shift label, or en_US's when de_DE has none. Key 1 thus changes
   * en_US's "!" to "+".
   */
  private static MapDef[] shift = {
    new MapDef(  1, "+"),
    new MapDef(  3, "*"),
    new MapDef(  4, "ç"),
    new MapDef( 25, "è"),
    new MapDef( 26, "!"),
    new MapDef( 38, "é"),
    new MapDef( 39, "à"),
    new MapDef( 40, "£"),
  };
  
  private static MapDef[] altgr = {
    new MapDef(  1, "¦"),
    new MapDef(  2, "@"),
    new MapDef(  3, "#"),
    new MapDef(  6, "¬"),
    new MapDef(  7, "|"),
    new MapDef(  8, "¢"),
    new MapDef( 11, "´"),
    new MapDef( 12, "~"),
    new MapDef( 17, "€"),
    new MapDef( 25, "["),
    new MapDef( 26, "]"),
    new MapDef( 39, "{"),
    new MapDef( 40, "}"),
    new MapDef( 42, "\\"),
  };
}
