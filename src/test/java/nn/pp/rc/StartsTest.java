/*
 * Runs the smaller entry points and checks what they print, show or save. printed swaps System.out
 * for a buffer while a main runs and returns the output as lines. The SIM test copies
 * stubs/kvm.png into the working directory as the reference, while the device shows the same
 * image, so the first comparison yields 0. The ComponentWriter test reuses ConsoleUITest's find
 * and differingPixels.
 */
package nn.pp.rc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

import org.junit.Test;

import nn.pp.rc.test.RGB;
import standin.DeviceStandIn;

/**
 * The small starts of nn.pp.rc through their mains, or the methods their main calls where it
 * ends the JVM (SIMTestApplication). Needs a display (Xvfb).
 */
public class StartsTest {

	/** The lines main prints */
	private static List<String> printed(Runnable main) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// Autoflush makes each println reach the buffer at once.
		System.setOut(new PrintStream(out, true));
		try {
			main.run();
		} finally {
			// Restored even when main throws, so later tests print normally.
			System.setOut(old);
		}
		// \R matches any line break, so Windows and Unix output split the same way.
		return Arrays.asList(out.toString().split("\\R"));
	}

	@Test
	public void simTestComparesTheScreenWithKvmPng() throws Exception {
		File kvm = new File(System.getProperty("basedir"), "stubs/kvm.png");
		// The reference is the kvm.png in the working directory; it is deleted in finally.
		File ref = new File("kvm.png");
		Files.copy(kvm.toPath(), ref.toPath(), StandardCopyOption.REPLACE_EXISTING);
		DeviceStandIn device = DeviceStandIn.start(new String[] { "--image", kvm.getPath() });
		// the parameters SIMTestApplication.main gives the loader
		SIMTestApplication app = new SIMTestApplication(new String[] { "/host", "127.0.0.1",
			"/port", "443", "/username", "ADMIN", "/password", "ADMIN", "/protocol_version", "01.16",
			"/DRIVE_REDIRECTION", "no", "/HOTKEY_0", "confirm Ctrl+Alt+Del",
			"/HOTKEYCODE_0", "36 f0 37 f0 4e", "/HOTKEYNAME_0", "", "/VS_PERM_STD", "yes",
			"/VS_PERM_ADV", "yes", "/SelEnc", "preconf", "/FixEnc", "lanhi", "/HWENC", "yes" });
		RemoteConsoleLoader loader = (RemoteConsoleLoader) app.getRemoteConsole();
		// Set for this run and cleared in finally, so other tests see it off.
		Jim.isCMTest = true;
		try {
			app.runRemoteConsole(true, true);
			assertEquals(0, app.getTestVideoResult());
			// another kvm.png: the first sampled pixel differs
			BufferedImage other = ImageIO.read(kvm);
			// ~ flips every bit of the pixel, so the reference is certain to differ there, and
			// testVideoSignal returns 5.
			other.setRGB(64, 48, ~other.getRGB(64, 48));
			ImageIO.write(other, "png", ref);
			assertEquals(5, loader.scpanel.testVideoSignal());
		} finally {
			Jim.isCMTest = false;
			app.close();
			device.close();
			ref.delete();
			// kvm1.png is deleted too, in case the run wrote it.
			new File("kvm1.png").delete();
		}
	}

	@Test
	public void buttonPanelPrintsTheClipboard() {
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
			new StringSelection("text on the clipboard"), null);
		List<String> out = printed(new Runnable() {
			public void run() {
				ButtonPanel.main(new String[0]);
			}
		});
		assertTrue(out.toString(), out.contains("text on the clipboard"));
	}

	@Test
	public void rgbPrintsAWhitePixel() {
		List<String> out = printed(new Runnable() {
			public void run() {
				RGB.main(new String[0]);
			}
		});
		// RGB.main leaves a JFrame whose content pane is a JButton; it is disposed so it does not
		// stay on screen.
		Frame[] f = Frame.getFrames();
		for (int i = 0; i < f.length; i++)
			if (f[i] instanceof JFrame && ((JFrame) f[i]).getContentPane() instanceof JButton)
				f[i].dispose();
		// -1 is the ARGB int of an opaque white pixel, 0xFFFFFFFF.
		assertTrue(out.toString(), out.contains("-1"));
	}

	@Test
	public void componentWriterSavesTheViewAsTestPng() throws Exception {
		File text = new File("c:\\COMMAND.TXT");
		File png = new File("test.png");
		// The text file is written before main runs and deleted in finally.
		Files.write(text.toPath(), "the first line\nthe second line\n".getBytes());
		// Deleting test.png first makes sure the compared file is one that this run wrote.
		png.delete();
		ComponentWriter.main(new String[0]);
		Frame f = null;
		Frame[] all = Frame.getFrames();
		// The frame is picked by its title among the showing frames.
		for (int i = 0; i < all.length; i++)
			if (all[i].isShowing() && all[i].getTitle().equals("ComponentWriter"))
				f = all[i];
		try {
			// The first toolbar component is the write button.
			Component write = ((JToolBar) ConsoleUITest.find(f, JToolBar.class)).getComponent(0);
			JTextArea view = (JTextArea) ConsoleUITest.find(f, JTextArea.class);
			Robot robot = new Robot();
			robot.waitForIdle();
			// the click takes the focus, so the view shows no caret
			Point p = write.getLocationOnScreen();
			robot.mouseMove(p.x + write.getWidth() / 2, p.y + write.getHeight() / 2);
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			robot.waitForIdle();
			// The view is captured from the screen after the click and compared with the saved
			// PNG.
			BufferedImage shown = robot.createScreenCapture(new Rectangle(view.getLocationOnScreen(), view.getSize()));
			assertEquals(0, ConsoleUITest.differingPixels(ImageIO.read(png), shown));
		} finally {
			f.dispose();
			text.delete();
			png.delete();
		}
	}
}
