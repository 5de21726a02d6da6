/*
 * Account authenticator that the platform AccountManager calls for this app's account type. Adding
 * an account, and failing to obtain a token, both answer with an intent for
 * ActivityAuthentication. That intent carries the authenticator response so the screen can reply
 * to the original caller. Tokens are issued only for the type "Normal": a cached token is returned
 * first, otherwise one is made from the stored password by the shared token provider. The
 * remaining requests are answered with null or a false result.
 */
package sollerix.lib.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Implementation of AbstractAccountAuthenticator that hands out auth tokens
 * and sends the user to ActivityAuthentication when credentials are needed.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {
    /**
     * Used to build the intents, to get the AccountManager and to resolve string resources.
     */
    private final Context context;

    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures, Bundle options) {
        final Bundle reply;
        final Intent intent = new Intent(context, ActivityAuthentication.class);
        intent.putExtra("ACCOUNT_TYPE", accountType);
        intent.putExtra("AUTH_TYPE", authTokenType);
        intent.putExtra("IS_ADDING_ACCOUNT", true);
        // The response travels inside the intent so that the activity it starts can send its
        // result back to the caller that asked for the new account.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        reply = new Bundle();
        reply.putParcelable(AccountManager.KEY_INTENT, intent);
        return reply;
    }


    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }


    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }


    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        // Any token type other than "Normal" gets an error bundle instead of a token or an intent.
        if (!authTokenType.equals("Normal")) {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }

        AccountManager accountMan = AccountManager.get(context);
        // peekAuthToken returns only a token already cached by the AccountManager; it does not
        // call back into this authenticator.
        String authToken = accountMan.peekAuthToken(account, authTokenType);

        // Lets give another try to authenticate the user
        if (TextUtils.isEmpty(authToken)) {
            final String password = accountMan.getPassword(account);
            if (password != null) {
                try {
                    // With the RandomTokenProvider that AccountType holds, the result is a new
                    // random UUID, and the password only has to be non-null. A failure leaves the
                    // token empty, which leads to the login prompt below.
                    authToken = AccountType.tokenProvider.generateToken(account.name, password, null, authTokenType);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }
        // If we get an authToken - we return it
        if (!TextUtils.isEmpty(authToken)) {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return result;
        }

        // Otherwise re-prompt the user for credentials via ActivityAuthentication.
        final Intent intent = new Intent(context, ActivityAuthentication.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra("ACCOUNT_TYPE", account.type);
        intent.putExtra("AUTH_TYPE", authTokenType);
        intent.putExtra("ACCOUNT_NAME", account
                .name);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }


    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // Identify the authToken type.
        return "Normal".equals(authTokenType) ? context.getString(AccountType.accountDescription) : authTokenType;
    }


    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        final Bundle result = new Bundle();
        // Answers false for any list of features, including an empty one.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }


    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle loginOptions) {

        return null;
    }
}
