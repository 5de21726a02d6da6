/*
 * Builds FcmService with Robolectric and feeds it RemoteMessage pushes made by push. A push whose
 * app field names another app must leave no row in app_messages and post no notification, while
 * one for this app must add a row and post one notification. The test then follows the
 * notification's content intent: it must target ActivityMessage and carry an FcmMessage with
 * decoded text. Starting that activity with the intent must render the title and text into its
 * WebView.
 */
package sollerix.lib.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import sollerix.lib.AppBase;
import sollerix.lib.activities.ActivityMessage;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A push for this app is stored as a message and notified; the notification opens the message screen. */
@RunWith(RobolectricTestRunner.class)
public class FcmServiceTest {

    /**
     * The message field is URL-encoded: plus signs stand for spaces and %0A for a line break,
     * which comes out as <br/> in the later assertions.
     */
    private static RemoteMessage push(String app, String type) {
        return new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("app", app)
                .addData("type", type)
                .addData("time", "1700000000")
                .addData("fromUser", "office")
                .addData("title", "Trail closed")
                .addData("message", "The+north+path%0Ais+closed")
                .build();
    }

    /**
     * Counts every row in the table, so the assertions rely on it being empty when the test
     * starts.
     */
    private static int messageRows() {
        DatabaseWrapper database = Databases.getMainReadable();
        Cursor cursor = database.query("select count(*) from app_messages", null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    @Test
    public void messagePushIsSavedAndNotified() {
        FcmService service = Robolectric.buildService(FcmService.class).create().get();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        // A push for another app is dropped.
        service.onMessageReceived(push("sollerix.adventures.other", "1"));
        assertEquals(0, messageRows());
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        // A count of exactly 1 also confirms that the dropped push added no row.
        service.onMessageReceived(push("Sollerix.Adventures.Lycabettus", "1"));
        assertEquals(1, messageRows());

        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        // The notification title is the app's name from resources; the push's own title goes into
        // the text instead.
        assertEquals(AppBase.getContext().getString(sollerix.lib.R.string.app_name),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Trail closed", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ActivityMessage.class.getName(), opens.getComponent().getClassName());
        // The whole FcmMessage travels as a Parcelable extra under args_object, which is the extra
        // the message screen is started with.
        FcmMessage message = opens.getParcelableExtra("args_object");
        assertEquals("The north path<br/>is closed", message.getMessage());
        assertEquals("office", message.getFromUser());

        // Tapping it opens the message screen showing the message.
        ActivityMessage screen = Robolectric.buildActivity(ActivityMessage.class, opens).setup().get();
        WebView page = screen.findViewById(sollerix.lib.R.id.webViewHelp);
        // The screen loads HTML built from the message: the title goes into an h1 and the body
        // into a p, with its line break kept.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h1>Trail closed</h1>"));
        assertTrue(html.contains("<p>The north path<br/>is closed</p>"));
    }
}
