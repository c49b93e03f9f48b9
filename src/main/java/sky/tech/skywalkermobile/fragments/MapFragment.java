/*
 * Shows tracked flights on a Google map held in a child SupportMapFragment. onAttach reads the map
 * type and ride zoom from the default shared preferences and keeps the host activity as Callbacks.
 * onCreateView builds the shared info-window adapter and marker click listener and reports itself
 * to the host, and onResume fetches the map and wires both into it through setUpMap.
 * displayFlights then keeps one marker per flight id in step with each list it is given, while
 * displayHistory and update draw a blue history line and a purple ride line. Location fixes move
 * the camera once at a fixed zoom, then only while the ride service runs.
 */
package sky.tech.skywalkermobile.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sky.tech.skywalkermobile.R;
import sky.tech.skywalkermobile.locationmanager.SWLocationManager;
import sky.tech.skywalkermobile.locationmanager.SWLocationObserver;
import sky.tech.skywalkermobile.model.Flight;
import sky.tech.skywalkermobile.model.Spot;
import sky.tech.skywalkermobile.networkmanager.RideService;
import sky.tech.skywalkermobile.utils.IconChooser;

public class MapFragment extends Fragment implements SWLocationObserver{
    /**
     * Static, so the map, the click listener and the adapter are shared by every instance of this
     * fragment; mMap stays null until onResume, and displayFlights, locateCamera and
     * displayHistory check for that.
     */
    private static GoogleMap mMap;
    private SupportMapFragment mapFragment;
    /**
     * Markers keyed by flight id; displayFlights adds, moves and deletes entries so they follow
     * the latest flights list.
     */
    private SparseArray<Marker> markers = new SparseArray<>();
    private static OnSpotMarkerClickListener onSpotMarkerClickListener;
    /**
     * Ids that had markers after the last displayFlights call; the next call treats any of them
     * not seen again as gone.
     */
    private List<Integer> flightIdList = new ArrayList<>();
    /**
     * Bundle key for cameraAnimated, so the first-fix camera move is not repeated after the
     * fragment is recreated.
     */
    private static final String ANIMATED_MAP = "sky.tech.skywalkermobile.MapFragment.ANIMATED_MAP";

    private Callbacks callbacks;
    private static MarkerInfoWindowAdapter markerInfoWindowAdapter;
    private ViewGroup rootView;

