package com.nd.adhoc.core.api.screencast;

import com.nd.adhoc.core.api.core.ShadowAdhocNativeApi;
import com.nd.adhoc.core.api.remotescreen.ShadowAdhocRemoteScreenNativeApi;
import com.nd.adhoc.stub.Jni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for libadhoc_screencast behind AdhocScreencastNativeApi, as a Robolectric shadow of its
 * natives: instances with the surface they receive the panel's multicast on and the player's mute;
 * the panel's multicast (available or not, stream started or stopped) reaches the module object
 * the core loaded (AdhocScreencastApi) as OnReportMulticastAvailable and
 * OnRecvMulticastScreenStart/Stop; the user's capture consent is passed on to the remote-screen
 * module, as the native libraries share it.
 */
@Implements(AdhocScreencastNativeApi.class)
public class ShadowAdhocScreencastNativeApi {
    private static final int MODULE_ID = 1;
    private static final int WIDTH = 1920, HEIGHT = 1080;

    /** The state of one native screencast instance. */
    public static final class Instance {
        public volatile Object surface;
        public volatile boolean mute;
    }

    public static final Map<Long, Instance> INSTANCES = new ConcurrentHashMap<>();
    private static final AtomicLong POINTERS = new AtomicLong();
    private static volatile boolean streaming;

    public static void reset() {
        streaming = false;
        for (Instance i : INSTANCES.values()) {
            i.surface = null;
        }
    }

    /** The instance the core loaded as its screencast module. */
    public static Instance instance() {
        ShadowAdhocNativeApi.Core c = ShadowAdhocNativeApi.core();
        Long pointer = c == null ? null : c.modulePointers.get(MODULE_ID);
        return pointer == null ? null : INSTANCES.get(pointer);
    }

    @Implementation
    protected static long Native_AdhocCreateScreencastInstance() {
        long pointer = POINTERS.incrementAndGet();
        INSTANCES.put(pointer, new Instance());
        return pointer;
    }

    @Implementation
    protected static int Native_StartRecvMulticastScreen(long cppPointer, Object surface, boolean bAlwaysDrawLoading,
                                                         boolean bUseDecoder) {
        INSTANCES.get(cppPointer).surface = surface;
        if (streaming) {
            Jni.callback(module(), "OnRecvMulticastScreenStart", WIDTH, HEIGHT, 0);
        }
        return 0;
    }

    @Implementation
    protected static void Native_StopRecvMulticastScreen(long cppPointer) {
        INSTANCES.get(cppPointer).surface = null;
    }

    @Implementation
    protected static void Native_SetPlayerMute(long cppPointer, boolean bMute) {
        INSTANCES.get(cppPointer).mute = bMute;
    }

    @Implementation
    protected static void Native_NotifyUserPermissionResult(long cppPointer, boolean granted) {
        ShadowAdhocRemoteScreenNativeApi.permission(granted);
    }

    /** Panel side (the connected panel): "on"/"off" multicast available or not, "start"/"stop" its stream. */
    public static void panelMulticast(String what) {
        switch (what) {
            case "on":
            case "off":
                Jni.callback(module(), "OnReportMulticastAvailable", "on".equals(what));
                break;
            case "start":
            case "stop":
                streaming = "start".equals(what);
                Instance i = instance();
                if (i != null && i.surface != null) {
                    if (streaming) {
                        Jni.callback(module(), "OnRecvMulticastScreenStart", WIDTH, HEIGHT, 0);
                    } else {
                        Jni.callback(module(), "OnRecvMulticastScreenStop");
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("multicast " + what);
        }
    }

    /** The connection to the panel closed: its stream is gone. */
    public static void connectionClosed() {
        streaming = false;
    }

    private static Object module() {
        ShadowAdhocNativeApi.Core c = ShadowAdhocNativeApi.core();
        return c == null ? null : c.modules.get(MODULE_ID);
    }
}
