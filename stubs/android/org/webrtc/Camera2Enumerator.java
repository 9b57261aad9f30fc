// Stand-in for WebRTC's Camera2 enumerator, so the call screen runs without the native library.
// It lists the cameras Android's CameraManager reports; its capturers open no camera and produce
// no frames.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import java.util.Arrays;

public class Camera2Enumerator {
    private final CameraManager cameras;

    public Camera2Enumerator(Context context) { cameras = context.getSystemService(CameraManager.class); }

    /** An inaccessible camera service counts as no cameras. */
    public String[] getDeviceNames() {
        try { return cameras.getCameraIdList(); } catch (CameraAccessException error) { return new String[0]; }
    }

    public boolean isFrontFacing(String deviceName) {
        try {
            Integer facing = cameras.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
            return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        } catch (CameraAccessException error) { return false; }
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler events) {
        return new Capturer(deviceName);
    }

    private class Capturer implements CameraVideoCapturer {
        private String deviceName;
        private SurfaceTextureHelper helper;

        Capturer(String deviceName) { this.deviceName = deviceName; }

        @Override public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) { this.helper = helper; }

        @Override public void startCapture(int width, int height, int framerate) {}

        @Override public void stopCapture() {}

        @Override public void dispose() {}

        /** Moves to the next camera in the enumerator's list and answers on the capture thread. */
        @Override public void switchCamera(CameraSwitchHandler handler) {
            helper.thread.execute(() -> {
                String[] names = getDeviceNames();
                if (names.length < 2) { handler.onCameraSwitchError("No camera to switch to"); return; }
                deviceName = names[(Arrays.asList(names).indexOf(deviceName) + 1) % names.length];
                handler.onCameraSwitchDone(isFrontFacing(deviceName));
            });
        }
    }
}
