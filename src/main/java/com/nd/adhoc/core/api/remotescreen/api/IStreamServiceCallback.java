/*
 * Callback for a stream service starting, being rejected and disconnecting.
 */
package com.nd.adhoc.core.api.remotescreen.api;

import android.app.Service;

public interface IStreamServiceCallback {
    void onServiceStart(Service service);
    void onRequestReject();
    void onServiceDisconnect(Service service);
}
