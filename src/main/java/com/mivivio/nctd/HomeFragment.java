package com.mivivio.nctd;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivivio.android.AccountSettingsActivity;
import com.mivivio.android.BaseActivity;
import com.mivivio.android.LoginActivity;
import com.mivivio.android.SettingsActivity;
import com.mivivio.android.TaggedFragment;
import com.mivivio.android.TicketPurchaseActivity;
import com.mivivio.android.TicketsActivity;
import com.mivivio.android.WebviewActivity;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.StoredData;
import com.mivivio.models.UserData;
import com.mivivio.services.GetMessagesService;
import com.mivivio.services.ThreadHandler;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.nineoldandroids.view.ViewHelper;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fragment containing the main Home page.
*/
public class HomeFragment extends TaggedFragment implements ObservableScrollViewCallbacks {
    private ObservableScrollView scrollView;
    private View header;
    private Toolbar toolbar;

    private int parallaxImageHeight; // the height of the header image

    private LinearLayout ll_cards; // the layout containing the dynamic message cards

    private ThreadHandler appMessagesHandler = new ThreadHandler(); // handler for communicating with the GetMessagesService

    private boolean isServiceRunning;

    /**
     * Creates and populates the Fragment data.
     * @return HomeFragment    New HomeFragment instance.
     */
    public static HomeFragment newInstance() {
        // No arguments are put in a Bundle here. The getLayoutInflater(getArguments()) calls
        // further down therefore pass null.
        return new HomeFragment();
    }

