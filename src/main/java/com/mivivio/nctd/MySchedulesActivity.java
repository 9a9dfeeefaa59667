/*
 * Activity that supplies FavoriteSchedulesFragment as its single pane to BaseActivity through
 * onCreatePane.
 */
package com.mivivio.nctd;

import com.mivivio.android.BaseActivity;
import com.mivivio.android.TaggedFragment;

public class MySchedulesActivity extends BaseActivity {

    public MySchedulesActivity() {
        super();
    }

    @Override
    protected TaggedFragment onCreatePane() {
        return new FavoriteSchedulesFragment();
    }
}
