// Stand-in for WebRTC's session description, so the call screen runs without the native library.
package org.webrtc;

public class SessionDescription {
    public enum Type { OFFER, ANSWER }

    public final String description;

    public SessionDescription(Type type, String description) { this.description = description; }
}
