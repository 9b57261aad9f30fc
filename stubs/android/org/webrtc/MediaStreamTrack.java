// Stand-in for WebRTC's media track, so the call screen runs without the native media engine.
// No media flows, so enabling or disposing a track changes nothing.
package org.webrtc;

public class MediaStreamTrack {
    MediaStreamTrack() {}

    public void setEnabled(boolean enabled) {}

    public void dispose() {}
}
