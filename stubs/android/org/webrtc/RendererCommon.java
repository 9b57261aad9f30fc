// Stand-in for WebRTC's renderer types, so the call screen runs without the native renderer.
// RendererEvents has no callbacks because the stand-in renders no frames.
package org.webrtc;

public class RendererCommon {
    public enum ScalingType { SCALE_ASPECT_FILL }

    public interface RendererEvents {}
}
