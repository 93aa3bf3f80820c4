package com.velvera.ipmi;

/**
 * Facade for the IPMI global commands: Get Device ID.
 */
public class IPMIGlobalCommand extends IPMICommand {

	public IPMIGlobalCommand(IPMIInterface ipmiInterface) {
		super(ipmiInterface);
	}

	/**
	 * Sends Get Device ID; its fields as readable lines, or the reason it failed.
	 */
	public String getDevice() {
		byte[] d;
		try {
			// Never throws: every failure comes back as text.
			d = sendCommand(IPMIInterface.NETFN_APP, 0x01, new byte[0]);
		} catch (IPMIException e) {
			return "Get Device ID failed: " + e.getMessage();
		}
		// Eleven bytes reach through the product ID; any further bytes are not shown.
		if (d.length < 11) {
			return "Get Device ID failed: short answer " + ByteUtility.bytesToHex(d);
		}
		StringBuffer sb = new StringBuffer();
		sb.append("\n Device ID = " + ByteUtility.byteToHex(d[0]) + "h");
		// Only the low nibble is the revision.
		sb.append("\n Device Revision = " + (d[1] & 0x0F));
		// Bit 7 of the major revision is masked off; the minor one is printed as hex.
		sb.append("\n Firmware Revision = " + (d[2] & 0x7F) + "." + ByteUtility.byteToHex(d[3]));
		// BCD, major digit in the low nibble: 51h is 1.5
		sb.append("\n IPMI Version = " + (d[4] & 0x0F) + "." + ((d[4] >> 4) & 0x0F));
		sb.append("\n Additional Device Support = " + ByteUtility.byteToHex(d[5]) + "h");
		// Three bytes, least significant first: 57h 01h 00h gives 343.
		sb.append("\n Manufacturer ID = " + (((d[8] & 0xFF) << 16) | ((d[7] & 0xFF) << 8) | (d[6] & 0xFF)));
		sb.append("\n Product ID = " + (((d[10] & 0xFF) << 8) | (d[9] & 0xFF)));
		return sb.toString();
	}
}
