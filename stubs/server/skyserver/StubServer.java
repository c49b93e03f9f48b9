/*
 * Server replacement: the app's own server can't be had here, so this small HTTPS server speaks
 * its protocol on this machine (localhost only) for the tests and the start example. It keeps its
 * state in memory for its run: the users read from stubs/server/users.csv, the sessions (the
 * PHPSESSID cookie) and the rides with their spots and totals. Every reply is computed from the
 * request and that state. Its key store is made by keytool at build time (see pom.xml) and is
 * the tests' trust store too.
 */
package skyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Only one instance runs per JVM, reached through ensureStarted. Every request goes to handle,
 * which, holding this object's lock, finds or makes the caller's session and passes method, path,
 * body and session to answer. Answer routes to the endpoint methods, which read and change the
 * users, sessions and rides maps. Reset brings that state back to what the users file gives
 * without restarting the HTTPS listener.
 */
public final class StubServer {

    /** Rides per page of /getuserrideslight. */
    public static final int PAGE_SIZE = 5;

    /**
     * The instance started in this JVM, set and cleared only under the class lock of ensureStarted
     * and stop.
     */
    private static StubServer running;

    private final String rootUrl;
    private final HttpsServer server;
    /**
     * Keyed by username; filled by loadUsers and by a successful register.
     */
    private final Map<String, User> users = new HashMap<>();
    /**
     * Keyed by the id sent back in the PHPSESSID cookie; entries are removed only by reset.
     */
    private final Map<String, Session> sessions = new HashMap<>();
    /**
     * Insertion order is creation order, so runningRides lists rides in the order they were made.
     */
    private final Map<Integer, Ride> rides = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    /**
     * Ids grow by one per created ride and a deleted id is not handed out again; reset goes back
     * to 1.
     */
    private int nextRideId = 1;

    /**
     * Starts the server on localhost at this port, serving below rootUrl; when it already runs in
     * this JVM, returns it.
     */
    public static synchronized StubServer ensureStarted(int port, String rootUrl) throws Exception {
        // Once a server runs, the port and rootUrl of later calls are ignored.
        if (running == null) {
            running = new StubServer(port, rootUrl);
        }
        return running;
    }

    /** Stops the running server, as when it goes down; the next ensureStarted starts it again. */
    public static synchronized void stop() {
        if (running != null) {
            // A delay of 0 closes the listener at once, without waiting for exchanges still in
            // progress.
            running.server.stop(0);
            running = null;
        }
    }

    private StubServer(int port, String rootUrl) throws Exception {
        this.rootUrl = rootUrl;
        // Users are read before the key store is opened, so a bad users file fails construction
        // before any socket is bound.
        loadUsers();

        // The password opens both the PKCS12 store and its private key; it and the store path can
        // be overridden by system properties.
        char[] password = System.getProperty("stub.server.keystore.password", "skywalker").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.server.keystore", "target/stub-server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null trust managers and random source make the context use the JVM defaults; only the
        // server's own key is configured.
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);

        // Bound to the loopback address only; a backlog of 0 leaves the queue length to the
        // system.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        // One context at the root sends every path to handle, and answer does the routing below
        // rootUrl itself.
        server.createContext("/", this::handle);
        // Daemon threads keep the pool from holding the JVM open when tests end; handle still
        // serialises the state work on this object.
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** Forgets the sessions and rides and reads the users again, as at start. */
    public synchronized void reset() throws IOException {
        // With the sessions gone, cookies held by clients match nothing, so their next request
        // gets a new session and must log in again.
        users.clear();
        sessions.clear();
        rides.clear();
        nextRideId = 1;
        loadUsers();
    }

