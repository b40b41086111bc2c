package com.nd.adhoc.stub;

import com.nd.adhoc.core.api.core.ShadowAdhocNativeApi;
import com.nd.adhoc.core.api.remotescreen.ShadowAdhocRemoteScreenNativeApi;
import com.nd.adhoc.core.api.screencast.ShadowAdhocScreencastNativeApi;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the classroom panels (adhoc masters) that the phone's adhoc core finds on the LAN or
 * reaches over WAN by TURN id. Driven from input (the start's session steps, the tests): a panel
 * appears with an id, a name and LAN or WAN; the connected panel keeps every command the phone sends
 * it, sends commands, starts and stops casting from the phone, and reports and runs multicast.
 * What reaches the panels is also kept as lines for the start to print. Static: tests call reset().
 */
public final class Panels {

    /** One panel as the network sees it. */
    public static final class Panel {
        public final String id;
        public final String uuid;
        public final String addr;
        public volatile String name;
        public volatile boolean lan;
        /** Every command the phone sent this panel, as received. */
        public final List<String> commands = new CopyOnWriteArrayList<>();
        /** Video frames and audio blocks received while the phone cast to this panel. */
        public volatile long videoFrames, audioBlocks;

        Panel(String id, int n) {
            this.id = id;
            this.uuid = UUID.nameUUIDFromBytes(("panel:" + id).getBytes(StandardCharsets.UTF_8)).toString();
            this.addr = "192.0.2." + n; // documentation range: never contacted
        }

        @Override
        public String toString() {
            return id + " (" + name + ", " + (lan ? "LAN" : "WAN") + ")";
        }
    }

    private static final Map<String, Panel> PANELS = new LinkedHashMap<>();
    private static final Queue<String> EVENTS = new ConcurrentLinkedQueue<>();

    private Panels() {
    }

    /** Forgets every panel and resets the native stand-ins (their state is static). */
    public static void reset() {
        Jni.settle();
        synchronized (PANELS) {
            PANELS.clear();
        }
        ShadowAdhocNativeApi.reset();
        ShadowAdhocRemoteScreenNativeApi.reset();
        ShadowAdhocScreencastNativeApi.reset();
        EVENTS.clear();
    }

    /** A panel appears (or, with a known id, changes name or network); the phone's core hears of it. */
    public static Panel add(String id, String name, boolean lan) {
        Panel p;
        boolean moved;
        synchronized (PANELS) {
            p = PANELS.get(id);
            if (p == null) {
                p = new Panel(id, PANELS.size() + 10);
                p.lan = lan;
                PANELS.put(id, p);
            }
            moved = p.lan != lan;
            p.name = name;
            p.lan = lan;
        }
        ShadowAdhocNativeApi.panelsChanged(moved ? p : null);
        return p;
    }

    public static Panel get(String id) {
        synchronized (PANELS) {
            return PANELS.get(id);
        }
    }

    public static List<Panel> all() {
        synchronized (PANELS) {
            return new ArrayList<>(PANELS.values());
        }
    }

    /** The panel the phone is connected to, or null. */
    public static Panel connected() {
        return ShadowAdhocNativeApi.master();
    }

    /** The connected panel sends a command (JSON text) to the phone. */
    public static boolean send(String json) {
        Panel p = connected();
        if (p != null) {
            EVENTS.add("panel " + p.id + " -> " + json);
        }
        return p != null && ShadowAdhocNativeApi.fromPanel(p, json.getBytes(StandardCharsets.UTF_8));
    }

    /** The connected panel starts or stops casting from the phone. */
    public static boolean cast(boolean start) {
        Panel p = connected();
        if (p != null) {
            ShadowAdhocRemoteScreenNativeApi.panelCast(p, start);
        }
        return p != null;
    }

    /** The connected panel: on/off reports multicast available or not, start/stop runs its stream. */
    public static boolean multicast(String what) {
        Panel p = connected();
        if (p != null) {
            ShadowAdhocScreencastNativeApi.panelMulticast(what);
        }
        return p != null;
    }

    /** A command reached panel p. */
    public static void received(Panel p, String command) {
        p.commands.add(command);
        EVENTS.add("panel " + p.id + " <- " + command);
    }

    /** Something else happened at panel p. */
    public static void note(Panel p, String what) {
        EVENTS.add("panel " + p.id + ": " + what);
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
