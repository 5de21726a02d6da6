/*
 * Login and registration screen for the app's account. When opened without the
 * "args_from_settings" extra it shows only the no-account layout. Otherwise it wires up buttons
 * that validate the fields, post a login or register request to the login URL, and store the
 * account when the reply is "ok". Storing first removes an existing account with the same name and
 * waits for the removal callback. It then adds the account, registers the FCM service,
 * reconfigures position upload and finishes with RESULT_OK.
 */
package sollerix.lib.authentication;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.db.lib.Request;
import sollerix.lib.net.DataServer;
import sollerix.lib.net.WebClient;
import sollerix.lib.net.WebResponse;
import sollerix.lib.tracking.PositionUploader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

/**
 * Activity which displays login screen to the user.
 */
public class ActivityAuthentication extends BaseActivity {
    /**
     * The account loaded in onCreate, replaced by the saved account in saveAccount; replaceAccount
     * uses it to find the account to remove.
     */
    private AccountInfo accountInfo;
    private boolean registerMode;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText mailField;
    private EditText passwordField;

    private EditText passwordVerifyField;

    /**
     * If there is no known account, or no account of this type carries its name, the new info is
     * saved at once. Otherwise saving waits for removeAccount's callback, so the old entry is gone
     * before addAccountExplicitly runs with a name that may be the same. If the removal fails or
     * reports false, nothing is saved and the screen stays open.
     */
    private void replaceAccount(final AccountInfo info) {
        if (this.accountInfo != null) {
            final AccountManager accountMan = AccountManager.get(this);
            Account[] accounts = accountMan.getAccountsByType(AccountType.getAccountType());
            Account oldAccount = null;
            for (Account account : accounts) {
                if (account.name.equals(accountInfo.getAccountName())) {
                    oldAccount = account;
                    break;
                }
            }
            if (oldAccount != null) {
                // A null handler makes the callback run on the main thread.
                accountMan.removeAccount(oldAccount, new AccountManagerCallback<Boolean>() {
                    @Override
                    public void run(AccountManagerFuture<Boolean> future) {
                        try {
                           if (future.getResult()){
                               // Clears the cached AccountInfo so the next getInstance reloads it
                               // from the AccountManager.
                               AccountInfo.clearInstance();
                               saveAccount(info);
                           }
                        } catch (Exception ex) {
                        }
                    }
                }, null);
                return;
            }
        }
        saveAccount(info);
    }

    private void saveAccount(AccountInfo info) {
        accountInfo = info;
        // The bundle is passed to addAccountExplicitly as user data, which is where
        // loadFromManager reads the profile fields back.
        final Bundle values = AccountInfo.toBundle(info);
        Intent data = new Intent();
        data.putExtras(values);
        // The account is named by getAccountName, which falls back to the mail because login and
        // register set only the mail.
        Account account = new Account(info.getAccountName(), AccountType.getAccountType());
        AccountManager accountMan = AccountManager.get(this);
        accountMan.addAccountExplicitly(account, info.getPassword(), values);
        AppBase.getInstance().createFcmService().register();
        PositionUploader.configure();
        super.finishWithResult(RESULT_OK);
    }

