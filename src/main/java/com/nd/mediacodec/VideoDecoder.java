/*
 * Bridges a native decoder, addressed by the pointer given to the constructor, to a
 * HardwareDecoder. initDecoder picks the async or sync implementation and counts it against a
 * process-wide limit, initCodec configures it with SPS/PPS and the window's surface, and
 * offerDecoder feeds frames. Decoded frames return through the ProvideCallback methods and go to
 * native code with the pointer; for surface output the buffer indices come back through
 * releaseOutputBuffer. Calls must follow initDecoder, initCodec, then offerDecoder, and stop gives
 * the instance slot back.
 */
package com.nd.mediacodec;

import android.util.Log;
import android.view.Surface;

import com.nd.adhoc.core.api.remotescreen.AdhocRemoteScreenApi;

public class VideoDecoder implements ProvideCallback {

    private native void provideDecodedFrame(byte[] decoded_frame,
                                            int size, long pres_time, int width, int height, long native_decoder);

	private native void provideDecodedFrameIndex(int codecSerial,int index,long pres_time, int width,int height, long native_decoder);

    private static final String TAG = "VideoDecoder nativelog";

    private long mWid;
    /**
     * Incremented on each initDecoder and sent with each buffer index; releaseOutputBuffer ignores
     * indices whose serial differs.
     */
    private int mCodecSerial;

    private boolean mDebug=false;  //是否需要调试日志
    private long mCppPtr = 0;
    private HardwareDecoder mDecoder = null;
    private boolean mExternalRender = false;
    private boolean mFirstFrame = true;
	private boolean mInit=false;

	/**
	 * Shared by all instances under the VideoDecoder.class lock and capped by
	 * getMaxHardwareDecoderInstance().
	 */
	private static int mInstanceNum=0;

    protected void finalize() throws Throwable {
        Log.i(TAG, "VideoDecoder finalize");
        super.finalize();
    }

    public VideoDecoder(long cppPtr) {
        Log.i(TAG, "VideoDecoder native_decoder" + cppPtr + ", this=" + this);
        mCppPtr = cppPtr;
    }

    /**
     * Callback from codec.
     */
    public void provideDecodedFrame(byte[] decoded_frame, int size, long pres_time, int width, int height) {
        // The stored pointer is passed so native code can find its own decoder.
        this.provideDecodedFrame(decoded_frame, size, pres_time, width, height, mCppPtr);
    }

	public void provideDecodedFrameIndex(int index,long pres_time, int width,int height) {
		// The current serial travels with the index so stale indices from an earlier codec can be
		// recognised on release.
		this.provideDecodedFrameIndex(mCodecSerial, index, pres_time, width, height, mCppPtr);
	}


    /**
     * @return -1：初始化失败 0：无外部接口，不需要直接拿数据 1：使用外部接口，需要拿数据
     */
    public int initDecoder(long wid, int width, int height, int profile,
                           boolean useExternalRender, boolean isSurfaceView, boolean isAsyncMode,int codecType) {
		synchronized (VideoDecoder.class) {
			int maxDecodeInstanceCount=AdhocRemoteScreenApi.getMaxHardwareDecoderInstance();
			// With a maximum of 2 and two decoders alive, a third initDecoder returns -1 without
			// creating a codec.
			if(mInstanceNum>=maxDecodeInstanceCount)
			{
				Log.i(TAG, "mInstanceNum:"+mInstanceNum+", MaxHardwareDecoderInstance:"+maxDecodeInstanceCount);
				return -1;
			}

			mExternalRender = useExternalRender;
			mWid = wid;
			mCodecSerial++;

			if (isAsyncMode) {
				mDecoder = new AsyncHardwareDecoder(mExternalRender, width, height);
			} else {
				// Last-frame saving is enabled only when both the caller and the API ask for a
				// surface view.
				boolean useSurfaceView = isSurfaceView && AdhocRemoteScreenApi.useSurfaceView();
				mDecoder = new SyncHardwareDecoder(mExternalRender, width, height, useSurfaceView);
			}

			// Low latency is asked for unless it is limited and render is external together.
			boolean limitLowLatency=AdhocRemoteScreenApi.limitedLowLatency() && mExternalRender;
			boolean lowLatency= limitLowLatency == false;

			if (!mDecoder.initDecoder(codecType, this, lowLatency)) {
				Log.e(TAG, "initDecoder failed");
				return -1;
			}
			// The count rises only after a successful init, so a failed init takes no slot.
			mInstanceNum++;
		}
        return mExternalRender ? 1 : 0;
    }

