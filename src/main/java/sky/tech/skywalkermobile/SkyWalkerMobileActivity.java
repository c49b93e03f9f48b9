package sky.tech.skywalkermobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import sky.tech.skywalkermobile.fragments.MapFragment;
import sky.tech.skywalkermobile.fragments.MetersFragment;
import sky.tech.skywalkermobile.fragments.SettingsFragment;
import sky.tech.skywalkermobile.locationmanager.SWLocationManager;
import sky.tech.skywalkermobile.model.Flight;
import sky.tech.skywalkermobile.model.Spot;
import sky.tech.skywalkermobile.networkmanager.ResponseCode;
import sky.tech.skywalkermobile.networkmanager.RideService;
import sky.tech.skywalkermobile.networkmanager.RideServiceActions;
import sky.tech.skywalkermobile.networkmanager.TransportTypeJsonParser;
import sky.tech.skywalkermobile.networkmanager.protocol.AllFlightsTask;
import sky.tech.skywalkermobile.networkmanager.protocol.SynchronizeFlightsTask;
import sky.tech.skywalkermobile.profilemanager.SWProfileManager;
import sky.tech.skywalkermobile.recordermanager.SWRecorderManager;
import sky.tech.skywalkermobile.sensormanager.SWSensorManager;
import sky.tech.skywalkermobile.utils.AnalyticsApplication;

/**
 * This the main activity of the SkyWalkerMobile application. It starts and binds the RideService
 * service that records the user flights, and synchronizes locally saved rides with the server
 * when an internet connection is available.
 */
