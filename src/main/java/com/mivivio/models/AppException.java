package com.mivivio.models;

import java.util.Calendar;

/**
 * An error the app reports to the server later (ReportExceptionsService); kept in memory only.
 */
public class AppException {
	private int errorType;
	private String errorDetail;
	private Calendar errorDateTime;

	public int getErrorType() {
		return errorType;
	}

	public void setErrorType(int errorType) {
		this.errorType = errorType;
	}

	public String getErrorDetail() {
		return errorDetail;
	}

	public void setErrorDetail(String errorDetail) {
		this.errorDetail = errorDetail;
	}

	public Calendar getErrorDateTime() {
		return errorDateTime;
	}

	public void setErrorDateTime(Calendar errorDateTime) {
		this.errorDateTime = errorDateTime;
	}
}
