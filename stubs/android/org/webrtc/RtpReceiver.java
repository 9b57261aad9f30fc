// Stand-in for WebRTC's RTP receiver, so the call screen runs without the native library. It
// holds the remote track the stand-in peer connection made for one m-line.
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) { this.track = track; }

    public MediaStreamTrack track() { return track; }
}
