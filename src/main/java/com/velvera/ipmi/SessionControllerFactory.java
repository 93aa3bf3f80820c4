/*
 * Builds a session controller for a configuration, logs in through its startup call, and hands the
 * resulting IPMIInterface to one or more commands so they can send requests.
 * IPMIVersion.getSessionController picks the controller. A null controller or a null interface
 * from startup counts as failure. The plain variants report it through MessageCenter and return
 * null, while createSessionControllerEx throws IPMIException instead. The privilege-probing
 * variant retries startup at lower privilege levels before giving up.
 */
package com.velvera.ipmi;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class use to get or close SessionController
 */
public class SessionControllerFactory {
	public static ISessionController createSessionController(IPMIInterfaceConfig config, IPMICommand ipmiCommand) {
		
		ISessionController sessionController = IPMIVersion.getSessionController(config);
		if (sessionController == null) {

			MessageCenter.getInstance().put("Can't connect to " + config.getIp());
			return null;
		}

		IPMIInterface rmcp = sessionController.startup(config);
		if (rmcp != null) {
			MessageCenter.getInstance().put("RMCP Login successfully");

			ipmiCommand.setIPMIInterface(rmcp);
		} else {
			MessageCenter.getInstance().put("Network error");
			return null;
		}

		return sessionController;
	}
	
	public static ISessionController createSessionControllerEx(IPMIInterfaceConfig config, IPMICommand ipmiCommand)
		throws IPMIException {
		ISessionController sessionController = IPMIVersion.getSessionController(config);
		if (sessionController == null) {
			throw new IPMIException("Can't connect to " + config.getIp());
		}
		IPMIInterface rmcp = sessionController.startup(config);
		if (rmcp != null) {
			ipmiCommand.setIPMIInterface(rmcp);
		} else {
			throw new IPMIException("Can't login to " + config.getIp());
		}
		
		return sessionController;
	}

	/**
	 * Items in the list that are not IPMICommand are skipped; an empty list still returns the
	 * logged-in controller.
	 */
	public static ISessionController createSessionController(IPMIInterfaceConfig config, ArrayList ipmiCommands) {

		ISessionController sessionController = IPMIVersion.getSessionController(config);
		if (sessionController == null) {
			MessageCenter.getInstance().put("Can't connect to " + config.getIp());
			return null;
		}

		IPMIInterface RMCP = sessionController.startup(config);
		if (RMCP != null) {
			MessageCenter.getInstance().put("RMCP Login successfully");
			Iterator iter = ipmiCommands.iterator();
			while (iter.hasNext()) {
			      Object item = iter.next();
			      if(item instanceof IPMICommand)
			      {
			    	  ((IPMICommand)item).setIPMIInterface(RMCP);
			      }
			 }
		} else {
			MessageCenter.getInstance().put("Network error");
			return null;
		}

		return sessionController;
	}
     
	
	/**
	 * This method  is used to create sessionController and set the priviledge  automatiqually.
	 */
	public static ISessionController createSessionControllerWithAutomaticllyCheckPrivilege(IPMIInterfaceConfig config, IPMICommand ipmiCommand) {
		IPMIInterface RMCP = null;
		ISessionController sessionController = IPMIVersion.getSessionController(config);
		if (sessionController == null) {
			MessageCenter.getInstance().put("Can't connect to " + config.getIp());
			return null;
		}

		// try privilege levels from 4 down to 2 until a login succeeds
		for (int i = 4; i >= 2; i--) {
			config.setPrivilege((byte) i);
			RMCP = sessionController.startup(config);
			if (RMCP != null) {
				MessageCenter.getInstance().put("RMCP Login successfully");
				break;
			}
		}

		if (RMCP != null) {
			ipmiCommand.setIPMIInterface(RMCP);
		}

		// The controller is returned even when every login failed, so callers detect failure by
		// checking the command's interface, as main does.
		return sessionController;
	}

	public static void main(String[] args) {
		IPMIInterfaceConfig config = new IPMIInterfaceConfig();
		IPMIGlobalCommand ipmiGlobalCommand = new IPMIGlobalCommand(null);
		
		// The first argument, when given, overrides the default host.
		config.setIp(args.length > 0 ? args[0] : "192.168.10.241");
		config.setUserName("oper");
		config.setPassword("<password>");
		
		SessionControllerFactory.createSessionControllerWithAutomaticllyCheckPrivilege(config,ipmiGlobalCommand);
		
		if (ipmiGlobalCommand.getIPMIInterface() != null) {
			System.out.println(ipmiGlobalCommand.getDevice().toString());
		
		} else {
			System.out.println("ip or password error");

		}

	}
}
