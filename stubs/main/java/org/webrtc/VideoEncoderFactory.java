// Stand-in for the WebRTC Android library (org.webrtc): the encoders a factory may use.
package org.webrtc;

/**
 * Declares no methods here; the library's interface declares createEncoder and getSupportedCodecs.
 */
public interface VideoEncoderFactory {
}
