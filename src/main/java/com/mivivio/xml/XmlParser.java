package com.mivivio.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the SAX handlers for the web service replies (see Utilities.parseXml). mBuffer holds
 * the text of the element being read: startElement clears it and it still holds the text when a
 * subclass reads it after super.endElement. Subclasses compare localName. A reply whose whole
 * result is the text of one element names that element to the constructor and reads
 * getResultText(); a reply without it is an error.
 */
public abstract class XmlParser extends DefaultHandler {

	protected StringBuilder mBuffer;
	protected XMLReader mReader;
	private boolean mErrored;
	private final String mResultElement;
	private String mResultText = "";
	private boolean mResultFound;

	public XmlParser() {
		this(null);
	}

	protected XmlParser(String resultElement) {
		mBuffer = new StringBuilder();
		mResultElement = resultElement;
	}

	protected String getResultText() {
		return mResultText;
	}

	public void setReader(XMLReader reader) {
		mReader = reader;
	}

	public void setErrored(boolean errored) {
		mErrored = errored;
	}

	public boolean isErrored() {
		return mErrored;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		mBuffer.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// The text is kept for the subclass.
		if (localName.equals(mResultElement)) {
			mResultText = mBuffer.toString().trim();
			mResultFound = true;
		}
	}

	@Override
	public void endDocument() throws SAXException {
		if (mResultElement != null && !mResultFound) {
			setErrored(true);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		mBuffer.append(ch, start, length);
	}
}
