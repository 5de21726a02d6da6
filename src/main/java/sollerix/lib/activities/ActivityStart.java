/*
 * Runs the start screen: it wires the screen's buttons and start menu to actions that open other
 * activities, external links or dialogs, and it builds a navigation drawer listing app variants
 * when the configuration allows one. Choosing a different variant shows a wait dialog, applies the
 * listing on a background task through selectApp, and then refreshes the title, map bounds, menu
 * and updates button on the UI thread through finishAppSwitch. Download, update and version
 * callbacks from other components arrive through the implemented interfaces. A static instance
 * field lets other code reach the live screen between onCreate and onBackPressed.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.LoginSession;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.App;
import sollerix.lib.appvariant.AppList;
import sollerix.lib.appvariant.AppListing;
import sollerix.lib.appvariant.AppListingGroup;
import sollerix.lib.appvariant.AppVariant;
import sollerix.lib.appvariant.AppVariantCallback;
import sollerix.lib.appvariant.RegionPickerDialog;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.StartMenu;
import sollerix.lib.controls.VerticalTextView;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.download.AdventureFileParser;
import sollerix.lib.download.DataVersionChecker;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.download.DownloadType;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.events.ResourceStack;
import sollerix.lib.help.AppInfoHelper;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.providers.TileAccess;
import sollerix.lib.navigation.NavDrawer;
import sollerix.lib.navigation.NavDrawerToggle;
import sollerix.lib.settings.ActivityPreference;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.utils.ColorUtils;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.LocaleSupport;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import java.io.File;

/**
 * Acts as the download dialog callback, a resource on the ResourceStack, the start menu click
 * listener and the host for the available-updates button, so several unrelated components call
 * back into the same instance.
 */
public class ActivityStart extends FragmentActivity implements DownloadDialog.Callback, ResourceStack.Resource, StartMenu.OnStartMenuOnClickListener, AvailableUpdatesButton.Host {
    private DrawerLayout drawerLayout;
    private RelativeLayout mainFrame;

    /**
     * Changed only by the drawer toggle callback; onBackPressed reads it to decide between closing
     * the drawer and finishing.
     */
    private boolean drawerOpen;
    /**
     * Null when the drawer is disabled or the variant returned no list controller, so each use
     * checks for null first.
     */
    private AppVariantCallback appMenu;
    private AppListingGroup storedAppGroup;
    /**
     * Set in onCreate and cleared in onBackPressed; getInstance and refreshAppMenu read it from
     * outside the activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static ActivityStart instance;

    /**
     * cancelPendingAction clears these two fields together and does nothing unless both are set.
     */
    private Handler pendingHandler;
    private Runnable pendingRunnable;

    /**
     * The locale is applied here, before onCreate inflates any resources, so strings load in the
     * configured language.
     */
    public ActivityStart() {
        // apply the configured locale to this activity
        LocaleSupport.applyLocale(this);
    }

