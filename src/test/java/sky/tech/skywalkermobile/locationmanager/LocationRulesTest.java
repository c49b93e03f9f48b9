/*
 * Exercises SWLocationManager and SWSensorManager on the system services of the Robolectric
 * application. It checks which Location counts as better and how a taken fix gets its altitude
 * from GPS or from the pressure sensor. It also checks the fallback to GPS when the sensor can't
 * be listened to, and how far the pressure altitude must move before it changes. Fixes go in
 * through direct onLocationChanged calls and pressure readings through the shadow SensorManager.
 * The observer from observe() appends each notification to notified, so the tests check both order
 * and count.
 */
package sky.tech.skywalkermobile.locationmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

import sky.tech.skywalkermobile.model.Spot;
import sky.tech.skywalkermobile.sensormanager.SWSensorManager;

/** Which fixes are taken, where the altitude comes from, and the pressure altimeter. */
@RunWith(RobolectricTestRunner.class)
public class LocationRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    private final SWSensorManager swSensorManager = new SWSensorManager(sensorManager,
            (WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
    private final SWLocationManager swLocationManager = new SWLocationManager(
            (LocationManager) context.getSystemService(Context.LOCATION_SERVICE), swSensorManager);
    /**
     * Filled by observe(): a Double altitude or "none" for each taken spot, or the AltitudeSensor
     * value for a change of mode.
     */
    private final List<Object> notified = new ArrayList<>();

    /**
     * A null altitude leaves the Location without one, so hasAltitude is false on it.
     */
    private static Location location(String provider, long time, float accuracy, Double altitude) {
        Location location = new Location(provider);
        location.setLatitude(45.9);
        location.setLongitude(6.1);
        location.setTime(time);
        location.setAccuracy(accuracy);
        if (altitude != null) {
            location.setAltitude(altitude);
        }
        return location;
    }

    private SensorEvent pressure(float hPa) {
        // Builds an event with a single value in hPa for the default pressure sensor; the tests
        // that send it add that sensor to the shadow first.
        return SensorEventBuilder.newBuilder().setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE))
                .setValues(new float[] {hPa}).build();
    }

    private void observe() {
        swLocationManager.addObserver(new SWLocationObserver() {
            public void onLocationNewFixedSpot(Spot spot) {
                notified.add(spot.hasAltitude() ? spot.getAltitude() : "none");
            }

            public void onLocationAltitudeSensorChanged(SWLocationManager.AltitudeSensor altitudeSensor) {
                notified.add(altitudeSensor);
            }
        });
    }

    @Test
    public void betterLocationWeighsAgeAccuracyAndProvider() {
        Location current = location("gps", 1_000_000, 10, null);
        assertTrue(swLocationManager.isBetterLocation(current, null));
        // With current at 1,000,000 ms, a GPS fix at 1,120,001 ms wins despite an accuracy of 500
        // m, but one at exactly 1,120,000 ms does not: it has to be more than two minutes newer.
        assertTrue(swLocationManager.isBetterLocation(location("gps", 1_120_001, 500, null), current));
        assertFalse(swLocationManager.isBetterLocation(location("gps", 1_120_000, 500, null), current));
        // Mirroring that, a fix at 879,999 ms, more than two minutes older, loses even at 1 m
        // accuracy, while a fix 60 s older but more accurate (5 m against 10 m) wins.
        assertFalse(swLocationManager.isBetterLocation(location("gps", 879_999, 1, null), current));
        assertTrue(swLocationManager.isBetterLocation(location("gps", 940_000, 5, null), current));
        // A fix 1 s newer and 50 m less accurate wins from the same provider but loses from
        // "network"; a fix 1 s older and less accurate loses.
        assertTrue(swLocationManager.isBetterLocation(location("gps", 1_001_000, 60, null), current));
        assertFalse(swLocationManager.isBetterLocation(location("network", 1_001_000, 60, null), current));
        assertFalse(swLocationManager.isBetterLocation(location("gps", 999_000, 20, null), current));
    }

    @Test
    public void gpsModeTakesTheFixAltitudeOrClearsIt() {
        observe();
        assertNull(swLocationManager.getFixedSpot());
        // In GPS mode the fix's own altitude is used: 1200 is notified, and the newer fix without
        // altitude notifies "none".
        swLocationManager.onLocationChanged(location("gps", 1_000_000, 10, 1200.0));
        swLocationManager.onLocationChanged(location("gps", 1_006_000, 10, null));
        // A worse fix is not taken and notifies no one
        swLocationManager.onLocationChanged(location("gps", 1_001_000, 100, 900.0));

        assertEquals(List.of(1200.0, "none"), notified);
        // The fixed spot is the second fix, and its missing altitude is not filled in from the
        // first fix.
        assertFalse(swLocationManager.getFixedSpot().hasAltitude());
    }

    @Test
    public void pressureModeTakesItsAltitudeFromTheSensorSetByTheGpsEveryTwentyMinutes() {
        // The pressure sensor is added before the mode is switched, so the manager has a sensor to
        // register for.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        observe();
        swLocationManager.setAltitudeSensor(SWLocationManager.AltitudeSensor.PRESSURE_SENSOR);
        assertEquals(SWLocationManager.AltitudeSensor.PRESSURE_SENSOR, swLocationManager.getAltitudeSensor());

        shadowOf(sensorManager).sendSensorEventToListeners(pressure(900));
        // 853 m by GPS at 900 hPa: the sea level pressure becomes 1000 hPa
        swLocationManager.onLocationChanged(location("gps", 1_000_000, 10, 853.0));
        // A reading sent after the GPS fix is what gives the fixed spot its pressure altitude.
        shadowOf(sensorManager).sendSensorEventToListeners(pressure(900));
        // The expected value comes from the 1000 hPa sea-level pressure set by the GPS fix and the
        // 900 hPa reading.
        float altitude = SensorManager.getAltitude(1000, 900);
        assertEquals(altitude, swLocationManager.getFixedSpot().getAltitude(), 1e-3);
        // A new GPS altitude within 20 minutes doesn't change the setting; a worse fix still notifies
        swLocationManager.onLocationChanged(location("gps", 1_006_000, 10, 0.0));
        swLocationManager.onLocationChanged(location("gps", 1_001_000, 100, 0.0));
        shadowOf(sensorManager).sendSensorEventToListeners(pressure(900));
        // The fix at 1,006,000 ms is only 6 s after the one that set the pressure, far inside the
        // 1,200,000 ms window, so the altitude from 1000 hPa holds.
        assertEquals(altitude, swLocationManager.getFixedSpot().getAltitude(), 1e-3);
        assertEquals(4, notified.size());

        // stop must unregister SWLocationManager itself as the listener, since the manager is the
        // SensorEventListener passed to hasListener.
        swLocationManager.stop();
        assertFalse(shadowOf(sensorManager).hasListener(swLocationManager));
    }

    @Test
    public void pressureModeFallsBackToGpsWhenTheSensorCantBeListenedTo() {
        shadowOf(sensorManager).setForceListenersToFail(true);
        observe();
        swLocationManager.setAltitudeSensor(SWLocationManager.AltitudeSensor.PRESSURE_SENSOR);

        // Every registration on the shadow fails, so switching to pressure leaves the mode at GPS
        // and notifies that once.
        assertEquals(SWLocationManager.AltitudeSensor.GPS_SENSOR, swLocationManager.getAltitudeSensor());
        assertEquals(List.of(SWLocationManager.AltitudeSensor.GPS_SENSOR), notified);
    }

    @Test
    public void pressureAltitudeMovesOnlyBeyondFiveMetres() {
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        // With no GPS setting yet, the altitude uses the standard sea-level pressure of 1013.25
        // hPa.
        float first = swSensorManager.computeAltitude(pressure(900));
        assertEquals(SensorManager.getAltitude(1013.25f, 900), first, 1e-3);
        // About 3 m higher: kept; about 8 m higher: taken
        assertEquals(first, swSensorManager.computeAltitude(pressure(899.65f)), 0);
        float higher = swSensorManager.computeAltitude(pressure(899.1f));
        // The new value is computed from the pressure itself, not offset from the value that was
        // kept.
        assertEquals(SensorManager.getAltitude(1013.25f, 899.1f), higher, 1e-3);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // The accelerometer is added so that getDefaultSensor finds it; an event from it yields -1
        // instead of an altitude.
        assertEquals(-1, swSensorManager.computeAltitude(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, 0, 9.8f}).build()), 0);
    }
}
