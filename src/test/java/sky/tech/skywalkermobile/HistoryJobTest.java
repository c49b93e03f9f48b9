/*
 * Drives the ride history as a user would. A logged-in main screen opens the history, whose sync
 * action sends seven rides stored offline to the stub server; the tests then read the cards and
 * page buttons, and share, delete, filter and replay rides. Robolectric only records started
 * activities, so each test takes the intent the previous screen started, builds the next activity
 * from it and hands results back with giveResult. Waits poll until the asynchronous server
 * requests land, and after failures the tests check that no loading dialog is left showing.
 */
package sky.tech.skywalkermobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static sky.tech.skywalkermobile.AppTestSupport.*;
import static sky.tech.skywalkermobile.SyncJobTest.storeOfflineRide;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import sky.tech.skywalkermobile.networkmanager.ResponseCode;
import sky.tech.skywalkermobile.networkmanager.protocol.LogOutTask;
import skyserver.StubServer;

/** Jobs 9, 10 and 11: the ride history, its filter and the replay. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobTest {

    /**
     * Main screen, logged in during setUp; the forbidden test reads its drawer after the history's
     * result is handed back.
     */
    private SkyWalkerMobileActivity main;
    /**
     * Intent the main screen used to open the history, kept so the history's result can be
     * returned against it.
     */
    private Intent historyRequest;
    /**
     * Stub server from setUp; resetting it makes it forget the session and the synchronised rides.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = server();
        main = startMain().get();
        logIn(main, "illimite", "illimite123");
        // Seven rides recorded offline, newest last; the newest has no spot.
        storeOfflineRide(12, "2026-12-01 09:00:00", 1200, 3);
        storeOfflineRide(12, "2026-12-03 09:00:00", 3600, 3);
        storeOfflineRide(6, "2026-12-05 09:00:00", 1800, 3);
        storeOfflineRide(18, "2026-12-07 09:00:00", 7200, 3);
        storeOfflineRide(12, "2026-12-09 09:00:00", 600, 3);
        storeOfflineRide(6, "2026-12-11 09:00:00", 2400, 3);
        storeOfflineRide(18, "2026-12-13 09:00:00", 0, 0);
    }

    /** "My rides" from the drawer, then the history's sync menu item sends the stored rides. */
    private HistoryActivity openHistoryAndSync() {
        // The history first shows an empty list, once its loading dialog closes, and only after
        // the sync action uploads the stored rides does the first page hold five cards.
        drawerItem(main, R.id.my_rides_menu_item);
        waitFor("history", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        historyRequest = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(HistoryActivity.class.getName(), historyRequest.getComponent().getClassName());
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, historyRequest).setup().get();
        waitFor("empty list", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, cards(history).getChildCount());
        history.onOptionsItemSelected(new RoboMenuItem(R.id.action_sync));
        waitFor("synchronized list", () -> cards(history).getChildCount() == 5);
        return history;
    }

    private static ViewGroup cards(Activity history) {
        return history.findViewById(R.id.history_scroll_layout);
    }

    private static ViewGroup pages(Activity history) {
        return history.findViewById(R.id.history_pages_layout);
    }

    /** The texts a view shows, joined with '|'. */
    private static String texts(View view) {
        // A TextView adds its text plus '|', so an empty text leaves a lone '|', which is the '||'
        // after each date. A ViewGroup adds its children depth-first, and any other view adds
        // nothing.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /**
     * Clicking a card starts the replay for that ride; the controller is returned rather than the
     * activity so that a test can recreate it.
     */
    private ActivityController<ReplayActivity> replayOf(HistoryActivity history, int card) {
        cards(history).getChildAt(card).performClick();
        waitFor("replay", () -> shadowOf(history).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(history).getNextStartedActivityForResult().intent;
        assertEquals(ReplayActivity.class.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(ReplayActivity.class, request).setup();
    }

    @Test
    public void historyListsRidesByPageSharesAndOffersToDeleteARideWithoutSpots() {
        HistoryActivity history = openHistoryAndSync();

        // Card 0 is the newest ride, the one without spots, so it shows 0.00 km and under a
        // minute.
        assertEquals("13/12/2026 à 09:00 UTC||Sport|Randonnée|Durée|< 1 min|Distance|0.00 km|", texts(cards(history).getChildAt(0)));
        assertEquals("11/12/2026 à 09:00 UTC||Sport|Parapente|Durée|40 min|Distance|0.22 km|", texts(cards(history).getChildAt(1)));
        // Seven rides make two page buttons, and page 2 holds the remaining two, oldest last.
        assertEquals(2, pages(history).getChildCount());
        pages(history).getChildAt(1).performClick();
        waitFor("page 2", () -> cards(history).getChildCount() == 2);
        assertEquals("01/12/2026 à 09:00 UTC||Sport|Ski|Durée|20 min|Distance|0.22 km|", texts(cards(history).getChildAt(1)));

        // The share button of a card
        ((ViewGroup) ((ViewGroup) ((ViewGroup) cards(history).getChildAt(1)).getChildAt(0)).getChildAt(0)).getChildAt(1).performClick();
        // The share button is the second child two levels inside the card. Sharing goes through a
        // chooser whose wrapped intent carries the ride's display address with a numeric id.
        Intent chooser = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .matches("http://localhost/skywalker/display/\\d+"));

        // The newest ride has no spot: its deletion is offered
        pages(history).getChildAt(0).performClick();
        waitFor("page 1", () -> cards(history).getChildCount() == 5);
        // Clicking the ride without spots offers its deletion instead of a replay.
        cards(history).getChildAt(0).performClick();
        waitFor("deletion offered", () -> "Ride vide".equals(dialogTitle()));
        answerDialog(true);
        waitFor("reloaded", () -> texts(cards(history).getChildAt(0)).startsWith("11/12/2026"));
        // Six rides remain, five plus one, so there are still two pages.
        assertEquals(2, pages(history).getChildCount());
    }

    @Test
    public void failedDeleteOrSpotsRequestClosesTheLoadingDialog() throws Exception {
        HistoryActivity history = openHistoryAndSync();
        cards(history).getChildAt(0).performClick();
        waitFor("deletion offered", () -> "Ride vide".equals(dialogTitle()));
        // The server forgets the session and the rides
        server.reset();

        // Yes sends the delete to a server that no longer knows the session. The refusal shows as
        // a toast, and no dialog, the loading one included, may stay open.
        answerDialog(true);
        waitFor("delete refused", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Erreur de suppression"));
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        // Card 1 has spots, so clicking it asks the server for them; that request fails the same
        // way and must also close its loading dialog.
        cards(history).getChildAt(1).performClick();
        waitFor("spots refused", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("des points"));
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void forbiddenClosesTheHistoryAndLogsOut() {
        HistoryActivity history = openHistoryAndSync();
        // LogOutTask ends the session on the server while the app still holds it; the one-element
        // array carries the response code out of the callback so the wait can see it.
        ResponseCode[] code = new ResponseCode[1];
        new LogOutTask(c -> code[0] = c, app().getResources().openRawResource(R.raw.skywalker))
                .start("localhost", app().getString(R.string.server_https_port), app().getString(R.string.server_root_url));
        waitFor("server session ended", () -> code[0] != null);

        // The next request, for page 2, is answered as forbidden. The history finishes with
        // RESULT_CANCELED, and once the main screen gets that result it shows the login item
        // again.
        pages(history).getChildAt(1).performClick();
        waitFor("closed", history::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(history).getResultCode());
        giveResult(main, historyRequest, Activity.RESULT_CANCELED, null);
        NavigationView drawer = main.findViewById(R.id.left_drawer);
        assertNotNull(drawer.getMenu().findItem(R.id.login_menu_item));
    }

    @Test
    public void filterReturnsItsCriteriaAndTheListReloadsWithTheMatchingRides() {
        HistoryActivity history = openHistoryAndSync();

        history.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        Intent request = shadowOf(history).getNextStartedActivityForResult().intent;
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, request).setup().get();
        Spinner type = filter.findViewById(R.id.filter_transport_type_spinner);
        // The type starts on 'Tous'; the loop picks Ski by its label, whatever its position.
        assertEquals("Tous", type.getSelectedItem());
        for (int i = 0; i < type.getCount(); i++) {
            if ("Ski".equals(type.getItemAtPosition(i))) {
                type.setSelection(i);
            }
        }
        filter.findViewById(R.id.filter_minimum_date_edit_text).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from 0, so 11 is December.
        picker.updateDate(2026, 11, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("02/12/2026", text(filter, R.id.filter_minimum_date_edit_text));
        // A minimum picker closed without a date leaves the next date to the maximum
        filter.findViewById(R.id.filter_minimum_date_edit_text).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().cancel();
        filter.findViewById(R.id.filter_maximum_date_edit_text).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2026, 11, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("02/12/2026", text(filter, R.id.filter_minimum_date_edit_text));
        assertEquals("20/12/2026", text(filter, R.id.filter_maximum_date_edit_text));
        ((EditText) filter.findViewById(R.id.filter_minimum_duration_edit_text)).setText("30");
        // The maximum duration stays empty: no upper bound
        clickButton(filter, R.string.ok);
        // The filter's result code and intent go to the history as its activity result.
        giveResult(history, request, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());

        // Among the Ski rides, 01/12 lies before the minimum date and lasts 20 min, and 09/12
        // lasts 10 min, so only 03/12, one hour long, matches. A single page shows no page
        // buttons.
        waitFor("filtered list", () -> cards(history).getChildCount() == 1);
        assertTrue(texts(cards(history).getChildAt(0)), texts(cards(history).getChildAt(0)).startsWith("03/12/2026 à 09:00 UTC||Sport|Ski|Durée|1 h < 1 min|"));
        assertEquals(0, pages(history).getChildCount());

        // Reset clears the form; cancel keeps the filter in force
        history.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        request = shadowOf(history).getNextStartedActivityForResult().intent;
        filter = Robolectric.buildActivity(FilterActivity.class, request).setup().get();
        // Reopened, the form shows the criteria in force. Reset only clears the form, so
        // cancelling afterwards leaves the one filtered card.
        assertEquals("30", text(filter, R.id.filter_minimum_duration_edit_text));
        clickButton(filter, R.string.button_reset);
        assertEquals("", text(filter, R.id.filter_minimum_date_edit_text));
        assertEquals("Tous", ((Spinner) filter.findViewById(R.id.filter_transport_type_spinner)).getSelectedItem());
        clickButton(filter, R.string.button_cancel);
        giveResult(history, request, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, cards(history).getChildCount());
    }

    @Test
    public void replayShowsTotalsTrackMarkersAndSeeksThenDeletesTheRide() {
        HistoryActivity history = openHistoryAndSync();
        // Card 1 is the 11/12 paraglider ride with three spots, hence three track points, three
        // markers and a start altitude of 1000 m.
        ActivityController<ReplayActivity> controller = replayOf(history, 1);
        ReplayActivity replay = controller.get();

        assertEquals("40 min", text(replay, R.id.replay_duration));
        assertEquals("0.22 km", text(replay, R.id.replay_distance));
        assertEquals("1020 m", text(replay, R.id.replay_alt_max));
        GoogleMap map = ((SupportMapFragment) replay.getSupportFragmentManager().findFragmentById(R.id.replayMap)).getMap();
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
        assertEquals(3, map.getMarkers().size());
        assertEquals("1000 m", text(replay, R.id.instant_altitude_replay));

        ((SeekBar) replay.findViewById(R.id.replayCursor)).setProgress(2);
        // With the cursor at 2, the third marker sits on the last spot, and the instant values
        // show its altitude and speed.
        assertEquals(new LatLng(45.902, 6.1), map.getMarkers().get(2).getPosition());
        assertEquals("1020 m", text(replay, R.id.instant_altitude_replay));
        assertEquals("25.2 km/h", text(replay, R.id.instant_speed_replay));

        // The 3D button opens the ride's display address.
        clickButton(replay, R.string.button_3d);
        Intent page = shadowOf(replay).getNextStartedActivity();
        assertTrue(page.getDataString().matches("http://localhost/skywalker/display/\\d+"));

        replay.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_ride));
        assertEquals("Supprimer le ride", dialogTitle());
        // Turned while the ride is being deleted
        List<Runnable> held = holdTasks();
        answerDialog(true);
        // With tasks held, the delete is still pending when the activity is recreated. The
        // recreated activity must still finish and leave no dialog showing.
        controller.recreate();
        runHeldUntil(held, "deleted", () -> controller.get().isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        releaseTasks(held);
        // controller.get() now returns the recreated activity, and its result goes back to the
        // history, which reloads; card 1 becomes 09/12 because 11/12 is gone.
        replay = controller.get();
        giveResult(history, replay.getIntent(), shadowOf(replay).getResultCode(), shadowOf(replay).getResultIntent());
        waitFor("reloaded", () -> texts(cards(history).getChildAt(1)).startsWith("09/12/2026"));
    }
}
