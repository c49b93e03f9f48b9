/*
 * Checks the drawer's profile item. Logged in, it starts ProfileActivity, which first fills its
 * fields from the stored profile and then replaces them with the server's copy. A log-in cancelled
 * from the profile item must leave nothing pending, so a later log-in opens no profile. Offline,
 * the item starts ProfileActivity at once, with no log-in step.
 */
package sky.tech.skywalkermobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static sky.tech.skywalkermobile.AppTestSupport.*;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 12: the profile, from the server when online, straight from storage offline. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobTest {

    @Before
    public void setUp() throws Exception {
        server();
    }

    @Test
    public void showsStoredProfileThenServerCopyWithUnlimitedRides() throws Exception {
        SkyWalkerMobileActivity main = startMain().get();
        logIn(main, "illimite", "illimite123");

        drawerItem(main, R.id.profile_menu_item);
        // The drawer item only records the intent. The test builds ProfileActivity itself from
        // that intent, so its server request starts while tasks are held.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), started.getComponent().getClassName());
        // The server's answer is held back until the stored profile has been seen.
        List<Runnable> held = holdTasks();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, started).setup().get();

        assertEquals("illimite@example.org", text(profile, R.id.profile_email));
        assertEquals("Femme", text(profile, R.id.profile_gender));
        assertEquals("02/03/1990", text(profile, R.id.profile_birthday));
        assertEquals("Non renseigné", text(profile, R.id.profile_address));
        // "..." stays shown until the server copy arrives, which is what the wait below polls for.
        assertEquals("...", text(profile, R.id.profile_rides_remaining));

        releaseTasks(held);
        waitFor("server profile", () -> !text(profile, R.id.profile_rides_remaining).equals("..."));
        assertEquals("Illimité", text(profile, R.id.profile_rides_remaining));
        // An account with unlimited rides is not offered the button to buy more.
        assertEquals(View.GONE, profile.findViewById(R.id.buy_rides).getVisibility());
        assertEquals("165 cm", text(profile, R.id.profile_height));
    }

    @Test
    public void cancelledLogInFromProfileOpensNoProfileAtTheNextLogIn() throws Exception {
        SkyWalkerMobileActivity main = startMain().get();
        drawerItem(main, R.id.profile_menu_item);
        Response cancelled = new Response();
        // The log-in screen opened for the profile is cancelled, and its result is run on the main
        // screen.
        clickButton(addAccountLogInScreen(cancelled).get(), R.string.button_cancel);
        main.run(future(cancelled));

        logIn(main, "pilote", "pilote123");
        // A later successful log-in must start no activity, so the profile request ended with the
        // cancel.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void offlineOpensStraightAway() throws Exception {
        SkyWalkerMobileActivity main = startMain().get();
        offline();

        // No log-in screen is asked for here; the next started activity is the profile itself.
        drawerItem(main, R.id.profile_menu_item);

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), started.getComponent().getClassName());
    }
}
