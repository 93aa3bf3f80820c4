/*
 * Holds the fields of a Get Session Info response, decoded from an 18-byte payload by fromRaw or
 * filled through setters, and renders them as text. fromRaw reads the bytes in order: six one-byte
 * fields, then a 4-byte IP address, a 6-byte MAC address and a 2-byte port. toString and the
 * getFormated methods read the arrays by fixed index, so arrays passed to the setters need at
 * least the default lengths.
 */
package com.velvera.ipmi;

/**
 * Facade class for IPMI Command: Get Session Info
 */
public class SessionInfo {
	//Response Data
	private byte sessionHandle;
	private byte numberOfPossibleActiveSessions;
	private byte numberOfCurrentlyActiveSessions;
	private byte userID;
	private byte operatingPrivilegeLevel;
	private byte sessionProtocol;
	//IP Address of remote console 
	private byte ipAddress[]= new byte[4];
	//Mac Address of remote console 
	private byte[] macAddress = new byte[6];
	private byte[] portNumber = new byte[2];
	
	
	public static SessionInfo fromRaw(final byte[] raw){
		// Six single bytes plus 4 + 6 + 2 gives 18; any other length returns null, and a null
		// array throws NullPointerException.
		if( raw.length != 18 )
			return null;
		
		SessionInfo sessionInfo = new SessionInfo();
		int index = 0;
		sessionInfo.sessionHandle = raw[index++];
		sessionInfo.numberOfPossibleActiveSessions= raw[index++];
		sessionInfo.numberOfCurrentlyActiveSessions = raw[index++];
		sessionInfo.userID = raw[index++];
		sessionInfo.operatingPrivilegeLevel = raw[index++];
		sessionInfo.sessionProtocol = raw[index++];
		System.arraycopy(raw,index,sessionInfo.ipAddress,0,4);
		index += 4;
		System.arraycopy(raw,index,sessionInfo.macAddress,0,6);
		index += 6;
		// index is 16 here, so the port is the last two bytes, raw[16] and raw[17].
		System.arraycopy(raw,index,sessionInfo.portNumber,0,2);
		return sessionInfo;
	}
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\n SessionHandler = " + ByteUtility.byteToHex(sessionHandle)+ "h"  );
		// Counts are appended as signed Java bytes, so a raw 0x80 prints as -128.
		sb.append("\n Number of possible active sessions = " + numberOfPossibleActiveSessions );
		sb.append("\n Number of currently active sessions = " + numberOfCurrentlyActiveSessions );
		sb.append("\n User ID = " + ByteUtility.byteToHex(userID)+ "h" );
		sb.append("\n Operating Privilege Level = " + ByteUtility.byteToHex(operatingPrivilegeLevel)+ "h" );
		sb.append("\n Session protocol auxiliary data = " + ByteUtility.byteToHex(sessionProtocol)+ "h" );
		sb.append("\n IP Address of remote console = " + ByteUtility.bytesToHex(ipAddress) + "("+ getFormatedIPAddress() + ")" );
		sb.append("\n Mac Address of remote console= " + ByteUtility.bytesToHex(macAddress) + "("+ getFormatedMACAddress() + ")" );
		sb.append("\n Port Number = " + ByteUtility.bytesToHex(portNumber) + "("+ getFormatedPortNumber() + ")" );
		
		return sb.toString();
	}
	
	
	public void setSessionHandle(byte sessionHandle) {
		this.sessionHandle = sessionHandle;
	}
	public void setNumberOfPossibleActiveSessions(
			byte numberOfPossibleActiveSessions) {
		this.numberOfPossibleActiveSessions = numberOfPossibleActiveSessions;
	}
	public void setNumberOfCurrentlyActiveSession(
			byte numberOfCurrentlyActiveSession) {
		this.numberOfCurrentlyActiveSessions = numberOfCurrentlyActiveSession;
	}
	public void setUserID(byte userID) {
		this.userID = userID;
	}
	public void setOperatingPrivilegeLevel(byte operatingPrivilegeLevel) {
		this.operatingPrivilegeLevel = operatingPrivilegeLevel;
	}
	public void setSessionProtocol(byte sessionProtocol) {
		this.sessionProtocol = sessionProtocol;
	}
	/**
	 * The array is stored by reference, not copied, so later changes by the caller show through.
	 */
	public void setIpAddress(byte[] ipAddress) {
		this.ipAddress = ipAddress;
	}
	public void setMacAddress(byte[] macAddress) {
		this.macAddress = macAddress;
	}
	public void setPortNumber(byte[] portNumber) {
		this.portNumber = portNumber;
	}
	public byte getSessionHandle() {
		return sessionHandle;
	}
	public byte getNumberOfPossibleActiveSessions() {
		return numberOfPossibleActiveSessions;
	}
	public byte getNumberOfCurrentlyActiveSession() {
		return numberOfCurrentlyActiveSessions;
	}
	public byte getUserID() {
		return userID;
	}
	public byte getOperatingPrivilegeLevel() {
		return operatingPrivilegeLevel;
	}
	public byte getSessionProtocol() {
		return sessionProtocol;
	}
	public byte[] getIpAddress() {
		return ipAddress;
	}
	public byte[] getMacAddress() {
		return macAddress;
	}
	public byte[] getPortNumber() {
		return portNumber;
	}
	
	/**
	 * Each byte is converted by ByteUtility.byteToHex and joined with colons; an array shorter
	 * than six bytes throws ArrayIndexOutOfBoundsException.
	 */
	public String getFormatedMACAddress(){
		return
			ByteUtility.byteToHex(macAddress[0]) + ":" +
			ByteUtility.byteToHex(macAddress[1]) + ":" +
			ByteUtility.byteToHex(macAddress[2]) + ":" +
			ByteUtility.byteToHex(macAddress[3]) + ":" +
			ByteUtility.byteToHex(macAddress[4]) + ":" +
			ByteUtility.byteToHex(macAddress[5]) ;
	}
	
	public String getFormatedIPAddress(){
		// Masking with 0xFF turns signed bytes into 0–255, so a stored (byte)0xC0 prints as 192.
		return
			""+(ipAddress[0]&0xFF) + "." +
			""+(ipAddress[1]&0xFF) + "." +
			""+(ipAddress[2]&0xFF) + "." +
			""+(ipAddress[3]&0xFF);
	}

	public int getFormatedPortNumber(){
		// The two port bytes are combined by ByteUtility.twoBytesToIntMSB in the order they were
		// stored.
		return ByteUtility.twoBytesToIntMSB(portNumber);
	}
}
