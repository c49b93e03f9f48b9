/*
 * Checks the ride arithmetic without a screen. Rides are built from synthetic spots through
 * Flight.addSpot, and the totals read back from getComputedData are compared with values traced by
 * hand or recomputed with SWMath. The spot helper fixes the longitude and offsets every date from
 * one base instant, so only latitude, altitude, speed and elapsed milliseconds vary. Other tests
 * cover cloning, a Parcel round trip, SWMath's calorie bands and the two formatters.
 */
package sky.tech.skywalkermobile;

import static org.junit.Assert.*;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import sky.tech.skywalkermobile.model.Flight;
import sky.tech.skywalkermobile.model.Gender;
import sky.tech.skywalkermobile.model.Profile;
import sky.tech.skywalkermobile.model.Spot;
import sky.tech.skywalkermobile.utils.LatLongFormater;
import sky.tech.skywalkermobile.utils.SWMath;
import sky.tech.skywalkermobile.utils.TimeFormater;

/** The totals a ride rests on: Flight.addSpot, SWMath and the formatters. */
@RunWith(RobolectricTestRunner.class)
public class FlightRulesTest {

    /**
     * Base instant for every spot date; only offsets from it enter the expected totals.
     */
    private static final long T0 = 1766052000000L;
    /** Default profile (180 cm, 70 kg, 25 years, male): basal metabolic rate per day */
    private static final double DEFAULT_BMR = 66.5 + 13.75 * 70 + 5.003 * 180 - 6.775 * 25;

    /**
     * Builds one spot at T0 + millis on longitude 6.1; a null altitude skips setAltitude, which
     * leaves hasAltitude false, as the parcel test checks after the round trip.
     */
    static Spot spot(long millis, double latitude, Double altitude, float speed) {
        Spot spot = new Spot();
        spot.setLatitude(latitude);
        spot.setLongitude(6.1);
        if (altitude != null) {
            spot.setAltitude(altitude);
        }
        spot.setSpeed(speed);
        spot.setDate(new Date(T0 + millis));
        return spot;
    }

    @Test
    public void totalsCountWholeSecondsDistanceAndMaxima() {
        Flight flight = new Flight(new Profile());
        flight.setTransportTypeId(6);
        // The gaps are 2.5 s and 3.4 s, 5.9 s in all, and the duration comes out as 5, so the
        // fraction is dropped; the maxima are the largest speed (9) and altitude (130) over the
        // spots.
        flight.addSpot(spot(0, 45.900, 100.0, 5), true);
        flight.addSpot(spot(2500, 45.901, 130.0, 9), true);
        flight.addSpot(spot(5900, 45.902, 120.0, 7), true);

        Flight.ComputedData data = flight.getComputedData();
        assertEquals(5, data.getDuration());
        assertEquals(SWMath.distance(45.900, 6.1, 45.901, 6.1) + SWMath.distance(45.901, 6.1, 45.902, 6.1),
                data.getDistance(), 1e-3);
        assertEquals(9, data.getMaximumSpeed(), 0);
        assertEquals(130, data.getMaximumAltitude(), 0);
        // A paraglider has no MET value: no calories
        assertEquals(0, data.getCaloriesBurned(), 0);

        // Gaps of 1.5 s keep their half seconds, in the duration and the calories
        Flight running = new Flight(new Profile());
        // Five spots 1.5 s apart give 6 s, which is 1/600 h, and the expected calories are BMR /
        // 24 per hour times MET 8.5 for type 10 over that time.
        running.setTransportTypeId(10);
        for (int i = 0; i < 5; i++) {
            running.addSpot(spot(i * 1500, 45.9, 100.0, 3), true);
        }
        assertEquals(6, running.getComputedData().getDuration());
        assertEquals(DEFAULT_BMR * 8.5 / 24 / 600, running.getComputedData().getCaloriesBurned(), 1e-9);
    }

    @Test
    public void aCloneKeepsItsOwnTotals() throws Exception {
        Flight flight = new Flight(new Profile());
        flight.addSpot(spot(0, 45.900, 100.0, 5), true);
        flight.addSpot(spot(3000, 45.901, 100.0, 5), true);
        // The clone gets a third spot 6 s after the second, yet the original must still report 3 s
        // and two spots, so the two may share neither the spot list nor the totals.
        Flight clone = (Flight) flight.clone();
        clone.addSpot(spot(9000, 45.902, 100.0, 5), true);

        assertEquals(9, clone.getComputedData().getDuration());
        assertEquals(3, flight.getComputedData().getDuration());
        assertEquals(2, flight.getSpots().size());
    }

    @Test
    public void elevationIsFilteredEverySixSpotsWithATenMetreThreshold() {
        Flight flight = new Flight(new Profile());
        // One altitude per window of six spots. Window 2 rises only 5 m, below the threshold, so
        // nothing counts yet. Window 3 then adds 12: against 105 the rise would be 7 and stay
        // uncounted, so the comparison is with 100, the last level kept. Window 4 falls 12. Spot
        // 13 lies in window 3, and leaving it out keeps that window's average at 112.
        double[] windows = {100, 105, 112, 100};
        int n = 0;
        for (double altitude : windows) {
            for (int i = 0; i < 6; i++, n++) {
                // A spot without altitude is left out of its window's average
                flight.addSpot(spot(n * 1000, 45.9, (n == 13) ? null : altitude, 1), true);
            }
            if (altitude == 105) {
                assertEquals(0, flight.getComputedData().getAscendingElevation(), 0);
            }
        }
        assertEquals(12, flight.getComputedData().getAscendingElevation(), 1e-9);
        assertEquals(12, flight.getComputedData().getDescendingElevation(), 1e-9);
    }

