/*
 * Turns the SAX events of an advertisement reply into one Advertisement. As each child element
 * closes, its trimmed text goes into its own field, and when the result element closes the object
 * is built from whatever was seen. Because the base is given the result element's name, a reply
 * that lacks it ends up marked as errored.
 */
package com.mivivio.xml;

import com.mivivio.xml.data.Advertisement;

import org.xml.sax.SAXException;

/**
 * Reads the advertisement for a trip from GetAdvertisementRESTResult, which holds the elements
 * AdvertisementID, Title, Text, ImageUrl and LinkUrl; a missing one stays null.
 */
public final class AdvertisementParser extends XmlParser {

	private String mAdvertisementId;
	private String mTitle;
	private String mText;
	private String mImageUrl;
	private String mLinkUrl;
	private Advertisement mAdvertisement;

	public AdvertisementParser() {
		super("GetAdvertisementRESTResult");
	}

	public Advertisement getAdvertisement() {
		return mAdvertisement;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Runs first so the base can record that the result element was found; mBuffer still holds
		// this element's text afterwards.
		super.endElement(uri, localName, qName);

		// A repeated child keeps only its last text. Children arriving after the result element
		// has closed no longer change the built Advertisement.
		if (localName.equals("AdvertisementID"))
			mAdvertisementId = mBuffer.toString().trim();
		else if (localName.equals("Title"))
			mTitle = mBuffer.toString().trim();
		else if (localName.equals("Text"))
			mText = mBuffer.toString().trim();
		else if (localName.equals("ImageUrl"))
			mImageUrl = mBuffer.toString().trim();
		else if (localName.equals("LinkUrl"))
			mLinkUrl = mBuffer.toString().trim();
		else if (localName.equals("GetAdvertisementRESTResult"))
			mAdvertisement = new Advertisement(mAdvertisementId, mTitle, mText, mImageUrl, mLinkUrl);
	}
}
