/*
 * Wraps an App as a map balloon item, so its name, description, coordinates and drawable form the
 * balloon. A tap binds the app to an AdventureBubble before showing it.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.appvariant.App;
import sollerix.lib.maps.providers.BalloonItem;
import sollerix.lib.maps.providers.BalloonOverlay;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;

public class AppMarkerItem extends BalloonItem
{
    private App app;

    public AppMarkerItem(App app)
    {
        super(app.getName(), app.getDescription(), new GeoPoint(app.getLatitude(), app.getLongitude()));
        this.app = app;
        super.setImage(app.getDrawable());
    }

    public void onTap(BalloonOverlay provider, MapView mapView) {
        // Binding comes before show, so the bubble already holds this app when it opens.
        if (provider instanceof AdventureBubble) {
            ((AdventureBubble) provider).bind(this.app);
        }

        provider.show(this, super.getImage());
    }

    @Override
    public GeoPoint getPoint()
    {
        return super.getPoint();
    }
}
