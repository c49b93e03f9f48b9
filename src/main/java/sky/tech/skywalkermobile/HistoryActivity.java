/*
 * Shows the user's recorded rides as a paged list of cards built in code, and lets the user
 * filter, share, delete, replay and synchronize them. Paging data arrives through the launching
 * intent or the saved state. onCreate always asks the server for a fresh list through
 * UserFlightsTask, and only its callback stores the result and calls update to rebuild the cards
 * and page buttons. Tapping a card runs SpotsTask, and when spots come back ReplayActivity opens;
 * confirm dialogs run DeleteFlightTask, and a successful delete triggers a quiet reload.
 * SparseArrays map flight ids and page numbers to their views so click listeners can tell which
 * item was tapped, and the shared flightId field carries the tapped id from a click to the later
 * callback.
 */
package sky.tech.skywalkermobile;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import sky.tech.skywalkermobile.fragments.SettingsFragment;
import sky.tech.skywalkermobile.model.Flight;
import sky.tech.skywalkermobile.model.Spot;
import sky.tech.skywalkermobile.networkmanager.ResponseCode;
import sky.tech.skywalkermobile.networkmanager.TransportTypeJsonParser;
import sky.tech.skywalkermobile.networkmanager.protocol.DeleteFlightTask;
import sky.tech.skywalkermobile.networkmanager.protocol.SpotsTask;
import sky.tech.skywalkermobile.networkmanager.protocol.SynchronizeFlightsTask;
import sky.tech.skywalkermobile.networkmanager.protocol.UserFlightsTask;
import sky.tech.skywalkermobile.recordermanager.SWRecorderManager;
import sky.tech.skywalkermobile.utils.IconChooser;
import sky.tech.skywalkermobile.utils.SWMath;
import sky.tech.skywalkermobile.utils.TimeFormater;

/**
 * Acts as the callback target for all four network tasks, so each task's result comes back into
 * one of the *Executed methods on the main flow of this activity.
 */
