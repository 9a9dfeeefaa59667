package com.mivivio.xml;

import org.xml.sax.SAXException;

/**
 * Reads the answer to a username registration from RegisterDeviceUserNameRESTResult: the
 * registered username, or "true".
 */
public final class RegisterDeviceUserNameParser extends XmlParser {

	private String mResult = "";
	private boolean mFound;

	public RegisterDeviceUserNameParser() {
		super();
	}

	public String getResult() {
		return mResult;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		if (localName.equals("RegisterDeviceUserNameRESTResult")) {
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
