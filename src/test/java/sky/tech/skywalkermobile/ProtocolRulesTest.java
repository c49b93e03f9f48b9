/*
 * Tests the networking layer on its own, without the app's screens: ResponseCode mapping,
 * TransportTypeJsonParser, the JSON encoders for new, update, all-flights and synchronize
 * requests, and the decoders for all-flights, user-flights, profile and spots responses. It also
 * covers the HTML form parsers for log-in and registration, and HttpSocket's body reading and POST
 * encoding. Most tests feed literal strings and read fields back by their numeric JSON keys. Only
 * aBodyThatFailsWhileReadFailsTheRequest opens a real socket, bound to loopback. The Robolectric
 * runner makes Android's org.json and org.apache.http classes behave as on a device.
 */
package sky.tech.skywalkermobile;

import static org.junit.Assert.*;
import static sky.tech.skywalkermobile.FlightRulesTest.spot;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import sky.tech.skywalkermobile.model.Flight;
import sky.tech.skywalkermobile.model.Gender;
import sky.tech.skywalkermobile.model.Profile;
import sky.tech.skywalkermobile.model.Spot;
import sky.tech.skywalkermobile.networkmanager.HttpSocket;
import sky.tech.skywalkermobile.networkmanager.ResponseCode;
import sky.tech.skywalkermobile.networkmanager.TransportTypeJsonParser;
import sky.tech.skywalkermobile.networkmanager.protocol.AllFlightsRequest;
import sky.tech.skywalkermobile.networkmanager.protocol.AllFlightsResponse;
import sky.tech.skywalkermobile.networkmanager.protocol.ExternalLoginFormParser;
import sky.tech.skywalkermobile.networkmanager.protocol.ExternalRegisterFormParser;
import sky.tech.skywalkermobile.networkmanager.protocol.NewFlightRequest;
import sky.tech.skywalkermobile.networkmanager.protocol.ProfileResponse;
import sky.tech.skywalkermobile.networkmanager.protocol.SpotsResponse;
import sky.tech.skywalkermobile.networkmanager.protocol.SynchronizeFlightRequest;
import sky.tech.skywalkermobile.networkmanager.protocol.UpdateFlightRequest;
import sky.tech.skywalkermobile.networkmanager.protocol.UserFlightsResponse;

