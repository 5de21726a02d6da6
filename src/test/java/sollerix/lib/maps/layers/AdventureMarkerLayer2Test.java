package sollerix.lib.maps.layers;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import sollerix.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.event.Gesture;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdventureMarkerLayer2Test {

	// the marker of Lycabettus hill (101); Hymettus (102) is 6 km away, Parnitha (103) 21 km
	private static final GeoPoint LYCABETTUS = new GeoPoint(37.982, 23.743);

	private MapTestSupport m;
	private AdventureMarkerLayer2 layer;

	@Before
	public void openTheMapWithTheAdventures() throws Exception {
		MapTestSupport.loadAdventures();
		m = new MapTestSupport();
		layer = m.layer(AdventureMarkerLayer2.class);
		// the screen loads the markers on a worker thread
		m.waitFor(() -> layer.size() == 3);
	}

	private String previewName() {
		return m.text(R.id.txtAdventureNameBig);
	}

	@Test
	public void aTapOnAnAdventureMarkerOpensItsPreviewALongPressDoesNot() throws Exception {
		m.gesture(Gesture.LONG_PRESS, LYCABETTUS);
		m.idleFor(1000);
		assertNotEquals("Lycabettus hill", previewName());

		m.gesture(Gesture.TAP, LYCABETTUS);
		m.waitFor(() -> "Lycabettus hill".equals(previewName()));
	}

	@Test
	public void aClusterTapZoomsInUntilTheMarkersSplit() throws Exception {
		// Lycabettus and Hymettus are 13 pixels apart at zoom 8, one cluster
		m.map.setMapPosition(37.966, 23.77, 1 << 8);
		layer.repopulate();
		m.gesture(Gesture.TAP, LYCABETTUS);
		assertNotEquals("Lycabettus hill", previewName());
		// the tap moves the map in over the cluster's markers (VTM's animator keeps the move as a delta)
		MapPosition start = m.map.getMapPosition();
		MapPosition delta = m.map.animator().getEndPosition();
		MapPosition end = new MapPosition();
		end.x = start.x + delta.x;
		end.y = start.y + delta.y;
		end.setScale(start.scale + delta.scale);
		assertTrue(end.getZoomLevel() >= 11);

		m.map.setMapPosition(end);
		layer.repopulate();
		m.gesture(Gesture.TAP, LYCABETTUS);
		m.waitFor(() -> "Lycabettus hill".equals(previewName()));
	}
}
