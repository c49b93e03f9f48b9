package sky.tech.skywalkermobile.networkmanager.protocol;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

import sky.tech.skywalkermobile.model.Flight;
import sky.tech.skywalkermobile.model.Spot;

/**
 * A utility class that parses response from server :
 * list of other running flights :
 * each flight follows the following schema : "[<flightId : int>,<latitude : double>,<longitude : double>,<altitude : double>,<bearing : long>,<speed : long>,<dateTime : yyyy-MM-dd HH:mm:ss>,<transportTypeId>,<registrationPrefix : string>,<registrationMark : string>, ..., <userName : string>]"
 * where userName is at position 14.
 * Communication with server is not handle in this class
 *
 */
public class AllFlightsResponse {

    /**
     * Each decode call appends to this list and never clears it.
     */
    private List<Flight> flights = new ArrayList<>();

    public AllFlightsResponse() {
    }

    /**
     * parse server JSON reply and generate Flight list
     *
     * @param response Server response
     */

    public void decode(String response) {
        JSONArray json = null;

        try {
            json = new JSONArray(response);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // Unparseable input leaves the list unchanged.
        if (json == null) {
            return;
        }

        for (int i = 0; i < json.length(); i++) {
            JSONArray e = null;
            try {
                e = json.getJSONArray(i);
            } catch (JSONException exception) {
                // An element that is not a flight array is skipped.
                exception.printStackTrace();
                continue;
            }

            Flight flight = new Flight();
            Spot spot = new Spot();

            try {
                flight.setId(e.getInt(0));
                spot.setLatitude(e.getDouble(1));
                spot.setLongitude(e.getDouble(2));
            } catch (JSONException exception) {
                exception.printStackTrace();
            }

            // Altitude, bearing and speed are optional: a missing or non-numeric value is stored
            // as -1.
            try {
                spot.setAltitude(e.getDouble(3));
            } catch (JSONException e1) {
                spot.setAltitude(-1.0);
            }

            try {
                // Bearing and speed are read as longs, so a fractional value such as 12.7 becomes
                // 12.
                spot.setBearing(e.getLong(4));
            } catch (JSONException e1) {
                spot.setBearing(-1.0F);
            }

            try {
                spot.setSpeed(e.getLong(5));
            } catch (JSONException e1) {
                spot.setSpeed(-1.0F);
            }

            // Locale.US keeps digit parsing independent of the device locale. The date is read in
            // the device's default time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

            try {
                // A missing or malformed date leaves setDate uncalled.
                spot.setDate(formatter.parse(e.getString(6)));
            } catch (ParseException | JSONException e1) {
                e1.printStackTrace();
            }

            try {
                flight.setTransportTypeId(e.getInt(7));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            try {
                flight.setRegistrationPrefix(e.getString(8));
                flight.setRegistrationMark(e.getString(9));
            } catch (JSONException exception) {
                exception.printStackTrace();
            }

            // positions 10 to 13 ignored

            try {
                // Needs at least 15 elements. A shorter array leaves the user name unset.
                flight.setUserName(e.getString(14));
            } catch (JSONException exception) {
                exception.printStackTrace();
            }

            // Each flight gets exactly one spot, built from this element.
            flight.addSpot(spot, false);

            flights.add(flight);
        }
    }

    public List<Flight> getFlights() {
        return flights;
    }
}
