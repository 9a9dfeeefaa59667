/*
 * Shows a dialog of buttons for choosing a chat. The first pass adds one button per distinct
 * branch name, with a link made from the carrier and that name; the second adds one per branch
 * entry, using the entry's own link and description. Tapping any button closes the dialog and
 * passes the link and title to the listener given to newInstance.
 */
package com.mivivio.nctd;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.mivivio.xml.data.Branch;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChatSelectDialogFragment extends DialogFragment {
	
	private static Map<String, Branch> branches;
	private static String carrier;
	private static OnChatSelectedListener listener;
	
	private Dialog dialog;
	
	public static ChatSelectDialogFragment newInstance(OnChatSelectedListener chatListener,
			Map<String, Branch> branchMap, String carrierName) {
		ChatSelectDialogFragment dialogFragment = new ChatSelectDialogFragment();
		// Inputs are held in statics rather than arguments. Together with the retained instance,
		// they survive rotation only while the process lives; onCreate closes a dialog restored
		// without them.
		listener = chatListener;
		branches = branchMap;
		carrier = carrierName;
		return dialogFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Retained, so the instance and its statics carry over through a configuration change.
		setRetainInstance(true);
		// Null branches means the dialog was restored without newInstance in this process. It is
		// closed instead of built, since onCreateDialog needs the map.
		if (branches == null) {
			setShowsDialog(false);
			dismissAllowingStateLoss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.dialog_select_chat);
		dialog.setTitle(getResources().getString(R.string.select_chat_title));
		dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
		
		LinearLayout l_layout = (LinearLayout) dialog.findViewById(R.id.layout);
		
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		List<String> branchChats = new ArrayList<String>();
		
		Iterator<Map.Entry<String, Branch>> iterator = branches.entrySet().iterator();
		
		Map.Entry<String, Branch> branch;
		while (iterator.hasNext()) {
			branch = iterator.next();
			String branchName = branch.getValue().getBranchName();
			// Several entries may share a branch name, but each name gets one button; the order
			// follows the map's iteration.
			if (!branchChats.contains(branchName)) {
				branchChats.add(branchName);
				// A carrier "Bus" and branch "North" give the link "Bus|North".
				final String conversationLink = carrier + "|" + branchName;
				final String title = branchName + getResources().getString(R.string.single_space) + getResources().getString(R.string.chat);
				Button b_branchButton = new Button(getActivity());
				b_branchButton.setText(title);
				b_branchButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The dialog is closed before the listener runs.
						dialog.dismiss();
						listener.onChatSelected(conversationLink, title);
					}
				});
				l_layout.addView(b_branchButton, lp);
			}
		}
		
		// The second pass adds one button per entry, placed after all the branch-name buttons.
		iterator = branches.entrySet().iterator();
		while (iterator.hasNext()) {
			branch = iterator.next();
			final String conversationLink = branch.getValue().getSocialConversationLink();
			final String title = branch.getValue().getDescription();
			Button b_transitButton = new Button(getActivity());
			b_transitButton.setText(title);
			b_transitButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					listener.onChatSelected(conversationLink, title);
				}
			});
			l_layout.addView(b_transitButton, lp);
		}
		
		return dialog;
	}
	
	public interface OnChatSelectedListener {
		public void onChatSelected(String conversationLink, String title);
	}
}
