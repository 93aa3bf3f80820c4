package com.velvera.ipmi;

/**
 * Base of the command facades: they send their requests through the session's interface.
 */
public class IPMICommand {
	protected IPMIInterface ipmiInterface;

	public IPMICommand(IPMIInterface ipmiInterface) {
		this.ipmiInterface = ipmiInterface;
	}

	public void setIPMIInterface(IPMIInterface ipmiInterface) {
		this.ipmiInterface = ipmiInterface;
	}

	public IPMIInterface getIPMIInterface() {
		return ipmiInterface;
	}

	/** Sends one request in the session; the answer's data after the completion code. */
	protected byte[] sendCommand(int netFn, int cmd, byte[] data) throws IPMIException {
		// A facade may be built with null or reset to it; it fails here with an IPMIException
		// instead of a NullPointerException.
		if (ipmiInterface == null) {
			throw new IPMIException("No IPMI session");
		}
		return ipmiInterface.sendCommand(netFn, cmd, data);
	}
}
