/*
 * Answers the account framework's requests for the app's accounts with a Bundle that holds either
 * a finished result or, under KEY_INTENT, an Intent for LogInActivity. The framework starts that
 * intent, and LogInActivity reports back through the AccountAuthenticatorResponse carried in its
 * extras. addAccount always goes through the login screen. getAuthToken goes there only when no
 * token is cached for the account and token type. The remaining callbacks refuse the request,
 * return null, or report that no feature is present.
 */
package sky.tech.skywalkermobile.accountmanager;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import sky.tech.skywalkermobile.LogInActivity;

/**
 * The authenticator of the SkyWalkerAccountType accounts. AccountManager calls it to add an
 * account or to get a session token; both open LogInActivity when the user must log in.
 */
public class SWAccountAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Used both to build the LogInActivity intents and to reach AccountManager for the cached
     * token.
     */
    private final Context context;

    public SWAccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures, Bundle options) {
        // No account is created here. The intent carries the response so that LogInActivity can
        // hand its result to the waiting caller. KEY_IS_ADDING_NEW_ACCOUNT set to true marks this
        // path apart from the re-login that getAuthToken starts, which passes an account name
        // instead of an account type.
        Intent intent = new Intent(context, LogInActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra(LogInActivity.KEY_ACCOUNT_TYPE, accountType);
        intent.putExtra(LogInActivity.KEY_AUTH_TYPE, authTokenType);
        intent.putExtra(LogInActivity.KEY_IS_ADDING_NEW_ACCOUNT, true);

        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    /**
     * Returns the stored token, or the login screen when the account has none.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle options) {
        // peekAuthToken only reads the token cached for this account and type, and does not call
        // back into this authenticator, so this method cannot recurse into itself.
        String authToken = AccountManager.get(context).peekAuthToken(account, authTokenType);

        Bundle bundle = new Bundle();
        // TextUtils.isEmpty treats null and "" alike, so an account with no token and one whose
        // token is empty both go to the login screen.
        if (!TextUtils.isEmpty(authToken)) {
            bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            bundle.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return bundle;
        }

        // This intent names the existing account and leaves out KEY_IS_ADDING_NEW_ACCOUNT, so
        // LogInActivity logs that account in again instead of adding one.
        Intent intent = new Intent(context, LogInActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra(LogInActivity.KEY_ACCOUNT_NAME, account.name);
        intent.putExtra(LogInActivity.KEY_AUTH_TYPE, authTokenType);
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Any request to edit account properties ends in this exception.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The label shown for a token type is the type string itself, for example "PHPSESSID".
        return authTokenType;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                    String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle bundle = new Bundle();
        // The answer is false for every list of features, including an empty one.
        bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return bundle;
    }
}
