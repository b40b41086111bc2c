/*
 * Operating-system kinds coded 1 to 4, with no lookup from integer back.
 */
package com.nd.adhoc.core.types;

/**
 * 操作系统类型
 */
public enum AdhocOSType {

    OS_Windows(1),
    OS_Android(2),
    OS_iOS(3),
    OS_MAC(4),
    ;
    private int intValue;
    AdhocOSType(int value) {
        this.intValue = value;
    }

    public int getIntValue() {
        return intValue;
    }
}
