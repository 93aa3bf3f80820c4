package com.velvera.ipmi;

/**
 * An IPMI request that got no answer or was refused by the device (non-zero completion code).
 */
public class IPMIException extends Exception {

	/**
	 * The message is the whole report; callers show or log it as is.
	 */
	public IPMIException(String message) {
		super(message);
	}
}
