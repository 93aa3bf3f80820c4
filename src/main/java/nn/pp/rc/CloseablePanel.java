/*
 * Base panel whose subclasses implement opening, optionally under an owner frame, and closing.
 */
package nn.pp.rc;

import java.awt.Frame;

import javax.swing.JPanel;

public abstract class CloseablePanel extends JPanel {
	public abstract void open(Frame owner);
	public abstract void open();
	public abstract void close();
}
