/*
 * Implemented by the receiver of decoded video; each call carries the presentation time and the
 * frame width and height.
 */
package com.nd.mediacodec;

/**
 * Receives what a HardwareDecoder produces: the frame bytes with external render, otherwise the
 * index of the output buffer to render later.
 */
public interface ProvideCallback {
    void provideDecodedFrame(byte[] decoded_frame, int size, long pres_time, int width, int height);

    void provideDecodedFrameIndex(int index, long pres_time, int width, int height);
}
