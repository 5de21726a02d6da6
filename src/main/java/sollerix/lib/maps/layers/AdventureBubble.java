/*
 * Shows one app entry in a map balloon and routes its taps to the hosting map screen. The balloon
 * view comes from the bubble_app layout and holds an image, a select button and a buy button.
 * Tapping the image or the whole balloon opens the entry's URL in an external viewer. Select asks
 * the ActivityMap to download the entry, and buy asks it to open it. Every action then hides the
 * balloon. bind must run first so the actions have an entry to work on; only openUrl checks for a
 * missing one.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.appvariant.App;
import sollerix.lib.maps.providers.BalloonItem;
import sollerix.lib.maps.providers.DefaultBalloonOverlay;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.oscim.android.MapView;

public class AdventureBubble extends DefaultBalloonOverlay {

    private ImageView imageView;
    private TextView buyView;
    private TextView selectView;
    /**
     * Set only by bind. buy and select pass it on unchecked, so it is null if bind was never
     * called.
     */
    private App adventure;

    public AdventureBubble(final MapView mapView) {
        super(R.layout.bubble_app, mapView, false);

        imageView = (ImageView) this.view.findViewById(R.id.bubble_image);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openUrl(mapView);
            }
        });

        selectView = (TextView) this.view.findViewById(R.id.btnSelect);
        selectView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                select(mapView);
            }
        });

        buyView = (TextView) this.view.findViewById(R.id.btnBuy);
        buyView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                buy(mapView);
            }
        });

        getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(mapView);
            }
        });

    }

    private void buy(MapView mapView) {
        Context ctx = mapView.getContext();
        // The download or open request is sent only when the map lives in an ActivityMap, but the
        // balloon hides either way.
        if (ctx instanceof ActivityMap) {
            ((ActivityMap) ctx).openApp(adventure);
        }
        super.hide();
    }

    private void select(MapView mapView) {
        Context ctx = mapView.getContext();
        if (ctx instanceof ActivityMap) {
            ((ActivityMap) ctx).downloadApp(adventure);
        }
        super.hide();
    }

    private void openUrl(MapView mapView){
        Context ctx = mapView.getContext();
        if(adventure != null){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Needed because the map's context may not be an Activity, and a launch from such a
            // context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(adventure.getUrl()));
            ctx.startActivity(intent);
        }

        // Controls are reset even when there is no entry and nothing was opened.
        if(ctx instanceof ActivityMap) {
            ((ActivityMap) ctx).resetControls();
        }

        super.hide();
    }

    @Override
    public void bindItem(BalloonItem item) {
        super.bindItem(item);
    }

    public void bind(App adventure) {
        this.adventure = adventure;
        String packageName = AppBase.getInstance().getVariantName();
        int purchase = adventure.getPurchased();
        // Select shows only for a different entry whose purchase state is 2 or 3. For example,
        // purchase 2 with a key unlike the variant name gives VISIBLE, while purchase 1 gives
        // GONE.
        selectView.setVisibility(packageName.equalsIgnoreCase(adventure.getKey()) || (purchase != 2 && purchase != 3) ? View.GONE : View.VISIBLE);
        // Buy shows only when purchase is exactly 1 and the key differs, so buy and select are
        // never visible together.
        buyView.setVisibility(packageName.equalsIgnoreCase(adventure.getKey()) || purchase != 1 ? View.GONE : View.VISIBLE);
    }
}
