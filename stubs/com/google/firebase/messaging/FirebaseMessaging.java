/*
 * Stand-in for Firebase Cloud Messaging's client (Firebase is not served here): the token is made
 * once for the app and kept.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    /**
     * A random UUID, not a registration token from FCM's servers.
     */
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        FirebaseApp.getInstance();
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
