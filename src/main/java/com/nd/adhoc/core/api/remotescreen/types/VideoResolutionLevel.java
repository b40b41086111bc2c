/*
 * Resolution levels 1 to 3 that StartRemoteScreen passes to native code as integers.
 */
package com.nd.adhoc.core.api.remotescreen.types;

import java.util.HashMap;
import java.util.Map;

public enum VideoResolutionLevel
{
    RESOLUTION_LOW(1),
    RESOLUTION_MID(2),
    RESOLUTION_HIGH(3),
    ;
    /**
     * Declared before the static block, so it already exists when the block fills it.
     */
    private static Map map = new HashMap<>();

    private int value;

    VideoResolutionLevel(int value)
    {
        this.value =value;
    }

    static {
        for (VideoResolutionLevel level : VideoResolutionLevel.values()) {
            map.put(level.value, level);
        }
    }

    /**
     * Returns null for unmapped numbers, such as 0 or 4.
     */
    public static VideoResolutionLevel valueOf(int value) {
        return (VideoResolutionLevel) map.get(value);
    }

    public int getValue()
    {
        return value;
    }
}
