// Stand-in for WebRTC's video encoder factory, so the call screen runs without the native media
// engine. Nothing is encoded.
package org.webrtc;

public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context shared, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}
}
