/*
 * Holds one playback event. type selects which payload is meaningful: sessionTimes for
 * SessionTimes, replayTime for ReplayTime, and neither for the Played, Paused and Stopped states.
 */
package nn.pp.rc;

import java.util.Date;

public class SpEvent {
 
  public final static int SessionTimes = 1;
  public final static int ReplayTime = 2;
  public final static int Played = 3;
  public final static int Paused = 4;
  public final static int Stopped = 5;
  
  public int type;
  public SpSessionTimes sessionTimes;
  public SpReplayTime replayTime;
  
  public class SpSessionTimes {
    public Date start;
    public Date end;
    public SpSessionTimes( Date start, Date end ) {
      this.start = start;
      this.end = end;
    }
  }
  
  public class SpReplayTime {
    public Date time;
    SpReplayTime( Date time ) {
      this.time = time;
    }
  }
  
  SpEvent() {
    type = 0;
  }
  
  /**
   * The RFB play, pause and stop commands map to Played, Paused and Stopped. Any other command
   * leaves type at 0, the same as the no-argument constructor.
   */
  SpEvent( int rfbType ) {
    switch (rfbType) {
      case RFBproto.SpCommandPlay:
        type = Played;
        break;
      case RFBproto.SpCommandPause:
        type = Paused;
        break;
      case RFBproto.SpCommandStop:
        type = Stopped;
        break;
    }
  }
  
  /**
   * This also switches type, so an event built from a command becomes a SessionTimes event. The
   * earlier replayTime field is not cleared.
   */
  void setSessionTimes( Date start, Date end ) {
    type = SessionTimes;
    sessionTimes = new SpSessionTimes( start, end );
  }
  
  void setReplayTime( Date time ) {
    type = ReplayTime;
    replayTime = new SpReplayTime( time );
  }
  
  void played() {type = Played;}
  void paused() {type = Paused;}
  void stopped() {type = Stopped;}
  
}
