/*
 * Connects the messaging service's callbacks to the app: a refreshed token is saved as pending for
 * later registration, and each incoming message is handed to PushNotificationHelper for display.
 */
package com.qualevex.teammike.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class TeamMikeFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        PushRegistrationStore.savePendingToken(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        PushNotificationHelper.show(getApplicationContext(), remoteMessage);
    }
}
