/*
 * Declares the events the screencast wrapper can deliver, each with an empty default body, so a
 * subclass overrides only the events it needs and the rest are ignored.
 */
package com.nd.adhoc.core.api.screencast;

public abstract class AdhocScreencastCallback{
    public void OnReportMulticastAvailable(boolean canReportMulticast){}
    public void OnCaptureStop(){}

    public void OnRecvMulticastScreenStart(int width, int height, int master_id){}
    public void OnRecvMulticastScreenStop(){}

    public void OnSendMulticastScreenBegin(String receiver_id){}
    public void OnSendMulticastScreenEnd(String receiver_id){}
    public void OnSendMulticastScreenReady(String receiver_id){}

    public void OnMulticastStop(int result){}//0 组播正常结束；1 组播被主控端强制关闭；2 截屏被系统自动停止；3 作为播放端，主控端意外断线

    public void OnStartMediaCapturerResult(boolean result){}
}
