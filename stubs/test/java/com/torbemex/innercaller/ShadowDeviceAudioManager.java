package com.torbemex.innercaller;

import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the part of the device's audio service that Robolectric's AudioManager shadow leaves
 * out: registering the audio policy of a playback capture (AudioRecord.Builder with an
 * AudioPlaybackCaptureConfiguration registers one through AudioManager.registerAudioPolicyStatic).
 * The service accepts it and gives it a registration id, so the capture AudioRecord is made; its
 * samples come from Robolectric's ShadowAudioRecord. The rest is Robolectric's ShadowAudioManager.
 */
@Implements(AudioManager.class)
public class ShadowDeviceAudioManager extends ShadowAudioManager {
    private static final AtomicInteger IDS = new AtomicInteger();

    @Implementation
    protected static int registerAudioPolicyStatic(AudioPolicy policy) {
        // Unlike AudioManager, which asks the audio service and can return ERROR, this always
        // registers the policy and succeeds.
        policy.setRegistration("policy" + IDS.incrementAndGet());
        return AudioManager.SUCCESS;
    }
}
