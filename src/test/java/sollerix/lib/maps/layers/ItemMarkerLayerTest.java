package sollerix.lib.maps.layers;

import static org.junit.Assert.assertEquals;

import sollerix.lib.R;
import sollerix.lib.fcm.FcmMessage;
import sollerix.lib.fcm.MessagePayload;

import android.content.Intent;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.oscim.event.Gesture;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemMarkerLayerTest {

	@Test
	public void aSharedUserLocationShowsOnTheMapAndATapOpensItsBubble() throws Exception {
		// the push message of a user who shares a location, as the map screen is opened with it
		Map<String, String> data = new HashMap<>();
		data.put("type", "4");
		data.put("fromUser", "nikos");
		data.put("title", "Nikos");
		data.put("latitude", "37.975");
		data.put("longitude", "23.735");
		FcmMessage message = new FcmMessage(new MessagePayload(data));
		MapTestSupport m = new MapTestSupport(new Intent().putExtra("USER_LOCATION", message));
		// the extras are handled 750 ms after the screen opens
		m.idleFor(800);
		assertEquals(1, m.layer(ItemMarkerLayer.class).size());

		m.gesture(Gesture.TAP, new GeoPoint(37.975, 23.735));
		// the map moves to the marker and the bubble shows 600 ms later
		m.idleFor(700);
		assertEquals("Nikos", ((TextView) m.activity.findViewById(R.id.bubble_title)).getText().toString());
	}
}
