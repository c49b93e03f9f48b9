/*
 * Registers a new account through the server's web registration form on a background thread and
 * reports one ResponseCode to the callback on the UI thread. process first GETs the
 * /externalregister page and lets ExternalRegisterFormParser pull out the form's post path and
 * token. It then posts the username, email and both password fields with that token, encoded by
 * HttpSocket.convertToPostParameters. A Location header on the reply counts as completion and its
 * status goes through fromInt. Without one, the reply is parsed again for error text, which is
 * attached to UNKNOWN_ERROR. The order is fixed because the token only comes from the first reply.
 */
package sky.tech.skywalkermobile.networkmanager.protocol;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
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

public class RegisterTask extends AsyncTask<Object, Integer, ResponseCode> {
    private RegisterTaskCallBack callBack;
    private HttpSocket httpSocket;

    public interface RegisterTaskCallBack {
        public void registerTaskExecuted(ResponseCode returnCode);
    }

    public RegisterTask(RegisterTaskCallBack callBack, InputStream sslCertificate) {
        this.callBack = callBack;
        this.httpSocket = new HttpSocket();
        this.httpSocket.setSSLCertificate(sslCertificate);
    }

    /**
     * params 0: server address
     * 1: server https port
     * 2: server root url
     * 3: username
     * 4: email
     * 5: password
     * 6: confirmed password
     */
    @Override
    protected ResponseCode doInBackground(Object... params) {
        // Seven strings in the order start passes them; a shorter array throws
        // ArrayIndexOutOfBoundsException before any request is made.
        return process((String) params[0], (String) params[1], (String) params[2], (String) params[3], (String) params[4], (String) params[5], (String) params[6]);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    @Override
    protected void onPostExecute(ResponseCode returnCode) {
        this.callBack.registerTaskExecuted(returnCode);
    }

    private ResponseCode process(String serverAddress, String serverHttpsPort, String serverRootUrl, String username, String emailAdress, String password, String confirmedPassword) {
        // Connect to the server https/.../externalregister (GET), parse XML result
        // Retrieve "post_url"
        // Retrieve "token"
        // Connect to the extracted "post_url" (POST), passing "username", "email", "password", "confirmedPassword", "token". Parse server response
        final String url = "https://" + serverAddress + ":" + serverHttpsPort + serverRootUrl + "/externalregister";

        // Every posted field name is this prefix followed by a bracketed key; for example the
        // first password goes out as fos_user_registration_form[plainPassword][first].
        final String registrationFormPrefix = "fos_user_registration_form";

        try {
            this.httpSocket.securedGet(url);
        } catch (SocketTimeoutException e) {
            return ResponseCode.HTTPS_TIMEOUT;
        } catch (SSLHandshakeException e) {
            return ResponseCode.UNKNOWN_SSL;
        } catch(IOException e){
            return ResponseCode.UNKNOWN_SSL_HOSTNAME;
        }

        // A non-200 form page stops registration before anything is posted, and its status is
        // reported through fromInt.
        if (this.httpSocket.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return ResponseCode.fromInt(this.httpSocket.getResponseCode());
        }else{
            // The same parser object is used again after the post to read error text.
            ExternalRegisterFormParser parser = new ExternalRegisterFormParser();
            String postUrl = null;
            String token = null;
            try{
                parser.parse(httpSocket.getResponse(), false);
                // getPostUrl is joined straight after the port, so it is used as a path on the
                // same server, without the root URL in front.
                postUrl = "https://" + serverAddress + ":" + serverHttpsPort + parser.getPostUrl();
                token = parser.getToken();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                return ResponseCode.UNKNOWN_ERROR;
            } catch (IOException e) {
                e.printStackTrace();
                return ResponseCode.UNKNOWN_ERROR;
            }

            final List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The token from the form page goes back with the fields; both passwords are sent as
            // given and are not compared here.
            params.add(new BasicNameValuePair(registrationFormPrefix + "[_token]", token));
            params.add(new BasicNameValuePair(registrationFormPrefix + "[username]", username));
            params.add(new BasicNameValuePair(registrationFormPrefix + "[email]", emailAdress));
            params.add(new BasicNameValuePair(registrationFormPrefix + "[plainPassword][first]", password));
            params.add(new BasicNameValuePair(registrationFormPrefix + "[plainPassword][second]", confirmedPassword));

            String rawData = null;
            try {
                rawData = HttpSocket.convertToPostParameters(params);
            } catch(UnsupportedEncodingException e){
                e.printStackTrace();
            }

            try {
                // Failures of the post map to the same codes as failures of the form fetch.
                this.httpSocket.securedPost(postUrl, rawData, false);
            } catch (SocketTimeoutException e) {
                return ResponseCode.HTTPS_TIMEOUT;
            } catch (SSLHandshakeException e) {
                return ResponseCode.UNKNOWN_SSL;
            } catch(IOException e) {
                return ResponseCode.UNKNOWN_SSL_HOSTNAME;
            }

            // Success is judged by whether a Location header is present, not by the status code.
            String location = httpSocket.getResponseLocation();
            if (location == null){
                String errors = null;
                try {
                    // Failures of this second parse are only printed; errors then stays null, so
                    // UNKNOWN_ERROR carries null text.
                    parser.parse(httpSocket.getResponse(), true);
                    errors = parser.getErrors();
                } catch (XmlPullParserException e){
                    e.printStackTrace();
                } catch (IOException e){
                    e.printStackTrace();
                }
                ResponseCode returnCode = ResponseCode.UNKNOWN_ERROR;
                returnCode.setText(errors);
                return returnCode;
            }else{
                return ResponseCode.fromInt(this.httpSocket.getResponseCode());
            }

        }
    }

    public void start(String serverAddress, String serverHttpsPort, String serverRootUrl, String username, String emailAdress, String password, String confirmedPassword) {
        this.execute(serverAddress, serverHttpsPort, serverRootUrl, username, emailAdress, password, confirmedPassword);
    }

}
