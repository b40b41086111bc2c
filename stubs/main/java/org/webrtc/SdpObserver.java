// Stand-in for the WebRTC Android library (org.webrtc): results of createOffer/createAnswer/set*Description.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
