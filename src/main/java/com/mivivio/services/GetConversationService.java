package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.NctdRuntimeData;
import com.mivivio.helpers.Utilities;
import com.mivivio.xml.ConversationParser;
import com.mivivio.xml.data.Conversation.Comment;

import java.util.Calendar;
import java.util.List;

/**
 * Service client to fetch the latest Conversation entries, given an existing Conversation and timestamp of when it was last updated.
 */
public class GetConversationService extends BaseService {

	/**
	 * The threadedView constructor argument is not kept, so it has no effect on the request.
	 */
	private String conversationLink;
	private Calendar lastUpdated;
	
	public GetConversationService(Context context, Handler handler, String conversationLink, Calendar lastUpdated, boolean threadedView) {
		super(context, MyHttpClient.METHOD_GET, handler);
		
		this.conversationLink = conversationLink;
		this.lastUpdated = lastUpdated;
	}

	@Override
	public String getHost() {
		return Utilities.getWsHost(context);
	}

	@Override
	public String getUri() {
		String params = Utilities.getSessionId(context) + "+Android+" + Utilities.getIpAddress(context) + "+" + conversationLink + "+"
				+ DATE_FORMAT.format(this.lastUpdated.getTime());
		
		// Only spaces and "|" are escaped, so other reserved characters in the link or date pass
		// through unchanged.
		return String.format("GetConversationREST/%s", params.replace(" ", "%20").replace("|", "%7C"));
	}

	@Override
	public String createRequest() {
		return null;
	}

	@Override
	public boolean processResponse(String serverResult) {
		ConversationParser parser = new ConversationParser();
		Utilities.parseXml(serverResult, parser);
		
		if (!parser.isErrored()) {
			List<Comment> featureComments = parser.getConversation().getConversationEntries();
			
			// Merge the sub-comments into the feature comments
			if (featureComments != null) {
				// Sub-comments are only merged when entries exist; otherwise a null list is
				// stored.
				List<Comment> subComments = parser.getConversation().getConversationSubEntries();
				if (subComments != null) {
					int subCommentCount = subComments.size();
					
					for ( int i = 0; i < subCommentCount; i++ ) {
						// Find the parent for sub-comment and insert it after the parent
						Comment subComment = subComments.get(i);
						int parentId = subComment.getParentId();
						
						// Re-read on each pass because earlier inserts grow the list.
						int featureCommentCount = featureComments.size();
						
						// Walk backward from end of list
					    for ( int j = featureCommentCount - 1; j >= 0; j-- ) {
					    	Comment featureComment = featureComments.get(j);
					    	
							if ( featureComment.getCommentId() == parentId ) {
								// Found the parent - insert this sub comment right afterward
								featureComments.add(j + 1, subComment);
							}
					    }
					}
				}
			}
			
			// The merged list replaces the stored comments; with no sub-comments it is the
			// parser's list as is.
			NctdRuntimeData.getInstance().setComments( featureComments );
			return true;
		}
		
		return false;
	}
}
