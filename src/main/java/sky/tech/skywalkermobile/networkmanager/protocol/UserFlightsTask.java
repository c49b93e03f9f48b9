/*
 * Fetches one page of the user's rides over HTTPS with the given certificate. The rides can be
 * filtered by transport type, start date range and duration range. start passes nine arguments to
 * execute, and process builds a path-style URL from them, performs a secured GET on a background
 * thread and keeps the response body. onPostExecute decodes that body with UserFlightsResponse
 * only when the status is SUCCESS, then hands the rides and paging to the callback.
 */
package sky.tech.skywalkermobile.networkmanager.protocol;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;

import sky.tech.skywalkermobile.model.Flight;
import sky.tech.skywalkermobile.networkmanager.HttpSocket;
import sky.tech.skywalkermobile.networkmanager.ResponseCode;

public class UserFlightsTask extends AsyncTask<Object, Integer, ResponseCode> {

    private HttpSocket httpSocket;
    private UserFlightsTaskCallBack callBack;
    private HashMap<Integer, String> transportTypes;
    /**
     * Written by process in the background and read by onPostExecute, which AsyncTask runs after
     * the background work completes.
     */
    private String responseText;

    public UserFlightsTask(UserFlightsTaskCallBack callBack, InputStream inputStream, HashMap<Integer, String> transportTypes) {
        this.callBack = callBack;
        this.httpSocket = new HttpSocket();
        this.httpSocket.setSSLCertificate(inputStream);
        this.transportTypes = transportTypes;
    }

    @Override
    protected ResponseCode doInBackground(Object... args) {
        // Expects nine arguments in the order start passes them; page and the two durations arrive
        // boxed as Integer.
        return this.process((String) args[0], (String) args[1], (String) args[2],
                (Integer) args[3], (String) args[4], (Date) args[5], (Date) args[6],
                (Integer) args[7], (Integer) args[8]);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onPostExecute(ResponseCode result) {

        // These defaults reach the callback on any failure: no rides, page 1, page count 0.
        List<Flight> flights = null;
        int page = 1;
        int pageCount = 0;

        if (result == ResponseCode.SUCCESS) {
            UserFlightsResponse userFlightsResponse = new UserFlightsResponse();
            // Decoding runs here on the main thread, not in the background.
            userFlightsResponse.decode(this.responseText, this.transportTypes);
            flights = userFlightsResponse.getFlights();
            page = userFlightsResponse.getPage();
            pageCount = userFlightsResponse.getPageCount();
        } 

        this.callBack.userFlightsTaskExecuted(result, flights, page, pageCount);
    }

    /**
     * Durations are given in minutes and sent to the server in seconds.
     */
    private ResponseCode process(String serverAddress, String serverHttpsPort, String serverRootUrl, int page,
                                 String transportTypeId, Date minimumStartTime,
                                 Date maximumStartTime, int minimumDuration, int maximumDuration) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        // A zero or negative page is sent as page 1.
        if (page <= 0) {
            page = 1;
        }

        // An absent filter is sent as the literal path segment "null". Spaces in the transport
        // type are encoded as %20 so that the segment stays in one piece.
        String transportType = transportTypeId == null ? "null" : transportTypeId.replace(" ", "%20");
        String minimumStartTimeString = minimumStartTime == null ? "null" : sdf.format(minimumStartTime);
        String maximumStartTimeString = maximumStartTime == null ? "null" : sdf.format(maximumStartTime);
        // Example: 90 minutes becomes 5400 seconds, and -1 becomes 0.
        int minimumDurationSeconds = minimumDuration < 0 ? 0 : minimumDuration * 60;
        int maximumDurationSeconds = maximumDuration < 0 ? 0 : maximumDuration * 60;

        // Example: page 2, type "1", no dates and 0 to 90 minutes give
        // .../getuserrideslight/2/1/null/null/0/5400.
        String targetUrl = "https://" + serverAddress + ":" + serverHttpsPort + serverRootUrl + "/getuserrideslight/" + String.valueOf(page)
                + "/" + transportType + "/" + minimumStartTimeString + "/" + maximumStartTimeString
                + "/" + String.valueOf(minimumDurationSeconds) + "/" + String.valueOf(maximumDurationSeconds);


        try {
            this.httpSocket.securedGet(targetUrl);
        } catch (SocketTimeoutException e) {
            return ResponseCode.HTTPS_TIMEOUT;
        } catch (SSLHandshakeException e) {
            return ResponseCode.UNKNOWN_SSL;
        } catch (IOException e) {
            return ResponseCode.UNKNOWN_SSL_HOSTNAME;
        }

        // Stored before the status check so that onPostExecute can decode it.
        this.responseText = this.httpSocket.getResponse();

        String contentType = this.httpSocket.getResponseContentType();

        // Only a 200 reply is checked. Its content type must be exactly "application/json", so a
        // value with a charset suffix also gives NON_JSON_CONTENT_TYPE; other statuses are mapped
        // as usual.
        if ((contentType == null || !(contentType.equals("application/json"))) && (this.httpSocket.getResponseCode() == HttpURLConnection.HTTP_OK)) {
            return ResponseCode.NON_JSON_CONTENT_TYPE;
        } else {
            return ResponseCode.fromInt(this.httpSocket.getResponseCode());
        }
    }

    public void start(String serverAddress, String serverHttpsPort, String serverRootUrl, int page,
                      String transportTypeId, Date minimumStartTime, Date maximumStartTime,
                      int minimumDuration, int maximumDuration) {
        this.execute(serverAddress, serverHttpsPort, serverRootUrl, page, transportTypeId, minimumStartTime,
                maximumStartTime, minimumDuration, maximumDuration);
    }

    /**
     * Called once per task; flights is null unless the result is SUCCESS.
     */
    public interface UserFlightsTaskCallBack {
        void userFlightsTaskExecuted(ResponseCode responseCode, List<Flight> flights, int page, int pageCount);
    }
}
