/*
 * Default behaviour of an app variant: hook methods that the rest of the program calls and that
 * subclasses can override. Most of them do nothing, return false or null, or return fixed
 * defaults. The one with real work, loadInstalledApps, reads the bundled apps.json asset into a
 * sorted AppListingGroup. The map activity is handed in through setMap and kept in a protected
 * field for subclasses.
 */
package sollerix.lib.appvariant;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.exchange.Outcome;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.layers.Highlightable;
import sollerix.lib.db.lib.VersionedDatabase;
import sollerix.lib.settings.ActivityPreference;
import sollerix.lib.signs.ActivityProjects;
import sollerix.lib.signs.Project;
import sollerix.lib.tracking.Track;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.oscim.android.MapView;

public class AppVariant {

    /**
     * Set only through setMap, and null until that is called.
     */
    protected ActivityMap map;

    /*
     **************************************************************************
     * Constructor
     */
    public AppVariant() {
        super();
    }


    /**
     * The default returns only the installed group; context and canLoadOnline are not used here.
     */
    public AppListingGroup[] wrapGroups(Context context, AppListingGroup appsInstalled, boolean canLoadOnline) {
        return new AppListingGroup[]{appsInstalled};
    }


    /**
     * A null context falls back to the application context. If the asset cannot be read or parsed,
     * the group comes back empty apart from its label. If an item lacks tag or id, the loop stops
     * there, the earlier items are kept, and the group is still sorted.
     */
    public AppListingGroup loadInstalledApps(Context context, boolean canLoadOnline) {
        context = (context == null) ? AppBase.getContext() : context;
        AppListingGroup apps = new AppListingGroup(context.getString(R.string.label_installed_apps));

        JSONObject json = null;
        try {
            String jsonText = readAppsJson(context);
            json = new JSONObject(jsonText);
        } catch (Exception ex) {
        }

        if (json == null) {
            return apps;
        }
        try {
            JSONArray jsonApps = json.getJSONArray("items");
            for (int i = 0; i < jsonApps.length(); i++) {
                JSONObject jsonApp = jsonApps.getJSONObject(i);
                // Only tag and id come from the JSON item; the other constructor arguments are
                // fixed values.
                apps.add(new AppListing(
                        jsonApp.getString("tag"),
                        "",
                        jsonApp.getInt("id"),
                        true,
                        false,
                         null));
            }
        } catch (Exception ex) {
        }
        // Sorting runs once after all items are added, even when parsing stopped early.
        apps.sortCurrentFirst();
        return apps;
    }




    public void deleteProjectData(DatabaseWrapper dataStore, long projectId) {
    }

    public ListOptions getFeatureFlags() {
        // All three options are enabled by default.
        return new ListOptions(true, true, true);
    }

    public boolean supportsSearch() {
        return false;
    }

    public boolean hasSearchMenu() {
        return false;
    }

    public boolean isAdventureValid(Activity activity, Adventure adventure) {
        return adventure != null;
    }

    public boolean selectAdventure(Activity activity, long adventurePk) {
        // With the default isAdventureValid this is always true, because the newly built Adventure
        // is never null; a subclass that overrides the check changes the result.
        return isAdventureValid(activity,new Adventure(adventurePk));
    }

    public String parseIntentKey(Intent intent, boolean showFeedback) {
        return null;
    }


    /**
     * Reads the whole apps.json asset into a buffer sized by available() and decodes it as UTF-8.
     * An IOException is printed and gives null, which loadInstalledApps treats as no apps.
     */
    protected String readAppsJson(Context context) {
        try {
            // Open apps.json from assets
            InputStream is = context.getAssets().open("apps.json");
            // Determine size
            int size = is.available();
            byte[] buffer = new byte[size];
            // Read the file into memory
            is.read(buffer);
            is.close();
            // Convert to string
            return new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }


    public String getStartupKey(Context context){
        return null;
    }

    public String normalizeKey(String directServerLink) {
        return directServerLink;
    }

    public Intent createLaunchIntent() {
        // The default launch target is the projects list screen.
        return new Intent(AppBase.getContext(), ActivityProjects.class);
    }

    public void onActivityStart(Activity activity) {
    }

    public void onActivityPause(Activity activity) {
    }

    public void onProjectsLoaded(ActivityProjects activity, Project project) {
        // Opens the project screen and passes the project's id and name as the extras "project_id"
        // and "project_name".
        activity.startActivity(new Intent(activity, sollerix.lib.signs.ActivityProject.class).putExtra("project_id", project.getId()).putExtra("project_name", project.getName()));
    }

    public boolean handleLink(Activity activity, String key, boolean allowOnline) {
        return false;
    }

    public boolean isOffline() {
        return false;
    }


    public void onPrepareSession(DatabaseWrapper dataStore, Project project, boolean offline) {
    }

    public void onSessionEnd(DatabaseWrapper dataStore, Project project, boolean online) {
    }

    public void setupMapView(MapView mapView){

    }

    public void onBuildPreferenceHeaders(ActivityPreference preferencesActivity, List<PreferenceActivity.Header> list) {
    }

    public AppVariantCallback createListController(FragmentActivity activity, ListView listView) {
        return null;
    }

    public VersionedDatabase getDataStore() {
        return sollerix.lib.signs.WorksDatabase.create();
    }


    public void onAppListLoaded(AppList apps) {
    }

    /**
     * Whether the track layer also draws archived tracks.
     */
    public boolean includesArchivedTracks() {
        return false;
    }

    public boolean isTrackingEnabled() {
        return true;
    }

    public boolean isTrackingSupported() {
        return true;
    }

    /**
     * The result of the "default app" screen (request 11002 of the start screen).
     */
    public void onDefaultAppSelected(Intent data, boolean showFeedback) {
    }

    /**
     * Keeps a project's visibility when another project becomes current.
     */
    public void saveProjectVisibility(DatabaseWrapper dataStore, Project project, boolean visible) {
    }

    public boolean allowsMapDownload(){
        return false;
    }

    public void onAppSelected(Activity activity, App app) {
    }


    public boolean onOptionSelected(FragmentActivity activity, int id) {
        return false;
    }


    public Outcome processUri(Activity activity, Uri uri) {
        // The default ignores the activity and the URI and returns an Outcome built from false and
        // true.
        return new Outcome(false, true);
    }

    public Highlightable createTrackLayer(Track track) {
        return null;
    }


    public void onRefresh() {
    }

    public void setMap(ActivityMap map) {
        this.map = map;
    }


}
