// Stands in for the Kinesis side of the classroom, which can't be had here: the Kinesis host
// (P_KINESIS_HOST), the signaling service behind its signed URIs and each panel's receiver.
package com.nd.cordova.activcast.plugin.kinesis.stub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Starts the host (HTTP) and the signaling service (WebSocket) on 127.0.0.1 at ports chosen at run
 * time; panel(id) gives a panel a channel and brings its receiver online. What happens at the
 * stand-ins is kept as lines for the start to print. Static: tests call reset() (start() again after).
 */
public final class Kinesis {
    private static final Map<String, KinesisReceiver> RECEIVERS = new LinkedHashMap<>();
    private static final Queue<String> EVENTS = new ConcurrentLinkedQueue<>();
    private static KinesisSignaling signaling;
    private static KinesisHost host;
    private static volatile KinesisReceiver connected;

    private Kinesis() {
    }

    public static synchronized void start() {
        if (host != null) {
            return;
        }
        try {
            signaling = KinesisSignaling.open();
            host = new KinesisHost(signaling);
        } catch (IOException e) {
            throw new IllegalStateException("Kinesis stand-ins did not start", e);
        }
    }

    /** Receivers go offline, the servers stop. */
    public static synchronized void stop() {
        for (KinesisReceiver r : RECEIVERS.values()) {
            r.offline();
        }
        RECEIVERS.clear();
        if (host != null) {
            host.stop();
            signaling.close();
            host = null;
            signaling = null;
        }
        connected = null;
    }

    public static void reset() {
        stop();
        EVENTS.clear();
    }

    /** The host's URL, for P_KINESIS_HOST. */
    public static synchronized String hostUrl() {
        return host.url();
    }

    /** Panel id gets a channel (the host answers for it) and its receiver comes online as master. */
    public static synchronized KinesisReceiver panel(String id) {
        KinesisReceiver r = RECEIVERS.get(id);
        if (r == null) {
            signaling.addChannel(id);
            r = new KinesisReceiver(id, signaling.signedUri(id, null));
            RECEIVERS.put(id, r);
        }
        r.online();
        return r;
    }

    /** The receiver the phone offered to last, or null. */
    public static KinesisReceiver connected() {
        return connected;
    }

    static void offered(KinesisReceiver r) {
        connected = r;
    }

    static void event(String line) {
        EVENTS.add(line);
    }

    /** The lines gathered since the last call. */
    public static List<String> drainEvents() {
        List<String> out = new ArrayList<>();
        for (String e; (e = EVENTS.poll()) != null; ) {
            out.add(e);
        }
        return out;
    }
}
