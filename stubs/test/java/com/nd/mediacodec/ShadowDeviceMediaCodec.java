package com.nd.mediacodec;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the parts of the device's codec service that Robolectric's MediaCodec shadow leaves
 * out: the format of one output buffer (MediaCodec.getOutputFormat(index)), which the decoders read
 * for each decoded frame (every output buffer has the codec's current output format), and an
 * encoder's input surface (createInputSurface), which the screen capture renders into. The rest is
 * Robolectric's ShadowMediaCodec.
 */
@Implements(MediaCodec.class)
public class ShadowDeviceMediaCodec extends ShadowMediaCodec {
    @Implementation
    protected Map<String, Object> getOutputFormatNative(int index) {
        MediaFormat format = getOutputFormat();
        return new HashMap<>(ReflectionHelpers.<Map<String, Object>>callInstanceMethod(format, "getMap"));
    }

    @Implementation
    protected Surface createInputSurface() {
        return new Surface(new SurfaceTexture(0));
    }
}
