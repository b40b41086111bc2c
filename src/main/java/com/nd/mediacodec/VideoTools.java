/*
 * Helpers behind decoder setup and output handling. A decoder is picked by name with
 * getBestCodecName and its limits come from getCodecMaxValues. getMediaFormat turns a Format and
 * those limits into the MediaFormat used to configure it. On output, getDimension gives the
 * visible size and getDataFromImage copies an image into I420 or NV21 bytes. All methods are
 * static and keep no state.
 */
package com.nd.mediacodec;

import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Pair;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.util.MediaFormatUtil;
import com.google.android.exoplayer2.util.MimeTypes;

import java.nio.ByteBuffer;

/**
 * Codec lookup, decoder configuration and decoded-frame helpers shared by the decoders.
 */
public class VideoTools {
    /**
     * The getDataFromImage colorFormat that selects interleaved chroma; any other value gives
     * planar I420.
     */
    private static final int COLOR_FORMAT_NV21 = 2;

    /**
     * Largest frame size and input buffer size a configured decoder must accept.
     */
    public static final class CodecMaxValues {
        public final int width;
        public final int height;
        public final int inputSize;

        public CodecMaxValues(int width, int height, int inputSize) {
            this.width = width;
            this.height = height;
            this.inputSize = inputSize;
        }
    }

