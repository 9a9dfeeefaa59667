/*
 * Base activity for screens built from a toolbar and one content pane in R.id.fragment_content.
 * onCreate registers a back-stack listener, sets the layout, and makes the toolbar's home icon
 * open the app's HomeActivity, looked up by reflection. On first creation only, it adds the pane
 * returned by the subclass's onCreatePane, passing the intent's data and extras as arguments.
 * onPostCreate builds the help slider, which a double tap on the bar fills with the layout that
 * fragments last registered through setFragmentHelpResource. It also supplies the shared
 * progress-dialog helpers and toolbar access that fragments use around their background services.
 */
package com.mivivio.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.mivivio.R;
import com.mivivio.helpers.Utilities;

public abstract class BaseActivity extends AppCompatActivity
{
	/**
	 * A simple class name; getProjectClass prefixes it with the package name to load the class.
	 */
	protected static final String HOME_ACTIVITY = "HomeActivity";

	private Toolbar toolbar;
	private HelpSlider helpSlider;
	/**
	 * Stays -1 until a fragment sets it, and is passed unchanged to the help slider on a double
	 * tap.
	 */
	protected int fragmentHelpResource = -1;

	/**
	 * Back-stack size at the last change, compared with the new size to tell whether a pop
	 * happened.
	 */
	private int lastBackStackCount;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Registered before any fragment is added, so every back-stack change is observed.
		getSupportFragmentManager().addOnBackStackChangedListener(getStackListener());

