/*
 * Represents one conversation thread: branch, carrier, title, train number, last-update time, the
 * participating user names, and two lists of nested Comment records. Comment holds one message's
 * text, timestamp, type, author, its own id and a parent id. Both types are plain holders whose
 * fields are set once in their constructors. Nothing here links a comment to its parent or orders
 * the lists.
 */
package com.mivivio.xml.data;

import java.util.Calendar;
import java.util.List;

public final class Conversation {
	  private final String mBranch;
	  private final String mCarrier;
	  /**
	   * Both comment lists and the user list are stored and returned as the same references, so a
	   * change made through a getter is seen by every holder of this Conversation.
	   */
	  private final List<Comment> mConversationEntries;
	  private final List<Comment> mConversationSubEntries;
	  /**
	   * The Calendar is shared by reference, so mutating the returned object changes the
	   * last-updated time this conversation reports.
	   */
	  private final Calendar mLastUpdated;
	  private final String mTitle;
	  private final String mTrainNumber;
	  private final List<String> mUsers;

	  public Conversation(String p_branch, String p_carrier,
	                      List<Comment> p_convo_entries, List<Comment> p_convo_sub_entries,
	                      Calendar p_lastupdated, String p_title, String p_trainnumber,
	                      List<String> p_user_names_list) {
	    this.mBranch = p_branch;
	    this.mCarrier = p_carrier;
	    this.mConversationEntries = p_convo_entries;
	    this.mConversationSubEntries = p_convo_sub_entries;
	    this.mLastUpdated = p_lastupdated;
	    this.mTitle = p_title;
	    this.mTrainNumber = p_trainnumber;
	    this.mUsers = p_user_names_list;
	  }

	  public String getBranch()
	  {
	    return this.mBranch;
	  }

	  public String getCarrier() {
	    return this.mCarrier;
	  }

	  public List<Comment> getConversationEntries() {
	    return this.mConversationEntries;
	  }

	  public List<Comment> getConversationSubEntries() {
	    return this.mConversationSubEntries;
	  }

	  public Calendar getLastUpdated() {
	    return this.mLastUpdated;
	  }

	  public String getTitle() {
	    return this.mTitle;
	  }

	  public String getTrainNumber() {
	    return this.mTrainNumber;
	  }

	  public List<String> getUsers() {
	    return this.mUsers;
	  }

	  /**
	   * Comment ids are plain ints with no uniqueness check. A parent id is just a number, and
	   * finding the comment it refers to is left to callers.
	   */
	  public static final class Comment { private final String mCommentContent;
	    private final Calendar mCommentDateTime;
	    private final int mCommentId;
	    private final String mCommentTitle;
	    private final String mCommentType;
	    private final int mParentId;
	    private final String mUserName;

	    public Comment(String p_content, Calendar p_date_time, int p_comment_id,
	                   String p_title, String p_type, int p_parent_id, String p_username) {
	      this.mCommentContent = p_content;
	      this.mCommentDateTime = p_date_time;
	      this.mCommentId = p_comment_id;
	      this.mCommentTitle = p_title;
	      this.mCommentType = p_type;
	      this.mParentId = p_parent_id;
	      this.mUserName = p_username;
	    }

	    public String getCommentContent() {
	      return this.mCommentContent;
	    }

	    public Calendar getCommentDateTime() {
	      return this.mCommentDateTime;
	    }

	    public int getCommentId() {
	      return this.mCommentId;
	    }

	    public String getCommentTitle() {
	      return this.mCommentTitle;
	    }

	    public String getCommentType() {
	      return this.mCommentType;
	    }

	    public int getParentId() {
	      return this.mParentId;
	    }

	    public String getUserName() {
	      return this.mUserName;
	    }
	  }
	}
