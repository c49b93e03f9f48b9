/*
 * Supplies the info window contents for the replay marker from a single text built from a Spot.
 * setSpotInfos rebuilds the text, and refresh re-shows the marker's window so the map asks for the
 * contents again; setMarker must be called before refresh.
 */
package sky.tech.skywalkermobile.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import sky.tech.skywalkermobile.R;
import sky.tech.skywalkermobile.model.Spot;
import sky.tech.skywalkermobile.utils.LatLongFormater;

public class ReplayInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private Marker replayMarker;
    private LayoutInflater layoutInflater;
    private String infosText;

    public ReplayInfoWindowAdapter(LayoutInflater layoutInflater) {
        this.layoutInflater = layoutInflater;
        this.infosText = "";
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null keeps the map's default window frame, so the map then calls
        // getInfoContents for the inside.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View view = layoutInflater.inflate(R.layout.marker, null);
        ((TextView) view.findViewById(R.id.detailedInfoTextView)).setText(infosText);
        return view;
    }

    public void setSpotInfos(final Spot spot) {
        // Latitude and longitude get hemisphere letters from the sign; altitude and bearing are
        // rounded to whole units, while speed is printed as the raw m/s float.
        infosText = "Latitude: " + LatLongFormater.formatLatLong(spot.getLatitude(), "N", "S") + "\nLongitude: " + LatLongFormater.formatLatLong(spot.getLongitude(), "E", "W") + "\nAltitude: " + String.format("%.0f", spot.getAltitude()) + " m AMSL\nRoute: " + String.format("%.0f", spot.getBearing()) + " °\nVitesse: " + spot.getSpeed() + " m/s";
    }

    public void setMarker(Marker replayMarker) {
        this.replayMarker = replayMarker;
    }

    /**
     * Showing the window again makes the map fetch fresh contents, which is how new spot text
     * becomes visible.
     */
    public void refresh() {
        replayMarker.showInfoWindow();
    }
}
