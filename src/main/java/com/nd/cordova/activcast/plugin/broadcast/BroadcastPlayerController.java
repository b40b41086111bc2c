/*
 * Drives the Adhoc screencast API to receive a multicast screen broadcast into a supplied Surface.
 * One lazily created instance holds the attached surface, whether receiving is active, and the
 * last audio setting. attachSurface must precede startReceive; while receiving, pauseRender,
 * resumeRender, setAudioEnabled and stopReceive act on the player, and while idle they do nothing
 * except setAudioEnabled, which stores the value for a later startReceive(isAudioEnabled()).
 * stopReceive clears the playing flag so startReceive can run again.
 */
package com.nd.cordova.activcast.plugin.broadcast;

import android.view.Surface;

import com.nd.adhoc.core.api.screencast.AdhocScreencastApi;

import org.apache.cordova.LOG;

/**
 * 广播播放器控制器：
 * - 负责通过 Adhoc Screencast API 开始/停止接收广播与渲染
 * - 提供设置 Surface（由 Activity 提供）、是否启用音频的便捷方法
 * - 通过 LOG.d 打印关键流程日志，tag = "Broadcast"
 */
public class BroadcastPlayerController {
    private static BroadcastPlayerController sInstance;

    /**
     * Not synchronized; the shown callers reach it from activity callbacks on the UI thread.
     */
    public static BroadcastPlayerController getInstance() {
        if (sInstance == null) {
            sInstance = new BroadcastPlayerController();
        }
        return sInstance;
    }

    private Surface mSurface;
    private boolean mIsPlaying;
    private boolean mEnableAudio;

    /**
     * 绑定渲染 Surface。通常在 Activity 的 SurfaceTextureListener#onSurfaceTextureAvailable 中调用。
     */
    public void attachSurface(Surface surface) {
        mSurface = surface;
    }

    /**
     * 开始接收广播并渲染。
     *
     * @param enableAudio 是否启用音频输出（true=不静音，false=静音）
     * @return 底层API返回码：0 表示成功；Surface 为空时返回 -1；其他值表示失败
     */
    public int startReceive(boolean enableAudio) {
        if (mSurface == null) {
            LOG.d("Broadcast", "startReceive failed: surface is null");
            return -1;
        }
        LOG.d("Broadcast", "startReceive begin.");
        int ret = AdhocScreencastApi.getInstance().StartRecvMulticastScreen(mSurface, true, false);
        // Only a 0 return marks the controller as playing; any other code leaves it idle and is
        // returned to the caller unchanged.
        if (ret == 0) {
            mIsPlaying = true;
            // Stored only on success: after a failed startReceive(false), isAudioEnabled still
            // returns the earlier value.
            mEnableAudio = enableAudio;
            // 成功接收后，再应用当前的静音策略
            applyMuteState(enableAudio);
            LOG.d("Broadcast", "startReceive succeed.");
        } else {
            LOG.d("Broadcast", "startReceive failed: " + ret);
        }
        return ret;
    }

    /** 是否开启音频（最近一次设置的值） */
    public boolean isAudioEnabled() {
        return mEnableAudio;
    }

    /**
     * 设置是否启用音频。
     * 若播放器尚未启动，则仅缓存状态。
     */
    public void setAudioEnabled(boolean enableAudio) {
        // Stored before the checks, so even an early return leaves the value for the next start.
        mEnableAudio = enableAudio;
        if (!mIsPlaying) {
            // 未启动接收时仅缓存
            LOG.d("Broadcast", "setAudioEnabled cached: player not active");
            return;
        }
        if (mSurface == null) {
            LOG.d("Broadcast", "setAudioEnabled failed: surface is null");
            return;
        }
        LOG.d("Broadcast", "setAudioEnabled toggling to: " + enableAudio);
        applyMuteState(enableAudio);
    }

    /** 恢复渲染 */
    public void resumeRender() {
        if (!mIsPlaying) return;
        if (mSurface != null) {
            LOG.d("Broadcast", "resumeRender.");
            // Restarts rendering into the same surface, as used after pauseRender.
            AdhocScreencastApi.getInstance().RestartRenderer(mSurface);
        } else {
            LOG.d("Broadcast", "resumeRender failed: surface is null");
        }
    }

    /** 暂停渲染 */
    public void pauseRender() {
        if (!mIsPlaying) return;
        LOG.d("Broadcast", "pauseRender.");
        AdhocScreencastApi.getInstance().StopRenderer(false);
    }

    /** 停止接收与渲染 */
    public void stopReceive() {
        // A second stop, or a stop before any successful start, returns here; the surface stays
        // attached for a later startReceive.
        if (!mIsPlaying) return;
        LOG.d("Broadcast", "stopReceive.");
        AdhocScreencastApi.getInstance().StopRecvMulticastScreen();
        mIsPlaying = false;
    }

    private void applyMuteState(boolean enableAudio) {
        // Inverts the flag: enableAudio true gives mute false.
        final boolean mute = !enableAudio;
        // Errors are logged and swallowed, so a mute failure does not turn a successful start into
        // a failure.
        try {
            AdhocScreencastApi.getInstance().SetPlayerMute(mute);
            LOG.d("Broadcast", "applyMuteState: SetPlayerMute(mute=" + mute + ")");
        } catch (Exception e) {
            LOG.d("Broadcast", "applyMuteState error: " + e.getMessage());
        }
    }
}
