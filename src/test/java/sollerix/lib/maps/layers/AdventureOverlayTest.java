package sollerix.lib.maps.layers;

import sollerix.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.oscim.event.Gesture;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdventureOverlayTest {

	@Test
	public void aTapOnAnAdventuresLineOpensItsPreview() throws Exception {
		MapTestSupport.loadAdventures();
		MapTestSupport m = new MapTestSupport();
		m.map.setMapPosition(37.982, 23.743, 1 << 16);
		// between the first two points of Lycabettus hill's line, 150 pixels from its marker
		GeoPoint onTheLine = new GeoPoint(37.980, 23.741);
		// the screen loads the adventures and builds their lines on worker threads
		m.waitFor(() -> {
			m.gesture(Gesture.TAP, onTheLine);
			return "Lycabettus hill".equals(m.text(R.id.txtAdventureNameBig));
		});
	}
}
