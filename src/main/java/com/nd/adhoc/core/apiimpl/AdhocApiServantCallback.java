/*
 * Relays servant-side connection and network events to an AdhocServantCallback. Integer connection
 * types and network statuses are converted into their enum types, while reason codes pass through
 * as ints. setServantCallback also registers the object with the base class, and events that
 * arrive before it is called are dropped.
 */
package com.nd.adhoc.core.apiimpl;

import com.nd.adhoc.core.api.core.AdhocServantCallback;
import com.nd.adhoc.core.types.AdhocConnectionType;
import com.nd.adhoc.core.types.AdhocNetworkStatus;

public class AdhocApiServantCallback extends AdhocApiCallback{

    /** * 连接成功
     *  @param ctype 连接类型，参考 AdhocConnectionType
     */
    void OnConnectionAvailable(int ctype){
        // ctype is mapped by AdhocConnectionType.valueOf before forwarding, whereas the failure
        // and close relays keep reason as a raw int.
        if (servantCallback != null)
            servantCallback.OnConnectionAvailable(AdhocConnectionType.valueOf(ctype));
    }
    /** * 连接失败
     *  @param reason 断开连接原因，参考 AdhocRemoval
     */
    void OnConnectionFailed(int reason) {
        if (servantCallback != null)
            servantCallback.OnConnectionFailed(reason);
    }

    /** * 连接类型变更
     *  @param ctype 连接类型，参考 AdhocConnectionType
     */
    void OnConnectionUpdated(int ctype){
        if (servantCallback != null)
            servantCallback.OnConnectionUpdated(AdhocConnectionType.valueOf(ctype));
    }
    /** * 连接关闭
     *  @param reason 断开连接原因，参考 AdhocRemoval
     */
    void OnConnectionClosed(int reason){
        if (servantCallback != null)
            servantCallback.OnConnectionClosed(reason);
    }
    /** * 网络状态变化
     *  @param status 网络状态，参考 AdhocNetworkStatus
     */
    void OnNetworkStatus(int status){
        // status is mapped by AdhocNetworkStatus.valueOf before it reaches the callback.
        if (servantCallback != null)
            servantCallback.OnNetworkStatus(AdhocNetworkStatus.valueOf(status));
    }

    private AdhocServantCallback servantCallback = null;
    public void setServantCallback(AdhocServantCallback sc){
        servantCallback = sc;
        // Registering with the base class as well lets the shared relays, such as
        // OnServantConnected and OnTokenInvalid, reach the same object.
        super.setCallback(servantCallback);
    }
};
