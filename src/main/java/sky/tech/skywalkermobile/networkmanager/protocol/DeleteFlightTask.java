package sky.tech.skywalkermobile.networkmanager.protocol;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLHandshakeException;

import sky.tech.skywalkermobile.networkmanager.HttpSocket;
import sky.tech.skywalkermobile.networkmanager.ResponseCode;

/**
 * This task handle the deletion of a flight
 * Use of multithread is not an option but it's mandatory because performing network calls in main UI thread is forbidden
 *
 */
public class DeleteFlightTask extends AsyncTask<Object, Integer, ResponseCode> {

    private DeleteTaskCallBack callBack = null;
    private HttpSocket httpSocket;

    /**
     * Builds a new DeleteFlightTask without callBack
     * So must be used with rest of class for state check otherwise call to constructor with callback function DeleteFlightTask(DeleteTaskCallBack callBack, InputStream sslCertificate)
     */

    public DeleteFlightTask(InputStream sslCertificate) {
        // With no callback, start must not be used, because onPostExecute calls callBack. Call
        // process from a background thread and read getAuthToken afterwards.
        this.callBack = null;
        this.httpSocket = new HttpSocket();
        this.httpSocket.setSSLCertificate(sslCertificate);
    }

    /**
     * Builds a new DeleteFlightTask with callBack
     *
     * @param callBack A call back function with parameters are completion ResponseCode and an optional authentication token
     */
    public DeleteFlightTask(DeleteTaskCallBack callBack, InputStream sslCertificate) {
        this.callBack = callBack;
        this.httpSocket = new HttpSocket();
        // Each task owns its own HttpSocket, given the certificate before any request.
        this.httpSocket.setSSLCertificate(sslCertificate);
    }

    public void setCallBack(DeleteTaskCallBack callBack) {
        this.callBack = callBack;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    @SuppressWarnings("SuspiciousMethodCalls")
    protected ResponseCode doInBackground(Object... params) {
        // Order must match start: address, port, root url, flight id.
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
        // The token is read after the request, so it reflects the session cookie from this delete,
        // or null.
        callBack.deleteTaskExecuted(responseCode, getAuthToken());
    }

    /**
     * @return the session identification token
     */
    public String getAuthToken() {
        // return session cookie to keep compatibility with service
        HttpCookie phpSessIdCookie = this.httpSocket.getPhpSessIdCookie();
        // Null when the reply set no session cookie.
        return (phpSessIdCookie != null) ? phpSessIdCookie.getValue() : null;
    }

    /**
     * Launches the deletion of a flight
     *
     * @param serverAddress
     * @param serverHttpsPort
     * @param serverRootUrl
     * @param flightId        id of the flight to delete
     * @return status of request see ResponseCode;
     */
    public ResponseCode process(String serverAddress, String serverHttpsPort, String serverRootUrl, String flightId) {
        // The id is appended to the path as is, e.g. id 42 posts to ".../deleteride/42".
        String urlToPost = "https://" + serverAddress + ":" + serverHttpsPort + serverRootUrl + "/deleteride/" + flightId;

        try {
            // The body is empty, so the id travels only in the URL.
            this.httpSocket.securedPost(urlToPost, new String(), false);
        } catch (SocketTimeoutException e) {
            // HTTPS_TIMEOUT here, unlike the HTTP_TIMEOUT of AllFlightsTask and FinishFlightTask.
            return ResponseCode.HTTPS_TIMEOUT;
        } catch (SSLHandshakeException e) {
            // certificate not accepted by the handshake
            return ResponseCode.UNKNOWN_SSL;
        } catch (IOException e) {
            // any other failure is reported as a certificate hostname mismatch
            return ResponseCode.UNKNOWN_SSL_HOSTNAME;
        }

        // Reached only when the post completed. The server status is mapped as is.
        return ResponseCode.fromInt(this.httpSocket.getResponseCode());
    }

    /**
     * Starts the deletion of a flight.
     *
     * @param serverAddress
     * @param serverHttpsPort
     * @param serverRootUrl
     * @param flightId        id of the flight to delete
     */
    public void start(String serverAddress, String serverHttpsPort, String serverRootUrl, String flightId) {
        this.execute(serverAddress, serverHttpsPort, serverRootUrl, flightId);
    }

    public interface DeleteTaskCallBack {
        void deleteTaskExecuted(ResponseCode responseCode, String token);
    }

}
