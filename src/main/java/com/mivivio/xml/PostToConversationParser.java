package com.mivivio.xml;

/**
 * Reads whether a chat comment was posted from PostToConversationRESTResult ("true" or "false").
 */
public final class PostToConversationParser extends XmlParser {

	public PostToConversationParser() {
		super("PostToConversationRESTResult");
	}

	public boolean getSuccess() {
		return Boolean.parseBoolean(getResultText());
	}
}
