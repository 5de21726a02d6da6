/*
 * Describes a named poi group with a key and an icon, built either from JSON or from a row of the
 * poi_group table, and written back to that table. From JSON, the three names arrive as one raw
 * "$"-separated string that validateName splits into Greek, English and French. From a cursor, the
 * names, key and icon are read from their columns. getName lets the base class choose one of the
 * three names and caches the result, and save inserts or updates the row found by group_key.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonProperty;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;

public class PoiGroup extends JsonDataObject {
    @JsonProperty(Name = "gn")
    private String key = "";
    @JsonProperty(Name = "gi")
    private String icon = "";
    @JsonProperty(Name = "gt")
    private String rawName = "";
    /**
     * An empty value means not yet resolved. Once set, it is never recomputed, so a later
     * validateName does not change what getName returns.
     */
    private String cachedName = "";
    private String nameGr = "";
    private String nameEn = "";
    private String nameFr = "";

    public PoiGroup(Cursor cursor) {
        init(cursor);
    }

    public PoiGroup(JSONObject json) {
        load(json);
        endInit();
    }

    @Override
    public void initedComplete() {
    }

    private void endInit() {
    }

    private void init(Cursor dbrow) {
        // Load group names, key and icon
        nameGr = dbrow.getString(dbrow.getColumnIndex("name_gr"));
        nameEn = dbrow.getString(dbrow.getColumnIndex("name_en"));
        nameFr = dbrow.getString(dbrow.getColumnIndex("name_fr"));
        key = dbrow.getString(dbrow.getColumnIndex("group_key"));
        icon = dbrow.getString(dbrow.getColumnIndex("icon"));
    }

    public String getIcon() {
        return icon;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        // If getString itself returns an empty string, the choice is made again on every call.
        if (cachedName.length() == 0) {
            cachedName = super.getString(nameGr, nameEn, nameFr);
        }
        return cachedName;
    }

    public String getNameEn() {
        return nameEn;
    }

    public String getNameFr() {
        return nameFr;
    }

    public String getNameGr() {
        return nameGr;
    }

    public void save(DatabaseWrapper db) {
        ContentValues values = new ContentValues();
        long id = 0;
        Cursor dbrow;
        String query = "select _id from poi_group where group_key = ?";

        // The id stays 0 when no row has this key, which selects an insert below. Otherwise the
        // first matching row is updated in place.
        dbrow = db.query(query, new String[]{String.valueOf(key)});
        if (dbrow.moveToFirst()) {
            id = dbrow.getLong(0);
        }
        dbrow.close();
        values.put("group_key", key);
        values.put("icon", this.icon);
        values.put("name_gr", this.nameGr);
        values.put("name_en", this.nameEn);
        values.put("name_fr", this.nameFr);
        if (id == 0) {
            db.insert("poi_group", null, values);
        } else {
            db.update("poi_group", values, "_id=" + id, null);
        }
    }

    public void validateName() {
        if (rawName == null || rawName.length() == 0) {
            return;
        }

        // split takes a regex, so the "$" must be escaped. For example, "A$B$C" sets all three
        // names, while "A$B" leaves nameFr untouched, and "A$$" yields only "A" because split
        // drops trailing empty strings.
        String[] names = rawName.split("\\$");

        if (names.length > 0) nameGr = names[0];
        if (names.length > 1) nameEn = names[1];
        if (names.length > 2) nameFr = names[2];

        // Clearing the raw string makes further calls return early and keeps the names that were
        // already split.
        rawName = "";
    }
}
