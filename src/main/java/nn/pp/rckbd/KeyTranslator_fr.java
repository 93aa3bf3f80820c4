package nn.pp.rckbd;

import java.util.Locale;

/**
 * This file holds a scan code table for <i>French keyboard layout, FR </i>.
 * <p>
 */
public class KeyTranslator_fr extends KeyTranslator
{

	/**
	 * Creates a translator for the French layout.
	 */
	public KeyTranslator_fr()
	{
		// Overrides the US table for A, Z, Q, W and M.
		this.addKeyTranslation(codetable);
		this.addCharTranslation(chartable);
	}
	
	/**
	 * Determines the locale.
	 * <p>
	 *
	 * @return the locale.
	 */
	public Locale getLocale() { return new Locale("fr","FR"); }

	/**
	 * Character translation table for <i>French keyboard layout, FR</i>. A later row for 0x5e
	 * replaces the earlier one, so ^ maps to 0x19.
	 */
	static private int[][] chartable =
{
//mapped according to windows french standard keyboard
{0xB2,0x00},  // Hoch 2?!
    
{0x7e,0x02},     // Circonflex/tilde/~
{0x23,0x03},     // Paragraph/dies/#
{0x7b,0x04},     // Money-Sign/Curl braket/{
{0x5b,0x05},     // % 5/ percentage / [
{0x7c,0x06},     // U grave /£ pound sterling sign / | 
{0x2d,0x06},     // -6 root sign
{0x60,0x07},     // 7 slash / ` grave	
{0x5f,0x08},     // 8 exclamation mark / ¨ //_
{0x5c,0x08},     // 9 parantheses [ \ ]
{0x5e,0x09},     // ° sign / ç above [Hoch] ^
{0x40,0x0a},     // minus sign [Tief] @
{0x29,0x0b},     // grad sign ° / ) parantheses   
{0xb0,0x0b},     // grad sign °
{0x5d,0x0b},     // grad sign ° / ] 
{0x7d,0x0c},     // += / Plus sign/} curl braket
{0x5e,0x19},     // Sumbol ´ base letter ^
{0xa8,0x19},     // gross an ^ //  ¨
{0x24,0x1a},     // gross an Astriks / Money sign / $
{0xa3,0x1a},     // gross an Astriks / Money sign / Pound
{0xa4,0x1a},     // gross an Astriks [$ khoucroux arrg]
{0xb5,0x28},     // Mikro 
{0x2a,0x28},     // Stern * 
{0xf9,0x27},     // gross an %
{0x25,0x27},     // gross an &
{0x2c,0x31},    // , / ?
{0x3f,0x31},    // ? / , 
{0x3b,0x32},    // ; / . 
{0x2e,0x32},    // . / ; 
{0x3a,0x33},    // : / / 
{0x2f,0x33},    // / / : 
{0x21,0x34},    // ! / # 
{0xa7,0x34},    // section / exclam mark
{0x3c,0x2a},
{0x3e,0x2a}
};

/**
 * Code translation table for <i>French keyboard layout, FR</i>.
 */
static private  int[][] codetable =
{
{81,0x1D},      // A
{87,0x2B},      // Z
{65,0x0F},      // Q
{90,0x10},      // W
{77,0x26},      // Semicolon
};

}
