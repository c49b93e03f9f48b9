/*
 * Records rides through the main screen under Robolectric, with RideService driven through a
 * ServiceController and location fixes fed in by fix(). newFlight and stop act for the user on
 * NewFlightActivity and on the stop dialog, and both end by handing started services to the
 * controller. The tests cover several cases: an online ride whose spots reach the server and show
 * to an OtherPilot observer, and a pause that shifts the chronometer. Stopping opens
 * ReplayActivity. Rides begun offline or with the server down are kept through SWRecorderManager.
 * The chronometer must survive a new main screen and its recreation. Finally come the
 * no-more-rides refusal and quitting mid-ride.
 */
package sky.tech.skywalkermobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static sky.tech.skywalkermobile.AppTestSupport.*;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import sky.tech.skywalkermobile.model.Flight;
import sky.tech.skywalkermobile.model.Spot;
import sky.tech.skywalkermobile.networkmanager.RideService;
import sky.tech.skywalkermobile.recordermanager.SWRecorderManager;
import skyserver.StubServer;

/** Jobs 6 and 7: recording a ride online and offline. */
@RunWith(RobolectricTestRunner.class)
public class RideJobTest {

    /**
     * A fresh controller is made in setUp for each test and passed to newFlight and stop.
     */
    private ServiceController<RideService> service;

    @Before
    public void setUp() throws Exception {
        server();
        service = rideService();
    }

