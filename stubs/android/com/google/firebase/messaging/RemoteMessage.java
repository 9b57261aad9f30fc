// Stand-in for a push data message, so the push service compiles and runs without Google's push
// service. Tests build one from a data map and hand it to onMessageReceived.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) { this.data = data; }

    public Map<String, String> getData() { return data; }
}
