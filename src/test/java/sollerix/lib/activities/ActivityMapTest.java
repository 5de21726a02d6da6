package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import sollerix.lib.R;
import sollerix.lib.about.ActivityAbout;
import sollerix.lib.settings.ActivityPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.MapPosition;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActivityMapTest {

    private ActivityMap open(Intent intent) {
        return Robolectric.buildActivity(ActivityMap.class, intent).setup().get();
    }

    private String nextStarted(ActivityMap map) {
        return shadowOf(map).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theMapScreenOpensWithItsMap() {
        ActivityMap map = open(new Intent(RuntimeEnvironment.getApplication(), ActivityMap.class));
        assertSame(map, ActivityMap.getInstance());
        assertNotNull(map.findViewById(R.id.mapView));
        assertNotNull(map.getMap());
    }

    @Test
    public void menuActionsStartTheScreensTheyName() {
        ActivityMap map = open(new Intent(RuntimeEnvironment.getApplication(), ActivityMap.class));
        shadowOf(map).clickMenuItem(R.id.action_settings);
        assertEquals(ActivityPreference.class.getName(), nextStarted(map));
        shadowOf(map).clickMenuItem(R.id.action_pois);
        assertEquals(ActivityPois.class.getName(), nextStarted(map));
        shadowOf(map).clickMenuItem(R.id.action_about);
        assertEquals(ActivityAbout.class.getName(), nextStarted(map));
    }

    @Test
    public void aPositionExtraMovesTheMapToThatPoint() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMap.class);
        intent.putExtra("args_lat", 37.9818);
        intent.putExtra("args_lng", 23.7434);
        ActivityMap map = open(intent);
        // The extras are handled 750 ms after onCreate.
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        MapPosition target = map.getMap().animator().getEndPosition();
        assertEquals(37.9818, target.getLatitude(), 1e-4);
        assertEquals(23.7434, target.getLongitude(), 1e-4);
    }
}
