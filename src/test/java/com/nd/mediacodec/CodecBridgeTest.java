/*
 * Exercises VideoDecoder and AvcEncoder against the codecs CodecExample installs, with native
 * calls caught by shadows that record what reaches the native side for each decoder or encoder id.
 * Each test gets a fresh window from the remote-screen API. A decoder is set up by initDecoder and
 * then initCodec, after which frames are offered with a presentation time.
 */
package com.nd.mediacodec;

import static org.junit.Assert.assertEquals;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.nd.adhoc.core.api.remotescreen.AdhocRemoteScreenApi;
import com.nd.adhoc.core.api.remotescreen.ShadowAdhocRemoteScreenNativeApi;
import com.prometheanworld.mobile.teacher_app.start.CodecExample;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** VideoDecoder and AvcEncoder driven as the remote-screen module drives them, on the device codecs of CodecExample. */
@RunWith(RobolectricTestRunner.class)
public class CodecBridgeTest {
    /**
     * An eight-byte frame; the tests check its size and pts, not its content.
     */
    private static final byte[] FRAME = {0, 0, 0, 1, 0x65, 1, 2, 3};
    /**
     * Window handle from window(), shared by the decoder helpers.
     */
    private long wid;

    @Before
    public void setUp() {
        CodecExample.installDeviceCodecs();
        ShadowVideoDecoder.FRAMES.clear();
        ShadowAvcEncoder.ENCODED.clear();
        // Clears VideoDecoder's static instance counter so each test starts from none.
        ReflectionHelpers.setStaticField(VideoDecoder.class, "mInstanceNum", 0);
        wid = window();
    }

    @After
    public void tearDown() {
        // Puts the static device type back after the tests that set it.
        AdhocRemoteScreenApi.setDeviceType(-1);
    }

    @Test
    public void decodedFramesReachTheNativeDecoder() {
        VideoDecoder d = decoder(1);
        assertEquals(0, d.offerDecoder(FRAME, 40000));
        assertEquals(0, d.offerDecoder(FRAME, 80000));
        d.stop();
        // Each record shows index, serial, pts and the 1280x720 size given to initDecoder.
        assertEquals("[index 0 serial 1, pts 40000, 1280x720, index 1 serial 1, pts 80000, 1280x720]",
                ShadowVideoDecoder.frames(1).toString());
    }

    @Test
    public void encodedFramesReachTheNativeEncoder() throws Exception {
        AvcEncoder e = new AvcEncoder(2);
        // Offering before InitEncoder and Start returns -1.
        assertEquals(-1, e.OfferEncoder(new byte[1]));
        e.InitEncoder(320, 240, 25, 1000000, 1);
        e.Start();
        byte[] yuv = new byte[320 * 240 * 3 / 2];
        // OfferEncoder returns the bytes encoded, so the two returns must add up to the recorded
        // outputs.
        int bytes = e.OfferEncoder(yuv) + e.OfferEncoder(yuv);
        e.Stop();
        List<byte[]> encoded = ShadowAvcEncoder.encoded(2);
        assertEquals(2, encoded.size());
        assertEquals(bytes, encoded.get(0).length + encoded.get(1).length);
    }

    @Test
    public void decodingNeedsADecoderACodecAndTheWindowsSurface() {
        VideoDecoder d = new VideoDecoder(1);
        assertEquals(-1, d.initCodec(CodecExample.SPS, CodecExample.PPS));
        // An unknown window still lets initDecoder return 0, but initCodec then fails because that
        // window has no surface.
        assertEquals(0, d.initDecoder(wid + 1000, 1280, 720, 100, false, true, false, 0));
        assertEquals(-1, d.initCodec(CodecExample.SPS, CodecExample.PPS));
        assertEquals(-1, d.offerDecoder(FRAME, 40000));
        d.stop();
    }

    @Test
    public void decodersAreCappedPerDeviceAndEachInitGetsANewSerial() {
        VideoDecoder d = decoder(1);
        // A second decoder on the same window is refused while the first is active.
        assertEquals(-1, new VideoDecoder(2).initDecoder(wid, 1280, 720, 100, false, true, false, 0));
        d.stop();
        // Re-initializing the stopped decoder gives serial 2, which the first recorded frame
        // carries.
        decoder(wid, d).offerDecoder(FRAME, 40000);
        d.offerDecoder(FRAME, 80000);
        assertEquals(2, ShadowVideoDecoder.frames(1).get(0).serial);
        // With device type 0, the cap no longer blocks decoder 2.
        AdhocRemoteScreenApi.setDeviceType(0);
        decoder(2).stop();
        d.stop();
    }

    @Test
    public void surfaceViewDecoderReplaysItsLastFrameOnANewSurfaceUnlessInputCameFirst() throws Exception {
        List<Integer> queued = new CopyOnWriteArrayList<>();
        // A decoder codec that records each input's size and copies the input to output.
        ShadowMediaCodec.addDecoder(CodecExample.DECODER, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> {
            queued.add(in.remaining());
            out.put(in);
        }));
        // Padded to 100 bytes so the replayed input's size can be checked.
        byte[] frame = Arrays.copyOf(FRAME, 100);
        AdhocRemoteScreenApi.setDeviceType(7);
        VideoDecoder d = decoder(1);
        d.offerDecoder(frame, 40000);
        d.offerDecoder(frame, 80000);
        d.stopRender(true);
        assertEquals(0, d.restartRender(window()));
        // Waits for the replay of the 80000 frame after the new surface.
        awaitFrames(3);
        d.stopRender(true);
        d.restartRender(window());
        d.offerDecoder(frame, 120000);
        awaitFrames(5);
        d.stop();
        // The two offered frames, the 80000 frame twice more, then 120000.
        assertEquals(Arrays.asList(40000L, 80000L, 80000L, 80000L, 120000L),
                ShadowVideoDecoder.frames(1).stream().map(f -> f.pts).collect(Collectors.toList()));
        assertEquals(Collections.nCopies(5, 100), queued); // the replayed frame is the whole frame
    }

    private long window() {
        Surface surface = new Surface(new SurfaceTexture(0));
        AdhocRemoteScreenApi.AddSurface(surface);
        return ShadowAdhocRemoteScreenNativeApi.windowOf(surface);
    }

    private VideoDecoder decoder(long nativeDecoder) {
        return decoder(wid, new VideoDecoder(nativeDecoder));
    }

    private VideoDecoder decoder(long window, VideoDecoder d) {
        assertEquals(0, d.initDecoder(window, 1280, 720, 100, false, true, false, 0));
        assertEquals(0, d.initCodec(CodecExample.SPS, CodecExample.PPS));
        return d;
    }

    /** The replay comes about a second after the new surface (real time), so wait for it. */
    private static void awaitFrames(int count) throws InterruptedException {
        // Polls every 20 ms, for up to 10 s.
        for (int i = 0; i < 500 && ShadowVideoDecoder.frames(1).size() < count; i++) {
            Thread.sleep(20);
        }
    }
}
