/*
 * Shows one ticket as a security screen. It builds a stack of views: a tiled background, a rounded
 * border, a white content box and an optional expired stamp, and what it adds depends on whether
 * the ticket is active, inactive or expired. For an inactive ticket that can still be used, the
 * activate button checks the activation limit, the validity window and the reset wait, then asks
 * for confirmation. On confirmation it marks the ticket active, stores and queues it, and reopens
 * the pager. For an active ticket, TicketSetup loads today's token bitmap off the UI thread and
 * also flags a clock that has moved backwards. After that, updateTimer ticks once a second to
 * update the timer and to end the ticket when its live time passes. The ticket from RuntimeData
 * and the position index must match the same entry in the stored ticket list, because both paths
 * write the ticket back at that index.
 */
package com.mivivio.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.db.StationsDbAdapter;
import com.mivivio.db.TokensDbAdapter;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.AppException;
import com.mivivio.models.Ticket;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Registers itself as the location listener so that an activation or a flag event can carry the
 * latest fix. Of the listener callbacks, only onLocationChanged does any work.
 */
public class TicketSecurityFragment extends TaggedFragment implements LocationListener {

	/**
	 * position is the index of this ticket in the stored ticket list and is used to replace that
	 * entry. bgTransitionSeconds sets the timer color thresholds. It is only assigned for active
	 * tickets, so it stays 0 otherwise.
	 */
	private int position, bgTransitionSeconds;
	private Ticket ticket;
	private TicketSetup ticketSetup;
	/**
	 * Two tiled backgrounds that updateTimer swaps between. The second one is shown when the timer
	 * value falls to the lowest threshold.
	 */
	private BitmapDrawable background, backgroundOneMinute;
	private ImageView i_securityToken;
	private RelativeLayout rl_ticketLayout, rl_contentBox;
	private TextView t_elapsedTime;
	/**
	 * Made in onResume and cancelled in onPause, so the timer only runs while the fragment is
	 * resumed.
	 */
	private ScheduledFuture<?> timerSchedule;
	private ScheduledExecutorService scheduleTaskExecutor;
	private static final int PERIOD_TIMER = 1; //Seconds
	/**
	 * Formats only the minutes and seconds of a duration. updateTimer puts any whole hours in
	 * front, and it is the only caller, always on the UI thread.
	 */
	private static final SimpleDateFormat TIME = new SimpleDateFormat("mm:ss", AppConstants.getLocale());
	static {
		// The timer formats a duration, not a time of day, so no zone offset may enter it.
		TIME.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	/**
	 * Activation time plus the live minutes. It is only set when the ticket is active while the
	 * view is built, and updateTimer's expiry check depends on it.
	 */
	private Calendar liveCal;
	/**
	 * flagEvent is set by getToken on the background thread and read in onPostExecute to show the
	 * clock-change alert.
	 */
	private boolean isActive, flagEvent;
	/**
	 * The bitmap shown as the security token. It is recycled in onDestroy.
	 */
	private Bitmap token;
	private LocationManager locationManager;
	private String provider, sdCardDirectoryImages;
	/**
	 * The most recent location fix. It stays null until one arrives, and then no coordinates are
	 * added.
	 */
	private Location activationLocation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		// With enabledOnly true, only an enabled provider can be returned. The empty Criteria sets
		// no accuracy or power requirement. The result may be null, which is checked before
		// updates are requested.
		provider = locationManager.getBestProvider(criteria, true);
		// The folder where ticket images are looked up by type code. It is built from the external
		// storage root, a slash resource, the app name and "/images".
		sdCardDirectoryImages = Environment.getExternalStorageDirectory().getPath() + getResources().getString(R.string.slash) + getResources().getString(R.string.app_name) + "/images";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_ticket_security, container, false);

		((BaseActivity) getActivity()).setFragmentHelpResource(R.layout.help_ticket_security);

		Bundle args = getArguments();
		// Without arguments, position stays 0 and the first stored ticket is the one overwritten
		// on write-back.
		if (args != null) {
			position = args.getInt("ticketPosition");
		}

