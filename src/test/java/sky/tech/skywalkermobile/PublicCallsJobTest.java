/*
 * Runs the log-in, profile, log-out and registration tasks against the server, using the app's
 * server settings read from resources. profile() and register() start a task, poll until its
 * callback has set a code, and return that code, so each call holds the test until the task has
 * answered. logOutEndsTheSession brackets the log-out with profile requests, which answer SUCCESS
 * before and FORBIDDEN after. The registration test checks two cases: a new user who can then log
 * in, and a refused request whose text gathers all three of the server's error messages.
 */
package sky.tech.skywalkermobile;

import static org.junit.Assert.*;
import static sky.tech.skywalkermobile.AppTestSupport.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import sky.tech.skywalkermobile.model.Profile;
import sky.tech.skywalkermobile.networkmanager.ResponseCode;
import sky.tech.skywalkermobile.networkmanager.protocol.LogInTask;
import sky.tech.skywalkermobile.networkmanager.protocol.LogOutTask;
import sky.tech.skywalkermobile.networkmanager.protocol.ProfileTask;
import sky.tech.skywalkermobile.networkmanager.protocol.RegisterTask;

/** Job 15: LogOutTask and RegisterTask reach the server and report the mapped ResponseCode. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsJobTest {

    private String address;
    private String port;
    private String root;

    @Before
    public void setUp() throws Exception {
        server();
        // The main screen installs the cookie handler the tasks rely on.
        startMain();
        address = app().getString(R.string.server_address);
        port = app().getString(R.string.server_https_port);
        root = app().getString(R.string.server_root_url);
    }

    /**
     * The callback may run on another thread, hence the AtomicReference. It stays null until the
     * task answers, and that null is what the wait polls on.
     */
    private ResponseCode profile() {
        AtomicReference<ResponseCode> code = new AtomicReference<>();
        new ProfileTask((ResponseCode responseCode, Profile profile) -> code.set(responseCode),
                app().getResources().openRawResource(R.raw.skywalker)).start(address, port, root);
        waitFor("profile", () -> code.get() != null);
        return code.get();
    }

    private ResponseCode register(String username, String email, String password, String confirmed) {
        AtomicReference<ResponseCode> code = new AtomicReference<>();
        new RegisterTask(code::set, app().getResources().openRawResource(R.raw.skywalker))
                .start(address, port, root, username, email, password, confirmed);
        waitFor("register", () -> code.get() != null);
        return code.get();
    }

    @Test
    public void logOutEndsTheSession() {
        // process is called straight on the test thread with a null callback and returns its code
        // directly, unlike the started tasks.
        assertEquals(ResponseCode.LOGIN_SIGNIN_SUCCESS, new LogInTask(null).process(address, port, root, "pilote", "pilote123"));
        assertEquals(ResponseCode.SUCCESS, profile());

        AtomicReference<ResponseCode> code = new AtomicReference<>();
        new LogOutTask(code::set, app().getResources().openRawResource(R.raw.skywalker)).start(address, port, root);
        waitFor("logout", () -> code.get() != null);

        assertEquals(ResponseCode.SUCCESS, code.get());
        // After log-out the same profile request is refused, so the session has ended.
        assertEquals(ResponseCode.FORBIDDEN, profile());
    }

    @Test
    public void registerCreatesTheUserOrReportsTheServerErrors() {
        // Password and confirmation match, so registration succeeds and the new account can log in
        // right away.
        assertEquals(ResponseCode.LOGIN_SIGNIN_SUCCESS, register("nouveau", "nouveau@example.org", "secret", "secret"));
        assertEquals(ResponseCode.LOGIN_SIGNIN_SUCCESS, new LogInTask(null).process(address, port, root, "nouveau", "secret"));

        // Three errors at once: a taken name, an empty e-mail and a confirmation that differs.
        // Each assert below passes the text as its message, so a failure shows what the server
        // said.
        ResponseCode refused = register("pilote", "", "a", "b");
        // A refusal maps to UNKNOWN_ERROR, and the server's messages are carried in getText().
        assertEquals(ResponseCode.UNKNOWN_ERROR, refused);
        assertTrue(refused.getText(), refused.getText().contains("Le nom d'utilisateur est déjà utilisé."));
        assertTrue(refused.getText(), refused.getText().contains("Veuillez saisir une adresse e-mail."));
        assertTrue(refused.getText(), refused.getText().contains("Les deux mots de passe ne sont pas identiques."));
    }
}
