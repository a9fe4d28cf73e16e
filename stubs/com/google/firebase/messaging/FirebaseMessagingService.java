/*
 * onBind returns null, so no client can bind to this service.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Cloud Messaging's service base: the app's service gets the messages and
 * new tokens through these two calls; nothing is received from a server. The real
 * firebase-messaging is served but cannot deliver here (see FirebaseMessaging).
 */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
