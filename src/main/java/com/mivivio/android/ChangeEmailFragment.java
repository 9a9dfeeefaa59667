/*
 * Screen for changing the account email. When both the password and the new email are non-empty,
 * it shows the progress dialog and runs ChangeEmailService with the stored current email. The
 * result comes back through the ThreadHandler to ChangeEmailListener: on success the fragment
 * closes itself and returns to the settings screen with a toast, and on error an alert is shown.
 * The handler follows the fragment's lifecycle: activity set and resumed in onResume, paused in
 * onPause, activity cleared in onDestroy.
 */
package com.mivivio.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mivivio.R;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.services.ChangeEmailService;
import com.mivivio.services.ThreadHandler;

/**
 * Our fragment view to change the account's email.
 */
public class ChangeEmailFragment extends TaggedFragment
{
	private ThreadHandler changeEmailHandler = new ThreadHandler();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		((BaseActivity) getActivity()).setPageTitle(R.string.change_email);
		
		// The listener is set in onCreate, before the button can start the service, so the result
		// always has a receiver.
		changeEmailHandler.listener = new ChangeEmailListener();
	}
	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	View root = inflater.inflate(R.layout.fragment_change_email, container, false);
    	
    	((BaseActivity) getActivity()).setFragmentHelpResource(R.layout.help_change_email);
    	
    	final EditText e_password = (EditText) root.findViewById(R.id.password_edit);
    	final EditText e_newEmail = (EditText) root.findViewById(R.id.new_email_edit);
    	
    	Button b_changeEmail = (Button) root.findViewById(R.id.change_email);
    	b_changeEmail.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			// Perform inputs check
    			String password = e_password.getText().toString();
    			String newEmail = e_newEmail.getText().toString();
    			
    			// If either field is empty, the tap is ignored with no message.
    			boolean valid = !Utilities.isNullOrEmpty(password) && !Utilities.isNullOrEmpty(newEmail);
    			
    			if (valid)
    			{
    				((BaseActivity) getActivity()).showProgressDialog();
    				// The current email comes from stored user data, not from the form.
    				ChangeEmailService changeService = new ChangeEmailService(getActivity(), changeEmailHandler, StoredData.getInstance(getActivity()).getUserData().getEmail(), password, newEmail);
    				changeService.execute();
    			}
    		}
    	});
    	
    	return root;
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	// The handler gets the activity again on every resume, matching the pause in onPause.
    	changeEmailHandler.setActivity(getActivity());
		changeEmailHandler.resume();
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();

    	changeEmailHandler.pause();
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	
    	changeEmailHandler.setActivity(null);
    }
	
    private class ChangeEmailListener implements ThreadHandler.ThreadListener
    {
    	@Override
    	public void threadSuccess()
    	{
    		((BaseActivity) getActivity()).dismissProgressDialog();
    		
    		// Return to settings page
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			// This fragment is removed, then the back stack is popped to undo the replace that
			// opened it; BaseActivity's back-stack listener then resumes the settings fragment,
			// which shows the new stored email.
			ft.remove(ChangeEmailFragment.this);
			ft.commit();
    		getActivity().getSupportFragmentManager().popBackStack();

			Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.change_email_success), Toast.LENGTH_SHORT);
			toast.show();
    	}
    	
    	@Override
    	public void threadError(Message message)
    	{
    		((BaseActivity) getActivity()).dismissProgressDialog();
    		
    		// On error the fragment stays open with the entered values, so the user can retry.
    		new AlertDialog.Builder(getActivity())
	    	.setTitle(R.string.change_email_error_title)
	    	.setMessage(R.string.change_email_error_msg)
	    	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
	    	{
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
	    	})
	    	.show();
    	}
    }
}
