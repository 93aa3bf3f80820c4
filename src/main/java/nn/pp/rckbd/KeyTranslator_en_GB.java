package nn.pp.rckbd;

import java.util.Locale;

/**
 * This file holds a scan code table for <i>English (UK) keyboard layout, EN </i>.
 * <p>
 */
public class KeyTranslator_en_GB extends KeyTranslator
{

	/**
	 * Creates a translator for the English (UK) layout.
	 */
	public KeyTranslator_en_GB()
	{
		// Only characters are added; key codes fall back entirely to the US base table.
		this.addCharTranslation(chartable);
	}

	/**
	 * Determines the locale.
	 * <p>
	 *
	 * @return the locale.
	 */
	public Locale getLocale() { return new Locale("en","GB"); }

	/**
	 * Character translation table for <i>English (UK)keyboards layout</i>.
	 */
	static private int[][] chartable =
		{
		{0x0060,0x000}, // [`]
		{0x00ac,0x000},	// [¬]
		{0x00a6,0x000}, // [¦]
	
		{0x21,0x01},  // EXCLAMATION MARK [!] ALT-GR 0x02
		{0x22,0x02},  // QUOTATIOn MARK [“] 	     ALT-GR 0x03
		{0x00a3,0x03},// en sterling currency symbol [£]
	
		{0x24,0x04},  // DOLLAR SIGN [$]  	     ALT-GR 0x05
		{0x20ac, 0x04}, // [€]
	
		{0x25, 0x05}, // PERCENT SIGN [%]  ALT-GR 0x06
	
		{0x5e, 0x06}, // CIRCONFLEXE sign [^]  <DIRECTLY> FIXME
		{0x26, 0x07}, // AMPERSAND sign [&]
	
		{0x28, 0x09}, // Open ROund Bracket, opening parentheses  [(] <DIRECTLY>
		{0x29, 0x0A}, // Close ROund Bracket, opening parentheses  [)] 

		{0x5f, 0x0b}, // Underscore [_]

		{0x5b,0x19},   // open brackets
		{0x7b,0x19},   // open curly-brackets
	
		{0x27,0x27},   // APOSTROPHE [']
		{0x40,0x27},   // At Sign (ALT-GR 0x2)
	
		{0x23,0x28},   //NUMBER SIGN[#]
		{0x7e,0x28},   //Tilde  [~]  FIXME
	
		{0x5c,0x2a},   //BACKSLASH SIGN [\]
		{0x7c,0x2a}   //VERTICAL BAR OR PIPE SIGN  [|]
		};
}
