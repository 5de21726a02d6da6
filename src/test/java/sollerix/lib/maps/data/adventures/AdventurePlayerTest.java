/*
 * Replays one adventure's track with AdventurePlayer and checks start, seek, pause, resume and
 * stop. The player reports through the PlaybackListener callbacks of the host context. Those
 * callbacks can arrive on another thread, so the test reads them through volatile fields and a
 * blocking queue with timeouts.
 */
package sollerix.lib.maps.data.adventures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import sollerix.lib.tracking.AppStart;

import android.content.ContextWrapper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Replaying an adventure's track: play, seek to a percentage, pause and resume. */
@RunWith(RobolectricTestRunner.class)
public class AdventurePlayerTest {

    /** The screen that hosts the player receives its events (ActivityMap in the app). */
    private static class Host extends ContextWrapper implements AdventurePlayer.PlaybackListener {
        /**
         * onPointChanged adds each position to this queue; the test polls it with a timeout
         * instead of sleeping.
         */
        final BlockingQueue<AdventurePlayer.PlaybackPoint> points = new LinkedBlockingQueue<>();
        /**
         * These two fields are volatile because the player's thread writes them and the test
         * thread reads them.
         */
        volatile AdventurePlayer.PlaybackPoint first;
        volatile Boolean paused;

        Host() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override public void onPlayingChanged(boolean paused) { this.paused = paused; }
        @Override public void onFirstPoint(AdventurePlayer.PlaybackPoint state) { first = state; }
        @Override public void onLastPoint(AdventurePlayer.PlaybackPoint state) { }
        @Override public void onPointChanged(AdventurePlayer.PlaybackPoint state, Arc arc) { points.add(state); }
    }

    @Test
    public void seeksToAPercentagePausesAndResumes() throws Exception {
        AppStart.run();
        // The adventure details are copied from the test resources into the cache folder, and
        // loadInfo reads the track from that copy.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "adventure_101.json");
        try (InputStream in = getClass().getResourceAsStream("/server/adventure/lycabettus")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Adventure adventure = new Adventure();
        adventure.loadInfo(file);
        Host host = new Host();
        AdventurePlayer player = new AdventurePlayer(host, adventure);

        player.start();
        assertTrue(player.isPlaying());
        // start reports the track's first point at once, at latitude 37.979.
        assertEquals(37.979, host.first.location.getLatitude(), 1e-6);

        // Halfway along three equal legs lies in the middle of the second leg.
        player.seekToPercent(50);
        // Seeking pauses playback, which the host sees as onPlayingChanged(true).
        assertEquals(Boolean.TRUE, host.paused);
        AdventurePlayer.PlaybackPoint half = host.points.poll(1, TimeUnit.SECONDS);
        assertEquals(1, half.index);
        assertEquals(37.982, half.location.getLatitude(), 1e-4);
        assertEquals(23.743, half.location.getLongitude(), 1e-4);
        // The altitude at the seek point is interpolated to about 228, within 1.
        assertEquals(228, half.altitude, 1);

        // Resuming moves on from the sought position.
        player.togglePause();
        assertEquals(Boolean.FALSE, host.paused);
        AdventurePlayer.PlaybackPoint next = host.points.poll(2, TimeUnit.SECONDS);
        // After the toggle, the first reported point must lie further along than the sought one.
        assertTrue(next.progress > half.progress);

        player.stop();
        assertFalse(player.isPlaying());
    }
}
