package sollerix.lib.utils;

import sollerix.lib.R;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Builds and posts the app's notifications. Each importance level has its own channel, since a
 * channel's importance cannot change once it is created.
 */
public class NotificationHelper {

    /**
     * Private visibility, low importance and default priority: the services' progress
     * notifications.
     */
    public static NotificationCompat.Builder createBuilder(Context context) {
        return createBuilder(context, NotificationCompat.VISIBILITY_PRIVATE, NotificationManager.IMPORTANCE_LOW, NotificationCompat.PRIORITY_DEFAULT);
    }

    /**
     * @param visibility a NotificationCompat.VISIBILITY_ value (1 public, 0 private)
     * @param importance a NotificationManager.IMPORTANCE_ value for the channel (5 max)
     * @param priority   a NotificationCompat.PRIORITY_ value for older systems (2 max)
     */
    public static NotificationCompat.Builder createBuilder(Context context, int visibility, int importance, int priority) {
        String channelId = "channel_" + importance;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(channelId) == null) {
                manager.createNotificationChannel(new NotificationChannel(channelId, context.getString(R.string.app_name), importance));
            }
        }
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_launcher)
                .setVisibility(visibility)
                .setPriority(priority);
    }

    public static void postNotification(Context context, int id, NotificationCompat.Builder builder) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(id, builder.build());
        }
    }
}
