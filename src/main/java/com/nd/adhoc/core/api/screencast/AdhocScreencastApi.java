/*
 * Wraps one native screencast instance for Java callers. getCppPointer creates the instance and
 * stores its handle. Each control method then passes that handle to the matching
 * AdhocScreencastNativeApi call. The On* methods relay events to the single
 * AdhocScreencastCallback set through SetCallback. The handle field starts at 0, so getCppPointer
 * has to run before the other calls, and getInstance hands out one shared object that is created
 * lazily.
 */
package com.nd.adhoc.core.api.screencast;

import android.view.Surface;

import com.nd.adhoc.core.api.remotescreen.AdhocRemoteScreenApi;

public class AdhocScreencastApi {
    private static final String TAG = AdhocScreencastApi.class.getName();
    /**
     * Native handle: 0 until getCppPointer runs, and replaced each time it runs.
     */
    private long cppPointer = 0;
    /**
     * Receiver for the On* relays; while it is null, those events are dropped.
     */
    private AdhocScreencastCallback callback = null;

    // Creates the native instance and keeps its pointer for later calls
    public Long getCppPointer() {
        // Each call asks the native side for a new instance and overwrites the stored handle, so
        // all later calls use the most recent instance.
        return cppPointer = AdhocScreencastNativeApi.Native_AdhocCreateScreencastInstance();
    }

    public Integer getModuleID(){
        return 1;
    }

    public void SetCallback(AdhocScreencastCallback callback){
        this.callback = callback;
    }

    private static AdhocScreencastApi instance = null;
    /**
     * The method is synchronized so that threads calling at the same time on first use all get the
     * one object, which is created on the first call.
     */
    public static synchronized AdhocScreencastApi getInstance(){
        if (instance == null){
            instance = new AdhocScreencastApi();
        }
        return instance;
    }

    /*======================wrap of cpp lib api======================*/
    //功能描述：接收的组播屏幕信息，可用于播放器接口播放显示。支持单路回显或者多路屏幕组合。
    //入参：surface，视频输出热点
    //出参：无
    //返回值：0表示成功
    public int StartRecvMulticastScreen(Surface surface, boolean isDrawLoading, boolean isUseSdkDecode) {
        // The surface is registered with AdhocRemoteScreenApi before the native start, whatever
        // value the native call then returns.
        AdhocRemoteScreenApi.AddSurface(surface);
        // isDrawLoading and isUseSdkDecode go to the native bAlwaysDrawLoading and bUseDecoder
        // parameters in that order.
        return AdhocScreencastNativeApi.Native_StartRecvMulticastScreen(cppPointer, surface, isDrawLoading, isUseSdkDecode);
    }

    //返回值：无返回值
    public void StopRecvMulticastScreen() {
        AdhocScreencastNativeApi.Native_StopRecvMulticastScreen(cppPointer);
    }

    //触发一次关键帧请求，主要用于重现锁频时调用。
    public boolean RestartRenderer(Surface surface) {
        return AdhocScreencastNativeApi.Native_RestartRenderer(cppPointer, surface);
    }

    //主动关闭Renderer
    public void StopRenderer(boolean isStop) {
        AdhocScreencastNativeApi.Native_StopRenderer(cppPointer, isStop);
    }

    //功能描述：关闭/打开播放器的声音播放
    //入参：bMute，是否关闭或者打开播放器的声音播放
    //出参：无
    //返回值：无返回值
    public void SetPlayerMute(boolean bMute) {
        AdhocScreencastNativeApi.Native_SetPlayerMute(cppPointer, bMute);
    }

    //功能描述：开启或者禁止adhoc屏幕共享模块
    //入参：bEnable，开启adhoc组播屏幕共享
    //出参：无
    //返回值：无返回值
    public void SetModuleEnable(boolean bEnable) {
        AdhocScreencastNativeApi.Native_SetModuleEnable(cppPointer, bEnable);
    }

    //功能描述：指定宽度，高度，帧率，码率，开启或禁止音频， 开始采集。
    //入参：nWidth，采集的视频宽度；nHeight，采集视频高度；nBps，码率；bitrateMode，编码码率模式；bEnableAudio，是否支持音频采集与传输
    //出参：无
    //返回值：无返回值
    public void StartMediaCapturer(int nWidth, int nHeight, int nBps, int bitrateMode, boolean bEnableAudio) {
        AdhocScreencastNativeApi.Native_StartMediaCapturer(cppPointer, nWidth, nHeight, nBps, bitrateMode, bEnableAudio);

    }

    //功能描述：通知Native层，本次屏幕采集调用结束。
    public void StopMediaCapturer(){
        AdhocScreencastNativeApi.Native_StopMediaCapturer(cppPointer);
    }

