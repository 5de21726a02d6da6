package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureListTest;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The adventure details screen: statistics of an adventure parsed from a file with its track. */
@RunWith(RobolectricTestRunner.class)
public class ActivityAdventureDetailsTest {

    private static String text(ActivityAdventureDetails activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void statisticsShowTheAdventuresElevationsAndTimes() throws Exception {
        AdventureListTest.loadAdventures();
        File details = Adventure.getAdventureFile(101);
        details.getParentFile().mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/server/adventure/lycabettus")) {
            Files.copy(in, details.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityAdventureDetails.class);
        intent.putExtra("adventure_id", 101L);
        ActivityController<ActivityAdventureDetails> controller =
                Robolectric.buildActivity(ActivityAdventureDetails.class, intent).setup();
        ActivityAdventureDetails activity = controller.get();
        // The adventure is loaded 750 ms after start, off the UI thread.
        for (int i = 0; i < 250 && activity.findViewById(R.id.frameWait).getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }

        assertEquals("277 m", text(activity, R.id.txtEleMax));
        assertEquals("97 m", text(activity, R.id.txtEleMin));
        assertEquals("180 m", text(activity, R.id.txtEleAsc));
        assertEquals("1/5", text(activity, R.id.txtDifficulty));
        assertTrue(text(activity, R.id.txtDist3d).endsWith(" m"));
        controller.pause().stop().destroy();
    }
}
