/*
 * Endpoint side of a stream-statistics report, decoded from native integers by
 * OnStreamStatsNotify.
 */
package com.nd.adhoc.core.api.remotescreen.types;

public enum StreamStatsEndpointType {

    SENDER(0),
    RECVER(1);

    private int value;


    StreamStatsEndpointType(int value)  {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Lenient decode: 0 gives SENDER and any other value, such as 1 or 7, gives RECVER.
     */
    static public StreamStatsEndpointType valueOf(int value) {
        if (0 == value) {
            return SENDER;
        }
        else {
            return RECVER;
        }

    }
}
