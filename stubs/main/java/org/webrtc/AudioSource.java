// Stand-in for the WebRTC Android library (org.webrtc): an audio source fed by the factory's audio device module.
package org.webrtc;

public class AudioSource extends MediaSource {
    private final MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }
}
