package com.nd.mediacodec;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the native decoder object of libadhoc_remotescreen behind VideoDecoder (its natives
 * provideDecodedFrame and provideDecodedFrameIndex), as a Robolectric shadow: it keeps every decoded
 * frame handed to it, per native decoder pointer, and renders each output index it gets as the
 * native renderer does, by handing it back through VideoDecoder.releaseOutputBuffer(serial, index,
 * true).
 */
@Implements(VideoDecoder.class)
public class ShadowVideoDecoder {
    /** One decoded frame that reached the native decoder: its bytes (external render) or its output index. */
    public static final class Frame {
        public final byte[] data;
        public final int serial, index, width, height;
        public final long pts;

        Frame(byte[] data, int serial, int index, long pts, int width, int height) {
            this.data = data;
            this.serial = serial;
            this.index = index;
            this.pts = pts;
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return (data != null ? data.length + " bytes" : "index " + index + " serial " + serial)
                    + ", pts " + pts + ", " + width + "x" + height;
        }
    }

    public static final Map<Long, List<Frame>> FRAMES = new ConcurrentHashMap<>();

    @RealObject
    private VideoDecoder decoder;

    public static List<Frame> frames(long nativeDecoder) {
        return FRAMES.computeIfAbsent(nativeDecoder, p -> new CopyOnWriteArrayList<>());
    }

    @Implementation
    protected void provideDecodedFrame(byte[] decoded_frame, int size, long pres_time, int width, int height,
                                       long native_decoder) {
        frames(native_decoder).add(new Frame(Arrays.copyOf(decoded_frame, size), 0, -1, pres_time, width, height));
    }

    @Implementation
    protected void provideDecodedFrameIndex(int codecSerial, int index, long pres_time, int width, int height,
                                            long native_decoder) {
        frames(native_decoder).add(new Frame(null, codecSerial, index, pres_time, width, height));
        ReflectionHelpers.callInstanceMethod(decoder, "releaseOutputBuffer", from(int.class, codecSerial),
                from(int.class, index), from(boolean.class, true));
    }
}
