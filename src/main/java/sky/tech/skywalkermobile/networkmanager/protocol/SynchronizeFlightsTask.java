/*
 * Uploads each locally recorded ride to the server over HTTPS and reports one overall result. The
 * constructor loads the given certificate into its own HttpSocket. start runs process on a
 * background thread, which reads the rides and their tokens from the recorder and posts each one
 * as JSON through synchronizeFlight. Each ride the server accepts is then deleted from the
 * recorder by its id. onPostExecute hands the combined result to the callback on the main thread.
 */
package sky.tech.skywalkermobile.networkmanager.protocol;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import sky.tech.skywalkermobile.model.Flight;
import sky.tech.skywalkermobile.networkmanager.HttpSocket;
import sky.tech.skywalkermobile.networkmanager.ResponseCode;
import sky.tech.skywalkermobile.recordermanager.SWRecorderManager;

public class SynchronizeFlightsTask extends AsyncTask<Object, Integer, ResponseCode> {

    private SynchronizeFlightsTaskCallBack callBack;
    private HttpSocket httpSocket;
    private SWRecorderManager swRecorderManager;

    public SynchronizeFlightsTask(SynchronizeFlightsTaskCallBack callBack, InputStream inputStream, SWRecorderManager swRecorderManager) {
        this.callBack = callBack;
        this.httpSocket = new HttpSocket();
        // The certificate is set up front so that the secured posts made later in process can use
        // it.
        this.httpSocket.setSSLCertificate(inputStream);
        this.swRecorderManager = swRecorderManager;
    }

    @Override
    protected ResponseCode doInBackground(Object... args) {
        // Expects the address, port and root path strings, in the order start passes them.
        return this.process((String) args[0], (String) args[1], (String) args[2]);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onPostExecute(ResponseCode result) {
        this.callBack.synchronizeFlightsTaskExecuted(result);
    }

    private ResponseCode synchronizeFlight(String targetUrl, String synchronizeFlightRequestEncoded) {

        try {
            // Only the request is sent here; the status is read afterwards from the same socket.
            this.httpSocket.securedPost(targetUrl, synchronizeFlightRequestEncoded, true, "application/json");
        } catch (SocketTimeoutException e) {
            return ResponseCode.HTTPS_TIMEOUT;
        } catch (SSLHandshakeException e) {
            return ResponseCode.UNKNOWN_SSL;
        } catch (IOException e) {
            // Any other I/O failure, after the two more specific exception types above, maps to
            // this code.
            return ResponseCode.UNKNOWN_SSL_HOSTNAME;
        }

        return ResponseCode.fromInt(this.httpSocket.getResponseCode());
    }

    /**
     * Sends every recorded ride to the server and removes the ones that were accepted.
     */
    private ResponseCode process(String serverAddress, String serverHttpsPort, String serverRootUrl) {
        String targetUrl = "https://" + serverAddress + ":" + serverHttpsPort + serverRootUrl + "/synchronizeride";
        // Stays null only if the loop never runs, and in that case the size check below replaces
        // it with SUCCESS.
        ResponseCode result = null;
        int count = 0;

        Map<Flight, String> ridesWithToken = this.swRecorderManager.readRides();

        long mapSize = ridesWithToken.size();

        Iterator<Map.Entry<Flight, String>> it = ridesWithToken.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Flight, String> pair = it.next();
            Flight flight = pair.getKey();
            String token = pair.getValue();

            String flightEncoded = SynchronizeFlightRequest.encode(token, flight);
            result = this.synchronizeFlight(targetUrl, flightEncoded);
            if (ResponseCode.SUCCESS == result) {
                count++;
                this.swRecorderManager.removeRide(flight.getId());
            }
            // The entry leaves the map that was read whether or not the upload succeeded; only
            // accepted rides are also removed from the recorder.
            it.remove();
        }
        // Example: three rides with two accepted give PARTIAL_SYNCHRONIZATION. With none accepted,
        // the last ride's failure code is kept. An empty map gives 0 == 0 and therefore SUCCESS.
        if (mapSize == count) {
            result = ResponseCode.SUCCESS;
        } else if (count > 0) {
            result = ResponseCode.PARTIAL_SYNCHRONIZATION;
        }

        return result;
    }

    public void start(String serverAddress, String serverHttpsPort, String serverRootUrl) {
        this.execute(serverAddress, serverHttpsPort, serverRootUrl);
    }

    /**
     * Implemented by the caller and called once with the combined result.
     */
    public interface SynchronizeFlightsTaskCallBack {
        void synchronizeFlightsTaskExecuted(ResponseCode responseCode);
    }
}
