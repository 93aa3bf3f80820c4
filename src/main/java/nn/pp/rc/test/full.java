/*
 * Prints the current screen mode, switches the default screen to full screen at 800x600 and 32
 * bits, and when q is typed restores the saved mode and leaves full screen.
 */
package nn.pp.rc.test;

import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JFrame;

public class full extends JFrame implements KeyListener {

	DisplayMode orgdm;
	GraphicsDevice device;
	public full() {
		GraphicsEnvironment env =
			GraphicsEnvironment.getLocalGraphicsEnvironment();
		device = env.getDefaultScreenDevice();

		device.getDefaultConfiguration();
		orgdm = device.getDisplayMode();
		System.out.println(orgdm.getWidth());
		System.out.println(orgdm.getHeight());
		System.out.println(orgdm.getBitDepth());
		System.out.println(orgdm.getRefreshRate());
		JFrame f = new JFrame();
		f.setUndecorated(true);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		device.setFullScreenWindow(f);
		// This comes after the window goes full screen, since display-mode changes are generally
		// supported only in full-screen exclusive mode.
		device.setDisplayMode(new DisplayMode(800,600,32,0));
		
		// Keys go to the undecorated frame f, which is the one shown; this frame itself is never
		// made visible.
		f.addKeyListener(this);
	}
	
	public static void main(String[] args) {
		full f = new full();
	}

	public void keyTyped(KeyEvent e) {
		switch (e.getKeyChar()) {
			case 'q' :
				device.setDisplayMode(orgdm);
				device.setFullScreenWindow(null);
		}
	}

	public void keyPressed(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
	}

}
