package com.velvera.ipmi;

/**
 * An IPMI message as it travels after the session header.
 */
public interface IIPMIMessage {

	/** The message bytes only, from the responder address to the second checksum. */
	byte[] raw();
}
