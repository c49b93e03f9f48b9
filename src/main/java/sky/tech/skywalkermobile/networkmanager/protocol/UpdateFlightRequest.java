/*
 * Builds the JSON body for a live ride update from the ride's last spot and its computed totals.
 * Fields are keyed by the position strings "0" to "13". Altitude, bearing, speed and calories are
 * left out when they equal zero, so the receiver must treat a missing key as zero.
 */
package sky.tech.skywalkermobile.networkmanager.protocol;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import sky.tech.skywalkermobile.model.Flight;
import sky.tech.skywalkermobile.model.Spot;

public class UpdateFlightRequest {

    public String encode(Flight flight, String authenticationToken) {

        JSONObject jsonFlight = new JSONObject();

        try {
            // Every spot value comes from this last spot, so the flight must already hold one.
            Spot lastSpot = flight.getLastSpot();

            jsonFlight.put("0", lastSpot.getLatitude());
            jsonFlight.put("1", lastSpot.getLongitude());

            if (0 != lastSpot.getAltitude()) {
                jsonFlight.put("2", lastSpot.getAltitude());
            }

            if (0 != lastSpot.getBearing()) {
                jsonFlight.put("3", lastSpot.getBearing());
            }
            if (0 != lastSpot.getSpeed()) {
                jsonFlight.put("4", lastSpot.getSpeed());
            }

            jsonFlight.put("5", authenticationToken);

            // The US locale keeps digits and date fields stable whatever the device language is.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date spotDate = lastSpot.getDate();

            jsonFlight.put("6", sdf.format(spotDate));
            jsonFlight.put("7", flight.getComputedData().getDuration());
            jsonFlight.put("8", flight.getComputedData().getDistance());
            jsonFlight.put("9", flight.getComputedData().getMaximumSpeed());
            jsonFlight.put("10", flight.getComputedData().getMaximumAltitude());
            jsonFlight.put("11", flight.getComputedData().getAscendingElevation());
            jsonFlight.put("12", flight.getComputedData().getDescendingElevation());

            if (0 != flight.getComputedData().getCaloriesBurned()) {
                jsonFlight.put("13", flight.getComputedData().getCaloriesBurned());
            }
        } catch (JSONException e) {
            // On a JSON failure, the object built up to that point is still returned.
            e.printStackTrace();
        }

        return jsonFlight.toString();
    }
}
