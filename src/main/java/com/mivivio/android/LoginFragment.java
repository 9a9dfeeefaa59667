/*
 * Switches one form between login and account creation, and the main button starts the matching
 * service. The button reads the fields, shows the shared progress dialog and starts either the
 * login or the register service with the same ThreadHandler. That handler's listener dismisses the
 * dialog and then either tells the host or shows an error alert. The fragment binds the handler to
 * the activity on resume, pauses it on pause and clears it on destroy.
 */
package com.mivivio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.mivivio.R;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.Utilities;
import com.mivivio.services.LoginService;
import com.mivivio.services.RegisterAccountService;
import com.mivivio.services.ThreadHandler;

/**
 * Logs the user in with email and password, or creates an account with a first and last name too.
 * On success the host's onLoggedIn() is called.
 */
public class LoginFragment extends TaggedFragment
{
	/**
	 * LoginActivity adds this pane under this tag.
	 */
	public static final String TAG = LoginFragment.class.getSimpleName();

	public interface OnLoginListener
	{
		public void onLoggedIn();
	}

	/**
	 * The host activity itself, set in onAttach and called once a request succeeds.
	 */
	protected OnLoginListener listener;

	/**
	 * True while the name fields are shown and the main button creates an account.
	 */
	private boolean registering;

	private View ll_register;
	private Button b_login;
	private Button b_switchMode;

	/**
	 * One handler serves both services, so success and error handling is the same for login and
	 * registration.
	 */
	private ThreadHandler loginHandler = new ThreadHandler();

	public LoginFragment()
	{
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			// The cast fails unless the host implements the interface, and the error is rethrown
			// with a message naming the host.
			listener = (OnLoginListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement " + OnLoginListener.class.getSimpleName());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The listener is attached before any view exists, so every request the button starts
		// already has it.
		loginHandler.listener = new LoginListener();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_login, container, false);

		((BaseActivity) getActivity()).setPageTitle(R.string.login);

		final EditText e_email = (EditText) root.findViewById(R.id.email_edit);
		final EditText e_password = (EditText) root.findViewById(R.id.password_edit);
		final EditText e_firstName = (EditText) root.findViewById(R.id.first_name_edit);
		final EditText e_lastName = (EditText) root.findViewById(R.id.last_name_edit);
		ll_register = root.findViewById(R.id.register_layout);

		b_login = (Button) root.findViewById(R.id.login);
		b_login.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Email and names are trimmed, but the password is taken exactly as typed, so its
				// spaces count.
				String email = e_email.getText().toString().trim();
				String password = e_password.getText().toString();
				String firstName = e_firstName.getText().toString().trim();
				String lastName = e_lastName.getText().toString().trim();

				// Empty fields are silently ignored: no request is sent.
				if (Utilities.isNullOrEmpty(email) || Utilities.isNullOrEmpty(password))
					return;

				if (registering)
				{
					// The two name fields are required only in account creation mode.
					if (Utilities.isNullOrEmpty(firstName) || Utilities.isNullOrEmpty(lastName))
						return;

					((BaseActivity) getActivity()).showProgressDialog();
					new RegisterAccountService(getActivity(), loginHandler, email, password, firstName, lastName).execute();
				}
				else
				{
					((BaseActivity) getActivity()).showProgressDialog();
					new LoginService(getActivity(), loginHandler, email, password).execute();
				}
			}
		});

		b_switchMode = (Button) root.findViewById(R.id.switch_mode);
		b_switchMode.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only the mode flips; the fields keep their text.
				registering = !registering;
				updateMode();
			}
		});
		// Applies the starting mode before the view is returned; registering starts false, so the
		// form opens in login mode.
		updateMode();

		return root;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Rebinds the handler to the current activity, which can be a new one after recreation,
		// before resuming it.
		loginHandler.setActivity(getActivity());
		loginHandler.resume();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Paused while the fragment is not in the foreground.
		loginHandler.pause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Drops the activity reference so the handler no longer points at this activity.
		loginHandler.setActivity(null);
	}

	private void updateMode()
	{
		ll_register.setVisibility(registering ? View.VISIBLE : View.GONE);
		b_login.setText(registering ? R.string.create_account : R.string.login);
		b_switchMode.setText(registering ? R.string.have_account : R.string.new_account);
	}

	private class LoginListener implements ThreadHandler.ThreadListener
	{
		@Override
		public void threadSuccess()
		{
			((BaseActivity) getActivity()).dismissProgressDialog();

			// The dialog is dismissed first, because LoginActivity finishes as soon as it is told.
			listener.onLoggedIn();
		}

		@Override
		public void threadError(Message message)
		{
			((BaseActivity) getActivity()).dismissProgressDialog();

			// The handler itself alerts on connection errors.
			if (message.arg1 == AppConstants.THREAD_BASE_ERROR)
				return;

			// The server's message is shown when it sent one.
			String errorMessage = message.getData().getString("errorMessage");
			// The fallback text follows the mode at the time of the reply; for example, with
			// registering true the create account message is used.
			if (Utilities.isNullOrEmpty(errorMessage))
				errorMessage = getResources().getString(registering ? R.string.create_account_error_msg : R.string.login_error_msg);

			// The alert title also follows the current mode.
			new AlertDialog.Builder(getActivity())
			.setTitle(registering ? R.string.create_account_error_title : R.string.login_error_title)
			.setMessage(errorMessage)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			})
			.show();
		}
	}
}