    /** Fills NewFlightActivity as the user does and hands its result back to the main screen. */
    static void newFlight(SkyWalkerMobileActivity main, String type, String prefix, String mark,
                          ServiceController<RideService> service) {
        // The request can appear only after asynchronous work, so the test polls for it before
        // taking it.
        waitFor("new flight screen", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(NewFlightActivity.class.getName(), request.getComponent().getClassName());
        NewFlightActivity newFlight = Robolectric.buildActivity(NewFlightActivity.class, request).setup().get();
        Spinner spinner = newFlight.findViewById(R.id.transportTypeSpinner);
        // Selects the entry whose label equals type. With no match the spinner keeps its default,
        // and with duplicates the last one wins.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (type.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        ((EditText) newFlight.findViewById(R.id.registrationPrefixEditText)).setText(prefix);
        ((EditText) newFlight.findViewById(R.id.registrationMarkEditText)).setText(mark);
        clickButton(newFlight, R.string.button_start);
        assertTrue(newFlight.isFinishing());
        // The finished activity's result is not routed back by itself, so it is handed to the main
        // screen here.
        giveResult(main, request, shadowOf(newFlight).getResultCode(), shadowOf(newFlight).getResultIntent());
        deliverStartedServices(service);
    }

    static void stop(SkyWalkerMobileActivity main, ServiceController<RideService> service) {
        main.findViewById(R.id.stopFlightButton).performClick();
        assertEquals("Arrêter le ride", dialogTitle());
        answerDialog(true);
        deliverStartedServices(service);
    }

    @Test
    public void recordOnlineSendsEachFixPausesAndStopsIntoTheReplay() throws Exception {
        SkyWalkerMobileActivity main = startMain().get();
        logIn(main, "pilote", "pilote123");
        fix(45.900, 6.100, 1000, 5, 0);

        main.findViewById(R.id.newFlightButton).performClick();
        newFlight(main, "Parapente", "", "", service);
        // The token is set only once the server has answered the new-ride request.
        waitFor("flight token", () -> service.get().getFlightToken() != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.stopFlightButton).getVisibility());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertTrue(RideService.isServiceStarted);

        // Fixes come 6 s apart, each sent before the next one comes
        GoogleMap map = map(main);
        fix(45.901, 6.100, 1010, 6, 0);
        waitFor("purple track", () -> map.getPolylines().size() == 1);
        fix(45.902, 6.100, 1020, 7, 0);
        OtherPilot observer = new OtherPilot();
        // Polls until the latest spot shows in the running rides; the substring is that spot's
        // values as the server lists them.
        waitFor("spots on the server", () -> observer.runningRides().contains(",45.902,6.1,1020,0,7,"));
        // Type 6 with an empty prefix and mark, as chosen for Parapente in newFlight.
        assertTrue(observer.runningRides().contains(",6,\"\",\"\","));
        TextView distance = main.findViewById(R.id.meter_distance_value);
        // Each fix is 0.001° of latitude from the one before, about 111 m, so two legs give about
        // 222 m, shown as 0.22 km.
        waitFor("meters", () -> distance.getText().toString().equals("0.22 km"));
        Polyline track = map.getPolylines().get(0);
        assertEquals(main.getResources().getColor(R.color.SWPurple), track.getColor());
        assertEquals(3, track.getPoints().size());
        assertEquals(18, map.getCameraPosition().zoom, 0);

        // Pause: fixes are not recorded and the 30 s paused don't count on the chronometer
        Chronometer chrono = main.findViewById(R.id.chrono);
        // The base is read before pausing, so the shift can be measured afterwards.
        long base = chrono.getBase();
        // While a ride runs, the same button toggles pause and resume.
        main.findViewById(R.id.newFlightButton).performClick();
        assertTrue(service.get().isFlightPaused());
        fix(45.903, 6.100, 1030, 7, 0);
        // Still 3 spots: the fix given while paused was not recorded.
        assertEquals(3, service.get().getFlight().getSpots().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        main.findViewById(R.id.newFlightButton).performClick();
        assertFalse(service.get().isFlightPaused());
        // The base moves forward by exactly the 30 000 ms spent paused, so the shown time leaves
        // the pause out.
        assertEquals(base + 30000, chrono.getBase());
        fix(45.904, 6.100, 1040, 7, 0);
        // The fix given after resuming is recorded, which makes 4.
        assertEquals(4, service.get().getFlight().getSpots().size());

        stop(main, service);
        Intent replay = shadowOf(main).getNextStartedActivity();
        assertEquals(ReplayActivity.class.getName(), replay.getComponent().getClassName());
        ArrayList<Spot> spots = replay.getParcelableArrayListExtra("sky.tech.skywalkermobile.HistoryActivity.KEY_FLIGHT_SPOTS");
        assertEquals(4, spots.size());
        // The replay of a ride just recorded offers no deletion and no 3D page
        ReplayActivity replayActivity = Robolectric.buildActivity(ReplayActivity.class, replay).setup().get();
        RoboMenu menu = new RoboMenu(replayActivity);
        replayActivity.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.action_delete_ride));
        assertEquals(View.GONE, replayActivity.findViewById(R.id.view_3d_button).getVisibility());
        // Stopping also ends the service, hides the stop button and resets the chronometer.
        assertFalse(RideService.isServiceStarted);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.stopFlightButton).getVisibility());
        assertEquals("00:00", chrono.getText().toString());
        // The server's list of running rides ends up empty, so the stop reached the server too.
        waitFor("ride finished on the server", () -> observer.runningRides().equals("[]"));
    }

    @Test
    public void rideStartedWhileTheServerIsDownKeepsItsSpotsOnTheDevice() throws Exception {
        SkyWalkerMobileActivity main = startMain().get();
        logIn(main, "pilote", "pilote123");
        fix(45.900, 6.100, 1000, 5, 0);
        // The server goes down after log-in, so the new ride cannot be announced to it.
        StubServer.stop();

        main.findViewById(R.id.newFlightButton).performClick();
        newFlight(main, "Ski", "", "", service);
        waitFor("ride started", () -> main.findViewById(R.id.stopFlightButton).getVisibility() == View.VISIBLE);
        fix(45.901, 6.100, 1010, 6, 0);
        fix(45.902, 6.100, 1020, 7, 0);

        // The ride is read back from storage: one ride holding the two fixes taken after it
        // started.
        Map<Flight, String> rides = new SWRecorderManager(app()).readRides();
        assertEquals(1, rides.size());
        assertEquals(2, rides.keySet().iterator().next().getSpots().size());
    }

    @Test
    public void chronometerOfARideTakenUpByANewMainScreenSurvivesItsRecreation() {
        offline();
        ActivityController<SkyWalkerMobileActivity> first = startMain();
        fix(45.900, 6.100, 1000, 5, 0);
        first.get().findViewById(R.id.newFlightButton).performClick();
        newFlight(first.get(), "Ski", "", "", service);
        // 90 s pass while recording. After the rebuild the chronometer must count from the ride's
        // start, not from the new screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        // The screen is left and destroyed while the ride goes on; a new one binds the ride first
        first.pause().stop().saveInstanceState(new Bundle()).destroy();
        ActivityController<SkyWalkerMobileActivity> second = Robolectric.buildActivity(SkyWalkerMobileActivity.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        second.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        String shown = ((Chronometer) second.get().findViewById(R.id.chrono)).getText().toString();
        // Any 01:3x is accepted, to allow for the time idled after the 90 s.
        assertTrue(shown, shown.matches("01:3\\d"));

        // Recreating the screen must keep the shown time rather than reset it.
        second.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ((Chronometer) second.get().findViewById(R.id.chrono)).getText().toString());
        second.pause().stop().destroy();
    }

    @Test
    public void userWithNoRideLeftGetsTheNoMoreRidesDialog() throws Exception {
        SkyWalkerMobileActivity main = startMain().get();
        logIn(main, "epuise", "epuise123");

        main.findViewById(R.id.newFlightButton).performClick();
        newFlight(main, "Ski", "F", "ABCD", service);

        // The refusal shows this dialog and leaves no ride running: the stop button is hidden and
        // the service is not started.
        waitFor("dialog", () -> "Plus de ride disponible".equals(dialogTitle()));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.stopFlightButton).getVisibility());
        assertFalse(RideService.isServiceStarted);
    }

    @Test
    public void recordOfflineStoresRideAndSpotsInSQLite() {
        offline();
        SkyWalkerMobileActivity main = startMain().get();
        fix(45.900, 6.100, 1000, 5, 0);

        main.findViewById(R.id.newFlightButton).performClick();
        newFlight(main, "Ski", "F", "ABCD", service);
        assertEquals(View.VISIBLE, main.findViewById(R.id.stopFlightButton).getVisibility());
        fix(45.901, 6.100, 1010, 6, 0);
        fix(45.902, 6.100, 1020, 7, 0);
        stop(main, service);

        assertEquals(ReplayActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Map<Flight, String> rides = new SWRecorderManager(app()).readRides();
        assertEquals(1, rides.size());
        Flight ride = rides.keySet().iterator().next();
        // Ski, chosen in newFlight, is stored as type 12.
        assertEquals(12, ride.getTransportTypeId());
        assertEquals(2, ride.getSpots().size());
        assertEquals(45.902, ride.getLastSpot().getLatitude(), 1e-9);
        assertNull(rides.get(ride));
    }

    @Test
    public void quitWhileRecordingAsksThenStopsTheRideAndCloses() {
        offline();
        SkyWalkerMobileActivity main = startMain().get();
        fix(45.900, 6.100, 1000, 5, 0);
        main.findViewById(R.id.newFlightButton).performClick();
        newFlight(main, "Ski", "", "", service);

        // Quitting from the drawer mid-ride asks the same stop question and does not close the
        // screen until it is answered.
        drawerItem(main, R.id.quit_menu_item);
        assertEquals("Arrêter le ride", dialogTitle());
        assertFalse(main.isFinishing());
        answerDialog(true);
        deliverStartedServices(service);

        assertTrue(main.isFinishing());
        assertFalse(RideService.isServiceStarted);
        // No replay when quitting
        for (Intent next = shadowOf(main).getNextStartedActivity(); next != null; next = shadowOf(main).getNextStartedActivity()) {
            assertNotEquals(ReplayActivity.class.getName(), next.getComponent().getClassName());
        }
    }
}
