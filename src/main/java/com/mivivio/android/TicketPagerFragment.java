/*
 * Hosts a three-page ViewPager for one ticket: barcode at index 0, ticket status at 1 and
 * information at 2, and it opens on page 1. The ticket position comes from this fragment's
 * arguments and is copied into each child's arguments when the adapter is built, so onCreateView
 * reads it before creating the adapter. When a page is selected, the listener gets that page's
 * fragment through the adapter and calls its onPageSelected.
 */
package com.mivivio.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivivio.R;

public class TicketPagerFragment extends TaggedFragment {
	/**
	 * These tags are also the page indexes; the SparseArray keys in the adapter, the casts in the
	 * listener and getPageTitle all rely on this order.
	 */
	private static final int TAG_TICKET = 1;
	private static final int TAG_BARCODE = 0;
	private static final int TAG_INFORMATION = 2;
	private int ticketPosition;
	private ViewPager vp_pager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_ticket_pager, container,
				false);

		Bundle args = getArguments();
		if (args != null) {
			// If there are no arguments or no key, ticketPosition stays 0.
			ticketPosition = args.getInt("ticketPosition", 0);
		}

		TicketFragmentPagerAdapter pagerAdapter = new TicketFragmentPagerAdapter(
				getChildFragmentManager());
		vp_pager = (ViewPager) root.findViewById(R.id.pager);
		vp_pager.setAdapter(pagerAdapter);
		// Opens on the ticket page, with the barcode page on the left and the information page on
		// the right.
		vp_pager.setCurrentItem(TAG_TICKET);

		vp_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int position) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				Fragment currentFragment;
				switch (position) {
				// Each case casts to the fragment type stored at that index, so reordering the
				// adapter means changing these casts too.
				case TAG_BARCODE:
					currentFragment = getFragment(position);

					if (currentFragment != null)
						((TicketBarcodeFragment) currentFragment)
								.onPageSelected();

					break;
				case TAG_TICKET:
					currentFragment = getFragment(position);

					if (currentFragment != null)
						((TicketSecurityFragment) currentFragment)
								.onPageSelected();

					break;
				case TAG_INFORMATION:
					currentFragment = getFragment(position);
					
					if (currentFragment != null)
						((TicketInformationFragment) currentFragment)
						        .onPageSelected();

					break;
				default:
					currentFragment = getFragment(position);

					if (currentFragment != null)
						((TicketSecurityFragment) currentFragment)
								.onPageSelected();

					break;
				}
			}
		});

		return root;
	}

	/**
	 * A non-static inner class, so the constructor can read the outer ticketPosition; all three
	 * children share one args Bundle object.
	 */
	public class TicketFragmentPagerAdapter extends FragmentStatePagerAdapter {
		private SparseArray<Fragment> fragments = new SparseArray<Fragment>();

		public TicketFragmentPagerAdapter(FragmentManager fm) {
			super(fm);

			Bundle args = new Bundle();
			args.putInt("ticketPosition", ticketPosition);
			
			TicketBarcodeFragment barcodeFragment = new TicketBarcodeFragment();
			barcodeFragment.setArguments(args);
			
			TicketSecurityFragment ticketFragment = new TicketSecurityFragment();
			ticketFragment.setArguments(args);
			
			TicketInformationFragment infoFragment = new TicketInformationFragment();
			infoFragment.setArguments(args);
			
			fragments.append(TAG_BARCODE, barcodeFragment);
			fragments.append(TAG_TICKET, ticketFragment);
			fragments.append(TAG_INFORMATION, infoFragment);
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the fragment built in the constructor for that index; SparseArray.get
			// returns null for a key that was never added.
			return (fragments != null && fragments.size() >= position) ? fragments
					.get(position) : null;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case TAG_BARCODE:
				return getResources().getString(R.string.barcode);
			case TAG_TICKET:
				return getResources().getString(R.string.status);
			case TAG_INFORMATION:
			    return getResources().getString(R.string.information);
			default:
				return getResources().getString(R.string.status);
			}
		}

		@Override
		public int getCount() {
			// Three, one for each fragment added in the constructor.
			return fragments.size();
		}
	}

	/**
	 * FragmentStatePagerAdapter.instantiateItem returns the fragment it already holds for that
	 * position, or calls getItem to get one.
	 */
	public Fragment getFragment(int position) {
		return (Fragment) vp_pager.getAdapter().instantiateItem(vp_pager,
				position);
	}

}
