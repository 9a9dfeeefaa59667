/*
 * Binds one checkbox to the "enableSplitFlap" flag in the app's private "MiviVio" preferences. The
 * box starts from the stored value, true when nothing is stored, and each click writes its new
 * checked state back at once.
 */
package com.mivivio.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.services.CheckDeviceUserService;
import com.mivivio.services.RegisterDeviceUsernameService;
import com.mivivio.services.ThreadHandler;

/**
 * SettingsFragment shows settings of the application and
 * provides click listeners that allow actions to be performed based
 * on the setting selected.
 */
public class SettingsFragment extends TaggedFragment 
{
	public static final String TAG = SettingsFragment.class.getSimpleName();


	private SharedPreferences sp;
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View root = inflater.inflate(R.layout.fragment_settings, container, false);
		
		((BaseActivity) getActivity()).setPageTitle(R.string.settings);
		((BaseActivity) getActivity()).setFragmentHelpResource(R.layout.help_settings);

		sp = getActivity().getSharedPreferences("MiviVio", Context.MODE_PRIVATE);

		final CheckBox c_enableFlipBoard = (CheckBox) root.findViewById(R.id.enable_split_flap);
		c_enableFlipBoard.setChecked(sp.getBoolean("enableSplitFlap", true));
		c_enableFlipBoard.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// commit writes the change synchronously before returning; the stored value
				// matches the checkbox state right after the click.
				sp.edit().putBoolean("enableSplitFlap", c_enableFlipBoard.isChecked()).commit();
			}
		});

		// The nickname the chat posts under. Opening Settings brings the stored one in step with the
		// server; a new one is stored once the server has registered it for this device.
		final TextView t_nickname = (TextView) root.findViewById(R.id.nickname);
		t_nickname.setText(sp.getString("username", ""));
		ThreadHandler checkHandler = new ThreadHandler();
		checkHandler.listener = new ThreadHandler.ThreadListener() {
			@Override public void threadSuccess() {
				t_nickname.setText(sp.getString("username", ""));
			}
			@Override public void threadError(Message message) {}
		};
		new CheckDeviceUserService(getActivity(), checkHandler, sp.getString("username", "")).execute();
		t_nickname.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				TextEditDialogFragment.newInstance(new TextEditDialogFragment.OnTextEditListener() {
					@Override public void onTextEdit(final String text) {
						ThreadHandler registerHandler = new ThreadHandler();
						registerHandler.listener = new ThreadHandler.ThreadListener() {
							@Override public void threadSuccess() {
								sp.edit().putString("username", text).commit();
								t_nickname.setText(text);
							}
							@Override public void threadError(Message message) {}
						};
						new RegisterDeviceUsernameService(getActivity(), registerHandler, text).execute();
					}
				}, getString(R.string.nickname)).show(getActivity().getSupportFragmentManager(), "nickname");
			}
		});

		return root;
	}
}
