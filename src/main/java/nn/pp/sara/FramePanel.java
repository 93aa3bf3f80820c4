package nn.pp.sara;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A panel that can be taken out of its place into a window of its own and docked back.
 * switchInFrame does either; frameButton (placed by the subclass) and closing the window call it.
 */
class FramePanel extends Panel {
  String name;
  Frame frame;
  Container dock;
  Object dockConstraints;
  Button frameButton;

  FramePanel(String name) {
    this.name = name;
    frameButton = new Button("Undock");
    frameButton.addActionListener(
      new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            switchInFrame();
          }
        });
  }

  /** The window the panel goes into. */
  Frame newFrame() {
    return new FramePanelFrame(this, name);
  }

  /** Undocks the panel into its own window, or docks it back where it was. */
  void switchInFrame() {
    if (frame == null) {
      dock = getParent();
      // A panel not yet added anywhere has no dock, and nothing happens.
      if (dock == null)
        return;
      LayoutManager lm = dock.getLayout();
      // Constraints are kept only for BorderLayout; in any other layout the panel is added back at
      // the end.
      dockConstraints = lm instanceof BorderLayout ? ((BorderLayout)lm).getConstraints(this) : null;
      dock.remove(this);
      relayout(dock);
      frame = newFrame();
      frame.add(this, BorderLayout.CENTER);
      frameButton.setLabel("Dock");
      frame.pack();
      frame.setVisible(true);
    } else {
      // Removed before dispose so that disposing the window does not take the panel with it.
      frame.remove(this);
      frame.dispose();
      frame = null;
      frameButton.setLabel("Undock");
      // Goes back into the container, and the BorderLayout place, it was taken from.
      dock.add(this, dockConstraints);
      relayout(dock);
    }
  }

  /** Closes the window of an undocked panel. */
  void closeFrame() {
    if (frame != null) {
      frame.dispose();
      frame = null;
    }
  }

  /** The window holding c is packed to its new content, as the console frame does. */
  static void relayout(Container c) {
    // Packs the nearest enclosing window; a container outside any window is only validated.
    Component w = c;
    while (w != null && !(w instanceof Window))
      w = w.getParent();
    if (w != null)
      ((Window)w).pack();
    else
      c.validate();
  }
}