    /**
     * Closes the drawer 150 ms later. The Handler binds to the calling thread, which is the UI
     * thread for every caller here, so runOnUiThread runs the close at once instead of queueing it
     * again.
     */
    private void closeDrawerDelayed() {
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityStart.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActivityStart.this.closeDrawer();
                    }
                });
            }
        }, 150);
    }
    /**
     * mainFrame is set only when setupAppMenu succeeds, so a null value means the drawer is
     * disabled and the call does nothing.
     */
    private void closeDrawer() {
        if (mainFrame == null) return;
        drawerLayout.closeDrawer(mainFrame);
    }
    private Intent intentFor(Class<?> activityClass) {
        return new Intent(this, activityClass);
    }
    /**
     * Enables the drawer only for the TopoNavigator app type or for configurations with regions,
     * and only when the variant supplies a list controller. Otherwise the drawer stays locked
     * closed. If it is enabled, it registers a toggle that keeps drawerOpen current, and on the
     * first start it opens the drawer once.
     */
    private void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout );

        boolean enabled = (Shared.AppConfig.getAppType() == Shared.AppType.TopoNavigator || Shared.AppConfig.isHasRegions());
        if (enabled) enabled = setupAppMenu();
        if (!enabled ) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            return;
        }

        drawerLayout.setScrimColor(ColorUtils.getColor(this, R.color.nav_dim));
        NavDrawerToggle navDrawerToggle = new NavDrawerToggle(this, drawerLayout);
        navDrawerToggle.setCallback(new NavDrawer.NavDrawerCallback() {
            @Override
            public void onVisibilityChanged(int mode, boolean open) {
                ActivityStart.this.setDrawerOpen(open);
            }

            @Override
            public void onSlide(int mode, boolean open) {

            }
        });
        drawerLayout.setDrawerListener(navDrawerToggle);

        // show the drawer once on first start
        if (Preferences.getInstance().isNavDrawerShown()) return;
        Preferences.getInstance().setNavDrawerShown(true);
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityStart.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActivityStart.this.openDrawer();
                    }
                });
            }
        }, 500);
    }
    /**
     * Builds the variant's list controller over the slider menu list. It returns false, leaving
     * mainFrame null, when no controller is created. Right after creation it passes an empty item
     * to onItemClick, and then it wires the drawer's close image.
     */
    private boolean setupAppMenu() {
        ListView menuList = (ListView)findViewById(R.id.list_slidermenu);
        appMenu = AppBase.getInstance().getAppVariant().createListController(this, menuList);
        if (appMenu == null) return false;

        AppVariantCallback.AppVariantItem dummyMenuItem = new AppVariantCallback.AppVariantItem() { };
        appMenu.onItemClick(dummyMenuItem);

        mainFrame = (RelativeLayout)findViewById(R.id.main_frame);
        findViewById(R.id.imgNavClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { ActivityStart.this.closeDrawerDelayed(); }
        });
        return true;
    }
    /**
     * Does nothing unless the preferences allow downloads. versionChecker may be null, as it is
     * when called from downloadAdventuresRunnable. Orientation stays locked until onCancel,
     * onDownloadFinished or onDownloadError restores automatic orientation.
     */
    private void downloadAdventures(DataVersionChecker versionChecker) {
        if (!Preferences.getInstance().isDownloadAllowed()) return;

        File cacheFile = StoragePaths.getCacheFile("adventures");
        // An existing cache file is deleted so the download starts from an empty target; otherwise
        // the parent directory is created if it is missing, so the download has a place to write.
        if (cacheFile.exists()) {
            cacheFile.delete();
        } else {
            if (!cacheFile.getParentFile().exists())
                cacheFile.getParentFile().mkdirs();
        }

        // Arguments are the adventures type, the progress label, the absolute cache path, 0L, and
        // the language code of the default locale, for example "de".
        DownloadType type = new DownloadType(DownloadType.Type.Adventures,
                super.getString(R.string.label_downloading_adventures),
                cacheFile.getAbsolutePath(),0L, LocaleSupport.getDefaultLocale().getLanguage()
        );
        Shared.lockOrientation(this);
        DownloadDialog downloadDialog = new DownloadDialog();
        downloadDialog.setDownloadType(type, versionChecker);
        downloadDialog.show(super.getSupportFragmentManager(), "DownloadAdventures");
    }
    /**
     * Asks the updates button to show its dialog now. The call does nothing when the inflated
     * layout has no such button.
     */
    private void refreshUpdatesButton() {
        AvailableUpdatesButton updatesButton = super.findViewById(R.id.imgAvailableUpdates);
        if (updatesButton == null) return;
        updatesButton.showUpdateDialogNow();
    }
    /**
     * Marks the launched activity with the boolean extra "start_from_start" set to true; settings,
     * data, favorites and near-me use it, while adventures, maps, app info and sites or POIs go
     * through intentFor without it.
     */
    private Intent intentWithStartFlag(Class<?> activityClass) {
        Intent intent = new Intent(this, activityClass);
        intent.putExtra("start_from_start", true);
        return intent;
    }
    public static ActivityStart getInstance() {
        return instance;
    }
    /**
     * Reopens the configured application tag with allowReload true, so a no-change result still
     * refreshes the updates button.
     */
    private void openCurrentApp() { openAppById(Shared.AppConfig.getApplicationTag(), true); }
    /**
     * Central dispatch for the start buttons. It always schedules a drawer close and cancels any
     * pending action first. The five field ids and the literal ids each map to one screen, and any
     * other id goes to the app variant. For example, regionAction (5) opens the drawer after 150
     * ms, and 10005 shows the selector with the full installed list.
     */
    private void handleStartAction(int actionId) {
        closeDrawerDelayed();
        cancelPendingAction();

        if      (actionId == sponsorAction) openSponsorUrl();
        else if (actionId == favoritesAction) openFavorites();
        else if (actionId == dataAction) openData();
        else if (actionId == nearMeAction) openNearMe();
        else if (actionId == 10001) openSettings();
        else if (actionId == 10002) openHelp();
        else if (actionId == 10003) openDeveloperPage();
        else if (actionId == 10005) showAppSelector(false);
        else if (actionId == regionAction) openDrawerDelayed();
        else if (actionId == 10007) openDefaultApp();
        else AppBase.getInstance().getAppVariant().onOptionSelected(this, actionId);
    }
    /**
     * Same 150 ms delayed pattern as closeDrawerDelayed; used for the region button so the close
     * scheduled first in handleStartAction does not collide with the open.
     */
    private void openDrawerDelayed() {
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityStart.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActivityStart.this.openDrawer();
                    }
                });
            }
        }, 150);

    }
    /**
     * Does nothing when mainFrame is null, that is, when the drawer was not enabled.
     */
    private void openDrawer() {
        if (mainFrame == null) return;
        drawerLayout.openDrawer(mainFrame);
    }

    /**
     * Opens the sponsor address taken from a string resource in whatever app handles ACTION_VIEW.
     */
    private void openSponsorUrl() { super.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(super.getString(R.string.http_sponsor)))); }
    /**
     * Static entry for other screens to refresh the drawer list. It does nothing when no live
     * instance or no menu exists, and any exception from onDataChanged is caught and ignored.
     */
    public static void refreshAppMenu() {
        if (instance == null || instance.appMenu == null) return;
        try { instance.appMenu.onDataChanged(); } catch(Exception e) { }
    }

    /**
     * Has three outcomes. A listing whose key differs from the configured tag and whose state is
     * neither 2 nor 3 opens its saved URL in an outside app, if the saved list has it. A listing
     * equal to the current variant changes nothing, except for an optional refresh of the updates
     * button. Any other listing is applied by ApplyAppTask behind a wait dialog.
     */
    private void openApp(AppListing app, boolean allowReload) {
        if (!app.getKey().equalsIgnoreCase(Shared.AppConfig.getApplicationTag())
                && app.getState() != 3 && app.getState() != 2) {
            //Store Intent
            AppList apps = AppList.loadSavedApps(true);
            // A key absent from the saved app list gives no URL to open, so the method stops
            // without any feedback.
            App storedApp = apps.findByKey(app.getKey());
            if (storedApp ==null) return;
            Intent storeIntent = new Intent(Intent.ACTION_VIEW);
            storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            storeIntent.setData(Uri.parse(storedApp.getUrl()));
            super.startActivity(storeIntent);
            return;
        }

        // Key comparisons here are case-insensitive, so "Alps" and "alps" count as the same
        // variant.
        if (app.getKey().equalsIgnoreCase(AppBase.getInstance().getVariantName())) { //No change
            if (allowReload) refreshUpdatesButton();
            return;
        }

        // The dialog is shown on the UI thread before the task starts; ApplyAppTask dismisses it
        // in onPostExecute after finishAppSwitch.
        WaitDialogFragment waitDialog = new WaitDialogFragment();
        waitDialog.setMessageRes(R.string.app_name);
        waitDialog.show(super.getFragmentManager(), "ChangeTag");

        ApplyAppTask applyAppTask = new ApplyAppTask(this, waitDialog, allowReload);
        applyAppTask.execute(app);
    }
    /**
     * Looks the id up among the installed apps without a case match. If the id is the configured
     * tag but is not listed, a listing is built for it from the configuration. Any other unknown
     * id does nothing.
     */
    private void openAppById(String appId, boolean allowReload) {
        AppListingGroup apps = AppBase.getInstance().getAppVariant().loadInstalledApps(this, false);
        AppListing app = apps.findByKey(appId);
        if (app == null && appId.equalsIgnoreCase(Shared.AppConfig.getApplicationTag())) {
            app = new AppListing(appId, super.getString(R.string.app_name), Shared.AppConfig.getApplicationUniqueId(), false, false, null);
        }
        if (app == null) return;
        openApp(app, allowReload);
    }
    /**
     * With returnOnlyIfSelected true, it returns unless the current variant name exactly equals
     * the configured tag (a case-sensitive equals, unlike the other key checks), and it then uses
     * storedAppGroup instead of loading installed apps. A null result from wrapGroups shows
     * nothing.
     */
    private void showAppSelector(boolean returnOnlyIfSelected) {
        if (returnOnlyIfSelected && !AppBase.getInstance().getVariantName().equals(Shared.AppConfig.getApplicationTag())) return;

        AppListingGroup group =returnOnlyIfSelected ? storedAppGroup : AppBase.getInstance().getAppVariant().loadInstalledApps(this, true);
        AppListingGroup[] listingGroups = AppBase.getInstance().getAppVariant().wrapGroups(this, group, false);
        if (listingGroups == null) return;
        RegionPickerDialog regionPicker = new RegionPickerDialog();

        // Only onDetails acts: it opens the chosen listing with allowReload false. onOpen and
        // onBuy do nothing.
        regionPicker.configure(listingGroups, new RegionPickerDialog.RegionListener() {
            @Override
            public void onOpen(AppListing app) {
            }

            @Override
            public void onDetails(AppListing app) {
                ActivityStart.this.openApp(app, false);
            }

            @Override
            public void onBuy(AppListing app) {
            }
        }, returnOnlyIfSelected);
        regionPicker.show(getFragmentManager(), "SelectTag");
    }
    /**
     * Runs on ApplyAppTask's background thread. The listing is applied to the configuration before
     * the tag ids are read, so the SQL below targets the new app. For tag id 7 and unique id 9
     * with regions, the statement ends "where (app_id = 7 or app_id = 9)". When the ids are equal,
     * or there are no regions, only app_id = 7 is set visible.
     */
    private void selectApp(AppListing app) {
        if (app.getKey().equalsIgnoreCase(AppBase.getInstance().getVariantName())) return; //No change

        Shared.AppConfig.applyListing(app);
        AppBase.getInstance().setVariantName(app.getKey());
        // The variant id is taken from the listing's getScale value.
        AppBase.getInstance().setVariantId(app.getScale());
        Preferences prefs = Preferences.getInstance();
        // Preferences are reloaded after the variant changes, so the adventure filter read next is
        // the one for the new variant.
        prefs.reload();
        if (prefs.getAdventureFilter().length() > 0) {
            DatabaseWrapper wrapper = Databases.getMainWritable();
            String statement = "update adventures set visible = 1 ";
            statement += " where (app_id = " + Shared.AppConfig.getApplicationTagId();
            if (Shared.AppConfig.isHasRegions() && Shared.AppConfig.getApplicationUniqueId() != Shared.AppConfig.getApplicationTagId())
                statement += " or app_id = " + Shared.AppConfig.getApplicationUniqueId();
            wrapper.execSql(statement + ")");
            wrapper.close();
        }
        // The filter is cleared whether or not it was empty, so the new variant starts unfiltered.
        prefs.setAdventureFilter("");
    }
    /**
     * Runs on the UI thread after selectApp. It updates the title, recomputes map bounds in the
     * background, refreshes update availability with demo reload allowed, and redraws the drawer
     * list.
     */
    private void finishAppSwitch(boolean allowReload) {
        updateTitle();
        reloadAdventures();
        this.setUpdatesVisible(true);
        if (appMenu != null) appMenu.onDataChanged();
        if (allowReload) refreshUpdatesButton();
    }
    /**
     * The listing's key equals the configured tag, so openApp skips the outside-store branch and
     * either changes nothing or switches back to the default variant, without an updates refresh.
     */
    private void openDefaultApp() {
        AppListing app =new AppListing(Shared.AppConfig.getApplicationTag(), super.getString(R.string.app_name),
                Shared.AppConfig.getApplicationUniqueId(), true, true, null);
        openApp(app, false);
    }
    /**
     * Runs on a new thread. It extends a bounding box over every adventure in the list. When the
     * list is empty the box stays null, and tile access, stored map bounds and the map display are
     * left unchanged.
     */
    private void reloadAdventures() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                //Compute app bounding box
                GeoBounds box = null;
                AdventureList advs = new AdventureList(false, false, true);
                for (Adventure adv:advs) {
                    box = GeoBounds.extendByAdventure(box, adv);
                }
                if (box == null) return;

                TileAccess.updateAccess(box);
                Preferences.getInstance().setMapBounds(box);
                ActivityMap.showDownloadOnMap(box);
            }
        });
        thread.start();
    }
    private void setDrawerOpen(boolean drawerOpen) {
        this.drawerOpen = drawerOpen;
    }
    /**
     * Uses the short application text. When that text is empty, it falls back to app_name for the
     * Api provider and to app_name_start for any other provider. Layouts without the vertical
     * label keep their text.
     */
    private void updateTitle() {
        String title  =Shared.AppConfig.getApplicationTextShort();
        if (title.length() == 0) title = super.getString(Shared.AppConfig.getProvider() == Shared.ProviderType.Api ? R.string.app_name : R.string.app_name_start);
        VerticalTextView label = (VerticalTextView)super.findViewById(R.id.lblAppName);
        if (label ==null) return;
        label.setText(title);
    }
    private void openAdventures() {
        super.startActivity(intentFor(ActivityAdventures.class));
    }
    private void openHelp() {
        AppInfoHelper.openAppHelp(this);
    }
    /**
     * Opens the developer's store page in a new task through any ACTION_VIEW handler.
     */
    private void openDeveloperPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID"));
        startActivity(intent);
    }
    private void openData() {
        super.startActivity(intentWithStartFlag(ActivityData.class));
    }
    private void openFavorites() {
        super.startActivity(intentWithStartFlag(ActivityFavorites.class));
    }
    private void openAppInfo() { super.startActivity(intentFor(ActivityStartInfo.class)); }
    private void openMaps() { super.startActivity(intentFor(ActivityMap.class)); }
    /**
     * Pads the message with a blank line above and below and uses the launcher icon title; OK
     * simply dismisses the dialog.
     */
    private void showMessageDialog(String message) {
        View title = DialogTitles.createTitleView(super.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
        new AlertDialog.Builder(this).setMessage("\n" + message + "\n").setPositiveButton(R.string.label_ok, null).setCustomTitle(title).show();
    }
    /**
     * Reuses the favorites screen; the "is_near" extra set to true is the only difference from
     * openFavorites.
     */
    private void openNearMe() {
        Intent intent = intentWithStartFlag(ActivityFavorites.class);
        intent.putExtra("is_near", true);
        super.startActivity(intent);
    }
    /**
     * Sites app types open the sites screen, and every other type opens the POI screen.
     */
    private void openSitesOrPois() {
        super.startActivity(intentFor(Shared.AppConfig.getAppType() == Shared.AppType.Sites ? ActivitySites.class : ActivityPois.class));
    }
    /**
     * Passes allowDemoReload to the button: app switches pass true, and a successful registration
     * passes false.
     */
    private void setUpdatesVisible(boolean allowDemoReload) {
        AvailableUpdatesButton updatesButton = super.findViewById(R.id.imgAvailableUpdates);
        if (updatesButton == null) return;
        updatesButton.refreshAvailable(allowDemoReload);
    }
    /**
     * Shows the registration form; after a successful registration, update availability is
     * refreshed without a demo reload.
     */
    private void showRegisterDialog() {
        RegisterDialogFragment regForm = new RegisterDialogFragment();
        regForm.setInfoResource(R.string.label_register_desc);
        regForm.setListener(new RegisterDialogFragment.RegisterListener() {
            @Override
            public void onRegistered() {
                ActivityStart.this.setUpdatesVisible(false);
            }
        });
        regForm.show(super.getFragmentManager(), "Register");
    }
    private void openSettings() {
        super.startActivity(intentWithStartFlag(ActivityPreference.class));
    }
    /**
     * Shows the registration form 400 ms later instead of during onCreate.
     */
    private void showRegisterDelayed() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() { ActivityStart.this.showRegisterDialog(); }
        }, 400);
    }
    private void cancelPendingAction() {
        if (pendingHandler == null || pendingRunnable == null) return;
        pendingHandler.removeCallbacks(pendingRunnable);
        pendingHandler = null;
        pendingRunnable = null;
    }

    /**
     * Ids for the five start-screen buttons; settings, help, developer page, app selector and
     * default app use literal ids in handleStartAction, and other ids fall through to the variant.
     */
    private final int sponsorAction = 1;
    private final int favoritesAction = 2;
    private final int dataAction = 3;
    private final int nearMeAction = 4;
    private final int regionAction = 5;

    /**
     * Posted from onActivityResult after a region is picked; it starts the adventures download on
     * the UI thread with no version checker.
     */
    private final Runnable downloadAdventuresRunnable = new Runnable() {
        @Override
        public void run() {
            ActivityStart.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActivityStart.this.downloadAdventures(null);
                }
            });
        }
    };

    @Override
    public void onUpdatesSelected(DataVersionChecker updatesChecker) {

        DataVersionChecker.UpdateFlags updates = updatesChecker.getFlags();
        if (!updates.hasAny()) return;
        if (updates.hasMapBookOrData())
            downloadAdventures(updatesChecker);
        else if (updates.isHelp())
            AppBase.toggleService(AppBase.getInstance().createDefaultServiceIntent(), true);
    }

    /**
     * Exposes this activity as the host for the updates button's dialogs.
     */
    @Override
    public FragmentActivity getHostActivity() { return this; }
    /**
     * The updates button uses this to check whether the app is in the foreground.
     */
    @Override
    public boolean isHostActive() { return AppBase.isInForeground(); }

    /**
     * Restores the automatic orientation that downloadAdventures locked.
     */
    @Override
    public void onCancel() {
        Shared.applyAutoOrientation(this);
    }

    /**
     * Always restores orientation and recomputes map bounds, then chooses at most one service to
     * start. A forced refresh needs an adventures file that parses. Otherwise the map intent with
     * the photos extra is used when the data manager holds entries, and the default service is
     * used when showProgress is set. In every other case no service starts.
     */
    @Override
    public void onDownloadFinished(DownloadType type) {
        Shared.applyAutoOrientation(this);
        reloadAdventures();

        Intent intent = null;
        // When forceRefresh is set, the file at description must exist and parse as adventures.
        // Any other download type returns before a service is toggled.
        if (type.forceRefresh) {
            // The description field holds the downloaded file's path here, the cache path set in
            // downloadAdventures for adventures.
            File file = new File(type.description);
            if (!file.exists()) return;

            boolean done = false;
            if (type.type == DownloadType.Type.Adventures)
                done = AdventureFileParser.parseFile(file) != null;
            else return;

            if (!done) return;
            // The drawer list is redrawn only after the file parses, so it never shows adventures
            // from a failed download.
            if (appMenu != null) appMenu.onDataChanged();
            intent = AppBase.getInstance().createMapIntent(type.showProgress);
        } else if (AppBase.getInstance().getDataManager().size() > 0) {
            intent = AppBase.getInstance().createMapIntent(type.showProgress);
            intent.putExtra("photos", true);
        } else if (type.showProgress) {
            intent = AppBase.getInstance().createDefaultServiceIntent();
        } else return;

        AppBase.toggleService(intent, true);
    }

    /**
     * Called through ResourceStack.Resource; it finishes the activity without the cleanup done in
     * onBackPressed.
     */
    @Override
    public void close() {
        super.finish();
    }

    /**
     * Handles the start menu's item ids; any other id is ignored after the pending action is
     * cancelled.
     */
    @Override
    public void onItemClick(int actionId) {
        cancelPendingAction();

        if (actionId == R.id.action_adventures) openAdventures();
        else if (actionId == R.id.action_pois) openSitesOrPois();
        else if (actionId == R.id.action_maps) openMaps();
        else if (actionId == R.id.action_app_info) openAppInfo();
    }

    /**
     * Reports to the ResourceStack that this resource is to be kept alive.
     */
    @Override
    public boolean keepAlive() {
        return true;
    }

    /**
     * Restores orientation, then shows the download error text in a dialog.
     */
    @Override
    public void onDownloadError(String message) {
        Shared.applyAutoOrientation(this);
        showMessageDialog(message);
    }

    /**
     * Results other than OK go to the superclass; OK results are handled here without calling it.
     * For 11001, a non-empty "args_region" extra schedules the adventures download after 500 ms,
     * while a null or empty value does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (requestCode == 11002)  //Default App
            AppBase.getInstance().getAppVariant().onDefaultAppSelected(data, true);
        else if (requestCode == 11001) {
            String regionPrefix = data.getStringExtra("args_region");
            if (regionPrefix != null && regionPrefix.length() > 0)
                (new Handler()).postDelayed(downloadAdventuresRunnable, 500);
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerOpen) { closeDrawerDelayed(); return; }
        // Cleared before finishing so getInstance returns null and refreshAppMenu does nothing
        // afterwards.
        instance = null;
        super.finish();
        // The removal and the delayed preference clearing run after finish, so they happen whether
        // or not the drawer was ever enabled.
        ResourceStack.removeByClass(this);
        AppBase.getInstance().clearPreferencesDelayed();
    }

    /**
     * instance is set before any view work so refreshAppMenu can reach this screen during setup.
     * setContentView must come before setupDrawer, which looks up the drawer views. Most buttons
     * are optional and wired only if present, but imgSettings has no null check, so the layout
     * must contain it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        ActivityMap.clearRunningFlag();
        ActivityMap.resetAdventureUiStatic();
        try {
            super.getActionBar().hide();
        } catch (Exception ex) { }
        super.setContentView(R.layout.activity_start);
        setupDrawer();
        ViewStub viewStub = super.findViewById(R.id.viewStubStart);
        viewStub.inflate();

        // Same condition that enables the drawer in setupDrawer; it hides the help button and
        // shows the region button for navigator or region builds.
        final boolean isSystemNavigator = (Shared.AppConfig.getAppType() == Shared.AppType.TopoNavigator || Shared.AppConfig.isHasRegions());

        View appNameLabel = super.findViewById(R.id.lblAppName);
        if (appNameLabel != null) AppBase.getInstance().onTextViewAttached((VerticalTextView)appNameLabel);

        View sponsorView = super.findViewById(R.id.imgSponsor);
        if (sponsorView != null) sponsorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityStart.this.handleStartAction(sponsorAction);
            }
        });
        View favorView = super.findViewById(R.id.imgFavorites);
        if (favorView != null) favorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { ActivityStart.this.handleStartAction(favoritesAction);
            }
        });
        View dataView = super.findViewById(R.id.imgData);
        if (dataView != null) dataView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityStart.this.handleStartAction(dataAction);
            }
        });
        View nearMeView = super.findViewById(R.id.imgNearMe);
        if (nearMeView != null) nearMeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityStart.this.handleStartAction(nearMeAction);
            }
        });

        super.findViewById(R.id.imgSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityStart.this.handleStartAction(10001);
            }
        });

        View appInfoView = super.findViewById(R.id.imgAppInfo);
        if (appInfoView != null) {
            if (isSystemNavigator) appInfoView.setVisibility(View.GONE);
            else appInfoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityStart.this.handleStartAction(10002);
                }
            });
        }

        View regionView = super.findViewById(R.id.imgRegion);
        if (regionView != null) {
            if (isSystemNavigator) {
                regionView.setVisibility(View.VISIBLE);
                regionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityStart.this.handleStartAction(regionAction);
                    }
                });
            }
            else regionView.setVisibility(View.GONE);
        }

        // A marquee scrolls only while the view is selected and single-line, which is why all
        // three settings are applied.
        TextView scrollTextView = (TextView)super.findViewById(R.id.marqueeSponsor);
        if (scrollTextView != null) {
            scrollTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            scrollTextView.setSelected(true);
            scrollTextView.setSingleLine(true);
            scrollTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityStart.this.handleStartAction(sponsorAction);
                }
            });
        }

        StartMenu startMenu = (StartMenu)super.findViewById(R.id.startMenu);
        if (startMenu != null)
            startMenu.setOnStartMenuOnClickListener(this);

        // Final setup order is title, what's-new, a delayed registration prompt for unauthorized
        // sessions, a push onto the ResourceStack, and then the variant's start hook. The
        // variant's pause hook follows 500 ms later.
        updateTitle();
        AppInfoHelper.openWhatsNew(this);
        if (!LoginSession.loadFromPrefs().isAuthorized()) showRegisterDelayed();
        ResourceStack.push(this);
        final AppVariant appVariant = AppBase.getInstance().getAppVariant();
        appVariant.onActivityStart(this);

        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() { appVariant.onActivityPause(ActivityStart.this); }
        }, 500);
    }

    /**
     * Clearing the current activity on pause means other code sees none while this screen is in
     * the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AppBase.setCurrentActivity(null);
    }

    /**
     * On each resume, it sets the activity type, removes the first removable resource from the
     * stack, registers as the current activity and refreshes the title, because a variant switch
     * elsewhere may have changed it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppBase.setActivityType(Shared.AppActivityType.Start);
        ResourceStack.removeFirstRemovable();
        AppBase.setCurrentActivity(this);
        updateTitle();
    }
    /**
     * The dialog reports the size difference between the lists; for example, 3 old and 5 new apps
     * show "2". Choosing yes reopens the configured tag with allowReload true.
     */
    @Override
    public void onVersionChanged(AppList oldList, AppList newList) {
        View title = DialogTitles.createTitleView(super.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
        new AlertDialog.Builder(this).setMessage("\n" + super.getString(R.string.msg_new_applications, Integer.toString(newList.size() - oldList.size())) + "\n").
            setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    ActivityStart.this.openCurrentApp();
                }
            }).setNegativeButton(R.string.label_no, null).setCustomTitle(title).show();
    }
    /**
     * Holds the activity, the wait dialog and the reload flag. doInBackground applies only the
     * first listing passed, and onPostExecute runs on the UI thread to finish the switch and
     * dismiss the dialog.
     */
    @SuppressLint("StaticFieldLeak")
    private class ApplyAppTask extends AsyncTask<AppListing, Void, Void> {
        private ActivityStart activity;
        private WaitDialogFragment waitDialog;
        private boolean allowReload;
        ApplyAppTask(ActivityStart activity, WaitDialogFragment waitDialog, boolean allowReload) {
            this.activity = activity;
            this.waitDialog = waitDialog;
            this.allowReload = allowReload;
        }
        @Override
        protected Void doInBackground(AppListing... apps) {
            this.activity.selectApp(apps[0]);
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            this.activity.finishAppSwitch(allowReload);
            this.waitDialog.dismiss();
        }
    }
}
