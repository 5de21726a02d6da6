/*
 * Shows a map balloon for an adventure point that can carry a linked site summary, and opens that
 * site's details when tapped. PoiItem.activate hands the bubble an AdventureSite through
 * setPoiInfo and then shows it. When bindItem runs, it hides the info section and refills it from
 * the site's summary. A tap on the balloon starts ActivityLinkPoi only if the site has a
 * description. It then resets the map activity's controls and hides the balloon.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityLinkPoi;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.providers.BalloonItem;
import sollerix.lib.maps.providers.DefaultBalloonOverlay;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.oscim.android.MapView;

public class AdventureBubble extends DefaultBalloonOverlay {

    private TextView textView;
    private ImageView imageView;
    private View separator;
    private View infoView;
    /**
     * Linked site, read both when binding and when tapped; null means only the base balloon
     * content is shown and a tap just resets and hides.
     */
    private AdventureSite poiInfo;

    public AdventureBubble(MapView mapView) {
        super(R.layout.bubble_adventure_poi, mapView, false);

        // open the linked POI on click
        View view = super.getView();
        // The listener sits on the whole balloon view, so a tap anywhere on the bubble runs
        // openPoi.
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openPoi(mapView);
            }
        });

        imageView = view.findViewById(R.id.linkImage);
        textView = view.findViewById(R.id.linkText);

        separator = view.findViewById(R.id.sep);
        infoView = view.findViewById(R.id.linkInfo);
    }

    private void updateContent(AdventureSite.Summary summary) {

        // With no summary or an empty one, the separator and info views stay hidden as bindItem
        // left them.
        if (summary == null || !summary.hasContent()) {
            return;
        }

        Bitmap bitmap = summary.getImage();
        // Image and text are toggled one by one, so a summary with only text shows no empty image
        // slot, and the other way round.
        if (bitmap == null) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
        }

        String text = summary.getText();
        if (text == null) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }

        separator.setVisibility(View.VISIBLE);
        infoView.setVisibility(View.VISIBLE);
    }

    private void openPoi(MapView mapView) {
        Context context = mapView.getContext();

        // Without a description no activity starts, but the steps after this still run, so the
        // controls reset and the balloon closes anyway.
        if (poiInfo != null && poiInfo.hasDescription()) {
            Intent intent = new Intent(mapView.getContext(), ActivityLinkPoi.class);
            intent.putExtra("poi_id", poiInfo.getPoiId());
            intent.putExtra("args_lat", poiInfo.getLatitude());
            intent.putExtra("args_lng", poiInfo.getLongitude());
            context.startActivity(intent);
        }
        if (context instanceof ActivityMap) {
            ActivityMap main = (ActivityMap) context;
            main.resetControls();
        }
        super.hide();
    }

    @Override
    public void bindItem(BalloonItem item) {
        super.bindItem(item);

        // These are hidden before poiInfo is checked, so a reused balloon never keeps the previous
        // item's summary on screen.
        separator.setVisibility(View.GONE);
        infoView.setVisibility(View.GONE);

        // show the linked POI summary, if any
        if (poiInfo == null) {
            return;
        }
        updateContent(poiInfo.getSummary());
    }

    /**
     * Only stores the site; the visible content changes at the next bindItem, so this must be
     * called before the balloon is bound.
     */
    public void setPoiInfo(AdventureSite value) {
        poiInfo = value;
    }

}
