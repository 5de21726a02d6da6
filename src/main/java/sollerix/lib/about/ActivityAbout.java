/*
 * Shows the app name and version fields above a list backed by AboutAdapter in its about mode, and
 * routes list clicks by row id. A click on the device hash row counts toward a one-time e-mail
 * request carrying that hash. A click on a row with a license key opens ActivityLicense with that
 * key, and other rows do nothing.
 */
package sollerix.lib.about;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.crypto.DeviceIdentity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class ActivityAbout extends BaseActivity
{

	/**
	 * Counts only clicks on the device hash row, for this activity instance, and is never reset.
	 */
	private int clickCount = 0;

	/**
	 * Once set, later device row clicks return at once, so at most one request goes out per
	 * activity instance.
	 */
	private boolean requestSent = false;
	private AboutAdapter aboutAdapter;

	/////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected boolean handleBackPress()
	{
		return false;

	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		//Update the Action Bar
		ActionBar AB = getActionBar();
		AB.setSubtitle(R.string.label_about_title);
		AB.setIcon(android.R.drawable.ic_menu_info_details);
		setTitle(R.string.app_name);
		AB.setHomeButtonEnabled(true);
		AB.setDisplayHomeAsUpEnabled(true);

		//Fill some details
		((TextView) findViewById(R.id.txtApp)).setText(Shared.AppConfig.getAppName());
		((TextView) findViewById(R.id.txtVersion)).setText(Shared.AppConfig.getVersionName());
		((TextView) findViewById(R.id.txtVersionNumber)).setText(Shared.AppConfig.getLibVersion());
		((TextView) findViewById(R.id.txtVersionCode)).setText(Integer.toString(Shared.AppConfig.getVersionCode()));

		//Fill the (main) list
		ListView lv = (ListView) findViewById(R.id.list_about);
		// True selects the about rows, which include the device hash row whose id getDeviceItemId
		// returns.
		aboutAdapter = new AboutAdapter(this, true);
		lv.setAdapter(aboutAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id)
			{

				handleItemClick(position, id);

			}

		});

	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////

	private void handleItemClick(int position, long id)
	{

		//Check for device
		if (id == aboutAdapter.getDeviceItemId())
		{

			//Process and return
			sendLicenseRequest(id);
			return;

		}

		//Try to load the license
		String key = ((AboutItem) aboutAdapter.getItem(position)).getLicenseText();
		if (key == null || key.length() == 0)
			return;

		//Open the license activity
		Intent intent = new Intent(this, ActivityLicense.class);
		// ActivityLicense reads this extra. It is the license name as listed by the app config,
		// not lowercased.
		intent.putExtra("key", key);
		super.startActivity(intent);

	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	@SuppressWarnings("deprecation")
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			// The action bar home button just finishes this activity.
			super.finish();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Clicking ten times on the device ID sends a license request via e-mail
	 */
	private void sendLicenseRequest(long id)
	{

		//Check
		if (requestSent)
			return;

		//Check for ten clicks
		clickCount++;
		// Clicks one to nine only raise the counter, and the tenth passes this check.
		if (clickCount < 10)
			return;

		//Do it
		requestSent = true;

		//Format message
		String crlf = "\n\n";
		// The body holds the app id label and the config's getEmptyString value, then, after a
		// blank line, the device id label and the same hash the list shows.
		String s = super.getString(R.string.label_app_id) + "\n" + Shared.AppConfig.getEmptyString() + crlf + super.getString(R.string.label_device_id) + "\n"
				+ DeviceIdentity.getDeviceHash(this);

		//Open with the email client
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/html");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]
		{ "support@vendor.example" });
		intent.putExtra(Intent.EXTRA_SUBJECT, super.getString(R.string.label_request_license));
		intent.putExtra(Intent.EXTRA_TEXT, s);
		// The flag is already set, so cancelling the chooser does not allow another request.
		super.startActivity(Intent.createChooser(intent, super.getString(R.string.label_send_mail)));

	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////

}
