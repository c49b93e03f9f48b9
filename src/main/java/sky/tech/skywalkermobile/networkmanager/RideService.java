/*
 * Runs one ride as an Android foreground service. A start intent posts an ongoing notification
 * with a Stop action and waits for a location manager. Once one is supplied, the service asks the
 * server for a flight token, or records the ride locally when offline. Each fixed spot is added to
 * the Flight and then either sent through UpdateFlightTask using the token or stored through the
 * recorder manager; spots whose send fails also go to the recorder. Stop closes the local
 * recording and tells the server the flight finished only under the conditions checked in
 * finishFlight, and a bound activity hears of progress through Callbacks.
 */
package sky.tech.skywalkermobile.networkmanager;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import sky.tech.skywalkermobile.R;
import sky.tech.skywalkermobile.SkyWalkerMobileActivity;
import sky.tech.skywalkermobile.locationmanager.SWLocationManager;
import sky.tech.skywalkermobile.locationmanager.SWLocationObserver;
import sky.tech.skywalkermobile.model.Flight;
import sky.tech.skywalkermobile.model.Profile;
import sky.tech.skywalkermobile.model.Spot;
import sky.tech.skywalkermobile.networkmanager.protocol.FinishFlightTask;
import sky.tech.skywalkermobile.networkmanager.protocol.NewFlightTask;
import sky.tech.skywalkermobile.networkmanager.protocol.UpdateFlightTask;
import sky.tech.skywalkermobile.profilemanager.SWProfileManager;
import sky.tech.skywalkermobile.recordermanager.SWRecorderManager;
import sky.tech.skywalkermobile.sensormanager.SWSensorManager;

