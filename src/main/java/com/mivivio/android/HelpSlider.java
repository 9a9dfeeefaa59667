package com.mivivio.android;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.mivivio.R;

/**
 * Shows a pane's help layout as a panel laid over the whole screen. The panel is added to the
 * window's content root, so it works whatever content view the activity set.
 */
public class HelpSlider
{
	private static final int SLIDE_DURATION = 300;
	/**
	 * Black at 60% opacity, laid over the screen around the panel.
	 */
	private static final int DIM_COLOR = 0x99000000;

	private Activity activity;
	private View panel;

	public HelpSlider(Activity a)
	{
		this.activity = a;
	}

	/**
	 * Builds the panel around the given help layout. A value of -1 (no help set) leaves nothing to
	 * show.
	 */
	public void createHelpSlider(int layoutResId)
	{
		hide();
		panel = null;
		if (layoutResId == -1)
			return;

		LayoutInflater inflater = LayoutInflater.from(activity);
		panel = inflater.inflate(R.layout.help_slider, null);
		panel.setBackgroundColor(DIM_COLOR);
		inflater.inflate(layoutResId, (ViewGroup) panel.findViewById(R.id.help_content), true);
		panel.findViewById(R.id.help_close).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hide();
			}
		});
	}

	/**
	 * Adds the panel over the content, sliding it in from the right when animate is true. Does
	 * nothing when no panel was created or it is already showing.
	 */
	public void show(boolean animate)
	{
		if (panel == null || isShowing())
			return;

		ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
		if (root == null)
			return;
		root.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		if (animate)
		{
			Animation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			slideIn.setDuration(SLIDE_DURATION);
			panel.startAnimation(slideIn);
		}
	}

	public boolean isShowing()
	{
		return panel != null && panel.getParent() != null;
	}

	public void hide()
	{
		if (isShowing())
			((ViewGroup) panel.getParent()).removeView(panel);
	}
}
