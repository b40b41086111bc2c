/*
 * Feeds raw frames synchronously to a hardware H.264 encoder and hands every encoded chunk to
 * native code together with the handle given at construction. Calls go in the order InitEncoder,
 * Start, then OfferEncoder once per frame, and Stop at the end. OfferEncoder blocks for a free
 * input buffer, then drains whatever output is ready.
 */
package com.nd.mediacodec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AvcEncoder {
    private final String TAG = "AvcEncoder";
    /**
     * Opaque value passed back unchanged with each ProvideEncodedFrame call.
     */
    private final long native_encoder;
    private MediaCodec mMediaCodec = null;
    private byte[] yuv420 = null;
    private byte[] output = null;

    private boolean mInit = false;
    private int mEncNum = 0;
    /**
     * Microseconds between frame timestamps; InitEncoder sets it to 1000000 / frameRate.
     */
    private int mIncreasePts = 40000;

    public AvcEncoder(long native_enc) {
        Log.i("AvcEncoder", "AvcEncoder native_encoder" + native_enc);
        native_encoder = native_enc;
    }

    public int InitEncoder(int width, int height, int frameRate, int bits, int i_interval) throws IOException {
        Log.i(TAG, " InitEncoder width:" + width + ", height:" + height + ",framerate:" + frameRate + ",bitrate" + bits + ",i_interval:" + i_interval);
        // A second call returns 0 without reconfiguring, whatever the new arguments.
        if (mInit) {
            return 0;
        }
        output = new byte[width * height * 3 / 2];
        mMediaCodec = MediaCodec.createEncoderByType("video/avc");
        MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", width, height);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bits);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
        mMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // At 30 fps this is 1000000 / 30 = 33333 µs, so frame 3 gets pts 99999, since integer
        // division drops the remainder.
        mIncreasePts = 1000000 / frameRate;
        mEncNum = 0;
        mInit = true;
        return 0;
    }

    public int OfferEncoder(byte[] input) {
        // Returns -1 before InitEncoder or after a failed Start. Otherwise it returns the number
        // of encoded bytes delivered during this call, which is 0 when the encoder has nothing
        // ready yet.
        if (!mInit) {
            return -1;
        }
        int ret = 0;
        try {
            // A timeout of -1 waits indefinitely for an input buffer.
            int inputBufferIndex = mMediaCodec.dequeueInputBuffer(-1);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = mMediaCodec.getInputBuffer(inputBufferIndex);
                ((Buffer) inputBuffer).clear();
                inputBuffer.put(input);
                mMediaCodec.queueInputBuffer(inputBufferIndex, 0, input.length,
                        (long) mEncNum * mIncreasePts, 0);
                mEncNum++;
            }

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Waits up to 100 ms for the first output, then polls with no wait. A negative index,
            // such as try-again or a format change, ends the drain.
            int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 100000);
            while (outputBufferIndex >= 0) {
                ByteBuffer outputBuffer = mMediaCodec.getOutputBuffer(outputBufferIndex);
                byte[] outData = new byte[bufferInfo.size];
                outputBuffer.get(outData, 0, bufferInfo.size);
                ProvideEncodedFrame(outData, bufferInfo.size, native_encoder);
                ret += bufferInfo.size;
                mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            }
        } catch (Throwable t) {
            // An exception ends the call with the bytes counted so far.
            t.printStackTrace();
        }
        return ret;
    }

    public void Start() {
        Log.i(TAG, "Start() in");
        if (!mInit) {
            Log.e(TAG, "Start() ,not initialize");
            return;
        }
        try {
            mMediaCodec.start();
        } catch (Exception e) {
            e.printStackTrace();
            // Not started: OfferEncoder then reports -1, and InitEncoder may set it up again.
            mMediaCodec.release();
            mInit = false;
        }
    }

    public void Stop() {
        Log.i(TAG, "Stop() in");
        try {
            if (null != mMediaCodec) {
                mMediaCodec.stop();
                mMediaCodec.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private native void ProvideEncodedFrame(byte[] frame, int frame_size, long native_encoder);
}
