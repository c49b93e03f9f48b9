/*
 * Shows the app's settings screen from the preferences resource and keeps the summary of each of
 * four list preferences equal to its selected entry. Summaries are set once in onCreate and
 * updated by onSharedPreferenceChanged, which is only registered between onResume and onPause. The
 * key constants are shared with other fragments that read these settings.
 */
package sky.tech.skywalkermobile.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import sky.tech.skywalkermobile.R;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String ALTITUDE_SENSOR_KEY = "setting_altitude_sensor_key";
    public static final String UNITS_SYSTEM_KEY = "setting_units_system_key";
    public static final String MAP_TYPE_KEY = "setting_map_type_key";
    public static final String ZOOM_LEVEL_KEY = "setting_ride_zoom_level";

    private Context context;

    /**
     * Read only in onCreate, so setAltitudeSensorEnabled has an effect only when called before the
     * fragment is created.
     */
    private boolean altitudeSensorEnabled = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

        context.setTheme(R.style.MyPreferenceTheme);

        addPreferencesFromResource(R.xml.preferences);

        ListPreference sensorPreference = (ListPreference) findPreference(ALTITUDE_SENSOR_KEY);
        // Shows the chosen entry's label as the summary; with nothing selected getEntry returns
        // null and the summary is empty.
        sensorPreference.setSummary(sensorPreference.getEntry());
        sensorPreference.setEnabled(altitudeSensorEnabled);

        ListPreference unitsSystemPreference = (ListPreference) findPreference(UNITS_SYSTEM_KEY);
        unitsSystemPreference.setSummary(unitsSystemPreference.getEntry());

        ListPreference mapTypePreference = (ListPreference) findPreference(MAP_TYPE_KEY);
        mapTypePreference.setSummary(mapTypePreference.getEntry());

        ListPreference zoomLevelPreference = (ListPreference) findPreference(ZOOM_LEVEL_KEY);
        zoomLevelPreference.setSummary(zoomLevelPreference.getEntry());
    }

    public void setAltitudeSensorEnabled(boolean value) {
        altitudeSensorEnabled = value;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Filters to the four list preferences, since findPreference is cast to ListPreference and
        // other keys may not be list preferences.
        if (key.equals(ALTITUDE_SENSOR_KEY) ||
                key.equals(UNITS_SYSTEM_KEY) ||
                key.equals(MAP_TYPE_KEY) ||
                key.equals(ZOOM_LEVEL_KEY)) {
            ListPreference connectionPref = (ListPreference) findPreference(key);
            connectionPref.setSummary(connectionPref.getEntry());
        }
    }

    @Override
    public void onResume() {
        // Registered only while resumed, so summaries follow changes made on this screen; onPause
        // removes the listener again.
        super.onResume();
        // Listen for preference changes
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop listening for preference changes
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }
}
