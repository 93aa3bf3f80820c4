/*
 * Gives the Russian labels by laying plain and Shift tables over a fresh en_US mapping; it passes
 * null where other mappings pass an AltGr table, as it defines none. Most letter keys get Cyrillic
 * letters, lower case plain and the same letter in upper case with Shift, so index 15 is й plain
 * and Й with Shift.
 */
package nn.pp.rcsoftkbd;

import java.util.Locale;

/**
 * The Russian (Russia) labels of the pc104 keys, as text: those of KbdMapping_en_US with the
 * keys that differ, plain and with Shift (41, 53).
 */
public class KbdMapping_ru_RU extends KbdMapping {
  
  public KbdMapping_ru_RU() {
    // The tables are static, so they exist before the constructor runs, though they are declared
    // after it.
    addMappings(new KbdMapping_en_US(), plain, shift, null);
  }
  
  public Locale getLocale() {
    return new Locale("ru", "RU");
  }
  
  /**
   * Apart from letters, only index 52 changes here, to a full stop; its Shift label is a comma.
   */
  private static MapDef[] plain = {
    new MapDef(  0, "ё"),
    new MapDef( 15, "й"),
    new MapDef( 16, "ц"),
    new MapDef( 17, "у"),
    new MapDef( 18, "к"),
    new MapDef( 19, "е"),
    new MapDef( 20, "н"),
    new MapDef( 21, "г"),
    new MapDef( 22, "ш"),
    new MapDef( 23, "щ"),
    new MapDef( 24, "з"),
    new MapDef( 25, "х"),
    new MapDef( 26, "ъ"),
    new MapDef( 29, "ф"),
    new MapDef( 30, "ы"),
    new MapDef( 31, "в"),
    new MapDef( 32, "а"),
    new MapDef( 33, "п"),
    new MapDef( 34, "р"),
    new MapDef( 35, "о"),
    new MapDef( 36, "л"),
    new MapDef( 37, "д"),
    new MapDef( 38, "ж"),
    new MapDef( 39, "э"),
    new MapDef( 43, "я"),
    new MapDef( 44, "ч"),
    new MapDef( 45, "с"),
    new MapDef( 46, "м"),
    new MapDef( 47, "и"),
    new MapDef( 48, "т"),
    new MapDef( 49, "ь"),
    new MapDef( 50, "б"),
    new MapDef( 51, "ю"),
    new MapDef( 52, "."),
  };
  
  /**
   * Digit-row indices 1, 5 and 8 to 10 are absent, so they keep the base labels with Shift;
   * indices 40 and 42 both give a slash.
   */
  private static MapDef[] shift = {
    new MapDef(  0, "Ё"),
    new MapDef(  2, "\""),
    new MapDef(  3, "№"),
    new MapDef(  4, ";"),
    new MapDef(  6, ":"),
    new MapDef(  7, "?"),
    new MapDef( 15, "Й"),
    new MapDef( 16, "Ц"),
    new MapDef( 17, "У"),
    new MapDef( 18, "К"),
    new MapDef( 19, "Е"),
    new MapDef( 20, "Н"),
    new MapDef( 21, "Г"),
    new MapDef( 22, "Ш"),
    new MapDef( 23, "Щ"),
    new MapDef( 24, "З"),
    new MapDef( 25, "Х"),
    new MapDef( 26, "Ъ"),
    new MapDef( 29, "Ф"),
    new MapDef( 30, "Ы"),
    new MapDef( 31, "В"),
    new MapDef( 32, "А"),
    new MapDef( 33, "П"),
    new MapDef( 34, "Р"),
    new MapDef( 35, "О"),
    new MapDef( 36, "Л"),
    new MapDef( 37, "Д"),
    new MapDef( 38, "Ж"),
    new MapDef( 39, "Э"),
    new MapDef( 40, "/"),
    new MapDef( 42, "/"),
    new MapDef( 43, "Я"),
    new MapDef( 44, "Ч"),
    new MapDef( 45, "С"),
    new MapDef( 46, "М"),
    new MapDef( 47, "И"),
    new MapDef( 48, "Т"),
    new MapDef( 49, "Ь"),
    new MapDef( 50, "Б"),
    new MapDef( 51, "Ю"),
    new MapDef( 52, ","),
  };
}
