/*
 * Single-constant enum holding one injected stream-service callback; setting replaces it, and the
 * getter returns null until set.
 */
package com.nd.adhoc.core.api.remotescreen.api;

public enum ScreenMonitorCallbackManager {

    instance;

    IStreamServiceCallback injectedCallback;

    public void SetScreenMonitorStreamServiceCallback(IStreamServiceCallback callback) {
        injectedCallback = callback;
    }

    public IStreamServiceCallback getInjectedCallback() {
        return injectedCallback;
    }
}
