/*
 * Hosts the bus routes list as the single pane of a BaseActivity.
 */
package com.mivivio.nctd;

import com.mivivio.android.BaseActivity;
import com.mivivio.android.TaggedFragment;

public class BusActivity extends BaseActivity {
	
	@Override
	protected TaggedFragment onCreatePane() {
		return new BusRoutesFragment();
	}
	
}
