// Stand-in for the WebRTC Android library (org.webrtc): an audio track on an AudioSource.
package org.webrtc;

/**
 * Lacks the library's setVolume.
 */
public class AudioTrack extends MediaStreamTrack {
    private final AudioSource source;

    AudioTrack(String id, AudioSource source) {
        super(id, AUDIO_TRACK_KIND);
        this.source = source;
    }
}
