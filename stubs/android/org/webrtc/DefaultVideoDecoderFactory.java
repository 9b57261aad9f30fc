// Stand-in for WebRTC's video decoder factory, so the call screen runs without the native media
// engine. Nothing is decoded.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context shared) {}
}
