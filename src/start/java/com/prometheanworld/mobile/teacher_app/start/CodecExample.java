package com.prometheanworld.mobile.teacher_app.start;

import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.view.Surface;

import com.nd.adhoc.core.api.remotescreen.AdhocRemoteScreenApi;
import com.nd.adhoc.core.api.remotescreen.ShadowAdhocRemoteScreenNativeApi;
import com.nd.mediacodec.AvcEncoder;
import com.nd.mediacodec.ShadowAvcEncoder;
import com.nd.mediacodec.ShadowVideoDecoder;
import com.nd.mediacodec.VideoDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;


/**
 * The codec bridge driven as the remote-screen module drives it: a VideoDecoder decoding H.264 onto
 * the surface the module registered, its output indexes reaching the native decoder, the decoder
 * instance cap, and an AvcEncoder handing encoded frames to the native encoder.
 * <pre>mvn -q test -Dtest=CodecExample -Dsurefire.failIfNoSpecifiedTests=false</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class CodecExample {
    /** H.264 SPS (baseline, level 3.1, 1280x720) and PPS, each behind a 4-byte start code. */
    public static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1f, (byte) 0xda, 0x01, 0x40, 0x16, (byte) 0xe4};
    public static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    public static final String DECODER = "c2.vendor.avc.decoder", ENCODER = "c2.vendor.avc.encoder";

    /** Lists an H.264 hardware decoder and encoder as the device would, and gives them codecs to run. */
    public static void installDeviceCodecs() {
        for (boolean encoder : new boolean[] {false, true}) {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
            CodecProfileLevel level = new CodecProfileLevel();
            level.profile = CodecProfileLevel.AVCProfileHigh;
            level.level = CodecProfileLevel.AVCLevel51;
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                    .setName(encoder ? ENCODER : DECODER).setIsEncoder(encoder).setIsHardwareAccelerated(true)
                    .setIsVendor(true)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(format).setIsEncoder(encoder).setProfileLevels(new CodecProfileLevel[] {level})
                            .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                    .build());
        }
        // The decoder hands each access unit on as its decoded picture.
        ShadowMediaCodec.addDecoder(DECODER, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        // The encoder packs each picture into one IDR NAL unit: start code, header 0x65, its first 64 bytes.
        // createEncoderByType looks the codec up by its type.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 21, 1 << 20,
                (in, out) -> {
                    out.put(new byte[] {0, 0, 0, 1, 0x65});
                    in.limit(Math.min(in.limit(), in.position() + 64));
                    out.put(in);
                }));
    }

    @Test
    public void run() throws Exception {
        installDeviceCodecs();
        System.out.println("device codecs: " + DECODER + " and " + ENCODER + " (video/avc)");

        // The module registers the receiver's surface and decodes onto its window.
        Surface surface = new Surface(new SurfaceTexture(0));
        AdhocRemoteScreenApi.AddSurface(surface);
        long wid = ShadowAdhocRemoteScreenNativeApi.windowOf(surface);
        long nativeDecoder = 1001;
        VideoDecoder decoder = new VideoDecoder(nativeDecoder);
        System.out.println("decoder cap " + AdhocRemoteScreenApi.getMaxHardwareDecoderInstance()
                + "; initDecoder(window " + wid + ", 1280x720, H.264, surface render, sync) -> "
                + decoder.initDecoder(wid, 1280, 720, 100, false, true, false, 0));
        System.out.println("initCodec(sps, pps) -> " + decoder.initCodec(SPS, PPS));
        System.out.println("second decoder initDecoder -> "
                + new VideoDecoder(1002).initDecoder(wid, 1280, 720, 100, false, true, false, 0) + " (over the cap)");
        for (int i = 0; i < 4; i++) {
            byte[] frame = {0, 0, 0, 1, 0x65, (byte) i, 1, 2, 3};
            System.out.println("offerDecoder(frame " + i + ", pts " + (i + 1) * 40000 + ") -> "
                    + decoder.offerDecoder(frame, (i + 1) * 40000L));
        }
        for (ShadowVideoDecoder.Frame f : ShadowVideoDecoder.frames(nativeDecoder)) {
            System.out.println("native decoder " + nativeDecoder + " got " + f + " (rendered)");
        }
        decoder.stop();
        System.out.println("decoder stopped; offerDecoder -> " + decoder.offerDecoder(new byte[] {0, 0, 0, 1, 0x65}, 200000));

        long nativeEncoder = 2001;
        AvcEncoder encoder = new AvcEncoder(nativeEncoder);
        System.out.println("InitEncoder(320x240, 25 fps, 1 Mbit/s) -> " + encoder.InitEncoder(320, 240, 25, 1000000, 1));
        encoder.Start();
        for (int i = 0; i < 3; i++) {
            byte[] yuv = new byte[320 * 240 * 3 / 2];
            yuv[0] = (byte) i;
            System.out.println("OfferEncoder(picture " + i + ") -> " + encoder.OfferEncoder(yuv) + " encoded bytes");
        }
        encoder.Stop();
        for (byte[] e : ShadowAvcEncoder.encoded(nativeEncoder)) {
            System.out.println("native encoder " + nativeEncoder + " got " + e.length + " bytes, NAL type "
                    + (e[4] & 0x1f));
        }
    }
}
