/*
 * Shows the user's stored tickets in a list, active ones first, and leads to ticket details and to
 * purchase. onCreateView loads the tickets from StoredData, moves expired ones to history through
 * checkTickets and binds the rest to TicketsArrayAdapter. onSyncSuccess fetches tickets with
 * GetTicketsService through getTicketsHandler, and GetTicketsListener reloads and sorts the stored
 * list on success or on error; onSyncFailed does the same reload without fetching. The tokensReady
 * and showProgressForTokens flags dismiss the progress dialog only after both the ticket reload
 * and onTokensFinished have run, in either order. The handler and a connectivity receiver are
 * attached in onResume and detached in onPause.
 */
package com.mivivio.android;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.ConnectivityReceiver;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.Ticket;
import com.mivivio.services.GetTicketsService;
import com.mivivio.services.GetTokensService;
import com.mivivio.services.ThreadHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TicketsFragment extends TaggedFragment {
	
	/**
	 * Header labels: "Active" for type "active", and "Ready" for any other type.
	 */
	private static final String TEXT_ACTIVE = "Active";
	private static final String TEXT_READY = "Ready";
	
	private ConnectivityReceiver connectivityReceiver;
	private IntentFilter connectivityFilter;
	
	private List<Ticket> ticketsList;
	private TicketsArrayAdapter adapter;
	/**
	 * Receives the ticket service result. Its listener is set in onCreate, its activity is set in
	 * onResume and cleared in onDestroy, and it is paused in onPause.
	 */
	private ThreadHandler getTicketsHandler;
	/**
	 * Stops a second ticket fetch from starting while one is running. threadSuccess clears it, and
	 * threadError reaches threadSuccess as well.
	 */
	private boolean syncing;
	private boolean tokensReady;
	private boolean showProgressForTokens;
    private String sdCardDirectoryImages;
	
	public TicketsFragment() {
		connectivityFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    	connectivityReceiver = new ConnectivityReceiver();

		ticketsList = new ArrayList<Ticket>();
		getTicketsHandler = new ThreadHandler();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getTicketsHandler.listener = new GetTicketsListener();
		// Ticket images are read from this folder on external storage as files named from the
		// ticket type code plus the png string resource.
		sdCardDirectoryImages = Environment.getExternalStorageDirectory().getPath() + getResources().getString(R.string.slash)
		        + getResources().getString(R.string.app_name) + "/images";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_tickets, container, false);
		((BaseActivity)getActivity()).setFragmentHelpResource(R.layout.help_my_tickets);

		// checkTickets runs before the adapter is built, so expired tickets never reach the list.
		ticketsList = StoredData.getInstance(getActivity()).getTickets();
		checkTickets();
		adapter = new TicketsArrayAdapter(getActivity(), R.layout.row_ticket, ticketsList);
		ListView l_ticketsList = (ListView)root.findViewById(R.id.tickets_list);
		l_ticketsList.setAdapter(adapter);
		l_ticketsList.setEmptyView(root.findViewById(R.id.no_tickets));
		l_ticketsList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked ticket is shared through RuntimeData, and its position is passed
				// along. The reload code refills the adapter in ticketsList order, so the position
				// indexes both.
				RuntimeData.getInstance().setCurrentTicket(ticketsList.get(position));
				Intent intent = new Intent(getActivity(), TicketPagerActivity.class);
				intent.putExtra("ticketPosition", position);
				startActivity(intent);
			}
		});
		
		Button b_purchaseTickets = (Button)root.findViewById(R.id.purchase_tickets);
		b_purchaseTickets.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), TicketPurchaseActivity.class);
				startActivity(intent);
			}
        });
		
		return root;
	}
	
	protected void onPageSelected() {
		((BaseActivity)getActivity()).setFragmentHelpResource(R.layout.help_my_tickets);
	}
	
	public void onSyncSuccess () {
		// When offline, no fetch starts, and the list is reloaded from storage through
		// onSyncFailed. The service is asked for both "active" and "inactive" types.
		if (Utilities.isOnline(getActivity())) {
			if (! syncing) {
				syncing = true;
				
				GetTicketsService ticketsService = new GetTicketsService(getActivity(), getTicketsHandler, "active" + getResources().getString(R.string.comma) + "inactive");
				ticketsService.execute();
				// Remain on progress dialog if shown
			}
		} else {
			onSyncFailed();
		}
	}
	
	public void onSyncFailed () {
		// Refills the adapter from stored tickets after sorting. The dialog is then dismissed only
		// if tokens were already reported; otherwise showProgressForTokens lets onTokensFinished
		// dismiss it.
		adapter.clear();
		ticketsList = StoredData.getInstance(getActivity()).getTickets();
    	sortTickets();
    	int size = ticketsList.size();
    	for (int i = 0; i < size; i++) {
			adapter.add(ticketsList.get(i));
    	}
		
		if (tokensReady) {
			((BaseActivity)getActivity()).dismissProgressDialog();
			tokensReady = false;
		} else {
			showProgressForTokens = true;
		}
	}
	
	public void onTokensFinished() {
		// tokensReady is not cleared here when the dialog is dismissed; the next ticket reload
		// clears it. GetTokensService is then started again with no extras.
		tokensReady = true;
		if (showProgressForTokens) {
			((BaseActivity)getActivity()).dismissProgressDialog();
			showProgressForTokens = false;
		}
		getActivity().startService(new Intent(getActivity(), GetTokensService.class));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		getTicketsHandler.setActivity(getActivity());
		getTicketsHandler.resume();

    	// Registration failures are printed instead of ending onResume.
    	try {
	    	getActivity().registerReceiver(connectivityReceiver, connectivityFilter);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	}
	
	@Override
	public void onPause() {
		super.onPause();

		getTicketsHandler.pause();
    	try {
    		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
    		// registered; the catch lets onPause go on and dismiss the dialog.
    		getActivity().unregisterReceiver(connectivityReceiver);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
		((BaseActivity)getActivity()).dismissProgressDialog();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getTicketsHandler.setActivity(null);
	}

	/**
	 * An active ticket whose activation time plus getActivationLiveTime minutes has passed, and
	 * that is not history, becomes inactive: activated 10:00 with 90 minutes, it turns inactive
	 * after 11:30. A ticket past its expiration becomes inactive, is flagged history, is appended
	 * to the stored history (committed for each such ticket) and is dropped. The remaining tickets
	 * are saved.
	 */
	private void checkTickets() {
		List<Ticket> tempList = new ArrayList<Ticket>();
		for (Ticket ticket : ticketsList) {
			Calendar now = Calendar.getInstance();
			if (ticket.getType().equals("active")) {
				Calendar liveCal = Calendar.getInstance();
				liveCal.setTime(ticket.getActivationDateTime().getTime());
				liveCal.add(Calendar.MINUTE, ticket.getActivationLiveTime());
				// Calendar.compareTo returns 1 only when now is later than the other time.
				if (now.compareTo(liveCal) == 1 && ! ticket.isHistory())
					ticket.setType("inactive");
			}
			Calendar expireCal = ticket.getExpirationDateTime();
			if (expireCal != null && now.compareTo(expireCal) == 1) {
				ticket.setType("inactive");
				ticket.setIsHistory(true);
				List<Ticket> history = StoredData.getInstance(getActivity()).getTicketHistory();
				history.add(ticket);
				StoredData.setTicketHistory(history);
				StoredData.getInstance(getActivity()).commitTicketHistory();
			} else
				tempList.add(ticket);
		}
		ticketsList = tempList;
		StoredData.setTickets(ticketsList);
		StoredData.getInstance(getActivity()).commitTickets();
	}
	
	private void sortTickets() {
    	// Active tickets first, each type newest activation first. A null from getActivatedMillis
    	// would throw when unboxed.
    	Collections.sort(ticketsList, new Comparator<Ticket>() {
			@Override
			public int compare(Ticket lhs, Ticket rhs) {
				// A ticket of type "active" sorts before any other type. Within the same group,
				// the larger activation millis come first.
				if (lhs.getType().equals("active") != rhs.getType().equals("active"))
					return lhs.getType().equals("active") ? -1 : 1;
				Long lMillis = lhs.getActivatedMillis();
				Long rMillis = rhs.getActivatedMillis();
				return rMillis.compareTo(lMillis);
			}
    	});

    	// The sorted order is written back, so it is what the next read of StoredData returns.
    	StoredData.setTickets(ticketsList);
		StoredData.getInstance(getActivity()).commitTickets();
	}
	
	/**
	 * Both outcomes of the ticket fetch reload the list from storage, since threadError delegates
	 * to threadSuccess.
	 */
	private class GetTicketsListener implements ThreadHandler.ThreadListener {
		@Override
		public void threadSuccess() {
			syncing = false;
			
			adapter.clear();
			ticketsList = StoredData.getInstance(getActivity()).getTickets();
	    	sortTickets();
	    	int size = ticketsList.size();
			for (int i = 0; i < size; i++) {
				adapter.add(ticketsList.get(i));
	    	}
			
			if (tokensReady) {
				((BaseActivity)getActivity()).dismissProgressDialog();
				tokensReady = false;
			} else {
				showProgressForTokens = true;
			}
		}

		@Override
		public void threadError(Message msg) {
			threadSuccess();
		}
	}
	
	private class TicketsArrayAdapter extends ArrayAdapter<Ticket> {
		private final List<Ticket> tickets;
		private final int resource;
		
		public TicketsArrayAdapter(Context context, int resource, List<Ticket> tickets) {
			super(context, resource, tickets);
			this.resource = resource;
			this.tickets = tickets;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null)
				row = LayoutInflater.from(getActivity()).inflate(resource, null);

			Ticket ticket = tickets.get(position);

			TextView t_type = (TextView)row.findViewById(R.id.type);
			// The type header shows only on the first row of each run of equal types, which relies
			// on the sorted order. For rows active, active, inactive, headers appear on rows 0 and
			// 2.
			if (position > 0 && ticket.getType().equals(tickets.get(position - 1).getType())) {
				t_type.setVisibility(View.GONE);
			} else {
				t_type.setVisibility(View.VISIBLE);
				t_type.setText(ticket.getType().equals("active") ? TEXT_ACTIVE : TEXT_READY);
			}
			
			TextView t_date = (TextView)row.findViewById(R.id.date);
			t_date.setText(getResources().getString(R.string.purchased_space) + AppConstants.DATE_FORMAT.format(ticket.getPurchaseDateTime().getTime()));
			
			TextView t_label = (TextView)row.findViewById(R.id.ticket_type);
			t_label.setText(ticket.getTicketLabel());
			
			TextView t_ticketNote = (TextView)row.findViewById(R.id.ticket_note);
			t_ticketNote.setText(ticket.getTicketTypeNote());
			
			ImageView i_ticketImage = (ImageView)row.findViewById(R.id.ticket_image);
			String imageFilename = ticket.getTicketTypeCode() + getResources().getString(R.string.png);
			File imageFile = new File(sdCardDirectoryImages, imageFilename);
			// The bitmap is decoded from the file each time the row is bound. A missing file hides
			// the image view.
			if (imageFile.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
				i_ticketImage.setImageBitmap(bitmap);
				i_ticketImage.setVisibility(View.VISIBLE);
			} else
				i_ticketImage.setVisibility(View.GONE);
			
			ImageView i_ticketIcon = (ImageView)row.findViewById(R.id.ticket_icon);
			Calendar now = Calendar.getInstance();
			Calendar expireCal = ticket.getExpirationDateTime();
			
			// An expired ticket gets the inactive icon even when its type is still "active".
			if (expireCal != null && now.compareTo(expireCal) == 1)
				i_ticketIcon.setImageResource(R.drawable.ic_ticket_inactive);
			else if (ticket.getType().equals("active"))
				i_ticketIcon.setImageResource(R.drawable.ic_ticket_active);
			else
				i_ticketIcon.setImageResource(R.drawable.ic_ticket_inactive);
			
			TextView t_activationCount = (TextView)row.findViewById(R.id.activation_count);
			int activationCountMax = ticket.getActivationCountMax(); 
			// With a max of 0, only the count is shown, and the singular word is used when the
			// count is 1. Otherwise the text is count, slash, max, and the singular word is used
			// when the max is 1: a count of 2 with a max of 1 gives "2", slash, "1", "activation".
			if (activationCountMax == 0) {
				String activations = String.valueOf(ticket.getActivationCount()) + (ticket.getActivationCount() == 1 ? getResources().getString(R.string.activation) : getResources().getString(R.string.activations));
				t_activationCount.setText(activations);				
			} else {
				String activations = String.valueOf(ticket.getActivationCount()) + getResources().getString(R.string.slash) + String.valueOf(activationCountMax)
						+ (activationCountMax == 1 ? getResources().getString(R.string.activation) : getResources().getString(R.string.activations));
				t_activationCount.setText(activations);
			}
			
			return row;
		}
	}
}
