package sky.tech.skywalkermobile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import sky.tech.skywalkermobile.fragments.SettingsFragment;

/**
 * Shows the SettingsFragment. The altitude sensor list is enabled only when the caller says a
 * pressure sensor is available. Closing it returns to SkyWalkerMobileActivity, which applies the
 * settings.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment reads the flag only when it is created, so it is set before the
        // transaction.
        SettingsFragment settingsFragment = new SettingsFragment();
        settingsFragment.setAltitudeSensorEnabled(getIntent().getBooleanExtra(
                SkyWalkerMobileActivity.KEY_PRESSURE_SENSOR_AVAILABLE, false));
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, settingsFragment)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item (up button) closes the activity
        finish();
        return true;
    }
}
