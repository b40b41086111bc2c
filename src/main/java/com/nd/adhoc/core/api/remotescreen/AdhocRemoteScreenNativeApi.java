/*
 * Declares the JNI entry points of the remote-screen engine and loads its native libraries when
 * the class is first initialized, so the first call to any of its methods triggers the loading.
 * Each instance-level method takes the handle returned by Native_AdhocCreateRemoteScreenInstance
 * as its first argument.
 */
package com.nd.adhoc.core.api.remotescreen;

import android.view.Surface;

public class AdhocRemoteScreenNativeApi {
    static {
        /*initialize all libs here*/
        JNIInit();
    }

    /**
     * Libraries load one by one in the listed order; if any is missing, the load throws and class
     * initialization fails, so no native method here can be used.
     */
    private static void JNIInit() {
        System.loadLibrary("avutil-58");
        System.loadLibrary("avcodec-60");
        System.loadLibrary("avformat-60");
        System.loadLibrary("swresample-4");
        System.loadLibrary("swscale-7");
        System.loadLibrary("ndmediasdk");
        System.loadLibrary("adhoc_remotescreen");
        System.loadLibrary("yuv_shared");
    }

    static native int Native_AdhocCoreStartRemoteScreen(long pointer, String remoteGuid, Object dragBarSurface,
                                                        int resolutionLevel,
                                                        boolean isSharedCasting,
                                                        boolean isScreenMirror,
                                /*hevc config param start*/
                                                        int server_hw,
                                                        int server_client_number,
                                                        int client_hw,
                                                        int ipc_buffer_num
                                /*hevc config param end*/
    );

    static native int Native_AdhocCoreStopRemoteScreen(long pointer, String remoteGuid);

    static native void Native_AdhocCoreSetServantAudioCapType(long pointer, int audioCapType);

    static native void Native_AdhocCoreSetRemoteScreenRotateDegree(long pointer, String remoteGuid, int degree);

    static native int Native_AdhocCoreBreakRemoteScreen(long pointer, int remoteType);

    static native int Native_AdhocCoreSetRemoteScreenMute(long pointer, String remoteGuid, boolean isMute);

    static native long Native_AdhocCreateRemoteScreenInstance();

    /**
     * Returns a native window id for a Surface, used as the key of the Surface table in
     * AdhocRemoteScreenApi.
     */
    static native long Native_ANativeWindow_fromSurface(Surface surface);
}
