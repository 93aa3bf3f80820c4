package nn.pp.rckbd;

public interface KeyboardListener
{
	/** If this method is fired from the keyboard handler it must perform
	 *  all operations like generating actual keycodes and sending them
	 *  to the plot server.
	 */
	void fired(KeyboardEvent event);
}
