/*
 * Holds a single count, set by the constructor.
 */
package nn.pp.rc;

public class MonitorData
{
	int countC = 0;

	public MonitorData(int c)
	{
		countC = c;
	}
}
