package sky.tech.skywalkermobile.locationmanager;

import sky.tech.skywalkermobile.model.Spot;

/**
 * Interface for observing new spots
 * 
 * @see sky.tech.skywalkermobile.locationmanager.SWLocationObservable
 */
public interface SWLocationObserver {

    /**
     * Notify about new location updates
     * 
     * @param spot The new fixed spot
     */
    public void onLocationNewFixedSpot(Spot spot);

    /**
     * Called after the altitude sensor choice changes, with the value in effect after any
     * fallback.
     */
    public void onLocationAltitudeSensorChanged(SWLocationManager.AltitudeSensor altitudeSensor);

}
