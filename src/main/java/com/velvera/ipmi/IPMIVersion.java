package com.velvera.ipmi;

import java.io.IOException;

/**
 * Picks the session controller for a device's management controller.
 */
public class IPMIVersion {

	/**
	 * Asks the controller for its channel authentication capabilities; the IPMI 1.5 session
	 * controller if it answers, else null.
	 */
	public static ISessionController getSessionController(IPMIInterfaceConfig config) {
		RMCPSession session = new RMCPSession();
		session.setAuthType(RMCPSession.AUTH_TYPE_NONE);
		IPMIInterface ipmi = null;
		try {
			ipmi = new IPMIInterface(config, session);
			// request, not sendCommand: any answer, even one with a non-zero completion code,
			// shows that a controller is listening.
			byte[] answer = ipmi.request(IPMIInterface.NETFN_APP, 0x38, new byte[] { 0x0E, config.getPrivilege() });
			if (answer == null) {
				return null;
			}
			// The probe's socket is closed in finally; the controller opens its own.
			return new RMCPSessionController();
		} catch (IOException e) {
			return null;
		} catch (IPMIException e) {
			return null;
		} finally {
			if (ipmi != null) {
				ipmi.close();
			}
		}
	}
}
