/*
 * Has one callback that turns a state message on or off.
 */
package nn.pp.rc;

public interface StateMessageInterface
{
	void setStateMessage(boolean sm);
}
