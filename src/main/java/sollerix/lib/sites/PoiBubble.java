/*
 * Map balloon that shows one site's details and opens its link screen when tapped. The constructor
 * inflates the bubble layout and looks up its child views once. setSite must be called before
 * bindItem for the detail text to appear, which is what SiteMarker.onTap does before showing the
 * balloon. A tap on the bubble starts ActivityLinkPoi with the site's database row id and then
 * hides the balloon.
 */
package sollerix.lib.sites;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityLinkPoi;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.providers.BalloonItem;
import sollerix.lib.maps.providers.DefaultBalloonOverlay;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.oscim.android.MapView;

public class PoiBubble extends DefaultBalloonOverlay {

    private Site site;

    public PoiBubble(MapView ordMapView) {
        super(R.layout.bubble_adventure_poi, ordMapView, false);
        View view = super.getView();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink(ordMapView);
            }
        });

        // These views are looked up once here and reused by every bindItem call.
        imageView = (ImageView) this.view.findViewById(R.id.linkImage);
        textView = (TextView) view.findViewById(R.id.linkText);
        sepView = view.findViewById(R.id.sep);
        linkInfoView = view.findViewById(R.id.linkInfo);

    }

    /**
     * The site field must already be set by setSite, because its row id is read here without a
     * null test. When the hosting context is ActivityMap, its controls are reset before the
     * balloon hides.
     */
    private void openLink(MapView mapView) {
        Intent intent = new Intent(mapView.getContext(), ActivityLinkPoi.class);
        intent.putExtra("site_id", site.getDbId());
        mapView.getContext().startActivity(intent);

        Context context = mapView.getContext();
        if (context instanceof ActivityMap) {
            ((ActivityMap) context).resetControls();
        }

        super.hide();
    }

    private ImageView imageView;
    private TextView textView;
    private View sepView;
    private View linkInfoView;

    @Override
    public void bindItem(BalloonItem item) {
        super.bindItem(item);

        // Both views are hidden on every bind so that a previous site's layout does not carry
        // over. They reappear only when this site has detail text.
        sepView.setVisibility(View.GONE);
        linkInfoView.setVisibility(View.GONE);

        if (site == null)
            return;

        // Info text is preferred. A null or empty info falls back to the description, so info ""
        // with description "Old mill" shows "Old mill" and hides the image.
        String detail = site.getInfo();
        if (detail == null || detail.length() == 0)
            detail = site.getDescription();

        if (detail != null && detail.length() > 0) {
            textView.setText(detail);
            sepView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            linkInfoView.setVisibility(View.VISIBLE);
        }

    }

    public void setSite(Site site) {
        this.site = site;
    }


}
