package com.nd.mediacodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the native encoder object of libadhoc_remotescreen behind AvcEncoder (its native
 * ProvideEncodedFrame), as a Robolectric shadow: it keeps every encoded frame handed to it, per
 * native encoder pointer.
 */
@Implements(AvcEncoder.class)
public class ShadowAvcEncoder {
    public static final Map<Long, List<byte[]>> ENCODED = new ConcurrentHashMap<>();

    public static List<byte[]> encoded(long nativeEncoder) {
        return ENCODED.computeIfAbsent(nativeEncoder, p -> new CopyOnWriteArrayList<>());
    }

    @Implementation
    protected void ProvideEncodedFrame(byte[] frame, int frame_size, long native_encoder) {
        encoded(native_encoder).add(Arrays.copyOf(frame, frame_size));
    }
}
