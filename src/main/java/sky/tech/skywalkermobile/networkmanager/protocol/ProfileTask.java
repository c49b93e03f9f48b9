/*
 * Fetches a profile from the server's /getprofilelight path on a background thread and delivers it
 * on the UI thread. start passes address, port and root URL to execute. process issues the https
 * GET, stores the body and turns status and content type into a ResponseCode. onPostExecute
 * decodes with ProfileResponse only on SUCCESS, so the callback gets a null Profile for every
 * other code.
 */
package sky.tech.skywalkermobile.networkmanager.protocol;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLHandshakeException;

import sky.tech.skywalkermobile.model.Profile;
import sky.tech.skywalkermobile.networkmanager.HttpSocket;
import sky.tech.skywalkermobile.networkmanager.ResponseCode;

public class ProfileTask extends AsyncTask<Object, Integer, ResponseCode> {
    private ProfileTaskCallBack callBack;
    private HttpSocket httpSocket;
    /**
     * Written by process on the background thread and read by onPostExecute; it holds the body
     * even when the status is not a success.
     */
    private String responseText;

    public interface ProfileTaskCallBack {
        public void profileTaskExecuted(ResponseCode flag, Profile profile);
    }

    public ProfileTask(ProfileTaskCallBack callBack, InputStream sslCertificate) {
        this.callBack = callBack;
        this.httpSocket = new HttpSocket();
        this.httpSocket.setSSLCertificate(sslCertificate);
    }

    /**
     * @param params 0: server address
     *               1: server https port
     *               2: server root url
     */
    @Override
    protected ResponseCode doInBackground(Object... params) {
        return process((String) params[0], (String) params[1], (String) params[2]);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {}

    @Override
    protected void onPostExecute(ResponseCode responseCode) {
        Profile profile = null;
        if (responseCode == ResponseCode.SUCCESS){
            ProfileResponse profileResponse = new ProfileResponse();
            profileResponse.decode(responseText);
            profile = profileResponse.getProfile();
        }

        this.callBack.profileTaskExecuted(responseCode, profile);
    }

    private ResponseCode process(String serverAddress, String serverHttpsPort, String serverRootUrl) {
        String url = "https://" + serverAddress + ":" + serverHttpsPort + serverRootUrl;
        url += "/getprofilelight";
        try {
            // Timeouts and handshake failures get their own codes; any other IOException is
            // reported as UNKNOWN_SSL_HOSTNAME.
            httpSocket.securedGet(url);
        } catch (SocketTimeoutException e) {
            return ResponseCode.HTTPS_TIMEOUT;
        } catch (SSLHandshakeException e) {
            return ResponseCode.UNKNOWN_SSL;
        } catch (IOException e) {
            return ResponseCode.UNKNOWN_SSL_HOSTNAME;
        }
        responseText = this.httpSocket.getResponse();

        String contentType = this.httpSocket.getResponseContentType();
        // A 200 reply whose content type is missing or not exactly "application/json" becomes
        // NON_JSON_CONTENT_TYPE, which keeps ProfileResponse from decoding it.
        if ((contentType == null || !contentType.equals("application/json")) && httpSocket.getResponseCode() == HttpURLConnection.HTTP_OK) {
            return ResponseCode.NON_JSON_CONTENT_TYPE;
        } else {
            return ResponseCode.fromInt(this.httpSocket.getResponseCode());
        }
    }

    public void start(String serverAddress, String serverHttpsPort, String serverRootUrl) {
        // An AsyncTask can execute only once, so each request needs a new ProfileTask.
        this.execute(serverAddress, serverHttpsPort, serverRootUrl);
    }
}
