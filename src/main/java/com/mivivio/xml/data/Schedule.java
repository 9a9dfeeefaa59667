/*
 * Stores one trip between two stations. Carrier aside, the departure, arrival and service dates
 * are Calendars, and everything else is a string: station names, times and zones, delays,
 * durations, fares, peak markers, tracks, seven train-number slots and five transfer station and
 * time pairs. The constructor takes all thirty-seven values by position and assigns each to its
 * own final field. The getters return them unchanged.
 */
package com.mivivio.xml.data;

import java.util.Calendar;

public final class Schedule
{
  private final String mCarrier;
  /**
   * Depart and arrive are separate Calendar references kept as passed. Nothing checks that arrival
   * follows departure, and mutating either object later alters this schedule.
   */
  private final Calendar mDepartDateTime;
  private final Calendar mArriveDateTime;
  private final String mCrossCarrierNotes;
  private final String mDelayText;
  /**
   * Delay time is a String, not a number or a Calendar, so any arithmetic on it needs parsing by
   * the caller.
   */
  private final String mDelayTime;
  private final String mDuration;
  /**
   * Duration and Duration2 are independent strings. Neither is derived from the depart and arrive
   * Calendars, so they can disagree if callers pass inconsistent values.
   */
  private final String mDuration2;
  private final String mFaresText;
  private final String mPeak;
  private final String mPeak2;
  /**
   * The service date is its own Calendar, separate from the depart and arrive values. It is stored
   * by reference with no check against them.
   */
  private final Calendar mServiceDate;
  private final String mStation1;
  /**
   * Station times are strings held alongside the Calendar fields. They are not parsed or
   * reconciled with mDepartDateTime or mArriveDateTime.
   */
  private final String mStation1Time;
  private final String mStation1Zone;
  private final String mStation2;
  private final String mStation2Time;
  private final String mStation2Zone;
  /**
   * Track and Track2 are two independent strings, and the code does not tie either to a particular
   * station or train slot.
   */
  private final String mTrack;
  private final String mTrack2;
  /**
   * The seven train-number slots are fixed fields rather than a list. A trip that needs an eighth
   * train cannot be stored without adding a field, a constructor parameter and a getter.
   */
  private final String mTrainNumber1;
  private final String mTrainNumber2;
  private final String mTrainNumber3;
  private final String mTrainNumber4;
  private final String mTrainNumber5;
  private final String mTrainNumber6;
  private final String mTrainNumber7;
  /**
   * Each transfer station pairs with the time field of the same number. The pairing exists only in
   * the field names, so both values must be passed in matching constructor positions.
   */
  private final String mTransferStation1;
  private final String mTransferStation1Time;
  private final String mTransferStation2;
  private final String mTransferStation2Time;
  private final String mTransferStation3;
  private final String mTransferStation3Time;
  private final String mTransferStation4;
  private final String mTransferStation4Time;
  private final String mTransferStation5;
  private final String mTransferStation5Time;

