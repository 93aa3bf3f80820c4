package com.velvera.ipmi;

/**
 * Facade for the OEM commands of the chassis management controller: the keyboard/mouse setting,
 * six bytes in the order model, release-timeout enable, timeout, USB mouse type, mouse mode,
 * mouse scale.
 */
public class IPMICMMOEMCommand extends IPMICommand {
	public static final int NETFN_OEM = 0x30;
	public static final int CMD_GET_KEYBOARD_MOUSE_SETTING = 0x20;
	public static final int CMD_SET_KEYBOARD_MOUSE_SETTING = 0x21;

	public IPMICMMOEMCommand(IPMIInterface ipmiInterface) {
		super(ipmiInterface);
	}

	public KeyBoardMouseSetting getKeyBoardMouseSetting() throws IPMIException {
		// The get request carries no data.
		byte[] d = sendCommand(NETFN_OEM, CMD_GET_KEYBOARD_MOUSE_SETTING, new byte[0]);
		// Fewer than six bytes can't fill the setting; any extra bytes are ignored.
		if (d.length < 6) {
			throw new IPMIException("Short keyboard/mouse setting: " + ByteUtility.bytesToHex(d));
		}
		KeyBoardMouseSetting km = new KeyBoardMouseSetting();
		km.setKeyboardModel(d[0]);
		km.setEnableKeyboardReleaseTimeout(d[1]);
		km.setKeyboardReleaseTimeout(d[2]);
		km.setUsbMouseType(d[3]);
		km.setMouseMode(d[4]);
		km.setMouseScale(d[5]);
		return km;
	}

	public void setKeyBoardMouseSetting(KeyBoardMouseSetting km) throws IPMIException {
		// Same six-byte order as the get reads, so a fetched setting can be written back
		// unchanged.
		sendCommand(NETFN_OEM, CMD_SET_KEYBOARD_MOUSE_SETTING, new byte[] { km.getKeyboardModel(),
				km.getEnableKeyboardReleaseTimeout(), km.getKeyboardReleaseTimeout(), km.getUsbMouseType(),
				km.getMouseMode(), km.getMouseScale() });
	}
}
