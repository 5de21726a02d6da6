package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import sollerix.lib.R;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.tracking.AppStart;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The panorama: its four tiles, scaled to the screen's height, side by side and scrolling round. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityPanoramaTest {

    @Test
    public void theFourTilesScrollRound() throws Exception {
        AppStart.run();
        for (int i = 1; i <= 4; i++) {
            Bitmap tile = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888);
            tile.eraseColor(0xFF000000 | (i * 0x304050));
            File file = StoragePaths.getPhotoFileOrRaw("pano/lyc_" + i + ".png", true);
            try (FileOutputStream out = new FileOutputStream(file)) {
                tile.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityPanorama.class);
        intent.putExtra("image_panorama", "pano/lyc/view/png");
        ActivityPanorama panorama = Robolectric.buildActivity(ActivityPanorama.class, intent).setup().get();

        int[] ids = { R.id.background_one, R.id.background_two, R.id.background_three, R.id.background_four, R.id.background_five };
        ImageView[] tiles = new ImageView[5];
        for (int i = 0; i < 5; i++) {
            tiles[i] = panorama.findViewById(ids[i]);
            assertNotNull(tiles[i].getDrawable());
        }
        // Each tile is scaled to the screen's height, keeping its 2:1 shape.
        int width = tiles[0].getLayoutParams().width;
        assertEquals(2 * tiles[0].getLayoutParams().height, width);
        assertEquals(View.VISIBLE, panorama.findViewById(R.id.imgPause).getVisibility());

        // The scroll animation (Robolectric's clock does not drive it: set its time directly).
        Field field = ActivityPanorama.class.getDeclaredField("animator");
        field.setAccessible(true);
        ValueAnimator animator = (ValueAnimator) field.get(panorama);
        animator.setCurrentPlayTime(0);
        // Tiles 1, 2, 3, 4 and tile 1 again stand side by side.
        for (int i = 0; i < 5; i++)
            assertEquals(i * width, tiles[i].getTranslationX(), 0.5f);
        // Half way round the row has moved two tiles to the left.
        animator.setCurrentPlayTime(animator.getDuration() / 2);
        for (int i = 0; i < 5; i++)
            assertEquals((i - 2) * width, tiles[i].getTranslationX(), 0.5f);
    }
}
