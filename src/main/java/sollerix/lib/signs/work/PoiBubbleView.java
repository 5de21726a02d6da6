/*
 * Balloon overlay for sign markers. Clicking its image or anywhere on the view opens
 * ActivityLinkPoi for the sign last passed to setSign. A SignMarkerItem tap calls setSign before
 * show, so the click reads that sign's id. After launching, the map activity's controls are reset
 * and the balloon hides itself.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityLinkPoi;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.providers.BalloonItem;
import sollerix.lib.maps.providers.DefaultBalloonOverlay;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.oscim.android.MapView;

public class PoiBubbleView extends DefaultBalloonOverlay {

    private final ImageView bubbleImage;
    private SignPoint sign;

    public PoiBubbleView(final MapView mapView) {
        super(R.layout.bubble_adventure_poi, mapView, true);
        // view is the superclass field holding the layout inflated from bubble_adventure_poi.
        this.bubbleImage = view.findViewById(R.id.bubble_image);
        this.bubbleImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openLinkActivity(mapView);
            }
        });

        this.getView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openLinkActivity(mapView);
            }
        });
    }

    private void openLinkActivity(MapView mapView) {
        Intent intent = new Intent(mapView.getContext(), ActivityLinkPoi.class);
        intent.putExtra("site_id", sign.getId());
        mapView.getContext().startActivity(intent);
        Context context = mapView.getContext();
        // The reset applies only when the map view is hosted by ActivityMap; any other host skips
        // it.
        if (context instanceof ActivityMap) {
            ((ActivityMap) context).resetControls();
        }
        super.hide();
    }

    @Override
    public void bindItem(BalloonItem item) {
        super.bindItem(item);
    }

    public void setSign(SignPoint sign) {
        this.sign = sign;
    }
}
