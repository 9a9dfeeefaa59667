package com.mivivio.nctd;

import com.mivivio.android.BaseActivity;
import com.mivivio.android.TaggedFragment;

/**
 * The home page. Its toolbar starts transparent and lies over the page's header, growing opaque as
 * the page scrolls.
 */
public class HomeActivity extends BaseActivity
{
	@Override
	protected TaggedFragment onCreatePane()
	{
		return HomeFragment.newInstance();
	}

	/**
	 * BaseActivity sets activity_main; the home page uses the same views with the toolbar laid over
	 * the pane instead of above it.
	 */
	@Override
	public void setContentView(int layoutResID)
	{
		super.setContentView(layoutResID == R.layout.activity_main ? R.layout.activity_home : layoutResID);
	}
}
