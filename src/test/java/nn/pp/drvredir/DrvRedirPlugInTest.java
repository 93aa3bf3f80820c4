/*
 * Runs the drive redirection plug-in through ShellExample.run against a device started by
 * DeviceStandIn. The device's GUID is set first so the plug-in either accepts or refuses the
 * device. dr captures everything the run prints. One test redirects a 64 KiB ISO and confirms
 * through the device log that all 128 sectors arrived with the right MD5. The other checks the
 * refusal for another GUID and the usage text when no command words are given.
 */
package nn.pp.drvredir;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.DeviceStandIn;
import standin.ShellExample;

public class DrvRedirPlugInTest {
	private static DeviceStandIn device;

	@BeforeClass
	public static void startDevice() throws Exception {
		device = DeviceStandIn.start(new String[] { "--user", "ADMIN:ADMIN:4" });
	}

	@AfterClass
	public static void stopDevice() {
		device.close();
	}

	/** The shell's part, as the example does it: what the plug-in printed. */
	private static String dr(String guid, String[] words) throws Exception {
		// Each pair of hex characters becomes one of the device's 16 GUID bytes.
		for (int i = 0; i < 16; i++) {
			device.guid[i] = (byte) Integer.parseInt(guid.substring(2 * i, 2 * i + 2), 16);
		}
		// Host, user and password come first, then the command words.
		String[] args = new String[3 + words.length];
		args[0] = "127.0.0.1";
		args[1] = "ADMIN";
		args[2] = "ADMIN";
		System.arraycopy(words, 0, args, 3, words.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			ShellExample.run(args);
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	@Test(timeout = 20000)
	public void isoWithKvmGuidReachesTheDevice() throws Exception {
		File f = File.createTempFile("plugin", ".iso");
		String md5 = DriveRedirectionTest.image(f, 64 * 1024);
		String out = dr("50504B56000000000000000000000001", new String[] { "iso", "1", f.getPath() });
		assertTrue(out, out.indexOf("Done") >= 0);
		assertNotNull(device.waitFor("drive 1: 128 sectors, 65536 bytes, MD5 " + md5, 10000));
	}

	@Test(timeout = 20000)
	public void otherGuidIsRefusedAndNoParametersPrintUsage() throws Exception {
		String out = dr("4F53412D000000000000000000000001", new String[] { "iso", "1", "x.iso" });
		assertTrue(out, out.indexOf("This function is unavailable for this device or slave CMM.") >= 0);
		out = dr("50504B56000000000000000000000001", new String[0]);
		assertTrue(out, out.indexOf("Available commands:") >= 0);
	}
}
