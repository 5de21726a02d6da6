/*
 * Holds the four edges of a GPX bounds element as BigDecimal values, each null until its setter is
 * called.
 */
package sollerix.lib.exchange.gpx;

import java.math.BigDecimal;

public class GpxBounds {

	protected BigDecimal minLat;
	protected BigDecimal minLon;
	protected BigDecimal maxLat;
	protected BigDecimal maxLon;

	public void setMaxLat(BigDecimal value) {
		maxLat = value;
	}

	public void setMaxLon(BigDecimal value) {
		maxLon = value;
	}

	public void setMinLat(BigDecimal value) {
		minLat = value;
	}

	public void setMinLon(BigDecimal value) {
		minLon = value;
	}
	
}
