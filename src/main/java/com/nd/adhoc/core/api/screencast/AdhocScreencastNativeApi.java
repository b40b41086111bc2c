/*
 * Declares the JNI entry points of the adhoc_screencast native library and loads that library when
 * the class is first initialized. Native_AdhocCreateScreencastInstance returns a handle. Every
 * other method takes that handle as its first argument, so the native side knows which instance to
 * act on. All methods are static and package-private, so only code in this package, such as
 * AdhocScreencastApi, can call them.
 */
package com.nd.adhoc.core.api.screencast;

public class AdhocScreencastNativeApi{
    static{
        // Runs once during class initialization, so the first use of any native method loads the
        // library. If loading fails, System.loadLibrary throws UnsatisfiedLinkError and the
        // natives cannot be called.
        JNIInit();
    }

    private static void JNIInit()
    {
        System.loadLibrary("adhoc_screencast");
    }

    /*========================native lib api======================*/
    static native long Native_AdhocCreateScreencastInstance();
    //功能描述：接收的组播屏幕信息，可用于播放器接口播放显示。支持单路回显或者多路屏幕组合。
    //入参：surface，视频输出热点
    //出参：无
    //返回值：0表示成功
    static native int Native_StartRecvMulticastScreen(long cppPointer, Object surface, boolean bAlwaysDrawLoading, boolean bUseDecoder);
    //返回值：无返回值
    static native void Native_StopRecvMulticastScreen(long cppPointer);

    //触发一次关键帧请求，主要用于重现锁频时调用。
    static native boolean Native_RestartRenderer(long cppPointer, Object surface);

    //停止/开启Renderer
    static native void Native_StopRenderer(long cppPointer, boolean bStop);

    //功能描述：关闭/打开播放器的声音播放
    //入参：bMute，是否关闭或者打开播放器的声音播放
    //出参：无
    //返回值：无返回值
    static native void Native_SetPlayerMute(long cppPointer, boolean bMute);

    //功能描述：开启或者禁止adhoc屏幕共享模块
    //入参：bEnable，开启adhoc组播屏幕共享
    //出参：无
    //返回值：无返回值
    static native void Native_SetModuleEnable(long cppPointer, boolean bEnable);

    //功能描述：指定宽度，高度，帧率，码率，开启或禁止音频， 开始采集。
    //入参：nWidth，采集的视频宽度；nHeight，采集视频高度；nBps，码率；bitrateMode，编码码率模式；bEnableAudio，是否支持音频采集与传输
    //出参：无
    //返回值：无返回值
    static native void Native_StartMediaCapturer(long cppPointer, int nWidth, int nHeight, int nBps, int bitrateMode, boolean bEnableAudio);

    //功能描述：通知Native层，本次屏幕采集调用结束。
    static native void Native_StopMediaCapturer(long cppPointer);

    //功能描述：通知Native层，用户权限审核情况(Android平台用)
    static native void Native_NotifyUserPermissionResult(long cppPointer, boolean granted);

    //功能描述：主控发起创建组播
    //入参：multicast_id，组播唯一id；streaming_ids，初始成员
    //返回值：0表示成功
    static native long Native_StartMulticastScreen(long cppPointer, long multicast_id, String[] streaming_ids);

    //功能描述：主控端或发起端主动要求解散
    //入参：无
    //返回值：无
    static native void Native_StopMulticastScreen(long cppPointer);

    //功能描述：主控添加组播接收者
    //入参：multicast_id，组播唯一id；streaming_id，角色id
    //返回值：true-可以添加；false-不能添加，请在回调中添加
    static native boolean Native_AddMulticastReceiver(long cppPointer, long multicast_id, String streaming_id);

    //功能描述：主控移除组播接收者
    //入参：multicast_id，组播唯一id；streaming_id，角色id
    //返回值：无
    static native void Native_RemoveMulticastReceiver(long cppPointer, long multicast_id, String streaming_id);


    /*
    功能描述：获取可访问的组播id
    入参：无
    返回值：可访问的组播id
    注意点：目前只返回自己连接上的组播id，研发可根据id获取对应组播信息.
    若需要连接其他组播，如创建主播是B，想要同时接收主播A的组播，则需要通过中转服务器(注册B的asa或p2p地址交给A)获取已存在的组播的信息。
    */
    static native String[] Native_GetReadyMulticastIds(long cppPointer);


    /**
     * Returns a string array for the given multicast id, and AdhocScreencastApi.GetMulticastIds
     * passes that array back unchanged.
     */
    static native String[] Native_GetMulticastIds(long cppPointer, long id);
}
