// Stand-in for the WebRTC Android library (org.webrtc): a media source with a state.
package org.webrtc;

public class MediaSource {
    public enum State {
        INITIALIZING,
        LIVE,
        ENDED,
        MUTED
    }

    /**
     * Starts LIVE here; the library reads the native source's state.
     */
    volatile State state = State.LIVE;
    private volatile boolean disposed;

    public State state() {
        checkMediaSourceExists();
        return state;
    }

    public void dispose() {
        checkMediaSourceExists();
        disposed = true;
    }

    void checkMediaSourceExists() {
        if (disposed) {
            throw new IllegalStateException("MediaSource has been disposed.");
        }
    }
}