    //功能描述：通知Native层，用户权限审核情况(Android平台用)
    public void NotifyUserPermissionResult(boolean granted){
        // This is the one method here that checks for a missing instance: before getCppPointer has
        // run, the permission result is dropped instead of reaching native code with a 0 handle.
        if(cppPointer == 0)
            return;
        AdhocScreencastNativeApi.Native_NotifyUserPermissionResult(cppPointer, granted);
    }

    //功能描述：主控发起创建组播
    //入参：multicast_id，组播唯一id；streaming_ids，初始成员
    //返回值：0表示成功
    public long StartMulticastScreen(long multicast_id, String[] streaming_ids) {
        // streaming_ids is passed straight through as the initial member list, and the native long
        // result is returned unchanged.
        return AdhocScreencastNativeApi.Native_StartMulticastScreen(cppPointer, multicast_id, streaming_ids);
    }

    //功能描述：主控端或发起端或主动要求解散
    //入参：无
    //返回值：无
    public void StopMulticastScreen() {
        AdhocScreencastNativeApi.Native_StopMulticastScreen(cppPointer);
    }

    //功能描述：主控添加组播接收者
    //入参：multicast_id，组播唯一id；streaming_id，角色id
    //返回值：true-可以添加；false-不能添加，请在回调OnRecvMulticastScreenStart中添加(即添加时机不对)
    //注意点：若请求添加依然返回false，则请停止多播，再重新调用StartMulticastScreen
    public boolean AddMulticastReceiver(long multicast_id, String streaming_id) {
        return AdhocScreencastNativeApi.Native_AddMulticastReceiver(cppPointer, multicast_id, streaming_id);
    }

    //功能描述：主控移除组播接收者
    //入参：multicast_id，组播唯一id，streaming_id，角色id
    //返回值：无
    public void RemoveMulticastReceiver(long multicast_id, String streaming_id) {
        AdhocScreencastNativeApi.Native_RemoveMulticastReceiver(cppPointer, multicast_id, streaming_id);
    }

    /*
    功能描述：获取可访问的组播id
    入参：无
    返回值：组播id。
    注意点：目前只返回自己连接上的组播id，研发可根据id获取对应组播信息。
    若需要连接其他组播，如创建主播是B，想要同时接收主播A的组播，则需要通过中转祖册(注册B的asa或p2p地址交给A)获取已存在的组播的信息。
    */
    public String[] GetReadyMulticastIds() {
        return AdhocScreencastNativeApi.Native_GetReadyMulticastIds(cppPointer);
    }

    /*
    功能描述：获取可访问的组播id
    入参：id接收的组播id
    返回值：组播id的所有待定成员。
    */
    public String[] GetMulticastIds(long id) {
        return AdhocScreencastNativeApi.Native_GetMulticastIds(cppPointer, id);
    }

    /*======================wrap of cpp lib callback======================*/
    //功能描述：采集停止回调
    public void OnCaptureStop() {
        // Every relay below follows one pattern: it forwards its arguments unchanged if a callback
        // is set and otherwise does nothing. OnCaptureStop is public while the others are
        // package-private, so only it can be invoked from outside this package.
        if (callback != null)
            callback.OnCaptureStop();
    }

    //功能描述: 是否支持在组内，通知主播状态
    void OnReportMulticastAvailable(boolean canReportMulticast) {
        if (callback != null)
            callback.OnReportMulticastAvailable(canReportMulticast);
    }

    //功能描述：接收的组播屏幕回调
    //入参：width，屏幕输入的宽度；height，屏幕输入的高度；master_id，组播的主控id
    void OnRecvMulticastScreenStart(int width, int height, int master_id) {
        if (callback != null)
            callback.OnRecvMulticastScreenStart(width, height, master_id);
    }

    void OnRecvMulticastScreenStop() {
        if (callback != null)
            callback.OnRecvMulticastScreenStop();
    }

    //功能描述：发送的组播屏幕连接状态回调
    void OnSendMulticastScreenBegin(String receiver_id) {
        if (callback != null)
            callback.OnSendMulticastScreenBegin(receiver_id);
    }

    void OnSendMulticastScreenEnd(String receiver_id) {
        if (callback != null)
            callback.OnSendMulticastScreenEnd(receiver_id);
    }

    void OnSendMulticastScreenReady(String receiver_id) {
        if (callback != null)
            callback.OnSendMulticastScreenReady(receiver_id);
    }

    /*
    功能描述：组播结束回调
    入参：result
    0 组播正常结束
    1 组播被主控端强制关闭
    2 截屏被系统自动停止
    3 作为播放端，主控端意外断线
    返回值：无返回值
    */
    void OnMulticastStop(int result) {
        // result reaches the callback as a raw int code and is not converted to any other type.
        if (callback != null)
            callback.OnMulticastStop(result);
    }

    void OnStartMediaCapturerResult(boolean result) {
        if (callback != null) {
            callback.OnStartMediaCapturerResult(result);
        }
    }
}