    /**
     * 初始化解码器
     * @param sps
     * @param pps
     * @return 0：初始化成功 其值小于0：初始化失败
     */
    public int initCodec(byte[] sps, byte[] pps) {
		if (mDecoder == null) {
			Log.e(TAG, "decoder not exist");
			return -1;
		}

        // The surface is looked up by window id; with external render it may be null or invalid
        // and is passed on anyway.
        Surface surface = AdhocRemoteScreenApi.GetSurface(mWid);
        if (!mExternalRender) {
            if (surface == null || !surface.isValid()) {
                Log.e(TAG, "initCodec surface is invalid!!!");
                return -1;
            } else {
                Log.i(TAG, "initCodec surface is valid:"+surface);
            }
        }

        if (!mDecoder.initCodecWithParam(sps, pps, surface)) {
            Log.e(TAG, "initCodec failed");
            return -1;
        }

        mInit=true;

        return 0;
    }

    private int setRotateDegree(int degree) {
		Log.e(TAG, "setRotateDegree not implemented");
		return -1;
    }

    /**
     * 解码
     * @param input
     * @param pts
     * @return 0：解码成功 其它：解码失败
     */
    public int offerDecoder(byte[] input, long pts) {
        if (mFirstFrame && input!=null) {
            Log.i(TAG, "OfferDecoder first frame");
            mFirstFrame = false;
        }

        if (mDebug && input!=null) {
            Log.i(TAG, "OfferDecoder in, input.length="+input.length+" pts="+pts);
        }

	 	// Before initCodec succeeds, or after stop, frames are refused with -1.
	 	if(mInit==false)
            return -1;

        return mDecoder.offerDecoder(input, pts);
    }

    /**
     * No Java code in this class calls this private method; indices from another codec serial, or
     * arriving after stop, are dropped without release.
     */
    private void releaseOutputBuffer(int codecSerial, int index, boolean render)
	{
		if (codecSerial == mCodecSerial&&mInit)
		{
			mDecoder.releaseOutputBuffer(codecSerial, index, render);
		}
	}

    public void stopRender(boolean saveLastFrame) {
		mDecoder.stopRender(saveLastFrame);
		// Reset so the first frame after a restart is logged again.
		mFirstFrame=true;
    }

    public int restartRender(long wid) {
        Log.i(TAG, "restartRender in");

        Surface surface = null;
        // The window id is updated so later surface lookups use the new window.
        mWid = wid;
        surface = AdhocRemoteScreenApi.GetSurface(mWid);
        if (!mExternalRender) {
            if (surface == null || !surface.isValid()) {
                Log.e(TAG, "restartRender surface is invalid!!!");
                return -1;
            } else {
                Log.i(TAG, "restartRender surface is valid:"+surface);
            }
        }

		if (!mDecoder.restartRender(surface)) {
            Log.e(TAG, "restartRender failed");
            return -1;
        }
        return 0;
    }

    public void stop() {
        Log.i(TAG, "Stop() in");
		// Cleared first so offerDecoder and releaseOutputBuffer stop forwarding before the codec
		// is released.
		mInit=false;
		mDecoder.stop();

		synchronized (VideoDecoder.class) {
			// Frees the slot counted in initDecoder.
			mInstanceNum--;
		}

        Log.i(TAG, "Stop() out");
    }
}
