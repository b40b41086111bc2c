/*
 * Decodes video frames synchronously with MediaCodec. offerDecoder queues one input buffer, then
 * drains every ready output buffer to the callback: as copied image bytes for external render, or
 * as a buffer index that releaseOutputBuffer later renders or drops. mLock guards mStopRender
 * between the decoding thread and callers of releaseOutputBuffer. When saving is on, the newest
 * input frame is kept so that after stopRender(true) and restartRender a helper thread can
 * resubmit it to the new surface, unless fresh input arrives first. initCodecWithParam must
 * succeed before offerDecoder, and stop releases the codec.
 */
package com.nd.mediacodec;

import android.media.MediaCodec;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;

import com.nd.adhoc.core.api.remotescreen.AdhocRemoteScreenApi;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class SyncHardwareDecoder extends HardwareDecoder implements Runnable
{    
	private static final String TAG = "SyncHardwareDecoder";
    /**
     * Reused for every dequeueOutputBuffer call; it is created in initCodecWithParam, so
     * offerDecoder depends on that call having run.
     */
    private MediaCodec.BufferInfo mMediaBufferInfo;
	/**
	 * Guards mStopRender and is also the monitor the insert-frame thread waits on.
	 */
	private final Object 		  mLock=new Object();
	/**
	 * When false, mLastFrame is never saved and stopRender never asks for reinsertion.
	 */
	private final boolean         mSaveLastFrame;
	/**
	 * Set by any non-null input or by stopRender; the insert-frame thread checks it after waking
	 * and skips resubmission when true.
	 */
	private boolean               mCancelInsertLastFrame;
	private boolean               mNeedInsertLastFrame;

	/**
	 * Copy of the input with the highest pts seen, kept independent of the caller's array.
	 */
	private byte[]                mLastFrame;
	private long                  mLastPtsUs=0;
	private Thread                mInsertFrameThread;


	SyncHardwareDecoder(boolean external, int width, int height,boolean isSurfaceView)
	{
		mUseExternalRender=external;
		mWidth = width;
		mHeight = height;	
		mSaveLastFrame=isSurfaceView;
	}

	@Override
	public boolean initCodecWithParam(byte[] sps,byte[] pps,Surface surface)
	{
		mSurface=surface;
		CodecInitializer.CodecParam codecParam = new CodecInitializer.CodecParam();

		codecParam.width = mWidth;
		codecParam.height = mHeight;
		codecParam.sps = sps;
		codecParam.pps = pps;

		if (!mCodecInitializer.initCodec(mMediaCodec, codecParam, surface, mUseExternalRender)) {
			Log.e(TAG, "initCodec failed");
			return false;
		}

		try {
			mMediaBufferInfo= new MediaCodec.BufferInfo();
			mMediaCodec.start();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			// Reset returns the codec to its uninitialized state after a failed start.
			mMediaCodec.reset();
			return false;
		}
	}

	/**
	 * @param pts in microseconds
	 * @return 0 if the input was queued, -1 if not, -2 on an illegal codec state
	 */
	@Override
	public int offerDecoder(byte[] input, long pts) {
		int result = -1;
		try {
			if(input!=null) {
				if(mCancelInsertLastFrame==false)
				{
					mCancelInsertLastFrame=true;
				}
				// Only a strictly newer pts replaces the saved frame, so a pts of 2000 arriving
				// after 3000 leaves mLastFrame and mLastPtsUs unchanged.
				if(pts>mLastPtsUs)
				{
					if(mSaveLastFrame) {
						mLastFrame = Arrays.copyOf(input, input.length);
					}
					mLastPtsUs=pts;
				}

				ByteBuffer inputBuffer;
				int inputBufferIndex;

				// Waits up to 10 ms (10000 µs) for a free input buffer; on timeout the frame is
				// dropped and -1 is returned after the output is drained.
				inputBufferIndex = mMediaCodec.dequeueInputBuffer(10000);
				if (inputBufferIndex >= 0)
				{
					inputBuffer = mMediaCodec.getInputBuffer(inputBufferIndex);

					((Buffer) inputBuffer).clear();
					inputBuffer.put(input);
					mMediaCodec.queueInputBuffer(inputBufferIndex, 0, input.length, pts, 0);
					result = 0;
				}

			}

			int outputBufferIndex;

			// Output is drained even for null input, so a null call only flushes ready frames;
			// timeout 0 returns at once.
			outputBufferIndex = mMediaCodec.dequeueOutputBuffer(mMediaBufferInfo, 0);

			while (outputBufferIndex >= 0)
			{
				Pair<Integer, Integer> width_height = VideoTools.getDimension(mMediaCodec.getOutputFormat(outputBufferIndex));
				long pres_time = 0;
				// Reported pts stays 0 until some input with a positive pts has been seen.
				if (mLastPtsUs != 0) {
					pres_time = mMediaBufferInfo.presentationTimeUs;
				}

				// External render copies the image out, so the buffer is released at once
				// unrendered; otherwise the callback owns the index until releaseOutputBuffer.
				if (mUseExternalRender) {
					byte[] data = VideoTools.getDataFromImage(mMediaCodec.getOutputImage(outputBufferIndex), 1);
					mCallback.provideDecodedFrame(data, data.length, pres_time, width_height.first, width_height.second);
					mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
				} else {
					if(mDebug)
					{
						Log.i(TAG,"OfferDecoder, outputBufferIndex="+outputBufferIndex+"pts:"+mMediaBufferInfo.presentationTimeUs+"width:"+width_height.first+"height:"+width_height.second);
					}

					mCallback.provideDecodedFrameIndex(outputBufferIndex, pres_time, width_height.first, width_height.second);
				}

				outputBufferIndex = mMediaCodec.dequeueOutputBuffer(mMediaBufferInfo, 0);
			}
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
			return -2;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * this method may be called in other thread at anytime.
	 */
	@Override
	public void releaseOutputBuffer(int codecSerial, int index, boolean render)
	{
		// When isChromeBox() is true, every buffer is rendered whatever the caller passed, unless
		// rendering is stopped.
		render|=AdhocRemoteScreenApi.isChromeBox();

		synchronized (mLock) {
			if(mDebug)Log.i(TAG, "codecSerial:"+codecSerial+"index:"+index+"render:"+render);
			try {
				if(mMediaCodec!=null) {
					// Holding mLock keeps mStopRender fixed during the release, so no buffer is
					// rendered once stopRender has set it.
					mMediaCodec.releaseOutputBuffer(index, render && (mStopRender==false));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void stop()
	{
		// stopRender(false) clears any pending reinsertion and ends the insert thread before the
		// codec is stopped.
		stopRender(false);
		try {
			if(mMediaCodec!=null) {
				mMediaCodec.stop();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}finally
		{
            // Release runs even if stop threw, and the field is nulled so later
            // releaseOutputBuffer calls do nothing.
            if(mMediaCodec!=null)
			    mMediaCodec.release();
            mMediaCodec =null;
		}
	}

	public void stopRender(boolean saveLastFrame)
	{
		// Set before the early return, so a repeated stopRender call still decides whether the
		// last frame is reinserted on restart.
		mNeedInsertLastFrame=mSaveLastFrame && saveLastFrame;

		if(mStopRender)
			return;

		Log.i(TAG, "StopRender in");

		synchronized (mLock) {
			mStopRender = true;
		}
		mSurface=null;

		if(mInsertFrameThread!=null)
		{
			try {
				// Cancel first, then notify, so the waiting thread wakes early and skips the
				// insert; join waits at most 50 ms.
				mCancelInsertLastFrame=true;
				synchronized(mLock) {
					mLock.notifyAll();
				}
				mInsertFrameThread.join(50);
			}catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			mInsertFrameThread=null;
		}
	}

	public boolean restartRender(Surface surface)
	{
		try {
            if(mMediaCodec!=null && surface!=null) {
                // setOutputSurface moves output to the new surface without reconfiguring the
                // codec.
                mMediaCodec.setOutputSurface(surface);
                mSurface = surface;
                synchronized (mLock) {
                    mStopRender = false;
                }
                if(mNeedInsertLastFrame) {
                    // Cleared before start, so input arriving once the thread runs cancels it.
                    mCancelInsertLastFrame=false;
                    mInsertFrameThread = new Thread(this);
                    mInsertFrameThread.start();
                }
            }
			return true;
		}catch(Throwable e)
		{
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void run()
	{
		try {
			synchronized (mLock) {
				// Sleeps up to one second, waking early on stopRender's notify, giving fresh input
				// time to set mCancelInsertLastFrame.
				mLock.wait(1000);
			}

			if(mCancelInsertLastFrame==false) {
				Log.i(TAG, "insert last frame: len = " + mLastFrame.length + ", pts = " + mLastPtsUs);
				// The saved frame is queued twice with the same pts, and each call also drains
				// decoded output to the callback.
				if(offerDecoder(mLastFrame,mLastPtsUs)==0) {
					Log.i(TAG, "insert frame success");
				}
				if(offerDecoder(mLastFrame,mLastPtsUs)==0) {
					Log.i(TAG, "insert frame success");
				}
			}
			Log.i(TAG, "InsertFrameThread end");
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
