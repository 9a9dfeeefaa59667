/*
 * Shows past schedule searches in a dialog list, read once from HistoryDbAdapter into Sched
 * objects when the dialog is built. Tapping a row's text passes its four values to the listener.
 * The delete icon removes that entry from the database and the list, and the clear button erases
 * all history. The database connection stays open while the dialog exists and is closed in
 * onDestroyView. The listener is static and set by newInstance, so it is shared by every instance.
 */
package com.mivivio.nctd;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivivio.db.HistoryDbAdapter;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryDialogFragment extends DialogFragment
{
	private HistoryDbAdapter db;
	private SearchHistoryAdapter historyAdapter;
	private Dialog dialog;
	/**
	 * Static, so the last newInstance call sets it for all instances; a row tap before any
	 * newInstance call finds it null.
	 */
	private static OnSearchSelectedListener listener;

	private class Sched
	{
		public int id;
		public String departingStation;
		public String arrivingStation;
		public String departingCarrier;
		public String arrivingCarrier;
	}

	public static SearchHistoryDialogFragment newInstance(OnSearchSelectedListener l)
	{
		listener = l;
		return new SearchHistoryDialogFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps the fragment across configuration changes instead of recreating it.
		this.setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.dialog_search_history);
		dialog.setTitle(getResources().getString(R.string.search_history_title));
		dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;

		// Stays open while the dialog is shown because the clear and delete buttons write through
		// it; onDestroyView closes it.
		db = new HistoryDbAdapter(getActivity());
		// Stays open while the dialog is shown; the history list itself is read only once, below.
		db.open();

		List<Sched> schedules = new ArrayList<Sched>();
		Cursor historyCursor = db.getAllHistory();
		if(historyCursor != null)
		{
			try
			{
				// On an empty cursor, isAfterLast is already true after moveToFirst, so the loop
				// does not run and the list stays empty.
				historyCursor.moveToFirst();
				while(!historyCursor.isAfterLast())
				{
					Sched sched = new Sched();
					sched.id = historyCursor.getInt(historyCursor.getColumnIndex("_id"));
					sched.departingStation = historyCursor.getString(historyCursor.getColumnIndex("Depart"));
					sched.arrivingStation = historyCursor.getString(historyCursor.getColumnIndex("Arrive"));
					sched.departingCarrier = historyCursor.getString(historyCursor.getColumnIndex("DepartCarrier"));
					sched.arrivingCarrier = historyCursor.getString(historyCursor.getColumnIndex("ArriveCarrier"));

					schedules.add(sched);
					historyCursor.moveToNext();
				}
			}
			finally
			{
				// The finally block closes the cursor even if a column lookup throws during the
				// loop.
				historyCursor.close();
			}
		}

		historyAdapter = new SearchHistoryAdapter(getActivity(), R.layout.row_search_history, schedules);

		ListView l_searchHistory = (ListView)dialog.findViewById(R.id.search_history);
		l_searchHistory.setAdapter(historyAdapter);
		// Exactly one of the two views is hidden: the "no searches" message when there are
		// entries, and the clear button when there are none.
		if(schedules.size() > 0)
		{
			dialog.findViewById(R.id.no_searches).setVisibility(View.GONE);
		}
		else
		{
			dialog.findViewById(R.id.clear_history).setVisibility(View.GONE);
		}

		Button b_clearHistory = (Button)dialog.findViewById(R.id.clear_history);
		b_clearHistory.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The dialog is dismissed right after the table is emptied, so the list is never
				// redrawn with stale rows.
				db.truncateHistory();
				dialog.dismiss();
			}
		});

		return dialog;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		if(db != null)
		{
			db.close();
		}
	}

	private class SearchHistoryAdapter extends ArrayAdapter<Sched>
	{
		private final List<Sched> schedules;
		private final int resource;

		public SearchHistoryAdapter(Context context, int resource, List<Sched> schedules)
		{
			super(context, resource, schedules);
			this.resource = resource;
			this.schedules = schedules;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			if(convertView == null)
			{
				// Views are inflated only when the list has none to recycle.
				convertView = LayoutInflater.from(getActivity()).inflate(resource, null);
			}

			// Listeners are rebound on every call because each one captures the current position,
			// and a recycled view may show a different row than before.
			ImageView i_delete = (ImageView)convertView.findViewById(R.id.delete);
			i_delete.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Deletes by the row's database id, then drops the same item from the adapter.
					// When the last entry goes, the dialog closes instead of showing an empty
					// list.
					db.selectivelyTruncate(schedules.get(position).id);
					historyAdapter.remove(historyAdapter.getItem(position));
					if(historyAdapter.isEmpty())
					{
						dialog.dismiss();
					}
					else
					{
						historyAdapter.notifyDataSetChanged();
					}
				}
			});

			RelativeLayout rl_text = (RelativeLayout)convertView.findViewById(R.id.text);
			rl_text.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Passes the row's stored values as they are; checking them is left to the
					// listener.
					listener.onSearchSelected(schedules.get(position).departingStation, schedules.get(position).arrivingStation,
						schedules.get(position).departingCarrier, schedules.get(position).arrivingCarrier);
				}
			});

			((TextView)convertView.findViewById(R.id.depart)).setText(schedules.get(position).departingStation);
			((TextView)convertView.findViewById(R.id.arrive)).setText(schedules.get(position).arrivingStation);

			return convertView;
		}
	}

	/**
	 * Callback for a search picked from the history list.
	 */
	public interface OnSearchSelectedListener
	{
		void onSearchSelected(String departingStation, String arrivingStation, String departingCarrier, String arrivingCarrier);
	}
}