/** The protocol rules: response codes, transport types, request encoders, response decoders, forms. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {

    @Test
    public void responseCodesMapFromHttpStatusAndAppCodes() {
        // HTTP statuses map directly. 302, a redirect, maps to log-in success, and -5, which no
        // HTTP status uses, maps to UNKNOWN_SSL.
        assertEquals(ResponseCode.SUCCESS, ResponseCode.fromInt(200));
        assertEquals(ResponseCode.LOGIN_SIGNIN_SUCCESS, ResponseCode.fromInt(302));
        assertEquals(ResponseCode.NOMORERIDES, ResponseCode.fromInt(402));
        assertEquals(ResponseCode.FORBIDDEN, ResponseCode.fromInt(403));
        assertEquals(ResponseCode.UNKNOWN_ERROR, ResponseCode.fromInt(500));
        assertEquals(ResponseCode.UNKNOWN_SSL, ResponseCode.fromInt(-5));
    }

    @Test
    public void transportTypesSkipMalformedElementsAndMapBothWays() {
        // The malformed ["x"] is skipped. The later [1,"Planeur"] replaces [1,"Avion"] because the
        // map is keyed by id, which leaves 2 entries: ids 1 and 2.
        HashMap<Integer, String> types = TransportTypeJsonParser.parse(new ByteArrayInputStream(
                "[[1,\"Avion\"],[\"x\"],[2,\"ULM\"],[1,\"Planeur\"]]".getBytes(StandardCharsets.UTF_8)));
        assertEquals(2, types.size());
        assertEquals("Planeur", types.get(1));
        // An unknown id gives the fallback label Tous, and an unknown label gives id 0.
        assertEquals("Tous", TransportTypeJsonParser.getTransportTypeFromId(types, 99));
        assertEquals(2, TransportTypeJsonParser.getIdFromTransportType(types, "ULM"));
        assertEquals(0, TransportTypeJsonParser.getIdFromTransportType(types, "Ski"));
        // Input that is not a JSON array makes parse return null, not an empty map.
        assertNull(TransportTypeJsonParser.parse(new ByteArrayInputStream("{".getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * Gives the smallest flight the encoders accept: type 12, the given registration parts, a
     * start time at the epoch, and no spot until a test adds one.
     */
    private static Flight flight(String prefix, String mark) {
        Flight flight = new Flight(new Profile());
        flight.setTransportTypeId(12);
        flight.setRegistrationPrefix(prefix);
        flight.setRegistrationMark(mark);
        flight.setStartTime(new Date(0));
        return flight;
    }

    @Test
    public void requestsLeaveOutZeroValuesEmptyRegistrationsAndNoRange() throws Exception {
        Flight flight = flight("", "ABCD");
        JSONObject noSpot = new JSONObject(new NewFlightRequest().encode(flight));
        // With no spot there is no position, so key 0 is left out instead of being sent empty.
        assertFalse(noSpot.has("0"));
        flight.addSpot(spot(0, 45.9, 0.0, 0), true);
        JSONObject newRide = new JSONObject(new NewFlightRequest().encode(flight));
        assertEquals(45.9, newRide.getDouble("0"), 0);
        // Values that are zero are omitted rather than sent as 0, and the empty prefix drops key
        // 14. The mark at 15 and the type at 13 stay.
        assertFalse(newRide.has("2") || newRide.has("3") || newRide.has("4") || newRide.has("12") || newRide.has("14"));
        assertEquals("ABCD", newRide.getString("15"));
        assertEquals(12, newRide.getInt("13"));

        JSONObject update = new JSONObject(new UpdateFlightRequest().encode(flight, "jeton"));
        assertEquals("jeton", update.getString("5"));
        // The update carries the token at key 5 and, unlike the new-ride request, no type at 13.
        assertFalse(update.has("2") || update.has("3") || update.has("4") || update.has("13"));

        // A range of 0 means no range, so key 2 is omitted; a range of 5 is sent as is.
        assertFalse(new JSONObject(new AllFlightsRequest().encode(spot(0, 45.9, 0.0, 0), "jeton", 0)).has("2"));
        assertEquals(5, new JSONObject(new AllFlightsRequest().encode(spot(0, 45.9, 0.0, 0), "jeton", 5)).getInt("2"));
    }

    @Test
    public void synchronizationSendsEverySpotInOrderAndKeepsEmptyRegistrations() throws Exception {
        Flight flight = flight("", "");
        // A paraglider burns no counted calories
        flight.setTransportTypeId(6);
        flight.addSpot(spot(0, 45.900, 0.0, 0), true);
        flight.addSpot(spot(6000, 45.901, 10.0, 2), true);

        // Unlike the single-ride requests, synchronization keeps an empty registration as "" and
        // sends every spot as an array under key 13, in the order the spots were added.
        JSONObject sync = new JSONObject(SynchronizeFlightRequest.encode("jeton", flight));

        assertEquals("jeton", sync.getString("0"));
        assertEquals("", sync.getString("10"));
        assertFalse(sync.has("8"));
        JSONArray spots = sync.getJSONArray("13");
        assertEquals(2, spots.length());
        JSONObject second = spots.getJSONObject(1);
        assertEquals(45.901, second.getDouble("0"), 0);
        assertEquals(10, second.getDouble("2"), 0);
        assertEquals(2, second.getDouble("4"), 0);
        // Both sides format with the same pattern and the US locale in the JVM's default time
        // zone, so this holds in any zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(flight.getLastSpot().getDate()),
                second.getString("5"));
        // Inside the spot array, the first spot keeps its 0 at key 2, while the top-level request
        // fields drop zeros.
        assertEquals(0, spots.getJSONObject(0).getDouble("2"), 0);
    }

    @Test
    public void responsesDecodeMissingValuesPagesBirthdayAndGender() {
        AllFlightsResponse all = new AllFlightsResponse();
        // The nulls in the first row decode to -1 for altitude and speed, not 0. The short second
        // row still decodes, just with no user name.
        all.decode("[[3,45.9,6.1,null,null,null,\"2026-12-18 10:00:00\",6,\"F\",\"ABCD\",0,0,0,0,\"pilote\"],[4,45,6]]");
        Spot first = all.getFlights().get(0).getLastSpot();
        assertEquals(-1, first.getAltitude(), 0);
        assertEquals(-1, first.getSpeed(), 0);
        assertEquals("pilote", all.getFlights().get(0).getUserName());
        assertNull(all.getFlights().get(1).getUserName());

        UserFlightsResponse rides = new UserFlightsResponse();
        // The array opens with the page number and the page count, then one array per ride whose
        // numbers come as strings; 600 and 1500.5 are parsed from those strings.
        rides.decode("[2,3,[9,\"12\",\"2026-12-18 10:00:00\",\"600\",\"1500.5\",\"8\",\"1200\",\"30\",\"20\",\"45.5\",\"ABCD\",\"F\"]]", null);
        assertEquals(2, rides.getPage());
        assertEquals(3, rides.getPageCount());
        Flight ride = rides.getFlights().get(0);
        assertEquals(9, ride.getId());
        assertEquals(600, ride.getComputedData().getDuration());
        assertEquals(1500.5, ride.getComputedData().getDistance(), 1e-3);
        assertEquals("F", ride.getRegistrationPrefix());

        ProfileResponse profile = new ProfileResponse();
        // A null birthday stays null, and a lowercase "f" still reads as female.
        profile.decode("[\"pilote\",\"p@example.org\",\"Jean\",\"Dupont\",null,null,null,178,72,\"f\",3]");
        assertNull(profile.getProfile().getBirthDay());
        assertEquals(Gender.FEMALE, profile.getProfile().getGender());
        assertEquals(3, profile.getProfile().getNumberOfRemainingRides());
        profile.decode("[\"pilote\",\"p@example.org\",\"Jean\",\"Dupont\",\"1980-06-15\",null,null,178,72,\"M\",3]");
        // With "M" the gender decodes to UNKNOWN, while the birthday string is now parsed into a
        // date.
        assertEquals(Gender.UNKNOWN, profile.getProfile().getGender());
        assertNotNull(profile.getProfile().getBirthDay());

        SpotsResponse spots = new SpotsResponse();
        spots.decode("[[45.9,6.1,1000,90,12.5,\"2026-12-18 10:00:00\"]]");
        assertEquals(90, spots.getSpots().get(0).getBearing(), 0);
        assertEquals(12.5, spots.getSpots().get(0).getSpeed(), 0);
    }

    @Test
    public void responsesSkipWhatIsNotJsonOrNotANumber() {
        UserFlightsResponse notAnArray = new UserFlightsResponse();
        // A JSON object where an array is expected yields no flights rather than an exception; an
        // empty string does the same for spots.
        notAnArray.decode("{\"error\":403}", null);
        assertTrue(notAnArray.getFlights().isEmpty());
        SpotsResponse noSpots = new SpotsResponse();
        noSpots.decode("");
        assertTrue(noSpots.getSpots().isEmpty());

        // An item that is not an array is skipped; a null number keeps its field's default
        UserFlightsResponse rides = new UserFlightsResponse();
        rides.decode("[1,1,\"x\",[9,\"12\",\"2026-12-18 10:00:00\",\"600\",\"1500.5\",\"8\",\"1200\",\"30\",\"20\",null,\"ABCD\",\"F\"]]", null);
        assertEquals(1, rides.getFlights().size());
        assertEquals(600, rides.getFlights().get(0).getComputedData().getDuration());
        assertEquals(0, rides.getFlights().get(0).getComputedData().getCaloriesBurned(), 0);
        SpotsResponse spots = new SpotsResponse();
        spots.decode("[\"x\",[45.9,6.1,1000,90,12.5,\"2026-12-18 10:00:00\"]]");
        assertEquals(1, spots.getSpots().size());

        ProfileResponse profile = new ProfileResponse();
        profile.decode("[\"pilote\",\"p@example.org\",\"Jean\",\"Dupont\",null,null,null,178,72,\"\",3]");
        // An empty gender string also decodes to UNKNOWN.
        assertEquals(Gender.UNKNOWN, profile.getProfile().getGender());
    }

    @Test
    public void aBodyThatFailsWhileReadFailsTheRequest() throws Exception {
        // Port 0 lets the OS pick a free port, read back below with getLocalPort. The socket is
        // bound to loopback only.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Executors.newSingleThreadExecutor().submit(() -> {
                try (Socket peer = listener.accept()) {
                    // One good line, then a chunk size that can't be read
                    OutputStream out = peer.getOutputStream();
                    // The first chunk declares 6 bytes, "first" plus a newline, and is well
                    // formed. The next size line, ZZ, is not hex, so reading fails mid-body after
                    // the status and headers were accepted.
                    out.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n"
                            + "6\r\nfirst\n\r\nZZ\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    peer.getInputStream().read(new byte[1024]);
                }
                return null;
            });
            // The request runs on its own thread and returns the IOException as its result, so the
            // test can bound it with a timeout and check that an exception came out.
            Future<Exception> request = Executors.newSingleThreadExecutor().submit(() -> {
                try {
                    new HttpSocket().get("http://127.0.0.1:" + listener.getLocalPort() + "/");
                    return null;
                } catch (IOException e) {
                    return e;
                }
            });
            // A null result means get returned normally, which fails the test; a hang fails after
            // 10 s with a TimeoutException.
            assertNotNull(request.get(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void formParsersFindTheirTokenOrErrors() throws Exception {
        ExternalLoginFormParser login = new ExternalLoginFormParser();
        // The form's action becomes the post URL, and the hidden _csrf_token input's value becomes
        // the token.
        login.parse("<form action=\"/skywalker/login_check\"><input type=\"hidden\" name=\"_csrf_token\" value=\"t1\"/></form>");
        assertEquals("/skywalker/login_check", login.getPostUrl());
        assertEquals("t1", login.getToken());
        ExternalLoginFormParser noToken = new ExternalLoginFormParser();
        noToken.parse("<form action=\"/a\"><div><input name=\"_csrf_token\" value=\"t\"/></div><input name=\"_username\"/></form>");
        // When the token input sits inside a div, no token is found here.
        assertNull(noToken.getToken());

        ExternalRegisterFormParser register = new ExternalRegisterFormParser();
        // With the flag false, parse returns whether the fos_user_registration_form[_token] input
        // was found and keeps its value.
        assertTrue(register.parse("<form action=\"/r\"><input name=\"fos_user_registration_form[_token]\" value=\"t2\"/></form>", false));
        assertEquals("t2", register.getToken());
        assertFalse(new ExternalRegisterFormParser().parse("<form action=\"/r\"><input name=\"other\" value=\"x\"/></form>", false));
        ExternalRegisterFormParser errors = new ExternalRegisterFormParser();
        // With the flag true, each li of each ul is gathered into the errors, each ending in a
        // newline. parse returns false because no token is present.
        assertFalse(errors.parse("<form action=\"/r\"><ul><li>Nom pris</li></ul><ul><li>E-mail vide</li></ul></form>", true));
        assertEquals("Nom pris\nE-mail vide\n", errors.getErrors());
        // A list right after another tag is read too
        ExternalRegisterFormParser nested = new ExternalRegisterFormParser();
        nested.parse("<form action=\"/r\"><div><ul><li>Nom pris</li></ul></div></form>", true);
        assertEquals("Nom pris\n", nested.getErrors());
    }

    @Test
    public void postParametersAreUrlEncoded() throws Exception {
        // A space becomes + and é becomes its two UTF-8 bytes, percent-encoded; the pairs are
        // joined with &.
        assertEquals("a=x+y&b=%C3%A9", HttpSocket.convertToPostParameters(Arrays.<NameValuePair>asList(
                new BasicNameValuePair("a", "x y"), new BasicNameValuePair("b", "é"))));
        // An empty list gives an empty string, not null.
        assertEquals("", HttpSocket.convertToPostParameters(Collections.<NameValuePair>emptyList()));
    }
}
