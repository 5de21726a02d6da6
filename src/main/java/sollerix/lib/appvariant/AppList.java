/*
 * Builds lists of App entries from a JSON object whose values are app records. Each list skips the
 * running application's own entry and can keep only apps grouped under the active tag. saveApps
 * writes the raw JSON to a per-tag file, and loadSavedApps reads that file back through the same
 * parser, so both find the file through getAppsFile. After a save, each listed app's photo is
 * passed to the data manager's cached file list.
 */
package sollerix.lib.appvariant;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.cache.CachedFileList;
import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonKeys;
import sollerix.lib.storage.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A list of App objects whose constructor is private, so instances come only from the static
 * factory methods below.
 */
public class AppList extends ArrayList<App> {

    private AppList() {
    }


    private static File getAppsFile() {
        // The file name is the active tag plus ".apps", so each tag has its own saved list; if the
        // tag changes between save and load, the load reads a different file.
        return new File(StoragePaths.getInfoDir() + File.separator + Shared.AppConfig.getActiveTag() + ".apps");
    }

    public static AppList parseApps(AppList apps, JSONObject jsonData) {
        return parseAppsFiltered(apps, jsonData, false);
    }

    /**
     * A null apps list is replaced by a new one, and a null jsonData returns the list unchanged.
     * Keys are visited in JsonKeys order, and an entry that is not an object or cannot build an
     * App is skipped. Any other failure ends the loop but still returns what was added so far.
     */
    public static AppList parseAppsFiltered(AppList apps, JSONObject jsonData, boolean filter) {

        apps = (apps == null) ? new AppList() : apps;
        if (jsonData == null) {
            return apps;
        }
        String ownKey = Shared.AppConfig.getApplicationId();
        int dotIndex = ownKey.lastIndexOf(".");
        // Only the part after the last dot of the application id is compared, e.g. "x.y.z" gives
        // "z"; an id with no dot, or with its only dot at index 0, is used whole.
        ownKey = (dotIndex > 0) ? ownKey.substring(dotIndex + 1) : ownKey;
        try {
            JsonKeys keys = new JsonKeys(jsonData.keys());
            for (String key : keys) {
                try {
                    JSONObject item = jsonData.getJSONObject(key);
                    App app = new App(item);
                    // The entry for this application itself is never listed; the comparison
                    // ignores case.
                    if (app.getKey().equalsIgnoreCase(ownKey)) {
                        continue;
                    }

                    // Apply filter
                    if(filter){
                        boolean found = false;
                        for(String group: app.getGroups()){
                            // The active tag is compared with each group, ignoring case; an app
                            // with no matching group is dropped.
                            if(group.equalsIgnoreCase(Shared.AppConfig.getActiveTag())){
                                found = true;
                                break;
                            }
                        }
                        if(!found){
                            continue;
                        }
                    }

                    apps.add(app);
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }
        return apps;
    }


    public static AppList createFromJson(JSONObject jsonData, boolean filter) {

        AppList apps = new AppList();
        return parseAppsFiltered(apps, jsonData, filter);
    }

    public static AppList loadSavedApps(boolean filter) {
        AppList apps = new AppList();
        File file = getAppsFile();
        if (!file.exists()) {
            return apps;
        }
        JSONObject jsonData = JsonDataObject.getJson(file);
        return parseAppsFiltered(apps, jsonData, filter);
    }


    /**
     * Saving only happens when the running variant's name equals the active tag, ignoring case;
     * otherwise nothing is written and an empty list is returned. The old file is deleted before
     * the null check, so a null jsonData leaves no saved file and returns an empty list.
     */
    public static AppList saveApps(JSONObject jsonData) {
        if (!AppBase.getInstance().getVariantName().equalsIgnoreCase(Shared.AppConfig.getActiveTag())) {
            return new AppList();
        }

        File file = getAppsFile();
        if (file.exists()) {
            file.delete();
        }
        if (jsonData == null) {
            return new AppList();
        }

        FileOutputStream outputStream = null;
        OutputStreamWriter writer = null;

        try {
            outputStream = new FileOutputStream(file);
            writer = new OutputStreamWriter(outputStream);
            // The writer uses the platform default charset. An IOException here is ignored, and
            // the method still goes on to parse and return the apps.
            writer.write(jsonData.toString());
        } catch (IOException ex) {
        } finally {
            if (writer != null) {
                try {
                    // The writer is closed before the stream so its buffered text is flushed into
                    // the stream first.
                    writer.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace(); // todo handle properly
                }
            }
        }
        // The apps are parsed without the group filter, so every app except this application's own
        // entry has its photo added.
        AppList availableApps = parseApps(null, jsonData);

        CachedFileList fileList = AppBase.getInstance().getDataManager();
        for (App app : availableApps) {
            fileList.addIfAbsent(app.getPhoto());
        }
        return availableApps;

    }

    /**
     * A key that begins with App.REGION_PREFIX loses the prefix first. The match ignores case, and
     * the method returns the first matching app or null.
     */
    public App findByKey(String key) {
        if(key.startsWith(App.REGION_PREFIX)){
            key = key.substring(App.REGION_PREFIX.length());
        }
        for (App app : this) {
            if (app.getKey().equalsIgnoreCase(key)) {
                return app;
            }
        }
        return null;
    }
}
