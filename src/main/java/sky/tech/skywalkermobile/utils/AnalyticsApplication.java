package sky.tech.skywalkermobile.utils;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application: it holds the one analytics Tracker that every screen reports to.
 */
public class AnalyticsApplication extends Application {

    private Tracker mTracker;

    /**
     * Creates the tracker on the first call, then returns that same tracker.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
        }
        return mTracker;
    }
}
