/*
 * Builds the JSON body that sends a whole flight, with every spot, together with a flight token.
 * The flight object uses numbered string keys: "0" the token, "1" the start time, "2" to "8"
 * computed statistics, "9" the transport type, "10" and "11" the registration fields and "13" an
 * array of spot objects keyed "0" to "5". Unlike NewFlightRequest, only calories are left out when
 * zero, and registration fields are put even when empty. A JSONException stops the remaining puts,
 * but the partial object is still returned.
 */
package sky.tech.skywalkermobile.networkmanager.protocol;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sky.tech.skywalkermobile.model.Flight;
import sky.tech.skywalkermobile.model.Spot;

public class SynchronizeFlightRequest {
    public static String encode(String flightToken, Flight flight) {
        JSONObject jsonFlightObject = new JSONObject();

        try {
            jsonFlightObject.put("0", flightToken);
            // The same formatter writes the start time and each spot's date, so both use this
            // pattern and the default time zone.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            jsonFlightObject.put("1", dateFormat.format(flight.getStartTime() != null ? flight.getStartTime() : 0));
            jsonFlightObject.put("2", flight.getComputedData().getDuration());
            jsonFlightObject.put("3", flight.getComputedData().getDistance());
            jsonFlightObject.put("4", flight.getComputedData().getMaximumSpeed());
            jsonFlightObject.put("5", flight.getComputedData().getMaximumAltitude());
            jsonFlightObject.put("6", flight.getComputedData().getAscendingElevation());
            jsonFlightObject.put("7", flight.getComputedData().getDescendingElevation());
            if (0.0 != flight.getComputedData().getCaloriesBurned()) {
                jsonFlightObject.put("8", flight.getComputedData().getCaloriesBurned());
            }

            jsonFlightObject.put("9", flight.getTransportTypeId());

            jsonFlightObject.put("10", flight.getRegistrationPrefix());

            jsonFlightObject.put("11", flight.getRegistrationMark());

            JSONArray jsonSpotsArray = new JSONArray();
            List<Spot> spots = flight.getSpots();
            for (Spot spot : spots) {
                JSONObject jsonSpotObject = new JSONObject();
                jsonSpotObject.put("0", spot.getLatitude());
                jsonSpotObject.put("1", spot.getLongitude());
                // Every spot value is written, zeros included, so each spot always carries all six
                // entries.
                jsonSpotObject.put("2", spot.getAltitude());
                jsonSpotObject.put("3", spot.getBearing());
                jsonSpotObject.put("4", spot.getSpeed());
                jsonSpotObject.put("5", dateFormat.format(spot.getDate()));
                jsonSpotsArray.put(jsonSpotObject);
            }
            jsonFlightObject.put("13", jsonSpotsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonFlightObject.toString();
    }

}
