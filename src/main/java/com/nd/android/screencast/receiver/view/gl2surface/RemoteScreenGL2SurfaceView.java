/*
 * SurfaceView that owns a RemoteScreenGL2SurfacePresenter and forwards stream control to it. Each
 * constructor creates the presenter. Attaching to a window binds the presenter to this view's
 * surface callbacks, and detaching releases them, so a started stream renders only while the view
 * is attached.
 */
package com.nd.android.screencast.receiver.view.gl2surface;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;

import com.nd.adhoc.core.api.remotescreen.types.VideoResolutionLevel;
import com.nd.android.screencast.receiver.callback.IRemoteScreenCb;
import com.nd.android.screencast.receiver.utils.SystemUtil;

public class RemoteScreenGL2SurfaceView extends SurfaceView implements RemoteScreenGL2SurfaceContract.View {
    public static final String TAG = "RemoteScreenGL2SurfaceView";
    private RemoteScreenGL2SurfaceContract.Presenter mPresenter;

    public RemoteScreenGL2SurfaceView(Context context) {
        super(context);
        Log.i(TAG, "RemoteScreenGL2SurfaceView");
        initPresenter();
    }

    public RemoteScreenGL2SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.i(TAG, "RemoteScreenGL2SurfaceView");
        initPresenter();
    }

    public RemoteScreenGL2SurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Log.i(TAG, "RemoteScreenGL2SurfaceView");
        initPresenter();
    }

    /**
     * The presenter's constructor already calls setPresenter(this), so mPresenter is set before
     * this line stores the same object again; the null check keeps a repeat call from replacing
     * it.
     */
    private void initPresenter() {
        if (mPresenter == null) {
            mPresenter = new RemoteScreenGL2SurfacePresenter(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.i(TAG, "onAttachedToWindow");
        mPresenter.init(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.i(TAG, "onDetachedFromWindow");
        // The presenter drops this view and its surface callback before the superclass detach
        // runs.
        mPresenter.release();
        super.onDetachedFromWindow();
    }

    @Override
    public void setPresenter(RemoteScreenGL2SurfaceContract.Presenter presenter) {
        this.mPresenter = SystemUtil.checkNotNull(presenter);
    }

    /**
     * init, start, stop and setCallback are synchronized on this view, so callers on different
     * threads run them one at a time. init(...) supplies the parameters that start later passes to
     * the stream.
     */
    public synchronized void init(int width, int height, VideoResolutionLevel level, boolean enableAudio, boolean enableHwdec, int renderType,
                                  int screenMode, int fps, int bitrate) {
        Log.i(TAG, "RemoteScreenGL2SurfaceView : init()" + " width = " + width + ", height = " + height + " , level = " + level +
                ", enableAudio = " + enableAudio + ",fps=" + fps);
        mPresenter.init(width, height, level, enableAudio, enableHwdec, renderType, screenMode, fps, bitrate);
    }


    public synchronized boolean start(String uid) {
        return mPresenter.start(uid);
    }

    public synchronized boolean stop() {
        return mPresenter.stop();
    }

    public synchronized void setCallback(IRemoteScreenCb callback) {
        mPresenter.setCallback(callback);
    }
}
