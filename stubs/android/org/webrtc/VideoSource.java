// Stand-in for WebRTC's video source, so the call screen runs without the native media engine.
package org.webrtc;

public class VideoSource {
    VideoSource() {}

    public CapturerObserver getCapturerObserver() { return new CapturerObserver() {}; }

    public void dispose() {}
}
