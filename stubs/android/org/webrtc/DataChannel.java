// Stand-in for WebRTC's data channel type, so the call screen compiles and runs without the native
// library. The stand-in never opens a data channel; the type only appears in the observer.
package org.webrtc;

public class DataChannel {}
