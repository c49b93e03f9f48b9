/*
 * Decodes a page of a user's ride list from the server's JSON array. Index 0 holds the page
 * number, index 1 the page count, and each index from 2 on holds one array per ride, which becomes
 * a Flight appended to the list. Each field is read in its own try block. A bad field is therefore
 * logged and skipped, while the rest of the ride and the rest of the page still load. The caller
 * reads the results through the getters after decode.
 */
package sky.tech.skywalkermobile.networkmanager.protocol;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

import sky.tech.skywalkermobile.model.Flight;

public class UserFlightsResponse {

    /**
     * Created empty once; each decode call appends to it, so decoding twice on one object
     * accumulates rides.
     */
    private List<Flight> flights;
    /**
     * Stays 0 if decode was never called or the first item is not an integer; the same holds for
     * pageCount and the second item.
     */
    private int page;
    private int pageCount;

    public UserFlightsResponse() {
        this.flights = new ArrayList<>();
    }

    public void decode(String response, HashMap<Integer, String> transportTypes) {

        JSONArray json = null;

        try {
            // Example: "[2,5,[...],[...]]" gives page 2, page count 5 and two rides.
            json = new JSONArray(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Unparseable input leaves page, page count and the list unchanged.
        if (json == null) {
            return;
        }

        try {
            this.page = json.getInt(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            this.pageCount = json.getInt(1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Starts at 2 because the first two items are the paging numbers, so an array of length 2
        // yields no rides.
        for (int i = 2; i < json.length(); i++) {

            JSONArray jsonFlight = null;
            try {
                jsonFlight = json.getJSONArray(i);
            } catch (JSONException e) {
                // An item that is not a ride array is skipped.
                e.printStackTrace();
                continue;
            }

            Flight flight = new Flight();

            // The pattern must match the server's start time text exactly, or the start time is
            // left unset.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

            // Ride array layout: 0 id, 1 transport type, 2 start time, 3 duration, 4 distance, 5
            // maximum speed, 6 maximum altitude, 7 ascent, 8 descent, 9 calories, 10 registration
            // mark, 11 registration prefix. Items 1 to 9 are read as strings and then parsed; a null
            // or empty number leaves its field at the default.
            try {
                // The id is the only item read directly as an integer rather than parsed from a
                // string.
                flight.setId(jsonFlight.getInt(0));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // Example: "3" becomes transport type 3, while "car" throws NumberFormatException
                // and leaves the default.
                flight.setTransportTypeId(Integer.valueOf(jsonFlight.getString(1)));
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                flight.setStartTime(sdf.parse(jsonFlight.getString(2)));
            } catch (JSONException | ParseException e) {
                e.printStackTrace();
            }
            try {
                flight.getComputedData().setDuration(Long.parseLong(jsonFlight.getString(3)));
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                flight.getComputedData().setDistance(Float.parseFloat(jsonFlight.getString(4)));
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                flight.getComputedData().setMaximumSpeed(Float.parseFloat(jsonFlight.getString(5)));
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                flight.getComputedData().setMaximumAltitude(Float.parseFloat(jsonFlight.getString(6)));
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                flight.getComputedData().setAscendingElevation(Double.parseDouble(jsonFlight.getString(7)));
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                flight.getComputedData().setDescendingElevation(Double.parseDouble(jsonFlight.getString(8)));
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                flight.getComputedData().setCaloriesBurned(Double.parseDouble(jsonFlight.getString(9)));
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                // Items 10 and 11 are taken as plain strings with no parsing, so a short ride
                // array without them is still added.
                flight.setRegistrationMark(jsonFlight.getString(10));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                flight.setRegistrationPrefix(jsonFlight.getString(11));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The ride is added even when every field failed, so each ride array after the first
            // two items produces one list entry.
            this.flights.add(flight);
        }
    }

    /**
     * Returns the internal list itself, so any changes the caller makes affect this object.
     */
    public List<Flight> getFlights() {
        return flights;
    }

    public int getPage() {
        return this.page;
    }

    public int getPageCount() {
        return this.pageCount;
    }
}
