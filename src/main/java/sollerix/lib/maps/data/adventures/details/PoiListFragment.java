/*
 * Lists an adventure's POIs in a ListView through a PoiAdapter and reports a tapped POI to the
 * host. setAdventure builds a fresh adapter on each call, but only after onCreateView has stored
 * the activity; onCreateView then replays it with the stored adventure. Heading and track point
 * updates from the pager adapter reach the live adapter when there is one.
 */
package sollerix.lib.maps.data.adventures.details;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.tracking.TrackPoint;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * POI list tab. The track point and heading are cached so that an adapter built later
 * picks them up.
 */
public class PoiListFragment  extends BaseAdventureFragment {

	private Activity activity;
	private Adventure adventure;
	private TrackPoint trackPoint;
	private float heading;
	private PoiAdapter adapter;
	private ListView poiList;
	
	private void onPoiClicked(int position) {
		// The adapter's item at the tapped row is a Poi. It goes straight to the host, unlike the
		// POI links of the details tab, which travel through the pager adapter's listener.
		Poi poi = (Poi)this.adapter.getItem(position);
		super.notifyPoiClicked(poi);
	}

	@Override
	public int getTitleRes() {
		return R.string.nav_adventure_pois;
	}
	
	@Override
	public void setAdventure(Adventure adventure) {
		this.adventure = adventure;
		if (adventure == null) return;
		// activity stays null until onCreateView, which calls this method again, so no adapter is
		// built before the list view exists.
		if (activity == null) return;
		
	    // Each call makes a new adapter, seeded with the cached position and heading so it does
	    // not wait for the next update.
	    adapter = new PoiAdapter(activity, adventure);
	    adapter.setLocation(trackPoint);
	    adapter.setHeading(heading);
	    poiList.setAdapter(adapter);
	    poiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				PoiListFragment.this.onPoiClicked(position);
			}
		});
	}
	
	public void setHeading(float value) {
		this.heading = value;
		if (this.adapter == null) return;
		
		this.adapter.setHeading(value);
	}
	
	public void setTrackPoint(TrackPoint trackPoint) {
		this.trackPoint = trackPoint;
		if (this.adapter == null) return;

		this.adapter.setLocation(trackPoint);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = super.getActivity(); 
		View rootView = inflater.inflate(R.layout.fragment_data_no_wait, container, false);
	    poiList = (ListView)rootView.findViewById(R.id.list);
	    setAdventure(adventure);
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Retained so that the adventure, track point and heading survive configuration changes
	    // while the views are rebuilt.
	    super.setRetainInstance(true); 
	}
}
