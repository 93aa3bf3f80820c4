package nn.pp.rcsoftkbd;

import java.util.Locale;

/**
 * The Japanese (Japan) labels of the pc104 keys, as text: those of KbdMapping_en_US with the
 * keys that differ, plain and with Shift (41, 53).
 */
public class KbdMapping_ja_JP extends KbdMapping {
  
  public KbdMapping_ja_JP() {
    // No AltGr table is passed, so no third signs are set.
    addMappings(new KbdMapping_en_US(), plain, shift, null);
  }
  
  public Locale getLocale() {
    return Locale.JAPAN;
  }
  
  /**
   * Key 0 carries the same two-character label plain and shifted, so neither level keeps the en_US
   * one.
   */
  private static MapDef[] plain = {
    new MapDef(  0, "半/全"),
    new MapDef( 12, "^"),
    new MapDef( 25, "@"),
    new MapDef( 26, "["),
    new MapDef( 39, ":"),
    new MapDef( 40, "]"),
  };
  
  private static MapDef[] shift = {
    new MapDef(  0, "半/全"),
    new MapDef(  2, "\""),
    new MapDef(  6, "&"),
    new MapDef(  7, "'"),
    new MapDef(  8, "("),
    new MapDef(  9, ")"),
    new MapDef( 10, "0"),
    new MapDef( 11, "="),
    new MapDef( 12, "~"),
    new MapDef( 25, "`"),
    new MapDef( 26, "{"),
    new MapDef( 38, "+"),
    new MapDef( 39, "*"),
    new MapDef( 40, "}"),
    new MapDef( 42, "_"),
  };
}
