package nn.pp.rckbd;

public class KeyboardEvent
{
	/** The key with the given key number was pressed */
	public static final boolean PRESSED=true;
	/** The key with the given key number was released */
	public static final boolean RELEASED=false;
	/**
	 * Added to a key code to form its release code, e.g. 0x36 pressed becomes 0xB6 released.
	 */
	public static final int RELEASEADD=0x80;
	public byte keycode;

	KeyboardEvent(byte key)
	{
		keycode=key;
	}
}
