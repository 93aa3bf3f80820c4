package nn.pp.rckbd;

import java.util.Locale;

/**
 * This file holds a scan code table for <i>German keyboards layout, DE </i>.
 * <p>
 */
public class KeyTranslator_de extends KeyTranslator
{

	/**
	 * Creates a translator for the German layout; the Microsoft JVM
	 * gets its own key code table.
	 */
	public KeyTranslator_de()
	{
		// Throws NullPointerException if the java.vendor property is unset.
		String jv = System.getProperty("java.vendor");

		if ( jv.startsWith("Microsoft") )
		{
			// Both branches also keep the US base table from the superclass constructor; only the
			// override table differs.
			this.addKeyTranslation(codetable_ms);
		}
		else
		{
			this.addKeyTranslation(codetable);
		}
		// Characters are looked up before key codes, so these entries win over any key code
		// mapping.
		this.addCharTranslation(chartable);
	}

	public Locale getLocale() { return new Locale("de","DE"); }

	/**
	 * Character translation table for <i>German keyboards layout, DE </i>.
	 */
	static private int[][] chartable =
{
{63,0x0B},      // fragezeichen ? SHIFT-0x0B	0x1f5 fc16
{92,0x0B},      // backslash \ 
{95,0x34},      // unterstrich _ SHIFT-0x34

{60,0x2a},      // kleiner < SHIFT-0x2a
{62,0x2a},      // größer > SHIFT-0x2a
{124,0x2a},     // senkrechter | streifen <DIRECTLY>

{126,0x1A},     // the german "tilde ~" <DIRECTLY>
 
{35,0x28},      // the german "#" <DIRECTLY>
{39,0x28},      // the german "'" QUOTE <DIRECTLY>
{246,0x26},     // the german "ö" <DIRECTLY>
{214,0x26},     // the german "Ö" <DIRECTLY>
{228,0x27},	    // the german "ä" <DIRECTLY>
{196,0x27},	    // the german "Ä" <DIRECTLY>

{252,0x19},	    // the german "ü" <DIRECTLY>
{220,0x19},	    // the german "Ü"  <DIRECTLY>

{223,0x0B},		// scharfes ss
{180,0x0C},		// accent aigu ´ <DIRECTLY>
{96,0x0C}		// accent grave ` <DIRECTLY>

};


	/**
	 * Code translation table for <i>German keyboards layout, DE </i>.
	 */
static private  int[][] codetable =
{
// special buttons
{89,0x2b},		  //(Y!) hoch ^   as "\" <DIRECTLY>
{90,0x14},		  //(Z!) 6 SHIFT  as "&" <DIRECTLY>
{45,0x34},		  //(STRG -)  unterstrich _ <DIRECTLY>

// Numpad
{520,0x28},		// Numpad #             <DIRECTLY>
{65406,0x39},		  //ALTGR+SPACE saves space <DIRECTLY>

{130,0x00},		  // ¬ << IGNORE (used by window(TM)!)				
{514,0x00},		  // °

{129,0x0C},		  //' accent
{153,0x2a},		  //° fragezeichen  #

{92,0x00},		  // backslash ( must be 00 !!) or 29 ??????????????
{93,0x0C},		  // <LEERTASTE>´+ (4-Key map) !!!!
{61,0x1A},		  // (4-Key map) !!!
{47,0x28},		  // << german "|" <DIRECTLY>
{521,0x1a},		  // (lins hoch) ~ as ^ <DIRECTLY>
{21,0x39},        // ALT GR (!!!MSJVM!!!) <DIRECTLY>
{187,0x0C}        // AIGU ´`  (Promotion) <DIRECTLY> 0x81e
};


/**
 * Overrides applied instead of codetable when the vendor string starts with Microsoft.
 */
static private  int[][] codetable_ms =
{
{89,0x2b},
{90,0x14},
{45,0x34},
{520,0x28},
{220,0x0},
{219,0xb},      // ss?
{221,0xc},      // Umlaute mit diesertaste!!!
{187,0x1a},     // ´+^
{191,0x28},     // Hashes
{226,0x2a},
{189,0x34},     // Um viertel nach fehlt nochn zeichen auf englischer tastatur: \
{186,0x19}
};
}
