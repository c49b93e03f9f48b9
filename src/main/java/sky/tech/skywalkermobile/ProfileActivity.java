/*
 * Shows the signed-in user's profile and opens server web pages for editing it or buying rides.
 * onCreate first fills the text views from the profile kept by SWProfileManager, then starts a
 * ProfileTask against the configured server and shows "..." for the remaining rides. When the task
 * reports back through profileTaskExecuted with SUCCESS, the fresh profile is saved and the views
 * are filled again, this time with the ride count. Each button handler builds an https address
 * from the same server settings, hands it to a browser and closes this screen. onResume sends an
 * analytics screen view through the shared tracker.
 */
package sky.tech.skywalkermobile;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import sky.tech.skywalkermobile.model.Gender;
import sky.tech.skywalkermobile.model.Profile;
import sky.tech.skywalkermobile.networkmanager.ResponseCode;
import sky.tech.skywalkermobile.networkmanager.protocol.ProfileTask;
import sky.tech.skywalkermobile.profilemanager.SWProfileManager;
import sky.tech.skywalkermobile.utils.AnalyticsApplication;

/**
 * Implementing ProfileTask.ProfileTaskCallBack lets this activity pass itself to the task, which
 * then reports its result through profileTaskExecuted.
 */
public class ProfileActivity extends AppCompatActivity implements ProfileTask.ProfileTaskCallBack {

    // Fields for server connection
    private String serverAddress;
    private String serverRootUrl;
    private String serverHttpsPort;

    // Labels for displaying the gender
    private String male;
    private String female;

    // Fields for displaying user informations
    TextView usernameTextView;
    /**
     * These views are looked up once in onCreate and written again in profileTaskExecuted, so the
     * lookups must happen before the task is started.
     */
    TextView emailTextView;
    TextView firstNameTextView;
    TextView lastNameTextView;
    TextView birthDayTextView;
    TextView countryTextView;
    TextView addressTextView;
    TextView heightTextView;
    TextView weightTextView;
    TextView genderTextView;
    TextView remainingRidesTextView;

    /*
     * Google analytics tracker
     */
    private Tracker mTracker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Display up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get server specific informations and profile informations
        Resources resources = getApplicationContext().getResources();
        // These values are read once here and used both to start the ProfileTask and to build
        // every browser address in the button handlers.
        serverAddress   = resources.getString(R.string.server_address);
        serverRootUrl   = resources.getString(R.string.server_root_url);
        serverHttpsPort = resources.getString(R.string.server_https_port);
        male   = resources.getString(R.string.male);
        female = resources.getString(R.string.female);

        // Get the text views
        usernameTextView   = (TextView)findViewById(R.id.profile_username);
        emailTextView      = (TextView)findViewById(R.id.profile_email);
        firstNameTextView  = (TextView)findViewById(R.id.profile_first_name);
        lastNameTextView   = (TextView)findViewById(R.id.profile_last_name);
        birthDayTextView   = (TextView)findViewById(R.id.profile_birthday);
        countryTextView    = (TextView)findViewById(R.id.profile_country);
        addressTextView    = (TextView)findViewById(R.id.profile_address);
        heightTextView     = (TextView)findViewById(R.id.profile_height);
        weightTextView     = (TextView)findViewById(R.id.profile_weight);
        genderTextView     = (TextView)findViewById(R.id.profile_gender);
        remainingRidesTextView = (TextView)findViewById(R.id.profile_rides_remaining);

        // Read profile from storage and set fields
        Profile profile = SWProfileManager.read(getApplicationContext());
        // The stored profile is shown at once so the screen has content while the server request
        // is still running.
        usernameTextView.setText(profile.getUsername());
        emailTextView.setText(profile.getEmail());
        firstNameTextView.setText(profile.getFirstName());
        lastNameTextView.setText(profile.getLastName());
        Date birthDay = profile.getBirthDay();
        if (birthDay != null) {
            // A birthday of 5 March 1990 is shown as 05/03/1990, with day first whatever the
            // device locale.
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            birthDayTextView.setText(formatter.format(birthDay));
        } else {
            birthDayTextView.setText(getResources().getString(R.string.profile_unknown_value));
        }
        String countryText = getResources().getString(R.string.profile_unknown_value);
        // Both a real null and the literal text "null" count as unknown, so a missing country
        // never appears as the word null.
        if (profile.getCountry() != null && !profile.getCountry().equals("null")) {
            countryText = profile.getCountry();
        }
        countryTextView.setText(countryText);
        String adressText = getResources().getString(R.string.profile_unknown_value);
        if (profile.getAddress() != null && !profile.getAddress().equals("null")) {
            adressText = profile.getAddress();
        }
        addressTextView.setText(adressText);
        String heightText = getResources().getString(R.string.profile_unknown_value);
        // A height of 0 stands for unknown, and 180 becomes "180 cm"; the weight below follows the
        // same rule in kg.
        if (profile.getHeight() != 0) {
            heightText = String.valueOf(profile.getHeight()) + " cm";
        }
        heightTextView.setText(heightText);
        String weightText = getResources().getString(R.string.profile_unknown_value);
        if (profile.getWeight() != 0) {
            weightText = String.valueOf(profile.getWeight()) + " kg";
        }
        weightTextView.setText(weightText);
        // Any gender other than MALE or FEMALE, including null, falls through to the unknown
        // label.
        if (Gender.MALE == profile.getGender()) genderTextView.setText(male);
        else if (Gender.FEMALE == profile.getGender()) genderTextView.setText(female);
        else genderTextView.setText(getResources().getString(R.string.profile_unknown_value));

