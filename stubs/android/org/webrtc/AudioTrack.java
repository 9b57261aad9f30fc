// Stand-in for WebRTC's audio track, so the call screen runs without the native media engine.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack() {}

    public void setVolume(double volume) {}
}
