/*
 * Shows the adventures stored for the app and lets the user filter them by activity type and by
 * kids, swim and done flags, change their sort order, and download adventure data or map tiles.
 * onCreate restores the saved activity types and sort type, then starts LoadAdventuresTask. Its
 * result reaches onAdventuresLoaded, which keeps the full list in adventureList, builds the
 * activity toggle row when there is more than one type, and starts FilterAdventuresTask on a
 * filtered copy. That task groups the list in the background by sortType, and showAdventureResults
 * then fills either a flat ListView for one group or an ExpandableListView for several. Later sort
 * and filter changes rebuild a filtered copy from adventureList and run FilterAdventuresTask
 * again, and the static instance field lets notifyAdventureChanged reach the screen that is open.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.DebugFlags;
import sollerix.lib.LoginSession;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.adventures.list.AdventureListAdapter;
import sollerix.lib.adventures.list.AdventureListAdapter2;
import sollerix.lib.adventures.list.Lengthy;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.download.AdventureFileParser;
import sollerix.lib.download.AdventureTileDownloadService;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.download.DownloadType;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.events.ResourceStack;
import sollerix.lib.help.ActivityAppInfo;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Adventure.ActivityType;
import sollerix.lib.maps.data.adventures.AdventureGroupList;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventureListItem;
import sollerix.lib.maps.data.adventures.SortedAdventureList;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.LocaleSupport;

import org.oscim.core.BoundingBox;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Acts as the download dialog's callback (onCancel, onDownloadFinished, onDownloadError) and as a
 * ResourceStack resource (close, keepAlive).
 */
@SuppressWarnings("FieldCanBeLocal")
public class ActivityAdventures extends BaseActivity implements DownloadDialog.Callback, ResourceStack.Resource {
    /**
     * One image switch in the filter row for a single activity type, with its adventure count and
     * total distance under it. The constructor adds its view to the outer filterFrame and reads
     * the outer inflater and activityTypes, so all three must be set before it is built.
     */
    private class ActivityTypeToggle {
        @SuppressWarnings("CanBeFinal")
        private final ImageView   imageView;
        private final ActivityType           activityType;
        private boolean                       selected;
        private ToggleListener listener;

