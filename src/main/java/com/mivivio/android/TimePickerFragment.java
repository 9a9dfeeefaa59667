package com.mivivio.android;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * A time picker at the current time, in the 12 or 24-hour form the user's settings ask for; the
 * chosen time goes to the listener.
 */
public class TimePickerFragment extends DialogFragment
{
	private static TimePickerDialog.OnTimeSetListener listener;

	public static TimePickerFragment newInstance(TimePickerDialog.OnTimeSetListener l)
	{
		listener = l;
		return new TimePickerFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Calendar now = Calendar.getInstance();
		return new TimePickerDialog(getActivity(), listener, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
	}
}
