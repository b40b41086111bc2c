/*
 * Asks the user for screen-capture consent. onCreate stores the system MediaProjectionManager in a
 * static field of ScreenCaptureStreamService and launches the consent intent. onActivityResult
 * hands the answer to ScreenCaptureStreamManager.onUserGranted at most once and then finishes. A
 * positive result is handed over at once. Any other result is held for 150 ms on the main looper,
 * so a positive result arriving within that window wins. mFinalized blocks a second hand-off from
 * either path.
 */
package com.torbemex.innercaller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * 申请屏幕录制权限的Activity：
 * 用户完成授权后，通过 ScreenCaptureStreamManager.onUserGranted 回传结果。
 */
public class ScreenCaptureStreamActivity extends Activity {

    private static final String TAG = ScreenCaptureStreamActivity.class.getSimpleName();

    private static final int REQUEST_CODE = 1002;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private Runnable mPendingNotOkTask; // 延迟处理 NOT_OK 的任务
    private static final long NOT_OK_DELAY_MS = 150; // 等待可能的 OK 回调
    private boolean mFinalized = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScreenCaptureStreamService.mMediaProjectionManager = (MediaProjectionManager)
                getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent captureIntent = ScreenCaptureStreamService.mMediaProjectionManager.createScreenCaptureIntent();
        // The request code marks this result in onActivityResult; results with any other code go
        // to the superclass.
        startActivityForResult(captureIntent, REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE && !mFinalized) {
            if (resultCode == Activity.RESULT_OK) {
                Log.i(TAG, "onActivityResult: OK received. resultCode=" + resultCode);
                // 取消任何待处理的 NOT_OK
                if (mPendingNotOkTask != null) {
                    mHandler.removeCallbacks(mPendingNotOkTask);
                    mPendingNotOkTask = null;
                    Log.i(TAG, "Canceled pending NOT_OK handling due to OK arrival within window");
                }
                // 直接完成
                finalizeGrant(resultCode, data);
            } else {
                Log.i(TAG, "onActivityResult: NOT OK received (" + resultCode + "), delaying 150ms to wait for possible OK");
                // Only the first negative result schedules a task, so later ones in the window are
                // ignored and the captured resultCode is the first one's.
                if (mPendingNotOkTask == null) {
                    mPendingNotOkTask = new Runnable() {
                        @Override
                        public void run() {
                            if (mFinalized) return; // 已处理过结果则忽略
                            Log.i(TAG, "Processing delayed NOT_OK after window elapsed");
                            // Passing a null Intent is what the manager treats as a refusal,
                            // whatever the resultCode is.
                            finalizeGrant(resultCode, null);
                        }
                    };
                    mHandler.postDelayed(mPendingNotOkTask, NOT_OK_DELAY_MS);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void finalizeGrant(int resultCode, Intent data) {
        // Ensures the manager is notified once, even if both an OK result and the delayed task
        // reach this point.
        if (mFinalized) return;
        mFinalized = true;
        ScreenCaptureStreamManager.getInstance().onUserGranted(resultCode, data);
        finishSafely();
    }

    private void finishSafely() {
        if (mPendingNotOkTask != null) {
            mHandler.removeCallbacks(mPendingNotOkTask);
            mPendingNotOkTask = null;
        }
        try { finish(); } catch (Exception e) { Log.w(TAG, "finishSafely exception: " + e.getMessage()); }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the task here means a negative result still waiting when the activity is
        // destroyed is never reported to the manager.
        if (mPendingNotOkTask != null) {
            mHandler.removeCallbacks(mPendingNotOkTask);
            mPendingNotOkTask = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // no UI elements to update
    }

}
