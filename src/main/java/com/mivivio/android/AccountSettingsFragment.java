/*
 * Shows the signed-in user's account settings: whether their email is verified, which email they
 * are logged in as, a wallet button that opens a web page, and, for accounts not signed in through
 * a social network, buttons that open the change-email and change-password screens. When the view
 * is created it shows the shared progress dialog and runs a token authorization service. Its
 * result comes back through the ThreadHandler to AuthorizeTokenListener: on success the labels are
 * refreshed from stored data, and on error the user is logged out. Logging out resets the stored
 * user data and then notifies the hosting activity, which onAttach requires to implement
 * OnLogoutListener. The handler gets the activity and is resumed in onResume, paused in onPause
 * and has its activity cleared in onDestroy.
 */
package com.mivivio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.UserData;
import com.mivivio.services.AuthorizeTokenService;
import com.mivivio.services.ThreadHandler;

/**
 * Our fragment view to manage the user's account settings.
 */
public class AccountSettingsFragment extends TaggedFragment
{
	public static final String TAG = AccountSettingsFragment.class.getSimpleName();
	
	/**
	 * Callback the hosting activity must provide; logout() calls it only after the empty user data
	 * has been committed.
	 */
	public interface OnLogoutListener
	{
		public void onLoggedOut();
	}
	
	protected OnLogoutListener listener;
	
	private TextView t_emailVerified;
	private TextView t_loggedInAs;
	
