package nn.pp.rckbd;

import java.util.Locale;

/**
 * This file holds a scan code table for <i>Swedish keyboards layout, SV </i>.
 * <p>
 */
public class KeyTranslator_sv extends KeyTranslator
{

    /**
     * Creates a translator for the Swedish layout.
     */
    public KeyTranslator_sv()
    {

	// Same key code overrides as the Norwegian table.
	this.addKeyTranslation(codetable);
	this.addCharTranslation(chartable);
    }

    /**
     * Determines the locale.
     * <p>
     *
     * @return the locale.
     */
    public Locale getLocale()
    { return new Locale("sv","SE"); }

    /**
     * Character translation table for <i>Swedish keyboards layout, SV</i>.
     */
    static private int[][] chartable =
{
    {0x00a7, 0x00},   // SECTION SIGN
    {0x00bd, 0x00},   // VULGAR PARTIT HALF FRACTION

    {0x00b4, 0x0c},   // accent aigu
    {0x0060, 0x0c},   // GRAVE ACCENT <DIRECTLY>

    {0x00e5, 0x19},   // a ring small letter 
    {0x00c5, 0x19},   // A ring

    {0x00a8,  0x1A},   // accent ¨
    {0x005e,  0x1A},   // accent circonflexe (^):
    {0x007e,  0x1A},   // tilde [~]

    {0x00f6,  0x26},
    {0x00d6,  0x26},

    {0x00e4,  0x27},   // a umlaut (same as below)
    {0x00c4,  0x27},   // A umlaut

    {0x003c, 0x2A},   // minus as rectangle dot << DIRECTLY
    {0x003e, 0x2A},   // minus as rectangle dot << DIRECTLY
    {0x007c, 0x2A}    // minus as rectangle dot |

};

    /**
     * Code translation table for <i>Swedish keyboards layout, SV</i>.
     */
    static private  int[][] codetable =
{
    {0x209, 0x0b},	// <¿> alt gr 0x0b
    {0x00de, 0x28},	// = ALT GR 0x28   ??
    {0x002d, 0x34},   // - MINUS [-]
};
}
