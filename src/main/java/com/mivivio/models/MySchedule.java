package com.mivivio.models;

import java.util.Calendar;

/**
 * One saved trip of MySchedules: a label, the two stations with their carriers, and the time of
 * day window (only hour and minute count) in which it is the active schedule. Saved with Gson.
 */
public class MySchedule {
	private String label;
	private String departingStation;
	private String arrivingStation;
	private String departingCarrier;
	private String arrivingCarrier;
	private Calendar durationFrom;
	private Calendar durationUntil;

	public MySchedule() {
		durationFrom = Calendar.getInstance();
		durationUntil = Calendar.getInstance();
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDepartingStation() {
		return departingStation;
	}

	public void setDepartingStation(String departingStation) {
		this.departingStation = departingStation;
	}

	public String getArrivingStation() {
		return arrivingStation;
	}

	public void setArrivingStation(String arrivingStation) {
		this.arrivingStation = arrivingStation;
	}

	public String getDepartingCarrier() {
		return departingCarrier;
	}

	public void setDepartingCarrier(String departingCarrier) {
		this.departingCarrier = departingCarrier;
	}

	public String getArrivingCarrier() {
		return arrivingCarrier;
	}

	public void setArrivingCarrier(String arrivingCarrier) {
		this.arrivingCarrier = arrivingCarrier;
	}

	public Calendar getDurationFrom() {
		return durationFrom;
	}

	public void setDurationFrom(Calendar durationFrom) {
		this.durationFrom = durationFrom;
	}

	public Calendar getDurationUntil() {
		return durationUntil;
	}

	public void setDurationUntil(Calendar durationUntil) {
		this.durationUntil = durationUntil;
	}
}
