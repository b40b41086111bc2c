/*
 * Base for event listeners in which every method is an empty no-op, so subclasses override only
 * the events they need. AdhocMasterCallback and AdhocServantCallback extend it with events for
 * their own role.
 */
package com.nd.adhoc.core.api.core;

import com.nd.adhoc.core.types.AdhocConnectionType;

import java.util.Map;

public abstract class AdhocCallback {
    /**
     * The default body does nothing, so an arriving command is ignored unless a subclass overrides
     * this method.
     */
    public void OnCmdArrive(long sessionID, String from, byte[] data) {

    }

    public void OnSelfMasterInfoUpdated() {

    }

    public void OnAvailableMasterinfoUpdated() {

    }

    public void OnSendComplete(long sessionID, String target) {

    }

    public void OnSendProgress(long sessionID, Map<String, Long> clientProgress, long overallProgress) {

    }

    public void OnSendException(long sessionID, String target, int errorCode, String errorString) {

    }

    public void OnSendCompleteAll(long sessionID, String[] failedToUUIDs, String[] succeededToUUIDs) {

    }

    public void OnServantConnected(String servantUUID, String token, AdhocConnectionType connType,
                                   boolean isMobile, boolean isInProgram) {

    }

    public void OnServantConnUpdated(String servantUUID, AdhocConnectionType newConnType) {

    }

    public void OnServantDisconnected(String servantUUID, int reason) {

    }

    public void OnTokenInvalid(String token) {

    }
}
