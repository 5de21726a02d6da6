package sollerix.lib.theme;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.theme.ThemeLoader;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemesTest {

    /** Every theme the settings offer loads from the app's assets, as ActivityMap.updateTheme loads it. */
    @Test
    public void everyOfferedThemeLoads() throws Exception {
        sollerix.lib.tracking.AppStart.run();
        org.oscim.android.canvas.AndroidGraphics.init(); // as the map screen's MapView does
        for (Themes theme : Themes.values()) {
            assertNotNull(theme.name(), ThemeLoader.load(theme));
        }
    }
}
