package com.mivivio.android;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * An indeterminate spinner shown while a request runs; BaseActivity shows and removes it by the tag
 * "progressDialog".
 */
public class ProgressDialogFragment extends DialogFragment
{
	public static ProgressDialogFragment newInstance()
	{
		return new ProgressDialogFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ProgressBar progressBar = new ProgressBar(getActivity());
		progressBar.setIndeterminate(true);
		return progressBar;
	}
}
