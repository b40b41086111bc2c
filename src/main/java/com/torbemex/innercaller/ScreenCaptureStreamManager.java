/*
 * Coordinates screen-capture consent with starting and stopping ScreenCaptureStreamService for
 * separate video and audio actions. If consent was already given, dispatchAction starts the
 * service directly. Otherwise it parks a start_video or start_audio request and opens
 * ScreenCaptureStreamActivity. That activity later calls onUserGranted, which replays the parked
 * requests with the stored projection result or reports a refusal. Stop actions go straight to the
 * service, and once neither stream runs the consent is dropped, so the next start asks again. init
 * must run before any dispatch, because every launch uses mContext.
 */
package com.torbemex.innercaller;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.nd.adhoc.core.api.remotescreen.AdhocRemoteScreenApi;
import com.nd.adhoc.core.api.remotescreen.api.IStreamServiceCallback;
import com.nd.adhoc.core.api.remotescreen.api.ScreenMonitorCallbackManager;
import com.nd.adhoc.core.api.screencast.AdhocScreencastApi;

public class ScreenCaptureStreamManager {
    private static final String TAG = ScreenCaptureStreamManager.class.getSimpleName();
    private static ScreenCaptureStreamManager instance;
    private Context mContext;
    /**
     * True from a successful onUserGranted until both streams are stopped; while true, starts
     * reuse mResultCode and mResultData without asking again.
     */
    private boolean mCaptureGranted = false;
    private Intent mResultData;
    private int mResultCode;
    /**
     * True from opening the consent activity until onUserGranted runs, so repeated start requests
     * open the activity only once.
     */
    private boolean mCaptureApplying = false;
    private boolean mVideoRunning = false;
    private boolean mAudioRunning = false;
    private PendingServiceRequest mPendingRequestVideo;
    private PendingServiceRequest mPendingRequestAudio;

    private ScreenCaptureStreamManager() {
    }

    public static ScreenCaptureStreamManager getInstance() {
        if (instance == null) {
            instance = new ScreenCaptureStreamManager();
        }
        return instance;
    }

    /**
     * 初始化管理器
     *
     * @param context Context
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * 反初始化并清理资源
     */
    public void unInit() {
        mContext = null;
    }

    /**
     * 分发用户动作请求
     *
     * @param action 用户请求动作
     * @param param  请求参数
     */
    public void dispatchAction(String action, Intent param) {
        Log.i(TAG, "dispatchAction: " + action + ", granted: " + mCaptureGranted);

        // 处理停止动作（不受授权状态影响）
        if (action.equals("stop_video") || action.equals("stop_audio")) {
            // Stops run regardless of consent, and they also discard a parked request for the same
            // stream.
            handleStopAction(action);

            // 如果没有任何服务在运行，重置授权状态
            if (!mVideoRunning && !mAudioRunning) {
                mCaptureGranted = false;

                // 仍在申请授权时，重新打开授权界面
                if (mCaptureApplying) {
                    openConsentActivity(mContext);
                }
            }
            return;
        }

        // Any other action string is still forwarded to the service here, but only start_video and
        // start_audio change the running flags.
        if (mCaptureGranted) {
            // 已授权，直接启动服务
            startServiceWithPermission(mContext, new PendingServiceRequest(action, param));
            if (action.equals("start_video")) {
                mVideoRunning = true;
            } else if (action.equals("start_audio")) {
                mAudioRunning = true;
            }
        } else {
            // 未授权，缓存请求并申请权限
            if (action.equals("start_video")) {
                // At most one request per stream is parked: a second start of the same stream
                // before consent replaces the first, and other action strings are not parked at
                // all.
                mPendingRequestVideo = new PendingServiceRequest(action, param);
            } else if (action.equals("start_audio")) {
                mPendingRequestAudio = new PendingServiceRequest(action, param);
            }

            if (!mCaptureApplying) {
                // 首次申请权限
                openConsentActivity(mContext);
                mCaptureApplying = true;
            }
        }
    }

