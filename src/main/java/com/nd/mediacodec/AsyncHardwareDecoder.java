/*
 * Runs a MediaCodec decoder in asynchronous mode, with two hand-off queues feeding it and a third
 * draining it. offerDecoder copies each compressed frame into mFrameQueue, the codec callback
 * posts free input buffer indices to mValidIndexList, and AsyncDecodeThread pairs one frame with
 * one index and queues it into the codec. Decoded output either goes straight to the surface or,
 * with external rendering, travels as an index and timestamp through mRenderQueue to RenderThread,
 * which copies the image out to mCallback. Shutdown wakes each blocked thread with a sentinel
 * entry: an empty FrameBuffer, index -1, or a pair whose first value is -1.
 */
package com.nd.mediacodec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;

import com.nd.adhoc.core.api.remotescreen.AdhocRemoteScreenApi;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AsyncHardwareDecoder extends HardwareDecoder {
    private static final String TAG = "AsyncHardwareDecoder";
    private final Object mLock = new Object();
    /**
     * Compressed frames waiting for an input buffer; the queue is unbounded, so offerDecoder does
     * not block and frames pile up if the codec falls behind.
     */
    private final BlockingQueue<FrameBuffer> mFrameQueue = new LinkedBlockingQueue<>();
    /**
     * Input buffer indices the codec has reported free; each is consumed once by the decode
     * thread, or put back when queuing it fails.
     */
    private final BlockingQueue<Integer> mValidIndexList = new LinkedBlockingQueue<>();
    /**
     * Output buffer index and presentation time in microseconds, filled only when external
     * rendering is on.
     */
    private final BlockingQueue<Pair<Integer, Long>> mRenderQueue = new LinkedBlockingQueue<>();
    private Thread mDecodeThread;
    private Thread mRenderThread;
    /**
     * Set by stop() and checked by the decode thread before and after each blocking take.
     */
    private boolean mStop;

    AsyncHardwareDecoder(boolean useExternalRender, int width, int height) {
        mUseExternalRender = useExternalRender;
        mWidth = width;
        mHeight = height;
    }

    @Override
    boolean initCodecWithParam(byte[] sps, byte[] pps, Surface surface) {
        mSurface = surface;

        CodecInitializer.CodecParam param = new CodecInitializer.CodecParam();
        param.width = mWidth;
        param.height = mHeight;
        param.sps = sps;
        param.pps = pps;

        // Nothing is started when configuration fails.
        if (!mCodecInitializer.initCodec(mMediaCodec, param, surface, mUseExternalRender)) {
            Log.e(TAG, "initCodec failed");
            return false;
        }

        try {
            // The render thread starts first, so it is already waiting on mRenderQueue when the
            // first decoded output arrives.
            if (mUseExternalRender) {
                mRenderThread = new Thread(new RenderThread());
                mRenderThread.start();
            }

            // The callback and decode thread are in place before start(), so input buffer indices
            // reported once the codec runs have a consumer.
            mMediaCodec.setCallback(mCodecCallback);

            // 启动解码线程
            mDecodeThread = new Thread(new AsyncDecodeThread());
            mDecodeThread.start();
            mMediaCodec.start();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    int offerDecoder(byte[] data, long ptsUs) {
        // Null input is refused with -1, and 0 means the frame was queued. A zero-length array is
        // queued too, but the decode thread reads it as its stop sentinel and quits.
        if (data == null) {
            return -1;
        }
        int result = 0;
        try {
            FrameBuffer frameBuffer = new FrameBuffer();
            frameBuffer.ptsUs = ptsUs;
            // Copied so the caller may reuse its array while the frame waits in the queue.
            frameBuffer.data = Arrays.copyOf(data, data.length);
            mFrameQueue.add(frameBuffer);
        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
        }
        return result;
    }

    @Override
    void releaseOutputBuffer(int codecSerial, int index, boolean render) {
        Log.e(TAG, "releaseOutputBuffer not implemented");
    }

    @Override
    void stop() {
        // 先停渲染
        stopRender(false);

        // Set before the sentinels are queued, so a decode thread woken by either one sees the
        // flag and leaves its loop.
        mStop = true;
        try {
            if (mDecodeThread != null) {
                // An empty FrameBuffer wakes a thread blocked on the frame queue and -1 wakes one
                // blocked on the index queue. The join waits at most 50 ms, after which the codec
                // is stopped regardless.
                mFrameQueue.add(new FrameBuffer());
                mValidIndexList.add(-1);
                mDecodeThread.join(50);
                mDecodeThread = null;
            }
            // The codec is released in finally even when stop() is skipped or throws, and
            // mMediaCodec becomes null, so a second stop() finds nothing left to release.
            if (null != mMediaCodec && !AdhocRemoteScreenApi.skipMediaCodecStop()) {
                mMediaCodec.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != mMediaCodec) {
                mMediaCodec.release();
                mMediaCodec = null;
            }
        }
    }

    @Override
    void stopRender(boolean saveLastFrame) {
        // Returns at once when rendering is already stopped, so the sentinel is queued and the
        // thread joined only once per stop.
        if (mStopRender) {
            return;
        }
        Log.i(TAG, "StopRender in");
        synchronized (mLock) {
            mStopRender = true;
        }
        if (mUseExternalRender) {
            // The -1 pair wakes RenderThread from take(). With mStopRender already true it breaks
            // out, and the join gives it up to 50 ms.
            mRenderQueue.add(new Pair<Integer, Long>(-1, 0L));
            try {
                mRenderThread.join(50);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mRenderThread = null;
        }
        mSurface = null;
        Log.i(TAG, "StopRender out");
    }

    @Override
    boolean restartRender(Surface surface) {
        boolean ret = true;
        // With external rendering the surface is only stored, and a fresh RenderThread starts
        // reading mRenderQueue, including entries queued while rendering was stopped.
        if (mUseExternalRender) {
            mSurface = surface;
            synchronized (mLock) {
                mStopRender = false;
            }
            mRenderThread = new Thread(new RenderThread());
            mRenderThread.start();
        } else {
            try {
                // Otherwise the codec is retargeted in place. With no codec or a null surface
                // nothing changes, mStopRender keeps its value, and true is still returned.
                if (null != mMediaCodec && null != surface) {
                    mMediaCodec.setOutputSurface(surface);
                    mSurface = surface;
                    synchronized (mLock) {
                        mStopRender = false;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                ret = false;
            }
        }
        return ret;
    }

    private final MediaCodec.Callback mCodecCallback = new MediaCodec.Callback() {
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            if (mDebug) {
                Log.i(TAG, "onInputBufferAvailable, index = " + index);
            }
            // Runs on the codec's callback thread, and the index stays free until the decode
            // thread queues input into it.
            mValidIndexList.add(index);
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int outputBufferIndex, MediaCodec.BufferInfo info) {
            try {
                if (mDebug) {
                    Log.i(TAG, "onOutputBufferAvailable, outputBufferIndex=" + outputBufferIndex + " pts:" +
                            info.presentationTimeUs);
                }
                // External rendering hands the buffer to RenderThread, which must release it.
                // Otherwise it is released here at once and drawn to the surface only while
                // rendering is not stopped, so the codec gets its output buffers back either way.
                if (mUseExternalRender) {
                    mRenderQueue.add(new Pair<>(outputBufferIndex, info.presentationTimeUs));
                } else {
                    mMediaCodec.releaseOutputBuffer(outputBufferIndex, !mStopRender);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            Log.e(TAG, e.toString());
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            Log.i(TAG, "onOutputFormatChanged: " + format.toString());
        }
    };

    private class AsyncDecodeThread implements Runnable {
        @Override
        public void run() {
            boolean isRunning = true;
            while (isRunning) {
                // The interrupt or stop flag ends the loop here; a thread blocked in take() is
                // instead woken by the sentinels that stop() queues.
                if (Thread.interrupted() || mStop) {
                    break;
                }
                int inputBufferId = -1;
                try {
                    FrameBuffer frame = mFrameQueue.take();
                    if (mStop) {
                        break;
                    }
                    // An empty frame is the stop sentinel.
                    if (frame.data == null || frame.data.length == 0) {
                        break;
                    }
                    // Blocks until the codec has reported a free input buffer, so frames are paced
                    // by the codec.
                    inputBufferId = mValidIndexList.take();
                    if (mStop || inputBufferId < 0) {
                        break;
                    }
                    ByteBuffer dstBuf;
                    dstBuf = mMediaCodec.getInputBuffer(inputBufferId);
                    ((Buffer) dstBuf).clear();
                    // A frame larger than the input buffer throws here. The exception is logged,
                    // the frame is skipped and its input buffer is kept for the next frame.
                    dstBuf.put(frame.data);
                    mMediaCodec.queueInputBuffer(inputBufferId, 0, frame.data.length, frame.ptsUs, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Only an index that was actually taken is put back; an interrupt while
                    // waiting for a frame leaves inputBufferId at -1.
                    if (inputBufferId >= 0) {
                        mValidIndexList.add(inputBufferId);
                    }
                }
            }
            Log.i(TAG, "AsyncDecodeThread quit");
        }
    }

    class RenderThread implements Runnable {

        public RenderThread() {
        }

        @Override
        public void run() {
            // Reads mStopRender on each pass, so after stopRender it exits once its blocking take
            // returns.
            while (!Thread.interrupted()) {
                if (mStopRender) {
                    break;
                }
                try {
                    Pair<Integer, Long> frame = mRenderQueue.take();
                    // A negative index is a sentinel: it ends the loop only when rendering is
                    // stopped, and is skipped otherwise.
                    if (frame.first < 0) {
                        if (mStopRender) {
                            break;
                        }
                        continue;
                    }
                    try {
                        // Width and height are read from this buffer's own output format, not from
                        // mWidth and mHeight.
                        Pair<Integer, Integer> dimension = VideoTools.getDimension(mMediaCodec.getOutputFormat(frame.first));
                        byte[] data = VideoTools.getDataFromImage(mMediaCodec.getOutputImage(frame.first), 1);
                        mCallback.provideDecodedFrame(data, data.length, frame.second, dimension.first, dimension.second);
                    } finally {
                        // Released only after the copy, since the image is backed by this output
                        // buffer, and released even when the copy or the callback fails.
                        mMediaCodec.releaseOutputBuffer(frame.first, false);
                    }
                } catch (InterruptedException | RuntimeException e) {
                    // A failure is logged for its frame and the loop goes on with the next entry.
                    e.printStackTrace();
                }
            }
            Log.i(TAG, "RenderThread quit");
        }
    }

    /**
     * One compressed frame and its presentation time in microseconds; an instance with null data
     * is the decode thread's stop sentinel.
     */
    private static class FrameBuffer {
        byte[] data;
        long ptsUs;
    }
}
