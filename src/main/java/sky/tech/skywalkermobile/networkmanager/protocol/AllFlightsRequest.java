package sky.tech.skywalkermobile.networkmanager.protocol;

import org.json.JSONException;
import org.json.JSONObject;

import sky.tech.skywalkermobile.model.Spot;

public class AllFlightsRequest {

    public AllFlightsRequest() {
    }

    /**
     * Overall JSON schema resulting format is ("2" is omitted when range is not positive) :
     * <br><pre>{ "0" : <spot latitude>, "1" : <spot longitude>, "2" : <range>,  "3" : <flight token> }</pre>
     *
     * @param spot  Spot to use as center of search
     * @param token Track connected flight
     * @param range Distance around search center
     * @return JSON in String
     */

    public String encode(Spot spot, String token, Integer range) {
        JSONObject jsonFlight = new JSONObject();

        try {
            jsonFlight.put("0", spot.getLatitude());
            jsonFlight.put("1", spot.getLongitude());
            // A range of 0 or below leaves key "2" out, e.g. range 0 encodes only keys "0", "1"
            // and "3".
            if (range > 0) jsonFlight.put("2", range);
            jsonFlight.put("3", token);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // Returned even if a put failed, so the text may lack later keys.
        return jsonFlight.toString();

    }
}
