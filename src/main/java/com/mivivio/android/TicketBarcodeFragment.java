package com.mivivio.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mivivio.R;
import com.mivivio.helpers.RuntimeData;

/**
 * Pager page 0: the current ticket's barcode, built by the host TicketPagerActivity.
 */
public class TicketBarcodeFragment extends TaggedFragment
{
	private ImageView i_barcode;

	public TicketBarcodeFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_ticket_barcode, container, false);

		i_barcode = (ImageView) root.findViewById(R.id.barcode);
		showBarcode();

		return root;
	}

	/**
	 * The ticket may have been activated on the status page since this page was built, so the
	 * barcode is made again from the current ticket.
	 */
	public void onPageSelected()
	{
		((BaseActivity) getActivity()).setFragmentHelpResource(-1);
		showBarcode();
	}

	private void showBarcode()
	{
		if (i_barcode != null)
			i_barcode.setImageBitmap(((TicketPagerActivity) getActivity()).generateBarcode(RuntimeData.getInstance().getCurrentTicket()));
	}
}
