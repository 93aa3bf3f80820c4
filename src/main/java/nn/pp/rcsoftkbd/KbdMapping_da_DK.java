package nn.pp.rcsoftkbd;

import java.util.Locale;

/**
 * The Danish (Denmark) labels of the pc104 keys, as text: those of KbdMapping_sv_SE with the
 * keys that differ, plain and with Shift (41, 53), and the third signs, given with AltGr (57).
 */
public class KbdMapping_da_DK extends KbdMapping {
  
  public KbdMapping_da_DK() {
    // The plain and Shift tables are KbdMapping_sv_SE's with the keys below relabelled. The AltGr
    // table is only the one given here.
    addMappings(new KbdMapping_sv_SE(), plain, shift, altgr);
  }
  
  public Locale getLocale() {
    return new Locale("da", "DK");
  }
  
  /**
   * Only keys 0, 38 and 39 change; every other plain label stays KbdMapping_sv_SE's.
   */
  private static MapDef[] plain = {
    new MapDef(  0, "½"),
    new MapDef( 38, "æ"),
    new MapDef( 39, "ø"),
  };
  
  private static MapDef[] shift = {
    new MapDef(  0, "§"),
    new MapDef( 38, "Æ"),
    new MapDef( 39, "Ø"),
  };
  
  private static MapDef[] altgr = {
    new MapDef(  2, "@"),
    new MapDef(  3, "£"),
    new MapDef(  4, "$"),
    new MapDef(  7, "{"),
    new MapDef(  8, "["),
    new MapDef(  9, "]"),
    new MapDef( 10, "}"),
    new MapDef( 12, "|"),
    new MapDef( 17, "€"),
    new MapDef( 26, "~"),
    new MapDef( 42, "\\"),
    new MapDef( 49, "µ"),
  };
}
