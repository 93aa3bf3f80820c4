package nn.pp.rckbd;

import java.util.Locale;

/**
 * This file holds a scan code table for <i>Swiss German keyboards layout, DE_CH </i>.
 * <p>
 */
public class KeyTranslator_de_CH extends KeyTranslator
{


	/**
	 * Creates a translator for the Swiss German layout.
	 */
	public KeyTranslator_de_CH()
	{
	  // Entries here override the US base table for the same key code.
	  this.addKeyTranslation(codetable);
	  this.addCharTranslation(chartable);
	}

	public Locale getLocale() { return new Locale("de","CH"); }

	/**
	 * Character translation table for <i>German keyboards layout, DE_CH </i>.
	 */
	static private int[][] chartable =
{
	// numbers
	{167,0},        // Hoch 2
	{176,0},        // [Grad Zeichen]
		
	// # 1st row
	{39,0x0b},   // [Apostroph]  		 as "Strg ´ (E0+0c)" <DIRECTLY>
	{63,0x0b},   // fragezeichen ?		 as "ß"  <DIRECTLY>
	{180,0x0b},  // accent aigu [´] 		 as "Strg ´ (E0+0c)" <DIRECTLY>	
	{94,0x0c},   // circonflexe  [^] 	 as "Strg ´ (E0+1a)" <DIRECTLY>
	{96,0x0c},   // grave 		 [`] 	 as "Strg ´ (E0+0c)" <DIRECTLY>
	{126,0x0c},  // tilde 		 [~] 	 as "Strg ´ (+) (E0+1b)" <DIRECTLY>
	
	// # 2nd row
	{232,0x19},  // e accent grave  [è]
	{252,0x19},  // u with umlaut   [ü]
	{91,0x19},   // open brackets
	{168,0x1a},   // french "ö"  [¨]
	{33,0x1a},   // ALT GR 0x31
	{93,0x1a},   // close brackets
	
	// # 3rd row
	{233,0x26},   // e accent aigu  	[é]
	{246,0x26},   // o with umlaut   [ö]
	{224,0x27},   // a accent grave  [à]
	{228,0x27},   // a with umlaut  	[ä]
	{123,0x27},   // open curly brackets
	{36,0x28},    // ALT-GR(E038) $ Dollar
	{163,0x28},   // ALT-GR(E038)   [£]
	{125,0x28}, // ALT-GR 0x28
		
	{60,0x2A},    // minus as rectangle dot 	[<] 	 <DIRECTLY>
	{62,0x2A},    // minus as rectangle dot  [>] 	 <DIRECTLY>
	{92,0x2A},    // backslash ALT-GR(E038) [\]   <DIRECTLY>

	{45,0x34},    // MINUS [-] MISSING COMPLETELY AS 1 BUTTON -> LOOK codetable !!
	{95,0x34}     // LINKER SHIFT <DIRECTLY> (banknote sign) [_] 
};

/**
 * Swaps Y and Z relative to the US base table.
 */
static private  int[][] codetable =
{
// Special buttons
{89,0x2B}, // Z 
{90,0x14}	// BE AWARE !!!	Z/Y must be set ! because it is yz in german keyboard !
};

}