    private int mapType = GoogleMap.MAP_TYPE_SATELLITE;
    /**
     * Zoom for the first fix only; rideZoomLevel, read from preferences or set through
     * setRideZoomLevel, is used while a ride runs.
     */
    private final int zoomLevel = 12;
    private int rideZoomLevel = 18;
    private boolean cameraAnimated = false;
    private Polyline historyPolyline;
    /**
     * Flight whose history line is shown; removeHistory sets it to -1, and displayHistory checks
     * it before replacing the line.
     */
    private int historyFlightId;
    private Polyline rideHistory;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_map, container, false);
        markerInfoWindowAdapter = new MarkerInfoWindowAdapter(inflater);

        // callbacks was stored by onAttach, which runs before onCreateView, so the cast sees the
        // host activity; the static listener is rebuilt for each new view.
        onSpotMarkerClickListener = new OnSpotMarkerClickListener(this, (Activity)callbacks);
        callbacks.onMapFragmentCreated(this);
        if (savedInstanceState != null)
            cameraAnimated = savedInstanceState.getBoolean(ANIMATED_MAP);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        String mapTypeStr = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString(SettingsFragment.MAP_TYPE_KEY, "");
        // The zoom is stored as a string and parsed here; a missing key gives 18, and a
        // non-numeric value makes Integer.valueOf throw NumberFormatException.
        rideZoomLevel = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString(SettingsFragment.ZOOM_LEVEL_KEY, "18"));
        // A missing key or any name not listed falls through to the hybrid type.
        switch (mapTypeStr) {
            case "MAP_TYPE_NORMAL":
                mapType = GoogleMap.MAP_TYPE_NORMAL;
                break;
            case "MAP_TYPE_SATELLITE":
                mapType = GoogleMap.MAP_TYPE_SATELLITE;
                break;
            case "MAP_TYPE_TERRAIN":
                mapType = GoogleMap.MAP_TYPE_TERRAIN;
                break;
            default:
                mapType = GoogleMap.MAP_TYPE_HYBRID;
        }

        callbacks = (Callbacks) activity;
    }

    /**
     * Applies the settings and shared listeners to mMap, so it has to run after onResume has
     * fetched the map; a click on the bare map clears the shown history line.
     */
    private void setUpMap() {
        mMap.setMyLocationEnabled(true);
        mMap.setMapType(mapType);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.setInfoWindowAdapter(markerInfoWindowAdapter);
        // The map and the listener hold the same adapter instance.
        onSpotMarkerClickListener.setMarkerInfoWindowAdapter(markerInfoWindowAdapter);
        mMap.setOnMarkerClickListener(onSpotMarkerClickListener);
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (historyPolyline != null) {
                    removeHistory();
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentManager fm = getChildFragmentManager();
        // An existing map child is looked up first because the child fragment manager restores it
        // after recreation; a new one is added only when none is found.
        mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map_container);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map_container, mapFragment).commit();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        mMap = mapFragment.getMap();
        // The ride line is redrawn from its own stored points on each resume, in the same purple
        // that update uses.
        if (rideHistory != null) {
            rideHistory = addPolyline(rideHistory.getPoints(), R.color.SWPurple);
        }
        setUpMap();
    }

    /**
     * Reconciles markers with the given flights in one pass: new ids get a marker if the map
     * exists, known ids are moved and turned to their last spot, and ids from the previous call
     * that are absent are removed. For example, previous ids [1, 2] and flights [2, 3] move 2, add
     * 3 and remove 1.
     */
    public void displayFlights(List<Flight> flights) {
        // The old list is set aside and each id seen again is removed from it, so what remains
        // after the loop are the flights that disappeared.
        List<Integer> flightIdListToDelete = flightIdList;
        flightIdList = new ArrayList<>();
        // Keyed by Marker.getId, the map's own marker id string, not by flight id.
        Map<String, Marker> markersAndId = new HashMap<>();

        for (Flight flight : flights) {
            Spot latestSpot = flight.getLastSpot();
            Marker marker;
            if (markers.get(flight.getId()) == null && mMap != null) {
                MarkerOptions markerOptions = new MarkerOptions();

                markerOptions.icon(BitmapDescriptorFactory
                        .fromResource(IconChooser.
                                getIconFromTransportType
                                        (flight.getTransportTypeId())));
                markerOptions.flat(true);
                markerOptions.position(new LatLng(latestSpot.getLatitude(), latestSpot.getLongitude()));
                // Centre anchor plus a flat marker rotated by the bearing makes the icon turn
                // about its centre on the ground.
                markerOptions.anchor(0.5f, 0.5f);
                markerOptions.rotation(latestSpot.getBearing());
                marker = mMap.addMarker(markerOptions);
                markers.put(flight.getId(), marker);

            } else {
                marker = markers.get(flight.getId());
                if (marker != null) {
                    marker.setPosition(new LatLng(latestSpot.getLatitude(), latestSpot.getLongitude()));
                    marker.setRotation(latestSpot.getBearing());
                }
            }
            // A flight that got no marker because there is no map yet is not recorded, so the next
            // call treats it as new again.
            if (marker != null) {
                flightIdList.add(Integer.valueOf(flight.getId()));
                flightIdListToDelete.remove(Integer.valueOf(flight.getId()));
                markersAndId.put(marker.getId(), marker);
            }

            // The point list is written back with setPoints so the drawn line shows the new point.
            // A history kept without a map has no line to extend.
            if (historyFlightId == flight.getId() && historyPolyline != null) {
                List<LatLng> points = historyPolyline.getPoints();
                points.add(new LatLng(latestSpot.getLatitude(), latestSpot.getLongitude()));
                historyPolyline.setPoints(points);
            }
        }
        // Removing the flight whose history is shown also clears its history line.
        for (Integer id : flightIdListToDelete) {
            if (historyFlightId == id) {
                removeHistory();
            }
            Marker marker = markers.get(id);
            marker.remove();
            markers.delete(id);
        }

       // After each update the listener gets the full flight list, the flight-id marker array and
       // the marker-id map.
       onSpotMarkerClickListener.setDisplayedFlights(flights);
        onSpotMarkerClickListener.setMarkersAndFlightId(markers);
        onSpotMarkerClickListener.setMarkersAndId(markersAndId);
    }

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    /**
     * Accepts the same names as the preference read in onAttach, and also applies the chosen type
     * to the live map at once.
     */
    public void setMapType(String mapType) {
        switch (mapType) {
            case "MAP_TYPE_NORMAL":
                this.mapType = GoogleMap.MAP_TYPE_NORMAL;
                mMap.setMapType(this.mapType);
                break;
            case "MAP_TYPE_SATELLITE":
                this.mapType = GoogleMap.MAP_TYPE_SATELLITE;
                mMap.setMapType(this.mapType);
                break;
            case "MAP_TYPE_TERRAIN":
                this.mapType = GoogleMap.MAP_TYPE_TERRAIN;
                mMap.setMapType(this.mapType);
                break;
            default:
                this.mapType = GoogleMap.MAP_TYPE_HYBRID;
                mMap.setMapType(this.mapType);
        }
    }

    @Override
    public void onLocationNewFixedSpot(Spot spot) {
        // The first fix after creation centres at zoomLevel with north up; later fixes follow only
        // while RideService reports started, at rideZoomLevel and turned to the heading.
        if (!cameraAnimated) {
            cameraAnimated = true;
            locateCamera(spot, zoomLevel, false);
        }
        else if (RideService.isServiceStarted) {
            locateCamera(spot, rideZoomLevel, true);
        }
    }

    @Override
    public void onLocationAltitudeSensorChanged(SWLocationManager.AltitudeSensor altitudeSensor) {

    }

    /**
     * Builds a camera tilted 70 degrees onto the spot; bearing picks the spot's heading or north
     * (0). Without a map the move is skipped.
     */
    private void locateCamera(Spot spot, int zoomLevel, boolean bearing) {
        CameraPosition cameraPosition;
        if (bearing) {
            cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(spot.getLatitude(), spot.getLongitude()))
                    .zoom(zoomLevel)
                    .bearing(spot.getBearing())
                    .tilt(70)
                    .build();
        }
        else {
            cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(spot.getLatitude(), spot.getLongitude()))
                    .zoom(zoomLevel)
                    .bearing(0)
                    .tilt(70)
                    .build();
        }
        if (mMap != null) {
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Replaces any shown history with a blue line through the spots in list order; the flight id
     * is stored even when no map exists, but then no line is drawn.
     */
    public void displayHistory(List<Spot> spots, int flightId) {

        if (historyFlightId != -1 && historyPolyline != null){
            removeHistory();
        }

        historyFlightId = flightId;
        ArrayList<LatLng> positions = new ArrayList<>();
        for (Spot spot : spots) {
            positions.add(new LatLng(spot.getLatitude(),
                    spot.getLongitude()));
        }
        if (mMap != null) {
            historyPolyline = addPolyline(positions, R.color.SWBlue);
        }
    }

    /**
     * Forgets the shown history, and removes its line when one was drawn.
     */
    public void removeHistory() {
        historyFlightId = -1;
        if (historyPolyline != null) {
            historyPolyline.remove();
        }
        historyPolyline = null;
    }

    /**
     * Adds the flight's last spot to the purple ride line, or starts the line from all spots once
     * there are at least two. For example, one spot draws nothing, two spots create a line through
     * both, and each later call appends one point.
     */
    public void update(Flight flight) {
        if (rideHistory != null) {
            List<LatLng> points = rideHistory.getPoints();
            points.add(new LatLng(flight.getLastSpot().getLatitude(), flight.getLastSpot().getLongitude()));
            rideHistory.setPoints(points);
        }
        else if (flight.getSpots().size() >= 2) {
            ArrayList<LatLng> points = new ArrayList<>();
            for (Spot spot : flight.getSpots()) {
                points.add(new LatLng(spot.getLatitude(), spot.getLongitude()));
            }
            rideHistory = addPolyline(points, R.color.SWPurple);
        }
    }

    public void removeRideHistory() {
        if (rideHistory != null) {
            rideHistory.remove();
            rideHistory = null;
        }
    }

    /**
     * Returns null when the fragment is not added, since getResources needs an attached fragment;
     * callers store that null as having no line. The width is 5 pixels.
     */
    private Polyline addPolyline(List<LatLng> points, int colorId) {
        return isAdded() ? mMap.addPolyline(new PolylineOptions()
                .addAll(points)
                .width(5)
                .color(getResources().getColor(colorId))) : null;
    }

    /**
     * Implemented by the host activity, which onAttach casts to it; onCreateView passes the
     * fragment to it.
     */
    public interface Callbacks {
        void onMapFragmentCreated(MapFragment fragment);
    }


    public void setTransportTypes(HashMap transportTypes) {
        this.markerInfoWindowAdapter.setTransportTypes(transportTypes);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the camera flag is saved; markers, the history line and the ride line are not kept
        // in the bundle.
        savedInstanceState.putBoolean(ANIMATED_MAP, cameraAnimated);
    }

    /**
     * Used on the next fix during a ride, so a changed setting applies without reattaching.
     */
    public void setRideZoomLevel(int rideZoomLevel) {
        this.rideZoomLevel = rideZoomLevel;
    }
}
