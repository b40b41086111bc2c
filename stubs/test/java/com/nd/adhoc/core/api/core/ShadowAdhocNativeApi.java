package com.nd.adhoc.core.api.core;

import com.nd.adhoc.core.api.remotescreen.ShadowAdhocRemoteScreenNativeApi;
import com.nd.adhoc.core.api.screencast.ShadowAdhocScreencastNativeApi;
import com.nd.adhoc.core.types.AdhocConnectionType;
import com.nd.adhoc.core.types.AdhocError;
import com.nd.adhoc.core.types.AdhocMasterInfo;
import com.nd.adhoc.stub.Jni;
import com.nd.adhoc.stub.Panels;
import com.nd.adhoc.stub.Panels.Panel;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for libadhoc_core, the native adhoc core behind AdhocNativeApi (servant side), as a
 * Robolectric shadow of its natives. It keeps the core's state per handle (callbacks, WAN id,
 * region, configs, modules, the connected panel, sessions), talks to the panels of
 * com.nd.adhoc.stub.Panels, and calls the registered callback wrappers from its own thread as the
 * native library does (AdhocApiServantCallback's package-private On* methods).
 */
@Implements(AdhocNativeApi.class)
public class ShadowAdhocNativeApi {
    private static final int OK = AdhocError.ADHOC_NO_ERROR.getIntValue();
    private static final int NOT_EXIST = AdhocError.ADHOC_NOT_EXIST.getIntValue();

    /** The state of one native core instance. */
    public static final class Core {
        public volatile Object servantCallback, masterCallback;
        public volatile String wanId;
        public volatile int region = -1, lanBroadcastPort = -1;
        public volatile boolean servantStarted;
        public final List<String> configs = new CopyOnWriteArrayList<>();
        /** Module id to the module's Java object and to its native pointer, as LoadModule gave them. */
        public final Map<Integer, Object> modules = new ConcurrentHashMap<>();
        public final Map<Integer, Long> modulePointers = new ConcurrentHashMap<>();
        public volatile Panel master;
        final String uuid = UUID.randomUUID().toString();
        final AtomicLong sessions = new AtomicLong();
    }

    private static final Map<Long, Core> CORES = new ConcurrentHashMap<>();
    private static final AtomicLong HANDLES = new AtomicLong();
    private static volatile long latest;

    /** The core instance the app holds (AdhocApi asks for one). */
    public static Core core() {
        return CORES.get(latest);
    }

    /** Fresh state behind every handle handed out (the handles stay valid: the app keeps them). */
    public static void reset() {
        for (Long handle : CORES.keySet()) {
            CORES.put(handle, new Core());
        }
    }

    public static Panel master() {
        Core c = core();
        return c == null ? null : c.master;
    }

    @Implementation
    protected static long Native_AdhocCoreGetInstance(String coreLibpath) {
        long handle = HANDLES.incrementAndGet();
        CORES.put(handle, new Core());
        latest = handle;
        return handle;
    }

    @Implementation
    protected static int Native_AdhocCoreSetServantCallback(long cppPointer, Object callback) {
        CORES.get(cppPointer).servantCallback = callback;
        return OK;
    }

    @Implementation
    protected static int Native_AdhocCoreSetMasterCallback(long cppPointer, Object callback) {
        CORES.get(cppPointer).masterCallback = callback;
        return OK;
    }

    @Implementation
    protected static int Native_AdhocCoreInitModuleJNI(long cppPointer, int moduleId, long modulePointer, Object androidObject) {
        Core c = CORES.get(cppPointer);
        c.modules.put(moduleId, androidObject);
        c.modulePointers.put(moduleId, modulePointer);
        return OK;
    }

    @Implementation
    protected static int Native_AdhocCoreAddConfig(long cppPointer, String jConfig) {
        CORES.get(cppPointer).configs.add(jConfig);
        return OK;
    }

    @Implementation
    protected static int Native_AdhocCoreSetLanBroadcastPort(long cppPointer, int port) {
        CORES.get(cppPointer).lanBroadcastPort = port;
        return OK;
    }

    @Implementation
    protected static int Native_AdhocCoreSetRegion(long cppPointer, int region) {
        CORES.get(cppPointer).region = region;
        return OK;
    }

    /** The core looks the WAN id up, so the panel list is reported again. */
    @Implementation
    protected static int Native_AdhocCoreSetWanId(long cppPointer, String wanId) {
        Core c = CORES.get(cppPointer);
        c.wanId = wanId;
        reportPanels(c);
        return OK;
    }

    @Implementation
    protected static int Native_AdhocCoreStartServant(long cppPointer) {
        Core c = CORES.get(cppPointer);
        c.servantStarted = true;
        reportPanels(c);
        return OK;
    }

    @Implementation
    protected static int Native_AdhocCoreStopServant(long cppPointer) {
        CORES.get(cppPointer).servantStarted = false;
        return OK;
    }

    /**
     * masterUUID is "TURNID:&lt;panelId&gt;". The core holds one master: while connected, the live
     * connection answers again.
     */
    @Implementation
    protected static int Native_AdhocCoreServantConnect(long cppPointer, String masterUUID, String wanSessionId) {
        Core c = CORES.get(cppPointer);
        if (!c.servantStarted) {
            return AdhocError.ADHOC_NOT_START.getIntValue();
        }
        Panel p = c.master;
        if (p != null) {
            servant(c, "OnConnectionAvailable", type(p));
            return OK;
        }
        p = masterUUID != null && masterUUID.startsWith("TURNID:") ? Panels.get(masterUUID.substring(7)) : null;
        if (p == null) {
            servant(c, "OnConnectionFailed", NOT_EXIST);
            return OK;
        }
        c.master = p;
        Panels.note(p, "phone connected over " + (p.lan ? "LAN" : "WAN") + " " + wanSessionId);
        servant(c, "OnConnectionAvailable", type(p));
        servant(c, "OnServantConnected", p.uuid, c.uuid, type(p), true, false);
        return OK;
    }

    @Implementation
    protected static int Native_AdhocCoreServantClose(long cppPointer) {
        Core c = CORES.get(cppPointer);
        Panel p = c.master;
        if (p == null) {
            return NOT_EXIST;
        }
        // The close runs on the native thread, after the callback that asked for it returns.
        Jni.post(() -> {
            if (c.master != p) {
                return;
            }
            ShadowAdhocRemoteScreenNativeApi.connectionClosed(p);
            ShadowAdhocScreencastNativeApi.connectionClosed();
            c.master = null;
            Panels.note(p, "connection closed by the phone");
            servant(c, "OnConnectionClosed", OK);
        });
        return OK;
    }

    @Implementation
    protected static long Native_AdhocCoreCreateSessionID(long cppPointer) {
        return CORES.get(cppPointer).sessions.incrementAndGet();
    }

    @Implementation
    protected static long Native_AdhocCoreGetCurrentMilliSeconds(long cppPointer) {
        return Jni.now();
    }

    /** Delivers the bytes to the connected panel and returns the session id. */
    @Implementation
    protected static long Native_AdhocCoreSendCmd(long cppPointer, long commandID, String[] targetServantUUIDs,
                                                  byte[] commandBody, int priority) {
        Core c = CORES.get(cppPointer);
        Panel p = c.master;
        if (p == null || targetServantUUIDs == null || !Arrays.asList(targetServantUUIDs).contains(p.uuid)) {
            return NOT_EXIST;
        }
        Panels.received(p, new String(commandBody, StandardCharsets.UTF_8));
        servant(c, "OnSendComplete", commandID, p.uuid);
        return commandID;
    }

    @Implementation
    protected static String Native_AdhocCoreGetMasterUUID(long cppPointer) {
        Panel p = CORES.get(cppPointer).master;
        return p == null ? "" : p.uuid;
    }

    @Implementation
    protected static int Native_AdhocCoreGetSelfMasterInfo(long cppPointer, Object masterInfo) {
        Core c = CORES.get(cppPointer);
        Panel p = c.master;
        if (p == null) {
            return NOT_EXIST;
        }
        fill((AdhocMasterInfo) masterInfo, p, c);
        return OK;
    }

    @Implementation
    @SuppressWarnings("unchecked")
    protected static int Native_AdhocCoreGetAvailableMasterInfos(long cppPointer, Object masterInfos) {
        Core c = CORES.get(cppPointer);
        for (Panel p : Panels.all()) {
            AdhocMasterInfo info = new AdhocMasterInfo();
            fill(info, p, c);
            ((List<AdhocMasterInfo>) masterInfos).add(info);
        }
        return OK;
    }

    /** Panel side: the list changed (moved: a panel that switched between LAN and WAN). */
    public static void panelsChanged(Panel moved) {
        Core c = core();
        if (c == null) {
            return;
        }
        reportPanels(c);
        if (moved != null && moved == c.master) {
            servant(c, "OnConnectionUpdated", type(moved));
        }
    }

    /** Panel side: panel p sends a command; only the connected panel reaches the phone. */
    public static boolean fromPanel(Panel p, byte[] data) {
        Core c = core();
        if (c == null || c.master != p) {
            return false;
        }
        servant(c, "OnCmdArrive", c.sessions.incrementAndGet(), p.uuid, data);
        return true;
    }

    private static void reportPanels(Core c) {
        if (c.servantStarted && !Panels.all().isEmpty()) {
            servant(c, "OnAvailableMasterinfoUpdated");
        }
    }

    private static void fill(AdhocMasterInfo info, Panel p, Core c) {
        info.setUuid(p.uuid);
        info.setAddr(p.addr);
        info.setSelf(p == c.master);
        try {
            info.setMasterInfo(new JSONObject().put("panelId", p.id).put("panelName", p.name).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int type(Panel p) {
        return (p.lan ? AdhocConnectionType.CONNECTION_TYPE_LAN : AdhocConnectionType.CONNECTION_TYPE_WAN).getIntValue();
    }

    private static void servant(Core c, String event, Object... args) {
        Jni.callback(c.servantCallback, event, args);
    }
}
