/*
 * Drives a remote screen stream onto a SurfaceView's surface through AdhocRemoteScreenApi, with a
 * RemoteScreenViewState gating each step. init stores the stream parameters, and init(SurfaceView)
 * registers this presenter for surface callbacks. start only records the uid and moves to
 * State_Starting. The stream begins in initProcess once a valid, nonzero-sized surface is at hand,
 * either right at start or in a later surfaceCreated or surfaceChanged. Losing the surface while
 * started returns to State_Starting so the next surface restarts the stream, and stop ends it,
 * notifies the callback and clears the uid and sizes.
 */
package com.nd.android.screencast.receiver.view.gl2surface;

import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.nd.adhoc.core.api.remotescreen.AdhocRemoteScreenApi;
import com.nd.adhoc.core.api.remotescreen.types.VideoResolutionLevel;
import com.nd.android.screencast.receiver.callback.IRemoteScreenCb;
import com.nd.android.screencast.receiver.data.RemoteScreenViewState;

public class RemoteScreenGL2SurfacePresenter implements RemoteScreenGL2SurfaceContract.Presenter, SurfaceHolder.Callback {
    public final static String TAG = "RemoteScreenGL2SurfacePresenter : ";
    private int mBitrate;
    private SurfaceView mSurfaceView;
    /**
     * Sizes from init(...) that onStreamStart reports; the surface's own size is only checked for
     * being nonzero. stop resets both to 0.
     */
    private int mHeight;
    private int mWidth;
    private int mRenderType;
    private int mScreenMode;
    private int mFps;
    /**
     * Set by start and cleared by stop; every log tag appends it, so tags end in "null" while no
     * uid is set.
     */
    private String mUid;
    /**
     * Stays true until a stream starts on a surface, and is true again once that surface is
     * destroyed, so surface callbacks retry the start until then.
     */
    private boolean mIsNeedInitSurface = true;
    private IRemoteScreenCb mRemoteScreenCb;
    private RemoteScreenViewState mRemoteScreenViewState = new RemoteScreenViewState();
    private VideoResolutionLevel mLevel;
    private boolean mEnableAudio;
    private boolean mEnableHwdec;

    public RemoteScreenGL2SurfacePresenter(RemoteScreenGL2SurfaceContract.View view) {
        view.setPresenter(this);
    }

    @Override
    public void init(SurfaceView surfaceView) {
        Log.i(TAG, "init");
        // Only the first SurfaceView is kept until release clears it, and the callback is added to
        // whichever view is then held.
        if (mSurfaceView == null) {
            mSurfaceView = surfaceView;
        }
        mSurfaceView.getHolder().addCallback(this);
    }

    @Override
    public void init(int width, int height, VideoResolutionLevel level, boolean enableAudio, boolean enableHwdec, int renderType, int screenMode,
                     int fps, int bitrate) {
        Log.i(TAG, "init : width = " + width + ", height = " + height + " , level = " + level + ", enableAudio = " + enableAudio);
        mWidth = width;
        mHeight = height;
        mLevel = level;
        mEnableAudio = enableAudio;
        mEnableHwdec = enableHwdec;
        mScreenMode = screenMode;
        mFps = fps;
        mBitrate = bitrate;
        mRenderType = renderType;
    }

    @Override
    public void release() {
        // init(SurfaceView) must have run, since mSurfaceView is dereferenced here; after this the
        // view is no longer sent surface events.
        mSurfaceView.getHolder().removeCallback(this);
        mSurfaceView = null;
    }

    @Override
    public boolean start(String uid) {
        Log.i(TAG, "start : uid = " + uid);
        if (!mRemoteScreenViewState.isStoped()) {
            Log.e(TAG + mUid, "start : already started or still in execute process");
            return false;
        }

        if (TextUtils.isEmpty(uid)) {
            Log.e(TAG + mUid, "start : uid is empty");
            return false;
        }

        // The state must be State_Starting before initProcess, which checks for it. If no surface
        // is ready yet, start still returns true and a later surface callback starts the stream.
        mRemoteScreenViewState.setState(RemoteScreenViewState.State_Starting);
        mUid = uid;
        if (mIsNeedInitSurface && mSurfaceView != null) {
            initProcess(mSurfaceView.getHolder().getSurface(), mSurfaceView.getWidth(), mSurfaceView.getHeight());
        }
        return true;
    }

    @Override
    public boolean stop() {
        Log.i(TAG + mUid, "stop");
        // Started, or starting, whose pending start is cancelled
        if (mRemoteScreenViewState.getState() != RemoteScreenViewState.State_Started && mRemoteScreenViewState.getState() != RemoteScreenViewState.State_Starting) {
            Log.e(TAG + mUid, "stop : already stop or still in execute process");
            return false;
        }

        if (TextUtils.isEmpty(mUid)) {
            Log.e(TAG + mUid, "stop : mUid is empty");
            return false;
        }

        mRemoteScreenViewState.setState(RemoteScreenViewState.State_Stoping);
        // The state becomes State_Stoped whether or not StopRemoteScreen reports an error.
        releaseProcess();
        mRemoteScreenViewState.setState(RemoteScreenViewState.State_Stoped);

        // Re-arms the surface callbacks for the next start. Because the sizes are zeroed, a later
        // onStreamStart reports 0 unless init(...) runs again.
        mIsNeedInitSurface = true;
        mUid = null;
        mWidth = 0;
        mHeight = 0;
        return true;
    }

