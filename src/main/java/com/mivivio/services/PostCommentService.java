/*
 * Posts a comment to a conversation as a single GET request whose values all sit in the URL path,
 * then reads an XML reply for a success flag. Given METHOD_GET and a host without "googleapis",
 * MyHttpClient puts "/MiviVioWS/REST/" before the path that getUri builds.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.Utilities;
import com.mivivio.xml.PostToConversationParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PostCommentService extends BaseService {
	
	private String conversationLink;
	private int parentId;
	private String comment;

	public PostCommentService(Context context, Handler handler,
			String conversationLink, int parentId, String comment) {
		super(context, MyHttpClient.METHOD_GET, handler);
		this.conversationLink = conversationLink;
		this.parentId = parentId;
		this.comment = comment;
	}

	@Override
	public String getHost() {
		return Utilities.getWsHost(context);
	}

	@Override
	public String getUri() {
		String params = "";
		
		try {
			// The comment is escaped twice: spaces become "%20", "?" becomes "^" and "." becomes
			// "_", then URLEncoder turns "%" into "%25", so "hi you?" ends as "hi%2520you%5E". If
			// encoding throws, params stays empty.
			params = "Android"
					+ "+"
					+ Utilities.getDeviceId(context)
					+ "+"
					+ conversationLink
					+ "+"
					+ parentId
					+ "+"
					+ URLEncoder.encode(comment.replace(" ", "%20")
							.replace("?", "^").replace(".", "_"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return String.format("PostToConversationREST/%s",
				params.replace(" ", "%20").replace("|", "%7C"));
	}

	@Override
	public String createRequest() {
		return null;
	}

	@Override
	public boolean processResponse(String serverResult) {
		PostToConversationParser parser = new PostToConversationParser();
		Utilities.parseXml(serverResult, parser);
		if (!parser.isErrored()) {
			return parser.getSuccess();
		} else {
			return false;
		}
	}

}