    private void loadUsers() throws IOException {
        // Each line that is not empty and does not start with # is one user; a later line with the
        // same username replaces an earlier one.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("stub.server.users", "stubs/server/users.csv")))) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Fields: username, password, e-mail, first and last name, birthday, country, address,
            // height, weight, gender, remaining rides. Limit -1 keeps trailing empty fields, so a
            // line ending in ";;" still gives twelve; fewer fields, or a non-numeric number,
            // throws and stops the load.
            String[] f = line.split(";", -1);
            User user = new User(f[0], f[1], f[2]);
            user.firstName = f[3];
            user.lastName = f[4];
            user.birthday = f[5];
            user.country = f[6];
            user.address = f[7];
            user.height = Integer.parseInt(f[8]);
            user.weight = Integer.parseInt(f[9]);
            user.gender = f[10];
            user.remainingRides = Integer.parseInt(f[11]);
            users.put(user.username, user);
        }
    }

    // ---------------------------------------------------------------------------------------
    // HTTP plumbing
    // ---------------------------------------------------------------------------------------

    private static final class Reply {
        final int status;
        final String contentType;
        final String body;
        /**
         * Set only by redirect; handle sends it as the Location header.
         */
        String location;

        Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static Reply html(int status, String body) {
        return new Reply(status, "text/html; charset=UTF-8", body);
    }

    private static Reply json(Object body) {
        return new Reply(200, "application/json", body.toString());
    }

    private static Reply error(int status) {
        return new Reply(status, "text/plain; charset=UTF-8", "Error " + status);
    }

    /**
     * The location is built under rootUrl: rootUrl "/app" and path "/login" give "/app/login".
     */
    private Reply redirect(String path) {
        Reply reply = new Reply(302, "text/html; charset=UTF-8", "");
        reply.location = rootUrl + path;
        return reply;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // The body is read before taking the lock, so a slow upload does not hold up other
            // requests.
            byte[] requestBody = exchange.getRequestBody().readAllBytes();
            Reply reply;
            String sessionCookie = null;
            synchronized (this) {
                // A missing cookie gives a null key and an unknown one a miss, and both start a
                // new session; its id is sent back only in that case.
                Session session = sessions.get(cookie(exchange, "PHPSESSID"));
                if (session == null) {
                    session = new Session(newToken());
                    sessions.put(session.id, session);
                    sessionCookie = session.id;
                }
                try {
                    reply = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                            new String(requestBody, StandardCharsets.UTF_8), session);
                } catch (JSONException | RuntimeException e) {
                    // A missing JSON key, bad number, malformed form encoding or too short path
                    // all end here as a 400.
                    reply = error(400);
                }
            }
            byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            // Path "/" makes clients send the cookie on every endpoint.
            if (sessionCookie != null) {
                exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sessionCookie + "; path=/");
            }
            if (reply.location != null) {
                exchange.getResponseHeaders().set("Location", reply.location);
            }
            // A length of -1 tells HttpExchange that no body follows, as for a redirect, whose
            // body is empty.
            exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } finally {
            // Closing in finally ends the exchange even when writing the reply throws.
            exchange.close();
        }
    }

    /**
     * Each Cookie header is split on ";" and then at the first "="; the first pair with this name
     * wins, its value as sent, and a pair with no "=" is skipped.
     */
    private static String cookie(HttpExchange exchange, String name) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String pair : header.split(";")) {
                String[] nameValue = pair.trim().split("=", 2);
                if (nameValue.length == 2 && nameValue[0].equals(name)) {
                    return nameValue[1];
                }
            }
        }
        return null;
    }

    /**
     * Decodes a urlencoded body: "+" becomes a space, a pair with no "=" is skipped, a repeated
     * name keeps its last value, and an empty body gives an empty map.
     */
    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /**
     * Sixteen random bytes as 32 lowercase hex digits; the formatter adds 256 to a negative byte,
     * so -1 gives "ff". Session ids, both form tokens and ride tokens all come from here.
     */
    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }

    // ---------------------------------------------------------------------------------------
    // Endpoints
    // ---------------------------------------------------------------------------------------

    private Reply answer(String method, String path, String body, Session session) throws JSONException {
        // A path outside rootUrl, or rootUrl itself without a trailing slash, gives 404.
        if (!path.startsWith(rootUrl + "/")) {
            return error(404);
        }
        // With rootUrl "/app", "/app/getspotslight/3" gives ["getspotslight", "3"]. Limit -1 keeps
        // a trailing empty segment, so "/app/getspotslight/" gives an empty id, which fails to
        // parse and ends as 400.
        String[] parts = path.substring(rootUrl.length() + 1).split("/", -1);

        // Open to anyone
        switch (parts[0]) {
            // Each visit replaces the session's token, so only the latest login form can be
            // posted.
            case "externallogin":
                session.csrfToken = newToken();
                return html(200, "<form action=\"" + rootUrl + "/login_check\" method=\"post\">"
                        + "<input type=\"hidden\" name=\"_csrf_token\" value=\"" + session.csrfToken + "\"/>"
                        + "<input type=\"text\" name=\"_username\"/>"
                        + "<input type=\"password\" name=\"_password\"/></form>");
            case "login_check":
                return logIn(session, form(body));
            case "logout":
                // Only the login is dropped; the session and its tokens stay.
                session.username = null;
                return html(200, "<p>Déconnecté</p>");
            case "externalregister":
                session.registrationToken = newToken();
                return html(200, registrationForm(session, ""));
            case "register_check":
                return register(session, form(body));
            case "getallrideslight":
                // A GET lists every running ride; a POST filters them with its JSON body.
                return json(runningRides("POST".equals(method) ? new JSONObject(body) : null));
            case "getspotslight":
                // Needs no login and finds any ride, running or finished; a path with no id
                // segment ends as 400.
                Ride ride = rides.get(Integer.valueOf(parts[1]));
                return ride == null ? error(404) : json(ride.spotsJson());
            default:
                break;
        }

        // A logged session is needed from here on
        User user = session.username == null ? null : users.get(session.username);
        // A session never logged in, or one whose username is not among the users, is refused.
        if (user == null) {
            return error(403);
        }
        switch (parts[0]) {
            case "getprofilelight":
                return json(user.profileJson());
            case "newride":
                return newRide(user, new JSONObject(body));
            case "updateride":
                return updateRide(user, new JSONObject(body));
            case "finishride": {
                // The token is under key "0"; the ride is kept, only no longer running, so
                // runningRides leaves it out.
                Ride ride = rideWithToken(user, new JSONObject(body).optString("0", null));
                if (ride == null) {
                    return error(404);
                }
                ride.running = false;
                return json(new JSONArray());
            }
            case "getuserrideslight":
                // Needs all seven path segments that userRides reads; fewer end as 400.
                return json(userRides(user, parts));
            case "deleteride":
                // A non-numeric id ends as 400 through handle.
                return deleteRide(user, Integer.parseInt(parts[1]));
            case "synchronizeride":
                return synchronizeRide(user, new JSONObject(body));
            default:
                return error(404);
        }
    }

    private Reply logIn(Session session, Map<String, String> fields) {
        User user = users.get(fields.get("_username"));
        // The token must be the one the latest externallogin gave this session; a wrong token,
        // user or password all redirect to /login alike. The token is not cleared on success, so
        // the same form may be posted again.
        boolean tokenOk = session.csrfToken != null && session.csrfToken.equals(fields.get("_csrf_token"));
        if (!tokenOk || user == null || !user.password.equals(fields.get("_password"))) {
            return redirect("/login");
        }
        session.username = user.username;
        return redirect("/userrides");
    }

    /**
     * Errors go right after the form's opening tag; the values posted are not echoed back.
     */
    private String registrationForm(Session session, String errors) {
        String prefix = "fos_user_registration_form";
        return "<form action=\"" + rootUrl + "/register_check\" method=\"post\">" + errors
                + "<input type=\"hidden\" name=\"" + prefix + "[_token]\" value=\"" + session.registrationToken + "\"/>"
                + "<input type=\"text\" name=\"" + prefix + "[username]\"/>"
                + "<input type=\"email\" name=\"" + prefix + "[email]\"/>"
                + "<input type=\"password\" name=\"" + prefix + "[plainPassword][first]\"/>"
                + "<input type=\"password\" name=\"" + prefix + "[plainPassword][second]\"/></form>";
    }

    /**
     * Every check runs, so all errors show at once. A new user has empty profile fields, zero
     * height and weight and no remaining rides, so newride gives 402 for them; the new user is not
     * logged in.
     */
    private Reply register(Session session, Map<String, String> fields) {
        String prefix = "fos_user_registration_form";
        String username = fields.getOrDefault(prefix + "[username]", "");
        String email = fields.getOrDefault(prefix + "[email]", "");
        String password = fields.getOrDefault(prefix + "[plainPassword][first]", "");

        List<String> errors = new ArrayList<>();
        if (session.registrationToken == null || !session.registrationToken.equals(fields.get(prefix + "[_token]"))) {
            errors.add("Le jeton CSRF est invalide.");
        }
        if (username.isEmpty()) {
            errors.add("Veuillez saisir un nom d'utilisateur.");
        } else if (users.containsKey(username)) {
            errors.add("Le nom d'utilisateur est déjà utilisé.");
        }
        if (email.isEmpty()) {
            errors.add("Veuillez saisir une adresse e-mail.");
        }
        // An empty password and two different ones give the same message.
        if (password.isEmpty() || !password.equals(fields.get(prefix + "[plainPassword][second]"))) {
            errors.add("Les deux mots de passe ne sont pas identiques.");
        }
        if (!errors.isEmpty()) {
            StringBuilder list = new StringBuilder();
            for (String error : errors) {
                list.append("<ul><li>").append(error).append("</li></ul>");
            }
            return html(200, registrationForm(session, list.toString()));
        }
        users.put(username, new User(username, password, email));
        return redirect("/register/confirmed");
    }

    /**
     * A linear scan for the user's ride with this token; a null token never matches.
     */
    private Ride rideWithToken(User user, String token) {
        for (Ride ride : rides.values()) {
            if (ride.username.equals(user.username) && ride.token.equals(token)) {
                return ride;
            }
        }
        return null;
    }

    /** Uses up one of the user's rides: false when none is left; -1 never runs out. */
    private static boolean takeRide(User user) {
        // A count of 2 allows two rides and then gives false; -1 is never decremented, so it
        // allows any number.
        if (user.remainingRides == 0) {
            return false;
        }
        if (user.remainingRides > 0) {
            user.remainingRides--;
        }
        return true;
    }

    /**
     * Start is stored as given; userRides later reads its first ten characters as the day, so a
     * shorter start makes that listing fail.
     */
    private Ride createRide(User user, String start) {
        Ride ride = new Ride(nextRideId++, user.username, newToken());
        ride.start = start;
        rides.put(ride.id, ride);
        return ride;
    }

    /**
     * Keys: "5" start, "6" to "12" totals, "13" transport type, "14" and "15" registration, "0" to
     * "4" the first spot. The reply is [[token]], the token later calls use.
     */
    private Reply newRide(User user, JSONObject request) throws JSONException {
        if (!takeRide(user)) {
            return error(402);
        }
        Ride ride = createRide(user, request.getString("5"));
        ride.running = true;
        ride.setTotals(request, 6);
        ride.transportTypeId = request.optInt("13");
        ride.registrationPrefix = request.optString("14", "");
        ride.registrationMark = request.optString("15", "");
        // The first spot is stored only when latitude "0" is sent; a ride with no spot is left out
        // by runningRides.
        if (request.has("0")) {
            ride.spots.add(new Spot(request.getDouble("0"), request.getDouble("1"), request.optDouble("2", 0),
                    request.optDouble("3", 0), request.optDouble("4", 0), ride.start));
        }
        return json(new JSONArray().put(new JSONArray().put(ride.token)));
    }

    private Reply updateRide(User user, JSONObject request) throws JSONException {
        // Keys: "5" token, "0" to "4" the spot, "6" its date, "7" to "13" totals, which replace
        // the old ones rather than add to them.
        Ride ride = rideWithToken(user, request.optString("5", null));
        if (ride == null) {
            return error(404);
        }
        ride.spots.add(new Spot(request.getDouble("0"), request.getDouble("1"), request.optDouble("2", 0),
                request.optDouble("3", 0), request.optDouble("4", 0), request.getString("6")));
        ride.setTotals(request, 7);
        return json(new JSONArray());
    }

    /**
     * Keys: "0" token; when it matches no ride of this user, a finished ride is made from "1"
     * start and costs one remaining ride. Then "2" to "8" totals, "9" type, "10" and "11"
     * registration (kept when absent) and "13" the spots.
     */
    private Reply synchronizeRide(User user, JSONObject request) throws JSONException {
        Ride ride = rideWithToken(user, request.optString("0", null));
        if (ride == null) {
            if (!takeRide(user)) {
                return error(402);
            }
            ride = createRide(user, request.getString("1"));
        }
        ride.running = false;
        ride.setTotals(request, 2);
        ride.transportTypeId = request.optInt("9");
        ride.registrationPrefix = request.optString("10", ride.registrationPrefix);
        ride.registrationMark = request.optString("11", ride.registrationMark);
        JSONArray spots = request.optJSONArray("13");
        for (int i = 0; spots != null && i < spots.length(); i++) {
            JSONObject s = spots.getJSONObject(i);
            Spot spot = new Spot(s.getDouble("0"), s.getDouble("1"), s.getDouble("2"), s.getDouble("3"),
                    s.getDouble("4"), s.getString("5"));
            // Spot equality covers date, latitude and longitude only, so a spot already sent
            // through updateride is not added twice.
            if (!ride.spots.contains(spot)) {
                ride.spots.add(spot);
            }
        }
        // Dates compare as strings, so the order is by time only for formats that sort that way,
        // as ISO dates do; List.sort is stable, so equal dates keep their order.
        ride.spots.sort((a, b) -> a.date.compareTo(b.date));
        return json(new JSONArray());
    }

    /**
     * Any of the user's rides may be deleted, running or finished; its spots go with it.
     */
    private Reply deleteRide(User user, int id) throws JSONException {
        Ride ride = rides.get(id);
        if (ride == null) {
            return error(404);
        }
        if (!ride.username.equals(user.username)) {
            return error(403);
        }
        rides.remove(id);
        return json(new JSONArray());
    }

    /**
     * The running rides, each with its last spot; a request keeps those within its range "2" (in
     * km, when given) of the point "0", "1", and leaves out the ride whose token is "3".
     */
    private JSONArray runningRides(JSONObject request) throws JSONException {
        // Each row has 15 values: id, last spot's latitude, longitude, altitude, bearing, speed
        // and date, transport type, registration prefix and mark, duration, distance, maximum
        // speed and altitude, username.
        JSONArray result = new JSONArray();
        for (Ride ride : rides.values()) {
            if (!ride.running || ride.spots.isEmpty()) {
                continue;
            }
            Spot last = ride.spots.get(ride.spots.size() - 1);
            if (request != null) {
                if (ride.token.equals(request.optString("3", null))) {
                    continue;
                }
                double range = request.optDouble("2", 0);
                // A range of 0 or none turns the distance filter off; with a range, "0" and "1"
                // must be present or the request ends as 400.
                if (range > 0 && kilometres(request.getDouble("0"), request.getDouble("1"), last.latitude, last.longitude) > range) {
                    continue;
                }
            }
            result.put(new JSONArray().put(ride.id).put(last.latitude).put(last.longitude).put(last.altitude)
                    .put(last.bearing).put(last.speed).put(last.date).put(ride.transportTypeId)
                    .put(ride.registrationPrefix).put(ride.registrationMark).put(ride.duration)
                    .put(ride.distance).put(ride.maximumSpeed).put(ride.maximumAltitude).put(ride.username));
        }
        return result;
    }

    /**
     * Haversine distance on a sphere of radius 6371 km.
     */
    private static double kilometres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        // Two points one degree of latitude apart on a meridian give 6371 × π / 180, about 111.2
        // km.
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    /**
     * parts: getuserrideslight, page, transport type id or "null", minimum and maximum start day
     * (yyyy-MM-dd) or "null", minimum and maximum duration in seconds (0: no bound).
     */
    private JSONArray userRides(User user, String[] parts) throws JSONException {
        // With rootUrl "/app", "/app/getuserrideslight/2/null/2020-01-01/null/0/3600" asks for
        // page 2 of rides of any type starting on or after that day and lasting at most an hour.
        String type = parts[2];
        String minimumDay = parts[3];
        String maximumDay = parts[4];
        long minimumDuration = Long.parseLong(parts[5]);
        long maximumDuration = Long.parseLong(parts[6]);

        List<Ride> selected = new ArrayList<>();
        for (Ride ride : rides.values()) {
            // The day is the first ten characters of start, compared as a string, which orders
            // yyyy-MM-dd days correctly; both bounds are inclusive.
            String day = ride.start.substring(0, 10);
            if (ride.username.equals(user.username)
                    && ("null".equals(type) || Integer.parseInt(type) == ride.transportTypeId)
                    && ("null".equals(minimumDay) || day.compareTo(minimumDay) >= 0)
                    && ("null".equals(maximumDay) || day.compareTo(maximumDay) <= 0)
                    && (minimumDuration == 0 || ride.duration >= minimumDuration)
                    && (maximumDuration == 0 || ride.duration <= maximumDuration)) {
                selected.add(ride);
            }
        }
        // Newest first
        selected.sort((a, b) -> a.start.equals(b.start) ? b.id - a.id : b.start.compareTo(a.start));

        // Rounds up: 12 rides give (12 + 4) / 5 = 3 pages, and none gives 0.
        int pageCount = (selected.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        // The page is clamped to 1..pageCount; with no rides it becomes 1 and the reply is [1, 0].
        int page = Math.max(1, Math.min(Integer.parseInt(parts[1]), pageCount));
        JSONArray result = new JSONArray().put(page).put(pageCount);
        for (Ride ride : selected.subList(Math.min((page - 1) * PAGE_SIZE, selected.size()),
                Math.min(page * PAGE_SIZE, selected.size()))) {
            // Numbers go as strings here, and the registration mark comes before the prefix, the
            // other way round from runningRides.
            result.put(new JSONArray().put(ride.id).put(String.valueOf(ride.transportTypeId)).put(ride.start)
                    .put(String.valueOf(ride.duration)).put(String.valueOf(ride.distance))
                    .put(String.valueOf(ride.maximumSpeed)).put(String.valueOf(ride.maximumAltitude))
                    .put(String.valueOf(ride.ascendingElevation)).put(String.valueOf(ride.descendingElevation))
                    .put(String.valueOf(ride.caloriesBurned)).put(ride.registrationMark).put(ride.registrationPrefix));
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------
    // State
    // ---------------------------------------------------------------------------------------

    private static final class Session {
        /**
         * Username stays null until logIn succeeds; csrfToken is set by externallogin,
         * registrationToken by externalregister.
         */
        final String id;
        String username;
        String csrfToken;
        String registrationToken;

        Session(String id) {
            this.id = id;
        }
    }

    private static final class User {
        final String username;
        final String password;
        final String email;
        String firstName = "";
        String lastName = "";
        String birthday = "";
        String country = "";
        String address = "";
        int height;
        int weight;
        String gender = "";
        int remainingRides;

        User(String username, String password, String email) {
            this.username = username;
            this.password = password;
            this.email = email;
        }

        /**
         * An empty field goes out as JSON null; first and last name do not pass through here, so
         * they go out as empty strings.
         */
        private static Object orNull(String value) {
            return value.isEmpty() ? JSONObject.NULL : value;
        }

        /** 0 username, 1 e-mail, 2 first and 3 last name, 4 birthday, 5 country, 6 address,
         *  7 height, 8 weight, 9 gender letter, 10 remaining rides. */
        JSONArray profileJson() throws JSONException {
            return new JSONArray().put(username).put(email).put(firstName).put(lastName).put(orNull(birthday))
                    .put(orNull(country)).put(orNull(address)).put(height).put(weight).put(orNull(gender))
                    .put(remainingRides);
        }
    }

    private static final class Spot {
        final double latitude;
        final double longitude;
        final double altitude;
        final double bearing;
        final double speed;
        final String date;

        Spot(double latitude, double longitude, double altitude, double bearing, double speed, String date) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.altitude = altitude;
            this.bearing = bearing;
            this.speed = speed;
            this.date = date;
        }

        @Override
        public boolean equals(Object o) {
            // The same date, latitude and longitude make two spots equal; hashCode uses only the
            // date, which equal spots share.
            return o instanceof Spot && ((Spot) o).date.equals(date) && ((Spot) o).latitude == latitude
                    && ((Spot) o).longitude == longitude;
        }

        @Override
        public int hashCode() {
            return date.hashCode();
        }
    }

    private static final class Ride {
        final int id;
        final String username;
        final String token;
        /**
         * True only for a ride made by newride, until finishride or synchronizeride.
         */
        boolean running;
        String start;
        int transportTypeId;
        String registrationPrefix = "";
        String registrationMark = "";
        long duration;
        double distance;
        double maximumSpeed;
        double maximumAltitude;
        double ascendingElevation;
        double descendingElevation;
        double caloriesBurned;
        final List<Spot> spots = new ArrayList<>();

        Ride(int id, String username, String token) {
            this.id = id;
            this.username = username;
            this.token = token;
        }

        /** Reads duration, distance, maximum speed and altitude, ascent, descent and calories
         *  from the keys first to first + 6. */
        void setTotals(JSONObject request, int first) {
            // Every call overwrites all seven totals; an absent key, or a value that is not a
            // number, gives 0.
            duration = request.optLong(String.valueOf(first));
            distance = request.optDouble(String.valueOf(first + 1), 0);
            maximumSpeed = request.optDouble(String.valueOf(first + 2), 0);
            maximumAltitude = request.optDouble(String.valueOf(first + 3), 0);
            ascendingElevation = request.optDouble(String.valueOf(first + 4), 0);
            descendingElevation = request.optDouble(String.valueOf(first + 5), 0);
            caloriesBurned = request.optDouble(String.valueOf(first + 6), 0);
        }

        /**
         * One six-value row per spot in list order, as getspotslight returns them.
         */
        JSONArray spotsJson() throws JSONException {
            JSONArray result = new JSONArray();
            for (Spot spot : spots) {
                result.put(new JSONArray().put(spot.latitude).put(spot.longitude).put(spot.altitude)
                        .put(spot.bearing).put(spot.speed).put(spot.date));
            }
            return result;
        }
    }
}
