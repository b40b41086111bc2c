// Stand-in for the WebRTC Android library (org.webrtc): what a capturer reports to its video source.
package org.webrtc;

/**
 * Lacks the library's onFrameCaptured(VideoFrame).
 */
public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();
}
