package com.nd.android.screencast.receiver.callback;

/**
 * 远程桌面接口
 */

public interface IRemoteScreenCb {
    /**
     * 视频流开始回调
     * @param width 视频宽度
     * @param height 视频高度
     */
    public void onStreamStart(int width, int height);
    /**
     * 视频流停止回调
     */
    public void onStreamStop();
    /**
     * 视频开始失败回调
     * @param error 错误码
     */
    public void onStreamError(int error);
}
