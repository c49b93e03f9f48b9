/*
 * Exercises the main screen against the stub server: its starting state, how a location fix
 * reaches the meters and the map, the settings and how the main screen applies them, the website
 * and quit items, and the prompt when GPS is off. As the meter texts show, a fix's speed is in
 * m/s: 10 reads 36.0 km/h, or 22.4 mph in imperial units. The settings activity is built from the
 * intent the main screen started, and its result is handed back with giveResult so the main screen
 * reapplies the preferences.
 */
package sky.tech.skywalkermobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static sky.tech.skywalkermobile.AppTestSupport.*;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Set;
import java.util.stream.Collectors;

import sky.tech.skywalkermobile.fragments.MapFragment;
import sky.tech.skywalkermobile.fragments.MetersFragment;

/** Jobs 1, 2, 13 and 14: the main screen, its meters, the settings, the website and quit. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobTest {

    @Before
    public void setUp() throws Exception {
        // Every test needs the stub server running; its instance is not kept.
        server();
    }

    @Test
    public void startShowsDrawerPagesAndButtonsAndFixesReachBothPages() {
        SkyWalkerMobileActivity main = startMain().get();

        NavigationView drawer = main.findViewById(R.id.left_drawer);
        assertNotNull(drawer.getMenu().findItem(R.id.login_menu_item));
        assertNull(drawer.getMenu().findItem(R.id.logout_menu_item));
        // The map page comes first and the meters second; before a ride only the start button
        // shows.
        assertTrue(page(main, 0) instanceof MapFragment);
        assertTrue(page(main, 1) instanceof MetersFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.newFlightButton).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.stopFlightButton).getVisibility());

        fix(45.9, 6.1, 1200, 10, 90);

        // One fix reaches both pages: the meters format it, with the bearing padded to three
        // digits, and the map camera centres on it at zoom 12.
        assertEquals("1200 m", text(main, R.id.meter_altitude_value));
        assertEquals("36.0 km/h", text(main, R.id.meter_speed_value));
        assertEquals("090 °", text(main, R.id.meter_bearing_value));
        GoogleMap map = map(main);
        assertEquals(45.9, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(12, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void settingsShowTheFourListsAndTheMainScreenAppliesThem() {
        SensorManager sensorManager = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // The pressure sensor is added before the main screen starts, so the settings request
        // reports it as available and the altitude list is enabled.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        SkyWalkerMobileActivity main = startMain().get();
        fix(45.9, 6.1, 1200, 10, 90);

        drawerItem(main, R.id.settings_menu_item);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertTrue(request.getBooleanExtra(SkyWalkerMobileActivity.KEY_PRESSURE_SENSOR_AVAILABLE, false));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference sensor = (ListPreference) fragment.findPreference("setting_altitude_sensor_key");
        ListPreference units = (ListPreference) fragment.findPreference("setting_units_system_key");
        ListPreference mapType = (ListPreference) fragment.findPreference("setting_map_type_key");
        assertTrue(sensor.isEnabled());
        assertEquals("Métrique", units.getSummary());

        // The units summary follows the chosen value, from 'Métrique' to 'Impérial'.
        sensor.setValue("PRESSURE_SENSOR");
        units.setValue("IMPERIAL_SYSTEM");
        mapType.setValue("MAP_TYPE_NORMAL");
        assertEquals("Impérial", units.getSummary());
        // A null menu item is enough to close the settings; the main screen receives
        // RESULT_CANCELED and still applies the stored choices.
        settings.onOptionsItemSelected(null);
        assertTrue(settings.isFinishing());
        giveResult(main, request, android.app.Activity.RESULT_CANCELED, null);

        assertEquals("22.4 mph", text(main, R.id.meter_speed_value));
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map(main).getMapType());
        // 1013.25 hPa at sea level: 900 hPa is about 988 m, shown in feet
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE)).setValues(new float[] {900f}).build());
        // The expected text uses the same conversion: the metres from SensorManager.getAltitude
        // times 3.28084 feet per metre.
        assertEquals(String.format("%.0f ft", SensorManager.getAltitude(1013.25f, 900f) * 3.28084f),
                text(main, R.id.meter_altitude_value));
    }

    @Test
    public void altitudeSensorListIsDisabledWithoutPressureSensor() {
        SkyWalkerMobileActivity main = startMain().get();
        drawerItem(main, R.id.settings_menu_item);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);

        // Without a pressure sensor, the altitude source list cannot be changed.
        assertFalse(fragment.findPreference("setting_altitude_sensor_key").isEnabled());
    }

    /**
     * java.util.Timer names its threads 'Timer-' plus a number, and collecting them lets a test
     * tell which timers a screen started.
     */
    private static Set<Thread> timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-"))
                .collect(Collectors.toSet());
    }

    @Test
    public void websiteOpensInTheBrowserAndQuitCloses() {
        Set<Thread> earlierTimers = timerThreads();
        ActivityController<SkyWalkerMobileActivity> controller = startMain();
        SkyWalkerMobileActivity main = controller.get();
        // Removing the threads that existed before start leaves exactly the one timer the main
        // screen started.
        Set<Thread> refreshTimer = timerThreads();
        refreshTimer.removeAll(earlierTimers);
        assertEquals(1, refreshTimer.size());

        drawerItem(main, R.id.menu_website);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The website item opens the site address in the browser.
        assertEquals("http://localhost/skywalker", browser.getDataString());

        drawerItem(main, R.id.quit_menu_item);
        // Quit only finishes the activity; the timer thread must end once the controller is driven
        // through pause, stop and destroy.
        assertTrue(main.isFinishing());
        // Closed, it asks for the flights around no more
        controller.pause().stop().destroy();
        waitFor("refresh timer ended", () -> !refreshTimer.iterator().next().isAlive());
    }

    @Test
    public void gpsOffOffersTheLocationSettings() {
        SkyWalkerMobileActivity main = startMain().get();
        // GPS is turned off after start, so the check happens when a ride is started.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        main.findViewById(R.id.newFlightButton).performClick();
        assertEquals("GPS désactivé", dialogTitle());
        // Answering yes opens the system location settings.
        answerDialog(true);

        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(main).getNextStartedActivity().getAction());
    }
}