    private void registerAccount(final AccountInfo info) {
        // The mail and the action name go to the Request constructor; the password and both names
        // are added as form fields.
        final Request request = new Request(info.getMail(), "register");
        request.put("password", info.getPassword());
        request.put("firstName", info.getFirstName());
        request.put("lastName", info.getLastName());
        WebClient client = new WebClient();
        client.setListener(new WebClient.ResponseListener() {
            @Override
            public void onResponse(WebResponse response) {
                try {
                    // Only a body with an OK status is parsed. Other status codes, bodies that
                    // cannot be parsed, and a reply that is neither "ok" nor "error" produce
                    // nothing visible.
                    if (response.getStatusCode() == WebResponse.StatusCodeType.OK) {
                        JSONObject responseObject = new JSONObject(response.getBody());
                        String responseValue = responseObject.getString("response");
                        if (responseValue.equals("ok")) {
                            replaceAccount(info);
                        } else if (responseValue.equals("error")) {
                            String message = responseObject.getString("message");
                            // An empty error message shows nothing.
                            if (message.length() > 0) {
                                showMessage(message);
                            }
                        }

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // Login and register post to the same resolved URL; the action name given to the Request
        // tells them apart, and the reply arrives in the listener above.
        client.postForm(DataServer.resolve(Shared.AppConfig.getLoginConfig().getUrl()), request);
    }

    private void loginAccount(final AccountInfo info) {
        final Request request = new Request(info.getMail(), "login");
        request.put("password", info.getPassword());
        WebClient client = new WebClient();
        client.setListener(new WebClient.ResponseListener() {
            @Override
            public void onResponse(WebResponse response) {
                try {
                    if (response.getStatusCode() == WebResponse.StatusCodeType.OK) {
                        JSONObject responseObject = new JSONObject(response.getBody());
                        String responseValue = responseObject.getString("response");
                        if (responseValue.equals("ok")) {
                            JSONObject dataObject = responseObject.getJSONObject("data");
                            // The names come from the server reply, decoded by WebClient.decode,
                            // because the login form has only mail and password.
                            info.setLastName(WebClient.decode(dataObject.getString("lastName")));
                            info.setFirstName(WebClient.decode(dataObject.getString("firstName")));
                            replaceAccount(info);
                        } else if (responseValue.equals("error")) {
                            String message = responseObject.getString("message");
                            if (message.length() > 0) {
                                showMessage(message);
                            }
                        }

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        client.postForm(DataServer.resolve(Shared.AppConfig.getLoginConfig().getUrl()), request);
    }

    /**
     * Register mode shows both new-account frames and hides the edit frame; login mode does the
     * reverse.
     */
    private void setRegisterMode(boolean registerMode) {
        this.registerMode = registerMode;
        if (registerMode) {
            super.findViewById(R.id.frameNew1).setVisibility(View.VISIBLE);
            super.findViewById(R.id.frameNew2).setVisibility(View.VISIBLE);
            super.findViewById(R.id.frameEdit).setVisibility(View.GONE);
        } else {
            super.findViewById(R.id.frameNew1).setVisibility(View.GONE);
            super.findViewById(R.id.frameNew2).setVisibility(View.GONE);
            super.findViewById(R.id.frameEdit).setVisibility(View.VISIBLE);
        }
    }


    /*
 **************************************************************************
 * Private
 */
    private void attemptLogin() {
        // Fields are checked in order, and the first empty one stops the attempt, shows its
        // message and takes focus.
        AccountInfo info = new AccountInfo();

        if (!validateField(mailField, R.string.msg_no_mail)) {
            return;
        }
        if (!validateField(passwordField, R.string.msg_no_password1)) {
            return;
        }
        // Keeps the password as typed; setPassword trims it when it is stored.
        String p1 = passwordField.getText().toString();

        info.setMail(mailField.getText().toString());
        info.setPassword(p1);
        loginAccount(info);
    }

    private void attemptRegister() {
        AccountInfo info = new AccountInfo();

        if (!validateField(firstNameField, R.string.msg_no_first_name)) {
            return;
        }
        if (!validateField(lastNameField, R.string.msg_no_last_name)) {
            return;
        }
        if (!validateField(mailField, R.string.msg_no_mail)) {
            return;
        }
        if (!validateField(passwordField, R.string.msg_no_password1)) {
            return;
        }

        if (!validateField(passwordVerifyField, R.string.msg_no_password2)) {
            return;
        }
        String p1 = passwordField.getText().toString();
        String p2 = passwordVerifyField.getText().toString();
        // The comparison happens before trimming, so two passwords that differ only by surrounding
        // spaces are rejected as a mismatch.
        if (!p1.equals(p2)) {
            super.showMessageFromResource(R.string.msg_passwords_missmatch);
            return;
        }


        info.setFirstName(firstNameField.getText().toString());
        info.setLastName(lastNameField.getText().toString());
        info.setMail(mailField.getText().toString());
        info.setPassword(p1);
        registerAccount(info);

    }


    private boolean validateField(EditText textView, int resId) {
        // Text made only of spaces counts as empty.
        if (textView.getText().toString().trim().length() == 0) {
            super.showMessageFromResource(resId);
            textView.requestFocus();
            return false;
        }
        return true;
    }

    @Override
    protected boolean handleBackPress() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountInfo = AccountInfo.getInstance();
        super.setTitle(R.string.sollerix);
        Intent intent = super.getIntent();
        // A missing intent is treated as not coming from settings.
        boolean fromSettings = intent != null ? intent.getBooleanExtra("args_from_settings", false) : false;
        if (!fromSettings) {
            // Returns before any view lookups, so the fields stay null and none of the listeners
            // below are set.
            super.setContentView(R.layout.activity_no_account);
            return;
        }
        super.setContentView(R.layout.activity_account);

        super.findViewById(R.id.linkMember).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRegisterMode(false);
            }
        });
        super.findViewById(R.id.linkRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRegisterMode(true);
            }
        });

        super.findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptRegister();
            }
        });

        super.findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });


        firstNameField = (EditText) super.findViewById(R.id.txtNameFirst);
        lastNameField = (EditText) super.findViewById(R.id.txtNameLast);
        mailField = (EditText) super.findViewById(R.id.txtMail);
        passwordField = (EditText) super.findViewById(R.id.txtPassword);
        passwordVerifyField = (EditText) super.findViewById(R.id.txtPasswordVerify);


        // Always starts in login mode, whether or not an account exists.
        setRegisterMode(false);

        // Without a saved account the fields stay empty. Otherwise they are filled in, with the
        // password in both fields, so an unchanged register attempt passes the match check.
        AccountInfo info = this.accountInfo;
        if (info == null) {
            return;
        }
        firstNameField.setText(accountInfo.getFirstName());
        lastNameField.setText(accountInfo.getLastName());
        mailField.setText(accountInfo.getMail());
        passwordField.setText(info.getPassword());
        passwordVerifyField.setText(info.getPassword());
    }
}