    @Test
    public void caloriesCountForTransportTypesWithAMetValueAtTheSpotSpeed() {
        Flight flight = new Flight(new Profile());
        flight.setTransportTypeId(11);
        // 30 / 3.6 turns 30 km/h into metres per second, and the two spots are 60 000 ms apart.
        flight.addSpot(spot(0, 45.9, 100.0, 30 / 3.6f), true);
        flight.addSpot(spot(60000, 45.9, 100.0, 30 / 3.6f), true);

        // Cycling at 30 km/h: MET 12, for one minute
        assertEquals(DEFAULT_BMR * 12 / 24 / 60, flight.getComputedData().getCaloriesBurned(), 1e-6);
    }

    @Test
    public void flightWithItsSpotsAndProfileGoesThroughAParcel() {
        Profile profile = new Profile();
        profile.setUsername("pilote");
        profile.setBirthDay(new Date(T0));
        profile.setGender(Gender.FEMALE);
        profile.setNumberOfRemainingRides(-1);
        Flight flight = new Flight(profile);
        flight.setId(7);
        flight.setTransportTypeId(12);
        flight.setRegistrationPrefix("F");
        flight.setStartTime(new Date(T0));
        flight.addSpot(spot(0, 45.9, null, 3), true);
        flight.addSpot(spot(6000, 45.901, 150.0, 4), true);

        // Rewinding to position 0 before createFromParcel makes the reader start at the bytes just
        // written rather than at their end.
        Parcel parcel = Parcel.obtain();
        flight.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Flight copy = Flight.CREATOR.createFromParcel(parcel);

        assertEquals(7, copy.getId());
        assertEquals(12, copy.getTransportTypeId());
        assertEquals("F", copy.getRegistrationPrefix());
        assertNull(copy.getRegistrationMark());
        assertEquals("pilote", copy.getUserName());
        assertEquals(new Date(T0), copy.getStartTime());
        assertEquals(6, copy.getComputedData().getDuration());
        assertEquals(flight.getComputedData().getDistance(), copy.getComputedData().getDistance(), 0);
        assertEquals(2, copy.getSpots().size());
        assertFalse(copy.getSpots().get(0).hasAltitude());
        assertEquals(150, copy.getLastSpot().getAltitude(), 0);
        assertEquals(new Date(T0 + 6000), copy.getLastSpot().getDate());
    }

    /** MET value that SWMath uses for this transport type and speed, from the default profile's calories. */
    private static double mets(int transportTypeId, float speedKmh) {
        // Zero height, weight and age with an unknown gender fall back to the default profile, and
        // a duration of 60 yields one hour's worth, so dividing by DEFAULT_BMR / 24 leaves the MET
        // value.
        return SWMath.caloriesBurned(0, 0, 0, 60, Gender.UNKNOWN, transportTypeId, speedKmh) / (DEFAULT_BMR / 24);
    }

    @Test
    public void caloriesUseDefaultsTheFemaleFormulaAndTheMetBands() {
        // Zeros and UNKNOWN must match 180 cm, 70 kg, 25 years, male; the next check uses the
        // female formula at 165 cm, 58 kg, 36 years, MET 8.5, over one hour.
        assertEquals(SWMath.caloriesBurned(180, 70, 25, 60, Gender.MALE, 10, 0),
                SWMath.caloriesBurned(0, 0, 0, 60, Gender.UNKNOWN, 10, 0), 1e-9);
        assertEquals((655.1 + 9.563 * 58 + 1.85 * 165 - 4.676 * 36) * 8.5 / 24,
                SWMath.caloriesBurned(165, 58, 36, 60, Gender.FEMALE, 10, 0), 1e-9);
        // Transport type 1 has no MET value, and SWMath returns -1 for it.
        assertEquals(-1, SWMath.caloriesBurned(180, 70, 25, 60, Gender.MALE, 1, 0), 0);

        // Cycling bands in km/h
        assertEquals(4, mets(11, 16.0f), 1e-9);
        // 16.0 km/h is still in the 4 MET band and 16.1 in the next, so the band limit belongs to
        // the lower band.
        assertEquals(6, mets(11, 16.1f), 1e-9);
        assertEquals(16, mets(11, 40f), 1e-9);
        // Running bands in min/km: 12 km/h is 5 min/km; no speed has no pace, the slowest band
        assertEquals(11, mets(16, 12f), 1e-9);
        assertEquals(8, mets(16, 0f), 1e-9);
        // Walking bands in km/h
        assertEquals(2.5, mets(18, 3f), 1e-9);
        assertEquals(3.79999999999999, mets(17, 5f), 1e-9);
        assertEquals(0, SWMath.speedToPace(0), 0);
    }

    @Test
    public void durationAndCoordinatesAreFormatted() {
        // 3 723 000 ms is 1 h 2 min 3 s and the seconds are dropped; exactly one hour shows '< 1
        // min' for its zero minutes.
        assertEquals("1 h 2 min", TimeFormater.getFormatedDuration(3723000));
        assertEquals("1 h < 1 min", TimeFormater.getFormatedDuration(3600000));
        assertEquals("< 1 min", TimeFormater.getFormatedDuration(59000));
        // A negative value takes the second letter and drops its sign. For 45.5125, 0.5125 × 60 =
        // 30.75 minutes, shown as 30.0', and 0.75 × 60 gives the 45 seconds.
        assertEquals("1.0°30.0'0 S", LatLongFormater.formatLatLong(-1.5, "N", "S"));
        assertEquals("45.0°30.0'45 E", LatLongFormater.formatLatLong(45.5125, "E", "W"));
    }
}
