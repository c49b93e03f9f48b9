/*
 * Replays a recorded flight. onCreate reads the spots and the flight from the launching intent,
 * fills the summary in the unit system stored in preferences, and draws the track and two
 * extreme-value markers on the map. A seek bar indexes the spots, and each move repositions the
 * replay marker, refreshes the instant readouts and pans the camera. The menu can share a link to
 * the flight, or delete it on the server through a DeleteFlightTask. That task is retained across
 * recreation and reports to deleteTaskExecuted, which returns a result to the caller on success. A
 * screen view goes to the analytics tracker on each resume.
 */
package sky.tech.skywalkermobile;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

import sky.tech.skywalkermobile.fragments.ScrollableMapFragment;
import sky.tech.skywalkermobile.fragments.SettingsFragment;
import sky.tech.skywalkermobile.model.Flight;
import sky.tech.skywalkermobile.model.Spot;
import sky.tech.skywalkermobile.networkmanager.ResponseCode;
import sky.tech.skywalkermobile.networkmanager.protocol.DeleteFlightTask;
import sky.tech.skywalkermobile.utils.AnalyticsApplication;
import sky.tech.skywalkermobile.utils.IconChooser;
import sky.tech.skywalkermobile.utils.SWMath;
import sky.tech.skywalkermobile.utils.TimeFormater;

/**
 * Acts as its own seek bar listener and as the delete task's callback, so both feed the fields
 * below.
 */
