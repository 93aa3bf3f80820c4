/*
 * Carries the settings a session is opened with: IPMIInterface reads the IP, port and password,
 * and the session controller reads the user name and privilege.
 */
package com.velvera.ipmi;

/**
 * Where and as whom to open an IPMI session.
 */
public class IPMIInterfaceConfig {
	/**
	 * Has no default; IPMIInterface resolves it with InetAddress.getByName when it is constructed.
	 */
	private String ip;
	/**
	 * 623 is the RMCP port.
	 */
	private int port = 623;
	private String userName = "";
	private String password = "";
	// 2 User, 3 Operator, 4 Administrator
	private byte privilege = 4;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public byte getPrivilege() {
		return privilege;
	}

	public void setPrivilege(byte privilege) {
		this.privilege = privilege;
	}
}
