/*
 * Contract a surface view uses to drive a remote screen stream: one init stores stream parameters,
 * the other binds the SurfaceView, and start and stop run the stream for a uid.
 */
package com.nd.android.screencast.receiver.view.base.surface;

import android.view.SurfaceView;

import com.nd.adhoc.core.api.remotescreen.types.VideoResolutionLevel;
import com.nd.android.screencast.receiver.callback.IRemoteScreenCb;

public interface BasePresenter {
    void init(int width, int height, VideoResolutionLevel level, boolean enableAudio, boolean enableHwdec, int renderType, int screenMode,
              int fps, int bitrate);

    void init(SurfaceView surfaceView);

    void release();

    boolean start(String uid);

    boolean stop();

    void setCallback(IRemoteScreenCb callback);
}
