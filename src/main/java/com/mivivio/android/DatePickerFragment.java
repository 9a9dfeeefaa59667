/*
 * A date picker dialog that opens on today's date and reports the user's choice to the listener
 * passed to newInstance.
 */
package com.mivivio.android;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

/**
 * A date picker set to today; the chosen date goes to the listener.
 */
public class DatePickerFragment extends DialogFragment
{
	/**
	 * Static, so it outlives any one dialog instance and a retained or recreated dialog still
	 * reaches it; each newInstance call replaces it.
	 */
	private static DatePickerDialog.OnDateSetListener listener;

	public static DatePickerFragment newInstance(DatePickerDialog.OnDateSetListener l)
	{
		listener = l;
		return new DatePickerFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps this fragment across configuration changes instead of building a fresh one.
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Calendar now = Calendar.getInstance();
		return new DatePickerDialog(getActivity(), listener, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
	}
}
