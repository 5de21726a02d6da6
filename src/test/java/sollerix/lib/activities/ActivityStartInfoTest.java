package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.download.UserFileStore;
import sollerix.lib.help.ActivityAppInfoTest;
import sollerix.lib.help.ActivityHelp;
import sollerix.lib.tracking.AppStart;
import sollerix.lib.storage.StoragePaths;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start info page: the first section of the info file; its links open a help page and the adventures. */
@RunWith(RobolectricTestRunner.class)
public class ActivityStartInfoTest {

    @Test
    public void showsTheFirstSectionAndOpensAPageLink() throws Exception {
        AppStart.run();
        // The file name is the active tag followed by "_normal_en.dat"; each section begins with a
        // div of class divHeader that has its own id.
        ActivityAppInfoTest.writeInfoFile(new File(StoragePaths.getInfoDir(), Shared.AppConfig.getActiveTag() + "_normal_en.dat"),
                "<div class=\"divHeader\" id=\"intro\">Introduction</div><p>Welcome to the hill</p>"
                + "<div class=\"divHeader\" id=\"more\">More</div><p>Second page</p>");
        // the user's own info is a page of the info screen, not of the start page
        UserFileStore.saveUser("Name: Alice");

        ActivityStartInfo info = Robolectric.buildActivity(ActivityStartInfo.class).setup().get();
        // Polls up to 300 times, each advancing the main looper by 100 ms, and stops as soon as
        // frameWait is no longer visible.
        for (int i = 0; i < 300 && info.findViewById(R.id.frameWait).getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        WebView web = info.findViewById(R.id.webViewHelp);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Welcome to the hill"));
        assertFalse(html.contains("Second page"));

        // page:// opens the help page of that name.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "page://licenses/firebase"));
        // A true return means the web view does not load the URL itself; instead the screen starts
        // an activity, and getNextStartedActivity removes that intent from the queue.
        Intent intent = shadowOf(info).getNextStartedActivity();
        assertEquals(ActivityHelp.class.getName(), intent.getComponent().getClassName());
        assertEquals("licenses/firebase", intent.getStringExtra("formKey"));

        // The help screen is built from the captured intent itself, so it receives the same
        // formKey.
        ActivityHelp help = Robolectric.buildActivity(ActivityHelp.class, intent).setup().get();
        WebView helpWeb = help.findViewById(R.id.webViewHelp);
        assertTrue(shadowOf(helpWeb).getLastLoadDataWithBaseURL().data.contains("Firebase Cloud Messaging"));

        // goto://paths/ opens the adventures list.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "goto://paths/"));
        assertEquals(ActivityAdventures.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }
}
