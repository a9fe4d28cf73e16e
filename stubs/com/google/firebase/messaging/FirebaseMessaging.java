/*
 * Stand-in for Firebase Cloud Messaging: hands out one registration token per process, made here;
 * nothing is registered or received. The real firebase-messaging is served but cannot do this work
 * here: its token and delivery need Google Play services and FCM's servers, and the app never
 * initialises a FirebaseApp.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token = "local-" + UUID.randomUUID();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        // The task is complete on return; Firebase's may complete later.
        return Tasks.forResult(token);
    }
}
