/*
 * Shows the license text with clickable links; the accept button records acceptance in Preferences
 * and closes with result code 5001.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.settings.Preferences;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ActivityLicense extends BaseActivity {
	@Override
	protected boolean handleBackPress() {
		return false;
	}

	/**
	 * The flag is saved before finishing, so it is stored even if the caller ignores result 5001.
	 */
	private void acceptLicense() {
		Preferences.getInstance().setShowLicenseAgreement(true);
		super.setResult(5001);
		super.finish();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.activity_license);

		final TextView text = (TextView) super.findViewById(R.id.txtLicenseText);
		text.setMovementMethod(LinkMovementMethod.getInstance());

		final Button btnAccept = (Button) super.findViewById(R.id.btnLicense);
		btnAccept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				acceptLicense();
			}
		});
	}
}
