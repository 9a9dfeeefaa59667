/*
 * Turns a SAX stream of train schedule XML into a list of Schedule objects. endElement stores the
 * text of each closed leaf element in a matching field. When a WSTrainSchedule element closes, it
 * builds one Schedule from the current field values and then resets part of them. Callers feed the
 * whole document through the parser, then read the accumulated list with getSchedules.
 */
package com.mivivio.xml;

import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.Utilities;
import com.mivivio.xml.data.Schedule;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Parses the train schedule XML results
 */
public final class ScheduleParser extends XmlParser
{
    /**
     * Log tag, the simple class name, used when a date fails to parse.
     */
    private final static String TAG = ScheduleParser.class.getSimpleName();

    /**
     * Grows by one per closed WSTrainSchedule element, in document order. It is never cleared, so
     * parsing a second document with the same parser appends to the first document's schedules.
     */
    private final List<Schedule> mSchedules = new ArrayList<>();
    private String mCarrier;
    /**
     * The three Calendars are reused across schedules and only mutated, so each Schedule gets
     * clones. Before the first parsed date they hold the time the parser was created, since
     * Calendar.getInstance returns the current time.
     */
    private final Calendar mDepartDateTime = Calendar.getInstance();
    private final Calendar mArriveDateTime = Calendar.getInstance();
    private String mCrossCarrierNotes;
    private String mDelayText;
    private String mDelayTime;
    private String mDuration;
    private String mDuration2;
    /**
     * Starts empty rather than null because FaresText values are appended, not assigned.
     */
    private String mFaresText = "";
    private String mPeak;
    private String mPeak2;
    private final Calendar mServiceDate = Calendar.getInstance();
    private String mStation1;
    private String mStation1Time;
    private String mStation1Zone;
    private String mStation2;
    private String mStation2Time;
    private String mStation2Zone;
    private String mTrack;
    private String mTrack2;
    private String mTrainNumber1;
    private String mTrainNumber2;
    private String mTrainNumber3;
    private String mTrainNumber4;
    private String mTrainNumber5;
    private String mTrainNumber6;
    private String mTrainNumber7;
    private String mTransferStation1;
    private String mTransferStation1Time;
    private String mTransferStation2;
    private String mTransferStation2Time;
    private String mTransferStation3;
    private String mTransferStation3Time;
    private String mTransferStation4;
    private String mTransferStation4Time;
    private String mTransferStation5;
    private String mTransferStation5Time;

    public ScheduleParser()
    {
        super();
    }

    /**
     * Returns a new list on each call, so callers can add or remove entries without affecting the
     * parser, though the Schedule objects themselves are shared.
     */
    public ArrayList<Schedule> getSchedules()
    {
        return new ArrayList<>(mSchedules);
    }