        @SuppressLint("SetTextI18n")
        ActivityTypeToggle(ActivityType activityType, int count, String distance) {
            // The switch starts selected only if its type is in the activity's current selection;
            // onAdventuresLoaded fills that array before any toggles are built, so it is not null
            // here.
            for (ActivityType a : activityTypes) {
                if (activityType == a) {
                    selected = true;
                    break;
                }
            }
            this.activityType = activityType;
            // Inflated without a parent; the constructor adds the view to filterFrame as its last
            // step.
            View view      = inflater.inflate(R.layout.activity_type,null);
            imageView = view.findViewById(R.id.imgButton);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle();
                }
            });
            refreshImage();
            TextView t = view.findViewById(R.id.txtCount);
            t.setText(Integer.toString(count));
            t = view.findViewById(R.id.txtDistance);
            t.setText(distance);
            filterFrame.addView(view);
        }

        /**
         * Flips the state, redraws the switch, then tells the owning ActivityTypeToggles, which
         * rebuilds the whole selection from every toggle.
         */
        private void toggle() {
            selected = !selected;
            refreshImage();
            notifyListener();
        }
        private void notifyListener() {
            if(listener==null) {
                return;
            }
            listener.onToggled(this);
        }

        /**
         * The asset name joins the on or off state with the type code, so a selected type whose
         * code is 3 looks for "adventures/switch_on_3". When that asset gives no bitmap, the
         * code-0 image for the same state is used.
         */
        private void refreshImage() {
            String name = "adventures/switch_" + (selected ? "on" : "off") + "_" + activityType.getCode();
            Bitmap bitmap = SvgBitmap.bitmapFromAsset(name, SvgBitmap.ViewType.Big);
            if(bitmap == null) {
                name =  "adventures/switch_" + (selected ? "on" : "off") + "_" + 0;
                bitmap = SvgBitmap.bitmapFromAsset(name, SvgBitmap.ViewType.Big);
            }
            imageView.setImageBitmap(bitmap);
        }
        public boolean isSelected() {
            return selected;
        }
        public ActivityType getActivityType(){
            return activityType;
        }
        void setListener(ToggleListener listener){
            this.listener = listener;
        }
    }
    @SuppressWarnings("WeakerAccess")
    private class ActivityTypeToggles extends ArrayList<ActivityTypeToggle> {
        private TypesListener typesListener;
        ActivityTypeToggles(ActivityType[]activityTypes, AdventureList adventures){
            filterFrame.removeAllViews();
            String  distance;
            int     count;
            // Whole kilometres: a distance of 12345 divided by 1000 gives 12.345 and shows as
            // "12 km".
            NumberFormat f = NumberFormat.getInstance();
            f.setMinimumFractionDigits(0);
            f.setMaximumFractionDigits(0);
            ActivityTypeToggle toggle ;
            for(ActivityType activityType : activityTypes) {
                distance = f.format(adventures.lengthOfType(activityType) / 1000d) + TrackingData.getLongDistanceUnit();
                // The count badge uses the same type as the distance above it, both taken from the
                // full, unfiltered list.
                count    = adventures.countOfType(activityType);

                toggle = new ActivityTypeToggle(activityType, count, distance);
                toggle.setListener(new ToggleListener() {
                    @Override
                    public void onToggled(ActivityTypeToggle toggle) {
                        notifySelection();
                    }
                });
                // Adding to this list is what lets notifySelection walk every toggle later.
                super.add(toggle);
            }
        }
        /**
         * Gathers the selected types in toggle order. With toggles A, B and C, where B is off, the
         * listener gets [A, C]. When every switch is off, it gets an empty array. Nothing is sent
         * while no listener is set.
         */
        private void notifySelection() {
            if(typesListener==null) {
                return;
            }
            ArrayList<ActivityType> list = new ArrayList<>();
            for(ActivityTypeToggle toggle : this){
                if(toggle.isSelected()){
                    list.add(toggle.getActivityType());
                }
            }
            int count = list.size();
            ActivityType[] activityTypes = new ActivityType[count];
            for(int i = 0; i < count; i++){
                activityTypes[i] = list.get(i);
            }
            typesListener.onTypesChanged(activityTypes);
        }
        void setTypesListener(TypesListener listener){
            this.typesListener = listener;
        }
    }
    private interface ToggleListener {
        void onToggled(ActivityTypeToggle toggle);
    }
    private interface TypesListener {
        void onTypesChanged(ActivityType[]activityTypes);
    }
    /**
     * Set in onCreate and cleared in onDestroy. notifyAdventureChanged uses it to reach the open
     * screen and does nothing while it is null.
     */
    @SuppressLint("StaticFieldLeak")
    private static ActivityAdventures instance;
    /**
     * Filled from the intent's lat/lon extras in onCreate, or from Preferences in
     * downloadAdventures. It becomes the area filter of a download.
     */
    private        BoundingBox        bounds;
    private        TextView           lengthText;
    private        TextView           altAscText;
    private        TextView           altDescText;
    private        LinearLayout       statsFrame;
    private        String             adventuresLabel;
    private        String             adventureLabel;
    private        HorizontalScrollView filterScroll;
    private        LinearLayout          filterFrame;
    private        LayoutInflater        inflater;
    private        AdventureList         adventureList;
    private        ListView              listView;
    private        ExpandableListView    expandableList;
    private        AdventureListAdapter  listAdapter;
    private        AdventureListAdapter2 expandableAdapter;
    private        FrameLayout           waitFrame;
    /**
     * The current type selection. It is loaded from Preferences, replaced by every loaded type
     * when it is null or empty, and replaced again, and saved, by applyActivityFilter.
     */
    private        ActivityType[]        activityTypes;
    private        MenuItem              regionSortItem;
    private        MenuItem              regionNameSortItem;
    private        MenuItem              distanceSortItem;
    private        MenuItem              difficultySortItem;
    private        MenuItem              visibilityToggleItem;
    private        MenuItem              filterDoneItem;
    /**
     * Read on the background thread by FilterAdventuresTask for grouping, and by
     * SortedAdventureList for the flat list.
     */
    private        Adventure.SortType      sortType;
    private        MenuItem              filterItem;
    private        MenuItem              filterAllItem;
    private        MenuItem              filterKidsItem;
    private        MenuItem              filterSwimItem;
    /**
     * These two flags take effect only in applyActivityFilter. setMenuVisibility clears them when
     * the loaded list has no such adventures.
     */
    private        boolean               kidsFilter;
    private        boolean               swimFilter;
    /**
     * Turns true with the first applyActivityFilter call and is never reset here. It picks
     * navigateUp's path and travels as the ADVENTURES_FILTER extra.
     */
    private        boolean               filterMode;
    /**
     * The Preferences key under which the clicked list position is saved and then restored by
     * setSelection.
     */
    private        String                positionKey;

    /**
     * Each menu field stays null until onCreateOptionsMenu runs, so the checks let this be called
     * earlier, for example from sortBy. Just one sort item ends up checked. The visibility item is
     * checked when hiding is off.
     */
    private void updateMenuItems() {
        if(this.regionSortItem != null){
            this.regionSortItem.setChecked(sortType == Adventure.SortType.Region);
        }
        if(this.regionNameSortItem != null){
            this.regionNameSortItem.setChecked(sortType == Adventure.SortType.RegionName);
        }
        if(this.distanceSortItem != null){
            this.distanceSortItem.setChecked(sortType == Adventure.SortType.Distance);
        }
        if(this.difficultySortItem != null){
            this.difficultySortItem.setChecked(sortType == Adventure.SortType.Difficulty);
        }
        if(visibilityToggleItem != null){
            visibilityToggleItem.setChecked(!Preferences.getInstance().isHidingEnabled());
        }
        if(filterDoneItem != null){
            filterDoneItem.setChecked(Preferences.getInstance().isFilterDone());
        }
        updateMenuVisibility();
    }

    /**
     * Picking the sort that is already active returns at once and resets nothing. Otherwise every
     * adventure for the app's tag id is marked visible again, and the hidden list in Preferences
     * is emptied. With region support and a unique id that differs from the tag id, both ids are
     * included, so with tag id 5 and unique id 7 the statement ends "where (app_id = 5 or app_id =
     * 7)".
     */
    private boolean sortBy(Adventure.SortType sortType){
        if(this.sortType == sortType){
            return true;
        }
        DatabaseWrapper db = Databases.getMainReadable();
        String sql = "" +
        "update adventures set visible = 1 " +
        " where (app_id = " + Shared.AppConfig.getApplicationTagId();
        if((Shared.AppConfig.isHasRegions() && (Shared.AppConfig.getApplicationUniqueId() != Shared.AppConfig.getApplicationTagId()))) {
            sql += " or app_id = " + Shared.AppConfig.getApplicationUniqueId();
        }
        sql += ")";
        db.execSql(sql);
        db.close();
        Preferences pref = Preferences.getInstance();
        pref.setHiddenAdventures("");
        // The new sort is stored before the task starts because FilterAdventuresTask reads
        // this.sortType when it runs.
        this.sortType = sortType;
        pref.setSortType(sortType);
        // Before the first load completes, adventureList is null, so only the preference and menu
        // change; onAdventuresLoaded's task then picks up the new sort. Only the activity-type
        // filter is applied to this list; the kids and swim flags keep their values.
        if(adventureList != null) {
            AdventureList list = adventureList.filterByType(activityTypes);
            new FilterAdventuresTask(this).execute(list);
        }
        updateMenuItems();
        return true;
    }

    /**
     * Flips the hiding preference. The menu check shows the opposite, so a checked item means
     * hidden adventures are shown. The list is not refiltered here.
     */
    private boolean toggleVisibility() {
        Preferences pref = Preferences.getInstance();
        pref.setHidingEnabled(!pref.isHidingEnabled());
        visibilityToggleItem.setChecked(!pref.isHidingEnabled());
        return true;
    }

    /**
     * Used by both the home button and back press. After any filter has been applied, the screen
     * finishes with RESULT_OK and an intent carrying the filter flag. Otherwise it closes through
     * the base class.
     */
    private boolean navigateUp() {
        if(filterMode) {
            Intent intent = new Intent(ActivityAdventures.this, ActivityAdventureDetails.class);
            intent.putExtra("ADVENTURES_FILTER", filterMode);

            super.finishWithResultIntent(RESULT_OK, intent);
        }
        else {
            super.closeActivity();
        }
        return true;
    }

    /**
     * Every path returns true so the menu click counts as handled. When downloads are not allowed
     * nothing happens. A list download writes to the cache file "adventures", and any other type
     * writes to the adventure's own file. In this class the list type, with a null adventure, is
     * the only one passed.
     */
    private boolean downloadAdventures(DownloadType.Type type, Adventure adventure) {
        if(!Preferences.getInstance().isDownloadAllowed()) {
            return true;
        }
        if(bounds == null) {
            bounds = Preferences.getInstance().getBounds();

        }
        File file;
        long adventureId =0;
        if(type == DownloadType.Type.Adventures) {
            file = StoragePaths.getCacheFile("adventures");
        }
        else {
            // For per-adventure downloads, a missing area stops here, before the adventure is
            // used.
            if(bounds == null) {
                return true;
            }
            adventureId   = adventure.getId();
            file = Adventure.getAdventureFile(adventureId);
        }

        // An old file is deleted so the download writes a fresh one. If none exists, the parent
        // folders are created instead.
        if(file.exists()){
            file.delete();
        }
        else {
            if(file.getParentFile()!= null && !file.getParentFile().exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.getParentFile().mkdirs();
            }
        }
        // The target path goes into the download description; onDownloadFinished later reads
        // type.description as that path. The id is 0 for a list download.
        DownloadType downloadType =
                new DownloadType(type, super.getString(R.string.label_downloading_adventures),
                        file.getAbsolutePath(), adventureId  , LocaleSupport.getDefaultLocale().getLanguage());
        downloadType.setFilter(bounds, adventure);
        // Orientation stays locked while the dialog runs; the dialog callbacks unlock it.
        Shared.lockOrientation(this);

        DownloadDialog dialog = new DownloadDialog();
        dialog.setDownloadType(downloadType,null);
        dialog.show(super.getSupportFragmentManager(),"DownloadAdventures");

        return true;
    }

    /**
     * Hands the adventure id to AdventureTileDownloadService under the "adv_command" extra.
     */
    private void startTileDownload(final long adventureId) {

        Intent intent = new Intent(ActivityAdventures.this, AdventureTileDownloadService.class);
        intent.putExtra("adv_command", adventureId);
        super.startServiceCompat(intent, true);
    }

    /**
     * If the tile service is already running, only a message is shown. Otherwise a yes/no dialog
     * names the adventure, which is built from its id to get the name, and "yes" starts the
     * download.
     */
    private void confirmTileDownload(final long adventureId) {
        if(AdventureTileDownloadService.isRunning()){
            super.showMessageFromResource(R.string.msg_tile_downloading);
            return;
        }
        Adventure adventure = new Adventure(adventureId);
        LayoutInflater inflater = super.getLayoutInflater();
        View title = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, super.getString(R.string.app_name));
        new AlertDialog.Builder(ActivityAdventures.this)
                .setMessage("\n" + super.getString(R.string.msg_download_tiles, adventure.getName()) + "\n" )
                .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                    public void onClick (DialogInterface dialog, int which)  {startTileDownload(adventureId); }
                })
                .setNegativeButton(R.string.label_no, null)
                .setCustomTitle(title)
                .show();
    }
    /**
     * forceShow drops the kids and swim flags and their menu checks first. The full list is then
     * filtered by type, and after that by the flags. The selection is saved to Preferences so the
     * next onCreate restores it. adventureList must already be loaded.
     */
    private void applyActivityFilter(ActivityType[]activityTypes, boolean forceShow) {
        if(forceShow) {
            this.kidsFilter = false;
            this.swimFilter = false;
            updateFilterChecks();
        }
        updateMenuItems();
        // From here on navigateUp returns a result instead of just closing.
        filterMode = true;
        Preferences pref = Preferences.getInstance();
        pref.setActivityTypes(activityTypes);
        this.activityTypes = activityTypes;
        AdventureList list = adventureList.filterByType(activityTypes).filter(kidsFilter, swimFilter);
        new FilterAdventuresTask(this).execute(list);
    }

    /**
     * Called when the expandable adapter reports that its groups changed; it opens the map and
     * ends this screen.
     */
    private void openMap() {
        Intent intent = new Intent(ActivityAdventures.this,ActivityMap.class);
        super.startActivity(intent);
        super.finish();
    }

    /**
     * Debug-only action. The "dev" folder under app storage is passed off as a finished list
     * download, with noFetch set so the list is not reloaded afterwards.
     */
    private boolean downloadDevAdventures(){
        File dir = new File(StoragePaths.getStoragePath() + File.separator + "dev");
        if(dir.exists()){
            onDownloadFinished(new DownloadType(DownloadType.Type.Adventures,"",dir.getAbsolutePath(),0,""), true);
        }
        return true;
    }

    /**
     * Keeps the full list, refreshes which filter items are shown, and falls back to every loaded
     * type when no selection was saved. The toggle row is built from every loaded type, while each
     * toggle's start state comes from the selection. The inflater is set before the toggles
     * because their constructor inflates through it.
     */
    private void onAdventuresLoaded(AdventureList adventureList) {
        this.adventureList = adventureList;
        updateMenuVisibility();
        ActivityType[]activityTypes = this.adventureList.getActivityTypes();
        if ((this.activityTypes == null) || (this.activityTypes.length ==0)){
            this.activityTypes = activityTypes;
        }
        AdventureList list = this.adventureList.filterByType(this.activityTypes);
        new FilterAdventuresTask(this).execute(list);
        if(activityTypes.length > 1) {
            filterScroll.setVisibility(View.VISIBLE);
            inflater = super.getLayoutInflater();
            ActivityTypeToggles toggles = new ActivityTypeToggles(activityTypes, this.adventureList);
            // The toggles object is not kept; its views in filterFrame hold the listeners. Any
            // toggle change reapplies the type filter with forceShow, which clears the kids and
            // swim flags.
            toggles.setTypesListener(new TypesListener() {
                @Override
                public void onTypesChanged(ActivityType[] activityTypes) {
                    applyActivityFilter(activityTypes, true);
                }
            });
        }
        else {
            filterScroll.setVisibility(View.GONE);
        }
    }

    /**
     * Filter menu items follow the shown groups. One group gives a flat sorted list, and the count
     * becomes that adapter's item count instead of the group total. Several groups give the
     * expandable list, and listAdapter is set to null, which openAdventureDetails checks to choose
     * its id source. Both adapters serve as the Lengthy summary for the stats row.
     */
    private void showAdventureResults(AdventureGroupList groupList){
        setMenuVisibility(groupList.hasChildrenAdventure(), groupList.hasSwimAdventure(), groupList.hasDoneAdventure());
        Lengthy summary;
        int count = groupList.getTotal();
        if(groupList.size()==1) {
            AdventureList list = groupList.get(0).getAdventures();
            listAdapter = new AdventureListAdapter(this, new SortedAdventureList(list, sortType));
            listView.setAdapter(listAdapter);
            count = listAdapter.getCount();
            listView.setSelection(Preferences.getInstance().getPosition(this.positionKey));
            listAdapter.setDownloadListener(new AdventureListAdapter.DownloadListener() {
                @Override
                public void onDownload(long adventureId) {
                    confirmTileDownload(adventureId);
                }
            });
            listView.setVisibility(View.VISIBLE);
            expandableList.setVisibility(View.GONE);
            summary = listAdapter;
        }
        else {
            listAdapter = null;
            expandableAdapter = new AdventureListAdapter2(this, groupList);
            expandableList.setAdapter(expandableAdapter);
            expandableList.setSelection(Preferences.getInstance().getPosition(this.positionKey));
            expandableAdapter.setListener(new AdventureListAdapter2.ItemActionListener() {
                @Override
                public void onItemAction(long adventureId) {
                    confirmTileDownload(adventureId);
                }
                @Override
                public void onGroupsChanged() {
                    openMap();
                }
            });
            listView.setVisibility(View.GONE);
            expandableList.setVisibility(View.VISIBLE);
            summary = expandableAdapter;
        }
        // A count of 1 uses the singular label, as in "1 " plus adventureLabel; 0 or 2 and up use
        // the plural.
        String title = count + " " + ((count == 1) ? adventureLabel : adventuresLabel);
        super.setSubtitleText(title);
        // Length, ascent and descent show only when something is listed and the done filter
        // preference is on.
        if((count  > 0) && Preferences.getInstance().isFilterDone()){
            lengthText.setText(TrackingData.formatLongDistanceWithUnit(summary.getLength(), false));
            altAscText.setText(TrackingData.formatAltitude( summary.getTotalAscent()));
            altDescText.setText(TrackingData.formatAltitude( summary.getTotalDescent()));
            statsFrame.setVisibility(View.VISIBLE);
        }
        else {
            statsFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Lets other code forward an edited adventure to the open screen; with no screen open it does
     * nothing.
     */
    public static void notifyAdventureChanged(Adventure adventure) {
        if(instance==null) {
            return;
        }
        instance.updateAdventure(adventure);
    }

    /**
     * The description holds the downloaded file's path, and a missing file ends quietly. List
     * downloads are parsed by AdventureFileParser when the app has region support or is
     * TopoNavigator. Otherwise they are read into an AdventureList and saved, and an empty list
     * stops here. Per-adventure downloads load info into the matching loaded adventure and stop
     * when it is not found.
     */
    private void onDownloadFinished(DownloadType type, boolean noFetch) {
        File file = new File(type.description);
        if(!file.exists()) {
            return;
        }
        if(type.type == DownloadType.Type.Adventures) {

            if (AppBase.getInstance().hasRegionSupport() || (Shared.AppConfig.getAppType() == Shared.AppType.TopoNavigator)) {
                AdventureFileParser.parseFile(file);
            }
            else {
                AdventureList list = new AdventureList(file);
                if(list.size() == 0) {
                    return;
                }
                list.save(false);
            }
        }
        else {
            Adventure adventure = adventureList.findById(type.id);
            if(adventure == null) {
                return;
            }
            adventure.loadInfo(file);
        }
        // The dev path stops here, after importing, without reloading.
        if(noFetch){
            return;
        }
        // The wait frame stays up until a FilterAdventuresTask started after the reload hides it.
        // The locale is reapplied before the reload runs.
        setWaitVisible(true);
        LocaleSupport.applyLocale(this);
        new LoadAdventuresTask(this).execute();
        // On a separate thread, the freshly loaded list's bounds are grown one adventure at a
        // time, starting from null. A null result means no adventures, so the map's download area
        // stays as it was.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdventureList list = new AdventureList();
                GeoBounds area = null;
                for(Adventure adventure : list) {
                    area = GeoBounds.extendByAdventure(area, adventure);
                }
                if(area==null) {
                    return;
                }
                ActivityMap.setDownloadArea(area);
            }
        }).start();
    }

    /**
     * Both adapters are updated when both exist, because the flat branch of showAdventureResults
     * does not clear expandableAdapter.
     */
    private void updateAdventure(Adventure adventure) {
        if(listAdapter != null) {
            listAdapter.updateAdventure(adventure);
        }
        if(expandableAdapter != null) {
            expandableAdapter.updateAdventure(adventure);
        }
        updateMenuVisibility();
    }
    /**
     * Makes back behave exactly like the home button.
     */
    @Override
    protected boolean handleBackPress() {
        this.navigateUp();
        return true;
    }

    /**
     * Each of the three download callbacks releases the orientation lock taken in
     * downloadAdventures.
     */
    @Override
    public void onCancel() {
        Shared.applyAutoOrientation(this);
    }

    @Override
    public void onDownloadFinished(DownloadType type) {
        Shared.applyAutoOrientation(this);
        onDownloadFinished(type, false);
    }

    /**
     * Called through ResourceStack to finish this screen.
     */
    @Override
    public void close() {
        super.finish();
    }

    @Override
    public boolean keepAlive() {
        return false;
    }

    @Override
    public void onDownloadError(String error) {
        Shared.applyAutoOrientation(this);
        super.showMessage(error);
    }


    /**
     * Request 1001 comes from openAdventureDetails. An OK result with a non-zero ADVENTURES_SOURCE
     * opens that adventure on the map, with ADVENTURES_POI defaulting to an empty string.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            if ((resultCode == RESULT_OK) && (data != null)) {
                Bundle extras = data.getExtras();
                if(extras == null) {
                    return;
                }
                long sourceId = extras.getLong("ADVENTURES_SOURCE", 0);
                if (sourceId != 0) {
                    String poiId = extras.getString("ADVENTURES_POI", "");
                    openAdventureOnMap(sourceId, poiId);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * instance, sort type and position key are set before the layout. The loading task starts only
     * after every view is found and the saved types are read, because onAdventuresLoaded uses
     * filterScroll and this.activityTypes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        sortType = Preferences.getInstance().getSortType();
        positionKey = AppBase.getInstance().registerClassName(this);
        setContentView(R.layout.activity_adventures);
        adventuresLabel = super.getString(R.string.label_adventures);
        adventureLabel  = super.getString(R.string.label_adventure);
        String appName = Shared.AppConfig.getAppName();
        if(appName.length() == 0) {
            super.setTitle(R.string.app_name);
        }
        else {
            super.setTitleText(appName);
        }
        super.setSubtitleText(adventuresLabel);

        super.enableHomeButton();
        Bundle bundle = super.getIntent().getExtras();
        // Missing keys read as 0, so any extras bundle yields a box even without coordinates.
        if (bundle != null) {
            double lat_min = bundle.getDouble("lat_min", 0);
            double lon_min = bundle.getDouble("lon_min", 0);
            double lat_max = bundle.getDouble("lat_max", 0);
            double lon_max = bundle.getDouble("lon_max", 0);
            bounds = new BoundingBox(lat_min, lon_min, lat_max, lon_max);
        }
        waitFrame    = super.findViewById(R.id.frameWait);
        filterFrame  = super.findViewById(R.id.frameFilter);
        statsFrame   = super.findViewById(R.id.frameStats);
        filterScroll = super.findViewById(R.id.scrollFilter);
        lengthText   = super.findViewById(R.id.txtLength);
        altAscText   = super.findViewById(R.id.txtAltAsc);
        altDescText  = super.findViewById(R.id.txtAltDesc);
        listView     = super.findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(position);
            }
        });
        expandableList = super.findViewById(R.id.list2);
        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                onChildItemClick(groupPosition,childPosition);
                return true;
            }
        });
        this.activityTypes = Preferences.getInstance().getActivityTypes();

        new LoadAdventuresTask(this).execute();
        // Registered so ResourceStack.closeRemovable can close this screen; keepAlive returns false.
        ResourceStack.push(this);
    }

    /**
     * Keeps item references for later check and visibility updates. Download shows only with
     * manual-download config and an authorized login. App info shows in trial mode for app types
     * whose code is below TopoNavigator's, or when the notification helper can build an app-info
     * intent. The debug download item shows only in debug builds.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.getMenuInflater().inflate(R.menu.adventures, menu);
        regionSortItem       = menu.findItem(R.id.action_sort_region);
        regionNameSortItem   = menu.findItem(R.id.action_sort_region_name);
        distanceSortItem     = menu.findItem(R.id.action_sort_distance);
        difficultySortItem   = menu.findItem(R.id.action_sort_difficulty);
        filterItem           = menu.findItem(R.id.actions_adventures_filter);
        filterAllItem        = menu.findItem(R.id.actions_adventures_filter_all);
        filterKidsItem       = menu.findItem(R.id.actions_adventures_filter_kids);
        filterSwimItem       = menu.findItem(R.id.actions_adventures_filter_swimm);
        visibilityToggleItem = menu.findItem(R.id.actions_adventures_toogle_visibility);

        MenuItem item = menu.findItem(R.id.actions_adventures_download);
        item.setVisible( Shared.AppConfig.isManualDownloadData() && LoginSession.loadFromPrefs().isAuthorized());
        boolean showAppInfo = false;

        if(AppBase.getInstance().isTrialMode() && (Shared.AppConfig.getAppType().getCode() < Shared.AppType.TopoNavigator.getCode())) {
            showAppInfo = true;
        }
        if(!showAppInfo) {
            showAppInfo = AppBase.getInstance().getNotificationHelper().createAppInfoIntent(this, Shared.AppConfig.getActiveTag()) != null;
        }
        item = menu.findItem(R.id.action_app_info);
        item.setVisible(showAppInfo);
        item = menu.findItem(R.id.actions_adventures_download_debug);
        item.setVisible(DebugFlags.isDebug());

        filterDoneItem = menu.findItem(R.id.actions_adventures_filter_done);

        // Run last so that checks and filter visibility apply to items that now exist.
        updateMenuItems();

        return true;
    }

    /**
     * Clearing the static reference turns later notifyAdventureChanged calls into no-ops.
     */
    @Override
    protected void onDestroy() {
        ActivityAdventures.instance = null;
        super.onDestroy();
    }

    /**
     * Every branch handled here returns true; other ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            return navigateUp();
        }
        else if (id == R.id.actions_map) {
            return openMapScreen();
        }
        else if(id ==  R.id.action_pois) {
           return openPois();
        }
        else if(id ==  R.id.action_app_info) {
            return openAppInfo();
        }
        else if(id == R.id.actions_adventures_download) {
            return downloadAdventures(DownloadType.Type.Adventures, null);
        }
        else if(id == R.id.actions_adventures_download_debug) {
            return downloadDevAdventures();
        }
        else if(id == R.id.action_sort_region) {
            return sortBy(Adventure.SortType.Region);
        }
        else if(id == R.id.action_sort_region_name) {
            return sortBy(Adventure.SortType.RegionName);
        }
        else if(id == R.id.action_sort_distance) {
            return sortBy(Adventure.SortType.Distance);
        }
        else if(id == R.id.action_sort_difficulty) {
            return sortBy(Adventure.SortType.Difficulty);
        }
        else if(id == R.id.actions_adventures_showall) {
            return showAll();
        }
        else if(id == R.id.actions_adventures_filter_all) {
            return resetFilters();
        }
        else if(id == R.id.actions_adventures_filter_kids) {
            return toggleKidsFilter();
        }
        else if(id == R.id.actions_adventures_filter_swimm) {
            return toggleSwimFilter();
        }
        else if(id == R.id.actions_adventures_toogle_visibility) {
            return toggleVisibility();
        }
        else if(id == R.id.actions_adventures_filter_done) {
            return toggleFilterEnabled();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the clicked row so showAdventureResults can scroll back to it.
     */
    private void onListItemClick(final int position) {
        AdventureListItem item = (AdventureListItem) listAdapter.getItem(position);
        Adventure adventure = item.getAdventure();
        openAdventureDetails(adventure);
        Preferences.getInstance().setPosition(this.positionKey, position);
    }

    /**
     * Saves the group position, not the child position, under the same key.
     */
    private void onChildItemClick(final int groupPosition, final int childPosition) {
        Adventure adventure = (Adventure) expandableAdapter.getChild(groupPosition,childPosition);
        openAdventureDetails(adventure);
        Preferences.getInstance().setPosition(this.positionKey,groupPosition);
    }

    /**
     * The app variant may refuse the adventure, and then nothing happens. A POI is added only when
     * it is non-empty. The screen then finishes, and other removable resources on the stack are
     * closed.
     */
    private void openAdventureOnMap( long sourceId, String poi) {
        if(!AppBase.getInstance().getAppVariant().selectAdventure(this, sourceId)){
            return;
        }
        Intent intent = new Intent(this, ActivityMap.class);
        intent.putExtra("ADVENTURES_SOURCE", sourceId);
        if(poi != null && poi.length()>0) {
            intent.putExtra("ADVENTURES_POI", poi);
        }
        intent.putExtra("ADVENTURES_FILTER", filterMode);
        super.startActivity(intent);
        super.finish();
        ResourceStack.closeRemovable();
    }

    /**
     * The variant check can block opening. Request code 1001 ties the result to onActivityResult.
     */
    private void openAdventureDetails( Adventure adventure) {
        if(!AppBase.getInstance().getAppVariant().isAdventureValid(this, adventure)) {
            return;
        }
        long id = adventure.getId();

        Intent intent = new Intent(ActivityAdventures.this, ActivityAdventureDetails.class);
        intent.putExtra("adventure_id", id);

        // listAdapter is used while the flat list is shown; otherwise the ids come from the
        // expandable adapter.
        intent.putExtra("navigation_ids", (listAdapter == null) ? expandableAdapter.getAdventureIdsCsv():  listAdapter.getAdventureIds());
        super.startActivityForResult(intent, 1001);
    }

    /**
     * Shown by FilterAdventuresTask's constructor and by onDownloadFinished before a reload, and
     * hidden once results are displayed.
     */
    private void setWaitVisible(boolean visible){
        waitFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The filter submenu shows if any of the three kinds exists. Hiding the kids or swim item also
     * clears its flag, so later filtering never uses a flag the user cannot see. Flags are cleared
     * only once the menu exists.
     */
    private void setMenuVisibility(boolean hasKids, boolean hasSwim, boolean hasCompleted) {
        if(this.filterItem!= null) {
            this.filterItem.setVisible(hasKids || hasSwim || hasCompleted);
        }
        if(this.filterKidsItem!= null) {
            this.filterKidsItem.setVisible(hasKids);
            if(!hasKids) {
                this.kidsFilter = false;
            }
        }
        if(this.filterSwimItem!= null) {
            this.filterSwimItem.setVisible(hasSwim);
            if(!hasSwim) {
                this.swimFilter = false;
            }
        }
        if(this.filterDoneItem!= null) {
            this.filterDoneItem.setVisible(hasCompleted);
        }
    }

    /**
     * Before the first load every filter item is hidden. Afterwards the flags come from the full
     * list, while showAdventureResults uses the flags of the shown groups.
     */
    private void updateMenuVisibility() {
        if( this.adventureList == null) {
            setMenuVisibility(false, false, false);
            return;
        }

        setMenuVisibility(this.adventureList.hasChildren(),this.adventureList.hasSwim(), this.adventureList.hasCompleted());
    }

    /**
     * "All" is checked exactly when neither the kids nor the swim flag is set.
     */
    private void updateFilterChecks() {
        filterAllItem.setChecked(!kidsFilter && !swimFilter);
        filterKidsItem.setChecked(kidsFilter);
        filterSwimItem.setChecked(swimFilter);
    }

    /**
     * Only the expandable adapter takes part; with the flat list this does nothing.
     */
    private boolean showAll() {
        if(expandableAdapter != null) {
            this.expandableAdapter.markAllVisible();
        }
        return true;
    }
    private boolean openPois() {
        Intent intent = new Intent(ActivityAdventures.this, ActivityPois.class);
        super.startActivity(intent);
        super.overridePendingTransition(R.anim.fore_left,R.anim.fore_right);
        return true;
    }
    private boolean openMapScreen() {
        Intent intent = new Intent(ActivityAdventures.this, ActivityMap.class);
        super.startActivity(intent);
        super.overridePendingTransition(R.anim.fore_left,R.anim.fore_right);
        return true;
    }
    /**
     * Falls back to the built-in info screen when the notification helper gives no intent.
     */
    private boolean openAppInfo() {
        Intent intent = AppBase.getInstance().getNotificationHelper().createAppInfoIntent(this, Shared.AppConfig.getActiveTag());
        if(intent == null) {
            intent = new Intent(ActivityAdventures.this, ActivityAppInfo.class);
        }
        super.startActivity(intent);
        super.overridePendingTransition(R.anim.fore_left, R.anim.fore_right);
        return true;
    }
    /**
     * Flags are cleared here, so forceShow can be false.
     */
    private boolean resetFilters() {
        kidsFilter = false;
        swimFilter = false;
        updateFilterChecks();
        applyActivityFilter(this.activityTypes, false);
        return true;
    }
    /**
     * Switching the done filter off first also hides the stats row, which needs that preference.
     */
    private boolean toggleKidsFilter() {
        Preferences.getInstance().setFilterDone(false);
        this.kidsFilter = !kidsFilter;
        updateFilterChecks();
        applyActivityFilter(this.activityTypes, false);

        return true;
    }
    private boolean toggleSwimFilter() {
        Preferences.getInstance().setFilterDone(false);
        this.swimFilter = !swimFilter;
        updateFilterChecks();
        applyActivityFilter(this.activityTypes, false);
        return true;
    }
    /**
     * Turning the done filter on passes forceShow, which clears the kids and swim flags; turning
     * it off keeps them. The menu is refreshed again after the preference change.
     */
    public boolean toggleFilterEnabled() {
        Preferences pref = Preferences.getInstance();
        boolean filterDoneEnabled = !pref.isFilterDone();
        pref.setFilterDone(filterDoneEnabled);
        applyActivityFilter(this.activityTypes, filterDoneEnabled);
        updateMenuItems();
        return true;
    }

    /**
     * Builds the adventure list off the UI thread and hands it to onAdventuresLoaded on the UI
     * thread. The task keeps a strong reference to the activity.
     */
    private static class LoadAdventuresTask extends AsyncTask<Void, Void, AdventureList> {

        @SuppressLint("StaticFieldLeak")
        private final ActivityAdventures activity;
        LoadAdventuresTask(ActivityAdventures activity) {
            this.activity = activity;

        }
        @Override
        protected AdventureList doInBackground(Void... params) {
            return new AdventureList();
        }
        @Override
        protected void onPostExecute(AdventureList adventureList) {
            this.activity.onAdventuresLoaded(adventureList);
        }
    }

    /**
     * The constructor runs on the caller's thread and shows the wait frame at once. The background
     * step groups only the first list passed, using the activity's sortType at that moment, and
     * the results replace whatever adapter was shown.
     */
    private static class FilterAdventuresTask extends AsyncTask<AdventureList, Void, AdventureGroupList> {

        @SuppressLint("StaticFieldLeak")
        private ActivityAdventures activity;
        FilterAdventuresTask(ActivityAdventures activity) {
            this.activity = activity;
            this.activity.setWaitVisible(true);

        }
        @Override
        protected AdventureGroupList doInBackground(AdventureList... adventureList) {
            return new AdventureGroupList(adventureList[0], this.activity.sortType);
        }
        @Override
        protected void onPostExecute(AdventureGroupList adventureList) {
            this.activity.showAdventureResults(adventureList);
            this.activity.setWaitVisible(false);
        }
    }
}
