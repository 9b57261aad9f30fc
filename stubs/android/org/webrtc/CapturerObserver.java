// Stand-in for WebRTC's capturer observer, so the call screen runs without the native media
// engine. The stand-in capturer produces no frames, so there is nothing to observe.
package org.webrtc;

public interface CapturerObserver {}
