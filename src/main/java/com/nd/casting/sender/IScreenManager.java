/*
 * Contract for installing and clearing the remote-screen callback across init and release.
 */
package com.nd.casting.sender;

import com.nd.adhoc.core.api.remotescreen.AdhocRemoteScreenCallback;

/**
 * 屏幕回调管理接口
 */
interface IScreenManager {
    void init();
    void release() ;
    void  setScreenCallback(AdhocRemoteScreenCallback  callback) ;
}
