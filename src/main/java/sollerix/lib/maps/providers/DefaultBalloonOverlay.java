/*
 * Fills a balloon layout from a BalloonItem. bindItem() looks up the optional title, description,
 * sub-description and image views and hides any view whose value is null or empty.
 */
package sollerix.lib.maps.providers;

import sollerix.lib.R;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.oscim.android.MapView;

public class DefaultBalloonOverlay extends BalloonOverlay {

	public DefaultBalloonOverlay(int resId, MapView map, boolean SuppressCenter) {
		super(resId, map, SuppressCenter);

		// A click anywhere on the balloon view closes it.
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hide();
			}
		});
	}

	@Override
	public void bindItem(BalloonItem item) {
		// Each view is optional: a layout without that id is skipped. A null or zero-length text
		// sets the view to GONE, so no earlier text stays visible.
		final TextView titleView = (TextView) view.findViewById(R.id.bubble_title);
		if (titleView != null) {
			final String text = item.getTitle();
			if (text != null && text.length() > 0) {
				titleView.setText(text);
				titleView.setVisibility(View.VISIBLE);
			} else {
				titleView.setVisibility(View.GONE);
			}
		}
		
		final TextView descView = (TextView) view.findViewById(R.id.bubble_description);
		if (descView != null) {
			final String desc = item.getDescription();
			if (desc != null && desc.length() > 0) {
				descView.setText(desc);
				descView.setVisibility(View.VISIBLE);
			} else {
				descView.setVisibility(View.GONE);
			}
		}

		final TextView subDescView = (TextView) view.findViewById(R.id.bubble_subdescription);
		if (subDescView != null) {
			final String text = item.getSubDescription();
			if (text != null && text.length() > 0) {
				subDescView.setText(text);
				subDescView.setVisibility(View.VISIBLE);
			} else {
				subDescView.setVisibility(View.GONE);
			}
		}

		// Returning early here is the last step, so a layout without an image view still gets all
		// of its text fields bound.
		final ImageView imageView = (ImageView) view.findViewById(R.id.bubble_image);
		if (imageView == null)
			return;
		final Drawable image = item.getImage();
		if (image != null) {
			imageView.setImageDrawable(image);
			imageView.setVisibility(View.VISIBLE);
		} else {
			imageView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onHide() {
	}

}
