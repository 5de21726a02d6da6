/*
 * Account settings screen: shows the signed-in account or an add-account prompt, lets the user
 * sign in or remove the account, and keeps the location-sharing preferences labelled and enabled
 * to match. initPreferences looks up the preferences and calls refreshAccountState, which reloads
 * AccountInfo and recomputes the account title, both location summaries and the enabled states.
 * Removal runs from the confirmation dialog to deleteAccount, then to the AccountManager callback,
 * removeDeviceFromServer and a refresh. Each observed preference change and each successful
 * sign-in result re-runs PositionUploader.configure.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.authentication.AccountInfo;
import sollerix.lib.authentication.AccountType;
import sollerix.lib.authentication.ActivityAuthentication;
import sollerix.lib.crypto.DeviceIdentity;
import sollerix.lib.db.lib.Request;
import sollerix.lib.net.DataServer;
import sollerix.lib.net.WebClient;
import sollerix.lib.net.WebResponse;
import sollerix.lib.tracking.PositionUploader;
import sollerix.lib.utils.DialogTitles;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.Spannable;
import android.view.View;

import org.json.JSONObject;

public class PreferenceAccount extends SettingsPreferenceFragment  {
	private Preference editAccountPref;
	private ListPreference shareLocationConditionPref;
	private ListPreference shareLocationIntervalPref;
	private CheckBoxPreference shareLocationPref;
	private Preferences preferences;
	/**
	 * Cached session; null means no account is signed in, which switches both the account row and
	 * the location preferences.
	 */
	private AccountInfo accountSession;

	private void deleteAccount() {
		// Reset first, so it happens even when no matching account is found below.
		Preferences.setFirebaseTokenValidated(false);

		final AccountManager accountManager = AccountManager.get(getActivity());
		final String accountName = accountSession.getAccountName();
		final Account[] accounts = accountManager.getAccountsByType(AccountType.getAccountType());
		Account account = null;
		// The first Android account of this app's type whose name equals the session's account
		// name is the one removed.
		for (Account acc : accounts) {
			if (acc.name.equals(accountName)) {
				account = acc;
				break;
			}
		}
		// Without a match nothing else changes: the session and the screen stay as they are.
		if (account == null)
			return;
		// With a null handler the callback runs on the main thread, so it may update preferences
		// directly.
		accountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {
			@Override
			public void run(AccountManagerFuture<Boolean> future) {
				try {
					// Only a true result clears the session, unregisters the device and redraws; a
					// false result or an exception from getResult leaves everything unchanged.
					boolean result = future.getResult();
					if (result) {
						AccountInfo.clearInstance();
						removeDeviceFromServer(accountName);
						refreshAccountState();
					}
				} catch (Exception e) {
				}
			}
		}, null);
	}

	private void removeDeviceFromServer(String email) {
		// The request names the account and the removeDevice action, carries this device's Android
		// ID, and is posted as a form to the login URL.
		Request request = new Request(email, "removeDevice");
		request.put("deviceId", DeviceIdentity.getAndroidId());

		WebClient wc = new WebClient();
		wc.setListener(new WebClient.ResponseListener() {
			@Override
			public void onResponse(WebResponse response) {
				try {
					if (response.getStatusCode() == WebResponse.StatusCodeType.OK) {
						String jsonString = response.getBody();
						// The body is parsed as JSON and its response field is read; a parse error
						// or a missing field lands in the catch.
						JSONObject json = new JSONObject(jsonString);
						String status = json.getString("response");
						if (status.equals("ok")) {

						} else if (status.equals("error")) {
							String message = json.getString("message");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		String url = DataServer.resolve(Shared.AppConfig.getLoginConfig().getUrl());
		wc.postForm(url, request);
	}

	private void updateLocationPrefsEnabled() {
		// Without a session all three are disabled; with one, the checkbox is enabled and the
		// condition and interval follow its current value.
		if (this.accountSession == null) {
			this.shareLocationPref.setEnabled(false);
			this.shareLocationConditionPref.setEnabled(false);
			this.shareLocationIntervalPref.setEnabled(false);
		} else {
			this.shareLocationPref.setEnabled(true);
			boolean locationOn = this.preferences.isShareLocation();
			this.shareLocationConditionPref.setEnabled(locationOn);
			this.shareLocationIntervalPref.setEnabled(locationOn);
		}
	}

	private void refreshAccountState() {
		this.accountSession = AccountInfo.getInstance();
		if (this.accountSession == null) {
			this.editAccountPref.setTitle(R.string.prefs_account_add);
			this.editAccountPref.setSummary(R.string.prefs_account_add_desc);
		} else {
			// Trimming drops the joining space when a name part is empty, so an empty first name
			// gives just the last name, and two empty parts give a blank title.
			String title = (accountSession.getFirstName() + " " + accountSession.getLastName()).trim();
			this.editAccountPref.setTitle(title);
			this.editAccountPref.setSummary(accountSession.getMail());
		}

		// All three updates read this.preferences and the preference fields, so they rely on
		// initPreferences having set them.
		this.updateConditionSummary();
		this.updateIntervalSummary();
		this.updateLocationPrefsEnabled();
	}

	private void updateIntervalSummary() {
		String param = "";
		final int seconds = this.preferences.getShareLocationInterval();

		final int resId;
		// Only these stored second values have labels; any other, e.g. 20, leaves param empty and
		// the summary is built without an interval label.
		switch (seconds) {
			case 1:
				resId = R.string.tracking_upload_time_interval_1;
				break;
			case 5:
				resId = R.string.tracking_upload_time_interval_5;
				break;
			case 10:
				resId = R.string.tracking_upload_time_interval_10;
				break;
			case 15:
				resId = R.string.tracking_upload_time_interval_15;
				break;
			case 30:
				resId = R.string.tracking_upload_time_interval_30;
				break;
			case 60:
				resId = R.string.tracking_upload_time_interval_60;
				break;
			case 300:
				resId = R.string.tracking_upload_time_interval_300;
				break;
			case 600:
				resId = R.string.tracking_upload_time_interval_600;
				break;
			default:
				resId = 0;
				break;
		}
		if (resId != 0)
			param = super.getString(resId);

		Spannable spanText = buildStatusSpan(R.string.prefs_tracking_upload_interval_desc, param);
		this.shareLocationIntervalPref.setSummary(spanText);
	}

	private void updateConditionSummary() {
		String param = "";
		final int when = this.preferences.getShareLocationCondition();
		final int resId;
		// 0 and 1 map to the two condition labels; any other value leaves param empty.
		switch (when) {
			case 0:
				resId = R.string.tracking_upload_when_1;
				break;

			case 1:
				resId = R.string.tracking_upload_when_2;
				break;
			default:
				resId = 0;
				break;
		}
		if (resId != 0)
			param = super.getString(resId);

		Spannable spanText = buildStatusSpan(R.string.prefs_tracking_when_desc, param);
		this.shareLocationConditionPref.setSummary(spanText);
	}

	private void showAccountActions() {
		if (this.accountSession == null) {
			// With no session, open the sign-in screen; its result comes back in onActivityResult
			// under request code 10002.
			Intent intent = new Intent(super.getActivity(), ActivityAuthentication.class);
			intent.putExtra("args_from_settings", true);
			super.startActivityForResult(intent, 10002);
		} else {
			// When signed in, ask before removing the account; only Yes calls deleteAccount.
			View customTitle = DialogTitles.createTitleView(getActivity().getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name));
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
					.setMessage("\n" + getString(R.string.msg_remove_acount) + "\n")
					.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							deleteAccount();
						}
					})
					.setNegativeButton(R.string.label_no, null)
					.setCustomTitle(customTitle);
			builder.show();
		}
	}

	@Override
	protected int getPreferenceXmlResId() {
		return R.xml.preferences_account;
	}

	@Override
	protected void initPreferences() {
		// preferences and the three pref fields must be set before refreshAccountState runs,
		// since it reads all of them.
		this.preferences = Preferences.getInstance();
		this.editAccountPref = super.findPreference("edit_account");
		this.editAccountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				showAccountActions();
				return true;
			}
		});

		this.shareLocationPref = (CheckBoxPreference)super.findPreference("shareLocation");
		this.shareLocationConditionPref = (ListPreference)super.findPreference("shareLocationCondition");
		this.shareLocationIntervalPref = (ListPreference)super.findPreference("shareLocationInterval");

		refreshAccountState();
	}

	@Override
	protected void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key) {
		// Only the changed key's summary or enabled state is recomputed.
		if (key.equals("shareLocation")) {
			updateLocationPrefsEnabled();
		} else if (key.equals("shareLocationCondition")) {
			updateConditionSummary();
		} else if (key.equals("shareLocationInterval")) {
			updateIntervalSummary();
		}
		// Try to update configuration after a settings change
		PositionUploader.configure();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean updateConfiguration = false;
		// A cancelled sign-in or another request code changes nothing and skips reconfiguration.
		if (requestCode == 10002 && resultCode == Activity.RESULT_OK) {
			updateConfiguration = true;
			refreshAccountState();
		}
		// Try to update configuration after a settings change
		if (updateConfiguration) {
			PositionUploader.configure();
		}
	}
}
