/*
 * Shows a paged list of flights, with the user's bookmarked flights at the top, under a header
 * holding a news ticker, a picture, departure/arrival/search tab buttons and a waiting-time web
 * view, and above a footer that works as a "more" button. A subclass's requestMoreFlights usually
 * calls requestFlightSchedule, which runs the search on a background thread. The reply goes to
 * flightHandler, which parses it, replaces or appends the flight list by page and calls
 * displayResults. displayResults calls notifyObservers, and the adapter's observer redraws the
 * rows. Bookmarks come from the host activity in onStart and onResume, and each one is queried
 * again through doUpdate and a Bookmarkhandler that merges changed data. The host must implement
 * the three listener interfaces cast in onAttach, and initTemplate must run before
 * onActivityCreated because it creates the header, footer and empty views used there.
 */
package cgn.app.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cgn.app.CGNApplication;
import cgn.app.TabActivity;
import cgn.app.model.Flight;
import cgn.app.model.Ticker;
import cgn.app.util.AssetsUtil;
import cgn.app.util.BookmarkListener;
import cgn.app.util.CGNClient;
import cgn.app.util.ConvertUtil;
import cgn.app.util.UserUtil;
import cgn.app.view.TabButton;
import cgn.app.xml.FlightSearchParser;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.R;

/**
 * Base class for the flight lists. This class uses a header view.
 */
public abstract class FlightFragmentTemplate extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {


    /**
     * flipping between webview and list
     */
    public static int SLIDE_OUT = 1;
    public static int SLIDE_IN = 2;

    /**
     * Decoded once in initTemplate; departureIcon and arrivalIcon fill the icon column of bookmark
     * and search rows, and the Blue pair fills the section header icon of the first flight row.
     */
    private Bitmap departureIcon, departureIconBlue, departureIconWhite, arrivalIcon, arrivalIconBlue, arrivalIconWhite;
    /**
     * Lives in headerView and starts GONE; the WebViewClient set in initTemplate makes it visible
     * only after a page has finished loading.
     */
    private WebView myWebView;
    /**
     * textTicker comes from the fragment layout or from headerView, depending on the mode;
     * emptyView's text is cleared by setPage and set to the empty-result string by flightHandler.
     */
    private TextView textTicker, dlogo, emptyView;
    /**
     * Both are inflated without a parent in initTemplate and attached to the list in
     * onActivityCreated, so list click positions are shifted by one for the header, and the footer
     * sits after the last row.
     */
    private View headerView, footerView;
    /**
     * The host activity, cast in onAttach; refreshBookmarks reads the bookmarks from it and
     * Bookmarkhandler passes changed bookmarks back to it.
     */
    BookmarkListener bookmarkHelper;
    /**
     * progressbar
     */
    private ProgressBar progressSmall;
    /**
     * The flight picked by the last row click in onListItemClick, before it is passed to
     * updateDetail.
     */
    private Flight flight;
    /**
     * Footer text, hidden by showMoreResultsLoader while loading and shown again by
     * showMoreResultsButton.
     */
    private TextView status;
    /**
     * pullToRefresh
     */
    private SwipeRefreshLayout swipeLayout;
    /**
     * list with flight objects
     */
    private List<Flight> flights, bookmarks;


    /**
     * view flipper to slide between webview and list
     */
    private ViewFlipper vf;

    /**
     * default mode, represents the departure list
     */
    private int mode = 1;
    /**
     * Result count reported by the parser; a count of zero makes flightHandler show the
     * empty-result text.
     */
    private int count;
    private String direction;
    /**
     * Whether the service reported a further page; it gates both the footer click and the
     * automatic load on scrolling to the end.
     */
    private boolean nextpage;
    /**
     * Target of the picture of the day; it is taken from the fragment layout in the search form
     * and from headerView otherwise.
     */
    ImageView imageView;
    // tabbar departure/arrival
    TabButton buttons;
    /**
     * language
     */
    private String language = UserUtil.getLanguage();

    /**
     * Used from background threads by requestFlightSchedule and doUpdate; results come back as
     * Messages to flightHandler or to a Bookmarkhandler.
     */
    CGNClient client = new CGNClient();


    /**
     * Page of the current request; flightHandler replaces the whole list when this is 1 and
     * appends the reply for any other value.
     */
    private int page = 1;

    /**
     * bookmark size
     */
    private int bookmarksSize = 0;

    /**
     * scroll
     */
    private int firstVisibleItem, visibleItemCount, totalItemCount;

    /**
     * First visible position at the moment the last automatic load was started; it starts at -1 so
     * the first time the list end is reached always triggers a load.
     */
    private int priorFirst = -1;
    /**
     * status
     */
    private int slideStatus = 0;
    /**
     * Flipper state read by displayResults: in search mode 0 flips forward to the results and
     * becomes 1, and 2 flips back and also becomes 1.
     */
    private int view = 0;

    /**
     * Registered with the TabActivity state in onActivityCreated, so the picture and ticker update
     * once that state changes.
     */
    public PropertiesLoadObserver observer = new PropertiesLoadObserver();

    /**
     * Only one dialog is meant to be open: showProgressDialog dismisses the previous one before
     * showing a new dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Observers are held weakly so a discarded adapter's observer can be collected;
     * notifyObservers drops entries whose referent is gone.
     */
    private ArrayList<WeakReference<DataSetObserver>> dataObservers = new ArrayList<WeakReference<DataSetObserver>>();

    // call back for the tab buttons
    OnFlightButtonSelectedListener callback;

    // call back when a flight is selected
    OnFlightSelectedListener mCallback;

    /**
     * Taken from CGNApplication in initTemplate and left for subclasses to use.
     */
    protected FirebaseAnalytics mTracker;


    /**
     * Interface that needs to be implemented by the host activity. It is
     * notified when one of the tab buttons is selected.
     */
    public interface OnFlightButtonSelectedListener {
        /**
         * Receives the fragment class for the chosen tab (departure, arrival or search) together
         * with the fragment that is showing now.
         */
        public void onFlightButtonSelected(Class cls, Fragment current);
    }