public class SkyWalkerMobileActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
                    AllFlightsTask.AllFlightsTaskCallBack,
                    MetersFragment.Callbacks,
                    RideService.Callbacks,
                    MapFragment.Callbacks,
                    SynchronizeFlightsTask.SynchronizeFlightsTaskCallBack,
                    AccountManagerCallback<Bundle> {
    /**
     * The request code to start the NewFlightActivity that gathers information about transport
     * type and device serial number in order to start a flight
     */
    public static final int NEW_FLIGHT_DIALOG_REQUEST = 1;

    /**
     * The request code to start the SettingsActivity
     */
    public static final int SETTINGS_DIALOG_REQUEST = 2;

    /**
     * The request code to start the HistoryActivity that displays users flights on a map and on a
     * ListView
     */
    public static final int HISTORY_REQUEST = 3;

    /**
     * The server address
     */
    public static final String SERVER_ADDRESS      = "sky.tech.skywalkermobile.SkyWalkerMobileActivity.serverAddress";

    /**
     * The server secured HTTPS port
     */
    public static final String SERVER_HTTPS_PORT = "sky.tech.skywalkermobile.SkyWalkerMobileActivity.serverHttpsPort";

    /**
     * The server url to the root of the server
     */
    public static final String SERVER_ROOT_URL     = "sky.tech.skywalkermobile.SkyWalkerMobileActivity.serverRootUrl";

    /**
     * The tag string to save the activity status when losing focus
     */
    public static final String  KEY_CURRENT_ACCOUNT = "sky.tech.skywalkermobile.SkyWalkerMobileActivity.KEY_CURRENT_ACCOUNT";

    /**
     * The tag string to save the activity status when losing focus
     */
    private static final String  SW_LOCATION_MANAGER = "sky.tech.skywalkermobile.SkyWalkerMobileActivity.swLocationManager";

    /**
     * The tag string to save the activity status when losing focus
     */
    private static final String  ERROR_DIALOG = "sky.tech.skywalkermobile.SkyWalkerMobileActivity.errorDialog";

    private static final String  LOADING_DIALOG = "sky.tech.skywalkermobile.SkyWalkerMobileActivity.loadingDialog";

    /**
     * The tag string to save the activity status when losing focus
     */
    private static final String LAUNCH_USER_FLIGHTS_AFTER_LOG_IN = "sky.tech.skywalkermobile.SkyWalkerMobileActivity.launchUserFlightsAfterLogIn";

    private static final String KEY_FLIGHTS_ACCOUNT_HISTORY = "sky.tech.skywalkermobile.SkyWalkerMobileActivity.KEY_FLIGHT_ACCOUNT_HISTORY";

    /**
     * The tag string to save the activity status when losing focus
     */
    private static final String LAUNCH_NEW_FLIGHT_AFTER_SYNC = "sky.tech.skywalkermobile.SkyWalkerMobileActivity.launchNewFlightAfterSync";

    /**
     * The tag string to save the activity status when losing focus
     */
    private static final String LAUNCH_NEW_FLIGHT_AFTER_LOG_IN = "sky.tech.skywalkermobile.SkyWalkerMobileActivity.launchNewFlightAfterLogIn";

    /**
     * The key of the flight information passed to the ReplayActivity
     */
    private final static String KEY_FLIGHT_INFOS     = "sky.tech.skywalkermobile.HistoryActivity.KEY_FLIGHT_INFOS";

    /**
     * The key of the flight spots passed to the ReplayActivity
     */
    private final static String KEY_FLIGHT_SPOTS  = "sky.tech.skywalkermobile.HistoryActivity.KEY_FLIGHT_SPOTS";

    /**
     * The key telling the ReplayActivity whether to show the delete icon
     */
    private final static String DELETE_ICON  = "sky.tech.skywalkermobile.HistoryActivity.DELETE_ICON";

    /**
     * The key of the mappings from server Ids to transport type names
     */
    public static final String TRANSPORT_TYPES = "sky.tech.skywalkermobile.SkyWalkerMobileActivity" +
            ".transportTypes";

    /**
     * The tag string to save information about the transport type id when a RideService is launched
     */
    public static final String KEY_TRANSPORT_TYPE_ID = "sky.tech.skywalkermobile" +
            ".SkyWalkerMobileActivity.KEY_TRANSPORT_TYPE_ID";

    /**
     * The tag string to save information about the registration prefix when a RideService is launched
     */
    public static final String KEY_REGISTRATION_PREFIX     = "sky.tech.skywalkermobile" +
            ".SkyWalkerMobileActivity.KEY_REGISTRATION_PREFIX";

    /**
     * The tag string to save information about the registration mark when a RideService is launched
     */
    public static final String KEY_REGISTRATION_MARK     = "sky.tech.skywalkermobile" +
            ".SkyWalkerMobileActivity.KEY_REGISTRATION_MARK";

    /**
     * The tag string to save information about the internet availability
     * when a RideService is launched
     */
    public static final String KEY_INTERNET_AVAILABILITY = "sky.tech.skywalkermobile" +
            ".SkyWalkerMobileActivity.INTERNET_AVAILABILITY";

    /**
     * The tag string to save information about the availability of a pressure sensor
     * to user settings activity
     */
    public static final String KEY_PRESSURE_SENSOR_AVAILABLE = "sky.tech.skywalkermobile" +
            ".SkyWalkerMobileActivity.KEY_PRESSURE_SENSOR_AVAILABLE";

    /**
     * The labels displayed in the drawer when user is connected
     */
    private String [] connectedDrawerLabels;

    /**
     * The labels displayed in the drawer when user is not connected
     */
    private String [] unconnectedDrawerLabels;

    /**
     * The support FragmentManager of this activity
     */
    public static FragmentManager fragmentManager;

    /**
     * The main user interface composed of a map, a meters fragment and a drawer
     */
    private DrawerLayout         mDrawerLayout;
    private NavigationView mDrawerList;
    private ViewPager pager;

    /**
     * A provider to handle the Map and Meters Fragment
     */
    private ScreenSlidePagerAdapter pageAdapter;

    /**
     * The Drawer synchronizes action and animations with the DrawerLayout
     */
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * The class that handles various GPS and Sensor data
     */
	private SWLocationManager swLocationManager   = null;

    /**
     * The mapping between transport type ids and transport type names.
     * It is used to display the transport type name on the history activity and to send
     * transport type id to the server on synchronization time
     */
	private HashMap<Integer,String> transportTypes;

    /**
     * A converter that gets information from Orientation sensors (Magnetic, gravity and gyroscope)
     */
    private SWSensorManager swSensorManager;

    /**
     * User clicked on "Launch a new Flight" or "Resume flight" button so a new flight
     * has to be launched by this activity
     */
    private boolean launchNewFlightAfterLogIn = false;

    /**
     * Launch a new flight on the NewFlightActivity after Synchronization process.
     */
    private boolean launchNewFlightAfterSync = false;

    /**
     * User clicked on "Rides" menu button so HistoryActivity has to be launched
     */
    private boolean launchUserFlightsAfterLogIn = false;

    /**
     * User clicked on "Profile" menu button so ProfileActivity has to be launched
     */
    private boolean launchProfileAfterLogIn = false;

    /**
     * True if user is connected
     */
    private boolean userLogged = false;

    /**
     * Android service that handle connexion and reconnexion
     */
    private ConnectivityManager connectivityManager = null;

    /**
     * Timer that remind the system to update the flights around user with a REFRESH_PERIOD period
     */
    private Timer               timer               = null;

    /**
     * The period between two refresh of flights around
     */
    private final int REFRESH_PERIOD = 5000;

    /**
     * The range around the user flight start position within which the flight around user
     * will be tracked
     */
    private Integer             range               = 0;

    /**
     * Handle comunication between SkyWalkerActivity and Google Map
     */
    private MapFragment mapFragment = null;

    /**
     * Handle comunication between SkyWalkerActivity and Meters Fragment
     */
    private MetersFragment metersFragment              = null;

    private Tracker mTracker;

    /**
     * The token of a user flight
     */
    private String   flightToken        = null;

    /**
     * The current account of the user
     */
    private Account currentAccount;

    /**
     * The authToken delivered to current to identify the user to the server
     */
    private String currentAuthToken;

    /**
     * The dialogs of this activity
     */
    private InfoDialog errorDialog;
    private InfoDialog loadingDialog;

    /**
     * The bound service that records all data from various sensors to send them to the server.
     */
    private RideService rideService;

    /**
     * The domain name of the server skywalker is running
     */
    private String serverAddress;

    /**
     * The http port of the server skywalker is running
     */
    private String serverHttpPort;

    /**
     * The https port of the server skywalker is running
     */
    private String serverHttpsPort;

    /**
     * The root url of the skywalker server
     */
    private String serverRootUrl;

    /**
     * Tracks the binding separately from rideService, because each unbind must know whether a
     * connection is still held.
     */
    boolean rideServiceBound = false;

    /**
     * True if Menu quit button has been clicked, false otherwise
     */
    private boolean quitMenuClicked = false;

    /**
     * The SWRecordManager used to recover locally save flights when internet defaults occur
     */
    private SWRecorderManager swRecordManager;

    /**
     * Binding sets rideService, and a non-null rideService is the only signal isFlightStarted()
     * uses. Unbinding sites null it themselves.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to RideService, cast the IBinder and get RideService instance
            RideService.RideServiceBinder binder = (RideService.RideServiceBinder) service;
            // rideService must be set before anything below runs. executeAllFlightsRequest and
            // updateUIFlightStarted read it through isFlightStarted().
            rideService = binder.getService();
            // Register the Callback
            rideService.setCallBack(SkyWalkerMobileActivity.this);
            // Networking configuration
            rideService.setNetworkConfiguration(serverAddress, serverHttpsPort,
                    serverHttpPort, serverRootUrl);
            // The service receives this activity's location manager. A recreated activity passes
            // its new instance on rebind.
            rideService.setLocationManager(swLocationManager);
            rideServiceBound = true;

            // Once a flight exists, the request can be scoped around the fixed spot with the
            // flight token.
            executeAllFlightsRequest();

            updateUIFlightStarted(isFlightStarted());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            rideServiceBound = false;
        }
    };

    /**
     * Launched at the end of the synchronization process
     * @param responseCode  the code to determine success or failure this of Synchronization process
     */
    public void synchronizeFlightsTaskExecuted(ResponseCode responseCode) {

        // The flag is read and cleared before branching. Any sync outcome therefore consumes it,
        // but only SUCCESS acts on it.
        boolean launchNewFlight = launchNewFlightAfterSync;
        launchNewFlightAfterSync = false;

        if(ResponseCode.SUCCESS == responseCode) {
            Snackbar.make(findViewById(R.id.coordinator_layout),
                    getResources().getString(R.string.synchro_rides_ok),
                    Snackbar.LENGTH_LONG).show();

            if(launchNewFlight){
                // Launch a NewFlightActivity to launch a new flight
                Intent intent = new Intent(this, NewFlightActivity.class);
                intent.putExtra(TRANSPORT_TYPES, transportTypes);
                startActivityForResult(intent, NEW_FLIGHT_DIALOG_REQUEST);
            }
        }
        else if(ResponseCode.NOMORERIDES == responseCode) {
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_warning_black_48dp)
                    .setTitle(R.string.no_more_rides_sync_title)
                    .setMessage(getResources().getString(R.string.no_more_rides_message))
                    .setPositiveButton(R.string.no_more_rides_buy, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Uri uri = Uri.parse("https://" + serverAddress +
                                    ":" + serverHttpsPort +
                                    serverRootUrl + "/pricing");
                            Intent browser = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(browser);
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.no_more_rides_cancel, null)
                    .show();
        }
        else {
            // ResponseCode Failure
            if (ResponseCode.FORBIDDEN == responseCode) {
                // A FORBIDDEN answer means the session token was refused. It is invalidated here,
                // and the error dialog below is still shown.
                askForReconnect();
            }

            // By default the ResponseCode's own text is shown. The three network/SSL codes get a
            // translated hint instead.
            String errorToDisplay = responseCode.toString();
            if( (responseCode == ResponseCode.HTTPS_TIMEOUT) ||
                    (responseCode == ResponseCode.UNKNOWN_SSL) ||
                    (responseCode == ResponseCode.UNKNOWN_SSL_HOSTNAME)){
                errorToDisplay = getResources().getString(R.string.synchro_cancel_network_hint);
            }

            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_warning_black_48dp)
                    .setTitle(R.string.synchro_cancel_title)
                    .setMessage(getResources().getString(R.string.synchro_cancel_message) + errorToDisplay)
                    .setPositiveButton(R.string.synchro_cancel_ok, new DialogInterface.OnClickListener() {

                        // Confirming this dialog permanently deletes every locally saved ride. The
                        // negative button keeps them for the next sync attempt.
                        public void onClick(DialogInterface dialog, int which) {
                            swRecordManager.removeRides();
                        }
                    })
                    .setNegativeButton(R.string.synchro_cancel_nok, null)
                    .show();

        }
    }

    @Override
    public void onFlightStarted() {
        Snackbar.make(findViewById(R.id.coordinator_layout),
                getResources().getString(R.string.new_flight_loading_popup_message),
                Snackbar.LENGTH_LONG).show();

        // Immediately execute an AllFlightTask
        executeAllFlightsRequest();

        updateUIFlightStarted(isFlightStarted());
        if (metersFragment != null) {
            metersFragment.startChrono(true);
        }
    }

    @Override
    public void onFlightPaused() {
        metersFragment.pauseChrono(rideService.getFlight().isFlightPaused());
    }

    @Override
    public void onFlightStoped() {
        // The recorder and the flight must be read from the service before rideService is nulled
        // below. After that, isFlightStarted() becomes false and the service is unreachable.
        swRecordManager = rideService.getSwRecordManager();
        // The sync uses the service's own recorder, so it sends the ride that just stopped.
        executeSynchronizeFlightsRequest();

        Flight flight = rideService.getFlight();

        // Remove bound
        rideService = null;
        // unbindService throws IllegalArgumentException for a connection that is not bound. Every
        // unbind in this class is therefore guarded by rideServiceBound.
        if(rideServiceBound) {
            unbindService(mConnection);
            rideServiceBound = false;
        }

        Snackbar.make(findViewById(R.id.coordinator_layout),
                getResources().getString(R.string.stop_flight_loading_popup_message),
                Snackbar.LENGTH_LONG).show();

        updateUIFlightStarted(isFlightStarted());
        metersFragment.startChrono(false);

        // When quitting, the activity finishes instead of showing the replay.
        if(quitMenuClicked){
            finish();
        }
        else {
            // A ride with no recorded spots cannot be replayed, so only a snackbar is shown.
            if (flight.getSpots().size() > 0) {
                ArrayList<Spot> spotsToArray = new ArrayList<Spot>(flight.getSpots());
                Intent intent = new Intent(SkyWalkerMobileActivity.this, ReplayActivity.class);
                intent.putParcelableArrayListExtra(KEY_FLIGHT_SPOTS, spotsToArray);
                intent.putExtra(KEY_FLIGHT_INFOS, flight);
                // Opened from here, the replay hides its delete icon.
                intent.putExtra(DELETE_ICON, false);
                startActivity(intent);
            }
            else {
                Snackbar.make(findViewById(R.id.coordinator_layout),
                        getResources().getString(R.string.confirm_cancel_replay_snack_message),
                        Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onFlightUpdated() {
        if(null != metersFragment) {
            if (isFlightStarted()) {
                // rideService may already be null after a stop or unbind, so fragments are updated
                // only while a flight is started.
                metersFragment.update(rideService.getFlight());
            }
        }
        if(null != mapFragment) {
            if (isFlightStarted()) {
                mapFragment.update(rideService.getFlight());
            }
        }
    }

    @Override
    public void onNoMoreRides() {
        rideService = null;
        if(rideServiceBound) {
            unbindService(mConnection);
            rideServiceBound = false;
        }

        updateUIFlightStarted(isFlightStarted());

        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_warning_black_48dp)
                .setTitle(R.string.no_more_rides_title)
                .setMessage(getResources().getString(R.string.no_more_rides_message))
                .setPositiveButton(R.string.no_more_rides_buy, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse("https://" + serverAddress +
                                ":" + serverHttpsPort +
                                serverRootUrl + "/pricing");
                        Intent browser = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(browser);
                        finish();
                    }
                })
                .setNegativeButton(R.string.no_more_rides_cancel, null)
                .show();
    }

    @Override
    public void onCredentialsFailed() {
        rideService = null;
        if(rideServiceBound) {
            unbindService(mConnection);
            rideServiceBound = false;
        }

        updateUIFlightStarted(isFlightStarted());

        askForReconnect();
    }

    private void askForReconnect(){
        invalidateAuthToken();
        Snackbar.make(findViewById(R.id.coordinator_layout),
                getResources().getString(R.string.credentials_failed),
                Snackbar.LENGTH_LONG).show();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // The screen name is built from Class.toString(), e.g. "Screen~class
        // sky.tech.skywalkermobile.SkyWalkerMobileActivity".
        mTracker.setScreenName("Screen~" + String.valueOf(getClass()));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        updateUIFlightStarted(isFlightStarted());
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sky_walker_mobile_page_view);

        // Init SkyWalkerServer URL variables
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // The server settings must be read before initCookieHandling, which uses serverAddress and
        // serverHttpsPort for the cookie.
        serverAddress = getResources().getString(R.string.server_address);
        serverRootUrl = getResources().getString(R.string.server_root_url);
        serverHttpPort = getResources().getString(R.string.server_http_port);
        serverHttpsPort = getResources().getString(R.string.server_https_port);

        // CookieHandler
        initCookieHandling();

        // Init preference with default values in case they are not initialized
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // Read the token from the AccountManager
        AccountManager accountManager = AccountManager.get(this);
        // Only the first account of this type is used. peekAuthToken returns the cached token or
        // null without prompting, so userLogged can be true with a null token.
        Account[] accounts = accountManager.getAccountsByType("SkyWalkerAccountType");
        if (accounts.length > 0){
            currentAccount = accounts[0];
            currentAuthToken = accountManager.peekAuthToken(currentAccount, "PHPSESSID");
            userLogged = true;
        }

        connectedDrawerLabels = getResources().getStringArray(R.array.connectedDrawerLabels);
        unconnectedDrawerLabels = getResources().getStringArray(R.array.unconnectedDrawerLabels);

        mDrawerList = (NavigationView) findViewById(R.id.left_drawer);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                toolbar,  /* Toolbar */
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
        ) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                syncState();
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                syncState();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        // Requires the layout to provide a toolbar; otherwise there is no support action bar here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        mDrawerToggle.syncState();

        mDrawerList.setNavigationItemSelectedListener(this);

        fragmentManager = getSupportFragmentManager();

        // Init Sensor Manager
        swSensorManager = new SWSensorManager(
                (SensorManager) getSystemService(Context.SENSOR_SERVICE),
                (WindowManager) getSystemService(Context.WINDOW_SERVICE));

        // On recreation the transport types, pending-action flags, account and error dialog come
        // back from the bundle. On first creation the types are parsed from the bundled raw
        // resource.
        if (savedInstanceState != null) {

			transportTypes = (HashMap<Integer,String>) savedInstanceState.getSerializable(TRANSPORT_TYPES);
            launchNewFlightAfterLogIn = savedInstanceState.getBoolean(LAUNCH_NEW_FLIGHT_AFTER_LOG_IN);
            launchNewFlightAfterSync  = savedInstanceState.getBoolean(LAUNCH_NEW_FLIGHT_AFTER_SYNC);
            launchUserFlightsAfterLogIn = savedInstanceState.getBoolean(LAUNCH_USER_FLIGHTS_AFTER_LOG_IN);
            currentAccount = savedInstanceState.getParcelable(KEY_CURRENT_ACCOUNT);
            errorDialog = savedInstanceState.getParcelable(ERROR_DIALOG);
        }
        else {
            // Load mapping between SkyWalker transport id and names from the bundled resource
            transportTypes = TransportTypeJsonParser.parse(getResources().openRawResource(R.raw.transport_type_2015_04_05_14_15_50));

            errorDialog = new InfoDialog();
        }

        // Done on both paths, so a restored dialog is attached to this new activity instance.
        errorDialog.setActivity(this, true);

        if (userLogged) {
            mDrawerList.getMenu().clear();
            mDrawerList.inflateMenu(R.menu.drawer_menu);
            ((TextView) findViewById(R.id.email)).setText(SWProfileManager.read(getApplicationContext()).getUsername());
        }
        else{
            mDrawerList.getMenu().clear();
            mDrawerList.inflateMenu(R.menu.not_logged_drawer_menu);
            ((TextView) findViewById(R.id.email)).setText("");
        }

        // We use the System GPS provider on Android to periodically check GPS signal and handle it.
        swLocationManager = new SWLocationManager(
                (LocationManager) getSystemService(Context.LOCATION_SERVICE),
                swSensorManager);

        // Bind RideService if it is already started
        if(RideService.isServiceStarted){
            Intent rideServiceIntent = new Intent(this, RideService.class);
            // Without BIND_AUTO_CREATE this binding never creates the service. It only attaches to
            // a recording that is already running.
            bindService(rideServiceIntent, mConnection, Context.BIND_IMPORTANT);
        }

        // Check if pressure sensor is available, if not revert Settings_altitude to GPS
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        // If pressure altitude is selected but the device has no pressure sensor, the stored
        // preference is rewritten to GPS_SENSOR. For any other value the location manager keeps
        // its own default.
        String altitudeSensor = sharedPreferences.getString(SettingsFragment.ALTITUDE_SENSOR_KEY, "");
        if(altitudeSensor.equals("PRESSURE_SENSOR")) {
            if (swLocationManager.isPressureSensorAvailable()) {
                swLocationManager.setAltitudeSensor(SWLocationManager.AltitudeSensor.PRESSURE_SENSOR);
            }
            else{
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(SettingsFragment.ALTITUDE_SENSOR_KEY, "GPS_SENSOR");
                // commit() writes synchronously, so SettingsActivity reads the corrected value.
                editor.commit();
            }
        }

        // Init view pager
        pageAdapter = new ScreenSlidePagerAdapter(
                getSupportFragmentManager(), swLocationManager, swSensorManager);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pageAdapter);
        pager.setCurrentItem(0);
        // Bind callbacks arrive later on the main thread, so rideService is still null here and
        // the buttons start in the stopped state. onServiceConnected corrects them.
        setFlightStarted(isFlightStarted());
        if(rideService != null) {
            setFlightPaused(rideService.isFlightPaused());
        }

		// Start GPS
        swLocationManager.start(REFRESH_PERIOD);
		
		// Start timer that remind the system to update the flights around user with a
        // REFRESH_PERIOD period
		timer = new Timer();
        // No initial delay, then every 5000 ms. RemindTask fires on the Timer's own thread and hands
        // the request to the UI thread, which alone changes rideService and swLocationManager.
        timer.schedule(new RemindTask(), 0, REFRESH_PERIOD);

        // Pending rides are synced at startup only when no recording service is running.
        if(!RideService.isServiceStarted) {
            /* Execute a SynchronizeFlightTask if there are rides to be sent and
             * RideService not started.*/
            executeSynchronizeFlightsRequest();
        }

        // Obtain the share Tracker instance
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        // The tracker is ready before onResume, which is the first place that uses it.
        mTracker = application.getDefaultTracker();
    }

    private void initCookieHandling(){
        // The default CookieHandler is process-wide. An existing one, e.g. from an earlier
        // instance of this activity, is kept with its cookies.
        CookieManager cookieManager =
                (CookieManager) CookieHandler.getDefault();

        if(null == cookieManager) {
            cookieManager = new CookieManager();

            // Fill with AccoundManager cookie
            AccountManager accountManager = AccountManager.get(this);
            Account[] accounts = accountManager.getAccountsByType("SkyWalkerAccountType");
            String currentAuthToken = null;
            Account currentAccount = null;
            if (accounts.length > 0){
                currentAccount = accounts[0];
                // Only a cached token is read here; nothing prompts the user.
                currentAuthToken = accountManager.peekAuthToken(currentAccount, "PHPSESSID");
            }

            // Pre load the cookie
            if ( null != currentAuthToken) {
                CookieStore cookieStore = cookieManager.getCookieStore();
                // Preloads the session so network tasks are already authenticated. Path "/" sends
                // it for every path on serverAddress.
                HttpCookie httpCookie = new HttpCookie("PHPSESSID", currentAuthToken);
                httpCookie.setDomain(serverAddress);
                httpCookie.setPath("/");
                httpCookie.setVersion(0);
                httpCookie.setDiscard(false);
                // A max age of -1 means the cookie is not expired by age.
                httpCookie.setMaxAge(-1);
                httpCookie.setSecure(false);
                try {
                    cookieStore.add(new URI("https://" + serverAddress + ":" + serverHttpsPort), httpCookie);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }

            // Installed only after the preload, so the first request already carries the cookie.
            CookieHandler.setDefault(cookieManager);
        }
    }

	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Synchronize the state of the drawer indicator/affordance with the linked DrawerLayout
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        selectItem(menuItem);
        return true;
    }

    /** Handles the drawer menu item selected by the user */
    private void selectItem(MenuItem menuItem) {

        // Handle navigation view item clicks here.
        switch(menuItem.getItemId()){

            case R.id.login_menu_item:

                logIn();
                break;

            case R.id.logout_menu_item:

                logOut();
                break;

            case R.id.quit_menu_item:

                // Only unBind RideService if it is started
                if(rideService != null) {
                    // Quitting during a recording needs confirmation. The stop is sent to the
                    // service, and finish() happens later in onFlightStoped because
                    // quitMenuClicked is set.
                    new AlertDialog.Builder(this)
                            .setIcon(R.drawable.ic_warning_black_48dp)
                            .setTitle(R.string.confirm_stop_title)
                            .setMessage(R.string.confirm_stop_message)
                            .setPositiveButton(R.string.confirm_stop_yes, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    // Stop service
                                    Intent stopIntent = new Intent(SkyWalkerMobileActivity.this, RideService.class);
                                    stopIntent.setAction(RideServiceActions.ACTION.STOP_RIDE_ACTION);
                                    startService(stopIntent);
                                    quitMenuClicked = true;
                                    swLocationManager.stop();
                                    // Once nulled, executeAllFlightsRequest starts no more
                                    // requests.
                                    swLocationManager = null;
                                }

                            })
                            .setNegativeButton(R.string.confirm_stop_no, null)
                            .show();
                }
                // No service running, destroy activity
                else{
                    swLocationManager.stop();
                    swLocationManager = null;
                    finish();
                }
                break;

            case R.id.my_rides_menu_item:

                // These flags are consumed in run() once the token or login result arrives.
                launchUserFlightsAfterLogIn = true;

                AccountManager accountManager = AccountManager.get(this);
                if(userLogged) {
                    // Passing this activity lets AccountManager show a login screen if the token
                    // is not usable.
                    accountManager.getAuthToken(currentAccount,
                            "PHPSESSID", null, this, this, null);
                }
                else{
                    logIn();
                }

                break;

            case R.id.profile_menu_item:

                // Check if there is an internet connexion even if it should ran
                // with login so when connexion is lost user can see the profile menu item is greyed
                if(isInternetAvailable()) {

                    launchProfileAfterLogIn = true;

                    AccountManager accountManager1 = AccountManager.get(this);
                    if (userLogged) {
                        accountManager1.getAuthToken(currentAccount,
                                "PHPSESSID", null, this, this, null);
                    }
                    else {
                        logIn();
                    }
                }
                // Mode hors connexion
                else{
                    // Offline, the profile opens directly without any authentication.
                    Intent intent = new Intent(this, ProfileActivity.class);
                    startActivity(intent);
                }
                break;

            case R.id.settings_menu_item:

                Intent intent = new Intent(this, SettingsActivity.class);
                intent.putExtra(KEY_PRESSURE_SENSOR_AVAILABLE, swLocationManager.isPressureSensorAvailable());
                startActivityForResult(intent, SkyWalkerMobileActivity.SETTINGS_DIALOG_REQUEST);
                break;

            case R.id.menu_website:
                String serverAddress = getResources().getString(R.string.server_address);
                String serverRootUrl = getResources().getString(R.string.server_root_url);
                // Opens the site root over plain http with no port.
                Uri uri = Uri.parse("http://" + serverAddress + serverRootUrl );
                Intent browser = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(browser);
                break;
            default:
                break;
        }

        // Runs for every item, including after finish().
        mDrawerLayout.closeDrawer(mDrawerList);
    }

	@Override
	protected void onDestroy(){

        // The refresh timer started in onCreate ends with this activity.
        timer.cancel();

        // Unbind RideService
        if(rideServiceBound) {
            unbindService(mConnection);
            rideServiceBound = false;
        }

        super.onDestroy();

        pageAdapter.removeAllfragments();
    }

    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putSerializable(TRANSPORT_TYPES, transportTypes);
		savedInstanceState.putParcelable(SW_LOCATION_MANAGER, swLocationManager);
        savedInstanceState.putBoolean(LAUNCH_NEW_FLIGHT_AFTER_LOG_IN, launchNewFlightAfterLogIn);
        savedInstanceState.putBoolean(LAUNCH_NEW_FLIGHT_AFTER_SYNC, launchNewFlightAfterSync);
        savedInstanceState.putBoolean(LAUNCH_USER_FLIGHTS_AFTER_LOG_IN, launchUserFlightsAfterLogIn);
        savedInstanceState.putParcelable(KEY_CURRENT_ACCOUNT, currentAccount);
        savedInstanceState.putParcelable(ERROR_DIALOG, errorDialog);
        errorDialog.saveInstance();
		super.onSaveInstanceState(savedInstanceState);
	}

    /** Go to the meters fragment of the ViewPager */
    public void goToMeters(View v) {
        // Page 1 is the meters fragment and page 0 the map, matching getRegisteredFragment in
        // onActivityResult.
        pager.setCurrentItem(1, true);
    }

    /** Go to the map fragment of the ViewPager */
    public void goToMap(View v) {
        pager.setCurrentItem(0, true);
    }

    /** Test if there is a flight being recorded
     * @param v the button clicked to launch a new or resume a flight
     */
    public void onNewFlightButtonClicked(View v){
        // While a flight is started, this button toggles pause/resume instead of starting a
        // flight.
        if (isFlightStarted()) {
            onPauseFlightButtonClicked(v);
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Action")
                    .setAction("PauseRide")
                    .build());
        }
        else{

            mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("StartRide")
                            .build()
            );
            // Check if GPS is enabled
            if (!swLocationManager.isGPSEnabled()){
                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_warning_black_48dp)
                        .setTitle(R.string.confirm_GPS_title)
                        .setMessage(R.string.confirm_GPS_message)
                        .setPositiveButton(R.string.confirm_GPS_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(
                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })
                        .setNegativeButton(R.string.confirm_GPS_no, null)
                        .show();
            }
            // GPS enabled : check credential and internet connection
            else{
                if(isInternetAvailable()) {

                    // Cleared in run() after login or token retrieval.
                    launchNewFlightAfterLogIn = true;

                    AccountManager accountManager = AccountManager.get(this);
                    if (userLogged) {
                        accountManager.getAuthToken(currentAccount, "PHPSESSID", null,
                                this, this, null);
                    } else {
                        logIn();
                    }
                }
                else {
                    // Offline, login is skipped and the flight is set up directly. The service is
                    // later told internet was unavailable.
                    Snackbar.make(findViewById(R.id.coordinator_layout),
                            "Connexion Internet non disponible !\nMode hors connexion",
                            Snackbar.LENGTH_LONG).show();
                    Intent intent = new Intent(this, NewFlightActivity.class);
                    intent.putExtra(TRANSPORT_TYPES, transportTypes);
                    startActivityForResult(intent, NEW_FLIGHT_DIALOG_REQUEST);
                }
            }
        }
    }

    /** Pause or Resume the flight.
     * @param v the button clicked to launch a new or resume a flight
     */
    public void onPauseFlightButtonClicked(View v){
        if(rideService.isFlightPaused()) {
            rideService.resumeFlight();
        }
        else{
            rideService.pauseFlight();
        }
        // The icon follows the service's state after the toggle, not the state assumed here.
        setFlightPaused(rideService.isFlightPaused());
    }

    /** Ask the user to confirm stopping the flight being recorded
     * @param v the button clicked to stop the flight
     */
    public void onStopFlightButtonClicked(View v){
        mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("StopRide")
                        .build()
        );

        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_warning_black_48dp)
                .setTitle(R.string.confirm_stop_title)
                .setMessage(R.string.confirm_stop_message)
                .setPositiveButton(R.string.confirm_stop_yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // Stop service
                        Intent stopIntent = new Intent(SkyWalkerMobileActivity.this, RideService.class);
                        stopIntent.setAction(RideServiceActions.ACTION.STOP_RIDE_ACTION);
                        startService(stopIntent);
                    }
                })
                .setNegativeButton(R.string.confirm_stop_no, null)
                .show();
    }

    /** Launch a task that determine the list of flights occurring in the range around the user
     * */
    public boolean executeAllFlightsRequest(){

        // Launch AllFlightTask only when an internet connection is available
        if(isInternetAvailable()) {

            AllFlightsTask allFlightsTask = new AllFlightsTask(this);

            // Returns false, and starts nothing, without internet or after quit has released the
            // location manager. Returns true when a task was started.
            if(swLocationManager != null) {
                // Only a started flight with a GPS fix gets a request scoped around that spot with
                // the flight token. range stays 0 in this class.
                if (isFlightStarted() && swLocationManager.getFixedSpot() != null) {
                    allFlightsTask.start(serverAddress, serverHttpsPort,
                            serverRootUrl, swLocationManager.getFixedSpot(),
                            rideService.getFlightToken(), range);
                } else {
                    allFlightsTask.start(serverAddress, serverHttpsPort, serverRootUrl);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void allFlightsTaskExecuted(ResponseCode responseCode, List<Flight> flights){

        // A successful result with no map fragment yet is dropped.
        if(ResponseCode.SUCCESS != responseCode){
            Snackbar.make(findViewById(R.id.coordinator_layout),
                    "Erreur de mise a jour des pistes :\n" + responseCode.getText(),
                    Snackbar.LENGTH_LONG).show();
        }
        else if( null != mapFragment ){
            mapFragment.displayFlights(flights);
        }
    }

    /**
     * Unbind the RideService when the activity stops.
     */
    @Override
    protected void onStop() {
        // Only the binding is released; rideService keeps its reference.
        if ( rideServiceBound ) {
            unbindService(mConnection);
            rideServiceBound = false;
        }

        super.onStop();
    }

    /**
     * Let the drawer toggle handle the item first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case (NEW_FLIGHT_DIALOG_REQUEST) :
                if (resultCode == Activity.RESULT_OK) {

                    // Link with RideService
                    Intent rideServiceIntent = new Intent(this, RideService.class);
                    // The binding creates the service; startService then keeps it running after
                    // this activity unbinds. The action is set only for the start command.
                    bindService(rideServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
                    rideServiceIntent.setAction(RideServiceActions.ACTION.START_RIDE_ACTION);
                    // Start service
                    rideServiceIntent.putExtra(KEY_TRANSPORT_TYPE_ID,
                            (data.getIntExtra(KEY_TRANSPORT_TYPE_ID, 0)));
                    rideServiceIntent.putExtra(KEY_REGISTRATION_PREFIX,
                            data.getStringExtra(KEY_REGISTRATION_PREFIX));
                    rideServiceIntent.putExtra(KEY_REGISTRATION_MARK,
                            data.getStringExtra(KEY_REGISTRATION_MARK));
                    // Connectivity is sampled once, when the flight starts.
                    rideServiceIntent.putExtra(KEY_INTERNET_AVAILABILITY,
                            isInternetAvailable());
                    startService(rideServiceIntent);

                }
                break;
            case (SETTINGS_DIALOG_REQUEST) :
                SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());

                String altitudeSensor = sharedPreferences.getString(SettingsFragment.ALTITUDE_SENSOR_KEY, "");
                // Any value other than PRESSURE_SENSOR, including empty, selects GPS.
                if( altitudeSensor.equals("PRESSURE_SENSOR") ){
                    swLocationManager.setAltitudeSensor(SWLocationManager.AltitudeSensor.PRESSURE_SENSOR);
                }
                else {
                    swLocationManager.setAltitudeSensor(SWLocationManager.AltitudeSensor.GPS_SENSOR);
                }

                String unitsSystem = sharedPreferences.getString(SettingsFragment.UNITS_SYSTEM_KEY, "");
                MetersFragment metersFragment = (MetersFragment)pageAdapter.getRegisteredFragment(1);
                metersFragment.setUnitsSystem(unitsSystem);

                String mapType = sharedPreferences.getString(SettingsFragment.MAP_TYPE_KEY, "");
                MapFragment mapFragment = (MapFragment)pageAdapter.getRegisteredFragment(0);
                mapFragment.setMapType(mapType);

                // Defaults to "18". Integer.valueOf throws NumberFormatException for a non-numeric
                // stored value.
                String rideZoomLevel = sharedPreferences.getString(SettingsFragment.ZOOM_LEVEL_KEY,"18");
                Integer zoomLevel = Integer.valueOf(rideZoomLevel);
                mapFragment.setRideZoomLevel(zoomLevel);

                break;
            case (HISTORY_REQUEST) :
                // A cancelled history activity is treated as a rejected session, so the user is
                // logged out.
                if(resultCode == Activity.RESULT_CANCELED)
                    askForReconnect();
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Set view in order to let user know a flight is being recorded or not
     * @param isFlightStarted true if a flight is being recorded, false otherwise
     */
    public void updateUIFlightStarted(boolean isFlightStarted){

        // Callers pass isFlightStarted(), so rideService is non-null whenever the flag is true.
        if(null != metersFragment) {
            // Update layout to improve user interface
            if (isFlightStarted) {
                metersFragment.update(rideService.getFlight());
            }
        }

        if(null != mapFragment) {
            // Update layout to improve user interface
            if (isFlightStarted) {
                mapFragment.update(rideService.getFlight());
            }
            else {
                mapFragment.removeRideHistory();
            }
        }

        // Stopping also resets the main button to its play icon through setFlightStarted(false).
        setFlightStarted(isFlightStarted);
        if( isFlightStarted ){
            setFlightPaused(rideService.isFlightPaused());
        }
    }

    @Override
    public void onMetersFragmentCreated(MetersFragment mf){
        metersFragment = mf;

        // No fixed spot exists before the first GPS fix; the meters then keep their defaults.
        Spot spot = swLocationManager.getFixedSpot();
        if(null != spot) {
            metersFragment.setAltitude(spot.getAltitude());
            metersFragment.setSpeed(spot.getSpeed());
            metersFragment.setBearing(spot.getBearing());
        }

        if( isFlightStarted() ){
            // A fragment created mid-flight resumes the chrono from the recorded duration.
            metersFragment.setRecoverFlightDuration();
            metersFragment.update(rideService.getFlight());
        }
        else{
            metersFragment.refresh();
        }
    }

    @Override
    public void onMapFragmentCreated(MapFragment mf){
        mapFragment = mf;
        mapFragment.setTransportTypes(transportTypes);

        if( isFlightStarted() ){
            mapFragment.update(rideService.getFlight());
        }
    }

    class RemindTask extends TimerTask {
        /**
         * Runs on the Timer thread every REFRESH_PERIOD ms.
         */
        public void run() {

            // Determine all flights takin place in a range around user position
            runOnUiThread(new Runnable() {
                public void run() {
                    executeAllFlightsRequest();
                }
            });
        }
    }

    private void invalidateAuthToken(){
        AccountManager accountManager = AccountManager.get(this);
        // Removes the cached token so the next getAuthToken must re-authenticate. currentAccount
        // is kept for that request.
        accountManager.invalidateAuthToken("SkyWalkerAccountType", currentAuthToken);

        mDrawerList.getMenu().clear();
        mDrawerList.inflateMenu(R.menu.not_logged_drawer_menu);

        currentAuthToken = null;
        userLogged = false;
        ((TextView) findViewById(R.id.email)).setText("");
    }

    private void logOut() {
        invalidateAuthToken();
    }

    /** Called when user clicks on the login button
     */
    private void logIn() {

        AccountManager accountManager = AccountManager.get(this);
        // The result comes back through run(), like getAuthToken.
        accountManager.addAccount("SkyWalkerAccountType","PHPSESSID", null ,
                null, this, this, null);
    }

    /**
     * Shared callback for both addAccount (login) and getAuthToken (rides, profile, new flight).
     * No handler is passed, so AccountManager delivers it on the main thread, where touching the
     * drawer views is allowed.
     */
    public void run(AccountManagerFuture<Bundle> future){
        try {
            Bundle bundle = future.getResult();
            String accountType = "SkyWalkerAccountType";
            // "authAccount", "authtoken" and "errorCode" are the string values of
            // AccountManager.KEY_ACCOUNT_NAME, KEY_AUTHTOKEN and KEY_ERROR_CODE in the result
            // bundle.
            currentAccount = new Account(bundle.getString("authAccount"), accountType);
            currentAuthToken = bundle.getString("authtoken");
            String errorCode = bundle.getString("errorCode");

            // TODO make something cleaner than using an error code !!
            // logged
            if((null == errorCode) || (!errorCode.equals("-1"))) {

                mDrawerList.getMenu().clear();
                mDrawerList.inflateMenu(R.menu.drawer_menu);
                ((TextView) findViewById(R.id.email)).setText(SWProfileManager.read(getApplicationContext()).getUsername());
                userLogged = true;
            }
            // un-logged
            else{
                mDrawerList.getMenu().clear();
                mDrawerList.inflateMenu(R.menu.not_logged_drawer_menu);
                userLogged = false;
            }

            // Pending actions are handled in a fixed priority: new flight, then history, then
            // profile. Only the first flag that is set is acted on in this call.
            if(launchNewFlightAfterLogIn){
                if(null == swRecordManager){
                    swRecordManager = new SWRecorderManager(this);
                }
                // Offer to synchronize locally saved rides before starting a new one
                if (swRecordManager.ridesCount() > 0) {
                    new AlertDialog.Builder(this)
                            .setIcon(R.drawable.ic_warning_black_48dp)
                            .setTitle(R.string.sync_before_new_title)
                            .setMessage(R.string.sync_before_new_message)
                            .setPositiveButton(R.string.sync_before_new_yes, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    launchNewFlightAfterSync = true;
                                    executeSynchronizeFlightsRequest();
                                }
                            })
                            .setNegativeButton(R.string.sync_before_new_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    swRecordManager.removeRides();
                                }
                            })
                            .show();
                } else {
                    // Launch a NewFlightActivity to launch a new flight
                    Intent intent = new Intent(this, NewFlightActivity.class);
                    intent.putExtra(TRANSPORT_TYPES, transportTypes);
                    startActivityForResult(intent, NEW_FLIGHT_DIALOG_REQUEST);
                }
                // Cleared whichever branch ran, so a second callback cannot open the dialog or
                // activity again.
                launchNewFlightAfterLogIn = false;
            }
            // Launch history activity to list user rides
            else if(launchUserFlightsAfterLogIn){
                launchUserFlightsAfterLogIn = false;

                Intent intent = new Intent(this, HistoryActivity.class);
                intent.putExtra(TRANSPORT_TYPES, transportTypes);
                intent.putExtra(SkyWalkerMobileActivity.SERVER_ADDRESS, serverAddress);
                intent.putExtra(SkyWalkerMobileActivity.SERVER_HTTPS_PORT, serverHttpsPort);
                intent.putExtra(SkyWalkerMobileActivity.SERVER_ROOT_URL, serverRootUrl);
                startActivityForResult(intent, HISTORY_REQUEST);
            }
            // Launch profile activity to show the user profile
            else if(launchProfileAfterLogIn){
                launchProfileAfterLogIn = false;

                Intent intent = new Intent(this, ProfileActivity.class);
                startActivity(intent);
            }

        } catch (OperationCanceledException oce){
            // A cancelled login or token request drops the pending new-flight, history and profile
            // actions, so a later unrelated callback cannot trigger them.
            launchNewFlightAfterLogIn = false;
            launchUserFlightsAfterLogIn = false;
            launchProfileAfterLogIn = false;
        }
        catch (Exception e) {
            // Any other failure is logged and shown, and drops the pending actions as a
            // cancellation does.
            e.printStackTrace();
            launchNewFlightAfterLogIn = false;
            launchUserFlightsAfterLogIn = false;
            launchProfileAfterLogIn = false;
            Snackbar.make(findViewById(R.id.coordinator_layout),
                    "Erreur de connexion :\n" + e.getMessage(), Snackbar.LENGTH_LONG).show();
        }
    }

    /** Test if user has internet available and rides recorded to send them to the server.
     * if internet and locally saved rides starts SynchronizeFlightsTask
     */
    public boolean executeSynchronizeFlightsRequest(){

        // Test if there is remaining flights to send to the server by starting the
        // SynchronizeFlightsTask
        boolean syncStarted = false;
        // Returns true only when internet is available and at least one ride is saved, i.e. when a
        // task was actually started.
        if(isInternetAvailable()){
            if(null == swRecordManager) {
                swRecordManager = new SWRecorderManager(this);
            }
            long size = swRecordManager.ridesCount();
            if (0 < size) {
                Snackbar.make(findViewById(R.id.coordinator_layout),
                        getResources().getString(R.string.synchro_rides_message),
                        Snackbar.LENGTH_LONG).show();

                SynchronizeFlightsTask synchronizeFlightsTask = new SynchronizeFlightsTask(this,
                        getResources().openRawResource(R.raw.skywalker), swRecordManager);
                synchronizeFlightsTask.start(serverAddress, serverHttpsPort, serverRootUrl);
                syncStarted = true;
            }
        }
        return syncStarted;
    }

    private boolean isFlightStarted(){
        // A paused flight still counts as started; only holding a service reference matters.
        return (rideService != null);
    }

    private boolean isInternetAvailable(){
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as available.
        boolean isConnected = (activeNetwork != null) && (activeNetwork.isConnectedOrConnecting());
        return isConnected;
    }

    public void setFlightStarted(boolean state){
        FloatingActionButton stopFlightButton = (FloatingActionButton)findViewById(R.id.stopFlightButton);

        if (state){
            stopFlightButton.setVisibility(View.VISIBLE);
        }
        else{
            stopFlightButton.setVisibility(View.INVISIBLE);
            setFlightPaused(true);
        }
    }

    public void setFlightPaused(boolean state){
        FloatingActionButton newFlightButton = (FloatingActionButton)findViewById(R.id.newFlightButton);

        // true shows the play icon (offers resume); false shows pause.
        if (state){
            newFlightButton.setImageResource(R.drawable.ic_play_arrow_white_48dp);
        }
        else{
            newFlightButton.setImageResource(R.drawable.ic_pause_white_48dp);
        }
    }
}