    /**
     * Called after the Fragment has been populated. Sets the state for the Fragment's views.
     * @param savedInstanceState    Container for the Fragment's previous state.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Applies the toolbar alpha and header offset for the current scroll position right away,
        // so a restored scroll state is drawn correctly before the user scrolls. scrollView must
        // already be set by onCreateView.
        onScrollChanged(scrollView.getCurrentScrollY(), false, false);
    }

    /**
     * Called when the Fragment is created. This is where class variables are initialized.
     * @param savedInstanceState    Container giving the Fragment access to the previous instance's saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        parallaxImageHeight = getResources().getDimensionPixelSize(R.dimen.parallax_image_height);
        // The listener is attached once per fragment instance, and the handler is kept across view
        // recreation.
        appMessagesHandler.listener = new AppMessagesListener();
    }

    /**
     * Called when the Fragment is created. This is where the Fragment is generated from an XML layout fragment and where class variables are initialized.
     * @param inflater          LayoutInflater used to generate fragment from xml structure.
     * @param container         ViewGroup in which to generate the Fragment.
     * @param savedInstanceState    Container giving the Fragment access to the previous instance's saved state.
     * @return  View of the Fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);

        toolbar = ((HomeActivity) getActivity()).getToolbar();
        if (toolbar!= null)
        {
            toolbar.setNavigationIcon(R.drawable.ic_home);
            toolbar.setTitle(R.string.app_name);
            // The toolbar starts fully transparent. onScrollChanged then fades in the primary
            // color as the content scrolls.
            toolbar.setBackgroundColor(ScrollUtils.getColorWithAlpha(
                    0, getResources().getColor(R.color.primary)));
            // The toolbar belongs to the activity and outlives this view. The menu is inflated and
            // the listener set only when the menu is empty, so recreating the view does not add
            // duplicate items.
            if(toolbar.getMenu().size() == 0)
            {
                toolbar.inflateMenu(R.menu.menu_home);
                toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_account_settings:
                                UserData userData = StoredData.getInstance(getActivity()).getUserData();
                                if (userData.isLoggedIn()) {
                                    startActivity(new Intent(getActivity(), AccountSettingsActivity.class));
                                } else {
                                    startActivity(new Intent(getActivity(), LoginActivity.class));
                                }
                                break;
                            case R.id.menu_settings:
                                startActivity(new Intent(getActivity(), SettingsActivity.class));
                                break;
                            default:
                                return false;
                        }

                        return true;
                    }
                });
            }
        }
        ((BaseActivity) getActivity()).setFragmentHelpResource(R.layout.help_home);
        scrollView = (ObservableScrollView) root.findViewById(R.id.scrollview);
        scrollView.setScrollViewCallbacks(this);
        header   = root.findViewById(R.id.header);

        // the "My Tickets" icon takes the user to the Tickets screen
        LinearLayout ll_myTickets = (LinearLayout) root.findViewById(R.id.my_tickets_layout);
        ll_myTickets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), TicketsActivity.class));
            }
        });

        // the "My Schedules" icon takes the user to the screen listing the favorite schedules
        LinearLayout ll_mySchedules = (LinearLayout) root.findViewById(R.id.my_schedules_layout);
        ll_mySchedules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MySchedulesActivity.class));
            }
        });

        // the search schedules button takes the user to the Schedules screen
        LinearLayout ll_searchSchedules = (LinearLayout) root.findViewById(R.id.search_schedules_layout);
        ll_searchSchedules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SchedulesActivity.class));
            }
        });

        // the locations button takes the user to the Bus Locations screen
        LinearLayout ll_locations = (LinearLayout) root.findViewById(R.id.locations_layout);
        ll_locations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), BusActivity.class));
            }
        });

        // the alerts button takes the user to the Alerts web page
        LinearLayout ll_alerts = (LinearLayout) root.findViewById(R.id.alerts_layout);
        ll_alerts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebviewActivity.class);
                intent.putExtra("mapTitle", getResources().getString(R.string.alerts));
                intent.putExtra("webviewUrl", getResources().getString(R.string.url_alerts));
                startActivity(intent);
            }
        });

        // LinearLayout to contain the dynamic information populated based on messages retrieved from the server and the user's login state.
        ll_cards = (LinearLayout) root.findViewById(R.id.home_cards);

        // Floating Action Button used for purchasing tickets
        FloatingActionButton ab_purchaseButton = (FloatingActionButton) root.findViewById(R.id.purchase_button);
        ab_purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), TicketPurchaseActivity.class));
            }
        });

        return root;
    }

    /**
     * Called when the fragment is visible to the user. This is generally tied to Activity.onResume() of the containing Activity's lifecycle.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Cards are cleared on every resume, and threadSuccess rebuilds them afterwards, so the
        // message and login cards are never stacked twice.
        ll_cards.removeAllViews();

        // The handler is given the current activity and resumed before any fetch starts. If it is
        // paused, it cannot deliver results while the fragment is not resumed.
        appMessagesHandler.setActivity(getActivity());
        appMessagesHandler.resume();

        // This flag stops a second fetch from starting while one is still running. It is cleared
        // only at the end of threadSuccess, which threadError also calls.
        if (!isServiceRunning) {
            isServiceRunning = true;
            GetMessagesService appMessagesService = new GetMessagesService(getActivity(), appMessagesHandler);
            // Fetch errors are hidden from the user. A failure still goes to threadError, so the
            // login card is built regardless.
            appMessagesService.hideErrors(true);
            appMessagesService.execute();
        }
    }

    /**
     * Called when the Fragment is no longer resumed. This is generally tied to Activity.onPause() of the containing Activity's lifecycle.
     */
    @Override
    public void onPause() {
        super.onPause();

        appMessagesHandler.pause();
    }

    /**
     * Called when the Fragment is no longer in use. This is called after onStop() and before onDetach().
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The activity reference is dropped so the handler no longer holds the destroyed activity.
        appMessagesHandler.setActivity(null);
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        int baseColor = getResources().getColor(R.color.primary);
        // The alpha grows linearly with scroll and is capped at 1. For example, with a 300 px
        // image, scrolling 150 px gives alpha 0.5, and scrolling 300 px or more gives a fully
        // opaque toolbar.
        float alpha = Math.min(1, (float) scrollY / parallaxImageHeight);
        if (toolbar != null) {
            toolbar.setBackgroundColor(ScrollUtils.getColorWithAlpha(alpha, baseColor));
        }
        // The header moves at half the scroll speed, which gives the parallax effect. Integer
        // division drops odd pixels; for example, scrolling 101 px moves the header 50 px.
        ViewHelper.setTranslationY(header, scrollY / 2);
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

    }

    /**
     * ThreadListener for receiving the app messages retrieved by the GetMessagesService.
     */
    private class AppMessagesListener implements ThreadHandler.ThreadListener {
        @Override
        public void threadSuccess() {
            // One card is added per server message, each followed by a blank separator view. An
            // empty list adds only the login card.
            List<String> messages = RuntimeData.getInstance().getAppMessages();

            for (String message : messages) {
                CardView cv_message = (CardView) getLayoutInflater(getArguments()).inflate(R.layout.home_card_view, null);
                ImageView iv_cardImage = (ImageView) cv_message.findViewById(R.id.card_image);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    iv_cardImage.setBackground(getResources().getDrawable(R.drawable.home_info));
                } else {
                    iv_cardImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.home_info));
                }
                TextView tv_cardMessage = (TextView) cv_message.findViewById(R.id.card_message);

