/*
 * Wraps the Android sensor service so a caller can turn heading and altitude listening on and off,
 * then feed each received event back into the matching compute method. Heading needs both
 * accelerometer and magnetic-field readings, so the last values from each are kept between calls
 * and combined once both exist, then corrected for the display's rotation. Altitude comes from the
 * pressure sensor, measured against a settable sea-level pressure and smoothed by a dead band.
 * Results and validity stay in fields, readable later through the accessors.
 */
package sky.tech.skywalkermobile.sensormanager;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import sky.tech.skywalkermobile.utils.SWMath;

public class SWSensorManager {
	/**
	 * Dead band in meters: a new altitude replaces the filtered one only when it differs by more
	 * than this, so with a filtered 100 a reading of 104 keeps 100 while 106 becomes 106.
	 */
	private static float MIN_ALTITUDE = 5;

	private SensorManager sensorManager;

	/**
	 * Last values array from each sensor, kept across calls because the two sensors deliver
	 * separate events; both must be non-null before a heading can be built.
	 */
	private float[] gravity;
	private float[] geomagnetic;
	private boolean headingValid;

	private float seaLevelPressure;
	private float currentPressure;
	private float filteredAltitude;

	// Application attributes
	private float heading;
	private WindowManager windowManager;

	// Constructor
	public SWSensorManager(SensorManager sensorManager,
			WindowManager windowManager) {
		this.headingValid = false;
		// Standard atmosphere in hPa, used until setSeaLevelPressure supplies a local value.
		this.seaLevelPressure = 1013.25f;
		this.currentPressure = 0;
		this.filteredAltitude = 0;

		this.sensorManager = sensorManager;
		this.windowManager = windowManager;
	}

	public boolean isPressureSensorAvailable() {
		// getDefaultSensor returns null when the device has no such sensor.
		return (sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null);
	}

	// Sensor management
	public boolean resumeHeadingListening(SensorEventListener listener) {
		boolean accelerometerListeningStarted = sensorManager.registerListener(
				listener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
		boolean magneticFieldListeningStarted = sensorManager.registerListener(
				listener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				SensorManager.SENSOR_DELAY_UI);

		// Both registrations are always attempted, so when only one succeeds that sensor stays
		// registered even though false is returned.
		return (accelerometerListeningStarted && magneticFieldListeningStarted);
	}

	public boolean resumeAltitudeListening(SensorEventListener listener) {
		return sensorManager.registerListener(listener,
				sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE),
				SensorManager.SENSOR_DELAY_UI);
	}

	public void pauseHeadingListening(SensorEventListener listener) {
		sensorManager.unregisterListener(listener, sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
		sensorManager.unregisterListener(listener,
				sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
	}

	public void pauseAltitudeListening(SensorEventListener listener) {
		sensorManager.unregisterListener(listener, sensorManager
				.getDefaultSensor(Sensor.TYPE_PRESSURE));
	}

	// Altitude computation
	public void setSeaLevelPressure(float pressure) {
		this.seaLevelPressure = pressure;
	}

	public float computeAltitude(SensorEvent event) {
		// Stays -1 for events from any non-pressure sensor.
		float altitude = -1;

		if (Sensor.TYPE_PRESSURE == event.sensor.getType()) {
			this.currentPressure = event.values[0];
			altitude = SensorManager.getAltitude(this.seaLevelPressure,
					this.currentPressure);

			// Small changes are ignored so noisy pressure readings do not make the displayed
			// altitude jitter; the first reading above 5 m replaces the initial 0.
			if (Math.abs(altitude - this.filteredAltitude) > MIN_ALTITUDE) {
				this.filteredAltitude = altitude;
			}

			altitude = this.filteredAltitude;
		}

		return altitude;
	}

	public float getCurrentPressure() {
		return this.currentPressure;
	}

	// Heading computation
	public float computeHeading(SensorEvent event) {
		float heading = -1;

		if (Sensor.TYPE_ACCELEROMETER == event.sensor.getType()
				|| Sensor.TYPE_MAGNETIC_FIELD == event.sensor.getType()) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				gravity = event.values;
			}
			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				geomagnetic = event.values;
			}

			// Until both sensors have reported once, control falls through, the heading is marked
			// invalid and -1 is returned.
			if (gravity != null && geomagnetic != null) {
				float[] R = new float[9];
				float[] I = new float[9];
				boolean success = SensorManager.getRotationMatrix(R, I, gravity,
						geomagnetic);

				if (success) {
					float[] orientation = new float[3];
					SensorManager.getOrientation(R, orientation);

					this.headingValid = true;
					// orientation[0] is the azimuth in radians; radianToDegree maps it into 0 to
					// 360 degrees.
					this.heading = (float) SWMath.radianToDegree(orientation[0]);
					Display display = windowManager.getDefaultDisplay();
					int appOrientation = display.getRotation();

					// Rotates the heading by the screen rotation, with +360 keeping the sum
					// positive before the modulo; a heading of 300 at ROTATION_90 gives (300 + 90
					// + 360) % 360 = 30.
					if (Surface.ROTATION_180 == appOrientation) {
						this.heading = (this.heading + 180 + 360) % 360;
					} else if (Surface.ROTATION_90 == appOrientation) {
						this.heading = (this.heading + 90 + 360) % 360;
					} else if (Surface.ROTATION_270 == appOrientation) {
						this.heading = (this.heading + 270 + 360) % 360;
					}

					return this.heading;
				}
			}

			// Reached when a reading is missing or the rotation matrix failed; the heading field
			// keeps its last good value, so callers should check isHeadingValid.
			this.headingValid = false;
		}

		return heading;
	}

	// Accessor methods
	public float getHeading() {
		// Last successfully computed heading, 0 before any success.
		return this.heading;
	}

	public boolean isHeadingValid() {
		return this.headingValid;
	}
}
