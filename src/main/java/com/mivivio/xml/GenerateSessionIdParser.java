package com.mivivio.xml;

import org.xml.sax.SAXException;

/**
 * Reads the new session id from the text of GenerateSessionIDResult.
 */
public final class GenerateSessionIdParser extends XmlParser {

	private String mResult = "";
	private boolean mFound;

	public GenerateSessionIdParser() {
		super();
	}

	public String getSessionId() {
		return mResult;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		if (localName.equals("GenerateSessionIDResult")) {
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
