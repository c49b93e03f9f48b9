package sky.tech.skywalkermobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import sky.tech.skywalkermobile.networkmanager.TransportTypeJsonParser;
import sky.tech.skywalkermobile.utils.AnalyticsApplication;

/**
 * Screen for entering a new flight. It returns RESULT_OK with the transport type id, registration
 * prefix and registration mark as extras, or RESULT_CANCELED with no extras.
 */
public class NewFlightActivity extends AppCompatActivity {

    /*
     * Map containing the transport types
     */
    private HashMap<Integer, String> transportTypes;


    /*
     * Google analytics tracker
     */
    private Tracker mTracker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_flight);

        // Displays up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get the transport types from the intent
        transportTypes = (HashMap<Integer, String>) getIntent().getSerializableExtra(
                SkyWalkerMobileActivity.TRANSPORT_TYPES);

        // Fill the transport type spinner
        addItemsOnSpinner();

        // [START configure_tracker]
        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        // The cast requires the app's Application class to be AnalyticsApplication. The tracker
        // must be set here because onResume uses it.
        mTracker = application.getDefaultTracker();
        // [END configure_tracker]
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item (up button) closes the activity
        finish();
        return true;
    }


    @Override
    protected void onResume() {
        super.onResume();

        // [START screen_view_hit]
        mTracker.setScreenName("Screen~" + getClass());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // [END screen_view_hit]
    }


    /*
     * Adds items into the spinner dynamically
     */
    private void addItemsOnSpinner() {

        // Add the transport types in the ArrayAdapter
        ArrayList<String> spinnerArray = new ArrayList<String>();
        // Only the names reach the spinner. The id is recovered from the selected name later, so
        // names should be unique for that lookup to have a single answer.
        for (Map.Entry<Integer, String> e : transportTypes.entrySet()) {
            spinnerArray.add(e.getValue());
        }
        // HashMap iteration order is unspecified, so sorting gives the user a stable alphabetical
        // list.
        Collections.sort(spinnerArray);

        // Attach the sorted transport types to the spinner
        Spinner spinner = (Spinner) findViewById(R.id.transportTypeSpinner);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, spinnerArray);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
    }


    /*
     * Creates a new flight and return the result to parent activity
     */
    public void newFlight(int transportTypeId, String registrationPrefix, String registrationMark) {

        // Set the new flight information
        Intent returnIntent = new Intent();
        returnIntent.putExtra(SkyWalkerMobileActivity.KEY_TRANSPORT_TYPE_ID, transportTypeId);
        returnIntent.putExtra(SkyWalkerMobileActivity.KEY_REGISTRATION_PREFIX,
                registrationPrefix);
        returnIntent.putExtra(SkyWalkerMobileActivity.KEY_REGISTRATION_MARK,
                registrationMark);
        // The result must be set before finish() for the caller to receive it.
        setResult(Activity.RESULT_OK, returnIntent);

        // Close keyboard
        if(getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Finish
        finish();
    }


    /**
     * Bound by name from the layout's onClick, so it must stay public and take a View.
     */
    @SuppressWarnings("unused")
    public void onNewFlightDialogPositiveClick(View v) {

        // Get transport type
        Spinner spinner = (Spinner) findViewById(R.id.transportTypeSpinner);
        // This is null if the transport type map was empty.
        String transportType = (String) spinner.getSelectedItem();
        int transportTypeId = TransportTypeJsonParser.getIdFromTransportType(transportTypes, transportType);
        // Get registration prefix
        EditText registrationPrefixEditTExt = (EditText)findViewById(R.id.registrationPrefixEditText);
        // Empty text is passed on as is.
        String registrationPrefix = registrationPrefixEditTExt.getText().toString();
        // Get registration mark
        EditText registrationMarkEditText = (EditText)findViewById(R.id.registrationMarkEditText);
        String registrationMark = registrationMarkEditText.getText().toString();

        // Save the new flight
        newFlight(transportTypeId, registrationPrefix, registrationMark);
    }


    @SuppressWarnings("unused")
    public void onNewFlightDialogNegativeClick(View v) {

        // Cancel the new flight
        Intent returnIntent = new Intent();
        // The empty intent carries no extras, so the caller sees only the cancel code.
        setResult(Activity.RESULT_CANCELED, returnIntent);
        finish();
    }

}
