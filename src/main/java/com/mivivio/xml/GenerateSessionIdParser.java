package com.mivivio.xml;

/**
 * Reads the new session id from the text of GenerateSessionIDResult.
 */
public final class GenerateSessionIdParser extends XmlParser {

	public GenerateSessionIdParser() {
		super("GenerateSessionIDResult");
	}

	public String getSessionId() {
		return getResultText();
	}
}
