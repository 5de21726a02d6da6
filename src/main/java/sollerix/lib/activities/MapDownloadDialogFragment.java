/*
 * Shows a closable info dialog with a tappable link to the default map URL and the directory
 * vector maps are read from. The orientation is locked when the dialog is built and handed back to
 * automatic orientation when it is dismissed, so those two calls form a pair around the dialog's
 * lifetime.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.MapSourceRegistry;
import sollerix.lib.maps.map.VectorMapSource;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class MapDownloadDialogFragment extends DialogFragment {

	private Activity activity;
	
	/**
	 * Wraps the text in an anchor and parses it as HTML; LinkMovementMethod is what makes the link
	 * respond to taps, since a plain TextView would only display it.
	 */
	private void setLinkText(TextView view, String url, String text){
		view.setClickable(true);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        String s = "<a href='"+url+"'>"+text+"</a>";
        view.setText(Html.fromHtml(s));
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = getActivity();
		Shared.lockOrientation(activity);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View contentView = inflater.inflate(R.layout.dialog_download_maps, null);
		setLinkText((TextView)contentView.findViewById(R.id.txtLink), MapSourceRegistry.getDefaultMapUrl(), "download.mapsforge.org");
		((TextView)contentView.findViewById(R.id.txtPath)).setText(VectorMapSource.getMapDirectory());
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(contentView);
		builder.setPositiveButton(R.string.label_close, null);
		builder.setCancelable(true);
		View titleView = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, activity.getString(R.string.app_name));
		builder.setCustomTitle(titleView);
		return builder.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Uses the activity captured in onCreateDialog, so it relies on that method having run
		// first.
		Shared.applyAutoOrientation(activity);
		super.onDismiss(dialog);
	}
	

}
