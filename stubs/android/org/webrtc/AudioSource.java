// Stand-in for WebRTC's audio source, so the call screen runs without the native media engine.
// No microphone is opened and no audio flows.
package org.webrtc;

public class AudioSource {
    AudioSource() {}

    public void dispose() {}
}
