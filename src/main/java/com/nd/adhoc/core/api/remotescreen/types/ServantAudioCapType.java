/*
 * Audio capture choices whose getValue integers, 0 to 3, are what SetServantAudioCapType passes to
 * native code.
 */
package com.nd.adhoc.core.api.remotescreen.types;

public enum ServantAudioCapType {
    AUDIO_CAP_DEFAULT(0),
    AUDIO_CAP_NONE(1),
    AUDIO_CAP_MIC(2),
    AUDIO_CAP_SND(3),
    ;
    private int value;
    ServantAudioCapType(int value)  {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
}
