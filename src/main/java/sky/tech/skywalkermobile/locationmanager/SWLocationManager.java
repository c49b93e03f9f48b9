package sky.tech.skywalkermobile.locationmanager;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import sky.tech.skywalkermobile.model.Spot;
import sky.tech.skywalkermobile.sensormanager.SWSensorManager;

/**
 * Class for handling receiving location updates. This class makes use of the Android LocationManager
 * to receive Location updates, and then uses those locations to notify it's observers with new
 * spots.
 * 
 * @see sky.tech.skywalkermobile.locationmanager.SWLocationObservable
 * @see sky.tech.skywalkermobile.locationmanager.SWLocationObserver
 */
public class SWLocationManager extends SWLocationObservable implements LocationListener, Parcelable, SensorEventListener {

    /**
     * Selects where fixedSpot's altitude comes from: the GPS fix or the pressure sensor listener.
     */
    public static enum AltitudeSensor {
        GPS_SENSOR, PRESSURE_SENSOR;
    }

    private static final int TWO_MINUTES = 1000 * 60 * 2;
    private static float MIN_DISTANCE = 5;
    /**
     * In minutes: how often the sea level pressure reference is taken again from the GPS altitude.
     */
    private static int ALTIMETER_SETTING_PERIOD = 20;

    public static final Parcelable.Creator<SWLocationManager> CREATOR = new Parcelable.Creator<SWLocationManager>() {

        @Override
        public SWLocationManager createFromParcel(Parcel source) {
            return new SWLocationManager(source);
        }

        @Override
        public SWLocationManager[] newArray(int size) {
            return new SWLocationManager[size];
        }

    };

    private Date altimeterSettingDate = null;

    // The last best location fix
    private Location currentLocation = null;
    private Spot fixedSpot = new Spot();
    private LocationManager locationManager;
    private SWSensorManager swSensorManager;

    private AltitudeSensor altitudeSensor = AltitudeSensor.GPS_SENSOR;

    /**
     * Instantiates a new location manager.
     * 
     * @param locationManager Android service for getting location updates
     */
    public SWLocationManager(LocationManager locationManager, SWSensorManager swSensorManager) {
        this.locationManager = locationManager;
        this.swSensorManager = swSensorManager;
    }

    /**
     * Instantiates a new location manager instance from a saved state Parcel.
     * 
     * @param parcel Parcel from which to get the state of the SWLocationManager
     */
    private SWLocationManager(Parcel parcel) {
        // Only the fix, the spot and the sensor choice are restored; locationManager and
        // swSensorManager stay null here.
        currentLocation = parcel.readParcelable(Location.class.getClassLoader());
        fixedSpot = parcel.readParcelable(Spot.class.getClassLoader());
        // Reads the ordinal that writeToParcel writes, so reordering AltitudeSensor constants
        // breaks restored state.
        altitudeSensor = AltitudeSensor.values()[parcel.readInt()];
    }

    @Override
    protected void finalize() {
        super.finalize();
        // The sensor listener is only registered in pressure mode, so only then is it released.
        if (AltitudeSensor.PRESSURE_SENSOR == altitudeSensor) {
            swSensorManager.pauseAltitudeListening(this);
        }
    }

