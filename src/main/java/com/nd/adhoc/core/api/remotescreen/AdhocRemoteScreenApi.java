/*
 * Wraps a native remote-screen engine for Java callers: a lazily created shared instance holds the
 * native handle from getCppPointer, and the start, stop, mute, rotate, audio and break calls pass
 * that handle with their arguments to the native layer. A class-wide table maps native window ids
 * to Surfaces; StartRemoteScreen fills it through AddSurface, GetSurface reads it, and both lock
 * on the class. A static device type set through setDeviceType drives several capability checks.
 * Package-private On* methods forward casting events and stream statistics to the registered
 * callback and build resolution objects from the screen size.
 */
package com.nd.adhoc.core.api.remotescreen;

import android.graphics.Point;
import android.util.Log;
import android.view.Surface;

import com.torbemex.innercaller.ScreenUtil;
import com.nd.adhoc.core.api.remotescreen.types.ServantAudioCapType;
import com.nd.adhoc.core.api.remotescreen.types.StreamStatsEndpointType;
import com.nd.adhoc.core.api.remotescreen.types.StreamStatsType;
import com.nd.adhoc.core.api.remotescreen.types.VideoResolution;
import com.nd.adhoc.core.api.remotescreen.types.VideoResolutionLevel;
import com.nd.adhoc.core.types.AdhocModuleID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 投屏SDK
 */
public class AdhocRemoteScreenApi {
    private static final String TAG = AdhocRemoteScreenApi.class.getCanonicalName();
    /**
     * Null until SetCallback; every forwarding method below checks it and drops the event when it
     * is unset.
     */
    private AdhocRemoteScreenCallback callback = null;
    /**
     * Native instance handle; it stays 0 until getCppPointer runs, so instance calls made earlier
     * pass 0 to native code.
     */
    private long cppPointer;

    /**
     * Keyed by the id returned for a Surface, so two Surfaces giving the same id keep only the
     * first one stored; it is shared by all instances and guarded by the class lock.
     */
    private static HashMap<Long, Surface> surfaceMap = new HashMap<Long, Surface>();       //  window id -> surface

    public static void setDeviceType(int type)  {
        deviceType = type;
    }
    /**
     * Defaults to -1, which matches no case: every predicate below returns false and the decoder
     * limit is 1 until setDeviceType is called.
     */
    private static int deviceType = -1;

    /**
     * Types 0 and 5 allow 4 hardware decoders, type 8 allows 8, and any other value, including the
     * unset -1, allows 1.
     */
    public static int getMaxHardwareDecoderInstance() {
        switch (deviceType) {
            case 0:
            case 5:  // ChromeBox
                return 4;
            case 8:
                return 8;
            default:
                return 1;
        }
    }

    public static boolean skipMediaCodecStop() {
        return deviceType == 8;
    }

    public static boolean limitedLowLatency() {
        return deviceType == 6;
    }

    public static boolean useSurfaceView() {
        return (deviceType == 6) || (deviceType == 7);
    }

    public static boolean isChromeBox() {
        return deviceType == 5;
    }

    /**
     * Registers a Surface under its native window id and then purges every entry whose Surface is
     * no longer valid; it returns false without touching the table if the given Surface is
     * invalid, and a null Surface throws on the isValid call.
     */
    public static boolean AddSurface(Surface surface)  {
        synchronized (AdhocRemoteScreenApi.class) {
            if (!surface.isValid()) {
                return false;
            }

            Long wid = AdhocRemoteScreenNativeApi.Native_ANativeWindow_fromSurface(surface);
            Log.i(TAG, "AddSurface"
                        +"  surface:"+surface+" wid:"+wid);
            // An id already present keeps its old Surface, and the new one is not stored.
            if (!surfaceMap.containsKey(wid) ) {
                surfaceMap.put(wid, surface);
            }

            ArrayList<Long> toRemoveList = new ArrayList<Long>();
            for (Map.Entry<Long, Surface> e : surfaceMap.entrySet()) {
                long existWid = e.getKey();
                if (!e.getValue().isValid()) {
                    Log.i(TAG, "AddSurface remove"+" wid:"+existWid);

                    toRemoveList.add(existWid);     // cannot safely remove element in for-loop of hashmap
                }
            }

            for (Long removeWid : toRemoveList) {
                surfaceMap.remove(removeWid);
            }

            return true;
        }
    }

    /**
     * Returns null when the id was never added or was purged as invalid.
     */
    public static Surface GetSurface(long wid) {
        synchronized (AdhocRemoteScreenApi.class) {
            if (surfaceMap.containsKey(wid)) {
                return surfaceMap.get(wid);
            }

            return null;
        }
    }

    /**
     * Despite the getter name, each call creates a new native instance and replaces the stored
     * handle, so it must run before the other instance methods, and a second call switches later
     * calls to a fresh instance.
     */
    public Long getCppPointer() {
        cppPointer = AdhocRemoteScreenNativeApi.Native_AdhocCreateRemoteScreenInstance();
        return cppPointer;
    }

    public Integer getModuleID() {
        return AdhocModuleID.REMOTE_DESK_MODULE_ID.getIntValue();
    }

    public void SetCallback(AdhocRemoteScreenCallback cb) {
        this.callback = cb;
    }

    private static AdhocRemoteScreenApi instance;
    /**
     * Lazily creates one shared instance under the class lock; the constructor is still public, so
     * other instances can exist, each with its own handle and callback.
     */
    public static synchronized AdhocRemoteScreenApi getInstance() {
        if (instance==null) {
            instance = new AdhocRemoteScreenApi();
        }
        return instance;
    }

