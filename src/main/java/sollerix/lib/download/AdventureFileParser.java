package sollerix.lib.download;

import sollerix.lib.AppBase;
import sollerix.lib.appvariant.AppList;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.maps.data.adventures.PoiGroupList;
import sollerix.lib.settings.Preferences;

import java.io.File;

import org.json.JSONObject;

/**
 * Parses JSON structure of extracted adventure file
 */
public class AdventureFileParser {

    /**
     * Reads a JSON structure file provided by an object.
     * @param file
     * @return result holding the adventures and the extent, or {@code null} if json could not be read.
     */
    public static AdventureFileParser.ParseResult parseFile(File file) {
        JSONObject jo = JsonDataObject.getJson(file);
        if (jo == null) return null;

        // Get user data and pdfs
        applyUserData(jo);

        GeoBounds extent = null;
        // These keys must hold JSON objects when present. A missing key gives null, and a value of
        // another type fails the cast.
        JSONObject ex = (JSONObject) getOptional(jo, "extent");
        if (ex != null)
            extent = GeoBounds.fromJson(ex);


        // Get poi groups
        JSONObject gro = (JSONObject) getOptional(jo, "poi_groups");
        if (gro != null) {
            PoiGroupList groups = new PoiGroupList(gro);
            groups.validateNames();
            groups.saveAll();
        }

        // Get pois
        JSONObject poi = (JSONObject) getOptional(jo, "pois");
        if (poi != null) {
            Pois pois = new Pois(poi);
            pois.validateAndSort();
            pois.saveAll();
        }

        // Get app list
        JSONObject apps = (JSONObject) getOptional(jo, "apps");
        // Called even when the apps key is absent.
        AppList.saveApps(apps);

        if (extent != null) {
            // The boundary from the file is stored before the adventures are read, and stored
            // again below only if adventures exist.
            Preferences.getInstance().setAdventureBoundary(extent);
        }

        // Get adventures
        AdventureList adventures = new AdventureList(file);

        // Delete old adventures of this app variant
        DatabaseWrapper db = Databases.getMainReadable();
        // Runs even when the new list is empty, so a file without adventures clears this variant's
        // stored adventures.
        String sql = "delete from adventures where app_id = " + AppBase.getInstance().getVariantId();
        db.execSql(sql);
        db.close();

        if (adventures.size() != 0)
        {
            adventures.save(false);

            // No extent defined -> take boundary of adventures
            if (extent == null) {
                for (Adventure a : adventures) {
                    extent = GeoBounds.extendByAdventure (extent, a);
                }
            }
            // If no adventure has a bounding box, extent is still null here and null is stored.
            Preferences.getInstance().setAdventureBoundary(extent);
        }

        // The extent may be null when the file gives none and no adventure supplies one.
        return new ParseResult(adventures, extent);
    }


    private static Object getOptional(JSONObject jo, String name) {
        try {
            return jo.get(name);
        } catch (Exception ex) {

        }
        return null;
    }

    private static void applyUserData(JSONObject data) {
        String s = null;
        try {
            JSONObject ud = data.getJSONObject("user_data");
            s = ud.optString("description", null);
            // A missing description leaves s null and the files are still saved.
            UserFileStore.saveUserFiles(ud.getJSONObject("pdf"));
        } catch (Exception ex) {

        }
        UserFileStore.saveUser(s);
    }

    public static class ParseResult {

        private AdventureList adventures;
        private GeoBounds extent;

        private ParseResult(AdventureList adventures, GeoBounds extent)
        {
            this.adventures = adventures;
            this.extent = extent;
        }

        public AdventureList getAdventures() { return adventures; }
        public GeoBounds getExtent() { return extent; }
    }
}
