package nn.pp.rcsoftkbd;

import java.util.Locale;

/**
 * The Norwegian (Norway) labels of the pc104 keys, as text: those of KbdMapping_sv_SE with the
 * keys that differ, plain and with Shift (41, 53), and the third signs, given with AltGr (57).
 */
public class KbdMapping_no_NO extends KbdMapping {
  
  public KbdMapping_no_NO() {
    // Builds on sv_SE, so only keys 0, 12, 38 and 39 and the AltGr signs are listed; changes to
    // sv_SE reach this mapping too.
    addMappings(new KbdMapping_sv_SE(), plain, shift, altgr);
  }
  
  public Locale getLocale() {
    return new Locale("no", "NO");
  }
  
  private static MapDef[] plain = {
    new MapDef(  0, "|"),
    new MapDef( 12, "\\"),
    new MapDef( 38, "ø"),
    new MapDef( 39, "æ"),
  };
  
  private static MapDef[] shift = {
    new MapDef(  0, "§"),
    new MapDef( 38, "Ø"),
    new MapDef( 39, "Æ"),
  };
  
  private static MapDef[] altgr = {
    new MapDef(  2, "@"),
    new MapDef(  3, "£"),
    new MapDef(  4, "$"),
    new MapDef(  7, "{"),
    new MapDef(  8, "["),
    new MapDef(  9, "]"),
    new MapDef( 10, "}"),
    new MapDef( 12, "´"),
    new MapDef( 17, "€"),
    new MapDef( 26, "~"),
    new MapDef( 49, "µ"),
  };
}
