package sky.tech.skywalkermobile.networkmanager.protocol;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.SocketTimeoutException;

import sky.tech.skywalkermobile.networkmanager.HttpSocket;
import sky.tech.skywalkermobile.networkmanager.ResponseCode;

/**
 * Use of multithread is not an option but it's mandatory because performing network calls in main UI thread is forbidden
 *
 */
public class FinishFlightTask extends AsyncTask<Object, Integer, ResponseCode> {

    private FinishFlightTaskCallBack callBack;

    private HttpSocket httpSocket;

    /**
     * Builds a new FinishFlightTask
     */
    public FinishFlightTask(FinishFlightTaskCallBack callBack) {
        // The callback is required: onPostExecute calls it without a null check.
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
        // Order must match start: address, port, root url, flight token.
        return process(
                (String) params[0],
                (String) params[1],
                (String) params[2],
                (String) params[3]);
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
        callBack.finishFlightTaskExecuted(responseCode);
    }

    private ResponseCode process(String serverAddress, String serverHttpsPort, String serverRootUrl, String flightToken) {
        FinishFlightRequest finishFlightRequest = new FinishFlightRequest();
        // The token goes in the JSON body, not in the URL.
        String targetUrl = "https://" + serverAddress + ":" + serverHttpsPort + serverRootUrl + "/finishride";
        try {
            httpSocket.post(targetUrl, finishFlightRequest.encode(flightToken), true, "application/json");
        } catch (SocketTimeoutException e) {
            // HTTP_TIMEOUT, as in AllFlightsTask, since this task uses post rather than
            // securedPost.
            return ResponseCode.HTTP_TIMEOUT;
        } catch (IOException e) {
            // Other I/O failures are only logged, and the status is then read from httpSocket
            // anyway.
            e.printStackTrace();
        }

        //return circumspectly handled result
        return ResponseCode.fromInt(httpSocket.getResponseCode());
    }

    /**
     * Starts a request to finish a flight on the service
     *
     * @param serverAddress
     * @param serverHttpsPort
     * @param serverRootUrl
     * @param flightToken     the flight token allow UI to notify server which flight is in concern
     */
    public void start(String serverAddress, String serverHttpsPort, String serverRootUrl, String flightToken) {
        this.execute(serverAddress, serverHttpsPort, serverRootUrl, flightToken);
    }

    /**
     * Interface for notifying that request has been executed
     */
    public interface FinishFlightTaskCallBack {
        /**
         * Called on the main thread with the status that process returned.
         */
        void finishFlightTaskExecuted(ResponseCode responseCode);
    }
}