  /**
   * All parameters are positional and most are Strings. Swapping two arguments, for example
   * p_station_1_time and p_station_1_zone, still compiles and stores the values in the wrong
   * fields. No argument is validated or defaulted, so nulls are stored as they come.
   */
  public Schedule(String p_carrier, Calendar p_depart_date_time,
                  Calendar p_arrive_date_time, String p_cross_carrier_notes,
                  String p_delay_txt, String p_delay_time, String p_duration,
                  String p_duration2, String p_fares_text, String p_peak, String p_peak2,
                  Calendar p_service_date, String p_station_1, String p_station_1_time,
                  String p_station_1_zone, String p_station_2, String p_station_2_time,
                  String p_station_2_zone, String p_track, String p_track2,
                  String p_train1, String p_train2, String p_train3, String p_train4,
                  String p_train5, String p_train6, String p_train7, String p_tx_station1,
                  String p_tx_station1_time, String p_tx_station2,
                  String p_tx_station2_time, String p_tx_station3,
                  String p_tx_station3_time, String p_tx_station4,
                  String p_tx_station4_time, String p_tx_station5,
                  String p_tx_station5_time) {
    this.mCarrier = p_carrier;
    this.mDepartDateTime = p_depart_date_time;
    this.mArriveDateTime = p_arrive_date_time;
    this.mCrossCarrierNotes = p_cross_carrier_notes;
    this.mDelayText = p_delay_txt;
    this.mDelayTime = p_delay_time;
    this.mDuration = p_duration;
    this.mDuration2 = p_duration2;
    this.mFaresText = p_fares_text;
    this.mPeak = p_peak;
    this.mPeak2 = p_peak2;
    this.mServiceDate = p_service_date;
    this.mStation1 = p_station_1;
    this.mStation1Time = p_station_1_time;
    this.mStation1Zone = p_station_1_zone;
    this.mStation2 = p_station_2;
    this.mStation2Time = p_station_2_time;
    this.mStation2Zone = p_station_2_zone;
    this.mTrack = p_track;
    this.mTrack2 = p_track2;
    this.mTrainNumber1 = p_train1;
    this.mTrainNumber2 = p_train2;
    this.mTrainNumber3 = p_train3;
    this.mTrainNumber4 = p_train4;
    this.mTrainNumber5 = p_train5;
    this.mTrainNumber6 = p_train6;
    this.mTrainNumber7 = p_train7;
    this.mTransferStation1 = p_tx_station1;
    this.mTransferStation1Time = p_tx_station1_time;
    this.mTransferStation2 = p_tx_station2;
    this.mTransferStation2Time = p_tx_station2_time;
    this.mTransferStation3 = p_tx_station3;
    this.mTransferStation3Time = p_tx_station3_time;
    this.mTransferStation4 = p_tx_station4;
    this.mTransferStation4Time = p_tx_station4_time;
    this.mTransferStation5 = p_tx_station5;
    this.mTransferStation5Time = p_tx_station5_time;
  }

  public String getCarrier()
  {
    return this.mCarrier;
  }

  public Calendar getDepartDateTime() {
    return this.mDepartDateTime;
  }

  public Calendar getArriveDateTime() {
    return this.mArriveDateTime;
  }

  public String getCrossCarrierNotes() {
    return this.mCrossCarrierNotes;
  }

  public String getDelayText() {
    return this.mDelayText;
  }

  public String getDelayTime() {
    return this.mDelayTime;
  }

  public String getDuration() {
    return this.mDuration;
  }

  public String getDuration2() {
    return this.mDuration2;
  }

  public String getFaresText() {
    return this.mFaresText;
  }

  public String getPeak() {
    return this.mPeak;
  }

  public String getPeak2() {
    return this.mPeak2;
  }

  public Calendar getServiceDate() {
    return this.mServiceDate;
  }

  public String getStation1() {
    return this.mStation1;
  }

  public String getStation1Time() {
    return this.mStation1Time;
  }

  public String getStation1Zone() {
    return this.mStation1Zone;
  }

  public String getStation2() {
    return this.mStation2;
  }

  public String getStation2Time() {
    return this.mStation2Time;
  }

  public String getStation2Zone() {
    return this.mStation2Zone;
  }

  public String getTrack() {
    return this.mTrack;
  }

  public String getTrack2() {
    return this.mTrack2;
  }

  public String getTrainNumber1() {
    return this.mTrainNumber1;
  }

  public String getTrainNumber2() {
    return this.mTrainNumber2;
  }

  public String getTrainNumber3() {
    return this.mTrainNumber3;
  }

  public String getTrainNumber4() {
    return this.mTrainNumber4;
  }

  public String getTrainNumber5() {
    return this.mTrainNumber5;
  }

  public String getTrainNumber6() {
    return this.mTrainNumber6;
  }

  public String getTrainNumber7() {
    return this.mTrainNumber7;
  }

  public String getTransferStation1() {
    return this.mTransferStation1;
  }

  public String getTransferStation1Time() {
    return this.mTransferStation1Time;
  }

  public String getTransferStation2() {
    return this.mTransferStation2;
  }

  public String getTransferStation2Time() {
    return this.mTransferStation2Time;
  }

  public String getTransferStation3() {
    return this.mTransferStation3;
  }

  public String getTransferStation3Time() {
    return this.mTransferStation3Time;
  }

  public String getTransferStation4() {
    return this.mTransferStation4;
  }

  public String getTransferStation4Time() {
    return this.mTransferStation4Time;
  }

  public String getTransferStation5() {
    return this.mTransferStation5;
  }

  public String getTransferStation5Time() {
    return this.mTransferStation5Time;
  }
}
