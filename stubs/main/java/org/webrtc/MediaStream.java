// Stand-in for the WebRTC Android library (org.webrtc): a labelled set of audio and video tracks.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<>();
    public final List<VideoTrack> videoTracks = new ArrayList<>();
    private final String id;
    private boolean disposed;

    /**
     * Keeps the id string it is given, unlike WebRTC, whose MediaStream wraps a native stream
     * pointer and reads the id from native code.
     */
    MediaStream(String id) {
        this.id = id;
    }

    public boolean addTrack(AudioTrack track) {
        checkMediaStreamExists();
        if (audioTracks.contains(track)) {
            return false;
        }
        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        checkMediaStreamExists();
        if (videoTracks.contains(track)) {
            return false;
        }
        return videoTracks.add(track);
    }

    public boolean removeTrack(AudioTrack track) {
        checkMediaStreamExists();
        return audioTracks.remove(track);
    }

    public boolean removeTrack(VideoTrack track) {
        checkMediaStreamExists();
        return videoTracks.remove(track);
    }

    /**
     * Tracks still in the stream are removed and disposed with it.
     */
    public void dispose() {
        checkMediaStreamExists();
        while (!audioTracks.isEmpty()) {
            AudioTrack track = audioTracks.get(0);
            removeTrack(track);
            track.dispose();
        }
        while (!videoTracks.isEmpty()) {
            VideoTrack track = videoTracks.get(0);
            removeTrack(track);
            track.dispose();
        }
        disposed = true;
    }

    public String getId() {
        checkMediaStreamExists();
        return id;
    }

    @Override
    public String toString() {
        return "[" + getId() + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
    }

    private void checkMediaStreamExists() {
        if (disposed) {
            throw new IllegalStateException("MediaStream has been disposed.");
        }
    }
}
