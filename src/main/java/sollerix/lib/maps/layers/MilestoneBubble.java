/*
 * A balloon overlay built from the milestone bubble layout whose whole view answers taps: a tap
 * resets the map activity's controls when the map view lives in one, then hides the bubble.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.providers.BalloonItem;
import sollerix.lib.maps.providers.DefaultBalloonOverlay;

import android.content.Context;
import android.view.View;

import org.oscim.android.MapView;

public class MilestoneBubble extends DefaultBalloonOverlay {

	public MilestoneBubble(MapView mapView) {
		super(R.layout.bubble_milestone, mapView, false);

		View view = super.getView();
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBubbleTapped(mapView);
			}
		});
	}
	private void onBubbleTapped(MapView mapView) {
		Context context = mapView.getContext();
		// Other host contexts skip the reset, but the bubble still hides.
		if(context instanceof ActivityMap) {
			((ActivityMap)context).resetControls();
		}
		super.hide();
	}

	@Override
	public void bindItem(BalloonItem item) {
		super.bindItem(item);
	}

}
