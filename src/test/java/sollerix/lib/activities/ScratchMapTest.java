package sollerix.lib.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventureListTest;
import sollerix.lib.tracking.TrackingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScratchMapTest {
    @Test
    public void scratch() throws Exception {
        AdventureListTest.loadAdventures();
        Context app = RuntimeEnvironment.getApplication();
        TrackingService service = Robolectric.setupService(TrackingService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, TrackingService.class), service.onBind(null));
        long id = new AdventureList().get(0).getId();
        System.out.println("SCRATCH id " + id);
        Intent intent = new Intent(app, ActivityMap.class).putExtra("ADVENTURES_SOURCE", id);
        ActivityMap map = Robolectric.buildActivity(ActivityMap.class, intent).setup().get();
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("SCRATCH done");
    }
}
