package com.nd.cordova.activcast.plugin.kinesis.target34;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * The media a Kinesis session sends: the capture services feed the sources, the peer sends the
 * tracks. All four are null until the session's channel config has been applied.
 */
public interface IVideoStreamer {

    VideoSource getVideoSource();

    VideoTrack getVideoTrack();

    AudioSource getAudioSource();

    AudioTrack getAudioTrack();
}
