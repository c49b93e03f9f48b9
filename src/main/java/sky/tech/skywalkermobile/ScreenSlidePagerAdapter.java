package sky.tech.skywalkermobile;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import sky.tech.skywalkermobile.fragments.MapFragment;
import sky.tech.skywalkermobile.fragments.MetersFragment;
import sky.tech.skywalkermobile.locationmanager.SWLocationManager;
import sky.tech.skywalkermobile.locationmanager.SWLocationObserver;
import sky.tech.skywalkermobile.sensormanager.SWSensorManager;

/**
 * Provides the two pages of the main screen: the map (position 0) and the meters (position 1).
 * Each live page observes the location manager, so it receives every new fixed spot.
 */
public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

    private final SWLocationManager swLocationManager;
    private final SWSensorManager swSensorManager;

    /**
     * The pages currently instantiated, by position.
     */
    private final SparseArray<Fragment> registeredFragments = new SparseArray<>();

    public ScreenSlidePagerAdapter(FragmentManager fragmentManager, SWLocationManager swLocationManager,
                                   SWSensorManager swSensorManager) {
        super(fragmentManager);
        this.swLocationManager = swLocationManager;
        this.swSensorManager = swSensorManager;
    }

    @Override
    public Fragment getItem(int position) {
        if (0 == position) {
            return MapFragment.newInstance();
        }
        return MetersFragment.newInstance();
    }

    @Override
    public int getCount() {
        return 2;
    }

    /**
     * Also runs for pages restored by the FragmentManager, which getItem never sees. The meters
     * get the sensor manager before the location manager, since the latter uses the former.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        if (fragment instanceof MetersFragment) {
            MetersFragment metersFragment = (MetersFragment) fragment;
            metersFragment.setSWSensorManager(swSensorManager);
            metersFragment.setSWLocationManager(swLocationManager);
        }
        swLocationManager.addObserver((SWLocationObserver) fragment);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        swLocationManager.removeObserver((SWLocationObserver) object);
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * @return the live page at this position, or null if it is not instantiated
     */
    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

    /**
     * Stops every page from observing the location manager and forgets them.
     */
    public void removeAllfragments() {
        for (int i = 0; i < registeredFragments.size(); i++) {
            swLocationManager.removeObserver((SWLocationObserver) registeredFragments.valueAt(i));
        }
        registeredFragments.clear();
    }
}
