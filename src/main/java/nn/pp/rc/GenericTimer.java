package nn.pp.rc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Calls its listener after a delay, again and again unless setRepeats(false). The timers run on
 * the shared TimerQueue thread.
 */
public class GenericTimer {
  public ActionListener actionListener;
  int delay;
  boolean repeats = true;
  long due;

  public GenericTimer(int ms, ActionListener listener) {
    delay = ms;
    actionListener = listener;
  }

  public void setRepeats(boolean repeats) {
    this.repeats = repeats;
  }

  public void start() {
    // The first call is due delay ms from now.
    TimerQueue.sharedInstance().addTimer(this, System.currentTimeMillis() + delay);
  }

  public void stop() {
    TimerQueue.sharedInstance().removeTimer(this);
  }

  public boolean isRunning() {
    return TimerQueue.sharedInstance().contains(this);
  }

  void fire() {
    // Read once, so a listener set to null meanwhile is not called after the check.
    ActionListener l = actionListener;
    if (l != null) l.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "timer"));
  }
}
