// Stand-in for the WebRTC Android library (org.webrtc.audio): the audio device module a factory records from.
package org.webrtc.audio;

/**
 * Only release is declared; the library's interface also has mute setters and a native pointer
 * getter.
 */
public interface AudioDeviceModule {
    void release();
}
