/*
 * Runs ImportProgressDialog on a GPX file under Robolectric and checks what reaches the main
 * database. A good file adds its tracks and waypoints and returns bounds, a broken one reports
 * failure and adds no tracks, and a route is stored with its computed length. runImport shows the
 * dialog, then pumps the main looper until the result listener sets the shared done, success and
 * bounds fields. count reads row counts before and after each import, so rows left by earlier runs
 * do not affect the checks.
 */
package sollerix.lib.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sollerix.lib.AppBase;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.download.GeoBounds;

/** A chosen GPX file imported into the database; a broken one reported and nothing saved. */
@RunWith(RobolectricTestRunner.class)
public class ImportProgressDialogTest {

	@Before
	public void startApp() {
		AppBase.getInstance().initializeApp();
	}

	/**
	 * These are written by the listener and read by the tests once runImport returns; JUnit makes
	 * a new instance per test, so each test starts with false and null.
	 */
	private boolean done, success;
	private GeoBounds bounds;

	private void runImport(File file) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Intent data = new Intent();
		data.setData(Uri.fromFile(file));
		ImportProgressDialog dialog = new ImportProgressDialog();
		// The listener is the only way the outcome leaves the dialog: ok for success, and the
		// bounds of what was imported.
		dialog.setImport(data, new ImportProgressDialog.ImportResultListener() {
			@Override
			public void onResult(boolean ok, GeoBounds download) {
				done = true;
				success = ok;
				bounds = download;
			}
		});
		dialog.show(activity.getFragmentManager(), "IMPORTDATA");
		// The result reaches the listener through the main looper, which Robolectric runs only
		// when idled. The loop therefore sleeps 10 ms between idles and gives up after 2500
		// rounds, about 25 s, leaving the assert below to fail.
		for (int i = 0; i < 2500 && !done; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("no result", done);
	}

	/**
	 * Opens and closes its own readable handle on each call, so it can be used before and after an
	 * import.
	 */
	private static int count(String table) {
		DatabaseWrapper db = Databases.getMainReadable();
		Cursor c = db.query("select count(*) from " + table, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		db.close();
		return n;
	}

	@Test
	public void gpxTracksAndPointsAreSavedAndTheirBoundsReturned() throws Exception {
		File file = File.createTempFile("walks", ".gpx");
		try (InputStream in = getClass().getResourceAsStream("/exchange/two_tracks.gpx")) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		int tracks = count("tracks"), points = count("wpoints");
		runImport(file);

		assertTrue(success);
		assertEquals(tracks + 2, count("tracks"));
		// The fixture adds two tracks but only one row to wpoints, which matches its single
		// waypoint.
		assertEquals(points + 1, count("wpoints"));
		assertNotNull(bounds);
		assertTrue(bounds.getMaxLatitude() >= 37.95);
	}

	@Test
	public void brokenFileIsReportedAndNothingSaved() throws Exception {
		File file = File.createTempFile("broken", ".gpx");
		// The trk and gpx elements are never closed, so the XML is not well-formed and the import
		// must fail.
		Files.write(file.toPath(), "<gpx><trk><name>x</trk".getBytes("UTF-8"));
		int tracks = count("tracks");
		runImport(file);

		assertEquals(false, success);
		assertEquals(tracks, count("tracks"));
	}

	@Test
	public void gpxRouteIsSavedWithTheLengthOfItsPoints() throws Exception {
		File file = File.createTempFile("route", ".gpx");
		// The three route points step 0.004° of latitude north, then 0.005° of longitude east at
		// 37.984°; the stored length is checked within 2 m.
		Files.write(file.toPath(), ("<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><rte><name>Steps</name>"
				+ "<rtept lat=\"37.9800\" lon=\"23.7400\"/><rtept lat=\"37.9840\" lon=\"23.7400\"/>"
				+ "<rtept lat=\"37.9840\" lon=\"23.7450\"/></rte></gpx>").getBytes("UTF-8"));
		runImport(file);

		assertTrue(success);
		DatabaseWrapper db = Databases.getMainReadable();
		Cursor c = db.query("select length from routes where name = ?", new String[] { "Steps" });
		assertTrue(c.moveToFirst());
		// 444 m north, then 439 m east
		assertEquals(883, c.getDouble(0), 2);
		c.close();
		db.close();
	}
}