		ticket = RuntimeData.getInstance().getCurrentTicket();

		// Only the exact type string "active" counts as active. Any other value takes the inactive
		// or expired path.
		isActive = ticket.getType().equals("active");

		//Check for boarding prohibited (expired)
		boolean isExpired = false;
		Calendar now = Calendar.getInstance();
		Calendar expireCal = ticket.getExpirationDateTime();
		// An inactive ticket is expired if any of these holds: the current time is after its
		// expiration time (compareTo returns 1), it is history, or its activation count has
		// reached the maximum. A maximum of 0 means there is no limit. Active tickets are never
		// marked expired here.
		if (!isActive && ((expireCal != null && now.compareTo(expireCal) == 1) || ticket.isHistory() || (ticket.getActivationCountMax() != 0 && ticket.getActivationCount() == ticket.getActivationCountMax()))) {
			isExpired = true;
		}

		if (isActive) {
			//Check that time is not expired, if so, correct
			liveCal = Calendar.getInstance();
			// Example: activated at 10:00 with a live time of 90 minutes gives a liveCal of 11:30.
			liveCal.setTime(ticket.getActivationDateTime().getTime());
			liveCal.add(Calendar.MINUTE, ticket.getActivationLiveTime());
			// The live window has passed while the view was closed. The ticket is turned back to
			// inactive before the view is built, so it shows the activate button instead of a
			// token.
			if (now.compareTo(liveCal) == 1 && !ticket.isHistory()) {
				//Expired, reset type to inactive
				ticket.setType("inactive");
				//Store (replace) ticket with updated type
				RuntimeData.getInstance().setCurrentTicket(ticket);
				List<Ticket> tempTickets = StoredData.getInstance(getActivity()).getTickets();
				// Replaces the entry at position, so position must be a valid index into the
				// stored list. The updated list is then committed so the stored copy matches the
				// runtime ticket.
				tempTickets.set(position, ticket);
				StoredData.setTickets(tempTickets);
				StoredData.getInstance(getActivity()).commitTickets();

				isActive = false;
			}
		}

