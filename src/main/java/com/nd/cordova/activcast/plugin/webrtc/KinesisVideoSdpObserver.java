/*
 * SdpObserver base that logs create and set results, with failures at error level; subclasses
 * override to act on them.
 */
package com.nd.cordova.activcast.plugin.webrtc;

import android.util.Log;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Logs every SDP result; subclasses act on the ones they need.
 */
public class KinesisVideoSdpObserver implements SdpObserver {
    private static final String TAG = "KinesisVideoSdpObserver";

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        // Only the type is logged, not the SDP text.
        Log.d(TAG, "onCreateSuccess(): SDP type " + sessionDescription.type);
    }

    @Override
    public void onSetSuccess() {
        Log.d(TAG, "onSetSuccess(): SDP");
    }

    @Override
    public void onCreateFailure(String error) {
        // The error string from WebRTC is logged as is, and nothing is retried.
        Log.e(TAG, "onCreateFailure(): SDP " + error);
    }

    @Override
    public void onSetFailure(String error) {
        Log.e(TAG, "onSetFailure(): SDP " + error);
    }
}
