/*
 * Map marker for one work item, titled with its name, placed at its stored latitude and longitude
 * and drawn with its drawable. bindTo hands the item to a SignPopupHandler overlay before showing
 * the balloon, so a later click opens this marker's item; other overlays are shown without it.
 */
package sollerix.lib.signs.work;

import sollerix.lib.maps.providers.BalloonItem;
import sollerix.lib.maps.providers.BalloonOverlay;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;

public class WorkItemMarker extends BalloonItem
{
	private WorkItem workItem;

	public WorkItemMarker(WorkItem workItem)
	{
		super(workItem.getName(), "", new GeoPoint(workItem.getLatitude(), workItem.getLongitude()));

		this.workItem = workItem;

		super.setImage(workItem.getDrawable());
	}

	public WorkItem getWorkItem()
	{
		return workItem;
	}

	public void bindTo(BalloonOverlay overlay, MapView mapView)
	{
		if(overlay instanceof SignPopupHandler) {
			((SignPopupHandler)overlay).setWorkItem(workItem);
		}

		overlay.show(this, super.getImage());
	}
}