	private ThreadHandler authorizeTokenHandler = new ThreadHandler();
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		try
		{
			listener = (OnLogoutListener) activity;
		}
		catch (ClassCastException e)
		{
			// Rethrows with the activity and the interface name, so a host that does not implement
			// the interface fails as soon as it attaches rather than later at logout.
			throw new ClassCastException(activity.toString() + " must implement " + OnLogoutListener.class.getSimpleName());
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The listener is set in onCreate, which runs before onCreateView starts the authorization
		// service, so a result always has a receiver.
		authorizeTokenHandler.listener = new AuthorizeTokenListener();
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	View root = inflater.inflate(R.layout.fragment_account_settings, container, false);
    	
    	((BaseActivity) getActivity()).setFragmentHelpResource(R.layout.help_account_settings);
    	
    	// Read once per view creation; the wallet click listener captures this copy, so its URL
    	// uses the token stored at that moment.
    	final UserData userData = StoredData.getInstance(getActivity()).getUserData();
    	
    	t_emailVerified = (TextView) root.findViewById(R.id.email_verified);
    	if (userData.isEmailVerified())
    		t_emailVerified.setText(R.string.email_verified);
    	else
    		t_emailVerified.setText(R.string.email_pending);
    	
    	t_loggedInAs = (TextView) root.findViewById(R.id.logged_in_as);
    	
    	Button b_manageWallet = (Button) root.findViewById(R.id.manage_wallet);
    	b_manageWallet.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			Intent intent = new Intent(getActivity(), WebviewActivity.class);
				intent.putExtra("mapTitle", getResources().getString(R.string.manage_wallet));
				// Built as secure base URL + wallet path + "?authtoken=" + token + "&transitid=" +
				// transit id string resource.
				intent.putExtra("webviewUrl", Utilities.getSecureUrl(getActivity())
						+ getResources().getString(R.string.url_manage_wallet)
						+ "?authtoken=" + userData.getAuthToken()
						+ "&transitid=" + getResources().getString(R.string.transit_id));
				startActivity(intent);
    		}
    	});
    	
    	Button b_changeEmail = (Button) root.findViewById(R.id.change_email);
    	Button b_changePassword = (Button) root.findViewById(R.id.change_password);
    	
    	// Those options are only available if the user is not logged in via social network
    	if (!userData.isLoggedInFacebook() && !userData.isLoggedInGoogle())
    	{
	    	b_changeEmail.setOnClickListener(new View.OnClickListener()
	    	{
	    		@Override
	    		public void onClick(View v)
	    		{
	    			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
	    			// The four animations are for enter, exit, pop-enter and pop-exit, so going
	    			// back slides the other way.
	    			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_out_right, R.anim.slide_in_left);
	    			ft.replace(R.id.fragment_content, new ChangeEmailFragment());
	    			// Going back returns to this fragment; BaseActivity's back-stack listener then
	    			// calls onResume here again, which refreshes the email label.
	    			ft.addToBackStack(null);
	    			ft.commit();
	    		}
	    	});
	    	
	    	b_changePassword.setOnClickListener(new View.OnClickListener()
	    	{
	    		@Override
	    		public void onClick(View v)
	    		{
	    			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
	    			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_out_right, R.anim.slide_in_left);
	    			ft.replace(R.id.fragment_content, new ChangePasswordFragment());
	    			ft.addToBackStack(null);
	    			ft.commit();
	    		}
	    	});
    	}
    	
    	// Authorize our token to make sure it is still valid. If it is not, we log out.
		((BaseActivity) getActivity()).showProgressDialog();
    	// The stored auth token is checked each time the view is created; the handler routes the
    	// outcome to AuthorizeTokenListener.
    	AuthorizeTokenService authorizeService = new AuthorizeTokenService(getActivity(), authorizeTokenHandler, userData.getAuthToken());
    	authorizeService.hideErrors(true);
    	authorizeService.execute();
    	
    	return root;
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	((BaseActivity) getActivity()).setPageTitle(R.string.account_settings);
    	
    	Toolbar toolbar = ((BaseActivity) getActivity()).getToolbar();
    	// The menu is cleared before inflating because onResume can run repeatedly, including the
    	// extra calls from BaseActivity's back-stack listener; without it the logout item would be
    	// added once more each time.
    	toolbar.getMenu().clear();
    	toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem menuItem)
			{
				// Check if logout is requested
				if (menuItem.getItemId() == R.id.menu_logout)
				{
					// Only a positive button is set; closing the dialog any other way leaves the
					// user logged in.
					new AlertDialog.Builder(getActivity())
					.setTitle(getResources().getString(R.string.logout_title))
					.setMessage(getResources().getString(R.string.logout_msg))
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							logout();
						}
					})
					.show();
					return true;
				}
				
				return false;
			}
		});
    	
    	toolbar.inflateMenu(R.menu.settings);
    	
    	authorizeTokenHandler.setActivity(getActivity());
		authorizeTokenHandler.resume();
		
		// Re-read from storage on every resume, so a change made on the change-email screen shows
		// up when the user comes back.
		t_loggedInAs.setText(StoredData.getInstance(getActivity()).getUserData().getEmail());
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	
    	Toolbar toolbar = ((BaseActivity) getActivity()).getToolbar();
    	toolbar.getMenu().clear();
    	
    	authorizeTokenHandler.pause();
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	
    	// The activity is cleared only in onDestroy, while onPause merely pauses the handler.
    	authorizeTokenHandler.setActivity(null);
    }
	
    private void logout()
	{
		// The stored user data is replaced by an empty UserData and committed before the listener
		// runs, so the host sees the logged-out state when notified.
		StoredData.setUserData(new UserData());
		StoredData.getInstance(getActivity()).commitUserData();
		
    	listener.onLoggedOut();
	}
    
    private class AuthorizeTokenListener implements ThreadHandler.ThreadListener
    {
    	@Override
    	public void threadSuccess()
    	{
    		// Reads storage again instead of reusing the copy from onCreateView, so whatever is
    		// stored when the result arrives is what gets shown.
    		UserData userData = StoredData.getInstance(getActivity()).getUserData();
    		
        	if (userData.isEmailVerified())
        		t_emailVerified.setText(R.string.email_verified);
        	else
        		t_emailVerified.setText(R.string.email_pending);
        	
        	t_loggedInAs.setText(userData.getEmail());
    		
    		((BaseActivity) getActivity()).dismissProgressDialog();
    	}
    	
    	@Override
    	public void threadError(Message message)
    	{
    		((BaseActivity) getActivity()).dismissProgressDialog();
    		// The message is not inspected, so every error from the authorization service ends in
    		// a logout.
    		logout();
    	}
    }
}
