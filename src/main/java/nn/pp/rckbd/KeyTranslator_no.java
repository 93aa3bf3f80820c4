package nn.pp.rckbd;

import java.util.Locale;

/**
 * This file holds a scan code table for <i>Norwegian keyboards layout, NO </i>.
 * <p>
 */
public class KeyTranslator_no extends KeyTranslator {
    /**
     * Creates a translator for the Norwegian layout.
     */
    public KeyTranslator_no() {

        // The 0x209 and 0xde codes are added on top of the US base table.
        this.addKeyTranslation(codetable);
        this.addCharTranslation(chartable);
    }

    /**
     * Determines the locale.
     * <p>
     *
     * @return the locale.
     */
    public Locale getLocale() {
        return new Locale("no", "NO");
    }

    /**
     * Character translation table for <i>Norwegian keyboards layout, NO</i>.
     */
    static private int[][] chartable =
{
    {0x00a7, 0x00},   // SECTION SIGN
    {0x007c, 0x00},   // VERTICAL BAR OR PIPE SIGN	

    {0x005c, 0x0c},   // BACKSLASH SIGN <DIRECTLY>
    {0x00b4, 0x0c},   // accent aigu
    {0x0060, 0x0c},   // GRAVE ACCENT <DIRECTLY>

    {0x00e5, 0x19},   // a with ring
    {0x00c5, 0x19},   // A with ring

    {0x00a8,  0x1A},   // accent ¨  as diarheima
    {0x005e,  0x1A},   // accent circonflexe (^): 
    {0x007e,  0x1A},   // tilde [~]
    
    {0x00f8,  0x26},
    {0x00d8,  0x26},

    {0x00e6,  0x27},
    {0x00c6,  0x27},

    {0x003c, 0x2A},   // minus as rectangle dot << DIRECTLY
    {0x003e, 0x2A}    // minus as rectangle dot << DIRECTLY

};

/**
 * Code translation table for <i>Norwegian keyboards layout, NO</i>.
 */
static private  int[][] codetable =
{
    {0x209, 0x0b},	// <¿> alt gr 0x0b
    {0x00de, 0x28},	// ALT GR 0x28   ??
    {0x002d, 0x34},   // MINUS [-]
};
}
