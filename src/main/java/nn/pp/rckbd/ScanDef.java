package nn.pp.rckbd;

public class ScanDef
{
	/** The given key is not in the keymap this means if the given key
         *  combination is pressed in the system the same key code is send
         *  to the server as if the key was released.
	 */
	public static final int NOKEY=-1;

	/** Creates a new scan definition with the given clicked information
	 *  and several key numbers (with an exact sequence).
	 *  the scan code must be sended exactly over
	 *  the serial line as is given in scan.
	 *  @param scan a non empty array of bytes representing (part of)
         *  scan codes which can be send by the keyboard.
	 */
	public ScanDef(boolean clicked, int[] numbers, byte[] scan)
	{
		this.clicked=clicked;
		// A null numbers array throws NullPointerException.
		shortnumbers=new Short[numbers.length];
		for(int i=0;i<numbers.length;i++)
			shortnumbers[i]=new Short((short)numbers[i]);
		scancode=scan;
	}
	/** Creates a new scan definition with the given clicked information
	 *  and key number.
	 *  @param scan a non empty array of bytes representing (part of)
         *  scan codes which can be send by the host system.
	 */
	public ScanDef(boolean clicked, int number, byte[] scan)
	{
		this.clicked=clicked;
		shortnumbers=new Short[1];
		// NOKEY leaves shortnumbers null rather than empty, so readers must check for null.
		if(number==NOKEY)
			shortnumbers=null;
		else
			shortnumbers[0]=new Short((short)number);
		scancode=scan;
	}

	/** Creates a new scan definition with the given clicked information, 
	 *  key number and scan code.
	 */
	public ScanDef(boolean clicked, int number, int scan)
	{
		// The scan value is truncated to its low byte.
		this(clicked, number, new byte[] {(byte)scan});
	}

	boolean clicked;
	Short[] shortnumbers;
	byte[] scancode;

	/** Returns the actual used scan code */
	public byte[] getScanCode()
	{
		return scancode;
	}
}
