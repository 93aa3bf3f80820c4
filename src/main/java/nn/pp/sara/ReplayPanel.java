/*
 * Builds the replay control strip: the buttons and speed choice send play, pause, stop and speed
 * commands through the owner's RCHandler, and moving the position bar sends a seek. Device events
 * arrive through handleSpEvent. SessionTimes sets start and end and sizes the bar to the session
 * length in seconds. ReplayTime moves the position label and bar, and the play-state events update
 * the state label. Until a SessionTimes event sets start, seeking and bar tracking are skipped,
 * and every command does nothing while the owner's handler is null.
 */
package nn.pp.sara;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import nn.pp.rc.FixedLabel;
import nn.pp.rc.RCHandler;
import nn.pp.rc.SpEvent;

/**
 * Session replay controls: play, pause, stop, speed and a position bar to seek with; shows the
 * replayed session's start and end and the replay position, all from the device's timestamps.
 * The commands go to the forensic panel's handler.
 */
class ReplayPanel extends FramePanel implements ActionListener, AdjustmentListener, ItemListener {
  /**
   * Speed factors in the order the speed choice lists them, so the choice's selected index picks
   * the factor that itemStateChanged sends.
   */
  static final int[] SPEEDS = {1, 2, 4, 8};

  SasForensicPanel owner;
  Button playButton;
  Button pauseButton;
  Button stopButton;
  Choice speedChoice;
  FixedScrollbar positionBar;
  Label startLabel;
  Label endLabel;
  Label positionLabel;
  Label stateLabel;
  /**
   * Session bounds from the latest SessionTimes event. start stays null until that event arrives,
   * and while it is null the bar neither seeks nor follows the replay time.
   */
  Date start;
  Date end;

  SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

  ReplayPanel(SasForensicPanel owner) {
    super("Forensic Console");
    this.owner = owner;
    setLayout(new BorderLayout());

    Panel controls = new Panel(new FlowLayout(FlowLayout.LEFT));
    playButton = new Button("Play");
    pauseButton = new Button("Pause");
    stopButton = new Button("Stop");
    playButton.addActionListener(this);
    pauseButton.addActionListener(this);
    stopButton.addActionListener(this);
    controls.add(playButton);
    controls.add(pauseButton);
    controls.add(stopButton);
    controls.add(new Label("Speed"));
    speedChoice = new Choice();
    for (int i = 0; i < SPEEDS.length; i++)
      speedChoice.add(SPEEDS[i] + "x");
    speedChoice.addItemListener(this);
    controls.add(speedChoice);
    stateLabel = new FixedLabel("stopped.");
    stateLabel.setText("");
    controls.add(stateLabel);
    controls.add(frameButton);
    add(controls, BorderLayout.NORTH);

    Panel times = new Panel(new FlowLayout(FlowLayout.LEFT));
    times.add(new Label("Start"));
    startLabel = new FixedLabel("8888-88-88 88:88:88");
    startLabel.setText("");
    times.add(startLabel);
    positionBar = new FixedScrollbar(Scrollbar.HORIZONTAL, 300);
    // A range of 0 to 1 with a visible amount of 1 leaves only value 0, so the bar has nowhere to
    // move until SessionTimes sets the real maximum.
    positionBar.setValues(0, 1, 0, 1);
    positionBar.addAdjustmentListener(this);
    times.add(positionBar);
    positionLabel = new FixedLabel("88:88:88");
    positionLabel.setText("");
    times.add(positionLabel);
    times.add(new Label("End"));
    endLabel = new FixedLabel("8888-88-88 88:88:88");
    endLabel.setText("");
    times.add(endLabel);
    add(times, BorderLayout.CENTER);
  }

  Frame newFrame() {
    return new ReplayPanelFrame(this);
  }

  void handleSpEvent(SpEvent evt) {
    switch (evt.type) {
    case SpEvent.SessionTimes:
      start = evt.sessionTimes.start;
      end = evt.sessionTimes.end;
      // Both labels and the bar range are reset on each SessionTimes event. The maximum is the
      // length in whole seconds plus one, because one unit is visible. For example, a start of
      // 10:00:00 and an end of 10:05:00 give a maximum of 301, so the positions run from 0 to 300.
      startLabel.setText(dateFormat.format(start));
      endLabel.setText(dateFormat.format(end));
      // the bar counts seconds from the start
      positionBar.setValues(0, 1, 0, (int)((end.getTime() - start.getTime()) / 1000) + 1);
      break;
    case SpEvent.ReplayTime:
      Date t = evt.replayTime.time;
      positionLabel.setText(timeFormat.format(t));
      // The position is whole seconds since start, truncated, so 90.7 s gives 90. Before
      // SessionTimes the label still updates but the bar stays where it is.
      if (start != null)
        positionBar.setValue((int)((t.getTime() - start.getTime()) / 1000));
      break;
    case SpEvent.Played:
      stateLabel.setText("playing");
      break;
    case SpEvent.Paused:
      stateLabel.setText("paused");
      break;
    case SpEvent.Stopped:
      stateLabel.setText("stopped");
      break;
    }
  }

  public void actionPerformed(ActionEvent e) {
    // The handler is read from the owner at each click, so a handler set after this panel was
    // built is used. While it is null the click is dropped.
    RCHandler handler = owner.handler;
    if (handler == null)
      return;
    Object src = e.getSource();
    try {
      if (src == playButton)
        handler.sendPlay();
      else if (src == pauseButton)
        handler.sendPause();
      else if (src == stopButton)
        handler.sendStop();
    } catch (IOException ex) {
      // A failed command is only printed. The state label keeps its text until the device reports
      // a new state.
      System.out.println("Replay command failed: " + ex);
    }
  }

  public void itemStateChanged(ItemEvent e) {
    RCHandler handler = owner.handler;
    if (handler == null)
      return;
    try {
      // The selected index maps straight into SPEEDS, so the third item "4x" sends 4.
      handler.sendSpeed(SPEEDS[speedChoice.getSelectedIndex()]);
    } catch (IOException ex) {
      System.out.println("Replay speed failed: " + ex);
    }
  }

  /** Moving the bar seeks to that many seconds after the session's start. */
  public void adjustmentValueChanged(AdjustmentEvent e) {
    RCHandler handler = owner.handler;
    if (handler == null || start == null)
      return;
    try {
      // Turns the bar value back into an absolute time: value 90 with a start of 10:00:00 seeks to
      // 10:01:30. The long literal makes the multiplication run in long, so long sessions do not
      // overflow int.
      handler.sendSeek(new Date(start.getTime() + positionBar.getValue() * 1000L));
    } catch (IOException ex) {
      System.out.println("Replay seek failed: " + ex);
    }
  }
}
