/*
 * Base for signaling handlers. Subclasses provide the Signaling callbacks, and the socket client
 * calls onMessage once per received text frame, on its executor and one frame at a time.
 */
package com.nd.cordova.activcast.plugin.signaling;

import android.util.Log;

import com.nd.cordova.activcast.plugin.kinesis.util.JsonHelper;
import com.nd.cordova.activcast.plugin.signaling.model.Event;

/**
 * Turns each text message of the signaling socket into an Event and hands it to the callback of
 * its message type. Other types go to onError, unreadable messages to onException.
 */
public abstract class SignalingListener implements Signaling {
    private static final String TAG = "SignalingListener";

    public void onMessage(String message) {
        Event event;
        try {
            // Any RuntimeException while parsing goes to onException and the frame is dropped, so
            // a malformed frame never reaches a type callback.
            event = JsonHelper.fromJson(message, Event.class);
        } catch (RuntimeException e) {
            onException(e);
            return;
        }
        if (event == null || event.getMessageType() == null) {
            // Empty frames are not events.
            Log.d(TAG, "Ignored signaling message: " + message);
            return;
        }
        // Types match exactly, so a lowercase "sdp_offer" goes to onError.
        switch (event.getMessageType()) {
            case "SDP_OFFER":
                onSdpOffer(event);
                break;
            case "SDP_ANSWER":
                onSdpAnswer(event);
                break;
            case "ICE_CANDIDATE":
                onIceCandidate(event);
                break;
            default:
                onError(event);
        }
    }
}
