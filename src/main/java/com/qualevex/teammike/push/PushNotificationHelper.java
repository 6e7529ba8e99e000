package com.qualevex.teammike.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.RemoteMessage;
import com.qualevex.teammike.MainActivity;
import com.qualevex.teammike.R;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class PushNotificationHelper {

    private static final String CHANNEL_ID = "teammike_push";
    /**
     * Each notification gets its own id and request code, so a later push neither replaces an
     * earlier notification nor its tap intent.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger((int) System.currentTimeMillis());

    private PushNotificationHelper() {}

    /**
     * Title and body come from the notification part, else from the data keys "title" and
     * "body"; a message with neither shows nothing. A tap opens MainActivity with the data as
     * string extras, which PushRouter turns into a page.
     */
    public static void show(Context context, RemoteMessage message) {
        final Map<String, String> data = message.getData();
        final RemoteMessage.Notification notification = message.getNotification();
        final String title = PushRouter.firstNonEmpty(notification == null ? null : notification.getTitle(), data.get("title"));
        final String body = PushRouter.firstNonEmpty(notification == null ? null : notification.getBody(), data.get("body"));
        if (title == null && body == null) return;

        final NotificationManager manager = context.getSystemService(NotificationManager.class);
        final Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Team Mike", NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        final Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        final int id = NEXT_ID.incrementAndGet();
        final PendingIntent tap = PendingIntent.getActivity(
                context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(tap);
        manager.notify(id, builder.build());
    }
}
