// Stand-in for WebRTC's media stream type, so the call screen compiles and runs without the native
// library. The stand-in never reports streams (tracks arrive through onTrack); the type only
// appears in the observer.
package org.webrtc;

public class MediaStream {}
