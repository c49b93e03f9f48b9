/*
 * Sends one live update for a ride and reports the status along with the spot it described. start
 * records the flight's last spot on the calling thread and then runs process in the background.
 * process posts the JSON from UpdateFlightRequest through the plain post method; no certificate is
 * loaded here. onPostExecute passes the result and that spot to the callback.
 */
package sky.tech.skywalkermobile.networkmanager.protocol;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.SocketTimeoutException;

import sky.tech.skywalkermobile.model.Flight;
import sky.tech.skywalkermobile.model.Spot;
import sky.tech.skywalkermobile.networkmanager.HttpSocket;
import sky.tech.skywalkermobile.networkmanager.ResponseCode;

public class UpdateFlightTask extends AsyncTask<Object, Integer, ResponseCode> {

    private HttpSocket httpSocket;
    private UpdateFlightTaskCallBack callBack;
    private Spot spot;

    public UpdateFlightTask(UpdateFlightTaskCallBack callBack) {
        this.callBack = callBack;
        this.httpSocket = new HttpSocket();
    }

    @Override
    protected ResponseCode doInBackground(Object... args) {
        // Expects five arguments in the order start passes them; the fourth must be a Flight.
        return this.process((String) args[0], (String) args[1], (String) args[2], (Flight) args[3], (String) args[4]);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onPostExecute(ResponseCode result) {
        this.callBack.updateFlightTaskExecuted(result, this.spot);
    }

    private ResponseCode process(String serverAddress, String serverHttpsPort, String serverRootUrl, Flight flight, String authenticationToken) {
        UpdateFlightRequest updateFlightRequest = new UpdateFlightRequest();

        String targetUrl = "https://" + serverAddress + ":" + serverHttpsPort + serverRootUrl + "/updateride";

        try {
            this.httpSocket.post(targetUrl, updateFlightRequest.encode(flight, authenticationToken), true, "application/json");
        } catch (SocketTimeoutException e) {
            return ResponseCode.HTTP_TIMEOUT;
        } catch (IOException e) {
            // An I/O failure other than a timeout still reports whatever status the socket
            // recorded, not a fixed code.
            return ResponseCode.fromInt(this.httpSocket.getResponseCode());
        }

        return ResponseCode.fromInt(this.httpSocket.getResponseCode());
    }

    public void start(String serverAddress, String serverHttpsPort, String serverRootUrl, Flight flight, String authenticationToken) {
        // Captured before execute, so the callback receives the spot that was last when the
        // request started.
        this.spot = flight.getLastSpot();
        this.execute(serverAddress, serverHttpsPort, serverRootUrl, flight, authenticationToken);
    }

    public interface UpdateFlightTaskCallBack {
        void updateFlightTaskExecuted(ResponseCode responseCode, Spot spot);
    }
}