        // Create a new task to get profiles from server
        ProfileTask profileTask = new ProfileTask(
                this,
                getResources().openRawResource(R.raw.skywalker));
        // Server results arrive later through profileTaskExecuted, not as a return value here.
        profileTask.start(serverAddress, serverHttpsPort, serverRootUrl);
        // The ride count is not taken from the stored profile, so "..." stays until a successful
        // server reply replaces it.
        remainingRidesTextView.setText("...");

        // [START configure_tracker]
        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        // onResume runs after onCreate, so the tracker is always set before it is used there.
        mTracker = application.getDefaultTracker();
        // [END configure_tracker]
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item (up button) closes the activity
        finish();
        // Returning true consumes every menu item, so no selection reaches the default handling.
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


    // Method called when edit profile button is clicked
    public void onEditProfilButtonClicked(View v) {
        // finish() after starting the browser means that going back leaves this screen; opening it
        // again reloads the profile from storage and the server.
        String URL = "https://" + serverAddress + ":" + serverHttpsPort + serverRootUrl + "/profile/edit";
        Uri uri = Uri.parse(URL);
        Intent browser = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(browser);
        finish();
    }


    // Method called when change password button is clicked
    public void onChangePasswordButtonClicked(View v) {
        String URL = "https://" + serverAddress + ":" + serverHttpsPort + serverRootUrl + "/profile/change-password";
        Uri uri = Uri.parse(URL);
        Intent browser = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(browser);
        finish();
    }


    // Method called when buy rides button is clicked
    public void onBuyRidesButtonClicked(View v) {
        String URL = "https://" + serverAddress + ":" + serverHttpsPort + serverRootUrl + "/pricing";
        Uri uri = Uri.parse(URL);
        Intent browser = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(browser);
        finish();
    }


    @Override
    public void profileTaskExecuted(ResponseCode responseCode, Profile profile) {
        // Any response other than SUCCESS is ignored: the stored values stay on screen and the
        // ride count keeps showing "...".
        if (ResponseCode.SUCCESS == responseCode) {
            // Store profile in SWProfileManager and set fields
            SWProfileManager.write(getApplicationContext(), profile);
            // This repeats the rendering in onCreate, so a change to how a field is shown has to
            // be made in both places.
            usernameTextView.setText(profile.getUsername());
            emailTextView.setText(profile.getEmail());
            firstNameTextView.setText(profile.getFirstName());
            lastNameTextView.setText(profile.getLastName());
            Date birthDay = profile.getBirthDay();
            if (birthDay != null) {
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                birthDayTextView.setText(formatter.format(birthDay));
            } else {
                birthDayTextView.setText(getResources().getString(R.string.profile_unknown_value));
            }
            String countryText = getResources().getString(R.string.profile_unknown_value);
            if (profile.getCountry() != null && !profile.getCountry().equals("null")) {
                countryText = profile.getCountry();
            }
            countryTextView.setText(countryText);
            String adressText = getResources().getString(R.string.profile_unknown_value);
            if (profile.getAddress() != null && !profile.getAddress().equals("null")) {
                adressText = profile.getAddress();
            }
            addressTextView.setText(adressText);
            String heightText = getResources().getString(R.string.profile_unknown_value);
            if (profile.getHeight() != 0) {
                heightText = String.valueOf(profile.getHeight()) + " cm";
            }
            heightTextView.setText(heightText);
            String weightText = getResources().getString(R.string.profile_unknown_value);
            if (profile.getWeight() != 0) {
                weightText = String.valueOf(profile.getWeight()) + " kg";
            }
            weightTextView.setText(weightText);
            if (Gender.MALE == profile.getGender()) genderTextView.setText(male);
            else if (Gender.FEMALE == profile.getGender()) genderTextView.setText(female);
            else genderTextView.setText(getResources().getString(R.string.profile_unknown_value));
            String remainingRidesText = getResources().getString(R.string.profile_unknown_value);
            // A count of -1 means unlimited and hides the buy button; 0 or more is shown as the
            // number, so 3 becomes "3"; any other negative value leaves the unknown label.
            if (profile.getNumberOfRemainingRides() == -1) {
                remainingRidesText = getString(R.string.profile_unlimited_value);
                // Hide "buy more rides" button in case user has unlimited rides
                Button buyRideButton = (Button) findViewById(R.id.buy_rides);
                // Nothing in this activity shows the button again, so it stays hidden until the
                // screen is recreated.
                buyRideButton.setVisibility(View.GONE);
            }
            else if (profile.getNumberOfRemainingRides() >= 0) remainingRidesText = String.valueOf(profile.getNumberOfRemainingRides());
            remainingRidesTextView.setText(remainingRidesText);
        }
    }

}
