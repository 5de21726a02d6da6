/*
 * Shows points of interest in an expandable list that can be sorted by name, distance or type and
 * filtered from the action-bar search view. onCreate starts GPS and orientation tracking, then
 * InitialLoadTask builds the full section list, and onPoisLoaded installs it as the default
 * adapter. A non-empty query runs SearchTask, whose results replace the shown adapter until an
 * empty query brings the default one back. GPS points, compass angles and sort changes reach only
 * the default adapter. searchView and searchItem are set only in onCreateOptionsMenu, so the
 * search paths need the menu to exist first.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.download.AdventureTileDownloadService;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.events.ResourceStack;
import sollerix.lib.gps.GpsEvent;
import sollerix.lib.gps.GpsTracker;
import sollerix.lib.gps.SatelliteList;
import sollerix.lib.gps.TrackerListener;
import sollerix.lib.help.ActivityAppInfo;
import sollerix.lib.maps.data.adventures.AdventureSite;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.maps.data.adventures.PoiSectionList;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RoutesDialog;
import sollerix.lib.search.SearchHistory;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.adventures.list.PoiListAdapter;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.OrientationListener;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SearchView;

public class ActivityPois extends BaseActivity implements ResourceStack.Resource,
                                                    TrackerListener,
                                                    PoiListAdapter.PoiActionListener,
                                                    RoutesDialog.RouteListener,
                                                    OrientationListener.OrientationCallback {

    /**
     * Adapter currently shown in the list: either defaultAdapter or one built by showSearchResults
     * for the latest query.
     */
    private PoiListAdapter adapter;
    /**
     * Last accepted GPS point; it may be null when the tracker has no fix yet, and onPointUpdated
     * replaces it only after a move of at least 10 by distanceTo.
     */
    private TrackPoint lastPoint;
    private ExpandableListView listView;
    private FrameLayout waitView;
    private GpsTracker locationManager;
    private SearchView searchView;
    private MenuItem searchItem;
    /**
     * Key returned by registerClassName, under which the last clicked group and child are stored
     * in Preferences and read back in onPoisLoaded.
     */
    private String sourceKey;
    private Pois.SortOrder sortOrder;
    private MenuItem sortNameItem;
    private MenuItem sortDistanceItem;
    private MenuItem sortTypeItem;
    private SearchHistory searchHelper;
    private OrientationListener orientationListener;
    /**
     * Id of the POI opened in ActivityLinkPoi; 0 means none, and onResume resets it to 0 after
     * refreshing that POI's favorite icon.
     */
    private long selectedPoiId;
    /**
     * Adapter over the full list; it stays null until loading finishes, and every bearing,
     * position and sort update is applied here and not to search-result adapters.
     */
    private PoiListAdapter defaultAdapter;
    /**
     * Full list that SearchTask filters; it stays null until InitialLoadTask completes.
     */
    private PoiSectionList allPois;
    private PoiSectionList sourcePois;

    /**
     * Checks only the item that matches sortOrder; it is called from onCreateOptionsMenu and from
     * every sort change.
     */
    private void updateSortMenu() {

        // ignore if the menu items aren't attached yet.
        if (sortNameItem != null)
            sortNameItem.setChecked(sortOrder == Pois.SortOrder.Name);
        if (sortDistanceItem != null)
            sortDistanceItem.setChecked(sortOrder == Pois.SortOrder.Distance);
        if (sortTypeItem != null)
            sortTypeItem.setChecked(sortOrder == Pois.SortOrder.Type);
    }

    /*
    Clear a previous query and results.
     */
    private void clearSearch() {

        // The query is cleared without submitting it; applyQuery with an empty string then makes
        // runSearch switch back to the default adapter.
        searchView.setQuery("", false);
        applyQuery("");
    }

    /**
     * The tile service is started before openMapWithRoute, because that call finishes this
     * activity.
     */
    private void downloadRouteThenOpen(final Route route) {

        route.startTileService(this);
        openMapWithRoute(route);
    }

    /**
     * An empty query restores the default adapter at once and hides the wait overlay; any other
     * query shows the overlay and filters allPois in the background, and showSearchResults hides
     * the overlay again.
     */
    private void runSearch(String query) {

        if (query.length() == 0) {
            adapter = defaultAdapter;
            listView.setAdapter(adapter);
            waitView.setVisibility(View.GONE);
        }
        else {
            waitView.setVisibility(View.VISIBLE);
            new SearchTask(this, allPois).execute(query);
        }
    }

    /**
     * Builds a fresh adapter for the matches and expands every group so the results are visible
     * without tapping. The listener is set on each adapter separately, so the new one needs
     * attachAdapterListener before its buttons call back.
     */
    private void showSearchResults(PoiSectionList pois) {

        adapter = new PoiListAdapter(this, pois);
        listView.setAdapter(adapter);
        for(int p = 0; p < adapter.getGroupCount(); p++) {
            listView.expandGroup(p);
        }
        attachAdapterListener();
        waitView.setVisibility(View.GONE);
    }

    /**
     * The string returned by recordQuery, not the raw input, is what gets searched; only a
     * non-empty result collapses the search box.
     */
    private void applyQuery(String query) {

        query = searchHelper.recordQuery(query);
        if (query.length() > 0) {
            searchItem.collapseActionView();
        }
        runSearch(query);
    }

    /*
    System is asking for suggestions while the user types. Give it
    what we have.
     */
    private void updateSuggestions(String query) {

        // Replaces the suggestions adapter on every keystroke with one built from the search
        // history for the text typed so far.
        searchView.setSuggestionsAdapter(searchHelper.createAdapter(this, query));
    }

    /**
     * Runs on the UI thread once InitialLoadTask finishes. Distance order is chosen only when the
     * current fix lies inside the adventure boundary; otherwise the order stays as set.
     * setSortOrder runs before the adapter is attached, so the list first appears already sorted.
     */
    private void onPoisLoaded(PoiSectionList pois) {

        allPois = pois;
        sourcePois = pois;
        defaultAdapter = new PoiListAdapter(this, sourcePois);
        defaultAdapter.setTrackPoint(lastPoint);
        defaultAdapter.setBearing(orientationListener.getLastAngle());
        GeoBounds regionBounds = Preferences.getInstance().getAdventureBoundary();
        if (regionBounds != null && lastPoint != null && regionBounds.containsPoint(lastPoint)) {
            setSortOrder(Pois.SortOrder.Distance);
        }
        this.adapter = defaultAdapter;
        listView.setAdapter(adapter);

        // Restores the group and child saved by onPoiClicked under sourceKey. If both indices are
        // 0 (the reset value), it is taken as no saved position.
        Point last = Preferences.getInstance().getListItemExpanded(sourceKey);
        // Example: a saved (2, 3) expands group 2 and selects child 3, while (0, 0) is skipped, so
        // a click on the first child of the first group is never restored.
        if (last.x != 0 || last.y != 0) {
            listView.expandGroup(last.x);
            listView.setSelectedChild(last.x, last.y, true);
        }
        attachAdapterListener();
        waitView.setVisibility(View.GONE);
    }

    private void dismissWaitState() {

    }

    /*
    Refresh the favorite icon of the POI that was last opened in detail.
    */
    private void refreshFavoriteState() {

        // A Poi built from the stored id supplies the current favorite flag, so a change made in
        // the detail screen shows when this list resumes.
        if (selectedPoiId != 0 && defaultAdapter != null) {

            Poi poi = new Poi(selectedPoiId);
            defaultAdapter.setFavorite(selectedPoiId, poi.isFavorite());
        }
    }

    private void attachAdapterListener() {

        // Registers this activity for the favorite, navigate and center callbacks of whichever
        // adapter is current.
        adapter.setListener(this);
    }


    private boolean openAdventures() {

        // Returns true so the menu handler treats the item as consumed.
        super.startActivity(new Intent(this, ActivityAdventures.class));
        super.overridePendingTransition(R.anim.fore_left, R.anim.fore_right);
        return true;
    }

    /*
     * Handler for the about button and menu item in the application bar.
     */
    private boolean openAppInfo() {

        // Prefers the app-info intent from the notification helper for the active tag and falls
        // back to ActivityAppInfo when the helper returns null.
        Intent intent = AppBase.getInstance().getNotificationHelper().createAppInfoIntent(this, Shared.AppConfig.getActiveTag());
        if (intent == null) {
            intent = new Intent(this, ActivityAppInfo.class);
        }
        super.startActivity(intent);
        super.overridePendingTransition(R.anim.fore_left, R.anim.fore_right);
        return true;
    }

    private boolean openMap() {

        super.startActivity(new Intent(this, ActivityMap.class));
        super.overridePendingTransition(R.anim.fore_left, R.anim.fore_right);
        return true;
    }

    /**
     * The group and child indices refer to the adapter now shown, which may hold search results. A
     * site with a description opens ActivityLinkPoi and remembers the id for refreshFavoriteState;
     * any other POI goes to onCenter, which closes this screen. The position is saved in both
     * cases.
     */
    private void onPoiClicked(int group, int child) {

        Poi poi = (Poi)adapter.getChild(group, child);
        if (poi == null)
            return;

        AdventureSite site = new AdventureSite(poi.getLatitude(), poi.getLongitude(), poi.getTnId());
        if (site.hasDescription()) {
            selectedPoiId = poi.getId();

            Intent intent = new Intent(this, ActivityLinkPoi.class);
            intent.putExtra("poi_id", site.getPoiId());
            intent.putExtra("args_lat", site.getLatitude());
            intent.putExtra("args_lng", site.getLongitude());
            super.startActivity(intent);
        }
        else {
            onCenter(poi);
        }

        Preferences.getInstance().setListItemExpanded(sourceKey, group, child);
    }

    private void openMapWithRoute(Route route) {

        // The map receives the route id as ROUTE_COMMAND. The activity is then finished and
        // removed from ResourceStack so the stack no longer holds it.
        Intent intent = new Intent(this, ActivityMap.class);
        intent.putExtra("ROUTE_COMMAND", route.getId());
        super.startActivity(intent);

        super.finish();
        ResourceStack.removeByClass(this);
    }

    /**
     * Always returns true so menu selections are consumed. Choosing the current order returns
     * early without re-sorting, which is why onPointUpdated calls sortGroups directly. Before
     * loading finishes only the field and the menu checks change.
     */
    private boolean setSortOrder(Pois.SortOrder order) {

        if (sortOrder == order) {
            return true;
        }
        sortOrder = order;

        if (defaultAdapter != null) {

            defaultAdapter.sortGroups(order);
        }
        updateSortMenu();
        return true;
    }

    @Override
    protected boolean handleBackPress() {

        dismissWaitState();
        return false;
    }

    /*
    Implement RouteDialog.RouteListener
     */
    @Override
    public void onMessage(String query) {

        // Forwards the dialog's query to the map as BOUNDARY_COMMAND, then leaves this screen the
        // same way openMapWithRoute does.
        Intent intent = new Intent(this, ActivityMap.class);
        intent.putExtra("BOUNDARY_COMMAND", query);
        super.startActivity(intent);

        super.finish();
        ResourceStack.removeByClass(this);
    }

    /*
    Implement PoiListAdapter.PoiActionListener
     */
    @Override
    public void onFavoriteAdded(long poiId) {

        // Sets the favorite flag of the row with this id in the pois table, closing the connection
        // after the single update.
        DatabaseWrapper db = Databases.getMainReadable();
        db.execSql("update pois set favorite = 1 where _id = " + poiId);
        db.close();
    }

    /*
    Requests from poi dialogs coming back out.
     */
    @Override
    public void onNavigate(Poi poi) {

        // The RoutesDialog reports back through onRouteReady or onMessage, both of which end this
        // activity when they open the map.
        if (poi == null)
            return;

        RoutesDialog routeDialog = new RoutesDialog();
        routeDialog.setPoi(poi);
        routeDialog.show(getFragmentManager(), "Routes");
    }

    @Override
    public void onOrientationChanged(final float angle) {

        // Ignored until the default adapter exists; the bearing is applied on the UI thread
        // because the adapter drives views.
        if (defaultAdapter == null)
            return;

        super.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                defaultAdapter.setBearing(angle);
            }
        });
    }

    @Override
    public void onCenter(Poi poi) {

        if (poi == null)
            return;

        // The map receives the POI id as ADVENTURES_POI, and this screen finishes and leaves
        // ResourceStack.
        Intent intent = new Intent(this, ActivityMap.class);
        intent.putExtra("ADVENTURES_POI", poi.getId());
        super.startActivity(intent);

        super.finish();
        ResourceStack.removeByClass(this);
    }

    /*
    Implement ResourceStack.Resource
     */
    @Override
    public boolean keepAlive() {
        return false;
    }

    @Override
    public void close() {

        super.finish();
    }


    /*
    Implement RoutesDialog.RouteListener
    Route object is fully loaded and ready to run.
     */
    @Override
    public void onRouteReady(final Route route) {

        // A null route shows a message and stays here. If tile downloading already runs, the map
        // opens without asking; otherwise Yes downloads the route tiles first and No opens the map
        // directly.
        if (route == null) {

            super.showMessageFromResource(R.string.msg_no_routes);
            return;
        }
        if (AdventureTileDownloadService.isRunning()) {

            // download running, proceed directly.
            openMapWithRoute(route);
            return;
        }
        // displays a prompt asking the user if they want to download the tiles for the route
        // or open the map without downloading.
        View title = DialogTitles.createTitleView(super.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
        // The message is padded with a blank line above and below for spacing in the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage("\n" + super.getString(R.string.msg_download_tiles_from_route) + "\n")
                .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        downloadRouteThenOpen(route);
                    }
                })
                .setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        openMapWithRoute(route);
                    }
                })
                .setCustomTitle(title);
        builder.show();
    }

    /*
    Implement GPS and orientation tracking.
     */
    @Override
    public void onSatellitesUpdated(SatelliteList satellites) {

    }

    public void onFixLost() {

    }

    @Override
    public void onPointUpdated(GpsEvent e, TrackPoint point) {

        // Ignored until loading finishes, so onPoisLoaded still uses the point read in onCreate.
        // Example: with a last point set, a fix 7 away is dropped and lastPoint stays, while a
        // later fix 12 from that same lastPoint is accepted. Distance is always measured from the
        // last accepted point.
        if (defaultAdapter == null)
            return;

        // not enough movement to matter.
        if (lastPoint != null && lastPoint.distanceTo(point) < 10) {
            return;
        }

        lastPoint = point;
        defaultAdapter.setTrackPoint(point);

        // setSortOrder returns at once for the current order, so the adapter is resorted directly.
        defaultAdapter.sortGroups(sortOrder);
    }

    @Override
    public void onSourceDisabled(GpsEvent e, String source) {

    }

    @Override
    public void onSourceEnabled(GpsEvent e, String source) {

    }

    @Override
    public void onSourceStatus(GpsEvent e, String source, int status, Bundle extras) {

    }

    /*
    Implement PoiListAdapter.PoiActionListener
     */
    @Override
    public void onFavoriteRemoved(long poiId) {

        DatabaseWrapper db = Databases.getMainReadable();
        db.execSql("update pois set favorite = 0 where _id = " + poiId);
        db.close();
    }

    @Override
    public void onBackPressed() {

        // A first back press only collapses an open search box; the next one leaves the activity.
        if (searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sortOrder = Pois.SortOrder.Name;

        locationManager = new GpsTracker(this);
        // Tracking starts with zero interval and zero distance, and lastPoint takes whatever point
        // the tracker already has, which may be null.
        locationManager.startTrackingWithInterval(this, 0, 0.0f);
        lastPoint = locationManager.getTrackPoint();

        sourceKey = AppBase.getInstance().registerClassName(this);

        super.setContentView(R.layout.activity_pois);

        String title = Shared.AppConfig.getApplicationText();
        if (title.length() == 0) {
            super.setTitle(R.string.app_name);
        }
        else {
            super.setTitleText(title);
        }
        super.setSubtitleFromResource(R.string.menu_pois);
        super.setHomeButtonVisible(true);

        listView = (ExpandableListView)super.findViewById(R.id.list);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i2, long l) {
                // Returning true marks the child click as handled.
                onPoiClicked(i, i2);
                return true;
            }
        });
        waitView = (FrameLayout)super.findViewById(R.id.frameWait);

        // Search history is kept under the key "pois".
        searchHelper = new SearchHistory("pois");

        // This activity is on the stack.
        ResourceStack.push(this);

        orientationListener = new OrientationListener(this, this, 5.0f);

        // kick off the initial load.
        new InitialLoadTask(this).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.getMenuInflater().inflate(R.menu.pois, menu);

        boolean enabled = false;
        // App info is shown for main-brand builds whose app type code is below TopoNavigator's; in
        // every other case it is shown only when the helper can supply an intent, the same one
        // openAppInfo tries first.
        if (AppBase.isMainBrand() && Shared.AppConfig.getAppType().getCode() < Shared.AppType.TopoNavigator.getCode()) {

            enabled = true;
        }
        else {
            enabled = AppBase.getInstance().getNotificationHelper().createAppInfoIntent(this, Shared.AppConfig.getActiveTag()) != null;
        }
        menu.findItem(R.id.action_app_info).setVisible(enabled);

        // Kept in fields so updateSortMenu can check them, including on sort changes made before
        // the menu existed.
        sortNameItem = menu.findItem(R.id.action_sort_name);
        sortDistanceItem = menu.findItem(R.id.action_sort_distance);
        sortTypeItem = menu.findItem(R.id.action_sort_type);

        searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView)searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // show the recent searches as suggestions and allow picking them.
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return true;
            }

            @Override
            public boolean onSuggestionClick(int position) {

                // Column 1 of the suggestion cursor holds the query text. Submitting it with true
                // goes through the SearchView's default submit, because onQueryTextSubmit returns
                // false, and the query comes back as an ACTION_SEARCH intent in onNewIntent.
                CursorAdapter selectedView = searchView.getSuggestionsAdapter();
                Cursor cursor = (Cursor)selectedView.getItem(position);
                String query = cursor.getString(1);

                searchView.setQuery(query, true);
                searchView.clearFocus();
                return false;
            }
        });

        // get suggestions as the user types...
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                updateSuggestions(newText);
                return true;
            }
        });


        // The platform close button is looked up by its resource name and given clearSearch, so
        // clearing the text also brings back the full list.
        int id = super.getResources().getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeButton = (ImageView)searchView.findViewById(id);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                clearSearch();
            }
        });

        updateSortMenu();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

            // Search intents from the SearchView are the only ones handled here.
            applyQuery(intent.getStringExtra(SearchManager.QUERY));
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_search) {
            // Posted so the last query is filled in after the action view has expanded.
            searchView.post(new Runnable() {
                @Override
                public void run() {
                    searchView.setQuery(searchHelper.getLastQuery(), false);
                }
            });
            return true;
        }
        else if (id == android.R.id.home) {

            dismissWaitState();
            // Leaving through the home button returns RESULT_CANCELED to the caller.
            return super.finishWithResult(Activity.RESULT_CANCELED);
        }
        else if (id == R.id.actions_map) {

            return openMap();
        }
        else if (id == R.id.action_adventures) {
            return openAdventures();
        }
        else if (id == R.id.action_app_info) {
            return openAppInfo();
        }
        else if (id == R.id.action_sort_name) {
            return setSortOrder(Pois.SortOrder.Name);
        }
        else if (id == R.id.action_sort_distance) {
            return setSortOrder(Pois.SortOrder.Distance);
        }
        else if (id == R.id.action_sort_type) {
            return setSortOrder(Pois.SortOrder.Type);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        // GPS and orientation updates stop while the activity is paused; onResume restarts
        // tracking only if it is not already running.
        if (locationManager != null)
            locationManager.stopTracking();

        orientationListener.stop();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (locationManager != null && !locationManager.isRunning())
            locationManager.startTracking(this);

        orientationListener.start();
        // The favorite icon is refreshed before selectedPoiId is cleared, because
        // refreshFavoriteState needs that id.
        refreshFavoriteState();
        selectedPoiId = 0;
    }

    /*
    Load all the POIs on initial startup.
     */
    private class InitialLoadTask extends AsyncTask<Void, Void, PoiSectionList> {

        private ActivityPois activity;

        public InitialLoadTask(ActivityPois context) {
            activity = context;
        }

        @Override
        protected PoiSectionList doInBackground(Void... params) {

            return new PoiSectionList();
        }

        @Override
        protected void onPostExecute(PoiSectionList poiSectionList) {
            activity.onPoisLoaded(poiSectionList);
        }
    }

    /*
    Filter POIs based on a search query.
     */
    private class SearchTask extends AsyncTask<String, Void, PoiSectionList> {

        private ActivityPois activity;
        private PoiSectionList poiSource;

        public SearchTask(ActivityPois context, PoiSectionList pois) {
            activity = context;
            poiSource = pois;
        }

        @Override
        protected PoiSectionList doInBackground(String... params) {

            return poiSource.filter(params[0]);
        }

        @Override
        protected void onPostExecute(PoiSectionList pois) {
            activity.showSearchResults(pois);
        }
    }
}
