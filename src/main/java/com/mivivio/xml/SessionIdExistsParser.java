package com.mivivio.xml;

import org.xml.sax.SAXException;

/**
 * Reads whether the session id is still known from SessionIDExistsRESTResult ("true" or "false").
 */
public final class SessionIdExistsParser extends XmlParser {

	private boolean mResult;
	private boolean mFound;

	public SessionIdExistsParser() {
		super();
	}

	public boolean sessionIDExists() {
		return mResult;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		if (localName.equals("SessionIDExistsRESTResult")) {
			mResult = Boolean.parseBoolean(mBuffer.toString().trim());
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
