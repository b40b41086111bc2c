/*
 * Callbacks for signaling: SDP offers and answers, ICE candidates, error events and thrown
 * exceptions.
 */
package com.nd.cordova.activcast.plugin.signaling;

import com.nd.cordova.activcast.plugin.signaling.model.Event;

public interface Signaling {

    void onSdpOffer(Event event);

    void onSdpAnswer(Event event);

    void onIceCandidate(Event event);

    void onError(Event event);

    void onException(Exception e);
}
