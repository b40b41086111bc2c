/*
 * Two connection kinds with integer codes, LAN as 1 and WAN as 2, plus a lookup from a stored code
 * back to a constant.
 */
package com.nd.adhoc.core.types;

/**
 *  连接类型
 */

public enum AdhocConnectionType {
    CONNECTION_TYPE_LAN(1),
    CONNECTION_TYPE_WAN(2),
    ;
    private int intValue;
    AdhocConnectionType(int value) {
        this.intValue = value;
    }

    public static AdhocConnectionType valueOf(int value) {
        switch (value) {
        case 1:
            return CONNECTION_TYPE_LAN;
        case 2:
            return CONNECTION_TYPE_WAN;
        }
        // Any other code, such as 0 or 3, falls back to LAN, so this never returns null.
        return CONNECTION_TYPE_LAN;
    }
    public int getIntValue() {
        return intValue;
    }
}
