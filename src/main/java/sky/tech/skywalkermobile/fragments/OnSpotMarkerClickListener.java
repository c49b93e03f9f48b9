/*
 * Handles taps on flight markers on the map: the first tap on a marker shows its info window and
 * requests that flight's track from the server, and a tap while the window is open hides it and
 * removes the drawn track. The marker maps, displayed flights and info window adapter are supplied
 * by setters and must be set before any tap. A tap resolves the marker through markersAndId, finds
 * its flight id in markersAndFlightId and matches it against displayedFlights. Each tap starts a
 * SpotsTask whose reply arrives in spotsTaskExecuted, and a counter of pending requests decides
 * which reply gets drawn.
 */
package sky.tech.skywalkermobile.fragments;

import android.app.Activity;
import android.util.SparseArray;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sky.tech.skywalkermobile.R;
import sky.tech.skywalkermobile.model.Flight;
import sky.tech.skywalkermobile.model.Spot;
import sky.tech.skywalkermobile.networkmanager.ResponseCode;
import sky.tech.skywalkermobile.networkmanager.protocol.SpotsTask;

public class OnSpotMarkerClickListener implements GoogleMap.OnMarkerClickListener, SpotsTask.SpotsTaskCallBack {

    private List<Flight> displayedFlights;
    private Map<String, Marker> markersAndId = new HashMap<>();
    private SparseArray<Marker> markersAndFlightId;
    private MapFragment mapFragment;
    private MarkerInfoWindowAdapter markerInfoWindowAdapter;
    private Flight clickedFlight = null;
    private String serverAddress;
    private String serverRootUrl;
    private String serverHttpPort;
    private String serverHttpsPort;
    private Activity activity;
    /**
     * Incremented per started request and decremented per reply; a reply is only drawn when the
     * count returns to zero.
     */
    private int pendingSpotsRequests = 0;

    public OnSpotMarkerClickListener(MapFragment mapFragment, Activity activity) {
        this.mapFragment = mapFragment;
        this.activity = activity;

        serverAddress = activity.getResources().getString(R.string.server_address);
        serverRootUrl = activity.getResources().getString(R.string.server_root_url);
        serverHttpPort = activity.getResources().getString(R.string.server_http_port);
        serverHttpsPort = activity.getResources().getString(R.string.server_https_port);
    }

    /**
     * Failed responses are ignored and no path is drawn. Only the reply to the most recent click
     * is drawn, under that flight's id: the tasks run one at a time, so earlier replies come first.
     */
    @Override
    public void spotsTaskExecuted(ResponseCode responseCode, List<Spot> spots) {
        // Decremented before the success check, so failed replies also release their slot.
        pendingSpotsRequests--;
        if (responseCode == ResponseCode.SUCCESS && 0 == pendingSpotsRequests) {
            mapFragment.displayHistory(spots, clickedFlight.getId());
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        // The same marker toggles: closed means select and load, open means close and clear.
        if (!marker.isInfoWindowShown()) {
            Marker markerToFind = markersAndId.get(marker.getId());

            // SparseArray.indexOfValue compares by reference, so the Marker instance from
            // markersAndId must be the same object stored under the flight id.
            int index = markersAndFlightId.indexOfValue(markerToFind);
            if (index != -1) {

                int key = markersAndFlightId.keyAt(markersAndFlightId.indexOfValue(markerToFind));

                // If no displayed flight has this id, clickedFlight keeps the previously clicked
                // flight.
                for (Flight flight : displayedFlights) {
                    if (key == flight.getId()) {
                        clickedFlight = flight;
                        break;
                    }
                }

                // The adapter is given the flight and reset before showInfoWindow so the window
                // renders the new flight's contents.
                markerInfoWindowAdapter.setClickedFlight(clickedFlight);
                markerInfoWindowAdapter.reset();

                marker.showInfoWindow();
                SpotsTask spotsTask = new SpotsTask(this, activity.getResources().openRawResource(R.raw.skywalker));
                // Counted before start so a reply cannot arrive with the counter still at its old
                // value.
                pendingSpotsRequests++;
                spotsTask.start(serverAddress, serverHttpsPort, serverRootUrl, clickedFlight.getId());
            }
        } else {
            marker.hideInfoWindow();

            // Remove history path
            mapFragment.removeHistory();
        }

        // Returning true consumes the tap, so the map does not run its default marker handling on
        // top of this.
        return true;
    }

    public void setDisplayedFlights(List<Flight> displayedFlights) {
        this.displayedFlights = displayedFlights;
    }

    public void setMarkersAndId(Map<String, Marker> markersAndId) {
        this.markersAndId = markersAndId;
    }

    public void setMarkersAndFlightId(SparseArray<Marker> markersAndFlightId) {
        this.markersAndFlightId = markersAndFlightId;
    }

    public void setMarkerInfoWindowAdapter(MarkerInfoWindowAdapter markerInfoWindowAdapter) {
        this.markerInfoWindowAdapter = markerInfoWindowAdapter;
    }
}
