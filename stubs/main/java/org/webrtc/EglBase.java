// Stand-in for the WebRTC Android library (org.webrtc): an EGL context holder (no GL in this process).
package org.webrtc;

public interface EglBase {
    interface Context {
    }

    /**
     * This stub creates no EGL context: Context is an empty marker, unlike the library's create().
     */
    static EglBase create() {
        return new EglBase() {
            private final Context context = new Context() {
            };
            private boolean released;

            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public synchronized void release() {
                if (released) {
                    throw new RuntimeException("This object has been released");
                }
                released = true;
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
