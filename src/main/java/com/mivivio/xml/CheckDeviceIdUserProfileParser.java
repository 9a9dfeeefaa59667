package com.mivivio.xml;

import org.xml.sax.SAXException;

/**
 * Reads the username registered for the device from CheckDeviceIDUserProfileRESTResult; the
 * server answers the device id itself when none is registered.
 */
public final class CheckDeviceIdUserProfileParser extends XmlParser {

	private String mResult = "";
	private boolean mFound;

	public CheckDeviceIdUserProfileParser() {
		super();
	}

	public String getResult() {
		return mResult;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		if (localName.equals("CheckDeviceIDUserProfileRESTResult")) {
			mResult = mBuffer.toString().trim();
			mFound = true;
		}
	}

	/**
	 * A reply without the result element is an error.
	 */
	@Override
	public void endDocument() throws SAXException {
		if (!mFound) {
			setErrored(true);
		}
	}
}
