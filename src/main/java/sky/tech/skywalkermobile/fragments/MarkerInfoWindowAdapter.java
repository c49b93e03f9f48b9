/*
 * Builds the inside of a marker's info window from the flight set by setClickedFlight: user name,
 * transport type name, registration, and the last spot's altitude, bearing and speed, plus an
 * extra text line. getInfoWindow returns null, so the map keeps its default frame and asks
 * getInfoContents for the contents. The marker last rendered is kept so refresh can redraw its
 * window when the flight or text change.
 */
package sky.tech.skywalkermobile.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;

import sky.tech.skywalkermobile.R;
import sky.tech.skywalkermobile.model.Flight;
import sky.tech.skywalkermobile.model.Spot;

public class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter{

    private LayoutInflater layoutInflater;
    private String detailedText;
    private Flight clickedFlight;
    private Marker clickedMarker;
    private HashMap<Integer, String> transportTypes;

    public MarkerInfoWindowAdapter(LayoutInflater layoutInflater) {
        this.layoutInflater = layoutInflater;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Kept so refresh can redraw this marker's window later.
        clickedMarker = marker;
        View infoWindowRootView = layoutInflater.inflate(R.layout.marker,null);
        TextView titleTextView = (TextView) infoWindowRootView.findViewById(R.id.titleTextView);
        // setClickedFlight and setTransportTypes must have been called before any window opens, as
        // both are read here without checks.
        titleTextView.setText(clickedFlight.getUserName());

        Spot latestSpot = clickedFlight.getLastSpot();

        TextView sportType, immat;

        immat = (TextView) infoWindowRootView.findViewById(R.id.immatTV);
        sportType = (TextView) infoWindowRootView.findViewById(R.id.sportTV);

        TextView altitude, route, speed;

        altitude = (TextView) infoWindowRootView.findViewById(R.id.altitudeTV);
        route = (TextView) infoWindowRootView.findViewById(R.id.routeTV);
        speed = (TextView) infoWindowRootView.findViewById(R.id.speedTV);



        sportType.setText(transportTypes.get(clickedFlight.getTransportTypeId()));
        // Registration is shown only when both prefix and mark are non-null, non-empty and not the
        // literal text "null"; for example prefix "F" and mark "ABCD" show "F-ABCD". Otherwise the
        // row keeps the visibility set in the layout.
        if ((clickedFlight.getRegistrationMark() != null && !"".equals(clickedFlight.getRegistrationMark())
                && !"null".equals(clickedFlight.getRegistrationMark()))
                && (clickedFlight.getRegistrationPrefix() != null && !"".equals(clickedFlight.getRegistrationPrefix())
                && !"null".equals(clickedFlight.getRegistrationPrefix()))){
                infoWindowRootView.findViewById(R.id.immat_title).setVisibility(View.VISIBLE);
            immat.setVisibility(View.VISIBLE);
            immat.setText(clickedFlight.getRegistrationPrefix() + "-" + clickedFlight.getRegistrationMark());

        }

        // Altitude and bearing are rounded to whole numbers with %.0f in the default locale, so
        // 1234.6 shows as "1235 m"; speed is printed unformatted.
        altitude.setText(String.format("%.0f",latestSpot.getAltitude()) + " m");
        route.setText(String.format("%.0f",latestSpot.getBearing()) + " °");
        speed.setText(latestSpot.getSpeed() + " m/s");

        TextView detailedInfoTextView = (TextView) infoWindowRootView.findViewById(R.id.detailedInfoTextView);
        detailedInfoTextView.setText(detailedText);
        return infoWindowRootView;
    }


    public void setAdditionalText(String text) {
        this.detailedText = text;
    }

    public void refresh() {
        // Calling showInfoWindow on a window that is already open makes the map ask
        // getInfoContents again, rebuilding it with current data; a closed window stays closed.
        if (clickedMarker != null && clickedMarker.isInfoWindowShown()) {
            clickedMarker.showInfoWindow();
        }
    }

    public void reset() {
        // Cleared to an empty string, so the detail line is rendered blank.
        this.detailedText = "";
    }

    public void setClickedFlight(Flight flight) {
        this.clickedFlight = flight;
    }

    public void setTransportTypes(HashMap transportTypes) {
        this.transportTypes = transportTypes;
    }
}
