package com.nd.casting.sender;

import com.nd.adhoc.core.api.core.AdhocServantCallback;
import com.nd.adhoc.core.types.AdhocConnectionType;
import com.nd.adhoc.core.types.AdhocNetworkStatus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fans every adhoc servant event out to a list of registered sub-callbacks. Each override first
 * runs the base class handler, then forwards the same arguments to each listener in registration
 * order, skipping null entries. Listeners can be added or removed from any thread, even during a
 * dispatch, because the list is copy-on-write.
 */
class ServantConnectCallback extends AdhocServantCallback {

    private static final String TAG="ServantConnectCallback";

    /**
     * Each dispatch iterates a snapshot. A callback added during an event first hears the next
     * event, and one removed during an event still receives the current one. Duplicates are
     * allowed and are called once per registration.
     */
    private List<AdhocServantCallback> mSubCallbackList = new CopyOnWriteArrayList<AdhocServantCallback>();

    public void addSubCallback(AdhocServantCallback callback) {
        // There is no duplicate check, and a null entry is accepted and then skipped by every
        // dispatch loop.
        mSubCallbackList.add(callback);
    }

    public void removeSubCallback(AdhocServantCallback callback) {
        // Only the first occurrence is removed, so a callback added twice needs two removals.
        mSubCallbackList.remove(callback);
    }

    public void clearSubCallback() {
        // This affects later dispatches only; a loop already running keeps its snapshot.
        mSubCallbackList.clear();
    }

    @Override
    public void OnConnectionAvailable(AdhocConnectionType type) {
        super.OnConnectionAvailable(type);
        for (AdhocServantCallback callback : mSubCallbackList) {
            // Exceptions thrown by a listener are not caught here, so a listener that throws stops
            // delivery to those after it in the list.
            if(null != callback) {
                callback.OnConnectionAvailable(type);
            }
        }
    }

    @Override
    public void OnConnectionFailed(int reason) {
        super.OnConnectionFailed(reason);
        for (AdhocServantCallback callback : mSubCallbackList) {
            if(null != callback) {
                callback.OnConnectionFailed(reason);
            }
        }
    }

    @Override
    public void OnConnectionUpdated(AdhocConnectionType newConnType) {
        super.OnConnectionUpdated(newConnType);

        for (AdhocServantCallback callback : mSubCallbackList) {
            if(null != callback) {
                callback.OnConnectionUpdated(newConnType);
            }
        }
    }

    @Override
    public void OnConnectionClosed(int reason) {
        super.OnConnectionClosed(reason);
        for (AdhocServantCallback callback : mSubCallbackList) {

            if(null != callback) {
                callback.OnConnectionClosed(reason);
            }
        }
    }

    @Override
    public void OnNetworkStatus(AdhocNetworkStatus status) {
        super.OnNetworkStatus(status);
        for (AdhocServantCallback callback : mSubCallbackList) {
            if(null != callback) {
                callback.OnNetworkStatus(status);
            }
        }
    }

    @Override
    public void OnCmdArrive(long cmdID, String from, byte[] data) {
        super.OnCmdArrive(cmdID, from, data);
        for (AdhocServantCallback callback : mSubCallbackList) {
            if(null != callback) {
                callback.OnCmdArrive(cmdID, from, data);
            }
        }
    }

    @Override
    public void OnSendProgress(long cmdID, Map<String, Long> progressMap, long total) {
        super.OnSendProgress(cmdID, progressMap, total);
        for (AdhocServantCallback callback : mSubCallbackList) {
            if(null != callback) {
                callback.OnSendProgress(cmdID, progressMap, total);
            }
        }
    }

    @Override
    public void OnSendException(long cmdID, String connectID, int errorCode, String errorInfo) {
        super.OnSendException(cmdID, connectID, errorCode, errorInfo);

        for (AdhocServantCallback callback : mSubCallbackList) {

            if(null != callback) {
                callback.OnSendException(cmdID, connectID, errorCode, errorInfo);
            }
        }
    }

    @Override
    public void OnSendComplete(long cmdID, String target) {
        super.OnSendComplete(cmdID, target);
        for (AdhocServantCallback callback : mSubCallbackList) {
            if(null != callback) {
                callback.OnSendComplete(cmdID, target);
            }
        }
    }

    @Override
    public void OnSendCompleteAll(long cmdID, String[] connectIDs, String[] failConnectIDs) {
        super.OnSendCompleteAll(cmdID, connectIDs, failConnectIDs);
        for (AdhocServantCallback callback : mSubCallbackList) {
            if(null != callback) {
                callback.OnSendCompleteAll(cmdID, connectIDs, failConnectIDs);
            }
        }

    }

    @Override
    public void OnAvailableMasterinfoUpdated() {
        super.OnAvailableMasterinfoUpdated();
        for (AdhocServantCallback callback : mSubCallbackList) {
            if(null != callback) {
                callback.OnAvailableMasterinfoUpdated();
            }
        }

    }

    @Override
    public void OnServantConnected(String connectID, String panelID, AdhocConnectionType connectType, boolean bNew, boolean bMaster) {
        super.OnServantConnected(connectID, panelID, connectType, bNew, bMaster);
        for (AdhocServantCallback callback : mSubCallbackList) {
            if(null != callback) {
                callback.OnServantConnected(connectID, panelID, connectType, bNew, bMaster);
            }
        }
    }

    @Override
    public void OnServantConnUpdated(String connectID, AdhocConnectionType connectType) {
        super.OnServantConnUpdated(connectID, connectType);
        for (AdhocServantCallback callback : mSubCallbackList) {
            if(null != callback) {
                callback.OnServantConnUpdated(connectID, connectType);
            }
        }
    }

    @Override
    public void OnServantDisconnected(String connectID, int result) {
        super.OnServantDisconnected(connectID, result);
        for (AdhocServantCallback callback : mSubCallbackList) {
            if(null != callback) {
                callback.OnServantDisconnected(connectID, result);
            }
        }
    }

    @Override
    public void OnSelfMasterInfoUpdated() {
        super.OnSelfMasterInfoUpdated();
        for (AdhocServantCallback callback : mSubCallbackList) {
            if(null != callback) {
                callback.OnSelfMasterInfoUpdated();
            }
        }
    }
}