public class ReplayActivity extends AppCompatActivity
        implements SeekBar.OnSeekBarChangeListener, DeleteFlightTask.DeleteTaskCallBack {

    // Extra identifiers
    private final static String        KEY_FLIGHT_SPOTS = "sky.tech.skywalkermobile.HistoryActivity.KEY_FLIGHT_SPOTS";
    private final static String        KEY_FLIGHT_INFOS = "sky.tech.skywalkermobile.HistoryActivity.KEY_FLIGHT_INFOS";
    /**
     * Bundle key under which onSaveInstanceState stores the loading dialog and onCreate reads it
     * back.
     */
    private final static String        LOADING_DIALOG   = "sky.tech.skywalkermobile.HistoryActivity.loadingDialog";
    /**
     * Boolean extra that decides whether the delete menu is inflated. Bundle.getBoolean returns
     * false when it is absent, which hides the menu.
     */
    private static final String DELETE_ICON = "sky.tech.skywalkermobile.HistoryActivity.DELETE_ICON";
    /**
     * Set to true on the result intent after a successful delete, so the launching screen can tell
     * the flight is gone.
     */
    public static final String         RESULT = "sky.tech.skywalkermobile.ReplayActivity.result";

    private Flight flight;
    private ArrayList<Spot> spots;
    /**
     * Built in onCreate from spots in the same order, so index i of both lists is the same point.
     * The seek bar progress indexes both.
     */
    private ArrayList<LatLng>  positions;
    GoogleMap mMap;

    /**
     * Marker that follows the seek bar. It is created only when the track has at least one
     * position.
     */
    private Marker replayMarker;

    /**
     * onCreate replaces this with the stored preference. Any value other than the metric or
     * imperial name selects the nautical branches.
     */
    private String unitsSystem;

    private boolean createDeleteButton;

    private TextView altitudeTextView;
    private TextView speedTextView;
    private TextView bearingTextView;

    /**
     * Restored from the saved state after recreation instead of being rebuilt.
     */
    private InfoDialog loadingDialog;
    /**
     * Kept across configuration changes through onRetainCustomNonConfigurationInstance, so the
     * task outlives one activity instance.
     */
    private DeleteFlightTask deleteFlightTask;

    private Tracker mTracker;

    /**
     * The last delete confirmation, kept so onPause can close it.
     */
    private AlertDialog alertD;

    /**
     * Defaults only. onCreate overwrites both fields from preferences and the intent before either
     * is read.
     */
    public ReplayActivity()
    {
        unitsSystem = "METRIC_SYSTEM";
        createDeleteButton = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_replay);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();

        if (savedInstanceState != null) // restoring activity from memory
        {
            // After recreation the saved dialog instance is reused. A new one is made only on a
            // first start.
            loadingDialog = savedInstanceState.getParcelable(LOADING_DIALOG);
        } else
        {
            loadingDialog = new InfoDialog();
        }

        loadingDialog.setActivity(this, false);

        // A delete still running when the activity was recreated reports to this instance.
        deleteFlightTask = (DeleteFlightTask) getLastCustomNonConfigurationInstance();
        if (null != deleteFlightTask) {
            deleteFlightTask.setCallBack(this);
        }

        // Requires intent extras carrying both the spot list and the flight; everything below
        // reads them without checks.
        spots = intent.getExtras().getParcelableArrayList(KEY_FLIGHT_SPOTS);
        flight = intent.getExtras().getParcelable(KEY_FLIGHT_INFOS);
        createDeleteButton = intent.getExtras().getBoolean(DELETE_ICON);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A missing key yields the default, which matches neither named system, so the last branch
        // of each unit switch is taken.
        unitsSystem = sharedPref.getString(SettingsFragment.UNITS_SYSTEM_KEY, "");

        altitudeTextView = (TextView) findViewById(R.id.instant_altitude_replay);
        speedTextView    = (TextView) findViewById(R.id.instant_speed_replay);
        bearingTextView  = (TextView) findViewById(R.id.instant_heading_replay);
        TextView duration = (TextView) findViewById(R.id.replay_duration);
        TextView distance = (TextView) findViewById(R.id.replay_distance);
        TextView maxSpeed = (TextView) findViewById(R.id.replay_speed_max);
        TextView avgSpeed = (TextView) findViewById(R.id.replay_speed_moy);
        TextView maxPace  = (TextView) findViewById(R.id.replay_rythm_max);
        TextView avgPace  = (TextView) findViewById(R.id.replay_rythm_moy);
        TextView maxAlt   = (TextView) findViewById(R.id.replay_alt_max);
        TextView dPlus    = (TextView) findViewById(R.id.replay_d_plus);
        TextView dMinus   = (TextView) findViewById(R.id.replay_d_minus);
        TextView calBurnt = (TextView) findViewById(R.id.replay_calories);

        // The duration is multiplied by 1000 before formatting. With duration in seconds, as the
        // m/s speed math assumes, 90 becomes 90000.
        duration.setText(TimeFormater.getFormatedDuration(flight.getComputedData().getDuration() * 1000));
        if (unitsSystem.equals("METRIC_SYSTEM")) {
            // Example: 12000 m over 3600 s prints 12.00 km. Average speed is 12000 / 3600 = 3.33
            // m/s, times 3.6 = 12.0 km/h. Pace is computed from the converted speed, so it is per
            // kilometre.
            distance.setText(String.format("%.2f", flight.getComputedData().getDistance() / 1000) + " km");
            float maxSpeedCompValue = flight.getComputedData().getMaximumSpeed() * 3.6f; // m/s to km/h
            float avgSpeedCompValue = 0;
            // A zero duration leaves the average at 0 and skips the division.
            if (0 != flight.getComputedData().getDuration())
                avgSpeedCompValue = flight.getComputedData().getDistance() /
                        flight.getComputedData().getDuration() * 3.6f; // m/s to km/h
            maxSpeed.setText(String.format("%.1f", maxSpeedCompValue) + " km/h");
            avgSpeed.setText(String.format("%.1f", avgSpeedCompValue) + " km/h");
            maxPace.setText(String.format("%.2f", SWMath.speedToPace(maxSpeedCompValue)) + " min/km");
            avgPace.setText(String.format("%.2f", SWMath.speedToPace(avgSpeedCompValue)) + " min/km");
            maxAlt.setText(String.format("%.0f", flight.getComputedData().getMaximumAltitude()) + " m");
            dPlus.setText(String.format("%.0f", flight.getComputedData().getAscendingElevation()) + " m");
            dMinus.setText(String.format("%.0f", flight.getComputedData().getDescendingElevation()) + " m");
        } else if (unitsSystem.equals("IMPERIAL_SYSTEM")) {
            // Distance and speeds are first worked out in km and km/h, then turned into miles and
            // mph. Altitude and elevation gain and loss go from meters to feet.
            distance.setText(String.format("%.2f", SWMath.kilometersToMiles(flight.getComputedData().getDistance() / 1000)) + " mi");
            float maxSpeedCompValue = SWMath.kilometersToMiles(flight.getComputedData().getMaximumSpeed() * 3.6f); // m/s to mph
            float avgSpeedCompValue = 0;
            if (0 != flight.getComputedData().getDuration())
                avgSpeedCompValue = SWMath.kilometersToMiles(flight.getComputedData().getDistance() /
                        flight.getComputedData().getDuration() * 3.6f); // km/h to mph
            maxSpeed.setText(String.format("%.1f", maxSpeedCompValue) + " mph");
            avgSpeed.setText(String.format("%.1f", avgSpeedCompValue) + " mph");
            maxPace.setText(String.format("%.2f", SWMath.speedToPace(maxSpeedCompValue)) + " min/mi");
            avgPace.setText(String.format("%.2f", SWMath.speedToPace(avgSpeedCompValue)) + " min/mi");
            maxAlt.setText(String.format("%.0f", SWMath.metersToFeet((float)flight.getComputedData().getMaximumAltitude())) + " ft");
            dPlus.setText(String.format("%.0f", SWMath.metersToFeet((float) flight.getComputedData().getAscendingElevation())) + " ft");
            dMinus.setText(String.format("%.0f", SWMath.metersToFeet((float)flight.getComputedData().getDescendingElevation())) + " ft");
        } else {
            // Reached for every other unit value: distance and speeds become nautical miles and
            // knots, while heights stay in feet as in the imperial branch.
            distance.setText(String.format("%.2f", SWMath.kilometersToNauticalMiles(flight.getComputedData().getDistance() / 1000)) + " NM");
            float maxSpeedCompValue = SWMath.kilometersToNauticalMiles(flight.getComputedData().getMaximumSpeed() * 3.6f); // m/s to kt
            float avgSpeedCompValue = 0;
            if (0 != flight.getComputedData().getDuration())
                avgSpeedCompValue = SWMath.kilometersToNauticalMiles(flight.getComputedData().getDistance() /
                        flight.getComputedData().getDuration() * 3.6f); // km/h to kt
            maxSpeed.setText(String.format("%.1f", maxSpeedCompValue) + " kt");
            avgSpeed.setText(String.format("%.1f", avgSpeedCompValue) + " kt");
            maxPace.setText(String.format("%.2f", SWMath.speedToPace(maxSpeedCompValue)) + " min/NM");
            avgPace.setText(String.format("%.2f", SWMath.speedToPace(avgSpeedCompValue)) + " min/NM");
            maxAlt.setText(String.format("%.0f", SWMath.metersToFeet((float) flight.getComputedData().getMaximumAltitude())) + " ft");
            dPlus.setText(String.format("%.0f", SWMath.metersToFeet((float) flight.getComputedData().getAscendingElevation())) + " ft");
            dMinus.setText(String.format("%.0f", SWMath.metersToFeet((float) flight.getComputedData().getDescendingElevation())) + " ft");
        }
        // Calories are printed without a unit and are the same in every unit system.
        calBurnt.setText(String.format("%.0f", flight.getComputedData().getCaloriesBurned()));

        FragmentManager myFragmentManager = getSupportFragmentManager();
        ScrollableMapFragment mapFragment =
                (ScrollableMapFragment) myFragmentManager.findFragmentById(R.id.replayMap);
        final ScrollView replayScrollView = (ScrollView) findViewById(R.id.replay_scrool_view);
        mMap = mapFragment.getMap();

        // The map toolbar is turned off on this map.
        mMap.getUiSettings().setMapToolbarEnabled(false);

        // The map sits inside a ScrollView. On touch the scroll view is told not to intercept the
        // gesture, so dragging pans the map instead of scrolling the page.
        mapFragment.setListener(new ScrollableMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                replayScrollView.requestDisallowInterceptTouchEvent(true);
            }
        });

        SharedPreferences mapPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // An unknown or missing map type preference falls through to hybrid, as does the explicit
        // hybrid value.
        switch(mapPref.getString(SettingsFragment.MAP_TYPE_KEY, "")) {
            case "MAP_TYPE_NORMAL": mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case "MAP_TYPE_SATELLITE": mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case "MAP_TYPE_TERRAIN": mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            case "MAP_TYPE_HYBRID": // default
            default:  mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
        }

        positions = new ArrayList<>();
        for (Spot spot:spots)
            positions.add(new LatLng(spot.getLatitude(), spot.getLongitude()));

        SeekBar replayCursor = (SeekBar) findViewById(R.id.replayCursor);
        // With n spots the bar runs from 0 to n-1. For 120 spots, progress 119 is the last point,
        // so every progress value is a valid index.
        replayCursor.setMax(positions.size() - 1);
        replayCursor.setOnSeekBarChangeListener(this);

        // The whole track is drawn once as a 5-pixel purple line. Scrubbing only moves the replay
        // marker over it.
        mMap.addPolyline(new PolylineOptions().addAll(positions).width(5)
                .color(getResources().getColor(R.color.SWPurple)));

        float maxAltMarkerOffsetH = 0.9f;
        float maxAltMarkerOffsetW = 0.8f;
        // getMaxFromArray is called with 0 for the spot that gets the altitude marker, and with 1
        // for the one that gets the speed marker.
        Spot maxAltSpot = SWMath.getMaxFromArray(spots, 0);
        Spot maxSpdSpot = SWMath.getMaxFromArray(spots, 1);

        // Both marker bitmaps are scaled to 300 by 175 pixels, without filtering, before becoming
        // map icons.
        int height = 175;
        int width = 300;
        BitmapDrawable bAlt = (BitmapDrawable) getResources().getDrawable(R.drawable.maxaltmarker);
        Bitmap altMarker = bAlt.getBitmap();
        Bitmap resizedAltMarker = Bitmap.createScaledBitmap(altMarker, width, height, false);

        MarkerOptions maxAltMarkersOptions = new MarkerOptions();
        maxAltMarkersOptions.icon(BitmapDescriptorFactory.fromBitmap(resizedAltMarker));
        maxAltMarkersOptions.flat(false);
        maxAltMarkersOptions.position(new LatLng(maxAltSpot.getLatitude(), maxAltSpot.getLongitude()));
        // anchor takes fractions of the icon's width and then its height. The point 90% across and
        // 80% down sits on the spot, so this icon extends mostly to the left.
        maxAltMarkersOptions.anchor(maxAltMarkerOffsetH, maxAltMarkerOffsetW);
        mMap.addMarker(maxAltMarkersOptions);

        float maxSpdMarkerOffsetH = 0.1f;
        float maxSpdMarkerOffsetW = 0.8f;
        BitmapDrawable bSpd = (BitmapDrawable) getResources().getDrawable(R.drawable.maxspdmarker);
        Bitmap spdMarker = bSpd.getBitmap();
        Bitmap resizedMaxSpdMarker = Bitmap.createScaledBitmap(spdMarker, width, height, false);

        MarkerOptions maxSpdMarkersOptions = new MarkerOptions();
        maxSpdMarkersOptions.icon(BitmapDescriptorFactory.fromBitmap(resizedMaxSpdMarker));
        maxSpdMarkersOptions.flat(false);
        maxSpdMarkersOptions.position(new LatLng(maxSpdSpot.getLatitude(), maxSpdSpot.getLongitude()));
        // Anchored at 10% across, so this icon extends mostly to the right of its spot, away from
        // the altitude marker's side.
        maxSpdMarkersOptions.anchor(maxSpdMarkerOffsetH, maxSpdMarkerOffsetW);
        mMap.addMarker(maxSpdMarkersOptions);

        // The replay marker and first readout start on the first spot, using the fixed zoom of
        // setSpotInfos.
        if (positions.size() > 0)
        {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.icon(BitmapDescriptorFactory.fromResource(
                    IconChooser.getIconFromTransportType(flight.getTransportTypeId())));
            markerOptions.flat(true);
            markerOptions.position(positions.get(0));
            markerOptions.anchor(0.5f, 0.5f);
            // A flat marker rotated by the spot bearing turns with the map and points along the
            // track.
            markerOptions.rotation(spots.get(0).getBearing());
            replayMarker = mMap.addMarker(markerOptions);
            setSpotInfos(spots.get(0), true);
        }

        if (flight.getId() == -1) {
            // The flight is not stored on the server
            Button threedButton = (Button) findViewById(R.id.view_3d_button);
            threedButton.setVisibility(View.GONE);
        }

        // Get tracker.
        mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The screen name is built from the Class object, whose text reads "class" followed by the
        // full class name.
        mTracker.setScreenName("Screen~" + this.getClass());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void on3dButtonClicked(View v)
    {
        // Open URL in a web browser
        String serverAddress = getResources().getString(R.string.server_address);
        String serverRootUrl = getResources().getString(R.string.server_root_url);
        // Links to the flight's display page on the configured server. The button is hidden for id
        // -1, so only flights that have an id reach this.
        String urlStr = "http://" + serverAddress + serverRootUrl + "/display/" + flight.getId();
        Uri uri = Uri.parse(urlStr);
        Intent browser = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(browser);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (createDeleteButton)
            getMenuInflater().inflate(R.menu.delete, menu);
        // The returned value comes from the superclass whether or not the delete menu was added.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Shows one spot's altitude, speed and bearing in the chosen units and animates the camera to
     * it. zoom true forces level 12 for the first spot; false keeps the user's current zoom while
     * scrubbing. Camera bearing is the spot bearing minus 90, so a spot heading 90 gives a camera
     * bearing of 0. Tilt is fixed at 70.
     */
    private void setSpotInfos(Spot spot, boolean zoom)
    {
        if (unitsSystem.equals("METRIC_SYSTEM")) {
            altitudeTextView.setText(String.format("%.0f", spot.getAltitude()) + " m");
            // Spot speed is in m/s: 5 m/s prints as 18.0 km/h.
            speedTextView.setText(String.format("%.1f", spot.getSpeed() * 3.6) + " km/h"); // m/s to km/h
        } else if (unitsSystem.equals("IMPERIAL_SYSTEM")) {
            // Converts the per-spot altitude to feet and speed to mph, using the same helpers as
            // the summary.
            altitudeTextView.setText(String.format("%.0f", SWMath.metersToFeet((float)spot.getAltitude())) + " ft");
            speedTextView.setText(String.format("%.1f", SWMath.kilometersToMiles(spot.getSpeed() * 3.6f)) + " mph"); // m/s to km/h to mph
        } else {
            // Nautical branch: speed in knots, altitude in feet.
            altitudeTextView.setText(String.format("%.0f", SWMath.metersToFeet((float)spot.getAltitude())) + " ft");
            speedTextView.setText(String.format("%.1f", SWMath.kilometersToNauticalMiles(spot.getSpeed() * 3.6f)) + " kt"); // m/s to km/h to kt
        }
        // %03.0f pads to three digits, so a bearing of 7.4 shows as 007.
        bearingTextView.setText(String.format("%03.0f", spot.getBearing()) + " °");

        if (zoom) {
            CameraPosition cameraPos = new CameraPosition.Builder()
                    .target(new LatLng(spot.getLatitude(), spot.getLongitude()))
                    .zoom(12)
                    .bearing(spot.getBearing() - 90)
                    .tilt(70)
                    .build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPos));
        } else {
            // Only the zoom differs from the branch above. Target, bearing and tilt are built the
            // same way.
            CameraPosition cameraPos = new CameraPosition.Builder()
                    .target(new LatLng(spot.getLatitude(), spot.getLongitude()))
                    .zoom(mMap.getCameraPosition().zoom)
                    .bearing(spot.getBearing() - 90)
                    .tilt(70)
                    .build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPos));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean value = true;
        // Share and delete return true. Only other items reach the superclass.
        switch (item.getItemId()) {
            case R.id.action_share_ride:
                onShareButtonClicked();
                break;
            case R.id.action_delete_ride:
                onDeleteButtonClicked();
                break;
            // Any other item, including the Up arrow enabled in onCreate, closes this screen
            // before the superclass handles it.
            default:
                finish();
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                value = super.onOptionsItemSelected(item);
        }
        return value;
    }

    private void onShareButtonClicked()
    {
        // Share the URL
        String serverAddress = getResources().getString(R.string.server_address);
        String serverRootUrl = getResources().getString(R.string.server_root_url);
        // Shares the same display URL as the 3D button, through a chooser titled from resources.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "http://" + serverAddress + serverRootUrl + "/display/" + flight.getId());
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.sharing_title)));
    }

    private void onDeleteButtonClicked()
    {
        // Stored in alertD so onPause can close it. The negative button has no listener and only
        // dismisses the dialog.
        alertD = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_warning_black_48dp)
                .setTitle(R.string.confirm_delete_title)
                .setMessage(R.string.confirm_delete_message)
                .setPositiveButton(R.string.confirm_delete_yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Delete the ride from the server
                        String serverAddress = getResources().getString(R.string.server_address);
                        String serverRootUrl = getResources().getString(R.string.server_root_url);
                        // The server address, root URL and HTTPS port all come from string
                        // resources and are handed to the task unchanged.
                        String httpsPort = getResources().getString(R.string.server_https_port);

                        // Shown before the task starts. deleteTaskExecuted dismisses it whatever
                        // the outcome.
                        loadingDialog.show(getResources().getText(R.string.history_loading_delete_ride_title).toString(),
                                getResources().getText(R.string.history_loading_delete_ride_message).toString());


                        // This activity, or the one recreated in its place, is the callback.
                        // deleteTaskExecuted runs when the task ends, and on success closes the
                        // activity.
                        deleteFlightTask = new DeleteFlightTask(ReplayActivity.this,
                                getResources().openRawResource(R.raw.skywalker));
                        // The activity is closed in deleteTaskExecuted once the task ends
                        deleteFlightTask.start(serverAddress, httpsPort, serverRootUrl,
                                String.valueOf(flight.getId()));
                    }
                })
                .setNegativeButton(R.string.confirm_delete_no, null)
                .show();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Returns the running task, or null if no delete was started. onCreate picks it up after
        // recreation and points its callback at the new instance.
        return deleteFlightTask;
    }

    @Override
    public void deleteTaskExecuted(ResponseCode responseCode, String authToken) {
        // Runs when the delete task ends and dismisses the loading dialog before looking at the
        // outcome.
        loadingDialog.dismiss();

        if (ResponseCode.SUCCESS == responseCode)
        {
            // The result copies the launching intent, so its extras go back along with RESULT set
            // to true and RESULT_OK.
            Intent resultIntent = new Intent(getIntent());
            resultIntent.putExtra(RESULT, true);
            setResult(RESULT_OK, resultIntent);
            finish();
        } else
        {
            // On failure the activity stays open with the flight still shown, and the toast shows
            // the response code's text.
            Toast.makeText(getApplicationContext(),
                    "Erreur de suppression d'un ride:\n" + responseCode.getText(),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress indexes both parallel lists. The marker moves and turns, and the camera follows
        // at the current zoom.
        replayMarker.setPosition(positions.get(progress));
        replayMarker.setRotation(spots.get(progress).getBearing());
        setSpotInfos(spots.get(progress), false);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The dialog goes into the bundle under LOADING_DIALOG so onCreate can read it back after
        // recreation.
        savedInstanceState.putParcelable(LOADING_DIALOG, loadingDialog);
        loadingDialog.saveInstance();
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        // alertD is null until delete is first tapped. Every pause closes the confirmation, so it
        // must be reopened from the menu.
        if (alertD != null)
            alertD.dismiss();
        super.onPause();
    }
}
