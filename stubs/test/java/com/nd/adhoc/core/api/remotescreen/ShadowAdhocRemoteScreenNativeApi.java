package com.nd.adhoc.core.api.remotescreen;

import android.content.Intent;
import android.view.Surface;

import com.nd.adhoc.core.api.core.ShadowAdhocNativeApi;
import com.nd.adhoc.core.api.remotescreen.types.ServantAudioCapType;
import com.nd.adhoc.core.types.AdhocError;
import com.nd.adhoc.stub.Jni;
import com.nd.adhoc.stub.Panels;
import com.nd.adhoc.stub.Panels.Panel;
import com.torbemex.innercaller.AudioCapture;
import com.torbemex.innercaller.DataCapture;
import com.torbemex.innercaller.ScreenCaptureStreamManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for libadhoc_remotescreen (and the media libraries it loads) behind
 * AdhocRemoteScreenNativeApi, as a Robolectric shadow of its natives: instances with their audio
 * capture type, mute and rotation per remote, window ids for surfaces, and remote screens started
 * and stopped. When the connected panel casts from the phone, it does on the phone what the native
 * module does: asks ScreenCaptureStreamManager for video and audio capture, and once consent is
 * given (NotifyUserPermissionResult of the screencast module) reports OnSenderCastingBegin and takes
 * what DataCapture and AudioCapture queue to the panel; when casting stops, the stop actions and
 * OnSenderCastingEnd. Events go to the module object the core loaded (AdhocRemoteScreenApi).
 */
@Implements(AdhocRemoteScreenNativeApi.class)
public class ShadowAdhocRemoteScreenNativeApi {
    private static final int MODULE_ID = 5;
    private static final int RUNNING = 1, END = 2; // DataCapture / AudioCapture status handshake

    /** The state of one native remote-screen instance. */
    public static final class Instance {
        public volatile int audioCapType = -1;
        public final Map<String, Boolean> mute = new ConcurrentHashMap<>();
        public final Map<String, Integer> rotateDegree = new ConcurrentHashMap<>();
        /** Remote guid to the surface its screen is drawn on. */
        public final Map<String, Object> screens = new ConcurrentHashMap<>();
    }

    public static final Map<Long, Instance> INSTANCES = new ConcurrentHashMap<>();
    /** Remote guids whose StartRemoteScreen is refused (a test or example sets them). */
    public static final Set<String> REFUSED_GUIDS = ConcurrentHashMap.newKeySet();
    private static final Map<Surface, Long> WINDOWS = new IdentityHashMap<>();
    private static final AtomicLong POINTERS = new AtomicLong(), WINDOW_IDS = new AtomicLong();
    private static volatile Panel pending, casting;

    public static void reset() {
        REFUSED_GUIDS.clear();
        pending = null;
        casting = null;
        for (Instance i : INSTANCES.values()) {
            i.screens.clear();
        }
    }

    @Implementation
    protected static long Native_AdhocCreateRemoteScreenInstance() {
        long pointer = POINTERS.incrementAndGet();
        INSTANCES.put(pointer, new Instance());
        return pointer;
    }

    @Implementation
    protected static long Native_ANativeWindow_fromSurface(Surface surface) {
        synchronized (WINDOWS) {
            return WINDOWS.computeIfAbsent(surface, s -> WINDOW_IDS.incrementAndGet());
        }
    }

    /** The window id the module knows a surface by (what it passes to VideoDecoder.initDecoder). */
    public static long windowOf(Surface surface) {
        return Native_ANativeWindow_fromSurface(surface);
    }

    @Implementation
    protected static int Native_AdhocCoreStartRemoteScreen(long pointer, String remoteGuid, Object dragBarSurface,
                                                           int resolutionLevel, boolean isSharedCasting,
                                                           boolean isScreenMirror, int server_hw,
                                                           int server_client_number, int client_hw,
                                                           int ipc_buffer_num) {
        if (REFUSED_GUIDS.contains(remoteGuid)) {
            return AdhocError.ADHOC_CONNECT_REFUSED.getIntValue();
        }
        INSTANCES.get(pointer).screens.put(remoteGuid, dragBarSurface);
        Jni.callback(module(), "OnReceiverCastingBegin", remoteGuid);
        return 0;
    }

    @Implementation
    protected static int Native_AdhocCoreStopRemoteScreen(long pointer, String remoteGuid) {
        if (INSTANCES.get(pointer).screens.remove(remoteGuid) == null) {
            return AdhocError.ADHOC_NOT_EXIST.getIntValue();
        }
        Jni.callback(module(), "OnReceiverCastingEnd", remoteGuid, 0);
        return 0;
    }

