/*
 * Shows the details of the ticket that RuntimeData holds as current, and lets the user send a
 * service request about that ticket. onCreateView builds the whole view once from that ticket. The
 * status and valid lines depend on whether the activation time is later than DEFAULT_TIMESTAMP.
 * The request button opens the nested ServiceDialogFragment, which gets the transit and ticket
 * group ids through its arguments and runs a CustomerRequestService; the result comes back through
 * a ThreadHandler to a listener that closes the dialogs or shows a toast.
 */
package com.mivivio.android;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivivio.R;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.models.Ticket;
import com.mivivio.services.CustomerRequestService;
import com.mivivio.services.ThreadHandler;

import java.util.Calendar;
import java.util.Date;

public class TicketInformationFragment extends TaggedFragment {
	private static final String TAG_SERVICE_DIALOG = "serviceDialog";
	/**
	 * Value in seconds since the epoch; an activation time at or below it counts as not activated.
	 */
	private static final long DEFAULT_TIMESTAMP = 946684800;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_ticket_information,
				container, false);
		// The ticket is read once; the click listener captures this final local, so the dialog
		// gets the ids of this ticket even if the current ticket changes later.
		final Ticket ticket = RuntimeData.getInstance().getCurrentTicket();

		TextView t_name = (TextView) root.findViewById(R.id.name);
		t_name.setText(ticket.getFullName());

		TextView t_details = (TextView) root.findViewById(R.id.details);
		t_details.setText(ticket.getTicketLabel());

		TextView t_ticketId = (TextView) root.findViewById(R.id.ticket_id);
		t_ticketId.setText(ticket.getId());

		TextView t_invoice = (TextView) root.findViewById(R.id.invoice);
		t_invoice.setText(ticket.getInvoiceId());

		TextView t_creditCard = (TextView) root.findViewById(R.id.credit_card);
		// The masked prefix from resources is shown first, followed by whatever getCreditCard
		// returns.
		t_creditCard.setText(getResources()
				.getString(R.string.credit_card_mask)
				+ ticket.getCreditCard());

		TextView t_status = (TextView) root.findViewById(R.id.status);
		TextView t_valid = (TextView) root.findViewById(R.id.valid);
		// Dividing getTimeInMillis by 1000 gives whole seconds, the same unit as
		// DEFAULT_TIMESTAMP; a time exactly equal to it takes the else branch.
		if ((ticket.getActivationDateTime().getTimeInMillis() / 1000) > DEFAULT_TIMESTAMP) {
			t_status.setText(getResources().getString(R.string.activated_colon)
					+ AppConstants.FULL_DATE_TIME_FORMAT.format(ticket.getActivationDateTime().getTime()));
			
			Date activationDate = ticket.getActivationDateTime().getTime();
			Calendar activeEndCal = Calendar.getInstance();
			activeEndCal.setTime(activationDate);
			// Adds the live time in minutes to a separate Calendar, so the activation Date stays
			// unchanged; for example, 10:00 with 90 minutes ends at 11:30, and Calendar rolls past
			// midnight if needed.
			activeEndCal.add(Calendar.MINUTE, ticket.getActivationLiveTime());
			
			// Range text is start time, space, dash, space, end time; each separator comes from
			// resources.
			t_valid.setText(AppConstants.TIME_FORMAT.format(activationDate) + getResources().getString(R.string.single_space) +
							getResources().getString(R.string.dash) + getResources().getString(R.string.single_space) +
							AppConstants.TIME_FORMAT.format(activeEndCal.getTime()));
			
		} else {
			// Not activated: shows the plain status, and the valid line shows only the start date;
			// with no start date, t_valid keeps its layout text.
			t_status.setText(ticket.getStatus());

			if (ticket.getValidStartDateTime() != null) {
				t_valid.setText(AppConstants.DATE_FORMAT.format(ticket
						.getValidStartDateTime().getTime()));
			}
		}

		TextView t_soldOn = (TextView) root.findViewById(R.id.sold_on);
		t_soldOn.setText(AppConstants.FULL_DATE_TIME_FORMAT.format(ticket
				.getPurchaseDateTime().getTime()));

		TextView t_expires = (TextView) root.findViewById(R.id.expires);
		// Expiration may be null, and then the layout's text for this field stays in place.
		if (ticket.getExpirationDateTime() != null) {
			t_expires.setText(AppConstants.FULL_DATE_TIME_FORMAT.format(ticket
					.getExpirationDateTime().getTime()));
		}

		Button b_requestService = (Button) root
				.findViewById(R.id.request_service);
		b_requestService.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				ServiceDialogFragment serviceDialog = ServiceDialogFragment
						.newInstance(ticket.getTransitId(),
								ticket.getTicketGroupId());
				if (serviceDialog != null) {
					// Shown through the activity's support fragment manager under
					// TAG_SERVICE_DIALOG.
					serviceDialog.show(getActivity()
							.getSupportFragmentManager(), TAG_SERVICE_DIALOG);
				}
			}

		});

		return root;
	}

	/**
	 * TicketPagerFragment calls this when the information page is selected; it casts the host to
	 * BaseActivity and sets the ticket information help layout.
	 */
	public void onPageSelected() {
		((BaseActivity) getActivity()).setFragmentHelpResource(R.layout.help_ticket_information);
	}

	/**
	 * Dialog that sends a free-text service request about one ticket; the ids travel in the
	 * arguments Bundle, not in fields.
	 */
	public static class ServiceDialogFragment extends DialogFragment {
		private static final String TRANSIT_ID = "transitId";
		private static final String TICKET_GROUP_ID = "ticketGroupId";
		/**
		 * Kept in a field so RequestServiceListener can close it after a successful send.
		 */
		private Dialog dialog;
		/**
		 * Receives the outcome of CustomerRequestService and passes it to RequestServiceListener.
		 */
		private ThreadHandler requestServiceHandler = new ThreadHandler();

		/**
		 * onCreateDialog reads both ids back using the same TRANSIT_ID and TICKET_GROUP_ID keys.
		 */
		public static ServiceDialogFragment newInstance(String transitId,
				String ticketGroupId) {
			final ServiceDialogFragment frag = new ServiceDialogFragment();
			Bundle args = new Bundle();
			args.putString(TRANSIT_ID, transitId);
			args.putString(TICKET_GROUP_ID, ticketGroupId);
			frag.setArguments(args);

			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			dialog = new Dialog(getActivity());
			dialog.setContentView(R.layout.dialog_service_request);
			dialog.setTitle(R.string.service_req_dlg_title);

			// Init thread handlers
			requestServiceHandler.setActivity(getActivity());
			// The listener is set before Send can be pressed, so results of any request from this
			// dialog reach RequestServiceListener.
			requestServiceHandler.listener = new RequestServiceListener();

			Bundle args = getArguments();
			final String transitId = args.getString(TRANSIT_ID);
			final String ticketGroupId = args.getString(TICKET_GROUP_ID);
			final Button b_send = (Button) dialog.findViewById(R.id.send);
			// Send starts disabled; only the text watcher enables it, once the field has at least
			// one character.
			b_send.setEnabled(false);
			final EditText e_comment = (EditText) dialog
					.findViewById(R.id.comment_edit);
			e_comment.addTextChangedListener(new TextWatcher() {

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void afterTextChanged(Editable s) {
					// Length counts spaces, so a comment made only of spaces still enables Send;
					// the click handler trims that to empty and does nothing.
					b_send.setEnabled(s.length() > 0);
				}
			});

			b_send.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Trimming turns "  late train  " into "late train"; blank input starts no
					// request and shows no progress dialog.
					String comment = e_comment.getText().toString().trim();
					if (!TextUtils.isEmpty(comment)) {
						((BaseActivity) getActivity()).showProgressDialog();
						// The progress dialog shown just before is dismissed by whichever listener
						// method the handler calls.
						CustomerRequestService requestService = new CustomerRequestService(
								getActivity(), requestServiceHandler,
								transitId, ticketGroupId, comment);
						requestService.execute();
					}
				}
			});

			return dialog;
		}
		
		@Override
		public void onStop() {
			super.onStop();
			// Detaches the activity from the handler when the fragment stops; onCreateDialog
			// attaches it again when the dialog is built.
			requestServiceHandler.setActivity(null);
		}

		private class RequestServiceListener implements
				ThreadHandler.ThreadListener {

			/**
			 * Closes the request dialog first, then the progress dialog, then shows a short
			 * confirmation toast.
			 */
			public void threadSuccess() {
				dialog.dismiss();
				((BaseActivity) getActivity()).dismissProgressDialog();
				Toast.makeText(getActivity(), R.string.request_sent,
						Toast.LENGTH_SHORT).show();
			}

			/**
			 * On failure the request dialog stays open with the typed comment, so the user can
			 * press Send again.
			 */
			public void threadError(Message message) {
				((BaseActivity) getActivity()).dismissProgressDialog();
				Toast.makeText(getActivity(), R.string.request_failed,
						Toast.LENGTH_SHORT).show();
			}

		}
	}
}