public class RideService extends Service implements NewFlightTask.NewFlightTaskCallBack, SWLocationObserver,
        UpdateFlightTask.UpdateFlightTaskCallBack, FinishFlightTask.FinishFlightTaskCallBack {
  /**
   * Static flag: set on a start intent and cleared on stop, no-more-rides or forbidden. Being
   * static, it reads false again in a new process.
   */
  public static boolean isServiceStarted = false;
  private final IBinder mBinder = new RideServiceBinder();
  private SWLocationManager swLocationManager;
  private SWRecorderManager swRecordManager;
  /**
   * The activity cast in setCallBack; null until that call, and several paths check for null
   * before calling it.
   */
  private Callbacks callbacks;

  private Flight flight = null;

  /**
   * Server token for the current flight. It is set from each new-flight reply and cleared by
   * finishFlight; while it is null, spots go to the recorder.
   */
  private String flightToken;
  private boolean isInternetAvailable = false;
  private boolean isFlightStarted = false;
  /**
   * Set by a start intent so that setLocationManager launches the ride once a location manager
   * arrives.
   */
  private boolean isCommandStart = false;
  private Notification notification;

  /*
   * Network configuration
   */
  private String serverAddress;
  private String serverHttpPort;
  private String serverHttpsPort;
  private String serverRootUrl;

  /**
   * Ride parameters copied from each non-null intent; the transport type defaults to 0 when the
   * extra is missing.
   */
  private Integer transportTypeId;
  private String registrationPrefix;
  private String registrationMark;

  /*
   * Network response methods: interface of observer values
   */
  public interface Callbacks {
    public void onFlightUpdated();

    public void onFlightStarted();

    public void onCredentialsFailed();

    public void onNoMoreRides();

    public void onFlightStoped();

    /**
     * Called for both pause and resume, so the listener has to read isFlightPaused to tell which
     * happened.
     */
    public void onFlightPaused();


  }

  /**
   * Returned from onBind so that a client bound in the same process can call the service's methods
   * directly.
   */
  public class RideServiceBinder extends Binder {
    public RideService getService() {
      return RideService.this;
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    /* Instanciate a record manager to use when internet is unavailable */
    swRecordManager = new SWRecorderManager(this);
  }

  /**
   * Dispatches on the intent action: start, stop or pause/resume toggle. A null intent is handled
   * separately.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      transportTypeId = intent.getIntExtra(
              SkyWalkerMobileActivity.KEY_TRANSPORT_TYPE_ID, 0);
      registrationPrefix = intent
              .getStringExtra(SkyWalkerMobileActivity.KEY_REGISTRATION_PREFIX);
      registrationMark = intent
              .getStringExtra(SkyWalkerMobileActivity.KEY_REGISTRATION_MARK);
      // Treated as online when the extra is missing.
      isInternetAvailable = intent.getBooleanExtra(
              SkyWalkerMobileActivity.KEY_INTERNET_AVAILABILITY, true);
      if (intent.getAction().equals(RideServiceActions.ACTION.START_RIDE_ACTION)) {
        Intent notificationIntent = new Intent(this, SkyWalkerMobileActivity.class);
        notificationIntent.setAction(RideServiceActions.ACTION.NO_ACTION);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Tapping the notification opens the activity in a cleared new task, carrying NO_ACTION as
        // its action.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        Intent stopIntent = new Intent(this, RideService.class);
        stopIntent.setAction(RideServiceActions.ACTION.STOP_RIDE_ACTION);
        // The Stop button sends STOP_RIDE_ACTION back into this method.
        PendingIntent pStopIntent = PendingIntent.getService(this, 0,
                stopIntent, 0);

        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_action_play);

        notification = new NotificationCompat.Builder(this)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setTicker(getResources().getString(R.string.app_name))
                .setContentText(getResources().getString(R.string.ride_service_notification_message))
                .setSmallIcon(R.drawable.hereyougo_logo_large)
                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .addAction(R.drawable.ic_stop_white_48dp, "Stop",
                        pStopIntent).build();
        // Running in the foreground with this ongoing notification keeps the service and its
        // location updates going while no activity is visible.
        startForeground(RideServiceActions.NOTIFICATION_ID.FOREGROUND_SERVICE,
                notification);

        // Launch onStartRideAction() when locationManager is
        // set!!!
        isCommandStart = true;
        isServiceStarted = true;

      } else if (intent.getAction().equals(RideServiceActions.ACTION.STOP_RIDE_ACTION)) {
        // The activity is told first; finishFlight then closes the recording and may send the
        // finish request before the service stops itself.
        if (callbacks != null) {
          callbacks.onFlightStoped();
        }
        finishFlight();
        isServiceStarted = false;
        stopForeground(true);
        stopSelf();
      } else if (intent.getAction().equals(RideServiceActions.ACTION.PAUSE_RIDE_ACTION)) {
        // A single action toggles: it pauses a running ride and resumes a paused one, based on the
        // Flight's pause flag.
        if (flight.isFlightPaused()) {
          resumeFlight();
        } else {
          pauseFlight();
        }
      }
    } else {
      // A null intent means the system recreated the sticky service. This branch reloads the
      // server settings from resources, creates an empty Flight, and builds and subscribes to a
      // new location manager itself.
      Toast.makeText(getApplicationContext(), "Service restarted!",
              Toast.LENGTH_SHORT).show();
      serverAddress = this.getResources().getString(R.string.server_address);
      serverRootUrl = this.getResources().getString(R.string.server_root_url);
      serverHttpPort = this.getResources().getString(
              R.string.server_http_port);
      serverHttpsPort = this.getResources().getString(
              R.string.server_https_port);
      isInternetAvailable = true;

      flight = new Flight();

      swLocationManager = new SWLocationManager(
              (LocationManager) getSystemService(Context.LOCATION_SERVICE),
              new SWSensorManager(
                      (SensorManager) getSystemService(Context.SENSOR_SERVICE),
                      (WindowManager) getSystemService(Context.WINDOW_SERVICE)));

      swLocationManager.addObserver(this);
    }
    // START_STICKY asks the system to recreate the service after it is killed, calling this method
    // again with a null intent.
    return START_STICKY;
  }

  /**
   * Pausing only unsubscribes from location updates, so no spots are added, sent or recorded until
   * resumeFlight subscribes again.
   */
  public void pauseFlight() {
    swLocationManager.removeObserver(this);
    flight.setFlightPaused(true);
    callbacks.onFlightPaused();
  }

  public void resumeFlight() {
    swLocationManager.addObserver(this);
    flight.setFlightPaused(false);
    callbacks.onFlightPaused();
  }

  /**
   * Closes the local recording before anything else. The server is told only when the service is
   * online, a token exists and the recorder reports zero rides. The token is then cleared in every
   * case.
   */
  private void finishFlight() {
    isFlightStarted = false;
    swLocationManager.removeObserver(this);
    swRecordManager.closeRide();
    if (isInternetAvailable && flightToken != null) {
      if (swRecordManager.ridesCount() == 0) {
        FinishFlightTask finishFlightTask = new FinishFlightTask(this);
        finishFlightTask.start(serverAddress,
                serverHttpsPort, serverRootUrl, flightToken);
      }
    }
    flightToken = null;
  }


  /**
   * Online, the location observer is added only when the new-flight reply arrives in
   * newFlightTaskExecuted. Offline, it is added here at once, because executeNewFlightRequest has
   * already created the local ride.
   */
  private void onStartRideAction() {
    executeNewFlightRequest(transportTypeId, registrationPrefix,
            registrationMark);
    if (!isInternetAvailable) {
      swLocationManager.addObserver(this);
    }
  }

  /*
   * Flight Request
   */
  public boolean executeNewFlightRequest(int transportTypeId,
                                         String registrationPrefix, String registrationMark) {
    // Returns false when offline, where the ride is created locally and onFlightStarted fires at
    // once. Returns true when a NewFlightTask was started, whose result arrives in
    // newFlightTaskExecuted.
    boolean waitForResponse = true;
    Profile userProfile = SWProfileManager.read(RideService.this);
    flight = new Flight(userProfile);

    flight.setTransportTypeId(transportTypeId);
    flight.setRegistrationPrefix(registrationPrefix);
    flight.setRegistrationMark(registrationMark);

    /* First fix point */
    Spot spot = swLocationManager.getFixedSpot();
    // When a fix exists, it becomes the first spot and supplies the start time.
    if (spot != null) {
      flight.addSpot(spot, true);
      flight.setStartTime(spot.getDate());
    } else {
      // With no fix, the start time is the current instant. Setting the default zone to GMT
      // changes it for every later date operation in the process that relies on the default zone.
      TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
      Calendar calendar = Calendar
              .getInstance(TimeZone.getDefault());
      Date currentDate = calendar.getTime();
      flight.setStartTime(currentDate);
    }

    if (!isInternetAvailable) {
      waitForResponse = false;
      swRecordManager.createRide(flight);
      if (callbacks != null) {
        callbacks.onFlightStarted();
      }
    } else {
      // Online, the flight and a raw resource stream go to NewFlightTask, and the service waits
      // for its callback.
      NewFlightTask newFlightTask = new NewFlightTask(RideService.this,
              getResources().openRawResource(R.raw.skywalker));
      newFlightTask.start(serverAddress,
              serverHttpsPort, serverRootUrl, flight);
    }
    return waitForResponse;
  }

  /**
   * The start-intent path does not load server settings from resources, so they must be set here
   * before an online ride starts.
   */
  public void setNetworkConfiguration(String serverAddress,
                                      String serverHttpsPort, String serverHttpPort, String serverRootUrl) {
    this.serverAddress = serverAddress;
    this.serverHttpsPort = serverHttpsPort;
    this.serverHttpPort = serverHttpPort;
    this.serverRootUrl = serverRootUrl;
  }

  /**
   * Supplying the location manager is what actually begins a ride requested by a start intent. The
   * pending flag is cleared first, so a second call does not start another request.
   */
  public void setLocationManager(SWLocationManager swLocationManager) {
    this.swLocationManager = swLocationManager;
    if (isCommandStart) {
      isCommandStart = false;
      onStartRideAction();
    }
  }

  public void setRecordManager(SWRecorderManager swRecordManager) {
    this.swRecordManager = swRecordManager;
  }

  /**
   * NOMORERIDES and FORBIDDEN stop location updates, but the service stops itself only when an
   * activity is attached to be told. Any other code starts tracking, with a local recording unless
   * the code was SUCCESS.
   */
  @Override
  public void newFlightTaskExecuted(ResponseCode responseCode, Flight flight,
                                    String flightToken) {
    this.flightToken = flightToken;
    if (responseCode == ResponseCode.NOMORERIDES) {
      swLocationManager.removeObserver(this);
      if (callbacks != null) {
        isFlightStarted = false;
        callbacks.onNoMoreRides();
        isServiceStarted = false;
        stopForeground(true);
        stopSelf();
      }
    } else if (responseCode == ResponseCode.FORBIDDEN) {
      swLocationManager.removeObserver(this);
      if (callbacks != null) {
        isFlightStarted = false;
        callbacks.onCredentialsFailed();
        isServiceStarted = false;
        stopForeground(true);
        stopSelf();
      }
    } else {
      if (responseCode != ResponseCode.SUCCESS) {
        // The token may be null after a failure, and then onLocationNewFixedSpot records the spots
        // locally instead of sending them.
        swRecordManager.createRide(flight);
      }
      swLocationManager.addObserver(this);
      if (callbacks != null) {
        callbacks.onFlightStarted();
      }
    }
  }

  @Override
  public void onLocationAltitudeSensorChanged(
          SWLocationManager.AltitudeSensor altitudeSensor) {
    // Nothing to do
  }

  @Override
  public void onLocationNewFixedSpot(Spot spot) {
    // The spot is added to the in-memory Flight in both branches, so the computed data stays
    // current.
    flight.addSpot(spot, true);
    if (isInternetAvailable && flightToken != null) {
      // A new task is started for each spot, and its result returns through
      // updateFlightTaskExecuted along with that spot.
      UpdateFlightTask updateFlightTask = new UpdateFlightTask(this);
      updateFlightTask.start(serverAddress,
              serverHttpsPort, serverRootUrl, flight, flightToken);
    } else {
      // Offline rides, and online rides the server gave no token, are recorded under the current
      // token, which is null when no server response was received.
      swRecordManager.addSpot(flightToken, spot, flight.getComputedData());
      if (callbacks != null) {
        callbacks.onFlightUpdated();
      }
    }
  }

  /**
   * A failed send stores the spot under the current token, so the point is kept locally instead of
   * dropped.
   */
  @Override
  public void updateFlightTaskExecuted(ResponseCode responseCode, Spot spot) {
    if (responseCode != ResponseCode.SUCCESS) {
      swRecordManager.addSpot(flightToken, spot, flight.getComputedData());
    }
    if (callbacks != null) {
      callbacks.onFlightUpdated();
    }
  }

  @Override
  public void finishFlightTaskExecuted(
          ResponseCode responseCode) {
  }

  /**
   * The activity must implement Callbacks, otherwise the cast throws ClassCastException.
   */
  public void setCallBack(Activity activity) {
    callbacks = (Callbacks) activity;
  }

  public SWRecorderManager getSwRecordManager() {
    return swRecordManager;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  public String getFlightToken() {
    return flightToken;
  }

  public Flight getFlight() {
    return flight;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * False when no Flight exists yet, for example after a start intent whose location manager has
   * not arrived.
   */
  public boolean isFlightPaused() {
    return flight != null ? flight.isFlightPaused() : false;
  }
}
