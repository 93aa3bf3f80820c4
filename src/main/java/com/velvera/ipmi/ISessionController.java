package com.velvera.ipmi;

/**
 * Opens and closes a session with a device's management controller.
 */
public interface ISessionController {

	/** Logs in as the config says; null when the login fails. May be called again. */
	IPMIInterface startup(IPMIInterfaceConfig config);

	/**
	 * RMCPSessionController's startup calls this first, so it must do nothing when there is no
	 * session.
	 */
	void closeSession();
}
