/*
 * Signs a user in for the Android account manager. The login task reports through
 * logInTaskExecuted; success or a timeout goes on to finishLogin, which stores the account, sets
 * the authenticator result and starts a profile fetch. profileTaskExecuted then saves the profile
 * and finishes with RESULT_OK and the shared result intent. Other failures show an error dialog
 * and keep the screen open. Loading and error dialogs are parceled across recreation and rebound
 * to each new instance.
 */
package sky.tech.skywalkermobile;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import sky.tech.skywalkermobile.model.Profile;
import sky.tech.skywalkermobile.networkmanager.ResponseCode;
import sky.tech.skywalkermobile.networkmanager.protocol.LogInTask;
import sky.tech.skywalkermobile.networkmanager.protocol.ProfileTask;
import sky.tech.skywalkermobile.profilemanager.SWProfileManager;
import sky.tech.skywalkermobile.utils.AnalyticsApplication;

public class LogInActivity extends AccountAuthenticatorActivity implements LogInTask.LogInTaskCallBack, ProfileTask.ProfileTaskCallBack {
    /**
     * Extras read from the launching intent: the prefilled user name, account type, token type and
     * whether a new account is being added.
     */
    public final static String KEY_ACCOUNT_NAME = "ACCOUNT_NAME";
    public final static String KEY_ACCOUNT_TYPE = "ACCOUNT_TYPE";
    public final static String KEY_AUTH_TYPE = "AUTH_TYPE";
    public final static String KEY_PASSWORD = "PASSWORD";
    public final static String KEY_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";
    /**
     * Error code put in the result bundle when login timed out but the flow still went on to store
     * the account.
     */
    public final static String TIMEOUT_ERROR_CODE = "-1";

    private final static String LOADING_DIALOG = "sky.tech.skywalkermobile.LogInActivity.loadingDialog";
    private final static String ERROR_DIALOG = "sky.tech.skywalkermobile.LogInActivity.errorDialog";

