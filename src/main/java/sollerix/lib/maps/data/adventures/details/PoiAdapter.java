/*
 * Lists an adventure's POIs, signs left out, as rows with a type icon, name, distance and bearing
 * arrow. The constructor gathers POIs from every activity once. setLocation refreshes each POI
 * against a new track point and re-sorts by distance, and setHeading stores the heading; both then
 * ask the list to redraw. getView fills a row, colouring the arrow by distance and turning it by
 * bearing minus heading.
 */
package sollerix.lib.maps.data.adventures.details;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiActivity;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Adapter for POI lists.
 */
public class PoiAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Pois pois;
	/**
	 * Stays null until setLocation receives a point; while null, rows show no distance and an
	 * unrotated arrow.
	 */
	private TrackPoint location;
	private float heading;

	public PoiAdapter(Context context, Adventure adventure) {
		inflater = LayoutInflater.from(context);
		pois = new Pois();

		// Collect and filter POIs
		for (PoiActivity activity : adventure.getActivities()) {
			for (Poi poi : activity.getPois()) {
				if (!poi.isSign())
					pois.add(poi);
			}
		}
	}

	public void setHeading(float heading) {
		this.heading = heading;
		super.notifyDataSetChanged();
	}

	public void setLocation(TrackPoint track) {
		// A null point is ignored, so the last location and order are kept.
		if (track == null) return;
		location = track;
		for (Poi poi : pois) {
			poi.initBearing(track);
		}
		// Sorting moves POIs between positions, so getView then rebuilds any row whose holder id
		// no longer matches its POI.
		pois.sort(Pois.SortOrder.Distance);
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return pois.size();
	}

	@Override
	public Object getItem(int position) {
		return pois.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Get the data item for this position
		Poi poi = pois.get(position);
		boolean reuse = convertView != null;

		// Check if we have an existing view we can reuse
		ViewHolder holder = null;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
			// A recycled row is reused only when it was built for this same POI; otherwise a fresh
			// row is inflated.
			if (holder == null || holder.poiId != poi.getId())
				reuse = false;
		}

		if (!reuse) {

			// Setup the view
			convertView = inflater.inflate(R.layout.list_item_poi_short, null);

			// Create new holder
			holder = new ViewHolder();
			holder.poiId = poi.getId();
			holder.typeView = (ImageView) convertView.findViewById(R.id.imgType);
			holder.nameView = (TextView) convertView.findViewById(R.id.txtName);
			holder.bearingView = (ImageView) convertView.findViewById(R.id.imgBearing);
			holder.distanceView = (TextView) convertView.findViewById(R.id.txtDistance);

			convertView.setTag(holder);
		}

		holder.typeView.setImageResource(poi.getImage());
		holder.nameView.setText(poi.getName());

		if (location == null) {
			holder.distanceView.setText("");
			holder.bearingView.setRotation(0);
		} else {
			float d = poi.getDistance();

			// Arrow colour goes by distance band: 75000 picks green, 5000 blue, and exactly 1000
			// red, because each test is strictly greater than.
			if (d > 100000) {
				holder.bearingView.setImageResource(R.drawable.ic_bearing_arrow);
			} else if (d > 50000) {
				holder.bearingView.setImageResource(R.drawable.ic_bearing_arrow_green);
			} else if (d > 1000) {
				holder.bearingView.setImageResource(R.drawable.ic_bearing_arrow_blue);
			} else {
				holder.bearingView.setImageResource(R.drawable.ic_bearing_arrow_red);
			}
			// Distances below 500 use the short format, so 499 is shown short and 500 long.
			holder.distanceView.setText(d < 500 ? TrackingData.formatShortDistanceValue(d) : TrackingData.formatLongDistance(d));
			// The arrow turns relative to the heading: bearing 120 with heading 90 rotates it by
			// 30.
			holder.bearingView.setRotation(-heading + poi.getBearing());
		}

		return convertView;
	}

	private class ViewHolder {
		public long poiId;
		public ImageView typeView;
		public TextView nameView;
		public ImageView bearingView;
		public TextView distanceView;
	}

}