                SpannableString ss = new SpannableString(message.trim());

                // Only the first URL in a message is colored and made clickable. The click
                // listener covers the whole message text, not just the link span.
                Pattern patternUrl = Pattern.compile(Patterns.WEB_URL.pattern());
                Matcher matcherUrl = patternUrl.matcher(ss);
                if (matcherUrl.find()) {
                    int start = matcherUrl.start();
                    int end = matcherUrl.end();
                    ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.help)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    String link = ss.subSequence(start, end).toString();
                    String lowerLink = link.toLowerCase();
                    // only add a scheme when the matched link has none
                    final String url = (lowerLink.startsWith("http://") || lowerLink.startsWith("https://"))
                            ? link : "http://" + link;
                    tv_cardMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            getActivity().startActivity(i);
                        }
                    });
                }
                tv_cardMessage.setText(ss, TextView.BufferType.SPANNABLE);
                RelativeLayout.LayoutParams cardParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.home_card_view_height));
                ll_cards.addView(cv_message, cardParams);
                View v_blank = new View(getActivity());
                RelativeLayout.LayoutParams blankViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.horizontal_separator_small));
                ll_cards.addView(v_blank, blankViewParams);
            }


            UserData userData = StoredData.getInstance(getActivity()).getUserData();

            CardView cv_login = (CardView) getLayoutInflater(getArguments()).inflate(R.layout.home_card_view, null);
            ImageView iv_cardImage = (ImageView) cv_login.findViewById(R.id.card_image);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                iv_cardImage.setBackground(getResources().getDrawable(R.drawable.ic_action_account_settings));
            } else {
                iv_cardImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_action_account_settings));
            }
            TextView tv_cardMessage = (TextView) cv_login.findViewById(R.id.card_message);

            // The greeting uses the first non-empty value among first name, last name, and the
            // part of the email before "@". If all of these are empty, the plain welcome string is
            // used.
            if (userData.isLoggedIn()) {
                String user;
                String firstName = userData.getFirstName();
                if (!TextUtils.isEmpty(firstName)) {
                    user = getResources().getString(R.string.welcome_comma) + firstName;
                } else {
                    String lastName = userData.getLastName();
                    if (!TextUtils.isEmpty(lastName)) {
                        user = getResources().getString(R.string.welcome_comma) + lastName;
                    } else {
                        String email = userData.getEmail();
                        if (!TextUtils.isEmpty(email)) {
                            // indexOf returns -1 when there is no "@", which makes substring
                            // throw. Only emails containing "@" are handled.
                            email = email.substring(0,email.indexOf("@"));
                            user = getResources().getString(R.string.welcome_comma) + email;
                        } else {
                            user = getResources().getString(R.string.welcome);
                        }
                    }

                }
                tv_cardMessage.setText(user + "." + "\n\nYou can access your Account Settings by tapping on the icon in the Toolbar.");
            } else {
                tv_cardMessage.setText(getResources().getString(R.string.login_message));
            }
            // The login card has a fixed height of 150 dp, converted to pixels for the current
            // display density.
            ViewGroup.LayoutParams cardParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics()));
            ll_cards.addView(cv_login, cardParams);

            // Clearing the flag here lets the next onResume start a new fetch.
            isServiceRunning = false;
        }

        @Override
        public void threadError(Message message) {
            // An error is handled like success, so the login card still appears. Whatever app
            // messages RuntimeData already holds are shown as cards.
            threadSuccess();
        }
    }
}
