/*
 * Builds the JSON body for a new flight upload from a Flight, using numbered string keys. The
 * first spot, if any, gives the position, followed by the start time, computed statistics,
 * transport type and registration fields. Zero-valued optional numbers and empty registration
 * strings are left out. A JSONException stops the remaining puts, but the partly filled object is
 * still serialised and returned.
 */
package sky.tech.skywalkermobile.networkmanager.protocol;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import sky.tech.skywalkermobile.model.Flight;
import sky.tech.skywalkermobile.model.Spot;

public class NewFlightRequest {

    public NewFlightRequest() {
    }

    public String encode(Flight flight) {
        JSONObject jsonFlight = new JSONObject();

        try {
            // add localisation values if they exist.
            List<Spot> spots = flight.getSpots();
            // Only the first recorded spot is sent; an empty spot list leaves keys "0" to "4"
            // absent.
            Spot firstSpot = null;
            if (spots.size() > 0) {
                firstSpot = spots.get(0);
            }
            if (firstSpot != null) {
                jsonFlight.put("0", firstSpot.getLatitude());
                jsonFlight.put("1", firstSpot.getLongitude());
                // The comparison with 0 is exact: a first spot with altitude 0.0 gets no "2" key,
                // so a real zero reading looks the same as no reading.
                if (0d != firstSpot.getAltitude()) {
                    jsonFlight.put("2", firstSpot.getAltitude());
                }
                if (0d != firstSpot.getBearing()) {
                    jsonFlight.put("3", firstSpot.getBearing());
                }
                if (0d != firstSpot.getSpeed()) {
                    jsonFlight.put("4", firstSpot.getSpeed());
                }
            }

            // Locale.US keeps the output digits ASCII whatever the device locale; the pattern has
            // no zone, so the time is written in the device's default time zone.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            jsonFlight.put("5", dateFormat.format(flight.getStartTime()));
            jsonFlight.put("6", flight.getComputedData().getDuration());
            jsonFlight.put("7", flight.getComputedData().getDistance());
            jsonFlight.put("8", flight.getComputedData().getMaximumSpeed());
            jsonFlight.put("9", flight.getComputedData().getMaximumAltitude());
            jsonFlight.put("10", flight.getComputedData().getAscendingElevation());
            jsonFlight.put("11", flight.getComputedData().getDescendingElevation());
            if (0d != flight.getComputedData().getCaloriesBurned()) {
                jsonFlight.put("12", flight.getComputedData().getCaloriesBurned());
            }

            jsonFlight.put("13", flight.getTransportTypeId());

            // matches("") is true only for the empty string, so an empty prefix or mark leaves out
            // key "14" or "15".
            if (!flight.getRegistrationPrefix().matches("")) {
                jsonFlight.put("14", flight.getRegistrationPrefix());
            }
            if (!flight.getRegistrationMark().matches("")) {
                jsonFlight.put("15", flight.getRegistrationMark());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonFlight.toString();
    }

}
