/*
 * Runs the app's main screen: five tabs (flights, parking, news, coupons, info), flight detail and
 * search-result fragments stacked over them, a store of bookmarked flights, and a one-time
 * geofence registration with Google Play location services. Properties, ticker and header-image
 * data are fetched on a background thread. The results come back through handlers on the main
 * thread, which parse them into static fields and notify the shared state's observers. onCreate
 * must restore saved data before deciding whether to fetch. The flight store exists only between
 * onStart (or onResumeFragments) and onStop.
 */
package cgn.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import cgn.app.activities.CrashReportActivity;
import cgn.app.fragments.CouponsFragment;
import cgn.app.fragments.DetailsFragment;
import cgn.app.fragments.FlightFragment;
import cgn.app.fragments.FlightFragmentTemplate;
import cgn.app.fragments.FlightSearchFragment;
import cgn.app.fragments.FlightSearchResultFragment;
import cgn.app.fragments.InfoFragment;
import cgn.app.fragments.NewsFragment;
import cgn.app.fragments.ParkingFragment;
import cgn.app.fragments.WebViewTemplate;
import cgn.app.geofence.Constants;
import cgn.app.geofence.GeofenceErrorMessages;
import cgn.app.geofence.GeofenceTransitionsIntentService;
import cgn.app.json.JSONParser;
import cgn.app.model.Contact;
import cgn.app.model.Flight;
import cgn.app.model.Location;
import cgn.app.model.Search;
import cgn.app.model.State;
import cgn.app.model.Ticker;
import cgn.app.util.BitmapUtil;
import cgn.app.util.BookmarkListener;
import cgn.app.util.CGNClient;
import cgn.app.util.DBHelper;
import cgn.app.util.TopExceptionHandler;
import cgn.app.util.UserUtil;
import cgn.app.xml.PropertiesParser;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TabActivity extends ActionBarActivity implements FragmentManager.OnBackStackChangedListener,TabHost.OnTabChangeListener,FlightFragmentTemplate.OnFlightButtonSelectedListener,FlightFragmentTemplate.OnFlightSelectedListener, FlightSearchFragment.OnSearchListener, BookmarkListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<Status>{

	private static final String CGN_TAG = "CGN";

	/**
	 * Each request is given a handler. Its reply arrives as a Message whose data bundle holds the
	 * body under "RESPONSE" and an error code under "ERROR".
	 */
	private CGNClient client = new CGNClient();
	/**
	 * Observers are notified whenever a new ticker or header bitmap arrives, so views can redraw
	 * from the static getters.
	 */
	private State state = new State();
	/**
	 * A single worker thread, so scheduled fetches never overlap each other. It is shut down in
	 * onDestroy.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	/**
	 * The handler is built during field initialisation on the main thread, so it is bound to the
	 * main looper and updates the static fields there. A missing "ERROR" reads as 0, so only a
	 * missing body or a nonzero code skips parsing.
	 */
	private final Handler propertyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String bundleResult = msg.getData().getString("RESPONSE");
			int error = msg.getData().getInt("ERROR");
			if (bundleResult != null && (error == 0)) {
				PropertiesParser parser = new PropertiesParser();
				parser.parse(bundleResult);
				// terminalMap is also written by propertyJSONHandler, so whichever reply is
				// handled last decides the value.
				locationList = parser.getLocationList();
				mainContact = parser.getContact();
				terminalMap = parser.getTerminalMapUrl();
				parkingMap = parser.getParkingMapUrl();
			}
		}
	};

	/**
	 * Replaces the shared ticker and then notifies observers so the views showing it can refresh.
	 */
	private final Handler tickerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String bundleResult = msg.getData().getString("RESPONSE");
			int error = msg.getData().getInt("ERROR");
			if (bundleResult != null && (error == 0)) {
				JSONParser parser = new JSONParser();
				ticker = parser.parseTicker(bundleResult);
				state.notifyObservers();
			}
		}
	};

	/**
	 * Reads the density-specific keys from the JSON properties. For example, on an XXHDPI device
	 * it reads "headerimg3x" and "terminalmap3x". A key that is absent yields null, so setPicofday
	 * does nothing and getTerminalMap falls back to its built address.
	 */
	private final Handler propertyJSONHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String bundleResult = msg.getData().getString("RESPONSE");
			int error = msg.getData().getInt("ERROR");
			if (bundleResult != null && (error == 0)) {
				JSONParser parser = new JSONParser();
				Map<String,String> images = parser.parseProperties(bundleResult);
				picofday = images.get(getPictureKey());
				terminalMap = images.get(getTerminalMapKey());
				setPicofday();
			}
		}
	};

	/**
	 * Stays null until registerGoogleApiClient builds it, and onStart and onStop test for that
	 * null before connecting or disconnecting.
	 */
	protected GoogleApiClient mGoogleApiClient;
	protected ArrayList<Geofence> mGeofenceList;
	private PendingIntent mGeofencePendingIntent;
	private boolean mGeofencesAdded = true;
	/**
	 * These codes are compared with the "native_ios" query parameter in goToDeeplink. For example,
	 * goto00, goto01 and goto02 open tab 0 with flight button 0, 1 or 2, while goto1 to goto4
	 * select tabs 1 to 4.
	 */
	public static String DEEPLINK_DEPARTURE = "goto00";
	public static String DEEPLINK_ARRIVAL = "goto01";
	public static String DEEPLINK_SEARCH = "goto02";
	public static String DEEPLINK_PARKING = "goto1";
	public static String DEEPLINK_NEWS = "goto2";
	public static String DEEPLINK_COUPONS = "goto3";
	public static String DEEPLINK_INFO = "goto4";

	public static String DEEPLINK_POSITIONPLAN = "goto41";
	public static String DEEPLINK_GUIDE = "goto42";

	public static String DEEPLINK_BACK = "back";
	public static String DEEPLINK_TERMINALMAP = "terminalmap";

	/**
	 * These fields are static, so they outlive a recreated activity in the same process. They are
	 * also written to the instance bundle so they survive a process restart. The bitmap is not
	 * saved and is downloaded again instead.
	 */
	private static ArrayList<Location> locationList = new ArrayList<Location>();
	
	private static Bitmap picofdayBitmap = null;
	private static String picofday,terminalMap,parkingMap;
	private static Contact mainContact = null;
	private static Ticker ticker;
	private DBHelper dbHelper; 
	
	private boolean isXHDPI,isXXHDPI;
	
	/**
	 * Used when no server value has arrived or it is empty. Language "3" selects image variant 3
	 * and any other language selects variant 1. The result is stored back into terminalMap, so
	 * later calls and onSaveInstanceState see the same address.
	 */
	public static String getTerminalMap(){
		if(terminalMap == null || terminalMap.isEmpty()){
			terminalMap = "https://www.airport.example/fileadmin/templates/images/iphone/iphone_terminalwegweiser_"+
					(UserUtil.getLanguage().equals("3") ? "3" : "1")+".png";
		}
		return terminalMap;
	}
	
	public String getPictureKey(){
		// XXHDPI is checked first, so a device flagged as both gets the 3x key. Neither flag gives
		// the plain key.
		return isXXHDPI ? "headerimg3x" : isXHDPI ? "headerimg2x" : "headerimg";
	}



	public String getTerminalMapKey(){
		return isXXHDPI ? "terminalmap3x" : isXHDPI ? "terminalmap2x" : "terminalmap";
	}
	
	/**
     * save instance
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
      {
        // Every fetched value except the bitmap is stored here. onCreate reads these back under
        // the same keys and then reloads the bitmap from picofday.
        savedInstanceState.putParcelableArrayList("loclist", locationList);
        savedInstanceState.putString("picofday", picofday);
        savedInstanceState.putString("terminalMap", terminalMap);
        savedInstanceState.putString("parkingMap", parkingMap);
        savedInstanceState.putParcelable("contact", mainContact);
        savedInstanceState.putParcelable("ticker", ticker);
        super.onSaveInstanceState(savedInstanceState);
      }
    
    public void updateProperties(boolean forceUpdate){
    	// onCreate passes false. After a restore with a non-empty location list, nothing is
    	// fetched and no repeating schedule starts.
    	if(forceUpdate || locationList == null || locationList.size() == 0){
    		Runnable r = new Runnable() {
    			@Override
    			public void run() {
    				// The three requests run one after another on the background thread, and each
    				// reply is delivered to its own handler.
    				client.requestResponse(UserUtil.getLanguage(),"PROPERTIES", propertyHandler);
    				client.requestResponse(UserUtil.appendUUIDParameter(getString(R.string.properties_json_url),TabActivity.this), propertyJSONHandler);
    				client.requestResponse(UserUtil.appendUUIDParameter(getString(R.string.ticker_url),TabActivity.this), tickerHandler);
    			}
    		};
    		new Thread(r).start();
    		// The runnable is executed twice at start: once on the new thread and once immediately
    		// by the scheduler, since the initial delay is zero. After that the scheduler repeats
    		// it every 300 seconds until the activity is destroyed. Each call to this method with a
    		// true flag adds another repeating schedule on the same single-thread scheduler.
    		scheduler.scheduleAtFixedRate(r,0,300,TimeUnit.SECONDS);
    	}
    }
    
    /**
     * Downloads the header image on a new thread whenever a non-empty address is known.
     * picofdayBitmap is overwritten even when the load returns null, but observers are told only
     * when a bitmap was loaded, on the UI thread.
     */
    private void setPicofday(){
    	if(picofday !=null && picofday.length() != 0){
	    	  try{	  	  
	    	    Thread loadthread = new Thread(new Runnable() {		
	    	      @Override
	    	      public void run() {
	    	      try {
	  	  	        picofdayBitmap = BitmapUtil.loadBitmap(new URL(picofday));
	  	  	        if(picofdayBitmap != null){
	  	  	        	runOnUiThread(new Runnable() {
	    	    	      @Override
	    	    	      public void run() {
	    	    	    	  state.notifyObservers();
	    	    	      }
	    	    	    });
	    	  	        }
	    	      } catch (MalformedURLException e) {
	    	    		// The outer try only covers creating and starting the thread. Exceptions
	    	    		// thrown inside run do not reach it and go to the thread's
	    	    		// uncaught-exception handler.
	    	    		Log.e(CGN_TAG,e.toString(),e);
	    	      }
	    	      }
	    	      });
	    	  loadthread.start(); 
	    	  }
	    	  catch(Exception ex){
	    		  Log.e(CGN_TAG,ex.toString(),ex);
	    	  }
    	}
    }

	public State getState() {
		return state;
	}
	
	public Bitmap getPicofdayBitmap(){
		return picofdayBitmap;
	}
	
	public static Ticker getTicker(){
		return ticker;
	}
    
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // Installed before any other setup so that crashes during the rest of onCreate also go
	    // through this handler.
	    Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
		CrashReportActivity.checkForCrashReport(this);
		// The default font has to be configured before setContentView inflates views.
		// attachBaseContext wraps the context so the font is applied.
		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
		        .setDefaultFontPath("simplecgnregular-webfont.ttf")
		        .setFontAttrId(R.attr.fontPath)
		        .build());

		// The density flags are read before any fetch starts, because propertyJSONHandler needs
		// getPictureKey and getTerminalMapKey.
		isXHDPI = getResources().getBoolean(R.bool.isHDPI);
		isXXHDPI = getResources().getBoolean(R.bool.isXXHDPI);

		// Restored values overwrite the static fields, and the header image is downloaded again
		// from the restored address.
		if(savedInstanceState != null){
			locationList = savedInstanceState.getParcelableArrayList("loclist");
			picofday     = savedInstanceState.getString("picofday");
			terminalMap     = savedInstanceState.getString("terminalMap");
			parkingMap     = savedInstanceState.getString("parkingMap");
			mainContact     = savedInstanceState.getParcelable("contact");
			ticker     = savedInstanceState.getParcelable("ticker");
			setPicofday(); 
		}
		this.verifyPermissions();
		//always load ticker and properties
		updateProperties(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
 
		// Tabs are added in the order of the icon arrays, and tag "tabN" belongs to position N-1.
		// onKeyDown and onSupportNavigateUp rebuild the tag as "tab" + (selectedTab + 1), so these
		// tags and this order must stay in step.
		mTabHost = (FragmentTabHost) findViewById(R.id.tabHost);
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

		mTabHost.addTab(mTabHost.newTabSpec("tab1").setIndicator(getTabIndicator(mTabHost.getContext(), R.string.menu_depart, drawables[0])),FlightFragment.class, null);

		mTabHost.addTab(mTabHost.newTabSpec("tab2").setIndicator(getTabIndicator(mTabHost.getContext(), R.string.menu_parking, drawables[1])),ParkingFragment.class, null);
		
		mTabHost.addTab(mTabHost.newTabSpec("tab3").setIndicator(getTabIndicator(mTabHost.getContext(), R.string.title_news, drawables[2])),NewsFragment.class, null);
	    
		mTabHost.addTab(mTabHost.newTabSpec("tab4").setIndicator(getTabIndicator(mTabHost.getContext(), R.string.coupons, drawables[3])),CouponsFragment.class, null);
	   
		mTabHost.addTab(mTabHost.newTabSpec("tab5").setIndicator(getTabIndicator(mTabHost.getContext(), R.string.infos, drawables[4])),InfoFragment.class, null);
		
		mTabHost.setOnTabChangedListener(this);

		// No tab-change event fires for the first tab, so its highlighted icon is set by hand.
		highlight(0);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.actionbarview);
		// Keeps the action bar's up arrow in step with the fragment back stack.
		getSupportFragmentManager().addOnBackStackChangedListener(this);

		getSupportActionBar().setHomeButtonEnabled(true); 
		shouldDisplayHomeUp();

		// Get the geofences used. Geofence data is hard coded in Constants.
		mGeofenceList = new ArrayList<Geofence>();
		mGeofencePendingIntent = null;
		//get location shared prefs
		// Kick off the request to build GoogleApiClient.
		registerGoogleApiClient();

		Intent intent = this.getIntent();
		if(intent != null){
			String targeturl = intent.getStringExtra("target");
			if(targeturl != null){
				final Uri uri = Uri.parse(targeturl);
				uri.getQueryParameter("native_ios");
				// Only targets whose host is "in_app" are routed. Other hosts are ignored. The tab
				// host creates the tabs' fragments when its window attaches, so the link is
				// followed after that.
				if("in_app".equals(uri.getHost())){
					mTabHost.post(new Runnable() {
						@Override
						public void run() {
							getSupportFragmentManager().executePendingTransactions();
							goToDeeplink(uri);
						}
					});
				}
			}
		}
	}

	/**
	 * Also called after the location permission is granted, so that the client can be built once
	 * permission exists.
	 */
	public void registerGoogleApiClient() {
		SharedPreferences sharedPref = getSharedPreferences("geo", Context.MODE_PRIVATE);
		boolean geocodeRegistered = sharedPref.getBoolean("geocode", false);
		// Geofences are registered only until onResult stores "geocode" as true. After that the
		// client is not built, so onStart and onStop skip connect and disconnect. A client built
		// earlier by this activity, with its geofences, is kept.
		if(!geocodeRegistered && mGoogleApiClient == null){
			populateGeofenceList();
			buildGoogleApiClient();
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
	    super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}
	
	/**
	 * The parameter decides the target. A missing parameter or an unknown code leaves the current
	 * tab unchanged, because each test calls equals on the constant. For the flight cases the tab
	 * is selected first so that the fragment tagged "tab1" can be looked up, and the caller runs
	 * pending transactions first so that fragment exists. For example, "?native_ios=goto01"
	 * selects tab 0 and then flight button 1.
	 */
	public void goToDeeplink(Uri uri){
		String native_ios = uri.getQueryParameter("native_ios");
		if(DEEPLINK_DEPARTURE.equals(native_ios)){
			selectTab(0);
			FlightFragment fragment = (FlightFragment)getSupportFragmentManager().findFragmentByTag("tab1");
			fragment.setButtonIndex(0);
		} else if(DEEPLINK_ARRIVAL.equals(native_ios)){
			selectTab(0);
			FlightFragment fragment = (FlightFragment)getSupportFragmentManager().findFragmentByTag("tab1");
			fragment.setButtonIndex(1);
		} else if(DEEPLINK_SEARCH.equals(native_ios)){
			selectTab(0);
			FlightFragment fragment = (FlightFragment)getSupportFragmentManager().findFragmentByTag("tab1");
			fragment.setButtonIndex(2);
		} else if(DEEPLINK_PARKING.equals(native_ios)){
			selectTab(1);
		} else if(DEEPLINK_COUPONS.equals(native_ios)){
			selectTab(3);
		} else if(DEEPLINK_INFO.equals(native_ios)){
			selectTab(4);
		} else if(DEEPLINK_NEWS.equals(native_ios)){
			selectTab(2);
		}
	}

	/**
	 * setCurrentTab only fires onTabChanged when the tab actually changes, so highlight is called
	 * directly as well. That way the icon and selectedTab are also right when the same tab is
	 * selected again.
	 */
	public void selectTab(int i){
		mTabHost.setCurrentTab(i);
        highlight(i);
	}

	/**
	 * Grey icons, indexed by tab position. reset uses them for unselected tabs.
	 */
	private int drawables[] = { R.drawable.plane_grey, R.drawable.car_grey,
			R.drawable.news_grey, R.drawable.coupon_grey, R.drawable.info_grey };

	/**
	 * Coloured icons with the same indexing, used by highlight for the selected tab.
	 */
	private int drawablesHighlight[] = { R.drawable.plane,
			R.drawable.car, R.drawable.news, R.drawable.coupon,
			R.drawable.info };

	/**
	 * Inflates the shared tab layout and fills its icon and title. There is no parent view,
	 * because the tab host attaches the view itself.
	 */
	private View getTabIndicator(Context context, int title, int icon) {

		View view = LayoutInflater.from(context).inflate(R.layout.tab, null);
		ImageView iv = (ImageView) view.findViewById(R.id.icon);
		iv.setImageResource(icon);
		TextView tv = (TextView) view.findViewById(R.id.text);
		tv.setText(title);
		return view;
	}

    
	private FragmentTabHost mTabHost;

	/**
	 * Shows a DetailsFragment in the details container and adds it to the back stack, so back or
	 * up removes it and the up arrow appears. The animation arguments fade in on enter and fade
	 * out on pop-exit. Pending transactions are run before returning, so the fragment exists when
	 * the caller continues.
	 */
	@Override
	public void onFlightSelected(Flight flight, int mode, Fragment caller) {
		 // Begin a transaction
		 Bundle args = new Bundle();
		 args.putInt(DetailsFragment.MODE,mode);
		 args.putParcelable(DetailsFragment.FLIGHT,flight);
		 Fragment newFragment = Fragment.instantiate(this, DetailsFragment.class.getName(), args);
		 FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	     transaction.setCustomAnimations(android.R.anim.fade_in,0,0,android.R.anim.fade_out);
	     transaction.replace(R.id.details_container,newFragment);
	     transaction.addToBackStack(null);
	     transaction.commit();
		 getSupportFragmentManager().executePendingTransactions();
	}

	
	
	@Override
	public void onSearch(Search search, Fragment caller) {
		 // Works like onFlightSelected but puts a FlightSearchResultFragment into the
		 // search-result container, with the search passed under the "search" key.
		 Bundle args = new Bundle();
		 args.putParcelable("search",search);
		 Fragment newFragment = Fragment.instantiate(this, FlightSearchResultFragment.class.getName(), args);
		 FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	     transaction.setCustomAnimations(android.R.anim.fade_in,0,0,android.R.anim.fade_out);
	     transaction.replace(R.id.search_result_container,newFragment);
	     transaction.addToBackStack(null);	     
	     transaction.commit();
		 getSupportFragmentManager().executePendingTransactions();		
	}



	/**
	 * Switches the content below the flight buttons. Whatever the activity's fragment manager
	 * holds in the bottom container is removed first. The fragment class name is used as the tag,
	 * so a fragment found under that tag in the caller's child manager is placed again instead of
	 * creating a new one. No back-stack entry is added, so switching buttons does not enable the
	 * up arrow.
	 */
	@Override
	public void onFlightButtonSelected(Class clazz, Fragment caller) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Check if the fragment is already initialized
        Fragment fragment = caller.getChildFragmentManager().findFragmentByTag(clazz.getName());
        Fragment f = getSupportFragmentManager().findFragmentById(
    		   R.id.bottom_fragment_container);
        if (f != null)
            ft.remove(f);
        if (fragment == null){
            // If not, instantiate and add it to the activity
        	fragment = Fragment.instantiate(this, clazz.getName(), null);
            ft.add(R.id.bottom_fragment_container, fragment, clazz.getName());
        }
        else{
            // If it exists, put it into the container again
        	ft.replace(R.id.bottom_fragment_container, fragment,clazz.getName());
        }     
        ft.setCustomAnimations(android.R.anim.fade_in,0,0,android.R.anim.fade_out);
        ft.commit();
		caller.getChildFragmentManager().executePendingTransactions();		
	}
	
	/**
	 * Clears the tab-host reference and releases the flight store if onStop has not already done
	 * so.
	 */
	@Override
	  public void onDestroy() {
	    super.onDestroy();
	    // The repeating fetch of properties and ticker ends with the activity.
	    scheduler.shutdownNow();
	    mTabHost = null;
	    if(dbHelper != null){
	    	dbHelper.cleanup();
	      	dbHelper = null;
	    }
	  }


	  /**
	   * The geofence client is connected only if it was built. The resulting connection triggers
	   * onConnected and the geofence request.
	   */
	  @Override
	  public void onStart() {
	    if(mGoogleApiClient != null){
	      mGoogleApiClient.connect();  
	    }
	    // The flight store is recreated here and in onResumeFragments, whichever runs first after
	    // onStop released it.
	    if(dbHelper == null){
	    	dbHelper = new DBHelper(this);
	    }
	    
	    super.onStart();
	  }
	  
	  @Override
	  public void onStop() {
	    // Disconnecting here pairs with the connect call in onStart. The store is released so it
	    // exists only while the activity is started.
	    if(mGoogleApiClient != null){
	      mGoogleApiClient.disconnect();   
	    }
	    if(dbHelper != null){
	      dbHelper.cleanup();
	      dbHelper = null;
	    }
	    super.onStop();
	  }
	  
	  
	  
	  @Override
	  public void onResumeFragments() {
	    if(dbHelper == null){
	      dbHelper = new DBHelper(this);    
	    }
	    super.onResumeFragments();
	  }
	  


	/**
	 * Insert, update and remove do nothing while the store is released, that is, after onStop and
	 * before the next onStart.
	 */
	@Override
	  public void insertFlight(Flight flight) {
	      if (dbHelper != null) {
	         dbHelper.insertFlight(flight);
	      }
	  }
	  @Override
	  public void updateFlight(Flight flight) {
	    if (dbHelper != null) {
	       dbHelper.updateFlight(flight);
	    }
	  }
	  
	  /**
	   * getFlights and flightExists use the store directly, so they must only be called while the
	   * activity is started.
	   */
	  @Override
	  public List<Flight> getFlights() {
	    return dbHelper.getFlights();
	  }
	  
	  @Override
	  public boolean flightExists(Flight flight) {
	    return dbHelper.flightExists(flight);
	  }
	  
	  @Override
	  public void removeFlight(Flight flight) {
	    if (dbHelper != null) {
	       dbHelper.removeFlight(flight);
	    }
	  }

	  /**
	   * Forwards to whichever fragment sits in the bottom container, if there is one. The cast
	   * requires that fragment to be a FlightFragmentTemplate.
	   */
	  @Override
	  public void notifyListeners(){
		  FlightFragmentTemplate frag = (FlightFragmentTemplate) getSupportFragmentManager().findFragmentById(R.id.bottom_fragment_container);
		  if(frag != null){
			  frag.notifyObservers();
		  }
	  }
	  
	  @Override
	  public void refreshBookmarks(){
		  FlightFragmentTemplate frag = (FlightFragmentTemplate) getSupportFragmentManager().findFragmentById(R.id.bottom_fragment_container);
		  if(frag != null){
			  frag.refreshBookmarks();
		  }
	  }
	  /**
	   * Hides the up arrow on every tab switch. It then gives the current tab the highlighted icon
	   * and every other tab the grey one, which also updates selectedTab through highlight.
	   */
	  @Override
	  public void onTabChanged(String tabId) {
		  getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		    for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
		        if (mTabHost.getCurrentTab() == i) {
		            highlight(i);
		        } else {
		            reset(i);
		        }
		    }
	  } 
	  
	  private void reset(int i) {
	        ImageView iv = (ImageView) mTabHost.getTabWidget()
	                .getChildAt(i)
	                .findViewById(R.id.icon);
	        iv.setImageResource(drawables[i]);
	    };

	    /**
	     * Set only by highlight. It is the position used to find the current tab's fragment by its
	     * "tab" tag.
	     */
	    int selectedTab =0;
	    
	    private void highlight(int i) {
	        selectedTab = i;
	    	ImageView iv = (ImageView) mTabHost.getTabWidget()
	                .getChildAt(i)
	                .findViewById(R.id.icon);
	        iv.setImageResource(drawablesHighlight[i]);

	    };

	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // The home item is handed to the superclass like every other item. Up navigation is
	        // handled in onSupportNavigateUp.
	        switch (item.getItemId()) {
	            case android.R.id.home:
	            	return super.onOptionsItemSelected(item);

	        }
	        return super.onOptionsItemSelected(item);
	    }
	    
	    /* (non-Javadoc)
	     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	     * navigate back in webview if possible;
	     */
	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // The back key first steps back in the current tab's web history when that tab's
	        // fragment is a WebViewTemplate that can go back, and consumes the key. Otherwise the
	        // default handling applies.
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
	        	String tab = "tab"+(selectedTab+1);
	        	Fragment fragment = getSupportFragmentManager().findFragmentByTag(tab);
	        	if(fragment == null){
	        		return super.onKeyDown(keyCode, event);
	        	}
	        	if(fragment instanceof WebViewTemplate){
	        		if(((WebViewTemplate)fragment).canGoBack()){
	        		   ((WebViewTemplate)fragment).goBack();
	        		   return true;
	        		}
	        	} 
	        }
	        return super.onKeyDown(keyCode, event);
	    }
	    
		@Override
		public void onBackStackChanged() {
			shouldDisplayHomeUp();
		}
		
		public void shouldDisplayHomeUp(){
		    // The up arrow is shown only while at least one details or search-result fragment is
		    // on the back stack.
		    boolean canback = getSupportFragmentManager().getBackStackEntryCount()>0;
		    getSupportActionBar().setDisplayHomeAsUpEnabled(canback);
		}
		
		@Override
		public boolean onSupportNavigateUp(){
			// Popping the back stack comes first, and web history only when the stack is empty.
			// Returning true in every case means up never finishes the activity.
			if(getSupportFragmentManager().getBackStackEntryCount()>0){
				getSupportFragmentManager().popBackStack();  			
    		} else{
    		    String tab = "tab"+(selectedTab+1);
	        	Fragment fragment = getSupportFragmentManager().findFragmentByTag(tab);
	        	if(fragment != null){
	        		if(fragment instanceof WebViewTemplate){
	        			if(((WebViewTemplate)fragment).canGoBack()){
	        				((WebViewTemplate)fragment).goBack();
	        			}
	        		}
	        	}
    		}
			return true;
		}
		
		/**
		 * Runs from onCreate on every launch. Any permission request happens only after the dialog
		 * shown by verifyLocation is dismissed.
		 */
		private void verifyPermissions(){
			verifyLocation();
			permissionsFullfilled();
		}
		
		private void permissionsFullfilled(){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if((ContextCompat.checkSelfPermission(this,
						Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		                   && (ContextCompat.checkSelfPermission(this,
		                		   Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)){
				}
			}
		}
		
		@Override
		public void onRequestPermissionsResult(int requestCode,
		        String permissions[], int[] grantResults) {
		    // Request code 1 is the one used by verifyLocation. Other codes are ignored.
		    switch (requestCode) {
		        case 1: {
		            // If request is cancelled, the result arrays are empty.
		            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		                Log.d(CGN_TAG,"coarse location permission granted");
		                registerGoogleApiClient();
		            } else {
		                SharedPreferences sharedPref = getSharedPreferences("geo", Context.MODE_PRIVATE);
		         		SharedPreferences.Editor editor = sharedPref.edit();
		         		editor.putBoolean("lreject", true);
		         		editor.commit();
		         		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		         		builder.setTitle(R.string.geo_title);
		         		builder.setMessage(R.string.geo_noloc);
		         		builder.setPositiveButton(android.R.string.ok, null);
		         		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
		         			@Override
		         			public void onDismiss(DialogInterface dialog) {
		         			}
		         		});
		         		builder.show();
		                // permission denied
		            }
		            return;
		        }
		    }
		}
		
		/**
		 * On Android M and later, when either location permission is missing and the user has not
		 * refused before, an explanation dialog is shown. The system request is sent when the
		 * dialog is dismissed, by the OK button or otherwise. Earlier versions skip the whole
		 * check.
		 */
		private void verifyLocation(){
			//check for the location to be permitted
			 SharedPreferences sharedPref = this.getSharedPreferences("geo", Context.MODE_PRIVATE);
			 boolean locationPermissionRejected = sharedPref.getBoolean("lreject", false);
			 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		         if(!locationPermissionRejected && 
		           ((ContextCompat.checkSelfPermission(this,
		                   android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		           || (ContextCompat.checkSelfPermission(this,
		        		   android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED))){
		        	// Asks for permission
		     		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		     		builder.setTitle(R.string.geo_alert_title);
		     		builder.setMessage(R.string.geo_alert_message);
		     		builder.setPositiveButton(android.R.string.ok, null);
		     		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
		     			@Override
		     			public void onDismiss(DialogInterface dialog) {
		     				ActivityCompat.requestPermissions(TabActivity.this,new String[] { Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION }, 1);
		     			}
		     		});
		            builder.show();
		         }
			 }
		}
		
		
		/**
		 * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
		 * LocationServices API.
		 */
		protected synchronized void buildGoogleApiClient() {
			// Callbacks go to this activity: onConnected, onConnectionSuspended and
			// onConnectionFailed.
			mGoogleApiClient = new GoogleApiClient.Builder(this)
		              .addConnectionCallbacks(this)
		              .addOnConnectionFailedListener(this)
		              .addApi(LocationServices.API)
		              .build();
		}
		
		/**
		 * Runs after every successful connect from onStart. Each one sends the geofence request
		 * again while this client exists.
		 */
		@Override
		public void onConnected(Bundle connectionHint) {
			Log.i(CGN_TAG, "Connected to GoogleApiClient");
			addGeofences();
		}
		
		@Override
		public void onConnectionFailed(ConnectionResult result) {
			    Log.i(CGN_TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
		}
		
		@Override
		public void onConnectionSuspended(int cause) {
			    // The connection to Google Play services was lost for some reason. We call connect() to
			    // attempt to re-establish the connection.
			    Log.i(CGN_TAG, "Connection suspended");
			    mGoogleApiClient.connect();
		}
		
		/**
		 * Builds and returns a GeofencingRequest. Specifies the list of geofences to be monitored.
		 * Also specifies how the geofence notifications are initially triggered.
		 */
		private GeofencingRequest getGeofencingRequest() {
			GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
			// The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a
			// GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
			// is already inside that geofence.
			builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
			// Add the geofences to be monitored by geofencing service.
			builder.addGeofences(mGeofenceList);
			// Return a GeofencingRequest.
			return builder.build();
		}
		
		/**
		 * Adds geofences, which sets alerts to be notified when the device enters one of the
		 * specified geofences. Handles the success or failure results returned by addGeofences().
		 */
		public void addGeofences() {
			// When the client is not connected, the user sees the no-network notice and nothing is
			// sent. A SecurityException from missing location permission is logged rather than
			// thrown. The outcome arrives in onResult.
			if (!mGoogleApiClient.isConnected()) {
				UserUtil.noNetworkNotify(this);
			    return;
			}
			try {
				LocationServices.GeofencingApi.addGeofences(mGoogleApiClient,getGeofencingRequest(), getGeofencePendingIntent()).setResultCallback(this);
			} catch (SecurityException securityException) {
				logSecurityException(securityException);
			}
		}
		/**
		 * Gets a PendingIntent to send with the request to add or remove Geofences. Location Services
		 * issues the Intent inside this PendingIntent whenever a geofence transition occurs for the
		 * current list of geofences.
		 *
		 * @return A PendingIntent for the IntentService that handles geofence transitions.
		 */
		private PendingIntent getGeofencePendingIntent() {
			// Reuse the PendingIntent if we already have it.
			if (mGeofencePendingIntent != null) {
			      return mGeofencePendingIntent;
			}
			
			// Request code 0 and FLAG_UPDATE_CURRENT let the same pending intent for the
			// transition service be returned on every call.
			Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);
			// We use FLAG_UPDATE_CURRENT so that we get the same pending intent back when calling
			// addGeofences() and removeGeofences().
			return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		private void logSecurityException(SecurityException securityException) {
			Log.e(CGN_TAG, "Invalid location permission. " +
			        "You need to use ACCESS_FINE_LOCATION with geofences", securityException);
		}
		
		/**
		* Builds the geofences from the landmarks hard coded in Constants.
		*/
		public void populateGeofenceList() {
			// Appends one geofence per landmark, with the landmark's key as request id and a
			// radius of 2000 metres. It is only called while mGoogleApiClient is null, so each
			// activity instance fills the list at most once.
			for (Map.Entry<String, LatLng> entry : Constants.CGN_AREA_LANDMARKS.entrySet()) {
	
	            mGeofenceList.add(new Geofence.Builder()
	                // Set the request ID of the geofence. This is a string to identify this
	                // geofence.
	                .setRequestId(entry.getKey())
	
	                // Set the circular region of this geofence.
	                .setCircularRegion(
	                    entry.getValue().latitude,
	                    entry.getValue().longitude,
	                    2000.0f
	                )
	
	                // The geofence never expires.
	                .setExpirationDuration(Geofence.NEVER_EXPIRE)
	
	                // Set the transition types of interest. Alerts are only generated for these
	                // transition. Only entry transitions are tracked.
	                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
	
	                // Create the geofence.
	                .build());
	        }
		}

		/**
		 * Runs when the result of calling addGeofences() becomes available.
		 * It can complete successfully or with an error.
		 *
		 */
		@Override
		public void onResult(Status status) {
			// Success stores "geocode" as true, which makes registerGoogleApiClient skip building
			// the client on later launches. A failure only logs the resolved message, so
			// registration is tried again next time.
			if (status.isSuccess()) {
				// Update state and save in shared preferences.
				SharedPreferences sharedPref = getSharedPreferences("geo", Context.MODE_PRIVATE);
	        	SharedPreferences.Editor editor = sharedPref.edit();
	        	editor.putBoolean("geocode", true);
	        	editor.commit();
	
			} else {
				// Resolve a user-friendly message for the error status code and log it.
	        	Log.e(CGN_TAG, GeofenceErrorMessages.getErrorString(this,status.getStatusCode()));
			}
		}

}
