/*
 * Map balloon for a work item: clicking its image or its body opens ActivityLinkPoi for the bound
 * item, then resets the map's controls and hides the balloon. The item arrives through
 * setWorkItem, which WorkItemMarker.bindTo calls just before showing the balloon, so it must be
 * set before any click reaches openPoi.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityLinkPoi;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.providers.BalloonItem;
import sollerix.lib.maps.providers.DefaultBalloonOverlay;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.oscim.android.MapView;

public class SignPopupHandler extends DefaultBalloonOverlay
{
	/**
	 * Set by setWorkItem; openPoi reads its id, so it must be non-null when a click arrives.
	 */
	private WorkItem workItem;
    private ImageView bubbleImage;

	public SignPopupHandler(final MapView mapView)
	{
		super(R.layout.bubble_adventure_poi, mapView, true);

		bubbleImage = (ImageView)view.findViewById(R.id.bubble_image);
		bubbleImage.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				openPoi(mapView);
			}
		});
		
		getView().setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				openPoi(mapView);
			}
		});
	}
	
	/**
	 * The item's id is passed under the "site_id" extra; resetControls runs only when the map view
	 * belongs to an ActivityMap.
	 */
	private void openPoi(MapView mapView)
	{
		Intent intent = new Intent(mapView.getContext(), ActivityLinkPoi.class);

		intent.putExtra("site_id", workItem.getId());

		mapView.getContext().startActivity(intent);

		Context context = mapView.getContext();

		if(context instanceof ActivityMap) {
			((ActivityMap)context).resetControls();
		}

		super.hide();
	}

	@Override
	public void bindItem(BalloonItem item)
	{
		super.bindItem(item);
	}

	public void setWorkItem(WorkItem workItem)
	{
		this.workItem = workItem;
	}
}
