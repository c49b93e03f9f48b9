/*
 * Uploads one flight on a background thread and reports the outcome on the UI thread. start stores
 * the flight and calls execute. doInBackground builds the https URL, posts NewFlightRequest's
 * JSON, keeps the body and maps the result to a ResponseCode. onPostExecute decodes a token with
 * NewFlightResponse only on SUCCESS, then gives code, flight and token to the callback.
 */
package sky.tech.skywalkermobile.networkmanager.protocol;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLHandshakeException;

import sky.tech.skywalkermobile.model.Flight;
import sky.tech.skywalkermobile.networkmanager.HttpSocket;
import sky.tech.skywalkermobile.networkmanager.ResponseCode;

public class NewFlightTask extends AsyncTask<Object, Integer, ResponseCode> {
    private NewFlightTaskCallBack callBack;
    private HttpSocket httpSocket;
    private String responseText;
    /**
     * Set only by start, so a caller that runs execute directly gets a null flight in the
     * callback.
     */
    private Flight flight;

    public interface NewFlightTaskCallBack {
        void newFlightTaskExecuted(ResponseCode error, Flight flight, String token);
    }

    public NewFlightTask(NewFlightTaskCallBack callBack, InputStream sslCertificate) {
        this.callBack = callBack;
        this.httpSocket = new HttpSocket();
        this.httpSocket.setSSLCertificate(sslCertificate);
    }

    @Override
    protected ResponseCode doInBackground(Object... params) {
        // Arguments arrive in the order start passes them: address, port, root URL, then the
        // Flight.
        return process((String)params[0], (String)params[1], (String)params[2], (Flight)params[3]);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    @Override
    protected void onPostExecute(ResponseCode responseCode) {
        String flightToken = null;
        if (responseCode == ResponseCode.SUCCESS) {
            NewFlightResponse newFlightResponse = new NewFlightResponse();
            newFlightResponse.decode(responseText);
            flightToken =newFlightResponse.getToken();
        }

        this.callBack.newFlightTaskExecuted(responseCode, flight, flightToken);
    }



    private ResponseCode process(String serverAddress, String serverHttpsPort, String serverRootUrl, Flight flight) {

        final NewFlightRequest newFlightRequest = new NewFlightRequest();

        String url = "https://"+serverAddress+":"+ serverHttpsPort +serverRootUrl;
        url += "/newride";
        try {
            this.httpSocket.securedPost(url, newFlightRequest.encode(flight), true, "application/json");
        } catch (SocketTimeoutException e) {
            return ResponseCode.HTTPS_TIMEOUT;
        } catch (SSLHandshakeException e) {
            return ResponseCode.UNKNOWN_SSL;
        } catch(IOException e) {
            return ResponseCode.UNKNOWN_SSL_HOSTNAME;
        }


        responseText = this.httpSocket.getResponse();


        String contentType = this.httpSocket.getResponseContentType();
        // Only a 200 reply is checked, and its content type must equal "application/json" exactly;
        // any other status is mapped by fromInt whatever the body type.
        if ((contentType == null || !contentType.equals("application/json")) && this.httpSocket.getResponseCode() == HttpURLConnection.HTTP_OK) {
            return ResponseCode.NON_JSON_CONTENT_TYPE;
        } else {
            return ResponseCode.fromInt(this.httpSocket.getResponseCode());
        }


    }

    public void start(String serverAddress, String serverHttpsPort, String serverRootUrl, Flight flight) {
        this.flight = flight;
        this.execute(serverAddress, serverHttpsPort, serverRootUrl, flight);
    }

}
