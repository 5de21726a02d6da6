package sollerix.lib.maps.providers;

import android.graphics.drawable.Drawable;

import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerItem;

/**
 * Marker with a balloon: title and description are the MarkerItem fields, so the setters below
 * change what the layers' label and tap code read.
 */
public class BalloonItem extends MarkerItem {

	private String subDescription;

	private Drawable image;

	private Object data;

	public BalloonItem(String title, String description, GeoPoint point) {
		super(title, description, point);
		// Starts null, so the bubble's sub-description view stays hidden.
		this.subDescription = null;
		this.image = null;
		this.data = null;
	}

	public String getDescription() {
		return description;
	}

	public Drawable getImage() {
		return image;
	}

	public String getSubDescription() {
		return subDescription;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setImage(Drawable image) {
		this.image = image;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String getTitle() {
		return title;
	}

}
