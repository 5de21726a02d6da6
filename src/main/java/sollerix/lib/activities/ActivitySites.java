/*
 * Shows the site catalogue as a grid of tiles, grouped by region or by type according to the sort
 * order kept in preferences. onCreate starts LoadSitesTask, which builds a region list and a type
 * index off the UI thread; onSitesLoaded stores both, and populateSites fills rows of tiles perRow
 * wide. Tapping a tile opens ActivitySitesList for that region or type, while toggling a tile's
 * mark clears the other tiles, saves the marked ids and asks the map to reload its sites. The
 * static current reference lets refreshSites reload the open screen from elsewhere, and a menu
 * item fetches adventures through a DownloadDialog whose callbacks land here.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.SiteButton;
import sollerix.lib.download.AdventureFileParser;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.download.DownloadType;
import sollerix.lib.events.ResourceStack;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.settings.Preferences;
import sollerix.lib.sites.IconCache;
import sollerix.lib.sites.Region2;
import sollerix.lib.sites.RegionList;
import sollerix.lib.sites.SiteEntry;
import sollerix.lib.sites.SiteEntryList;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.utils.LocaleSupport;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;

public class ActivitySites extends BaseActivity implements ResourceStack.Resource, DownloadDialog.Callback,
        SiteButton.SiteButtonEventListener {

    /**
     * Every tile made by the latest populateSites, so onVisibilityChanged can unmark them all;
     * cleared and refilled on each rebuild.
     */
    private ArrayList<sollerix.lib.controls.SiteButton> siteButtons;
    /**
     * Region list from LoadSitesTask, ending with the 'all' tile (id 1002) when it holds two or
     * more regions; null until the first load completes.
     */
    private RegionList sitesByRegion;
    /**
     * Type index built from the region list and sorted; null until loaded, and setSortType only
     * redraws once both lists are set.
     */
    private SiteEntryList sitesByType;
    private LinearLayout siteContainer;
    private MenuItem sortTypeItem;
    private MenuItem sortRegionItem;
    private Adventure.SortType sortType;
    private FrameLayout waitFrame;
    /**
     * Set by populateSites to 0 while tiles show regions and 1 while they show types.
     */
    private int displayMode;
    /**
     * Id of the marked region tile, with visibleTypeId for the type tile; 0 means none, 1002 the
     * 'all' tile. Both are restored from and saved to preferences.
     */
    private long visibleRegionId;
    private long visibleTypeId;

    /**
     * Most recently created instance, cleared by close; refreshSites reads it and does nothing
     * while it is null.
     */
    private static sollerix.lib.activities.ActivitySites current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        siteButtons = new ArrayList<>();
        // Set before the load starts, so refreshSites can reach this screen right away.
        current = this;

        sortType = Preferences.getInstance().getSitesSortType();

        setContentView(R.layout.activity_sites);

        setTitle(R.string.app_name);

        setHomeButtonVisible(true);

        siteContainer = (LinearLayout) findViewById(R.id.frameSites);
        waitFrame = (FrameLayout) findViewById(R.id.frameWait);

        // The load runs in the background; onSitesLoaded hides waitFrame when it ends.
        new LoadSitesTask(this).execute();

        // Registered as a ResourceStack resource; close is the matching teardown that also clears
        // current.
        ResourceStack.push(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.sites, menu);

        // The two items are kept so later sort changes can move the check mark; they stay null
        // until the menu is built, which updateSortItems tolerates.
        sortRegionItem = menu.findItem(R.id.action_sort_region);
        sortTypeItem = menu.findItem(R.id.action_sort_type);

        updateSortItems();

        return true;
    }

    /**
     * Checks only the item matching sortType; a sort type other than Region or Type leaves both
     * unchecked.
     */
    private void updateSortItems() {
        if (sortRegionItem != null) {
            sortRegionItem.setChecked(sortType == Adventure.SortType.Region);
        }

        if (sortTypeItem != null) {
            sortTypeItem.setChecked(sortType == Adventure.SortType.Type);
        }
    }

    @Override
    protected boolean handleBackPress() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == android.R.id.home)
            return closeActivity();

        if (itemId == R.id.action_sort_type)
            return setSortType(Adventure.SortType.Type);

        if (itemId == R.id.action_sort_region)
            return setSortType(Adventure.SortType.Region);

        if (itemId == R.id.actions_adventures_download)
            return startAdventureDownload();

        return super.onOptionsItemSelected(item);
    }

    /**
     * The choice is saved to preferences before redrawing, so the next start uses it. Before the
     * first load finishes both lists are null, so only the menu changes and onSitesLoaded later
     * draws with the new type.
     */
    public boolean setSortType(Adventure.SortType type) {
        sortType = type;
        Preferences.getInstance().setSitesSortType(type);

        if (sitesByRegion != null && sitesByType != null)
            populateSites();

        updateSortItems();
        return true;
    }

    /**
     * When the network may not be used, reports the item as handled and does nothing. Otherwise it
     * deletes an old cache file, or creates the missing parent folder, so the download writes to a
     * fresh path.
     */
    private boolean startAdventureDownload() {
        if (!Preferences.getInstance().canUseNetwork())
            return true;

        File cache = StoragePaths.getCacheFile("adventures");
        if (cache.exists()) {
            cache.delete();
        }
        else {
            File parent = cache.getParentFile();
            if (!parent.exists())
                parent.mkdirs();
        }

        String description = super.getString(R.string.label_downloading_adventures);

        String lang = LocaleSupport.getDefaultLocale().getLanguage();
        DownloadType item = new DownloadType(DownloadType.Type.Adventure, description,
                cache.getAbsolutePath(), 0L, lang);

        // Orientation stays locked while the dialog runs; onCancel, onDownloadFinished and
        // onDownloadError unlock it again.
        Shared.lockOrientation(this);
        DownloadDialog dialog = new DownloadDialog();
        dialog.setDownloadType(item, null);
        dialog.show(super.getSupportFragmentManager(), "DownloadAdventures");

        return true;
    }

    @Override
    public void onCancel() {
        Shared.applyAutoOrientation(this);
    }

    @Override
    public void onDownloadFinished(DownloadType type) {
        onDownloadFinished(type, false);
    }

    @Override
    public void onDownloadError(String errMsg) {
        Shared.applyAutoOrientation(this);
        showMessage(errMsg);
    }

    /**
     * Orientation is unlocked first, so it is freed even when the file turns out to be missing.
     */
    public void onDownloadFinished(DownloadType type, boolean first) {
        Shared.applyAutoOrientation(this);

        File dest = new File(type.description);
        // Without a file at that path, nothing is parsed and the service is not started.
        if (!dest.exists())
            return;

        // Parse the downloaded file
        AdventureFileParser.parseFile(dest);

        // After parsing, the adventure service takes the new data to the map, as the start screen
        // does after its download.
        AppBase.toggleService(AppBase.getInstance().createMapIntent(type.showProgress), true);
    }

    /**
     * Builds both lists on a worker thread and hands them over in onPostExecute on the UI thread;
     * sitesResult carries the second result because the task returns only the region list.
     */
    private class LoadSitesTask extends AsyncTask<Void, Void, RegionList> {

        private sollerix.lib.activities.ActivitySites activity;
        private SiteEntryList sitesResult;

        LoadSitesTask(ActivitySites activity) {
            this.activity = activity;
        }

        @Override
        protected RegionList doInBackground(Void... params) {
            // The icon cache is cleared both before and after the load.
            IconCache.clearAll();

            RegionList regions = RegionList.loadAll();
            if (regions.size() > 0) {
                String packageName = activity.getPackageName();
                Resources res = activity.getResources();
                for (Region2 region : regions) {
                    // Each region looks up a drawable named region_ plus its id; a missing
                    // resource yields 0 and the tile gets no drawable.
                    int resId = res.getIdentifier("region_" + region.getId(), "drawable", packageName);
                    region.setDrawable((resId != 0) ? res.getDrawable(resId) : null);
                }

                // Add an 'all' tile
                if (regions.size() > 1) {
                    // With id 1002 the 'all' tile picks up drawable region_1002 if present and the
                    // localized 'all' label as its English name; a single region gets no such
                    // tile.
                    Region2 all = new Region2();
                    all.setId(1002);
                    int resId = res.getIdentifier("region_" + all.getId(), "drawable", packageName);
                    all.setDrawable((resId != 0) ? res.getDrawable(resId) : null);
                    all.setNameEn(activity.getString(R.string.site_all));
                    regions.add(all);
                }
            }

            // The type index is taken from the region list even when that list is empty.
            sitesResult = regions.getIndex();

            for (SiteEntry entry : sitesResult){
                if (entry == null)
                    continue;
                // A nonzero name resource replaces the stored name with its localized string, 0
                // keeps the stored name, and null entries are skipped.
                int resId = entry.getNameRes();
                entry.setName((resId == 0)? entry.getName() : activity.getString(resId));
            }

            sitesResult.sortEntries();

            IconCache.clearAll();

            return regions;
        }

        @Override
        protected void onPostExecute(RegionList regions) {
            activity.onSitesLoaded(regions, sitesResult);
        }
    }

    /**
     * Runs on the UI thread after each load; both lists are replaced together before the tiles are
     * rebuilt and the wait overlay is hidden.
     */
    private void onSitesLoaded(RegionList list, SiteEntryList typeList) {
        sitesByRegion = list;
        sitesByType = typeList;

        populateSites();

        waitFrame.setVisibility(View.GONE);
    }

    /**
     * Rebuilds every tile from scratch: the saved marks are reread, old views and buttons dropped,
     * and tiles added in rows of equal weight. Example with perRow 3 and five regions that have
     * sites: rows of 3 and 2 tiles, and the second row keeps weight sum 3, so its two tiles match
     * the width of those above.
     */
    private void populateSites(){

        Preferences prefs = Preferences.getInstance();

        // restore state
        visibleRegionId = prefs.getLong("prefs_site_visible_region", 1002);
        // Both default to 1002, so with nothing saved the 'all' tile starts marked.
        visibleTypeId = prefs.getLong("prefs_site_visible_type", 1002);

        siteButtons.clear();
        siteContainer.removeAllViews();

        int perRow = super.getResources().getInteger(R.integer.site_tiles);

        // Any sort type other than Type uses the region layout.
        if (sortType != Adventure.SortType.Type) {

            displayMode = 0;
            int count = 0;
            boolean newRow = true;
            LinearLayout currentRow = null;

            for (Region2 region : sitesByRegion) {

                // Regions without sites are left out, but the 'all' tile is kept whatever its site
                // count.
                if ((region.getId() != 1002) && region.getSites().size() == 0)
                    continue;

                if (newRow) {
                    newRow = false;
                    currentRow = new LinearLayout(this);
                    currentRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    currentRow.setWeightSum(perRow);
                    siteContainer.addView(currentRow);
                }

                count++;
                sollerix.lib.controls.SiteButton button = new sollerix.lib.controls.SiteButton(this);
                button.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                button.setValue(region);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openRegion(region.getId());
                    }
                });
                button.setSiteButtonEventListener(this);

                currentRow.addView(button);

                // The tile whose id equals the saved region id starts marked.
                if ((region.getId() == visibleRegionId) ||
                        (region.getId() == 1002) && (visibleRegionId == 1002)) {
                    button.setVisible(true);
                }

                siteButtons.add(button);

                // After perRow tiles the next one opens a new row; with perRow of 0 or less, each
                // tile gets its own row since count reaches perRow at once.
                if (count >= perRow) {
                    count = 0;
                    newRow = true;
                }
            }
        } else {

            // Type tiles are never skipped, and a tile starts marked when its sub type equals the
            // saved type id.
            displayMode = 1;
            int count = 0;
            boolean newRow = true;
            LinearLayout currentRow = null;

            for (SiteEntry entry : sitesByType) {

                if (newRow) {
                    newRow = false;
                    currentRow = new LinearLayout(this);
                    currentRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    currentRow.setWeightSum(perRow);
                    siteContainer.addView(currentRow);
                }

                count++;
                final sollerix.lib.controls.SiteButton button = new sollerix.lib.controls.SiteButton(this);
                button.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                button.setValue(entry);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openType(entry, button);
                    }
                });
                button.setSiteButtonEventListener(this);

                currentRow.addView(button);

                if ((entry.getSubType() == visibleTypeId) ||
                        (entry.getSubType() == 1002) && (visibleTypeId == 1002)) {
                    button.setVisible(true);
                }

                siteButtons.add(button);

                if (count >= perRow) {
                    count = 0;
                    newRow = true;
                }
            }
        }
    }

    /**
     * Posts the reload to the UI thread of the open screen, so it can be called from any thread;
     * with no screen open it returns, and failures while posting are only printed.
     */
    public static void refreshSites() {
        final ActivitySites activity = current;
        if (activity == null)
            return;
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.showLoadingAndLoad();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the wait overlay again and starts a fresh LoadSitesTask whose result replaces both
     * lists.
     */
    private void showLoadingAndLoad() {
        waitFrame.setVisibility(View.VISIBLE);
        new LoadSitesTask(this).execute();
    }

    /**
     * Finds the region by id and returns silently when none matches. The 'all' tile (1002) is sent
     * as type_id and any other region as region_id, which decides the loader ActivitySitesList
     * uses.
     */
    private void openRegion(long regionId) {

        Region2 region = null;
        for (Region2 candidate: sitesByRegion){
            if (candidate.getId() != regionId)
                continue;

            region = candidate;
            break;
        }

        if (region == null)
            return;

        Intent intent = new Intent(this, ActivitySitesList.class);
        String key = (regionId == 1002) ? "type_id" : "region_id";
        intent.putExtra(key, regionId);
        intent.putExtra("name", region.getName());
        startActivity(intent);
    }

    private void openType(SiteEntry entry, View view) {

        // The sub type is widened to long below because ActivitySitesList reads type_id with
        // getLongExtra.
        int typeId = entry.getSubType();
        String name = entry.getName();

        Intent intent = new Intent(this, ActivitySitesList.class);
        intent.putExtra("type_id", (long)typeId);
        intent.putExtra("name", name);
        startActivity(intent);
    }

    /**
     * Unmarking sets both saved ids to 0. Marking first unmarks every tile, then saves ids by
     * kind: id 1002 sets both to 1002, a button whose hasValue is false counts as a type tile
     * (type id set, region 0), any other as a region tile. Example: marking region 7 saves region
     * 7 and type 0.
     */
    @Override
    public void onVisibilityChanged(sollerix.lib.controls.SiteButton button, boolean visibility) {
        if (!visibility) {
            button.setVisible(false);
            visibleRegionId = 0;
            visibleTypeId = 0;
        }
        else {
            for (sollerix.lib.controls.SiteButton b : siteButtons) {
                b.setVisible(false);
            }
            button.setVisible(visibility);
            if (button.getLocalId() == 1002) {
                visibleRegionId = 1002;
                visibleTypeId = 1002;
            }
            else if (!button.hasValue()) {
                visibleRegionId = 0;
                visibleTypeId = button.getLocalId();
            }
            else {
                visibleRegionId = button.getLocalId();
                visibleTypeId = 0;
            }
        }

        //save state
        Preferences prefs = Preferences.getInstance();
        // Saved at once, so populateSites restores the same mark after a sort change or reload.
        prefs.putLong("prefs_site_visible_region", visibleRegionId);
        prefs.putLong("prefs_site_visible_type", visibleTypeId);

        ActivityMap.reloadSitesInstance();
    }

    @Override
    public void close() {
        // Clearing current before finishing turns later refreshSites calls into no-ops.
        current = null;
        super.finish();
    }

    @Override
    public boolean keepAlive() {
        return false;
    }
}
