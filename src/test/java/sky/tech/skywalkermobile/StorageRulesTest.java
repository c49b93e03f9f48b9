/*
 * Checks storage on the device through SWRecorderManager and SWProfileManager, using the
 * Robolectric application as context. One test creates a ride, adds spots and reads every field
 * back, and another shows that spots without a running ride open new rides. The same test removes
 * rides by id and then all together. The last test writes a profile and reads it back. Spots are
 * built with FlightRulesTest.spot.
 */
package sky.tech.skywalkermobile;

import static org.junit.Assert.*;
import static sky.tech.skywalkermobile.AppTestSupport.app;
import static sky.tech.skywalkermobile.FlightRulesTest.spot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.Map;

import sky.tech.skywalkermobile.model.Flight;
import sky.tech.skywalkermobile.model.Gender;
import sky.tech.skywalkermobile.model.Profile;
import sky.tech.skywalkermobile.profilemanager.SWProfileManager;
import sky.tech.skywalkermobile.recordermanager.SWRecorderManager;

/** The rides stored on the device (SQLite) and the stored profile. */
@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {

    @Test
    public void rideWithItsSpotsIsWrittenAndReadBack() {
        SWRecorderManager recorder = new SWRecorderManager(app());
        Flight flight = new Flight(new Profile());
        flight.setUserName("pilote");
        flight.setTransportTypeId(18);
        flight.setStartTime(new Date(1766052000000L));
        // createRide returns the id that readRides must give back later; each spot is added to the
        // Flight before addSpot, so getLastSpot and getComputedData hand the recorder totals that
        // include that spot.
        long id = recorder.createRide(flight);
        flight.addSpot(spot(0, 45.900, 1000.0, 1), true);
        // The same token, "jeton", goes with every spot and comes back as the value of the ride in
        // the map that readRides returns.
        recorder.addSpot("jeton", flight.getLastSpot(), flight.getComputedData());
        // The stored last spot's date is asserted as 1766052006000, the start time plus 6000 ms,
        // which matches the 6 s duration asserted below.
        flight.addSpot(spot(6000, 45.901, 1010.0, 2), true);
        recorder.addSpot("jeton", flight.getLastSpot(), flight.getComputedData());

        Map<Flight, String> rides = recorder.readRides();
        assertEquals(1, rides.size());
        Flight stored = rides.keySet().iterator().next();
        assertEquals("jeton", rides.get(stored));
        assertEquals(id, stored.getId());
        assertEquals("pilote", stored.getUserName());
        assertEquals(18, stored.getTransportTypeId());
        assertEquals(new Date(1766052000000L), stored.getStartTime());
        assertEquals(6, stored.getComputedData().getDuration());
        // The stored distance has to match the in-memory computation within 1e-3.
        assertEquals(flight.getComputedData().getDistance(), stored.getComputedData().getDistance(), 1e-3);
        assertEquals(2, stored.getSpots().size());
        assertEquals(45.901, stored.getLastSpot().getLatitude(), 0);
        assertEquals(new Date(1766052006000L), stored.getLastSpot().getDate());
    }

    @Test
    public void spotsGoToTheRunningRideOrANewOneAndRidesAreRemoved() {
        SWRecorderManager recorder = new SWRecorderManager(app());
        Flight flight = new Flight(new Profile());
        // No running ride: one is made for the spot
        recorder.addSpot(null, spot(0, 45.9, 100.0, 1), flight.getComputedData());
        // A second spot with no token, sent while a ride is still open, joins the ride created for
        // the first one, so the count stays at 1.
        recorder.addSpot(null, spot(6000, 45.9, 100.0, 1), flight.getComputedData());
        assertEquals(1, recorder.ridesCount());
        // closeRide ends the running ride, so the next spot opens a second ride.
        recorder.closeRide();
        recorder.addSpot(null, spot(12000, 45.9, 100.0, 1), flight.getComputedData());
        assertEquals(2, recorder.ridesCount());

        // The first ride is picked out by its two spots rather than by its place in the map
        // returned by readRides.
        Flight first = null;
        for (Flight ride : recorder.readRides().keySet()) {
            if (ride.getSpots().size() == 2) {
                first = ride;
            }
        }
        // Removing by id leaves only the ride with one spot; removeRides then clears the rest.
        recorder.removeRide(first.getId());
        assertEquals(1, recorder.ridesCount());
        assertEquals(1, recorder.readRides().keySet().iterator().next().getSpots().size());
        recorder.removeRides();
        assertEquals(0, recorder.ridesCount());
    }

    @Test
    public void profileIsStoredAndReadBack() {
        // Before anything is written, read still returns a Profile, and its gender is UNKNOWN.
        assertEquals(Gender.UNKNOWN, SWProfileManager.read(app()).getGender());
        Profile profile = new Profile();
        profile.setUsername("pilote");
        profile.setEmail("pilote@example.org");
        profile.setCountry("France");
        profile.setHeight(178);
        profile.setWeight(72);
        profile.setGender(Gender.FEMALE);
        profile.setBirthDay(new Date(329875200000L));
        SWProfileManager.write(app(), profile);

        Profile stored = SWProfileManager.read(app());
        assertEquals("pilote", stored.getUsername());
        assertEquals("pilote@example.org", stored.getEmail());
        // The address was never set, so it reads back as null.
        assertNull(stored.getAddress());
        assertEquals(178, stored.getHeight());
        assertEquals(Gender.FEMALE, stored.getGender());
        // The birthday must round-trip to the exact millisecond.
        assertEquals(new Date(329875200000L), stored.getBirthDay());
    }
}
