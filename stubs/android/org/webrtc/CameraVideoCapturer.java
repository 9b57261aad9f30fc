// Stand-in for WebRTC's camera capturer, so the call screen runs without the native library or a
// camera. CameraEventsHandler has no callbacks because the stand-in opens no camera.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {}

    /**
     * Answered on the capture thread of the SurfaceTextureHelper the capturer was initialized with.
     */
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean frontFacing);

        void onCameraSwitchError(String error);
    }

    void switchCamera(CameraSwitchHandler handler);
}
