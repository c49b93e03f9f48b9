/*
 * Checks that rides stored on the device by SWRecorderManager reach the server. A stored ride is
 * sent at the next start of the main activity, or before a new ride once the user accepts the
 * dialog. A ride recorded offline is sent after its stop once the network is back. A refused sync
 * offers to delete the stored rides. storeOfflineRide writes rides through the recorder,
 * storedRides counts what is left on the device, and serverRides asks the server for one transport
 * type through UserFlightsTask.
 */
package sky.tech.skywalkermobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static sky.tech.skywalkermobile.AppTestSupport.*;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import sky.tech.skywalkermobile.model.Flight;
import sky.tech.skywalkermobile.model.Profile;
import sky.tech.skywalkermobile.model.Spot;
import sky.tech.skywalkermobile.networkmanager.ResponseCode;
import sky.tech.skywalkermobile.networkmanager.RideService;
import sky.tech.skywalkermobile.networkmanager.protocol.UserFlightsTask;
import sky.tech.skywalkermobile.recordermanager.SWRecorderManager;

/** Job 8: rides stored offline reach the server. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobTest {

    @Before
    public void setUp() throws Exception {
        server();
    }

    /** A ride recorded with no network, as RideService stores it. */
    static void storeOfflineRide(int transportTypeId) throws Exception {
        // By default the ride is a 12 s ride of three spots.
        storeOfflineRide(transportTypeId, "2026-12-18 10:00:00", 12, 3);
    }

    /** A stored ride of this type, start ("yyyy-MM-dd HH:mm:ss"), duration and number of spots. */
    static void storeOfflineRide(int transportTypeId, String start, int duration, int spots) throws Exception {
        SWRecorderManager recorder = new SWRecorderManager(app());
        Flight flight = new Flight(new Profile());
        flight.setTransportTypeId(transportTypeId);
        // The start time is parsed in the JVM's default time zone, so the stored instant depends
        // on that zone.
        Date startTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(start);
        flight.setStartTime(startTime);
        recorder.createRide(flight);
        for (int i = 0; i < spots; i++) {
            Spot spot = new Spot();
            spot.setLatitude(45.9 + i * 0.001);
            spot.setLongitude(6.1);
            spot.setAltitude(1000 + 10 * i);
            spot.setSpeed(5 + i);
            // Spots are spread evenly over the duration: with 12 s and 3 spots, i * 1000 * 12 / 2
            // gives offsets of 0, 6000 and 12000 ms. spots must be at least 2, because 1 makes the
            // divisor zero and the long division throws ArithmeticException.
            spot.setDate(new Date(startTime.getTime() + i * 1000L * duration / (spots - 1)));
            flight.addSpot(spot, true);
            // The Flight takes the spot first, so getComputedData already includes it when the
            // recorder stores the spot under a null token.
            recorder.addSpot(null, spot, flight.getComputedData());
        }
        // Closing the ride makes the next createRide or addSpot start a separate ride, as
        // StorageRulesTest shows.
        recorder.closeRide();
    }

    static List<Flight> serverRides(String transportType) {
        AtomicReference<List<Flight>> rides = new AtomicReference<>();
        // The callback stores whatever list it gets, and waitFor polls until that list is
        // non-null, so a callback that passes null leaves the wait running; page 1 is requested
        // for the given transport type.
        new UserFlightsTask((ResponseCode code, List<Flight> flights, int page, int pageCount) -> rides.set(flights),
                app().getResources().openRawResource(R.raw.skywalker), null)
                .start(app().getString(R.string.server_address), app().getString(R.string.server_https_port),
                        app().getString(R.string.server_root_url), 1, transportType, null, null, 0, 0);
        waitFor("user rides", () -> rides.get() != null);
        return rides.get();
    }

    private static long storedRides() {
        return new SWRecorderManager(app()).ridesCount();
    }

    @Test
    public void storedRidesAreSentAtTheNextStart() throws Exception {
        // The first start is used only to log in; the ride is stored after it, so the second
        // startMain has it to send.
        logIn(startMain().get(), "pilote", "pilote123");
        storeOfflineRide(12);

        startMain();

        // The sync counts as done when the recorder holds no rides; the server must then list
        // exactly one ride of type 12, whose duration is the stored 12 s.
        waitFor("sync", () -> storedRides() == 0);
        List<Flight> rides = serverRides("12");
        assertEquals(1, rides.size());
        assertEquals(12, rides.get(0).getComputedData().getDuration());
    }

    @Test
    public void storedRidesAreSentBeforeANewRideWhenTheUserAccepts() throws Exception {
        SkyWalkerMobileActivity main = startMain().get();
        logIn(main, "pilote", "pilote123");
        storeOfflineRide(12);

        main.findViewById(R.id.newFlightButton).performClick();
        // The wait matches the dialog's French title exactly, so any change to that string breaks
        // this test.
        waitFor("sync offered", () -> "Rides non synchronisés".equals(dialogTitle()));
        answerDialog(true);

        // Once the new-flight screen has been started for a result, the stored ride must already
        // be gone from the device and present on the server.
        waitFor("new flight screen", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        assertEquals(0, storedRides());
        assertEquals(1, serverRides("12").size());
    }

    @Test
    public void rideRecordedOfflineIsSentAfterItsStopWhenTheNetworkIsBack() throws Exception {
        SkyWalkerMobileActivity main = startMain().get();
        logIn(main, "pilote", "pilote123");
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The active network is kept so it can be restored later, then cleared, so the ride is
        // recorded with no network and remains stored, which the count after the second fix
        // confirms.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ServiceController<RideService> service = rideService();
        fix(45.9, 6.1, 1000, 5, 0);
        main.findViewById(R.id.newFlightButton).performClick();
        // The ride type "Randonnée" is the one the server lists as type 18 below.
        RideJobTest.newFlight(main, "Randonnée", "", "", service);
        fix(45.901, 6.1, 1010, 5, 0);
        assertEquals(1, storedRides());

        // The network is restored before the stop, so the sync that follows the stop has a network
        // to use.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        RideJobTest.stop(main, service);

        waitFor("sync", () -> storedRides() == 0);
        assertEquals(1, serverRides("18").size());
    }

    @Test
    public void refusedSyncOffersToDeleteTheStoredRides() throws Exception {
        storeOfflineRide(12);

        // Nobody is logged: the server refuses the ride
        startMain();

        // After the failure the ride stays stored until the dialog is answered yes, and that
        // answer deletes it.
        waitFor("failure dialog", () -> "Échec de la synchronisation".equals(dialogTitle()));
        assertEquals(1, storedRides());
        answerDialog(true);
        assertEquals(0, storedRides());
    }
}
