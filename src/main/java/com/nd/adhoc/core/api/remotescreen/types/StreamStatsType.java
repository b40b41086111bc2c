/*
 * Media kind of a stream-statistics report.
 */
package com.nd.adhoc.core.api.remotescreen.types;

public enum StreamStatsType {
    VIDEO(0),
    AUDIO(1)
    ;

    private int value;
    StreamStatsType(int value)  {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
    /**
     * 0 gives VIDEO; every other value, including negative ones, gives AUDIO.
     */
    static public StreamStatsType valueOf(int value) {
        if (0 == value) {
            return VIDEO;
        }
        return AUDIO;
    }
}
