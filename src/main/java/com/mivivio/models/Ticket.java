/*
 * Mutable ticket record that is filled through setters, read back through getters and turned into
 * display text by a few formatters. getTicketLabel joins the fare zone, ticket type, rider type
 * and amount. getTicketDetails and getActiveTicketDetails add a validity line to that label, taken
 * either from validStartDateTime or from activationDateTime plus activationLiveTime minutes. The
 * Calendar fields are stored and returned as the same references, so changing a returned Calendar
 * changes the ticket.
 */
package com.mivivio.models;

import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.Utilities;

import java.util.Calendar;

public class Ticket {

	public static final String TRANSACTIONS = "transactions";
	public static final String TICKET_IMAGES = "ticketimages";
	/**
	 * Starts a new line in the details text, directly after the label.
	 */
	private static final String VALID = "\nValid: ";
	/**
	 * Separator used inside the label and between the start and end times of an active ticket.
	 */
	private static final String DASH = " - ";
	private static final String DOLLAR_SIGN = "$";
	private static final String SPACE = " ";
	public static final String HISTORY = "history";
	public static final String INACTIVE = "inactive";
	public static final String ACTIVE = "active";
	public static final String EVENT_TYPE_ACTIVATE = "activate";
	public static final String EVENT_TYPE_FLAG_TIME = "flag_time";
	

	/**
	 * Identifier kept as plain text; none of the id fields are checked or parsed in this class.
	 */
	private String id;
	private String firstName;
	private String lastName;
	private String transitId;
	private String ticketGroupId;
	private String memberId;
	private String serviceCode;
	private String ticketTypeCode;
	private String riderTypeCode;
	private String fareCode;
	private String bfp;
	private String riderTypeDesc;
	private String ticketTypeDesc;
	private String ticketTypeNote;
	private String departId;
	private String departStationId;
	private String arriveId;
	private String arriveStationId;
	private String status;
	/**
	 * Numeric status kept apart from the status text; the two are set independently, and nothing
	 * here keeps them consistent.
	 */
	private int statusCode;
	private String eventType;
	private double eventLat;
	private double eventLng;
	private String sellerId;
	private String deviceId;
	private String invoiceId;
	/**
	 * The Calendar fields start as null; validStartDateTime must be set before getTicketDetails is
	 * called, and activationDateTime before getActiveTicketDetails.
	 */
	private Calendar purchaseDateTime;
	private Calendar validStartDateTime;
	private Calendar expirationDateTime;
	private String ticketAmount;
	private String fareZoneCode;
	private String szType;
	private String creditCard;
	private String type;
	private Calendar lastUpdated;
	/**
	 * Plain flag exposed through isHistory and setIsHistory; nothing in this class derives it from
	 * status.
	 */
	private boolean isHistory;

	/* Activation attributes */
	private String activationType;
	/**
	 * Of the activation attributes, only activationDateTime and activationLiveTime feed the text
	 * built below; the rest pass through their getters and setters unchanged.
	 */
	private Calendar activationDateTime;
	private int activationCount;
	private int activationCountMax;
	/**
	 * getActiveTicketDetails reads this as a number of minutes when it computes the end of the
	 * active window.
	 */
	private int activationLiveTime;
	private int activationResetTime;
	private int activationTransitionTime;
	private long activatedMillis;
	private int inspections;

	public String getType(){
		return  type;
	}

	public void setType(String type){
		this.type = type;
	}

	public boolean isHistory(){
		return  isHistory;
	}

