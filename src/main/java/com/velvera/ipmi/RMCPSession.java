/*
 * Holds session header fields, serializes them, computes an MD5 auth code and steps the sequence
 * counters. Counters are kept as 4-byte little-endian arrays and converted through ByteToInt and
 * IntToByte. calcAuthCode reads sessionSeq as it stands, so raw() carries a matching code only if
 * the counter is not changed between the two calls.
 */
package com.velvera.ipmi;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class rpresent RMCP Session Header
 */
public class RMCPSession {
	public static final byte AUTH_TYPE_NONE = 0x00;
	public static final byte AUTH_TYPE_MD2 = 0x01;
	public static final byte AUTH_TYPE_MD5 = 0x02;
	public static final byte SOL_PAYLOAD = (byte)0x80;
	
	
	byte authType = AUTH_TYPE_MD5;
	
	byte[] sessionSeq = new byte[] { 0x00, 0x00, 0x00, 0x00 };
	byte[] sessionID = new byte[] { 0x00, 0x00, 0x00, 0x00 };
	byte[] authCode = new byte[16];
	
	
	byte[] inboundSessionSeq = new byte[] { 0x00, 0x00, 0x00, 0x00 };

	/**
	 * With auth the layout is byte 0 type, 1–4 sessionSeq, 5–8 sessionID and 9–24 authCode, 25
	 * bytes in all.
	 */
	public byte[] raw() {
		byte[] bytes;

		if (authType != AUTH_TYPE_NONE) {
			bytes = new byte[25];
			bytes[0] = authType;
			System.arraycopy(sessionSeq, 0, bytes, 1, 4);
			System.arraycopy(sessionID, 0, bytes, 5, 4);
			System.arraycopy(authCode, 0, bytes, 9, 16);
		} else {
			// no auth code; byte 0 stays AUTH_TYPE_NONE
			bytes = new byte[9];
			System.arraycopy(sessionSeq, 0, bytes, 1, 4);
			System.arraycopy(sessionID, 0, bytes, 5, 4);
		}

		return bytes;
	}

	public void calcAuthCode(IIPMIMessage ipmiMessage, String passwordString) {
		byte[] password = new byte[16];
		// The password is cut or zero-padded to 16 bytes; the length counts characters but the
		// copy takes default-encoding bytes, and the two agree only for one-byte characters.
		int PasswordLength = (passwordString.length() >= 16) ? 16 : passwordString.length();
		System.arraycopy(passwordString.getBytes(), 0, password, 0, PasswordLength);

		try {
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			algorithm.reset();
			algorithm.update(password);
			algorithm.update(sessionID);
			algorithm.update(ipmiMessage.raw());
			algorithm.update(sessionSeq);
			algorithm.update(password);
			byte[] digest = algorithm.digest();
            System.arraycopy(digest, 0, authCode, 0, 16);
		} catch (NoSuchAlgorithmException e) {
			// In that case authCode keeps its previous contents.
			return;
		}

	}

	public synchronized void IncreaseSessionSeq() {
		// Example: {0xFF,0,0,0} reads as 255, becomes 256 and is stored as {0x00,0x01,0,0}.
		int SeqNum = this.ByteToInt(sessionSeq, 0, 4) + 1;
		IntToByte(sessionSeq, 0, SeqNum);

		SeqNum = this.ByteToInt(inboundSessionSeq, 0, 4) + 1;
		IntToByte(inboundSessionSeq, 0, SeqNum);
	}

	/**
	 * From zero this yields -1, stored as {0xFF,0xFF,0xFF,0xFF}.
	 */
	public synchronized void DeincreaseSessionSeq() {
		int SeqNum = this.ByteToInt(sessionSeq, 0, 4) - 1;
		IntToByte(sessionSeq, 0, SeqNum);

		SeqNum = this.ByteToInt(inboundSessionSeq, 0, 4) - 1;
		IntToByte(inboundSessionSeq, 0, SeqNum);
	}

	public byte[] getAuthCode() {
		return authCode;
	}

	/**
	 * Stores the caller's array itself; raw() copies 16 bytes from it.
	 */
	public void setAuthCode(byte[] authCode) {
		this.authCode = authCode;
	}

	public void setAuthType(byte authType) {
		this.authType = authType;
	}

	// little-endian bytes to int
	private int ByteToInt(byte bytesrc[], int offset, int length) {
		int intdes = 0;

       for(int i=(offset+length)-1;i>=offset;i--)
		intdes = intdes << 8 | (bytesrc[i] & 0xFF);
		return intdes;
	}

	// int to 4 little-endian bytes
	private void IntToByte(byte bytedest[], int offset, int intsrc) {
		bytedest[offset + 0] = (byte) intsrc;
		bytedest[offset + 1] = (byte) (intsrc >> 8);
		bytedest[offset + 2] = (byte) (intsrc >> 16);
		bytedest[offset + 3] = (byte) (intsrc >> 24);

	}
}
