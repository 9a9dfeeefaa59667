/*
 * Holds one record that pairs a branch name and description with a link, two stations with a
 * Calendar time each, and a train number. The constructor copies its eight arguments into final
 * fields, and each getter returns one of them unchanged. Nothing is validated, so nulls pass
 * straight through.
 */
package com.mivivio.xml.data;

import java.util.Calendar;

public final class Branch {
	  private final String mBranchName;
	  private final String mDescription;
	  private final String mSocialConversationLink;
	  private final String mStation1;
	  /**
	   * The Calendar is kept by reference. If a caller later changes the object it passed in, or
	   * the one getStation1Time returns, this record reports the changed time.
	   */
	  private final Calendar mStation1Time;
	  private final String mStation2;
	  private final Calendar mStation2Time;
	  private final String mTrainNumber;

	  public Branch(String p_branch_name, String p_description,
			  String p_sociallink, String p_station1, Calendar p_station1_time,
			  String p_station2, Calendar p_station2_time, String p_train_num) {
		    this.mBranchName = p_branch_name;
		    this.mDescription = p_description;
		    this.mSocialConversationLink = p_sociallink;
		    this.mStation1 = p_station1;
		    this.mStation1Time = p_station1_time;
		    this.mStation2 = p_station2;
		    this.mStation2Time = p_station2_time;
		    this.mTrainNumber = p_train_num;
	  }

	  public String getBranchName()
	  {
	    return this.mBranchName;
	  }

	  public String getDescription() {
	    return this.mDescription;
	  }

	  public String getSocialConversationLink()
	  {
	    return this.mSocialConversationLink;
	  }

	  public String getStation1()
	  {
	    return this.mStation1;
	  }

	  public Calendar getStation1Time()
	  {
	    return this.mStation1Time;
	  }

	  public String getStation2()
	  {
	    return this.mStation2;
	  }

	  public Calendar getStation2Time()
	  {
	    return this.mStation2Time;
	  }

	  public String getTrainNumber()
	  {
	    return this.mTrainNumber;
	  }
	}
