/*
 * Checks how a ride sent by a second session through OtherPilot shows on the main screen's map.
 * The ride must appear as one marker placed and rotated from its reported values, and follow a
 * later update. Tapping it opens an info window with the pilot's details and fetches a two-point
 * path; a map tap drops that path. The marker goes away once the ride is finished. The same Marker
 * object is kept across every step, so the later position and rotation checks pass only if the map
 * updates that marker in place.
 */
package sky.tech.skywalkermobile;

import static org.junit.Assert.*;
import static sky.tech.skywalkermobile.AppTestSupport.*;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 3: the flights around on the map, their info window and path. */
@RunWith(RobolectricTestRunner.class)
public class MapJobTest {

    @Before
    public void setUp() throws Exception {
        server();
    }

    @Test
    public void reportedFlightIsAMarkerThatMovesShowsItsPathAndGoesAway() throws Exception {
        OtherPilot other = new OtherPilot().logIn("illimite", "illimite123");
        other.startRide(45.90, 6.10);
        SkyWalkerMobileActivity main = startMain().get();
        GoogleMap map = map(main);

        waitFor("marker", () -> map.getMarkers().size() == 1);
        Marker marker = map.getMarkers().get(0);
        assertEquals(new LatLng(45.90, 6.10), marker.getPosition());
        // Rotation 90 is the bearing startRide sends. The 180 and 1600 m checked below are the
        // bearing and altitude that moveTo sends.
        assertEquals(90, marker.getRotation(), 0);

        // Flights around are asked for again every 5 s
        other.moveTo(45.91, 6.11, "2026-12-18 10:00:30");
        waitFor("move", () -> new LatLng(45.91, 6.11).equals(marker.getPosition()));
        assertEquals(180, marker.getRotation(), 0);

        map.performMarkerClick(marker);
        assertTrue(marker.isInfoWindowShown());
        View window = marker.getInfoWindow();
        assertEquals("illimite", ((TextView) window.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("Parapente", ((TextView) window.findViewById(R.id.sportTV)).getText().toString());
        assertEquals("F-ABCD", ((TextView) window.findViewById(R.id.immatTV)).getText().toString());
        assertEquals("1600 m", ((TextView) window.findViewById(R.id.altitudeTV)).getText().toString());
        waitFor("path", () -> map.getPolylines().size() == 1);
        // Two points match the two fixes this ride has sent, the one from startRide and the one
        // from moveTo.
        assertEquals(2, map.getPolylines().get(0).getPoints().size());

        // A tap anywhere off the marker must clear the path at once, with no wait in between.
        map.performMapClick(new LatLng(0, 0));
        assertTrue(map.getPolylines().isEmpty());

        // Tapped open and shut again before its path arrives
        List<Runnable> held = holdTasks();
        // These two taps open and then close the window while its path request is still held back,
        // so releasing the held tasks afterwards runs that request for a window already closed.
        map.performMarkerClick(marker);
        map.performMarkerClick(marker);
        assertFalse(marker.isInfoWindowShown());
        releaseTasks(held);

        // Once the ride is finished it leaves the running rides, and a later poll must remove the
        // marker.
        other.finishRide();
        waitFor("marker gone", () -> map.getMarkers().isEmpty());
    }
}
