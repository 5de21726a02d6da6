/*
 * Builds GpsSatellite objects by reflection, wraps them in SatelliteInfo and gives a list of them
 * to a GpsStatusView. The view is measured and laid out at exactly 300 × 300 and drawn into a
 * bitmap, and pixel colours show where each satellite's dot landed relative to the view's centre.
 */
package sollerix.lib.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.GpsSatellite;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import sollerix.lib.gps.SatelliteInfo;
import sollerix.lib.gps.SatelliteList;

/**
 * A plain Application keeps the app's own start-up out of the test, and native graphics mode makes
 * drawing produce real pixels that getPixel can read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GpsStatusViewTest {

    private static SatelliteInfo satellite(int prn, float azimuth, float elevation) throws Exception {
        // GpsSatellite's int constructor is not public, so it is made accessible before the
        // satellite is created with its prn.
        Constructor<GpsSatellite> constructor = GpsSatellite.class.getDeclaredConstructor(int.class);
        constructor.setAccessible(true);
        GpsSatellite sat = constructor.newInstance(prn);
        set(sat, "mAzimuth", azimuth);
        set(sat, "mElevation", elevation);
        set(sat, "mSnr", 45f);
        set(sat, "mUsedInFix", true);
        return new SatelliteInfo(sat);
    }

    /**
     * Writes a private GpsSatellite field by name; getDeclaredField throws if the field does not
     * exist, and that failure fails the test.
     */
    private static void set(GpsSatellite sat, String name, Object value) throws Exception {
        Field field = GpsSatellite.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(sat, value);
    }

    @Test
    public void satellitesStandAtTheirAzimuthAndElevation() throws Exception {
        GpsStatusView view = new GpsStatusView(RuntimeEnvironment.getApplication(), null);
        view.setDimensions(20, 1);
        SatelliteList satellites = new SatelliteList();
        satellites.add(satellite(5, 90f, 0f));     // east, on the horizon
        satellites.add(satellite(7, 0f, 90f));     // overhead
        view.setSatellites(satellites);
        // An exact 300 × 300 size puts the centre at (150, 150), which the pixel positions below
        // are based on.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        // centre 150, ring radius 130: the eastern satellite's dot is centred at (280, 150), the
        // overhead one at the centre; the label sits on the dot's middle, so look beside it
        assertEquals(GpsStatusView.colorGreen, bitmap.getPixel(265, 150));
        // (150, 165) lies 15 px below the centre, inside the overhead satellite's dot but off its
        // label.
        assertEquals(GpsStatusView.colorGreen, bitmap.getPixel(150, 165));
        // 35 = 300 - 265, so these two points mirror the green ones across the centre; a dot drawn
        // on the wrong side would show up here.
        assertNotEquals(GpsStatusView.colorGreen, bitmap.getPixel(35, 150));
        assertNotEquals(GpsStatusView.colorGreen, bitmap.getPixel(150, 35));
    }
}
