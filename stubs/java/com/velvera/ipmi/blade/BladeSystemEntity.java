/*
 * STAND-IN, not product code: the IPMI shell's blade library view of a chassis. The real one asks
 * the chassis manager; this one reports two modules, the first connected, the second not, and the
 * first is master unless the system property standin.cmm is "slave".
 */
package com.velvera.ipmi.blade;

import com.velvera.ipmi.IPMIInterfaceConfig;

public class BladeSystemEntity {
	private final CMMModuleEntity[] cmmModules = { new CMMModuleEntity(), new CMMModuleEntity() };
	private boolean queryCMM;

	/** The counts of blades, CMMs, switches, power supplies and fans are not used here. */
	public BladeSystemEntity(IPMIInterfaceConfig config, int blades, int cmms, int switches, int powers, int fans) {
	}

	public void setEnableAllQuery(boolean all) {
	}

	public void setIsQueryCMMModuleEntity(boolean query) {
		queryCMM = query;
	}

	public void getData() {
		if (!queryCMM) {
			return;
		}
		cmmModules[0].connected = true;
		cmmModules[0].masterSlave = "slave".equals(System.getProperty("standin.cmm")) ? 1 : 0;
	}

	public CMMModuleEntity[] getCmmModules() {
		return cmmModules;
	}
}
