/*
 * Shows a point bubble for a track waypoint. Tapping its image or the bubble itself reports the
 * stored waypoint to the TrackSelectListener, resets the map activity's controls and hides the
 * bubble. setTrack must be called before a tap for the listener to be notified.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.providers.BalloonItem;
import sollerix.lib.maps.providers.DefaultBalloonOverlay;
import sollerix.lib.tracking.Waypoint;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import org.oscim.android.MapView;

public class TrackBubble extends DefaultBalloonOverlay {

	private ImageView bubbleImage;
	private Waypoint track;

	private TrackSelectListener listener;

	public TrackBubble(MapView mapView, TrackSelectListener listener) {
		super(R.layout.bubble_point, mapView, true);
		this.listener = listener;
		bubbleImage = (ImageView) view.findViewById(R.id.bubble_image);
		bubbleImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openTrack(mapView);
			}
		});
		getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openTrack(mapView);
			}
		});
	}

	/**
	 * The listener is called only when both a track and a listener are set, and controls are reset
	 * only when the map view's context is an ActivityMap; the bubble hides in every case.
	 */
	private void openTrack(MapView mapView) {
		if (track != null && listener != null)
			listener.onTrackSelected(track);

		Context ctx = mapView.getContext();
		if (ctx instanceof ActivityMap)
			((ActivityMap) ctx).resetControls();
		super.hide();
	}

	@Override
	public void bindItem(BalloonItem item) {
		super.bindItem(item);
	}

	public void setTrack(Waypoint track) {
		this.track = track;
	}

	public interface TrackSelectListener {
		void onTrackSelected(Waypoint track);
	}

}