    @Implementation
    protected static void Native_AdhocCoreSetServantAudioCapType(long pointer, int audioCapType) {
        INSTANCES.get(pointer).audioCapType = audioCapType;
    }

    @Implementation
    protected static void Native_AdhocCoreSetRemoteScreenRotateDegree(long pointer, String remoteGuid, int degree) {
        INSTANCES.get(pointer).rotateDegree.put(remoteGuid, degree);
    }

    @Implementation
    protected static int Native_AdhocCoreSetRemoteScreenMute(long pointer, String remoteGuid, boolean isMute) {
        Instance i = INSTANCES.get(pointer);
        if (!i.screens.containsKey(remoteGuid)) {
            return AdhocError.ADHOC_NOT_EXIST.getIntValue();
        }
        i.mute.put(remoteGuid, isMute);
        return 0;
    }

    /** Breaks off casting from the phone: a pending request is refused, a running cast ends. */
    @Implementation
    protected static int Native_AdhocCoreBreakRemoteScreen(long pointer, int remoteType) {
        Jni.post(() -> {
            Panel p = pending;
            pending = null;
            if (p != null) {
                Panels.note(p, "casting from the phone refused (" + remoteType + ")");
            }
            stopCasting(remoteType);
        });
        return 0;
    }

    /** Panel side: the connected panel starts or stops casting from the phone. */
    public static void panelCast(Panel p, boolean start) {
        Jni.post(() -> {
            if (!start) {
                stopCasting(0);
                return;
            }
            pending = p;
            Panels.note(p, "asks the phone to cast");
            ScreenCaptureStreamManager capture = ScreenCaptureStreamManager.getInstance();
            capture.dispatchAction("start_video", new Intent().putExtra("screen_mode", 3).putExtra("fps", 30));
            Instance i = instance();
            if (i == null || i.audioCapType != ServantAudioCapType.AUDIO_CAP_NONE.getValue()) {
                capture.dispatchAction("start_audio", new Intent().putExtra("sample_rate", 48000)
                        .putExtra("channel", 2).putExtra("block_size", 3840));
            }
        });
    }

    /** The user's answer to the capture consent (reported through the screencast module). */
    public static void permission(boolean granted) {
        Jni.post(() -> {
            Panel p = pending;
            pending = null;
            if (p == null || !granted) {
                return;
            }
            casting = p;
            Panels.note(p, "casting from the phone began");
            Jni.callback(module(), "OnSenderCastingBegin", p.uuid);
            Thread pump = new Thread(() -> takeCapture(p), "adhoc-casting");
            pump.setDaemon(true);
            pump.start();
        });
    }

    /** The connection to p is closing: casting to it ends first. */
    public static void connectionClosed(Panel p) {
        if (pending == p || casting == p) {
            stopCasting(AdhocError.ADHOC_NETWORK_CLOSED.getIntValue());
        }
    }

    private static void stopCasting(int exitType) {
        Panel p = casting;
        if (p == null && pending == null) {
            return;
        }
        casting = null;
        pending = null;
        ScreenCaptureStreamManager.getInstance().dispatchAction("stop_video", null);
        ScreenCaptureStreamManager.getInstance().dispatchAction("stop_audio", null);
        if (p != null) {
            Jni.callback(module(), "OnSenderCastingEnd", p.uuid, exitType);
            Panels.note(p, "casting from the phone ended (" + p.videoFrames + " video frames, "
                    + p.audioBlocks + " audio blocks)");
        }
    }

    /** Answers the capture service's start handshake and sends what it queues to the panel. */
    private static void takeCapture(Panel p) {
        DataCapture video = DataCapture.getInstance();
        AudioCapture audio = AudioCapture.getInstance();
        while (casting == p) {
            if (video.getStatus() == RUNNING) {
                video.setStatus(END);
            }
            if (audio.getAudioStatus() == RUNNING) {
                audio.setAudioStatus(END);
            }
            p.videoFrames += video.getBuffers().size();
            video.clearTempBuffers();
            p.audioBlocks += audio.getAudioBuffers().size();
            audio.clearTempAudioBuffers();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static Object module() {
        ShadowAdhocNativeApi.Core c = ShadowAdhocNativeApi.core();
        return c == null ? null : c.modules.get(MODULE_ID);
    }

    private static Instance instance() {
        ShadowAdhocNativeApi.Core c = ShadowAdhocNativeApi.core();
        Long pointer = c == null ? null : c.modulePointers.get(MODULE_ID);
        return pointer == null ? null : INSTANCES.get(pointer);
    }
}