    /**
     * Name of the decoder for mime, a hardware one when there is one, or null when no decoder
     * supports mime.
     */
    public static String getBestCodecName(String mime) {
        String best = null;
        // REGULAR_CODECS lists codecs for normal playback in the platform's order, so the first
        // hardware decoder found wins, and otherwise the first software one.
        for (android.media.MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder() || !supports(info, mime)) {
                continue;
            }
            if (isHardware(info)) {
                return info.getName();
            }
            if (best == null) {
                best = info.getName();
            }
        }
        return best;
    }

    private static boolean supports(android.media.MediaCodecInfo info, String mime) {
        for (String type : info.getSupportedTypes()) {
            if (type.equalsIgnoreCase(mime)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isHardware(android.media.MediaCodecInfo info) {
        // From Android Q the platform reports hardware acceleration itself; before that, the
        // platform's software codecs are excluded by name prefix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return info.isHardwareAccelerated();
        }
        String name = info.getName().toLowerCase();
        return !name.startsWith("omx.google.") && !name.startsWith("c2.android.") && !name.contains(".sw.");
    }

    /**
     * Largest width, height and input size among streamFormats, so one configuration can decode
     * them all. A format's own maxInputSize wins over the size estimated from its dimensions.
     */
    public static CodecMaxValues getCodecMaxValues(MediaCodecInfo codecInfo, Format format, Format[] streamFormats) {
        int maxWidth = format.width;
        int maxHeight = format.height;
        // May be Format.NO_VALUE. Math.max then lets any stream with a known size replace it, e.g.
        // NO_VALUE and 691200 give 691200.
        int maxInputSize = getMaxInputSize(codecInfo.codecMimeType, format);
        for (Format streamFormat : streamFormats) {
            maxWidth = Math.max(maxWidth, streamFormat.width);
            maxHeight = Math.max(maxHeight, streamFormat.height);
            maxInputSize = Math.max(maxInputSize, getMaxInputSize(codecInfo.codecMimeType, streamFormat));
        }
        return new CodecMaxValues(maxWidth, maxHeight, maxInputSize);
    }

    /**
     * Uncompressed YUV 4:2:0 size divided by a minimum compression ratio of 2; H.264 counts whole
     * 16x16 macroblocks. Format.NO_VALUE when the size is unknown.
     */
    private static int getMaxInputSize(String mime, Format format) {
        if (format.maxInputSize != Format.NO_VALUE) {
            return format.maxInputSize;
        }
        if (format.width == Format.NO_VALUE || format.height == Format.NO_VALUE) {
            return Format.NO_VALUE;
        }
        // Example: 1280x720 for VP8 is 921600 pixels, so 691200 bytes.
        int pixels = format.width * format.height;
        if (MimeTypes.VIDEO_H264.equals(mime)) {
            // Rounds each side up to whole macroblocks: 1920x1080 becomes 120 x 68 blocks, or
            // 2088960 pixels, so 1566720 bytes.
            pixels = ((format.width + 15) / 16) * ((format.height + 15) / 16) * 16 * 16;
        }
        // Multiplied before dividing so no fraction is lost early, giving 3/4 of the pixel count.
        return pixels * 3 / (2 * 2);
    }

    /**
     * MediaFormat to configure a decoder of codecMimeType for format. codecOperatingRate
     * Format.NO_VALUE and tunnelingAudioSessionId 0 leave those keys out.
     */
    public static MediaFormat getMediaFormat(Format format, String codecMimeType, CodecMaxValues codecMaxValues,
                                             float codecOperatingRate, boolean deviceNeedsNoPostProcessWorkaround,
                                             int tunnelingAudioSessionId) {
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(codecMimeType, format.width, format.height);
        // Codec-specific data buffers come from format.initializationData, one csd key per entry.
        MediaFormatUtil.setCsdBuffers(mediaFormat, format.initializationData);
        // The maybeSet helpers skip Format.NO_VALUE, so an unknown frame rate, rotation or input
        // size stays unset.
        MediaFormatUtil.maybeSetFloat(mediaFormat, MediaFormat.KEY_FRAME_RATE, format.frameRate);
        MediaFormatUtil.maybeSetInteger(mediaFormat, MediaFormat.KEY_ROTATION, format.rotationDegrees);
        MediaFormatUtil.maybeSetColorInfo(mediaFormat, format.colorInfo);
        // Set from codecMaxValues on every call, so the codec is sized for the largest of the
        // stream formats.
        mediaFormat.setInteger(MediaFormat.KEY_MAX_WIDTH, codecMaxValues.width);
        mediaFormat.setInteger(MediaFormat.KEY_MAX_HEIGHT, codecMaxValues.height);
        MediaFormatUtil.maybeSetInteger(mediaFormat, MediaFormat.KEY_MAX_INPUT_SIZE, codecMaxValues.inputSize);
        // Priority 0 asks for realtime decoding.
        mediaFormat.setInteger(MediaFormat.KEY_PRIORITY, 0);
        if (codecOperatingRate != Format.NO_VALUE) {
            mediaFormat.setFloat(MediaFormat.KEY_OPERATING_RATE, codecOperatingRate);
        }
        if (deviceNeedsNoPostProcessWorkaround) {
            // Vendor keys that are written only when the caller asks for this workaround.
            mediaFormat.setInteger("no-post-process", 1);
            mediaFormat.setInteger("auto-frc", 0);
        }
        if (tunnelingAudioSessionId != 0) {
            // Tunneling needs both the tunneled-playback feature and the audio session it is tied
            // to.
            mediaFormat.setFeatureEnabled(android.media.MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback, true);
            mediaFormat.setInteger(MediaFormat.KEY_AUDIO_SESSION_ID, tunnelingAudioSessionId);
        }
        return mediaFormat;
    }

    /**
     * Visible (width, height) of a decoder output format: the crop rectangle when the codec
     * reports one (its edges are inclusive), else the full buffer size.
     */
    public static Pair<Integer, Integer> getDimension(MediaFormat format) {
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        // Each axis falls back on its own, so a format with only left and right crop keys still
        // uses the full buffer height.
        if (format.containsKey("crop-left") && format.containsKey("crop-right")) {
            // Example: a 1920x1088 buffer with crop-top 0 and crop-bottom 1079 reports height
            // 1080.
            width = format.getInteger("crop-right") - format.getInteger("crop-left") + 1;
        }
        if (format.containsKey("crop-top") && format.containsKey("crop-bottom")) {
            height = format.getInteger("crop-bottom") - format.getInteger("crop-top") + 1;
        }
        return new Pair<>(width, height);
    }

    /**
     * Copies the crop rectangle of a YUV_420_888 image into one array: colorFormat 1 gives I420
     * (Y, U, V planes), 2 gives NV21 (Y plane, then interleaved V and U).
     */
    public static byte[] getDataFromImage(Image image, int colorFormat) {
        Rect crop = image.getCropRect();
        int width = crop.width();
        int height = crop.height();
        int ySize = width * height;
        // Chroma sides round up, so 1279x719 gives 640x360 chroma samples. For 1920x1080 the array
        // is 2073600 + 2 x 518400 = 3110400 bytes.
        int chromaSize = ((width + 1) / 2) * ((height + 1) / 2);
        byte[] data = new byte[ySize + 2 * chromaSize];
        Image.Plane[] planes = image.getPlanes();
        // Planes 0, 1 and 2 are Y, U and V for YUV_420_888.
        for (int i = 0; i < 3; i++) {
            int offset;
            int step;
            if (i == 0) {
                offset = 0;
                step = 1;
            } else if (colorFormat == COLOR_FORMAT_NV21) {
                // U goes to odd slots from ySize + 1 and V to even slots from ySize, giving the V,
                // U order of NV21.
                offset = i == 1 ? ySize + 1 : ySize;
                step = 2;
            } else {
                offset = i == 1 ? ySize : ySize + chromaSize;
                step = 1;
            }
            // Chroma planes are half size in each direction, so crop offsets and sizes are halved,
            // with sizes rounded up.
            int shift = i == 0 ? 0 : 1;
            int planeWidth = (width + shift) >> shift;
            int planeHeight = (height + shift) >> shift;
            ByteBuffer buffer = planes[i].getBuffer();
            int rowStride = planes[i].getRowStride();
            int pixelStride = planes[i].getPixelStride();
            // Byte index of the crop's top-left sample in this plane, using the plane's own
            // strides.
            int base = (crop.top >> shift) * rowStride + (crop.left >> shift) * pixelStride;
            for (int row = 0; row < planeHeight; row++) {
                int pos = base + row * rowStride;
                // The fast path does one bulk copy per row when source and destination are both
                // contiguous. The other branch reads each sample with an absolute get, pixelStride
                // apart, e.g. 2 for interleaved chroma.
                if (pixelStride == 1 && step == 1) {
                    // Moves the buffer's position; the absolute gets in the other branch do not
                    // depend on it.
                    buffer.position(pos);
                    buffer.get(data, offset, planeWidth);
                    offset += planeWidth;
                } else {
                    for (int col = 0; col < planeWidth; col++) {
                        data[offset] = buffer.get(pos + col * pixelStride);
                        offset += step;
                    }
                }
            }
        }
        return data;
    }
}
