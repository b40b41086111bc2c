package com.nd.adhoc.core.api.remotescreen;

import com.nd.adhoc.core.api.remotescreen.types.StreamStatsEndpointType;
import com.nd.adhoc.core.api.remotescreen.types.StreamStatsType;

/**
 * 投屏相关CallBack
 */
public abstract class AdhocRemoteScreenCallback {
    /**
     * Every method has an empty default, so subclasses override only the events they need.
     * exitType is passed through unchanged.
     */
    public void OnSenderCastingBegin(String remoteGuid) {}
    public void OnSenderCastingEnd(String remoteGuid, int exitType) {}
    public void OnReceiverCastingBegin(String remoteGuid) {}
    public void OnReceiverCastingInfo(String remoteGuid, String info) {}
    public void OnReceiverCastingEnd(String remoteGuid, int exitType) {}

    /**
     * 投屏/被投屏码率统计信息回调
     * @param streamType 码流类型
     * @param endpointType 码流端
     * @param remoteGuid guid
     * @param ip  ip
     * @param port 端口
     * @param bitrate 码率
     */
    public void OnStreamStatsNotify(StreamStatsType streamType, /*音频还是视频*/
                                    StreamStatsEndpointType endpointType,/*指定端*/
                                    String remoteGuid, String ip, String port, String bitrate) {}
}
