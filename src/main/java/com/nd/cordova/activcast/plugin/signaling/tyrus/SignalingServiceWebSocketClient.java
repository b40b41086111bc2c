/*
 * Owns the one WebSocket session to the signaling service. Outgoing Messages are serialized and
 * written synchronously under the client's lock. Incoming text frames arrive on the socket's
 * thread and are queued in inbox, and a single executor task feeds them to
 * SignalingListener.onMessage in arrival order. The session field is shared by the connecting
 * thread, callers of send and disconnect, and the socket callbacks.
 */
package com.nd.cordova.activcast.plugin.signaling.tyrus;

import android.util.Log;

import com.nd.cordova.activcast.plugin.kinesis.util.JsonHelper;
import com.nd.cordova.activcast.plugin.signaling.SignalingListener;
import com.nd.cordova.activcast.plugin.signaling.model.Message;

import org.glassfish.tyrus.client.ClientManager;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

/**
 * The signaling WebSocket. The constructor connects and returns once the socket is open, or
 * failed (reported to onException; isOpen is then false). Messages go out as JSON text frames;
 * received text frames are handed to the listener on the executor, one at a time and in order.
 */
public class SignalingServiceWebSocketClient {
    private static final String TAG = "SignalingWebSocket";

    private final SignalingListener signalingListener;
    private final ExecutorService executorService;
    /**
     * Frames waiting for the listener, guarded by this deque's own monitor, which also guards
     * draining.
     */
    private final ArrayDeque<String> inbox = new ArrayDeque<>();
    /**
     * True while a drain task is scheduled or running, so at most one task delivers frames at a
     * time.
     */
    private boolean draining = false;
    /**
     * Volatile because it is written on the constructing thread and read on sender and callback
     * threads.
     */
    private volatile Session session;

    public SignalingServiceWebSocketClient(String uri, SignalingListener signalingListener, ExecutorService executorService) {
        this.signalingListener = signalingListener;
        this.executorService = executorService;
        Log.d(TAG, "Connecting to " + uri);
        try {
            session = ClientManager.createClient().connectToServer(new Endpoint() {
                @Override
                public void onOpen(Session session, EndpointConfig config) {
                    session.addMessageHandler(new MessageHandler.Whole<String>() {
                        @Override
                        public void onMessage(String message) {
                            receive(message);
                        }
                    });
                }

                @Override
                public void onClose(Session session, CloseReason closeReason) {
                    Log.d(TAG, "Signaling socket closed: " + closeReason);
                }

                @Override
                public void onError(Session session, Throwable thr) {
                    Log.e(TAG, "Signaling socket error", thr);
                    // Throwables that are not Exceptions, such as Errors, are wrapped because
                    // onException takes an Exception.
                    SignalingServiceWebSocketClient.this.signalingListener.onException(
                            thr instanceof Exception ? (Exception) thr : new Exception(thr));
                }
            }, ClientEndpointConfig.Builder.create().build(), new URI(uri));
        } catch (Exception e) {
            Log.e(TAG, "Signaling connect failed", e);
            // session stays null here, so isOpen returns false and every later send is dropped.
            signalingListener.onException(e);
        }
    }

    public boolean isOpen() {
        Session s = session;
        return s != null && s.isOpen();
    }

    public void sendSdpOffer(Message offer) {
        send(offer);
    }

    public void sendSdpAnswer(Message answer) {
        send(answer);
    }

    public void sendIceCandidate(Message candidate) {
        send(candidate);
    }

    public void disconnect() {
        Session s = session;
        if (s == null) {
            return;
        }
        try {
            // The field is not cleared; isOpen turns false through the session's own state, and
            // onClose logs the reason.
            s.close();
        } catch (Exception e) {
            Log.e(TAG, "Signaling close failed", e);
        }
    }

    /**
     * Sent on the calling thread, so messages leave in the order they are sent.
     */
    private synchronized void send(Message message) {
        if (!isOpen()) {
            Log.e(TAG, "Signaling socket not open, message dropped");
            return;
        }
        String json = JsonHelper.toJson(message, Message.class);
        try {
            session.getBasicRemote().sendText(json);
            Log.d(TAG, "Sent " + json);
        } catch (Exception e) {
            Log.e(TAG, "Signaling send failed", e);
            // A failed send is reported, not retried, and the message is lost.
            signalingListener.onException(e);
        }
    }

    /**
     * Runs on the socket's thread. Example: frames A and B arrive while no task runs. A sets
     * draining and schedules one task, B is only queued, and that task delivers A then B.
     */
    private void receive(String message) {
        synchronized (inbox) {
            inbox.add(message);
            if (draining) {
                return;
            }
            draining = true;
        }
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    String next;
                    synchronized (inbox) {
                        next = inbox.poll();
                        // Clearing draining under the same lock as the poll means a frame queued
                        // right after this sees draining false and schedules a new task, so no
                        // frame is left waiting.
                        if (next == null) {
                            draining = false;
                            return;
                        }
                    }
                    try {
                        signalingListener.onMessage(next);
                    } catch (RuntimeException e) {
                        // One failed frame must not stop the ones after it.
                        signalingListener.onException(e);
                    }
                }
            }
        });
    }
}
