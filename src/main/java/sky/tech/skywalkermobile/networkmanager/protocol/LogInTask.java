package sky.tech.skywalkermobile.networkmanager.protocol;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

import sky.tech.skywalkermobile.networkmanager.HttpSocket;
import sky.tech.skywalkermobile.networkmanager.ResponseCode;

/**
 * This task handle the login
 * 1 - Manage login state
 * <br><br>Use of multithread is not an option but it's mandatory because performing network calls in main UI thread is forbidden
 *
 */
public class LogInTask extends AsyncTask<Object, Integer, ResponseCode> {

    private LogInTaskCallBack callBack = null;

    private HttpSocket httpSocket;

    /**
     * Builds a new LogInTask without callBack
     * So must be used with rest of class for state check otherwise call to constructor with callback function LogInTask(LogInTaskCallBack, InputStream)
     */

    public LogInTask(InputStream sslCertificate) {
        // With no callback, start must not be used, because onPostExecute calls callBack. Call
        // process from a background thread and read getAuthToken afterwards.
        this.callBack = null;
        this.httpSocket = new HttpSocket();
        this.httpSocket.setSSLCertificate(sslCertificate);
    }

    /**
     * Builds a new LogInTask with callBack
     *
     * @param callBack A call back function with parameters are completion ResponseCode and an optional authentication token
     */
    public LogInTask(LogInTaskCallBack callBack, InputStream sslCertificate) {
        this.callBack = callBack;
        this.httpSocket = new HttpSocket();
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
        // Order must match start: address, port, root url, username, password.
        return process(
                (String) params[0],
                (String) params[1],
                (String) params[2],
                (String) params[3],
                (String) params[4]);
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
        // The token is read after process, and it is null if no session cookie was set.
        callBack.logInTaskExecuted(responseCode, getAuthToken());
    }

    /**
     * @return the session identification token
     */
    public String getAuthToken() {
        // return session cookie to keep compatibility with service
        HttpCookie phpSessIdCookie = this.httpSocket.getPhpSessIdCookie();
        return (phpSessIdCookie != null) ? phpSessIdCookie.getValue() : null;
    }

    /**
     * Launches the connection sequence :
     * - retrieve form
     * - parse form
     * - send POST request with user personal information
     * - analyze server response
     *
     * @param serverAddress
     * @param serverHttpsPort
     * @param serverRootUrl
     * @param username
     * @param password
     * @return status of request see ResponseCode;
     */
    public ResponseCode process(String serverAddress, String serverHttpsPort, String serverRootUrl, String username, String password) {
        String targetUrl = "https://" + serverAddress + ":" + serverHttpsPort + serverRootUrl + "/externallogin";


        try {
            httpSocket.securedGet(targetUrl);
        } catch (SocketTimeoutException e) {
            // Timeouts give HTTPS_TIMEOUT. The same three-way mapping of failures applies to the
            // post below.
            return ResponseCode.HTTPS_TIMEOUT;
        } catch (SSLHandshakeException e) {
            // certificate not accepted by the handshake
            return ResponseCode.UNKNOWN_SSL;
        } catch (IOException e) {
            // any other failure is reported as a certificate hostname mismatch
            return ResponseCode.UNKNOWN_SSL_HOSTNAME;
        }

        // Any status other than 200 on the form page stops here, before the form is parsed.
        if (httpSocket.getResponseCode() != HttpURLConnection.HTTP_OK) {
            // error case
            return ResponseCode.fromInt(httpSocket.getResponseCode());
        }

        ExternalLoginFormParser parser = new ExternalLoginFormParser();
        String urlToPost = null;
        String token = null;
        try {
            parser.parse(httpSocket.getResponse());
            urlToPost = "https://" + serverAddress + ":" + serverHttpsPort + parser.getPostUrl();
            token = parser.getToken();
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
            return ResponseCode.UNKNOWN_ERROR;
        } catch (IOException e1) {
            e1.printStackTrace();
            return ResponseCode.UNKNOWN_ERROR;
        }

        List<NameValuePair> params = new ArrayList<>();
        // Field names sent to the form action. The token read from the form goes in as
        // _csrf_token.
        params.add(new BasicNameValuePair("_csrf_token", token));
        params.add(new BasicNameValuePair("_username", username));
        params.add(new BasicNameValuePair("_password", password));

        String rawData = null;
        try {
            rawData = HttpSocket.convertToPostParameters(params);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        try {
            httpSocket.securedPost(urlToPost, rawData, false);
        } catch (SocketTimeoutException e) {
            return ResponseCode.HTTPS_TIMEOUT;
        } catch (SSLHandshakeException e) {
            // certificate not accepted by the handshake
            return ResponseCode.UNKNOWN_SSL;
        } catch (IOException e) {
            // any other failure is reported as a certificate hostname mismatch
            return ResponseCode.UNKNOWN_SSL_HOSTNAME;
        }

        // Checked before the redirect, so a missing cookie is reported even when the location
        // looks right.
        HttpCookie phpSessIdCookie = this.httpSocket.getPhpSessIdCookie();
        if (phpSessIdCookie == null) {
            // no cookie received => cookie disabled or server error
            return ResponseCode.COOKIES_DISABLED;
        }

        // the redirect location tells the outcome of the authentication
        String responseLocation = this.httpSocket.getResponseLocation();
        // A missing Location header means there was no redirect, and this is treated as an unknown
        // error.
        if (responseLocation == null) {
            return ResponseCode.UNKNOWN_ERROR;
        }

        // redirected back to login : bad credentials
        if (responseLocation.endsWith("/login")) {
            return ResponseCode.BAD_CREDENTIALS;
        }

        // only a redirect to the user rides means success
        if (!responseLocation.endsWith("userrides")) {
            // Tested after the /login check. Matching is by suffix only, so a query string after
            // userrides also gives UNKNOWN_ERROR.
            return ResponseCode.UNKNOWN_ERROR;
        }

        //return circumspectly handled result
        return ResponseCode.fromInt(httpSocket.getResponseCode());
    }

    /**
     * Builds and starts a request to login to the service
     *
     * @param serverAddress
     * @param serverHttpsPort
     * @param serverRootUrl
     * @param username
     * @param password
     */
    public void start(String serverAddress, String serverHttpsPort, String serverRootUrl, String username, String password) {
        // An AsyncTask runs only once, so a new LogInTask is needed for each login attempt.
        this.execute(serverAddress, serverHttpsPort, serverRootUrl, username, password);
    }

    public interface LogInTaskCallBack {
        void logInTaskExecuted(ResponseCode responseCode, String token);
    }
}
