// Stand-in for WebRTC's session description observer, so the call screen runs without the native
// library. The stand-in peer connection calls it on its own background thread.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription description);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
