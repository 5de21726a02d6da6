package sollerix.lib.help;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import sollerix.lib.R;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The "what's new" page: the app's name and the change list from the assets; Close ends it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityWhatsNewTest {

    @Test
    public void showsTheNameAndTheChanges() {
        ActivityWhatsNew whatsNew = Robolectric.buildActivity(ActivityWhatsNew.class).setup().get();
        String html = shadowOf((WebView) whatsNew.findViewById(R.id.webViewHelp)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h1>Lycabettus Adventures "));
        assertTrue(html.contains("<li>Licences of the libraries in About</li>"));
        assertTrue(!html.contains("{li}"));
        // the template's colour placeholder is replaced by the app colour
        assertTrue(!html.contains("theme_color"));

        whatsNew.findViewById(R.id.btnClose).performClick();
        assertTrue(whatsNew.isFinishing());
    }
}
