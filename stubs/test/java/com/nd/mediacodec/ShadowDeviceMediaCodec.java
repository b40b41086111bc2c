package com.nd.mediacodec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the part of the device's codec service that Robolectric's MediaCodec shadow leaves
 * out: the format of one output buffer (MediaCodec.getOutputFormat(index)), which the decoders read
 * for each decoded frame. Every output buffer has the codec's current output format. The rest is
 * Robolectric's ShadowMediaCodec.
 */
@Implements(MediaCodec.class)
public class ShadowDeviceMediaCodec extends ShadowMediaCodec {
    @Implementation
    protected Map<String, Object> getOutputFormatNative(int index) {
        MediaFormat format = getOutputFormat();
        return new HashMap<>(ReflectionHelpers.<Map<String, Object>>callInstanceMethod(format, "getMap"));
    }
}
