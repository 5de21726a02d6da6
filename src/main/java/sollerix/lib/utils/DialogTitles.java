/*
 * Builds custom header views for dialogs: each method inflates a one-line or two-line title
 * layout, fills its icon and title text, and returns the unattached view for a dialog builder.
 * Resource-id variants load the icon through BitmapUtils, bitmap variants set a ready bitmap, and
 * the shorter overloads pass a null subtitle so the one-line layout is used.
 */
package sollerix.lib.utils;

import sollerix.lib.R;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class DialogTitles {

	public static View createTitleView(LayoutInflater inflater, int iconResID, String title) {
		return createTitleViewWithSubtitle(inflater, iconResID, title, null);
	}

	public static View createTitleViewWithSubtitle(LayoutInflater inflater, int iconResID, String title, String subTitle) {
		// An id of 0 means no icon was given, so the launcher icon is shown instead.
		if (iconResID == 0) {
			iconResID = R.drawable.ic_launcher;
		}
		// Null or "" selects the one-line layout; any other string, even " ", selects the two-line
		// layout.
		boolean hasSubTitle = subTitle != null && subTitle.equals("") == false;

		// Both layouts must hold alertIcon and alertTitle, and the two-line one also
		// alertSubTitle, or the lookups below return null.
		View titleView = inflater.inflate(hasSubTitle ? R.layout.dialog_title_double : R.layout.dialog_title_single, null);
		// title image and text
		ImageView icon = (ImageView) titleView.findViewById(R.id.alertIcon);
		icon.setImageDrawable(BitmapUtils.loadDrawable(titleView.getContext(), iconResID));

		TextView tv = (TextView) titleView.findViewById(R.id.alertTitle);
		tv.setText(title);

		if (hasSubTitle) {
			tv = (TextView) titleView.findViewById(R.id.alertSubTitle);
			tv.setText(subTitle);
		}
		return titleView;
	}

	public static View createBitmapTitleView(LayoutInflater inflater, Bitmap icon, String title) {
		return createBitmapTitleViewWithSubtitle(inflater, icon, title, null);
	}

	public static View createBitmapTitleViewWithSubtitle(LayoutInflater inflater, Bitmap icon, String title, String subTitle) {
		boolean hasSubTitle = subTitle != null && subTitle.equals("") == false;
		View titleView = inflater.inflate(hasSubTitle ? R.layout.dialog_title_double : R.layout.dialog_title_single, null);
		ImageView iconView = (ImageView) titleView.findViewById(R.id.alertIcon);
		iconView.setImageBitmap(icon);

		TextView tv = (TextView) titleView.findViewById(R.id.alertTitle);
		tv.setText(title);

		if (hasSubTitle) {
			tv = (TextView) titleView.findViewById(R.id.alertSubTitle);
			tv.setText(subTitle);
		}
		return titleView;
	}

	public static View createDefaultTitleView(LayoutInflater inflater, String title) {
		return createTitleViewWithSubtitle(inflater, R.drawable.ic_launcher, title, null);
	}

}
