/*
 * Calls the messaging service's callbacks directly, the way the library would, and checks the
 * results. New tokens go to PushRegistrationStore as pending. Pushes post notifications whose tap
 * intents open MainActivity on the right chat thread. Pushes without title or body post nothing.
 * Posted notifications are read from Robolectric's NotificationManager shadow.
 */
package com.qualevex.teammike.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.qualevex.teammike.MainActivity;
import com.qualevex.teammike.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/**
 * Plays Firebase's part by calling the service's callbacks, as the library would on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class TeamMikeFirebaseMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * setupService creates the service and runs its onCreate before the callbacks are invoked.
     */
    private final TeamMikeFirebaseMessagingService service =
            Robolectric.setupService(TeamMikeFirebaseMessagingService.class);

    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void newTokenIsKeptPending() {
        // A fresh token is only held as pending; registration is not marked.
        service.onNewToken("token-1");
        assertEquals("token-1", PushRegistrationStore.getPendingToken(app));
        assertFalse(PushRegistrationStore.isRegistered(app));
    }

    @Test
    public void chatPushesPostNotificationsThatOpenTheirOwnThread() {
        // A data-only push, so title and body come from the title and body data keys.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("type", "chat_message")
                .addData("thread_id", "42")
                .addData("title", "Coach")
                .addData("body", "Nuovo messaggio")
                .build());
        // The gcm.n keys make up the message's notification part, so title and body are taken from
        // there, while type and thread_id stay as data.
        Bundle withNotification = new Bundle();
        withNotification.putString("gcm.n.e", "1");
        withNotification.putString("gcm.n.title", "Allenamento");
        withNotification.putString("gcm.n.body", "Scheda aggiornata");
        withNotification.putString("type", "chat_message");
        withNotification.putString("thread_id", "7");
        service.onMessageReceived(new RemoteMessage(withNotification));

        List<Notification> posted = posted();
        // Two notifications remain because each gets its own id, so the second does not replace
        // the first.
        assertEquals(2, posted.size());
        // title -> body and thread id
        Map<String, String[]> expected = Map.of(
                "Coach", new String[]{"Nuovo messaggio", "42"},
                "Allenamento", new String[]{"Scheda aggiornata", "7"});
        // The order of posted notifications is not assumed; each is matched to its expected body
        // and thread by its title.
        for (Notification notification : posted) {
            String[] bodyAndThread = expected.get(notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
            assertEquals(bodyAndThread[0], notification.extras.getString(Notification.EXTRA_TEXT));
            // Starting MainActivity with the saved tap intent shows that the data extras alone
            // route to that notification's thread.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                    shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
            WebView webView = activity.findViewById(R.id.webView);
            assertEquals("https://coachapp.example/mobile-app-view/?section=chat&thread_id=" + bodyAndThread[1],
                    shadowOf(webView).getLastLoadedUrl());
        }
    }

    @Test
    public void pushWithoutTitleOrBodyPostsNothing() {
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("type", "chat_message")
                .addData("thread_id", "42")
                .build());
        // Neither a notification part nor title or body data keys are present, so nothing is
        // posted.
        assertTrue(posted().isEmpty());
    }
}
