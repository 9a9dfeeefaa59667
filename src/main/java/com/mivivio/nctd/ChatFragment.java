/*
 * Shows a conversation's comments as a list, with replies indented under top-level comments, and
 * lets a user with a saved nickname post new comments or replies. onCreateView reads the link and
 * title from the arguments and starts a GetConversationService when nothing is shown and no load
 * is running. The static ThreadHandler reports the outcome to GetConversationListener, which
 * refills the adapter from NctdRuntimeData. The refresh menu item re-runs the same service while a
 * spinning icon is shown. CommentDialogFragment posts through PostCommentService and, on success,
 * starts a reload on the chat's handler, whose listener then closes the dialog. The link,
 * timestamp, handler, running flag and open dialog are static, so the fragment, its adapter and
 * the dialog share them, and they outlast any one instance.
 */
package com.mivivio.nctd;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivio.android.BaseActivity;
import com.mivivio.android.SettingsFragment;
import com.mivivio.android.TaggedFragment;
import com.mivivio.helpers.NctdRuntimeData;
import com.mivivio.helpers.Utilities;
import com.mivivio.services.GetConversationService;
import com.mivivio.services.PostCommentService;
import com.mivivio.services.ThreadHandler;
import com.mivivio.xml.data.Conversation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ChatFragment extends TaggedFragment {
	
	public static final String TAG = ChatFragment.class.getSimpleName();
	
	protected static final String CONVERSATION_LINK = "conversationLink";
	protected static final String TITLE = "title";
	
	/**
	 * Reply indent in dp; getView converts it to pixels for the screen density.
	 */
	private static final int INDENT_FACTOR = 30;
	/**
	 * Parent id of top-level comments: only rows with this id get the reply button and no indent.
	 */
	private static final int PARENT_COMMENT = -1;
	
	private static final String TAG_COMMENT_DIALOG = "commentDialog";
	
	/**
	 * True from the start of an initial load or a post until a listener reports success or error.
	 * While it is set, onCreateView starts no second load.
	 */
	private static boolean bgServiceRunning;
	private static String conversationLink;
	/**
	 * Passed to every conversation load and to every comment dialog; onCreate resets it to the
	 * start of 2000 each time a fragment is created.
	 */
	private static Calendar lastUpdated = Calendar.getInstance();
	/**
	 * One handler is shared by all instances and by CommentDialogFragment. onCreate points its
	 * listener at the newest fragment, and onResume and onDestroy attach and detach the activity.
	 */
	private static ThreadHandler getConversationHandler = new ThreadHandler();
	/**
	 * Kept so the conversation listener can close the dialog once the comments reloaded after a
	 * post arrive.
	 */
	private static CommentDialogFragment commentDialog;
	
	private CommentArrayAdapter commentAdapter;
	private MenuItem refreshItem;
	private List<Conversation.Comment> commentList = new ArrayList<Conversation.Comment>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		lastUpdated.set(2000, 0, 1, 0, 0, 0);
		getConversationHandler.listener = new GetConversationListener();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.chat, menu);
	    super.onCreateOptionsMenu(menu, inflater);
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc;
		// Remembered so refreshChat can put the spinner on this item and the listeners can remove
		// it later.
		if (item.getItemId() == R.id.menu_refresh) {
			refreshItem = item;
			refreshChat();
			rc = true;
		} else {
			rc = super.onOptionsItemSelected(item);
		}
		return rc;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_chat, container, false);
		
		String header = "";
		Bundle args = getArguments();
		if (args != null) {
			conversationLink = args.getString(ChatFragment.CONVERSATION_LINK);
			header = args.getString(ChatFragment.TITLE);
		}
		
		TextView t_header = (TextView) root.findViewById(R.id.chat_header);
		// Cuts at the first "(" and trims, so "Route 5 (Downtown)" shows as "Route 5".
		if (header.contains("(")) {
			t_header.setText(header.substring(0, header.indexOf("(")).trim());
		} else {
			t_header.setText(header);
		}
		
		commentAdapter = new CommentArrayAdapter(getActivity(), R.layout.row_chat, commentList);
		ListView l_conversation = (ListView) root.findViewById(R.id.conversation);
		l_conversation.setAdapter(commentAdapter);
		
		Button b_postComment = (Button) root.findViewById(R.id.post_comment);
		b_postComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a saved nickname no comment dialog opens; the alert offers a way to
				// settings instead.
				SharedPreferences sharedPref = getActivity().getSharedPreferences("MiviVio", Context.MODE_PRIVATE);
				String username = sharedPref.getString("username", "");
				
				if (!Utilities.isNullOrEmpty(username)) {
					// Parent id 0 marks a new top-level comment; the reply button in the adapter
					// passes the parent comment's id instead.
					commentDialog = CommentDialogFragment.newInstance(getResources().getString(R.string.post_new_comment), conversationLink, 0, lastUpdated, getConversationHandler);
					if (commentDialog != null) {
						commentDialog.show(getActivity().getSupportFragmentManager(), TAG_COMMENT_DIALOG);
					}
				} else {
					new AlertDialog.Builder(getActivity())
						.setTitle(getResources().getString(R.string.nickname_dlg_title))
						.setMessage(getResources().getString(R.string.nickname_dlg_msg))
						.setNegativeButton(R.string.nickname_dlg_button, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
				            	// Settings replaces this screen and the change goes on the back
				            	// stack, so Back returns to the chat.
				            	FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				            	ft.replace(R.id.fragment_content, new SettingsFragment(), SettingsFragment.TAG);
				            	ft.addToBackStack(null);
				            	ft.commit();
				            	dialog.dismiss();
				            }
				        })
				        .show();
				}
			}
		});
		
		// Begin data retrieval here
		if (!bgServiceRunning && commentAdapter.getCount() <= 0) {
			// Set before the service starts, so a view recreated mid-load, or one whose adapter
			// already has comments, starts no second load.
			bgServiceRunning = true;
			((BaseActivity) getActivity()).showProgressDialog();
			// Differs from the loads in refreshChat and after a post only in its last argument,
			// which is false here.
			GetConversationService conversationService = new GetConversationService(getActivity(), getConversationHandler, conversationLink, lastUpdated, false);
			conversationService.execute();
		}
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Gives the shared handler the current activity on each resume; pause in onPause is the
		// matching call.
		getConversationHandler.setActivity(getActivity());
		getConversationHandler.resume();
		
		// The screens' own toolbar is no action bar, so the options menu goes straight onto it,
		// as the other screens put theirs.
		Toolbar toolbar = ((BaseActivity) getActivity()).getToolbar();
		// Cleared first so that repeated resumes do not stack duplicate items.
		toolbar.getMenu().clear();
		onCreateOptionsMenu(toolbar.getMenu(), getActivity().getMenuInflater());
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return onOptionsItemSelected(item);
			}
		});
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getConversationHandler.pause();
		((BaseActivity) getActivity()).getToolbar().getMenu().clear();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the activity that onResume gave the static handler.
		getConversationHandler.setActivity(null);
	}
	
	private class GetConversationListener implements ThreadHandler.ThreadListener {
		
		@Override
		public void threadSuccess() {
			// Replaces the list rather than merging: the adapter is emptied and then refilled from
			// the runtime data.
			commentAdapter.clear();
			// Reassigning this field does not change the list the adapter already holds, so each
			// comment is added through the adapter.
			commentList = NctdRuntimeData.getInstance().getComments();
			int size = commentList.size();
			for (int i = 0; i < size; i++) {
				commentAdapter.add(commentList.get(i));
			}
			commentAdapter.notifyDataSetChanged();

			// A dialog that posted a comment is closed only once the reload after that post
			// succeeds.
			if (commentDialog != null) {
				commentDialog.dismiss();
				commentDialog = null;
			}

			((BaseActivity) getActivity()).dismissProgressDialog();
			// Cleared on success and on error alike, so a later onCreateView or post can start a
			// load.
			bgServiceRunning = false;

			// Stops and removes the spinner set by refreshChat; it is skipped when no refresh put
			// one there.
			if (refreshItem != null && refreshItem.getActionView() != null) {
				refreshItem.getActionView().clearAnimation();
				refreshItem.setActionView(null);
			}
		}
		
		@Override
		public void threadError(Message message) {
			((BaseActivity) getActivity()).dismissProgressDialog();
			bgServiceRunning = false;
			
			if (refreshItem != null && refreshItem.getActionView() != null) {
				refreshItem.getActionView().clearAnimation();
				refreshItem.setActionView(null);
			}
		}
		
	}
	
	/**
	 * Needs refreshItem to be set, as onOptionsItemSelected does before calling this. Unlike the
	 * first load, it shows no progress dialog and leaves bgServiceRunning unchanged.
	 */
	public void refreshChat() {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ImageView iv = (ImageView) inflater.inflate(R.layout.action_refresh, null);
		Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
		// Spins until a listener clears the animation.
		rotation.setRepeatCount(Animation.INFINITE);
		iv.startAnimation(rotation);
		refreshItem.setActionView(iv);
		
		GetConversationService conversationService = new GetConversationService(getActivity(), getConversationHandler, conversationLink, lastUpdated, true);
		conversationService.execute();
	}
	
	private static class CommentArrayAdapter extends ArrayAdapter<Conversation.Comment> {
		
		private final Context context;
		private final int resource;
		private final List<Conversation.Comment> comments;
		
		public CommentArrayAdapter(Context context, int resource, List<Conversation.Comment> comments) {
			super(context, resource, comments);
			this.context = context;
			this.resource = resource;
			this.comments = comments;
		}
				
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reads the list given to the constructor, which the adapter's add and clear keep in
			// step.
			final Conversation.Comment comment = comments.get(position);
			CommentHolder holder = null;
			
			// Views are inflated and looked up only for new rows; recycled rows reuse the holder
			// stored in their tag.
			if (convertView == null) {
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				convertView = inflater.inflate(resource, parent, false);
				
				holder = new CommentHolder();
				holder.username = (TextView) convertView.findViewById(R.id.username);
				holder.elapsedTime  = (TextView) convertView.findViewById(R.id.elapsed_time);
				holder.comment = (TextView) convertView.findViewById(R.id.comment);
				holder.addComment = (ImageView) convertView.findViewById(R.id.add_comment);
	            convertView.setTag(holder);
			} else {
				holder = (CommentHolder) convertView.getTag();
			}
			
			holder.username.setText(comment.getCommentTitle());
			holder.elapsedTime.setText(calculateTime(context, comment.getCommentDateTime()));
			holder.comment.setText(comment.getCommentContent());
			
			// Rows are recycled, so both branches set the padding, background and button
			// visibility; otherwise a reused row would keep the indent of the comment it showed
			// before.
			if (comment.getParentId() == PARENT_COMMENT) {
				convertView.setPadding(context.getResources().getDimensionPixelSize(R.dimen.padding_medium),
						convertView.getPaddingTop(), convertView.getPaddingRight(), convertView.getPaddingBottom());
				// Resource 0 removes the background that a recycled reply row may still have.
				convertView.setBackgroundResource(0);
				holder.addComment.setVisibility(View.VISIBLE);
				holder.addComment.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferences sharedPref = context.getSharedPreferences("MiviVio", Context.MODE_PRIVATE);
						String username = sharedPref.getString("username", "");
						
						if (!Utilities.isNullOrEmpty(username)) {
							// The reply dialog carries this comment's id as its parent id.
							commentDialog = CommentDialogFragment.newInstance(context.getResources().getString(R.string.post_reply), conversationLink, comment.getCommentId(), lastUpdated, getConversationHandler);
							if (commentDialog != null) {
								commentDialog.show(((BaseActivity) context).getSupportFragmentManager(), TAG_COMMENT_DIALOG);
							}
						} else {
							new AlertDialog.Builder(context)
								.setTitle(context.getResources().getString(R.string.nickname_dlg_title))
								.setMessage(context.getResources().getString(R.string.nickname_dlg_msg))
								.setNegativeButton(R.string.nickname_dlg_button, new DialogInterface.OnClickListener() {
						            public void onClick(DialogInterface dialog, int whichButton) {
						            	FragmentTransaction ft =((BaseActivity) context).getSupportFragmentManager().beginTransaction();
						            	ft.replace(R.id.fragment_content, new SettingsFragment(), SettingsFragment.TAG);
						            	ft.addToBackStack(null);
						            	ft.commit();
						            	dialog.dismiss();
						            }
						        })
						        .show();
						}
					}
				});
			} else {
				float density = context.getResources().getDisplayMetrics().density;
				// Rounds dp to px: at density 2.0 this is 30 * 2.0 + 0.5 = 60.5, cast to 60 px; at
				// density 1.5 it is 45.5, so 45 px.
				int indentHeight = (int) (INDENT_FACTOR * density + 0.5f);
				convertView.setPadding(indentHeight,
						convertView.getPaddingTop(), convertView.getPaddingRight(), convertView.getPaddingBottom());
				convertView.setBackgroundResource(R.color.background_secondary);
				// Replies get no reply button, and GONE also frees its space.
				holder.addComment.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
		private static class CommentHolder {
			public TextView username;
			public TextView elapsedTime;
			public TextView comment;
			public ImageView addComment;
		}
	}
	
	/**
	 * Reports only the largest unit whose whole count is non-zero, checked from years down to
	 * minutes.
	 */
	private static String calculateTime(Context context, Calendar commentDatetime){
		Calendar nowCalendar = Calendar.getInstance();
		long now = nowCalendar.getTimeInMillis(); 
		long commentTimeStampMillis = commentDatetime.getTimeInMillis(); 
		long elapsedTimeMillis = now - commentTimeStampMillis;
		
		// average year and month lengths in milliseconds
		int years = (int) (elapsedTimeMillis / 31556952000L);
		int months = (int) (elapsedTimeMillis / 2629743830L);
		int weeks = (int) (elapsedTimeMillis / (1000*60*60*24*7));
		int days = (int) (elapsedTimeMillis / (1000*60*60*24));
		int hours = (int) (elapsedTimeMillis / (1000*60*60));
		int minutes = (int) elapsedTimeMillis/(1000*60);
		
		String elapsedTimeString;
		// Example: after 90 minutes (5,400,000 ms) the years through days counts are 0 and hours
		// is 1, so the result is "1" plus calc_hour, with no "s", plus ago.
		if (years > 0) {
			elapsedTimeString = "" + years + context.getResources().getString(R.string.calc_year) + (years > 1 ? "s" : "");
		} else if (months > 0) {
			elapsedTimeString = "" + months + context.getResources().getString(R.string.calc_month) + (months > 1 ? "s" : "");
		} else if (weeks > 0) {
			elapsedTimeString = "" + weeks + context.getResources().getString(R.string.calc_week) + (weeks > 1 ? "s" : "");
		} else if (days > 0) {
			elapsedTimeString = "" + days + context.getResources().getString(R.string.calc_day) + (days > 1 ? "s" : "");
		} else if (hours > 0) {
			elapsedTimeString = "" + hours + context.getResources().getString(R.string.calc_hour) + (hours > 1 ? "s" : "");    	
		} else if (minutes > 0) {
			elapsedTimeString = "" + minutes + context.getResources().getString(R.string.calc_minute) + (minutes > 1 ? "s" : "");   	
		} else {
			// Under one minute it returns early, so ago is not appended.
			return context.getResources().getString(R.string.just_now);
		}
		return (elapsedTimeString + context.getResources().getString(R.string.ago));
	}
	
	public static class CommentDialogFragment extends DialogFragment {

		private static final String TITLE = "title";
		private static final String PARENT_ID = "parentId";
		
		/**
		 * Set by newInstance, so the link, timestamp and handler from the most recent call apply
		 * to every dialog instance.
		 */
		private static String conversationLink;
		private static Calendar lastUpdated;
		private static ThreadHandler getConversationHandler;
		
		private Dialog dialog;
		/**
		 * Each dialog has its own handler for the post; onCreateDialog attaches the activity and
		 * listener, and onStop detaches the activity.
		 */
		private ThreadHandler postCommentHandler = new ThreadHandler();
		
		public static CommentDialogFragment newInstance(String title, String convLink, int parentId,
				Calendar lastUp, ThreadHandler handler) {
			CommentDialogFragment dialogFragment = new CommentDialogFragment();
			
			conversationLink = convLink;
			lastUpdated = lastUp;
			getConversationHandler = handler;
			
			Bundle args = new Bundle();
			args.putString(TITLE, title);
			args.putInt(PARENT_ID, parentId);
			
			dialogFragment.setArguments(args);
			
			return dialogFragment;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle args = getArguments();
			String title = args.getString(TITLE);
			final int parentId = args.getInt(PARENT_ID);
			
			postCommentHandler.setActivity(getActivity());
			postCommentHandler.listener = new PostCommentListener();
			
			dialog = new Dialog(getActivity());
			dialog.setContentView(R.layout.dialog_post_comment);
			dialog.setTitle(title);
			dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
			dialog.show();
	
			final Button b_post = (Button) dialog.findViewById(R.id.post_comment);
			// Stays disabled until the field has text; afterTextChanged re-checks this on every
			// edit.
			b_post.setEnabled(false);
			
			final EditText e_comment = (EditText) dialog.findViewById(R.id.comment_edit);
			e_comment.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}				
				@Override
				public void afterTextChanged(Editable s) {
					b_post.setEnabled(s.length() > 0);
				}
			});
			
			b_post.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The text is trimmed, so whitespace-only input enables the button yet sends
					// nothing.
					String comment = e_comment.getText().toString().trim();
					
					if (!TextUtils.isEmpty(comment)) {
						((BaseActivity) getActivity()).showProgressDialog();
						PostCommentService postService = new PostCommentService(getActivity(), postCommentHandler, conversationLink, parentId, comment);
						postService.execute();
						// Marks work as running until the reload after the post, or a post error,
						// clears it.
						bgServiceRunning = true;
					}
				}
			});
			return dialog;
		}
		
		@Override
		public void onStop() {
			super.onStop();
			postCommentHandler.setActivity(null);
		}
		
		private class PostCommentListener implements ThreadHandler.ThreadListener {
			
			@Override
			public void threadSuccess() {
				// Uses the chat's handler, so GetConversationListener refills the list, dismisses
				// this dialog and the progress dialog, and clears the running flag.
				GetConversationService conversationService = new GetConversationService(getActivity(), getConversationHandler, conversationLink, lastUpdated, true);
				conversationService.execute();
			}
			
			@Override
			public void threadError(Message message) {
				((BaseActivity) getActivity()).dismissProgressDialog();
				// On error only the progress dialog goes away; the comment dialog stays open with
				// the typed text.
				bgServiceRunning = false;
			}
			
		}
		
	}
}
