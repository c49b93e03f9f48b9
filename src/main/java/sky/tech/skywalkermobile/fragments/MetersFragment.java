/*
 * Shows live and accumulated flight figures (altitude, speed, bearing, distance, speeds, paces,
 * elevation, calories) and a running chronometer, converted to metric, imperial or aeronautical
 * units. Live values come from location fixes through onLocationNewFixedSpot and, when the
 * pressure sensor is the chosen altitude source, from onSensorChanged; totals come from
 * update(Flight). Each of these stores values in fields and then calls refresh, which redraws
 * every label. The hosting activity receives the fragment through Callbacks once the view exists.
 * It must call setSWSensorManager before setSWLocationManager. The chronometer state is saved to
 * the bundle and mirrored into the Flight so it survives recreation.
 */
package sky.tech.skywalkermobile.fragments;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.TextView;

import sky.tech.skywalkermobile.R;
import sky.tech.skywalkermobile.locationmanager.SWLocationManager;
import sky.tech.skywalkermobile.locationmanager.SWLocationObserver;
import sky.tech.skywalkermobile.model.Flight;
import sky.tech.skywalkermobile.model.Spot;
import sky.tech.skywalkermobile.sensormanager.SWSensorManager;
import sky.tech.skywalkermobile.utils.SWMath;

public class MetersFragment extends Fragment implements SWLocationObserver, SensorEventListener {

    /**
     * Implemented by the hosting activity; onAttach casts the activity to this type, so an
     * activity that does not implement it fails with ClassCastException.
     */
    public interface Callbacks {
        void onMetersFragmentCreated(MetersFragment metersFragment);
    }

    private static final String CHRONOMETER_TIME_KEY = "sky.tech.skywalkermobile.MetersFragment.chronometerTimeKey";
    private static final String CHRONOMETER_STARTED_KEY = "sky.tech.skywalkermobile.MetersFragment.chronometerStartedKey";
    private static final String CHRONOMETER_LAST_PAUSE_KEY = "sky.tech.skywalkermobile.MetersFragment.chronometerLastPauseKey";

    private double altitude;
    private float speed;
    private float bearing;
    private String unitsSystem = "METRIC_SYSTEM";
    private SWSensorManager swSensorManager;
    private long duration;
    private float distance;
    private float maximumSpeed;
    private double caloriesBurned;
    private Chronometer chrono;
    private boolean recoverFlightDuration = false;
    /**
     * Stopped chronometer offset, base minus elapsedRealtime, so it is zero or negative; -1 means
     * no pause is recorded.
     */
    private long lastPauseTime = -1;
    private boolean chronoStarted = false;
    private SWLocationManager swLocationManager;
    private double maximumAltitude;
    private double ascendingElevation;
    private double descendingElevation;
    private Flight flight;
    private ViewGroup rootView;
    private Callbacks callbacks;

