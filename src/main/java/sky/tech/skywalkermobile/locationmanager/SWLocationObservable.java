package sky.tech.skywalkermobile.locationmanager;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import sky.tech.skywalkermobile.model.Spot;

/**
 * Class that represents an observable. Notifies it's observers with new Location updates.
 * 
 * @see sky.tech.skywalkermobile.locationmanager.SWLocationObserver
 */
public class SWLocationObservable {

    private List<SWLocationObserver> observers = new LinkedList<SWLocationObserver>();

    @Override
    protected void finalize() {
        observers.removeAll(observers);
    }

    /**
     * Add a new SWLocationObserver
     * 
     * @param observer The SWLocationObserver to add
     */
    public void addObserver(SWLocationObserver observer) {
        // Null is rejected and duplicates are ignored, so each observer is notified once per
        // event.
        if (observer == null) {
            throw new NullPointerException("Null SWLocationObserver");
        }
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    /**
     * Remove an already added SWLocationObserver
     * 
     * @param observer The SWLocationObserver to be removed
     */
    public void removeObserver(SWLocationObserver observer) {
        // Removing an observer that was never added does nothing.
        observers.remove(observer);
    }

    /**
     * Iterates the live list, so an observer that adds or removes observers from its callback
     * makes the iterator throw ConcurrentModificationException. All observers get the same spot
     * instance.
     */
    public void notifyNewFixedSpot(Spot spot) {
        Iterator<SWLocationObserver> i = observers.iterator();
        while (i.hasNext()) {
            SWLocationObserver observer = i.next();
            observer.onLocationNewFixedSpot(spot);
        }
    }

    public void notifyAltitudeSensorChanged(SWLocationManager.AltitudeSensor altitudeSensor) {
        Iterator<SWLocationObserver> i = observers.iterator();
        while (i.hasNext()) {
            SWLocationObserver observer = i.next();
            observer.onLocationAltitudeSensorChanged(altitudeSensor);
        }

    }

}
