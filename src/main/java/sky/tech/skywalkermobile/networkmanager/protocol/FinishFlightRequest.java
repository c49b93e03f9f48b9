package sky.tech.skywalkermobile.networkmanager.protocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encodes the request that finishes a flight identified by its token :
 * <br><pre>{ "0" : <flight token> }</pre>
 *
 */
public class FinishFlightRequest {

    public FinishFlightRequest() {
    }

    public String encode(String token) {
        JSONObject jsonFlight = new JSONObject();

        try {
            // The token is the only field, under key "0". The text is returned even if put fails.
            jsonFlight.put("0", token);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return jsonFlight.toString();
    }
}
