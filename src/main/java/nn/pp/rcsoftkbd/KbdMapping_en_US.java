/*
 * Holds the base tables that other locales build on: one unmodified label per key number, and a
 * Shift table with only the keys whose label changes. The constructor registers the same Shift
 * array under key numbers 41 and 53, so either Shift key finds it. Key numbers follow the keyboard
 * rows. The Windows and Menu keys use 105 to 107, and the numeric pad is listed in its visual
 * order rather than by number.
 */
package nn.pp.rcsoftkbd;

import java.util.Locale;

import nn.pp.rckbd.KeyDef;

/**
 * The US English labels of the pc104 keys, as text: the plain keys and the keys that
 * Shift (left 41, right 53) changes.
 */
public class KbdMapping_en_US extends KbdMapping {
  
  /**
   * Fills the tables at construction; KbdMapping_de_DE and KbdMapping_en_GB each create a new
   * instance to copy from.
   */
  public KbdMapping_en_US() {
    // The unmodified table is stored under KeyDef.SHORTNOP; Hashtable finds it by the Short's
    // value, so any Short of -1 finds the same table.
    addMapping(KeyDef.SHORTNOP, plain);
    // One array serves both Shift keys, so both always show the same labels.
    addMapping(new Short((short)41), shift);
    addMapping(new Short((short)53), shift);
  }
  
  public Locale getLocale() {
    return Locale.US;
  }
  
  /**
   * getMapDef scans in order and returns the first match, so each key number appears once and the
   * order only helps reading. Keys 81 to 84 show arrow characters for up, left, down and right,
   * and the label " " draws key 56 blank.
   */
  private static MapDef[] plain = {
    new MapDef(  0, "`"),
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
    new MapDef( 11, "-"),
    new MapDef( 12, "="),
    new MapDef( 13, "Bksp"),
    
    new MapDef( 14, "Tab"),
    new MapDef( 15, "q"),
    new MapDef( 16, "w"),
    new MapDef( 17, "e"),
    new MapDef( 18, "r"),
    new MapDef( 19, "t"),
    new MapDef( 20, "y"),
    new MapDef( 21, "u"),
    new MapDef( 22, "i"),
    new MapDef( 23, "o"),
    new MapDef( 24, "p"),
    new MapDef( 25, "["),
    new MapDef( 26, "]"),
    new MapDef( 27, "Enter"),
    
    new MapDef( 28, "Caps"),
    new MapDef( 29, "a"),
    new MapDef( 30, "s"),
    new MapDef( 31, "d"),
    new MapDef( 32, "f"),
    new MapDef( 33, "g"),
    new MapDef( 34, "h"),
    new MapDef( 35, "j"),
    new MapDef( 36, "k"),
    new MapDef( 37, "l"),
    new MapDef( 38, ";"),
    new MapDef( 39, "'"),
    new MapDef( 40, "\\"),
    
    new MapDef( 41, "Shift"),
    new MapDef( 42, "\\"),
    new MapDef( 43, "z"),
    new MapDef( 44, "x"),
    new MapDef( 45, "c"),
    new MapDef( 46, "v"),
    new MapDef( 47, "b"),
    new MapDef( 48, "n"),
    new MapDef( 49, "m"),
    new MapDef( 50, ","),
    new MapDef( 51, "."),
    new MapDef( 52, "/"),
    new MapDef( 53, "Shift"),
    
    new MapDef( 54, "Ctrl"),
    new MapDef(105, "Win"),
    new MapDef( 55, "Alt"),
    new MapDef( 56, " "),
    new MapDef( 57, "AltGr"),
    new MapDef(107, "Win"),
    new MapDef(106, "Menu"),
    new MapDef( 58, "Ctrl"),
    
    new MapDef( 59, "Esc"),
    new MapDef( 60, "F1"),
    new MapDef( 61, "F2"),
    new MapDef( 62, "F3"),
    new MapDef( 63, "F4"),
    new MapDef( 64, "F5"),
    new MapDef( 65, "F6"),
    new MapDef( 66, "F7"),
    new MapDef( 67, "F8"),
    new MapDef( 68, "F9"),
    new MapDef( 69, "F10"),
    new MapDef( 70, "F11"),
    new MapDef( 71, "F12"),
    new MapDef( 72, "Print"),
    new MapDef( 73, "Scroll"),
    new MapDef( 74, "Pause"),
    
    new MapDef( 75, "Ins"),
    new MapDef( 76, "Home"),
    new MapDef( 77, "PgUp"),
    new MapDef( 78, "Del"),
    new MapDef( 79, "End"),
    new MapDef( 80, "PgDn"),
    new MapDef( 81, "\u2191"),
    new MapDef( 82, "\u2190"),
    new MapDef( 83, "\u2193"),
    new MapDef( 84, "\u2192"),
    
    new MapDef( 85, "Num"),
    new MapDef( 90, "/"),
    new MapDef( 94, "*"),
    new MapDef( 99, "-"),
    new MapDef( 86, "7"),
    new MapDef( 87, "8"),
    new MapDef( 88, "9"),
    new MapDef( 89, "+"),
    new MapDef( 91, "4"),
    new MapDef( 92, "5"),
    new MapDef( 93, "6"),
    new MapDef( 95, "1"),
    new MapDef( 96, "2"),
    new MapDef( 97, "3"),
    new MapDef( 98, "Ent"),
    new MapDef(100, "0"),
    new MapDef(101, "."),
  };
  
  /**
   * Backspace, the Shift keys, the function keys and the pad keys are left out, so getMapDef
   * returns null for them under Shift. Keys 40 and 42 both give | because both show a backslash
   * unshifted.
   */
  private static MapDef[] shift = {
    new MapDef(  0, "~"),
    new MapDef(  1, "!"),
    new MapDef(  2, "@"),
    new MapDef(  3, "#"),
    new MapDef(  4, "$"),
    new MapDef(  5, "%"),
    new MapDef(  6, "^"),
    new MapDef(  7, "&"),
    new MapDef(  8, "*"),
    new MapDef(  9, "("),
    new MapDef( 10, ")"),
    new MapDef( 11, "_"),
    new MapDef( 12, "+"),
    
    new MapDef( 15, "Q"),
    new MapDef( 16, "W"),
    new MapDef( 17, "E"),
    new MapDef( 18, "R"),
    new MapDef( 19, "T"),
    new MapDef( 20, "Y"),
    new MapDef( 21, "U"),
    new MapDef( 22, "I"),
    new MapDef( 23, "O"),
    new MapDef( 24, "P"),
    new MapDef( 25, "{"),
    new MapDef( 26, "}"),
    
    new MapDef( 29, "A"),
    new MapDef( 30, "S"),
    new MapDef( 31, "D"),
    new MapDef( 32, "F"),
    new MapDef( 33, "G"),
    new MapDef( 34, "H"),
    new MapDef( 35, "J"),
    new MapDef( 36, "K"),
    new MapDef( 37, "L"),
    new MapDef( 38, ":"),
    new MapDef( 39, "\""),
    new MapDef( 40, "|"),
    
    new MapDef( 42, "|"),
    new MapDef( 43, "Z"),
    new MapDef( 44, "X"),
    new MapDef( 45, "C"),
    new MapDef( 46, "V"),
    new MapDef( 47, "B"),
    new MapDef( 48, "N"),
    new MapDef( 49, "M"),
    new MapDef( 50, "<"),
    new MapDef( 51, ">"),
    new MapDef( 52, "?"),
  };
}
