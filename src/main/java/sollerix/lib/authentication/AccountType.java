/*
 * Supplies the account type string, read once from resources and then cached, together with the
 * description resource and the token provider used by the authenticator.
 */
package sollerix.lib.authentication;

import sollerix.lib.AppBase;
import sollerix.lib.R;

public class AccountType {
    private static String accountName;
    static final int accountDescription = R.string.account_description;
    static final TokenProvider tokenProvider = new RandomTokenProvider();

    public static String getAccountType() {
        if (accountName == null) {
            accountName = AppBase.getContext().getString(R.string.account_name);
        }
        return accountName;
    }
}
