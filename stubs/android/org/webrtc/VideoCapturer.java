// Stand-in for WebRTC's video capturer, so the call screen runs without the native library or a
// camera. Capturers made by the stand-in never produce frames.
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {
    void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer);

    void startCapture(int width, int height, int framerate);

    void stopCapture();

    void dispose();
}