public class HistoryActivity extends AppCompatActivity implements View.OnClickListener,
        UserFlightsTask.UserFlightsTaskCallBack, SpotsTask.SpotsTaskCallBack,
        DeleteFlightTask.DeleteTaskCallBack, SynchronizeFlightsTask.SynchronizeFlightsTaskCallBack {

    /**
     * Request code for ReplayActivity; onActivityResult reloads the list only when the replay
     * returns RESULT_OK with its RESULT extra set to true.
     */
    public final static int REPLAY_REQUEST = 0;
    /**
     * Request code for FilterActivity; its result replaces all five filter fields and reloads the
     * list from page 1.
     */
    private final static int FILTER_DIALOG_FINISHED = 1;

    /**
     * Extra keys under which the tapped Flight and its spots are handed to ReplayActivity in
     * spotsTaskExecuted.
     */
    private final static String KEY_FLIGHT_INFOS = "sky.tech.skywalkermobile.HistoryActivity.KEY_FLIGHT_INFOS";
    private final static String KEY_FLIGHT_SPOTS = "sky.tech.skywalkermobile.HistoryActivity.KEY_FLIGHT_SPOTS";
    /**
     * onCreate reads these keys both from the launching intent and from saved state, so the two
     * sources must use the same keys.
     */
    public final static String KEY_FLIGHTS_ACCOUNT_HISTORY = "sky.tech.skywalkermobile.HistoryActivity.KEY_FLIGHT_ACCOUNT_HISTORY";
    public final static String KEY_PAGE = "sky.tech.skywalkermobile.HistoryActivity.KEY_PAGE";
    public final static String KEY_PAGE_COUNT = "sky.tech.skywalkermobile.HistoryActivity.KEY_PAGE_COUNT";
    /**
     * Filter keys are used only to save and restore the filter across activity recreation;
     * FilterActivity has its own keys.
     */
    private final static String KEY_TRANSPORT_TYPE = "sky.tech.skywalkermobile.HistoryActivity.KEY_TRANSPORT_TYPE";
    private final static String KEY_MINIMUM_DATE = "sky.tech.skywalkermobile.HistoryActivity.KEY_MINIMUM_DATE";
    private final static String KEY_MAXIMUM_DATE = "sky.tech.skywalkermobile.HistoryActivity.KEY_MAXIMUM_DATE";
    private final static String KEY_MINIMUM_DURATION = "sky.tech.skywalkermobile.HistoryActivity.KEY_MINIMUM_DURATION";
    private final static String KEY_MAXIMUM_DURATION = "sky.tech.skywalkermobile.HistoryActivity.KEY_MAXIMUM_DURATION";
    /**
     * Bundle key for the InfoDialog instance, so the same dialog object survives recreation.
     */
    private final static String LOADING_DIALOG = "sky.tech.skywalkermobile.HistoryActivity.loadingDialog";

    /**
     * Boolean extra that spotsTaskExecuted always sets to true on the replay intent.
     */
    private final static String DELETE_ICON = "sky.tech.skywalkermobile.HistoryActivity.DELETE_ICON";

    /**
     * Filled at the end of each card iteration in update and cleared at its start; click listeners
     * find the id with indexOfValue on the clicked card.
     */
    private SparseArray<View> flightsViews = new SparseArray<>(); // Associe l'id du flight à la vue
    /**
     * Keys are 1-based page numbers, matching the labels on the page buttons.
     */
    private SparseArray<View> pageButtonsViews = new SparseArray<>(); // Associe le numero de page à la vue

    /**
     * Holds only the delete confirmation dialog so onPause can dismiss it; the other alert dialogs
     * are built and shown without being kept.
     */
    private AlertDialog alertD;
    /**
     * Restored from the bundle on recreation or newly created on first launch; in both cases
     * onCreate rebinds it with setActivity before any task runs.
     */
    private InfoDialog loadingDialog;

    /**
     * Overwritten in onCreate from the preference, which yields an empty string when unset; that
     * value matches neither metric nor imperial, so update shows nautical miles.
     */
    private String unitsSystem = "METRIC_SYSTEM";

    /**
     * Current page and total page count as last reported by UserFlightsTask; update highlights the
     * button whose number equals page.
     */
    private int page = 1;
    private int pageCount = 0;

    /**
     * An Integer, so executeUserFlightsTask checks it for null before looking up the transport
     * type name.
     */
    private Integer transportType = 0;
    /**
     * Date and duration bounds are passed unchanged to UserFlightsTask; null dates and zero
     * durations are the values used before any filter is applied.
     */
    private Date minimumDate = null;
    private Date maximumDate = null;
    private int minimumDuration = 0;
    private int maximumDuration = 0;

    private SparseArray<View> deleteButtonsViews = new SparseArray<>(); // Associe l'id du flight au bouton trash
    private SparseArray<View> shareButtonsViews = new SparseArray<>(); // Associe l'id du flight au bouton de partage
    /**
     * Set by the card, trash and share listeners before their tasks start; spotsTaskExecuted and
     * the delete dialogs read it afterwards to find or delete that flight.
     */
    private int flightId;
    /**
     * Transport type id to display name, taken from the launching intent; used for card text, the
     * filter screen and the filter request.
     */
    private HashMap<Integer, String> transportTypes;
    /**
     * Set on a successful delete; it suppresses the list loading dialog for the reload and makes
     * userFlightsTaskExecuted show the deletion snackbar and then clear the flag.
     */
    private boolean showDeletedRide = false;
    /**
     * Created lazily in executeSynchronizeFlightsRequest, which is the only place that starts a
     * sync, so it is non-null when the sync callback's dialog uses it.
     */
    private SWRecorderManager swRecordManager;
    /**
     * Server address, HTTPS port and root path come from the launching intent and are used for the
     * list, spots, sync, pricing and share URLs.
     */
    private String serverAddress;
    private String serverHttpsPort;
    private String serverRootUrl;
    private Tracker mTracker;
    /**
     * Last list received from the server; spotsTaskExecuted scans it for the Flight whose id
     * equals flightId.
     */
    private ArrayList<Flight> flights;

    /*****************************************************************************************
     * onCreate
     *****************************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the activity in three steps: restore or read the paging and filter state, read
        // settings and server data, then request a fresh list.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // On recreation the bundle wins over the intent, so the filter and current page survive;
        // on first launch page defaults to 1 and pageCount to 0 when the extras are absent.
        if (savedInstanceState != null) {
            transportType = savedInstanceState.getInt(KEY_TRANSPORT_TYPE);
            minimumDate = (Date) savedInstanceState.getSerializable(KEY_MINIMUM_DATE);
            maximumDate = (Date) savedInstanceState.getSerializable(KEY_MAXIMUM_DATE);
            minimumDuration = savedInstanceState.getInt(KEY_MINIMUM_DURATION);
            maximumDuration = savedInstanceState.getInt(KEY_MAXIMUM_DURATION);
            flights = savedInstanceState.getParcelableArrayList(KEY_FLIGHTS_ACCOUNT_HISTORY);
            page = savedInstanceState.getInt(KEY_PAGE);
            pageCount = savedInstanceState.getInt(KEY_PAGE_COUNT);
            // Reuses the dialog that onSaveInstanceState put in the bundle instead of building a
            // new one.
            loadingDialog = savedInstanceState.getParcelable(LOADING_DIALOG);
        } else {
            // Assumes the launching intent carries extras; on first launch no filter is read, so
            // the field defaults stay in effect.
            flights = intent.getExtras().getParcelableArrayList(KEY_FLIGHTS_ACCOUNT_HISTORY);
            page = intent.getIntExtra(KEY_PAGE, 1);
            pageCount = intent.getIntExtra(KEY_PAGE_COUNT, 0);
            loadingDialog = new InfoDialog();
        }

        // Read on every creation, so a units change in settings takes effect the next time this
        // activity is created.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        unitsSystem = preferences.getString(SettingsFragment.UNITS_SYSTEM_KEY, "");
        // Transport types and server data always come from the intent, even on recreation, because
        // onSaveInstanceState does not store them.
        transportTypes = (HashMap<Integer,String>) intent.getExtras().getSerializable(SkyWalkerMobileActivity.TRANSPORT_TYPES);
        serverAddress = intent.getExtras().getString(SkyWalkerMobileActivity.SERVER_ADDRESS);
        serverHttpsPort = intent.getExtras().getString(SkyWalkerMobileActivity.SERVER_HTTPS_PORT);
        serverRootUrl = intent.getExtras().getString(SkyWalkerMobileActivity.SERVER_ROOT_URL);

        // Binds the dialog to this activity instance; this must happen before
        // executeUserFlightsTask, which shows the dialog.
        loadingDialog.setActivity(this,false);

        // The restored or passed-in list is never drawn directly: update runs only from
        // userFlightsTaskExecuted, so cards appear once this request returns.
        executeUserFlightsTask(0);
    }

    /**
     * Handles the end of a sync in three ways: reload on success, offer the pricing page when no
     * rides remain, or show an error with an option to drop the local rides.
     */
    @Override
    public void synchronizeFlightsTaskExecuted(ResponseCode responseCode) {
        if (ResponseCode.SUCCESS == responseCode) {
            Snackbar.make(findViewById(R.id.history_main_layout), getResources().getString(R.string.synchro_rides_ok), Snackbar.LENGTH_LONG).show();
            loadingDialog.show(getResources().getText(R.string.history_loading_delete_ride_title).toString(), getResources().getText(R.string.history_loading_delete_ride_message).toString());
            // Reloading makes the uploaded rides appear; userFlightsTaskExecuted dismisses the
            // loading dialog.
            executeUserFlightsTask(0);
        } else if (ResponseCode.NOMORERIDES == responseCode) {
            new AlertDialog.Builder(HistoryActivity.this)
                    .setIcon(R.drawable.ic_warning_black_48dp)
                    .setTitle(R.string.no_more_rides_sync_title)
                    .setMessage(getResources().getString(R.string.no_more_rides_message))
                    .setPositiveButton(R.string.no_more_rides_buy, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri uri = Uri.parse("https://" + serverAddress + ":" + serverHttpsPort + serverRootUrl + "/pricing");
                            Intent browser = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(browser);
                            // Finishes the history screen after handing the pricing page to a
                            // browser.
                            HistoryActivity.this.finish();
                        }
                    })
                    .setNegativeButton(R.string.no_more_rides_cancel, null)
                    .show();
        } else {
            // Falls back to the enum's toString, while timeout and SSL codes are replaced by a
            // network hint string.
            String errorToDisplay = responseCode.toString();
            if (ResponseCode.HTTPS_TIMEOUT == responseCode || ResponseCode.UNKNOWN_SSL == responseCode || ResponseCode.UNKNOWN_SSL_HOSTNAME == responseCode) {
                errorToDisplay = getResources().getString(R.string.synchro_cancel_network_hint);
            }
            new AlertDialog.Builder(HistoryActivity.this)
                    .setIcon(R.drawable.ic_warning_black_48dp)
                    .setTitle(R.string.synchro_cancel_title)
                    .setMessage(getResources().getString(R.string.synchro_cancel_message) + errorToDisplay)
                    .setPositiveButton(R.string.synchro_cancel_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming drops the rides stored on the device through the recorder
                            // manager.
                            swRecordManager.removeRides();
                        }
                    })
                    .setNegativeButton(R.string.synchro_cancel_nok, null)
                    .show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies the filter and sync items handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.filter, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the filter and sync items; only the default branch takes its value from
        // the superclass.
        boolean success = true;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.action_filter: {
                onFilterButtonClicked();
            }
            break;

            case R.id.action_sync: {
                executeSynchronizeFlightsRequest();
            }
            break;

            // Any other item, including the up arrow enabled in onCreate, returns RESULT_OK and
            // finishes, the same result onBackPressed reports.
            default: {
                Intent returnIntent = new Intent();
                setResult(RESULT_OK, returnIntent);
                finish();
                success = super.onOptionsItemSelected(item);
            }
            break;
        }

        return success;
    }

    /**
     * Returns true only when at least one ride is stored on the device and a sync task was
     * started; with zero rides nothing is shown and it returns false.
     */
    public boolean executeSynchronizeFlightsRequest() {
        boolean syncSpawn = false;
        if(null == swRecordManager) {
            swRecordManager = new SWRecorderManager(this);
        }
        if(0 < swRecordManager.ridesCount()) {
            Snackbar.make(findViewById(R.id.history_main_layout), getResources().getString(R.string.synchro_rides_message), Snackbar.LENGTH_LONG).show();
            // Like every task here, it gets a newly opened stream over the raw skywalker resource;
            // the result arrives in synchronizeFlightsTaskExecuted.
            SynchronizeFlightsTask synchronizeFlightsTask = new SynchronizeFlightsTask(this, getResources().openRawResource(R.raw.skywalker), swRecordManager);
            synchronizeFlightsTask.start(serverAddress, serverHttpsPort, serverRootUrl);
            syncSpawn = true;
        }
        return syncSpawn;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the same keys onCreate restores from the bundle: the filter, the last list, paging
        // and the loading dialog.
        savedInstanceState.putInt(KEY_TRANSPORT_TYPE, transportType);
        savedInstanceState.putSerializable(KEY_MINIMUM_DATE, minimumDate);
        savedInstanceState.putSerializable(KEY_MAXIMUM_DATE, maximumDate);
        savedInstanceState.putInt(KEY_MINIMUM_DURATION, minimumDuration);
        savedInstanceState.putInt(KEY_MAXIMUM_DURATION, maximumDuration);
        savedInstanceState.putParcelableArrayList(KEY_FLIGHTS_ACCOUNT_HISTORY, flights);
        savedInstanceState.putInt(KEY_PAGE, page);
        savedInstanceState.putInt(KEY_PAGE_COUNT, pageCount);
        savedInstanceState.putParcelable(LOADING_DIALOG, loadingDialog);
        // The dialog is asked to save its own state each time the activity saves.
        loadingDialog.saveInstance();
        super.onSaveInstanceState(savedInstanceState);
    }

    /*****************************************************************************************
     * update
     *****************************************************************************************/

    private void update(ArrayList<Flight> flights, int page, int pageCount) {

        // Remove all cards from previous layouts
        LinearLayout layout = (LinearLayout) findViewById(R.id.history_scroll_layout);
        // Clears all cards and the three id maps first, so ids from a previous page can no longer
        // resolve to views.
        layout.removeAllViews();
        flightsViews.clear();
        deleteButtonsViews.clear();
        shareButtonsViews.clear();

        // Define icons size
        int iconSize = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
        // Both sizes are converted from dp to pixels for the screen density; at a density of 2.0
        // the 40 dp icon size becomes 80 px.
        int facebookIconSize = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()));

        // Build the different cards
        for (Flight flight : flights) {
            // Main card layout (contains header + information text views layout)
            LinearLayout cardLayout = new LinearLayout(this);
            // These params are shared by the card's vertical layout and, below, by the info table.
            LinearLayout.LayoutParams innerCardLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            cardLayout.setOrientation(LinearLayout.VERTICAL);
            cardLayout.setLayoutParams(innerCardLayoutParams);

            // Information text views layout (table contaning, each a column, the sport icon, the duration icon and the distance icon)
            TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
            TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1);
            // Width 0 with weight 1 makes the three cells that share rowParams split the row width
            // equally.
            rowParams.width = 0;
            TableLayout cardInfosLayout = new TableLayout(this);
            cardInfosLayout.setLayoutParams(tableParams);
            TableRow tableRow = new TableRow(this);
            tableRow.setLayoutParams(tableParams);
            cardInfosLayout.addView(tableRow);
            // Replaces the table params set above with the card's inner params.
            cardInfosLayout.setLayoutParams(innerCardLayoutParams);

            // Card header
            RelativeLayout headerLayout = new RelativeLayout(this);
            RelativeLayout.LayoutParams headerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The header row holds the start time on the left and the share button aligned right.
            headerLayout.setBackground(getResources().getDrawable(R.color.SWPurple));

            // Header text
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy 'à' HH:mm", Locale.US);
            // The formatter uses Locale.US with day/month/year then hour:minute, joined by a
            // quoted literal word.
            TextView headerText = new TextView(this);
            headerText.setTextSize(18);
            LinearLayout.LayoutParams headerTextLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            headerText.setLayoutParams(headerTextLayout);
            headerText.setPadding(16, 16, 16, 16);
            headerText.setTextColor(getResources().getColor(R.color.White));
            headerText.setText(formatter.format(flight.getStartTime()) + " UTC");

            // The trash button gets a listener and is stored in deleteButtonsViews, and its click
            // opens the delete confirmation.
            Button trashButton = new Button(this);
            trashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Finds the flight id by locating the clicked button among the stored trash
                    // buttons; the map entry for this button is added at the end of this loop
                    // iteration, before any click can happen.
                    flightId = deleteButtonsViews.keyAt(deleteButtonsViews.indexOfValue(v));

                    // Kept in alertD so onPause can dismiss it.
                    alertD = new AlertDialog.Builder(HistoryActivity.this)
                            .setIcon(R.drawable.ic_warning_black_48dp)
                            .setTitle(R.string.confirm_delete_title)
                            .setMessage(R.string.confirm_delete_message)
                            .setPositiveButton(R.string.confirm_delete_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // These server values come from string resources, not from the
                                    // intent fields used by the other requests.
                                    String serverAddress = HistoryActivity.this.getResources().getString(R.string.server_address);
                                    String serverRootUrl = HistoryActivity.this.getResources().getString(R.string.server_root_url);
                                    String serverHttpsPort = HistoryActivity.this.getResources().getString(R.string.server_https_port);

                                    loadingDialog.show(HistoryActivity.this.getResources().getText(R.string.history_loading_delete_ride_title).toString(), HistoryActivity.this.getResources().getText(R.string.history_loading_delete_ride_message).toString());
                                    DeleteFlightTask deleteFlightTask = new DeleteFlightTask(HistoryActivity.this, getResources().openRawResource(R.raw.skywalker));
                                    // The flight id is sent as a string; the result arrives in
                                    // deleteTaskExecuted.
                                    deleteFlightTask.start(serverAddress, serverHttpsPort, serverRootUrl, String.valueOf(flightId));
                                }
                            })
                            .setNegativeButton(R.string.confirm_delete_no, null)
                            .show();
                }
            });
            trashButton.setBackground(getResources().getDrawable(R.drawable.ic_delete_white_48dp));
            trashButton.setWidth(10);

            // Right-aligned and sized to the same square as the other header icons.
            RelativeLayout.LayoutParams trashButtonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            trashButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            trashButtonLayoutParams.height = iconSize;
            trashButtonLayoutParams.width = iconSize;

            // Header (sharing) button
            Button fbButton = new Button(this);
            // Shares a plain-text link through the system chooser.
            fbButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Same lookup as the trash button, against shareButtonsViews.
                    flightId = shareButtonsViews.keyAt(shareButtonsViews.indexOfValue(v));

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "http://" + serverAddress + serverRootUrl + "/display/" + flightId);
                    startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.sharing_title)));
                }
            });
            RelativeLayout.LayoutParams fbButtonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            fbButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            fbButtonLayoutParams.height = iconSize;
            fbButtonLayoutParams.width = iconSize;
            fbButton.setBackground(getResources().getDrawable(R.drawable.ic_share_white_48dp));
            fbButton.setWidth(10);

            // Organize header layout
            headerLayout.addView(headerText);
            // Only the date text and the share button are added to the header.
            headerLayout.addView(fbButton, fbButtonLayoutParams);

            // Duration layout (duration text + duration icon)
            LinearLayout durationLayout = new LinearLayout(this);

            // The same rowParams instance is given to all three cells so they keep equal weights.
            durationLayout.setLayoutParams(rowParams);
            durationLayout.setPadding(16, 16, 16, 16);
            durationLayout.setOrientation(LinearLayout.HORIZONTAL);

            // Title + data duration
            LinearLayout durationTextLayout = new LinearLayout(this);
            LinearLayout.LayoutParams elementTextParamsLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            durationTextLayout.setLayoutParams(elementTextParamsLayout);
            durationTextLayout.setOrientation(LinearLayout.VERTICAL);

                TextView durationTitle = new TextView(this);
                durationTitle.setTextColor(getResources().getColor(R.color.SWBlue));
                durationTitle.setText(getResources().getString(R.string.history_duration));

                TextView durationText = new TextView(this);

                durationText.setTextSize(12);
                durationText.setTextColor(getResources().getColor(R.color.SWPurple));
                durationText.setTypeface(null, Typeface.BOLD);
                durationText.setPadding(0, 0, 0, 0);
                // Scaled by 1000 in long arithmetic before formatting, so a duration of 90 becomes
                // 90000 for TimeFormater.
                durationText.setText(TimeFormater.getFormatedDuration(flight.getComputedData().getDuration() * 1000L));

                durationTextLayout.addView(durationTitle);
                durationTextLayout.addView(durationText);

            // Icon
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            ImageView durationIV = new ImageView(this);
            durationIV.setImageResource(R.drawable.duration);
            durationIV.setLayoutParams(iconParams);

            // Icon first, then the title and value stacked vertically.
            durationLayout.addView(durationIV);
            durationLayout.addView(durationTextLayout);

            // Distance layout (distance text + distance icon)
            LinearLayout distanceLayout = new LinearLayout(this);

            distanceLayout.setLayoutParams(rowParams);
            distanceLayout.setPadding(0, 16, 16, 16);
            distanceLayout.setOrientation(LinearLayout.HORIZONTAL);

            // Title + data distance
            LinearLayout distanceTextLayout = new LinearLayout(this);
            distanceTextLayout.setLayoutParams(elementTextParamsLayout);
            distanceTextLayout.setOrientation(LinearLayout.VERTICAL);
            distanceTextLayout.setPadding(0, 0, 0, 0);

                TextView distanceTitle = new TextView(this);
                distanceTitle.setTextColor(getResources().getColor(R.color.SWBlue));
                distanceTitle.setText(getResources().getString(R.string.history_distance));

                TextView distanceText = new TextView(this);
                distanceText.setTextSize(12);
                distanceText.setTextColor(getResources().getColor(R.color.SWPurple));
                distanceText.setTypeface(null, Typeface.BOLD);
                distanceText.setPadding(0, 0, 0, 0);

                // Select the proper distance unit according to the settings
                if (unitsSystem.equals("METRIC_SYSTEM")) {
                    // Divides by 1000 and keeps two decimals with the default locale; a distance
                    // of 12340 shows as 12.34 km.
                    distanceText.setText(String.format("%.2f", flight.getComputedData().getDistance() / 1000f) + " km");
                } else if (unitsSystem.equals("IMPERIAL_SYSTEM")) {
                    distanceText.setText(String.format("%.2f", SWMath.kilometersToMiles(flight.getComputedData().getDistance() / 1000f)) + " mi");
                } else {
                    // Any other units value, including the empty string from a missing preference,
                    // shows nautical miles.
                    distanceText.setText(String.format("%.2f", SWMath.kilometersToNauticalMiles(flight.getComputedData().getDistance() / 1000f)) + " NM");
                }

            // Icon
            ImageView distanceIV = new ImageView(this);
            distanceIV.setImageResource(R.drawable.distance);
            distanceIV.setLayoutParams(iconParams);

            distanceTextLayout.addView(distanceTitle);
            distanceTextLayout.addView(distanceText);
            distanceLayout.addView(distanceIV);
            distanceLayout.addView(distanceTextLayout);

            // Sport layout (transport text + transport icon)
            LinearLayout transportLayout = new LinearLayout(this);
            transportLayout.setLayoutParams(rowParams);
            transportLayout.setPadding(16, 16, 16, 16);
            transportLayout.setOrientation(LinearLayout.HORIZONTAL);

            // Title + data transport
            LinearLayout transportTextLayout = new LinearLayout(this);
            transportTextLayout.setLayoutParams(elementTextParamsLayout);
            transportTextLayout.setOrientation(LinearLayout.VERTICAL);

                TextView transportTitle = new TextView(this);
                transportTitle.setTextColor(getResources().getColor(R.color.SWBlue));
                transportTitle.setText(getResources().getString(R.string.history_sport));

                TextView transportText = new TextView(this);
                transportText.setTextSize(12);
                transportText.setPadding(0, 0, 0, 0);
                // The name is looked up by the flight's transport type id in the map from the
                // intent.
                transportText.setText(transportTypes.get(flight.getTransportTypeId()));
                transportText.setTextColor(getResources().getColor(R.color.SWPurple));
                transportText.setTypeface(null, Typeface.BOLD);

            // Icon
            ImageView transportIV = new ImageView(this);
            // IconChooser picks the icon from the same id used for the name.
            transportIV.setImageResource(IconChooser.getIconFromTransportType(flight.getTransportTypeId()));
            transportIV.setLayoutParams(iconParams);
            // Ids 24, 19, 1, 4 and 8 keep their icon as drawn and every other id is turned 90
            // degrees; for example id 2 is rotated and id 4 is not.
            if (!(flight.getTransportTypeId() == 24 || flight.getTransportTypeId() == 19 || flight.getTransportTypeId() == 1 || flight.getTransportTypeId() == 4 || flight.getTransportTypeId() == 8)) {
                transportIV.setRotation(90);
            }

            transportTextLayout.addView(transportTitle);
            transportTextLayout.addView(transportText);
            transportLayout.addView(transportIV);
            transportLayout.addView(transportTextLayout);

            // Column order in the row is transport, duration, distance.
            tableRow.addView(transportLayout);
            tableRow.addView(durationLayout);
            tableRow.addView(distanceLayout);
            cardLayout.addView(headerLayout);
            cardLayout.addView(cardInfosLayout);

            // The card itself. Display the main card layout which contains the header layout and the information text layouts
            CardView card = new CardView(this);
            // Elevation and radius are plain numbers here, applied as given without dp conversion.
            card.setCardElevation(5);
            card.setRadius(5);
            card.addView(cardLayout);
            card.setPreventCornerOverlap(true);
            LinearLayout.LayoutParams cardLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            cardLayoutParams.setMargins(16,16,16,16);
            card.setLayoutParams(cardLayoutParams);
            // Tapping a card shows the loading dialog and requests that flight's spots; the result
            // arrives in spotsTaskExecuted.
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    loadingDialog.show(getResources().getText(R.string.history_loading_title).toString(), getResources().getText(R.string.history_loading_message).toString());
                    // Stored in the field because spotsTaskExecuted needs it to pick the matching
                    // Flight for the replay intent.
                    flightId = flightsViews.keyAt(flightsViews.indexOfValue(v));
                    executeSpotsTask(flightId);
                }
            });
            layout.addView(card);
            // All three maps are keyed by flight id, so a repeated id in the list would overwrite
            // the earlier card's entries.
            flightsViews.put(flight.getId(), card);
            deleteButtonsViews.put(flight.getId(), trashButton);
            shareButtonsViews.put(flight.getId(), fbButton);
        }

        LinearLayout pagesLayout = (LinearLayout) findViewById(R.id.history_pages_layout);
        // Page buttons are rebuilt from scratch on each update, with the map cleared alongside
        // them.
        pagesLayout.removeAllViews();
        pageButtonsViews.clear();
        // No buttons appear for zero or one page; with pageCount 3 the buttons read 1, 2 and 3.
        if (pageCount > 1) {
            for (int i = 0; i < pageCount; i++) {
                // Add a button for each page
                Button pageButton = new Button(this);
                pageButton.setText(String.valueOf(i + 1));
                pageButton.setBackground(getResources().getDrawable(R.color.White));
                pageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The map key is the page number; tapping the third button calls
                        // executeUserFlightsTask(3).
                        Integer page = pageButtonsViews.keyAt(pageButtonsViews.indexOfValue(v));
                        executeUserFlightsTask(page);
                    }
                });
                LinearLayout.LayoutParams pageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Fixed 100 x 100 pixels, not dp.
                pageLayoutParams.height = 100;
                pageLayoutParams.width = 100;
                pageButton.setPadding(0, 0, 0, 0);
                pagesLayout.addView(pageButton, pageLayoutParams);
                pageButtonsViews.put(i + 1, pageButton);

                // Set the current page
                if (page == i + 1) {
                    // Highlights the button that matches the page the server reported.
                    pageButton.setTextColor(getResources().getColor(R.color.White));
                    pageButton.setBackground(getResources().getDrawable(R.drawable.flat_button_blue));
                }
            }
        }
    }

    /*****************************************************************************************
     * executeUserFlightsTask
     *****************************************************************************************/

    private void executeUserFlightsTask(int page) {

        // Don't show the loading dialog when refreshing after a deleted ride
        if(false == showDeletedRide) {
            loadingDialog.show(getResources().getText(R.string.history_loading_list_title).toString(), getResources().getText(R.string.history_loading_list_message).toString());
        }
        // A transport type is sent only when the selected id does not map to the "all" choice
        // name; otherwise null is sent and the list is not narrowed by type.
        String selectedTransportType = null;
        if (null != transportType && !TransportTypeJsonParser.getTransportTypeFromId(transportTypes, transportType).equals(getResources().getString(R.string.filter_all_choice))) {
            selectedTransportType = String.valueOf(transportType);
        }

        // The result, with the page and page count from the server, arrives in
        // userFlightsTaskExecuted.
        UserFlightsTask userFlightsTask = new UserFlightsTask(this, getResources().openRawResource(R.raw.skywalker),
                transportTypes);
        // The page is passed unchanged: onCreate, sync, delete and replay reloads pass 0, the
        // filter passes 1, and page buttons pass 1 to pageCount.
        userFlightsTask.start(serverAddress, serverHttpsPort, serverRootUrl, page,
                selectedTransportType, minimumDate, maximumDate, minimumDuration, maximumDuration);
    }

        /*****************************************************************************************
     * Implemented functions
     *****************************************************************************************/

    @Override
    public void onClick(View v) {
        // Resolves a card view to its flight id through flightsViews; unlike the card's own
        // listener it neither shows the loading dialog nor updates the flightId field.
        Integer flightId = flightsViews.keyAt(flightsViews.indexOfValue(v));
        executeSpotsTask(flightId);
    }

    private void executeSpotsTask(int flightId) {
        // The result arrives in spotsTaskExecuted.
        SpotsTask spotsTask = new SpotsTask(this, getResources().openRawResource(R.raw.skywalker));
        spotsTask.start(serverAddress, serverHttpsPort, serverRootUrl, flightId);
    }

    @Override
    public void deleteTaskExecuted(ResponseCode responseCode, String authToken) {
        // A failed delete leaves the list untouched, closes the loading dialog and shows the
        // server's message.
        if (ResponseCode.SUCCESS == responseCode) {

            // Immediately update layout w/o the deleted ride
            showDeletedRide = true;
            // The reload runs with the flag set, so no list loading dialog is shown; the dialog
            // opened by the delete confirmation stays up until userFlightsTaskExecuted dismisses
            // it.
            executeUserFlightsTask(0);
        } else {
            // The message is built from a fixed prefix and the response code's text.
            Toast.makeText(getApplicationContext(), "Erreur de suppression d'un ride:\n" + responseCode.getText(), Toast.LENGTH_LONG).show();
            loadingDialog.dismiss();
        }
    }

    @Override
    public void spotsTaskExecuted(ResponseCode responseCode, List<Spot> spots) {
        if (ResponseCode.SUCCESS == responseCode) {
            // Only a non-empty spot list opens the replay; an empty one offers to delete the ride
            // instead.
            if (spots.size() > 0) {
                // Copied into an ArrayList because putParcelableArrayListExtra takes only that
                // type.
                ArrayList<Spot> spotsToArray = new ArrayList<>(spots);
                Intent intent = new Intent(this, ReplayActivity.class);
                intent.putParcelableArrayListExtra(KEY_FLIGHT_SPOTS, spotsToArray);
                // Scans the last loaded list; if no flight has the stored id, the intent carries
                // no flight extra.
                for (Flight flight : flights) {
                    if (flight.getId() == flightId) {
                        intent.putExtra(KEY_FLIGHT_INFOS, flight);
                    }
                }
                intent.putExtra(DELETE_ICON, true);
                loadingDialog.dismiss();
                // The replay's result comes back to onActivityResult as REPLAY_REQUEST.
                startActivityForResult(intent, REPLAY_REQUEST);
            } else {
                loadingDialog.dismiss();
                // With no spots, the same delete request as the trash button is offered for the
                // flight in flightId.
                new AlertDialog.Builder(HistoryActivity.this)
                        .setIcon(R.drawable.ic_warning_black_48dp)
                        .setTitle(R.string.cancel_replay_title)
                        .setMessage(getResources().getString(R.string.cancel_replay_message))
                        .setPositiveButton(R.string.synchro_cancel_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // As in the trash path, these server values come from string
                                // resources rather than the intent fields.
                                String serverAddress = HistoryActivity.this.getResources().getString(R.string.server_address);
                                String serverRootUrl = HistoryActivity.this.getResources().getString(R.string.server_root_url);
                                String serverHttpsPort = HistoryActivity.this.getResources().getString(R.string.server_https_port);

                                loadingDialog.show(HistoryActivity.this.getResources().getText(R.string.history_loading_delete_ride_title).toString(), HistoryActivity.this.getResources().getText(R.string.history_loading_delete_ride_message).toString());
                                DeleteFlightTask deleteFlightTask = new DeleteFlightTask(HistoryActivity.this, getResources().openRawResource(R.raw.skywalker));
                                deleteFlightTask.start(serverAddress, serverHttpsPort, serverRootUrl, String.valueOf(flightId));
                            }
                        })
                        .setNegativeButton(R.string.no_more_rides_cancel, null)
                        .show();
            }
        } else {
            // Any failed spots request dismisses the loading dialog and shows the response text in
            // a toast.
            Toast.makeText(getApplicationContext(), "Erreur de r\ufffdcup\ufffdration des points :\n" + responseCode.getText(), Toast.LENGTH_LONG).show();
            loadingDialog.dismiss();
        }
    }

    /**
     * Passes the transport map and the current filter so FilterActivity can start from the active
     * values.
     */
    public void onFilterButtonClicked() {

        Intent mIntent = new Intent(this, FilterActivity.class);
        mIntent.putExtra(SkyWalkerMobileActivity.TRANSPORT_TYPES, transportTypes);
        mIntent.putExtra(FilterActivity.KEY_TRANSPORT_TYPE, transportType);
        mIntent.putExtra(FilterActivity.KEY_MINIMUM_DATE, minimumDate);
        mIntent.putExtra(FilterActivity.KEY_MAXIMUM_DATE, maximumDate);
        mIntent.putExtra(FilterActivity.KEY_MINIMUM_DURATION, minimumDuration);
        mIntent.putExtra(FilterActivity.KEY_MAXIMUM_DURATION, maximumDuration);
        // The result arrives in onActivityResult as FILTER_DIALOG_FINISHED.
        startActivityForResult(mIntent, FILTER_DIALOG_FINISHED);
    }

    /*****************************************************************************************
     * Event Handlers
     *****************************************************************************************/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REPLAY_REQUEST:
                // A cancelled replay leaves the list as it is.
                if (resultCode == RESULT_OK) {
                    // Assumes the replay sets result data whenever it returns RESULT_OK.
                    if (data.getExtras().getBoolean(ReplayActivity.RESULT)) {
                        executeUserFlightsTask(0);
                    }
                }
                break;

            case FILTER_DIALOG_FINISHED:
                if (RESULT_OK == resultCode) {
                    // Missing extras fall back to 0 for type and durations and to null for the
                    // dates.
                    transportType = data.getIntExtra(FilterActivity.KEY_TRANSPORT_TYPE, 0);
                    minimumDate = (Date) data.getSerializableExtra(FilterActivity.KEY_MINIMUM_DATE);
                    maximumDate = (Date) data.getSerializableExtra(FilterActivity.KEY_MAXIMUM_DATE);
                    minimumDuration = data.getIntExtra(FilterActivity.KEY_MINIMUM_DURATION, 0);
                    maximumDuration = data.getIntExtra(FilterActivity.KEY_MAXIMUM_DURATION, 0);

                    // A new filter always restarts at page 1.
                    executeUserFlightsTask(1);
                }
                break;

            default:
                // Other request codes go to the superclass.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /*****************************************************************************************
     * Callbacks
     *****************************************************************************************/

    @Override
    public void userFlightsTaskExecuted(ResponseCode responseCode, List<Flight> flights, int page, int pageCount) {
        // Success replaces the list and paging and rebuilds the view; FORBIDDEN returns
        // RESULT_CANCELED and finishes; any other code leaves the current cards as they are.
        if (ResponseCode.SUCCESS == responseCode) {
            this.flights = new ArrayList<>(flights);
            this.page = page;
            this.pageCount = pageCount;
            update(this.flights, page, pageCount);
        } else if (ResponseCode.FORBIDDEN == responseCode) {
            Intent returnIntent = new Intent();
            setResult(RESULT_CANCELED, returnIntent);
            finish();
        }
        // Runs for every response code, so the loading dialog never stays open after a list
        // request.
        loadingDialog.dismiss();

        // Notify user of deleted ride
        if (true == showDeletedRide) {
            showDeletedRide = false;
            Snackbar.make(findViewById(R.id.history_main_layout), getResources().getString(R.string.confirm_delete_snack_message), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_OK with an empty intent to the caller.
        Intent mIntent = new Intent();
        setResult(RESULT_OK, mIntent);
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Only the delete confirmation dialog is kept in a field, so it is the only one dismissed
        // here.
        if (alertD != null) {
            alertD.dismiss();
        }
        super.onPause();
    }
}
