package com.velvera.ipmi;

import java.io.IOException;

/**
 * Sessionless IPMI messaging commands, and what the system GUID says about the kind of device.
 */
public class IPMIMessagingCommand {
	// Each kind of device carries its own marker in the first bytes of its system GUID.
	static final byte[] CMM_GUID = { 'C', 'M', 'M', '-' };
	static final byte[] KVM_GUID = { 'P', 'P', 'K', 'V' };
	static final byte[] NON_KVM_GUID = { 'P', 'P', 'N', 'K' };
	static final byte[] SIMBL_GUID = { 'S', 'I', 'M', 'B' };
	static final byte[] OSA_GUID = { 'O', 'S', 'A', '-' };

	/**
	 * Get System GUID without a session over RMCP; the 16 GUID bytes, or null when the device does
	 * not answer.
	 */
	public static byte[] getSystemGUIDByIP(String ip) {
		IPMIInterfaceConfig config = new IPMIInterfaceConfig();
		config.setIp(ip);
		RMCPSession session = new RMCPSession();
		// With this auth type and active left false, nothing is signed and the session header of
		// the answer isn't checked.
		session.setAuthType(RMCPSession.AUTH_TYPE_NONE);
		IPMIInterface ipmi = null;
		try {
			ipmi = new IPMIInterface(config, session);
			byte[] answer = ipmi.sendCommand(IPMIInterface.NETFN_APP, 0x37, new byte[0]);
			// A shorter answer counts as no answer.
			if (answer.length < 16) {
				return null;
			}
			byte[] guid = new byte[16];
			System.arraycopy(answer, 0, guid, 0, 16);
			return guid;
		} catch (IOException e) {
			return null;
		} catch (IPMIException e) {
			// Timeouts and refusals are posted to the MessageCenter before null is returned.
			MessageCenter.getInstance().put(IPMIMessagingCommand.class.getName(), e.getMessage());
			return null;
		} finally {
			if (ipmi != null) {
				ipmi.close();
			}
		}
	}

	public static boolean isCMMGUID(byte[] guid) {
		return hasMarker(guid, CMM_GUID);
	}

	public static boolean isPepperconGUID(byte[] guid) {
		return hasMarker(guid, KVM_GUID);
	}

	public static boolean isPepperconNoneKVMGUID(byte[] guid) {
		return hasMarker(guid, NON_KVM_GUID);
	}

	public static boolean isSIMBL(byte[] guid) {
		return hasMarker(guid, SIMBL_GUID);
	}

	public static boolean isOSAGUID(byte[] guid) {
		return hasMarker(guid, OSA_GUID);
	}

	private static boolean hasMarker(byte[] guid, byte[] marker) {
		// Only the marker's length is compared; a null or short GUID never matches.
		if (guid == null || guid.length < marker.length) {
			return false;
		}
		for (int i = 0; i < marker.length; i++) {
			if (guid[i] != marker[i]) {
				return false;
			}
		}
		return true;
	}
}
