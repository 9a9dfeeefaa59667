package com.mivivio.android;

/**
 * Hosts the login pane; a completed login closes the screen.
 */
public class LoginActivity extends BaseActivity implements LoginFragment.OnLoginListener
{
	@Override
	protected TaggedFragment onCreatePane()
	{
		LoginFragment fragment = new LoginFragment();
		fragment.setFragmentTag(LoginFragment.TAG);
		return fragment;
	}

	@Override
	public void onLoggedIn()
	{
		finish();
	}
}
