/*
 * A 320x200 image of eight colours is written to a PNG and served by DeviceStandIn. The connect
 * tests open the console as main does and compare every drawn pixel with that image. The decoding
 * tests skip the network: proto wraps a byte array in the protocol's streams, so a renderer reads
 * hand-built rectangles from it. The last tests call parameter reading, and readProfile by
 * reflection, with crafted argument lists.
 */
package nn.pp.rc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.DeviceStandIn;

/**
 * The console's connection to the device stand-in (16 and 8 bits per pixel, a wrong password),
 * the rectangle decoding, and the start's parameter and profile reading. Needs a display (Xvfb).
 */
public class ConsoleConnectTest {

	static DeviceStandIn device;
	/** colours exact at 8 (3-3-2) and 16 (5-6-5) bits per pixel */
	static final int[] PALETTE = { 0x000000, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00,
		0x00FFFF, 0xFF00FF, 0xFFFFFF };
	/**
	 * The served screen, kept so the drawn console can be compared with it pixel by pixel.
	 */
	static BufferedImage image;

	@BeforeClass
	public static void startDevice() throws Exception {
		image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 320; x++)
				image.setRGB(x, y, PALETTE[(x / 7 + 3 * (y / 5)) % 8]);
		File f = File.createTempFile("screen", ".png");
		f.deleteOnExit();
		ImageIO.write(image, "png", f);
		device = DeviceStandIn.start(new String[] { "--user", "ADMIN:ADMIN:4", "--image", f.getPath() });
	}

	@AfterClass
	public static void stopDevice() {
		// The null check stops a failed start from adding a NullPointerException on top of its own
		// error.
		if (device != null)
			device.close();
	}

	/** Opens the console window as RemoteConsoleApplication's main does, with these encodings */
	private static RemoteConsoleLoader open(String password, String fixEnc, String hwenc) throws Exception {
		String conf[] = { "/host", "127.0.0.1", "/port", "443", "/username", "ADMIN",
			"/password", password, "/protocol_version", "01.16", "/DRIVE_REDIRECTION", "no",
			"/VS_PERM_STD", "yes", "/VS_PERM_ADV", "yes", "/SelEnc", "preconf",
			"/FixEnc", fixEnc, "/HWENC", hwenc, "/MOUSESYNC_KEY", "Alt+F12",
			"/MOUSESYNC_KEYCODE", "37 47" };
		RemoteConsoleApplication app = new RemoteConsoleApplication(conf);
		RemoteConsoleLoader loader = (RemoteConsoleLoader) app.getRemoteConsole();
		app.runRemoteConsole(true, true);
		return loader;
	}

	private static void close(final RemoteConsoleLoader loader) throws Exception {
		// Closing runs on the event thread and is waited for, so the next open starts only after
		// this window is gone.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				loader.scframe.close();
			}
		});
	}

	/** Waits up to 15 s for the console to draw the stand-in's image; returns the mismatch count */
	private static int drawnDiffers(ServerConsolePanelBase scp) throws Exception {
		// A value of -1 means nothing has been compared yet. The loop waits until a frame 320
		// pixels wide has been drawn and returns -1 if none appears in time.
		int bad = -1;
		long end = System.currentTimeMillis() + 15000;
		while (bad != 0 && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			RCCanvasPanel c = scp.getConsole();
			if (c.rdr == null || c.mysize == null || c.mysize.width != 320)
				continue;
			BufferedImage shot = ComponentWriter.captureScreenByRCCanvasPanel(c);
			bad = 0;
			for (int y = 0; y < 200; y++)
				for (int x = 0; x < 320; x++)
					if ((shot.getRGB(x, y) & 0xFFFFFF) != (image.getRGB(x, y) & 0xFFFFFF))
						bad++;
		}
		return bad;
	}

	@Test
	public void connectShowsTheImageAt16And8Bpp() throws Exception {
		RemoteConsoleLoader loader = open("ADMIN", "lanhi", "yes");
		try {
			assertEquals(0, drawnDiffers(loader.scpanel));
			// At 16 bpp the handler must choose TrueColorRFBRenderer, and the device log confirms
			// the agreed pixel format.
			assertTrue(loader.scpanel.currentRFBHandler.rdr instanceof TrueColorRFBRenderer);
			assertNotNull(device.waitFor("pixel format 16 bpp", 1000));
		} finally {
			close(loader);
		}
		loader = open("ADMIN", "lan", "no");
		try {
			assertEquals(0, drawnDiffers(loader.scpanel));
			assertTrue(loader.scpanel.currentRFBHandler.rdr instanceof StdByteColorRFBRenderer);
			assertNotNull(device.waitFor("pixel format 8 bpp", 1000));
		} finally {
			close(loader);
		}
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		RemoteConsoleLoader loader = open("wrong", "lanhi", "yes");
		try {
			assertNotNull(device.waitFor("refused: wrong password", 10000));
			String line = "";
			long end = System.currentTimeMillis() + 5000;
			// The state line changes some time after the device refuses, so it is polled for up to
			// 5 s.
			while (line.indexOf("authentication failed") < 0 && System.currentTimeMillis() < end) {
				Thread.sleep(100);
				line = loader.scpanel.logpane.getStateline().getText();
			}
			assertTrue(line, line.indexOf("unable to connect! authentication failed") >= 0);
			assertFalse(loader.scpanel.currentRFBHandler.rfbProto.connected());
		} finally {
			close(loader);
		}
	}

	/** A protocol reading the given rectangle bytes, as prepareUpdateRect leaves it */
	private static RFBproto_01_16 proto(int[] bytes) {
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) bytes[i];
		RFBproto_01_16 p = new RFBproto_01_16(new RFBProfile(), System.out, null);
		p.min = new MonitoringDataInputStream(new ByteArrayInputStream(b));
		// All three stream fields point at the same stream, so whichever one a decoder reads gives
		// the supplied bytes.
		p.is = p.is_rect = p.min;
		return p;
	}

	private static int rgb(RFBRenderer r, int x, int y) {
		// Reads back from the renderer's image, which these tests expect to be a BufferedImage.
		return ((BufferedImage) r.vimg).getRGB(x, y) & 0xFFFFFF;
	}

	@Test
	public void rawAndHextileDecoding() throws Exception {
		// 16 bpp Raw: 0xF800 is red read big-endian and 0x00F8 (blue bits) read little-endian
		TrueColorRFBRenderer t = new TrueColorRFBRenderer(new Canvas());
		t.setRenderSize(new Dimension(32, 16));
		t.setRFBProto(proto(new int[] { 0xF8, 0x00, 0xF8, 0x00 }));
		t.drawRawRect(0, 0, 2, 1, true);
		assertEquals(0xFF0000, rgb(t, 0, 0));
		t.setRFBProto(proto(new int[] { 0xF8, 0x00 }));
		t.drawRawRect(0, 0, 1, 1, false);
		// Little-endian 0x00F8 splits in 5-6-5 into red 0, green 7 and blue 24. These widen to
		// 0x1C = 7 << 2 | 7 >> 4 and 0xC6 = 24 << 3 | 24 >> 2.
		assertEquals(0x001CC6, rgb(t, 0, 0));

		// Hextile, two tiles: background (white) with a foreground (red) 2x1 subrectangle at
		// (1, 2), then a raw tile of green pixels; 16 bpp little-endian, then 8 bpp
		int[] h16 = new int[9 + 256 * 2];
		// 2 | 4 | 8 sets the RFB hextile flags for background, foreground and subrectangles. 0x12
		// packs x 1 and y 2, and 0x10 packs width 1 + 1 and height 0 + 1, giving the 2x1 box at
		// (1, 2). The trailing 1 marks the second tile as raw.
		int[] head16 = { 2 | 4 | 8, 0xFF, 0xFF, 0x00, 0xF8, 1, 0x12, 0x10, 1 };
		System.arraycopy(head16, 0, h16, 0, head16.length);
		for (int i = 0; i < 256; i++) {
			// 0x07E0, stored low byte first, is pure green in 5-6-5.
			h16[9 + 2 * i] = 0xE0;
			h16[10 + 2 * i] = 0x07;
		}
		t.setRFBProto(proto(h16));
		// 32x16 is two 16x16 tiles side by side, so x from 16 to 31 comes from the raw tile.
		t.drawHextileRect(0, 0, 32, 16, false);
		assertEquals(0xFFFFFF, rgb(t, 0, 0));
		assertEquals(0xFF0000, rgb(t, 1, 2));
		assertEquals(0xFF0000, rgb(t, 2, 2));
		assertEquals(0xFFFFFF, rgb(t, 3, 2));
		assertEquals(0x00FF00, rgb(t, 16, 0));
		assertEquals(0x00FF00, rgb(t, 31, 15));

		int[] h8 = new int[6 + 1 + 256];
		// At 8 bpp each colour is one byte. The assertions show 0xFF as white, 0x07 as red and
		// 0x38 as green, which fits 3-3-2 with red in the low bits.
		int[] head8 = { 2 | 4 | 8, 0xFF, 0x07, 1, 0x12, 0x10, 1 };
		System.arraycopy(head8, 0, h8, 0, head8.length);
		for (int i = 0; i < 256; i++)
			h8[7 + i] = 0x38;
		StdByteColorRFBRenderer b = new StdByteColorRFBRenderer(new Canvas());
		b.setRFBProto(proto(h8));
		b.setRenderSize(new Dimension(32, 16));
		b.drawHextileRect(0, 0, 32, 16, false);
		assertEquals(0xFFFFFF, rgb(b, 0, 0));
		assertEquals(0xFF0000, rgb(b, 1, 2));
		assertEquals(0xFFFFFF, rgb(b, 3, 2));
		assertEquals(0x00FF00, rgb(b, 16, 0));
		assertEquals(0x00FF00, rgb(b, 31, 15));
	}

	@Test
	public void tightOneAndTwoBitRowsEndInTheHighBits() throws Exception {
		// 3 pixels of 1 bit (1 0 1), then 2 pixels of 2 bits (01 10: gray, silver), a byte a row
		StdByteColorRFBRenderer b = new StdByteColorRFBRenderer(new Canvas());
		b.setRenderSize(new Dimension(32, 16));
		// The pixel bytes are read from the top bit down: 0xA0 holds 1 0 1 and 0x6C holds 01 10,
		// each followed by padding bits.
		RFBproto_01_16 p = proto(new int[] { 10 << 4, 0xA0, 11 << 4, 0x6C });
		// Row 1 of timgmemi starts at index 32, which matches this width.
		p.framebufferWidth = 32;
		b.setRFBProto(p);
		b.drawTightRect(0, 0, 3, 1);
		b.drawTightRect(0, 1, 2, 1);
		assertEquals(0xFFFFFF, b.timgmemi[0] & 0xFFFFFF);
		assertEquals(0x000000, b.timgmemi[1] & 0xFFFFFF);
		assertEquals(0xFFFFFF, b.timgmemi[2] & 0xFFFFFF);
		assertEquals(0x808080, b.timgmemi[32] & 0xFFFFFF);
		assertEquals(0xC0C0C0, b.timgmemi[33] & 0xFFFFFF);
	}

	@Test
	public void replayCommandParameterIsUnsigned() throws Exception {
		RFBproto_01_16 p = proto(new int[] { 0, 0x01, 0x80 });
		p.readSpCommand();
		// The bytes 0x01 0x80 must give 0x180, not a negative value from sign-extending 0x80.
		assertEquals(0x180, p.spCommandParam16);
	}

	@Test
	public void ackOfAnotherDepthSwitchesToItsRenderer() throws Exception {
		// 16 bpp asked for, 8 bpp acknowledged
		RFBHandler_01_16 h = new RFBHandler_01_16();
		h.profile = new RFBProfile();
		h.profile.encoding = new RFBEncoding(false, "auto", null, null, null);
		h.canvas = new RCCanvasPanel(null, null, System.out, 32, 16, false, null, null);
		h.rdr = h.loadRFBRenderer(h.canvas, true);
		h.rdr.setRenderSize(new Dimension(32, 16));
		h.rfbProto = proto(new int[] { 0, 0, 0, 8, 8, 0, 1, 0, 7, 0, 7, 0, 3, 0, 3, 6, 0, 0, 0 });
		// Gives the protocol an output sink so anything written while handling the acknowledgment
		// goes into a buffer.
		h.rfbProto.os = new MonitoringOutputStream(new ByteArrayOutputStream());
		h.handleAckPixelFormat();
		// The acknowledged 8 bpp format must replace the 16 bpp renderer.
		assertTrue(h.rdr instanceof StdByteColorRFBRenderer);
	}

	@Test
	public void parametersAndProfile() throws Exception {
		// validateIP accepts four dotted parts only, rejecting both a three-part address and a
		// host name.
		assertTrue(RemoteConsoleApplication.validateIP("127.0.0.1"));
		assertFalse(RemoteConsoleApplication.validateIP("127.0.0"));
		assertFalse(RemoteConsoleApplication.validateIP("localhost"));

		// -PORT_ID comes before /port, so a lookup of port finds PORT_ID first and returns 2.
		RemoteConsoleApplication app = new RemoteConsoleApplication(new String[] {
			"/host", "10.1.2.3", "-PORT_ID", "2", "/port", "444", "/username", "u",
			"/password", "p", "/protocol_version", "01.16", "/SSL", "try",
			"/SelEnc", "preconf", "/FixEnc", "lan", "/HWENC", "no", "/NORBOX", "ipv4" });
		// names match case-insensitively by prefix, the first match wins
		assertEquals("2", app.readParameter("port", false));
		assertEquals("01.16", app.readParameter("PROTOCOL_VERSION", true));
		// A missing optional parameter gives null, while a missing required one throws with the
		// name in its message.
		assertEquals(null, app.readParameter("BOARD_NAME", false));
		try {
			app.readParameter("BOARD_NAME", true);
			fail("a required parameter is missing");
		} catch (Exception e) {
			assertTrue(e.getMessage().indexOf("BOARD_NAME") >= 0);
		}

		// readProfile is called through reflection with access forced, so its exceptions arrive
		// wrapped in InvocationTargetException.
		Method read = RemoteConsoleLoader.class.getDeclaredMethod("readProfile");
		read.setAccessible(true);
		try {
			// NORBOX ipv4 needs its target
			read.invoke(new RemoteConsoleLoader(app, null));
			fail("NORBOX_IPV4TARGET is required");
		} catch (java.lang.reflect.InvocationTargetException e) {
			assertTrue(e.getCause().getMessage().indexOf("NORBOX_IPV4TARGET") >= 0);
		}
		app = new RemoteConsoleApplication(new String[] {
			"/host", "10.1.2.3", "/port", "444", "/username", "u", "/password", "p",
			"/protocol_version", "01.16", "/SSL", "try", "/SelEnc", "preconf", "/FixEnc", "lan",
			"/HWENC", "no", "/REPLAY_SESSION", "7" });
		RFBProfile prof = (RFBProfile) read.invoke(new RemoteConsoleLoader(app, null));
		assertEquals("10.1.2.3", prof.remoteHost);
		assertEquals("10.1.2.3", prof.realRemoteHost);
		// The primary port is taken from /port, while the SSL port stays 443 and an absent NORBOX
		// reads as "no".
		assertEquals(444, prof.primaryPort);
		assertEquals(443, prof.sslPort);
		assertFalse(prof.noTrialAndError);
		assertEquals("no", prof.norbox);
		assertFalse(prof.encoding.needsTrueColor());
		assertEquals(7, prof.replaySessionID);
		// REPLAY_SESSION sets the session id, and the CIM id stays -1 when none is given.
		assertEquals(-1, prof.replayCimId);

		// With neither a password nor a session id, readProfile refuses.
		app = new RemoteConsoleApplication(new String[] { "/host", "h", "/username", "u",
			"/protocol_version", "01.16" });
		try {
			read.invoke(new RemoteConsoleLoader(app, null));
			fail("no password and no session id");
		} catch (java.lang.reflect.InvocationTargetException e) {
			assertTrue(e.getCause().getMessage().indexOf("No authentication parameters") >= 0);
		}
	}
}
