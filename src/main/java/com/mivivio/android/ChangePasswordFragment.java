/*
 * Screen for changing the account password, with a link to a web password-reset page. A change
 * request is sent only when all three fields are non-empty and the new password matches the
 * confirmation; a mismatch shows an alert instead. ChangePasswordService receives the stored
 * email, the old password and the new password, and its result comes back through the
 * ThreadHandler to ChangePasswordListener. On success the fragment closes and returns to the
 * settings screen with a toast; on error an alert is shown. The handler gets the activity and is
 * resumed in onResume, paused in onPause and has its activity cleared in onDestroy.
 */
package com.mivivio.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mivivio.R;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.services.ChangePasswordService;
import com.mivivio.services.ThreadHandler;

/**
 * Our fragment view to change the account's password.
 */
public class ChangePasswordFragment extends TaggedFragment
{
	/**
	 * Query-string prefixes for the reset URL: the email goes first with "?" and the transit id
	 * follows with "&".
	 */
	public static final String PARAM_EMAIL = "?emailaddress=";
	public static final String PARAM_TRANSIT_ID = "&transitid=";
	
	private ThreadHandler changePasswordHandler = new ThreadHandler();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		((BaseActivity) getActivity()).setPageTitle(R.string.change_password);
		
		// The listener is set in onCreate, before any request can start.
		changePasswordHandler.listener = new ChangePasswordListener();
	}
	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	View root = inflater.inflate(R.layout.fragment_change_password, container, false);
    	
    	((BaseActivity) getActivity()).setFragmentHelpResource(R.layout.help_change_password);
    	
    	final EditText e_oldPassword = (EditText) root.findViewById(R.id.old_password_edit);
    	final EditText e_newPassword = (EditText) root.findViewById(R.id.new_password_edit);
    	final EditText e_confirmPassword = (EditText) root.findViewById(R.id.confirm_password_edit);
    	
    	Button b_changePassword = (Button) root.findViewById(R.id.change_password);
    	b_changePassword.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			// Perform inputs check
    			String oldPassword = e_oldPassword.getText().toString();
    			String newPassword = e_newPassword.getText().toString();
    			String confirmPassword = e_confirmPassword.getText().toString();
    			
    			// If any of the three fields is empty, the tap is ignored with no message.
    			boolean valid = !Utilities.isNullOrEmpty(oldPassword) && !Utilities.isNullOrEmpty(newPassword) && !Utilities.isNullOrEmpty(confirmPassword);
    			
    			if (valid)
    			{
					// The comparison is exact and case-sensitive: "abc" and "abC" fail it, so an
					// alert is shown and no request is sent.
					if (newPassword.equals(confirmPassword))
					{
		    			((BaseActivity) getActivity()).showProgressDialog();
		    			ChangePasswordService changeService = new ChangePasswordService(getActivity(), changePasswordHandler,
		    				StoredData.getInstance(getActivity()).getUserData().getEmail(), oldPassword, newPassword);
		    			changeService.execute();
					}
					else
					{
						new AlertDialog.Builder(getActivity())
						.setTitle(R.string.password_error_title)
						.setMessage(R.string.password_error_msg)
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
    	});
    	
    	LinearLayout l_forgotPasswordLayout = (LinearLayout) root.findViewById(R.id.forgot_password_layout);
    	l_forgotPasswordLayout.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			String email = StoredData.getInstance(getActivity()).getUserData().getEmail();
    			// A null or empty stored email becomes "", so the URL ends up as
    			// "...?emailaddress=&transitid=..." with an empty address.
    			if (Utilities.isNullOrEmpty(email))
    				email = "";
    			
    			// Uses the API base URL, unlike the wallet page in AccountSettingsFragment, which
    			// uses the secure URL; the email is URI-encoded so characters such as "+" or "@"
    			// survive in the query.
    			String uri = Utilities.getApiUrl(getActivity())
    					+ getResources().getString(R.string.url_password_reset)
    					+ PARAM_EMAIL + Uri.encode(email)
    					+ PARAM_TRANSIT_ID + getResources().getString(R.string.transit_id);
    			// ACTION_VIEW hands the URL to whichever app handles it, usually a browser,
    			// instead of an in-app web view.
    			Intent browserIntent = new Intent( Intent.ACTION_VIEW , Uri.parse(uri));
    			startActivity(browserIntent);
    		}
    	});
    	
    	return root;
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	changePasswordHandler.setActivity(getActivity());
		changePasswordHandler.resume();
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();

    	changePasswordHandler.pause();
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	
    	changePasswordHandler.setActivity(null);
    }
	
    private class ChangePasswordListener implements ThreadHandler.ThreadListener
    {
    	@Override
    	public void threadSuccess()
    	{
    		((BaseActivity) getActivity()).dismissProgressDialog();
    		
    		// Return to settings page
    		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
    		// Only enter and exit animations are given; the pop below runs the animations set on
    		// the transaction that opened this screen.
    		ft.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
			ft.remove(ChangePasswordFragment.this);
			ft.commit();
    		// The pop undoes the replace that opened this fragment, and BaseActivity's back-stack
    		// listener then resumes the settings fragment.
    		getActivity().getSupportFragmentManager().popBackStack();

			Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.change_password_success), Toast.LENGTH_SHORT);
			toast.show();
    	}
    	
    	@Override
    	public void threadError(Message message)
    	{
    		((BaseActivity) getActivity()).dismissProgressDialog();
    		
    		// On error the fragment stays open with the entered values, so the user can retry.
    		new AlertDialog.Builder(getActivity())
	    	.setTitle(R.string.change_password_error_title)
	    	.setMessage(R.string.change_password_error_msg)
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
