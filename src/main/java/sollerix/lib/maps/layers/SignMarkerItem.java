/*
 * Wraps a Sign as a balloon item placed at the sign's coordinates, titled with its native name,
 * with an empty description, and keeps the sign so a tap handler can read it back.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.providers.BalloonItem;
import sollerix.lib.signs.Sign;

import org.oscim.core.GeoPoint;

public class SignMarkerItem extends BalloonItem {
    private Sign sign;

    public SignMarkerItem(Sign sign) {
        super(sign.getNameNative(), "", new GeoPoint(sign.getPoint().getLatitude(), sign.getPoint().getLongitude()));
        this.sign = sign;
    }

    public Sign getSign() {
        return sign;
    }

    @Override
    public GeoPoint getPoint() {
        return super.getPoint();
    }
}
