// Stand-in for the WebRTC Android library (org.webrtc): a video source a capturer feeds.
package org.webrtc;

public class VideoSource extends MediaSource {
    private final boolean isScreencast;
    /**
     * Only the state changes here; the library's observer also passes captured frames on to the
     * source.
     */
    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            state = success ? State.LIVE : State.ENDED;
        }

        @Override
        public void onCapturerStopped() {
            state = State.ENDED;
        }
    };

    VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
        state = State.INITIALIZING;
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }
}
