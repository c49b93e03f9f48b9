/*
 * Downloads the spots of one flight on a background thread and hands them to the callback on the
 * UI thread. start passes address, port, root URL and flight id to execute. process GETs
 * /getspotslight/ plus the id, keeps the body and derives a ResponseCode from status and content
 * type. onPostExecute decodes with SpotsResponse only on SUCCESS; otherwise the list passed on is
 * null.
 */
package sky.tech.skywalkermobile.networkmanager.protocol;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import sky.tech.skywalkermobile.model.Spot;
import sky.tech.skywalkermobile.networkmanager.HttpSocket;
import sky.tech.skywalkermobile.networkmanager.ResponseCode;

public class SpotsTask extends AsyncTask<Object, Integer, ResponseCode> {

	private SpotsTaskCallBack callBack;
	private HttpSocket httpSocket;
	private String responseText;

	public interface SpotsTaskCallBack {
		public void spotsTaskExecuted(ResponseCode returnCode, List<Spot> spotsList);
	}

	public SpotsTask(SpotsTaskCallBack originator, InputStream sslCertificate) {
		this.callBack = originator;
		this.httpSocket = new HttpSocket();
		this.httpSocket.setSSLCertificate(sslCertificate);
	}

	@Override
	protected ResponseCode doInBackground(Object... params) {
		// execute's varargs box the int flight id to Integer, so it is cast back to Integer here.
		return process((String) params[0], (String) params[1], (String) params[2], (Integer) params[3]);
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
	}

	@Override
	protected void onPostExecute(ResponseCode returnCode) {
		List<Spot> spotsList = null;
		if (returnCode == ResponseCode.SUCCESS) {
			SpotsResponse spotsResponse = new SpotsResponse();
			spotsResponse.decode(responseText);
			spotsList = spotsResponse.getSpots();
		}
		this.callBack.spotsTaskExecuted(returnCode, spotsList);
	}

	private ResponseCode process(String serverAddress, String serverHttpsPort, String serverRootUrl, int flightId) {
		String url = "https://" + serverAddress + ":" + serverHttpsPort + serverRootUrl + "/getspotslight/" + flightId;
		try {
			this.httpSocket.securedGet(url);
		} catch (SocketTimeoutException e) {
			return ResponseCode.HTTPS_TIMEOUT;
		} catch (SSLHandshakeException e) {
			return ResponseCode.UNKNOWN_SSL;
		} catch(IOException e) {
			return ResponseCode.UNKNOWN_SSL_HOSTNAME;
		}
		responseText = this.httpSocket.getResponse();

		String contentType = this.httpSocket.getResponseContentType();
		// Only a 200 reply is checked for an exact "application/json" content type; other statuses
		// map through fromInt.
		if ((contentType == null || !contentType.equals("application/json")) && httpSocket.getResponseCode() == HttpURLConnection.HTTP_OK) {
			return ResponseCode.NON_JSON_CONTENT_TYPE;
		} else {
			return ResponseCode.fromInt(this.httpSocket.getResponseCode());
		}
	}

	public void start(String serverAddress, String serverHttpsPort, String serverRootUrl, int flightId) {
		this.execute(serverAddress, serverHttpsPort, serverRootUrl, flightId);
	}

}
