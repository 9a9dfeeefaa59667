/*
 * Requests up to nine schedules between two stations for a given time with a GET to the web
 * service host. It parses the XML reply and replaces the locally stored schedules for that carrier
 * and station pair. getUri encodes every search value into one path segment. processResponse
 * returns true only when parsing succeeds and the list is non-empty, after deleting the old rows
 * and inserting the new ones through SchedulesDbAdapter.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.db.SchedulesDbAdapter;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.Utilities;
import com.mivivio.xml.ScheduleParser;
import com.mivivio.xml.data.Schedule;

import java.util.Calendar;
import java.util.List;

public class GetSchedulesService extends BaseService {

	/**
	 * Sent as the count segment of the request path.
	 */
	private static final int SCHEDULE_COUNT = 9;
	
	private String carrier;
	private String departStation;
	private String arriveStation;
	private Calendar scheduleTime;
	/**
	 * Sent as 'true' or 'false' in the last path segment.
	 */
	private boolean arriving;

	public GetSchedulesService(Context context, Handler handler, String carrier, String departStation, String arriveStation, Calendar scheduleTime, boolean arriving) {
		super(context, MyHttpClient.METHOD_GET, handler);
		
		this.carrier = carrier;
		this.departStation = departStation;
		this.arriveStation = arriveStation;
		this.scheduleTime = scheduleTime;
		this.arriving = arriving;
	}

	@Override
	public String getHost() {
		return Utilities.getWsHost(context);
	}

	@Override
	public String getUri() {
		String params = Utilities.getSessionId(context) + "+Android+" + Utilities.getIpAddress(context) + "+";
		// The carrier is upper-cased with the app locale so it matches regardless of the caller's
		// case, and the schedule time is formatted with the inherited DATE_FORMAT.
		params += this.carrier.toUpperCase(AppConstants.getLocale()) + "+" + departStation + "+" + arriveStation + "+"
				+ DATE_FORMAT.format(this.scheduleTime.getTime()) + "+" + SCHEDULE_COUNT + "+" + Boolean.toString(arriving);
		
		// Spaces become %20 and every '/' becomes %7C, e.g. station 'Old Town/Depot' is sent as
		// 'Old%20Town%7CDepot'.
		return String.format("GetScheduleREST/%s", params.replace(" ", "%20").replace("/", "%7C"));
	}

	@Override
	public String createRequest() {
		return null;
	}

	@Override
	public boolean processResponse(String serverResult) {
		ScheduleParser parser = new ScheduleParser();
		Utilities.parseXml(serverResult, parser);
		
		if ( !parser.isErrored() ) {
			List<Schedule> schedules = parser.getSchedules();
			
			// An empty list prints as '[]', so an empty result returns false and leaves the stored
			// schedules untouched.
			if ( !schedules.toString().equals("[]") ) {
				SchedulesDbAdapter db_schedules = new SchedulesDbAdapter( context );
				
				if (db_schedules != null) {
					try {
						db_schedules.open();
						
						int[] ids = db_schedules.getScheduleIds( carrier, departStation, arriveStation );
						// Old rows are deleted only when ids is non-null and its first entry is
						// non-negative.
						if ( ids != null && ids[0] >= 0 ) {
							db_schedules.deleteSchedulesById( ids );
						}
						
						// Insert the schedules!
						db_schedules.startInsert();
						
						for ( Schedule s : schedules ) {
							Calendar departCal = s.getDepartDateTime();
							Calendar serviceCal = s.getServiceDate();
							
							// Copy day/month/year from depart date
							serviceCal.set(Calendar.YEAR, departCal.get(Calendar.YEAR));
							serviceCal.set(Calendar.MONTH, departCal.get(Calendar.MONTH));
							serviceCal.set(Calendar.DAY_OF_MONTH, departCal.get(Calendar.DAY_OF_MONTH));
							
							// The service Calendar now carries the departure day with its own
							// time-of-day fields, e.g. a service value of 04:00 on an earlier day
							// becomes 04:00 on the departure day.
							db_schedules.insertSchedule(s.getCarrier(), departCal, s.getArriveDateTime(), s.getCrossCarrierNotes(), s.getDelayText(), s.getDelayTime(),
									s.getDuration(), s.getDuration2(), s.getFaresText(), s.getPeak(), s.getPeak2(), serviceCal,
									s.getStation1(), s.getStation1Time(), s.getStation1Zone(), s.getStation2(), s.getStation2Time(), s.getStation2Zone(),
									s.getTrack(), s.getTrack2(), s.getTrainNumber1(), s.getTrainNumber2(), s.getTrainNumber3(), s.getTrainNumber4(),
									s.getTrainNumber5(), s.getTrainNumber6(), s.getTrainNumber7(), s.getTransferStation1(), s.getTransferStation1Time(),
									s.getTransferStation2(), s.getTransferStation2Time(), s.getTransferStation3(), s.getTransferStation3Time(),
									s.getTransferStation4(), s.getTransferStation4Time(), s.getTransferStation5(), s.getTransferStation5Time());
						}
					} finally {
						// Runs even if an insert throws, so the insert batch is ended and the
						// adapter closed. Any exception still propagates to the caller.
						db_schedules.endInsert();
						db_schedules.close();
					}
				}
			} else {
				return false;
			}
			
			return true;
		}
		
		return false;
	}

}
