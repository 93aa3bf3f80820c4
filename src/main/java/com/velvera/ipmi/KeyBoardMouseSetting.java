/*
 * Plain holder for the keyboard/mouse setting: IPMICMMOEMCommand fills it from the six bytes of
 * the get answer and reads it back, in the same field order, into the set request. Each field
 * keeps the raw signed byte the device sent, with no range check.
 */
package com.velvera.ipmi;

/**
 * The device's keyboard/mouse setting: six bytes, in the order they travel.
 */
public class KeyBoardMouseSetting {
	private byte keyboardModel;
	private byte enableKeyboardReleaseTimeout;
	// msec as a raw signed byte: 200 is -56
	private byte keyboardReleaseTimeout;
	private byte usbMouseType;
	private byte mouseMode;
	/**
	 * Sixth and last byte; a get answer shorter than six bytes throws before any field is set.
	 */
	private byte mouseScale;

	public byte getKeyboardModel() {
		return keyboardModel;
	}

	public void setKeyboardModel(byte keyboardModel) {
		this.keyboardModel = keyboardModel;
	}

	public byte getEnableKeyboardReleaseTimeout() {
		return enableKeyboardReleaseTimeout;
	}

	public void setEnableKeyboardReleaseTimeout(byte enableKeyboardReleaseTimeout) {
		this.enableKeyboardReleaseTimeout = enableKeyboardReleaseTimeout;
	}

	public byte getKeyboardReleaseTimeout() {
		return keyboardReleaseTimeout;
	}

	public void setKeyboardReleaseTimeout(byte keyboardReleaseTimeout) {
		this.keyboardReleaseTimeout = keyboardReleaseTimeout;
	}

	public byte getUsbMouseType() {
		return usbMouseType;
	}

	public void setUsbMouseType(byte usbMouseType) {
		this.usbMouseType = usbMouseType;
	}

	public byte getMouseMode() {
		return mouseMode;
	}

	public void setMouseMode(byte mouseMode) {
		this.mouseMode = mouseMode;
	}

	public byte getMouseScale() {
		return mouseScale;
	}

	public void setMouseScale(byte mouseScale) {
		this.mouseScale = mouseScale;
	}
}