    @Override public void endElement(String uri, String localName, String qName) throws SAXException
    {
        super.endElement(uri, localName, qName);

        try
        {
            // Every element except FaresText overwrites its field, so when a tag repeats within
            // one schedule the last value wins. A date that fails to parse throws before setTime,
            // leaving that Calendar unchanged.
            if (localName.equals("Carrier"))
                mCarrier = mBuffer.toString();
            else if (localName.equals("DepartDateTime"))
                mDepartDateTime.setTime(Utilities.DATE_TIME_FORMAT.parse(mBuffer.toString()));
            else if (localName.equals("ArriveDateTime"))
                mArriveDateTime.setTime(Utilities.DATE_TIME_FORMAT.parse(mBuffer.toString()));
            else if (localName.equals("CrossCarrierNotes"))
                mCrossCarrierNotes = mBuffer.toString();
            else if (localName.equals("DelayText"))
                mDelayText = mBuffer.toString();

            else if (localName.equals("DelayTime"))
                mDelayTime = mBuffer.toString();
            else if (localName.equals("Duration"))
                mDuration = mBuffer.toString();
            else if (localName.equals("Duration2"))
                mDuration2 = mBuffer.toString();
            else if (localName.equals("FaresText"))
                mFaresText += mBuffer.toString();
            else if (localName.equals("Peak"))
                mPeak = mBuffer.toString();
            else if (localName.equals("Peak2"))
                mPeak2 = mBuffer.toString();
            else if (localName.equals("ServiceDate"))
                mServiceDate.setTime(Utilities.DATE_TIME_FORMAT.parse(mBuffer.toString()));
            else if (localName.equals("Station1"))
                mStation1 = mBuffer.toString();
            else if (localName.equals("Station1Time"))
                mStation1Time = mBuffer.toString();
            else if (localName.equals("Station1Zone"))
                mStation1Zone = mBuffer.toString();
            else if (localName.equals("Station2"))
                mStation2 = mBuffer.toString();
            else if (localName.equals("Station2Time"))
                mStation2Time = mBuffer.toString();
            else if (localName.equals("Station2Zone"))
                mStation2Zone = mBuffer.toString();
            else if (localName.equals("Track"))
                mTrack = mBuffer.toString();
            else if (localName.equals("Track2"))
                mTrack2 = mBuffer.toString();
            else if (localName.equals("TrainNumber1"))
                mTrainNumber1 = mBuffer.toString();
            else if (localName.equals("TrainNumber2"))
                mTrainNumber2 = mBuffer.toString();
            else if (localName.equals("TrainNumber3"))
                mTrainNumber3 = mBuffer.toString();
            else if (localName.equals("TrainNumber4"))
                mTrainNumber4 = mBuffer.toString();
            else if (localName.equals("TrainNumber5"))
                mTrainNumber5 = mBuffer.toString();
            else if (localName.equals("TrainNumber6"))
                mTrainNumber6 = mBuffer.toString();
            else if (localName.equals("TrainNumber7"))
                mTrainNumber7 = mBuffer.toString();
            else if (localName.equals("TransferStation1"))
                mTransferStation1 = mBuffer.toString();
            else if (localName.equals("TransferStation1Time"))
                mTransferStation1Time = mBuffer.toString();
            else if (localName.equals("TransferStation2"))
                mTransferStation2 = mBuffer.toString();
            else if (localName.equals("TransferStation2Time"))
                mTransferStation2Time = mBuffer.toString();
            else if (localName.equals("TransferStation3"))
                mTransferStation3 = mBuffer.toString();
            else if (localName.equals("TransferStation3Time"))
                mTransferStation3Time = mBuffer.toString();
            else if (localName.equals("TransferStation4"))
                mTransferStation4 = mBuffer.toString();
            else if (localName.equals("TransferStation4Time"))
                mTransferStation4Time = mBuffer.toString();
            else if (localName.equals("TransferStation5"))
                mTransferStation5 = mBuffer.toString();
            else if (localName.equals("TransferStation5Time"))
                mTransferStation5Time = mBuffer.toString();
            else if (localName.equals("WSTrainSchedule"))
            {
                // Assembles the schedule from the current field values. The clones keep later date
                // updates from reaching this Schedule.
                mSchedules.add(new Schedule(mCarrier, (Calendar) mDepartDateTime.clone(),
                                            (Calendar) mArriveDateTime.clone(), mCrossCarrierNotes, mDelayText,
                                            mDelayTime, mDuration, mDuration2, mFaresText, mPeak, mPeak2,
                                            (Calendar) mServiceDate.clone(), mStation1, mStation1Time, mStation1Zone,
                                            mStation2, mStation2Time, mStation2Zone, mTrack, mTrack2, mTrainNumber1,
                                            mTrainNumber2, mTrainNumber3, mTrainNumber4, mTrainNumber5, mTrainNumber6,
                                            mTrainNumber7, mTransferStation1, mTransferStation1Time, mTransferStation2,
                                            mTransferStation2Time, mTransferStation3, mTransferStation3Time,
                                            mTransferStation4, mTransferStation4Time, mTransferStation5,
                                            mTransferStation5Time));
                // Only the optional per-trip fields are reset here. Carrier, both stations with
                // their times and zones, and the three dates are kept. So a schedule that omits,
                // say, Station1Zone reuses the value from the schedule before it. FaresText goes
                // back to empty so appending starts fresh: fares split as "A" and "B" over two
                // FaresText elements yield "AB" for this schedule only.
                mCrossCarrierNotes = null;
                mDelayText = null;
                mDelayTime = null;
                mDuration = null;
                mDuration2 = null;
                mFaresText = "";
                mPeak = null;
                mPeak2 = null;
                mTrack = null;
                mTrack2 = null;
                mTrainNumber1 = null;
                mTrainNumber2 = null;
                mTrainNumber3 = null;
                mTrainNumber4 = null;
                mTrainNumber5 = null;
                mTrainNumber6 = null;
                mTrainNumber7 = null;
                mTransferStation1 = null;
                mTransferStation1Time = null;
                mTransferStation2 = null;
                mTransferStation2Time = null;
                mTransferStation3 = null;
                mTransferStation3Time = null;
                mTransferStation4 = null;
                mTransferStation4Time = null;
                mTransferStation5 = null;
                mTransferStation5Time = null;
            }
        }
        catch (ParseException e)
        {
            // Logs and continues. The affected schedule is still built when its WSTrainSchedule
            // closes, carrying the previous or initial date.
            MyLog.e(TAG, e.getMessage());
        }
    }
}
