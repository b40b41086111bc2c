/*
 * Checks the bytes that Sei.Native_Pack returns for an orientation SEI, compared as lowercase hex.
 * Each packet is the fixed HEAD prefix, then a type byte, a two-byte degree and the 0x80 trailing
 * byte.
 */
package com.nd.mediacodec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The orientation SEI that ScreenCaptureStreamService queues beside its frames. */
public class SeiTest {
    // Start code, NAL type 6, payload type 5 (user data unregistered), size 19, the 16-byte UUID.
    private static final String HEAD = "00000001 06 05 13 73637265656e2d726f746174696f6e21 ";

    @Test
    public void portraitZeroRunGetsAnEmulationPreventionByte() {
        // Type 0 and degree 0 give payload bytes 00 00 00. An 03 is inserted after the second zero
        // so that no start-code-like run appears, while the size byte in HEAD stays 0x13 (16 UUID
        // bytes + 3).
        assertEquals((HEAD + "000003 00 80").replace(" ", ""), hex(Sei.Native_Pack(0, 0)));
    }

    @Test
    public void landscapeCarriesTypeAndDegree() {
        // Degree 90 is written big-endian as 00 5a.
        assertEquals((HEAD + "01 005a 80").replace(" ", ""), hex(Sei.Native_Pack(1, 90)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
