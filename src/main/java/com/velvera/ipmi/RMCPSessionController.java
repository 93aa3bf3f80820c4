/*
 * Logs in to the management controller with four requests over one IPMIInterface. It checks that
 * MD5 is offered, gets a temporary session ID and challenge, activates the session with a random
 * outbound sequence, then sets the privilege. The session starts unauthenticated and switches to
 * MD5 before activation. Once activated, the interface is marked active so later exchanges check
 * and advance sequence numbers. rmcp holds the live interface for closeSession, and startup closes
 * any earlier session first.
 */
package com.velvera.ipmi;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * IPMI 1.5 session over RMCP with MD5 authentication: Get Channel Authentication Capabilities,
 * Get Session Challenge, Activate Session and Set Session Privilege Level; Close Session ends it.
 */
public class RMCPSessionController implements ISessionController {
	private static final SecureRandom random = new SecureRandom();

	IPMIInterface rmcp;

	public IPMIInterface startup(IPMIInterfaceConfig config) {
		closeSession();
		RMCPSession session = new RMCPSession();
		session.setAuthType(RMCPSession.AUTH_TYPE_NONE);
		IPMIInterface ipmi;
		try {
			ipmi = new IPMIInterface(config, session);
		} catch (IOException e) {
			MessageCenter.getInstance().put(this, "Can't open a socket: " + e.getMessage());
			return null;
		}
		byte privilege = config.getPrivilege();
		try {
			byte[] caps = ipmi.sendCommand(IPMIInterface.NETFN_APP, 0x38, new byte[] { 0x0E, privilege });
			// The second data byte is the auth type support bitmap; the bit at position
			// AUTH_TYPE_MD5 must be set.
			if (caps.length < 2 || (caps[1] & (1 << RMCPSession.AUTH_TYPE_MD5)) == 0) {
				throw new IPMIException("MD5 authentication not offered");
			}

			byte[] challengeRequest = new byte[17];
			challengeRequest[0] = RMCPSession.AUTH_TYPE_MD5;
			byte[] name = config.getUserName().getBytes();
			// The user name is cut to 16 bytes; shorter names leave the remaining bytes zero.
			System.arraycopy(name, 0, challengeRequest, 1, Math.min(16, name.length));
			byte[] challenge = ipmi.sendCommand(IPMIInterface.NETFN_APP, 0x39, challengeRequest);
			if (challenge.length < 20) {
				throw new IPMIException("Short session challenge");
			}

			// Activate Session goes out signed, in the temporary session, with sequence 0
			session.setAuthType(RMCPSession.AUTH_TYPE_MD5);
			System.arraycopy(challenge, 0, session.sessionID, 0, 4);
			byte[] outboundSeq = new byte[4];
			random.nextBytes(outboundSeq);
			// Forcing the low bit of the first byte on keeps the four-byte value from ever being
			// zero.
			outboundSeq[0] |= 1;
			byte[] activate = new byte[22];
			activate[0] = RMCPSession.AUTH_TYPE_MD5;
			activate[1] = privilege;
			System.arraycopy(challenge, 4, activate, 2, 16);
			System.arraycopy(outboundSeq, 0, activate, 18, 4);
			byte[] activated = ipmi.sendCommand(IPMIInterface.NETFN_APP, 0x3A, activate);
			if (activated.length < 10) {
				throw new IPMIException("Short Activate Session answer");
			}
			// After the auth type byte, the answer carries the session ID at 1 to 4 and the start
			// sequence number at 5 to 8. inboundSessionSeq is seeded with our own outbound value,
			// which parse then compares.
			System.arraycopy(activated, 1, session.sessionID, 0, 4);
			System.arraycopy(activated, 5, session.sessionSeq, 0, 4);
			System.arraycopy(outboundSeq, 0, session.inboundSessionSeq, 0, 4);
			ipmi.active = true;
			// Set before Set Session Privilege, so a failure there closes the session through
			// closeSession.
			rmcp = ipmi;

			ipmi.sendCommand(IPMIInterface.NETFN_APP, 0x3B, new byte[] { privilege });
		} catch (IPMIException e) {
			MessageCenter.getInstance().put(this, "Login of " + config.getUserName() + " with privilege "
					+ privilege + " failed: " + e.getMessage());
			closeSession();
			ipmi.close();
			return null;
		}
		MessageCenter.getInstance().put(this, "Session " + ByteUtility.bytesToHex(session.sessionID)
				+ " open with privilege " + privilege);
		return ipmi;
	}

	public void closeSession() {
		if (rmcp == null) {
			return;
		}
		try {
			rmcp.sendCommand(IPMIInterface.NETFN_APP, 0x3C, rmcp.session.sessionID.clone());
			MessageCenter.getInstance().put(this, "Session " + ByteUtility.bytesToHex(rmcp.session.sessionID) + " closed");
		} catch (IPMIException e) {
			MessageCenter.getInstance().put(this, "Close Session failed: " + e.getMessage());
		}
		rmcp.close();
		rmcp = null;
	}
}