    private long currentTimerToSave = -1;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Read once per attach; a missing preference gives an empty string, which matches neither
        // named system in refresh and so selects the aeronautical units.
        unitsSystem = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString(SettingsFragment.UNITS_SYSTEM_KEY, "");
        callbacks = (Callbacks) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_meters, container, false);

        // Initializing a Chronometer.
        chrono = (Chronometer) rootView.findViewById(R.id.chrono);

        // Only runs on recreation; a running chronometer gets its old base back so elapsed time
        // keeps counting across the gap, while a paused one is rebuilt from its stored offset and
        // left stopped.
        if (savedInstanceState != null) {
            boolean started = savedInstanceState.getBoolean(CHRONOMETER_STARTED_KEY);

            if (started) {
                if (savedInstanceState.containsKey(CHRONOMETER_TIME_KEY)) {
                    chrono.setBase(savedInstanceState.getLong(CHRONOMETER_TIME_KEY));
                }
                chronoStarted = true;
                chrono.start();
            } else {
                if (savedInstanceState.containsKey(CHRONOMETER_LAST_PAUSE_KEY)) {
                    lastPauseTime = savedInstanceState.getLong(CHRONOMETER_LAST_PAUSE_KEY);
                    // Base = now + offset; for an offset of -60000 the chronometer shows 1:00 and
                    // stays there until pauseChrono(false).
                    chrono.setBase(SystemClock.elapsedRealtime() + lastPauseTime);
                }
            }
        }

        // Called last so the activity gets a fragment whose view and chronometer already exist and
        // can immediately call the setters and update.
        callbacks.onMetersFragmentCreated(this);

        return rootView;
    }

    public static MetersFragment newInstance() {
        return new MetersFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resubscribes to the pressure sensor only when that sensor is the chosen altitude source.
        // If a sensor manager has been set, the location manager must be set too, because it is
        // dereferenced here.
        if (swSensorManager != null) {
            if (SWLocationManager.AltitudeSensor.PRESSURE_SENSOR == swLocationManager.getAltitudeSensor()) {
                swSensorManager.resumeAltitudeListening(this);
            } else {
                swSensorManager.pauseAltitudeListening(this);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (swSensorManager != null) {
            // Pairs with onResume so the sensor listener is dropped while the fragment is not
            // visible.
            swSensorManager.pauseAltitudeListening(this);
        }
    }

    /**
     * Looks up every label on each call, so it must not run before onCreateView has set rootView.
     */
    public void refresh() {
        TextView altitudeTextView = (TextView) rootView.findViewById(R.id.meter_altitude_value);
        TextView speedTextView = (TextView) rootView.findViewById(R.id.meter_speed_value);
        TextView bearingTextView = (TextView) rootView.findViewById(R.id.meter_bearing_value);
        TextView distanceTextView = (TextView) rootView.findViewById(R.id.meter_distance_value);
        TextView maximumSpeedTextView = (TextView) rootView.findViewById(R.id.meter_max_speed_value);
        TextView averageSpeedTextView = (TextView) rootView.findViewById(R.id.meter_avg_speed_value);
        TextView maximumPaceTextView = (TextView) rootView.findViewById(R.id.meter_max_pace_value);
        TextView averagePaceTextView = (TextView) rootView.findViewById(R.id.meter_avg_pace_value);
        TextView maximumAltitudeTextView = (TextView) rootView.findViewById(R.id.meter_max_altitude_value);
        TextView ascendingElevationTextView = (TextView) rootView.findViewById(R.id.meter_asc_elevation_value);
        TextView descendingElevationTextView = (TextView) rootView.findViewById(R.id.meter_desc_elevation_value);
        TextView caloriesBurnedTextView = (TextView) rootView.findViewById(R.id.meter_calories_value);

        // Speeds are held in m/s and distances and altitudes in metres; each branch converts only
        // for display.
        if (unitsSystem.equals("METRIC_SYSTEM")) {
            altitudeTextView.setText(String.format("%.0f", altitude) + " m");
            // m/s to km/h: a speed of 10 gives "36.0 km/h".
            speedTextView.setText(String.format("%.1f", speed * 3.6) + " km/h");
            distanceTextView.setText(String.format("%.2f", distance / 1000) + " km");
            float maximumSpeedKmh = maximumSpeed * 3.6f;
            float averageSpeedKmh = 0;
            // Guards the division, since a zero duration would give an infinite or NaN average;
            // the average then shows as 0.
            if (0 != duration) {
                averageSpeedKmh = distance / duration * 3.6f;
            }
            maximumSpeedTextView.setText(String.format("%.1f", maximumSpeedKmh) + " km/h");
            averageSpeedTextView.setText(String.format("%.1f", averageSpeedKmh) + " km/h");
            maximumPaceTextView.setText(String.format("%.2f", SWMath.speedToPace(maximumSpeedKmh)) + " min/km");
            averagePaceTextView.setText(String.format("%.2f", SWMath.speedToPace(averageSpeedKmh)) + " min/km");
            maximumAltitudeTextView.setText(String.format("%.0f", maximumAltitude) + " m");
            ascendingElevationTextView.setText(String.format("%.0f", ascendingElevation) + " m");
            descendingElevationTextView.setText(String.format("%.0f", descendingElevation) + " m");
        } else if (unitsSystem.equals("IMPERIAL_SYSTEM")) {
            altitudeTextView.setText(String.format("%.0f", SWMath.metersToFeet((float) altitude)) + " ft");
            speedTextView.setText(String.format("%.1f", SWMath.kilometersToMiles(speed * 3.6f)) + " mph");
            distanceTextView.setText(String.format("%.2f", SWMath.kilometersToMiles(distance / 1000)) + " mi");
            float maximumSpeedMph = SWMath.kilometersToMiles(maximumSpeed * 3.6f);
            float averageSpeedMph = 0;
            if (0 != duration) {
                averageSpeedMph = SWMath.kilometersToMiles(distance / duration * 3.6f);
            }
            maximumSpeedTextView.setText(String.format("%.1f", maximumSpeedMph) + " mph");
            averageSpeedTextView.setText(String.format("%.1f", averageSpeedMph) + " mph");
            maximumPaceTextView.setText(String.format("%.2f", SWMath.speedToPace(maximumSpeedMph)) + " min/mi");
            averagePaceTextView.setText(String.format("%.2f", SWMath.speedToPace(averageSpeedMph)) + " min/mi");
            maximumAltitudeTextView.setText(String.format("%.0f", SWMath.metersToFeet((float) maximumAltitude)) + " ft");
            ascendingElevationTextView.setText(String.format("%.0f", SWMath.metersToFeet((float) ascendingElevation)) + " ft");
            descendingElevationTextView.setText(String.format("%.0f", SWMath.metersToFeet((float) descendingElevation)) + " ft");
        } else { // AERONAUTICAL SYSTEM
            altitudeTextView.setText(String.format("%.0f", SWMath.metersToFeet((float) altitude)) + " ft");
            speedTextView.setText(String.format("%.1f", SWMath.kilometersToNauticalMiles(speed * 3.6f)) + " kt");
            distanceTextView.setText(String.format("%.2f", SWMath.kilometersToNauticalMiles(distance / 1000)) + " NM");
            float maximumSpeedKt = SWMath.kilometersToNauticalMiles(maximumSpeed * 3.6f);
            float averageSpeedKt = 0;
            if (0 != duration) {
                averageSpeedKt = SWMath.kilometersToNauticalMiles(distance / duration * 3.6f);
            }
            maximumSpeedTextView.setText(String.format("%.1f", maximumSpeedKt) + " kt");
            averageSpeedTextView.setText(String.format("%.1f", averageSpeedKt) + " kt");
            maximumPaceTextView.setText(String.format("%.2f", SWMath.speedToPace(maximumSpeedKt)) + " min/NM");
            averagePaceTextView.setText(String.format("%.2f", SWMath.speedToPace(averageSpeedKt)) + " min/NM");
            maximumAltitudeTextView.setText(String.format("%.0f", SWMath.metersToFeet((float) maximumAltitude)) + " ft");
            ascendingElevationTextView.setText(String.format("%.0f", SWMath.metersToFeet((float) ascendingElevation)) + " ft");
            descendingElevationTextView.setText(String.format("%.0f", SWMath.metersToFeet((float) descendingElevation)) + " ft");
        }

        // Zero-padded to three digits, so a bearing of 7.4 shows as "007 °".
        bearingTextView.setText(String.format("%03.0f", bearing) + " °");
        caloriesBurnedTextView.setText(String.format("%.0f", caloriesBurned));
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public void setSWSensorManager(SWSensorManager swSensorManager) {
        this.swSensorManager = swSensorManager;
    }

    public void setSWLocationManager(SWLocationManager swLocationManager) {
        this.swLocationManager = swLocationManager;
        // Dereferences swSensorManager, so setSWSensorManager must be called first.
        if (SWLocationManager.AltitudeSensor.PRESSURE_SENSOR == this.swLocationManager.getAltitudeSensor()) {
            swSensorManager.resumeAltitudeListening(this);
        } else {
            swSensorManager.pauseAltitudeListening(this);
        }
    }

    public void update(Flight flight) {
        this.flight = flight;

        if (flight.getComputedData() != null) {
            this.duration = flight.getComputedData().getDuration();
            // A one-shot flag from setRecoverFlightDuration; the first update carrying computed
            // data consumes it and restores the chronometer from the flight's stored value.
            if (recoverFlightDuration) {
                this.lastPauseTime = flight.getLastPausedTime();
                recoverFlightDuration = false;
                if (!flight.isFlightPaused()) {
                    // For a running flight the stored value is a chronometer base, as written by
                    // onSaveInstanceState, so it is used directly.
                    chrono.setBase(flight.getLastPausedTime());
                    chrono.start();
                    chronoStarted = true;
                } else {
                    // For a paused flight the stored value is the negative offset written by
                    // pauseChrono, so it is added to the current time.
                    chrono.setBase(SystemClock.elapsedRealtime() + lastPauseTime);
                }
            }

            this.distance = flight.getComputedData().getDistance();
            this.maximumSpeed = flight.getComputedData().getMaximumSpeed();

            this.maximumAltitude = flight.getComputedData().getMaximumAltitude();
            this.ascendingElevation = flight.getComputedData().getAscendingElevation();
            this.descendingElevation = flight.getComputedData().getDescendingElevation();
            this.caloriesBurned = flight.getComputedData().getCaloriesBurned();
        }

        refresh();
    }

    @Override
    public void onLocationNewFixedSpot(Spot spot) {
        this.altitude = spot.getAltitude();
        this.speed = spot.getSpeed();
        this.bearing = spot.getBearing();

        refresh();
    }

    @Override
    public void onLocationAltitudeSensorChanged(SWLocationManager.AltitudeSensor altitudeSensor) {
        if (SWLocationManager.AltitudeSensor.PRESSURE_SENSOR == altitudeSensor) {
            swSensorManager.resumeAltitudeListening(this);
        } else {
            swSensorManager.pauseAltitudeListening(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float altitudeFromSensor = swSensorManager.computeAltitude(event);
        // computeAltitude returns -1 when it has no altitude for this event, and such events are
        // ignored.
        if (-1 != altitudeFromSensor) {
            this.altitude = altitudeFromSensor;
            refresh();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void setUnitsSystem(String unitsSystem) {
        this.unitsSystem = unitsSystem;
        refresh();
    }

    /**
     * Both branches reset the base to now, so start begins at 0:00 and stop shows 0:00 and clears
     * any stored pause.
     */
    public void startChrono(boolean start) {
        if (start) {
            chrono.setBase(SystemClock.elapsedRealtime());
            chrono.start();
            chronoStarted = true;
        } else {
            chrono.stop();
            chrono.setBase(SystemClock.elapsedRealtime());
            chronoStarted = false;
            lastPauseTime = -1;
        }
    }

    public void pauseChrono(boolean pause) {

        if (pause) {
            // Stores elapsed time as a negative offset; with base 1000 and now 61000 it stores
            // -60000. Needs a flight from update, as the offset is copied into it.
            lastPauseTime = chrono.getBase() - SystemClock.elapsedRealtime();
            flight.setLastPausedTime(lastPauseTime);
            chrono.stop();
            chronoStarted = false;
        } else {
            // Rebuilds the base from the stored offset so the display resumes where it was paused;
            // the offset is then cleared to -1.
            chrono.setBase(SystemClock.elapsedRealtime() + lastPauseTime);
            chrono.start();
            chronoStarted = true;
            lastPauseTime = -1;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Save chronometer values
        if (chrono != null) {
            outState.putBoolean(CHRONOMETER_STARTED_KEY, chronoStarted);
            // A running chronometer saves its absolute base and a paused one saves its offset. The
            // same value goes into the flight, which must be set whenever either branch writes.
            if (chronoStarted) {
                outState.putLong(CHRONOMETER_TIME_KEY, chrono.getBase());
                flight.setLastPausedTime(chrono.getBase());
            } else {
                if (lastPauseTime != -1) {
                    outState.putLong(CHRONOMETER_LAST_PAUSE_KEY, lastPauseTime);
                    flight.setLastPausedTime(lastPauseTime);
                }
            }
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Arms the one-shot recovery done by the next update(Flight) call that carries computed data.
     */
    public void setRecoverFlightDuration() {
        recoverFlightDuration = true;
    }
}