    /**
     * Implemented by the host; updateDetail passes it the clicked flight, this fragment's mode and
     * the fragment itself.
     */
    public interface OnFlightSelectedListener {
        public void onFlightSelected(Flight flight, int mode, Fragment fragment);
    }

    /**
     * Leaves mode at its default of 1, the departure list.
     */
    public FlightFragmentTemplate() {
        super();
    }

    /**
     * The tab index is mode minus one, so mode 1 is departures, 2 arrivals and 3 search.
     */
    public FlightFragmentTemplate(int mode) {
        super();
        this.mode = mode;
    }

    /**
     * The same observer may be added twice and is then notified twice; only a weak reference is
     * kept, so the caller must hold the observer itself.
     */
    public void addObserver(DataSetObserver observer) {
        WeakReference<DataSetObserver> obs = new WeakReference<DataSetObserver>(observer);
        this.dataObservers.add(obs);
    }

    public void notifyObservers() {
        // Walks the list backwards so that remove(i) on a cleared reference does not shift an
        // entry that has not been visited yet.
        for (int i = dataObservers.size() - 1; i >= 0; --i) {
            DataSetObserver obs = dataObservers.get(i).get();
            if (obs != null) {
                obs.onChanged();
            } else {
                dataObservers.remove(i);
            }
        }
    }

    /**
     * Keeps the given list object itself, so later addFlights calls append to the parser's list.
     */
    public void setFlights(List<Flight> fs) {
        this.flights = fs;
    }

    /**
     * With no list yet, the given list is adopted as is; otherwise its flights are appended in
     * place to the current list.
     */
    public void addFlights(List<Flight> fs) {
        if (this.flights == null) {
            this.flights = fs;
        } else {
            this.flights.addAll(fs);
        }
    }