    /**
     * 处理停止动作
     *
     * @param action 停止动作（stop_video 或 stop_audio）
     */
    private void handleStopAction(String action) {
        if (action.equals("stop_video")) {
            // 清除可能存在的待处理视频请求
            if (mPendingRequestVideo != null) {
                mPendingRequestVideo = null;
            }

            // 如果视频服务正在运行，停止它
            if (mVideoRunning) {
                mVideoRunning = false;
                Log.i(TAG, "Stopping video service");

                Intent stopIntent = new Intent(mContext, ScreenCaptureStreamService.class);
                stopIntent.setAction("stop_video");
                mContext.startForegroundService(stopIntent);
            }
        } else { // stop_audio
            // 清除可能存在的待处理音频请求
            if (mPendingRequestAudio != null) {
                mPendingRequestAudio = null;
            }

            // 如果音频服务正在运行，停止它
            if (mAudioRunning) {
                mAudioRunning = false;
                Log.i(TAG, "Stopping audio service");

                Intent stopIntent = new Intent(mContext, ScreenCaptureStreamService.class);
                stopIntent.setAction("stop_audio");
                mContext.startForegroundService(stopIntent);
            }
        }
    }

    /**
     * 用户授权结果回调（由 ScreenCaptureStreamActivity 在收到授权结果后调用）
     *
     * @param resultCode 授权结果码
     * @param data       授权返回的 Intent
     */
    public void onUserGranted(int resultCode, Intent data) {
        Log.i(TAG, "onUserGranted: resultCode=" + resultCode + ", hasData=" + (data != null));

        mCaptureApplying = false;

        // If stop actions cancelled both parked requests while the dialog was open, the result is
        // discarded and the static projection manager reference is cleared.
        if (mPendingRequestVideo == null && mPendingRequestAudio == null) {
            Log.w(TAG, "No pending requests to process");
            ScreenCaptureStreamService.mMediaProjectionManager = null;
            return;
        }

        // Success is judged by a non-null Intent, not by resultCode; the activity passes null for
        // every non-OK result.
        if (data != null) {
            // 用户授权成功
            mResultCode = resultCode;
            mResultData = data;
            mCaptureGranted = true;

            // 分别处理各自的请求
            if (mPendingRequestVideo != null) {
                startServiceWithPermission(mContext, mPendingRequestVideo);
                mPendingRequestVideo = null;
                mVideoRunning = true;
            }

            if (mPendingRequestAudio != null) {
                startServiceWithPermission(mContext, mPendingRequestAudio);
                mPendingRequestAudio = null;
                mAudioRunning = true;
            }

            AdhocScreencastApi.getInstance().NotifyUserPermissionResult(true);

        } else {
            // 用户拒绝授权
            Log.w(TAG, "User denied permission");

            AdhocRemoteScreenApi.getInstance().BreakRemoteScreen(-10003);
            IStreamServiceCallback callback = ScreenMonitorCallbackManager.instance.getInjectedCallback();
            if (callback != null) {
                callback.onRequestReject();
            }

            AdhocScreencastApi.getInstance().NotifyUserPermissionResult(false);

            // 清除待处理请求
            mPendingRequestVideo = null;
            mPendingRequestAudio = null;
        }
    }

    /**
     * 启动服务并执行具体动作
     *
     * @param context Context
     * @param request 待处理的请求
     */
    private void startServiceWithPermission(Context context, PendingServiceRequest request) {
        Log.i(TAG, "startServiceWithPermission: " + request.action);

        Intent startIntent = new Intent(context, ScreenCaptureStreamService.class);
        // Every start carries the stored projection result; before any successful grant these
        // values are 0 and null.
        startIntent.putExtra("code", mResultCode);
        startIntent.putExtra("data", mResultData);
        startIntent.setAction(request.action);

        if (request.intent != null) {
            // The caller's extras are merged after code and data, so an extra named "code" or
            // "data" in the caller's Intent overrides them.
            startIntent.putExtras(request.intent);
        }

        context.startForegroundService(startIntent);
    }


    /**
     * 打开主界面申请授权
     *
     * @param context Context
     */
    private void openConsentActivity(Context context) {
        Intent consentIntent = new Intent(context, ScreenCaptureStreamActivity.class);
        // Needed because mContext is an application Context, which can start an activity only in a
        // new task.
        consentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(consentIntent);
    }

    /**
     * 待处理的服务请求
     */
    private static class PendingServiceRequest {
        String action;
        Intent intent;

        PendingServiceRequest(String action, Intent intent) {
            this.action = action;
            this.intent = intent;
        }
    }
}
