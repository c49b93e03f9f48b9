/*
 * Parses the server's reply to a new flight upload, which should be a nested JSON array whose
 * first inner array holds the flight token first; for example [["t1"]] gives token "t1".
 */
package sky.tech.skywalkermobile.networkmanager.protocol;

import org.json.JSONArray;
import org.json.JSONException;

public class NewFlightResponse {
    private String token;

    public NewFlightResponse() {}

    public void decode(String response) {
        JSONArray json = null;
        try {
            json = new JSONArray(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Unparseable input leaves the token null.
        if (json == null) {
            return;
        }

        JSONArray tokenArray = null;
        try {
            tokenArray = json.getJSONArray(0);
        } catch (JSONException e) {
            e.printStackTrace();
            // Returning here is needed because tokenArray stays null and reading from it would
            // fail.
            return;
        }

        try {
            token = tokenArray.getString(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getToken() {
        return token;
    }

}
