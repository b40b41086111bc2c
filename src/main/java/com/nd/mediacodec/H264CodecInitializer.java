/*
 * Picks the first H.264 decoder that ExoPlayer's default selector lists, and configures it from
 * SPS and PPS arrays. createCodec must run before initCodec, because it stores the codec info that
 * initCodec reads for the MIME type and maximum input values. Without it, initCodec fails and
 * returns false.
 */
package com.nd.mediacodec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.util.CodecSpecificDataUtil;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.NalUnitUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class H264CodecInitializer implements CodecInitializer {
    private static final String TAG = "H264CodecInitializer";

    /**
     * When true, initCodec asks for low-latency decoding through the low-latency format key.
     */
    private boolean mLowLatency;
    private MediaCodecInfo mCodecInfo;

    public H264CodecInitializer(boolean lowLatency) {
        mLowLatency = lowLatency;
    }

    @Override
    public MediaCodec createCodec() {
        // Null from VideoTools means no codec. So does an empty selector list, since get(0) then
        // throws into the catch.
        String defaultName = VideoTools.getBestCodecName(MimeTypes.VIDEO_H264);
        if (defaultName == null) {
            return null;
        }

        try {
            List<MediaCodecInfo> list = MediaCodecSelector.DEFAULT.getDecoderInfos(MimeTypes.VIDEO_H264, false, false);
            mCodecInfo = list.get(0);
            Log.i(TAG, "name:" + mCodecInfo.name + "MaxSupportedInstances:" + mCodecInfo.getMaxSupportedInstances());
            if (mCodecInfo.name.equals("")) {
                return null;
            }
            return MediaCodec.createByCodecName(mCodecInfo.name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean initCodec(MediaCodec mediaCodec, CodecParam codecParam, Surface surface, boolean useExternalRender) {
        try {
            byte[] naluSps = codecParam.sps;
            byte[] naluPps = codecParam.pps;

            List<byte[]> csdBuffers = new ArrayList<>();
            // The codec-specific data keeps each array whole, while the parsers below start at
            // index 4.
            csdBuffers.add(Arrays.copyOf(naluSps, naluSps.length));
            csdBuffers.add(Arrays.copyOf(naluPps, naluPps.length));

            NalUnitUtil.SpsData spsData = NalUnitUtil.parseSpsNalUnit(naluSps, 4, naluSps.length);
            NalUnitUtil.PpsData ppsData = NalUnitUtil.parsePpsNalUnit(naluPps, 4, naluPps.length);

            // Profile, constraint flags and level from the SPS form the codec string. Width,
            // height and pixel aspect ratio also come from the SPS, not from CodecParam.
            String codecString = CodecSpecificDataUtil.buildAvcCodecString(spsData.profileIdc,
                    spsData.constraintsFlagsAndReservedZero2Bits, spsData.levelIdc);

            Format format = Format.createVideoSampleFormat(
                    "h264", MimeTypes.VIDEO_H264, codecString, Format.NO_VALUE,
                    Format.NO_VALUE, spsData.width, spsData.height, Format.NO_VALUE, csdBuffers,
                    Format.NO_VALUE, spsData.pixelWidthAspectRatio, null);

            MediaFormat mediaFormat = VideoTools.getMediaFormat(format, mCodecInfo.codecMimeType,
                    VideoTools.getCodecMaxValues(mCodecInfo, format, new Format[]{format}),
                    Format.NO_VALUE, false, 0);

            if (mLowLatency) {
                mediaFormat.setInteger("low-latency", 1);
            }

            // External rendering configures no surface and asks for flexible YUV output, so
            // decoded frames can be read back as images. Otherwise the decoder draws into the
            // given surface.
            if (useExternalRender) {
                mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                mediaCodec.configure(mediaFormat, null, null, 0);
            } else {
                mediaCodec.configure(mediaFormat, surface, null, 0);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
