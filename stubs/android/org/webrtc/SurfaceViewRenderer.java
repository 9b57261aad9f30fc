// Stand-in for WebRTC's video renderer view, so the call screen runs without native code or a GPU.
// It is a plain SurfaceView that draws nothing; the renderer settings are accepted and ignored.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView {
    public SurfaceViewRenderer(Context context) { super(context); }

    public void init(EglBase.Context shared, RendererCommon.RendererEvents events) {}

    public void setMirror(boolean mirror) {}

    public void setScalingType(RendererCommon.ScalingType scalingType) {}

    public void setEnableHardwareScaler(boolean enabled) {}

    public void release() {}
}
