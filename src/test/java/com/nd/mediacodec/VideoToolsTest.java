/*
 * Checks that VideoTools.getDimension reports the width and height a MediaFormat was created with
 * until crop keys are set, and after that the crop rectangle's size. Robolectric supplies
 * MediaFormat and Pair off-device.
 */
package com.nd.mediacodec;

import static org.junit.Assert.assertEquals;

import android.media.MediaFormat;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoToolsTest {

    @Test
    public void decodedDimensionIsTheInclusiveCropElseTheBufferSize() {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1920, 1088);
        assertEquals(Pair.create(1920, 1088), VideoTools.getDimension(format));

        format.setInteger("crop-left", 8);
        format.setInteger("crop-right", 1919);
        format.setInteger("crop-top", 0);
        format.setInteger("crop-bottom", 1079);
        // Crop bounds are inclusive: width 1919 - 8 + 1 = 1912, height 1079 - 0 + 1 = 1080.
        assertEquals(Pair.create(1912, 1080), VideoTools.getDimension(format));
    }
}
