// Stand-in for the WebRTC Android library (org.webrtc): the decoders a factory may use.
package org.webrtc;

/**
 * Declares no methods here; the library's interface declares createDecoder and getSupportedCodecs.
 */
public interface VideoDecoderFactory {
}
