/*
 * Map balloon for an adventure photo or a linked place. One of the setters picks the mode and data
 * before the balloon is shown. A tap on the image or anywhere on the balloon then opens either the
 * image viewer or the place link screen, and every path through the tap handler ends by hiding the
 * balloon.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityImageViewer;
import sollerix.lib.activities.ActivityLinkPoi;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.providers.BalloonItem;
import sollerix.lib.maps.providers.DefaultBalloonOverlay;
import sollerix.lib.sites.Site;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.oscim.android.MapView;

public class AdventurePhotoBubble extends DefaultBalloonOverlay {
    private String imagePath;
    private String title;
    private String description;
    private double latitude;
    private double longitude;
    /**
     * True after setFromPoi or setFromSite and false after setPhoto; it decides which screen a tap
     * opens.
     */
    private boolean linkOnly;

    public AdventurePhotoBubble(final MapView mapView) {
        super(R.layout.bubble_adventure_photo, mapView, false);

        // The image and the whole balloon view both send taps to the same handler.
        view.findViewById(R.id.bubble_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onBubbleTap(mapView);
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onBubbleTap(mapView);
            }
        });
    }

    @Override
    public void bindItem(final BalloonItem item) {
        super.bindItem(item);
    }

    private void onBubbleTap(final MapView mapView) {
        Intent intent;
        Context context;

        try {
            if (linkOnly) {
                // In link mode, a latitude or longitude of exactly 0 counts as missing, and the
                // place must have a description; otherwise the balloon just hides.
                if (latitude == 0 || longitude == 0 || !(new AdventureSite(latitude, longitude, "")).hasDescription()) {
                    super.hide();
                    return;
                }
            } else if (imagePath == null || imagePath.equals("")) {
                super.hide();
                return;
            }

            context = mapView.getContext();

            // Only a map activity has controls to reset before another screen opens.
            if (context instanceof ActivityMap) {
                ((ActivityMap)context).resetControls();
            }

            if (linkOnly) {
                intent = new Intent(context, ActivityLinkPoi.class);
                intent.putExtra("args_lat", latitude);
                intent.putExtra("args_lng", longitude);
                intent.putExtra("args_hide_menu", true);
            } else {
                intent = new Intent(context, ActivityImageViewer.class);
                intent.putExtra("image_filename", imagePath);
                intent.putExtra("image_title", title);
                intent.putExtra("image_description", description);
            }

            context.startActivity(intent);
        } catch (Exception ex) {
            AppBase.getInstance().getLogger().logExceptionFor(ex, AdventurePhotoBubble.class);
        }

        super.hide();
    }

    /**
     * Switches to link mode for a point of interest and clears the image path and description, so
     * no photo data from an earlier setPhoto remains.
     */
    public void setFromPoi(final Poi poi) {
        imagePath = null;
        title = poi.getName();
        description = null;
        latitude = poi.getLatitude();
        longitude = poi.getLongitude();
        linkOnly = true;
    }

    public void setFromSite(final Site site) {
        imagePath = null;
        title = site.getName();
        description = null;
        latitude = site.getLatitude();
        longitude = site.getLongitude();
        linkOnly = true;
    }

    public void setPhoto(String imagePath, String title, String description) {
        this.imagePath = imagePath;
        this.title = title;
        this.description = description;
        linkOnly = false;
    }
}
