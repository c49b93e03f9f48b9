/*
 * Lets the user edit a set of search filters (transport type, a date range and a duration range)
 * and returns them to the launching activity as a result intent. On first creation the fields are
 * pre-filled from the launching intent's extras. After recreation they come back from the saved
 * bundle and the views' own saved state. Dates are entered only through a shared date picker whose
 * onDateSet callback writes into whichever date field was clicked last. OK returns RESULT_OK with
 * every filter. Cancel or the action bar closes with RESULT_CANCELED, and Reset only clears the
 * screen.
 */
package sky.tech.skywalkermobile;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import sky.tech.skywalkermobile.fragments.DatePickerFragment;
import sky.tech.skywalkermobile.networkmanager.TransportTypeJsonParser;
import sky.tech.skywalkermobile.utils.AnalyticsApplication;

public class FilterActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {
    /**
     * The same five keys serve as extras on the incoming intent, which pre-fill the form, and on
     * the result intent. The caller can therefore pass a returned result straight back in on the
     * next launch.
     */
    public static final String KEY_TRANSPORT_TYPE = "sky.tech.skywalkermobile.FilterActivity.KEY_TRANSPORT_TYPE";
    public static final String KEY_MINIMUM_DATE = "sky.tech.skywalkermobile.FilterActivity.KEY_MINIMUM_DATE";
    public static final String KEY_MAXIMUM_DATE = "sky.tech.skywalkermobile.FilterActivity.KEY_MAXIMUM_DATE";
    public static final String KEY_MINIMUM_DURATION = "sky.tech.skywalkermobile.FilterActivity.KEY_MINIMUM_DURATION";
    public static final String KEY_MAXIMUM_DURATION = "sky.tech.skywalkermobile.FilterActivity.KEY_MAXIMUM_DURATION";
    /**
     * Fragment tag shared by both date fields, so onCreate can find a picker that was open before
     * the activity was recreated.
     */
    private static final String DATE_PICKER_FRAGMENT = "sky.tech.skywalkermobile.FilterActivity.DatePickerFragment";
    private static final String MINIMUM_DATE_CLICKED = "sky.tech.skywalkermobile.FilterActivity.MINIMUM_DATE_CLICKED";
    private static final String MAXIMUM_DATE_CLICKED = "sky.tech.skywalkermobile.FilterActivity.MAXIMUM_DATE_CLICKED";
    private Tracker mTracker;

    /**
     * At most one of these is true at a time. A click handler sets one and clears the other,
     * onDateSet clears the one it used, and Reset clears both.
     */
    private boolean minimumDateEditTextClicked = false;
    private boolean maximumDateEditTextClicked = false;

    /**
     * Map from transport type id to display name, taken from the launching intent. It must be
     * present: addItemsOnSpinner iterates it and onOkButtonClicked maps the chosen name back to an
     * id.
     */
    private HashMap<Integer, String> transportTypes;

