/*
 * Turns incoming push payloads for this application into stored messages and system notifications.
 * onMessage filters by app name, builds an FcmMessage and dispatches on its type to a show method.
 * That method may first offer the message to an open activity; otherwise it builds a PendingIntent
 * and posts a notification through postNotification.
 */
package sollerix.lib.fcm;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ActivityMessage;
import sollerix.lib.utils.BitmapUtils;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.NotificationHelper;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

public class NotificationHandler implements MessageListener {
    protected Context context;

    public NotificationHandler(Context context) {
        this.context = context;
    }

    private PendingIntent buildLinkIntent(FcmMessage message) {
        String link = message.getMessage();

        if (link.startsWith("http://") == false
            && link.startsWith("https://") == false) {

            link = "http://" + link;
        }

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Every intent here uses request code 0 with FLAG_UPDATE_CURRENT, so a newer PendingIntent
        // for the same target replaces the extras of an earlier one.
        return PendingIntent.getActivity(context, 0, browserIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent buildLocationIntent(FcmMessage message) {
        Intent intent = new Intent(context, ActivityMap.class);
        intent.putExtra("USER_LOCATION", message);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent buildMessageIntent(FcmMessage message) {
        Intent intent = new Intent(context, ActivityMessage.class);
        intent.putExtra("args_object", message);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void showLinkNotification(FcmMessage message) {
        String title = message.getTitle();

        if (title == null || title.length() == 0) {
            title = context.getString(R.string.msg_new_message);
        }

        showNotification(buildLinkIntent(message), title);
    }

    /**
     * getLocation is non-null here, because payload-built Location messages with bad coordinates
     * were already turned into None and filtered out. When ActivityMap.onFcmMessage returns true,
     * no notification is posted.
     */
    private void showLocationNotification(FcmMessage message) {
        if (!message.getLocation().hasValidCoordinates()) {
            return;
        }

        if (ActivityMap.onFcmMessage(message)) {
            return;
        }

        String text = context.getString(R.string.msg_user_location, message.getFromUser());
        showNotification(buildLocationIntent(message), text);
    }

    /**
     * When ActivityMessage.deliverMessage returns true, the notification is skipped; onMessage has
     * already saved the message by then.
     */
    private void showMessageNotification(FcmMessage message) {
        if (ActivityMessage.deliverMessage(message)) {
            return;
        }

        String title = message.getTitle();

        if (title == null || title.length() == 0) {
            title = context.getString(R.string.msg_new_message);
        }

        showNotification(buildMessageIntent(message), title);
    }

    private void showNotification(PendingIntent intent, String message) {
        postNotification(intent, context.getString(R.string.app_name), message);
    }

    /**
     * Uses the application name as the title and the text as both the short and the expanded
     * content. Tapping the notification opens the intent and dismisses it.
     */
    private void postNotification(PendingIntent notificationIntent, String header, String msg) {
        NotificationCompat.Builder builder = NotificationHelper.createBuilder(context, NotificationCompat.VISIBILITY_PUBLIC, NotificationManager.IMPORTANCE_MAX, NotificationCompat.PRIORITY_MAX)
                .setLargeIcon(BitmapUtils.loadAppIcon(context))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(header)
                .setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentIntent(notificationIntent)
                .setAutoCancel(true)
                .setWhen(new DateTime().getMillis());

        // Every notification from this handler uses the same id, the tag id times 1000; for
        // example, tag 7 gives 7000.
        NotificationHelper.postNotification(context, Shared.AppConfig.getApplicationTagId() * 1000, builder);
    }

    private void onAccountValidation(FcmMessage message) {
    }

    private void onLocationValidation(FcmMessage message) {
    }

    @Override
    public void onMessage(String appName, MessagePayload payload) {
        // The app name is compared case-sensitively with equals, so it must match the configured
        // application id exactly as given.
        if (appName.equals(Shared.AppConfig.getApplicationId()) == false) {
            return;
        }

        FcmMessage message = new FcmMessage(payload);

        if (message.getType() == FcmMessage.MessageTypeEnum.None) {
            return;
        }

        // A Message is saved before it is shown, and since it matches none of the following
        // branches, it gets no further handling.
        if (message.getType() == FcmMessage.MessageTypeEnum.Message) {
            message.save();
            showMessageNotification(message);
        }

        if (message.getType() == FcmMessage.MessageTypeEnum.Link) {
            showLinkNotification(message);
        } else if (message.getType() == FcmMessage.MessageTypeEnum.Validation) {
            if (message.getValidationType() == FcmMessage.ValidationTypeEnum.Account) {
                onAccountValidation(message);
            } else if (message.getValidationType() == FcmMessage.ValidationTypeEnum.Location) {
                onLocationValidation(message);
            }
        } else if (message.getType() == FcmMessage.MessageTypeEnum.Location) {
            showLocationNotification(message);
        }
    }
}
