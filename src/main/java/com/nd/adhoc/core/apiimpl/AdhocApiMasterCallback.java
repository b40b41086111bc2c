/*
 * Extends the base callback relay with master-side events and routes them to an
 * AdhocMasterCallback, which setMasterCallback also registers with the base class.
 */
package com.nd.adhoc.core.apiimpl;

import com.nd.adhoc.core.api.core.AdhocMasterCallback;
import com.nd.adhoc.core.types.AdhocNetworkStatus;

import java.util.HashMap;
import java.util.Map;

public class AdhocApiMasterCallback extends AdhocApiCallback{

    /** * 局域网信息更新
     */
    void OnLanInfoUpdated(){
    }
    /** * 子接点网络状态变化(传呼或者离开或者离开后重连的消息无法及时收到)
     *  @param rid 从属tids
     *  @param status 网络状态，参考 AdhocNetworkStatus
     */
    void OnServantNetworkStatus(String[] rid, int[] status){
        // Pairs rid[i] with status[i] up to the shorter array, so with 3 ids and 2 statuses only
        // the first 2 enter the map, and a repeated id keeps its last status.
        if (masterCallback != null) {
            Map<String, AdhocNetworkStatus> servantNetworkStatus = new HashMap<>();
            for (int i = 0; i < rid.length && i < status.length; ++i) {
                servantNetworkStatus.put(rid[i], AdhocNetworkStatus.valueOf(status[i]));
            }
            masterCallback.OnServantNetworkStatus(servantNetworkStatus);
        }
    }


    private AdhocMasterCallback masterCallback = null;
    public void setMasterCallback(AdhocMasterCallback mc){
        masterCallback = mc;
        // Handing the same object to the base class lets shared events such as OnCmdArrive reach
        // it too.
        super.setCallback(masterCallback);
    }
}
