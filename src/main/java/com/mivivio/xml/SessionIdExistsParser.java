package com.mivivio.xml;

/**
 * Reads whether the session id is still known from SessionIDExistsRESTResult ("true" or "false").
 */
public final class SessionIdExistsParser extends XmlParser {

	public SessionIdExistsParser() {
		super("SessionIDExistsRESTResult");
	}

	public boolean sessionIDExists() {
		return Boolean.parseBoolean(getResultText());
	}
}
