/*
 * Keeps process-wide static references to the main, poi, sites and temp databases and hands out
 * DatabaseWrapper views of them. openDatabases must run first. Until it does, or when the app
 * config says databases are unsupported, every getter returns an empty wrapper whose calls do
 * nothing. The sites database exists only for the Sites app type, and both of its getters check
 * that type again on each call.
 */
package sollerix.lib.database;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;

public class Databases {

    /**
     * These fields are set only by openDatabases; the getters never create them.
     */
    private static MainDatabase mainDatabase;
    private static TempDatabase tempDatabase;
    private static sollerix.lib.db.lib.VersionedDatabase poiDatabase;
    private static SitesDatabase sitesDatabase;

    /**
     * Builds a new store around the main database on every call. Before openDatabases has created
     * that database, the store holds null and its first read or write throws NullPointerException.
     */
    public static SettingsStore getSettings() {
        return new SettingsStore(getMainDatabase());
    }

    /**
     * Index 0 holds the main database file path and index 1 the poi one (ArchiveDialog zips
     * them). An entry stays null if that database was never opened.
     */
    public static String[] getDatabasePaths() {
        String[] result = new String[2];
        if (mainDatabase != null) result[0] = mainDatabase.getPath();
        if (poiDatabase != null) result[1] = poiDatabase.getPath();
        return result;
    }

    public static MainDatabase getMainDatabase() {
        return mainDatabase;
    }

    public static sollerix.lib.db.lib.VersionedDatabase getPoiDatabase() {
        return poiDatabase;
    }

    public static TempDatabase getTempDatabase() {
        return tempDatabase;
    }

    /**
     * Main, poi and sites are each created only once per process, but the temp database is
     * replaced with a new TempDatabase on every call.
     */
    public static void openDatabases() {
        if (!Shared.AppConfig.isSupportsDatabase()) {
            return;
        }
        if (mainDatabase == null) {
            mainDatabase = MainDatabase.create();
        }
        if (poiDatabase == null) {
            // The poi store comes from the active app variant rather than being built here.
            poiDatabase = AppBase.getInstance().getAppVariant().getDataStore();
        }
        if (sitesDatabase == null && Shared.AppConfig.getAppType() == Shared.AppType.Sites) {
            sitesDatabase = SitesDatabase.create();
        }
        tempDatabase = TempDatabase.create();
    }

    public static DatabaseWrapper getMainWritable() {
        if (mainDatabase == null) {
            return DatabaseWrapper.createEmpty();
        }
        return DatabaseWrapper.wrap(mainDatabase.getWritableDatabase());
    }

    /**
     * Like the writable variant, this wraps getWritableDatabase, so both hand out a writable
     * handle. The same holds for the poi, sites and temp readable getters.
     */
    public static DatabaseWrapper getMainReadable() {
        if (mainDatabase == null) {
            return DatabaseWrapper.createEmpty();
        }
        return DatabaseWrapper.wrap(mainDatabase.getWritableDatabase());
    }

    public static DatabaseWrapper getPoiWritable() {
        if (poiDatabase == null) {
            return DatabaseWrapper.createEmpty();
        }
        return DatabaseWrapper.wrap(poiDatabase.getWritableDatabase());
    }

    public static DatabaseWrapper getPoiReadable() {
        if (poiDatabase == null) {
            return DatabaseWrapper.createEmpty();
        }
        return DatabaseWrapper.wrap(poiDatabase.getWritableDatabase());
    }

    /**
     * Checks the app type first, so a non-Sites app gets an empty wrapper even if sitesDatabase
     * were set.
     */
    public static DatabaseWrapper getSitesWritable() {
        if (Shared.AppConfig.getAppType() != Shared.AppType.Sites) {
            return DatabaseWrapper.createEmpty();
        }
        if (sitesDatabase == null) {
            return DatabaseWrapper.createEmpty();
        }
        return DatabaseWrapper.wrap(sitesDatabase.getWritableDatabase());
    }

    public static DatabaseWrapper getSitesReadable() {
        if (Shared.AppConfig.getAppType() != Shared.AppType.Sites) {
            return DatabaseWrapper.createEmpty();
        }
        if (sitesDatabase == null) {
            return DatabaseWrapper.createEmpty();
        }
        return DatabaseWrapper.wrap(sitesDatabase.getWritableDatabase());
    }

    public static DatabaseWrapper getTempWritable() {
        if (tempDatabase == null) {
            return DatabaseWrapper.createEmpty();
        }
        return DatabaseWrapper.wrap(tempDatabase.getWritableDatabase());
    }

    public static DatabaseWrapper getTempReadable() {
        if (tempDatabase == null) {
            return DatabaseWrapper.createEmpty();
        }
        return DatabaseWrapper.wrap(tempDatabase.getWritableDatabase());
    }

    /**
     * Only calls refresh on the poi database and ignores any exception it throws; nothing happens
     * if it was never opened.
     */
    public static void closePoiDatabase() {

        if (poiDatabase == null) return;

        try {
            poiDatabase.refresh();
        } catch (Exception e) {
        }
    }
}
