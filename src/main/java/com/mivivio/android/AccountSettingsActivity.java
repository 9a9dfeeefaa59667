package com.mivivio.android;

/**
 * Hosts the account settings pane and its change email and change password screens; logging out
 * closes the screen.
 */
public class AccountSettingsActivity extends BaseActivity implements AccountSettingsFragment.OnLogoutListener
{
	@Override
	protected TaggedFragment onCreatePane()
	{
		return new AccountSettingsFragment();
	}

	@Override
	public void onLoggedOut()
	{
		finish();
	}
}
