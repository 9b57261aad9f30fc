// Stand-in for WebRTC's RTP transceiver, so the call screen runs without the native library. The
// stand-in peer connection passes one to onTrack for each remote m-line.
package org.webrtc;

public class RtpTransceiver {
    private final RtpReceiver receiver;

    RtpTransceiver(RtpReceiver receiver) { this.receiver = receiver; }

    public RtpReceiver getReceiver() { return receiver; }
}
