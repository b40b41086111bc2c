/*
 * Unit-tests the Kinesis signaling pieces outside the app. It covers a SignalingListener
 * dispatching socket text by message type, Event parsing of base64 payloads and Message
 * serialization for offers and answers. It also covers URL query encoding, the channel config
 * fetched from a local HTTP host, and preferH264's reordering of the video payload list.
 */
package com.nd.cordova.activcast.plugin.kinesis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.nd.cordova.activcast.plugin.kinesis.service.KinesisService;
import com.nd.cordova.activcast.plugin.kinesis.target34.PromKinesisClient;
import com.nd.cordova.activcast.plugin.kinesis.util.IceServerUtils;
import com.nd.cordova.activcast.plugin.kinesis.util.JsonHelper;
import com.nd.cordova.activcast.plugin.signaling.SignalingListener;
import com.nd.cordova.activcast.plugin.signaling.model.Event;
import com.nd.cordova.activcast.plugin.signaling.model.Message;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KinesisSignalingTest {
    /**
     * A two-line SDP used as offer and answer text; its CRLF endings must survive every round
     * trip.
     */
    private static final String SDP = "v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\n";

    /**
     * Builds the socket text the panel side sends: the payload JSON's UTF-8 bytes in base64, with
     * flags choosing the variant, so decoding of each variant is exercised.
     */
    private static String event(String type, String payloadJson, int flags) {
        return "{\"senderClientId\":\"panel\",\"messageType\":\"" + type + "\",\"messagePayload\":\""
                + Base64.encodeToString(payloadJson.getBytes(StandardCharsets.UTF_8), flags) + "\"}";
    }

    @Test
    public void socketTextIsDispatchedByTypeAndParsed() {
        List<Event> events = new ArrayList<>();
        StringBuilder kinds = new StringBuilder();
        // Records which callback each message reached, in order, and keeps the events for parsing.
        SignalingListener listener = new SignalingListener() {
            public void onSdpOffer(Event e) { kinds.append("offer,"); events.add(e); }
            public void onSdpAnswer(Event e) { kinds.append("answer,"); events.add(e); }
            public void onIceCandidate(Event e) { kinds.append("ice,"); events.add(e); }
            public void onError(Event e) { kinds.append("error,"); events.add(e); }
            public void onException(Exception e) { kinds.append("exception,"); }
        };
        listener.onMessage(event("SDP_OFFER", "{\"type\":\"offer\",\"sdp\":\"v=0\\r\\n\"}", Base64.NO_WRAP));
        // The CRLFs are written as JSON escapes, so the payload decodes back to the SDP exactly.
        listener.onMessage(event("SDP_ANSWER", "{\"type\":\"answer\",\"sdp\":\"" + SDP.replace("\r\n", "\\r\\n") + "\"}", Base64.NO_WRAP));
        // as PromKinesisClient encodes candidates: URL-safe (this one has a '-'), no padding
        listener.onMessage(event("ICE_CANDIDATE", "{\"candidate\":\"candidate:1 1 udp 2 10.0.0.1 5000 typ host generation 0 ufrag ?~\",\"sdpMid\":\"1\",\"sdpMLineIndex\":1}",
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        // A message type other than the SDP and ICE ones reaches onError.
        listener.onMessage(event("STATUS_RESPONSE", "{}", Base64.NO_WRAP));
        // A messageType that is not a string cannot be parsed, so onException is called and no
        // event is kept.
        listener.onMessage("{\"messageType\":[]}");
        assertEquals("offer,answer,ice,error,exception,", kinds.toString());

        assertEquals("panel", events.get(0).getSenderClientId());
        assertEquals("v=0\r\n", Event.parseOfferEvent(events.get(0)));
        assertEquals(SDP, Event.parseSdpEvent(events.get(1)));
        // The candidate must decode intact from the URL-safe, unpadded form.
        IceCandidate candidate = Event.parseIceCandidate(events.get(2));
        assertEquals("1", candidate.sdpMid);
        assertEquals(1, candidate.sdpMLineIndex);
        assertEquals("candidate:1 1 udp 2 10.0.0.1 5000 typ host generation 0 ufrag ?~", candidate.sdp);
        // The error event carries no candidate, so parsing it gives null rather than an exception.
        assertNull(Event.parseIceCandidate(events.get(3)));
    }

    @Test
    public void messagesCarryBase64SdpJson() throws Exception {
        // An offer Message is serialized through JsonHelper, then read as generic JSON to check
        // the field names.
        JSONObject offer = new JSONObject(JsonHelper.toJson(Message.createOfferMessage(
                new SessionDescription(SessionDescription.Type.OFFER, SDP), "me"), Message.class));
        assertEquals("SDP_OFFER", offer.getString("action"));
        assertEquals("me", offer.getString("senderClientId"));
        // The payload decodes with the default base64 flags into {type, sdp} JSON.
        JSONObject payload = new JSONObject(new String(Base64.decode(offer.getString("messagePayload"), Base64.DEFAULT)));
        assertEquals("offer", payload.getString("type"));
        assertEquals(SDP, payload.getString("sdp"));

        JSONObject answer = new JSONObject(JsonHelper.toJson(Message.createAnswerMessage(
                new SessionDescription(SessionDescription.Type.ANSWER, SDP), false, "panel"), Message.class));
        assertEquals("SDP_ANSWER", answer.getString("action"));
        assertEquals("panel", answer.getString("recipientClientId"));
        // The answer's sender is the service's UUID, not the given "panel", which goes to
        // recipientClientId.
        assertEquals(KinesisService.getUUID(), answer.getString("senderClientId"));
        // what the receiver sends back is read the same way
        Event echoed = JsonHelper.fromJson("{\"messageType\":\"SDP_ANSWER\",\"messagePayload\":\""
                + answer.getString("messagePayload") + "\"}", Event.class);
        // An event built from that payload parses back to the same SDP.
        assertEquals(SDP, Event.parseSdpEvent(echoed));
    }

    @Test
    public void urlEncodeQueryEncodesValuesOnly() {
        // Only values are percent-encoded: colons, slashes and the space become %3A, %2F and %20,
        // while ?, = and & stay.
        assertEquals("wss://h.example/?X-Amz-ChannelARN=arn%3Aaws%3Akinesisvideo%3Ar%3A1%3Achannel%2Fc%2F1&X-Amz-ClientId=a%20b",
                KinesisService.urlEncodeQuery("wss://h.example/?X-Amz-ChannelARN=arn:aws:kinesisvideo:r:1:channel/c/1&X-Amz-ClientId=a b").toString());
        // A URL without a query comes back unchanged.
        assertEquals("ws://h.example/", KinesisService.urlEncodeQuery("ws://h.example/").toString());
    }

    @Test
    public void channelConfigFromHost() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back below for setKUrl.
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/channel", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            // Echoes the raw query inside signedUri, with & turned into commas, so the test can
            // see which parameters getChannel sent.
            byte[] body = ("{\"signedUri\":\"ws://s/?q=" + query.replace("&", ",") + "\",\"stunServer\":{\"uris\":[\"stun:s:3478\"]},"
                    + "\"turnServers\":[{\"uris\":[\"turn:t:3478\",\"turns:t:443\"],\"username\":\"u\",\"password\":\"p\"}]}").getBytes(StandardCharsets.UTF_8);
            // Only panelId=known gets 200; any other panel gets 404 with the same body.
            exchange.sendResponseHeaders(query.contains("panelId=known") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        host.start();
        try {
            // Points KinesisService at this host before any getChannel call.
            KinesisService.setKUrl("http://127.0.0.1:" + host.getAddress().getPort() + "/");
            ChannelConfig config = KinesisService.getChannel("known");
            // The query carried panelId and then clientId, set to the service UUID.
            assertEquals("ws://s/?q=panelId=known,clientId=" + KinesisService.getUUID(), config.getSignedUri());
            assertEquals("[stun:s:3478]", config.getStunServer().getUris().toString());
            IceServerConfig turn = config.getTurnServers().get(0);
            assertEquals("turn:t:3478 u p", turn.getUris().get(0) + " " + turn.getUsername() + " " + turn.getPassword());
            // mapForPeer keeps every URI of a TURN entry as the urls of one ICE server.
            assertEquals(Arrays.asList("turn:t:3478", "turns:t:443"), IceServerUtils.mapForPeer(config.getTurnServers()).get(0).urls);
            try {
                KinesisService.getChannel("unknown");
                fail();
            } catch (IOException expected) {
                // A 404 surfaces as an IOException whose message names the status.
                assertTrue(expected.getMessage().contains("404"));
            }
        } finally {
            // Stops the host even when an assert failed.
            host.stop(0);
        }
    }

    @Test
    public void preferH264MovesH264PayloadFirst() {
        // the form of the org.webrtc stand-in's offer: video section, then audio
        String sdp = "v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96 97 98 102 103\r\na=rtpmap:96 VP8/90000\r\na=rtpmap:97 rtx/90000\r\n"
                + "a=fmtp:97 apt=96\r\na=rtpmap:98 VP9/90000\r\na=rtpmap:102 H264/90000\r\na=fmtp:102 packetization-mode=1\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2\r\n";
        // Payload 102, the one with the H264 rtpmap, moves to the front; the others keep their
        // order, and nothing else in the SDP changes.
        assertEquals(sdp.replace("SAVPF 96 97 98 102 103", "SAVPF 102 96 97 98 103"), PromKinesisClient.preferH264(sdp));
        String noH264 = "v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=rtpmap:96 VP8/90000\r\n";
        // Without an H264 rtpmap, the SDP is returned as is.
        assertEquals(noH264, PromKinesisClient.preferH264(noH264));
    }
}
