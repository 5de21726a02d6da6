/*
 * Opens the main and temporary databases through Databases, either on a fresh install or on a main
 * file written to look like schema version 25 or 34. The files are then reopened read-only to
 * check tables, columns and the resulting version 35. Databases keeps its open handles in static
 * fields, so reopenDatabases clears them by reflection before every open; this makes the upgrade
 * path run against the file the test has just written. SavedRowsTest reuses the package-level
 * helpers startApp and reopenDatabases.
 */
package sollerix.lib.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sollerix.lib.Shared;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.StoragePaths;

/** Opening the main database on a fresh install and on files an older app version left. */
@RunWith(RobolectricTestRunner.class)
public class DatabasesTest {

	@Before
	public void setUp() {
		// Preferences, config and storage paths have to exist before a database path can be
		// resolved, so they are set up before every test.
		startApp();
	}

	/** The start-up steps of AppBase.initializeApp that the databases rest on. */
	static void startApp() {
		Preferences.init(RuntimeEnvironment.getApplication());
		Shared.loadConfig();
		StoragePaths.init(RuntimeEnvironment.getApplication(), Shared.AppConfig.getStoragePath());
	}

	/** Forgets the databases an earlier test opened (they are process-wide) and opens them again. */
	static void reopenDatabases() throws Exception {
		// These strings must match the private static field names in Databases; a renamed field
		// makes getDeclaredField throw NoSuchFieldException. Setting each field to null makes
		// openDatabases build new handles that see the replaced file.
		for (String name : new String[] { "mainDatabase", "tempDatabase", "sitesDatabase" }) {
			java.lang.reflect.Field field = Databases.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		Databases.openDatabases();
	}

	private static File mainFile() {
		// The main file sits in the storage folder under the name from the loaded config, so tests
		// can delete or overwrite it before reopening.
		return new File(StoragePaths.getStoragePath(), Shared.AppConfig.getDatabaseFirst());
	}

	private static Set<String> names(SQLiteDatabase db, String sql) {
		Set<String> result = new HashSet<>();
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) result.add(c.getString(c.getColumnIndex("name")));
		c.close();
		return result;
	}

	private static Set<String> tables(SQLiteDatabase db) {
		return names(db, "select name from sqlite_master where type = 'table'");
	}

	private static Set<String> columns(SQLiteDatabase db, String table) {
		return names(db, "pragma table_info(" + table + ")");
	}

	private static SQLiteDatabase open(String path) {
		// Opens the file read-only, on a handle separate from those Databases holds, so the checks
		// cannot change the file.
		return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
	}

	/** Writes a main database file as an older app version left it. */
	private static void writeOldDatabase(int version) {
		File file = mainFile();
		// Deleting first means openOrCreateDatabase starts from an empty file. The result holds
		// only tracks and wpoints, one track row named old, and the given user version, which is
		// what the upgrade path reads.
		file.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("create table tracks (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, track_type NUMBER)");
		db.execSQL("create table wpoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, project_id NUMBER)");
		db.execSQL("insert into tracks (name) values ('old')");
		db.setVersion(version);
		db.close();
	}

	@Test
	public void freshInstallCreatesTheTablesTheCodeQueries() throws Exception {
		mainFile().delete();
		reopenDatabases();
		SQLiteDatabase db = open(Databases.getMainDatabase().getPath());
		assertTrue(tables(db).containsAll(Arrays.asList("adventures", "tracks", "trackpoints", "wpoints", "profiles",
				"pois", "poi_group", "htmlpois", "search", "routes", "routepoints", "app_messages", "settings", "trips")));
		assertTrue(columns(db, "app_messages").contains("m_type"));
		// 35 is the schema version a fresh open leaves in the file, the same number both upgrade
		// tests expect.
		assertEquals(35, db.getVersion());
		db.close();
		// The temporary database is a separate file that has its own trackpoints table.
		db = open(Databases.getTempDatabase().getPath());
		assertTrue(tables(db).contains("trackpoints"));
		db.close();
	}

	@Test
	public void upgradeFromVersion25CreatesTheLaterTables() throws Exception {
		writeOldDatabase(25);
		reopenDatabases();
		SQLiteDatabase db = open(Databases.getMainDatabase().getPath());
		assertEquals(35, db.getVersion());
		// A version-25 file has none of these three tables, so opening it must create all of them
		// and give app_messages its m_type column.
		assertTrue(tables(db).containsAll(Arrays.asList("app_messages", "settings", "trips")));
		assertTrue(columns(db, "app_messages").contains("m_type"));
		db.close();
	}

	/** Version 34 lacks the columns added at 35; opening adds them and keeps the rows. */
	@Test
	public void upgradeFromVersion34AddsAppId() throws Exception {
		writeOldDatabase(34);
		reopenDatabases();
		SQLiteDatabase db = open(Databases.getMainDatabase().getPath());
		assertTrue(columns(db, "wpoints").contains("app_id"));
		// Besides wpoints, tracks also gains app_id, and the row written before the upgrade is
		// still found by its name.
		Cursor c = db.rawQuery("select app_id from tracks where name = ?", new String[] { "old" });
		assertTrue(c.moveToFirst());
		assertEquals(0, c.getInt(0));
		c.close();
		db.close();
	}
}
