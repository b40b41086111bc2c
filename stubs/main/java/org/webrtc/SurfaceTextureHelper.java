// Stand-in for the WebRTC Android library (org.webrtc): the capture thread a capturer delivers on.
package org.webrtc;

import android.os.Handler;
import android.os.HandlerThread;

public class SurfaceTextureHelper {
    private final HandlerThread thread;
    private final Handler handler;
    private boolean disposed;

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        // The shared EGL context is ignored: only the handler thread is made, with no EGL or
        // texture setup.
        HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        return new SurfaceTextureHelper(thread);
    }

    private SurfaceTextureHelper(HandlerThread thread) {
        this.thread = thread;
        this.handler = new Handler(thread.getLooper());
    }

    public Handler getHandler() {
        return handler;
    }

    public synchronized void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        thread.quitSafely();
    }
}
