// Stand-in for the WebRTC Android library (org.webrtc): a video track on a VideoSource.
package org.webrtc;

/**
 * No addSink or removeSink here, unlike the library's track.
 */
public class VideoTrack extends MediaStreamTrack {
    private final VideoSource source;

    VideoTrack(String id, VideoSource source) {
        super(id, VIDEO_TRACK_KIND);
        this.source = source;
    }
}
