/*
 * Base for hardware decoders. initDecoder picks a codec initializer by type and creates the
 * MediaCodec, and subclasses then configure, feed, render and stop it through the abstract
 * methods, sharing the fields below.
 */
package com.nd.mediacodec;

import android.media.MediaCodec;
import android.util.Log;
import android.view.Surface;

public abstract class HardwareDecoder {
    private static final String TAG = "HardwareDecoder";

    private static final int CODEC_H264 = 0;
    private static final int CODEC_VP8 = 1;

    /**
     * Created by initDecoder, then configured and started by the subclass.
     */
    protected MediaCodec mMediaCodec;
    protected ProvideCallback mCallback;
    protected CodecInitializer mCodecInitializer;

    protected boolean mUseExternalRender;
    protected boolean mStopRender;
    protected boolean mDebug = false;

    protected int mWidth;
    protected int mHeight;

    protected Surface mSurface;

    /**
     * Codec type 0 selects H.264 and 1 selects VP8. Any other type, or a null codec from
     * createCodec, returns false, and the callback is stored only on success.
     */
    boolean initDecoder(int codecType, ProvideCallback callback, boolean lowLatency) {
        switch (codecType) {
            case CODEC_H264:
                mCodecInitializer = new H264CodecInitializer(lowLatency);
                break;
            case CODEC_VP8:
                mCodecInitializer = new Vp8CodecInitializer();
                break;
            default:
                Log.e(TAG, "unsupported codec type: " + codecType);
                return false;
        }

        mMediaCodec = mCodecInitializer.createCodec();
        if (null == mMediaCodec) {
            return false;
        }

        mCallback = callback;
        return true;
    }

    abstract boolean initCodecWithParam(byte[] naluSps, byte[] naluPps, Surface surface);

    abstract int offerDecoder(byte[] data, long pts);

    abstract void releaseOutputBuffer(int codecSerial, int index, boolean render);

    abstract void stop();

    abstract void stopRender(boolean saveLastFrame);

    abstract boolean restartRender(Surface surface);
}
