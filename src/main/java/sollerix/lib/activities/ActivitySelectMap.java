/*
 * Lists the available map sources and returns the chosen one's id to the caller as MAP_SOURCE with
 * RESULT_OK. MapsLoadTask builds the adapter in the background while a wait overlay shows, and
 * showMaps then installs it and hides the overlay. Main-brand builds with vector maps enabled get
 * a layout with a download panel that opens MapDownloadDialogFragment. The menu offers a region
 * download through the running map and a purchase entry.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.VectorMapSource;
import sollerix.lib.adventures.list.ListEntry;
import sollerix.lib.adventures.list.MapCacheAdapter;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

public class ActivitySelectMap extends BaseActivity {

    private MapCacheAdapter mapAdapter;
    private ListView listView;
    private FrameLayout waitView;

    /**
     * Starts the boundary download only when a map activity instance exists, then closes this
     * screen in either case.
     */
    private boolean openMapDownload() {

        ActivityMap map = ActivityMap.getInstance();
        if (map != null) {
            map.startBoundaryDownload();
        }
        return super.closeActivity();
    }

    private boolean openPurchase() {

        AppBase.getInstance().onActivityStarted(this);
        return true;
    }

    private void showMaps(MapCacheAdapter mapContent) {

        mapAdapter = mapContent;
        listView.setAdapter(mapAdapter);
        waitView.setVisibility(View.GONE);
    }

    /*
    Open the map download dialog.
     */
    private void showDownloadDialog() {
        MapDownloadDialogFragment dialog = new MapDownloadDialogFragment();
        dialog.show(getFragmentManager(), "ShowDownloadDialog");
    }

    @Override
    protected boolean handleBackPress() {
        return false;
    }

    /**
     * The launching intent is reused to carry the result back. Entries without a map are ignored
     * and the screen stays open.
     */
    protected void onMapClicked(int position) {

        // return the selected map source to the caller.
        ListEntry entry = (ListEntry)mapAdapter.getItem(position);
        if (entry.getMap() != null) {

            Intent intent = getIntent();
            intent.putExtra("MAP_SOURCE", entry.getMap().getId());
            super.finishWithResultIntent(Activity.RESULT_OK, intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The vector layout is used only for main-brand builds with vector maps enabled.
        int layout = R.layout.activity_select_map;
        if (AppBase.isMainBrand() && VectorMapSource.isEnabled()) {
            layout = R.layout.activity_select_map_vector;
        }
        setContentView(layout);

        super.setTitle(R.string.app_name);
        super.setSubtitleFromResource(R.string.label_maps_select);
        super.setHomeButtonVisible(true);

        mapAdapter = new MapCacheAdapter(this);

        waitView = (FrameLayout)super.findViewById(R.id.frameWait);
        listView = (ListView)super.findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                onMapClicked(i);
            }
        });

        // Only the vector layout is expected to contain frameDownload, so the panel is wired only
        // in that case.
        if (layout != R.layout.activity_select_map) {

            // vector maps only.
            super.findViewById(R.id.frameDownload).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDownloadDialog();
                }
            });
        }
        new MapsLoadTask(this).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.getMenuInflater().inflate(R.menu.maps, menu);

        // The download item shows only when region download is configured, and the purchase item
        // only when the app has region support.
        menu.findItem(R.id.action_map_download).setVisible(Shared.AppConfig.isMapRegionDownload());
        menu.findItem(R.id.action_map_purchase).setVisible(AppBase.getInstance().hasRegionSupport());

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Home closes the screen, and the two map items return true so the selection is consumed.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            return super.closeActivity();
        }
        else if (id == R.id.action_map_download) {
            return openMapDownload();
        }
        else if (id == R.id.action_map_purchase) {
            return openPurchase();
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Builds the map adapter in the background and hands it to showMaps on the UI thread, which
     * replaces the empty adapter created in onCreate.
     */
    private class MapsLoadTask extends AsyncTask<Void, Void, MapCacheAdapter> {

        private ActivitySelectMap activity;

        public MapsLoadTask(ActivitySelectMap context) {
            activity = context;
        }

        @Override
        protected MapCacheAdapter doInBackground(Void... params) {
            mapAdapter = new MapCacheAdapter(activity);
            return mapAdapter;
        }

        @Override
        protected void onPostExecute(MapCacheAdapter mapCacheAdapter) {
            activity.showMaps(mapCacheAdapter);
        }
    }
}
