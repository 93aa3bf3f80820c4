/*
 * STAND-IN, not product code: one chassis management module as the IPMI shell's blade library
 * reports it.
 */
package com.velvera.ipmi.blade;

public class CMMModuleEntity {
	boolean connected;
	// 0 master, 1 slave
	int masterSlave;

	public boolean isConnected() {
		return connected;
	}

	public int getMasterSlave() {
		return masterSlave;
	}
}
