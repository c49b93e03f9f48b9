package sky.tech.skywalkermobile.networkmanager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * List of static methods that generate a Collection from an InputStream pointing on a transport type JSON file
 *
 */
public class TransportTypeJsonParser {

    /**
     * This method parses json file with transport type definitions : id:type
     * and returns it as a collection
     *
     * @param transportTypeJson InputStream pointed on json file
     * @return HashMap<Integer,String> collection of kind of transports where key is id and value is associated type, null if the JSON could not be read
     */

    public static HashMap<Integer, String> parse(InputStream transportTypeJson) {

        // The map stays null unless the text parses as a JSON array.
        String jsonFileList = null;
        HashMap<Integer, String> transportTypes = null;
        JSONArray transportType;

        try {
            //load json from file
            int size = transportTypeJson.available();

            byte[] buffer = new byte[size];
            transportTypeJson.read(buffer);
            // The stream is closed here, so the caller cannot read it again.
            transportTypeJson.close();

            jsonFileList = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        JSONArray json = null;
        try {
            json = new JSONArray(jsonFileList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (json != null) {
            // Each element is expected as [id, type]. A malformed element is skipped and the rest
            // are still read. A duplicate id keeps the last type.
            transportTypes = new HashMap<>();
            for (int i = 0; i < json.length(); i++) {
                try {
                    transportType = json.getJSONArray(i);
                    transportTypes.put(transportType.getInt(0), transportType.getString(1));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return transportTypes;
    }

    /**
     * Linear search by value. Returns the first matching id in map iteration order, or 0 when no
     * entry has this type.
     */
    public static int getIdFromTransportType(HashMap<Integer, String> transportTypes, String transportType) {
        for (Map.Entry<Integer, String> e : transportTypes.entrySet()) {
            if (e.getValue().equals(transportType)) {
                return e.getKey();
            }
        }
        return 0;
    }

    public static String getTransportTypeFromId(HashMap<Integer, String> transportTypes, Integer transportTypeId) {
        // Returned when no entry has the given id, e.g. an absent id 99 gives "Tous".
        String transportType = "Tous";

        for (Map.Entry<Integer, String> e : transportTypes.entrySet()) {
            if (e.getKey().equals(transportTypeId)) {
                transportType = e.getValue();
                break;
            }
        }

        return transportType;
    }
}
