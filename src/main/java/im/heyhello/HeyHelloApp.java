/*
 * Calls Client.restore and PushMessagingService.channels with the application context at process
 * start.
 */
package im.heyhello;

import android.app.Application;

public class HeyHelloApp extends Application {
    @Override public void onCreate() {
        super.onCreate();
        Client.restore(this);
        PushMessagingService.channels(this);
    }
}