    public int StartRemoteScreen(String remoteGuid, Object surface,
                                 VideoResolutionLevel videoResolutionLevel,
                                 boolean isSharedCasting,
                                 boolean isScreenMirror,
                                 /*hevc config param start*/
                                 int server_hw,
                                 int server_client_number,
                                 int client_hw,
                                 int ipc_buffer_num
                                 /*hevc config param end*/) {
        // The surface must be a Surface or the cast throws; the result of AddSurface is ignored,
        // so the native start runs even for an invalid Surface, which is then not registered.
        AddSurface((Surface)surface);
        return AdhocRemoteScreenNativeApi.Native_AdhocCoreStartRemoteScreen(cppPointer, remoteGuid, surface,
                                                                            videoResolutionLevel.getValue(),
                                                                            isSharedCasting,
                                                                            isScreenMirror,
                                /*hevc config param start*/
                                                                            server_hw,
                                                                            server_client_number,
                                                                            client_hw,
                                                                            ipc_buffer_num);
                                /*hevc config param end*/

    }
    public int StopRemoteScreen(String remoteGuid) {
        return AdhocRemoteScreenNativeApi.Native_AdhocCoreStopRemoteScreen(cppPointer, remoteGuid);
    }

    public void SetServantAudioCapType(ServantAudioCapType type) {
        AdhocRemoteScreenNativeApi.Native_AdhocCoreSetServantAudioCapType(cppPointer, type.getValue());
    }

    public void SetRemoteScreenRotateDegree(String remoteGuid, int degree) {
        AdhocRemoteScreenNativeApi.Native_AdhocCoreSetRemoteScreenRotateDegree(cppPointer, remoteGuid, degree);
    }
    public int SetRemoteScreenMute(String remoteGuid, boolean isMute) {
        return AdhocRemoteScreenNativeApi.Native_AdhocCoreSetRemoteScreenMute(cppPointer, remoteGuid, isMute);
    }

    /**
     * Retries the mute call on a new background thread every 100 ms until it returns 0 or the time
     * since the first attempt exceeds maxWaitingTimeMS, then logs a warning; the method returns at
     * once and reports nothing to the caller.
     */
    public void EnsureSetRemoteScreenMute(final String uuid, final boolean mute, final long maxWaitingTimeMS) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();

                // Calls go through getInstance(), not this, so they use the shared instance's
                // handle.
                while(AdhocRemoteScreenApi.getInstance().SetRemoteScreenMute(uuid, mute) != 0) {
                    // The timeout is checked only after a failed attempt, so at least one call is
                    // made; with 250 ms, attempts near 0, 100, 200 and 300 ms run before the check
                    // at about 300 ms ends the loop.
                    if((System.currentTimeMillis() - startTime) > maxWaitingTimeMS) {
                        Log.w(TAG, "EnsureSetRemoteScreenMute, failed, uuid=" + uuid + ", mute=" + mute);
                        break;
                    }

                    try {
                        // An interrupt is swallowed and the loop continues, so interrupting this
                        // thread does not stop the retries.
                        Thread.sleep(100);
                    }  catch (InterruptedException e)  {
                        // simply skip
                    }
                }
            }
        }).start();
    }

    public int BreakRemoteScreen(int remoteType) {
        return AdhocRemoteScreenNativeApi.Native_AdhocCoreBreakRemoteScreen(cppPointer, remoteType);
    }

    void OnReceiverCastingBegin(String guid){
        if (callback!=null) {
            callback.OnReceiverCastingBegin(guid);
        }
    }

    void OnReceiverCastingInfo(String guid, String info){
        if (callback!=null) {
            callback.OnReceiverCastingInfo(guid, info);
        }
    }

    void OnReceiverCastingEnd(String guid, int exitType){
        if (callback!=null) {
            callback.OnReceiverCastingEnd(guid, exitType);
        }
    }

    void OnSenderCastingBegin(String guid) {
        if (callback!=null) {
            callback.OnSenderCastingBegin(guid);
        }
    }

    void OnSenderCastingEnd(String guid, int exitType) {
        if (callback!=null) {
            callback.OnSenderCastingEnd(guid, exitType);
        }
    }

    /**
     * Builds a resolution from the current screen size reported by ScreenUtil, with pixel format
     * 0, aspect ratio kept and no rotation.
     */
    Object OnGetVideoResolution(){
        VideoResolution resolution = new VideoResolution();
        Point windowSize = ScreenUtil.getInstance().getSize();
        resolution.setWidth(windowSize.x);
        resolution.setHeight(windowSize.y);
        resolution.setPixelFormat(0);
        resolution.setKeepRatio(true);
        resolution.setRotateAngle(0);
        return resolution;
    }

    /**
     * Same as OnGetVideoResolution but uses the size ScreenUtil returns for the given level; the
     * aspect ratio is kept for every level.
     */
    Object OnGetVideoResolutionByIndex(int level){
        VideoResolution resolution = new VideoResolution();
        Point windowSize = ScreenUtil.getInstance().getSize(level);
        resolution.setWidth(windowSize.x);
        resolution.setHeight(windowSize.y);
        resolution.setPixelFormat(0);
        if (level == 0 ) {
            resolution.setKeepRatio(true);
        }
        else {
            resolution.setKeepRatio(true);
        }
        resolution.setRotateAngle(0);

        return resolution;
    }

    /**
     * Converts the raw ints leniently: type 0 is VIDEO and any other is AUDIO, endpoint 0 is
     * SENDER and any other is RECVER, while the strings pass through unchanged.
     */
    void OnStreamStatsNotify(int type, int endpoint_type, String remoteGuid, String ip, String port,
                             String bitrate) {
        if (callback!=null) {
            callback.OnStreamStatsNotify(StreamStatsType.valueOf(type),
                    StreamStatsEndpointType.valueOf(endpoint_type),
                    remoteGuid,
                    ip,
                    port,
                    bitrate);
        }
    }
}
