package sky.tech.skywalkermobile.networkmanager.protocol;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import sky.tech.skywalkermobile.model.Flight;
import sky.tech.skywalkermobile.model.Spot;
import sky.tech.skywalkermobile.networkmanager.HttpSocket;
import sky.tech.skywalkermobile.networkmanager.ResponseCode;

/**
 * This task handle all sensible calls to server
 * 1 - Get list of other running flights
 * Use of multithread is not an option but it's mandatory because performing network calls in main UI thread is forbidden
 *
 */
public class AllFlightsTask extends AsyncTask<Object, Integer, ResponseCode> {

    private AllFlightsTaskCallBack callBack = null;
    private String responseText;

    private HttpSocket httpSocket;

    /**
     * Builds a new AllFlightsTask
     */

    public AllFlightsTask(AllFlightsTaskCallBack callBack) {
        this.callBack = callBack;
        this.httpSocket = new HttpSocket();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    @SuppressWarnings("SuspiciousMethodCalls")
    protected ResponseCode doInBackground(Object... params) {
        // Argument order must match execute in start: three strings, spot, token, range. Range is
        // unboxed into process's int, so it cannot be null.
        return process(
                (String) params[0],
                (String) params[1],
                (String) params[2],
                (Spot) params[3],
                (String) params[4],
                (Integer) params[5]);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.AsyncTask#
     * onProgressUpdate(Progress[])
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.AsyncTask#onPostExecute(Result)
     */
    @Override
    protected void onPostExecute(ResponseCode responseCode) {
        // Flights stay null for every code other than SUCCESS.
        List<Flight> flights = null;
        if (responseCode == ResponseCode.SUCCESS) {
            AllFlightsResponse allFlightsResponse = new AllFlightsResponse();
            // Decoding runs here on the main thread, from the text that process saved.
            allFlightsResponse.decode(responseText);
            flights = allFlightsResponse.getFlights();
        }

        callBack.allFlightsTaskExecuted(responseCode, flights);
    }

    /**
     * Manage communication with server see AllFlightsRequest and AllFlightsResponse for explanation about communication protocol
     *
     * @param serverAddress
     * @param serverHttpsPort
     * @param serverRootUrl
     * @param spot            Spot to use as center of search
     * @param flightToken     Track connected flight
     * @param range           Distance around search center, a value less than 1 is not sent to the server
     * @return status of request see ResponseCode;
     */
    private ResponseCode process(String serverAddress, String serverHttpsPort, String serverRootUrl, Spot spot, String flightToken, int range) {
        String targetUrl = "https://" + serverAddress + ":" + serverHttpsPort + serverRootUrl + "/getallrideslight";
        // GET is used only for the exact null, null, -1 set passed by the three-argument start.
        // Any other set, including range 0, is sent as a POST.
        if (spot == null && flightToken == null && -1 == range) {
            try {
                httpSocket.get(targetUrl);
            } catch (SocketTimeoutException e) {
                return ResponseCode.HTTP_TIMEOUT;
            } catch (IOException e) {
                // In both branches, other I/O failures are only logged, and the status is still
                // read from httpSocket below.
                e.printStackTrace();
            }
        } else {
            AllFlightsRequest allFlightRequest = new AllFlightsRequest();
            try {
                httpSocket.post(targetUrl, allFlightRequest.encode(spot, flightToken, range), true, "application/json");
            } catch (SocketTimeoutException e) {
                return ResponseCode.HTTP_TIMEOUT;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // local stock required by main thread
        responseText = httpSocket.getResponse();
        String responseContentType = httpSocket.getResponseContentType();
        // Any content type other than exactly "application/json" gives NON_JSON_CONTENT_TYPE
        // whatever the HTTP status, e.g. "application/json; charset=UTF-8".
        return ((responseContentType != null) &&
                (responseContentType.equals("application/json")))
                ? ResponseCode.fromInt(httpSocket.getResponseCode()) : ResponseCode.NON_JSON_CONTENT_TYPE;
    }

    /**
     * Request list of other running flights without any parameters, so all of them will be included
     *
     * @param serverAddress
     * @param serverHttpsPort
     * @param serverRootUrl
     */

    public void start(String serverAddress, String serverHttpsPort, String serverRootUrl) {
        // -1 selects the parameterless GET in process.
        this.execute(serverAddress, serverHttpsPort, serverRootUrl, null, null, -1);
    }

    /**
     * Request list of other running flights with search parameters, see AllFlightsRequest for explanation on parameters
     *
     * @param serverAddress
     * @param serverHttpsPort
     * @param serverRootUrl
     * @param spot            Spot to use as center of search
     * @param flightToken     Track connected flight
     * @param range           Distance around search center
     */

    public void start(String serverAddress, String serverHttpsPort, String serverRootUrl, Spot spot, String flightToken, int range) {
        this.execute(serverAddress, serverHttpsPort, serverRootUrl, spot, flightToken, range);
    }

    public interface AllFlightsTaskCallBack {
        /**
         * Called on the main thread. otherFlights is null unless responseCode is SUCCESS.
         */
        void allFlightsTaskExecuted(ResponseCode responseCode, List<Flight> otherFlights);
    }
}
