/*
 * Holds one received signaling message and decodes its base64 payload. SignalingListener parses
 * the frame into an Event and routes it by messageType. The static parse methods then turn the
 * payload into an SDP string or an IceCandidate, all through decodePayload, which returns null
 * rather than throwing.
 */
package com.nd.cordova.activcast.plugin.signaling.model;

import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

import java.nio.charset.StandardCharsets;

/**
 * One message received from the signaling service, e.g.
 * {"senderClientId":"x","messageType":"SDP_ANSWER","messagePayload":"<base64 JSON>"}.
 * messageType is SDP_OFFER, SDP_ANSWER, ICE_CANDIDATE, or another type (STATUS_RESPONSE,
 * GO_AWAY, ...) that is reported as an error.
 */
public class Event {
    private static final String TAG = "Event";

    private String senderClientId;
    private String messageType;
    private String messagePayload;

    public String getSenderClientId() {
        return senderClientId;
    }

    public String getMessageType() {
        return messageType;
    }

    /**
     * The sdp of an offer event, whose payload is base64 of {"type":"offer","sdp":"..."}.
     */
    public static String parseOfferEvent(Event offerEvent) {
        // Offers and answers share the same payload layout, so this only delegates.
        return parseSdpEvent(offerEvent);
    }

    /**
     * The sdp of an offer or answer event ({"type":"answer","sdp":"..."}), or null if the payload
     * holds none.
     */
    public static String parseSdpEvent(Event sdpEvent) {
        JSONObject json = decodePayload(sdpEvent);
        // optString with a null fallback yields null, not an empty string, when the JSON has no
        // sdp key.
        return json == null ? null : json.optString("sdp", null);
    }

    /**
     * The candidate of an ICE_CANDIDATE event, whose payload is base64 of
     * {"candidate":"candidate:...","sdpMid":"0","sdpMLineIndex":0}; null if it holds none.
     */
    public static IceCandidate parseIceCandidate(Event event) {
        JSONObject json = decodePayload(event);
        // sdpMid may be absent, and optString then gives an empty string, while a missing
        // candidate or line index returns null.
        if (json == null || !json.has("candidate") || !json.has("sdpMLineIndex")) {
            return null;
        }
        return new IceCandidate(json.optString("sdpMid"), json.optInt("sdpMLineIndex"),
                json.optString("candidate"));
    }

    /**
     * Standard and URL-safe base64 are both read, with or without padding.
     */
    private static JSONObject decodePayload(Event event) {
        if (event == null || event.messagePayload == null) {
            return null;
        }
        try {
            // Maps the URL-safe alphabet onto the standard one, e.g. "ab-_" becomes "ab+/", so one
            // decoder reads both.
            String base64 = event.messagePayload.replace('-', '+').replace('_', '/');
            return new JSONObject(new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException e) {
            Log.e(TAG, "Bad payload in " + event, e);
            return null;
        }
    }

    @Override
    public String toString() {
        return "Event{senderClientId=" + senderClientId + ", messageType=" + messageType
                + ", messagePayload=" + messagePayload + "}";
    }
}
