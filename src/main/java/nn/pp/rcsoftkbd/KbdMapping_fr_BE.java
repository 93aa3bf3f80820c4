package nn.pp.rcsoftkbd;

import java.util.Locale;

/**
 * The French (Belgium) labels of the pc104 keys, as text: those of KbdMapping_fr_FR with the
 * keys that differ, plain and with Shift (41, 53), and the third signs, given with AltGr (57).
 */
public class KbdMapping_fr_BE extends KbdMapping {
  
  public KbdMapping_fr_BE() {
    // Builds on fr_FR, not en_US, so the AZERTY letters and digits come from there; nl_BE shares
    // these tables through its superclass.
    addMappings(new KbdMapping_fr_FR(), plain, shift, altgr);
  }
  
  public Locale getLocale() {
    return new Locale("fr", "BE");
  }
  
  private static MapDef[] plain = {
    new MapDef(  6, "§"),
    new MapDef(  8, "!"),
    new MapDef( 12, "-"),
    new MapDef( 40, "µ"),
    new MapDef( 52, "="),
  };
  
  /**
   * Key 0 has no plain entry, so only its shifted label differs from fr_FR.
   */
  private static MapDef[] shift = {
    new MapDef(  0, "³"),
    new MapDef( 12, "_"),
    new MapDef( 26, "*"),
    new MapDef( 40, "£"),
    new MapDef( 52, "+"),
  };
  
  private static MapDef[] altgr = {
    new MapDef(  1, "|"),
    new MapDef(  2, "@"),
    new MapDef(  3, "#"),
    new MapDef(  6, "^"),
    new MapDef(  9, "{"),
    new MapDef( 10, "}"),
    new MapDef( 17, "€"),
    new MapDef( 25, "["),
    new MapDef( 26, "]"),
    new MapDef( 39, "´"),
    new MapDef( 40, "`"),
    new MapDef( 42, "\\"),
    new MapDef( 52, "~"),
  };
}