    /**
     * Result intent filled in logInTaskExecuted and returned from profileTaskExecuted, so both
     * callbacks must run on the same instance.
     */
    final Intent intent = new Intent();
    private InfoDialog loadingDialog;
    private InfoDialog errorDialog;

    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_log_in);

        String accountName = getIntent().getStringExtra(KEY_ACCOUNT_NAME);
        if (null != accountName) {
            TextView editText = (TextView) findViewById(R.id.usernameEditText);
            editText.setText(accountName);
        }

        // Restored dialogs keep their showing state; new ones start hidden.
        if (null != savedInstanceState) {
            loadingDialog = savedInstanceState.getParcelable(LOADING_DIALOG);
            errorDialog = savedInstanceState.getParcelable(ERROR_DIALOG);
        } else {
            loadingDialog = new InfoDialog();
            errorDialog = new InfoDialog();
        }

        // Each dialog needs a window bound to this instance before use. The loading dialog cannot
        // be closed by the user, only by the callbacks.
        loadingDialog.setActivity(this, false);
        errorDialog.setActivity(this, true);

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putParcelable(LOADING_DIALOG, loadingDialog);
        loadingDialog.saveInstance();
        savedInstanceState.putParcelable(ERROR_DIALOG, errorDialog);
        errorDialog.saveInstance();

        super.onSaveInstanceState(savedInstanceState);
    }

    /** Called when the user touches the button */
    public void onLogInDialogPositiveClick(View view) {
        String username = ((EditText) findViewById(R.id.usernameEditText)).getText().toString();
        String password = ((EditText) findViewById(R.id.passwordEditText)).getText().toString();

        String serverAddress = getResources().getString(R.string.server_address);
        String serverRootUrl = getResources().getString(R.string.server_root_url);
        String serverHttpsPort = getResources().getString(R.string.server_https_port);

        // The raw resource stream goes to the task along with the server settings. The task
        // answers through logInTaskExecuted.
        LogInTask logInTask = new LogInTask(this, getResources().openRawResource(R.raw.skywalker));
        logInTask.start(serverAddress, serverHttpsPort, serverRootUrl, username, password);

        // The loading dialog stays up until a callback dismisses it, either on an error or when
        // the profile fetch ends.
        loadingDialog.show(getResources().getText(R.string.login_loading_popup_title).toString(),
                getResources().getText(R.string.login_loading_popup_message).toString());
    }

    @Override
    public void logInTaskExecuted(ResponseCode responseCode, String authToken) {
        // HTTP and HTTPS timeouts are let through like a success, so the account is still stored;
        // every other failure code stops here with an error.
        if (ResponseCode.LOGIN_SIGNIN_SUCCESS != responseCode &&
            ResponseCode.HTTP_TIMEOUT != responseCode &&
            ResponseCode.HTTPS_TIMEOUT != responseCode) {
            errorDialog.show("Erreur", "Erreur de connexion :\n" + responseCode.getText());
            loadingDialog.dismiss();
        } else {
            String username = ((EditText) findViewById(R.id.usernameEditText)).getText().toString();
            String password = ((EditText) findViewById(R.id.passwordEditText)).getText().toString();

            String accountType = getIntent().getStringExtra(KEY_ACCOUNT_TYPE);
            if (null == accountType) {
                accountType = "SkyWalkerAccountType";
            }

            Bundle data = new Bundle();
            // A timeout is recorded in the bundle with TIMEOUT_ERROR_CODE and the response text,
            // next to the usual account fields.
            if (ResponseCode.HTTP_TIMEOUT == responseCode || ResponseCode.HTTPS_TIMEOUT == responseCode) {
                data.putString(AccountManager.KEY_ERROR_CODE, TIMEOUT_ERROR_CODE);
                data.putString(AccountManager.KEY_ERROR_MESSAGE, responseCode.getText());
            }
            data.putString(AccountManager.KEY_ACCOUNT_NAME, username);
            data.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
            data.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            // The password travels in the same bundle to finishLogin, which takes it out before that
            // bundle becomes the authenticator result and the activity result.
            data.putString(KEY_PASSWORD, password);

            intent.putExtras(data);

            finishLogin(intent);
        }
    }

    /** Called when the user touches the button */
    public void onLogInDialogNegativeClick(View view) {
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);

        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTracker.setScreenName("Screen~" + getClass());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void onRegisterButtonClicked(View view) {
        String serverAddress = getResources().getString(R.string.server_address);
        String serverRootUrl = getResources().getString(R.string.server_root_url);
        String serverHttpsPort = getResources().getString(R.string.server_https_port);

        Uri uri = Uri.parse("https://" + serverAddress + ":" + serverHttpsPort + serverRootUrl + "/register");

        Intent browser = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(browser);
    }

    /**
     * Stores the credentials in the account manager, sets the authenticator result from the
     * intent's extras and starts the profile request, whose answer arrives in profileTaskExecuted.
     */
    private void finishLogin(Intent intent) {
        String username = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        String accountType = intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
        String password = intent.getStringExtra(KEY_PASSWORD);
        intent.removeExtra(KEY_PASSWORD);

        final Account account = new Account(username, accountType);

        AccountManager accountManager = AccountManager.get(getBaseContext());
        // Adding a new account creates it with the password, stores the token under the requested
        // token type, and then removes the others.
        if (getIntent().getBooleanExtra(KEY_IS_ADDING_NEW_ACCOUNT, false)) {
            String authToken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);

            accountManager.addAccountExplicitly(account, password, null);
            accountManager.setAuthToken(account, getIntent().getStringExtra(KEY_AUTH_TYPE), authToken);

            // Asks to remove every other account of the same type whose name differs from the one
            // just added.
            Account[] accounts = accountManager.getAccountsByType(accountType);
            for (int i = 0; i < accounts.length; ++i) {
                if (false == accounts[i].name.equals(username)) {
                    accountManager.removeAccount(accounts[i], null, null);
                }
            }
        } else {
            // For an existing account only the stored password is updated; the token is not stored
            // here.
            accountManager.setPassword(account, password);
        }

        // The password extra was removed above, so the bundle passed as the authenticator result
        // holds only the name, type, token and any timeout error.
        setAccountAuthenticatorResult(intent.getExtras());

        String serverAddress = getResources().getString(R.string.server_address);
        String serverRootUrl = getResources().getString(R.string.server_root_url);
        String serverHttpsPort = getResources().getString(R.string.server_https_port);

        // Same server settings and raw resource as the login task.
        ProfileTask profileTask = new ProfileTask(this, getResources().openRawResource(R.raw.skywalker));
        profileTask.start(serverAddress, serverHttpsPort, serverRootUrl);
    }

    @Override
    public void profileTaskExecuted(ResponseCode responseCode, Profile profile) {
        // Only SUCCESS stores the profile, closes the loading dialog and finishes with the result
        // intent. Any other code shows the error and leaves the login screen open.
        if (ResponseCode.SUCCESS == responseCode) {
            SWProfileManager.write(getApplicationContext(), profile);

            loadingDialog.dismiss();

            setResult(RESULT_OK, intent);
            finish();
        } else {
            errorDialog.show("Erreur", "Erreur de connexion :\n" + responseCode.getText());
            loadingDialog.dismiss();
        }
    }

    public void lostPasswordClick(View view) {
        String serverAddress = getResources().getString(R.string.server_address);
        String serverRootUrl = getResources().getString(R.string.server_root_url);

        Uri uri = Uri.parse("https://" + serverAddress + serverRootUrl + "/resetting/request");

        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
    }
}