    @Override
    public void onRefresh() {
        // The Handler is bound to the thread that calls onRefresh; after 2000 ms the page is reset
        // to 0, the subclass is asked to load, and every bookmark is re-queried.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setPage(0);
                requestMoreFlights();
                updateBookmarkStatus();

            }
        }, 2000);
    }


    /**
     * init the template
     *
     * @param v
     */
    public void initTemplate(View v) {

        // Needs the fragment to be attached and the application to be a CGNApplication, otherwise
        // the cast or getActivity() fails.
        CGNApplication application = (CGNApplication) getActivity()
                .getApplication();
        mTracker = application.getDefaultTracker();

        // The pull-to-refresh spinner cycles through the four listed colours; this fragment is its
        // refresh listener, so a pull calls onRefresh.
        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(
                R.color.headerBackgroundSearch,
                R.color.headerBackgroundDeparture,
                R.color.headerBackgroundWarning,
                R.color.defaultBlack);

        vf = (ViewFlipper) v.findViewById(R.id.flip);


        // icons headerview, not every view uses headerview, better just to create the most
        //used icons ones
        departureIcon = BitmapFactory.decodeResource(getActivity().getApplicationContext().getResources(), R.drawable.departure);
        arrivalIcon = BitmapFactory.decodeResource(getActivity().getApplicationContext().getResources(), R.drawable.arrival);
        // blue/packgroud
        departureIconBlue = BitmapFactory.decodeResource(getActivity().getApplicationContext().getResources(), R.drawable.departure_back);
        arrivalIconBlue = BitmapFactory.decodeResource(getActivity().getApplicationContext().getResources(), R.drawable.arrival_back);
        // white/normal icons
        departureIconWhite = BitmapFactory.decodeResource(getActivity().getApplicationContext().getResources(), R.drawable.departure);
        arrivalIconWhite = BitmapFactory.decodeResource(getActivity().getApplicationContext().getResources(), R.drawable.arrival);

        // Header and footer are inflated without a parent because onActivityCreated adds them to
        // the ListView later.
        footerView = ((LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer, null, false);
        headerView = ((LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.header, null, false);
        // These footer children are swapped by showMoreResultsButton and showMoreResultsLoader.
        progressSmall = (ProgressBar) footerView.findViewById(R.id.progressSmall);
        status = (TextView) footerView.findViewById(R.id.status);


        dlogo = (TextView) v.findViewById(R.id.label);
        emptyView = (TextView) v.findViewById(android.R.id.empty);

        // The search result screen hides the tab buttons
        boolean isFlightSearch = this instanceof FlightSearchResultFragment;

        if (this.getMode() == 3 && !isFlightSearch) {
            // the search form has ticker, image and tab buttons in its own layout
            textTicker = (TextView) v.findViewById(R.id.ticker);
            AssetsUtil.setCustomTypeFace(textTicker, getActivity());
        } else {
            textTicker = (TextView) headerView.findViewById(R.id.ticker);
            AssetsUtil.setCustomTypeFace(textTicker, getActivity());
        }

        // Same choice as for the ticker: the search form (mode 3, not a result list) takes its
        // picture and tab switcher from its own layout, every other list from headerView.
        imageView = (ImageView) (((this.getMode() == 3) && !isFlightSearch) ? v.findViewById(R.id.imageView) : headerView.findViewById(R.id.imageView));
        buttons = (TabButton) (((this.getMode() == 3) && !isFlightSearch) ? v.findViewById(R.id.tabSwitcher) : headerView.findViewById(R.id.tabSwitcher));

        if (isFlightSearch) {
            buttons.setVisibility(View.GONE);
        }

        // The switcher is rebuilt in tab order departure, arrival, search, and the pushed button
        // is mode minus one, so for mode 2 index 1 is pushed.
        buttons.clearButtons();
        buttons.addButtons(getString(R.string.departure), getString(R.string.arrivals), getString(R.string.search));
        buttons.setPushedButtonIndex(getMode() - 1);

        // A tab click goes through setButtonIndex, which updates the pushed button and tells the
        // host which fragment class to show.
        buttons.setOnClickListener(new TabButton.OnClickListenerSegmentedButton() {
            @Override
            public void onClick(int index) {
                setButtonIndex(index);
            }
        });


        // waiting time webview and progress
        status.setVisibility(View.VISIBLE);
        myWebView = (WebView) headerView.findViewById(R.id.webView);
        myWebView.setHorizontalScrollBarEnabled(false);
        myWebView.setVerticalScrollBarEnabled(false);
        // The view stays GONE until the first page load finishes; then it is shown and, on API
        // levels above HONEYCOMB_MR1, faded from alpha 0 to 1 while moving down by its own height.
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (myWebView.getVisibility() == View.GONE) {
                    myWebView.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
                        myWebView.setAlpha(0f);
                        myWebView.animate().translationY(myWebView.getHeight()).alpha(1.0f);
                    }
                }
            }
        });
        myWebView.setVisibility(View.GONE);
        headerView.setVisibility(View.VISIBLE);

    }


    /**
     * Switch the buttons
     *
     * @param index
     */
    public void setButtonIndex(int index) {
        // The pushed button changes only if it differs, but the host is always notified, also for
        // the tab already showing; any index other than 0 or 1 selects the search.
        if (buttons.getPushedButtonIndex() != index) {
            buttons.setPushedButtonIndex(index);
        }

        // notify parent
        if (index == 0) {
            callback.onFlightButtonSelected(DepartureFragment.class, this);
        } else if (index == 1) {
            callback.onFlightButtonSelected(ArrivalFragment.class, this);
        } else {
            callback.onFlightButtonSelected(FlightSearchFragment.class, this);
        }

    }

    /**
     * Loads the image from the tabactivity
     */
    public void setImage() {
        // If the fragment is detached, getActivity() is null, the cast yields null and nothing is
        // set; a host that is not a TabActivity makes the cast throw.
        TabActivity tab = ((TabActivity) getActivity());

        if (tab != null) {
            Bitmap picOfDay = tab.getPicofdayBitmap();
            if (picOfDay != null && imageView != null) {
                imageView.setImageBitmap(picOfDay);

            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Header and footer are added before setListAdapter, the order older Android ListViews
        // require; the header then sits at position 0 and the footer after the last flight.
        getListView().setEmptyView(emptyView);
        getListView().addHeaderView(headerView);
        getListView().addFooterView(footerView);

        // The adapter registers its own observer with this fragment in its constructor, so later
        // notifyObservers calls redraw this list.
        setListAdapter(new EfficientAdapter(getActivity()));
        // get the pic of the day from tabactivity
        TabActivity tab = ((TabActivity) getActivity());
        if (tab != null) {
            // Nothing is registered when the activity has no state yet; setImage still runs at
            // once for a picture that is already loaded.
            if (tab.getState() != null) {
                tab.getState().addObserver(observer);
            }
        }
        setImage();

        // Drives automatic paging: once the last row comes into view, the next page is requested.
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Scroll state changes are ignored; only onScroll matters here.
                switch (scrollState) {
                    default:
                        break;
                }
            }

            // priorFirst is set before the request so further onScroll calls at the same position
            // do not start a second load while the first is running.
            protected void onLastListItemDisplayed(int totalItemsInLastView,
                                                   int visibleItemCount) {
                if (isNextpage()) {
                    priorFirst = firstVisibleItem;
                    requestMoreFlights();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                FlightFragmentTemplate.this.firstVisibleItem = firstVisibleItem;
                FlightFragmentTemplate.this.visibleItemCount = visibleItemCount;
                FlightFragmentTemplate.this.totalItemCount = totalItemCount;

                // totalItemCount includes header and footer, so with first 5, visible 8 and total
                // 13 the end is reached; if priorFirst is 5, positions 5 and 6 are ignored and
                // only a first visible item of 7 or more triggers a load again.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount) {

                    if (firstVisibleItem == priorFirst) {
                        return;
                    }
                    if (firstVisibleItem == priorFirst + 1) {
                        return;
                    }

                    onLastListItemDisplayed(totalItemCount, visibleItemCount);
                }
            }
        });

    }


    /**
     * The refresh item, for the lists that ask for an options menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the refresh item from the flight_list menu resource to the options menu.
        inflater.inflate(R.menu.flight_list, menu);
    }

    /**
     * Hook for sub-classes that display further waiting time properties.
     * The default implementation does nothing.
     *
     * @return
     */
    public boolean showWaitingTime() {
        // Bookmarkhandler calls this hook on each successful bookmark reply; flightHandler instead
        // calls showWaitingtime.
        return false;
    }


    /**
     * Shows the news ticker of the TabActivity, if there is one
     */
    protected void initTicker() {
        // The ticker comes from a static getter of TabActivity; without a ticker view or ticker
        // data the method returns and leaves the view as it is.
        Ticker ticker = TabActivity.getTicker();
        if (this.textTicker == null || ticker == null) return;

        String text = ticker.getNews();
        if (text != null) {
            CharSequence styledText = Html.fromHtml(text);

            // Defaults are white text and a black background; the background always gets the
            // prefix CC as its alpha, so a ticker background of 336699 becomes #CC336699.
            String textColorS = ticker.getColor() == null ? "ffffff" : ticker.getColor();
            String backgroundColorS = ticker.getBackground() == null ? "CC000000" : "CC" + ticker.getBackground();

            int textColor, backgroundColor;
            try {
                // A colour that is not valid hex of the length parseColor accepts makes it throw;
                // the catch then logs and returns before any text, colour or listener is set.
                textColor = Color.parseColor("#" + textColorS.toUpperCase());
                backgroundColor = Color.parseColor("#" + backgroundColorS.toUpperCase());
            } catch (IllegalArgumentException e) {
                Log.d("CGN", "" + e);
                return;
            }
            final String link = ticker.getUrl();

            // Selecting the TextView lets a marquee-ellipsized ticker scroll; text, colours and
            // the click handler are applied only after both colours parsed.
            textTicker.setSelected(true);
            textTicker.setText(styledText);
            textTicker.setTextColor(textColor);
            textTicker.setBackgroundColor(backgroundColor);
            textTicker.setClickable(true);

            textTicker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Like the booking link in the details, only an http or https link is opened;
                    // a ticker without a URL opens nothing.
                    if (link != null && (link.toLowerCase().startsWith("http://") || link.toLowerCase().startsWith("https://"))) {
                        Uri uri = Uri.parse(link);
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                }
            });
            // The ticker is made visible only when there is news text; a ticker without news
            // leaves the view unchanged.
            textTicker.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passes the selected flight to the host via the onFlightSelected call back.
     *
     * @param l
     * @param v
     * @param position
     * @param id
     * @param flight
     */
    protected void updateDetail(ListView l, View v, int position, long id,
                                Flight flight) {
        // The default passes only the flight, mode and this fragment on; the list, view, position
        // and id are there for subclasses that override it.
        mCallback.onFlightSelected(flight, mode, FlightFragmentTemplate.this);
    }

    public void showProgress() {
        // currently empty
    }

    /**
     * Ends the pull-to-refresh spinner; error paths call it as well, so a failed load never leaves
     * it spinning.
     */
    public void stopProgress() {
        swipeLayout.setRefreshing(false);
    }


    /**
     * Counts bookmark and flight rows only, not the header and footer; the adapter's getCount uses
     * the same sum.
     */
    public int getListItemCount() {
        return (flights == null ? 0 : flights.size()) + bookmarksSize;
    }


    /**
     * If the MOREBUTTON (the footer) is selected the next page of the service is triggered
     * (every click sends a new request to the service)
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // ignore for clicks on empty list
        if (flights == null && bookmarksSize == 0) {
            return;
        } else if (position >= 1 && position <= getListItemCount() + 1) {
            // The footer after the last counted row loads the next page, but only while the
            // service reports a further page. With 2 bookmarks and 10 flights,
            // getListItemCount() is 12, so a click on the footer at position 13 requests more
            // flights and one at position 12 opens the last flight.
            if ((position == getListItemCount() + 1) && isNextpage()) {

                requestMoreFlights();
            } else if (position <= getListItemCount()) {
                // Subtracting one removes the header: with 2 bookmarks, position 2 opens
                // bookmarks.get(1) and position 4 opens flights.get(1); position 0, the header, is
                // never handled.
                flight = ((position - 1) >= bookmarksSize) ? flights.get(position - 1 - bookmarksSize) : bookmarks.get(position - 1);
                updateDetail(l, v, position - 1, id, flight);
            }
        }

    }

    /**
     * The flipper state behind getViewType and setView is described at its field.
     */
    public int getViewType() {
        return view;
    }

    public void setView(int view) {
        this.view = view;
    }

    public ViewFlipper getVf() {
        return vf;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isNextpage() {
        return nextpage;
    }

    public void setNextpage(boolean nextpage) {
        this.nextpage = nextpage;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public int getPage() {
        return page;
    }

    /**
     * Also clears the empty-list text, so a stale "no results" message disappears when a new load
     * starts; this needs initTemplate to have run.
     */
    public void setPage(int page) {
        emptyView.setText("");
        this.page = page;
    }

    /**
     * Used when the service reports no further page: the footer disappears and the spinner stops.
     */
    protected void hideMoreResultsButton() {

        footerView.setVisibility(View.GONE);
        stopProgress();

    }

    /**
     * The footer shows its status text and hides the small progress bar, ready to be clicked for
     * the next page.
     */
    protected void showMoreResultsButton() {

        progressSmall.setVisibility(View.GONE);
        status.setVisibility(View.VISIBLE);
        footerView.setVisibility(View.VISIBLE);

    }


    /**
     * The status text is hidden while loading; setRefreshing(true) is posted to the swipe layout's
     * queue so it runs after the current layout work.
     */
    protected void showMoreResultsLoader() {
        status.setVisibility(View.GONE);

        footerView.setVisibility(View.VISIBLE);
        swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(true);
            }
        });
        showProgress();
    }

    /**
     * calls search parser to request flights
     *
     * @param page
     * @param perPage
     * @param mode
     */
    public void requestFlightSchedule(final int page, final int perPage,
                                      final String mode) {
        // Without a connection the user is notified, but the request thread is still started.
        if (!CGNClient.isConnected(getActivity())) {
            UserUtil.noNetworkNotify(getActivity());
        }

        // doSearch runs off the main thread with perPage and page passed as strings and the other
        // filters null; the reply reaches flightHandler, which was created on the fragment's
        // thread.
        Runnable runner = new Runnable() {
            public void run() {
                client.doSearch(UserUtil.getLanguage(), Integer.toString(perPage),
                        Integer.toString(page), null, null, null, mode, null, null,
                        flightHandler);

            }
        };
        new Thread(runner).start();
    }

    /**
     * Only the departure list (mode 1) loads the waiting-time page, and only while attached, since
     * getString needs an attached fragment.
     */
    public void showWaitingtime() {
        if (mode == 1 && isAdded()) {
            myWebView.loadUrl(getString(R.string.departure_waiting_link));

        }
    }

    /**
     * Closes the dialog, moves the flipper if needed, redraws the list through notifyObservers and
     * ends the spinner.
     */
    public void displayResults() {
        dismissProgressDialog();
        // In search mode, the first results move the flipper from the start view to the results
        // view.
        if (mode == 3 && getViewType() == 0) {
            setView(1);
            getVf().setAnimation(AnimationUtils.loadAnimation(getActivity().getApplicationContext(), android.R.anim.fade_in));
            getVf().showNext();
        }
        /*
         * change back to search
         */
        if (getViewType() == 2) {
            setView(1);
            getVf().setAnimation(AnimationUtils.loadAnimation(getActivity().getApplicationContext(), android.R.anim.fade_in));
            getVf().showPrevious();
        }

        // notify all list
        notifyObservers();
        stopProgress();
    }

    /**
     * Hook for sub-classes to reset the displayed view. The default
     * implementation does nothing.
     */
    public void displayStartView() {
    }


    /**
     * Any earlier dialog is closed first so dialogs do not pile up; nothing is shown while the
     * fragment is not attached.
     */
    public void showProgressDialog() {
        dismissProgressDialog();
        if (isAdded()) {
            this.progressDialog = ProgressDialog.show(getActivity(), getString(R.string.please_wait), getString(R.string.wait_loading));
        }

    }

    /**
     * The field keeps the dismissed dialog, so later calls dismiss it again.
     */
    public void dismissProgressDialog() {
        if (this.progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * handler for requesting the flight schedule
     */
    final Handler flightHandler = new Handler() {
        // Replies from the worker thread arrive here on the looper of the thread that created the
        // fragment.
        @Override
        public void handleMessage(Message msg) {
            // A reply arriving after the fragment was detached is dropped, because getString and
            // the views need an attached fragment.
            if (FlightFragmentTemplate.this.isAdded()) {
                // getInt returns 0 when no ERROR key was sent, so a message with only a RESPONSE
                // counts as a success.
                String bundleResult = msg.getData().getString("RESPONSE");
                int error = msg.getData().getInt("ERROR");

                // A missing response or a non-zero ERROR leaves the current list in place, shows
                // the empty-result text and ends the loading state.
                if (bundleResult == null || error != 0) {
                    emptyView.setText(getString(R.string.empty_result));
                    dismissProgressDialog();
                    stopProgress();
                    return;
                }
                FlightSearchParser flightSearchParser = new FlightSearchParser();
                flightSearchParser.parse(bundleResult);

                // Each successful reply reloads the waiting-time page, which only does anything in
                // departure mode.
                showWaitingtime();

                FlightFragmentTemplate.this.setCount(flightSearchParser.getCount());
                FlightFragmentTemplate.this.setDirection(flightSearchParser.getDirection());
                FlightFragmentTemplate.this.setNextpage(flightSearchParser.isNextpage());


                // The footer follows the parser's next-page flag: shown as the "more" button, or
                // hidden with the spinner stopped.
                if (flightSearchParser.isNextpage()) {
                    showMoreResultsButton();
                } else {
                    hideMoreResultsButton();
                }


                /*
                 * if it is the remote data source and it is the first page reload items
                 */

                if (FlightFragmentTemplate.this.getPage() == 1) {

                    // Page 1 replaces the list; any other page appends, so a second page of 10
                    // after a first of 10 gives 20 flights.
                    FlightFragmentTemplate.this.setFlights(flightSearchParser.getFlightList());

                } else {
                    /*
                     * add additional flights for remote for paging
                     */
                    FlightFragmentTemplate.this.addFlights(flightSearchParser.getFlightList());
                }
                /*
                 * no results were found
                 */
                if (FlightFragmentTemplate.this.getCount() == 0) {
                    // The list is still replaced or appended to before this; only the empty-view
                    // text changes when the count is zero.
                    emptyView.setText(getString(R.string.empty_result));
                }

                /*
                 * switch to result
                 */

                FlightFragmentTemplate.this.displayResults();


            }
        }
    };

    /**
     * Refreshes image and ticker when the state of the TabActivity changes
     */
    private class PropertiesLoadObserver extends DataSetObserver {

        PropertiesLoadObserver() {

            super();
        }

        /**
         * setImage and initTicker each do nothing until the TabActivity has a picture or ticker,
         * so calling both on every change is harmless.
         */
        @Override
        public void onChanged() {
            setImage();
            initTicker();
        }

        /**
         * Invalidation leaves the picture and ticker as they are.
         */
        @Override
        public void onInvalidated() {
        }
    }

    //TODO: MOVE TO ANOTHER LOCATION
    class EfficientAdapter extends BaseAdapter {
        /**
         * Taken once from the context passed to the constructor and reused for every new row.
         */
        private LayoutInflater mInflater;

        // observer to display the results after real results (NOT BOOKMARKS)
        private LoadDataSetObserver observer = new LoadDataSetObserver();


        /**
         * Holds two sets of row views: the plain ones (time, flightnr, destination, status) for
         * the noIconFlights layout and the b-prefixed ones for the iconFlights layout, plus the
         * terminal views each set switches between.
         */
        class ViewHolder {

            TextView status, flightnr, time, destination, flightlistLabel, destinationLabel, flighttime_label, departureGate, departureTerminal,
                    expected, btime, bexpected, bflightnr, bdestination, bstatus, terminal, bterminal, bdepartureGate, bdepartureTerminal;
            ImageView icon, headericon;
            View terminalGate, bterminalGate;
            RelativeLayout header, headermyflights, iconFlights, noIconFlights;


            /**
             * Departures show check-in terminal and gate in the terminal_gate group and hide the
             * single terminal text; since rows are reused, both visibilities are set on every
             * call.
             */
            public void setDepartureTerminal(String terminal, String gate) {
                this.terminal.setVisibility(View.GONE);
                terminalGate.setVisibility(View.VISIBLE);
                departureGate.setText(gate);
                departureTerminal.setText(terminal);
            }

            /**
             * Arrivals show one terminal text and hide the terminal and gate group, the reverse of
             * setDepartureTerminal.
             */
            public void setTerminal(String text) {
                terminal.setVisibility(View.VISIBLE);
                terminalGate.setVisibility(View.GONE);
                terminal.setText(text);
            }

            public void setBDepartureTerminal(String terminal, String gate) {
                bterminal.setVisibility(View.GONE);
                bterminalGate.setVisibility(View.VISIBLE);
                bdepartureGate.setText(gate);
                bdepartureTerminal.setText(terminal);
            }

            public void setBTerminal(String text) {
                bterminal.setVisibility(View.VISIBLE);
                bterminalGate.setVisibility(View.GONE);
                bterminal.setText(text);
            }

            /**
             * A null or empty value hides the view; the text is still assigned so a reused row
             * never keeps an older value.
             */
            public void setWithVisibility(TextView view, String content) {
                if (content == null || content.isEmpty()) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
                view.setText(content);
            }
        }


        /**
         * The fragment holds the observer only weakly, and this adapter's field keeps it alive, so
         * redraws stop once the adapter is released in onDestroyView.
         */
        public EfficientAdapter(Context context) {
            FlightFragmentTemplate.this.addObserver(observer);
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);

        }

        /**
         * The number of items in the list is the number of flights plus the
         * number of bookmarks.
         *
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {
            // Bookmarks plus flights, with a null flight list counted as zero.
            return (flights == null ? 0 : flights.size()) + bookmarksSize;
        }

        /**
         * Returns the index of the row.
         *
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Object getItem(int position) {
            // Returns the position itself, not a Flight; onListItemClick looks the flight up on
            // its own.
            return position;
        }

        /**
         * Use the array index as a unique id.
         *
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Make a view to hold each row.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid
            // unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is
            // no need
            // to reinflate it. We only inflate a new View when the convertView
            // supplied
            // by ListView is null.
            if (convertView == null) {
                // New rows are inflated without a parent; the holder is stored as the tag so a
                // recycled row can skip the lookups below.
                convertView = mInflater.inflate(R.layout.list_flight_view, null);

                holder = new ViewHolder();
                holder.flightnr = (TextView) convertView
                        .findViewById(R.id.flightnr);
                holder.time = (TextView) convertView.findViewById(R.id.time);

                holder.destination = (TextView) convertView
                        .findViewById(R.id.destination);

                holder.status = (TextView) convertView
                        .findViewById(R.id.status);

                holder.bflightnr = (TextView) convertView
                        .findViewById(R.id.bflightnr);

                holder.btime = (TextView) convertView
                        .findViewById(R.id.btime);

                holder.bexpected = (TextView) convertView.findViewById(R.id.bexpected);

                holder.expected = (TextView) convertView.findViewById(R.id.expected);
                holder.bdestination = (TextView) convertView
                        .findViewById(R.id.bdestination);

                holder.bterminal = (TextView) convertView.findViewById(R.id.bterminal);

                holder.terminal = (TextView) convertView.findViewById(R.id.terminal);

                holder.bstatus = (TextView) convertView
                        .findViewById(R.id.bstatus);
                holder.flightlistLabel = (TextView) convertView
                        .findViewById(R.id.flightlist_label);
                holder.icon = (ImageView) convertView
                        .findViewById(R.id.icon);
                holder.headericon = (ImageView) convertView
                        .findViewById(R.id.headericon);

                holder.destinationLabel = (TextView) convertView.findViewById(R.id.destination_label);
                holder.headermyflights = (RelativeLayout) convertView.findViewById(R.id.headermyflights);
                holder.header = (RelativeLayout) convertView.findViewById(R.id.header);
                holder.iconFlights = (RelativeLayout) convertView.findViewById(R.id.iconFlights);
                holder.noIconFlights = (RelativeLayout) convertView.findViewById(R.id.noIconFlights);
                holder.flighttime_label = (TextView) convertView
                        .findViewById(R.id.flighttime_label);
                holder.departureGate = (TextView) convertView.findViewById(R.id.departure_gate);
                holder.departureTerminal = (TextView) convertView.findViewById(R.id.departure_terminal);
                holder.terminalGate = convertView.findViewById(R.id.terminal_gate);

                holder.bdepartureGate = (TextView) convertView.findViewById(R.id.bdeparture_gate);
                holder.bdepartureTerminal = (TextView) convertView.findViewById(R.id.bdeparture_terminal);
                holder.bterminalGate = convertView.findViewById(R.id.bterminal_gate);
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (ViewHolder) convertView.getTag();
            }
            // Bind the data efficiently with the holder.
            Flight f;

            // bookmarks come first, then the flights
            if (position >= bookmarksSize) {
                // Adapter positions have no header offset: with 3 bookmarks, positions 0 to 2 are
                // bookmarks and position 5 is flights.get(2).
                f = flights.get(position - bookmarksSize);
            } else {
                f = bookmarks.get(position);
            }

            // Shown as the long name followed by the short code in brackets.
            String destination = f.getDestination_expanded() + " (" + f.getDestination() + ")";
            String status = f.getStatus();
            int color;
            // A font colour starting with # is parsed as given; anything else falls back to the
            // departure header colour.
            if (f.getFontColor().startsWith("#")) {
                color = Color.parseColor(f.getFontColor());
            } else {
                color = FlightFragmentTemplate.this.getActivity().getApplicationContext().getResources().getColor(R.color.headerBackgroundDeparture);
            }


            // Both layouts get the expected time, so whichever one the branch below shows already
            // has it.
            holder.expected.setText(f.getExpected());
            holder.bexpected.setText(f.getExpected());

            /*
             * If the position is the same as bookmark
             */
            if (position == bookmarksSize) {

                // Position bookmarksSize is the first flight after the bookmarks; it carries the
                // section header for the list.
                holder.header.setVisibility(View.VISIBLE);

                // The header gets the rounded top background when nothing is above it: always in
                // search mode and in the other lists only without bookmarks; padding is read first
                // and restored with top 0 because a new background can replace the view's padding.
                if ((mode == 3) || (mode == 2 && bookmarksSize < 1) || (mode == 1 && bookmarksSize < 1)) {

                    int pL = holder.header.getPaddingLeft();
                    int pR = holder.header.getPaddingRight();
                    int pB = holder.header.getPaddingBottom();
                    holder.header.setBackgroundResource(R.drawable.top_rounded_blue);
                    holder.header.setPadding(pL, 0, pR, pB);


                }


                // The header icon uses the Blue bitmaps, chosen by the flight's direction.
                holder.headericon.setImageBitmap((f.isDeparture()) ? departureIconBlue : arrivalIconBlue);
                holder.noIconFlights.setVisibility(View.VISIBLE); // header
                holder.headermyflights.setVisibility(View.GONE); // bookmark header
                holder.iconFlights.setVisibility(View.GONE); // icon icon_view
                holder.time.setText(f.getTimeFormatted());
                holder.flightnr.setText(f.getFlightnumber());
                holder.destination.setText(destination);
                holder.setWithVisibility(holder.status, status);
                // Both the plain and the b-prefixed terminal views are filled here, because the
                // search branch below switches this row to the icon layout.
                if (f.isDeparture()) {
                    holder.setBDepartureTerminal(f.getTerminalCheckin(), f.getTerminalGate());
                    holder.setDepartureTerminal(f.getTerminalCheckin(), f.getTerminalGate());
                } else {
                    holder.setTerminal(f.getTerminal());
                    holder.setBTerminal(f.getTerminal());
                }
                holder.status.setTextColor(color);

                // Header label, its colour and the destination column title follow the mode:
                // departure, arrival or search result.
                if (mode == 1) {
                    holder.destinationLabel.setText(getString(R.string.flightdestination_text));
                    holder.flightlistLabel.setTextColor(getActivity().getApplicationContext().getResources().getColor(R.color.headerBackgroundSearch));
                    holder.flightlistLabel.setText(getString(R.string.departure));
                } else if (mode == 2) {
                    holder.destinationLabel.setText(getString(R.string.arrivalsorigin_text));
                    holder.flightlistLabel.setTextColor(getActivity().getApplicationContext().getResources().getColor(R.color.headerBackgroundDeparture));
                    holder.flightlistLabel.setText(getString(R.string.arrivals));
                } else {
                    holder.destinationLabel.setText(getString(R.string.search_to_or_from));
                    holder.flightlistLabel.setTextColor(getActivity().getApplicationContext().getResources().getColor(R.color.headerBackgroundWarning));
                    holder.flightlistLabel.setText(getString(R.string.searchresult));
                    //don't show field for the search result
                    holder.noIconFlights.setVisibility(View.GONE);
                    // In search mode this first row also uses the icon layout with the date
                    // instead of the time, and the flight time label is cleared.
                    holder.iconFlights.setVisibility(View.VISIBLE);
                    holder.icon.setImageBitmap((f.isDeparture()) ? departureIcon : arrivalIcon);
                    holder.btime.setText(f.getDateFormatted());
                    holder.bflightnr.setText(f.getFlightnumber());
                    holder.bdestination.setText(destination);
                    holder.setWithVisibility(holder.bstatus, status);
                    holder.bstatus.setTextColor(color);
                    holder.flighttime_label.setText("");

                }

            } else if ((position == 0) && bookmarksSize > 0) {
                // first bookmark, show the "my-flights" header
                holder.headermyflights.setVisibility(View.VISIBLE); // bookmark header

                // The first bookmark carries the "my flights" header with the same rounded
                // background and padding restore as the flight header.
                int pL = holder.headermyflights.getPaddingLeft();
                int pR = holder.headermyflights.getPaddingRight();
                int pB = holder.headermyflights.getPaddingBottom();
                holder.headermyflights.setBackgroundResource(R.drawable.top_rounded_blue);
                holder.headermyflights.setPadding(pL, 0, pR, pB);

                // Bookmark rows use the icon layout and show the date, since bookmarks can be on
                // other days.
                holder.iconFlights.setVisibility(View.VISIBLE); //icon view
                holder.icon.setImageBitmap((f.isDeparture()) ? departureIcon : arrivalIcon);
                holder.header.setVisibility(View.GONE);
                holder.noIconFlights.setVisibility(View.GONE); // header

                holder.btime.setText(f.getDateFormatted());
                holder.bflightnr.setText(f.getFlightnumber());
                holder.bdestination.setText(destination);
                holder.setWithVisibility(holder.bstatus, status);
                holder.bstatus.setTextColor(color);
                if (f.isDeparture()) {
                    holder.setBDepartureTerminal(f.getTerminalCheckin(), f.getTerminalGate());
                } else {
                    holder.setBTerminal(f.getTerminal());
                }


            } else if (position >= bookmarksSize) {

                // Both headers are hidden explicitly because a recycled row may have been a header
                // row before.
                holder.header.setVisibility(View.GONE);
                holder.headermyflights.setVisibility(View.GONE);

                // The departure and arrival lists do not need an icon
                if (mode == 1 || mode == 2) {

                    // Departure and arrival lists use the plain layout with time and status
                    // colour.
                    holder.noIconFlights.setVisibility(View.VISIBLE); // header
                    holder.iconFlights.setVisibility(View.GONE); // icon view
                    holder.time.setText(f.getTimeFormatted());
                    holder.flightnr.setText(f.getFlightnumber());
                    holder.destination.setText(destination);
                    holder.setWithVisibility(holder.status, status);
                    holder.status.setTextColor(color);
                    if (f.isDeparture()) {
                        holder.setDepartureTerminal(f.getTerminalCheckin(), f.getTerminalGate());
                    } else {
                        holder.setTerminal(f.getTerminal());
                    }

                } else {

                    // Search results use the icon layout with direction icon and date.
                    holder.noIconFlights.setVisibility(View.GONE); // header
                    holder.iconFlights.setVisibility(View.VISIBLE); //icon view
                    holder.icon.setImageBitmap((f.isDeparture()) ? departureIcon : arrivalIcon);
                    holder.btime.setText(f.getDateFormatted());
                    holder.bflightnr.setText(f.getFlightnumber());
                    holder.bdestination.setText(destination);
                    holder.setWithVisibility(holder.bstatus, status);
                    holder.bstatus.setTextColor(color);
                    if (f.isDeparture()) {
                        holder.setBDepartureTerminal(f.getTerminalCheckin(), f.getTerminalGate());
                    } else {
                        holder.setBTerminal(f.getTerminal());
                    }

                }

            } else {

                // Remaining case: bookmarks after the first one, shown in the icon layout without
                // any header.
                holder.header.setVisibility(View.GONE);
                holder.headermyflights.setVisibility(View.GONE);
                holder.noIconFlights.setVisibility(View.GONE);

                holder.iconFlights.setVisibility(View.VISIBLE); //icon view
                holder.icon.setImageBitmap((f.isDeparture()) ? departureIcon : arrivalIcon);
                holder.btime.setText(f.getDateFormatted());
                holder.bflightnr.setText(f.getFlightnumber());
                holder.bdestination.setText(destination);
                holder.setWithVisibility(holder.bstatus, status);
                holder.bstatus.setTextColor(color);

                // The plain status view gets the colour too, although this branch hides the plain
                // layout.
                holder.status.setTextColor(color);


                if (f.isDeparture()) {
                    holder.setBDepartureTerminal(f.getTerminalCheckin(), f.getTerminalGate());
                } else {
                    holder.setBTerminal(f.getTerminal());
                }
            }

            return convertView;
        }

        /**
         * Forwards changes of the fragment data to the adapter
         */
        private class LoadDataSetObserver extends DataSetObserver {

            LoadDataSetObserver() {
                super();
            }

            /**
             * Only onChanged is reached through the fragment's notifyObservers; onInvalidated
             * forwards to the adapter if someone else triggers it.
             */
            @Override
            public void onChanged() {
                EfficientAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                EfficientAdapter.this.notifyDataSetInvalidated();
            }
        }
    }

    /**
     * handler for a bookmark
     */
    public class Bookmarkhandler extends Handler {

        /**
         * The stored bookmark that the reply is compared with and updated in place.
         */
        Flight bookmark;
        boolean fromBookmarkRefresh;

        public Bookmarkhandler(Flight flight, boolean fromBookmarkRefresh) {
            this.bookmark = flight;
            this.fromBookmarkRefresh = fromBookmarkRefresh;
        }

        /**
         * Runs on the looper of the thread that created the handler, which for
         * updateBookmarkStatus is the thread the fragment's callbacks run on.
         */
        public void handleMessage(Message msg) {

            String bundleResult = msg.getData().getString("RESPONSE");
            int error = msg.getData().getInt("ERROR");

            // An error, a missing response or a detached fragment skips the merge, but
            // stopProgress below still runs.
            if (bundleResult != null && error == 0 && FlightFragmentTemplate.this.isAdded()) {
                FlightSearchParser flightSearchParser = new FlightSearchParser();
                flightSearchParser.parse(bundleResult);

                List<Flight> flights = flightSearchParser.getFlightList();

                // Calls the subclass hook for waiting-time details, not the departure web view
                // loader.
                showWaitingTime();

                if (flights != null && FlightFragmentTemplate.this.bookmarksSize > 0) {

                    boolean isChanged = false;

                    // Only the first returned flight is checked, since doUpdate asks for a single
                    // result.
                    Flight flight = flights.size() > 0 ? flights.get(0) : null;

                    // same flight, but with changed data
                    if (flight != null && flight.getFlightnumber() != null && flight.getRfcdate() != null
                            && flight.getFlightnumber().equals(this.bookmark.getFlightnumber())
                            && flight.getRfcdate().equals(this.bookmark.getRfcdate())
                            && ((flight.getExpected() != null && !flight.getExpected().equals(this.bookmark.getExpected())) ||
                            (flight.getStatus() != null && !flight.getStatus().equals(this.bookmark.getStatus())) ||
                            (flight.getRemark() != null && !flight.getRemark().equals(this.bookmark.getRemark())) ||
                            (flight.getCheckin() != null && !flight.getCheckin().equals(this.bookmark.getCheckin())))) {

                        // Reached only if flight number and RFC date match and at least one of
                        // expected, status, remark or check-in is non-null and differs; for
                        // example an expected time of 10:15 against a stored 10:05 updates the
                        // bookmark, while a null new value never counts as a change.
                        bookmark.update(flight);

                        // The changed bookmark is handed back to the host when one is set.
                        if (FlightFragmentTemplate.this.bookmarkHelper != null) {
                            FlightFragmentTemplate.this.bookmarkHelper.updateFlight(bookmark);
                        }
                        isChanged = true;
                    }
                    // The list is redrawn only when a bookmark really changed, not once for every
                    // reply.
                    if (isChanged) {
                        notifyObservers();
                    }
                }
            }
            // The spinner stops after every bookmark reply, whatever its outcome.
            stopProgress();
        }


    }

    /**
     * Mode 1 is departures, 2 arrivals and 3 search; see the constructor and setButtonIndex.
     */
    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Bookmarks are reloaded and re-queried before the fragment becomes visible; onResume does the
     * same again.
     */
    @Override
    public void onStart() {
        refreshBookmarks();
        super.onStart();
    }

    /**
     * The search list (mode 3) shows no bookmarks; otherwise the list comes fresh from the host,
     * its size sets the row offset, each bookmark is re-queried and the list is redrawn.
     */
    public void refreshBookmarks() {

        if (mode != 3) {
            this.bookmarks = bookmarkHelper.getFlights();
            bookmarksSize = bookmarks != null ? bookmarks.size() : 0;
            updateBookmarkStatus();
            notifyObservers();
        }
    }

    /**
     * Starts one background request per bookmark, each with its own handler holding that bookmark.
     */
    public void updateBookmarkStatus() {

        if (bookmarks == null || bookmarks.size() == 0) return;

        for (final Flight bookmark : bookmarks) {

            // Passing false as the refresh flag marks the update as coming from this status check.
            Bookmarkhandler handler = new Bookmarkhandler(bookmark, false);
            doUpdate(bookmark, handler);
        }
    }

    /**
     * Send flight to server thread and check for updates
     *
     * @param flight
     * @param handler
     */
    private void doUpdate(final Flight flight, final Handler handler) {
        Runnable runner = new Runnable() {

            public void run() {
                // Asks for one result on page 1, filtered by flight number, destination country
                // and code, and the date derived from the RFC date; direction is D when the
                // bookmark's mode is D in any case and A otherwise, including a null mode.
                client.doSearch(FlightFragmentTemplate.this.language, "1",
                        "1", flight.getFlightnumber(),
                        flight.getDestination_countrycode(),
                        flight.getDestination(),
                        !"D".equalsIgnoreCase(flight.getMode()) ? "A" : "D",

                        ConvertUtil.getYYYYMMDDDFromRFCDate(flight.getRfcdate()),
                        "1", handler);

            }
        };
        new Thread(runner).start();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // After the view is destroyed the adapter is detached, so its observer can be collected
        // and is later pruned by notifyObservers.
        super.onDestroyView();
        // release adapter for memleak
        setListAdapter(null);

    }

    /**
     * Each resume resets the start view, reloads and re-queries the bookmarks and redraws the
     * ticker.
     */
    @Override
    public void onResume() {
        super.onResume();
        displayStartView();
        refreshBookmarks();
        initTicker();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // All three interfaces are cast in turn; a host missing any one of them gets a
        // ClassCastException, though its message names only OnFlightSelectedListener.
        try {
            callback = (OnFlightButtonSelectedListener) activity;
            mCallback = (OnFlightSelectedListener) activity;
            bookmarkHelper = (BookmarkListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFlightSelectedListener");
        }
    }

    /**
     * Set from UserUtil when the fragment is created and used by doUpdate; requestFlightSchedule
     * reads UserUtil.getLanguage() again on each call instead.
     */
    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }


    /**
     * Subclasses load the next page here; it is called by onRefresh, by the automatic scroll load
     * and by a footer click while a next page exists.
     */
    public abstract void requestMoreFlights();
}
