/*
 * STAND-IN, not product code: the plug-in base class of the IPMI shell (a program outside this
 * project that loads its commands as plug-ins). The shell sets config (the device it is logged in
 * to) and parameters (the words after the command's name), then calls execute().
 */
package com.velvera.ipmi.text;

import com.velvera.ipmi.IPMIInterfaceConfig;

public abstract class CommandPlugIn {
	public String[] parameters;
	public IPMIInterfaceConfig config;

	public CommandPlugIn() {
	}

	public abstract String[] getSubCommandsForTabCompletion();

	public abstract void execute() throws Exception;

	public abstract String getAlternateValue();

	public abstract String getComment();

	public abstract String getName();

	public abstract String getValue();

	public abstract boolean isSupportShellMode();

	public abstract boolean isSupportCLIMode();
}
