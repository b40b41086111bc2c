// Stand-in for the WebRTC Android library (org.webrtc): the software video encoders.
package org.webrtc;

/**
 * Empty here, unlike the library's factory, which creates software encoders.
 */
public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
}
