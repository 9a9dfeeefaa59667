package com.mivivio.xml;

/**
 * Reads the username registered for the device from CheckDeviceIDUserProfileRESTResult; the
 * server answers the device id itself when none is registered.
 */
public final class CheckDeviceIdUserProfileParser extends XmlParser {

	public CheckDeviceIdUserProfileParser() {
		super("CheckDeviceIDUserProfileRESTResult");
	}

	public String getResult() {
		return getResultText();
	}
}
