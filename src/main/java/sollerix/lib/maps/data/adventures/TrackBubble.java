/*
 * Map balloon for a recorded track. It shows the name of the track set through setTrack, and a tap
 * opens that track's dialog in the map activity and then hides the balloon.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.providers.BalloonItem;
import sollerix.lib.maps.providers.BalloonOverlay;
import sollerix.lib.tracking.Track;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.oscim.android.MapView;

public class TrackBubble extends BalloonOverlay {

    private TextView titleView;

    private Track track;

    public TrackBubble(final MapView mapView) {
        super(R.layout.bubble_track, mapView, false);
        View view = super.getView();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTrack(mapView);
            }
        });

        titleView = (TextView) view.findViewById(R.id.bubble_title);
    }

    private void openTrack(final MapView mapView) {
        Context context = mapView.getContext();

        // Outside a map activity, the tap only hides the balloon.
        if (context instanceof ActivityMap) {
            ((ActivityMap) context).openTrackDialog(track);
        }

        super.hide();
    }

    /**
     * Overridden to do nothing when the balloon hides.
     */
    @Override
    public void onHide() {
    }

    /**
     * The item is ignored and the title comes from the track, so setTrack must run before binding
     * or the title stays unchanged.
     */
    @Override
    public void bindItem(final BalloonItem item) {
        if (titleView != null && track != null) {
            titleView.setText(track.getName());
        }
    }

    public void setTrack(Track track) {
        this.track = track;
    }
}
