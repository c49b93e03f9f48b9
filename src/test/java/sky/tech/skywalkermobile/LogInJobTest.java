/*
 * Checks logging in and out against the stub server. A good login stores one SkyWalkerAccountType
 * account with a PHPSESSID token, saves the profile and swaps the drawer's login item for logout.
 * Other tests open the login screen with addAccountLogInScreen and check a wrong password, a
 * rotation while the request is pending, and a profile fetch that fails after the account is
 * stored. Held tasks let a test choose when background work runs relative to recreation or a
 * server reset.
 */
package sky.tech.skywalkermobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static sky.tech.skywalkermobile.AppTestSupport.*;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import skyserver.StubServer;

import sky.tech.skywalkermobile.profilemanager.SWProfileManager;

/** Jobs 4 and 5: log in from the drawer, and log out. */
@RunWith(RobolectricTestRunner.class)
public class LogInJobTest {

    /**
     * The profile test resets this server to drop the session between login and profile fetch.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = server();
    }

    @Test
    public void logInStoresAccountTokenAndProfileThenLogOut() throws Exception {
        SkyWalkerMobileActivity main = startMain().get();
        NavigationView drawer = main.findViewById(R.id.left_drawer);
        assertNotNull(drawer.getMenu().findItem(R.id.login_menu_item));

        logIn(main, "pilote", "pilote123");

        // The account, its session token and the saved profile's e-mail are what the login leaves
        // behind.
        AccountManager accountManager = AccountManager.get(app());
        Account[] accounts = accountManager.getAccountsByType("SkyWalkerAccountType");
        assertEquals(1, accounts.length);
        assertEquals("pilote", accounts[0].name);
        assertNotNull(accountManager.peekAuthToken(accounts[0], "PHPSESSID"));
        assertEquals("pilote@example.org", SWProfileManager.read(app()).getEmail());
        assertNotNull(drawer.getMenu().findItem(R.id.logout_menu_item));
        assertNull(drawer.getMenu().findItem(R.id.login_menu_item));
        TextView email = main.findViewById(R.id.email);
        assertEquals("pilote", email.getText().toString());
        // Drawn, not only set: in the open drawer the whole header shows.
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        // getGlobalVisibleRect fills in only the visible part, so a height equal to the view's own
        // means no part of the text is clipped.
        Rect shown = new Rect();
        assertTrue(email.getGlobalVisibleRect(shown));
        assertEquals(email.getHeight(), shown.height());

        // Logging out restores the login item and clears the header text.
        drawerItem(main, R.id.logout_menu_item);
        assertNotNull(drawer.getMenu().findItem(R.id.login_menu_item));
        assertNull(drawer.getMenu().findItem(R.id.logout_menu_item));
        assertEquals("", text(main, R.id.email));
    }

    @Test
    public void wrongPasswordShowsErrorAndStoresNoAccount() throws Exception {
        startMain();
        Response response = new Response();
        ActivityController<LogInActivity> logIn = addAccountLogInScreen(response);
        typeCredentials(logIn.get(), "pilote", "wrong");
        waitFor("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                        .contains("Nom d'utilisateur ou mot de passe incorrect"));
        // The login screen stays open with the error, and no account is added.
        assertFalse(logIn.get().isFinishing());
        assertEquals(0, AccountManager.get(app()).getAccountsByType("SkyWalkerAccountType").length);

        // Closed with the back key, it stays closed when the screen is recreated
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        logIn.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void logInGoesOnAcrossARotationAndHandsBackNoPassword() throws Exception {
        startMain();
        // Tasks are held before the screen starts, so the login request is still pending when the
        // configuration changes to landscape.
        List<Runnable> held = holdTasks();
        Response response = new Response();
        ActivityController<LogInActivity> logIn = addAccountLogInScreen(response);
        typeCredentials(logIn.get(), "pilote", "pilote123");
        RuntimeEnvironment.setQualifiers("+land");
        logIn.configurationChange();

        runHeldUntil(held, "login", () -> logIn.get().isFinishing());
        // The account name is handed back, but neither the response bundle nor the result intent
        // may carry the password.
        assertEquals("pilote", response.result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertFalse(response.result.containsKey(LogInActivity.KEY_PASSWORD));
        assertFalse(shadowOf(logIn.get()).getResultIntent().hasExtra(LogInActivity.KEY_PASSWORD));
    }

    @Test
    public void failedProfileFetchShowsTheErrorInsteadOfLoadingForever() throws Exception {
        startMain();
        List<Runnable> held = holdTasks();
        ActivityController<LogInActivity> logIn = addAccountLogInScreen(new Response());
        typeCredentials(logIn.get(), "pilote", "pilote123");
        // The account is stored first; the reset then makes the profile request that follows fail.
        runHeldUntil(held, "account stored", () -> AccountManager.get(app()).getAccountsByType("SkyWalkerAccountType").length == 1);
        // The server forgets the session before the profile is asked for
        server.reset();

        runHeldUntil(held, "error", () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Erreur de connexion"));
        // Only the error dialog may show, so the loading dialog must have closed, and the screen
        // stays open for another try.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        assertFalse(logIn.get().isFinishing());
    }
}
