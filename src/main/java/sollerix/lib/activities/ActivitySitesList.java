/*
 * Lists the sites of one region or one type, chosen by the intent extras, and keeps the list
 * updated with the user's position and heading. onCreate starts GPS and reads the extras; a
 * nonzero type_id loads by sub type, otherwise region_id loads by region, each in an AsyncTask
 * that sorts by name and builds a SiteAdapter. GPS points, compass angles and favourite changes
 * from ActivityLinkPoi are forwarded to that adapter once it exists and dropped before. Tracking
 * and the orientation listener stop in onPause and restart in onResume.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.events.ResourceStack;
import sollerix.lib.gps.GpsEvent;
import sollerix.lib.gps.GpsTracker;
import sollerix.lib.gps.SatelliteList;
import sollerix.lib.gps.TrackerListener;
import sollerix.lib.sites.IconCache;
import sollerix.lib.sites.Site;
import sollerix.lib.sites.SiteAdapter;
import sollerix.lib.sites.SiteList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.OrientationListener;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;

public class ActivitySitesList extends BaseActivity  implements ResourceStack.Resource, TrackerListener,
        OrientationListener.OrientationCallback, ActivityLinkPoi.FavoriteListener {

    private ListView listView;
    private ExpandableListView expandableListView;

    private SiteAdapter adapter;
    private FrameLayout waitFrame;
    private GpsTracker gpsManager;
    private TrackPoint lastLocation;
    private OrientationListener orientationListener;

    @Override
    protected boolean handleBackPress() {
        return false;
    }

    /**
     * Switches between the wait overlay and the flat list; the expandable list is hidden in both
     * states.
     */
    private void setLoading(boolean loading) {
        if (loading) {
            waitFrame.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            waitFrame.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        expandableListView.setVisibility(View.GONE);
    }

    /**
     * Sites with sub type 890 open the map centred on the site at zoom 18; every other site opens
     * ActivityLinkPoi with its database id.
     */
    private void onSiteClicked(int position) {
        Site site = (Site) adapter.getItem(position);

        Intent intent;
        if (site.getSubType() == 890) {
            intent = new Intent(this, ActivityMap.class);
            intent.putExtra("args_lat", site.getLatitude());
            intent.putExtra("args_lng", site.getLongitude());
            intent.putExtra("args_zoom", 18);
        }
        else {
            intent = new Intent(this, ActivityLinkPoi.class);
            intent.putExtra("site_id", site.getDbId());
        }
        startActivity(intent);
    }

    private void onChildClicked(int groupPosition, int childPosition){

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IconCache.clearAll();

        gpsManager = new GpsTracker(this);
        // Tracking starts with intervals of 0, and lastLocation takes whatever point the tracker
        // holds at once, which onPointUpdated treats as possibly null.
        gpsManager.startTrackingWithInterval(this, 0, 0);
        lastLocation = gpsManager.getTrackPoint();

        setContentView(R.layout.activity_adventures);

        Intent intent = getIntent();
        int typeId = 0;
        long regionId = 0;
        String name = null;
        if (intent != null){
            // type_id arrives as a long and is narrowed to int here; a missing intent or extra
            // leaves 0.
            typeId = (int)intent.getLongExtra("type_id", 0);
            regionId = intent.getLongExtra("region_id", 0);
            name = intent.getStringExtra("name");
        }

        setTitle(R.string.app_name);
        setSubtitleText(name);
        setHomeButtonVisible(true);

        waitFrame = (FrameLayout) findViewById(R.id.frameWait);
        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                onSiteClicked(position);
            }
        });
        expandableListView = (ExpandableListView) findViewById(R.id.list2);
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
                onChildClicked(groupPosition, childPosition);
                return true;
            }
        });

        orientationListener = new OrientationListener(this, this, 5);

        // A type_id of 0 selects the region loader, so the 'all' tile from ActivitySites, sent as
        // type_id 1002, loads by sub type.
        if (typeId == 0)
            new LoadRegionSitesTask(this).execute(regionId);
        else
            new LoadTypeSitesTask(this).execute(typeId);

        // Registered for favourite changes; close removes the registration.
        ActivityLinkPoi.setFavoriteListener(this);

        ResourceStack.push(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home)
            return closeActivity();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if (gpsManager != null)
            gpsManager.stopTracking();
        orientationListener.stop();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Tracking restarts only when not already running, since onResume also follows onCreate,
        // where it was started.
        if ((gpsManager != null) && (!gpsManager.isRunning()))
            gpsManager.startTracking(this);

        orientationListener.start();
    }

    @Override
    public void onSourceEnabled(GpsEvent trackEvent, String source) {

    }

    @Override
    public void onSourceDisabled(GpsEvent trackEvent, String source) {

    }

    @Override
    public void onSourceStatus(GpsEvent trackEvent, String source, int status, Bundle extra) {

    }

    /**
     * Points arriving before the adapter exists are dropped without changing lastLocation.
     * Example: a move of 6 m from the last accepted point is ignored, while 12 m replaces it and
     * updates the adapter.
     */
    @Override
    public void onPointUpdated(GpsEvent trackEvent, TrackPoint trackPoint) {
        if (adapter == null)
            return;

        // Skip updates for moves shorter than 10 meters
        if ((lastLocation != null) && (lastLocation.distanceTo(trackPoint) < 10))
            return;

        lastLocation = trackPoint;

        adapter.setLocation(trackPoint);
    }

    @Override
    public void onSatellitesUpdated(SatelliteList satellites) {

    }

    /**
     * Runs on the UI thread after a load; the adapter gets the last bearing and location before it
     * is attached to the list.
     */
    private void setSiteAdapter(SiteAdapter siteAdapter){
        adapter = siteAdapter;
        adapter.setBearing(orientationListener.getLastAngle());
        adapter.setLocation(lastLocation);
        listView.setAdapter(siteAdapter);

        IconCache.clearAll();
    }

    /**
     * The constructor shows the wait overlay, so the task must be built on the UI thread; the
     * background step loads the sites of one sub type, sorts them by name and builds the adapter
     * there.
     */
    private class LoadTypeSitesTask extends AsyncTask<Integer, Void, SiteAdapter>{

        private ActivitySitesList activity;

        public LoadTypeSitesTask(ActivitySitesList activity) {
            this.activity = activity;
            activity.setLoading(true);
        }

        @Override
        protected SiteAdapter doInBackground(Integer... params) {

            SiteList list = SiteList.loadBySubType(params[0]);
            list.sortByName();

            return new SiteAdapter(activity, list);
        }

        @Override
        protected void onPostExecute(SiteAdapter entries) {
            activity.setSiteAdapter(entries);
            activity.setLoading(false);
        }
    }

    /**
     * Same flow as LoadTypeSitesTask, but the sites are loaded by region id.
     */
    private class LoadRegionSitesTask extends AsyncTask<Long, Void, SiteAdapter>{

        private ActivitySitesList activity;

        public LoadRegionSitesTask(ActivitySitesList activity) {
            this.activity = activity;
            activity.setLoading(true);
        }

        @Override
        protected SiteAdapter doInBackground(Long... params) {

            SiteList list = SiteList.loadByRegion(params[0]);
            list.sortByName();

            return new SiteAdapter(activity, list);
        }

        @Override
        protected void onPostExecute(SiteAdapter entries) {
            activity.setSiteAdapter(entries);
            activity.setLoading(false);
        }
    }

    /**
     * Favourite changes arriving before the list has loaded are dropped.
     */
    @Override
    public void onFavoriteChanged(long id, boolean isFavorite) {
        if (adapter == null)
            return;
        adapter.setFavorite(id, isFavorite);
    }

    @Override
    public void close() {
        // Unregisters from ActivityLinkPoi before finishing, undoing the registration made in
        // onCreate.
        ActivityLinkPoi.clearFavoriteListener();
        super.finish();
    }

    @Override
    public boolean keepAlive() {
        return false;
    }

    /**
     * The null check runs on the calling thread, and the bearing itself is posted to the UI
     * thread, where the adapter is updated.
     */
    @Override
    public void onOrientationChanged(final float angle) {
        if (adapter == null)
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setBearing(angle);
            }
        });
    }
}
