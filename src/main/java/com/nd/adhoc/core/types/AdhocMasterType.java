/*
 * Master link kinds with codes 0, 1 and 255, plus a lookup from an integer code back to a
 * constant.
 */
package com.nd.adhoc.core.types;

/**
 *  链接master类型
 */

public enum AdhocMasterType {
    ADHOC_MASTER_LAN(0),
    ADHOC_MASTER_WAN(1),
    ADHOC_MASTER_ANY(255), ;
    private int intValue;

    private AdhocMasterType(int value) {
        this.intValue = value;
    }
    public static AdhocMasterType valueOf(int value) {
        switch (value) {
        case 0:
            return ADHOC_MASTER_LAN;
        case 1:
            return ADHOC_MASTER_WAN;

        case 255:
            return ADHOC_MASTER_ANY;

        // Any code other than 0, 1 or 255 maps to ADHOC_MASTER_ANY, so valueOf never returns null.
        default:
            return ADHOC_MASTER_ANY;
        }
    }
    public int getIntValue() {
        return intValue;
    }
}
