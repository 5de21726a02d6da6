/*
 * Checks the about screen after a normal app start. Its header shows the app's name and version,
 * and its list holds detail, link and licence rows. Clicking the row whose licence key is vtm
 * starts the licence screen with that key. That screen loads the licence page into its web view
 * and shows the licence title as its subtitle.
 */
package sollerix.lib.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import sollerix.lib.R;
import sollerix.lib.tracking.AppStart;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The about screen: app details, links and the licences of the libraries; a licence row opens its page. */
@RunWith(RobolectricTestRunner.class)
public class ActivityAboutTest {

    @Test
    public void listsDetailsAndLicencesAndOpensALicencePage() throws Exception {
        AppStart.run();
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
        assertEquals("Lycabettus Adventures", ((TextView) about.findViewById(R.id.txtApp)).getText().toString());
        assertEquals("4.0", ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());

        ListView list = about.findViewById(R.id.list_about);
        ListAdapter adapter = list.getAdapter();
        List<String> captions = new ArrayList<>();
        int vtmRow = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            AboutItem item = (AboutItem) adapter.getItem(i);
            // A row carries either a caption resource id or, when that id is 0, a literal caption;
            // both forms become text before they are matched.
            String caption = item.getCaptionResId() == 0 ? item.getCaption() : about.getString(item.getCaptionResId());
            captions.add(caption);
            if ("vtm".equals(item.getLicenseText()))
                vtmRow = i;
        }
        assertTrue(captions.contains("Company"));
        assertTrue(captions.contains("Website"));
        assertTrue(captions.contains("Licences"));
        assertTrue(captions.contains("AndroidX libraries"));
        assertTrue(captions.contains("Firebase Cloud Messaging"));
        assertTrue(captions.contains("Device ID"));
        // vtmRow starts at -1, so a value above 0 means a vtm row exists and is not the first row.
        assertTrue(vtmRow > 0);

        // A licence row opens the licence screen with its key.
        shadowOf(list).performItemClick(vtmRow);
        // getNextStartedActivity returns the first start recorded for the about activity, so the
        // row click must be the first activity it started.
        Intent intent = shadowOf(about).getNextStartedActivity();
        assertEquals(ActivityLicense.class.getName(), intent.getComponent().getClassName());
        assertEquals("vtm", intent.getStringExtra("key"));

        // The licence screen shows the licence's asset page.
        ActivityLicense license = Robolectric.buildActivity(ActivityLicense.class, intent).setup().get();
        ShadowWebView web = shadowOf((android.webkit.WebView) license.findViewById(R.id.webViewHelp));
        // the page is read by a background task
        for (int i = 0; i < 300 && web.getLastLoadDataWithBaseURL() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        ShadowWebView.LoadDataWithBaseURL page = web.getLastLoadDataWithBaseURL();
        assertNotNull(page);
        assertTrue(page.data.contains("LGPL-3.0"));
        assertEquals("VTM: GNU LGPL 3.0", license.getActionBar().getSubtitle().toString());
    }
}
