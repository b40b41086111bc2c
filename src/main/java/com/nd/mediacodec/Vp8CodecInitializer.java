/*
 * Creates and configures a MediaCodec decoder for VP8. createCodec picks the decoder and stores
 * its MediaCodecInfo in mCodecInfo, and initCodec reads that info to size the MediaFormat, so
 * createCodec is called first on the same instance. initCodec routes output either to the given
 * Surface or, with external render, to readable flexible YUV buffers.
 */
package com.nd.mediacodec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.List;

public class Vp8CodecInitializer implements CodecInitializer {
    private static final String TAG = "Vp8CodecInitializer";

    private MediaCodecInfo mCodecInfo;

    /**
     * Takes the first VP8 decoder listed by the selector and keeps its info for initCodec.
     * Returns null when no codec name is found, the name is empty or creation throws.
     */
    @Override
    public MediaCodec createCodec() {
        // Used only as a presence check: null means the platform lists no VP8 decoder at all.
        String defaultName = VideoTools.getBestCodecName(MimeTypes.VIDEO_VP8);
        if (defaultName == null) {
            return null;
        }

        try {
            // The two false arguments ask for neither secure nor tunneling decoders. An empty list
            // makes get(0) throw, which is caught below, so the method returns null.
            List<MediaCodecInfo> list = MediaCodecSelector.DEFAULT.getDecoderInfos(MimeTypes.VIDEO_VP8, false, false);
            mCodecInfo = list.get(0);
            Log.i(TAG, "name:" + mCodecInfo.name + "MaxSupportedInstances:" + mCodecInfo.getMaxSupportedInstances());
            if (mCodecInfo.name.equals("")) {
                return null;
            }
            // Created by the selector's name, which may differ from defaultName.
            return MediaCodec.createByCodecName(mCodecInfo.name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * VP8 has no SPS/PPS: the size comes from codecParam and no csd buffers are set.
     */
    @Override
    public boolean initCodec(MediaCodec mediaCodec, CodecParam codecParam, Surface surface, boolean useExternalRender) {
        try {
            // Only mime, width and height are known. maxInputSize is NO_VALUE, so the input size
            // is estimated, e.g. 1280x720 gives 691200 bytes.
            Format format = Format.createVideoSampleFormat(
                    "vp8", MimeTypes.VIDEO_VP8, null, Format.NO_VALUE,
                    Format.NO_VALUE, codecParam.width, codecParam.height, Format.NO_VALUE, null, null);

            // mCodecInfo is set only by createCodec. Without it this throws and initCodec returns
            // false.
            MediaFormat mediaFormat = VideoTools.getMediaFormat(format, mCodecInfo.codecMimeType,
                    VideoTools.getCodecMaxValues(mCodecInfo, format, new Format[]{format}),
                    Format.NO_VALUE, false, 0);

            // With external render there is no surface, and the flexible YUV format lets decoded
            // images be read with getOutputImage.
            if (useExternalRender) {
                mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                mediaCodec.configure(mediaFormat, null, null, 0);
            } else {
                // Flag 0 configures a decoder, not an encoder.
                mediaCodec.configure(mediaFormat, surface, null, 0);
            }

            return true;
        } catch (Exception e) {
            // Configure errors, such as an unsupported size, are printed and reported as false.
            e.printStackTrace();
        }

        return false;
    }
}
