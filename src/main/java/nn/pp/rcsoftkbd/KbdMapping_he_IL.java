package nn.pp.rcsoftkbd;

import java.util.Locale;

/**
 * The Hebrew (Israel) labels of the pc104 keys, as text: those of KbdMapping_en_US with the keys
 * that differ, plain and with Shift (41, 53), and the third signs, given with AltGr (57). Shift
 * gives the Latin capitals and signs of en_US. The class is named by the locale's toString(),
 * which is he_IL on current Java for the offered iw_IL.
 */
public class KbdMapping_he_IL extends KbdMapping {
  
  public KbdMapping_he_IL() {
    addMappings(new KbdMapping_en_US(), plain, shift, altgr);
  }
  
  public Locale getLocale() {
    return new Locale("iw", "IL");
  }
  
  /**
   * Only unshifted labels change: the Hebrew letters, the final forms on keys of their own, and a
   * few signs.
   */
  private static MapDef[] plain = {
    new MapDef(  0, ";"),
    new MapDef( 15, "/"),
    new MapDef( 16, "'"),
    new MapDef( 17, "ק"),
    new MapDef( 18, "ר"),
    new MapDef( 19, "א"),
    new MapDef( 20, "ט"),
    new MapDef( 21, "ו"),
    new MapDef( 22, "ן"),
    new MapDef( 23, "ם"),
    new MapDef( 24, "פ"),
    new MapDef( 29, "ש"),
    new MapDef( 30, "ד"),
    new MapDef( 31, "ג"),
    new MapDef( 32, "כ"),
    new MapDef( 33, "ע"),
    new MapDef( 34, "י"),
    new MapDef( 35, "ח"),
    new MapDef( 36, "ל"),
    new MapDef( 37, "ך"),
    new MapDef( 38, "ף"),
    new MapDef( 39, ","),
    new MapDef( 43, "ז"),
    new MapDef( 44, "ס"),
    new MapDef( 45, "ב"),
    new MapDef( 46, "ה"),
    new MapDef( 47, "נ"),
    new MapDef( 48, "מ"),
    new MapDef( 49, "צ"),
    new MapDef( 50, "ת"),
    new MapDef( 51, "ץ"),
    new MapDef( 52, "."),
  };
  
  /**
   * Empty, not null; every shifted label stays that of en_US.
   */
  private static MapDef[] shift = {};
  
  /**
   * Only the shekel and euro signs are added on AltGr.
   */
  private static MapDef[] altgr = {
    new MapDef(  4, "₪"),
    new MapDef( 17, "€"),
  };
}