		//Outer layout
		rl_ticketLayout = (RelativeLayout) root.findViewById(R.id.ticket_layout);
		// Both backgrounds are decoded and set to tile once, here. The normal one is shown first,
		// and updateTimer switches later.
		background = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.bg_check_blue));
		background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		backgroundOneMinute = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.bg_check_yellow));
		backgroundOneMinute.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		rl_ticketLayout.setBackgroundDrawable(background);

		//border layout
		ImageView i_border = new ImageView(getActivity());
		PaintDrawable border = new PaintDrawable();
		// Expired and inactive tickets both get a gray border. Only active ones use the themed
		// border color.
		if (isExpired) {
			border.getPaint().setColor(Color.GRAY);
		} else if (isActive) {
			border.getPaint().setColor(getResources().getColor(R.color.ticket_border));
			//Transition seconds will only matter if active
			bgTransitionSeconds = ticket.getActivationTransitionTime();
		} else {
			border.getPaint().setColor(Color.GRAY);
			
			//If the ticket is not yet activated (or don't have expired), let's listen the location
			if (!TextUtils.isEmpty(provider)) {
				// Location is only requested for inactive tickets that are not expired, because
				// those are the only ones that can be activated here. The updates are removed in
				// onPause.
				locationManager.requestLocationUpdates(provider, AppConstants.LOC_MIN_TIME, AppConstants.LOC_MIN_DISTANCE, this);
			}
		}
		float radius = getResources().getDimensionPixelSize(R.dimen.ticket_border_radius);
		border.setCornerRadius(radius);
		i_border.setBackgroundDrawable(border);

		RelativeLayout.LayoutParams lpBorder = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The border fills the outer layout, inset by the same padding on all four sides.
		lpBorder.setMargins(getResources().getDimensionPixelSize(R.dimen.ticket_border_padding), getResources().getDimensionPixelSize(R.dimen.ticket_border_padding), getResources().getDimensionPixelSize(R.dimen.ticket_border_padding), getResources().getDimensionPixelSize(R.dimen.ticket_border_padding));
		lpBorder.addRule(RelativeLayout.CENTER_IN_PARENT);
		rl_ticketLayout.addView(i_border, lpBorder);

		//Inner content box
		rl_contentBox = new RelativeLayout(getActivity());
		rl_contentBox.setId(R.id.ticket_box);
		PaintDrawable box = new PaintDrawable();
		box.getPaint().setColor(getResources().getColor(R.color.white));
		rl_contentBox.setBackgroundDrawable(box);

		RelativeLayout.LayoutParams lpContentBox = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The side margins add the corner radius so the white box stays clear of the rounded
		// corners. Example: a padding of 8px and a radius of 12px give 20px left and right, and
		// 8px top and bottom.
		lpContentBox.setMargins((int) (getResources().getDimensionPixelSize(R.dimen.ticket_border_padding) + radius), getResources().getDimensionPixelSize(R.dimen.ticket_border_padding), (int) (getResources().getDimensionPixelSize(R.dimen.ticket_border_padding) + radius), getResources().getDimensionPixelSize(R.dimen.ticket_border_padding));
		lpContentBox.addRule(RelativeLayout.CENTER_IN_PARENT);
		rl_ticketLayout.addView(rl_contentBox, lpContentBox);

		if (isActive) {
			//Activate security token
			ticketSetup = new TicketSetup();
			// The token is loaded in the background. The token and timer views are only added in
			// onPostExecute.
			ticketSetup.execute();
		} else {
			//allow for activating the inactive ticket
			ImageView i_activateButton = new ImageView(getActivity());
			// Uses the same id as the token view. Only one of the two is ever added, depending on
			// whether the ticket is active.
			i_activateButton.setId(R.id.ticket_content);
			i_activateButton.setImageResource(R.drawable.button_activate);
			// Expired tickets still show the button, but without a listener, so tapping it does
			// nothing.
			if (!isExpired) {
				i_activateButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Calendar now = Calendar.getInstance();
						// This check runs before the time-window and reset checks, so a ticket
						// with no activations left always gets this alert. A max of 0 has no limit.
						if (ticket.getActivationCountMax() != 0 && ticket.getActivationCount() >= ticket.getActivationCountMax()) {
							AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.activate_max_title)).setMessage(getResources().getString(R.string.activate_max_msg)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									return;
								}
							});

							alertBuilder.show();
						} else if (now.compareTo(ticket.getValidStartDateTime()) == -1 || (ticket.getExpirationDateTime() != null && now.compareTo(ticket.getExpirationDateTime()) == 1)) {
							AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.activate_time_title)).setMessage(getResources().getString(R.string.activate_time_msg)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									return;
								}
							});

							alertBuilder.show();
						} else {
							//Check if reset time limit has passed
							Calendar resetCal = Calendar.getInstance();
							// The earliest time a new activation is allowed is the last activation
							// time plus the reset minutes.
							resetCal.setTime(ticket.getActivationDateTime().getTime());
							resetCal.add(Calendar.MINUTE, ticket.getActivationResetTime());
							if (now.compareTo(resetCal) == -1) {
								//The reset time has not yet lapsed, alert user that they must wait
								String resetMsg = getResources().getString(R.string.activate_reset_msg_one);
								double diffDouble = ((resetCal.getTimeInMillis() - now.getTimeInMillis()) / 1000.0) / 60.0;
								// The wait is rounded up to whole minutes. With 90 seconds left,
								// 1.5 becomes 2 and uses the plural wording. With 30 seconds left,
								// 0.5 becomes 1 and uses the singular wording.
								int diffInt =  (int) Math.ceil(diffDouble);
								resetMsg += String.valueOf(diffInt) + (diffInt == 1 ? getResources().getString(R.string.spaced_minute) : getResources().getString(R.string.spaced_minutes));
								resetMsg += getResources().getString(R.string.activate_reset_msg_two);
								AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.activate_reset_title)).setMessage(resetMsg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										return;
									}
								});

								alertBuilder.show();
							} else {
								//Allow for activation
								AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.activate_ticket_title)).setMessage(getResources().getString(R.string.activate_ticket_msg)).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
										// Takes a fresh time at confirmation, so the stored
										// activation time is when the user pressed yes, not when
										// they tapped the button.
										Calendar now = Calendar.getInstance();
										
										//Activate ticket and store
										ticket.setType("active");
										ticket.setStatus("Activated");
										ticket.setActivationType("App");
										ticket.setActivationDateTime(now);
										ticket.setActivatedMillis(now.getTimeInMillis());
										ticket.setLastUpdated(now);
										ticket.setEventType("activate");
										int activationCount = ticket.getActivationCount();
										// This incremented count is what the check on the next tap
										// compares with the maximum.
										ticket.setActivationCount(activationCount + 1);
										//Add location, if available
										if (activationLocation != null) {
											ticket.setEventLat(activationLocation.getLatitude());
											ticket.setEventLng(activationLocation.getLongitude());
										}
										//Store updated ticket in RuntimeData
										RuntimeData.getInstance().setCurrentTicket(ticket);
										//Store updated ticket in StoredData
										List<Ticket> tempTickets = StoredData.getInstance(getActivity()).getTickets();
										// Writes the activated ticket back at the same index and
										// commits, so the reopened pager reads it as active.
										tempTickets.set(position, ticket);
										StoredData.setTickets(tempTickets);
										StoredData.getInstance(getActivity()).commitTickets();
										//Queue ticket activation and commit the queue
										List<Ticket> ticketsQueue = StoredData.getInstance(getActivity()).getTicketsQueue();
										// Appends the activation to the stored queue and commits
										// it right away, so the event is kept even though the
										// activity finishes below.
										ticketsQueue.add(ticket);
										StoredData.setTicketsQueue(ticketsQueue);
										StoredData.getInstance(getActivity()).commitTicketsQueue();
										
										//Add exceptions. 1. Check to see if there  are any tokens available for the date
										TokensDbAdapter db = new TokensDbAdapter(getActivity());
										db.open();
										// If the token store has no entry for today, an exception
										// of type 7 is recorded in RuntimeData. Activation still
										// goes ahead, and getToken will show the default token.
										if (!db.hasDate(Utilities.getTokenDate(now))) {
											List<AppException> exceptions = RuntimeData.getInstance().getAppExceptions();
											AppException ae = new AppException();
											ae.setErrorType(7);
											ae.setErrorDetail(getResources().getString(R.string.exception_no_tokens));
											ae.setErrorDateTime(now);
											exceptions.add(ae);
											RuntimeData.getInstance().setAppExceptions(exceptions);
										} 
										db.close();
										
										//Loads the currently updated fragment
										Intent tktIntent = new Intent(getActivity(), TicketPagerActivity.class);
										tktIntent.putExtra("ticketPosition", position);
										startActivity(tktIntent);
										getActivity().finish();
									}
								}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										return;
									}
								});

								alertBuilder.show();
							}
						}
					}
				});
			}

			RelativeLayout.LayoutParams lpActivate = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lpActivate.addRule(RelativeLayout.CENTER_IN_PARENT);
			// The button is centered in the content box, where the token sits for active tickets.
			rl_contentBox.addView(i_activateButton, lpActivate);
		}

		//Logo
		ImageView i_logo = new ImageView(getActivity());
		i_logo.setId(R.id.ticket_logo);
		i_logo.setImageResource(R.drawable.ticket_logo);
		i_logo.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_small), getResources().getDimensionPixelSize(R.dimen.padding_small), getResources().getDimensionPixelSize(R.dimen.padding_small), getResources().getDimensionPixelSize(R.dimen.padding_small));
		i_logo.setAdjustViewBounds(true);

		// The logo width is capped by a dimension, and its height follows from
		// setAdjustViewBounds.
		RelativeLayout.LayoutParams lpLogo = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.logo_max_width), RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpLogo.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lpLogo.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rl_contentBox.addView(i_logo, lpLogo);

		//Message
		TextView t_message = new TextView(getActivity());
		t_message.setId(R.id.ticket_message);
		t_message.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_small), getResources().getDimensionPixelSize(R.dimen.padding_small), getResources().getDimensionPixelSize(R.dimen.padding_small), getResources().getDimensionPixelSize(R.dimen.padding_small));
		t_message.setGravity(Gravity.CENTER);
		// Converts a pixel dimension back to a density-independent size for setTextSize. Example:
		// 24px at a density of 1.5 gives 16.
		t_message.setTextSize(getResources().getDimension(R.dimen.text_body) / getResources().getDisplayMetrics().density);
		t_message.setTextColor(getResources().getColor(R.color.ticket_message));
		// The message matches the three states: active, inactive and usable, or expired.
		if (isActive) {
			t_message.setText(getResources().getString(R.string.ticket_msg_active));
		} else if (!isExpired) {
			t_message.setText(getResources().getString(R.string.ticket_msg_inactive));
		} else {
			t_message.setText(getResources().getString(R.string.ticket_msg_cannot_activate));
		}

		RelativeLayout.LayoutParams lpMessage = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpMessage.addRule(RelativeLayout.BELOW, i_logo.getId());
		lpMessage.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rl_contentBox.addView(t_message, lpMessage);

		

		//Get Station data
		TextView t_ticketStations = new TextView(getActivity());
		StationsDbAdapter db = new StationsDbAdapter(getActivity());
		db.open();
		// Both station names are read before the database is closed. They are placed further down,
		// and their layout depends on whether an image exists.
		String departStation = db.getStationNameById(ticket.getDepartStationId());
		String arriveStation = db.getStationNameById(ticket.getArriveStationId());
		db.close();
		t_ticketStations.setTextSize(getResources().getDimension(R.dimen.text_caption) / getResources().getDisplayMetrics().density);
		t_ticketStations.setTextColor(getResources().getColor(R.color.ticket_message));

		//Details
		TextView t_ticketDetails = new TextView(getActivity());
		t_ticketDetails.setId(R.id.ticket_details);
		if (isActive) {
			// Active tickets show their active details, and all others show the ticket label.
			t_ticketDetails.setText(ticket.getActiveTicketDetails());
		} else {
			t_ticketDetails.setText(ticket.getTicketLabel());
		}
		
		if (getResources().getBoolean(R.bool.large_ticket_details_font)) {
			// Sizes the text from the display height. Example: 1280 / 70 gives 18 by integer
			// division, which is then used as the text size.
			t_ticketDetails.setTextSize(getActivity().getWindowManager().getDefaultDisplay().getHeight() / 70);
		} else {
			t_ticketDetails.setTextSize(getResources().getDimension(R.dimen.text_caption) / getResources().getDisplayMetrics().density);
		}
		
		
		t_ticketDetails.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_small), 0, getResources().getDimensionPixelSize(R.dimen.padding_small), getResources().getDimensionPixelSize(R.dimen.padding_small));

		//If image file, show it, otherwise display as text
		String filename = ticket.getTicketTypeCode() + getResources().getString(R.string.png);
		File imgFile = new File(sdCardDirectoryImages, filename);

		// With an image, it sits at the bottom left with the details and stations to its right.
		// Without one, the text is centered at the bottom.
		if (imgFile.exists()) {
			ImageView i_ticketImage = new ImageView(getActivity());
			i_ticketImage.setId(R.id.ticket_image);
			i_ticketImage.setImageBitmap(BitmapFactory.decodeFile(imgFile.getAbsolutePath()));
			i_ticketImage.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_medium), getResources().getDimensionPixelSize(R.dimen.padding_medium), getResources().getDimensionPixelSize(R.dimen.padding_medium), getResources().getDimensionPixelSize(R.dimen.padding_medium));
			i_ticketImage.setMaxHeight(getResources().getDimensionPixelSize(R.dimen.ticket_image_max_width));
			i_ticketImage.setAdjustViewBounds(true);

			RelativeLayout.LayoutParams lpTicketImage = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lpTicketImage.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lpTicketImage.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rl_contentBox.addView(i_ticketImage, lpTicketImage);

			
			t_ticketDetails.setGravity(Gravity.LEFT);
			RelativeLayout.LayoutParams lpTicketDetails = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lpTicketDetails.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lpTicketDetails.addRule(RelativeLayout.RIGHT_OF, i_ticketImage.getId());
			rl_contentBox.addView(t_ticketDetails, lpTicketDetails);
			
			// Beside an image the stations go on one line with a separator. In the centered layout
			// they go on two lines.
			t_ticketStations.setText(departStation + getResources().getString(R.string.space_to_space) + arriveStation);
			t_ticketStations.setGravity(Gravity.LEFT);
			t_ticketStations.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_small), 0, getResources().getDimensionPixelSize(R.dimen.padding_small), 0);
			
			RelativeLayout.LayoutParams lpTicketStations = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The stations sit directly above the details, which are anchored to the bottom of the
			// box.
			lpTicketStations.addRule(RelativeLayout.ABOVE, t_ticketDetails.getId());
			lpTicketStations.addRule(RelativeLayout.RIGHT_OF, i_ticketImage.getId());
			rl_contentBox.addView(t_ticketStations, lpTicketStations);
		} else {
			t_ticketDetails.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams lpTicketDetails = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lpTicketDetails.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lpTicketDetails.addRule(RelativeLayout.CENTER_HORIZONTAL);
			rl_contentBox.addView(t_ticketDetails, lpTicketDetails);
			
			t_ticketStations.setText(departStation + getResources().getString(R.string.newline) + arriveStation);
			t_ticketStations.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams lpTicketStations = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lpTicketStations.addRule(RelativeLayout.ABOVE, t_ticketDetails.getId());
			lpTicketStations.addRule(RelativeLayout.CENTER_HORIZONTAL);
			rl_contentBox.addView(t_ticketStations, lpTicketStations);
		}
		
		//If expired show stamp
		if (isExpired) {
			ImageView i_expired = new ImageView(getActivity());
			i_expired.setImageResource(R.drawable.expired);
			i_expired.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_small), getResources().getDimensionPixelSize(R.dimen.padding_small), getResources().getDimensionPixelSize(R.dimen.padding_small), getResources().getDimensionPixelSize(R.dimen.padding_small));
			i_expired.setAdjustViewBounds(true);

			RelativeLayout.LayoutParams lpExpired = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lpExpired.addRule(RelativeLayout.CENTER_IN_PARENT);
			// Added to the outer layout last, so the stamp is drawn above the border and the
			// content box.
			rl_ticketLayout.addView(i_expired, lpExpired);
		}

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isActive) {
			// A new executor is made on each resume. It is shut down in onPause, so ticks and its
			// threads only run while the fragment is resumed.
			scheduleTaskExecutor = Executors.newScheduledThreadPool(5);
			// The first tick runs with no delay and then repeats every PERIOD_TIMER seconds, so
			// the timer is filled in as soon as the screen resumes.
			timerSchedule = scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
				public void run() {
					// call your UI thread
				    getActivity().runOnUiThread(updateTimer);
				}
			}, 0, PERIOD_TIMER, TimeUnit.SECONDS);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (timerSchedule != null) {
			// cancel(true) interrupts a running tick, and shutdownNow stops the executor's
			// threads. timerSchedule keeps its old reference, and onResume replaces both.
			timerSchedule.cancel(true);
			scheduleTaskExecutor.shutdownNow();
		}
		// Called whether or not updates were requested, which covers active and expired tickets
		// too.
		locationManager.removeUpdates(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Frees the token bitmap's memory and cancels the token task if it is still running when
		// the fragment is destroyed.
		if (token != null) {
			token.recycle();
		}
		if (ticketSetup != null) {
			ticketSetup.cancel(true);
		}
	}

	/**
	 * Resets the help layout when the pager selects this page. onCreateView only sets it once,
	 * when the view is built.
	 */
	public void onPageSelected() {
		((BaseActivity) getActivity()).setFragmentHelpResource(R.layout.help_ticket_security);
	}

	/**
	 * Runs on the UI thread for every tick. It refreshes the timer and its colors, then ends the
	 * activity once the live window has passed.
	 */
	final Runnable updateTimer = new Runnable() {
		public void run() {
			Calendar now = Calendar.getInstance();

			//Update Timer. If false, it was just for the checking of activation
			if (t_elapsedTime != null) {
				long diffLong;
				
				if (getResources().getBoolean(R.bool.count_down)) {
					//Count Down
					diffLong = (ticket.getActivationLiveTime() * 1000 * 60) + (ticket.getActivatedMillis() - now.getTimeInMillis());
				} else {
					//Count Up
					diffLong = now.getTimeInMillis() - (ticket.getActivatedMillis());
				}

				// Example with 60 transition seconds: above 120,000 ms uses timer color 3, from
				// 60,001 to 120,000 ms uses color 2, and 60,000 ms or less uses color 1 with the
				// yellow background.
				if (diffLong > (bgTransitionSeconds * 2 * 1000)) {
					rl_ticketLayout.setBackgroundDrawable(background);
					t_elapsedTime.setTextColor(getResources().getColor(R.color.ticket_timer_3));
				} else if (diffLong > (bgTransitionSeconds * 1000)) {
					rl_ticketLayout.setBackgroundDrawable(background);
					t_elapsedTime.setTextColor(getResources().getColor(R.color.ticket_timer_2));
				} else {
					rl_ticketLayout.setBackgroundDrawable(backgroundOneMinute);
					t_elapsedTime.setTextColor(getResources().getColor(R.color.ticket_timer_1));
				}
				Date diffDate = new Date();
				// The duration is formatted as a UTC instant, so mm:ss are the minutes and seconds
				// within the hour, and whole hours are put in front. Example: 3,723,000 ms shows
				// as "1:02:03".
				diffDate.setTime(diffLong);
				t_elapsedTime.setText((diffLong >= DateUtils.HOUR_IN_MILLIS ? diffLong / DateUtils.HOUR_IN_MILLIS + ":" : "") + TIME.format(diffDate));
			}

			//Check for ticket time expired
			if (liveCal != null && now.compareTo(liveCal) == 1 && !ticket.isHistory()) {
				//Expired, reset to inactive and close the activity
				ticket.setType("inactive");
				//Store (replace) updated ticket with new type
				RuntimeData.getInstance().setCurrentTicket(ticket);
				List<Ticket> tempTickets = StoredData.getInstance(getActivity()).getTickets();
				tempTickets.set(position, ticket);
				StoredData.setTickets(tempTickets);
				StoredData.getInstance(getActivity()).commitTickets();

				getActivity().finish();
			}
		}
	};

	/**
	 * Shows a progress dialog, loads the token in the background, and then adds the token and
	 * timer views or an outdated alert before dismissing the dialog.
	 */
	public class TicketSetup extends AsyncTask<Void, Void, Void> {
		@Override
        protected void onPreExecute() {
           ((BaseActivity) getActivity()).showProgressDialog();
        }
		
		@Override
		protected Void doInBackground(Void... args) {
			// Runs off the UI thread. Besides loading the bitmap, getToken also writes preferences
			// and may queue a flag event.
			token = getToken();
			return null;
		}

		@Override
		protected void onPostExecute(Void args) {
			// getToken falls back to a bundled default, so token is only null here if that decode
			// also fails. In that case the views are not created.
			if (token != null) {
				i_securityToken = new ImageView(getActivity());
				i_securityToken.setId(R.id.ticket_content);
				i_securityToken.setImageBitmap(token);
				i_securityToken.setAdjustViewBounds(true);

				t_elapsedTime = new TextView(getActivity());
				t_elapsedTime.setTextSize(getResources().getDimension(R.dimen.text_ticket) / getResources().getDisplayMetrics().density);
				t_elapsedTime.setTextColor(getResources().getColor(R.color.ticket_timer_1));
				t_elapsedTime.setGravity(Gravity.CENTER);
			}

			if (i_securityToken != null) {
				//Set animation
				final Animation alphaIn = AnimationUtils.loadAnimation(getActivity(), R.anim.ticket);
				i_securityToken.startAnimation(alphaIn);

				RelativeLayout.LayoutParams lpTicketToken = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.token_max_width), RelativeLayout.LayoutParams.WRAP_CONTENT);
				lpTicketToken.addRule(RelativeLayout.CENTER_IN_PARENT);
				rl_contentBox.addView(i_securityToken, lpTicketToken);

				//Set animation
				t_elapsedTime.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.ticket));

				RelativeLayout.LayoutParams lpTicketMessage = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lpTicketMessage.addRule(RelativeLayout.CENTER_IN_PARENT);
				rl_contentBox.addView(t_elapsedTime, lpTicketMessage);

				//Check for flagging of date/time change
				if (flagEvent) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.date_changed_title)).setMessage(getResources().getString(R.string.date_changed_msg)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							return;
						}
					});

					alertBuilder.show();
				}
			} else {
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.ticket_outdated_title)).setMessage(getResources().getString(R.string.ticket_outdated_msg_two)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling runs the cancel listener below, which dismisses the alert and
						// closes the activity. The back key and outside taps take the same path
						// because the alert is cancelable.
						dialog.cancel();
						return;
					}
				});

				AlertDialog alert = alertBuilder.create();
				alert.setCancelable(true);
				alert.setCanceledOnTouchOutside(true);
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						getActivity().finish();
						return;
					}
				});

				alert.show();
			}
			((BaseActivity) getActivity()).dismissProgressDialog();
		}
	}

	/**
	 * Returns today's token from the token store, or the bundled default. On the way it compares
	 * the clock with the last stored access time to spot a clock that has moved backwards.
	 */
	private Bitmap getToken() {
		//Find the token
		TokensDbAdapter db = new TokensDbAdapter(getActivity());
		db.open();
		Calendar now = Calendar.getInstance();
		// Tokens are keyed by the date string that Utilities.getTokenDate produces for the current
		// time.
		Bitmap token = db.getTokenByDate(Utilities.getTokenDate(now));
		db.close();

		//Check for flag events (date or time changed) and log
		//DATE/TIME
		SharedPreferences sp = getActivity().getSharedPreferences("MiviVio", Context.MODE_PRIVATE);
		// Defaults to the current time, so the very first access can never be flagged.
		long lastTokenAccessMillis = sp.getLong("lastTokenAccessMillis", now.getTimeInMillis());
		Calendar lastTokenAccessCal = Calendar.getInstance();
		lastTokenAccessCal.setTimeInMillis(lastTokenAccessMillis);
		// A stored access time later than now means the device clock was set back since the last
		// token load. The ticket is queued as a flag_time event and flagEvent is set for
		// onPostExecute.
		if (lastTokenAccessCal.compareTo(now) > 0) {
			//Last token access is later than the current time, flag ticket
			ticket.setEventType("flag_time");
			//Add location, if available
			if (activationLocation != null) {
				ticket.setEventLat(activationLocation.getLatitude());
				ticket.setEventLng(activationLocation.getLongitude());
			}
			//Queue the flagged ticket and commit the queue
			List<Ticket> ticketsQueue = StoredData.getInstance(getActivity()).getTicketsQueue();
			ticketsQueue.add(ticket);
			StoredData.setTicketsQueue(ticketsQueue);
			StoredData.getInstance(getActivity()).commitTicketsQueue();
			
			flagEvent = true;
		}

		// Stores this access time on every call so the next load compares against it. commit
		// writes synchronously, which is acceptable on this background thread.
		sp.edit().putLong("lastTokenAccessMillis", now.getTimeInMillis()).commit();

		if (token == null) {
			// If there is no token for today, the bundled default image is shown instead.
			token = BitmapFactory.decodeResource(getResources(), R.drawable.token_default);
		}
		return token;
	}

	@Override
	public void onLocationChanged(Location location) {
		//Add to class variable
		activationLocation = location;
	}

	/**
	 * Left empty. Loss or return of the provider does not change anything, and the last stored fix
	 * stays in use.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
}
