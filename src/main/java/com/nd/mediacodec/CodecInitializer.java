/*
 * Creates a decoder MediaCodec and later configures it from SPS, PPS, size and the chosen output
 * mode.
 */
package com.nd.mediacodec;

import android.media.MediaCodec;
import android.view.Surface;

public interface CodecInitializer {
    class CodecParam {
        public int width;
        public int height;
        public byte[] sps;
        public byte[] pps;
    }

    MediaCodec createCodec();

    boolean initCodec(MediaCodec mediaCodec, CodecParam codecParam, Surface surface, boolean useExternalRender);
}
