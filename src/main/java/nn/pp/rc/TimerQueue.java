/*
 * A single daemon thread holds GenericTimers with due times and fires them. addTimer and
 * removeTimer change the list under the queue's lock and wake the thread so it recomputes its
 * wait. fire() runs outside the lock, so a timer can add or remove timers while it fires.
 */
package nn.pp.rc;

import java.util.Vector;

/**
 * The one thread that fires every GenericTimer when it is due.
 */
public class TimerQueue implements Runnable {
  private static TimerQueue shared;
  private final Vector timers = new Vector();
  private boolean running = true;

  public static synchronized TimerQueue sharedInstance() {
    if (shared == null) {
      shared = new TimerQueue();
      Thread thread = new Thread(shared, "TimerQueue");
      thread.setDaemon(true);
      thread.start();
    }
    return shared;
  }

  /**
   * Stops the thread; the next sharedInstance() starts a new queue.
   */
  public static synchronized void cleanUp() {
    if (shared != null) {
      synchronized (shared) {
        // The thread sees running false when it next takes the lock and returns.
        shared.running = false;
        shared.timers.removeAllElements();
        shared.notifyAll();
      }
      shared = null;
    }
  }

  synchronized void addTimer(GenericTimer t, long due) {
    // Removing first keeps each timer in the list once, so adding it again only moves its due
    // time.
    timers.removeElement(t);
    t.due = due;
    timers.addElement(t);
    notifyAll();
  }

  public synchronized void removeTimer(GenericTimer t) {
    timers.removeElement(t);
    notifyAll();
  }

  synchronized boolean contains(GenericTimer t) {
    return timers.contains(t);
  }

  public void run() {
    while (true) {
      GenericTimer next = null;
      synchronized (this) {
        if (!running) return;
        long now = System.currentTimeMillis();
        long wait = 0;
        for (int i = 0; i < timers.size(); i++) {
          GenericTimer t = (GenericTimer) timers.elementAt(i);
          // Takes the first due timer in list order, not the earliest one.
          if (t.due <= now) { next = t; break; }
          // Example: timers due in 50 and 20 ms give a wait of 20. With no timers, wait stays 0,
          // and wait(0) blocks until a notify.
          if (wait == 0 || t.due - now < wait) wait = t.due - now;
        }
        if (next == null) {
          try { wait(wait); } catch (InterruptedException e) { return; }
          continue;
        }
        // The next due time counts from now rather than from the old due time, so a late timer
        // does not fire again at once. A delay of 0 becomes 1 ms.
        if (next.repeats) next.due = now + Math.max(1, next.delay);
        else timers.removeElement(next);
      }
      next.fire();
    }
  }
}
