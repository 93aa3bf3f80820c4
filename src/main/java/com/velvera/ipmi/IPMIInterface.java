package com.velvera.ipmi;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * The transport of one IPMI 1.5 session over RMCP (UDP): each request goes out in the RMCP header
 * and the session header of its RMCPSession, signed with the session's auth code, and only the
 * answer that matches it (checksums, command, request sequence, and in an active session the
 * session ID and sequence number) is taken.
 */
public class IPMIInterface {
	static final int NETFN_APP = 0x06;
	static final byte BMC_ADDR = 0x20;
	static final byte SOFTWARE_ID = (byte) 0x81;
	static final int TIMEOUT = 1000;
	static final int TRIES = 2;

	DatagramSocket socket;
	InetAddress address;
	int port;
	String password;
	RMCPSession session;
	// set once the session is activated: from then on sequence numbers advance with each exchange
	boolean active;
	int rqSeq;

	IPMIInterface(IPMIInterfaceConfig config, RMCPSession session) throws IOException {
		this.address = InetAddress.getByName(config.getIp());
		this.port = config.getPort();
		this.password = config.getPassword();
		this.session = session;
		this.socket = new DatagramSocket();
	}

	/**
	 * Sends one request and returns the answer's data after the completion code. No answer or a
	 * non-zero completion code throws.
	 */
	public byte[] sendCommand(int netFn, int cmd, byte[] data) throws IPMIException {
		byte[] answer = request(netFn, cmd, data);
		if (answer == null) {
			throw new IPMIException("No answer from " + address.getHostAddress());
		}
		if (answer[0] != 0) {
			throw new IPMIException("Command " + ByteUtility.byteToHex((byte) cmd)
					+ "h refused, completion code " + ByteUtility.byteToHex(answer[0]) + "h");
		}
		byte[] result = new byte[answer.length - 1];
		System.arraycopy(answer, 1, result, 0, result.length);
		return result;
	}

	/**
	 * Sends one request, resending it once without an answer; the answer from its completion code
	 * on, or null when none came.
	 */
	synchronized byte[] request(int netFn, int cmd, byte[] data) throws IPMIException {
		// Six bits, wrapping from 63 to 0; the resend below reuses the same number.
		rqSeq = (rqSeq + 1) & 0x3F;
		// Responder address, netFn/LUN, checksum, requester address, sequence/LUN, command, data,
		// checksum.
		final byte[] msg = new byte[7 + data.length];
		msg[0] = BMC_ADDR;
		msg[1] = (byte) (netFn << 2);
		// Covers the first two bytes: 20h + 18h (NETFN_APP shifted) = 38h gives C8h.
		msg[2] = checksum(msg, 0, 2);
		msg[3] = SOFTWARE_ID;
		msg[4] = (byte) (rqSeq << 2);
		msg[5] = (byte) cmd;
		System.arraycopy(data, 0, msg, 6, data.length);
		// Covers from the requester address up to the last byte.
		msg[msg.length - 1] = checksum(msg, 3, msg.length - 4);
		if (session.authType != RMCPSession.AUTH_TYPE_NONE) {
			// Signed before the header is taken below, so the header sent carries this message's
			// code.
			session.calcAuthCode(new IIPMIMessage() {
				public byte[] raw() {
					return msg;
				}
			}, password);
		}
		byte[] header = session.raw();
		byte[] packet = new byte[4 + header.length + 1 + msg.length];
		// RMCP header: version 06h, reserved 0, sequence FFh (no RMCP ack), class 07h (IPMI).
		packet[0] = 0x06;
		packet[2] = (byte) 0xFF;
		packet[3] = 0x07;
		System.arraycopy(header, 0, packet, 4, header.length);
		// The IPMI message length byte follows the session header.
		packet[4 + header.length] = (byte) msg.length;
		System.arraycopy(msg, 0, packet, 5 + header.length, msg.length);

		byte[] answer = null;
		try {
			// At most TRIES sends, each waiting up to TIMEOUT ms.
			for (int i = 0; i < TRIES && answer == null; i++) {
				socket.send(new DatagramPacket(packet, packet.length, address, port));
				answer = receive(netFn, cmd);
			}
		} catch (IOException e) {
			throw new IPMIException(e.getMessage());
		}
		// Only an answered exchange in an active session advances the sequence; during Activate
		// Session, active is still false.
		if (answer != null && active) {
			session.IncreaseSessionSeq();
		}
		return answer;
	}

	/** Waits up to TIMEOUT for the answer to the request just sent, passing over any other packet. */
	private byte[] receive(int netFn, int cmd) throws IOException {
		long end = System.currentTimeMillis() + TIMEOUT;
		byte[] buf = new byte[1024];
		while (true) {
			// The deadline is fixed before the loop, so stray packets never stretch the wait past
			// TIMEOUT.
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return null;
			}
			socket.setSoTimeout((int) left);
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
			} catch (SocketTimeoutException e) {
				return null;
			}
			byte[] answer = parse(buf, p.getLength(), netFn, cmd);
			if (answer != null) {
				return answer;
			}
		}
	}

	/** The answer from its completion code to before its last checksum, or null if it is not ours. */
	private byte[] parse(byte[] b, int len, int netFn, int cmd) {
		// 14 is the RMCP header, the shortest session header and the length byte.
		if (len < 14 || b[0] != 0x06 || b[3] != 0x07) {
			return null;
		}
		// Authentication type, sequence and session ID take 9 bytes; an auth code adds 16.
		int headerLength = (b[4] == RMCPSession.AUTH_TYPE_NONE) ? 9 : 25;
		int m = 4 + headerLength + 1;
		if (len < m) {
			return null;
		}
		int msgLength = b[m - 1] & 0xFF;
		// Eight bytes is a message with a completion code and no data, so sendCommand may always
		// read answer[0].
		if (msgLength < 8 || len < m + msgLength) {
			return null;
		}
		// Bytes 5-8 are the sequence, 9-12 the session ID.
		if (active && (!Arrays.equals(Arrays.copyOfRange(b, 5, 9), session.inboundSessionSeq)
				|| !Arrays.equals(Arrays.copyOfRange(b, 9, 13), session.sessionID))) {
			return null;
		}
		if (b[m + 2] != checksum(b, m, 2) || b[m + msgLength - 1] != checksum(b, m + 3, msgLength - 4)) {
			return null;
		}
		// The answer swaps addresses, has the odd netFn (06h becomes 07h), and LUN bits dropped.
		if (b[m] != SOFTWARE_ID || ((b[m + 1] & 0xFF) >> 2) != (netFn | 1) || b[m + 3] != BMC_ADDR
				|| ((b[m + 4] & 0xFF) >> 2) != rqSeq || (b[m + 5] & 0xFF) != cmd) {
			return null;
		}
		return Arrays.copyOfRange(b, m + 6, m + msgLength - 1);
	}

	/** The two's complement checksum: the bytes and it add up to 0. */
	static byte checksum(byte[] b, int offset, int length) {
		int sum = 0;
		for (int i = offset; i < offset + length; i++) {
			// Signed bytes don't matter: only the low 8 bits of the sum are kept.
			sum += b[i];
		}
		return (byte) -sum;
	}

	void close() {
		socket.close();
	}
}
