/*
 * Sends one blocking HTTP or HTTPS request per call and keeps the last reply's body, status code,
 * Content-Type and Location header in fields that the getters read back. Each public get, post,
 * securedGet or securedPost builds a fresh connection and sends through the private get or post
 * helper. It then reads the status, and that status decides whether the body comes from the error
 * stream or the normal stream. Cookies are not held by this object: they come from the
 * process-wide CookieHandler, which getCookies casts to CookieManager. Only the four response
 * fields go through a Parcel, so a parceled copy carries a finished result and no connection.
 */
package sky.tech.skywalkermobile.networkmanager;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ssl.SSLSocketFactory;

@SuppressWarnings("deprecation")
public class HttpSocket implements Parcelable {

	/**
	 * Body of the last reply. It is null before any request, and also when a non-200 reply had no
	 * error body to read.
	 */
	private String response;
	/**
	 * HTTP status of the last request, and 0 until one completes. A value of 200 selects the
	 * normal body stream; any other value selects the error stream.
	 */
	private int responseCode;
	private String responseContentType;
	/**
	 * Raw Location header of the last reply, or null if the reply had none. With redirects turned
	 * off, a 302 reply leaves its target here.
	 */
	private String responseLocation;

	/**
	 * Decodes the stream as UTF-8 line by line and appends '\n' after every line, so "a\r\nb"
	 * comes back as "a\nb\n". A null stream gives null, which is what getErrorStream returns when
	 * there is no error body. A failed read is thrown to the request's caller.
	 */
	private String convertInputStreamToString(InputStream inputStream) throws IOException {
		if (inputStream != null) {
			StringBuilder inputStringBuilder = new StringBuilder();
			BufferedReader bufferedReader = null;
			String line = null;
			
			try {
				bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			try {
				line = bufferedReader.readLine();
			} catch (IOException e1) {
				e1.printStackTrace();
				throw e1;
			}
			while (line != null) {
				inputStringBuilder.append(line);
				inputStringBuilder.append('\n');
				try {
					line = bufferedReader.readLine();
				} catch (IOException e) {
					e.printStackTrace();
					throw e;
				}
			}

			return inputStringBuilder.toString();
		}
		else {
			return null;
		}
	}
	
	/**
	 * Opens an HTTPS connection without connecting it, using the platform's default SSL socket
	 * factory and the browser-compatible hostname verifier from Apache HTTP. The cast requires an
	 * https address, because an http address yields a plain HttpURLConnection.
	 */
	private HttpsURLConnection createHttpsURLConnection (String address) {
		URL url = null;
		try {
			url = new URL(address);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		HttpsURLConnection urlConnection = null;
		try {
			urlConnection = (HttpsURLConnection) url.openConnection();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			urlConnection.setSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		urlConnection.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		// Only the connect phase is bounded, at 10000 ms; no read timeout is set on the
		// connection.
		urlConnection.setConnectTimeout(10000);
		return urlConnection;
	}
	
	/**
	 * Same steps as the HTTPS factory without the TLS settings. An https address also works here,
	 * because HttpsURLConnection is a subclass, but it then gets the platform's default verifier.
	 */
	private HttpURLConnection createHttpURLConnection (String address) {
		URL url = null;
		try {
			url = new URL(address);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			e.printStackTrace();
		}
		urlConnection.setConnectTimeout(10000);
		return urlConnection;
	}
	
	/**
	 * getOutputStream opens the connection itself, so doOutput and Content-Type must be set before
	 * it is called. The body is written as UTF-8, flushed and closed before the reply is read.
	 */
	private void post(URLConnection urlConnection, String postData, String contentType) throws IOException {
		urlConnection.setDoOutput(true);
		if (contentType != null) {
			urlConnection.setRequestProperty("Content-Type", contentType);
		}
		
		OutputStream outputStream = urlConnection.getOutputStream();
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		try {
			writer.write(postData);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The connection is already open by this point, so connect has no further effect; the
		// caller reads the reply next.
		urlConnection.connect();
	}
	
	/**
	 * connect opens the link and sends the request; the status line is read afterwards by
	 * getResponseCode.
	 */
	private void get(URLConnection urlConnection) throws IOException {		
		urlConnection.connect();
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them, so the two methods must
	 * change together.
	 */
	private HttpSocket(Parcel in) {
		response = in.readString();
		responseCode = in.readInt();
		responseContentType = in.readString();
		responseLocation = in.readString();
	}
	
	public HttpSocket() {
		
	}
	
	public void setSSLCertificate(InputStream inputStream) {
	} 
	
	/**
	 * Returns every cookie the process-wide manager has stored, from all requests and not only
	 * this object's. The result is null only when the manager has no store.
	 */
	public List<HttpCookie> getCookies() { 
	    CookieManager cookieManager = (CookieManager)CookieHandler.getDefault(); 
	    CookieStore cookieStore = cookieManager.getCookieStore(); 
	    return cookieStore != null ? cookieStore.getCookies() : null; 
	}
	
	/**
	 * Blocks the calling thread until the whole body has been read; on Android that must be off
	 * the main thread, or the platform throws NetworkOnMainThreadException. With redirect set to
	 * false a 3xx is not followed, so for example a 302 leaves responseCode at 302 and the target
	 * in responseLocation.
	 */
	public void post(String address, String postData, boolean redirect, String contentType) throws IOException {
		HttpURLConnection urlConnection = createHttpURLConnection(address);
		urlConnection.setInstanceFollowRedirects(redirect);
		post(urlConnection, postData, contentType);
		responseCode = urlConnection.getResponseCode();
		// Every status other than 200, including 201 or 302, takes the error stream. When that
		// stream has no body, getErrorStream gives null and response becomes null.
		if (responseCode != HttpsURLConnection.HTTP_OK) {
			response = convertInputStreamToString(urlConnection.getErrorStream());
		}
		else {
			response = convertInputStreamToString(urlConnection.getInputStream());
		}
		// The headers are read after the body, and each is null when the reply lacks it.
		responseContentType = urlConnection.getHeaderField("Content-Type");
		responseLocation = urlConnection.getHeaderField("Location");
	}
	
	/**
	 * Same as the full post, with no Content-Type header set.
	 */
	public void post(String address, String postData, boolean redirect) throws IOException {
		post(address, postData, redirect, null);
	}
	
	/**
	 * Follows redirects and sets no Content-Type.
	 */
	public void post(String address, String postData) throws IOException {
		post(address, postData, true, null);
	}
	
	/**
	 * Same flow as post, except that no body is written.
	 */
	public void get(String address, boolean redirect) throws IOException {
		HttpURLConnection urlConnection = createHttpURLConnection(address);
		urlConnection.setInstanceFollowRedirects(redirect);
		get(urlConnection);
		responseCode = urlConnection.getResponseCode();
		if (responseCode != HttpsURLConnection.HTTP_OK) {
			response = convertInputStreamToString(urlConnection.getErrorStream());
		}
		else {
			response = convertInputStreamToString(urlConnection.getInputStream());
		}
		responseContentType = urlConnection.getHeaderField("Content-Type");
		responseLocation = urlConnection.getHeaderField("Location");
	}
	
	/**
	 * Follows redirects.
	 */
	public void get(String address) throws IOException {
		get(address, true);
	}
	
	/**
	 * Same flow as post, but over a connection from createHttpsURLConnection, so the address must
	 * be https.
	 */
	public void securedPost(String address, String postData, boolean redirect, String contentType) throws IOException {
		HttpsURLConnection urlConnection = createHttpsURLConnection(address);
		urlConnection.setInstanceFollowRedirects(redirect);
		post(urlConnection, postData, contentType);
		responseCode = urlConnection.getResponseCode();
		if (responseCode != HttpsURLConnection.HTTP_OK) {
			response = convertInputStreamToString(urlConnection.getErrorStream());
		}
		else {
			response = convertInputStreamToString(urlConnection.getInputStream());
		}
		responseContentType = urlConnection.getHeaderField("Content-Type");
		responseLocation = urlConnection.getHeaderField("Location");
	}
	
	public void securedPost(String address, String postData, boolean redirect) throws IOException {
		securedPost(address, postData, redirect, null);
	}
	
	public void securedPost(String address, String postData) throws IOException {
		securedPost(address, postData, true, null);
	}
	
	/**
	 * Same flow as get over an HTTPS connection.
	 */
	public void securedGet(String address, boolean redirect) throws IOException {
		HttpsURLConnection urlConnection = createHttpsURLConnection(address);
		urlConnection.setInstanceFollowRedirects(redirect);
		get(urlConnection);
		responseCode = urlConnection.getResponseCode();
		if (responseCode != HttpsURLConnection.HTTP_OK) {
			response = convertInputStreamToString(urlConnection.getErrorStream());
		}
		else {
			response = convertInputStreamToString(urlConnection.getInputStream());
		}
		responseContentType = urlConnection.getHeaderField("Content-Type");
		responseLocation = urlConnection.getHeaderField("Location");
	}	
	
	public void securedGet(String address) throws IOException {
		securedGet(address, true);
	}

	public String getResponse() {
		return response;
	}
	
	public int getResponseCode() {
		return responseCode;
	}
	
	public String getResponseContentType() {
		return responseContentType;
	}
	
	public String getResponseLocation() {
		return responseLocation;
	}
	
	/**
	 * Finds the session cookie by an exact, case-sensitive name match among all stored cookies. It
	 * returns the first match, or null if none matches.
	 */
	public HttpCookie getPhpSessIdCookie() {
		List<HttpCookie> list = getCookies();
		
		for (HttpCookie httpCookie : list) {
			if (httpCookie.getName().equals("PHPSESSID")) {
				return httpCookie;
			}
		}
		
		return null;
	}
	
	/**
	 * Builds a form body with URLEncoder, which turns a space into '+'. For example, the pairs
	 * (user, "a b") and (pw, "x&y") give "user=a+b&pw=x%26y". The first flag puts '&' only between
	 * pairs, and an empty list gives "".
	 */
	public static String convertToPostParameters(List<NameValuePair> params) throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		
		for (NameValuePair param : params)
		{
			if (first) {
				first = false;
			}
			else {
				result.append("&");
			}
			result.append(URLEncoder.encode(param.getName(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}
		return result.toString();
	}

	/**
	 * No file descriptors are written, so no content flags are reported.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(response);
		dest.writeInt(responseCode);
		dest.writeString(responseContentType);
		dest.writeString(responseLocation);
	}
	
	/**
	 * Required by Parcelable; it rebuilds an instance through the private Parcel constructor.
	 */
	public static final Parcelable.Creator<HttpSocket> CREATOR = new Parcelable.Creator<HttpSocket>() {
        @Override
        public HttpSocket createFromParcel(Parcel in) {
            return new HttpSocket(in);
        }

        @Override
        public HttpSocket[] newArray(int size) {
            return new HttpSocket[size];
        }
    };

}
