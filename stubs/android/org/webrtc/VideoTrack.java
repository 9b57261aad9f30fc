// Stand-in for WebRTC's video track, so the call screen runs without the native media engine.
// No frames exist, so a sink added here never receives any.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    VideoTrack() {}

    public void addSink(SurfaceViewRenderer sink) {}
}
