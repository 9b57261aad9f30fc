// Stand-in for WebRTC's media constraints, so the call screen runs without the native library.
// The app only passes empty constraints.
package org.webrtc;

public class MediaConstraints {}