	public void setIsHistory(boolean isHistory){
		this.isHistory = isHistory;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTransitId() {
		return transitId;
	}

	public void setTransitId(String transitId) {
		this.transitId = transitId;
	}

	public String getTicketGroupId() {
		return ticketGroupId;
	}

	public void setTicketGroupId(String ticketGroupId) {
		this.ticketGroupId = ticketGroupId;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	/**
	 * Returns the stored Calendar itself, not a copy, as do the other Calendar getters.
	 */
	public Calendar getPurchaseDateTime() {
		return purchaseDateTime;
	}

	public void setPurchaseDateTime(Calendar purchaseDateTime) {
		this.purchaseDateTime = purchaseDateTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getInvoiceId() {
		return invoiceId;
	}

	public void setInvoiceId(String invoiceId) {
		this.invoiceId = invoiceId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getSellerId() {
		return sellerId;
	}

	public void setSellerId(String sellerId) {
		this.sellerId = sellerId;
	}

	public String getTicketAmount() {
		return ticketAmount;
	}

	public void setTicketAmount(String ticketAmount) {
		this.ticketAmount = ticketAmount;
	}

	public String getFareCode() {
		return fareCode;
	}

	public void setFareCode(String fareCode) {
		this.fareCode = fareCode;
	}

	public String getSzType() {
		return szType;
	}

	public void setSzType(String szType) {
		this.szType = szType;
	}

	public String getDepartId() {
		return departId;
	}

	public void setDepartId(String departId) {
		this.departId = departId;
	}

	public String getArriveId() {
		return arriveId;
	}

	public void setArriveId(String arriveId) {
		this.arriveId = arriveId;
	}

	public String getDepartStationId() {
		return departStationId;
	}

	public void setDepartStationId(String departStationId) {
		this.departStationId = departStationId;
	}

	public String getArriveStationId() {
		return arriveStationId;
	}

	public void setArriveStationId(String arriveStationId) {
		this.arriveStationId = arriveStationId;
	}



	public String getActivationType() {
		return activationType;
	}

	public void setActivationType(String activationType) {
		this.activationType = activationType;
	}

	public Calendar getActivationDateTime() {
		return activationDateTime;
	}

	public void setActivationDateTime(Calendar activationDateTime) {
		this.activationDateTime = activationDateTime;
	}

	public int getActivationCount() {
		return activationCount;
	}

	public void setActivationCount(int activationCount) {
		this.activationCount = activationCount;
	}

	public int getActivationCountMax() {
		return activationCountMax;
	}

	public void setActivationCountMax(int activationCountMax) {
		this.activationCountMax = activationCountMax;
	}

	public int getActivationLiveTime() {
		return activationLiveTime;
	}

	public void setActivationLiveTime(int activationLiveTime) {
		this.activationLiveTime = activationLiveTime;
	}

	public int getActivationResetTime() {
		return activationResetTime;
	}

	public void setActivationResetTime(int activationResetTime) {
		this.activationResetTime = activationResetTime;
	}

	public int getActivationTransitionTime() {
		return activationTransitionTime;
	}

	public void setActivationTransitionTime(int activationTransitionTime) {
		this.activationTransitionTime = activationTransitionTime;
	}

	public long getActivatedMillis() {
		return activatedMillis;
	}

	public void setActivatedMillis(long activatedMillis) {
		this.activatedMillis = activatedMillis;
	}

	public int getInspections() {
		return inspections;
	}

	public void setInspections(int inspections) {
		this.inspections = inspections;
	}

	/**
	 * Read directly by getTicketDetails, so replacing or changing this Calendar changes the
	 * details text.
	 */
	public Calendar getValidStartDateTime() {
		return validStartDateTime;
	}

	public void setValidStartDateTime(Calendar validStartDateTime) {
		this.validStartDateTime = validStartDateTime;
	}

	public Calendar getExpirationDateTime() {
		return expirationDateTime;
	}

	public void setExpirationDateTime(Calendar expirationDateTime) {
		this.expirationDateTime = expirationDateTime;
	}
	
	public Calendar getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Calendar lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public String getServiceCode() {
		return serviceCode;
	}

	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	public String getTicketTypeCode() {
		return ticketTypeCode;
	}

	public void setTicketTypeCode(String ticketTypeCode) {
		this.ticketTypeCode = ticketTypeCode;
	}

	public String getRiderTypeCode() {
		return riderTypeCode;
	}

	public void setRiderTypeCode(String riderTypeCode) {
		this.riderTypeCode = riderTypeCode;
	}

	public String getFareZoneCode() {
		return fareZoneCode;
	}

	public void setFareZoneCode(String fareZoneCode) {
		this.fareZoneCode = fareZoneCode;
	}

	public String getBfp() {
		return bfp;
	}

	public void setBfp(String bfp) {
		this.bfp = bfp;
	}

	public String getRiderTypeDesc() {
		return riderTypeDesc;
	}

	public void setRiderTypeDesc(String riderTypeDesc) {
		this.riderTypeDesc = riderTypeDesc;
	}

	public String getTicketTypeDesc() {
		return ticketTypeDesc;
	}

	public void setTicketTypeDesc(String ticketTypeDesc) {
		this.ticketTypeDesc = ticketTypeDesc;
	}

	public String getTicketTypeNote() {
		return ticketTypeNote;
	}

	public void setTicketTypeNote(String ticketTypeNote) {
		this.ticketTypeNote = ticketTypeNote;
	}
	
	public double getEventLat() {
		return eventLat;
	}

	public void setEventLat(double eventLat) {
		this.eventLat = eventLat;
	}

	public double getEventLng() {
		return eventLng;
	}

	public void setEventLng(double eventLng) {
		this.eventLng = eventLng;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	
	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	
	public String getCreditCard() {
		return creditCard;
	}

	public void setCreditCard(String creditCard) {
		this.creditCard = creditCard;
	}

	public String getTicketLabel() {
		StringBuilder stringBuilder = new StringBuilder();
		// Each optional part is left out when null or blank, but the separators always appear.
		// With zone A, type Day Pass, rider Adult and amount 5.00, the label is "A Day Pass -
		// Adult - $5.00"; with no zone or type, it is " - Adult - $5.00".
		stringBuilder.append(!Utilities.isNullOrEmpty(fareZoneCode) ? fareZoneCode + SPACE : "");
		stringBuilder.append(!Utilities.isNullOrEmpty(ticketTypeDesc) ? ticketTypeDesc : "");
		stringBuilder.append(DASH);
		stringBuilder.append(!Utilities.isNullOrEmpty(riderTypeDesc) ? riderTypeDesc : "");
		stringBuilder.append(DASH);
		stringBuilder.append(DOLLAR_SIGN);
		// ticketAmount is appended without a check, so a null amount prints as the text null after
		// the dollar sign.
		stringBuilder.append(ticketAmount);
		return stringBuilder.toString();
	}

	
	/**
	 * Builds on getTicketLabel, so the first line of the details always matches the label exactly.
	 */
	public String getTicketDetails() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(getTicketLabel());
		stringBuilder.append(VALID);
		// The start is formatted with AppConstants.DATE_FORMAT and follows the newline and the
		// Valid prefix; a null validStartDateTime throws a NullPointerException here.
		stringBuilder.append(AppConstants.DATE_FORMAT.format(validStartDateTime.getTime()));
		return stringBuilder.toString(); 
	}
	
	/**
	 * Throws a NullPointerException if activationDateTime is unset, because its time is read
	 * before anything is built.
	 */
	public String getActiveTicketDetails() {
		Calendar activeEndCal =  Calendar.getInstance();
		// Copies the activation time into a new Calendar so that adding minutes leaves
		// activationDateTime unchanged; an activation at 9:00 with a live time of 90 ends at
		// 10:30.
		activeEndCal.setTime(activationDateTime.getTime());
		activeEndCal.add(Calendar.MINUTE, activationLiveTime);
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(getTicketLabel());
		stringBuilder.append(VALID);
		// Both ends use AppConstants.TIME_FORMAT, giving the label, a newline, then "Valid: start
		// - end".
		stringBuilder.append(AppConstants.TIME_FORMAT.format(activationDateTime.getTime()));
		stringBuilder.append(DASH);
		stringBuilder.append(AppConstants.TIME_FORMAT.format(activeEndCal.getTime()));
		return stringBuilder.toString(); 
	}

	/**
	 * Joins the first and last name with a single space.
	 */
	public String getFullName() {
		StringBuilder stringBuilder = new StringBuilder();
		// StringBuilder writes a null name as the text null, so a missing first or last name
		// appears literally in the result.
		stringBuilder.append(firstName);
		stringBuilder.append(SPACE);
		stringBuilder.append(lastName);
		return stringBuilder.toString(); 
	}

}
