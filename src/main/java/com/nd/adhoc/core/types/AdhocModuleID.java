/*
 * Module identifiers with fixed codes that are not contiguous (301, 5, 6); there is no lookup from
 * code to constant.
 */
package com.nd.adhoc.core.types;

/**
 *  模块ID
 */

public enum AdhocModuleID {
    
    MULTICAST_DISPATCH_MODULE_ID(301),//组播
    REMOTE_DESK_MODULE_ID(5),// 远程桌面
    REMOTE_CONTROL_MODULE_ID(6), //远程遥控
    
    ;
    private int intValue;
    private AdhocModuleID(int value) {
        this.intValue = value;
    }
    
    public int getIntValue() {
        return intValue;
    }
}
