package sky.tech.skywalkermobile.networkmanager.protocol;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLHandshakeException;

import sky.tech.skywalkermobile.networkmanager.HttpSocket;
import sky.tech.skywalkermobile.networkmanager.ResponseCode;

/**
 * This task handle logout
 * 1 - Manage logout
 * <br><br>Use of multithread is not an option but it's mandatory because performing network calls in main UI thread is forbidden
 *
 */
public class LogOutTask extends AsyncTask<Object, Integer, ResponseCode> {

    private LogOutTaskCallBack callBack = null;

    private HttpSocket httpSocket;

    /**
     * Builds a new LogOutTask with callBack
     *
     * @param callBack A call back function with a ResponseCode parameter
     */
    public LogOutTask(LogOutTaskCallBack callBack, InputStream sslCertificate) {
        // This is the only constructor, and onPostExecute calls the callback without a null check.
        this.callBack = callBack;
        this.httpSocket = new HttpSocket();
        // The certificate is set before any request so that securedGet can use it.
        this.httpSocket.setSSLCertificate(sslCertificate);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    @SuppressWarnings("SuspiciousMethodCalls")
    protected ResponseCode doInBackground(Object... params) {
        // Order must match start: address, port, root url.
        return process(
                (String) params[0],
                (String) params[1],
                (String) params[2]);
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
        callBack.logOutTaskExecuted(responseCode);
    }

    /**
     * Simple get request to logout from server
     *
     * @param serverAddress
     * @param serverHttpsPort
     * @param serverRootUrl
     * @return status of request see ResponseCode
     */
    private ResponseCode process(String serverAddress, String serverHttpsPort, String serverRootUrl) {
        String targetUrl = "https://" + serverAddress + ":" + serverHttpsPort + serverRootUrl + "/logout";
        try {
            // The response body is ignored, and only the status is reported.
            httpSocket.securedGet(targetUrl);
        } catch (SocketTimeoutException e) {
            return ResponseCode.HTTPS_TIMEOUT;
        } catch (SSLHandshakeException e) {
            // certificate not accepted by the handshake
            return ResponseCode.UNKNOWN_SSL;
        } catch (IOException e) {
            // any other failure is reported as a certificate hostname mismatch
            return ResponseCode.UNKNOWN_SSL_HOSTNAME;
        }

        //return circumspectly handled result
        return ResponseCode.fromInt(httpSocket.getResponseCode());
    }

    /**
     * Starts a request to logout
     *
     * @param serverAddress
     * @param serverHttpsPort
     * @param serverRootUrl
     */
    public void start(String serverAddress, String serverHttpsPort, String serverRootUrl) {
        // An AsyncTask runs only once, so create a new LogOutTask for each logout.
        this.execute(serverAddress, serverHttpsPort, serverRootUrl);
    }

    public interface LogOutTaskCallBack {
        /**
         * Called on the main thread with the mapped HTTP status, or with a timeout or SSL code.
         */
        void logOutTaskExecuted(ResponseCode responseCode);
    }
}
