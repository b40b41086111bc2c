/*
 * Base PeerConnection.Observer that only writes each WebRTC callback and its argument to the debug
 * log under one tag. Subclasses override the callbacks they handle, and calling super keeps the
 * log line.
 */
package com.nd.cordova.activcast.plugin.webrtc;

import android.util.Log;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

import java.util.Arrays;

/**
 * Logs every peer connection event; subclasses act on the ones they need.
 */
public class KinesisVideoPeerConnection implements PeerConnection.Observer {
    private static final String TAG = "KinesisVideoPeerConnection";

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        Log.d(TAG, "onSignalingChange(): " + signalingState);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        Log.d(TAG, "onIceConnectionChange(): " + iceConnectionState);
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
        Log.d(TAG, "onIceConnectionReceivingChange(): " + receiving);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        Log.d(TAG, "onIceGatheringChange(): " + iceGatheringState);
    }

    /**
     * Only logged here: local candidates go nowhere unless a subclass overrides this to forward
     * them over signaling.
     */
    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        Log.d(TAG, "onIceCandidate(): " + iceCandidate);
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        // Arrays.toString prints each candidate, or "null" for a null array.
        Log.d(TAG, "onIceCandidatesRemoved(): " + Arrays.toString(iceCandidates));
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        // Streams added by the remote peer are only logged; nothing is attached to a renderer
        // here.
        Log.d(TAG, "onAddStream(): " + mediaStream);
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        Log.d(TAG, "onRemoveStream(): " + mediaStream);
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        Log.d(TAG, "onDataChannel(): " + dataChannel);
    }

    @Override
    public void onRenegotiationNeeded() {
        // Only logged, and no new offer is created here.
        Log.d(TAG, "onRenegotiationNeeded()");
    }
}
