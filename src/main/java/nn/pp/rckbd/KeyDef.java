package nn.pp.rckbd;

import java.util.Hashtable;

/**
 * One key of a layout: its key number, the page and grid cell it is drawn at, its size in grid
 * cells, the key code sent for it and its modifier type (0 plain, 1 modifier, 3 lock key).
 */
public class KeyDef
{
	/** A key number that no key has; stands for "no modifier" */
	public static final Short SHORTNOP=new Short((short)-1);

	/** Creates a plain key of one grid cell */
	public KeyDef(int keynr, int page, int posX, int posY, int keycode)
	{
		// One grid cell and modifier type 0.
		this(keynr, page, posX, posY, 1, 1, keycode, 0);
	}

	public KeyDef(int keynr, int page, int posX, int posY, int sizeX, int sizeY,
		int keycode, int modType)
	{
		// The casts narrow the values: keynr to short, page and keycode to byte. A keycode of 200
		// becomes -56.
		this.keynr=(short)keynr;
		this.page=(byte)page;
		pos_x=posX;
		pos_y=posY;
		size_x=sizeX;
		size_y=sizeY;
		this.keycode=(byte)keycode;
		this.modType=modType;
	}

	/** Modifier keys (type 1) and lock keys (type 3) */
	public boolean isModifier()
	{
		// Bit 0 marks a modifier and bit 1 a permanent one, so type 2 would be permanent but no
		// modifier.
		return (modType&1)!=0;
	}

	/** Lock keys (type 3) stay set until they are pressed again */
	public boolean isPermanentModifier()
	{
		return (modType&2)!=0;
	}

	/** Returns the key code of this key, with RELEASEADD added on release */
	public byte getKeyCode(Hashtable lastmodifiers, boolean clicked, int ctrlCounter)
	{
		// The result depends only on clicked; lastmodifiers and ctrlCounter are not used.
		if(clicked)
			return keycode;
		// The sum is narrowed to a byte and wraps when it passes 127.
		return (byte)(keycode+KeyboardEvent.RELEASEADD);
	}

	public short keynr;
	/** The page the key is drawn on; -1 is never drawn */
	public byte page;
	public int pos_x, pos_y, size_x, size_y;
	private byte keycode;
	private int modType;
}
