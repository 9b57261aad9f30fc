// Stand-in for the push messaging entry point, so push registration compiles and runs without
// Google's push service. The token is a random UUID made once per install and kept in the
// "push_token" preferences. getInstance takes no Context, so the application is looked up through
// ActivityThread.currentApplication() on every getToken: that works on a device and under
// Robolectric (which serves it from its own application) and never holds a stale application
// across tests.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() { return instance; }

    public synchronized Task<String> getToken() {
        SharedPreferences preferences = ActivityThread.currentApplication().getSharedPreferences("push_token", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).apply();
        }
        return new Task<>(token);
    }
}
