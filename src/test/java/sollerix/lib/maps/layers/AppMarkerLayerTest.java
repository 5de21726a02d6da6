/*
 * Checks that another app's marker, read from the region's saved apps file, appears on the map
 * screen. A tap on it shows its bubble, and a click on the bubble opens its web address. The file
 * is written before the screen is built, so it is already on disk when the screen opens.
 */
package sollerix.lib.maps.layers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import sollerix.lib.R;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.tracking.AppStart;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.oscim.event.Gesture;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppMarkerLayerTest {

	@Test
	public void aTapOnAnotherAppsMarkerShowsItsBubbleWhichOpensItsPage() throws Exception {
		AppStart.run();
		// the apps of the region, as the app saves them after a download
		File apps = new File(StoragePaths.getInfoDir(), "lycabettus.apps");
		// The info directory may not exist yet, and Files.write fails without its parent
		// directory.
		apps.getParentFile().mkdirs();
		// There is one entry, so the layer should hold exactly one marker; its x and y are the
		// longitude and latitude the tap below uses.
		Files.write(apps.toPath(), ("{\"1\": {\"t\": \"hymettus\", \"nen\": \"Hymettus guide\", \"ngr\": \"Hymettus guide\","
				+ " \"g2\": \"lycabettus\", \"u\": \"http://apps.example/hymettus\", \"x\": 23.735, \"y\": 37.985}}")
				.getBytes(StandardCharsets.UTF_8));
		MapTestSupport m = new MapTestSupport();
		assertEquals(1, m.layer(AppMarkerLayer.class).size());

		m.gesture(Gesture.TAP, new GeoPoint(37.985, 23.735));
		// Runs the main-looper work posted in the 700 ms after the tap, which lets the bubble
		// show.
		m.idleFor(700);
		TextView title = m.activity.findViewById(R.id.bubble_title);
		assertEquals("Hymettus guide", title.getText().toString());
		((View) title.getParent()).performClick();
		// The page is started from the application, so its shadow records the intent.
		Intent page = shadowOf(m.activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://apps.example/hymettus", page.getDataString());
	}
}
