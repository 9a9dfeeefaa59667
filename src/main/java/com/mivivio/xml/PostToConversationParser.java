package com.mivivio.xml;

import org.xml.sax.SAXException;

/**
 * Reads whether a chat comment was posted from PostToConversationRESTResult ("true" or "false").
 */
public final class PostToConversationParser extends XmlParser {

	private boolean mResult;
	private boolean mFound;

	public PostToConversationParser() {
		super();
	}

	public boolean getSuccess() {
		return mResult;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		if (localName.equals("PostToConversationRESTResult")) {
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
