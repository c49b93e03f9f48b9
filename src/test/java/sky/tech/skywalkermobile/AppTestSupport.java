package sky.tech.skywalkermobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import sky.tech.skywalkermobile.accountmanager.SWAccountAuthenticatorService;
import sky.tech.skywalkermobile.fragments.MapFragment;
import sky.tech.skywalkermobile.networkmanager.RideService;
import skyserver.StubServer;

/**
 * Android's part in the tests: the server replacement, GPS fixes, the account authenticator
 * binding, service starts and activity results, and waiting for the app's tasks.
 */
public final class AppTestSupport {

    private static long fixCount = 0;
    private static final List<SkyWalkerMobileActivity> started = new ArrayList<>();

    private AppTestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Brings up the server replacement with its initial state, and forgets the app's cookies. */
    public static StubServer server() throws Exception {
        StubServer server = StubServer.ensureStarted(
                Integer.parseInt(app().getString(R.string.server_https_port)), app().getString(R.string.server_root_url));
        server.reset();
        // The activities of earlier tests were never destroyed, so their refresh timers still run.
        for (SkyWalkerMobileActivity main : started) {
            Field timer = SkyWalkerMobileActivity.class.getDeclaredField("timer");
            timer.setAccessible(true);
            ((Timer) timer.get(main)).cancel();
        }
        started.clear();
        CookieHandler.setDefault(null);
        RideService.isServiceStarted = false;
        return server;
    }

    /** Idles the main looper until the condition holds, as the app's tasks finish. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(15);
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Holds the app's background tasks from now on, for runHeldUntil to run them. */
    public static List<Runnable> holdTasks() {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Runs the held tasks in turn, each with its result on the main thread, until the condition holds. */
    public static void runHeldUntil(List<Runnable> held, String what, BooleanSupplier condition) {
        while (!condition.getAsBoolean()) {
            assertFalse("no task left before " + what, held.isEmpty());
            held.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Stops holding: the held tasks run now, and later ones as usual. */
    public static void releaseTasks(List<Runnable> held) {
        ShadowPausedAsyncTask.reset();
        held.forEach(Runnable::run);
    }

    public static ActivityController<SkyWalkerMobileActivity> startMain() {
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<SkyWalkerMobileActivity> controller =
                Robolectric.buildActivity(SkyWalkerMobileActivity.class).setup();
        started.add(controller.get());
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** A GPS fix as the device gives it: 6 s after the previous one, as the app asks for. */
    public static void fix(double latitude, double longitude, double altitude, float speed, float bearing) {
        fixCount++;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setSpeed(speed);
        location.setBearing(bearing);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis() + fixCount * 6000);
        location.setElapsedRealtimeNanos(fixCount * 6_000_000_000L);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends android.support.v4.app.Fragment> T page(SkyWalkerMobileActivity main, int position) {
        ViewPager pager = main.findViewById(R.id.pager);
        @SuppressWarnings("unchecked")
        T page = (T) ((ScreenSlidePagerAdapter) pager.getAdapter()).getRegisteredFragment(position);
        return page;
    }

    public static GoogleMap map(SkyWalkerMobileActivity main) {
        MapFragment mapFragment = page(main, 0);
        return ((SupportMapFragment) mapFragment.getChildFragmentManager()
                .findFragmentById(R.id.map_container)).getMap();
    }

    /** The result an AccountAuthenticatorActivity hands back to the system. */
    public static final class Response extends IAccountAuthenticatorResponse.Stub {
        public Bundle result;
        public int errorCode;

        @Override
        public void onResult(Bundle bundle) {
            result = bundle;
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            errorCode = code;
            result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, message);
        }
    }

    /**
     * What Android does on addAccount: binds the app's authenticator, asks it to add an account
     * and starts the login screen it returns.
     */
    public static ActivityController<LogInActivity> addAccountLogInScreen(Response response) throws Exception {
        shadowOf(app()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        ServiceController<SWAccountAuthenticatorService> service =
                Robolectric.buildService(SWAccountAuthenticatorService.class).create();
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                service.get().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        Response intentResponse = new Response();
        authenticator.addAccount(intentResponse, "SkyWalkerAccountType", "PHPSESSID", null, new Bundle());
        Intent logInIntent = intentResponse.result.getParcelable(AccountManager.KEY_INTENT);
        logInIntent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, new AccountAuthenticatorResponse(response));
        return Robolectric.buildActivity(LogInActivity.class, logInIntent).setup();
    }

    /** Types the credentials and presses the login button. */
    public static void typeCredentials(LogInActivity logIn, String username, String password) {
        ((EditText) logIn.findViewById(R.id.usernameEditText)).setText(username);
        ((EditText) logIn.findViewById(R.id.passwordEditText)).setText(password);
        clickButton(logIn, R.string.button_login);
    }

    /** Clicks the button of this activity that shows this text. */
    public static void clickButton(Activity activity, int text) {
        View button = findButton(activity.getWindow().getDecorView(), activity.getString(text));
        assertTrue("no button " + activity.getString(text), button != null && button.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findButton(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Logs in from the drawer as this user, doing Android's part of addAccount. */
    public static void logIn(SkyWalkerMobileActivity main, String username, String password) throws Exception {
        drawerItem(main, R.id.login_menu_item);
        Response response = new Response();
        ActivityController<LogInActivity> logIn = addAccountLogInScreen(response);
        typeCredentials(logIn.get(), username, password);
        waitFor("login", () -> response.result != null);
        main.run(future(response));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes the device off the network, as the app's connectivity check sees it. */
    public static void offline() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The text this screen shows in the TextView with this id. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The title of the dialog the app showed last, if it is a support AlertDialog and shows. */
    public static String dialogTitle() {
        if (!(ShadowDialog.getLatestDialog() instanceof AlertDialog) || !ShadowDialog.getLatestDialog().isShowing()) {
            return null;
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Presses the positive or negative button of the dialog the app showed last. */
    public static void answerDialog(boolean positive) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(positive ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps this item of the main screen's drawer. */
    public static void drawerItem(SkyWalkerMobileActivity main, int id) {
        NavigationView drawer = main.findViewById(R.id.left_drawer);
        assertTrue("no drawer item " + id, drawer.getMenu().performIdentifierAction(id, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The future AccountManager hands to the callback: a cancelled request throws there. */
    public static AccountManagerFuture<Bundle> future(final Response response) {
        return new AccountManagerFuture<Bundle>() {
            public boolean cancel(boolean b) {
                return false;
            }

            public boolean isCancelled() {
                return false;
            }

            public boolean isDone() {
                return true;
            }

            public Bundle getResult() throws OperationCanceledException {
                if (response.errorCode == AccountManager.ERROR_CODE_CANCELED) {
                    throw new OperationCanceledException("canceled");
                }
                return response.result;
            }

            public Bundle getResult(long l, TimeUnit t) throws OperationCanceledException {
                return getResult();
            }
        };
    }

    /**
     * Hands an activity's result back to the activity that asked for it. The looper is not idled:
     * a service that the result starts gets its start command first, as on a device.
     */
    public static void giveResult(Activity requester, Intent request, int resultCode, Intent data) {
        shadowOf(requester).receiveResult(request, resultCode, data);
    }

    /** Android's part for the ride service: binding and each start command. */
    public static ServiceController<RideService> rideService() {
        ServiceController<RideService> service = Robolectric.buildService(RideService.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), RideService.class), service.get().onBind(null));
        return service;
    }

    public static void deliverStartedServices(ServiceController<RideService> service) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
