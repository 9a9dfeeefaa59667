/*
 * A dialog with a title and one text field. newInstance stores the listener statically and the
 * title in the arguments. OK hands the trimmed text to the listener and closes the dialog; Cancel
 * only closes it.
 */
package com.mivivio.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.mivivio.R;

/**
 * A titled dialog with one text field; OK hands the text to the listener.
 */
public class TextEditDialogFragment extends DialogFragment
{
	/**
	 * Argument key for the dialog title.
	 */
	private static final String TITLE = "title";

	/**
	 * Static like the other dialogs' listeners, so a retained instance keeps reaching it.
	 */
	private static OnTextEditListener listener;

	public interface OnTextEditListener
	{
		public void onTextEdit(String text);
	}

	public static TextEditDialogFragment newInstance(OnTextEditListener l, String title)
	{
		listener = l;
		TextEditDialogFragment fragment = new TextEditDialogFragment();
		Bundle args = new Bundle();
		args.putString(TITLE, title);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps this fragment across configuration changes.
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The field comes from dialog_text_edit and starts empty.
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_text_edit, null);
		final EditText e_text = (EditText) view.findViewById(R.id.text_edit);

		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString(TITLE))
				.setView(view)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The text is trimmed, so a field holding only spaces is passed on as an
						// empty string.
						if (listener != null)
							listener.onTextEdit(e_text.getText().toString().trim());
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				})
				.create();
	}
}
