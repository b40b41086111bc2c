package com.nd.casting.sender;

/**
 * MasterInfo 的回调接口
 */
public  interface MasterInfoCallback {

    /**
     * 面板列表回调
     *
     */
    void onAvailableMasterInfoUpdated();
}
