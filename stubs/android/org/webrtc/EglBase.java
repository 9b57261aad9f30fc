// Stand-in for WebRTC's EGL wrapper, so the call screen runs without native code or a GPU. No EGL
// context is created; the context object only gets passed around.
package org.webrtc;

public class EglBase {
    public static class Context {}

    private final Context context = new Context();

    public static EglBase create() { return new EglBase(); }

    public Context getEglBaseContext() { return context; }

    public void release() {}
}
