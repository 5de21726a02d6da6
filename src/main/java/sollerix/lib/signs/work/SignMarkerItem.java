/*
 * Wraps a SignPoint as a map balloon item placed at the sign's track point, titled with its name,
 * with an empty description and the sign's drawable as image. On tap it hands the sign to a
 * PoiBubbleView before showing the balloon.
 */
package sollerix.lib.signs.work;

import sollerix.lib.maps.providers.BalloonItem;
import sollerix.lib.maps.providers.BalloonOverlay;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;

public class SignMarkerItem extends BalloonItem {

    private SignPoint sign;

    public SignMarkerItem(SignPoint sign) {
        super(sign.getName(), "", new GeoPoint(sign.getTrackPoint().getLatitude(), sign.getTrackPoint().getLongitude()));
        this.sign = sign;
        super.setImage(sign.getDrawable());
    }

    public SignPoint getSign() {
        return sign;
    }

    public void onTap(BalloonOverlay balloon, MapView mapView) {
        if (balloon instanceof PoiBubbleView) {
            ((PoiBubbleView) balloon).setSign(this.sign);
        }
        balloon.show(this, super.getImage());
    }
}