		setContentView(R.layout.activity_main);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null)
		{
			toolbar.setNavigationIcon(R.drawable.ic_home);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// Return to home page
					Class<?> projectClass = getProjectClass(BaseActivity.this, HOME_ACTIVITY);
					if (projectClass  != null)
					{
						// Do not restart the activity we are currently on
						boolean valid = !projectClass.isAssignableFrom(BaseActivity.this.getClass());
						if (valid)
						{
							Intent intent = new Intent(BaseActivity.this, projectClass);
							// CLEAR_TOP removes activities above an existing home instance, and
							// finish() then closes this one.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						}
					}
				}
			});
		}

		// The pane is added only on first creation; on recreation the fragment manager restores
		// it, and adding it again would put a second pane in the container.
		if (savedInstanceState == null)
		{
			TaggedFragment fragment = onCreatePane();
			if (fragment != null)
			{
				fragment.setArguments(intentToFragmentArguments(getIntent()));
				// The pane is added under its tag only when the tag is non-empty, so it can be
				// found by tag later.
				if (!Utilities.isNullOrEmpty(fragment.getFragmentTag()))
					getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, fragment, fragment.getFragmentTag()).commit();
				else
					getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, fragment).commit();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		helpSlider = new HelpSlider(this);

		LinearLayout ll_mivivioBar = (LinearLayout) findViewById(R.id.mivivio_bar);
		if (ll_mivivioBar != null)
		{
			final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener()
			{
				// Returning true from onDown lets the detector keep receiving the gesture, which
				// it needs to recognise a double tap.
				public boolean onDown(MotionEvent e)
				{
					return true;
				}

				@Override
				public boolean onDoubleTap(MotionEvent e)
				{
					// The slider is rebuilt on every double tap, so it shows help for whichever
					// fragment last set the resource.
					helpSlider.createHelpSlider(fragmentHelpResource);
					helpSlider.show(true);
					return true;
				}
			});

			ll_mivivioBar.setOnTouchListener(new View.OnTouchListener()
			{
				public boolean onTouch(View v, MotionEvent event)
				{
					// Pass the event to the gesture detector
					gestureDetector.onTouchEvent(event);
					// Every touch on the bar is consumed, so views underneath never receive it.
					return true;
				}
			});
		}
	}

	/**
	 * Create the pane to be placed within the content of the activity.
	 */
	protected abstract TaggedFragment onCreatePane();

	/**
	 * Update the title of the page
	 */
	public void setPageTitle(int stringId)
	{
		String resourceString = getResources().getString(stringId);
		// An empty resource string leaves the current title unchanged.
		if (toolbar != null && !TextUtils.isEmpty(resourceString))
			toolbar.setTitle(resourceString);
	}

	/**
	 * Update the title of the page
	 */
	public void setPageTitle(String title)
	{
		if (toolbar != null)
			toolbar.setTitle(title);
	}

	/**
	 * Update the content to use for the help slider
	 */
	public void setFragmentHelpResource(int resource)
	{
		this.fragmentHelpResource = resource;
	}

	@Override
	public void onBackPressed()
	{
		// Back closes an open help slider first; only when none is showing does normal back
		// navigation happen.
		if (helpSlider != null && helpSlider.isShowing())
			helpSlider.hide();
		else
			super.onBackPressed();
	}

	public Toolbar getToolbar()
	{
		return this.toolbar;
	}

	protected HelpSlider getHelpSlider()
	{
		return this.helpSlider;
	}

	public static Bundle intentToFragmentArguments(Intent intent)
	{
		Bundle arguments = new Bundle();
		// A null intent gives an empty bundle rather than null, so setArguments always gets a
		// bundle.
		if (intent == null)
			return arguments;

		final Uri data = intent.getData();
		if (data != null)
			arguments.putParcelable("_uri", data);

		final Bundle extras = intent.getExtras();
		// Extras are copied after the URI, so an extra named "_uri" would replace it.
		if (extras != null)
			arguments.putAll(intent.getExtras());

		return arguments;
	}

	private FragmentManager.OnBackStackChangedListener getStackListener()
	{
		return new FragmentManager.OnBackStackChangedListener()
		{
			@Override
			public void onBackStackChanged()
			{
				FragmentManager manager = BaseActivity.this.getSupportFragmentManager();
				if (manager != null)
				{
					int backStackCount = manager.getBackStackEntryCount();
					// Example: after ChangeEmailFragment pops back, the count falls from 1 to 0,
					// so the fragment now in the container, AccountSettingsFragment, gets onResume
					// called and rebuilds its title, menu and email label.
					if (backStackCount < lastBackStackCount)
					{
						// We reduced the back stack count, so let the visible fragment refresh itself
						Fragment fragment = manager.findFragmentById(R.id.fragment_content);
						if (fragment != null)
							fragment.onResume();
					}

					// Both branches store the new count, so the next change is compared with it.
					if (backStackCount == 0)
						lastBackStackCount = 0;
					else
						lastBackStackCount = backStackCount;
				}
			}
		};
	}

	/**
	 * An earlier dialog with the same tag is removed in a transaction committed at once; the one
	 * with the back-stack entry is never committed, as show() uses its own transaction, which the
	 * lint suppression covers.
	 */
	@SuppressLint("Recycle")
	public void showProgressDialog()
	{
		Fragment prev = getSupportFragmentManager().findFragmentByTag("progressDialog");
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (prev != null)
			getSupportFragmentManager().beginTransaction().remove(prev).commit();

		ft.addToBackStack(null);

		DialogFragment newFragment = ProgressDialogFragment.newInstance();
		newFragment.setCancelable(true);
		newFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ProgressDialog);
		newFragment.show(getSupportFragmentManager(), "progressDialog");
	}

	/**
	 * Does nothing when no fragment with the "progressDialog" tag exists, so it can be called
	 * whether or not a dialog is showing.
	 */
	public void dismissProgressDialog()
	{
		Fragment prev = getSupportFragmentManager().findFragmentByTag("progressDialog");
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (prev != null)
		{
			ft.remove(prev);
			ft.commit();
		}
	}

	/**
	 * Empty default; subclasses can override it.
	 */
	public void goOnline()
    {

    }

	public void goOffline()
	{

	}

	public static Class<?> getProjectClass(Context context, String className)
	{
		// The full name is the package name, then the R.string.period resource, then the simple
		// class name.
		String fullClassName = context.getPackageName() + context.getString(R.string.period) + className;

		Class c = null;
		try {
			// If the class is not found, the stack trace is printed and null is returned; the
			// home-button handler checks for null.
			c = Class.forName(fullClassName);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		return c;
	}
}
