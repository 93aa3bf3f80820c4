package nn.pp.rckbd;

import java.util.Locale;

/**
 * This file holds a scan code table for <i>US keyboards layout, EN </i>.
 * <p>
 */
public class KeyTranslator extends KeyTranslatorBase
{

	/**
	 * Creates a translator with the US key code table.
	 */
	public KeyTranslator()
	{
		addKeyTranslation(codetable);
	}
	
	/**
	 * Localism for US.
	 * <p>
	 *
	 * @return Locale US.
	 */
	public Locale getLocale() { return new Locale("en","US"); }

	/**
	 * Each row is {Java virtual key code, key number}. A table that a subclass adds later wins
	 * over this one for the same code.
	 */
	static public int[][] codetable =
{
{192,0x00}, // ` ¬
{49,0x01},  // 1 !
{50,0x02},  // 2 "
{51,0x03},  // 3 £
{52,0x04},  // 4 $ \u20ac
{53,0x05},  // 5 %
{54,0x06},  // 6 ^
{55,0x07},  // 7 &
{56,0x08},  // 8 *
{57,0x09},  // 9 (
{48,0x0A},  // 0 )
{45,0x0B},  // - _
{61,0x0C},  // = +
{8,0x0D},  // Backspace
{9,0x0E},  // Tab
{81,0x0F}, // Q
{87,0x10}, // W
{69,0x11}, // E
{82,0x12}, // R
{84,0x13}, // T
{89,0x14}, // Y
{85,0x15}, // U
{73,0x16},  // I
{79,0x17},  // O
{80,0x18},  // P
{91,0x19},  // [ {
{93,0x1A},  // ] }
{10,0x1B}, // Enter
{20,0x1C}, // Caps Lock
{65,0x1D}, // A
{83,0x1E}, // S
{68,0x1F}, // D
{70,0x20}, // F
{71,0x21}, // G
{72,0x22}, // H
{74,0x23}, // J
{75,0x24}, // K
{76,0x25}, // L
{59,0x26},  // ;  :
{222,0x27},  // ' @
{92,0x28},  // # ~
{16,0x29}, // Shift (LEFT | RIGHT)
{90,0x2B}, // Z
{88,0x2C}, // X
{67,0x2D}, // C
{86,0x2E}, // V
{66,0x2F}, // B
{78,0x30}, // N
{77,0x31}, // M
{44,0x32},  // , <
{46,0x33},  // . >
{47,0x34},  // / ?
{17,0x36}, // CTRL (LEFT | RIGHT)
{18,0x37}, // ALT (LEFT | RIGHT)
{32,0x38}, // [SPACE]
{27,0x3B}, // ESC
{112,0x3C}, // F1
{113,0x3D}, // F2
{114,0x3E}, // F3
{115,0x3F}, // F4
{116,0x40}, // F5
{117,0x41}, // F6
{118,0x42}, // F7
{119,0x43}, // F8
{120,0x44}, // F9
{121,0x45}, // F10
{122,0x46}, // F11
{123,0x47}, // F12
{154,0x48},  // PRTSCN / SysRq
{145,0x49}, // SCRLK
{19,0x4A},  // BREAK / PA
{3,0x81}, // CNTRL_BREAK
// Navigation Keys
{155,0x4B},  // INSERT
{36,0x4C}, // HOME
{33,0x4D}, // PAGEUP
{127,0x4E}, // DELETE (NOT WINDOWS !)
{35,0x4F}, // END
{34,0x50}, // PAGEDOWN
{38,0x51}, // CURSOR UP
{37,0x52}, // CURSOR LEFT
{40,0x53}, // CURSOR DOWN
{39,0x54}, // CURSOR RIGHT
// A set of multimedia and Windows-key related keys
{224,0x57}, // Simulated LeftWIN (modifier state) keys M$ EXTENDED
{226,0x5B}, // Simulated LeftWindow (context-menu) keys M$ EXTENDED
{225,0x60}, // Simulated RightWIN (modifier state) keys M$ EXTENDED
{227,0x5D}, // Simulated RightWindow (context-menu) keys M$ EXTENDED
{144,0x55}, // NUMLOCK !!!
{103,0x56}, // NUM KEY Pos1
{104,0x57}, // NUM KEY CUR UP
{105,0x58}, // NUM KEY PAGE UP
{107,0x59}, //         ADD

{111,0x5A}, // NUM KEY /
{100,0x5B}, // NUM KEY CUR LEFT
{101,0x5C}, //         FIVE
{102,0x5D}, //         CUR RIGHT
{106,0x5E}, //         MULTIPLY
{97,0x5F}, // NUM KEY END
{98,0x60}, //         CUR DOWN
{99,0x61}, //         PAGE DOWN
{109,0x63}, //         SUB

{96,0x64},  //         INSERT
{110,0x65}, //         COMMA (NUMKEY 0)
{157,0x69},  // RIGHT SHIFT
{524,0x69},  //1.4 RIGHT SHIFT
{525,0x6A}, // NUM KEY ENTER
                                         
// deutsche Tastatur-Layout-Belegungen
{220,0x28},  // deutsche Tastatur "Ä"
{219,0x19},  // deutsche Tastatur "Ü"
{221,0x1A},  // deutsche Tastatur "+"
{186,0x26},  // deutsche Tastatur "Ö"
{188,0x32},  // deutsche Tastatur ","
{190,0x33},  // deutsche Tastatur "."
{191,0x34},  // deutsche Tastatur "#"
{187,0x0C},  // deutsche Tastatur "´"
{189,0x0B}   // deutsche Tastatur "-" unten Rechts
};

}
