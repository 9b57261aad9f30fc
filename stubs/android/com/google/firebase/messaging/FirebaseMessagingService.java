// Stand-in for the push messaging service base class, so the push service compiles and runs
// without Google's push service. It is a plain Android Service; nothing in the stand-in calls
// onNewToken or onMessageReceived, so tests call them directly on a service they create.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override public IBinder onBind(Intent intent) { return null; }

    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}
}
