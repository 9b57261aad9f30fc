// Stand-in for WebRTC's SurfaceTexture helper, so the call screen runs without native code or a
// GPU. It only owns the named capture thread, on which the stand-in camera capturer answers.
package org.webrtc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SurfaceTextureHelper {
    final ExecutorService thread;

    private SurfaceTextureHelper(String threadName) {
        thread = Executors.newSingleThreadExecutor(task -> {
            Thread worker = new Thread(task, threadName);
            worker.setDaemon(true);
            return worker;
        });
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context shared) {
        return new SurfaceTextureHelper(threadName);
    }

    public void dispose() { thread.shutdown(); }
}