    @Override
    public void setCallback(IRemoteScreenCb callback) {
        mRemoteScreenCb = callback;
    }

    /**
     * Runs from start and from the surface callbacks. It returns silently unless the state is
     * State_Starting, a uid is set, and the surface is valid with nonzero size.
     */
    private void initProcess(Surface surface, int width, int height) {
        // Example: after start("a1") the state is State_Starting. A surfaceChanged of 1080x1920
        // with a valid surface passes every check and StartRemoteScreen runs. A result of 0 sets
        // State_Started and clears mIsNeedInitSurface, so later surfaceChanged calls skip this
        // method.
        if (mRemoteScreenViewState.getState() != RemoteScreenViewState.State_Starting) {
            Log.e(TAG + mUid, "initProcess : RemoteScreen View State = " + mRemoteScreenViewState.getState());
            return;
        }

        if (TextUtils.isEmpty(mUid)) {
            Log.e(TAG + mUid, "initProcess : mUid is empty");
            return;
        }

        if (surface == null) {
            Log.e(TAG + mUid, "initProcess : Surface == null, reset surface.");
            return;
        }
        Log.i(TAG + mUid, "initProcess : Surface = " + surface.toString());
        Log.i(TAG + mUid, "initProcess : Surface is valid = " + surface.isValid());

        if (!surface.isValid()) {
            return;
        }

        // Only zero sizes are rejected. The resize line is logged only when both width and height
        // differ from init's values, and the measured size is never passed to the module.
        if (width != 0 && height != 0) {
            Log.e(TAG + mUid, "initProcess : width = " + width + ", height = " + height + "level = " + mLevel);
            if (width != mWidth && height != mHeight) {
                Log.e(TAG + mUid, "initProcess : resize width = " + mWidth + ", resize height = " + mHeight);
            }
        } else {
            Log.e(TAG + mUid, "initProcess : mWidth == 0 || mHeight == 0");
            return;
        }

        Log.i(TAG + mUid, "StartRemoteDesk");

        // AddSurface runs even when the StartRemoteScreen call below then fails.
        AdhocRemoteScreenApi.AddSurface(surface);

        int errCode = AdhocRemoteScreenApi.getInstance().StartRemoteScreen(mUid, surface, mLevel, mEnableAudio, mEnableHwdec, mRenderType, mScreenMode,
                mFps, mBitrate);
        // A failed start goes to State_None and leaves mIsNeedInitSurface true.
        if (errCode != 0) {
            Log.e(TAG + mUid, "StartRemoteDesk fail. ret = " + errCode);
            mRemoteScreenViewState.setState(RemoteScreenViewState.State_None);
            if (mRemoteScreenCb != null) {
                mRemoteScreenCb.onStreamError(errCode);
            }
        } else {
            mRemoteScreenViewState.setState(RemoteScreenViewState.State_Started);
            mIsNeedInitSurface = false;
            if (mRemoteScreenCb != null) {
                mRemoteScreenCb.onStreamStart(mWidth, mHeight);
            }
        }
    }

    /**
     * Stops the module stream for mUid and sends onStreamStop even on a nonzero StopRemoteScreen
     * code; only the returned boolean reflects that code.
     */
    private boolean releaseProcess() {
        Log.d(TAG + mUid, "StopRemoteDesk");
        int errCode = AdhocRemoteScreenApi.getInstance().StopRemoteScreen(mUid);
        boolean isSuccess = true;
        if (errCode != 0) {
            Log.d(TAG + mUid, "StopRemoteDesk : errCode = " + errCode);
            isSuccess = false;
        }
        if (mRemoteScreenCb != null) {
            mRemoteScreenCb.onStreamStop();
        }

        return isSuccess;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.e(TAG + mUid, "surfaceCreated" + " surfaceHolder = " + surfaceHolder);
        // Callbacks that arrive before start() fall through, because initProcess requires State_Starting.
        if (mIsNeedInitSurface) {
            // The view's width or height may still be 0 here; initProcess then returns, and
            // surfaceChanged retries with the holder's reported size.
            initProcess(surfaceHolder.getSurface(), mSurfaceView.getWidth(), mSurfaceView.getHeight());
        }
    }


    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, final int width, final int height) {
        Log.e(TAG + mUid, "surfaceChanged" + " format = " + format + " width = " + width + " height = " + height);
        // Retries a pending start on each size or format change until one start succeeds.
        if (mIsNeedInitSurface) {
            initProcess(surfaceHolder.getSurface(), width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.e(TAG + mUid, "surfaceDestoryed" + " surfaceHolder = " + surfaceHolder);
        // A started stream loses its surface: it is stopped in the module and starts again on the
        // next surface, as a pending start.
        if (mRemoteScreenViewState.getState() == RemoteScreenViewState.State_Started) {
            // The stop result is ignored and no onStreamStop is sent, unlike stop().
            AdhocRemoteScreenApi.getInstance().StopRemoteScreen(mUid);
            mRemoteScreenViewState.setState(RemoteScreenViewState.State_Starting);
            mIsNeedInitSurface = true;
        }
    }
}
