/*
 * Declares two read-and-reset accessors for monitoring data: one returns MonitorData for the
 * incoming side, the other an int for the outgoing side.
 */
package nn.pp.rc;

public interface MonitoringStream
{
  MonitorData getAndClearIn();
  int getAndClearOut();
}
