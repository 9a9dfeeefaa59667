package com.mivivio.android;

import android.support.v4.app.Fragment;

/**
 * A pane that carries the tag BaseActivity adds it under. The tag is null until set, and a null or
 * empty tag adds the pane untagged.
 */
public class TaggedFragment extends Fragment
{
	private String fragmentTag;

	public String getFragmentTag()
	{
		return fragmentTag;
	}

	public void setFragmentTag(String tag)
	{
		this.fragmentTag = tag;
	}
}
