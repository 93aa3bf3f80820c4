package com.velvera.ipmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.DeviceStandIn;

public class SessionControllerFactoryTest {
	private static DeviceStandIn device;

	@BeforeClass
	public static void startDevice() throws Exception {
		device = DeviceStandIn.start(new String[] { "--user", "oper:<password>:3", "--user", "ADMIN:ADMIN:4" });
	}

	@AfterClass
	public static void stopDevice() {
		device.close();
	}

	private static IPMIInterfaceConfig config(String user, String password) {
		IPMIInterfaceConfig config = new IPMIInterfaceConfig();
		config.setIp("127.0.0.1");
		config.setUserName(user);
		config.setPassword(password);
		return config;
	}

	@Test
	public void mainLogsInWithPrivilegeFallbackAndPrintsDeviceId() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// main prints to System.out, so output is captured into a buffer, and the old stream is
		// restored in finally even if main throws.
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			SessionControllerFactory.main(new String[] { "127.0.0.1" });
		} finally {
			System.setOut(old);
		}
		assertTrue(out.toString(), out.toString().indexOf("IPMI Version = 1.5") >= 0);
		// Together these log lines show main asking for privilege 4, being refused, retrying at 3,
		// and then setting the session to level 3.
		assertNotNull(device.waitFor("user oper, privilege 4: refused", 1000));
		assertNotNull(device.waitFor("user oper, privilege 3: session", 1000));
		assertNotNull(device.waitFor("Set Session Privilege Level 3", 1000));
	}

	@Test
	public void messageCenterMainPrintsATimeStampedLine() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			MessageCenter.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		// The whole line must be a bracketed date and time followed by a word, then the class
		// name, then the message, each in brackets.
		assertTrue(out.toString(), Pattern.compile("^\\[\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d \\w+\\]"
			+ "\\[com\\.velvera\\.ipmi\\.MessageCenter\\]\\[this is a test\\]$", Pattern.MULTILINE)
			.matcher(out.toString()).find());
	}

	@Test
	public void wrongPasswordOrUserGivesNoSession() throws Exception {
		IPMIGlobalCommand command = new IPMIGlobalCommand(null);
		// A wrong password leaves the command without an interface instead of throwing. The device
		// log confirms it dropped the request over its auth code.
		SessionControllerFactory.createSessionControllerWithAutomaticllyCheckPrivilege(config("ADMIN", "nimda"), command);
		assertNull(command.getIPMIInterface());
		assertNotNull(device.waitFor("wrong auth code, dropped", 1000));

		// For an unknown user, createSessionController returns null.
		assertNull(SessionControllerFactory.createSessionController(config("nobody", "ADMIN"), command));
		assertNotNull(device.waitFor("user nobody: no such user", 1000));
	}

	/**
	 * A controller at 127.0.0.2 checks the request's checksums, auth code and sequence number and
	 * first answers wrongly (checksum, request sequence, session sequence), then rightly.
	 */
	@Test
	public void requestsAreSignedAndOnlyTheMatchingAnswerIsTaken() throws Exception {
		// The responder binds port 623 on a second loopback address so it does not collide with
		// the device on 127.0.0.1. The timeout ends its thread if no request comes.
		final DatagramSocket bmc = new DatagramSocket(new InetSocketAddress("127.0.0.2", 623));
		bmc.setSoTimeout(3000);
		final byte[] sid = { 1, 2, 3, 4 };
		// The raw request datagrams, one per sendCommand call, are kept for the signature checks
		// after the exchange.
		final byte[][] seen = new byte[2][];
		Thread t = new Thread() {
			public void run() {
				try {
					for (int n = 0; n < 2; n++) {
						byte[] buf = new byte[256];
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						bmc.receive(p);
						seen[n] = Arrays.copyOf(buf, p.getLength());
						// Byte 29 holds the message length and the IPMI message starts at byte 30,
						// the same layout that answer builds.
						byte[] msg = Arrays.copyOfRange(buf, 30, 30 + buf[29]);
						byte[] seq = { (byte) (0x10 + n), 0, 0, 0 };
						byte[] body = n == 0 ? new byte[] { 0, 0x42 } : new byte[] { (byte) 0xC1 };
						byte[] wrong = { 0, 0x66 };
						// Each request gets four answers: a bad checksum, a request sequence one
						// step off, a wrong session sequence, and finally one with every field
						// matching. Only the last may be taken. Its body is completion code 0 with
						// data 0x42 for the first request and completion code C1h for the second.
						answer(bmc, p, msg, 0, seq, sid, wrong, true);
						answer(bmc, p, msg, 1, seq, sid, wrong, false);
						answer(bmc, p, msg, 0, new byte[] { 9, 0, 0, 0 }, sid, wrong, false);
						answer(bmc, p, msg, 0, seq, sid, body, false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
		IPMIInterfaceConfig config = config("ADMIN", "ADMIN");
		config.setIp("127.0.0.2");
		RMCPSession session = new RMCPSession();
		// The session is preset with its ID, an outbound sequence of 0x20 and an expected inbound
		// sequence of 0x10, which the responder's sequence 0x10 + n matches.
		System.arraycopy(sid, 0, session.sessionID, 0, 4);
		session.sessionSeq[0] = 0x20;
		session.inboundSessionSeq[0] = 0x10;
		IPMIInterface ipmi = new IPMIInterface(config, session);
		ipmi.active = true;
		try {
			assertArrayEquals(new byte[] { 0x42 }, ipmi.sendCommand(0x06, 0x01, new byte[0]));
			try {
				ipmi.sendCommand(0x06, 0x01, new byte[0]);
				fail("completion code C1h must throw");
			} catch (IPMIException e) {
				assertTrue(e.getMessage(), e.getMessage().indexOf("C1h") >= 0);
			}
		} finally {
			ipmi.close();
			// The interface is closed and the responder joined before the socket closes, so the
			// thread can finish its loop or time out.
			t.join(5000);
			bmc.close();
		}
		for (int n = 0; n < 2; n++) {
			byte[] p = seen[n];
			// Byte 5 is the low byte of the session sequence, which rises by one per request
			// starting at 0x20.
			assertEquals(0x20 + n, p[5]);
			byte[] msg = Arrays.copyOfRange(p, 30, 30 + p[29]);
			// Each checksum must bring its span to zero mod 256: first the three header bytes,
			// then everything after them.
			assertEquals(0, sum(msg, 0, 3));
			assertEquals(0, sum(msg, 3, msg.length - 3));
			// The auth code is MD5 over the password padded to 16 bytes, the session ID, the
			// message, the four session-sequence bytes, and the password again. It must fill bytes
			// 13 to 28.
			byte[] pw = Arrays.copyOf("ADMIN".getBytes(), 16);
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(pw);
			md.update(sid);
			md.update(msg);
			md.update(Arrays.copyOfRange(p, 5, 9));
			md.update(pw);
			assertArrayEquals(md.digest(), Arrays.copyOfRange(p, 13, 29));
		}
	}

	/**
	 * Builds a response to req. It swaps the addresses, raises the netFn by one (4 in the shifted
	 * byte), and adds the header checksum. It then moves the request sequence by rqSeqDelta steps
	 * in its upper six bits, echoes the command, and appends the body and a trailing checksum.
	 */
	private static void answer(DatagramSocket bmc, DatagramPacket to, byte[] req, int rqSeqDelta, byte[] seq,
			byte[] sid, byte[] body, boolean badChecksum) throws Exception {
		byte[] rsp = new byte[7 + body.length];
		rsp[0] = req[3];
		rsp[1] = (byte) (req[1] + 4);
		rsp[2] = (byte) -sum(rsp, 0, 2);
		rsp[3] = req[0];
		rsp[4] = (byte) (req[4] + 4 * rqSeqDelta);
		rsp[5] = req[5];
		System.arraycopy(body, 0, rsp, 6, body.length);
		// With badChecksum the last byte is one above the value that would zero the sum, so the
		// receiver must reject it.
		rsp[rsp.length - 1] = (byte) (-sum(rsp, 3, rsp.length - 4) + (badChecksum ? 1 : 0));
		byte[] p = new byte[30 + rsp.length];
		p[0] = 6;
		p[2] = (byte) 0xFF;
		p[3] = 7;
		p[4] = 2;
		System.arraycopy(seq, 0, p, 5, 4);
		System.arraycopy(sid, 0, p, 9, 4);
		p[29] = (byte) rsp.length;
		System.arraycopy(rsp, 0, p, 30, rsp.length);
		bmc.send(new DatagramPacket(p, p.length, to.getSocketAddress()));
	}

	/**
	 * Adds signed bytes and keeps the low eight bits, so a span plus its two's-complement checksum
	 * yields 0. For example, 0x20 and 0xE0 sum to 0x100, which masks to 0.
	 */
	private static int sum(byte[] b, int off, int n) {
		int s = 0;
		for (int i = off; i < off + n; i++) {
			s += b[i];
		}
		return s & 0xFF;
	}
}
