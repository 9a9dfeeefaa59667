package com.mivivio.xml.data;

/**
 * The advertisement for a trip, from GetAdvertisementRESTResult. An instance with all fields
 * null stands for "no advertisement".
 */
public class Advertisement {

	private final String advertisementId;
	private final String title;
	private final String text;
	private final String imageUrl;
	private final String linkUrl;

	public Advertisement(String advertisementId, String title, String text, String imageUrl, String linkUrl) {
		this.advertisementId = advertisementId;
		this.title = title;
		this.text = text;
		this.imageUrl = imageUrl;
		this.linkUrl = linkUrl;
	}
}
