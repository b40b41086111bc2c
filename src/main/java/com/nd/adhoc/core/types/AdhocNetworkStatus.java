/*
 * Congestion levels coded 0 (none) to 2 (heavy), with a lookup from an integer code back to a
 * constant.
 */
package com.nd.adhoc.core.types;

/** 拥堵状态*/
public enum AdhocNetworkStatus {
    CONGES_OK(0),               //没有拥堵
    CONGES_LIGHT(1),            //轻度拥堵
    CONGES_HEAVY(2),            //重度拥堵
    ;
    private int intValue;
    AdhocNetworkStatus(int value) {
        this.intValue = value;
    }

    public static AdhocNetworkStatus valueOf(int value) {
        switch (value) {
        case 0:
            return CONGES_OK;
        case 1:
            return CONGES_LIGHT;
        case 2:
            return CONGES_HEAVY;
        }
        // Codes outside 0 to 2, such as -1 or 3, read as CONGES_OK, so an unknown value reports no
        // congestion.
        return CONGES_OK;
    }
    public int getIntValue() {
        return intValue;
    }
}
