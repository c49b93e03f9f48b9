/*
 * Decodes a JSON array of spot arrays into a list of Spot objects. Each inner array is read by
 * position: 0 latitude, 1 longitude, 2 altitude, 3 bearing, 4 speed and 5 a date in yyyy-MM-dd
 * HH:mm:ss. Every value is read in its own try, so a bad value leaves that Spot field at its
 * default while the spot is still added.
 */
package sky.tech.skywalkermobile.networkmanager.protocol;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

import sky.tech.skywalkermobile.model.Spot;

public class SpotsResponse {
    /**
     * Created once per instance and never cleared, so calling decode twice puts the second set of
     * spots after the first.
     */
    private List<Spot> spots = new ArrayList<Spot>();

    public SpotsResponse() {
    }

    public void decode(String response) {
        JSONArray json = null;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        try {
            json = new JSONArray(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Unparseable input returns with the list unchanged, which is empty for a fresh instance.
        if (json == null) {
            return;
        }

        for (int i = 0; i < json.length(); i++) {
            JSONArray element = null;
            try {
                element = json.getJSONArray(i);
            } catch (JSONException e) {
                // An element that is not a spot array is skipped.
                e.printStackTrace();
                continue;
            }

            Spot spot = new Spot();

            try {
                spot.setLatitude(element.getDouble(0));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                spot.setLongitude(element.getDouble(1));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                spot.setAltitude(element.getDouble(2));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // Speed and bearing arrive as doubles and are narrowed to float.
                spot.setSpeed((float)element.getDouble(4));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                spot.setBearing((float)element.getDouble(3));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                spot.setDate(formatter.parse(element.getString(5)));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            spots.add(spot);
        }

    }

    public List<Spot> getSpots() {
        return spots;
    }

}
