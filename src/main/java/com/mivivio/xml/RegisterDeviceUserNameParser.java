package com.mivivio.xml;

/**
 * Reads the answer to a username registration from RegisterDeviceUserNameRESTResult: the
 * registered username, or "true".
 */
public final class RegisterDeviceUserNameParser extends XmlParser {

	public RegisterDeviceUserNameParser() {
		super("RegisterDeviceUserNameRESTResult");
	}

	public String getResult() {
		return getResultText();
	}
}
