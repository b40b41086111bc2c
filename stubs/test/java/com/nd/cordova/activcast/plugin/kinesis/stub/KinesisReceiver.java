// Stands in for the Kinesis receiver on a panel: the master of the panel's signaling channel, which
// answers the phone's offer as the other WebRTC peer (through the org.webrtc stand-in), keeps the
// data-channel commands the phone sends and sends the panel's own commands.
package com.nd.cordova.activcast.plugin.kinesis.stub;

import android.util.Log;

import com.nd.cordova.activcast.plugin.webrtc.KinesisVideoPeerConnection;
import com.nd.cordova.activcast.plugin.webrtc.KinesisVideoSdpObserver;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * On the phone's SDP_OFFER it makes a peer connection with its own data channel (the phone reads
 * commands only on channels it receives), answers, and trades ICE candidates through signaling.
 * Commands the phone sends on its channel ({"cmd":"request","data":"{...}"}, screen_orientation_changed,
 * exit_to_waiting_room, stop) are kept in order; send(cmd) sends {"cmd":cmd} on its own channel.
 */
public final class KinesisReceiver {
    private static final String TAG = "KinesisReceiver";
    public final String panelId;
    /** Every data-channel message the phone sent this panel, as received. */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    /** The SDP of the phone's last offer. */
    public volatile String offer;
    private final String uri;
    private volatile WebSocketClient socket;
    private PeerConnectionFactory factory;
    private volatile PeerConnection peer;
    private volatile DataChannel channel;
    private volatile String viewer;

    KinesisReceiver(String panelId, String uri) {
        this.panelId = panelId;
        this.uri = uri;
    }

    /** The peer connection of the last offer, or null. */
    public PeerConnection peer() {
        return peer;
    }

    /** Sends {"cmd":cmd} to the phone; false when no channel to it is open. */
    public boolean send(String cmd) {
        DataChannel c = channel;
        String text = "{\"cmd\":\"" + cmd + "\"}";
        boolean open = c != null && c.state() == DataChannel.State.OPEN;
        event(open ? "-> " + text : "no channel open to the phone, " + cmd + " not sent");
        return open && c.send(new DataChannel.Buffer(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), false));
    }

    /** Connects to signaling as the channel's master. */
    synchronized void online() {
        if (socket != null && socket.isOpen()) {
            return;
        }
        socket = new WebSocketClient(URI.create(uri)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                event("online on Kinesis");
            }

            @Override
            public void onMessage(String text) {
                receive(text);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.d(TAG, panelId + " signaling closed " + code + " " + reason);
            }

            @Override
            public void onError(Exception e) {
                Log.w(TAG, panelId + " signaling error", e);
            }
        };
        try {
            if (!socket.connectBlocking(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("receiver " + panelId + " could not reach signaling");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Leaves signaling (the channel stays: offers then reach nobody) and ends its peer. */
    public synchronized void offline() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        endPeer();
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
    }

    private void receive(String text) {
        try {
            JSONObject e = new JSONObject(text);
            String type = e.getString("messageType");
            JSONObject payload = new JSONObject(new String(Base64.getDecoder().decode(
                    e.getString("messagePayload").replace('-', '+').replace('_', '/')), StandardCharsets.UTF_8));
            if ("SDP_OFFER".equals(type)) {
                offer(e.getString("senderClientId"), payload.getString("sdp"));
            } else if ("ICE_CANDIDATE".equals(type) && peer != null) {
                peer.addIceCandidate(new IceCandidate(payload.optString("sdpMid"), payload.optInt("sdpMLineIndex"),
                        payload.getString("candidate")));
            }
        } catch (JSONException | IllegalArgumentException ex) {
            Log.w(TAG, "bad signaling event " + text, ex);
        }
    }

    private synchronized void offer(String from, String sdp) {
        endPeer();
        viewer = from;
        offer = sdp;
        Kinesis.offered(this);
        String video = "";
        for (String line : sdp.split("\r\n")) {
            video = video.isEmpty() && line.startsWith("m=video") ? line : video;
        }
        event("offer from the phone, " + (sdp.split("\r\nm=", -1).length - 1) + " m= sections, " + video);
        if (factory == null) {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                    .builder(RuntimeEnvironment.getApplication()).createInitializationOptions());
            factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        }
        PeerConnection pc = factory.createPeerConnection(new PeerConnection.RTCConfiguration(Collections.emptyList()),
                new KinesisVideoPeerConnection() {
                    @Override
                    public void onIceCandidate(IceCandidate c) {
                        try {
                            signal("ICE_CANDIDATE", new JSONObject().put("candidate", c.sdp).put("sdpMid", c.sdpMid)
                                    .put("sdpMLineIndex", c.sdpMLineIndex));
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                    }

                    @Override
                    public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                        event("ICE " + state);
                    }

                    @Override
                    public void onDataChannel(DataChannel dc) {
                        event("data channel '" + dc.label() + "' from the phone open");
                        dc.registerObserver(new DataChannel.Observer() {
                            public void onBufferedAmountChange(long previous) {
                            }

                            public void onStateChange() {
                            }

                            public void onMessage(DataChannel.Buffer buffer) {
                                byte[] bytes = new byte[buffer.data.remaining()];
                                buffer.data.get(bytes);
                                String text = new String(bytes, StandardCharsets.UTF_8);
                                commands.add(text);
                                event("<- " + text);
                            }
                        });
                    }
                });
        peer = pc;
        channel = pc.createDataChannel("panel", new DataChannel.Init());
        pc.setRemoteDescription(new KinesisVideoSdpObserver(), new SessionDescription(SessionDescription.Type.OFFER, sdp));
        pc.createAnswer(new KinesisVideoSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription answer) {
                pc.setLocalDescription(new KinesisVideoSdpObserver(), answer);
                try {
                    signal("SDP_ANSWER", new JSONObject().put("type", "answer").put("sdp", answer.description));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }, new MediaConstraints());
    }

    private void endPeer() {
        PeerConnection pc = peer;
        if (pc != null) {
            peer = null;
            channel = null;
            pc.dispose();
        }
    }

    private void signal(String action, JSONObject payload) throws JSONException {
        WebSocketClient s = socket;
        if (s != null && s.isOpen()) {
            s.send(new JSONObject().put("action", action).put("recipientClientId", viewer).put("messagePayload",
                    Base64.getEncoder().encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8))).toString());
        }
    }

    private void event(String what) {
        Kinesis.event("kinesis " + panelId + (what.startsWith("<-") || what.startsWith("->") ? " " : ": ") + what);
    }
}
