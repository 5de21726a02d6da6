/*
 * Builds a push message from a small data map, opens ActivityMessage with it and checks the HTML
 * that the screen loads into its web view. While that screen is still open, a second message goes
 * through the static deliverMessage and must replace the content and raise the "new message"
 * toast. AppStart.run comes first so the app is set up before the activity is built.
 */
package sollerix.lib.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import sollerix.lib.R;
import sollerix.lib.fcm.FcmMessage;
import sollerix.lib.fcm.MessagePayload;
import sollerix.lib.tracking.AppStart;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** One push message in its screen; a message that arrives while the screen is open replaces it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMessageTest {

    /**
     * The data map carries the type "5" as given, plus the title and message keys that the screen
     * renders; it is wrapped in a MessagePayload and then in an FcmMessage.
     */
    private static FcmMessage message(String title, String text) {
        Map<String, String> data = new HashMap<>();
        data.put("type", "5");
        data.put("title", title);
        data.put("message", text);
        return new FcmMessage(new MessagePayload(data));
    }

    @Test
    public void showsAPushMessage() throws Exception {
        AppStart.run();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMessage.class);
        intent.putExtra("args_object", message("Meeting point", "At the chapel"));
        // setup() takes the activity through create, start and resume, so the web view already
        // holds the page when it is read below.
        ActivityController<ActivityMessage> controller = Robolectric.buildActivity(ActivityMessage.class, intent).setup();
        WebView web = controller.get().findViewById(R.id.webViewHelp);
        // The web view's shadow records the last loadDataWithBaseURL call; its data is the HTML
        // the screen built, with the title in an h1 and the text in a p.
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h1>Meeting point</h1>"));
        assertTrue(html.contains("<p>At the chapel</p>"));

        // deliverMessage must return true while the screen is open; the main looper is then idled
        // so that any work the delivery posted to the UI thread runs before the checks.
        assertTrue(ActivityMessage.deliverMessage(message("Change", "Meet at the summit")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Meet at the summit"));
        assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.msg_new_message)));
        controller.pause().stop().destroy();
    }
}
