/*
 * Tests ActivityImageViewer on intents built by viewer, which carry the image file name, a title
 * and whether the file is local. The first test writes three photos into adventure 101's details
 * file and opens the details screen before the viewer. It then steps through the photos with the
 * next and previous buttons. The second test opens local files directly. Native graphics mode
 * makes bitmap encoding and decoding real, so a PNG written by the test decodes and a text file
 * does not.
 */
package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureListTest;
import sollerix.lib.storage.StoragePaths;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The photo viewer: next and previous through an adventure's photos; a file that is no image is removed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityImageViewerTest {

    /**
     * The title is always One; the second test expects it shown unchanged for a local file.
     */
    private static Intent viewer(String file, boolean local) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityImageViewer.class);
        intent.putExtra("image_filename", file);
        intent.putExtra("image_title", "One");
        intent.putExtra("is_local", local);
        return intent;
    }

    /**
     * The title text the viewer currently shows.
     */
    private static String title(ActivityImageViewer viewer) {
        return ((TextView) viewer.findViewById(R.id.txtTitle)).getText().toString();
    }

    @Test
    public void nextAndPreviousStepThroughTheAdventuresPhotos() throws Exception {
        AdventureListTest.loadAdventures();
        String json;
        // The JSON resource under /server/adventure is read whole as UTF-8; only its fotos object
        // is replaced.
        try (InputStream in = getClass().getResourceAsStream("/server/adventure/lycabettus")) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Three photos keyed 0 to 2, each with a path and an English title; the test expects the
        // viewer to step through them in key order.
        json = new JSONObject(json).put("fotos", new JSONObject("{"
                + "\"0\": {\"photo\": \"p/one.jpg\", \"titleen\": \"One\"},"
                + "\"1\": {\"photo\": \"p/two.jpg\", \"titleen\": \"Two\"},"
                + "\"2\": {\"photo\": \"p/three.jpg\", \"titleen\": \"Three\"}}")).toString();
        File details = Adventure.getAdventureFile(101);
        details.getParentFile().mkdirs();
        Files.write(details.toPath(), json.getBytes(StandardCharsets.UTF_8));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityAdventureDetails.class);
        intent.putExtra("adventure_id", 101L);
        ActivityController<ActivityAdventureDetails> controller = Robolectric.buildActivity(ActivityAdventureDetails.class, intent).setup();
        ActivityAdventureDetails activity = controller.get();
        // Waits up to 250 rounds, 25 s of looper time, until the details screen hides its wait
        // frame, so adventure 101's photos are loaded before the viewer opens.
        for (int i = 0; i < 250 && activity.findViewById(R.id.frameWait).getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }

        // The first photo is open: only "next" is offered.
        ActivityImageViewer viewer = Robolectric.buildActivity(ActivityImageViewer.class, viewer("p/one.jpg", false)).setup().get();
        View previous = viewer.findViewById(R.id.imgPrevious);
        View next = viewer.findViewById(R.id.imgNext);
        // INVISIBLE rather than GONE, so the hidden button keeps its space.
        assertEquals(View.INVISIBLE, previous.getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());

        next.performClick();
        assertEquals("Two", title(viewer));
        next.performClick();
        assertEquals("Three", title(viewer));
        assertEquals(View.VISIBLE, previous.getVisibility());
        // At the last photo, next hides and previous shows.
        assertEquals(View.INVISIBLE, next.getVisibility());
        previous.performClick();
        assertEquals("Two", title(viewer));
        controller.pause().stop().destroy();
    }

    @Test
    public void aFileThatIsNoImageIsRemovedAndAPhotoIsKept() throws Exception {
        File dir = new File(StoragePaths.getStoragePath(), "viewer");
        dir.mkdirs();
        File broken = new File(dir, "broken.jpg");
        // Text bytes under a jpg name, which no image decoder accepts.
        Files.write(broken.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
        Robolectric.buildActivity(ActivityImageViewer.class, viewer(broken.getAbsolutePath(), true)).setup();
        // Setup alone is enough for the viewer to delete a file it cannot decode.
        assertFalse(broken.exists());

        File photo = new File(dir, "photo.png");
        // An 8 by 6 bitmap is enough for a valid image; PNG is lossless, so the quality value 100
        // has no effect.
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(png.toByteArray());
        }
        ActivityImageViewer viewer = Robolectric.buildActivity(ActivityImageViewer.class, viewer(photo.getAbsolutePath(), true)).setup().get();
        // A file that decodes is kept and shown.
        assertTrue(photo.exists());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.imageViewer).getVisibility());
        // The shown title is the intent's title extra.
        assertEquals("One", title(viewer));
    }
}
