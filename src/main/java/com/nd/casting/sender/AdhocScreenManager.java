/*
 * Thin wrapper that hands the remote-screen callback to the AdhocRemoteScreenApi singleton;
 * release clears it by passing null through the same setter.
 */
package com.nd.casting.sender;

import com.nd.adhoc.core.api.remotescreen.AdhocRemoteScreenApi;
import com.nd.adhoc.core.api.remotescreen.AdhocRemoteScreenCallback;

/**
 * 屏幕回调相关的类
 */
class AdhocScreenManager implements IScreenManager{
     private static final  String  TAG ="AdhocScreenManager";

     AdhocScreenManager() {
     }
     @Override
     public void init() {
     }
     @Override
     public void release() {
           setScreenCallback(null);
     }
    @Override
     public void setScreenCallback(AdhocRemoteScreenCallback  callback) {
          AdhocRemoteScreenApi.getInstance().SetCallback(callback);
     }


}