    /**
     * Checks whether two providers are the same
     * 
     * @param provider1 First provider to compare
     * @param provider2 Second provider to compare
     * @return boolean True if the providers are the same, false otherwise
     */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        return provider1 == null ? provider2 == null : provider1.equals(provider2);
    }

    /**
     * Determines whether one Location reading is better than the current Location fix
     * 
     * @param location The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the new one
     * @return boolean True if the new Location is better than the current one, false otherwise
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {

        boolean isBetterLocation = false;

        // A new location is always better than no location
        if (currentBestLocation == null) {
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // TWO_MINUTES is in milliseconds, like Location.getTime(). A fix 120001 ms newer wins
        // whatever its accuracy; exactly 120000 ms does not.
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
            isBetterLocation = true;
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            isBetterLocation = false;
        } else {

            // Check whether the new location fix is more or less accurate
            int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
            boolean isLessAccurate = accuracyDelta > 0;
            boolean isMoreAccurate = accuracyDelta < 0;
            boolean isSignificantlyLessAccurate = accuracyDelta > 200;

            // Check if the old and new location are from the same provider
            boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

            // Determine location quality using a combination of timeliness and accuracy
            if (isMoreAccurate) {
                isBetterLocation = true;
            } else if (isNewer && !isLessAccurate) {
                isBetterLocation = true;
            } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                isBetterLocation = true;
            }

        }

        return isBetterLocation;
    }

    /**
     * Start receiving location updates from the Android service
     * 
     * @param updatePeriod The period at which location updates are wanted, in milliseconds
     */
    public void start(long updatePeriod) {
        // updatePeriod is the minimum time between updates in milliseconds and MIN_DISTANCE the
        // minimum movement in meters. Only the GPS provider is requested.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, updatePeriod, MIN_DISTANCE, this);
    }

    /**
     * Stop receiving location updates from the Android service
     */
    public void stop() {
        locationManager.removeUpdates(this);
        // The pressure listener, registered only in pressure mode, is released too.
        if (AltitudeSensor.PRESSURE_SENSOR == altitudeSensor) {
            swSensorManager.pauseAltitudeListening(this);
        }
    }

    /**
     * Gets the fixed spot
     * 
     * @return Spot The current fixed spot object
     */
    public Spot getFixedSpot() {
        // Returns null until the first accepted fix sets a date. After that it returns the same
        // instance that later fixes and sensor events keep changing in place; Flight.addSpot
        // clones it before storing.
        return fixedSpot.getDate() == null ? null : fixedSpot;
    }

    public void setAltitudeSensor(AltitudeSensor altitudeSensor) {
        // Setting the current value again does nothing and notifies no one. If the pressure
        // listener cannot be resumed, the choice falls back to GPS_SENSOR and observers are told
        // GPS_SENSOR.
        if (this.altitudeSensor != altitudeSensor) {
            this.altitudeSensor = altitudeSensor;
            if (AltitudeSensor.PRESSURE_SENSOR == this.altitudeSensor) {
                if (!swSensorManager.resumeAltitudeListening(this)) {
                    this.altitudeSensor = AltitudeSensor.GPS_SENSOR;
                }
            } else {
                swSensorManager.pauseAltitudeListening(this);
            }
            notifyAltitudeSensorChanged(this.altitudeSensor);
        }
    }

    public AltitudeSensor getAltitudeSensor() {
        return altitudeSensor;
    }

    public boolean isPressureSensorAvailable() {
        return swSensorManager.isPressureSensorAvailable();
    }

    @Override
    public void onLocationChanged(Location location) {
        boolean betterLocation = isBetterLocation(location, currentLocation);
        // A rejected fix leaves currentLocation and the spot coordinates unchanged.
        if (betterLocation) {
            // Update fixed location
            currentLocation = location;
            fixedSpot.setLatitude(currentLocation.getLatitude());
            fixedSpot.setLongitude(currentLocation.getLongitude());
            fixedSpot.setBearing(currentLocation.getBearing());
            fixedSpot.setSpeed(currentLocation.getSpeed());
            // Sets the default time zone of the whole process to GMT, not only of this calendar,
            // so every later use of the default zone anywhere in the app is affected.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            Date currentDate = calendar.getTime();
            fixedSpot.setDate(currentDate);
            if (AltitudeSensor.PRESSURE_SENSOR == altitudeSensor && currentLocation.hasAltitude()) {
                // Every 20 (ALTIMETER_SETTING_PERIOD) minutes, take a new altimeter setting reference
                // thanks to the altitude computed with GPS provider
                if (null == altimeterSettingDate
                        || ALTIMETER_SETTING_PERIOD <= ((currentDate.getTime() - altimeterSettingDate.getTime()) / (1000 * 60))) {
                    // Adds the GPS altitude divided by 8.53 to the current pressure and stores it
                    // as the sea level pressure. For example, 853 m with a reading of 900 gives
                    // 1000. The age check above counts whole minutes by integer division, so 19
                    // min 59 s counts as 19 and does not refresh yet.
                    float seaLevelPressure = swSensorManager.getCurrentPressure() + (float) currentLocation.getAltitude() / 8.53f;
                    swSensorManager.setSeaLevelPressure(seaLevelPressure);
                    altimeterSettingDate = currentDate;
                }
            }
            // A fix without altitude clears the spot's altitude, so an old altitude is not
            // reported with new coordinates.
            if (AltitudeSensor.GPS_SENSOR == altitudeSensor) {
                if (currentLocation.hasAltitude()) {
                	fixedSpot.setAltitude(currentLocation.getAltitude());
                } else {
                	fixedSpot.removeAltitude();
                }
                notifyNewFixedSpot(fixedSpot);
                return;
            }
        }
        // GPS mode has already returned above, so in GPS mode a rejected fix notifies no one.
        if (AltitudeSensor.PRESSURE_SENSOR == altitudeSensor) {
            // The pressure sensor is in use, the altitude is managed in onSensorChanged method
            // The fixed spot is always notified; its date is only updated if the location changed
            if (betterLocation) {
                // Update the fixed spot date
                TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
                Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                Date currentDate = calendar.getTime();
                fixedSpot.setDate(currentDate);
            }
            notifyNewFixedSpot(fixedSpot);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor.
        dest.writeParcelable(currentLocation, flags);
        dest.writeParcelable(fixedSpot, flags);
        dest.writeInt(altitudeSensor.ordinal());
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float altitude = swSensorManager.computeAltitude(event);
        // computeAltitude returns -1 when it has no altitude, and the spot then keeps its previous
        // altitude. In pressure mode this is the only place the altitude is set.
        if (-1 != altitude) {
            fixedSpot.setAltitude(altitude);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Checks if there is GPS connectivity
     *
     * @return true if the GPS connectivity is available, false otherwise
     */
    public boolean isGPSEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
