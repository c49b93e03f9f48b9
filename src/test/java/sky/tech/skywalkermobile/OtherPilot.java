/*
 * Acts as a second client of the server, with its own HttpClient and its own PHPSESSID value kept
 * in a field instead of the app's cookie handling. logIn reads the login page's CSRF token and
 * posts the credentials. send captures the session cookie from every response, so later calls
 * reuse it. startRide keeps the token the server answers with, and moveTo and finishRide send that
 * token back, so both need startRide first. runningRides works without logIn, which is how
 * RideJobTest uses it as an outside observer.
 */
package sky.tech.skywalkermobile;

import static sky.tech.skywalkermobile.AppTestSupport.app;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Another user's device flying at the same time: it talks to the server replacement with its own
 * session, apart from the app's cookies.
 */
public class OtherPilot {
    private final HttpClient client = HttpClient.newHttpClient();
    /**
     * Built from the same resource strings the app uses, so both clients reach the same server.
     */
    private final String base = "https://" + app().getString(R.string.server_address) + ":"
            + app().getString(R.string.server_https_port) + app().getString(R.string.server_root_url);
    private String session;
    private String token;

    /**
     * A non-null body makes the request a POST with the given content type. Without a body it is a
     * GET and contentType is not used.
     */
    private String send(String path, String body, String contentType) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        if (session != null) {
            request.header("Cookie", "PHPSESSID=" + session);
        }
        if (body != null) {
            request.header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body));
        }
        HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        response.headers().firstValue("Set-Cookie").ifPresent(cookie -> session = cookie.replaceAll("PHPSESSID=([^;]*).*", "$1"));
        return response.body();
    }

    public OtherPilot logIn(String username, String password) throws Exception {
        // find() is not checked. If the page has no token, group(1) throws IllegalStateException
        // and logIn fails with it.
        Matcher csrf = Pattern.compile("name=\"_csrf_token\" value=\"([^\"]*)\"").matcher(send("/externallogin", null, null));
        csrf.find();
        send("/login_check", "_csrf_token=" + csrf.group(1) + "&_username=" + username + "&_password=" + password,
                "application/x-www-form-urlencoded");
        return this;
    }

    /** Starts a ride at this point: paraglider (6), registration F-ABCD. */
    public void startRide(double latitude, double longitude) throws Exception {
        String answer = send("/newride", "{\"0\":" + latitude + ",\"1\":" + longitude + ",\"2\":1500,\"3\":90,\"4\":12,"
                + "\"5\":\"2026-12-18 10:00:00\",\"13\":6,\"14\":\"F\",\"15\":\"ABCD\"}", "application/json");
        // The answer is a JSON array holding the token. Stripping brackets, quotes and whitespace
        // leaves the bare value: ["abc"] becomes abc.
        token = answer.replaceAll("[\\[\\]\"\\s]", "");
    }

    public void moveTo(double latitude, double longitude, String date) throws Exception {
        // Key 5 carries the token kept by startRide, so calling this before startRide sends the
        // string null.
        send("/updateride", "{\"0\":" + latitude + ",\"1\":" + longitude + ",\"2\":1600,\"3\":180,\"4\":14,\"5\":\""
                + token + "\",\"6\":\"" + date + "\",\"7\":60}", "application/json");
    }

    public void finishRide() throws Exception {
        send("/finishride", "{\"0\":\"" + token + "\"}", "application/json");
    }

    /** The running rides, as anyone can ask for them. */
    public String runningRides() {
        try {
            return send("/getallrideslight", null, null);
        } catch (Exception e) {
            // The checked exception is rethrown as an AssertionError, so callers such as the
            // lambdas passed to waitFor need not handle it, and any network failure fails the
            // test.
            throw new AssertionError(e);
        }
    }
}
