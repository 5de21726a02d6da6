/*
 * Holds the signed-in user's profile and credentials, and maps them to and from AccountManager
 * user data. getInstance builds a process-wide copy from the first account of this app's type, or
 * returns null when there is none. clearInstance drops that copy so the next getInstance reloads
 * it, and then calls PositionUploader.configure. toBundle writes the same keys that
 * loadFromManager reads, so the key strings on both sides must match.
 */
package sollerix.lib.authentication;

import sollerix.lib.AppBase;
import sollerix.lib.tracking.PositionUploader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.text.TextUtils;

public class AccountInfo {
    /**
     * Cached result of loadFromManager; while no account exists it stays null, and every
     * getInstance call looks it up again.
     */
    private static AccountInfo instance;
    private String accountName = "";
    private boolean validated;
    private int version;
    private long createdTime;
    private String firstName = "";
    private String lastName = "";
    private String mail = "";
    private String password = "";
    /**
     * Null until setLicenses receives a non-null string; getLicenses turns null into an empty
     * array.
     */
    private String[] licenses;
    private String token = "";

    /*
     **************************************************************************
     * Constructors
     */

    public AccountInfo() {
    }

    /*
     **************************************************************************
     * Static Methods
     */


    public static void clearInstance() {
        instance = null;
        PositionUploader.configure();
    }


    public static AccountInfo getInstance() {
        if (instance == null) {
            instance = loadFromManager();
        }
        return instance;
    }


    /**
     * Every value is stored as a string, because AccountManager user data holds strings: version
     * and created time as decimal text, validated as "1" or "0", licenses joined with commas. The
     * token is stored under both the standard auth token key and "USER_ACOUNT_TOKEN";
     * loadFromManager reads it back from the second.
     */
    public static Bundle toBundle(AccountInfo info) {
        Bundle data = new Bundle();
        data.putString(AccountManager.KEY_ACCOUNT_TYPE, AccountType.getAccountType());
        data.putString("KEY_ACCOUNT_VERSION", Integer.toString(info.version));
        data.putString(AccountManager.KEY_AUTHTOKEN, info.token);
        data.putString("USER_ACOUNT_TOKEN", info.token);
        data.putString(AccountManager.KEY_ACCOUNT_NAME, info.getAccountName());
        data.putString(AccountManager.KEY_PASSWORD, info.password);
        data.putString("USER_MAIL", info.mail);
        data.putString("USER_ACOUNT_NAME_FIRST", info.getFirstName());
        data.putString("USER_ACOUNT_NAME_LAST", info.getLastName());
        data.putString("USER_CREATED", Long.toString(info.createdTime));
        data.putString("USER_VALIDATED", info.validated ? "1" : "0");
        // An empty license array joins to "", which setLicenses later splits into one empty string
        // rather than an empty array.
        data.putString("USER_LICENSES", TextUtils.join(",", info.getLicenses()));
        return data;
    }

    /**
     * Returns the default when the value is missing or not a number, since parseInt throws on both
     * null and bad text; getLongUserData behaves the same way for long values.
     */
    private static int getIntUserData(AccountManager am, Account account, String key, int defaultValue) {
        try {
            return Integer.parseInt(am.getUserData(account, key));
        } catch (Exception ex) {
        }
        return defaultValue;
    }

    private static long getLongUserData(AccountManager am, Account account, String key, long defaultValue) {
        try {
            return Long.parseLong(am.getUserData(account, key));
        } catch (Exception ex) {
        }
        return defaultValue;
    }

    private static AccountInfo loadFromManager() {
        AccountManager am = AccountManager.get(AppBase.getContext());
        // Only the first account of the type is read, and any further ones are ignored. The
        // password comes from user data under KEY_PASSWORD, where toBundle stores it.
        Account[] all = am.getAccountsByType(AccountType.getAccountType());
        AccountInfo info = null;
        if (all.length > 0) {
            Account account = all[0];
            info = new AccountInfo();
            info.setAccountName(account.name);
            info.setPassword(am.getUserData(account, AccountManager.KEY_PASSWORD));
            info.setVersion(getIntUserData(am, account, "KEY_ACCOUNT_VERSION", 0));
            info.setToken(am.getUserData(account, "USER_ACOUNT_TOKEN"));
            info.setMail(am.getUserData(account, "USER_MAIL"));
            info.setFirstName(am.getUserData(account, "USER_ACOUNT_NAME_FIRST"));
            info.setLastName(am.getUserData(account, "USER_ACOUNT_NAME_LAST"));
            info.setCreatedTime(getLongUserData(am, account, "USER_CREATED", 0));
            info.setValidated(am.getUserData(account, "USER_VALIDATED").equals("1"));
            info.setLicenses(am.getUserData(account, "USER_LICENSES"));
        }
        return info;
    }

    /*
     **************************************************************************
     * Getters
     */

    public String[] getLicenses() {
        if (licenses == null) {
            licenses = new String[0];
        }
        return licenses;
    }

    /**
     * An empty account name falls back to the mail, and that value is then kept in the field.
     * Later calls return it even if the mail changes afterwards.
     */
    public String getAccountName() {
        if (accountName.length() == 0) {
            accountName = mail;
        }
        return accountName;
    }

    public String getPassword() {
        return password;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMail() {
        return mail;
    }


    /*
    **************************************************************************
    * Setters
    */

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Null becomes an empty string and surrounding spaces are trimmed. setPassword does the same,
     * while the other setters store their values as given, null included.
     */
    public void setAccountName(String accountName) {
        accountName = (accountName == null) ? "" : accountName;
        this.accountName = accountName.trim();
    }

    public void setPassword(String password) {
        password = (password == null) ? "" : password;
        this.password = password.trim();
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setLicenses(String joined) {
        if (joined == null) {
            return;
        }
        // Splits on commas, the reverse of the join in toBundle; a null input keeps the previous
        // array.
        this.licenses = joined.split(",");
    }

    public void setValidated(boolean value) {
        this.validated = value;
    }
}
