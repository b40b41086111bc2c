/*
 * Adds no-op events for the servant's own connection: failure, type change, network status,
 * closure and availability. Subclasses override only the events they need.
 */
package com.nd.adhoc.core.api.core;

import com.nd.adhoc.core.types.AdhocConnectionType;
import com.nd.adhoc.core.types.AdhocNetworkStatus;

public abstract class AdhocServantCallback extends AdhocCallback {
    public void OnConnectionFailed(int reason) {

    }

    public void OnConnectionUpdated(AdhocConnectionType newConnType) {

    }

    public void OnNetworkStatus(AdhocNetworkStatus networkStatus) {

    }

    public void OnConnectionClosed(int reason) {

    }

    public void OnConnectionAvailable(AdhocConnectionType type) {

    }

}
