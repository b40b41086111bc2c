/*
 * Builds outgoing signaling messages from local session descriptions. The factories fill in
 * action, recipient and sender, and encodeSdp wraps the SDP as base64 JSON.
 * SignalingServiceWebSocketClient then serializes the Message to a text frame.
 */
package com.nd.cordova.activcast.plugin.signaling.model;

import android.util.Base64;

import com.nd.cordova.activcast.plugin.kinesis.service.KinesisService;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

import java.nio.charset.StandardCharsets;

/**
 * One message sent to the signaling service as a JSON text frame:
 * {"action":"SDP_OFFER","recipientClientId":"","senderClientId":"id","messagePayload":"<base64>"}.
 * action is SDP_OFFER, SDP_ANSWER or ICE_CANDIDATE.
 */
public class Message {
    private String action;
    private String recipientClientId;
    private String senderClientId;
    private String messagePayload;

    /**
     * Fields are stored as given and no argument is checked, so null and empty strings pass
     * through.
     */
    public Message(String action, String recipientClientId, String senderClientId, String messagePayload) {
        this.action = action;
        this.recipientClientId = recipientClientId;
        this.senderClientId = senderClientId;
        this.messagePayload = messagePayload;
    }

    /**
     * A viewer's offer goes to the channel's master, so it names no recipient.
     */
    public static Message createOfferMessage(SessionDescription sessionDescription, String clientId) {
        return new Message("SDP_OFFER", "", clientId, encodeSdp(sessionDescription));
    }

    /**
     * A master's answer carries no sender id; a viewer's carries this client's id.
     */
    public static Message createAnswerMessage(SessionDescription sessionDescription, boolean master, String recipientClientId) {
        return new Message("SDP_ANSWER", recipientClientId, master ? "" : KinesisService.getUUID(),
                encodeSdp(sessionDescription));
    }

    /**
     * Base64 (no line wraps) of {"type":"offer"|"answer","sdp":"..."}.
     */
    private static String encodeSdp(SessionDescription sessionDescription) {
        JSONObject json = new JSONObject();
        try {
            // canonicalForm gives the lowercase name, e.g. "offer". On the receiving side, Event
            // reads only the sdp key.
            json.put("type", sessionDescription.type.canonicalForm());
            json.put("sdp", sessionDescription.description);
        } catch (JSONException e) {
            // Rethrown unchecked so callers of the factories need no try block.
            throw new IllegalArgumentException(e);
        }
        // NO_WRAP keeps the payload on one line; the default flags would insert a newline every 76
        // characters.
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