    /**
     * Null means no bound was chosen. The Date objects themselves, not the edit-text text, are
     * what get saved and returned.
     */
    private Date minimumDate = null;
    private Date maximumDate = null;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.activity_filter);

       getSupportActionBar().setDisplayHomeAsUpEnabled(true);

       final View minimumDateEditText = findViewById(R.id.filter_minimum_date_edit_text);
       minimumDateEditText.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               onMinimumDateEditTextClicked(v);
           }
       });

       final View maximumDateEditText = findViewById(R.id.filter_maximum_date_edit_text);
       maximumDateEditText.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               onMaximumDateEditTextClicked(v);
           }
       });

       transportTypes = (HashMap<Integer, String>) getIntent().getSerializableExtra(SkyWalkerMobileActivity.TRANSPORT_TYPES);

       String selectedTransportType = null;

       // On recreation only the dates and click flags come from the bundle. The edit texts and
       // spinner selection come back through the framework's view-state restore, so
       // selectedTransportType stays null and the spinner is not reselected here.
       if (null != savedInstanceState) {
           minimumDate = (Date)savedInstanceState.getSerializable(KEY_MINIMUM_DATE);
           maximumDate = (Date)savedInstanceState.getSerializable(KEY_MAXIMUM_DATE);

           minimumDateEditTextClicked = savedInstanceState.getBoolean(MINIMUM_DATE_CLICKED, false);
           maximumDateEditTextClicked = savedInstanceState.getBoolean(MAXIMUM_DATE_CLICKED, false);

           DatePickerFragment datePickerFragment =
                   (DatePickerFragment)getFragmentManager().findFragmentByTag(DATE_PICKER_FRAGMENT);

           // The recreated picker is handed this new activity instance as its callback; otherwise
           // a date chosen after rotation would not reach this instance.
           if (null != datePickerFragment) {
               datePickerFragment.setCallBack(this);
           }
       } else {
           // First launch: an absent type id or duration reads as 0, and an absent date reads as
           // null.
           int transportTypeId = getIntent().getIntExtra(KEY_TRANSPORT_TYPE, 0);
           selectedTransportType = TransportTypeJsonParser.getTransportTypeFromId(transportTypes, transportTypeId);

           minimumDate = (Date)getIntent().getSerializableExtra(KEY_MINIMUM_DATE);
           maximumDate = (Date)getIntent().getSerializableExtra(KEY_MAXIMUM_DATE);

           int minimumDuration = getIntent().getIntExtra(KEY_MINIMUM_DURATION, 0);
           int maximumDuration = getIntent().getIntExtra(KEY_MAXIMUM_DURATION, 0);

           // Same day/month/year layout that onDateSet writes, so pre-filled and picked dates look
           // alike.
           SimpleDateFormat formatter= new SimpleDateFormat("dd/MM/yyyy", Locale.US);

           if (null != minimumDate) {
               EditText editText = (EditText)findViewById(R.id.filter_minimum_date_edit_text);
               editText.setText(formatter.format(minimumDate));
           }

           if (null != maximumDate) {
               EditText editText = (EditText)findViewById(R.id.filter_maximum_date_edit_text);
               editText.setText(formatter.format(maximumDate));
           }

           // A duration of 0 means unset, so the field stays blank. onOkButtonClicked turns a
           // blank field back into 0, so the value round-trips.
           if (0 != minimumDuration) {
               EditText editText = (EditText)findViewById(R.id.filter_minimum_duration_edit_text);
               editText.setText(String.valueOf(minimumDuration));
           }

           if (0 != maximumDuration) {
               EditText editText = (EditText)findViewById(R.id.filter_maximum_duration_edit_text);
               editText.setText(String.valueOf(maximumDuration));
           }
       }

       addItemsOnSpinner(transportTypes, selectedTransportType);

       // The tracker must be set here because onResume, which always runs after onCreate, sends a
       // screen view through it.
       AnalyticsApplication application = (AnalyticsApplication) getApplication();
       mTracker = application.getDefaultTracker();
    }

    /**
     * Any menu item, including the up arrow, closes the screen without calling setResult, so the
     * caller receives RESULT_CANCELED.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable(KEY_MINIMUM_DATE, minimumDate);
        savedInstanceState.putSerializable(KEY_MAXIMUM_DATE, maximumDate);

        savedInstanceState.putBoolean(MINIMUM_DATE_CLICKED, minimumDateEditTextClicked);
        savedInstanceState.putBoolean(MAXIMUM_DATE_CLICKED, maximumDateEditTextClicked);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Builds the spinner from the map's names sorted alphabetically, then puts the "all" choice at
     * index 0. Names "Train" and "Bus" give ["all", "Bus", "Train"]. Reset depends on index 0
     * being that entry.
     */
    private void addItemsOnSpinner(HashMap<Integer, String> transportTypes, String selectedTransportType) {
        ArrayList<String> spinnerArray = new ArrayList<String>();

        Iterator<Map.Entry<Integer, String>> it = transportTypes.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<Integer, String> e = it.next();
            spinnerArray.add(e.getValue());
        }

        Collections.sort(spinnerArray);
        spinnerArray.add(0, getResources().getString(R.string.filter_all_choice));

        Spinner spinner = (Spinner) findViewById(R.id.filter_transport_type_spinner);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, spinnerArray);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);

        // Null on recreation and whenever no type was passed. The spinner then keeps its default
        // or its restored selection.
        if (null != selectedTransportType) {
            int spinnerPosition = dataAdapter.getPosition(selectedTransportType);
            spinner.setSelection(spinnerPosition);
        }
    }

    /**
     * Both date fields open the same picker under one tag, and onDateSet is not told which field
     * was clicked. This flag records it, and clears the other field's flag left by a dismissed
     * picker. The flags are saved so an open picker still fills the right field after rotation.
     */
    public void onMinimumDateEditTextClicked(View v) {
        minimumDateEditTextClicked = true;
        maximumDateEditTextClicked = false;

        DatePickerFragment datePickerFragment = new DatePickerFragment();
        datePickerFragment.setCallBack(this);
        datePickerFragment.show(getFragmentManager(), DATE_PICKER_FRAGMENT);
    }

    public void onMaximumDateEditTextClicked(View v) {
        maximumDateEditTextClicked = true;
        minimumDateEditTextClicked = false;

        DatePickerFragment datePickerFragment = new DatePickerFragment();
        datePickerFragment.setCallBack(this);
        datePickerFragment.show(getFragmentManager(), DATE_PICKER_FRAGMENT);
    }

    /**
     * Converts the selected spinner text back to an id through the same map. The dates come from
     * the stored Date fields rather than from parsing the edit texts.
     */
    public void onOkButtonClicked(View v) {
        Spinner spinner = (Spinner) findViewById(R.id.filter_transport_type_spinner);
        Integer transportType = TransportTypeJsonParser.getIdFromTransportType(transportTypes, (String)spinner.getSelectedItem());

        int minimumDuration = 0;
        EditText editText = (EditText)findViewById(R.id.filter_minimum_duration_edit_text);
        // A blank duration field becomes 0, the same value that onCreate treats as unset.
        if (false == editText.getText().toString().equals("")) {
            minimumDuration = Integer.parseInt(editText.getText().toString());
        }

        int maximumDuration = 0;
        editText = (EditText)findViewById(R.id.filter_maximum_duration_edit_text);
        if (false == editText.getText().toString().equals("")) {
            maximumDuration = Integer.parseInt(editText.getText().toString());
        }

        // Result extras use the input keys, so the launcher can read them and feed them back
        // unchanged.
        Intent returnIntent = new Intent();
        returnIntent.putExtra(KEY_TRANSPORT_TYPE, transportType);
        returnIntent.putExtra(KEY_MINIMUM_DATE, minimumDate);
        returnIntent.putExtra(KEY_MAXIMUM_DATE, maximumDate);
        returnIntent.putExtra(KEY_MINIMUM_DURATION, minimumDuration);
        returnIntent.putExtra(KEY_MAXIMUM_DURATION, maximumDuration);
        setResult(RESULT_OK, returnIntent);

        finish();
    }

    public void onCancelButtonClicked(View v) {
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);

        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getClass() stringifies as "class " plus the full class name, giving "Screen~class
        // sky.tech.skywalkermobile.FilterActivity".
        mTracker.setScreenName("Screen~" + getClass());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Clears every filter on screen and in the fields but does not finish or set a result; the
     * cleared values only reach the caller through OK.
     */
    public void onResetButtonClicked(View v) {
        minimumDate = null;
        maximumDate = null;

        Spinner spinner = (Spinner) findViewById(R.id.filter_transport_type_spinner);
        // Index 0 is the "all" choice that addItemsOnSpinner inserts ahead of the sorted names.
        spinner.setSelection(0);

        EditText editText = (EditText)findViewById(R.id.filter_minimum_date_edit_text);
        editText.getText().clear();
        editText.clearFocus();
        minimumDateEditTextClicked = false;

        editText = (EditText)findViewById(R.id.filter_maximum_date_edit_text);
        editText.getText().clear();
        editText.clearFocus();
        maximumDateEditTextClicked = false;

        editText = (EditText)findViewById(R.id.filter_minimum_duration_edit_text);
        editText.getText().clear();
        editText.clearFocus();

        editText = (EditText)findViewById(R.id.filter_maximum_duration_edit_text);
        editText.getText().clear();
        editText.clearFocus();
    }

    /**
     * The picker reports zero-based months. The month is shifted by one for display, while
     * Calendar.set takes the raw value because it also counts from zero.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        String dayOfMonthString;
        // Pads to two digits: dayOfMonth 5 and monthOfYear 8 become "05" and "09", written as
        // "05/09/" followed by the year.
        if (10 > dayOfMonth) {
            dayOfMonthString = "0" + String.valueOf(dayOfMonth);
        } else {
            dayOfMonthString = String.valueOf(dayOfMonth);
        }
        String monthOfYearString;
        if (10 > monthOfYear + 1) {
            monthOfYearString = "0" + String.valueOf(monthOfYear + 1);
        } else {
            monthOfYearString = String.valueOf(monthOfYear + 1);
        }

        // If neither flag is set, for example after Reset while a picker was open, the chosen date
        // is ignored.
        if (minimumDateEditTextClicked) {
            minimumDateEditTextClicked = false;

            EditText editText = (EditText)findViewById(R.id.filter_minimum_date_edit_text);
            editText.setText(dayOfMonthString + "/" + monthOfYearString + "/" + String.valueOf(year));

            // Calendar.getInstance() starts from the current moment and set(year, month, day)
            // leaves the hour, minute, second and millisecond unchanged, so the stored Date
            // carries the time of picking.
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, monthOfYear, dayOfMonth);
            minimumDate = calendar.getTime();
        } else if (maximumDateEditTextClicked) {
            maximumDateEditTextClicked = false;

            EditText editText = (EditText)findViewById(R.id.filter_maximum_date_edit_text);
            editText.setText(dayOfMonthString + "/" + monthOfYearString + "/" + String.valueOf(year));

            Calendar calendar = Calendar.getInstance();
            calendar.set(year, monthOfYear, dayOfMonth);
            maximumDate = calendar.getTime();
        }
    }
}
