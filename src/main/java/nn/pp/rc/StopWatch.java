package nn.pp.rc;

/**
 * Measures the milliseconds between start() and stop().
 */
public class StopWatch {
  private long started;

  public StopWatch() {
    start();
  }

  public void start() {
    started = System.currentTimeMillis();
  }

  /**
   * Does not restart, so repeated calls keep growing; changes of the system clock shift the
   * result.
   */
  public long stop() {
    return System.currentTimeMillis() - started;
  }
}
