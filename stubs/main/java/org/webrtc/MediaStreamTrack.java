// Stand-in for the WebRTC Android library (org.webrtc): a track that can be enabled, disabled and disposed.
package org.webrtc;

public class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    private final String id;
    private final String kind;
    private volatile boolean enabled = true;
    private volatile boolean disposed;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        checkMediaStreamTrackExists();
        return id;
    }

    public String kind() {
        checkMediaStreamTrackExists();
        return kind;
    }

    public boolean enabled() {
        checkMediaStreamTrackExists();
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        checkMediaStreamTrackExists();
        enabled = enable;
        // Always true here; the library returns whether the enabled flag actually changed.
        return true;
    }

    public void dispose() {
        checkMediaStreamTrackExists();
        disposed = true;
    }

    private void checkMediaStreamTrackExists() {
        if (disposed) {
            throw new IllegalStateException("MediaStreamTrack has been disposed.");
        }
    }
}
