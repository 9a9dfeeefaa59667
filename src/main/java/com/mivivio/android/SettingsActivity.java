/*
 * Hosts the settings screen, giving its fragment the tag SettingsFragment.TAG, and reacts to a
 * completed login by replacing the content area with the account settings.
 */
package com.mivivio.android;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.mivivio.R;

public class SettingsActivity extends BaseActivity implements LoginFragment.OnLoginListener  
{
	@Override
	protected TaggedFragment onCreatePane()
	{
		SettingsFragment fragment = new SettingsFragment();
		fragment.setFragmentTag(SettingsFragment.TAG);
		return fragment;
	}
	
	@Override
	public void onLoggedIn() 
	{
		FragmentManager fragMan = getSupportFragmentManager();
		FragmentTransaction fragTran = fragMan.beginTransaction();

		Fragment accountFrag = new AccountSettingsFragment();
		fragTran.replace(R.id.fragment_content, accountFrag);
		// Putting the transaction on the back stack means pressing back after login returns to the
		// previous content.
		fragTran.addToBackStack(null);
		fragTran.commit();
	}
}
