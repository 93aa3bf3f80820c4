/*
 * Drives a running console window end to end against a DeviceStandIn. startConsole builds the
 * loader from a fixed parameter set and waits until the device asks for a full update, the RFB
 * handler is connected and the canvas is showing. Each test then plays the user with the shared
 * Robot and asks device.waitFor for the line the device logs. The tests share the static device,
 * loader, panel and robot, and JUnit may run them in any order. For that reason most tests that
 * change a mode (scaling, zoom, monitor only, full screen, side windows) set it back before they
 * end, mostly in finally blocks.
 */
package nn.pp.rc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Scrollbar;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.DeviceStandIn;

/**
 * The console window against the device stand-in, started as RemoteConsoleApplication's main
 * starts it; the Robot plays the user. Needs a display (Xvfb).
 */
public class ConsoleUITest {

	/**
	 * Shared by every test; the tests read a null from waitFor as "the device never logged that
	 * line", which the 1 ms assertNull checks rely on.
	 */
	static DeviceStandIn device;
	static RemoteConsoleLoader loader;
	static ServerConsolePanelBase scp;
	static Robot robot;

	@BeforeClass
	public static void startConsole() throws Exception {
		// The user given here matches the /username and /password sent in conf below.
		device = DeviceStandIn.start(new String[] { "--user", "ADMIN:ADMIN:4" });
		// the parameters RemoteConsoleApplication.main gives the loader
		String conf[] = { "/host", "127.0.0.1", "/port", "443", "/username", "ADMIN",
			"/password", "ADMIN", "/protocol_version", "01.16", "/DRIVE_REDIRECTION", "no",
			"/HOTKEY_0", "confirm Ctrl+Alt+Del", "/HOTKEYCODE_0", "36 f0 37 f0 4e",
			"/HOTKEYNAME_0", "", "/VS_PERM_STD", "yes", "/VS_PERM_ADV", "yes",
			"/SelEnc", "preconf", "/FixEnc", "lanhi", "/HWENC", "yes",
			"/MOUSESYNC_KEY", "Alt+F12", "/MOUSESYNC_KEYCODE", "37 47", "/USE_IIP", "yes" };
		RemoteConsoleApplication app = new RemoteConsoleApplication(conf);
		// The panel is read from the loader only after runRemoteConsole has opened the console.
		loader = (RemoteConsoleLoader) app.getRemoteConsole();
		app.runRemoteConsole(true, true);
		scp = loader.scpanel;
		// The full update request is the first sign from the device that the session is up; 15 s
		// covers the connect and the login.
		assertNotNull(device.waitFor("full update request", 15000));
		// The request can come before the handler is marked connected and the canvas shows, so
		// this polls up to 10 s more; on timeout the loop just ends and the later tests fail
		// instead.
		long end = System.currentTimeMillis() + 10000;
		while (!(scp.currentRFBHandler != null && scp.currentRFBHandler.rfbProto.connected()
				&& scp.console.isShowing()) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		robot = new Robot();
		// 20 ms between Robot events lets the event queue deliver each press and release in order.
		robot.setAutoDelay(20);
		robot.waitForIdle();
		Thread.sleep(500);
	}

	@AfterClass
	public static void stopConsole() throws Exception {
		// The frame is closed on the event thread before the device closes; both checks cover a
		// startConsole that failed partway.
		if (loader != null && loader.scframe != null) {
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					loader.scframe.close();
				}
			});
		}
		if (device != null)
			device.close();
	}

	/** Moves the pointer to the canvas position (x, y) and clicks the left button */
	private static void click(int x, int y) {
		// Canvas positions are relative to the console component, so the Robot needs them offset
		// by its screen location; at 100% they equal device coordinates.
		Point p = scp.console.getLocationOnScreen();
		robot.mouseMove(p.x + x, p.y + y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
	}

	/**
	 * AWT Choice.select fires no ItemEvent, so the panel's listener is called directly; the 300 ms
	 * lets the canvas resize before the next click.
	 */
	private static void zoom(final String step) throws Exception {
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				scp.comboBoxzoomStep.select(step);
				scp.itemStateChanged(new ItemEvent(scp.comboBoxzoomStep, 0, null, 0));
			}
		});
		robot.waitForIdle();
		Thread.sleep(300);
	}

	@Test
	public void keyAndClickReachTheDevice() throws Exception {
		// At 100% the canvas point is sent unchanged, first with button 1 down, then with none.
		click(120, 70);
		assertNotNull(device.waitFor("pointer 120,70 buttons 1", 3000));
		assertNotNull(device.waitFor("pointer 120,70 buttons 0", 3000));
		robot.keyPress(KeyEvent.VK_A);
		robot.keyRelease(KeyEvent.VK_A);
		// The device logs keys by code, not by character; the A key arrives as code 29.
		assertNotNull(device.waitFor("key 29 pressed", 3000));
		assertNotNull(device.waitFor("key 29 released", 3000));
	}

	@Test
	public void screenshotFileEqualsTheScreen() throws Exception {
		File f = File.createTempFile("console", ".png");
		f.deleteOnExit();
		BufferedImage shown = null;
		int diff = -1;
		// the screen may still be arriving: a few tries
		for (int i = 0; i < 20 && diff != 0; i++) {
			// The capture is written to the file and read back, so the check covers what
			// captureScreen saved.
			scp.captureScreen(ComponentWriter.captureScreenByRCCanvasPanel(scp.console), f.getPath());
			shown = ImageIO.read(f);
			diff = differingPixels(shown, device.screen);
			if (diff != 0)
				Thread.sleep(250);
		}
		// If all 20 tries differed, diff keeps the last count, or -1 when the sizes differed; the
		// size checks tell which case it was.
		assertEquals(device.screen.getWidth(), shown.getWidth());
		assertEquals(device.screen.getHeight(), shown.getHeight());
		assertEquals(0, diff);
	}

	/** Pixels whose colour differs by more than the 16-bit colour transfer allows (5/6/5 bits) */
	static int differingPixels(BufferedImage a, BufferedImage b) {
		// -1 marks a size mismatch and can never be confused with a pixel count.
		if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight())
			return -1;
		int n = 0;
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++) {
				int p = a.getRGB(x, y), q = b.getRGB(x, y);
				// s takes the values 0, 8 and 16, which pick out the blue, green and red bytes of
				// the ARGB int; alpha is ignored. Red 200 against 210 differs by 10 and counts the
				// pixel once, while 200 against 205 does not count.
				for (int s = 0; s <= 16; s += 8)
					if (Math.abs(((p >> s) & 0xff) - ((q >> s) & 0xff)) > 8) {
						n++;
						break;
					}
			}
		return n;
	}

	/** Chooses the check-box item at the end of the Options menu's label path, as a click does */
	static void choose(final String... path) throws Exception {
		// The options menu is read through reflection with access checks turned off.
		Field options = ServerConsolePanelBase.class.getDeclaredField("optionmenu");
		options.setAccessible(true);
		final Menu menu = (Menu) options.get(scp);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				MenuItem mi = menu;
				// Labels are compared after translation by T.__, so the path is given
				// untranslated; if nothing matches, mi stays on the previous menu and the cast
				// below fails.
				for (int p = 0; p < path.length; p++) {
					Menu m = (Menu) mi;
					for (int i = 0; i < m.getItemCount(); i++)
						if (m.getItem(i).getLabel().equals(T.__(path[p])))
							mi = m.getItem(i);
				}
				CheckboxMenuItem item = (CheckboxMenuItem) mi;
				// The state is flipped before dispatching, as a click does, so the item and the
				// event agree; calling choose twice with the same path toggles the item back.
				item.setState(!item.getState());
				item.dispatchEvent(new ItemEvent(item, ItemEvent.ITEM_STATE_CHANGED, item.getLabel(),
					item.getState() ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
			}
		});
		robot.waitForIdle();
		Thread.sleep(300);
	}

	@Test
	public void scalingMenuScalesThePointer() throws Exception {
		try {
			// At 50% the canvas shows the screen at half size, so canvas (90,55) is device
			// (180,110).
			choose("Scaling", "50%");
			click(90, 55);
			assertNotNull(device.waitFor("pointer 180,110 buttons 1", 3000));
		} finally {
			// Restoring 100% keeps the canvas equal to device coordinates for the other tests.
			choose("Scaling", "100%");
		}
		click(90, 55);
		assertNotNull(device.waitFor("pointer 90,55 buttons 1", 3000));
	}

	@Test
	public void zoomedPointerIsSentInDeviceCoordinates() throws Exception {
		try {
			// At 200% canvas (260,140) halves to device (130,70).
			zoom("200%");
			click(260, 140);
			assertNotNull(device.waitFor("pointer 130,70 buttons 1", 3000));
			// At 50% canvas (70,45) doubles to device (140,90).
			zoom("50%");
			click(70, 45);
			assertNotNull(device.waitFor("pointer 140,90 buttons 1", 3000));
			// scale to fit: the device screen fills the canvas, so its middle is the canvas's
			zoom(T.__("Scale to fit"));
			click(scp.console.getWidth() / 2, scp.console.getHeight() / 2);
			int cx = device.screen.getWidth() / 2, cy = device.screen.getHeight() / 2;
			String found = null;
			// Rounding in the fit scale can move the middle by a pixel, so the nine points around
			// (cx,cy) are tried: i%3 and i/3 step x and y through -1..1, and i=4 is (cx,cy). Only
			// the first wait lasts 3 s; the rest just look at what has already arrived.
			for (int i = 0; i < 9 && found == null; i++)
				found = device.waitFor("pointer " + (cx - 1 + i % 3) + "," + (cy - 1 + i / 3)
					+ " buttons 1", i == 0 ? 3000 : 1);
			assertNotNull(found);
		} finally {
			zoom("100%");
		}
	}

	/** Alt+Enter, the console's switch between window and full screen */
	private static void altEnter() throws Exception {
		robot.keyPress(KeyEvent.VK_ALT);
		robot.keyPress(KeyEvent.VK_ENTER);
		robot.keyRelease(KeyEvent.VK_ENTER);
		robot.keyRelease(KeyEvent.VK_ALT);
		robot.waitForIdle();
		// A second lets the mode change finish before the caller checks it.
		Thread.sleep(1000);
	}

	@Test
	public void consoleHotkeysStayLocal() throws Exception {
		// The click gives the canvas the keyboard focus, so the Robot's keys go to the console.
		click(30, 30);
		// Alt+F12, the mouse sync key: the device gets a fast sync, not the F12
		robot.keyPress(KeyEvent.VK_ALT);
		robot.keyPress(KeyEvent.VK_F12);
		robot.keyRelease(KeyEvent.VK_F12);
		robot.keyRelease(KeyEvent.VK_ALT);
		assertNotNull(device.waitFor("mouse sync fast", 3000));
		// Alt+Enter switches to full screen and back; the Enter never reaches the device
		for (int i = 0; i < 2; i++) {
			altEnter();
			// The first Alt+Enter turns full screen on and the second turns it off, leaving the
			// window mode the other tests expect.
			assertEquals(i == 0, scp.isFullScreenMode);
		}
		// B serves as a marker: once its release (code 47) is logged, everything sent before it
		// has arrived, so the 1 ms checks below show that the other codes were never sent.
		robot.keyPress(KeyEvent.VK_B);
		robot.keyRelease(KeyEvent.VK_B);
		assertNotNull(device.waitFor("key 47 released", 3000));
		assertNull(device.waitFor("key 71 ", 1));
		assertNull(device.waitFor("key 27 ", 1));
	}

	/** Clicks the middle of the component */
	private static void press(Component c) {
		Point p = c.getLocationOnScreen();
		robot.mouseMove(p.x + c.getWidth() / 2, p.y + c.getHeight() / 2);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
	}

	/** Waits up to 5 s for a showing window that is or holds a component of the type; returns it */
	private static Component find(Class type) throws Exception {
		// 100 rounds of 50 ms make the 5 s; windows that are not showing are skipped, so a closed
		// dialog from an earlier step is never returned.
		for (int i = 0; i < 100; i++) {
			Window[] w = Window.getWindows();
			for (int k = 0; k < w.length; k++) {
				Component c = w[k].isShowing() ? find(w[k], type) : null;
				if (c != null)
					return c;
			}
			Thread.sleep(50);
		}
		return null;
	}

	/** The first component of the type in c's tree, c included */
	static Component find(Component c, Class type) {
		// Depth first, checking the component itself before its children.
		if (type.isInstance(c))
			return c;
		// A component that is not a container has no children to search.
		Component[] k = c instanceof Container ? ((Container) c).getComponents() : new Component[0];
		for (int i = 0; i < k.length; i++) {
			Component f = find(k[i], type);
			if (f != null)
				return f;
		}
		return null;
	}

	@Test
	public void fullScreenButtonKeyThereAndAltEnterBack() throws Exception {
		press(scp.buttonFullScreen);
		// first the hint "Press Alt+Enter to return to window mode"
		press(find(find(JOptionPane.class), JButton.class));
		Thread.sleep(1000);
		assertTrue(scp.fullFrame.isShowing());
		// In full screen the canvas component itself hangs under fullFrame, and after Alt+Enter it
		// hangs under the panel again.
		assertTrue(SwingUtilities.isDescendingFrom(scp.console, scp.fullFrame));
		robot.keyPress(KeyEvent.VK_F);
		robot.keyRelease(KeyEvent.VK_F);
		// Keys typed in full screen still reach the device: F arrives as code 32.
		assertNotNull(device.waitFor("key 32 released", 3000));
		altEnter();
		assertFalse(scp.fullFrame.isShowing());
		assertTrue(SwingUtilities.isDescendingFrom(scp.console, scp));
	}

	@Test
	public void closingTheFullScreenFrameReturnsToWindowMode() throws Exception {
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				// The switch to full screen and the close request run in one event-thread task, so
				// the close handler is tested without the Robot; it must restore window mode.
				scp.changeMode();
				scp.fullFrame.dispatchEvent(new WindowEvent(scp.fullFrame, WindowEvent.WINDOW_CLOSING));
			}
		});
		assertFalse(scp.isFullScreenMode);
		assertTrue(SwingUtilities.isDescendingFrom(scp.console, scp));
	}

	@Test
	public void quickShotIsSavedIntoTheChosenFolderAndShown() throws Exception {
		final File dir = Files.createTempDirectory("shots").toFile();
		dir.deleteOnExit();
		press(scp.buttonQuickShot);
		// find waits for the chooser that the button opens.
		final JFileChooser chooser = (JFileChooser) find(JFileChooser.class);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				// Selecting the directory and approving it does what a user's Open would do.
				chooser.setSelectedFile(dir);
				chooser.approveSelection();
			}
		});
		// Waits up to 5 s for the thumbnail panel, the sign that the shot was saved.
		for (int i = 0; i < 50 && !scp.quickShotThumbnailPanel.isShowing(); i++)
			Thread.sleep(100);
		try {
			File[] made = dir.listFiles(); // QuickShot-<time>
			assertEquals(1, made.length);
			// deleteOnExit deletes in reverse order of registration, so 1.png, registered after
			// its folder, goes first and leaves the folder empty for its own deletion.
			made[0].deleteOnExit();
			File shot = new File(made[0], "1.png");
			shot.deleteOnExit();
			assertEquals(0, differingPixels(ImageIO.read(shot), device.screen));
			assertTrue(scp.quickShotThumbnailPanel.isShowing());
			JLabel thumbnail = (JLabel) find(scp.quickShotThumbnailPanel, JLabel.class);
			// The thumbnail is expected to be scaled to 100 pixels wide.
			assertEquals(100, thumbnail.getIcon().getIconWidth());
		} finally {
			press(scp.buttonQuickShotView);
		}
	}

	@Test
	public void monitorOnlyKeepsClickAndKeyFromTheDevice() throws Exception {
		// Monitor Only is a check-box item: choose turns it on here and off again in the finally
		// block.
		choose("Monitor Only");
		try {
			// Neither this click nor the M key may reach the device.
			click(61, 41);
			robot.keyPress(KeyEvent.VK_M);
			robot.keyRelease(KeyEvent.VK_M);
			robot.waitForIdle();
		} finally {
			choose("Monitor Only");
		}
		// off again: this click reaches the device after all that was sent before it
		click(62, 41);
		assertNotNull(device.waitFor("pointer 62,41 buttons 1", 3000));
		// With the 62,41 click already logged, a 1 ms wait is enough to show that the 61,41 click
		// and the M key (code 49) were never sent.
		assertNull(device.waitFor("pointer 61,41 ", 1));
		assertNull(device.waitFor("key 49 ", 1));
	}

	@Test
	public void chatTextReachesTheDeviceAndItsEchoIsShown() throws Exception {
		choose("Chat Window");
		try {
			// The chat window is found by type among the showing windows; its TextField is the
			// input line.
			final TextField input = (TextField) find(find(ChatFrame.class), TextField.class);
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					input.setText("hello device");
					// An ActionEvent is what Enter fires in a TextField, so dispatching one sends
					// the text without typing.
					input.dispatchEvent(new ActionEvent(input, ActionEvent.ACTION_PERFORMED, null));
				}
			});
			assertNotNull(device.waitFor("chat: hello device", 3000));
			TextArea shown = (TextArea) find(find(ChatFrame.class), TextArea.class);
			// The echo comes back after a round trip to the device, so the TextArea is polled for
			// up to 3 s.
			for (int i = 0; i < 30 && shown.getText().indexOf("hello device") < 0; i++)
				Thread.sleep(100);
			assertTrue(shown.getText(), shown.getText().indexOf("hello device") >= 0);
		} finally {
			choose("Chat Window");
		}
	}

	@Test
	public void videoSliderReachesTheDeviceWhoseValuesAreShown() throws Exception {
		choose("Video Settings");
		try {
			final Scrollbar brightness = (Scrollbar) find(find(VideoSettingsFrame.class), Scrollbar.class);
			// The value label is the third child of the slider's parent.
			Label shown = (Label) brightness.getParent().getComponent(2);
			// opening asks the device for its values: brightness 32
			for (int i = 0; i < 30 && !shown.getText().equals("32"); i++)
				Thread.sleep(100);
			assertEquals("32", shown.getText());
			// Scrollbar.setValue fires no AdjustmentEvent, so one is dispatched by hand carrying
			// the new value.
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					brightness.setValue(40);
					brightness.dispatchEvent(new AdjustmentEvent(brightness,
						AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, 40));
				}
			});
			// The device logs the slider as event 0 with the value it received.
			assertNotNull(device.waitFor("video event 0 value 40", 3000));
		} finally {
			choose("Video Settings");
		}
	}

	@Test
	public void statusLineShowsTheTrafficAndOpensTheLogHistory() throws Exception {
		Label figures = (Label) find(scp, ServerConsolePanelBase.TrafficLabel.class);
		// not the placeholder "   Fps: 88 In: 8888 KB/s Out: 888 KB/s "
		String rates = "   Fps: \\d+ In: [1-9]\\d* K?B/s Out: [1-9]\\d* B/s";
		for (int i = 0; i < 30 && !figures.getText().matches(rates); i++)
			Thread.sleep(100);
		assertTrue(figures.getText(), figures.getText().matches(rates));
		// a double click on the status line opens the history: every line logged
		JLabel line = scp.logpane.getStateline();
		Point p = line.getLocationOnScreen();
		robot.mouseMove(p.x + 10, p.y + line.getHeight() / 2);
		// Two clicks with only the Robot's 20 ms auto delay between them count as a double click.
		for (int i = 0; i < 2; i++) {
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		}
		robot.waitForIdle();
		HistoryFrame history = scp.logpane.details;
		try {
			assertTrue(history.isShowing());
			String text = ((TextArea) find(history, TextArea.class)).getText();
			// The connect line and the size line are both logged well before now, so finding both
			// shows that the history keeps more than the last line.
			assertTrue(text, text.indexOf("RFB: connected successfully to 127.0.0.1:443\n") >= 0
				&& text.indexOf("Desktop size is 800 x 600\n") >= 0);
		} finally {
			// Closed through WINDOW_CLOSING, so the following tests start without it.
			history.dispatchEvent(new WindowEvent(history, WindowEvent.WINDOW_CLOSING));
		}
	}
}
