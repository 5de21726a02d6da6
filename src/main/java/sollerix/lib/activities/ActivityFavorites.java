/*
 * Shows a list of favorite items, or, in near-me mode, items within a radius of a position, and
 * opens the matching screen when an item is tapped. The position comes from the launching intent
 * or, if absent, from a GpsTracker started in onCreate, and each list is built off the UI thread
 * by FavoritesLoader and installed by showResults. Later fixes either refresh distances in the
 * current adapter or rebuild the list after a large move, and the near-me seek bar rebuilds it
 * with a new radius. When an adventure or POI screen is opened, mode and targetId record the item
 * so onResume can copy its favorite flag back into the list and then clear both.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.adventures.list.FavoritesAdapter;
import sollerix.lib.adventures.list.ListItem;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.events.ResourceStack;
import sollerix.lib.gps.GpsEvent;
import sollerix.lib.gps.GpsTracker;
import sollerix.lib.gps.SatelliteList;
import sollerix.lib.gps.TrackerListener;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureSite;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.routing.Route;
import sollerix.lib.settings.Preferences;
import sollerix.lib.sites.Site;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.utils.OrientationListener;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ActivityFavorites extends BaseActivity implements FavoritesAdapter.OnPoiCenterListener, TrackerListener, ResourceStack.Resource, OrientationListener.OrientationCallback
{

    /**
     * Loading indicator, shown while a FavoritesLoader runs and hidden by showResults once the
     * list is ready.
     */
    private FrameLayout waitFrame;
    private FavoritesAdapter adapter;
    private GpsTracker locator;
    private TextView nearMeInfo;
    private OrientationListener orientationListener;

    /**
     * Position used for distances and near-me filtering; null until the intent or a GPS fix
     * supplies one.
     */
    private TrackPoint currentPoint;
    /**
     * Position at which the list was last rebuilt because of movement; onPointUpdated compares new
     * fixes against it.
     */
    private TrackPoint lastQueryPoint;
    /**
     * Set together with targetId just before a detail screen opens, so syncFavoriteStatus knows
     * which item to refresh when the user comes back.
     */
    private FavoriteType mode;
    private long targetId;

    private boolean nearMe;
    /**
     * True only when this activity started its own GpsTracker; it also decides whether the
     * orientation listener is started and stopped with the lifecycle.
     */
    private boolean locating;
    private ListView listView;
    /**
     * Near-me search radius, always a whole number of kilometres expressed in meters; seek-bar
     * progress p maps to (p + 1) * 1000.
     */
    private int radiusMeters = 2000;

    private enum FavoriteType
    {
        None,
        Adventure,
        Poi
    }

    /**
     * Seek-bar maximum, sized so the largest radius (max + 1 km) covers the farthest point of the
     * adventure boundary. A distance of 12400 m gives 12.4 km, which is cut to 12 and raised to
     * 13, so the result is 12 and the largest radius is 13 km. With 3700 m the value 4 is raised
     * to the floor of 5, giving 4. Without a stored boundary the bar goes up to 99, so the radius
     * reaches 100 km.
     */
    private int maxSeekValue()
    {
        GeoBounds bounds = Preferences.getInstance().getAdventureBoundary();
        if(bounds == null)
            return 99;

        double meters = bounds.maxDistanceTo(currentPoint);
        double kms = meters / 1000.0;
        // Drops the fractional kilometres, so 12.4 becomes 12.0 before the cast.
        kms = kms - (kms % 1.0);
        int kmInt = (int)kms;
        kmInt++;
        if(kmInt < 5)
            kmInt = 5;

        return kmInt - 1;
    }

    private void updateNearMeLabel(int progress)
    {
        // Shows the number followed by the long distance unit from TrackingData; callers pass
        // kilometres, which is progress + 1.
        nearMeInfo.setText(progress + TrackingData.getLongDistanceUnit());
    }

    /**
     * Called when the user releases the seek bar. It hides the list behind the wait frame and then
     * reloads. Without a position the wait frame stays visible until onPointUpdated starts a load.
     */
    private void applyRadius(int progress)
    {
        radiusMeters = (progress + 1) * 1000;

        updateNearMeLabel(progress + 1);

        waitFrame.setVisibility(View.VISIBLE);
        listView.setVisibility(View.INVISIBLE);

        if (currentPoint == null)
            return;

        FavoritesLoader loader = new FavoritesLoader(this);
        loader.execute();
    }

    /**
     * Hands over to the map screen for an adventure source, adding the POI only when its id is
     * non-empty. Finishes this screen and drops it from ResourceStack.
     */
    private void openAdventureMap(long sourceId, String poiId)
    {
        Intent intent = new Intent(this, ActivityMap.class);
        intent.putExtra("ADVENTURES_SOURCE", sourceId);
        if(poiId != null && poiId.length() > 0)
            intent.putExtra("ADVENTURES_POI", poiId);

        super.startActivity(intent);

        super.finish();
        ResourceStack.removeByClass(this);
    }

    /**
     * Records the adventure so onResume can sync its favorite flag. Request code 1001 is the one
     * onActivityResult checks for a map jump.
     */
    private void openAdventureDetails(Adventure adventure)
    {
        mode = FavoriteType.Adventure;
        targetId = adventure.getId();
        Intent intent = new Intent(this, ActivityAdventureDetails.class);
        intent.putExtra("adventure_id", targetId);
        super.startActivityForResult(intent, 1001);
    }

    /**
     * A POI whose site has a description opens the detail screen and keeps this list alive for the
     * favorite sync in onResume. Any other POI goes straight to the map through onPoiCenter, which
     * finishes this screen.
     */
    private void openPoi(Poi poi)
    {
        if (poi == null)
            return;

        AdventureSite site = new AdventureSite(poi.getLatitude(), poi.getLongitude(), poi.getTnId());
        if (site.hasDescription())
        {
            mode = FavoriteType.Poi;
            targetId = poi.getId();
            Intent intent = new Intent(this, ActivityLinkPoi.class);
            intent.putExtra("poi_id", site.getPoiId());

            intent.putExtra("args_lat", site.getLatitude());
            intent.putExtra("args_lng", site.getLongitude());
            super.startActivity(intent);
        } else
        {
            this.onPoiCenter(poi);
        }
    }

    /**
     * Replaces the current adapter with a freshly loaded one, first giving it the latest position
     * and heading. This is the only place the list becomes visible again after a load.
     */
    private void showResults(FavoritesAdapter data)
    {
        adapter = data;
        adapter.setTrackPoint(this.currentPoint);
        adapter.setHeading(this.orientationListener.getLastAngle());
        adapter.setListener(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                onListItemSelected(position);
            }
        });
        waitFrame.setVisibility(View.INVISIBLE);
        listView.setVisibility(View.VISIBLE);
    }

    private void onListItemSelected(int position)
    {
        ListItem listItem = (ListItem) adapter.getItem(position);
        if (listItem.isSelectable())
            return;

        // Dispatch goes by the payload's runtime type. Payloads of any other type make the tap do
        // nothing.
        Object payload = listItem.getPayload();

        if (payload instanceof Poi)
        {
            openPoi((Poi) payload);
        } else if (payload instanceof Track)
        {
            openTrack((Track) payload);
        } else if (payload instanceof Waypoint)
        {
            openTrackPoint((Waypoint) payload);
        } else if (payload instanceof Adventure)
        {
            openAdventureDetails((Adventure) payload);
        } else if (payload instanceof Route)
        {
            openRoute((Route) payload);
        } else if (payload instanceof Site)
        {
            openSite((Site) payload);
        }
    }

    private void openRoute(Route route)
    {
        // Marks the route visible before the map screen opens, which then receives only its id.
        route.setVisible(true);
        Intent intent = new Intent(this, ActivityMap.class);
        intent.putExtra("ROUTE_COMMAND", route.getId());
        super.startActivity(intent);
        super.finish();
    }

    private void openSite(Site site)
    {
        Intent intent = new Intent(this, ActivityLinkPoi.class);
        intent.putExtra("site_id", site.getDbId());
        super.startActivity(intent);
        super.finish();
    }

    private void openTrack(Track track)
    {
        Intent intent = new Intent(this, ActivityMap.class);
        intent.putExtra("TRACK_FOCUS", track.getTrackId());
        super.startActivity(intent);
        super.finish();
    }

    private void openTrackPoint(Waypoint point)
    {
        Intent intent = new Intent(this, ActivityMap.class);
        intent.putExtra("POINT_FOCUS", point.getDbId());
        super.startActivity(intent);
        super.finish();
    }

    @Override
    protected boolean handleBackPress()
    {
        return false;
    }

    /**
     * Centers the map on the POI and closes this list; a null POI is ignored.
     */
    @Override
    public void onPoiCenter(Poi poi)
    {
        if (poi == null)
            return;

        Intent intent = new Intent(this, ActivityMap.class);
        intent.putExtra("ADVENTURES_POI", poi.getId());

        super.startActivity(intent);

        super.finish();
    }

    @Override
    public void onSourceDisabled(GpsEvent e, String providerName)
    {

    }

    @Override
    public void onSourceStatus(GpsEvent gpsEvent, String provider, int i, Bundle bundle)
    {

    }

    /**
     * Runs from onResume after returning from a detail screen. It rereads the item by id so any
     * favorite change made there shows in the list without a reload. It does nothing when no
     * screen was recorded, when the id is 0, or before any list has loaded.
     */
    public void syncFavoriteStatus()
    {
        if (mode == FavoriteType.None)
            return;

        if (targetId == 0)
            return;

        if(adapter == null)
            return;

        if (mode == FavoriteType.Adventure)
        {
            Adventure adventure = new Adventure(targetId);
            adapter.setAdventureFavoriteById(targetId, adventure.isFavorite());
        } else if (mode == FavoriteType.Poi)
        {
            Poi poi = new Poi(targetId);
            adapter.setPoiFavoriteById(targetId, poi.isFavorite());
        }
    }

    /**
     * Orientation updates are posted to the UI thread before touching the adapter. Updates that
     * arrive before the first list loads are dropped.
     */
    @Override
    public void onOrientationChanged(final float angle)
    {
        if (adapter == null)
            return;

        super.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setHeading(angle);
            }
        });

    }

    // -----------------------------------------------------------------------------------------------------------------------
    // ResourceStack.Resource Implementation
    // -----------------------------------------------------------------------------------------------------------------------
    @Override
    public void close()
    {
        super.finish();
    }

    @Override
    public boolean keepAlive()
    {
        return false;
    }
    // -----------------------------------------------------------------------------------------------------------------------
    // ResourceStack.Resource Implementation — end
    // -----------------------------------------------------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
    	
    	// Only results from the adventure details screen (request 1001) are handled. A source id
    	// of 0 means no map jump was requested, so the list stays open.
    	if(requestCode == 1001){
    		if(resultCode == RESULT_OK && intent != null){
    			
    			Bundle args = intent.getExtras();
    			if(null == args)
    				return;
    			
				long adventureSourceId = args.getLong("ADVENTURES_SOURCE", 0);

				if(adventureSourceId != 0){

	                String poiId = args.getString("ADVENTURES_POI", "");
					openAdventureMap(adventureSourceId, poiId);
				}
			}
		}
    }

    // -----------------------------------------------------------------------------------------------------------------------
    // Activity Life Cycle Callbacks
    // -----------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // No detail screen is pending at start, so the first onResume sync does nothing.
        mode = FavoriteType.None;
        
        super.setContentView(R.layout.activity_favorites);

        super.setTitle(R.string.app_name);

        super.setHomeButtonVisible(true);

        Intent intent = super.getIntent();
        if(intent != null)
        {
            nearMe = intent.getBooleanExtra("is_near", false);

            double latitude = intent.getDoubleExtra("latitude", 0.0);
            double longitude = intent.getDoubleExtra("longitude", 0.0);

            // A coordinate of exactly 0.0 counts as missing. If either one is zero, the position
            // is taken from GPS instead.
            if (latitude != 0.0 && longitude != 0.0)
                currentPoint = new TrackPoint(latitude, longitude);
        }

        super.setSubtitleFromResource(nearMe ? R.string.action_nearme : R.string.action_favorites);

        if (currentPoint == null)
        {
            // Tracks with zero time and distance intervals. The tracker's last known point is used
            // right away if it has one; otherwise currentPoint stays null until onPointUpdated.
            locating = true;
            locator = new GpsTracker(this);
            locator.startTrackingWithInterval(this, 0, 0f);
            currentPoint = locator.getTrackPoint();
        }

        waitFrame = (FrameLayout)super.findViewById(R.id.frameWait);
        RelativeLayout nearMeControls = (RelativeLayout)super.findViewById(R.id.frameNear);
        if (nearMe)
        {
            nearMeInfo = (TextView) super.findViewById(R.id.txtNearMeInfo);
            // The initial radius of 2000 m gives the label 2 and progress 1, matching the mapping
            // used in applyRadius.
            nearMeInfo.setText((radiusMeters / 1000) + TrackingData.getLongDistanceUnit());
            SeekBar nearMeSeek = (SeekBar) super.findViewById(R.id.seekBarNear);
            nearMeSeek.setMax(maxSeekValue());
            nearMeSeek.setProgress((radiusMeters / 1000) - 1);
            nearMeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only the label follows the drag. The list is rebuilt once, when the touch
                    // ends.
                    updateNearMeLabel(progress + 1);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                     applyRadius(seekBar.getProgress());
                }
            });
        }
        else
        {
            nearMeControls.setVisibility(View.GONE);
        }

        listView = (ListView)super.findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                onListItemSelected(position);
            }
        });

        ResourceStack.push(this);

        // Get direction \o/
        orientationListener = new OrientationListener(this, this, 5.0f);

        // A near-me list cannot be built without a position, so loading waits for the first fix
        // handled in onPointUpdated.
        if (nearMe && currentPoint == null)
        {
            waitFrame.setVisibility(View.GONE);
            return;
        }

        FavoritesLoader loader = new FavoritesLoader(this);
        loader.execute();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
            return finishWithResult(RESULT_OK);

        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onPause()
    {
        // Stops GPS while the screen is hidden. onResume restarts it if it is not already running.
        if (locator != null)
            locator.stopTracking();

        if (locating)
            orientationListener.stop();

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (locator != null)
        {
            if (!locator.isRunning())
                locator.startTracking(this);
        }

        if (locating)
            orientationListener.start();

        // Syncs the item from the detail screen that just closed, then clears the record so later
        // resumes do not repeat it.
        syncFavoriteStatus();
        mode = FavoriteType.None;
        targetId = 0;
    }
    // -----------------------------------------------------------------------------------------------------------------------
    // Activity Life Cycle Callbacks — end
    // -----------------------------------------------------------------------------------------------------------------------

    // -----------------------------------------------------------------------------------------------------------------------
    // TrackerListener
    // -----------------------------------------------------------------------------------------------------------------------
    @Override
    public void onSourceEnabled(GpsEvent e, String providerName)
    {

    }

    @Override
    public void onSatellitesUpdated(SatelliteList satelliteList)
    {

    }

    @Override
    public void onPointUpdated(GpsEvent e, final TrackPoint point)
    {
        // Position updates are ignored until the first list has been shown, except the first fix
        // of a near-me list opened without a position, which starts its load below.
        if(adapter == null && !(nearMe && currentPoint == null))
            return;

        // Reload data on major location change
        if(lastQueryPoint == null)
        {
            // The first fix only sets the reference point for detecting large moves.
            lastQueryPoint = point;
        } else if(lastQueryPoint.distanceTo(point) > 100f ){

            // Moving more than 100 m from the last rebuild point reloads the whole list, so
            // near-me results match the new area. For example, a fix 150 m from lastQueryPoint
            // triggers a reload, while one 80 m away falls through to the checks below.
            lastQueryPoint = point;
            currentPoint = point;
            FavoritesLoader loader = new FavoritesLoader(this);
            loader.execute();
            return;
        }

        // Jitter under 10 m from the current position is ignored, to avoid redrawing distances for
        // every small fix.
        if(currentPoint != null && currentPoint.distanceTo(point) < 10)
            return;

        currentPoint = point;
        // No adapter yet means this is the first fix of a position-less near-me start, so the
        // first load begins here.
        if(adapter == null)
        {
            FavoritesLoader loader = new FavoritesLoader(this);
            loader.execute();
        }
        else
        {
            adapter.setTrackPoint(point);
        }
    }
    // -----------------------------------------------------------------------------------------------------------------------
    // TrackerListener — end
    // -----------------------------------------------------------------------------------------------------------------------

    // -----------------------------------------------------------------------------------------------------------------------
    // Asynchronous Helper Class
    // -----------------------------------------------------------------------------------------------------------------------
    private class FavoritesLoader extends AsyncTask<Void, Void, FavoritesAdapter>
    {
        private ActivityFavorites activity;

        public FavoritesLoader(ActivityFavorites activity)
        {
            this.activity = activity;
        }

        @Override
        protected FavoritesAdapter doInBackground(Void... params)
        {
            // Builds the whole adapter in the background. Outside near-me mode the position is
            // passed as null, and the radius is passed in both modes.
            return new FavoritesAdapter(activity, activity.nearMe ? activity.currentPoint : null, activity.radiusMeters);
        }

        @Override
        protected void onPostExecute(FavoritesAdapter adapter)
        {
            // onPostExecute runs on the UI thread, so the adapter can be attached to the ListView
            // here. Each load uses a new FavoritesLoader.
            activity.showResults(adapter);
        }
    }
    // -----------------------------------------------------------------------------------------------------------------------
    // Asynchronous Helper Class — end
    // -----------------------------------------------------------------------------------------------------------------------
}
