/*
 * Adds one no-op event for the master role, receiving servant network statuses keyed by string.
 */
package com.nd.adhoc.core.api.core;

import com.nd.adhoc.core.types.AdhocNetworkStatus;

import java.util.Map;

public abstract class AdhocMasterCallback extends AdhocCallback {

    public void OnServantNetworkStatus(Map<String, AdhocNetworkStatus> networks) {

    }

}
