/*
 * Packs the screen orientation into a single H.264 SEI NAL unit and returns it as a byte array,
 * ready to place among encoded frames.
 */
package com.nd.mediacodec;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Builds the H.264 SEI NAL unit that carries the screen orientation beside the encoded frames:
 * start code 00 00 00 01, NAL header 0x06, one user_data_unregistered message (payload type 5)
 * made of the 16-byte ORIENTATION_UUID, the orientation type (1 byte) and the degree (2 bytes,
 * big-endian), then the rbsp stop bit 0x80. Emulation prevention bytes are inserted after the
 * NAL header.
 */
public class Sei {
    private static final int NAL_TYPE_SEI = 6;
    private static final int PAYLOAD_USER_DATA_UNREGISTERED = 5;
    private static final byte[] ORIENTATION_UUID = "screen-rotation!".getBytes(StandardCharsets.US_ASCII);

    /**
     * orientationType is the natural orientation type (0 portrait, 1 landscape) and degree the
     * rotation to apply, e.g. (0, 0) or (1, 90).
     */
    public static byte[] Native_Pack(int orientationType, int degree) {
        ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
        rbsp.write(PAYLOAD_USER_DATA_UNREGISTERED);
        // Payload size is 16 UUID bytes plus 3 data bytes, 19 in all, which fits one size byte.
        rbsp.write(ORIENTATION_UUID.length + 3);
        rbsp.write(ORIENTATION_UUID, 0, ORIENTATION_UUID.length);
        rbsp.write(orientationType);
        // write keeps the low 8 bits, so these two writes give the degree big-endian, e.g. 270
        // becomes 01 0E.
        rbsp.write(degree >> 8);
        rbsp.write(degree);
        rbsp.write(0x80);

        ByteArrayOutputStream nal = new ByteArrayOutputStream();
        nal.write(0);
        nal.write(0);
        nal.write(0);
        nal.write(1);
        nal.write(NAL_TYPE_SEI);
        // The scan starts after the header, so the start code and header bytes are never escaped.
        int zeros = 0;
        // Example (0, 0): the rbsp ends 00 00 00 80, so the output ends 00 00 03 00 80 and the
        // whole unit is 28 bytes.
        for (byte b : rbsp.toByteArray()) {
            // Two zero bytes followed by 00..03 would read as a start code: insert 03 first.
            if (zeros == 2 && (b & 0xFF) <= 3) {
                nal.write(3);
                zeros = 0;
            }
            nal.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
        return nal.toByteArray();
    }
}
