/*
 * Declares a tagged fragment that adds nothing to its parent.
 */
package com.mivivio.nctd;

import com.mivivio.android.TaggedFragment;

public class SocialFragment extends TaggedFragment
{

	public SocialFragment()
	{
	}
}
