package com.mivivio.xml;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Reads the service advisories: the text of each string element inside GetAdvisoriesResult, in
 * order. An empty GetAdvisoriesResult gives an empty list.
 */
public final class AdvisoriesParser extends XmlParser {

	private final List<String> mAdvisories = new ArrayList<String>();

	public AdvisoriesParser() {
		super("GetAdvisoriesResult");
	}

	public List<String> getAdvisories() {
		return new ArrayList<String>(mAdvisories);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		if (localName.equals("string")) {
			mAdvisories.add(mBuffer.toString().trim());
		}
	}
}
